package com.dalnero.fusion.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.request.RequestOptions;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDimensDebug;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class SeriesFragment extends Fragment implements FocusableFragment {
    public void saveUiStateForRestart() {
        // Every failure is only logged, so a save for restart never interrupts the caller.
        try {
            if (getContext() == null) return;
            int first = -1;
            // Stays -1 when the grid has no layout manager yet; the restore step treats any
            // negative scroll position as nothing to restore.
            if (layoutManagerSeries != null) first = layoutManagerSeries.findFirstVisibleItemPosition();
            String scope = null;
            try {
                XtreamDataManager dm = XtreamDataManager.getInstance(getContext().getApplicationContext());
                // Scope is optional: if the data manager is missing or throws, null is stored and
                // the category, page and scroll are still saved.
                if (dm != null) scope = dm.getCurrentCacheScope();
            } catch (Exception ignored) {}
            // Uses the application context so the write is not tied to this fragment's lifecycle;
            // apply() commits asynchronously, so the state may not be on disk yet if the process
            // dies right away.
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
     * Static so the pending flag can be cleared without a fragment instance. It sets the flag to
     * false and removes every restore key together, so a later restore never reads a value left
     * over from an older save.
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
        // Negative means no scroll is pending; -1 is the idle value.
        if (pendingRestoreScrollPosition < 0) return;
        final int pos = pendingRestoreScrollPosition;
        // Cleared before the view checks, so a pending position is used at most once even when the
        // grid is not ready and the scroll is dropped.
        pendingRestoreScrollPosition = -1; // limpar antes de usar
        if (recyclerViewSeries == null || layoutManagerSeries == null) return;
        // Posted so the scroll runs after the pending layout pass; scrolling before the adapter
        // has laid out its items can be ignored.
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
        FragmentDataCache.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private static final long CHECK_THROTTLE_MS = 1000;
    // Flag para evitar rebinds durante navegação para detalhes
    private boolean navegandoParaDetalhes = false;

    private static final int MAX_FOCUS_RETRY_ATTEMPTS = 2;
    private static final long SYNC_UI_COALESCE_MS = 500L;
    private static final long SYNC_REFRESH_THROTTLE_MS = 2000L;

    /**
     * Zero means a category switch is not delayed.
     */
    private static final long CATEGORY_SWITCH_DEBOUNCE_MS = 0L;
    private static final int MIN_CATEGORY_ROWS_TO_PAINT = 3;
    private static final int SERIES_BOOTSTRAP_ITEMS = 50;
    private static final int TODOS_FIRST_PAINT_ITEMS = 24;
    private static final int THRESHOLD_ITEMS_REMAINING = 20;
    private static final int PAGE_SIZE = 30;
    private static final int ITEMS_PER_PAGE = 60;
    private static final long MAX_CATEGORY_ROWS_WAIT_MS = 1200L;
    private static final int MIN_CATEGORY_DELTA_FOR_REPAINT = 3;

    private static final int MIN_READY_ITEMS_PER_CATEGORY = 24;
    /**
     * Per-category loading states kept in seriesCategoryUiStates.
     */
    private enum CategoryUiState { COLD, READY, LOADING_CATEGORY, EMPTY_CONFIRMED, ERROR }

    // Intervalo mínimo entre tentativas on-demand da mesma categoria
    private static final long CATEGORY_ON_DEMAND_COOLDOWN_MS = 2_500L;
    /**
     * Volatile because it is read and written outside the main thread.
     */
    private volatile long lastEmptyCategoryReloadMs = 0L;

    private static final String PREFS_APP = "AppPrefs";
    private static final String KEY_PENDING_RESTORE = "pending_restore_series";
    private static final String KEY_RESTORE_CATEGORIA = "restore_series_categoria";
    private static final String KEY_RESTORE_PAGE = "restore_series_page";
    private static final String KEY_RESTORE_SCROLL = "restore_series_scroll";
    private static final String KEY_RESTORE_SCOPE = "restore_series_scope";
    private static final String TAG_CAT = "CatSwitch-Series";

    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private GridLayoutManager layoutManagerSeries;
    // Scroll pendente de restauração
    private int pendingRestoreScrollPosition = -1;
    // Cache por categoria
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>(); // Todas as séries
    private List<ContentItem> recentesSeries = new ArrayList<>();
    private List<ContentItem> seriesFiltradas = new ArrayList<>();

    // Cache da lista filtrada de todasSeries para "Todos"
    private boolean todasSeriesCacheado = false;
    private List<ContentItem> cachedTodasSeriesFiltradas = null;
    private List<ContentItem> cachedTodasSeriesFonteRef = null;
    private int cachedTodasSeriesFonteSize = -1;
    // Geração do build assíncrono de categorização — invalida resultados obsoletos
    private volatile int todosBuildGeneration = 0;
    // Lista de categorias já inicializada pelo menos uma vez
    private volatile boolean categoryListInitialized = false;
    // Última contagem conhecida de séries no banco
    private volatile int knownDbTotalSeries = 0;
    /**
     * Volatile because background loading work reads the selected category while the UI thread
     * changes it.
     */
    private volatile String categoriaSelecionada = null;
    private String queryBusca = "";
    private final Map<String, String> seriesCategoryIdsByName = new ConcurrentHashMap<>();
    private final List<String> roomSeriesCategoryNames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Thread-safe sets and maps because category fetches finish on background executors while the
     * UI thread reads them.
     */
    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    /**
     * Categorias cuja busca já foi concluída.
     */
    private final Set<String> seriesCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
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
    private volatile boolean seriesCooldownInteractiveGateHeld = false;
    private volatile String seriesCooldownInteractiveGateAccountKey = null;

    private static final long CATEGORY_ROWS_RENDER_DEBOUNCE_MS = 400L;
    private static final String RECENT_CATEGORY_TITLE = "Recentes";
    private static final int RECENT_MAX_ITEMS = 30;

    private RecyclerView recyclerViewSeries;
    private RecyclerView recyclerViewCategorias;
    private TextView tvCategoriaSelecionada;
    private TextView totalSeries;
    private EditText etSearchSeries;
    private TextView tvNoContent;
    private View loadingView;
    private View emptyView;

    private GCOptimizer gcOptimizer;

    // Optimized components
    private SearchDebouncer searchDebouncer;
    private RequestOptions glideOptions;
    private ExecutorService backgroundExecutor;
    private ExecutorService categorizationExecutor;
    private final Object categorizationLock = new Object();
    private volatile boolean isHydratingSeries = false;
    private volatile boolean postRestoreSeriesHydrationRequested = false;
    private ReflectionCache reflectionCache;
    private Runnable pendingSyncUiRunnable;
    private Runnable pendingCategorySwitchRunnable;
    private Runnable pendingRenderCategoryRowsRunnable;
    private Runnable resumeGlideRunnable;
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener;
    private Runnable pendingFocusRestoreRunnable;
    private BroadcastReceiver syncCompleteReceiver;
    private String currentAccountKeySnapshot;
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;

    // State
    private int currentPage = 0;
    // Offset da paginação
    private int currentOffset = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false; // Evita carregamentos de página duplicados
    private boolean hasMoreItems = true;
    private String selectedCategoryId = null;
    private String currentSearch = ""; // string vazia em vez de null
    private long queryGeneration = 0;

    // IDs já carregados, para evitar itens duplicados no grid
    private final Set<String> loadedIds = new LinkedHashSet<>();
    // Lock para o carregamento de mais itens
    private final Object loadMoreLock = new Object();

    // Lista exibida no grid
    private List<ContentItem> displayedSeries = new ArrayList<>();

    private long lastLoadTime = 0;
    private boolean dataLoaded = false;
    private long lastSyncRefreshMs = 0L;
    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;
    private int lastSyncRefreshItemCount = 0;
    private long firstCategoryRowsPaintWaitMs = 0;
    private int lastRenderedCategoryRowCount = -1;
    // True quando a categoria foi populada via cache incremental
    private boolean cacheLoadIncremental = false;
    private long lastCheckTime = 0L;
    private Runnable pendingUpdateRunnable = null;
    private volatile boolean categoryTransitionInProgress = false;

    /**
     * Only acts in control (D-pad) mode; touch users get no forced focus. The work is posted so
     * the category list has laid out before it scrolls and focuses.
     */
    private void keepFocusOnSelectedCategory(String categoryTitle) {
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        Context context = getContext();
        if (context == null || !TouchFocusUtils.isControlMode(context)) return;

        recyclerViewCategorias.post(() -> {
            try {
                // The fragment may have been detached or hidden between the post and its run.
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
     * Focus goes to the card container when the item layout has one, otherwise to the item root
     * itself.
     */
    private static View resolveSeriesGridFocusTarget(View itemRoot) {
        if (itemRoot == null) return null;
        View container = itemRoot.findViewById(R.id.layout_card_container);
        return container != null ? container : itemRoot;
    }

    /**
     * In touch mode the grid gives up focus completely and returns early, so no D-pad key or focus
     * listeners are installed.
     */
    private void configureSeriesGridRecyclerNativeFocusBridge() {
        if (recyclerViewSeries == null) return;

        Context context = getContext();
        if (context != null && TouchFocusUtils.shouldDisableFocusForTouch(context)) {
            recyclerViewSeries.setFocusable(false);
            recyclerViewSeries.setFocusableInTouchMode(false);
            recyclerViewSeries.setOnFocusChangeListener(null);
            return;
        }

        TouchFocusUtils.setupFocus(recyclerViewSeries);
        recyclerViewSeries.setDefaultFocusHighlightEnabled(false);
        // FOCUS_AFTER_DESCENDANTS lets a poster take focus before the grid itself does.
        recyclerViewSeries.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // When the grid itself takes focus, focus is handed to a poster. The handoff is tried
        // again after a post, because during layout no child may exist yet and focus would stay on
        // the grid.
        recyclerViewSeries.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus || recyclerViewSeries == null) return;
            transferFocusToSeriesGridPoster();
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
     * Guarded by a flag so the listeners are added only once; adding them again would fire each
     * recovery twice.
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

        // The data observer is registered only if the adapter already exists when this runs.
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

    private void prepareSeriesGridCard(View itemRoot) {
        if (itemRoot == null || getContext() == null) return;
        View target = resolveSeriesGridFocusTarget(itemRoot);
        if (target != null) {
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }
    }

    /**
     * Recovers focus only when the grid container itself holds it, meaning the poster that had
     * focus was recycled or replaced. It is skipped during category transitions and load-more,
     * when the children are still changing.
     */
    private void recoverSeriesGridFocusIfRecyclerOwnsFocus(String reason) {
        if (recyclerViewSeries == null || getActivity() == null) return;
        if (categoryTransitionInProgress || isLoadingMore) return;

        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != recyclerViewSeries) return;

        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null || getActivity() == null) return;
            // Checked again after the post because focus may have moved in the meantime.
            if (getActivity().getCurrentFocus() != recyclerViewSeries) return;
            Log.d("SeriesFragment", "FOCUS_RECOVER_GRID reason=" + reason);
            transferFocusToSeriesGridPoster();
        });
    }

    /**
     * Both debug hooks are opt-in; the dimension log and the focus trackers each check their own
     * enabled flag.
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

}
