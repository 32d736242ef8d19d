package com.dalnero.fusion.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.PlayerActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.dialogs.ExitConfirmationDialog;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.player.PlayerConfig;
import com.dalnero.fusion.ui.ParentalControlDialog;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.CodecFallbackRenderersFactory;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.LiveChannelSearchHelper;
import com.dalnero.fusion.utils.LiveProtocolPreference;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.NetworkValidator;
import com.dalnero.fusion.utils.NoRangeHttpDataSource;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.PlayerResetManager;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.ServerTimeUtils;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Fragmento de canais com categorias, favoritos e pesquisa.
 */
/**
 * Fragment principal de Canais IPTV
 */
/**
 * Live channels screen with two lists, categories and the channels of the selected category.
 * Loading is layered: reuse what is in memory, then the domain cache, then the Room catalog, then
 * a light bootstrap followed by a full refresh, and finally placeholder categories.
 */
/**
 * Fragmento para exibição e reprodução de canais de TV ao vivo
 */
public class CanaisFragment extends Fragment implements FocusableFragment {

    // Entrada do cache LRU de EPG por canal; expira após EPG_CACHE_DURATION.
    private static final class EpgCacheEntry {
        final List<XtreamCodesService.EpgEntry> entries;
        final long timestamp;
        EpgCacheEntry(List<XtreamCodesService.EpgEntry> entries, long timestamp) {
            this.entries = entries;
            this.timestamp = timestamp;
        }
        boolean isExpired() {
            // Uses wall-clock time, so age is measured from the moment the entry was stored. An
            // entry stored at t is stale from t + 300000 ms onward, because the check uses >= and
            // not >.
            return System.currentTimeMillis() - timestamp >= EPG_CACHE_DURATION;
        }
    }

    private static final String ALL_CHANNELS_KEY = "Todos Canais";
    private static final String ALL_CHANNELS_TITLE = "Todos Canais";
    private static final long AUDIO_DISCONTINUITY_WINDOW_MS = 60_000L;
    private static final long AUTO_QUALITY_BUFFERING_MS = 10_000L;
    private static final long AUTO_QUALITY_COOLDOWN_MS = 60_000L;
    // Cooldown após troca manual de qualidade
    private static final long AUTO_QUALITY_MANUAL_COOLDOWN_MS = 15_000L;
    private static final long AUTO_QUALITY_RESET_STABLE_MS = 180_000L;
    // BUFFERING retry escalonado: 3s/6s/12s
    private static final long AUTO_RECOVERY_RETRY_1_DELAY_MS = 3_000L;
    private static final long AUTO_RECOVERY_RETRY_2_DELAY_MS = 6_000L;
    private static final long AUTO_RECOVERY_RETRY_3_DELAY_MS = 12_000L;
    private static final long BUFFERING_CYCLE_WINDOW_MS = 10_000L;
    // Renderização progressiva: primeiros N itens pintados imediatamente
    private static final int CHANNELS_FIRST_PAINT_ITEMS = 60;
    private static final int CHANNELS_PAGE_SIZE = 100;
    private static final long CHANNEL_INFO_AUTO_HIDE_MS = 7000L;
    private static final long CHANNEL_INFO_REFRESH_MS = 15000L;
    private static final long CHANNEL_NUMBER_TIMEOUT_MS = 2000L;
    private static final int COLOR_QUALITY_BLACK_ACTIVE   = 0xFF1A1A1A;
    private static final int COLOR_QUALITY_GOLD_DEFAULT   = 0xFFFFD700;
    private static final long DOUBLE_TAP_INTERVAL = 1500L;
    private static final long DOWNGRADE_BANDWIDTH_THRESHOLD_KBPS = 1200L; // 1.2 Mbps
    private static final int DROPPED_FRAMES_THRESHOLD = 30;
    private static final long DROPPED_FRAMES_WINDOW_MS = 5000L;
    private static final boolean ENABLE_LEGACY_AUTO_QUALITY = false;
    private static final boolean ENABLE_OPTIMIZED_LIVE_BUFFERS = true;
    private static final boolean ENABLE_READ_ONLY_LIVE_CACHE = true;
    private static final boolean ENABLE_SHARED_PLAYER_HEALTH_CHECK_ON_RETURN = true;
    private static final long ENDED_QUALITY_FALLBACK_DELAY_MS = 8000L;
    private static final long ENDED_RETRY_DELAY_MS = 2000L;
    /**
     * 300000 ms = 5 min. Compared against entry age in EpgCacheEntry.isExpired.
     */
    private static final long EPG_CACHE_DURATION = 300000; // 5 minutos
    private static final int EPG_CACHE_MAX_ENTRIES = 40;
    /**
     * Fewer entries are shown (12) than are requested (24).
     */
    private static final int EPG_DISPLAY_LIMIT = 12;
    private static final int EPG_REQUEST_LIMIT = 24;
    private static final long FULLSCREEN_CHANNEL_CHANGE_MIN_INTERVAL_MS = 250L;
    private static final int INDIRECT_CHANNEL_MAX_RETRIES = 4;
    private static final long INDIRECT_CHANNEL_RETRY_DELAY_MS = 96L;
    private static final long LIVE_ROOM_RECHECK_DELAY_MS = 900L;
    private static final int MAX_AUDIO_DISCONTINUITY_RETRY = 3;
    private static final int MAX_BUFFERING_CYCLES = 3;
    private static final int MAX_RETRY_COUNT = 5;
    private static final int MIN_READY_ITEMS_PER_CATEGORY = 40;
    private static final String OVERLAY_PLACEHOLDER_TAG = "overlay_placeholder";
    private static final String PREF_RECENT_LIVE_KEYS_PREFIX = "live_recent_channel_keys_";
    private static final int QUALITY_FHD = 3;
    private static final int QUALITY_HD = 2;
    private static final int QUALITY_SD = 1;
    private static final int QUALITY_UHD = 4;
    private static final int QUALITY_UNKNOWN = 0;
    private static final long READY_STALL_PROGRESS_EPSILON_MS = 500L;
    private static final long READY_STALL_TICK_MS = 1_500L;
    /**
     * The stall is counted only when position advances less than READY_STALL_PROGRESS_EPSILON_MS
     * (500 ms) between ticks of READY_STALL_TICK_MS (1.5 s). About 7 such ticks reach the 11 s
     * limit.
     */
    private static final long READY_STALL_TIMEOUT_MS = 11_000L; // 11s sem avanço enquanto READY
    private static final String RECENT_CHANNELS_KEY = "Recentes";
    private static final int RECENT_CHANNELS_MAX_ITEMS = 30;
    private static final String RECENT_CHANNELS_TITLE = "Recentes";
    private static final int REPEATED_BUFFERING_THRESHOLD = 2;
    private static final long REPEATED_BUFFERING_WINDOW_MS = 30_000L;
    private static final long RETRY_DELAY_MS = 2000;
    private static final boolean STRICT_CANAIS_CANONICAL_PIPELINE = true;
    private static final long SYNC_REFRESH_THROTTLE_MS = 5000L; // 5s
    private static final long UPGRADE_BANDWIDTH_THRESHOLD_KBPS = 3000L; // 3 Mbps
    private static final long UPGRADE_STABLE_PLAYBACK_MS = 90_000L;

    /**
     * Static fields, so a queued external channel outlives any single fragment instance.
     */
    private static String sQueuedExternalChannelId;
    private static String sQueuedExternalChannelName;
    /**
     * One static thread shared by all instances, so tasks submitted to it run one at a time in
     * submission order.
     */
    private static final ExecutorService CRONET_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * EPG time windows: 10 min of grace for programmes that just ended, 5 min back and 2 min ahead
     * when picking the current programme, and up to 6 h of future programmes.
     */
    private static final long EPG_RECENT_PAST_GRACE_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(10);
    private static final long EPG_CURRENT_LOOKBACK_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(5);
    private static final long EPG_CURRENT_LOOKAHEAD_MS = java.util.concurrent.TimeUnit.MINUTES.toMillis(2);
    /**
     * This is added on top of the end of tomorrow, so the EPG reaches into the early hours of the
     * day after.
     */
    private static final long EPG_FUTURE_GRACE_MS = TimeUnit.HOURS.toMillis(6);

    /**
     * Case-insensitive and bounded by \b, so "HD" inside a longer word is not matched. "FULL HD"
     * may have any amount of whitespace between the two words.
     */
    private static final Pattern QUALITY_TOKEN_PATTERN = Pattern.compile("(?i)\\b(UHD|4K|2160P|FHD|FULL\\s*HD|1080P|HD|720P|SD|480P|H\\.?265|HEVC|H\\.?264|AVC|IPTV|PLUS|PREMIUM)\\b");
    /**
     * Used to collapse runs of whitespace left after quality tokens are removed.
     */
    private static final Pattern QUALITY_CLEANUP_PATTERN = Pattern.compile("\\s+");

    // Adapters
    private ChannelAdapter adapterCanais;
    private ChannelAdapter adapterCategorias;
    private AnalyticsListener analyticsListener;
    private Runnable autoQualityResetRunnable;
    private Runnable autoQualityRunnable;
    private Runnable autoUpgradeRunnable;
    private ExecutorService backgroundExecutor;
    private TextView btnFullscreen;
    private TextView btnMenuCanais;
    private TextView btnOriginal;
    private View btnSidebarFavoritos;
    private View btnSidebarTodos;
    private Runnable bufferingRetry12sRunnable;
    private Runnable bufferingRetry3sRunnable;
    private Runnable bufferingRetry6sRunnable;
    private Runnable bufferingTimeoutRunnable;
    private String categoriaSelecionada; // Armazenar a categoria selecionada atualmente
    private View channelInfoBar;
    private Runnable channelInfoHideRunnable;
    private Runnable channelInfoRefreshRunnable;
    private View.OnKeyListener channelKeyListener;
    private GridLayoutManager channelLayoutManager;
    private Runnable channelNumberTimeoutRunnable;
    private XtreamCodesService.EpgEntry currentEpgEntry = null;
    private ContentItem currentPlaying;
    private Runnable endedQualityFallbackRunnable;
    private Runnable endedRetryRunnable;
    private EpgAdapter epgAdapter;
    private LinearLayout epgContainer;
    private ExecutorService epgExecutor;
    private View epgLoadingView;
    private View errorContainer;
    private EditText etSearchCanais; // Campo de pesquisa
    private boolean externalChannelFocusPending = false;
    private View fullscreenTouchOverlay;
    private ImageView ivChannelInfoLogo;
    private ImageView ivErrorImage;
    private ImageView ivTopChannelLogo;
    private View lastFocusedView; // último item focado no grid
    private LiveStreamAutoFormat.PlaybackPlan lastLivePlaybackPlan;
    private String lastLiveServerUrl;
    private String lastLiveStreamId;
    private String lastOverlayStaticSignature;
    private ObjectAnimator liveDotPulseAnim;
    private View liveIndicator;
    private String livePlaybackSessionChannelKey = null;
    private LiveRecoveryController liveRecovery;
    /**
     * This fragment only references the application-wide cache and does not own it.
     */
    private SimpleCache liveSimpleCache; // apenas referência ao cache compartilhado
    private LiveStreamAutoFormat liveStreamAutoFormat;
    private View loadingView;
    private ManualQualityController manualQualityController;
    private View menusContainer;
    private String pendingChannelOpenPath;
    private ContentItem pendingExternalChannelFocus = null;
    private ExoPlayer player;
    private FrameLayout playerContainer;
    private Player.Listener playerListener;
    private View playerLoadingView;
    private PlayerView playerView;
    private ProgressBar progressChannelInfo;
    private ContentItem readyStallChannel = null;
    private Runnable readyStallWatchdogRunnable;
    private RecyclerView recyclerViewCanais;
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewEpg;
    private SearchDebouncer searchDebouncer;
    private BroadcastReceiver syncCompleteReceiver;
    private TextView tvChannelInfoProgram, tvChannelInfoTime, tvChannelInfoTitle;
    private TextView tvChannelNumber;
    private TextView tvChannelNumberOsd; // OSD com número do canal
    private TextView tvEpgTitle;
    private TextView tvErrorMessage;
    private TextView tvFavInfo;
    private TextView tvLiveBadge;
    private TextView tvNextLabel;
    private TextView tvNextProgram, tvNextTime;
    private TextView tvQualityFHD, tvQualityHD, tvQualitySD, tvQualityUHD;
    private TextView tvWatchingLabel, tvWatchingProgram;
    private TextView txtNameCate;

    private final StringBuilder channelNumberInput = new StringBuilder();
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>(); // Thread-safe
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> recentesCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private List<ContentItem> canaisFiltrados = new ArrayList<>();
    private boolean dataLoaded = false; // Flag para controlar se os dados foram carregados
    private String lastPublishedCategorySignature = "";
    private long lastSyncRefreshMs = 0L;
    private int lastSyncRefreshItemCount = 0;
    private boolean todosCanaisCacheado = false; // Controle de cache
    private List<ContentItem> cachedTodosCanaisFiltrados = null; // Cache para evitar reconstrução
    private List<ContentItem> cachedTodosCanaisFonteRef = null;
    /**
     * -1 means no cached filtered list exists yet. A source list can never have size -1.
     */
    private int cachedTodosCanaisFonteSize = -1;
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>(); // Mapa reverso: category_id -> category_name (thread-safe)
    private final List<String> roomLiveCategoryNames = Collections.synchronizedList(new java.util.ArrayList<>());
    // Fetch-guard contra dupla requisição de categorias LIVE
    private final java.util.Set<String> liveCategoryFetchInFlight = Collections.synchronizedSet(new java.util.HashSet<>());
    private final java.util.Set<String> liveCategoryFetchCompleted = Collections.synchronizedSet(new java.util.HashSet<>());
    private String queryBusca = "";
    private volatile boolean isLoadingMore = false;
    private List<ContentItem> currentCategoryChannels = new ArrayList<>();
    private int currentChannelPage = 0;
    private boolean isLoadingChannelPage = false;
    private volatile boolean isHydratingChannels = false;
    private volatile boolean postRestoreChannelsHydrationRequested = false;
    private volatile boolean liveRoomBaselineKnown = false;
    private volatile boolean liveRoomBaselineAvailable = false;
    private final Set<String> liveRoomRecheckPending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, String> pendingLiveOnDemandCategoryNames = new ConcurrentHashMap<>();
    private volatile boolean liveCooldownInteractiveGateHeld = false;
    private volatile String liveCooldownInteractiveGateAccountKey = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object epgExecutorLock = new Object();
    /**
     * Incremented per EPG request so that a late response can be recognized against the current
     * token.
     */
    private final AtomicLong epgRequestToken = new AtomicLong(0);
    private volatile boolean epgUiActive = false;
    private String lastEpgChannelId = null;
    private long lastEpgLoadTime = 0; // Timestamp da última carga
    /**
     * Identidade do canal cujo carregamento de EPG foi agendado.
     */
    private volatile String scheduledEpgChannelIdentity = null;
    // LRU de EPG chaveado por canal, com acesso em ordem de uso
    private final java.util.LinkedHashMap<String, EpgCacheEntry> epgLruCache =
            new java.util.LinkedHashMap<String, EpgCacheEntry>(EPG_CACHE_MAX_ENTRIES + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, EpgCacheEntry> eldest) {
                    // Runs after each insertion. Once a put takes the map to 41 entries, the
                    // eldest (least recently used) entry is dropped, so at most
                    // EPG_CACHE_MAX_ENTRIES channels stay cached.
                    return size() > EPG_CACHE_MAX_ENTRIES;
                }
            };
    private List<XtreamCodesService.EpgEntry> lastEpgEntries = new ArrayList<>();

    private long lastBandwidthEstimate = -1L;
    private LiveStreamAutoFormat.Mode livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
    private long lastSelectTimestamp = 0;
    private String lastSelectedChannelIdentity = null;
    private int audioDiscontinuityCount = 0;
    private long lastAudioDiscontinuityMs = 0L;
    private int bufferingCycleCount = 0;
    private long lastReadyTime = 0;
    /**
     * The stage rises with each fallback and constrains the existing track selection parameters
     * step by step.
     */
    private int liveFallbackStage = 0;   // 0 = nada, 1 = só 30 fps, 2 = 720p + 30 fps
    private long lastDroppedFramesWindowMs = 0;
    private volatile boolean isProcessingChannels = false;
    private volatile boolean isStartingPlayback = false;
    private boolean navegandoParaTelaCheia = false;
    private boolean isChannelFullscreen = false;
    private long lastFullscreenChannelChangeMs = 0L;
    private int playbackRetryCount = 0;
    private boolean liveCacheAcquired = false; // indica se adquirimos a referência
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private long bufferingStartTime = 0;
    /**
     * Written from listener callbacks and read elsewhere, hence volatile; true while the spinner
     * should remain until playback starts.
     */
    private volatile boolean waitingPlaybackStart = false;
    private boolean didRetrySameChannelThisBufferingCycle = false;
    private boolean internalRetryInProgress = false;
    private long lastBufferingEventElapsedMs = 0L;
    /**
     * Timestamps of recent buffering events, checked against REPEATED_BUFFERING_WINDOW_MS (30 s)
     * and REPEATED_BUFFERING_THRESHOLD (2).
     */
    private final ArrayDeque<Long> recentBufferingEvents = new ArrayDeque<>();
    private long autoQualityCooldownUntilMs = 0L;
    private double bandwidthAvgKbps = -1.0;
    private long lastBandwidthLogElapsedMs = 0L;
    private long livePlaybackSessionId = 0L;
    private final Map<String, Integer> liveFailureCountsBySession = new java.util.concurrent.ConcurrentHashMap<>();
    private final Set<String> liveBlockedSessionKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private long readyStallNoProgressSinceMs = 0L;
    private long readyStallLastPositionMs = 0L;
    private boolean readyStallDidRetry = false;
    private boolean readyStallDidDowngrade = false;
    private Handler autoQualityHandler = new Handler(Looper.getMainLooper());
    private int autoQualityAttempts = 0;
    private long lastManualQualitySwitchMs = 0L;
    private long lastAutoQualitySwitchMs = 0L;
    private boolean hasPlayedAtLeastOnce = false;
    private boolean manualQualitySwitchPending = false;

    // Reconecta ao player compartilhado ao voltar para o mini-player, ou reinicia a reprodução.
    private BroadcastReceiver miniPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if (!"ACTION_RETURN_TO_MINI_PLAYER".equals(intent.getAction())) {
                return;
            }
            PlayerManager manager = PlayerManager.getInstance();
            ExoPlayer sharedPlayer = manager.getSharedPlayer();
            // Without a view there is nothing to bind or restart, so the broadcast is ignored.
            if (playerView == null) {
                return;
            }
            // When live playback is not shared, the current channel is restarted on a player of
            // this fragment's own instead of reconnecting.
            if (!shouldShareLivePlayer()) {
                if (currentPlaying != null) {
                    startPlayback(currentPlaying);
                }
                return;
            }
            boolean canReuse = sharedPlayer != null;
            // A contaminated shared player is never reused, even if the manager reports it as
            // healthy.
            if (canReuse && PlayerResetManager.isPlayerContaminated(sharedPlayer)) {
                canReuse = false;
            }
            if (canReuse && manager.isSharedPlayerHealthy()) {
                // The shared player is already bound to this view, so rebinding would only disturb
                // the running stream.
                if (player == sharedPlayer && playerView.getPlayer() == player) {
                    return;
                }
                player = sharedPlayer;
                try {
                    // Detaches any surface left from the previous owner before binding it here. A
                    // failure is ignored so that reconnection still proceeds.
                    player.clearVideoSurface();
                } catch (Exception ignored) {
                }
                try {
                    playerView.setPlayer(player);
                    playerView.setVisibility(View.VISIBLE);
                    // Resumes only when playback was requested and is not yet running, so a player
                    // the user paused stays paused.
                    if (!player.isPlaying() && player.getPlayWhenReady()) {
                        player.play();
                    }
                    if (liveIndicator != null) {
                        liveIndicator.setVisibility(View.GONE);
                    }
                    setKeepScreenOn(true);
                } catch (Exception e) {
                    Log.e("CanaisFragment", "\u274c Erro ao reconectar mini-player", e);
                }
            } else {
                // Drops the reference to the unusable shared player before startPlayback, so
                // playback does not continue on it.
                player = null;
                if (currentPlaying != null) {
                    startPlayback(currentPlaying);
                }
            }
        }
    };

    private BroadcastReceiver filterChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("p2play.FILTER_CHANNEL".equals(intent.getAction())) {
                String channelName = intent.getStringExtra("channel_name");
                // Blank or whitespace-only names are ignored, and the name is trimmed before
                // filtering.
                if (channelName != null && !channelName.trim().isEmpty()) {
                    handleExternalChannelFilterRequest(channelName.trim(), "broadcast", getView());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean isAllChannelsCategory(String categoria) {
        if (categoria == null) return false;
        String normalized = java.text.Normalizer.normalize(categoria.trim().toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Key and title currently hold the same text, so both comparisons give the same result.
        // Keeping them separate lets either constant change without touching this check.
        String allKeyNormalized = java.text.Normalizer.normalize(ALL_CHANNELS_KEY.toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String allTitleNormalized = java.text.Normalizer.normalize(ALL_CHANNELS_TITLE.toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return allKeyNormalized.equals(normalized) || allTitleNormalized.equals(normalized);
    }

    private boolean isRecentChannelsCategory(String categoria) {
        if (categoria == null) return false;
        String normalized = java.text.Normalizer.normalize(categoria.trim().toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String recentKeyNormalized = java.text.Normalizer.normalize(RECENT_CHANNELS_KEY.toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String recentTitleNormalized = java.text.Normalizer.normalize(RECENT_CHANNELS_TITLE.toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return recentKeyNormalized.equals(normalized) || recentTitleNormalized.equals(normalized);
    }

    private boolean isFixedChannelsCategory(String categoria) {
        return isAllChannelsCategory(categoria) || isRecentChannelsCategory(categoria);
    }

    /**
     * Keeps the first item for each normalized title and preserves input order. Null items are
     * skipped. All null titles collapse into a single "" slot, so only the first untitled item
     * survives. Null or empty input is returned as the same instance, not a copy.
     */
    private List<ContentItem> dedupeCategoriesByTitle(List<ContentItem> input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        Set<String> seen = new HashSet<>();
        List<ContentItem> out = new ArrayList<>(input.size());
        for (ContentItem item : input) {
            if (item == null) continue;
            String title = item.getTitle();
            String norm = title != null
                    ? java.text.Normalizer.normalize(title.trim().toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                    : "";
            if (seen.add(norm)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Variantes legadas do rótulo "Todos Canais". */
    private boolean isLegacyAllChannelsCategoryLabel(String name) {
        if (name == null) return false;
        // Applies the same normalization as isAllChannelsCategory, so accents and case do not
        // matter. A name that is blank after trimming is never treated as a legacy label.
        String n = java.text.Normalizer.normalize(name.trim().toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        if (n.isEmpty()) return false;
        if ("todos".equals(n)) return true;
        if ("todos os canais".equals(n)) return true;
        if ("todos canais".equals(n)) return true;
        if ("destaques".equals(n)) return true;
        if ("all".equals(n)) return true;
        if ("all channels".equals(n)) return true;
        return false;
    }

    private boolean isPinnedSidebarCategory(String categoryName) {
        // "Favoritos" is matched exactly and case-sensitively, unlike the all-channels check,
        // which is normalized.
        return isAllChannelsCategory(categoryName) || "Favoritos".equals(categoryName);
    }

    private void updateChannelsPanelTitle(String categoryName) {
        // Null or blank names leave the current title unchanged.
        if (txtNameCate == null || categoryName == null || categoryName.trim().isEmpty()) {
            return;
        }
        String displayTitle = CategorySidebarUi.sanitizeLabelForDisplay(categoryName);
        // Falls back to the trimmed raw name when sanitizing yields null.
        txtNameCate.setText(displayTitle != null ? displayTitle : categoryName.trim());
    }

    /**
     * Categories used to decide whether a live failure is retried, sent to a format fallback, or
     * treated as final.
     */
    private enum PlaybackFailureType {
        NETWORK_TRANSIENT,
        SOURCE_TIMEOUT,
        SOURCE_EMPTY,
        AUTH_FORBIDDEN_HARD,
        URL_INVALID,
        UNKNOWN
    }

    private void handleExternalChannelFilterRequest(String query, String openPath, @Nullable View view) {
        if (query.trim().isEmpty()) {
            return;
        }
        markExternalChannelFocusPending();
        logInfo("CanaisFragment", "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(openPath) + " channel=" + query.trim());
        if (view == null) {
            view = getView();
        }
        // Without a view there is nothing to post to, so the open path is recorded as pending and
        // filtering runs immediately.
        if (view == null) {
            markPendingChannelOpenPath(openPath);
            filterAndOpenChannel(query, openPath);
            return;
        }
        attemptExternalChannelFilterRequest(query, openPath, view, 0);
    }

    // Waits for the channel list to load, retrying a few times before opening anyway.
    private void attemptExternalChannelFilterRequest(String query, String openPath, View view, int attempt) {
        if (todosCanais != null && !todosCanais.isEmpty()) {
            if (attempt > 0) {
                logInfo("CanaisFragment", "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                        + " strategy=min_retry retries=" + attempt);
            }
            view.post(() -> filterAndOpenChannel(query, openPath));
            return;
        }
        if (attempt >= 4) {
            logInfo("CanaisFragment", "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                    + " strategy=fallback_direct retries=" + attempt);
            view.post(() -> filterAndOpenChannel(query, openPath));
            return;
        }
        view.postDelayed(() -> attemptExternalChannelFilterRequest(query, openPath, view, attempt + 1), 96);
    }

    @Nullable
    private XtreamCodesService getXtreamServiceSafely() {
        try {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);
            return xtreamDataManager == null ? null : xtreamDataManager.getXtreamService();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isLiveContentItem(@Nullable ContentItem item) {
        if (item == null || item.getUrl() == null) {
            return false;
        }
        try {
            return PlayerConfig.isLiveContent(item.getType(), item.getUrl());
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isProbablyLiveChannel(@Nullable ContentItem item) {
        return item != null
                && item.getType() != null
                && item.getType().equalsIgnoreCase("channel");
    }

    private boolean isValidLiveStreamUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return false;
        }
        try {
            Uri parsed = Uri.parse(trimmed);
            if (parsed == null || TextUtils.isEmpty(parsed.getScheme()) || TextUtils.isEmpty(parsed.getHost())) {
                return false;
            }
            List<String> segments = parsed.getPathSegments();
            return segments != null && segments.size() >= 3;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each call increments the session id, which invalidates failure counts and blocks recorded
     * under earlier sessions.
     */
    private void beginLivePlaybackSession(@Nullable ContentItem item) {
        if (!isProbablyLiveChannel(item)) {
            return;
        }
        livePlaybackSessionId++;
        livePlaybackSessionChannelKey = buildLiveChannelIdentity(item);
        MigrationFlags.log(
                "LIVE_PLAY_REQUEST stage=session_start channelId=" + safeLiveChannelId(item)
                        + " session=" + livePlaybackSessionId
                        + " urlReady=" + isValidLiveStreamUrl(item != null ? item.getUrl() : null)
        );
    }

    @NonNull
    private String buildLiveChannelIdentity(@Nullable ContentItem item) {
        return safeLiveChannelId(item) + "|" + (item != null && item.getUrl() != null ? item.getUrl().trim() : "")
                + "|" + (item != null && item.getTitle() != null ? item.getTitle().trim() : "");
    }

    @NonNull
    private String buildLiveFailureSessionKey(@Nullable ContentItem item) {
        String channelKey = !TextUtils.isEmpty(livePlaybackSessionChannelKey)
                ? livePlaybackSessionChannelKey
                : buildLiveChannelIdentity(item);
        return livePlaybackSessionId + "|" + channelKey;
    }

    @NonNull
    private String safeLiveChannelId(@Nullable ContentItem item) {
        if (item == null) {
            return "unknown";
        }
        if (!TextUtils.isEmpty(item.getId())) {
            return item.getId().trim();
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            return item.getTitle().trim();
        }
        return "unknown";
    }

    private boolean isLiveSessionBlocked(@Nullable ContentItem item) {
        return isProbablyLiveChannel(item)
                && liveBlockedSessionKeys.contains(buildLiveFailureSessionKey(item));
    }

    @Nullable
    private ContentItem findPlayableLiveChannelCandidate(ContentItem failedItem) {
        if (todosCanais == null || todosCanais.isEmpty()) {
            return null;
        }
        String failedId = failedItem.getId() != null
                ? failedItem.getId().trim()
                : "";
        for (ContentItem candidate : todosCanais) {
            // Matching by id runs first; an empty failed id skips this pass entirely and falls
            // through to the title match.
            if (candidate == null || failedId.isEmpty() || !failedId.equals(candidate.getId())) {
                continue;
            }
            if (isValidLiveStreamUrl(candidate.getUrl())) {
                return candidate;
            }
        }
        String failedTitle = failedItem.getTitle() != null
                ? failedItem.getTitle().trim()
                : "";
        if (!failedTitle.isEmpty()) {
            for (ContentItem candidate : todosCanais) {
                if (candidate == null || TextUtils.isEmpty(candidate.getTitle())) {
                    continue;
                }
                // Titles are compared after trimming, and a candidate is only returned if its own
                // URL is already valid.
                if (failedTitle.equals(candidate.getTitle().trim()) && isValidLiveStreamUrl(candidate.getUrl())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Returns a trimmed valid URL or null. When the stored URL is invalid it is rebuilt through
     * XtreamDataManager and written back into the item, and optionally persisted.
     */
    @Nullable
    private String resolveLiveStreamUrlSilently(@Nullable Context appContext, ContentItem item,
                                                boolean persistIfRebuilt, @NonNull String source) {
        String originalUrl = item.getUrl();
        if (isValidLiveStreamUrl(originalUrl)) {
            return originalUrl.trim();
        }
        Context resolvedContext = appContext != null
                ? appContext
                : (getContext() == null ? null : getContext().getApplicationContext());
        if (resolvedContext == null) {
            return null;
        }
        XtreamDataManager manager;
        try {
            manager = XtreamDataManager.getInstance(resolvedContext);
        } catch (Exception e) {
            Log.w("CanaisFragment", "Falha ao obter XtreamDataManager para resolver LIVE URL", e);
            return null;
        }
        if (manager == null) {
            return null;
        }
        String rebuiltUrl = manager.resolveLiveStreamUrl(item);
        if (!isValidLiveStreamUrl(rebuiltUrl)) {
            Log.w("CanaisFragment", "LIVE_STREAM_URL_MISSING_FINAL source=" + source
                    + " channelId=" + safeLiveChannelId(item));
            MigrationFlags.log("LIVE_STREAM_URL_MISSING_FINAL source=" + source
                    + " channelId=" + safeLiveChannelId(item)
                    + " session=" + livePlaybackSessionId);
            return null;
        }
        rebuiltUrl = rebuiltUrl.trim();
        // The item is mutated even when persistence is disabled, so later reads of the item see
        // the rebuilt URL.
        item.setUrl(rebuiltUrl);
        if (!TextUtils.equals(originalUrl, rebuiltUrl)) {
            logDebug("CanaisFragment", "LIVE_STREAM_URL_REBUILT source=" + source
                    + " channelId=" + safeLiveChannelId(item));
            MigrationFlags.log("LIVE_STREAM_URL_REBUILT source=" + source
                    + " channelId=" + safeLiveChannelId(item)
                    + " session=" + livePlaybackSessionId);
            if (persistIfRebuilt) {
                persistLiveStreamUrl(resolvedContext, item, rebuiltUrl, source);
            }
        }
        return rebuiltUrl;
    }

    private void persistLiveStreamUrl(@NonNull Context appContext, @NonNull ContentItem item,
                                      @NonNull String streamUrl, @NonNull String source) {
        String itemId = item.getId();
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        Runnable persistTask = () -> {
            try {
                String accountKey = resolveAccountKey(appContext);
                if (TextUtils.isEmpty(accountKey)) {
                    return;
                }
                // Assumes the application context is the TvOnlinePlusApplication; a
                // ClassCastException is caught below and only logged.
                CatalogRepository repository = ((TvOnlinePlusApplication) appContext).getCatalogRepository();
                if (repository == null) {
                    return;
                }
                repository.updateItemStreamUrl(accountKey, "LIVE", itemId, streamUrl);
            } catch (Exception e) {
                Log.w("CanaisFragment", "Falha ao persistir LIVE URL reconstruída (source=" + source + ")", e);
            }
        };
        // Repository writes are moved off the main thread; on a worker thread they run inline to
        // avoid a second hop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The executor is created lazily and recreated if it was shut down, so a persist after
            // teardown still runs.
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            backgroundExecutor.execute(persistTask);
        } else {
            persistTask.run();
        }
    }

    @Nullable
    private ContentItem resolveLiveChannelCandidate(@Nullable ContentItem item, @NonNull String source,
                                                    boolean showErrorOnFailure) {
        if (item == null) {
            return null;
        }
        if (!isProbablyLiveChannel(item)) {
            return item;
        }
        // A peer from the loaded list with a valid URL replaces the item; otherwise the original
        // item goes on to URL rebuilding.
        ContentItem candidate = item;
        if (!isValidLiveStreamUrl(candidate.getUrl())) {
            ContentItem peer = findPlayableLiveChannelCandidate(candidate);
            if (peer != null) {
                candidate = peer;
            }
        }
        String resolvedUrl = resolveLiveStreamUrlSilently(null, candidate, true, source);
        if (!isValidLiveStreamUrl(resolvedUrl)) {
            if (showErrorOnFailure) {
                markLiveChannelUnplayable(candidate, source);
            }
            return null;
        }
        candidate.setUrl(resolvedUrl);
        // The session key is updated to the resolved candidate so failure keys follow the channel
        // actually played.
        livePlaybackSessionChannelKey = buildLiveChannelIdentity(candidate);
        return candidate;
    }

    private void markLiveChannelUnplayable(@Nullable ContentItem item, @NonNull String source) {
        if (item == null) {
            return;
        }
        MigrationFlags.log("LIVE_CHANNEL_MARKED_UNPLAYABLE source=" + source
                + " channelId=" + safeLiveChannelId(item)
                + " session=" + livePlaybackSessionId);
        handleNonRecoverableLiveFailure(item, PlaybackFailureType.URL_INVALID, "stream_url_missing_" + source);
    }

    /**
     * Walks the whole cause chain and returns the first HTTP status found, or -1 when none exists.
     */
    private int extractHttpCodeFromThrowable(@Nullable Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
            current = current.getCause();
        }
        return -1;
    }

    @NonNull
    private PlaybackFailureType classifyLivePlaybackFailure(@Nullable ContentItem item, @Nullable PlaybackException error) {
        int code = extractHttpCodeFromThrowable(error);
        String url = item != null ? item.getUrl() : null;
        // Auth failures are classified before the URL check, so a 401/403 is always a hard failure
        // even when the URL is malformed.
        if (code == 401 || code == 403) {
            return PlaybackFailureType.AUTH_FORBIDDEN_HARD;
        }
        // A 404/410 on a well-formed URL means the source has nothing to serve; on a malformed URL
        // it is treated as a bad URL instead.
        if (code == 404 || code == 410) {
            return isValidLiveStreamUrl(url) ? PlaybackFailureType.SOURCE_EMPTY : PlaybackFailureType.URL_INVALID;
        }
        // Any other failure on a malformed URL is reported as URL_INVALID before transient codes
        // are considered, so it is never retried.
        if (!isValidLiveStreamUrl(url)) {
            return PlaybackFailureType.URL_INVALID;
        }
        if (code == 408 || code == 429) {
            return PlaybackFailureType.NETWORK_TRANSIENT;
        }
        // Every 5xx status, and any larger code, counts as a source timeout and stays retryable.
        if (code >= 500) {
            return PlaybackFailureType.SOURCE_TIMEOUT;
        }

        if (error != null && error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
            return PlaybackFailureType.SOURCE_TIMEOUT;
        }

        // Only reached when there is no 401/403/404/410/408/429/5xx status and no player timeout
        // code, so network causes in the chain are considered next, outermost first.
        Throwable current = error;
        while (current != null) {
            if (current instanceof SocketTimeoutException || current instanceof InterruptedIOException) {
                return PlaybackFailureType.NETWORK_TRANSIENT;
            }
            // IOException is checked after the narrower socket and host types, so any other I/O
            // failure in the cause chain is still treated as transient rather than unknown.
            if (current instanceof UnknownHostException || current instanceof ConnectException
                    || current instanceof SocketException || current instanceof IOException) {
                return PlaybackFailureType.NETWORK_TRANSIENT;
            }
            // Falls back to message text when no typed cause matches; a message containing
            // "buffer" or "network" is enough to mark the failure as retryable.
            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("timeout") || normalized.contains("timed out")
                        || normalized.contains("network") || normalized.contains("socket")
                        || normalized.contains("buffer")) {
                    return PlaybackFailureType.NETWORK_TRANSIENT;
                }
            }
            current = current.getCause();
        }
        return PlaybackFailureType.UNKNOWN;
    }

    /**
     * Only AUTH_FORBIDDEN_HARD and URL_INVALID stop retries; UNKNOWN is deliberately retryable.
     */
    private boolean isRetryAllowedForLiveFailure(@NonNull PlaybackFailureType type) {
        return type == PlaybackFailureType.NETWORK_TRANSIENT
                || type == PlaybackFailureType.SOURCE_TIMEOUT
                || type == PlaybackFailureType.SOURCE_EMPTY
                || type == PlaybackFailureType.UNKNOWN;
    }

    @NonNull
    private String buildLiveHardFailureReason(@NonNull PlaybackFailureType type, int code) {
        if (type == PlaybackFailureType.AUTH_FORBIDDEN_HARD) {
            return code == 401 ? "hard_401" : "hard_403";
        }
        if (type == PlaybackFailureType.URL_INVALID) {
            return "url_invalid";
        }
        return type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Blocks the current session for this channel, stops every recovery timer and shows an error.
     * Returns false, doing nothing, for items whose type is not "channel".
     */
    private boolean handleNonRecoverableLiveFailure(@Nullable ContentItem item, @NonNull PlaybackFailureType type,
                                                    @NonNull String reason) {
        if (!isProbablyLiveChannel(item)) {
            return false;
        }
        // A session id of 0 means no session has started yet; one is opened so the failure key is
        // not shared with the pre-session state.
        if (livePlaybackSessionId <= 0L) {
            beginLivePlaybackSession(item);
        }
        // The key combines session id and channel identity, so a new session for the same channel
        // starts unblocked.
        String sessionKey = buildLiveFailureSessionKey(item);
        Integer previousCount = liveFailureCountsBySession.get(sessionKey);
        int nextCount = previousCount != null ? previousCount + 1 : 1;
        liveFailureCountsBySession.put(sessionKey, nextCount);
        // Once added, isLiveSessionBlocked reports true for this session until
        // beginLivePlaybackSession increments the id.
        liveBlockedSessionKeys.add(sessionKey);
        // A failure while cancelling recovery must not stop the rest of the cleanup and the error
        // display.
        try {
            liveRecovery().onFatalFailure(reason);
        } catch (Exception e) {
            Log.w("CanaisFragment", "Falha ao cancelar recovery LIVE após erro duro", e);
        }
        cancelBufferingTimeout();
        cancelAutoQualityCheck();
        cancelAutoQualityReset();
        stopReadyStallWatchdog();
        cancelEndedRecovery();
        // Reset so a later session for this or another channel starts counting retries from zero.
        playbackRetryCount = 0;
        waitingPlaybackStart = false;
        showPlayerLoading(false);
        MigrationFlags.log("LIVE_RECOVERY_BLOCKED channelId=" + safeLiveChannelId(item)
                + " reason=" + reason
                + " type=" + type.name()
                + " session=" + livePlaybackSessionId
                + " attempts=" + nextCount);
        String baseTitle = type == PlaybackFailureType.AUTH_FORBIDDEN_HARD
                ? "Canal indisponível ou sem autorização."
                : type == PlaybackFailureType.URL_INVALID
                ? "Canal indisponível no momento."
                : "Canal indisponível no momento";
        String message = item != null && !TextUtils.isEmpty(item.getTitle())
                ? item.getTitle() + ": " + baseTitle
                : baseTitle;
        showError(message);
        return true;
    }

    @Nullable
    private LiveStreamAutoFormat.PlaybackPlan resolveLivePlaybackPlan(@NonNull ContentItem item) {
        if (getContext() == null || item.getUrl() == null) {
            return null;
        }

        try {
            if (!isLiveContentItem(item)) {
                return null;
            }

            XtreamCodesService xtream = getXtreamServiceSafely();

            if (xtream == null) {
                return null;
            }

            if (liveStreamAutoFormat == null) {
                liveStreamAutoFormat = new LiveStreamAutoFormat(getContext());
            }

            String serverUrl = xtream.getServerUrl();
            String username = xtream.getUsername();
            String password = xtream.getPassword();
            String streamId = item.getId();

            LiveProtocolPreference.UserChoice userChoice =
                    LiveProtocolPreference.readUserChoice(getContext());

            lastLivePlaybackPlan =
                    liveStreamAutoFormat.planForLiveChannel(
                            serverUrl,
                            username,
                            password,
                            streamId,
                            item.getUrl(),
                            userChoice
                    );

            lastLiveServerUrl = serverUrl;
            lastLiveStreamId = streamId;

            return lastLivePlaybackPlan;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A player is recreated only when the plan names a concrete mode different from the one the
     * current player was built for; AUTO never forces recreation.
     */
    private boolean shouldRecreateLivePlayerForPlan(@Nullable LiveStreamAutoFormat.PlaybackPlan plan) {
        return plan != null
                && player != null
                && plan.mode != null
                && plan.mode != LiveStreamAutoFormat.Mode.AUTO
                && plan.mode != livePlayerFactoryMode;
    }

    /**
     * Records the format that worked so later plans prefer it; only done in user auto mode, and
     * any error is ignored because this is only bookkeeping.
     */
    private void markLivePlaybackSuccessIfNeeded() {
        try {
            if (liveStreamAutoFormat == null || currentPlaying == null) {
                return;
            }

            if (getContext() != null && !LiveProtocolPreference.isUserAutoMode(requireContext())) {
                return;
            }

            if (!isLiveContentItem(currentPlaying)) {
                return;
            }

            String serverUrl = lastLiveServerUrl;
            // Prefers the stream id used when the plan was built, falling back to the current
            // item's id.
            String streamId = lastLiveStreamId != null ? lastLiveStreamId : currentPlaying.getId();

            if (serverUrl == null
                    || serverUrl.trim().isEmpty()
                    || streamId == null
                    || streamId.trim().isEmpty()) {
                return;
            }

            LiveStreamAutoFormat.Mode mode = null;

            // An explicit plan mode wins; otherwise the mode is guessed from the plan URL, HLS
            // before TS, and may stay null.
            if (lastLivePlaybackPlan != null
                    && lastLivePlaybackPlan.mode != null
                    && lastLivePlaybackPlan.mode != LiveStreamAutoFormat.Mode.AUTO) {
                mode = lastLivePlaybackPlan.mode;

            } else if (lastLivePlaybackPlan != null && lastLivePlaybackPlan.url != null) {
                // Uses the default locale for lowercasing, unlike the ROOT locale used elsewhere
                // in this class.
                String url = lastLivePlaybackPlan.url.toLowerCase();

                if (url.contains(".m3u8") || url.contains(".m3u")) {
                    mode = LiveStreamAutoFormat.Mode.HLS;
                } else if (url.endsWith(".ts") || url.contains(".ts")) {
                    mode = LiveStreamAutoFormat.Mode.TS;
                }
            }

            liveStreamAutoFormat.markSuccess(serverUrl, streamId, mode);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when a retry with the next format was scheduled; false leaves the caller
     * to handle the failure.
     */
    private boolean tryLiveAutoFormatFallback(String reason) {
        try {
            if (getContext() == null || currentPlaying == null) {
                return false;
            }

            if (!isLiveContentItem(currentPlaying)) {
                return false;
            }

            XtreamCodesService xtream = getXtreamServiceSafely();

            if (xtream == null) {
                return false;
            }

            String serverUrl = xtream.getServerUrl();
            String streamId = currentPlaying.getId();

            if (serverUrl == null
                    || serverUrl.trim().isEmpty()
                    || streamId == null
                    || streamId.trim().isEmpty()) {
                return false;
            }

            // Fallback is only allowed when the user left the protocol on automatic, so a chosen
            // protocol is never overridden.
            if (!LiveProtocolPreference.isUserAutoMode(requireContext())) {
                return false;
            }

            if (liveStreamAutoFormat == null) {
                liveStreamAutoFormat = new LiveStreamAutoFormat(getContext());
            }

            LiveProtocolPreference.UserChoice userChoice =
                    LiveProtocolPreference.readUserChoice(requireContext());

            if (!liveStreamAutoFormat.canFallback(serverUrl, streamId, userChoice)) {
                return false;
            }

            // The failure is recorded before the player is released, so the next plan built by
            // startPlayback picks the advanced format.
            liveStreamAutoFormat.markFailureAndAdvance(serverUrl, streamId);
            releasePlayer(true);
            if (getView() != null) {
                ContentItem channelToRetry = currentPlaying;
                logDelayKept(
                        "live_auto_format_retry",
                        350,
                        "aguarda_recriacao_do_player_antes_de_reiniciar_live"
                );
                // The 350 ms delay lets the released player be torn down before playback restarts;
                // the item is captured in case currentPlaying changes meanwhile.
                getView().postDelayed(() -> startPlayback(channelToRetry), 350);
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Static so a channel can be queued before any instance of this fragment exists; the next
     * instance picks it up.
     */
    public static void queueExternalChannelFocus(String channelId, String channelName) {
        // Blank or whitespace-only values are stored as null so hasExternalChannelFocusPending
        // treats them as "nothing queued"; stored values are trimmed.
        sQueuedExternalChannelId = channelId != null && !channelId.trim().isEmpty()
                ? channelId.trim()
                : null;
        sQueuedExternalChannelName = channelName != null && !channelName.trim().isEmpty()
                ? channelName.trim()
                : null;
    }

    /**
     * True while any source of an external focus request is still unresolved, whether per-instance
     * or queued statically; while true, scheduleFocusFirstChannel does nothing so the default
     * focus does not override the requested channel.
     */
    private boolean hasExternalChannelFocusPending() {
        return externalChannelFocusPending
                || pendingExternalChannelFocus != null
                || sQueuedExternalChannelId != null
                || (sQueuedExternalChannelName != null && !sQueuedExternalChannelName.isEmpty());
    }

    private void scheduleFocusOnChannel(ContentItem canal) {
        if (canal == null || recyclerViewCanais == null) return;

        focusChannelInMenuIfVisible(canal);
        // Focus is retried at 150, 300 and 500 ms because the channel list may still be diffing or
        // laying out; the pending flag is cleared only once focus actually lands inside the
        // channel list, so a failed attempt leaves the request active for later tries.
        for (long delay : new long[] {150L, 300L, 500L}) {
            recyclerViewCanais.postDelayed(() -> {
                // Each delayed attempt may run after the fragment has been detached, so it bails
                // out when there is no view.
                if (!isAdded() || getView() == null) return;
                focusChannelInMenuIfVisible(canal);
                if (isViewInsideRecyclerView(getView().findFocus(), recyclerViewCanais)) {
                    clearExternalChannelFocusPending();
                }
            }, delay);
        }
    }

    /**
     * Moves focus to the first channel only when no external focus request is waiting.
     */
    private void scheduleFocusFirstChannel() {
        if (hasExternalChannelFocusPending()) return;
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) return;
        logDelayKept("focus_first_channel", 120L, "aguarda_async_list_differ_e_layout_antes_de_pedir_foco");
        // The 120 ms delay lets the list differ and layout finish before position 0 is looked up;
        // an empty adapter at that point means nothing is focused.
        recyclerViewCanais.postDelayed(() -> {
            if (adapterCanais == null || adapterCanais.getItemCount() == 0) return;
            channelLayoutManager.scrollToPosition(0);
            // Posted again after scrollToPosition because the scroll only takes effect on the next
            // layout; the view holder is tried first, then the layout manager's view, and each
            // must be attached to the window before it can take focus.
            recyclerViewCanais.post(() -> {
                RecyclerView.ViewHolder holder = recyclerViewCanais.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null && holder.itemView.isAttachedToWindow()) {
                    holder.itemView.requestFocus();
                    return;
                }
                View view = channelLayoutManager.findViewByPosition(0);
                if (view != null && view.isAttachedToWindow()) {
                    view.requestFocus();
                }
            });
        }, 120);
    }

    /**
     * Only acts in control mode and with a non-empty list. NO_POSITION (-1) is mapped to 0, so
     * with nothing laid out yet the first item is the target.
     */
    private void focusFirstVisibleChannel() {
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) return;
        if (adapterCanais.getItemCount() == 0) return;
        if (!com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(requireContext())) return;
        int first = channelLayoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            first = 0;
        }
        int target = Math.max(0, first);
        recyclerViewCanais.scrollToPosition(target);
        final int finalTarget = target;
        recyclerViewCanais.post(() -> {
            // The view is looked up after the scroll is laid out; if neither lookup finds it,
            // focus goes to the RecyclerView itself so focus is not lost.
            View view = channelLayoutManager.findViewByPosition(finalTarget);
            if (view != null) {
                view.requestFocus();
                return;
            }
            RecyclerView.ViewHolder holder = recyclerViewCanais.findViewHolderForAdapterPosition(finalTarget);
            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            } else {
                recyclerViewCanais.requestFocus();
            }
        });
    }

    // ─── onCreateView ─────────────────────────────────────────────────────────
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_canais, container, false);
        // Marks the EPG UI as live; the field is volatile because background work may read it.
        epgUiActive = true;

        // ── Retorno de tela cheia: adotar RVs existentes (preservar foco/scroll) ─
        if (navegandoParaTelaCheia && recyclerViewCategorias != null
                && recyclerViewCanais != null && adapterCategorias != null
                && adapterCanais != null) {
            ViewGroup catNew = view.findViewById(R.id.rv_cat);
            ViewGroup canaisNew = view.findViewById(R.id.rv);
            if (catNew != null && canaisNew != null) {
                // A view can only have one parent, so each RecyclerView is detached from its old
                // container before addView; adding it while still attached throws
                // IllegalStateException.
                ViewGroup oldCatParent = (ViewGroup) recyclerViewCategorias.getParent();
                ViewGroup oldChParent = (ViewGroup) recyclerViewCanais.getParent();
                if (oldCatParent != null) oldCatParent.removeView(recyclerViewCategorias);
                if (oldChParent != null) oldChParent.removeView(recyclerViewCanais);
                catNew.addView(recyclerViewCategorias);
                canaisNew.addView(recyclerViewCanais);

                // Deferred until after the first layout pass so the adopted lists are measured
                // before categories and channels are pushed back into them; the isAdded check
                // covers the fragment being removed before the post runs.
                view.post(() -> {
                    if (!isAdded() || getContext() == null) return;
                    restaurarCategoriasNoAdapter();
                    if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                        mostrarCanaisDaCategoria(categoriaSelecionada);
                    }
                    showLoading(false);
                });
                return view;
            }
        }

        // Recuperar estado salvo
        if (savedInstanceState != null) {
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
        }

        // Criar executor para backgroundExecutor tasks
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        // Referências — adotar RVs existentes se retornando de tela cheia
        boolean adoptarRVs = navegandoParaTelaCheia
                && recyclerViewCategorias != null
                && recyclerViewCanais   != null
                && adapterCategorias    != null
                && adapterCanais        != null;

        if (adoptarRVs) {
            // Reparentar RVs existentes para o novo view (sem recriar).
            ViewGroup catNew    = view.findViewById(R.id.rv_cat);
            ViewGroup canaisNew = view.findViewById(R.id.rv);
            if (catNew != null && canaisNew != null) {
                ViewGroup oldCatParent    = (ViewGroup) recyclerViewCategorias.getParent();
                ViewGroup oldCanaisParent = (ViewGroup) recyclerViewCanais.getParent();
                if (oldCatParent    != null) oldCatParent.removeView(recyclerViewCategorias);
                if (oldCanaisParent != null) oldCanaisParent.removeView(recyclerViewCanais);
                catNew.addView(recyclerViewCategorias);
                canaisNew.addView(recyclerViewCanais);
            }
            // Adapters, LayoutManager, OnItemClickListener, OnKeyListener já estão vinculados
        } else {
            recyclerViewCategorias = view.findViewById(R.id.rv_cat);
            recyclerViewCanais = view.findViewById(R.id.rv);
        }

        // EPG RecyclerView
        recyclerViewEpg = view.findViewById(R.id.rv_epg);
        epgContainer = view.findViewById(R.id.epg_container);
        epgLoadingView = view.findViewById(R.id.epg_loading_view);
        tvEpgTitle = view.findViewById(R.id.tv_epg_title);

        // Channel Info Bar
        channelInfoBar = view.findViewById(R.id.channel_info_bar);
        ivChannelInfoLogo = view.findViewById(R.id.channel_info_logo);
        tvChannelInfoTitle = view.findViewById(R.id.channel_info_title);
        tvChannelInfoProgram = view.findViewById(R.id.channel_info_program);
        tvChannelInfoTime = view.findViewById(R.id.channel_info_time);
        progressChannelInfo = view.findViewById(R.id.channel_info_progress);
        tvWatchingLabel = view.findViewById(R.id.tv_watching_label);
        tvWatchingProgram = view.findViewById(R.id.tv_watching_program);

        // Info bar extra + botões
        ivTopChannelLogo = view.findViewById(R.id.iv_top_channel_logo);
        tvChannelNumber = view.findViewById(R.id.tv_channel_number);
        tvChannelNumberOsd = view.findViewById(R.id.tv_channel_number_osd);
        tvLiveBadge = view.findViewById(R.id.tv_live_badge);
        tvNextTime = view.findViewById(R.id.tv_next_time);
        tvNextLabel = view.findViewById(R.id.tv_next_label);
        tvNextProgram = view.findViewById(R.id.tv_next_program);
        btnMenuCanais = view.findViewById(R.id.btn_menu_canais);
        btnFullscreen = view.findViewById(R.id.btn_fullscreen);

        // DEBUG: Verificar se views foram encontradas
        if (recyclerViewEpg == null)
            android.util.Log.e("CanaisFragment", "ERRO: recyclerViewEpg não encontrado!");
        if (epgContainer == null)
            android.util.Log.e("CanaisFragment", "ERRO: epgContainer não encontrado!");
        if (tvEpgTitle == null)
            android.util.Log.e("CanaisFragment", "ERRO: tvEpgTitle não encontrado!");

        // PlayerView criado programaticamente
        playerContainer = view.findViewById(R.id.player_container);
        // The PlayerView is built in code instead of inflated, with a generated id and full-size
        // layout inside the container; it uses the app's own controls, not the built-in
        // controller.
        playerView = new androidx.media3.ui.PlayerView(requireContext());
        playerView.setId(View.generateViewId());
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        playerView.setUseController(false); // controles próprios
        // Preserva o último frame ao resetar o player.
        playerView.setKeepContentOnPlayerReset(true);
        playerContainer.addView(playerView);

        // Overlay de toque para tela cheia (inicialmente oculto)
        fullscreenTouchOverlay = new View(requireContext());
        fullscreenTouchOverlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenTouchOverlay.setClickable(true);
        fullscreenTouchOverlay.setVisibility(View.GONE);
        playerContainer.addView(fullscreenTouchOverlay);
        setupFullscreenChannelKeyControls();
        setupFullscreenTouchToShowInfoBar();

        // Container menus
        menusContainer = view.findViewById(R.id.menus_container);

        // Botões modo controle (Favoritos / Todos)
        btnSidebarFavoritos = view.findViewById(R.id.btn_sidebar_favoritos);
        btnSidebarTodos = view.findViewById(R.id.btn_sidebar_todos);
        txtNameCate = view.findViewById(R.id.txt_name_cate);
        if (btnSidebarFavoritos != null) {
            // The listener dereferences adapterCategorias without a null check, so it relies on
            // setupCategorias having already run before the button can be clicked.
            btnSidebarFavoritos.setOnClickListener(v -> {
                categoriaSelecionada = "Favoritos";
                adapterCategorias.setSelectedCategory("Favoritos");
                mostrarFavoritos();
                updateChannelsPanelTitle("Favoritos");
            });
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(btnSidebarFavoritos,
                    requireContext());
        }
        if (btnSidebarTodos != null) {
            // mostrarTodosCanais selects the category itself; set before, it would find it already shown
            btnSidebarTodos.setOnClickListener(v -> {
                mostrarTodosCanais();
                updateChannelsPanelTitle("Todos Canais");
            });
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(btnSidebarTodos,
                    requireContext());
        }

        // Indicador LIVE
        liveIndicator = view.findViewById(R.id.live_indicator);

        // Indicadores de loading
        loadingView = view.findViewById(R.id.pb);
        playerLoadingView = view.findViewById(R.id.loading_gif);

        // ⚠️ Mostrar loading INICIAL apenas se não tiver dados preservados
        if (loadingView != null && (!dataLoaded || canaisPorCategoria.isEmpty())) {
            loadingView.setVisibility(View.VISIBLE);
            // Desabilitar RecyclerViews enquanto carrega
            if (recyclerViewCategorias != null)
                recyclerViewCategorias.setEnabled(false);
            if (recyclerViewCanais != null)
                recyclerViewCanais.setEnabled(false);
        }

        // Error container
        errorContainer = view.findViewById(R.id.error_container);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        ivErrorImage = view.findViewById(R.id.iv_error_image);
        logChannelsLayerState("on_create_view");

        // Todos os botões da channel info bar têm suas ações atribuídas aqui
        tvFavInfo        = view.findViewById(R.id.btn_fav_info);
        tvQualityFHD     = view.findViewById(R.id.quality_fhd);
        tvQualityUHD     = view.findViewById(R.id.quality_uhd);
        tvQualityHD      = view.findViewById(R.id.quality_hd);
        tvQualitySD      = view.findViewById(R.id.quality_sd);

        if (tvFavInfo != null) {
            tvFavInfo.setOnClickListener(v -> toggleFavoriteCurrentChannel());
            setupInfoButtonKeyHandler(tvFavInfo);
            tvFavInfo.setOnFocusChangeListener((v, hasFocus) -> updateFavIcon());
        }

        if (btnMenuCanais != null) {
            btnMenuCanais.setOnClickListener(v -> {
                if (channelInfoBar != null) channelInfoBar.setVisibility(View.GONE);
                exitChannelFullscreen();
            });
            setupInfoButtonKeyHandler(btnMenuCanais);
        }

        // btnOriginal is never looked up in this method, so this block only runs if it was
        // assigned elsewhere. Clicking restarts playback of the current channel.
        if (btnOriginal != null) {
            btnOriginal.setOnClickListener(v -> {
                if (currentPlaying != null) startPlayback(currentPlaying);
            });
            setupInfoButtonKeyHandler(btnOriginal);
        }

        if (btnFullscreen != null) {
            btnFullscreen.setOnClickListener(v -> {
                if (channelInfoBar != null) {
                    channelInfoBar.setVisibility(View.GONE);
                }
            });
            setupInfoButtonKeyHandler(btnFullscreen);
        }

        if (tvQualityFHD != null) {
            tvQualityFHD.setOnClickListener(v -> switchQuality("FHD"));
            setupInfoButtonKeyHandler(tvQualityFHD);
            tvQualityFHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualityUHD != null) {
            tvQualityUHD.setOnClickListener(v -> switchQuality("UHD"));
            setupInfoButtonKeyHandler(tvQualityUHD);
            tvQualityUHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualityHD != null) {
            tvQualityHD.setOnClickListener(v -> switchQuality("HD"));
            setupInfoButtonKeyHandler(tvQualityHD);
            tvQualityHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualitySD != null) {
            tvQualitySD.setOnClickListener(v -> switchQuality("SD"));
            setupInfoButtonKeyHandler(tvQualitySD);
            tvQualitySD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }

        // Setup componentes — NÃO recriar ao retornar de tela cheia
        if (!adoptarRVs) {
            setupCategorias();
            setupCanais();
        }
        setupEpg();

        // Foco e callbacks após o layout
        view.post(() -> {
            recyclerViewCategorias.requestFocus();
            setupFavoritos();
            setupPesquisa();
        });

        // Foco inicial no menu padrão
        focusDefaultMenu();

        // Restaurar dados preservados (ou carregar)
        view.post(() -> {
            if (!isAdded() || getContext() == null) return;

            // The cache is consulted only when this instance holds no data, so in-memory data
            // takes priority over cached data.
            if (!dataLoaded || canaisPorCategoria.isEmpty()) {
                FragmentDataCache.restore(this);
            }

            if (dataLoaded && !canaisPorCategoria.isEmpty()) {
                // When hydration is required the restored data is not shown; the loader stays up
                // and hydration takes over.
                if (shouldForceChannelsHydration()) {
                    showLoading(true);
                    triggerPostRestoreChannelsHydration();
                    return;
                }
                // Dados disponíveis
                restaurarCategoriasNoAdapter();

                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                } else {
                    String defaultCat = getAllChannelsSelectedCategory();
                    mostrarCanaisDaCategoria(defaultCat);
                }

                // Restaurar scroll/foco do canal
                int savedFocus = FragmentDataCache.getFocusedChannelPosition();
                if (savedFocus >= 0 && recyclerViewCanais != null && channelLayoutManager != null) {
                    recyclerViewCanais.post(() -> {
                        if (savedFocus < adapterCanais.getItemCount()) {
                            channelLayoutManager.scrollToPosition(savedFocus);
                            recyclerViewCanais.postDelayed(() -> {
                                RecyclerView.ViewHolder vh = recyclerViewCanais
                                        .findViewHolderForAdapterPosition(savedFocus);
                                if (vh != null && vh.itemView != null) {
                                    vh.itemView.requestFocus();
                                }
                            }, 100);
                        }
                    });
                }

                // The hydration check runs again after the restored data is displayed, so
                // hydration can still start even though the list is already visible.
                showLoading(false);
                if (shouldForceChannelsHydration()) {
                    triggerPostRestoreChannelsHydration();
                }
            } else {
                // Sem dados — primeira vez, carregar
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    if (recyclerViewCategorias != null)
                        recyclerViewCategorias.setEnabled(false);
                    if (recyclerViewCanais != null)
                        recyclerViewCanais.setEnabled(false);
                }
                // First load with no data at all: the lists stay disabled and channels are
                // fetched.
                showLoading(true);
                loadChannels();
            }
        });

        // Reconectar ao ExoPlayer compartilhado se ainda toca o canal atual
        view.post(() -> {
            // Reuses the shared player only when it is still playing the same URL as
            // currentPlaying, so returning to the screen continues the stream without rebuilding
            // the player.
            PlayerManager pm = PlayerManager.getInstance();
            androidx.media3.exoplayer.ExoPlayer shared = pm.getSharedPlayer();
            if (shared != null && currentPlaying != null
                    && currentPlaying.getUrl() != null
                    && currentPlaying.getUrl().equals(pm.getCurrentPlayingUrl())) {
                player = shared;
                if (playerView != null) {
                    playerView.setPlayer(shared);
                    playerView.setVisibility(View.VISIBLE);
                    // Resumes a paused shared player and hides the LIVE indicator while
                    // reattaching.
                    if (!player.isPlaying()) player.play();
                    if (liveIndicator != null) liveIndicator.setVisibility(View.GONE);
                }
            }
        });

        registerSyncReceiver();
        return view;
    }

    private void registerSyncReceiver() {
        // Guards against registering the same receiver twice, which would deliver every broadcast
        // twice.
        if (syncCompleteReceiver != null) return;
        
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // The rate-limit action is handled before the domain check because it is routed on
                // its action alone, not on the "domain" extra.
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleLiveRateLimitReleased(intent);
                    return;
                }

                String domain = intent.getStringExtra("domain");
                
                if (!"LIVE".equals(domain)) {
                    return;
                }
                
                if (isAdded() && getActivity() != null) {
                    int itemsCount = intent.getIntExtra("items_count", 0);
                    long nowMs = SystemClock.elapsedRealtime();
                    // Broadcasts within 5 seconds of the last applied refresh are dropped, so
                    // bursts of sync events trigger at most one Room reload.
                    if ((nowMs - lastSyncRefreshMs) < 5000L) {
                        return;
                    }
                    // Skips a refresh when a sync reports fewer than 15% more items than the last
                    // applied one. Example: last refresh at 1000 items, a broadcast with 1100 is
                    // ignored and one with 1150 goes through. A count of 0 on either side bypasses
                    // this check.
                    if (itemsCount > 0 && lastSyncRefreshItemCount > 0 && itemsCount < lastSyncRefreshItemCount * 1.15) {
                        return;
                    }
                    // Both values are recorded only after the throttles pass, so dropped
                    // broadcasts never move the baseline.
                    lastSyncRefreshMs = nowMs;
                    lastSyncRefreshItemCount = itemsCount;

                    com.dalnero.fusion.utils.MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Canais domain=" + domain + " items=" + itemsCount);
                    com.dalnero.fusion.utils.MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Canais domain=LIVE reason=sync_update");
                    mergeChannelsFromSyncAdditively();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception e) {
                // Silencioso
            }
            // Cleared even if unregistering threw, so a later registerSyncReceiver call can create
            // a fresh receiver.
            syncCompleteReceiver = null;
        }
    }

    /**
     * Recarrega canais do Room após sync concluir e atualiza a UI mantendo estado.
     */
    private void mergeChannelsFromSyncAdditively() {
        // The executor is recreated lazily because it may have been shut down; tasks are
        // serialized on one thread.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        // Only the application context is captured by the background task, so it does not hold the
        // fragment's context.
        final Context appCtx = getContext() != null ? getContext().getApplicationContext() : null;
        if (appCtx == null) return;

        backgroundExecutor.execute(() -> {
            try {
                if (!isAdded()) return;
                String realUsername = resolveAccountKey(appCtx);
                com.dalnero.fusion.data.repo.CatalogRepository repo =
                        ((com.dalnero.fusion.TvOnlinePlusApplication) appCtx).getCatalogRepository();
                if (repo == null || realUsername == null) return;

                List<ContentItem> freshItems = repo.allItemsByDomain(realUsername, "LIVE");
                if (freshItems == null || freshItems.isEmpty()) return;

                if (!isAdded() || getActivity() == null) return;

                // Agrupa por categoria localmente (leve: apenas map em memória)
                Map<String, List<ContentItem>> incoming = new HashMap<>();
                for (ContentItem item : freshItems) {
                    if (item == null) continue;
                    // Group is either "id|name" or a bare name; the part after the first pipe
                    // wins. Example: "12|Esportes" gives "Esportes"; an empty group falls back to
                    // "Geral".
                    String g = item.getGroup() != null ? item.getGroup() : "";
                    String cat = "Geral";
                    if (g.contains("|")) {
                        String[] p = g.split("\\|");
                        cat = (p.length > 1 ? p[1] : g).trim();
                    } else if (!g.isEmpty()) {
                        cat = g.trim();
                    }
                    // A bare numeric group is translated through the Room id-to-name map so it
                    // lands in the same bucket as named categories.
                    if (cat.matches("\\d+") && categoryIdToNameMap.containsKey(cat)) {
                        cat = categoryIdToNameMap.get(cat);
                    }
                    incoming.computeIfAbsent(cat, k -> new ArrayList<>()).add(item);
                }

                // All fragment state mutation happens on the UI thread; the background part only
                // reads Room and builds the local map.
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;

                    // Substitui as categorias cujo conteúdo novo é maior
                    boolean updated = false;
                    for (Map.Entry<String, List<ContentItem>> e : incoming.entrySet()) {
                        String category = e.getKey();
                        List<ContentItem> existing = canaisPorCategoria.get(category);
                        int incomingSize = e.getValue().size();
                        // A category is replaced only when the incoming list is strictly larger,
                        // so a partial sync never shrinks what is already shown.
                        if (existing == null || existing.size() < incomingSize) {
                            canaisPorCategoria.put(category, e.getValue());
                            updated = true;
                        }
                    }

                    // Index of current channels by id, used to add new channels once and enrich
                    // existing ones instead of duplicating them.
                    Map<String, ContentItem> existingById = new HashMap<>();
                    for (ContentItem item : todosCanais) {
                        if (item != null && item.getId() != null) {
                            existingById.put(item.getId(), item);
                        }
                    }
                    for (ContentItem fresh : freshItems) {
                        if (fresh == null || fresh.getId() == null) continue;
                        ContentItem existing = existingById.get(fresh.getId());
                        if (existing == null) {
                            todosCanais.add(fresh);
                            // Registered immediately so a repeated id later in the same fresh list
                            // is enriched, not appended a second time.
                            existingById.put(fresh.getId(), fresh);
                        } else {
                            boolean beforeHasPoster = hasAnyChannelPoster(existing);
                            // Existing items are enriched in place; only blank fields are filled,
                            // never overwritten.
                            enrichChannelItem(existing, fresh);
                            boolean afterHasPoster = hasAnyChannelPoster(existing);

                            Log.d("CanaisFragment", "FAVORITES_IMAGE_MERGE domain=channel id=" + fresh.getId()
                                    + " source=sync beforeHasPoster=" + beforeHasPoster
                                    + " afterHasPoster=" + afterHasPoster);
                        }
                    }

                    // Category-size changes drive the UI refresh; id-merge additions and
                    // enrichment alone do not re-render.
                    if (updated) {
                        com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(todosCanais);
                        com.dalnero.fusion.utils.MigrationFlags.log("SYNC_MERGE_APPLIED screen=Canais newCategories=" + incoming.size() + " totalCategories=" + canaisPorCategoria.size());
                        processCategoriesAndUpdateUI();
                        String currentCat = categoriaSelecionada;
                        if (currentCat != null) {
                            List<ContentItem> updatedList = canaisPorCategoria.get(currentCat);
                            if (updatedList != null && !updatedList.isEmpty()) {
                                // The visible list is cleared before reloading so paging restarts
                                // from the first item of the updated category.
                                displayedChannels.clear();
                                loadMoreChannelsForCategory(updatedList);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.w("CanaisFragment", "mergeChannelsFromSyncAdditively error: " + e.getMessage());
            }
        });
    }

    /**
     * Fills only fields that are blank on target and non-blank on source; a null on either side is
     * a no-op.
     */
    private void enrichChannelItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) {
            return;
        }
        if (isBlankValue(target.getServerPosterUrl()) && !isBlankValue(source.getServerPosterUrl())) {
            target.setServerPosterUrl(source.getServerPosterUrl());
        }
        if (isBlankValue(target.getPosterUrl()) && !isBlankValue(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        if (isBlankValue(target.getBackdropUrl()) && !isBlankValue(source.getBackdropUrl())) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        if (isBlankValue(target.getLogo()) && !isBlankValue(source.getLogo())) {
            target.setLogo(source.getLogo());
        }
        if (isBlankValue(target.getDescription()) && !isBlankValue(source.getDescription())) {
            target.setDescription(source.getDescription());
        }
    }

    private boolean hasAnyChannelPoster(ContentItem item) {
        // Description is not part of this check, only image-bearing fields.
        return item != null && (!isBlankValue(item.getServerPosterUrl())
                || !isBlankValue(item.getPosterUrl())
                || !isBlankValue(item.getBackdropUrl())
                || !isBlankValue(item.getLogo()));
    }

    private boolean isBlankValue(String value) {
        // Whitespace-only strings count as blank, the same as null.
        return value == null || value.trim().isEmpty();
    }

    private void triggerPostRestoreChannelsHydration() {
        if (!isAdded() || getContext() == null) return;
        // The request flag and the in-flight flag together allow only one hydration at a time;
        // every exit path below resets both.
        if (postRestoreChannelsHydrationRequested || isHydratingChannels) return;

        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        if (dataManager == null) return;

        postRestoreChannelsHydrationRequested = true;
        isHydratingChannels = true;
        dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> canaisReais) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingChannels = false;
                    postRestoreChannelsHydrationRequested = false;
                    return;
                }
                if (canaisReais == null || canaisReais.isEmpty()) {
                    isHydratingChannels = false;
                    postRestoreChannelsHydrationRequested = false;
                    return;
                }

                // Replaces the whole channel list, unlike the additive merge done on sync
                // broadcasts.
                todosCanais.clear();
                todosCanais.addAll(canaisReais);
                com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(canaisReais);

                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newSingleThreadExecutor();
                }
                backgroundExecutor.execute(() -> {
                    // Category grouping runs off the main thread; only the UI update is posted
                    // back.
                    processCanaisIntoCategorias(canaisReais);
                    if (!isAdded() || getActivity() == null) {
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingChannels = false;
                            postRestoreChannelsHydrationRequested = false;
                            return;
                        }
                        processCategoriesAndUpdateUI();
                        // The cache is saved only after the UI reflects the hydrated data.
                        FragmentDataCache.save(CanaisFragment.this);
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingChannels = false;
                postRestoreChannelsHydrationRequested = false;
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    showLoading(false);
                    // On error, previously loaded categories are re-shown so the screen does not
                    // stay in a loading state.
                    if (dataLoaded && !canaisPorCategoria.isEmpty()) {
                        restaurarCategoriasNoAdapter();
                        String cat = categoriaSelecionada != null && !categoriaSelecionada.isEmpty()
                                ? categoriaSelecionada
                                : getAllChannelsSelectedCategory();
                        mostrarCanaisDaCategoria(cat);
                    }
                });
            }
        });
    }

    private boolean shouldForceChannelsHydration() {
        int totalChannels = (todosCanais != null) ? todosCanais.size() : 0;

        int explicitCategories = 0;
        if (canaisPorCategoria != null && !canaisPorCategoria.isEmpty()) {
            // Synthetic buckets ("all channels" and "Favoritos") are excluded so only real
            // categories are counted.
            for (String key : canaisPorCategoria.keySet()) {
                if (key == null) continue;
                if (isAllChannelsCategory(key)) continue;
                if ("Favoritos".equals(key)) continue;
                explicitCategories++;
            }
        }

        int roomCategoryCount = (categoryIdToNameMap != null) ? categoryIdToNameMap.size() : 0;

        int previousChannelsHint = 0;
        if (getContext() != null) {
            try {
                previousChannelsHint = getContext()
                        .getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE)
                        .getInt("last_channels_count", 0);
            } catch (Exception ignored) { }
        }

        // A stored count of 220 or fewer is ignored as a hint, so small catalogs never count as
        // partial.
        if (previousChannelsHint > 0 && previousChannelsHint <= 220) {
            previousChannelsHint = 0;
        }

        // Needs at least 8 Room categories. Example: 20 Room categories require max(8, ceil(12)) =
        // 12 explicit categories, or hydration is forced.
        boolean missingCategoryStructure = roomCategoryCount >= 8
                && explicitCategories < Math.max(8, (int) Math.ceil(roomCategoryCount * 0.6f));

        // A loaded total below the previously stored count suggests a truncated snapshot.
        boolean likelyPartialSnapshot = previousChannelsHint > 0
                && totalChannels > 0
                && totalChannels < previousChannelsHint;

        return missingCategoryStructure || likelyPartialSnapshot;
    }

    private int countNonEmptyLiveCategories(Map<String, List<ContentItem>> map) {
        if (map == null || map.isEmpty()) return 0;
        int count = 0;
        for (Map.Entry<String, List<ContentItem>> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key == null || isAllChannelsCategory(key) || "Favoritos".equals(key)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Carrega canais do Room em background, sem bloquear a thread principal.
     */
    private void loadChannelsFromRoomFirst() {
        final Context appCtx = getContext();
        if (appCtx == null) return;

        // Without the Room catalog, the screen waits on a live sync with the spinner shown.
        if (!com.dalnero.fusion.utils.MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            enqueueLiveSync();
            showLoading(true);
            return;
        }

        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        backgroundExecutor.execute(() -> {
            boolean restored = tryLoadChannelsFromRoom(appCtx.getApplicationContext());
            if (!isAdded() || getActivity() == null) return;

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;

            activity.runOnUiThread(() -> {
                if (!isAdded() || getActivity() == null) return;

                if (restored) {
                    restaurarCategoriasNoAdapter();
                    String restoredCategory = resolveRestoredCategoryForDisplay();
                    mostrarCanaisDaCategoria(restoredCategory);
                    showLoading(false);
                    // Preview-render é conveniência, não autoridade; mantém sync source-of-truth.
                    enqueueLiveSync("Canais_room_preview");
                } else {
                    com.dalnero.fusion.utils.MigrationFlags.log("UI_STATE screen=Canais state=LOADING reason=room_empty_sync_enqueued");
                    enqueueLiveSync();
                    showLoading(true);
                    // Retries the Room load every 1.8 seconds until a usable snapshot exists.
                    mainHandler.postDelayed(this::loadChannelsFromRoomFirst, 1800);
                }
            });
        });
    }

    /** Retorna true se conseguiu carregar canais do Room. */
    private boolean tryLoadChannelsFromRoom(Context appCtx) {
        String username = resolveAccountKey(appCtx);
        if (username == null || username.isEmpty()) {
            updateLiveRoomBaselineCache(false);
            return false;
        }

        com.dalnero.fusion.TvOnlinePlusApplication app =
                (com.dalnero.fusion.TvOnlinePlusApplication) appCtx;
        com.dalnero.fusion.data.repo.CatalogRepository repo = app.getCatalogRepository();
        // The baseline cache is updated before the early return so a missing structure is recorded
        // as unavailable.
        boolean baselineAvailable = repo != null && repo.isStructureReady(username, "LIVE");
        updateLiveRoomBaselineCache(baselineAvailable);
        if (!baselineAvailable) return false;

        long queryStartMs = SystemClock.elapsedRealtime();

        // Carrega categorias
        List<com.dalnero.fusion.data.repo.CatalogRepository.CategoryModel> roomCategories =
                repo.categories(username, "LIVE");

        if (roomCategories == null || roomCategories.isEmpty()) return false;

        Map<String, List<ContentItem>> catMap = new HashMap<>();
        Map<String, String> newCatMap = new HashMap<>();
        // Cleared before refilling; names are deduplicated so two ids mapping to one name share a
        // single bucket.
        roomLiveCategoryNames.clear();
        for (com.dalnero.fusion.data.repo.CatalogRepository.CategoryModel cat : roomCategories) {
            if (cat == null || cat.categoryId == null) continue;
            String name = (cat.name != null && !cat.name.trim().isEmpty())
                    ? cat.name.trim()
                    : "Geral";
            newCatMap.put(cat.categoryId, name);
            if (!roomLiveCategoryNames.contains(name)) {
                roomLiveCategoryNames.add(name);
            }
            // Every Room category gets a bucket even when empty, preserving Room's category order
            // in the name list.
            catMap.putIfAbsent(name, new ArrayList<>());
        }

        // Carrega itens completos
        List<ContentItem> allItems = new ArrayList<>();
        List<ContentItem> rawLiveItems = repo.allItemsByDomain(username, "LIVE");
        if (rawLiveItems != null) {
            for (ContentItem item : rawLiveItems) {
                if (item == null) continue;

                String rawGroup = item.getGroup();
                String rawCategoryId = null;
                String rawCategoryName = "";
                if (rawGroup != null && !rawGroup.trim().isEmpty()) {
                    // Splits at the first pipe only. Example: "7|Filmes|HD" gives id "7" and name
                    // "Filmes|HD".
                    String[] parts = rawGroup.split("\\|", 2);
                    String leading = parts.length > 0 && parts[0] != null ? parts[0].trim() : "";
                    String trailing = parts.length > 1 && parts[1] != null ? parts[1].trim() : "";
                    if (leading.matches("\\d+")) {
                        rawCategoryId = leading;
                    }
                    // A numeric leading part is treated as an id, never as a name.
                    rawCategoryName = !trailing.isEmpty() ? trailing : ((!leading.isEmpty() && !leading.matches("\\d+")) ? leading : "");
                }

                String categoryName = rawCategoryId != null && newCatMap.containsKey(rawCategoryId)
                        ? newCatMap.get(rawCategoryId)
                        : ((rawCategoryName == null || rawCategoryName.trim().isEmpty()) ? "Geral" : rawCategoryName);

                if (rawCategoryId != null && !rawCategoryId.trim().isEmpty()) {
                    // The group is rewritten to the canonical "id|name" form so later parsing
                    // resolves the same category.
                    item.setGroup(rawCategoryId + "|" + categoryName);
                } else {
                    item.setGroup(categoryName);
                }

                String stream = resolveLiveStreamUrlSilently(appCtx, item, true, "room_preview");
                // Unplayable channels are only logged; they stay in the catalog.
                if (!isValidLiveStreamUrl(stream)) {
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "LIVE_CHANNEL_MARKED_UNPLAYABLE source=room_preview channelId="
                                    + safeLiveChannelId(item));
                }

                catMap.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(item);
                allItems.add(item);
            }
        }

        int populatedCategories = 0;
        for (List<ContentItem> categoryItems : catMap.values()) {
            if (categoryItems != null && !categoryItems.isEmpty()) {
                populatedCategories++;
            }
        }

        // A snapshot judged too sparse is rejected before any fragment state is touched.
        if (!shouldExposeLiveSnapshot(appCtx, newCatMap.size(), populatedCategories, allItems.size(), "room")) {
            return false;
        }

        // Fragment state is swapped in only after the full snapshot was built and accepted.
        canaisPorCategoria.clear();
        canaisPorCategoria.putAll(catMap);

        todosCanais.clear();
        todosCanais.addAll(allItems);

        // Aplica o filtro cacheado e publica a categoria "Todos Canais"
        List<ContentItem> filtradosAdultosFavs = getTodosCanaisFiltradosCached(allItems);
        todosCanais.clear();
        todosCanais.addAll(filtradosAdultosFavs);
        canaisPorCategoria.put("Todos Canais", todosCanais);

        // Injeta os Recentes a partir do catálogo atual
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        // Recentes also shares its list instance with the map.
        canaisPorCategoria.put("Recentes", recentesCanais);

        // The id-to-name map is swapped only on success, so sync merges keep using the last
        // accepted mapping.
        categoryIdToNameMap.clear();
        categoryIdToNameMap.putAll(newCatMap);
        dataLoaded = true;
        todosCanaisCacheado = true;
        com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(todosCanais);

        long queryDurationMs = SystemClock.elapsedRealtime() - queryStartMs;
        com.dalnero.fusion.utils.MigrationFlags.log("DB_HIT screen=Canais domain=LIVE query=categories+items count=" + allItems.size() + " categories=" + roomCategories.size() + " elapsedMs=" + queryDurationMs + " thread=" + Thread.currentThread().getName() + " source=room");
        return true;
    }

    /**
     * Picks the category shown first when no saved choice fits. Room category names are tried
     * before the in-memory map, and fixed or legacy "all channels" labels are skipped so a real
     * category wins. Blank or null names are never returned. If no real category exists, it falls
     * back to the all-channels label.
     */
    private String resolveFirstLivePreviewCategory() {
        // The list is synchronized and filled from other threads, so iteration must hold its lock
        // or it can throw a ConcurrentModificationException.
        synchronized (roomLiveCategoryNames) {
            for (String roomCategory : roomLiveCategoryNames) {
                if (roomCategory != null
                        && !roomCategory.trim().isEmpty()
                        && !isFixedChannelsCategory(roomCategory)
                        && !isLegacyAllChannelsCategoryLabel(roomCategory)) {
                    return roomCategory;
                }
            }
        }

        // The entry set is copied first so the scan doesn't run on a live view of a map other
        // threads keep writing to. The concurrent map keeps no order, so "first" here is whatever
        // comes up first.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
            String category = entry.getKey();
            if (category != null
                    && !category.trim().isEmpty()
                    && !isFixedChannelsCategory(category)
                    && !isLegacyAllChannelsCategoryLabel(category)) {
                return category;
            }
        }

        return getAllChannelsSelectedCategory();
    }

    private String resolveRestoredCategoryForDisplay() {
        String firstCategory = resolveFirstLivePreviewCategory();
        // The all-channels view is useless with no loaded channels, so it is swapped for the first
        // real category in that case.
        String allChannelsCategory = (todosCanais == null || todosCanais.isEmpty())
                ? firstCategory
                : getAllChannelsSelectedCategory();

        if (categoriaSelecionada == null || categoriaSelecionada.isEmpty()) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        if ("Favoritos".equals(categoriaSelecionada)) {
            return categoriaSelecionada;
        }

        // Checked before the fixed-category rule, so an empty all-channels selection moves to a
        // real category even if that label also counts as fixed.
        if (isAllChannelsCategory(categoriaSelecionada)
                && (todosCanais == null || todosCanais.isEmpty())) {
            categoriaSelecionada = firstCategory;
            return categoriaSelecionada;
        }

        if (isFixedChannelsCategory(categoriaSelecionada)) {
            return categoriaSelecionada;
        }

        if (!canaisPorCategoria.containsKey(categoriaSelecionada)) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        List<ContentItem> categoriaChannels = canaisPorCategoria.get(categoriaSelecionada);
        int selectedCount = categoriaChannels != null ? categoriaChannels.size() : 0;
        int allCount = todosCanais != null ? todosCanais.size() : 0;
        if (selectedCount <= 0 && allCount > 0) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        return categoriaSelecionada;
    }

    /**
     * Baseline live: na main thread usa só o cache; fora dela consulta o repositório.
     */
    private boolean hasLiveRoomBaseline(Context appCtx) {
        // A null context means no baseline. The cache is not updated in this case.
        if (appCtx == null) return false;
        // On the main thread only the cached flags are read. The repository check may block, so it
        // runs off the main thread and refreshes the cache for later main-thread calls. Both flags
        // must be true, so an unknown baseline reads as unavailable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return liveRoomBaselineKnown && liveRoomBaselineAvailable;
        }
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) {
            updateLiveRoomBaselineCache(false);
            return false;
        }
        // Assumes the application context is a TvOnlinePlusApplication. Any other context type
        // throws ClassCastException here.
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        boolean available = repo != null && repo.isStructureReady(account, "LIVE");
        updateLiveRoomBaselineCache(available);
        return available;
    }

    private void clearDisplayedChannelState() {
        displayedChannels.clear();
        currentCategoryChannels.clear();
        currentChannelPage = 0;
        isLoadingMore = false;
        isLoadingChannelPage = false;
        if (adapterCanais != null) {
            adapterCanais.updateList(new ArrayList<>());
        }
    }

    /**
     * Prefers the last cached account key and falls back to one computed from AppPrefs. This is
     * the reverse of resolveCacheAccountKey. The result can still be null or empty, and callers
     * check for that.
     */
    private String resolveAccountKey(Context context) {
        String accountKey = AccountScope.getLastAccountKey(context);
        if (accountKey == null || accountKey.isEmpty()) {
            accountKey = AccountScope.computeAccountKeyFromPrefs(
                    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            );
        }
        return accountKey;
    }

    /**
     * Usa primeiro computeAccountKeyFromPrefs e só depois lastAccountKey cacheado.
     */
    private String resolveCacheAccountKey(Context context) {
        // Never returns null: a missing context or key gives "".
        if (context == null) return "";
        String fromPrefs = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (fromPrefs != null && !fromPrefs.isEmpty()) {
            return fromPrefs;
        }
        String cached = AccountScope.getLastAccountKey(context);
        return cached != null ? cached : "";
    }

    /**
     * Any category fetch in flight raises the priority of a foreground LIVE sync request.
     */
    private boolean hasLiveOnDemandPriority() {
        return !liveCategoryFetchInFlight.isEmpty();
    }

    /**
     * Builds an "account|categoryId" key, with "none" standing in for null parts.
     * clearPendingLiveOnDemandForAccount relies on the "account|" prefix.
     */
    private String buildLivePendingKey(String accountKey, String categoryId) {
        return (accountKey == null ? "none" : accountKey)
                + "|" + (categoryId == null ? "none" : categoryId);
    }

    private String summarizeAccountForLog(String accountKey) {
        if (accountKey == null || accountKey.trim().isEmpty()) return "none";
        String value = accountKey.trim();
        // Keys of 10 characters or fewer are logged in full. Longer ones keep 4 characters from
        // each end, so "abcdefghijkl" is logged as "abcd...ijkl".
        if (value.length() <= 10) return value;
        return value.substring(0, 4) + "..." + value.substring(value.length() - 4);
    }

    private boolean isLiveCategorySyncPendingState(String accountKey, String categoryId) {
        return CatalogSyncManager.isLiveCategorySyncPending(accountKey, categoryId);
    }

    private void clearPendingLiveOnDemandForAccount(String accountKey, String keepKey) {
        // A blank account clears pending entries for every account, not just one.
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingLiveOnDemandCategoryNames.clear();
            return;
        }
        String prefix = accountKey + "|";
        // The keys are copied so entries can be removed while looping. Only keepKey survives for
        // this account.
        List<String> keys = new ArrayList<>(pendingLiveOnDemandCategoryNames.keySet());
        for (String key : keys) {
            if (key != null
                    && key.startsWith(prefix)
                    && (keepKey == null || !keepKey.equals(key))) {
                pendingLiveOnDemandCategoryNames.remove(key);
            }
        }
    }

    /**
     * Always resets both gate fields. The shared gate is released only while attached and holding
     * a non-blank account. When detached, the local flag is cleared without calling release.
     */
    private void releaseLiveCooldownInteractiveGateIfHeld(String reason) {
        if (!liveCooldownInteractiveGateHeld || getContext() == null) {
            liveCooldownInteractiveGateHeld = false;
            liveCooldownInteractiveGateAccountKey = null;
            return;
        }
        String account = liveCooldownInteractiveGateAccountKey;
        // The flags are cleared before the release call, so a re-entrant call can't release the
        // gate twice.
        liveCooldownInteractiveGateHeld = false;
        liveCooldownInteractiveGateAccountKey = null;
        if (account != null && !account.trim().isEmpty()) {
            CatalogSyncManager.releaseInteractiveCatalogGate(
                    requireContext().getApplicationContext(),
                    account,
                    reason
            );
        }
    }

    private void clearPendingLiveOnDemandState(String reason) {
        pendingLiveOnDemandCategoryNames.clear();
        liveRoomRecheckPending.clear();
        releaseLiveCooldownInteractiveGateIfHeld(reason);
    }

    /**
     * Saves the category as this account's only pending on-demand request and holds the
     * interactive catalog gate during the rate-limit cooldown. Returns false when detached or with
     * no account, so the caller doesn't treat the load as deferred.
     */
    private boolean deferLiveOnDemandDuringCooldown(String categoria,
                                                    String categoryId,
                                                    XtreamCodesService service,
                                                    XtreamCodesService.CatalogRateLimitStatus status,
                                                    String source,
                                                    String reason) {
        if (getContext() == null) return false;
        Context appCtx = requireContext().getApplicationContext();
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) return false;
        String key = buildLivePendingKey(account, categoryId);
        clearPendingLiveOnDemandForAccount(account, key);
        pendingLiveOnDemandCategoryNames.put(key, categoria);
        // Acquires the gate only once per account. Switching accounts acquires it for the new one
        // without releasing the previous account's gate.
        if (!liveCooldownInteractiveGateHeld || !account.equals(liveCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(
                    appCtx,
                    account,
                    "live_on_demand_rate_limit_pending"
            );
            liveCooldownInteractiveGateHeld = true;
            liveCooldownInteractiveGateAccountKey = account;
        }
        MigrationFlags.log("LIVE_ON_DEMAND_DEFERRED account=" + summarizeAccountForLog(account)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=" + source
                + " reason=" + reason);
        showLoading(true);
        return true;
    }

    /**
     * Resumes the deferred load after a cooldown broadcast, but only for the current account, the
     * current category, and a matching pending key. Any early exit releases the gate, except while
     * the rate limit is still active, where the gate stays held for the next broadcast.
     */
    private void handleLiveRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) return;
        String releasedAccount = intent.getStringExtra("catalog_rate_limit_account");
        String currentAccount = resolveAccountKey(requireContext().getApplicationContext());
        if (releasedAccount == null || !releasedAccount.equals(currentAccount)) return;
        String category = categoriaSelecionada;
        String categoryId = resolveLiveCategoryId(category);
        if (category == null || categoryId == null) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_no_category");
            return;
        }
        String key = buildLivePendingKey(releasedAccount, categoryId);
        if (!pendingLiveOnDemandCategoryNames.containsKey(key)) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_no_pending");
            return;
        }
        XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_service_missing");
            return;
        }
        XtreamCodesService.CatalogRateLimitStatus status =
                service.getLiveCatalogRateLimitStatus();
        if (status.active) {
            return;
        }
        MigrationFlags.log("LIVE_ON_DEMAND_RESUMED account=" + summarizeAccountForLog(releasedAccount)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=broadcast reason=cooldown_released");
        List<ContentItem> loadedChannels = canaisPorCategoria.get(category);
        // Channels may have arrived from Room during the cooldown. In that case they are shown
        // without an HTTP request.
        if (loadedChannels != null && !loadedChannels.isEmpty()) {
            pendingLiveOnDemandCategoryNames.remove(key);
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_room_ready");
            showLoading(false);
            if (category.equals(categoriaSelecionada)) {
                mostrarCanaisDaCategoria(category);
            }
            return;
        }
        boolean scheduled = tryLoadCategoryChannelsOnDemand(category);
        // If no load was scheduled, the pending entry and gate are dropped, so nothing stays stuck
        // waiting.
        if (!scheduled) {
            pendingLiveOnDemandCategoryNames.remove(key);
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_noop");
        }
    }

    /**
     * Rechecks Room after 900 ms before falling back to HTTP, while a category sync may still be
     * filling the database. Only one recheck per account and category runs at a time.
     */
    private void scheduleLiveRoomRecheckBeforeHttp(String accountKey,
                                                   String categoryId,
                                                   String categoryName,
                                                   String source) {
        String pendingKey = buildLivePendingKey(accountKey, categoryId);
        if (!liveRoomRecheckPending.add(pendingKey)) {
            return;
        }
        XtreamDataManager manager = getContext() != null
                ? XtreamDataManager.getInstance(getContext())
                : null;
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        // Without a service, an inactive placeholder status is used only for log fields.
        XtreamCodesService.CatalogRateLimitStatus status = service != null
                ? service.getLiveCatalogRateLimitStatus()
                : new XtreamCodesService.CatalogRateLimitStatus(
                accountKey, "none", false, 0L, 0L, 0, source, "unknown");
        MigrationFlags.log("LIVE_ROOM_RECHECK_BEFORE_HTTP account=" + summarizeAccountForLog(accountKey)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=" + source
                + " reason=sync_pending_before_http");
        mainHandler.postDelayed(() -> {
            // The key is cleared before the attached check, so a later call can schedule again
            // even if this run aborts.
            liveRoomRecheckPending.remove(pendingKey);
            if (!isAdded() || getContext() == null) {
                return;
            }
            TvOnlinePlusApplication app = (TvOnlinePlusApplication) requireContext().getApplicationContext();
            CatalogRepository catalogRepository = app.getCatalogRepository();
            if (catalogRepository == null) {
                return;
            }
            // The Room query runs off the main thread, and the result goes back to the UI thread
            // for state and adapter changes.
            backgroundExecutor.execute(() -> {
                List<ContentItem> channels = catalogRepository.allItemsByCategory(
                        accountKey,
                        "LIVE",
                        categoryId
                );
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    if (channels != null && !channels.isEmpty()) {
                        canaisPorCategoria.put(categoryName, channels);
                        Set<String> knownIds = new HashSet<>();
                        for (ContentItem item : todosCanais) {
                            if (item != null && item.getId() != null) {
                                knownIds.add(item.getId());
                            }
                        }
                        for (ContentItem item : channels) {
                            if (item != null && item.getId() != null && knownIds.add(item.getId())) {
                                todosCanais.add(item);
                            }
                        }
                        showLoading(false);
                        if (categoryName.equals(categoriaSelecionada)) {
                            displayedChannels.clear();
                            loadMoreChannelsForCategory(channels);
                        }
                        return;
                    }
                    // A sync is still pending, so the loading indicator stays on and no HTTP
                    // request is made.
                    if (isLiveCategorySyncPendingState(accountKey, categoryId)) {
                        MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING account="
                                + summarizeAccountForLog(accountKey)
                                + " serverScope=" + status.serverScope
                                + " categoryId=" + categoryId
                                + " retryAfterMs=" + status.retryAfterMs
                                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                                + " source=" + source
                                + " reason=single_room_recheck_still_pending");
                        showLoading(true);
                        return;
                    }
                    XtreamDataManager retryManager = XtreamDataManager.getInstance(requireContext());
                    XtreamCodesService retryService = retryManager != null ? retryManager.getXtreamService() : null;
                    if (retryService != null) {
                        XtreamCodesService.CatalogRateLimitStatus retryStatus =
                                retryService.getLiveCatalogRateLimitStatus();
                        // An active rate limit defers the request until the cooldown broadcast
                        // instead of calling HTTP now.
                        if (retryStatus.active) {
                            deferLiveOnDemandDuringCooldown(
                                    categoryName,
                                    categoryId,
                                    retryService,
                                    retryStatus,
                                    source,
                                    "room_recheck_after_pending"
                            );
                            return;
                        }
                    }
                    if (tryLoadCategoryChannelsOnDemand(categoryName)) {
                        showLoading(true);
                    } else {
                        showLoading(false);
                    }
                });
            });
        }, 900L);
    }

    /**
     * Pede sync em foreground da seção LIVE para a conta atual.
     */
    private void enqueueLiveSync() {
        enqueueLiveSync("Canais_request");
    }

    private void enqueueLiveSync(String source) {
        if (getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) return;
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                account,
                "LIVE",
                hasLiveOnDemandPriority(),
                source
        );
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // A non-blank channel id takes precedence over the channel name. Values are trimmed before
        // use.
        getParentFragmentManager().setFragmentResultListener("FILTER_CHANNEL", getViewLifecycleOwner(), (requestKey, result) -> {
            if (result == null) return;
            String scopedChannelId = result.getString("channel_id");
            String scopedChannelName = result.getString("channel_name");
            if (scopedChannelId != null && !scopedChannelId.trim().isEmpty()) {
                handleExternalChannelFilterRequestById(scopedChannelId.trim(), scopedChannelName, "fragment_result", view);
            } else if (scopedChannelName != null && !scopedChannelName.trim().isEmpty()) {
                handleExternalChannelFilterRequest(scopedChannelName.trim(), "fragment_result", view);
            }
        });
        localBroadcastManager.registerReceiver(miniPlayerReceiver,
                new IntentFilter("ACTION_RETURN_TO_MINI_PLAYER"));
        localBroadcastManager.registerReceiver(filterChannelReceiver,
                new IntentFilter("p2play.FILTER_CHANNEL"));
        if (getArguments() != null) {
            String requestedChannel = getArguments().getString("filter_channel");
            if (requestedChannel != null && !requestedChannel.trim().isEmpty()) {
                handleExternalChannelFilterRequest(requestedChannel.trim(), "args", view);
            }
        }
    }
    
    
    
    
    
    

    private void setupCategorias() {
        adapterCategorias = new ChannelAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setTabIconResId(R.drawable.iccanais);
        recyclerViewCategorias.setLayoutManager(
            new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        recyclerViewCategorias.setAdapter(adapterCategorias);
        recyclerViewCategorias.setHasFixedSize(true);
        recyclerViewCategorias.setItemViewCacheSize(8);
        recyclerViewCategorias.setItemAnimator(null);
        TouchFocusUtils.setupFocus(recyclerViewCategorias);

        
        adapterCategorias.setOnItemClickListener(category -> {
            // Items with no title are ignored, since the title is the category key.
            if (category == null || category.getTitle() == null) return;
            String selectedCategory = category.getTitle();

            // Clear an active search on any category tap
            if (etSearchCanais != null && queryBusca != null && !queryBusca.trim().isEmpty()) {
                etSearchCanais.setText("");
                queryBusca = "";
            }

            // Adult category: require the parental password first
            if (isAdultCategory(selectedCategory)) {
                verificarSenhaParental(() -> {
                    categoriaSelecionada = selectedCategory;
                    adapterCategorias.setSelectedCategory(selectedCategory);
                    updateChannelsPanelTitle(categoriaSelecionada);
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                });
                return;
            }

            categoriaSelecionada = selectedCategory;
            adapterCategorias.setSelectedCategory(selectedCategory);
            updateChannelsPanelTitle(categoriaSelecionada);

            // "Favoritos" is matched by its title string and shows favorites instead of a category
            // listing.
            if ("Favoritos".equals(categoriaSelecionada)) {
                mostrarFavoritos();
            } else {
                mostrarCanaisDaCategoria(categoriaSelecionada);
            }
        });

        
        
        recyclerViewCategorias.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
            int firstVisible = lm != null ? lm.findFirstCompletelyVisibleItemPosition() : 0;
            
            
            // UP from the top category row goes to the search container, found by id in the
            // fragment view.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && firstVisible == 0) {
                
                android.view.View containerBuscar = getView().findViewById(R.id.linearbuscar);
                if (containerBuscar != null) {
                    containerBuscar.requestFocus();
                    return true;
                }
            }

            
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusFirstVisibleChannel();
                return true;
            }

            
            
            // Only UP and DOWN fall through to the selection update below, and the key still
            // returns false so the list moves focus itself.
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return false;
            }

            // After the focus moves, mark the newly focused category as selected
            recyclerViewCategorias.postDelayed(() -> {
                View focusedView = recyclerViewCategorias.findFocus();
                if (focusedView == null) return;

                RecyclerView.ViewHolder holder = recyclerViewCategorias.findContainingViewHolder(focusedView);
                if (holder == null) return;
                
                
                View itemView = holder.itemView;
                if (itemView != null) {
                    itemView.refreshDrawableState();
                }

                int position = holder.getBindingAdapterPosition();
                // A row being rebound has no position, so the update is skipped.
                if (position == RecyclerView.NO_POSITION) return;

                if (adapterCategorias != null) {
                    String category = adapterCategorias.getCategoryTitleAt(position);
                    if (category != null) {
                        categoriaSelecionada = category;
                        adapterCategorias.setSelectedCategory(category);
                    }
                }
                
            }, 50);
            
            return false;
        });
    }

    
    
    
    
    
    private void setupCanais() {
        adapterCanais = new ChannelAdapter(new ArrayList<>(), requireContext());
        channelLayoutManager = new GridLayoutManager(getContext(), 1);
        
        
        channelLayoutManager.setItemPrefetchEnabled(true);
        channelLayoutManager.setInitialPrefetchItemCount(2);
        
        
        recyclerViewCanais.setLayoutManager(channelLayoutManager);
        recyclerViewCanais.setAdapter(adapterCanais);

        
        
        
        // The RecyclerView takes focus only when no channel item can, so D-pad focus lands on an
        // item rather than on the list itself.
        recyclerViewCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        
        recyclerViewCanais.setHasFixedSize(true);
        
        
        recyclerViewCanais.setItemViewCacheSize(12); 
        
        
        
        

        recyclerViewCanais.addOnScrollListener(new RecyclerView.OnScrollListener() {
            
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                
                
                // While a search query is active the list shows search results, so paging is
                // skipped.
                if (queryBusca != null && !queryBusca.trim().isEmpty()) return;

                int visibleItemCount = channelLayoutManager.getChildCount();
                int totalItemCount = channelLayoutManager.getItemCount();
                int firstVisibleItemPosition = channelLayoutManager.findFirstVisibleItemPosition();

                if (!isLoadingMore) {
                    
                    // Load the next page when within 20 items of the end
                    if ((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - 20)) {
                        loadMoreChannels();
                    }
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                
                // Once scrolling stops, focus is restored only when it was lost entirely. Focus
                // held by the categories, the EPG list or the search field is left where it is.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) {
                        return;
                    }
                    
                    
                    
                    // An empty list has no item to focus.
                    if (adapterCanais.getItemCount() == 0) {
                        return;
                    }
                    
                    
                    if (recyclerViewCanais.findFocus() != null) {
                        return;
                    }
                    
                    
                    View currentFocus = getView() != null ? getView().findFocus() : null;
                    if (currentFocus != null) {
                        
                        if (recyclerViewCategorias != null && isViewInsideRecyclerView(currentFocus, recyclerViewCategorias)) {
                            return; 
                        }
                        
                        if (recyclerViewEpg != null && isViewInsideRecyclerView(currentFocus, recyclerViewEpg)) {
                            return; 
                        }
                        
                        if (currentFocus == etSearchCanais) {
                            return; 
                        }
                    }
                    
                    
                    // Focus was lost while scrolling: move it to the last visible channel
                    int lastVisiblePosition = channelLayoutManager.findLastVisibleItemPosition();
                    
                    
                    if (lastVisiblePosition >= 0) {
                        
                        // Posted so the layout settles before the view holder for that position is
                        // looked up. The layout manager lookup is the fallback when the holder is
                        // missing or detached.
                        recyclerViewCanais.post(() -> {
                            
                            RecyclerView.ViewHolder viewHolder = recyclerViewCanais.findViewHolderForAdapterPosition(lastVisiblePosition);
                            if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.isAttachedToWindow()) {
                                viewHolder.itemView.requestFocus();
                            } else {
                                
                                View lastVisibleView = channelLayoutManager.findViewByPosition(lastVisiblePosition);
                                if (lastVisibleView != null && lastVisibleView.isAttachedToWindow()) {
                                    lastVisibleView.requestFocus();
                                }
                            }
                        });
                    }
                }
            }
        });

        adapterCanais.setOnItemClickListener(this::handleChannelSelection);
        adapterCanais.setOnItemLongClickListener(this::handleChannelLongClick);
        
        
        adapterCanais.setOnItemFocusListener(canal -> {
            
            saveFocusedChannel();
        });
        
        
        channelKeyListener = (v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            
            
            // UP from the first item, or from any item while position 0 is on screen, leaves the
            // list. It goes to the search field when visible, otherwise to the categories. The
            // move is posted so the key event finishes first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                
                
                
                
                View focusedChild = recyclerViewCanais.getFocusedChild();
                if (focusedChild != null) {
                    int adapterPosition = recyclerViewCanais.getChildAdapterPosition(focusedChild);
                    // A focused child with no adapter position is mid-change, so the default
                    // handling is left to run.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return false; 
                    }
                    
                    
                    boolean isFirstVisibleItem = false;
                    if (adapterPosition == 0) {
                        
                        isFirstVisibleItem = true;
                    } else if (channelLayoutManager != null) {
                        
                        int firstScreenPosition = channelLayoutManager.findFirstVisibleItemPosition();
                        if (firstScreenPosition == 0) {
                            
                            isFirstVisibleItem = true;
                        }
                    }
                    
                    
                    if (isFirstVisibleItem) {
                        recyclerViewCanais.post(() -> {
                            if (etSearchCanais != null && etSearchCanais.getVisibility() == View.VISIBLE) {
                                etSearchCanais.requestFocus();
                            } else if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                                
                                recyclerViewCategorias.requestFocus();
                            }
                        });
                        return true;
                    }
                    
                    
                    
                }
                
                
                
                
                
                // In all other cases UP stays with the framework, except when the next focus
                // target lies outside the channel, category and search views. Returning true
                // swallows that key, so focus cannot jump to an unrelated view above.
                View nextView = recyclerViewCanais.focusSearch(View.FOCUS_UP);
                
                
                if (nextView == null || 
                    isViewInsideRecyclerView(nextView, recyclerViewCanais) ||
                    isViewInsideRecyclerView(nextView, recyclerViewCategorias)) {
                    return false;
                }
                
                
                if (nextView == etSearchCanais) {
                    return false;
                }
                return true;
            }
            
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                    
                    // Focus setup is applied again before the categories take focus. Without it
                    // the list may not accept D-pad focus after touch use.
                    TouchFocusUtils.setupFocus(recyclerViewCategorias);
                    
                    
                    recyclerViewCategorias.requestFocus();
                    
                    
                    // The category to focus is resolved after focus moves. The selected category
                    // comes first, then the first visible row, then row 0. The 150 ms delay gives
                    // smoothScrollToPosition time to bring the row on screen before
                    // findViewByPosition runs.
                    recyclerViewCategorias.post(() -> {
                        int targetPosition = -1;
                        
                        
                        if (categoriaSelecionada != null) {
                            targetPosition = findCategoryPosition(categoriaSelecionada);
                        }
                        
                        
                        if (targetPosition < 0) {
                            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
                            if (lm != null) {
                                int firstVisible = lm.findFirstVisibleItemPosition();
                                targetPosition = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;
                            } else {
                                targetPosition = 0;
                            }
                        }
                        
                        
                        // Positions outside the adapter range are ignored, so an empty category
                        // list moves nothing.
                        if (targetPosition >= 0 && targetPosition < adapterCategorias.getItemCount()) {
                            recyclerViewCategorias.smoothScrollToPosition(targetPosition);
                            final int finalTarget = targetPosition;
                            
                            recyclerViewCategorias.postDelayed(() -> {
                                LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
                                if (lm != null) {
                                    View targetView = lm.findViewByPosition(finalTarget);
                                    if (targetView != null) {
                                        
                                        TouchFocusUtils.setupFocus(targetView);
                                        targetView.requestFocus();
                                    } else {
                                        
                                        RecyclerView.ViewHolder holder = recyclerViewCategorias.findViewHolderForAdapterPosition(finalTarget);
                                        if (holder != null && holder.itemView != null) {
                                            
                                            TouchFocusUtils.setupFocus(holder.itemView);
                                            holder.itemView.requestFocus();
                                        }
                                    }
                                }
                            }, 150);
                        }
                    });
                    
                    return true;
                }
            }
            
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                
                // RIGHT enters the EPG only while its panel is shown and has entries. Otherwise
                // the key falls through and returns false.
                if (epgContainer != null && epgContainer.getVisibility() == View.VISIBLE) {
                    if (recyclerViewEpg != null && epgAdapter != null && epgAdapter.getItemCount() > 0) {
                        
                        recyclerViewEpg.requestFocus();
                        
                        
                        recyclerViewEpg.post(() -> {
                            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewEpg.getLayoutManager();
                            if (lm != null) {
                                View firstItem = lm.findViewByPosition(0);
                                if (firstItem != null) {
                                    firstItem.requestFocus();
                                } else {
                                    
                                    // The first EPG row is not laid out yet, so the list scrolls
                                    // to it and retries after 150 ms. If the row is still absent,
                                    // focus stays on the list.
                                    recyclerViewEpg.smoothScrollToPosition(0);
                                    recyclerViewEpg.postDelayed(() -> {
                                        View item = lm.findViewByPosition(0);
                                        if (item != null) {
                                            item.requestFocus();
                                        }
                                    }, 150);
                                }
                            }
                        });
                        return true;
                    }
                }
            }
            
            return false;
        };
        
        recyclerViewCanais.setOnKeyListener(channelKeyListener);
    }

    /**
     * Sets channelKeyListener on the channel list again. This is needed whenever other code has
     * replaced the list's key listener.
     */
    private void reattachChannelKeyListener() {
        if (recyclerViewCanais != null && channelKeyListener != null) {
            recyclerViewCanais.setOnKeyListener(channelKeyListener);
        }
    }

    private void setupEpg() {
        if (recyclerViewEpg == null || epgContainer == null) return;
        
        epgAdapter = new EpgAdapter();
        recyclerViewEpg.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        recyclerViewEpg.setAdapter(epgAdapter);
        
        recyclerViewEpg.setHasFixedSize(true);
        
        
        TouchFocusUtils.setupFocus(recyclerViewEpg);
        
        
        recyclerViewEpg.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewEpg.getLayoutManager();
            if (lm == null || epgAdapter == null) return false;
            
            
            View focusedView = recyclerViewEpg.findFocus();
            int currentPosition = -1;
            
            
            if (focusedView != null) {
                // Walk up to the direct child of the list that holds the focused view
                View itemView = focusedView;
                while (itemView != null && itemView.getParent() != recyclerViewEpg) {
                    ViewParent parent = itemView.getParent();
                    if (parent instanceof View) {
                        itemView = (View) parent;
                    } else {
                        break;
                    }
                }
                if (itemView != null && itemView.getParent() == recyclerViewEpg) {
                    currentPosition = recyclerViewEpg.getChildAdapterPosition(itemView);
                }
            }
            
            
            // With no focused row, the first visible row, or else 0, is taken as the current
            // position.
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = lm.findFirstVisibleItemPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    currentPosition = 0;
                }
            }
            
            
            // UP and DOWN move one row at a time and refocus after a 150 ms wait for the smooth
            // scroll. At the first or last row the key is not consumed, so the default search can
            // leave the list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (currentPosition > 0) {
                    
                    final int targetPosition = currentPosition - 1;
                    recyclerViewEpg.smoothScrollToPosition(targetPosition);
                    
                    
                    recyclerViewEpg.postDelayed(() -> {
                        View targetView = lm.findViewByPosition(targetPosition);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            
                            RecyclerView.ViewHolder holder = recyclerViewEpg.findViewHolderForAdapterPosition(targetPosition);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                    }, 150);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentPosition < epgAdapter.getItemCount() - 1) {
                    
                    final int targetPosition = currentPosition + 1;
                    recyclerViewEpg.smoothScrollToPosition(targetPosition);
                    
                    
                    recyclerViewEpg.postDelayed(() -> {
                        View targetView = lm.findViewByPosition(targetPosition);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            
                            RecyclerView.ViewHolder holder = recyclerViewEpg.findViewHolderForAdapterPosition(targetPosition);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                    }, 150);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                
                if (recyclerViewCanais != null) {
                    recyclerViewCanais.requestFocus();
                    return true;
                }
            }
            
            return false;
        });
        
        
        // The EPG panel starts hidden. The channel RIGHT handler checks its visibility before
        // entering it.
        epgContainer.setVisibility(View.GONE);
    }

    private void setupFullscreenChannelKeyControls() {
        // The container takes precedence over the PlayerView as the key target. The same choice is
        // made in requestFullscreenKeyFocus, so both act on one view.
        View target = playerContainer != null ? playerContainer : playerView;
        if (target == null) return;

        target.setFocusable(true);
        TouchFocusUtils.setupFocus(target);
        target.setOnKeyListener((v, keyCode, event) -> {
            // Outside fullscreen every key passes through untouched.
            if (!isChannelFullscreen) return false;
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                updateChannelInfoBar(true, "fullscreen_key");
                requestQualityFocus();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP steps to the previous channel and DOWN to the next. The key is consumed only
                // when changeChannelInFullscreen reports true.
                return changeChannelInFullscreen(-1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return changeChannelInFullscreen(1);
            }

            // BACK first closes the info bar. It reaches other handlers only while the bar is
            // hidden.
            if (keyCode == KeyEvent.KEYCODE_BACK && channelInfoBar != null && channelInfoBar.getVisibility() == View.VISIBLE) {
                channelInfoBar.setVisibility(View.GONE);
                return true;
            }

            int digit = -1;
            // Top-row and numeric keypad digits both map to 0 through 9 by offset from their zero
            // key.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                digit = keyCode - KeyEvent.KEYCODE_0;
            } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
            }

            if (digit >= 0) {
                handleChannelNumberDigit(digit);
                return true;
            }

            return false;
        });
    }

    private void requestFullscreenKeyFocus() {
        if (!isAdded() || !isChannelFullscreen) return;
        // Key focus is requested only in control mode, so touch use does not leave the player
        // focused.
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) return;

        View target = playerContainer != null ? playerContainer : playerView;
        if (target == null) return;

        target.post(() -> {
            try {
                target.requestFocus();
            } catch (Exception ignored) {
            }
        });
    }

    private void setupFullscreenTouchToShowInfoBar() {
        if (fullscreenTouchOverlay == null) return;
        fullscreenTouchOverlay.setOnTouchListener((v, e) -> {
            // Only the finger lift shows the bar. DOWN and MOVE return false.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                updateChannelInfoBar(true, "fullscreen_touch");
                return true;
            }
            return false;
        });
    }

    // Collects up to 4 digits; jumps at once on the 4th, otherwise after 2 seconds
    private void handleChannelNumberDigit(int digit) {
        if (channelNumberTimeoutRunnable != null) {
            mainHandler.removeCallbacks(channelNumberTimeoutRunnable);
        }

        // A fifth digit starts a new number. Without this reset the buffer would keep growing past
        // the four-slot display.
        if (channelNumberInput.length() >= 4) {
            channelNumberInput.setLength(0);
        }

        channelNumberInput.append(digit);
        String currentNumber = channelNumberInput.toString();

        if (tvChannelNumberOsd != null) {
            // The OSD pads with underscores to four slots, so typing "12" shows "12__".
            StringBuilder display = new StringBuilder(currentNumber);
            while (display.length() < 4) {
                display.append("_");
            }
            tvChannelNumberOsd.setText(display.toString());
            tvChannelNumberOsd.setVisibility(View.VISIBLE);
        }

        // A fourth digit jumps at once. Shorter input waits for the timeout, which reads the
        // buffer as it stands when it fires.
        if (channelNumberInput.length() >= 4) {
            goToChannelByNumber(currentNumber);
        } else {
            // The runnable reads channelNumberInput when it runs rather than capturing
            // currentNumber, so it always uses the latest buffer. An empty buffer makes no jump.
            channelNumberTimeoutRunnable = () -> {
                String numberToJump = channelNumberInput.toString();
                if (!numberToJump.isEmpty()) {
                    goToChannelByNumber(numberToJump);
                }
            };
            mainHandler.postDelayed(channelNumberTimeoutRunnable, 2000);
        }
    }

    private static final class EpgFilterResult {
        final List<XtreamCodesService.EpgEntry> entries;
        final int rawCount;
        final int filteredCount;
        final boolean hasCurrent;
        final boolean hasNext;
        final String reason;

        EpgFilterResult(List<XtreamCodesService.EpgEntry> entries, int rawCount, int filteredCount, boolean hasCurrent, boolean hasNext, String reason) {
            this.entries = entries;
            this.rawCount = rawCount;
            this.filteredCount = filteredCount;
            this.hasCurrent = hasCurrent;
            this.hasNext = hasNext;
            this.reason = reason;
        }
    }

    private void goToChannelByNumber(String numberStr) {
        channelNumberInput.setLength(0);

        // Hide the channel number OSD shortly after
        mainHandler.postDelayed(() -> {
            if (tvChannelNumberOsd != null) tvChannelNumberOsd.setVisibility(View.GONE);
        }, 800);

        // The OSD hide is posted before these early returns, so the typed digits clear even when
        // the number is rejected.
        if (todosCanais == null || todosCanais.isEmpty()) return;
        int channelNumber;
        try { channelNumber = Integer.parseInt(numberStr); } catch (NumberFormatException e) { return; }
        int idx = channelNumber - 1;
        if (idx < 0 || idx >= todosCanais.size()) {
            if (tvChannelNumberOsd != null) tvChannelNumberOsd.setText("----");
            Log.w("CanaisFragment", "📺 Canal #" + channelNumber + " fora do range (max: " + todosCanais.size() + ")");
            return;
        }

        ContentItem item = todosCanais.get(idx);
        if (item == null || item.getUrl() == null || item.getUrl().trim().isEmpty()) return;
        if (tvChannelNumberOsd != null) {
            // Zero-padded to 4 digits: channel 7 shows "0007". Numbers of 10000 or more print
            // unpadded.
            tvChannelNumberOsd.setText(String.format(Locale.US, "%04d", channelNumber));
        }
        logInfo("CanaisFragment", "📺 OSD: Indo para canal #" + channelNumber + " → " + item.getTitle());
        if (adapterCanais != null) adapterCanais.setSelectedChannel(item);

        markPendingChannelOpenPath("numeric_osd");
        handleChannelSelection(item);
    }

    private String getChannelStableIdentity(ContentItem channel) {
        if (channel == null) {
            return null;
        }
        String stableIdentity = channel.getStableChannelIdentity();
        if (stableIdentity != null && !stableIdentity.trim().isEmpty()) {
            return stableIdentity;
        }
        String url = channel.getUrl();
        if (url != null && !url.trim().isEmpty()) {
            return "url:" + url.trim();
        }
        return null;
    }

    private String getChannelStableIdentitySource(ContentItem channel) {
        if (channel == null) {
            return "none";
        }
        String source = channel.getStableChannelIdentitySource();
        return source != null && !source.trim().isEmpty() ? source : "none";
    }

    private boolean isSameChannel(ContentItem first, ContentItem second) {
        if (first == null || second == null) {
            return false;
        }
        String firstStableIdentity = getChannelStableIdentity(first);
        String secondStableIdentity = getChannelStableIdentity(second);
        // Stable identities decide only when both channels have one. Otherwise the raw, untrimmed
        // URL is compared, so one side lacking an identity can still match.
        if (firstStableIdentity != null && secondStableIdentity != null) {
            return firstStableIdentity.equals(secondStableIdentity);
        }
        String firstUrl = first.getUrl();
        String secondUrl = second.getUrl();
        return firstUrl != null && firstUrl.equals(secondUrl);
    }

    private int findChannelPositionByIdentity(List<ContentItem> channels, ContentItem target) {
        if (channels == null || channels.isEmpty() || target == null) {
            return -1;
        }
        String targetStableIdentity = getChannelStableIdentity(target);
        String targetTitle = target.getTitle();
        for (int i = 0; i < channels.size(); i++) {
            ContentItem candidate = channels.get(i);
            if (candidate == null) {
                continue;
            }
            String candidateStableIdentity = getChannelStableIdentity(candidate);
            if (targetStableIdentity != null && targetStableIdentity.equals(candidateStableIdentity)) {
                return i;
            }
            // The title is used only when the target has no identity. Titles can repeat, so the
            // first channel with that title wins.
            if (targetStableIdentity == null && targetTitle != null && targetTitle.equals(candidate.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private int findGlobalChannelIndex(ContentItem item) {
        int index = findChannelPositionByIdentity(todosCanais, item);
        return index == -1 ? -1 : index;
    }

    private void requestQualityFocus() {
        if (tvQualityHD == null) return;
        mainHandler.postDelayed(() -> {
            if (currentPlaying == null || tvQualityFHD == null || tvQualityHD == null || tvQualitySD == null) return;

            String titleUpper = currentPlaying.getTitle() != null ? currentPlaying.getTitle().toUpperCase() : "";

            View finalTarget = tvQualityUHD != null ? tvQualityUHD : tvQualityFHD;

            // The checks go from most specific to least specific because "HD" is also a substring
            // of "UHD" and "FHD". Moving the HD branch up would catch those titles.
            if (titleUpper.contains("UHD") || titleUpper.contains("4K") || titleUpper.contains("2160P")) {
                finalTarget = tvQualityUHD != null ? tvQualityUHD : tvQualityFHD;
            } else if (titleUpper.contains("FHD") || titleUpper.contains("FULL HD") || titleUpper.contains("1080P")) {
                finalTarget = tvQualityFHD;
            } else if (titleUpper.contains("HD") || titleUpper.contains("720P")) {
                finalTarget = tvQualityHD;
            } else if (titleUpper.contains("SD") || titleUpper.contains("480P")) {
                finalTarget = tvQualitySD;
            }

            // Fall back to the first visible quality option
            if (finalTarget.getVisibility() != View.VISIBLE) {
                if (tvQualityUHD != null && tvQualityUHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityUHD;
                } else if (tvQualityFHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityFHD;
                } else if (tvQualityHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityHD;
                } else if (tvQualitySD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualitySD;
                }
            }

            finalTarget.requestFocus();
        }, 100);
    }

    private boolean changeChannelInFullscreen(int delta) {
        // Returns true whenever fullscreen is active, even when nothing changes. The key event is
        // consumed, so it cannot fall through to other focus handling.
        if (!isChannelFullscreen) return false;
        if (displayedChannels == null || displayedChannels.isEmpty()) return true;
        if (currentPlaying == null) return true;

        long now = SystemClock.elapsedRealtime();
        // Channel changes are throttled to one every 250 ms, so a held D-pad key does not queue a
        // switch per repeat.
        if (now - lastFullscreenChannelChangeMs < 250L) {
            return true;
        }
        lastFullscreenChannelChangeMs = now;

        int currentIndex = findCurrentChannelIndex();
        if (currentIndex == -1) return true;

        int newIndex = currentIndex + delta;
        // No wraparound: moving past either end of the list does nothing.
        if (newIndex < 0 || newIndex >= displayedChannels.size()) {
            return true;
        }

        ContentItem newChannel = displayedChannels.get(newIndex);
        if (newChannel == null || newChannel.getUrl() == null || newChannel.getUrl().trim().isEmpty()) {
            return true;
        }

        if (adapterCanais != null) {
            adapterCanais.setSelectedChannel(newChannel);
        }

        handleChannelSelection(newChannel);
        return true;
    }

    private int findCurrentChannelIndex() {
        return findChannelPositionByIdentity(displayedChannels, currentPlaying);
    }

    private void focusChannelInMenuIfVisible(ContentItem target) {
        if (target == null) {
            return;
        }
        if (getChannelStableIdentity(target) == null) {
            return;
        }
        if (menusContainer == null || menusContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (recyclerViewCanais == null || channelLayoutManager == null) {
            return;
        }
        if (adapterCanais == null) {
            return;
        }

        adapterCanais.setSelectedChannel(target);

        int pos = findChannelPositionByIdentity(displayedChannels, target);
        if (pos == -1) {
            return;
        }

        // Scroll first, then focus the item in a later post.
        recyclerViewCanais.post(() -> {
            channelLayoutManager.scrollToPosition(pos);
            recyclerViewCanais.post(() -> {
                RecyclerView.ViewHolder vh = recyclerViewCanais.findViewHolderForAdapterPosition(pos);
                if (vh != null && vh.itemView != null) {
                    TouchFocusUtils.setupFocus(vh.itemView, vh.itemView.getContext());
                    if (vh.itemView.requestFocus()) {
                        lastFocusedView = vh.itemView;
                        FragmentDataCache.setFocusedChannelPosition(pos);
                        pendingExternalChannelFocus = target;
                        return;
                    }
                }
                // Fallback: look the view up through the layout manager
                View view = channelLayoutManager.findViewByPosition(pos);
                if (view != null) {
                    TouchFocusUtils.setupFocus(view, view.getContext());
                    if (view.requestFocus()) {
                        lastFocusedView = view;
                        FragmentDataCache.setFocusedChannelPosition(pos);
                        pendingExternalChannelFocus = target;
                    }
                }
            });
        });
    }
    
    /**
     * Retorna o fim do dia de amanhã em millis (end of day).
     */
    private long getEndOfTomorrowMs(long nowMs) {
        // Uses the device default time zone, so "tomorrow" follows local midnight and not the
        // server's.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);

        // Adiciona um dia completo (amanhã)
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Define para 23:59:59.999 do dia de amanhã
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    private void hideEpgPanel(boolean clearEntries) {
        setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "hide_epg_panel");
        setTrackedVisibility(recyclerViewEpg, View.GONE, "epg_list", "hide_epg_panel");
        setTrackedVisibility(epgContainer, View.GONE, "epg_container", "hide_epg_panel");
        if (clearEntries) {
            lastEpgEntries.clear();
            currentEpgEntry = null;
        }
        updateChannelInfoBar(false, "epg_hidden");
    }

    private void setTrackedVisibility(View view, int newVisibility, String viewName, String reason) {
        if (view == null) return;
        int oldVisibility = view.getVisibility();
        if (oldVisibility != newVisibility) {
            view.setVisibility(newVisibility);
        }
    }

    private boolean isEpgUiAvailable() {
        return epgUiActive && isAdded() && getActivity() != null
                && getView() != null && epgAdapter != null && epgContainer != null;
    }

    private ExecutorService getOrCreateEpgExecutor(String source) {
        // Returns null once the UI is inactive, so no work is scheduled after teardown. Callers
        // must handle null.
        synchronized (epgExecutorLock) {
            if (!epgUiActive) {
                return null;
            }
            // A shut-down executor is replaced, so the EPG work can start again after
            // shutdownEpgExecutor.
            if (epgExecutor == null || epgExecutor.isShutdown() || epgExecutor.isTerminated()) {
                epgExecutor = Executors.newSingleThreadExecutor();
            }
            return epgExecutor;
        }
    }

    private void shutdownEpgExecutor(String reason) {
        ExecutorService executorToStop;
        synchronized (epgExecutorLock) {
            // The field is swapped under the lock but shut down outside it, so shutdownNow never
            // runs while the lock is held.
            executorToStop = epgExecutor;
            epgExecutor = null;
        }
        if (executorToStop != null) {
            executorToStop.shutdownNow();
        }
    }

    private String sanitizeLogReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "none";
        }
        String normalized = reason.trim().replaceAll("\\s+", "_");
        // Whitespace runs become "_" and the result is cut to 80 characters, which keeps log
        // tokens to a single word.
        return normalized.length() > 80 ? normalized.substring(0, 80) : normalized;
    }

    private String safeChannelLabel(ContentItem channel) {
        if (channel == null) {
            return "unknown";
        }
        String title = channel.getTitle();
        if (title != null && !title.trim().isEmpty()) {
            return title.trim();
        }
        String stableIdentity = getChannelStableIdentity(channel);
        return stableIdentity != null ? stableIdentity : "unknown";
    }

    private List<XtreamCodesService.EpgEntry> buildFallbackEpgEntries(
            List<XtreamCodesService.EpgEntry> orderedEntries,
            long nowMs,
            long futureLimitMs) {
        List<XtreamCodesService.EpgEntry> fallbackEntries = new ArrayList<>();
        // The limits are 12 hours before now and 12 hours past futureLimit. At 20:00 this keeps
        // entries that ended after 08:00 today.
        long fallbackPastLimitMs = nowMs - TimeUnit.HOURS.toMillis(12L);
        long fallbackFutureLimitMs = futureLimitMs + TimeUnit.HOURS.toMillis(12L);

        for (XtreamCodesService.EpgEntry entry : orderedEntries) {
            if (entry == null) {
                continue;
            }

            // Timestamps are normalized the same way as in filterRelevantEpgEntries, so both
            // passes judge an entry by the same start and end.
            long endMs = entry.endTimestamp > 0L ? entry.endTimestamp : entry.startTimestamp;
            long startMs = entry.startTimestamp > 0L ? entry.startTimestamp : endMs;

            if (endMs < fallbackPastLimitMs) {
                continue;
            }
            if (startMs > fallbackFutureLimitMs) {
                continue;
            }

            fallbackEntries.add(entry);
            // Stops at 12 entries, which matches the cap applied by the caller.
            if (fallbackEntries.size() >= 12) {
                break;
            }
        }

        return fallbackEntries;
    }

    private EpgFilterResult filterRelevantEpgEntries(List<XtreamCodesService.EpgEntry> allEntries) {
        int rawCount = allEntries != null ? allEntries.size() : 0;
        if (allEntries == null || allEntries.isEmpty()) {
            return new EpgFilterResult(new ArrayList<>(), rawCount, 0, false, false, "raw_empty");
        }

        // Server-adjusted time is used when a context exists, so that "now" matches the EPG
        // timestamps. Without a context, such as after detach, it falls back to the device clock.
        long now = getContext() != null ? ServerTimeUtils.nowMs(getContext()) : System.currentTimeMillis();
        // The future limit is the end of tomorrow plus EPG_FUTURE_GRACE_MS. At 20:00 on day D the
        // limit is 05:59:59.999 on day D+2.
        long todayEnd = getEndOfTomorrowMs(now);
        long futureLimit = todayEnd + EPG_FUTURE_GRACE_MS;

        List<XtreamCodesService.EpgEntry> validEntries = new ArrayList<>();
        int invalidCount = 0;

        for (XtreamCodesService.EpgEntry entry : allEntries) {
            if (entry == null) {
                invalidCount++;
                continue;
            }

            long start = entry.startTimestamp;
            long end = entry.endTimestamp;

            // An entry is invalid only when both timestamps are missing or when both are present
            // and inverted. A single positive timestamp still passes.
            if (start <= 0L && end <= 0L) {
                invalidCount++;
                continue;
            }
            if (start > 0L && end > 0L && end < start) {
                invalidCount++;
                continue;
            }

            validEntries.add(entry);
        }

        // Entries without a positive start sort last, because Long.MAX_VALUE stands in for the
        // missing start. The fallback and the 12-entry cap therefore favour entries with a known
        // start time.
        validEntries.sort((a, b) -> Long.compare(
                a != null && a.startTimestamp > 0L ? a.startTimestamp : Long.MAX_VALUE,
                b != null && b.startTimestamp > 0L ? b.startTimestamp : Long.MAX_VALUE));

        List<XtreamCodesService.EpgEntry> filtered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int droppedPast = 0;
        int droppedFuture = 0;

        for (XtreamCodesService.EpgEntry entry : validEntries) {
            // An entry with only one positive timestamp uses it as both start and end. An entry
            // with end 0 and start S is treated as the instant S, so the past and future checks
            // still apply.
            long end = entry.endTimestamp > 0L ? entry.endTimestamp : entry.startTimestamp;
            long start = entry.startTimestamp > 0L ? entry.startTimestamp : end;

            if (end < now - EPG_RECENT_PAST_GRACE_MS) {
                droppedPast++;
                continue;
            }
            if (start > futureLimit) {
                droppedFuture++;
                continue;
            }

            // Entries are deduplicated on start, end and trimmed title, using the normalized times
            // from above. Two feed rows that differ only in title whitespace collapse into one,
            // and the first one in sort order is kept.
            String key = start + "|" + end + "|"
                    + (entry.title != null ? entry.title.trim() : "");
            if (seen.add(key)) {
                filtered.add(entry);
            }
        }

        String reason = "ok";
        if (filtered.isEmpty()) {
            // The fallback runs only when the strict window kept nothing. It widens the window by
            // 12 hours on each side, so the panel can still show something when the feed clock is
            // skewed.
            List<XtreamCodesService.EpgEntry> fallbackEntries = buildFallbackEpgEntries(validEntries, now, futureLimit);
            if (!fallbackEntries.isEmpty()) {
                filtered = fallbackEntries;
                reason = "fallback_valid_entries";
            } else if (!validEntries.isEmpty() && droppedPast == validEntries.size()) {
                reason = "all_entries_past";
            } else if (!validEntries.isEmpty() && droppedFuture == validEntries.size()) {
                reason = "all_entries_far_future";
            } else if (invalidCount >= rawCount) {
                reason = "all_entries_invalid";
            } else {
                reason = "no_entries_after_filter";
            }
        }

        // Cap the list at 12 entries.
        if (filtered.size() > 12) {
            filtered = new ArrayList<>(filtered.subList(0, 12));
        }

        XtreamCodesService.EpgEntry current = findCurrentEpgEntry(filtered);
        XtreamCodesService.EpgEntry next = findNextEpgEntry(filtered, current);
        EpgFilterResult result = new EpgFilterResult(
                filtered,
                rawCount,
                filtered.size(),
                current != null,
                next != null,
                reason);
        return result;
    }

    private void loadEpgForChannel(ContentItem channel) {
        if (channel == null)
            return;

        if (tvEpgTitle != null && channel.getTitle() != null) {
            tvEpgTitle.setText("Programação - " + channel.getTitle());
        }

        String channelIdentity = getChannelStableIdentity(channel);
        if (channelIdentity != null) {
            EpgCacheEntry cacheEntry = epgLruCache.get(channelIdentity);
            // On a fresh cache hit no network request is made and the token is not incremented, so
            // a request still in flight for an earlier channel can still pass its token check and
            // overwrite this panel.
            if (cacheEntry != null && !cacheEntry.isExpired()) {
                scheduledEpgChannelIdentity = null;
                // The list is copied so later changes to lastEpgEntries do not reach the cached
                // list.
                lastEpgEntries = new ArrayList<>(cacheEntry.entries);
                currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
                lastEpgChannelId = channelIdentity;
                lastEpgLoadTime = cacheEntry.timestamp;

                if (epgAdapter != null && epgContainer != null) {
                    epgAdapter.updateEntries(cacheEntry.entries);
                    setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_cache_hit");
                    setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "epg_cache_hit");
                    if (recyclerViewEpg != null) {
                        setTrackedVisibility(recyclerViewEpg, View.VISIBLE, "epg_list", "epg_cache_hit");
                        recyclerViewEpg.post(() -> recyclerViewEpg.smoothScrollToPosition(0));
                    }
                }

                XtreamCodesService.EpgEntry current = findCurrentEpgEntry(cacheEntry.entries);
                XtreamCodesService.EpgEntry next = findNextEpgEntry(cacheEntry.entries, current);
                logEpgFetchResult(channel, "cache_hit", cacheEntry.entries.size(), cacheEntry.entries.size(),
                        current != null, next != null, "cache");
                updateChannelInfoBar(false, "epg_cache_hit");
                return;
            }

            // Only an expired entry reaches this point; it is removed so a failed reload cannot
            // serve it again.
            if (cacheEntry != null) {
                epgLruCache.remove(channelIdentity);
            }
        }

        // The view checks come after the cache lookup, so a cache hit still updates lastEpgEntries
        // and the info bar even when the EPG views are not bound.
        if (epgContainer == null) {
            return;
        }

        if (recyclerViewEpg == null)
            return;
        if (epgAdapter == null)
            return;

        setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_load_start");
        setTrackedVisibility(epgLoadingView, View.VISIBLE, "epg_loading", "epg_load_start");
        setTrackedVisibility(recyclerViewEpg, View.GONE, "epg_list", "epg_load_start");

        XtreamDataManager manager = XtreamDataManager.getInstance(getContext());
        if (manager == null) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "xtream_manager_null");
            return;
        }

        XtreamCodesService service = manager.getXtreamService();
        if (service == null) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "xtream_service_null");
            return;
        }

        String epgChannelId = channel.getEpgChannelId();
        String streamId = channel.getId();
        // A stream id or an EPG channel id is enough; only a channel with both null or empty is
        // rejected.
        boolean hasValidIdentifier = (streamId != null && !streamId.isEmpty())
                || (epgChannelId != null && !epgChannelId.isEmpty());
        if (!hasValidIdentifier) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "missing_identifiers");
            return;
        }

        // Token para descartar respostas de requisições antigas
        long requestId = epgRequestToken.incrementAndGet();
        // Marks which channel has a pending load; every path that ends this request (success,
        // empty, error, rejection) clears it back to null.
        scheduledEpgChannelIdentity = channelIdentity;

        // 24 is passed to the service as a request parameter; what it limits is decided inside the
        // service.
        service.getEpgForChannel(streamId, epgChannelId, 24, new XtreamCodesService.EpgCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.EpgEntry> entries) {
                // The callback may arrive after a newer channel was requested; comparing against
                // the live token drops any response that is no longer the latest request.
                if (requestId != epgRequestToken.get()) {
                    logEpgFetchResult(
                            channel,
                            "stale_discarded",
                            entries != null ? entries.size() : 0,
                            0,
                            false,
                            false,
                            "token_mismatch_before_process");
                    return;
                }

                // Skips scheduling background work once the UI is gone. In this branch the pending
                // identity is left set, unlike in the main-thread check further down.
                if (!isEpgUiAvailable()) {
                    logEpgUiDestroyedSkip(channel, requestId, "network_callback");
                    return;
                }

                ExecutorService executor = getOrCreateEpgExecutor("epg_fetch_success");
                if (executor == null) {
                    scheduledEpgChannelIdentity = null;
                    logEpgFetchResult(channel, "skipped", entries != null ? entries.size() : 0, 0, false, false,
                            "executor_unavailable");
                    return;
                }

                try {
                    executor.submit(() -> {
                        // The token is checked again on the background thread because another
                        // channel may have been requested while the task waited in the executor
                        // queue.
                        if (requestId != epgRequestToken.get()) {
                            logEpgFetchResult(
                                    channel,
                                    "stale_discarded",
                                    entries != null ? entries.size() : 0,
                                    0,
                                    false,
                                    false,
                                    "token_mismatch_background");
                            return;
                        }

                        EpgFilterResult filterResult = filterRelevantEpgEntries(entries);
                        logEpgFilterSummary(channel, filterResult);

                        mainHandler.post(() -> {
                            // This is the third check of the same token, after filtering and
                            // before touching views, since a newer request can start while
                            // filtering runs.
                            if (requestId != epgRequestToken.get()) {
                                logEpgFetchResult(
                                        channel,
                                        "stale_discarded",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        "token_mismatch_after_filter");
                                return;
                            }

                            if (!isEpgUiAvailable()) {
                                scheduledEpgChannelIdentity = null;
                                logEpgUiDestroyedSkip(channel, requestId, "main_callback");
                                return;
                            }

                            scheduledEpgChannelIdentity = null;

                            // An empty filtered result hides the panel and is not cached, so the
                            // next selection of this channel fetches again.
                            if (!filterResult.entries.isEmpty()) {
                                lastEpgEntries = new ArrayList<>(filterResult.entries);
                                currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
                                epgAdapter.updateEntries(filterResult.entries);
                                setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_result_success");
                                setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "epg_result_success");
                                setTrackedVisibility(recyclerViewEpg, View.VISIBLE, "epg_list", "epg_result_success");
                                lastEpgChannelId = channelIdentity;
                                lastEpgLoadTime = System.currentTimeMillis();
                                if (channelIdentity != null) {
                                    // A copy of the entries is stored, so the cache does not share
                                    // a list with the adapter.
                                    epgLruCache.put(
                                            channelIdentity,
                                            new EpgCacheEntry(new ArrayList<>(filterResult.entries), lastEpgLoadTime));
                                }
                                logEpgFetchResult(
                                        channel,
                                        "success",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        filterResult.reason);

                                if (recyclerViewEpg != null) {
                                    recyclerViewEpg.post(() -> recyclerViewEpg.smoothScrollToPosition(0));
                                }
                            } else {
                                hideEpgPanel(true);
                                logEpgFetchResult(
                                        channel,
                                        "empty",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        filterResult.reason);
                            }
                            updateChannelInfoBar(false, "epg_result");
                        });
                    });
                } catch (RejectedExecutionException rejectedExecutionException) {
                    scheduledEpgChannelIdentity = null;
                    Log.w("CanaisFragment", "EPG_EXECUTOR_CANCEL_PENDING reason=submit_rejected", rejectedExecutionException);
                    logEpgFetchResult(channel, "skipped", entries != null ? entries.size() : 0, 0, false, false,
                            "executor_rejected");
                }
            }

            @Override
            public void onError(String error) {
                if (requestId != epgRequestToken.get()) {
                    return;
                }

                if (!isEpgUiAvailable()) {
                    logEpgUiDestroyedSkip(channel, requestId, "error_callback");
                    return;
                }

                // getActivity() is not checked for null here; this relies on isEpgUiAvailable()
                // having just passed.
                getActivity().runOnUiThread(() -> {
                    if (!isEpgUiAvailable()) {
                        logEpgUiDestroyedSkip(channel, requestId, "error_callback_ui");
                        return;
                    }

                    scheduledEpgChannelIdentity = null;
                    hideEpgPanel(true);
                    logEpgFetchResult(channel, "error", 0, 0, false, false, error);
                });
            }
        });
    }

    /**
     * Returns the entry that covers now, with both ends inclusive. If none does, it returns the
     * closest entry that ends no more than 5 minutes before now or starts no more than 2 minutes
     * after it. Example: at 20:00 a show from 20:01 to 21:00 is chosen, with a distance of 1
     * minute. Server time is used when a context exists.
     */
    private XtreamCodesService.EpgEntry findCurrentEpgEntry(List<XtreamCodesService.EpgEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        long nowMs;
        if (getContext() != null) {
            nowMs = ServerTimeUtils.nowMs(getContext());
        } else {
            nowMs = System.currentTimeMillis();
        }

        XtreamCodesService.EpgEntry best = null;
        long bestDistance = Long.MAX_VALUE;

        for (XtreamCodesService.EpgEntry entry : entries) {
            if (entry == null) {
                continue;
            }

            if (entry.startTimestamp <= nowMs && nowMs <= entry.endTimestamp) {
                // An exact match returns at once, even if a later entry in the list would also
                // match.
                return entry;
            }

            // Sem programa exato: escolhe o mais próximo dentro da janela de tolerância
            long start = entry.startTimestamp;
            // A missing end (0 or negative) is treated as ending at its start, so the entry is
            // judged as a single point in time.
            long end = entry.endTimestamp > 0 ? entry.endTimestamp : start;
            boolean inFallbackWindow = end >= (nowMs - EPG_CURRENT_LOOKBACK_MS)
                    && start <= (nowMs + EPG_CURRENT_LOOKAHEAD_MS);
            if (!inFallbackWindow) {
                continue;
            }

            // The distance is 0 for an entry that spans now; a later start is measured to its
            // start, and an earlier one to its end.
            long distance = start > nowMs ? (start - nowMs) : Math.max(0, nowMs - end);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }

        return best;
    }

    /**
     * An entry with the same start and end as current is skipped. The first entry in list order
     * that starts at or after current's end minus 2 minutes is returned. If no entry qualifies,
     * the earliest entry that starts after now is returned. Example: current ends at 21:00, so an
     * entry starting at 20:58 already counts as next.
     */
    private XtreamCodesService.EpgEntry findNextEpgEntry(List<XtreamCodesService.EpgEntry> entries,
            XtreamCodesService.EpgEntry current) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        long nowMs;
        if (getContext() != null) {
            nowMs = ServerTimeUtils.nowMs(getContext());
        } else {
            nowMs = System.currentTimeMillis();
        }

        XtreamCodesService.EpgEntry nextFallback = null;
        // Without a current entry or its end time, the threshold falls back to now.
        long fallbackThresholdMs = current != null && current.endTimestamp > 0
                ? current.endTimestamp - EPG_CURRENT_LOOKAHEAD_MS
                : nowMs;

        for (XtreamCodesService.EpgEntry entry : entries) {
            if (entry == null) {
                continue;
            }

            if (current != null && entry.startTimestamp == current.startTimestamp
                    && entry.endTimestamp == current.endTimestamp) {
                continue;
            }

            // This returns on list order rather than on the earliest start, so the result depends
            // on the list being sorted by start time.
            if (entry.startTimestamp >= fallbackThresholdMs) {
                return entry;
            }

            if (entry.startTimestamp > nowMs) {
                if (nextFallback == null || entry.startTimestamp < nextFallback.startTimestamp) {
                    nextFallback = entry;
                }
            }
        }

        return nextFallback;
    }

    /**
     * Atualiza e exibe a barra de informações do canal
     */
    private void updateChannelInfoBar(boolean forceShow) {
        updateChannelInfoBar(forceShow, forceShow ? "force_show" : "state_refresh");
    }

    private void updateChannelInfoBar(boolean forceShow, String reason) {
        if (channelInfoBar == null)
            return;

        // Leaving fullscreen or having no channel hides the bar, stops its timers and clears the
        // signature, so the next show redraws everything.
        if (!isChannelFullscreen || currentPlaying == null) {
            channelInfoBar.setVisibility(View.GONE);
            stopLiveDotPulse();
            stopChannelInfoRefresh();
            lastOverlayStaticSignature = null;
            return;
        }

        boolean wasVisible = channelInfoBar.getVisibility() == View.VISIBLE;
        // Without forceShow, a hidden bar stays hidden; refreshes only update a bar that is
        // already visible.
        if (!forceShow && !wasVisible) {
            return;
        }

        if (forceShow && !wasVisible) {
            channelInfoBar.setVisibility(View.VISIBLE);
            startLiveDotPulse();
            wasVisible = true;
        }

        logDebug("CanaisFragment", "LIVE_OVERLAY_UPDATE_REASON reason=" + sanitizeLogReason(reason)
                + " forceShow=" + forceShow + " visible=" + wasVisible);

        // The cached current entry is preferred; the search is a fallback when it is null.
        XtreamCodesService.EpgEntry current = currentEpgEntry != null ? currentEpgEntry
                : findCurrentEpgEntry(lastEpgEntries);
        XtreamCodesService.EpgEntry next = findNextEpgEntry(lastEpgEntries, current);
        // With no current program, the first list entry is used for the title and time text, but
        // the live badge stays hidden.
        XtreamCodesService.EpgEntry summaryEntry = (current != null)
                ? current
                : (!lastEpgEntries.isEmpty() ? lastEpgEntries.get(0) : null);

        // Evita redesenhar o overlay quando nada mudou
        String currentOverlaySignature = buildOverlayStaticSignature(currentPlaying, current, summaryEntry, next);
        // If the signature is unchanged, the static fields are skipped, but the progress bar and
        // the periodic refresh still run.
        if (!forceShow && wasVisible && currentOverlaySignature.equals(lastOverlayStaticSignature)) {
            logDebug("CanaisFragment",
                    "LIVE_OVERLAY_SKIP_REDUNDANT_UPDATE reason=" + sanitizeLogReason(reason)
                            + " channel=" + safeChannelLabel(currentPlaying));
            updateChannelInfoProgress(current);
            startChannelInfoRefresh();
            return;
        }
        lastOverlayStaticSignature = currentOverlaySignature;

        if (tvWatchingProgram != null) {
            if (current != null && current.title != null && !current.title.trim().isEmpty()) {
                tvWatchingProgram.setText(current.title.trim().toUpperCase());
            } else {
                String channelTitle = currentPlaying.getTitle();
                tvWatchingProgram.setText(channelTitle != null ? channelTitle.toUpperCase() : "AO VIVO");
            }
        }

        String logoUrl = resolveChannelLogoUrl(currentPlaying);
        if (ivTopChannelLogo != null) {
            loadLogoIntoImageView(logoUrl, ivTopChannelLogo);
        }

        // Carregar logo do canal
        if (ivChannelInfoLogo != null) {
            loadLogoIntoImageView(logoUrl, ivChannelInfoLogo);
        }

        // Título do canal (remover marcadores de qualidade como FHD, HD, etc.)
        if (tvChannelInfoTitle != null) {
            String channelTitle = currentPlaying.getTitle();
            if (channelTitle != null) {
                channelTitle = channelTitle.replaceAll("(?i)\\s*(FHD|FULL\\s*HD|HD|SD|UHD|4K|1080P|720P|480P|2160P)\\s*",
                        "").trim();
            } else {
                channelTitle = "Canal";
            }
            // If stripping quality tags leaves nothing, for example a title that is only "HD", the
            // raw title is shown instead.
            if (channelTitle.isEmpty()) {
                channelTitle = currentPlaying.getTitle() != null ? currentPlaying.getTitle() : "Canal";
            }
            tvChannelInfoTitle.setText(channelTitle);
        }

        // Número do canal
        if (tvChannelNumber != null) {
            int idx = findGlobalChannelIndex(currentPlaying);
            if (idx != -1) {
                // The number is 1-based and padded to four digits; index 4 shows as "0005".
                tvChannelNumber.setText(String.format(Locale.US, "%04d", idx + 1));
            } else {
                tvChannelNumber.setText("----");
            }
        }

        // Programa atual (EPG) na barra de informações inferior
        if (tvChannelInfoProgram != null) {
            if (current != null && current.title != null && !current.title.trim().isEmpty()) {
                tvChannelInfoProgram.setText(current.title.trim());
            } else if (summaryEntry != null && summaryEntry.title != null && !summaryEntry.title.trim().isEmpty()) {
                tvChannelInfoProgram.setText(summaryEntry.title.trim());
            } else {
                tvChannelInfoProgram.setText("Programação indisponível");
            }
        }

        // Horário do programa na barra inferior
        if (tvChannelInfoTime != null) {
            if (summaryEntry != null && summaryEntry.startTimestamp > 0 && summaryEntry.endTimestamp > 0) {
                String timeRange = formatEpgTimeRange(summaryEntry);
                tvChannelInfoTime.setText(timeRange);
            } else {
                tvChannelInfoTime.setText("");
            }
        }

        if (tvLiveBadge != null) {
            tvLiveBadge.setVisibility(current != null ? View.VISIBLE : View.GONE);
        }

        // Próximo programa
        if (tvNextTime != null && tvNextLabel != null && tvNextProgram != null) {
            if (next != null && next.title != null && !next.title.trim().isEmpty()) {
                tvNextTime.setText(formatEpgTimeRange(next));
                tvNextTime.setVisibility(View.VISIBLE);

                tvNextLabel.setVisibility(View.VISIBLE);

                tvNextProgram.setText(next.title.trim());
                tvNextProgram.setVisibility(View.VISIBLE);
            } else {
                tvNextTime.setVisibility(View.GONE);
                tvNextLabel.setVisibility(View.GONE);

                tvNextProgram.setVisibility(View.GONE);
            }
        }

        // Barra de progresso do programa atual
        updateChannelInfoProgress(current);

        // Atualizar ícone de favorito
        updateFavIcon();

        // Atualizar badges de qualidade
        updateQualityBadges();

        if (wasVisible) {
            // The auto-hide and refresh timers are restarted only after a full redraw of a visible
            // bar.
            startChannelInfoAutoHide(true, reason);
            startChannelInfoRefresh();
        }
    }

    private void loadLogoIntoImageView(String logoUrl, ImageView target) {
        if (target == null) {
            return;
        }

        // Reaproveita a imagem já carregada quando a tag corresponde
        String normalizedUrl = isValidImageUrl(logoUrl) ? logoUrl.trim() : "overlay_placeholder";
        // The image is reused only if it is already drawn; a matching tag with no drawable still
        // reloads.
        if (normalizedUrl.equals(target.getTag()) && target.getDrawable() != null) {
            logDebug("CanaisFragment", "LIVE_OVERLAY_LOGO_REUSE target=" + target.getId() + " tag=" + normalizedUrl);
            return;
        }

        if (isValidImageUrl(logoUrl)) {
            // 72 dp converted to pixels and rounded, for example 144 px at density 2.0.
            int sizePx = (int) (72 * target.getContext().getResources().getDisplayMetrics().density + 0.5f);
            Glide.with(target.getContext())
                    .load(logoUrl)
                    .override(sizePx, sizePx)
                    .placeholder(R.drawable.live_free_placeholder)
                    .error(R.drawable.live_free_placeholder)
                    .fitCenter()
                    .dontAnimate()
                    .into(target);
            // The tag is set right after starting the load, so it names the requested URL even
            // while the placeholder is still showing.
            target.setTag(normalizedUrl);
        } else {
            target.setImageResource(R.drawable.live_free_placeholder);
            target.setTag("overlay_placeholder");
        }
    }

    /**
     * Builds a signature of the static overlay content (channel, titles and time ranges)
     * so that unchanged overlays can be detected.
     */
    private String buildOverlayStaticSignature(ContentItem channel, XtreamCodesService.EpgEntry current,
            XtreamCodesService.EpgEntry displayEntry, XtreamCodesService.EpgEntry next) {
        // Each field is separated by "|" and missing parts become "none", so absent and empty
        // entries do not collide positionally.
        StringBuilder builder = new StringBuilder();
        builder.append(getChannelStableIdentity(channel)).append('|');
        builder.append(channel != null ? safeChannelLabel(channel) : "none").append('|');
        builder.append(current != null ? safeTitle(current.title) : "none").append('|');
        builder.append(displayEntry != null ? safeTitle(displayEntry.title) : "none").append('|');
        builder.append(displayEntry != null ? formatEpgTimeRange(displayEntry) : "none").append('|');
        builder.append(next != null ? safeTitle(next.title) : "none").append('|');
        return builder.append(next != null ? formatEpgTimeRange(next) : "none").toString();
    }

    private String safeTitle(String value) {
        return value != null ? value.trim() : "";
    }

    private void setupInfoButtonKeyHandler(View view) {
        if (view == null) return;
        view.setOnKeyListener((keyView, keyCode, event) -> {
            // Apenas processar ACTION_DOWN
            if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;

            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (channelInfoBar != null) {
                    channelInfoBar.setVisibility(View.GONE);
                }
                if (playerView != null) {
                    playerView.requestFocus();
                }
                // Back is consumed here, so it hides the overlay and returns focus to the player
                // instead of leaving the screen.
                return true;
            }
            return false;
        });
    }

    private void updateQualityBadges() {
        if (tvQualityFHD == null || tvQualityHD == null || tvQualitySD == null) return;

        if (currentPlaying == null) return;

        String name = currentPlaying.getTitle() != null ? currentPlaying.getTitle().toUpperCase() : "";
        
        // Reset selection
        if (tvQualityUHD != null) tvQualityUHD.setSelected(false);
        tvQualityFHD.setSelected(false);
        tvQualityHD.setSelected(false);
        tvQualitySD.setSelected(false);

        // Priority detection
        boolean isUHD = name.contains("UHD") || name.contains("4K") || name.contains("2160P");
        boolean isFHD = name.contains("FHD") || name.contains("FULL HD") || name.contains("1080P");
        boolean isHD  = name.contains("720P") || (name.contains("HD") && !isFHD && !isUHD);
        boolean isSD  = name.contains("SD") || name.contains("480P");

        // When there is no UHD view, a UHD title can still fall through to FHD or HD if the name
        // also matches those tiers.
        if (isUHD && tvQualityUHD != null) {
            tvQualityUHD.setSelected(true);
        } else if (isFHD) {
            tvQualityFHD.setSelected(true);
        } else if (isHD) {
            tvQualityHD.setSelected(true);
        } else if (isSD) {
            tvQualitySD.setSelected(true);
        }
        
        // Update text colors based on selection state for maximum visibility
        int activeColor = 0xFF1A1A1A; // Dark grey
        int inactiveColor = 0xFFFFD700; // Gold
        
        // A badge that is either focused or selected gets the dark text; all others get gold.
        int cUHD = (tvQualityUHD != null && (tvQualityUHD.isFocused() || tvQualityUHD.isSelected())) ? activeColor : inactiveColor;
        int cFHD = (tvQualityFHD.isFocused() || tvQualityFHD.isSelected()) ? activeColor : inactiveColor;
        int cHD  = (tvQualityHD.isFocused() || tvQualityHD.isSelected()) ? activeColor : inactiveColor;
        int cSD  = (tvQualitySD.isFocused() || tvQualitySD.isSelected()) ? activeColor : inactiveColor;

        if (tvQualityUHD != null) tvQualityUHD.setTextColor(cUHD);
        tvQualityFHD.setTextColor(cFHD);
        tvQualityHD.setTextColor(cHD);
        tvQualitySD.setTextColor(cSD);
    }

    private void updateChannelInfoProgress(XtreamCodesService.EpgEntry nowEntry) {
        if (progressChannelInfo == null) return;
        // A missing entry or one with zero or negative length hides the bar, which also avoids
        // dividing by zero below.
        if (nowEntry == null || nowEntry.endTimestamp <= nowEntry.startTimestamp) {
            progressChannelInfo.setVisibility(View.GONE);
            progressChannelInfo.setProgress(0);
            return;
        }
        // Server-corrected time is used when a context exists, so progress follows the provider's
        // clock.
        long nowMs = (getContext() != null)
                ? ServerTimeUtils.nowMs(getContext())
                : System.currentTimeMillis();
        if (nowMs < nowEntry.startTimestamp || nowMs > nowEntry.endTimestamp) {
            progressChannelInfo.setVisibility(View.GONE);
            progressChannelInfo.setProgress(0);
            return;
        }
        long total = nowEntry.endTimestamp - nowEntry.startTimestamp;
        // The value is an integer percentage of elapsed time. For example, 15 minutes into a
        // 60-minute show gives 25.
        int percent = (int) ((nowMs - nowEntry.startTimestamp) * 100L / total);
        progressChannelInfo.setProgress(Math.max(0, Math.min(100, percent)));
        progressChannelInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Inicia o auto-refresh periódico a cada 15 segundos enquanto o overlay estiver visível.
     */
    private void startChannelInfoRefresh() {
        // Refresh only runs in fullscreen. A pending runnable is never duplicated.
        if (mainHandler == null || !isChannelFullscreen) return;
        if (channelInfoRefreshRunnable != null) return; // já rodando

        channelInfoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The field is cleared before updating so that the update can schedule the next
                // tick; otherwise the guard above would block it.
                channelInfoRefreshRunnable = null;
                if (channelInfoBar != null && channelInfoBar.getVisibility() == View.VISIBLE) {
                    updateChannelInfoBar(false);
                } else {
                    stopChannelInfoRefresh();
                }
            }
        };
        // The refresh fires once after 15 s; repeating depends on the update re-arming it.
        mainHandler.postDelayed(channelInfoRefreshRunnable, 15000L);
    }

    /**
     * Cancela o auto-refresh do channel info overlay.
     */
    private void stopChannelInfoRefresh() {
        if (channelInfoRefreshRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(channelInfoRefreshRunnable);
            channelInfoRefreshRunnable = null;
        }
        if (channelInfoHideRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(channelInfoHideRunnable);
            channelInfoHideRunnable = null;
        }
    }

    private void startLiveDotPulse() {
        if (tvLiveBadge == null) return;
        // Any previous animator is cancelled first, so repeated calls never stack pulses.
        stopLiveDotPulse();
        liveDotPulseAnim = ObjectAnimator.ofFloat(tvLiveBadge, View.ALPHA, 1f, 0.4f);
        liveDotPulseAnim.setDuration(800);
        liveDotPulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        liveDotPulseAnim.setRepeatMode(ValueAnimator.REVERSE);
        liveDotPulseAnim.start();
    }

    private void stopLiveDotPulse() {
        if (liveDotPulseAnim != null) {
            liveDotPulseAnim.cancel();
            liveDotPulseAnim = null;
        }
    }


    private void startChannelInfoAutoHide(boolean force, String reason) {
        if (mainHandler == null || channelInfoBar == null || !isChannelFullscreen) return;
        // Without force, an existing hide timer is left alone. With force, it is replaced so the 7
        // s countdown restarts.
        if (!force && channelInfoHideRunnable != null) return;
        if (channelInfoHideRunnable != null) mainHandler.removeCallbacks(channelInfoHideRunnable);
        channelInfoHideRunnable = () -> {
            channelInfoHideRunnable = null;
            // The hide also stops the pulse animation and the refresh, so nothing keeps running
            // for a hidden overlay.
            if (channelInfoBar != null && isChannelFullscreen) {
                channelInfoBar.setVisibility(View.GONE);
                stopLiveDotPulse();
                stopChannelInfoRefresh();
            }
        };
        logDebug("CanaisFragment", "LIVE_OVERLAY_UPDATE_REASON reason=autohide_" + sanitizeLogReason(reason));
        mainHandler.postDelayed(channelInfoHideRunnable, 7000L);
    }

    /**
     * Images are tried in the order logo, server poster, poster, then cover. The result is null
     * when none passes validation.
     */
    private String resolveChannelLogoUrl(ContentItem channel) {
        if (channel == null) return null;
        String logo = channel.getLogo();
        if (isValidImageUrl(logo)) return logo;
        String serverPoster = channel.getServerPosterUrl();
        if (isValidImageUrl(serverPoster)) return serverPoster;
        String poster = channel.getPosterUrl();
        if (isValidImageUrl(poster)) return poster;
        String cover = channel.getCoverUrl();
        return isValidImageUrl(cover) ? cover : null;
    }

    private boolean isValidImageUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }

    private String formatEpgTimeRange(XtreamCodesService.EpgEntry entry) {
        try {
            // EPG timestamps are shifted by the server offset before being formatted in local
            // time, so the displayed times follow the server clock.
            long offset = getContext() != null ? ServerTimeUtils.getOffsetMs(getContext()) : 0;
            long startMs = entry.startTimestamp + offset;
            long endMs   = entry.endTimestamp   + offset;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return sdf.format(new Date(startMs)) + " - " + sdf.format(new Date(endMs));
        } catch (Exception e) {
            return "--:-- - --:--";
        }
    }

    private int findCategoryPosition(String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) return -1;
        // The search is linear over adapter rows by exact title and returns -1 when the title is
        // absent.
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            if (categoryTitle.equals(adapterCategorias.getCategoryTitleAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean isAdultCategory(String categoryName) {
        // Validação híbrida: usar AdultContentPolicy centralizado
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    /**
     * Verificar se conteúdo é adulto.
     * Prioriza a categoria limpa (item.getGroup()).
     */
    private boolean isAdultContent(ContentItem item) {
        if (item == null) return false;
        
        String rawGroup = item.getGroup();
        if (rawGroup != null && !rawGroup.isEmpty()) {
            // A group in the form "Label | Category" is judged by the part after the first "|". A
            // numeric part is first mapped to its name when the id is known.
            if (rawGroup.contains("|")) {
                // Se o grupo vier no formato "Etiqueta | Categoria", extrai a categoria real
                String[] parts = rawGroup.split("\\|");
                if (parts.length > 1) {
                    String categoryToValidate = parts[1].trim();
                    // Se for numerico, tenta converter para nome
                    if (categoryToValidate.matches("\\d+") && categoryIdToNameMap.containsKey(categoryToValidate)) {
                        categoryToValidate = categoryIdToNameMap.get(categoryToValidate);
                    }
                    if (AdultContentPolicy.isAdultCategoryName(categoryToValidate)) {
                        return true;
                    }
                }
            } else if (rawGroup.matches("\\d+") && categoryIdToNameMap.containsKey(rawGroup)) {
                if (AdultContentPolicy.isAdultCategoryName(categoryIdToNameMap.get(rawGroup))) {
                    return true;
                }
            } else if (AdultContentPolicy.isAdultCategoryName(rawGroup.trim())) {
                return true;
            }
        }

        // Se não detectou pela categoria, usa a verificação do item
        return AdultContentPolicy.isAdultContent(item);
    }

    private void loadCategoryMap() {
        loadCategoryMap(null);
    }

    private void loadCategoryMap(Runnable onLoaded) {
        if (getContext() == null) return;
        XtreamCodesService xtream = XtreamDataManager.getInstance(getContext()).getXtreamService();
        if (xtream != null) {
            xtream.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                @Override
                public void onSuccess(List<XtreamCodesService.Category> categories) {
                    // The map is cleared before it is refilled, so readers may briefly see it
                    // empty. On error the previous map stays as it is.
                    categoryIdToNameMap.clear();
                    for (XtreamCodesService.Category cat : categories) {
                        categoryIdToNameMap.put(cat.id, cat.name);
                    }
                    // The callback only runs on the UI thread while the fragment is attached and
                    // its activity is not finishing.
                    if (onLoaded != null && isAdded()) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(onLoaded);
                        }
                    }
                }
                @Override
                public void onError(String error) {}
            });
        }
    }

    private String normalizeCategoryLookupKey(String value) {
        if (value == null) return "";
        // Accents are stripped after NFD decomposition, and then any non-alphanumeric run becomes
        // a single space.
        String base = CategoryGroupParser.displayName(value).trim().toLowerCase(Locale.ROOT);
        String normalized = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    private String normalizeCategoryExactKey(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Unlike the lookup key, this key keeps punctuation such as "+" and only tightens spaces
        // around it.
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignored) {
        }
        return normalized
                .replaceAll("\\s+", " ")
                .replaceAll("\\s*\\+\\s*", "+")
                .trim();
    }

    private String resolveLiveCategoryId(String requestedCategory) {
        String requestedKey = normalizeCategoryExactKey(requestedCategory);
        if (requestedKey.isEmpty() || categoryIdToNameMap == null || categoryIdToNameMap.isEmpty()) return null;

        // The map is copied first so that both passes below iterate a stable view while a
        // categories callback may be clearing and refilling the shared map.
        Map<String, String> categorySnapshot = new HashMap<>(categoryIdToNameMap);
        // The first pass only accepts an exact match after trimming, lowercasing, stripping
        // accents and collapsing whitespace, so names like "Esportes + Extra" and "esportes+extra"
        // resolve to the same id.
        for (Map.Entry<String, String> entry : categorySnapshot.entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            if (requestedKey.equals(normalizeCategoryExactKey(name))) return id;
        }

        // A requested name containing "+" never falls through to the loose pass, because that pass
        // turns "+" into a space and could then match a different, shorter category by suffix.
        if (requestedKey.contains("+")) return null;

        // The loose pass compares display names reduced to lowercase ASCII letters and digits
        // separated by single spaces. It accepts equality or either key ending with the other, so
        // "br esportes" matches a category whose key is "esportes". The first such entry in map
        // order wins.
        String lookupKey = normalizeCategoryLookupKey(requestedCategory);
        if (lookupKey.isEmpty()) return null;
        for (Map.Entry<String, String> entry : categorySnapshot.entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            String candidate = normalizeCategoryLookupKey(name);
            if (candidate.isEmpty()) continue;
            if (lookupKey.equals(candidate) || lookupKey.endsWith(candidate) || candidate.endsWith(lookupKey)) {
                return id;
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoryTitle, List<ContentItem> localItems) {
        if (categoryTitle == null || categoryTitle.trim().isEmpty()) return false;
        if (isAllChannelsCategory(categoryTitle) || "Favoritos".equals(categoryTitle)) return false;

        String categoryId = resolveLiveCategoryId(categoryTitle);
        // While a background LIVE sync runs and has already covered this category, local items are
        // enough and no on-demand fetch is asked for. This only applies when local items are
        // non-empty.
        if (CatalogSyncManager.isSyncingDomain("LIVE")
                && categoryId != null
                && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId)
                && localItems != null
                && !localItems.isEmpty()) {
            return false;
        }

        if (localItems != null && !localItems.isEmpty()) {
            int cachedSize = 0;
            Context prefsContext = getContext();
            if (prefsContext != null) {
                try {
                    cachedSize = prefsContext.getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                            .getInt("last_channels_count", 0);
                } catch (Exception ignored) {
                }
            }
            // The loaded bucket counts as complete when it is non-empty and either no cached count
            // exists, or it holds at least max(80, 70% of the cached count). For example, a cached
            // count of 1000 needs 700 loaded channels, and a cached count of 50 still needs 80.
            int loadedBucketSize = todosCanais != null ? todosCanais.size() : 0;
            boolean bucketCoversCache = loadedBucketSize > 0
                    && (cachedSize <= 0 || loadedBucketSize >= Math.max(80, (int) (cachedSize * 0.70f)));
            // Even with enough channels loaded, an on-demand fetch is still allowed while
            // hydration is running, since the bucket may be partial.
            if (!isHydratingChannels && bucketCoversCache) {
                return false;
            }
        }

        Context context = getContext();
        boolean strictEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(context);
        // When the on-demand flag is off, fetching only happens during hydration.
        if (!MigrationFlags.isStrictCategoryOnDemandEnabled(context) && !isHydratingChannels) return false;
        if (categoryId == null || categoryId.trim().isEmpty()) return false;
        // In strict rendering mode, a fetch already in flight keeps reporting true so the caller
        // keeps waiting instead of rendering a partial list. Otherwise, only categories not yet
        // completed are fetched.
        if (strictEnabled && liveCategoryFetchInFlight.contains(categoryId)) return true;
        return !liveCategoryFetchCompleted.contains(categoryId);
    }

    private void mergeOnDemandChannels(String categoryTitle, List<ContentItem> fetchedItems) {
        String requestedCategory = categoryTitle;
        String requestedCategoryId = resolveLiveCategoryId(requestedCategory);
        List<ContentItem> filtrados = filterFetchedChannelsForRequestedCategory(
                requestedCategory, requestedCategoryId, fetchedItems);
        List<ContentItem> existentes = canaisPorCategoria.get(requestedCategory);
        // A fetch that returns fewer matching items than the list already held never shrinks the
        // category. The local list is kept, and the choice is logged.
        if (existentes != null && existentes.size() > filtrados.size()) {
            MigrationFlags.log("CATEGORY_ON_DEMAND_KEEP_LOCAL domain=LIVE categoryId="
                    + requestedCategory + " localItems=" + existentes.size()
                    + " fetchedItems=" + filtrados.size());
            filtrados = existentes;
        }
        canaisPorCategoria.put(requestedCategory, filtrados);
        // The all-channels bucket is rebuilt after every merge so that it reflects the updated
        // category.
        refreshAllChannelsBucketFromCategories();
    }

    private List<ContentItem> filterFetchedChannelsForRequestedCategory(
            String requestedCategory,
            String requestedCategoryId,
            List<ContentItem> fetchedItems) {
        List<ContentItem> source = fetchedItems != null ? fetchedItems : new ArrayList<>();
        // Without a resolved id there is nothing to filter on, so every fetched item is kept as a
        // copy of the source list.
        if (source.isEmpty() || requestedCategoryId == null || requestedCategoryId.trim().isEmpty()) {
            return new ArrayList<>(source);
        }

        String requestedKey = normalizeCategoryExactKey(requestedCategory);
        List<ContentItem> matches = new ArrayList<>();
        for (ContentItem item : source) {
            if (item == null) continue;
            String rawGroup = item.getGroup() != null ? item.getGroup().trim() : "";
            // Items with no group cannot contradict the request, so they are kept.
            if (rawGroup.isEmpty()) {
                matches.add(item);
                continue;
            }
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(rawGroup);
            String itemCategoryId = parsed.id;
            String itemCategoryName = parsed.name;
            // An item matches by parsed id, by a raw group equal to the id, or by an
            // exact-normalized category name.
            boolean idMatch = requestedCategoryId.equals(itemCategoryId)
                    || requestedCategoryId.equals(rawGroup);
            boolean nameMatch = !requestedKey.isEmpty()
                    && requestedKey.equals(normalizeCategoryExactKey(itemCategoryName));
            if (idMatch || nameMatch) {
                matches.add(item);
            }
        }

        if (!matches.isEmpty()) {
            if (matches.size() < source.size()) {
                MigrationFlags.log("CATEGORY_ON_DEMAND_FILTERED domain=LIVE categoryId="
                        + requestedCategoryId + " fetchedItems=" + source.size()
                        + " keptItems=" + matches.size());
            }
            return matches;
        }

        // Nenhum item casou após o parse: confia no ID pedido e reescreve o grupo
        String canonicalGroup = CategoryGroupParser.toCanonical(requestedCategoryId, requestedCategory);
        for (ContentItem item : source) {
            if (item != null) item.setGroup(canonicalGroup);
        }
        MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=LIVE categoryId="
                + requestedCategoryId + " fetchedItems=" + source.size()
                + " reason=no_category_match_after_parse");
        return new ArrayList<>(source);
    }

    /**
     * Returns true when a fetch was started, is already running or was deferred, and false when
     * nothing will load the category.
     */
    private boolean tryLoadCategoryChannelsOnDemand(String categoria) {
        if (!isAdded() || categoria == null || categoria.trim().isEmpty()) {
            return false;
        }

        String categoryId = resolveLiveCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty()) {
            // An unresolved id with an empty map means the map is not loaded yet, so this method
            // retries itself once the map arrives. An unresolved id with a loaded map simply gives
            // up.
            if (categoryIdToNameMap == null || categoryIdToNameMap.isEmpty()) {
                loadCategoryMap(() -> tryLoadCategoryChannelsOnDemand(categoria));
            }
            return false;
        }

        // A category already filled in memory by an active background LIVE sync is not fetched
        // again.
        if (CatalogSyncManager.isSyncingDomain("LIVE")
                && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId)) {
            List<ContentItem> fromMemory = canaisPorCategoria.get(categoria);
            if (fromMemory != null && !fromMemory.isEmpty()) {
                return false;
            }
        }

        XtreamCodesService xtreamService = null;
        final String accountKey = resolveAccountKey(requireContext().getApplicationContext());
        // While the account's live sync is pending for this category, no HTTP request is made. A
        // recheck is scheduled instead, and true is returned so callers treat the request as
        // handled.
        if (accountKey != null && isLiveCategorySyncPendingState(accountKey, categoryId)) {
            XtreamDataManager dm = XtreamDataManager.getInstance(requireContext());
            if (dm != null) {
                xtreamService = dm.getXtreamService();
            }
            // If no service is available, a placeholder status is built only so the log line below
            // has values to print.
            XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                    ? xtreamService.getLiveCatalogRateLimitStatus()
                    : new XtreamCodesService.CatalogRateLimitStatus(
                    accountKey,
                    "none",
                    false,
                    0L,
                    0L,
                    0,
                    "fragment",
                    "pending");
            MigrationFlags.log(
                    "LIVE_CATEGORY_SYNC_PENDING account=" + summarizeAccountForLog(accountKey)
                            + " serverScope=" + status.serverScope
                            + " categoryId=" + categoryId
                            + " retryAfterMs=" + status.retryAfterMs
                            + " rateLimitUntilMs=" + status.rateLimitUntilMs
                            + " consecutiveRateLimits=" + status.consecutiveRateLimits
                            + " source=CanaisFragment reason=try_on_demand_guard");
            scheduleLiveRoomRecheckBeforeHttp(accountKey, categoryId, categoria, "CanaisFragment");
            return true;
        }

        // Set.add returns false when the category is already being fetched, which dedupes
        // concurrent taps. Every path after this point must remove the id again: the
        // missing-service return and both callbacks do so.
        if (!liveCategoryFetchInFlight.add(categoryId)) {
            return true;
        }

        if (xtreamService == null) {
            XtreamDataManager dm = XtreamDataManager.getInstance(requireContext());
            xtreamService = dm != null ? dm.getXtreamService() : null;
        }
        if (xtreamService == null) {
            liveCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        final XtreamCodesService service = xtreamService;

        showLoading(true);
        service.getLiveChannels(categoryId, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                liveCategoryFetchInFlight.remove(categoryId);
                List<ContentItem> filtered = filterFetchedChannelsForRequestedCategory(categoria, categoryId, items);
                if (filtered == null || filtered.isEmpty()) {
                    // Completion is recorded even for an empty result, but only non-empty results
                    // mark the category synced and get persisted.
                    liveCategoryFetchCompleted.add(categoryId);
                } else {
                    liveCategoryFetchCompleted.add(categoryId);
                    CatalogSyncManager.markCategorySynced("LIVE", categoryId);

                    Context appContext = getContext();
                    if (appContext != null) {
                        // The filtered list is copied before handing it to the background thread,
                        // so the persist job does not share the list with later UI-side changes.
                        List<ContentItem> snapshot = new ArrayList<>(filtered);
                        String accountKeyForPersist = accountKey != null
                                ? accountKey
                                : resolveAccountKey(appContext.getApplicationContext());
                        if (accountKeyForPersist != null && !accountKeyForPersist.isEmpty()) {
                            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                backgroundExecutor = Executors.newSingleThreadExecutor();
                            }
                            try {
                                backgroundExecutor.execute(() -> CatalogSyncManager.persistOnDemandCategoryItems(
                                        appContext.getApplicationContext(),
                                        accountKeyForPersist,
                                        "LIVE",
                                        categoryId,
                                        categoria,
                                        snapshot
                                ));
                            } catch (RejectedExecutionException rejected) {
                                backgroundExecutor = Executors.newSingleThreadExecutor();
                                backgroundExecutor.execute(() -> CatalogSyncManager.persistOnDemandCategoryItems(
                                        appContext.getApplicationContext(),
                                        accountKeyForPersist,
                                        "LIVE",
                                        categoryId,
                                        categoria,
                                        snapshot
                                ));
                            }
                        }
                    }
                }
                if (accountKey != null) {
                    pendingLiveOnDemandCategoryNames.remove(buildLivePendingKey(accountKey, categoryId));
                }
                releaseLiveCooldownInteractiveGateIfHeld("live_on_demand_success");

                // Callbacks may arrive after the fragment is detached. The check is repeated
                // inside the UI runnable because detachment can happen between posting and
                // running.
                if (!isAdded() || getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    showLoading(false);
                    // The raw items, not the filtered list, are merged here. The list is redrawn
                    // only if the category is still the selected one.
                    mergeOnDemandChannels(categoria, items);

                    if (categoria.equals(categoriaSelecionada)) {
                        displayedChannels.clear();
                        isLoadingMore = false;
                        if (adapterCanais != null) adapterCanais.updateList(new ArrayList<>());
                        processCategoriesAndUpdateUI();
                        mostrarCanaisDaCategoria(categoria);
                    }

                });
            }

            @Override
            public void onError(String error) {
                liveCategoryFetchInFlight.remove(categoryId);
                // Deferred errors during an active rate-limit cooldown are rescheduled instead of
                // treated as failures. The pending entry and the interactive gate are kept for the
                // retry.
                if (service.isLiveCatalogDeferredError(error)) {
                    XtreamCodesService.CatalogRateLimitStatus deferredStatus = service.getLiveCatalogRateLimitStatus();
                    if (deferredStatus.active) {
                        deferLiveOnDemandDuringCooldown(
                                categoria,
                                categoryId,
                                service,
                                deferredStatus,
                                "CanaisFragment",
                                "callback_error_deferred");
                        return;
                    }
                }
                if (accountKey != null) {
                    pendingLiveOnDemandCategoryNames.remove(buildLivePendingKey(accountKey, categoryId));
                }
                releaseLiveCooldownInteractiveGateIfHeld("live_on_demand_error");
                if (!isAdded() || getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    showLoading(false);
                    boolean isSelected = categoria.equals(categoriaSelecionada);
                    List<ContentItem> categoryItems = canaisPorCategoria.get(categoria);
                    boolean categoryEmpty = (categoryItems == null || categoryItems.isEmpty());
                    // If the failed category is still selected and has nothing to show, the
                    // selection falls back to all channels so the screen is not left empty.
                    if (isSelected && categoryEmpty && todosCanais != null && !todosCanais.isEmpty()) {
                        categoriaSelecionada = getAllChannelsSelectedCategory();
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoriaSelecionada);
                        mostrarCanaisDaCategoria(categoriaSelecionada);
                    }
                });
            }
        }, XtreamCodesService.RequestClass.INTERACTIVE);

        return true;
    }

    private void toggleFavoriteCurrentChannel() {
        if (currentPlaying == null || getContext() == null) return;
        FavoritesManager fm = FavoritesManager.getInstance(requireContext());
        if (fm.isFavorite(currentPlaying)) fm.removeFavorite(currentPlaying);
        else fm.addFavorite(currentPlaying);
        updateFavIcon();
        refreshCategoriasAfterFavoritesChange();
        if (adapterCanais != null) adapterCanais.notifyDataSetChanged();
    }

    private void updateFavIcon() {
        if (tvFavInfo == null || currentPlaying == null || getContext() == null) return;
        FavoritesManager fm = FavoritesManager.getInstance(requireContext());
        boolean isFav = fm.isFavorite(currentPlaying);
        tvFavInfo.setCompoundDrawablesRelative(null, null, null, null);
        tvFavInfo.setText(isFav ? "❤️ Favoritado" : "❤️ Favoritar");
    }

    private void switchQuality(String quality) {
        if (currentPlaying == null) return;
        if (currentPlaying.getTitle() == null) return;

        // The switch time is recorded and the auto-quality check and recovery reset run before the
        // variant lookup, so both happen even when no variant is found.
        lastManualQualitySwitchMs = SystemClock.elapsedRealtime();
        cancelAutoQualityCheck();
        try {
            liveRecovery().onManualSwitchReset();
        } catch (Exception e) {
            Log.w("CanaisFragment", "Erro ao aplicar reset de recovery na troca manual", e);
        }

        int targetLevel = mapQualityTokenToLevel(quality);
        ContentItem variant = findChannelVariantForQuality(targetLevel);
        if (variant != null) {
            manualQuality().requestSwitch(quality, variant);
        } else {
            manualQualitySwitchPending = false;
            Toast.makeText(getContext(), "Qualidade " + quality + " não disponível para este canal", Toast.LENGTH_SHORT).show();
        }
    }

    private ManualQualityController manualQuality() {
        if (manualQualityController == null) {
            manualQualityController = new ManualQualityController();
        }
        return manualQualityController;
    }

    /**
     * Polls every 1.5 s on the main-looper handler. The early return keeps a single runnable
     * posted, so calling this again while active does not double the polling.
     */
    private void startReadyStallWatchdog() {
        if (readyStallWatchdogRunnable != null) return;

        readyStallChannel = currentPlaying;
        readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
        readyStallDidRetry = false;
        readyStallDidDowngrade = false;
        readyStallLastPositionMs = 0L;

        readyStallWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null || currentPlaying == null) {
                    stopReadyStallWatchdog();
                    return;
                }

                // The runnable outlives channel changes, so switching channels resets the stall
                // state instead of inheriting the previous channel's timer and escalation flags.
                if (readyStallChannel != currentPlaying) {
                    readyStallChannel = currentPlaying;
                    readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
                    readyStallDidRetry = false;
                    readyStallDidDowngrade = false;
                    readyStallLastPositionMs = 0L;
                }

                // Buffering, idle or paused is not a READY-stall, so the no-progress clock
                // restarts and the baseline is cleared until playback is READY and playing again.
                if (player.getPlaybackState() != Player.STATE_READY || !player.getPlayWhenReady()) {
                    readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
                    readyStallLastPositionMs = 0L;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                final long nowMs = SystemClock.elapsedRealtime();
                final long pos;
                try {
                    pos = player.getCurrentPosition();
                } catch (Exception e) {
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // A stored position of zero means no sample yet after a reset, so the first READY
                // sample only sets the baseline. A stream genuinely parked at position 0 is
                // rebaselined on every tick this way.
                if (readyStallLastPositionMs == 0L) {
                    readyStallLastPositionMs = pos;
                    readyStallNoProgressSinceMs = nowMs;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // Any position move of at least 500 ms counts as progress and clears both
                // escalation flags, so a later stall starts again with a light retry before any
                // downgrade.
                if (Math.abs(pos - readyStallLastPositionMs) >= 500) {
                    readyStallLastPositionMs = pos;
                    readyStallNoProgressSinceMs = nowMs;
                    readyStallDidRetry = false;
                    readyStallDidDowngrade = false;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                final long noProgressForMs = nowMs - readyStallNoProgressSinceMs;
                // Stalls shorter than 11 s are tolerated. For example, with no progress since
                // 20,000 ms and a tick at 29,500 ms, 9,500 ms have passed and no action is taken
                // yet.
                if (noProgressForMs < 11000L) {
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // During the manual-switch stabilization window the stall is reported to the
                // quality controller instead of escalating here, so a freshly chosen quality is
                // not retried or downgraded over the user.
                if (manualQuality() != null && manualQuality().isInStabilizationWindow()) {
                    manualQuality().onReadyStallDetected();
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // Escalation order is one light retry, then one downgrade request, each restarting
                // the no-progress clock. With the 11 s threshold and 1.5 s ticks, a retry lands
                // after about 11-12.5 s of no progress and a downgrade about 11 s later. After
                // both, the watchdog only keeps polling.
                if (!readyStallDidRetry) {
                    readyStallDidRetry = true;
                    readyStallNoProgressSinceMs = nowMs;
                    Log.w("CanaisFragment", "⚠️ Watchdog READY-stall (~" + (noProgressForMs / 1000) + "s) -> retry leve");
                    retryPlayback(currentPlaying, true);
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                if (!readyStallDidDowngrade) {
                    readyStallDidDowngrade = true;
                    readyStallNoProgressSinceMs = nowMs;
                    Log.w("CanaisFragment", "⚠️ Watchdog READY-stall persistente -> downgrade via LiveRecoveryController");
                    try {
                        liveRecovery().onReadyStallDowngradeRequested("ready_stall", nowMs);
                    } catch (Exception e) {
                        Log.w("CanaisFragment", "Erro ao solicitar downgrade por READY-stall", e);
                    }
                }

                bufferingTimeoutHandler.postDelayed(this, 1500L);
            }
        };

        bufferingTimeoutHandler.postDelayed(readyStallWatchdogRunnable, 1500L);
    }

    /**
     * Removing the callback and nulling the runnable lets startReadyStallWatchdog start a fresh
     * loop. All stall fields go back to their initial values.
     */
    private void stopReadyStallWatchdog() {
        if (readyStallWatchdogRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(readyStallWatchdogRunnable);
            readyStallWatchdogRunnable = null;
        }
        readyStallChannel = null;
        readyStallNoProgressSinceMs = 0L;
        readyStallLastPositionMs = 0L;
        readyStallDidRetry = false;
        readyStallDidDowngrade = false;
    }

    /**
     * The full list is checked first, so variants are searched across every channel whenever it is
     * loaded, not just the selected category.
     */
    private List<ContentItem> getCurrentCategoryChannels() {
        // Prefere a lista completa; depois a categoria selecionada; por fim os canais exibidos.
        if (todosCanais != null && !todosCanais.isEmpty()) {
            return todosCanais;
        }
        if (categoriaSelecionada != null && canaisPorCategoria != null) {
            List<ContentItem> categoryChannels = canaisPorCategoria.get(categoriaSelecionada);
            if (categoryChannels != null && !categoryChannels.isEmpty()) {
                return categoryChannels;
            }
        }
        if (displayedChannels != null && !displayedChannels.isEmpty()) {
            return displayedChannels;
        }
        return Collections.emptyList();
    }

    /**
     * The order of checks matters because "FHD" and "UHD" both contain "HD". Any token containing
     * "FULL" maps to 3. Unknown or null input gives 0, which findChannelVariantForQuality rejects.
     */
    private int mapQualityTokenToLevel(String qualityToken) {
        if (qualityToken == null) return 0;
        String q = qualityToken.toUpperCase();
        if (q.contains("UHD") || q.contains("4K")) return 4;
        if (q.contains("FHD") || q.contains("FULL")) return 3;
        if (q.contains("HD")) return 2;
        if (q.contains("SD")) return 1;
        return 0;
    }

    /**
     * The same ordering applies here. For example, "ESPN FHD" returns 3 and never reaches the
     * plain HD check.
     */
    private int detectQualityFromTitle(String title) {
        if (title == null) return 0;
        String upper = title.toUpperCase();
        if (upper.contains("UHD") || upper.contains("4K") || upper.contains("2160P")) return 4;
        if (upper.contains("FHD") || upper.contains("FULL HD") || upper.contains("1080P")) return 3;
        if (upper.contains("HD") || upper.contains("720P")) return 2;
        if (upper.contains("SD") || upper.contains("480P")) return 1;
        return 0;
    }

    /**
     * Quality words and bracket or dash characters become spaces, and whitespace is collapsed. For
     * example, "ESPN [FHD]" and "ESPN HD" both normalize to "ESPN", which lets them match as
     * variants.
     */
    private String normalizeBaseChannelName(String title) {
        if (title == null) return "";
        String normalized = title.toUpperCase();
        normalized = QUALITY_TOKEN_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = normalized.replaceAll("[\\[\\](){}_\\-]", " ");
        normalized = QUALITY_CLEANUP_PATTERN.matcher(normalized).replaceAll(" ").trim();
        return normalized;
    }

    private ContentItem findChannelVariantForQuality(int qualityLevel) {
        if (currentPlaying == null || qualityLevel == 0) {
            return null;
        }

        List<ContentItem> channels = getCurrentCategoryChannels();
        if (channels.isEmpty()) {
            return null;
        }

        String baseTitle = normalizeBaseChannelName(currentPlaying.getTitle());
        if (baseTitle.isEmpty()) {
            return null;
        }

        for (ContentItem item : channels) {
            if (item == null || item.getTitle() == null || item.getUrl() == null) continue;
            String baseName = normalizeBaseChannelName(item.getTitle());
            if (!baseTitle.equals(baseName)) continue;
            int detectedQuality = detectQualityFromTitle(item.getTitle());
            // The currently playing URL is excluded, so the current stream is never returned as
            // its own variant. The first match in list order wins.
            if (detectedQuality == qualityLevel && !item.getUrl().equals(currentPlaying.getUrl())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Atualiza a visibilidade dos botões de qualidade (UHD, FHD, HD, SD) com base no canal atual.
     * Check if current channel has variants in each quality and show/hide buttons.
     */
    private void updateQualityButtonsVisibility() {
        // With nothing playing, no channels, or an empty base name, the buttons keep their
        // previous visibility and are not hidden.
        if (currentPlaying == null) return;
        List<ContentItem> channels = getCurrentCategoryChannels();
        if (channels.isEmpty()) return;

        // Variants are found by normalized base title within the current category only. Quality
        // levels 4, 3, 2 and 1 map to the UHD, FHD, HD and SD buttons. Any other level shows no
        // button.
        String currentBaseName = normalizeBaseChannelName(currentPlaying.getTitle());
        if (currentBaseName.isEmpty()) return;

        boolean hasUhd = false;
        boolean hasFhd = false;
        boolean hasHd = false;
        boolean hasSd = false;

        // Search in current category list for variants of the same base name
        for (ContentItem ch : channels) {
            if (ch == null || ch.getTitle() == null) continue;
            String base = normalizeBaseChannelName(ch.getTitle());
            if (!currentBaseName.equals(base)) continue;

            int qLevel = detectQualityFromTitle(ch.getTitle());
            if (qLevel == 4) hasUhd = true;
            else if (qLevel == 3) hasFhd = true;
            else if (qLevel == 2) hasHd = true;
            else if (qLevel == 1) hasSd = true;
        }

        if (tvQualityUHD != null) tvQualityUHD.setVisibility(hasUhd ? View.VISIBLE : View.GONE);
        if (tvQualityFHD != null) tvQualityFHD.setVisibility(hasFhd ? View.VISIBLE : View.GONE);
        if (tvQualityHD != null) tvQualityHD.setVisibility(hasHd ? View.VISIBLE : View.GONE);
        if (tvQualitySD != null) tvQualitySD.setVisibility(hasSd ? View.VISIBLE : View.GONE);
    }

    private void setupPesquisa() {
        View v = getView();
        if (v == null) return;

        etSearchCanais = v.findViewById(R.id.et_search_canais);
        if (etSearchCanais == null) return;

        searchDebouncer = new SearchDebouncer(300L);

        etSearchCanais.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                queryBusca = query;

                // Focus is taken back right away and again after the debounce, because list
                // updates during search can move D-pad focus away from the field.
                if (etSearchCanais != null && !etSearchCanais.hasFocus()) {
                    etSearchCanais.requestFocus();
                }
                // Typing any query forces the All Channels selection, so search always runs over
                // the whole catalog, not only the current category.
                if (!query.isEmpty() && !isAllChannelsCategory(categoriaSelecionada)) {
                    categoriaSelecionada = getAllChannelsSelectedCategory();
                    if (adapterCategorias != null) {
                        adapterCategorias.setSelectedCategory(getAllChannelsSelectedCategory());
                    }
                }

                searchDebouncer.debounce(() -> {
                    if (etSearchCanais != null && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            if (etSearchCanais != null && !etSearchCanais.hasFocus()) {
                                etSearchCanais.requestFocus();
                            }
                        });
                    }
                    // The query captured at keystroke time is passed on. With a 300 ms debounce,
                    // only the last of a fast burst of keystrokes is expected to filter.
                    filtrarCanais(query);
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // On key down, D-pad down goes to the category list and D-pad right goes to the first
        // channel. Both are consumed, and other keys keep their default handling.
        etSearchCanais.setOnKeyListener((v2, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (recyclerViewCategorias != null) {
                        recyclerViewCategorias.requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusFirstVisibleChannel();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Mostra os canais favoritos na lista central.
     */
    private void mostrarFavoritos() {
        categoriaSelecionada = "Favoritos";
        updateChannelsPanelTitle(categoriaSelecionada);
        adapterCategorias.setSelectedCategory(categoriaSelecionada);

        // Se já temos dados, mostrar favoritos imediatamente (sem loading)
        if (dataLoaded && todosCanais != null && !todosCanais.isEmpty()) {
            FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
            List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosCanais, "channel");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    adapterCanais.updateList(favoritos);
                    scheduleFocusFirstChannel();
                });
            }
        } else {
            // Se não temos dados ainda, mostrar loading e aguardar
            showLoading(true);
        }
    }

    /** Ordena as categorias pela ordem da API; categorias prioritárias vão para o topo. */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> normalCategories,
            List<ContentItem> adultCategories,
            List<String> categoryOrder) {

        // Without an API order, both groups are sorted case-insensitively by title. Adult
        // categories always follow normal ones before the priority pass.
        if (categoryOrder == null || categoryOrder.isEmpty()) {
            Collections.sort(normalCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });
            Collections.sort(adultCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });
            List<ContentItem> fallbackOrdered = new ArrayList<>();
            fallbackOrdered.addAll(normalCategories);
            fallbackOrdered.addAll(adultCategories);
            // Priority-first reorder
            List<ContentItem> pTop = new ArrayList<>();
            List<ContentItem> pRest = new ArrayList<>();
            for (ContentItem ci : fallbackOrdered) {
                if (ci != null && XtreamDataManager.isPriorityCategory(ci.getTitle())) {
                    pTop.add(ci);
                } else {
                    pRest.add(ci);
                }
            }
            pTop.addAll(pRest);
            return pTop;
        }

        Map<String, ContentItem> normalByTitle = new HashMap<>();
        for (ContentItem item : normalCategories) {
            // Titles map one item each, so two categories with the same title (or two null titles,
            // both keyed "") leave only the last one.
            normalByTitle.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        Map<String, ContentItem> adultByTitle = new HashMap<>();
        for (ContentItem item : adultCategories) {
            adultByTitle.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedNormal = new ArrayList<>();
        // The API order is matched by exact title. An entry is removed on match, so a duplicate
        // name in categoryOrder places its category only once. Adult titles named in the API order
        // join the ordered block at that position.
        for (String categoryName : categoryOrder) {
            ContentItem item = normalByTitle.remove(categoryName);
            if (item != null) {
                orderedNormal.add(item);
            } else {
                item = adultByTitle.remove(categoryName);
                if (item != null) {
                    orderedNormal.add(item);
                }
            }
        }

        // Categories the API did not list keep the same normal-then-adult split and are sorted
        // alphabetically after the ordered ones.
        List<ContentItem> remainingNormal = new ArrayList<>(normalByTitle.values());
        List<ContentItem> remainingAdult = new ArrayList<>(adultByTitle.values());
        Collections.sort(remainingNormal, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        Collections.sort(remainingAdult, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        orderedNormal.addAll(remainingNormal);
        orderedNormal.addAll(remainingAdult);
        // Priority categories first, remaining preserved
        List<ContentItem> pTop = new ArrayList<>();
        List<ContentItem> pRest = new ArrayList<>();
        for (ContentItem ci : orderedNormal) {
            if (ci != null && XtreamDataManager.isPriorityCategory(ci.getTitle())) {
                pTop.add(ci);
            } else {
                pRest.add(ci);
            }
        }
        pTop.addAll(pRest);
        return pTop;
    }

    private void refreshCategoriasAfterFavoritesChange() {
        if (adapterCategorias == null || canaisPorCategoria.isEmpty() || getActivity() == null) {
            return;
        }

        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosCanais, "channel");

        List<ContentItem> categoriasComCount = new ArrayList<>();
        List<ContentItem> categoriasNormais = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();

        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String categoryName = entry.getKey();
            if (isFixedChannelsCategory(categoryName) || isLegacyAllChannelsCategoryLabel(categoryName)) {
                continue;
            }

            ContentItem category = new ContentItem();
            category.setTitle(categoryName);
            category.setType("category");
            // The channel count is carried in the description field for the category row to
            // display.
            category.setDescription(String.valueOf(entry.getValue().size()));
            if (isAdultCategory(categoryName)) {
                categoriasAdultas.add(category);
            } else {
                categoriasNormais.add(category);
            }
        }

        // Obter ordem das APIs
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                apiCategoryOrder = dataManager.getLiveCategoryOrder();
            }
        }

        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(
                categoriasNormais, categoriasAdultas, apiCategoryOrder);

        for (ContentItem category : categoriasOrdenadas) {
            if (category == null || category.getTitle() == null) {
                continue;
            }
            List<ContentItem> lista = canaisPorCategoria.get(category.getTitle());
            if (lista != null) {
                lista.size();
            }
        }

        ContentItem recentesCategoria = new ContentItem();
        recentesCategoria.setTitle("Recentes");
        recentesCategoria.setType("category");
        recentesCategoria.setDescription(String.valueOf(recentesCanais.size()));
        recentesCategoria.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categoriasComCount.add(recentesCategoria);

        categoriasComCount.addAll(categoriasOrdenadas);

        getActivity().runOnUiThread(() -> {
            adapterCategorias.updateList(dedupeCategoriesByTitle(categoriasComCount));

            // If Favoritos was selected and the last favorite was removed, the selection falls
            // back to All Channels so the panel is not left empty.
            if ("Favoritos".equals(categoriaSelecionada) && favoritos.isEmpty()) {
                mostrarTodosCanais();
            } else if (categoriaSelecionada != null) {
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
            }
        });
    }

    /**
     * Mostra todos os canais na lista da direita.
     */
    private void mostrarTodosCanais() {
        // Returns early only when All Channels is already shown with rows and no page load is
        // running. This avoids resetting scroll and focus when the same category is chosen again.
        if (isAllChannelsCategory(categoriaSelecionada) && !displayedChannels.isEmpty() && !isLoadingMore
                && adapterCanais != null && adapterCanais.getItemCount() > 0) {
            return;
        }
        categoriaSelecionada = getAllChannelsSelectedCategory();
        updateChannelsPanelTitle(categoriaSelecionada);
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }
        refreshAllChannelsBucketFromCategories();
        List<ContentItem> allChannels = canaisPorCategoria.get("Todos Canais");
        if (allChannels != null && !allChannels.isEmpty()) {
            displayedChannels.clear();
            loadMoreChannelsForCategory(allChannels);
        } else {
            // Mantém a lista atual enquanto ainda há carregamento em andamento
            if (!displayedChannels.isEmpty() && (isHydratingChannels || isLoadingMore || isLoadingChannelPage)) {
                return;
            }
            displayedChannels.clear();
            adapterCanais.updateList(new ArrayList<>());
        }
    }

    /**
     * Mostra os canais recentes na lista da direita.
     */
    private void mostrarRecentesCanais() {
        categoriaSelecionada = getRecentChannelsSelectedCategory();
        updateChannelsPanelTitle(categoriaSelecionada);
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        List<ContentItem> recentes = canaisPorCategoria.get("Recentes");
        if (recentes == null) {
            recentes = new ArrayList<>();
        }
        displayedChannels.clear();
        loadMoreChannelsForCategory(recentes);
    }

    private void refreshAllChannelsBucketFromCategories() {
        List<ContentItem> mergedAll = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();

        for (ContentItem channel : new ArrayList<>(todosCanais)) {
            appendChannelToAllAggregate(mergedAll, seenKeys, channel);
        }

        // Fixed and legacy "all" buckets are skipped so the aggregate never re-ingests itself or
        // Recentes/Favoritos.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
            String categoryName = entry.getKey();
            if (categoryName == null
                    || isFixedChannelsCategory(categoryName)
                    || isLegacyAllChannelsCategoryLabel(categoryName)) {
                continue;
            }
            List<ContentItem> categoryChannels = entry.getValue();
            if (categoryChannels == null || categoryChannels.isEmpty()) {
                continue;
            }
            for (ContentItem channel : new ArrayList<>(categoryChannels)) {
                appendChannelToAllAggregate(mergedAll, seenKeys, channel);
            }
        }

        todosCanais.clear();
        todosCanais.addAll(mergedAll);
        canaisPorCategoria.put("Todos Canais", todosCanais);
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        // Recentes is rebuilt from the freshly merged catalog and re-registered under its fixed
        // key, so mostrarRecentesCanais and the category counts see the same list object that was
        // just updated.
        canaisPorCategoria.put("Recentes", recentesCanais);
        todosCanaisCacheado = !todosCanais.isEmpty();
        cachedTodosCanaisFiltrados = todosCanais;
        cachedTodosCanaisFonteRef = todosCanais;
        // The cache is keyed on list identity plus size. A later in-place edit that keeps the size
        // (e.g. replacing one channel) will not invalidate it; only a size change or a different
        // list reference does.
        cachedTodosCanaisFonteSize = todosCanais.size();
    }

    private void appendChannelToAllAggregate(List<ContentItem> target, Set<String> seenKeys, ContentItem channel) {
        if (channel == null || isAdultContent(channel)) {
            return;
        }
        // Set.add returns false for a key already seen, so only the first channel per dedupe key
        // is kept and the original order is preserved.
        if (seenKeys.add(buildAllChannelsDedupeKey(channel))) {
            target.add(channel);
        }
    }

    /**
     * Keys are tried from most to least specific: stable identity, then id, then url, then title
     * plus group. Prefixes keep an id and a url with equal text from colliding. Example: id " 42 "
     * becomes "id:42".
     */
    private String buildAllChannelsDedupeKey(ContentItem channel) {
        if (channel == null) {
            return "null";
        }
        String identity = getChannelStableIdentity(channel);
        if (identity != null && !identity.trim().isEmpty()) {
            return identity.trim();
        }
        String channelId = channel.getId();
        if (channelId != null && !channelId.trim().isEmpty()) {
            return "id:" + channelId.trim();
        }
        String channelUrl = channel.getUrl();
        if (channelUrl != null && !channelUrl.trim().isEmpty()) {
            return "url:" + channelUrl.trim();
        }
        String title = channel.getTitle() != null ? channel.getTitle().trim() : "";
        String group = channel.getGroup() != null ? channel.getGroup().trim() : "";
        // Two untitled, ungrouped channels both get "fallback:|" and collapse into one entry.
        return "fallback:" + title + "|" + group;
    }

    /**
     * Reutiliza a lista filtrada (sem conteúdo adulto) enquanto a fonte for a mesma
     * e o tamanho não mudar.
     */
    private List<ContentItem> getTodosCanaisFiltradosCached(List<ContentItem> fonte) {
        // A null or empty source resets the cache to a new empty list. It records size 0 even when
        // fonte is null, so a later null source still rebuilds instead of matching.
        if (fonte == null || fonte.isEmpty()) {
            cachedTodosCanaisFiltrados = new ArrayList<>();
            cachedTodosCanaisFonteRef = fonte;
            cachedTodosCanaisFonteSize = 0;
            return cachedTodosCanaisFiltrados;
        }
        int sz = fonte.size();
        // A hit needs the same list reference and the same size. Equal contents in a different
        // list object always rebuild.
        if (cachedTodosCanaisFiltrados != null
                && cachedTodosCanaisFonteRef == fonte
                && cachedTodosCanaisFonteSize == sz) {
            return cachedTodosCanaisFiltrados;
        }
        List<ContentItem> o = new ArrayList<>(sz);
        for (ContentItem c : fonte) {
            if (!isAdultContent(c)) {
                o.add(c);
            }
        }
        cachedTodosCanaisFiltrados = o;
        cachedTodosCanaisFonteRef = fonte;
        cachedTodosCanaisFonteSize = sz;
        return cachedTodosCanaisFiltrados;
    }

    /**
     * Loads the channel list from the XtreamDataManager memory cache on the background executor
     * and rebuilds the categories. Every exit path, including an empty cache, an error or a
     * rejected task, ends by hiding the loading indicator while the activity is still alive.
     */
    private void loadChannelsFromCache() {
        // Garantir que o backgroundExecutor está disponível
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        Context ctx = getContext();
        if (ctx == null) {
            Log.w("CanaisFragment", "loadChannelsFromCache abortado: contexto nulo");
            return;
        }
        // The background task only uses the application context, which outlives this fragment, so
        // it does not hold on to the fragment's context.
        Context appCtx = ctx.getApplicationContext();
        try {
            backgroundExecutor.execute(() -> {
                try {
                    XtreamDataManager xtreamManager = XtreamDataManager.getInstance(appCtx);

                    // Canais já carregados em memória
                    List<ContentItem> cachedChannels = xtreamManager.getChannelsDomainCache();

                    // Se não há dados, não há nada para carregar
                    if (cachedChannels == null || cachedChannels.isEmpty()) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> showLoading(false));
                        }
                        return;
                    }

                    // Criar cópia da lista (sem itens nulos) antes de processar
                    List<ContentItem> safeChannelsList = new ArrayList<>();
                    for (ContentItem channel : cachedChannels) {
                        if (channel != null) {
                            safeChannelsList.add(channel);
                        }
                    }

                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // Limpar dados anteriores (nesta thread, antes de agrupar: um post na UI chegaria depois)
                    canaisPorCategoria.clear();
                    todosCanais.clear();
                    todosCanais.addAll(safeChannelsList);

                    // Only when some group is a bare numeric ID is the live category list fetched
                    // to turn IDs into names; otherwise the groups are already names and are
                    // grouped directly.
                    if (!needsLiveCategoryMapping(safeChannelsList)) {
                        processCanaisIntoCategorias(safeChannelsList);
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        }
                        return;
                    }

                    // Obter mapeamento de IDs para nomes de categorias via getLiveCategories()
                    XtreamCodesService xtreamService = xtreamManager != null ? xtreamManager.getXtreamService() : null;
                    if (xtreamService != null) {
                        xtreamService.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                            @Override
                            public void onSuccess(java.util.List<XtreamCodesService.Category> categories) {
                                // Mapear: criar map categoryId → categoryName
                                Map<String, String> categoryIdToName = new HashMap<>();
                                for (XtreamCodesService.Category cat : categories) {
                                    categoryIdToName.put(cat.id, cat.name);
                                }

                                // Verificar se já está processando
                                if (isProcessingChannels) {
                                    return;
                                }
                                isProcessingChannels = true;

                                try {
                                    // Usar dados já copiados
                                    List<ContentItem> safeChannelsListForProcessing = new ArrayList<>(safeChannelsList);

                                    // Processar canais mapeando categoryIds para categoryNames
                                    Map<String, List<ContentItem>> categoriesForSwap = new HashMap<>();
                                    int mapped = 0;
                                    int unmapped = 0;
                                    for (ContentItem channel : safeChannelsListForProcessing) {
                                        String categoryId = channel.getGroup() != null ? channel.getGroup() : "";
                                        String categoryName;

                                        // Groups shaped like "12|Esportes" keep the part after the
                                        // first bar, so "12|Esportes" becomes "Esportes". "abc|"
                                        // splits into one part and stays unchanged, and an empty
                                        // group becomes "Geral".
                                        if (categoryId.contains("|")) {
                                            String[] parts = categoryId.split("\\|");
                                            categoryId = parts.length > 1 ? parts[1] : categoryId;
                                        } else if (categoryId.isEmpty()) {
                                            categoryId = "Geral";
                                        }
                                        categoryId = categoryId.trim();

                                        // A purely numeric group is looked up by ID. An ID missing
                                        // from the server list falls back to "Geral", so unknown
                                        // IDs never show up as their own category.
                                        if (categoryId.matches("\\d+")) {
                                            // É um ID numérico: mapear para nome oficial
                                            if (categoryIdToName.containsKey(categoryId)) {
                                                categoryName = categoryIdToName.get(categoryId);
                                                // The channel object itself is updated, so the
                                                // resolved name stays on the item for later passes
                                                // and displays.
                                                channel.setGroup(categoryName);
                                                mapped++;
                                            } else {
                                                categoryName = "Geral";
                                                channel.setGroup("Geral");
                                                unmapped++;
                                            }
                                        } else {
                                            categoryName = categoryId;
                                            // Resolver categoria por nome (Xtream normalmente fornece nome)
                                            if (categoryIdToName.containsKey(categoryName)) {
                                                String mappedName = categoryIdToName.get(categoryName);
                                                if (!categoryName.equals(mappedName)) {
                                                    channel.setGroup(mappedName);
                                                    categoryName = mappedName;
                                                    mapped++;
                                                }
                                            }
                                        }

                                        // Channels are grouped into a fresh map first and swapped
                                        // into canaisPorCategoria in one step on the UI thread, so
                                        // the sidebar never sees a half-built map.
                                        categoriesForSwap.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(channel);
                                    }

                                    final Map<String, List<ContentItem>> finalCategories = categoriesForSwap;
                                    final Map<String, String> finalMap = categoryIdToName;

                                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> {
                                            // Checked again because the fragment can be detached
                                            // between posting this runnable and running it; the
                                            // processing flag must still be cleared in that case.
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                isProcessingChannels = false;
                                                return;
                                            }

                                            categoryIdToNameMap.clear();
                                            categoryIdToNameMap.putAll(finalMap);

                                            canaisPorCategoria.clear();
                                            canaisPorCategoria.putAll(finalCategories);

                                            processCategoriesAndUpdateUI();
                                            showLoading(false);
                                            isProcessingChannels = false;
                                        });
                                    } else {
                                        isProcessingChannels = false;
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            getActivity().runOnUiThread(() -> showLoading(false));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("CanaisFragment", "Erro ao processar canais", e);
                                    isProcessingChannels = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> showLoading(false));
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Em caso de erro: usar dados brutos e tentar continuar
                                processCanaisIntoCategorias(safeChannelsList);
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        showLoading(false);
                                    });
                                } else {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> showLoading(false));
                                    }
                                }
                            }
                        });
                    } else {
                        // Sem XtreamCodesService: usar dados como estão
                        processCanaisIntoCategorias(safeChannelsList);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(() -> showLoading(false));
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("CanaisFragment", "Erro ao carregar canais do cache", e);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> showLoading(false));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e("CanaisFragment", "Erro: Executor rejeitado ao carregar canais do cache", e);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> showLoading(false));
            }
            // Recriar executor e tentar novamente
            backgroundExecutor = Executors.newSingleThreadExecutor();
            // Tentar novamente após recriar o executor
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> showLoading(true));
                }
                backgroundExecutor.execute(() -> {
                    try {
                        Context retryCtx = getContext();
                        if (retryCtx == null) {
                            Log.w("CanaisFragment", "Retry de loadChannelsFromCache abortado: contexto nulo");
                            return;
                        }
                        XtreamDataManager xtreamManager = XtreamDataManager.getInstance(retryCtx.getApplicationContext());
                        List<ContentItem> cachedChannels = xtreamManager.getChannelsDomainCache();

                        if (cachedChannels == null || cachedChannels.isEmpty()) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(() -> showLoading(false));
                            }
                            return;
                        }

                        // Criar cópia da lista (sem itens nulos)
                        List<ContentItem> safeChannelsList = new ArrayList<>();
                        for (ContentItem channel : cachedChannels) {
                            if (channel != null) {
                                safeChannelsList.add(channel);
                            }
                        }

                        processCanaisIntoCategorias(safeChannelsList);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                canaisPorCategoria.clear();
                                todosCanais.clear();
                                todosCanais.addAll(safeChannelsList);
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("CanaisFragment", "Erro ao processar canais no retry", ex);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> showLoading(false));
                        }
                    }
                });
            } catch (Exception retryEx) {
                Log.e("CanaisFragment", "Erro ao tentar recarregar após RejectedExecutionException", retryEx);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> showLoading(false));
                }
            }
        }
    }

    private void processCanaisIntoCategorias(List<ContentItem> canais) {
        canaisPorCategoria.clear();

        // Usar lista temporária para o cache (será trocado depois)
        List<ContentItem> todosCanaisNovo = new ArrayList<>();

        for (ContentItem canal : canais) {
            // Corrigir lógica de categoria para remover IDs numéricos
            String categoryId = canal.getGroup() != null ? canal.getGroup() : "";
            String categoria;

            // Extrair nome da categoria se contiver "|"
            if (categoryId.contains("|")) {
                String[] parts = categoryId.split("\\|");
                // Same rule as the live mapping: take the text after the first bar, or keep the
                // whole trimmed group when there is nothing after it.
                categoria = parts.length > 1 ? parts[1].trim() : categoryId.trim();
            } else if (!categoryId.isEmpty()) {
                categoria = categoryId.trim();
            } else {
                categoria = "Geral";
            }

            // Validar se é um ID numérico antes de usar como chave
            if (categoria.matches("\\d+")) {
                // É apenas um número - tentar mapear para nome usando map dinâmico
                if (this.categoryIdToNameMap.containsKey(categoria)) {
                    categoria = this.categoryIdToNameMap.get(categoria);
                    canal.setGroup(categoria); // Atualizar o próprio canal
                } else {
                    // Não encontrou mapeamento, usar "Geral"
                    categoria = "Geral";
                    canal.setGroup("Geral");
                }
            } else {
                if (this.categoryIdToNameMap.containsKey(categoria)) {
                    String mapped = this.categoryIdToNameMap.get(categoria);
                    if (!categoria.equals(mapped)) {
                        canal.setGroup(mapped);
                        categoria = mapped;
                    }
                }
            }

            // Adicionar à categoria
            canaisPorCategoria.computeIfAbsent(categoria, k -> new ArrayList<>()).add(canal);

            // Adicionar ao cache "Todos" (apenas não-adultos) em lista temporária
            if (!isAdultContent(canal)) {
                todosCanaisNovo.add(canal);
            }
        }

        // Substituir lista de todosCanais de uma vez
        todosCanais.clear();
        todosCanais.addAll(todosCanaisNovo);

        // Atualizar cache principal
        canaisPorCategoria.put("Todos Canais", todosCanais);

        // Atualizar lista de recentes a partir do catálogo atual
        updateRecentChannelsFromCurrentCatalog(todosCanais);

        // "Recentes" is always present in the map, even when it is empty, so lookups by that name
        // always find a list.
        canaisPorCategoria.put("Recentes", recentesCanais);

        // Sempre adicionar "Recentes" ao Map (mesmo vazia)
        canaisPorCategoria.put("Recentes", recentesCanais);

        // Marcar como cacheado
        todosCanaisCacheado = true;
    }

    /**
     * Samples at most the first 120 channels and returns true at the first group that, after the
     * bar rule and trimming, is only digits. Null or blank groups are ignored, and an empty or
     * null list never needs mapping.
     */
    private boolean needsLiveCategoryMapping(List<ContentItem> canais) {
        if (canais == null || canais.isEmpty()) return false;
        int sampleLimit = Math.min(canais.size(), 120);
        for (int i = 0; i < sampleLimit; i++) {
            ContentItem channel = canais.get(i);
            if (channel == null) continue;
            String group = channel.getGroup();
            if (group == null || group.trim().isEmpty()) continue;
            String normalizedGroup;
            if (group.contains("|")) {
                String[] parts = group.split("\\|");
                normalizedGroup = (parts.length > 1 ? parts[1] : group).trim();
            } else {
                normalizedGroup = group.trim();
            }
            if (normalizedGroup.matches("\\d+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the sidebar list: "Recentes" first, then non-adult and adult categories ordered by
     * the API category order, then publishes it and restores the selected category on the UI
     * thread.
     */
    private void processCategoriesAndUpdateUI() {
        List<ContentItem> categorias = new ArrayList<>();

        // Buscar a ordem original da API XTREAM
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager xtreamManager = XtreamDataManager.getInstance(getContext());
            if (xtreamManager != null) {
                apiCategoryOrder = xtreamManager.getLiveCategoryOrder();
            }
        }

        // Separar categorias adultas de não-adultas ANTES de ordenar
        List<ContentItem> categoriasSemAdulto = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();
        Set<String> categoriasPresentes = new HashSet<>();

        // Primeiro passo: processar categorias do mapa atual
        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String nomeCategoria = entry.getKey();
            if (isFixedChannelsCategory(nomeCategoria)) continue;
            if (isLegacyAllChannelsCategoryLabel(nomeCategoria)) continue;

            ContentItem catItem = new ContentItem();
            catItem.setTitle(nomeCategoria);
            catItem.setType("category");
            catItem.setDescription(String.valueOf(entry.getValue().size()));

            // The lower-cased key with Locale.ROOT lets the hydration pass below skip names that
            // differ only in case or surrounding spaces.
            String categoryKey = nomeCategoria.trim().toLowerCase(Locale.ROOT);
            categoriasPresentes.add(categoryKey);

            // SEPARAR adultos de não-adultos
            if (isAdultCategory(nomeCategoria)) {
                categoriasAdultas.add(catItem);
            } else {
                categoriasSemAdulto.add(catItem);
            }
        }

        // Segundo passo: quando hidratando, incluir categorias do catálogo oficial que ainda não estão no mapa
        if (isHydratingChannels && categoryIdToNameMap != null && !categoryIdToNameMap.isEmpty()) {
            for (String name : categoryIdToNameMap.values()) {
                if (name == null) continue;
                String key = name.trim().toLowerCase(Locale.ROOT);
                if (key.isEmpty() || categoriasPresentes.contains(key)) continue;
                if (isLegacyAllChannelsCategoryLabel(name)) continue;
                ContentItem catItem = new ContentItem();
                catItem.setTitle(name);
                catItem.setType("category");
                catItem.setDescription("0");
                if (isAdultCategory(name)) {
                    categoriasAdultas.add(catItem);
                } else {
                    categoriasSemAdulto.add(catItem);
                }
                categoriasPresentes.add(key);
            }
        }

        // DEPOIS de separar, ordenar cada grupo pela ordem da API (preservar posição das adultas)
        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(categoriasSemAdulto, categoriasAdultas, apiCategoryOrder);

        // Categoria com pelo menos 40 canais conta como pronta
        int xtreamCategoriesReady = 0;
        int xtreamCategoriesLoading = 0;
        for (ContentItem cat : categoriasOrdenadas) {
            if (cat == null || cat.getTitle() == null) continue;
            List<ContentItem> items = canaisPorCategoria.get(cat.getTitle());
            if (items != null && items.size() >= 40) {
                xtreamCategoriesReady++;
            } else {
                xtreamCategoriesLoading++;
            }
        }

        // Adicionar "Recentes" NO INÍCIO da lista
        // Usar categoria fixa Recentes independentemente dos itens
        ContentItem recentItem = new ContentItem();
        recentItem.setTitle("Recentes");
        recentItem.setType("category");
        recentItem.setDescription(String.valueOf(recentesCanais.size()));
        recentItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categorias.add(recentItem);


        Context ctx = getContext();
        if (ctx == null) {
            Log.w("CanaisFragment", "processCategoriesAndUpdateUI abortado: contexto nulo");
            return;
        }
        Context appCtx = ctx.getApplicationContext();

        // Adicionar categorias já ordenadas pela API
        categorias.addAll(categoriasOrdenadas);

        // Quantidade de itens de referência: categoria selecionada ou, se vazia, a maior categoria do mapa
        int seedItems = 0;
        if (categoriaSelecionada != null) {
            List<ContentItem> selectedItems = canaisPorCategoria.get(categoriaSelecionada);
            if (selectedItems != null) {
                seedItems = selectedItems.size();
            }
        }
        if (seedItems <= 0 && canaisPorCategoria != null && !canaisPorCategoria.isEmpty()) {
            for (List<ContentItem> items : canaisPorCategoria.values()) {
                int itemCount = items != null ? items.size() : 0;
                if (itemCount > seedItems) {
                    seedItems = itemCount;
                }
            }
        }

        // fetchCompleted is taken from the map-based counts, before the repository figures below
        // may replace them.
        boolean fetchCompleted = xtreamCategoriesLoading == 0;

        // Sem categorias prontas no mapa: usar a contagem de páginas prontas do repositório
        if (xtreamCategoriesReady == 0 && seedItems > 0) {
            try {
                String accountKey = resolveAccountKey(appCtx);
                CatalogRepository catalogRepository = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                if (catalogRepository != null && accountKey != null && !accountKey.isEmpty()) {
                    int readyPages = catalogRepository.countCategoryPageReady(accountKey, "LIVE");
                    if (readyPages > 0) {
                        xtreamCategoriesLoading = Math.max(0, categoriasOrdenadas.size() - readyPages);
                        xtreamCategoriesReady = readyPages;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        MigrationFlags.log("DOMAIN_PUBLISH domain=LIVE categories_total=" + categoriasOrdenadas.size()
                + " categories_ready=" + xtreamCategoriesReady
                + " categories_loading=" + xtreamCategoriesLoading
                + " fetchCompleted=" + fetchCompleted
                + " seedItems=" + seedItems
                + " source=categories_map");

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (adapterCategorias != null) {
                    publishCategoriesToAdapter(categorias, "process");
                    if (!categorias.isEmpty()) {
                        // With no selection yet, the all-channels category is chosen; a selection
                        // that vanished from the list falls back to it too, unless it is a pinned
                        // sidebar category.
                        if (categoriaSelecionada == null) {
                            categoriaSelecionada = getAllChannelsSelectedCategory();
                        } else {
                            boolean selectedCategoryStillExists = false;
                            boolean isPinnedSelection = isPinnedSidebarCategory(categoriaSelecionada);
                            for (ContentItem item : categorias) {
                                if (item != null && categoriaSelecionada.equals(item.getTitle())) {
                                    selectedCategoryStillExists = true;
                                    break;
                                }
                            }
                            if (!selectedCategoryStillExists && !isPinnedSelection) {
                                categoriaSelecionada = getAllChannelsSelectedCategory();
                            }
                        }
                        String restoredCategory = resolveRestoredCategoryForDisplay();
                        mostrarCanaisDaCategoria(restoredCategory);
                    }
                }
                showLoading(false);
                dataLoaded = true;
                // dataLoaded is set and the fragment state is cached only after the list has been
                // published on the UI thread.
                FragmentDataCache.save(this);
            });
        }

    }

    /**
     * Rebuilds the sidebar from the current map without refetching. Unlike
     * processCategoriesAndUpdateUI, it adds no zero-count hydration entries and does not touch the
     * selection; it does nothing when the map is empty.
     */
    private void restaurarCategoriasNoAdapter() {
        if (adapterCategorias == null || canaisPorCategoria.isEmpty()) {
            return;
        }
        
        List<ContentItem> categorias = new ArrayList<>();

        // Buscar a ordem original da API XTREAM também na restauração
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager xtreamManager = XtreamDataManager.getInstance(getContext());
            if (xtreamManager != null) {
                apiCategoryOrder = xtreamManager.getLiveCategoryOrder();
            }
        }

        // Separar categorias adultas de não-adultas ANTES de ordenar
        List<ContentItem> categoriasSemAdulto = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();

        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String nomeCategoria = entry.getKey();
            if (isFixedChannelsCategory(nomeCategoria)) continue;
            if (isLegacyAllChannelsCategoryLabel(nomeCategoria)) continue;
            
            ContentItem catItem = new ContentItem();
            catItem.setTitle(nomeCategoria);
            catItem.setType("category");
            catItem.setDescription(String.valueOf(entry.getValue().size()));
            
            // SEPARAR adultos de não-adultos
            if (isAdultCategory(nomeCategoria)) {
                categoriasAdultas.add(catItem);
            } else {
                categoriasSemAdulto.add(catItem);
            }
        }

        // DEPOIS de separar, ordenar cada grupo pela ordem da API (preservar posição das adultas)
        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(categoriasSemAdulto, categoriasAdultas, apiCategoryOrder);

        // Adicionar "Recentes" no início
        ContentItem recentItem = new ContentItem();
        recentItem.setTitle("Recentes");
        recentItem.setType("category");
        recentItem.setDescription(String.valueOf(recentesCanais.size()));
        recentItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categorias.add(recentItem);

        // Adicionar categorias ordenadas (já separadas e usando o grupo ordenado pela API)
        categorias.addAll(categoriasOrdenadas);

        publishCategoriesToAdapter(categorias, "restore");
    }

    /**
     * Publishes the list deduplicated by title. When the adapter already shows items and the
     * title-and-count signature is unchanged, the update is skipped; an empty adapter is always
     * filled.
     */
    private void publishCategoriesToAdapter(List<ContentItem> categorias, String source) {
        if (adapterCategorias == null) return;
        // Se já mostrou algo e o sumário não mudou, evitar publicação redundante.
        // Nunca pular a publicação quando o adapter estiver vazio.
        List<ContentItem> dedupedCategories = dedupeCategoriesByTitle(categorias);
        String sig = buildLiveCategorySignature(dedupedCategories);
        if (adapterCategorias.getItemCount() > 0 && sig.equals(lastPublishedCategorySignature)) {
            return;
        }
        lastPublishedCategorySignature = sig;
        adapterCategorias.updateList(dedupedCategories);
    }

    /**
     * The signature is each title and its count description joined as "title#count;", for example
     * "Recentes#3;Filmes#42;". Any change in order, name or count produces a different string.
     */
    private String buildLiveCategorySignature(List<ContentItem> categorias) {
        StringBuilder sb = new StringBuilder();
        for (ContentItem item : categorias) {
            if (item == null) continue;
            sb.append(item.getTitle() != null ? item.getTitle() : "")
                    .append('#')
                    .append(item.getDescription() != null ? item.getDescription() : "")
                    .append(';');
        }
        return sb.toString();
    }

    /**
     * Routes a category label to its view. Favorites, recents and the all-channels entries have
     * their own loaders. A real category is served from memory, then from the local Room catalog,
     * and only then from an on-demand network load, with a loading state kept while any step is
     * pending.
     */
    private void mostrarCanaisDaCategoria(String categoria) {
        if ("Favoritos".equals(categoria)) {
            mostrarFavoritos();
        } else if (isRecentChannelsCategory(categoria)) {
            mostrarRecentesCanais();
        } else if (isAllChannelsCategory(categoria)) {
            mostrarTodosCanais();
        } else if (isLegacyAllChannelsCategoryLabel(categoria)) {
            // A legacy all-channels label is mapped to the current selection key first, so the
            // category adapter highlights the entry that mostKnown code now expects.
            categoriaSelecionada = getAllChannelsSelectedCategory();
            if (adapterCategorias != null) {
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
            }
            mostrarTodosCanais();
        } else {
            updateChannelsPanelTitle(categoria);
            adapterCategorias.setSelectedCategory(categoria);
            List<ContentItem> canais = canaisPorCategoria.get(categoria);
            int canaisCount = canais != null ? canais.size() : 0;
            // State thresholds are only for the log: 40 or more items counts as READY, 1 to 39 as
            // LOADING, 0 as COLD.
            String coldState = canaisCount >= 40 ? "READY" : (canaisCount > 0 ? "LOADING" : "COLD");
            MigrationFlags.log("CATEGORY_STATE domain=LIVE categoryId=" + categoria
                    + " state=" + coldState + " items=" + canaisCount);

            // On a miss, retries with a normalized key so labels that differ only in form still
            // find the cached list. The match is stored under the requested label, so the next
            // lookup hits directly.
            if ((canais == null || canais.isEmpty()) && categoria != null && !categoria.trim().isEmpty()) {
                String expectedKey = normalizeCategoryLookupKey(categoria);
                // Iterates a snapshot of the entries, so the put below does not modify the map
                // being walked.
                for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
                    String candidateKey = entry.getKey();
                    List<ContentItem> candidateList = entry.getValue();
                    if (candidateList == null || candidateList.isEmpty()) continue;
                    String normalized = normalizeCategoryLookupKey(candidateKey);
                    if (expectedKey.equals(normalized)) {
                        canais = candidateList;
                        canaisPorCategoria.put(categoria, candidateList);
                        break;
                    }
                }
            }

            if (canais != null && !canais.isEmpty()) {
                // A partially filled category may start an on-demand load first, and that load is
                // expected to refresh the list, so the current partial list is not shown.
                if (shouldCompleteCategoryOnDemand(categoria, canais)) {
                    if (tryLoadCategoryChannelsOnDemand(categoria)) {
                        showLoading(true);
                        return;
                    }
                }
                if (queryBusca != null && !queryBusca.trim().isEmpty()
                        && isAllChannelsCategory(categoria)) {
                    filtrarCanais(queryBusca);
                } else {
                    // A search text from another category is cleared before showing a specific
                    // category. Otherwise the box would show a query that no longer filters
                    // anything.
                    if (queryBusca != null && !queryBusca.trim().isEmpty()) {
                        queryBusca = "";
                        if (etSearchCanais != null) etSearchCanais.setText("");
                    }
                    displayedChannels.clear();
                    loadMoreChannelsForCategory(canais);
                }
            } else {
                String categoryId = resolveLiveCategoryId(categoria);
                boolean syncingLive = CatalogSyncManager.isSyncingDomain("LIVE");
                boolean liveCategorySynced = categoryId != null && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId);
                XtreamDataManager xtreamDataManager = getContext() != null
                        ? XtreamDataManager.getInstance(getContext())
                        : null;
                boolean liveGlobalReady = xtreamDataManager != null && xtreamDataManager.isFullCatalogReady();
                int allCanaisSize = todosCanais != null ? todosCanais.size() : 0;
                String missState = "COLD";
                MigrationFlags.log("CATEGORY_STATE domain=LIVE categoryId=" + categoria
                        + " state=" + missState + " items=0 syncActive=" + syncingLive
                        + " categorySynced=" + liveCategorySynced + " globalReady=" + liveGlobalReady);
                // Queries Room off the main thread only when local data is likely present: the
                // full catalog is ready, the background sync has already covered this category, or
                // at least 500 channels are in memory.
                if ((liveGlobalReady || (syncingLive && liveCategorySynced) || allCanaisSize >= 500)
                        && categoryId != null && !categoryId.isEmpty()) {
                    String finalCategoryId = categoryId;
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START domain=LIVE categoryId=" + finalCategoryId);
                    showLoading(true);
                    backgroundExecutor.execute(() -> {
                        try {
                            Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
                            if (ctx == null || !isAdded()) return;
                            String accountKey = resolveAccountKey(ctx);
                            CatalogRepository repo = ((TvOnlinePlusApplication) ctx).getCatalogRepository();
                            if (repo == null || accountKey == null) return;
                            List<ContentItem> filtrados = repo.allItemsByCategory(accountKey, "LIVE", finalCategoryId);
                            // The fragment can be detached while the database query runs, so
                            // attachment is checked again before and inside the UI-thread
                            // callback.
                            if (!isAdded() || getActivity() == null) return;
                            requireActivity().runOnUiThread(() -> {
                                if (!isAdded() || getActivity() == null) return;
                                if (filtrados != null && !filtrados.isEmpty()) {
                                    canaisPorCategoria.put(categoria, filtrados);
                                    Set<String> existingIds = new HashSet<>();
                                    for (ContentItem existing : todosCanais) {
                                        if (existing != null && existing.getId() != null) {
                                            existingIds.add(existing.getId());
                                        }
                                    }
                                    for (ContentItem item : filtrados) {
                                        if (item != null && item.getId() != null && existingIds.add(item.getId())) {
                                            todosCanais.add(item);
                                        }
                                    }
                                    MigrationFlags.log("CATEGORY_ROOM_HIT domain=LIVE categoryId="
                                            + finalCategoryId + " items=" + filtrados.size());
                                    MigrationFlags.log("UI_SWITCH_TO_LOCAL domain=LIVE categoryId="
                                            + finalCategoryId + " items=" + filtrados.size());
                                    logDebug("CanaisFragment", "✅ Injetados " + filtrados.size()
                                            + " itens do Room para '" + categoria + "'");
                                    // Results are only rendered if the user is still on this
                                    // category. Otherwise they just stay cached for later.
                                    if (categoria.equals(categoriaSelecionada)) {
                                        displayedChannels.clear();
                                        loadMoreChannelsForCategory(filtrados);
                                    }
                                    showLoading(false);
                                } else {
                                    MigrationFlags.log("CATEGORY_ROOM_MISS domain=LIVE categoryId="
                                            + finalCategoryId);
                                    // While a sync for this category is still pending, for example
                                    // under rate limiting, a Room recheck is scheduled instead of
                                    // an HTTP request, and the loading state stays on.
                                    if (isLiveCategorySyncPendingState(accountKey, finalCategoryId)) {
                                        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
                                        XtreamCodesService xtreamService = dataManager != null
                                                ? dataManager.getXtreamService()
                                                : null;
                                        XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                                                ? xtreamService.getLiveCatalogRateLimitStatus()
                                                : new XtreamCodesService.CatalogRateLimitStatus(accountKey, "none", false, 0L, 0L, 0, "CanaisFragment", "pending");
                                        MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING"
                                                + " account=" + summarizeAccountForLog(accountKey)
                                                + " serverScope=" + status.serverScope
                                                + " categoryId=" + finalCategoryId
                                                + " retryAfterMs=" + status.retryAfterMs
                                                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                                                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                                                + " source=CanaisFragment"
                                                + " reason=room_miss_before_http");
                                        scheduleLiveRoomRecheckBeforeHttp(accountKey, finalCategoryId, categoria, "CanaisFragment");
                                        showLoading(true);
                                        return;
                                    }
                                    MigrationFlags.log("CATEGORY_API_FALLBACK domain=LIVE categoryId="
                                            + finalCategoryId + " reason=no_local_data");
                                    logDebug("CanaisFragment", "⚠️ Room vazio para LIVE categoryId=" + finalCategoryId
                                            + " → API fallback");
                                    boolean hasPendingPlaylistLoad = tryLoadCategoryChannelsOnDemand(categoria);
                                    if (hasPendingPlaylistLoad) {
                                        showLoading(true);
                                    } else {
                                        showLoading(false);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> showLoading(false));
                            }
                        }
                    });
                    return;
                }

                Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
                String accountKey = ctx != null ? resolveAccountKey(ctx) : null;
                if (accountKey != null && categoryId != null && isLiveCategorySyncPendingState(accountKey, categoryId)) {
                    XtreamCodesService xtreamService = xtreamDataManager != null
                            ? xtreamDataManager.getXtreamService()
                            : null;
                    XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                            ? xtreamService.getLiveCatalogRateLimitStatus()
                            : new XtreamCodesService.CatalogRateLimitStatus(accountKey, "none", false, 0L, 0L, 0, "CanaisFragment", "pending");
                    MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING"
                            + " account=" + summarizeAccountForLog(accountKey)
                            + " serverScope=" + status.serverScope
                            + " categoryId=" + categoryId
                            + " retryAfterMs=" + status.retryAfterMs
                            + " rateLimitUntilMs=" + status.rateLimitUntilMs
                            + " consecutiveRateLimits=" + status.consecutiveRateLimits
                            + " source=CanaisFragment"
                            + " reason=fallback_guard_pending_sync");
                    scheduleLiveRoomRecheckBeforeHttp(accountKey, categoryId, categoria, "CanaisFragment");
                    showLoading(true);
                    return;
                }
                MigrationFlags.log("CATEGORY_API_FALLBACK domain=LIVE categoryId=" + categoria
                        + " reason=no_local_data");
                boolean hasPendingPlaylistLoadForEmptyCategory = tryLoadCategoryChannelsOnDemand(categoria);
                if (hasPendingPlaylistLoadForEmptyCategory) {
                    showLoading(true);
                    return;
                }

                // An empty result is not shown while the initial data or a LIVE sync is still in
                // progress. Only the spinner is shown, so a category that is still filling does
                // not flash as empty.
                if (!dataLoaded || CatalogSyncManager.isSyncingDomain("LIVE")) {
                    logDebug("CanaisFragment", "⏳ EMPTY adiado para categoria='" + categoria
                            + "' dataLoaded=" + dataLoaded
                            + " syncing=" + CatalogSyncManager.isSyncingDomain("LIVE"));
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
                    return;
                }
                displayedChannels.clear();
                adapterCanais.updateList(new ArrayList<>());
            }
        }
    }

    /**
     * Filters channels by title or group, case-insensitively. A blank query clears the search and
     * re-renders the selected category. Any category other than favorites switches the selection
     * to all channels, because search covers the whole catalog.
     */
    private void filtrarCanais(String query) {
        // Skipped once the activity is going away, since all results are posted to its UI thread.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;
        if (query == null || query.trim().isEmpty()) {
            queryBusca = "";
            // The search results are not the category's list: mostrarTodosCanais must not keep them
            displayedChannels.clear();
            if (categoriaSelecionada != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> mostrarCanaisDaCategoria(categoriaSelecionada));
            }
            return;
        }
        final String q = query.toLowerCase().trim();

        if (!isAllChannelsCategory(categoriaSelecionada)
                && !"Favoritos".equals(categoriaSelecionada)) {
            categoriaSelecionada = getAllChannelsSelectedCategory();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapterCategorias != null) {
                        adapterCategorias.setSelectedCategory(getAllChannelsSelectedCategory());
                    }
                });
            }
        }

        List<ContentItem> source;
        if ("Favoritos".equals(categoriaSelecionada)) {
            FavoritesManager fm = FavoritesManager.getInstance(requireContext());
            source = new ArrayList<>(fm.getFavoritesByType(todosCanais, "channel"));
        } else {

            if (todosCanais != null && !todosCanais.isEmpty()) {
                source = new ArrayList<>(todosCanais);
            } else {
                source = new ArrayList<>();
                for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
                    if (isAllChannelsCategory(entry.getKey())) continue;
                    if (entry.getValue() != null) source.addAll(entry.getValue());
                }
            }
        }
        final List<ContentItem> sourceFinal = source;
        // Matching runs on a separate thread over a copied source, so the UI lists can change
        // meanwhile. Results are capped at 70 matches, adult content is excluded, and only items
        // with a non-blank URL are kept, since only those can be played.
        new Thread(() -> {
            List<ContentItem> filtrados = new ArrayList<>(70);
            int count = 0;
            for (ContentItem i : sourceFinal) {
                if (count >= 70) break;
                if (isAdultContent(i)) continue;
                boolean matches = ((i.getTitle() != null && i.getTitle().toLowerCase().contains(q))
                        || (i.getGroup() != null && i.getGroup().toLowerCase().contains(q)));
                if (matches && i.getUrl() != null && !i.getUrl().trim().isEmpty()) {
                    filtrados.add(i);
                    count++;
                }
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    canaisFiltrados.clear();
                    canaisFiltrados.addAll(filtrados);
                    if (adapterCanais != null) {
                        // Search results replace displayedChannels directly, without pagination,
                        // so the next page append counts from the size of the filtered list.
                        displayedChannels.clear();
                        displayedChannels.addAll(canaisFiltrados);
                        adapterCanais.updateList(new ArrayList<>(canaisFiltrados));
                    }
                });
            }
        }, "canais-filter").start();
    }

    /**
     * Replaces the paginated source with a copy of allChannels and restarts at page zero. A null
     * or empty list leaves nothing to page, so appendNextChannelPage returns at once and the
     * adapter keeps its previous contents.
     */
    private void loadMoreChannelsForCategory(List<ContentItem> allChannels) {
        currentCategoryChannels.clear();
        if (allChannels != null && !allChannels.isEmpty()) {
            currentCategoryChannels.addAll(allChannels);
        }
        currentChannelPage = 0;
        displayedChannels.clear();
        // Clears a loading flag a previous page may have left set, so the new category's first
        // page is not skipped.
        isLoadingMore = false;
        appendNextChannelPage(true);
    }

    private void loadMoreChannels() {
        appendNextChannelPage(false);
    }

    /**
     * Paginates currentCategoryChannels into displayedChannels: 60 items for the first page, then
     * 100 per call, so a 250-item category fills as 60, 160, 250 and a fourth call returns early.
     * isLoadingChannelPage blocks reentry until the UI thread has pushed the page to the adapter,
     * so scroll-triggered calls cannot append the same slice twice.
     */
    private void appendNextChannelPage(boolean focusFirstAfterAppend) {
        if (isLoadingChannelPage) return;
        if (currentCategoryChannels == null || currentCategoryChannels.isEmpty()) return;

        // The next page always starts at the current displayed count, so displayedChannels must be
        // cleared whenever currentCategoryChannels is replaced, or the offset would skip items of
        // the new list.
        int startIdx = displayedChannels.size();
        if (startIdx >= currentCategoryChannels.size()) return;

        isLoadingChannelPage = true;
        isLoadingMore = true;

        // First page is smaller so the list appears quickly
        int pageSize = currentChannelPage == 0 ? 60 : 100;
        int endIdx = Math.min(startIdx + pageSize, currentCategoryChannels.size());

        // Copies the sublist because subList is a view backed by currentCategoryChannels, which
        // loadMoreChannelsForCategory clears and refills.
        List<ContentItem> newItems = new ArrayList<>(currentCategoryChannels.subList(startIdx, endIdx));
        displayedChannels.addAll(newItems);
        currentChannelPage++;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                adapterCanais.updateList(new ArrayList<>(displayedChannels));
                // Focus moves to the first channel only after the first page of a freshly loaded
                // category, not after later appends while the user scrolls.
                if (focusFirstAfterAppend && currentChannelPage == 1) {
                    scheduleFocusFirstChannel();
                }
                isLoadingChannelPage = false;
                isLoadingMore = false;
            });
        } else {
            // Without an activity the flags are reset here, otherwise pagination would stay locked
            // for good.
            isLoadingChannelPage = false;
            isLoadingMore = false;
        }
    }
    
    public void loadChannels() {

        // Carregar mapeamento de categorias sempre
        loadCategoryMap();

        // Mostrar loading apenas quando necessário
        boolean hasCachedData = dataLoaded && !canaisPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0;
        
        if (hasCachedData) {
            // Já temos dados em memória - mostrar UI imediatamente
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> showLoading(false));
            }
            
            // Garantir conteúdo visível
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // post() runs this after any pending layout, so the channel list is filled once
                // the view is ready.
                recyclerViewCanais.post(() -> mostrarCanaisDaCategoria(categoriaSelecionada));
            }
            return;
        }
        
        // Mostrar loading apenas se realmente necessário
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(() -> showLoading(true));
        }

        // Garantir executor ativo
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            // A single-thread executor runs the grouping passes one after another, so two calls to
            // processCanaisIntoCategorias never overlap on it.
            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        // Carregar canais em background; em caso de falha, cair para exemplos
        backgroundExecutor.execute(() -> {
            // The fragment can detach between scheduling and running, so attachment is checked
            // before getContext is used.
            if (!isAdded() || getContext() == null) return;
            
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            // The application context is captured here so later callbacks can check Room flags
            // even after the fragment's context is gone.
            final Context appCtx = getContext().getApplicationContext();

            List<ContentItem> cachedChannels = dataManager.getChannelsDomainCache();
            // The cache path runs only when nothing is grouped in memory yet. Otherwise execution
            // falls through to the full clear-and-bootstrap reload.
            if (cachedChannels != null && !cachedChannels.isEmpty() && canaisPorCategoria.isEmpty()) {
                int premiumGoal = 0;
                try {
                    premiumGoal = requireContext().getSharedPreferences("XtreamDataCache", 0)
                        .getInt("last_channels_count", 0);
                } catch (Exception ignored) {}

                // premiumGoal is 0 when the preference is missing or cannot be read, and then this
                // is false. For example, with a goal of 1500 and 900 cached channels, the cache is
                // incomplete.
                boolean premiumIncompleto = premiumGoal > 0 && cachedChannels.size() < premiumGoal;
                // A cache of 220 items or fewer counts as small; 220 is small and 221 is not. A
                // small cache is never rendered directly and always asks for a refresh.
                boolean cacheMuitoPequeno = cachedChannels.size() <= 220;
                boolean roomLiveSyncing = CatalogSyncManager.isSyncingDomain("LIVE");
                boolean roomLiveReady = hasLiveRoomBaseline(appCtx);
                // Room is used only when the flag is on, Room is syncing or ready (or the full
                // catalog is ready), and the cache is small. A large cache takes the cache path
                // even when Room is ready.
                boolean shouldUseRoomFiltered = MigrationFlags.isRoomCatalogEnabled(appCtx)
                    && (roomLiveSyncing || roomLiveReady || dataManager.isFullCatalogReady())
                    && cacheMuitoPequeno;

                if (shouldUseRoomFiltered) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(this::loadChannelsFromRoomFirst);
                    }
                    // The Room path returns without starting a refresh, so isHydratingChannels is
                    // not touched here.
                    return;
                }

                // A small cache is not shown; the UI keeps its current state until the refresh
                // below replaces it.
                if (!cacheMuitoPequeno) {
                    loadChannelsFromCache();
                }

                // Only one refresh runs at a time. Every exit of both callbacks must reset the
                // flag, or later loads would never refresh again.
                if ((premiumIncompleto || cacheMuitoPequeno) && !isHydratingChannels) {
                    isHydratingChannels = true;
                    dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> fullChannels) {
                            // The flag is reset before leaving, so a detached fragment does not
                            // block future refreshes.
                            if (!isAdded() || getActivity() == null) {
                                isHydratingChannels = false;
                                return;
                            }
                            requireActivity().runOnUiThread(() -> {
                                loadChannelsFromCache();
                                isHydratingChannels = false;
                            });
                        }

                        @Override
                        public void onError(String error) {
                            // manter cache atual
                            isHydratingChannels = false;

                            if (!isAdded() || getActivity() == null) {
                                return;
                            }

                            // After a failed refresh, the screen falls back to Room only if Room
                            // is enabled and is either syncing or has a live baseline; otherwise
                            // the current cache stays on screen.
                            if (MigrationFlags.isRoomCatalogEnabled(appCtx)
                                && (CatalogSyncManager.isSyncingDomain("LIVE") || hasLiveRoomBaseline(appCtx))) {
                                requireActivity().runOnUiThread(() -> {
                                    if (!isAdded() || getActivity() == null) {
                                        return;
                                    }
                                    loadChannelsFromRoomFirst();
                                });
                            }
                        }
                    });
                }
                return;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showLoading(true));
            }

            // Limpar dados existentes para novo carregamento
            todosCanais.clear();
            canaisPorCategoria.clear();

            // Carregar primeiro bootstrap leve para colocar conteúdo na UI mais cedo.
            isHydratingChannels = true;
            dataManager.loadChannelsMinimumOnly(new XtreamDataManager.LoadSpecificCallback() {
                @Override
                public void onSuccess(List<ContentItem> channels) {
                    todosCanais.clear();
                    todosCanais.addAll(channels);

                    // Carregar mapeamento de categorias da API e substituir depois
                    XtreamCodesService svc = null;
                    Context cx = getContext();
                    if (cx != null) {
                        XtreamDataManager dm = XtreamDataManager.getInstance(cx.getApplicationContext());
                        svc = dm.getXtreamService();
                    }
                    if (svc != null) {
                        svc.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                            @Override
                            public void onSuccess(java.util.List<XtreamCodesService.Category> categories) {
                                Map<String, String> categoryNames = new HashMap<>();
                                for (XtreamCodesService.Category category : categories) {
                                    categoryNames.put(category.id, category.name);
                                }

                                // The executor may have been shut down while the network call was
                                // running, so a new one is created before use.
                                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                }
                                try {
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        int premiumLiveNonEmpty = countNonEmptyLiveCategories(canaisPorCategoria);
                                        // When the snapshot is judged unfit to show, dataLoaded
                                        // stays false, so the next loadChannels reloads instead of
                                        // returning early.
                                        boolean canShowLive = shouldExposeLiveSnapshot(
                                            appCtx,
                                            categoryNames.size(),
                                            premiumLiveNonEmpty,
                                            channels != null ? channels.size() : 0,
                                            "bootstrap"
                                        );
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                // The name map is replaced on the UI thread just
                                                // before processCategoriesAndUpdateUI, which reads
                                                // it to label categories.
                                                categoryIdToNameMap.clear();
                                                categoryIdToNameMap.putAll(categoryNames);
                                                if (canShowLive) {
                                                    processCategoriesAndUpdateUI();
                                                    dataLoaded = true;
                                                    FragmentDataCache.save(CanaisFragment.this);
                                                } else {
                                                    dataLoaded = false;
                                                }

                                                // Hidratar canais completos depois que o bootstrap já está rápido.
                                                dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                                                    @Override
                                                    public void onSuccess(List<ContentItem> fullChannels) {
                                                        // A null or empty full list leaves the bootstrap
                                                        // data on screen.
                                                        if (!isAdded() || getActivity() == null || fullChannels == null || fullChannels.isEmpty()) {
                                                            isHydratingChannels = false;
                                                            return;
                                                        }

                                                        // The flat list is replaced wholesale with the full
                                                        // list before grouping.
                                                        todosCanais.clear();
                                                        todosCanais.addAll(fullChannels);

                                                        XtreamCodesService hydrateSvc = null;
                                                        Context hydrateCtx = getContext();
                                                        if (hydrateCtx != null) {
                                                            XtreamDataManager hydrateManager = XtreamDataManager.getInstance(hydrateCtx.getApplicationContext());
                                                            hydrateSvc = hydrateManager.getXtreamService();
                                                        }

                                                        if (hydrateSvc != null) {
                                                            hydrateSvc.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                                                                @Override
                                                                public void onSuccess(List<XtreamCodesService.Category> hydratedCategories) {
                                                                    Map<String, String> hydratedNames = new HashMap<>();
                                                                    for (XtreamCodesService.Category category : hydratedCategories) {
                                                                        hydratedNames.put(category.id, category.name);
                                                                    }

                                                                    if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                                                        backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                                                    }

                                                                    backgroundExecutor.execute(() -> {
                                                                        processCanaisIntoCategorias(fullChannels);
                                                                        if (getActivity() != null) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                categoryIdToNameMap.clear();
                                                                                categoryIdToNameMap.putAll(hydratedNames);
                                                                                processCategoriesAndUpdateUI();
                                                                                FragmentDataCache.save(CanaisFragment.this);
                                                                                isHydratingChannels = false;
                                                                            });
                                                                        }
                                                                    });
                                                                }

                                                                // If the category names fail to load, the full list
                                                                // is still grouped and shown, and the previous
                                                                // id-to-name map is kept.
                                                                @Override
                                                                public void onError(String error) {
                                                                    if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                                                        backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                                                    }
                                                                    backgroundExecutor.execute(() -> {
                                                                        processCanaisIntoCategorias(fullChannels);
                                                                        if (getActivity() != null) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                processCategoriesAndUpdateUI();
                                                                                FragmentDataCache.save(CanaisFragment.this);
                                                                                isHydratingChannels = false;
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String error) {
                                                        isHydratingChannels = false;
                                                    }
                                                });
                                            });
                                        }
                                    });
                                } catch (java.util.concurrent.RejectedExecutionException e) {
                                    Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                categoryIdToNameMap.clear();
                                                categoryIdToNameMap.putAll(categoryNames);
                                                processCategoriesAndUpdateUI();
                                                dataLoaded = true;
                                                FragmentDataCache.save(CanaisFragment.this);
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Fallback: processar sem o mapeamento de categorias da API
                                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                }
                                try {
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                processCategoriesAndUpdateUI();
                                                isHydratingChannels = false;
                                            });
                                        }
                                    });
                                } catch (java.util.concurrent.RejectedExecutionException e) {
                                    Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                processCategoriesAndUpdateUI();
                                                isHydratingChannels = false;
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                        }
                        try {
                            backgroundExecutor.execute(() -> {
                                processCanaisIntoCategorias(channels);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        isHydratingChannels = false;
                                    });
                                }
                            });
                        } catch (java.util.concurrent.RejectedExecutionException e) {
                            Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                            backgroundExecutor.execute(() -> {
                                processCanaisIntoCategorias(channels);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        isHydratingChannels = false;
                                    });
                                }
                            });
                        }
                    }
                }
                @Override
                public void onError(String error) {
                    isHydratingChannels = false;
                    // If the bootstrap fails, the full list is tried once. If that also fails,
                    // placeholder categories are shown.
                    dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> channels) {
                            todosCanais.clear();
                            todosCanais.addAll(channels);
                            processCanaisIntoCategorias(channels);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    processCategoriesAndUpdateUI();
                                    dataLoaded = true;
                                    FragmentDataCache.save(CanaisFragment.this);
                                });
                            }
                        }
                        @Override
                        public void onError(String fullError) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The placeholders replace the category list and the loading
                                    // view is hidden in the same UI step.
                                    loadExampleChannels();
                                    showLoading(false);
                                });
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * Carrega a lista completa de canais ao vivo e atualiza a UI; em caso de erro,
     * recorre ao catálogo Room ou aos canais de exemplo.
     */
    private void loadChannelsCanonical() {
        if (!isAdded() || getContext() == null) {
            return;
        }

        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        if (dataManager == null) {
            showLoading(false);
            return;
        }

        // The guard is set without checking it first; every path below resets it.
        isHydratingChannels = true;
        showLoading(true);
        dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> channels) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingChannels = false;
                    return;
                }

                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                }

                // A null result is treated as an empty list, so grouping always gets a non-null
                // input.
                List<ContentItem> snapshot = channels != null ? channels : new ArrayList<>();
                backgroundExecutor.execute(() -> {
                    processCanaisIntoCategorias(snapshot);

                    // Grouping can outlast the fragment, so attachment is checked again after it
                    // and once more inside the UI task.
                    if (!isAdded() || getActivity() == null) {
                        isHydratingChannels = false;
                        return;
                    }

                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingChannels = false;
                            return;
                        }

                        processCategoriesAndUpdateUI();
                        dataLoaded = true;
                        FragmentDataCache.save(CanaisFragment.this);
                        isHydratingChannels = false;
                        showLoading(false);
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingChannels = false;
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    Context appCtx = requireContext().getApplicationContext();
                    // On error, Room is preferred when it is enabled and syncing or has a
                    // baseline; the placeholders are the last resort.
                    boolean roomSyncingOrReady = MigrationFlags.isRoomCatalogEnabled(appCtx)
                        && (CatalogSyncManager.isSyncingDomain("LIVE") || hasLiveRoomBaseline(appCtx));
                    if (roomSyncingOrReady) {
                        loadChannelsFromRoomFirst();
                        return;
                    }

                    showLoading(false);
                    // Placeholders appear only when nothing has been grouped, so an earlier good
                    // load stays visible.
                    if (canaisPorCategoria.isEmpty()) {
                        loadExampleChannels();
                    }
                });
            }
        });
    }

    /**
     * These are five placeholder categories titled "Categoria 1" to "Categoria 5", each with the
     * same fixed description. They must run on the UI thread after adapterCategorias exists.
     */
    private void loadExampleChannels() {
        List<ContentItem> examples = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ContentItem item = new ContentItem();
            item.setTitle("Categoria " + i);
            item.setType("category");
            item.setDescription("10 canais");
            examples.add(item);
        }
        // The titles are deduplicated the same way as real categories, so the adapter always gets
        // unique titles.
        adapterCategorias.updateList(dedupeCategoriesByTitle(examples));
        focusDefaultMenu();

    }

    
    private void showLoading(boolean show) {
        if (loadingView == null) return;
        
        // Both lists are disabled while loading, so D-pad input cannot act on lists that are about
        // to be replaced.
        Runnable updateUI = () -> {
            int targetVisibility = show ? View.VISIBLE : View.GONE;
            setTrackedVisibility(
                loadingView,
                targetVisibility,
                "catalog_loading",
                show ? "show_loading" : "hide_loading"
            );
            
            // Desabilitar interação com as listas quando loading está visível
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setEnabled(!show);
            }
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setEnabled(!show);
            }
        };
        
        // On the main thread the change is applied at once, so the order with following UI calls
        // is kept; from other threads it is posted. Without an activity nothing happens.
        if (getActivity() != null && Looper.myLooper() == Looper.getMainLooper()) {
            updateUI.run();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(updateUI);
        }
    }
    
    private void showPlayerLoading(boolean show) {
        // Unlike showLoading, this always posts, even when already on the main thread.
        if (playerLoadingView == null || getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            int targetVisibility = show ? View.VISIBLE : View.GONE;
            setTrackedVisibility(
                playerLoadingView,
                targetVisibility,
                "player_loading",
                show ? "show_player_loading" : "hide_player_loading"
            );
        });
    }

    
    @Override
    public View getInitialFocusView() {
        // Returns null while hidden or not resumed, so the host does not move focus into an
        // inactive screen.
        if (!isVisible() || !isResumed()) {
            return null;
        }

        // The priority is: channel list when playback or an external channel focus is pending,
        // then the last focused channel row, then categories, then channels.
        if (hasExternalChannelFocusPending() || currentPlaying != null) {
            if (isViewReadyForFocus(recyclerViewCanais)) {
                return recyclerViewCanais;
            }
        }

        // The remembered view is reused only if it is still inside the channel list and can take
        // focus, since recycled rows may have moved.
        if (lastFocusedView != null
            && isViewInsideRecyclerView(lastFocusedView, recyclerViewCanais)
            && isViewReadyForFocus(lastFocusedView)) {
            return lastFocusedView;
        }

        if (isViewReadyForFocus(recyclerViewCategorias)) {
            return recyclerViewCategorias;
        }

        if (isViewReadyForFocus(recyclerViewCanais)) {
            return recyclerViewCanais;
        }

        return null;
    }

    // TAG do log
    private static final String TAG = "CanaisFragment";
    private static final String MANUAL_QUALITY_SWITCH_REASON = "manual_quality_switch";

    private static final String PREF_ACCOUNTS = "AppPrefs";
    
    
    @Override
    public boolean requestContentAreaFocus() {
        // A pending external target takes priority over the playing channel. Success is reported
        // only if focus actually ended up inside the channel grid.
        if (pendingExternalChannelFocus != null || currentPlaying != null) {
            ContentItem targetChannel = pendingExternalChannelFocus != null
                ? pendingExternalChannelFocus
                : currentPlaying;
            focusChannelInMenuIfVisible(targetChannel);
            View groupFocused = getView() != null ? getView().findFocus() : null;
            if (isViewInsideRecyclerView(groupFocused, recyclerViewCanais)) {
                return true;
            }
        }

        View current = getView() != null ? getView().findFocus() : null;
        if (isViewInsideRecyclerView(current, recyclerViewCanais)) {
            return true;
        }
        if (lastFocusedView != null
            && isViewInsideRecyclerView(lastFocusedView, recyclerViewCanais)
            && requestFocusIfReady(lastFocusedView)) {
            return true;
        }
        // While an external channel focus is pending, this returns false instead of the default,
        // so generic focus handling does not pull focus away before the target channel is shown.
        if (hasExternalChannelFocusPending()) {
            return false;
        }
        return FocusableFragment.super.requestContentAreaFocus();
    }

    private void focusDefaultMenu() {
        if (!isAdded() || getView() == null) return;

        // Se ainda está carregando, não tenta focar
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (hasExternalChannelFocusPending()) {
            if (pendingExternalChannelFocus != null) {
                scheduleFocusOnChannel(pendingExternalChannelFocus);
            }
            return;
        }

        if (currentPlaying != null) {
            focusChannelInMenuIfVisible(currentPlaying);
            View groupFocused = getView() != null ? getView().findFocus() : null;
            if (isViewInsideRecyclerView(groupFocused, recyclerViewCanais)) {
                return;
            }
        }

        // Se já tem foco em categoria ou canal, não redirecionar
        View current = getView().findFocus();
        if (isViewInsideRecyclerView(current, recyclerViewCategorias) ||
            isViewInsideRecyclerView(current, recyclerViewCanais)) {
            return; // Já está em um RecyclerView, não precisa focar
        }

        // Em modo controle, tenta voltar ao último item focado
        if (requestFocusIfReady(lastFocusedView)) {
            return;
        }

        // Tenta restaurar foco do canal salvo
        if (restoreFocusFromCache()) {
            return;
        }

        // se ainda não tem foco dentro do conteúdo, entra na categoria
        if (recyclerViewCategorias != null) {
            // Entering the category list is posted so it runs after pending layout. The focus
            // check is repeated then, because focus may have been placed in either grid in the
            // meantime.
            recyclerViewCategorias.post(() -> {
                if (!isAdded() || getView() == null) return;
                View checkFocused = getView().findFocus();
                // Não redirecionar se já tem foco em categoria ou canal
                if (isViewInsideRecyclerView(checkFocused, recyclerViewCategorias) ||
                    isViewInsideRecyclerView(checkFocused, recyclerViewCanais)) {
                    return; // Já está em um RecyclerView, não precisa focar
                }
                requestFocusIfReady(recyclerViewCategorias);
            });
        }
    }

    private boolean isViewReadyForFocus(@Nullable View view) {
        return view != null
                && view.isAttachedToWindow()
                && view.isShown()
                && view.isFocusable()
                && view.isEnabled();
    }

    /**
     * Focus is only requested in control mode. In touch mode this always returns false, so callers
     * fall through to their other options.
     */
    private boolean requestFocusIfReady(@Nullable View view) {
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) return false;
        if (!isViewReadyForFocus(view)) return false;
        return view.requestFocus();
    }

    private void saveFocusedChannel() {
        if (recyclerViewCanais == null) return;
        View focused = recyclerViewCanais.findFocus();
        if (focused != null) {
            lastFocusedView = focused;
            // getChildAdapterPosition returns NO_POSITION when the focused view is a descendant of
            // the item rather than the item itself. The containing ViewHolder is used in that
            // case.
            int position = recyclerViewCanais.getChildAdapterPosition(focused);
            if (position == RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder holder = recyclerViewCanais.findContainingViewHolder(focused);
                if (holder != null) {
                    position = holder.getBindingAdapterPosition();
                }
            }
            if (position != RecyclerView.NO_POSITION) {
                FragmentDataCache.setFocusedChannelPosition(position);
            }
        } else if (channelLayoutManager != null) {
            int pos = channelLayoutManager.findFirstVisibleItemPosition();
            if (pos >= 0) FragmentDataCache.setFocusedChannelPosition(pos);
        }
    }

    private boolean restoreFocusFromCache() {
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) {
            return false;
        }
        int cached = FragmentDataCache.getFocusedChannelPosition();
        // A cached position beyond the current item count, for example after switching category,
        // is ignored.
        if (cached < 0 || cached >= adapterCanais.getItemCount()) return false;

        // The item is scrolled into view first. Focus is requested 100 ms later, once the
        // ViewHolder is likely bound. True means a restore was scheduled, not that focus
        // succeeded.
        recyclerViewCanais.post(() -> {
            channelLayoutManager.scrollToPosition(cached);
            recyclerViewCanais.postDelayed(() -> {
                RecyclerView.ViewHolder vh =
                        recyclerViewCanais.findViewHolderForAdapterPosition(cached);
                if (vh != null && vh.itemView != null) {
                    vh.itemView.requestFocus();
                    lastFocusedView = vh.itemView;
                }
            }, 100);
        });
        return true;
    }

    private void logPlaybackStartedWithoutEpg(@NonNull ContentItem canal) {
        String identity = getChannelStableIdentity(canal);
        boolean pending = identity != null && identity.equals(scheduledEpgChannelIdentity);
        // Nothing is logged when EPG entries for this same channel are already loaded.
        if (identity != null && identity.equals(lastEpgChannelId) && lastEpgEntries != null && !lastEpgEntries.isEmpty()) {
            return;
        }
        logInfo(TAG, "PLAYBACK_STARTED_WITHOUT_EPG channel=" + safeChannelLabel(canal)
                + " identitySource=" + getChannelStableIdentitySource(canal)
                + " pending=" + pending);
    }

    private void logLivePlaybackIdentity(
            @NonNull ContentItem canal,
            @Nullable String originalUrl,
            @Nullable String resolvedUrl,
            @Nullable LiveStreamAutoFormat.PlaybackPlan livePlan
    ) {
        // The URLs are compared after trimming, so whitespace-only differences do not count as a
        // change.
        boolean urlChanged = originalUrl != null && resolvedUrl != null && !originalUrl.trim().equals(resolvedUrl.trim());
        String mode = livePlan != null && livePlan.mode != null ? livePlan.mode.name() : "ORIGINAL";
        String source = getChannelStableIdentitySource(canal);
        logInfo(TAG, "LIVE_PLAYBACK_IDENTITY channel=" + safeChannelLabel(canal)
                + " identity=" + getChannelStableIdentity(canal)
                + " identitySource=" + source
                + " resolvedUrlChanged=" + urlChanged
                + " playbackMode=" + mode);
    }

    private void handleChannelSelection(ContentItem canal) {
        if (canal == null) {
            manualQualitySwitchPending = false;
            return;
        }

        String clickSource = consumePendingChannelOpenPath();

        // Logs de rastreio da origem do clique
        logInfo(TAG, "CLICK_TRACE screen=channels clickSource=" + sanitizeLogReason(clickSource)
                + " itemType=" + canal.getType() + " itemId=" + safeLiveChannelId(canal)
                + " target=PlayerActivity");
        logInfo(TAG, "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(clickSource)
                + " channel=" + safeChannelLabel(canal));
        logInfo(TAG, "CHANNEL_OPEN_FINAL_SELECTION path=" + sanitizeLogReason(clickSource)
                + " channel=" + safeChannelLabel(canal));

        if (isProbablyLiveChannel(canal)) {
            beginLivePlaybackSession(canal);
            // Live channels go through candidate resolution. When no playable URL is found the
            // click is aborted, and none of the playback state below is touched.
            ContentItem readyCanal = resolveLiveChannelCandidate(canal, "selection", true);
            if (readyCanal == null) {
                MigrationFlags.log("LIVE_CLICK_ABORTED reason=missing_stream_url channelId="
                    + safeLiveChannelId(canal) + " session=" + livePlaybackSessionId);
                manualQualitySwitchPending = false;
                return;
            }
            MigrationFlags.log("LIVE_PLAY_REQUEST stage=selection channelId="
                + safeLiveChannelId(readyCanal) + " session=" + livePlaybackSessionId
                + " urlReady=" + isValidLiveStreamUrl(readyCanal.getUrl()));
            canal = readyCanal;
        // Canal sem URL: procura no catálogo um canal de mesmo título com URL
        } else if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
            if (todosCanais != null && !todosCanais.isEmpty()) {
                for (ContentItem other : todosCanais) {
                    if (other != null && other.getTitle() != null &&
                        other.getTitle().equals(canal.getTitle()) &&
                        other.getUrl() != null && !other.getUrl().trim().isEmpty()) {
                        canal = other;
                        break;
                    }
                }
            }
            if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
                Log.e(TAG, "\u274c handleChannelSelection: canal sem URL ap\u00f3s busca - " + canal.getTitle());
                manualQualitySwitchPending = false;
                return;
            }
        }

        // Per-channel playback counters and timers are reset before the recovery controller is
        // told about the change, so buffering and quality history never carries over between
        // channels.
        bufferingCycleCount = 0;
        lastReadyTime = 0L;
        autoQualityAttempts = 0;
        hasPlayedAtLeastOnce = false;

        cancelBufferingTimeout();
        cancelAutoQualityCheck();
        cancelAutoQualityReset();
        cancelAutoQualityUpgradeCheck();
        stopReadyStallWatchdog();

        recentBufferingEvents.clear();
        lastBufferingEventElapsedMs = 0L;
        autoQualityCooldownUntilMs = 0L;

        try {
            // The manual-switch flag applies to one selection only. It is cleared on every exit
            // path, including the failure branch and the early returns above, so a later ordinary
            // selection is not reported as a quality switch.
            String changeReason = manualQualitySwitchPending
                ? MANUAL_QUALITY_SWITCH_REASON
                : "channel_selected";
            manualQualitySwitchPending = false;
            liveRecovery().onChannelChanged(canal, changeReason);
        } catch (Exception e) {
            manualQualitySwitchPending = false;
            Log.w(TAG, "Erro ao resetar LiveRecoveryController na troca de canal", e);
        }

        long now = SystemClock.elapsedRealtime();

        // If the same channel is already playing or ready, selecting it again goes straight to
        // fullscreen without restarting the stream. The double-select state is cleared so the next
        // selection starts fresh.
        boolean sameChannelAsCurrent = isSameChannel(currentPlaying, canal);
        if (sameChannelAsCurrent) {
            if (player != null
                    && (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY)) {
                markChannelAsRecentlyWatched(canal);
                abrirEmTelaCheia(canal);
                lastSelectTimestamp = 0;
                lastSelectedChannelIdentity = null;
                return;
            }
        }

        // Segunda seleção do mesmo canal: abre em tela cheia.
        if (sameChannelAsCurrent
                && lastSelectedChannelIdentity != null
                && lastSelectedChannelIdentity.equals(getChannelStableIdentity(canal))) {
            markChannelAsRecentlyWatched(canal);
            abrirEmTelaCheia(canal);
            lastSelectTimestamp = 0;
            lastSelectedChannelIdentity = null;
            return;
        }

        lastSelectTimestamp = now;
        lastSelectedChannelIdentity = getChannelStableIdentity(canal);
        // Carrega o EPG do canal com atraso de 150ms.
        scheduledEpgChannelIdentity = getChannelStableIdentity(canal);
        if (mainHandler != null) {
            final ContentItem canalToLoadEpg = canal;
            // The EPG load runs 150 ms later on the main thread. The callback checks that the
            // fragment is still attached, because it may run after the fragment leaves the screen.
            mainHandler.postDelayed(() -> {
                if (canalToLoadEpg != null && getActivity() != null && isAdded()) {
                    loadEpgForChannel(canalToLoadEpg);
                }
            }, 150L);
        }

        // Reseta o estado de EPG do canal anterior
        lastEpgChannelId = null;
        lastEpgLoadTime = 0;
        lastEpgEntries.clear();
        currentEpgEntry = null;
        lastOverlayStaticSignature = null;
        updateChannelInfoBar(false, "channel_change");

        // If a playback start is already in progress, this returns before startPlayback. The EPG
        // and info bar have still been switched to the new channel.
        if (isStartingPlayback) {
            return;
        }

        markChannelAsRecentlyWatched(canal);
        startPlayback(canal);

        // Abertura externa: mantém o foco no canal aberto.
        if (hasExternalChannelFocusPending() || isExternalChannelOpenPath(clickSource)) {
            pendingExternalChannelFocus = canal;
            scheduleFocusOnChannel(canal);
        }
    }

    private boolean isExternalChannelOpenPath(@Nullable String openPath) {
        if (openPath == null || openPath.trim().isEmpty()) {
            return false;
        }
        String path = openPath.trim();
        // These are substring matches, so any path containing one of these words counts as an
        // external open.
        return path.contains("fragment_result")
                || path.contains("broadcast")
                || path.contains("futebol")
                || path.contains("name_lookup");
    }

    private void updateRecentChannelsFromCurrentCatalog(@Nullable List<ContentItem> safeCanais) {
        // The list is cleared before the early return, so an empty catalog or a detached fragment
        // always leaves "Recentes" empty rather than stale.
        recentesCanais.clear();
        if (safeCanais == null || safeCanais.isEmpty() || getContext() == null) return;

        // Indexa catálogo atual por chave estável para reconstruir "Recentes" com itens válidos.
        Map<String, ContentItem> indexed = new HashMap<>();
        for (ContentItem item : safeCanais) {
            if (item == null || isAdultContent(item)) continue;
            String key = getChannelHistoryKey(item);
            if (key == null || key.isEmpty()) continue;
            // When two items share a key, the later one in the catalog replaces the earlier one in
            // the index.
            indexed.put(key, item);
        }

        // Mantém ordem cronológica de uso (mais recente primeiro) com limite de 30.
        for (String key : loadRecentChannelKeys()) {
            ContentItem item = indexed.get(key);
            if (item != null) {
                recentesCanais.add(item);
                if (recentesCanais.size() >= 30) break;
            }
        }
    }

    private void markChannelAsRecentlyWatched(@Nullable ContentItem canal) {
        if (canal == null || getContext() == null || isAdultContent(canal)) return;
        String key = getChannelHistoryKey(canal);
        if (key == null || key.isEmpty()) return;

        List<String> keys = loadRecentChannelKeys();
        // Removing the key first keeps the list free of duplicates, so a channel watched again
        // moves to the front instead of appearing twice; the cap of 30 is then applied to the
        // deduplicated list.
        keys.remove(key);   // move item para o topo da lista de recentes
        keys.add(0, key);
        if (keys.size() > 30) {
            // subList is a view of the old list, so it is copied into a new ArrayList before being
            // stored. With 31 keys, the oldest one at index 30 is dropped.
            keys = new ArrayList<>(keys.subList(0, 30));
        }
        persistRecentChannelKeys(keys);
    }

    @Nullable
    private String getChannelHistoryKey(@Nullable ContentItem canal) {
        if (canal == null) return null;
        String id = canal.getId();
        if (id != null && !id.trim().isEmpty()) {
            return "id:" + id.trim();
        }
        String url = canal.getUrl();
        if (url != null && !url.trim().isEmpty()) {
            return "url:" + url.trim();
        }
        return null;
    }

    @NonNull
    private List<String> loadRecentChannelKeys() {
        List<String> keys = new ArrayList<>();
        if (getContext() == null) return keys;

        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return keys;
        }

        // History is stored per account, so switching accounts never shows another account's
        // recent channels. Without an account key nothing is read or written.
        String storageKey = "live_recent_channel_keys_" + accountKey;
        SharedPreferences prefs = appCtx.getSharedPreferences(PREF_ACCOUNTS, Context.MODE_PRIVATE);
        String raw = prefs.getString(storageKey, "");
        if (raw == null || raw.trim().isEmpty()) {
            return keys;
        }

        // Keys are stored comma-joined, so a key that itself contains a comma would be split into
        // separate entries when read back.
        String[] parts = raw.split(",");
        for (String part : parts) {
            if (part != null) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    keys.add(trimmed);
                }
            }
        }
        return keys;
    }

    private void persistRecentChannelKeys(@NonNull List<String> keys) {
        if (getContext() == null) return;

        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }

        String storageKey = "live_recent_channel_keys_" + accountKey;
        String joined = TextUtils.join(",", keys);
        SharedPreferences prefs = appCtx.getSharedPreferences(PREF_ACCOUNTS, Context.MODE_PRIVATE);
        prefs.edit().putString(storageKey, joined).apply();
    }

    private void handleChannelLongClick(ContentItem canal) {
        if (canal == null || getContext() == null) return;

        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        boolean wasFavorite = favoritesManager.isFavorite(canal);

        if (wasFavorite) {
            favoritesManager.removeFavorite(canal);
            Toast.makeText(requireContext(), "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoritesManager.addFavorite(canal);
            Toast.makeText(requireContext(), "Adicionado aos favoritos \u2764\ufe0f", Toast.LENGTH_SHORT).show();
        }

        // Verificar se ainda há favoritos desse tipo ANTES de atualizar categorias
        List<ContentItem> favoritesOfType = favoritesManager.getFavoritesByType(todosCanais, "channel");
        boolean hasFavorites = !favoritesOfType.isEmpty();

        refreshCategoriasAfterFavoritesChange();

        // Só recarrega a lista se estiver na categoria "Favoritos"
        if ("Favoritos".equals(categoriaSelecionada)) {
            if (hasFavorites) {
                // Ainda há favoritos dessa categoria, atualiza lista
                mostrarFavoritos();
            }
        } else {
            // Se não está na categoria "Favoritos", apenas atualiza indicadores visuais (notifyDataSetChanged)
            adapterCanais.notifyDataSetChanged();
        }
    }

    /**
     * Abre um canal por busca por identidade para filtro externo e, quando falhar, por nome.
     */
    private void handleExternalChannelFilterRequestById(
            String channelId,
            @Nullable String channelName,
            @Nullable String clickSource,
            @Nullable View rootView
    ) {
        // channelId must not be null; only a blank id is rejected.
        if (channelId.trim().isEmpty()) return;

        markExternalChannelFocusPending();
        logInfo(TAG, "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(clickSource) + " channelId=" + channelId
                + " fallback=" + (channelName != null ? channelName : "none"));

        // With no view, there is nowhere to post retries, so the path is recorded for the later
        // selection and the id lookup runs at once.
        if (rootView == null) rootView = getView();
        if (rootView == null) {
            markPendingChannelOpenPath(clickSource);
            filterAndOpenChannelById(channelId, channelName, clickSource);
            return;
        }

        attemptExternalChannelFilterRequestById(channelId, channelName, clickSource, rootView, 0);
    }

    private void attemptExternalChannelFilterRequestById(
            @NonNull String channelId,
            @Nullable String channelName,
            @Nullable String clickSource,
            @NonNull View rootView,
            int attempt
    ) {
        // While the catalog is empty, this retries every 96 ms, for five checks in total (attempts
        // 0 to 4). After that the id lookup and name fallback still run once.
        if (todosCanais == null || todosCanais.isEmpty()) {
            if (attempt >= 4) {
                // Mesmo com catálogo vazio, ainda tenta abrir por nome quando houver nome.
                rootView.post(() -> {
                    boolean matched = filterAndOpenChannelById(channelId, channelName, clickSource);
                    if (!matched && channelName != null && !channelName.trim().isEmpty()) {
                        filterAndOpenChannel(channelName.trim(), clickSource);
                    }
                });
                return;
            }
            rootView.postDelayed(
                    () -> attemptExternalChannelFilterRequestById(channelId, channelName, clickSource, rootView, attempt + 1),
                    96
            );
            return;
        }

        // When the id is not found, the name fallback runs through its own retry sequence starting
        // at attempt 0.
        rootView.post(() -> {
            boolean matched = filterAndOpenChannelById(channelId, channelName, clickSource);
            if (!matched && channelName != null && !channelName.trim().isEmpty()) {
                String normalizedName = channelName.trim();
                attemptExternalChannelFilterRequest(normalizedName, clickSource, rootView, 0);
            }
        });
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean filterAndOpenChannelById(
            @NonNull String channelId,
            @Nullable String channelName,
            @Nullable String clickSource
    ) {
        List<ContentItem> searchPool =
                LiveChannelSearchHelper.mergePools(requireContext(), todosCanais);
        if (searchPool.isEmpty()) {
            return false;
        }

        for (ContentItem item : searchPool) {
            if (item == null || item.getId() == null) continue;
            // Ids are matched exactly, with no trimming or case folding.
            if (!channelId.equals(item.getId())) continue;
            openMatchedChannel(item, clickSource);
            return true;
        }

        return false;
    }

    /**
     * Filtra e abre o canal para ter a mesma experiência do clique
     */
    private void filterAndOpenChannel(String channelName) {
        filterAndOpenChannel(channelName, "name_lookup");
    }

    private void openMatchedChannel(@NonNull ContentItem canalFinal, @Nullable String clickSource) {
        String categoriaDoCanal = null;

        // The channel is looked up in each category by equals. Map iteration order is not defined,
        // so a channel listed in several categories may open under any of them.
        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            if (entry.getValue().contains(canalFinal)) {
                categoriaDoCanal = entry.getKey();
                break;
            }
        }

        if (categoriaDoCanal == null) {
            for (ContentItem candidate : todosCanais) {
                if (candidate.equals(canalFinal)) {
                    for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
                        for (ContentItem item : entry.getValue()) {
                            if (item != null && item.equals(canalFinal)) {
                                categoriaDoCanal = entry.getKey();
                                break;
                            }
                        }
                        if (categoriaDoCanal != null) break;
                    }
                    break;
                }
            }
        }

        // A channel with no category opens under "Geral" if it exists, otherwise under an
        // arbitrary category. With no categories the list is left unchanged.
        if (categoriaDoCanal == null) {
            if (canaisPorCategoria.containsKey("Geral")) {
                categoriaDoCanal = "Geral";
            } else if (!canaisPorCategoria.isEmpty()) {
                categoriaDoCanal = canaisPorCategoria.keySet().iterator().next();
            }
        }

        // The focus target is set before the category list is rebuilt, so focus handling during
        // that rebuild aims at this channel.
        pendingExternalChannelFocus = canalFinal;
        markExternalChannelFocusPending();

        if (categoriaDoCanal != null) {
            categoriaSelecionada = categoriaDoCanal;
            mostrarCanaisDaCategoria(categoriaDoCanal);
        }

        dispatchIndirectChannelSelection(canalFinal, clickSource, 0);
    }

    private void filterAndOpenChannel(String channelName, String openPath) {
        if (channelName == null || channelName.trim().isEmpty()) {
            return;
        }

        List<ContentItem> channelsToSearch = todosCanais;
        if (channelsToSearch != null && !channelsToSearch.isEmpty()) {
            // The executor is recreated lazily because it may have been shut down when the view
            // was torn down; reusing a shut-down executor would throw on execute.
            if(backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            Context appContext = requireContext().getApplicationContext();
            String query = channelName.trim();
            List<ContentItem> channelsSnapshot = new ArrayList<>(channelsToSearch);
            backgroundExecutor.execute(() -> {
                LiveChannelSearchHelper.MatchResult result = LiveChannelSearchHelper.findBestMatch(
                        appContext,
                        query,
                        channelsSnapshot
                );

                if(isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if(result != null && result.channel != null) {
                            openMatchedChannel(result.channel, openPath);
                        }
                    });
                }
            });
        } else {
            // With no channels loaded yet, the request is handed to the external filter path with
            // attempt 0 instead of searching an empty list.
            View view = getView();
            if (view != null) {
                attemptExternalChannelFilterRequest(channelName, openPath, view, 0);
            }
        }
    }

    /**
     * Tries to scroll to the channel, focus its row and then open it, retrying every 96 ms up to
     * attempt 4 (five tries, about 0.4 s) while the row is not laid out; after that it opens the
     * channel without focus so the request is never dropped.
     */
    private void dispatchIndirectChannelSelection(final ContentItem canalFinal, final String openPath, final int attempt) {
        // Without a list or layout manager there is nothing to focus, so playback starts directly.
        if (recyclerViewCanais == null || channelLayoutManager == null) {
            markPendingChannelOpenPath(openPath);
            handleChannelSelection(canalFinal);
            return;
        }

        if (attempt == 0) {
            logInfo("CanaisFragment",
                    "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                            + " strategy=post_frame_instead_of_fixed_500_300_400");
        }

        final int targetPosition = ensureDisplayedChannelPosition(canalFinal);
        if (targetPosition == RecyclerView.NO_POSITION) {
            if (attempt >= 4) {
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                return;
            }
            recyclerViewCanais.postDelayed(() ->
                    dispatchIndirectChannelSelection(canalFinal, openPath, attempt + 1), 96L);
            return;
        }

        channelLayoutManager.scrollToPosition(targetPosition);
        // The view holder only exists after the next layout pass, so the lookup is posted rather
        // than done right after scrollToPosition.
        recyclerViewCanais.post(() -> {
            RecyclerView.ViewHolder vh = recyclerViewCanais.findViewHolderForAdapterPosition(targetPosition);
            if (vh != null && vh.itemView != null) {
                TouchFocusUtils.setupFocus(vh.itemView, vh.itemView.getContext());
                vh.itemView.requestFocus();
                lastFocusedView = vh.itemView;
                // The focused position is cached so the same row can regain focus when the
                // fragment returns.
                FragmentDataCache.setFocusedChannelPosition(targetPosition);
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                scheduleFocusOnChannel(canalFinal);
                return;
            }

            if (attempt >= 4) {
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                return;
            }

            recyclerViewCanais.postDelayed(() ->
                    dispatchIndirectChannelSelection(canalFinal, openPath, attempt + 1), 96L);
        });
    }

    /**
     * Returns the adapter position of the channel, appending it to the displayed list when a
     * filter hid it, so a matched channel can always be scrolled to.
     */
    private int ensureDisplayedChannelPosition(ContentItem canalFinal) {
        int position = findChannelPositionByIdentity(displayedChannels, canalFinal);
        if (position != RecyclerView.NO_POSITION) {
            return position;
        }

        if (!displayedChannels.contains(canalFinal)) {
            displayedChannels.add(canalFinal);
            if (adapterCanais != null) {
                // The adapter gets its own copy so later edits to displayedChannels do not change
                // its data behind its back.
                adapterCanais.updateList(new ArrayList<>(displayedChannels));
            }
        }
        return findChannelPositionByIdentity(displayedChannels, canalFinal);
    }

    /**
     * A null or blank path is stored as "direct", so a consumer never sees an empty path.
     */
    private void markPendingChannelOpenPath(String openPath) {
        pendingChannelOpenPath = openPath == null || openPath.trim().isEmpty() ? "direct" : openPath.trim();
    }

    /**
     * Reads the path once and clears it, so a later selection without a path is not tagged with an
     * old one; defaults to "direct" when nothing was marked.
     */
    private String consumePendingChannelOpenPath() {
        String value = pendingChannelOpenPath;
        pendingChannelOpenPath = null;
        return value == null || value.trim().isEmpty() ? "direct" : value;
    }

    /**
     * Starts playback of a channel, reusing the player when the same channel is already playing;
     * on unexpected failure it retries every 2 s up to 5 times before showing an unavailable
     * message.
     */
    private void startPlayback(ContentItem canal) {
        if (canal == null) {
            return;
        }

        if (isProbablyLiveChannel(canal)) {
            // A live session id of 0 or less means no session is active, so one is begun before
            // resolving the live candidate.
            if (livePlaybackSessionId <= 0L) {
                beginLivePlaybackSession(canal);
            }

            // The live candidate may replace the requested channel, so every later step uses the
            // resolved item.
            canal = resolveLiveChannelCandidate(canal, "start_playback", true);
            if (canal == null || isLiveSessionBlocked(canal)) {
                return;
            }
        } else if (canal.getUrl() == null) {
            return;
        }

        // Switching channel resets retry, buffering and ready-time counters so the new channel
        // gets a full retry budget.
        if(currentPlaying != null && !isSameChannel(currentPlaying, canal)){
            playbackRetryCount = 0;
            bufferingCycleCount = 0;
            lastReadyTime = 0;
            cancelEndedRecovery();
            hideError();
        }

        if (currentPlaying != null && isSameChannel(currentPlaying, canal)
                && player != null) {
            try {
                // Same channel already ready and playing: restarting would only cause a visible
                // stall.
                if (player.getPlaybackState() == Player.STATE_READY
                        && player.isPlaying()) {
                    return;
                }
            } catch (IllegalStateException ignored) {
                // A player that throws on a state query is treated as released and dropped so a
                // fresh one is built below.
                player = null;
            }
        }

        // Set for the duration of this call and always cleared in finally, even on early returns.
        isStartingPlayback = true;

        try {
            if (currentPlaying == null || !isSameChannel(currentPlaying, canal)) {
                playbackRetryCount = 0;
            }

            if (errorContainer != null) {
                errorContainer.setVisibility(View.GONE);
            }

            String originalUrl = canal.getUrl();
            String playbackUrl = originalUrl;
            LiveStreamAutoFormat.PlaybackPlan livePlan = null;

            if (isLiveContentItem(canal)) {
                livePlan = resolveLivePlaybackPlan(canal);
                if (livePlan != null && livePlan.url != null && !livePlan.url.trim().isEmpty()) {
                    playbackUrl = livePlan.url.trim();
                }
                // Some live plans need a fresh player, so the old one is released before
                // initialization rather than reused.
                if (shouldRecreateLivePlayerForPlan(livePlan)) {
                    releasePlayer(true);
                }
            }

            logLivePlaybackIdentity(canal, originalUrl, playbackUrl, livePlan);
            initializePlayerIfNeeded(canal, false, livePlan);

            if (player == null) {
                Log.e("CanaisFragment", "❌ Player não pôde ser inicializado");
                return;
            }

            waitingPlaybackStart = true;
            showPlayerLoading(true);

            // Live offsets keep playback about 4.5 s behind the live edge, between 1.5 s and 8 s;
            // max speed 1.0 stops catch-up by speeding playback.
            MediaItem.Builder itemBuilder = new MediaItem.Builder()
                    .setUri(playbackUrl)
                    .setLiveConfiguration(
                            new MediaItem.LiveConfiguration.Builder()
                                    .setTargetOffsetMs(4500)
                                    .setMaxOffsetMs(8000)
                                    .setMinOffsetMs(1500)
                                    .setMaxPlaybackSpeed(1.0f)
                                    .build()
                    );
            if (livePlan != null
                    && livePlan.mimeType != null
                    && !livePlan.mimeType.trim().isEmpty()) {
                try {
                    // The mime type hint is optional; a failure to set it leaves format detection
                    // to the player.
                    itemBuilder.setMimeType(livePlan.mimeType);
                } catch (Exception ignored) {}
            }
            MediaItem mediaItem = itemBuilder.build();

            try {
                player.setMediaItem(mediaItem);
                player.prepare();
            } catch (IllegalStateException ex) {
                releasePlayer();
                initializePlayerIfNeeded(canal, false, livePlan);
                if (player == null) {
                    Log.e("CanaisFragment", "Não foi possível recriar player");
                    return;
                }
                try {
                    player.setMediaItem(mediaItem);
                    player.prepare();
                } catch (Exception e2) {
                    Log.e("CanaisFragment", "Erro ao preparar player recriado", e2);
                    return;
                }
            }

            currentPlaying = canal;
            updateQualityButtonsVisibility();
            updateQualityBadges();
            liveFallbackStage = 0;
            lastDroppedFramesWindowMs = 0L;
            // The player is published to PlayerManager only when sharing is allowed; otherwise any
            // previously shared player is cleared so no stale instance is handed out.
            if (shouldShareLivePlayer()) {
                PlayerManager.getInstance().setSharedPlayer(player, canal.getUrl());
            } else {
                PlayerManager.getInstance().clearSharedPlayer();
            }

            if (playerView != null) {
                playerView.setPlayer(player);
                playerView.setVisibility(View.VISIBLE);
            }

            if (adapterCanais != null) {
                adapterCanais.setCurrentPlayingChannel(canal);
            }

            logPlaybackStartedWithoutEpg(canal);

            if (liveIndicator != null) {
                liveIndicator.setVisibility(View.GONE);
            }
            updateChannelInfoBar(true, "playback_ready");

        } catch (Exception e) {
            Log.e("CanaisFragment", "❌ Erro ao iniciar reprodução", e);

            // playbackRetryCount counts scheduled retries; at 5 it resets to 0 so a later manual
            // start has a fresh budget.
            if (playbackRetryCount < 5) {
                playbackRetryCount++;
                if (getView() != null) {
                    ContentItem item = canal;
                    // Retries are posted on the view, so none is scheduled once the view is gone.
                    getView().postDelayed(() -> {
                        retryPlayback(item);
                    }, 2000);
                }
            } else {
                Log.e("CanaisFragment", "❌ Máximo de tentativas atingido");
                playbackRetryCount = 0;
                setKeepScreenOn(false);

                if (errorContainer != null && tvErrorMessage != null) {
                    tvErrorMessage.setText("Canal \"" + canal.getTitle() + "\" não está disponível");
                    errorContainer.setVisibility(View.VISIBLE);
                }
            }
        } finally {
            isStartingPlayback = false;
        }
    }

    private void showServerError() {
        showPlayerLoading(false);
        if (errorContainer != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.VISIBLE);
            }
            if (tvErrorMessage != null) {
                tvErrorMessage.setVisibility(View.GONE);
            }
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void showNetworkError() {
        showPlayerLoading(false);
        if (errorContainer != null && tvErrorMessage != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            tvErrorMessage.setText("Sem conexão com a internet");
            tvErrorMessage.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void showError(String message) {
        showPlayerLoading(false);
        if (errorContainer != null && tvErrorMessage != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            tvErrorMessage.setText(message != null ? message : "Erro ao reproduzir canal");
            tvErrorMessage.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void hideError() {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            if (tvErrorMessage != null) {
                tvErrorMessage.setVisibility(View.GONE);
            }
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
        }
        requestFullscreenKeyFocus();
    }

    /**
     * Converts bits per second to kbps with integer division, e.g. 2,500,000 becomes 2500; zero or
     * negative estimates report 0.
     */
    private long formatBitrateKbps(long bitrateEstimate) {
        if (bitrateEstimate <= 0) {
            return 0;
        }
        return bitrateEstimate / 1000L;
    }

    /**
     * Detects decoder failures by cause type or by known substrings in the lowercased error and
     * cause messages.
     */
    private boolean isCodecError(PlaybackException error) {
        if (error == null) {
            return false;
        }

        Throwable cause = error.getCause();
        if (cause instanceof MediaCodecVideoDecoderException) {
            return true;
        }

        String message = (error.getMessage() != null ? error.getMessage() : "");
        String causeMessage = (cause != null && cause.getMessage() != null ? cause.getMessage() : "");
        String fullMessage = (message + " " + causeMessage).toLowerCase();
        
        boolean hasCodecError = fullMessage.contains("codec") ||
               fullMessage.contains("avc1") ||
               fullMessage.contains("exceeds_capabilities") ||
               fullMessage.contains("no_support") ||
               fullMessage.contains("nosupport") ||
               fullMessage.contains("storemetadatainbuffers") ||
               fullMessage.contains("dequeuebuffer") ||
               fullMessage.contains("omx.rk.video_decoder");

        return hasCodecError;
    }

    /**
     * Matches the discontinuity exception by simple class name and message text rather than by
     * type.
     */
    private boolean isAudioDiscontinuity(PlaybackException error) {
        if (error == null) {
            return false;
        }

        Throwable cause = error.getCause();
        if (cause != null) {
            String causeClassName = cause.getClass().getSimpleName();
            if (causeClassName.contains("UnexpectedDiscontinuityException")) {
                return true;
            }
        }

        String message = (error.getMessage() != null ? error.getMessage() : "");
        String causeMessage = (cause != null && cause.getMessage() != null ? cause.getMessage() : "");
        String fullMessage = (message + " " + causeMessage).toLowerCase();
        
        return fullMessage.contains("audio sink error") ||
               fullMessage.contains("unexpected audio track timestamp discontinuity") ||
               fullMessage.contains("unexpecteddiscontinuityexception");
    }

    private void retryPlayback(ContentItem canal) {
        retryPlayback(canal, false);
    }

    /**
     * Re-feeds the current or resolved channel to the existing player, keeping position and
     * play/pause state; watchdog retries set internalRetryInProgress so buffering handling can
     * tell them apart from user actions.
     */
    private void retryPlayback(ContentItem canal, boolean isBufferingWatchdogRetry) {
        if (canal == null || getContext() == null) return;

        if (isProbablyLiveChannel(canal)) {
            canal = resolveLiveChannelCandidate(canal, "retry_playback", false);
            if (canal == null || isLiveSessionBlocked(canal)) {
                return;
            }
        } else if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
            return;
        }

        if (isBufferingWatchdogRetry) {
            internalRetryInProgress = true;
        }

        // Defaults assume playing at position 0 with no seek, used when there is no player or its
        // state cannot be read.
        boolean wasPlaying = true;
        long lastPos = 0L;
        boolean canSeek = false;
        if (player != null) {
            try {
                wasPlaying = player.getPlayWhenReady();
            } catch (Exception ignored) {}
            try {
                lastPos = player.getCurrentPosition();
                canSeek = player.isCurrentMediaItemSeekable();
            } catch (Exception ignored) {}
        }

        String playbackUrl = canal.getUrl();
        LiveStreamAutoFormat.PlaybackPlan livePlan = null;
        if (isLiveContentItem(canal)) {
            livePlan = resolveLivePlaybackPlan(canal);
            if (livePlan != null && livePlan.url != null && !livePlan.url.trim().isEmpty()) {
                playbackUrl = livePlan.url.trim();
            }
        }

        // When the plan demands a new player, the retry turns into a full start, so the
        // internal-retry flag is cleared first.
        if (shouldRecreateLivePlayerForPlan(livePlan)) {
            internalRetryInProgress = false;
            releasePlayer(true);
            startPlayback(canal);
            return;
        }

        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setUri(playbackUrl)
                .setLiveConfiguration(
                        new MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(4500)
                                .setMaxOffsetMs(8000)
                                .setMinOffsetMs(1500)
                                .setMaxPlaybackSpeed(1.0f)
                                .build()
                );
        if (livePlan != null
                && livePlan.mimeType != null
                && !livePlan.mimeType.trim().isEmpty()) {
            try {
                itemBuilder.setMimeType(livePlan.mimeType);
            } catch (Exception ignored) {}
        }
        MediaItem mediaItem = itemBuilder.build();

        if (player != null) {
            try {
                player.setMediaItem(mediaItem);
                player.prepare();
            } catch (Exception e) {
                Log.e("CanaisFragment", "❌ Retry setMediaItem falhou, usando stop+prepare", e);
                // The flag is cleared during recovery and only set again once stop+prepare
                // succeeds.
                internalRetryInProgress = false;
                try {
                    player.stop();
                    player.setMediaItem(mediaItem);
                    player.prepare();
                    // Seeking back only applies to seekable items with a positive position; live
                    // streams usually restart at the live edge.
                    if (canSeek && lastPos > 0) {
                        try { player.seekTo(lastPos); } catch (Exception ignore) {}
                    }
                    try {
                        player.setPlayWhenReady(wasPlaying);
                        if (wasPlaying) {
                            player.play();
                        } else {
                            player.pause();
                        }
                    } catch (Exception ignore) {}
                    if (isBufferingWatchdogRetry) {
                        internalRetryInProgress = true;
                    }
                    return;
                } catch (Exception e2) {
                    Log.e("CanaisFragment", "❌ Erro no retry, recriando player", e2);
                    internalRetryInProgress = false;
                    releasePlayer();
                    startPlayback(canal);
                    return;
                }
            }

            if (canSeek && lastPos > 0) {
                try { player.seekTo(lastPos); } catch (Exception ignore) {}
            }
            try {
                player.setPlayWhenReady(wasPlaying);
                if (wasPlaying) {
                    player.play();
                } else {
                    player.pause();
                }
            } catch (Exception ignore) {}
        } else {
            internalRetryInProgress = false;
            startPlayback(canal);
        }
    }

    private LiveRecoveryController liveRecovery() {
        if (liveRecovery == null) {
            liveRecovery = new LiveRecoveryController();
        }
        return liveRecovery;
    }

    /**
     * Cancels every pending buffering stage (3 s, 6 s, 12 s and the final timeout) and resets the
     * per-cycle state so the next buffering cycle starts clean.
     */
    private void cancelBufferingTimeout() {
        if (bufferingRetry3sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry3sRunnable);
            bufferingRetry3sRunnable = null;
        }
        if (bufferingRetry6sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry6sRunnable);
            bufferingRetry6sRunnable = null;
        }
        if (bufferingRetry12sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry12sRunnable);
            bufferingRetry12sRunnable = null;
        }
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        bufferingStartTime = 0L;
        didRetrySameChannelThisBufferingCycle = false;
        internalRetryInProgress = false;
    }

    /**
     * Cancela agendamentos de retry pós-buffering (3s, 6s, 12s) e o timeout de buffering.
     */
    private void cancelBufferingTimeoutSoft() {
        // Each runnable is removed and then set to null so a later schedule cannot remove or
        // repeat a stale callback; the ended-recovery runnables are left untouched here.
        if (bufferingRetry3sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry3sRunnable);
            bufferingRetry3sRunnable = null;
        }
        if (bufferingRetry6sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry6sRunnable);
            bufferingRetry6sRunnable = null;
        }
        if (bufferingRetry12sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry12sRunnable);
            bufferingRetry12sRunnable = null;
        }
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
    }

    private void onAutoRecoveryRetryFired(ContentItem expected) {
        // Sem logs
        ExoPlayer p = player;
        // The retry was scheduled for one channel, so comparing by reference drops it silently
        // once the user has changed channel or playback was torn down.
        if (p == null || currentPlaying == null || currentPlaying != expected) {
            return;
        }
        // A downgrade happens only if the player is still buffering with nothing buffered; any
        // progress by now means the staged retries did their job.
        if (p.getPlaybackState() == Player.STATE_BUFFERING && p.getBufferedPercentage() == 0) {
            switchToLowerQuality("retries_escalonados_exauridos");
        }
    }

    private boolean isAutoQualityCooldownActive() { return android.os.SystemClock.elapsedRealtime() < autoQualityCooldownUntilMs; }

    private void onAutoQualityUpgradeCheckFired(ContentItem expected) {
        ExoPlayer p = player;
        ContentItem current = currentPlaying;
        if (p == null || current == null || current != expected) {
            return;
        }
        if (p.getPlaybackState() != Player.STATE_READY || !p.getPlayWhenReady()) {
            return;
        }
        // Evitar upgrade logo após eventos de buffering recentes
        if ((android.os.SystemClock.elapsedRealtime() - lastBufferingEventElapsedMs) < 90000L) return;
        // Respeitar cooldown
        if (isAutoQualityCooldownActive()) return;
        long estimate = getBandwidthKbpsForDecision();
        // The estimate must exceed 3000 kbps; the 0 returned when no measurement exists also
        // blocks the upgrade.
        if (estimate <= 3000L) return;
        switchToHigherQuality("upgrade_conservador");
    }

    private void cancelAutoQualityUpgradeCheck() {
        if (autoUpgradeRunnable != null) {
            autoQualityHandler.removeCallbacks(autoUpgradeRunnable);
            autoUpgradeRunnable = null;
        }
    }

    /**
     * The running average wins over the single last estimate; with neither measured the result is
     * 0, which every caller reads as unknown.
     */
    private long getBandwidthKbpsForDecision() {
        return bandwidthAvgKbps > 0 ? Math.round(bandwidthAvgKbps) : (lastBandwidthEstimate > 0 ? formatBitrateKbps(lastBandwidthEstimate) : 0);
    }

    private void maybeLogBandwidthMeasured(long kbps) {
        if (kbps <= 0) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // At most one record per 5 s; zero or negative readings are dropped and do not restart the
        // window.
        if (now - lastBandwidthLogElapsedMs < 5000L) return;
        lastBandwidthLogElapsedMs = now;
    }

    private void cancelEndedRecovery() {
        if (endedRetryRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(endedRetryRunnable);
            endedRetryRunnable = null;
        }
        if (endedQualityFallbackRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(endedQualityFallbackRunnable);
            endedQualityFallbackRunnable = null;
        }
    }

    // Verificações periódicas anti-buffering lento
    private void onAutoQualityCheckFired(long startElapsedMs, long expectedPosMs) {
        ExoPlayer p = player;
        ContentItem current = currentPlaying;
        if (p == null || current == null) {
            return;
        }
        if (p.getPlaybackState() != Player.STATE_BUFFERING || !p.getPlayWhenReady()) {
            return;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        // The check can fire early; under 10 s from the start of buffering it is ignored and a
        // later check decides instead.
        if (now - startElapsedMs < 10000L) {
            return;
        }
        // Only a position still within 500 ms of the one captured at scheduling counts as a stall,
        // so buffering that keeps advancing playback never forces a downgrade.
        long posDelta = Math.abs(p.getCurrentPosition() - expectedPosMs);
        if (posDelta < 500L) {
            attemptAutoQualitySwitch("buffering_prolongado");
        }
    }

    private void cancelAutoQualityCheck() {
        if (autoQualityRunnable != null) {
            autoQualityHandler.removeCallbacks(autoQualityRunnable);
            autoQualityRunnable = null;
        }
    }

    private void scheduleAutoQualityReset() {
        cancelAutoQualityReset();
        autoQualityResetRunnable = () -> {
            ExoPlayer p = player;
            ContentItem c = currentPlaying;
            if (p == null || c == null) return;
            if (p.getPlaybackState() == Player.STATE_READY && p.getPlayWhenReady()) {
                autoQualityAttempts = 0;
            }
        };
        // After 180 s the attempt counter goes back to 0, but only if playback is then ready and
        // playing, so a channel that is still struggling keeps its count.
        autoQualityHandler.postDelayed(autoQualityResetRunnable, 180000L);
    }

    private void cancelAutoQualityReset() {
        if (autoQualityResetRunnable != null) {
            autoQualityHandler.removeCallbacks(autoQualityResetRunnable);
            autoQualityResetRunnable = null;
        }
    }

    // Considerar troca manual, tempo de reprodução e tentativas totais
    private boolean shouldAutoQualitySwitchNow() {
        ContentItem item = currentPlaying;
        ExoPlayer p = player;
        if (item == null || p == null) return false;
        if (!p.getPlayWhenReady()) return false;
        // Before the first successful playback, buffering is normal start-up and not a reason to
        // lower quality.
        if (!hasPlayedAtLeastOnce) return false;
        // Evitar auto switch logo após troca manual
        if (android.os.SystemClock.elapsedRealtime() - lastManualQualitySwitchMs < 15000L) return false;
        // Se muitas tentativas, aguardar reset
        if (autoQualityAttempts >= 3) return false;
        return true;
    }

    private void attemptAutoQualitySwitch(String reason) {
        // Delegar troca de qualidade automática ao método padronizado
        switchToLowerQuality(reason);
    }

    /**
     * Helper para limitar a faixa de qualidade ao vivo.
     * Stage 0 -> 1: limita a 30 fps.
     * Stage 1 -> 2: limita a 720p e 30 fps.
     */
    private void applyLiveQualityFallback(String reason) {
        ExoPlayer p = player;
        if (p == null) return;
        try {
            // The stages only advance and never go back here; at stage 2 further calls do nothing.
            if (liveFallbackStage == 0) {
                liveFallbackStage = 1;
                TrackSelectionParameters base = p.getTrackSelectionParameters();
                // Built from the current parameters so other track constraints survive and only
                // the frame rate is capped.
                p.setTrackSelectionParameters(
                    base.buildUpon()
                        // manter como está e focar só em 30 fps
                        .setMaxVideoFrameRate(30)
                        .build()
                );
            } else if (liveFallbackStage == 1) {
                liveFallbackStage = 2;
                TrackSelectionParameters base = p.getTrackSelectionParameters();
                p.setTrackSelectionParameters(
                    base.buildUpon()
                        .setMaxVideoSize(1280, 720)
                        .setMaxVideoFrameRate(30)
                        .build()
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Define se a tela deve permanecer acesa durante reprodução.
     * @param on true para manter ligado, false para liberar.
     */
    private void setKeepScreenOn(boolean on) {
        // Window flags are not touched once the activity is gone or closing, because the window
        // may already be released.
        if (getActivity() == null || isFinishing() || isDestroyed()) return;
        try {
            Window w = getActivity().getWindow();
            if (w != null) {
                if (on) {
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception ignored) {}
    }

    private boolean isFinishing() {
        return getActivity() == null || (getActivity() instanceof Activity && ((Activity) getActivity()).isFinishing());
    }

    private boolean isDestroyed() {
        return getActivity() == null || (getActivity() instanceof Activity && ((Activity) getActivity()).isDestroyed());
    }

    private boolean shouldUseOptimizedLiveBuffers() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            if (am.isLowRamDevice()) {
                return true;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            long totalMem = memoryInfo.totalMem;
            // Devices flagged as low RAM, or with at most 2 GiB total, get the optimized live
            // buffers; a totalMem of 0 or less means unknown and gives false.
            return totalMem > 0 && totalMem <= 2L * 1024 * 1024 * 1024;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void initializePlayerIfNeeded(ContentItem canal, boolean forceSoftwareDecoder) {
        // Delegates with a null third argument, so the original channel-and-decoder call keeps
        // working.
        initializePlayerIfNeeded(canal, forceSoftwareDecoder, null);
    }

    /**
     * Builds the player, its media source factory and listeners for the given channel; errors
     * during setup are logged and only hide the loading indicator.
     */
    private void initializePlayerIfNeeded(ContentItem canal, boolean forceSoftwareDecoder,
            @Nullable LiveStreamAutoFormat.PlaybackPlan livePlan) {
        // Only one player is built at a time; a second call while a player exists does nothing, so
        // callers must release the player first to switch settings.
        if (player != null || getContext() == null || canal == null)
            return;

        try {

            Map<String, String> reqHeaders = new HashMap<>();
            String userAgent = Util.getUserAgent(requireContext(), "ExoPlayer");
            reqHeaders.put("User-Agent", userAgent);

            // The two numbers are connect and read timeouts in milliseconds (20 s and 25 s) passed
            // to the helper.
            HttpDataSource.Factory httpDataSourceFactory = buildSafeLiveHttpFactory(userAgent, reqHeaders, 20000, 25000);

            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(requireContext(), httpDataSourceFactory);

            // The shared cache is optional; any failure here keeps the plain data source and
            // playback continues without caching.
            try {
                Application app = (Application) requireContext().getApplicationContext();
                SimpleCache shared = TvOnlinePlusApplication.getSharedSimpleCache(app);
                if (shared != null) {
                    this.liveSimpleCache = shared;
                    // Records that the shared cache reference is held, so release code knows it
                    // was obtained here.
                    this.liveCacheAcquired = true;
                    // With a null write sink nothing is written to the cache, it is only read;
                    // FLAG_IGNORE_CACHE_ON_ERROR sends reads to the network once the cache fails.
                    dataSourceFactory = new CacheDataSource.Factory()
                            .setCache(shared)
                            .setUpstreamDataSourceFactory(dataSourceFactory)
                            .setCacheWriteDataSinkFactory(null)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                }
            } catch (Exception ignored) {
            }

            String streamExtension = null;
            XtreamDataManager mgr = XtreamDataManager.getInstance(requireContext());
            if (mgr != null && mgr.getXtreamService() != null) {
                streamExtension = mgr.getXtreamService().getOutputFormat();
            }

            MediaSource.Factory mediaSourceFactory;

            // An explicit plan from the auto-format logic wins over the provider's output format
            // and over URL inspection.
            if (livePlan != null && livePlan.mode == LiveStreamAutoFormat.Mode.TS) {
                mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                }
            } else if (livePlan != null && livePlan.mode == LiveStreamAutoFormat.Mode.HLS) {
                mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                }
            } else if (streamExtension != null) {

                String extension = streamExtension.toLowerCase();
                if ("ts".equals(extension) || "mpegts".equals(extension) || "mpeg-ts".equals(extension)) {
                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else if ("m3u8".equals(extension) || "hls".equals(extension)) {
                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else {

                    int contentType;
                    try {
                        // A URL that cannot be parsed is treated as TYPE_OTHER, which selects the
                        // progressive source.
                        contentType = Util.inferContentType(Uri.parse(canal.getUrl()));
                    } catch (Exception e) {
                        contentType = C.TYPE_OTHER;
                    }

                    if (contentType == C.TYPE_HLS) {
                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else if (contentType == C.TYPE_OTHER) {
                        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else {

                        // For types other than HLS and OTHER, the URL text decides; a URL with
                        // neither an m3u marker nor a .ts ending is played as HLS.
                        String urlLower = canal.getUrl().toLowerCase();
                        if (urlLower.endsWith(".m3u8") || urlLower.contains(".m3u8") || urlLower.contains(".m3u")) {
                            mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                    .setAllowChunklessPreparation(true)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        } else if (urlLower.endsWith(".ts")) {
                            mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        } else {

                            mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                    .setAllowChunklessPreparation(true)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        }
                    }
                }
            } else {

                int contentType;
                try {
                    contentType = Util.inferContentType(Uri.parse(canal.getUrl()));
                } catch (Exception e) {
                    contentType = C.TYPE_OTHER;
                }

                if (contentType == C.TYPE_HLS) {

                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else if (contentType == C.TYPE_OTHER) {

                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else {

                    String urlLower = canal.getUrl().toLowerCase();
                    if (urlLower.endsWith(".m3u8") || urlLower.contains(".m3u8") || urlLower.contains(".m3u")) {
                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else if (urlLower.endsWith(".ts")) {
                        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else {

                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    }
                }
            }

            // The chosen factory type is recorded so later format fallbacks know which mode is
            // already in use and can switch to the other one.
            try {
                if (mediaSourceFactory instanceof HlsMediaSource.Factory) {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.HLS;
                } else if (mediaSourceFactory instanceof ProgressiveMediaSource.Factory) {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.TS;
                } else {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
                }
            } catch (Exception ignored) {
                livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
            }

            LoadControl loadControl = PlayerConfig.createLiveLoadControl(false);

            AudioAttributes audioAttributes = PlayerConfig.createAudioAttributes();

            // Extension renderers are preferred over platform decoders when both can handle a
            // format.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            player = new ExoPlayer.Builder(requireContext())
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setAudioAttributes(audioAttributes, true)
                    .setHandleAudioBecomingNoisy(true)
                    .build();

            // Track selection parameters are optional; a failure keeps the player defaults.
            try {
                player.setTrackSelectionParameters(
                        PlayerConfig.buildTrackSelectionParameters(requireContext()));
            } catch (Exception ignored) {
            }

            analyticsListener = new AnalyticsListener() {
                @Override
                public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
                        long bitrateEstimate) {
                    // The raw estimate is stored for the buffering branch; the kbps value feeds
                    // averaging, logging and recovery.
                    lastBandwidthEstimate = bitrateEstimate;
                    long currentBandwidth = formatBitrateKbps(bitrateEstimate);
                    updateBandwidthAverage(currentBandwidth);
                    maybeLogBandwidthMeasured(currentBandwidth);
                    try {
                        liveRecovery().onBandwidthSample(currentBandwidth);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    if (droppedFrames > 0) {
                        long now = System.currentTimeMillis();
                        if (lastDroppedFramesWindowMs != 0L
                                && (now - lastDroppedFramesWindowMs) > 5000L) {
                            lastDroppedFramesWindowMs = now;
                        }

                        // Muitos frames perdidos em pouco tempo: reduzir qualidade
                        if (elapsedMs <= 5000L && droppedFrames >= 30) {
                            applyLiveQualityFallback("dropped_frames=" + droppedFrames + " in " + elapsedMs + "ms");
                        }
                    }
                }

                @Override
                public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                    try {
                        liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                    } catch (Exception ignored) {
                    }

                    // Se está tocando de facto, remover loading
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (player != null && player.isPlaying()) {
                                waitingPlaybackStart = false;
                                showPlayerLoading(false);
                            }
                        });
                    }
                }

                @Override
                public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                    try {
                        // Frame processing reports also count as proof of life for the recovery
                        // watchdog.
                        liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                    } catch (Exception ignored) {
                    }
                }
            };
            player.addAnalyticsListener(analyticsListener);

            player.setPlayWhenReady(true);

            playerView.setUseController(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            playerView.setPlayer(player);
            playerView.setVisibility(View.VISIBLE);

            playerListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (getActivity() == null) {
                        return;
                    }
                    // State changes are handled on the UI thread because they touch views and the
                    // timers below.
                    getActivity().runOnUiThread(() -> {
                        try {
                            liveRecovery().onPlaybackStateChanged(playbackState);
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlaybackStateChanged", e);
                        }
                        try {
                            manualQuality().onPlaybackStateChanged(playbackState);
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no ManualQualityController.onPlaybackStateChanged", e);
                        }
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                // Buffering encerra o retry interno em andamento
                                boolean isRecoveryBuffer = internalRetryInProgress;
                                if (isRecoveryBuffer) {
                                    internalRetryInProgress = false;
                                }

                                waitingPlaybackStart = true;
                                showPlayerLoading(true);
                                
                                long bufferBandwidth = lastBandwidthEstimate;
                                ExoPlayer p = player;

                                cancelAutoQualityUpgradeCheck();

                                cancelAutoQualityReset();

                                if (lastReadyTime > 0) {
                                    long now = System.currentTimeMillis();
                                    long timeSinceReady = now - lastReadyTime;
                                }

                                break;

                            case Player.STATE_READY:
                                try {
                                    liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                                } catch (Exception ignored) {
                                }
                                cancelBufferingTimeout();
                                cancelAutoQualityCheck();
                                cancelEndedRecovery();
                                scheduleAutoQualityReset();
                                scheduleAutoQualityUpgradeCheck();
                                // READY does not imply playing; the spinner stays until isPlaying
                                // turns true.
                                if (player != null && player.isPlaying()) {
                                    waitingPlaybackStart = false;
                                    showPlayerLoading(false);
                                } else {
                                    waitingPlaybackStart = true;
                                    showPlayerLoading(true);
                                }
                                startReadyStallWatchdog();

                                // Ciclos READY repetidos em menos de 10s indicam buffering intermitente
                                long readyNow = System.currentTimeMillis();
                                // Three READY events each less than ten seconds after the previous
                                // one count as intermittent buffering and lower quality; the
                                // counter then restarts from zero.
                                if (lastReadyTime > 0L && readyNow - lastReadyTime < 10000L) {
                                    bufferingCycleCount++;
                                    if (bufferingCycleCount >= 3) {
                                        applyLiveQualityFallback("buffering_intermitente");
                                        bufferingCycleCount = 0;
                                    }
                                } else {
                                    bufferingCycleCount = 0;
                                }
                                lastReadyTime = readyNow;
                                hasPlayedAtLeastOnce = true;

                                // Starts playback if READY was reached with playWhenReady set but
                                // the player is not playing.
                                if (player != null && !player.isPlaying() && player.getPlayWhenReady()) {
                                    player.play();
                                }
                                // Reaching READY counts as success, so the retry budget is
                                // restored.
                                playbackRetryCount = 0;
                                hideError();
                                markLivePlaybackSuccessIfNeeded();
                                setKeepScreenOn(true);
                                if (hasExternalChannelFocusPending() && currentPlaying != null) {
                                    scheduleFocusOnChannel(currentPlaying);
                                }
                                break;

                            case Player.STATE_ENDED:
                                cancelBufferingTimeout();
                                cancelAutoQualityCheck();
                                cancelAutoQualityReset();
                                cancelAutoQualityUpgradeCheck();
                                stopReadyStallWatchdog();
                                setKeepScreenOn(false);
                                waitingPlaybackStart = false;
                                showPlayerLoading(false);
                                break;
                            case Player.STATE_IDLE:
                                // During an internal retry IDLE is expected, so only the soft
                                // timeout cancel runs and the loading indicator stays visible.
                                if (internalRetryInProgress) {
                                    cancelBufferingTimeoutSoft();
                                    waitingPlaybackStart = true;
                                    showPlayerLoading(true);
                                } else {
                                    cancelBufferingTimeout();
                                    cancelAutoQualityCheck();
                                    waitingPlaybackStart = false;
                                    showPlayerLoading(false);
                                }
                                cancelAutoQualityReset();
                                cancelAutoQualityUpgradeCheck();
                                cancelEndedRecovery();
                                stopReadyStallWatchdog();
                                setKeepScreenOn(false);
                                break;
                        }
                    });
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (isPlaying) {
                            waitingPlaybackStart = false;
                            showPlayerLoading(false);
                        } else if (waitingPlaybackStart) {
                            showPlayerLoading(true);
                        }
                    });
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerError(@androidx.annotation.NonNull PlaybackException error) {

                    Log.e("CanaisFragment", "=== ERRO NO PLAYER ===");
                    Log.e("CanaisFragment", "Erro: " + error.getMessage());
                    Log.e("CanaisFragment", "Código de erro: " + error.errorCode);

                    // Timers and the stall watchdog are stopped before any recovery so they cannot
                    // fire against the failed player.
                    cancelBufferingTimeout();

                    cancelAutoQualityCheck();

                    cancelAutoQualityReset();

                    stopReadyStallWatchdog();

                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        // The loading state is set before any branch so that every early return
                        // below leaves the spinner visible while recovery runs.
                        waitingPlaybackStart = true;
                        showPlayerLoading(true);

                        try {
                            // Manual quality handling comes first; when it consumes the error the
                            // automatic recovery steps are skipped.
                            if (manualQuality().onPlayerError(error)) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no ManualQualityController.onPlayerError", e);
                        }

                        PlaybackFailureType failureType = classifyLivePlaybackFailure(currentPlaying, error);
                        int failureHttpCode = extractHttpCodeFromThrowable(error);
                        // The HTTP status is reported when one could be extracted, otherwise the
                        // player's own error code.
                        int reportedCode = (failureHttpCode > 0) ? failureHttpCode : error.errorCode;
                        boolean retriableByPolicy = isRetryAllowedForLiveFailure(failureType);
                        if (isProbablyLiveChannel(currentPlaying)) {
                            MigrationFlags.log("LIVE_PLAYBACK_ERROR channelId=" + safeLiveChannelId(currentPlaying) +
                                    " code=" + reportedCode + " classifiedAs=" + failureType.name());
                            MigrationFlags.log("PLAYER_RECOVERY_DECISION code=" + reportedCode +
                                    " classifiedAs=" + failureType.name() + " retryAllowed=" + retriableByPolicy);
                        }

                        // Auth, invalid URL and empty-source failures on a live channel skip the
                        // generic recovery path; another container format is tried first, and only
                        // when no format is left is the failure handled as final.
                        if (isProbablyLiveChannel(currentPlaying) &&
                                (failureType == PlaybackFailureType.AUTH_FORBIDDEN_HARD ||
                                        failureType == PlaybackFailureType.URL_INVALID ||
                                        failureType == PlaybackFailureType.SOURCE_EMPTY)) {
                            String preHardReason = "pre_hard_" + buildLiveHardFailureReason(failureType, failureHttpCode);
                            if (tryLiveAutoFormatFallback(preHardReason)) {
                                MigrationFlags.log("LIVE_PROTOCOL_FALLBACK_BEFORE_HARD channelId=" +
                                        safeLiveChannelId(currentPlaying) + " reason=" + preHardReason);
                                return;
                            }
                            if (handleNonRecoverableLiveFailure(currentPlaying, failureType,
                                    buildLiveHardFailureReason(failureType, failureHttpCode))) {
                                return;
                            }
                        }

                        try {
                            // The recovery controller gets the first chance at every remaining
                            // error; returning true means it has taken over, so nothing after this
                            // point may run for that error.
                            if (liveRecovery().onPlayerError(error)) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlayerError", e);
                        }

                        // These HTTP codes (429, 408, 502, 503) try a format switch only after the
                        // recovery controller declined them.
                        if (isProbablyLiveChannel(currentPlaying) &&
                                (failureHttpCode == 429 || failureHttpCode == 408 || failureHttpCode == 502 || failureHttpCode == 503)) {
                            if (tryLiveAutoFormatFallback("post_recovery_http_" + failureHttpCode)) {
                                return;
                            }
                        }

                        // Audio discontinuities are retried up to three times within a rolling
                        // sixty-second window; for example errors at 0 s, 20 s and 50 s count 1,
                        // 2, 3 and a fourth at 55 s falls through, while one at 120 s starts again
                        // at 1.
                        if (isAudioDiscontinuity(error)) {
                            long now = SystemClock.elapsedRealtime();
                            if (now - lastAudioDiscontinuityMs > 60000L) {
                                audioDiscontinuityCount = 0;
                            }
                            audioDiscontinuityCount++;
                            lastAudioDiscontinuityMs = now;

                            if (audioDiscontinuityCount <= 3) {
                                if (currentPlaying != null) {
                                    if (getView() != null) {
                                        // The half-second delay lets the failed player settle
                                        // before retryPlayback runs; the post is dropped if the
                                        // view is already gone.
                                        getView().postDelayed(() -> retryPlayback(currentPlaying), 500);
                                    }
                                    return;
                                }
                            }
                        }

                        boolean isFatalNetworkError = NetworkValidator.isFatalNetworkError(error);

                        boolean isServerError = false;
                        Throwable cause = error.getCause();

                        if (isCodecError(error)) {
                            applyLiveQualityFallback("player_error_codec");
                        }

                        if (cause instanceof UnrecognizedInputFormatException) {
                            isServerError = true;
                            Log.e("CanaisFragment", "❌ Erro: Formato não reconhecido - servidor retornou dados inválidos");

                            if (tryLiveAutoFormatFallback("unrecognized_input_format")) {
                                return;
                            }
                        }

                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) cause;
                            int responseCode = httpError.responseCode;

                            Log.e("CanaisFragment", "Erro HTTP detectado: " + responseCode);

                            try {
                                // The recovery controller is asked again for HTTP errors that came
                                // this far, so it may see the same error twice in one callback.
                                if (liveRecovery().onPlayerError(error)) {
                                    return;
                                }
                            } catch (Exception e) {
                                Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlayerError (HTTP)", e);
                            }

                            // Qualquer resposta HTTP inválida é tratada como erro do servidor
                            isServerError = true;
                            if (responseCode == 403 || responseCode == 404 || responseCode == 429 || responseCode == 401 || responseCode == 410) {
                                if (tryLiveAutoFormatFallback("http_" + responseCode)) {
                                    return;
                                }
                            }
                        }

                        // Five attempts is the ceiling; the counter is reset to zero here so the
                        // next channel or manual retry starts fresh.
                        if (playbackRetryCount >= 5 || isServerError) {
                            Log.e("CanaisFragment", "❌ Máximo de tentativas atingido ou erro do servidor. Canal não disponível.");

                            showPlayerLoading(false);
                            waitingPlaybackStart = false;

                            if (isServerError) {
                                showServerError();
                            } else {
                                if (errorContainer != null && tvErrorMessage != null && currentPlaying != null) {
                                    tvErrorMessage.setText("Canal \"" + currentPlaying.getTitle() + "\" não está disponível");
                                    tvErrorMessage.setVisibility(View.VISIBLE);
                                    if (ivErrorImage != null) {
                                        ivErrorImage.setVisibility(View.GONE);
                                    }
                                    errorContainer.setVisibility(View.VISIBLE);
                                }
                            }

                            setKeepScreenOn(false);
                            playbackRetryCount = 0;
                            return;
                        }

                        // Only fatal network errors lead to a hard reset; other errors that reach
                        // this point leave the player in its current state with the loading
                        // indicator shown.
                        if (isFatalNetworkError) {
                            Log.e("CanaisFragment", "🔴 ERRO DE REDE FATAL detectado - iniciando RESET HARD");

                            // The retry is refused when there is no connectivity or the count has
                            // reached five, so a hard reset is never started offline.
                            if (!NetworkValidator.shouldRetry(requireContext(), error,
                                    playbackRetryCount, 5)) {
                                Log.e("CanaisFragment", "❌ RETRY BLOQUEADO: Sem conectividade ou máximo atingido");
                                showPlayerLoading(false);
                                waitingPlaybackStart = false;
                                showNetworkError();
                                playbackRetryCount = 0;
                                return;
                            }

                            playbackRetryCount++;
                            // The item is captured now because currentPlaying may change before
                            // the asynchronous reset calls back.
                            final ContentItem itemToRetry = currentPlaying;
                            // The hard reset tears down the current player, so the callback clears
                            // both fields before startPlayback builds a new one;
                            // initializePlayerIfNeeded returns early while player is non-null.
                            PlayerResetManager.performHardReset(
                                    player,
                                    playerView,
                                    playerListener,
                                    () -> {
                                        player = null;
                                        playerListener = null;

                                        // Connectivity is checked again after the reset because it
                                        // may have dropped while the reset was running.
                                        if (!NetworkValidator.isNetworkAvailable(requireContext())) {
                                            Log.e("CanaisFragment", "❌ Sem rede após reset - mostrando erro");
                                            showNetworkError();
                                            playbackRetryCount = 0;
                                            return;
                                        }

                                        if (itemToRetry != null && getContext() != null) {
                                            startPlayback(itemToRetry);
                                        }
                                    });
                        }
                    });
                }
            };
            player.addListener(playerListener);
            // The listener is also registered with the shared PlayerManager so it can be detached
            // together with the player.
            PlayerManager.getInstance().registerListener(playerListener);

        } catch (Exception e) {
            Log.e("CanaisFragment", "❌ Erro ao inicializar player", e);
            showPlayerLoading(false);
        }
    }

    private androidx.media3.datasource.HttpDataSource.Factory buildSafeLiveHttpFactory(
            String userAgent,
            java.util.Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) {
        androidx.media3.datasource.HttpDataSource.Factory delegate =
                buildCronetFactoryIfAvailable(userAgent, headers, connectTimeoutMs, readTimeoutMs);
        // With Cronet, the headers are handed to the NoRange wrapper as well as to Cronet. Without
        // Cronet, the wrapper builds its own connection from userAgent and the two timeouts.
        if (delegate != null) {
            return new NoRangeHttpDataSource.Factory(delegate, headers, false);
        }
        return new NoRangeHttpDataSource.Factory(
                userAgent,
                connectTimeoutMs,
                readTimeoutMs,
                true,
                headers
        );
    }

    @Nullable
    private androidx.media3.datasource.HttpDataSource.Factory buildCronetFactoryIfAvailable(
            String userAgent,
            java.util.Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) {
        try {
            org.chromium.net.CronetEngine engine =
                    androidx.media3.datasource.cronet.CronetUtil.buildCronetEngine(requireContext());
            if (engine == null) {
                return null;
            }

            androidx.media3.datasource.cronet.CronetDataSource.Factory factory =
                    new androidx.media3.datasource.cronet.CronetDataSource.Factory(
                            engine,
                            CRONET_EXECUTOR
                    );

            // The caller's headers are copied into a new map, so adding User-Agent below never
            // changes the map that was passed in. A null map is treated as empty.
            Map<String, String> mergedHeaders = new java.util.HashMap<>(headers != null ? headers : new java.util.HashMap<>());
            // A User-Agent the caller already put in the headers wins over the userAgent argument.
            if (!mergedHeaders.containsKey("User-Agent")) {
                mergedHeaders.put("User-Agent", userAgent);
            }
            factory.setDefaultRequestProperties(mergedHeaders);
            return factory;
        } catch (Throwable t) {
            return null;
        }
    }

    private void abrirEmTelaCheia(ContentItem channel) {
        if (getContext() == null || channel.getUrl() == null) return;
        // Live channels never start PlayerActivity. Selecting one only toggles fullscreen inside
        // this page, and the focused channel is saved first so focus can come back to it on exit.
        if (!PlayerConfig.isVodContent(channel.getType(), channel.getUrl())) {
            saveFocusedChannel(); // TV menu: usar fullscreen na página para aproveitar melhor o espaço
            if (isChannelFullscreen) {
                exitChannelFullscreen();
            } else {
                enterChannelFullscreen();
            }
            return;
        }
        saveFocusedChannel();
        // Set before any release so that releasePlayerIfNeeded, run from onPause once the new
        // activity covers this one, returns early. It then neither tears down a shared player nor
        // clears the playing channel.
        navegandoParaTelaCheia = true;
        boolean shareLivePlayer = shouldShareLivePlayer();
        // When sharing, the player is only detached from this view. It keeps running so
        // PlayerActivity can take it over, and "player_already_playing" tells that activity so.
        if (shareLivePlayer && player != null) {
            // Mantém o player ativo para ser compartilhado com a PlayerActivity
            if (playerView != null) {
                playerView.setPlayer(null);
                playerView.setVisibility(View.GONE);
            }
        } else {
            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    player.clearVideoSurface();
                } catch (Exception ignored) {}
            }
            if (playerView != null) {
                playerView.setPlayer(null);
                playerView.setVisibility(View.GONE);
            }
            // Without sharing, the shared slot is cleared and the player released. Passing true
            // keeps currentPlaying so the channel is still known when the user comes back.
            PlayerManager.getInstance().clearSharedPlayer();
            releasePlayer(true);
        }
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("video_url", channel.getUrl());
        intent.putExtra("title", channel.getTitle());
        intent.putExtra("content_type", channel.getType() != null ? channel.getType() : "live");
        // Evaluated before startActivity, while the player is still held. On the path without
        // sharing, player is null by now, so this is false.
        intent.putExtra("player_already_playing", shareLivePlayer && player != null);
        intent.putExtra("share_live_player", shareLivePlayer);
        startActivity(intent);
    }
    
    // ========== FULLSCREEN MODE ==========
    
    /**
     * Entra no modo fullscreen mostrando detalhes à direita da tela
     */
    private void enterChannelFullscreen() {
        isChannelFullscreen = true;
        
        // Esconde os menus (RecyclerViews de categorias e canais)
        if (menusContainer != null) {
            menusContainer.setVisibility(View.GONE);
        }
        
        // Ativa touch overlay no player para detectar cliques/swipes
        if (fullscreenTouchOverlay != null) {
            fullscreenTouchOverlay.setVisibility(View.VISIBLE);
        }
        
        // Garante que o foco está no player para receber eventos de clique
        if (playerView != null) {
            playerView.requestFocus();
        }
        
        
        // Oculta menu principal
        setMainMenuVisible(false);
        
        // Carrega EPG se ainda não foi carregado
        if (lastEpgEntries.isEmpty() && epgAdapter != null && !epgAdapter.isEmpty()) {
            // Entries are seeded from the adapter only when no EPG list is cached yet, so a list
            // loaded earlier is not overwritten. currentEpgEntry is then worked out again from
            // that list.
            lastEpgEntries.addAll(epgAdapter.getEntriesCopy());
            currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
        }
        
        // Mostra o painel de informações do canal
        updateChannelInfoBar(true, "enter_fullscreen");
    }
    
    /**
     * Sai do modo fullscreen e volta à visualização normal
     */
    private void exitChannelFullscreen() {
        isChannelFullscreen = false;
        
        // Desativa touch overlay do fullscreen
        if (fullscreenTouchOverlay != null) {
            fullscreenTouchOverlay.setVisibility(View.GONE);
        }
        
        // Mostra menus
        if (menusContainer != null) {
            menusContainer.setVisibility(View.VISIBLE);
        }
        
        // Esconde painel direito
        if (channelInfoBar != null) {
            channelInfoBar.setVisibility(View.GONE);
        }
        
        stopLiveDotPulse();
        stopChannelInfoRefresh();
        
        
        // No modo telecomando, restaura o foco na última view focada
        boolean controlMode = getContext() != null && TouchFocusUtils.isControlMode(getContext());

        // Focus is restored only in remote-control mode. In touch mode nothing is focused. Order
        // of fallbacks: the last focused view if it is still attached, then the cached channel,
        // then the channel list, then the category list.
        if (controlMode && lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
            lastFocusedView.requestFocus();
        } else if (controlMode && !restoreFocusFromCache()) {
            // Fallback: Se não há último canal salvo, foca na lista de canais
            if (recyclerViewCanais != null) {
                recyclerViewCanais.requestFocus();
            } else if (recyclerViewCategorias != null) {
                recyclerViewCategorias.requestFocus();
            }
        }
    }

    private void showExitChannelsDialog() {
        if (getContext() == null) return;
        ExitConfirmationDialog dialog = new ExitConfirmationDialog(requireContext());
        dialog.setTitleText("Sair de canais?");
        dialog.setMessageText("Deseja sair de canais?");
        dialog.setOnExitListener(new ExitConfirmationDialog.OnExitListener() {
            @Override
            public void onExitConfirmed() {
                setMainMenuVisible(true);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToHomeFromChannels();
                }
            }
            @Override
            public void onExitCancelled() {
            }
        });
        dialog.show();
    }

    private void setMainMenuVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMainMenuVisible(visible);
        }
    }

    /**
     * Always returns true, so Back is never passed on to the activity. It either leaves fullscreen
     * or asks whether to leave channels.
     */
    public boolean handleBackPressed() {
        if (isChannelFullscreen) {
            exitChannelFullscreen();
            return true;
        }
        showExitChannelsDialog();
        return true;
    }

    /**
     * Libera o player ExoPlayer.
     */
    private void releasePlayer() {
        releasePlayer(false);
    }

    /**
     * keepCurrentPlaying=true keeps the currentPlaying reference so the same channel can be
     * resumed later. Every other cleanup step runs either way.
     */
    private void releasePlayer(boolean keepCurrentPlaying) {
        if (player == null) return;

        try {
            // 1. Remove Listeners
            if (playerListener != null) {
                try {
                    player.removeListener(playerListener);
                    PlayerManager.getInstance().unregisterListener(playerListener);
                } catch (Exception ignored) {}
                playerListener = null;
            }
            if (analyticsListener != null) {
                try {
                    player.removeAnalyticsListener(analyticsListener);
                } catch (Exception ignored) {}
                analyticsListener = null;
            }

            // 2. Pausa e Para antes de liberar
            try {
                // Pausing is skipped when the player is idle. stop is called only while it is
                // playing or ready.
                if (player.getPlaybackState() != Player.STATE_IDLE) {
                    player.setPlayWhenReady(false);
                    player.pause();
                }
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}

            // 3. Desvincula a PlayerView
            if (playerView != null) {
                playerView.setPlayer(null);
            }

            // 4. Libera o player
            try {
                player.release();
            } catch (Exception ignored) {}
        } catch (Exception e) {
            Log.e("CanaisFragment", "Erro ao liberar player", e);
        } finally {
            cancelBufferingTimeout();
            cancelAutoQualityCheck();
            cancelAutoQualityReset();
            try {
                if (liveRecovery != null) liveRecovery.onChannelChanged(null, "release_player");
            } catch (Exception ignored) {}
            setKeepScreenOn(false);
            player = null;
            lastBandwidthEstimate = -1;
            audioDiscontinuityCount = 0;
            lastAudioDiscontinuityMs = 0;
            // Libera o cache singleton da TvOnlinePlusApplication
            if (liveCacheAcquired) {
                TvOnlinePlusApplication.releaseSimpleCache();
                liveCacheAcquired = false;
                liveSimpleCache = null;
            }
            // Reset live indicator
            if (liveIndicator != null) liveIndicator.setVisibility(View.GONE);
            if (!keepCurrentPlaying) {
                currentPlaying = null;
            }
        }
    }
    
    /**
     * Libera o player quando o fragment perde visibilidade.
     */
    private void releasePlayerIfNeeded() {
        // While PlayerActivity is being opened, the player and the playing channel are left alone,
        // because the player may be shared with that activity.
        if (navegandoParaTelaCheia) {
            return;
        }
        if (player != null) {
            try {
                // Pausar o player antes de liberar
                player.setPlayWhenReady(false);
                player.pause();
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}
            releasePlayer();
        }
        // The shared player slot is cleared even when this fragment holds no player.
        PlayerManager.getInstance().clearSharedPlayer();
        
        // Limpar o canal atual para permitir que o canal seja aberto novamente
        if (adapterCanais != null) {
            adapterCanais.setCurrentPlayingChannel(null);
        }
        
        // Resetar estado
        isStartingPlayback = false;
    }

    private boolean isViewInsideRecyclerView(@Nullable View view, @Nullable RecyclerView recyclerView) {
        if (view == null || recyclerView == null) return false;
        if (view == recyclerView) return true;
        android.view.ViewParent parent = view.getParent();
        // Walks up the parents until it reaches the RecyclerView, or a parent that is not a View
        // such as the view root.
        while (parent != null) {
            if (parent == recyclerView) return true;
            if (!(parent instanceof View)) break;
            parent = parent.getParent();
        }
        return false;
    }

    // Compartilha o player ao vivo com a tela cheia, exceto em TV boxes fracas
    private boolean shouldShareLivePlayer() {
        if (getContext() == null) return false;
        // Players are shared with fullscreen on every device except those this factory marks as
        // weak TV boxes.
        return !CodecFallbackRenderersFactory.isWeakTvBox(requireContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the buffering timeout is cancelled here. The quality timers keep running, and
        // releasePlayer cancels them if the player is actually released.
        clearPendingLiveOnDemandState("onPause");
        cancelBufferingTimeout(); // Cancela apenas o timeout de buffering, NÃO o de qualidade
        saveFocusedChannel();
        releasePlayerIfNeeded();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, both lists lose focusability and the channel key listener, so remote keys
        // cannot reach the lists of a fragment the user cannot see.
        if (hidden) {
            // Liberar player quando o fragment fica oculto, mesmo se currentPlaying != null
            releasePlayerIfNeeded();
            // Remover listeners
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setOnKeyListener(null);
                recyclerViewCanais.setFocusable(false);
                recyclerViewCanais.setFocusableInTouchMode(false);
            }
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setFocusable(false);
                recyclerViewCategorias.setFocusableInTouchMode(false);
            }
        } else {
            // Fragment está voltando a ser visível
            boolean controlMode = getContext() != null && TouchFocusUtils.isControlMode(getContext());

            // Reativar foco nos RecyclerViews
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setFocusable(true);
                recyclerViewCanais.setFocusableInTouchMode(controlMode);
                // Reanexar listener de teclas
                reattachChannelKeyListener();
            }
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setFocusable(true);
                recyclerViewCategorias.setFocusableInTouchMode(controlMode);
            }

            // Garantir que o adapter de categorias está atualizado
            if (adapterCategorias != null) {
                // Reforçar seleção da categoria atual para evitar estado desatualizado após ocultamento
                if (categoriaSelecionada != null) {
                    // The selection is set to null and then back to the category, so the adapter
                    // refreshes even though the value is the same.
                    adapterCategorias.setSelectedCategory(null);
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                } else if (!canaisPorCategoria.isEmpty()) {
                    // With no saved selection, the first key of the ConcurrentHashMap is used.
                    // That map keeps no insertion order, so which category this is can vary.
                    categoriaSelecionada = canaisPorCategoria.keySet().iterator().next();
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                }
            }

            // Se houver um canal externo aguardando foco, priorizar exatamente esse canal
            if (hasExternalChannelFocusPending()) {
                if (pendingExternalChannelFocus != null) {
                    scheduleFocusOnChannel(pendingExternalChannelFocus);
                }
                return;
            }

            // Restaurar foco no último canal ou primeiro do menu
            if (controlMode && lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
                lastFocusedView.requestFocus();
                return;
            }
            if (controlMode && !restoreFocusFromCache()) {
                focusDefaultMenu();
            }
        }
    }

    // ========== LIFECYCLE ==========

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("categoria_selecionada", categoriaSelecionada);
        outState.putString("query_busca", queryBusca);

        if (recyclerViewCanais != null && channelLayoutManager != null) {
            int pos = channelLayoutManager.findFirstVisibleItemPosition();
            if (pos != RecyclerView.NO_POSITION) {
                // Saved only when a visible item exists. On restore, a missing key falls back to
                // NO_POSITION and the check for pos >= 0 skips scrolling.
                outState.putInt("scroll_position", pos);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && recyclerViewCanais != null && channelLayoutManager != null) {
            int pos = savedInstanceState.getInt("scroll_position", RecyclerView.NO_POSITION);
            if (pos >= 0) {
                // Posted so the scroll and the category reload run after the restored view has
                // been laid out.
                recyclerViewCanais.post(() -> {
                    if (channelLayoutManager != null) {
                        channelLayoutManager.scrollToPosition(pos);
                    }
                });
            }
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // Garantir que os canais sejam carregados após a view ser totalmente restaurada
                recyclerViewCanais.post(() -> {
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearPendingLiveOnDemandState("onDestroyView");
        epgUiActive = false;
        scheduledEpgChannelIdentity = null;
        // Raising the token makes every EPG request already in flight out of date, so results that
        // arrive late are ignored once the view is gone.
        epgRequestToken.incrementAndGet();
        shutdownEpgExecutor("onDestroyView");
        logChannelsLayerState("on_destroy_view");

        unregisterSyncReceiver();

        cancelBufferingTimeout();
        stopReadyStallWatchdog();
        try { manualQuality().cancel("onDestroyView"); } catch (Exception e) { Log.w("CanaisFragment", "Erro ao cancelar ManualQualityController em onDestroyView", e); }
        stopChannelInfoRefresh();
        setKeepScreenOn(false);

        // Salva estado global se os dados foram carregados
        if (dataLoaded && !canaisPorCategoria.isEmpty() && !AccountSwitchTracker.isInProgress()) {
            FragmentDataCache.save(this);
        }

        // requireContext throws if the fragment is already detached by this point.
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(miniPlayerReceiver);
        lastEpgChannelId = null;
        lastEpgLoadTime = 0;
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(filterChannelReceiver);
        
        // Libera player e remove listeners
        releasePlayerIfNeeded();
        
        // Limpar referências dos adapters para evitar memory leaks
        // Não limpar canaisPorCategoria pois é usado para salvar estado
        if (!navegandoParaTelaCheia) {
            recyclerViewCategorias = null;
            recyclerViewCanais = null;
            adapterCategorias = null;
            adapterCanais = null;
            channelInfoBar = null;
            ivChannelInfoLogo = null;
            tvChannelInfoTitle = null;
            tvChannelInfoProgram = null;
            tvChannelInfoTime = null;
            progressChannelInfo = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        epgUiActive = false;
        shutdownEpgExecutor("onDestroy");
        cancelBufferingTimeout();
        stopReadyStallWatchdog();
        try { manualQuality().cancel("onDestroy"); } catch (Exception ignored) {}
        setKeepScreenOn(false);
        // Salva estado global se os dados foram carregados
        if (dataLoaded && !canaisPorCategoria.isEmpty() && !AccountSwitchTracker.isInProgress()) {
            FragmentDataCache.save(this);
        }

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
            try {
                if (!backgroundExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    // Waits at most 5 seconds for queued background work to finish on its own,
                    // then forces the executor down with shutdownNow so onDestroy never blocks
                    // longer than that.
                    backgroundExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                backgroundExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Limpa o cache estático.
     */
    public static void clearStaticCache() {
        FragmentDataCache.clear();

    }

    private enum LiveRecoveryState {
        PLAYING_STABLE,
        BUFFERING_SHORT,
        BUFFERING_LONG,
        RECOVERING_RETRY,
        RECOVERING_DOWNGRADE,
        COOLDOWN
    }

    @Override
    public void onStop() {
        super.onStop();
        stopReadyStallWatchdog();
        try {
            manualQuality().cancel("onStop");
        } catch (Exception ignored) {}
        // Ao ir para a tela cheia o player continua tocando
        if (player != null && !navegandoParaTelaCheia) {
            try {
                player.setPlayWhenReady(false);
                player.pause();
                // stop() is only called when the player is still playing or READY after pause,
                // which releases the live stream instead of holding the connection.
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            CatalogSyncManager.setActiveDomain("LIVE", getContext());
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            // The sync runs on a single-thread executor so repeated resumes queue instead of
            // running at the same time; the executor is rebuilt if it was shut down.
            backgroundExecutor.execute(() -> enqueueLiveSync("Canais_onResume"));
        } else {
            CatalogSyncManager.setActiveDomain("LIVE");
        }
        // Reset here because onStop checks this flag to keep the player running while in full
        // screen; once back, a later stop must pause it again.
        navegandoParaTelaCheia = false;
        if (isAdded() && getUserVisibleHint() && getView() != null && getView().getVisibility() == View.VISIBLE) {
            setMainMenuVisible(false);
        }
        if (dataLoaded && !todosCanais.isEmpty()) {
            updateRecentChannelsFromCurrentCatalog(todosCanais);
            // The recent list is registered under both the getter key and the literal "Recentes";
            // both are the same string today, so changing one without the other splits the map.
            canaisPorCategoria.put(getRecentChannelsSelectedCategory(), recentesCanais);
            canaisPorCategoria.put("Recentes", recentesCanais);
            if (isRecentChannelsCategory(categoriaSelecionada)) {
                mostrarRecentesCanais();
            }
        }
        // A queued external channel takes priority over restoring the last focus; the flag alone
        // without an item does nothing, so focus is not moved.
        if (hasExternalChannelFocusPending()) {
            if (pendingExternalChannelFocus != null) {
                scheduleFocusOnChannel(pendingExternalChannelFocus);
            }
        } else if (lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
            lastFocusedView.requestFocus();
        } else if (!restoreFocusFromCache()) {
            focusDefaultMenu();
        }
    }

    // Remove acentos, pontuação e sufixos comuns (hd, tv, canal...) para comparar nomes de canais
    private String normalizeChannelName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String s = name.trim().replace("\u00e1", "a").replace("\u00e0", "a").replace("\u00e3", "a")
                .replace("\u00e2", "a").replace("\u00e9", "e").replace("\u00e8", "e").replace("\u00ea", "e")
                .replace("\u00ed", "i").replace("\u00ec", "i").replace("\u00ee", "i").replace("\u00f3", "o")
                .replace("\u00f2", "o").replace("\u00f5", "o").replace("\u00f4", "o").replace("\u00fa", "u")
                .replace("\u00f9", "u").replace("\u00fb", "u").replace("\u00e7", "c").replace("\u00c1", "A")
                .replace("\u00c0", "A").replace("\u00c3", "A").replace("\u00c2", "A").replace("\u00c9", "E")
                .replace("\u00c8", "E").replace("\u00ca", "E").replace("\u00cd", "I").replace("\u00cc", "I")
                .replace("\u00ce", "I").replace("\u00d3", "O").replace("\u00d2", "O").replace("\u00d5", "O")
                .replace("\u00d4", "O").replace("\u00da", "U").replace("\u00d9", "U").replace("\u00db", "U")
                .replace("\u00c7", "C").replaceAll("[^a-zA-Z0-9\\s]", "")
                .replaceAll("(?i)\\b(hd|full hd|4k|uhd|premium|plus|brasil|brazil|tv|canal|channel|fhd|sd|fhd|hdtv)\\b",
                        "");
        // Whole-name "plus" or "max" is kept so the name does not collapse to empty; otherwise any
        // leftover standalone "plus" word is stripped. The keyword pass just above already removes
        // "plus" with word boundaries, so this mostly affects names where it survived.
        if (!s.equals("plus") && !s.equals("max")) {
            s = s.replaceAll("\\bplus\\b", "");
        }
        // The result is lowercase with single spaces and no leading or trailing blanks; null or
        // blank input returns "" so callers can test isEmpty() instead of null.
        return s.replaceAll("\\s+", " ").trim().toLowerCase();
    }

    private int calculateMatchScore(String normalized1, String normalized2, String original1, String original2) {
        if (normalized1.isEmpty() || normalized2.isEmpty()) {
            return 0;
        }
        // Nomes curtos de uma palavra só casam com uma palavra inteira ou um prefixo
        if (!normalized1.contains(" ") && normalized1.length() <= 4) {
            for (String word : normalized2.split("\\s+")) {
                if (word == null || word.isEmpty()) {
                    continue;
                }
                if (word.equals(normalized1)) {
                    return 100;
                }
                if (word.length() >= 3 && word.startsWith(normalized1)) {
                    return 88;
                }
            }
            return 0;
        }
        if (normalized1.equals(normalized2)) {
            return 100;
        }
        if (original1 != null && original2 != null && original1.trim().equalsIgnoreCase(original2.trim())) {
            return 100;
        }
        // Containment scores at least 85, or higher when lengths are close: "globo" inside "globo
        // news" gives 5*100/10 = 50, so 85 is returned; "record" inside "records" gives 6*100/7 =
        // 85.
        if (normalized1.contains(normalized2) || normalized2.contains(normalized1)) {
            return Math.max(85,
                    Math.min(normalized1.length(), normalized2.length()) * 100
                            / Math.max(normalized1.length(), normalized2.length()));
        }
        String[] words1 = normalized1.split("\\s+");
        String[] words2 = normalized2.split("\\s+");
        int maxWords = Math.max(words1.length, words2.length);
        // An exact word match counts 1.0 and a substring match between words of 3+ chars counts
        // 0.7; each word of normalized1 counts at most once, and words shorter than 2 chars are
        // skipped.
        double matched = 0.0;
        for (String w1 : words1) {
            if (w1.length() < 2) {
                continue;
            }
            for (String w2 : words2) {
                if (w2.length() < 2) {
                    continue;
                }
                if (w1.equals(w2)) {
                    matched += 1.0;
                    break;
                }
                if (w1.length() >= 3 && w2.length() >= 3 && (w1.contains(w2) || w2.contains(w1))) {
                    matched += 0.7;
                    break;
                }
            }
        }
        if (maxWords > 0) {
            int score = (int) (100.0 * matched / maxWords);
            // When every word on both sides matched (only possible with exact matches when the
            // counts are equal), the score is fixed at 95, just below an exact full-name match.
            if (matched >= words1.length && matched >= words2.length) {
                return 95;
            }
            // Word scores below 60 fall through to character similarity, e.g. 1 match of 2 words
            // gives 50, so the char score is used instead.
            if (score >= 60) {
                return score;
            }
        }
        // Character similarity is loose: it counts how many chars of s1 occur anywhere in s2,
        // including repeats, so it can be high for unrelated names with the same letters.
        return Math.max(0, calculateCharSimilarity(normalized1, normalized2));
    }

    // Percentual de caracteres de s1 que aparecem em s2
    private int calculateCharSimilarity(String s1, String s2) {
        if (s1.isEmpty() || s2.isEmpty()) {
            return 0;
        }
        int max = Math.max(s1.length(), s2.length());
        int common = 0;
        for (char c : s1.toCharArray()) {
            if (s2.indexOf(c) >= 0) {
                common++;
            }
        }
        // Divides by the longer length, so "abc" vs "abcdef" gives 3*100/6 = 50; the result stays
        // between 0 and 100.
        return common * 100 / max;
    }

    private void verificarSenhaParental(Runnable onVerified) {
        if (getContext() == null) {
            return;
        }
        new ParentalControlDialog(getContext(), verified -> {
            if (verified && onVerified != null) {
                onVerified.run();
            }
        }).show();
    }

    private boolean isSw320Device() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // Smallest width in dp uses the shorter side, so the check does not depend on orientation;
        // only 320 to 359 dp counts.
        int smallestWidthDp = Math.min((int) (metrics.widthPixels / density), (int) (metrics.heightPixels / density));
        return smallestWidthDp >= 320 && smallestWidthDp < 360;
    }

    /**
     * Also clears the static queued id and name, so a channel request from outside the fragment is
     * consumed only once even across fragment instances.
     */
    private void clearExternalChannelFocusPending() {
        externalChannelFocusPending = false;
        pendingExternalChannelFocus = null;
        sQueuedExternalChannelId = null;
        sQueuedExternalChannelName = null;
    }

    private void executeAutoRecoveryRetryAttempt(int attemptNumber, ContentItem channelAtStart,
            long bufferingStartElapsed) {}

    private String getAllChannelsSelectedCategory() {
        return "Todos Canais";
    }

    /**
     * Quality steps down 4 -> 3 -> 2 -> 1; any other value, including 1, returns 0.
     */
    private int getNextLowerQuality(int currentQuality) {
        if (currentQuality == 4) {
            return 3;
        }
        if (currentQuality == 3) {
            return 2;
        }
        if (currentQuality == 2) {
            return 1;
        }
        return 0;
    }

    private String getRecentChannelsSelectedCategory() {
        return "Recentes";
    }

    private void logChannelsLayerState(String reason) {}

    private static void logDebug(String tag, String message) {}

    private void logDelayKept(String key, long delayMs, String reason) {}

    private void logEpgFetchResult(ContentItem channel, String status, int rawCount, int filteredCount,
            boolean hasCurrent, boolean hasNext, String reason) {}

    private void logEpgFilterSummary(ContentItem channel, EpgFilterResult result) {}

    private void logEpgUiDestroyedSkip(ContentItem channel, long requestId, String stage) {}

    private static void logInfo(String tag, String message) {}

    private void markExternalChannelFocusPending() {
        externalChannelFocusPending = true;
    }

    private void onBufferingEventDetected() {}

    private void scheduleAutoQualityUpgradeCheck() {}

    private void setupFavoritos() {}

    private boolean shouldExposeLiveSnapshot(Context appCtx, int knownCategories, int populatedCategories,
            int totalChannels, String source) {
        return knownCategories > 0 || totalChannels > 0 || populatedCategories > 0;
    }

    private void startAutoQualityCheck() {}

    private void startBufferingTimeout() {}

    private void switchToHigherQuality(String reason) {}

    private void switchToLowerQuality(String reason) {}

    // Média móvel exponencial da banda (20% da nova amostra)
    private void updateBandwidthAverage(long kbps) {
        if (kbps <= 0L) {
            return;
        }
        if (bandwidthAvgKbps < 0.0) {
            bandwidthAvgKbps = kbps;
        } else {
            bandwidthAvgKbps = kbps * 0.2 + bandwidthAvgKbps * 0.8;
        }
    }

    /**
     * Known is set after available so a reader that sees known=true on another thread also sees
     * the new value, since both are volatile.
     */
    private void updateLiveRoomBaselineCache(boolean available) {
        liveRoomBaselineAvailable = available;
        liveRoomBaselineKnown = true;
    }

    private String visibilityToString(int visibility) {
        if (visibility == View.VISIBLE) {
            return "visible";
        }
        if (visibility == View.INVISIBLE) {
            return "invisible";
        }
        return "gone";
    }

    private final class LiveRecoveryController {
        private static final String TAG = "LiveRecovery";

        private static final long BUFFERING_SHORT_MS = 3000L;
        private static final long BUFFERING_LONG_MS = 9500L;
        private static final long STABLE_RESET_MS = 30000L;
        private static final long STARTUP_GRACE_MS = 7000L;

        private static final long DEFAULT_COOLDOWN_MS = 11000L;

        private static final int MAX_RETRIES_PER_QUALITY = 1;
        private static final int MAX_DOWNGRADES_PER_WINDOW = 2;
        private static final int RECOVERY_MAX_ACTIONS_PER_WINDOW = 8;
        private static final long MAX_DOWNGRADE_WINDOW_MS = 30000L;
        private static final long RECOVERY_WINDOW_MS = 120000L;
        private static final int RETRY_ESCALATION_THRESHOLD = 2;
        private static final long RETRY_ESCALATION_WINDOW_MS = 90000L;
        private static final long MANUAL_QUALITY_GUARD_MS = 8000L;

        private static final long BW_FHD_DOWNGRADE_KBPS = 2000L;
        private static final long BW_UHD_DOWNGRADE_KBPS = 3500L;
        private static final long BW_HD_DOWNGRADE_KBPS = 1200L;
        private static final long BW_SD_FLOOR_KBPS = 700L;

        private static final long FREEZE_CHECK_INTERVAL_MS = 1000L;
        private static final long FREEZE_TIMEOUT_MS = 7000L;
        private static final long FREEZE_POSITION_PROGRESS_MS = 250L;

        /**
         * Backoff grows for each SD retry and is indexed by sdBackoffIndex, which resets on
         * channel change, manual switch and fatal failure.
         */
        private final long[] SD_BACKOFF_MS = {8000L, 12000L, 18000L, 30000L};
        private final AtomicBoolean actionInProgress = new AtomicBoolean(false);

        private LiveRecoveryState state = LiveRecoveryState.PLAYING_STABLE;

        private long cooldownUntilMs = 0L;
        private long inFlightUntilMs = 0L;

        private int bufferingEpisodeId = 0;
        private boolean actionTakenThisEpisode = false;
        private long bufferingStartMs = 0L;
        private long bufferingStartPositionMs = 0L;
        private long startupGraceUntilMs = 0L;
        private long manualQualityGuardUntilMs = 0L;
        private long stableSinceMs = 0L;
        private long lastBandwidthSampleElapsedMs = 0L;
        private long lastBandwidthSampleKbps = 0L;
        private long lastFrameRenderedMs = 0L;
        private long lastObservedPlaybackPositionMs = -1L;

        private int retryCount = 0;
        private int downgradeCount = 0;
        private long recoveryWindowStartMs = 0L;
        private int recoveryActionsInWindow = 0;
        private int sdBackoffIndex = 0;
        private int consecutive5xx = 0;

        private final ArrayDeque<Long> recentDowngradeEventsMs = new ArrayDeque<>();
        private final Map<Integer, Integer> retriesByQuality = new HashMap<>();
        private final ArrayDeque<Long> recentStallRetryEventsMs = new ArrayDeque<>();

        private Runnable bufferingLongRunnable;
        private Runnable inFlightTimeoutRunnable;
        private Runnable freezeCheckRunnable;

        /** Mudou o canal / fonte (zap) */
        void onChannelChanged(ContentItem newChannel, String reason) {
            long t = SystemClock.elapsedRealtime();
            cancelAll("channel_changed:" + reason);
            // Only a change whose reason starts with "manual_quality" gets the 8 s guard; any
            // other zap clears it.
            if (reason.startsWith("manual_quality")) {
                manualQualityGuardUntilMs = t + MANUAL_QUALITY_GUARD_MS;
            } else {
                manualQualityGuardUntilMs = 0L;
            }
            bufferingEpisodeId++;
            actionTakenThisEpisode = false;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            stableSinceMs = 0L;
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            consecutive5xx = 0;
            cooldownUntilMs = 0L;
            inFlightUntilMs = 0L;
            startupGraceUntilMs = t + STARTUP_GRACE_MS;
            lastBandwidthSampleElapsedMs = 0L;
            lastBandwidthSampleKbps = 0L;
            lastFrameRenderedMs = t;
            lastObservedPlaybackPositionMs = -1L;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            recentStallRetryEventsMs.clear();
            actionInProgress.set(false);
            state = LiveRecoveryState.PLAYING_STABLE;
            startFreezeCheck();
        }

        /**
         * Unlike a channel change, this keeps cooldown, in-flight and the 5xx counter, and only
         * extends the startup grace (never shortens it) to at least 5 s from now.
         */
        void onManualSwitchReset() {
            long t = SystemClock.elapsedRealtime();
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            actionTakenThisEpisode = false;
            cancelBufferingLongCheck();
            manualQualityGuardUntilMs = t + MANUAL_QUALITY_GUARD_MS;
            startupGraceUntilMs = Math.max(startupGraceUntilMs, t + 5000L);
        }

        private long externalManualStabilizationUntilMs = 0L;

        /**
         * Takes the later of the two times, so overlapping requests never shorten a running
         * stabilization window.
         */
        void setExternalManualStabilizationUntil(long untilMs) {
            externalManualStabilizationUntilMs = Math.max(externalManualStabilizationUntilMs, untilMs);
        }

        /**
         * Clears all timing guards, including the startup grace and stabilization, but leaves
         * state and actionInProgress as they are.
         */
        void onFatalFailure(String reason) {
            cancelAll("fatal:" + reason);
            bufferingEpisodeId++;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            stableSinceMs = 0L;
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            consecutive5xx = 0;
            cooldownUntilMs = 0L;
            inFlightUntilMs = 0L;
            startupGraceUntilMs = 0L;
            manualQualityGuardUntilMs = 0L;
            externalManualStabilizationUntilMs = 0L;
            lastBandwidthSampleElapsedMs = 0L;
            lastBandwidthSampleKbps = 0L;
            lastObservedPlaybackPositionMs = -1L;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            recentStallRetryEventsMs.clear();
        }

        void onBandwidthSample(long kbps) {
            lastBandwidthSampleElapsedMs = SystemClock.elapsedRealtime();
            lastBandwidthSampleKbps = kbps;
        }

        void onPlaybackStateChanged(int ps) {
            if (player == null) return;
            long t = SystemClock.elapsedRealtime();

            // Durante a estabilização de qualidade manual, ignorar o pipeline de recuperação
            if (t < externalManualStabilizationUntilMs) {
                if (ps == Player.STATE_READY) {
                    onReady(t);
                } else if (ps != Player.STATE_BUFFERING) {
                    cancelBufferingLongCheck();
                }
                return;
            }

            // Em cooldown ou com ação em andamento: não reagir
            if (t < cooldownUntilMs || t < inFlightUntilMs) {
                // Ainda permite que READY cancele o buffering longo
                if (ps == Player.STATE_READY) onReady(t);
                return;
            }

            switch (ps) {
                case Player.STATE_BUFFERING: onBuffering(t); break;
                case Player.STATE_READY:     onReady(t);     break;
                case Player.STATE_ENDED:     onEnded(t);     break;
                case Player.STATE_IDLE:
                    cancelBufferingLongCheck();
                    state = LiveRecoveryState.PLAYING_STABLE;
                    break;
            }

            // The freeze check runs only while READY or BUFFERING; IDLE and ENDED do not restart
            // it.
            if (ps == Player.STATE_READY || ps == Player.STATE_BUFFERING) {
                startFreezeCheck();
            }
        }

        /**
         * Returns true only when a recovery decision was taken; false means the error was ignored
         * or not handled here. The checks run in order: codec, HTTP status, timeout.
         */
        boolean onPlayerError(PlaybackException error) {
            long t = SystemClock.elapsedRealtime();
            if (t < externalManualStabilizationUntilMs) {
                logIgnore("onPlayerError", "manual_stabilization_window", t, error);
                return false;
            }
            if (t < cooldownUntilMs || t < inFlightUntilMs) {
                logIgnore("onPlayerError", "cooldown_or_inflight", t, error);
                return false;
            }
            String title = currentPlaying != null ? currentPlaying.getTitle() : null;
            // For a codec error, SD (quality 1) cannot be lowered further, so it only retries with
            // SD backoff; higher qualities step down.
            if (isCodecError(error) || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                int quality = detectQualityFromTitle(title);
                if (quality == 1) {
                    return decideRetryOnly("codec_sd", t, nextSdCooldownMs());
                }
                return decideDowngrade("codec_or_decoder", getFreezeDowngradeTarget(quality), t);
            }
            int httpCode = extractHttpCode(error);
            if (httpCode != -1) {
                return handleHttpError(httpCode, t);
            }
            if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
                if (detectQualityFromTitle(title) == 1) {
                    return decideRetryOnly("timeout_sd", t, nextSdCooldownMs());
                }
                return decideRetryOnly("timeout", t, DEFAULT_COOLDOWN_MS);
            }
            return false;
        }

        boolean onReadyStallDowngradeRequested(String reason, long now) {
            if (currentPlaying == null) {
                return false;
            }
            if (now < cooldownUntilMs || now < inFlightUntilMs) {
                logIgnore("ready_stall", "cooldown_or_inflight", now, null);
                return false;
            }
            // Starts a new episode so any buffering timer from before the stall does not act on
            // top of this decision.
            bufferingEpisodeId++;
            actionTakenThisEpisode = false;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            if (quality == 1) {
                return decideRetryOnly("ready_stall_" + reason + "_sd", now, nextSdCooldownMs());
            }
            return decideDowngrade("ready_stall_" + reason, getFreezeDowngradeTarget(quality), now);
        }

        private void onBuffering(long now) {
            // A buffering episode starts only when bufferingStartMs is zero; onReady resets it to
            // zero, so repeated buffering callbacks within one stall keep the original start time
            // and position.
            boolean newEpisode = bufferingStartMs == 0L;
            if (newEpisode) {
                bufferingStartMs = now;
                bufferingStartPositionMs = safeGetPositionMs();
                actionTakenThisEpisode = false;
                bufferingEpisodeId++;
            }
            // Seeds the frame clock on the first buffering event so the freeze check measures from
            // now rather than treating a zero timestamp as an infinitely old frame.
            if (lastFrameRenderedMs <= 0L) {
                lastFrameRenderedMs = now;
            }
            state = (now - bufferingStartMs <= 3000L)
                    ? LiveRecoveryState.BUFFERING_SHORT
                    : LiveRecoveryState.BUFFERING_LONG;

            // Rescheduling cancels any pending check, so the long-buffering decision always runs
            // 9500 ms after the most recent buffering callback, not the first one.
            scheduleBufferingLongCheck(bufferingEpisodeId);
        }

        private void onReady(long now) {
            cancelBufferingLongCheck();
            actionInProgress.set(false);
            inFlightUntilMs = 0L;
            state = LiveRecoveryState.PLAYING_STABLE;
            if (stableSinceMs == 0L) stableSinceMs = now;
            // Only 30 s of uninterrupted stable playback resets the SD backoff and the 5xx streak;
            // shorter ready periods keep the escalation.
            if (now - stableSinceMs >= 30000L) {
                sdBackoffIndex = 0;
                consecutive5xx = 0;
            }
            onFrameRendered(now);
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            actionTakenThisEpisode = false;
        }

        private void onEnded(long now) {
            // A retry already made in this episode blocks a second one when playback ends.
            if (actionTakenThisEpisode) {
                return;
            }
            int currentQuality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            if (currentQuality == 1) {
                decideRetryOnly("ended_sd", now, nextSdCooldownMs());
            } else {
                decideRetryOnly("ended", now, 11000L);
            }
        }

        // Checks a buffering episode once it has lasted long enough and picks a retry or a quality downgrade.
        private void scheduleBufferingLongCheck(final int episodeId) {
            cancelBufferingLongCheck();
            bufferingLongRunnable = () -> {
                if (player == null || currentPlaying == null) return;
                // A check posted for an earlier buffering episode does nothing once a new episode
                // has started, so a stale callback never acts on the current stall.
                if (episodeId != bufferingEpisodeId) return;
                if (player.getPlaybackState() != Player.STATE_BUFFERING) return;
                long t = SystemClock.elapsedRealtime();
                if (t < cooldownUntilMs || t < inFlightUntilMs) {
                    logIgnore("buffering_long", "cooldown_or_inflight", t, null);
                    return;
                }
                if (t < startupGraceUntilMs) {
                    logIgnore("buffering_long", "startup_grace", t, null);
                    return;
                }
                long bufferingMs = bufferingStartMs > 0L ? (t - bufferingStartMs) : 0L;
                // Guards against running early when the check was rescheduled by a later callback;
                // an episode must have lasted at least 9500 ms.
                if (bufferingMs < 9500L) {
                    return;
                }
                // Position moving at least 500 ms since the episode began means playback is still
                // advancing, so the stall is not treated as real.
                long advancedPosMs = Math.abs(safeGetPositionMs() - bufferingStartPositionMs);
                boolean positionProgress = advancedPosMs >= 500L;
                if (positionProgress) {
                    logIgnore("buffering_long", "position_progress", t, null);
                    return;
                }
                boolean bandwidthRecent = lastBandwidthSampleElapsedMs > bufferingStartMs && (t - lastBandwidthSampleElapsedMs) <= 4000L;

                boolean isRealStall = (bufferingMs >= 9500L) && (!positionProgress || !bandwidthRecent);
                if (!isRealStall) {
                    logIgnore("buffering_long", "not_stall_real", t, null);
                    return;
                }

                long bwKbps = getBandwidthKbpsForDecision();
                long bwLastKbps = lastBandwidthSampleKbps;

                int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
                int bp = safeGetBufferedPercent();

                // While the manual quality guard is active, a non-SD stream is only retried, never
                // downgraded, so a quality the user picked is kept.
                if (t < manualQualityGuardUntilMs && quality != 1) {
                    decideRetryOnly("manual_quality_guard_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                // Stall-driven retries older than 90 s are dropped first; two or more left in that
                // window escalate a non-SD stream straight to a downgrade instead of another
                // retry.
                trimRecentEvents(recentStallRetryEventsMs, t, 90000L);
                if (quality != 1 && recentStallRetryEventsMs.size() >= 2) {
                    int toQuality;
                    // Quality steps down one level: 4 to 3, 3 to 2, 2 to 1; any other non-SD value
                    // falls to 2.
                    if (quality == 4) toQuality = 3;
                    else if (quality == 3) toQuality = 2;
                    else if (quality == 2) toQuality = 1;
                    else toQuality = 2;
                    decideDowngrade("escalation_retries_ge2_bp=" + bp, toQuality, t);
                    return;
                }

                if (quality == 4) {
                    // A zero bandwidth estimate means no sample, so it never triggers a downgrade;
                    // only a known low value does. Thresholds are 3500, 2000 and 1200 kbps for
                    // qualities 4, 3 and 2.
                    if (bwKbps > 0L && bwKbps < 3500L) {
                        decideDowngrade("stall_low_bw_uhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 3, t);
                        return;
                    }
                    decideRetryOnly("stall_uhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 3) {
                    if (bwKbps > 0L && bwKbps < 2000L) {
                        decideDowngrade("stall_low_bw_fhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 2, t);
                        return;
                    }
                    decideRetryOnly("stall_fhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 2) {
                    if (bwKbps > 0L && bwKbps < 1200L) {
                        decideDowngrade("stall_low_bw_hd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 1, t);
                        return;
                    }
                    decideRetryOnly("stall_hd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 1) {
                    long cd = nextSdCooldownMs();
                    String reason = (bwKbps > 0L && bwKbps < 700L) ? "sd_low_bw" : "sd_stall";
                    decideRetryOnly(reason + "_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, cd);
                    return;
                }

                decideRetryOnly("stall_unknown_q_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
            };
            bufferingTimeoutHandler.postDelayed(bufferingLongRunnable, 9500L);
        }

        private void cancelBufferingLongCheck() {
            if (bufferingLongRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(bufferingLongRunnable);
                bufferingLongRunnable = null;
            }
        }

        /**
         * Clears every pending callback and the per-episode flag, leaving cooldown and backoff
         * values untouched.
         */
        private void cancelAll(String reason) {
            cancelBufferingLongCheck();
            stopFreezeCheck();
            if (inFlightTimeoutRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(inFlightTimeoutRunnable);
                inFlightTimeoutRunnable = null;
            }
            actionInProgress.set(false);
            actionTakenThisEpisode = false;
            state = LiveRecoveryState.PLAYING_STABLE;
        }

        private boolean handleHttpError(int status, long now) {
            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            // Auth failures never retry the same URL; they either switch format or report that
            // nothing was done.
            if (status == 401 || status == 403) {
                if (tryLiveAutoFormatFallback("recovery_http_" + status)) {
                    MigrationFlags.log("LIVE_PROTOCOL_FALLBACK channelId=" + safeLiveChannelId(currentPlaying) + " http=" + status + " via=LiveRecovery");
                    return true;
                }
                return false;
            }
            if (status == 404 || status == 410) {
                if (tryLiveAutoFormatFallback("recovery_http_" + status)) return true;
                return decideImmediateDowngradeForHttp("http_" + status, quality, now);
            }
            // Any 5xx status lands here, so the first one in a row is retried with an 11 s
            // cooldown; from the second on, a format fallback is tried before a downgrade. The
            // counter resets only after 30 s of stable playback.
            if (status >= 500) {
                consecutive5xx++;
                if (consecutive5xx <= 1) {
                    return decideRetryOnly("http_" + status + "_first", now, 11000L);
                }
                if (tryLiveAutoFormatFallback("recovery_http_" + status + "_repeat")) {
                    return true;
                }
                return decideImmediateDowngradeForHttp("http_" + status + "_repeat", quality, now);
            }
            if (status == 502) {
                if (tryLiveAutoFormatFallback("recovery_http_502")) return true;
                return decideImmediateDowngradeForHttp("http_" + status, quality, now);
            }
            if (status == 429) {
                // A 429 switches format only after at least one earlier retry; otherwise it
                // retries with a longer 18 s cooldown.
                if (retryCount >= 1 && tryLiveAutoFormatFallback("recovery_http_429")) {
                    MigrationFlags.log("LIVE_PROTOCOL_FALLBACK channelId=" + safeLiveChannelId(currentPlaying) + " http=429 afterRetry=" + retryCount);
                    return true;
                }
                long cd = 18000L;
                return decideRetryOnly("http_429", now, cd);
            }

            return decideRetryOnly("http_" + status, now, 11000L);
        }

        private boolean decideImmediateDowngradeForHttp(String reason, int currentQuality, long now) {
            if (currentQuality == 1) {
                return decideRetryOnly(reason + "_sd", now, nextSdCooldownMs());
            }
            int toQuality = 2;
            if (currentQuality == 4) toQuality = 3;
            else if (currentQuality == 3) toQuality = 2;
            else if (currentQuality == 2) toQuality = 1;
            return decideDowngrade(reason, toQuality, now);
        }

        private boolean decideDowngrade(String reason, int toQuality, long now) {
            if (currentPlaying == null) return false;
            // Outside fullscreen a downgrade would change the selected channel under the user, so
            // it is turned into a plain retry.
            if (!isChannelFullscreen) {
                return decideRetryOnly("non_fullscreen_" + reason, now, 11000L);
            }
            if (!beginAction(LiveRecoveryState.RECOVERING_DOWNGRADE, now, reason)) return false;

            // Falls back to lower qualities when the requested variant does not exist.
            ContentItem variant = findChannelVariantForQuality(toQuality);
            // Falls back 3 to 2 to 1; if no lower variant exists at all, the current item is
            // retried with an 11 s cooldown instead.
            if (variant == null && toQuality == 3) {
                toQuality = 2;
                variant = findChannelVariantForQuality(toQuality);
            }
            if (variant == null && toQuality == 2) {
                toQuality = 1;
                variant = findChannelVariantForQuality(toQuality);
            }
            if (variant == null) {
                endActionWithCooldown(now, 11000L);
                retryPlayback(currentPlaying, true);
                return true;
            }

            int fromQuality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            downgradeCount++;
            long cooldown = 11000L;
            // Freeze-driven downgrades are counted in a 30 s window and clear per-quality freeze
            // retries, so the new quality gets its own retry; more recent downgrades give a longer
            // cooldown.
            if (reason.startsWith("freeze")) {
                trimRecentEvents(recentDowngradeEventsMs, now, 30000L);
                recentDowngradeEventsMs.addLast(now);
                retriesByQuality.clear();
                cooldown = getProgressiveFreezeCooldownMs(recentDowngradeEventsMs.size());
            }

            endActionWithCooldown(now, cooldown);
            MigrationFlags.log(
                    "LIVE_QUALITY_SWITCH channelId=" + safeLiveChannelId(currentPlaying)
                            + " from=" + qualityToString(fromQuality)
                            + " to=" + qualityToString(toQuality)
                            + " reason=network_transient detail=" + reason
            );
            focusChannelInMenuIfVisible(variant);
            handleChannelSelection(variant);
            return true;
        }

        private boolean decideRetryOnly(String reason, long now, long cooldownMs) {
            if (currentPlaying == null) return false;
            // At most one retry per buffering episode; onReady and cancelAll clear this flag.
            if (actionTakenThisEpisode) {
                logIgnore("retry", "already_taken_in_episode", now, null);
                return false;
            }
            if (!beginAction(LiveRecoveryState.RECOVERING_RETRY, now, reason)) return false;

            retryCount++;
            // Only stall-driven retries feed the escalation window checked in the long-buffering
            // path.
            if (isStallDrivenReason(reason)) {
                recentStallRetryEventsMs.addLast(now);
                trimRecentEvents(recentStallRetryEventsMs, now, 90000L);
            }
            MigrationFlags.log(
                    "LIVE_RECOVERY_RETRY channelId=" + safeLiveChannelId(currentPlaying)
                            + " retry=" + retryCount
                            + " reason=network_transient detail=" + reason
            );
            retryPlayback(currentPlaying, true);

            // The cooldown is set after retryPlayback has started, so it covers the reload itself.
            endActionWithCooldown(now, cooldownMs);
            return true;
        }

        /**
         * Each SD call returns the current step and advances it, capped at the last entry: 8 s, 12
         * s, 18 s, then 30 s on every later call until 30 s of stable playback resets the index.
         */
        private long nextSdCooldownMs() {
            long cd = SD_BACKOFF_MS[Math.min(sdBackoffIndex, SD_BACKOFF_MS.length - 1)];
            sdBackoffIndex = Math.min(sdBackoffIndex + 1, SD_BACKOFF_MS.length - 1);
            return cd;
        }

        // Polls every second for a frozen picture (no rendered frame or position change) while playing.
        private void startFreezeCheck() {
            // Only one freeze poller runs at a time; a second start is ignored until
            // stopFreezeCheck clears the reference.
            if (freezeCheckRunnable != null) return;
            freezeCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player == null || currentPlaying == null) {
                        stopFreezeCheck();
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();

                    int ps = player.getPlaybackState();
                    if (ps == Player.STATE_READY && player.getPlayWhenReady()) {
                        long pos = safeGetPositionMs();
                        // A position change of at least 250 ms between one-second polls counts as
                        // a rendered frame; the first poll only records a baseline.
                        if (lastObservedPlaybackPositionMs >= 0L && Math.abs(pos - lastObservedPlaybackPositionMs) >= 250L) {
                            onFrameRendered(now);
                        }
                        lastObservedPlaybackPositionMs = pos;
                    }

                    // Freeze detection is suppressed during any guard, grace, cooldown or
                    // in-flight window, and before any frame time is known.
                    if ((ps == Player.STATE_READY || ps == Player.STATE_BUFFERING)
                            && player.getPlayWhenReady()
                            && now >= externalManualStabilizationUntilMs
                            && now >= manualQualityGuardUntilMs
                            && now >= startupGraceUntilMs
                            && now >= cooldownUntilMs
                            && now >= inFlightUntilMs
                            && lastFrameRenderedMs > 0L) {
                        long deltaMs = now - lastFrameRenderedMs;
                        // Seven seconds without frame or position progress counts as a freeze.
                        if (deltaMs >= 7000L) {
                            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
                            Log.w("LiveRecovery", "FREEZE_DETECTED elapsed=" + deltaMs + "ms quality=" + qualityToString(quality));

                            trimRecentEvents(recentDowngradeEventsMs, now, 30000L);

                            // Right after a downgrade, each quality gets one quick retry with a 2
                            // s cooldown before another downgrade is considered.
                            if (!recentDowngradeEventsMs.isEmpty()) {
                                int freezeRetries = retriesByQuality.containsKey(quality) ? retriesByQuality.get(quality) : 0;
                                if (freezeRetries < 1) {
                                    retriesByQuality.put(quality, freezeRetries + 1);
                                    if (decideRetryOnly("freeze_after_downgrade", now, 2000L)) {
                                        // Resetting the frame clock after acting stops the same
                                        // freeze from firing again on the next poll.
                                        onFrameRendered(now);
                                        bufferingTimeoutHandler.postDelayed(this, 1000L);
                                        return;
                                    }
                                }
                            }

                            // Two downgrades within 30 s stop further automatic switching for 10 s
                            // to avoid a downgrade loop.
                            if (recentDowngradeEventsMs.size() >= 2) {
                                Log.w("LiveRecovery", "AUTO_PAUSE_LOOP_GUARD");
                                cooldownUntilMs = now + 10000L;
                                state = LiveRecoveryState.COOLDOWN;
                                onFrameRendered(now);
                                bufferingTimeoutHandler.postDelayed(this, 1000L);
                                return;
                            }

                            int target = getFreezeDowngradeTarget(quality);
                            // At SD there is nothing lower, so a freeze gets one retry with SD
                            // backoff and after that is only logged.
                            if (target == 1 && quality == 1) {
                                int sdRetries = retriesByQuality.containsKey(quality) ? retriesByQuality.get(quality) : 0;
                                if (sdRetries < 1) {
                                    retriesByQuality.put(quality, sdRetries + 1);
                                    decideRetryOnly("freeze_sd", now, nextSdCooldownMs());
                                } else {
                                     Log.w("LiveRecovery", "AUTO_PAUSE_LOOP_GUARD");
                                }
                                onFrameRendered(now);
                                bufferingTimeoutHandler.postDelayed(this, 1000L);
                                return;
                            }

                            decideDowngrade("freeze", target, now);
                            onFrameRendered(now);
                        }
                    }
                    bufferingTimeoutHandler.postDelayed(this, 1000L);
                }
            };
            bufferingTimeoutHandler.postDelayed(freezeCheckRunnable, 1000L);
        }

        private void stopFreezeCheck() {
            if (freezeCheckRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(freezeCheckRunnable);
                freezeCheckRunnable = null;
            }
        }

        /**
         * Player calls may throw when the player is released or on the wrong thread; 0 is returned
         * then, as when there is no player.
         */
        private long safeGetPositionMs() {
            try {
                return (player != null) ? player.getCurrentPosition() : 0L;
            } catch (Exception e) {
                return 0L;
            }
        }

        private int safeGetBufferedPercent() {
            try {
                return (player != null) ? player.getBufferedPercentage() : 0;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Walks the whole cause chain, because the HTTP status exception may be nested several
         * levels down; returns -1 when no cause carries a response code.
         */
        private int extractHttpCode(PlaybackException error) {
            Throwable cause = error.getCause();
            while (cause != null) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                cause = cause.getCause();
            }
            return -1;
        }

        void onFrameRendered(long now) {
            lastFrameRenderedMs = now;
        }

        /**
         * Assumes the deque is in ascending time order, since it stops at the first entry still
         * inside the window. An entry exactly windowMs old is kept.
         */
        private void trimRecentEvents(ArrayDeque<Long> deque, long now, long windowMs) {
            while (!deque.isEmpty() && (now - deque.peekFirst()) > windowMs) {
                deque.removeFirst();
            }
        }

        private String qualityToString(int quality) {
            switch (quality) {
                case 1: return "SD";
                case 2: return "HD";
                case 3: return "FHD";
                case 4: return "UHD";
                default: return "UNKNOWN";
            }
        }

        /**
         * Obtém a qualidade alvo para downgrade GRADUAL em caso de FREEZE.
         * SD é a qualidade base.
         */
        private int getFreezeDowngradeTarget(int currentQuality) {
            switch (currentQuality) {
                case 4: return 3;  // UHD → FHD
                case 3: return 2;  // FHD → HD
                case 2: return 1;  // HD → SD
                case 1: return 1;  // Já em SD, ficar
                default: return 2; // Default: ir para HD
            }
        }

        /**
         * Cooldown progressivo após freeze.
         */
        private long getProgressiveFreezeCooldownMs(int freezeDowngradesInWindow) {
            if (freezeDowngradesInWindow <= 1) {
                return 1500L;  // Primeira vez - apenas 1.5s
            } else if (freezeDowngradesInWindow == 2) {
                return 5000L;  // Segunda - 5s
            } else {
                return 10000L; // Mais de 2 - 10s
            }
        }

        void clearExternalManualStabilization() {
            externalManualStabilizationUntilMs = 0L;
        }

        private boolean beginAction(LiveRecoveryState newState, long now, String reason) {
            // The order of checks matters: refusals for cooldown, in-flight or cap return before
            // the CAS, so they never take the flag and never use up a slot in the window.
            if (now < cooldownUntilMs || now < inFlightUntilMs) {
                logIgnore("beginAction", "cooldown_or_inflight", now, null);
                return false;
            }
            // The cap counts actions in a fixed 120 s window anchored at the first action, not a
            // sliding one; the ninth action inside that window is refused until 120 s after the
            // anchor have passed.
            if (recoveryWindowStartMs == 0L || (now - recoveryWindowStartMs) > 120_000L) {
                recoveryWindowStartMs = now;
                recoveryActionsInWindow = 0;
            }
            if (recoveryActionsInWindow >= 8) {
                logIgnore("beginAction", "recovery_cap_reached", now, null);
                return false;
            }
            if (!actionInProgress.compareAndSet(false, true)) {
                logIgnore("beginAction", "action_in_progress", now, null);
                return false;
            }
            recoveryActionsInWindow++;

            actionTakenThisEpisode = true;
            state = newState;
            // Each action opens a 7 s startup grace and a 4 s in-flight window, both measured from
            // the same now.
            startupGraceUntilMs = now + 7000L;
            inFlightUntilMs = now + 4000L;

            // Re-arming drops any pending timeout so two runnables never race to clear the flag
            // for different actions.
            if (inFlightTimeoutRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(inFlightTimeoutRunnable);
            }
            // The flag is cleared only by this timer, 5 s after the action starts, even though
            // inFlightUntilMs lapses at 4 s; until it fires, every later beginAction is refused
            // with action_in_progress.
            inFlightTimeoutRunnable = () -> {
                actionInProgress.set(false);
                inFlightTimeoutRunnable = null;
            };
            bufferingTimeoutHandler.postDelayed(inFlightTimeoutRunnable, 5000L);

            return true;
        }

        private void endActionWithCooldown(long now, long cooldownMs) {
            // The requested cooldown is clamped to 8000..30000 ms, so the 1.5 s and 5 s values
            // from getProgressiveFreezeCooldownMs become 8 s here; for example 1500 becomes 8000
            // and 45000 becomes 30000.
            cooldownUntilMs = now + Math.max(8000L, Math.min(30000L, cooldownMs));
            state = LiveRecoveryState.COOLDOWN;
        }

        private boolean isStallDrivenReason(String reason) {
            // The buffering_long check with contains also matches reasons with a prefix, which
            // makes the startsWith check before it redundant. A null reason throws.
            return reason.startsWith("stall_")
                    || reason.startsWith("ready_stall")
                    || reason.startsWith("sd_stall")
                    || reason.startsWith("sd_low_bw")
                    || reason.startsWith("buffering_long")
                    || reason.contains("buffering_long");
        }

        private void logIgnore(String where, String why, long now, PlaybackException err) {
        }
    }

    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedCanaisPorCategoria;
        private static List<ContentItem> cachedTodosCanais;
        private static Map<String, String> cachedCategoryIdToNameMap;
        private static boolean cachedDataLoaded = false;
        private static String cachedCategoriaSelecionada;
        private static ContentItem cachedCurrentPlaying; // Preservar reprodução em cache
        private static int cachedFocusedChannelPosition = -1; // Preservar posição focada no cache
        private static String cachedAccountKey; // Chave da conta para invalidar cache entre usuários

        /**
         * Preserva os dados atuais do fragment no cache estático.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void save(CanaisFragment fragment) {
            // Copiar os dados com cópias defensivas
            cachedCanaisPorCategoria = (fragment.canaisPorCategoria != null && !fragment.canaisPorCategoria.isEmpty()) 
                ? new HashMap<>(fragment.canaisPorCategoria) : null;
            cachedTodosCanais = (fragment.todosCanais != null && !fragment.todosCanais.isEmpty()) 
                ? new ArrayList<>(fragment.todosCanais) : null;
            cachedCategoryIdToNameMap = (fragment.categoryIdToNameMap != null && !fragment.categoryIdToNameMap.isEmpty()) 
                ? new HashMap<>(fragment.categoryIdToNameMap) : null;
            
            // Marcar como carregado se temos dados válidos
            cachedDataLoaded = cachedCanaisPorCategoria != null && !cachedCanaisPorCategoria.isEmpty() 
                             && cachedTodosCanais != null && !cachedTodosCanais.isEmpty();
            
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPlaying = fragment.currentPlaying; // Preservar reprodução em cache
            
            // Preservar posição focada
            if (fragment.recyclerViewCanais != null && fragment.channelLayoutManager != null) {
                View focusedView = fragment.recyclerViewCanais.findFocus();
                if (focusedView != null) {
                    try {
                        RecyclerView.ViewHolder holder = fragment.recyclerViewCanais.getChildViewHolder(focusedView);
                        if (holder != null) {
                            cachedFocusedChannelPosition = holder.getBindingAdapterPosition();
                        }
                    } catch (Exception e) {
                        // Se não conseguir, usar primeira visível como fallback
                        int firstVisible = fragment.channelLayoutManager.findFirstVisibleItemPosition();
                        if (firstVisible >= 0) {
                            cachedFocusedChannelPosition = firstVisible;
                        }
                    }
                } else {
                    // Se nenhum foco, usar primeira visível
                    int firstVisible = fragment.channelLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisible >= 0) {
                        cachedFocusedChannelPosition = firstVisible;
                    }
                }
            }

            Context ctx = fragment.getContext();
            if (ctx != null) {
                // The key is stored only when a Context exists; otherwise the previous key stays
                // in place.
                cachedAccountKey = fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        /**
         * Restaura os dados do cache estático para o fragment.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void restore(CanaisFragment fragment) {
            Context ctx = fragment.getContext();
            String currentAccountKey = (ctx != null) ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            // The cache is wiped when it belongs to another account, or when it holds data with no
            // key while the current account has one. Restore then runs on the emptied cache, so
            // the fragment ends up cleared and must reload.
            if (cachedAccountKey != null && currentAccountKey != null && !cachedAccountKey.equals(currentAccountKey)) {
                clear();
            } else if (hasData() && cachedAccountKey == null && currentAccountKey != null) {
                // Cache antigo sem chave: forçar atualização para popular chave.
                clear();
            }

            // Restaurar canaisPorCategoria
            fragment.canaisPorCategoria.clear();
            if (cachedCanaisPorCategoria != null && !cachedCanaisPorCategoria.isEmpty()) {
                fragment.canaisPorCategoria.putAll(cachedCanaisPorCategoria);
            }
            
            // Restaurar todosCanais
            fragment.todosCanais.clear();
            if (cachedTodosCanais != null && !cachedTodosCanais.isEmpty()) {
                fragment.todosCanais.addAll(cachedTodosCanais);
            }
            
            // Restaurar categoryIdToNameMap
            fragment.categoryIdToNameMap.clear();
            if (cachedCategoryIdToNameMap != null && !cachedCategoryIdToNameMap.isEmpty()) {
                fragment.categoryIdToNameMap.putAll(cachedCategoryIdToNameMap);
            }
            
            // Restaurar flags
            fragment.dataLoaded = cachedDataLoaded && !fragment.canaisPorCategoria.isEmpty() && !fragment.todosCanais.isEmpty();
            fragment.todosCanaisCacheado = !fragment.todosCanais.isEmpty();
            
            // Restaurar categoria selecionada
            if (cachedCategoriaSelecionada != null) {
                fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            }

            // Restaurar reprodução em cache
            fragment.currentPlaying = cachedCurrentPlaying;
        }

        /**
         * Limpa o cache estático.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void clear() {
            cachedCanaisPorCategoria = null;
            cachedTodosCanais = null;
            cachedCategoryIdToNameMap = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPlaying = null;
            cachedFocusedChannelPosition = -1;
            cachedAccountKey = null;
        }

        /**
         * Obtém a posição focada preservada no cache.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized int getFocusedChannelPosition() {
            return cachedFocusedChannelPosition;
        }

        /**
         * Define a posição focada no cache.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void setFocusedChannelPosition(int position) {
            cachedFocusedChannelPosition = position;
        }

        /**
         * Verifica se há dados em cache válidos.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized boolean hasData() {
            return cachedDataLoaded 
                && cachedCanaisPorCategoria != null 
                && !cachedCanaisPorCategoria.isEmpty() 
                && cachedTodosCanais != null 
                && !cachedTodosCanais.isEmpty();
        }
    }

    /**
     * Turbo Stream: Gerenciador de troca manual de qualidade com debounce e auto-rollback.
     * 
     * Características:
     * - Debounce de 450ms para agrupar cliques rápidos
     * - Validação de progresso (1s de avanço) e estabilização (11s máx)
     * - Auto-rollback para qualidade anterior se troca falhar
     * - Proteção contra sobreposição com LiveRecoveryController via janela de estabilização
     */
    private final class ManualQualityController {
        private static final String TAG = "ManualQuality";
        private static final long DEBOUNCE_MS = 450L;
        private static final long PROGRESS_REQUIRED_MS = 1000L;
        private static final long STABILIZATION_WINDOW_MS = 11000L;

        private final Handler handler = new Handler(Looper.getMainLooper());
        
        private long requestSeq = 0L;
        private long activeSeq = 0L;
        
        private boolean active = false;
        private String targetToken;
        private ContentItem rollbackChannel;
        private ContentItem targetChannel;

        private long startMs = 0L;
        private long startPosMs = -1L;

        private Runnable debounceRunnable;
        private Runnable stabilizationTick;

        /**
         * Solicita troca manual de qualidade com debounce.
         * Cliques sucessivos dentro do intervalo resetam o timer.
         */
        void requestSwitch(String token, ContentItem alternative) {
            // The sequence lets a stabilization tick from an earlier switch recognize that it is
            // stale and stop.
            long seq = ++requestSeq;
            targetToken = token;
            targetChannel = alternative;

            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
            }

            // Each new request cancels the pending one, so only the last click within 450 ms runs;
            // its token and target are the most recent ones.
            debounceRunnable = () -> beginSwitch(seq);
            handler.postDelayed(debounceRunnable, DEBOUNCE_MS);
        }

        /**
         * Verifica se o controller está na janela de estabilização.
         */
        boolean isInStabilizationWindow() {
            if (!active) return false;
            return (SystemClock.elapsedRealtime() - startMs) <= STABILIZATION_WINDOW_MS;
        }

        /**
         * Hook para informar que foi detectado ready_stall.
         * Durante a estabilização manual, isso dispara rollback imediato.
         */
        void onReadyStallDetected() {
            if (!active) return;
            rollback("ready_stall");
        }

        /**
         * Hook para o Player.Listener informar mudanças de estado.
         */
        void onPlaybackStateChanged(int state) {
            if (!active) return;
            if (state == Player.STATE_READY) {
                maybeMarkSuccess();
            }
        }

        /**
         * Hook para o Player.Listener informar erros.
         * Retorna true se o erro foi tratado (não deve ser tratado pelo LiveRecoveryController).
         */
        boolean onPlayerError(PlaybackException error) {
            // Every error during an active switch is taken over here, and true keeps
            // LiveRecoveryController from acting on it too.
            if (!active) return false;
            // Durante estabilização manual, QUALQUER erro dispara rollback imediato
            rollback("player_error_code=" + error.errorCode);
            return true; // Erro tratado pelo ManualQualityController
        }

        /**
         * Cancela operação em andamento (async/race).
         */
        void cancel(String reason) {
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            if (active) {
                active = false;
                rollbackChannel = null;
                targetChannel = null;
                startMs = 0L;
                startPosMs = -1L;
                // Limpar janela de estabilização do LiveRecoveryController
                try {
                    liveRecovery().clearExternalManualStabilization();
                } catch (Exception ignored) {}
            }
        }

        private void beginSwitch(long seq) {
            // Bails out quietly when the fragment is detached or nothing is playing; active stays
            // false, so no rollback can follow.
            if (getActivity() == null || isFinishing() || isDestroyed()) return;
            if (currentPlaying == null) return;
            if (targetChannel == null) return;

            activeSeq = seq;
            active = true;
            // Captured before handleChannelSelection changes currentPlaying, so rollback can
            // return to the channel playing before the switch.
            rollbackChannel = currentPlaying;
            
            startMs = SystemClock.elapsedRealtime();
            startPosMs = -1L;

            // Informar LiveRecoveryController para não disparar recovery durante janela de estabilização
            try {
                liveRecovery().setExternalManualStabilizationUntil(startMs + STABILIZATION_WINDOW_MS);
            } catch (Exception e) {
                Log.w("CanaisFragment", "Erro ao setar janela de estabilização manual no LiveRecoveryController", e);
            }

            logInfo(TAG, "begin token=" + targetToken + " from=" + (rollbackChannel != null ? rollbackChannel.getTitle() : "null") + " to=" + (targetChannel != null ? targetChannel.getTitle() : "null"));
            
            // Setar flag de switch manual de qualidade
            manualQualitySwitchPending = true;
            handleChannelSelection(targetChannel);
            scheduleStabilizationTick(seq);
        }

        private void scheduleStabilizationTick(final long seq) {
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
            }
            stabilizationTick = new Runnable() {
                @Override
                public void run() {
                    if (!active) return;
                    if (seq != activeSeq) return;

                    if (player == null || currentPlaying == null) {
                        rollback("player_null");
                        return;
                    }

                    // Reference equality: success is counted only while the exact target instance
                    // is still playing.
                    if (targetChannel != null && currentPlaying == targetChannel) {
                        maybeMarkSuccess();
                    }

                    // Past 11 s without reaching 1 s of progress, the switch rolls back; this
                    // check runs after the success attempt, so a late success still wins.
                    if ((SystemClock.elapsedRealtime() - startMs) > STABILIZATION_WINDOW_MS) {
                        rollback("timeout_no_progress");
                        return;
                    }

                    handler.postDelayed(this, 1000L);
                }
            };
            handler.postDelayed(stabilizationTick, 1000L);
        }

        private void maybeMarkSuccess() {
            if (!active) return;
            if (player == null || currentPlaying == null) return;
            if (targetChannel != null && currentPlaying != targetChannel) return;
            if (player.getPlaybackState() != Player.STATE_READY) return;
            if (!player.getPlayWhenReady()) return;

            long pos;
            try {
                pos = player.getCurrentPosition();
            } catch (Exception e) {
                return;
            }
            // The first ready sample only sets the baseline; success needs a later sample at least
            // 1000 ms ahead, for example a baseline of 20000 and a position of 21000 or more.
            if (startPosMs < 0L) {
                startPosMs = pos;
                return;
            }
            if ((pos - startPosMs) >= PROGRESS_REQUIRED_MS) {
                logInfo(TAG, "success token=" + targetToken + " to=" + (targetChannel != null ? targetChannel.getTitle() : "null"));
                finishSuccess();
            }
        }

        private void finishSuccess() {
            active = false;
            rollbackChannel = null;
            targetChannel = null;
            startMs = 0L;
            startPosMs = -1L;
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            // Limpar janela de estabilização do LiveRecoveryController
            try {
                liveRecovery().clearExternalManualStabilization();
            } catch (Exception ignored) {}
        }

        private void rollback(String reason) {
            if (!active) return;
            ContentItem prev = rollbackChannel;
            ContentItem target = targetChannel;
            
            // State is cleared before reselecting prev, so callbacks raised by
            // handleChannelSelection see an inactive controller and cannot trigger a second
            // rollback.
            active = false;
            rollbackChannel = null;
            targetChannel = null;
            startMs = 0L;
            startPosMs = -1L;
            
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            
            // Limpar janela de estabilização do LiveRecoveryController
            try {
                liveRecovery().clearExternalManualStabilization();
            } catch (Exception ignored) {}
            
            Log.w(TAG, "rollback reason=" + reason + " from=" + (prev != null ? prev.getTitle() : "null") + " to=" + (target != null ? target.getTitle() : "null"));
            
            // Restaurar qualidade anterior
            if (prev != null && currentPlaying != null && target != null && currentPlaying == target) {
                manualQualitySwitchPending = true;
                handleChannelSelection(prev);
            }
        }
    }

}
