package com.dalnero.fusion.fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.PlayerResetManager;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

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
    private static final long EPG_FUTURE_GRACE_MS = java.util.concurrent.TimeUnit.HOURS.toMillis(6);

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
    private String categoriaSelecionada;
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
    private EditText etSearchCanais;
    private boolean externalChannelFocusPending = false;
    private View fullscreenTouchOverlay;
    private ImageView ivChannelInfoLogo;
    private ImageView ivErrorImage;
    private ImageView ivTopChannelLogo;
    private View lastFocusedView;
    private LiveStreamAutoFormat.PlaybackPlan lastLivePlaybackPlan;
    private String lastLiveServerUrl;
    private String lastLiveStreamId;
    private String lastOverlayStaticSignature;
    private ObjectAnimator liveDotPulseAnim;
    private View liveIndicator;
    private String livePlaybackSessionChannelKey;
    private LiveRecoveryController liveRecovery;
    private SimpleCache liveSimpleCache;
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
    private TextView tvChannelNumberOsd;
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
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> recentesCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private List<ContentItem> canaisFiltrados = new ArrayList<>();
    private boolean dataLoaded = false;
    private String lastPublishedCategorySignature = "";
    private long lastSyncRefreshMs = 0L;
    private int lastSyncRefreshItemCount = 0;
    private boolean todosCanaisCacheado = false;
    private List<ContentItem> cachedTodosCanaisFiltrados = null;
    private List<ContentItem> cachedTodosCanaisFonteRef = null;
    /**
     * -1 means no cached filtered list exists yet. A source list can never have size -1.
     */
    private int cachedTodosCanaisFonteSize = -1;
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>();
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
    private long lastEpgLoadTime = 0;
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
    private int liveFallbackStage = 0;
    private long lastDroppedFramesWindowMs = 0;
    private volatile boolean isProcessingChannels = false;
    private volatile boolean isStartingPlayback = false;
    private boolean navegandoParaTelaCheia = false;
    private boolean isChannelFullscreen = false;
    private long lastFullscreenChannelChangeMs = 0L;
    private int playbackRetryCount = 0;
    private boolean liveCacheAcquired = false;
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private long bufferingStartTime = 0;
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

}
