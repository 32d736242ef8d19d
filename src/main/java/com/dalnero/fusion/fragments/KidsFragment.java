package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.KidsCategoryAdapter;
import com.dalnero.fusion.adapters.KidsContentAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.KidsFavoritesManager;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance owns all view, data and paging state for a single view lifetime. The data fields
 * below are written both on categoryExecutor and on the main thread, and kidsPorCategoria is the
 * monitor wherever the code synchronizes.
 */
public class KidsFragment extends Fragment implements FocusableFragment {
    /**
     * Items-from-end trigger used by checkAndLoadMore: the next page loads once the last visible
     * position reaches itemCount minus 8 or 75% of itemCount, whichever is smaller.
     */
    private static final int THRESHOLD_MIN_ITEMS = 8;
    private static final String TAG_CAT = "CatSwitch-Kids";
    /**
     * Multiplied by the item count already in the grid and truncated to int, so 24 loaded items
     * give trigger position 18.
     */
    private static final double LOAD_THRESHOLD_PERCENT = 0.75; // Carregar quando faltar 75%
    /**
     * Page size. Page n covers indexes n*24 up to (n+1)*24 of the category list, with the end
     * clamped to the list size.
     */
    private static final int ITEMS_PER_PAGE = 24;
    /**
     * Minimum gap between checks started from onScrolled; the idle-state callback checks without
     * this throttle.
     */
    private static final long CHECK_THROTTLE_MS = 500;
    /**
     * Age after which cachedFavorites is stale. getCachedFavoritesCount still accepts an age of
     * exactly 5000 ms, while mostrarFavoritos and filtrarKids require strictly less.
     */
    private static final long FAVORITES_CACHE_TTL_MS = 5000;
    /**
     * Delay used by scheduleCoalescedSyncUi; incremental sync broadcasts that arrive within it
     * collapse into a single Room reload.
     */
    private static final long SYNC_UI_COALESCE_MS = 500;
    private static final long SYNC_REFRESH_THROTTLE_MS = 2_000;
    /**
     * Per-category cooldown in hydrateKidsCategoryIfNeeded. It stops a category that stays empty
     * from relaunching Room and API loads on every render.
     */
    private static final long KIDS_CATEGORY_HYDRATION_COOLDOWN_MS = 2_500;
    private static final long KIDS_CONTENT_CACHE_TTL_MS = 5 * 60 * 1000;
    // Fallback Kids: só após delay (ver KIDS_FALLBACK_DELAY_MS).
    private static final long KIDS_FALLBACK_DELAY_MS = 2_500;
    /**
     * Lower-case substrings that matchesKidsKeyword tests against lowered names. Accented entries
     * only match names that keep the accent.
     */
    private static final String[] KIDS_KEYWORDS = new String[]{
            "kids", "infantil", "criança", "child", "cartoon", "desenho", "anime",
            "animacao", "animação", "animation", "infanto", "infantojuvenil"
    };
    /**
     * Same keywords as a set. matchesKidsKeyword only iterates over it, so their order does not
     * matter.
     */
    private static final Set<String> KIDS_KEYWORDS_SET =
            new HashSet<>(Arrays.asList(KIDS_KEYWORDS));

    /**
     * Poster grid. Like loadingView, emptyView and categoriaSelecionada it is package-private. It
     * is set to null in onDestroyView, which is why the later callbacks that touch it test it for
     * null first.
     */
    RecyclerView recyclerViewKids;
    private RecyclerView recyclerViewCategorias;
    private KidsCategoryAdapter adapterCategorias;
    private KidsContentAdapter adapterKids;
    View loadingView;
    View emptyView;
    /**
     * Search text field. It stays non-focusable until activateKidsSearchInput enables it, so D-pad
     * navigation passes over it.
     */
    private EditText etSearchKids;
    /**
     * Search button that takes D-pad focus in place of the text field; Enter on it turns on the
     * field.
     */
    private View flSearchContainer;
    private ReflectionCache reflectionCache;
    private SearchDebouncer searchDebouncer;
    /**
     * Grid layout of the posters. Its span count (3, or 4 on large screens) drives the first-row
     * and first-column tests in the D-pad handlers.
     */
    private GridLayoutManager layoutManagerKids;
    /**
     * Single background thread for Room reads, grouping, favorites lookups and API result
     * handling, so its tasks run in submission order. It is shut down in onDestroyView, and most
     * loaders create a new one when they find it shut down.
     */
    private ExecutorService categoryExecutor;
    /** Cache por instância */
    private final Map<String, Boolean> kidsContentCache = new HashMap<>();
    private long kidsContentCacheTimestamp = 0;
    private GCOptimizer gcOptimizer;

    // Cache de dados
    private Map<String, List<ContentItem>> kidsPorCategoria = new HashMap<>();
    /**
     * Flat list of every loaded kids item. save in FragmentDataCache keeps a reference to this
     * same list object rather than a copy.
     */
    private List<ContentItem> todosKids = new ArrayList<>();
    /**
     * Result of the last filtrarKids run. It is cleared and refilled on each search.
     */
    private List<ContentItem> kidsFiltrados = new ArrayList<>();
    /**
     * True once category data sits in kidsPorCategoria. It gates the Favoritos view and whether
     * onDestroyView saves the static snapshot.
     */
    private boolean dataLoaded = false;

    String categoriaSelecionada = null;
    /**
     * Trimmed search text. While it is non-empty, category views show filtrarKids results instead
     * of pages, and scroll paging stops.
     */
    private String queryBusca = "";

    /**
     * Display names of kids categories found in Room across MOVIES and SERIES, each stored once.
     * It is a synchronized list because the executor fills it while the main thread reads it.
     */
    private final List<String> roomKidsCategoryNames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keys of the form DOMAIN|categoryId, for example SERIES|12, mapped to display names. Several
     * keys can share one name when both domains have a category with that name.
     */
    private final Map<String, String> roomKidsCategoryIdToName = new HashMap<>();
    /**
     * Executor tasks that collect and read the two Room fields above hold this lock, so a clear in
     * collectKidsCategoriesFromRoom does not interleave with another of those tasks.
     */
    private final Object roomLoadLock = new Object();
    /**
     * Receiver for the local DOMAIN_SYNC_COMPLETE broadcast; null while unregistered.
     */
    private BroadcastReceiver syncCompleteReceiver;
    /**
     * Time, item count and domain of the last accepted sync broadcast. They are used to throttle
     * broadcasts and to skip those whose count grew by less than 15%.
     */
    private long lastSyncRefreshMs = 0L;
    private int lastSyncRefreshItemCount = 0;
    private String lastSyncRefreshDomain = null;
    /**
     * Set to ALL while a full Room hydration started by Kids_categories_only or Kids_open is
     * queued or running. Hydrations from other sources neither check nor set it.
     */
    private volatile String kidsCategoryHydrationInFlight = null;
    /**
     * Time of the last hydration attempt per category title, used for the 2.5 s cooldown.
     */
    private final Map<String, Long> kidsCategoryLastHydrationMs = new HashMap<>();
    /**
     * DOMAIN|categoryId keys with an API request outstanding. Each key is removed in both the
     * success and the error callback.
     */
    final Set<String> kidsCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    /**
     * Main-looper handler that holds the delayed legacy fallback runnable so it can be cancelled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * kidsFallbackScheduled stops a second delayed check from being armed. kidsFallbackInFlight
     * guards a running loadKidsFromCacheOrApi and is reset on each of its return paths.
     */
    private volatile boolean kidsFallbackScheduled = false;
    private volatile boolean kidsFallbackInFlight = false;
    /**
     * Pending delayed fallback check, kept so onDestroyView can cancel it.
     */
    private Runnable kidsFallbackRunnable;
    /**
     * Reload posted by scheduleCoalescedSyncUi, kept so a newer broadcast or onDestroyView can
     * cancel it.
     */
    private Runnable pendingSyncUiRunnable;

    // Cache de favoritos
    private List<ContentItem> cachedFavorites = new ArrayList<>();
    /**
     * Time the favorites list was last resolved. Setting it to 0 marks the cache stale, so the
     * next read refreshes it.
     */
    private long favoritesCacheTimestamp = 0;
    /**
     * Prevents overlapping favorites refreshes. It is reset on the main thread after success, or
     * on the worker when the activity is gone or the lookup throws.
     */
    private boolean isUpdatingFavoritesCache = false;

    // Paginação
    private int currentPage = 0;
    /**
     * currentPage counts pages already handed to the adapter. isLoadingMore is true from the
     * moment a page is appended until the posted adapter update runs, so scroll checks cannot
     * append the same page twice.
     */
    private volatile boolean isLoadingMore = false;
    /**
     * Items currently in the grid: the pages loaded so far, the whole favorites list, or the
     * search results.
     */
    private List<ContentItem> displayedKids = new ArrayList<>();

    // Throttle para evitar chamadas excessivas de checkAndLoadMore
    private long lastCheckTime = 0;

    // Runnable para atualização diferida do adapter
    private Runnable pendingUpdateRunnable = null;

    /**
     * Called after a chip click so focus stays on the chip just chosen instead of moving into the
     * grid.
     */
    private void keepFocusOnSelectedCategory(String categoryTitle) {
        focusSelectedCategoryChip(categoryTitle);
    }

    private void focusSelectedCategoryChip() {
        String categoryTitle = categoriaSelecionada != null && !categoriaSelecionada.isEmpty() ? categoriaSelecionada : "Todos";
        focusSelectedCategoryChip(categoryTitle);
    }

    /**
     * Chooses a chip position in order: the title's own position, then the adapter's selected
     * position, then 0, and finally clamps it to the last chip. Example: an unknown title, no
     * selection and 5 chips focus position 0.
     */
    private void focusSelectedCategoryChip(String categoryTitle) {
        if (recyclerViewCategorias == null || adapterCategorias == null || adapterCategorias.getItemCount() <= 0) {
            return;
        }
        int position = adapterCategorias.getCategoryPosition(categoryTitle);
        if (position < 0) {
            position = adapterCategorias.getSelectedCategoryPosition();
        }
        if (position < 0) {
            position = 0;
        }
        if (position >= adapterCategorias.getItemCount()) {
            position = adapterCategorias.getItemCount() - 1;
        }
        CatalogDpadNavigation.focusCategoryChipAt(recyclerViewCategorias, position);
    }

    /**
     * Folds any negative adapter result into -1, so callers test a single sentinel.
     */
    private int findCategoryPositionByTitle(String categoryTitle) {
        if (adapterCategorias == null) {
            return -1;
        }
        int position = adapterCategorias.getCategoryPosition(categoryTitle);
        return position >= 0 ? position : -1;
    }

    /**
     * Moves focus only in control (D-pad) mode. In touch mode it returns false so the key falls
     * through to default handling. The request is posted so it runs after the current key event.
     */
    private boolean focusKidsSearchButton() {
        if (flSearchContainer == null || !isAdded() || getContext() == null) {
            return false;
        }
        if (!TouchFocusUtils.isControlMode(getContext())) {
            return false;
        }
        flSearchContainer.post(() -> flSearchContainer.requestFocus());
        return true;
    }

    /**
     * Targets adapter position 0, the first poster. Returns false when the grid is empty, missing
     * or detached, so the key event falls through.
     */
    private boolean focusKidsPosterFromSidebar(int targetColumn) {
        if (recyclerViewKids == null || layoutManagerKids == null || adapterKids == null
                || adapterKids.getItemCount() <= 0 || !isAdded()) {
            return false;
        }
        return requestKidsPosterFocusAt(0);
    }

    /**
     * Returns false for positions outside the adapter. When the row for the position is not laid
     * out yet, it scrolls there, retries on the next frame and returns true at once.
     */
    private boolean requestKidsPosterFocusAt(int position) {
        if (recyclerViewKids == null || layoutManagerKids == null || adapterKids == null
                || position < 0 || position >= adapterKids.getItemCount()) {
            return false;
        }
        // Lets grid children take focus even if descendant focus was blocked elsewhere.
        recyclerViewKids.setDescendantFocusability(
                androidx.recyclerview.widget.RecyclerView.FOCUS_AFTER_DESCENDANTS);
        View child = layoutManagerKids.findViewByPosition(position);
        if (child == null) {
            recyclerViewKids.scrollToPosition(position);
            recyclerViewKids.post(() -> requestKidsPosterFocusAt(position));
            return true;
        }
        // Focus goes to the card_root view inside the item when the item has one, otherwise to the
        // item view itself.
        View card = child.findViewById(com.dalnero.fusion.R.id.card_root);
        View target = card != null ? card : child;
        if (getContext() != null) {
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }
        // In touch mode no focus is requested and the method returns false.
        if (getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            if (target.requestFocus()) {
                return true;
            }
            // A refused focus request is tried once more after the current frame; true is still
            // returned so the caller consumes the key.
            target.post(() -> target.requestFocus());
            return true;
        }
        return false;
    }

    /**
     * True when the search button, the search field or any chip currently holds focus. Only these
     * cases let Right jump into the grid.
     */
    private boolean isKidsSidebarFocusActive() {
        if (flSearchContainer != null && flSearchContainer.isFocused()) {
            return true;
        }
        if (etSearchKids != null && etSearchKids.isFocused()) {
            return true;
        }
        if (recyclerViewCategorias != null) {
            View focused = recyclerViewCategorias.findFocus();
            return focused != null && focused.isFocused();
        }
        return false;
    }

    /**
     * Controle: D-pad de CIMA na primeira categoria → botão de busca.
     */
    public boolean handleKidsSidebarDpadUp(View focused) {
        // Only the chip at adapter position 0 sends Up to the search button; on other chips false
        // lets the list move focus itself.
        if (recyclerViewCategorias != null && isViewInsideRecycler(focused, recyclerViewCategorias)) {
            View selected = recyclerViewCategorias.findFocus();
            if (selected != null && selected.isFocused()
                    && findRecyclerChildAdapterPosition(recyclerViewCategorias, selected) == 0) {
                return focusKidsSearchButton();
            }
        }
        return false;
    }

    /** Controle: D-pad de BAIXO na busca → categoria selecionada. */
    public boolean handleKidsSidebarDpadDown(View focused) {
        // From the search button, Down goes straight to the selected chip.
        if (flSearchContainer != null && flSearchContainer.isFocused()) {
            focusSelectedCategoryChip();
            return true;
        }
        // From the live text field, the keyboard is closed and the field is made non-focusable
        // again before the chip is focused, so focus does not settle back on the field.
        if (etSearchKids != null && etSearchKids.isFocused()) {
            hideKidsSearchKeyboard();
            deactivateKidsSearchInput(true);
            focusSelectedCategoryChip();
            return true;
        }
        return false;
    }

    /** Controle: D-pad de DIREITA no SEARCH/categoria → conteúdo (poster). */
    public boolean handleKidsSidebarDpadRight(View focused) {
        // Right is handled only while focus is in the sidebar; elsewhere false leaves the key to
        // default navigation.
        if (!isKidsSidebarFocusActive()) {
            return false;
        }
        return focusKidsPosterFromSidebar(resolveNearestPosterColumn());
    }

    /** Controle: D-pad de ESQUERDA no grid de conteúdo → categorias. */
    public boolean handleKidsGridDpadLeft(View focused) {
        // Left leaves the grid only from the first column, where position modulo span count is 0.
        // Example with 3 columns: position 6 goes to the chips, while position 7 returns false and
        // focus moves inside the grid.
        if (recyclerViewKids == null || layoutManagerKids == null || !isViewInsideRecycler(focused, recyclerViewKids)) {
            return false;
        }
        int pos = findRecyclerChildAdapterPosition(recyclerViewKids, focused);
        if (pos == RecyclerView.NO_POSITION) {
            return false;
        }
        int spanCount = Math.max(1, layoutManagerKids.getSpanCount());
        if ((pos % spanCount) != 0) {
            return false;
        }
        focusSelectedCategoryChip();
        return true;
    }

    /**
     * Cache estático para manter dados ao navegar entre telas
     */
    private static class FragmentDataCache {
        /**
         * Process-wide snapshot that outlives the fragment. onDestroyView calls save, and the
         * first post in onCreateView calls restore. The snapshot is tagged with an account key so
         * data from another account or server is dropped.
         */
        private static Map<String, List<ContentItem>> cachedKidsPorCategoria = null;
        private static List<ContentItem> cachedTodosKids = null;
        private static boolean cachedDataLoaded = false;
        private static String cachedCategoriaSelecionada = null;
        private static int cachedCurrentPage = 0;
        /**
         * First visible grid position at save time, or -1 when unknown. It is reapplied after the
         * restored category is rendered again.
         */
        private static int cachedScrollPosition = -1;
        /**
         * Account key from resolveCacheAccountKey at save time; null means no key was recorded.
         */
        private static String cachedAccountKey = null;

        static synchronized void save(KidsFragment fragment) {
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPage = fragment.currentPage;
            cachedKidsPorCategoria = fragment.kidsPorCategoria != null && !fragment.kidsPorCategoria.isEmpty()
                    ? new HashMap<>(fragment.kidsPorCategoria) : null;
            cachedTodosKids = fragment.todosKids != null && !fragment.todosKids.isEmpty()
                    ? fragment.todosKids : null;
            cachedDataLoaded = cachedKidsPorCategoria != null && !cachedKidsPorCategoria.isEmpty()
                    && cachedCategoriaSelecionada != null;
            // The scroll position is read only while the grid and its layout manager still exist,
            // so save must run before onDestroyView nulls them.
            if (fragment.recyclerViewKids != null && fragment.layoutManagerKids != null) {
                cachedScrollPosition = fragment.layoutManagerKids.findFirstVisibleItemPosition();
            }
            // The key is taken from the application context, the same way restore computes it, so
            // the two compare like for like.
            Context ctx = fragment.getContext();
            if (ctx != null) {
                cachedAccountKey = fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
            Log.d("KidsFragment", "✅ FragmentDataCache.save kids=" + (cachedTodosKids != null ? cachedTodosKids.size() : 0)
                    + " cats=" + (cachedKidsPorCategoria != null ? cachedKidsPorCategoria.size() : 0));
        }

        /**
         * Clears the snapshot when the saved account key differs from the current one, or when
         * data was saved without a key and a key now exists. After a clear the fragment receives
         * empty data and dataLoaded false, which makes the caller start a fresh load.
         */
        static synchronized void restore(KidsFragment fragment) {
            Context ctx = fragment.getContext();
            String currentKey = ctx != null ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            // Both keys must be non-null for a mismatch to count; with no context the snapshot is
            // kept.
            if (cachedAccountKey != null && currentKey != null && !cachedAccountKey.equals(currentKey)) {
                Log.d("KidsFragment", "FragmentDataCache: restore ignorado (conta/servidor diferente)");
                clear();
            } else if (hasData() && cachedAccountKey == null && currentKey != null && !currentKey.isEmpty()) {
                Log.d("KidsFragment", "FragmentDataCache: cache legado sem chave — invalidando");
                clear();
            }

            // Replaces the fragment's map rather than merging, so stale in-memory categories do
            // not survive the restore.
            fragment.kidsPorCategoria.clear();
            if (cachedKidsPorCategoria != null && !cachedKidsPorCategoria.isEmpty()) {
                fragment.kidsPorCategoria.putAll(cachedKidsPorCategoria);
            }
            fragment.todosKids = cachedTodosKids != null ? cachedTodosKids : new ArrayList<>();
            // dataLoaded is true only if categories actually arrived.
            fragment.dataLoaded = cachedDataLoaded && !fragment.kidsPorCategoria.isEmpty();
            fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            fragment.currentPage = cachedCurrentPage;
            Log.d("KidsFragment", "✅ FragmentDataCache.restore kids=" + fragment.todosKids.size()
                    + " cats=" + fragment.kidsPorCategoria.size()
                    + " selected=" + fragment.categoriaSelecionada);
        }

        /**
         * Resets every field to its initial value, including the account key, so the next save
         * starts clean.
         */
        static synchronized void clear() {
            cachedKidsPorCategoria = null;
            cachedTodosKids = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPage = 0;
            cachedScrollPosition = -1;
            cachedAccountKey = null;
            Log.d("KidsFragment", "✅ FragmentDataCache.clear");
        }

        /**
         * Same test as cachedDataLoaded plus null checks. onCreateView uses it to choose restoring
         * over a fresh load.
         */
        static synchronized boolean hasData() {
            return cachedDataLoaded && cachedKidsPorCategoria != null
                    && !cachedKidsPorCategoria.isEmpty() && cachedCategoriaSelecionada != null;
        }

        static synchronized int getScrollPosition() {
            return cachedScrollPosition;
        }
    }

    /**
     * Public way for code outside this class to drop the snapshot.
     */
    public static void clearStaticCache() {
        FragmentDataCache.clear();
    }

    /**
     * Builds both lists and wires clicks, search and D-pad keys. The choice of data source is
     * deferred to a post so views are attached first. The sync receiver is registered last, and
     * broadcasts can arrive before the first load completes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kids, container, false);

        // Restaurar estado se necessário
        if (savedInstanceState != null) {
            // Restores selection, search text and page count from the bundle. Grid contents are
            // not in the bundle and come from the static snapshot or a reload.
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
            currentPage = savedInstanceState.getInt("current_page", 0);
        }

        // Inicializar optimizers
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        // A previous onDestroyView of this same instance may have shut the executor down, so a new
        // one is created here.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            categoryExecutor = Executors.newSingleThreadExecutor();
        }

        // View ids come from fragment_kids: rv_cat holds the chips, rv the posters, pb the loader
        // and fl_empty the empty state.
        recyclerViewCategorias = view.findViewById(R.id.rv_cat);
        recyclerViewKids = view.findViewById(R.id.rv);
        loadingView = view.findViewById(R.id.pb);
        emptyView = view.findViewById(R.id.fl_empty);
        ImageView iv_background = view.findViewById(R.id.iv_background);
        if (iv_background != null) {
            iv_background.setVisibility(View.VISIBLE);
        }


        // Setup RecyclerView de categorias
        adapterCategorias = new KidsCategoryAdapter(new ArrayList<>(), getContext());
        // Chips are listed vertically.
        recyclerViewCategorias.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerViewCategorias.setAdapter(adapterCategorias);
        recyclerViewCategorias.setHasFixedSize(true);
        recyclerViewCategorias.setItemViewCacheSize(8);
        recyclerViewCategorias.setItemAnimator(null);
        // The chip list itself never takes focus; only its chips do, through
        // FOCUS_AFTER_DESCENDANTS.
        recyclerViewCategorias.setFocusable(false);
        recyclerViewCategorias.setFocusableInTouchMode(false);
        recyclerViewCategorias.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Configurar RecyclerView no adapter
        adapterCategorias.setRecyclerView(recyclerViewCategorias);
        // Configurar foco dos itens ao serem anexados
        recyclerViewCategorias.addOnChildAttachStateChangeListener(new androidx.recyclerview.widget.RecyclerView.OnChildAttachStateChangeListener() {
            // Each chip gets focus handling when attached. The focus-line refresh is posted so it
            // runs after the row is laid out.
            @Override
            public void onChildViewAttachedToWindow(View view) {
                TouchFocusUtils.setupFocus(view);
                // Atualizar linhas de foco após attach
                view.post(() -> {
                    if (adapterCategorias != null) {
                        adapterCategorias.updateAllFocusLines();
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Atualizar linhas de foco após scroll
        recyclerViewCategorias.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            // Focus lines are refreshed only when scrolling stops, not on every frame.
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapterCategorias != null) {
                        adapterCategorias.updateAllFocusLines();
                    }
                }
            }
        });

        // Setup RecyclerView de kids com GridLayoutManager
        adapterKids = new KidsContentAdapter(new ArrayList<>(), getContext());
        // Three columns by default and four when ReflectionCache reports a large screen; an
        // exception during detection keeps three.
        int spanCount = 3;
        if (getContext() != null) {
            try {
                // Usar cache de reflexão para detectar tablets
                if (reflectionCache.isLargeScreen(getContext())) {
                    spanCount = 4;
                }
            } catch (Exception e) {
                android.util.Log.e("KidsFragment", "Erro ao detectar tamanho da tela", e);
            }
        }
        // GridLayoutManager com prefetch
        layoutManagerKids = new GridLayoutManager(getContext(), spanCount);
        // Prefetches two items ahead while scrolling.
        layoutManagerKids.setItemPrefetchEnabled(true);
        layoutManagerKids.setInitialPrefetchItemCount(2);
        recyclerViewKids.setLayoutManager(layoutManagerKids);
        recyclerViewKids.setAdapter(adapterKids);
        recyclerViewKids.setHasFixedSize(true);
        recyclerViewKids.setItemViewCacheSize(12);
        recyclerViewKids.setItemAnimator(null);
        // Focus handling for the grid comes from TouchFocusUtils; descendants then take focus
        // before the list.
        TouchFocusUtils.setupFocus(recyclerViewKids);
        recyclerViewKids.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Adicionar scroll listener para carregar mais conteúdo
        recyclerViewKids.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            // Throttled so a fast fling checks at most every 500 ms. The idle callback below
            // checks on every stop, so the final position is still evaluated.
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Throttle: verificar apenas a cada 500ms
                long now = System.currentTimeMillis();
                // Uses wall-clock millis, so the very first scroll always passes because
                // lastCheckTime starts at 0.
                if (now - lastCheckTime > CHECK_THROTTLE_MS) {
                    lastCheckTime = now;
                    checkAndLoadMore();
                }
            }

            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Quando scroll para (IDLE), verificar imediatamente
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    // Catches the case where the throttle skipped the last scroll events before
                    // the list stopped.
                    checkAndLoadMore();
                }
            }
        });

        // Click listener para categorias
        adapterCategorias.setOnItemClickListener(category -> {
            // Chips with a null or empty title are ignored.
            if (category == null) return;
            String title = category.getTitle();
            if (title == null || title.isEmpty()) return;

            Log.d(TAG_CAT, "CLICK categoria='" + title + "' (atual='" + categoriaSelecionada
                    + "', query='" + queryBusca + "')");

            // Limpar busca atual ao trocar de categoria
            if (etSearchKids != null && queryBusca != null && !queryBusca.trim().isEmpty()) {
                // Changing category clears any active search. setText fires the text watcher,
                // which later runs an empty filter through the debouncer and re-renders the
                // category.
                etSearchKids.setText("");
                queryBusca = "";
            }

            // Cancelar atualizações pendentes
            if (pendingUpdateRunnable != null && recyclerViewKids != null) {
                // Cancels a page update queued for the old category so it cannot land in the new
                // one.
                recyclerViewKids.removeCallbacks(pendingUpdateRunnable);
                pendingUpdateRunnable = null;
            }
            if (recyclerViewKids != null) {
                recyclerViewKids.removeCallbacks(null);
            }

            // Must be set before rendering, because mostrarKidsDaCategoria ignores any title that
            // differs from categoriaSelecionada.
            categoriaSelecionada = title;
            Log.d(TAG_CAT, "SET categoriaSelecionada='" + categoriaSelecionada + "'");

            // Atualizar seleção visual
            adapterCategorias.setSelectedCategory(categoriaSelecionada);

            // Atualizar topo
            atualizarTopo();

            if ("Favoritos".equals(categoriaSelecionada)) {
                Log.d(TAG_CAT, "mostrarFavoritos()");
                mostrarFavoritos();
            } else {
                Log.d(TAG_CAT, "mostrarKidsDaCategoria('" + categoriaSelecionada + "')");
                mostrarKidsDaCategoria(categoriaSelecionada);
            }

            keepFocusOnSelectedCategory(categoriaSelecionada);
        });

        // Click listener para conteúdo kids
        adapterKids.setOnItemClickListener(content -> {
            // Null items are ignored.
            if (content == null) return;

            // Verificar se é série ou filme
            boolean isSeries = isSeriesContent(content);

            // isSeriesContent decides by type, then a title episode pattern, then group words,
            // then the series group.
            if (isSeries) {
                // Para séries, abrir SeriesDetailsActivity
                Intent intent = new Intent(requireContext(), SeriesDetailsActivity.class);
                // Series extras use the series_ prefix. The poster falls back to the server poster
                // when no poster URL is set.
                intent.putExtra("series_id", content.getId());
                intent.putExtra("series_title", content.getTitle());
                intent.putExtra("series_poster", content.getPosterUrl() != null ? content.getPosterUrl() : content.getServerPosterUrl());
                intent.putExtra("series_backdrop", content.getBackdropUrl());
                intent.putExtra("series_description", content.getDescription());
                intent.putExtra("series_genre", content.getGenre());
                intent.putExtra("series_rating", content.getRating());
                intent.putExtra("series_release", content.getReleaseDate());
                intent.putExtra("series_tmdb_id", content.getTmdbId());
                intent.putExtra("series_directed", content.getDirectedBy());
                intent.putExtra("series_cast", content.getCast());
                intent.putExtra("from_kids", true); // Indicar que veio da tela de Kids
                startActivity(intent);
            } else {
                // Para filmes, usar MovieDetailsActivity (padrão)
                Intent intent = new Intent(requireContext(), MovieDetailsActivity.class);
                // The movie extras also carry the stream URL and duration, which the series extras
                // lack.
                intent.putExtra("movie_id", content.getId());
                intent.putExtra("movie_title", content.getTitle());
                intent.putExtra("movie_url", content.getUrl());
                intent.putExtra("movie_poster", content.getPosterUrl() != null ? content.getPosterUrl() : content.getServerPosterUrl());
                intent.putExtra("movie_backdrop", content.getBackdropUrl());
                intent.putExtra("movie_description", content.getDescription());
                intent.putExtra("movie_genre", content.getGenre());
                intent.putExtra("movie_duration", content.getDuration());
                intent.putExtra("movie_rating", content.getRating());
                intent.putExtra("movie_release", content.getReleaseDate());
                intent.putExtra("movie_tmdb_id", content.getTmdbId());
                intent.putExtra("movie_directed", content.getDirectedBy());
                intent.putExtra("movie_cast", content.getCast());
                intent.putExtra("from_kids", true); // Indicar que veio da tela de Kids
                startActivity(intent);
            }
        });

        // Long click para favoritos
        adapterKids.setOnItemLongClickListener(content -> handleFavoriteToggle(content));

        // Setup de busca
        etSearchKids = view.findViewById(R.id.et_search_kids);
        // The search row has two containers, fl_search_container and ll_search_container, sharing
        // one focus line.
        View vSearchFocusedLine = view.findViewById(R.id.v_search_focused_line);
        View llSearchContainer = view.findViewById(R.id.ll_search_container);
        flSearchContainer = view.findViewById(R.id.fl_search_container);

        // Configurar foco para FrameLayout de Buscar com linha de foco
        if (flSearchContainer != null && vSearchFocusedLine != null) {
            // The line is updated in a post and reads isFocused at that moment rather than
            // hasFocus, so rapid focus moves settle on the final state.
            flSearchContainer.setOnFocusChangeListener((v, hasFocus) -> {
                v.post(() -> {
                    if (vSearchFocusedLine != null) {
                        // Mostrar linha se o FrameLayout estiver focado
                        boolean shouldShow = v.isFocused();
                        vSearchFocusedLine.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    }
                });
            });
            
            // Navegação por D-pad no botão de busca
            flSearchContainer.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events are handled; key-up events pass through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                // Enter, centre or button A turns the search button into a live text field.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    activateKidsSearchInput();
                    return true;
                }
                // Down is always consumed here, even when no chip can take focus.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    handleKidsSidebarDpadDown(v);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right from the button goes to the first poster; false lets default
                    // navigation continue when the grid is empty.
                    return focusKidsPosterFromSidebar(0);
                }
                return false; // Deixar comportamento padrão para outras teclas
            });
            
            // Verificar estado inicial
            flSearchContainer.post(() -> {
                // Sets the line once after layout, in case the button already has focus.
                boolean isFocused = flSearchContainer.isFocused();
                if (vSearchFocusedLine != null) {
                    vSearchFocusedLine.setVisibility(isFocused ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Configurar foco para LinearLayout de Buscar com linha de foco
        if (llSearchContainer != null && vSearchFocusedLine != null) {
            // The line stays visible while either the inner or the outer search container holds
            // focus.
            llSearchContainer.setOnFocusChangeListener((v, hasFocus) -> {
                v.post(() -> {
                    // Mostrar linha se LinearLayout ou FrameLayout estiver focado
                    boolean shouldShow = v.isFocused() || (flSearchContainer != null && flSearchContainer.isFocused());
                    if (vSearchFocusedLine != null) {
                        vSearchFocusedLine.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    }
                });
            });
        }
        if (etSearchKids != null) {
            // Não focável até ENTER ativar teclado.
            etSearchKids.setFocusable(false);
            etSearchKids.setFocusableInTouchMode(false);
            // 300 is the debounce delay passed to SearchDebouncer, in milliseconds.
            searchDebouncer = new SearchDebouncer(300);

            // Each keystroke stores the trimmed text and schedules a filter; only the last
            // scheduled one within the delay is meant to run.
            etSearchKids.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // queryBusca changes on every keystroke, so checkAndLoadMore stops paging at
                    // once while the filter itself waits for the debounce.
                    String query = s.toString().trim();
                    queryBusca = query;

                    // Busca com debounce.
                    searchDebouncer.debounce(() -> filtrarKids(query));
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                }
            });

            // Same deferred focus-line update as the containers, for when the field itself has
            // focus.
            etSearchKids.setOnFocusChangeListener((v, hasFocus) -> {
                v.post(() -> {
                    if (vSearchFocusedLine != null) {
                        vSearchFocusedLine.setVisibility(v.isFocused() ? View.VISIBLE : View.GONE);
                    }
                });
            });

            // In touch mode a tap on the button turns on the field; in control mode the key
            // listener above does it.
            if (flSearchContainer != null && getContext() != null
                    && !TouchFocusUtils.isControlMode(getContext())) {
                flSearchContainer.setOnClickListener(v -> activateKidsSearchInput());
            }

            // Key handling while the field is live; other keys, including characters, reach the
            // field normally.
            etSearchKids.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    hideKidsSearchKeyboard();
                    deactivateKidsSearchInput(true);
                    focusSelectedCategoryChip(categoriaSelecionada != null && !categoriaSelecionada.isEmpty()
                            ? categoriaSelecionada : "Todos");
                    return true;
                }
                // Right leaves the field without returning focus to the button and targets the
                // first poster instead.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    hideKidsSearchKeyboard();
                    deactivateKidsSearchInput(false);
                    return focusKidsPosterFromSidebar(0);
                }
                return false;
            });
        }

        // Kids sem botão Voltar — ocultar container e linha.
        View flVoltarContainer = view.findViewById(R.id.fl_voltar_container);
        // The shared layout has a back button and its focus line, both hidden on this screen.
        View vVoltarFocusedLine = view.findViewById(R.id.v_voltar_focused_line);
        if (flVoltarContainer != null) {
            flVoltarContainer.setVisibility(View.GONE);
        }
        if (vVoltarFocusedLine != null) {
            vVoltarFocusedLine.setVisibility(View.GONE);
        }
        
        
        // Carregar favoritos uma vez após view estar pronta
        view.post(() -> {
            // Runs after layout. Order of preference: the static snapshot for this account, then
            // data still in this instance's memory, otherwise a first load.
            if (isAdded() && getContext() != null) {
                // Favorites are resolved early so chip counts and the Favoritos view have a value
                // soon.
                updateFavoritesCacheAsync();
                // Verificar se há dados no cache estático do fragment
                if (FragmentDataCache.hasData()) {
                    // Restaurar dados do cache estático
                    FragmentDataCache.restore(this);
                    // restore may have cleared a snapshot from another account; dataLoaded is then
                    // false and a fresh load takes over.
                    if (!dataLoaded) {
                        loadKidsContent();
                        return;
                    }
                    // With restored data, chips are rebuilt and the saved category is rendered
                    // again.
                    android.util.Log.d("KidsFragment", "✅ Dados restaurados do cache estático");
                    atualizarListaCategorias();
                    if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                        mostrarKidsDaCategoria(categoriaSelecionada);
                        // Restaurar posição de scroll se disponível
                        int scrollPosition = FragmentDataCache.getScrollPosition();
                        // The saved position is applied one frame later, after the render above
                        // has queued its first page.
                        if (scrollPosition >= 0 && recyclerViewKids != null && layoutManagerKids != null) {
                            recyclerViewKids.post(() -> {
                                layoutManagerKids.scrollToPosition(scrollPosition);
                            });
                        }
                    } else {
                        mostrarKidsDaCategoria("Todos");
                    }
                    // Ocultar loading view após restaurar cache
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                } else if (dataLoaded && !kidsPorCategoria.isEmpty()) {
                    // Usar cache em memória
                    atualizarListaCategorias();
                    if (categoriaSelecionada != null) {
                        mostrarKidsDaCategoria(categoriaSelecionada);
                    }
                    // Ocultar loading view após carregar do cache em memória
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                } else {
                    // Carregar dados pela primeira vez
                    loadKidsContent();
                }
            }
        });
        // Registered once per view; onDestroyView unregisters it.
        registerSyncReceiver();

        return view;
    }

    /**
     * Verifica se é TV ou tablet usando cache de reflexão
     */
    private boolean isLargeScreen() {
        // Same detection as in onCreateView. Returns false when there is no context or detection
        // throws.
        if (getContext() == null) {
            return false;
        }
        try {
            return reflectionCache.isLargeScreen(getContext());
        } catch (Exception e) {
            android.util.Log.e("KidsFragment", "Erro ao detectar tamanho da tela", e);
            return false;
        }
    }

    /**
     * Carrega conteúdo Kids do cache Room em background
     */
    private void loadKidsFromCache() {
        // Main Room path. On the executor it collects kids categories and their items under
        // roomLoadLock, then posts processKidsRoomLoad. When Room has nothing, it requests a
        // foreground sync and shows the loader, and the sync-complete broadcast calls back here
        // later.
        if (!isAdded() || getContext() == null) {
            return;
        }
        // The executor may have been shut down by onDestroyView, so it is recreated before use.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            categoryExecutor = Executors.newSingleThreadExecutor();
        }
        // Context and activity are captured on the calling thread, since getContext may already be
        // null when the task runs.
        final Context context = getContext();
        final Activity activity = getActivity();
        if (context == null || activity == null) {
            return;
        }

        categoryExecutor.execute(() -> {
            try {
                if (!isAdded()) {
                    return;
                }
                // Elapsed-realtime start, used only for the DB_HIT log.
                final long startMs = SystemClock.elapsedRealtime();
                final List<ContentItem> cached;
                final boolean hasRoomData;
                // Collecting names and loading items happen under one lock, so the id map read by
                // the loader is the one just rebuilt.
                synchronized (roomLoadLock) {
                    collectKidsCategoriesFromRoom(context.getApplicationContext());
                    cached = loadAllKidsItemsByCategoryFromRoom(context.getApplicationContext());
                    // True when kids category names exist, even if none of them has items yet.
                    hasRoomData = !roomKidsCategoryNames.isEmpty();
                }
                final int itemCount = cached != null ? cached.size() : 0;
                final XtreamDataManager sourceProbe = XtreamDataManager.getInstance(context.getApplicationContext());
                // When isFullCatalogReady is false, a sync is still queued even though Room
                // returned data.
                final boolean isFull = sourceProbe != null && sourceProbe.isFullCatalogReady();
                com.dalnero.fusion.utils.MigrationFlags.log(
                        "UI_KIDS_LOAD_CACHE roomCategories="
                                + roomKidsCategoryNames.size()
                                + " roomItems=" + itemCount
                                + " datasetMode=" + (isFull ? "FULL" : "PREVIEW"));
                // Renders when there are items, or at least kids category names; with names only,
                // chips appear while items are hydrated.
                if (cached != null && (!cached.isEmpty() || hasRoomData)) {
                    long elapsedMs = SystemClock.elapsedRealtime() - startMs;
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "DB_HIT screen=Kids domain=MOVIES|SERIES query=kids_categories "
                                    + "count=" + itemCount
                                    + " categories=" + roomKidsCategoryNames.size()
                                    + " elapsedMs=" + elapsedMs
                                    + " thread=" + Thread.currentThread().getName()
                                    + " source=room");
                    if (!isFull) {
                        com.dalnero.fusion.utils.MigrationFlags.log(
                                "SYNC_ENQUEUE_PREVIEW screen=Kids reason=preview_with_data");
                        enqueueKidsSync(context.getApplicationContext(), "Kids_preview");
                    }
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        processKidsRoomLoad(cached, hasRoomData);
                    });
                } else {
                    // Room empty: request a sync, show the loader and wait for the sync broadcast.
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "UI_STATE screen=Kids state=LOADING reason=room_empty_sync_enqueued");
                    enqueueKidsSync(context.getApplicationContext(), "Kids_room_empty");
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                android.util.Log.e("KidsFragment", "❌ Erro ao carregar kids do cache", e);
            }
        });
    }

    /**
     * Replaces in-memory data with the Room result grouped by item group, adding an empty list for
     * each Room category so its chip appears. When there are names but no items, the loader stays
     * up and a Room hydration is scheduled.
     */
    private void processKidsRoomLoad(List<ContentItem> cached, boolean hasRoomCategories) {
        // Drops the per-instance lookup cache because the data set is being replaced.
        clearKidsContentCache();
        if (cached == null) {
            cached = new ArrayList<>();
        }
        // Grouping is done outside the lock; only the swap into the shared map and list is
        // synchronized.
        Map<String, List<ContentItem>> grouped = buildKidsPorCategoriaFromRoom(cached);
        synchronized (kidsPorCategoria) {
            kidsPorCategoria.clear();
            kidsPorCategoria.putAll(grouped);
            todosKids.clear();
            todosKids.addAll(cached);
        }
        // dataLoaded is true even when every category list is empty, as long as some category key
        // exists.
        dataLoaded = !kidsPorCategoria.isEmpty();

        // The empty state is shown only when Room has neither items nor kids category names.
        if (kidsPorCategoria.isEmpty() && !hasRoomCategories) {
            mostrarEstadoVazio();
            return;
        }

        // The second argument keeps the loader visible while chips have no items yet.
        atualizarUIComCategorias(criarListaCategorias(), cached.isEmpty() && hasRoomCategories);
        if (cached.isEmpty() && hasRoomCategories) {
            scheduleKidsCategoriesHydration("Kids_categories_only");
        }
    }

    private boolean isAwaitingKidsSync() {
        if (todosKids != null && !todosKids.isEmpty()) {
            return false;
        }
        synchronized (roomKidsCategoryNames) {
            return !roomKidsCategoryNames.isEmpty();
        }
    }

    /**
     * Loader visible, empty view and grid hidden. Does nothing when detached.
     */
    private void showKidsLoadingState() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewKids != null) {
            recyclerViewKids.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the loader; grid and empty view visibility are left to the caller.
     */
    final void hideKidsLoadingState() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes characters in the Unicode symbol categories So and Sk, trims and lower-cases, so
     * 'Desenhos ⭐' and 'desenhos' give the same key. Null gives an empty string.
     */
    private String normalizeKidsCategoryKey(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\p{So}\\p{Sk}]", "").trim().toLowerCase(Locale.ROOT);
    }

    private List<ContentItem> resolveKidsForCategory(String categoria) {
        if (categoria == null) {
            return null;
        }
        List<ContentItem> direct = kidsPorCategoria.get(categoria);
        if (direct != null && !direct.isEmpty()) {
            return direct;
        }
        // A title that is all symbols normalizes to empty and is not searched further.
        String key = normalizeKidsCategoryKey(categoria);
        if (key.isEmpty()) {
            return null;
        }
        synchronized (kidsPorCategoria) {
            for (Map.Entry<String, List<ContentItem>> entry : kidsPorCategoria.entrySet()) {
                if (entry.getKey() == null || "Todos".equals(entry.getKey())) {
                    continue;
                }
                if (key.equals(normalizeKidsCategoryKey(entry.getKey()))) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Groups items by their own group text and then adds an empty entry for each Room kids
     * category name that is not already a key, so every Room category has a chip even before its
     * items load.
     */
    private Map<String, List<ContentItem>> buildKidsPorCategoriaFromRoom(List<ContentItem> kids) {
        Map<String, List<ContentItem>> grouped = agruparPorCategoriaKids(kids);
        synchronized (roomKidsCategoryNames) {
            for (String room : roomKidsCategoryNames) {
                if (room != null && !room.isEmpty()) {
                    grouped.computeIfAbsent(room, k -> new ArrayList<>());
                }
            }
        }
        return grouped;
    }

    /**
     * Registers at most one receiver per view. Broadcasts decide between a coalesced refresh when
     * content is already shown and a full Room reload otherwise.
     */
    private void registerSyncReceiver() {
        if (syncCompleteReceiver != null) {
            return;
        }
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only MOVIES and SERIES completions concern this screen.
                String domain = intent.getStringExtra("domain");
                if (!"MOVIES".equals(domain) && !"SERIES".equals(domain)) {
                    return;
                }
                // A broadcast arriving after the fragment is detached is ignored.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                int itemCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                boolean todosEmpty = todosKids == null || todosKids.isEmpty();
                // A full reload is needed whenever the grid or the data is empty; otherwise only
                // the coalesced refresh runs.
                boolean needsFullRefresh = todosEmpty
                        || !dataLoaded
                        || kidsPorCategoria.isEmpty()
                        || adapterKids == null
                        || adapterKids.getItemCount() == 0;
                // Both filters below count against the last refresh of the same domain: a MOVIES
                // result is never dropped for following a SERIES one (or the reverse).
                boolean sameDomain = domain.equals(lastSyncRefreshDomain);
                // Example: a second MOVIES broadcast 1.5 s after the last accepted MOVIES one is
                // dropped while items are already loaded; a SERIES one at the same moment is still
                // handled.
                if (sameDomain && !todosEmpty && now - lastSyncRefreshMs < SYNC_REFRESH_THROTTLE_MS) {
                    return;
                }
                // Growth filter: with 1000 items last time, a new count below 1150 is ignored
                // while the screen already shows content. It never applies when a full refresh is
                // needed or either count is 0.
                if (sameDomain && !needsFullRefresh && itemCount > 0 && lastSyncRefreshItemCount > 0
                        && itemCount < lastSyncRefreshItemCount * 1.15) {
                    return;
                }
                // Updated only for broadcasts that pass both filters.
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemCount;
                lastSyncRefreshDomain = domain;
                com.dalnero.fusion.utils.MigrationFlags.log(
                        "SYNC_BROADCAST_RECEIVED screen=Kids domain="
                                + domain + " items=" + itemCount
                                + " needsFullRefresh=" + needsFullRefresh);
                // Incremental case: the Room reload is debounced by 500 ms so a burst of
                // broadcasts causes one reload.
                if (!needsFullRefresh && dataLoaded && adapterKids != null && adapterKids.getItemCount() > 0) {
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "ROOM_REFRESH_TRIGGERED screen=Kids domain="
                                    + domain + " reason=sync_incremental");
                    scheduleCoalescedSyncUi();
                } else {
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "ROOM_REFRESH_TRIGGERED screen=Kids domain="
                                    + domain + " reason=sync_full");
                    loadKidsFromCache();
                }
            }
        };
        // Action name of the sync-complete broadcast; the sender must use the same string.
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        // Local in-process broadcasts only. requireContext throws if the fragment is not attached
        // at this point.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    /**
     * Any exception from unregistering is ignored. The field is cleared so a later
     * registerSyncReceiver registers again.
     */
    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception ignored) {
            }
            syncCompleteReceiver = null;
        }
    }

    /**
     * Debounce: each call cancels the pending reload and posts a new one 500 ms later, so a burst
     * of broadcasts causes one loadKidsFromCache. Without the grid view it reloads at once.
     */
    private void scheduleCoalescedSyncUi() {
        if (recyclerViewKids == null) {
            loadKidsFromCache();
            return;
        }
        if (pendingSyncUiRunnable != null) {
            recyclerViewKids.removeCallbacks(pendingSyncUiRunnable);
        }
        // The runnable clears its own reference before loading, so a broadcast during the load can
        // schedule another one.
        pendingSyncUiRunnable = () -> {
            pendingSyncUiRunnable = null;
            loadKidsFromCache();
        };
        recyclerViewKids.postDelayed(pendingSyncUiRunnable, SYNC_UI_COALESCE_MS);
    }

    /**
     * Coleta as categorias Kids do Room e carrega os itens delas.
     */
    private List<ContentItem> tryLoadKidsFromRoom(Context appCtx) {
        // Same two steps as loadKidsFromCache, without the lock or a thread change; the caller
        // chooses the thread.
        collectKidsCategoriesFromRoom(appCtx);
        return loadAllKidsItemsByCategoryFromRoom(appCtx);
    }

    /**
     * Leaves the existing lists untouched when the Room catalog flag is off, no account key
     * resolves or there is no repository. Otherwise it rebuilds both lists from the domains whose
     * structure is ready, and returns whether any kids category was found.
     */
    private boolean collectKidsCategoriesFromRoom(Context appCtx) {
        if (!com.dalnero.fusion.utils.MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            return false;
        }

        // Account scoping: categories are read for the resolved account key only.
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return false;
        }

        // The cast requires the application context to be a TvOnlinePlusApplication.
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (repo == null) {
            return false;
        }

        // Both lists are cleared before refilling so categories removed from Room disappear.
        roomKidsCategoryNames.clear();
        roomKidsCategoryIdToName.clear();

        // A domain whose structure is not ready yet contributes no categories; a later sync
        // broadcast triggers another pass.
        if (repo.isStructureReady(accountKey, "MOVIES")) {
            collectKidsCategories(repo, accountKey, "MOVIES");
        }
        if (repo.isStructureReady(accountKey, "SERIES")) {
            collectKidsCategories(repo, accountKey, "SERIES");
        }
        return !roomKidsCategoryNames.isEmpty();
    }

    /**
     * Carrega todos os itens kids das categorias salvas.
     */
    private List<ContentItem> loadAllKidsItemsByCategoryFromRoom(Context appCtx) {
        // Reads every item of every kids category with allItemsByCategory, one query per DOMAIN|id
        // key, and concatenates them without de-duplication. Names are collected first if none are
        // known yet.
        if (roomKidsCategoryNames.isEmpty()) {
            collectKidsCategoriesFromRoom(appCtx);
        }
        // With no known ids there is nothing to query, and an empty list is returned.
        if (roomKidsCategoryIdToName.isEmpty()) {
            return new ArrayList<>();
        }

        String accountKey = resolveAccountKey(appCtx);
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (accountKey == null || accountKey.isEmpty() || repo == null) {
            return new ArrayList<>();
        }

        List<ContentItem> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> entry : roomKidsCategoryIdToName.entrySet()) {
            if (entry.getKey() == null || seen.contains(entry.getKey())) {
                continue;
            }
            seen.add(entry.getKey());
            // Keys without a '|' or with nothing on one side are skipped; MOVIES|7 gives domain
            // MOVIES and id 7.
            int sep = entry.getKey().indexOf('|');
            if (sep <= 0 || sep >= entry.getKey().length() - 1) {
                continue;
            }
            String domain = entry.getKey().substring(0, sep);
            String categoryId = entry.getKey().substring(sep + 1);
            List<ContentItem> items =
                    repo.allItemsByCategory(accountKey, domain, categoryId);
            if (items != null && !items.isEmpty()) {
                all.addAll(items);
            }
        }

        com.dalnero.fusion.utils.MigrationFlags.log(
                "UI_KIDS_CATEGORY_LOAD categories=" + roomKidsCategoryNames.size()
                        + " items=" + all.size()
                        + " source=room_by_category");
        // The returned list is never null; callers still test for it.
        return all;
    }

    /**
     * Loads the items of all Room categories whose normalized display name equals the requested
     * one, so a name present in both MOVIES and SERIES yields items from both. Returns an empty
     * list for a blank name or a missing account or repository.
     */
    private List<ContentItem> loadKidsItemsForCategoryName(Context appCtx, String categoryName) {
        if (categoryName == null || categoryName.trim().isEmpty()) {
            return new ArrayList<>();
        }
        if (roomKidsCategoryIdToName.isEmpty()) {
            collectKidsCategoriesFromRoom(appCtx);
        }
        String accountKey = resolveAccountKey(appCtx);
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (accountKey == null || accountKey.isEmpty() || repo == null) {
            return new ArrayList<>();
        }
        // Matching uses the same normalization as the chips, so symbols and case do not block a
        // match.
        String targetKey = normalizeKidsCategoryKey(categoryName);
        List<ContentItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> entry : roomKidsCategoryIdToName.entrySet()) {
            if (entry.getValue() == null || entry.getKey() == null) {
                continue;
            }
            if (!targetKey.equals(normalizeKidsCategoryKey(entry.getValue()))) {
                continue;
            }
            // Set.add returns false for a key already read.
            if (!seen.add(entry.getKey())) {
                continue;
            }
            int sep = entry.getKey().indexOf('|');
            if (sep <= 0 || sep >= entry.getKey().length() - 1) {
                continue;
            }
            String domain = entry.getKey().substring(0, sep);
            String categoryId = entry.getKey().substring(sep + 1);
            List<ContentItem> items =
                    repo.allItemsByCategory(accountKey, domain, categoryId);
            if (items != null && !items.isEmpty()) {
                out.addAll(items);
            }
        }
        return out;
    }

    /**
     * Reidrata Room em background e agrega nas categorias atuais.
     */
    private void scheduleKidsCategoriesHydration(String source) {
        // Reloads all kids items from Room on the executor and merges them into the current map.
        // If Room still returns nothing, it falls back to API fetches for the selected category.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            categoryExecutor = Executors.newSingleThreadExecutor();
        }
        // Only these two sources are de-duplicated; any other source always queues a new pass.
        if ("Kids_categories_only".equals(source) || "Kids_open".equals(source)) {
            if (kidsCategoryHydrationInFlight != null) {
                return;
            }
            kidsCategoryHydrationInFlight = "ALL";
        }
        // Queued behind any earlier executor work, so a Room reload already queued finishes first.
        categoryExecutor.execute(() -> {
            if (!isAdded()) {
                kidsCategoryHydrationInFlight = null;
                return;
            }
            // The application context is used so the work does not hold the activity.
            final Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
            if (ctx == null) {
                kidsCategoryHydrationInFlight = null;
                return;
            }
            final List<ContentItem> items;
            synchronized (roomLoadLock) {
                items = loadAllKidsItemsByCategoryFromRoom(ctx);
            }
            // Cleared before posting to the UI, so a new hydration may start while the merge is
            // still pending.
            kidsCategoryHydrationInFlight = null;
            if (items == null || items.isEmpty()) {
                tryHydrateCurrentKidsCategoryFromApi(source);
                return;
            }
            Activity act = getActivity();
            if (act == null) {
                return;
            }
            act.runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                mergeKidsItemsAndRefreshUi(items, source);
            });
        });
    }

    private void hydrateKidsCategoryIfNeeded(String categoria, String source) {
        if ("Favoritos".equals(categoria)) {
            return;
        }
        if ("Todos".equals(categoria)) {
            if (todosKids == null || todosKids.isEmpty()) {
                scheduleKidsCategoriesHydration(source);
            }
            return;
        }
        List<ContentItem> current = resolveKidsForCategory(categoria);
        if (current != null && !current.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = kidsCategoryLastHydrationMs.get(categoria);
        // Example: a second attempt 1.0 s after the first returns here; one at 3.0 s goes ahead.
        if (last != null && now - last < KIDS_CATEGORY_HYDRATION_COOLDOWN_MS) {
            return;
        }
        // Recorded before the work starts, so an attempt that finds nothing also counts toward the
        // cooldown.
        kidsCategoryLastHydrationMs.put(categoria, now);
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            categoryExecutor = Executors.newSingleThreadExecutor();
        }
        categoryExecutor.execute(() -> {
            if (!isAdded()) {
                return;
            }
            final Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
            if (ctx == null) {
                return;
            }
            final List<ContentItem> items;
            // Locked like the other Room readers, so a concurrent collect pass cannot clear the id
            // map mid-read.
            synchronized (roomLoadLock) {
                items = loadKidsItemsForCategoryName(ctx, categoria);
            }
            // Nothing in Room for this name: try the API for each of its ids.
            if (items == null || items.isEmpty()) {
                tryFetchKidsCategoryOnDemand(categoria, source);
                return;
            }
            Activity act = getActivity();
            if (act == null) {
                return;
            }
            act.runOnUiThread(() -> {
                // The result is dropped if the user moved to another category meanwhile; those
                // items are not stored.
                if (!isAdded() || !categoria.equals(categoriaSelecionada)) {
                    return;
                }
                // Merge, re-render and recount, in that order, so the grid and the chip counts
                // show the new items together.
                mergeKidsCategoryIntoCache(categoria, items);
                renderCurrentCategory();
                refreshKidsCategoryCountsOnAdapter();
            });
        });
    }

    private void mergeKidsItemsAndRefreshUi(List<ContentItem> items, String source) {
        Map<String, List<ContentItem>> grouped = buildKidsPorCategoriaFromRoom(items);
        synchronized (kidsPorCategoria) {
            for (Map.Entry<String, List<ContentItem>> entry : grouped.entrySet()) {
                // Empty groups, such as the placeholders added for Room names, never overwrite a
                // category that already has items.
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                kidsPorCategoria.put(entry.getKey(), entry.getValue());
            }
            // Called while holding the kidsPorCategoria lock; rebuildTodosKidsList takes the same
            // lock again, which Java monitors allow.
            rebuildTodosKidsList();
            dataLoaded = !kidsPorCategoria.isEmpty();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        hideKidsLoadingState();
        // Logs the hydration source and resulting sizes under MigrationFlags.
        com.dalnero.fusion.utils.MigrationFlags.log(
                "UI_KIDS_HYDRATED source=" + source
                        + " items=" + items.size()
                        + " categories=" + kidsPorCategoria.size());
        refreshKidsCategoryCountsOnAdapter();
        renderCurrentCategory();
        atualizarTopo();
    }

    final void mergeKidsCategoryIntoCache(String categoria, List<ContentItem> items) {
        // Appends new items to one category, keeping existing order and skipping items whose id,
        // or title when the id is null, was already seen. Example: existing [a, b] plus [b, c]
        // gives [a, b, c]. dataLoaded becomes true even when the merged list is empty.
        synchronized (kidsPorCategoria) {
            List<ContentItem> merged = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            List<ContentItem> existing = kidsPorCategoria.get(categoria);
            if (existing != null) {
                for (ContentItem item : existing) {
                    if (item != null) {
                        seen.add(item.getId() != null ? item.getId() : item.getTitle());
                        merged.add(item);
                    }
                }
            }
            for (ContentItem item : items) {
                if (item != null && seen.add(item.getId() != null ? item.getId() : item.getTitle())) {
                    merged.add(item);
                }
            }
            kidsPorCategoria.put(categoria, merged);
            rebuildTodosKidsList();
            dataLoaded = true;
        }
    }

    private void rebuildTodosKidsList() {
        todosKids.clear();
        Set<String> seen = new HashSet<>();
        synchronized (kidsPorCategoria) {
            for (Map.Entry<String, List<ContentItem>> e : kidsPorCategoria.entrySet()) {
                if ("Todos".equals(e.getKey()) || e.getValue() == null) {
                    continue;
                }
                for (ContentItem item : e.getValue()) {
                    if (item == null) {
                        continue;
                    }
                    String key = item.getId() != null ? item.getId() : item.getTitle();
                    if (key != null && seen.add(key)) {
                        todosKids.add(item);
                    }
                }
            }
            if (!todosKids.isEmpty()) {
                kidsPorCategoria.put("Todos", new ArrayList<>(todosKids));
            }
        }
    }

    final void refreshKidsCategoryCountsOnAdapter() {
        if (adapterCategorias == null) {
            return;
        }
        Map<String, Integer> out = new HashMap<>();
        out.put("Todos", todosKids != null ? todosKids.size() : 0);
        out.put("Favoritos", getCachedFavoritesCount());
        synchronized (kidsPorCategoria) {
            for (String key : kidsPorCategoria.keySet()) {
                if ("Todos".equals(key)) {
                    continue;
                }
                List<ContentItem> list = kidsPorCategoria.get(key);
                out.put(key, list != null ? list.size() : 0);
            }
        }
        adapterCategorias.setCategoryCounts(out);
    }

    private void tryHydrateCurrentKidsCategoryFromApi(String source) {
        if (!isAdded() || getContext() == null || categoriaSelecionada == null
                || "Favoritos".equals(categoriaSelecionada)) {
            return;
        }
        if ("Todos".equals(categoriaSelecionada)) {
            synchronized (roomKidsCategoryNames) {
                for (String name : roomKidsCategoryNames) {
                    tryFetchKidsCategoryOnDemand(name, source + "_all");
                }
            }
            return;
        }
        tryFetchKidsCategoryOnDemand(categoriaSelecionada, source);
    }

    private void tryFetchKidsCategoryOnDemand(String categoryName, String source) {
        // Issues one API request per Room category id whose name normalizes to the target,
        // skipping ids already in flight. Without a service, or with no matching ids, nothing is
        // requested. Results are merged under the requested name on the main thread.
        if (!isAdded() || getContext() == null) {
            return;
        }
        XtreamDataManager dm = XtreamDataManager.getInstance(getContext());
        XtreamCodesService service = dm != null ? dm.getXtreamService() : null;
        if (service == null) {
            return;
        }
        String targetKey = normalizeKidsCategoryKey(categoryName);
        for (Map.Entry<String, String> entry : roomKidsCategoryIdToName.entrySet()) {
            if (entry.getValue() == null || !targetKey.equals(normalizeKidsCategoryKey(entry.getValue()))) {
                continue;
            }
            int sep = entry.getKey() != null ? entry.getKey().indexOf('|') : -1;
            if (sep <= 0 || sep >= entry.getKey().length() - 1) {
                continue;
            }
            String domain = entry.getKey().substring(0, sep);
            String categoryId = entry.getKey().substring(sep + 1);
            String fetchKey = domain + "|" + categoryId;
            // Set.add acts as the claim; false means another request for this key is still
            // outstanding.
            if (!kidsCategoryFetchInFlight.add(fetchKey)) {
                continue;
            }
            final String logDomain = domain;
            final String logCatId = categoryId;
            com.dalnero.fusion.utils.MigrationFlags.log(
                    "CATEGORY_HYDRATION_START domain=" + logDomain
                            + " categoryId=" + logCatId + " source=" + source + " screen=Kids");
            // Resultado da API: libera o in-flight e agrega a categoria ao cache
            XtreamCodesService.XtreamCallback callback = new XtreamCodesService.XtreamCallback() {
                @Override
                public void onSuccess(List<ContentItem> items) {
                    kidsCategoryFetchInFlight.remove(fetchKey);
                    // An empty result only releases the in-flight key; the category stays empty
                    // and the loader is not hidden by this path.
                    if (items == null || items.isEmpty()) {
                        return;
                    }
                    Activity act = getActivity();
                    if (act == null) {
                        return;
                    }
                    // The merge runs even if the user has since switched category;
                    // renderCurrentCategory then shows whatever is selected.
                    act.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        mergeKidsCategoryIntoCache(categoryName, items);
                        hideKidsLoadingState();
                        refreshKidsCategoryCountsOnAdapter();
                        renderCurrentCategory();
                    });
                }

                @Override
                public void onError(String error) {
                    // Errors only release the key, so a later hydration can retry after the
                    // cooldown.
                    kidsCategoryFetchInFlight.remove(fetchKey);
                }
            };
            // SERIES keys use the series endpoint; every other domain uses the movies endpoint.
            if ("SERIES".equals(domain)) {
                service.getSeries(categoryId, callback);
            } else {
                service.getMovies(categoryId, callback);
            }
        }
    }

    /**
     * Preenche roomKidsCategoryNames/IdToName (sem SELECT de itens).
     */
    private void collectKidsCategories(CatalogRepository repo, String accountKey, String domain) {
        // Keeps categories that have an id and whose name matches a kids keyword. Display names
        // are stored once for the chips, while the id map holds one entry per domain and id.
        List<CatalogRepository.CategoryModel> cats =
                repo.categories(accountKey, domain);
        if (cats == null || cats.isEmpty()) {
            return;
        }
        for (CatalogRepository.CategoryModel cat : cats) {
            if (cat == null || cat.categoryId == null) {
                continue;
            }
            // Names that are null or empty fail the keyword test, so only named categories get
            // this far.
            if (!matchesKidsKeyword(cat.name)) {
                continue;
            }
            String displayName = cat.name != null && !cat.name.isEmpty()
                    ? cat.name : "Geral";
            synchronized (roomKidsCategoryNames) {
                // contains plus add happen under the list's own lock so two passes cannot add the
                // same name twice.
                if (!roomKidsCategoryNames.contains(displayName)) {
                    roomKidsCategoryNames.add(displayName);
                }
            }
            roomKidsCategoryIdToName.put(domain + "|" + cat.categoryId, displayName);
        }
    }


    private String resolveAccountKey(Context ctx) {
        // Prefers the last used account key and falls back to one computed from AppPrefs; callers
        // treat null or empty as no account.
        String key = AccountScope.getLastAccountKey(ctx);
        if (key != null && !key.isEmpty()) {
            return key;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /** Chave estável do cache estático (nunca nula). */
    private String resolveCacheAccountKey(Context ctx) {
        // Checks the two sources in the opposite order to resolveAccountKey, AppPrefs first, and
        // turns null into an empty string so FragmentDataCache can compare keys directly.
        if (ctx == null) {
            return "";
        }
        String fromPrefs = AccountScope.computeAccountKeyFromPrefs(
                ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (fromPrefs != null && !fromPrefs.isEmpty()) {
            return fromPrefs;
        }
        String lastKey = AccountScope.getLastAccountKey(ctx);
        return lastKey != null ? lastKey : "";
    }

    private void enqueueKidsSync(Context appCtx) {
        // Uses the default source tag Kids.
        enqueueKidsSync(appCtx, "Kids");
    }

    private void enqueueKidsSync(Context appCtx, String source) {
        // Asks CatalogSyncManager for a foreground sync of both MOVIES and SERIES, tagged with the
        // source. Nothing is queued without an account key.
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx, accountKey, "MOVIES", false, source);
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx, accountKey, "SERIES", false, source);
        com.dalnero.fusion.utils.MigrationFlags.log(
                "SYNC_ENQUEUE domain=MOVIES|SERIES policy=foreground source=" + source);
    }

    /**
     * Mostra todos os itens Kids (agrupa de todas as categorias Kids)
     */
    private void mostrarTodosKids() {
        categoriaSelecionada = "Todos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Todos");
        }

        // Garantir que kidsPorCategoria tenha entrada para "Todos"
        if (!kidsPorCategoria.containsKey("Todos") || kidsPorCategoria.get("Todos") == null || kidsPorCategoria.get("Todos").isEmpty()) {
            // Se todosKids já está preenchido, usar ele; caso contrário, construir
            if (todosKids == null || todosKids.isEmpty()) {
                List<ContentItem> all = new ArrayList<>();
                for (Map.Entry<String, List<ContentItem>> entry : kidsPorCategoria.entrySet()) {
                    if (!"Todos".equals(entry.getKey()) && entry.getValue() != null) {
                        all.addAll(entry.getValue());
                    }
                }
                todosKids = all;
            }
            kidsPorCategoria.put("Todos", todosKids);
        }
        // Se houver busca, aplicar filtro
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            // An active search replaces paging; the filter runs over all kids.
            filtrarKids(queryBusca);
            return;
        }
        List<ContentItem> allKids = kidsPorCategoria.get("Todos");
        if (allKids == null || allKids.isEmpty()) {
            // With Room categories known but no items, the loader is shown and a hydration is
            // started instead of the empty state.
            if (isAwaitingKidsSync()) {
                showKidsLoadingState();
                hydrateKidsCategoryIfNeeded("Todos", "todos_empty");
            } else {
                // Truly empty: clear the grid and show the empty view.
                if (adapterKids != null) {
                    adapterKids.updateList(new ArrayList<>());
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (recyclerViewKids != null) {
                    recyclerViewKids.setVisibility(View.GONE);
                }
                hideKidsLoadingState();
            }
        } else {
            // Resetar paginação
            currentPage = 0;
            // Paging restarts at page 0 before the first 24 items are appended.
            displayedKids.clear();
            isLoadingMore = false;
            hideKidsLoadingState();
            loadMoreKidsForCategory(allKids);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewKids != null) {
                recyclerViewKids.setVisibility(View.VISIBLE);
            }
        }

        atualizarTopo();
    }

    private void mostrarKidsDaCategoria(String categoria) {
        Log.d(TAG_CAT, "ENTER mostrarKidsDaCategoria('" + categoria + "') (selecionada='"
                + categoriaSelecionada + "', displayed=" + (displayedKids != null ? displayedKids.size() : -1) + ")");

        // Caso especial: "Todos" agrupa todos os Kids
        if ("Todos".equals(categoria)) {
            mostrarTodosKids();
            return;
        }

        if ("Favoritos".equals(categoria)) {
            mostrarFavoritos();
            return;
        }

        // GUARD anti race: se a categoria pedida não é mais a selecionada, descartar.
        if (categoria == null || !categoria.equals(categoriaSelecionada)) {
            // The title is logged next to the current selection so ignored calls can be told apart
            // from real renders.
            Log.d(TAG_CAT, "IGNORADO (race): categoria='" + categoria + "' != selecionada='"
                    + categoriaSelecionada + "'");
            return;
        }

        // Se houver busca, aplicar filtro na categoria
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            // An active search takes over, and the filter decides what the grid shows.
            filtrarKids(queryBusca);
            return;
        }

        // Cancelar qualquer atualização pendente
        if (pendingUpdateRunnable != null && recyclerViewKids != null) {
            // Cancels a page still queued for the previous render so it does not mix with this
            // one.
            recyclerViewKids.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (recyclerViewKids != null) {
            recyclerViewKids.removeCallbacks(null);
        }

        // Uses the exact or normalized match from resolveKidsForCategory.
        List<ContentItem> kids = resolveKidsForCategory(categoria);
        if (kids == null || kids.isEmpty()) {
            Log.d("KidsFragment", "Categoria vazia, hidratando: " + categoria);
            // Empty or missing category: loader on, grid cleared and hidden, and a hydration
            // started; a later render fills the grid when items arrive.
            showKidsLoadingState();
            hydrateKidsCategoryIfNeeded(categoria, "category_empty");
            displayedKids.clear();
            if (adapterKids != null) {
                adapterKids.updateList(new ArrayList<>());
            }
            atualizarTopo();
            if (recyclerViewKids != null) {
                recyclerViewKids.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            return;
        }

        // Resetar paginação
        currentPage = 0;
        // Paging restarts from page 0 for this category.
        displayedKids.clear();
        isLoadingMore = false;

        // Carregar primeira página
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            filtrarKids(queryBusca);
        } else {
            hideKidsLoadingState();
            loadMoreKidsForCategory(kids);
        }

        // Called after the first page is queued; the adapter itself updates in a later frame.
        atualizarTopo();

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewKids != null) {
            recyclerViewKids.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carrega a próxima página quando o scroll se aproxima do fim
     */
    private void checkAndLoadMore() {
        // Decides from the grid position whether to append the next page. It applies only to paged
        // category views, not to search results or Favoritos.
        if (isLoadingMore || categoriaSelecionada == null || layoutManagerKids == null) {
            return;
        }

        // Resultados de busca já são exibidos completos; não paginar a categoria
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            return;
        }

        // Não paginar quando estiver vendo Favoritos
        if ("Favoritos".equals(categoriaSelecionada)) {
            return;
        }

        // The layout manager's count is the number of items already handed to the adapter, not the
        // category size.
        int itemCount = layoutManagerKids.getItemCount();
        if (itemCount == 0) {
            return;
        }

        int lastVisible = layoutManagerKids.findLastVisibleItemPosition();
        if (lastVisible < 0) {
            return;
        }

        // Threshold: 75% da lista OU 8 itens antes do fim (o que vier primeiro)
        int thresholdPosition = (int) (itemCount * LOAD_THRESHOLD_PERCENT);
        // Example: 48 loaded items give 36 and 40, so the next page loads once position 36 is
        // visible. With 6 items the values are 4 and 0, so any visible item triggers a load.
        int minLoadPosition = Math.max(0, itemCount - THRESHOLD_MIN_ITEMS);

        // Se o último item visível está além do threshold OU muito próximo do fim
        if (lastVisible >= Math.min(thresholdPosition, minLoadPosition)) {
            // loadMoreKids returns quietly when the category has no further page.
            loadMoreKids();
        }
    }

    /**
     * Carrega mais itens de uma categoria específica
     */
    private void loadMoreKidsForCategory(List<ContentItem> allKids) {
        // Appends page currentPage of the given list to displayedKids and queues the adapter
        // update; currentPage advances only when that update runs. Example: page 1 of a 30-item
        // list appends indexes 24 to 29.
        if (isLoadingMore) {
            return;
        }

        // Set before the range test so a concurrent check cannot start the same page.
        isLoadingMore = true;

        int startIndex = currentPage * ITEMS_PER_PAGE;
        // Example: page 0 of 10 items gives indexes 0 to 10, all of them at once.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, allKids.size());

        // Verificar se há mais itens para carregar
        if (startIndex >= allKids.size()) {
            isLoadingMore = false;
            return;
        }

        // Adicionar ao cache de itens exibidos
        List<ContentItem> newItems = allKids.subList(startIndex, endIndex);
        // subList is a view of the source list; addAll copies its elements into displayedKids at
        // once.
        displayedKids.addAll(newItems);

        // Atualizar adapter
        updateAdapterSafely();
    }

    /**
     * Atualiza adapter de forma segura
     */
    private void updateAdapterSafely() {
        // Capturar categoria atual para validação
        final String categoriaAtual = categoriaSelecionada;
        // The category is captured now and checked again when the posted update runs, so a page
        // built for one category does not reach the adapter after a switch.
        if (categoriaAtual == null) {
            isLoadingMore = false;
            return;
        }

        // Nunca atualizar adapter de categoria quando estiver em Favoritos
        if ("Favoritos".equals(categoriaAtual)) {
            // Favoritos shows its full list directly and is not fed through paging.
            isLoadingMore = false;
            return;
        }

        // Cancelar atualização pendente
        if (pendingUpdateRunnable != null && recyclerViewKids != null) {
            // Only one update is pending at a time; a newer page replaces the queued one.
            recyclerViewKids.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        // Criar novo runnable de atualização
        pendingUpdateRunnable = () -> {
            // CRÍTICO: Verificar se categoria mudou durante o delay
            if (categoriaAtual == null || !categoriaAtual.equals(categoriaSelecionada)) {
                isLoadingMore = false;
                pendingUpdateRunnable = null;
                return;
            }

            // Verificar se Fragment ainda está ativo e adapter existe
            if (getActivity() != null && adapterKids != null) {
                // Criar cópia da lista para evitar problemas de concorrência
                adapterKids.updateList(new ArrayList<>(displayedKids));

                // Se for a primeira carga, dar foco ao primeiro item
                if (recyclerViewKids != null && displayedKids.size() > 0 && currentPage == 0) {
                    // On the first page the grid itself is asked for focus so D-pad users land in
                    // the content.
                    recyclerViewKids.requestFocus();
                }

                // Releasing the flag and counting the page together keeps currentPage in step with
                // what the adapter shows.
                isLoadingMore = false;
                currentPage++;
            } else {
                isLoadingMore = false;
            }

            pendingUpdateRunnable = null;
        };

        // Executar de forma assíncrona (sem delay artificial)
        if (recyclerViewKids != null && getActivity() != null) {
            // The post runs whatever runnable is pending when it executes, which can be newer than
            // the one created in this call. On the first page it then focuses the grid, unless a
            // child already has focus.
            recyclerViewKids.post(() -> {
                if (pendingUpdateRunnable != null) {
                    pendingUpdateRunnable.run();
                }
                if (recyclerViewKids != null && displayedKids.size() > 0 && currentPage == 0) {
                    // Apenas requisitar foco se nenhum filho já estiver focado
                    View currentFocus = recyclerViewKids.getFocusedChild();
                    if (currentFocus == null) {
                        recyclerViewKids.requestFocus();
                    }
                }
            });
        } else {
            // Without a grid or activity the page stays in displayedKids but is not shown, and the
            // flag is released.
            isLoadingMore = false;
        }
    }

    /**
     * Carrega mais itens da página
     */
    private void loadMoreKids() {
        if (categoriaSelecionada == null) {
            return;
        }

        // Se for "Todos", agrega todos os kids de todas as categorias
        if ("Todos".equals(categoriaSelecionada)) {
            // Usar kidsPorCategoria.get("Todos") se existir, senão usar todosKids
            List<ContentItem> allKids = kidsPorCategoria.get("Todos");
            if (allKids == null || allKids.isEmpty()) {
                allKids = todosKids;
            }
            if (allKids != null && !allKids.isEmpty()) {
                // Garantir que kidsPorCategoria tenha a entrada atualizada
                if (!kidsPorCategoria.containsKey("Todos") || kidsPorCategoria.get("Todos") == null || kidsPorCategoria.get("Todos").isEmpty()) {
                    kidsPorCategoria.put("Todos", todosKids);
                }
                loadMoreKidsForCategory(allKids);
            }
            return;
        }

        // Caso contrário, carregar apenas da categoria selecionada
        List<ContentItem> kids = kidsPorCategoria.get(categoriaSelecionada);
        if (kids == null) {
            return;
        }

        loadMoreKidsForCategory(kids);
    }

    /**
     * Retorna o número de favoritos do cache
     */
    private int getCachedFavoritesCount() {
        // Verificar se cache ainda é válido
        long now = System.currentTimeMillis();
        // Returns the cached count at once, which may be stale, or 0 on first use, and starts a
        // background refresh when the cache is older than 5 s.
        boolean cacheValid = cachedFavorites != null && (now - favoritesCacheTimestamp) <= FAVORITES_CACHE_TTL_MS;

        // Se cache inválido e não está atualizando, atualizar de forma assíncrona
        if (!cacheValid && !isUpdatingFavoritesCache) {
            updateFavoritesCacheAsync();
        }

        // Retornar valor do cache atual (ou 0 se nulo)
        return cachedFavorites != null ? cachedFavorites.size() : 0;
    }

    /**
     * Atualiza o cache de favoritos de forma assíncrona (não bloqueia UI)
     */
    private void updateFavoritesCacheAsync() {
        if (isUpdatingFavoritesCache) {
            return; // Já está atualizando
        }

        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            return;
        }

        isUpdatingFavoritesCache = true;
        categoryExecutor.submit(() -> {
            try {
                KidsFavoritesManager favoritesManager = KidsFavoritesManager.getInstance(getContext());
                // KidsFavoritesManager returns the favorites found in the given list of loaded
                // kids.
                List<ContentItem> favoritesList = favoritesManager.getFavorites(todosKids);

                // Atualizar cache na thread principal
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Cache, timestamp and flag change together on the main thread, so readers
                    // there see a consistent state.
                    getActivity().runOnUiThread(() -> {
                        cachedFavorites = favoritesList;
                        favoritesCacheTimestamp = System.currentTimeMillis();
                        isUpdatingFavoritesCache = false;
                    });
                } else {
                    // Activity gone: nothing is published, but the flag is reset so a later
                    // refresh can run.
                    isUpdatingFavoritesCache = false;
                }
            } catch (Exception e) {
                android.util.Log.e("KidsFragment", "Erro ao atualizar cache de favoritos", e);
                isUpdatingFavoritesCache = false;
            }
        });
    }

    /**
     * Gerencia toggle de favoritos
     */
    private void handleFavoriteToggle(ContentItem content) {
        // Long press toggles the item in KidsFavoritesManager, marks the favorites cache stale by
        // zeroing its timestamp, refreshes the chip list, and then either rebuilds Favoritos or
        // redraws the grid so favorite marks update.
        if (content == null) {
            return;
        }

        KidsFavoritesManager favoritesManager = KidsFavoritesManager.getInstance(requireContext());
        // Reads the current state first, so a single long press both adds and removes depending on
        // it.
        boolean wasFavorite = favoritesManager.isFavorite(content);

        if (wasFavorite) {
            favoritesManager.removeFavorite(content);
        } else {
            favoritesManager.addFavorite(content);
            // Se estiver em aba Favoritos, atualizar imediatamente
            if ("Favoritos".equals(categoriaSelecionada)) {
                // Adding while Favoritos is shown rebuilds that view and returns early.
                favoritesCacheTimestamp = 0; // Invalidar cache
                mostrarFavoritos();
                return; // mostrarFavoritos já atualiza tudo
            }
        }

        // Invalidar cache e atualizar UI
        favoritesCacheTimestamp = 0; // Invalidar cache imediatamente

        // The adapter keeps its own favorite lookup, which must be invalidated separately for its
        // marks to change.
        if (adapterKids != null) {
            adapterKids.invalidateFavoritesCache();
        }

        // Atualizar lista de categorias para refletir novo número de favoritos
        atualizarListaCategorias();
        if ("Favoritos".equals(categoriaSelecionada)) {
            mostrarFavoritos();
        } else if (adapterKids != null) {
            // Notificar o adapter para redesenhar os itens
            if (getActivity() != null) {
                // A full redraw, because any visible poster may have changed its favorite mark.
                getActivity().runOnUiThread(() -> {
                    adapterKids.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Mostra conteúdos favoritos (com cache assíncrono)
     */
    private void mostrarFavoritos() {
        // Forces the selection to Favoritos. Without loaded data it only shows the loader. A fresh
        // cache renders at once; otherwise favorites are resolved on the executor, or
        // synchronously when the executor is shut down.
        categoriaSelecionada = "Favoritos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Favoritos");
        }

        if (!dataLoaded || todosKids == null || todosKids.isEmpty()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewKids != null) {
                recyclerViewKids.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Verificar se cache ainda é válido
        long now = System.currentTimeMillis();
        // Stale after 5 s; a zero timestamp from a toggle always counts as stale.
        boolean cacheValid = cachedFavorites != null && (now - favoritesCacheTimestamp) < FAVORITES_CACHE_TTL_MS;

        if (cacheValid) {
            // Usar cache válido
            mostrarFavoritosComLista(cachedFavorites);
            return;
        }

        // Cache inválido ou vazio: buscar de forma assíncrona
        if (categoryExecutor != null && !categoryExecutor.isShutdown()) {
            categoryExecutor.submit(() -> {
                try {
                    KidsFavoritesManager favoritesManager = KidsFavoritesManager.getInstance(getContext());
                    List<ContentItem> favoritesList = favoritesManager.getFavorites(todosKids);
                    // The cache is updated on the worker thread here, unlike
                    // updateFavoritesCacheAsync, which updates it on the main thread.
                    cachedFavorites = favoritesList;
                    favoritesCacheTimestamp = System.currentTimeMillis();

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            mostrarFavoritosComLista(favoritesList);
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.e("KidsFragment", "Erro ao carregar favoritos", e);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            // On failure an empty list is shown, which displays the empty view.
                            mostrarFavoritosComLista(new ArrayList<>());
                        });
                    }
                }
            });
        } else {
            // Fallback síncrono se executor não disponível
            KidsFavoritesManager favoritesManager = KidsFavoritesManager.getInstance(getContext());
            // Synchronous fallback that runs on the calling thread.
            List<ContentItem> favoritesList = favoritesManager.getFavorites(todosKids);
            mostrarFavoritosComLista(favoritesList);
        }
    }

    /**
     * Helper para mostrar favoritos com lista já preparada
     */
    private void mostrarFavoritosComLista(List<ContentItem> favoritesList) {
        // Shows the whole favorites list at once, unpaged. checkAndLoadMore and
        // updateAdapterSafely skip Favoritos, so paging does not overwrite it.
        currentPage = 0;
        displayedKids.clear();
        displayedKids.addAll(favoritesList);
        isLoadingMore = false;

        if (adapterKids != null) {
            adapterKids.updateList(new ArrayList<>(displayedKids));
        }

        atualizarTopo();

        if (emptyView != null && recyclerViewKids != null) {
            // Empty favorites show the empty view and hide the grid.
            emptyView.setVisibility(favoritesList.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerViewKids.setVisibility(favoritesList.isEmpty() ? View.GONE : View.VISIBLE);
            if (!favoritesList.isEmpty()) {
                // Focus is requested only if the grid is attached, shown, focusable and enabled.
                recyclerViewKids.post(() -> requestFocusIfReady(recyclerViewKids));
            }
        }
    }

    private boolean requestFocusIfReady(View target) {
        // The checks run left to right, so requestFocus is called only after all the others pass.
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled()
                && target.requestFocus();
    }

    /**
     * Public entry for a first or forced load. With the Room catalog flag on it reads Room only,
     * never the legacy API; otherwise it uses the XtreamDataManager kids cache or the API.
     */
    public void loadKidsContent() {
        // Mostrar loading enquanto não houver dados em memória.
        boolean hasPendingData = (kidsPorCategoria != null && !kidsPorCategoria.isEmpty())
                || (todosKids != null && !todosKids.isEmpty());
        // The loader appears only when nothing is in memory, so a reload over existing data does
        // not blank the screen.
        if (loadingView != null && !hasPendingData) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (com.dalnero.fusion.utils.MigrationFlags.isRoomCatalogEnabled(getContext())) {
            com.dalnero.fusion.utils.MigrationFlags.log("NO_LEGACY_FALLBACK screen=Kids");
            loadKidsFromCache();
            return;
        }

        // Fallback legado (API/M3U).
        loadKidsFromCacheOrApi();
    }

    private void scheduleKidsFallbackIfEmpty() {
        // Arms one delayed check at a time. After 2.5 s, if the fragment is still added and no
        // kids data has arrived, the legacy loader runs.
        if (kidsFallbackScheduled) {
            return;
        }
        kidsFallbackScheduled = true;
        // An older runnable is removed before a new one is posted.
        if (kidsFallbackRunnable != null) {
            mainHandler.removeCallbacks(kidsFallbackRunnable);
        }
        kidsFallbackRunnable = () -> {
            kidsFallbackScheduled = false;
            kidsFallbackRunnable = null;
            if (!isAdded()) {
                return;
            }
            // Any category key or item counts as data, so the fallback stays idle once Room has
            // delivered even empty categories.
            boolean uiHasData = (kidsPorCategoria != null && !kidsPorCategoria.isEmpty())
                    || (todosKids != null && !todosKids.isEmpty());
            if (uiHasData) {
                return;
            }
            com.dalnero.fusion.utils.MigrationFlags.log(
                    "KIDS_FALLBACK_API_TRIGGER reason=room_empty");
            loadKidsFromCacheOrApi();
        };
        mainHandler.postDelayed(kidsFallbackRunnable, KIDS_FALLBACK_DELAY_MS);
    }

    private void loadKidsFromCacheOrApi() {
        // Legacy loader on the executor, one run at a time through kidsFallbackInFlight. With data
        // already in memory it only hides the loader; otherwise it uses XtreamDataManager's kids
        // cache or requests only kids from the API.
        if (kidsFallbackInFlight) {
            return;
        }
        kidsFallbackInFlight = true;
        // Recreated if onDestroyView shut it down.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            categoryExecutor = Executors.newSingleThreadExecutor();
        }
        categoryExecutor.execute(() -> {
            if (!isAdded() || getContext() == null) {
                kidsFallbackInFlight = false;
                return;
            }
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());

            // Verificar se já temos dados em cache. Se sim, não recarregar a API.
            if ((kidsPorCategoria == null || kidsPorCategoria.isEmpty())
                    && (todosKids == null || todosKids.isEmpty())) {

                // Verificar se há kids no cache do XtreamDataManager
                List<ContentItem> cachedKids = dataManager != null ? dataManager.getKidsDomainCache() : null;
                // XtreamDataManager's kids cache takes priority over any network request.
                if (cachedKids != null && !cachedKids.isEmpty()) {
                    android.util.Log.d("KidsFragment", "✅ Usando kids do cache (" + cachedKids.size() + " itens) - NÃO recarregando da API");
                    // Called from the executor; processKidsContentFromM3U queues its grouping on
                    // the same single thread, so it runs after this task ends.
                    processKidsContentFromM3U(cachedKids);
                    kidsFallbackInFlight = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }
                    return;
                }

                // With neither cache nor data manager there is nothing to do, and the flag is
                // released.
                if (dataManager == null) {
                    kidsFallbackInFlight = false;
                    return;
                }

                // Se não houver cache, carregar apenas o conteúdo Kids, não tudo novamente.
                android.util.Log.w("KidsFragment", "⚠️ Cache vazio - carregando apenas conteúdo Kids da API...");
                // Loader on and empty view off while the API request runs.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                    });
                }

                // Both callbacks release the in-flight flag first, then switch to the UI thread.
                dataManager.loadKidsOnly(new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> kidsContent) {
                        kidsFallbackInFlight = false;
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                android.util.Log.d("KidsFragment", "✅ Kids carregados da API: " + kidsContent.size() + " itens");
                                processKidsContentFromM3U(kidsContent);
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        kidsFallbackInFlight = false;
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                android.util.Log.e("KidsFragment", "❌ Erro ao carregar Kids da API: " + error);
                                // A failed API load shows the empty state.
                                mostrarEstadoVazio();
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            } else {
                kidsFallbackInFlight = false;
                // Se já temos dados, apenas garantir que o loading sumiu.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void buscarCategoriasSeriesKids(XtreamCodesService xtreamService) {
        // Second stage of the legacy API path, used when no movie category matched: series
        // categories are filtered by keyword and then loaded, or the empty state is shown.
        xtreamService.getSeriesCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> seriesCategories) {
                List<String> kidsCategoryIds = new ArrayList<>();
                Map<String, String> categoryIdToName = new HashMap<>();

                // Filtrar apenas categorias cujo nome casa com palavras-chave kids
                for (XtreamCodesService.Category category : seriesCategories) {
                    // Only categories whose name contains a kids keyword are kept, with their id
                    // and name.
                    if (matchesKidsKeyword(category.name)) {
                        kidsCategoryIds.add(category.id);
                        categoryIdToName.put(category.id, category.name);
                    }
                }

                if (kidsCategoryIds.isEmpty()) {
                    android.util.Log.w("KidsFragment", "⚠️ Categoria 'kids' não encontrada em nenhuma categoria");
                    mostrarEstadoVazio();
                } else {
                    // Continuar com o fluxo normal de carregamento de conteúdo
                    loadKidsContentFromAPIMultiple(xtreamService, kidsCategoryIds, categoryIdToName);
                }
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("KidsFragment", "Erro ao buscar categorias de séries: " + error);
                mostrarEstadoVazio();
            }
        });
    }

    private void mostrarEstadoVazio() {
        // May be called from any thread; it posts to the UI thread and skips the update when the
        // activity is finishing or destroyed.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (recyclerViewKids != null) {
                    recyclerViewKids.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Processa categorias sequencialmente em background para evitar sobrecarga de memória
     *
     * @param xtreamService      Serviço do Xtream Codes
     * @param kidsCategoryIds    Lista de IDs de categorias kids para processar
     * @param categoryIdToName   Mapeamento de ID para nome de categoria
     * @param kidsPorCategoriaAPI Map para armazenar os resultados
     * @param completed          AtomicInteger para contar requisições concluídas
     * @param totalRequests      Total de requisições esperadas
     * @param firstCategoryLoaded Array de 1 elemento para controlar quando a primeira categoria foi carregada
     */
    private void processarCategoriasSequencialmente(
            XtreamCodesService xtreamService,
            List<String> kidsCategoryIds,
            Map<String, String> categoryIdToName,
            Map<String, List<ContentItem>> kidsPorCategoriaAPI,
            AtomicInteger completed,
            int totalRequests,
            boolean[] firstCategoryLoaded) {

        // Loads one category at a time on the executor, so a single movie-and-series request pair
        // is outstanding at any moment. Does nothing once the executor is shut down.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            return;
        }

        // Processar categorias uma por vez em background
        final int[] currentIndex = {0};
        // currentIndex and the self-reference in processNextRef let the runnable resubmit itself
        // after each category completes.
        Runnable[] processNextRef = new Runnable[1];

        processNextRef[0] = new Runnable() {
            @Override
            public void run() {
                if (currentIndex[0] >= kidsCategoryIds.size()) {
                    // Todas as categorias foram processadas
                    return;
                }

                // The display name comes from the id map and is the key used in both result maps.
                String categoryId = kidsCategoryIds.get(currentIndex[0]);
                String categoryName = categoryIdToName.get(categoryId);

                // Verificar memória antes de continuar
                Runtime runtime = Runtime.getRuntime();
                // Available heap is the maximum minus what is used. Below 60 MB the chain stops,
                // the remaining categories are not requested, and completed stays below
                // totalRequests, so the final merge does not run.
                long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                long availableMemory = runtime.maxMemory() - usedMemory;
                long minFreeMemory = 60 * 1024 * 1024; // 60MB mínimo

                if (availableMemory < minFreeMemory) {
                    android.util.Log.w("KidsFragment", "Memória insuficiente. Parando requisições. Processadas: " +
                            currentIndex[0] + "/" + kidsCategoryIds.size());
                    return;
                }

                // Fazer requisições sequenciais para esta categoria
                xtreamService.getMovies(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> movies) {
                        // Movies are fetched first and series second for the same id in every
                        // branch; each branch counts the category once and advances the index.
                        xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                            @Override
                            public void onSuccess(List<ContentItem> series) {
                                // Processar em thread separada
                                categoryExecutor.submit(() -> {
                                    // The merge runs on the executor rather than on whatever
                                    // thread delivered the callback.
                                    List<ContentItem> kidsList = new ArrayList<>();

                                    if (movies != null) {
                                        for (ContentItem item : movies) {
                                            // Items without a type are tagged movie or series
                                            // according to the endpoint, which isSeriesContent
                                            // reads when the item is clicked.
                                            if (item.getType() == null || item.getType().isEmpty()) {
                                                item.setType("movie");
                                            }
                                            kidsList.add(item);
                                        }
                                    }

                                    if (series != null) {
                                        for (ContentItem item : series) {
                                            if (item.getType() == null || item.getType().isEmpty()) {
                                                item.setType("series");
                                            }
                                            kidsList.add(item);
                                        }
                                    }

                                    // Written both to the per-run map and to the live map, so
                                    // chips fill in as categories arrive.
                                    synchronized (kidsPorCategoriaAPI) {
                                        kidsPorCategoriaAPI.put(categoryName, kidsList);
                                    }
                                    synchronized (kidsPorCategoria) {
                                        kidsPorCategoria.put(categoryName, new ArrayList<>(kidsList));
                                    }

                                    // Atualizar UI progressivamente (sem delay artificial)
                                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                        // Counts are recomputed from every key on each arrival and
                                        // pushed to the chips.
                                        getActivity().runOnUiThread(() -> {
                                            synchronized (kidsPorCategoria) {
                                                Map<String, Integer> counts = new HashMap<>();
                                                for (String key : kidsPorCategoria.keySet()) {
                                                    counts.put(key, kidsPorCategoria.get(key).size());
                                                }
                                                if (adapterCategorias != null) {
                                                    adapterCategorias.setCategoryCounts(counts);
                                                }

                                                // PRIORIDADE: Se esta é a primeira categoria e a categoria selecionada ainda não foi atualizada, atualizar imediatamente
                                                if (!firstCategoryLoaded[0] || categoryName.equals(categoriaSelecionada)) {
                                                    // Se esta é a categoria selecionada, atualizar seu conteúdo imediatamente (sem delay)
                                                    if (categoryName.equals(categoriaSelecionada)) {
                                                        // Resets paging so the selected category's first
                                                        // page shows the items that just arrived.
                                                        currentPage = 0;
                                                        displayedKids.clear();
                                                        isLoadingMore = false;
                                                        mostrarKidsDaCategoria(categoryName);
                                                    }
                                                    // After the first arrival, only the selected
                                                    // category re-renders.
                                                    firstCategoryLoaded[0] = true;
                                                }

                                                // Updates the top area once per arrival.
                                                atualizarTopo();
                                            }
                                        });
                                    }

                                    // Verificar se completou todas as requisições
                                    if (completed.incrementAndGet() == totalRequests) {
                                        // The last category to finish triggers the final merge.
                                        processKidsFromAPIMultipleFinal(kidsPorCategoriaAPI);
                                    }

                                    // Processar próxima categoria na fila
                                    currentIndex[0]++;
                                    // The next category is queued only after this one has been
                                    // stored, which keeps the loading sequential.
                                    if (currentIndex[0] < kidsCategoryIds.size()) {
                                        categoryExecutor.submit(processNextRef[0]);
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                android.util.Log.e("KidsFragment", "Erro ao buscar séries kids da categoria '" +
                                        categoryName + "': " + error);

                                // Series failed: the category keeps only its movies.
                                categoryExecutor.submit(() -> {
                                    List<ContentItem> kidsList = new ArrayList<>();
                                    if (movies != null) {
                                        for (ContentItem item : movies) {
                                            if (item.getType() == null || item.getType().isEmpty()) {
                                                item.setType("movie");
                                            }
                                            kidsList.add(item);
                                        }
                                    }

                                    synchronized (kidsPorCategoriaAPI) {
                                        kidsPorCategoriaAPI.put(categoryName, kidsList);
                                    }
                                    synchronized (kidsPorCategoria) {
                                        kidsPorCategoria.put(categoryName, new ArrayList<>(kidsList));
                                    }

                                    if (completed.incrementAndGet() == totalRequests) {
                                        processKidsFromAPIMultipleFinal(kidsPorCategoriaAPI);
                                    }

                                    // Processar próxima categoria na fila
                                    currentIndex[0]++;
                                    if (currentIndex[0] < kidsCategoryIds.size()) {
                                        categoryExecutor.submit(processNextRef[0]);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        android.util.Log.e("KidsFragment", "Erro ao buscar filmes kids da categoria '" +
                                categoryName + "': " + error);

                        // Movies failed: the series request still runs for the same id.
                        xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                            @Override
                            public void onSuccess(List<ContentItem> series) {
                                categoryExecutor.submit(() -> {
                                    List<ContentItem> kidsList = new ArrayList<>();
                                    if (series != null) {
                                        for (ContentItem item : series) {
                                            if (item.getType() == null || item.getType().isEmpty()) {
                                                item.setType("series");
                                            }
                                            kidsList.add(item);
                                        }
                                    }

                                    synchronized (kidsPorCategoriaAPI) {
                                        kidsPorCategoriaAPI.put(categoryName, kidsList);
                                    }
                                    synchronized (kidsPorCategoria) {
                                        kidsPorCategoria.put(categoryName, new ArrayList<>(kidsList));
                                    }

                                    if (completed.incrementAndGet() == totalRequests) {
                                        processKidsFromAPIMultipleFinal(kidsPorCategoriaAPI);
                                    }

                                    // Processar próxima categoria na fila
                                    currentIndex[0]++;
                                    if (currentIndex[0] < kidsCategoryIds.size()) {
                                        categoryExecutor.submit(processNextRef[0]);
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                android.util.Log.e("KidsFragment", "Erro ao buscar séries kids da categoria '" +
                                        categoryName + "': " + error);

                                // Both requests failed: the category keeps its empty placeholder
                                // but still counts as complete.
                                if (completed.incrementAndGet() == totalRequests) {
                                    processKidsFromAPIMultipleFinal(kidsPorCategoriaAPI);
                                }

                                // Processar próxima categoria na fila
                                currentIndex[0]++;
                                // The chain continues even after a failure, so one bad category
                                // does not stop the rest.
                                if (currentIndex[0] < kidsCategoryIds.size()) {
                                    categoryExecutor.submit(processNextRef[0]);
                                }
                            }
                        });
                    }
                });
            }
        };

        // Iniciar processamento da primeira categoria
        categoryExecutor.submit(processNextRef[0]);
    }


    /**
     * Null or empty becomes Geral; anything else only loses surrounding whitespace.
     */
    private String normalizarCategoria(String categoria) {
        if (categoria == null || categoria.isEmpty()) {
            return "Geral";
        }
        return categoria.trim();
    }

    /**
     * True for type kids in any case, or for a group that contains a kids keyword. filtrarKids
     * drops items failing this test, whatever category they came from.
     */
    private boolean isKidsContent(ContentItem content) {
        if (content == null) return false;

        // Verificar se o tipo é kids
        if (content.getType() != null && "kids".equals(content.getType().toLowerCase())) {
            // The type test runs first and returns without looking at the group.
            return true;
        }

        // Verificar se o grupo/categoria casa com palavras-chave kids
        String group = content.getGroup();
        // A null or empty group is not kids.
        return matchesKidsKeyword(group);
    }


    /**
     * Limpa o cache de conteúdo Kids (chamado quando dados são recarregados)
     */
    private void clearKidsContentCache() {
        // Resets the per-instance lookup cache and its timestamp whenever the data set is
        // replaced.
        kidsContentCache.clear();
        kidsContentCacheTimestamp = 0;
    }

    /**
     * Verifica se é série por tipo, título, grupo ou grupo de série
     */
    private boolean isSeriesContent(ContentItem item) {
        // Checks in order: explicit type, an episode pattern in the title, series or movie words
        // in the group, and finally whether a series group is set. Example: with no type, the
        // title 'Show S01E02' is a series through the title pattern.
        if (item == null) {
            return false;
        }

        // Verificação rápida por tipo (mais rápida)
        String type = item.getType();
        if (type != null) {
            String typeLower = type.toLowerCase();
            // Series, serie or show mean series; movie or filme mean film; any other type goes on
            // to the next tests.
            if (typeLower.equals("series") || typeLower.equals("serie") || typeLower.equals("show")) {
                return true;
            }
            if (typeLower.equals("movie") || typeLower.equals("filme")) {
                return false;
            }
        }

        // Verificação por título (padrões mais específicos)
        String title = item.getTitle();
        // The title pattern matches forms such as s1e2, s01e02, season 3, temporada 2, episódio 4,
        // ep. 5 or ep 5 anywhere in the lower-cased title.
        if (title != null && !title.isEmpty()) {
            String titleLower = title.toLowerCase();
            // Padrões: S01E01, Season 1, Temporada 1, Episódio 1, Ep. 1, etc.
            if (titleLower.matches(".*(s\\d{1,2}e\\d{1,2}|season\\s*\\d+|temporada\\s*\\d+|epis[oó]dio\\s*\\d+|ep\\.\\s*\\d+|ep\\s+\\d+).*")) {
                return true;
            }
        }

        // Verificação por grupo
        String group = item.getGroup();
        // Group words come into play only after the type and the title are inconclusive.
        if (group != null && !group.isEmpty()) {
            String groupLower = group.toLowerCase();
            // Series words are tested before movie words, so a group that names both counts as
            // series.
            if (groupLower.contains("séries") || groupLower.contains("series") ||
                    groupLower.contains("serie") || groupLower.contains("show")) {
                return true;
            }
            // Se contém "filmes" ou "movies", provavelmente é filme
            if (groupLower.contains("filmes") || groupLower.contains("movies") ||
                    groupLower.contains("movie") || groupLower.contains("filme")) {
                // Falls through to the series-group test when the group has neither kind of word.
                return false;
            }
        }

        // Padrão: verificar se tem informações de temporada/episódio
        return item.getSeriesGroup() != null;
    }

    /**
     * The category is the group text after the first '|', trimmed, or the whole group trimmed; a
     * null or empty group goes to Geral. Example: 'VOD | Desenhos' becomes 'Desenhos', while a
     * group ending in '|' keeps its whole text.
     */
    private Map<String, List<ContentItem>> agruparPorCategoriaKids(List<ContentItem> kids) {
        if (kids == null || kids.isEmpty()) {
            return new HashMap<>();
        }

        Map<String, List<ContentItem>> porCategoria = new HashMap<>();

        for (ContentItem item : kids) {
            if (item == null) continue;

            String group = item.getGroup();
            String categoria;
            if (group != null && !group.isEmpty()) {
                // Only the first '|' splits, so 'A|B|C' becomes 'B|C'.
                int dashIndex = group.indexOf('|');
                if (dashIndex >= 0 && dashIndex < group.length() - 1) {
                    categoria = group.substring(dashIndex + 1).trim();
                } else {
                    categoria = group.trim();
                }
            } else {
                categoria = "Geral";
            }

            // Items keep their input order within each category.
            porCategoria.computeIfAbsent(categoria, k -> new ArrayList<>()).add(item);
        }

        return porCategoria;
    }

    private void loadKidsFromXtreamAPI() {
        // Legacy API path: movie categories first, series only when no movie category matches. A
        // missing service or a failed category request shows the empty state.
        XtreamCodesService xtreamService = XtreamDataManager.getInstance(getContext()).getXtreamService();

        if (xtreamService == null) {
            android.util.Log.w("KidsFragment", "XtreamCodesService não disponível");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerViewKids.setVisibility(View.GONE);
                });
            }
            return;
        }

        // Buscar categorias de filmes primeiro
        xtreamService.getMovieCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> movieCategories) {
                // Filtrar apenas categorias cujo nome casa com palavras-chave kids
                List<String> kidsCategoryIds = new ArrayList<>();
                Map<String, String> categoryIdToName = new HashMap<>();

                // Only categories whose name contains a kids keyword are kept.
                for (XtreamCodesService.Category category : movieCategories) {
                    if (matchesKidsKeyword(category.name)) {
                        kidsCategoryIds.add(category.id);
                        categoryIdToName.put(category.id, category.name);
                    }
                }

                // No kids movie category: try series categories instead.
                if (kidsCategoryIds.isEmpty()) {
                    // Se não encontrou em filmes, buscar em séries
                    buscarCategoriasSeriesKids(xtreamService);
                } else {
                    // Continuar com o fluxo normal de carregamento de conteúdo
                    loadKidsContentFromAPIMultiple(xtreamService, kidsCategoryIds, categoryIdToName);
                }
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("KidsFragment", "Erro ao buscar categorias de filmes: " + error);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerViewKids.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    /**
     * Publishes placeholder chips with zero counts and selects the first one on the UI thread,
     * then starts the sequential loads. totalRequests counts categories, not HTTP calls.
     */
    private void loadKidsContentFromAPIMultiple(XtreamCodesService xtreamService, List<String> kidsCategoryIds, Map<String, String> categoryIdToName) {
        Map<String, List<ContentItem>> kidsPorCategoriaAPI = new HashMap<>();
        AtomicInteger completed = new AtomicInteger(0);
        // One completion per category, whatever the outcome of its requests.
        int totalRequests = kidsCategoryIds.size();

        // Controlar primeira carga para atualização imediata
        final boolean[] firstCategoryLoaded = {false};

        // Criar todas as categorias imediatamente (sem conteúdo) para mostrar na barra lateral
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                List<ContentItem> categoriasList = new ArrayList<>();
                Map<String, Integer> counts = new HashMap<>();

                // Criar todas as categorias kids imediatamente, mesmo sem conteúdo
                for (String categoryId : kidsCategoryIds) {
                    String categoryName = categoryIdToName.get(categoryId);
                    // Ids without a name get no chip here.
                    if (categoryName != null && !categoryName.isEmpty()) {
                        ContentItem categoriaItem = new ContentItem();
                        categoriaItem.setTitle(categoryName);
                        categoriaItem.setType("category");
                        categoriasList.add(categoriaItem);
                        counts.put(categoryName, 0); // Contagem inicial zero (será atualizada quando carregar)

                        // Adicionar categoria vazia ao mapa (será preenchida quando carregar)
                        synchronized (kidsPorCategoria) {
                            // Empty placeholders let the chips appear before their items arrive.
                            kidsPorCategoria.put(categoryName, new ArrayList<>());
                        }
                    }
                }

                // Atualizar adapter de categorias imediatamente
                if (adapterCategorias != null && recyclerViewCategorias != null && !categoriasList.isEmpty()) {
                    // Counts are set before the list so the new chips show zeros at once.
                    adapterCategorias.setCategoryCounts(counts);
                    adapterCategorias.updateList(categoriasList);

                    // Definir primeira categoria como selecionada
                    if (!categoriasList.isEmpty()) {
                        // Selecting here does not render content; the category renders when its
                        // items arrive or when it is clicked.
                        categoriaSelecionada = categoriasList.get(0).getTitle();
                        adapterCategorias.setSelectedCategory(categoriaSelecionada);
                        atualizarTopo();
                        // NÃO carregar conteúdo aqui - deixar para carregar quando clicar
                    }
                }

                // Ocultar loading
                if (loadingView != null) {
                    // The loader is hidden once the chips are up, even though no items are loaded
                    // yet.
                    loadingView.setVisibility(View.GONE);
                }
            });
        }

        // Processar categorias sequencialmente para evitar sobrecarga de memória
        processarCategoriasSequencialmente(xtreamService, kidsCategoryIds, categoryIdToName, kidsPorCategoriaAPI,
                completed, totalRequests, firstCategoryLoaded);
    }

    /**
     * Processa e finaliza o carregamento de todas as categorias (atualiza UI final)
     */
    private void processKidsFromAPIMultipleFinal(Map<String, List<ContentItem>> kidsPorCategoriaAPI) {
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            return;
        }

        // Processar resultados em background
        categoryExecutor.submit(() -> {
            synchronized (kidsPorCategoria) {
                // Atualizar com dados completos
                for (Map.Entry<String, List<ContentItem>> entry : kidsPorCategoriaAPI.entrySet()) {
                    // Só atualizar se a nova lista tiver mais itens (para não sobrescrever dados existentes)
                    if (!kidsPorCategoria.containsKey(entry.getKey()) ||
                            kidsPorCategoria.get(entry.getKey()).size() < entry.getValue().size()) {
                        // A copy is stored so later changes to the per-run map do not reach the
                        // live data.
                        kidsPorCategoria.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                    }
                }

                // Construir lista geral de todos os Kids
                todosKids.clear();
                for (List<ContentItem> list : kidsPorCategoria.values()) {
                    todosKids.addAll(list);
                }
            }

            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }

            // The selection is rendered again so the grid picks up the final lists.
            getActivity().runOnUiThread(() -> {
                // Recarregar conteúdo da categoria atual
                if (categoriaSelecionada != null) {
                    mostrarKidsDaCategoria(categoriaSelecionada);
                }
                atualizarTopo();
            });
        });
    }

    private void processKidsFromAPIMultiple(Map<String, List<ContentItem>> kidsPorCategoriaAPI) {
        if (kidsPorCategoriaAPI == null || kidsPorCategoriaAPI.isEmpty()) {
            mostrarEstadoVazio();
            return;
        }

        kidsPorCategoria.clear();
        todosKids.clear();
        kidsPorCategoria.putAll(kidsPorCategoriaAPI);

        // Construir listas derivadas
        for (List<ContentItem> list : kidsPorCategoria.values()) {
            todosKids.addAll(list);
        }

        // Criar lista de categorias e atualizar UI
        atualizarUIComCategorias(criarListaCategorias());
    }

    /**
     * Extrai conteúdos kids do OrganizedContent
     */
    private List<ContentItem> extractKidsFromOrganized(XtreamDataManager.OrganizedContent organized) {
        // Copies OrganizedContent's kids list, skipping nulls and repeated ids; items with a null
        // id are always kept.
        List<ContentItem> kids = new ArrayList<>();
        if (organized == null) {
            return kids;
        }

        List<ContentItem> kidsList = organized.getKids();
        if (kidsList == null || kidsList.isEmpty()) {
            return kids;
        }

        // Usar HashSet para deduplicação eficiente (evita O(n²))
        Set<String> seenIds = new HashSet<>();

        for (ContentItem kid : kidsList) {
            if (kid == null) continue;

            // Deduplicação por ID
            String id = kid.getId();
            // The first item with a given id wins.
            if (id != null && seenIds.contains(id)) {
                continue;
            }

            if (id != null) {
                seenIds.add(id);
            }

            kids.add(kid);
        }

        return kids;
    }

    private boolean matchesKidsKeyword(String name) {
        // Null or empty names never match.
        if (name == null || name.isEmpty()) return false;
        // Locale.ROOT keeps lower-casing independent of the device language.
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        // Busca rápida por radicais comuns
        if (lower.contains("kid") || lower.contains("infan") || lower.contains("anima") || lower.contains("desen")) {
            // Stem checks (kid, infan, anima, desen) cover most keywords; for example 'Desenhos
            // Animados' matches 'desen'. The loop below still adds child, cartoon, anime and
            // criança.
            return true;
        }
        // Fallback para outras keywords
        for (String keyword : KIDS_KEYWORDS_SET) {
            // Plain substring test, so a keyword inside a longer word also matches.
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processa conteúdo kids do M3U
     * Executa em background para evitar ANR
     */
    private void processKidsContentFromM3U(List<ContentItem> kidsContent) {
        // Limpar cache de conteúdo kids quando dados são recarregados
        clearKidsContentCache();

        if (kidsContent == null || kidsContent.isEmpty()) {
            mostrarEstadoVazio();
            return;
        }

        // Processar em background para evitar ANR
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            // Se executor não disponível, processar na thread principal
            processKidsContentFromM3UInMainThread(kidsContent);
            // The inline version produces the same result on the calling thread.
            return;
        }

        categoryExecutor.submit(() -> {
            try {
                // Agrupar por categoria
                Map<String, List<ContentItem>> porCategoria = agruparPorCategoriaKids(kidsContent);

                // Atualizar cache de forma thread-safe
                synchronized (kidsPorCategoria) {
                    // Clear and refill happen in one locked block, so readers that take the lock
                    // see either the old data or the new, not a mix.
                    kidsPorCategoria.clear();
                    todosKids.clear();
                    todosKids.addAll(kidsContent);
                    kidsPorCategoria.putAll(porCategoria);
                }
                // Set outside the lock.
                dataLoaded = true;

                // Criar lista de categorias (em background)
                List<ContentItem> categoriasList = new ArrayList<>();
                ContentItem todosCategoria = new ContentItem();
                todosCategoria.setTitle("Todos");
                todosCategoria.setType("category");
                categoriasList.add(todosCategoria);

                synchronized (kidsPorCategoria) {
                    for (String categoria : kidsPorCategoria.keySet()) {
                        if ("Todos".equals(categoria)) continue;
                        ContentItem categoriaItem = new ContentItem();
                        categoriaItem.setTitle(categoria);
                        categoriaItem.setType("category");
                        categoriasList.add(categoriaItem);
                    }
                }

                // Atualizar UI na thread principal
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Built in the background, applied on the UI thread.
                    getActivity().runOnUiThread(() -> {
                        atualizarUIComCategorias(categoriasList);
                    });
                }
            } catch (Exception e) {
                android.util.Log.e("KidsFragment", "Erro ao processar kids do M3U", e);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> {
                        mostrarEstadoVazio();
                    });
                }
            }
        });
    }

    /**
     * Processa kids do M3U na thread principal (fallback quando executor não disponível)
     */
    private void processKidsContentFromM3UInMainThread(List<ContentItem> kidsContent) {
        // Same result as the executor path, computed on the calling thread.
        Map<String, List<ContentItem>> porCategoria = agruparPorCategoriaKids(kidsContent);

        kidsPorCategoria.clear();
        todosKids.clear();
        todosKids.addAll(kidsContent);
        kidsPorCategoria.putAll(porCategoria);
        // dataLoaded is set before the chips are built.
        dataLoaded = true;

        // Criar lista de categorias
        List<ContentItem> categoriasList = new ArrayList<>();
        ContentItem todosCategoria = new ContentItem();
        todosCategoria.setTitle("Todos");
        todosCategoria.setType("category");
        categoriasList.add(todosCategoria);

        for (String categoria : kidsPorCategoria.keySet()) {
            if ("Todos".equals(categoria)) continue;
            ContentItem categoriaItem = new ContentItem();
            categoriaItem.setTitle(categoria);
            categoriaItem.setType("category");
            categoriasList.add(categoriaItem);
        }

        atualizarUIComCategorias(categoriasList);
    }

    private void processKidsFromAPI(List<ContentItem> kidsContent) {
        // Limpar cache de conteúdo kids quando dados são recarregados
        clearKidsContentCache();

        // Replaces data with one flat list grouped by item group and renders chips; an empty list
        // shows the empty state.
        if (kidsContent == null || kidsContent.isEmpty()) {
            mostrarEstadoVazio();
            return;
        }

        // Agrupar por categoria
        Map<String, List<ContentItem>> porCategoria = agruparPorCategoriaKids(kidsContent);

        // Clears and refills on the calling thread.
        kidsPorCategoria.clear();
        todosKids.clear();
        todosKids.addAll(kidsContent);
        kidsPorCategoria.putAll(porCategoria);

        // Criar lista de categorias e atualizar UI
        atualizarUIComCategorias(criarListaCategorias());
    }

    /**
     * Atualiza a lista de categorias mantendo a seleção atual
     */
    private void atualizarListaCategorias() {
        // Rebuilds chips and counts from kidsPorCategoria on the UI thread and marks Favoritos
        // again if it is selected. Unlike atualizarUIComCategorias it does not render the grid
        // again, and it does nothing while no categories are loaded.
        if (!isAdded() || getActivity() == null || adapterCategorias == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Checked inside the posted block, because data can change between the post and its
            // execution.
            if (kidsPorCategoria == null || kidsPorCategoria.isEmpty()) {
                return;
            }

            // Usar try-catch para evitar crashes
            try {
                // Construir lista de categorias
                List<ContentItem> categoriasList = new ArrayList<>();
                ContentItem todosCategoria = new ContentItem();
                todosCategoria.setTitle("Todos");
                todosCategoria.setType("category");
                categoriasList.add(todosCategoria);

                // Obter contagem de favoritos (usando cache para evitar bloquear UI thread)
                int favoritesCount = getCachedFavoritesCount();

                for (String categoria : kidsPorCategoria.keySet()) {
                    if ("Todos".equals(categoria)) continue;
                    ContentItem categoriaItem = new ContentItem();
                    categoriaItem.setTitle(categoria);
                    categoriaItem.setType("category");
                    categoriasList.add(categoriaItem);
                }

                // Criar contagens
                Map<String, Integer> counts = new HashMap<>();
                for (String categoria : kidsPorCategoria.keySet()) {
                    counts.put(categoria, kidsPorCategoria.get(categoria).size());
                }
                counts.put("Favoritos", favoritesCount);

                // Atualizar adapter
                adapterCategorias.setCategoryCounts(counts);
                // Counts are set before the list, as in the other chip updates.
                adapterCategorias.updateList(categoriasList);

                // Se categoria Favoritos está selecionada, atualizar seleção
                if ("Favoritos".equals(categoriaSelecionada)) {
                    // The adapter's Favoritos selection is set again after updateList.
                    adapterCategorias.setSelectedCategory("Favoritos");
                }

                android.util.Log.d("KidsFragment", "✅ Lista de categorias atualizada - Favoritos: " + favoritesCount);
            } catch (Exception e) {
                android.util.Log.e("KidsFragment", "❌ Erro ao atualizar lista de categorias", e);
            }
        });
    }

    private List<ContentItem> criarListaCategorias() {
        List<ContentItem> categoriasList = new ArrayList<>();
        ContentItem todosCategoria = new ContentItem();
        todosCategoria.setTitle("Todos");
        todosCategoria.setType("category");
        categoriasList.add(todosCategoria);

        for (String categoria : kidsPorCategoria.keySet()) {
            if ("Todos".equals(categoria)) continue;
            ContentItem categoriaItem = new ContentItem();
            categoriaItem.setTitle(categoria);
            categoriaItem.setType("category");
            categoriasList.add(categoriaItem);
        }

        return categoriasList;
    }

    private void atualizarUIComCategorias(List<ContentItem> categoriasList) {
        // Default: the loader is hidden unless Room categories are still waiting for items.
        atualizarUIComCategorias(categoriasList, false);
    }

    /**
     * Atualiza UI com categorias e renderiza a categoria selecionada.
     */
    private void atualizarUIComCategorias(List<ContentItem> categoriasList, boolean showLoadingState) {
        // Computes chip counts, on the executor when one is available, then on the UI thread
        // publishes the chips, picks the selection through resolveSelectedCategoryTitle and
        // renders it. The loader stays up when asked to or while Room categories wait for items.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // Executor shut down: the same steps run inline on the calling thread.
        if (categoryExecutor == null || categoryExecutor.isShutdown()) {
            if (showLoadingState || isAwaitingKidsSync()) {
                showKidsLoadingState();
            } else {
                hideKidsLoadingState();
            }
            Map<String, Integer> counts = new HashMap<>();
            counts.put("Todos", todosKids != null ? todosKids.size() : 0);
            counts.put("Favoritos", getCachedFavoritesCount());
            synchronized (kidsPorCategoria) {
                for (String categoria : kidsPorCategoria.keySet()) {
                    List<ContentItem> list = kidsPorCategoria.get(categoria);
                    counts.put(categoria, list != null ? list.size() : 0);
                }
            }
            if (adapterCategorias != null && recyclerViewCategorias != null) {
                adapterCategorias.setCategoryCounts(counts);
                adapterCategorias.updateList(categoriasList);
                if (!categoriasList.isEmpty()) {
                    // The selection survives a rebuild when a chip matches it; otherwise the first
                    // chip is chosen.
                    categoriaSelecionada = resolveSelectedCategoryTitle(categoriasList, categoriaSelecionada);
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                    renderCurrentCategory();
                } else {
                    mostrarEstadoVazio();
                }
            }
            atualizarTopo();
            return;
        }

        // Captured as final for use inside the lambda.
        final boolean keepLoading = showLoadingState;
        categoryExecutor.submit(() -> {
            Map<String, Integer> counts = new HashMap<>();
            counts.put("Todos", todosKids != null ? todosKids.size() : 0);
            counts.put("Favoritos", getCachedFavoritesCount());
            synchronized (kidsPorCategoria) {
                for (String categoria : kidsPorCategoria.keySet()) {
                    if ("Todos".equals(categoria)) {
                        continue;
                    }
                    List<ContentItem> list = kidsPorCategoria.get(categoria);
                    counts.put(categoria, list != null ? list.size() : 0);
                }
            }

            // Evaluated on the executor after the counts, so categories that arrived meanwhile
            // count too.
            boolean awaitingContent = keepLoading || isAwaitingKidsSync();
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                getActivity().runOnUiThread(() -> {
                    if (awaitingContent) {
                        showKidsLoadingState();
                    } else {
                        hideKidsLoadingState();
                    }
                    if (adapterCategorias != null && recyclerViewCategorias != null) {
                        adapterCategorias.setCategoryCounts(counts);
                        adapterCategorias.updateList(categoriasList);
                        if (!categoriasList.isEmpty()) {
                            // Same selection and render steps as the inline branch.
                            categoriaSelecionada = resolveSelectedCategoryTitle(categoriasList, categoriaSelecionada);
                            adapterCategorias.setSelectedCategory(categoriaSelecionada);
                            renderCurrentCategory();
                        } else {
                            mostrarEstadoVazio();
                        }
                    }
                    atualizarTopo();
                });
            }
        });
    }

    final void renderCurrentCategory() {
        // Single dispatch from the selection to the matching view; nothing happens when detached
        // or when nothing is selected.
        if (!isAdded() || categoriaSelecionada == null) {
            return;
        }
        if ("Favoritos".equals(categoriaSelecionada)) {
            mostrarFavoritos();
        } else if ("Todos".equals(categoriaSelecionada)) {
            mostrarTodosKids();
        } else {
            mostrarKidsDaCategoria(categoriaSelecionada);
        }
    }

    private String resolveSelectedCategoryTitle(List<ContentItem> categoriasList, String current) {
        // Keeps Favoritos as it is. Otherwise it keeps the current title when a chip matches it
        // exactly or after normalization, returning the chip's own spelling. Anything else falls
        // back to the first chip. Example: 'desenhos' and a chip 'Desenhos 🎨' resolve to the chip.
        if (categoriasList == null || categoriasList.isEmpty()) {
            return current;
        }
        if (current != null && !"Favoritos".equals(current)) {
            for (ContentItem item : categoriasList) {
                if (item != null && item.getTitle() != null) {
                    // An exact match is tried before the normalized comparison for each chip.
                    if (current.equals(item.getTitle())
                            || normalizeKidsCategoryKey(current).equals(normalizeKidsCategoryKey(item.getTitle()))) {
                        return item.getTitle();
                    }
                }
            }
        } else if (current != null && "Favoritos".equals(current)) {
            return current;
        }
        // Also used when nothing is selected yet.
        return categoriasList.get(0).getTitle();
    }

    private void filtrarKids(String query) {
        // Case-insensitive substring search over title and description. Each match must also pass
        // isKidsContent. The results replace the grid unpaged, and a blank query clears the search
        // and renders the category again.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // A blank query clears the search.
        if (query == null || query.trim().isEmpty()) {
            // Limpar busca e mostrar conteúdo da categoria atual
            queryBusca = "";
            if (categoriaSelecionada != null) {
                if ("Todos".equals(categoriaSelecionada)) {
                    mostrarTodosKids();
                } else {
                    mostrarKidsDaCategoria(categoriaSelecionada);
                }
            }
            return;
        }

        // Normalizar query uma vez para melhor performance
        String normalizedQuery = query.toLowerCase().trim();

        // Escolher a lista base conforme a categoria selecionada
        List<ContentItem> baseList;
        if ("Todos".equals(categoriaSelecionada)) {
            // Usar todosKids se disponível, senão construir a partir de kidsPorCategoria
            if (todosKids != null && !todosKids.isEmpty()) {
                baseList = todosKids;
            } else {
                // Construir lista de todos os kids a partir de todas as categorias
                baseList = new ArrayList<>();
                for (List<ContentItem> categoriaList : kidsPorCategoria.values()) {
                    if (categoriaList != null) {
                        baseList.addAll(categoriaList);
                    }
                }
            }
        } else if ("Favoritos".equals(categoriaSelecionada)) {
            // Usar cache de favoritos
            long now = System.currentTimeMillis();
            boolean cacheValid = cachedFavorites != null && (now - favoritesCacheTimestamp) < FAVORITES_CACHE_TTL_MS;
            if (cacheValid) {
                baseList = cachedFavorites;
            } else {
                // Stale cache: a background refresh starts, but this search uses a synchronous
                // lookup so its results are current.
                updateFavoritesCacheAsync();
                KidsFavoritesManager manager = KidsFavoritesManager.getInstance(requireContext());
                baseList = manager.getFavorites(todosKids);
            }
        } else {
            // Para categorias específicas, usar todosKids
            if (todosKids != null && !todosKids.isEmpty()) {
                baseList = todosKids;
            } else {
                // Construir lista de todos os kids a partir de todas as categorias
                baseList = new ArrayList<>();
                for (List<ContentItem> categoriaList : kidsPorCategoria.values()) {
                    if (categoriaList != null) {
                        baseList.addAll(categoriaList);
                    }
                }
                android.util.Log.d("KidsFragment", "⚠️ todosKids vazio, construindo lista a partir de categorias: " + baseList.size() + " kids");
            }
        }

        // Emptied before the new results are collected.
        kidsFiltrados.clear();

        // Iterates the base list directly.
        for (ContentItem item : baseList) {
            // Verificar se é kids
            if (!isKidsContent(item)) {
                continue;
            }

            // toLowerCase without a locale uses the device default, while the query is lowered the
            // same way, so both sides match.
            boolean titleMatch = item.getTitle() != null && item.getTitle().toLowerCase().contains(normalizedQuery);
            boolean descriptionMatch = item.getDescription() != null && item.getDescription().toLowerCase().contains(normalizedQuery);

            if (titleMatch || descriptionMatch) {
                kidsFiltrados.add(item);
            }
        }

        // Atualizar adaptador com resultados
        if (adapterKids != null) {
            // The grid is replaced with a copy of the results; the empty view shows when nothing
            // matched.
            getActivity().runOnUiThread(() -> {
                if (adapterKids != null) {
                    // Atualizar displayedKids com o resultado filtrado completo
                    displayedKids.clear();
                    displayedKids.addAll(kidsFiltrados);
                    adapterKids.updateList(new ArrayList<>(kidsFiltrados));
                }
                if (emptyView != null) {
                    emptyView.setVisibility(kidsFiltrados.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (recyclerViewKids != null) {
                    recyclerViewKids.setVisibility(kidsFiltrados.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Logs result count, base size and normalized query.
        android.util.Log.d("KidsFragment", "🔍 Filtrados " + kidsFiltrados.size() + " kids de " + (baseList != null ? baseList.size() : 0) + " com query: '" + normalizedQuery + "'");
    }

    /**
     * Marks the Kids screen active in the app's memory monitor, then after 250 ms gives initial
     * focus, unless focus is already on either list or inside one.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registrar Kids como tela ativa
        try {
            // Only when the application is TvOnlinePlusApplication; any exception here is logged
            // and ignored.
            if (getActivity() != null && getActivity().getApplication() instanceof TvOnlinePlusApplication) {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) getActivity().getApplication();
                if (app.getMemoryMonitor() != null) {
                    app.getMemoryMonitor().setKidsScreenActive(true);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("KidsFragment", "Erro ao registrar Kids como ativo", e);
        }
        if (getView() != null && isAdded()) {
            // The 250 ms delay lets layout and any restored focus settle first.
            getView().postDelayed(() -> {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null && (currentFocus == recyclerViewKids
                        || currentFocus == recyclerViewCategorias)) {
                    return;
                }
                // Focus inside either list is left where it is.
                if (recyclerViewKids != null && isViewDescendant(currentFocus, recyclerViewKids)) {
                    return;
                }
                if (recyclerViewCategorias != null && isViewDescendant(currentFocus, recyclerViewCategorias)) {
                    return;
                }
                // getInitialFocusView returns null in control mode, so no focus is forced there.
                View focusTarget = getInitialFocusView();
                if (focusTarget != null && focusTarget.isAttachedToWindow()) {
                    focusTarget.requestFocus();
                }
            }, 250);
        }
    }

    /**
     * Verifica se uma view é descendente de um ViewGroup
     */
    private boolean isViewDescendant(View view, ViewGroup parent) {
        // Walks up the parent chain. A view does not count as its own descendant, which is why
        // onResume also compares the focused view directly.
        if (view == null || parent == null) {
            return false;
        }
        ViewParent current = view.getParent();
        while (current != null) {
            if (current == parent) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    private View findFirstFocusableChild(RecyclerView recyclerView) {
        // Returns the first laid-out child, in child order, that is attached, shown, focusable and
        // enabled, or null.
        if (recyclerView == null || recyclerView.getChildCount() <= 0) {
            return null;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null && child.isAttachedToWindow() && child.isShown()
                    && child.isFocusable() && child.isEnabled()) {
                return child;
            }
        }
        return null;
    }

    private View resolveInitialKidsFocusTarget() {
        // Control mode returns null so no initial focus is forced. Otherwise it tries the first
        // chip, then the first poster, then the grid itself, then the search field.
        if (getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            return null;
        }
        // Chips come before posters as the first focus target.
        View firstCategory = findFirstFocusableChild(recyclerViewCategorias);
        if (firstCategory != null) {
            return firstCategory;
        }
        View firstKids = findFirstFocusableChild(recyclerViewKids);
        if (firstKids != null) {
            return firstKids;
        }
        if (recyclerViewKids != null && recyclerViewKids.isFocusable()
                && recyclerViewKids.isAttachedToWindow() && recyclerViewKids.isShown()) {
            return recyclerViewKids;
        }
        if (getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            return null;
        }
        // The search field is the last choice and must be attached and shown.
        if (etSearchKids != null && etSearchKids.isAttachedToWindow() && etSearchKids.isShown()) {
            return etSearchKids;
        }
        return null;
    }

    @Override
    public View getInitialFocusView() {
        return resolveInitialKidsFocusTarget();
    }

    /**
     * Both FocusableFragment entry points send focus to the first poster.
     */
    @Override
    public boolean requestContentAreaFocus() {
        return focusKidsPosterFromSidebar(0);
    }

    @Override
    public boolean requestPosterFocusFromToolbarDpad() {
        return focusKidsPosterFromSidebar(0);
    }


    /**
     * Counterpart of onResume: clears the active-screen flag in the memory monitor.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Remover registro de Kids como tela ativa
        try {
            if (getActivity() != null && getActivity().getApplication() instanceof TvOnlinePlusApplication) {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) getActivity().getApplication();
                if (app.getMemoryMonitor() != null) {
                    app.getMemoryMonitor().setKidsScreenActive(false);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("KidsFragment", "Erro ao remover registro de Kids ativo", e);
        }
    }

    /**
     * Saves selection, search text and page count, plus the adapter positions of the focused chip
     * and poster; each position is written only when something inside that list holds focus.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("categoria_selecionada", categoriaSelecionada);
        outState.putString("query_busca", queryBusca);
        outState.putInt("current_page", currentPage);

        // Salvar posição de foco para D-pad/controle
        if (recyclerViewCategorias != null) {
            // findFocus returns the focused view inside the list, which may be a nested view of a
            // chip; the helper climbs up to the chip itself.
            View focusedCategory = recyclerViewCategorias.findFocus();
            int position = findRecyclerChildAdapterPosition(recyclerViewCategorias, focusedCategory);
            if (position != RecyclerView.NO_POSITION) {
                outState.putInt("focused_category_position", position);
            }
        }

        if (recyclerViewKids != null) {
            View focusedKid = recyclerViewKids.findFocus();
            int position = findRecyclerChildAdapterPosition(recyclerViewKids, focusedKid);
            if (position != RecyclerView.NO_POSITION) {
                outState.putInt("focused_kids_position", position);
            }
        }
    }

    /**
     * Trata D-pad cima no grid de conteúdo: na primeira linha, leva o foco ao menu superior.
     */
    public boolean handleDpadUp(View currentFocus) {
        // Se o foco está no RecyclerView de Kids
        if (recyclerViewKids != null && isViewInsideRecycler(currentFocus, recyclerViewKids)) {
            // Only the first row leaves the grid, with row = position / span count. Example with 4
            // columns: position 3 is row 0 and goes to the top menu; position 4 is row 1 and
            // returns false.
            int pos = findRecyclerChildAdapterPosition(recyclerViewKids, currentFocus);
            if (pos == RecyclerView.NO_POSITION) {
                return false;
            }
            if (layoutManagerKids == null) {
                return false;
            }
            int spanCount = Math.max(1, layoutManagerKids.getSpanCount());
            int row = pos / spanCount;
            if (row != 0) {
                return false;
            }
            // The top menu item to focus is ly_kids, the Kids entry of the navigation bar.
            FragmentActivity activity = getActivity();
            return activity != null && CatalogDpadNavigation.requestTopNavMenuFocus(activity, R.id.ly_kids);
        }
        return false;
    }

    /**
     * Ativa o EditText ao pressionar ENTER / OK no botão de busca (flSearchContainer).
     * IME só abre após requestFocus() + showKidsSearchKeyboard().
     */
    private void activateKidsSearchInput() {
        // Makes the field focusable, in touch mode too unless TouchFocusUtils disables touch
        // focus, then focuses it and opens the keyboard in a post, once the focusability change
        // has taken effect.
        if (etSearchKids == null || !isAdded()) {
            return;
        }
        etSearchKids.setFocusable(true);
        etSearchKids.setFocusableInTouchMode(getContext() != null
                && !TouchFocusUtils.shouldDisableFocusForTouch(getContext()));
        // The keyboard opens only if the focus request succeeded.
        etSearchKids.post(() -> {
            if (etSearchKids.requestFocus()) {
                showKidsSearchKeyboard();
            }
        });
    }

    /**
     * Desativa o EditText.
     * @param returnFocusToSearchButton true = devolver foco ao botão Buscar (flSearchContainer)
     */
    private void deactivateKidsSearchInput(boolean returnFocusToSearchButton) {
        // Reverses activation: keyboard closed, focus cleared, and the field made non-focusable
        // again so D-pad navigation skips it. Focus goes back to the search button only when asked
        // and only in control mode.
        if (etSearchKids == null) {
            return;
        }
        hideKidsSearchKeyboard();
        etSearchKids.clearFocus();
        // Without this the field could take focus again through normal D-pad navigation.
        etSearchKids.setFocusable(false);
        etSearchKids.setFocusableInTouchMode(false);
        if (returnFocusToSearchButton && flSearchContainer != null && getContext() != null
                && TouchFocusUtils.isControlMode(getContext())) {
            flSearchContainer.post(() -> flSearchContainer.requestFocus());
        }
    }

    /** Abre o teclado virtual no campo de busca Kids. */
    private void showKidsSearchKeyboard() {
        // Requires the field to already hold focus; showSoftInput is posted so it runs after focus
        // has settled.
        if (etSearchKids == null || getContext() == null || !etSearchKids.hasFocus()) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        etSearchKids.post(() -> imm.showSoftInput(etSearchKids, InputMethodManager.SHOW_IMPLICIT));
    }

    /** Fecha o teclado ao navegar para fora (setas). */
    private void hideKidsSearchKeyboard() {
        // Uses the field's window token, so it closes the keyboard whichever view in that window
        // now has focus.
        if (etSearchKids == null || getContext() == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(etSearchKids.getWindowToken(), 0);
    }

    /**
     * Verifica se a view está dentro do RecyclerView
     */
    private static boolean isViewInsideRecycler(View child, RecyclerView recyclerView) {
        // Unlike isViewDescendant, it counts the RecyclerView itself as inside and accepts a null
        // child, returning false.
        View current = child;
        while (current != null) {
            if (current == recyclerView) {
                return true;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                current = null;
            }
        }
        return false;
    }

    /**
     * Encontra a posição do filho no RecyclerView
     */
    private int findRecyclerChildAdapterPosition(RecyclerView recyclerView, View child) {
        // Climbs from a focused descendant to the direct child of the RecyclerView and returns
        // that child's adapter position. Returns NO_POSITION for a null view or one outside the
        // list.
        if (recyclerView == null || child == null) {
            return RecyclerView.NO_POSITION;
        }
        View current = child;
        while (current != null && current != recyclerView) {
            ViewParent parent = current.getParent();
            if (parent == recyclerView) {
                return recyclerView.getChildAdapterPosition(current);
            }
            // Stops at the top of the view tree, where the parent is not a View.
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Fixed first column.
     */
    private int resolveNearestPosterColumn() {
        return 0;
    }

    /**
     * In control mode, focuses the saved chip and poster positions again after layout. Each
     * position is used only if it is inside the current adapter and its view is laid out.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restaurar posição de foco para D-pad/controle
        if (savedInstanceState != null && getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            // Restaurar foco na categoria
            if (recyclerViewCategorias != null) {
                int focusedCategoryPos = savedInstanceState.getInt("focused_category_position", RecyclerView.NO_POSITION);
                // The bound check uses the chip count at restore time, so a position beyond it is
                // skipped.
                if (focusedCategoryPos >= 0 && focusedCategoryPos < adapterCategorias.getItemCount()) {
                    recyclerViewCategorias.post(() -> {
                        if (recyclerViewCategorias != null && adapterCategorias != null) {
                            View itemView = recyclerViewCategorias.getLayoutManager().findViewByPosition(focusedCategoryPos);
                            if (itemView != null) {
                                itemView.requestFocus();
                            }
                        }
                    });
                }
            }

            if (recyclerViewKids != null) {
                int focusedKidsPos = savedInstanceState.getInt("focused_kids_position", RecyclerView.NO_POSITION);
                if (focusedKidsPos >= 0 && adapterKids != null && focusedKidsPos < adapterKids.getItemCount()) {
                    recyclerViewKids.post(() -> {
                        if (recyclerViewKids != null && adapterKids != null) {
                            View itemView = recyclerViewKids.getLayoutManager().findViewByPosition(focusedKidsPos);
                            if (itemView != null) {
                                itemView.requestFocus();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Tears down in order: receiver and pending runnables, then the static snapshot save (skipped
     * during an account switch), executor shutdown, the memory-monitor flag, and finally grid
     * listeners, adapter and view references. Tasks already queued on the executor still run after
     * shutdown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered first so no broadcast starts a reload during teardown.
        unregisterSyncReceiver();
        // Resetting the scheduled flag lets a new view arm the fallback again.
        if (kidsFallbackRunnable != null) {
            mainHandler.removeCallbacks(kidsFallbackRunnable);
            kidsFallbackRunnable = null;
            kidsFallbackScheduled = false;
        }
        // The coalesced sync reload is cancelled with the view it was posted to.
        if (pendingSyncUiRunnable != null && recyclerViewKids != null) {
            recyclerViewKids.removeCallbacks(pendingSyncUiRunnable);
            pendingSyncUiRunnable = null;
        }

        // Salvar cache estático apenas se houver dados válidos (não durante troca de conta)
        if (dataLoaded && !kidsPorCategoria.isEmpty()) {
            // During an account switch no snapshot is saved, so another account's data is not
            // restored later.
            if (com.dalnero.fusion.utils.AccountSwitchTracker.isInProgress()) {
                android.util.Log.d("KidsFragment", "⚠️ Troca de conta em andamento - ignorando cache estático");
            } else {
                // Saved before views are nulled, because save reads the layout manager for the
                // scroll position.
                FragmentDataCache.save(this);
            }
        }

        // Parar e liberar executor de forma limpa
        if (categoryExecutor != null && !categoryExecutor.isShutdown()) {
            // Queued tasks finish, but no new ones are accepted; loaders recreate the executor if
            // this instance gets a new view.
            categoryExecutor.shutdown();
        }

        // Desregistrar Kids como tela ativa
        try {
            // Same flag reset as onPause, for the case where teardown happens without it.
            if (getActivity() != null && getActivity().getApplication() instanceof TvOnlinePlusApplication) {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) getActivity().getApplication();
                if (app.getMemoryMonitor() != null) {
                    app.getMemoryMonitor().setKidsScreenActive(false);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("KidsFragment", "Erro ao remover registro de Kids ativo", e);
        }

        // Cancelar atualizações pendentes e liberar adapters
        if (pendingUpdateRunnable != null && recyclerViewKids != null) {
            // A page update still queued is cancelled so it does not touch a dead adapter.
            recyclerViewKids.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (recyclerViewKids != null) {
            recyclerViewKids.removeCallbacks(null);
        }
        if (recyclerViewKids != null) {
            // Parar scroll antes de liberar
            recyclerViewKids.stopScroll();
            // Scrolling is stopped and focus cleared before listeners and adapter are removed.
            recyclerViewKids.clearFocus();
            // Limpar todos os scroll listeners
            recyclerViewKids.clearOnScrollListeners();
            // Limpar adapter antes de null para liberar referências
            recyclerViewKids.setAdapter(null);
        }

        // Limpar referências
        recyclerViewKids = null;
        recyclerViewCategorias = null;
        adapterKids = null;
        adapterCategorias = null;
        loadingView = null;
        emptyView = null;
        layoutManagerKids = null;

        // Limpar itens exibidos
        displayedKids.clear();

        // Limpar executor
        if (categoryExecutor != null && !categoryExecutor.isShutdown()) {
            categoryExecutor.shutdown();
        }
    }

    private void atualizarTopo() {
    }
}
