/*
 * Shows the series catalog as a chip row of categories over a poster grid, read page by page from
 * the account's CatalogRepository, with per-category network fetches through XtreamCodesService
 * when a category has nothing stored. loadSeriesFromCache reads categories and counts on a single
 * background thread and publishes them on the UI thread; mostrarSeriesDaCategoria then resets
 * paging and calls requestSeriesPage, whose results are dropped when their generation, account,
 * label or search changed. loadMoreLock with queryGeneration guards paging state, and
 * focusGeneration voids stale D-pad focus restores. FragmentDataCache keeps an account-keyed
 * snapshot across view rebuilds, and AppPrefs holds a one-shot restart snapshot.
 */
package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.ui.ParentalControlDialog;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CatalogDimensDebug;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.DebugLogger;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Series catalog screen: a category chip row above a poster grid, with D-pad routing between
 * chips, grid posters, the search field and the toolbar.
 *
 * Fragment de Séries - exibe categorias e séries do Xtream Codes
 *
 * Lists the series catalog from the local Room store by category. Data is read on a background
 * thread and only published into the shared maps and adapters on the UI thread.
 *
 * Series listing screen: category selection, paginated loading of series pages,
 * and the empty, loading and ready states of the series grid.
 */
public class SeriesFragment extends Fragment implements FocusableFragment {
    /**
     * Writes a one-shot restart snapshot into AppPrefs: selected category, current page, first
     * visible grid position and the data manager's cache scope, with the pending flag set.
     * onCreateView reads it back only when there is no saved Bundle, no account switch is running
     * and the scope matches. apply() commits asynchronously, so the disk write lands later but
     * readers of the same preferences see the values at once. Every failure is logged and
     * swallowed, so a caller never sees an exception.
     */
    public void saveUiStateForRestart() {
        try {
            if (getContext() == null) return;
            // -1 is stored when the grid has no layout manager; on restore a negative value leaves
            // pendingRestoreScrollPosition at -1, which applyPendingRestoreScrollIfAny ignores.
            int first = -1;
            if (layoutManagerSeries != null) first = layoutManagerSeries.findFirstVisibleItemPosition();
            String scope = null;
            // A failing scope lookup leaves scope null; onCreateView treats a null or empty saved
            // scope as matching any account, so such a snapshot restores under whatever account is
            // active.
            try {
                XtreamDataManager dm = XtreamDataManager.getInstance(getContext().getApplicationContext());
                if (dm != null) scope = dm.getCurrentCacheScope();
            } catch (Exception ignored) {}
            // The application context is used so the write does not depend on this fragment
            // staying attached once the check above has passed.
            getContext().getApplicationContext().getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PENDING_RESTORE, true)
                    .putString(KEY_RESTORE_CATEGORIA, categoriaSelecionada)
                    .putInt(KEY_RESTORE_PAGE, currentPage)
                    .putInt(KEY_RESTORE_SCROLL, first)
                    .putString(KEY_RESTORE_SCOPE, scope)
                    .apply();
            Log.d("SeriesFragment", "✅ Estado salvo para restart: categoria=" + categoriaSelecionada + ", page=" + currentPage + ", scroll=" + first + ", scope=" + scope);
        } catch (Exception e) {
            Log.w("SeriesFragment", "Falha ao salvar estado para restart: " + e.getMessage());
        }
    }

    /**
     * Drops any restart snapshot by clearing the flag and removing the four value keys, the same
     * cleanup onCreateView performs after consuming a snapshot. Being static it can run without a
     * live fragment; a null context does nothing and errors are swallowed.
     */
    public static void clearPendingRestartState(android.content.Context context) {
        if (context == null) return;
        try {
            context.getApplicationContext().getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PENDING_RESTORE, false)
                    .remove(KEY_RESTORE_CATEGORIA)
                    .remove(KEY_RESTORE_PAGE)
                    .remove(KEY_RESTORE_SCROLL)
                    .remove(KEY_RESTORE_SCOPE)
                    .apply();
        } catch (Exception ignored) {}
    }

    // Aplica o scroll pendente salvo na restauração
    private void applyPendingRestoreScrollIfAny() {
        // The saved position is consumed once: it is reset to -1 before the view checks, so a call
        // made while the grid views are absent discards the position instead of keeping it for a
        // later attempt.
        if (pendingRestoreScrollPosition < 0) return;
        final int pos = pendingRestoreScrollPosition;
        pendingRestoreScrollPosition = -1; // limpar antes de usar
        if (recyclerViewSeries == null || layoutManagerSeries == null) return;
        // Posting defers the scroll until after the adapter update queued in the same pass has
        // been laid out; scrolling first would target positions the grid does not yet hold.
        recyclerViewSeries.post(() -> {
            try {
                layoutManagerSeries.scrollToPosition(pos);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Limpa o cache estático de dados.
     */
    public static void clearStaticCache() {
        // FragmentDataCache is static, so this wipes the snapshot for every instance of the
        // screen; the next onCreateView then skips the fast restore and falls to in-memory data or
        // loadSeriesFromCache.
        FragmentDataCache.clear();
    }

    /**
     * Only forwards to super; views, executors and listeners are set up in onCreateView because
     * several of them are released in onDestroyView and must be rebuilt with each new view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One second, the same spacing onScrolled applies with a literal between checkAndLoadMore
     * calls.
     */
    private static final long CHECK_THROTTLE_MS = 1000;
    // Flag para evitar rebinds durante navegação para detalhes
    private boolean navegandoParaDetalhes = false;

    private static final int MAX_FOCUS_RETRY_ATTEMPTS = 2;
    /**
     * Half a second; scheduleCoalescedSyncUi waits this long, as a literal, so a burst of sync
     * broadcasts yields one counter refresh and one repository reload.
     */
    private static final long SYNC_UI_COALESCE_MS = 500L;
    /**
     * Two seconds; the sync receiver ignores any broadcast arriving within this window of the last
     * accepted one, measured on the elapsedRealtime clock.
     */
    private static final long SYNC_REFRESH_THROTTLE_MS = 2000L;

    /**
     * Zero: scheduleCategorySwitch runs the switch synchronously on the caller's thread with no
     * delay.
     */
    private static final long CATEGORY_SWITCH_DEBOUNCE_MS = 0L;
    private static final int MIN_CATEGORY_ROWS_TO_PAINT = 3;
    private static final int SERIES_BOOTSTRAP_ITEMS = 50;
    private static final int TODOS_FIRST_PAINT_ITEMS = 24;
    private static final int THRESHOLD_ITEMS_REMAINING = 20;
    /**
     * Rows requested per repository page. onSeriesPageResult keeps hasMoreItems true only when a
     * page returns exactly this many, so a page of 29 ends paging for the current query.
     */
    private static final int PAGE_SIZE = 30;
    private static final int ITEMS_PER_PAGE = 60;
    private static final long MAX_CATEGORY_ROWS_WAIT_MS = 1200L;
    private static final int MIN_CATEGORY_DELTA_FOR_REPAINT = 3;

    /**
     * 24 is also the literal used by shouldCompleteCategoryOnDemand and
     * tryLoadCategorySeriesOnDemand: a category already synced by the background sync with at
     * least this many local items is not fetched again on demand.
     */
    private static final int MIN_READY_ITEMS_PER_CATEGORY = 24;
    /**
     * Per-category status kept in seriesCategoryUiStates: COLD means nothing known, READY means
     * items exist, LOADING_CATEGORY covers a running or rate-limit-deferred fetch, EMPTY_CONFIRMED
     * means a completed fetch returned zero, and ERROR means the last fetch failed and may be
     * retried. Only LOADING_CATEGORY yields a chip status label.
     */
    private enum CategoryUiState { COLD, READY, LOADING_CATEGORY, EMPTY_CONFIRMED, ERROR }

    // Intervalo mínimo entre tentativas on-demand da mesma categoria
    private static final long CATEGORY_ON_DEMAND_COOLDOWN_MS = 2_500L;
    private volatile long lastEmptyCategoryReloadMs = 0L;

    /**
     * These keys must match the literal strings onCreateView uses when it reads the restart
     * snapshot back, since that code spells them out instead of using the constants.
     */
    private static final String PREFS_APP = "AppPrefs";
    private static final String KEY_PENDING_RESTORE = "pending_restore_series";
    private static final String KEY_RESTORE_CATEGORIA = "restore_series_categoria";
    private static final String KEY_RESTORE_PAGE = "restore_series_page";
    private static final String KEY_RESTORE_SCROLL = "restore_series_scroll";
    private static final String KEY_RESTORE_SCOPE = "restore_series_scope";
    private static final String TAG_CAT = "CatSwitch-Series";

    /**
     * Chip adapter for the horizontal category row; onDestroyView nulls it unless the screen is
     * leaving for a details activity.
     */
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private GridLayoutManager layoutManagerSeries;
    // Scroll pendente de restauração
    private int pendingRestoreScrollPosition = -1;
    // Cache por categoria
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>(); // Todas as séries
    /**
     * Rebuilt by mostrarRecentesSeries from watch history each time the "Recentes" chip is shown.
     */
    private List<ContentItem> recentesSeries = new ArrayList<>();
    private List<ContentItem> seriesFiltradas = new ArrayList<>();

    // Cache da lista filtrada de todasSeries para "Todos"
    private boolean todasSeriesCacheado = false;
    /**
     * Memo for getTodasSeriesFiltradasCached: the filtered result is reused while the source is
     * the same list object with the same size as recorded here. loadSeriesFromCache seeds all
     * three with todasSeries itself, marking it as already filtered.
     */
    private List<ContentItem> cachedTodasSeriesFiltradas = null;
    private List<ContentItem> cachedTodasSeriesFonteRef = null;
    private int cachedTodasSeriesFonteSize = -1;
    // Geração do build assíncrono de categorização — invalida resultados obsoletos
    private volatile int todosBuildGeneration = 0;
    // Lista de categorias já inicializada pelo menos uma vez
    private volatile boolean categoryListInitialized = false;
    // Última contagem conhecida de séries no banco
    private volatile int knownDbTotalSeries = 0;
    private volatile String categoriaSelecionada = null;
    /**
     * Current search text; onTextChanged stores it trimmed and filtrarSeries lowercases it. A
     * non-empty value makes mostrarSeriesDaCategoria search instead of plain paging.
     */
    private String queryBusca = "";
    /**
     * Maps normalizeCategoryLookupKey(category name) to the category id used by repository and
     * service queries. tryLoadSeriesFromRoom clears and refills it from stored categories;
     * warmSeriesCategoryIdMap only adds entries from the service.
     */
    private final Map<String, String> seriesCategoryIdsByName = new ConcurrentHashMap<>();
    /**
     * Category names in repository order. It is a synchronized list, so code iterating it takes
     * the list's own lock, as the loops in this file do.
     */
    private final List<String> roomSeriesCategoryNames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Category ids with an on-demand fetch running. tryLoadCategorySeriesOnDemand claims an id
     * with add() and both callbacks remove it; a non-empty set also raises the priority flag
     * passed to CatalogSyncManager.
     */
    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    /**
     * Categorias cuja busca já foi concluída.
     */
    private final Set<String> seriesCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    /**
     * Last attempt time per key, in wall-clock milliseconds. Two key spaces share it: a bare
     * category id throttles on-demand fetches to one per 2.5 s, and "room_" plus the id throttles
     * repository rechecks in mostrarSeriesDaCategoria to one per 5 s.
     */
    private final Map<String, Long> seriesCategoryLastAttemptMs = Collections.synchronizedMap(new HashMap<>());
    /** Estado de UI por categoria. */
    private final Map<String, CategoryUiState> seriesCategoryUiStates = Collections.synchronizedMap(new HashMap<>());
    /** Última contagem conhecida por categoria. */
    private final Map<String, Integer> seriesCategoryLastKnownCounts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Categorias com carregamento on-demand pendente.
     */
    private final Map<String, String> pendingSeriesOnDemandCategoryNames =
            new ConcurrentHashMap<>();
    /**
     * Whether this screen holds CatalogSyncManager's interactive catalog gate while an on-demand
     * fetch waits out a rate-limit cooldown, and for which account;
     * releaseSeriesCooldownInteractiveGateIfHeld resets both.
     */
    private volatile boolean seriesCooldownInteractiveGateHeld = false;
    private volatile String seriesCooldownInteractiveGateAccountKey = null;

    /**
     * 400 ms, the delay scheduleRenderAllCategoryRows uses as a literal to merge repeated render
     * requests.
     */
    private static final long CATEGORY_ROWS_RENDER_DEBOUNCE_MS = 400L;
    /**
     * Same title and cap as the literals "Recentes" and 30 used by the chip builders and
     * buildRecentSeriesList.
     */
    private static final String RECENT_CATEGORY_TITLE = "Recentes";
    private static final int RECENT_MAX_ITEMS = 30;

    private RecyclerView recyclerViewSeries;
    private RecyclerView recyclerViewCategorias;
    private TextView tvCategoriaSelecionada;
    private TextView totalSeries;
    private EditText etSearchSeries;
    private TextView tvNoContent;
    private View loadingView;
    /**
     * Container for the empty state; onCreateView looks up tv_no_content inside it directly, so
     * the layout must provide fl_empty.
     */
    private View emptyView;

    private GCOptimizer gcOptimizer;

    // Optimized components
    private SearchDebouncer searchDebouncer;
    private RequestOptions glideOptions;
    /**
     * Single-threaded, so repository reads, counter recounts and page requests run one at a time
     * in submission order. onDestroyView stops it with shutdownNow and executeInBackground
     * recreates it when needed.
     */
    private ExecutorService backgroundExecutor;
    /**
     * Created in onCreateView and shut down in onDestroy.
     */
    private ExecutorService categorizationExecutor;
    private final Object categorizationLock = new Object();
    private volatile boolean isHydratingSeries = false;
    /**
     * Keeps triggerPostRestoreSeriesHydration to one refresh at a time; both flags are cleared on
     * every exit of its callbacks.
     */
    private volatile boolean postRestoreSeriesHydrationRequested = false;
    private ReflectionCache reflectionCache;
    /**
     * Handles for posted work, kept so it can be cancelled with removeCallbacks: a newer request
     * replaces the older one instead of both running, and onDestroyView drops whatever is still
     * queued.
     */
    private Runnable pendingSyncUiRunnable;
    private Runnable pendingCategorySwitchRunnable;
    private Runnable pendingRenderCategoryRowsRunnable;
    private Runnable resumeGlideRunnable;
    /**
     * Hooks of the single pending focus restore: a global-layout listener waiting for the grid to
     * lay out, or a posted attempt. clearPendingSeriesFocusHooks removes both.
     */
    @Nullable private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;
    @Nullable private Runnable pendingFocusRestoreRunnable = null;
    /**
     * Registered once per view in onCreateView and set back to null when unregistered, which lets
     * registerSyncReceiver run again for the next view.
     */
    private BroadcastReceiver syncCompleteReceiver;
    /**
     * Account, label and search the current pagination query was started with, written under
     * loadMoreLock. shouldDiscardSeriesPaginationResult compares a returning page against them.
     */
    private String currentAccountKeySnapshot;
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;

    // State
    private int currentPage = 0;
    // Offset da paginação
    private int currentOffset = 0;
    /**
     * Set with isLoadingPage when a page request starts and cleared with it; it also suppresses
     * grid focus recovery and, in mostrarSeriesDaCategoria, defers showing the empty state.
     */
    private volatile boolean isLoadingMore = false;
    /**
     * Claimed under loadMoreLock by requestSeriesPage; while true, further page requests return at
     * once.
     */
    private volatile boolean isLoadingPage = false; // Evita carregamentos de página duplicados
    /**
     * False once a page returns fewer than PAGE_SIZE items, or for lists with no paging such as
     * "Recentes" and a confirmed-empty category; checkAndLoadMore and requestSeriesPage stop then.
     */
    private boolean hasMoreItems = true;
    /**
     * Category id passed to repository queries; null pages the whole series domain.
     */
    private String selectedCategoryId = null;
    /**
     * Search text of the active pagination query, never null; an empty value selects the
     * non-search repository queries.
     */
    private String currentSearch = ""; // string vazia em vez de null
    /**
     * Bumped by resetSeriesPaginationState; each page request carries the value it saw, and its
     * result is discarded if the counter has moved on meanwhile.
     */
    private long queryGeneration = 0;

    // IDs já carregados, para evitar itens duplicados no grid
    private final Set<String> loadedIds = new LinkedHashSet<>();
    // Lock para o carregamento de mais itens
    private final Object loadMoreLock = new Object();

    // Lista exibida no grid
    private List<ContentItem> displayedSeries = new ArrayList<>();

    /**
     * Reset to zero alongside the other paging fields whenever a category or query starts.
     */
    private long lastLoadTime = 0;
    /**
     * True once any load path has published series into the maps; guards several reload decisions
     * and the sync receiver's first-paint check.
     */
    private boolean dataLoaded = false;
    /**
     * elapsedRealtime of the last sync broadcast that was acted on; with lastSyncRefreshItemCount
     * it throttles refreshes.
     */
    private long lastSyncRefreshMs = 0L;
    /**
     * Counter behind nextClickTraceId, tying together the log lines of one poster click.
     */
    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;
    /**
     * items_count of the last accepted sync broadcast; once the grid shows data a later broadcast
     * must report at least 15% more items to trigger another refresh.
     */
    private int lastSyncRefreshItemCount = 0;
    /**
     * Reset by resetCatalogRenderState whenever the category map is rebuilt.
     */
    private long firstCategoryRowsPaintWaitMs = 0;
    private int lastRenderedCategoryRowCount = -1;
    // True quando a categoria foi populada via cache incremental
    private boolean cacheLoadIncremental = false;
    /**
     * Wall-clock time of the last checkAndLoadMore call from onScrolled, used for its one-second
     * spacing.
     */
    private long lastCheckTime = 0L;
    /**
     * The grid update posted by updateAdapterSafely; cancelled whenever pagination resets so an
     * old list cannot overwrite a new category's grid.
     */
    private Runnable pendingUpdateRunnable = null;
    /**
     * Set by beginCategoryTransition and cleared by finishCategoryTransition. While true,
     * showLoading(false) is ignored, grid focus recovery does nothing, and repeat clicks on the
     * selected category are not treated as duplicates.
     */
    private volatile boolean categoryTransitionInProgress = false;

    /**
     * Moves D-pad focus back to the chip of categoryTitle after a category change, since
     * rebuilding or reselecting the chip list can drop focus. It acts only in control mode and
     * posts to the chip row so it runs after pending adapter updates; inside the post it checks
     * again that the fragment is added, visible and resumed, and gives up silently when the title
     * has no chip.
     */
    private void keepFocusOnSelectedCategory(String categoryTitle) {
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        Context context = getContext();
        if (context == null || !TouchFocusUtils.isControlMode(context)) return;

        recyclerViewCategorias.post(() -> {
            try {
                if (!isAdded() || !isVisible() || !isResumed()) return;
                int position = findCategoryPosition(categoryTitle);
                if (position < 0) return;
                recyclerViewCategorias.scrollToPosition(position);
                requestFocusAtPosition(recyclerViewCategorias, position, MAX_FOCUS_RETRY_ATTEMPTS);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Focus goes to the card container inside a grid item, the view TouchFocusUtils prepares for
     * clicks; an item layout without that container falls back to its root.
     */
    private static View resolveSeriesGridFocusTarget(View itemRoot) {
        if (itemRoot == null) return null;
        View container = itemRoot.findViewById(R.id.layout_card_container);
        return container != null ? container : itemRoot;
    }

    /**
     * Decides how the grid recycler itself takes part in focus. When touch mode disables focus,
     * the recycler is made unfocusable and its listener removed; otherwise, whenever the recycler
     * itself gains focus, focus is pushed to a poster at once and again after a post. It also
     * installs the D-pad key listener. setOn…Listener replaces any earlier listener, so repeated
     * calls from setFragmentInteractionEnabled(true) and onForcedControlModeActivated do not stack
     * handlers.
     */
    private void configureSeriesGridRecyclerNativeFocusBridge() {
        if (recyclerViewSeries == null) return;

        Context context = getContext();
        if (context != null && TouchFocusUtils.shouldDisableFocusForTouch(context)) {
            recyclerViewSeries.setFocusable(false);
            recyclerViewSeries.setFocusableInTouchMode(false);
            recyclerViewSeries.setOnFocusChangeListener(null);
            // Returning here also leaves no key listener on the recycler, so D-pad routing in
            // touch mode is left to the framework.
            return;
        }

        TouchFocusUtils.setupFocus(recyclerViewSeries);
        recyclerViewSeries.setDefaultFocusHighlightEnabled(false);
        recyclerViewSeries.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        recyclerViewSeries.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus || recyclerViewSeries == null) return;
            transferFocusToSeriesGridPoster();
            // The second pass after the post covers the case where no poster was laid out when
            // focus arrived and focus still sits on the bare recycler.
            recyclerViewSeries.post(() -> {
                if (!isAdded() || recyclerViewSeries == null) return;
                View focused = recyclerViewSeries.findFocus();
                if (focused == null || focused == recyclerViewSeries) {
                    transferFocusToSeriesGridPoster();
                }
            });
        });
        recyclerViewSeries.setOnKeyListener((v, keyCode, event) -> handleSeriesGridDpadKey(keyCode, event));
        refreshVisibleSeriesGridCardsForControlMode();
    }

    /**
     * Installed once per instance, guarded by seriesGridFocusRecoveryInstalled. Each attached
     * child gets its card prepared for click focus, and child attachment, adapter inserts and
     * changes all try to move focus from the bare recycler to a poster. The data observer is
     * registered only when adapterSeries exists at install time, which is why onCreateView calls
     * this after setting the adapter.
     */
    private void installSeriesGridFocusRecovery() {
        if (seriesGridFocusRecoveryInstalled || recyclerViewSeries == null) return;
        seriesGridFocusRecoveryInstalled = true;

        recyclerViewSeries.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                prepareSeriesGridCard(view);
                recoverSeriesGridFocusIfRecyclerOwnsFocus("child_attached");
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        if (adapterSeries != null) {
            adapterSeries.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    recoverSeriesGridFocusIfRecyclerOwnsFocus("adapter_changed");
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    recoverSeriesGridFocusIfRecyclerOwnsFocus("adapter_inserted");
                }
            });
        }
    }

    /**
     * Sets up click-and-focus handling on the card container of a newly attached grid item;
     * recycled views pass through here again on each attach.
     */
    private void prepareSeriesGridCard(View itemRoot) {
        if (itemRoot == null || getContext() == null) return;
        View target = resolveSeriesGridFocusTarget(itemRoot);
        if (target != null) {
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }
    }

    /**
     * Focus moves to a poster only when the activity's current focus is the grid recycler itself,
     * not one of its posters; a category switch or load in progress blocks it because the item
     * list is about to change. Focus is checked again inside the post since it may have moved
     * meanwhile. The reason is only logged.
     */
    private void recoverSeriesGridFocusIfRecyclerOwnsFocus(String reason) {
        if (recyclerViewSeries == null || getActivity() == null) return;
        if (categoryTransitionInProgress || isLoadingMore) return;

        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != recyclerViewSeries) return;

        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null || getActivity() == null) return;
            if (getActivity().getCurrentFocus() != recyclerViewSeries) return;
            Log.d("SeriesFragment", "FOCUS_RECOVER_GRID reason=" + reason);
            transferFocusToSeriesGridPoster();
        });
    }

    /**
     * Installs focus trackers for the grid, chip row, search field and toolbar views when
     * CatalogNavDebug is enabled, and logs screen dimensions when CatalogDimensDebug is enabled;
     * with both off it does nothing.
     */
    private void installCatalogNavDebug(View root) {
        if (CatalogDimensDebug.isEnabled() && getContext() != null) {
            CatalogDimensDebug.log(getContext(), "SERIES");
        }
        if (!CatalogNavDebug.isEnabled() || root == null) return;

        int gridItems = adapterSeries != null ? adapterSeries.getItemCount() : 0;
        int chips = adapterCategorias != null ? adapterCategorias.getItemCount() : 0;
        CatalogNavDebug.state("SERIES", "install trackers category=" + categoriaSelecionada
                + " gridItems=" + gridItems + " chips=" + chips);
        CatalogNavDebug.trackFocus("SERIES", "rv_grid", recyclerViewSeries);
        CatalogNavDebug.trackFocus("SERIES", "rv_cat", recyclerViewCategorias);
        if (etSearchSeries != null) {
            CatalogNavDebug.trackFocus("SERIES", "et_search_series", etSearchSeries);
        }
        View favoritos = root.findViewById(R.id.btn_sidebar_favoritos);
        if (favoritos != null) {
            CatalogNavDebug.trackFocus("SERIES", "btn_sidebar_favoritos", favoritos);
        }
        View search = root.findViewById(R.id.iv_search);
        if (search != null) {
            CatalogNavDebug.trackFocus("SERIES", "iv_search", search);
        }
        View top = root.findViewById(R.id.rl_top);
        if (top != null) {
            CatalogNavDebug.trackFocus("SERIES", "rl_top", top);
        }
    }

    // Estados para gestão de foco
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private boolean seriesGridFocusRecoveryInstalled = false;

    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = RecyclerView.NO_POSITION;
    private boolean pendingFocusRestorePreferGrid = false;
    private boolean focusFirstGridOnNextContentReady = false;

    /**
     * Key handler of the grid recycler; true consumes the key and false leaves the move to
     * Android's focus search. Only ACTION_DOWN is handled. With focus on the bare recycler, LEFT
     * goes to the selected chip when chips exist and the other arrows move focus to a poster. With
     * a poster focused, UP from the first row, or from any row while position 0 is visible, goes
     * to the chips or else the search field; LEFT from the first column goes to the chips.
     */
    private boolean handleSeriesGridDpadKey(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || recyclerViewSeries == null) return false;

        View focused = recyclerViewSeries.findFocus();
        boolean bareRecycler = (focused == null || focused == recyclerViewSeries);
        if (bareRecycler) {
            // LEFT from the bare recycler with no chips is not consumed below, so it falls back to
            // the default focus search.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && recyclerViewCategorias != null
                    && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("bare_grid_rv_DPAD_LEFT");
                CatalogNavDebug.keyResult("SERIES", "grid_rv", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                transferFocusToSeriesGridPoster();
                CatalogNavDebug.keyResult("SERIES", "grid_rv", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                CatalogNavDebug.key("SERIES", "grid_rv", recyclerViewSeries, keyCode, false,
                        "bare_no_categories");
                return false;
            }
        }

        // Example with spanCount 5: position 3 is in the first row and goes up to the chips;
        // position 7 goes up too only while position 0 is still visible, otherwise normal grid
        // navigation applies.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View focusedCard = recyclerViewSeries.getFocusedChild();
            if (focusedCard != null) {
                int pos = recyclerViewSeries.getChildAdapterPosition(focusedCard);
                if (pos == RecyclerView.NO_POSITION) return false;
                int spanCount = layoutManagerSeries != null ? layoutManagerSeries.getSpanCount() : 1;
                boolean visibleTopRow = false;
                if (pos >= spanCount && layoutManagerSeries != null) {
                    visibleTopRow = layoutManagerSeries.findFirstVisibleItemPosition() == 0;
                }
                if (pos < spanCount || visibleTopRow) {
                    if (recyclerViewCategorias != null && adapterCategorias != null
                            && adapterCategorias.getItemCount() > 0) {
                        focusSelectedCategorySafe("DPAD_UP_back_to_categories");
                        CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true,
                                getActivity() != null ? getActivity().getCurrentFocus() : null);
                        return true;
                    }
                    // Without chips the search field is tried next; if it is hidden or refuses
                    // focus the key falls through unconsumed.
                    if (etSearchSeries != null && etSearchSeries.getVisibility() == View.VISIBLE
                            && etSearchSeries.requestFocus()) {
                        CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true, etSearchSeries);
                        return true;
                    }
                }
            }
            CatalogNavDebug.key("SERIES", "grid_poster",
                    focused != null ? focused : recyclerViewSeries, keyCode, false,
                    "DPAD_UP_not_first_row");
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View focusedCard = recyclerViewSeries.getFocusedChild();
            if (focusedCard == null || layoutManagerSeries == null) return false;
            int pos = recyclerViewSeries.getChildAdapterPosition(focusedCard);
            if (pos == RecyclerView.NO_POSITION) return false;
            // A position divisible by spanCount is in the first column: with 5 columns positions
            // 0, 5 and 10 move to the chips, while position 6 moves left inside the grid.
            if (pos % layoutManagerSeries.getSpanCount() == 0
                    && recyclerViewCategorias != null && adapterCategorias != null
                    && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("DPAD_LEFT_first_column_to_categories");
                CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
        }
        CatalogNavDebug.key("SERIES", "grid_poster",
                focused != null ? focused : recyclerViewSeries, keyCode, false, null);
        return false;
    }

    /**
     * Requests focus on the card container of itemView and reports whether the activity's focus
     * actually ended up there; the outcome is also sent to the navigation debug log.
     */
    private boolean requestSeriesGridCardFocus(View itemView) {
        View target = resolveSeriesGridFocusTarget(itemView);
        boolean ok = target != null && requestFocusIfReady(target);
        CatalogNavDebug.focus("SERIES", "grid_card", "requestSeriesGridCardFocus", target, ok);
        return ok;
    }

    /**
     * True when the item's card container is attached, shown, focusable and enabled; no focus is
     * requested.
     */
    private boolean isSeriesGridCardFocusReady(View itemView) {
        return isViewReadyForFocus(resolveSeriesGridFocusTarget(itemView));
    }

    /**
     * Fallback when the first visible poster could not take focus directly: scrolls to it and,
     * after the post, tries the laid-out view first and the view holder second. A negative first
     * position is clamped to 0. There is no further retry after this post.
     */
    private void requestSeriesGridFocusPreferCard() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) return;
        if (adapterSeries.getItemCount() <= 0) return;
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        final int targetPos = Math.max(0, first);
        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            View itemView = layoutManagerSeries.findViewByPosition(targetPos);
            if (itemView != null && requestSeriesGridCardFocus(itemView)) return;
            RecyclerView.ViewHolder holder =
                    recyclerViewSeries.findViewHolderForAdapterPosition(targetPos);
            if (holder != null) {
                requestSeriesGridCardFocus(holder.itemView);
            }
        });
    }

    /**
     * Returns the card container of the first visible grid item without scrolling or requesting
     * focus, or null when the grid is empty or that item has no view yet.
     */
    private View findFirstVisibleSeriesGridCardFocusTarget() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) {
            return null;
        }
        if (adapterSeries.getItemCount() <= 0) return null;
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        View itemView = layoutManagerSeries.findViewByPosition(first);
        return itemView == null ? null : resolveSeriesGridFocusTarget(itemView);
    }

    /**
     * Moves focus to the first visible poster, or position 0 when nothing is visible yet. If the
     * direct attempt fails the grid is scrolled there and one more attempt is posted; since a
     * failed attempt also queues requestSeriesGridFocusPreferCard, a miss can lead to two posted
     * retries.
     */
    private void transferFocusToSeriesGridPoster() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) return;
        if (adapterSeries.getItemCount() == 0) {
            CatalogNavDebug.action("SERIES", "grid", "transferFocusToPoster", "grid_empty");
            return;
        }
        CatalogNavDebug.action("SERIES", "grid", "transferFocusToPoster",
                "items=" + adapterSeries.getItemCount());

        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        final int targetPos = Math.max(0, first);
        if (tryRequestSeriesPosterAtPosition(targetPos)) {
            return;
        }

        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null || layoutManagerSeries == null) return;
            tryRequestSeriesPosterAtPosition(targetPos);
        });
    }

    /**
     * Tries the laid-out view at pos, then the bound view holder, and returns true only if focus
     * really landed on its card container. On a miss it schedules
     * requestSeriesGridFocusPreferCard, which targets the first visible item rather than pos, and
     * returns false.
     */
    private boolean tryRequestSeriesPosterAtPosition(int pos) {
        if (recyclerViewSeries == null || layoutManagerSeries == null) return false;
        View itemView = layoutManagerSeries.findViewByPosition(pos);
        if (itemView != null && requestSeriesGridCardFocus(itemView)) {
            return true;
        }
        RecyclerView.ViewHolder holder =
                recyclerViewSeries.findViewHolderForAdapterPosition(pos);
        if (holder != null && holder.itemView != null
                && requestSeriesGridCardFocus(holder.itemView)) {
            return true;
        }
        requestSeriesGridFocusPreferCard();
        return false;
    }

    /**
     * Moves focus from the toolbar or chip row down into the grid's first row, keeping roughly the
     * same column. It returns true once a retry is scheduled, before focus has actually moved.
     */
    private boolean focusSeriesGridPosterFromToolbar(int categoryIndex) {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) {
            return false;
        }
        if (adapterSeries.getItemCount() <= 0) return false;

        prepareCatalogPostersForDpad();
        // The column is the chip index modulo the span, clamped to the last item: with span 5,
        // chip index 7 targets column 2, and if the grid holds only 2 items position 1 is used.
        int spanCount = Math.max(1, layoutManagerSeries.getSpanCount());
        int column = Math.max(0, categoryIndex % spanCount);
        int targetPos = Math.min(column, adapterSeries.getItemCount() - 1);

        if (tryRequestSeriesPosterAtPosition(targetPos)) {
            CatalogNavDebug.focus("SERIES", "toolbar", "DPAD_DOWN_poster",
                    getActivity() != null ? getActivity().getCurrentFocus() : null,
                    isCatalogPosterFocused());
            return isCatalogPosterFocused();
        }

        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null) return;
            tryRequestSeriesPosterAtPosition(targetPos);
        });
        return true;
    }

    /**
     * Chooses the grid column a DOWN key from the toolbar lands in. The favourites button maps to
     * 1, a focused chip maps to its adapter position, reduced modulo the span later, and anything
     * else, including no focus, maps to 0. Only chips currently attached are checked.
     */
    private int resolveToolbarColumnIndexForPosterFocus() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        View focused = activity.getCurrentFocus();
        if (focused == null) return 0;
        if (focused.getId() == R.id.btn_sidebar_favoritos) {
            return 1;
        }
        if (recyclerViewCategorias != null) {
            for (int i = 0; i < recyclerViewCategorias.getChildCount(); i++) {
                View child = recyclerViewCategorias.getChildAt(i);
                if (child == null) continue;
                if (child == focused || isViewInsideCatalogChip(child, focused)) {
                    int pos = recyclerViewCategorias.getChildAdapterPosition(child);
                    if (pos != RecyclerView.NO_POSITION) {
                        return pos;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Walks up the parent chain from focused to see whether it is chip or lies inside it; a parent
     * that is not a View ends the walk with false.
     */
    private static boolean isViewInsideCatalogChip(View chip, View focused) {
        View node = focused;
        while (node != null) {
            if (node == chip) return true;
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Entry point for the toolbar DOWN key: picks the column from the current focus and moves
     * focus into the grid. It reports success when a move was scheduled or a poster already holds
     * focus, and does nothing unless the fragment is added, visible and resumed.
     */
    @Override
    public boolean requestPosterFocusFromToolbarDpad() {
        if (!isAdded() || !isVisible() || !isResumed()) return false;
        int column = resolveToolbarColumnIndexForPosterFocus();
        boolean ok = focusSeriesGridPosterFromToolbar(column);
        CatalogNavDebug.action("SERIES", "fragment", "requestPosterFocusFromToolbarDpad",
                "column=" + column + " ok=" + ok + " posterFocused=" + isCatalogPosterFocused());
        return ok || isCatalogPosterFocused();
    }

    /**
     * requireContext() throws if the fragment is not attached, so this may only run while it is;
     * in touch mode it does nothing.
     */
    private void focusFirstVisibleSerie() {
        if (!TouchFocusUtils.isControlMode(requireContext())) return;
        transferFocusToSeriesGridPoster();
    }

    /**
     * Delegates the adult check of a category name to AdultContentPolicy.
     */
    private boolean isAdultCategory(String categoryName) {
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    /**
     * Orders chips and returns a new list. Without an API order both groups are sorted in place by
     * lowercased title, adult chips after the rest. With an order, titles are placed by exact
     * match, normal chips checked before adult ones; unmatched chips follow, sorted
     * case-insensitively, normal then adult. Finally priority categories move to the front,
     * keeping the relative order of both groups. Example: order [B, A], normal {A, B, C}, adult
     * {X} gives B, A, C, X.
     */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> allCategories,
            List<ContentItem> adultCategories,
            List<String> apiOrder) {

        if (apiOrder == null || apiOrder.isEmpty()) {
            Collections.sort(allCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });

            Collections.sort(adultCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });

            List<ContentItem> orderedCategories = new ArrayList<>();
            orderedCategories.addAll(allCategories);
            orderedCategories.addAll(adultCategories);

            // Priority categories first, keeping the relative order of both groups
            List<ContentItem> priorityCategories = new ArrayList<>();
            List<ContentItem> otherCategories = new ArrayList<>();
            for (ContentItem item : orderedCategories) {
                if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                    priorityCategories.add(item);
                    continue;
                }
                otherCategories.add(item);
            }
            priorityCategories.addAll(otherCategories);
            return priorityCategories;
        }
        
        // Keyed by exact title, so of two chips with the same title only the one put last
        // survives, and a name listed twice in the order is placed once because its entry is
        // removed on first use.
        Map<String, ContentItem> categoryMap = new HashMap<>();
        for (ContentItem item : allCategories) {
            categoryMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        
        Map<String, ContentItem> adultCategoryMap = new HashMap<>();
        for (ContentItem item : adultCategories) {
            adultCategoryMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedCategories = new ArrayList<>();
        
        // An adult category that appears in the API order takes its position there, among the
        // normal ones, instead of going to the end.
        for (String orderedCategoryName : apiOrder) {
            ContentItem item = categoryMap.remove(orderedCategoryName);
            if (item != null) {
                orderedCategories.add(item);
                continue;
            }
            ContentItem adultItem = adultCategoryMap.remove(orderedCategoryName);
            if (adultItem != null) {
                orderedCategories.add(adultItem);
            }
        }

        List<ContentItem> remainingItems = new ArrayList<>(categoryMap.values());
        List<ContentItem> remainingAdults = new ArrayList<>(adultCategoryMap.values());
        
        Collections.sort(remainingItems, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        Collections.sort(remainingAdults, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        
        orderedCategories.addAll(remainingItems);
        orderedCategories.addAll(remainingAdults);

        // Priority categories first, keeping the relative order of both groups
        List<ContentItem> priorityCategories = new ArrayList<>();
        List<ContentItem> otherCategories = new ArrayList<>();
        for (ContentItem item : orderedCategories) {
            if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                priorityCategories.add(item);
                continue;
            }
            otherCategories.add(item);
        }
        priorityCategories.addAll(otherCategories);
        return priorityCategories;
    }
    
    /**
     * Per-item adult check from AdultContentPolicy; the same rule decides which items stay out of
     * todasSeries, Recentes and persisted on-demand results.
     */
    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }

    /**
     * Builds the view, wires every listener and posts the first data load. State comes from the
     * saved Bundle when the screen is recreated, otherwise from a matching restart snapshot in
     * AppPrefs. Executors and Glide options are created here because onDestroyView shuts the
     * executor down, and the posted block picks the fastest data source available: the static
     * cache, then data still in memory, then the repository.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        DebugLogger.i("SeriesFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_series, container, false);
        
        // Restaurar estado salvo (ex.: tela rotacionada)
        if (savedInstanceState != null) {
            // A rotation Bundle takes precedence; the restart snapshot is only consulted when
            // there is none.
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
            currentPage = savedInstanceState.getInt("current_page", 0);
        } else {
            // Restaurar estado do restart (SharedPreferences); só se escopo da conta atual bater (evita restore de outra conta)
            try {
                if (getContext() != null) {
                    SharedPreferences prefs = getContext().getApplicationContext().
                        getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE);
                    if (prefs.getBoolean("pending_restore_series", false)) {
                        String savedScope = prefs.getString("restore_series_scope", null);
                        String currentScope = null;
                        try {
                            XtreamDataManager m = XtreamDataManager.getInstance(getContext().getApplicationContext());
                            if (m != null) currentScope = m.getCurrentCacheScope();
                        } catch (Exception ignored) {}
                        // A null or empty saved scope matches any account; otherwise both scopes
                        // must be non-empty and equal. Example: saved scope "a" with a null
                        // current scope does not match, so the snapshot is skipped.
                        boolean scopeMatch = savedScope == null || savedScope.isEmpty() || (currentScope != null && !currentScope.isEmpty() && savedScope.equals(currentScope));
                        if (!AccountSwitchTracker.isInProgress() && scopeMatch) {
                            categoriaSelecionada = prefs.getString("restore_series_categoria", categoriaSelecionada);
                            currentPage = prefs.getInt("restore_series_page", currentPage);
                            // The scroll position stays pending until
                            // applyPendingRestoreScrollIfAny or the post-restore hydration uses
                            // it, since the grid is still empty here.
                            pendingRestoreScrollPosition = prefs.getInt("restore_series_scroll", -1);
                            Log.d("SeriesFragment", "✅ Estado restaurado do restart: categoria=" + categoriaSelecionada
                                + ", page=" + currentPage + ", scroll=" + pendingRestoreScrollPosition + ", scope=" + currentScope);
                        } else {
                            Log.w("SeriesFragment", "⚠️ Restore ignorado por troca de escopo/conta. savedScope=" + savedScope + ", currentScope=" + currentScope);
                        }
                        // The snapshot is removed whether or not it was applied, so it cannot be
                        // restored again on a later start.
                        prefs.edit().putBoolean("pending_restore_series", false)
                            .remove("restore_series_categoria")
                            .remove("restore_series_page")
                            .remove("restore_series_scroll")
                            .remove("restore_series_scope")
                            .apply();
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Inicializar otimizadores de performance
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        // onDestroyView shuts backgroundExecutor down, so a new one is needed when the view is
        // rebuilt on the same instance.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        // OTIMIZAÇÃO: Adicionar executor para categorização em background
        if (categorizationExecutor == null || categorizationExecutor.isShutdown()) {
            categorizationExecutor = Executors.newSingleThreadExecutor();
        }

        // Inicializar RequestOptions reutilizável para Glide
        // Calcular tamanho ideal baseado em dimens.xml
        int targetWidth = getResources().getDimensionPixelSize(R.dimen.card_home_width);
        int targetHeight = getResources().getDimensionPixelSize(R.dimen.card_home_height);
        // Decoding to the card's pixel size keeps bitmap memory bounded by the card rather than
        // the source image; dontAnimate drops the fade when recycled cards are rebound.
        glideOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(targetWidth, targetHeight)
                .dontAnimate();
        
        // Configurar Glide com RequestOptions padrão
        Glide.with(this).setDefaultRequestOptions(glideOptions);
        
        // Resumir requests pausados (se Fragment estava pausado)
        if (getContext() != null) {
            try {
                // Resumes requests in case they were left paused, since onDestroyView and
                // scrolling both pause them.
                Glide.with(this).resumeRequests();
            } catch (Exception e) {
                // Ignorar se não houver requests pausados
            }
        }

        // Inicializar views - RecyclerViews
        recyclerViewCategorias = view.findViewById(R.id.rv_cat);
        recyclerViewSeries = view.findViewById(R.id.rv);
        totalSeries = view.findViewById(R.id.totalseries);
        tvCategoriaSelecionada = view.findViewById(R.id.tv_categoria_selecionada);
        loadingView = view.findViewById(R.id.pb);
        // Empty state: TextView deve estar dentro do layout (centralizado). Se não existir, criar como fallback.
        emptyView = view.findViewById(R.id.fl_empty);
        // If the layout lacks tv_no_content, a white 16sp TextView is added to the empty
        // container, but only when that container is a FrameLayout; otherwise tvNoContent stays
        // null.
        tvNoContent = emptyView.findViewById(R.id.tv_no_content);
        if (tvNoContent == null && emptyView instanceof FrameLayout) {
            tvNoContent = new TextView(requireContext());
            tvNoContent.setId(R.id.tv_no_content);
            tvNoContent.setTextSize(16);
            tvNoContent.setTextColor(0xFFFFFFFF);
            tvNoContent.setVisibility(View.GONE);
            ((FrameLayout) emptyView).addView(tvNoContent);
        }
        
        // Configurar RecyclerView de categorias com adapter horizontal
        adapterCategorias = new TopCategoryAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setCatalogNavScreen("SERIES");
        adapterCategorias.setTabIconResId(R.drawable.icseries);
        adapterCategorias.setMenuLeftFocusId(R.id.ly_series);
        // The chip recycler is kept unfocusable so D-pad focus lands on individual chips, which
        // stay reachable through FOCUS_AFTER_DESCENDANTS.
        if (recyclerViewCategorias != null) {
            // Configurar RecyclerView horizontal para as categorias
            LinearLayoutManager layoutManagerCat = new LinearLayoutManager(requireContext(), 
                LinearLayoutManager.HORIZONTAL, false);
            recyclerViewCategorias.setLayoutManager(layoutManagerCat);
            recyclerViewCategorias.setAdapter(adapterCategorias);
            recyclerViewCategorias.setVisibility(View.VISIBLE);
            // OTIMIZAÇÃO: ItemViewCache para scroll suave (12 itens para categorias)
            recyclerViewCategorias.setItemViewCacheSize(12);
            // Remover animações
            recyclerViewCategorias.setItemAnimator(null);
            // Não receber foco diretamente, apenas através do scroll/click
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        
        // Configurar RecyclerView de séries com grid layout (nunca lista/scroll horizontal)
        adapterSeries = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        adapterSeries.setCatalogNavScreen("SERIES");
        adapterSeries.setDisableAutoNextFocusLeft(true);
        // Usar dimensões centralizadas; fallback: span 3 (phone) / 5 (large)
        int spanCount = getResources().getInteger(R.integer.grid_span_count_filmes_series);
        // A resource value of zero or less falls back to 5 columns on large screens and 3
        // otherwise.
        if (spanCount <= 0) {
            spanCount = reflectionCache.isLargeScreen(requireContext()) ? 5 : 3;
        }
        // OTIMIZAÇÃO: Pré-carregamento de itens para scroll mais fluido
        layoutManagerSeries = new GridLayoutManager(requireContext(), spanCount);
        // Prefetches two items ahead and recycles children on detach, so rows entering view bind
        // sooner and detached views return to the pool.
        layoutManagerSeries.setItemPrefetchEnabled(true);
        layoutManagerSeries.setInitialPrefetchItemCount(2);
        layoutManagerSeries.setRecycleChildrenOnDetach(true);
        recyclerViewSeries.setLayoutManager(layoutManagerSeries);
        recyclerViewSeries.setAdapter(adapterSeries);
        recyclerViewSeries.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        configureSeriesGridRecyclerNativeFocusBridge();
        // OTIMIZAÇÃO: ItemViewCache para scroll suave (12 itens para grid de conteúdo)
        recyclerViewSeries.setItemViewCacheSize(12);
        recyclerViewSeries.setItemAnimator(null);
        recyclerViewSeries.setClipChildren(false);
        recyclerViewSeries.setClipToPadding(false);
        // Desabilitar highlight padrão do Android
        recyclerViewSeries.setDefaultFocusHighlightEnabled(false);
        // OTIMIZAÇÃO: Ativar cache de views do pool compartilhado
        RecyclerView.RecycledViewPool poolSeries = 
            TvOnlinePlusApplication.getContentRecycledViewPool();
        // The pool comes from the application object rather than this recycler; view type 0 may
        // keep up to 20 spare views.
        poolSeries.setMaxRecycledViews(0, 20);
        recyclerViewSeries.setRecycledViewPool(poolSeries);

        // Must run after the adapter is set, because the focus recovery registers its data
        // observer on adapterSeries.
        installSeriesGridFocusRecovery();

        // Log para debug
        DebugLogger.d("SeriesFragment", "RecyclerView + grid adapter configurados");

        // Configurar listener DPAD via onKeyListener para o contêiner do grid (para interceptar apenas grid)
        recyclerViewSeries.setOnKeyListener((v, keyCode, event) -> handleSeriesGridDpadKey(keyCode, event));
        
        // OTIMIZAÇÃO: Listener de scroll para pausar/resumir carregamento de imagens
        recyclerViewSeries.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Glide requests pause while the grid is dragged or settling and resume 400 ms after
            // it stops, so a quick follow-up scroll cancels the pending resume. Reaching idle also
            // checks whether the next page should load.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Cancelar runnable anterior se existir
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                    }
                    
                    // Retomar após delay para melhor fluidez
                    resumeGlideRunnable = () -> {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                Glide.with(SeriesFragment.this).resumeRequests();
                            } catch (Exception e) {
                                Log.e("SeriesFragment", "Erro ao retomar Glide", e);
                            }
                        }
                    };
                    // The runnable is stored so the next scroll, and onDestroyView, can remove it
                    // before it fires.
                    recyclerView.postDelayed(resumeGlideRunnable, 400);
                    checkAndLoadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                           newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Cancelar retomada anterior se estiver fazendo scroll
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                        resumeGlideRunnable = null;
                    }
                    // Pausar carregamento durante o scroll
                    try {
                        Glide.with(SeriesFragment.this).pauseRequests();
                    } catch (Exception e) {
                        Log.e("SeriesFragment", "Erro ao pausar Glide", e);
                    }
                }
            }
            
            // Calls checkAndLoadMore at most once per second of wall-clock time while scrolling;
            // the idle callback covers the moment the scroll stops.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                long currentTime = System.currentTimeMillis();
                // OTIMIZAÇÃO CRÍTICA: Throttling de checkAndLoadMore para evitar verificações excessivas
                if (currentTime - lastCheckTime > 1000) {
                    lastCheckTime = currentTime;
                    checkAndLoadMore();
                }
            }
        });

        // Listener de clique em categoria
        adapterCategorias.setOnItemClickListener(categoria -> {
            // Chip click: clears any search first, since with a query still set
            // mostrarSeriesDaCategoria would search inside the new category, drops the saved focus
            // so content-ready focus goes to the first poster, and runs the switch. Adult
            // categories run it only from the parental PIN dialog's success callback.
            if (categoria == null || categoria.getTitle() == null) return;
            String title = categoria.getTitle();
            Log.d("CatSwitch-Series", "CLICK categoria='" + title + "' (atual='" + categoriaSelecionada + "', query='" + queryBusca + "')");
            if (etSearchSeries != null) {
                if (queryBusca != null && !queryBusca.trim().isEmpty()) {
                    // setText("") fires the TextWatcher, which also invalidates focus restore and
                    // debounces a filtrarSeries call with an empty query.
                    etSearchSeries.setText("");
                    queryBusca = "";
                }
            }
            invalidateSeriesFocusRestore("category_click", true);
            // Consumed by requestFocusWhenContentReady, which then sends focus to the first poster
            // of the new category.
            focusFirstGridOnNextContentReady = true;
            if (isAdultCategory(title)) {
                verificarSenhaParental(() -> scheduleCategorySwitch(() -> {
                    beginCategoryTransition();
                    if (adapterCategorias != null) adapterCategorias.setSelectedCategory(title);
                    Log.d("CatSwitch-Series", "PARENTAL OK → mostrarSeriesDaCategoria('" + title + "')");
                    mostrarSeriesDaCategoria(title);
                    keepFocusOnSelectedCategory(title);
                }));
            } else {
                scheduleCategorySwitch(() -> {
                    if (adapterCategorias != null) adapterCategorias.setSelectedCategory(title);
                    beginCategoryTransition();
                    Log.d("CatSwitch-Series", "mostrarSeriesDaCategoria('" + title + "')");
                    mostrarSeriesDaCategoria(title);
                    keepFocusOnSelectedCategory(title);
                });
            }
        });

        // Mostrar loading enquanto aguarda dados
        showLoading(true);

        // Listener de clique em série
        adapterSeries.setOnItemClickListener(item -> {
            // Poster click. Clicks are dropped while the grid is disabled, as showLoading and
            // setFragmentInteractionEnabled do during loading and pauses, and whenever the
            // fragment or its view lifecycle is not at least started. Series open
            // SeriesDetailsActivity, movie items open MovieDetailsActivity, and any other type is
            // only logged.
            int focusedChildAdapterPosition = -1;
            if (recyclerViewSeries != null && recyclerViewSeries.getFocusedChild() != null) {
                View focused = recyclerViewSeries.getFocusedChild();
                focusedChildAdapterPosition = recyclerViewSeries.getChildAdapterPosition(focused);
            }
            Log.d("SeriesFragment", "CLICK_DEBUG screen=series category=" + categoriaSelecionada
                + " isLoadingMore=" + isLoadingMore
                + " categoryTransitionInProgress=" + categoryTransitionInProgress
                + " dataLoaded=" + dataLoaded
                + " displayedSize=" + displayedSeries.size()
                + " focusedPos=" + focusedChildAdapterPosition);

            if (recyclerViewSeries == null || !recyclerViewSeries.isEnabled()) {
                Log.d("SeriesFragment", "CLICK_DROP reason=fragment_interaction_disabled screen=series");
                return;
            }

            final boolean added = isAdded();
            final boolean activityNull = getActivity() == null;
            View fragmentView = getView();
            final boolean viewNull = fragmentView == null;
            final boolean viewAttached = fragmentView != null && fragmentView.isAttachedToWindow();
            final boolean resumed = isResumed();
            Lifecycle.State lifecycleState = viewNull ? Lifecycle.State.DESTROYED : getViewLifecycleOwner().getLifecycle().getCurrentState();
            final boolean viewLifecycleStarted = !viewNull && lifecycleState.isAtLeast(Lifecycle.State.STARTED);
            // Each condition is logged separately so a dropped click can be traced to the
            // lifecycle state that caused it.
            if (!added || activityNull || viewNull || !viewAttached || !resumed || !viewLifecycleStarted) {
                Log.d("SeriesFragment", "CLICK_DROP reason=lifecycle_guard screen=series added=" + added
                    + " activityNull=" + activityNull
                    + " viewNull=" + viewNull
                    + " viewAttached=" + viewAttached
                    + " resumed=" + resumed
                    + " viewLifecycleStarted=" + viewLifecycleStarted
                    + " lifecycleState=" + getLifecycle().getCurrentState()
                    + " viewLifecycleState=" + lifecycleState);
                return;
            }

            if (item == null) {
                Log.d("SeriesFragment", "CLICK_DROP reason=null_item screen=series");
                return;
            }
            long traceId = nextClickTraceId();
            String itemType = item.getType() != null ? item.getType() : "";
            if ("series".equals(itemType)) {
                Log.d("SeriesFragment", "CLICK_TRACE screen=series traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId()
                    + " target=SeriesDetailsActivity");
                Log.d("SeriesFragment", "CLICK_ACCEPT route=SeriesDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
                // Keeps the grid views alive through onDestroyView while details are open;
                // onResume sets it back to false.
                navegandoParaDetalhes = true;
                // Cancels any focus restore still pending and records this item, so returning from
                // details restores focus to it.
                cancelPendingSeriesFocusRestore("open_details");
                updateLastFocusedItem(item);
               
                DebugLogger.d("SeriesFragment", "Série clicada: " + item.getTitle());
                Log.d("SeriesFragment", "🔍 DEBUG: ID da série: " + item.getId());
                Intent intent = new Intent(requireContext(), SeriesDetailsActivity.class);
                intent.putExtra("series_id", item.getId());
                intent.putExtra("series_title", item.getTitle());
                intent.putExtra("series_poster", item.getPosterUrl());
                intent.putExtra("series_backdrop", item.getBackdropUrl());
                intent.putExtra("series_description", item.getDescription());
                intent.putExtra("series_genre", item.getGenre());
                intent.putExtra("series_rating", item.getRating());
                intent.putExtra("series_release", item.getReleaseDate());
                intent.putExtra("series_tmdb_id", item.getTmdbId());
                intent.putExtra("series_directed", item.getDirectedBy());
                intent.putExtra("series_cast", item.getCast());
                startActivity(intent);
            } else if ("movie".equals(itemType)) {
                Log.d("SeriesFragment", "CLICK_ACCEPT route=MovieDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
                Intent intent = new Intent(requireContext(), MovieDetailsActivity.class);
                intent.putExtra("movie_id", item.getId());
                intent.putExtra("movie_title", item.getTitle());
                intent.putExtra("movie_poster", item.getPosterUrl());
                intent.putExtra("movie_backdrop", item.getBackdropUrl());
                startActivity(intent);
            } else {
                Log.d("SeriesFragment", "CLICK_DROP reason=unexpected_type traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
            }
        });
        
        // Listener de clique longo em série (para adicionar/remover favoritos)
        adapterSeries.setOnItemLongClickListener(item -> {
            // Long press toggles the series in favourites; handleFavoriteToggle then refreshes
            // counts and the Favoritos view.
            handleFavoriteToggle(item);
        });
        
        // Adicionar listener de foco para atualizar referência do último item focado
        adapterSeries.setOnItemFocusChangeListener((item, hasFocus) -> {
            // Keeps the last focused item current so onPause and onResume can restore focus to it.
            if (hasFocus && item != null) {
                updateLastFocusedItem(item);
            }
        });
        
        // Configurar campo de busca
        etSearchSeries = view.findViewById(R.id.et_search_series);
        // In control mode the field cannot take focus while in touch mode; D-pad focus still
        // reaches it.
        if (etSearchSeries != null) {
    if (TouchFocusUtils.isControlMode(requireContext()))
                etSearchSeries.setFocusableInTouchMode(false);
            // Inicializar debouncer com 300ms (balance entre responsividade e performance)
            searchDebouncer = new SearchDebouncer(300);
            
            etSearchSeries.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s.toString().trim();
                    // Durante pesquisa, evitar restaurar foco para seção anterior.
                    invalidateSeriesFocusRestore("search_changed", true);
                    queryBusca = query;

                    // Se houver texto de busca, selecionar automaticamente categoria "Todos"
                    if (!query.isEmpty() && !"Todos".equals(categoriaSelecionada)) {
                        categoriaSelecionada = "Todos";
                        if (adapterCategorias != null) {
                            adapterCategorias.setSelectedCategory("Todos");
                        }
                    }
                    
                    // Usar debouncer para evitar buscas muito frequentes
                    searchDebouncer.debounce(() -> filtrarSeries(query));
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // Navegação DPAD da busca; DPAD_UP sobe para a sidebar
            etSearchSeries.setOnKeyListener((v, keyCode, event) -> handleCatalogToolbarDpadKey(v, keyCode, event));
            // UP from the search field and, below, from the favourites button both go to the side
            // menu entry ly_series.
            etSearchSeries.setNextFocusUpId(R.id.ly_series);
        }

        // Botão Favoritos (sidebar da esquerda)
        View btnSidebarFav = view.findViewById(R.id.btn_sidebar_favoritos);
        // The favourites button is not a chip: it shares toolbar D-pad handling with the search
        // field and opens mostrarFavoritos on click.
        if (btnSidebarFav != null) {
            btnSidebarFav.setNextFocusUpId(R.id.ly_series);
            btnSidebarFav.setOnKeyListener((v, keyCode, event) -> handleCatalogToolbarDpadKey(v, keyCode, event));
            btnSidebarFav.setOnClickListener(v -> mostrarFavoritos());
        }

        // Debug da navegação do catálogo
        installCatalogNavDebug(view);

        // Carregar dados com lazy loading - verificar cache primeiro
        view.post(() -> {
            // Posted so the load starts once the view is attached. A static-cache hit paints at
            // once but keeps the loader and starts a full refresh; data still in memory on this
            // instance is redrawn directly; otherwise the repository is read.
            if (isAdded() && getContext() != null) {
                // PRIORIDADE 1: Verificar cache estático (mais rápido, preserva estado durante navegação)
                if (FragmentDataCache.hasData()) {
                    FragmentDataCache.restore(this);
                    Log.d("SeriesFragment", "✅ Dados restaurados do cache estático - restaurando UI imediatamente.");
                    showLoading(true);
                    triggerPostRestoreSeriesHydration();
                }
                // PRIORIDADE 2: Verificar se já temos dados em memória
                else if (dataLoaded && !seriesPorCategoria.isEmpty()) {
                    Log.d("SeriesFragment", "✅ Dados já carregados em onCreateView - restaurando estado");
                    atualizarListaCategorias();
                    if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                        mostrarSeriesDaCategoria(categoriaSelecionada);
                    } else {
                        mostrarSeriesDaCategoria("Todos");
                    }
                    finishCategoryTransition();
                }
                // PRIORIDADE 3: Se não há cache estático nem dados em memória, verificar cache em disco ou API
                else {
                    Log.d("SeriesFragment", "⚠️ Sem dados em cache estático ou memória, verificando cache em disco ou carregando da API.");
                    loadSeriesFromCache();
                }
            }
        });
        
        // Registrar receiver de sincronização
        registerSyncReceiver();
        
        // registerSyncReceiver, called just above, returns early if a receiver already exists, so
        // repeated calls register once per view.
        return view;
    }
    
    /**
     * Registers, once per view, a local receiver for two actions: a domain sync completion and a
     * catalog rate-limit release. Sync broadcasts for other domains, or arriving while detached,
     * are ignored. An accepted SERIES broadcast schedules a coalesced incremental reload when the
     * grid already shows data, and a full reload from the repository otherwise.
     */
    private void registerSyncReceiver() {
        if (syncCompleteReceiver != null) return;

        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // The rate-limit release carries no domain and goes to
                // handleSeriesRateLimitReleased, which resumes a deferred on-demand fetch.
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleSeriesRateLimitReleased(intent);
                    return;
                }

                String domain = intent.getStringExtra("domain");
                if (!"SERIES".equals(domain)) return;
                if (!isAdded() || getActivity() == null) return;

                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                // First paint means nothing is shown yet; then the 15% growth rule below does not
                // apply, only the two-second window.
                boolean isFirstPaint = !dataLoaded || seriesPorCategoria.isEmpty()
                        || adapterSeries == null || adapterSeries.getItemCount() == 0;
                // Debounce: ignora broadcasts em menos de 2s
                if (now - lastSyncRefreshMs < 2000L) return;
                // Ignora crescimento inferior a 15% quando já há dados na tela
                if (!isFirstPaint && itemsCount > 0 && lastSyncRefreshItemCount > 0
                        && itemsCount < lastSyncRefreshItemCount * 1.15) {
                    return;
                }
                // Time and count are updated only for accepted broadcasts. Example: after
                // accepting 1000 items, a broadcast of 1100 is ignored because 1100 < 1150, while
                // 1200 is acted on.
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;

                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Series domain=" + domain + " items=" + itemsCount
                        + " needsFullRefresh=" + isFirstPaint);

                // With data on screen the reload is incremental, keeping the current chips and
                // selection instead of rebuilding them.
                if (!isFirstPaint && dataLoaded && adapterSeries != null
                        && adapterSeries.getItemCount() > 0) {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Series domain=SERIES reason=sync_incremental");
                    scheduleCoalescedSyncUi();
                    return;
                }

                MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Series domain=SERIES reason=sync_full");
                // A full reload clears the category map and reselects a chip, so the incremental
                // flag is reset before starting it.
                cacheLoadIncremental = false;
                loadSeriesFromCache();
            }
        };

        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(syncCompleteReceiver, filter);
    }

    /**
     * Unregisters and clears the field only when a context is available; errors from an already
     * removed receiver are swallowed.
     */
    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext())
                    .unregisterReceiver(syncCompleteReceiver);
            } catch (Exception ignored) {}
            syncCompleteReceiver = null;
        }
    }

    /**
     * Runs after a static-cache restore to bring the restored data up to date through
     * XtreamDataManager.refreshSeriesOnly. Both flags block concurrent runs and are cleared on
     * every exit path, including a detached fragment. On success the repository is reread, chips
     * rebuilt, the selection shown again and the scroll restored; on error the restored data is
     * repainted as it is.
     */
    private void triggerPostRestoreSeriesHydration() {
        if (!isAdded() || getContext() == null) return;
        if (postRestoreSeriesHydrationRequested || isHydratingSeries) return;

        XtreamDataManager mgr = XtreamDataManager.getInstance(getContext());
        if (mgr == null) return;

        postRestoreSeriesHydrationRequested = true;
        isHydratingSeries = true;
        android.util.Log.d("SeriesFragment", "🔄 Pós-restore: forçando hidratação completa de séries (pipeline canônico)");

        mgr.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> data) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingSeries = false;
                    postRestoreSeriesHydrationRequested = false;
                    return;
                }

                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingSeries = false;
                            postRestoreSeriesHydrationRequested = false;
                            return;
                        }
                        // loadSeriesFromCache is asynchronous, so the chip rebuild and category
                        // display just after it still work on the restored maps; fresh data
                        // repaints when that background read finishes.
                        loadSeriesFromCache();
                        atualizarListaCategorias();
                        if (categoriaSelecionada == null || categoriaSelecionada.isEmpty()) {
                            mostrarSeriesDaCategoria("Todos");
                        } else {
                            mostrarSeriesDaCategoria(categoriaSelecionada);
                            // A pending restart position takes precedence over the position saved
                            // in the static cache.
                            int restorePos = pendingRestoreScrollPosition >= 0
                                    ? pendingRestoreScrollPosition
                                    : FragmentDataCache.getScrollPosition();
                            if (restorePos >= 0 && recyclerViewSeries != null && layoutManagerSeries != null) {
                                recyclerViewSeries.post(() -> layoutManagerSeries.scrollToPosition(restorePos));
                            }
                        }
                        recalcularContadores();
                        // The snapshot is saved again so the next view rebuild restores the
                        // refreshed data.
                        FragmentDataCache.save(SeriesFragment.this);
                        isHydratingSeries = false;
                        postRestoreSeriesHydrationRequested = false;
                        finishCategoryTransition();
                    });
                } else {
                    isHydratingSeries = false;
                    postRestoreSeriesHydrationRequested = false;
                }
            }

            @Override
            public void onError(String error) {
                isHydratingSeries = false;
                postRestoreSeriesHydrationRequested = false;
                android.util.Log.w("SeriesFragment", "❌ Pós-restore: hidratação completa de séries falhou: " + error);
                if (isAdded()) {
                    // The restore started with the loader shown; ending the transition here is
                    // what hides it when the refresh fails.
                    finishCategoryTransition();
                    try {
                        atualizarListaCategorias();
                        if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                            mostrarSeriesDaCategoria(categoriaSelecionada);
                        } else {
                            mostrarSeriesDaCategoria("Todos");
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Finds a chip's adapter position for a category title: first the adapter's own display-title
     * lookup, then a scan comparing raw titles and normalized keys. Keys also match when either
     * ends with the other, so "drama" finds a chip whose key is "kids drama", and the first such
     * chip wins. Empty keys never match. Returns NO_POSITION when nothing fits.
     */
    private int findCategoryPosition(String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) return RecyclerView.NO_POSITION;

        int pos = adapterCategorias.findPositionByDisplayTitle(categoryTitle);
        if (pos >= 0) return pos;

        String normalized = normalizeCategoryLookupKey(categoryTitle);
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            String title = adapterCategorias.getCategoryTitleAt(i);
            if (categoryTitle.equals(title)) return i;
            String titleNorm = normalizeCategoryLookupKey(title);
            if (!normalized.isEmpty() && !titleNorm.isEmpty()
                    && (normalized.equals(titleNorm) || normalized.endsWith(titleNorm) || titleNorm.endsWith(normalized))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
    private static final String TAG = "SeriesFragment";
    /**
     * Rows read for the first domain page in tryLoadSeriesFromRoom, the same as PAGE_SIZE.
     */
    private static final int ROOM_SERIES_PAGE_LIMIT = 30;

    /**
     * Reads categories and the first page of series from the repository on the background executor
     * and publishes them on the UI thread. With nothing stored it waits 350 ms and retries once
     * when the catalog is marked complete, then asks CatalogSyncManager for a sync; in preview
     * mode it requests a sync even when data is present. The UI step either refreshes counts only,
     * for an incremental reload of an initialized list, or rebuilds the chip list and reselects a
     * chip.
     */
    private void loadSeriesFromCache() {
        if (!isAdded()) return;

        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "loadSeriesFromCache abortado: contexto nulo antes do background");
            return;
        }

        // Carregar para estruturas temporárias em background
        final Context appCtx = context.getApplicationContext();

        executeInBackground(() -> {
            if (!isAdded()) {
                Log.w(TAG, "loadSeriesFromCache abortado: fragment detached antes da carga");
                return;
            }

            long roomQueryStart = SystemClock.elapsedRealtime();
            // Fills the category id map, names, counts and states as a side effect, and returns
            // null when Room is disabled, no account or baseline exists, or no categories are
            // stored.
            List<ContentItem> roomOnlySeries = tryLoadSeriesFromRoom(appCtx);
            boolean hasRoomCategoryRows = !roomSeriesCategoryNames.isEmpty();
            XtreamDataManager xtreamSnapshot = XtreamDataManager.getInstance(appCtx);
            // Preview mode means neither the full nor the VOD catalog is marked ready, so what is
            // stored may be partial and a sync is still wanted.
            boolean previewMode = xtreamSnapshot == null || !(xtreamSnapshot.isFullCatalogReady() || xtreamSnapshot.isVodCatalogReady());
            MigrationFlags.log("UI_SERIES_LOAD_CACHE roomCategories=" + roomSeriesCategoryNames.size()
                    + " roomItems=" + (roomOnlySeries != null ? roomOnlySeries.size() : -1)
                    + " selected=" + (categoriaSelecionada != null ? categoriaSelecionada : "none")
                    + " datasetMode=" + (previewMode ? "PREVIEW" : "FULL"));
            if (!previewMode && roomOnlySeries != null && !roomOnlySeries.isEmpty()) {
                MigrationFlags.log("UI_SWITCH_TO_FULL screen=Series source=room items=" + roomOnlySeries.size()
                        + " categories=" + roomSeriesCategoryNames.size());
            }
            if (roomOnlySeries == null || (roomOnlySeries.isEmpty() && !hasRoomCategoryRows)) {
                if (!previewMode) {
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START screen=Series reason=full_ready_but_room_empty");
                    try {
                        // The sleep blocks the single background thread, delaying every task
                        // queued behind it by 350 ms.
                        Thread.sleep(350L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    roomOnlySeries = tryLoadSeriesFromRoom(appCtx);
                    hasRoomCategoryRows = !roomSeriesCategoryNames.isEmpty();
                    if (roomOnlySeries != null && (!roomOnlySeries.isEmpty() || hasRoomCategoryRows)) {
                        MigrationFlags.log("CATEGORY_LOCAL_RECHECK_HIT screen=Series items="
                                + roomOnlySeries.size() + " categories=" + roomSeriesCategoryNames.size());
                    } else {
                        MigrationFlags.log("CATEGORY_LOCAL_RECHECK_MISS screen=Series");
                        MigrationFlags.log("CATEGORY_API_FALLBACK_AFTER_RECHECK screen=Series");
                        enqueueSeriesSync(appCtx);
                    }
                } else {
                    MigrationFlags.log("UI_STATE screen=Series state=LOADING reason=room_empty_sync_enqueued");
                    enqueueSeriesSync(appCtx);
                }
            } else {
                long queryElapsed = SystemClock.elapsedRealtime() - roomQueryStart;
                MigrationFlags.log("DB_HIT screen=Series domain=SERIES query=categories+items count=" + roomOnlySeries.size()
                        + " categories=" + roomSeriesCategoryNames.size()
                        + " elapsedMs=" + queryElapsed
                        + " thread=" + Thread.currentThread().getName()
                        + " source=room");
                if (previewMode) {
                    MigrationFlags.log("SYNC_ENQUEUE_PREVIEW screen=Series reason=preview_with_data");
                    enqueueSeriesSync(appCtx);
                }
            }
            // Null publishes nothing, so the loader shown by the caller stays until a later load
            // or sync broadcast succeeds.
            if (roomOnlySeries == null) return;

            final Map<String, List<ContentItem>> tempSeriesPorCategoria = gcOptimizer.createOptimizedMap(50);
            final List<ContentItem> tempTodasSeries = gcOptimizer.createOptimizedList(roomOnlySeries.size());

            // Each category gets an empty placeholder list; chip counts come from
            // seriesCategoryLastKnownCounts, since resolveSeriesCategoryDisplayCount falls back to
            // it when the list is empty.
            synchronized (roomSeriesCategoryNames) {
                for (String category : roomSeriesCategoryNames) {
                    if (category == null || category.trim().isEmpty()) continue;
                    tempSeriesPorCategoria.computeIfAbsent(
                        category,
                        k -> gcOptimizer.createOptimizedList(4)
                    );
                }
            }

            // Filtrar conteúdo adulto no background thread
            for (ContentItem serie : roomOnlySeries) {
                // Only the first repository page goes into todasSeries here; the grid itself is
                // filled by requestSeriesPage.
                if (serie == null) continue;

                if (isAdultContent(serie)) {
                    continue;
                }

                tempTodasSeries.add(serie);
            }

            // Atualizar UI na main thread (com validação final)
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // The fragment may have detached while the background read ran, so every
                    // condition is checked again on the UI thread.
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing() )  {
                        Log.w(TAG, "UI skip: fragment/activity indisponível após cache load");
                        return;
                    }

                    // Read and reset in one step, so only the reload that set the flag runs
                    // incrementally.
                    boolean incrementalRefresh = cacheLoadIncremental;
                    cacheLoadIncremental = false;

                    // A full reload empties the map first; an incremental one keeps keys the
                    // repository no longer lists, while putAll still overwrites the ones it does.
                    if (!incrementalRefresh) {
                        seriesPorCategoria.clear();
                        resetCatalogRenderState();
                    }
                    seriesPorCategoria.putAll(tempSeriesPorCategoria);
                    todasSeries.clear();
                    todasSeries.addAll(tempTodasSeries);
                    seriesPorCategoria.put("Todos", new ArrayList<>());
                    // todasSeries has just been filtered for adult content, so it is recorded as
                    // its own filtered result.
                    cachedTodasSeriesFiltradas = todasSeries;
                    cachedTodasSeriesFonteRef = todasSeries;
                    cachedTodasSeriesFonteSize = todasSeries.size();
                    todasSeriesCacheado = true;
                    dataLoaded = true;

                    // An incremental reload of an initialized chip list only refreshes counts and
                    // schedules a render, leaving chips and selection untouched.
                    if (incrementalRefresh && categoryListInitialized) {
                        recalcularContadores();
                        scheduleRenderAllCategoryRows();

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        return;
                    }

                    List<ContentItem> categorias = new ArrayList<>();
                    List<ContentItem> adultos = new ArrayList<>();
                    List<ContentItem> normais = new ArrayList<>();
                    int categoriasVazias = 0;
                    // Chips are built from the map's keys, skipping the two shortcut keys; empty
                    // placeholder lists are counted only for the log.
                    for (String categoria : seriesPorCategoria.keySet()) {
                        if (!"Todos".equals(categoria) && !"Recentes".equals(categoria)) {
                            List<ContentItem> series = seriesPorCategoria.get(categoria);
                            if (series == null || series.isEmpty()) {
                                categoriasVazias++;
                            }
                            ContentItem catItem = new ContentItem();
                            catItem.setTitle(categoria);
                            catItem.setType("category");
                            if (isAdultCategory(categoria)) {
                                adultos.add(catItem);
                            } else {
                                normais.add(catItem);
                            }
                        }
                    }

                    // Alphabetical by lowercased title, adult chips after all others; unlike
                    // atualizarListaCategorias this path does not apply the API order.
                    Collections.sort(normais, (a, b) -> {
                        String t1 = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                        String t2 = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                        return t1.compareTo(t2);
                    });

                    Collections.sort(adultos, (a, b) -> {
                        String t1 = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                        String t2 = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                        return t1.compareTo(t2);
                    });

                    ContentItem todosItem = new ContentItem();
                    todosItem.setTitle("Todos");
                    todosItem.setType("category");
                    categorias.add(todosItem);

                    ContentItem recentesItem = new ContentItem();
                    recentesItem.setTitle("Recentes");
                    recentesItem.setType("category");
                    recentesItem.setDescription(String.valueOf(buildRecentSeriesList().size()));
                    recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                    categorias.add(recentesItem);

                    FavoritesManager managerFav = FavoritesManager.getInstance(appCtx);
                    managerFav.getFavoritesByType(todasSeries, "series");

                    categorias.addAll(normais);
                    categorias.addAll(adultos);

                    // Every placeholder list is empty here, so all categories count as loading;
                    // when the repository reports categories whose first page is ready, that
                    // number replaces the split. Example: 40 categories with 12 ready gives ready
                    // 12, loading 28. Both figures are only logged.
                    int readyCategories = 0;
                    int loadingCategories = 0;
                    for (String categoriaKey : seriesPorCategoria.keySet()) {
                        if ("Todos".equals(categoriaKey)
                                || "Favoritos".equals(categoriaKey)
                                || "Recentes".equals(categoriaKey)) {
                            continue;
                        }
                        List<ContentItem> preview = seriesPorCategoria.get(categoriaKey);
                        if (preview == null || preview.size() < 24) {
                            loadingCategories++;
                        } else {
                            readyCategories++;
                        }
                    }
                    if (readyCategories == 0 && !todasSeries.isEmpty()) {
                        try {
                            String seedAccountKey = resolveAccountKey(appCtx);
                            CatalogRepository seedRepo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                            if (seedRepo != null && seedAccountKey != null && !seedAccountKey.isEmpty()) {
                                int categoryCountReady = seedRepo.countCategoryPageReady(seedAccountKey, "SERIES");
                                if (categoryCountReady > 0) {
                                    readyCategories = categoryCountReady;
                                    loadingCategories = Math.max(0, (normais.size() + adultos.size()) - categoryCountReady);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    MigrationFlags.log("UI_SERIES_CATEGORIES_RENDER total=" + categorias.size()
                            + " normal=" + normais.size() + " adult=" + adultos.size()
                            + " empty=" + categoriasVazias + " todos=" + todasSeries.size());
                    MigrationFlags.log("DOMAIN_PUBLISH domain=SERIES categories_total=" + (readyCategories + loadingCategories)
                            + " categories_ready=" + readyCategories + " categories_loading=" + loadingCategories
                            + " seedItems=" + todasSeries.size() + " source=room_cache");

                    // Per-chip counts come from the last known repository counts; "Favoritos" is
                    // counted over todasSeries.
                    Map<String, Integer> counts = new HashMap<>();
                    for (String cat : seriesPorCategoria.keySet()) {
                        if ("Todos".equals(cat) || "Recentes".equals(cat)) {
                            continue;
                        }
                        Integer displayCount = resolveSeriesCategoryDisplayCount(cat, seriesPorCategoria.get(cat));
                        if (displayCount != null) {
                            counts.put(cat, displayCount);
                        }
                    }
                    counts.put("Favoritos", managerFav.getFavoritesByType(todasSeries, "series").size());

                    if (adapterCategorias != null && recyclerViewCategorias != null) {
                        adapterCategorias.setCategoryCounts(counts);
                        // The chip list is replaced when it was never built or grows by more than
                        // two. Example: with 10 chips shown, 13 new chips rebuild the list while
                        // 12 only update counts.
                        int estimatedVisible = (adapterCategorias.getItemCount() > 0)
                                ? adapterCategorias.getItemCount()
                                : 0;
                        int visibleCount = estimatedVisible + 2;
                        boolean categoryJump = categorias.size() > visibleCount;

                        if (!categoryListInitialized || categoryJump) {
                            adapterCategorias.updateList(categorias);
                            categoryListInitialized = true;
                            if (!categorias.isEmpty()) {
                                // Preferir a categoria atual (baseada em categoriaSelecionada) em vez de perder o contexto
                                String categoriaDefault = null;
                                if ("Favoritos".equals(categoriaSelecionada)) {
                                    categoriaDefault = "Favoritos";
                                } else if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                                    for (ContentItem cat : categorias) {
                                        if (categoriaSelecionada.equals(cat.getTitle())) {
                                            categoriaDefault = categoriaSelecionada;
                                            break;
                                        }
                                    }
                                }
                                if (categoriaDefault == null) {
                                    categoriaDefault = categorias.get(0).getTitle();
                                }
                                categoriaSelecionada = categoriaDefault;
                                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                                mostrarSeriesDaCategoria(categoriaSelecionada);
                            }
                        } else {
                            // Atualizar dados preservando a categoria atual.
                            Log.d(TAG, "♻️ Sync update: categorias estáveis, contadores atualizados. gridItems=" + 
                                (adapterSeries != null ? adapterSeries.getItemCount() : 0) + 
                                " total=" + todasSeries.size());
                            // When the chip list stays, an empty grid is repainted for the
                            // selected category and Favoritos is redrawn from the new todasSeries;
                            // nothing is done during a category transition.
                            final int gridItems = (adapterSeries != null)
                                    ? adapterSeries.getItemCount()
                                    : 0;
                            // Self-heal: se a grade estiver vazia, forçar render visual na categoria selecionada.
                            if (categoriaSelecionada != null && !categoryTransitionInProgress) {
                                if ("Favoritos".equals(categoriaSelecionada)) {
                                    mostrarFavoritos();
                                } else if (gridItems == 0) {
                                    List<ContentItem> seriesDaSelecionada = seriesPorCategoria.get(categoriaSelecionada);
                                    if (seriesDaSelecionada != null && !seriesDaSelecionada.isEmpty()) {
                                        mostrarSeriesDaCategoria(categoriaSelecionada);
                                    }
                                }
                            }
                        }
                    }

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (getView() != null && isAdded()) {
                        // Focus is requested 80 ms later so the grid can lay out the newly bound
                        // items first.
                        getView().postDelayed(this::requestFocusWhenContentReady, 80);
                    }

                    recalcularContadores();
                });
            }
        });
    }

    /**
     * Loads the catalog baseline for the current account; returns null unless Room is enabled and
     * an account key, a SERIES baseline and at least one category exist. As side effects it stores
     * the domain total, rebuilds the id map and name list, remembers each category's stored count
     * and marks it READY or COLD. One count query runs per category, all on the calling background
     * thread. The return value is only the first 30 items of the domain.
     */
    private List<ContentItem> tryLoadSeriesFromRoom(Context appCtx) {
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) return null;

        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) return null;

        TvOnlinePlusApplication app = (TvOnlinePlusApplication) appCtx;
        CatalogRepository repo = app.getCatalogRepository();
        if (repo == null || !repo.hasBaseline(accountKey, "SERIES")) return null;
        knownDbTotalSeries = repo.domainItemsCount(accountKey, "SERIES");

        List<CatalogRepository.CategoryModel> categories = repo.categories(accountKey, "SERIES");
        if (categories == null || categories.isEmpty()) return null;

        seriesCategoryIdsByName.clear();
        roomSeriesCategoryNames.clear();
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || category.categoryId == null) continue;
            // A blank category name is shown as "Geral"; several blank names therefore collapse
            // into one chip, and the id map keeps the last id seen.
            String categoryName = (category.name != null && !category.name.trim().isEmpty())
                    ? category.name.trim()
                    : "Geral";
            String key = normalizeCategoryLookupKey(categoryName);
            if (!key.isEmpty()) {
                seriesCategoryIdsByName.put(key, category.categoryId);
            }
            if (!roomSeriesCategoryNames.contains(categoryName)) {
                roomSeriesCategoryNames.add(categoryName);
            }
            int categoryCount = repo.categoryItemsCount(accountKey, "SERIES", category.categoryId);
            rememberSeriesCategoryCount(categoryName, categoryCount);
            // A stored count above zero marks the category READY; zero marks it COLD rather than
            // empty, since no fetch has confirmed it.
            setSeriesCategoryUiState(categoryName, categoryCount > 0 ? CategoryUiState.READY : CategoryUiState.COLD);
        }
        return repo.itemsPageByDomain(accountKey, "SERIES", ROOM_SERIES_PAGE_LIMIT, 0);
    }

    /**
     * Account key for repository queries: the last key recorded by AccountScope, or one computed
     * from AppPrefs when none is recorded; null or empty results are treated by callers as no
     * account.
     */
    private String resolveAccountKey(Context context) {
        String lastAccountKey = AccountScope.getLastAccountKey(context);
        if (lastAccountKey != null && !lastAccountKey.isEmpty()) {
            return lastAccountKey;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Account key for the static cache snapshot. It prefers the key computed from AppPrefs and
     * falls back to the recorded last key, the reverse of resolveAccountKey, and returns "" rather
     * than null so restore can compare it directly.
     */
    private String resolveCacheAccountKey(Context context) {
        if (context == null) return "";
        String prefsKey = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (prefsKey != null && !prefsKey.isEmpty()) return prefsKey;
        String lastKey = AccountScope.getLastAccountKey(context);
        return lastKey != null ? lastKey : "";
    }

    /**
     * True while any on-demand category fetch runs; passed to CatalogSyncManager with each
     * foreground sync request.
     */
    private boolean hasSeriesOnDemandPriority() {
        return !seriesCategoryFetchInFlight.isEmpty();
    }

    private void enqueueSeriesSync(Context appCtx) {
        enqueueSeriesSync(appCtx, "Series_preview");
    }

    /**
     * Asks CatalogSyncManager for a foreground SERIES sync when one is needed, tagged with reason;
     * without an account key nothing is requested.
     */
    private void enqueueSeriesSync(Context appCtx, String reason) {
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) return;
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "SERIES",
                hasSeriesOnDemandPriority(),
                reason);
    }

    /**
     * Runs the switch at once on the calling thread; with CATEGORY_SWITCH_DEBOUNCE_MS at zero
     * there is no delay or coalescing.
     */
    private void scheduleCategorySwitch(Runnable action) {
        if (action == null) return;
        action.run();
    }
    
    private void atualizarListaCategorias() {
        if (!isAdded() || getActivity() == null || adapterCategorias == null) return;

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so callers on either thread can use this.
        getActivity().runOnUiThread(() -> {
            if (seriesPorCategoria == null || seriesPorCategoria.isEmpty()) {
                return;
            }

            // Guardar se o carrossel de categorias tem foco ANTES de atualizar (para preservar o foco)
            boolean isControlMode = recyclerViewCategorias != null && recyclerViewCategorias.hasFocus();

            try {
                List<ContentItem> categoryItems = new ArrayList<>();
                List<ContentItem> normalCategories = new ArrayList<>();
                List<ContentItem> adultCategories = new ArrayList<>();
                Set<String> usedCategoryNames = new HashSet<>();

                // Classificar categorias excluindo atalhos e separando adultos
                for (Map.Entry<String, List<ContentItem>> entry : seriesPorCategoria.entrySet()) {
                    String categoryName = entry.getKey();
                    if (!"Todos".equals(categoryName)
                            && !"Recentes".equals(categoryName)
                            && categoryName != null && !categoryName.trim().isEmpty()) {
                        ContentItem categoryItem = new ContentItem();
                        categoryItem.setTitle(categoryName);
                        categoryItem.setType("category");
                        // Lowercased, trimmed names record which chips exist, so order names that
                        // differ only in case or spacing do not add a second chip.
                        usedCategoryNames.add(categoryName.trim().toLowerCase());

                        if (isAdultCategory(categoryName)) {
                            adultCategories.add(categoryItem);
                        } else {
                            normalCategories.add(categoryItem);
                        }
                    }
                }
 
                // Ordenar alfabeticamente
                Collections.sort(normalCategories, (a, b) ->
                    (a.getTitle() != null ? a.getTitle().toLowerCase() : "")
                        .compareTo(b.getTitle() != null ? b.getTitle().toLowerCase() : ""));
                Collections.sort(adultCategories, (a, b) ->
                    (a.getTitle() != null ? a.getTitle().toLowerCase() : "")
                        .compareTo(b.getTitle() != null ? b.getTitle().toLowerCase() : ""));

                // Ler ordem REAL da API do cache do singleton
                List<String> apiCategoryOrder = null;
                if (getContext() != null) {
                    XtreamDataManager dm = XtreamDataManager.getInstance(getContext());
                    if (dm != null) apiCategoryOrder = dm.getSeriesCategoryOrder();
                }
                // Without an API order the repository's names serve as the order, so chips still
                // follow the stored category order.
                if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
                    synchronized (roomSeriesCategoryNames) {
                        if (!roomSeriesCategoryNames.isEmpty()) {
                            apiCategoryOrder = new ArrayList<>(roomSeriesCategoryNames);
                        }
                    }
                }

                // Hidratação Room das séries: não pintar até existir snapshot de categorias do catálogo.
                if (isHydratingSeries
                        && (apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                    // During a full refresh with no order known yet nothing is painted and the
                    // render step below is skipped too, avoiding a chip list whose order would
                    // change moments later.
                    return;
                }
                // During a refresh, names present in the order but not yet in the map get chips
                // now, so the row does not grow chip by chip as categories arrive.
                if (isHydratingSeries && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                    for (String categoryName : apiCategoryOrder) {
                        if (categoryName == null || categoryName.trim().isEmpty()) continue;
                        String normKey = categoryName.trim().toLowerCase();
                        if (usedCategoryNames.contains(normKey)) continue;
                        ContentItem categoryItem = new ContentItem();
                        categoryItem.setTitle(categoryName);
                        categoryItem.setType("category");
                        if (isAdultCategory(categoryName)) {
                            adultCategories.add(categoryItem);
                        } else {
                            normalCategories.add(categoryItem);
                        }
                        usedCategoryNames.add(normKey);
                    }
                }

                // Aplicar ordem via helper centralizado
                List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCategories, adultCategories, apiCategoryOrder);

                // Montar categoryItems final
                // "Todos" e "Recentes" — dois atalhos fixos no topo
                ContentItem todosCategory = new ContentItem();
                todosCategory.setTitle("Todos");
                todosCategory.setType("category");
                categoryItems.add(todosCategory);

                ContentItem recentSeriesCategory = new ContentItem();
                recentSeriesCategory.setTitle("Recentes");
                recentSeriesCategory.setType("category");
                recentSeriesCategory.setDescription(String.valueOf(buildRecentSeriesList().size()));
                recentSeriesCategory.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                categoryItems.add(recentSeriesCategory);

                // Séries favoritas (para o contador de "Favoritos")
                FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
                List<ContentItem> favoritesSeries = favoritesManager.getFavoritesByType(todasSeries, "series");

                categoryItems.addAll(orderedCategories);

                // Contadores por categoria
                Map<String, Integer> seriesCounts = new HashMap<>();
                for (Map.Entry<String, List<ContentItem>> entry : seriesPorCategoria.entrySet()) {
                    String categoryName = entry.getKey();
                    if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) continue;
                    Integer c = resolveSeriesCategoryDisplayCount(categoryName, entry.getValue());
                    if (c != null) {
                        seriesCounts.put(categoryName, c);
                    }
                }
                seriesCounts.put("Todos", getBestKnownSeriesTotalCount());
                seriesCounts.put("Favoritos", favoritesSeries.size());
                // putIfAbsent keeps counts already taken from the map; this only adds counts for
                // chips that came from the order list.
                if (isHydratingSeries && apiCategoryOrder != null) {
                    for (String catName : apiCategoryOrder) {
                        if (catName == null || catName.trim().isEmpty()) continue;
                        Integer c = resolveSeriesCategoryDisplayCount(catName, seriesPorCategoria.get(catName));
                        if (c != null) {
                            seriesCounts.putIfAbsent(catName, c);
                        }
                    }
                }

                adapterCategorias.setCategoryCounts(seriesCounts);
                adapterCategorias.setCategoryStatusLabels(buildSeriesCategoryStatusLabels());

                List<ContentItem> itemsParaAtualizar = categoryItems;

                // updateList may reset focus in the row, which is why focus was recorded before
                // and is returned to the selected chip below.
                adapterCategorias.updateList(itemsParaAtualizar);

                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                    // Recuperar foco apenas se o carrossel tinha foco, pois o updateList pode tê-lo resetado.
                    if (isControlMode) {
                        keepFocusOnSelectedCategory(categoriaSelecionada);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SeriesFragment", "❌ Erro ao atualizar lista de categorias", e);
            }

            // Renderizar as linhas da seção de conteúdo
            scheduleRenderAllCategoryRows();
        });
    }
    
    // Agenda a renderização da seção de conteúdo com atraso de 400ms, coalescendo chamadas seguidas.
    private void scheduleRenderAllCategoryRows() {
        // Merges calls arriving within 400 ms into one renderAllCategoryRows: each call cancels
        // the pending one and restarts the wait. Without a grid recycler the render runs at once.
        if (recyclerViewSeries == null) {
            renderAllCategoryRows(); // Sem RecyclerView: renderiza direto
            return;
        }
        // Cancelar render pendente para coalescer
        if (pendingRenderCategoryRowsRunnable != null)
            recyclerViewSeries.removeCallbacks(pendingRenderCategoryRowsRunnable);

        // The field is cleared before rendering, so a render that schedules another one can post
        // it again.
        pendingRenderCategoryRowsRunnable = () -> {
            pendingRenderCategoryRowsRunnable = null;
            renderAllCategoryRows();
        };
        recyclerViewSeries.postDelayed(pendingRenderCategoryRowsRunnable, 400);
    }

    /**
     * Catálogo pronto para pintar: catálogo completo ou catálogo VOD pronto.
     */
    private boolean isSeriesCatalogReadyForPaint() {
        // True when XtreamDataManager marks the full or the VOD catalog ready.
        if (getContext() == null) return false;
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        return dataManager != null && (dataManager.isFullCatalogReady() || dataManager.isVodCatalogReady());
    }


    /**
     * Snapshot de categorias e listas de séries (sem I/O), na ordem da API.
     */
    private LinkedHashMap<String, List<ContentItem>> buildCategoryRowDataMap() {
        LinkedHashMap<String, List<ContentItem>> dataMap = new LinkedHashMap<>();

        // "Recentes" primeiro.

        List<ContentItem> recentSeries = buildRecentSeriesList();
        if (recentSeries != null && !recentSeries.isEmpty()) {
            dataMap.put("Recentes", new ArrayList<>(recentSeries));
        }

        // Ordem da API; sem ela, nomes de categorias lidos do Room.
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dm = XtreamDataManager.getInstance(getContext());
            if (dm != null) apiCategoryOrder = dm.getSeriesCategoryOrder();
        }
        if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
            synchronized (roomSeriesCategoryNames) {
                if (!roomSeriesCategoryNames.isEmpty()) {
                    apiCategoryOrder = new ArrayList<>(roomSeriesCategoryNames);
                }
            }
        }
        Set<String> alreadyAdded = new HashSet<>();
        alreadyAdded.add("Todos");
        alreadyAdded.add("Recentes");

        if (apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
            for (String apiCat : apiCategoryOrder) {
                if (apiCat == null || apiCat.trim().isEmpty()) continue;
                if (alreadyAdded.contains(apiCat)) continue;
                List<ContentItem> items = seriesPorCategoria.get(apiCat);
                if (items != null && !items.isEmpty()) {
                    dataMap.put(apiCat, new ArrayList<>(items));
                    alreadyAdded.add(apiCat);
                }
            }
        }

        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(seriesPorCategoria.entrySet())) {
            String key = entry.getKey();
            if (key == null || alreadyAdded.contains(key)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                dataMap.put(key, new ArrayList<>(items));
                alreadyAdded.add(key);
            }
        }

        return dataMap;
    }

    /**
     * Renderiza o painel de conteúdo alinhado ao carrossel: Todos, Recentes, Favoritos ou linha da categoria.
     */
    private void renderAllCategoryRows() {
        if (!isAdded() || getActivity() == null) return;

        String effectiveCategory = this.categoriaSelecionada != null ? this.categoriaSelecionada : "Todos";

        if ("Favoritos".equals(effectiveCategory)) {
            mostrarFavoritos();
        } else if ("Recentes".equals(effectiveCategory)) {
            mostrarRecentesSeries();
        } else if ("Todos".equals(effectiveCategory)) {
            mostrarTodasSeries();
        } else {
            mostrarSeriesDaCategoria(effectiveCategory);
        }
    }

    /**
     * Reaplica foco/clique nos cartões visíveis.
     */
    private void reapplySeriesCatalogFocusPolicy() {
        // Re-applies click-and-focus setup to the card container of each child currently attached
        // to the grid; views attached later get it from the child-attach listener.
        if (recyclerViewSeries == null || getContext() == null) return;
        Context ctx = getContext();
        int visible = recyclerViewSeries.getChildCount();
        for (int i = 0; i < visible; i++) {
            View child = recyclerViewSeries.getChildAt(i);
            if (child == null) continue;
            View cardContainer = child.findViewById(R.id.layout_card_container);
            if (cardContainer != null) {
                TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }

    /** Atualiza apenas os contadores, recalculados na thread da UI. */
    private void refreshCountersOnly(Context appCtx) {
        // Recounts chip counters by queuing a hop to the UI thread on the background executor;
        // since that executor is single-threaded, the recount waits for any task already queued,
        // such as a repository read. recalcularContadores then counts on the background thread
        // again. Nothing happens once the executor is shut down.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) return;
        backgroundExecutor.execute(() -> {
            if (!isAdded()) return;
            try {
                Activity act = getActivity();
                if (act == null || act.isFinishing() || !isAdded()) return;
                act.runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    recalcularContadores();
                });
            } catch (Exception e) {
                Log.w("SeriesFragment", "refreshCountersOnly error: " + e.getMessage());
            }
        });
    }

    /** Coalesce refresh de contadores + loadSeriesFromCache em um único postDelayed de 500ms. */
    private void scheduleCoalescedSyncUi() {
        // Merges sync broadcasts into one counter refresh plus one incremental reload, 500 ms
        // after the last broadcast; each new call cancels the pending one. Without a grid recycler
        // it runs at once.
        if (recyclerViewSeries == null) {
            cacheLoadIncremental = true;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            loadSeriesFromCache();
            return;
        }
        if (pendingSyncUiRunnable != null) recyclerViewSeries.removeCallbacks(pendingSyncUiRunnable);
        pendingSyncUiRunnable = () -> {
            pendingSyncUiRunnable = null;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            cacheLoadIncremental = true;
            loadSeriesFromCache();
        };
        recyclerViewSeries.postDelayed(pendingSyncUiRunnable, 500);
    }

    /** Prepara os cartões de pôster para navegação D-pad. */
    private void prepareCatalogPostersForDpad() {
        // Turns interaction back on and re-prepares the visible posters so D-pad focus can land on
        // them; it is also handed to CatalogDpadNavigation.focusFlatCatalogPosterBelow as a
        // preparation callback.
        if (!isAdded() || recyclerViewSeries == null) return;
        setFragmentInteractionEnabled(true);
        reapplySeriesCatalogFocusPolicy();
    }

    /**
     * Adds a child-attach listener, one more per call, that prepares the card container of every
     * attached grid child for click focus, only in control mode.
     */
    private void installCatalogPosterAttachListener() {
        if (recyclerViewSeries == null) return;
        recyclerViewSeries.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
                    View cardContainer = view.findViewById(R.id.layout_card_container);
                    if (cardContainer != null) {
                        TouchFocusUtils.setupClickableFocus(cardContainer, getContext());
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) { }
        });
    }

    /**
     * Aplica foco apenas nos pôsteres de uma fileira de categoria; o RecyclerView da fileira não recebe foco.
     */
    private void applyPosterFocusPolicyToCategoryRowView(@NonNull View rowView) {
        // For a row layout hosting its own item list under rv_category_items, the inner recycler
        // is made unfocusable and each attached card container is prepared, so D-pad focus moves
        // between posters instead of stopping on the row list. Other layouts are ignored.
        View itemsView = rowView.findViewById(R.id.rv_category_items);
        if (!(itemsView instanceof RecyclerView)) return;
        RecyclerView itemsRv = (RecyclerView) itemsView;
        itemsRv.setFocusable(false);
        itemsRv.setFocusableInTouchMode(false);
        Context ctx = getContext();
        if (ctx == null) return;
        int n = itemsRv.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = itemsRv.getChildAt(i);
            View card = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (card != null) {
                TouchFocusUtils.setupClickableFocus(card, ctx);
            }
        }
    }

    /**
     * Paints a small first batch, such as the 50 series fetched by loadSeriesFromCacheOrNetwork,
     * while the full catalog loads. It is skipped, before and after the background grouping, when
     * a larger dataset is already in memory. Items are grouped by the text after the first "|" of
     * their group, each category sorted newest first, and published with a rebuilt chip list.
     */
    private void showBootstrapSeries(List<ContentItem> bootstrapSeries) {
        if (!isAdded() || bootstrapSeries == null || bootstrapSeries.isEmpty()) {
            return;
        }

        if (dataLoaded && todasSeries != null && !todasSeries.isEmpty()
                && todasSeries.size() > bootstrapSeries.size()) {
            Log.d("SeriesFragment", "⏭️ Bootstrap parcial ignorado: já existe dataset maior em memória (atual="
                    + todasSeries.size() + ", bootstrap=" + bootstrapSeries.size() + ")");
            return;
        }

        executeInBackground(() -> {
            if (!isAdded()) return;

            Map<String, List<ContentItem>> categoriesMap = gcOptimizer.createOptimizedMap(50);
            List<ContentItem> nonAdultSeries = gcOptimizer.createOptimizedList(bootstrapSeries.size());

            for (ContentItem serie : bootstrapSeries) {
                if (serie == null) continue;
                String groupName = serie.getGroup() != null ? serie.getGroup() : "";
                String categoryName;

                // Example: "12|Drama" becomes "Drama"; "Drama|", with nothing after the bar, stays
                // "Drama|"; an empty group becomes "Geral".
                if (groupName.contains("|")) {
                    int index = groupName.indexOf("|");
                    categoryName = (index >= 0 && index < groupName.length() - 1)
                            ? groupName.substring(index + 1).trim()
                            : groupName.trim();
                } else {
                    categoryName = groupName.isEmpty() ? "Geral" : groupName.trim();
                }

                // Adult items still go into their category's list in the map but are left out of
                // todasSeries.
                categoriesMap.computeIfAbsent(categoryName, k -> gcOptimizer.createOptimizedList(80)).add(serie);
                
                // Conteúdo adulto fica fora da lista geral
                if (!isAdultContent(serie)) {
                    nonAdultSeries.add(serie);
                }
            }

            sortAllSeriesCategoriesByReleaseDateDesc(categoriesMap);

            if (!isAdded() || getActivity() == null) return;
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;

            activity.runOnUiThread(() -> {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                // Checked again on the UI thread because another load may have published a larger
                // dataset while the grouping ran.
                if (dataLoaded && todasSeries != null && !todasSeries.isEmpty()
                        && todasSeries.size() > nonAdultSeries.size()) {
                    Log.d("SeriesFragment", "⏭️ Bootstrap parcial não aplicado na UI: dataset atual é maior (atual="
                            + todasSeries.size() + ", bootstrap=" + nonAdultSeries.size() + ")");
                    return;
                }

                seriesPorCategoria.clear();
                resetCatalogRenderState();
                seriesPorCategoria.putAll(categoriesMap);

                todasSeries.clear();
                todasSeries.addAll(nonAdultSeries);

                seriesPorCategoria.put("Todos", todasSeries);
                todasSeriesCacheado = true;
                dataLoaded = true;

                List<ContentItem> categoriasOrdenadas = new ArrayList<>();
                List<ContentItem> categoriasNormais = new ArrayList<>();
                List<ContentItem> categoriasAdultas = new ArrayList<>();
                Set<String> categoriasAdicionadas = new HashSet<>();

                ContentItem categoriasSpecial = new ContentItem();
                categoriasSpecial.setTitle("Todos");
                categoriasSpecial.setType("category");
                categoriasOrdenadas.add(categoriasSpecial);

                ContentItem recentesSpecial = new ContentItem();
                recentesSpecial.setTitle("Recentes");
                recentesSpecial.setType("category");
                recentesSpecial.setDescription(String.valueOf(buildRecentSeriesList().size()));
                recentesSpecial.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                categoriasOrdenadas.add(recentesSpecial);

                int totalFavoritos = FavoritesManager
                        .getInstance(requireContext())
                        .getFavoritesByType(todasSeries, "series")
                        .size();

                for (String cat : seriesPorCategoria.keySet()) {
                    if ("Todos".equals(cat) || "Recentes".equals(cat)) continue;

                    ContentItem categoryItem = new ContentItem();
                    categoryItem.setTitle(cat);
                    categoryItem.setType("category");
                    categoriasAdicionadas.add(cat.trim().toLowerCase());

                    if (isAdultCategory(cat)) {
                        categoriasAdultas.add(categoryItem);
                    } else {
                        categoriasNormais.add(categoryItem);
                    }
                }

                // Ordem da API; sem ela, usa os nomes de categoria vindos do Room
                XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
                List<String> apiOrder = (manager != null) ? manager.getSeriesCategoryOrder() : null;
                if ((apiOrder == null || apiOrder.isEmpty())) {
                    synchronized (roomSeriesCategoryNames) {
                        if (!roomSeriesCategoryNames.isEmpty()) {
                            apiOrder = new ArrayList<>(roomSeriesCategoryNames);
                        }
                    }
                }

                // As in atualizarListaCategorias, during a full refresh names from the order list
                // with no items yet still get chips.
                if (isHydratingSeries && apiOrder != null && !apiOrder.isEmpty()) {
                    for (String catName : apiOrder) {
                        if (catName == null || catName.trim().isEmpty()) continue;
                        String normalized = catName.trim().toLowerCase();
                        if (categoriasAdicionadas.contains(normalized)) continue;

                        ContentItem categoryItem = new ContentItem();
                        categoryItem.setTitle(catName);
                        categoryItem.setType("category");

                        if (isAdultCategory(catName)) {
                            categoriasAdultas.add(categoryItem);
                        } else {
                            categoriasNormais.add(categoryItem);
                        }

                        categoriasAdicionadas.add(normalized);
                    }
                }

                categoriasOrdenadas.addAll(orderCategoriesByApiOrder(categoriasNormais, categoriasAdultas, apiOrder));

                Map<String, Integer> categoryCountMap = new HashMap<>();
                for (Map.Entry<String, List<ContentItem>> entry : seriesPorCategoria.entrySet()) {
                    String categoriaName = entry.getKey();
                    Integer displayCount = resolveSeriesCategoryDisplayCount(categoriaName, entry.getValue());
                    if (displayCount != null) {
                        categoryCountMap.put(categoriaName, displayCount);
                    }
                }
                categoryCountMap.put("Favoritos", totalFavoritos);
                if (isHydratingSeries && apiOrder != null) {
                    for (String catName : apiOrder) {
                        if (catName == null || catName.trim().isEmpty()) continue;
                        Integer displayCount = resolveSeriesCategoryDisplayCount(catName, seriesPorCategoria.get(catName));
                        if (displayCount != null) {
                            categoryCountMap.putIfAbsent(catName, displayCount);
                        }
                    }
                }

                if (adapterCategorias != null && recyclerViewCategorias != null) {
                    adapterCategorias.setCategoryCounts(categoryCountMap);
                    adapterCategorias.setCategoryStatusLabels(buildSeriesCategoryStatusLabels());
                    adapterCategorias.updateList(categoriasOrdenadas);

                    // Mantém a seleção atual se ela ainda existir na lista; senão, seleciona a primeira
                    String toSelect = categoriaSelecionada;
                    boolean selectionPresent = false;
                    if (toSelect != null) {
                        for (ContentItem categoryItem : categoriasOrdenadas) {
                            if (categoryItem != null && toSelect.equals(categoryItem.getTitle())) {
                                selectionPresent = true;
                                break;
                            }
                        }
                    }
                    if (!selectionPresent && !categoriasOrdenadas.isEmpty()) {
                        toSelect = categoriasOrdenadas.get(0).getTitle();
                    }

                    if (toSelect != null && !toSelect.isEmpty()) {
                        categoriaSelecionada = toSelect;
                        adapterCategorias.setSelectedCategory(categoriaSelecionada);
                        mostrarSeriesDaCategoria(categoriaSelecionada);
                    }
                }

                if (loadingView != null) loadingView.setVisibility(View.GONE);
                finishCategoryTransition();
                recalcularContadores();
            });
        });
    }

    private void recalcularContadores() {
        if (!isAdded()) return;
        Runnable counterTask = () -> {
            if (!isAdded()) return;
            Map<String, Integer> novosContadores = new HashMap<>();
            
            List<Map.Entry<String, List<ContentItem>>> entries = new ArrayList<>(seriesPorCategoria.entrySet());

            for (Map.Entry<String, List<ContentItem>> entry : entries) {
                String categoria = entry.getKey();
                if ("Todos".equals(categoria) || "Recentes".equals(categoria)) continue;
                Integer displayCount = resolveSeriesCategoryDisplayCount(categoria, entry.getValue());
                if (displayCount != null) {
                    novosContadores.put(categoria, displayCount);
                }
            }

            if (!isHydratingSeries) {
                novosContadores.put("Todos", getBestKnownSeriesTotalCount());
            }

            Context ctx = getContext();
            // Favourites are counted over a copy, so a concurrent replacement of todasSeries does
            // not disturb the iteration.
            List<ContentItem> todasSeriesCopy = (todasSeries != null) ? new ArrayList<>(todasSeries) : Collections.emptyList();
            
            if (ctx != null) {
                try {
                    int totalFavoritos = FavoritesManager
                            .getInstance(ctx.getApplicationContext())
                            .getFavoritesByType(todasSeriesCopy, "series")
                            .size();
                    novosContadores.put("Favoritos", totalFavoritos);
                } catch (Exception e) {
                    Log.e("SeriesFragment", "Erro ao contar favoritos", e);
                    novosContadores.put("Favoritos", 0);
                }
            }

            Map<String, String> categoryStatusLabels = buildSeriesCategoryStatusLabels();

            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isAdded()) {
                activity.runOnUiThread(() -> {
                    if (!isAdded() || adapterCategorias == null) return;
                    adapterCategorias.setCategoryStatusLabels(categoryStatusLabels);
                    adapterCategorias.setCategoryCounts(novosContadores);
                    Log.d("SeriesFragment", "✅ Contadores recalculados: " + novosContadores.size() + " categorias");
                });
            }
        };

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(counterTask);
        } else {
            counterTask.run(); // Fallback caso o Executor esteja encerrado
        }
    }

    /**
     * Prefers the repository's domain total, since todasSeries may hold only the first page: with
     * 4200 stored and 30 loaded, the header shows 4200. Falls back to the loaded size when the
     * total is unknown or zero.
     */
    private int getBestKnownSeriesTotalCount() {
        if (knownDbTotalSeries > 0) {
            return knownDbTotalSeries;
        }
        return todasSeries != null ? todasSeries.size() : 0;
    }

    /**
     * Account key for pagination snapshots; without a context it keeps the last snapshot instead
     * of resolving a new one.
     */
    private String getSeriesAccountSnapshot() {
        Context context = getContext();
        if (context == null) {
            return currentAccountKeySnapshot;
        }
        return resolveAccountKey(context.getApplicationContext());
    }

    /**
     * Starts a new pagination query. Under loadMoreLock it bumps queryGeneration, which voids any
     * page still in flight, resets offsets, flags and the displayed list, and records the category
     * id, search and account the new query uses. Outside the lock it cancels a pending grid update
     * and empties the adapter, so it must run on the UI thread.
     */
    private void resetSeriesPaginationState(String categoryLabel, String categoryId, String search) {
        synchronized (loadMoreLock) {
            queryGeneration++;
            currentOffset = 0;
            currentPage = 0;
            loadedIds.clear();
            hasMoreItems = true;
            isLoadingPage = false;
            isLoadingMore = false;
            lastLoadTime = 0L;
            displayedSeries.clear();
            selectedCategoryId = categoryId;
            currentSearch = search != null ? search.trim() : "";
            currentAccountKeySnapshot = getSeriesAccountSnapshot();
            currentCategoryLabelSnapshot = categoryLabel;
            currentSearchSnapshot = currentSearch;
        }

        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>());
        }
    }

    /**
     * Null-safe equality; two nulls count as equal.
     */
    private boolean safeSeriesStringEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A page is discarded when the fragment or activity is gone, or when generation, account,
     * category label or search differ from the current snapshot. Example: a request sent with
     * generation 5 returns after the user picked another category, which moved the counter to 6,
     * so it is dropped.
     */
    private boolean shouldDiscardSeriesPaginationResult(long requestGeneration, String accountKey,
                                                        String label, String search) {
        if (!isAdded() || getView() == null || getActivity() == null || getActivity().isFinishing()) {
            return true;
        }

        synchronized (loadMoreLock) {
            return requestGeneration != queryGeneration
                    || !safeSeriesStringEquals(currentAccountKeySnapshot, accountKey)
                    || !safeSeriesStringEquals(currentCategoryLabelSnapshot, label)
                    || !safeSeriesStringEquals(currentSearchSnapshot, search);
        }
    }

    /**
     * Requests the next page for the current pagination snapshot. Under loadMoreLock it claims the
     * loading flags, so concurrent calls return at once, and captures generation, label, category
     * id, search and offset; the freshly resolved account key also becomes the snapshot. The
     * repository query runs on the background executor, and the page goes back to the UI thread
     * with that snapshot.
     */
    private void requestSeriesPage() {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        Context appContext = context.getApplicationContext();

        String accountKey = resolveAccountKey(appContext);
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }

        final int batchSize = PAGE_SIZE;
        final long requestGeneration;
        final String label;
        final String categoryId;
        final String searchSnapshot;
        final int requestOffset;

        synchronized (loadMoreLock) {
            if (isLoadingPage || !hasMoreItems) {
                return;
            }
            isLoadingPage = true;
            isLoadingMore = true;

            requestGeneration = queryGeneration;
            // The label falls back to the live selection when no reset has recorded one yet.
            label = currentCategoryLabelSnapshot != null ? currentCategoryLabelSnapshot : categoriaSelecionada;
            categoryId = selectedCategoryId;
            searchSnapshot = currentSearch != null ? currentSearch : "";
            requestOffset = currentOffset;
            currentAccountKeySnapshot = accountKey;
        }

        logSeriesPagination("PAGINATION_REQUEST", categoryId, requestOffset, batchSize, -1,
                displayedSeries.size(), 0L, requestGeneration);

        executeInBackground(() -> {
            final long requestStartAtMs = SystemClock.elapsedRealtime();
            try {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) appContext;
                CatalogRepository repository = app.getCatalogRepository();

                // Thrown so the failure takes the catch path below, which clears the loading
                // flags.
                if (repository == null) {
                    throw new IllegalStateException("CatalogRepository indisponível");
                }

                List<ContentItem> pageItems;
                // Four query shapes: search within a category, search across the domain, listing a
                // category, and listing the whole domain.
                if (searchSnapshot != null && !searchSnapshot.isEmpty()) {
                    if (categoryId != null && !categoryId.isEmpty()) {
                        pageItems = repository.searchPageByCategory(
                                accountKey,
                                "SERIES",
                                categoryId,
                                searchSnapshot,
                                batchSize,
                                requestOffset
                        );
                    } else {
                        pageItems = repository.searchPageByDomain(
                                accountKey,
                                "SERIES",
                                searchSnapshot,
                                batchSize,
                                requestOffset
                        );
                    }
                } else {
                    if (categoryId != null && !categoryId.isEmpty()) {
                        pageItems = repository.itemsPageByCategory(
                                accountKey,
                                "SERIES",
                                categoryId,
                                batchSize,
                                requestOffset
                        );
                    } else {
                        pageItems = repository.itemsPageByDomain(
                                accountKey,
                                "SERIES",
                                batchSize,
                                requestOffset
                        );
                    }
                }

                // A null page is treated as empty, which counts as a short page and ends paging.
                if (pageItems == null) {
                    pageItems = new ArrayList<>();
                }
                final List<ContentItem> loadedPage = pageItems;
                final int returnedCount = pageItems.size();
                final long requestDurationMs = SystemClock.elapsedRealtime() - requestStartAtMs;

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Arguments follow the order of onSeriesPageResult's parameters: generation,
                    // account, label, search, category id, offset, returned count, elapsed time
                    // and the page.
                    activity.runOnUiThread(new SeriesPageResultTask(this, requestGeneration, accountKey,
                            label, searchSnapshot, categoryId, requestOffset, returnedCount, requestDurationMs, loadedPage));
                } else {
                    // Without an activity to post to, the loading flags are cleared here so later
                    // page requests are not blocked.
                    synchronized (loadMoreLock) {
                        isLoadingPage = false;
                        isLoadingMore = false;
                    }
                }
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Errors clear the loading flags and end the category transition, leaving what
                    // is already on screen; hasMoreItems stays true, so a later scroll can try
                    // again.
                    activity.runOnUiThread(() -> {
                        synchronized (loadMoreLock) {
                            isLoadingPage = false;
                            isLoadingMore = false;
                        }
                        logSeriesPagination("PAGINATION_ERROR", categoryId, requestOffset, batchSize, -1,
                                displayedSeries.size(), SystemClock.elapsedRealtime() - requestStartAtMs, requestGeneration);
                        finishCategoryTransition();
                    });
                }
            }
        });
    }

    /**
     * Applies one page on the UI thread. A stale page only clears the loading flags. New items are
     * appended without duplicates, and the offset advances by the number returned before
     * filtering, so the next query continues after them. An empty first page for a category with
     * nothing stored starts an on-demand fetch and keeps the loader; otherwise an empty result
     * shows the empty view and a non-empty one updates the grid.
     */
    void onSeriesPageResult(long generation,
                                    String accountKey,
                                    String categoryLabel,
                                    String search,
                                    String loadScopeCategory,
                                    int previousOffset,
                                    int pageTotal,
                                    long elapsedMs,
                                    List<ContentItem> page) {
        if (shouldDiscardSeriesPaginationResult(generation, accountKey, categoryLabel, search)) {
            synchronized (loadMoreLock) {
                isLoadingPage = false;
                isLoadingMore = false;
            }
            logSeriesPagination("PAGINATION_DISCARDED", loadScopeCategory, previousOffset,
                    PAGE_SIZE, pageTotal, displayedSeries.size(), elapsedMs, generation);
            finishCategoryTransition();
            return;
        }

        // Items are appended to a copy of what is already shown; loadedIds rejects any key seen
        // before, so a page that overlaps the previous one adds no duplicates. Null items, adult
        // items (but in the adult category the PIN opened) and items without a stable key are
        // skipped.
        List<ContentItem> presented = new ArrayList<>(displayedSeries);
        for (ContentItem item : page) {
            // Adult items are kept only when no search runs and the label is itself an adult
            // category, which opens only through the PIN dialog.
            if (item == null || (isAdultContent(item) && !(search.isEmpty() && isAdultCategory(categoryLabel)))) continue;
            String key = buildStableItemKey(item);
            if (key != null && loadedIds.add(key)) {
                presented.add(item);
            }
        }
        displayedSeries.clear();
        displayedSeries.addAll(presented);

        synchronized (loadMoreLock) {
            // Example: offset 0 with 30 returned gives offset 30, page 1, more available; a
            // following page of 12 gives offset 42, page 1, and paging stops.
            currentOffset += pageTotal;
            currentPage = currentOffset / PAGE_SIZE;
            hasMoreItems = pageTotal == PAGE_SIZE;
            isLoadingPage = false;
            isLoadingMore = false;
        }

        // A domain-wide page, with no category id, also becomes todasSeries, which the Recentes
        // and Favoritos views read.
        if (loadScopeCategory == null || loadScopeCategory.isEmpty()) {
            todasSeries.clear();
            todasSeries.addAll(presented);
        }

        boolean isCategoryLoad = loadScopeCategory != null && !loadScopeCategory.isEmpty();
        boolean isFirstPage = previousOffset == 0;
        boolean isSearch = search != null && !search.isEmpty();
        boolean hydrated = isCategoryLoad && isSeriesCategoryHydrated(categoryLabel, null);
        boolean inFlight = isCategoryLoad && seriesCategoryFetchInFlight.contains(loadScopeCategory);

        // The first non-empty page of a category marks it READY and records the number of items
        // now shown as its last known count.
        if (isCategoryLoad && isFirstPage && pageTotal > 0) {
            rememberSeriesCategoryCount(categoryLabel, presented.size());
            setSeriesCategoryUiState(categoryLabel, CategoryUiState.READY);
            logSeriesCategoryRuntime("CATEGORY_READY", categoryLabel, pageTotal, true, inFlight,
                    "room_hit", presented.size(), "room_first_page", generation);
        }

        if (presented.isEmpty()) {
            // A search, or a category already known to have data, shows the empty view; only an
            // unhydrated category gets an on-demand attempt.
            if (isCategoryLoad && isFirstPage && !isSearch && !hydrated) {
                logSeriesCategoryRuntime("CATEGORY_NOT_HYDRATED", categoryLabel, pageTotal, false,
                        inFlight, "room_miss", 0, "first_page_room_miss", generation);
                // An attempt that started, was deferred by a rate limit or is already running
                // keeps the loader visible instead of the empty view.
                boolean triggered = tryLoadCategorySeriesOnDemand(categoryLabel);
                boolean loading = seriesCategoryFetchInFlight.contains(loadScopeCategory);
                if (triggered || loading) {
                    setSeriesCategoryUiState(categoryLabel, CategoryUiState.LOADING_CATEGORY);
                    syncSeriesCategoryAdapterState();
                    showLoading(true);
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);
                    logSeriesPagination("PAGINATION_RESULT", loadScopeCategory, previousOffset,
                            PAGE_SIZE, pageTotal, displayedSeries.size(), elapsedMs, generation);
                    finishCategoryTransition();
                    return;
                }
            }
            if (adapterSeries != null) adapterSeries.updateList(new ArrayList<>());
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.GONE);
            atualizarTopo();
            finishCategoryTransition();
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);
            // updateAdapterSafely posts the new list and ends the transition; the loader stays
            // until then.
            updateAdapterSafely();
            atualizarTopo();
        }
        logSeriesPagination("PAGINATION_RESULT", loadScopeCategory, previousOffset,
                PAGE_SIZE, pageTotal, displayedSeries.size(), elapsedMs, generation);
    }

    /**
     * When shown again the screen becomes the active sync domain and is reloaded from the
     * repository. A grid without items is cleared and enters a transition, so the loader stays
     * until data arrives; a populated grid keeps its items while reloading. Hiding only disables
     * interaction.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setFragmentInteractionEnabled(!hidden);
        if (!hidden && getContext() != null) {
            CatalogSyncManager.setActiveDomain("SERIES", getContext());

            // Se o grid não tem conteúdo pronto, limpa e recarrega
            boolean uiHealthy = dataLoaded && adapterSeries != null && adapterSeries.getItemCount() > 0;
            if (!uiHealthy) {
                beginCategoryTransition();
                clearSeriesGridForDomainSwitch();
            } else {
                categoryTransitionInProgress = false;
                showLoading(false);
            }
            loadSeriesFromCache();
        }
    }

    /**
     * Empties the grid and paging state for a fresh load after the screen is shown again. Unlike
     * resetSeriesPaginationState it leaves queryGeneration and the snapshots as they are, so a
     * page already in flight is still accepted when it arrives.
     */
    private void clearSeriesGridForDomainSwitch() {
        synchronized (loadMoreLock) {
            currentPage = 0;
            currentOffset = 0;
            isLoadingMore = false;
            isLoadingPage = false;
            hasMoreItems = true;
            lastLoadTime = 0L;
            loadedIds.clear();
            displayedSeries.clear();
        }
        if (recyclerViewSeries != null && pendingUpdateRunnable != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>());
        }
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for showing a category; logs the switch and hands it to
     * mostrarSeriesDaCategoria_OLD_UNUSED, which holds the whole flow.
     */
    private void mostrarSeriesDaCategoria(String categoria) {
        Log.d("CatSwitch-Series", "ENTER mostrarSeriesDaCategoria('" + categoria + "') — GRID");
        mostrarSeriesDaCategoria_OLD_UNUSED(categoria);
    }

    // Fluxo efetivo de seleção de categoria, chamado por mostrarSeriesDaCategoria
    private void mostrarSeriesDaCategoria_OLD_UNUSED(String categoria) {
        // Favoritos e Recentes são tratados separadamente
        if ("Favoritos".equals(categoria)) {
            // Shortcut chips have their own renderers; each path also applies a pending restart
            // scroll, since none of them reaches requestSeriesPage from here.
            mostrarFavoritos();
            applyPendingRestoreScrollIfAny();
            return;
        }
        if ("Recentes".equals(categoria)) {
            mostrarRecentesSeries();
            applyPendingRestoreScrollIfAny();
            return;
        }
        
        if ("Todos".equals(categoria)) {
            mostrarTodasSeries();
            applyPendingRestoreScrollIfAny();
            return;
        }

        // DEFENSIVO: evitar processar a mesma categoria novamente
        if (categoria.equals(categoriaSelecionada) && !displayedSeries.isEmpty()
                && adapterSeries != null && adapterSeries.getItemCount() > 0
                && !isLoadingMore && !isLoadingPage && !categoryTransitionInProgress) {
            // Reached only when this category is already selected with items on screen and no load
            // or transition running; a repeated click then changes nothing.
            Log.d("SeriesFragment", "✅ Categoria '" + categoria
                    + "' já está selecionada e exibindo conteúdo, ignorando clique duplicado");
            return;
        }

        categoriaSelecionada = categoria;

        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }

        // The READY/LOADING/COLD label here is only logged: 30 known items give READY, 5 give
        // LOADING, and no known count gives COLD.
        Integer displayCount = resolveSeriesCategoryDisplayCount(categoria, null);
        int displayed = displayCount != null ? displayCount.intValue() : 0;
        String state = displayed >= 24 ? "READY" : (displayed > 0 ? "LOADING" : "COLD");
        MigrationFlags.log("CATEGORY_STATE domain=SERIES categoryId=" + categoria + " state=" + state
                + " items=" + displayed);

        // Three branches follow: a confirmed-empty category shows the empty view, a category with
        // a known id starts paging, and a name with no id tries a repository recheck or an
        // on-demand fetch.
        String categoryId = resolveSeriesCategoryId(categoria);
        XtreamDataManager xtreamManager = null;
        boolean globalReady = false;
        if (getContext() != null) {
            xtreamManager = XtreamDataManager.getInstance(getContext());
        }
        if (xtreamManager != null) {
            globalReady = xtreamManager.isFullCatalogReady() || xtreamManager.isVodCatalogReady();
        }
        MigrationFlags.log("CATEGORY_CLICK domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " hydrated=" + isSeriesCategoryHydrated(categoria, null) + " globalReady=" + globalReady);

        MigrationFlags.log("CATEGORY_RENDER_DECISION domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " state=" + getSeriesCategoryRenderState(categoria, null));

        boolean hasPages = isSeriesCategoryHydrated(categoria, null);
        boolean inFlight = categoryId != null && seriesCategoryFetchInFlight.contains(categoryId);
        // Confirmed empty needs a known count of zero plus a completed on-demand fetch no longer
        // running; paging is switched off so scrolling cannot request more.
        if (displayCount != null && displayCount == 0 && isSeriesCategoryConfirmedEmpty(categoria)) {
            setSeriesCategoryUiState(categoria, CategoryUiState.EMPTY_CONFIRMED);
            logSeriesCategoryRuntime("CATEGORY_EMPTY_CONFIRMED", categoria, 0, true, inFlight,
                    "success", 0, "successful_zero_items_response", getCurrentSeriesGeneration());
            syncSeriesCategoryAdapterState();
            synchronized (loadMoreLock) {
                currentPage = 0;
                currentOffset = 0;
                displayedSeries.clear();
                loadedIds.clear();
                isLoadingMore = false;
                isLoadingPage = false;
                hasMoreItems = false;
            }
            if (adapterSeries != null)
                adapterSeries.updateList(new ArrayList<>());
            atualizarTopo();
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
            if (recyclerViewSeries != null)
                recyclerViewSeries.setVisibility(View.GONE);
            finishCategoryTransition();
            return;
        } else if (categoryId != null && !categoryId.isEmpty()) {
            // A category with no pages and no known count is shown as loading; the first page
            // request decides whether an on-demand fetch is needed.
            if (!hasPages && displayed == 0) {
                logSeriesCategoryRuntime("CATEGORY_NOT_HYDRATED", categoria, -1, false, inFlight,
                        "room_pending", 0, "pre_first_page_probe", getCurrentSeriesGeneration());
                setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
            } else {
                setSeriesCategoryUiState(categoria, CategoryUiState.READY);
            }
            syncSeriesCategoryAdapterState();
            MigrationFlags.log("UI_SERIES_CATEGORY_SELECT category=" + categoria + " items=" + displayed
                    + " displayedBefore=" + displayedSeries.size());

            if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
                recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
                pendingUpdateRunnable = null;
            }
            
            // Cleared now, before the reset below does the same under a new generation, so nothing
            // of the previous category stays visible in between.
            synchronized (loadMoreLock) {
                currentPage = 0;
                displayedSeries.clear();
                isLoadingMore = false;
                lastLoadTime = 0;
            }

            keepFocusOnSelectedCategory(categoria);

            // Without a search the category is paged from the repository; with one, filtrarSeries
            // runs the search inside this category.
            if (queryBusca == null || queryBusca.trim().isEmpty()) {
                queryBusca = "";
                currentSearch = "";
                resetSeriesPaginationState(categoria, categoryId, "");
                requestSeriesPage();
                applyPendingRestoreScrollIfAny();
            } else {
                filtrarSeries(queryBusca);
            }
            atualizarTopo();
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewSeries != null) {
                recyclerViewSeries.setVisibility(View.VISIBLE);
            }
        } else {
            // Reached when the name resolves to no category id.
            MigrationFlags.log("UI_SERIES_CATEGORY_EMPTY category=" + categoria + " onDemandAttempt=true globalReady=" + globalReady);

            int localSize = todasSeries != null ? todasSeries.size() : 0;
            String targetCategoryId = resolveSeriesCategoryId(categoria);
            boolean isSyncing = CatalogSyncManager.isSyncingDomain("SERIES");
            boolean isSyncedByBackground = targetCategoryId != null
                    && CatalogSyncManager.isCategorySyncedByBackground("SERIES", targetCategoryId);

            // A repository recheck is allowed when the catalog is marked ready, when the running
            // background sync already covered this category, or when at least 500 series are
            // loaded locally.
            boolean allowRoomRecheck = globalReady
                    || (isSyncing && isSyncedByBackground)
                    || localSize >= 500;

            if (allowRoomRecheck && targetCategoryId != null && !targetCategoryId.isEmpty()) {
                long now = System.currentTimeMillis();
                Long lastTry = seriesCategoryLastAttemptMs.get("room_" + targetCategoryId);
                // Once per five seconds per category; the "room_" prefix keeps this apart from the
                // on-demand throttle, which uses the bare id.
                if (lastTry == null || now - lastTry > 5000) {
                    seriesCategoryLastAttemptMs.put("room_" + targetCategoryId, now);

                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START domain=SERIES categoryId=" + targetCategoryId);
                    Log.d("SeriesFragment", "🔄 Categoria '" + categoria + "' vazia — carregando SÓ categoryId="
                            + targetCategoryId + " do Room");
                    startSeriesCategoryHydrationUi(categoria, "room_recheck");

                    // Buscar APENAS a subcategoria específica do Room
                    final String finalCatId = targetCategoryId;

                    backgroundExecutor.execute(() -> {
                        try {
                            Context appCtx = getContext() != null ? getContext().getApplicationContext() : null;
                            if (appCtx == null || !isAdded())
                                return;

                            String accountKey = resolveAccountKey(appCtx);
                            CatalogRepository roomRepo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                            if (roomRepo == null || accountKey == null)
                                return;

                            // Buscar APENAS itens desta categoryId
                            List<ContentItem> roomItems = roomRepo.allItemsByCategory(
                                    accountKey, "SERIES", finalCatId);

                            if (!isAdded() || getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                if (!isAdded() || getActivity() == null)
                                    return;

                                if (roomItems != null && !roomItems.isEmpty()) {
                                    List<ContentItem> filtered = new ArrayList<>();
                                    for (ContentItem item : roomItems) {
                                        if (!isAdultContent(item))
                                            filtered.add(item);
                                    }
                                    // The category keeps every stored item, adult ones included,
                                    // while only non-adult items not already present by id are
                                    // appended to todasSeries.
                                    seriesPorCategoria.put(categoria, roomItems);

                                    Set<String> todasIds = new HashSet<>();
                                    for (ContentItem s : todasSeries) {
                                        if (s != null && s.getId() != null)
                                            todasIds.add(s.getId());
                                    }
                                    for (ContentItem item : filtered) {
                                        if (item != null && item.getId() != null) {
                                            if (todasIds.add(item.getId())) {
                                                todasSeries.add(item);
                                            }
                                        }
                                    }
                                    seriesPorCategoria.put("Todos", todasSeries);

                                    MigrationFlags.log("CATEGORY_ROOM_HIT domain=SERIES categoryId=" + finalCatId
                                            + " items=" + roomItems.size());
                                    MigrationFlags.log("UI_SWITCH_TO_LOCAL domain=SERIES categoryId="
                                            + finalCatId + " items=" + roomItems.size());
                                    Log.d("SeriesFragment", "✅ Injetados " + roomItems.size()
                                            + " itens do Room para '" + categoria + "'");
                                    finishSeriesCategoryHydrationUi(categoria, roomItems.size(), "room_recheck");

                                    // Only a category still selected is shown again; this second
                                    // call now finds items and takes the paging branch.
                                    if (categoria.equals(categoriaSelecionada)) {
                                        synchronized (loadMoreLock) {
                                            displayedSeries.clear();
                                            isLoadingMore = false;
                                        }
                                        mostrarSeriesDaCategoria(categoria);
                                    }
                                } else {
                                    MigrationFlags.log("CATEGORY_ROOM_MISS domain=SERIES categoryId=" + finalCatId);
                                    MigrationFlags.log("CATEGORY_API_FALLBACK domain=SERIES categoryId=" + finalCatId
                                            + " reason=no_local_data");
                                    Log.d("SeriesFragment", "⚠️ Room vazio para categoryId=" + finalCatId
                                            + " → API fallback");
                                    // With nothing stored the network fetch is tried; if it does
                                    // not start, the category is recorded as having no items and
                                    // stays unhydrated.
                                    if (!tryLoadCategorySeriesOnDemand(categoria)) {
                                        finishSeriesCategoryHydrationUi(categoria, 0, "room_recheck");
                                    }
                                }
                                finishCategoryTransition();
                            });
                        } catch (Exception e) {
                            if (!isAdded() || getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                failSeriesCategoryHydrationUi(categoria, "room_recheck");
                                finishCategoryTransition();
                            });
                        }
                    });
                    return;
                }
            }

            MigrationFlags.log("CATEGORY_API_FALLBACK domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                    + " reason=no_local_data");
            // A started or deferred on-demand fetch keeps the current state; its callbacks update
            // the view.
            if (tryLoadCategorySeriesOnDemand(categoria))
                return;
            // While a refresh, page load, first load or sync is under way, an empty result is not
            // final: the loader stays and the chip is marked loading.
            if (isHydratingSeries || isLoadingMore || !dataLoaded || CatalogSyncManager.isSyncingDomain("SERIES")) {
                Log.d("SeriesFragment", "⏳ EMPTY adiado: categoria='" + categoria + "' hydrating=" + isHydratingSeries
                        + " loadingMore=" + isLoadingMore + " dataLoaded=" + dataLoaded + " syncing=" + CatalogSyncManager.isSyncingDomain("SERIES"));
                setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
                syncSeriesCategoryAdapterState();
                recalcularContadores();
                showLoading(true);
                if (emptyView != null)
                    emptyView.setVisibility(View.GONE);
                if (recyclerViewSeries != null)
                    recyclerViewSeries.setVisibility(View.VISIBLE);
                return;
            }
            // Nothing is known and nothing is loading, so the category is marked COLD and the
            // empty view is shown.
            setSeriesCategoryUiState(categoria, CategoryUiState.COLD);
            MigrationFlags.log("CATEGORY_NOT_HYDRATED domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                    + " reason=no_confirmed_zero_items_response");
            syncSeriesCategoryAdapterState();
            Log.w("SeriesFragment", "Categoria sem hidratação confirmada: " + categoria);
            
            displayedSeries.clear();
            if (adapterSeries != null) {
                adapterSeries.updateList(new ArrayList<>());
            }
            atualizarTopo();
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (recyclerViewSeries != null) {
                recyclerViewSeries.setVisibility(View.GONE);
            }
            finishCategoryTransition();
        }
    }

    /**
     * Shows recently watched series as one list without paging: hasMoreItems is false, so
     * scrolling requests nothing more. The list is also stored under "Recentes" in the category
     * map.
     */
    private void mostrarRecentesSeries() {
        categoriaSelecionada = "Recentes";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }

        recentesSeries = buildRecentSeriesList();
        seriesPorCategoria.put("Recentes", recentesSeries);

        synchronized (loadMoreLock) {
            currentPage = 0;
            currentOffset = 0;
            displayedSeries.clear();
            displayedSeries.addAll(recentesSeries);
            loadedIds.clear();
            isLoadingMore = false;
            isLoadingPage = false;
            hasMoreItems = false;
            lastLoadTime = 0L;
        }

        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>(displayedSeries));
        }

        atualizarTopo();

        if (emptyView != null) {
            emptyView.setVisibility(recentesSeries.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setVisibility(recentesSeries.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds up to 30 recently watched series in the order the history returns them. Each history
     * entry whose content type names a series or an episode is matched to a non-adult item of
     * todasSeries by series id, then by content id; a watched series absent from todasSeries is
     * left out, and each item appears once.
     */
    private List<ContentItem> buildRecentSeriesList() {
        List<ContentItem> result = new ArrayList<>();
        if (getContext() == null || todasSeries == null || todasSeries.isEmpty()) {
            return result;
        }

        Map<String, ContentItem> itemsById = new HashMap<>();
        for (ContentItem item : todasSeries) {
            if (item == null || isAdultContent(item)) continue;
            if (item.getId() == null || item.getId().trim().isEmpty()) continue;
            itemsById.put(item.getId().trim(), item);
        }

        List<WatchProgress> history = WatchProgressManager.getInstance(requireContext())
                .getRecentWatchHistory(180, false);

        for (WatchProgress progress : history) {
            if (progress == null) continue;
            String contentType = progress.getContentType() != null
                    ? progress.getContentType().toLowerCase(Locale.ROOT)
                    : "";
            // The lowercased type is tested for "series", "episode" and the Portuguese spellings
            // with and without the accent, so any of these forms counts.
            boolean isSeriesProgress = contentType.contains("series")
                    || contentType.contains("episode")
                    || contentType.contains("s\u00e9rie")
                    || contentType.contains("serie");
            if (!isSeriesProgress) continue;

            ContentItem match = null;
            String seriesId = progress.getSeriesId();
            if (seriesId != null && !seriesId.trim().isEmpty()) {
                match = itemsById.get(seriesId.trim());
            }
            if (match == null) {
                String contentId = progress.getContentId();
                if (contentId != null && !contentId.trim().isEmpty()) {
                    match = itemsById.get(contentId.trim());
                }
            }

            if (match != null && !result.contains(match)) {
                result.add(match);
            }
            if (result.size() >= 30) {
                break;
            }
        }

        return result;
    }

    /**
     * Loose key for matching category names: the display name is lowercased, accents are stripped
     * by NFD decomposition and removal of combining marks, and each run of characters other than
     * a-z and 0-9 becomes one space. For a name displayName leaves unchanged, "  Ação & Aventura "
     * becomes "acao aventura". A null name gives "".
     */
    private String normalizeCategoryLookupKey(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = Normalizer.normalize(
                        CategoryGroupParser.displayName(raw).trim().toLowerCase(Locale.ROOT),
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Stricter key that keeps punctuation: lowercased with accents stripped, whitespace runs
     * collapsed and spaces around "+" removed. Example: "Drama  + Comedy" becomes "drama+comedy",
     * where the loose key would be "drama comedy".
     */
    private String normalizeCategoryExactKey(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = CategoryGroupParser.displayName(raw).trim().toLowerCase(Locale.ROOT);
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignored) {
        }
        normalized = normalized.replaceAll("\\s+", " ");
        normalized = normalized.replaceAll("\\s*\\+\\s*", "+");
        return normalized.trim();
    }

    /**
     * State and count maps are keyed by the trimmed raw name, not a normalized key, so "Drama" and
     * "drama" are tracked separately.
     */
    private String getSeriesCategoryUiKey(String categoria) {
        return categoria != null ? categoria.trim() : "";
    }

    /**
     * Prefers the category id in logs and falls back to the trimmed name when no id resolves.
     */
    private String getSeriesCategoryLogId(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            return categoryId.trim();
        }
        return getSeriesCategoryUiKey(categoria);
    }

    /**
     * Hydrated means something is known about the category: local items, a confirmed empty result,
     * or a positive last known count.
     */
    private boolean isSeriesCategoryHydrated(String categoria, List<ContentItem> localItems) {
        if (localItems != null && !localItems.isEmpty()) {
            return true;
        }
        if (isSeriesCategoryConfirmedEmpty(categoria)) {
            return true;
        }
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        return lastKnown != null && lastKnown > 0;
    }

    /**
     * Render state for logs: local items give READY, a fetch in flight gives LOADING_CATEGORY, a
     * stored EMPTY_CONFIRMED that no longer passes the confirmation check is reported as COLD, and
     * no state defaults to COLD.
     */
    private String getSeriesCategoryRenderState(String categoria, List<ContentItem> localItems) {
        if (localItems != null && !localItems.isEmpty()) {
            return CategoryUiState.READY.name();
        }
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId != null && seriesCategoryFetchInFlight.contains(categoryId)) {
            return CategoryUiState.LOADING_CATEGORY.name();
        }
        CategoryUiState state = seriesCategoryUiStates.get(getSeriesCategoryUiKey(categoria));
        if (state == CategoryUiState.EMPTY_CONFIRMED && !isSeriesCategoryConfirmedEmpty(categoria)) {
            return CategoryUiState.COLD.name();
        }
        return state != null ? state.name() : CategoryUiState.COLD.name();
    }

    /**
     * Confirmed empty only when the id is known, no fetch for it is running, an on-demand fetch
     * for it completed, and its last known count is exactly 0; a missing count does not qualify.
     */
    private boolean isSeriesCategoryConfirmedEmpty(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty() || seriesCategoryFetchInFlight.contains(categoryId)) {
            return false;
        }
        if (!seriesCategoryFetchCompleted.contains(categoryId)) {
            return false;
        }
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        return lastKnown != null && lastKnown == 0;
    }

    /**
     * Blank names are ignored; every accepted change is logged.
     */
    private void setSeriesCategoryUiState(String categoria, CategoryUiState state) {
        String key = getSeriesCategoryUiKey(categoria);
        if (key.isEmpty()) {
            return;
        }
        seriesCategoryUiStates.put(key, state);
        MigrationFlags.log("CATEGORY_UI_STATE domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " state=" + state.name());
    }

    /**
     * Negative counts and blank names are ignored, and the log line is written only when the value
     * changes.
     */
    private void rememberSeriesCategoryCount(String categoria, int itemCount) {
        String key = getSeriesCategoryUiKey(categoria);
        if (key.isEmpty() || itemCount < 0) {
            return;
        }
        Integer previous = seriesCategoryLastKnownCounts.get(key);
        seriesCategoryLastKnownCounts.put(key, itemCount);
        if (previous == null || previous != itemCount) {
            MigrationFlags.log("CATEGORY_COUNTER_UPDATED domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                    + " count=" + itemCount);
        }
    }

    /**
     * Count shown on a chip: the local list's size when it has items, which is also remembered; 0
     * for a confirmed empty category; else the last known positive count; null otherwise, which
     * callers leave out of the counts map.
     */
    private Integer resolveSeriesCategoryDisplayCount(String categoria, List<ContentItem> localItems) {
        if (categoria == null || categoria.trim().isEmpty()) {
            return null;
        }
        if (localItems != null && !localItems.isEmpty()) {
            rememberSeriesCategoryCount(categoria, localItems.size());
            return localItems.size();
        }
        CategoryUiState state = seriesCategoryUiStates.get(getSeriesCategoryUiKey(categoria));
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        if (state == CategoryUiState.EMPTY_CONFIRMED) {
            return 0;
        }
        return lastKnown != null && lastKnown > 0 ? lastKnown : null;
    }

    /**
     * Only categories in LOADING_CATEGORY get a status label, an empty string, keyed by the
     * trimmed names used for UI state. The states are copied first so the loop does not hold the
     * synchronized map.
     */
    private Map<String, String> buildSeriesCategoryStatusLabels() {
        Map<String, String> statusLabels = new HashMap<>();
        Map<String, CategoryUiState> states = new HashMap<>(seriesCategoryUiStates);
        for (Map.Entry<String, CategoryUiState> entry : states.entrySet()) {
            if (entry.getValue() == CategoryUiState.LOADING_CATEGORY) {
                statusLabels.put(entry.getKey(), "");
            }
        }
        return statusLabels;
    }

    private void syncSeriesCategoryAdapterState() {
        if (adapterCategorias != null) {
            adapterCategorias.setCategoryStatusLabels(buildSeriesCategoryStatusLabels());
        }
    }

    /**
     * Puts a category into the loading state for a fetch from source: state LOADING_CATEGORY,
     * pending grid updates cancelled, grid emptied, loader shown, chip labels and counters
     * refreshed. queryGeneration is not touched, so a page request already running may still land.
     */
    private void startSeriesCategoryHydrationUi(String categoria, String source) {
        setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
        logSeriesCategoryRuntime(
                "CATEGORY_LOADING",
                categoria,
                -1,
                isSeriesCategoryHydrated(categoria, null),
                isSeriesCategoryFetchInFlight(categoria),
                source,
                0,
                source,
                getCurrentSeriesGeneration()
        );
        MigrationFlags.log("CATEGORY_HYDRATION_START domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " source=" + source);
        keepFocusOnSelectedCategory(categoria);
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        synchronized (loadMoreLock) {
            currentPage = 0;
            displayedSeries.clear();
            isLoadingMore = false;
            lastLoadTime = 0L;
        }
        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>());
        }
        showLoading(true);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setVisibility(View.VISIBLE);
        }
        syncSeriesCategoryAdapterState();
        recalcularContadores();
    }

    /**
     * Records a fetch outcome: items make the category READY; zero items from an on-demand fetch
     * confirm it empty; zero from any other source, such as a repository recheck, leave it COLD,
     * since that alone does not show the category is empty. Chip labels and counters are refreshed
     * afterwards.
     */
    private void finishSeriesCategoryHydrationUi(String categoria, int itemCount, String source) {
        rememberSeriesCategoryCount(categoria, Math.max(0, itemCount));
        String result = "on_demand".equals(source) ? "success" : "room_hit";
        if (itemCount > 0) {
            setSeriesCategoryUiState(categoria, CategoryUiState.READY);
            logSeriesCategoryRuntime(
                    "CATEGORY_READY",
                    categoria,
                    itemCount,
                    true,
                    isSeriesCategoryFetchInFlight(categoria),
                    result,
                    Math.max(0, itemCount),
                    source,
                    getCurrentSeriesGeneration()
            );
        } else {
            if ("on_demand".equals(source)) {
                setSeriesCategoryUiState(categoria, CategoryUiState.EMPTY_CONFIRMED);
                logSeriesCategoryRuntime(
                        "CATEGORY_EMPTY_CONFIRMED",
                        categoria,
                        0,
                        true,
                        isSeriesCategoryFetchInFlight(categoria),
                        result,
                        0,
                        "successful_zero_items_response",
                        getCurrentSeriesGeneration()
                );
            } else {
                setSeriesCategoryUiState(categoria, CategoryUiState.COLD);
                logSeriesCategoryRuntime(
                        "CATEGORY_NOT_HYDRATED",
                        categoria,
                        0,
                        false,
                        isSeriesCategoryFetchInFlight(categoria),
                        result,
                        0,
                        source + "_zero_items_without_successful_fetch",
                        getCurrentSeriesGeneration()
                );
            }
        }
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " items=" + Math.max(0, itemCount) + " source=" + source);
        syncSeriesCategoryAdapterState();
        recalcularContadores();
    }

    /**
     * Key of a deferred on-demand fetch, "account|categoryId", with "none" for a missing part:
     * account "acc1" and id "77" give "acc1|77".
     */
    private String buildSeriesPendingKey(String accountKey, String categoryId) {
        return (accountKey == null ? "none" : accountKey) + "|" + (categoryId == null ? "none" : categoryId);
    }

    /**
     * Removes the account's pending deferrals except keepPendingKey, so each account waits on at
     * most one category; a blank account clears every entry.
     */
    private void clearPendingSeriesOnDemandForAccount(String accountKey, String keepPendingKey) {
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingSeriesOnDemandCategoryNames.clear();
            return;
        }
        String prefix = accountKey + "|";
        for (String existingKey : new ArrayList<>(pendingSeriesOnDemandCategoryNames.keySet())) {
            if (existingKey == null || !existingKey.startsWith(prefix)) {
                continue;
            }
            if (keepPendingKey != null && keepPendingKey.equals(existingKey)) {
                continue;
            }
            pendingSeriesOnDemandCategoryNames.remove(existingKey);
        }
    }

    /**
     * Releases the interactive catalog gate through CatalogSyncManager when this screen holds it
     * and a context exists. Without a context the fields are still reset but no release call is
     * made.
     */
    private void releaseSeriesCooldownInteractiveGateIfHeld(String reason) {
        if (seriesCooldownInteractiveGateHeld && getContext() != null) {
            String accountKey = seriesCooldownInteractiveGateAccountKey;
            seriesCooldownInteractiveGateHeld = false;
            seriesCooldownInteractiveGateAccountKey = null;
            if (accountKey != null && !accountKey.trim().isEmpty()) {
                CatalogSyncManager.releaseInteractiveCatalogGate(requireContext().getApplicationContext(), accountKey, reason);
            }
            return;
        }
        seriesCooldownInteractiveGateHeld = false;
        seriesCooldownInteractiveGateAccountKey = null;
    }

    /**
     * Drops every deferred on-demand fetch and releases the gate; called from onPause,
     * onDestroyView and onDestroy so no deferred fetch outlives the visible screen.
     */
    private void clearPendingSeriesOnDemandState(String reason) {
        pendingSeriesOnDemandCategoryNames.clear();
        releaseSeriesCooldownInteractiveGateIfHeld(reason);
    }

    /**
     * Marks a category as waiting out a rate-limit cooldown, logging the service's retry delay; if
     * it is the selected category the loader is shown instead of the empty view.
     */
    private void markSeriesCategoryDeferredUi(String categoria,
                                              XtreamCodesService.CatalogRateLimitStatus status,
                                              String source,
                                              String reason) {
        setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
        logSeriesCategoryRuntime(
                "CATEGORY_REQUEST_DEFERRED",
                categoria,
                0,
                isSeriesCategoryHydrated(categoria, null),
                isSeriesCategoryFetchInFlight(categoria),
                "deferred_rate_limit",
                0,
                reason + " retryAfterMs=" + status.retryAfterMs + " source=" + source,
                getCurrentSeriesGeneration()
        );
        syncSeriesCategoryAdapterState();
        if (categoria.equals(categoriaSelecionada)) {
            showLoading(true);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewSeries != null) {
                recyclerViewSeries.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Defers an on-demand fetch until the rate limit lifts: it becomes the account's only pending
     * entry, the interactive gate is acquired, and the chip shows loading. Returns true, so the
     * caller treats the fetch as started; returns false without a context or account.
     */
    private boolean deferSeriesOnDemandDuringCooldown(String categoria,
                                                      String categoryId,
                                                      XtreamCodesService service,
                                                      XtreamCodesService.CatalogRateLimitStatus status,
                                                      String source,
                                                      String reason) {
        if (getContext() == null) {
            return false;
        }
        Context appContext = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appContext);
        if (accountKey == null || accountKey.isEmpty()) {
            return false;
        }

        String pendingKey = buildSeriesPendingKey(accountKey, categoryId);
        clearPendingSeriesOnDemandForAccount(accountKey, pendingKey);
        pendingSeriesOnDemandCategoryNames.put(pendingKey, categoria);
        // The gate is acquired only when not already held for this account, so repeated deferrals
        // do not acquire it twice.
        if (!seriesCooldownInteractiveGateHeld || !accountKey.equals(seriesCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(appContext, accountKey, "series_on_demand_rate_limit_pending");
            seriesCooldownInteractiveGateHeld = true;
            seriesCooldownInteractiveGateAccountKey = accountKey;
        }
        markSeriesCategoryDeferredUi(categoria, status, source, reason);
        return true;
    }

    private void handleSeriesRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        String releasedAccount = intent.getStringExtra("catalog_rate_limit_account");
        String activeAccount = resolveAccountKey(requireContext().getApplicationContext());
        if (releasedAccount == null || !releasedAccount.equals(activeAccount)) {
            return;
        }

        String selectedCategory = categoriaSelecionada;
        String selectedCategoryId = resolveSeriesCategoryId(selectedCategory);
        if (selectedCategory == null || selectedCategoryId == null) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_no_category");
            return;
        }

        String pendingKey = buildSeriesPendingKey(releasedAccount, selectedCategoryId);
        if (!pendingSeriesOnDemandCategoryNames.containsKey(pendingKey)) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_no_pending");
            return;
        }

        XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_service_missing");
            return;
        }

        if (service.getCatalogGlobalRateLimitStatus().active) {
            return;
        }

        MigrationFlags.log("INTERACTIVE_CATEGORY_RESUMED domain=SERIES categoryId="
                + getSeriesCategoryLogId(selectedCategory)
                + " source=broadcast reason=cooldown_released generation=" + getCurrentSeriesGeneration());

        List<ContentItem> local = seriesPorCategoria.get(selectedCategory);
        if (local != null && !local.isEmpty()) {
            pendingSeriesOnDemandCategoryNames.remove(pendingKey);
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_room_ready");
            showLoading(false);
            if (selectedCategory.equals(categoriaSelecionada)) {
                synchronized (loadMoreLock) {
                    displayedSeries.clear();
                    isLoadingMore = false;
                }
                resetSeriesPaginationState(selectedCategory, selectedCategoryId, "");
                requestSeriesPage();
            }
            return;
        }

        if (!tryLoadCategorySeriesOnDemand(selectedCategory)) {
            pendingSeriesOnDemandCategoryNames.remove(pendingKey);
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_noop");
        }
    }

    private void failSeriesCategoryHydrationUi(String categoria, String tag) {
        setSeriesCategoryUiState(categoria, CategoryUiState.ERROR);
        logSeriesCategoryRuntime("CATEGORY_FETCH_FAILED_RETRYABLE", categoria, 0,
                isSeriesCategoryHydrated(categoria, null), isSeriesCategoryFetchInFlight(categoria),
                tag, 0, tag, getCurrentSeriesGeneration());
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=SERIES categoryId="
                + getSeriesCategoryLogId(categoria) + " items=0 source=" + tag + "_error");
        syncSeriesCategoryAdapterState();
    }

    private boolean isSeriesCategoryFetchInFlight(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        return categoryId != null && seriesCategoryFetchInFlight.contains(categoryId);
    }

    private long getCurrentSeriesGeneration() {
        synchronized (loadMoreLock) {
            return queryGeneration;
        }
    }

    private void logSeriesCategoryRuntime(String event, String categoria, int roomReturned,
                                          boolean hydrated, boolean inFlight, String httpResult,
                                          int items, String reason, long generation) {
        MigrationFlags.log(event + " domain=SERIES"
                + " categoryId=" + getSeriesCategoryLogId(categoria)
                + " roomReturned=" + roomReturned
                + " hydrated=" + hydrated
                + " inFlight=" + inFlight
                + " httpResult=" + (httpResult == null ? "na" : httpResult)
                + " items=" + items
                + " reason=" + (reason == null ? "" : reason)
                + " generation=" + generation);
    }

    private String classifySeriesOnDemandHttpResult(String error) {
        if (error == null || error.trim().isEmpty()) return "error";
        String lowerError = error.toLowerCase(Locale.ROOT);
        if (lowerError.contains("429")) return "429";
        if (lowerError.contains("500")) return "500";
        if (lowerError.contains("timeout")) return "timeout";
        if (lowerError.contains("network")
                || lowerError.contains("unable to resolve host")
                || lowerError.contains("failed to connect")) {
            return "network";
        }
        return "error";
    }

    private void warmSeriesCategoryIdMap(XtreamCodesService seriesService) {
        if (seriesService == null) return;

        seriesService.getSeriesCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                synchronized (seriesCategoryIdsByName) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || category.name == null || category.id == null) continue;
                        String key = normalizeCategoryLookupKey(category.name);
                        if (!key.isEmpty()) {
                            seriesCategoryIdsByName.put(key, category.id);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.w("SeriesFragment", "Não foi possível mapear category_id de séries: " + error);
            }
        });
    }

    private String resolveSeriesCategoryId(String categoryName) {
        String key = normalizeCategoryLookupKey(categoryName);
        if (key.isEmpty()) return null;

        String direct = seriesCategoryIdsByName.get(key);
        if (direct != null && !direct.trim().isEmpty()) {
            return direct;
        }

        Map<String, String> snapshot = new HashMap<>(seriesCategoryIdsByName);
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            String storedKey = entry.getKey();
            if (storedKey == null || storedKey.isEmpty()) continue;
            if (key.equals(storedKey) || key.endsWith(storedKey) || storedKey.endsWith(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoria, List<ContentItem> local) {
        if (categoria == null || categoria.trim().isEmpty()) return false;
        if ("Todos".equals(categoria) || "Favoritos".equals(categoria)) return false;

        // Se o sync de background já marcou essa categoria como sincronizada,
        // só permite on-demand quando o local tem menos de 24 itens.
        if (CatalogSyncManager.isSyncingDomain("SERIES")) {
            String catId = resolveSeriesCategoryId(categoria);
            if (catId != null && CatalogSyncManager.isCategorySyncedByBackground("SERIES", catId)) {
                int localCount = local != null ? local.size() : 0;
                if (localCount >= 24) {
                    Log.d("SeriesFragment", "🔄 On-demand suppressed for '" + categoria + "' (already synced by background, local=" + localCount + " >= MIN_READY=24)");
                    return false;
                }
                Log.d("SeriesFragment", "📥 shouldComplete: synced by background but local incomplete for '" + categoria + "' (local=" + localCount + ") — allowing on-demand");
            }
        }

        String categoryId = resolveSeriesCategoryId(categoria);
        boolean categoryAlreadyFetched = categoryId != null && seriesCategoryFetchInFlight.contains(categoryId);
        boolean categoryAlreadyCompleted = categoryId != null && seriesCategoryFetchCompleted.contains(categoryId);

        // Com itens locais, decide pelo estado do catálogo de séries se força ou pula o on-demand.
        if (local != null && !local.isEmpty()) {
            android.content.Context appContext = getContext();
            XtreamDataManager dm = appContext != null ? XtreamDataManager.getInstance(appContext) : null;
            XtreamDataManager.LoadState seriesState = dm != null ? dm.getSeriesState() : XtreamDataManager.LoadState.IDLE;
            boolean seriesHydrationReady = seriesState == XtreamDataManager.LoadState.READY;
            boolean seriesAlreadyLoadingOrFailed = seriesState == XtreamDataManager.LoadState.ERROR
                    || seriesState == XtreamDataManager.LoadState.LOADING;
            boolean fullCatalogReady = dm != null && dm.isFullCatalogReady();
            int persistedSeriesTotal = 0;
            try {
                if (appContext != null) {
                    persistedSeriesTotal = appContext.getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE)
                            .getInt("last_series_count", 0);
                }
            } catch (Exception ignored) {
            }
            int currentSeriesTotal = todasSeries != null ? todasSeries.size() : 0;
            int localSize = local.size();
            boolean persistedCatalogKnown = persistedSeriesTotal > 0;
            boolean currentCatalogLooksComplete = persistedCatalogKnown
                    && currentSeriesTotal > 0
                    && currentSeriesTotal >= Math.max(120, (int) (persistedSeriesTotal * 0.95f));
            boolean currentCatalogBroadEnough = currentSeriesTotal >= 500;

            boolean localAlreadyUsableForCategory = localSize >= 12
                    && (persistedCatalogKnown || currentCatalogBroadEnough || fullCatalogReady);

            // Força on-demand quando o catálogo está carregando/falhou ou não há catálogo amplo conhecido.
            if (!isHydratingSeries && !categoryAlreadyFetched && !categoryAlreadyCompleted
                    && !localAlreadyUsableForCategory
                    && (seriesAlreadyLoadingOrFailed
                    || (!fullCatalogReady && !currentCatalogBroadEnough)
                    || (!persistedCatalogKnown && !currentCatalogBroadEnough))) {
                Log.w("SeriesFragment", "⚠️ Forçando on-demand para '" + categoria + "' (fullCatalogReady=" + fullCatalogReady + ", state=" + seriesState + ", total=" + currentSeriesTotal + ", persisted=" + persistedSeriesTotal + ", inFlight=" + categoryAlreadyFetched + ", completed=" + categoryAlreadyCompleted + ")");
                return true;
            }

            boolean hasUsablePersistedCatalog = seriesHydrationReady
                    && (currentCatalogBroadEnough || fullCatalogReady || persistedCatalogKnown);
            if (!isHydratingSeries && (hasUsablePersistedCatalog || currentCatalogLooksComplete || localAlreadyUsableForCategory || categoryAlreadyCompleted || categoryAlreadyFetched)) {
                Log.d("SeriesFragment", "✅ Skip on-demand para '" + categoria + "' "
                        + "(dados locais suficientes, total=" + currentSeriesTotal
                        + ", persisted=" + persistedSeriesTotal + ")");
                return false;
            }
        }

        Context shouldCompleteContext = getContext();
        boolean strictEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(shouldCompleteContext);
        boolean onDemandEnabled = MigrationFlags.isStrictCategoryOnDemandEnabled(shouldCompleteContext)
                || isHydratingSeries;
        if (!onDemandEnabled) return false;
        if (categoryId == null || categoryId.trim().isEmpty()) return false;
        if (strictEnabled && seriesCategoryFetchInFlight.contains(categoryId)) return false;
        if (seriesCategoryFetchCompleted.contains(categoryId)) return false;
        return true;
    }

    private List<ContentItem> filterFetchedSeriesForRequestedCategory(
            String categoria,
            String requestedCategoryId,
            List<ContentItem> fetched) {
        if (fetched == null || fetched.isEmpty()) return new ArrayList<>();

        String requestedCategoryKey = normalizeCategoryExactKey(categoria);
        String requestedCategoryLookupKey = normalizeCategoryLookupKey(categoria);
        String requestedId = requestedCategoryId != null ? requestedCategoryId.trim() : "";

        List<ContentItem> exactMatches = new ArrayList<>();
        for (ContentItem item : fetched) {
            if (item == null) continue;
            String rawGroup = item.getGroup();
            if (rawGroup == null || rawGroup.trim().isEmpty()) {
                if (!requestedId.isEmpty()) {
                    exactMatches.add(item);
                }
                continue;
            }

            String trimmedGroup = rawGroup.trim();
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(trimmedGroup);
            boolean matchesRequestedId = !requestedId.isEmpty()
                    && (requestedId.equals(parsed.id) || requestedId.equals(trimmedGroup));
            String parsedCategoryKey = normalizeCategoryExactKey(parsed.name);
            String parsedCategoryLookupKey = normalizeCategoryLookupKey(parsed.name);
            boolean matchesRequestedName = (!requestedCategoryKey.isEmpty() && requestedCategoryKey.equals(parsedCategoryKey))
                    || (!requestedCategoryLookupKey.isEmpty() && requestedCategoryLookupKey.equals(parsedCategoryLookupKey));
            if (matchesRequestedId || matchesRequestedName) {
                exactMatches.add(item);
            }
        }
        if (exactMatches.isEmpty() && !requestedId.isEmpty()) {
            String canonicalRequestedGroup = CategoryGroupParser.toCanonical(requestedId, categoria);
            for (ContentItem item : fetched) {
                if (item != null) {
                    item.setGroup(canonicalRequestedGroup);
                }
            }
            MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=SERIES categoryId=" + requestedId
                    + " fetchedItems=" + fetched.size()
                    + " reason=no_category_match_after_parse");
            return new ArrayList<>(fetched);
        }

        return exactMatches;
    }

    private void persistOnDemandSeriesToRoom(String categoria,
                                             String categoryId,
                                             List<ContentItem> fetched,
                                             Runnable onComplete) {
        Context context = getContext();
        if (context == null) {
            onComplete.run();
            return;
        }
        Context appContext = context.getApplicationContext();
        executeInBackground(() -> {
            try {
                String accountKey = resolveAccountKey(appContext);
                if (accountKey != null && !accountKey.isEmpty() && !fetched.isEmpty()) {
                    List<ContentItem> persistable = new ArrayList<>();
                    for (ContentItem item : fetched) {
                        if (item != null && !isAdultContent(item)) {
                            persistable.add(item);
                        }
                    }
                    if (!persistable.isEmpty()) {
                        CatalogSyncManager.persistOnDemandCategoryItems(
                                appContext,
                                accountKey,
                                "SERIES",
                                categoryId,
                                categoria,
                                persistable
                        );
                    }
                }
            } catch (Exception e) {
                Log.w("SeriesFragment", "Falha ao persistir on-demand de séries para categoryId=" + categoryId, e);
            }
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(onComplete);
            }
        });
    }

    private void mergeOnDemandSeries(String categoria, List<ContentItem> fetched) {
        String requestedCategoryId = resolveSeriesCategoryId(categoria);
        fetched = filterFetchedSeriesForRequestedCategory(categoria, requestedCategoryId, fetched);
        List<ContentItem> existingCategory = seriesPorCategoria.get(categoria);
        if (existingCategory != null && existingCategory.size() > fetched.size()) {
            fetched = existingCategory;
        }
        seriesPorCategoria.put(categoria, fetched);
        if (fetched.isEmpty()) return;

        Map<String, ContentItem> byId = new HashMap<>();
        for (ContentItem item : todasSeries) {
            if (item != null && item.getId() != null) {
                byId.put(item.getId(), item);
            }
        }

        for (ContentItem fetchedItem : fetched) {
            if (fetchedItem == null) continue;
            if (isAdultContent(fetchedItem)) continue;

            String id = fetchedItem.getId();
            if (id == null) {
                todasSeries.add(fetchedItem);
                continue;
            }

            ContentItem existing = byId.get(id);
            if (existing == null) {
                todasSeries.add(fetchedItem);
                byId.put(id, fetchedItem);
                continue;
            }

            boolean hadImageBeforeMerge = hasAnySeriesPoster(existing);
            enrichSeriesItem(existing, fetchedItem);
            boolean hasImageAfterMerge = hasAnySeriesPoster(existing);
            Log.d("SeriesFragment", "FAVORITES_IMAGE_MERGE domain=series id=" + id
                    + " source=ondemand"
                    + " beforeHasPoster=" + hadImageBeforeMerge
                    + " afterHasPoster=" + hasImageAfterMerge);
        }

        seriesPorCategoria.put("Todos", todasSeries);
        todasSeriesCacheado = true;
    }

    private void enrichSeriesItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) return;

        if (isBlank(target.getServerPosterUrl()) && !isBlank(source.getServerPosterUrl())) {
            target.setServerPosterUrl(source.getServerPosterUrl());
        }
        if (isBlank(target.getPosterUrl()) && !isBlank(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        if (isBlank(target.getBackdropUrl()) && !isBlank(source.getBackdropUrl())) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        if (isBlank(target.getLogo()) && !isBlank(source.getLogo())) {
            target.setLogo(source.getLogo());
        }
        if (isBlank(target.getDescription()) && !isBlank(source.getDescription())) {
            target.setDescription(source.getDescription());
        }
    }

    private boolean hasAnySeriesPoster(ContentItem item) {
        return item != null && (
                !isBlank(item.getServerPosterUrl())
                        || !isBlank(item.getPosterUrl())
                        || !isBlank(item.getBackdropUrl())
                        || !isBlank(item.getLogo())
        );
    }

    private boolean hasUsableArtwork(ContentItem item) {
        if (item == null) return false;
        return isUsableArtworkUrl(item.getServerPosterUrl())
                || isUsableArtworkUrl(item.getPosterUrl())
                || isUsableArtworkUrl(item.getBackdropUrl())
                || isUsableArtworkUrl(item.getLogo());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private boolean isUsableArtworkUrl(String value) {
        if (isBlank(value)) return false;
        String normalized = value.trim().toLowerCase();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) return false;
        if (normalized.contains("via.placeholder.com") || normalized.contains("null")) return false;
        return true;
    }

    private void enrichFavoritesArtwork(List<ContentItem> favorites, List<ContentItem> allItems) {
        if (favorites == null || favorites.isEmpty() || allItems == null || allItems.isEmpty()) return;

        Map<String, ContentItem> bestById = new HashMap<>();
        for (ContentItem item : allItems) {
            if (item == null || item.getId() == null) continue;
            ContentItem existing = bestById.get(item.getId());
            if (existing != null && hasUsableArtwork(existing)) continue;
            if (existing == null || hasUsableArtwork(item)) {
                bestById.put(item.getId(), item);
            }
        }

        for (ContentItem favorite : favorites) {
            if (favorite == null || favorite.getId() == null) continue;
            ContentItem source = bestById.get(favorite.getId());
            if (source == null) continue;
            boolean beforeHadArtwork = hasUsableArtwork(favorite);
            enrichSeriesItem(favorite, source);
            boolean afterHasArtwork = hasUsableArtwork(favorite);
            Log.d("SeriesFragment", "FAVORITE_ARTWORK_RESOLVE domain=series"
                    + " id=" + favorite.getId()
                    + " before=" + beforeHadArtwork
                    + " after=" + afterHasArtwork);
        }
    }
    
    private boolean tryLoadCategorySeriesOnDemand(String categoria) {
        if (!isAdded() || categoria == null || categoria.trim().isEmpty()) {
            return false;
        }

        // GUARD: bloquear apenas se a categoria específica JÁ foi alcançada pela sync em background
        // E já tem dados locais suficientes; caso contrário, permitir on-demand.
        if (CatalogSyncManager.isSyncingDomain("SERIES")) {
            String guardCatId = resolveSeriesCategoryId(categoria);
            if (guardCatId != null && CatalogSyncManager.isCategorySyncedByBackground("SERIES", guardCatId)) {
                // Verificar se a categoria realmente tem dados suficientes localmente
                java.util.List<ContentItem> localItems = seriesPorCategoria.get(categoria);
                int localCount = localItems != null ? localItems.size() : 0;
                if (localCount >= 24) {
                    Log.d("SeriesFragment", "🔄 tryLoadCategorySeriesOnDemand blocked for '" + categoria
                            + "' (already synced by background, local=" + localCount + " >= MIN_READY=24)");
                    return false;
                }
                Log.d("SeriesFragment", "📥 Category '" + categoria
                        + "' synced by background but local incomplete (local=" + localCount
                        + ") — allowing on-demand to hydrate");
            }
            // Se categoria ainda não chegou no background sync, permitir on-demand (não bloquear)
            if (guardCatId == null || !CatalogSyncManager.isCategorySyncedByBackground("SERIES", guardCatId)) {
                Log.d("SeriesFragment", "📡 On-demand allowed for '" + categoria
                        + "' (sync active but category not yet reached)");
            }
        }

        XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
        String categoryId = resolveSeriesCategoryId(categoria);

        if (categoryId == null || categoryId.trim().isEmpty()) {
            return false;
        }

        if (seriesCategoryFetchInFlight.contains(categoryId)) {
            logSeriesCategoryRuntime("CATEGORY_LOADING", categoria, -1,
                    isSeriesCategoryHydrated(categoria, null), true, "duplicate_inflight", 0,
                    "duplicate_click", getCurrentSeriesGeneration());
            Log.d("SeriesFragment", "⏳ Requisição sob demanda já em andamento para category_id=" + categoryId);
            return false;
        }
        long nowSubmit = System.currentTimeMillis();
        Long lastSubmit = seriesCategoryLastAttemptMs.get(categoryId);
        if (lastSubmit != null && (nowSubmit - lastSubmit) < 2500L) {
            Log.d("SeriesFragment", "⏱️ On-demand throttled para category_id=" + categoryId
                    + " (deltaMs=" + (nowSubmit - lastSubmit) + ")");
            return false;
        }
        seriesCategoryLastAttemptMs.put(categoryId, nowSubmit);

        if (!seriesCategoryFetchInFlight.add(categoryId)) {
            Log.d("SeriesFragment", "⏳ Requisição sob demanda já em andamento para category_id=" + categoryId);
            return false;
        }
        
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            seriesCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        com.dalnero.fusion.utils.XtreamCodesService.CatalogRateLimitStatus preRateLimit =
                service.getCatalogGlobalRateLimitStatus();
        if (preRateLimit.active) {
            seriesCategoryFetchInFlight.remove(categoryId);
            return deferSeriesOnDemandDuringCooldown(categoria, categoryId, service, preRateLimit,
                    "SeriesFragment", "pre_http_guard");
        }
        Log.d("SeriesFragment", "📡 On-demand séries por category_id=" + categoryId + " para categoria='" + categoria + "'");
        logSeriesCategoryRuntime("CATEGORY_ON_DEMAND_START", categoria, 0,
                isSeriesCategoryHydrated(categoria, null), true, "request", 0,
                "room_first_page_miss", getCurrentSeriesGeneration());
        startSeriesCategoryHydrationUi(categoria, "on_demand");
        service.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                seriesCategoryFetchInFlight.remove(categoryId);
                seriesCategoryFetchCompleted.add(categoryId);
                String accountKey = null;
                if (getContext() != null) {
                    accountKey = resolveAccountKey(getContext().getApplicationContext());
                }
                if (accountKey != null) {
                    pendingSeriesOnDemandCategoryNames.remove(
                            buildSeriesPendingKey(accountKey, categoryId));
                }
                releaseSeriesCooldownInteractiveGateIfHeld("series_on_demand_success");
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    finishCategoryTransition();
                    List<ContentItem> sanitizedFetched = filterFetchedSeriesForRequestedCategory(
                            categoria, categoryId, items);

                    logSeriesCategoryRuntime("CATEGORY_ON_DEMAND_SUCCESS", categoria, 0,
                            false, false, "success", sanitizedFetched.size(), "http_valid",
                            getCurrentSeriesGeneration());

                    Runnable applyToUi = () -> {
                        mergeOnDemandSeries(categoria, sanitizedFetched);
                        finishSeriesCategoryHydrationUi(categoria, sanitizedFetched.size(), "on_demand");

                        if (categoria.equals(categoriaSelecionada)) {
                            synchronized (loadMoreLock) {
                                displayedSeries.clear();
                                isLoadingMore = false;
                            }
                            resetSeriesPaginationState(categoria, categoryId, "");
                            requestSeriesPage();
                            applyPendingRestoreScrollIfAny();
                        } else {
                            Log.d("SeriesFragment", "↪️ On-demand concluído para categoria antiga '" + categoria + "' (atual='" + categoriaSelecionada + "') - sem rebind de UI");
                        }
                    };

                    if (sanitizedFetched.isEmpty()) {
                        applyToUi.run();
                    } else {
                        persistOnDemandSeriesToRoom(categoria, categoryId, sanitizedFetched, applyToUi);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                seriesCategoryFetchInFlight.remove(categoryId);
                if (service.isCatalogDeferredRateLimitError(error)) {
                    com.dalnero.fusion.utils.XtreamCodesService.CatalogRateLimitStatus live =
                            service.getCatalogGlobalRateLimitStatus();
                    if (live.active) {
                        deferSeriesOnDemandDuringCooldown(categoria, categoryId, service, live,
                                "SeriesFragment", "callback_error_deferred");
                        return;
                    }
                }
                String accountKey = null;
                if (getContext() != null) {
                    accountKey = resolveAccountKey(getContext().getApplicationContext());
                }
                if (accountKey != null) {
                    pendingSeriesOnDemandCategoryNames.remove(
                            buildSeriesPendingKey(accountKey, categoryId));
                }
                releaseSeriesCooldownInteractiveGateIfHeld("series_on_demand_error");
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    finishCategoryTransition();
                    logSeriesCategoryRuntime("CATEGORY_FETCH_FAILED_RETRYABLE", categoria, 0,
                            false, false, classifySeriesOnDemandHttpResult(error), 0,
                            error != null ? error : "on_demand_error", getCurrentSeriesGeneration());
                    failSeriesCategoryHydrationUi(categoria, "on_demand");
                    Log.w("SeriesFragment", "❌ On-demand séries falhou para category_id=" + categoryId + ": " + error);
                });
            }
        });
        return true;
    }

    private void atualizarTopo() {
        if (tvCategoriaSelecionada == null || totalSeries == null) return;

        if (categoriaSelecionada != null) {
            String labelEnxuto = CategorySidebarUi.sanitizeLabelForDisplay(categoriaSelecionada);
            tvCategoriaSelecionada.setText(labelEnxuto != null ? labelEnxuto : categoriaSelecionada);

            int count;

            if (queryBusca != null && !queryBusca.trim().isEmpty()) {
                count = displayedSeries.size();
            } else if ("Favoritos".equals(categoriaSelecionada)
                    || "Recentes".equals(categoriaSelecionada)) {
                count = displayedSeries.size();
            } else if ("Todos".equals(categoriaSelecionada)) {
                count = getBestKnownSeriesTotalCount();
            } else {
                Integer hydratedCount = resolveSeriesCategoryDisplayCount(categoriaSelecionada, null);
                count = hydratedCount != null ? hydratedCount : displayedSeries.size();
            }

            totalSeries.setText(String.valueOf(count));

        } else {
            tvCategoriaSelecionada.setText("Geral");
            totalSeries.setText("0");
        }
    }
    
    private void mostrarFavoritos() {
        categoriaSelecionada = "Favoritos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }

        if (!dataLoaded || todasSeries == null || todasSeries.isEmpty()) {
            showLoading(true);
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);

            return;
        }

        try {
            FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
            List<ContentItem> favoritas = favoritesManager.getFavoritesByType(todasSeries, "series");
            // Completar a arte das favoritas a partir de todasSeries
            enrichFavoritesArtwork(favoritas, todasSeries);
            currentPage = 0;
            displayedSeries.clear();
            displayedSeries.addAll(favoritas);

            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (adapterSeries != null) {
                    adapterSeries.updateList(new ArrayList<>(displayedSeries));
                }
                atualizarTopo();

                if (emptyView != null) {
                    emptyView.setVisibility(favoritas.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (recyclerViewSeries != null) {
                    recyclerViewSeries.setVisibility(favoritas.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e("SeriesFragment", "❌ Erro ao mostrar favoritos", e);
            displayedSeries.clear();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapterSeries != null) {
                        adapterSeries.updateList(new ArrayList<>());
                    }
                    if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                    if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.GONE);
                });
            }
        }
    }

    private void handleFavoriteToggle(ContentItem item) {
        if (item == null) return;

        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        boolean isFavorite = favoritesManager.isFavorite(item);
        if (isFavorite) {
            favoritesManager.removeFavorite(item);
            Toast.makeText(requireContext(), "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoritesManager.addFavorite(item);
            Toast.makeText(requireContext(), "Adicionado aos favoritos ❤️", Toast.LENGTH_SHORT).show();
            if ("Favoritos".equals(categoriaSelecionada)) {
                mostrarFavoritos();
                return;
            }
        }

        atualizarListaCategorias();
        if ("Favoritos".equals(categoriaSelecionada)) {
            mostrarFavoritos();
        } else if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>(displayedSeries));
        }
    }
    
    private void filtrarSeries(String query) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        if ("Favoritos".equals(categoriaSelecionada)
                || "Recentes".equals(categoriaSelecionada)) {
            queryBusca = query != null ? query.trim().toLowerCase() : "";
            if (queryBusca.isEmpty()) {
                if ("Favoritos".equals(categoriaSelecionada)) {
                    mostrarFavoritos();
                } else {
                    mostrarRecentesSeries();
                }
                return;
            }
            List<ContentItem> resultadosFiltrados = new ArrayList<>();
            for (ContentItem item : new ArrayList<>(displayedSeries)) {
                if (item == null) continue;
                String title = item.getTitle() != null ? item.getTitle().toLowerCase() : "";
                String description = item.getDescription() != null ? item.getDescription().toLowerCase() : "";
                if (title.contains(queryBusca) || description.contains(queryBusca)) {
                    resultadosFiltrados.add(item);
                }
            }
            displayedSeries.clear();
            displayedSeries.addAll(resultadosFiltrados);
            if (adapterSeries != null) {
                adapterSeries.updateList(new ArrayList<>(displayedSeries));
            }
            atualizarTopo();
            if (emptyView != null) {
                emptyView.setVisibility(resultadosFiltrados.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (recyclerViewSeries != null) {
                recyclerViewSeries.setVisibility(resultadosFiltrados.isEmpty() ? View.GONE : View.VISIBLE);
            }
            return;
        }
        if (query == null || query.trim().isEmpty()) {
            queryBusca = "";
            currentSearch = "";
            String categoria = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
            String categoryId = "Todos".equals(categoria) ? null : resolveSeriesCategoryId(categoria);
            resetSeriesPaginationState(categoria, categoryId, "");
            requestSeriesPage();
            return;
        }

        queryBusca = query.toLowerCase().trim();
        currentSearch = queryBusca; // Atualizar busca atual
        String categoria = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
        String categoryId = "Todos".equals(categoria) ? null : resolveSeriesCategoryId(categoria);
        resetSeriesPaginationState(categoria, categoryId, queryBusca);
        requestSeriesPage();
    }
    
    private void mostrarTodasSeries() {
        // Verificar se já está selecionada E exibindo conteúdo (indicador visual de que já foi carregada)
        if ("Todos".equals(categoriaSelecionada)
                && !displayedSeries.isEmpty()
                && !isLoadingMore
                && !isLoadingPage
                && !categoryTransitionInProgress) {
            // Verificar se o adapter tem itens (indicador de que já foi carregado)
            if (adapterSeries != null && adapterSeries.getItemCount() > 0) {
                Log.d("SeriesFragment", "✅ Categoria 'Todos' já está selecionada e exibindo conteúdo, ignorando clique duplicado");
                return;
            }
        }
        
        categoriaSelecionada = "Todos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }
        
        // Configurar paginação para carregar todas
        resetSeriesPaginationState("Todos", null, queryBusca);
        requestSeriesPage();
    }

    private void sortByReleaseDateDescInPlace(List<ContentItem> items) {
        if (items == null || items.size() < 2) {
            return;
        }

        try {
            java.util.Collections.sort(items, (first, second) -> {
                long dateFirst = extractDateSortable(first);
                long dateSecond = extractDateSortable(second);
                return Long.compare(dateSecond, dateFirst);
            });
        } catch (Exception ignored) {
        }
    }

    private void sortAllSeriesCategoriesByReleaseDateDesc(Map<String, List<ContentItem>> categoriesMap) {
        if (categoriesMap == null || categoriesMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<ContentItem>> entry : categoriesMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if ("Recentes".equals(key)
                    || "Favoritos".equals(key)
                    || "Todos".equals(key)) {
                continue;
            }
            sortByReleaseDateDescInPlace(entry.getValue());
        }
    }

    private long extractDateSortable(ContentItem item) {
        if (item == null) return 0L;
        long ts = item.getAddedTimestamp();
        if (ts > 0) return ts;
        long sort = extractNumericId(item);
        String rd = null;
        try { rd = item.getReleaseDate(); } catch (Exception ignored) {}
        Integer y = parseYear(rd);
        if (y != null) {
            int m = 1; int d = 1;
            try { if (rd != null && rd.length() >= 7) m = Integer.parseInt(rd.substring(5,7)); } catch (Exception ignored) {
                // Mês inválido: o dia não é mais lido
                return (((long) y * 10000L) + (long) m * 100L + (long) d) * 1000000000L + (sort % 1000000000L);
            }
            try { if (rd != null && rd.length() >= 10) d = Integer.parseInt(rd.substring(8,10)); } catch (Exception ignored) {}
            return (((long) y * 10000L) + (long) m * 100L + (long) d) * 1000000000L + (sort % 1000000000L);
        }
        try {
            Integer yy = parseYear(item.getYear());
            if (yy != null) return ((long) yy * 10000000000000L) + (sort % 1000000000L);
        } catch (Exception ignored) {}
        return sort;
    }

    private long extractNumericId(ContentItem item) {
        if (item == null) return 0L;
        String id = null;
        try { id = item.getId(); } catch (Exception ignored) {}
        if (id == null) return 0L;
        String cleaned = id.trim();
        if (cleaned.isEmpty()) return 0L;
        boolean inNum = false;
        long val = 0L;
        int digitsAdded = 0;
        int i = 0;
        while (i < cleaned.length()) {
            char c = cleaned.charAt(i);
            if (c < '0' || c > '9') break;
            i++;
        }
        // Id só com dígitos: converte direto
        if (i == cleaned.length()) {
            try { val = Long.parseLong(cleaned); } catch (Exception ignored) {}
            return val;
        }
        // Caso contrário, usa o primeiro bloco de dígitos (até 18)
        for (int j = 0; j < cleaned.length(); j++) {
            char c = cleaned.charAt(j);
            if (c >= '0' && c <= '9') {
                if (digitsAdded < 18) {
                    val = (val * 10L) + (c - '0');
                    digitsAdded++;
                }
                inNum = true;
            } else if (inNum) {
                break;
            }
        }
        return val;
    }

    private Integer parseYear(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() >= 4) {
            String y = t.substring(0, 4);
            try { return Integer.parseInt(y); } catch (Exception ignored) {}
        }
        return null;
    }

    private List<ContentItem> getTodasSeriesFiltradasCached(List<ContentItem> origem) {
        if (origem == null || origem.isEmpty()) {
            cachedTodasSeriesFiltradas = new ArrayList<>();
            cachedTodasSeriesFonteRef = origem;
            cachedTodasSeriesFonteSize = 0;
            return cachedTodasSeriesFiltradas;
        }
        final List<ContentItem> origemFinal = origem;
        final int origemSizeFinal = origem.size();
        
        if (cachedTodasSeriesFiltradas != null
            && cachedTodasSeriesFonteRef == origemFinal
            && cachedTodasSeriesFonteSize == origemSizeFinal) {
            return cachedTodasSeriesFiltradas;
        }

        List<ContentItem> filtradas = new ArrayList<>(origemSizeFinal);
        boolean hasAdult = false;
        
        // ✅ Filtrar conteúdo adulto
        for (ContentItem item : origemFinal) {
            if (!isAdultContent(item)) {
                filtradas.add(item);
            } else {
                hasAdult = true;
            }
        }
        
        // ✅ Se nenhum conteúdo foi bloqueado, retorna a mesma referência (economiza memória)
        List<ContentItem> result = hasAdult ? filtradas : origemFinal;
        cachedTodasSeriesFiltradas = result;
        cachedTodasSeriesFonteRef = origemFinal;
        cachedTodasSeriesFonteSize = origemSizeFinal;
        return result;
    }
    
    private void showLoading(boolean show) {
        if (loadingView != null && getActivity() != null) {
            if (!show && categoryTransitionInProgress) {
                return;
            }
            boolean hasVisibleItems = adapterSeries != null && adapterSeries.getItemCount() > 0;
            // ✅ Desativar as listas apenas se o loading for pedido e ainda não houver itens
            boolean shouldShowLoading = show && !hasVisibleItems;
            
            // ✅ Aplica o estado na UI thread
            Runnable applyLoadingState = () -> {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                // ✅ DESABILITAR/HABILITAR RECYCLERVIEWS também com o loading
                if (recyclerViewCategorias != null) recyclerViewCategorias.setEnabled(!shouldShowLoading);
                if (recyclerViewSeries != null) recyclerViewSeries.setEnabled(!shouldShowLoading);

                if (!shouldShowLoading && getView() != null && isAdded()) {
                    getView().post(() -> getView().postDelayed(this::requestFocusWhenContentReady, 80));
                }
            };

            if (Looper.myLooper() == Looper.getMainLooper()) {
                applyLoadingState.run();
            } else {
                getActivity().runOnUiThread(applyLoadingState);
            }
        }
    }

    private void beginCategoryTransition() {
        categoryTransitionInProgress = true;
        showLoading(true);
    }

    private void finishCategoryTransition() {
        categoryTransitionInProgress = false;
        showLoading(false);
    }
    
    private boolean handleCatalogToolbarDpadKey(View focusedView, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        String sourceLabel = focusedView != null ? TouchFocusUtils.describeView(focusedView) : "toolbar";
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (focusedView != null) focusedView.clearFocus();
            handled = focusSeriesGridPosterFromToolbar(0);
            if (!handled && getActivity() != null) {
                handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(getActivity(), 0, this::prepareCatalogPostersForDpad);
            }
            if (!handled) {
                handled = requestContentAreaFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && focusedView != null
                && focusedView.getId() == R.id.et_search_series) {
            View sidebarFavorites = getView() != null
                    ? getView().findViewById(R.id.btn_sidebar_favoritos)
                    : null;
            if (sidebarFavorites != null) {
                handled = sidebarFavorites.requestFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && focusedView != null
                && focusedView.getId() == R.id.btn_sidebar_favoritos) {
            if (adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("toolbar_favorites_right_to_categories");
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handled = CatalogDpadNavigation.requestTopNavMenuFocus(getActivity(), R.id.ly_series);
        }

        CatalogNavDebug.key("SERIES", sourceLabel, focusedView, keyCode, handled,
                "posterFocused=" + isCatalogPosterFocused() + " chipFocused=" + isCatalogCategoryChipFocused());
        return handled;
    }

    private synchronized long nextClickTraceId() {
        clickTraceSequence++;
        return clickTraceSequence;
    }

    // ✅ Chave estável por conta+tipo+id para restauração de foco entre troca de aba/perfil
    private String buildStableItemKey(ContentItem item) {
        if (item == null) return null;
        String accountKey = currentAccountKeySnapshot != null ? currentAccountKeySnapshot : "";
        String type = item.getType() != null ? item.getType() : "";

        String rawId = item.getId() != null ? item.getId().trim() : "";
        String numericOnly = rawId.replaceAll("[^0-9]", "");
        if (!numericOnly.isEmpty()) {
            return accountKey + "|SERIES|" + type + "|" + numericOnly;
        }
        if (!rawId.isEmpty()) {
            return accountKey + "|SERIES|" + type + "|id:" + rawId;
        }

        if (item.getTitle() != null) {
            return accountKey + "|SERIES|" + type + "|t:" + item.getTitle();
        }
        return null;
    }

    // ✅ DPAD: Solicita foco de forma segura quando o conteúdo estiver pronto
    private void requestFocusWhenContentReady() {
        if (!isAdded() || getView() == null || !isVisible() || !isResumed()) {
            return;
        }
        focusRetryPending = false;
        // Não rouba o foco se ele já estiver dentro do Fragment
        if (hasManagedFocusWithinFragment()) {
            focusRetryAttempts = 0;
            MigrationFlags.log("FOCUS_RESTORE_SKIPPED screen=SERIES reason=already_owned category=" + getSeriesCategoryUiKey(categoriaSelecionada));
            return;
        }

        Context context = getContext();
        if (context == null || !TouchFocusUtils.isControlMode(context)) {
            cancelPendingSeriesFocusRestore("content_ready_touch_mode");
            return;
        }

        // ✅ Ao mudar de categoria, sempre entregar foco ao primeiro pôster focusable
        if (focusFirstGridOnNextContentReady) {
            focusFirstGridOnNextContentReady = false;
            scheduleSeriesFocusRestore("content_ready_category_change", null, 0, true);
            return;
        } else if (shouldRestoreFocus) {
            // Restaura foco no último pôster pressionado
            scheduleSeriesFocusRestore("content_ready", lastFocusedStableKey, lastFocusedPosition, true);
        } else {
            // Na primeira vez que a tela abre, o foco não vai para o grid
            scheduleSeriesFocusRestore("content_initial", null, 0, false);
        }
    }

    // ========================================
    // LAZY LOADING
    // ========================================

    private void checkAndLoadMore() {
        // ✅ REFATORADO: Proteção com lock para thread-safety
        synchronized (loadMoreLock) {
            if (isLoadingMore || isLoadingPage || !hasMoreItems || categoriaSelecionada == null || layoutManagerSeries == null) return;
            if ("Favoritos".equals(categoriaSelecionada)) return;

            int totalItemCount = layoutManagerSeries.getItemCount();
            if (totalItemCount == 0) return;
            
            int lastVisibleItemPosition = layoutManagerSeries.findLastVisibleItemPosition();
            if (lastVisibleItemPosition < 0) return;

            int threshold = Math.max(0, totalItemCount - 6);
            if (lastVisibleItemPosition >= threshold) {
                loadMoreSeries();
            }
        }
    }

    private void loadMoreSeriesForCategory(String categoria) {
        if (categoria == null) return;
        // ✅ REFATORADO: Sincronizar toda operação de carregamento
        synchronized (loadMoreLock) {
            boolean labelMudou = !safeSeriesStringEquals(currentCategoryLabelSnapshot, categoria);
            if (labelMudou) {
                String newCategoryIdSnapshot = "Todos".equals(categoria) ? null : resolveSeriesCategoryId(categoria);
                resetSeriesPaginationState(categoria, newCategoryIdSnapshot, currentSearch);
            }
        }
        requestSeriesPage();
    }

    // ✅ OTIMIZADO: Atualizar adapter de forma segura preservando posição E FOCO
    private void updateAdapterSafely() {
        final String safeCategoria = categoriaSelecionada;
        // ✅ PROTEÇÃO 1: Validar estado global antes de iniciar
        if (safeCategoria == null) {
            isLoadingMore = false;
            finishCategoryTransition();
            return;
        }
        
        if ("Favoritos".equals(safeCategoria)) {
            isLoadingMore = false;
            finishCategoryTransition();
            return;
        }
        
        // ✅ PROTEÇÃO 2: Cancelar runnable anterior se existir
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        
        if (getActivity() == null) {
            isLoadingMore = false;
            return;
        }
        
        if (adapterSeries == null) {
            adapterSeries = new ContentWithTitleAdapter(new java.util.ArrayList<>(), requireContext());
        }
        
        // ✅ PROTEÇÃO 3: Cópia segura da lista atual (não null-unsafe)
        List<ContentItem> currentList = new ArrayList<>(displayedSeries);
        final List<ContentItem> finalCurrentList = currentList;
        
        // ✅ NOVO: Salvar posição E ITEM SELECIONADO ANTES de atualizar
        int savedPosition = -1;
        String savedItemKey = null;
        if (recyclerViewSeries != null) {
            View focusedView = recyclerViewSeries.getFocusedChild();
            if (focusedView != null) {
                savedPosition = recyclerViewSeries.getChildAdapterPosition(focusedView);
                // ✅ NOVO: Salvar a chave/id do item focado
                if (savedPosition >= 0 && savedPosition < currentList.size()) {
                    try {
                        ContentItem focusedItem = currentList.get(savedPosition);
                        if (focusedItem != null) {
                            savedItemKey = buildStableItemKey(focusedItem);
                        }
                    } catch (Exception e) {
                        android.util.Log.w("SeriesFragment", "Erro ao obter item focado: " + e.getMessage());
                    }
                }
            }
        }
        
        // ✅ Reset ANTES da UI thread
        isLoadingMore = false;
        
        // ✅ PROTEÇÃO 4: Criar runnable segura com validação de estado
        final int finalSavedPosition = savedPosition;
        final String finalSavedItemKey = savedItemKey;
        pendingUpdateRunnable = () -> {
            // ✅ VALIDAÇÃO FINAL: verificar se a categoria não mudou enquanto aguardava
            if (!safeCategoria.equals(categoriaSelecionada)) {
                android.util.Log.w("SeriesFragment", "⚠️ Update cancelado: categoria mudou de '" + safeCategoria + "' para '" + categoriaSelecionada + "'");
                finishCategoryTransition();
                pendingUpdateRunnable = null;
                return;
            }
            
            if (adapterSeries != null && getActivity() != null) {
                // ✅ Aplicar atualização na main thread apenas se todas as validações passarem
                List<ContentItem> safeList = new ArrayList<>(finalCurrentList);
                adapterSeries.updateList(safeList);
                
                // ✅ Restaurar foco após atualização com validação, usando ITEM ID
                if (finalSavedItemKey != null && safeList.size() > 0) {
                    scheduleSeriesFocusRestore("adapter_update", finalSavedItemKey, finalSavedPosition, true);
                } else if (shouldRestoreFocus && safeList.size() > 0) {
                    scheduleSeriesFocusRestore("adapter_restore", lastFocusedStableKey, lastFocusedPosition, true);
                }
            }
            finishCategoryTransition();
            pendingUpdateRunnable = null;
        };
        
        // Posta o runnable de forma segura
        if (recyclerViewSeries != null) {
            recyclerViewSeries.post(pendingUpdateRunnable);
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(pendingUpdateRunnable);
        }
    }

    // ========================================
    // CARREGAMENTO DE DADOS
    // ========================================

    private void loadMoreSeries() {
        if (isLoadingMore || categoriaSelecionada == null || "Favoritos".equals(categoriaSelecionada)) return;
        loadMoreSeriesForCategory(categoriaSelecionada);
    }

    public void loadSeries() {
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                warmSeriesCategoryIdMap(dataManager.getXtreamService());
            }
        }
        
        // ✅ LOADING STATE: Se dados já foram carregados, apenas restaurar estado
        if (dataLoaded && !seriesPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
            Log.d("SeriesFragment", "✅ Dados já carregados - restaurando estado sem recarregar");
            showLoading(false);
            // Restaurar categoria selecionada e séries exibidas
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                recyclerViewSeries.post(() -> mostrarSeriesDaCategoria(categoriaSelecionada));
            }
            return; // Não recarregar dados já em memória
        }
        
        // Mostrar loading apenas se for primeira vez (não tem dados carregados)
        showLoading(true);
        MigrationFlags.log("NO_LEGACY_FALLBACK screen=Series");
        loadSeriesFromCache();
    }

    /**
     * Executa uma tarefa em background garantindo que o executor está pronto
     */
    private void executeInBackground(Runnable task) {
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        try {
            backgroundExecutor.execute(task);
        } catch (Exception e) {
            Log.e("SeriesFragment", "💥 Erro ao executar tarefa em background", e);
        }
    }

    private void loadSeriesFromCacheOrNetwork() {
        if (!isAdded() || getContext() == null)
            return;

        XtreamDataManager manager = XtreamDataManager.getInstance(getContext());

        // 1. Check for cached data
        List<ContentItem> cachedSeries = manager.getSeriesDomainCache();
        if (cachedSeries != null && !cachedSeries.isEmpty()) {
            boolean shouldHydrateInBackground = false;
            int persistedSeriesCount = 0;
            try {
                persistedSeriesCount = requireContext()
                        .getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                        .getInt("last_series_count", 0);
            } catch (Exception ignored) {
            }

            boolean hasCountMismatch = persistedSeriesCount > 0 && cachedSeries.size() < persistedSeriesCount;
            XtreamDataManager.LoadState seriesState = manager.getSeriesState();
            boolean stateNotReady = seriesState != XtreamDataManager.LoadState.READY;
            boolean nearExpectedCachedCount = persistedSeriesCount > 0
                    && cachedSeries.size() >= Math.max(120, (int) (persistedSeriesCount * 0.95f));
            boolean minHealthyCachedCount = cachedSeries.size() >= 500;
            boolean fullCatalogFlagReady = manager.isFullCatalogReady();
            shouldHydrateInBackground = !fullCatalogFlagReady
                    && !nearExpectedCachedCount
                    && !minHealthyCachedCount
                    && (hasCountMismatch || stateNotReady);

            // 2. If we have already processed data, reuse it (hydrating in background if needed).
            boolean hasAppliedCache = !seriesPorCategoria.isEmpty()
                    && adapterCategorias != null
                    && adapterCategorias.getItemCount() > 0;

            if (hasAppliedCache) {
                if (shouldHydrateInBackground && !isHydratingSeries) {
                    isHydratingSeries = true;
                    Log.d("SeriesFragment",
                            "⚡ Cache parcial/desatualizado detectado - hidratando séries em background (cache="
                                    + cachedSeries.size() + ", persisted=" + persistedSeriesCount
                                    + ", state=" + seriesState + ")");
                    manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> series) {
                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> {
                                    loadSeriesFromCache();
                                    atualizarListaCategorias();
                                    recalcularContadores();
                                    isHydratingSeries = false;
                                });
                            } else {
                                isHydratingSeries = false;
                            }
                        }

                        @Override
                        public void onError(String error) {
                            isHydratingSeries = false;
                            Log.w("SeriesFragment", "❌ Hidratação de séries a partir do cache falhou: " + error);
                        }
                    });
                }
                Log.d("SeriesFragment", "✅ Cache válido e já processado - usando dados existentes");
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> showLoading(false));
                return;
            }

            Log.d("SeriesFragment", "✅ Cache em disco válido encontrado - processando " + cachedSeries.size() + " séries do cache");

            // 3. Process and show
            if (seriesPorCategoria.isEmpty()) {
                loadSeriesFromCache();
            }

            if (getActivity() != null)
                getActivity().runOnUiThread(() -> showLoading(false));

            if (shouldHydrateInBackground && !isHydratingSeries) {
                isHydratingSeries = true;
                Log.d("SeriesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando séries em background (cache="
                        + cachedSeries.size() + ", persisted=" + persistedSeriesCount + ", state=" + seriesState + ")");
                manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> series) {
                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> {
                                loadSeriesFromCache();
                                atualizarListaCategorias();
                                recalcularContadores();
                                isHydratingSeries = false;
                            });
                        } else {
                            isHydratingSeries = false;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        isHydratingSeries = false;
                        Log.w("SeriesFragment", "❌ Hidratação de séries a partir do cache falhou: " + error);
                    }
                });
            }
            return;
        }

        // 4. If no cache, fetch from network
        Log.d("SeriesFragment", "⚠️ Sem cache válido - iniciando bootstrap mínimo + hidratação completa de séries...");
        XtreamCodesService service = manager.getXtreamService();
        if (service != null && !isHydratingSeries) {
            isHydratingSeries = true;
            service.getSeriesLimited(50, new XtreamCodesService.XtreamCallback() {
                @Override
                public void onSuccess(List<ContentItem> items) {
                    showBootstrapSeries(items);
                }

                @Override
                public void onError(String error) {
                    Log.w("SeriesFragment", "Bootstrap mínimo de séries falhou: " + error);
                }
            });
        }

        manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> series) {
                if (!isAdded())
                    return;
                backgroundExecutor.execute(() -> {
                    Map<String, List<ContentItem>> freshMap = new HashMap<>();
                    List<ContentItem> all = new ArrayList<>();
                    for (ContentItem item : series) {
                        boolean isAdult = isAdultContent(item);
                        String cat = "Geral";
                        if (isAdult) {
                            String group = item.getGroup() != null ? item.getGroup() : "";
                            if (group.contains("|")) {
                                int firstSep = group.indexOf("|");
                                if (firstSep >= 0 && firstSep < group.length() - 1) {
                                    cat = group.substring(firstSep + 1).trim();
                                } else {
                                    cat = group.trim();
                                }
                            } else if (!group.isEmpty()) {
                                cat = group.trim();
                            }
                            List<ContentItem> adultList = freshMap.computeIfAbsent(cat, k -> new ArrayList<>());
                            adultList.add(item);
                            continue;
                        }
                        String group = item.getGroup() != null ? item.getGroup() : "";
                        if (group.contains("|")) {
                            int firstSep = group.indexOf("|");
                            if (firstSep >= 0 && firstSep < group.length() - 1) {
                                cat = group.substring(firstSep + 1).trim();
                            } else {
                                cat = group.trim();
                            }
                        } else if (!group.isEmpty()) {
                            cat = group.trim();
                        }
                        List<ContentItem> safeList = freshMap.computeIfAbsent(cat, k -> new ArrayList<>());
                        safeList.add(item);
                        all.add(item);
                    }
                    sortAllSeriesCategoriesByReleaseDateDesc(freshMap);

                    if (!isAdded())
                        return;
                    requireActivity().runOnUiThread(() -> {
                        finishCategoryTransition();
                        // Update UI
                        seriesPorCategoria.clear();
                        resetCatalogRenderState();
                        seriesPorCategoria.putAll(freshMap);
                        todasSeries.clear();
                        List<ContentItem> visibleSeries = new ArrayList<>();
                        for (ContentItem item : all) {
                            if (!isAdultContent(item)) {
                                visibleSeries.add(item);
                            }
                        }
                        todasSeries.addAll(visibleSeries);
                        seriesPorCategoria.put("Todos", todasSeries);
                        Log.d("SeriesFragment", "✅ Processadas " + all.size() + " séries | Categoria 'Todos' tem "
                                + visibleSeries.size() + " séries (adultos excluídos: "
                                + (all.size() - visibleSeries.size()) + ")");
                        todasSeriesCacheado = true;
                        dataLoaded = true;

                        // Atualizar adapters
                        List<ContentItem> adapterCatItems = new ArrayList<>();
                        ContentItem cTodos = new ContentItem();
                        cTodos.setTitle("Todos");
                        cTodos.setType("category");
                        adapterCatItems.add(cTodos);

                        ContentItem cRecents = new ContentItem();
                        cRecents.setTitle("Recentes");
                        cRecents.setType("category");
                        cRecents.setDescription(String.valueOf(buildRecentSeriesList().size()));
                        cRecents.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                        adapterCatItems.add(cRecents);

                        // Favoritos não entra no adaptador; só o contador é calculado
                        FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
                        List<ContentItem> favoritos = favManager.getFavoritesByType(todasSeries, "series");
                        int favoritosCount = favoritos.size();

                        // Separar categorias normais de adultas
                        List<ContentItem> normalCategoryItems = new ArrayList<>();
                        List<ContentItem> adultCategoryItems = new ArrayList<>();

                        for (String c : seriesPorCategoria.keySet()) {
                            if ("Todos".equals(c) || "Recentes".equals(c))
                                continue;

                            ContentItem item = new ContentItem();
                            item.setTitle(c);
                            item.setType("category");

                            if (isAdultCategory(c)) {
                                adultCategoryItems.add(item);
                            } else {
                                normalCategoryItems.add(item);
                            }
                        }

                        // Ordenar categorias respeitando ordem da API
                        List<String> seriesOrder = null;
                        if (getContext() != null) {
                            XtreamDataManager manager = XtreamDataManager.getInstance(getContext());
                            if (manager != null) {
                                seriesOrder = manager.getSeriesCategoryOrder();
                            }
                        }
                        List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCategoryItems,
                                adultCategoryItems, seriesOrder);
                        adapterCatItems.addAll(orderedCategories);

                        // Contadores incluem Favoritos
                        Map<String, Integer> categoryCounts = new HashMap<>();
                        for (String catName : seriesPorCategoria.keySet()) {
                            categoryCounts.put(catName, seriesPorCategoria.get(catName).size());
                        }
                        categoryCounts.put("Favoritos", favoritosCount);

                        if (adapterCategorias != null && recyclerViewCategorias != null) {
                            adapterCategorias.setCategoryCounts(categoryCounts);
                            adapterCategorias.updateList(adapterCatItems);

                            if (!adapterCatItems.isEmpty()) {
                                // Respeitar a categoria já selecionada (ex: Favoritos)
                                String targetCategory = categoriaSelecionada;
                                boolean keepCurrent = false;

                                if (targetCategory != null) {
                                    // Se estava em Favoritos, manter
                                    if ("Favoritos".equals(targetCategory)) {
                                        keepCurrent = true;
                                    } else {
                                        // Verificar se a categoria atual ainda existe na nova
                                        // lista
                                        for (ContentItem item : adapterCatItems) {
                                            if (item != null && targetCategory.equals(item.getTitle())) {
                                                keepCurrent = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (!keepCurrent) {
                                    targetCategory = adapterCatItems.get(0).getTitle();
                                }

                                categoriaSelecionada = targetCategory;
                                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                                mostrarSeriesDaCategoria(categoriaSelecionada);
                            }
                        }
                        isHydratingSeries = false;
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingSeries = false;
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        finishCategoryTransition();
                        boolean hasAnyData = (adapterSeries != null && adapterSeries.getItemCount() > 0)
                                || (todasSeries != null && !todasSeries.isEmpty());

                        // Hidratação completa falhou, mas já temos catálogo em memória/cache.
                        // Mantém os dados visíveis em vez de sobrescrever a UI com estado de erro.
                        if (hasAnyData) {
                            Log.w("SeriesFragment", "⚠️ Hidratação completa falhou, mantendo último dataset válido na UI. Erro=" + error);
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                            if (recyclerViewSeries != null) {
                                recyclerViewSeries.setVisibility(View.VISIBLE);
                            }
                            return;
                        }

                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        if (recyclerViewSeries != null) {
                            recyclerViewSeries.setVisibility(View.GONE);
                        }
                    });
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("categoria_selecionada", categoriaSelecionada);
        outState.putString("query_busca", queryBusca);
        outState.putInt("current_page", currentPage);
        if (recyclerViewSeries != null && layoutManagerSeries != null) {
            int scrollPos = layoutManagerSeries.findFirstVisibleItemPosition();
            if (scrollPos != RecyclerView.NO_POSITION) {
                outState.putInt("scroll_position", scrollPos);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && recyclerViewSeries != null && layoutManagerSeries != null) {
            int scrollPos = savedInstanceState.getInt("scroll_position", -1);
            if (scrollPos >= 0) {
                recyclerViewSeries.post(() -> {
                    if (layoutManagerSeries != null) {
                        layoutManagerSeries.scrollToPosition(scrollPos);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // CRÍTICO: Chamar super primeiro para garantir que lifecycle funcione
        super.onDestroyView();

        invalidateSeriesFocusRestore("onDestroyView", false);
        clearPendingSeriesOnDemandState("onDestroyView");

        unregisterSyncReceiver();

        // Remover callbacks pendentes
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        if (resumeGlideRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(resumeGlideRunnable);
            resumeGlideRunnable = null;
        }

        if (adapterSeries != null && isAdded()) {
            try {
                Glide.with(requireContext()).pauseRequests();
            } catch (Exception e) {
            }
        }

        if (pendingSyncUiRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingSyncUiRunnable);
            pendingSyncUiRunnable = null;
        }

        if (pendingRenderCategoryRowsRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingRenderCategoryRowsRunnable);
            pendingRenderCategoryRowsRunnable = null;
        }

        if (recyclerViewSeries != null) {
            recyclerViewSeries.clearOnScrollListeners();
            recyclerViewSeries.setAdapter(null);
        }

        // Salvar no FragmentDataCache estático
        // NÃO salvar em cache durante troca de conta
        if (dataLoaded && !seriesPorCategoria.isEmpty()) {
            if (AccountSwitchTracker.isInProgress()) {
                Log.d("SeriesFragment", "⚠️ Troca de conta em andamento - ignorando cache estático");
            } else {
                FragmentDataCache.save(this);
                Log.d("SeriesFragment", "✅ Dados salvos no cache estático em onDestroyView");
            }
        }

        // CRÍTICO: Limpar APENAS se não estiver navegando para detalhes
        // Se estiver navegando, MANTER as referências para poder restaurar ao voltar
        if (!navegandoParaDetalhes) {
            // Limpar TODAS as referências de views quando NÃO está navegando
            recyclerViewCategorias = null;
            recyclerViewSeries = null;
            adapterCategorias = null;
            adapterSeries = null;
            layoutManagerSeries = null;
            Log.d("SeriesFragment", "✅ Referências de views limpas (não está navegando para detalhes)");
        } else {
            Log.d("SeriesFragment", "✅ Referências de views PRESERVADAS (navegando para detalhes)");
            // NÃO limpar referências quando está navegando - o onResume precisará delas
        }

        // Limpar outras referências (isso sempre pode ser limpo)
        totalSeries = null;
        tvCategoriaSelecionada = null;
        loadingView = null;
        emptyView = null;

        if (!navegandoParaDetalhes) {
            // Só limpar dados temporários quando NÃO está navegando
            displayedSeries.clear();

            // Com memória alta, liberar também os dados do catálogo
            Runtime runtime = Runtime.getRuntime();
            long usedMemory = runtime.totalMemory();
            long maxMemory = runtime.maxMemory();
            if (usedMemory > maxMemory * 0.8) {
                seriesPorCategoria.clear();
                resetCatalogRenderState();
                todasSeries.clear();
            }
        }

        // Parar thread de background
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdownNow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearPendingSeriesOnDemandState("onPause");
        captureCurrentFocusState();
        invalidateSeriesFocusRestore("onPause", false);
        setFragmentInteractionEnabled(false);
    }

    @Override
    public void onForcedControlModeActivated() {
        if (!isAdded() || getView() == null || !isVisible() || isHidden() || !isResumed()) {
            return;
        }
        setFragmentInteractionEnabled(true);
        configureSeriesGridRecyclerNativeFocusBridge();
        reapplySeriesCatalogFocusPolicy();
    }

    private void refreshVisibleSeriesGridCardsForControlMode() {
        reapplySeriesCatalogFocusPolicy();
    }

    /** Foco sobre o cartão do poster, não sobre a RecyclerView inteira. */
    private boolean isCatalogPosterFocused() {
        android.app.Activity act = getActivity();
        if (act == null) {
            return false;
        }
        return isViewInsideCatalogPoster(act.getCurrentFocus());
    }

    /**
     * Verifica se a view está dentro do container de um poster do grid.
     */
    private boolean isViewInsideCatalogPoster(android.view.View focused) {
        if (focused == null) {
            return false;
        }
        android.view.View v = focused;
        while (v != null) {
            int id = v.getId();
            if (id == R.id.layout_card_container || id == R.id.fd_movie_card) {
                return true;
            }
            if (v == recyclerViewSeries) {
                return false;
            }
            android.view.ViewParent parent = v.getParent();
            v = (parent instanceof android.view.View) ? (android.view.View) parent : null;
        }
        return false;
    }

    /** Foco no chip ou na lista de categorias. */
    private boolean isCatalogCategoryChipFocused() {
        android.app.Activity act = getActivity();
        if (act == null) {
            return false;
        }
        android.view.View focused = act.getCurrentFocus();
        if (focused == null) {
            return false;
        }
        if (focused.getId() == R.id.root_category) {
            return true;
        }
        android.view.View v = focused;
        while (v != null) {
            if (v == recyclerViewCategorias) {
                return true;
            }
            android.view.ViewParent p = v.getParent();
            v = (p instanceof android.view.View) ? (android.view.View) p : null;
        }
        return false;
    }

    /** Poster ou chip de categoria. */
    private boolean isCatalogContentFocused() {
        return isCatalogPosterFocused() || isCatalogCategoryChipFocused();
    }

    /** Alvo inicial de foco: primeiro chip de categoria, senão o primeiro poster visível. */
    @Override
    public View getInitialFocusView() {
        if (!isVisible() || !isResumed()) {
            return null;
        }
        View firstCategory = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        if (isViewReadyForFocus(firstCategory)) {
            CatalogNavDebug.focus("SERIES", "fragment", "getInitialFocusView", firstCategory, true);
            return firstCategory;
        }
        View posterView = findFirstVisibleSeriesGridCardFocusTarget();
        if (isViewReadyForFocus(posterView)) {
            CatalogNavDebug.focus("SERIES", "fragment", "getInitialFocusView", posterView, true);
            return posterView;
        }
        CatalogNavDebug.action("SERIES", "fragment", "getInitialFocusView", "no_target");
        return null;
    }

    @Override
    public boolean requestContentAreaFocus() {
        if (!isAdded() || !isVisible() || !isResumed() || recyclerViewSeries == null) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "not_ready");
            return false;
        }
        if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            return false;
        }
        setFragmentInteractionEnabled(true);
        onForcedControlModeActivated();
        if (isCatalogPosterFocused()) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "already_poster");
            return true;
        }
        if (isCatalogCategoryChipFocused()) {
            return requestPosterFocusFromToolbarDpad();
        }
        if (isCatalogContentFocused()) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "already_focused");
            return true;
        }
        View posterView = findFirstVisibleSeriesGridCardFocusTarget();
        if (requestFocusIfReady(posterView) && isCatalogPosterFocused()) {
            CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_poster", posterView, true);
            return true;
        }
        if (adapterSeries != null && adapterSeries.getItemCount() > 0) {
            transferFocusToSeriesGridPoster();
            boolean ok = isCatalogPosterFocused();
            CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_transfer", posterView, ok);
            if (ok) {
                return true;
            }
        }
        View firstChip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        boolean chipOk = requestFocusIfReady(firstChip);
        CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_chip", firstChip, chipOk);
        return chipOk;
    }

    @Nullable
    private static View findFirstFocusableRecyclerItem(@Nullable RecyclerView rv) {
        if (rv == null || rv.getChildCount() <= 0) {
            return null;
        }
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c != null
                    && c.isAttachedToWindow()
                    && c.isShown()
                    && c.isFocusable()
                    && c.isEnabled()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapterSeries != null) {
            adapterSeries.onDisplayMetricsChanged();
        }
        setFragmentInteractionEnabled(!isHidden() && isVisible());
        
        // Enfileirar sincronização se os dados não estão carregados
        if (!isHidden() && getContext() != null && (!dataLoaded || seriesPorCategoria.isEmpty())) {
            Context appCtx = getContext().getApplicationContext();
            executeInBackground(() -> enqueueSeriesSync(appCtx, "Series_onResume_stale"));
        }
        
        navegandoParaDetalhes = false;
        if (getContext() != null) {
            try { Glide.with(this).resumeRequests(); } catch (Exception ignored) {}
        }
        if (dataLoaded && !seriesPorCategoria.isEmpty() && adapterSeries != null && adapterSeries.getItemCount() > 0) {
            // Apenas reaplicar a política de foco do catálogo
            if (getView() != null) {
                getView().post(this::reapplySeriesCatalogFocusPolicy);
            }
        } else {
            // Se dados não estão carregados, carregar agora
            if (getView() != null) {
                getView().postDelayed(() -> atualizarListaCategorias(), 200);
            }
        }
        
        // Restaurar foco no grid ao voltar
        if (getView() != null && shouldRestoreFocus && getContext() != null && com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            scheduleSeriesFocusRestore("resume", lastFocusedStableKey, lastFocusedPosition, true);
        } else if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            cancelPendingSeriesFocusRestore("resume_touch_mode");
        }
    }

    private void setFragmentInteractionEnabled(boolean enabled) {
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setEnabled(enabled);
            recyclerViewCategorias.setClickable(enabled);
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(
                    enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewCategorias.clearFocus();
            }
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setEnabled(enabled);
            recyclerViewSeries.setClickable(enabled);
            recyclerViewSeries.setDescendantFocusability(
                    enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewSeries.clearFocus();
                recyclerViewSeries.setFocusable(false);
                recyclerViewSeries.setFocusableInTouchMode(false);
                recyclerViewSeries.setOnFocusChangeListener(null);
                recyclerViewSeries.setOnKeyListener(null);
            } else {
                configureSeriesGridRecyclerNativeFocusBridge();
            }
        }
    }

    private void updateLastFocusedItem(ContentItem item) {
        if (item == null) {
            return;
        }
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        lastFocusedStableKey = buildStableItemKey(item);
        if (adapterSeries != null) {
            lastFocusedPosition = adapterSeries.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        captureGridFocusPosition();
        shouldRestoreFocus = true;
    }

    private void captureGridFocusPosition() {
        if (recyclerViewSeries == null) {
            return;
        }
        View focused = recyclerViewSeries.getFocusedChild();
        if (focused == null) {
            return;
        }
        int position = recyclerViewSeries.getChildAdapterPosition(focused);
        if (position != RecyclerView.NO_POSITION) {
            lastFocusedPosition = position;
            if (position >= 0 && position < displayedSeries.size()) {
                lastFocusedStableKey = buildStableItemKey(displayedSeries.get(position));
            }
        }
    }
    
    private void captureCurrentFocusState() {
        if (recyclerViewSeries == null) return;
        captureGridFocusPosition();
        if (lastFocusedPosition >= 0) {
            shouldRestoreFocus = true;
        }
    }
    
    private void restoreFocusOnResume() {
        restoreFocusOnResume("resume");
    }

    private void restoreFocusOnResume(@NonNull String reason) {
        if (!shouldRestoreFocus) return;
        if (!isAdded() || !isVisible() || !isResumed()) return;
        if (getContext() != null && !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) return;
        scheduleSeriesFocusRestore(reason, lastFocusedStableKey, lastFocusedPosition, true);
    }

    private void requestRestoreFocusAtGridPosition(int position, int maxAttempts, @NonNull String reason) {
        scheduleSeriesFocusRestore(reason, lastFocusedStableKey, position, true);
    }

    private void requestFocusAtPosition(RecyclerView recyclerView, int position, int maxAttempts) {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView == recyclerViewCategorias) {
            CatalogDpadNavigation.focusCategoryChipAt(recyclerView, position);
            return;
        }

        recyclerView.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed() || !recyclerView.isAttachedToWindow() || !recyclerView.isShown()) {
                return;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView != null && isViewReadyForFocus(holder.itemView)) {
                requestFocusIfReady(holder.itemView);
            } else if (maxAttempts > 0) {
                requestFocusAtPosition(recyclerView, position, maxAttempts - 1);
            }
        });
    }

    private boolean isViewReadyForFocus(@Nullable View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    private boolean requestFocusIfReady(@Nullable View target) {
        if (target == null) {
            return false;
        }
        if (target.getId() == R.id.layout_card_container && getContext() != null) {
            if (!com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
                return false;
            }
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(target, getContext());
        }
        if (!isViewReadyForFocus(target)) {
            return false;
        }
        if (target.getId() == R.id.layout_card_container) {
            boolean focused = target.requestFocusFromTouch();
            if (!focused) {
                focused = target.requestFocus(android.view.View.FOCUS_DOWN);
            }
            if (!focused) {
                focused = target.requestFocus();
            }
            return focused && getActivity() != null && getActivity().getCurrentFocus() == target;
        }
        return target.requestFocus();
    }

    private void invalidateSeriesFocusRestore(@NonNull String reason, boolean clearSnapshot) {
        focusGeneration++;
        cancelPendingSeriesFocusRestore(reason);
        if (clearSnapshot) {
            shouldRestoreFocus = false;
            lastFocusedItemId = null;
            lastFocusedItemTitle = null;
            lastFocusedStableKey = null;
            lastFocusedPosition = -1;
        }
        focusFirstGridOnNextContentReady = false;
    }

    private void cancelPendingSeriesFocusRestore(@NonNull String reason) {
        boolean hadPending = pendingFocusRestoreRunnable != null || pendingFocusRestoreLayoutListener != null;
        clearPendingSeriesFocusHooks();
        pendingFocusRestoreGeneration = 0L;
        pendingFocusRestoreReason = null;
        pendingFocusRestoreStableKey = null;
        pendingFocusRestoreApproxPosition = -1;
        pendingFocusRestorePreferGrid = false;
        if (hadPending) {
            debugSeriesFocusLog("FOCUS_RESTORE_CANCELLED", 0L, reason, 0, null, -1);
        }
    }

    private void clearPendingSeriesFocusHooks() {
        View root = getView();
        if (pendingFocusRestoreRunnable != null) {
            if (recyclerViewSeries != null) {
                recyclerViewSeries.removeCallbacks(pendingFocusRestoreRunnable);
            }
            if (root != null) {
                root.removeCallbacks(pendingFocusRestoreRunnable);
            }
            pendingFocusRestoreRunnable = null;
        }
        if (pendingFocusRestoreLayoutListener != null) {
            if (recyclerViewSeries != null) {
                android.view.ViewTreeObserver observer = recyclerViewSeries.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                }
                pendingFocusRestoreLayoutListener = null;
            }
        }
    }

    private void scheduleSeriesFocusRestore(@NonNull String reason,
                                            @Nullable String stableKey,
                                            int approxGridPosition,
                                            boolean preferGrid) {
        Context ctx = getContext();
        if (ctx == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(ctx)) {
            cancelPendingSeriesFocusRestore(reason + "_touch_mode");
            return;
        }

        clearPendingSeriesFocusHooks();
        long generation = ++focusGeneration;
        pendingFocusRestoreGeneration = generation;
        pendingFocusRestoreReason = reason;
        pendingFocusRestoreStableKey = stableKey;
        pendingFocusRestoreApproxPosition = approxGridPosition;
        pendingFocusRestorePreferGrid = preferGrid;
        debugSeriesFocusLog("FOCUS_REQUEST", generation, reason, 0, stableKey, approxGridPosition);
        runSeriesFocusRestoreAttempt(generation, 0);
    }

    private void runSeriesFocusRestoreAttempt(long generation, int attempt) {
        if (!isSeriesFocusRestoreGenerationValid(generation)) {
            debugSeriesFocusLog("FOCUS_RESTORE_STALE", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        Context ctx = getContext();
        if (ctx == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(ctx)
                || !isAdded() || !isVisible() || !isResumed()) {
            debugSeriesFocusLog("FOCUS_RESTORE_CANCELLED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingSeriesFocusRestore("attempt_invalid");
            return;
        }

        if (hasManagedFocusWithinFragment() && !pendingFocusRestorePreferGrid) {
            cancelPendingSeriesFocusRestore("already_owned");
            return;
        }

        if (pendingFocusRestorePreferGrid) {
            if (etSearchSeries != null && etSearchSeries.hasFocus()) {
                etSearchSeries.clearFocus();
            }

            if (!isSeriesRecyclerReadyForRestore()) {
                debugSeriesTargetNotReady(generation, attempt, "recycler_not_ready", null, pendingFocusRestoreApproxPosition);
                queueSeriesFocusRestoreAttempt(generation, attempt + 1, true);
                return;
            }

            int targetPosition = resolveSeriesFocusRestorePosition();
            if (targetPosition == RecyclerView.NO_POSITION) {
                debugSeriesFocusLog("FOCUS_RESTORE_FAILED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
                cancelPendingSeriesFocusRestore("no_target_position");
                return;
            }

            ensureSeriesRestorePositionVisible(targetPosition);
            View target = findSeriesRestoreTargetView(targetPosition);
            if (target == null || !isSeriesGridCardFocusReady(target)) {
                debugSeriesTargetNotReady(generation, attempt, "target_not_ready", target, targetPosition);
                queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
                return;
            }

            if (requestSeriesGridCardFocus(target)) {
                shouldRestoreFocus = false;
                lastFocusedPosition = targetPosition;
                ContentItem restored = resolveDisplayedSeriesAt(targetPosition);
                if (restored != null) {
                    lastFocusedStableKey = buildStableItemKey(restored);
                    lastFocusedItemId = restored.getId();
                    lastFocusedItemTitle = restored.getTitle();
                }
                debugSeriesFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeSeriesFocusReason(), attempt, lastFocusedStableKey, targetPosition);
                cancelPendingSeriesFocusRestore("success");
                return;
            }

            debugSeriesFocusLog("FOCUS_RESTORE_FAILED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, targetPosition);
            queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
            return;
        }

        View target = getInitialFocusView();
        if (requestFocusIfReady(target)) {
            debugSeriesFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, -1);
            cancelPendingSeriesFocusRestore("success_initial");
            return;
        }

        debugSeriesTargetNotReady(generation, attempt, "initial_target_not_ready", target, -1);
        queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
    }

    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedSeriesPorCategoria = null;

        // 🎬 OTIMIZAÇÃO: Cache TAMBÉM de "Todas a Séries" para evitar recarregar
        private static List<ContentItem> cachedTodasSeries = null;
        private static boolean cachedDataLoaded = false;

        // Estado de seleção
        private static String cachedCategoriaSelecionada = null;
        private static int cachedCurrentPage = 0;
        private static int cachedScrollPosition = -1;
        // Conta/servidor ligados a este snapshot — evita mostrar dados de outro IPTV.
        private static String cachedAccountKey = null;

        static synchronized void save(SeriesFragment fragment) {
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPage = fragment.currentPage;
            cachedSeriesPorCategoria =
                    fragment.seriesPorCategoria != null && !fragment.seriesPorCategoria.isEmpty()
                            ? new HashMap<>(fragment.seriesPorCategoria)
                            : null;
            cachedTodasSeries =
                    fragment.todasSeries != null && !fragment.todasSeries.isEmpty()
                            ? fragment.todasSeries
                            : null;
            cachedDataLoaded =
                    cachedSeriesPorCategoria != null
                            && !cachedSeriesPorCategoria.isEmpty()
                            && cachedTodasSeries != null
                            && !cachedTodasSeries.isEmpty();
            if (fragment.recyclerViewSeries != null && fragment.layoutManagerSeries != null) {
                cachedScrollPosition = fragment.layoutManagerSeries.findFirstVisibleItemPosition();
            }
            Context ctx = fragment.getContext();
            if (ctx != null) {
                cachedAccountKey =
                        fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        static synchronized void restore(SeriesFragment fragment) {
            Context ctx = fragment.getContext();
            String currentKey =
                    ctx != null ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            if (cachedAccountKey != null
                    && currentKey != null
                    && !cachedAccountKey.equals(currentKey)) {
                Log.d("SeriesFragment", "FragmentDataCache: restore ignorado (conta/servidor diferente)");
                FragmentDataCache.clear();
            } else if (hasData() && cachedAccountKey == null && currentKey != null && !currentKey.isEmpty()) {
                Log.d("SeriesFragment", "FragmentDataCache: cache legado sem chave — invalidando");
                FragmentDataCache.clear();
            }
            fragment.seriesPorCategoria.clear();
            fragment.resetCatalogRenderState();
            if (cachedSeriesPorCategoria != null && !cachedSeriesPorCategoria.isEmpty()) {
                fragment.seriesPorCategoria.putAll(cachedSeriesPorCategoria);
            }
            fragment.todasSeries =
                    cachedTodasSeries != null ? cachedTodasSeries : new ArrayList<>();
            fragment.dataLoaded =
                    cachedDataLoaded
                            && !fragment.seriesPorCategoria.isEmpty()
                            && !fragment.todasSeries.isEmpty();
            fragment.todasSeriesCacheado = !fragment.todasSeries.isEmpty();
            fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            fragment.currentPage = cachedCurrentPage;
        }

        static synchronized void clear() {
            cachedSeriesPorCategoria = null;
            cachedTodasSeries = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPage = 0;
            cachedScrollPosition = -1;
            cachedAccountKey = null;
            Log.d("SeriesFragment", "✅ Cache estático limpo");
        }

        static synchronized boolean hasData() {
            return cachedDataLoaded
                    && cachedSeriesPorCategoria != null
                    && !cachedSeriesPorCategoria.isEmpty()
                    && cachedTodasSeries != null
                    && !cachedTodasSeries.isEmpty();
        }

        static synchronized int getScrollPosition() {
            return cachedScrollPosition;
        }
    }

    private void queueSeriesFocusRestoreAttempt(
            long generation,
            int attempt,
            boolean awaitLayout) {
        if (attempt > 2) {
            debugSeriesFocusLog(
                    "FOCUS_RESTORE_FAILED",
                    generation,
                    safeSeriesFocusReason(),
                    attempt,
                    pendingFocusRestoreStableKey,
                    pendingFocusRestoreApproxPosition);
            cancelPendingSeriesFocusRestore("attempts_exhausted");
            return;
        }
        if (!isSeriesFocusRestoreGenerationValid(generation)) {
            debugSeriesFocusLog(
                    "FOCUS_RESTORE_STALE",
                    generation,
                    safeSeriesFocusReason(),
                    attempt,
                    pendingFocusRestoreStableKey,
                    pendingFocusRestoreApproxPosition);
            return;
        }
        clearPendingSeriesFocusHooks();
        pendingFocusRestoreRunnable =
                () -> {
                    pendingFocusRestoreRunnable = null;
                    runSeriesFocusRestoreAttempt(generation, attempt);
                };
        debugSeriesFocusLog(
                "FOCUS_RESTORE_SCHEDULED",
                generation,
                safeSeriesFocusReason(),
                attempt,
                pendingFocusRestoreStableKey,
                pendingFocusRestoreApproxPosition);
        if (awaitLayout && recyclerViewSeries != null) {
            pendingFocusRestoreLayoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerViewSeries == null) {
                                pendingFocusRestoreLayoutListener = null;
                                return;
                            }
                            ViewTreeObserver observer =
                                    recyclerViewSeries.getViewTreeObserver();
                            if (observer.isAlive()) {
                                observer.removeOnGlobalLayoutListener(this);
                            }
                            pendingFocusRestoreLayoutListener = null;
                            if (pendingFocusRestoreRunnable != null) {
                                recyclerViewSeries.post(pendingFocusRestoreRunnable);
                            }
                        }
                    };
            ViewTreeObserver observer = recyclerViewSeries.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                return;
            }
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.post(pendingFocusRestoreRunnable);
        } else if (getView() != null) {
            getView().post(pendingFocusRestoreRunnable);
        }
    }

    private boolean isSeriesRecyclerReadyForRestore() {
        return recyclerViewSeries != null
                && layoutManagerSeries != null
                && adapterSeries != null
                && recyclerViewSeries.isAttachedToWindow()
                && recyclerViewSeries.isShown()
                && recyclerViewSeries.isLaidOut()
                && !recyclerViewSeries.isLayoutRequested()
                && adapterSeries.getItemCount() > 0;
    }

    private int resolveSeriesFocusRestorePosition() {
        if (adapterSeries == null) {
            return RecyclerView.NO_POSITION;
        }
        int itemCount = adapterSeries.getItemCount();
        if (itemCount <= 0) {
            return RecyclerView.NO_POSITION;
        }
        if (pendingFocusRestoreStableKey != null && !pendingFocusRestoreStableKey.isEmpty()) {
            int stablePosition = findSeriesPositionByStableKey(pendingFocusRestoreStableKey);
            if (stablePosition != RecyclerView.NO_POSITION) {
                return stablePosition;
            }
        }
        if (pendingFocusRestoreApproxPosition >= 0 && pendingFocusRestoreApproxPosition < itemCount) {
            return pendingFocusRestoreApproxPosition;
        }
        return 0;
    }

    private int findSeriesPositionByStableKey(String stableKey) {
        if (stableKey == null || stableKey.isEmpty()) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < displayedSeries.size(); i++) {
            ContentItem item = displayedSeries.get(i);
            if (item == null) {
                continue;
            }
            if (stableKey.equals(buildStableItemKey(item))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private void ensureSeriesRestorePositionVisible(int position) {
        if (recyclerViewSeries == null || layoutManagerSeries == null) {
            return;
        }
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        int last = layoutManagerSeries.findLastVisibleItemPosition();
        if (position < first || position > last) {
            recyclerViewSeries.scrollToPosition(position);
        }
    }

    @Nullable
    private View findSeriesRestoreTargetView(int position) {
        View target = null;
        if (layoutManagerSeries != null) {
            target = layoutManagerSeries.findViewByPosition(position);
        }
        if (target == null && recyclerViewSeries != null) {
            RecyclerView.ViewHolder holder = recyclerViewSeries.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                target = holder.itemView;
            }
        }
        return target;
    }

    @Nullable
    private ContentItem resolveDisplayedSeriesAt(int position) {
        if (position < 0 || position >= displayedSeries.size()) {
            return null;
        }
        return displayedSeries.get(position);
    }

    private void debugSeriesFocusLog(
            String event,
            long generation,
            String reason,
            int attempt,
            @Nullable String targetKey,
            int fallbackPosition) {
    }

    private void debugSeriesTargetNotReady(
            long generation,
            int attempt,
            String reason,
            @Nullable View targetView,
            int position) {
    }

    private String safeSeriesFocusReason() {
        return pendingFocusRestoreReason != null ? pendingFocusRestoreReason : "none";
    }

    private boolean isSeriesFocusRestoreGenerationValid(long generation) {
        return generation != 0L
                && generation == focusGeneration
                && generation == pendingFocusRestoreGeneration;
    }

    private void logSeriesPagination(
            String event,
            String categoryId,
            int offset,
            int limit,
            int returned,
            int totalLoaded,
            long elapsedMs,
            long generation) {
    }

    private int resolveCategoryTargetFromAnchor(int anchorCenterYGlobal, int gridAdapterPosition) {
        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return RecyclerView.NO_POSITION;
        }
        RecyclerView.LayoutManager rawLayout = recyclerViewCategorias.getLayoutManager();
        int target = RecyclerView.NO_POSITION;
        if (rawLayout instanceof LinearLayoutManager) {
            LinearLayoutManager layout = (LinearLayoutManager) rawLayout;
            int first = layout.findFirstVisibleItemPosition();
            int last = layout.findLastVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                int bestDistance = Integer.MAX_VALUE;
                for (int i = first; i <= last; i++) {
                    View row = layout.findViewByPosition(i);
                    if (row == null) {
                        continue;
                    }
                    int[] rowLocationOnScreen = new int[2];
                    row.getLocationOnScreen(rowLocationOnScreen);
                    int rowCenter = rowLocationOnScreen[1] + (row.getHeight() / 2);
                    int distance = Math.abs(rowCenter - anchorCenterYGlobal);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        target = i;
                    }
                }
            }
            if (target == RecyclerView.NO_POSITION) {
                target = layout.findFirstVisibleItemPosition();
            }
        }
        if (target == RecyclerView.NO_POSITION) {
            target = adapterCategorias.getSelectedCategoryPosition();
        }
        if (target == RecyclerView.NO_POSITION && categoriaSelecionada != null) {
            target = findCategoryPosition(categoriaSelecionada);
        }
        if (target == RecyclerView.NO_POSITION) {
            target = 0;
        }
        return Math.max(
                0,
                target >= adapterCategorias.getItemCount() ? adapterCategorias.getItemCount() - 1 : target);
    }

    private void focusCategoryFromGridItemSafe(@Nullable View gridItem, String reason) {
        if (gridItem == null || recyclerViewCategorias == null || adapterCategorias == null) {
            return;
        }
        if (adapterCategorias.getItemCount() <= 0) {
            return;
        }
        int[] location = new int[2];
        gridItem.getLocationOnScreen(location);
        int gridCenterY = location[1] + (gridItem.getHeight() / 2);
        int gridAdapterPosition =
                recyclerViewSeries != null
                        ? recyclerViewSeries.getChildAdapterPosition(gridItem)
                        : RecyclerView.NO_POSITION;
        recyclerViewCategorias.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            int target = resolveCategoryTargetFromAnchor(gridCenterY, gridAdapterPosition);
            if (target == RecyclerView.NO_POSITION) {
                return;
            }
            String categoryId = adapterCategorias.getCategoryTitleAt(target);
            if (categoryId != null && !categoryId.isEmpty()) {
                adapterCategorias.setSelectedCategory(categoryId);
            }
            recyclerViewCategorias.scrollToPosition(target);
            requestFocusAtPosition(recyclerViewCategorias, target, 4);
        });
    }

    private void focusSelectedCategorySafe(String reason) {
        if (recyclerViewCategorias == null || adapterCategorias == null) {
            return;
        }
        if (adapterCategorias.getItemCount() <= 0) {
            return;
        }
        recyclerViewCategorias.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            int target = adapterCategorias.getSelectedCategoryPosition();
            if (target < 0 && categoriaSelecionada != null) {
                target = findCategoryPosition(categoriaSelecionada);
            }
            if (target < 0) {
                return;
            }
            if (target >= adapterCategorias.getItemCount()) {
                target = adapterCategorias.getItemCount() - 1;
            }
            recyclerViewCategorias.scrollToPosition(target);
            requestFocusAtPosition(recyclerViewCategorias, target, 2);
        });
    }

    private boolean hasManagedFocusWithinFragment() {
        View rootView = getView();
        if (rootView == null) {
            return false;
        }
        View focused = rootView.findFocus();
        if (focused == null) {
            return false;
        }
        if (isViewInsideRecyclerView(focused, recyclerViewCategorias)) {
            return true;
        }
        return isViewInsideRecyclerView(focused, recyclerViewSeries);
    }

    private boolean isViewInsideRecyclerView(View source, RecyclerView recyclerView) {
        if (source == null || recyclerView == null) {
            return false;
        }
        if (source == recyclerView) {
            return true;
        }
        ViewParent parent = source.getParent();
        while (parent != null) {
            if (parent == recyclerView) {
                return true;
            }
            if (!(parent instanceof View)) {
                return false;
            }
            parent = parent.getParent();
        }
        return false;
    }

    // TV ou largura de pelo menos 720dp
    private boolean isLargeScreen() {
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density >= 720f;
    }

    private void resetCatalogRenderState() {
        lastRenderedCategoryRowCount = -1;
        firstCategoryRowsPaintWaitMs = 0L;
    }

    // 🔒 Cleanup: encerra os executores e libera as coleções
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearPendingSeriesOnDemandState("onDestroy");
        Log.d("SeriesFragment", "🧹 onDestroy: Fazendo cleanup de ExecutorServices");

        // Shutdown do executor de categorização
        if (categorizationExecutor != null && !categorizationExecutor.isShutdown()) {
            categorizationExecutor.shutdown();
            Log.d("SeriesFragment", "✅ categorizationExecutor shutdown");
        }

        // Shutdown do executor de background
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
            Log.d("SeriesFragment", "✅ backgroundExecutor shutdown");
        }

        // 🧹 Limpar coleções para liberar memória
        seriesPorCategoria.clear();
        resetCatalogRenderState();
        todasSeries.clear();
        displayedSeries.clear();
        Log.d("SeriesFragment", "✅ Cleanup completo - memory leaks prevenidos");
    }

    // ===== 🔒 VERIFICAÇÃO DE SENHA PARENTAL =====
    /**
     * Verifica a senha parental antes de executar uma ação.
     * Se a senha estiver correta, executa a ação.
     */
    private void verificarSenhaParental(Runnable onVerified) {
        if (getContext() == null) return;

        ParentalControlDialog dialog =
                new ParentalControlDialog(
                        getContext(),
                        verified -> {
                            if (verified && onVerified != null) {
                                onVerified.run();
                            }
                        });
        dialog.show();
    }

}
