package com.dalnero.fusion.fragments;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FilmesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewFilmes;
    private View emptyView;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private List<ContentItem> recentesFilmes = new ArrayList<>();
    
    private String categoriaSelecionada = null;
    private String queryBusca = "";

    private enum CategoryUiState {
        READY,
        COLD,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    private final Map<String, CategoryUiState> movieCategoryUiStates = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> movieCategoryLastKnownCounts = Collections.synchronizedMap(new HashMap<>());
    
    // Paginação para filmes
    private int currentPage = 0;
    private int currentOffset = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String currentSearch = "";
    private long queryGeneration = 0;
    private final Set<String> loadedIds = new LinkedHashSet<>();
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private boolean dataLoaded = false;
    private long lastLoadTime = 0L;
    private Runnable pendingUpdateRunnable = null;
    private volatile boolean categoryTransitionInProgress = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setFragmentInteractionEnabled(!hidden);
        if (!hidden && getContext() != null) {
            CatalogSyncManager.setActiveDomain("MOVIES", getContext());
            // The grid is reused only if data was loaded and the adapter still holds items;
            // otherwise the grid is wiped and a transition begins. The cache is reloaded in both
            // cases.
            boolean readyAndVisible = dataLoaded && adapterFilmes != null && adapterFilmes.getItemCount() > 0;
            if (readyAndVisible) {
                categoryTransitionInProgress = false;
                showLoading(false);
            } else {
                beginCategoryTransition();
                clearMovieGridForDomainSwitch();
            }
            loadMoviesFromCache();
        }
    }

    /**
     * Resets all pagination state under loadMoreLock so a concurrent load-more sees a consistent
     * empty state, then cancels any queued grid update so stale results from the previous domain
     * cannot repaint the grid.
     */
    private void clearMovieGridForDomainSwitch() {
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

        // Re-selecting the category already on screen is a no-op only when the grid has items and
        // no page load or transition is running. If any of these fails, the category is reloaded,
        // so a half-loaded or empty grid gets another attempt.
        if (categoria != null && categoria.equals(categoriaSelecionada) && !displayedMovies.isEmpty()
                && adapterFilmes != null && adapterFilmes.getItemCount() > 0 && !isLoadingMore && !isLoadingPage
                && !categoryTransitionInProgress) {
            return;
        }

        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        categoriaSelecionada = categoria;
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoria);
        }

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
        // A Room count of exactly 0 is checked before any page request so a category already
        // confirmed empty shows the empty view at once instead of flashing a loading grid. Only
        // EMPTY_CONFIRMED short-circuits here; COLD or LOADING_CATEGORY fall through and still try
        // to load.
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
        // Without a resolvable category id there is nothing to page through, so an on-demand load
        // is tried first; when it takes over (returns true) this method must not touch the grid
        // again.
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
            // The empty view is shown only for a confirmed-empty category. COLD or LOADING keep
            // the grid visible so a late result has somewhere to appear instead of the user seeing
            // "empty" for a category that may still fill.
            if (emptyView != null) {
                emptyView.setVisibility(emptyState == CategoryUiState.EMPTY_CONFIRMED ? View.VISIBLE : View.GONE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(emptyState == CategoryUiState.EMPTY_CONFIRMED ? View.GONE : View.VISIBLE);
            }
            return;
        }
        // A positive Room count marks the category READY before the page arrives. A zero or
        // unknown count is resolved to COLD or LOADING, never EMPTY_CONFIRMED, because
        // fetchConfirmed is false here.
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
        
        atualizarTopo();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
    }
    
    private void mostrarRecentesFilmes() {
        categoriaSelecionada = "Recentes";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Recentes");
        }

        recentesFilmes = buildRecentMoviesList();
        filmesPorCategoria.put("Recentes", recentesFilmes);

        // Recentes is a single fixed list, so hasMoreItems is false and no further pages are
        // requested for it.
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
        if (getContext() == null || todosFilmes == null || todosFilmes.isEmpty()) {
            return recentes;
        }

        Map<String, ContentItem> filmById = new HashMap<>();
        for (ContentItem movie : todosFilmes) {
            // Adult items and items with a blank id are left out of the lookup map, so they can
            // never appear in Recentes. Ids are trimmed on both sides of the lookup.
            if (movie == null || isAdultContent(movie) || movie.getId() == null || movie.getId().trim().isEmpty()) {
                continue;
            }
            filmById.put(movie.getId().trim(), movie);
        }

        WatchProgressManager progressManager = WatchProgressManager.getInstance(requireContext());
        // Walks watch history (limit 180, as passed) newest-first and keeps up to 30 movies.
        // Series, episode, live and channel entries are skipped, and the series checks come first
        // so a type like "series_episode" is never taken for a movie.
        for (WatchProgress progress : progressManager.getRecentWatchHistory(180, false)) {
            if (progress == null) continue;
            String type = progress.getContentType() != null ? progress.getContentType().toLowerCase(Locale.ROOT) : "";
            if (type.contains("series_episode") || type.contains("episode") || type.contains("série")
                    || type.contains("serie") || type.contains("series") || type.contains("live") || type.contains("channel")) {
                continue;
            }
            // An empty content type is allowed through; only a non-empty type lacking every
            // movie-like marker is rejected.
            if (!type.contains("movie") && !type.contains("vod") && !type.contains("kids") && !type.contains("filme") && !type.isEmpty()) {
                continue;
            }
            String contentId = progress.getContentId();
            if (contentId == null || contentId.trim().isEmpty()) continue;
            ContentItem movie = filmById.get(contentId.trim());
            // Duplicate history entries for the same movie are kept once, at their first (most
            // recent) position. Entries whose id is not in the non-adult catalogue map are
            // dropped.
            if (movie != null && !recentes.contains(movie)) {
                recentes.add(movie);
            }
            if (recentes.size() >= 30) {
                break;
            }
        }

        return recentes;
    }

    /**
     * Lookup key: display name lower-cased, accents stripped, every run of non-alphanumerics
     * collapsed to a space. For example "Ação & Aventura" becomes "acao aventura".
     */
    private String normalizeCategoryLookupKey(String rawCategory) {
        if (rawCategory == null) return "";
        String normalized = CategoryGroupParser.displayName(rawCategory).trim().toLowerCase(Locale.ROOT);
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Exact key keeps punctuation and only collapses whitespace and spaces around '+'. For example
     * "Ação + Drama" becomes "acao+drama", so "A+B" and "A B" stay distinct here, unlike the
     * lookup key.
     */
    private String normalizeCategoryExactKey(String rawCategory) {
        if (rawCategory == null) return "";
        String normalized = CategoryGroupParser.displayName(rawCategory).trim().toLowerCase(Locale.ROOT);
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignore) {}
        return normalized.replaceAll("\\s+", " ").replaceAll("\\s*\\+\\s*", "+").trim();
    }

    private String getMovieCategoryUiKey(String categoria) {
        return categoria != null ? categoria.trim() : "";
    }

    private String getMovieCategoryLogId(String categoria) {
        String categoryId = resolveMovieCategoryId(categoria);
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            return categoryId.trim();
        }
        return getMovieCategoryUiKey(categoria);
    }

    /**
     * A category counts as hydrated if items are at hand or a positive count was remembered
     * earlier. A remembered 0 does not count.
     */
    private boolean isMovieCategoryHydrated(String categoria, List<ContentItem> localItems) {
        if (localItems != null && !localItems.isEmpty()) return true;
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
        return knownCount != null && knownCount > 0;
    }

    /**
     * Pending means the movie sync is running and nothing is known yet for this category; any
     * positive count or hydration means it is not pending.
     */
    private boolean isMovieCategoryPending(String categoria, int roomCount) {
        if (!CatalogSyncManager.isSyncingDomain("MOVIES")) {
            return false;
        }
        if (roomCount > 0) {
            return false;
        }
        return !isMovieCategoryHydrated(categoria, null);
    }

    /**
     * Precedence: a positive count wins, then a confirmed zero-result fetch, then pending sync.
     * COLD is the fallback when nothing is known and no sync is running.
     */
    private CategoryUiState resolveMovieCategoryState(String categoria, int roomCount, boolean fetchConfirmedSuccessZero) {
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
        if (localItems != null && !localItems.isEmpty()) {
            return CategoryUiState.READY.name();
        }
        CategoryUiState state = movieCategoryUiStates.get(getMovieCategoryUiKey(categoria));
        return (state != null ? state : CategoryUiState.COLD).name();
    }

    private void setMovieCategoryUiState(String categoria, CategoryUiState state) {
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
        setMovieCategoryUiState(categoria, state,
                knownCount != null ? knownCount.intValue() : 0,
                state == CategoryUiState.EMPTY_CONFIRMED,
                "state_update");
    }

    private void setMovieCategoryUiState(String categoria, CategoryUiState state,
                                         int roomCount, boolean fetchConfirmed, String reason) {
        String key = getMovieCategoryUiKey(categoria);
        // A blank or null category has no key, so no state is stored and nothing is logged.
        if (key.isEmpty()) return;
        movieCategoryUiStates.put(key, state);
        boolean hydrated = isMovieCategoryHydrated(categoria, null);
        boolean syncActive = CatalogSyncManager.isSyncingDomain("MOVIES");
        boolean categoryPending = isMovieCategoryPending(categoria, roomCount);
        String event;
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
        // Negative counts are ignored. The counter change is logged only when the value actually
        // differs from the stored one.
        if (key.isEmpty() || count < 0) return;
        Integer previous = movieCategoryLastKnownCounts.get(key);
        movieCategoryLastKnownCounts.put(key, count);
        if (previous == null || previous.intValue() != count) {
            MigrationFlags.log("CATEGORY_COUNTER_UPDATED"
                    + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                    + " count=" + count);
        }
    }

    /**
     * Returns null when the count is unknown, so callers can tell "unknown" from a real 0. A 0 is
     * returned only for EMPTY_CONFIRMED, and local items take priority and also refresh the
     * remembered count.
     */
    private Integer resolveMovieCategoryDisplayCount(String categoria, List<ContentItem> localItems) {
        if (categoria == null || categoria.trim().isEmpty()) return null;
        if (localItems != null && !localItems.isEmpty()) {
            rememberMovieCategoryCount(categoria, localItems.size());
            return localItems.size();
        }
        CategoryUiState state = movieCategoryUiStates.get(getMovieCategoryUiKey(categoria));
        Integer knownCount = movieCategoryLastKnownCounts.get(getMovieCategoryUiKey(categoria));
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
        // The synchronized map is copied before iterating, since iterating it directly would need
        // the map's own lock held.
        Map<String, CategoryUiState> states = new HashMap<>(movieCategoryUiStates);
        for (Map.Entry<String, CategoryUiState> entry : states.entrySet()) {
            CategoryUiState state = entry.getValue();
            // Only loading categories get a label; the label text is empty.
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
        setMovieCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY, 0, false, source);
        MigrationFlags.log("CATEGORY_HYDRATION_START"
                + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " source=" + source);
        keepFocusOnSelectedCategory(categoria);
        // Any queued grid update is cancelled before clearing, so an update from the previous
        // category cannot land after the spinner is shown.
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
        rememberMovieCategoryCount(categoria, Math.max(0, itemCount));
        // A zero itemCount is treated as a confirmed empty fetch. Negative counts are clamped to 0
        // before being stored or logged.
        setMovieCategoryUiState(categoria, resolveMovieCategoryState(categoria, Math.max(0, itemCount), itemCount == 0), Math.max(0, itemCount), itemCount == 0,
                itemCount == 0 ? "successful_zero_items_response" : source);
        MigrationFlags.log("CATEGORY_HYDRATION_END"
                + " domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " items=" + Math.max(0, itemCount)
                + " source=" + source);
        syncMovieCategoryAdapterState();
        recalcularContadores();
    }

}
