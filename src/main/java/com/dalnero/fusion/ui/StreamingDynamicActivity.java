/*
 * Shows one streaming platform's catalog. The platform key comes from the launching Intent.
 * Content is loaded through a live snapshot, Room via CatalogRepository, or the Xtream API,
 * depending on mode. The result fills a hero banner, a carousel of recent items and a paged grid,
 * all drawn by one ConcatAdapter inside a GridLayoutManager. Each load takes a new token from
 * contentLoadGeneration, and every background step and callback compares it with
 * activeContentLoadToken, so results of a load replaced by a newer one, by onStop or by onDestroy
 * are dropped. A main-looper watchdog and retryDynamicLoadOrFail retry stalled or empty loads,
 * while chips, search and D-pad handling reuse the loaded list and the banner enriches the shown
 * item with TMDB data behind a debounce and a generation counter.
 */
package com.dalnero.fusion.ui;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.database.ImperioDatabase;
import com.dalnero.fusion.database.entities.MovieEntity;
import com.dalnero.fusion.database.entities.SeriesEntity;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.text.Normalizer;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Atividade dinâmica de catálogo por plataforma de streaming.
 */
public class StreamingDynamicActivity extends AppCompatActivity {

    /**
     * Timing marks of one load, all from SystemClock.elapsedRealtime: t0 when it starts, t1 when a
     * source is chosen, t2 when filtering ends. t1 and t2 stay 0 until they are marked, and the
     * timing messages print -1 for any gap whose mark is still 0.
     */
    private static class DynamicTimingState {
        long t1;
        long t2;
        long t0;

        DynamicTimingState(long t0) {
            this.t0 = t0;
        }
    }

    /**
     * One stored list together with the elapsedRealtime at which putDynamicReadyCache saved it;
     * both cache maps use this shape.
     */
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
    /**
     * Retry budget for retryDynamicLoadOrFail. Once dynamicRetryCount reaches 2, further calls
     * return false and the caller falls through to its failure display.
     */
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
    /**
     * The play button; its click opens details for currentHeroItem and does nothing while no item
     * has been shown in the banner.
     */
    private View llPlayMovie;
    /**
     * View that can hold focus before content exists. In D-pad control mode it is made
     * unfocusable, and isFocusBlocker recognises it by id so a key press that finds focus there is
     * redirected to content.
     */
    private android.view.View focusBlocker;
    private androidx.recyclerview.widget.RecyclerView rvFilters;
    private androidx.recyclerview.widget.RecyclerView rvCatalog;
    private android.view.View llSearchCompact;
    private EditText etSearchStreaming;

    // Adapters
    private ContentWithTitleAdapter catalogAdapter;
    private SectionHeaderAdapter catalogHeaderAdapter;
    /**
     * Single spinner row shown in place of both sections while a load runs; setInlineLoading(true)
     * hides the sections before showing it.
     */
    private InlineProgressAdapter inlineProgressAdapter;
    private GridLayoutManager layoutCatalog;
    /**
     * Footer row with a spinner shown while another grid page is appended; setLoadingMore toggles
     * it.
     */
    private LoadingFooterAdapter loadingFooterAdapter;
    private ContentAdapter recentAdapter;
    private SectionHeaderAdapter recentHeaderAdapter;
    /**
     * The horizontal list inside the carousel row. It is assigned each time that row is bound, and
     * the focus helpers return early while it is still null.
     */
    private RecyclerView recentInnerRecycler;
    private RecentCarouselRowAdapter recentRowAdapter;
    /**
     * Chains the six section adapters in this order: recent header, carousel row, catalog header,
     * grid items, inline spinner, loading footer. Positions in rvCatalog are positions in this
     * combined list.
     */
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
    /**
     * Account scope read from AppPrefs in onCreate and passed to every CatalogRepository and alias
     * query. While it is empty, each Room path returns false at once and only the API path can
     * produce content.
     */
    private String accountKey = "";
    /**
     * One background thread, so work queued by successive loads runs one after another and never
     * in parallel; onDestroy shuts it down.
     */
    private java.util.concurrent.ExecutorService executorService;
    /**
     * Main-looper handler for results, retries and delayed reloads. cancelUiAsync removes
     * everything pending on it, so one call drops posted results and scheduled retries together.
     */
    private android.os.Handler mainHandler;
    private TMDBService tmdbService;
    /**
     * The pending debounced TMDB lookup, kept so updateHeroBanner can remove it before posting a
     * newer one.
     */
    private Runnable tmdbRunnable;
    private SearchDebouncer searchDebouncer;
    /**
     * Copies stored by putDynamicReadyCache, keyed by getDynamicReadyCacheKey, one map for the
     * recent row and one for the catalog.
     */
    private final Map<String, CacheEntry> cacheRecent = new HashMap<>();
    private final Map<String, CacheEntry> cacheCatalog = new HashMap<>();
    /**
     * Timing state per load token. The map is concurrent because marks are written from the
     * executor thread and from the main thread.
     */
    private final Map<Long, DynamicTimingState> dynamicTimingStates = new ConcurrentHashMap<>();
    /**
     * Monotonic token source. loadContentInternal and invalidateInFlightUiWork each take the next
     * value, so no two loads ever share a token.
     */
    private final java.util.concurrent.atomic.AtomicLong contentLoadGeneration = new java.util.concurrent.atomic.AtomicLong(0L);
    /**
     * Token of the only load whose results may still reach the UI. It is volatile because the
     * executor thread and network callbacks read it without a lock.
     */
    private volatile long activeContentLoadToken = 0L;
    /**
     * Retries spent by the current load chain. Only fresh loads, loadContentInternal(true), reset
     * it, so retries and watchdog reloads keep counting.
     */
    private int dynamicRetryCount = 0;
    private int dynamicWatchdogFallbackRetries = 0;

    /**
     * Handler used only by the watchdog, so cancelling the watchdog never removes banner, TMDB or
     * result callbacks.
     */
    private final Handler dynamicWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Set<String> netflixCategoryNetworkInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> netflixCategoryLastFetchMs = new ConcurrentHashMap<>();

    // Estado
    private String modo = "netflix";
    /**
     * Category-name patterns for modo, built once in resolveModo. Readers rebuild them with
     * getPatternsForMode if the list is empty.
     */
    private List<String> patternsForModo = new ArrayList<>();

    /**
     * Domain currently shown. Load paths switch it to the other domain when the chosen one has no
     * items, and the favorites chip sets it to 'favoritos'.
     */
    private String tipoConteudo = "filmes"; // filmes | series | favoritos
    /**
     * True when the Intent asks for channels. It makes loadContentInternal use the live snapshot
     * before the API, and makes resolveDynamicDomain answer LIVE.
     */
    private boolean liveDynamicMode = false;
    /**
     * Lower-cased label of the selected chip, which may also be 'favoritos'. refreshFilters uses
     * it to pick the highlighted chip, and result handlers check it to keep the favorites view.
     */
    private String filtroAtual = "filmes"; // "filmes" ou "séries"
    /**
     * Both domains as last returned by the API path. Switching chips can show the other domain
     * from these lists without another network round.
     */
    private final List<com.dalnero.fusion.models.ContentItem> modeMoviesItems = new ArrayList<>();
    private final List<com.dalnero.fusion.models.ContentItem> modeSeriesItems = new ArrayList<>();

    /**
     * The 'account|mode' key the two lists above belong to. It is null until the first API load,
     * and any other key means the lists are stale.
     */
    private String modeItemsKey = null;
    /**
     * Next page index into allCatalogItems; each page is 30 items.
     */
    private int currentPage = 0;
    /**
     * Next page index into itemsFiltrados while a search is active.
     */
    private int currentSearchPage = 0;
    // Controle de scroll infinito
    private volatile boolean isLoadingMore = false; // volatile para visibilidade entre threads
    /**
     * Cleared once every item of the active list is on screen, which stops checkAndLoadMoreCatalog
     * from asking for more.
     */
    private boolean canLoadMore = true;
    /**
     * Items already given to catalogAdapter. Each page appends up to 30, and the adapter receives
     * a fresh copy after every append.
     */
    private List<com.dalnero.fusion.models.ContentItem> displayedCatalogItems = new ArrayList<>();
    private boolean hasExtendedFromXtream = false; // Controla se já estendeu da API
    /**
     * Wall-clock time of the last page request, used to keep page requests at least 500 ms apart.
     */
    private long lastLoadTime = 0L;

    // CONTROLE DE MODO
    private boolean isSearchMode = false;
    /**
     * Full list behind the grid, replaced as a whole by updateCatalogSection. The banner rotation,
     * the favorites chip and search all read it.
     */
    private List<com.dalnero.fusion.models.ContentItem> allCatalogItems = new ArrayList<>();
    /**
     * Search hits over the current domain, rebuilt on every debounced query.
     */
    private List<com.dalnero.fusion.models.ContentItem> itemsFiltrados = new ArrayList<>();
    /**
     * Item the banner currently shows. TMDB replies are applied only while they belong to this
     * item, and applyTmdbDataToBanner writes into it.
     */
    private com.dalnero.fusion.models.ContentItem currentHeroItem = null;
    /**
     * Whether movies, series or favorites exist for this platform; refreshFilters turns the first
     * two into chips.
     */
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    private boolean hasFavoritesForMode = false;
    private String queryBusca = "";
    /**
     * Incremented for each uncached banner lookup. A reply carrying an older value fails
     * isBannerRequestStillValid and is dropped.
     */
    private int tmdbBannerGeneration = 0;

    private boolean attemptedPartialHydration = false;

    private boolean dynamicResumeReloadInFlight = false;
    /**
     * True from the start of loadContentInternal until a result, error, wait or invalidation
     * clears it. The watchdog, the rearm logic and the favorites chip all check it.
     */
    private volatile boolean dynamicLoadInProgress = false;
    /**
     * Set in onCreate, onStart and onResume and cleared in onStop and onDestroy. isUiOperational
     * combines it with the finishing and destroyed checks.
     */
    private volatile boolean isUiActive = false;
    /**
     * Label of the load state machine (IDLE, LOADING, READY or EMPTY), written only through
     * setDynamicState.
     */
    private volatile String dynamicFlowState = "IDLE";
    /**
     * Set after the first watchdog timeout, or after the first empty series-category reply, so the
     * next timeout takes the fallback branch instead of another immediate reload. Only fresh loads
     * clear it.
     */
    private boolean dynamicWatchdogRetried = false;
    /**
     * elapsedRealtime of the last lifecycle rearm, used to ignore rearms closer than 2 seconds
     * apart.
     */
    private volatile long lastLifecycleRearmAttemptMs = 0L;
    /**
     * The armed watchdog callback, kept so it can be removed by cancelDynamicWatchdog.
     */
    private Runnable dynamicWatchdogRunnable;

    // Banner dinâmico (carrossel)
    private static final int VIEW_TYPE_RECENT_ROW = 1002;
    private static final int VIEW_TYPE_INLINE_PROGRESS = 1003;
    private static final int VIEW_TYPE_LOADING_FOOTER = 1004;
    /**
     * Index into allCatalogItems of the item the banner rotation last showed; every new result
     * resets it to 0.
     */
    private int destaqueIndex = 0; // Índice do banner atual
    private final int BANNER_INTERVAL_MS = 30000; // 30 segundos entre trocas automáticas
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    /**
     * Rotates the banner every 30 seconds and reposts itself. With 3 catalog items the index goes
     * 0, 1, 2, 0. When the catalog is empty it stops without reposting, so startBannerCarousel has
     * to restart it later.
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
    /**
     * Holds the debounced TMDB lookup; cancelUiAsync clears it together with the other handlers.
     */
    private final Handler tmdbDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * TMDB results keyed by buildBannerCacheKey. Only the lookup by TMDB id fills it, and a hit
     * lets updateHeroBanner skip the network for that item.
     */
    private final Map<String, ContentItem> bannerCache = new HashMap<>();


    /**
     * Forwards a lifecycle message to logDebug under the DYNAMIC_LC tag.
     */
    private void logDynamicLc(String message) {
        logDebug("DYNAMIC_LC", message);
    }

    /**
     * Key for putDynamicReadyCache, made of modo and tipoConteudo; 'netflix' with 'series' gives
     * 'netflix|series'.
     */
    private String getDynamicReadyCacheKey() {
        return modo + "|" + tipoConteudo;
    }

    /**
     * Starts timing a load: a fresh state with t0 = now is stored under its token, and
     * timingFinish or timingAbort removes it later.
     */
    private void timingStart(long requestToken, String source) {
        long now = SystemClock.elapsedRealtime();
        dynamicTimingStates.put(requestToken, new DynamicTimingState(now));
        logInfo("DYNAMIC_TIMING",
                "t0 start token=" + requestToken + " src=" + source + " modo=" + modo + " tipo=" + tipoConteudo);
    }

    /**
     * Marks t1 for the token. A token with no state, for example one already aborted, is ignored,
     * so late marks cannot recreate an entry.
     */
    private void timingMarkT1(long requestToken, String info) {
        DynamicTimingState state = dynamicTimingStates.get(requestToken);
        if (state == null) return;
        state.t1 = SystemClock.elapsedRealtime();
        logInfo("DYNAMIC_TIMING", "t1 cache token=" + requestToken + " dt=" + (state.t1 - state.t0) + "ms " + info);
    }

    /**
     * Marks t2. The t1→t2 gap is reported as -1 when t1 was never set, so paths that skip a source
     * step still produce readable numbers.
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
     * Removes the token's state and reports the total and the three gaps, each -1 when one of its
     * marks is 0. Example: t0=1000, t1=1200, t2=1500 and now=1900 give total 900 and gaps 200, 300
     * and 400 ms.
     */
    private void timingFinish(long requestToken, String path, int recentSize, int catalogSize) {
        DynamicTimingState state = dynamicTimingStates.remove(Long.valueOf(requestToken));
        if (state == null) return;
        long now = SystemClock.elapsedRealtime();
        long total = now - state.t0;
        logInfo("DYNAMIC_TIMING",
                "t3 ready token=" + requestToken + " total=" + total + "ms [t0->t1="
                + (state.t1 > 0L ? state.t1 - state.t0 : -1L)
                + "ms, t1->t2=" + (state.t1 > 0L && state.t2 > 0L ? state.t2 - state.t1 : -1L) + "ms, t2->t3="
                + (state.t2 > 0L ? now - state.t2 : -1L) + "ms] path=" + path + " recent=" + recentSize
                + " catalog=" + catalogSize);
    }

    /**
     * Removes the token's state and warns with the elapsed time. A token with no state returns
     * quietly, so several abort paths may call it for the same load.
     */
    private void timingAbort(long requestToken, String reason) {
        DynamicTimingState state = dynamicTimingStates.remove(Long.valueOf(requestToken));
        if (state == null) return;
        Log.w("DYNAMIC_TIMING",
                "abort token=" + requestToken + " dt=" + (SystemClock.elapsedRealtime() - state.t0) + "ms reason="
                + reason);
    }

    /**
     * Rough memory for a count of references at 8 bytes each, in KB and never below 1. 1000
     * references give 8000/1024 = 7 KB, and 100 references give 0, which is raised to 1.
     */
    private long estimateRefKb(int totalRefs) {
        return Math.max(1L, totalRefs * 8L / 1024L);
    }

    /**
     * Stores copies of both lists under one key and one timestamp, so later changes to the
     * caller's lists do not reach the stored entries.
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

    /**
     * Short label for a Runnable: '0x' followed by its identity hash in hex, or 'null'. Matching
     * labels in cancel and schedule messages show that they refer to the same callback.
     */
    private String runnableId(Runnable runnable) {
        if (runnable == null) return "null";
        return "0x" + Integer.toHexString(System.identityHashCode(runnable));
    }

    /**
     * UI work is allowed only while the screen is active and neither finishing nor destroyed.
     * Every result callback checks this before touching views.
     */
    private boolean isUiOperational() {
        return isUiActive && !isFinishing() && !isDestroyed();
    }

    /**
     * Glide loads start only on a view that has a window token and is attached, so no request is
     * aimed at a view that has left the window.
     */
    private boolean canStartImageLoad(ImageView imageView) {
        if (imageView == null) return false;
        if (!isUiOperational()) return false;
        if (imageView.getWindowToken() == null) return false;
        return ViewCompat.isAttachedToWindow(imageView);
    }

    /**
     * Records the new state together with a reason; the message also carries the active token and
     * the in-progress flag.
     */
    private void setDynamicState(String state, String reason) {
        dynamicFlowState = state;
        logDynamicLc("state=" + state + " reason=" + reason + " token=" + activeContentLoadToken + " inProgress="
                + dynamicLoadInProgress);
    }

    /**
     * Removes the armed watchdog, if any, and forgets it, so a second cancel does nothing.
     */
    private void cancelDynamicWatchdog(String reason) {
        Runnable watchdog = dynamicWatchdogRunnable;
        if (watchdog != null) {
            dynamicWatchdogHandler.removeCallbacks(watchdog);
            logDynamicLc("watchdog cancel reason=" + reason + " runnable=" + runnableId(dynamicWatchdogRunnable));
            dynamicWatchdogRunnable = null;
        }
    }

    /**
     * Arms a 12-second timeout for this token, replacing any earlier one. Trace from a fresh load
     * A: A times out and reloads at once as B; B times out, the fallback is applied and a retry C
     * starts after 450 ms; C times out and retry D starts after 900 ms; when D times out the
     * budget is spent, so a plain reload follows after 1.6 s, and so on.
     */
    private void scheduleDynamicWatchdog(long requestToken) {
        cancelDynamicWatchdog("reschedule");
        Runnable runnable = () -> {
            // A timeout for a replaced load, a stopped screen or a load that already finished is
            // ignored.
            if (requestToken != activeContentLoadToken) return;
            if (!isUiOperational()) return;
            if (!dynamicLoadInProgress) return;
            // First timeout: retry once before falling back
            if (!dynamicWatchdogRetried) {
                // The flag is set before reloading, and loadContentInternal(false) leaves it set,
                // so the reload's own watchdog goes to the fallback branch.
                dynamicWatchdogRetried = true;
                setDynamicState("LOADING", "watchdog_retry_once");
                logDynamicLc("watchdog timeout token=" + requestToken + " -> retry_once");
                loadContentInternal(false);
                return;
            }
            // Second timeout: first show whatever is at hand, then ask for a counted retry whether
            // or not the fallback worked.
            boolean fallbackApplied = applyWatchdogFallback(requestToken);
            boolean retryScheduled = retryDynamicLoadOrFail(requestToken, "watchdog_fail_fast_timeout");
            MigrationFlags.log("DYNAMIC_WATCHDOG_TIMEOUT token=" + requestToken + " fallbackApplied="
                    + fallbackApplied + " retryScheduled=" + retryScheduled + " state=degraded_retry");
            // With the retry budget spent, keep trying on a fixed 1.6-second delay that runs only
            // if no newer load has started in the meantime.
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
        // Kept so cancelDynamicWatchdog and cancelUiAsync can remove it before it fires.
        dynamicWatchdogRunnable = runnable;
        dynamicWatchdogHandler.postDelayed(runnable, 12000L);
        logDynamicLc("watchdog schedule token=" + requestToken + " timeoutMs=12000 runnable="
                + runnableId(dynamicWatchdogRunnable));
    }

    /**
     * Ends a stalled load without the network. Items already in the grid count as ready. Otherwise
     * a Room read for the current domain is filtered to that domain and processed. Returns false
     * when neither gives anything, leaving the decision to the caller's retry.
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
            // consistent can be empty when every Room item belongs to another domain; then nothing
            // is shown and false is returned.
            List<ContentItem> consistent = enforceDynamicDomainConsistency(roomItems, requestToken, "watchdog_room_fallback");
            if (consistent.isEmpty()) return false;
            processarConteudoDoCache(consistent, requestToken);
            setDynamicState("READY", "watchdog_fallback_room");
            return true;
        }
        return false;
    }

    /**
     * Removes every pending callback on the banner, TMDB and main handlers, plus the watchdog.
     * Because mainHandler is cleared as a whole, posted results and scheduled retries go too.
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
     * Aborts timing for the active load and moves activeContentLoadToken to a fresh value no
     * request owns. Every callback still in flight then fails its token check and does nothing.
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
        super.onCreate(savedInstanceState);
        // isUiActive must be true before loadContent runs, because its gate refuses to start
        // otherwise.
        isUiActive = true;
        logDynamicLc("onCreate");
        setContentView(com.dalnero.fusion.R.layout.activity_streaming_dynamic);

        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        database = ImperioDatabase.getInstance(this);
        catalogRepository = CatalogRepository.getInstance(this);
        // accountKey scopes all later repository and alias queries; an empty value disables the
        // Room paths.
        accountKey = AccountScope.computeAccountKeyFromPrefs(getSharedPreferences("AppPrefs", 0));
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        tmdbService = new TMDBService(this);

        // The order matters. Views are bound before resolveModo sets modo, branding and adapters
        // read modo, and the filter list exists before a load can refresh it.
        bindViews();
        resolveModo();
        applyBranding();
        setupRecyclerViews();
        setupFilters();
        setupSearch();
        loadContent();
    }

    /**
     * Looks up the layout's views and wires the play button. In D-pad control mode it also makes
     * focusBlocker unfocusable, so the first key press can reach content.
     */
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

        llPlayMovie.setOnClickListener(v -> {
            if (currentHeroItem != null) openDetailsScreen(currentHeroItem);
        });

        etSearchStreaming = findViewById(com.dalnero.fusion.R.id.et_search_streaming);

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

    /**
     * Wires the search box. Every text change trims the text, stores it in queryBusca and hands
     * filtering to a SearchDebouncer created with 300 ms.
     */
    private void setupSearch() {
        if (etSearchStreaming == null) return;

        searchDebouncer = new SearchDebouncer(300L);

        etSearchStreaming.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is captured per change, so each debounced call filters with the text
                // it was created for.
                String query = s.toString().trim();
                queryBusca = query;

                searchDebouncer.debounce(() -> filtrarStreaming(query));
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    /**
     * Runs or clears a search over allCatalogItems. A blank query restores normal paging from page
     * 0 and shows the first items as the recent row. Any other query puts the matching items in
     * the grid and hides the recent row.
     */
    private void filtrarStreaming(String query) {
        if (isFinishing() || isDestroyed()) return;

        // Blank query: leave search mode and rebuild the grid from the first page.
        if (query == null || query.trim().isEmpty()) {
            queryBusca = "";
            isSearchMode = false;
            currentSearchPage = 0;

            if (catalogAdapter != null && allCatalogItems != null) {
                currentPage = 0;
                displayedCatalogItems.clear();
                // loadNextCatalogPage adds nothing unless canLoadMore is true; with isSearchMode
                // now false it pages allCatalogItems.
                canLoadMore = !allCatalogItems.isEmpty();
                loadNextCatalogPage();
            }

            if (!allCatalogItems.isEmpty()) {
                setRecentSectionVisible(true);
                List<com.dalnero.fusion.models.ContentItem> recent = new ArrayList<>();
                // The recent row shows the first min(20, size) catalog items, the same rule the
                // load paths use.
                int n = Math.min(20, allCatalogItems.size());
                for (int i = 0; i < n; i++) recent.add(allCatalogItems.get(i));
                updateRecentSection(recent);
            } else {
                setRecentSectionVisible(false);
            }
            return;
        }

        // Matching is a case-insensitive substring test on title or description. Accents are kept
        // here, so the query 'acao' does not match a title containing 'Ação'.
        String q = query.toLowerCase().trim();
        queryBusca = q;
        isSearchMode = true;
        currentSearchPage = 0;

        List<com.dalnero.fusion.models.ContentItem> base;
        // The favorites chip searches only favorites. Otherwise tipoConteudo decides: series takes
        // every item whose type is not 'movie', and movies take items typed 'movie' or left
        // untyped.
        if ("favoritos".equals(filtroAtual)) {
            base = filterFavorites(allCatalogItems);
        } else {
            if ("series".equals(tipoConteudo)) {
                base = new ArrayList<>();
                for (com.dalnero.fusion.models.ContentItem item : allCatalogItems)
                    if (item != null && !"movie".equals(item.getType())) base.add(item);
            } else {
                base = new ArrayList<>();
                for (com.dalnero.fusion.models.ContentItem item : allCatalogItems) {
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
        displayedCatalogItems.clear();
        // The grid was just emptied, so loadNextSearchPage appends the first 30 hits at once.
        canLoadMore = !itemsFiltrados.isEmpty();
        loadNextSearchPage();
    }

    /**
     * Reads platform and channel hints from the Intent. liveDynamicMode turns on when
     * dynamic_domain, stream_type or content_type equals 'live' or 'channel' in any case, or when
     * modo contains a live word; 'canais ao vivo' qualifies through 'ao vivo'.
     */
    private void resolveModo() {
        Intent i = getIntent();
        if (i != null && i.hasExtra("modo")) {
            String m = i.getStringExtra("modo");
            if (m != null && !m.isEmpty()) {
                modo = m.toLowerCase();
            }
        }
        if (i != null) {
            String dynamicDomain = i.getStringExtra("dynamic_domain");
            String streamType = i.getStringExtra("stream_type");
            String contentType = i.getStringExtra("content_type");
            // Missing extras become empty strings, so the equality tests need no null checks.
            String d = dynamicDomain != null ? dynamicDomain.toLowerCase().trim() : "";
            String s = streamType != null ? streamType.toLowerCase().trim() : "";
            String c = contentType != null ? contentType.toLowerCase().trim() : "";
            liveDynamicMode = "live".equals(d) || "channel".equals(d)
                    || "live".equals(s) || "channel".equals(s)
                    || "live".equals(c) || "channel".equals(c)
                    || modo.contains("ao vivo") || modo.contains("aovivo") || modo.contains("live")
                    || modo.contains("canal") || modo.contains("channel");
        }
        // Every screen starts on movies; load paths switch to series when only series match.
        tipoConteudo = "filmes";
        patternsForModo = getPatternsForMode(modo);
        MigrationFlags.log("DYNAMIC_MODE_RESOLVED modo=" + modo + " liveDynamicMode=" + liveDynamicMode + " tipoConteudo=" + tipoConteudo);
    }

    /**
     * Platforms without their own logo get the default one from resolveLogo.
     */
    private void applyBranding() {
        int res = resolveLogo(modo);
        ivLogo.setImageResource(res);
    }

    /**
     * Builds the single vertical list: a ConcatAdapter of header, carousel row, header, grid
     * items, spinner and footer inside one GridLayoutManager. It also adds optional edge padding,
     * D-pad up handling from the first grid cell, paging while scrolling down, and spacing for the
     * five-column layout.
     */
    private void setupRecyclerViews() {
        recentAdapter = new ContentAdapter(new ArrayList<>(), this, true, true, R.layout.item_content_details);
        recentAdapter.setFavoritePrefix(modo);
        // Focusing a recent item previews it in the banner. A click also opens details, and a long
        // press toggles it as a favorite.
        recentAdapter.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) updateHeroBanner(item);
        });
        recentAdapter.setOnItemClickListener(item -> {
            updateHeroBanner(item);
            openDetailsScreen(item);
        });
        recentAdapter.setOnItemLongClickListener(item -> toggleFavoriteAndRefresh(item));

        // Screens whose smallest width is 320–499 dp use the mobile cell layout.
        int catalogLayout = isMobileDevice()
                ? R.layout.item_content_with_title_details_mobile
                : R.layout.item_content_with_title_details;
        catalogAdapter = new ContentWithTitleAdapter(new ArrayList<>(), this, true, catalogLayout);
        catalogAdapter.setFavoritePrefix(modo);
        // Grid cells do not change the banner when they gain focus; only the carousel does.
        catalogAdapter.setOnItemFocusChangeListener((item, hasFocus) -> {});
        catalogAdapter.setOnItemClickListener(item -> openDetailsScreen(item));
        catalogAdapter.setOnItemLongClickListener(item -> toggleFavoriteAndRefresh(item));

        int spanCount = getCatalogSpanCount();
        layoutCatalog = new GridLayoutManager(this, spanCount);
        layoutCatalog.setItemPrefetchEnabled(true);
        layoutCatalog.setInitialPrefetchItemCount(4);
        rvCatalog.setLayoutManager(layoutCatalog);
        rvCatalog.setHasFixedSize(false);
        rvCatalog.setItemViewCacheSize(20);
        // Without an item animator, section inserts and removals and page appends take effect with
        // no animation.
        rvCatalog.setItemAnimator(null);
        // The outer list cannot take focus itself, so focus always goes to a row or cell inside
        // it.
        rvCatalog.setFocusable(false);
        rvCatalog.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);

        recentHeaderAdapter = new SectionHeaderAdapter("Top Recentes");
        recentRowAdapter = new RecentCarouselRowAdapter();
        catalogHeaderAdapter = new SectionHeaderAdapter("Catálogo");
        inlineProgressAdapter = new InlineProgressAdapter();
        loadingFooterAdapter = new LoadingFooterAdapter();

        // View types are shared across the joined adapters rather than remapped, so their values
        // must not clash. The span lookup and edge decoration treat type 0 as a grid cell, and the
        // section rows use 1001–1004. Both header adapters use 1001 and so share view holders.
        // Stable ids are isolated per adapter, so equal ids from different adapters do not
        // collide.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .build();

        sectionsAdapter = new ConcatAdapter(
                config,
                recentHeaderAdapter,
                recentRowAdapter,
                catalogHeaderAdapter,
                catalogAdapter,
                inlineProgressAdapter,
                loadingFooterAdapter
        );

        // With 6 columns a grid cell takes 1 span, while a header, the carousel row, the spinner
        // or the footer takes all 6. Each section therefore starts on its own row.
        layoutCatalog.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = sectionsAdapter.getItemViewType(position);
                if (viewType == 0) return 1; // itens do catálogo ocupam 1 célula (grade)
                return spanCount; // seções ocupam a linha inteira
            }
        });

        rvCatalog.setAdapter(sectionsAdapter);

        // Optional extra padding from dimens, applied only to the first and last grid column.
        int gridEdgeFixStart = getResources().getDimensionPixelSize(
                R.dimen.streaming_dynamic_grid_edge_fix_start);
        int gridEdgeFixEnd = getResources().getDimensionPixelSize(
                R.dimen.streaming_dynamic_grid_edge_fix_end);
        if (gridEdgeFixStart > 0 || gridEdgeFixEnd > 0) {
            rvCatalog.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect,
                                           @NonNull View view,
                                           @NonNull RecyclerView parent,
                                           @NonNull RecyclerView.State state) {
                    // Only grid cells get the padding. If getItemViewType throws during layout,
                    // that view is simply left unpadded.
                    int pos = parent.getChildAdapterPosition(view);
                    if (pos == RecyclerView.NO_POSITION || sectionsAdapter == null) return;
                    try {
                        if (sectionsAdapter.getItemViewType(pos) != 0) return;
                    } catch (Exception ignored) {
                        return;
                    }

                    RecyclerView.LayoutManager lm = parent.getLayoutManager();
                    if (!(lm instanceof GridLayoutManager)) return;
                    RecyclerView.LayoutParams genericLp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    if (!(genericLp instanceof GridLayoutManager.LayoutParams)) return;

                    GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) genericLp;
                    // With 6 columns, a cell at span index 0 gets extra left padding, and a cell
                    // at index 5 gets extra right padding because 5 + 1 equals 6.
                    int sc = ((GridLayoutManager) lm).getSpanCount();
                    int spanIndex = lp.getSpanIndex();
                    int spanSize = lp.getSpanSize();
                    if (gridEdgeFixStart > 0 && spanIndex == 0) {
                        outRect.left += gridEdgeFixStart;
                    }
                    if (gridEdgeFixEnd > 0 && spanIndex + spanSize == sc) {
                        outRect.right += gridEdgeFixEnd;
                    }
                }
            });
        }

        // Every attached row gets a key listener. D-pad up on the first grid cell moves focus to
        // the carousel when it is shown, otherwise to the first chip or the search box. Other keys
        // and other cells fall through to normal focus search.
        rvCatalog.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
                    RecyclerView.ViewHolder vh;
                    try {
                        vh = rvCatalog.getChildViewHolder(v);
                    } catch (Exception e) {
                        return false;
                    }
                    if (vh == null) return false;
                    // getBindingAdapter tells grid cells apart from headers and the carousel row,
                    // which live in the same list.
                    if (vh.getBindingAdapter() != catalogAdapter) return false;
                    if (vh.getBindingAdapterPosition() != 0) return false;
                    if (isRecentSectionVisible()) {
                        focusRecentLastVisible();
                    } else {
                        focusFiltersFirstItemOrSearch();
                    }
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {}
        });
        
        // Paging is checked only while the list moves down (dy > 0).
        rvCatalog.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy <= 0) {
                    return;
                }
                checkAndLoadMoreCatalog();
            }
        });

        // The five-column layout gets a 1 dp gutter split across the columns. With density 2,
        // spacingPx is 2. Column 0 gets left 0 and right 2 - 1*2/5 = 2, and column 4 gets left
        // 4*2/5 = 1 and right 2 - 5*2/5 = 0, all in integer math. Positions 5 and up also get 2 px
        // on top.
        if (spanCount == 5) {
            final int spacingPx = (int) (1 * getResources().getDisplayMetrics().density);
            rvCatalog.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    if (position == RecyclerView.NO_POSITION) return;
                    int column = position % spanCount;
                    outRect.left = spacingPx * column / spanCount;
                    outRect.right = spacingPx - (column + 1) * spacingPx / spanCount;
                    if (position >= spanCount) {
                        outRect.top = spacingPx;
                    }
                }
            });
        }
    }

    /**
     * Starts with no chips; refreshFilters replaces the adapter once a result shows which domains
     * exist.
     */
    private void setupFilters() {
        rvFilters.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvFilters.setFocusable(true);
        rvFilters.setFocusableInTouchMode(true);
        rvFilters.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvFilters.setAdapter(new FiltersAdapter(new ArrayList<>(), 0, this::applyFilter));
    }

    /**
     * Rebuilds the chips from availability: Filmes when hasMoviesForMode, Séries when
     * hasSeriesForMode, and Favoritos only while it is already the current filter. The selected
     * chip is the one equal to filtroAtual ignoring case, else the first. filtroAtual 'séries'
     * with chips [Filmes, Séries] selects index 1. A new adapter is set every time, and the row is
     * hidden when no chip applies.
     */
    private void refreshFilters() {
        hasFavoritesForMode = hasFavoritesForCurrentMode(allCatalogItems);
        List<String> filters = buildFiltersByAvailability(hasMoviesForMode, hasSeriesForMode);
        if ("favoritos".equalsIgnoreCase(filtroAtual)) {
            filters.add("Favoritos");
        }

        int selected = 0;
        if (filtroAtual != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).equalsIgnoreCase(filtroAtual)) {
                    selected = i;
                    break;
                }
            }
        }

        rvFilters.setAdapter(new FiltersAdapter(filters, selected, this::applyFilter));
        rvFilters.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches chips. Search is cleared first. Filmes and Séries either show the cached API lists
     * at once or start a reload, and Favoritos filters the loaded list. filterName is lower-cased,
     * so the chip label 'Séries' reaches the 'séries' case.
     */
    private void applyFilter(String filterName) {
        filtroAtual = filterName.toLowerCase();
        if (etSearchStreaming != null) {
            etSearchStreaming.setText("");
        }
        queryBusca = "";
        isSearchMode = false;
        currentSearchPage = 0;
        switch (filtroAtual) {
            case "filmes":
                tipoConteudo = "filmes";
                setRecentHeaderTitle("Filmes Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todos os Filmes");
                // Fora do modo live, itens já carregados para o modo são exibidos sem recarregar.
                if (!liveDynamicMode && isModeItemsCacheValid() && !modeMoviesItems.isEmpty()) {
                    showModeItemsNow();
                    break;
                }
                // Cache miss, or live mode: reset paging and clear every list before reloading, so
                // no items of the old domain stay on screen.
                hasExtendedFromXtream = true;
                currentPage = 0;
                canLoadMore = true;
                this.allCatalogItems.clear();
                displayedCatalogItems.clear();
                itemsFiltrados.clear();
                loadContent();
                break;
            case "séries":
                tipoConteudo = "series";
                setRecentHeaderTitle("Séries Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todas as Séries");
                if (!liveDynamicMode && isModeItemsCacheValid() && !modeSeriesItems.isEmpty()) {
                    showModeItemsNow();
                    break;
                }
                hasExtendedFromXtream = true;
                currentPage = 0;
                canLoadMore = true;
                this.allCatalogItems.clear();
                displayedCatalogItems.clear();
                itemsFiltrados.clear();
                loadContent();
                break;
            case "favoritos":
                tipoConteudo = "favoritos";
                // While a load runs or nothing is loaded, only the spinner is shown. Result
                // handlers call applyFilter('Favoritos') again because filtroAtual stays
                // 'favoritos'.
                if (dynamicLoadInProgress || allCatalogItems == null || allCatalogItems.isEmpty()) {
                    setInlineLoading(true);
                    break;
                }
                List<ContentItem> favorites = filterFavorites(allCatalogItems);
                setRecentHeaderTitle("Favoritos - " + capitalize(modo));
                setCatalogHeaderTitle("Favoritos - " + capitalize(modo));
                // Even with no favorites, both sections are cleared so no other item stays
                // visible.
                if (favorites.isEmpty()) {
                    Toast.makeText(this, "Nenhum favorito para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    updateRecentSection(new ArrayList<>());
                    updateCatalogSection(new ArrayList<>());
                } else {
                    updateRecentSection(favorites);
                    updateCatalogSection(favorites);
                }
                break;
            default:
                logDebug("StreamingDynamic", "Filtro não implementado: " + filterName);
                break;
        }
    }

    /**
     * Fresh load: the retry budget is reset along with the watchdog's immediate-retry flag.
     */
    private void loadContent() {
        loadContentInternal(true);
    }

    /**
     * Reload that keeps the retry count; used for the wait-for-sync repost and for lifecycle
     * rearms.
     */
    private void loadNetflixDynamic() {
        loadContentInternal(false);
    }

    /**
     * Starts a load under a new token. It marks the load in progress, shows the spinner, stops the
     * banner rotation and arms the watchdog, then picks a source on the executor thread. Outside
     * live mode it always goes to the API for both domains. In live mode it uses the preview
     * snapshot only when it looks complete. Any exception turns into a counted retry or an error
     * display on the main thread.
     */
    private void loadContentInternal(boolean resetRetryCounter) {
        // Refused after onStop or while finishing, so a retry posted earlier cannot start work on
        // a stopped screen.
        if (!isUiOperational()) {
            logDynamicLc("loadContentInternal bloqueado pelo gate");
            return;
        }
        if (resetRetryCounter) {
            dynamicRetryCount = 0;
        }
        // The token is taken before anything else, so from here on every earlier request is stale.
        final long requestToken = contentLoadGeneration.incrementAndGet();
        activeContentLoadToken = requestToken;
        logDebug("StreamingDynamic", "DYNAMIC_LOAD_START token=" + requestToken + " mode=" + modo + " tipoConteudo=" + tipoConteudo + " resetRetry=" + resetRetryCounter);
        timingStart(requestToken, resetRetryCounter ? "fresh_load" : "retry_load");
        // Only fresh loads re-enable the watchdog's first immediate reload.
        if (resetRetryCounter) dynamicWatchdogRetried = false;
        dynamicLoadInProgress = true;
        dynamicResumeReloadInFlight = false;
        setDynamicState("LOADING", "loadContentInternal_start");
        logDynamicLc("agendando load token=" + requestToken);
        timingMarkT1(requestToken, "xtream_cache_or_api");
        setInlineLoading(true);
        attemptedPartialHydration = false;
        bannerHandler.removeCallbacks(bannerRunnable);
        scheduleDynamicWatchdog(requestToken);

        executorService.execute(() -> {
            try {
                // patternsForModo is set by resolveModo; it is rebuilt here only if it is empty.
                List<String> patterns = (patternsForModo == null || patternsForModo.isEmpty()) ? getPatternsForMode(modo) : patternsForModo;
                if (!liveDynamicMode) {
                    // The API path refills modeMoviesItems and modeSeriesItems, so the cache is
                    // claimed for this account and mode and emptied first.
                    clearModeItemsCache();
                    buscarCategoriasDaAPI(patterns, requestToken);
                    return;
                }
                XtreamDataManager manager = XtreamDataManager.getInstance(getApplicationContext());
                XtreamDataManager.OrganizedContent cached = manager.getPreviewContentSnapshot();
                if (cached != null) {
                    int mSize = (cached.getMovies() != null ? cached.getMovies().size() : 0);
                    int sSize = (cached.getSeries() != null ? cached.getSeries().size() : 0);
                    int total = mSize + sSize;
                    int maxVod = Math.max(mSize, sSize);
                    // A snapshot with items but at most 60 in its larger domain is taken for a
                    // preview: 40 movies and 20 series count as one, while 500 movies and no
                    // series do not.
                    boolean looksLikePreview = total > 0 && maxVod <= 60;
                    if (looksLikePreview) {
                        Log.w("StreamingDynamic", "⚠️ Dynamic: snapshot PREVIEW detectado (movies=" + mSize + ", series=" + sSize + ") → buscando categorias na API");
                        attemptedPartialHydration = true;
                        buscarCategoriasDaAPI(patterns, requestToken);
                        return;
                    }

                    // A full-size snapshot whose selected domain is empty also goes to the API.
                    boolean wantSeries = "series".equals(tipoConteudo);
                    List<ContentItem> targetList = wantSeries
                            ? (cached.getSeries() != null ? cached.getSeries() : new ArrayList<>())
                            : (cached.getMovies() != null ? cached.getMovies() : new ArrayList<>());

                    if (targetList.isEmpty()) {
                        Log.w("StreamingDynamic", "⚠️ Dynamic: cache parcial detectado (target=" + (wantSeries ? "series" : "filmes") + " vazio). Fallback para API.");
                        attemptedPartialHydration = true;
                        buscarCategoriasDaAPI(patterns, requestToken);
                        return;
                    }

                    buscarCategoriasDoCache(cached, patterns, requestToken);
                    return;
                }
                // No snapshot at all: go to the API.
                buscarCategoriasDaAPI(patterns, requestToken);
            } catch (Exception e) {
                Log.e("StreamingDynamic", "Erro ao carregar conteúdo", e);
                // Errors are handled on the main thread and only for the token that is still
                // active.
                mainHandler.post(() -> {
                    if (!isUiOperational()) {
                        logDynamicLc("callback erro_geral bloqueado pelo gate");
                        return;
                    }
                    if (requestToken != activeContentLoadToken) {
                        return;
                    }
                    if (retryDynamicLoadOrFail(requestToken, "erro_geral")) {
                        return;
                    }
                    dynamicLoadInProgress = false;
                    setInlineLoading(false);
                    timingAbort(requestToken, "erro_geral");
                    Toast.makeText(this, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show();
                    hideAllSections();
                });
            }
        });
    }

    /**
     * Key for the mode cache: accountKey 'abc' with modo 'netflix' gives 'abc|netflix'; null parts
     * become empty strings.
     */
    private String currentModeItemsKey() {
        String acc = (accountKey != null ? accountKey : "");
        String m = (modo != null ? modo : "");
        return acc + "|" + m;
    }

    /**
     * True only when the cached lists were filled for this same account and platform.
     */
    private boolean isModeItemsCacheValid() {
        String key = currentModeItemsKey();
        return modeItemsKey != null && modeItemsKey.equals(key);
    }

    /**
     * Claims the cache for the current key and empties it; finalizeBothDomainsLoad refills both
     * lists.
     */
    private void clearModeItemsCache() {
        modeItemsKey = currentModeItemsKey();
        modeMoviesItems.clear();
        modeSeriesItems.clear();
    }

    /**
     * Shows the cached API lists for tipoConteudo without a network call. Favorites merges both
     * domains and filters them. When the chosen domain is empty and the other is not, the chip,
     * header titles and tipoConteudo switch to the other domain. With nothing at all, both
     * sections are cleared.
     */
    private void showModeItemsNow() {
        if (!isUiOperational()) {
            return;
        }
        List<ContentItem> items;
        if ("series".equals(tipoConteudo)) {
            items = modeSeriesItems;
        } else if ("filmes".equals(tipoConteudo)) {
            items = modeMoviesItems;
        } else {
            List<ContentItem> merged = new ArrayList<>();
            merged.addAll(modeMoviesItems);
            merged.addAll(modeSeriesItems);
            items = filterFavorites(merged);
        }

        if ((items == null || items.isEmpty()) && !"favoritos".equals(tipoConteudo)) {
            if ("series".equals(tipoConteudo) && !modeMoviesItems.isEmpty()) {
                tipoConteudo = "filmes";
                filtroAtual = "filmes";
                items = modeMoviesItems;
                setRecentHeaderTitle("Filmes Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todos os Filmes");
            } else if (!"series".equals(tipoConteudo) && !modeSeriesItems.isEmpty()) {
                tipoConteudo = "series";
                filtroAtual = "séries";
                items = modeSeriesItems;
                setRecentHeaderTitle("Séries Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todas as Séries");
            }
        }

        if (items == null || items.isEmpty()) {
            updateRecentSection(new ArrayList<>());
            updateCatalogSection(new ArrayList<>());
            return;
        }

        // The first 20 items feed the carousel and the whole list feeds the grid, as on every load
        // path.
        List<ContentItem> firstRecent = new ArrayList<>();
        int limit = Math.min(20, items.size());
        for (int i = 0; i < limit; i++) {
            firstRecent.add(items.get(i));
        }
        putDynamicReadyCache(getDynamicReadyCacheKey(), firstRecent, new ArrayList<>(items));
        refreshFilters();
        updateRecentSection(firstRecent);
        updateCatalogSection(items);
        // updateCatalogSection has just replaced allCatalogItems, so its first entry becomes the
        // banner and the rotation restarts at index 0.
        if (!allCatalogItems.isEmpty()) {
            setDynamicState("READY", "mode_items_cache_switch");
            destaqueIndex = 0;
            updateHeroBanner(allCatalogItems.get(0));
            focusInitialContentIfNeeded(firstRecent, new ArrayList<>(items));
            startBannerCarousel();
        }
    }

    /**
     * Room path for channel screens. It walks LIVE categories in order and keeps channel-typed
     * items that match a mode pattern, or every channel when there are no patterns. It stops at
     * 320 items, applies the domain check and posts the list for display. Returns false without
     * posting when nothing survives.
     */
    private boolean loadLiveDynamicFromRoom(long requestToken) {
        if (requestToken != activeContentLoadToken || catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, "LIVE");
        if (categories == null || categories.isEmpty()) {
            return false;
        }

        List<ContentItem> liveItems = new ArrayList<>();
        List<String> patterns = getNormalizedModePatterns();
        boolean usePatternFilter = patterns != null && !patterns.isEmpty();
        // Cap over all categories together; both loops stop once it is reached.
        final int LIVE_TARGET = 320;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            List<ContentItem> categoryItems = safeDomainItemsByCategory("LIVE", category.categoryId);
            if (categoryItems == null || categoryItems.isEmpty()) continue;
            for (ContentItem item : categoryItems) {
                if (item == null) continue;
                if (!matchesExpectedDomainType(item, "LIVE")) continue;
                if (usePatternFilter && !matchesAnyModePattern(item, patterns)) continue;
                liveItems.add(item);
                if (liveItems.size() >= LIVE_TARGET) break;
            }
            if (liveItems.size() >= LIVE_TARGET) break;
        }

        // enforceDynamicDomainConsistency may schedule a retry on its own when every item looked
        // like VOD.
        liveItems = enforceDynamicDomainConsistency(liveItems, requestToken, "live_room_load");
        if (liveItems.isEmpty()) {
            return false;
        }

        timingMarkT1(requestToken, "live_room_hit count=" + liveItems.size());
        List<ContentItem> finalLive = liveItems;
        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) return;
            processarConteudoDoCache(finalLive, requestToken);
        });
        return true;
    }

    /**
     * Case-insensitive check, though modo is already lower-case.
     */
    private boolean isNetflixMode() {
        return "netflix".equalsIgnoreCase(modo);
    }

    /**
     * Room path for the 'netflix' mode. It resolves one category per domain for the mode label and
     * loads its items. If neither domain has items but one had no categories, or its resolved
     * category was empty, the sync is taken as unfinished: the spinner stays and the load is
     * reposted after 1.4 s. Otherwise the chosen domain is shown, or the other one if the chosen
     * one is empty.
     */
    private boolean loadNetflixFromCategories(long requestToken) {
        if (requestToken != activeContentLoadToken || catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }

        String normalizedQuery = normalizeNetflixLabel(modo);
        List<String> queryVariants = buildNetflixQueryVariants(normalizedQuery);

        NetflixDomainLoadResult moviesLoad = resolveAndLoadNetflixDomain("MOVIES", normalizedQuery, queryVariants, requestToken);
        NetflixDomainLoadResult seriesLoad = resolveAndLoadNetflixDomain("SERIES", normalizedQuery, queryVariants, requestToken);
        List<ContentItem> movies = moviesLoad.items;
        List<ContentItem> series = seriesLoad.items;

        boolean hasMovies = movies != null && !movies.isEmpty();
        boolean hasSeries = series != null && !series.isEmpty();

        MigrationFlags.log("NETFLIX_DOMAIN_SUMMARY token=" + requestToken + " mode=" + modo
                + " hasMovies=" + hasMovies
                + " hasSeries=" + hasSeries
                + " moviesCount=" + (movies != null ? movies.size() : 0)
                + " seriesCount=" + (series != null ? series.size() : 0)
                + " moviesRearm=" + moviesLoad.rearmRequired
                + " seriesRearm=" + seriesLoad.rearmRequired);

        // With exactly one domain present the screen switches to it; with both present
        // tipoConteudo stays as it is.
        hasMoviesForMode = hasMovies;
        hasSeriesForMode = hasSeries;
        if (!hasMovies && hasSeries) {
            tipoConteudo = "series";
            filtroAtual = "séries";
        } else if (hasMovies && !hasSeries) {
            tipoConteudo = "filmes";
            filtroAtual = "filmes";
        }

        if (!hasMovies && !hasSeries && (moviesLoad.rearmRequired || seriesLoad.rearmRequired)) {
            // The load is marked finished and the watchdog cancelled, so this wait is not counted
            // as a stall. The delayed reload keeps the retry count, and onStop drops it through
            // cancelUiAsync.
            mainHandler.post(() -> {
                if (!isUiOperational() || requestToken != activeContentLoadToken) return;
                dynamicLoadInProgress = false;
                setInlineLoading(true);
                cancelDynamicWatchdog("netflix_waiting_sync");
                setDynamicState("LOADING", "netflix_waiting_sync");
                mainHandler.postDelayed(this::loadNetflixDynamic, 1400);
            });
            // true means handled, so the caller does not fall through to the API while waiting.
            return true;
        }

        // Copies, so later changes to the domain lists cannot reach the displayed list.
        List<ContentItem> initialItems = "series".equals(tipoConteudo)
            ? new ArrayList<>(series)
            : new ArrayList<>(movies);
        if (initialItems.isEmpty()) {
            initialItems = "series".equals(tipoConteudo)
                ? new ArrayList<>(movies)
                : new ArrayList<>(series);
        }

        // Nothing in either domain and no wait scheduled: false lets the caller try the API.
        if (initialItems.isEmpty()) {
            MigrationFlags.log("NETFLIX_SELECTION_EMPTY token=" + requestToken + " mode=" + modo + " tipoConteudo=" + tipoConteudo);
            return false;
        }

        timingMarkT1(requestToken, "netflix_categories_hit");
        List<ContentItem> finalInitialItems = initialItems;
        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) return;
            processarConteudoDoCache(finalInitialItems, requestToken);
        });
        return true;
    }

    /**
     * One domain's items plus whether an empty result looks like an unfinished sync that deserves
     * a later reload.
     */
    private static class NetflixDomainLoadResult {
        List<ContentItem> items = new ArrayList<>();
        boolean rearmRequired = false;
    }

    /**
     * Resolves and loads one domain. No categories at all sets rearmRequired. No matching category
     * returns an empty result without it, so a missing match alone does not cause a wait. A
     * matched but empty category sets it.
     */
    private NetflixDomainLoadResult resolveAndLoadNetflixDomain(String domain, String normalizedQuery, List<String> queryVariants, long requestToken) {
        NetflixDomainLoadResult result = new NetflixDomainLoadResult();
        if (requestToken != activeContentLoadToken) {
            return result;
        }

        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
        MigrationFlags.log("NETFLIX_DOMAIN_CATEGORIES token=" + requestToken + " domain=" + domain + " categories=" + (categories != null ? categories.size() : 0));
        if (categories == null || categories.isEmpty()) {
            result.rearmRequired = true;
            MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery + " hit=false catId=none catName=none");
            return result;
        }

        CatalogRepository.CategoryModel genreCategory = resolveNetflixCategory(domain, normalizedQuery, queryVariants, categories);
        boolean catHit = genreCategory != null;
        if (genreCategory == null) {
            MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery
                    + " hit=false catId=none catName=none reason=no_match_skip_domain");
            return result;
        }
        MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery
                + " hit=" + catHit + " catId=" + genreCategory.categoryId
                + " catName=" + sanitizeLogValue(genreCategory.name));
        List<ContentItem> items = safeDomainItemsByCategory(domain, genreCategory.categoryId);
        MigrationFlags.log("NETFLIX_DOMAIN_ITEMS token=" + requestToken + " domain=" + domain
                + " categoryId=" + genreCategory.categoryId
                + " count=" + (items != null ? items.size() : 0));
        // items is never null here, because safeDomainItemsByCategory always returns a list.
        if (items.isEmpty()) {
            result.rearmRequired = true;
            MigrationFlags.log("NETFLIX_RESOLVED_EMPTY domain=" + domain + " catId=" + genreCategory.categoryId + " reason=sync_incomplete_rearm");
        }
        MigrationFlags.log("NETFLIX_ITEMS_LOAD domain=" + domain + " catId=" + genreCategory.categoryId + " count=" + items.size());

        result.items = items;
        return result;
    }

    /**
     * Picks the category for a label in three steps. First, a stored alias whose id still exists.
     * Otherwise, the first category whose normalized or space-less name equals the query, saved as
     * the new alias. Otherwise, the best partial match with a score above 0, also saved. An alias
     * whose id no longer exists is deleted before matching starts.
     */
    private CatalogRepository.CategoryModel resolveNetflixCategory(String domain, String normalizedQuery, List<String> queryVariants, List<CatalogRepository.CategoryModel> categories) {
        if (categories == null || categories.isEmpty()) return null;

        String aliasCategoryId = catalogRepository.getDynamicAlias(accountKey, normalizedQuery, domain);
        if (!TextUtils.isEmpty(aliasCategoryId)) {
            for (CatalogRepository.CategoryModel category : categories) {
                if (category == null) continue;
                if (aliasCategoryId.equals(category.categoryId)) {
                    return category;
                }
            }
            // Stale alias: no current category matches it anymore.
            catalogRepository.deleteDynamicAlias(accountKey, normalizedQuery, domain);
        }

        // Compact forms ignore spaces, so a category named 'net flix' equals the query 'netflix'.
        String compactQuery = compactNetflixLabel(normalizedQuery);
        CatalogRepository.CategoryModel bestCategory = null;
        int bestScore = -1;
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            String normalizedCategory = normalizeNetflixLabel(category.name);
            if (TextUtils.isEmpty(normalizedCategory)) continue;
            String compactCategory = compactNetflixLabel(normalizedCategory);
            if (normalizedCategory.equals(normalizedQuery) || compactCategory.equals(compactQuery)) {
                catalogRepository.saveDynamicAlias(accountKey, normalizedQuery, domain, category.categoryId);
                return category;
            }

            int score = matchNetflixCategoryScore(normalizedCategory, compactCategory, queryVariants);

            // Strict greater-than keeps the first category among equal scores.
            if (score > bestScore) {
                bestScore = score;
                bestCategory = category;
            }
        }

        // A best score of 0 means no variant overlapped any name, so no category is chosen and no
        // alias is saved.
        if (bestCategory != null && bestScore > 0) {
            catalogRepository.saveDynamicAlias(accountKey, normalizedQuery, domain, bestCategory.categoryId);
            return bestCategory;
        }

        return null;
    }

    /**
     * Picks a fallback category. It prefers the first category with a non-adult name whose first
     * item (offset 0, limit 1) is non-adult and of the right domain type. Failing that it takes
     * the first category with a non-adult name, then the first category that has an id, and
     * returns null if there is none.
     */
    private CatalogRepository.CategoryModel chooseSafeDefaultNetflixCategory(String domain, List<CatalogRepository.CategoryModel> categories) {
        CatalogRepository.CategoryModel firstCandidate = null;
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            String normalized = normalizeNetflixLabel(category.name);
            if (isAdultCategory(normalized)) continue;
            if (firstCandidate == null) firstCandidate = category;

            // A single-item peek per category keeps the probe cheap; a null page moves on to the
            // next category.
            List<ContentItem> preview = catalogRepository.itemsByCategory(accountKey, domain, category.categoryId, 0, 1);
            if (preview == null) continue;
            for (ContentItem item : preview) {
                if (item == null) continue;
                if (isAdultContent(item)) continue;
                if (!matchesExpectedDomainType(item, domain)) continue;
                return category;
            }
        }
        if (firstCandidate != null) return firstCandidate;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            return category;
        }
        return null;
    }

    /**
     * Loads up to 5000 items of one category in pages of 200, skipping adult items and items of
     * the wrong domain type. The category's display name is looked up first and written into items
     * whose group holds only the id, so later category matching sees the name.
     */
    private List<ContentItem> safeDomainItemsByCategory(String domain, String categoryId) {
        List<ContentItem> safe = new ArrayList<>();
        String categoryName = null;
        if (catalogRepository != null && !TextUtils.isEmpty(accountKey)) {
            List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
            if (categories != null) {
                for (CatalogRepository.CategoryModel category : categories) {
                    if (category != null && categoryId.equals(category.categoryId)) {
                        categoryName = category.name;
                        break;
                    }
                }
            }
        }
        int offset = 0;
        final int MAX_ITEMS = 5000;
        while (safe.size() < MAX_ITEMS) {
            List<ContentItem> page = catalogRepository.itemsByCategory(accountKey, domain, categoryId, offset, 200);
            if (page == null || page.isEmpty()) break;

            for (ContentItem item : page) {
                if (item == null) continue;
                if (!TextUtils.isEmpty(categoryName)) {
                    String group = item.getGroup();
                    // For category 12 named 'Name', the groups '', '12' and anything ending in
                    // '|12' become '12|Name'; a group such as '12|Filmes' keeps its own label.
                    if (TextUtils.isEmpty(group) || group.equals(categoryId) || group.endsWith("|" + categoryId)) {
                        item.setGroup(categoryId + "|" + categoryName);
                    }
                }
                if (isAdultContent(item)) continue;
                if (matchesExpectedDomainType(item, domain)) {
                    safe.add(item);
                    if (safe.size() >= MAX_ITEMS) break;
                }
            }
            // A short page means the category is exhausted. After a full page of 200, offset grows
            // by one and the next page is requested.
            if (page.size() < 200) break;
            offset++;
        }
        return safe;
    }

    /**
     * Same paging as safeDomainItemsByCategory (200 per call, stopping on a short or empty page or
     * after 25 full pages, which is 5000 items) but without filtering or group rewriting.
     */
    private List<ContentItem> paginatedLoadByCategory(String accountKey, String domain, String categoryId) {
        List<ContentItem> allItems = new ArrayList<>();
        if (catalogRepository == null || TextUtils.isEmpty(categoryId)) {
            return allItems;
        }

        int offset = 0;
        final int LIMIT_PER_PAGE = 200;
        final int MAX_TOTAL_ITEMS = 5000;

        while (allItems.size() < MAX_TOTAL_ITEMS) {
            List<ContentItem> page = catalogRepository.itemsByCategory(accountKey, domain, categoryId, offset, LIMIT_PER_PAGE);
            if (page == null || page.isEmpty()) {
                break;
            }

            allItems.addAll(page);
            if (page.size() < LIMIT_PER_PAGE) {
                break;
            }
            offset++;
        }

        MigrationFlags.log("DYNAMIC_PAGINATED_LOAD domain=" + domain + " catId=" + categoryId + " total=" + allItems.size());
        return allItems;
    }

    private void requestNetflixCategoryNetworkFetch(String domain, String categoryId, long requestToken) {
        if (TextUtils.isEmpty(categoryId) || requestToken != activeContentLoadToken) return;
        String key = domain + "|" + categoryId;
        long now = SystemClock.elapsedRealtime();
        Long lastFetchAt = netflixCategoryLastFetchMs.get(key);
        if (lastFetchAt != null && now - lastFetchAt < 2500L) return;
        netflixCategoryLastFetchMs.put(key, now);
        if (!netflixCategoryNetworkInFlight.add(key)) return;

        XtreamDataManager manager = XtreamDataManager.getInstance(getApplicationContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            netflixCategoryNetworkInFlight.remove(key);
            return;
        }

        XtreamCodesService.XtreamCallback callback = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                netflixCategoryNetworkInFlight.remove(key);
                if (!isUiOperational() || requestToken != activeContentLoadToken) return;

                List<ContentItem> accepted = new ArrayList<>();
                if (items != null) {
                    for (ContentItem item : items) {
                        if (item == null) continue;
                        if (TextUtils.isEmpty(item.getType())) {
                            item.setType("SERIES".equals(domain) ? "series" : "movie");
                        }
                        if (isAdultContent(item)) continue;
                        if (!matchesExpectedDomainType(item, domain)) continue;
                        accepted.add(item);
                    }
                }

                MigrationFlags.log("NETFLIX_API_CAT_FETCH domain=" + domain + " catId=" + categoryId
                        + " count=" + accepted.size());
                if (accepted.isEmpty()) return;
                timingMarkT1(requestToken, "netflix_category_api_hit");
                mainHandler.post(() -> {
                    if (!isUiOperational() || requestToken != activeContentLoadToken) return;
                    processarConteudoDoCache(accepted, requestToken);
                });
            }

            @Override
            public void onError(String error) {
                netflixCategoryNetworkInFlight.remove(key);
                MigrationFlags.log("NETFLIX_API_CAT_FETCH domain=" + domain + " catId=" + categoryId
                        + " error=" + sanitizeLogValue(error));
            }
        };

        if ("SERIES".equals(domain)) {
            service.getSeries(categoryId, callback);
        } else {
            service.getMovies(categoryId, callback);
        }
    }

    /**
     * Labels to compare with category names: the normalized mode first, then every mode pattern
     * after normalization, with duplicates dropped. 'netflix hd' and 'netflix 4k' both normalize
     * to 'netflix' and merge with the first entry.
     */
    private List<String> buildNetflixQueryVariants(String normalizedQuery) {
        List<String> variants = new ArrayList<>();
        if (!TextUtils.isEmpty(normalizedQuery)) {
            variants.add(normalizedQuery);
        }

        List<String> keywords = (patternsForModo != null && !patternsForModo.isEmpty())
                ? patternsForModo
                : getPatternsForMode(modo);
        for (String keyword : keywords) {
            String normalizedKeyword = normalizeNetflixLabel(keyword);
            if (TextUtils.isEmpty(normalizedKeyword)) continue;
            if (!variants.contains(normalizedKeyword)) {
                variants.add(normalizedKeyword);
            }
        }
        return variants;
    }

    /**
     * Removes spaces: 'net flix' becomes 'netflix'.
     */
    private String compactNetflixLabel(String text) {
        if (TextUtils.isEmpty(text)) return "";
        return text.replace(" ", "").trim();
    }

    /**
     * Scores a category against the query variants. An exact normalized or space-less match
     * returns 100 at once, either text containing the other scores 70, and containment of the
     * space-less forms scores 65. The category 'netflix series' against 'netflix' scores 70.
     * 'netflix originais' against 'net flix' scores 65 through 'netflixoriginais' containing
     * 'netflix'.
     */
    private int matchNetflixCategoryScore(String normalizedCategory, String compactCategory, List<String> variants) {
        if (variants == null || variants.isEmpty()) return 0;

        int score = 0;
        for (String variant : variants) {
            if (TextUtils.isEmpty(variant)) continue;
            String compactVariant = compactNetflixLabel(variant);

            if (normalizedCategory.equals(variant) || compactCategory.equals(compactVariant)) {
                return 100;
            }
            if (normalizedCategory.contains(variant) || variant.contains(normalizedCategory)) {
                score = Math.max(score, 70);
            }
            if (compactCategory.contains(compactVariant) || compactVariant.contains(compactCategory)) {
                score = Math.max(score, 65);
            }
        }
        return score;
    }

    /**
     * normalizeForMatch followed by removal of quality and audio tags as whole words: 'Netflix 4K
     * - Dublado' becomes 'netflix 4k dublado' and then 'netflix'.
     */
    private String normalizeNetflixLabel(String text) {
        String normalized = normalizeForMatch(text);
        if (TextUtils.isEmpty(normalized)) return "";

        normalized = normalized.replaceAll("\\b(uhd|fhd|hd|sd|4k|1080p|720p|dublado|legendado)\\b", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Spaces become underscores, so a value stays a single token in space-separated key=value log
     * lines.
     */
    private String sanitizeLogValue(String value) {
        if (value == null) return "";
        return value.replace(' ', '_');
    }

    /**
     * Receives one domain's final list on the API path; loadBothDomainsFromApi finalizes after
     * receiving two of them.
     */
    private interface DomainItemsCallback {
        void onResult(List<ContentItem> items);
    }

    /**
     * Schedules a delayed loadContentInternal(false) for the active token while the budget lasts,
     * and returns true. Returns false for a stale token, a finishing screen or a spent budget, so
     * the caller shows its failure. The delays grow linearly: 450 ms for the first retry, 900 ms
     * for the second, then false.
     */
    private boolean retryDynamicLoadOrFail(long token, String reason) {
        if (isFinishing() || isDestroyed()) return false;
        if (token != activeContentLoadToken) return false;

        if (dynamicRetryCount >= MAX_DYNAMIC_RETRIES) {
            return false;
        }

        dynamicRetryCount++;
        long delayMs = DYNAMIC_RETRY_BASE_DELAY_MS * dynamicRetryCount;
        Log.w("StreamingDynamic", "🔄 Retry Dynamic #" + dynamicRetryCount + " (" + reason + ")");
        if (!TextUtils.isEmpty(accountKey)) {
            logDebug("StreamingDynamic", "Retry #" + dynamicRetryCount + " agendado para " + delayMs + "ms");
        }

        Runnable retryTask = () -> {
            if (isFinishing() || isDestroyed()) return;
            loadContentInternal(false);
        };
        // Posted on mainHandler, so onStop and onDestroy drop it through cancelUiAsync.
        mainHandler.postDelayed(retryTask, delayMs);
        return true;
    }

    /**
     * Step of the linear retry delay; retry n waits n times this value.
     */
    private static final long DYNAMIC_RETRY_BASE_DELAY_MS = 450L;

    /**
     * Filters the live preview snapshot on the executor thread. An item is kept when its category
     * name contains a mode pattern, directly or with spaces removed, skipping channels and adult
     * items. The chosen domain is shown, or the other one when the chosen one has no match. With
     * no match at all it tries Room (category resolution for 'netflix', pattern scans and then the
     * DB-first path otherwise) and finally the API.
     */
    private void buscarCategoriasDoCache(XtreamDataManager.OrganizedContent cached,
                                         List<String> patterns,
                                         long token) {
        if (token != activeContentLoadToken) return;

        // Sem leitura de domain cache — usar APENAS organized snapshot
        List<ContentItem> allMovies = cached.getMovies() != null ? cached.getMovies() : new ArrayList<>();
        List<ContentItem> allSeries = cached.getSeries() != null ? cached.getSeries() : new ArrayList<>();

        if (allMovies.isEmpty() && allSeries.isEmpty()) {
            Log.w("StreamingDynamic", "⚠️ Dynamic: snapshot organizado vazio (sem fallback de domain cache)");
            // Continua com listas vazias — o fallback para Room/API cuida do resto
        }

        List<ContentItem> matchedMovies = new ArrayList<>();
        List<ContentItem> matchedSeries = new ArrayList<>();
        List<String> loweredPatterns = new ArrayList<>();

        for (String pattern : patterns) {
            String lowered = normalizeForMatch(pattern);
            if (!lowered.isEmpty()) {
                loweredPatterns.add(lowered);
            }
        }

        for (ContentItem movie : allMovies) {
            if (movie == null) continue;
            if (movie.getType() != null && movie.getType().equals("channel")) continue;
            if (isAdultContent(movie)) continue;

            String category = extractCategoryName(movie);
            String categoryCompact = compactForMatch(category);

            // Pattern 'prime video' matches the category 'amazon prime video' directly. Pattern
            // 'net flix' matches 'netflix br' only through the space-less forms 'netflix' and
            // 'netflixbr'.
            for (String pattern : loweredPatterns) {
                if (category.contains(pattern)) {
                    matchedMovies.add(movie);
                    break;
                }
                String patternCompact = compactForMatch(pattern);
                if (!patternCompact.isEmpty() && !categoryCompact.isEmpty()
                        && categoryCompact.contains(patternCompact)) {
                    matchedMovies.add(movie);
                    break;
                }
            }
        }

        for (ContentItem series : allSeries) {
            if (series == null) continue;
            if (series.getType() != null && series.getType().equals("channel")) continue;
            if (isAdultContent(series)) continue;

            String category = extractCategoryName(series);
            String categoryCompact = compactForMatch(category);
            for (String pattern : loweredPatterns) {
                if (category.contains(pattern)) {
                    matchedSeries.add(series);
                    break;
                }
                String patternCompact = compactForMatch(pattern);
                if (!patternCompact.isEmpty() && !categoryCompact.isEmpty()
                        && categoryCompact.contains(patternCompact)) {
                    matchedSeries.add(series);
                    break;
                }
            }
        }

        // These flags decide which chips refreshFilters shows.
        hasMoviesForMode = !matchedMovies.isEmpty();
        hasSeriesForMode = !matchedSeries.isEmpty();

        int roughRefTotal = allMovies.size() + allSeries.size() + matchedMovies.size()
                + matchedSeries.size() + loweredPatterns.size();
        logInfo("DYNAMIC_TIMING", "alloc critical token=" + token
                + " allMovies=" + allMovies.size()
                + " allSeries=" + allSeries.size()
                + " filteredMovies=" + matchedMovies.size()
                + " filteredSeries=" + matchedSeries.size()
                + " patterns=" + loweredPatterns.size()
                + " approxRef=" + estimateRefKb(roughRefTotal) + "KB");

        List<ContentItem> filtered = new ArrayList<>();
        if ("series".equals(tipoConteudo)) {
            filtered.addAll(matchedSeries);
        } else {
            filtered.addAll(matchedMovies);
        }

        // When the chosen domain has no match, tipoConteudo switches to the other domain if that
        // one has matches.
        if (filtered.isEmpty()) {
            if (!"series".equals(tipoConteudo) && !matchedSeries.isEmpty()) {
                tipoConteudo = "series";
                filtered.addAll(matchedSeries);
                logDebug("StreamingDynamic", "⚡ Dynamic: categorias não encontradas em filmes para '" + modo + "' - usando séries");
            } else if ("series".equals(tipoConteudo) && !matchedMovies.isEmpty()) {
                tipoConteudo = "filmes";
                filtered.addAll(matchedMovies);
                logDebug("StreamingDynamic", "⚡ Dynamic: categorias não encontradas em séries para '" + modo + "' - usando filmes");
            }
        }
        timingMarkT2(token, "filtered=" + filtered.size()
                + " movies=" + matchedMovies.size()
                + " series=" + matchedSeries.size()
                + " tipoFinal=" + tipoConteudo);

        // Display is posted to the main thread, where processarConteudoDoCache checks the token
        // again.
        if (!filtered.isEmpty()) {
            // Sucesso no cache: processar e encerrar watchdog
            mainHandler.post(() -> processarConteudoDoCache(filtered, token));
            hydrateSelectedContentIfPartial(patterns, matchedMovies, matchedSeries, token);
        } else {
            // Nenhum match no cache → tentar Room DB por patterns antes da API
            Log.w("StreamingDynamic", "⚠️ Dynamic: sem match no cache memória para '" + modo + "' → tentando Room DB por patterns");
            timingMarkT2(token, "cache_sem_match -> room_fallback");
            boolean roomResult = false;
            try {
                // An exception from a Room read is logged and counted as no result, so the API is
                // still tried.
                if (isNetflixMode()) {
                    roomResult = loadNetflixFromCategories(token);
                } else {
                    roomResult = loadFromRoomByPatterns(token);
                    if (!roomResult) {
                        roomResult = tryLoadFromDbFirst(token);
                    }
                }
            } catch (Exception e) {
                Log.e("StreamingDynamic", "Erro no Room DB fallback para '" + modo + "'", e);
            }
            if (roomResult) {
                logInfo("StreamingDynamic", "✅ Dynamic: Room DB fallback sucesso para '" + modo + "'");
            } else {
                Log.w("StreamingDynamic", "⚠️ Dynamic: Room DB sem match para '" + modo + "' → buscando da API Xtream");
                timingMarkT2(token, "room_sem_match -> api_fallback");
                buscarCategoriasDaAPI(patterns, token);
            }
        }
    }

    /**
     * Reads the current domain from Room one category at a time, keeping non-adult items of the
     * right type. It stops after the first category that brings the total to 5000 or more, so the
     * last category can push the count past 5000.
     */
    private List<ContentItem> loadSmallRoomFallbackForDynamic() {
        List<ContentItem> out = new ArrayList<>();
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return out;
        }

        String domain = resolveDynamicDomain();
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
        if (categories == null || categories.isEmpty()) {
            return out;
        }
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            List<ContentItem> firstPage = safeDomainItemsByCategory(domain, category.categoryId);
            if (firstPage == null || firstPage.isEmpty()) continue;
            for (ContentItem item : firstPage) {
                if (item == null) continue;
                if (isAdultContent(item)) continue;
                if (!matchesExpectedDomainType(item, domain)) continue;
                out.add(item);
            }
            if (out.size() >= 5000) {
                MigrationFlags.log("DYNAMIC_ROOM_FALLBACK domain=" + domain
                        + " catId=" + category.categoryId
                        + " count=" + out.size()
                        + " truncated=true");
                return out;
            }
        }
        return out;
    }

    /**
     * Main-thread end point for snapshot and Room loads. It ends the load (spinner off, watchdog
     * cancelled), shows the first 20 items in the carousel and all items in the grid, refreshes
     * chips, puts the first item in the banner and restarts the rotation. An empty list shows a
     * message and hides the sections. With the favorites chip active it hands off to applyFilter
     * instead.
     */
    private void processarConteudoDoCache(List<ContentItem> filtered, long token) {
        // Gate: bloquear se a UI não está operacional
        if (!isUiOperational()) {
            logDynamicLc("processarConteudoDoCache bloqueado pelo gate");
            return;
        }

        // Checked after the UI gate, so a result from a replaced load never overwrites newer
        // content.
        if (token != activeContentLoadToken) return;
        dynamicResumeReloadInFlight = false;
        dynamicLoadInProgress = false;
        setInlineLoading(false);
        cancelDynamicWatchdog("cache_processed");

        if (filtered.isEmpty()) {
            setDynamicState("EMPTY", "cache_filtered_empty");
            Toast.makeText(this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
            hideAllSections();
            return;
        }

        // 20 primeiros = seção de recentes
        List<ContentItem> bannerItems = new ArrayList<>();
        List<ContentItem> catalogoItems = new ArrayList<>(filtered); // Catálogo GERAL com TUDO
        int bannerCount = Math.min(20, filtered.size());

        for (int i = 0; i < bannerCount; i++) {
            bannerItems.add(filtered.get(i));
        }

        int roughRefTotal = filtered.size() + catalogoItems.size() + bannerItems.size();
        logInfo("DYNAMIC_TIMING", "alloc ui token=" + token
                + " filtered=" + filtered.size()
                + " catalog=" + catalogoItems.size()
                + " recent=" + bannerItems.size()
                + " approxRef=" + estimateRefKb(roughRefTotal) + "KB");
        putDynamicReadyCache(getDynamicReadyCacheKey(), bannerItems, catalogoItems);

        // Atualiza os filtros
        refreshFilters();

        // Atualizar estado de filtros
        hasFavoritesForMode = hasFavoritesForCurrentMode(catalogoItems);

        // Se filtro ativo é Favoritos, manter exibição focada nele
        if ("favoritos".equalsIgnoreCase(filtroAtual)) {
            applyFilter("Favoritos");
            timingFinish(token, "xtream_snapshot_favoritos", bannerItems.size(), catalogoItems.size());
            return;
        }

        // Atualiza UI
        updateRecentSection(bannerItems);
        updateCatalogSection(catalogoItems);
        hasExtendedFromXtream = true;
        // updateCatalogSection has just filled allCatalogItems, so paging stays on whenever it
        // holds items.
        canLoadMore = !allCatalogItems.isEmpty();
        isLoadingMore = false;
        setLoadingMore(false);

        if (!allCatalogItems.isEmpty()) {
            setDynamicState("READY", "cache_processed_ok");
            destaqueIndex = 0;
            updateHeroBanner(allCatalogItems.get(0));
            focusInitialContentIfNeeded(bannerItems, catalogoItems);
            startBannerCarousel();
        }

        timingFinish(token, "xtream_snapshot", bannerItems.size(), catalogoItems.size());
    }

    /**
     * Entry to the network path. Without an Xtream service it goes straight to a retry or, once
     * the budget is spent, to the failure display.
     */
    private void buscarCategoriasDaAPI(List<String> patterns, long token) {
        if (token != activeContentLoadToken) return;

        // Usar serviço Xtream como fallback
        XtreamCodesService xtreamService = XtreamDataManager.getInstance(getApplicationContext()).getXtreamService();
        if (xtreamService == null) {
            Log.e("StreamingDynamic", "XtreamCodesService não disponível");
            mainHandler.post(() -> {
                if (token != activeContentLoadToken) return;
                if (!retryDynamicLoadOrFail(token, "servico_indisponivel")) {
                    dynamicLoadInProgress = false;
                    setInlineLoading(false);
                    Toast.makeText(this, "Serviço não disponível", Toast.LENGTH_SHORT).show();
                    hideAllSections();
                }
            });
            return;
        }

        loadBothDomainsFromApi(xtreamService, patterns, token);
    }

    /**
     * Requests movie and series categories at the same time. Each callback stores its list under
     * its own lock and increments a shared counter, and whichever finishes second calls
     * finalizeBothDomainsLoad with both lists.
     */
    private void loadBothDomainsFromApi(XtreamCodesService xtreamService,
                                        List<String> patterns,
                                        long token) {
        if (token != activeContentLoadToken) return;
        AtomicInteger completed = new AtomicInteger(0);
        List<ContentItem> moviesApi = new ArrayList<>();
        List<ContentItem> seriesApi = new ArrayList<>();

        // Cada domínio grava na sua lista; ao concluir os dois, finaliza
        DomainItemsCallback moviesCallback = items -> {
            synchronized (moviesApi) {
                moviesApi.clear();
                if (items != null) {
                    moviesApi.addAll(items);
                }
            }
            if (completed.incrementAndGet() >= 2) {
                finalizeBothDomainsLoad(moviesApi, seriesApi, token);
            }
        };
        DomainItemsCallback seriesCallback = items -> {
            synchronized (seriesApi) {
                seriesApi.clear();
                if (items != null) {
                    seriesApi.addAll(items);
                }
            }
            if (completed.incrementAndGet() >= 2) {
                finalizeBothDomainsLoad(moviesApi, seriesApi, token);
            }
        };

        loadDomainItemsFromApiByPatterns(xtreamService, patterns, "filmes", token, moviesCallback);
        loadDomainItemsFromApiByPatterns(xtreamService, patterns, "series", token, seriesCallback);
    }

    /**
     * Fetches the category list of one domain and keeps categories whose normalized name contains
     * a pattern, directly or with spaces removed, then loads items for those ids. No match and a
     * category-request error both report an empty list, so the pair counter still moves on.
     */
    private void loadDomainItemsFromApiByPatterns(XtreamCodesService xtreamService,
                                                  List<String> patterns,
                                                  String tipo,
                                                  long token,
                                                  DomainItemsCallback callback) {
        if (token != activeContentLoadToken) return;

        List<String> normalizedPatterns = new ArrayList<>();
        if (patterns != null) {
            for (String p : patterns) {
                String n = normalizeForMatch(p);
                if (!TextUtils.isEmpty(n)) normalizedPatterns.add(n);
            }
        }

        XtreamCodesService.XtreamCategoriesCallback catCallback = new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                // A stale token returns without reporting, so a replaced pair never reaches
                // finalization.
                if (token != activeContentLoadToken) return;
                List<String> filteredCategoryIds = new ArrayList<>();
                Map<String, String> categoryIdToName = new HashMap<>();

                if (categories != null) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || TextUtils.isEmpty(category.id)) continue;
                        String catName = normalizeForMatch(category.name);
                        String catCompact = compactForMatch(catName);
                        boolean matchesPattern = false;
                        for (String pattern : normalizedPatterns) {
                            if (catName.contains(pattern)) {
                                matchesPattern = true;
                                break;
                            }
                            String patternCompact = compactForMatch(pattern);
                            if (!patternCompact.isEmpty() && !catCompact.isEmpty()
                                    && catCompact.contains(patternCompact)) {
                                matchesPattern = true;
                                break;
                            }
                        }
                        if (matchesPattern) {
                            filteredCategoryIds.add(category.id);
                            categoryIdToName.put(category.id, category.name);
                        }
                    }
                }

                if (filteredCategoryIds.isEmpty()) {
                    callback.onResult(new ArrayList<>());
                    return;
                }

                loadContentFromCategoriesIntoList(xtreamService, filteredCategoryIds, categoryIdToName, tipo, token, callback);
            }

            @Override
            public void onError(String error) {
                if (token != activeContentLoadToken) return;
                Log.e("StreamingDynamic", "Erro ao buscar categorias de " + tipo + ": " + error);
                callback.onResult(new ArrayList<>());
            }
        };

        if ("series".equals(tipo)) {
            xtreamService.getSeriesCategories(catCallback);
        } else {
            xtreamService.getMovieCategories(catCallback);
        }
    }

    /**
     * Fetches every category id of one domain in parallel and reports one merged list after every
     * request has succeeded or failed. Items get the domain's default type when untyped and an
     * 'id|name' group, and channels and adult items are dropped. With 3 ids where one fails, the
     * items of the other two are reported after the third reply.
     */
    private void loadContentFromCategoriesIntoList(XtreamCodesService xtreamService,
                                                   List<String> categoryIds,
                                                   Map<String, String> categoryIdToName,
                                                   String tipo,
                                                   long token,
                                                   DomainItemsCallback callback) {
        if (token != activeContentLoadToken) return;
        List<ContentItem> allContent = new ArrayList<>();
        AtomicInteger completed = new AtomicInteger(0);
        final int total = categoryIds != null ? categoryIds.size() : 0;

        if (total <= 0) {
            callback.onResult(new ArrayList<>());
            return;
        }

        for (String categoryId : categoryIds) {
            if (TextUtils.isEmpty(categoryId)) {
                // An empty id counts as done at once, so the total can still be reached.
                if (completed.incrementAndGet() >= total) callback.onResult(new ArrayList<>(allContent));
                continue;
            }
            final String categoryName = (categoryIdToName != null) ? categoryIdToName.get(categoryId) : null;

            if ("series".equals(tipo)) {
                final int totalSeries = total;
                xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filtered = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem item : items) {
                                if (item == null) continue;
                                if (item.getType() != null && item.getType().equals("channel")) continue;
                                if (item.getType() == null || item.getType().isEmpty()) {
                                    item.setType("series");
                                }
                                if (!TextUtils.isEmpty(categoryName)) {
                                    item.setGroup(categoryId + "|" + categoryName);
                                }
                                if (isAdultContent(item)) continue;
                                filtered.add(item);
                            }
                        }
                        // Network callbacks can run on different threads, so appends to the shared
                        // list are synchronized.
                        synchronized (allContent) {
                            allContent.addAll(filtered);
                        }
                        if (completed.incrementAndGet() >= totalSeries) callback.onResult(new ArrayList<>(allContent));
                    }

                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar séries da categoria " + categoryId + ": " + error);
                        if (completed.incrementAndGet() >= totalSeries) callback.onResult(new ArrayList<>(allContent));
                    }
                });
            } else {
                final String movieCategoryId = categoryId;
                final int totalMovies = total;
                xtreamService.getMovies(movieCategoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filtered = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem item : items) {
                                if (item == null) continue;
                                if (item.getType() != null && item.getType().equals("channel")) continue;
                                if (item.getType() == null || item.getType().isEmpty()) {
                                    item.setType("movie");
                                }
                                if (!TextUtils.isEmpty(categoryName)) {
                                    item.setGroup(movieCategoryId + "|" + categoryName);
                                }
                                if (isAdultContent(item)) continue;
                                filtered.add(item);
                            }
                        }
                        synchronized (allContent) {
                            allContent.addAll(filtered);
                        }
                        if (completed.incrementAndGet() >= totalMovies) callback.onResult(new ArrayList<>(allContent));
                    }

                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar filmes da categoria " + movieCategoryId + ": " + error);
                        if (completed.incrementAndGet() >= totalMovies) callback.onResult(new ArrayList<>(allContent));
                    }
                });
            }
        }
    }

    /**
     * Main-thread end of the API path. It stores both domains in the mode cache under the current
     * account and mode, then shows tipoConteudo's list, or the other domain's list when that one
     * is empty. When both are empty it retries or shows an empty message.
     */
    private void finalizeBothDomainsLoad(List<ContentItem> movies, List<ContentItem> series, long token) {
        mainHandler.post(() -> {
            if (!isUiOperational()) {
                logDynamicLc("finalizeBothDomainsLoad bloqueado pelo gate");
                return;
            }
            if (token != activeContentLoadToken) return;
            dynamicResumeReloadInFlight = false;
            dynamicLoadInProgress = false;
            setInlineLoading(false);
            cancelDynamicWatchdog("finalizar_both_domains");
            // Rekeying here lets applyFilter switch chips from this cache without reloading.
            modeItemsKey = currentModeItemsKey();
            modeMoviesItems.clear();
            if (movies != null) modeMoviesItems.addAll(movies);
            modeSeriesItems.clear();
            if (series != null) modeSeriesItems.addAll(series);
            logInfo("StreamingDynamic", "✅ Dynamic(API): modo=" + modo + " movies=" + modeMoviesItems.size() + " series=" + modeSeriesItems.size());
            hasMoviesForMode = !modeMoviesItems.isEmpty();
            hasSeriesForMode = !modeSeriesItems.isEmpty();
            if (!hasMoviesForMode && !hasSeriesForMode) {
                setDynamicState("EMPTY", "api_both_domains_empty");
                if (!retryDynamicLoadOrFail(token, "conteudo_vazio")) {
                    timingAbort(token, "conteudo_vazio");
                    Toast.makeText(this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    hideAllSections();
                }
                return;
            }
            // Fall back to the other domain when the selected one has no items
            String target = tipoConteudo;
            List<ContentItem> targetList = "series".equals(target) ? modeSeriesItems : modeMoviesItems;
            if ("series".equals(target) && targetList.isEmpty() && !modeMoviesItems.isEmpty()) {
                target = "filmes";
                tipoConteudo = "filmes";
                targetList = modeMoviesItems;
            } else if (!"series".equals(target) && targetList.isEmpty() && !modeSeriesItems.isEmpty()) {
                target = "series";
                tipoConteudo = "series";
                targetList = modeSeriesItems;
            }
            List<ContentItem> recent = new ArrayList<>();
            // The carousel takes at most the first 20 items of the shown domain.
            for (int i = 0; i < Math.min(20, targetList.size()); i++) {
                recent.add(targetList.get(i));
            }
            putDynamicReadyCache(getDynamicReadyCacheKey(), recent, new ArrayList<>(targetList));
            refreshFilters();
            updateRecentSection(recent);
            updateCatalogSection(targetList);
            if (!allCatalogItems.isEmpty()) {
                setDynamicState("READY", "api_both_domains_ok_" + target);
                destaqueIndex = 0;
                updateHeroBanner(allCatalogItems.get(0));
                focusInitialContentIfNeeded(recent, new ArrayList<>(targetList));
                startBannerCarousel();
            }
            timingFinish(token, "api_both_domains_" + target, recent.size(), targetList.size());
        });
    }
    
    private void buscarCategoriasFilmes(XtreamCodesService xtreamService, List<String> categoriasPesquisa, long token) {
        xtreamService.getMovieCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                if (token != activeContentLoadToken) return;
                List<String> categoryIds = new ArrayList<>();
                Map<String, String> categoryNameById = new HashMap<>();
                
                List<String> normalizedPatterns = new ArrayList<>();
                for (String pattern : categoriasPesquisa) {
                    String normalizedPattern = normalizeForMatch(pattern);
                    if (!TextUtils.isEmpty(normalizedPattern)) {
                        normalizedPatterns.add(normalizedPattern);
                    }
                }

                for (XtreamCodesService.Category category : categories) {
                    String categoryName = normalizeForMatch(category.name);
                    String compactCategoryName = compactForMatch(categoryName);
                    for (String pattern : normalizedPatterns) {
                        String compactPattern = compactForMatch(pattern);
                        if (categoryName.contains(pattern)
                            || (!compactPattern.isEmpty() && !compactCategoryName.isEmpty() && compactCategoryName.contains(compactPattern))) {
                            categoryIds.add(category.id);
                            categoryNameById.put(category.id, category.name);
                            break;
                        }
                    }
                }
                
                if (categoryIds.isEmpty()) {
                    buscarCategoriasSeries(xtreamService, categoriasPesquisa, token);
                } else {
                    loadContentFromCategories(xtreamService, categoryIds, categoryNameById, "filmes", token);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e("StreamingDynamic", "Erro ao buscar categorias de filmes: " + error);
                mainHandler.post(() -> {
                    if (token != activeContentLoadToken) return;
                    if (!retryDynamicLoadOrFail(token, "categorias_filmes")) {
                        dynamicLoadInProgress = false;
                        setInlineLoading(false);
                        Toast.makeText(StreamingDynamicActivity.this, "Erro ao buscar categorias", Toast.LENGTH_SHORT).show();
                        hideAllSections();
                    }
                });
            }
        });
    }
    
    private void buscarCategoriasSeries(XtreamCodesService xtreamService, List<String> categoriasPesquisa, long token) {
        xtreamService.getSeriesCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                if (token != activeContentLoadToken) return;
                List<String> categoryIds = new ArrayList<>();
                Map<String, String> categoryNameById = new HashMap<>();
                
                List<String> normalizedPatterns = new ArrayList<>();
                for (String pattern : categoriasPesquisa) {
                    String normalizedPattern = normalizeForMatch(pattern);
                    if (!TextUtils.isEmpty(normalizedPattern)) {
                        normalizedPatterns.add(normalizedPattern);
                    }
                }

                for (XtreamCodesService.Category category : categories) {
                    String categoryName = normalizeForMatch(category.name);
                    String compactCategoryName = compactForMatch(categoryName);
                    for (String pattern : normalizedPatterns) {
                        String compactPattern = compactForMatch(pattern);
                        if (categoryName.contains(pattern)
                            || (!compactPattern.isEmpty() && !compactCategoryName.isEmpty() && compactCategoryName.contains(compactPattern))) {
                            categoryIds.add(category.id);
                            categoryNameById.put(category.id, category.name);
                            break;
                        }
                    }
                }
                
                if (categoryIds.isEmpty()) {
                    Log.w("StreamingDynamic", "Nenhuma categoria encontrada para " + modo);
                    mainHandler.post(() -> {
                        if (!isUiOperational()) {
                            logDynamicLc("sem_categoria_series callback bloqueado pelo gate");
                            return;
                        }
                        if (token != activeContentLoadToken) return;
                        if (!dynamicWatchdogRetried) {
                            dynamicWatchdogRetried = true;
                            setDynamicState("EMPTY", "sem_categoria_series_transitorio");
                            logDynamicLc("fallback transitório sem categorias -> retry único");
                            mainHandler.postDelayed(() -> {
                                if (!isUiOperational()) return;
                                if (token != activeContentLoadToken) return;
                                loadContentInternal(false);
                            }, 700);
                            return;
                        }
                        if (!retryDynamicLoadOrFail(token, "sem_categoria_series")) {
                            dynamicLoadInProgress = false;
                            setInlineLoading(false);
                            cancelDynamicWatchdog("sem_categoria_series_fail");
                            setDynamicState("EMPTY", "sem_categoria_series_final");
                            Toast.makeText(StreamingDynamicActivity.this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                            hideAllSections();
                        }
                    });
                } else {
                    loadContentFromCategories(xtreamService, categoryIds, categoryNameById, "series", token);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e("StreamingDynamic", "Erro ao buscar categorias de séries: " + error);
                mainHandler.post(() -> {
                    if (token != activeContentLoadToken) return;
                    if (!retryDynamicLoadOrFail(token, "categorias_series")) {
                        dynamicLoadInProgress = false;
                        setInlineLoading(false);
                        Toast.makeText(StreamingDynamicActivity.this, "Erro ao buscar categorias", Toast.LENGTH_SHORT).show();
                        hideAllSections();
                    }
                });
            }
        });
    }
    
    private void loadContentFromCategories(XtreamCodesService xtreamService, List<String> categoryIds, Map<String, String> categoryNameById, String tipo, long token) {
        if (token != activeContentLoadToken) return;
        List<ContentItem> allContent = new ArrayList<>();
        AtomicInteger completedRequests = new AtomicInteger(0);
        int totalRequests = categoryIds.size();
        
        for (String categoryId : categoryIds) {
            if ("series".equals(tipo)) {
                xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filteredItems = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem content : items) {
                                if (content == null) continue;
                                String type = content.getType();
                                if (type != null && type.equals("channel")) continue;
                                if (type == null || type.isEmpty()) {
                                    content.setType("series");
                                }
                                if (isAdultContent(content)) continue;
                                filteredItems.add(content);
                            }
                        }
                        
                        synchronized (allContent) {
                            allContent.addAll(filteredItems);
                        }
                        
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar séries da categoria " + categoryId + ": " + error);
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                });
            } else {
                xtreamService.getMovies(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filteredItems = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem content : items) {
                                if (content == null) continue;
                                String type = content.getType();
                                if (type != null && type.equals("channel")) continue;
                                if (type == null || type.isEmpty()) {
                                    content.setType("movie");
                                }
                                if (isAdultContent(content)) continue;
                                filteredItems.add(content);
                            }
                        }
                        
                        synchronized (allContent) {
                            allContent.addAll(filteredItems);
                        }
                        
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar filmes da categoria " + categoryId + ": " + error);
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                });
            }
        }
    }
    
    private void finalizarCarregamento(List<ContentItem> allContent, String tipo, long token) {
        mainHandler.post(() -> {
            if (!isUiOperational()) {
                logDynamicLc("finalizarCarregamento bloqueado pelo gate");
                return;
            }
            if (token != activeContentLoadToken) return;
            dynamicResumeReloadInFlight = false;
            dynamicLoadInProgress = false;
            setInlineLoading(false);
            cancelDynamicWatchdog("finalizar_carregamento");
            if (allContent.isEmpty()) {
                setDynamicState("EMPTY", "finalizar_allContent_empty");
                if (!retryDynamicLoadOrFail(token, "conteudo_vazio")) {
                    timingAbort(token, "conteudo_vazio");
                    Toast.makeText(StreamingDynamicActivity.this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    Log.w("StreamingDynamic", "Nenhum conteúdo encontrado para " + modo);
                    hideAllSections();
                }
                return;
            }
            if ("filmes".equals(tipo)) {
                hasMoviesForMode = true;
            } else {
                hasSeriesForMode = true;
            }

            List<ContentItem> xRecent = new ArrayList<>();
            List<ContentItem> xCatalog = new ArrayList<>(allContent);
            int recentLimit = Math.min(20, allContent.size());
            for (int i = 0; i < recentLimit; i++) {
                xRecent.add(allContent.get(i));
            }
            putDynamicReadyCache(getDynamicReadyCacheKey(), xRecent, xCatalog);

            refreshFilters();
            hasFavoritesForMode = hasFavoritesForCurrentMode(xCatalog);
            if ("favoritos".equalsIgnoreCase(filtroAtual)) {
                applyFilter("Favoritos");
                timingFinish(token, "api_categories_" + tipo + "_favoritos", xRecent.size(), xCatalog.size());
                return;
            }
            updateRecentSection(xRecent);
            updateCatalogSection(xCatalog);
            hasExtendedFromXtream = true;
            canLoadMore = !allCatalogItems.isEmpty();
            isLoadingMore = false;
            setLoadingMore(false);
            if (!allCatalogItems.isEmpty()) {
                setDynamicState("READY", "finalizar_ok_" + tipo);
                destaqueIndex = 0;
                updateHeroBanner(allCatalogItems.get(0));
                focusInitialContentIfNeeded(xRecent, xCatalog);
                startBannerCarousel();
            }
            timingFinish(token, "api_categories_" + tipo, xRecent.size(), xCatalog.size());
        });
    }
    
    /**
     * Room path for modes other than 'netflix'. It uses a stored alias category for this mode and
     * domain, or the repository's best match, which is then saved as the alias. An alias whose
     * category turns out empty is deleted, and a safe default category is loaded instead. Items
     * are kept only when non-adult, of the right domain type and matching a mode pattern in
     * category name or title. For LIVE with nothing left it defers to loadLiveDynamicFromRoom.
     */
    private boolean tryLoadFromDbFirst(long token) {
        if (token != activeContentLoadToken) return false;
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) return false;
        if (isNetflixMode()) return false;
        
        String domain = resolveDynamicDomain();
        String providerKey = CatalogRepository.normalize(modo);
        MigrationFlags.log("DYNAMIC_DB_FIRST_START token=" + token + " domain=" + domain + " providerKey=" + providerKey);
        
        // A stored alias that yields no items is dropped and matching starts over
        String categoryMatch = catalogRepository.getDynamicAlias(accountKey, providerKey, domain);
        boolean aliasHit = !TextUtils.isEmpty(categoryMatch);
        boolean aliasInvalidated = false;
        String pathInfo = "alias_" + (aliasHit ? "hit" : "miss");
        List<ContentItem> localItems = new ArrayList<>();
        
        if (aliasHit) {
            // The alias gets one chance: an empty category invalidates it and matching starts over
            // with the repository's best match.
            localItems = paginatedLoadByCategory(accountKey, domain, categoryMatch);
            if (localItems == null || localItems.isEmpty()) {
                aliasInvalidated = true;
                pathInfo = "alias_invalidated";
                catalogRepository.deleteDynamicAlias(accountKey, providerKey, domain);
                MigrationFlags.log("DYNAMIC_ALIAS_INVALIDATED providerKey=" + providerKey + " domain=" + domain);
                categoryMatch = null;
                aliasHit = false;
                localItems = new ArrayList<>();
            }
        }
        
        if (!aliasHit) {
            CatalogRepository.CategoryModel match = catalogRepository.findBestCategoryMatch(accountKey, domain, providerKey);
            if (match != null && !TextUtils.isEmpty(match.categoryId)) {
                categoryMatch = match.categoryId;
                catalogRepository.saveDynamicAlias(accountKey, providerKey, domain, categoryMatch);
                localItems = paginatedLoadByCategory(accountKey, domain, categoryMatch);
            }
        }
        if (localItems == null || localItems.isEmpty()) {
            // The safe default is tried only after an alias was invalidated, not after a plain
            // miss.
            if (aliasInvalidated) {
                CatalogRepository.CategoryModel safeDefault = chooseSafeDefaultNetflixCategory(domain, catalogRepository.categories(accountKey, domain));
                if (safeDefault != null && !TextUtils.isEmpty(safeDefault.categoryId)) {
                    localItems = paginatedLoadByCategory(accountKey, domain, safeDefault.categoryId);
                    pathInfo = pathInfo + " -> safe_category_" + domain;
                }
            }
        }
        if (localItems == null) localItems = new ArrayList<>();

        // Category names are attached first, so the pattern check compares names rather than bare
        // ids.
        Map<String, String> categoryNames = buildCategoryNameMap(domain);
        attachCategoryNames(localItems, categoryNames);
        List<String> compatibilityKeys = getNormalizedModePatterns();
        List<ContentItem> filteredItems = new ArrayList<>();
        int removedByMode = 0;
        int removedByAdult = 0;
        int removedByType = 0;
        // An empty pattern list makes matchesAnyModePattern false for every item, so then nothing
        // passes this filter.
        for (ContentItem item : localItems) {
            if (item == null) continue;
            if (isAdultContent(item)) {
                removedByAdult++;
                continue;
            }
            if (!matchesExpectedDomainType(item, domain)) {
                removedByType++;
                continue;
            }
            if (!matchesAnyModePattern(item, compatibilityKeys)) {
                removedByMode++;
                continue;
            }
            filteredItems.add(item);
        }
        MigrationFlags.log("DYNAMIC_FILTER_ADULT removed=" + removedByAdult + " kept=" + filteredItems.size() + " source=db_first");

        // Only the first 12 characters of the account key go into the log line.
        MigrationFlags.log("DYNAMIC_DB_PATH account=" + accountKey.substring(0, Math.min(12, accountKey.length()))
            + " modo=" + modo + " domain=" + domain + " aliasHit=" + aliasHit + " categoryMatch=" + (categoryMatch != null ? categoryMatch : "none")
            + " itemsLoaded=" + localItems.size() + " itemsKept=" + filteredItems.size() + " removedType=" + removedByType
            + " removedModeMismatch=" + removedByMode + " path=" + pathInfo);

        if (filteredItems.isEmpty()) {
            if ("LIVE".equals(domain)) {
                MigrationFlags.log("DYNAMIC_DB_PATH account=" + accountKey.substring(0, Math.min(12, accountKey.length()))
                    + " modo=" + modo + " domain=LIVE aliasHit=" + aliasHit + " categoryMatch=" + (categoryMatch == null ? "none" : categoryMatch)
                    + " itemsLoaded=" + localItems.size() + " itemsKept=0 path=alias_miss_live_streaming_only");
                return loadLiveDynamicFromRoom(token);
            }
            MigrationFlags.log("DYNAMIC_DB_FIRST_EMPTY token=" + token + " domain=" + domain + " mode=" + modo + " reason=no_items_after_filters");
            return false;
        }

        timingMarkT1(token, "db_first_hit path=" + pathInfo);
        mainHandler.post(() -> {
            if (!isUiOperational()) return;
            if (token != activeContentLoadToken) return;
            processarConteudoDoCache(filteredItems, token);
        });
        return true;
    }

    // Normaliza os patterns para matching case-insensitive consistente
    private List<String> getNormalizedModePatterns() {
        // Duplicates are kept: 'disney+' and 'disney' both normalize to 'disney'.
        List<String> src = (patternsForModo != null && !patternsForModo.isEmpty())
            ? patternsForModo
            : getPatternsForMode(modo);
        List<String> out = new ArrayList<>();
        for (String pattern : src) {
            String normalized = normalizeForMatch(pattern);
            if (!normalized.isEmpty()) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * True when any pattern appears in the item's category name or title. Patterns of up to 3
     * characters must match a whole word, so 'max' matches 'hbo max' but not 'maximo'. Longer
     * patterns match as substrings, and those whose space-less form has at least 5 characters also
     * match space-less text, so 'prime video' matches 'primevideo 4k'.
     */
    private boolean matchesAnyModePattern(ContentItem item, List<String> normalizedPatterns) {
        if (item == null || normalizedPatterns == null || normalizedPatterns.isEmpty()) return false;

        String categoryNorm = extractCategoryName(item);
        String titleNorm = normalizeForMatch(item.getTitle());
        String categoryCompact = compactForMatch(categoryNorm);
        String titleCompact = compactForMatch(titleNorm);

        String categoryPadded = " " + (categoryNorm != null ? categoryNorm : "") + " ";
        String titlePadded = " " + (titleNorm != null ? titleNorm : "") + " ";

        for (String pattern : normalizedPatterns) {
            if (TextUtils.isEmpty(pattern)) continue;

            if (pattern.length() <= 3) {
                String token = " " + pattern + " ";
                if ((!TextUtils.isEmpty(categoryNorm) && categoryPadded.contains(token))
                    || (!TextUtils.isEmpty(titleNorm) && titlePadded.contains(token))) {
                    return true;
                }
                continue;
            }

            if ((!TextUtils.isEmpty(categoryNorm) && categoryNorm.contains(pattern))
                || (!TextUtils.isEmpty(titleNorm) && titleNorm.contains(pattern))) {
                return true;
            }

            String patternCompact = compactForMatch(pattern);
            if (patternCompact.length() >= 5
                && ((!TextUtils.isEmpty(categoryCompact) && categoryCompact.contains(patternCompact))
                    || (!TextUtils.isEmpty(titleCompact) && titleCompact.contains(patternCompact)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Room path by category name. It scans movie and series categories whose normalized name
     * contains a pattern, shows tipoConteudo's domain or the other one when that is empty, and
     * records which domains matched for the chips.
     */
    private boolean loadFromRoomByPatterns(long requestToken) {
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }
        if (requestToken != activeContentLoadToken) {
            return false;
        }

        List<String> normalizedPatterns = getNormalizedModePatterns();
        if (normalizedPatterns.isEmpty()) {
            return false;
        }

        List<ContentItem> moviesOut = new ArrayList<>();
        List<ContentItem> seriesOut = new ArrayList<>();

        scanRoomDomainByPatterns("MOVIES", normalizedPatterns, moviesOut);
        scanRoomDomainByPatterns("SERIES", normalizedPatterns, seriesOut);

        hasMoviesForMode = !moviesOut.isEmpty();
        hasSeriesForMode = !seriesOut.isEmpty();

        List<ContentItem> selected = new ArrayList<>();
        if ("series".equals(tipoConteudo)) {
            selected.addAll(seriesOut);
            if (selected.isEmpty()) {
                selected.addAll(moviesOut);
                if (!selected.isEmpty()) {
                    tipoConteudo = "filmes";
                }
            }
        } else {
            selected.addAll(moviesOut);
            if (selected.isEmpty()) {
                selected.addAll(seriesOut);
                if (!selected.isEmpty()) {
                    tipoConteudo = "series";
                }
            }
        }

        if (selected.isEmpty()) {
            return false;
        }

        MigrationFlags.log("DYNAMIC_ROOM_PATTERNS_HIT mode=" + modo
            + " movies=" + moviesOut.size()
            + " series=" + seriesOut.size()
            + " selected=" + selected.size());
        timingMarkT1(requestToken, "room_patterns_hit selected=" + selected.size());

        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) {
                return;
            }
            processarConteudoDoCache(selected, requestToken);
        });
        return true;
    }

    /**
     * Appends every non-adult item of each category whose normalized name contains a pattern, read
     * in one call with limit 5000. There is no whole-word or space-less rule here, so a short
     * pattern such as 'max' matches any name containing those letters.
     */
    private void scanRoomDomainByPatterns(String contentType, List<String> normalizedPatterns, List<ContentItem> out) {
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return;
        }
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, contentType);
        if (categories == null || categories.isEmpty()) {
            return;
        }

        Map<String, String> categoryNames = buildCategoryNameMap(contentType);
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;

            String normalizedName = normalizeForMatch(category.name != null ? category.name : "");
            boolean matched = false;
            for (String pattern : normalizedPatterns) {
                if (normalizedName.contains(pattern)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) continue;

            List<ContentItem> items = catalogRepository.itemsByCategory(
                accountKey,
                contentType,
                category.categoryId,
                0,
                5000
            );
            if (items == null || items.isEmpty()) continue;

            attachCategoryNames(items, categoryNames);
            for (ContentItem item : items) {
                if (item != null && !isAdultContent(item)) {
                    out.add(item);
                }
            }
        }
    }

    /**
     * Valida o tipo do item contra o domínio esperado para evitar misturar
     * canais, filmes e séries.
     */
    private boolean matchesExpectedDomainType(ContentItem item, String contentType) {
        if (item == null) return false;

        // Type 'movie' passes MOVIES and 'series' passes SERIES; an empty type passes both; 'live'
        // passes LIVE only when the item has no TMDB id and no artwork URL.
        String type = (item.getType() != null) ? item.getType().toLowerCase() : "";

        // LIVE deve aceitar canais/lives e rejeitar claramente VOD.
        if ("LIVE".equals(contentType)) {
            boolean looksLive = type.contains("channel") || type.contains("live");
            boolean looksVod = looksLikeVodItem(item);
            return looksLive && !looksVod;
        }

        // Fora do LIVE, canais/lives são rejeitados.
        if (type.contains("channel") || type.contains("live")) {
            return false;
        }
        // SERIES deve ser series/tv (ou tipo desconhecido).
        if ("SERIES".equals(contentType)) {
            return type.isEmpty() || type.contains("series") || type.contains("tv");
        }

        // MOVIES: qualquer coisa que nao pareça serie (minimiza falso-reject de tipos desconhecidos).
        return type.isEmpty() || (!type.contains("series") && !type.contains("tv"));
    }

    /**
     * Maps category id to a display name for one domain. A blank name or one made only of digits
     * becomes 'Geral', so '123' maps to 'Geral'.
     */
    private Map<String, String> buildCategoryNameMap(String contentType) {
        Map<String, String> map = new HashMap<>();
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) return map;

        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, contentType);
        if (categories == null) return map;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            String name = (category.name != null && !category.name.trim().isEmpty()) ? category.name.trim() : "Geral";
            if (name.matches("^\\d+$")) {
                name = "Geral";
            }
            map.put(category.categoryId, name);
        }
        return map;
    }

    /**
     * Rewrites item groups to 'id|name' from the map. '12' or '12|12' becomes '12|Name', while
     * '12|Filmes' keeps its own name. A group whose id is not in the map stays as it is.
     */
    private void attachCategoryNames(List<ContentItem> items, Map<String, String> categoryNames) {
        if (items == null || items.isEmpty() || categoryNames == null || categoryNames.isEmpty()) {
            return;
        }

        for (ContentItem item : items) {
            if (item == null) continue;
            String group = item.getGroup();
            if (TextUtils.isEmpty(group)) continue;

            String categoryId = group;
            String existingName = null;
            if (group.contains("|")) {
                // A trailing '|' yields one part after split, so '12|' is treated like '12' and
                // gets the mapped name.
                String[] parts = group.split("\\|");
                categoryId = parts.length > 0 ? parts[0].trim() : group.trim();
                if (parts.length > 1) {
                    existingName = parts[1] != null ? parts[1].trim() : null;
                }
            }

            String resolvedName = categoryNames.get(categoryId);
            if (TextUtils.isEmpty(resolvedName)) continue;

            // Preserva nome já anexado quando vier em formato id|nome.
            if (!TextUtils.isEmpty(existingName) && !existingName.equals(categoryId)) {
                continue;
            }
            item.setGroup(categoryId + "|" + resolvedName);
        }
    }

    /**
     * Repository domain for this screen: LIVE in channel mode, otherwise SERIES or MOVIES from
     * tipoConteudo, where 'favoritos' maps to MOVIES.
     */
    private String resolveDynamicDomain() {
        if (liveDynamicMode) {
            return "LIVE";
        }
        return "series".equals(tipoConteudo) ? "SERIES" : "MOVIES";
    }

    private boolean looksLikeVodItem(ContentItem item) {
        if (item == null) return false;

        // True when the type names a movie, a series or tv, or when the item carries a TMDB id or
        // any artwork URL.
        String type = (item.getType() != null) ? item.getType().toLowerCase() : "";
        if (type.contains("movie") || type.contains("series") || type.contains("tv")) {
            return true;
        }

        // Heurística: conteúdo de filme/serie normalmente possui metadados de artwork/id.
        if (item.getTmdbId() > 0) {
            return true;
        }
        if (!TextUtils.isEmpty(item.getPosterUrl())
            || !TextUtils.isEmpty(item.getBackdropUrl())
            || !TextUtils.isEmpty(item.getServerPosterUrl())) {
            return true;
        }

        return false;
    }

    /**
     * Drops items that do not fit resolveDynamicDomain. For LIVE an item needs a channel or live
     * type and no VOD signs; for the other domains matchesExpectedDomainType decides. If every
     * LIVE item was rejected, it also asks retryDynamicLoadOrFail for a retry.
     */
    private List<ContentItem> enforceDynamicDomainConsistency(List<ContentItem> source, long requestToken, String reason) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }

        String expectedDomain = resolveDynamicDomain();
        List<ContentItem> filtered = new ArrayList<>();
        int rejectedType = 0;
        int rejectedLiveVod = 0;

        for (ContentItem item : source) {
            if (item == null) continue;

            if ("LIVE".equals(expectedDomain)) {
                String type = (item.getType() != null) ? item.getType().toLowerCase() : "";
                boolean looksLive = type.contains("channel") || type.contains("live");
                if (!looksLive || looksLikeVodItem(item)) {
                    rejectedLiveVod++;
                    continue;
                }
                filtered.add(item);
                continue;
            }

            if (!matchesExpectedDomainType(item, expectedDomain)) {
                rejectedType++;
                continue;
            }

            filtered.add(item);
        }

        if ("LIVE".equals(expectedDomain) && rejectedLiveVod > 0) {
            MigrationFlags.log("DYNAMIC_DOMAIN_REJECT mode=LIVE source=" + reason
                + " rejectedVodLike=" + rejectedLiveVod + " kept=" + filtered.size());
            if (filtered.isEmpty()) {
                retryDynamicLoadOrFail(requestToken, "live_mode_vod_mixed");
            }
        }
        if (rejectedType > 0) {
            MigrationFlags.log("DYNAMIC_DOMAIN_REJECT domain=" + expectedDomain + " source=" + reason
                + " rejectedType=" + rejectedType + " kept=" + filtered.size());
        }
        return filtered;
    }

    /**
     * Empty only when the catalog list and both adapters are all empty; resume and rearm use it to
     * decide whether a reload is needed.
     */
    private boolean isDynamicDatasetEmpty() {
        boolean recentEmpty = (recentAdapter == null || recentAdapter.getItemCount() == 0);
        boolean catalogEmpty = (catalogAdapter == null || catalogAdapter.getItemCount() == 0);
        return (allCatalogItems == null || allCatalogItems.isEmpty()) && recentEmpty && catalogEmpty;
    }

    /**
     * Reloads on start or resume when the screen is usable, no load is running and nothing is
     * shown. Attempts less than 2 seconds apart are ignored, so onStart followed at once by
     * onResume starts at most one load.
     */
    private void rearmDynamicIfNeeded(String lifecycleReason) {
        logDynamicLc("state=" + dynamicFlowState + " inProgress=" + dynamicLoadInProgress + " lc=" + lifecycleReason);
        if (!isUiOperational() || isFinishing() || isDestroyed()) return;
        if (dynamicLoadInProgress) return;
        if (!isDynamicDatasetEmpty()) return;

        // Evita rearmar repetidamente em sequências rápidas de lifecycle.
        long now = SystemClock.elapsedRealtime();
        if (now - lastLifecycleRearmAttemptMs < 2000L) return;
        lastLifecycleRearmAttemptMs = now;

        long token = contentLoadGeneration.get() + 1L;
        dynamicResumeReloadInFlight = true;

        // Both branches end in loadContentInternal(false), so the retry count carries over.
        if (isNetflixMode()) {
            MigrationFlags.log("NETFLIX_REARM reason=" + lifecycleReason + "_empty");
            loadNetflixDynamic();
            return;
        }

        MigrationFlags.log("DYNAMIC_REARM reason=" + lifecycleReason + "_empty token=" + token);
        loadContentInternal(false);
    }

    private boolean hasAvailabilityFor(String tipo) {
        try {
            List<String> patterns = (patternsForModo != null && !patternsForModo.isEmpty())
                    ? patternsForModo : getPatternsForMode(modo);

            List<String> exclusivePatterns = new ArrayList<>();
            if (patterns != null) {
                for (String p : patterns) {
                    if (!TextUtils.isEmpty(p)) {
                        if (!exclusivePatterns.contains(p)) {
                            exclusivePatterns.add(p);
                        }
                        String normalizedPattern = normalizeForMatch(p);
                        if (!TextUtils.isEmpty(normalizedPattern) && !exclusivePatterns.contains(normalizedPattern)) {
                            exclusivePatterns.add(normalizedPattern);
                        }
                    }
                }
            }

            if ("filmes".equals(tipo)) {
                for (String p : exclusivePatterns) {
                    if (!database.moviesDao().getMoviesByCategoryNamePattern(p, 1).isEmpty()) return true;
                }
                return false;
            } else {
                for (String p : exclusivePatterns) {
                    if (!database.seriesDao().getSeriesByCategoryNamePattern(p, 1).isEmpty()) return true;
                }
                return false;
            }
        } catch (Throwable t) {
            Log.w("StreamingDynamic", "hasAvailabilityFor falhou para " + tipo, t);
            return false;
        }
    }

    /**
     * Canonical form for matching. Text is lower-cased, accents are removed through NFD
     * decomposition, the separators & + | / - _ and any other character outside [a-z0-9 ] become
     * spaces, and whitespace is collapsed. 'Séries/Ação HD' becomes 'series acao hd', and
     * 'Disney+' becomes 'disney'.
     */
    private String normalizeForMatch(String value) {
        if (value == null) return "";

        String normalized = value.toLowerCase().trim();

        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {
        }

        normalized = normalized
                .replace('&', ' ')
                .replace('+', ' ')
                .replace('|', ' ')
                .replace('/', ' ')
                .replace('-', ' ')
                .replace('_', ' ');

        normalized = normalized.replaceAll("[^a-z0-9 ]", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Space-less form of an already normalized string: 'prime video' becomes 'primevideo'.
     */
    private String compactForMatch(String normalizedValue) {
        if (TextUtils.isEmpty(normalizedValue)) return "";
        return normalizedValue.replace(" ", "").trim();
    }

    /**
     * Extrai o nome da categoria de um ContentItem (formato "id|nome"), já normalizado.
     */
    private String extractCategoryName(ContentItem item) {
        // Examples: '12|Netflix Filmes' gives 'netflix filmes', '12|' gives '12', and a plain
        // 'Netflix' gives 'netflix'.
        if (item == null) return "";
        String group = item.getGroup();
        if (group == null || group.trim().isEmpty()) return "";

        // Se o formato for "id|nome", extrair apenas o nome
        if (group.contains("|")) {
            String[] parts = group.split("\\|");
            if (parts.length > 1) {
                String categoryName = parts[1];
                if (categoryName != null && !categoryName.trim().isEmpty()) {
                    return normalizeForMatch(parts[1].trim());
                }
            }
            // Se não houver nome após |, usar primeira parte (o ID)
            return normalizeForMatch(parts[0].trim());
        }

        // Se não houver |, usar o group inteiro (pode ser o nome da categoria)
        return normalizeForMatch(group.trim());
    }

    /**
     * Adult checks are delegated to AdultContentPolicy, so every path here filters by the same
     * rules.
     */
    private boolean isAdultCategory(String categoryName) {
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }

    /**
     * Patterns to look for in category names: the mode itself first, then the aliases of known
     * platforms. 'hbo' yields 8 patterns, an unknown mode yields only itself, and an empty mode
     * yields none.
     */
    private List<String> getPatternsForMode(String mode) {
        String m = (mode == null) ? "" : mode.toLowerCase();
        List patterns = gcOptimizer.createOptimizedList(18);

        if (!m.isEmpty()) patterns.add(m);

        switch (m) {
            case "netflix":
                patterns.add("net flix");
                patterns.add("netflix br");
                patterns.add("netflix brasil");
                patterns.add("netflix hd");
                patterns.add("netflix 4k");
                patterns.add("netflix original");
                patterns.add("netflix originals");
                patterns.add("netflix filmes");
                patterns.add("netflix series");
                break;
            case "prime":
            case "primevideo":
                patterns.add("amazon");
                patterns.add("prime video");
                patterns.add("amazon prime");
                patterns.add("amazon prime video");
                patterns.add("prime vídeo");
                patterns.add("prime hd");
                patterns.add("prime 4k");
                patterns.add("primevideo");
                patterns.add("amazonprime");
                patterns.add("prime filmes");
                patterns.add("prime series");
                break;
            case "disney":
            case "disney+":
                patterns.add("disney plus");
                patterns.add("disney+");
                patterns.add("disney plus br");
                patterns.add("disney br");
                patterns.add("disney hd");
                patterns.add("disney 4k");
                patterns.add("disneyplus");
                patterns.add("disney filmes");
                patterns.add("disney series");
                break;
            case "hbo":
                patterns.add("hbo max");
                patterns.add("hbomax");
                patterns.add("max");
                patterns.add("hbo hd");
                patterns.add("hbo 4k");
                patterns.add("hbo-max");
                patterns.add("max hbo");
                break;
            case "appletv":
            case "apple tv":
            case "apple":
                patterns.add("appletv");
                patterns.add("apple tv+");
                patterns.add("apple tv plus");
                patterns.add("apple tv plus br");
                patterns.add("apple tvplus");
                break;
            case "globoplay":
                patterns.add("globo play");
                patterns.add("globoplay hd");
                patterns.add("globoplay 4k");
                patterns.add("globoplay br");
                patterns.add("globo");
                break;
            case "star":
            case "star+":
                patterns.add("star plus");
                patterns.add("star+");
                patterns.add("star plus br");
                patterns.add("starplus");
                patterns.add("star filmes");
                patterns.add("star series");
                break;
        }

        return patterns;
    }

    private void setRecentHeaderTitle(String title) {
        if (recentHeaderAdapter != null) {
            recentHeaderAdapter.setTitle(title);
        }
    }

    private void setCatalogHeaderTitle(String title) {
        if (catalogHeaderAdapter != null) {
            catalogHeaderAdapter.setTitle(title);
        }
    }

    private boolean isRecentSectionVisible() {
        return recentRowAdapter != null && recentRowAdapter.isVisible();
    }

    /**
     * Header and carousel are shown and hidden together, so a title never stands above an empty
     * row.
     */
    private void setRecentSectionVisible(boolean visible) {
        if (recentHeaderAdapter != null) {
            recentHeaderAdapter.setVisible(visible);
        }
        if (recentRowAdapter != null) {
            recentRowAdapter.setVisible(visible);
        }
    }

    private void setCatalogSectionVisible(boolean visible) {
        if (catalogHeaderAdapter != null) {
            catalogHeaderAdapter.setVisible(visible);
        }
    }

    /**
     * Showing the spinner also hides both sections; hiding it leaves their visibility to the
     * caller.
     */
    private void setInlineLoading(boolean visible) {
        if (inlineProgressAdapter == null) return;
        if (visible) {
            // Evita "mistura" de estados: enquanto carrega, remove seções e deixa só o loading.
            setRecentSectionVisible(false);
            setCatalogSectionVisible(false);
        }
        inlineProgressAdapter.setVisible(visible);
    }

    /**
     * RecyclerView refuses adapter notifications while it computes a layout or scrolls, so in that
     * case the footer change is posted to run afterwards.
     */
    private void setLoadingMore(boolean loading) {
        if (loadingFooterAdapter == null) return;
        RecyclerView rv = rvCatalog;
        // Adiar a alteração enquanto o RecyclerView calcula layout ou rola.
        if (rv != null && (rv.isComputingLayout() || rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
            rv.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (loadingFooterAdapter != null) {
                    loadingFooterAdapter.setVisible(loading);
                }
            });
            return;
        }
        loadingFooterAdapter.setVisible(loading);
    }

    /**
     * Position of the first grid item in the joined list: 3 when both headers and the carousel are
     * shown, 1 when only the catalog header is shown.
     */
    private int getCatalogFirstConcatPosition() {
        int pos = 0;
        if (recentHeaderAdapter != null) pos += recentHeaderAdapter.getItemCount();
        if (recentRowAdapter != null) pos += recentRowAdapter.getItemCount();
        if (catalogHeaderAdapter != null) pos += catalogHeaderAdapter.getItemCount();
        return pos;
    }

    /**
     * Scrolls to the first grid item, then focuses it on the next frame, once its holder exists.
     */
    private void focusCatalogFirstItem() {
        if (rvCatalog == null || sectionsAdapter == null || catalogAdapter == null) return;
        if (catalogAdapter.getItemCount() <= 0) return;

        int catalogFirstConcatPosition = getCatalogFirstConcatPosition();

        rvCatalog.scrollToPosition(catalogFirstConcatPosition);
        rvCatalog.post(() -> {
            RecyclerView.ViewHolder holder =
                    rvCatalog.findViewHolderForAdapterPosition(catalogFirstConcatPosition);
            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            }
        });
    }

    /**
     * Focuses the carousel's last visible item. The request is posted so the holder at that
     * position has been laid out.
     */
    private void focusRecentLastVisible() {

        if (recentInnerRecycler == null) return;

        RecyclerView.LayoutManager lmGeneric = recentInnerRecycler.getLayoutManager();
        if (!(lmGeneric instanceof LinearLayoutManager)) return;

        LinearLayoutManager lm = (LinearLayoutManager) lmGeneric;

        int lastVisible = lm.findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) return;

        lastFocusedRecentPosition = lastVisible;

        recentInnerRecycler.scrollToPosition(lastVisible);

        recentInnerRecycler.post(() -> {

            RecyclerView.ViewHolder holder =
                    recentInnerRecycler.findViewHolderForAdapterPosition(lastVisible);

            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            }
        });
    }

    /**
     * Target above the content: the first chip when chips are shown, else the compact search
     * container, else the search field. If the chip's holder is not laid out yet, the chip list
     * itself takes focus.
     */
    private void focusFiltersFirstItemOrSearch() {
        if (isFinishing() || isDestroyed()) return;

        if (rvFilters != null && rvFilters.getVisibility() == View.VISIBLE && rvFilters.getAdapter() != null && rvFilters.getAdapter().getItemCount() > 0) {
            rvFilters.scrollToPosition(0);
            rvFilters.post(() -> {
                RecyclerView.ViewHolder holder = rvFilters.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                } else {
                    rvFilters.requestFocus();
                }
            });
            return;
        }

        if (llSearchCompact != null) {
            llSearchCompact.requestFocus();
        } else if (etSearchStreaming != null) {
            etSearchStreaming.requestFocus();
        }
    }

    /**
     * After new content, focuses the first carousel item, or the first grid item when the carousel
     * is hidden or empty; the choice is made from adapter state on the next frame.
     */
    private void focusInitialContentIfNeeded(List<ContentItem> recentItems, List<ContentItem> catalogItems) {
        if (isFinishing() || isDestroyed() || rvCatalog == null) return;

        rvCatalog.post(() -> {
            if (isRecentSectionVisible() && recentInnerRecycler != null && recentAdapter != null && recentAdapter.getItemCount() > 0) {
                recentInnerRecycler.requestFocus();
                recentInnerRecycler.scrollToPosition(0);
                recentInnerRecycler.post(() -> {
                    RecyclerView.ViewHolder holder = recentInnerRecycler.findViewHolderForAdapterPosition(0);
                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    }
                });
                return;
            }
            focusCatalogFirstItem();
        });
    }

    /**
     * Shows the row only for a non-empty list; an empty list hides it and leaves recentAdapter's
     * old contents in place.
     */
    private void updateRecentSection(List<ContentItem> recentItems) {
        boolean hasRecent = recentItems != null && !recentItems.isEmpty();
        setRecentSectionVisible(hasRecent);
        if (hasRecent && recentAdapter != null) {
            recentAdapter.updateList(recentItems);
        }
    }

    /**
     * Replaces the grid's source and restarts paging from page 0, so the grid shows at most 30
     * items until scrolling asks for more. A null or empty list clears every list and turns paging
     * off.
     */
    private void updateCatalogSection(List<ContentItem> catalogItems) {
        boolean hasCatalog = catalogItems != null && !catalogItems.isEmpty();
        setCatalogSectionVisible(hasCatalog);

        if (!hasCatalog) {
            allCatalogItems.clear();
            displayedCatalogItems.clear();
            canLoadMore = false;
            isLoadingMore = false;
            if (catalogAdapter != null) {
                catalogAdapter.updateList(new java.util.ArrayList<>());
            }
            setLoadingMore(false);
            return;
        }

        allCatalogItems.clear();
        allCatalogItems.addAll(catalogItems);
        displayedCatalogItems.clear();
        currentPage = 0;
        canLoadMore = !allCatalogItems.isEmpty();
        isLoadingMore = false;
        setLoadingMore(false);
        loadNextCatalogPage();
    }

    /**
     * Appends the next 30 items of allCatalogItems. With 75 items, the first call shows 0–29, the
     * second 30–59, and the third 60–74 and clears canLoadMore. A fourth would compute start 90,
     * which is past the end, and stop.
     */
    private void loadNextCatalogPage() {
        if (isSearchMode) {
            loadNextSearchPage();
            return;
        }

        if (allCatalogItems.isEmpty()) {
            isLoadingMore = false;
            canLoadMore = false;
            return;
        }

        int startIndex = currentPage * 30;

        if (startIndex >= allCatalogItems.size()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> setLoadingMore(false));
            return;
        }

        // runOnUiThread runs at once when already on the main thread. The footer is hidden 300 ms
        // after the adapter gets the new list.
        runOnUiThread(() -> setLoadingMore(true));

        int endIndex = Math.min(startIndex + 30, allCatalogItems.size());
        List<ContentItem> pageItems = new ArrayList<>(allCatalogItems.subList(startIndex, endIndex));

        displayedCatalogItems.addAll(pageItems);

        runOnUiThread(() -> {
            // A copy is passed, so later appends to displayedCatalogItems do not change the list
            // the adapter holds.
            catalogAdapter.updateList(new ArrayList<>(displayedCatalogItems));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setLoadingMore(false);
            }, 300);
        });

        currentPage++;
        isLoadingMore = false;

        if (displayedCatalogItems.size() >= allCatalogItems.size()) {
            canLoadMore = false;
        }
    }

    /**
     * Same paging over itemsFiltrados, counted by currentSearchPage; with no hits the grid is
     * emptied.
     */
    private void loadNextSearchPage() {
        if (itemsFiltrados.isEmpty()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> {
                setLoadingMore(false);
                if (catalogAdapter != null) {
                    catalogAdapter.updateList(new java.util.ArrayList<>());
                }
            });
            return;
        }

        int startIndex = currentSearchPage * 30;

        if (startIndex >= itemsFiltrados.size()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> setLoadingMore(false));
            return;
        }

        runOnUiThread(() -> setLoadingMore(true));

        int endIndex = Math.min(startIndex + 30, itemsFiltrados.size());
        List<ContentItem> pageItems = new ArrayList<>(itemsFiltrados.subList(startIndex, endIndex));

        displayedCatalogItems.addAll(pageItems);

        runOnUiThread(() -> {
            catalogAdapter.updateList(new ArrayList<>(displayedCatalogItems));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setLoadingMore(false);
            }, 300);
        });

        currentSearchPage++;
        isLoadingMore = false;

        if (displayedCatalogItems.size() >= itemsFiltrados.size()) {
            canLoadMore = false;
        }
    }

    /**
     * Asks for the next page when the last visible position is within 10 of the end of the joined
     * list, at most once per 500 ms. With 30 grid items and 3 section rows there are 33 positions,
     * so a page loads once position 23 is visible.
     */
    private void checkAndLoadMoreCatalog() {
        // isLoadingMore keeps page requests from overlapping.
        if (isLoadingMore || !canLoadMore || rvCatalog == null || layoutCatalog == null) {
            return;
        }

        if (sectionsAdapter == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLoadTime < 500) {
            return;
        }

        int lastVisibleItem = layoutCatalog.findLastVisibleItemPosition();
        int totalItems = sectionsAdapter.getItemCount();

        if (lastVisibleItem == RecyclerView.NO_POSITION || totalItems <= 0) {
            return;
        }

        int threshold = 10;

        if (lastVisibleItem >= totalItems - threshold) {
            lastLoadTime = currentTime;
            isLoadingMore = true;
            loadNextCatalogPage();
        }
    }

    /**
     * Failure and empty display: hides every section and both spinners, and empties both adapters.
     */
    private void hideAllSections() {
        dynamicResumeReloadInFlight = false;
        setRecentSectionVisible(false);
        setCatalogSectionVisible(false);
        setInlineLoading(false);
        setLoadingMore(false);

        if (catalogAdapter != null) {
            catalogAdapter.updateList(new java.util.ArrayList<>());
        }
        if (recentAdapter != null) {
            recentAdapter.updateList(new java.util.ArrayList<>());
        }
    }

    /**
     * Key of the form 'modo|type|id', with the title used when the id is empty; a movie with id 42
     * on 'netflix' gives 'netflix|movie|42'.
     */
    private String buildBannerCacheKey(ContentItem item) {
        if (item == null) return "";
        String id = item.getId();
        if (id == null || id.isEmpty()) {
            id = item.getTitle() != null ? item.getTitle() : "";
        }
        return modo + "|" + (item.getType() != null ? item.getType() : "") + "|" + id;
    }

    /**
     * A TMDB reply applies only when the UI is usable, its generation is the latest, and it
     * belongs to the item the banner still shows.
     */
    private boolean isBannerRequestStillValid(ContentItem requestedItem, int generation) {
        if (!isUiOperational()) return false;
        if (requestedItem == null || currentHeroItem == null) return false;
        if (generation != tmdbBannerGeneration) return false;
        String heroKey = buildBannerCacheKey(currentHeroItem);
        String reqKey = buildBannerCacheKey(requestedItem);
        return !heroKey.isEmpty() && heroKey.equals(reqKey);
    }

    /**
     * Puts an item in the banner. A cached TMDB result is applied at once. Otherwise the item's
     * own data is shown and a TMDB lookup is posted 400 ms later, replacing any pending one, so
     * moving quickly across five items fires a single lookup, for the last.
     */
    private void updateHeroBanner(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("updateHeroBanner bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        currentHeroItem = item;

        String key = buildBannerCacheKey(item);
        ContentItem cached = bannerCache.get(key);
        if (cached != null) {
            showBannerPlaceholder(cached);
            applyTmdbDataToBanner(cached);
            return;
        }

        showBannerPlaceholder(item);

        // Raising the generation makes replies of earlier lookups fail isBannerRequestStillValid,
        // even ones already in flight.
        final int generation = ++tmdbBannerGeneration;

        tmdbDebounceHandler.removeCallbacks(tmdbRunnable);
        logDynamicLc("cancel tmdbRunnable id=" + runnableId(tmdbRunnable));

        tmdbRunnable = () -> fetchTMDBDetailsForBanner(item, generation);
        tmdbDebounceHandler.postDelayed(tmdbRunnable, 400);
        logDynamicLc("schedule tmdbRunnable id=" + runnableId(tmdbRunnable) + " delayMs=400");
    }

    /**
     * Fills the banner from the item's own fields: title, description or a loading text, backdrop
     * or server poster, duration and genre.
     */
    private void showBannerPlaceholder(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("showBannerPlaceholder bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        if (tvHeroTitle != null) {
            tvHeroTitle.setText(item.getTitle() != null ? item.getTitle() : "");
        }

        if (tvPlot != null) {
            String desc = item.getDescription();
            // '...' counts as no description.
            if (desc != null && !desc.isEmpty() && !desc.equals("...")) {
                tvPlot.setText(desc);
                tvPlot.setVisibility(View.VISIBLE);
            } else {
                tvPlot.setText("Carregando informações...");
            }
        }

        if (heroBackdrop != null) {
            // The server poster is used only when the backdrop URL is null; an empty backdrop URL
            // shows the placeholder.
            String heroImg = (item.getBackdropUrl() != null) ? item.getBackdropUrl() : item.getServerPosterUrl();
            if (heroImg != null && !heroImg.isEmpty()) {
                if (!canStartImageLoad(heroBackdrop)) {
                    logDynamicLc("banner load bloqueado (placeholder) view detached/destroyed");
                    return;
                }
                if (isFinishing() || isDestroyed()) return;
                // Decoded at most 1280x720 in RGB_565, 2 bytes per pixel, which is about 1.8 MB
                // for a full-size bitmap.
                Glide.with(heroBackdrop)
                        .load(heroImg)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(1280, 720)
                        .placeholder(com.dalnero.fusion.R.drawable.placeholderfs)
                        .into(heroBackdrop);
            } else {
                heroBackdrop.setImageResource(com.dalnero.fusion.R.drawable.placeholderfs);
            }
        }

        if (tvDuration != null) {
            if (item.getDuration() > 0) {
                // Duration is in seconds: 8100 is shown as "2h 15m".
                int hours = item.getDuration() / 3600;
                int minutes = (item.getDuration() % 3600) / 60;
                String duration = hours + "h " + minutes + "m";
                tvDuration.setText(duration);
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }
        }

        if (tvGenre != null) {
            if (item.getGenre() != null && !item.getGenre().isEmpty()) {
                tvGenre.setText(item.getGenre());
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up TMDB details by id when the item has one, using the movie endpoint for type 'movie'
     * and the TV endpoint for every other type. The reply is cached and applied. A failed id
     * lookup, or a missing id, falls back to a search by title.
     */
    private void fetchTMDBDetailsForBanner(ContentItem item, final int generation) {
        if (!isUiOperational()) {
            logDynamicLc("fetchTMDBDetailsForBanner bloqueado pelo gate");
            return;
        }

        if (tmdbService == null || item == null || item.getTitle() == null) {
            updateBannerUIWithItem(item);
            return;
        }

        if (!isBannerRequestStillValid(item, generation)) return;

        boolean isMovie = "movie".equals(item.getType());

        if (item.getTmdbId() > 0) {
            TMDBService.TMDBCallback callback = new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    // UI work moves to the main thread and is checked again there, because the
                    // item may have changed while the request ran.
                    runOnUiThread(() -> {
                        if (!isBannerRequestStillValid(item, generation)) return;
                        if (tmdbItem != null) {
                            bannerCache.put(buildBannerCacheKey(item), tmdbItem);
                        }
                        applyTmdbDataToBanner(tmdbItem);
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    Log.w("StreamingDynamic", "TMDB por ID falhou: " + errorMessage + " | Tentando por nome...");
                    searchTMDBByNameForBanner(item, generation);
                }
            };

            if (isMovie) {
                tmdbService.getMovieDetails(item.getTmdbId(), callback);
            } else {
                tmdbService.getTVDetails(item.getTmdbId(), callback);
            }
        } else {
            searchTMDBByNameForBanner(item, generation);
        }
    }

    /**
     * Searches TMDB by a cleaned title. A hit that has an id gets a second details request, and if
     * that request fails the search hit itself is applied. No hit, an empty cleaned name or a
     * search error leaves the item's own data on screen.
     */
    private void searchTMDBByNameForBanner(ContentItem item, final int generation) {
        if (!isUiOperational()) {
            logDynamicLc("searchTMDBByNameForBanner bloqueado pelo gate");
            return;
        }

        if (tmdbService == null || item == null || item.getTitle() == null) {
            updateBannerUIWithItem(item);
            return;
        }

        if (!isBannerRequestStillValid(item, generation)) return;

        String cleanName = TMDBService.cleanNameForSearch(item.getTitle());
        if (cleanName.isEmpty()) {
            updateBannerUIWithItem(item);
            return;
        }

        boolean isMovie = "movie".equals(item.getType());

        TMDBService.TMDBCallback callback = new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbItem) {
                // The search result and the details reply are both checked for staleness, and
                // neither this path nor the details lookup writes to bannerCache.
                runOnUiThread(() -> {
                    if (!isBannerRequestStillValid(item, generation)) return;
                    if (tmdbItem == null) {
                        updateBannerUIWithItem(item);
                        return;
                    }
                    if (tmdbItem.getTmdbId() > 0) {
                        TMDBService.TMDBCallback detailsCallback = new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailedItem) {
                                runOnUiThread(() -> {
                                    if (isBannerRequestStillValid(item, generation)) applyTmdbDataToBanner(detailedItem);
                                });
                            }

                            @Override
                            public void onError(String errorMessage) {
                                runOnUiThread(() -> {
                                    if (isBannerRequestStillValid(item, generation)) applyTmdbDataToBanner(tmdbItem);
                                });
                            }
                        };

                        if (isMovie) {
                            tmdbService.getMovieDetails(tmdbItem.getTmdbId(), detailsCallback);
                        } else {
                            tmdbService.getTVDetails(tmdbItem.getTmdbId(), detailsCallback);
                        }
                    } else {
                        applyTmdbDataToBanner(tmdbItem);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Log.w("StreamingDynamic", "TMDB não encontrou: " + cleanName);
                runOnUiThread(() -> {
                    if (isBannerRequestStillValid(item, generation)) updateBannerUIWithItem(item);
                });
            }
        };

        if (isMovie) {
            tmdbService.searchMovie(cleanName, callback);
        } else {
            tmdbService.searchTV(cleanName, callback);
        }
    }

    /**
     * Copies every non-empty TMDB field onto currentHeroItem and redraws; fields TMDB leaves empty
     * keep their catalog values. currentHeroItem is the object handed to updateHeroBanner, so the
     * copied artwork and text stay on that object afterwards.
     */
    private void applyTmdbDataToBanner(ContentItem tmdbItem) {
        if (!isUiOperational()) {
            logDynamicLc("applyTmdbDataToBanner bloqueado pelo gate");
            return;
        }

        if (currentHeroItem == null || tmdbItem == null) return;

        if (tmdbItem.getBackdropUrl() != null && !tmdbItem.getBackdropUrl().isEmpty()) {
            currentHeroItem.setBackdropUrl(tmdbItem.getBackdropUrl());
        }
        if (tmdbItem.getPosterUrl() != null && !tmdbItem.getPosterUrl().isEmpty()) {
            currentHeroItem.setPosterUrl(tmdbItem.getPosterUrl());
        }
        if (tmdbItem.getDescription() != null && !tmdbItem.getDescription().isEmpty()) {
            currentHeroItem.setDescription(tmdbItem.getDescription());
        }
        if (tmdbItem.getGenre() != null && !tmdbItem.getGenre().isEmpty()) {
            currentHeroItem.setGenre(tmdbItem.getGenre());
        }
        if (tmdbItem.getCast() != null && !tmdbItem.getCast().isEmpty()) {
            currentHeroItem.setCast(tmdbItem.getCast());
        }
        if (tmdbItem.getDirectedBy() != null && !tmdbItem.getDirectedBy().isEmpty()) {
            currentHeroItem.setDirectedBy(tmdbItem.getDirectedBy());
        }
        if (tmdbItem.getDuration() > 0) {
            currentHeroItem.setDuration(tmdbItem.getDuration());
        }

        updateBannerUIWithItem(currentHeroItem);
    }

    /**
     * Final banner render. The image source is the backdrop URL, then the server poster, then the
     * poster, else the placeholder. Duration is in seconds, so 5400 shows as '1h 30m'.
     */
    private void updateBannerUIWithItem(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("updateBannerUIWithItem bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        if (tvHeroTitle != null) {
            tvHeroTitle.setText(item.getTitle());
        }

        if (tvDuration != null) {
            int seconds = item.getDuration();
            if (seconds > 0) {
                int hours = seconds / 3600;
                int remainingMinutes = (seconds % 3600) / 60;
                String durationText = hours + "h " + remainingMinutes + "m";
                tvDuration.setText(durationText);
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }
        }

        if (tvGenre != null) {
            String genre = item.getGenre();
            if (genre != null && !genre.isEmpty()) {
                tvGenre.setText(genre);
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }

        if (tvPlot != null) {
            String description = item.getDescription();
            if (description != null && !description.isEmpty()) {
                tvPlot.setText(description);
                tvPlot.setVisibility(View.VISIBLE);
                // A TextView marquee runs only while the view is selected.
                tvPlot.setSelected(true);
            } else {
                tvPlot.setVisibility(View.GONE);
            }
        }

        if (heroBackdrop != null) {
            String backdropUrl = null;

            if (item.getBackdropUrl() != null && !item.getBackdropUrl().isEmpty()) {
                backdropUrl = item.getBackdropUrl();
            } else if (item.getServerPosterUrl() != null && !item.getServerPosterUrl().isEmpty()) {
                backdropUrl = item.getServerPosterUrl();
            } else if (item.getPosterUrl() != null && !item.getPosterUrl().isEmpty()) {
                backdropUrl = item.getPosterUrl();
            }

            if (backdropUrl != null) {
                if (!canStartImageLoad(heroBackdrop)) {
                    logDynamicLc("banner load bloqueado (tmdb) view detached/destroyed");
                    return;
                }
                if (isFinishing() || isDestroyed()) return;
                // A custom target is used so the image matrix can be adjusted after the drawable
                // has been set.
                Glide.with(heroBackdrop)
                    .load(TmdbImageGate.resolveLoadUrl(backdropUrl))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(1280, 720)
                    .placeholder(R.drawable.placeholderfs)
                    .error(R.drawable.placeholderfs)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if (heroBackdrop != null) {
                                heroBackdrop.setImageDrawable(resource);
                                adjustImageMatrixForTopAlignment(heroBackdrop);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            if (heroBackdrop != null) {
                                heroBackdrop.setImageDrawable(placeholder);
                            }
                        }
                    });
            } else {
                heroBackdrop.setImageResource(R.drawable.placeholderfs);
            }
        }
    }

    // Scales the drawable to cover the view, centered horizontally and aligned to the top.
    private void adjustImageMatrixForTopAlignment(ImageView imageView) {
        if (!isUiOperational()) return;
        if (imageView == null || imageView.getDrawable() == null) return;

        // Posted so the view has been measured. A 1280x720 view with a 640x480 image gives scales
        // 2.0 and 1.5; the larger is used, the image becomes 1280x960 with dx 0, and its bottom
        // 240 px fall outside the view.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = imageView.getDrawable();
                if (drawable == null) return;

                int viewWidth = imageView.getWidth();
                int viewHeight = imageView.getHeight();
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();

                if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) return;

                Matrix matrix = new Matrix();
                float scaleX = (float) viewWidth / drawableWidth;
                float scaleY = (float) viewHeight / drawableHeight;
                float scale = Math.max(scaleX, scaleY);

                matrix.setScale(scale, scale);

                float scaledWidth = drawableWidth * scale;
                float dx = (viewWidth - scaledWidth) / 2f;

                matrix.postTranslate(dx, 0);
                imageView.setImageMatrix(matrix);
            }
        });
    }

    /**
     * Restarts the 30-second rotation from now; nothing is scheduled while the catalog is empty.
     */
    private void startBannerCarousel() {
        bannerHandler.removeCallbacks(bannerRunnable);
        logDynamicLc("cancel bannerRunnable id=" + runnableId(bannerRunnable));
        if (!allCatalogItems.isEmpty()) {
            bannerHandler.postDelayed(bannerRunnable, 30000);
            logDynamicLc("schedule bannerRunnable id=" + runnableId(bannerRunnable) + " delayMs=30000");
        }
    }

    /**
     * A null view, meaning no current focus, is never ready; otherwise it must be attached, shown,
     * focusable and enabled.
     */
    private boolean isViewReadyForFocus(View target) {
        return target != null
            && target.isAttachedToWindow()
            && target.isShown()
            && target.isFocusable()
            && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        if (isFinishing() || isDestroyed()) return false;
        if (!isViewReadyForFocus(target)) return false;
        return target.requestFocus();
    }

    /**
     * Compares view ids, so a view with the blocker's id counts as the blocker.
     */
    private boolean isFocusBlocker(View target) {
        return target != null && focusBlocker != null && target.getId() == focusBlocker.getId();
    }

    /**
     * Puts D-pad focus on content in control mode: the carousel first, then the first grid item,
     * then the chips or search. Returns false outside control mode so the key is dispatched
     * normally.
     */
    private boolean requestInitialDpadFocus() {
        if (!TouchFocusUtils.isControlMode(this) || isFinishing() || isDestroyed()) {
            logDebug("StreamingDynamic", "FOCUS_SKIPPED source=requestInitialDpadFocus reason=not-control-or-finishing");
            return false;
        }
        TouchFocusUtils.enableForcedControlMode();
        TouchFocusUtils.prepareForControlMode(getWindow() != null ? getWindow().getDecorView() : null);
        if (focusBlocker != null) {
            focusBlocker.setFocusable(false);
            focusBlocker.setFocusableInTouchMode(false);
            focusBlocker.clearFocus();
        }
        if (isRecentSectionVisible() && recentInnerRecycler != null && recentAdapter != null && recentAdapter.getItemCount() > 0) {
            logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=recent-section");
            focusInitialContentIfNeeded(Collections.emptyList(), Collections.emptyList());
            return true;
        }
        if (catalogAdapter != null && catalogAdapter.getItemCount() > 0) {
            logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=catalog-first-item");
            focusCatalogFirstItem();
            return true;
        }
        logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=filters-or-search");
        focusFiltersFirstItemOrSearch();
        return true;
    }
    private ContentItem convertMovieToContent(MovieEntity movie) {
        return movie.toContentItem();
    }

    private ContentItem convertSeriesToContent(SeriesEntity series) {
        return series.toContentItem();
    }

    /**
     * Opens movie details unless the item's type is 'series' or the screen shows series, so an
     * untyped item or a 'tv' item on the movies tab also opens movie details. Extras use 'movie_'
     * or 'series_' prefixes, and both carry streaming_mode.
     */
    private void openDetailsScreen(ContentItem item) {
        if (item == null) return;

        String itemType = item.getType();
        boolean detectedAsMovie = "movie".equalsIgnoreCase(itemType);
        boolean detectedAsSeries = "series".equalsIgnoreCase(itemType) || "series".equalsIgnoreCase(tipoConteudo);

        Intent intent;
        if (detectedAsMovie || (!detectedAsSeries)) {
            intent = new Intent(this, MovieDetailsActivity.class);
            intent.putExtra("movie_id", item.getId());
            intent.putExtra("movie_title", item.getTitle());
            intent.putExtra("movie_url", item.getUrl());
            intent.putExtra("movie_poster", item.getPosterUrl() != null ? item.getPosterUrl() : item.getServerPosterUrl());
            intent.putExtra("movie_backdrop", item.getBackdropUrl());
            intent.putExtra("movie_description", item.getDescription());
            intent.putExtra("movie_genre", item.getGenre());
            intent.putExtra("movie_duration", item.getDuration());
            intent.putExtra("movie_rating", item.getRating());
            intent.putExtra("movie_release", item.getReleaseDate());
            intent.putExtra("movie_tmdb_id", item.getTmdbId());
            intent.putExtra("movie_directed", item.getDirectedBy());
            intent.putExtra("movie_cast", item.getCast());
            intent.putExtra("streaming_mode", modo);
        } else {
            intent = new Intent(this, SeriesDetailsActivity.class);
            intent.putExtra("series_id", item.getId());
            intent.putExtra("series_title", item.getTitle());
            intent.putExtra("series_poster", item.getPosterUrl() != null ? item.getPosterUrl() : item.getServerPosterUrl());
            intent.putExtra("series_backdrop", item.getBackdropUrl());
            intent.putExtra("series_description", item.getDescription());
            intent.putExtra("series_genre", item.getGenre());
            intent.putExtra("series_rating", item.getRating());
            intent.putExtra("series_release", item.getReleaseDate());
            intent.putExtra("series_tmdb_id", item.getTmdbId());
            intent.putExtra("series_directed", item.getDirectedBy());
            intent.putExtra("series_cast", item.getCast());
            intent.putExtra("streaming_mode", modo);
        }

        startActivity(intent);
    }

    private List<String> buildDefaultFilters() {
        return buildFiltersByAvailability(true, true);
    }

    /**
     * Favorite keys are scoped by modo, so the same title can be a favorite on one platform screen
     * and not on another.
     */
    private String buildFavoriteKey(ContentItem item) {
        return FavoritesManager.buildFavoriteStringKey(item, modo);
    }

    /**
     * Stops at the first favorite found.
     */
    private boolean hasFavoritesForCurrentMode(List<ContentItem> source) {
        if (source == null || source.isEmpty()) return false;
        FavoritesManager manager = FavoritesManager.getInstance(this);
        for (ContentItem item : source) {
            String key = buildFavoriteKey(item);
            if (!key.isEmpty() && manager.isFavorite(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Favorites in list order, with adult items excluded.
     */
    private List<ContentItem> filterFavorites(List<ContentItem> source) {
        List<ContentItem> favorites = new ArrayList<>();
        if (source == null) return favorites;

        FavoritesManager manager = FavoritesManager.getInstance(this);
        for (ContentItem item : source) {
            if (item == null) continue;
            if (isAdultContent(item)) continue;

            String key = buildFavoriteKey(item);
            if (!key.isEmpty() && manager.isFavorite(key)) {
                favorites.add(item);
            }
        }

        return favorites;
    }

    /**
     * Flips the favorite, redraws the matching cell in both adapters, rebuilds the favorites view
     * when that chip is active, and refreshes the chips. refreshFilters recomputes
     * hasFavoritesForMode from allCatalogItems, replacing the value set here.
     */
    private void toggleFavoriteAndRefresh(ContentItem item) {
        if (item == null) return;

        String key = buildFavoriteKey(item);
        if (key.isEmpty()) return;

        FavoritesManager manager = FavoritesManager.getInstance(this);
        manager.toggleFavorite(key);
        boolean isNowFavorite = manager.isFavorite(key);
        hasFavoritesForMode = true;

        if (recentAdapter != null) {
            int recentPosition = recentAdapter.findPositionByIdOrTitle(item.getId(), item.getTitle());
            if (recentPosition != -1) {
                recentAdapter.notifyItemChanged(recentPosition);
            }
        }

        if (catalogAdapter != null) {
            // catalogAdapter keeps its own favorite lookup, which is updated before the cell
            // redraws.
            catalogAdapter.updateFavoritesCache(key, isNowFavorite);
            int catalogPosition = catalogAdapter.findPositionByIdOrTitle(item.getId(), item.getTitle());
            if (catalogPosition != -1) {
                catalogAdapter.notifyItemChanged(catalogPosition);
            }
        }

        if ("favoritos".equals(filtroAtual)) {
            List<ContentItem> favorites = filterFavorites(allCatalogItems);
            if (favorites.isEmpty()) {
                Toast.makeText(this, "Nenhum favorito para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                updateRecentSection(new ArrayList<>());
                updateCatalogSection(new ArrayList<>());
            } else {
                updateRecentSection(favorites);
                updateCatalogSection(favorites);
            }
        }

        refreshFilters();
    }

    /**
     * Chip labels in a fixed order, Filmes before Séries; refreshFilters appends Favoritos when it
     * applies.
     */
    private List<String> buildFiltersByAvailability(boolean hasMovies, boolean hasSeries) {
        List<String> filters = new ArrayList<>();
        if (hasMovies) filters.add("Filmes");
        if (hasSeries) filters.add("Séries");
        return filters;
    }

    // === UTILITÁRIOS ===
    private int resolveLogo(String m) {
        switch (m.toLowerCase()) {
            case "netflix": return R.drawable.plataformanetflix;
            case "disney": return R.drawable.plataforma_disney;
            case "prime": return R.drawable.plataforma_prime;
            case "apple": return R.drawable.plataforma_apple;
            case "globoplay": return R.drawable.plataforma_globo;
            case "star": return R.drawable.plataforma_start;
            default: return R.drawable.plataformanetflix;
        }
    }

    private int resolvePrimaryColor(String m) {
        switch (m.toLowerCase()) {
            case "netflix": return ContextCompat.getColor(this, R.color.start_imperio);
            case "disney": return Color.parseColor("#0A2473");
            case "prime": return Color.parseColor("#00A8E1");
            case "apple": return Color.parseColor("#FFFFFF");
            case "globoplay": return Color.parseColor("#DC3C30");
            case "star": return Color.parseColor("#F86700");
            default: return Color.WHITE;
        }
    }

    /**
     * Upper-cases the first letter: 'netflix' becomes 'Netflix'.
     */
    private String capitalize(String text) {
        if (text == null || text.isEmpty()) return "";
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables UI work after onStop, then reloads if the screen was left empty.
        isUiActive = true;
        logDynamicLc("onStart");
        rearmDynamicIfNeeded("start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the rotation stops here; loads keep running until onStop.
        bannerHandler.removeCallbacks(bannerRunnable);
        logDynamicLc("onPause");
    }

    /**
     * In control mode, focus sitting on the blocker or on nothing usable is moved to content after
     * the frame. When content is present only the rotation restarts; otherwise a reload is
     * attempted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isUiActive = true;
        logDynamicLc("onResume state=" + dynamicFlowState + " inProgress=" + dynamicLoadInProgress);
        if (TouchFocusUtils.isControlMode(this)) {
            View currentFocus = getCurrentFocus();
            if (isFocusBlocker(currentFocus) || !isViewReadyForFocus(currentFocus)) {
                getWindow().getDecorView().post(this::requestInitialDpadFocus);
            }
        }
        if (!isDynamicDatasetEmpty()) {
            dynamicResumeReloadInFlight = false;
            startBannerCarousel();
            return;
        }
        rearmDynamicIfNeeded("resume");
    }

    /**
     * Any arrow, center or Enter press turns on control mode. If focus is on the blocker or
     * unusable, the key is consumed to place focus on content instead of moving it. Otherwise
     * normal dispatch runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && isDpadNavigationKey(event.getKeyCode())) {
            if (!TouchFocusUtils.isControlMode(this)) {
                TouchFocusUtils.enableForcedControlMode();
            }
            if (TouchFocusUtils.isControlMode(this)) {
                View currentFocus = getCurrentFocus();
                if (isFocusBlocker(currentFocus) || !isViewReadyForFocus(currentFocus)) {
                    return requestInitialDpadFocus();
                }
            }
        }

        boolean handled = super.dispatchKeyEvent(event);
        if (!handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            logDebug("StreamingDynamic", "KEY_UNHANDLED key=" + KeyEvent.keyCodeToString(event.getKeyCode()) + " focus=" + TouchFocusUtils.describeView(getCurrentFocus()));
        }
        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isUiActive = false;
        logDynamicLc("onStop");
        // Callbacks are removed before the token is invalidated, so retries queued on mainHandler
        // disappear along with posted results.
        cancelUiAsync("onStop");
        try {
            if (!isDestroyed()) {
                if (heroBackdrop != null) Glide.with(this).clear(heroBackdrop);
                if (ivLogo != null) Glide.with(this).clear(ivLogo);
            }
        } catch (Exception ignored) {
        }
        // Results arriving after this point fail their token check; onStart's rearm reloads if the
        // screen ends up empty.
        invalidateInFlightUiWork("onStop");
    }

    /**
     * A positive span count from resources wins. Otherwise the smallest screen width decides:
     * 1080x2340 px at density 2.75 is about 392 dp wide, giving 5 columns, while 1920x1080 px at
     * density 2 gives 960x540 dp, smallest 540, and 6 columns.
     */
    private int getCatalogSpanCount() {
        int xmlSpan = getResources().getInteger(R.integer.streaming_dynamic_catalog_span_count);
        if (xmlSpan > 0) return xmlSpan;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        int smallestWidthDp = Math.min(widthDp, heightDp);

        if (smallestWidthDp >= 320 && smallestWidthDp < 500) {
            return 5;
        }
        return 6;
    }

    /**
     * Same 320–499 dp smallest-width rule as the five-column case.
     */
    private boolean isMobileDevice() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        int smallestWidthDp = Math.min(widthDp, heightDp);
        return smallestWidthDp >= 320 && smallestWidthDp < 500;
    }

    @Override
    protected void onDestroy() {
        // Same teardown as onStop, then the executor is shut down with interruption; a load still
        // running on it finds its token stale.
        isUiActive = false;
        logDynamicLc("onDestroy");
        cancelUiAsync("onDestroy");
        invalidateInFlightUiWork("onDestroy");
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }

    /**
     * Arrows, center and Enter count as remote navigation.
     */
    private boolean isDpadNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    private void hydrateSelectedContentIfPartial(List<String> selectedFilters,
                                                 List<ContentItem> filteredMovies,
                                                 List<ContentItem> filteredSeries,
                                                 long requestToken) {
    }

    private void logDebug(String tag, String message) {
    }

    private void logInfo(String tag, String message) {
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ADAPTER: SECTION HEADER
    //
    //  View 100% dinamica: barra indicadora + titulo.
    //  Suporta show/hide via notifyItemInserted/Removed.
    // ════════════════════════════════════════════════════════════════════════
    private final class SectionHeaderAdapter extends RecyclerView.Adapter<SectionHeaderAdapter.Holder> {
        private String title;
        private boolean visible = true;

        /**
         * Stable ids let RecyclerView keep the header's view across changes.
         */
        SectionHeaderAdapter(String title) {
            this.title = title;
            setHasStableIds(true);
        }

        /**
         * Only a real change redraws, and only when the row is present.
         */
        void setTitle(String title) {
            if (title == null) title = "";
            if (title.equals(this.title)) return;
            this.title = title;
            if (visible) notifyItemChanged(0);
        }

        /**
         * Keeps getItemCount in step with one insert or remove at position 0; ConcatAdapter shifts
         * the later sections to match.
         */
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            // Apenas insercao/remocao pontual, sem notifyDataSetChanged().
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }

        /**
         * The id is the low 24 bits of the title's hash plus a fixed base, so it changes with the
         * title. Its largest possible value, base + 16777215, stays below the carousel row's fixed
         * id.
         */
        @Override
        public long getItemId(int position) {
            return ((title != null ? title.hashCode() : 0) & 0xFFFFFF) + 1358954496L;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Built in code: a horizontal row with a colored bar and a bold white title. Nothing
            // in it can take focus, so D-pad navigation passes over headers.
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setFocusable(false);
            row.setFocusableInTouchMode(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_padding_start),
                           0, 0, 0);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_margin_bottom);
            row.setLayoutParams(rlp);

            View indicator = new View(ctx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_width),
                    res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_height));
            ip.rightMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_margin_end);
            indicator.setLayoutParams(ip);
            indicator.setBackgroundColor(ContextCompat.getColor(ctx, R.color.streaming_dynamic_section_indicator));
            indicator.setFocusable(false);
            indicator.setFocusableInTouchMode(false);
            indicator.setClickable(false);

            TextView tv = new TextView(ctx);
            tv.setFocusable(false);
            tv.setFocusableInTouchMode(false);
            tv.setClickable(false);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.streaming_dynamic_section_title_text_size));

            row.addView(indicator);
            row.addView(tv);

            return new Holder(row, tv);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.title.setText(title);
        }

        @Override
        public int getItemCount() {
            return visible ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Shared by both header adapters; the span lookup gives it the whole row.
            return 1001;
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            Holder(@NonNull View itemView, TextView title) {
                super(itemView);
                this.title = title;
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ADAPTER: RECENT CAROUSEL ROW
    //
    //  Unico elemento que hospeda um RecyclerView horizontal com o recentAdapter.
    // ════════════════════════════════════════════════════════════════════════
    private final class RecentCarouselRowAdapter
            extends RecyclerView.Adapter<RecentCarouselRowAdapter.Holder> {

        private boolean visible = true;

        RecentCarouselRowAdapter() {
            setHasStableIds(true);
        }

        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }

        /**
         * Fixed id, since the adapter has at most one row.
         */
        @Override public long getItemId(int position) { return 1375731712L; }
        @Override public int getItemViewType(int position) { return 1002; }
        @Override public int getItemCount() { return visible ? 1 : 0; }
        boolean isVisible() { return visible; }

        final class Holder extends RecyclerView.ViewHolder {
            final RecyclerView recycler;
            /**
             * Keeps a second child listener from being added when the same holder is bound again.
             */
            boolean dpadListenerInstalled = false;

            Holder(@NonNull View itemView) {
                super(itemView);
                recycler = (RecyclerView) itemView;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is the horizontal RecyclerView itself, at a fixed height from dimens, with
            // side padding that items can scroll under.
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();

            RecyclerView rv = new RecyclerView(ctx);
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            rv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            rv.setFocusable(true);
            rv.setFocusableInTouchMode(true);
            rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            rv.setPadding(res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_padding_start), 0,
                          res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_padding_end), 0);
            rv.setClipToPadding(false);

            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    res.getDimensionPixelSize(R.dimen.recycler_recent_height));
            rlp.bottomMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_margin_bottom);
            rv.setLayoutParams(rlp);

            return new Holder(rv);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Attaches a layout manager and recentAdapter only once, and records this list as
            // recentInnerRecycler for the focus helpers.
            RecyclerView rv = holder.recycler;

            if (rv.getLayoutManager() == null) {
                rv.setLayoutManager(new LinearLayoutManager(
                        StreamingDynamicActivity.this, LinearLayoutManager.HORIZONTAL, false));
            }

            if (rv.getAdapter() != recentAdapter) {
                rv.setAdapter(recentAdapter);
            }

            recentInnerRecycler = rv;

            if (!holder.dpadListenerInstalled) {
                holder.dpadListenerInstalled = true;
                rv.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(@NonNull View child) {
                        // Inside the carousel, D-pad down jumps to the first grid item and up to
                        // the chips; left and right stay with the list.
                        child.setOnKeyListener((v, keyCode, event) -> {
                            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                lastFocusedRecentPosition = holder.recycler.getChildAdapterPosition(v);
                                focusCatalogFirstItem();
                                return true;
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                lastFocusedRecentPosition = holder.recycler.getChildAdapterPosition(v);
                                focusFiltersFirstItemOrSearch();
                                return true;
                            }
                            return false;
                        });
                    }
                    @Override
                    public void onChildViewDetachedFromWindow(@NonNull View child) {}
                });
            }
        }

    }

    /**
     * Spinner row shown during a load: no row while hidden, one row while visible.
     */
    private final class InlineProgressAdapter extends RecyclerView.Adapter<InlineProgressAdapter.Holder> {
        private boolean visible = false;
        InlineProgressAdapter() { setHasStableIds(true); }
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }
        @Override public long getItemId(int position) { return 1392508928L; }
        @Override public int getItemViewType(int position) { return 1003; }
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            FrameLayout frame = new FrameLayout(ctx);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_progress_margin_top);
            frame.setLayoutParams(rlp);
            ProgressBar pb = new ProgressBar(ctx);
            int size = res.getDimensionPixelSize(R.dimen.streaming_dynamic_progress_size);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            pb.setLayoutParams(lp);
            frame.addView(pb);
            return new Holder(frame);
        }
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {}
        @Override public int getItemCount() { return visible ? 1 : 0; }
        final class Holder extends RecyclerView.ViewHolder {
            Holder(@NonNull View itemView) { super(itemView); }
        }
    }

    /**
     * Footer row with a spinner and 'Carregando mais...' shown while a grid page is added.
     */
    private final class LoadingFooterAdapter extends RecyclerView.Adapter<LoadingFooterAdapter.Holder> {
        private boolean visible = false;
        LoadingFooterAdapter() { setHasStableIds(true); }
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }
        @Override public long getItemId(int position) { return 1409286144L; }
        @Override public int getItemViewType(int position) { return 1004; }
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            LinearLayout lin = new LinearLayout(ctx);
            lin.setOrientation(LinearLayout.HORIZONTAL);
            lin.setGravity(Gravity.CENTER);
            int p = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_padding);
            lin.setPadding(p, p, p, p);
            ProgressBar pb = new ProgressBar(ctx);
            int size = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_spinner_size);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(size, size);
            pb.setLayoutParams(lp1);

            TextView tv = new TextView(ctx);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.leftMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_text_margin_start);
            tv.setLayoutParams(lp2);
            tv.setTextColor(Color.parseColor("#B3FFFFFF"));
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.streaming_dynamic_loading_more_text_size));
            tv.setText("Carregando mais...");
            lin.addView(pb);
            lin.addView(tv);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lin.setLayoutParams(rlp);
            return new Holder(lin);
        }
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {}
        @Override public int getItemCount() { return visible ? 1 : 0; }
        final class Holder extends RecyclerView.ViewHolder {
            Holder(@NonNull View itemView) { super(itemView); }
        }
    }

    /**
     * Chip list for Filmes, Séries and Favoritos. It keeps its own selected position; a click
     * moves the highlight and passes the chip's label to the listener.
     */
    public static class FiltersAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        public interface OnClick { void onClick(String filter); }
        private final List<String> items;
        private int selectedPosition;
        private final int initialSelectedPosition;
        private final OnClick listener;

        public FiltersAdapter(List<String> items, int initialSelectedPosition, OnClick l) {
            this.items = items;
            this.initialSelectedPosition = initialSelectedPosition;
            this.selectedPosition = initialSelectedPosition;
            this.listener = l;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            TextView tv = new TextView(ctx);
            tv.setTextColor(0xFFFFFFFF);
            int hp = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_padding_horizontal);
            int vp = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_padding_vertical);
            tv.setPadding(hp, vp, hp, vp);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.streaming_dynamic_filter_text_size));
            tv.setBackgroundResource(R.drawable.bg_filter_chip_premium);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setClickable(true);
            com.dalnero.fusion.utils.TouchFocusUtils.setupFocus(tv);

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_item_margin_end),
                    0);
            tv.setLayoutParams(lp);
            return new FilterViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int pos) {
            String filter = items.get(pos);
            holder.text.setText(filter);

            // Icone conforme o filtro
            int iconRes = 0;
            // Icons exist only for the three known labels; any other label clears an icon left on
            // a recycled view.
            if (filter.equalsIgnoreCase("Filmes"))      iconRes = R.drawable.ic_premium_movies;
            else if (filter.equalsIgnoreCase("Séries")) iconRes = R.drawable.ic_premium_series;
            else if (filter.equalsIgnoreCase("Favoritos")) iconRes = R.drawable.ic_premium_favs;

            if (iconRes != 0) {
                Context ctx = holder.text.getContext();
                android.content.res.Resources res = ctx.getResources();

                android.graphics.drawable.Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, iconRes);

                if (icon != null) {
                    int sz = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_icon_size);
                    icon.setBounds(0, 0, sz, sz);

                    holder.text.setCompoundDrawables(icon, null, null, null);
                    holder.text.setCompoundDrawablePadding(
                            res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_icon_padding));
                } else {
                    holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Style depends on both selection and focus; the focus listener restyles using the
            // holder's current position.
            holder.text.setSelected(pos == selectedPosition);
            updateItemStyle(holder.text, pos == selectedPosition, holder.text.hasFocus());

            holder.text.setOnFocusChangeListener((v, hasFocus) -> {
                TextView tv = (TextView) v;
                updateItemStyle(tv, holder.getAdapterPosition() == selectedPosition, hasFocus);
            });

            View.OnClickListener clickAction = v -> {
                // Both the old and the new position are redrawn, so exactly one chip looks
                // selected.
                int prev = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(prev);
                notifyItemChanged(selectedPosition);
                listener.onClick(filter);
            };

            holder.text.setOnClickListener(clickAction);
            holder.itemView.setOnClickListener(clickAction);
        }

        /**
         * Focus wins over selection: focused text is black and bold, selected text white and bold,
         * other chips 70% white. The icon is tinted to the same color.
         */
        private void updateItemStyle(TextView tv, boolean isSelected, boolean hasFocus) {
            int color;
            if (hasFocus) {
                color = 0xFF000000; // Preto no foco
                tv.setTypeface(null, Typeface.BOLD);
            } else if (isSelected) {
                color = 0xFFFFFFFF; // Branco selecionado
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                color = Color.parseColor("#B3FFFFFF"); // Branco 70%
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setTextColor(color);

            // Aplica filtro de cor ao icone
            android.graphics.drawable.Drawable[] drawables = tv.getCompoundDrawables();
            if (drawables[0] != null) {
                drawables[0].setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    /**
     * The chip's root view is itself the TextView.
     */
    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        public FilterViewHolder(View v) {
            super(v);
            this.text = (TextView) v;
        }
    }

}
