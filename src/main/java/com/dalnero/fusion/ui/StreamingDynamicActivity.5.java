package com.dalnero.fusion.ui;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamingDynamicActivity extends AppCompatActivity {

    private String modo = "netflix";
    private String tipoConteudo = "filmes";
    private String filtroAtual = "filmes";
    
    private Handler mainHandler;

    private final List<ContentItem> modeMoviesItems = new ArrayList<>();
    private final List<ContentItem> modeSeriesItems = new ArrayList<>();
    private String modeItemsKey = null;
    private volatile boolean isLoadingMore = false;
    private boolean canLoadMore = true;
    private boolean hasExtendedFromXtream = false;
    private CatalogRepository catalogRepository;
    private String accountKey = "";
    private List<ContentItem> allCatalogItems = new ArrayList<>();
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    private boolean hasFavoritesForMode = false;
    private volatile long activeContentLoadToken = 0L;
    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private boolean dynamicWatchdogRetried = false;
    private int destaqueIndex = 0;

    /**
     * Applies a result that carries both movies and series on the main thread. A stale token or a
     * closed screen leaves all state as it was.
     */
    private void finalizeBothDomainsLoad(List<ContentItem> movies, List<ContentItem> series, long token) {
        mainHandler.post(() -> {
            if (!isUiOperational()) {
                logDynamicLc("finalizeBothDomainsLoad bloqueado pelo gate");
                return;
            }
            // A newer load bumps activeContentLoadToken, so a result carrying an older token is
            // dropped here, after the UI gate, without touching any state.
            if (token != activeContentLoadToken) return;
            dynamicResumeReloadInFlight = false;
            dynamicLoadInProgress = false;
            setInlineLoading(false);
            cancelDynamicWatchdog("finalizar_both_domains");
            modeItemsKey = currentModeItemsKey();
            modeMoviesItems.clear();
            if (movies != null) modeMoviesItems.addAll(movies);
            modeSeriesItems.clear();
            if (series != null) modeSeriesItems.addAll(series);
            logInfo("StreamingDynamic", "✅ Dynamic(API): modo=" + modo + " movies=" + modeMoviesItems.size() + " series=" + modeSeriesItems.size());
            hasMoviesForMode = !modeMoviesItems.isEmpty();
            hasSeriesForMode = !modeSeriesItems.isEmpty();
            // When both domains are empty, the load is retried first; the toast and hidden
            // sections appear only after retryDynamicLoadOrFail returns false.
            if (!hasMoviesForMode && !hasSeriesForMode) {
                setDynamicState("EMPTY", "api_both_domains_empty");
                if (!retryDynamicLoadOrFail(token, "conteudo_vazio")) {
                    timingAbort(token, "conteudo_vazio");
                    Toast.makeText(this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    hideAllSections();
                }
                return;
            }
            // Fall back to the other domain when the selected one has no items
            String target = tipoConteudo;
            // If the selected domain came back empty but the other did not, tipoConteudo is
            // switched so the screen shows the domain that has items instead of an empty one.
            List<ContentItem> targetList = "series".equals(target) ? modeSeriesItems : modeMoviesItems;
            if ("series".equals(target) && targetList.isEmpty() && !modeMoviesItems.isEmpty()) {
                target = "filmes";
                tipoConteudo = "filmes";
                targetList = modeMoviesItems;
            } else if (!"series".equals(target) && targetList.isEmpty() && !modeSeriesItems.isEmpty()) {
                target = "series";
                tipoConteudo = "series";
                targetList = modeSeriesItems;
            }
            List<ContentItem> recent = new ArrayList<>();
            // The recent row takes at most the first 20 items in list order. A list of 35 yields
            // 20 recent and 35 catalog items; a list of 7 yields 7 of each.
            for (int i = 0; i < Math.min(20, targetList.size()); i++) {
                recent.add(targetList.get(i));
            }
            // The catalog is passed as a copy, so later clears of modeMoviesItems or
            // modeSeriesItems do not change what the ready cache holds.
            putDynamicReadyCache(getDynamicReadyCacheKey(), recent, new ArrayList<>(targetList));
            refreshFilters();
            updateRecentSection(recent);
            updateCatalogSection(targetList);
            // The hero banner, focus and carousel depend on allCatalogItems rather than
            // targetList, so they start only once the catalog section holds items.
            if (!allCatalogItems.isEmpty()) {
                setDynamicState("READY", "api_both_domains_ok_" + target);
                destaqueIndex = 0;
                updateHeroBanner(allCatalogItems.get(0));
                focusInitialContentIfNeeded(recent, new ArrayList<>(targetList));
                startBannerCarousel();
            }
            timingFinish(token, "api_both_domains_" + target, recent.size(), targetList.size());
        });
    }
    
    /**
     * Matches movie categories by name against the search patterns and loads the ones that hit. On
     * a category error, retries through retryDynamicLoadOrFail, then shows a toast.
     */
    private void buscarCategoriasFilmes(XtreamCodesService xtreamService, List<String> categoriasPesquisa, long token) {
        xtreamService.getMovieCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                if (token != activeContentLoadToken) return;
                List<String> categoryIds = new ArrayList<>();
                Map<String, String> categoryNameById = new HashMap<>();
                
                List<String> normalizedPatterns = new ArrayList<>();
                for (String pattern : categoriasPesquisa) {
                    String normalizedPattern = normalizeForMatch(pattern);
                    // Empty patterns are dropped because contains("") is true for every string,
                    // and one empty pattern would match every category.
                    if (!TextUtils.isEmpty(normalizedPattern)) {
                        normalizedPatterns.add(normalizedPattern);
                    }
                }

                for (XtreamCodesService.Category category : categories) {
                    String categoryName = normalizeForMatch(category.name);
                    String compactCategoryName = compactForMatch(categoryName);
                    for (String pattern : normalizedPatterns) {
                        String compactPattern = compactForMatch(pattern);
                        // A category matches either on the normalized name or on the compacted
                        // form. The compact check runs only when both compacted strings are
                        // non-empty, for the same contains("") reason.
                        if (categoryName.contains(pattern)
                            || (!compactPattern.isEmpty() && !compactCategoryName.isEmpty() && compactCategoryName.contains(compactPattern))) {
                            categoryIds.add(category.id);
                            categoryNameById.put(category.id, category.name);
                            // The first matching pattern is enough; breaking here keeps a category
                            // id from being added twice when several patterns hit it.
                            break;
                        }
                    }
                }
                
                // When no movie category matches, the search moves on to series categories with
                // the same patterns before the load is treated as empty.
                if (categoryIds.isEmpty()) {
                    buscarCategoriasSeries(xtreamService, categoriasPesquisa, token);
                } else {
                    loadContentFromCategories(xtreamService, categoryIds, categoryNameById, "filmes", token);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e("StreamingDynamic", "Erro ao buscar categorias de filmes: " + error);
                mainHandler.post(() -> {
                    if (token != activeContentLoadToken) return;
                    if (!retryDynamicLoadOrFail(token, "categorias_filmes")) {
                        dynamicLoadInProgress = false;
                        setInlineLoading(false);
                        Toast.makeText(StreamingDynamicActivity.this, "Erro ao buscar categorias", Toast.LENGTH_SHORT).show();
                        hideAllSections();
                    }
                });
            }
        });
    }
    
    /**
     * Same matching for series. Having no match here is the terminal case of the category search.
     */
    private void buscarCategoriasSeries(XtreamCodesService xtreamService, List<String> categoriasPesquisa, long token) {
        xtreamService.getSeriesCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                if (token != activeContentLoadToken) return;
                List<String> categoryIds = new ArrayList<>();
                Map<String, String> categoryNameById = new HashMap<>();
                
                List<String> normalizedPatterns = new ArrayList<>();
                for (String pattern : categoriasPesquisa) {
                    String normalizedPattern = normalizeForMatch(pattern);
                    if (!TextUtils.isEmpty(normalizedPattern)) {
                        normalizedPatterns.add(normalizedPattern);
                    }
                }

                for (XtreamCodesService.Category category : categories) {
                    String categoryName = normalizeForMatch(category.name);
                    String compactCategoryName = compactForMatch(categoryName);
                    for (String pattern : normalizedPatterns) {
                        String compactPattern = compactForMatch(pattern);
                        if (categoryName.contains(pattern)
                            || (!compactPattern.isEmpty() && !compactCategoryName.isEmpty() && compactCategoryName.contains(compactPattern))) {
                            categoryIds.add(category.id);
                            categoryNameById.put(category.id, category.name);
                            break;
                        }
                    }
                }
                
                if (categoryIds.isEmpty()) {
                    Log.w("StreamingDynamic", "Nenhuma categoria encontrada para " + modo);
                    mainHandler.post(() -> {
                        if (!isUiOperational()) {
                            logDynamicLc("sem_categoria_series callback bloqueado pelo gate");
                            return;
                        }
                        if (token != activeContentLoadToken) return;
                        // The first miss on series categories gets one delayed reload after 700 ms
                        // instead of failing at once. The flag stays set, so any later miss goes
                        // through retryDynamicLoadOrFail.
                        if (!dynamicWatchdogRetried) {
                            dynamicWatchdogRetried = true;
                            setDynamicState("EMPTY", "sem_categoria_series_transitorio");
                            logDynamicLc("fallback transitório sem categorias -> retry único");
                            mainHandler.postDelayed(() -> {
                                // The delayed reload re-checks the gate and the token because the
                                // screen may have closed, or a newer load may have started, during
                                // the 700 ms.
                                if (!isUiOperational()) return;
                                if (token != activeContentLoadToken) return;
                                loadContentInternal(false);
                            }, 700);
                            return;
                        }
                        if (!retryDynamicLoadOrFail(token, "sem_categoria_series")) {
                            dynamicLoadInProgress = false;
                            setInlineLoading(false);
                            cancelDynamicWatchdog("sem_categoria_series_fail");
                            setDynamicState("EMPTY", "sem_categoria_series_final");
                            Toast.makeText(StreamingDynamicActivity.this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                            hideAllSections();
                        }
                    });
                } else {
                    loadContentFromCategories(xtreamService, categoryIds, categoryNameById, "series", token);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e("StreamingDynamic", "Erro ao buscar categorias de séries: " + error);
                mainHandler.post(() -> {
                    if (token != activeContentLoadToken) return;
                    if (!retryDynamicLoadOrFail(token, "categorias_series")) {
                        dynamicLoadInProgress = false;
                        setInlineLoading(false);
                        Toast.makeText(StreamingDynamicActivity.this, "Erro ao buscar categorias", Toast.LENGTH_SHORT).show();
                        hideAllSections();
                    }
                });
            }
        });
    }
    
    /**
     * Starts one request per category and merges the results. Callers pass a non-empty id list;
     * with an empty list the counter could never reach the total, and no finalize would run.
     */
    private void loadContentFromCategories(XtreamCodesService xtreamService, List<String> categoryIds, Map<String, String> categoryNameById, String tipo, long token) {
        if (token != activeContentLoadToken) return;
        List<ContentItem> allContent = new ArrayList<>();
        AtomicInteger completedRequests = new AtomicInteger(0);
        int totalRequests = categoryIds.size();
        
        for (String categoryId : categoryIds) {
            if ("series".equals(tipo)) {
                xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filteredItems = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem content : items) {
                                if (content == null) continue;
                                String type = content.getType();
                                // Channel entries are skipped even inside movie and series
                                // categories.
                                if (type != null && type.equals("channel")) continue;
                                // Items without a type are tagged with the domain being loaded, so
                                // filters later in the load see a type.
                                if (type == null || type.isEmpty()) {
                                    content.setType("series");
                                }
                                if (isAdultContent(content)) continue;
                                filteredItems.add(content);
                            }
                        }
                        
                        // Every category callback shares allContent, so additions are guarded by
                        // the list's own monitor. finalizarCarregamento reads it only after the
                        // counter reaches the total.
                        synchronized (allContent) {
                            allContent.addAll(filteredItems);
                        }
                        
                        // Successes and errors both advance this counter, so finalizarCarregamento
                        // runs once, when the last category answers. With three categories, the
                        // third callback to return sees 3 >= 3 and finalizes. A stale callback
                        // returns before counting, so a superseded load never finalizes.
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar séries da categoria " + categoryId + ": " + error);
                        // A failed category still counts as answered; otherwise one error would
                        // leave the load waiting forever and the screen would show only what the
                        // other categories returned.
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                });
            } else {
                xtreamService.getMovies(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filteredItems = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem content : items) {
                                if (content == null) continue;
                                String type = content.getType();
                                if (type != null && type.equals("channel")) continue;
                                if (type == null || type.isEmpty()) {
                                    content.setType("movie");
                                }
                                if (isAdultContent(content)) continue;
                                filteredItems.add(content);
                            }
                        }
                        
                        synchronized (allContent) {
                            allContent.addAll(filteredItems);
                        }
                        
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar filmes da categoria " + categoryId + ": " + error);
                        if (completedRequests.incrementAndGet() >= totalRequests) {
                            finalizarCarregamento(allContent, tipo, token);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Shows the merged category results on the main thread and records them in the ready cache. An
     * empty merge goes through the same retry-or-fail path as an empty API result.
     */
    private void finalizarCarregamento(List<ContentItem> allContent, String tipo, long token) {
        mainHandler.post(() -> {
            if (!isUiOperational()) {
                logDynamicLc("finalizarCarregamento bloqueado pelo gate");
                return;
            }
            if (token != activeContentLoadToken) return;
            dynamicResumeReloadInFlight = false;
            dynamicLoadInProgress = false;
            setInlineLoading(false);
            cancelDynamicWatchdog("finalizar_carregamento");
            if (allContent.isEmpty()) {
                setDynamicState("EMPTY", "finalizar_allContent_empty");
                if (!retryDynamicLoadOrFail(token, "conteudo_vazio")) {
                    timingAbort(token, "conteudo_vazio");
                    Toast.makeText(StreamingDynamicActivity.this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    Log.w("StreamingDynamic", "Nenhum conteúdo encontrado para " + modo);
                    hideAllSections();
                }
                return;
            }
            // Only the flag for the domain just loaded is set; the other domain's flag keeps its
            // earlier value.
            if ("filmes".equals(tipo)) {
                hasMoviesForMode = true;
            } else {
                hasSeriesForMode = true;
            }

            List<ContentItem> xRecent = new ArrayList<>();
            List<ContentItem> xCatalog = new ArrayList<>(allContent);
            int recentLimit = Math.min(20, allContent.size());
            for (int i = 0; i < recentLimit; i++) {
                xRecent.add(allContent.get(i));
            }
            putDynamicReadyCache(getDynamicReadyCacheKey(), xRecent, xCatalog);

            refreshFilters();
            hasFavoritesForMode = hasFavoritesForCurrentMode(xCatalog);
            // With the favorites filter active, the filter is applied and the normal recent and
            // catalog update is skipped. The paging fields set below are left unchanged on this
            // path.
            if ("favoritos".equalsIgnoreCase(filtroAtual)) {
                applyFilter("Favoritos");
                timingFinish(token, "api_categories_" + tipo + "_favoritos", xRecent.size(), xCatalog.size());
                return;
            }
            updateRecentSection(xRecent);
            updateCatalogSection(xCatalog);
            hasExtendedFromXtream = true;
            // More pages are offered only when the catalog holds something.
            canLoadMore = !allCatalogItems.isEmpty();
            isLoadingMore = false;
            setLoadingMore(false);
            if (!allCatalogItems.isEmpty()) {
                setDynamicState("READY", "finalizar_ok_" + tipo);
                destaqueIndex = 0;
                updateHeroBanner(allCatalogItems.get(0));
                focusInitialContentIfNeeded(xRecent, xCatalog);
                startBannerCarousel();
            }
            timingFinish(token, "api_categories_" + tipo, xRecent.size(), xCatalog.size());
        });
    }
    
    /**
     * Tries to fill the screen from the local catalog before the network. It returns false when
     * the token is stale, the repository or account key is missing, or in netflix mode, leaving
     * the caller to load remotely.
     */
    private boolean tryLoadFromDbFirst(long token) {
        if (token != activeContentLoadToken) return false;
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) return false;
        if (isNetflixMode()) return false;
        
        String domain = resolveDynamicDomain();
        String providerKey = CatalogRepository.normalize(modo);
        MigrationFlags.log("DYNAMIC_DB_FIRST_START token=" + token + " domain=" + domain + " providerKey=" + providerKey);
        
        // A stored alias that yields no items is dropped and matching starts over
        String categoryMatch = catalogRepository.getDynamicAlias(accountKey, providerKey, domain);
        boolean aliasHit = !TextUtils.isEmpty(categoryMatch);
        boolean aliasInvalidated = false;
        String pathInfo = "alias_" + (aliasHit ? "hit" : "miss");
        List<ContentItem> localItems = new ArrayList<>();
        
        // A stored alias that now loads nothing is deleted, so the next lookup does not keep
        // hitting the same empty category.
        if (aliasHit) {
            localItems = paginatedLoadByCategory(accountKey, domain, categoryMatch);
            if (localItems == null || localItems.isEmpty()) {
                aliasInvalidated = true;
                pathInfo = "alias_invalidated";
                catalogRepository.deleteDynamicAlias(accountKey, providerKey, domain);
                MigrationFlags.log("DYNAMIC_ALIAS_INVALIDATED providerKey=" + providerKey + " domain=" + domain);
                categoryMatch = null;
                aliasHit = false;
                localItems = new ArrayList<>();
            }
        }
        
        if (!aliasHit) {
            CatalogRepository.CategoryModel match = catalogRepository.findBestCategoryMatch(accountKey, domain, providerKey);
            if (match != null && !TextUtils.isEmpty(match.categoryId)) {
                categoryMatch = match.categoryId;
                // The best match is saved as the alias before its items are known. If it later
                // loads nothing, the next call invalidates it through the branch above.
                catalogRepository.saveDynamicAlias(accountKey, providerKey, domain, categoryMatch);
                localItems = paginatedLoadByCategory(accountKey, domain, categoryMatch);
            }
        }
        if (localItems == null || localItems.isEmpty()) {
            // The safe default category is tried only after an alias was invalidated. A plain miss
            // with no best match stays empty.
            if (aliasInvalidated) {
                CatalogRepository.CategoryModel safeDefault = chooseSafeDefaultNetflixCategory(domain, catalogRepository.categories(accountKey, domain));
                if (safeDefault != null && !TextUtils.isEmpty(safeDefault.categoryId)) {
                    localItems = paginatedLoadByCategory(accountKey, domain, safeDefault.categoryId);
                    pathInfo = pathInfo + " -> safe_category_" + domain;
                }
            }
        }
        if (localItems == null) localItems = new ArrayList<>();

        Map<String, String> categoryNames = buildCategoryNameMap(domain);
        attachCategoryNames(localItems, categoryNames);
        List<String> compatibilityKeys = getNormalizedModePatterns();
        List<ContentItem> filteredItems = new ArrayList<>();
        int removedByMode = 0;
        int removedByAdult = 0;
        int removedByType = 0;
        // Checks run in a fixed order: adult, then domain type, then mode pattern. Each item is
        // counted under the first rule that removes it, so the counters never overlap.
        for (ContentItem item : localItems) {
            if (item == null) continue;
            if (isAdultContent(item)) {
                removedByAdult++;
                continue;
            }
            if (!matchesExpectedDomainType(item, domain)) {
                removedByType++;
                continue;
            }
            if (!matchesAnyModePattern(item, compatibilityKeys)) {
                removedByMode++;
                continue;
            }
            filteredItems.add(item);
        }
        MigrationFlags.log("DYNAMIC_FILTER_ADULT removed=" + removedByAdult + " kept=" + filteredItems.size() + " source=db_first");

        // Only up to the first 12 characters of the account key go into the log. Shorter keys are
        // logged whole.
        MigrationFlags.log("DYNAMIC_DB_PATH account=" + accountKey.substring(0, Math.min(12, accountKey.length()))
            + " modo=" + modo + " domain=" + domain + " aliasHit=" + aliasHit + " categoryMatch=" + (categoryMatch != null ? categoryMatch : "none")
            + " itemsLoaded=" + localItems.size() + " itemsKept=" + filteredItems.size() + " removedType=" + removedByType
            + " removedModeMismatch=" + removedByMode + " path=" + pathInfo);

        if (filteredItems.isEmpty()) {
            // An empty result in the LIVE domain hands over to loadLiveDynamicFromRoom, and its
            // return value becomes this method's result.
            if ("LIVE".equals(domain)) {
                MigrationFlags.log("DYNAMIC_DB_PATH account=" + accountKey.substring(0, Math.min(12, accountKey.length()))
                    + " modo=" + modo + " domain=LIVE aliasHit=" + aliasHit + " categoryMatch=" + (categoryMatch == null ? "none" : categoryMatch)
                    + " itemsLoaded=" + localItems.size() + " itemsKept=0 path=alias_miss_live_streaming_only");
                return loadLiveDynamicFromRoom(token);
            }
            MigrationFlags.log("DYNAMIC_DB_FIRST_EMPTY token=" + token + " domain=" + domain + " mode=" + modo + " reason=no_items_after_filters");
            return false;
        }

        timingMarkT1(token, "db_first_hit path=" + pathInfo);
        // True is returned as soon as the work is posted. If the token changes before the post
        // runs, nothing is shown even though the caller already saw success.
        mainHandler.post(() -> {
            if (!isUiOperational()) return;
            if (token != activeContentLoadToken) return;
            processarConteudoDoCache(filteredItems, token);
        });
        return true;
    }
}
