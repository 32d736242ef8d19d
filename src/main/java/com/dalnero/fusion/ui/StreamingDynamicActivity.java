package com.dalnero.fusion.ui;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.database.ImperioDatabase;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingDynamicActivity extends AppCompatActivity {

    private static class DynamicTimingState {
        long t1;
        long t2;
        long t0;

        DynamicTimingState(long t0) {
            this.t0 = t0;
        }
    }

    private static class CacheEntry {
        List<com.dalnero.fusion.models.ContentItem> items;
        long timestamp;
        CacheEntry(List<com.dalnero.fusion.models.ContentItem> items, long ts) {
            this.items = items;
            this.timestamp = ts;
        }
    }

    private static final long DYNAMIC_READY_TTL_MS = 90000L;
    private static final long DYNAMIC_REARM_MIN_INTERVAL_MS = 2000L;
    private static final long DYNAMIC_WATCHDOG_TIMEOUT_MS = 12000L;
    private static final String TAG = "StreamingDynamic";
    private static final long LOAD_DEBOUNCE_MS = 500L;
    private static final int MAX_DYNAMIC_RETRIES = 2;
    private static final long NETFLIX_CATEGORY_FETCH_MIN_INTERVAL_MS = 2500L;
    private static final String TAG_LC = "DYNAMIC_LC";
    private static final String TAG_TIMING = "DYNAMIC_TIMING";
    private static final int VIEW_TYPE_CATALOG_ITEM = 0;
    private static final int VIEW_TYPE_SECTION_HEADER = 1001;
    private static final boolean dynamicLifecycleGateEnabled = true;


    // Views principales
    private ImageView ivLogo;
    private ImageView heroBackdrop;
    private TextView tvHeroTitle;
    private TextView tvDuration;
    private TextView tvGenre;
    private TextView tvPlot;
    private View llPlayMovie;
    private android.view.View focusBlocker;
    private androidx.recyclerview.widget.RecyclerView rvFilters;
    private androidx.recyclerview.widget.RecyclerView rvCatalog;
    private android.view.View llSearchCompact;
    private EditText etSearchStreaming;

    // Adapters
    private ContentWithTitleAdapter catalogAdapter;
    private SectionHeaderAdapter catalogHeaderAdapter;
    private InlineProgressAdapter inlineProgressAdapter;
    private GridLayoutManager layoutCatalog;
    private LoadingFooterAdapter loadingFooterAdapter;
    private ContentAdapter recentAdapter;
    private SectionHeaderAdapter recentHeaderAdapter;
    private RecyclerView recentInnerRecycler;
    private RecentCarouselRowAdapter recentRowAdapter;
    private ConcatAdapter sectionsAdapter;

    // Estado de navegação
    private int lastFocusedRecentPosition = -1;
    private int lastFocusedCatalogPosition = 0;

    // Configuração
    private static final int ITEMS_PER_PAGE = 30;

    // Serviços
    private com.dalnero.fusion.utils.GCOptimizer gcOptimizer;
    private com.dalnero.fusion.utils.ReflectionCache reflectionCache;
    private com.dalnero.fusion.database.ImperioDatabase database;
    private com.dalnero.fusion.data.repo.CatalogRepository catalogRepository;
    private String accountKey = "";
    private java.util.concurrent.ExecutorService executorService;
    private android.os.Handler mainHandler;
    private TMDBService tmdbService;
    private Runnable tmdbRunnable;
    private SearchDebouncer searchDebouncer;
    private final Map<String, CacheEntry> cacheRecent = new HashMap<>();
    private final Map<String, CacheEntry> cacheCatalog = new HashMap<>();
    private final Map<Long, DynamicTimingState> dynamicTimingStates = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong contentLoadGeneration = new java.util.concurrent.atomic.AtomicLong(0L);
    private volatile long activeContentLoadToken = 0L;
    private int dynamicRetryCount = 0;
    private int dynamicWatchdogFallbackRetries = 0;

    private final Handler dynamicWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Set<String> netflixCategoryNetworkInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> netflixCategoryLastFetchMs = new ConcurrentHashMap<>();

    // Estado
    private String modo = "netflix";
    private List<String> patternsForModo = new ArrayList<>();

    private String tipoConteudo = "filmes";
    private boolean liveDynamicMode = false;
    private String filtroAtual = "filmes";
    private final List<com.dalnero.fusion.models.ContentItem> modeMoviesItems = new ArrayList<>();
    private final List<com.dalnero.fusion.models.ContentItem> modeSeriesItems = new ArrayList<>();

    private String modeItemsKey = null;
    private int currentPage = 0;
    private int currentSearchPage = 0;
    private volatile boolean isLoadingMore = false;
    private boolean canLoadMore = true;
    private List<com.dalnero.fusion.models.ContentItem> displayedCatalogItems = new ArrayList<>();
    private boolean hasExtendedFromXtream = false;
    private long lastLoadTime = 0L;

    // CONTROLE DE MODO
    private boolean isSearchMode = false;
    private List<com.dalnero.fusion.models.ContentItem> allCatalogItems = new ArrayList<>();
    private List<com.dalnero.fusion.models.ContentItem> itemsFiltrados = new ArrayList<>();
    private com.dalnero.fusion.models.ContentItem currentHeroItem = null;
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    private boolean hasFavoritesForMode = false;
    private String queryBusca = "";
    private int tmdbBannerGeneration = 0;

    private boolean attemptedPartialHydration = false;

    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private volatile boolean isUiActive = false;
    private volatile String dynamicFlowState = "IDLE";
    private boolean dynamicWatchdogRetried = false;
    private volatile long lastLifecycleRearmAttemptMs = 0L;
    private Runnable dynamicWatchdogRunnable;

    // Banner dinâmico (carrossel)
    private static final int VIEW_TYPE_RECENT_ROW = 1002;
    private static final int VIEW_TYPE_INLINE_PROGRESS = 1003;
    private static final int VIEW_TYPE_LOADING_FOOTER = 1004;
    private int destaqueIndex = 0; // Índice do banner atual
    private final int BANNER_INTERVAL_MS = 30000; // 30 segundos entre trocas automáticas
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    /**
     * The index wraps modulo the catalog size; for example, with 5 items, index 4 moves to 0. If
     * the catalog becomes empty, the runnable stops reposting itself, and the rotation ends until
     * something posts it again.
     */
    private final Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!allCatalogItems.isEmpty()) {
                destaqueIndex = (destaqueIndex + 1) % allCatalogItems.size();
                updateHeroBanner(allCatalogItems.get(destaqueIndex));
                bannerHandler.postDelayed(this, 30000L);
            }
        }
    };
    private final Handler tmdbDebounceHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ContentItem> bannerCache = new HashMap<>();


    private void logDynamicLc(String message) {
        logDebug("DYNAMIC_LC", message);
    }

    /**
     * The key combines mode and content type, for example "netflix|filmes", so movies and series
     * for the same mode are cached separately.
     */
    private String getDynamicReadyCacheKey() {
        return modo + "|" + tipoConteudo;
    }

    /**
     * Stores one timing record per request token so that the later marks and the finish or abort
     * entries can report elapsed times against the same start point.
     */
    private void timingStart(long requestToken, String source) {
        long now = SystemClock.elapsedRealtime();
        dynamicTimingStates.put(requestToken, new DynamicTimingState(now));
        logInfo("DYNAMIC_TIMING",
                "t0 start token=" + requestToken + " src=" + source + " modo=" + modo + " tipo=" + tipoConteudo);
    }

    private void timingMarkT1(long requestToken, String info) {
        DynamicTimingState state = dynamicTimingStates.get(requestToken);
        if (state == null) return;
        state.t1 = SystemClock.elapsedRealtime();
        logInfo("DYNAMIC_TIMING", "t1 cache token=" + requestToken + " dt=" + (state.t1 - state.t0) + "ms " + info);
    }

    /**
     * A zero t1 means the t1 mark never ran, so dt_t1 is logged as -1 instead of a misleading
     * span.
     */
    private void timingMarkT2(long requestToken, String info) {
        DynamicTimingState state = dynamicTimingStates.get(requestToken);
        if (state == null) return;
        state.t2 = SystemClock.elapsedRealtime();
        logInfo("DYNAMIC_TIMING",
                "t2 filter token=" + requestToken + " dt_t0=" + (state.t2 - state.t0) + "ms dt_t1="
                + (state.t1 > 0L ? state.t2 - state.t1 : -1L) + "ms " + info);
    }

    /**
     * Removing the record means each token reports at most once; a later finish or abort for the
     * same token finds nothing and returns quietly.
     */
    private void timingFinish(long requestToken, String path, int recentSize, int catalogSize) {
        DynamicTimingState state = dynamicTimingStates.remove(Long.valueOf(requestToken));
        if (state == null) return;
        long now = SystemClock.elapsedRealtime();
        long total = now - state.t0;
        // Any phase whose mark is still zero is printed as -1. For example, t0=1000, t1=1200, t2=0
        // and now=1500 logs total=500, t0->t1=200, t1->t2=-1 and t2->t3=-1.
        logInfo("DYNAMIC_TIMING",
                "t3 ready token=" + requestToken + " total=" + total + "ms [t0->t1="
                + (state.t1 > 0L ? state.t1 - state.t0 : -1L)
                + "ms, t1->t2=" + (state.t1 > 0L && state.t2 > 0L ? state.t2 - state.t1 : -1L) + "ms, t2->t3="
                + (state.t2 > 0L ? now - state.t2 : -1L) + "ms] path=" + path + " recent=" + recentSize
                + " catalog=" + catalogSize);
    }

    private void timingAbort(long requestToken, String reason) {
        DynamicTimingState state = dynamicTimingStates.remove(Long.valueOf(requestToken));
        if (state == null) return;
        Log.w("DYNAMIC_TIMING",
                "abort token=" + requestToken + " dt=" + (SystemClock.elapsedRealtime() - state.t0) + "ms reason="
                + reason);
    }

    /**
     * Assumes 8 bytes per reference and never returns less than 1. For example, 3000 refs gives
     * 3000*8/1024 = 23 KB, and 100 refs gives 0, which is raised to 1.
     */
    private long estimateRefKb(int totalRefs) {
        return Math.max(1L, totalRefs * 8L / 1024L);
    }

    /**
     * Both lists are copied into new ArrayLists so later changes to the caller's lists do not
     * alter the stored entry. Both entries share one timestamp under the same key.
     */
    private void putDynamicReadyCache(String key, List<ContentItem> recentItems, List<ContentItem> catalogItems) {
        long now = SystemClock.elapsedRealtime();
        cacheRecent.put(key, new CacheEntry(new ArrayList<>(recentItems), now));
        cacheCatalog.put(key, new CacheEntry(new ArrayList<>(catalogItems), now));
    }

    // The in-memory ready cache is disabled; content is always served from Room.
    private boolean tryServeDynamicReadyCache(long requestToken) {
        timingMarkT1(requestToken, "mem_ready=disabled reason=room_only");
        return false;
    }

    private String runnableId(Runnable runnable) {
        if (runnable == null) return "null";
        return "0x" + Integer.toHexString(System.identityHashCode(runnable));
    }

    /**
     * Requires both the activity's own active flag and that the activity is neither finishing nor
     * destroyed. Async callbacks check this before they touch views.
     */
    private boolean isUiOperational() {
        return isUiActive && !isFinishing() && !isDestroyed();
    }

    /**
     * Image loads start only into a view that is attached and has a window token, so late
     * callbacks do not load into a detached view.
     */
    private boolean canStartImageLoad(ImageView imageView) {
        if (imageView == null) return false;
        if (!isUiOperational()) return false;
        if (imageView.getWindowToken() == null) return false;
        return ViewCompat.isAttachedToWindow(imageView);
    }

    private void setDynamicState(String state, String reason) {
        dynamicFlowState = state;
        logDynamicLc("state=" + state + " reason=" + reason + " token=" + activeContentLoadToken + " inProgress="
                + dynamicLoadInProgress);
    }

    private void cancelDynamicWatchdog(String reason) {
        Runnable watchdog = dynamicWatchdogRunnable;
        if (watchdog != null) {
            dynamicWatchdogHandler.removeCallbacks(watchdog);
            // The runnable id is logged before the field is cleared; after clearing, it would
            // print "null".
            logDynamicLc("watchdog cancel reason=" + reason + " runnable=" + runnableId(dynamicWatchdogRunnable));
            dynamicWatchdogRunnable = null;
        }
    }

    /**
     * Only one watchdog is pending at a time; scheduling cancels the previous one first. The
     * callback does nothing unless its token is still the active one, the UI is operational and a
     * load is still in progress, so a load that finished or was superseded is never retried.
     */
    private void scheduleDynamicWatchdog(long requestToken) {
        cancelDynamicWatchdog("reschedule");
        Runnable runnable = () -> {
            if (requestToken != activeContentLoadToken) return;
            if (!isUiOperational()) return;
            if (!dynamicLoadInProgress) return;
            // First timeout: retry once before falling back
            if (!dynamicWatchdogRetried) {
                dynamicWatchdogRetried = true;
                setDynamicState("LOADING", "watchdog_retry_once");
                logDynamicLc("watchdog timeout token=" + requestToken + " -> retry_once");
                loadContentInternal(false);
                return;
            }
            boolean fallbackApplied = applyWatchdogFallback(requestToken);
            boolean retryScheduled = retryDynamicLoadOrFail(requestToken, "watchdog_fail_fast_timeout");
            MigrationFlags.log("DYNAMIC_WATCHDOG_TIMEOUT token=" + requestToken + " fallbackApplied="
                    + fallbackApplied + " retryScheduled=" + retryScheduled + " state=degraded_retry");
            // When no retry could be scheduled, a reload is still posted 1.6 s later. It is
            // guarded by the same token and UI checks so it cannot revive a stale request.
            if (!retryScheduled) {
                dynamicWatchdogFallbackRetries++;
                setDynamicState("LOADING", "watchdog_retry_delayed");
                dynamicWatchdogHandler.postDelayed(() -> {
                    if (requestToken == activeContentLoadToken && isUiOperational()) {
                        loadContentInternal(false);
                    }
                }, 1600L);
            }
        };
        // The runnable is stored before posting so cancelDynamicWatchdog can remove exactly this
        // instance from the handler.
        dynamicWatchdogRunnable = runnable;
        dynamicWatchdogHandler.postDelayed(runnable, 12000L);
        logDynamicLc("watchdog schedule token=" + requestToken + " timeoutMs=12000 runnable="
                + runnableId(dynamicWatchdogRunnable));
    }

    /**
     * Prefers the catalog that is already on screen, which needs no new work. Otherwise it tries a
     * small Room read, keeping only items that pass the domain check for this token. It returns
     * false when neither source yields any items.
     */
    private boolean applyWatchdogFallback(long requestToken) {
        if (requestToken != activeContentLoadToken) return false;
        List<ContentItem> existing = allCatalogItems;
        if (existing != null && !existing.isEmpty()) {
            setInlineLoading(false);
            setDynamicState("READY", "watchdog_fallback_existing_dataset");
            logDynamicLc("watchdog fallback using existing dataset size=" + allCatalogItems.size());
            return true;
        }
        List<ContentItem> roomItems = loadSmallRoomFallbackForDynamic();
        if (roomItems != null && !roomItems.isEmpty()) {
            List<ContentItem> consistent = enforceDynamicDomainConsistency(roomItems, requestToken, "watchdog_room_fallback");
            if (consistent.isEmpty()) return false;
            processarConteudoDoCache(consistent, requestToken);
            setDynamicState("READY", "watchdog_fallback_room");
            return true;
        }
        return false;
    }

    /**
     * Clears every pending callback on the banner, debounce and main handlers, not only the ones
     * posted by this screen's loaders, and then drops the watchdog.
     */
    private void cancelUiAsync(String reason) {
        bannerHandler.removeCallbacksAndMessages(null);
        tmdbDebounceHandler.removeCallbacksAndMessages(null);
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        cancelDynamicWatchdog(reason + "_watchdog");
        logDynamicLc("callbacks cancelados reason=" + reason);
    }

    /**
     * Bumping the generation makes every callback that captured the old token fail its token
     * comparison, so results from earlier loads are ignored. The old token's timing record is
     * aborted before the token changes.
     */
    private void invalidateInFlightUiWork(String reason) {
        timingAbort(activeContentLoadToken, reason + "_invalidate");
        activeContentLoadToken = contentLoadGeneration.incrementAndGet();
        dynamicLoadInProgress = false;
        dynamicResumeReloadInFlight = false;
        setDynamicState("IDLE", reason + "_invalidate_token");
    }


    // ==================== LIFECYCLE ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Services, the executor and the handler are created before the views are bound, and
        // loadContent runs last because it depends on all of them and on the resolved mode.
        super.onCreate(savedInstanceState);
        // The flag is set early so that isUiOperational() is true for callbacks started during
        // creation.
        isUiActive = true;
        logDynamicLc("onCreate");
        setContentView(com.dalnero.fusion.R.layout.activity_streaming_dynamic);

        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        database = ImperioDatabase.getInstance(this);
        catalogRepository = CatalogRepository.getInstance(this);
        accountKey = AccountScope.computeAccountKeyFromPrefs(getSharedPreferences("AppPrefs", 0));
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        tmdbService = new TMDBService(this);

        bindViews();
        resolveModo();
        applyBranding();
        setupRecyclerViews();
        setupFilters();
        setupSearch();
        loadContent();
    }

    private void bindViews() {
        ivLogo = findViewById(com.dalnero.fusion.R.id.iv_streaming_logo);
        heroBackdrop = findViewById(com.dalnero.fusion.R.id.hero_backdrop);
        tvHeroTitle = findViewById(com.dalnero.fusion.R.id.tv_hero_title);
        tvDuration = findViewById(com.dalnero.fusion.R.id.tv_duration);
        tvGenre = findViewById(com.dalnero.fusion.R.id.tv_genre);
        tvPlot = findViewById(com.dalnero.fusion.R.id.tv_plot);
        focusBlocker = findViewById(com.dalnero.fusion.R.id.focus_blocker);
        llPlayMovie = findViewById(com.dalnero.fusion.R.id.ll_play_movie);
        rvFilters = findViewById(com.dalnero.fusion.R.id.rv_filters);
        rvCatalog = findViewById(com.dalnero.fusion.R.id.rv_catalog);
        llSearchCompact = findViewById(com.dalnero.fusion.R.id.ll_search_compact);

        // The hero button does nothing until a hero item has been set.
        llPlayMovie.setOnClickListener(v -> {
            if (currentHeroItem != null) openDetailsScreen(currentHeroItem);
        });

        etSearchStreaming = findViewById(com.dalnero.fusion.R.id.et_search_streaming);

        // In control mode the focus blocker is made unfocusable, so directional navigation cannot
        // land on it.
        if (TouchFocusUtils.isControlMode(this)) {
            TouchFocusUtils.enableForcedControlMode();
            TouchFocusUtils.prepareForControlMode(getWindow() != null ? getWindow().getDecorView() : null);
            if (focusBlocker != null) {
                focusBlocker.setFocusable(false);
                focusBlocker.setFocusableInTouchMode(false);
                focusBlocker.clearFocus();
            }
        }
    }

    private void setupSearch() {
        if (etSearchStreaming == null) return;

        searchDebouncer = new SearchDebouncer(300L);

        etSearchStreaming.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // queryBusca is updated on every keystroke, while the filtering itself waits until
                // typing pauses for 300 ms. Only the last query in a burst is filtered.
                String query = s.toString().trim();
                queryBusca = query;

                searchDebouncer.debounce(() -> filtrarStreaming(query));
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    private void filtrarStreaming(String query) {
        // Debounced work can arrive after the activity has started to finish, so it is dropped at
        // that point.
        if (isFinishing() || isDestroyed()) return;

        // An empty or blank query leaves search mode. Paging restarts from page 0 over the full
        // catalog, and the recent row is rebuilt.
        if (query == null || query.trim().isEmpty()) {
            queryBusca = "";
            isSearchMode = false;
            currentSearchPage = 0;

            if (catalogAdapter != null && allCatalogItems != null) {
                currentPage = 0;
                displayedCatalogItems.clear();
                canLoadMore = !allCatalogItems.isEmpty();
                loadNextCatalogPage();
            }

            if (!allCatalogItems.isEmpty()) {
                setRecentSectionVisible(true);
                List<com.dalnero.fusion.models.ContentItem> recent = new ArrayList<>();
                // The recent row shows at most the first 20 catalog items; with 7 items, all 7 are
                // shown.
                int n = Math.min(20, allCatalogItems.size());
                for (int i = 0; i < n; i++) recent.add(allCatalogItems.get(i));
                updateRecentSection(recent);
            } else {
                setRecentSectionVisible(false);
            }
            return;
        }

        // The query is lower-cased once and matched with contains() against the lower-cased title
        // and description, so matching ignores case. A null title or description never matches.
        String q = query.toLowerCase().trim();
        queryBusca = q;
        isSearchMode = true;
        currentSearchPage = 0;

        List<com.dalnero.fusion.models.ContentItem> base;
        // The favorites filter takes priority over the content type when choosing which items to
        // search.
        if ("favoritos".equals(filtroAtual)) {
            base = filterFavorites(allCatalogItems);
        } else {
            // For series, every item whose type is not "movie" is kept, including items with a
            // null type.
            if ("series".equals(tipoConteudo)) {
                base = new ArrayList<>();
                for (com.dalnero.fusion.models.ContentItem item : allCatalogItems)
                    if (item != null && !"movie".equals(item.getType())) base.add(item);
            } else {
                base = new ArrayList<>();
                for (com.dalnero.fusion.models.ContentItem item : allCatalogItems) {
                    // For movies, items with a null or empty type are kept as well as "movie", so
                    // untyped items appear under movies.
                    if (item != null && ("movie".equals(item.getType()) || item.getType() == null || item.getType().isEmpty()))
                        base.add(item);
                }
            }
        }

        itemsFiltrados.clear();
        for (com.dalnero.fusion.models.ContentItem item : base) {
            if (item == null) continue;
            boolean matchTitle = item.getTitle() != null && item.getTitle().toLowerCase().contains(q);
            if (matchTitle || (item.getDescription() != null && item.getDescription().toLowerCase().contains(q))) {
                itemsFiltrados.add(item);
            }
        }

        setRecentSectionVisible(false);
        // The displayed list is cleared so search results start at page 0. Paging is allowed only
        // when something matched.
        displayedCatalogItems.clear();
        canLoadMore = !itemsFiltrados.isEmpty();
        loadNextSearchPage();
    }

}
