package com.dalnero.fusion.fragments;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {
    private RecyclerView recyclerViewSeries;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private TextView totalSeries, tvCategoriaSelecionada;
    private View emptyView;

    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    
    private List<ContentItem> todasSeries = new ArrayList<>();
    
    private volatile String categoriaSelecionada = null;
    private String queryBusca = "";
    private final Set<String> seriesCategoryFetchInFlight = java.util.Collections.synchronizedSet(new HashSet<>());
    private final Set<String> seriesCategoryFetchCompleted = java.util.Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> seriesCategoryLastAttemptMs = java.util.Collections.synchronizedMap(new HashMap<>());
    
    private int currentPage = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private String currentSearch = "";
    private final Object loadMoreLock = new Object(); // Lock para sincronização
    
    // Conteúdo em memória (apenas a página atual)
    private List<ContentItem> displayedSeries = new ArrayList<>();
    
    private boolean dataLoaded = false; // Flag para indicar se dados foram carregados uma vez
    private volatile boolean categoryTransitionInProgress = false;
    private final Map<String, String> pendingSeriesOnDemandCategoryNames = new java.util.concurrent.ConcurrentHashMap<>();
    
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
                // During background sync, on-demand is skipped only when the category was already
                // reached by the sync and holds at least 24 local items; 23 or fewer still lets
                // on-demand fill it in.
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
        // Throttle repeated submits for one category: with a last attempt at 10000 ms, a retry at
        // 12000 ms (delta 2000) is dropped and one at 12600 ms passes.
        if (lastSubmit != null && (nowSubmit - lastSubmit) < 2500L) {
            Log.d("SeriesFragment", "⏱️ On-demand throttled para category_id=" + categoryId
                    + " (deltaMs=" + (nowSubmit - lastSubmit) + ")");
            return false;
        }
        // The attempt time is stamped before the in-flight claim, so a submit rejected below as a
        // duplicate still restarts the 2500 ms window for this category.
        seriesCategoryLastAttemptMs.put(categoryId, nowSubmit);

        // The earlier contains() check is only a fast path; add() is the atomic claim, so two
        // threads passing the check together still start a single fetch.
        if (!seriesCategoryFetchInFlight.add(categoryId)) {
            Log.d("SeriesFragment", "⏳ Requisição sob demanda já em andamento para category_id=" + categoryId);
            return false;
        }
        
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            // Every early exit after the claim must remove the id from the in-flight set,
            // otherwise later requests for this category are refused as duplicates.
            seriesCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        com.dalnero.fusion.utils.XtreamCodesService.CatalogRateLimitStatus preRateLimit =
                service.getCatalogGlobalRateLimitStatus();
        // An active global rate limit is not an error: the in-flight claim is dropped and the
        // request is handed to the cooldown deferral, whose result becomes this method's result.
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
                // The in-flight claim is released before the isAdded check, so a fetch that
                // finishes after the fragment is detached does not block later requests.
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
                    // Checked again inside the posted Runnable because the fragment can be
                    // detached between posting and running.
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

                        // The selection may have changed while the request ran; only the category
                        // still selected rebuilds its list and pagination, the others only receive
                        // the merged data.
                        if (categoria.equals(categoriaSelecionada)) {
                            // The page list and loading flag are reset under the same lock the
                            // paging code uses, so a page load in progress does not append to a
                            // cleared list.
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

                    // An empty result has nothing to persist and updates the UI at once; otherwise
                    // the UI waits for the Room write, so paging reads the stored rows.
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
                // A deferred rate-limit error with the limit still active is rescheduled instead
                // of failing; the pending name entry and the interactive gate are kept for the
                // deferred attempt.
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
        // True means a request was started; every refused, throttled or unavailable path above
        // returns false, and the cooldown path returns what the deferral reports.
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

        // Favoritos is computed from todasSeries, so until data has loaded only the loading state
        // is shown; nothing here calls this method again.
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
            // Favorites are shown as a single list, so the page counter is reset to 0.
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
            // Adding while in Favoritos rebuilds the list at once and skips the category refresh
            // below; removal goes on to refresh the categories first and then rebuilds the list.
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
        // Favoritos and Recentes are filtered in memory on the current list; each narrower query
        // filters the result of the previous one, and an empty query reloads the full list.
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
            // Iterates over a copy because displayedSeries is cleared and refilled right after.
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

        // Note that this path lowercases before trimming, while the Favoritos path trims before
        // lowercasing.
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
        resetSeriesPaginationState("Todos", null, "");
        requestSeriesPage();
    }

    private void sortByReleaseDateDescInPlace(List<ContentItem> items) {
        if (items == null || items.size() < 2) {
            return;
        }

        try {
            // Newest first: the comparator swaps the arguments to get descending order. A sort
            // failure is swallowed, and the list may then be partly reordered.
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
    
}
