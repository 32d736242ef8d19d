/*
 * Builds the home screen. It inflates a phone or a large-screen layout, shows three short rows (up
 * to two movies, two series and four favourite channels) and a hero banner above them, and sets up
 * D-pad and touch navigation between them. Data arrives from the Room catalog on a three-thread
 * pool and is applied on the main thread through applyHomeMinimum. That call rebuilds
 * homeHeroCatalog, the applied top lists and a HomeRowPartition, which feed both the adapters and
 * the banner rotation list destaquesList. The banner item, currentDestaque, is enriched by TMDB
 * and provider-server callbacks that compare currentTmdbSearchId before writing, so results for an
 * item that is no longer shown are dropped. Delayed work (debounces, rotation, recovery polling)
 * is posted on destaqueHandler, and the pause and destroy callbacks remove it by reference.
 */
package com.dalnero.fusion.fragments;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.PlayerActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.HomeCategorySelector;
import com.dalnero.fusion.utils.HomeContentPolicy;
import com.dalnero.fusion.utils.HomeFavoriteChannelsHelper;
import com.dalnero.fusion.utils.HomeHeroLogoUtils;
import com.dalnero.fusion.utils.HomePresentationGate;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.HomeTmdbCatalogMatcher;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Home screen with a hero banner above horizontal rows (main strip, continue watching, live
 * channels grid). All view fields are set in onCreateView and may be null when a layout lacks the
 * id, so each use checks for null.
 *
 * Hero banner of the home screen: rotates through the featured list, fills the text views and
 * backdrop for the current item and enriches it with TMDB details off the main thread. Async
 * results are dropped when the banner has moved to another item.
 */
public class HomeFragment extends Fragment implements FocusableFragment {

    /**
     * Evaluated once when the class is initialised, so a later change of the log level only takes
     * effect after the process restarts. The extra focus and banner traces are gated on it; the
     * other log lines print regardless.
     */
    private static final boolean DEBUG_LOGS = Log.isLoggable("HomeFragment", Log.DEBUG);
    private static final boolean ENABLE_BLOCKING_UI_CACHE_WAIT = false;
    /**
     * Same 5 s window that the sync-complete receiver applies as a literal once the home is
     * already presentable. Before that point every broadcast triggers a reload.
     */
    private static final long SYNC_REFRESH_THROTTLE_MS = 5000;
    /**
     * The banner TMDB fetch posts its timeout runnable after the same 3000 ms, written there as a
     * literal.
     */
    private static final long TMDB_TIMEOUT_MS = 3000; // 3 segundos
    private static final int HOME_RECENT_ROW_MAX = 2;
    private static final int HOME_RECENT_POOL_MAX = 80;
    /**
     * Six is also the literal cap used by pickHomeMovies, pickHomeSeries, dedupAndLimit calls and
     * the TMDB top-up, so the top lists never hold more than six items.
     */
    private static final int HOME_MAX_ITEMS = 6;
    /**
     * Row sizes: two launch movies, two series and four channels. The partition code and
     * pickHomeFavoriteChannels repeat these as literals, so a change here alone does not resize
     * the rows.
     */
    private static final int HOME_STRIP_LAUNCH = 2;
    private static final int HOME_STRIP_POPULAR = 2;
    private static final int HOME_STRIP_SERIES_HIGHLIGHT = 2;
    private static final int HOME_STRIP_CHANNELS = 4;
    /**
     * Quality, codec, frame-rate and language tags removed by normalizeTitle. For example, 'Filme
     * (2020) 4K Dublado' and 'Filme HD' both reduce to 'filme', so dedupAndLimit treats them as
     * one title when year and type agree. Word boundaries keep letters inside longer words, and
     * 'hdr' still matches through backtracking after 'hd' fails its boundary.
     */
    private static final Pattern VARIANT_PATTERN = Pattern.compile(
        "\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|h265|h\\.265|hevc|hdr|dublado|dub|dual audio|dual\\s+audio|legendado|leg|sub|subbed|pt-?br|portugues|portugu\u00eas|web-?dl|webdl|bluray|bdrip|hdtv|remux|60fps|50fps|30fps)\\b",
        Pattern.CASE_INSENSITIVE
    );
    private static final long DISK_CACHE_RETRY_DELAY_MS = 500;
    /**
     * updateDestaque posts its runnable with the same 250 ms literal, so a burst of calls shows
     * only the last requested item.
     */
    private static final long DESTAQUE_DEBOUNCE_MS = 250;
    /**
     * startBannerAutoRotate and its runnable use the literal 10000 ms for both the first tick and
     * every repost.
     */
    private static final long BANNER_AUTO_ROTATE_MS = 10_000;
    /**
     * scheduleResumeAutoRotateAfterIdle posts with the literal 15000 ms after a row loses focus.
     */
    private static final long BANNER_IDLE_RESUME_MS = 15_000;
    /** Duração do crossfade do backdrop do hero. */
    private static final int HERO_BACKDROP_CROSSFADE_MS = 400;

    /**
     * Top row, bound to R.id.recycler_home_strip and fed the launch partition (up to two movies).
     * It is also the target of several focus fallbacks, including the first-card focus in
     * showDataImmediately.
     */
    private RecyclerView recyclerViewFilmes;
    /**
     * Holds the two-column favourite-channels grid bound to R.id.recycler_recent_added. Only this
     * row uses a GridLayoutManager, and the grid-specific key handlers check for that before
     * acting.
     */
    private RecyclerView recyclerViewRecent;
    /**
     * Fed the seriesPopular partition by rebuildHomeMainStripAndRecent; it sits to the right of
     * the movies row in the horizontal focus chain.
     */
    private RecyclerView recyclerViewContinue;
    /**
     * Shown only while adapterContinue has items. resolveContinueRowForFocus also requires it to
     * be VISIBLE, so hiding it removes the series row from every focus path.
     */
    private View sectionContinue;
    /**
     * Shown only when HomePresentationGate accepts the partition and the channels adapter is
     * non-empty. Like the series section, its visibility decides whether focus can enter the
     * channels grid.
     */
    private View sectionRecent;
    /**
     * Kept INVISIBLE rather than GONE while loading, so it keeps its space in layout.
     * applyHomePresentationVisibility shows it once any row has items, and
     * syncHomeFrontInsetBelowMenu sets its top padding.
     */
    private LinearLayout homeFrontContent;
    /**
     * Toggled together with loadingOverlay by showLoadingOverlay, never separately.
     */
    private ProgressBar progressBar;
    private View loadingOverlay; // 🆕 Overlay de loading principal
    
    /**
     * The three adapters are created once in setupRecyclerViews and keep their identity; content
     * is swapped with updateList. Several methods treat a null adapterFilmes as 'views not set up
     * yet' and return early.
     */
    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;
    private ContentAdapter adapterContinue;
    /**
     * Created in onCreateView and shut down in onDestroyView. Many methods recreate it when they
     * find it null or shut down, so work started after teardown still gets a pool.
     */
    private ExecutorService backgroundExecutor;
    /**
     * Here it only creates empty lists through createOptimizedList(0) for the TMDB preparation
     * path.
     */
    private GCOptimizer gcOptimizer;
    // Cache de reflexão
    private ReflectionCache reflectionCache;
    
    // UI Componentes do Hero Banner
    private View heroContainer;
    /**
     * Inline hero image, used when R.bool.home_hero_fullscreen_backdrop is false; otherwise it is
     * cleared in Glide and set GONE by applyHeroBackdropLayoutMode.
     */
    private ImageView ivBackdrop;
    /**
     * Fullscreen hero layer used when the resource flag is true. heroBackdropLoadTarget chooses
     * between this view and the inline one for every backdrop load.
     */
    private ImageView ivBackdropFullscreen;
    /**
     * Shown and hidden together with the fullscreen backdrop and with the front content by
     * applyHomePresentationVisibility.
     */
    private View homeGlobalScrim;
    /** Logo do filme/série no hero. */
    private ImageView ivTitleLogo;
    /** Título em texto. */
    private TextView tvTitle;
    
    // TextViews de detalhes
    private TextView tvDirected;
    private TextView tvDuration;       // Duração

    // TextViews adicionais
    private TextView tvGenre;
    private TextView tvCast;           // Elenco
    private TextView tvPlot;           // Sinopse
    /**
     * Latches true the first time the full presentation gate passes. After that, fully-ready calls
     * to applyHomePresentationVisibility return before touching views or logging; loadContent
     * resets it for a new load.
     */
    private boolean homePresentationShown = false;
    
    // Botões do Hero
    private LinearLayout btnAssistirAgora;
    private LinearLayout btnMinhaLista;
    private View heroButtonsContainer;
    /**
     * Shows ic_check while isInFavorites is true and ic_plus otherwise, set by
     * updateMinhaListaIcon.
     */
    private ImageView ivMinhaListaIcon;
    
    // Botões de Navegação
    private ImageView btnNavLancamentos;
    private ImageView btnNavSeries;
    private ImageView btnNavDestaques;
    // Tracking de último foco (para botão PLAY)
    private String lastFocusedType = null; // "movie", "series", "live"
    /**
     * Together with lastFocusedType and the position below, identifies the card to refocus on
     * resume. Lookups try id or title first and use the position only when neither is found.
     */
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    /**
     * -1 when unknown. It is an adapter position, so it can point at a different item after the
     * row list changes, which is why id and title lookups come first.
     */
    private int lastFocusedPosition = -1;
    
    // Estado para botão de lista
    private boolean isInFavorites = false;
    
    // Receiver para receber broadcast de conclus?o do sync
    private BroadcastReceiver syncCompleteReceiver;
    /**
     * elapsedRealtime of the last sync broadcast that actually triggered a Room reload; it drives
     * the 5 s throttle once the home is presentable.
     */
    private long lastSyncRefreshMs = 0;
    private int lastSyncRefreshItemCount = 0;
    /**
     * Re-picks the channels row on a favourites broadcast. It is registered in onCreateView and
     * unregistered in onDestroyView, matching the fragment's view lifetime.
     */
    private BroadcastReceiver favoritesChangedReceiver;
    
    // TMDB Service
    private TMDBService tmdbService;
    /**
     * Id of the item last passed to updateDestaqueImmediate. TMDB, provider-server and backdrop
     * callbacks compare against it and discard results for a different item. For an item with no
     * id it is null, and most of those checks then pass without comparing.
     */
    private String currentTmdbSearchId = null; // ID para controle de requisições TMDB
    /**
     * Set once a banner item has been shown. While it is false, catalog updates force the first
     * banner candidate into view.
     */
    private boolean hasInitialDestaque = false;

    private boolean waitingHeroData = false;
    /**
     * Marked true after a home load is applied. prepareHomeLists reuses both flags as a join:
     * dispatch only proceeds when both are true.
     */
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;
    /**
     * Flag que indica se o banner já foi atualizado com os dados do TMDB
     */
    private boolean heroBannerReady = false;
    /**
     * Flips true on the first successful backdrop load. Before that, placeholder and error both
     * show placeholderfs; afterwards a transparent colour is used for both.
     */
    private boolean heroBackdropInitialized = false;

    /**
     * Output of the TMDB-backed list preparation, read by updateListsAndHighlight; null until a
     * preparation finishes and reset to null by loadContent.
     */
    private List<ContentItem> filmesTmdb;
    private List<ContentItem> seriesTmdb;
    private List<ContentItem> partialHomeMovies = new ArrayList<>();
    private List<ContentItem> partialHomeSeries = new ArrayList<>();
    /**
     * Guards the channel prefetch in applyHomeMinimum. loadContent does not reset it, so later
     * loads reuse homeChannelsPrefetchPool instead of fetching again.
     */
    private boolean channelsPrefetchTriggered = false;
    private boolean kidsPrefetchTriggered = false;
    /**
     * Channels from the prefetch, passed to HomeFavoriteChannelsHelper.pickForHome. It stays null
     * until the prefetch returns a non-empty list, and an empty later result does not clear it.
     */
    private List<ContentItem> homeChannelsPrefetchPool;
    // Controle de destaques (lan?amentos)
    private int destaqueIndex = 0;
    /**
     * Banner rotation list of at most four items, rebuilt by syncBannerRotationListFromPartition.
     * It is cleared and refilled in place, so the object reference stays stable for readers.
     */
    private List<ContentItem> destaquesList = new ArrayList<>();
    /** Pool completo do destaque; a primeira fila mostra só os 2 primeiros filmes. */
    private List<ContentItem> homeHeroCatalog = new ArrayList<>();
    /**
     * True between startBannerAutoRotate and stopBannerAutoRotate, or until the rotation runnable
     * exits early on a detached fragment or an empty list.
     */
    private boolean bannerAutoRotateActive = false;
    /**
     * Guards one enrichment round in maybeStartHeroLogoEnrich. finishHeroEnrichRequest clears it
     * before starting another round, and loadContent clears it for a new load.
     */
    private boolean highlightsLogoEnrichStarted = false;
    /** Rodadas já executadas de enriquecimento de logo/TMDB. */
    private int heroLogoEnrichRound = 0;
    /**
     * These minimums and caps mirror literals in heroRowsNeedMoreEnrich (two of each type),
     * maybeStartHeroLogoEnrich (catalog of four), finishHeroEnrichRequest (three rounds) and
     * buildBalancedHeroCatalog (24 per type).
     */
    private static final int HOME_HERO_MIN_MOVIES = 2;
    private static final int HOME_HERO_MIN_SERIES = 2;
    private static final int HOME_HERO_MIN_READY = 4;
    private static final int HOME_HERO_ENRICH_MAX_ROUNDS = 3;
    private static final int HOME_HERO_SERIES_CAP = 24;
    private static final int HOME_HERO_MOVIES_CAP = 24;
    // Handler para timeout TMDB
    private Handler tmdbTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted for 3 s per banner fetch on the main-looper handler; when it runs it only logs a
     * warning. It is removed when the fetch call returns, on pause and on destroy.
     */
    private Runnable tmdbTimeoutRunnable;
    /**
     * Per-instance tag passed to the banner TMDB calls so onDestroyView can cancel them with
     * cancelRequests. The list-enrichment and server-info calls are made without it.
     */
    private final String tmdbRequestTag = "HomeFragment_" + System.currentTimeMillis();
    /**
     * Main-thread handler that carries the banner debounce, rotation, idle-resume, deferred
     * refresh, catalog refresh and recovery runnables, so lifecycle callbacks can remove each of
     * them by reference.
     */
    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once and reused. Reposting the same instance after removeCallbacks is what cancels
     * an earlier pending debounce.
     */
    private Runnable pendingDestaqueRunnable;
    /**
     * Reposts itself every 10 s while set; stopBannerAutoRotate nulls it so a tick already running
     * does not post again.
     */
    private Runnable bannerAutoRotateRunnable;
    /**
     * Posted 15 s after focus leaves a row. It clears itself when it runs, and
     * cancelResumeAutoRotate clears it when focus returns to the banner.
     */
    private Runnable resumeAutoRotateRunnable;
    /**
     * Latest item requested through updateDestaque; the debounced runnable reads it, clears it and
     * shows it.
     */
    private ContentItem pendingDestaqueItem;
    /**
     * Minimum gap between sync requests from this screen; enqueueHomeMinimumSync repeats it as the
     * literal 4000 ms.
     */
    private static final long HOME_SYNC_ENQUEUE_DEBOUNCE_MS = 4000;
    private long lastHomeSyncEnqueueAtMs = 0;
    /**
     * While true, onResume schedules a deferred reload from cache. The deferred runnable clears it
     * when it reloads or when the view is gone.
     */
    private boolean pendingHomeRefresh = false;
    private Runnable pendingHomeRefreshRunnable;
    /**
     * Current recovery tick. Each start replaces it; it is nulled when data arrives, after the
     * last attempt, or when the fragment is detached.
     */
    private @Nullable Runnable homeRecoveryRunnable;
    /**
     * 400 ms debounce for catalog merges. When it fires it reads pendingHeroMoviesPool and
     * pendingHeroSeriesPool, so only the pools from the last call in a burst are merged.
     */
    private Runnable pendingHeroUiRefreshRunnable;
    private List<ContentItem> pendingHeroMoviesPool;
    private List<ContentItem> pendingHeroSeriesPool;
    private static final long HOME_HERO_UI_REFRESH_DEBOUNCE_MS = 400;
    /**
     * Delay the deferred home refresh waits, and reposts itself with, while a row has focus in
     * control mode.
     */
    private static final long HOME_FOCUS_SAFE_REFRESH_DELAY_MS = 900;
    /**
     * Recovery polls every 2.5 s for at most 24 ticks, about one minute in total; the tick uses
     * literals with the same values.
     */
    private static final long HOME_RECOVERY_INTERVAL_MS = 2500;
    private int homeRecoveryAttempts = 0;
    private static final int HOME_RECOVERY_MAX_ATTEMPTS = 24;
    /**
     * Top movies last pushed to the UI and the first source for the launch row. An empty incoming
     * list does not clear it once it holds items.
     */
    private List<ContentItem> lastAppliedTopMovies = new ArrayList<>();
    private List<ContentItem> lastAppliedTopSeries = new ArrayList<>();
    /** Pool amplo de filmes da Home. */
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();
    /**
     * elapsedRealtime of the last accepted top-list change. Once a list holds six or more items, a
     * new list is refused within 30 s of it.
     */
    private long lastTopMoviesUpdateAtMs = 0;
    private long lastTopSeriesUpdateAtMs = 0;
    private static final long HOME_TOP_MIN_UPDATE_INTERVAL_MS = 30000;
    private boolean backgroundFullLoadSeqStarted = false;

    /**
     * Three permits bound concurrent TMDB requests in fetchTmdbForParallelItem. A permit is
     * acquired before each request and released in the success or error callback, or in the catch
     * path if the call throws.
     */
    private final java.util.concurrent.Semaphore tmdbSemaphore = new java.util.concurrent.Semaphore(3); // Max 3 requisições simultâneas

    /**
     * Order matters here. setupRecyclerViews must run before showUIWithPlaceholders and
     * loadContent, because the top-list apply methods return early while adapterFilmes is null.
     * tmdbService is created before either load path, since enrichment returns at once without it.
     * The receivers are registered last, after the adapters they update exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Phone-sized screens, with a smallest side from 320 up to 499 dp, get the mobile layout;
        // every other size gets the default one.
        int homeLayout = isMobileDevice() ? R.layout.fragment_home_mobile : R.layout.fragment_home;
        View view = inflater.inflate(homeLayout, container, false);
        // Força visibilidade da view e container
        view.setVisibility(View.VISIBLE);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        
        // Inicializa otimizadores
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        
        // Three workers shared by cache loads, Room recovery, TMDB list preparation and sync
        // requests.
        backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
        
        // Inicializar RecyclerViews
        recyclerViewFilmes = view.findViewById(R.id.recycler_home_strip);
        recyclerViewRecent = view.findViewById(R.id.recycler_recent_added);
        recyclerViewContinue = view.findViewById(R.id.recycler_continue);
        sectionContinue = view.findViewById(R.id.section_continue);
        sectionRecent = view.findViewById(R.id.section_recent);
        progressBar = view.findViewById(R.id.progress_bar);
        loadingOverlay = view.findViewById(R.id.loading_overlay);
        
        // Inicializar UI Components do Hero Banner
        heroContainer = view.findViewById(R.id.hero_container);
        ivBackdrop = view.findViewById(R.id.hero_backdrop);
        ivBackdropFullscreen = view.findViewById(R.id.hero_backdrop_fullscreen);
        homeGlobalScrim = view.findViewById(R.id.home_global_scrim);
        homeFrontContent = view.findViewById(R.id.home_front_content);
        ivTitleLogo = view.findViewById(R.id.hero_title_logo);
        tvTitle = view.findViewById(R.id.title);
        
        // Runs right after the backdrop views are bound, because it hides and clears whichever
        // backdrop layer the resource flag does not use.
        applyHeroBackdropLayoutMode();
        syncHomeFrontInsetBelowMenu();
        
        // ImageView não deve receber foco; o foco deve permanecer nos botões (Assistir/Minha lista)
        if (ivBackdrop != null) {
            ivBackdrop.setFocusable(false);
            ivBackdrop.setFocusableInTouchMode(false);
        }
        if (ivBackdropFullscreen != null) {
            ivBackdropFullscreen.setFocusable(false);
            ivBackdropFullscreen.setFocusableInTouchMode(false);
        }
        if (ivTitleLogo != null) {
            ivTitleLogo.setFocusable(false);
            ivTitleLogo.setFocusableInTouchMode(false);
        }
        if (tvTitle != null) {
            tvTitle.setFocusable(false);
            tvTitle.setFocusableInTouchMode(false);
        }
        tvDirected = view.findViewById(R.id.tv_directed);
        tvDuration = view.findViewById(R.id.tv_duration);
        tvGenre = view.findViewById(R.id.tv_genre);
        // The genre line is hidden up front when the resource flag turns it off, and
        // updateHeroGenreUi keeps it hidden on every banner change.
        if (tvGenre != null && !shouldShowHeroGenre()) {
            tvGenre.setVisibility(View.GONE);
        }
        tvCast = view.findViewById(R.id.tv_cast);
        tvPlot = view.findViewById(R.id.tv_plot);
        
        // Botões do Hero
        btnAssistirAgora = view.findViewById(R.id.btn_assistir_agora);
        btnMinhaLista = view.findViewById(R.id.btn_minha_lista);
        heroButtonsContainer = view.findViewById(R.id.hero_buttons_container);
        ivMinhaListaIcon = view.findViewById(R.id.iv_minha_lista_icon);
        Log.d("HomeFragment", "Botões encontrados: btnAssistirAgora=" + (btnAssistirAgora != null) + 
              ", btnMinhaLista=" + (btnMinhaLista != null));
        
        // Configurar listeners dos botões
        setupHeroButtons();
        
        // Botões de Navegação
        btnNavLancamentos = view.findViewById(R.id.btn_nav_lancamentos);
        btnNavSeries = view.findViewById(R.id.btn_nav_series);
        btnNavDestaques = view.findViewById(R.id.btn_nav_destaques);
        
        // Configurar listeners dos botões de navegação
        setupNavigationArrows();
        setupStreamingButtons(view);
        // Não fixa o foco dentro da TextView (evita travar o D-pad em "Começo" / "Fim").
        if (tvPlot != null) {
            tvPlot.setFocusable(false);
            tvPlot.setFocusableInTouchMode(false);
            // A selected TextView with marquee ellipsizing scrolls without holding focus, so the
            // synopsis can move while focus stays on the buttons.
            tvPlot.setSelected(true);
        }
        
        // Inicializa TMDB Service
        tmdbService = new TMDBService(getContext());
        
        // Configurar RecyclerViews
        setupRecyclerViews();
        setupDestaqueClick();
        
        // May return early here while the fragment is not yet visible; onResume and
        // onTopMenuSelectionChanged call it again once the view is shown.
        wireHeroButtonAndMenuFocus();

        // Mostra layout imediatamente com placeholders, evitando tela preta por IO.
        showUIWithPlaceholders();
        
        // Carrega conte?do
        loadContent();
        
        // Registra receiver para receber broadcast de conclus?o do sync
        registerSyncReceiver();
        registerFavoritesChangedReceiver();
        
        return view;
    }


    /**
     * Tears down in a fixed order: cancel every posted runnable so none touches released views,
     * unregister both receivers, cancel tagged TMDB calls, then shut the pool down. shutdown()
     * lets queued tasks run; the main-thread posts they make check isAdded before writing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Rotation is stopped first because its runnable reposts itself and would otherwise
            // keep the handler busy after the view is gone.
            stopBannerAutoRotate();
            if (pendingDestaqueRunnable != null) {
                destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
            }
            if (homeRecoveryRunnable != null) {
                destaqueHandler.removeCallbacks(homeRecoveryRunnable);
                homeRecoveryRunnable = null;
            }
            if (pendingHomeRefreshRunnable != null) {
                destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
                pendingHomeRefreshRunnable = null;
            }
            if (pendingHeroUiRefreshRunnable != null) {
                destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
                pendingHeroUiRefreshRunnable = null;
            }
            pendingHomeRefresh = false;
            pendingDestaqueItem = null;
        } catch (Exception ignored) {}
        unregisterSyncReceiver();
        unregisterFavoritesChangedReceiver();
        
        // Cancela timeout TMDB pendente
        if (tmdbTimeoutRunnable != null && tmdbTimeoutHandler != null) {
            tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
            tmdbTimeoutRunnable = null;
        }
        
        // Cancela requisições TMDB em andamento
        if (tmdbService != null) {
            tmdbService.cancelRequests(tmdbRequestTag);
        }
        
        // Shutdown do executor
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // shutdown() does not interrupt running tasks. Methods that later find the pool shut
            // down create a new one, so a reused fragment still has a working executor.
            try {
                backgroundExecutor.shutdown();
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao fazer shutdown do backgroundExecutor", e);
            }
        }
    }

    /**
     * Configura RecyclerViews.
     */
    private void setupRecyclerViews() {
        // Filmes (Carrossel principal)
        adapterFilmes = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_poster, true);
        // Focusing a movie card records it for focus restore and moves the banner to the same
        // title, which also stops rotation. Losing focus starts the 15 s idle timer after which
        // rotation may resume.
        adapterFilmes.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                if (DEBUG_LOGS) {
                    Log.d("HomeFragment", "▶️ Foco na faixa principal: " + item.getTitle());
                }
                updateLastFocused(isSeriesType(item) ? "series" : "movie", item, recyclerViewFilmes, adapterFilmes);
                applyHeroFocusFromCarousel(item);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        // A click first syncs the banner as focus would, then opens series details when the type
        // contains 'serie' and movie details otherwise.
        adapterFilmes.setOnItemClickListener((item) -> {
            if (DEBUG_LOGS) {
                Log.d("HomeFragment", "▶️ Listener faixa principal: " + (item != null ? item.getTitle() : "null"));
            }
            if (item != null) {
                updateLastFocused(isSeriesType(item) ? "series" : "movie", item, recyclerViewFilmes, adapterFilmes);
                applyHeroFocusFromCarousel(item);
                if (isSeriesType(item)) {
                    openSeriesDetails(item);
                } else {
                    openMovieDetails(item);
                }
            } else {
                Log.e("HomeFragment", "❌ Item é null no listener da faixa principal");
            }
        });
        // One D-pad listener is shared by all three rows; it receives the host RecyclerView, which
        // is how the handlers tell which row a key came from.
        ContentAdapter.OnHomeRowDpadListener homeRowDpadListener = new ContentAdapter.OnHomeRowDpadListener() {
            @Override
            public boolean onDpadVertical(RecyclerView hostRecyclerView, int keyCode) {
                return handleCarouselVerticalKey(hostRecyclerView, keyCode);
            }

            @Override
            public boolean onDpadHorizontal(RecyclerView hostRecyclerView, int keyCode) {
                return handleCarouselHorizontalKey(hostRecyclerView, keyCode);
            }
        };
        adapterFilmes.setOnHomeRowDpadListener(homeRowDpadListener);

        // Canais ao vivo (clique abre o player)
        adapterRecent = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_channel, true);
        // Channels only record focus for restore; they never move the banner.
        adapterRecent.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                updateLastFocused("live", item, recyclerViewRecent, adapterRecent);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        // Channel clicks go through playContentItem, which starts the player for an item that is
        // neither an exact 'movie' nor 'series' type and has a URL.
        adapterRecent.setOnItemClickListener((item) -> {
            if (item != null) {
                // Registra o último foco antes de abrir o player
                updateLastFocused("live", item, recyclerViewRecent, adapterRecent);
                playContentItem(item);
            }
        });
        adapterRecent.setOnHomeRowDpadListener(homeRowDpadListener);

        // Continuar Assistindo - Filmes e Series
        adapterContinue = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_poster, true);
        // Every card here is recorded as 'series' for focus restore regardless of its real type,
        // while the banner still follows the card.
        adapterContinue.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                // Tratar todos os itens em "Continuar Assistindo" como séries
                updateLastFocused("series", item, recyclerViewContinue, adapterContinue);
                applyHeroFocusFromCarousel(item);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        // Unlike the movies row, a click here opens details without first moving the banner.
        adapterContinue.setOnItemClickListener((item) -> {
            if (item != null) {
                if (isSeriesType(item)) {
                    openSeriesDetails(item);
                } else {
                    openMovieDetails(item);
                }
            }
        });
        adapterContinue.setOnHomeRowDpadListener(homeRowDpadListener);

        bindHorizontalHomeRow(recyclerViewFilmes, adapterFilmes, () -> null, this::resolveRowBelowHomeStrip);
        bindHorizontalHomeRow(recyclerViewContinue, adapterContinue, () -> recyclerViewFilmes, this::resolveRecentRowForFocus);
        // The channels grid gets its own binder because it needs a two-column GridLayoutManager
        // instead of a horizontal list.
        bindHomeChannelsGrid(recyclerViewRecent, adapterRecent);
    }

    /** Grade de canais com duas colunas. */
    private void bindHomeChannelsGrid(RecyclerView rv, RecyclerView.Adapter<?> adapter) {
        if (rv == null) {
            return;
        }
        // The column count of 2 must match the columns constant in both grid key handlers and the
        // even-position test in isChannelsGridLeftEdge.
        GridLayoutManager glm = new GridLayoutManager(getContext(), 2);
        glm.setItemPrefetchEnabled(true);
        // Prefetches four children ahead, which is two grid rows.
        glm.setInitialPrefetchItemCount(4);
        rv.setLayoutManager(glm);
        // Keeps eight off-screen item views bound, so scrolling back a short way does not rebind
        // them.
        rv.setItemViewCacheSize(8);
        rv.setHasFixedSize(false);
        if (adapter != null) {
            rv.setAdapter(adapter);
        }
        // FOCUS_AFTER_DESCENDANTS lets a child card take focus first; the grid itself only takes
        // focus when no child can.
        rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rv.setFocusable(true);
        Context ctx = getContext();
        // In control mode the grid stays focusable in touch mode too; otherwise a tap does not
        // give it focus.
        rv.setFocusableInTouchMode(ctx != null && TouchFocusUtils.isControlMode(ctx));
    }

    /**
     * Linha abaixo da primeira vertical (Filmes): Continuar assistindo se vis?vel; sen?o Recentes.
     */
    private RecyclerView resolveRowBelowHomeStrip() {
        RecyclerView continueRow = resolveContinueRowForFocus();
        if (continueRow != null) {
            return continueRow;
        }
        return resolveRecentRowForFocus();
    }

    /** Acima de Recentes: Continuar (se houver); sen?o a faixa de filmes. */
    private RecyclerView resolveRowAboveRecentRow() {
        RecyclerView continueRow = resolveContinueRowForFocus();
        return continueRow != null ? continueRow : recyclerViewFilmes;
    }

    // ======== Fun??es auxiliares ========
    private void openContinueWatchingDetails(com.dalnero.fusion.models.WatchProgress wp) {
        // Routes a saved watch-progress entry by its content type: live entries resume in the
        // player, series or episode entries open series details, and anything else opens movie
        // details.
        if (wp == null || getContext() == null) return;
        // Matching is by substring on the lower-cased type, so 'live', 'live_tv' or 'Episode'
        // style values all route as expected; a null type falls through to movies.
        String type = wp.getContentType() != null ? wp.getContentType().toLowerCase() : "";
        if (type.contains("live")) {
            if (!TextUtils.isEmpty(wp.getVideoUrl())) {
                Intent i = new Intent(getContext(), PlayerActivity.class);
                i.putExtra("video_url", wp.getVideoUrl());
                i.putExtra("title", wp.getContentTitle());
                // The saved position is passed so the player can start from it.
                i.putExtra("resume_position_ms", wp.getCurrentPosition());
                i.putExtra("content_type", wp.getContentType());
                startActivity(i);
            }
            return;
        }
        if (type.contains("series") || type.contains("episode")) {
            // Falls back to the content id when the entry was saved without a series id; with
            // neither, nothing opens.
            String seriesId = wp.getSeriesId();
            if (seriesId == null || seriesId.isEmpty()) {
                seriesId = wp.getContentId();
            }
            if (seriesId == null || seriesId.isEmpty()) return;
            Intent i = new Intent(getContext(), SeriesDetailsActivity.class);
            i.putExtra("series_id", seriesId);
            // Prefers the series title, so an episode entry opens under the show's name, and an
            // empty string is sent instead of null.
            String title = (wp.getSeriesTitle() != null && !wp.getSeriesTitle().isEmpty()) ? wp.getSeriesTitle() : wp.getContentTitle();
            i.putExtra("series_title", title != null ? title : "");
            i.putExtra("series_poster", wp.getPosterUrl());
            startActivity(i);
            return;
        }
        // Default: tratar como filme
        String movieId = wp.getContentId();
        if (movieId == null || movieId.isEmpty()) return;
        Intent i = new Intent(getContext(), MovieDetailsActivity.class);
        i.putExtra("movie_id", movieId);
        i.putExtra("movie_title", wp.getContentTitle());
        i.putExtra("movie_poster", wp.getPosterUrl());
        startActivity(i);
    }

    private interface HomeRowSupplier {
        RecyclerView getRow();
    }

    /**
     * Row contents for one render: launch feeds the movies row, seriesPopular the series row and
     * highlights the channels grid. Each resolver builds a fresh instance, so callers may pass its
     * lists straight to adapters.
     */
    private static final class HomeRowPartition {
        final List<ContentItem> launch = new ArrayList<>();
        final List<ContentItem> seriesPopular = new ArrayList<>();
        final List<ContentItem> highlights = new ArrayList<>();
    }

    /**
     * Same layout-manager, prefetch, cache and focus settings as the channels grid, but as a
     * single horizontal line.
     */
    private void bindHorizontalHomeRow(RecyclerView rv,
                                       RecyclerView.Adapter<?> adapter,
                                       HomeRowSupplier previousRow,
                                       HomeRowSupplier nextRow) {
        // As linhas vizinhas não são usadas aqui.
        if (rv == null) return;
        LinearLayoutManager lm =
                new LinearLayoutManager(
                        getContext(), LinearLayoutManager.HORIZONTAL, false);
        lm.setItemPrefetchEnabled(true);
        lm.setInitialPrefetchItemCount(4);
        rv.setLayoutManager(lm);
        rv.setItemViewCacheSize(8);
        rv.setHasFixedSize(false);
        if (adapter != null) {
            rv.setAdapter(adapter);
        }
        rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rv.setFocusable(true);
        boolean controlMode = getContext() != null
                && TouchFocusUtils.isControlMode(getContext());
        rv.setFocusableInTouchMode(controlMode);
    }

    /**
     * Returns true when it consumed the key. The channels grid gets the first chance: up from its
     * second row or below, and any down move, stay inside it. Otherwise down is left to the
     * default focus search, and up goes to the row's section arrow, then the Watch button once the
     * banner is ready, then the selected top-menu tab.
     */
    private boolean handleCarouselVerticalKey(RecyclerView source, int keyCode) {
        if (!isAdded() || getActivity() == null) {
            return false;
        }

        // Canais: D-pad para cima/baixo entre linhas do grid (2 colunas).
        if (source == recyclerViewRecent && moveFocusInsideChannelsGrid(source, keyCode)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Each row has its own arrow above it, resolved by resolveArrowForHomeRecycler; a
            // hidden arrow is skipped.
            ImageView arrow = resolveArrowForHomeRecycler(source);
            if (arrow != null
                    && arrow.getVisibility() == View.VISIBLE
                    && arrow.requestFocus()) {
                return true;
            }
            if (btnAssistirAgora != null
                    && heroBannerReady
                    && btnAssistirAgora.getVisibility() == View.VISIBLE
                    && btnAssistirAgora.isFocusable()
                    && btnAssistirAgora.requestFocus()) {
                return true;
            }
            return requestMenuFocusForCarousel();
        }

        return false;
    }

    /**
     * Primeiro para cima/baixo nos canais: move uma linha do grid de duas colunas.
     * @return true se a tecla foi consumida (linha alinhada ou foco movido).
     */
    private boolean moveFocusInsideChannelsGrid(RecyclerView source, int keyCode) {
        if (!(source.getLayoutManager() instanceof GridLayoutManager)
                || adapterRecent == null) {
            return false;
        }

        int focusedPos = resolveFocusedAdapterPosition(source);
        if (focusedPos == RecyclerView.NO_POSITION) {
            return false;
        }

        final int columns = 2;
        int itemCount = adapterRecent.getItemCount();
        int targetPos = focusedPos;

        // Up is only handled on the up key; left and right return false so the horizontal handler
        // takes them.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up from the first grid row (positions 0 and 1) is not consumed, so the caller moves
            // focus to the section arrow or above.
            if (focusedPos < columns) {
                return false;
            }
            targetPos = focusedPos - columns;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            targetPos = focusedPos + columns;
            // Down past the end is consumed without moving. For example, with 5 channels, down
            // from position 3 targets 5, which does not exist, so focus stays on 3.
            if (targetPos >= itemCount) {
                return true;
            }
        } else {
            return false;
        }

        // Returns whether the focus request succeeded or a retry was scheduled.
        return requestFocusOnChannelsGridPosition(source, targetPos);
    }

    /**
     * Horizontal moves chain the rows left to right as channels, movies, series. Inside the grid,
     * the column move is tried first.
     */
    private boolean handleCarouselHorizontalKey(RecyclerView source, int keyCode) {
        if (!isAdded()) {
            return false;
        }

        // Canais.
        if (source == recyclerViewRecent && moveFocusInsideChannelsGridHorizontal(source, keyCode)) {
            return true;
        }

        // Reached when the grid did not consume the key: right from the right column, left from
        // the left column, or any key from another row. The label only shows in the focus log
        // line.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Direita: canais → filmes → séries.
            if (source == recyclerViewRecent
                    && recyclerViewFilmes != null
                    && adapterFilmes != null
                    && adapterFilmes.getItemCount() > 0) {
                // Channels hand off to movies only when that row has items; otherwise the key is
                // left to the default focus search.
                return transferFocusBetweenRows(recyclerViewRecent, recyclerViewFilmes, "lancamentos");
            }
            if (source == recyclerViewFilmes
                    && resolveContinueRowForFocus() != null) {
                return transferFocusBetweenRows(recyclerViewFilmes, recyclerViewContinue, "series");
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Esquerda: séries → filmes → canais.
            if (source == recyclerViewContinue
                    && recyclerViewFilmes != null
                    && adapterFilmes != null
                    && adapterFilmes.getItemCount() > 0) {
                return transferFocusBetweenRows(recyclerViewContinue, recyclerViewFilmes, "lancamentos");
            }
            if (source == recyclerViewFilmes
                    && resolveRecentRowForFocus() != null) {
                return transferFocusBetweenRows(recyclerViewFilmes, recyclerViewRecent, "destaques");
            }
        }

        return false;
    }

    /** Coluna esquerda do grid de canais (posições pares). */
    private boolean isChannelsGridLeftEdge(RecyclerView source) {
        int pos = resolveFocusedAdapterPosition(source);
        // Even adapter positions form the left column of a two-column grid, for example 0, 2 and
        // 4; NO_POSITION (-1) fails the pos >= 0 test.
        return pos >= 0 && pos % 2 == 0;
    }

    private int resolveFocusedAdapterPosition(RecyclerView source) {
        View focused = source.findFocus();
        if (focused == null) {
            return RecyclerView.NO_POSITION;
        }
        // The focused view may be a nested card container, so it is mapped back to the row's
        // direct child before asking for its adapter position.
        View itemView = findRecyclerItemView(source, focused);
        if (itemView == null) {
            return RecyclerView.NO_POSITION;
        }
        return source.getChildAdapterPosition(itemView);
    }

    @Nullable
    private static View findRecyclerItemView(RecyclerView row, View view) {
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (parent == row) {
                return current;
            }
            if (!(parent instanceof View)) {
                return null;
            }
            current = (View) parent;
        }
        return null;
    }

    /** Esquerda/direita no grid: move dentro da mesma linha. */
    private boolean moveFocusInsideChannelsGridHorizontal(RecyclerView source, int keyCode) {
        if (!(source.getLayoutManager() instanceof GridLayoutManager)
                || adapterRecent == null) {
            return false;
        }

        final int columns = 2;
        int focusedPos = resolveFocusedAdapterPosition(source);
        if (focusedPos == RecyclerView.NO_POSITION) {
            return false;
        }

        int itemCount = adapterRecent.getItemCount();
        int targetPos = focusedPos;

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right from the right column (pos % 2 == 1) is not consumed; for example, position 3
            // returns false and the caller moves to the movies row.
            if (focusedPos % columns >= columns - 1) {
                return false;
            }
            targetPos = focusedPos + 1;
            // With an odd item count the last card sits alone in the left column, so right from it
            // also falls through to the row transfer.
            if (targetPos >= itemCount) {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left from the left column (even position) is not consumed, so the caller can leave
            // the grid.
            if (focusedPos % columns <= 0) {
                return false;
            }
            targetPos = focusedPos - 1;
        } else {
            return false;
        }

        return requestFocusOnChannelsGridPosition(source, targetPos);
    }

    /**
     * When the target holder is laid out, focus goes to its layout_card_container child if there
     * is one, else to the item view. Otherwise it scrolls there and retries once on the next
     * frame, and reports true before knowing the outcome.
     */
    private boolean requestFocusOnChannelsGridPosition(RecyclerView source, int targetPos) {
        if (adapterRecent == null
                || targetPos < 0
                || targetPos >= adapterRecent.getItemCount()) {
            return false;
        }
        RecyclerView.ViewHolder targetVh =
                source.findViewHolderForAdapterPosition(targetPos);
        if (targetVh != null && targetVh.itemView != null) {
            View targetContainer = targetVh.itemView.findViewById(R.id.layout_card_container);
            View focusTarget = targetContainer != null ? targetContainer : targetVh.itemView;
            return focusTarget.requestFocus();
        }
        // scrollToPosition binds the target holder on the next layout pass, so the retry is posted
        // rather than run at once.
        source.scrollToPosition(targetPos);
        source.post(() -> {
            RecyclerView.ViewHolder vh = source.findViewHolderForAdapterPosition(targetPos);
            if (vh != null && vh.itemView != null) {
                View container = vh.itemView.findViewById(R.id.layout_card_container);
                View target = container != null ? container : vh.itemView;
                target.requestFocus();
            }
        });
        return true;
    }

    /**
     * A partir do hero, priorize canais, depois filmes, e por fim series.
     */
    private boolean focusHomeCarouselFromHero() {
        // Channels come first only when their section is visible and has items; the movies row is
        // checked by adapter count alone, and the series row through its section visibility.
        RecyclerView recentRow = resolveRecentRowForFocus();
        if (recentRow != null) {
            return focusFirstItem(recentRow, "hero-down-canais");
        }
        if (recyclerViewFilmes != null
                && adapterFilmes != null
                && adapterFilmes.getItemCount() > 0) {
            return focusFirstItem(recyclerViewFilmes, "hero-down-lancamentos");
        }
        RecyclerView continueRow = resolveContinueRowForFocus();
        if (continueRow != null) {
            return focusFirstItem(continueRow, "hero-down-series");
        }
        return false;
    }

    /**
     * Foca a aba selecionada do menu superior.
     */
    private boolean requestMenuFocusForCarousel() {
        if (getActivity() == null
                || getContext() == null
                || !TouchFocusUtils.isControlMode(getContext())) {
            // O menu superior só recebe foco em modo controle.
            return false;
        }

        // Only the selected tab is focused, so returning to the menu lands where the user left it.
        int menuId = resolveSelectedTopMenuId();

        View selectedMenuItem = getActivity().findViewById(menuId);

        if (selectedMenuItem != null && selectedMenuItem.requestFocus()) {
            return true;
        }

        return false;
    }

    /** Delega ao foco do menu superior. */
    private boolean requestFocusHeroOrMenu() {
        return requestMenuFocusForCarousel();
    }

    /**
     * Atualiza a cadeia de foco da home após a troca da aba do menu superior.
     */
    public void onTopMenuSelectionChanged() {
        wireHeroButtonAndMenuFocus();
    }

    /**
     * Liga o foco para baixo do menu superior ao hero ou às prateleiras da home.
     */
    private void wireHeroButtonAndMenuFocus() {
        if (getActivity() == null || !isAdded() || !isVisible() || isHidden()) {
            // Não tocar em views de fragments escondidos.
            return;
        }

        // Rows and arrows are rewired first, because the down target computed next depends on the
        // current banner readiness and row visibility.
        refreshHomeFocusChain();

        FragmentActivity activity = getActivity();

        // Every top-menu item, not only the selected one, gets the same down target, so down from
        // any tab lands in the same place.
        int[] menuIds = {
                R.id.inicio,
                R.id.ly_live,
                R.id.ly_movie,
                R.id.ly_series,
                R.id.ly_kids,
                R.id.ly_account,
                R.id.ly_setting,
                R.id.ly_update
        };

        // The Watch button when the banner is ready and it is visible and focusable; otherwise the
        // channels grid or the movies row, or NO_ID, which leaves the default focus search in
        // charge.
        int targetId = resolveHeroMenuDownFocusTarget();

        for (int menuId : menuIds) {
            View item = activity.findViewById(menuId);
            if (item != null) {
                item.setNextFocusDownId(targetId);
            }
        }

        // The hero buttons' own down links are only set when the menu points at them; otherwise
        // they keep their earlier values.
        if (btnAssistirAgora != null && targetId == R.id.btn_assistir_agora) {
            btnAssistirAgora.setNextFocusDownId(resolveHeroButtonsDownTarget());
            if (btnMinhaLista != null && btnMinhaLista.getVisibility() == View.VISIBLE) {
                btnMinhaLista.setNextFocusDownId(resolveHeroButtonsDownTarget());
            }
        }
    }

    /**
     * Mirrors the Watch-button test used in refreshHomeFocusChain and getInitialFocusView, without
     * the isEnabled check the latter adds.
     */
    private int resolveHeroMenuDownFocusTarget() {
        if (btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()) {
            return R.id.btn_assistir_agora;
        }
        return resolveHeroButtonsDownTarget();
    }

    /**
     * Abaixo dos botões: grid de canais ou a faixa da home.
     */
    private int resolveHeroButtonsDownTarget() {
        // Views are found through the activity, and each must be attached and VISIBLE by its own
        // flag; its section container is not checked.
        View recent = getActivity() != null
                ? getActivity().findViewById(R.id.recycler_recent_added)
                : null;
        if (recent != null
                && recent.isAttachedToWindow()
                && recent.getVisibility() == View.VISIBLE) {
            return R.id.recycler_recent_added;
        }
        View strip = getActivity() != null
                ? getActivity().findViewById(R.id.recycler_home_strip)
                : null;
        if (strip != null
                && strip.isAttachedToWindow()
                && strip.getVisibility() == View.VISIBLE) {
            return R.id.recycler_home_strip;
        }
        return View.NO_ID;
    }

    /**
     * Returns the first selected item in this fixed order, or the 'inicio' tab when none is
     * selected or the fragment is detached.
     */
    private int resolveSelectedTopMenuId() {
        Activity activity = getActivity();
        if (activity == null) {
            return R.id.inicio;
        }

        int[] menuIds = {
                R.id.inicio,
                R.id.ly_live,
                R.id.ly_movie,
                R.id.ly_series,
                R.id.ly_kids,
                R.id.ly_account,
                R.id.ly_setting,
                R.id.ly_update
        };

        for (int menuId : menuIds) {
            View view = activity.findViewById(menuId);
            if (view != null && view.isSelected()) {
                return menuId;
            }
        }

        return R.id.inicio;
    }

    /**
     * A row counts for focus only when its section is VISIBLE and its adapter has items; callers
     * treat null as 'skip this row'.
     */
    private RecyclerView resolveContinueRowForFocus() {
        if (sectionContinue != null
                && sectionContinue.getVisibility() == View.VISIBLE
                && recyclerViewContinue != null
                && adapterContinue != null
                && adapterContinue.getItemCount() > 0) {
            return recyclerViewContinue;
        }
        return null;
    }

    private RecyclerView resolveRecentRowForFocus() {
        if (sectionRecent != null
                && sectionRecent.getVisibility() == View.VISIBLE
                && recyclerViewRecent != null
                && adapterRecent != null
                && adapterRecent.getItemCount() > 0) {
            return recyclerViewRecent;
        }
        return null;
    }

    /**
     * Case-insensitive substring test. 'serie' already covers 'series', so 'Series', 'tv_serie'
     * and 'webseries' all count, and a null type counts as not a series.
     */
    private boolean isSeriesType(ContentItem item) {
        if (item == null) return false;
        String type = item.getType();
        if (type == null) return false;
        String normalizedType = type.toLowerCase();
        return normalizedType.contains("series") || normalizedType.contains("serie");
    }

    /**
     * Verifica se o item tem um backdrop http válido.
     */
    private boolean hasValidBackdrop(ContentItem item) {
        if (item == null) return false;
        String backdrop = item.getBackdropUrl();
        // The text 'null' or 'NULL' counts as missing, and only values starting with 'http' pass,
        // which includes https.
        return !TextUtils.isEmpty(backdrop)
                && !backdrop.equals("null")
                && !backdrop.equals("NULL")
                && backdrop.startsWith("http");
    }

    /**
     * Verifica se o item tem uma imagem exibível no hero banner.
     */
    private boolean hasValidBannerImage(ContentItem item) {
        return HomeHeroLogoUtils.hasHeroDisplayImage(item);
    }

    private boolean hasValidHeroLogo(ContentItem item) {
        return HomeHeroLogoUtils.hasValidHeroLogo(item);
    }

    private List<ContentItem> buildBannerItems(List<ContentItem> dashboardMovies,
                                               List<ContentItem> dashboardSeries) {
        return HomeHeroLogoUtils.buildBannerItemsWithStylizedTitle(dashboardMovies, dashboardSeries);
    }

    /**
     * Concatenates every known source (preloaded featured lists, the current hero catalog, the
     * given pools, the extended movie pool and the applied top lists) without removing duplicates,
     * then sorts newest first. Duplicate removal is left to buildBalancedHeroCatalog, which keeps
     * the first copy after sorting.
     */
    private List<ContentItem> buildHomeHeroCatalogPool(List<ContentItem> dashboardMovies,
                                                       List<ContentItem> dashboardSeries) {
        List<ContentItem> pool = new ArrayList<>();
        Context ctx = getContext();
        if (ctx != null) {
            List<ContentItem> featuredMovies = FeaturedContentPreloader.getFeaturedMovies(ctx);
            List<ContentItem> featuredSeries = FeaturedContentPreloader.getFeaturedSeries(ctx);
            if (featuredMovies != null && !featuredMovies.isEmpty()) {
                pool.addAll(featuredMovies);
            }
            if (featuredSeries != null && !featuredSeries.isEmpty()) {
                pool.addAll(featuredSeries);
            }
        }
        // Including the existing catalog keeps items enriched in earlier rounds in the pool, even
        // when the new pools do not contain them.
        if (homeHeroCatalog != null && !homeHeroCatalog.isEmpty()) {
            pool.addAll(homeHeroCatalog);
        }
        if (dashboardMovies != null) {
            pool.addAll(dashboardMovies);
        }
        if (dashboardSeries != null) {
            pool.addAll(dashboardSeries);
        }
        if (homeMoviesExtended != null && !homeMoviesExtended.isEmpty()) {
            pool.addAll(homeMoviesExtended);
        }
        if (lastAppliedTopMovies != null && !lastAppliedTopMovies.isEmpty()) {
            pool.addAll(lastAppliedTopMovies);
        }
        if (lastAppliedTopSeries != null && !lastAppliedTopSeries.isEmpty()) {
            pool.addAll(lastAppliedTopSeries);
        }
        // The comparator compares b before a, so larger recency keys come first. Collections.sort
        // is stable, so items with equal keys keep their source order.
        Collections.sort(pool, (a, b) ->
                Long.compare(getRecentSortKey(b), getRecentSortKey(a)));
        return pool;
    }

    /**
     * Reconstrói o catálogo do hero; sem allowShrink, um catálogo menor é descartado.
     */
    private void rebuildHomeHeroCatalog(List<ContentItem> dashboardMovies,
                                        List<ContentItem> dashboardSeries,
                                        boolean allowShrink) {
        List<ContentItem> pool = buildHomeHeroCatalogPool(dashboardMovies, dashboardSeries);
        List<ContentItem> next = buildBalancedHeroCatalog(pool);
        int previousSize = homeHeroCatalog != null ? homeHeroCatalog.size() : 0;
        // Example: with a 10-item catalog, a merge that yields 7 items is dropped, while a reset
        // (allowShrink true) accepts it.
        if (!allowShrink && next.size() < previousSize) {
            return;
        }
        homeHeroCatalog = new ArrayList<>(next);
        // The rotation list is derived from the catalog and rows, so it is resynced every time the
        // catalog object is replaced.
        syncBannerRotationListFromPartition();
        HomeStylizedTitleGate.logCatalogStats("rebuildHomeHeroCatalog", pool, homeHeroCatalog);
        int movies = countStylizedHeroByType(false);
        int series = countStylizedHeroByType(true);
        Log.d("HomeFragment", "HOME_HERO_CATALOG size=" + homeHeroCatalog.size()
                + " movies=" + movies
                + " series=" + series
                + " allowShrink=" + allowShrink);
    }

    /**
     * Sequencia alternada filme/serie para o hero nao cair em um unico tipo.
     */
    private List<ContentItem> buildBalancedHeroCatalog(List<ContentItem> pool) {
        // Up to 24 items per type, so the catalog holds at most 48.
        final int maxPerLane = 24;
        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (pool != null) {
            for (ContentItem item : pool) {
                // Items must pass the hero stylized-title gate and not be too old for the home;
                // among duplicates, the first copy in pool order wins.
                if (HomeStylizedTitleGate.canShowInHomeHero(item)
                        && !HomeContentPolicy.isTooOldForHome(item)) {
                    String key = stableKey(item);
                    // Items with neither an id nor a title have no key and are skipped.
                    if (key == null || !seen.add(key)) {
                        continue;
                    }
                    if (isSeriesType(item)) {
                        if (series.size() < maxPerLane) {
                            series.add(item);
                        }
                    } else if (movies.size() < maxPerLane) {
                        movies.add(item);
                    }
                }
            }
        }
        List<ContentItem> out = new ArrayList<>(movies.size() + series.size());
        int i = 0;
        int j = 0;
        // Interleaves movie, series, movie and so on; when one type runs out, the rest of the
        // other follows. For example, movies A, B, C and series X give A, X, B, C.
        while (i < movies.size() || j < series.size()) {
            if (i < movies.size()) {
                out.add(movies.get(i++));
            }
            if (j < series.size()) {
                out.add(series.get(j++));
            }
        }
        return out;
    }

    private int countStylizedHeroByType(boolean wantSeries) {
        int count = 0;
        if (homeHeroCatalog == null || homeHeroCatalog.isEmpty()) {
            return 0;
        }
        for (ContentItem item : homeHeroCatalog) {
            if (item != null
                    && HomeStylizedTitleGate.canShowInHomeHero(item)
                    && isSeriesType(item) == wantSeries) {
                count++;
            }
        }
        return count;
    }

    /**
     * True while either type has fewer than two hero-eligible items in the catalog, which is the
     * size of each row.
     */
    private boolean heroRowsNeedMoreEnrich() {
        return countStylizedHeroByType(false) < 2 || countStylizedHeroByType(true) < 2;
    }

    /**
     * Builds the banner list of at most four: gated items from the movie row, then the series row;
     * if none passed, titled row items without the gate; then gated catalog items to fill up to
     * four. One seen set spans all three steps, so no item appears twice.
     */
    private void syncBannerRotationListFromPartition() {
        HomeRowPartition rows = resolveHomeRowPartition();
        List<ContentItem> dest = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        appendBannerRotationItems(dest, rows.launch, seen);
        appendBannerRotationItems(dest, rows.seriesPopular, seen);

        // The bootstrap step admits row items that fail the banner gate, so the banner is not
        // empty before any enrichment completes.
        if (dest.isEmpty()) {
            appendBannerBootstrapItems(dest, rows.launch, seen);
            appendBannerBootstrapItems(dest, rows.seriesPopular, seen);
        }

        if (dest.size() < 4 && homeHeroCatalog != null) {
            for (ContentItem item : homeHeroCatalog) {
                if (dest.size() >= 4) {
                    break;
                }
                if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                    String key = stableKey(item);
                    if (key != null && seen.add(key)) {
                        dest.add(item);
                    }
                }
            }
        }

        destaquesList.clear();
        destaquesList.addAll(dest);
        // Keeps the rotation index in range after the list shrinks; for example, index 3 with a
        // new size of 2 resets to 0.
        if (destaqueIndex >= destaquesList.size()) {
            destaqueIndex = 0;
        }
        Log.d("HomeFragment", "HOME_BANNER_ROTATION items=" + destaquesList.size()
                + " catalog=" + (homeHeroCatalog != null ? homeHeroCatalog.size() : 0));
        // Backdrops for the new list are requested into Glide's cache now, so later rotation does
        // not start each image from the network.
        preloadHeroBackdrops();
    }

    /**
     * Adds gated items in source order until four are present; the shared seen set prevents
     * repeats across rows and the catalog fill-up.
     */
    private void appendBannerRotationItems(List<ContentItem> dest,
                                           List<ContentItem> source,
                                           Set<String> seen) {
        if (source == null || dest == null) {
            return;
        }
        for (ContentItem item : source) {
            if (dest.size() >= 4) {
                return;
            }
            if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                String key = stableKey(item);
                if (key != null && seen.add(key)) {
                    dest.add(item);
                }
            }
        }
    }

    /**
     * Adiciona ao bootstrap do banner itens com título, sem repetir chaves, até 4 itens.
     */
    private void appendBannerBootstrapItems(
            List<ContentItem> target,
            List<ContentItem> source,
            Set<String> seen
    ) {
        // Unlike the rotation step, no gate is checked; any item with a non-empty title and an
        // unseen key qualifies.
        if (source == null || target == null) return;
        for (ContentItem item : source) {
            if (target.size() >= 4) return;
            if (item == null) continue;
            if (TextUtils.isEmpty(item.getTitle())) continue;
            String key = stableKey(item);
            if (key == null || !seen.add(key)) continue;
            target.add(item);
        }
    }

    /**
     * Reset accepts a smaller catalog; fresh loads (applyHomeMinimum, showDataImmediately,
     * updateListsAndHighlight) use it.
     */
    private void resetHomeHeroCatalog(List<ContentItem> moviesPool, List<ContentItem> seriesPool) {
        rebuildHomeHeroCatalog(moviesPool, seriesPool, true);
    }

    /**
     * Merge refuses a smaller catalog; the debounced enrichment refresh uses it so a partial pool
     * cannot drop items already shown.
     */
    private void mergeHomeHeroCatalog(List<ContentItem> moviesPool, List<ContentItem> seriesPool) {
        rebuildHomeHeroCatalog(moviesPool, seriesPool, false);
    }

    /**
     * Takes the first two gated movies and the first two gated series from the catalog in its
     * alternating order; highlights stays empty here, and channels are added by the callers.
     */
    private HomeRowPartition partitionHeroCatalogForRows() {
        HomeRowPartition out = new HomeRowPartition();
        if (homeHeroCatalog == null || homeHeroCatalog.isEmpty()) {
            return out;
        }
        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ContentItem item : homeHeroCatalog) {
            if (item == null) continue;
            if (!HomeStylizedTitleGate.canShowInHomeHero(item)) continue;
            String key = stableKey(item);
            if (key == null || !seen.add(key)) continue;
            if (isSeriesType(item)) {
                series.add(item);
            } else {
                movies.add(item);
            }
        }
        for (int i = 0; i < movies.size() && out.launch.size() < 2; i++) {
            out.launch.add(movies.get(i));
        }
        for (int i = 0; i < series.size() && out.seriesPopular.size() < 2; i++) {
            out.seriesPopular.add(series.get(i));
        }
        Log.d("HomeFragment", "HOME_ROW_PARTITION launch=" + out.launch.size()
                + " series=" + out.seriesPopular.size()
                + " channels=" + out.highlights.size()
                + " catalog=" + homeHeroCatalog.size()
                + " moviesHero=" + movies.size()
                + " seriesHero=" + series.size());
        return out;
    }

    /**
     * Recompõe filas a partir das listas já aplicadas na UI.
     */
    private HomeRowPartition partitionHomeRowsFromRecentLists() {
        HomeRowPartition out = new HomeRowPartition();
        List<ContentItem> movies = lastAppliedTopMovies != null
                ? lastAppliedTopMovies
                : new ArrayList<>();
        List<ContentItem> series = lastAppliedTopSeries != null
                ? lastAppliedTopSeries
                : new ArrayList<>();

        // Only items with an http poster and the right type qualify. For example, a top list whose
        // first movie lacks a poster contributes its second and third movies.
        appendDistinctMovies(movies, out.launch, new HashSet<>(), 2);
        appendDistinctSeries(series, out.seriesPopular, new HashSet<>(), 2);

        // Channels come from the favourites helper, not from the catalog.
        out.highlights.addAll(pickHomeFavoriteChannels());

        return out;
    }

    /**
     * Applied top lists come first and the hero catalog fills any gap up to two per row; both
     * sides are compared by stableKey, so the same item is not added twice.
     */
    private HomeRowPartition resolveHomeRowPartition() {
        HomeRowPartition out = partitionHomeRowsFromRecentLists();
        HomeRowPartition heroPart = partitionHeroCatalogForRows();
        fillPartitionFromHero(out.launch, heroPart.launch, 2);
        fillPartitionFromHero(out.seriesPopular, heroPart.seriesPopular, 2);
        if (out.highlights.isEmpty()) {
            out.highlights.addAll(pickHomeFavoriteChannels());
        }
        return out;
    }

    /**
     * Returns at most four channels, or an empty list when there is no context.
     */
    private List<ContentItem> pickHomeFavoriteChannels() {
        Context ctx = getContext();
        if (ctx == null) {
            return new ArrayList<>();
        }
        return HomeFavoriteChannelsHelper.pickForHome(ctx, 4, homeChannelsPrefetchPool);
    }

    /**
     * A null or empty prefetch result keeps the previous pool but still re-renders all three rows.
     */
    private void applyHomeFavoriteChannelsFromPrefetch(List<ContentItem> channels) {
        if (channels != null && !channels.isEmpty()) {
            homeChannelsPrefetchPool = new ArrayList<>(channels);
        }
        rebuildHomeMainStripAndRecent();
        List<ContentItem> picked = pickHomeFavoriteChannels();
        Log.d("HomeFragment", "HOME_CHANNELS_ROW applied=" + picked.size()
                + " prefetchPool="
                + (homeChannelsPrefetchPool != null ? homeChannelsPrefetchPool.size() : 0));
    }

    /**
     * Tops up target to cap without repeats. For example, target [A], hero list [A, B, C] and cap
     * 2 give [A, B]; a target already at cap is left alone.
     */
    private void fillPartitionFromHero(
            List<ContentItem> target,
            List<ContentItem> fromHero,
            int cap
    ) {
        if (target == null || fromHero == null || target.size() >= cap) return;
        Set<String> used = new HashSet<>();
        for (ContentItem item : target) {
            String key = stableKey(item);
            if (key != null) used.add(key);
        }
        for (ContentItem item : fromHero) {
            if (target.size() >= cap) break;
            String key = stableKey(item);
            if (key != null && used.add(key)) {
                target.add(item);
            }
        }
    }

    /**
     * Renders the rows first, then rebuilds the rotation list from the same partition. When
     * forced, or before any banner was shown, the first candidate is put up
     * (ensureInitialBannerWithoutFocus may keep a good current item). Rotation starts only with
     * more than one gated item and no row focused.
     */
    private void applyHomeHeroUiAfterCatalogUpdate(boolean forcePrimaryBanner) {
        rebuildHomeMainStripAndRecent();
        syncBannerRotationListFromPartition();
        if (forcePrimaryBanner || !hasInitialDestaque) {
            if (!destaquesList.isEmpty()) {
                ensureInitialBannerWithoutFocus();
            }
        }
        if (!isUserNavigatingCarousel()
                && countBannerReadyItems() > 1
                && !bannerAutoRotateActive) {
            startBannerAutoRotate();
        }
    }

    private int countBannerReadyItems() {
        if (destaquesList == null || destaquesList.isEmpty()) return 0;
        int n = 0;
        for (ContentItem item : destaquesList) {
            if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Debounces catalog merges for 400 ms. Each call overwrites the pending pools, so a burst of
     * three calls merges only the last pair.
     */
    private void scheduleHomeHeroUiRefresh(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        pendingHeroMoviesPool = moviesPool;
        pendingHeroSeriesPool = seriesPool;
        // The runnable is created once and reused, so removeCallbacks can find and cancel the
        // earlier post.
        if (pendingHeroUiRefreshRunnable == null) {
            pendingHeroUiRefreshRunnable = () -> {
                pendingHeroUiRefreshRunnable = null;
                // A detached fragment skips the merge but leaves the pools in place for the next
                // call.
                if (!isAdded()) return;
                mergeHomeHeroCatalog(pendingHeroMoviesPool, pendingHeroSeriesPool);
                applyHomeHeroUiAfterCatalogUpdate(false);
            };
        }
        destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
        destaqueHandler.postDelayed(pendingHeroUiRefreshRunnable, 400L);
    }

    /** Agenda a atualização do catálogo e da UI em lote curto. */
    private void onHomeHeroCatalogUpdated(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        scheduleHomeHeroUiRefresh(moviesPool, seriesPool);
    }

    /**
     * Starts one TMDB lookup per candidate still lacking a hero logo, up to four. A successful
     * lookup writes TMDB data into the shared item object in place. When the counter reaches zero,
     * a single debounced catalog refresh follows.
     */
    private void enrichBannerLogosFromPool(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        // Proceeds when the fragment is added or a context is still present.
        if (tmdbService == null || (!isAdded() && getContext() == null)) return;

        final List<ContentItem> moviesRef = moviesPool;
        final List<ContentItem> seriesRef = seriesPool;
        final List<ContentItem> candidates = buildHeroEnrichCandidateList(moviesPool, seriesPool);
        if (candidates.isEmpty()) return;

        // remaining counts outstanding callbacks; started tells whether any request went out at
        // all.
        final AtomicInteger remaining = new AtomicInteger(0);
        final AtomicInteger started = new AtomicInteger(0);
        for (final ContentItem item : candidates) {
            if (item == null || hasValidHeroLogo(item)) continue;
            started.incrementAndGet();
            remaining.incrementAndGet();
            final ContentItem base = item;
            boolean isMovieHint = !isSeriesType(base);
            fetchTmdbDataForListItem(base, isMovieHint, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    // Whatever thread the callback arrives on, this only mutates the item; view
                    // work is posted to the main thread by finishHeroEnrichRequest.
                    applyTmdbDataToItem(base, tmdbItem);
                    finishHeroEnrichRequest(remaining, moviesRef, seriesRef);
                }

                @Override
                public void onError(String error) {
                    finishHeroEnrichRequest(remaining, moviesRef, seriesRef);
                }
            });
        }

        // With nothing to fetch, the refresh is scheduled directly, so the caller still gets one
        // catalog update.
        if (started.get() == 0) {
            scheduleHomeHeroUiRefresh(moviesRef, seriesRef);
        }
    }

    /**
     * Candidates in priority order: items already in the rows first, then (only when fewer than
     * four) filtered movie and series pools; the result is capped at four.
     */
    private List<ContentItem> buildHeroEnrichCandidateList(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        List<ContentItem> ordered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        HomeRowPartition partition = resolveHomeRowPartition();
        addHeroEnrichCandidatesFromList(ordered, partition.launch, seen);
        addHeroEnrichCandidatesFromList(ordered, partition.seriesPopular, seen);
        if (ordered.size() < 4) {
            List<ContentItem> filteredMovies = HomeContentPolicy.filterForHome(
                    moviesPool != null ? moviesPool : new ArrayList<>(),
                    2,
                    80
            );
            List<ContentItem> filteredSeries = HomeContentPolicy.filterForHome(
                    seriesPool != null ? seriesPool : new ArrayList<>(),
                    2,
                    80
            );
            addHeroEnrichCandidatesFromList(ordered, filteredMovies, seen);
            addHeroEnrichCandidatesFromList(ordered, filteredSeries, seen);
        }
        // Trims to four in the order built above, so row items always win over pool items.
        if (ordered.size() > 4) {
            return new ArrayList<>(ordered.subList(0, 4));
        }
        return ordered;
    }

    /**
     * Skips items that already have a logo, and items too old for the home unless their category
     * is curated.
     */
    private void addHeroEnrichCandidatesFromList(
            List<ContentItem> ordered,
            List<ContentItem> source,
            Set<String> seen
    ) {
        if (source == null || ordered.size() >= 4) return;
        for (ContentItem item : source) {
            if (ordered.size() >= 4) return;
            if (item == null || hasValidHeroLogo(item)) continue;
            if (!HomeCategorySelector.isCuratedCategory(item)
                    && HomeContentPolicy.isTooOldForHome(item)) continue;
            String key = stableKey(item);
            if (key != null && seen.add(key)) {
                ordered.add(item);
            }
        }
    }

    /**
     * Only the callback that brings the counter to zero continues. If either row still lacks two
     * gated items, another round starts, up to three in total; clearing the started flag is what
     * lets maybeStartHeroLogoEnrich run again.
     */
    private void finishHeroEnrichRequest(
            AtomicInteger remaining,
            List<ContentItem> moviesRef,
            List<ContentItem> seriesRef
    ) {
        if (remaining.decrementAndGet() > 0) return;
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            onHomeHeroCatalogUpdated(moviesRef, seriesRef);
            if (heroRowsNeedMoreEnrich()
                    && heroLogoEnrichRound < 3) {
                highlightsLogoEnrichStarted = false;
                maybeStartHeroLogoEnrich(moviesRef, seriesRef);
            }
        });
    }

    /**
     * Walks forward circularly to the next gated item. For example, size 4, current 2 and only
     * index 0 gated checks 3, then 0, and returns 0. With no gated item it returns current.
     */
    private int nextDestaqueIndexForBanner(int current) {
        if (destaquesList == null || destaquesList.isEmpty()) return 0;
        int size = destaquesList.size();
        for (int step = 1; step <= size; step++) {
            int next = (current + step) % size;
            ContentItem candidate = destaquesList.get(next);
            if (candidate != null && HomeStylizedTitleGate.canShowInHomeBanner(candidate)) {
                return next;
            }
        }
        return current;
    }

    /**
     * Prioriza o primeiro destaque apto ao banner; senão, o primeiro com pôster ou o primeiro
     * da lista; senão, as filas de filmes e séries.
     */
    private ContentItem firstDestaqueForBanner() {
        if (destaquesList != null && !destaquesList.isEmpty()) {
            for (ContentItem item : destaquesList) {
                if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                    return item;
                }
            }
            for (ContentItem item : destaquesList) {
                if (item != null && hasValidPoster(item)) return item;
            }
            if (destaquesList.get(0) != null) return destaquesList.get(0);
        }
        // Used when the rotation list is empty, so a banner can still show the first row item.
        HomeRowPartition partition = resolveHomeRowPartition();
        if (!partition.launch.isEmpty()) return partition.launch.get(0);
        if (!partition.seriesPopular.isEmpty()) return partition.seriesPopular.get(0);
        return null;
    }

    /**
     * Needs both a valid logo and a displayable image; it picks the replacement when the current
     * banner item fails the gate.
     */
    private ContentItem firstDestaqueWithHeroLogo() {
        if (destaquesList == null || destaquesList.isEmpty()) return null;
        for (ContentItem item : destaquesList) {
            if (item != null && hasValidHeroLogo(item) && hasValidBannerImage(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The regular poster is checked before the server poster; either passing is enough.
     */
    private boolean hasValidPoster(ContentItem item) {
        if (item == null) return false;
        if (isValidImageUrlCheck(item.getPosterUrl())) return true;
        return isValidImageUrlCheck(item.getServerPosterUrl());
    }

    private boolean isValidImageUrlCheck(String value) {
        return !TextUtils.isEmpty(value)
                && !value.equals("null")
                && !value.equals("NULL")
                && value.startsWith("http");
    }

    /**
     * Adds up to limit movies with posters and unseen keys; it updates seen, so callers can share
     * one set across several calls.
     */
    private void appendDistinctMovies(List<ContentItem> src, List<ContentItem> out, Set<String> seen, int limit) {
        int added = 0;
        for (ContentItem item : src) {
            if (item == null || isSeriesType(item) || !hasValidPoster(item)) continue;
            String key = stableKey(item);
            if (key == null || seen.contains(key)) continue;
            seen.add(key);
            out.add(item);
            if (++added >= limit) break;
        }
    }

    private void appendDistinctSeries(List<ContentItem> src, List<ContentItem> out, Set<String> seen, int limit) {
        int added = 0;
        for (ContentItem item : src) {
            if (item == null || !isSeriesType(item) || !hasValidPoster(item)) continue;
            String key = stableKey(item);
            if (key == null || seen.contains(key)) continue;
            seen.add(key);
            out.add(item);
            if (++added >= limit) break;
        }
    }

    private long getRecentSortKey(ContentItem item) {
        return HomeContentPolicy.recentSortKey(item);
    }

    /** Linha 1: filmes. Linha 2: séries. Linha 3: canais (Recentes no layout). */
    private void rebuildHomeMainStripAndRecent() {
        // A null adapterFilmes means the views are not set up yet, so nothing is rendered.
        if (adapterFilmes == null) return;
        HomeRowPartition partition = resolveHomeRowPartition();

        // The partition lists are built fresh for this call, so handing them to updateList does
        // not share them with other state.
        adapterFilmes.updateList(partition.launch);
        if (adapterContinue != null) {
            adapterContinue.updateList(partition.seriesPopular);
        }
        if (adapterRecent != null) {
            adapterRecent.updateList(partition.highlights);
        }
        Log.d("HomeFragment", "HOME_ROW_RENDER launch=" + partition.launch.size()
                + " series=" + partition.seriesPopular.size()
                + " highlights=" + partition.highlights.size());

        // Visibility and focus wiring depend on the new adapter counts, so they run after the
        // updates.
        applyHomePresentationVisibility(partition);
        refreshHomeFocusChain();
        refreshContinueSectionVisibility();
        if (sectionRecent != null) {
            // A 3ª linha só aparece quando a apresentação da Home está pronta e há itens.
            boolean show = isHomePresentationReady(partition)
                    && adapterRecent != null
                    && adapterRecent.getItemCount() > 0;
            // The channels section needs the full presentation gate, not just a non-empty adapter.
            sectionRecent.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Consulta o {@link HomePresentationGate} com os tamanhos das filas. */
    private boolean isHomePresentationReady(HomeRowPartition partition) {
        if (partition == null) return false;
        return HomePresentationGate.isRowPartitionReady(
                partition.launch.size(),
                partition.seriesPopular.size(),
                partition.highlights.size()
        );
    }

    private boolean isHomePresentationReady() {
        return isHomePresentationReady(resolveHomeRowPartition());
    }

    /**
     * Mostra os carrosséis quando há ao menos uma fila com itens; senão mantém o loading
     * e inicia a recuperação.
     */
    private void applyHomePresentationVisibility(HomeRowPartition partition) {
        // A null partition is resolved here, so callers may pass null to mean 'current state'.
        if (partition == null) {
            partition = resolveHomeRowPartition();
        }
        boolean fullyReady = isHomePresentationReady(partition);
        boolean partiallyReady = partition.launch.size() > 0
                || partition.seriesPopular.size() > 0
                || partition.highlights.size() > 0;
        // Any non-empty row is enough to show content. For example, two movies with no series and
        // no channels shows the home but logs PARTIAL.
        boolean show = fullyReady || partiallyReady;
        // Once the full gate has passed, later fully-ready calls skip the view updates and the
        // log.
        if (fullyReady && homePresentationShown) return;
        if (fullyReady) {
            homePresentationShown = true;
            MigrationFlags.log("HOME_PRESENTATION_READY"
                    + " launch=" + partition.launch.size()
                    + " series=" + partition.seriesPopular.size()
                    + " highlights=" + partition.highlights.size());
        } else if (partiallyReady) {
            MigrationFlags.log("HOME_PRESENTATION_PARTIAL"
                    + " launch=" + partition.launch.size()
                    + " series=" + partition.seriesPopular.size()
                    + " highlights=" + partition.highlights.size());
        }
        if (homeFrontContent != null) {
            homeFrontContent.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        ImageView hero = heroBackdropLoadTarget();
        if (hero != null) {
            hero.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (homeGlobalScrim != null) {
            homeGlobalScrim.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // The loading overlay is the inverse of content visibility.
        showLoadingOverlay(!show);
        // Nothing to show starts recovery polling, or restarts it with a fresh attempt count.
        if (!show && getContext() != null) {
            startHomeRecoveryPolling(getContext().getApplicationContext());
        }
    }

    /** Atualiza só a fila de canais. */
    private void rebuildRecentMoviesRow() {
        if (adapterRecent != null) {
            adapterRecent.updateList(pickHomeFavoriteChannels());
        }
    }

    /**
     * Skips when both rows already have two gated items and the catalog holds at least four;
     * otherwise starts one enrichment round unless one is already running.
     */
    private void maybeStartHeroLogoEnrich(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        if (!heroRowsNeedMoreEnrich()
                && homeHeroCatalog != null
                && homeHeroCatalog.size() >= 4) {
            return;
        }
        if (highlightsLogoEnrichStarted) return;
        highlightsLogoEnrichStarted = true;
        // The round is counted when it starts, so the three-round cap includes rounds still in
        // flight.
        heroLogoEnrichRound++;
        enrichBannerLogosFromPool(moviesPool, seriesPool);
    }

    private void refreshContinueSectionVisibility() {
        if (sectionContinue == null) return;
        boolean show = adapterContinue != null && adapterContinue.getItemCount() > 0;
        sectionContinue.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Item the banner currently shows. Enrichment callbacks mutate it in place, and the same
     * object may also sit in destaquesList, the catalog and a row adapter.
     */
    private ContentItem currentDestaque;
    /** Pacote leve da tela inicial carregado do Room quando disponível. */
    private static final class HomeRoomData {
        /**
         * Either list may be empty or null; tryLoadHomeFromRoom returns null instead of an
         * instance when both are.
         */
        final List<ContentItem> movies;
        final List<ContentItem> series;

        HomeRoomData(List<ContentItem> movies, List<ContentItem> series) {
            this.movies = movies;
            this.series = series;
        }
    }

    /**
     * Assigns explicit neighbours by id. Up from each row goes to its section arrow when that
     * arrow exists, otherwise to the Watch button if ready, otherwise to the selected menu tab;
     * left from the channels row goes to that tab.
     */
    private void refreshHomeFocusChain() {
        if (getActivity() == null) return;

        int defaultFocusTarget = resolveSelectedTopMenuId();
        int highlightTarget = btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()
                ? R.id.btn_assistir_agora
                : defaultFocusTarget;

        int upFromRecent = btnNavDestaques != null ? R.id.btn_nav_destaques : highlightTarget;
        int upFromFilmes = btnNavLancamentos != null ? R.id.btn_nav_lancamentos : highlightTarget;
        int upFromSeries = btnNavSeries != null ? R.id.btn_nav_series : highlightTarget;

        if (recyclerViewRecent != null) {
            recyclerViewRecent.setNextFocusUpId(upFromRecent);
            // Right from channels leads to movies and right from movies to series; series has no
            // right neighbour, so focus stops there.
            recyclerViewRecent.setNextFocusLeftId(defaultFocusTarget);
            recyclerViewRecent.setNextFocusRightId(R.id.recycler_home_strip);
        }

        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setNextFocusUpId(upFromFilmes);
            recyclerViewFilmes.setNextFocusLeftId(R.id.recycler_recent_added);
            recyclerViewFilmes.setNextFocusRightId(R.id.recycler_continue);
        }

        if (recyclerViewContinue != null) {
            recyclerViewContinue.setNextFocusUpId(upFromSeries);
            recyclerViewContinue.setNextFocusLeftId(R.id.recycler_home_strip);
            recyclerViewContinue.setNextFocusRightId(View.NO_ID);
        }

        // The three arrows form their own left-right chain (channels arrow, launch arrow, series
        // arrow), and each points down to its row.
        if (btnNavDestaques != null) {
            btnNavDestaques.setNextFocusUpId(highlightTarget);
            btnNavDestaques.setNextFocusDownId(R.id.recycler_recent_added);
            btnNavDestaques.setNextFocusRightId(R.id.btn_nav_lancamentos);
            btnNavDestaques.setNextFocusLeftId(defaultFocusTarget);
        }

        if (btnNavLancamentos != null) {
            btnNavLancamentos.setNextFocusUpId(highlightTarget);
            btnNavLancamentos.setNextFocusDownId(R.id.recycler_home_strip);
            btnNavLancamentos.setNextFocusRightId(R.id.btn_nav_series);
            btnNavLancamentos.setNextFocusLeftId(R.id.btn_nav_destaques);
        }

        if (btnNavSeries != null) {
            btnNavSeries.setNextFocusUpId(highlightTarget);
            btnNavSeries.setNextFocusDownId(R.id.recycler_continue);
            btnNavSeries.setNextFocusRightId(R.id.recycler_continue);
            btnNavSeries.setNextFocusLeftId(R.id.btn_nav_lancamentos);
        }
    }

    private boolean isLargeScreen() {
        return reflectionCache.isLargeScreen(requireContext());
    }

    /**
     * The banner can be clicked or tapped but never takes D-pad focus; clicks act on whichever
     * item currently shows.
     */
    private void setupDestaqueClick() {
        if (heroContainer != null) {
            // heroContainer clicável mas não focável
            heroContainer.setClickable(true);
            heroContainer.setFocusable(false); // ← NÃO FOCÁVEL!
            heroContainer.setFocusableInTouchMode(false);

            // The click goes through playContentItem: exact 'movie' or 'series' types open
            // details, and other types with a URL start the player.
            heroContainer.setOnClickListener(v -> {
                if (currentDestaque != null) {
                    Log.d("HomeFragment", "CLICK_TRACE screen=home_hero itemType=" + currentDestaque.getType()
                            + " itemId=" + currentDestaque.getId()
                            + " target=" + ("movie".equals(currentDestaque.getType())
                            ? "MovieDetailsActivity"
                            : ("series".equals(currentDestaque.getType())
                            ? "SeriesDetailsActivity"
                            : "unknown")));
                    Log.d("HomeFragment", "▶️ Banner hero clicado - abrindo detalhes de: " + currentDestaque.getTitle());
                    playContentItem(currentDestaque);
                }
            });

            Log.d("HomeFragment", "✅ Banner hero configurado como clicável (sem foco)");
        } else {
            Log.e("HomeFragment", "❌ heroContainer não encontrado no layout");
        }
    }

    private boolean hasRenderedHomeRows() {
        return isHomePresentationReady();
    }

    /**
     * Listens on the local broadcast for domain sync completion; only MOVIES and SERIES trigger a
     * Room reload, and repeated registration is ignored.
     */
    private void registerSyncReceiver() {
        if (syncCompleteReceiver != null || getContext() == null) {
            return;
        }
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isAdded() || intent == null) {
                    return;
                }
                String domain = intent.getStringExtra("domain");
                if (!("MOVIES".equals(domain) || "SERIES".equals(domain))) {
                    return;
                }

                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                // Until the home is presentable every broadcast reloads; afterwards reloads are
                // limited to one per 5 s.
                boolean needsRefresh = !isHomePresentationReady();
                boolean throttled = !needsRefresh
                        && now - lastSyncRefreshMs < 5000;
                if (throttled) {
                    return;
                }

                // The timestamp only advances when a reload actually runs, so dropped broadcasts
                // do not extend the window.
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;
                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Home domain=" + domain
                        + " items=" + itemsCount
                        + " needsRefresh=" + needsRefresh);
                refreshHomeFromRoomAsync();
            }
        };
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    /**
     * Errors from unregistering are ignored, and the field is cleared so a later register can run
     * again.
     */
    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver == null || getContext() == null) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteReceiver);
        } catch (Exception ignored) {
        }
        syncCompleteReceiver = null;
    }

    private void registerFavoritesChangedReceiver() {
        if (favoritesChangedReceiver != null || getContext() == null) {
            return;
        }
        favoritesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the channels row is refreshed; the banner and the other rows are left
                // unchanged.
                if (!isAdded() || adapterRecent == null) {
                    return;
                }
                List<ContentItem> favoriteChannels = pickHomeFavoriteChannels();
                adapterRecent.updateList(favoriteChannels);
                Log.d("HomeFragment", "HOME_CHANNELS_ROW favorites_changed applied=" + favoriteChannels.size());
            }
        };
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(favoritesChangedReceiver,
                        new IntentFilter("com.dalnero.fusion.ACTION_FAVORITES_CHANGED"));
    }

    private void unregisterFavoritesChangedReceiver() {
        if (favoritesChangedReceiver == null || getContext() == null) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesChangedReceiver);
        } catch (Exception ignored) {
        }
        favoritesChangedReceiver = null;
    }

    /**
     * Lighter reload used by the deferred refresh. It reads Room off the main thread and applies
     * only when something came back, without resetting state or showing the overlay.
     */
    private void loadContentFromCache() {
        // Garantir que backgroundExecutor está inicializado
        try {
            // Recreates the pool when onDestroyView shut it down.
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
            }
        } catch (Exception e) {
            // Ignora erro
        }

        final android.content.Context ctx = getContext();
        final Activity act = getActivity();
        // Context and activity are captured before the background hop, so the task does not call
        // getContext after detach.
        if (ctx == null || act == null) return;

        backgroundExecutor.execute(() -> {
            try {
                final HomeRoomData roomData = tryLoadHomeFromRoom(ctx.getApplicationContext());
                final List<ContentItem> filmesFromRoom = roomData != null ? roomData.movies : new ArrayList<>();
                final List<ContentItem> seriesFromRoom = roomData != null ? roomData.series : new ArrayList<>();
                List<ContentItem> allMovies = filmesFromRoom;
                List<ContentItem> allSeries = seriesFromRoom;

                act.runOnUiThread(() -> {
                    if (!isAdded()) return;

                    if (!allMovies.isEmpty() || !allSeries.isEmpty()) {
                        applyHomeMinimum(allMovies, allSeries);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("HomeFragment", "Erro ao carregar cache mínimo da Home", e);
            }
        });
    }

    /**
     * Central apply step for a fresh Room pool, on the main thread. Order: extended movie pool,
     * picks, catalog reset, top lists, banner reset to index 0 with a forced first item, logo
     * enrichment, recovery if still not presentable, a background sync request, and finally a
     * one-time channel prefetch.
     */
    private void applyHomeMinimum(List<ContentItem> filmesFonte, List<ContentItem> seriesFonte) {
        List<ContentItem> moviesPool = filmesFonte != null
                ? new ArrayList<>(filmesFonte)
                : new ArrayList<>();
        List<ContentItem> seriesPool = seriesFonte != null
                ? new ArrayList<>(seriesFonte)
                : new ArrayList<>();

        // Keeps up to 80 distinct non-adult movies for the hero catalog pool.
        List<ContentItem> moviesExtended = dedupAndLimit(removeAdultItems(moviesPool), 80);
        homeMoviesExtended = moviesExtended;

        List<ContentItem> filmesSelecionados = pickHomeMovies(moviesPool);
        List<ContentItem> seriesSelecionadas = pickHomeSeries(seriesPool);

        long now = SystemClock.elapsedRealtime();

        // The catalog is reset before the top lists, so when they render, the row partition can
        // fill gaps from it.
        resetHomeHeroCatalog(moviesPool, seriesPool);

        applyTopMoviesStable(filmesSelecionados, now);
        applyTopSeriesStable(seriesSelecionadas, now);

        applyContinueWatchingStable();
        // Rotation restarts from the first banner item on each fresh load.
        destaqueIndex = 0;
        applyHomeHeroUiAfterCatalogUpdate(true);
        maybeStartHeroLogoEnrich(moviesPool, seriesPool);
        homeMoviesReady = true;
        homeSeriesReady = true;

        if (!isHomePresentationReady() && getContext() != null) {
            Log.w("HomeFragment", "HOME_WAIT_PRESENTATION poolMovies=" + moviesPool.size()
                    + " poolSeries=" + seriesPool.size());
            startHomeRecoveryPolling(getContext().getApplicationContext());
        }

        maybeStartSequentialFullLoadAfterHomeStable();

        // The prefetch runs once per fragment instance.
        if (getContext() == null || channelsPrefetchTriggered) {
            return;
        }
        channelsPrefetchTriggered = true;
        XtreamDataManager.getInstance(getContext()).loadDiverseChannelsForHome(
                new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        Log.d("HomeFragment", "✅ Prefetch canais diverso concluído: " + (items != null ? items.size() : 0));
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        // The callback may come from a worker thread, so view work hops to the
                        // main thread and rechecks isAdded.
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            applyHomeFavoriteChannelsFromPrefetch(items);
                            ensureInitialBannerWithoutFocus();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.w("HomeFragment", "⚠️ Prefetch canais diverso falhou: " + error);
                    }
                }
        );
    }

    /**
     * Keeps the first item of each buildKey identity in input order and stops at maxItems; items
     * with no key are dropped. For example, 'Filme 4K', 'Filme HD' and 'Outro' with the same year
     * and type give 'Filme 4K' and 'Outro'.
     */
    private List<ContentItem> dedupAndLimit(List<ContentItem> source, int maxItems) {
        List<ContentItem> output = new ArrayList<>();
        if (source == null || source.isEmpty() || maxItems <= 0) return output;

        Set<String> seenKeys = new LinkedHashSet<>();
        int removedDuplicates = 0;

        for (ContentItem item : source) {
            if (item == null) continue;
            String key = buildKey(item);
            if (key == null) continue;

            if (!seenKeys.add(key)) {   // add() false = ja existe -> duplicata
                removedDuplicates++;
                // Only the first ten duplicates are logged, which bounds log volume on large
                // pools.
                if (removedDuplicates <= 10) {
                    Log.d("HomeFragment", "🟡 Duplicado removido (key=" + key + "): " + item.getTitle());
                }
                continue;
            }

            output.add(item);
            if (output.size() >= maxItems) break;
        }

        Log.d("HomeFragment", "✅ Dedup final: in=" + source.size()
                + " out=" + output.size()
                + " dup=" + removedDuplicates);
        return output;
    }

    /**
     * Preloaded featured movies win outright. Otherwise gate picks come first and policy selection
     * second, and a TMDB top-up starts when fewer than six were found.
     */
    private List<ContentItem> pickHomeMovies(List<ContentItem> source) {
        Context context = getContext();
        if (context != null) {
            List<ContentItem> featuredMovies = FeaturedContentPreloader.getFeaturedMovies(context);
            if (featuredMovies != null && !featuredMovies.isEmpty()) {
                return dedupAndLimit(featuredMovies, 6);
            }
        }

        List<ContentItem> selected = HomePresentationGate.pickMoviesForHome(source);
        if (selected.isEmpty()) {
            selected = selectHomeItems(source, true);
        }
        if (selected.size() < 6) {
            // The top-up is asynchronous; this call still returns the current selection, and the
            // top-up applies its result later.
            maybeSupplementHomeFromTmdb(source, true, selected);
        }
        return dedupAndLimit(selected, 6);
    }

    /**
     * Same cascade as movies, with one more fallback: the curated category pool when both earlier
     * picks are empty.
     */
    private List<ContentItem> pickHomeSeries(List<ContentItem> source) {
        Context context = getContext();
        if (context != null) {
            List<ContentItem> featuredSeries = FeaturedContentPreloader.getFeaturedSeries(context);
            if (featuredSeries != null && !featuredSeries.isEmpty()) {
                return dedupAndLimit(featuredSeries, 6);
            }
        }

        List<ContentItem> selected = HomePresentationGate.pickSeriesForHome(source);
        if (selected.isEmpty()) {
            selected = selectHomeItems(source, false);
        }
        if (selected.isEmpty() && source != null && !source.isEmpty()) {
            selected = HomeCategorySelector.selectFromCuratedPool(source, 6);
        }
        if (selected.size() < 6) {
            maybeSupplementHomeFromTmdb(source, false, selected);
        }
        return dedupAndLimit(selected, 6);
    }

    /**
     * Matches TMDB popular titles against the local pool on a worker thread. On the main thread it
     * merges them after the current picks, keeps six, reapplies the top list and refreshes the
     * banner.
     */
    private void maybeSupplementHomeFromTmdb(List<ContentItem> catalogPool,
                                             boolean isMovie,
                                             List<ContentItem> current) {
        if (!isAdded() || getContext() == null || catalogPool == null || catalogPool.isEmpty()) {
            return;
        }
        if (current != null && current.size() >= 6) {
            return;
        }

        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
        }

        // Copies decouple the task from later changes to the caller's lists.
        final List<ContentItem> catalogCopy = new ArrayList<>(catalogPool);
        final List<ContentItem> currentCopy = current != null
                ? new ArrayList<>(current)
                : new ArrayList<>();
        // Contexto capturado antes: o fragment pode ser desanexado antes da tarefa rodar
        final Context appContext = getContext().getApplicationContext();

        backgroundExecutor.execute(() ->
                HomeTmdbCatalogMatcher.matchFromTmdbPopular(
                        appContext,
                        catalogCopy,
                        isMovie,
                        6,
                        matched -> {
                            if (!isAdded() || getActivity() == null || matched == null || matched.isEmpty()) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                // Current picks keep their order and matches only fill remaining
                                // slots; for example, four current picks plus five matches keep
                                // the four and the first two new ones.
                                List<ContentItem> merged = dedupAndLimit(
                                        mergeHomeLists(currentCopy, matched),
                                        6);
                                long now = SystemClock.elapsedRealtime();
                                if (isMovie) {
                                    applyTopMoviesStable(merged, now);
                                } else {
                                    applyTopSeriesStable(merged, now);
                                }
                                applyHomeHeroUiAfterCatalogUpdate(false);
                            });
                        }));
    }

    private List<ContentItem> mergeHomeLists(List<ContentItem> base, List<ContentItem> extra) {
        ArrayList<ContentItem> merged = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        appendDistinctToList(merged, base, seen);
        appendDistinctToList(merged, extra, seen);
        return merged;
    }

    private void appendDistinctToList(List<ContentItem> target,
                                      List<ContentItem> source,
                                      Set<String> seen) {
        if (source == null) {
            return;
        }
        for (ContentItem item : source) {
            if (item == null) {
                continue;
            }
            String key = stableKey(item);
            if (key == null) {
                continue;
            }
            if (seen.add(key)) {
                target.add(item);
            }
        }
    }

    /**
     * Drops adult items, prefers the ones with posters (falling back to all of them when none has
     * one), then applies HomeContentPolicy.filterForHome.
     */
    private List<ContentItem> selectHomeItems(List<ContentItem> source, boolean isMovie) {
        List<ContentItem> cleaned = removeAdultItems(source);

        List<ContentItem> withPoster = new ArrayList<>();
        for (ContentItem item : cleaned) {
            if (hasValidPoster(item)) {
                withPoster.add(item);
            }
        }

        List<ContentItem> filtered = !withPoster.isEmpty() ? withPoster : cleaned;

        return HomeContentPolicy.filterForHome(filtered, 6, 6);
    }

    /**
     * Null entries are dropped as well as adult ones; only the adult count is logged.
     */
    private List<ContentItem> removeAdultItems(List<ContentItem> source) {
        List<ContentItem> filtered = new ArrayList<>();
        if (source == null || source.isEmpty()) {
            return filtered;
        }
        int removed = 0;
        for (ContentItem item : source) {
            if (item == null) {
                continue;
            }
            if (isAdultItem(item)) {
                removed++;
                continue;
            }
            filtered.add(item);
        }
        if (removed > 0) {
            MigrationFlags.log("HOME_ADULT_FILTER removed=" + removed
                    + " kept=" + filtered.size());
        }
        return filtered;
    }

    private boolean isAdultItem(ContentItem item) {
        // Policy: only checks the group/category of the item.
        return AdultContentPolicy.isAdultByGroupCategoryOnly(item);
    }

    /**
     * Allows a replacement only when the list differs by key and order, at least 30 s have passed
     * since the last change, and the newest incoming item is strictly newer than the newest
     * current one. For example, equal newest dates refuse the change even if the lists differ.
     */
    private boolean shouldUpdateTopList(List<ContentItem> currentApplied,
                                        List<ContentItem> incoming,
                                        long lastUpdateAtMs,
                                        long nowMs) {
        if (incoming == null || incoming.isEmpty()) return false;

        List<ContentItem> cur = (currentApplied != null) ? currentApplied : new ArrayList<>();

        if (isSameTopList(cur, incoming)) return false;
        if (nowMs - lastUpdateAtMs < 30000L) return false;

        long curMax = maxDateSortable(cur);
        long inMax  = maxDateSortable(incoming);

        return inMax > curMax;
    }

    private long maxDateSortable(List<ContentItem> list) {
        if (list == null || list.isEmpty()) return 0L;
        long max = 0L;
        for (ContentItem it : list) {
            long v = extractDateSortable(it);
            if (v > max) max = v;
        }
        return max;
    }

    /**
     * Order-sensitive: the same items in another order count as different.
     */
    private boolean isSameTopList(List<ContentItem> a, List<ContentItem> b) {
        if (a == null) a = new ArrayList<>();
        if (b == null) b = new ArrayList<>();
        if (a.size() != b.size()) return false;

        for (int i = 0; i < a.size(); i++) {
            String ka = stableKey(a.get(i));
            String kb = stableKey(b.get(i));
            if (ka == null && kb == null) continue;
            if (ka == null || kb == null) return false;
            if (!ka.equals(kb)) return false;
        }
        return true;
    }

    /**
     * Id plus type when there is an id, for example 'id:movie|123'; otherwise the raw title, for
     * example 't:Filme'. Titles are not normalised here, unlike buildKey.
     */
    private String stableKey(ContentItem item) {
        if (item == null) return null;

        String id = item.getId();
        String type = item.getType();

        if (id != null && !id.isEmpty()) {
            String t = (type != null) ? type : "";
            return "id:" + t + "|" + id;
        }

        String title = item.getTitle();
        if (title != null && !title.isEmpty()) return "t:" + title;

        return null;
    }

    /**
     * Aplica top de filmes de forma estável:
     * - Não substitui lista válida por vazio/null.
     * - Com lista anterior de 6+ itens, só reaplica quando shouldUpdateTopList permite.
     */
    private void applyTopMoviesStable(List<ContentItem> filmes, long now) {
        // Returns before touching state when the views are not set up, so an early async result is
        // dropped.
        if (adapterFilmes == null) return;

        boolean isEmpty = (filmes == null || filmes.isEmpty());
        boolean hasValidPrevious = !lastAppliedTopMovies.isEmpty();

        if (isEmpty) {
            // Se já temos uma lista válida anterior, NÃO zere a UI.
            if (!hasValidPrevious) {
                lastAppliedTopMovies = new ArrayList<>();
                lastTopMoviesUpdateAtMs = now;
                rebuildHomeMainStripAndRecent();
            }
            return;
        }

        // Reordering happens before the comparison, so a list that only moves watched titles
        // forward still counts as changed.
        List<ContentItem> toApply = prioritizeContinueWatching(filmes, "movie");

        // Aplicar se ainda não temos lista anterior, se ela tiver menos de 6 itens
        // ou se shouldUpdateTopList permitir
        boolean hasPreviousTop = !lastAppliedTopMovies.isEmpty();
        // Below six items the previous list is always replaced. For example, a 4-item list is
        // replaced by any non-empty list, while a 6-item list set 10 s ago is kept.
        boolean lastTopIsReduced = lastAppliedTopMovies.size() >= 6;

        boolean shouldApply = (!hasPreviousTop)
                || !lastTopIsReduced
                || shouldUpdateTopList(lastAppliedTopMovies, toApply, lastTopMoviesUpdateAtMs, now);
        if (shouldApply) {
            lastAppliedTopMovies = new ArrayList<>(toApply);
            lastTopMoviesUpdateAtMs = now;
            rebuildHomeMainStripAndRecent();
            // Cache dos destaques para preload da tela Destaque
            try {
                // The applied list is also stored in FeaturedContentPreloader, which
                // pickHomeMovies and the catalog pool read first on later loads.
                FeaturedContentPreloader.setFeaturedMoviesFromHome(getContext(), lastAppliedTopMovies);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Counterpart of the movie version for the series list, without writing back to the preloader.
     */
    private void applyTopSeriesStable(List<ContentItem> series, long now) {
        if (adapterFilmes == null) return;

        boolean isEmpty = (series == null || series.isEmpty());
        boolean hasValidPrevious = !lastAppliedTopSeries.isEmpty();

        if (isEmpty) {
            if (!hasValidPrevious) {
                lastAppliedTopSeries = new ArrayList<>();
                lastTopSeriesUpdateAtMs = now;
                rebuildHomeMainStripAndRecent();
            }
            return;
        }
        List<ContentItem> toApply = prioritizeContinueWatching(series, "series");

        // Aplicar se ainda não temos lista anterior ou se ela tiver menos de 6 itens
        boolean hasPreviousTopSeries = !lastAppliedTopSeries.isEmpty();
        boolean lastSeriesIsReduced = lastAppliedTopSeries.size() >= 6;

        boolean shouldApplySeries = (!hasPreviousTopSeries)
                || !lastSeriesIsReduced
                || shouldUpdateTopList(lastAppliedTopSeries, toApply, lastTopSeriesUpdateAtMs, now);
        if (shouldApplySeries) {
            lastAppliedTopSeries = new ArrayList<>(toApply);
            lastTopSeriesUpdateAtMs = now;
            rebuildHomeMainStripAndRecent();
        }
    }

    /** Chave canônica: título normalizado + ano + tipo, ou id como fallback. */
    private String buildKey(ContentItem item) {
        if (item == null) return null;
        String titleKey = normalizeTitle(item.getTitle());
        String yearKey = safeLower(item.getYear());
        String typeKey = safeLower(item.getType());

        // Identidade real: título normalizado + ano + tipo.
        if (titleKey != null && !titleKey.isEmpty()) {
            // Example: 'Matrix (1999) [4K]', year '1999', type 'movie' gives
            // 't:matrix|y:1999|tp:movie'.
            return "t:" + titleKey + "|y:" + (yearKey == null ? "" : yearKey)
                    + "|tp:" + (typeKey == null ? "" : typeKey);
        }

        // Fallback mínimo quando título não existe.
        String idKey = safeLower(item.getId());
        // An id-only key leaves out the type, unlike stableKey.
        if (idKey != null && !idKey.isEmpty()) {
            return "id:" + idKey;
        }
        return null;
    }

    /**
     * Prioriza no carrossel itens que já estão em "Continue Assistindo".
     * Mantém ordem relativa para os demais itens.
     */
    private List<ContentItem> prioritizeContinueWatching(List<ContentItem> source, String expectedType) {
        // A missing context or empty input returns the same list object, not a copy.
        if (source == null || source.isEmpty() || getContext() == null) {
            return source;
        }

        // Asks the manager for its continue-watching list with a limit of twelve.
        List<WatchProgress> continueWatchingList =
                WatchProgressManager.getInstance(getContext()).getContinueWatchingList(12);
        if (continueWatchingList == null || continueWatchingList.isEmpty()) {
            return source;
        }

        Set<String> continueIds = new HashSet<>();
        for (WatchProgress progress : continueWatchingList) {
            if (progress == null || progress.getContentId() == null) continue;
            String type = progress.getContentType() != null
                    ? progress.getContentType().toLowerCase()
                    : "";
            // Type matching is by substring, so any entry whose type contains 'series' counts for
            // the series list and any containing 'movie' for movies.
            boolean typeMatches = ("movie".equals(expectedType) && type.contains("movie"))
                    || ("series".equals(expectedType) && type.contains("series"));
            if (typeMatches) {
                continueIds.add(progress.getContentId());
            }
        }

        if (continueIds.isEmpty()) {
            return source;
        }

        List<ContentItem> prioritized = new ArrayList<>();
        List<ContentItem> others = new ArrayList<>();

        for (ContentItem item : source) {
            // Items with a null id are left out of the result entirely, not just left
            // unprioritised.
            if (item == null || item.getId() == null) continue;
            if (continueIds.contains(item.getId())) {
                prioritized.add(item);
            } else {
                others.add(item);
            }
        }

        // Example: source A, B, C with C in progress gives C, A, B.
        prioritized.addAll(others);
        return prioritized;
    }

    private String safeLower(String s) {
        return (s == null) ? null : s.trim().toLowerCase();
    }

    /**
     * NFD splits accents so that removing \p{M} turns 'Ação' into 'acao'. Tags, parenthesised and
     * bracketed parts and punctuation then go, leaving single-spaced words, or null when nothing
     * is left.
     */
    private String normalizeTitle(String title) {
        if (title == null) return null;
        String t = Normalizer.normalize(title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase();
        t = VARIANT_PATTERN.matcher(t).replaceAll(" ");
        t = t.replaceAll("\\(.*?\\)", " ");
        t = t.replaceAll("\\[.*?\\]", " ");
        t = t.replaceAll("[^a-z0-9]+", " ");
        t = t.replaceAll("\\s+", " ").trim();
        return t.isEmpty() ? null : t;
    }

    private Integer extractYear(ContentItem item) {
        if (item == null) return null;
        Integer y = parseYear(item.getYear());
        if (y != null) return y;
        return parseYear(item.getReleaseDate());
    }

    /**
     * Reads the first four characters after trimming; '2019-05-01' gives 2019 and 'abcd' gives
     * null.
     */
    private Integer parseYear(String text) {
        if (text == null || text.length() < 4) return null;
        String t = text.trim();
        String head = (t.length() >= 4) ? t.substring(0, 4) : t;
        try {
            return Integer.parseInt(head);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds one comparable long per item for 'newest' checks. Example: no timestamp, id '4521',
     * release '2021-03-07' gives 20210307 × 10^9 + 4521 = 20210307000004521.
     */
    private long extractDateSortable(ContentItem item) {
        if (item == null) return 0L;

        // 1) preferencial: addedTimestamp (epoch-like)
        long ts = item.getAddedTimestamp();
        // Any positive timestamp is returned as it is.
        if (ts > 0L) return ts;

        // 2) fallback: id numérico
        long idNum = extractNumericId(item);

        // 3) se houver releaseDate, usa YYYYMMDD + sufixo do id para desempate estável
        String rd = item.getReleaseDate();
        Integer y = parseYear(rd);
        if (y != null) {
            int mm = 1;
            int dd = 1;
            // mês inválido mantém o dia em 1
            try {
                if (rd != null && rd.length() >= 7) mm = Integer.parseInt(rd.substring(5, 7));
                if (rd != null && rd.length() >= 10) dd = Integer.parseInt(rd.substring(8, 10));
            } catch (Exception ignored) {}

            long ymd = (y.longValue() * 10000L) + (mm * 100L) + dd; // YYYYMMDD
            long tail = idNum % 1_000_000_000L; // mantém estável sem estourar
            return (ymd * 1_000_000_000L) + tail;
        }

        // 4) sem releaseDate: usa ano + idNum
        Integer yOnly = parseYear(item.getYear());
        if (yOnly != null) {
            long yyyy = yOnly.longValue();
            // Example: year '2021' and id '77' with no release date give 2021 × 10^13 + 77 =
            // 20210000000000077.
            return (yyyy * 10_000_000_000_000L) + (idNum % 1_000_000_000L);
        }

        return idNum;
    }

    /**
     * Extrai um número grande para ordenação determinística.
     * Se o id não for todo numérico (ex.: "abc123def456"), usa o primeiro bloco de dígitos (até 18).
     */
    private long extractNumericId(ContentItem item) {
        if (item == null) return 0L;
        String id = null;
        try { id = item.getId(); } catch (Exception ignored) {}
        if (id == null) return 0L;

        String src = id.trim();
        if (src.isEmpty()) return 0L;

        // 1) tenta número inteiro puro primeiro
        boolean allDigits = true;
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c < '0' || c > '9') { allDigits = false; break; }
        }
        // An all-digit id beyond the long range fails parsing and yields 0.
        if (allDigits) {
            try {
                return Long.parseLong(src);
            } catch (Exception ignored) {
                return 0L;
            }
        }

        // 2) fallback: concatena dígitos encontrados (com limite para não estourar long)
        long out = 0L;
        int digitsCount = 0;
        boolean hasAnyDigit = false;

        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c >= '0' && c <= '9') {
                hasAnyDigit = true;
                // The 18-digit cap keeps the value below 10^18, within a long.
                if (digitsCount < 18) { // evita overflow de long (mantém estável)
                    out = (out * 10L) + (c - '0');
                    digitsCount++;
                }
            } else if (hasAnyDigit) {
                // já começou a capturar e agora veio letra/símbolo => para (evita puxar números grudados)
                break;
            }
        }

        return out;
    }

    /**
     * Sincroniza o banner destaque com o item focado no carrossel.
     */
    private void applyHeroFocusFromCarousel(ContentItem item) {
        if (item == null) return;
        // Rotation stops while the user drives the banner; the focus-loss listeners restart it
        // after 15 s idle.
        stopBannerAutoRotate();
        cancelResumeAutoRotate();

        ContentItem heroSource = item;
        // A gated item is replaced by its match in the hero catalog when one exists, so the banner
        // shows the catalog copy.
        if (HomeStylizedTitleGate.canShowInHomeHero(item)) {
            ContentItem catalogMatch = HomeStylizedTitleGate.findMatchingInCatalog(item, homeHeroCatalog);
            if (catalogMatch != null) {
                heroSource = catalogMatch;
            }
        }

        syncDestaqueIndexForItem(heroSource);
        updateDestaqueImmediate(heroSource);
        logHomeHeroSync(item.getTitle(), heroSource.getTitle());

        // A missing logo triggers a TMDB lookup for this item; the banner has already been updated
        // with what is known.
        if (!HomeFragment.this.hasValidHeroLogo(heroSource)) {
            fetchTmdbForCarouselFocus(heroSource);
        }
    }

    /**
     * On success the item is enriched in place and a catalog refresh is scheduled. If a row still
     * has focus and the item now passes the gate, the banner re-shows its catalog match.
     */
    private void fetchTmdbForCarouselFocus(ContentItem item) {
        if (tmdbService == null || item == null) return;
        boolean isMovie = !isSeriesType(item);
        fetchTmdbDataForListItem(item, isMovie, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                applyTmdbDataToItem(item, enrichedItem);
                if (!isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    if (!HomeStylizedTitleGate.canShowInHomeHero(item)) {
                        return;
                    }
                    List<ContentItem> catalog = homeMoviesExtended != null
                            ? homeMoviesExtended
                            : lastAppliedTopMovies;
                    onHomeHeroCatalogUpdated(catalog, lastAppliedTopSeries);
                    if (isUserNavigatingCarousel()
                            && HomeStylizedTitleGate.canShowInHomeHero(item)) {
                        ContentItem match = HomeStylizedTitleGate.findMatchingInCatalog(
                                item, homeHeroCatalog);
                        if (match == null) match = item;
                        syncDestaqueIndexForItem(match);
                        updateDestaqueImmediate(match);
                        logHomeHeroSync(item.getTitle(), match.getTitle());
                    }
                });
            }

            @Override
            public void onError(String message) {
                // fail soft
            }
        });
    }

    /**
     * Matches by exact id first, then by stableKey. When nothing matches the index is left
     * unchanged, so the banner can show an item that is not in the rotation list.
     */
    private void syncDestaqueIndexForItem(ContentItem item) {
        if (item == null || destaquesList == null || destaquesList.isEmpty()) return;

        String targetId = item.getId();
        if (targetId != null && !targetId.isEmpty()) {
            for (int i = 0; i < destaquesList.size(); i++) {
                ContentItem candidate = destaquesList.get(i);
                if (candidate != null && targetId.equals(candidate.getId())) {
                    destaqueIndex = i;
                    return;
                }
            }
        }

        String itemKey = stableKey(item);
        if (itemKey == null) return;
        for (int i = 0; i < destaquesList.size(); i++) {
            ContentItem candidate = destaquesList.get(i);
            if (candidate != null && itemKey.equals(stableKey(candidate))) {
                destaqueIndex = i;
                return;
            }
        }
    }

    private void logHomeHeroSync(String focusTitle, String bannerTitle) {
        Log.d("HomeFragment", "HOME_HERO_SYNC focus=" + focusTitle
                + " banner=" + bannerTitle
                + " catalogSize=" + (homeHeroCatalog != null ? homeHeroCatalog.size() : 0));
    }

    private void cancelResumeAutoRotate() {
        if (resumeAutoRotateRunnable != null) {
            destaqueHandler.removeCallbacks(resumeAutoRotateRunnable);
            resumeAutoRotateRunnable = null;
        }
    }

    /**
     * Each focus loss restarts the 15 s timer. If a row has focus again when it fires, rotation
     * stays off until the next loss.
     */
    private void scheduleResumeAutoRotateAfterIdle() {
        cancelResumeAutoRotate();
        resumeAutoRotateRunnable = () -> {
            resumeAutoRotateRunnable = null;
            if (!isAdded()) return;
            if (isUserNavigatingCarousel()) return;
            if (destaquesList != null && destaquesList.size() > 1) {
                startBannerAutoRotate();
            }
        };
        destaqueHandler.postDelayed(resumeAutoRotateRunnable, 15000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus is captured first, so onResume can restore it.
        captureCurrentFocusState();
        stopBannerAutoRotate();
        // Runnables are removed here but not nulled, so the reused instances can be posted again
        // after resume.
        if (pendingHeroUiRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
        }
        if (tmdbTimeoutRunnable != null) {
            tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
        }
        if (pendingDestaqueRunnable != null) {
            destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        }
        if (pendingHomeRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pendingDestaqueRunnable != null) {
            destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        }
        if (pendingHomeRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rotation restarts only if a banner was already shown; the first banner comes from
        // ensureInitialBannerWithoutFocus below.
        if (heroBannerReady && destaquesList != null && destaquesList.size() > 1
                && !isUserNavigatingCarousel()) {
            startBannerAutoRotate();
        }

        Context safeContext = getContext();
        if (safeContext != null) {
            // Marks movies as the active sync domain each time the home resumes, with or without a
            // context.
            CatalogSyncManager.setActiveDomain("MOVIES", safeContext);
        } else {
            CatalogSyncManager.setActiveDomain("MOVIES");
        }
        // Shows a banner if none is showing, or if the current one lacks a logo or backdrop.
        ensureInitialBannerWithoutFocus();
        // restoreFocusOnResume waits 200 ms so the rows can lay out first.
        restoreFocusOnResume();
        if (pendingHomeRefresh) {
            schedulePendingHomeRefresh();
        }

        applyContinueWatchingStable();

        wireHeroButtonAndMenuFocus();

        syncHomeFrontInsetBelowMenu();

        // Channels are re-picked on every resume, so favourite changes made while paused show up.
        rebuildRecentMoviesRow();
    }

    @Override
    public View getInitialFocusView() {
        // Returns null while hidden or not resumed, so the host does not focus views of an
        // inactive fragment.
        if (!isVisible() || !isResumed()) {
            return null;
        }
        // Watch button first; then a focused or previously focused card; then the first ready card
        // of any row.
        if (btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()
                && btnAssistirAgora.isEnabled()) {
            return btnAssistirAgora;
        }
        View item = resolveInitialFocusItemView();
        if (item != null) {
            return item;
        }
        return null;
    }

    /**
     * After 200 ms it tries, in order, the saved item, the first card of the movies, series and
     * channels rows, and then the 'inicio' menu tab.
     */
    private void restoreFocusOnResume() {
        if (getView() != null) {
            getView().postDelayed(() -> {
                if (!isAdded() || !isVisible() || getActivity() == null || getContext() == null) return;
                if (restoreLastFocused()) {
                    return;
                }
                if (focusFirstItem(recyclerViewFilmes, "faixa principal")) {
                    return;
                }
                if (focusFirstItem(recyclerViewContinue, "continue")) {
                    return;
                }
                if (focusFirstItem(recyclerViewRecent, "recentes")) {
                    return;
                }
                View menuFocus = getActivity().findViewById(com.dalnero.fusion.R.id.inicio);
                if (menuFocus != null && menuFocus.isFocusable()) {
                    menuFocus.requestFocus();
                    Log.d("HomeFragment", "✅ Foco restaurado no menu lateral");
                }
            }, 200);
        }
    }

    /**
     * Reloads wait while a row has focus in control mode.
     */
    private boolean shouldDeferHomeRefresh() {
        Context context = getContext();
        return context != null
                && TouchFocusUtils.isControlMode(context)
                && isUserNavigatingCarousel();
    }

    /**
     * Retries every 900 ms until no row is focused, then reloads from cache once.
     */
    private void schedulePendingHomeRefresh() {
        if (pendingHomeRefreshRunnable == null) {
            pendingHomeRefreshRunnable = () -> {
                if (!isAdded() || getView() == null) {
                    pendingHomeRefresh = false;
                    return;
                }
                if (shouldDeferHomeRefresh()) {
                    destaqueHandler.postDelayed(pendingHomeRefreshRunnable, 900L);
                    return;
                }
                pendingHomeRefresh = false;
                loadContentFromCache();
            };
        }
        destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        destaqueHandler.postDelayed(pendingHomeRefreshRunnable, 900L);
    }

    private boolean isUserNavigatingCarousel() {
        return isFocusInsideRecycler(recyclerViewFilmes)
                || isFocusInsideRecycler(recyclerViewRecent)
                || isFocusInsideRecycler(recyclerViewContinue);
    }

    /**
     * Checks the row's own focus state first, then walks up from the activity's current focus to
     * catch focus on a nested view.
     */
    private boolean isFocusInsideRecycler(RecyclerView recyclerView) {
        if (recyclerView == null || !recyclerView.isAttachedToWindow()) {
            return false;
        }
        if (recyclerView.hasFocus() || recyclerView.getFocusedChild() != null) {
            return true;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        return isDescendantOf(focused, recyclerView);
    }

    private boolean isDescendantOf(View child, ViewGroup parent) {
        if (child == null || parent == null) {
            return false;
        }
        View current = child;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * A card qualifies only when it is attached, shown, focusable and enabled; the inner card
     * container is preferred over the item view.
     */
    private View resolveInitialFocusItemView() {
        View focused = findReadyFocusedItem(recyclerViewFilmes);
        if (focused != null) {
            return focused;
        }
        focused = findReadyFocusedItem(recyclerViewRecent);
        if (focused != null) {
            return focused;
        }
        focused = findReadyFocusedItem(recyclerViewContinue);
        if (focused != null) {
            return focused;
        }
        if ("movie".equals(lastFocusedType) || "series".equals(lastFocusedType)) {
            focused = findSavedItemView(recyclerViewFilmes, adapterFilmes, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
            focused = findSavedItemView(recyclerViewRecent, adapterRecent, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
        }
        if ("highlight".equals(lastFocusedType)) {
            focused = findSavedItemView(recyclerViewFilmes, adapterFilmes, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
        }
        focused = findFirstReadyItemView(recyclerViewFilmes);
        if (focused != null) {
            return focused;
        }
        focused = findFirstReadyItemView(recyclerViewContinue);
        if (focused != null) {
            return focused;
        }
        return findFirstReadyItemView(recyclerViewRecent);
    }

    
    private static final String TAG = "HomeFragment";
    /**
     * Number of items each Room query asks for when building the home pools.
     */
    private static final int HOME_RECENT_POOL = 18;

    private View findReadyFocusedItem(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return null;
        }
        View focusedChild = recyclerView.getFocusedChild();
        if (focusedChild == null) {
            return null;
        }
        View container = focusedChild.findViewById(R.id.layout_card_container);
        if (isViewReadyForFocus(container)) {
            return container;
        }
        if (isViewReadyForFocus(focusedChild)) {
            return focusedChild;
        }
        return null;
    }

    /**
     * Looks up by id or title first and falls back to the saved position only when it is in range.
     * It returns null when the holder is not laid out, without scrolling.
     */
    private View findSavedItemView(RecyclerView recyclerView,
                                   ContentAdapter adapter,
                                   int fallbackPosition,
                                   String itemId,
                                   String itemTitle) {
        if (recyclerView == null || adapter == null || recyclerView.getAdapter() == null) {
            return null;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return null;
        }
        int targetPosition = (itemId != null || itemTitle != null)
            ? adapter.findPositionByIdOrTitle(itemId, itemTitle)
            : -1;
        if (targetPosition == -1 && fallbackPosition >= 0 && fallbackPosition < itemCount) {
            targetPosition = fallbackPosition;
        }
        if (targetPosition == -1) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(targetPosition);
        if (holder == null || holder.itemView == null) {
            return null;
        }
        View container = holder.itemView.findViewById(R.id.layout_card_container);
        if (isViewReadyForFocus(container)) {
            return container;
        }
        if (isViewReadyForFocus(holder.itemView)) {
            return holder.itemView;
        }
        return null;
    }

    /**
     * Walks laid-out children in layout order; off-screen adapter items are not considered.
     */
    private View findFirstReadyItemView(RecyclerView recyclerView) {
        if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
            return null;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            View container = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (isViewReadyForFocus(container)) {
                return container;
            }
            if (isViewReadyForFocus(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Position comes from the focused child when available, otherwise from a lookup in the
     * adapter, and is -1 if neither works.
     */
    private void updateLastFocused(String type, ContentItem item, RecyclerView recyclerView, ContentAdapter adapter) {
        if (item == null) {
            return;
        }
        lastFocusedType = type;
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        int pos = -1;
        if (recyclerView != null) {
            View focused = recyclerView.getFocusedChild();
            if (focused != null) {
                pos = recyclerView.getChildAdapterPosition(focused);
            }
        }
        if (pos == -1 && adapter != null) {
            pos = adapter.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        lastFocusedPosition = pos;
    }

    /**
     * Only the position and type are captured; id and title keep the values from the last focus
     * callback.
     */
    private void captureCurrentFocusState() {
        if (recyclerViewFilmes != null) {
            View focused = recyclerViewFilmes.getFocusedChild();
            if (focused != null && recyclerViewFilmes.hasFocus()) {
                int pos = recyclerViewFilmes.getChildAdapterPosition(focused);
                if (pos != RecyclerView.NO_POSITION && adapterFilmes != null) {
                    ContentItem selectedItem = adapterFilmes.getItemAt(pos);
                    lastFocusedType = isSeriesType(selectedItem) ? "series" : "movie";
                    lastFocusedPosition = pos;
                    return;
                }
            }
        }
        if (recyclerViewRecent != null) {
            View focused = recyclerViewRecent.getFocusedChild();
            if (focused != null && recyclerViewRecent.hasFocus()) {
                int pos = recyclerViewRecent.getChildAdapterPosition(focused);
                if (pos != RecyclerView.NO_POSITION && adapterRecent != null) {
                    lastFocusedType = "movie";
                    lastFocusedPosition = pos;
                }
            }
        }
    }

    /**
     * Finds which row currently holds the saved item. If neither does, the saved position is tried
     * in the movies row, then the channels row.
     */
    private boolean restoreLastFocused() {
        if (lastFocusedType == null) {
            return false;
        }
        if ("movie".equals(lastFocusedType) || "series".equals(lastFocusedType)) {
            int posFilmes = adapterFilmes != null ? adapterFilmes.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle) : -1;
            int posRecent = adapterRecent != null ? adapterRecent.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle) : -1;
            if (posFilmes != -1) {
                return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal");
            }
            if (posRecent != -1) {
                return restoreFocusForRecycler(recyclerViewRecent, adapterRecent, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "recentes");
            }
            return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal")
                    || restoreFocusForRecycler(recyclerViewRecent, adapterRecent, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "recentes");
        }
        if ("highlight".equals(lastFocusedType)) {
            return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal");
        }
        return false;
    }

    /**
     * Returns true once the request is scheduled; the focus itself may land up to four tries
     * later, or not at all.
     */
    private boolean restoreFocusForRecycler(RecyclerView recyclerView,
                                            ContentAdapter adapter,
                                            int fallbackPosition,
                                            String itemId,
                                            String itemTitle,
                                            String label) {
        if (recyclerView == null || adapter == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return false;
        }
        int targetPosition = (itemId != null || itemTitle != null)
                ? adapter.findPositionByIdOrTitle(itemId, itemTitle)
                : -1;
        if (targetPosition == -1 && fallbackPosition >= 0 && fallbackPosition < itemCount) {
            targetPosition = fallbackPosition;
        }
        if (targetPosition == -1) {
            return false;
        }
        recyclerView.scrollToPosition(targetPosition);
        requestFocusAtPosition(recyclerView, targetPosition, 3, label);
        return true;
    }

    /**
     * Retries every 120 ms; three retries mean up to four attempts over about half a second,
     * giving the scroll time to bind the holder.
     */
    private void requestFocusAtPosition(RecyclerView recyclerView,
                                        int position,
                                        int retriesLeft,
                                        String label) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.postDelayed(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            if (!recyclerView.isAttachedToWindow() || !recyclerView.isShown()) {
                return;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            View target = null;
            if (holder != null && holder.itemView != null) {
                target = holder.itemView.findViewById(R.id.layout_card_container);
                if (target == null || !isViewReadyForFocus(target)) {
                    target = isViewReadyForFocus(holder.itemView) ? holder.itemView : null;
                }
            }
            if (target != null) {
                // requestFocusIfReady refuses outside control mode, so in touch mode this path
                // does not move focus.
                requestFocusIfReady(target);
                Log.d(TAG, "✅ Foco restaurado no " + label + " (pos=" + position + ")");
                return;
            }
            if (retriesLeft > 0) {
                requestFocusAtPosition(recyclerView, position, retriesLeft - 1, label);
            }
        }, 120);
    }

    private boolean isViewReadyForFocus(View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) {
            return false;
        }
        if (!isViewReadyForFocus(target)) {
            return false;
        }
        return target.requestFocus();
    }

    /**
     * Scrolls to the start and returns true even if the later focus request fails.
     */
    private boolean focusFirstItem(RecyclerView recyclerView, String label) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        if (recyclerView.getAdapter().getItemCount() <= 0) {
            return false;
        }
        recyclerView.scrollToPosition(0);
        requestFocusAtPosition(recyclerView, 0, 3, label);
        return true;
    }

    private static NestedScrollView findAncestorNestedScrollView(View from) {
        ViewParent p = from != null ? from.getParent() : null;
        while (p != null) {
            if (p instanceof NestedScrollView) {
                return (NestedScrollView) p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Y do topo de {@code target} em coordenadas do {@link NestedScrollView#getChildAt(int) conteúdo}
     * (primeiro filho do scroll); -1 se o alvo não estiver dentro do scroll.
     */
    private static int topWithinNestedScrollContent(View target, NestedScrollView nsv) {
        // Sums getTop offsets up to the scroll view's direct child; for example, a row at 40
        // inside a section at 300 gives 340.
        int y = 0;
        View v = target;
        while (v != null) {
            ViewParent p = v.getParent();
            if (p == nsv) {
                return y + v.getTop();
            }
            if (!(p instanceof View)) {
                return -1;
            }
            y += v.getTop();
            v = (View) p;
        }
        return -1;
    }

    /**
     * Garante que a fileira fique visível no NestedScrollView, com uma margem de 12dp.
     */
    private static void scrollHomeRowIntoViewSync(NestedScrollView nsv, RecyclerView row) {
        int rowTop = topWithinNestedScrollContent(row, nsv);
        if (rowTop < 0) {
            return;
        }
        int rowBottom = rowTop + row.getHeight();
        int scrollY = nsv.getScrollY();
        int pt = nsv.getPaddingTop();
        int pb = nsv.getPaddingBottom();
        int viewTop = scrollY + pt;
        int viewBottom = scrollY + nsv.getHeight() - pb;
        float dp = row.getResources().getDisplayMetrics().density;
        int margin = (int) (12f * dp);
        // Example: density 2 gives a 24 px margin; with the visible band 0 to 1000 and the row at
        // 950 to 1150, it scrolls down by 174 so the row's bottom sits 24 px above the edge.
        if (rowBottom > viewBottom) {
            int delta = rowBottom - viewBottom + margin;
            nsv.scrollBy(0, delta);
        } else if (rowTop < viewTop + margin) {
            int delta = rowTop - viewTop - margin;
            nsv.scrollBy(0, delta);
        }
    }

    /**
     * Keeps the column index when moving: the focused position, else the first visible one, else
     * 0, clamped to the target's size. For example, position 5 into a 2-item row lands on 1.
     */
    private boolean transferFocusBetweenRows(RecyclerView from,
                                             RecyclerView to,
                                             String label) {
        if (from == null || to == null || to.getAdapter() == null) {
            return false;
        }
        int itemCount = to.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return false;
        }
        int targetIndex = -1;
        View focused = from.getFocusedChild();
        if (focused != null) {
            targetIndex = from.getChildAdapterPosition(focused);
        }
        if (targetIndex == -1) {
            RecyclerView.LayoutManager lm = from.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                targetIndex = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            }
        }
        if (targetIndex == -1) {
            targetIndex = 0;
        }
        final int finalIndex = Math.max(0, Math.min(targetIndex, itemCount - 1));
        final RecyclerView targetRv = to;
        final NestedScrollView nsv = findAncestorNestedScrollView(to);
        // Inside a scroll view the row is first scrolled into view on the next frame, then focused
        // with up to five attempts.
        if (nsv != null) {
            nsv.post(() -> {
                scrollHomeRowIntoViewSync(nsv, targetRv);
                targetRv.scrollToPosition(finalIndex);
                requestFocusAtPosition(targetRv, finalIndex, 4, label);
            });
        } else {
            targetRv.scrollToPosition(finalIndex);
            requestFocusAtPosition(targetRv, finalIndex, 4, label);
        }
        return true;
    }

    private void showLoadingOverlay(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Full reload. It resets catalog, banner and readiness state, shows the overlay, reads Room in
     * the background and applies on the main thread; when Room is empty it asks for a sync and
     * starts recovery polling.
     */
    public void loadContent() {
        filmesTmdb = null;
        seriesTmdb = null;
        highlightsLogoEnrichStarted = false;
        heroLogoEnrichRound = 0;
        // Emptied rather than kept, so the next reset starts from the new data alone.
        homeHeroCatalog = new ArrayList<>();
        if (pendingHeroUiRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
            pendingHeroUiRefreshRunnable = null;
        }
        heroBackdropInitialized = false;
        hasInitialDestaque = false;
        currentDestaque = null;
        homeMoviesReady = false;
        homeSeriesReady = false;
        heroBannerReady = false;
        partialHomeMovies = new ArrayList<>();
        partialHomeSeries = new ArrayList<>();
        homePresentationShown = false;

        showUIWithPlaceholders();

        // 🆕 SEMPRE mostrar loading overlay durante carregamento inicial
        showLoadingOverlay(true);
        
        Context context = getContext();
        Activity activity = getActivity();
        
        if (context != null && activity != null) {
            try {
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);  // 🚀 Pool de threads
                }
            } catch (Exception e) {
                // Erro silencioso
            }
            
            // The Room read runs on the pool; the captured context and activity are used instead
            // of fragment getters.
            backgroundExecutor.execute(() -> {
                final List<ContentItem> movies;
                final List<ContentItem> series;
                MigrationFlags.log("NO_LEGACY_FALLBACK screen=Home");
                HomeRoomData fromRoom = tryLoadHomeFromRoom(context.getApplicationContext());
                // Room data counts only when at least one list is non-empty.
                if (fromRoom != null
                        && ((fromRoom.movies != null && !fromRoom.movies.isEmpty())
                        || (fromRoom.series != null && !fromRoom.series.isEmpty()))) {
                    movies = fromRoom.movies;
                    series = fromRoom.series;
                } else {
                    movies = new ArrayList<>();
                    series = new ArrayList<>();
                }

                boolean hasMoviesCache = movies != null && !movies.isEmpty();
                boolean hasSeriesCache = series != null && !series.isEmpty();
                XtreamDataManager xtreamForCatalog =
                        XtreamDataManager.getInstance(context.getApplicationContext());
                // The full-or-preview mode is only logged here; the decision that uses it is made
                // again on the main thread.
                boolean catalogFullMode =
                        xtreamForCatalog != null
                                && (xtreamForCatalog.isFullCatalogReady() || xtreamForCatalog.isVodCatalogReady());
                MigrationFlags.log(
                        "UI_HOME_LOAD_CACHE movies=" + (movies != null ? movies.size() : -1)
                                + " series=" + (series != null ? series.size() : -1)
                                + " datasetMode=" + (catalogFullMode ? "FULL" : "PREVIEW"));

                Log.d(
                    TAG,
                    "📊 Cache unificado - Movies: "
                        + hasMoviesCache
                        + ", Series: "
                        + hasSeriesCache);

                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;

                    if (hasMoviesCache || hasSeriesCache) {
                        Log.d(TAG, "✅ Cache unificado disponível - renderizando");
                        applyHomeMinimum(movies, series);
                        // With both lists present, a preview-only catalog also asks for the
                        // background full sync, and return skips the placeholder title text.
                        if (hasMoviesCache && hasSeriesCache) {
                            Context appCtxForSeq = context.getApplicationContext();
                            XtreamDataManager xmForSeq = XtreamDataManager.getInstance(appCtxForSeq);
                            boolean previewHomeBoot =
                                    xmForSeq != null
                                            && !xmForSeq.isFullCatalogReady()
                                            && !xmForSeq.isVodCatalogReady();
                            if (previewHomeBoot) {
                                Log.d(
                                    TAG,
                                    "⚡ PREVIEW detectado com dados - enfileirando completar catálogo");
                                maybeStartSequentialFullLoadAfterHomeStable();
                            }
                            return;
                        }
                        Log.d(
                            TAG,
                            "⚡ Cache unificado parcial detectado - completando conteúdo ausente");
                        // With one side missing, a sync is requested and the side already rendered
                        // stays.
                        enqueueHomeMinimumSync();
                    } else {
                        Log.d(
                            TAG,
                            "⚠️ Cache unificado ausente - solicitando carga única");
                        enqueueHomeMinimumSync();
                        startHomeRecoveryPolling(context.getApplicationContext());
                    }

                    // Reached only when both lists were not present; the text is replaced when a
                    // banner item is shown.
                    if (tvTitle != null) {
                        tvTitle.setText("Carregando conteúdo...");
                    }
                });
            });
        }
    }

    /**
     * Tenta montar a tela inicial a partir do Room (volume reduzido).
     * Retorna null se o Room estiver desativado, a conta não for identificada ou não houver itens.
     */
    private HomeRoomData tryLoadHomeFromRoom(Context appCtx) {
        // Runs database queries and is only called from pool tasks.
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            return null;
        }
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return null;
        }
        // Casts the application context to TvOnlinePlusApplication, so it must be that Application
        // subclass.
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (repo == null) {
            return null;
        }

        long t0 = SystemClock.elapsedRealtime();

        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();

        // FILMES: pool curado
        if (repo.hasBaseline(accountKey, "MOVIES")) {
            // A domain without a baseline is skipped, leaving its list empty.
            movies = repo.homeCuratedPool(accountKey,
                    "MOVIES", HOME_RECENT_POOL);
        }
        // SÉRIES: pool curado; com menos de 2 itens, completa com topRecent sem repetir ids.
        if (repo.hasBaseline(accountKey, "SERIES")) {
            series = repo.homeCuratedPool(accountKey,
                    "SERIES", HOME_RECENT_POOL);
            // Example: the curated series query returns one item; topRecent then adds the first
            // recent series with a new id, reaching two, and stops.
            if (series == null || series.size() < 2) {
                List<ContentItem> recent = repo.topRecent(accountKey,
                        "SERIES", HOME_RECENT_POOL);
                if (recent != null && !recent.isEmpty()) {
                    if (series == null) series = new ArrayList<>();
                    Set<String> have = new HashSet<>();
                    for (ContentItem it : series) {
                        if (it != null && it.getId() != null) {
                            have.add(it.getId());
                        }
                    }
                    for (ContentItem it : recent) {
                        if (series.size() >= 2) {
                            break;
                        }
                        if (it != null && it.getId() != null && have.add(it.getId())) {
                            series.add(it);
                        }
                    }
                }
            }
        }

        // Returns null rather than an empty holder, so callers test one condition.
        if ((movies == null || movies.isEmpty())
                && (series == null || series.isEmpty())) {
            return null;
        }
        long t1 = SystemClock.elapsedRealtime();
        MigrationFlags.log("DB_HIT screen=Home domain=MOVIES|SERIES query=home_curated_pool"
                + " moviesCount=" + (movies != null ? movies.size() : 0)
                + " seriesCount=" + (series != null ? series.size() : 0)
                + " elapsedMs=" + (t1 - t0)
                + " thread=" + Thread.currentThread().getName()
                + " source=room");
        return new HomeRoomData(movies, series);
    }

    /** Chave da conta: a última salva, senão calculada a partir das preferências. */
    private String resolveAccountKey(Context context) {
        String active = AccountScope.getLastAccountKey(context);
        if (!TextUtils.isEmpty(active)) {
            return active;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Read from resources by applyHeroBackdropLayoutMode; it decides which backdrop view receives
     * images and whether the fullscreen layers get the menu inset.
     */
    private boolean heroFullscreenBackdrop;

    /**
     * Polls Room every 2.5 s on the pool. When data arrives it stops and applies it; otherwise it
     * requests a sync, which is itself limited to once per 4 s. Calling this again restarts the
     * count.
     */
    private void startHomeRecoveryPolling(@NonNull Context appCtx) {
        if (!isAdded()) return;
        if (appCtx == null) return;

        if (homeRecoveryRunnable != null) {
            destaqueHandler.removeCallbacks(homeRecoveryRunnable);
        }
        homeRecoveryAttempts = 0;
        homeRecoveryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    homeRecoveryRunnable = null;
                    return;
                }
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);
                }
                // The Room read is asynchronous, so the tick reposts itself below before knowing
                // the outcome.
                backgroundExecutor.execute(() -> {
                    if (!isAdded()) return;
                    HomeRoomData loaded = tryLoadHomeFromRoom(appCtx);
                    if (loaded != null
                            && ((loaded.movies != null && !loaded.movies.isEmpty())
                            || (loaded.series != null && !loaded.series.isEmpty()))) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                // The loop is stopped on the UI thread once data is in, after this
                                // tick has already reposted itself.
                                destaqueHandler.removeCallbacks(this);
                                if (homeRecoveryRunnable == this) {
                                    homeRecoveryRunnable = null;
                                }
                                applyHomeMinimum(loaded.movies, loaded.series);
                                showLoadingOverlay(false);
                            });
                        }
                        return;
                    }
                    // With 2.5 s ticks and the 4 s sync debounce, roughly every other tick
                    // actually enqueues work.
                    enqueueHomeMinimumSync();
                });

                // Poll every 2.5s, up to 24 attempts
                homeRecoveryAttempts++;
                if (homeRecoveryAttempts >= 24) {
                    homeRecoveryRunnable = null;
                    return;
                }
                destaqueHandler.postDelayed(this, 2500);
            }
        };
        destaqueHandler.postDelayed(homeRecoveryRunnable, 2500);
    }

    /**
     * Unlike loadContent it leaves current state and the overlay alone; an empty Room read changes
     * nothing.
     */
    private void refreshHomeFromRoomAsync() {
        if (!isAdded() || getContext() == null) return;
        ExecutorService ex = backgroundExecutor == null || backgroundExecutor.isShutdown()
                ? (backgroundExecutor = Executors.newFixedThreadPool(3))
                : backgroundExecutor;
        Context appCtx = requireContext().getApplicationContext();
        ex.execute(() -> {
            HomeRoomData loaded = tryLoadHomeFromRoom(appCtx);
            if (loaded == null || (loaded.movies == null || loaded.movies.isEmpty()) && (loaded.series == null || loaded.series.isEmpty())) {
                return;
            }
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                applyHomeMinimum(loaded.movies, loaded.series);
            });
        });
    }

    private void enqueueHomeDomainSync() {
        enqueueHomeMinimumSync();
    }

    /**
     * Enqueues movie and series sync work with ExistingWorkPolicy.KEEP, so existing unique work of
     * the same name stays as it is; calls within 4 s of the last enqueue are skipped.
     */
    private void enqueueHomeMinimumSync() {
        if (!isAdded() || getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // The timestamp is set only when work is actually enqueued.
        if (now - lastHomeSyncEnqueueAtMs < 4000L) {
            MigrationFlags.log("SYNC_ENQUEUE_SKIP screen=Home reason=debounce");
            return;
        }
        lastHomeSyncEnqueueAtMs = now;

        CatalogSyncManager.enqueueDomainSync(
                appCtx,
                accountKey,
                true,
                "MOVIES",
                ExistingWorkPolicy.KEEP,
                true,
                true
        );
        CatalogSyncManager.enqueueDomainSync(
                appCtx,
                accountKey,
                true,
                "SERIES",
                ExistingWorkPolicy.KEEP,
                true,
                true
        );
        MigrationFlags.log("SYNC_ENQUEUE_MIN screen=Home domain=MOVIES|SERIES policy=KEEP");
    }

    /**
     * Asks CatalogSyncManager on the pool whether a foreground movie sync is needed, passing
     * 'Home_stable' as the reason.
     */
    private void maybeStartSequentialFullLoadAfterHomeStable() {
        if (!isAdded() || getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }
        ExecutorService ex = backgroundExecutor == null || backgroundExecutor.isShutdown()
                ? (backgroundExecutor = Executors.newFixedThreadPool(3))
                : backgroundExecutor;
        ex.execute(() -> CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "MOVIES",
                false,
                "Home_stable"
        ));
    }

    /**
     * Exactly one backdrop layer stays visible; the other is cleared in Glide and emptied.
     */
    private void applyHeroBackdropLayoutMode() {
        if (getResources() == null) return;
        heroFullscreenBackdrop = getResources().getBoolean(R.bool.home_hero_fullscreen_backdrop);
        // In inline mode the fullscreen layers' top margins return to zero, since the menu inset
        // only applies to them in fullscreen mode.
        if (!heroFullscreenBackdrop) {
            // Inline backdrop mode: hide and clear the fullscreen layers
            applyTopInsetToFullscreenHeroLayer(ivBackdropFullscreen, 0);
            applyTopInsetToFullscreenHeroLayer(homeGlobalScrim, 0);
            if (ivBackdropFullscreen != null) {
                try {
                    Glide.with(ivBackdropFullscreen).clear(ivBackdropFullscreen);
                } catch (Exception ignored) {
                }
                ivBackdropFullscreen.setVisibility(View.GONE);
                ivBackdropFullscreen.setImageDrawable(null);
            }
            if (homeGlobalScrim != null) {
                homeGlobalScrim.setVisibility(View.GONE);
            }
            if (ivBackdrop != null) {
                ivBackdrop.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Fullscreen backdrop mode: hide and clear the inline backdrop
        if (ivBackdropFullscreen != null) {
            ivBackdropFullscreen.setVisibility(View.VISIBLE);
        }
        if (homeGlobalScrim != null) {
            homeGlobalScrim.setVisibility(View.VISIBLE);
        }
        if (ivBackdrop != null) {
            try {
                Glide.with(ivBackdrop).clear(ivBackdrop);
            } catch (Exception ignored) {
            }
            ivBackdrop.setVisibility(View.GONE);
            ivBackdrop.setImageDrawable(null);
        }
    }

    /**
     * Pads the front content down by the top menu's measured height, or a dimension fallback when
     * it is not measured yet. In fullscreen mode it also pushes the backdrop and scrim below the
     * menu.
     */
    private void syncHomeFrontInsetBelowMenu() {
        if (!isAdded() || getView() == null || homeFrontContent == null) return;
        Activity activity = getActivity();
        View menu = activity != null ? activity.findViewById(R.id.ly_home) : null;
        Runnable applyInset = () -> {
            int topInset;
            // A zero height means the menu has not been laid out, so the fallback dimension is
            // used.
            if (menu != null && menu.getHeight() > 0) {
                topInset = menu.getHeight();
            } else {
                topInset = 0;
                try {
                    topInset = getResources().getDimensionPixelSize(R.dimen.main_floating_nav_clearance);
                } catch (Exception ignored) {
                }
            }
            homeFrontContent.setPadding(homeFrontContent.getPaddingLeft(), topInset,
                    homeFrontContent.getPaddingRight(), homeFrontContent.getPaddingBottom());
            if (heroFullscreenBackdrop) {
                applyTopInsetToFullscreenHeroLayer(ivBackdropFullscreen, topInset);
                applyTopInsetToFullscreenHeroLayer(homeGlobalScrim, topInset);
            }
        };
        // Wait for the menu to be laid out so its height is known
        if (menu != null) {
            menu.post(applyInset);
        } else {
            applyInset.run();
        }
    }

    /**
     * Only FrameLayout parents are handled; new layout params are set only when the margin
     * actually changes.
     */
    private void applyTopInsetToFullscreenHeroLayer(View layer, int topInset) {
        if (layer == null) return;
        ViewGroup.LayoutParams lp = layer.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lp;
        if (params.topMargin != topInset) {
            params.topMargin = topInset;
            layer.setLayoutParams(params);
        }
    }

    /**
     * Root visible, content INVISIBLE, backdrop GONE and overlay shown: the loading state that
     * applyHomePresentationVisibility later reverses.
     */
    private void showUIWithPlaceholders() {
        View root = getView();
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }
        if (homeFrontContent != null) {
            homeFrontContent.setVisibility(View.INVISIBLE);
        }
        ImageView target = heroBackdropLoadTarget();
        if (target != null) {
            target.setVisibility(View.GONE);
        }
        showLoadingOverlay(true);
    }

    /**
     * Uses preloaded featured lists when present. Only when neither exists does it also start the
     * TMDB-backed preparation in prepareHomeLists.
     */
    private void processOrganizedContentImmediate(XtreamDataManager.OrganizedContent organizedContent) {
        List<ContentItem> preloadedMovies = FeaturedContentPreloader.getFeaturedMovies(getContext());
        List<ContentItem> preloadedSeries = FeaturedContentPreloader.getFeaturedSeries(getContext());

        List<ContentItem> filmes = (preloadedMovies != null && !preloadedMovies.isEmpty())
                ? preloadedMovies
                : selectHomeItems(organizedContent.getMovies(), true);
        List<ContentItem> series = (preloadedSeries != null && !preloadedSeries.isEmpty())
                ? preloadedSeries
                : selectHomeItems(organizedContent.getSeries(), false);

        showDataImmediately(filmes, series);

        if ((preloadedMovies == null || preloadedMovies.isEmpty())
                && (preloadedSeries == null || preloadedSeries.isEmpty())) {
            prepareHomeLists(filmes, series);
        }
    }

    /**
     * Applies the given lists on the main thread. If no banner has been shown yet, it shows the
     * first candidate and, in control mode, focuses the first movie card.
     */
    private void showDataImmediately(List<ContentItem> filmes, List<ContentItem> series) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            homeMoviesExtended = dedupAndLimit(removeAdultItems(filmes), 80);
            resetHomeHeroCatalog(filmes, series);

            applyTopMoviesStable(filmes, now);
            if (filmes != null && !filmes.isEmpty()) {
                homeMoviesReady = true;
            }
            applyTopSeriesStable(series, now);
            if (series != null && !series.isEmpty()) {
                homeSeriesReady = true;
            }
            applyContinueWatchingStable();

            // Forces the first banner only while none has been shown.
            applyHomeHeroUiAfterCatalogUpdate(!hasInitialDestaque);

            maybeStartHeroLogoEnrich(filmes, series);

            if (!hasInitialDestaque) {
                ContentItem primeiroDestaque = firstDestaqueForBanner();
                if (primeiroDestaque != null) {
                    updateDestaqueImmediate(primeiroDestaque);
                    heroBannerReady = true;
                    if (destaquesList.size() > 1 && !isUserNavigatingCarousel()) {
                        startBannerAutoRotate();
                    }
                    // Focuses the first laid-out child on the next frame, after the adapter has
                    // bound it.
                    if (TouchFocusUtils.isControlMode(getContext()) && recyclerViewFilmes != null && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                        recyclerViewFilmes.post(() -> {
                            if (recyclerViewFilmes.getChildCount() > 0) {
                                View firstItem = recyclerViewFilmes.getChildAt(0);
                                if (firstItem != null) {
                                    firstItem.requestFocus();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows an item in the banner now. It first sets currentTmdbSearchId, which the async banner
     * callbacks compare against, then starts TMDB enrichment, and then fills logo or title,
     * buttons, dots, backdrop and detail lines.
     */
    private void updateDestaqueImmediate(ContentItem item) {
        if (item == null) return;
        if (!isAdded() || getView() == null) return;

        String itemId = item.getId();
        String lastId = currentTmdbSearchId;
        if (itemId == null || itemId.isEmpty()) {
            currentTmdbSearchId = null;
        } else {
            currentTmdbSearchId = itemId;
        }

        if (DEBUG_LOGS) {
            Log.d("HomeFragment", "🔄 updateDestaqueImmediate: " + item.getTitle() +
                " (ID: " + itemId + ", anterior: " + lastId + ")");
        }

        // Enrichment starts before currentDestaque is reassigned; its results are posted to the
        // main thread, so they run after this method finishes.
        fetchTMDBDetailsForBannerInBackground(item);

        currentDestaque = item;
        hasInitialDestaque = true;
        heroBannerReady = true;
        // A valid logo replaces the text title; otherwise the title text shows and any earlier
        // logo is cleared.
        if (ivTitleLogo != null && hasValidHeroLogo(item)) {
            ivTitleLogo.setVisibility(View.VISIBLE);
            loadImageIntoView(ivTitleLogo, item.getLogo(), false, true);
            if (tvTitle != null) {
                tvTitle.setVisibility(View.GONE);
            }
        } else if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
            ivTitleLogo.setImageDrawable(null);
            if (tvTitle != null) {
                tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
                tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
            }
        } else if (tvTitle != null) {
            tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
            tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
        }
            showHeroButtons(item);
            updateHeroDots(destaquesList.size(), destaqueIndex);

                    ImageView heroBackdrop = heroBackdropLoadTarget();
                    if (heroBackdrop != null) {
                        String backdropUrl = resolveHeroBannerBackdropUrl(item);

                        // The backdrop load waits one frame and runs only if the banner still
                        // shows this item, so fast rotation loads only the last one.
                        if (!TextUtils.isEmpty(backdropUrl)) {
                            final String expectedId = item.getId();
                            // Load only if this item is still the current highlight
                            heroBackdrop.post(() -> {
                                ImageView targetNow = heroBackdropLoadTarget();
                                if (targetNow == null) {
                                    return;
                                }
                                if (currentDestaque == null
                                        || currentDestaque.getId() == null
                                        || expectedId == null
                                        || !currentDestaque.getId().equals(expectedId)) {
                                    return;
                                }
                                if (currentTmdbSearchId == null || !currentTmdbSearchId.equals(expectedId)) {
                                    return;
                                }
                                loadHeroBackdrop(targetNow, backdropUrl, expectedId);
                            });
                        } else if (!heroBackdropInitialized) {
                            heroBackdrop.setImageResource(R.drawable.placeholderfs);
                        }
                    }

                    if (tvDirected != null) {
                        String directedBy = item.getDirectedBy();
                        tvDirected.setText(!TextUtils.isEmpty(directedBy) ? "Direção: " + directedBy : "");
                        tvDirected.setVisibility(TextUtils.isEmpty(directedBy) ? View.GONE : View.VISIBLE);
                    }
                    if (tvDuration != null) {
                        int duration = item.getDuration();
                        // Duration is in seconds; formatDuration(5400) gives '1h 30m'.
                        tvDuration.setText(duration > 0 ? formatDuration(duration) : "");
                        tvDuration.setVisibility(duration > 0 ? View.VISIBLE : View.GONE);
                    }
                    updateHeroGenreUi(item.getGenre());
                    if (tvCast != null) {
                        String cast = item.getCast();
                        tvCast.setText(!TextUtils.isEmpty(cast) ? "Elenco: " + cast : "");
                        tvCast.setVisibility(TextUtils.isEmpty(cast) ? View.GONE : View.VISIBLE);
                    }
                    if (tvPlot != null) {
                        String description = item.getDescription();
                        if (!TextUtils.isEmpty(description)) {
                            tvPlot.setText(description);
                            tvPlot.setVisibility(View.VISIBLE);
                        } else {
                            tvPlot.setText("");
                            tvPlot.setVisibility(View.GONE);
                        }
                        tvPlot.setSelected(true);
                    }

            ImageView heroTarget = heroBackdropLoadTarget();
            if (heroTarget != null) {
                heroTarget.setAlpha(1f);
            }
    }

    /**
     * Collects one TMDB backdrop candidate and two provider images, then lets TmdbImageGate choose
     * which to load.
     */
    private String resolveHeroBannerBackdropUrl(@Nullable ContentItem item) {
        if (item == null) return null;
        String tmdbPrimary = item.getBackdropUrl();
        // The text 'null' in any case counts as missing.
        if (TextUtils.isEmpty(tmdbPrimary) || "null".equalsIgnoreCase(tmdbPrimary)) {
            tmdbPrimary = null;
        }
        if (tmdbPrimary == null || !HomeHeroLogoUtils.hasHeroBannerBackdrop(item)) {
            tmdbPrimary = HomeHeroLogoUtils.hasTmdbBackdrop(item) ? item.getBackdropUrl() : null;
        }
        String xtreamBackdrop = isValidHttpImage(item.getServerPosterUrl()) ? item.getServerPosterUrl() : null;
        String xtreamPoster = isValidHttpImage(item.getPosterUrl()) ? item.getPosterUrl() : null;
        return TmdbImageGate.pickLoadUrl(tmdbPrimary, xtreamBackdrop, xtreamPoster, tmdbPrimary);
    }

    private boolean isValidHttpImage(String url) {
        return !TextUtils.isEmpty(url)
                && !"null".equalsIgnoreCase(url)
                && url.startsWith("http");
    }

    /**
     * Debounced variant. It skips non-gated items, a hidden or paused fragment and the id already
     * shown, then shows the last requested item 250 ms after the final call.
     */
    private void updateDestaque(ContentItem item) {
        if (item == null) {
            Log.w("HomeFragment", "updateDestaque: item é null");
            return;
        }
        if (!HomeStylizedTitleGate.canShowInHomeHero(item)) {
            return;
        }

        if (!isVisible() || !isResumed()) {
            return;
        }

        String itemId = item.getId();
        if (currentDestaque != null && currentDestaque.getId() != null && itemId != null && itemId.equals(currentDestaque.getId())) {
            return;
        }

        // Debounce rapid changes; only the last pending item is shown
        pendingDestaqueItem = item;
        if (pendingDestaqueRunnable == null) {
            pendingDestaqueRunnable = () -> {
                if (!isVisible() || !isResumed()) {
                    return;
                }
                ContentItem pending = pendingDestaqueItem;
                pendingDestaqueItem = null;
                if (pending == null) {
                    return;
                }
                updateDestaqueImmediate(pending);
            };
        }
        destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        destaqueHandler.postDelayed(pendingDestaqueRunnable, 250);
    }

    /**
     * Shows the first banner candidate unless it is already showing, or unless the current item
     * already has both a logo and a backdrop URL.
     */
    private void ensureInitialBannerWithoutFocus() {
        if (!isAdded() || getView() == null) return;
        ContentItem first = firstDestaqueForBanner();
        if (first == null) return;
        if (currentDestaque != null
                && hasInitialDestaque
                && currentDestaque.getId() != null
                && currentDestaque.getId().equals(first.getId())) {
            return;
        }
        if (currentDestaque != null
                && hasInitialDestaque
                && hasValidHeroLogo(currentDestaque)
                && resolveHeroBannerBackdropUrl(currentDestaque) != null) {
            return;
        }
        syncDestaqueIndexForItem(first);
        updateDestaqueImmediate(first);
        heroBannerReady = true;
        if (!isUserNavigatingCarousel()) {
            // Rotation starts only when no row has focus.
            startBannerAutoRotate();
        }
    }

    /** Auto-rotate do banner hero (10s). */
    private void startBannerAutoRotate() {
        stopBannerAutoRotate();
        int readyCount = countBannerReadyItems();
        // Needs at least two gated items; for example, a four-item list with only one logo never
        // rotates.
        if (readyCount <= 1) return;

        Log.d("HomeFragment", "🔄 Banner auto-rotate INICIADO (itens=" + destaquesList.size()
                + ", intervalo=10000ms)");
        bannerAutoRotateRunnable = () -> {
            if (!isAdded() || getActivity() == null || destaquesList == null || destaquesList.isEmpty()) {
                bannerAutoRotateActive = false;
                return;
            }
            // While a row has focus the tick is skipped and retried 10 s later, keeping the
            // current item.
            if (isUserNavigatingCarousel()) {
                destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
                return;
            }
            destaqueIndex = nextDestaqueIndexForBanner(destaqueIndex);
            ContentItem nextItem = destaquesList.get(destaqueIndex);
            if (nextItem != null) {
                Log.d("HomeFragment", "🔄 Banner auto-rotate → índice " + destaqueIndex
                        + " título=" + nextItem.getTitle());
                updateDestaqueImmediate(nextItem);
            }
            // Rechecks the field because stopBannerAutoRotate nulls it, so a tick that was already
            // running does not post again after a stop.
            if (bannerAutoRotateRunnable != null) {
                destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
            }
        };
        bannerAutoRotateActive = true;
        destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
    }

    private void stopBannerAutoRotate() {
        bannerAutoRotateActive = false;
        if (bannerAutoRotateRunnable != null) {
            destaqueHandler.removeCallbacks(bannerAutoRotateRunnable);
            bannerAutoRotateRunnable = null;
        }
    }

    /** Placeholder visual do banner de destaques. */
    private void showBannerPlaceholder() {
        ImageView backdrop = heroBackdropLoadTarget();
        if (backdrop != null) {
            backdrop.setImageResource(R.drawable.placeholderfs);
        }
        if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
        }
        if (tvTitle != null) {
            if (currentDestaque != null) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(currentDestaque.getTitle() != null ? currentDestaque.getTitle() : "Carregando...");
            }
        }
        if (tvDirected != null) tvDirected.setText("Direção: ...");
        if (tvDuration != null) tvDuration.setText("...");
        if (tvGenre != null) {
            if (shouldShowHeroGenre()) {
                tvGenre.setText("Gênero: ...");
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }
        if (tvCast != null) tvCast.setText("Elenco: ...");
        if (tvPlot != null) tvPlot.setText("Carregando informações...");
    }

    /**
     * Refreshes the banner after enrichment, only for the item still shown. Unlike
     * updateDestaqueImmediate, it writes 'N/A' or '0h 0m' for missing fields instead of hiding
     * them.
     */
    private void updateDestaqueUI(ContentItem item) {
        if (item == null) return;

        // VERIFICAÇÃO: Só atualizar UI se o fragment está visível
        if (!isVisible() || !isResumed()) {
            return;
        }

        // Verificar se ainda estamos mostrando o mesmo item (evitar race condition)
        if (currentDestaque != null && currentDestaque.getId() != null && item.getId() != null) {
            if (!item.getId().equals(currentDestaque.getId())) {
                // Item já mudou, ignorar update antigo
                Log.d("HomeFragment", "🔄 Ignorando updateDestaqueUI para ID " + item.getId() + " (banner em " + currentDestaque.getId() + ")");
                return;
            }
        }

        // Apenas verificar se o ID rastreado corresponde (não limpar, pois pode ser o mesmo item)
        if (currentTmdbSearchId != null && item.getId() != null) {
            if (!currentTmdbSearchId.equals(item.getId())) {
                // IDs diferentes = item já mudou, ignorar update antigo
                Log.d("HomeFragment", "🔄 Ignorando updateDestaqueUI - ID de rastreamento diferente (" + currentTmdbSearchId + " vs " + item.getId() + ")");
                return;
            }
        }

        if (ivTitleLogo != null && hasValidHeroLogo(item)) {
            ivTitleLogo.setVisibility(View.VISIBLE);
            loadImageIntoView(ivTitleLogo, item.getLogo(), false, true);
            if (tvTitle != null) tvTitle.setVisibility(View.GONE);
        } else {
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
            if (tvTitle != null) {
                tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
                tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
            }
            showHeroButtons(item);
        }
        
        // Atualizar Directed by
        if (tvDirected != null) {
            String directedBy = item.getDirectedBy();
            if (!TextUtils.isEmpty(directedBy)) {
                tvDirected.setText("Direção: " + directedBy);
            } else {
                tvDirected.setText("Direção: N/A");
            }
        }
        
        // Atualizar Duration
        if (tvDuration != null) {
            int duration = item.getDuration();
            if (duration > 0) {
                String durationStr = formatDuration(duration);
                tvDuration.setText(durationStr);
            } else {
                tvDuration.setText("0h 0m");
            }
        }
        
        // Atualizar Genre
        updateHeroGenreUi(item.getGenre());
        
        // Atualizar Cast
        if (tvCast != null) {
            String cast = item.getCast();
            if (!TextUtils.isEmpty(cast)) {
                tvCast.setText("Elenco: " + cast);
            } else {
                tvCast.setText("Elenco: N/A");
            }
        }
        
        // Atualizar Plot/Description
        if (tvPlot != null) {
            String description = item.getDescription();
            if (description != null && !description.isEmpty()) {
                tvPlot.setText(description);
            } else {
                tvPlot.setText("Sinopse não disponível.");
            }
        }

        // The backdrop is reloaded with the enriched URL, keyed to this item's id.
        String bannerBackdrop = resolveHeroBannerBackdropUrl(item);
        ImageView backdropTarget = heroBackdropLoadTarget();
        if (backdropTarget != null && !TextUtils.isEmpty(bannerBackdrop)) {
            loadHeroBackdrop(backdropTarget, bannerBackdrop, item.getId());
        }
    }

    /** Pré-carrega backdrops dos destaques. */
    private void preloadHeroBackdrops() {
        if (!isAdded() || destaquesList == null || destaquesList.isEmpty()) return;
        for (ContentItem item : destaquesList) {
            if (item == null) continue;
            String url = resolveHeroBannerBackdropUrl(item);
            if (TextUtils.isEmpty(url)) continue;
            // Uses the same URL rewriting as loadHeroBackdrop, so the preloaded request fetches
            // the same image address.
            Glide.with(this)
                    .load(TmdbImageGate.resolveLoadUrl(preferTmdbHeroBackdropUrl(url)))
                    .preload();
        }
    }

    /**
     * Hero full-width: on hero_backdrop, centerCrop via {@link ImageView.ScaleType#MATRIX}.
     * Fallback: if a TMDB URL fails, retries once with the provider poster (server or original).
     */
    private void loadHeroBackdrop(ImageView view, String imageUrl, String expectedItemId) {
        loadHeroBackdrop(view, imageUrl, expectedItemId, true);
    }

    /**
     * allowProviderFallback is false on the retry, so a failed fallback is not retried again.
     */
    private void loadHeroBackdrop(ImageView view, final String imageUrl, final String expectedItemId,
                                  final boolean allowProviderFallback) {
        if (view == null || TextUtils.isEmpty(imageUrl) || !isAdded()) return;
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;

        final String loadUrl = TmdbImageGate.resolveLoadUrl(preferTmdbHeroBackdropUrl(imageUrl));
        boolean isFullscreenBackdrop = view.getId() == R.id.hero_backdrop_fullscreen;
        boolean isHeroBackdrop = view.getId() == R.id.hero_backdrop;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Targets are capped at 1920 by 1080; the inline hero uses 16:9 of the width, for example
        // 1280 wide gives 720 high.
        int screenWidth = Math.min(1920, Math.max(1, dm.widthPixels));
        int screenHeight = Math.min(1080, Math.max(1, dm.heightPixels));
        int targetWidth;
        int targetHeight;
        if (isFullscreenBackdrop) {
            targetWidth = screenWidth;
            targetHeight = screenHeight;
        } else {
            targetWidth = screenWidth;
            targetHeight = Math.min(1080, Math.max(1, Math.round(screenWidth * 9f / 16f)));
        }

        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory for these large
        // images.
        RequestOptions options = RequestOptions.centerCropTransform()
                .override(targetWidth, targetHeight)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        // Before the first success, both placeholder and error show placeholderfs; afterwards both
        // are transparent.
        int placeholderRes = heroBackdropInitialized ? android.R.color.transparent : R.drawable.placeholderfs;
        int errorRes = !heroBackdropInitialized ? R.drawable.placeholderfs : android.R.color.transparent;

        RequestBuilder<Drawable> requestBuilder = Glide.with(view)
                .load(loadUrl)
                .apply(options)
                .placeholder(placeholderRes)
                .error(errorRes)
                .transition(DrawableTransitionOptions.withCrossFade(400));

        // For some URLs the gate only allows a disk-cache hit, so an uncached image goes straight
        // to the failure path.
        if (TmdbImageGate.shouldOnlyUseDiskCache(loadUrl)) {
            requestBuilder = requestBuilder.onlyRetrieveFromCache(true);
        }

        final boolean finalIsHeroBackdrop = isHeroBackdrop;
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                TmdbImageGate.onImageFailure(loadUrl, e);
                // Only a failed TMDB URL falls back to provider images, and only when the fallback
                // is a different, non-TMDB URL.
                if (allowProviderFallback && currentDestaque != null && ImageUrlValidator.isTmdbUrl(loadUrl)) {
                    String fallback = TmdbImageGate.pickLoadUrl(
                            null,
                            currentDestaque.getServerPosterUrl(),
                            currentDestaque.getPosterUrl());
                    if (fallback != null && !fallback.equals(loadUrl)
                            && !ImageUrlValidator.isTmdbUrl(fallback) && isAdded()) {
                        loadHeroBackdrop(view, fallback, expectedItemId, false);
                    }
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning true tells Glide the listener handled the result, so the image is not
                // set when the banner has moved to another item.
                if (expectedItemId != null && currentDestaque != null) {
                    String currentId = currentDestaque.getId();
                    if (currentId == null || !currentId.equals(expectedItemId)) return true;
                }
                TmdbImageGate.onImageSuccess(loadUrl);
                heroBackdropInitialized = true;
                if (finalIsHeroBackdrop) {
                    // The inline hero gets the top-anchored matrix crop; the fullscreen layer uses
                    // a plain centre crop with the matrix reset.
                    adjustHeroBackdropMatrixCenterCrop(view);
                } else {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageMatrix(new Matrix());
                }
                return false;
            }
        }).into(view);
    }

    /** Scales to fill the view; centered horizontally, anchored to top (crops bottom). */
    private void adjustHeroBackdropMatrixCenterCrop(ImageView view) {
        if (view == null || view.getDrawable() == null) return;
        view.post(() -> {
            Drawable drawable = view.getDrawable();
            if (drawable == null) return;
            int vw = view.getWidth();
            int vh = view.getHeight();
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return;

            // Example: a 1920 by 1080 view with a 1280 by 720 image gives scale 1.5 and dx 0; a
            // 1000 by 1000 image gives scale 1.92, a 1920-wide image, and the bottom 840 px
            // cropped.
            float scale = Math.max((float) vw / dw, (float) vh / dh);
            Matrix matrix = new Matrix();
            float scaledWidth = dw * scale;
            float dx = (vw - scaledWidth) / 2f;
            float dy = 0f; // anchor to top, crop bottom only
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            view.setScaleType(ImageView.ScaleType.MATRIX);
            view.setImageMatrix(matrix);
        });
    }

    /** Prefer w1280 TMDB variant for hero. */
    private static String preferTmdbHeroBackdropUrl(String imageUrl) {
        if (imageUrl == null || !imageUrl.contains("image.tmdb.org")) {
            return imageUrl;
        }
        // Only the first listed size found is rewritten; for example, a '/t/p/w780/' path becomes
        // '/t/p/w1280/'. Other paths pass through unchanged.
        final String[] sizes = {"w92", "w154", "w185", "w300", "w342", "w380", "w500", "w780"};
        for (String size : sizes) {
            String needle = "/t/p/" + size + "/";
            if (imageUrl.contains(needle)) {
                return imageUrl.replace(needle, "/t/p/w1280/");
            }
        }
        return imageUrl;
    }

    /**
     * Routes by target id: the title logo loads fit-centre without animation, hero backdrops go
     * through loadHeroBackdrop, and other images use a 15% thumbnail and a 150 ms crossfade.
     */
    private void loadImageIntoView(ImageView imageView, String imageUrl, boolean centerCrop, boolean transparentPlaceholder) {
        if (imageView == null) return;
        if (!isAdded() || getView() == null) return; // Fragment foi destruído
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;

        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                boolean isFullscreenBackdrop = (imageView.getId() == R.id.hero_backdrop_fullscreen);
                boolean isHero = (imageView.getId() == R.id.hero_backdrop);
                boolean isHeroType = isFullscreenBackdrop || isHero;

                String finalImageUrl = TmdbImageGate.resolveLoadUrl(
                        isHeroType ? preferTmdbHeroBackdropUrl(imageUrl) : imageUrl);
                boolean isLogo = (imageView.getId() == R.id.hero_title_logo);
                RequestOptions glideOptions;

                if (centerCrop) {
                    glideOptions = RequestOptions.centerCropTransform();
                } else {
                    glideOptions = RequestOptions.fitCenterTransform();
                }

                if (isHeroType) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int targetWidth;
                    int targetHeight;
                    if (isFullscreenBackdrop) {
                        targetWidth = Math.min(1920, Math.max(1, dm.widthPixels));
                        targetHeight = Math.min(1080, Math.max(1, dm.heightPixels));
                    } else {
                        targetWidth = Math.min(1920, Math.max(1, dm.widthPixels));
                        targetHeight = Math.min(1080, Math.max(1, Math.round(targetWidth * 9f / 16f)));
                    }
                    glideOptions = glideOptions
                            .override(targetWidth, targetHeight)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                    MigrationFlags.log("GLIDE_OVERRIDE poster=0x0 backdrop=" + targetWidth + "x" + targetHeight);
                }

                RequestBuilder<Drawable> requestBuilder;

                if (isLogo) {
                    requestBuilder = Glide.with(imageView)
                            .load(finalImageUrl)
                            .apply(glideOptions)
                            .placeholder(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                            .error(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                            .dontAnimate();

                    requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                                    Object model,
                                                    com.bumptech.glide.request.target.Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       com.bumptech.glide.request.target.Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
                } else if (isHeroType) {
                    // The URL is already rewritten; a null expected id turns off the stale-item
                    // check for this load.
                    loadHeroBackdrop(imageView, finalImageUrl, null);
                    return;
                } else {
                    int placeholderRes = transparentPlaceholder || !centerCrop ? android.R.color.transparent : R.drawable.placeholderfs;
                    int errorRes = transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs;

                    // Other views load the caller's URL as given, not the gate-resolved one.
                    requestBuilder = Glide.with(imageView)
                            .load(imageUrl)
                            .thumbnail(0.15f)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .apply(glideOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(150));

                    requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                                    Object model,
                                                    com.bumptech.glide.request.target.Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       com.bumptech.glide.request.target.Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
                }
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao carregar imagem: " + e.getMessage());
                imageView.setImageResource(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
            }
        } else {
            imageView.setImageResource(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
        }
    }

    /**
     * 🎬 TMDB: Busca detalhes em fundo sem bloquear a UI
     */
    private void fetchTMDBDetailsForBannerInBackground(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) return;

        // A new banner fetch replaces the previous timeout, so only one is pending.
        if (tmdbTimeoutRunnable != null) tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);

        tmdbTimeoutRunnable = () -> {
            Log.w("HomeFragment", "⏱️ TMDB timeout - mantendo dados do servidor");
        };
        tmdbTimeoutHandler.postDelayed(tmdbTimeoutRunnable, 3000); // 3s timeout

        try {
            // Reusar executor se disponível
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newFixedThreadPool(3);
            }

            // The fetch only issues requests; the timeout is removed when that call returns, not
            // when responses arrive.
            backgroundExecutor.execute(() -> {
                try {
                    fetchTMDBDetailsForBanner(item);
                    if (tmdbTimeoutRunnable != null) {
                        tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Erro ao buscar TMDB em background", e);
                    if (tmdbTimeoutRunnable != null) {
                        tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao executar enrichBannerWithTMDB", e);
        }
    }

    /**
     * Calls details by TMDB id when one is known, otherwise searches by name; an error on the id
     * lookup falls back to the search.
     */
    private void fetchTMDBDetailsForBanner(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) {
            Log.w("HomeFragment", "fetchTMDBDetailsForBanner: TMDB Service ou item inválido");
            return;
        }

        // Only the exact 'movie' type uses movie endpoints; every other type is queried as TV.
        boolean isMovie = "movie".equals(item.getType());

        if (item.getTmdbId() > 0) {
            TMDBService.TMDBCallback tmdbCallback = new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> applyTmdbDataToBanner(tmdbItem)); // UI thread para atualização
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w("HomeFragment", "TMDB por ID falhou: " + error + " | Tentando por nome...");
                    // Fallback para busca por nome
                    searchTMDBByNameForBanner(item);
                }
            };

            if (isMovie) {
                tmdbService.getMovieDetails(item.getTmdbId(), tmdbCallback, tmdbRequestTag);
            } else {
                tmdbService.getTVDetails(item.getTmdbId(), tmdbCallback, tmdbRequestTag);
            }
        } else {
            // Busca por nome
            searchTMDBByNameForBanner(item);
        }
    }

    /**
     * Busca informações no TMDB pelo nome do filme/série para preencher informações faltantes nos detalhes
     */
    private void searchTMDBByNameForBanner(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) {
            return;
        }

        String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(item.getTitle());
        if (cleanName.isEmpty()) {
            Log.w("HomeFragment", "Nome limpo está vazio, não é possível buscar no TMDB");
            return;
        }

        boolean isMovie = "movie".equals(item.getType());

        com.dalnero.fusion.utils.TMDBService.TMDBCallback callback = new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbItem) {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> {
                    // Se encontrou o ID do TMDB, buscar detalhes completos para obter o logo
                    if (tmdbItem.getTmdbId() > 0) {
                        // Search results lack full details, so a details call follows when an id
                        // came back; if it fails, the search result is applied instead.
                        com.dalnero.fusion.utils.TMDBService.TMDBCallback detailCallback = new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailedItem) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> applyTmdbDataToBanner(detailedItem));
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.w("HomeFragment", "Falha ao buscar detalhes completos: " + error);
                                // Tenta aplicar o item básico mesmo sem logo
                                applyTmdbDataToBanner(tmdbItem);
                            }
                        };

                        // Usa o método apropriado baseado no tipo
                        if (isMovie) {
                            tmdbService.getMovieDetails(tmdbItem.getTmdbId(), detailCallback, tmdbRequestTag);
                        } else {
                            tmdbService.getTVDetails(tmdbItem.getTmdbId(), detailCallback, tmdbRequestTag);
                        }
                    } else {
                        // Se não tem TMDB ID, tenta aplicar o que conseguiu
                        applyTmdbDataToBanner(tmdbItem);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.w("HomeFragment", "TMDB não encontrou resultados para: " + cleanName);
            }
        };

        // Usa o método apropriado baseado no tipo
        if (isMovie) {
            tmdbService.searchMovie(cleanName, callback, tmdbRequestTag);
        } else {
            tmdbService.searchTV(cleanName, callback, tmdbRequestTag);
        }
    }

    /**
     * Aplica os dados do TMDB ao banner do currentDestaque
     * @param tmdbItem ContentItem retornado do TMDB com todos os dados
     */
    private void applyTmdbDataToBanner(ContentItem tmdbItem) {
        if (currentDestaque == null || tmdbItem == null) return;

        // Verifica se o ID de rastreamento ainda corresponde (evita sobrescrever banner correto)
        String currentItemId = currentDestaque != null ? currentDestaque.getId() : null;
        // Drops results once the tracked id no longer matches the banner item.
        if (currentTmdbSearchId != null && currentItemId != null && !currentTmdbSearchId.equals(currentItemId)) {
            Log.d("HomeFragment", "🔄 Ignorando applyTmdbDataToBanner - ID de rastreamento diferente ("
                + currentTmdbSearchId + " vs " + currentItemId + ")");
            return;
        }

        // Atualiza backdrop (capa de fundo)
        String newBackdrop = tmdbItem.getBackdropUrl();
        if (!TextUtils.isEmpty(newBackdrop) && !newBackdrop.equals("null") && !newBackdrop.equals("NULL")) {
            currentDestaque.setBackdropUrl(newBackdrop);
        }

        // Atualiza logo
        String newLogo = tmdbItem.getLogo();
        // A TMDB result without a logo clears the item's logo, which can then remove the item from
        // the banner through the gate below.
        if (!TextUtils.isEmpty(newLogo)) {
            currentDestaque.setLogo(newLogo);
        } else {
            // Invalida a logo
            currentDestaque.setLogo(null);
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
        }

        // Aplica todos os outros dados também
        if (!TextUtils.isEmpty(tmdbItem.getPosterUrl())) {
            currentDestaque.setPosterUrl(tmdbItem.getPosterUrl());
        }
        if (!TextUtils.isEmpty(tmdbItem.getDescription())) {
            currentDestaque.setDescription(tmdbItem.getDescription());
        }
        if (!TextUtils.isEmpty(tmdbItem.getGenre())) {
            currentDestaque.setGenre(tmdbItem.getGenre());
        }
        if (!TextUtils.isEmpty(tmdbItem.getCast())) {
            currentDestaque.setCast(tmdbItem.getCast());
        }
        if (!TextUtils.isEmpty(tmdbItem.getDirectedBy())) {
            currentDestaque.setDirectedBy(tmdbItem.getDirectedBy());
        }
        if (tmdbItem.getDuration() > 0) {
            currentDestaque.setDuration(tmdbItem.getDuration());
        }
        if (!TextUtils.isEmpty(tmdbItem.getRating())) {
            currentDestaque.setRating(tmdbItem.getRating());
        }
        if (tmdbItem.getTmdbId() > 0) {
            currentDestaque.setTmdbId(tmdbItem.getTmdbId());
        }

        // Sem título artístico (logo) do TMDB não exibimos o banner
        if (!com.dalnero.fusion.utils.HomeStylizedTitleGate.canShowInHomeHero(currentDestaque)) {
            removeDestaqueWithoutStylizedTitle(currentDestaque);
            return;
        }

        // Atualiza o banner com todos os dados (logo, descrição, etc)
        updateDestaqueUI(currentDestaque);

        // Marca que o banner está pronto
        heroBannerReady = true;
    }

    /**
     * Verifica se o item tem backdrop ou poster (informações visuais necessárias)
     * @param item Item a ser verificado
     * @return true se tem backdrop ou poster válido
     */
    private boolean hasHeroVisuals(ContentItem item) {
        if (item == null) return false;

        String backdrop = item.getBackdropUrl();
        String poster = item.getPosterUrl();

        boolean hasBackdrop = !TextUtils.isEmpty(backdrop) && !backdrop.equals("null") && !backdrop.equals("NULL");
        boolean hasPoster = !TextUtils.isEmpty(poster) && !poster.equals("null") && !poster.equals("NULL");

        return hasBackdrop || hasPoster; // Precisa ter pelo menos backdrop OU poster
    }

    /**
     * Verifica se o item tem informações completas do TMDB para exibir no banner
     * Requer: backdrop ou poster, logo, descrição, cast, genre e duração
     * @param item Item a ser verificado
     * @return true se tem todas as informações necessárias
     */
    private boolean hasCompleteTmdbData(ContentItem item) {
        if (item == null) return false;

        return hasHeroVisuals(item) &&
               !TextUtils.isEmpty(item.getLogo()) &&
               !TextUtils.isEmpty(item.getDescription()) &&
               !TextUtils.isEmpty(item.getGenre()) &&
               !TextUtils.isEmpty(item.getCast()) &&
               item.getDuration() > 0;
    }

    /**
     * Encontra o primeiro item válido (com informações completas do TMDB) da lista
     */
    private ContentItem getFirstValidHighlight(List<ContentItem> items) {
        if (items == null) return null;

        for (ContentItem item : items) {
            if (hasCompleteTmdbData(item)) {
                return item;
            }
        }

        return null; // Nenhum item válido encontrado
    }

    /**
     * Monta chave única para identificar um conteúdo
     * Se temos TMDB ID, usa tipo_id; senão, usa tipo_nome para evitar duplicatas
     */
    private String buildUniqueKey(ContentItem item) {
        if (item == null) return null;

        // Se o item tem TMDB ID válido, use como chave única
        if (item.getTmdbId() > 0) {
            // Example: a movie with TMDB id 603 gives 'movie_603'; without an id, the cleaned
            // lower-cased title is used, and a null type becomes 'content'.
            return (item.getType() != null ? item.getType() : "content") + "_" + item.getTmdbId();
        }

        // Senão, use tipo_nome (para deduplicação básica por nome, caso não tenha ID)
        String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(item.getTitle());
        if (TextUtils.isEmpty(cleanName)) return null;

        return (item.getType() != null ? item.getType() : "content") + "_" + cleanName.toLowerCase();
    }

    /**
     * Seconds to 'Hh Mm' or 'Mm'; for example, 2700 gives '45m' and 3660 gives '1h 1m'.
     */
    private String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Carrega informações adicionais do servidor (diretor, elenco, etc.) para o Destaque atual
     * Depois busca detalhes e logo no TMDB pelo nome do filme/série
     */
    private void loadDestaqueInfoFromServer(ContentItem item) {
        // Only items with an id and an exact 'movie' or 'series' type are looked up on the
        // provider server.
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }

        // Verifica se é filme ou série (apenas para esses tipos chamamos as APIs)
        if (!"movie".equals(item.getType()) && !"series".equals(item.getType())) {
            return;
        }

        // Busca o serviço XtreamCodes
        com.dalnero.fusion.utils.XtreamCodesService xtreamService =
                com.dalnero.fusion.utils.M3UManager.getInstance(getContext()).getXtreamService();

        if (xtreamService == null) {
            return;
        }

        // Para filmes: busca as informações do filme no servidor
        if ("movie".equals(item.getType())) {
            // Captura o ID do item que está sendo buscado para validar no callback
            final String requestedItemId = item.getId();

            // Server info arrives asynchronously; each callback re-checks both the tracked id and
            // currentDestaque before applying anything.
            xtreamService.getMovieInfo(item.getId(), new com.dalnero.fusion.utils.XtreamCodesService.MovieInfoCallback() {
                @Override
                public void onSuccess(JSONObject movieInfo) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // IMPORTANTE: Verifica se este callback ainda é relevante
                                // Se o currentTmdbSearchId mudou, ignora este callback
                                if (currentTmdbSearchId != null && requestedItemId != null &&
                                    !currentTmdbSearchId.equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                    return;
                                }

                                // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                                // Isso garante que não estamos processando dados de um item antigo
                                if (currentDestaque == null || currentDestaque.getId() == null ||
                                    !currentDestaque.getId().equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor - currentDestaque diferente (" +
                                          (currentDestaque != null ? currentDestaque.getId() : "null") +
                                          " vs " + requestedItemId + ")");
                                    return;
                                }

                                // Os dados do filme ficam no objeto "info"
                                JSONObject infoObject = movieInfo.optJSONObject("info");
                                if (infoObject == null) {
                                    Log.w("HomeFragment", "Objeto 'info' não encontrado no JSON");
                                    return;
                                }

                                // Extrai informações do servidor no objeto "info"
                                String finalDirector = infoObject.optString("director", "").trim();
                                // 'actors' and 'description' are used when 'cast' and 'plot' are
                                // empty.
                                String castRaw = infoObject.optString("cast", "").trim();
                                if (castRaw.isEmpty()) {
                                    castRaw = infoObject.optString("actors", "").trim();
                                }
                                final String cast = castRaw;
                                final String finalGenre = infoObject.optString("genre", "").trim();
                                String plotRaw = infoObject.optString("plot", "").trim();
                                if (plotRaw.isEmpty()) {
                                    plotRaw = infoObject.optString("description", "").trim();
                                }
                                final String plot = plotRaw;

                                // Duração: usa duration_secs ou, se zero, duration
                                final int duration = infoObject.optInt("duration_secs", 0);
                                final int finalDuration = duration == 0 ? infoObject.optInt("duration", 0) : duration;

                                // Tenta obter tmdb_id do servidor e converter de String para int
                                int serverTmdbIdTemp = 0;
                                // tmdb_id may be a string or a number; an unparsable string leaves
                                // 0, which means no id.
                                if (infoObject.has("tmdb_id")) {
                                    Object tmdbIdObj = infoObject.opt("tmdb_id");
                                    if (tmdbIdObj instanceof String) {
                                        String tmdbIdStr = ((String) tmdbIdObj).trim();
                                        if (!tmdbIdStr.isEmpty()) {
                                            try {
                                                serverTmdbIdTemp = Integer.parseInt(tmdbIdStr);
                                            } catch (NumberFormatException e) {
                                                Log.w("HomeFragment", "Erro ao converter tmdb_id: " + tmdbIdStr);
                                            }
                                        }
                                    } else if (tmdbIdObj instanceof Number) {
                                        serverTmdbIdTemp = ((Number) tmdbIdObj).intValue();
                                    }
                                }
                                final int serverTmdbId = serverTmdbIdTemp;

                                // Atualiza o tmdbId do destaque se o servidor informou um
                                if (serverTmdbId > 0) {
                                    currentDestaque.setTmdbId(serverTmdbId);
                                }

                                // Atualiza o currentDestaque com os dados do servidor (apenas se não vazios)
                                if (!finalDirector.isEmpty()) {
                                    currentDestaque.setDirectedBy(finalDirector);
                                }
                                if (!cast.isEmpty()) {
                                    currentDestaque.setCast(cast);
                                }
                                if (!finalGenre.isEmpty()) {
                                    currentDestaque.setGenre(finalGenre);
                                }
                                if (!plot.isEmpty()) {
                                    currentDestaque.setDescription(plot);
                                }
                                if (finalDuration > 0) {
                                    currentDestaque.setDuration(finalDuration);
                                }

                                // Agora busca detalhes e logo no TMDB
                                if (tmdbService != null && currentDestaque.getTitle() != null) {
                                    // Usa o TMDB ID do servidor se disponível, senão o do destaque
                                    int tmdbIdToUse = serverTmdbId > 0 ? serverTmdbId : currentDestaque.getTmdbId();

                                    // A known id goes straight to details; a details error falls
                                    // back to a name search.
                                    if (tmdbIdToUse > 0) {
                                        // Se já tem tmdbId, busca diretamente os detalhes completos no TMDB
                                        if ("movie".equals(currentDestaque.getType())) {
                                            tmdbService.getMovieDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                                @Override
                                                public void onSuccess(ContentItem tmdbItem) {
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(() -> {
                                                            // Preenche informações faltantes com dados do servidor
                                                            fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    // Se falhar, tenta pelo nome
                                                    searchTMDBByName(finalDirector, cast, finalGenre, plot, finalDuration);
                                                }
                                            });
                                        } else if ("series".equals(currentDestaque.getType())) {
                                            tmdbService.getTVDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                                @Override
                                                public void onSuccess(ContentItem tmdbItem) {
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(() -> {
                                                            // Preenche informações faltantes com dados do servidor
                                                            fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    // Se falhar, tenta pelo nome
                                                    searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                                }
                                            });
                                        }
                                    } else {
                                        // Se não tem tmdbId, busca no TMDB pelo nome para buscar detalhes e logo
                                        // Passa todas as informações do servidor para garantir que serão aplicadas
                                        searchTMDBByName(finalDirector, cast, finalGenre, plot, finalDuration);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("HomeFragment", "Erro ao processar informações do servidor", e);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w("HomeFragment", "Erro ao buscar informações do servidor para destaque: " + error);
                    // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Verifica se o ID ainda corresponde antes de buscar no TMDB
                            if (currentTmdbSearchId != null && requestedItemId != null &&
                                !currentTmdbSearchId.equals(requestedItemId)) {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB após erro do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                return;
                            }

                            if (currentDestaque != null && currentDestaque.getId() != null &&
                                currentDestaque.getId().equals(requestedItemId)) {
                                // Se falhar ao buscar no servidor, tenta buscar direto no TMDB pelo nome
                                if (tmdbService != null && currentDestaque != null && currentDestaque.getTitle() != null) {
                                    String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(currentDestaque.getTitle());
                                    if (!cleanName.isEmpty()) {
                                        // After a server error the name search runs with empty
                                        // server fields, so only TMDB data is merged.
                                        searchTMDBByName("", "", "", "", 0);
                                    }
                                }
                            } else {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB após erro do servidor - currentDestaque diferente");
                            }
                        });
                    }
                }
            });
        }
        // Para séries: busca as informações da série no servidor
        else if ("series".equals(item.getType())) {
            // Captura o ID do item que está sendo buscado para validar no callback
            final String requestedItemId = item.getId();

            xtreamService.getSeriesInfo(item.getId(), new com.dalnero.fusion.utils.XtreamCodesService.SeriesInfoCallback() {
                @Override
                public void onSuccess(JSONObject seriesInfo) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // IMPORTANTE: Verifica se este callback ainda é relevante
                                // Se o currentTmdbSearchId mudou, ignora este callback
                                if (currentTmdbSearchId != null && requestedItemId != null &&
                                    !currentTmdbSearchId.equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor série - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                    return;
                                }

                                // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                                // Isso garante que não estamos processando dados de um item antigo
                                if (currentDestaque == null || currentDestaque.getId() == null ||
                                    !currentDestaque.getId().equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor série - currentDestaque diferente (" +
                                          (currentDestaque != null ? currentDestaque.getId() : "null") +
                                          " vs " + requestedItemId + ")");
                                    return;
                                }

                                // Extrai informações do servidor
                                JSONObject infoObject = seriesInfo.optJSONObject("info");
                                // Series info may be flat; the root object is used when 'info' is
                                // missing.
                                if (infoObject == null) {
                                    // Se não tem objeto "info", tenta usar o objeto raiz
                                    infoObject = seriesInfo;
                                }

                                // Extrai informações do servidor (apenas se não vazios)
                                String directedByFromServer = infoObject.optString("director", "").trim();
                                final String finalDirector = directedByFromServer;

                                String castFromServer = infoObject.optString("cast", "").trim();
                                if (castFromServer.isEmpty()) {
                                    castFromServer = infoObject.optString("actors", "").trim();
                                }
                                final String cast = castFromServer;

                                String genreFromServer = infoObject.optString("genre", "").trim();
                                final String finalGenre = genreFromServer;

                                String plotFromServer = infoObject.optString("plot", "").trim();
                                if (plotFromServer.isEmpty()) {
                                    plotFromServer = infoObject.optString("description", "").trim();
                                }
                                final String plot = plotFromServer;

                                // Duração: usa duration_secs ou, se zero, duration
                                int duration = infoObject.optInt("duration_secs", 0);
                                final int finalDuration = duration == 0 ? infoObject.optInt("duration", 0) : duration;

                                // Tenta obter tmdb_id do servidor e converter de String para int
                                int serverTmdbIdTemp = 0;
                                if (infoObject.has("tmdb_id")) {
                                    Object tmdbIdObj = infoObject.opt("tmdb_id");
                                    if (tmdbIdObj instanceof String) {
                                        String tmdbIdStr = ((String) tmdbIdObj).trim();
                                        if (!tmdbIdStr.isEmpty()) {
                                            try {
                                                serverTmdbIdTemp = Integer.parseInt(tmdbIdStr);
                                            } catch (NumberFormatException e) {
                                                Log.w("HomeFragment", "Erro ao converter tmdb_id: " + tmdbIdStr);
                                            }
                                        }
                                    } else if (tmdbIdObj instanceof Number) {
                                        serverTmdbIdTemp = ((Number) tmdbIdObj).intValue();
                                    }
                                }
                                final int serverTmdbId = serverTmdbIdTemp;

                                // Atualiza o tmdbId do destaque se o servidor informou um
                                if (serverTmdbId > 0) {
                                    currentDestaque.setTmdbId(serverTmdbId);
                                }

                                // Atualiza o currentDestaque com os dados do servidor (apenas se não vazios)
                                if (!finalDirector.isEmpty()) {
                                    currentDestaque.setDirectedBy(finalDirector);
                                }
                                if (!cast.isEmpty()) {
                                    currentDestaque.setCast(cast);
                                }
                                if (!finalGenre.isEmpty()) {
                                    currentDestaque.setGenre(finalGenre);
                                }
                                if (!plot.isEmpty()) {
                                    currentDestaque.setDescription(plot);
                                }
                                if (finalDuration > 0) {
                                    currentDestaque.setDuration(finalDuration);
                                }

                                // Agora busca detalhes e logo no TMDB
                                if (tmdbService != null && currentDestaque.getTitle() != null) {
                                    // Usa o TMDB ID do servidor se disponível, senão o do destaque
                                    int tmdbIdToUse = serverTmdbId > 0 ? serverTmdbId : currentDestaque.getTmdbId();

                                    if (tmdbIdToUse > 0) {
                                        // Se já tem tmdbId, busca diretamente os detalhes completos no TMDB
                                        tmdbService.getTVDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                            @Override
                                            public void onSuccess(ContentItem tmdbItem) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(() -> {
                                                        // Preenche informações faltantes com dados do servidor
                                                        fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(String error) {
                                                // Se falhar, tenta pelo nome
                                                searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                            }
                                        });
                                    } else {
                                        // Se não tem tmdbId, busca no TMDB pelo nome para buscar detalhes e logo
                                        // Passa todas as informações do servidor para garantir que serão aplicadas
                                        searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("HomeFragment", "Erro ao processar informações da série do servidor", e);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w("HomeFragment", "Erro ao buscar informações da série do servidor: " + error);
                    // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Verifica se o ID ainda corresponde antes de buscar no TMDB
                            if (currentTmdbSearchId != null && requestedItemId != null &&
                                !currentTmdbSearchId.equals(requestedItemId)) {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB série após erro do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                return;
                            }

                            if (currentDestaque != null && currentDestaque.getId() != null &&
                                currentDestaque.getId().equals(requestedItemId)) {
                                // Se falhar ao buscar no servidor, tenta buscar direto no TMDB pelo nome
                                if (tmdbService != null && currentDestaque != null && currentDestaque.getTitle() != null) {
                                    String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(currentDestaque.getTitle());
                                    if (!cleanName.isEmpty()) {
                                        searchTMDBByNameForSeries("", "", "", "", 0);
                                    }
                                }
                            } else {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB série após erro do servidor - currentDestaque diferente");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Delivers one list, on whatever thread finished the work.
     */
    private interface ItemsLoadedCallback {
        void onItemsReady(List<ContentItem> items);
    }

    /**
     * Searches movies by the banner's cleaned title, then calls details for the logo. Failing
     * details fall back to the search result, and a failing search resets the banner to basic
     * info.
     */
    private void searchTMDBByName(String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        // Verificação de segurança
        if (currentDestaque == null || currentDestaque.getTitle() == null || tmdbService == null) {
            return;
        }
        
        String cleanName = TMDBService.cleanNameForSearch(currentDestaque.getTitle());
        if (cleanName.isEmpty()) {
            return; // Não buscar se não há nome válido
        }

        // Buscar por nome no TMDB
        tmdbService.searchMovie(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se encontrou um ID do TMDB, buscar os detalhes (com logo)
                        if (tmdbData.getTmdbId() > 0) {
                            // Fazer segunda chamada para detalhes com logo
                            tmdbService.getMovieDetails(tmdbData.getTmdbId(), new TMDBService.TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem detailedData) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Usar dados detalhados
                                            fillEmptyFieldsFromTMDB(detailedData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Mesmo se falhar, usar dados básicos da busca
                                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }
                            });
                        } else {
                            // Sem ID, usar dados da busca
                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se a busca por nome falhar, limpar dados antigos e mostrar apenas informações básicas do conteúdo
                        clearTmdbDataAndShowBasicInfo();
                    });
                }
            }
        });
    }
    
    /**
     * ✅ LIMPA DADOS ANTIGOS DO TMDB E MOSTRA APENAS INFORMAÇÕES BÁSICAS DO CONTEÚDO
     */
    private void clearTmdbDataAndShowBasicInfo() {
        if (currentDestaque == null) return;
        
        // ✅ VALIDAÇÃO CRÍTICA: Verificar se ainda estamos processando o mesmo banner
        String currentBannerId = currentDestaque != null ? currentDestaque.getId() : null;
        // Does nothing once the banner has moved to another id.
        if (currentTmdbSearchId != null && currentBannerId != null && !currentTmdbSearchId.equals(currentBannerId)) {
            Log.d("HomeFragment", "🔄 Ignorando clearTmdbDataAndShowBasicInfo para ID " + currentTmdbSearchId + " (banner em " + currentBannerId + ")");
            return;
        }
        
        // Limpar logo do TMDB
        if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
            ivTitleLogo.setImageDrawable(null);
        }

        // Mostrar título original do conteúdo
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(currentDestaque.getTitle() != null ? currentDestaque.getTitle() : "N/A");
        }
        
        // Diretor desconhecido
        if (tvDirected != null) {
            tvDirected.setText("Direção: N/A");
        }
        
        // Mostrar duração se disponível
        if (tvDuration != null) {
            int duration = currentDestaque != null ? currentDestaque.getDuration() : 0;
            if (duration > 0) {
                tvDuration.setText(formatDuration(duration));
            } else {
                tvDuration.setText("0h 0m");
            }
        }
        
        // Mostrar género (a partir de ContentItem) com fallback por item.
        updateHeroGenreUi(currentDestaque != null ? currentDestaque.getGenre() : null);
        
        // Elenco desconhecido
        if (tvCast != null) {
            tvCast.setText("Elenco: N/A");
        }
        
        // Mostrar sinopse/descrição do conteúdo se disponível
        if (tvPlot != null) {
            String description = currentDestaque != null ? currentDestaque.getDescription() : null;
            if (description == null || description.isEmpty()) {
                description = "Sinopse não disponível.";
            }
            tvPlot.setText(description);
        }
        // Limpar logo antigo do TMDB
        if (currentDestaque != null) {
            currentDestaque.setLogo(null);
        }
        
        Log.d("HomeFragment", "🧹 Logo do TMDB limpo - mostrando dados básicos para: " + 
              (currentDestaque != null ? currentDestaque.getTitle() : "null"));
    }

    /**
     * Passes empty server fields and zero duration.
     */
    private void fillEmptyFieldsFromTMDB(ContentItem tmdbData) {
        // Sobrecarga sem dados do servidor
        fillEmptyFieldsFromTMDB(tmdbData, "", "", "", "", 0);
    }

    /**
     * Merges TMDB data into the shown item only if the title looks like a match. Then it either
     * removes the item from rotation when it fails the gate, or refreshes the banner.
     */
    private void fillEmptyFieldsFromTMDB(ContentItem tmdbData, String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        if (currentDestaque == null || tmdbData == null) return;
        
        // ✅ VALIDAÇÃO CRÍTICA: Verificar se ainda estamos processando o mesmo banner
        String currentBannerId = currentDestaque != null ? currentDestaque.getId() : null;
        if (currentTmdbSearchId != null && currentBannerId != null && !currentTmdbSearchId.equals(currentBannerId)) {
            Log.d("HomeFragment", "🔄 Ignorando callback TMDB para ID " + currentTmdbSearchId + " (banner em " + currentBannerId + ")");
            return;
        }

        applyTmdbDataToItem(currentDestaque, tmdbData);
        // A result without a logo clears the item's logo, so the gate check below sees the current
        // state.
        if (TextUtils.isEmpty(tmdbData.getLogo())) {
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
            currentDestaque.setLogo(null);
        }

        if (!HomeStylizedTitleGate.canShowInHomeHero(currentDestaque)) {
            removeDestaqueWithoutStylizedTitle(currentDestaque);
            return;
        }

        waitingHeroData = false;
        // Atualizar UI com dados do TMDB (incluindo imagens)
        updateDestaqueUI(currentDestaque);
        
    }

    /**
     * Removes every rotation entry with the same id, then shows the first entry with a logo and
     * image, or failing that the first candidate; with none left, the banner state is cleared and
     * rotation stops.
     */
    private void removeDestaqueWithoutStylizedTitle(ContentItem invalid) {
        if (destaquesList == null || invalid == null) return;
        String invalidId = invalid.getId();
        destaquesList.removeIf(item ->
                item != null && invalidId != null && invalidId.equals(item.getId()));

        ContentItem nextValid = firstDestaqueWithHeroLogo();
        if (nextValid == null) {
            nextValid = firstDestaqueForBanner();
        }
        if (nextValid != null) {
            updateDestaqueImmediate(nextValid);
        } else {
            hasInitialDestaque = false;
            heroBannerReady = false;
            currentDestaque = null;
            stopBannerAutoRotate();
        }
    }



    /**
     * TV counterpart of searchTMDBByName, using search and details calls for series.
     */
    private void searchTMDBByNameForSeries(String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        // Verificação de segurança
        if (currentDestaque == null || currentDestaque.getTitle() == null || tmdbService == null) {
            return;
        }
        
        String cleanName = TMDBService.cleanNameForSearch(currentDestaque.getTitle());
        if (cleanName.isEmpty()) {
            return; // Não buscar se não há nome válido
        }

        // Buscar por nome no TMDB
        tmdbService.searchTV(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se encontrou um ID do TMDB, buscar os detalhes (com logo)
                        if (tmdbData.getTmdbId() > 0) {
                            tmdbService.getTVDetails(tmdbData.getTmdbId(), new TMDBService.TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem detailedData) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Usar dados detalhados
                                            fillEmptyFieldsFromTMDB(detailedData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Mesmo se falhar, usar dados básicos da busca
                                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }
                            });
                        } else {
                            // Sem ID, usar dados da busca
                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se a busca por nome falhar, limpar dados antigos e mostrar apenas informações básicas do conteúdo
                        clearTmdbDataAndShowBasicInfo();
                    });
                }
            }
        });
    }

    /**
     * Mutates target in place with each non-empty TMDB field, only after TMDBService.isLikelyMatch
     * accepts title and year; a mismatched result changes nothing. The title is overwritten too,
     * which changes buildKey, and stableKey for items without an id.
     */
    private void applyTmdbDataToItem(ContentItem target, ContentItem tmdbData) {
        if (target == null || tmdbData == null) return;
        if (!TMDBService.isLikelyMatch(
                target.getTitle(), target.getYear(), tmdbData.getTitle(), tmdbData.getReleaseDate())) {
            return;
        }
        if (!TextUtils.isEmpty(tmdbData.getTitle())) target.setTitle(tmdbData.getTitle());
        if (!TextUtils.isEmpty(tmdbData.getDirectedBy())) target.setDirectedBy(tmdbData.getDirectedBy());
        if (!TextUtils.isEmpty(tmdbData.getCast())) target.setCast(tmdbData.getCast());
        if (!TextUtils.isEmpty(tmdbData.getGenre())) target.setGenre(tmdbData.getGenre());
        if (!TextUtils.isEmpty(tmdbData.getDescription())) target.setDescription(tmdbData.getDescription());
        if (tmdbData.getDuration() > 0) target.setDuration(tmdbData.getDuration());
        if (!TextUtils.isEmpty(tmdbData.getPosterUrl())) target.setPosterUrl(tmdbData.getPosterUrl());
        
        // Sanitizar backdropUrl - não usar se for "null", "NULL" ou vazio
        String backdropUrl = tmdbData.getBackdropUrl();
        if (!TextUtils.isEmpty(backdropUrl) && !backdropUrl.equals("null") && !backdropUrl.equals("NULL")) {
            target.setBackdropUrl(backdropUrl);
        }
        
        if (!TextUtils.isEmpty(tmdbData.getLogo())) target.setLogo(tmdbData.getLogo());
        if (!TextUtils.isEmpty(tmdbData.getRating())) target.setRating(tmdbData.getRating());
        if (!TextUtils.isEmpty(tmdbData.getYear())) target.setYear(tmdbData.getYear());
        if (!TextUtils.isEmpty(tmdbData.getReleaseDate())) target.setReleaseDate(tmdbData.getReleaseDate());
        if (tmdbData.getTmdbId() > 0) target.setTmdbId(tmdbData.getTmdbId());
    }

    /**
     * Empty input or no service reports an empty list at once through the callback.
     */
    private void ensureTmdbMetadata(List<ContentItem> source, boolean isMovieList, int limit, ItemsLoadedCallback callback) {
        if (source == null || source.isEmpty() || tmdbService == null) {
            callback.onItemsReady(new ArrayList<>());
            return;
        }
        
        // Usar paralelismo com ExecutorService para carregar TMDB de forma assíncrona
        fetchTmdbParallel(source, isMovieList, limit, new ArrayList<>(), callback);
    }
    
    /**
     * Carrega dados TMDB em paralelo para melhor performance
     */
    private void fetchTmdbParallel(List<ContentItem> source, boolean isMovieList, int limit, List<ContentItem> accumulated, ItemsLoadedCallback callback) {
        if (source.isEmpty() || accumulated.size() >= limit) {
            callback.onItemsReady(new ArrayList<>(accumulated));
            return;
        }
        
        // Processar até 50 itens em paralelo (no máximo 3 requisições simultâneas)
        int parallelCount = Math.min(50, source.size());
        // Example: 80 source items start 50 tasks; the pool has three threads and the semaphore
        // three permits.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(parallelCount);
        
        for (int i = 0; i < parallelCount; i++) {
            ContentItem base = source.get(i);
            try {
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);
                }
                backgroundExecutor.execute(() -> fetchTmdbForParallelItem(base, isMovieList, accumulated, limit, latch));
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao executar fetchTmdbParallel", e);
                latch.countDown();
            }
        }
        
        // Aguardar todas as buscas terminarem (com timeout)
        try {
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newFixedThreadPool(3);
            }
            backgroundExecutor.execute(() -> {
                try {
                    // After 10 s it reports whatever has accumulated; finishing and timing out
                    // deliver the same kind of snapshot.
                    boolean finished = latch.await(10, java.util.concurrent.TimeUnit.SECONDS);
                    if (finished) {
                        callback.onItemsReady(new ArrayList<>(accumulated));
                    } else {
                        // Timeout - retornar o que temos até agora
                        callback.onItemsReady(new ArrayList<>(accumulated));
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Erro ao aguardar latch", e);
                    callback.onItemsReady(new ArrayList<>(accumulated));
                }
            });
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao executar await latch", e);
            callback.onItemsReady(new ArrayList<>(accumulated));
        }
    }
    
    /**
     * Busca dados TMDB para um item em paralelo
     */
    void fetchTmdbForParallelItem(ContentItem base, boolean isMovieList, List<ContentItem> accumulated, int limit, java.util.concurrent.CountDownLatch latch) {
        try {
            // Aguardar permissão do semáforo (máximo de 3 requisições simultâneas)
            tmdbSemaphore.acquire();
            
            fetchTmdbDataForListItem(base, isMovieList, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    applyTmdbDataToItem(base, data);
                    // accumulated is shared across tasks, so additions are synchronized and capped
                    // at limit; only items that pass the hero gate after the merge are kept.
                    synchronized (accumulated) {
                        if (accumulated.size() < limit && HomeStylizedTitleGate.canShowInHomeHero(base)) {
                            accumulated.add(base);
                        }
                    }
                    tmdbSemaphore.release();
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    tmdbSemaphore.release();
                    latch.countDown();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            tmdbSemaphore.release();
            latch.countDown();
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao buscar TMDB para item", e);
            tmdbSemaphore.release();
            latch.countDown();
        }
    }

    /**
     * A known id goes to a details call. Otherwise it searches by cleaned title, and when the
     * search yields an id, a details call follows whose failure still reports the search result. A
     * 'series' type uses TV endpoints regardless of the list hint.
     */
    private void fetchTmdbDataForListItem(ContentItem base, boolean isMovieList, TMDBService.TMDBCallback callback) {
        if (tmdbService == null || base == null || TextUtils.isEmpty(base.getTitle())) {
            callback.onError("TMDB indisponível");
            return;
        }

        if (base.getTmdbId() > 0) {
            if ("series".equals(base.getType()) || !isMovieList) {
                tmdbService.getTVDetails(base.getTmdbId(), callback);
            } else {
                tmdbService.getMovieDetails(base.getTmdbId(), callback);
            }
            return;
        }

        String cleanName = TMDBService.cleanNameForSearch(base.getTitle());
        if (cleanName.isEmpty()) {
            callback.onError("Título vazio");
            return;
        }

        if (isMovieList) {
            tmdbService.searchMovie(cleanName, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    if (data.getTmdbId() > 0) {
                        tmdbService.getMovieDetails(data.getTmdbId(), new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailed) {
                                callback.onSuccess(detailed);
                            }

                            @Override
                            public void onError(String error) {
                                callback.onSuccess(data);
                            }
                        });
                    } else {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } else {
            tmdbService.searchTV(cleanName, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    if (data.getTmdbId() > 0) {
                        tmdbService.getTVDetails(data.getTmdbId(), new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailed) {
                                callback.onSuccess(detailed);
                            }

                            @Override
                            public void onError(String error) {
                                callback.onSuccess(data);
                            }
                        });
                    } else {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Exact 'movie' or 'series' types open details; any other item with a URL plays directly, and
     * the rest are dropped with a log line.
     */
    private void playContentItem(ContentItem item) {
        if (item == null || getContext() == null) {
            Log.d("HomeFragment", "CLICK_DROP reason=null_item_or_context screen=home");
            return;
        }

        if ("series".equals(item.getType())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=SeriesDetailsActivity screen=home itemId=" + item.getId());
            openSeriesDetails(item);
        } else if ("movie".equals(item.getType())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=MovieDetailsActivity screen=home itemId=" + item.getId());
            openMovieDetails(item);
        } else if (!TextUtils.isEmpty(item.getUrl())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=PlayerActivity screen=home itemType=" + item.getType() + " itemId=" + item.getId());
            Intent intent = new Intent(getContext(), PlayerActivity.class);
            intent.putExtra("video_url", item.getUrl());
            intent.putExtra("title", item.getTitle());
            if (item.getType() != null) {
                intent.putExtra("content_type", item.getType());
            }
            startActivity(intent);
        } else {
            Log.d("HomeFragment", "CLICK_DROP reason=unsupported_type_or_empty_url screen=home itemType=" + item.getType()
                    + " itemId=" + item.getId());
        }
    }

    /**
     * ✅ ABRE A TELA DE DETALHES DA SÉRIE
     */
    private void openSeriesDetails(ContentItem series) {
        if (series == null || getContext() == null) {
            Log.e("HomeFragment", "❌ openSeriesDetails: series ou context é null");
            return;
        }
        
        try {
            // Passes the item's metadata as individual extras, including TMDB id, direction and
            // cast.
            Intent intent = new Intent(getContext(), SeriesDetailsActivity.class);
            intent.putExtra("series_id", series.getId());
            intent.putExtra("series_title", series.getTitle());
            intent.putExtra("series_poster", series.getPosterUrl());
            intent.putExtra("series_backdrop", series.getBackdropUrl());
            intent.putExtra("series_description", series.getDescription());
            intent.putExtra("series_genre", series.getGenre());
            intent.putExtra("series_rating", series.getRating());
            intent.putExtra("series_release", series.getReleaseDate());
            intent.putExtra("series_tmdb_id", series.getTmdbId());
            // Passar direção e elenco também
            intent.putExtra("series_directed", series.getDirectedBy());
            intent.putExtra("series_cast", series.getCast());
            
            startActivity(intent);
        } catch (Exception e) {
            Log.e("HomeFragment", "❌ Erro ao abrir detalhes da série: " + e.getMessage(), e);
        }
    }

    /**
     * ✅ ABRE A TELA DE DETALHES DO FILME
     */
    private void openMovieDetails(ContentItem movie) {
        if (movie == null || getContext() == null) {
            Log.e("HomeFragment", "❌ openMovieDetails: movie ou context é null");
            return;
        }
        
        try {
            Intent intent = new Intent(getContext(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            intent.putExtra("movie_title", movie.getTitle());
            intent.putExtra("movie_url", movie.getUrl());
            intent.putExtra("movie_poster", movie.getPosterUrl());
            intent.putExtra("movie_backdrop", movie.getBackdropUrl());
            intent.putExtra("movie_description", movie.getDescription());
            intent.putExtra("movie_genre", movie.getGenre());
            intent.putExtra("movie_duration", movie.getDuration());
            intent.putExtra("movie_rating", movie.getRating());
            intent.putExtra("movie_release", movie.getReleaseDate());
            intent.putExtra("movie_tmdb_id", movie.getTmdbId());
            // Passar direção e elenco também
            intent.putExtra("movie_directed", movie.getDirectedBy());
            intent.putExtra("movie_cast", movie.getCast());
            
            startActivity(intent);
        } catch (Exception e) {
            Log.e("HomeFragment", "❌ Erro ao abrir detalhes do filme: " + e.getMessage(), e);
        }
    }

    /**
     * Container for the rotation dots drawn by updateHeroDots, which checks it for null.
     */
    private LinearLayout heroDotsContainer;

    /**
     * Only removes duplicates and caps the list; no hero-info check is applied.
     */
    private List<ContentItem> filterFallbackByHeroInfo(List<ContentItem> source, int max) {
        return dedupAndLimit(source, max);
    }

    /**
     * Final step of the TMDB-prepared path. On the main thread it prefers preloaded featured
     * lists, then policy picks from the enriched lists, applies them and resets the hero catalog.
     */
    private void updateListsAndHighlight() {
        if (!isAdded()) {
            return;
        }
        // Requires an activity; isAdded is checked just before.
        getActivity().runOnUiThread(() -> {
            showLoadingOverlay(false);

            List<ContentItem> destaqueFilmes = FeaturedContentPreloader.getFeaturedMovies(getContext());
            List<ContentItem> destaqueSeries = FeaturedContentPreloader.getFeaturedSeries(getContext());
            if (destaqueFilmes == null || destaqueFilmes.isEmpty()) {
                destaqueFilmes = selectHomeItems(filmesTmdb, true);
            }
            if (destaqueSeries == null || destaqueSeries.isEmpty()) {
                destaqueSeries = selectHomeItems(seriesTmdb, false);
            }

            long now = SystemClock.elapsedRealtime();

            if (filmesTmdb != null && !filmesTmdb.isEmpty()) {
                homeMoviesExtended = dedupAndLimit(removeAdultItems(filmesTmdb), 80);
            } else {
                homeMoviesExtended = dedupAndLimit(removeAdultItems(destaqueFilmes), 80);
            }

            applyTopMoviesStable(destaqueFilmes, now);
            applyTopSeriesStable(destaqueSeries, now);

            resetHomeHeroCatalog(destaqueFilmes, destaqueSeries);
            applyContinueWatchingStable();

            showLoadingOverlay(false);

            if (!destaquesList.isEmpty() && destaqueIndex >= destaquesList.size()) {
                destaqueIndex = 0;
            }
            // Forces the first banner only when nothing is showing yet.
            applyHomeHeroUiAfterCatalogUpdate(currentDestaque == null);
            maybeStartHeroLogoEnrich(
                    homeMoviesExtended != null ? homeMoviesExtended : destaqueFilmes,
                    destaqueSeries);
        });
    }

    /**
     * Joins two async preparations: each side sets its ready flag, and dispatch runs once both are
     * true. An empty side counts as ready at once.
     */
    private void prepareHomeLists(List<ContentItem> filmesFonte, List<ContentItem> seriesFonte) {
        homeMoviesReady = filmesFonte == null || filmesFonte.isEmpty();
        homeSeriesReady = seriesFonte == null || seriesFonte.isEmpty();

        if (homeMoviesReady) {
            filmesTmdb = gcOptimizer.createOptimizedList(0);
        } else {
            prepareSingleHomeList(filmesFonte, true, loadedFilmes -> {
                filmesTmdb = loadedFilmes;
                homeMoviesReady = true;
                dispatchHomeListsIfReady();
            });
        }

        if (homeSeriesReady) {
            seriesTmdb = gcOptimizer.createOptimizedList(0);
        } else {
            prepareSingleHomeList(seriesFonte, false, loadedSeries -> {
                seriesTmdb = loadedSeries;
                homeSeriesReady = true;
                dispatchHomeListsIfReady();
            });
        }

        // Called once more for the case where both sides were empty and no callback will fire.
        dispatchHomeListsIfReady();
    }

    /**
     * Both lists are cut to six distinct items before the lists and banner are updated.
     */
    private void dispatchHomeListsIfReady() {
        if (!homeMoviesReady || !homeSeriesReady) {
            return;
        }

        filmesTmdb = dedupAndLimit(filmesTmdb, 6);
        seriesTmdb = dedupAndLimit(seriesTmdb, 6);

        // Se não há filmes mas há séries (ou vice-versa), exibir mesmo assim
        if ((filmesTmdb == null || filmesTmdb.isEmpty()) && (seriesTmdb == null || seriesTmdb.isEmpty())) {
            Log.w("HomeFragment", "Nenhum item com informações completas - exibindo lista original");
        }
        // Exibir mesmo sem filmes válidos (séries podem ter)

        updateListsAndHighlight();
    }

    /**
     * Six enriched items when TMDB returned any gated ones; otherwise the first six distinct
     * source items.
     */
    private void prepareSingleHomeList(List<ContentItem> fonte, boolean isMovie, ItemsLoadedCallback callback) {
        if (fonte == null || fonte.isEmpty()) {
            callback.onItemsReady(gcOptimizer.createOptimizedList(0));
            return;
        }

        if (tmdbService == null) {
            callback.onItemsReady(filterFallbackByHeroInfo(fonte, 6));
            return;
        }

        ensureTmdbMetadata(fonte, isMovie, 6, loaded -> {
            List<ContentItem> resultado;
            if (loaded != null && !loaded.isEmpty()) {
                resultado = dedupAndLimit(loaded, 6);
            } else {
                // Nenhum item retornado pelo TMDB — usar a lista de origem como fallback
                resultado = filterFallbackByHeroInfo(fonte, 6);
            }
            callback.onItemsReady(resultado);
        });
    }

    private boolean shouldShowHeroGenre() {
        return getResources().getBoolean(R.bool.home_hero_show_genre);
    }

    private void updateHeroGenreUi(String genre) {
        if (tvGenre == null) {
            return;
        }
        if (!shouldShowHeroGenre()) {
            tvGenre.setVisibility(View.GONE);
            return;
        }
        String text = genre != null ? genre : "";
        tvGenre.setText(TextUtils.isEmpty(text) ? "" : text);
        tvGenre.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private boolean isMobileDevice() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        
        // Example: 1080 by 2400 px at density 2.75 is about 392 by 872 dp, smallest side 392, so
        // mobile; 1920 by 1080 px at density 1.5 is 1280 by 720 dp, smallest side 720, so not
        // mobile.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int widthDp = (int) (metrics.widthPixels / density);
        int heightDp = (int) (metrics.heightPixels / density);
        
        int smallestWidth = Math.min(widthDp, heightDp);
        // Considera dispositivo móvel quando a menor dimensão fica entre 320 e 500 dp.
        return smallestWidth >= 320 && smallestWidth < 500;
    }

    /**
     * The launch arrow always targets movies and the series arrow always series; the channels
     * arrow opens the channels screen through the main activity.
     */
    private void setupNavigationArrows() {
        bindHomeSectionNavArrow(btnNavLancamentos, () -> false, "lancamentos");
        bindHomeSectionNavArrow(btnNavSeries, () -> true, "series_populares");
        if (btnNavDestaques != null) {
            btnNavDestaques.setClickable(true);
            btnNavDestaques.setOnClickListener(v -> navigateHomeSectionToChannels());
            // All arrows share one key handler, so Enter or centre and up or down behave the same
            // on each.
            btnNavDestaques.setOnKeyListener(this::handleHomeSectionArrowDpadKey);
            btnNavDestaques.setOnFocusChangeListener((v, hasFocus) ->
                    btnNavDestaques.setBackgroundResource(hasFocus
                            ? R.drawable.bg_nav_arrow_focused
                            : R.drawable.bg_nav_arrow));
        }
    }

    /** Botões das plataformas: cada um abre o catálogo dinâmico no seu modo. */
    private void setupStreamingButtons(View root) {
        // ids and modos are matched by index, so both arrays must keep the same order and length.
        int[] ids = {R.id.btn_netflix, R.id.btn_disney, R.id.btn_prime, R.id.btn_apple, R.id.btn_globoplay, R.id.btn_star};
        String[] modos = {"netflix", "disney", "prime", "apple", "globoplay", "star"};
        for (int i = 0; i < ids.length; i++) {
            View button = root.findViewById(ids[i]);
            // Copied to a local, so each listener captures its own mode.
            String modo = modos[i];
            if (button != null) {
                button.setOnClickListener(v -> startActivity(new Intent(requireContext(),
                        com.dalnero.fusion.ui.StreamingDynamicActivity.class).putExtra("modo", modo)));
            }
        }
    }

    private void navigateHomeSectionToChannels() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Log.d("HomeFragment", "HOME_SECTION_NAV section=canais_favoritos target=Canais");
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).navigateToFragment(1);
        }
    }

    /**
     * The target is resolved through the supplier at click time, not when the arrow is bound.
     */
    private void bindHomeSectionNavArrow(ImageView arrow, BooleanSupplier resolveTargetsSeries, String sectionLabel) {
        if (arrow == null) {
            return;
        }
        arrow.setClickable(true);
        arrow.setOnClickListener(v -> navigateHomeSectionToCatalog(resolveTargetsSeries.getAsBoolean(), sectionLabel));
        arrow.setOnKeyListener(this::handleHomeSectionArrowDpadKey);
        arrow.setOnFocusChangeListener((v, hasFocus) ->
                arrow.setBackgroundResource(hasFocus
                        ? R.drawable.bg_nav_arrow_focused
                        : R.drawable.bg_nav_arrow));
    }

    private boolean resolveDestaquesRowTargetsSeries() {
        return resolveHomeRowTargetsSeries(adapterRecent);
    }

    /**
     * Majority vote over the row's items; ties and empty rows count as movies, for example two
     * series and two movies give false.
     */
    private boolean resolveHomeRowTargetsSeries(ContentAdapter adapter) {
        if (adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int seriesCount = 0;
        int moviesCount = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (isSeriesType(adapter.getItemAt(i))) {
                seriesCount++;
            } else {
                moviesCount++;
            }
        }
        return seriesCount > moviesCount;
    }

    /**
     * The log labels index 3 as Series and 2 as Filmes; the index is passed to
     * MainActivity.navigateToFragment.
     */
    private void navigateHomeSectionToCatalog(boolean targetsSeries, String sectionLabel) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Log.d("HomeFragment", "HOME_SECTION_NAV section=" + sectionLabel + " target=" + (targetsSeries ? "Series" : "Filmes"));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).navigateToFragment(targetsSeries ? 3 : 2);
        }
    }

    private void setupHeroButtons() {
        Log.d("HomeFragment", "setupHeroButtons chamado");
        
        if (btnAssistirAgora != null) {
            Log.d("HomeFragment", "Configurando btnAssistirAgora");
            // The default focus highlight is off; animateHeroButtonFocus gives the focus feedback
            // instead.
            btnAssistirAgora.setDefaultFocusHighlightEnabled(false);
            btnAssistirAgora.setOnClickListener(v -> {
                Log.d("HomeFragment", "ASSISTIR clicado, currentDestaque=" + (currentDestaque != null ? currentDestaque.getTitle() : "null"));
                if (currentDestaque != null) {
                    // Watch opens the details screen, not the player, passing the whole item.
                    openContentDetails(currentDestaque);
                }
            });
            btnAssistirAgora.setOnFocusChangeListener((v, hasFocus) -> {
                Log.d("HomeFragment", "ASSISTIR foco mudou: " + hasFocus);
                animateHeroButtonFocus(v, hasFocus);
            });
            btnAssistirAgora.setOnKeyListener(this::handleHeroButtonDpadKey);
            btnAssistirAgora.setEnabled(true);
            btnAssistirAgora.setClickable(true);
        } else {
            Log.e("HomeFragment", "btnAssistirAgora é NULL!");
        }
        
        if (btnMinhaLista != null) {
            Log.d("HomeFragment", "Configurando btnMinhaLista");
            btnMinhaLista.setDefaultFocusHighlightEnabled(false);
            btnMinhaLista.setOnClickListener(v -> {
                Log.d("HomeFragment", "MINHA LISTA clicado, currentDestaque=" + (currentDestaque != null ? currentDestaque.getTitle() : "null"));
                if (currentDestaque != null) {
                    toggleFavorite(currentDestaque);
                }
            });
            btnMinhaLista.setOnFocusChangeListener((v, hasFocus) -> {
                Log.d("HomeFragment", "MINHA LISTA foco mudou: " + hasFocus);
                animateHeroButtonFocus(v, hasFocus);
            });
            btnMinhaLista.setOnKeyListener(this::handleHeroButtonDpadKey);
            btnMinhaLista.setEnabled(true);
            btnMinhaLista.setClickable(true);
        } else {
            Log.e("HomeFragment", "btnMinhaLista é NULL!");
        }
    }

    /**
     * Focus raises elevation from 1 dp to 6 dp and scales to 103% over 140 ms; the Watch button
     * grows from its left edge, the other button from its centre.
     */
    private void animateHeroButtonFocus(View view, boolean hasFocus) {
        if (view == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        view.setElevation(hasFocus ? density * 6f : density * 1f);
        if (view.getId() == R.id.btn_assistir_agora) {
            view.setPivotX(0f);
            view.setPivotY(view.getHeight() / 2f);
        } else {
            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);
        }
        float targetScale = hasFocus ? 1.03f : 1f;
        view.animate().scaleX(targetScale).scaleY(targetScale).setDuration(140L).start();
    }
    
    private boolean handleHeroButtonDpadKey(View view, int keyCode, KeyEvent event) {
        // Only key-down events act; the matching key-up passes through.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // DPAD DOWN sai do hero e vai para o carrossel
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return focusHomeCarouselFromHero();
        }
        return false;
    }
    
    /**
     * Centre, Enter and gamepad A click the arrow. Up goes to the Watch button or the menu. Down
     * follows the arrow's configured next-down id before the hero-down chain.
     */
    private boolean handleHomeSectionArrowDpadKey(View view, int keyCode, KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            view.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Se o hero está visível, foca no botão do hero
            if (btnAssistirAgora != null && heroBannerReady && btnAssistirAgora.getVisibility() == View.VISIBLE) {
                if (btnAssistirAgora.requestFocus()) {
                    return true;
                }
            }
            return requestMenuFocusForCarousel();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int nextFocusId = view.getNextFocusDownId();
            if (nextFocusId != View.NO_ID && getActivity() != null) {
                View nextView = getActivity().findViewById(nextFocusId);
                if (nextView != null && nextView.requestFocus()) {
                    return true;
                }
            }
            return focusHomeCarouselFromHero();
        }
        return false;
    }
    
    /**
     * A null type counts as series. The whole item is passed as one 'content_item' extra, so
     * ContentItem must be Parcelable or Serializable for putExtra to accept it.
     */
    private void openContentDetails(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        Intent intent;
        if ("series".equalsIgnoreCase(content.getType()) || content.getType() == null) {
            intent = new Intent(getContext(), SeriesDetailsActivity.class);
        } else {
            intent = new Intent(getContext(), MovieDetailsActivity.class);
        }
        intent.putExtra("content_item", content);
        startActivity(intent);
    }
    
    /**
     * Favorites are keyed by the item's type and id. The local flag and icon are updated here so the button
     * reflects the change without reading the state again.
     */
    private void toggleFavorite(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getContext());
        
        // The current state is read from FavoritesManager at click time, so it matches changes
        // made on other screens.
        if (favoritesManager.isFavorite(content)) {
            // Remover dos favoritos
            favoritesManager.removeFavorite(content);
            isInFavorites = false;
            showToast("Removido da Minha Lista");
        } else {
            // Adicionar aos favoritos
            favoritesManager.addFavorite(content);
            isInFavorites = true;
            showToast("Adicionado à Minha Lista");
        }
        
        updateMinhaListaIcon();
    }
    
    private void updateMinhaListaIcon() {
        if (ivMinhaListaIcon == null) return;
        
        if (isInFavorites) {
            ivMinhaListaIcon.setImageResource(R.drawable.ic_check);
        } else {
            ivMinhaListaIcon.setImageResource(R.drawable.ic_plus);
        }
    }
    
    private void checkFavoriteStatus(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getContext());
        isInFavorites = favoritesManager.isFavorite(content);
        updateMinhaListaIcon();
    }
    
    /**
     * Also refreshes the favourite icon for the item, so each banner change re-reads the favourite
     * state.
     */
    private void showHeroButtons(ContentItem content) {
        if (heroButtonsContainer != null && content != null) {
            heroButtonsContainer.setVisibility(View.VISIBLE);
            checkFavoriteStatus(content);
        }
    }

    /**
     * Redraws every dot on each call: inactive dots are 7 dp squares and the active one is 28 dp
     * wide and 5 dp tall, with 5 dp side margins.
     */
    private void updateHeroDots(int total, int selectedIndex) {
        if (heroDotsContainer == null || !isAdded()) {
            return;
        }
        heroDotsContainer.removeAllViews();
        if (total <= 1) {
            heroDotsContainer.setVisibility(View.GONE);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        int dotSize = (int) (7 * density);
        int dotActiveWidth = (int) (28 * density);
        int margin = (int) (5 * density);
        // The index is clamped into range; for example, index 7 with four items marks the last
        // dot.
        int activeIndex = Math.max(0, Math.min(selectedIndex, total - 1));

        for (int i = 0; i < total; i++) {
            View dot = new View(requireContext());
            boolean active = i == activeIndex;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    active ? dotActiveWidth : dotSize,
                    active ? margin : dotSize);
            params.setMargins(margin, 0, margin, 0);
            if (!active) {
                    params.gravity = android.view.Gravity.CENTER_VERTICAL;
            }
            dot.setLayoutParams(params);
            dot.setBackgroundResource(active ? R.drawable.hero_dot_active : R.drawable.hero_dot_inactive);
            heroDotsContainer.addView(dot);
        }
        heroDotsContainer.setVisibility(View.VISIBLE);
    }
    
    private void showToast(String message) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void applyContinueWatchingStable() {
    }
    
    @Deprecated
    private void checkAndShowHomeContent() {
    }

    /**
     * Returns the fullscreen layer when the flag is set and the view exists, otherwise the inline
     * backdrop, which may itself be null.
     */
    private ImageView heroBackdropLoadTarget() {
        if (heroFullscreenBackdrop && ivBackdropFullscreen != null) {
            return ivBackdropFullscreen;
        }
        return ivBackdrop;
    }

    @Deprecated
    private void hideAllContent() {
    }

    @Deprecated
    private void showAllContent() {
    }
    
    
    /**
     * Maps each row to the arrow above it; any other view returns null.
     */
    private ImageView resolveArrowForHomeRecycler(RecyclerView recycler) {
        if (recycler == recyclerViewFilmes) return btnNavLancamentos;
        if (recycler == recyclerViewContinue) return btnNavSeries;
        if (recycler == recyclerViewRecent) return btnNavDestaques;
        return null;
    }

}
