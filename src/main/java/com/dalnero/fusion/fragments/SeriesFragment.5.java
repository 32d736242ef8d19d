package com.dalnero.fusion.fragments;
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
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the series catalog from the local Room store by category. Data is read on a background
 * thread and only published into the shared maps and adapters on the UI thread.
 */
public class SeriesFragment extends Fragment implements FocusableFragment {
    private static final String TAG = "SeriesFragment";
    private static final int ROOM_SERIES_PAGE_LIMIT = 30;

    private RecyclerView recyclerViewCategorias;
    private TopCategoryAdapter adapterCategorias;

    private ContentWithTitleAdapter adapterSeries;

    private GCOptimizer gcOptimizer;

    private Runnable pendingCategorySwitchRunnable;

    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>();
    private boolean todasSeriesCacheado = false;
    private List<ContentItem> cachedTodasSeriesFiltradas = null;
    private List<ContentItem> cachedTodasSeriesFonteRef = null;
    private int cachedTodasSeriesFonteSize = -1;
    private volatile boolean categoryListInitialized = false;
    private volatile int knownDbTotalSeries = 0;
    private volatile String categoriaSelecionada = null;
    private final Map<String, String> seriesCategoryIdsByName = new ConcurrentHashMap<>();
    private final List<String> roomSeriesCategoryNames = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<String>());
    private boolean dataLoaded = false;
    private boolean cacheLoadIncremental = false;
    private View loadingView;
    private volatile boolean categoryTransitionInProgress = false;

    private enum CategoryUiState {
        COLD,
        READY,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    /**
     * Loads categories and a first page of series from Room, then rebuilds or incrementally
     * refreshes the category list. Both the background step and the UI step re-check isAdded,
     * because the fragment can detach between scheduling and running.
     */
    private void loadSeriesFromCache() {
        if (!isAdded()) return;

        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "loadSeriesFromCache abortado: contexto nulo antes do background");
            return;
        }

        // Carregar para estruturas temporárias em background
        final Context appCtx = context.getApplicationContext();

        executeInBackground(() -> {
            if (!isAdded()) {
                Log.w(TAG, "loadSeriesFromCache abortado: fragment detached antes da carga");
                return;
            }

            long roomQueryStart = SystemClock.elapsedRealtime();
            List<ContentItem> roomOnlySeries = tryLoadSeriesFromRoom(appCtx);
            // roomSeriesCategoryNames is filled as a side effect of tryLoadSeriesFromRoom, so this
            // must be read after that call and not before.
            boolean hasRoomCategoryRows = !roomSeriesCategoryNames.isEmpty();
            XtreamDataManager xtreamSnapshot = XtreamDataManager.getInstance(appCtx);
            // Preview mode holds when the manager is missing or neither the full catalog nor the
            // VOD catalog is ready. A null manager therefore counts as preview, not as an error.
            boolean previewMode = xtreamSnapshot == null || !(xtreamSnapshot.isFullCatalogReady() || xtreamSnapshot.isVodCatalogReady());
            MigrationFlags.log("UI_SERIES_LOAD_CACHE roomCategories=" + roomSeriesCategoryNames.size()
                    + " roomItems=" + (roomOnlySeries != null ? roomOnlySeries.size() : -1)
                    + " selected=" + (categoriaSelecionada != null ? categoriaSelecionada : "none")
                    + " datasetMode=" + (previewMode ? "PREVIEW" : "FULL"));
            if (!previewMode && roomOnlySeries != null && !roomOnlySeries.isEmpty()) {
                MigrationFlags.log("UI_SWITCH_TO_FULL screen=Series source=room items=" + roomOnlySeries.size()
                        + " categories=" + roomSeriesCategoryNames.size());
            }
            // A null result means Room is disabled, there is no account key, no baseline or no
            // categories. An empty list with category rows still counts as usable data, because
            // the categories can render before their items arrive.
            if (roomOnlySeries == null || (roomOnlySeries.isEmpty() && !hasRoomCategoryRows)) {
                // In full mode the catalog is reported ready but Room came back empty. A single
                // short recheck covers rows that are still being written, and only a second miss
                // falls back to a sync.
                if (!previewMode) {
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START screen=Series reason=full_ready_but_room_empty");
                    try {
                        Thread.sleep(350L);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag so the executor can still see the
                        // interruption. The recheck then runs right away instead of waiting.
                        Thread.currentThread().interrupt();
                    }
                    roomOnlySeries = tryLoadSeriesFromRoom(appCtx);
                    hasRoomCategoryRows = !roomSeriesCategoryNames.isEmpty();
                    if (roomOnlySeries != null && (!roomOnlySeries.isEmpty() || hasRoomCategoryRows)) {
                        MigrationFlags.log("CATEGORY_LOCAL_RECHECK_HIT screen=Series items="
                                + roomOnlySeries.size() + " categories=" + roomSeriesCategoryNames.size());
                    } else {
                        MigrationFlags.log("CATEGORY_LOCAL_RECHECK_MISS screen=Series");
                        MigrationFlags.log("CATEGORY_API_FALLBACK_AFTER_RECHECK screen=Series");
                        enqueueSeriesSync(appCtx);
                    }
                } else {
                    MigrationFlags.log("UI_STATE screen=Series state=LOADING reason=room_empty_sync_enqueued");
                    enqueueSeriesSync(appCtx);
                }
            } else {
                long queryElapsed = SystemClock.elapsedRealtime() - roomQueryStart;
                MigrationFlags.log("DB_HIT screen=Series domain=SERIES query=categories+items count=" + roomOnlySeries.size()
                        + " categories=" + roomSeriesCategoryNames.size()
                        + " elapsedMs=" + queryElapsed
                        + " thread=" + Thread.currentThread().getName()
                        + " source=room");
                // In preview mode the data shown is partial, so a sync is still requested even
                // when Room had rows.
                if (previewMode) {
                    MigrationFlags.log("SYNC_ENQUEUE_PREVIEW screen=Series reason=preview_with_data");
                    enqueueSeriesSync(appCtx);
                }
            }
            // On a null result there is nothing to publish. The sync requested above is expected
            // to fill Room later.
            if (roomOnlySeries == null) return;

            // The temporary structures keep the shared maps untouched until the UI thread swaps
            // them in. Each category starts with an empty placeholder list, so it appears before
            // its items are fetched.
            final Map<String, List<ContentItem>> tempSeriesPorCategoria = gcOptimizer.createOptimizedMap(50);
            final List<ContentItem> tempTodasSeries = gcOptimizer.createOptimizedList(roomOnlySeries.size());

            // The list is synchronized, so iterating it requires holding its own lock.
            // tryLoadSeriesFromRoom clears and refills the same list.
            synchronized (roomSeriesCategoryNames) {
                for (String category : roomSeriesCategoryNames) {
                    if (category == null || category.trim().isEmpty()) continue;
                    tempSeriesPorCategoria.computeIfAbsent(
                        category,
                        k -> gcOptimizer.createOptimizedList(4)
                    );
                }
            }

            // Filtrar conteúdo adulto no background thread
            for (ContentItem serie : roomOnlySeries) {
                if (serie == null) continue;

                if (isAdultContent(serie)) {
                    continue;
                }

                tempTodasSeries.add(serie);
            }

            // Atualizar UI na main thread (com validação final)
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing() )  {
                        Log.w(TAG, "UI skip: fragment/activity indisponível após cache load");
                        return;
                    }

                    // The flag is consumed once per load. Clearing it here means the next load
                    // does a full rebuild unless it is set again.
                    boolean incrementalRefresh = cacheLoadIncremental;
                    cacheLoadIncremental = false;

                    // A full load drops the old categories. An incremental load merges into them,
                    // so categories missing from this load survive.
                    if (!incrementalRefresh) {
                        seriesPorCategoria.clear();
                        resetCatalogRenderState();
                    }
                    seriesPorCategoria.putAll(tempSeriesPorCategoria);
                    todasSeries.clear();
                    todasSeries.addAll(tempTodasSeries);
                    seriesPorCategoria.put("Todos", new ArrayList<>());
                    // The filtered cache points at the live list, and its source reference and
                    // size are recorded. A later change to todasSeries, by reference or size, can
                    // then be detected as stale.
                    cachedTodasSeriesFiltradas = todasSeries;
                    cachedTodasSeriesFonteRef = todasSeries;
                    cachedTodasSeriesFonteSize = todasSeries.size();
                    todasSeriesCacheado = true;
                    dataLoaded = true;

                    // An incremental refresh on an already built list only updates counters and
                    // row rendering. This avoids resetting the adapter and the user's selection.
                    if (incrementalRefresh && categoryListInitialized) {
                        recalcularContadores();
                        scheduleRenderAllCategoryRows();

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        return;
                    }

                    List<ContentItem> categorias = new ArrayList<>();
                    List<ContentItem> adultos = new ArrayList<>();
                    List<ContentItem> normais = new ArrayList<>();
                    int categoriasVazias = 0;
                    for (String categoria : seriesPorCategoria.keySet()) {
                        if (!"Todos".equals(categoria) && !"Recentes".equals(categoria)) {
                            List<ContentItem> series = seriesPorCategoria.get(categoria);
                            if (series == null || series.isEmpty()) {
                                categoriasVazias++;
                            }
                            ContentItem catItem = new ContentItem();
                            catItem.setTitle(categoria);
                            catItem.setType("category");
                            if (isAdultCategory(categoria)) {
                                adultos.add(catItem);
                            } else {
                                normais.add(catItem);
                            }
                        }
                    }

                    // Sorting is case-insensitive, using the default locale's lowercase. A null
                    // title sorts as an empty string, so it comes first.
                    Collections.sort(normais, (a, b) -> {
                        String t1 = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                        String t2 = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                        return t1.compareTo(t2);
                    });

                    Collections.sort(adultos, (a, b) -> {
                        String t1 = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                        String t2 = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                        return t1.compareTo(t2);
                    });

                    ContentItem todosItem = new ContentItem();
                    todosItem.setTitle("Todos");
                    todosItem.setType("category");
                    categorias.add(todosItem);

                    ContentItem recentesItem = new ContentItem();
                    recentesItem.setTitle("Recentes");
                    recentesItem.setType("category");
                    // The description carries the item count of "Recentes", shown as its badge.
                    recentesItem.setDescription(String.valueOf(buildRecentSeriesList().size()));
                    recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                    categorias.add(recentesItem);

                    FavoritesManager managerFav = FavoritesManager.getInstance(appCtx);
                    managerFav.getFavoritesByType(todasSeries, "series");

                    categorias.addAll(normais);
                    categorias.addAll(adultos);

                    int readyCategories = 0;
                    int loadingCategories = 0;
                    for (String categoriaKey : seriesPorCategoria.keySet()) {
                        if ("Todos".equals(categoriaKey)
                                || "Favoritos".equals(categoriaKey)
                                || "Recentes".equals(categoriaKey)) {
                            continue;
                        }
                        List<ContentItem> preview = seriesPorCategoria.get(categoriaKey);
                        // A category counts as ready only when it has at least 24 loaded items.
                        // Because Room returns just 30 items per domain page, most categories
                        // count as loading right after a cache load.
                        if (preview == null || preview.size() < 24) {
                            loadingCategories++;
                        } else {
                            readyCategories++;
                        }
                    }
                    // When no category reaches the threshold, the repository's per-category
                    // readiness count is used instead. For example, 40 categories with 12 ready
                    // gives ready=12 and loading=28. Failures here only affect the logged figures,
                    // so they are ignored.
                    if (readyCategories == 0 && !todasSeries.isEmpty()) {
                        try {
                            String seedAccountKey = resolveAccountKey(appCtx);
                            CatalogRepository seedRepo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                            if (seedRepo != null && seedAccountKey != null && !seedAccountKey.isEmpty()) {
                                int categoryCountReady = seedRepo.countCategoryPageReady(seedAccountKey, "SERIES");
                                if (categoryCountReady > 0) {
                                    readyCategories = categoryCountReady;
                                    loadingCategories = Math.max(0, (normais.size() + adultos.size()) - categoryCountReady);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    MigrationFlags.log("UI_SERIES_CATEGORIES_RENDER total=" + categorias.size()
                            + " normal=" + normais.size() + " adult=" + adultos.size()
                            + " empty=" + categoriasVazias + " todos=" + todasSeries.size());
                    MigrationFlags.log("DOMAIN_PUBLISH domain=SERIES categories_total=" + (readyCategories + loadingCategories)
                            + " categories_ready=" + readyCategories + " categories_loading=" + loadingCategories
                            + " seedItems=" + todasSeries.size() + " source=room_cache");

                    Map<String, Integer> counts = new HashMap<>();
                    for (String cat : seriesPorCategoria.keySet()) {
                        if ("Todos".equals(cat) || "Recentes".equals(cat)) {
                            continue;
                        }
                        Integer displayCount = resolveSeriesCategoryDisplayCount(cat, seriesPorCategoria.get(cat));
                        if (displayCount != null) {
                            counts.put(cat, displayCount);
                        }
                    }
                    // The favorites count is computed only from the loaded todasSeries. Favorites
                    // whose series are not in the current page are therefore not counted.
                    counts.put("Favoritos", managerFav.getFavoritesByType(todasSeries, "series").size());

                    if (adapterCategorias != null && recyclerViewCategorias != null) {
                        adapterCategorias.setCategoryCounts(counts);
                        int estimatedVisible = (adapterCategorias.getItemCount() > 0)
                                ? adapterCategorias.getItemCount()
                                : 0;
                        // The category list is replaced only on first build or when it grows by
                        // more than two entries. For example, 20 current items with 23 new
                        // categories gives a jump, while 22 does not, and then only the counters
                        // are updated.
                        int visibleCount = estimatedVisible + 2;
                        boolean categoryJump = categorias.size() > visibleCount;

                        if (!categoryListInitialized || categoryJump) {
                            adapterCategorias.updateList(categorias);
                            categoryListInitialized = true;
                            if (!categorias.isEmpty()) {
                                // Preferir a categoria atual (baseada em categoriaSelecionada) em vez de perder o contexto
                                String categoriaDefault = null;
                                if ("Favoritos".equals(categoriaSelecionada)) {
                                    categoriaDefault = "Favoritos";
                                } else if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                                    for (ContentItem cat : categorias) {
                                        if (categoriaSelecionada.equals(cat.getTitle())) {
                                            categoriaDefault = categoriaSelecionada;
                                            break;
                                        }
                                    }
                                }
                                if (categoriaDefault == null) {
                                    categoriaDefault = categorias.get(0).getTitle();
                                }
                                categoriaSelecionada = categoriaDefault;
                                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                                mostrarSeriesDaCategoria(categoriaSelecionada);
                            }
                        } else {
                            // Atualizar dados preservando a categoria atual.
                            Log.d(TAG, "♻️ Sync update: categorias estáveis, contadores atualizados. gridItems=" + 
                                (adapterSeries != null ? adapterSeries.getItemCount() : 0) + 
                                " total=" + todasSeries.size());
                            final int gridItems = (adapterSeries != null)
                                    ? adapterSeries.getItemCount()
                                    : 0;
                            // Self-heal: se a grade estiver vazia, forçar render visual na categoria selecionada.
                            if (categoriaSelecionada != null && !categoryTransitionInProgress) {
                                if ("Favoritos".equals(categoriaSelecionada)) {
                                    mostrarFavoritos();
                                } else if (gridItems == 0) {
                                    List<ContentItem> seriesDaSelecionada = seriesPorCategoria.get(categoriaSelecionada);
                                    if (seriesDaSelecionada != null && !seriesDaSelecionada.isEmpty()) {
                                        mostrarSeriesDaCategoria(categoriaSelecionada);
                                    }
                                }
                            }
                        }
                    }

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (getView() != null && isAdded()) {
                        // The short delay lets the adapters lay out before focus is requested.
                        getView().postDelayed(this::requestFocusWhenContentReady, 80);
                    }

                    recalcularContadores();
                });
            }
        });
    }

    /**
     * Returns null rather than an empty list to mean that Room cannot serve the catalog. The
     * caller treats null as the signal to fall back to a sync.
     */
    private List<ContentItem> tryLoadSeriesFromRoom(Context appCtx) {
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) return null;

        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) return null;

        TvOnlinePlusApplication app = (TvOnlinePlusApplication) appCtx;
        CatalogRepository repo = app.getCatalogRepository();
        if (repo == null || !repo.hasBaseline(accountKey, "SERIES")) return null;
        // This records the full series total in the database, not the size of the page returned
        // below.
        knownDbTotalSeries = repo.domainItemsCount(accountKey, "SERIES");

        List<CatalogRepository.CategoryModel> categories = repo.categories(accountKey, "SERIES");
        if (categories == null || categories.isEmpty()) return null;

        // Both lookups are rebuilt from scratch on every call. A category without a name maps to
        // "Geral", and names are deduplicated, so two unnamed categories share one entry. The
        // later id wins in seriesCategoryIdsByName.
        seriesCategoryIdsByName.clear();
        roomSeriesCategoryNames.clear();
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || category.categoryId == null) continue;
            String categoryName = (category.name != null && !category.name.trim().isEmpty())
                    ? category.name.trim()
                    : "Geral";
            String key = normalizeCategoryLookupKey(categoryName);
            if (!key.isEmpty()) {
                seriesCategoryIdsByName.put(key, category.categoryId);
            }
            if (!roomSeriesCategoryNames.contains(categoryName)) {
                roomSeriesCategoryNames.add(categoryName);
            }
            int categoryCount = repo.categoryItemsCount(accountKey, "SERIES", category.categoryId);
            rememberSeriesCategoryCount(categoryName, categoryCount);
            setSeriesCategoryUiState(categoryName, categoryCount > 0 ? CategoryUiState.READY : CategoryUiState.COLD);
        }
        // Only the first page of ROOM_SERIES_PAGE_LIMIT (30) items is loaded, starting at offset
        // 0. Per-category items are loaded separately.
        return repo.itemsPageByDomain(accountKey, "SERIES", ROOM_SERIES_PAGE_LIMIT, 0);
    }

    /**
     * The last used account key wins, and the preferences are only the fallback.
     * resolveCacheAccountKey uses the opposite order.
     */
    private String resolveAccountKey(Context context) {
        String lastAccountKey = AccountScope.getLastAccountKey(context);
        if (lastAccountKey != null && !lastAccountKey.isEmpty()) {
            return lastAccountKey;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Unlike resolveAccountKey, this prefers the key from preferences and never returns null. An
     * empty string means no key is available.
     */
    private String resolveCacheAccountKey(Context context) {
        if (context == null) return "";
        String prefsKey = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (prefsKey != null && !prefsKey.isEmpty()) return prefsKey;
        String lastKey = AccountScope.getLastAccountKey(context);
        return lastKey != null ? lastKey : "";
    }

    /**
     * While any category fetch is in flight, sync requests are sent with priority so on-demand
     * loads are served first.
     */
    private boolean hasSeriesOnDemandPriority() {
        return !seriesCategoryFetchInFlight.isEmpty();
    }

    private void enqueueSeriesSync(Context appCtx) {
        enqueueSeriesSync(appCtx, "Series_preview");
    }

    private void enqueueSeriesSync(Context appCtx, String reason) {
        String accountKey = resolveAccountKey(appCtx);
        // With no account key no sync is requested at all, so the screen waits for a later load.
        if (accountKey == null || accountKey.isEmpty()) return;
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "SERIES",
                hasSeriesOnDemandPriority(),
                reason);
    }

    /**
     * The action runs synchronously on the calling thread. Nothing is deferred or debounced here.
     */
    private void scheduleCategorySwitch(Runnable action) {
        if (action == null) return;
        action.run();
    }
}
