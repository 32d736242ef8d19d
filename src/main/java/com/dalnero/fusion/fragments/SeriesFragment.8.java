package com.dalnero.fusion.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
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

/**
 * Series listing screen: category selection, paginated loading of series pages,
 * and the empty, loading and ready states of the series grid.
 */
public class SeriesFragment extends Fragment implements FocusableFragment {

    // UI Components
    private RecyclerView recyclerViewSeries;
    private ContentWithTitleAdapter adapterSeries;
    private TopCategoryAdapter adapterCategorias;
    private View emptyView;

    // Data storage
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>();
    private volatile String categoriaSelecionada = null;
    private String queryBusca = "";

    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> seriesCategoryLastAttemptMs = Collections.synchronizedMap(new HashMap<>());

    private enum CategoryUiState {
        COLD,
        READY,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    private volatile boolean isHydratingSeries = false;
    private int currentPage = 0;
    private int currentOffset = 0; // offset para o Room
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String currentSearch = ""; // busca atual para paginação
    private final Set<String> loadedIds = new LinkedHashSet<>(); // IDs já carregados

    private final Object loadMoreLock = new Object();

    private List<ContentItem> displayedSeries = new ArrayList<>();
    private long lastLoadTime = 0;
    private boolean dataLoaded = false;

    // Threading
    private ExecutorService backgroundExecutor;
    private Runnable pendingUpdateRunnable = null;

    // Estado de transição de categoria
    private volatile boolean categoryTransitionInProgress = false;

    void onSeriesPageResult(long generation,
                                    String expectedCategory,
                                    String categoryLabel,
                                    String search,
                                    String loadScopeCategory,
                                    int previousOffset,
                                    int pageTotal,
                                    long elapsedMs,
                                    List<ContentItem> page) {
        // A result whose generation, category or search no longer matches the current request is
        // dropped, but the loading flags must still be cleared or no further page could ever be
        // requested.
        if (shouldDiscardSeriesPaginationResult(generation, expectedCategory, categoryLabel, search)) {
            synchronized (loadMoreLock) {
                isLoadingPage = false;
                isLoadingMore = false;
            }
            logSeriesPagination("PAGINATION_DISCARDED", loadScopeCategory, previousOffset,
                    30, pageTotal, displayedSeries.size(), elapsedMs, generation);
            finishCategoryTransition();
            return;
        }

        // Items are appended to a copy of what is already shown; loadedIds rejects any key seen
        // before, so a page that overlaps the previous one adds no duplicates. Null items, adult
        // items and items without a stable key are skipped.
        List<ContentItem> presented = new ArrayList<>(displayedSeries);
        for (ContentItem item : page) {
            if (item == null || isAdultContent(item)) continue;
            String key = buildStableItemKey(item);
            if (key != null && loadedIds.add(key)) {
                presented.add(item);
            }
        }
        displayedSeries.clear();
        displayedSeries.addAll(presented);

        synchronized (loadMoreLock) {
            // The offset advances by the raw page size, not by the number of items kept, so
            // skipped items are never fetched again. For example, after three full pages the
            // offset is 90 and the page is 3.
            currentOffset += pageTotal;
            currentPage = currentOffset / 30;
            // A page shorter than 30 rows is treated as the last one; a full page of exactly 30
            // assumes more may follow, even if the next page comes back empty.
            hasMoreItems = pageTotal == 30;
            isLoadingPage = false;
            isLoadingMore = false;
        }

        // Only an unscoped load ("all series") replaces todasSeries; a category load must not
        // overwrite the global list.
        if (loadScopeCategory == null || loadScopeCategory.isEmpty()) {
            todasSeries.clear();
            todasSeries.addAll(presented);
        }

        boolean isCategoryLoad = loadScopeCategory != null && !loadScopeCategory.isEmpty();
        boolean isFirstPage = previousOffset == 0;
        boolean isSearch = search != null && !search.isEmpty();
        boolean hydrated = isCategoryLoad && isSeriesCategoryHydrated(categoryLabel, null);
        boolean inFlight = isCategoryLoad && seriesCategoryFetchInFlight.contains(loadScopeCategory);

        // The category count is recorded only from a first page that returned rows, so it reflects
        // the first page seen, not the category total.
        if (isCategoryLoad && isFirstPage && pageTotal > 0) {
            rememberSeriesCategoryCount(categoryLabel, presented.size());
            setSeriesCategoryUiState(categoryLabel, CategoryUiState.READY);
            logSeriesCategoryRuntime("CATEGORY_READY", categoryLabel, pageTotal, true, inFlight,
                    "room_hit", presented.size(), "room_first_page", generation);
        }

        if (presented.isEmpty()) {
            // An empty first page of a category that was never hydrated is a local miss, not proof
            // of emptiness: an on-demand fetch is attempted and, if one starts or is already
            // running, the grid stays in loading state instead of showing the empty view.
            if (isCategoryLoad && isFirstPage && !isSearch && !hydrated) {
                logSeriesCategoryRuntime("CATEGORY_NOT_HYDRATED", categoryLabel, pageTotal, false,
                        inFlight, "room_miss", 0, "first_page_room_miss", generation);
                boolean triggered = tryLoadCategorySeriesOnDemand(categoryLabel);
                boolean loading = seriesCategoryFetchInFlight.contains(loadScopeCategory);
                if (triggered || loading) {
                    setSeriesCategoryUiState(categoryLabel, CategoryUiState.LOADING_CATEGORY);
                    syncSeriesCategoryAdapterState();
                    showLoading(true);
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);
                    logSeriesPagination("PAGINATION_RESULT", loadScopeCategory, previousOffset,
                            30, pageTotal, displayedSeries.size(), elapsedMs, generation);
                    finishCategoryTransition();
                    return;
                }
            }
            // Reached for a real empty result, or for a miss for which no fetch could be started.
            if (adapterSeries != null) adapterSeries.updateList(new ArrayList<>());
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.GONE);
            atualizarTopo();
            finishCategoryTransition();
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (recyclerViewSeries != null) recyclerViewSeries.setVisibility(View.VISIBLE);
            updateAdapterSafely();
            atualizarTopo();
        }
        logSeriesPagination("PAGINATION_RESULT", loadScopeCategory, previousOffset,
                30, pageTotal, displayedSeries.size(), elapsedMs, generation);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setFragmentInteractionEnabled(!hidden);
        if (!hidden && getContext() != null) {
            CatalogSyncManager.setActiveDomain("SERIES", getContext());

            // Se o grid não tem conteúdo pronto, limpa e recarrega
            boolean uiHealthy = dataLoaded && adapterSeries != null && adapterSeries.getItemCount() > 0;
            if (!uiHealthy) {
                // A grid with no items, or not marked loaded, is wiped and rebuilt, so stale items
                // from another domain are not shown while the cache reloads.
                beginCategoryTransition();
                clearSeriesGridForDomainSwitch();
            } else {
                // A healthy grid is kept as is; the transition flag and spinner are cleared so
                // that loading state left over from before the fragment was hidden does not
                // persist.
                categoryTransitionInProgress = false;
                showLoading(false);
            }
            loadSeriesFromCache();
        }
    }

    /**
     * Resets all pagination state under loadMoreLock, so a page callback cannot read a half-reset
     * offset, then cancels any queued adapter update so it cannot repaint old items after the
     * clear.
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
     * Entry point for category selection; the whole flow lives in the method below.
     */
    private void mostrarSeriesDaCategoria(String categoria) {
        Log.d("CatSwitch-Series", "ENTER mostrarSeriesDaCategoria('" + categoria + "') — GRID");
        mostrarSeriesDaCategoria_OLD_UNUSED(categoria);
    }

    // Fluxo efetivo de seleção de categoria, chamado por mostrarSeriesDaCategoria
    private void mostrarSeriesDaCategoria_OLD_UNUSED(String categoria) {
        // Favoritos e Recentes são tratados separadamente
        if ("Favoritos".equals(categoria)) {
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
            Log.d("SeriesFragment", "✅ Categoria '" + categoria
                    + "' já está selecionada e exibindo conteúdo, ignorando clique duplicado");
            return;
        }

        categoriaSelecionada = categoria;

        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }

        Integer displayCount = resolveSeriesCategoryDisplayCount(categoria, null);
        int displayed = displayCount != null ? displayCount.intValue() : 0;
        // 24 or more known items counts as READY, 1 to 23 as LOADING, and none or unknown as COLD.
        // The value is used only for logging.
        String state = displayed >= 24 ? "READY" : (displayed > 0 ? "LOADING" : "COLD");
        MigrationFlags.log("CATEGORY_STATE domain=SERIES categoryId=" + categoria + " state=" + state
                + " items=" + displayed);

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
        // An empty view is shown directly only when the count is exactly 0 and emptiness was
        // confirmed; an unknown (null) count never counts as empty.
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
                // hasMoreItems is set to false so that scrolling cannot trigger further page loads
                // for a confirmed-empty category.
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
            
            // currentOffset and loadedIds are left alone here; the pagination reset below starts
            // the new category from offset 0.
            synchronized (loadMoreLock) {
                currentPage = 0;
                displayedSeries.clear();
                isLoadingMore = false;
                lastLoadTime = 0;
            }

            keepFocusOnSelectedCategory(categoria);

            // With no active search, the first page is requested from the local store; with a
            // search, the filter path renders instead.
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
            MigrationFlags.log("UI_SERIES_CATEGORY_EMPTY category=" + categoria + " onDemandAttempt=true globalReady=" + globalReady);

            int localSize = todasSeries != null ? todasSeries.size() : 0;
            String targetCategoryId = resolveSeriesCategoryId(categoria);
            boolean isSyncing = CatalogSyncManager.isSyncingDomain("SERIES");
            boolean isSyncedByBackground = targetCategoryId != null
                    && CatalogSyncManager.isCategorySyncedByBackground("SERIES", targetCategoryId);

            // A local recheck is worthwhile only if the catalog is reported ready, a background
            // sync has covered this category, or at least 500 series are already loaded locally.
            boolean allowRoomRecheck = globalReady
                    || (isSyncing && isSyncedByBackground)
                    || localSize >= 500;

            if (allowRoomRecheck && targetCategoryId != null && !targetCategoryId.isEmpty()) {
                long now = System.currentTimeMillis();
                Long lastTry = seriesCategoryLastAttemptMs.get("room_" + targetCategoryId);
                // At most one local recheck per category every 5 seconds, keyed by "room_" plus
                // the id, so repeated clicks do not flood the executor.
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
                            // The fragment may have been detached before the task runs; without a
                            // context there is nothing to query.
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

                            // Checked again after the query, since the fragment can be detached
                            // while the query is running.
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
                                    // The cache stores the unfiltered list; only the merge into
                                    // todasSeries uses the adult-filtered list.
                                    seriesPorCategoria.put(categoria, roomItems);

                                    Set<String> todasIds = new HashSet<>();
                                    for (ContentItem s : todasSeries) {
                                        if (s != null && s.getId() != null)
                                            todasIds.add(s.getId());
                                    }
                                    for (ContentItem item : filtered) {
                                        if (item != null && item.getId() != null) {
                                            // Merge by id, so a series already present in the
                                            // global list is not added twice.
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

                                    // The grid is refreshed only if the user is still on this
                                    // category; re-entering with the shown list cleared bypasses
                                    // the duplicate-click guard.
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
                                    // If no API fetch could be started, hydration is closed with 0
                                    // items so the UI does not stay in loading state.
                                    if (!tryLoadCategorySeriesOnDemand(categoria)) {
                                        finishSeriesCategoryHydrationUi(categoria, 0, "room_recheck");
                                    }
                                }
                                // Runs on both hit and miss so the transition flag is always
                                // released.
                                finishCategoryTransition();
                            });
                        } catch (Exception e) {
                            if (!isAdded() || getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                // A failed query still ends hydration and the transition,
                                // otherwise the category would stay in loading state.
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
            if (tryLoadCategorySeriesOnDemand(categoria))
                return;
            // While anything may still deliver data, emptiness is not shown; the grid stays in
            // loading state instead of flashing the empty view.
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
            // COLD, not EMPTY_CONFIRMED: no response has confirmed zero items, so a later visit
            // can still retry.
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

}
