package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.GCOptimizer;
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

    // ===== UI =====
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewSeries;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private View loadingView;

    // ===== DADOS =====
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>();
    private boolean todasSeriesCacheado = false;
    private volatile int knownDbTotalSeries = 0;
    private volatile String categoriaSelecionada = null;
    private final List<String> roomSeriesCategoryNames = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean isHydratingSeries = false;

    // ===== PAGINAÇÃO =====
    private int currentPage = 0;
    private int currentOffset = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String selectedCategoryId = null;
    private String currentSearch = "";
    private long queryGeneration = 0L;
    private final Set<String> loadedIds = new LinkedHashSet<>();
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedSeries = new ArrayList<>();
    private long lastLoadTime = 0L;
    private boolean dataLoaded = false;
    private Runnable pendingUpdateRunnable = null;

    // ===== OTIMIZAÇÕES =====
    private ExecutorService backgroundExecutor;
    private GCOptimizer gcOptimizer;

    // ===== SNAPSHOTS DA CONSULTA PAGINADA =====
    private String currentAccountKeySnapshot;
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;

    private void showBootstrapSeries(List<ContentItem> bootstrapSeries) {
        if (!isAdded() || bootstrapSeries == null || bootstrapSeries.isEmpty()) {
            return;
        }

        // A partial bootstrap is skipped when a larger dataset is already shown, so a smaller
        // snapshot never replaces fuller data.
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

                // For a group such as "A|B" the category is the part after the first bar, "B"; a
                // trailing bar keeps the whole trimmed group, and an empty group falls into
                // "Geral".
                if (groupName.contains("|")) {
                    int index = groupName.indexOf("|");
                    categoryName = (index >= 0 && index < groupName.length() - 1)
                            ? groupName.substring(index + 1).trim()
                            : groupName.trim();
                } else {
                    categoryName = groupName.isEmpty() ? "Geral" : groupName.trim();
                }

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
                // The size check is repeated on the UI thread because the dataset may have grown
                // while the background grouping ran; here it compares against the count without
                // adult items.
                if (dataLoaded && todasSeries != null && !todasSeries.isEmpty()
                        && todasSeries.size() > nonAdultSeries.size()) {
                    Log.d("SeriesFragment", "⏭️ Bootstrap parcial não aplicado na UI: dataset atual é maior (atual="
                            + todasSeries.size() + ", bootstrap=" + nonAdultSeries.size() + ")");
                    return;
                }

                seriesPorCategoria.clear();
                // The render state is reset between clearing and refilling the map so no reader
                // sees old categories mixed with the new ones.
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
                // With no API order, the Room category names are copied under their own lock so
                // iteration does not race with writers.
                if ((apiOrder == null || apiOrder.isEmpty())) {
                    synchronized (roomSeriesCategoryNames) {
                        if (!roomSeriesCategoryNames.isEmpty()) {
                            apiOrder = new ArrayList<>(roomSeriesCategoryNames);
                        }
                    }
                }

                // While hydration runs, categories known only by name from the API order or Room
                // are listed even without loaded items; names are compared trimmed and lower-cased
                // to avoid duplicates.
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
                // putIfAbsent keeps counts already taken from loaded categories and only fills
                // counts for names with no items yet.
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
            
            // The entries are copied before iterating so the count reflects one snapshot of the
            // map.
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
            // Favorites are counted on a copy so the UI thread can change todasSeries meanwhile.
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
            // With no usable executor the task runs on the calling thread, which may be the UI
            // thread.
            counterTask.run(); // Fallback caso o Executor esteja encerrado
        }
    }

    /**
     * The database total is preferred when known; zero means unknown and falls back to the
     * in-memory list size.
     */
    private int getBestKnownSeriesTotalCount() {
        if (knownDbTotalSeries > 0) {
            return knownDbTotalSeries;
        }
        return todasSeries != null ? todasSeries.size() : 0;
    }

    /**
     * Without a context the last stored account key is reused, so a detached fragment does not
     * clear it.
     */
    private String getSeriesAccountSnapshot() {
        Context context = getContext();
        if (context == null) {
            return currentAccountKeySnapshot;
        }
        return resolveAccountKey(context.getApplicationContext());
    }

    private void resetSeriesPaginationState(String categoryLabel, String categoryId, String search) {
        synchronized (loadMoreLock) {
            // Incrementing the generation invalidates every request already in flight, since their
            // replies no longer match queryGeneration.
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
            // The account snapshot is taken on reset so that a reply for another account is later
            // discarded even when the generation still matches.
            currentAccountKeySnapshot = getSeriesAccountSnapshot();
            currentCategoryLabelSnapshot = categoryLabel;
            currentSearchSnapshot = currentSearch;
        }

        // A queued list update from the previous query is cancelled so it cannot overwrite the
        // emptied list.
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>());
        }
    }

    private boolean safeSeriesStringEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    private boolean shouldDiscardSeriesPaginationResult(long requestGeneration, String accountKey,
                                                        String label, String search) {
        if (!isAdded() || getView() == null || getActivity() == null || getActivity().isFinishing()) {
            return true;
        }

        synchronized (loadMoreLock) {
            // A reply is stale if a newer reset bumped the generation or the account, category
            // label or search changed since the request; any one mismatch discards the page.
            return requestGeneration != queryGeneration
                    || !safeSeriesStringEquals(currentAccountKeySnapshot, accountKey)
                    || !safeSeriesStringEquals(currentCategoryLabelSnapshot, label)
                    || !safeSeriesStringEquals(currentSearchSnapshot, search);
        }
    }

    private void requestSeriesPage() {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        Context appContext = context.getApplicationContext();

        String accountKey = resolveAccountKey(appContext);
        // No account key means no query can be scoped, so no request is made and no loading flag
        // is set.
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }

        final int batchSize = 30;
        final long requestGeneration;
        final String label;
        final String categoryId;
        final String searchSnapshot;
        final int requestOffset;

        // Claiming the page under the lock makes only one request run at a time; the offset and
        // generation are captured together so the reply can be matched to the query that produced
        // it.
        synchronized (loadMoreLock) {
            if (isLoadingPage || !hasMoreItems) {
                return;
            }
            isLoadingPage = true;
            isLoadingMore = true;

            requestGeneration = queryGeneration;
            // The label falls back to the current selection when no snapshot was taken since the
            // last reset.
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

                if (repository == null) {
                    throw new IllegalStateException("CatalogRepository indisponível");
                }

                List<ContentItem> pageItems;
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

                // A null reply is treated as an empty page, which ends paging.
                if (pageItems == null) {
                    pageItems = new ArrayList<>();
                }
                final List<ContentItem> loadedPage = pageItems;
                final int returnedCount = pageItems.size();
                final long requestDurationMs = SystemClock.elapsedRealtime() - requestStartAtMs;

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        // Resultado de uma consulta que já foi substituída por outra
                        if (shouldDiscardSeriesPaginationResult(requestGeneration, accountKey, label, searchSnapshot)) {
                            synchronized (loadMoreLock) {
                                // Flags are cleared only when no newer query has started;
                                // otherwise the newer request's in-flight state would be wiped and
                                // a second request for the same page could start.
                                if (requestGeneration == queryGeneration) {
                                    isLoadingPage = false;
                                    isLoadingMore = false;
                                }
                            }
                            return;
                        }
                        int totalLoaded;
                        synchronized (loadMoreLock) {
                            displayedSeries.addAll(loadedPage);
                            // The offset grows from the offset the request was sent with, not from
                            // currentOffset, so a reply of 30 items for offset 60 moves it to 90.
                            currentOffset = requestOffset + returnedCount;
                            currentPage++;
                            // A short page ends paging: with a batch of 30, a reply of 12 items
                            // sets hasMoreItems false and no later request is made until the next
                            // reset.
                            hasMoreItems = returnedCount >= batchSize;
                            lastLoadTime = SystemClock.elapsedRealtime();
                            isLoadingPage = false;
                            isLoadingMore = false;
                            totalLoaded = displayedSeries.size();
                        }
                        if (adapterSeries != null) {
                            // The adapter gets a copy so later appends to displayedSeries do not
                            // change its list underneath it.
                            adapterSeries.updateList(new ArrayList<>(displayedSeries));
                        }
                        logSeriesPagination("PAGINATION_RESPONSE", categoryId, requestOffset, batchSize, returnedCount,
                                totalLoaded, requestDurationMs, requestGeneration);
                        finishCategoryTransition();
                    });
                } else {
                    // With no live activity the flags are still cleared so a later request is not
                    // blocked forever.
                    synchronized (loadMoreLock) {
                        isLoadingPage = false;
                        isLoadingMore = false;
                    }
                }
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        // On failure hasMoreItems and the offset stay as they were, so the same
                        // page can be requested again.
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
}
