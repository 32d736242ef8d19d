package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class FilmesFragment extends Fragment implements FocusableFragment {
    
    private RecyclerView recyclerViewCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private TopCategoryAdapter adapterCategorias;
    
    private String categoriaSelecionada = null;
    
    // Cache para todosFilmes filtrado
    private List<ContentItem> cachedTodosFilmesFiltrados = null;
    private List<ContentItem> cachedTodosFilmesFonteRef = null;
    private int cachedTodosFilmesFonteSize = -1;

    private View loadingView;
    private boolean dataLoaded = false;
    
    // GC Optimizer para gerenciamento de memória
    private GCOptimizer gcOptimizer;
    private ExecutorService backgroundExecutor;
    private BroadcastReceiver syncCompleteReceiver;

    private void registerSyncReceiver() {
        // Idempotent: a second call while a receiver is registered does nothing, so the same
        // receiver is never registered twice.
        if (syncCompleteReceiver != null) return;
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // The rate-limit action is handled before the domain check because it carries no
                // "domain" extra. Intent is non-null past this point, because a null intent gives
                // a null action and then fails the domain check.
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleMovieRateLimitReleased(intent);
                    return;
                }
                String domain = intent.getStringExtra("domain");
                if (!"MOVIES".equals(domain)) return;
                if (!isAdded() || getActivity() == null) return;
                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                // A full reload is forced whenever the screen has nothing to show yet: data never
                // loaded, no categories, or an empty grid.
                boolean forceRefresh = !dataLoaded || filmesPorCategoria.isEmpty() || adapterFilmes == null || adapterFilmes.getItemCount() == 0;
                // Any two accepted broadcasts are at least 2000 ms apart, even when forceRefresh
                // is set, so a burst of sync events produces at most one reload.
                if (now - lastSyncRefreshMs < 2000) return;
                // Throttle for non-forced sync broadcasts: ignore the broadcast unless the catalog
                // grew by at least 15% since the last accepted refresh. With 1000 items last time,
                // a broadcast reporting 1149 is skipped and one reporting 1150 goes through. A
                // zero or missing count on either side lets it pass.
                if (!forceRefresh && itemsCount > 0 && lastSyncRefreshItemCount > 0 && itemsCount < lastSyncRefreshItemCount * 1.15) return;
                // The timestamp and item count are recorded only after both throttles pass, so
                // skipped broadcasts do not move the baseline for the 15% rule.
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;
                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Filmes domain=" + domain + " items=" + itemsCount + " needsFullRefresh=" + forceRefresh);
                if (!forceRefresh && dataLoaded && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Filmes domain=MOVIES reason=sync_incremental");
                    scheduleCoalescedSyncUi();
                } else {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Filmes domain=MOVIES reason=sync_full");
                    // A full reload must clear the incremental flag, otherwise the UI step would
                    // keep stale categories in filmesPorCategoria.
                    cacheLoadIncremental = false;
                    loadMoviesFromCache();
                }
            }
        };
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception ignored) { }
            // The reference is cleared even if unregistering threw, so registerSyncReceiver can
            // register a fresh receiver later. If there is no context, the reference is kept and
            // nothing is unregistered.
            syncCompleteReceiver = null;
        }
    }
    
    // Cache de filmes por categoria - ConcurrentHashMap para thread-safety durante updates assíncronos
    private Map<String, List<ContentItem>> filmesPorCategoria = new java.util.concurrent.ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private boolean todosFilmesCacheado = false;
    private volatile boolean categoryListInitialized = false;
    private volatile int knownDbTotalMovies = 0;
    private final Map<String, String> movieCategoryIdsByName = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<String> roomMovieCategoryNames =
            java.util.Collections.synchronizedList(new ArrayList<String>());
    private long lastSyncRefreshMs = 0L;
    private int lastSyncRefreshItemCount = 0;
    private boolean cacheLoadIncremental = false;
    private volatile boolean categoryTransitionInProgress = false;

    /**
     * Resolves a category title to its row in the category list. It tries the adapter's
     * display-title lookup first, then an exact raw-title match, then a match on normalized keys.
     * Two keys match if they are equal or one ends with the other, so a title with an extra prefix
     * still finds its row. Returns NO_POSITION for a null title, a missing adapter or no match.
     */
    private int findCategoryPosition(@Nullable String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) {
            return RecyclerView.NO_POSITION;
        }
        int directPosition = adapterCategorias.findPositionByDisplayTitle(categoryTitle);
        if (directPosition >= 0) {
            return directPosition;
        }
        String normalizedTarget = normalizeCategoryLookupKey(categoryTitle);
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            String rawTitle = adapterCategorias.getCategoryTitleAt(i);
            if (categoryTitle.equals(rawTitle)) {
                return i;
            }
            String normalizedRow = normalizeCategoryLookupKey(rawTitle);
            // Empty normalized keys are excluded, because every string ends with the empty string
            // and would match the first row.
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

    /**
     * Loads the movie catalog from Room on the background executor and then publishes it on the UI
     * thread. If the local catalog is incomplete or empty, it also enqueues a sync. When
     * cacheLoadIncremental is set and the category list already exists, only the counters and rows
     * are refreshed. Otherwise the category list is rebuilt and a selection is restored.
     */
    private void loadMoviesFromCache() {
        if (!isAdded()) return;
        final Context ctx = getContext();
        if (ctx == null) {
            Log.w("FilmesFragment", "Fallback/cache abortado: contexto nulo antes do background");
            dataLoaded = false;
            return;
        }
        final Context appCtx = ctx.getApplicationContext();

        backgroundExecutor.execute(() -> {
            if (!isAdded()) {
                Log.w("FilmesFragment", "Fallback/cache abortado: fragment detached antes da carga");
                dataLoaded = false;
                return;
            }
            long t0 = SystemClock.elapsedRealtime();
            List<ContentItem> dbItems = tryLoadMoviesFromRoom(appCtx);
            boolean hasRoomCategories = !roomMovieCategoryNames.isEmpty();
            boolean fullDatasetReady = false;
            XtreamDataManager dm = XtreamDataManager.getInstance(appCtx);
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

            // Room data counts as usable when it has items or at least category names. A baseline
            // with categories but no items still renders the category list.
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
                MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START screen=Filmes reason=full_ready_but_room_empty");
                try {
                    Thread.sleep(350L);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so the executor can still see the interruption
                    // after the sleep is cut short.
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
                MigrationFlags.log("UI_STATE screen=Filmes state=LOADING reason=room_empty_sync_enqueued");
                enqueueMoviesSync(appCtx);
            }

            // Room desativado ou sem dados: nada a exibir.
            if (dbItems == null) {
                dataLoaded = false;
                return;
            }
            // Usar GCOptimizer para criar estruturas otimizadas
            final Map<String, List<ContentItem>> newFilmesMap = gcOptimizer.createOptimizedMap(50);
            final List<ContentItem> newTodosFilmes = gcOptimizer.createOptimizedList(dbItems.size());
            // The synchronized list's iterator is not itself thread-safe, so iteration must hold
            // the list's lock.
            synchronized (roomMovieCategoryNames) {
                for (String categoryName : roomMovieCategoryNames) {
                    if (categoryName == null || categoryName.trim().isEmpty()) continue;
                    // Categories are seeded as empty lists here. Only names and counts come from
                    // Room at this point, and items are filled per category elsewhere.
                    newFilmesMap.computeIfAbsent(categoryName, k -> gcOptimizer.createOptimizedList(4));
                }
            }

            for (ContentItem movie : dbItems) {
                if (movie == null || isAdultContent(movie)) continue;
                newTodosFilmes.add(movie);
            }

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

                // The flag is read and reset on the UI thread so each load consumes at most one
                // incremental request.
                boolean incrementalRefresh = cacheLoadIncremental;
                cacheLoadIncremental = false;
                if (!incrementalRefresh) {
                    filmesPorCategoria.clear();
                    resetCatalogRenderState();
                }
                filmesPorCategoria.putAll(newFilmesMap);
                todosFilmes.clear();
                todosFilmes.addAll(newTodosFilmes);
                filmesPorCategoria.put("Todos", new ArrayList<>());
                todosFilmesCacheado = true;
                // The filtered cache points to the same list as its source, and the stored size
                // lets a later size change invalidate the cache.
                cachedTodosFilmesFiltrados = todosFilmes;
                cachedTodosFilmesFonteRef = todosFilmes;
                cachedTodosFilmesFonteSize = todosFilmes.size();
                dataLoaded = true;
                if (incrementalRefresh && categoryListInitialized) {
                    recalcularContadores();
                    scheduleRenderAllCategoryRows();
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    return;
                }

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

                        // Category order is resolved off the UI thread. It uses the API order when
                        // available, otherwise the Room category order. The UI work continues
                        // inside the nested runOnUiThread.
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
                        // The fragment may have detached while ordering ran, so it is checked
                        // again here and again inside the UI runnable.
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

                            int renderedCategories = 0;
                            int loadingCategories = 0;
                            for (ContentItem cat : finalCategories) {
                                if (cat == null || cat.getTitle() == null) continue;
                                List<ContentItem> catMovies = filmesPorCategoria.get(cat.getTitle());
                                // A category counts as ready once it holds at least 24 movies.
                                // Smaller or missing lists are counted as still loading for the
                                // publish log.
                                if (catMovies != null && catMovies.size() >= 24) renderedCategories++;
                                else loadingCategories++;
                            }
                            // If no category reached 24 items in memory, the repository's count of
                            // ready category pages is used instead, capped so the loading count
                            // never goes negative. Failures here only affect logging and are
                            // ignored.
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
                                // The category list is rebuilt only when the new list has more
                                // than two rows beyond what the adapter holds. Small changes in
                                // the list keep the current rows and only update the counters.
                                boolean shouldRebuildCategories = categories.size() > ((adapterCategorias.getItemCount() > 0 ? adapterCategorias.getItemCount() : 0) + 2);
                                if (categoryListInitialized && !shouldRebuildCategories) {
                                    Log.d("FilmesFragment", "♻️ Sync update: categorias estáveis, contadores atualizados. gridItems=" + (adapterFilmes != null ? adapterFilmes.getItemCount() : 0) + " total=" + todosFilmes.size());
                                    int currentGridSize = adapterFilmes != null ? adapterFilmes.getItemCount() : 0;
                                    // While a category transition is running, the grid is left
                                    // alone so this refresh does not override the user's switch.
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
                                // The short delay lets the rebuilt lists lay out before focus is
                                // requested.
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
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            return null;
        }
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) return null;
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (repo == null || !repo.hasBaseline(accountKey, "MOVIES")) return null;
        knownDbTotalMovies = repo.domainItemsCount(accountKey, "MOVIES");
        List<CatalogRepository.CategoryModel> categories = repo.categories(accountKey, "MOVIES");
        if (categories == null || categories.isEmpty()) return null;
        movieCategoryIdsByName.clear();
        roomMovieCategoryNames.clear();
        Map<String, String> categoryNameById = new HashMap<>();
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || category.categoryId == null) continue;
            // Blank or missing names fall back to "Geral". Duplicate names are listed once, but
            // each one still records its own id mapping and count.
            String categoryName = category.name != null && !category.name.trim().isEmpty() ? category.name.trim() : "Geral";
            String key = normalizeCategoryLookupKey(categoryName);
            if (!key.isEmpty()) {
                movieCategoryIdsByName.put(key, category.categoryId);
            }
            if (!roomMovieCategoryNames.contains(categoryName)) {
                roomMovieCategoryNames.add(categoryName);
            }
            categoryNameById.put(category.categoryId, categoryName);
            int categoryCount = repo.categoryItemsCount(accountKey, "MOVIES", category.categoryId);
            rememberMovieCategoryCount(categoryName, categoryCount);
            setMovieCategoryUiState(categoryName, resolveMovieCategoryState(categoryName, categoryCount, false),
                    categoryCount, false, "room_snapshot");
        }
        // Only the first page is returned, 30 items from offset 0, as seed data.
        // knownDbTotalMovies holds the full total.
        return repo.itemsPageByDomain(accountKey, "MOVIES", 30, 0);
    }

    private String resolveAccountKey(@NonNull Context ctx) {
        String key = AccountScope.getLastAccountKey(ctx);
        // Falls back to computing the key from "AppPrefs" when no last account key has been
        // stored. The result can still be null or empty.
        if (key == null || key.isEmpty()) key = AccountScope.computeAccountKeyFromPrefs(ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        return key;
    }
}
