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
import java.util.concurrent.Executors;

public class FilmesFragment extends Fragment implements FocusableFragment {
    
    private int currentPage = 0;

    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private View emptyView;
    private View loadingView;
    
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>(); // Thread-safe
    private List<ContentItem> todosFilmes = new ArrayList<>(); // Cache de todos os filmes para reutilização
    private boolean todosFilmesCacheado = false;
    private String categoriaSelecionada = null;
    private volatile int knownDbTotalMovies = 0;
    private final List<String> roomMovieCategoryNames = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean isHydratingMovies = false;
    private int currentOffset = 0;
    private volatile boolean isLoadingMore = false; // volatile para visibilidade entre threads
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String selectedCategoryId = null;
    private String currentSearch = "";
    private long queryGeneration = 0L;
    private String currentAccountKeySnapshot;
    private final Set<String> loadedIds = new LinkedHashSet<>();
    private String currentCategoryLabelSnapshot;
    private String currentSearchSnapshot;
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private boolean dataLoaded = false;
    private long lastLoadTime = 0;
    
    private ExecutorService backgroundExecutor;
    private GCOptimizer gcOptimizer;
    private Runnable pendingUpdateRunnable = null;

    private void showBootstrapMovies(List<ContentItem> bootstrapMovies) {
        if (!isAdded() || bootstrapMovies == null || bootstrapMovies.isEmpty()) {
            return;
        }

        // A bootstrap list smaller than the data already loaded is ignored, so a partial early
        // snapshot never replaces a fuller dataset.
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

                // Category names keep only the text after the first "|"; for example "VOD | Ação"
                // becomes "Ação". A trailing "|" leaves the name trimmed but otherwise unchanged,
                // and a missing group falls into "Geral".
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

                // The same size check is repeated on the UI thread because a larger dataset may
                // have been loaded while the background pass was running.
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

                // While hydration is in progress, categories known from the API order or the
                // stored category names are listed before their movies arrive, matched
                // case-insensitively against the names already present so none appears twice.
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
                            // putIfAbsent keeps counts already computed from loaded movies, and
                            // only fills in categories that have no list yet.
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
            backgroundExecutor.execute(calculateCountsRunnable);
        } else {
            // Fallback: executar na thread atual se executor não estiver disponível
            calculateCountsRunnable.run();
        }
    }

    private int getBestKnownMoviesTotalCount() {
        if (knownDbTotalMovies > 0) {
            return knownDbTotalMovies;
        }
        return todosFilmes != null ? todosFilmes.size() : 0;
    }

    private String getMovieAccountSnapshot() {
        Context context = getContext();
        if (context == null) {
            // Without a context the last captured account key is reused rather than returning
            // null.
            return currentAccountKeySnapshot;
        }
        return resolveAccountKey(context.getApplicationContext());
    }

    private void resetMoviePaginationState(String categoryLabel, String categoryId, String search) {
        synchronized (loadMoreLock) {
            // Incrementing the generation invalidates every page request already in flight,
            // because its captured generation will no longer match when its result arrives.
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

        // A pending adapter update from the old query is cancelled so it cannot repaint old
        // results after the reset.
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>());
        }
    }

    private boolean safeMovieStringEquals(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    private boolean shouldDiscardMoviePaginationResult(long requestGeneration,
                                                       String accountId,
                                                       String categoryLabel,
                                                       String search) {
        if (!isAdded() || getView() == null || getActivity() == null || getActivity().isFinishing()) {
            return true;
        }
        synchronized (loadMoreLock) {
            // A generation mismatch alone is enough to discard, since every reset increments it;
            // the string comparisons also catch an account or filter change that happened without
            // a reset.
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
            // Only one page request runs at a time; the flag is set under the same lock that
            // checks it, so two scroll events cannot both pass this check.
            if (isLoadingPage || !hasMoreItems) {
                return;
            }
            isLoadingPage = true;
            isLoadingMore = true;
            requestedCategoryLabel = currentCategoryLabelSnapshot != null
                    ? currentCategoryLabelSnapshot
                    : categoriaSelecionada;
            requestedCategoryId = selectedCategoryId;
            requestedSearch = currentSearch != null ? currentSearch : "";
            requestedOffset = currentOffset;
            requestedGeneration = queryGeneration;
            // The account snapshot is refreshed at request time so the discard check compares
            // against the account this request actually used.
            currentAccountKeySnapshot = accountKey;
        }

        int requestSize = 30;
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
                // The application context is cast to the app class; the repository is fetched from
                // it on the background thread, and a missing repository goes to the error path
                // below.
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

                // A null page is treated as an empty page, which ends pagination through the
                // full-page check.
                if (pageItems == null) {
                    pageItems = new ArrayList<>();
                }

                List<ContentItem> finalItems = pageItems;
                int returnedCount = finalItems.size();
                long elapsedMs = SystemClock.elapsedRealtime() - startedAt;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    // When the activity is gone, the loading flags are cleared here because no UI
                    // callback will run to clear them, otherwise later requests would stay
                    // blocked.
                    synchronized (loadMoreLock) {
                        isLoadingPage = false;
                        isLoadingMore = false;
                    }
                    return;
                }

                activity.runOnUiThread(() -> {
                    // The result is dropped when the generation, account, category label or search
                    // captured at request time no longer match the current snapshots, so a slow
                    // page from a previous query never lands in the current list.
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

                    // The new list is built on a copy and then swapped into displayedMovies, so
                    // the displayed list is only changed on the UI thread after filtering
                    // completes.
                    List<ContentItem> nextDisplayed = new ArrayList<>(displayedMovies);
                    for (ContentItem item : finalItems) {
                        if (item == null || isAdultContent(item)) {
                            continue;
                        }
                        String itemKey = buildStableItemKey(item);
                        // loadedIds rejects items whose stable key was already shown, so
                        // overlapping pages or a repeated item across pages appear only once;
                        // items without a key are never shown.
                        if (itemKey == null || !loadedIds.add(itemKey)) {
                            continue;
                        }
                        nextDisplayed.add(item);
                    }

                    displayedMovies.clear();
                    displayedMovies.addAll(nextDisplayed);

                    synchronized (loadMoreLock) {
                        // The offset advances by the raw count returned, not by the count shown,
                        // so items skipped as adult, null, keyless or duplicate still move the
                        // cursor and are never fetched again.
                        currentOffset += returnedCount;
                        // currentPage is derived from the running offset and the fixed page size
                        // of 30; for example, after three full pages currentOffset is 90 and
                        // currentPage is 3, and after a short page of 12 items it is 102, which
                        // still gives page 3.
                        currentPage = currentOffset / 30;
                        // Only a full page keeps pagination open; a short or empty page means the
                        // end of the result set, so requestMoviePage returns early from then on
                        // until resetMoviePaginationState sets hasMoreItems back to true.
                        hasMoreItems = returnedCount == requestSize;
                        isLoadingPage = false;
                        isLoadingMore = false;
                    }

                    if (requestedCategoryId == null || requestedCategoryId.isEmpty()) {
                        todosFilmes.clear();
                        todosFilmes.addAll(nextDisplayed);
                    }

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
                });
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        // The loading flags are cleared on error so that a later scroll can retry
                        // the same offset, since currentOffset was not advanced.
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
    
    /**
     * Atualiza o total de filmes conhecido no banco e recalcula os contadores.
     * Executado em background thread.
     */
    private void refreshCountersOnly(final Context appCtx) {
        // Does nothing when the executor is missing or shut down; the counters then keep their
        // previous values.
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

                // Written from the background thread; the field is volatile so the recount started
                // on the UI thread below sees the new total.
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
}
