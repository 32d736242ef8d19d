package com.dalnero.fusion.fragments;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class FilmesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private GridLayoutManager layoutManagerFilmes;
    private TextView tvCategoriaSelecionada;
    private TextView totalFilmes;
    private EditText etSearchFilmes;
    private View loadingView;
    private View emptyView;
    private SearchDebouncer searchDebouncer;
    private BroadcastReceiver syncCompleteReceiver;
    private ExecutorService backgroundExecutor;
    private String currentAccountKeySnapshot;
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;
    
    /**
     * ConcurrentHashMap rejects null keys and values, so a category name or list must be non-null
     * before it is stored.
     */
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
    private String queryBusca = "";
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
    private final Map<String, String> movieCategoryIdsByName = new ConcurrentHashMap<>();
    private final List<String> roomMovieCategoryNames =
            Collections.synchronizedList(new ArrayList<>());
    /** Categorias com fetch em execução. */
    private final Set<String> movieCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    /** Categorias já tentadas. */
    private final Set<String> movieCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> movieCategoryLastAttemptMs = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, CategoryUiState> movieCategoryUiStates =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> movieCategoryLastKnownCounts =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> pendingMovieOnDemandCategoryNames = new ConcurrentHashMap<>();
    private volatile boolean movieCooldownInteractiveGateHeld = false;
    private volatile String movieCooldownInteractiveGateAccountKey = null;
    private volatile boolean isHydratingMovies = false;

    /**
     * Per-category display state. EMPTY_CONFIRMED separates a category confirmed to have no movies
     * from one that is only COLD, meaning not loaded yet.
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

    private int currentPage = 0;
    private int currentOffset = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String selectedCategoryId = null;
    private String currentSearch = "";
    private long queryGeneration = 0L;
    /**
     * LinkedHashSet keeps insertion order while rejecting duplicate ids across pages.
     */
    private final Set<String> loadedIds = new LinkedHashSet<>();
    /**
     * Lock for load-more so two page loads cannot append to the list at the same time.
     */
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private boolean dataLoaded = false;
    private long lastSyncRefreshMs = 0L;
    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;
    private int lastSyncRefreshItemCount = 0;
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
    private boolean cacheLoadIncremental = false;
    private boolean navegandoParaDetalhes = false;
    private static final int MIN_CATEGORY_ROWS_TO_PAINT = 3;
    private static final long CHECK_THROTTLE_MS = 1500;
    private static final long SYNC_UI_COALESCE_MS = 500L;
    private static final long CATEGORY_ROWS_RENDER_DEBOUNCE_MS = 400L;
    private static final long CATEGORY_ON_DEMAND_COOLDOWN_MS = 2500L;
    private long lastCheckTime = 0;
    private long lastLoadTime = 0;
    private Runnable pendingUpdateRunnable = null;
    private Runnable pendingSyncUiRunnable = null;
    private Runnable pendingRenderCategoryRowsRunnable = null;
    private Runnable pendingCategorySwitchRunnable = null;
    /** Restore de foco/scroll pendente. */
    private Runnable pendingFocusRestoreRunnable = null;
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener;
    /** Debounce de troca de categoria (ms). */
    private static final long CATEGORY_SWITCH_DEBOUNCE_MS = 0L;
    /** True enquanto a lista da nova categoria é aplicada. */
    private volatile boolean categoryTransitionInProgress = false;
    
    // ✅ Variáveis para salvar e restaurar foco
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private boolean movieGridFocusRecoveryInstalled = false;
    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = -1;
    private boolean pendingFocusRestorePreferGrid = false;

    /** Foca o primeiro card do grid quando o conteúdo ficar pronto. */
    private boolean focusFirstGridOnNextContentReady = false;

    private static final String PREFS_APP = "AppPrefs";
    private static final String KEY_PENDING_RESTORE = "pending_restore_filmes";
    private static final String KEY_RESTORE_CATEGORIA = "restore_filmes_categoria";
    private static final String KEY_RESTORE_PAGE = "restore_filmes_page";
    private static final String KEY_RESTORE_SCROLL = "restore_filmes_scroll";
    private static final String KEY_RESTORE_SCOPE = "restore_filmes_scope";
    private int pendingRestoreScrollPosition = -1;

    /** Salva categoria/página/scroll/escopo para restauração após restart. */
    public void saveUiStateForRestart() {
        try {
            if (getContext() == null) return;
            // This is -1 when the grid has no layout manager yet, or when the grid has no visible
            // items. The restore side treats a negative position as nothing to restore.
            int scrollPos = layoutManagerFilmes != null ? layoutManagerFilmes.findFirstVisibleItemPosition() : -1;
            String scope = null;
            // Scope lookup failures are swallowed on purpose. The remaining state is still saved,
            // with a null scope.
            try {
                XtreamDataManager dm = XtreamDataManager.getInstance(getContext().getApplicationContext());
                if (dm != null) scope = dm.getCurrentCacheScope();
            } catch (Exception ignored) {}
            // The application context is used, so the write does not depend on this fragment still
            // being attached. apply() writes asynchronously, so the values may not be on disk yet
            // when this method returns.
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
        // The pending flag is written as false rather than removed. The other keys are removed, so
        // a later read falls back to its defaults.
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

    /**
     * Consumes the pending scroll position at most once. The field is reset to -1 before posting,
     * so a second call does nothing even if the posted scroll has not run yet.
     */
    private void applyPendingRestoreScrollIfAny() {
        int pos = pendingRestoreScrollPosition;
        if (pos < 0) return;
        pendingRestoreScrollPosition = -1;
        if (recyclerViewFilmes != null && layoutManagerFilmes != null) {
            // The scroll is posted so it runs after the pending layout pass. An adapter that has
            // not been laid out yet would otherwise ignore the position.
            recyclerViewFilmes.post(() -> {
                try {
                    layoutManagerFilmes.scrollToPosition(pos);
                } catch (Exception ignored) {}
            });
        }
    }

    /** Limpa cache estático. */
    public static void clearStaticCache() {
        FragmentDataCache.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only acts in control (D-pad) mode. The lifecycle checks are repeated inside the posted
     * runnable because the fragment may be paused or hidden by the time it runs.
     */
    private void keepFocusOnSelectedCategory(String categoria) {
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        Context context = getContext();
        if (context == null || !TouchFocusUtils.isControlMode(context)) return;

        recyclerViewCategorias.post(() -> {
            try {
                if (!isAdded() || !isVisible() || !isResumed()) return;
                int selectedPosition = findCategoryPosition(categoria);
                // The category may have disappeared from the chip list since the call was made. In
                // that case the focus request is skipped.
                if (selectedPosition < 0) return;
                recyclerViewCategorias.scrollToPosition(selectedPosition);
                requestFocusAtPosition(recyclerViewCategorias, selectedPosition, 2);
            } catch (Exception e) {
            }
        });
    }

    /** Alvo de foco do card: o container do card, ou a própria raiz do item. */
    private static View resolveMovieGridFocusTarget(@Nullable View itemRoot) {
        if (itemRoot == null) return null;
        View container = itemRoot.findViewById(R.id.layout_card_container);
        return container != null ? container : itemRoot;
    }

    private void configureMovieGridRecyclerNativeFocusBridge() {
        if (recyclerViewFilmes == null) return;
        Context context = getContext();
        // In touch mode the grid itself must not take focus, otherwise a tap would leave an
        // invisible focused RecyclerView. Listeners are cleared, so no focus bridging runs.
        if (context != null && TouchFocusUtils.shouldDisableFocusForTouch(context)) {
            recyclerViewFilmes.setFocusable(false);
            recyclerViewFilmes.setFocusableInTouchMode(false);
            recyclerViewFilmes.setOnFocusChangeListener(null);
            return;
        }
        TouchFocusUtils.setupFocus(recyclerViewFilmes);
        recyclerViewFilmes.setDefaultFocusHighlightEnabled(false);
        recyclerViewFilmes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // When focus lands on the RecyclerView itself, it is forwarded to a poster. It is then
        // checked again after the next frame, because new children may not be attached yet on the
        // first try and focus can stay on the bare list.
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
        // The key listener only sees keys while the RecyclerView or one of its descendants has
        // focus.
        recyclerViewFilmes.setOnKeyListener((v, keyCode, event) -> handleMovieGridDpadKey(keyCode, event));
        refreshVisibleMovieGridCardsForControlMode();
    }

    private void installMovieGridFocusRecovery() {
        // Guarded by a flag so repeated setup calls do not stack duplicate attach listeners and
        // data observers.
        if (movieGridFocusRecoveryInstalled || recyclerViewFilmes == null) {
            return;
        }
        movieGridFocusRecoveryInstalled = true;
        recyclerViewFilmes.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Every attached child is prepared, including recycled ones, so cards that come
                // back from the pool regain their focus setup.
                prepareMovieGridCard(view);
                recoverMovieGridFocusIfRecyclerOwnsFocus("child_attached");
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        if (adapterFilmes != null) {
            // Inserts and full changes can leave focus on the empty RecyclerView. Removals and
            // moves are not observed here.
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
        // Recovery is skipped during a category swap or a load-more, so focus does not jump to a
        // card while the list contents are still changing.
        if (categoryTransitionInProgress || isLoadingMore) return;
        // The check is done once before posting and once inside the post. Focus may move elsewhere
        // in between, and then the user's choice wins.
        if (getActivity().getCurrentFocus() != recyclerViewFilmes) return;
        recyclerViewFilmes.post(() -> {
            if (!isAdded() || recyclerViewFilmes == null || getActivity() == null) return;
            if (getActivity().getCurrentFocus() != recyclerViewFilmes) return;
            Log.d("FilmesFragment", "FOCUS_RECOVER_GRID reason=" + reason);
            transferFocusToMovieGridPoster();
        });
    }

    private void installCatalogNavDebug(@Nullable View root) {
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
        // Only ACTION_DOWN is handled. ACTION_UP and repeat-free events return false, so the
        // matching UP still reaches the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (recyclerViewFilmes == null) return false;

        View focused = recyclerViewFilmes.findFocus();
        // Bare focus means the RecyclerView itself holds focus with no card focused. LEFT leaves
        // for the category chips. Other arrows pull focus onto a poster instead of letting the
        // list move it.
        if (focused == null || focused == recyclerViewFilmes) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                    focusSelectedCategorySafe("bare_grid_rv_DPAD_LEFT");
                    CatalogNavDebug.keyResult("MOVIES", "grid_rv", keyCode, true,
                            getActivity() != null ? getActivity().getCurrentFocus() : null);
                    return true;
                }
                CatalogNavDebug.key("MOVIES", "grid_rv", recyclerViewFilmes, keyCode, false, "bare_no_categories");
                // With no categories loaded, LEFT is not consumed, so the system's default focus
                // search decides.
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

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View child = recyclerViewFilmes.getFocusedChild();
            if (child != null) {
                int childPosition = recyclerViewFilmes.getChildAdapterPosition(child);
                if (childPosition == RecyclerView.NO_POSITION) return false;

                int spanCount = layoutManagerFilmes != null ? layoutManagerFilmes.getSpanCount() : 1;
                // A card counts as first row either by its position or when the list is scrolled
                // to the very top. For example, with 5 spans, positions 0 to 4 always qualify, and
                // any focused card qualifies while item 0 is the first visible item.
                boolean isFirstRow = childPosition < spanCount
                        || (layoutManagerFilmes != null && layoutManagerFilmes.findFirstVisibleItemPosition() == 0);
                if (!isFirstRow) {
                    CatalogNavDebug.key("MOVIES", "grid_poster", focused != null ? focused : recyclerViewFilmes,
                            keyCode, false, "DPAD_UP_not_first_row");
                    return false;
                }

                // UP from the first row prefers the category chips. The search field is the
                // fallback, used only if it is visible and actually accepts focus.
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

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View child = recyclerViewFilmes.getFocusedChild();
            if (child == null || layoutManagerFilmes == null) return false;
            int childPosition = recyclerViewFilmes.getChildAdapterPosition(child);
            if (childPosition == RecyclerView.NO_POSITION) return false;
            int spanCount = layoutManagerFilmes.getSpanCount();
            // Column is derived from the adapter position. With 4 spans, positions 0, 4 and 8 are
            // first-column cards, so LEFT from them moves to categories. This assumes every item
            // takes exactly one span.
            boolean isFirstColumn = (childPosition % spanCount) == 0;
            if (isFirstColumn && recyclerViewCategorias != null
                    && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("DPAD_LEFT_first_column_to_categories");
                CatalogNavDebug.keyResult("MOVIES", "grid_poster", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
        }

        // Unhandled keys return false so the RecyclerView's normal focus navigation moves between
        // cards.
        CatalogNavDebug.key("MOVIES", "grid_poster", focused != null ? focused : recyclerViewFilmes,
                keyCode, false, null);
        return false;
    }

    /**
     * Returns whether focus was actually granted. A null view or a target that is not ready yields
     * false.
     */
    private boolean requestMovieGridCardFocus(@Nullable View itemView) {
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

}
