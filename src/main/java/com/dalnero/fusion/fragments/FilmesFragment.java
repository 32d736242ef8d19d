package com.dalnero.fusion.fragments;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import java.util.Iterator;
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
 * Fragment para exibir filmes organizados por categorias
 */
public class FilmesFragment extends Fragment implements FocusableFragment {

    /**
     * Horizontal chip bar of categories. The RecyclerView itself is made unfocusable here and
     * again in setFragmentInteractionEnabled, so D-pad focus goes to the chip items and not to the
     * list container.
     */
    private RecyclerView recyclerViewCategorias;
    /**
     * Poster grid filled from displayedMovies. Unlike the chip bar it may receive focus itself,
     * and configureMovieGridRecyclerNativeFocusBridge then passes that focus on to a card.
     */
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    /**
     * Grid adapter. Each update in this class hands it a new copy of displayedMovies, so
     * pagination can keep changing displayedMovies while the adapter holds its own list.
     */
    private ContentWithTitleAdapter adapterFilmes;
    /**
     * The span count of this manager drives the D-pad edge rules (first row, first column) and the
     * mapping from toolbar column to grid card. onDestroyView sets it to null, which is why posted
     * tasks check it again before use.
     */
    private GridLayoutManager layoutManagerFilmes;
    private TextView tvCategoriaSelecionada;
    private TextView totalFilmes;
    /**
     * Search field; its TextWatcher writes queryBusca at once and runs filtrarFilmes later through
     * searchDebouncer.
     */
    private EditText etSearchFilmes;
    /**
     * Loading overlay. showLoading also disables both lists while the overlay is shown over an
     * empty grid, so clicks cannot reach stale cards.
     */
    private View loadingView;
    /**
     * Empty-state view. In this class it is always set to the opposite visibility of the grid, so
     * either the grid or this view is shown.
     */
    private View emptyView;
    private SearchDebouncer searchDebouncer;
    /**
     * Receiver for local sync broadcasts. Non-null means registered: registerSyncReceiver returns
     * early while it is set, and unregisterSyncReceiver sets it back to null so the next view
     * registers again.
     */
    private BroadcastReceiver syncCompleteReceiver;
    /**
     * Single-thread executor, so background tasks run one at a time in submission order.
     * onDestroyView calls shutdownNow on it; executeInBackground, showBootstrapMovies and
     * onCreateView create a new one when they find it shut down.
     */
    private ExecutorService backgroundExecutor;
    /**
     * Account key the current pagination belongs to. resetMoviePaginationState and
     * requestMoviePage write it, shouldDiscardMoviePaginationResult compares it, and
     * buildStableItemKey puts it at the start of every item key.
     */
    private String currentAccountKeySnapshot;
    /**
     * Category label and search text of the active pagination query; a page whose captured label
     * or search differs from these when it arrives is discarded.
     */
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;
    
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private List<ContentItem> recentesFilmes = new ArrayList<>();
    private List<ContentItem> filmesFiltrados = new ArrayList<>();
    /** Cache da lista Todos filtrada e da lista fonte usada para montá-la. */
    private boolean todosFilmesCacheado = false;
    private List<ContentItem> cachedTodosFilmesFiltrados = null;
    private List<ContentItem> cachedTodosFilmesFonteRef = null;
    private int cachedTodosFilmesFonteSize = -1;
    /** Geração do build da aba Todos. */
    private volatile int todosBuildGeneration = 0;
    private String categoriaSelecionada = null;
    /**
     * Trimmed search text. The TextWatcher stores it as typed; filtrarFilmes stores it
     * lower-cased, which is the form used for matching and for repository searches.
     */
    private String queryBusca = "";
    /**
     * Set after loadMoviesFromCache first pushes a full chip list. Once set, an incremental reload
     * only refreshes counters and the current list instead of rebuilding the chips.
     */
    private volatile boolean categoryListInitialized = false;
    private volatile int knownDbTotalMovies = 0;
    private volatile long lastEmptyCategoryReloadMs = 0;
    private GCOptimizer gcOptimizer;
    private ReflectionCache reflectionCache;
    private static final String TAG_CAT = "CatSwitch-Filmes";
    /** Espera máxima por rows de categoria. */
    private static final long MAX_CATEGORY_ROWS_WAIT_MS = 1200L;
    /** Intervalo mínimo entre refreshes de sync. */
    private static final long SYNC_REFRESH_THROTTLE_MS = 2_000L;
    /**
     * Normalized category key (normalizeCategoryLookupKey) to category id. tryLoadMoviesFromRoom
     * clears and refills it from Room, warmMovieCategoryIdMap adds API entries without clearing,
     * and resolveMovieCategoryId reads it.
     */
    private final Map<String, String> movieCategoryIdsByName = new ConcurrentHashMap<>();
    /**
     * Room category names in repository order, without duplicates, used as the category order when
     * the data manager has none. Code that iterates it synchronizes on the list, which a
     * synchronizedList requires for iteration.
     */
    private final List<String> roomMovieCategoryNames =
            Collections.synchronizedList(new ArrayList<>());
    /** Categorias com fetch em execução. */
    private final Set<String> movieCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    /** Categorias já tentadas. */
    private final Set<String> movieCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    /**
     * Category id to the time of its last on-demand attempt in wall-clock ms;
     * tryLoadCategoryMoviesOnDemand refuses another attempt for the same id within 2500 ms.
     */
    private final Map<String, Long> movieCategoryLastAttemptMs = Collections.synchronizedMap(new HashMap<>());
    /**
     * Trimmed category title to its UI state. setMovieCategoryUiState writes it; badge counts,
     * status labels and render state read it.
     */
    private final Map<String, CategoryUiState> movieCategoryUiStates =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Trimmed category title to the last count seen from Room or a fetch. A positive value marks
     * the category as hydrated and is shown as its badge when no local list exists.
     */
    private final Map<String, Integer> movieCategoryLastKnownCounts =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * On-demand requests deferred by the rate limit, keyed account|categoryId
     * (buildMoviePendingKey) with the category title as value. handleMovieRateLimitReleased
     * resumes only the entry of the selected category.
     */
    private final Map<String, String> pendingMovieOnDemandCategoryNames = new ConcurrentHashMap<>();
    /**
     * True while this fragment holds the interactive catalog gate in CatalogSyncManager; the next
     * field records the account it was acquired for, so the release goes to that same account.
     */
    private volatile boolean movieCooldownInteractiveGateHeld = false;
    private volatile String movieCooldownInteractiveGateAccountKey = null;
    private volatile boolean isHydratingMovies = false;

    /**
     * UI state per category. READY: items exist. COLD: nothing known and no movie sync pending for
     * it. LOADING_CATEGORY: a sync or on-demand fetch is expected to fill it. EMPTY_CONFIRMED: a
     * fetch succeeded with zero items. ERROR: the on-demand fetch failed.
     */
    private enum CategoryUiState {
        READY,
        COLD,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    private static final int ITEMS_PER_PAGE = 60;
    private static final String RECENT_CATEGORY_TITLE = "Recentes";
    private static final int RECENT_MAX_ITEMS = 30;
    private static final int MAX_FOCUS_RETRY_ATTEMPTS = 2;
    private static final int MIN_CATEGORY_DELTA_FOR_REPAINT = 3;

    /**
     * Page index, recomputed as currentOffset / 30 after each page and saved for restart and in
     * the instance state.
     */
    private int currentPage = 0;
    /**
     * Number of repository rows consumed by the current query, counted before adult and duplicate
     * filtering, so the next request continues right after them.
     */
    private int currentOffset = 0;
    /**
     * isLoadingMore and isLoadingPage are set together when a page is requested and cleared
     * together when its result, error or discard is handled; checkAndLoadMore and
     * mostrarFilmesDaCategoria treat either one as busy.
     */
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    /**
     * False once a page returns fewer rows than requested, and for Recentes; requestMoviePage and
     * checkAndLoadMore stop while it is false.
     */
    private boolean hasMoreItems = true;
    private String selectedCategoryId = null;
    private String currentSearch = "";
    /**
     * Incremented by each resetMoviePaginationState. A page result carries the value current at
     * request time and is discarded when the two differ.
     */
    private long queryGeneration = 0L;
    /**
     * Stable keys (buildStableItemKey) of items already shown for the current query; Set.add
     * returning false drops repeats across pages. Insertion order is kept.
     */
    private final Set<String> loadedIds = new LinkedHashSet<>();
    /**
     * Guards the pagination fields above; both the UI thread and executor tasks take it.
     */
    private final Object loadMoreLock = new Object();
    /**
     * Items currently shown in the grid, in order. Positions here match adapter positions because
     * the adapter receives a copy of this list after each change.
     */
    private List<ContentItem> displayedMovies = new ArrayList<>();
    /**
     * True once a catalog load has been applied to memory; paths that could replace a larger
     * dataset with a smaller one check it first.
     */
    private boolean dataLoaded = false;
    /**
     * Time of the last sync-driven refresh in SystemClock.elapsedRealtime ms, used for the 2 s
     * throttle in the sync receiver.
     */
    private long lastSyncRefreshMs = 0L;
    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;
    /**
     * Item count reported by the broadcast that last triggered a refresh; a later broadcast with
     * less than 15 % growth is ignored unless a full refresh is needed.
     */
    private int lastSyncRefreshItemCount = 0;
    /**
     * Delayed Glide resume posted when scrolling stops; it is removed when scrolling starts again
     * so images are not resumed mid-scroll.
     */
    private Runnable resumeGlideRunnable;
    private RequestOptions glideOptions;
    private static final int MOVIES_BOOTSTRAP_ITEMS = 50;
    private static final int PAGE_SIZE = 30;
    private static final int THRESHOLD_ITEMS_REMAINING = 20;
    /** Limite de primeira pintura da aba Todos (lista filtrada em memória). */
    private static final int TODOS_FIRST_PAINT_ITEMS = 24;
    /** Mínimo de itens prontos por categoria. */
    private static final int MIN_READY_ITEMS_PER_CATEGORY = 24;
    /** Espera por rows antes da primeira pintura. */
    private long firstCategoryRowsPaintWaitMs = 0L;
    private int lastRenderedCategoryRowCount = -1;
    /**
     * One-shot flag read and reset by the UI step of loadMoviesFromCache. True keeps existing map
     * entries and, once chips exist, only refreshes counters and the current list.
     */
    private boolean cacheLoadIncremental = false;
    /**
     * Set just before a details screen opens. onDestroyView then keeps the list and adapter
     * references, and onResume clears it.
     */
    private boolean navegandoParaDetalhes = false;
    private static final int MIN_CATEGORY_ROWS_TO_PAINT = 3;
    private static final long CHECK_THROTTLE_MS = 1500;
    private static final long SYNC_UI_COALESCE_MS = 500L;
    private static final long CATEGORY_ROWS_RENDER_DEBOUNCE_MS = 400L;
    private static final long CATEGORY_ON_DEMAND_COOLDOWN_MS = 2500L;
    private long lastCheckTime = 0;
    private long lastLoadTime = 0;
    /**
     * Posted grid update. It is removed from the grid's queue and set to null whenever pagination
     * resets, the category changes or the view is destroyed.
     */
    private Runnable pendingUpdateRunnable = null;
    /**
     * Pending coalesced sync refresh; scheduleCoalescedSyncUi replaces it, so broadcasts arriving
     * within 500 ms of each other lead to one reload.
     */
    private Runnable pendingSyncUiRunnable = null;
    /**
     * Pending debounced re-render; scheduleRenderAllCategoryRows replaces it, so calls within 400
     * ms collapse into one run.
     */
    private Runnable pendingRenderCategoryRowsRunnable = null;
    private Runnable pendingCategorySwitchRunnable = null;
    /** Restore de foco/scroll pendente. */
    private Runnable pendingFocusRestoreRunnable = null;
    /**
     * Global-layout listener waiting to run the next focus-restore attempt;
     * clearPendingMovieFocusHooks removes it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;
    /** Debounce de troca de categoria (ms). */
    private static final long CATEGORY_SWITCH_DEBOUNCE_MS = 0L;
    /** True enquanto a lista da nova categoria é aplicada. */
    private volatile boolean categoryTransitionInProgress = false;
    
    // ✅ Variáveis para salvar e restaurar foco
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    /**
     * Set when a grid card is focused or clicked, or when onPause captures a grid position;
     * cleared after a successful grid restore or by invalidateMovieFocusRestore with
     * clearSavedState.
     */
    private boolean shouldRestoreFocus = false;
    /**
     * Guards installMovieGridFocusRecovery so its attach and adapter listeners are added only
     * once.
     */
    private boolean movieGridFocusRecoveryInstalled = false;
    /**
     * Incremented by every schedule and invalidation of a focus restore. A queued attempt runs
     * only while its captured generation still equals both this value and
     * pendingFocusRestoreGeneration.
     */
    private long focusGeneration = 0L;
    /**
     * Generation of the restore currently pending, or 0 when none; 0 never validates in
     * isMovieFocusRestoreGenerationValid.
     */
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    /**
     * Target of the pending restore: the stable key is tried first, the approximate position next,
     * and the flag below says whether to aim at the grid rather than at the initial focus view.
     */
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = -1;
    private boolean pendingFocusRestorePreferGrid = false;

    /** Foca o primeiro card do grid quando o conteúdo ficar pronto. */
    private boolean focusFirstGridOnNextContentReady = false;

    /**
     * SharedPreferences file and keys for restoring the screen after an app restart. onCreateView
     * reads the same keys through string literals, so a rename has to be made in both places.
     */
    private static final String PREFS_APP = "AppPrefs";
    private static final String KEY_PENDING_RESTORE = "pending_restore_filmes";
    private static final String KEY_RESTORE_CATEGORIA = "restore_filmes_categoria";
    private static final String KEY_RESTORE_PAGE = "restore_filmes_page";
    private static final String KEY_RESTORE_SCROLL = "restore_filmes_scroll";
    private static final String KEY_RESTORE_SCOPE = "restore_filmes_scope";
    /**
     * Scroll position loaded from the restart prefs, or -1 when none;
     * applyPendingRestoreScrollIfAny consumes it once.
     */
    private int pendingRestoreScrollPosition = -1;

    /** Salva categoria/página/scroll/escopo para restauração após restart. */
    public void saveUiStateForRestart() {
        // Exceptions are logged and swallowed, so saving never fails the caller.
        try {
            if (getContext() == null) return;
            // First visible grid position, or -1 without a layout manager; an empty grid also
            // yields RecyclerView.NO_POSITION, which is -1.
            int scrollPos = layoutManagerFilmes != null ? layoutManagerFilmes.findFirstVisibleItemPosition() : -1;
            // Cache scope of the current account. On failure it stays null, and onCreateView
            // treats a null or empty saved scope as matching any account.
            String scope = null;
            try {
                XtreamDataManager dm = XtreamDataManager.getInstance(getContext().getApplicationContext());
                if (dm != null) scope = dm.getCurrentCacheScope();
            } catch (Exception ignored) {}
            // Written to the application context's prefs with apply(), so the write is
            // asynchronous. The pending flag tells the next onCreateView without saved instance
            // state to try the restore.
            getContext().getApplicationContext().getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PENDING_RESTORE, true)
                    .putString(KEY_RESTORE_CATEGORIA, categoriaSelecionada)
                    .putInt(KEY_RESTORE_PAGE, currentPage)
                    .putInt(KEY_RESTORE_SCROLL, scrollPos)
                    .putString(KEY_RESTORE_SCOPE, scope)
                    .apply();
            Log.d("FilmesFragment", "✅ Estado salvo para restart: categoria=" + categoriaSelecionada + ", page=" + currentPage + ", scroll=" + scrollPos + ", scope=" + scope);
        } catch (Exception e) {
            Log.w("FilmesFragment", "Falha ao salvar estado para restart: " + e.getMessage());
        }
    }

    /** Limpa estado de restore pendente. */
    public static void clearPendingRestartState(Context context) {
        // Static so callers without a fragment instance can drop a pending restore; a null context
        // is a no-op.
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

    private void applyPendingRestoreScrollIfAny() {
        // Reset to -1 before posting, so a second call does nothing. The scroll is posted so it
        // runs after the adapter update that preceded this call has laid out.
        int pos = pendingRestoreScrollPosition;
        if (pos < 0) return;
        pendingRestoreScrollPosition = -1;
        if (recyclerViewFilmes != null && layoutManagerFilmes != null) {
            recyclerViewFilmes.post(() -> {
                try {
                    layoutManagerFilmes.scrollToPosition(pos);
                } catch (Exception ignored) {}
            });
        }
    }

    /** Limpa cache estático. */
    public static void clearStaticCache() {
        // Also drops the cached account key, so the next FragmentDataCache.restore has nothing to
        // compare against and starts empty.
        FragmentDataCache.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void keepFocusOnSelectedCategory(String categoria) {
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        Context context = getContext();
        // Focus is moved only in control mode, as reported by TouchFocusUtils; in touch use the
        // chip selection changes but focus is left alone.
        if (context == null || !TouchFocusUtils.isControlMode(context)) return;

        // Posted so the chip list has laid out after an updateList; lifecycle is checked again
        // inside because the fragment may have paused in between.
        recyclerViewCategorias.post(() -> {
            try {
                if (!isAdded() || !isVisible() || !isResumed()) return;
                int selectedPosition = findCategoryPosition(categoria);
                if (selectedPosition < 0) return;
                recyclerViewCategorias.scrollToPosition(selectedPosition);
                // For the chip list requestFocusAtPosition hands the work to
                // CatalogDpadNavigation.focusCategoryChipAt.
                requestFocusAtPosition(recyclerViewCategorias, selectedPosition, 2);
            } catch (Exception e) {
            }
        });
    }

    /** Alvo de foco do card: o container do card, ou a própria raiz do item. */
    private static View resolveMovieGridFocusTarget(@Nullable View itemRoot) {
        if (itemRoot == null) return null;
        // layout_card_container is the focusable card inside the item; items without it fall back
        // to their root view.
        View container = itemRoot.findViewById(R.id.layout_card_container);
        return container != null ? container : itemRoot;
    }

    private void configureMovieGridRecyclerNativeFocusBridge() {
        if (recyclerViewFilmes == null) return;
        Context context = getContext();
        // When focus is disabled for touch, the grid cannot take focus and its focus listener is
        // removed, leaving the cards to their own touch handling.
        if (context != null && TouchFocusUtils.shouldDisableFocusForTouch(context)) {
            recyclerViewFilmes.setFocusable(false);
            recyclerViewFilmes.setFocusableInTouchMode(false);
            recyclerViewFilmes.setOnFocusChangeListener(null);
            return;
        }
        TouchFocusUtils.setupFocus(recyclerViewFilmes);
        recyclerViewFilmes.setDefaultFocusHighlightEnabled(false);
        recyclerViewFilmes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // When the bare grid gains focus, for example by a D-pad move from the toolbar, focus
        // moves to a card. The posted second check covers the case where no card was laid out yet
        // during the first try.
        recyclerViewFilmes.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && recyclerViewFilmes != null) {
                transferFocusToMovieGridPoster();
                recyclerViewFilmes.post(() -> {
                    if (!isAdded() || recyclerViewFilmes == null) return;
                    View focused = recyclerViewFilmes.findFocus();
                    if (focused == null || focused == recyclerViewFilmes) {
                        transferFocusToMovieGridPoster();
                    }
                });
            }
        });
        // Same handler that onCreateView installs; it is set again here because
        // setFragmentInteractionEnabled(false) removes it and re-enabling goes through this
        // method.
        recyclerViewFilmes.setOnKeyListener((v, keyCode, event) -> handleMovieGridDpadKey(keyCode, event));
        refreshVisibleMovieGridCardsForControlMode();
    }

    private void installMovieGridFocusRecovery() {
        // Adding these listeners twice would run every callback twice per attach or data change,
        // so the flag stops a second install.
        if (movieGridFocusRecoveryInstalled || recyclerViewFilmes == null) {
            return;
        }
        movieGridFocusRecoveryInstalled = true;
        // Every card attached to the window gets clickable focus set up, and if the grid itself
        // still owns focus, the new card can take it over.
        recyclerViewFilmes.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                prepareMovieGridCard(view);
                recoverMovieGridFocusIfRecyclerOwnsFocus("child_attached");
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        if (adapterFilmes != null) {
            // Data changes and inserts also retry the hand-off. The observer is registered on the
            // adapter present at install time.
            adapterFilmes.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    recoverMovieGridFocusIfRecyclerOwnsFocus("adapter_changed");
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    recoverMovieGridFocusIfRecyclerOwnsFocus("adapter_inserted");
                }
            });
        }
    }

    private void prepareMovieGridCard(@Nullable View view) {
        if (view == null || getContext() == null) return;
        View target = resolveMovieGridFocusTarget(view);
        if (target != null) {
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }
    }

    private void recoverMovieGridFocusIfRecyclerOwnsFocus(@Nullable String reason) {
        if (recyclerViewFilmes == null || getActivity() == null) return;
        // No hand-off during a category switch or a page load, when the list is about to be
        // replaced and a focused card could disappear.
        if (categoryTransitionInProgress || isLoadingMore) return;
        // Only when the Activity's current focus is exactly the grid, not a card inside it.
        // Checked again in the post since focus may have moved meanwhile.
        if (getActivity().getCurrentFocus() != recyclerViewFilmes) return;
        recyclerViewFilmes.post(() -> {
            if (!isAdded() || recyclerViewFilmes == null || getActivity() == null) return;
            if (getActivity().getCurrentFocus() != recyclerViewFilmes) return;
            Log.d("FilmesFragment", "FOCUS_RECOVER_GRID reason=" + reason);
            transferFocusToMovieGridPoster();
        });
    }

    private void installCatalogNavDebug(@Nullable View root) {
        // Debug hooks; the dimension log and the focus trackers have independent switches, and
        // nothing else is installed when CatalogNavDebug is off.
        if (CatalogDimensDebug.isEnabled() && getContext() != null) {
            CatalogDimensDebug.log(getContext(), "MOVIES");
        }
        if (!CatalogNavDebug.isEnabled() || root == null) return;
        CatalogNavDebug.state("MOVIES", "install trackers category=" + categoriaSelecionada
                + " gridItems=" + (adapterFilmes != null ? adapterFilmes.getItemCount() : 0)
                + " chips=" + (adapterCategorias != null ? adapterCategorias.getItemCount() : 0));
        CatalogNavDebug.trackFocus("MOVIES", "rv_grid", recyclerViewFilmes);
        CatalogNavDebug.trackFocus("MOVIES", "rv_cat", recyclerViewCategorias);
        if (etSearchFilmes != null) {
            CatalogNavDebug.trackFocus("MOVIES", "et_search_filmes", etSearchFilmes);
        }
        View fav = root.findViewById(R.id.btn_sidebar_favoritos);
        if (fav != null) {
            CatalogNavDebug.trackFocus("MOVIES", "btn_sidebar_favoritos", fav);
        }
        View ivSearch = root.findViewById(R.id.iv_search);
        if (ivSearch != null) {
            CatalogNavDebug.trackFocus("MOVIES", "iv_search", ivSearch);
        }
        View rlTop = root.findViewById(R.id.rl_top);
        if (rlTop != null) {
            CatalogNavDebug.trackFocus("MOVIES", "rl_top", rlTop);
        }
    }

    private boolean handleMovieGridDpadKey(int keyCode, @NonNull KeyEvent event) {
        // Only key-down events are handled; returning true consumes the key and stops the
        // framework's default focus search.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (recyclerViewFilmes == null) return false;

        // The grid itself has focus but no card does: LEFT goes to the selected chip when there
        // are chips, and RIGHT, UP or DOWN move focus into a card.
        View focused = recyclerViewFilmes.findFocus();
        if (focused == null || focused == recyclerViewFilmes) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                    focusSelectedCategorySafe("bare_grid_rv_DPAD_LEFT");
                    CatalogNavDebug.keyResult("MOVIES", "grid_rv", keyCode, true,
                            getActivity() != null ? getActivity().getCurrentFocus() : null);
                    return true;
                }
                CatalogNavDebug.key("MOVIES", "grid_rv", recyclerViewFilmes, keyCode, false, "bare_no_categories");
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                transferFocusToMovieGridPoster();
                CatalogNavDebug.keyResult("MOVIES", "grid_rv", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
        }

        // UP leaves the grid only from the first row. isFirstRow is true for position < spanCount,
        // and also for any card while position 0 is visible: with 5 columns and the list at the
        // top, a card at position 7 also sends focus up to the chips.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View child = recyclerViewFilmes.getFocusedChild();
            if (child != null) {
                int childPosition = recyclerViewFilmes.getChildAdapterPosition(child);
                // The focused card is being detached or is not yet bound; the framework handles
                // the key.
                if (childPosition == RecyclerView.NO_POSITION) return false;

                int spanCount = layoutManagerFilmes != null ? layoutManagerFilmes.getSpanCount() : 1;
                boolean isFirstRow = childPosition < spanCount
                        || (layoutManagerFilmes != null && layoutManagerFilmes.findFirstVisibleItemPosition() == 0);
                if (!isFirstRow) {
                    CatalogNavDebug.key("MOVIES", "grid_poster", focused != null ? focused : recyclerViewFilmes,
                            keyCode, false, "DPAD_UP_not_first_row");
                    return false;
                }

                // Chips take priority; the search field is the fallback when no chips exist, and
                // only if it is visible and accepts focus.
                if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                    focusSelectedCategorySafe("DPAD_UP_back_to_categories");
                    CatalogNavDebug.keyResult("MOVIES", "grid_poster", keyCode, true,
                            getActivity() != null ? getActivity().getCurrentFocus() : null);
                    return true;
                }
                if (etSearchFilmes != null && etSearchFilmes.getVisibility() == View.VISIBLE && etSearchFilmes.requestFocus()) {
                    CatalogNavDebug.keyResult("MOVIES", "grid_poster", keyCode, true, etSearchFilmes);
                    return true;
                }
            }
            CatalogNavDebug.key("MOVIES", "grid_poster", focused != null ? focused : recyclerViewFilmes, keyCode,
                    false, "DPAD_UP_not_first_row");
            return false;
        }

        // LEFT leaves the grid only from the first column, where position % spanCount == 0. With 5
        // columns positions 0, 5 and 10 go to the chips, while position 6 stays in the grid.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View child = recyclerViewFilmes.getFocusedChild();
            if (child == null || layoutManagerFilmes == null) return false;
            int childPosition = recyclerViewFilmes.getChildAdapterPosition(child);
            if (childPosition == RecyclerView.NO_POSITION) return false;
            int spanCount = layoutManagerFilmes.getSpanCount();
            boolean isFirstColumn = (childPosition % spanCount) == 0;
            if (isFirstColumn && recyclerViewCategorias != null
                    && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("DPAD_LEFT_first_column_to_categories");
                CatalogNavDebug.keyResult("MOVIES", "grid_poster", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
        }

        // Any other key is left to the framework's default focus search.
        CatalogNavDebug.key("MOVIES", "grid_poster", focused != null ? focused : recyclerViewFilmes,
                keyCode, false, null);
        return false;
    }

    private boolean requestMovieGridCardFocus(@Nullable View itemView) {
        // Focuses the card's container rather than the item root and returns whether focus really
        // landed, as reported by requestFocusIfReady.
        View focusTarget = resolveMovieGridFocusTarget(itemView);
        boolean ok = false;
        if (focusTarget != null) {
            ok = requestFocusIfReady(focusTarget);
        }
        CatalogNavDebug.focus("MOVIES", "grid_card", "requestMovieGridCardFocus", focusTarget, ok);
        return ok;
    }

    private boolean isMovieGridCardFocusReady(@Nullable View itemView) {
        View focusTarget = resolveMovieGridFocusTarget(itemView);
        return isViewReadyForFocus(focusTarget);
    }


    private void transferFocusToMovieGridPoster() {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return;
        // Nothing to focus on an empty grid.
        if (adapterFilmes.getItemCount() == 0) {
            CatalogNavDebug.action("MOVIES", "grid", "transferFocusToPoster", "grid_empty");
            return;
        }
        CatalogNavDebug.action("MOVIES", "grid", "transferFocusToPoster",
                "items=" + adapterFilmes.getItemCount());

        // Starts from the first visible position, or 0 when nothing is laid out yet.
        int visible = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (visible == RecyclerView.NO_POSITION) {
            visible = 0;
        }
        final int first = Math.max(0, visible);

        // Focuses the card now if it is bound; otherwise scrolls it into place and tries once more
        // after the next frame.
        if (tryRequestMovieGridPosterAtPosition(first)) {
            return;
        }

        recyclerViewFilmes.scrollToPosition(first);
        recyclerViewFilmes.post(() -> {
            if (!isAdded() || recyclerViewFilmes == null || layoutManagerFilmes == null) return;
            tryRequestMovieGridPosterAtPosition(first);
        });
    }

    private boolean tryRequestMovieGridPosterAtPosition(int position) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null) return false;
        // Two lookups: the layout manager's view at the position, then the view holder for the
        // adapter position, which can differ while a layout is pending.
        View itemView = layoutManagerFilmes.findViewByPosition(position);
        if (itemView != null && requestMovieGridCardFocus(itemView)) {
            return true;
        }
        RecyclerView.ViewHolder holder = recyclerViewFilmes.findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView != null && requestMovieGridCardFocus(holder.itemView)) {
            return true;
        }
        // Both failed: requestMovieGridFocusPreferCard scrolls and tries again later, but this
        // call still returns false.
        requestMovieGridFocusPreferCard();
        return false;
    }

    private boolean focusMovieGridPosterFromToolbar(int toolbarColumnIndex) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) {
            return false;
        }
        int count = adapterFilmes.getItemCount();
        if (count <= 0) return false;
        prepareCatalogPostersForDpad();
        // Maps the toolbar column onto the first grid row as column % span, clamped to the last
        // item. With 5 columns a chip at position 7 targets card 2; with only 2 items it targets
        // card 1.
        int span = Math.max(1, layoutManagerFilmes.getSpanCount());
        int targetPos = Math.min(Math.max(0, toolbarColumnIndex % span), count - 1);
        // When the first try works, the result is whether a poster really holds focus now.
        if (tryRequestMovieGridPosterAtPosition(targetPos)) {
            CatalogNavDebug.focus("MOVIES", "toolbar", "DPAD_DOWN_poster",
                    getActivity() != null ? getActivity().getCurrentFocus() : null, isCatalogPosterFocused());
            return isCatalogPosterFocused();
        }
        // Otherwise scrolls and retries after the next frame; true is returned because the retry
        // is scheduled, before focus has actually landed.
        recyclerViewFilmes.scrollToPosition(targetPos);
        recyclerViewFilmes.post(() -> {
            if (!isAdded() || recyclerViewFilmes == null) return;
            tryRequestMovieGridPosterAtPosition(targetPos);
        });
        return true;
    }

    private int resolveToolbarColumnIndexForPosterFocus() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        View focused = activity.getCurrentFocus();
        if (focused == null) return 0;
        // The favorites button maps to grid column 1.
        if (focused.getId() == R.id.btn_sidebar_favoritos) {
            return 1;
        }
        if (recyclerViewCategorias == null) return 0;
        // A focused chip maps to its adapter position; only chips currently attached are checked,
        // and anything else maps to column 0.
        for (int i = 0; i < recyclerViewCategorias.getChildCount(); i++) {
            View child = recyclerViewCategorias.getChildAt(i);
            if (child != null && (child == focused || isViewInsideCatalogChip(child, focused))) {
                int pos = recyclerViewCategorias.getChildAdapterPosition(child);
                if (pos != RecyclerView.NO_POSITION) {
                    return pos;
                }
            }
        }
        return 0;
    }

    private static boolean isViewInsideCatalogChip(View chip, View focused) {
        // Walks up from the focused view through its parents until it meets the chip or runs out
        // of View parents.
        if (chip == null || focused == null) return false;
        View current = focused;
        while (current != null) {
            if (current == chip) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    @Override
    public boolean requestPosterFocusFromToolbarDpad() {
        // Only acts while the fragment is visible and resumed.
        if (!isAdded() || !isVisible() || !isResumed()) return false;
        int column = resolveToolbarColumnIndexForPosterFocus();
        boolean handled = focusMovieGridPosterFromToolbar(column);
        CatalogNavDebug.action("MOVIES", "fragment", "requestPosterFocusFromToolbarDpad",
                "column=" + column + " ok=" + handled + " posterFocused=" + isCatalogPosterFocused());
        // Also true when some other path already placed focus on a poster.
        return handled || isCatalogPosterFocused();
    }

    private void requestMovieGridFocusPreferCard() {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return;
        if (adapterFilmes.getItemCount() <= 0) return;
        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        first = Math.max(0, first);
        int finalFirst = first;
        // Scrolls first, then looks the card up after the next frame, when the scroll has produced
        // a layout.
        recyclerViewFilmes.scrollToPosition(finalFirst);
        recyclerViewFilmes.post(() -> {
            View itemView = layoutManagerFilmes.findViewByPosition(finalFirst);
            if (itemView != null && requestMovieGridCardFocus(itemView)) {
                return;
            }
            RecyclerView.ViewHolder holder =
                    recyclerViewFilmes.findViewHolderForAdapterPosition(finalFirst);
            if (holder != null) {
                requestMovieGridCardFocus(holder.itemView);
            }
        });
    }

    private View findFirstVisibleMovieGridCardFocusTarget() {
        // Returns null when the grid is empty or the first visible card is not bound yet, so
        // callers must handle null.
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return null;
        if (adapterFilmes.getItemCount() <= 0) return null;
        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        View itemView = layoutManagerFilmes.findViewByPosition(first);
        if (itemView == null) return null;
        return resolveMovieGridFocusTarget(itemView);
    }

    private void focusFirstVisibleFilme() {
        // requireContext throws when the fragment is detached, so this must only run while
        // attached; outside control mode it does nothing.
        if (!TouchFocusUtils.isControlMode(requireContext())) return;
        transferFocusToMovieGridPoster();
    }

    private boolean isAdultCategory(String title) {
        // Adult detection for both category names and items is delegated to AdultContentPolicy.
        return AdultContentPolicy.isAdultCategoryName(title);
    }

    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }

    /**
     * Ordena categorias: primeiro pela ordem da API, depois as normais restantes e as adultas
     * restantes em ordem alfabética. Por fim, categorias prioritárias vão para o início.
     */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> standard,
            List<ContentItem> adult,
            List<String> apiOrder) {
        // No order known: each group is sorted by lower-cased title in the default locale,
        // standard before adult, and then priority categories are moved to the front keeping their
        // relative order.
        if (apiOrder == null || apiOrder.isEmpty()) {
            Collections.sort(standard, (left, right) ->
                    (left.getTitle() != null ? left.getTitle().toLowerCase() : "")
                            .compareTo(right.getTitle() != null ? right.getTitle().toLowerCase() : ""));
            Collections.sort(adult, (left, right) ->
                    (left.getTitle() != null ? left.getTitle().toLowerCase() : "")
                            .compareTo(right.getTitle() != null ? right.getTitle().toLowerCase() : ""));
            List<ContentItem> fallback = new ArrayList<>();
            fallback.addAll(standard);
            fallback.addAll(adult);
            List<ContentItem> fallbackPriority = new ArrayList<>();
            List<ContentItem> fallbackOthers = new ArrayList<>();
            for (ContentItem item : fallback) {
                if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                    fallbackPriority.add(item);
                } else {
                    fallbackOthers.add(item);
                }
            }
            fallbackPriority.addAll(fallbackOthers);
            return fallbackPriority;
        }

        // Maps are keyed by exact title; when two items share a title the later one replaces the
        // earlier, so only one of them survives.
        Map<String, ContentItem> standardMap = new HashMap<>();
        for (ContentItem item : standard) {
            standardMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        Map<String, ContentItem> adultMap = new HashMap<>();
        for (ContentItem item : adult) {
            adultMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedStandard = new ArrayList<>();
        // Walks the API order. A title found in either map is removed from it and appended, so an
        // adult category named in the API order keeps its API position, and a title repeated in
        // the order is used once.
        for (String title : apiOrder) {
            ContentItem item = standardMap.remove(title);
            if (item != null) {
                orderedStandard.add(item);
            } else {
                item = adultMap.remove(title);
                if (item != null) {
                    orderedStandard.add(item);
                }
            }
        }

        // Whatever the API order did not name: standard titles sorted case-insensitively, then
        // adult titles the same way.
        List<ContentItem> remainingStandard = new ArrayList<>(standardMap.values());
        List<ContentItem> adultList = new ArrayList<>(adultMap.values());
        Collections.sort(remainingStandard, (left, right) ->
                (left.getTitle() != null ? left.getTitle() : "").compareToIgnoreCase(right.getTitle() != null ? right.getTitle() : ""));
        Collections.sort(adultList, (left, right) ->
                (left.getTitle() != null ? left.getTitle() : "").compareToIgnoreCase(right.getTitle() != null ? right.getTitle() : ""));

        orderedStandard.addAll(remainingStandard);
        orderedStandard.addAll(adultList);

        // Stable partition putting priority categories first. Example: standard [B, A, Top], adult
        // [X] and order [X, A] give X, A, B, Top; if Top is a priority category the result is Top,
        // X, A, B.
        List<ContentItem> priority = new ArrayList<>();
        List<ContentItem> others = new ArrayList<>();
        for (ContentItem item : orderedStandard) {
            if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                priority.add(item);
            } else {
                others.add(item);
            }
        }
        priority.addAll(others);
        return priority;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filmes, container, false);

        // Restaurar estado se necessário (configuração mudou)
        if (savedInstanceState != null) {
            // Configuration change: state comes from the bundle and the restart prefs are not
            // consulted at all.
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
            currentPage = savedInstanceState.getInt("current_page", 0);
        } else {
            // Tentar restaurar do SharedPreferences após restart completo
            try {
                // After a full restart there is no bundle, so the state saved by
                // saveUiStateForRestart is tried instead.
                if (getContext() != null) {
                    SharedPreferences prefs =
                            getContext().getApplicationContext().getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE);
                    boolean pendingRestore = prefs.getBoolean("pending_restore_filmes", false);
                    if (pendingRestore) {
                        String savedScope = prefs.getString("restore_filmes_scope", null);
                        String currentScope = null;
                        try {
                            XtreamDataManager dm =
                                    XtreamDataManager.getInstance(getContext().getApplicationContext());
                            if (dm != null) currentScope = dm.getCurrentCacheScope();
                        } catch (Exception ignored) {}

                        // The scope matches when nothing was saved, or when both scopes are
                        // non-empty and equal. A saved scope with no current scope counts as a
                        // mismatch.
                        boolean scopeMatches = savedScope == null || savedScope.isEmpty()
                                || (currentScope != null && !currentScope.isEmpty() && savedScope.equals(currentScope));
                        // During an account switch the saved screen belongs to the previous
                        // account, so it is not applied.
                        boolean accountSwitchInProgress = AccountSwitchTracker.isInProgress();

                        if (!accountSwitchInProgress && scopeMatches) {
                            categoriaSelecionada = prefs.getString("restore_filmes_categoria", categoriaSelecionada);
                            currentPage = prefs.getInt("restore_filmes_page", currentPage);
                            // The scroll is only stored here; it is applied after data arrives, by
                            // applyPendingRestoreScrollIfAny or by the restore post further down.
                            pendingRestoreScrollPosition = prefs.getInt("restore_filmes_scroll", -1);
                            Log.d("FilmesFragment", "\u2705 Estado restaurado do restart: categoria=" + categoriaSelecionada + ", page=" + currentPage + ", scroll=" + pendingRestoreScrollPosition + ", scope=" + currentScope);
                        } else {
                            Log.w("FilmesFragment", "\u26a0\ufe0f Restore ignorado por troca de escopo/conta. savedScope=" + savedScope + ", currentScope=" + currentScope);
                        }

                        // Keys are cleared after one attempt, whether or not they were applied, so
                        // a rejected restore is not retried on every view creation.
                        prefs.edit()
                                .putBoolean("pending_restore_filmes", false)
                                .remove("restore_filmes_categoria")
                                .remove("restore_filmes_page")
                                .remove("restore_filmes_scroll")
                                .remove("restore_filmes_scope")
                                .apply();
                    }
                }
            } catch (Exception ignored) {}
        }

        // Inicializar GCOptimizer e ReflectionCache
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        
        // Inicializar thread pool para operações em background
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        // Configurar Glide com opções para os cards
        int thumbW = getResources().getDimensionPixelSize(R.dimen.card_home_width);
        int thumbH = getResources().getDimensionPixelSize(R.dimen.card_home_height);
        glideOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(thumbW, thumbH)
                .dontAnimate();
        Glide.with(this).setDefaultRequestOptions(glideOptions);
        if (getContext() != null) {
            // Requests may still be paused from onDestroyView or an unfinished scroll, so they are
            // resumed for the new view.
            try {
                Glide.with(this).resumeRequests();
            } catch (Exception ignored) {}
        }

        recyclerViewCategorias = v.findViewById(R.id.rv_cat);
        recyclerViewFilmes = v.findViewById(R.id.rv);
        totalFilmes = v.findViewById(R.id.totalfilmes);
        tvCategoriaSelecionada = v.findViewById(R.id.tv_categoria_selecionada);
        loadingView = v.findViewById(R.id.pb);
        emptyView = v.findViewById(R.id.fl_empty);

        adapterCategorias = new TopCategoryAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setCatalogNavScreen("MOVIES");
        adapterCategorias.setTabIconResId(R.drawable.icfilmes);
        adapterCategorias.setMenuLeftFocusId(R.id.ly_movie);
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerViewCategorias.setAdapter(adapterCategorias);
            recyclerViewCategorias.setVisibility(View.VISIBLE);
            // No item animator, so rebinding chips after count or selection changes does not
            // animate.
            recyclerViewCategorias.setItemViewCacheSize(12);
            recyclerViewCategorias.setItemAnimator(null);
            // O próprio RecyclerView não recebe foco; os itens recebem
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        adapterFilmes = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        adapterFilmes.setCatalogNavScreen("MOVIES");
        // Desabilitar o nextFocusLeft automático dos cards
        adapterFilmes.setDisableAutoNextFocusLeft(true);

        // Span count comes from resources; a value of 0 or less falls back to 5 columns on large
        // screens and 3 otherwise.
        int columns = getResources().getInteger(R.integer.grid_span_count_filmes_series);
        if (columns <= 0) columns = reflectionCache.isLargeScreen(requireContext()) ? 5 : 3;
        layoutManagerFilmes = new GridLayoutManager(requireContext(), columns);
        // Prefetches two items while scrolling and recycles children when the grid detaches.
        layoutManagerFilmes.setItemPrefetchEnabled(true);
        layoutManagerFilmes.setInitialPrefetchItemCount(2);
        layoutManagerFilmes.setRecycleChildrenOnDetach(true);
        recyclerViewFilmes.setLayoutManager(layoutManagerFilmes);
        recyclerViewFilmes.setAdapter(adapterFilmes);
        recyclerViewFilmes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The focus bridge is installed before the remaining grid settings; it also sets the key
        // listener and refreshes attached cards.
        configureMovieGridRecyclerNativeFocusBridge();
        recyclerViewFilmes.setItemViewCacheSize(12);
        recyclerViewFilmes.setItemAnimator(null);
        recyclerViewFilmes.setClipChildren(false);
        recyclerViewFilmes.setClipToPadding(false);
        recyclerViewFilmes.setDefaultFocusHighlightEnabled(false);

        // Pool compartilhado entre as telas de conteúdo
        RecyclerView.RecycledViewPool recycledViewPool = TvOnlinePlusApplication.getContentRecycledViewPool();
        recycledViewPool.setMaxRecycledViews(0, 20);
        recyclerViewFilmes.setRecycledViewPool(recycledViewPool);

        // Card attach recovery, then the key handler, which is the same one the focus bridge
        // installs.
        installMovieGridFocusRecovery();
        recyclerViewFilmes.setOnKeyListener((view, keyCode, event) -> handleMovieGridDpadKey(keyCode, event));

        // Listener de scroll para carregamento de novas páginas e pausa do Glide
        recyclerViewFilmes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Pausar/retomar Glide em estado parado/scrolling
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scroll parou - retomar carregamento de imagens com delay
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                    }
                    resumeGlideRunnable = () -> {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                Glide.with(FilmesFragment.this).resumeRequests();
                            } catch (Exception e) {
                                Log.e("FilmesFragment", "Erro ao retomar Glide", e);
                            }
                        }
                    };
                    recyclerView.postDelayed(resumeGlideRunnable, 300);
                    checkAndLoadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Usuário está fazendo scroll - pausar carregamento de novas imagens
                    if (resumeGlideRunnable != null) {
                        // Scroll started or flinging: a pending resume is cancelled and image
                        // loads pause until the list stops.
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                        resumeGlideRunnable = null;
                    }
                    try {
                        Glide.with(FilmesFragment.this).pauseRequests();
                    } catch (Exception e) {
                        Log.e("FilmesFragment", "Erro ao pausar Glide", e);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Verifica o carregamento de páginas no máximo a cada 1500ms
                long now = System.currentTimeMillis();
                // Pagination is also checked during scrolling, at most once per 1500 ms of
                // wall-clock time; the check on idle is not throttled.
                if (now - lastCheckTime > 1500) {
                    lastCheckTime = now;
                    checkAndLoadMore();
                }
            }
        });

        adapterCategorias.setOnItemClickListener(item -> {
            if (item != null && item.getTitle() != null) {
                String categoria = item.getTitle();
                Log.d("CatSwitch-Filmes", "CLICK categoria='" + categoria + "' (atual='" + categoriaSelecionada + "', query='" + queryBusca + "')");
                // Limpa busca anterior ao mudar de categoria
                if (etSearchFilmes != null && queryBusca != null && !queryBusca.trim().isEmpty()) {
                    // Changing category drops the search. setText also fires the TextWatcher,
                    // which schedules a debounced filtrarFilmes with empty text.
                    etSearchFilmes.setText("");
                    queryBusca = "";
                }
                // Forgets the saved grid focus. The first-card flag must be set after this call
                // because invalidateMovieFocusRestore resets it.
                invalidateMovieFocusRestore("category_click", true);
                focusFirstGridOnNextContentReady = true;
                // An adult category switches only after the parental dialog reports a valid code;
                // until then the current category stays shown.
                if (isAdultCategory(categoria)) {
                    verificarSenhaParental(() -> scheduleCategorySwitch(() -> {
                        beginCategoryTransition();
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoria);
                        Log.d("CatSwitch-Filmes", "PARENTAL OK \u2192 mostrarFilmesDaCategoria('" + categoria + "')");
                        mostrarFilmesDaCategoria(categoria);
                        keepFocusOnSelectedCategory(categoria);
                    }));
                } else {
                    // scheduleCategorySwitch runs the action at once; beginCategoryTransition
                    // keeps the spinner from being hidden until the new list is applied.
                    scheduleCategorySwitch(() -> {
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoria);
                        beginCategoryTransition();
                        Log.d("CatSwitch-Filmes", "mostrarFilmesDaCategoria('" + categoria + "')");
                        mostrarFilmesDaCategoria(categoria);
                        keepFocusOnSelectedCategory(categoria);
                    });
                }
            }
        });

        // The spinner stays until one of the data paths below ends a category transition or hides
        // it.
        showLoading(true);

        adapterFilmes.setOnItemClickListener(item -> {
            int focusedPos = -1;
            if (recyclerViewFilmes != null) {
                View focusedChild = recyclerViewFilmes.getFocusedChild();
                if (focusedChild != null) {
                    focusedPos = recyclerViewFilmes.getChildAdapterPosition(focusedChild);
                }
            }
            Log.d("FilmesFragment", "CLICK_DEBUG screen=movies category=" + categoriaSelecionada
                    + " isLoadingMore=" + isLoadingMore
                    + " categoryTransitionInProgress=" + categoryTransitionInProgress
                    + " dataLoaded=" + dataLoaded
                    + " displayedSize=" + displayedMovies.size()
                    + " focusedPos=" + focusedPos);
            // A disabled grid means the loading overlay is up or the fragment is hidden or paused,
            // so the click is dropped.
            if (recyclerViewFilmes == null || !recyclerViewFilmes.isEnabled()) {
                Log.d("FilmesFragment", "CLICK_DROP reason=fragment_interaction_disabled screen=movies");
                return;
            }
            boolean added = isAdded();
            boolean activityNull = getActivity() == null;
            boolean viewNull = getView() == null;
            boolean viewAttached = !viewNull && getView().isAttachedToWindow();
            boolean resumed = isResumed();
            boolean viewLifecycleStarted = !viewNull && getViewLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            // Details open only while the fragment and its view are attached, resumed and at least
            // STARTED; clicks arriving after pause or view destruction are dropped.
            if (!added || activityNull || viewNull || !viewAttached || !resumed || !viewLifecycleStarted) {
                Log.d("FilmesFragment", "CLICK_DROP reason=lifecycle_guard screen=movies added=" + added
                        + " activityNull=" + activityNull
                        + " viewNull=" + viewNull
                        + " viewAttached=" + viewAttached
                        + " resumed=" + resumed
                        + " viewLifecycleStarted=" + viewLifecycleStarted
                        + " lifecycleState=" + getLifecycle().getCurrentState()
                        + " viewLifecycleState=" + (viewNull ? Lifecycle.State.DESTROYED : getViewLifecycleOwner().getLifecycle().getCurrentState()));
                return;
            }

            if (item == null) {
                Log.d("FilmesFragment", "CLICK_DROP reason=null_item screen=movies");
                return;
            }

            long traceId = nextClickTraceId();
            String itemType = item.getType() != null ? item.getType() : "";
            // Routing by item type: movie opens MovieDetailsActivity, series opens
            // SeriesDetailsActivity, and any other type, including an empty one, is dropped.
            if (!"movie".equals(itemType)) {
                if ("series".equals(itemType)) {
                    Log.d("FilmesFragment", "CLICK_ACCEPT route=SeriesDetailsActivity traceId=" + traceId
                            + " itemType=" + itemType
                            + " itemId=" + item.getId());
                    Intent intent = new Intent(requireContext(), SeriesDetailsActivity.class);
                    intent.putExtra("series_id", item.getId());
                    intent.putExtra("series_title", item.getTitle());
                    intent.putExtra("series_poster", item.getPosterUrl());
                    intent.putExtra("series_backdrop", item.getBackdropUrl());
                    startActivity(intent);
                    return;
                }
                Log.d("FilmesFragment", "CLICK_DROP reason=unexpected_type traceId=" + traceId
                        + " itemType=" + itemType
                        + " itemId=" + item.getId());
                return;
            }

            Log.d("FilmesFragment", "CLICK_TRACE screen=movies traceId=" + traceId
                    + " itemType=" + itemType
                    + " itemId=" + item.getId()
                    + " target=MovieDetailsActivity");
            Log.d("FilmesFragment", "CLICK_ACCEPT route=MovieDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType
                    + " itemId=" + item.getId());

            // Set before startActivity so that, if onDestroyView runs while details are open, the
            // lists and adapters are kept. The saved item lets focus return to this card when the
            // screen resumes.
            navegandoParaDetalhes = true;
            cancelPendingMovieFocusRestore("open_details");
            updateLastFocusedItem(item);
            
            // Abre página de detalhes do filme
            Intent intent = new Intent(requireContext(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", item.getId());
            intent.putExtra("movie_title", item.getTitle());
            intent.putExtra("movie_url", item.getUrl());
            intent.putExtra("movie_poster", item.getPosterUrl());
            intent.putExtra("movie_backdrop", item.getBackdropUrl());
            intent.putExtra("movie_description", item.getDescription());
            intent.putExtra("movie_genre", item.getGenre());
            intent.putExtra("movie_duration", item.getDuration());
            intent.putExtra("movie_rating", item.getRating());
            intent.putExtra("movie_release", item.getReleaseDate());
            intent.putExtra("movie_tmdb_id", item.getTmdbId());
            intent.putExtra("movie_directed", item.getDirectedBy());
            intent.putExtra("movie_cast", item.getCast());
            // group may be id|name; the part before the first | is sent as the category id.
            // Example: 12|Action gives movie_category_id 12, and a group without | sends no id.
            if (item.getGroup() != null) {
                intent.putExtra("movie_group", item.getGroup());
                if (item.getGroup().contains("|")) {
                    String categoryId = item.getGroup().split("\\|", 2)[0].trim();
                    intent.putExtra("movie_category_id", categoryId);
                }
            }
            startActivity(intent);
        });
        // Long press abre opção de favoritar/desfavoritar
        adapterFilmes.setOnItemLongClickListener(item -> handleFavoriteToggle(item));
        
        // Focus listener para tracking de navegação DPAD/teclado
        adapterFilmes.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                updateLastFocusedItem(item);
            }
        });

        // Campo de busca local
        etSearchFilmes = v.findViewById(R.id.et_search_filmes);
        if (etSearchFilmes != null) {
            // Toque em modo controle: não foca imediatamente
            if (TouchFocusUtils.isControlMode(requireContext())) {
                etSearchFilmes.setFocusableInTouchMode(false);
            }
            
            // Inicializar SearchDebouncer
            searchDebouncer = new SearchDebouncer(300);
            
            // Usar SearchDebouncer no TextWatcher (evita filtrar a cada tecla)
            etSearchFilmes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text is stored trimmed but not lower-cased; filtrarFilmes lower-cases it
                    // later. Saved grid focus is dropped because the list is about to change.
                    final String text = s.toString().trim();
                    invalidateMovieFocusRestore("search_changed", true);
                    queryBusca = text;

                    // Focus is put back on the field while typing.
                    if (etSearchFilmes != null && !etSearchFilmes.hasFocus()) {
                        etSearchFilmes.requestFocus();
                    }

                    if (!text.isEmpty() && !"Todos".equals(categoriaSelecionada)) {
                        categoriaSelecionada = "Todos";
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory("Todos");
                    }

                    // Debounce - espera 300ms para executar filtro
                    searchDebouncer.debounce(() -> {
                        // Refocusing goes through runOnUiThread, while filtrarFilmes below runs
                        // directly on whatever thread the debouncer runs its task on.
                        if (etSearchFilmes != null && getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                if (etSearchFilmes != null && !etSearchFilmes.hasFocus()) {
                                    etSearchFilmes.requestFocus();
                                }
                            });
                        }
                        filtrarFilmes(text);
                    });
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Navegação DPAD na barra do catálogo
            etSearchFilmes.setOnKeyListener(this::handleCatalogToolbarDpadKey);
            etSearchFilmes.setNextFocusUpId(R.id.ly_movie);
        }

        View btnFavoritos = v.findViewById(R.id.btn_sidebar_favoritos);
        // The favorites button shows the Favoritos list in the grid instead of a category.
        if (btnFavoritos != null) {
            btnFavoritos.setNextFocusUpId(R.id.ly_movie);
            btnFavoritos.setOnKeyListener(this::handleCatalogToolbarDpadKey);
            btnFavoritos.setOnClickListener(view -> mostrarFavoritos());
        }

        installCatalogNavDebug(v);

        // Restaurar dados após o layout
        v.post(() -> {
            // Data is restored after the first layout, trying in order: the static cache left by a
            // destroyed view, data still in this instance, then Room.
            if (!isAdded() || getContext() == null) return;

            // FragmentDataCache.restore checks the account key first and empties itself when the
            // cache belongs to another account, so hasData alone does not mean data is applied.
            if (FragmentDataCache.hasData()) {
                FragmentDataCache.restore(this);
                Log.d("FilmesFragment", "\u2705 Dados restaurados do cache est\u00e1tico - restaurando UI imediatamente.");

                atualizarListaCategorias();
                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarFilmesDaCategoria(categoriaSelecionada);

                    // The restart scroll wins over the cached one. mostrarFilmesDaCategoria has
                    // often already reset pendingRestoreScrollPosition to -1 through
                    // applyPendingRestoreScrollIfAny, in which case the cached position is used.
                    int scrollPosition = pendingRestoreScrollPosition >= 0
                            ? pendingRestoreScrollPosition
                            : FragmentDataCache.getScrollPosition();
                    if (scrollPosition >= 0 && recyclerViewFilmes != null && layoutManagerFilmes != null) {
                        final int position = scrollPosition;
                        recyclerViewFilmes.post(() -> layoutManagerFilmes.scrollToPosition(position));
                    }
                } else {
                    mostrarFilmesDaCategoria("Todos");
                }

                // Hides the spinner shown at creation and clears any transition flag.
                finishCategoryTransition();
            } else if (dataLoaded && !filmesPorCategoria.isEmpty()) {
                Log.d("FilmesFragment", "\u2705 Dados j\u00e1 carregados em onCreateView - restaurando estado");

                // Same instance re-creating its view, for example after returning from details:
                // memory still holds the catalog.
                atualizarListaCategorias();
                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarFilmesDaCategoria(categoriaSelecionada);
                } else {
                    mostrarFilmesDaCategoria("Todos");
                }

                finishCategoryTransition();
            } else {
                Log.d("FilmesFragment", "\u26a0\ufe0f Sem dados em cache est\u00e1tico ou mem\u00f3ria, verificando cache em disco ou carregando da API.");
                // Nothing in memory: Room is read on the executor.
                loadMoviesFromCache();
            }
        });

        // Registra o receiver de sincronização
        registerSyncReceiver();

        return v;
    }


    private void registerSyncReceiver() {
        // Registered once per view; onDestroyView unregisters it and sets it to null so the next
        // view registers again.
        if (syncCompleteReceiver != null) return;
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // Rate-limit release broadcasts come through the same receiver and are handled
                // before the domain filter.
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleMovieRateLimitReleased(intent);
                    return;
                }
                String domain = intent.getStringExtra("domain");
                // Only MOVIES sync completions concern this screen, and only while attached.
                if (!"MOVIES".equals(domain)) return;
                if (!isAdded() || getActivity() == null) return;
                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                // A full refresh is needed when nothing is loaded or the grid is empty.
                boolean forceRefresh = !dataLoaded || filmesPorCategoria.isEmpty() || adapterFilmes == null || adapterFilmes.getItemCount() == 0;
                // At most one refresh per 2000 ms of elapsedRealtime; the throttle applies even
                // when a full refresh is needed.
                if (now - lastSyncRefreshMs < 2000) return;
                // Small growth is ignored: with 1000 items at the last refresh, 1149 is skipped
                // and 1150 or more refreshes (1000 × 1.15 = 1150). A zero count on either side
                // never skips here.
                if (!forceRefresh && itemsCount > 0 && lastSyncRefreshItemCount > 0 && itemsCount < lastSyncRefreshItemCount * 1.15) return;
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;
                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Filmes domain=" + domain + " items=" + itemsCount + " needsFullRefresh=" + forceRefresh);
                // With a populated grid the refresh is coalesced and incremental; otherwise the
                // map is rebuilt from Room at once, with the incremental flag turned off.
                if (!forceRefresh && dataLoaded && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Filmes domain=MOVIES reason=sync_incremental");
                    scheduleCoalescedSyncUi();
                } else {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Filmes domain=MOVIES reason=sync_full");
                    cacheLoadIncremental = false;
                    loadMoviesFromCache();
                }
            }
        };
        // Two actions on the local broadcast manager: sync complete and rate-limit release.
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        // The getContext check avoids requireContext throwing after detach; failures while
        // unregistering are ignored.
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception ignored) { }
            syncCompleteReceiver = null;
        }
    }

    private int findCategoryPosition(@Nullable String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) {
            return RecyclerView.NO_POSITION;
        }
        // Adapter lookup by display title first.
        int directPosition = adapterCategorias.findPositionByDisplayTitle(categoryTitle);
        if (directPosition >= 0) {
            return directPosition;
        }
        // Then a scan: exact raw title, or normalized keys that are equal or where one ends with
        // the other, so keys filmes acao and acao match. The first matching row in adapter order
        // wins, and empty keys never match.
        String normalizedTarget = normalizeCategoryLookupKey(categoryTitle);
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            String rawTitle = adapterCategorias.getCategoryTitleAt(i);
            if (categoryTitle.equals(rawTitle)) {
                return i;
            }
            String normalizedRow = normalizeCategoryLookupKey(rawTitle);
            if (!normalizedTarget.isEmpty()
                    && !normalizedRow.isEmpty()
                    && (normalizedTarget.equals(normalizedRow)
                    || normalizedTarget.endsWith(normalizedRow)
                    || normalizedRow.endsWith(normalizedTarget))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private void loadMoviesFromCache() {
        // Not attached: no load. A missing context marks the data as not loaded so later paths
        // load again.
        if (!isAdded()) return;
        final Context ctx = getContext();
        if (ctx == null) {
            Log.w("FilmesFragment", "Fallback/cache abortado: contexto nulo antes do background");
            dataLoaded = false;
            return;
        }
        // The application context is used for repository and sync calls made off the UI thread.
        final Context appCtx = ctx.getApplicationContext();

        // Runs on the single-thread executor behind any earlier load, so the background parts of
        // two reloads run one after the other.
        backgroundExecutor.execute(() -> {
            if (!isAdded()) {
                Log.w("FilmesFragment", "Fallback/cache abortado: fragment detached antes da carga");
                dataLoaded = false;
                return;
            }
            long t0 = SystemClock.elapsedRealtime();
            // Reading Room also refills movieCategoryIdsByName, roomMovieCategoryNames, remembered
            // counts and category states as side effects.
            List<ContentItem> dbItems = tryLoadMoviesFromRoom(appCtx);
            boolean hasRoomCategories = !roomMovieCategoryNames.isEmpty();
            boolean fullDatasetReady = false;
            XtreamDataManager dm = XtreamDataManager.getInstance(appCtx);
            // Full dataset means the data manager reports the full catalog or the VOD catalog as
            // ready; otherwise the Room data counts as a preview.
            if (dm != null && (dm.isFullCatalogReady() || dm.isVodCatalogReady())) {
                fullDatasetReady = true;
            }

            MigrationFlags.log("UI_FILMES_LOAD_CACHE roomCategories=" + roomMovieCategoryNames.size()
                    + " roomItems=" + (dbItems != null ? dbItems.size() : -1)
                    + " selected=" + (categoriaSelecionada != null ? categoriaSelecionada : "none")
                    + " datasetMode=" + (fullDatasetReady ? "FULL" : "PREVIEW"));
            if (fullDatasetReady && dbItems != null && !dbItems.isEmpty()) {
                MigrationFlags.log("UI_SWITCH_TO_FULL screen=Filmes source=room items=" + dbItems.size()
                        + " categories=" + roomMovieCategoryNames.size());
            }

            // Room has items or at least categories. A preview still asks for a foreground sync so
            // the rest arrives later.
            if (dbItems != null && (!dbItems.isEmpty() || hasRoomCategories)) {
                long elapsedMs = SystemClock.elapsedRealtime() - t0;
                MigrationFlags.log("DB_HIT screen=Filmes domain=MOVIES query=categories+items count=" + dbItems.size()
                        + " categories=" + roomMovieCategoryNames.size()
                        + " elapsedMs=" + elapsedMs + " thread=" + Thread.currentThread().getName() + " source=room");
                if (!fullDatasetReady) {
                    MigrationFlags.log("SYNC_ENQUEUE_PREVIEW screen=Filmes reason=preview_with_data");
                    enqueueMoviesSync(appCtx);
                }
            } else if (fullDatasetReady) {
                // The catalog is reported ready but Room returned nothing: wait 350 ms on this
                // background thread and read once more before falling back to a sync request. An
                // interrupt ends the wait early and restores the interrupt flag.
                MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START screen=Filmes reason=full_ready_but_room_empty");
                try {
                    Thread.sleep(350L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                dbItems = tryLoadMoviesFromRoom(appCtx);
                hasRoomCategories = !roomMovieCategoryNames.isEmpty();
                if (dbItems == null || (dbItems.isEmpty() && !hasRoomCategories)) {
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_MISS screen=Filmes");
                    MigrationFlags.log("CATEGORY_API_FALLBACK_AFTER_RECHECK screen=Filmes");
                    enqueueMoviesSync(appCtx);
                } else {
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_HIT screen=Filmes items=" + dbItems.size()
                            + " categories=" + roomMovieCategoryNames.size());
                }
            } else {
                // Nothing local and no ready catalog: a sync is requested, and its completion
                // broadcast triggers the next load.
                MigrationFlags.log("UI_STATE screen=Filmes state=LOADING reason=room_empty_sync_enqueued");
                enqueueMoviesSync(appCtx);
            }

            // Room desativado ou sem dados: nada a exibir.
            if (dbItems == null) {
                // null means Room is disabled or has no baseline or categories, so nothing is
                // shown and dataLoaded stays false. An empty list with categories still continues
                // and gives chips without a first page.
                dataLoaded = false;
                return;
            }
            // Usar GCOptimizer para criar estruturas otimizadas
            final Map<String, List<ContentItem>> newFilmesMap = gcOptimizer.createOptimizedMap(50);
            final List<ContentItem> newTodosFilmes = gcOptimizer.createOptimizedList(dbItems.size());
            // Every Room category gets an empty placeholder list so it appears as a chip; its
            // badge comes from the remembered counts, not from this list.
            synchronized (roomMovieCategoryNames) {
                for (String categoryName : roomMovieCategoryNames) {
                    if (categoryName == null || categoryName.trim().isEmpty()) continue;
                    newFilmesMap.computeIfAbsent(categoryName, k -> gcOptimizer.createOptimizedList(4));
                }
            }

            for (ContentItem movie : dbItems) {
                if (movie == null || isAdultContent(movie)) continue;
                newTodosFilmes.add(movie);
            }

            // The fragment may have detached during the Room read or the 350 ms wait.
            if (!isAdded()) return;
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (!isAdded() || getActivity() == null) {
                    Log.w("FilmesFragment", "UI skip: fragment/activity indisponível após fallback/cache");
                    dataLoaded = false;
                    return;
                }

                // The incremental flag is consumed here, so it applies to exactly one load.
                boolean incrementalRefresh = cacheLoadIncremental;
                cacheLoadIncremental = false;
                // A full load drops old categories and render state; an incremental one keeps them
                // and merges the new placeholders over them.
                if (!incrementalRefresh) {
                    filmesPorCategoria.clear();
                    resetCatalogRenderState();
                }
                filmesPorCategoria.putAll(newFilmesMap);
                todosFilmes.clear();
                todosFilmes.addAll(newTodosFilmes);
                filmesPorCategoria.put("Todos", new ArrayList<>());
                todosFilmesCacheado = true;
                cachedTodosFilmesFiltrados = todosFilmes;
                cachedTodosFilmesFonteRef = todosFilmes;
                cachedTodosFilmesFonteSize = todosFilmes.size();
                dataLoaded = true;
                // Incremental refresh with chips already built: counters and the selected list are
                // refreshed, then the spinner is hidden.
                if (incrementalRefresh && categoryListInitialized) {
                    recalcularContadores();
                    scheduleRenderAllCategoryRows();
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    return;
                }

                        // Chip items are built from the map keys and split into normal and adult;
                        // empty lists are only counted for the log.
                        List<ContentItem> categories = new ArrayList<>();
                        List<ContentItem> adultCategories = new ArrayList<>();
                        List<ContentItem> normalCategories = new ArrayList<>();
                        int emptyCategories = 0;
                        for (String key : filmesPorCategoria.keySet()) {
                            if ("Todos".equals(key) || "Recentes".equals(key)) continue;
                            List<ContentItem> list = filmesPorCategoria.get(key);
                            if (list == null || list.isEmpty()) emptyCategories++;
                            ContentItem cat = new ContentItem();
                            cat.setTitle(key);
                            cat.setType("category");
                            if (isAdultCategory(key)) {
                                adultCategories.add(cat);
                            } else {
                                normalCategories.add(cat);
                            }
                        }
                        final int emptyCategoriesCount = emptyCategories;

                        // Ordering reads the data manager on the executor, then the chip list is
                        // applied on the UI thread. The fallback order is Room's category order.
                        backgroundExecutor.execute(() -> {
                        List<String> apiCategoryOrder = null;
                        if (getContext() != null) {
                            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
                            if (dataManager != null) {
                                apiCategoryOrder = dataManager.getMovieCategoryOrder();
                            }
                        }
                        if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
                            synchronized (roomMovieCategoryNames) {
                                if (!roomMovieCategoryNames.isEmpty()) {
                                    apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                                }
                            }
                        }
                        List<ContentItem> finalCategories = orderCategoriesByApiOrder(normalCategories, adultCategories, apiCategoryOrder);
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

                            ContentItem todos = new ContentItem();
                            todos.setTitle("Todos");
                            todos.setType("category");
                            categories.add(todos);
                            ContentItem recentes = new ContentItem();
                            recentes.setTitle("Recentes");
                            recentes.setType("category");
                            recentes.setDescription(String.valueOf(buildRecentMoviesList().size()));
                            recentes.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                            categories.add(recentes);
                            categories.addAll(finalCategories);

                            // Categories with at least 24 local items count as ready; these
                            // numbers only feed the log. When none qualify, the repository's count
                            // of ready category pages is used instead.
                            int renderedCategories = 0;
                            int loadingCategories = 0;
                            for (ContentItem cat : finalCategories) {
                                if (cat == null || cat.getTitle() == null) continue;
                                List<ContentItem> catMovies = filmesPorCategoria.get(cat.getTitle());
                                if (catMovies != null && catMovies.size() >= 24) renderedCategories++;
                                else loadingCategories++;
                            }
                            if (renderedCategories == 0 && !todosFilmes.isEmpty()) {
                                try {
                                    String accountKey = resolveAccountKey(appCtx);
                                    CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                                    if (repo != null && accountKey != null && !accountKey.isEmpty()) {
                                        int categoriesReady = repo.countCategoryPageReady(accountKey, "MOVIES");
                                        if (categoriesReady > 0) {
                                            renderedCategories = categoriesReady;
                                            loadingCategories = Math.max(0, finalCategories.size() - categoriesReady);
                                        }
                                    }
                                } catch (Exception ignored) { }
                            }
                            MigrationFlags.log("UI_FILMES_CATEGORIES_RENDER total=" + categories.size()
                                    + " normal=" + normalCategories.size() + " adult=" + adultCategories.size()
                                    + " empty=" + emptyCategoriesCount + " todos=" + todosFilmes.size());
                            MigrationFlags.log("DOMAIN_PUBLISH domain=MOVIES categories_total=" + finalCategories.size()
                                    + " categories_ready=" + renderedCategories + " categories_loading=" + loadingCategories
                                    + " seedItems=" + todosFilmes.size() + " source=room_cache");
                            Map<String, Integer> counts = new HashMap<>();
                            for (String cat : filmesPorCategoria.keySet()) {
                                if ("Recentes".equals(cat) || "Todos".equals(cat)) continue;
                                Integer displayCount = resolveMovieCategoryDisplayCount(cat, filmesPorCategoria.get(cat));
                                if (displayCount != null) {
                                    counts.put(cat, displayCount);
                                }
                            }
                            FavoritesManager favMgrInit = FavoritesManager.getInstance(requireContext());
                            int favCountInit = favMgrInit.getFavoritesByType(todosFilmes, "movie").size();
                            String categoriaFavInit = "Favoritos";
                            counts.put(categoriaFavInit, favCountInit);
                            if (adapterCategorias != null && recyclerViewCategorias != null) {
                                adapterCategorias.setCategoryCounts(counts);
                                // The chip list is rebuilt only when the new list has more than
                                // two entries beyond the current chip count. With 40 chips, 42 new
                                // entries keep the list and 43 rebuild it.
                                boolean shouldRebuildCategories = categories.size() > ((adapterCategorias.getItemCount() > 0 ? adapterCategorias.getItemCount() : 0) + 2);
                                // Stable list: counters are updated, Favoritos is shown again, and
                                // an empty grid is reloaded if its category now has items; a
                                // switch already in progress is left alone.
                                if (categoryListInitialized && !shouldRebuildCategories) {
                                    Log.d("FilmesFragment", "♻️ Sync update: categorias estáveis, contadores atualizados. gridItems=" + (adapterFilmes != null ? adapterFilmes.getItemCount() : 0) + " total=" + todosFilmes.size());
                                    int currentGridSize = adapterFilmes != null ? adapterFilmes.getItemCount() : 0;
                                    if (categoriaSelecionada != null && !categoryTransitionInProgress) {
                                        if (categoriaFavInit.equals(categoriaSelecionada)) {
                                            mostrarFavoritos();
                                        } else if (currentGridSize == 0) {
                                            List<ContentItem> selectedMovies = filmesPorCategoria.get(categoriaSelecionada);
                                            if (selectedMovies != null && !selectedMovies.isEmpty()) {
                                                mostrarFilmesDaCategoria(categoriaSelecionada);
                                            }
                                        }
                                    }
                                } else {
                                    adapterCategorias.updateList(categories);
                                    categoryListInitialized = true;
                                    if (!categories.isEmpty()) {
                                        String targetCategory = categoriaFavInit.equals(categoriaSelecionada) ? categoriaFavInit
                                                : (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()
                                                ? (categories.stream().anyMatch(item -> categoriaSelecionada.equals(item.getTitle())) ? categoriaSelecionada : null)
                                                : null);
                                        if (targetCategory == null) {
                                            targetCategory = categories.get(0).getTitle();
                                        }
                                        categoriaSelecionada = targetCategory;
                                        adapterCategorias.setSelectedCategory(targetCategory);
                                        mostrarFilmesDaCategoria(categoriaSelecionada);
                                    }
                                }
                            }
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getView() != null && isAdded()) {
                                // Focus is placed 80 ms later, once the chip list has had a chance
                                // to lay out.
                                getView().postDelayed(this::requestFocusWhenContentReady, 80L);
                            }
                            recalcularContadores();
                        });
                    });
            });
        });
    }

    @Nullable
    private List<ContentItem> tryLoadMoviesFromRoom(@NonNull Context appCtx) {
        // Returns null, not an empty list, for each reason Room cannot be used: feature flag off,
        // no account, no baseline for MOVIES, or no categories.
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            return null;
        }
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) return null;
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (repo == null || !repo.hasBaseline(accountKey, "MOVIES")) return null;
        // The domain total is stored even if the category read below finds nothing.
        knownDbTotalMovies = repo.domainItemsCount(accountKey, "MOVIES");
        List<CatalogRepository.CategoryModel> categories = repo.categories(accountKey, "MOVIES");
        if (categories == null || categories.isEmpty()) return null;
        // Both maps are rebuilt from Room; this also drops ids that warmMovieCategoryIdMap had
        // added from the API.
        movieCategoryIdsByName.clear();
        roomMovieCategoryNames.clear();
        Map<String, String> categoryNameById = new HashMap<>();
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || category.categoryId == null) continue;
            // A blank name becomes Geral. The id map is keyed by the normalized name, and the name
            // list skips duplicates.
            String categoryName = category.name != null && !category.name.trim().isEmpty() ? category.name.trim() : "Geral";
            String key = normalizeCategoryLookupKey(categoryName);
            if (!key.isEmpty()) {
                movieCategoryIdsByName.put(key, category.categoryId);
            }
            if (!roomMovieCategoryNames.contains(categoryName)) {
                roomMovieCategoryNames.add(categoryName);
            }
            categoryNameById.put(category.categoryId, categoryName);
            // One count query per category: the count is remembered and the state set to READY
            // when positive, or to LOADING_CATEGORY or COLD otherwise.
            int categoryCount = repo.categoryItemsCount(accountKey, "MOVIES", category.categoryId);
            rememberMovieCategoryCount(categoryName, categoryCount);
            setMovieCategoryUiState(categoryName, resolveMovieCategoryState(categoryName, categoryCount, false),
                    categoryCount, false, "room_snapshot");
        }
        // First page only: 30 rows from offset 0.
        return repo.itemsPageByDomain(accountKey, "MOVIES", 30, 0);
    }

    private String resolveAccountKey(@NonNull Context ctx) {
        // Last account key first, then one computed from AppPrefs; the result may be null or
        // empty, which callers treat as no account.
        String key = AccountScope.getLastAccountKey(ctx);
        if (key == null || key.isEmpty()) key = AccountScope.computeAccountKeyFromPrefs(ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        return key;
    }


    /**
     * Resolução de conta para o cache neste fragment (independente de {@link #resolveAccountKey}).
     * Usa {@code AppPrefs} primeiro, depois fallback para a última conta.
     */
    private String resolveCacheAccountKey(Context context) {
        if (context == null) {
            return "";
        }
        // The order here is the reverse of resolveAccountKey, and the result is never null: an
        // empty string when neither source has a key.
        String accountKey = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (accountKey != null && !accountKey.isEmpty()) {
            return accountKey;
        }
        String lastAccountKey = AccountScope.getLastAccountKey(context);
        return lastAccountKey != null ? lastAccountKey : "";
    }

    private boolean hasMovieOnDemandPriority() {
        // True while any on-demand category fetch is in flight; it is passed to the sync request
        // as its priority flag.
        return !movieCategoryFetchInFlight.isEmpty();
    }

    private void enqueueMoviesSync(Context appCtx) {
        enqueueMoviesSync(appCtx, "Filmes_preview");
    }

    private void enqueueMoviesSync(Context appCtx, String source) {
        String accountKey = resolveAccountKey(appCtx);
        // Without an account no sync is requested.
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }
        // CatalogSyncManager decides whether a sync is actually needed; source labels the request.
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "MOVIES",
                hasMovieOnDemandPriority(),
                source);
    }

    /**
     * Executa a troca de categoria imediatamente.
     */
    private void scheduleCategorySwitch(Runnable action) {
        if (action == null) {
            return;
        }
        action.run();
    }

    private void clearPendingCategorySwitchAndRun(Runnable runnable) {
        // Clears the stored switch and runs the action at once; runnable must not be null.
        pendingCategorySwitchRunnable = null;
        runnable.run();
    }

    /**
 * Atualiza a lista de categorias no adapter
 */
private void atualizarListaCategorias() {
    // Outer guard, then the work goes through runOnUiThread, which runs it at once when already on
    // the UI thread.
    if (!isAdded() || getActivity() == null || adapterCategorias == null) return;

    getActivity().runOnUiThread(() -> {
        // An empty map means nothing to show; the debounced re-render at the end is skipped too.
        if (filmesPorCategoria == null || filmesPorCategoria.isEmpty()) return;

        // Salva se o recyclerView de categorias tinha foco antes de atualizar
        boolean categoriaHasFocus = recyclerViewCategorias != null && recyclerViewCategorias.hasFocus();

        try {
            List<ContentItem> categoryItems = new ArrayList<>();
            List<ContentItem> regularCategories = new ArrayList<>(); // Categorias normais
            List<ContentItem> adultCategories = new ArrayList<>(); // Categorias adultas (18+)
            // Nomes já adicionados (normalizados) para evitar duplicatas entre
            // filmesPorCategoria e a ordem de categorias
            Set<String> addedCatNames = new HashSet<>();

            // Categorias a partir de filmesPorCategoria (as chaves são os nomes)
            for (Map.Entry<String, List<ContentItem>> entry : filmesPorCategoria.entrySet()) {
                String categoryName = entry.getKey();

                // Exclui categorias especiais
                if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) {
                    continue;
                }

                // Cria ContentItem representando a categoria
                if (categoryName != null && !categoryName.trim().isEmpty()) {
                    // Chip names are recorded trimmed and lower-cased so placeholders from the
                    // order below are not added twice.
                    ContentItem categoryItem = new ContentItem();
                    categoryItem.setTitle(categoryName);
                    categoryItem.setType("category");
                    addedCatNames.add(categoryName.trim().toLowerCase());

                    // Separa categorias adultas das normais
                    boolean isAdult = categoryName.toLowerCase().contains("18+") ||
                                     categoryName.toLowerCase().contains("adulto") ||
                                     categoryName.toLowerCase().contains("xxx");

                    // This split uses the substrings 18+, adulto and xxx, while the placeholders
                    // below use AdultContentPolicy.
                    if (isAdult) {
                        adultCategories.add(categoryItem);
                    } else {
                        regularCategories.add(categoryItem);
                    }
                }
            }

            // Busca a ordem das categorias do cache local
            List<String> apiCategoryOrder = null;
            // The order comes from the data manager and falls back to Room's order.
            if (getContext() != null) {
                XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
                if (dataManager != null) {
                    apiCategoryOrder = dataManager.getMovieCategoryOrder();
                }
            }
            
            // Sem ordem da API, usa os nomes de categorias vindos do Room
            if ((apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                synchronized (roomMovieCategoryNames) {
                    if (!roomMovieCategoryNames.isEmpty()) {
                        apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                    }
                }
            }
            // Durante a hidratação, sem ordem conhecida, a lista não é atualizada
            if (isHydratingMovies && (apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                // While hydrating without any known order the whole update is skipped, including
                // the re-render at the end, because the return leaves the lambda.
                return;
            }
            // Durante a hidratação, acrescenta as categorias da ordem que ainda não têm filmes em memória
            if (isHydratingMovies && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                // Placeholders for API categories not yet in memory, so their chips appear before
                // their items arrive.
                for (String rawOrderName : apiCategoryOrder) {
                    if (rawOrderName == null || rawOrderName.trim().isEmpty()) continue;
                    String normalized = rawOrderName.trim().toLowerCase();
                    if (addedCatNames.contains(normalized)) continue;
                    ContentItem placeholderItem = new ContentItem();
                    placeholderItem.setTitle(rawOrderName);
                    placeholderItem.setType("category");
                    boolean isAdultPlaceholder = isAdultCategory(rawOrderName);
                    if (isAdultPlaceholder) adultCategories.add(placeholderItem);
                    else regularCategories.add(placeholderItem);
                    addedCatNames.add(normalized);
                }
            }

            // Ordena as categorias pela ordem da API
            List<ContentItem> categoriesSorted = orderCategoriesByApiOrder(regularCategories, adultCategories, apiCategoryOrder);

            // 1. "Todos" primeiro
            ContentItem todos = new ContentItem();
            todos.setTitle("Todos");
            todos.setType("category");
            categoryItems.add(todos);

            // 2. "Recentes"
            ContentItem recentes = new ContentItem();
            recentes.setTitle("Recentes");
            recentes.setType("category");
            recentes.setDescription(String.valueOf(buildRecentMoviesList().size()));
            recentes.setCategoryRowIconRes(R.drawable.ic_recent_outline);
            categoryItems.add(recentes);

            FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
            List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosFilmes, "movie");

            // 3. Categorias ordenadas pela ordem da API
            categoryItems.addAll(categoriesSorted);

            // Contadores por categoria
            Map<String, Integer> categoryCounts = new HashMap<>();
            // Badges for real categories; a null count leaves the category without a badge.
            for (Map.Entry<String, List<ContentItem>> entry : filmesPorCategoria.entrySet()) {
                String catName = entry.getKey();
                if ("Todos".equals(catName) || "Recentes".equals(catName)) {
                    continue;
                }
                Integer displayCount = resolveMovieCategoryDisplayCount(catName, entry.getValue());
                if (displayCount != null) {
                    categoryCounts.put(catName, displayCount);
                }
            }
            categoryCounts.put("Todos", getBestKnownMoviesTotalCount());
            categoryCounts.put("Favoritos", favoritos.size());

            if (isHydratingMovies && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                // While hydrating, placeholder categories get a badge from remembered counts,
                // without replacing one already set above.
                for (String apiName : apiCategoryOrder) {
                    if (apiName == null || apiName.trim().isEmpty()) continue;
                    List<ContentItem> inMemory = filmesPorCategoria.get(apiName);
                    Integer mem = resolveMovieCategoryDisplayCount(apiName, inMemory);
                    if (mem != null) {
                        categoryCounts.putIfAbsent(apiName, mem);
                    }
                }
            }
            // Counts and status labels are set before updateList so the new rows bind with them.
            adapterCategorias.setCategoryCounts(categoryCounts);

            // Rótulos de status das categorias
            adapterCategorias.setCategoryStatusLabels(buildMovieCategoryStatusLabels());

            adapterCategorias.updateList(categoryItems);

            // Garante a seleção visual
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // The selection is applied again after the list is replaced.
                adapterCategorias.setSelectedCategory(categoriaSelecionada);

                // Mantém foco na categoria selecionada se ele estava lá antes
                if (categoriaHasFocus) {
                    keepFocusOnSelectedCategory(categoriaSelecionada);
                }
            }

            // Só pede foco para as categorias quando nada no fragment tem foco
            View _fragView = getView();
            // Chip focus is requested only when nothing in the fragment view has focus, and only
            // if the chip RecyclerView itself is focusable, which onCreateView and
            // setFragmentInteractionEnabled turn off.
            if (_fragView != null && isVisible() && isResumed()
                && !_fragView.hasFocus()) {
                recyclerViewCategorias.post(() -> {
                    if (isAdded() && isVisible() && isResumed() && recyclerViewCategorias != null
                            && recyclerViewCategorias.isFocusable()) {
                        recyclerViewCategorias.requestFocus();
                    }
                });
            }

        Log.d("FilmesFragment", "✅ Lista de categorias atualizada - Favoritos: " + favoritos.size());
        } catch (Exception e) {
            Log.e("FilmesFragment", "❌ Erro ao atualizar lista de categorias", e);
        }

        // The selected category is shown again after 400 ms.
        scheduleRenderAllCategoryRows();
    });
}

    private void scheduleRenderAllCategoryRows() {
        // Without a grid there is no view to post on, so the render runs at once.
        if (recyclerViewFilmes == null) {
            renderAllCategoryRows();
            return;
        }
        // Each call cancels the previous pending render, so calls within 400 ms collapse into one
        // run.
        if (pendingRenderCategoryRowsRunnable != null) {
            recyclerViewFilmes.removeCallbacks(pendingRenderCategoryRowsRunnable);
        }
        pendingRenderCategoryRowsRunnable = () -> {
            pendingRenderCategoryRowsRunnable = null;
            renderAllCategoryRows();
        };
        recyclerViewFilmes.postDelayed(pendingRenderCategoryRowsRunnable, 400);
    }

    private boolean isMovieCatalogReadyForPaint() {
        // Ready when the data manager reports the full catalog or the VOD catalog.
        if (getContext() == null) {
            return false;
        }
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        return dataManager != null && (dataManager.isFullCatalogReady() || dataManager.isVodCatalogReady());
    }

    /** Monta as faixas na ordem: Recentes, categorias da API, restantes. */
    private LinkedHashMap<String, List<ContentItem>> buildCategoryRowDataMap() {
        // LinkedHashMap keeps insertion order: Recentes when non-empty, then the API or Room
        // order, then the rest.
        LinkedHashMap<String, List<ContentItem>> categoryRows = new LinkedHashMap<>();

        List<ContentItem> recentes = buildRecentMoviesList();
        if (recentes != null && !recentes.isEmpty()) {
            categoryRows.put("Recentes", new ArrayList<>(recentes));
        }

        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                apiCategoryOrder = dataManager.getMovieCategoryOrder();
            }
        }
        if ((apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
            synchronized (roomMovieCategoryNames) {
                if (!roomMovieCategoryNames.isEmpty()) {
                    apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                }
            }
        }

        Set<String> rendered = new HashSet<>();
        rendered.add("Todos");
        rendered.add("Recentes");

        if (apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
            for (String name : apiCategoryOrder) {
                if (name == null || name.trim().isEmpty()) continue;
                if (rendered.contains(name)) continue;
                // Empty placeholder lists are skipped, so a category becomes a row only once it
                // has items; each row gets its own copy of the list.
                List<ContentItem> items = filmesPorCategoria.get(name);
                if (items != null && !items.isEmpty()) {
                    categoryRows.put(name, new ArrayList<>(items));
                    rendered.add(name);
                }
            }
        }

        // Remaining categories follow in the map's iteration order, which a ConcurrentHashMap does
        // not fix; the entry set is copied before iterating.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(filmesPorCategoria.entrySet())) {
            String name = entry.getKey();
            if (name == null || rendered.contains(name)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                categoryRows.put(name, new ArrayList<>(items));
                rendered.add(name);
            }
        }
        
        return categoryRows;
    }

    private void renderAllCategoryRows() {
        if (!isAdded() || getActivity() == null) return;
        String targetCategory = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
        if ("Favoritos".equals(targetCategory)) {
            mostrarFavoritos();
        } else if ("Recentes".equals(targetCategory)) {
            mostrarRecentesFilmes();
        } else if ("Todos".equals(targetCategory)) {
            mostrarTodosFilmes();
        } else {
            mostrarFilmesDaCategoria(targetCategory);
        }
    }

    private void reapplyMovieCatalogFocusPolicy() {
        if (recyclerViewFilmes == null || getContext() == null) {
            return;
        }
        Context ctx = getContext();
        // Only children attached now are visited; cards attached later get the same setup from the
        // attach listener.
        int childCount = recyclerViewFilmes.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View row = recyclerViewFilmes.getChildAt(i);
            if (row == null) continue;
            View cardContainer = row.findViewById(R.id.layout_card_container);
            if (cardContainer != null) {
                TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }

    private void scheduleCoalescedSyncUi() {
        // No grid to post on: counters and data are refreshed at once.
        if (recyclerViewFilmes == null) {
            // Sem lista de filmes não há como agendar: atualiza já
            cacheLoadIncremental = true;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            loadMoviesFromCache();
            return;
        }
        // A newer broadcast within 500 ms replaces the pending one, so bursts lead to one
        // incremental reload. The flag is set before loadMoviesFromCache because its UI step reads
        // it.
        if (pendingSyncUiRunnable != null) {
            recyclerViewFilmes.removeCallbacks(pendingSyncUiRunnable);
        }
        pendingSyncUiRunnable = () -> {
            pendingSyncUiRunnable = null;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            cacheLoadIncremental = true;
            loadMoviesFromCache();
        };
        recyclerViewFilmes.postDelayed(pendingSyncUiRunnable, 500);
    }

    private void prepareCatalogPostersForDpad() {
        if (!isAdded() || recyclerViewFilmes == null) {
            return;
        }
        // Re-enabling the lists also re-installs the grid focus bridge; card focus is then set up
        // on attached cards.
        setFragmentInteractionEnabled(true);
        reapplyMovieCatalogFocusPolicy();
    }

    private void installCatalogPosterAttachListener() {
        if (recyclerViewFilmes == null) {
            return;
        }
        // Each call adds another listener, and RecyclerView keeps all of them. Cards get clickable
        // focus only in control mode.
        recyclerViewFilmes.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) return;
                View cardContainer = view.findViewById(R.id.layout_card_container);
                if (cardContainer != null) {
                    com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(cardContainer, getContext());
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void applyPosterFocusPolicyToCategoryRowView(View row) {
        // Rows without an inner rv_category_items RecyclerView are left alone. The inner list is
        // made unfocusable and only its attached cards get focus setup.
        View listView = row.findViewById(R.id.rv_category_items);
        if (!(listView instanceof RecyclerView)) {
            return;
        }
        RecyclerView itemRow = (RecyclerView) listView;
        itemRow.setFocusable(false);
        itemRow.setFocusableInTouchMode(false);
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        int childCount = itemRow.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = itemRow.getChildAt(i);
            View cardContainer = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (cardContainer != null) {
                com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }


    private void showBootstrapMovies(List<ContentItem> bootstrapMovies) {
        if (!isAdded() || bootstrapMovies == null || bootstrapMovies.isEmpty()) {
            return;
        }

        // A partial bootstrap does not replace a larger dataset already in memory; the check is
        // repeated on the UI thread because a full load may finish in between.
        if (dataLoaded && todosFilmes != null && !todosFilmes.isEmpty() && todosFilmes.size() > bootstrapMovies.size()) {
            Log.d("FilmesFragment", "⏭️ Bootstrap parcial ignorado: já existe dataset maior em memória (atual=" 
                    + todosFilmes.size() + ", bootstrap=" + bootstrapMovies.size() + ")");
            return;
        }

        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        backgroundExecutor.execute(() -> {
            if (!isAdded()) return;

            Map<String, List<ContentItem>> processedCategories = gcOptimizer.createOptimizedMap(50);
            List<ContentItem> processedAllMovies = gcOptimizer.createOptimizedList(bootstrapMovies.size());

            for (ContentItem movie : bootstrapMovies) {
                if (movie == null) {
                    continue;
                }

                // Category from the group: the text after the first |, trimmed; the whole trimmed
                // group when | is the last character; Geral when empty. Examples: 12|Ação gives
                // Ação, Drama gives Drama, 12| stays 12|.
                String categoryName = movie.getGroup() != null ? movie.getGroup() : "";
                if (categoryName.contains("|")) {
                    int idx = categoryName.indexOf("|");
                    if (idx >= 0 && idx < categoryName.length() - 1) {
                        categoryName = categoryName.substring(idx + 1).trim();
                    } else {
                        categoryName = categoryName.trim();
                    }
                } else if (!categoryName.isEmpty()) {
                    categoryName = categoryName.trim();
                } else {
                    categoryName = "Geral";
                }

                processedCategories
                        .computeIfAbsent(categoryName, key -> gcOptimizer.createOptimizedList(80))
                        .add(movie);

                if (!isAdultContent(movie)) {
                    processedAllMovies.add(movie);
                }
            }

            // Newest first in every real category.
            sortAllMovieCategoriesByReleaseDateDesc(processedCategories);

            if (!isAdded() || getActivity() == null) {
                return;
            }

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (dataLoaded && todosFilmes != null && !todosFilmes.isEmpty() && todosFilmes.size() > processedAllMovies.size()) {
                    Log.d("FilmesFragment", "⏭️ Bootstrap parcial não aplicado na UI: dataset atual é maior (atual=" 
                            + todosFilmes.size() + ", bootstrap=" + processedAllMovies.size() + ")");
                    return;
                }

                filmesPorCategoria.clear();
                resetCatalogRenderState();
                filmesPorCategoria.putAll(processedCategories);
                todosFilmes.clear();
                todosFilmes.addAll(processedAllMovies);
                filmesPorCategoria.put("Todos", todosFilmes);
                todosFilmesCacheado = true;
                dataLoaded = true;

                List<ContentItem> listaCategorias = new ArrayList<>();
                List<ContentItem> regularCategories = new ArrayList<>();
                List<ContentItem> adultCategories = new ArrayList<>();
                Set<String> existingCategoryKeys = new HashSet<>();

                ContentItem todosItem = new ContentItem();
                todosItem.setTitle("Todos");
                todosItem.setType("category");
                listaCategorias.add(todosItem);

                ContentItem recentesItem = new ContentItem();
                recentesItem.setTitle("Recentes");
                recentesItem.setType("category");
                recentesItem.setDescription(String.valueOf(buildRecentMoviesList().size()));
                recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                listaCategorias.add(recentesItem);

                Context context = requireContext();
                FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                int favoritesCount = favoritesManager.getFavoritesByType(todosFilmes, "movie").size();

                // Chip items from the new keys, plus placeholders from the API order while
                // hydrating, then ordered by orderCategoriesByApiOrder.
                for (String category : filmesPorCategoria.keySet()) {
                    if (!"Todos".equals(category) && !"Recentes".equals(category)) {
                        ContentItem item = new ContentItem();
                        item.setTitle(category);
                        item.setType("category");
                        existingCategoryKeys.add(category.trim().toLowerCase());

                        if (isAdultCategory(category)) {
                            adultCategories.add(item);
                        } else {
                            regularCategories.add(item);
                        }
                    }
                }

                XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(requireContext());
                List<String> apiCategoryOrder = xtreamDataManager != null
                        ? xtreamDataManager.getMovieCategoryOrder()
                        : null;
                if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
                    synchronized (roomMovieCategoryNames) {
                        if (!roomMovieCategoryNames.isEmpty()) {
                            apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                        }
                    }
                }

                if (isHydratingMovies && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                    for (String category : apiCategoryOrder) {
                        if (category == null || category.trim().isEmpty()) {
                            continue;
                        }
                        String key = category.trim().toLowerCase();
                        if (existingCategoryKeys.contains(key)) {
                            continue;
                        }
                        ContentItem item = new ContentItem();
                        item.setTitle(category);
                        item.setType("category");
                        if (isAdultCategory(category)) {
                            adultCategories.add(item);
                        } else {
                            regularCategories.add(item);
                        }
                        existingCategoryKeys.add(key);
                    }
                }

                listaCategorias.addAll(orderCategoriesByApiOrder(regularCategories, adultCategories, apiCategoryOrder));

                Map<String, Integer> categoryCounts = new HashMap<>();
                for (Map.Entry<String, List<ContentItem>> entry : filmesPorCategoria.entrySet()) {
                    String categoryKey = entry.getKey();
                    Integer count = resolveMovieCategoryDisplayCount(categoryKey, entry.getValue());
                    if (count != null) {
                        categoryCounts.put(categoryKey, count);
                    }
                }
                categoryCounts.put("Favoritos", favoritesCount);

                if (isHydratingMovies && apiCategoryOrder != null) {
                    for (String apiCategory : apiCategoryOrder) {
                        if (apiCategory == null || apiCategory.trim().isEmpty()) {
                            continue;
                        }
                        Integer count = resolveMovieCategoryDisplayCount(apiCategory, filmesPorCategoria.get(apiCategory));
                        if (count != null) {
                            categoryCounts.putIfAbsent(apiCategory, count);
                        }
                    }
                }

                if (adapterCategorias != null && recyclerViewCategorias != null) {
                    adapterCategorias.setCategoryCounts(categoryCounts);
                    adapterCategorias.setCategoryStatusLabels(buildMovieCategoryStatusLabels());
                    adapterCategorias.updateList(listaCategorias);

                    String categoryToLoad = categoriaSelecionada;
                    final String previousCategory = categoryToLoad;
                    if (previousCategory == null
                            || !listaCategorias.stream().anyMatch(item -> item != null && previousCategory.equals(item.getTitle()))) {
                        if (!listaCategorias.isEmpty()) {
                            categoryToLoad = listaCategorias.get(0).getTitle();
                        }
                    }

                    if (categoryToLoad != null && !categoryToLoad.isEmpty()) {
                        categoriaSelecionada = categoryToLoad;
                        adapterCategorias.setSelectedCategory(categoriaSelecionada);
                        mostrarFilmesDaCategoria(categoriaSelecionada);
                    }
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                finishCategoryTransition();
                recalcularContadores();
            });
        });
    }

    /**
     * Recalcula os contadores de todas as categorias sem recarregar filmes
     */
    private void recalcularContadores() {
        // Verificar se fragment ainda está anexado
        if (!isAdded()) {
            return;
        }
        
        // Executar cálculo de contadores em background thread
        Runnable calculateCountsRunnable = () -> {
            // Verificar novamente antes de processar (pode ter sido removido durante a espera)
            if (!isAdded()) {
                return;
            }
            
            // Preparar contadores por categoria
            Map<String, Integer> categoryCounts = new HashMap<>();
            
            // Calcular contagem para cada categoria existente em filmesPorCategoria
            // Usar snapshot da lista para evitar ConcurrentModificationException
            List<Map.Entry<String, List<ContentItem>>> categoriesSnapshot = new ArrayList<>(filmesPorCategoria.entrySet());
            for (Map.Entry<String, List<ContentItem>> entry : categoriesSnapshot) {
                String category = entry.getKey();
                // Ignorar "Todos" e "Recentes" pois são calculados separadamente
                if (!"Todos".equals(category) && !"Recentes".equals(category)) {
                    Integer count = resolveMovieCategoryDisplayCount(category, entry.getValue());
                    if (count != null) {
                        categoryCounts.put(category, count);
                    }
                }
            }

            if (!isHydratingMovies) {
                categoryCounts.put("Todos", getBestKnownMoviesTotalCount());
            }
            
            // Calcular contagem de favoritos
            Context ctx = getContext();
            // Criar cópia da lista para evitar ConcurrentModificationException durante a iteração
            List<ContentItem> todosFilmesSnapshot = todosFilmes != null ? new ArrayList<>(todosFilmes) : Collections.emptyList();
            if (ctx != null) {
                try {
                    Context appContext = ctx.getApplicationContext();
                    FavoritesManager favoritesManager = FavoritesManager.getInstance(appContext);
                    List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosFilmesSnapshot, "movie");
                    categoryCounts.put("Favoritos", favoritos.size());
                } catch (Exception e) {
                    Log.e("FilmesFragment", "Erro ao contar favoritos", e);
                    categoryCounts.put("Favoritos", 0);
                }
            }

            // Labels are built on the executor from a copy of the state map.
            Map<String, String> statusLabels = buildMovieCategoryStatusLabels();
            
            // Validar antes de atualizar UI
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }
            
            // Atualizar adapter na UI thread apenas se ainda estiver anexado
            activity.runOnUiThread(() -> {
                // Validação final antes de atualizar adapter
                if (isAdded() && adapterCategorias != null) {
                    adapterCategorias.setCategoryStatusLabels(statusLabels);
                    adapterCategorias.setCategoryCounts(categoryCounts);
                    Log.d("FilmesFragment", "✅ Contadores recalculados: " + categoryCounts.size() + " categorias");
                }
            });
        };
        
        // Executar cálculo em background thread
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // Runs on the executor when it is alive, otherwise on the caller's thread; the adapter
            // update always goes through runOnUiThread.
            backgroundExecutor.execute(calculateCountsRunnable);
        } else {
            // Fallback: executar na thread atual se executor não estiver disponível
            calculateCountsRunnable.run();
        }
    }

    private int getBestKnownMoviesTotalCount() {
        // The Room total wins; otherwise the in-memory list size. Example: Room unknown (0) and
        // one page of 30 loaded gives 30.
        if (knownDbTotalMovies > 0) {
            return knownDbTotalMovies;
        }
        return todosFilmes != null ? todosFilmes.size() : 0;
    }

    private String getMovieAccountSnapshot() {
        Context context = getContext();
        // Without a context the last snapshot is kept, so a reset during detach does not blank the
        // account.
        if (context == null) {
            return currentAccountKeySnapshot;
        }
        return resolveAccountKey(context.getApplicationContext());
    }

    private void resetMoviePaginationState(String categoryLabel, String categoryId, String search) {
        // Under the lock: the generation is bumped so in-flight pages are discarded (a page
        // requested at 4 is dropped once this makes it 5), offsets, seen keys and displayed items
        // are cleared, and the new query's snapshots are recorded.
        synchronized (loadMoreLock) {
            queryGeneration++;
            currentOffset = 0;
            currentPage = 0;
            loadedIds.clear();
            hasMoreItems = true;
            isLoadingPage = false;
            isLoadingMore = false;
            lastLoadTime = 0;
            displayedMovies.clear();
            selectedCategoryId = categoryId;
            currentSearch = search != null ? search.trim() : "";
            currentAccountKeySnapshot = getMovieAccountSnapshot();
            currentCategoryLabelSnapshot = categoryLabel;
            currentSearchSnapshot = currentSearch;
        }

        // Outside the lock: any posted grid update is dropped and the grid emptied, so nothing of
        // the old query stays visible.
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>());
        }
    }

    private boolean safeMovieStringEquals(String first, String second) {
        // Null-safe equality; two nulls are equal.
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    private boolean shouldDiscardMoviePaginationResult(long requestGeneration,
                                                       String accountId,
                                                       String categoryLabel,
                                                       String search) {
        // Results arriving after the view or activity is gone are discarded.
        if (!isAdded() || getView() == null || getActivity() == null || getActivity().isFinishing()) {
            return true;
        }
        synchronized (loadMoreLock) {
            // Any change of generation, account, category label or search since the request means
            // the page belongs to an older query.
            return requestGeneration != queryGeneration
                    || !safeMovieStringEquals(currentAccountKeySnapshot, accountId)
                    || !safeMovieStringEquals(currentCategoryLabelSnapshot, categoryLabel)
                    || !safeMovieStringEquals(currentSearchSnapshot, search);
        }
    }

    private void requestMoviePage() {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Without an account there is nothing to page.
        String accountKey = resolveAccountKey(appContext);
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }

        String requestedCategoryLabel;
        String requestedCategoryId;
        String requestedSearch;
        int requestedOffset;
        long requestedGeneration;
        synchronized (loadMoreLock) {
            // One page at a time; after a short page nothing more is requested.
            if (isLoadingPage || !hasMoreItems) {
                return;
            }
            isLoadingPage = true;
            isLoadingMore = true;
            // Values captured under the lock travel with the request and are compared again when
            // the result arrives.
            requestedCategoryLabel = currentCategoryLabelSnapshot != null
                    ? currentCategoryLabelSnapshot
                    : categoriaSelecionada;
            requestedCategoryId = selectedCategoryId;
            requestedSearch = currentSearch != null ? currentSearch : "";
            requestedOffset = currentOffset;
            requestedGeneration = queryGeneration;
            // The account snapshot is refreshed to the key used for this request, which is the key
            // the result is checked against.
            currentAccountKeySnapshot = accountKey;
        }

        int requestSize = PAGE_SIZE;
        logMoviePagination("PAGINATION_REQUEST",
                requestedCategoryId,
                requestedOffset,
                requestSize,
                -1,
                displayedMovies.size(),
                0L,
                requestedGeneration);

        executeInBackground(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            try {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) appContext;
                CatalogRepository repository = app.getCatalogRepository();
                if (repository == null) {
                    throw new IllegalStateException("CatalogRepository indisponível");
                }

                List<ContentItem> pageItems;
                if (requestedSearch != null && !requestedSearch.isEmpty()) {
                    if (requestedCategoryId != null && !requestedCategoryId.isEmpty()) {
                        pageItems = repository.searchPageByCategory(accountKey, "MOVIES", requestedCategoryId, requestedSearch, requestSize, requestedOffset);
                    } else {
                        pageItems = repository.searchPageByDomain(accountKey, "MOVIES", requestedSearch, requestSize, requestedOffset);
                    }
                } else {
                    if (requestedCategoryId != null && !requestedCategoryId.isEmpty()) {
                        pageItems = repository.itemsPageByCategory(accountKey, "MOVIES", requestedCategoryId, requestSize, requestedOffset);
                    } else {
                        pageItems = repository.itemsPageByDomain(accountKey, "MOVIES", requestSize, requestedOffset);
                    }
                }

                // A null result counts as an empty page, which ends paging because 0 is less than
                // 30.
                if (pageItems == null) {
                    pageItems = new ArrayList<>();
                }

                List<ContentItem> finalItems = pageItems;
                long elapsedMs = SystemClock.elapsedRealtime() - startedAt;
                Activity activity = getActivity();
                // Activity gone: only the busy flags are cleared so a later view can page again.
                if (activity == null || activity.isFinishing()) {
                    synchronized (loadMoreLock) {
                        isLoadingPage = false;
                        isLoadingMore = false;
                    }
                    return;
                }

                // The result is applied on the UI thread with the captured values.
                activity.runOnUiThread(new MoviePageResultTask(this, requestedGeneration, accountKey,
                        requestedCategoryLabel, requestedSearch, requestedCategoryId, requestedOffset, requestSize,
                        elapsedMs, finalItems));
            } catch (Exception e) {
                // On failure the busy flags are cleared and the transition ended, while
                // hasMoreItems stays true, so the next scroll check retries.
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        synchronized (loadMoreLock) {
                            isLoadingPage = false;
                            isLoadingMore = false;
                        }
                        logMoviePagination("PAGINATION_ERROR",
                                requestedCategoryId,
                                requestedOffset,
                                requestSize,
                                -1,
                                displayedMovies.size(),
                                SystemClock.elapsedRealtime() - startedAt,
                                requestedGeneration);
                        showPaginationLoading(false);
                        finishCategoryTransition();
                    });
                }
            }
        });
    }

    // UI-thread part of requestMoviePage, run through MoviePageResultTask.
    void onMoviePageResult(long requestedGeneration,
            String accountKey, String requestedCategoryLabel, String requestedSearch, String requestedCategoryId,
            int requestedOffset, int requestSize, long elapsedMs, List<ContentItem> finalItems) {
        // Raw row count, before filtering; the offset advances by this number.
        int returnedCount = finalItems.size();
        // Stale result: busy flags are cleared and the transition ended without touching the grid.
        if (shouldDiscardMoviePaginationResult(requestedGeneration, accountKey, requestedCategoryLabel, requestedSearch)) {
            synchronized (loadMoreLock) {
                isLoadingPage = false;
                isLoadingMore = false;
            }
            logMoviePagination("PAGINATION_DISCARDED",
                    requestedCategoryId,
                    requestedOffset,
                    requestSize,
                    returnedCount,
                    displayedMovies.size(),
                    elapsedMs,
                    requestedGeneration);
            finishCategoryTransition();
            return;
        }

        // Built on a copy, then swapped into displayedMovies in one step.
        List<ContentItem> nextDisplayed = new ArrayList<>(displayedMovies);
        for (ContentItem item : finalItems) {
            // Adult items stay only in the adult category that the PIN opened, not in its search.
            if (item == null || (isAdultContent(item) && !(requestedSearch.isEmpty() && isAdultCategory(requestedCategoryLabel)))) {
                continue;
            }
            // Duplicate stable keys across pages are skipped because loadedIds.add returns false
            // for a key already seen. An item with neither id nor title has no key and is skipped.
            String itemKey = buildStableItemKey(item);
            if (itemKey == null || !loadedIds.add(itemKey)) {
                continue;
            }
            nextDisplayed.add(item);
        }

        displayedMovies.clear();
        displayedMovies.addAll(nextDisplayed);

        synchronized (loadMoreLock) {
            // The offset counts returned rows, filtered or not. Example: offset 30 plus 30 rows
            // gives 60 and page 2; a page of 12 rows sets hasMoreItems false.
            currentOffset += returnedCount;
            currentPage = currentOffset / 30;
            hasMoreItems = returnedCount == requestSize;
            isLoadingPage = false;
            isLoadingMore = false;
        }

        if (requestedCategoryId == null || requestedCategoryId.isEmpty()) {
            todosFilmes.clear();
            todosFilmes.addAll(nextDisplayed);
        }

        // No items at all for this query shows the empty state; otherwise the grid is refreshed
        // through updateAdapterSafely, which also ends the transition.
        if (nextDisplayed.isEmpty()) {
            if (adapterFilmes != null) {
                adapterFilmes.updateList(new ArrayList<>());
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(View.GONE);
            }
            atualizarTopo();
            finishCategoryTransition();
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(View.VISIBLE);
            }
            updateAdapterSafely();
            atualizarTopo();
        }

        logMoviePagination("PAGINATION_RESULT",
                requestedCategoryId,
                requestedOffset,
                requestSize,
                returnedCount,
                displayedMovies.size(),
                elapsedMs,
                requestedGeneration);
    }
    
    /**
     * Atualiza o total de filmes conhecido no banco e recalcula os contadores.
     * Executado em background thread.
     */
    private void refreshCountersOnly(final Context appCtx) {
        // Does nothing once the executor is shut down. Reads only the domain total, then
        // recomputes counters on the UI thread.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) return;
        backgroundExecutor.execute(() -> {
            if (!isAdded()) return;
            try {
                final String accountKey = resolveAccountKey(appCtx);
                if (accountKey == null || accountKey.isEmpty()) {
                    return;
                }

                TvOnlinePlusApplication app = (TvOnlinePlusApplication) appCtx;
                CatalogRepository repository = app.getCatalogRepository();
                if (repository == null) return;

                knownDbTotalMovies = repository.domainItemsCount(accountKey, "MOVIES");

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    activity.runOnUiThread(() -> {
                        if (isAdded() && getActivity() != null) {
                            recalcularContadores();
                        }
                    });
                }
            } catch (Exception e) {
                Log.w("FilmesFragment", "refreshCountersOnly error: " + e.getMessage());
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden tab: lists disabled and unfocusable; shown again: enabled.
        setFragmentInteractionEnabled(!hidden);
        if (!hidden && getContext() != null) {
            // MOVIES becomes the active sync domain.
            CatalogSyncManager.setActiveDomain("MOVIES", getContext());
            // Grid already has items: they stay and any stale transition is cleared. Otherwise the
            // grid is emptied and the spinner held until new data arrives.
            boolean readyAndVisible = dataLoaded && adapterFilmes != null && adapterFilmes.getItemCount() > 0;
            if (readyAndVisible) {
                categoryTransitionInProgress = false;
                showLoading(false);
            } else {
                beginCategoryTransition();
                clearMovieGridForDomainSwitch();
            }
            // Reloads from Room in both cases.
            loadMoviesFromCache();
        }
    }

    private void clearMovieGridForDomainSwitch() {
        // Resets pagination like resetMoviePaginationState but without bumping queryGeneration, so
        // a page already in flight for the same query can still be applied.
        synchronized (loadMoreLock) {
            currentPage = 0;
            currentOffset = 0;
            isLoadingMore = false;
            isLoadingPage = false;
            hasMoreItems = true;
            lastLoadTime = 0L;
            loadedIds.clear();
            displayedMovies.clear();
        }
        if (recyclerViewFilmes != null && pendingUpdateRunnable != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>());
        }
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
    }
    
    private void mostrarFilmesDaCategoria(String categoria) {
        Log.d("CatSwitch-Filmes", "ENTER mostrarFilmesDaCategoria('" + categoria + "') — GRID");

        // Special chips go to their own methods and then apply a pending restart scroll.
        if ("Favoritos".equals(categoria)) {
            mostrarFavoritos();
            applyPendingRestoreScrollIfAny();
            return;
        }
        if ("Recentes".equals(categoria)) {
            mostrarRecentesFilmes();
            applyPendingRestoreScrollIfAny();
            return;
        }
        if ("Todos".equals(categoria)) {
            mostrarTodosFilmes();
            applyPendingRestoreScrollIfAny();
            return;
        }

        // Selecting the category already shown while idle does nothing, so repeated clicks do not
        // reload it.
        if (categoria != null && categoria.equals(categoriaSelecionada) && !displayedMovies.isEmpty()
                && adapterFilmes != null && adapterFilmes.getItemCount() > 0 && !isLoadingMore && !isLoadingPage
                && !categoryTransitionInProgress) {
            return;
        }

        // Drops a posted grid update from the previous category.
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        categoriaSelecionada = categoria;
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoria);
        }

        // Id from the normalized name; count from remembered state only, since no list is passed,
        // so roomCount is a positive known count, 0 for a confirmed-empty state, or null.
        String categoryId = resolveMovieCategoryId(categoria);
        Integer roomCount = resolveMovieCategoryDisplayCount(categoria, null);
        boolean dataReady = false;
        XtreamDataManager manager = getContext() != null ? XtreamDataManager.getInstance(getContext()) : null;
        if (manager != null) {
            dataReady = manager.isFullCatalogReady() || manager.isVodCatalogReady();
        }
        MigrationFlags.log("CATEGORY_CLICK domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " hydrated=" + isMovieCategoryHydrated(categoria, null)
                + " globalReady=" + dataReady);
        // For a count of 0 the state is recomputed without a confirmed fetch, which gives
        // LOADING_CATEGORY while a MOVIES sync runs and the category has no known count, and COLD
        // otherwise.
        if (roomCount != null && roomCount.intValue() == 0) {
            MigrationFlags.log("MOVIE_CATEGORY_ROOM_MISS categoryId=" + getMovieCategoryLogId(categoria)
                    + " roomCount=0"
                    + " hydrated=" + isMovieCategoryHydrated(categoria, null)
                    + " syncActive=" + CatalogSyncManager.isSyncingDomain("MOVIES")
                    + " categoryPending=" + isMovieCategoryPending(categoria, 0)
                    + " fetchConfirmed=false"
                    + " generation=" + queryGeneration
                    + " reason=room_count_zero_before_page");
            CategoryUiState state = resolveMovieCategoryState(categoria, 0, false);
            setMovieCategoryUiState(categoria, state, 0, false, "room_count_zero_before_page");
            syncMovieCategoryAdapterState();
            if (state == CategoryUiState.EMPTY_CONFIRMED) {
                synchronized (loadMoreLock) {
                    currentPage = 0;
                    currentOffset = 0;
                    displayedMovies.clear();
                    loadedIds.clear();
                    isLoadingMore = false;
                    isLoadingPage = false;
                    hasMoreItems = false;
                }
                if (adapterFilmes != null) {
                    adapterFilmes.updateList(new ArrayList<>());
                }
                atualizarTopo();
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.GONE);
                finishCategoryTransition();
                return;
            }
        }
        // No category id: an on-demand fetch is tried, and it shows its own loading UI when it
        // starts. If it does not start, the grid is emptied and the empty view shown only for a
        // confirmed-empty state.
        if (categoryId == null || categoryId.isEmpty()) {
            MigrationFlags.log("UI_FILMES_CATEGORY_EMPTY category=" + categoria
                    + " onDemandAttempt=true globalReady=" + dataReady);
            if (tryLoadCategoryMoviesOnDemand(categoria)) {
                return;
            }
            CategoryUiState emptyState = resolveMovieCategoryState(categoria, 0, false);
            setMovieCategoryUiState(categoria, emptyState, 0, false, "missing_category_id_after_ondemand_check");
            syncMovieCategoryAdapterState();
            synchronized (loadMoreLock) {
                currentPage = 0;
                displayedMovies.clear();
                isLoadingMore = false;
            }
            if (adapterFilmes != null) {
                adapterFilmes.updateList(new ArrayList<>());
            }
            showLoading(false);
            finishCategoryTransition();
            if (emptyView != null) {
                emptyView.setVisibility(emptyState == CategoryUiState.EMPTY_CONFIRMED ? View.VISIBLE : View.GONE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(emptyState == CategoryUiState.EMPTY_CONFIRMED ? View.GONE : View.VISIBLE);
            }
            return;
        }
        // A known positive count marks the category READY before the first page arrives; otherwise
        // the state is recomputed.
        setMovieCategoryUiState(categoria,
                roomCount != null && roomCount.intValue() > 0
                        ? CategoryUiState.READY
                        : resolveMovieCategoryState(categoria, 0, false),
                roomCount != null ? roomCount.intValue() : 0, false,
                roomCount != null && roomCount.intValue() > 0
                        ? "room_ready_before_page"
                        : "page_request_pending");
        syncMovieCategoryAdapterState();
        keepFocusOnSelectedCategory(categoria);

        // Se há busca, aplicar filtro
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            filtrarFilmes(queryBusca);
        } else {
            queryBusca = "";
            currentSearch = "";
            resetMoviePaginationState(categoria, categoryId, "");
            requestMoviePage();
            applyPendingRestoreScrollIfAny();
        }
        
        // Header and visibility are updated at once; onMoviePageResult may show the empty view
        // later.
        atualizarTopo();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
    }
    
    private void mostrarRecentesFilmes() {
        categoriaSelecionada = "Recentes";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Recentes");
        }

        // Built from watch history and in-memory movies with no paging (hasMoreItems false); the
        // list also replaces the Recentes map entry.
        recentesFilmes = buildRecentMoviesList();
        filmesPorCategoria.put("Recentes", recentesFilmes);

        synchronized (loadMoreLock) {
            currentPage = 0;
            currentOffset = 0;
            displayedMovies.clear();
            displayedMovies.addAll(recentesFilmes);
            loadedIds.clear();
            isLoadingMore = false;
            isLoadingPage = false;
            hasMoreItems = false;
            lastLoadTime = 0;
        }

        if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>(displayedMovies));
        }

        atualizarTopo();

        if (emptyView != null) {
            emptyView.setVisibility(recentesFilmes.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setVisibility(recentesFilmes.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private List<ContentItem> buildRecentMoviesList() {
        List<ContentItem> recentes = new ArrayList<>();
        // An empty list, not null, when there is no context or nothing loaded.
        if (getContext() == null || todosFilmes == null || todosFilmes.isEmpty()) {
            return recentes;
        }

        // Index of in-memory non-adult movies by trimmed id; a later duplicate id replaces the
        // earlier one.
        Map<String, ContentItem> filmById = new HashMap<>();
        for (ContentItem movie : todosFilmes) {
            if (movie == null || isAdultContent(movie) || movie.getId() == null || movie.getId().trim().isEmpty()) {
                continue;
            }
            filmById.put(movie.getId().trim(), movie);
        }

        WatchProgressManager progressManager = WatchProgressManager.getInstance(requireContext());
        // History is walked in the order WatchProgressManager returns it, stopping at 30 matches.
        for (WatchProgress progress : progressManager.getRecentWatchHistory(180, false)) {
            if (progress == null) continue;
            // Type filter on the lower-cased type: anything mentioning series, episodes, live or
            // channels is skipped; otherwise the type must mention movie, vod, kids or filme, or
            // be empty. Examples: vod_movie and an empty type pass, series_episode and live_tv are
            // skipped.
            String type = progress.getContentType() != null ? progress.getContentType().toLowerCase(Locale.ROOT) : "";
            if (type.contains("series_episode") || type.contains("episode") || type.contains("série")
                    || type.contains("serie") || type.contains("series") || type.contains("live") || type.contains("channel")) {
                continue;
            }
            if (!type.contains("movie") && !type.contains("vod") && !type.contains("kids") && !type.contains("filme") && !type.isEmpty()) {
                continue;
            }
            String contentId = progress.getContentId();
            if (contentId == null || contentId.trim().isEmpty()) continue;
            ContentItem movie = filmById.get(contentId.trim());
            if (movie != null && !recentes.contains(movie)) {
                recentes.add(movie);
            }
            if (recentes.size() >= 30) {
                break;
            }
        }

        return recentes;
    }

    private String normalizeCategoryLookupKey(String rawCategory) {
        if (rawCategory == null) return "";
        // Display name lower-cased in the root locale, accents removed by NFD decomposition and
        // removal of combining marks, then each run of other characters replaced by one space. For
        // a name displayName returns unchanged, Ação & Aventura becomes acao aventura.
        String normalized = CategoryGroupParser.displayName(rawCategory).trim().toLowerCase(Locale.ROOT);
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^a-z0-9]+", " ").trim();
    }

    private String normalizeCategoryExactKey(String rawCategory) {
        if (rawCategory == null) return "";
        // Like the lookup key but punctuation is kept: only whitespace runs collapse and spaces
        // around + are removed, so Filmes 18 + becomes filmes 18+. A normalization failure keeps
        // the lower-cased name.
        String normalized = CategoryGroupParser.displayName(rawCategory).trim().toLowerCase(Locale.ROOT);
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignore) {}
        return normalized.replaceAll("\\s+", " ").replaceAll("\\s*\\+\\s*", "+").trim();
    }

    private String getMovieCategoryUiKey(String categoria) {
        // State maps are keyed by the trimmed title, so titles that differ only in outer spaces
        // share one state.
        return categoria != null ? categoria.trim() : "";
    }

    private String getMovieCategoryLogId(String categoria) {
        // Logs use the category id when one resolves, otherwise the trimmed title.
        String categoryId = resolveMovieCategoryId(categoria);
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            return categoryId.trim();
        }
        return getMovieCategoryUiKey(categoria);
    }

    private boolean isMovieCategoryHydrated(String categoria, List<ContentItem> localItems) {
        // Hydrated means local items exist or a positive count was remembered.
        if (localItems != null && !localItems.isEmpty()) return true;
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
        return knownCount != null && knownCount > 0;
    }

    private boolean isMovieCategoryPending(String categoria, int roomCount) {
        // Pending only while a MOVIES sync runs and the category has neither items nor a known
        // count.
        if (!CatalogSyncManager.isSyncingDomain("MOVIES")) {
            return false;
        }
        if (roomCount > 0) {
            return false;
        }
        return !isMovieCategoryHydrated(categoria, null);
    }

    private CategoryUiState resolveMovieCategoryState(String categoria, int roomCount, boolean fetchConfirmedSuccessZero) {
        // Checks in order: items, confirmed-empty fetch, pending sync. Example: no items, no
        // confirmed fetch and a running MOVIES sync without a known count give LOADING_CATEGORY;
        // the same without a sync gives COLD.
        if (roomCount > 0) {
            return CategoryUiState.READY;
        }
        if (fetchConfirmedSuccessZero) {
            return CategoryUiState.EMPTY_CONFIRMED;
        }
        if (isMovieCategoryPending(categoria, roomCount)) {
            return CategoryUiState.LOADING_CATEGORY;
        }
        return CategoryUiState.COLD;
    }

    private String getMovieCategoryRenderState(String categoria, List<ContentItem> localItems) {
        // Local items win; otherwise the stored state, with COLD as the default.
        if (localItems != null && !localItems.isEmpty()) {
            return CategoryUiState.READY.name();
        }
        CategoryUiState state = movieCategoryUiStates.get(getMovieCategoryUiKey(categoria));
        return (state != null ? state : CategoryUiState.COLD).name();
    }

    private void setMovieCategoryUiState(String categoria, CategoryUiState state) {
        // Uses the remembered count and treats EMPTY_CONFIRMED as a confirmed fetch; the other
        // states log as unconfirmed.
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
        setMovieCategoryUiState(categoria, state,
                knownCount != null ? knownCount.intValue() : 0,
                state == CategoryUiState.EMPTY_CONFIRMED,
                "state_update");
    }

    private void setMovieCategoryUiState(String categoria, CategoryUiState state,
                                         int roomCount, boolean fetchConfirmed, String reason) {
        String key = getMovieCategoryUiKey(categoria);
        // Blank titles are ignored. The state is stored first; everything after only builds log
        // lines.
        if (key.isEmpty()) return;
        movieCategoryUiStates.put(key, state);
        boolean hydrated = isMovieCategoryHydrated(categoria, null);
        boolean syncActive = CatalogSyncManager.isSyncingDomain("MOVIES");
        boolean categoryPending = isMovieCategoryPending(categoria, roomCount);
        String event;
        // ERROR has no event name of its own and logs as MOVIE_CATEGORY_STATE.
        switch (state) {
            case LOADING_CATEGORY:
                event = "MOVIE_CATEGORY_LOADING";
                break;
            case EMPTY_CONFIRMED:
                event = "MOVIE_CATEGORY_EMPTY_CONFIRMED";
                break;
            case READY:
                event = "MOVIE_CATEGORY_READY";
                break;
            case COLD:
                event = "MOVIE_CATEGORY_COLD";
                break;
            default:
                event = "MOVIE_CATEGORY_STATE";
                break;
        }
        MigrationFlags.log(event
                + " categoryId=" + getMovieCategoryLogId(categoria)
                + " roomCount=" + Math.max(0, roomCount)
                + " hydrated=" + hydrated
                + " syncActive=" + syncActive
                + " categoryPending=" + categoryPending
                + " fetchConfirmed=" + fetchConfirmed
                + " generation=" + queryGeneration
                + " reason=" + reason);
        MigrationFlags.log("CATEGORY_UI_STATE"
                + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " state=" + state.name());
    }

    private void rememberMovieCategoryCount(String categoria, int count) {
        String key = getMovieCategoryUiKey(categoria);
        // Negative counts and blank titles are ignored, while zero is stored; a log line is
        // written only when the value changes.
        if (key.isEmpty() || count < 0) return;
        Integer previous = movieCategoryLastKnownCounts.get(key);
        movieCategoryLastKnownCounts.put(key, count);
        if (previous == null || previous.intValue() != count) {
            MigrationFlags.log("CATEGORY_COUNTER_UPDATED"
                    + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                    + " count=" + count);
        }
    }

    private Integer resolveMovieCategoryDisplayCount(String categoria, List<ContentItem> localItems) {
        // Badge count, or null for no badge.
        if (categoria == null || categoria.trim().isEmpty()) return null;
        // A non-empty local list wins and is remembered. Placeholder lists are empty, so they fall
        // through to the stored values.
        if (localItems != null && !localItems.isEmpty()) {
            rememberMovieCategoryCount(categoria, localItems.size());
            return localItems.size();
        }
        CategoryUiState state = movieCategoryUiStates.get(getMovieCategoryUiKey(categoria));
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
        // Confirmed empty shows 0 and a positive remembered count shows that count. Example: an
        // empty placeholder list with a remembered count of 120 shows 120; no state and no count
        // give null.
        if (state == CategoryUiState.EMPTY_CONFIRMED) {
            return 0;
        }
        if (knownCount != null && knownCount > 0) {
            return knownCount;
        }
        return null;
    }

    private Map<String, String> buildMovieCategoryStatusLabels() {
        Map<String, String> labels = new HashMap<>();
        // The synchronized map is copied so it can be iterated without holding its lock. Only
        // categories in LOADING_CATEGORY get a label, and that label is an empty string.
        Map<String, CategoryUiState> states = new HashMap<>(movieCategoryUiStates);
        for (Map.Entry<String, CategoryUiState> entry : states.entrySet()) {
            CategoryUiState state = entry.getValue();
            if (state == CategoryUiState.LOADING_CATEGORY) {
                labels.put(entry.getKey(), "");
            }
        }
        return labels;
    }

    private void syncMovieCategoryAdapterState() {
        if (adapterCategorias != null) {
            adapterCategorias.setCategoryStatusLabels(buildMovieCategoryStatusLabels());
        }
    }

    private void startMovieCategoryHydrationUi(String categoria, String source) {
        // Marks the category as loading, keeps focus on its chip, drops a posted grid update,
        // clears the grid and shows the spinner, so the screen waits for the fetch with an empty
        // grid.
        setMovieCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY, 0, false, source);
        MigrationFlags.log("CATEGORY_HYDRATION_START"
                + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " source=" + source);
        keepFocusOnSelectedCategory(categoria);
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        synchronized (loadMoreLock) {
            currentPage = 0;
            displayedMovies.clear();
            isLoadingMore = false;
            lastLoadTime = 0;
        }
        if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>());
        }
        showLoading(true);
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
        syncMovieCategoryAdapterState();
        recalcularContadores();
    }

    private void finishMovieCategoryHydrationUi(String categoria, int itemCount, String source) {
        // The count is remembered first so the state below sees it. Zero means the fetch succeeded
        // with no items and gives EMPTY_CONFIRMED; a positive count gives READY. The count passed
        // in is the raw fetched size.
        rememberMovieCategoryCount(categoria, Math.max(0, itemCount));
        setMovieCategoryUiState(categoria, resolveMovieCategoryState(categoria, Math.max(0, itemCount), itemCount == 0), Math.max(0, itemCount), itemCount == 0,
                itemCount == 0 ? "successful_zero_items_response" : source);
        MigrationFlags.log("CATEGORY_HYDRATION_END"
                + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " items=" + Math.max(0, itemCount)
                + " source=" + source);
        syncMovieCategoryAdapterState();
        recalcularContadores();
    }

    private static final String TAG = "FilmesFragment";

    private static final String XTREAM_PREFS_NAME = "XtreamDataCache";
    private static final String PREF_LAST_SUCCESS_MOVIES_COUNT = "last_movies_count";
    /**
     * Thresholds used by shouldCompleteCategoryOnDemand. The total counts as complete at max(120,
     * 95 % of the last successful count): with 1000 persisted movies that is 950. A category with
     * 12 or more items counts as meaningful, and a total of 500 or more counts as large.
     */
    private static final int ON_DEMAND_TOTAL_SUFFICIENCY_MIN_MOVIES = 120;
    private static final float ON_DEMAND_TOTAL_SUFFICIENCY_RATIO_MOVIES = 0.95f;
    private static final int ON_DEMAND_LOCAL_SUFFICIENCY_MIN_MOVIES = 12;
    private static final int ON_DEMAND_GLOBAL_LARGE_TOTAL_MIN_MOVIES = 500;

    private void failMovieCategoryHydrationUi(String categoria, String source) {
        // ERROR state through the short overload, logged as unconfirmed.
        setMovieCategoryUiState(categoria, CategoryUiState.ERROR);
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " items=0 source=" + source + "_error");
        syncMovieCategoryAdapterState();
    }

    private String buildMoviePendingKey(String accountKey, String categoryId) {
        // null parts become none. Example: account acc and category 17 give acc|17.
        String safeAccount = accountKey == null ? "none" : accountKey;
        String safeCategory = categoryId == null ? "none" : categoryId;
        return safeAccount + "|" + safeCategory;
    }

    private void clearPendingMovieOnDemandForAccount(String accountKey, String keepKey) {
        // A blank account clears every pending entry. Otherwise entries of that account are
        // removed except keepKey, so after a deferral each account has at most one pending
        // category.
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingMovieOnDemandCategoryNames.clear();
            return;
        }
        String accountPrefix = accountKey + "|";
        for (String pendingKey : new ArrayList<>(pendingMovieOnDemandCategoryNames.keySet())) {
            if (pendingKey != null && pendingKey.startsWith(accountPrefix)
                    && (keepKey == null || !keepKey.equals(pendingKey))) {
                pendingMovieOnDemandCategoryNames.remove(pendingKey);
            }
        }
    }

    private void releaseMovieCooldownInteractiveGateIfHeld(String reason) {
        // Flags are cleared before any release, so a second call finds nothing held and cannot
        // release the same gate again.
        if (!movieCooldownInteractiveGateHeld || getContext() == null) {
            movieCooldownInteractiveGateHeld = false;
            movieCooldownInteractiveGateAccountKey = null;
            return;
        }
        String accountKey = movieCooldownInteractiveGateAccountKey;
        movieCooldownInteractiveGateHeld = false;
        movieCooldownInteractiveGateAccountKey = null;
        // The release goes to the account the gate was acquired for, not to the current one.
        if (accountKey != null && !accountKey.trim().isEmpty()) {
            CatalogSyncManager.releaseInteractiveCatalogGate(
                    requireContext().getApplicationContext(), accountKey, reason);
        }
    }

    private void clearPendingMovieOnDemandState(String reason) {
        // Pending deferrals are forgotten and the gate released; runs on pause and when the view
        // is destroyed.
        pendingMovieOnDemandCategoryNames.clear();
        releaseMovieCooldownInteractiveGateIfHeld(reason);
    }

    private void markMovieCategoryDeferredUi(String categoria,
            XtreamCodesService.CatalogRateLimitStatus status,
            String source,
            String reason) {
        // A deferred category shows as loading; the spinner and grid change only when it is the
        // selected category.
        setMovieCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY, 0, false, "deferred_rate_limit");
        MigrationFlags.log("CATEGORY_REQUEST_DEFERRED domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " source=" + source
                + " reason=" + reason
                + " generation=" + queryGeneration);
        syncMovieCategoryAdapterState();
        if (categoria.equals(categoriaSelecionada)) {
            showLoading(true);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean deferMovieOnDemandDuringCooldown(String categoria,
            String categoryId,
            XtreamCodesService service,
            XtreamCodesService.CatalogRateLimitStatus status,
            String source,
            String reason) {
        Context context = getContext();
        // Returns false without a context or account, in which case nothing was deferred.
        if (context == null) {
            return false;
        }

        Context appContext = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appContext);
        if (accountKey == null || accountKey.isEmpty()) {
            return false;
        }

        // Only the newest deferred category per account is kept.
        String pendingKey = buildMoviePendingKey(accountKey, categoryId);
        clearPendingMovieOnDemandForAccount(accountKey, pendingKey);
        pendingMovieOnDemandCategoryNames.put(pendingKey, categoria);
        // The gate is acquired once per account. When it is held for another account, a gate is
        // acquired for this one and the stored key replaced.
        if (!movieCooldownInteractiveGateHeld
                || !accountKey.equals(movieCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(
                    appContext,
                    accountKey,
                    "movie_on_demand_rate_limit_pending");
            movieCooldownInteractiveGateHeld = true;
            movieCooldownInteractiveGateAccountKey = accountKey;
        }
        markMovieCategoryDeferredUi(categoria, status, source, reason);
        return true;
    }

    private void handleMovieRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        // Only releases for the current account matter.
        String rateLimitAccount = intent.getStringExtra("catalog_rate_limit_account");
        String currentAccountKey = resolveAccountKey(requireContext().getApplicationContext());
        if (rateLimitAccount == null || !rateLimitAccount.equals(currentAccountKey)) {
            return;
        }

        // Only the selected category is resumed; without a resolvable id, or without a pending
        // entry for it, the gate is simply released.
        String selectedCategory = categoriaSelecionada;
        String categoryId = resolveMovieCategoryId(selectedCategory);
        if (selectedCategory == null || categoryId == null) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_no_category");
            return;
        }

        String pendingKey = buildMoviePendingKey(rateLimitAccount, categoryId);
        if (!pendingMovieOnDemandCategoryNames.containsKey(pendingKey)) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_no_pending");
            return;
        }

        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = dataManager != null ? dataManager.getXtreamService() : null;
        if (service == null) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_service_missing");
            return;
        }

        XtreamCodesService.CatalogRateLimitStatus status = service.getCatalogGlobalRateLimitStatus();
        // The limit is still active: the pending entry and the gate are kept until the next
        // release.
        if (status.active) {
            return;
        }

        MigrationFlags.log("INTERACTIVE_CATEGORY_RESUMED domain=MOVIES categoryId="
                + getMovieCategoryLogId(selectedCategory)
                + " source=broadcast reason=cooldown_released generation=" + queryGeneration);
        // Items arrived meanwhile: they are shown instead of fetched. displayedMovies is cleared
        // so mostrarFilmesDaCategoria does not return early as a repeated selection.
        List<ContentItem> cachedItems = filmesPorCategoria.get(selectedCategory);
        if (cachedItems != null && !cachedItems.isEmpty()) {
            pendingMovieOnDemandCategoryNames.remove(pendingKey);
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_room_ready");
            showLoading(false);
            if (selectedCategory.equals(categoriaSelecionada)) {
                synchronized (loadMoreLock) {
                    displayedMovies.clear();
                    isLoadingMore = false;
                }
                mostrarFilmesDaCategoria(selectedCategory);
            }
            return;
        }
        // Otherwise the category is fetched now; if the fetch is refused, for example by the 2.5 s
        // throttle, the pending entry is dropped and the gate released.
        if (!tryLoadCategoryMoviesOnDemand(selectedCategory)) {
            pendingMovieOnDemandCategoryNames.remove(pendingKey);
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_noop");
        }
    }

    private void warmMovieCategoryIdMap(XtreamCodesService service) {
        if (service == null)
            return;
        // Asynchronous: entries are added when the callback arrives, overwriting existing ones by
        // key, and the map is never cleared here.
        service.getMovieCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                synchronized (movieCategoryIdsByName) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || category.name == null || category.id == null) {
                            continue;
                        }
                        String key = normalizeCategoryLookupKey(category.name);
                        if (!key.isEmpty()) {
                            movieCategoryIdsByName.put(key, category.id);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "N\u00e3o foi poss\u00edvel mapear category_id de filmes: " + error);
            }
        });
    }

    private String resolveMovieCategoryId(String categoryTitle) {
        // Blank titles resolve to null.
        String lookupKey = normalizeCategoryLookupKey(categoryTitle);
        if (lookupKey.isEmpty()) {
            return null;
        }
        String mappedId = movieCategoryIdsByName.get(lookupKey);
        if (mappedId != null && !mappedId.trim().isEmpty()) {
            return mappedId;
        }
        // No exact key: a copy is scanned for keys where one ends with the other, returning the
        // first found in HashMap order. Example: lookup acao matches key filmes acao.
        for (Map.Entry<String, String> entry : new HashMap<>(movieCategoryIdsByName).entrySet()) {
            String key = entry.getKey();
            if (key != null && !key.isEmpty()
                    && (lookupKey.equals(key) || lookupKey.endsWith(key) || key.endsWith(lookupKey))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoria, List<ContentItem> localItems) {
        if (categoria == null || categoria.trim().isEmpty()) {
            return false;
        }
        if ("Todos".equals(categoria) || "Favoritos".equals(categoria)) {
            return false;
        }
        // During a MOVIES sync, a category the background already synced is skipped once it has 24
        // local items.
        if (CatalogSyncManager.isSyncingDomain("MOVIES")) {
            String catId = resolveMovieCategoryId(categoria);
            if (catId != null && CatalogSyncManager.isCategorySyncedByBackground("MOVIES", catId)) {
                int localCount = (localItems != null) ? localItems.size() : 0;
                int MIN_READY = 24;
                if (localCount >= MIN_READY) {
                    Log.d(TAG, "\ud83d\udd04 On-demand suppressed for '" + categoria + "' (already synced by background, local=" + localCount + " >= MIN_READY=" + MIN_READY + ")");
                    return false;
                }
                Log.d(TAG, "\ud83d\udce5 shouldComplete: synced by background but local incomplete for '" + categoria + "' (local=" + localCount + ") \u2014 allowing on-demand");
            }
        }
        // With local items, the decision weighs how complete the global catalog looks:
        // moviesLoadCompleted is true for the ERROR and LOADING states, and the global baseline is
        // the last successful count stored in prefs.
        if (localItems != null && !localItems.isEmpty()) {
            Context context = getContext();
            XtreamDataManager dataManager = context != null ? XtreamDataManager.getInstance(context) : null;
            XtreamDataManager.LoadState moviesState = dataManager != null ? dataManager.getMoviesState()
                    : XtreamDataManager.LoadState.IDLE;
            boolean fullCatalogReady = moviesState == XtreamDataManager.LoadState.READY;
            boolean moviesLoadCompleted = moviesState == XtreamDataManager.LoadState.ERROR
                    || moviesState == XtreamDataManager.LoadState.LOADING;
            boolean moviesFullCatalogReady = dataManager != null && dataManager.isFullCatalogReady();
            int persistedMoviesCount = 0;
            if (context != null) {
                try {
                    persistedMoviesCount = context
                            .getSharedPreferences(XTREAM_PREFS_NAME, Context.MODE_PRIVATE)
                            .getInt(PREF_LAST_SUCCESS_MOVIES_COUNT, 0);
                } catch (Exception ignored) {
                }
            }
            int totalMovies = todosFilmes != null ? todosFilmes.size() : 0;
            int categoryItemsCount = localItems.size();
            boolean hasPersistedGlobalBaseline = persistedMoviesCount > 0;
            // Example: 960 movies in memory with 1000 persisted passes, since 960 ≥ max(120, 950);
            // 900 does not.
            boolean totalIsFullyReady = totalMovies > 0
                    && hasPersistedGlobalBaseline
                    && totalMovies >= Math.max(
                            ON_DEMAND_TOTAL_SUFFICIENCY_MIN_MOVIES,
                            (int) (persistedMoviesCount * ON_DEMAND_TOTAL_SUFFICIENCY_RATIO_MOVIES));

            String catId = resolveMovieCategoryId(categoria);
            boolean isCategoryInFlight = catId != null && movieCategoryFetchInFlight.contains(catId);
            boolean isCategoryCompleted = catId != null && movieCategoryFetchCompleted.contains(catId);
            boolean globalTotalLooksLarge = totalMovies >= ON_DEMAND_GLOBAL_LARGE_TOTAL_MIN_MOVIES;
            boolean categoryHasMeaningfulItems = categoryItemsCount >= ON_DEMAND_LOCAL_SUFFICIENCY_MIN_MOVIES;
            // Local sufficiency needs at least 12 items plus some sign the catalog is complete: a
            // persisted baseline, 500 or more movies, or the full catalog flag.
            boolean localSufficiency = categoryHasMeaningfulItems
                    && (hasPersistedGlobalBaseline || globalTotalLooksLarge || moviesFullCatalogReady);

            // Poucos itens locais e catálogo global incerto: força a busca sob demanda.
            if (!isHydratingMovies && !isCategoryInFlight && !isCategoryCompleted && !localSufficiency
                    && (moviesLoadCompleted
                            || (!moviesFullCatalogReady && !globalTotalLooksLarge)
                            || (!hasPersistedGlobalBaseline && !globalTotalLooksLarge))) {
                Log.w(TAG, "\u26a0\ufe0f For\u00e7ando on-demand para '" + categoria + "' (fullCatalogReady=" + moviesFullCatalogReady
                        + ", state=" + moviesState + ", total=" + totalMovies
                        + ", persisted=" + persistedMoviesCount + ")");
                return true;
            }

            // Skipped when the baseline looks complete, the total is ready, the category is
            // sufficient, or a fetch for it is done or running; while hydrating this shortcut is
            // not taken.
            boolean completeLocalBaseline = fullCatalogReady && (globalTotalLooksLarge || moviesFullCatalogReady || hasPersistedGlobalBaseline);
            if (!isHydratingMovies && (completeLocalBaseline || totalIsFullyReady || localSufficiency || isCategoryCompleted || isCategoryInFlight)) {
                Log.d(TAG, "\u2705 Skip on-demand para '" + categoria + "' (dados locais suficientes, total="
                        + totalMovies + ", persisted=" + persistedMoviesCount + ")");
                return false;
            }
        }

        Context context = getContext();
        // Without a decision above, a fetch happens only when strict on-demand is on or hydration
        // runs, the id resolves, no fetch runs for it under strict rendering, and none has
        // completed for it.
        boolean strictRenderingEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(context);
        boolean strictOnDemandEnabled = MigrationFlags.isStrictCategoryOnDemandEnabled(context) || isHydratingMovies;
        if (!strictOnDemandEnabled) {
            return false;
        }
        String categoryId = resolveMovieCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return false;
        }
        if (strictRenderingEnabled && movieCategoryFetchInFlight.contains(categoryId)) {
            return false;
        }
        return !movieCategoryFetchCompleted.contains(categoryId);
    }

    private void mergeOnDemandMovies(String requestedCategory, List<ContentItem> fetchedItems) {
        // Fetched items are first restricted to the requested category.
        String categoryId = resolveMovieCategoryId(requestedCategory);
        List<ContentItem> trustedItems = filterFetchedMoviesForRequestedCategory(
                requestedCategory, categoryId, fetchedItems);

        // Mantém a lista local quando ela tem mais itens que a recebida.
        List<ContentItem> existingItems = filmesPorCategoria.get(requestedCategory);
        // The larger list wins. When the local list is kept, the merge below walks that local
        // list, not the fetched items.
        if (existingItems != null && existingItems.size() > trustedItems.size()) {
            trustedItems = existingItems;
        }
        filmesPorCategoria.put(requestedCategory, trustedItems);

        // Nothing to merge; the category now maps to an empty list.
        if (trustedItems.isEmpty()) {
            return;
        }

        Map<String, ContentItem> byId = new HashMap<>();
        for (ContentItem movie : todosFilmes) {
            if (movie != null && movie.getId() != null) {
                byId.put(movie.getId(), movie);
            }
        }

        for (ContentItem movie : trustedItems) {
            if (movie == null || isAdultContent(movie)) {
                continue;
            }
            String movieId = movie.getId();
            if (movieId == null) {
                todosFilmes.add(movie);
                continue;
            }

            ContentItem existing = byId.get(movieId);
            if (existing == null) {
                todosFilmes.add(movie);
                byId.put(movieId, movie);
            } else {
                boolean beforeHasPoster = hasAnyPoster(existing);
                enrichMovieItem(existing, movie);
                Log.d(TAG, "FAVORITES_IMAGE_MERGE domain=movie id=" + movieId
                        + " source=ondemand beforeHasPoster=" + beforeHasPoster
                        + " afterHasPoster=" + hasAnyPoster(existing));
            }
        }

        filmesPorCategoria.put("Todos", todosFilmes);
        todosFilmesCacheado = true;
    }

    private List<ContentItem> filterFetchedMoviesForRequestedCategory(String requestedCategory,
            String requestedCategoryId, List<ContentItem> fetchedItems) {
        // Returns a new list, empty when nothing was fetched.
        if (fetchedItems == null || fetchedItems.isEmpty()) {
            return new ArrayList<>();
        }

        String requestedExactKey = normalizeCategoryExactKey(requestedCategory);
        String requestedLookupKey = normalizeCategoryLookupKey(requestedCategory);
        String requestedId = requestedCategoryId != null ? requestedCategoryId.trim() : "";
        List<ContentItem> matched = new ArrayList<>();

        for (ContentItem item : fetchedItems) {
            if (item == null)
                continue;
            String group = item.getGroup();
            // Items without a group are kept only when the request had an id.
            if (group == null || group.trim().isEmpty()) {
                if (!requestedId.isEmpty()) {
                    matched.add(item);
                }
                continue;
            }
            String trimmedGroup = group.trim();
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(trimmedGroup);
            // An item matches by id (the parsed id or the raw group) or by name, compared under
            // both normalizations.
            boolean idMatches = !requestedId.isEmpty()
                    && (requestedId.equals(parsed.id) || requestedId.equals(trimmedGroup));
            boolean nameMatches = (!requestedExactKey.isEmpty() && requestedExactKey.equals(normalizeCategoryExactKey(parsed.name)))
                    || (!requestedLookupKey.isEmpty()
                            && requestedLookupKey.equals(normalizeCategoryLookupKey(parsed.name)));
            if (idMatches || nameMatches) {
                matched.add(item);
            }
        }

        // Nothing matched but the id is known: all fetched items are trusted and their group
        // rewritten in place to the canonical form for this id and name, which changes the
        // caller's item objects.
        if (matched.isEmpty() && !requestedId.isEmpty()) {
            String canonicalRequestedGroup = CategoryGroupParser.toCanonical(requestedId, requestedCategory);
            for (ContentItem item : fetchedItems) {
                if (item == null)
                    continue;
                item.setGroup(canonicalRequestedGroup);
            }
            MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=MOVIES categoryId=" + requestedId
                    + " fetchedItems=" + fetchedItems.size()
                    + " reason=no_category_match_after_parse");
            return new ArrayList<>(fetchedItems);
        }
        return matched;
    }

    private void enrichMovieItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) {
            return;
        }

        // Only blank fields of target are filled from source; non-blank values in target are kept.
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

    private boolean hasAnyPoster(ContentItem item) {
        if (item == null)
            return false;
        // Any of the four image fields being non-blank counts, whatever its content.
        return !isBlank(item.getServerPosterUrl()) ||
                !isBlank(item.getPosterUrl()) ||
                !isBlank(item.getBackdropUrl()) ||
                !isBlank(item.getLogo());
    }

    private boolean hasUsableArtwork(ContentItem item) {
        if (item == null) {
            return false;
        }
        return isUsableArtworkUrl(item.getServerPosterUrl())
                || isUsableArtworkUrl(item.getPosterUrl())
                || isUsableArtworkUrl(item.getBackdropUrl())
                || isUsableArtworkUrl(item.getLogo());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private boolean isUsableArtworkUrl(String value) {
        if (isBlank(value)) {
            return false;
        }
        // Usable means an http or https URL that is not a via.placeholder.com URL; any URL
        // containing the text null anywhere, in any case, counts as unusable.
        String trimmed = value.trim().toLowerCase();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return false;
        }
        return !trimmed.contains("via.placeholder.com") && !trimmed.contains("null");
    }

    private void enrichFavoritesArtwork(List<ContentItem> favoritos, List<ContentItem> allMovies) {
        if (favoritos == null || favoritos.isEmpty() || allMovies == null || allMovies.isEmpty()) {
            return;
        }

        Map<String, ContentItem> byId = new HashMap<>();
        // Per id the first candidate is kept, and replaced only by a later one with usable artwork
        // when the kept one has none.
        for (ContentItem candidate : allMovies) {
            if (candidate == null || candidate.getId() == null) {
                continue;
            }
            ContentItem existing = byId.get(candidate.getId());
            if (existing == null || (!hasUsableArtwork(existing) && hasUsableArtwork(candidate))) {
                byId.put(candidate.getId(), candidate);
            }
        }

        // Each favorite with a matching id gains the missing fields of that candidate.
        for (ContentItem favorito : favoritos) {
            if (favorito == null || favorito.getId() == null) {
                continue;
            }
            ContentItem source = byId.get(favorito.getId());
            if (source == null) {
                continue;
            }
            boolean beforeHasArtwork = hasUsableArtwork(favorito);
            enrichMovieItem(favorito, source);
            boolean afterHasArtwork = hasUsableArtwork(favorito);
            Log.d(TAG, "FAVORITE_ARTWORK_RESOLVE domain=movie id=" + favorito.getId()
                    + " before=" + beforeHasArtwork
                    + " after=" + afterHasArtwork);
        }
    }


    private boolean tryLoadCategoryMoviesOnDemand(String categoria) {
        // Returns true when a fetch was sent or deferred; false leaves the caller to show its own
        // empty path.
        if (!isAdded() || categoria == null || categoria.trim().isEmpty()) {
            return false;
        }
        // During a MOVIES sync, a category already synced by the background with 24 or more local
        // items is not fetched again; with fewer, the fetch goes ahead.
        if (CatalogSyncManager.isSyncingDomain("MOVIES")) {
            String syncCategoryId = resolveMovieCategoryId(categoria);
            if (syncCategoryId != null && CatalogSyncManager.isCategorySyncedByBackground("MOVIES", syncCategoryId)) {
                List<ContentItem> localItems = filmesPorCategoria.get(categoria);
                int localCount = localItems != null ? localItems.size() : 0;
                // Background sync already covered this category with enough items to show.
                if (localCount >= 24) {
                    Log.d("FilmesFragment",
                            "\ud83d\udd04 tryLoadCategoryMoviesOnDemand blocked for '" + categoria
                            + "' (already synced by background, local=" + localCount + " >= MIN_READY=24)");
                    return false;
                }
                Log.d("FilmesFragment",
                        "\ud83d\udce5 Category '" + categoria
                        + "' synced by background but local incomplete (local=" + localCount
                        + ") \u2014 allowing on-demand to hydrate");
            }
            if (syncCategoryId == null || !CatalogSyncManager.isCategorySyncedByBackground("MOVIES", syncCategoryId)) {
                Log.d("FilmesFragment",
                        "\ud83d\udce1 On-demand allowed for '" + categoria
                        + "' (sync active but category not yet reached)");
            }
        }
        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
        String categoryId = resolveMovieCategoryId(categoria);
        // Without an id there is nothing to ask the server.
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long lastAttemptMs = movieCategoryLastAttemptMs.get(categoryId);
        // Throttle repeated requests for the same category within 2.5 s.
        if (lastAttemptMs != null && now - lastAttemptMs < 2500L) {
            Log.d("FilmesFragment",
                    "\u23f1\ufe0f On-demand throttled para category_id=" + categoryId + " (deltaMs="
                    + (now - lastAttemptMs.longValue()) + ")");
            return false;
        }
        // The time is recorded before the in-flight check, so a duplicate refused because a fetch
        // is still running also restarts the window. Example: a fetch started at 0 ms and still
        // running at 3000 ms refuses that attempt and records 3000, so an attempt at 4000 ms is
        // throttled.
        movieCategoryLastAttemptMs.put(categoryId, now);
        // add on the synchronized set is atomic, so only one caller starts a fetch per id.
        if (!movieCategoryFetchInFlight.add(categoryId)) {
            Log.d("FilmesFragment",
                    "\u23f3 Requisi\u00e7\u00e3o sob demanda j\u00e1 em andamento para category_id="
                    + categoryId);
            return false;
        }
        // Each early exit after this point removes the id from the in-flight set again.
        XtreamCodesService service = dataManager != null ? dataManager.getXtreamService() : null;
        if (service == null) {
            movieCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        XtreamCodesService.CatalogRateLimitStatus rateLimitStatus = service.getCatalogGlobalRateLimitStatus();
        // Global rate limit active: the request is deferred instead of sent, and the deferral's
        // result is returned.
        if (rateLimitStatus.active) {
            movieCategoryFetchInFlight.remove(categoryId);
            return deferMovieOnDemandDuringCooldown(categoria, categoryId, service,
                    rateLimitStatus, "FilmesFragment", "pre_http_guard");
        }
        Log.d("FilmesFragment",
                "\ud83d\udce1 On-demand filmes por category_id=" + categoryId + " para categoria='" + categoria
                + "'");
        // Loading UI is set before the request, so the grid is cleared while waiting.
        startMovieCategoryHydrationUi(categoria, "on_demand");
        service.getMovies(categoryId, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                // Success: the id is no longer in flight and is marked completed, which stops
                // shouldCompleteCategoryOnDemand from fetching it again.
                movieCategoryFetchInFlight.remove(categoryId);
                movieCategoryFetchCompleted.add(categoryId);
                String accountKey = getContext() != null
                        ? resolveAccountKey(getContext().getApplicationContext())
                        : null;
                if (accountKey != null) {
                    pendingMovieOnDemandCategoryNames.remove(buildMoviePendingKey(accountKey, categoryId));
                }
                releaseMovieCooldownInteractiveGateIfHeld("movie_on_demand_success");
                List<ContentItem> filteredItems = filterFetchedMoviesForRequestedCategory(categoria, categoryId,
                        items);
                // Matched items are persisted to Room on the executor through CatalogSyncManager.
                if (filteredItems != null && !filteredItems.isEmpty() && accountKey != null) {
                    Context context = getContext();
                    if (context != null) {
                        List<ContentItem> itemsToPersist = new ArrayList<>(filteredItems);
                        executeInBackground(() -> CatalogSyncManager.persistOnDemandCategoryItems(context.getApplicationContext(),
                                accountKey, "MOVIES", categoryId, categoria, itemsToPersist));
                    }
                }
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        if (isAdded() && getActivity() != null) {
                            // On the UI thread: the transition ends, all fetched items are merged
                            // (the merge filters them again), the raw count is recorded, and the
                            // category is shown again only if it is still selected.
                            finishCategoryTransition();
                            mergeOnDemandMovies(categoria, items);
                            finishMovieCategoryHydrationUi(categoria,
                                    items != null ? items.size() : 0, "on_demand");
                            if (categoria.equals(categoriaSelecionada)) {
                                // Clearing displayedMovies keeps mostrarFilmesDaCategoria from
                                // treating this as a repeated selection.
                                synchronized (loadMoreLock) {
                                    displayedMovies.clear();
                                    isLoadingMore = false;
                                }
                                mostrarFilmesDaCategoria(categoria);
                            } else {
                                Log.d("FilmesFragment",
                                        "\u21aa\ufe0f On-demand conclu\u00eddo para categoria antiga '"
                                        + categoria + "' (atual='" + categoriaSelecionada
                                        + "') - sem rebind de UI");
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                // Error: no longer in flight, and completed is not set, so a later attempt may
                // retry.
                movieCategoryFetchInFlight.remove(categoryId);
                // A rate-limit error while the limit is still active defers again instead of
                // failing, keeping the gate.
                if (service.isCatalogDeferredRateLimitError(error)) {
                    XtreamCodesService.CatalogRateLimitStatus errorRateLimitStatus = service.getCatalogGlobalRateLimitStatus();
                    if (errorRateLimitStatus.active) {
                        deferMovieOnDemandDuringCooldown(categoria, categoryId, service,
                                errorRateLimitStatus, "FilmesFragment", "callback_error_deferred");
                        return;
                    }
                }
                String accountKey = getContext() != null
                        ? resolveAccountKey(getContext().getApplicationContext())
                        : null;
                if (accountKey != null) {
                    pendingMovieOnDemandCategoryNames.remove(buildMoviePendingKey(accountKey, categoryId));
                }
                releaseMovieCooldownInteractiveGateIfHeld("movie_on_demand_error");
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        // Otherwise the category becomes ERROR and the transition ends.
                        finishCategoryTransition();
                        failMovieCategoryHydrationUi(categoria, "on_demand");
                        MigrationFlags.log("MOVIE_CATEGORY_ROOM_MISS categoryId=" + categoryId
                                + " roomCount=0 hydrated="
                                + isMovieCategoryHydrated(categoria, null) + " syncActive="
                                + CatalogSyncManager.isSyncingDomain("MOVIES") + " categoryPending="
                                + isMovieCategoryPending(categoria, 0)
                                + " fetchConfirmed=false generation=" + queryGeneration
                                + " reason=on_demand_error");
                        Log.w("FilmesFragment",
                                "\u274c On-demand filmes falhou para category_id=" + categoryId + ": " + error);
                    });
                }
            }
        });
        return true;
    }

    private void atualizarTopo() {
        if (tvCategoriaSelecionada == null || totalFilmes == null) {
            return;
        }
        // Without a selection the header shows Geral and 0.
        if (categoriaSelecionada == null) {
            tvCategoriaSelecionada.setText("Geral");
            totalFilmes.setText("0");
            return;
        }
        // Label cleaned for display, falling back to the raw title.
        String displayLabel = CategorySidebarUi.sanitizeLabelForDisplay(categoriaSelecionada);
        tvCategoriaSelecionada.setText(displayLabel == null ? categoriaSelecionada : displayLabel);
        int total;
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            total = displayedMovies.size();
        } else if ("Favoritos".equals(categoriaSelecionada) || "Recentes".equals(categoriaSelecionada)) {
            total = displayedMovies.size();
        } else if ("Todos".equals(categoriaSelecionada)) {
            total = getBestKnownMoviesTotalCount();
        } else {
            Integer categoryCount = resolveMovieCategoryDisplayCount(categoriaSelecionada, null);
            total = categoryCount != null ? categoryCount.intValue() : displayedMovies.size();
        }
        totalFilmes.setText(String.valueOf(total));
    }

    private void mostrarFavoritos() {
        categoriaSelecionada = "Favoritos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Favoritos");
        }
        // Favorites are taken from the loaded movies only and gain missing artwork from them.
        // displayedMovies changes here at once, while the adapter update goes through
        // runOnUiThread.
        if (dataLoaded && todosFilmes != null && !todosFilmes.isEmpty()) {
            try {
                List<ContentItem> favoritos = FavoritesManager.getInstance(requireContext())
                        .getFavoritesByType(todosFilmes, "movie");
                enrichFavoritesArtwork(favoritos, todosFilmes);
                currentPage = 0;
                displayedMovies.clear();
                displayedMovies.addAll(favoritos);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (adapterFilmes != null) {
                            adapterFilmes.updateList(new ArrayList<>(displayedMovies));
                        }
                        atualizarTopo();
                        if (emptyView != null) {
                            emptyView.setVisibility(favoritos.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                        if (recyclerViewFilmes != null) {
                            recyclerViewFilmes.setVisibility(favoritos.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                // On failure the grid is emptied and the empty view shown.
                Log.e("FilmesFragment", "\u274c Erro ao mostrar favoritos", e);
                displayedMovies.clear();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (adapterFilmes != null) {
                            adapterFilmes.updateList(new ArrayList<>());
                        }
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        if (recyclerViewFilmes != null) {
                            recyclerViewFilmes.setVisibility(View.GONE);
                        }
                    });
                }
            }
            return;
        }
        // Data not ready yet: keep the list visible with its loading state.
        showLoading(true);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setVisibility(View.VISIBLE);
        }
    }

    private void mostrarTodosFilmes() {
        if ("Todos".equals(categoriaSelecionada) && !displayedMovies.isEmpty() && !isLoadingMore && !isLoadingPage
                && !categoryTransitionInProgress) {
            if (adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                Log.d("CatSwitch-Filmes", "IGNORADO (duplicado): 'Todos' j\u00e1 selecionada e exibindo conte\u00fado");
                return;
            }
        }
        categoriaSelecionada = "Todos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Todos");
        }
        resetMoviePaginationState("Todos", null, queryBusca);
        requestMoviePage();
    }

    private void sortByReleaseDateDescInPlace(List<ContentItem> items) {
        if (items == null || items.size() < 2) {
            return;
        }
        // Newest first by extractDateSortable. Exceptions are swallowed, for example on an
        // unmodifiable list or a comparator contract error, leaving the order as it stands.
        try {
            Collections.sort(items,
                    (first, second) -> Long.compare(extractDateSortable(second), extractDateSortable(first)));
        } catch (Exception ignored) {
            // Sorting is best effort; the original order is kept on failure.
        }
    }

    private void sortAllMovieCategoriesByReleaseDateDesc(Map<String, List<ContentItem>> categoriesMap) {
        if (categoriesMap == null || categoriesMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<ContentItem>> entry : categoriesMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            // Special lists keep their own order.
            if (!"Recentes".equals(key) && !"Favoritos".equals(key) && !"Todos".equals(key)) {
                sortByReleaseDateDescInPlace(entry.getValue());
            }
        }
    }

    private long extractDateSortable(ContentItem item) {
        if (item == null) {
            return 0L;
        }
        // Key order: a positive added timestamp as it is; otherwise a date-shaped number from the
        // release date; otherwise one from the year field; otherwise the numeric id.
        long addedTimestamp = item.getAddedTimestamp();
        if (addedTimestamp > 0L) {
            return addedTimestamp;
        }
        long numericId = extractNumericId(item);
        String releaseDate = null;
        try {
            releaseDate = item.getReleaseDate();
        } catch (Exception ignored) {
        }
        Integer releaseYear = parseYear(releaseDate);
        if (releaseYear != null) {
            // Sort key: yyyyMMdd shifted left, with the numeric id as tie-breaker.
            int month = 1;
            int day = 1;
            boolean monthParsed = true;
            try {
                // Month from characters 5–6 and day from 8–9, as in yyyy-MM-dd; a month that does
                // not parse leaves both month and day at 1.
                if (releaseDate != null && releaseDate.length() >= 7) {
                    month = Integer.parseInt(releaseDate.substring(5, 7));
                }
            } catch (Exception ignored) {
                monthParsed = false;
            }
            if (monthParsed) {
                try {
                    if (releaseDate != null && releaseDate.length() >= 10) {
                        day = Integer.parseInt(releaseDate.substring(8, 10));
                    }
                } catch (Exception ignored) {
                }
            }
            // Example: release date 2021-05-17 with id 12345 gives 20210517 × 10^9 + 12345 =
            // 20210517000012345. The id term, taken mod 10^9, breaks ties between equal dates.
            return (releaseYear.intValue() * 10000L + month * 100L + day) * 1000000000L + numericId % 1000000000L;
        }
        try {
            Integer year = parseYear(item.getYear());
            if (year != null) {
                // Year only: 2021 gives 2021 × 10^13 = 20210000000000000, below any dated key of
                // the same year such as 20210101000000000.
                return year.intValue() * 10000000000000L + numericId % 1000000000L;
            }
        } catch (Exception ignored) {
        }
        return numericId;
    }

    private long extractNumericId(ContentItem item) {
        if (item == null) {
            return 0L;
        }
        String id = null;
        try {
            id = item.getId();
        } catch (Exception ignored) {
        }
        if (id == null) {
            return 0L;
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty()) {
            return 0L;
        }
        // An id made only of digits is parsed as a long; one too long to fit gives 0.
        boolean allDigits = true;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                allDigits = false;
                break;
            }
        }
        if (allDigits) {
            try {
                return Long.parseLong(trimmed);
            } catch (Exception ignored) {
                return 0L;
            }
        }
        // Mixed id: use the first run of digits, capped at 18 digits to stay within a long.
        long value = 0L;
        // Mixed id: the first run of digits, ending at the first non-digit after it. Example:
        // tt0123abc45 gives 123. Digits past the 18th are skipped so the value fits in a long.
        int digitCount = 0;
        boolean inDigits = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                if (digitCount < 18) {
                    value = value * 10L + (c - '0');
                    digitCount++;
                }
                inDigits = true;
            } else if (inDigits) {
                return value;
            }
        }
        return value;
    }

    private Integer parseYear(String text) {
        if (text == null) {
            return null;
        }
        // The first four characters are parsed as a number: 2021-05 gives 2021, while 21 and abcd
        // give null.
        String trimmed = text.trim();
        if (trimmed.length() < 4) {
            return null;
        }
        try {
            return Integer.parseInt(trimmed.substring(0, 4));
        } catch (Exception e) {
            return null;
        }
    }

    private void executeInBackground(Runnable task) {
        // The executor is recreated when shut down, so a task submitted after onDestroyView still
        // runs; submit errors are only logged.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        try {
            backgroundExecutor.execute(task);
        } catch (Exception e) {
            Log.e("FilmesFragment", "\ud83d\udca5 Erro ao executar tarefa em background", e);
        }
    }

    private List<ContentItem> getTodosFilmesFiltradosCached(List<ContentItem> origem) {
        if (origem != null && !origem.isEmpty()) {
            // A cache hit needs the same list object and the same size; an in-place change that
            // keeps the size also counts as a hit.
            if (cachedTodosFilmesFiltrados != null && cachedTodosFilmesFonteRef == origem
                    && cachedTodosFilmesFonteSize == origem.size()) {
                return cachedTodosFilmesFiltrados;
            }
            List<ContentItem> filtered = new ArrayList<>(origem.size());
            boolean removedAny = false;
            for (ContentItem item : origem) {
                if (isAdultContent(item)) {
                    removedAny = true;
                    continue;
                }
                filtered.add(item);
            }
            // Reuse the source list when nothing had to be filtered out.
            cachedTodosFilmesFiltrados = removedAny ? filtered : origem;
            // When nothing was removed the source list itself is returned, so the caller shares
            // it.
            cachedTodosFilmesFonteRef = origem;
            cachedTodosFilmesFonteSize = origem.size();
            return cachedTodosFilmesFiltrados;
        }
        // A null or empty source caches an empty list with size 0.
        cachedTodosFilmesFiltrados = new ArrayList<>();
        cachedTodosFilmesFonteRef = origem;
        cachedTodosFilmesFonteSize = 0;
        return cachedTodosFilmesFiltrados;
    }

    private void handleFavoriteToggle(ContentItem filme) {
        if (filme == null) {
            return;
        }
        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        // Toggles through FavoritesManager and shows a short toast.
        if (favoritesManager.isFavorite(filme)) {
            favoritesManager.removeFavorite(filme);
            Toast.makeText(requireContext(), "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoritesManager.addFavorite(filme);
            Toast.makeText(requireContext(), "Adicionado aos favoritos \u2764\ufe0f", Toast.LENGTH_SHORT).show();
            // Adding while Favoritos is shown refreshes that list and returns before the chip
            // counters are rebuilt.
            if ("Favoritos".equals(categoriaSelecionada)) {
                mostrarFavoritos();
                return;
            }
        }
        // The chip list and counters are rebuilt, then the current list is bound again so cards
        // can reflect the new state.
        atualizarListaCategorias();
        if ("Favoritos".equals(categoriaSelecionada)) {
            mostrarFavoritos();
        } else if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>(displayedMovies));
        }
    }


    private void filtrarFilmes(String query) {
        // Nothing happens once the activity is finishing or destroyed, since the debounced call
        // may arrive late.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // Favoritos and Recentes filter locally by title, genre or description, over
        // displayedMovies as it is at call time; an empty query rebuilds the full list.
        if ("Favoritos".equals(categoriaSelecionada) || "Recentes".equals(categoriaSelecionada)) {
            queryBusca = query != null ? query.trim().toLowerCase() : "";
            if (queryBusca.isEmpty()) {
                if ("Favoritos".equals(categoriaSelecionada)) {
                    mostrarFavoritos();
                } else {
                    mostrarRecentesFilmes();
                }
                return;
            }
            List<ContentItem> fonte = new ArrayList<>(displayedMovies);
            List<ContentItem> filtrados = new ArrayList<>();
            for (ContentItem filme : fonte) {
                if (filme == null)
                    continue;
                String titulo = filme.getTitle() != null ? filme.getTitle().toLowerCase() : "";
                String genero = filme.getGenre() != null ? filme.getGenre().toLowerCase() : "";
                String descricao = filme.getDescription() != null ? filme.getDescription().toLowerCase() : "";
                if (titulo.contains(queryBusca) || genero.contains(queryBusca) || descricao.contains(queryBusca)) {
                    filtrados.add(filme);
                }
            }
            displayedMovies.clear();
            displayedMovies.addAll(filtrados);
            if (adapterFilmes != null)
                adapterFilmes.updateList(new ArrayList<>(displayedMovies));
            atualizarTopo();
            if (emptyView != null)
                emptyView.setVisibility(filtrados.isEmpty() ? View.VISIBLE : View.GONE);
            if (recyclerViewFilmes != null)
                recyclerViewFilmes.setVisibility(filtrados.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        queryBusca = query != null ? query.trim().toLowerCase() : "";
        currentSearch = queryBusca;
        String categoriaAlvo = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
        String categoryId = "Todos".equals(categoriaAlvo) ? null : resolveMovieCategoryId(categoriaAlvo);
        resetMoviePaginationState(categoriaAlvo, categoryId, currentSearch);
        requestMoviePage();
    }

    private void showLoading(boolean show) {
        // Hide requests are ignored while a category transition runs; finishCategoryTransition
        // clears the flag before hiding.
        if (loadingView == null || getActivity() == null)
            return;
        if (!show && categoryTransitionInProgress) {

            return;
        }
        // The overlay counts as blocking only over an empty grid, and then both lists are disabled
        // while it shows; visibility follows show either way.
        boolean temConteudo = adapterFilmes != null && adapterFilmes.getItemCount() > 0;
        boolean showOverlay = show && !temConteudo;
        Runnable apply = () -> {
            if (temConteudo) {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (recyclerViewCategorias != null)
                recyclerViewCategorias.setEnabled(!showOverlay);
            if (recyclerViewFilmes != null)
                recyclerViewFilmes.setEnabled(!showOverlay);

            if (!showOverlay && getView() != null && isAdded()) {
                getView().post(() -> getView().postDelayed(this::requestFocusWhenContentReady, 80L));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            getActivity().runOnUiThread(apply);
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

    private boolean handleCatalogToolbarDpadKey(View toolbarView, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        String source = toolbarView != null ? TouchFocusUtils.describeView(toolbarView) : "toolbar";
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (toolbarView != null) {
                toolbarView.clearFocus();
            }
            handled = focusMovieGridPosterFromToolbar(0);
            if (!handled && getActivity() != null) {
                handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(
                        getActivity(),
                        0,
                        this::prepareCatalogPostersForDpad);
            }
            if (!handled) {
                handled = requestContentAreaFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && toolbarView != null && toolbarView.getId() == R.id.et_search_filmes) {
            View favoritos = getView() != null ? getView().findViewById(R.id.btn_sidebar_favoritos) : null;
            if (favoritos != null && favoritos.requestFocus()) {
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && toolbarView != null && toolbarView.getId() == R.id.btn_sidebar_favoritos) {

            if (adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("toolbar_favorites_right_to_categories");
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handled = CatalogDpadNavigation.requestTopNavMenuFocus(getActivity(), R.id.ly_movie);
        }
        CatalogNavDebug.key("MOVIES", source, toolbarView, keyCode, handled,
                "posterFocused=" + isCatalogPosterFocused()
                        + " chipFocused=" + isCatalogCategoryChipFocused());
        return handled;
    }

    private void requestFocusWhenContentReady() {
        if (!isAdded() || getView() == null || !isVisible() || !isResumed()) {
            return;
        }
        focusRetryPending = false;
        if (hasManagedFocusWithinFragment()) {
            focusRetryAttempts = 0;
            MigrationFlags.log("FOCUS_RESTORE_SKIPPED screen=MOVIES reason=already_owned category="
                    + getMovieCategoryUiKey(categoriaSelecionada));
            return;
        }
        Context focusContext = getContext();
        if (focusContext == null || !TouchFocusUtils.isControlMode(focusContext)) {
            cancelPendingMovieFocusRestore("content_ready_touch_mode");
            return;
        }
        if (focusFirstGridOnNextContentReady) {
            focusFirstGridOnNextContentReady = false;
            scheduleMovieFocusRestore("content_ready_category_change", null, 0, true);
            return;
        }
        if (shouldRestoreFocus) {
            scheduleMovieFocusRestore("content_ready", lastFocusedStableKey, lastFocusedPosition, true);
            return;
        }
        scheduleMovieFocusRestore("content_initial", null, 0, false);
    }

    private void checkAndLoadMore() {
        synchronized (loadMoreLock) {
            if (isLoadingMore || isLoadingPage || !hasMoreItems || categoriaSelecionada == null)
                return;
            if (layoutManagerFilmes == null)
                return;
            int totalItems = layoutManagerFilmes.getItemCount();
            if (totalItems == 0)
                return;
            int lastVisible = layoutManagerFilmes.findLastVisibleItemPosition();
            if (lastVisible < 0)
                return;
            int threshold = Math.max(0, totalItems - 6);
            if (lastVisible >= threshold) {
                loadMoreMovies();
            }
        }
    }

    private void loadMoreMoviesForCategory(String categoria) {
        if (categoria == null)
            return;
        String targetCategory = categoria;
        synchronized (loadMoreLock) {
            if (!safeMovieStringEquals(currentCategoryLabelSnapshot, targetCategory)) {
                String categoryId = "Todos".equals(targetCategory) ? null
                        : resolveMovieCategoryId(targetCategory);
                resetMoviePaginationState(targetCategory, categoryId, currentSearch);
            }
        }
        requestMoviePage();
    }

    private void updateAdapterSafely() {
        if (getActivity() == null || recyclerViewFilmes == null || !isAdded()) {
            Log.w("FilmesFragment", "⚠️ Activity, RecyclerView null ou Fragment não adicionado - não pode atualizar adapter");
            isLoadingMore = false;
            showPaginationLoading(false);
            finishCategoryTransition();
            return;
        }

        if (adapterFilmes == null) {
            adapterFilmes = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        }

        if (adapterFilmes != null) {
            int previousItemCount = adapterFilmes.getItemCount();
            int newItemCount = displayedMovies.size();
            final List<ContentItem> newDataList = new ArrayList<>(displayedMovies);

            View focusedView = recyclerViewFilmes.getFocusedChild();
            final int preservedFocusPosition;
            String focusedStableKey = null;
            if (focusedView != null) {
                preservedFocusPosition = recyclerViewFilmes.getChildAdapterPosition(focusedView);
                if (preservedFocusPosition >= 0 && preservedFocusPosition < previousItemCount) {
                    try {
                        if (preservedFocusPosition < newDataList.size()) {
                            ContentItem focusedItem = newDataList.get(preservedFocusPosition);
                            if (focusedItem != null) {
                                focusedStableKey = buildStableItemKey(focusedItem);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("FilmesFragment", "Erro ao obter item focado: " + e.getMessage());
                    }
                }
            } else {
                preservedFocusPosition = -1;
            }
            final String preservedStableKey = focusedStableKey;

            isLoadingMore = false;

            recyclerViewFilmes.post(() -> {
                try {
                    adapterFilmes.updateList(new ArrayList<>(newDataList));
                    Log.d("FilmesFragment", "✅ Grid atualizado: " + previousItemCount + " → " + newItemCount + " itens");

                    if (preservedStableKey != null && newItemCount > 0) {
                        scheduleMovieFocusRestore(
                                "adapter_update",
                                preservedStableKey,
                                preservedFocusPosition,
                                true);
                    } else if (shouldRestoreFocus && newItemCount > 0) {
                        scheduleMovieFocusRestore(
                                "adapter_restore",
                                lastFocusedStableKey,
                                lastFocusedPosition,
                                true);
                    }
                } catch (Exception e) {
                    Log.e("FilmesFragment", "❌ Erro ao atualizar adapter: " + e.getMessage(), e);
                    try {
                        if (adapterFilmes != null) {
                            adapterFilmes.notifyDataSetChanged();
                        }
                    } catch (Exception e2) {
                        Log.e("FilmesFragment", "❌ Fallback também falhou: " + e2.getMessage());
                    }
                } finally {
                    showPaginationLoading(false);
                    finishCategoryTransition();
                }
                pendingUpdateRunnable = null;
            });
        }
    }

    private synchronized long nextClickTraceId() {
        return ++clickTraceSequence;
    }

    private String buildStableItemKey(ContentItem item) {
        if (item == null) {
            return null;
        }
        String profileKey = currentAccountKeySnapshot != null ? currentAccountKeySnapshot : "";
        String type = item.getType() != null ? item.getType() : "";
        String rawId = item.getId() != null ? item.getId().trim() : "";
        String digitsId = rawId.replaceAll("[^0-9]", "");
        if (!digitsId.isEmpty()) {
            return profileKey + "|MOVIES|" + type + "|" + digitsId;
        }
        if (!rawId.isEmpty()) {
            return profileKey + "|MOVIES|" + type + "|id:" + rawId;
        }
        String title = item.getTitle();
        return title != null ? profileKey + "|MOVIES|" + type + "|t:" + title : null;
    }

    private void loadMoreMovies() {
        if (categoriaSelecionada != null && !"Favoritos".equals(categoriaSelecionada)) {
            loadMoreMoviesForCategory(categoriaSelecionada);
        }
    }

    public void loadMovies() {
        if (getContext() != null) {
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(getContext());
            if (xtreamDataManager != null) {
                warmMovieCategoryIdMap(xtreamDataManager.getXtreamService());
            }
        }
        if (dataLoaded && !filmesPorCategoria.isEmpty() && adapterCategorias != null
                && adapterCategorias.getItemCount() > 0) {
            Log.d("FilmesFragment", "✅ Dados já carregados - restaurando estado sem recarregar");
            showLoading(false);

            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                recyclerViewFilmes.post(() -> mostrarFilmesDaCategoria(categoriaSelecionada));
            }

            return;
        }
        showLoading(true);
        MigrationFlags.log("NO_LEGACY_FALLBACK screen=Filmes");
        loadMoviesFromCache();
    }


    private void loadMoviesWithCache() {
        if (!isAdded() || getContext() == null) return;
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        List<ContentItem> cachedMovies = dataManager.getMoviesDomainCache();

        if (cachedMovies != null && !cachedMovies.isEmpty()) {
            int cachedCount = cachedMovies.size();
            int persistedCount = 0;
            try {
                android.content.SharedPreferences prefs = requireContext()
                    .getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE);
                persistedCount = prefs.getInt("last_movies_count", 0);
            } catch (Exception ignored) {
                // fallback sem persistência auxiliar
            }

            boolean persistedLooksSmaller = persistedCount > 0 && cachedCount < persistedCount;

            XtreamDataManager.LoadState movieState = dataManager.getMoviesState();
            boolean stateNotReady = movieState != XtreamDataManager.LoadState.READY;
            boolean hasPersistedSnapshot = persistedCount > 0;
            boolean strongCache = cachedCount >= 500;

            boolean catalogAlreadyComplete = dataManager.isFullCatalogReady();

            int completionThreshold = hasPersistedSnapshot
                ? Math.max(120, (int) (persistedCount * 0.95f))
                : 0;
            boolean matchesPersistedSnapshot = hasPersistedSnapshot && cachedCount >= completionThreshold;

            boolean probablySmallOrStale = !catalogAlreadyComplete
                && !matchesPersistedSnapshot
                && !strongCache
                && (persistedLooksSmaller || stateNotReady);

            if (!filmesPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                if (probablySmallOrStale && !isHydratingMovies) {
                    isHydratingMovies = true;
                    Log.d("FilmesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando filmes em background (cache=" + cachedCount + ", persisted=" + persistedCount + ", state=" + movieState + ")");
                    dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> movies) {
                            if (!isAdded() || getActivity() == null) {
                                isHydratingMovies = false;
                                return;
                            }
                            requireActivity().runOnUiThread(() -> {
                                loadMoviesFromCache();
                                atualizarListaCategorias();
                                recalcularContadores();
                                isHydratingMovies = false;
                            });
                        }

                        @Override
                        public void onError(String error) {
                            isHydratingMovies = false;
                            Log.w("FilmesFragment", "❌ Hidratação de filmes a partir do cache falhou: " + error);
                        }
                    });
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showLoading(false));
                }
                return;
            }
            
            // Mostrar cache imediatamente
            if (filmesPorCategoria.isEmpty()) {
                loadMoviesFromCache();
            }

            if (probablySmallOrStale && !isHydratingMovies) {
                isHydratingMovies = true;
                Log.d("FilmesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando filmes em background (cache=" + cachedCount + ", persisted=" + persistedCount + ", state=" + movieState + ")");
                dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> movies) {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingMovies = false;
                            return;
                        }
                        requireActivity().runOnUiThread(() -> {
                            loadMoviesFromCache();
                            atualizarListaCategorias();
                            recalcularContadores();
                            isHydratingMovies = false;
                        });
                    }

                    @Override
                    public void onError(String error) {
                        isHydratingMovies = false;
                        Log.w("FilmesFragment", "❌ Hidratação de filmes a partir do cache falhou: " + error);
                    }
                });
            }
        } else {
            Log.d("FilmesFragment", "⚠️ Sem cache válido - iniciando bootstrap mínimo + hidratação completa de filmes...");
            XtreamCodesService service = dataManager.getXtreamService();
            if (service != null && !isHydratingMovies) {
                isHydratingMovies = true;
                service.getMoviesLimited(50, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> movies) {
                        showBootstrapMovies(movies);
                    }

                    @Override
                    public void onError(String error) {
                        Log.w("FilmesFragment", "Bootstrap mínimo de filmes falhou: " + error);
                    }
                });
            }
            // Se não há cache válido, forçar refresh completo
            dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                @Override
                public void onSuccess(List<ContentItem> movies) {
                    if (!isAdded()) return;

                    // ✅ Processar em background (sem bloquear UI)
                    backgroundExecutor.execute(() -> {
                        Map<String, List<ContentItem>> catMap = new HashMap<>();
                        List<ContentItem> allMovies = new ArrayList<>();

                        for (ContentItem movie : movies) {
                            boolean isAdult = isAdultContent(movie);
                            String category = "Geral";

                            if (isAdult) {
                                // Separar categorias adulto por genêro/grupo
                                String group = "";
                                if (movie.getGroup() != null) {
                                    group = movie.getGroup();
                                }

                                if (group.contains("|")) {
                                    int separatorIndex = group.indexOf("|");
                                    if (separatorIndex >= 0 && separatorIndex < group.length() - 1) {
                                        category = group.substring(separatorIndex + 1).trim();
                                    } else {
                                        category = group.trim();
                                    }
                                } else if (!group.isEmpty()) {
                                    category = group.trim();
                                }

                                catMap.computeIfAbsent(category, k -> new ArrayList<>()).add(movie);
                            } else {
                                String group = "";
                                if (movie.getGroup() != null) {
                                    group = movie.getGroup();
                                }

                                if (group.contains("|")) {
                                    int separatorIndex = group.indexOf("|");
                                    if (separatorIndex >= 0 && separatorIndex < group.length() - 1) {
                                        category = group.substring(separatorIndex + 1).trim();
                                    } else {
                                        category = group.trim();
                                    }
                                } else if (!group.isEmpty()) {
                                    category = group.trim();
                                }

                                catMap.computeIfAbsent(category, k -> new ArrayList<>()).add(movie);
                                allMovies.add(movie);
                            }
                        }

                        sortAllMovieCategoriesByReleaseDateDesc(catMap);

                        if (!isAdded()) return;

                        // Atualizar UI apenas no main thread
                        requireActivity().runOnUiThread(() -> {
                            finishCategoryTransition();

                            // Limpar UI antiga e renderização pendente antes de aplicar novo dataset.
                            filmesPorCategoria.clear();
                            resetCatalogRenderState();

                            // Copiar para ConcurrentHashMap
                            filmesPorCategoria.putAll(catMap);

                            todosFilmes.clear();
                            List<ContentItem> visibleMovies = new ArrayList<>();
                            for (ContentItem movie : allMovies) {
                                if (!isAdultContent(movie)) {
                                    visibleMovies.add(movie);
                                }
                            }
                            todosFilmes.addAll(visibleMovies);
                            filmesPorCategoria.put("Todos", todosFilmes);
                            todosFilmesCacheado = true;

                            dataLoaded = true;

                            List<ContentItem> categoriaItems = new ArrayList<>();

                            ContentItem todosItem = new ContentItem();
                            todosItem.setTitle("Todos");
                            todosItem.setType("category");
                            categoriaItems.add(todosItem);

                            ContentItem recentesItem = new ContentItem();
                            recentesItem.setTitle("Recentes");
                            recentesItem.setType("category");
                            recentesItem.setDescription(String.valueOf(buildRecentMoviesList().size()));
                            recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                            categoriaItems.add(recentesItem);

                            FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
                            int favoritosCount = favManager.getFavoritesByType(todosFilmes, "movie").size();

                            // Separar categorias normais e adultas/hentai
                            List<ContentItem> normalCats = new ArrayList<>();
                            List<ContentItem> adultCats = new ArrayList<>();

                            for (String categoryName : filmesPorCategoria.keySet()) {
                                if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) {
                                    continue;
                                }

                                ContentItem categoryItem = new ContentItem();
                                categoryItem.setTitle(categoryName);
                                categoryItem.setType("category");

                                // Detectar categoria adulta/hentai
                                if (isAdultCategory(categoryName)) {
                                    adultCats.add(categoryItem);
                                } else {
                                    normalCats.add(categoryItem);
                                }
                            }

                        // Ordenar categorias normais e adultas pela ordem da API
                        List<String> apiOrder = null;
                        if (getContext() != null) {
                            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
                            if (dataManager != null) {
                                apiOrder = dataManager.getMovieCategoryOrder();
                            }
                        }
                        List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCats, adultCats, apiOrder);
                        categoriaItems.addAll(orderedCategories);

                            // ✅ CALCULAR CONTADORES PARA TODAS AS CATEGORIAS
                            Map<String, Integer> counts = new HashMap<>();

                            for (String categoryName : filmesPorCategoria.keySet()) {
                                List<ContentItem> moviesInCategory = filmesPorCategoria.get(categoryName);
                                counts.put(categoryName, moviesInCategory.size());
                            }

                            // ✅ ADICIONAR CONTADOR DE FAVORITOS
                            counts.put("Favoritos", favoritosCount);

                            if (adapterCategorias != null && recyclerViewCategorias != null) {
                                // Atualizar contadores primeiro
                                adapterCategorias.setCategoryCounts(counts);

                                // Atualizar lista de categorias
                                adapterCategorias.updateList(categoriaItems);

                                if (!categoriaItems.isEmpty()) {
                                    boolean currentSelectionStillVisible = false;

                                    if (categoriaSelecionada != null) {
                                        if ("Favoritos".equals(categoriaSelecionada)) {
                                            currentSelectionStillVisible = true;
                                        } else {
                                            for (ContentItem item : categoriaItems) {
                                                if (item != null && categoriaSelecionada.equals(item.getTitle())) {
                                                    currentSelectionStillVisible = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!currentSelectionStillVisible) {
                                        categoriaSelecionada = categoriaItems.get(0).getTitle();
                                    }

                                    adapterCategorias.setSelectedCategory(categoriaSelecionada);

                                    // Mostrar filmes
                                    mostrarFilmesDaCategoria(categoriaSelecionada);
                                } else {
                                    Log.w("FilmesFragment", "Nenhuma categoria encontrada!");
                                }
                            } else {
                                Log.e("FilmesFragment", "Adapter ou RecyclerView é NULL!");
                            }

                            isHydratingMovies = false;
                        });
                    });
                }

                @Override
                public void onError(String error) {
                    isHydratingMovies = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            finishCategoryTransition();
                            boolean hasVisibleDataset = (adapterFilmes != null && adapterFilmes.getItemCount() > 0)
                                    || (todosFilmes != null && !todosFilmes.isEmpty());

                            if (!hasVisibleDataset) {
                                // Sem dataset válido: mostrar estado vazio
                                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                                if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.GONE);
                            } else {
                                Log.w("FilmesFragment", "⚠️ Hidratação completa falhou, mantendo último dataset válido na UI. Erro=" + error);
                                if (emptyView != null) emptyView.setVisibility(View.GONE);
                                if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reconstrói a lista de categorias e seus contadores a partir de um snapshot das chaves
     * e seleciona a primeira categoria se nenhuma estiver selecionada.
     */
    private void atualizarCategoriasEPrimeiraExibicao() {
        if (!isAdded() || getActivity() == null) return;

        // ✅ Criar cópia defensiva da lista de categorias para evitar ConcurrentModificationException
        List<String> categoriasCopy;
        synchronized (filmesPorCategoria) {
            categoriasCopy = new ArrayList<>(filmesPorCategoria.keySet());
        }

        Log.d("FilmesFragment", "🔒 Snapshot criado com " + categoriasCopy.size() + " categorias");

        // Converter cópia para ContentItems
        List<ContentItem> categoriaItems = new ArrayList<>();

        // Adicionar "Todos"
        ContentItem todosItem = new ContentItem();
        todosItem.setTitle("Todos");
        todosItem.setType("category");
        categoriaItems.add(todosItem);

        ContentItem recentesItem = new ContentItem();
        recentesItem.setTitle("Recentes");
        recentesItem.setType("category");
        recentesItem.setDescription(String.valueOf(buildRecentMoviesList().size()));
        recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categoriaItems.add(recentesItem);

        // Adicionar outras categorias baseadas na CÓPIA
        for (String categoria : categoriasCopy) {
            if ("Todos".equals(categoria) || "Recentes".equals(categoria)) continue;

            ContentItem categoriaItem = new ContentItem();
            categoriaItem.setTitle(categoria);
            categoriaItem.setType("category");
            categoriaItems.add(categoriaItem);
        }

        // Calcular contadores para cada categoria
        Map<String, Integer> counts = new HashMap<>();
        for (String categoria : categoriasCopy) {
            synchronized (filmesPorCategoria) {
                List<ContentItem> filmesDaCategoria = filmesPorCategoria.get(categoria);
                if (filmesDaCategoria != null) {
                    counts.put(categoria, filmesDaCategoria.size());
                }
            }
        }

        FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
        counts.put("Favoritos", favManager.getFavoritesByType(todosFilmes, "movie").size());

        Log.d("FilmesFragment", "✅ Contadores calculados: " + counts.size() + " categorias");

        // Atualizar UI
        if (adapterCategorias != null && recyclerViewCategorias != null) {
            adapterCategorias.setCategoryCounts(counts);
            adapterCategorias.updateList(categoriaItems);

            // Selecionar primeira categoria se nenhuma está selecionada
            if (!categoriaItems.isEmpty() && categoriaSelecionada == null) {
                categoriaSelecionada = categoriaItems.get(0).getTitle();
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                mostrarFilmesDaCategoria(categoriaSelecionada);
            }
        }

        Log.d("FilmesFragment", "✅ Categorias atualizadas sem ConcurrentModificationException");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ✅ Salvar categoria selecionada
        outState.putString("categoria_selecionada", categoriaSelecionada);

        // ✅ Salvar query de busca
        outState.putString("query_busca", queryBusca);

        // ✅ Salvar página atual
        outState.putInt("current_page", currentPage);

        // ✅ Salvar posição de scroll do RecyclerView de filmes
        if (recyclerViewFilmes != null && layoutManagerFilmes != null) {
            int scrollPosition = layoutManagerFilmes.findFirstVisibleItemPosition();
            if (scrollPosition != RecyclerView.NO_POSITION) {
                outState.putInt("scroll_position", scrollPosition);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && recyclerViewFilmes != null && layoutManagerFilmes != null) {
            // ✅ Restaurar posição de scroll
            int scrollPosition = savedInstanceState.getInt("scroll_position", -1);
            if (scrollPosition >= 0) {
                recyclerViewFilmes.post(() -> {
                    if (layoutManagerFilmes != null) {
                        layoutManagerFilmes.scrollToPosition(scrollPosition);
                    }
                });
            }

            // ✅ Reaplicar filtro se necessário
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                recyclerViewFilmes.post(() -> {
                    mostrarFilmesDaCategoria(categoriaSelecionada);
                });
            }

        }
    }

    // No onDestroyView, remover TODOS os listeners
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 1. Remover listeners de software
        invalidateMovieFocusRestore("onDestroyView", false);
        clearPendingMovieOnDemandState("onDestroyView");
        unregisterSyncReceiver();

        // 2. Limpar Handler se ainda estiver agendado (mas não criar novas referências)
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        // 3. Cancelar resumo do Glide
        if (resumeGlideRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(resumeGlideRunnable);
            resumeGlideRunnable = null;
        }


        // 4. Pausar requisições do Glide
        if (adapterFilmes != null && isAdded()) {
            try {
                Glide.with(requireContext()).pauseRequests();
            } catch (Exception ignored) {
                // Pode falhar se contexto não estiver disponível
            }
        }

        // 5. Limpar pending sync
        if (pendingSyncUiRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingSyncUiRunnable);
            pendingSyncUiRunnable = null;
        }
        if (pendingRenderCategoryRowsRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingRenderCategoryRowsRunnable);
            pendingRenderCategoryRowsRunnable = null;
        }

        // 6. Remover scroll listeners e adapter
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.clearOnScrollListeners();
            recyclerViewFilmes.setAdapter(null);
        }

        // ✅ Salvar dados no cache estático ANTES de limpar variáveis de instância
        if (dataLoaded && !filmesPorCategoria.isEmpty()) {
            if (com.dalnero.fusion.utils.AccountSwitchTracker.isInProgress()) {
                Log.d("FilmesFragment", "⚠️ Troca de conta em andamento - ignorando cache estático");
            } else {
                FragmentDataCache.save(this);
                Log.d("FilmesFragment", "✅ Dados salvos no cache estático em onDestroyView");
            }
        }

        // ✅ 7. Limpar views APENAS se NÃO estiver navegando para detalhes
        if (!navegandoParaDetalhes) {
            recyclerViewCategorias = null;
            recyclerViewFilmes = null;
            adapterCategorias = null;
            adapterFilmes = null;
            Log.d("FilmesFragment", "✅ Referências de views limpas (não está navegando para detalhes)");
        } else {
            Log.d("FilmesFragment", "✅ Referências de views PRESERVADAS (navegando para detalhes)");
        }

        totalFilmes = null;
        tvCategoriaSelecionada = null;
        loadingView = null;
        emptyView = null;

        // Limpar referências de layout manager
        layoutManagerFilmes = null;
        displayedMovies.clear();

        // Shutdown executor se ainda estiver rodando
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdownNow();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        clearPendingMovieOnDemandState("onPause");
        captureCurrentFocusState();
        invalidateMovieFocusRestore("onPause", false);
        setFragmentInteractionEnabled(false);
    }

    @Override
    public void onForcedControlModeActivated() {
        if (isAdded() && getView() != null && isVisible() && !isHidden() && isResumed()) {
            setFragmentInteractionEnabled(true);
            configureMovieGridRecyclerNativeFocusBridge();
            reapplyMovieCatalogFocusPolicy();
        }
    }

    private void refreshVisibleMovieGridCardsForControlMode() {
        reapplyMovieCatalogFocusPolicy();
    }

    private boolean isCatalogPosterFocused() {
        Activity activity = getActivity();
        if (activity == null) return false;
        return isViewInsideCatalogPoster(activity.getCurrentFocus());
    }

    private boolean isViewInsideCatalogPoster(View view) {
        if (view == null) return false;
        View current = view;
        while (current != null) {
            int id = current.getId();
            if (id == R.id.layout_card_container || id == R.id.fd_movie_card) {
                return true;
            }
            if (current == recyclerViewFilmes) return false;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private boolean isCatalogCategoryChipFocused() {
        Activity activity = getActivity();
        if (activity == null) return false;
        View view = activity.getCurrentFocus();
        if (view == null) return false;
        if (view.getId() == R.id.root_category) return true;
        View current = view;
        while (current != null) {
            if (current == recyclerViewCategorias) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Categoria ou pôster — não conta o botão voltar do toolbar. */
    private boolean isCatalogContentFocused() {
        return isCatalogPosterFocused() || isCatalogCategoryChipFocused();
    }

    @Override
    public View getInitialFocusView() {
        if (!isVisible() || !isResumed()) return null;
        // Prioriza as categorias antes dos pôsteres
        View chip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        if (isViewReadyForFocus(chip)) {
            CatalogNavDebug.focus("MOVIES", "fragment", "getInitialFocusView", chip, true);
            return chip;
        }
        View poster = findFirstVisibleMovieGridCardFocusTarget();
        if (isViewReadyForFocus(poster)) {
            CatalogNavDebug.focus("MOVIES", "fragment", "getInitialFocusView", poster, true);
            return poster;
        }
        CatalogNavDebug.action("MOVIES", "fragment", "getInitialFocusView", "no_target");
        return null;
    }

    @Override
    public boolean requestContentAreaFocus() {
        if (!isAdded() || !isVisible() || !isResumed() || recyclerViewFilmes == null) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "not_ready");
            return false;
        }
        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)) {
            return false;
        }
        setFragmentInteractionEnabled(true);
        onForcedControlModeActivated();
        // Já em pôster.
        if (isCatalogPosterFocused()) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "already_poster");
            return true;
        }
        // Categoria focada: move o foco para o pôster.
        if (isCatalogCategoryChipFocused()) {
            return requestPosterFocusFromToolbarDpad();
        }
        if (isCatalogContentFocused()) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "already_focused");
            return true;
        }
        View poster = findFirstVisibleMovieGridCardFocusTarget();
        if (requestFocusIfReady(poster) && isCatalogPosterFocused()) {
            CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_poster", poster, true);
            return true;
        }
        if (adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
            transferFocusToMovieGridPoster();
            boolean transferred = isCatalogPosterFocused();
            CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_transfer", poster, transferred);
            if (transferred) {
                return true;
            }
        }
        View chip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        boolean focused = requestFocusIfReady(chip);
        CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_chip", chip, focused);
        return focused;
    }

    private static View findFirstFocusableRecyclerItem(RecyclerView rv) {
        if (rv == null || rv.getChildCount() <= 0) return null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child != null && child.isAttachedToWindow() && child.isShown()
                    && child.isFocusable() && child.isEnabled()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapterFilmes != null) {
            adapterFilmes.onDisplayMetricsChanged();
        }
        setFragmentInteractionEnabled(!isHidden() && isVisible());
        if (!isHidden() && getContext() != null && (!dataLoaded || filmesPorCategoria.isEmpty())) {
            Context ctx = getContext().getApplicationContext();
            executeInBackground(() -> enqueueMoviesSync(ctx, "Filmes_onResume_stale"));
        }
        navegandoParaDetalhes = false;

        // Esconde o overlay de fundo
        View v = getView();
        if (v != null) {
            View overlay = v.findViewById(R.id.bg_overlay);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }



        // Somente reaplicar foco se os dados já estiverem prontos
        if (dataLoaded && !filmesPorCategoria.isEmpty() && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
            if (getView() != null) getView().post(this::reapplyMovieCatalogFocusPolicy);
        } else if (getView() != null) {
            // Caso contrário, atualiza a lista de categorias após 200ms.
            getView().postDelayed(this::atualizarListaCategorias, 200);
        }



        if (getContext() != null) {
            try {
                Glide.with(this).resumeRequests();
            } catch (Exception ignored) { }
        }

        if (getView() != null && shouldRestoreFocus && getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            scheduleMovieFocusRestore("resume", lastFocusedStableKey, lastFocusedPosition, true);
        } else if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) {
            cancelPendingMovieFocusRestore("resume_touch_mode");
        }
    }

    private void setFragmentInteractionEnabled(boolean enabled) {
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setEnabled(enabled);
            recyclerViewCategorias.setClickable(enabled);
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(enabled
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewCategorias.clearFocus();
            }
        }
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setEnabled(enabled);
            recyclerViewFilmes.setClickable(enabled);
            recyclerViewFilmes.setDescendantFocusability(enabled
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewFilmes.clearFocus();
                recyclerViewFilmes.setFocusable(false);
                recyclerViewFilmes.setFocusableInTouchMode(false);
                recyclerViewFilmes.setOnFocusChangeListener(null);
                recyclerViewFilmes.setOnKeyListener(null);
            } else {
                configureMovieGridRecyclerNativeFocusBridge();
            }
        }
    }

    private void updateLastFocusedItem(ContentItem item) {
        if (item == null) return;
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        lastFocusedStableKey = buildStableItemKey(item);
        if (adapterFilmes != null) {
            lastFocusedPosition = adapterFilmes.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        captureGridFocusPosition();
        shouldRestoreFocus = true;
    }

    private void captureGridFocusPosition() {
        if (recyclerViewFilmes == null) return;
        View focusedChild = recyclerViewFilmes.getFocusedChild();
        if (focusedChild != null) {
            int pos = recyclerViewFilmes.getChildAdapterPosition(focusedChild);
            if (pos != RecyclerView.NO_POSITION) {
                lastFocusedPosition = pos;
                if (pos >= 0 && pos < displayedMovies.size()) {
                    lastFocusedStableKey = buildStableItemKey(displayedMovies.get(pos));
                }
            }
        }
    }

    private void captureCurrentFocusState() {
        if (recyclerViewFilmes == null) return;
        captureGridFocusPosition();
        if (lastFocusedPosition >= 0) {
            shouldRestoreFocus = true;
        }
    }

    private void restoreFocusOnResume() {
        restoreFocusOnResume("resume");
    }

    private void restoreFocusOnResume(String reason) {
        if (!shouldRestoreFocus) return;
        if (!isAdded() || !isVisible() || !isResumed()) return;
        if (getContext() != null && !TouchFocusUtils.isControlMode(getContext())) return;
        scheduleMovieFocusRestore(reason, lastFocusedStableKey, lastFocusedPosition, true);
    }

    private void requestRestoreFocusAtGridPosition(int targetPosition, int retriesRemaining, String reason) {
        scheduleMovieFocusRestore(reason, lastFocusedStableKey, targetPosition, true);
    }

    private void requestFocusAtPosition(RecyclerView rv, int targetPosition, int retriesRemaining) {
        if (rv == null) return;

        if (rv == recyclerViewCategorias) {
            CatalogDpadNavigation.focusCategoryChipAt(rv, targetPosition);
            return;
        }

        rv.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) return;
            if (!rv.isAttachedToWindow() || !rv.isShown()) return;

            RecyclerView.ViewHolder targetHolder = rv.findViewHolderForAdapterPosition(targetPosition);
            if (targetHolder != null && targetHolder.itemView != null && isViewReadyForFocus(targetHolder.itemView)) {
                requestFocusIfReady(targetHolder.itemView);
                return;
            }

            if (retriesRemaining > 0) {
                requestFocusAtPosition(rv, targetPosition, retriesRemaining - 1);
            }
        });
    }

    private boolean isViewReadyForFocus(View target) {
        return target != null && target.isAttachedToWindow() && target.isShown()
                && target.isFocusable() && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        if (target == null) {
            return false;
        }

        if (target.getId() == R.id.layout_card_container && getContext() != null) {
            if (!TouchFocusUtils.isControlMode(getContext())) {
                return false;
            }
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }

        if (!isViewReadyForFocus(target)) {
            return false;
        }

        if (target.getId() == R.id.layout_card_container) {
            boolean requested = target.requestFocusFromTouch();
            if (!requested) {
                requested = target.requestFocus(View.FOCUS_DOWN);
            }
            if (!requested) {
                requested = target.requestFocus();
            }
            return requested && getActivity() != null && getActivity().getCurrentFocus() == target;
        }

        return target.requestFocus();
    }

    private void invalidateMovieFocusRestore(String reason, boolean clearSavedState) {
        focusGeneration++;
        cancelPendingMovieFocusRestore(reason);
        if (clearSavedState) {
            shouldRestoreFocus = false;
            lastFocusedItemId = null;
            lastFocusedItemTitle = null;
            lastFocusedStableKey = null;
            lastFocusedPosition = RecyclerView.NO_POSITION;
        }
        focusFirstGridOnNextContentReady = false;
    }

    private void cancelPendingMovieFocusRestore(String reason) {
        boolean hadPending = pendingFocusRestoreRunnable != null || pendingFocusRestoreLayoutListener != null;
        clearPendingMovieFocusHooks();
        pendingFocusRestoreGeneration = 0L;
        pendingFocusRestoreReason = null;
        pendingFocusRestoreStableKey = null;
        pendingFocusRestoreApproxPosition = RecyclerView.NO_POSITION;
        pendingFocusRestorePreferGrid = false;
        if (hadPending) {
            debugMovieFocusLog("FOCUS_RESTORE_CANCELLED", 0L, reason, 0, null, RecyclerView.NO_POSITION);
        }
    }

    private void clearPendingMovieFocusHooks() {
        View root = getView();
        if (pendingFocusRestoreRunnable != null) {
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.removeCallbacks(pendingFocusRestoreRunnable);
            }
            if (root != null) {
                root.removeCallbacks(pendingFocusRestoreRunnable);
            }
            pendingFocusRestoreRunnable = null;
        }
        if (pendingFocusRestoreLayoutListener != null) {
            if (recyclerViewFilmes != null) {
                ViewTreeObserver vto = recyclerViewFilmes.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                }
                pendingFocusRestoreLayoutListener = null;
            }
        }
    }

    private void scheduleMovieFocusRestore(String reason, String stableKey, int approximatePosition,
                                           boolean preferGridTarget) {
        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)) {
            cancelPendingMovieFocusRestore(reason + "_touch_mode");
            return;
        }

        clearPendingMovieFocusHooks();
        long generation = ++focusGeneration;
        pendingFocusRestoreGeneration = generation;
        pendingFocusRestoreReason = reason;
        pendingFocusRestoreStableKey = stableKey;
        pendingFocusRestoreApproxPosition = approximatePosition;
        pendingFocusRestorePreferGrid = preferGridTarget;

        debugMovieFocusLog("FOCUS_REQUEST", generation, reason, 0, stableKey, approximatePosition);
        runMovieFocusRestoreAttempt(pendingFocusRestoreGeneration, 0);
    }

    private void runMovieFocusRestoreAttempt(long generation, int attempt) {
        if (!isMovieFocusRestoreGenerationValid(generation)) {
            debugMovieFocusLog("FOCUS_RESTORE_STALE", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)
                || !isAdded() || !isVisible() || !isResumed()) {
            debugMovieFocusLog("FOCUS_RESTORE_CANCELLED", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingMovieFocusRestore("attempt_invalid");
            return;
        }

        if (hasManagedFocusWithinFragment() && !pendingFocusRestorePreferGrid) {
            cancelPendingMovieFocusRestore("already_owned");
            return;
        }

        if (pendingFocusRestorePreferGrid) {
            if (etSearchFilmes != null && etSearchFilmes.hasFocus()) {
                etSearchFilmes.clearFocus();
            }
            if (!isMovieRecyclerReadyForRestore()) {
                debugMovieTargetNotReady(generation, attempt, "recycler_not_ready", null,
                        pendingFocusRestoreApproxPosition);
                queueMovieFocusRestoreAttempt(generation, attempt + 1, true);
                return;
            }

            int targetPosition = resolveMovieFocusRestorePosition();
            if (targetPosition == RecyclerView.NO_POSITION) {
                debugMovieFocusLog("FOCUS_RESTORE_FAILED", generation, safeMovieFocusReason(), attempt,
                        pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
                cancelPendingMovieFocusRestore("no_target_position");
                return;
            }

            ensureMovieRestorePositionVisible(targetPosition);
            View target = findMovieRestoreTargetView(targetPosition);
            if (target == null || !isMovieGridCardFocusReady(target)) {
                debugMovieTargetNotReady(generation, attempt, "target_not_ready", target, targetPosition);
                queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
                return;
            }

            if (requestMovieGridCardFocus(target)) {
                shouldRestoreFocus = false;
                lastFocusedPosition = targetPosition;
                ContentItem item = resolveDisplayedMovieAt(targetPosition);
                if (item != null) {
                    lastFocusedStableKey = buildStableItemKey(item);
                    lastFocusedItemId = item.getId();
                    lastFocusedItemTitle = item.getTitle();
                }
                debugMovieFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeMovieFocusReason(), attempt,
                        lastFocusedStableKey, targetPosition);
                cancelPendingMovieFocusRestore("success");
                return;
            }

            debugMovieFocusLog("FOCUS_RESTORE_FAILED", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, targetPosition);
            queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
            return;
        }

        View initialTarget = getInitialFocusView();
        if (requestFocusIfReady(initialTarget)) {
            debugMovieFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
            cancelPendingMovieFocusRestore("success_initial");
            return;
        }

        debugMovieTargetNotReady(generation, attempt, "initial_target_not_ready", initialTarget,
                RecyclerView.NO_POSITION);
        queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
    }


    // Cache estático de dados para sobreviver à destruição do Fragment
    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedFilmesPorCategoria = null;
        private static List<ContentItem> cachedTodosFilmes = null;
        private static boolean cachedDataLoaded = false;
        private static String cachedCategoriaSelecionada = null;
        private static int cachedCurrentPage = 0;
        private static int cachedScrollPosition = -1;
        // ✅ CACHE MULTI-CONTA: chave da conta/servidor em que estes dados foram carregados.
        private static String cachedAccountKey = null;

        static synchronized void save(FilmesFragment fragment) {
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPage = fragment.currentPage;

            // O mapa é copiado; a lista de todos os filmes é guardada por referência
            cachedFilmesPorCategoria =
                    (fragment.filmesPorCategoria != null && !fragment.filmesPorCategoria.isEmpty())
                            ? new HashMap<>(fragment.filmesPorCategoria) // Cópia nova para evitar perda
                            : null;

            cachedTodosFilmes =
                    (fragment.todosFilmes != null && !fragment.todosFilmes.isEmpty())
                            ? fragment.todosFilmes // Referência direta (lista já existe)
                            : null;

            // Nunca marcar como carregado se os dados estão vazios
            cachedDataLoaded =
                    (cachedFilmesPorCategoria != null && !cachedFilmesPorCategoria.isEmpty())
                            && (cachedTodosFilmes != null && !cachedTodosFilmes.isEmpty());

            // Salvar posição do scroll
            if (fragment.recyclerViewFilmes != null && fragment.layoutManagerFilmes != null) {
                cachedScrollPosition = fragment.layoutManagerFilmes.findFirstVisibleItemPosition();
            }

            // ✅ CACHE MULTI-CONTA: guarda a chave da conta/servidor atual
            Context ctx = fragment.getContext();
            if (ctx != null) {
                cachedAccountKey = fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        static synchronized void restore(FilmesFragment fragment) {
            // ✅ CACHE MULTI-CONTA: valida conta/servidor ANTES de restaurar qualquer item
            Context ctx = fragment.getContext();
            String currentKey =
                    (ctx != null) ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            if (cachedAccountKey != null && currentKey != null && !cachedAccountKey.equals(currentKey)) {
                Log.d("FilmesFragment", "FragmentDataCache: restore ignorado (conta/servidor diferente)");
                clear();
            } else if (hasData() && cachedAccountKey == null
                    && currentKey != null && !currentKey.isEmpty()) {
                // hasData() vê um cache LEGADO sem chave de conta. Como não há como provar
                // de qual conta ele veio, não reutilizamos: invalidamos.
                Log.d("FilmesFragment", "FragmentDataCache: cache legado sem chave \u2014 invalidando");
                clear();
            }

            // Limpar dados ANTES de restaurar para evitar herança de catálogo
            fragment.filmesPorCategoria.clear();
            fragment.resetCatalogRenderState();

            // Restaurar filmesPorCategoria (somente se a chave já passou na validação acima)
            if (cachedFilmesPorCategoria != null && !cachedFilmesPorCategoria.isEmpty()) {
                fragment.filmesPorCategoria.putAll(cachedFilmesPorCategoria);
            }

            // Restaurar todosFilmes
            // Se cache for null, inicializar como lista vazia (não herdar do fragment anterior)
            fragment.todosFilmes = (cachedTodosFilmes != null) ? cachedTodosFilmes : new ArrayList<>();

            // Verificar se dados realmente existem antes de marcar como carregado
            fragment.dataLoaded =
                    cachedDataLoaded
                            && fragment.filmesPorCategoria != null
                            && !fragment.filmesPorCategoria.isEmpty()
                            && fragment.todosFilmes != null
                            && !fragment.todosFilmes.isEmpty();

            // Marcar todosFilmes como cacheado se não estiver vazio
            fragment.todosFilmesCacheado = (fragment.todosFilmes != null && !fragment.todosFilmes.isEmpty());

            // Restaurar outros estados
            fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            fragment.currentPage = cachedCurrentPage;
        }

        /** Limpa o cache estático, incluindo a chave da conta cacheada. */
        static synchronized void clear() {
            cachedFilmesPorCategoria = null;
            cachedTodosFilmes = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPage = 0;
            cachedScrollPosition = -1;
            // ✅ CACHE MULTI-CONTA: libera a identidade da conta cacheada
            cachedAccountKey = null;
            Log.d("FilmesFragment", "\u2705 Cache est\u00e1tico limpo");
        }

        /** Verifica se há dados cacheados válidos */
        static synchronized boolean hasData() {
            return cachedDataLoaded
                    && cachedFilmesPorCategoria != null
                    && !cachedFilmesPorCategoria.isEmpty()
                    && cachedTodosFilmes != null
                    && !cachedTodosFilmes.isEmpty();
        }

        /** Retorna a posição de scroll salva */
        static synchronized int getScrollPosition() {
            return cachedScrollPosition;
        }
    }

    // ============ SISTEMA UNIFICADO DE RESTAURAÇÃO DE FOCO ============

    /**
     * FUNÇÃO CENTRAL: Agenda tentativa de restauração de foco nos filmes.
     * Descarta tentativas de gerações antigas e desiste após a terceira tentativa.
     */
    private void queueMovieFocusRestoreAttempt(long generation, int attempt, boolean waitForLayout) {
        final long safeGeneration = generation;

        if (attempt > 2) {
            debugMovieFocusLog("FOCUS_RESTORE_FAILED", safeGeneration, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingMovieFocusRestore("attempts_exhausted");
            return;
        }

        if (!isMovieFocusRestoreGenerationValid(safeGeneration)) {
            debugMovieFocusLog("FOCUS_RESTORE_STALE", safeGeneration, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        // Limpa hooks anteriores se existirem
        clearPendingMovieFocusHooks();

        pendingFocusRestoreRunnable = () -> {
            pendingFocusRestoreRunnable = null;
            runMovieFocusRestoreAttempt(safeGeneration, attempt);
        };

        debugMovieFocusLog("FOCUS_RESTORE_SCHEDULED", safeGeneration, safeMovieFocusReason(), attempt,
                pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);

        if (waitForLayout && recyclerViewFilmes != null) {
            // Aguarda o próximo layout da grade antes de executar
            pendingFocusRestoreLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (recyclerViewFilmes == null) {
                        pendingFocusRestoreLayoutListener = null;
                        return;
                    }
                    final ViewTreeObserver observer = recyclerViewFilmes.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                    pendingFocusRestoreLayoutListener = null;

                    // Executa logo após o layout
                    if (pendingFocusRestoreRunnable != null) {
                        recyclerViewFilmes.post(pendingFocusRestoreRunnable);
                    }
                }
            };

            final ViewTreeObserver observer = recyclerViewFilmes.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                return;
            }
        }

        // Fallback: executa no próximo ciclo da fila de mensagens
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.post(pendingFocusRestoreRunnable);
        } else if (getView() != null) {
            getView().post(pendingFocusRestoreRunnable);
        }
    }

    private boolean isMovieRecyclerReadyForRestore() {
        return recyclerViewFilmes != null
                && layoutManagerFilmes != null
                && adapterFilmes != null
                && recyclerViewFilmes.isAttachedToWindow()
                && recyclerViewFilmes.isShown()
                && recyclerViewFilmes.isLaidOut()
                && !recyclerViewFilmes.isLayoutRequested()
                && adapterFilmes.getItemCount() > 0;
    }

    private int resolveMovieFocusRestorePosition() {
        if (adapterFilmes == null) {
            return -1;
        }

        final int itemCount = adapterFilmes.getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        if (pendingFocusRestoreStableKey != null && !pendingFocusRestoreStableKey.isEmpty()) {
            int resolvedByKey = findMoviePositionByStableKey(pendingFocusRestoreStableKey);
            if (resolvedByKey != -1) {
                return resolvedByKey;
            }
        }

        if (pendingFocusRestoreApproxPosition >= 0 && pendingFocusRestoreApproxPosition < itemCount) {
            return pendingFocusRestoreApproxPosition;
        }

        return 0;
    }

    private int findMoviePositionByStableKey(String stableKey) {
        if (stableKey == null || stableKey.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < displayedMovies.size(); i++) {
            ContentItem item = displayedMovies.get(i);
            if (item == null) {
                continue;
            }
            String currentKey = buildStableItemKey(item);
            if (stableKey.equals(currentKey)) {
                return i;
            }
        }

        return -1;
    }

    private void ensureMovieRestorePositionVisible(int position) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null) {
            return;
        }

        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        int last = layoutManagerFilmes.findLastVisibleItemPosition();
        if (position < first || position > last) {
            recyclerViewFilmes.scrollToPosition(position);
        }
    }

    private View findMovieRestoreTargetView(int position) {
        if (layoutManagerFilmes != null) {
            View view = layoutManagerFilmes.findViewByPosition(position);
            if (view != null) {
                return view;
            }
        }

        if (recyclerViewFilmes != null) {
            RecyclerView.ViewHolder holder = recyclerViewFilmes.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                return holder.itemView;
            }
        }

        return null;
    }

    private boolean isMovieFocusRestoreGenerationValid(long expectedGeneration) {
        return expectedGeneration != 0L
                && expectedGeneration == focusGeneration
                && expectedGeneration == pendingFocusRestoreGeneration;
    }

    private ContentItem resolveDisplayedMovieAt(int position) {
        if (position < 0 || position >= displayedMovies.size()) {
            return null;
        }

        return displayedMovies.get(position);
    }

    private boolean hasManagedFocusWithinFragment() {
        if (getView() == null) {
            return false;
        }

        View focused = getView().findFocus();
        if (focused == null) {
            return false;
        }

        if (isViewInsideRecyclerView(focused, recyclerViewCategorias)) {
            return true;
        }

        return isViewInsideRecyclerView(focused, recyclerViewFilmes);
    }

    private boolean isViewInsideRecyclerView(View view, RecyclerView recyclerView) {
        if (view == null || recyclerView == null) {
            return false;
        }

        if (view == recyclerView) {
            return true;
        }

        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == recyclerView) {
                return true;
            }

            if (!(parent instanceof View)) {
                return false;
            }

            parent = ((View) parent).getParent();
        }

        return false;
    }

    private int resolveCategoryTargetFromAnchor(int anchorCenterY, int anchorPosition) {
        // Se as categorias não estão prontas, não decide nada
        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return -1;
        }

        int target = -1;

        if (recyclerViewCategorias.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
            int first = lm.findFirstVisibleItemPosition();
            int last = lm.findLastVisibleItemPosition();

            // 1) Procura a categoria visível cujo centro vertical esteja mais perto da âncora
            if (first != -1 && last != -1) {
                int bestDist = Integer.MAX_VALUE;
                int best = -1;

                for (int i = first; i <= last; i++) {
                    View child = lm.findViewByPosition(i);
                    if (child == null) continue;

                    int[] loc = new int[2];
                    child.getLocationOnScreen(loc);
                    int centerY = loc[1] + child.getHeight() / 2;
                    int dist = Math.abs(centerY - anchorCenterY);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
                target = best;
            }

            // Fallback: primeira visível
            if (target == -1) {
                target = lm.findFirstVisibleItemPosition();
            }
        }

        // 2) Fallback adapter / categoria lógica
        if (target == -1) {
            int sel = adapterCategorias.getSelectedCategoryPosition();
            if (sel == -1 && categoriaSelecionada != null) {
                sel = findCategoryPosition(categoriaSelecionada);
            }
            target = sel;
        }

        // 3) Último fallback
        if (target == -1) {
            target = 0;
        }

        target = Math.max(0, target);
        target = Math.min(target, adapterCategorias.getItemCount() - 1);

        return target;
    }

    private void focusCategoryFromGridItemSafe(View gridChild, String reason) {

        if (gridChild == null) return;
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        if (adapterCategorias.getItemCount() <= 0) return;

        // Centro vertical do item da grade na tela
        int[] loc = new int[2];
        gridChild.getLocationOnScreen(loc);
        int gridCenterY = loc[1] + gridChild.getHeight() / 2;

        int anchorPosition = recyclerViewFilmes != null
                ? recyclerViewFilmes.getChildAdapterPosition(gridChild)
                : -1;

        recyclerViewCategorias.post(() -> {

            if (!isAdded() || !isVisible() || !isResumed()) return;

            int targetCategory = resolveCategoryTargetFromAnchor(gridCenterY, anchorPosition);
            if (targetCategory == -1) return;

            // Atualiza seleção lógica
            String categoryId = adapterCategorias.getCategoryTitleAt(targetCategory);
            if (categoryId != null && !categoryId.isEmpty()) {
                adapterCategorias.setSelectedCategory(categoryId);
            }

            recyclerViewCategorias.scrollToPosition(targetCategory);
            requestFocusAtPosition(recyclerViewCategorias, targetCategory, 4);
        });
    }

    /** Foca a categoria atualmente selecionada. */
    private void focusSelectedCategorySafe(String reason) {

        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return;
        }

        recyclerViewCategorias.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) return;

            int pos = adapterCategorias.getSelectedCategoryPosition();
            if (pos < 0 && categoriaSelecionada != null) {
                pos = findCategoryPosition(categoriaSelecionada);
            }

            if (pos < 0) return;

            if (pos >= adapterCategorias.getItemCount()) {
                pos = adapterCategorias.getItemCount() - 1;
            }

            recyclerViewCategorias.scrollToPosition(pos);
            requestFocusAtPosition(recyclerViewCategorias, pos, 2);
        });
    }

    // ============ MÉTODOS AUXILIARES ============

    private boolean isLargeScreen() {
        if (reflectionCache != null) {
            return reflectionCache.isLargeScreen(requireContext());
        }
        android.content.res.Configuration config = getResources().getConfiguration();
        int screenLayout = config.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
        if (screenLayout == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        return widthDp >= 720;
    }

    /**
     * Verifica a senha parental antes de executar uma ação
     * @param onVerified Runnable a ser executado se a senha for validada
     */
    private void verificarSenhaParental(Runnable onVerified) {
        if (getContext() == null) return;

        ParentalControlDialog dialog =
                new ParentalControlDialog(
                        getContext(),
                        isValid -> {
                            if (isValid && onVerified != null) {
                                onVerified.run();
                            }
                        });
        dialog.show();
    }

    /** Reseta estados de renderização que NÃO podem sobreviver entre navegações */
    private void resetCatalogRenderState() {
        lastRenderedCategoryRowCount = -1;
        firstCategoryRowsPaintWaitMs = 0L;
    }

    private void showPaginationLoading(boolean show) {

    }

    private String safeMovieFocusReason() {
        return pendingFocusRestoreReason != null ? pendingFocusRestoreReason : "none";
    }

    private void debugMovieFocusLog(String event, long generation, String reason, int attempt, String stableKey, int position) {
    }

    private void debugMovieTargetNotReady(long generation, int attempt, String reason, View target, int position) {
    }

    private void logMoviePagination(String event, String categoryId, int offset, int limit, int returned, int total, long elapsedMs, long generation) {
    }

}
