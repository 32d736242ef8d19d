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
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Atividade dinâmica de catálogo por plataforma de streaming.
 */
public class StreamingDynamicActivity extends AppCompatActivity {

    private interface DomainItemsCallback {
        void onResult(List<ContentItem> items);
    }

    /**
     * Schedules another full load for the same token with linearly growing delay (450 ms, then 900
     * ms) and returns true; returns false without scheduling when the activity is closing, the
     * token is stale, or MAX_DYNAMIC_RETRIES attempts were already used, so the caller must then
     * show the failure itself.
     */
    private boolean retryDynamicLoadOrFail(long token, String reason) {
        if (isFinishing() || isDestroyed()) return false;
        // A newer load replaced this one, so its failure must not trigger a retry that would
        // overwrite the newer load.
        if (token != activeContentLoadToken) return false;

        if (dynamicRetryCount >= MAX_DYNAMIC_RETRIES) {
            return false;
        }

        dynamicRetryCount++;
        // Delay grows with the attempt number: retry #1 waits 450 ms, retry #2 waits 900 ms.
        long delayMs = DYNAMIC_RETRY_BASE_DELAY_MS * dynamicRetryCount;
        Log.w("StreamingDynamic", "🔄 Retry Dynamic #" + dynamicRetryCount + " (" + reason + ")");
        if (!TextUtils.isEmpty(accountKey)) {
            logDebug("StreamingDynamic", "Retry #" + dynamicRetryCount + " agendado para " + delayMs + "ms");
        }

        Runnable retryTask = () -> {
            // The activity may have closed during the delay; rechecked here because postDelayed
            // runs regardless.
            if (isFinishing() || isDestroyed()) return;
            loadContentInternal(false);
        };
        mainHandler.postDelayed(retryTask, delayMs);
        return true;
    }

    private CatalogRepository catalogRepository;
    private String modo = "netflix";
    private String tipoConteudo = "filmes"; // "filmes", "series"
    private String filtroAtual = "filmes"; // Para o toggle

    // Controle de scroll infinito
    private volatile boolean isLoadingMore = false; // volatile para visibilidade entre threads
    private boolean canLoadMore = true;
    private boolean hasExtendedFromXtream = false; // Controla se já estendeu da API

    private String accountKey = "";
    private android.os.Handler mainHandler;

    // Armazena todos os itens do catálogo
    private List<ContentItem> allCatalogItems = new ArrayList<>();

    // Campos para controle de visibilidade dos filtros
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    private boolean hasFavoritesForMode = false;
    /**
     * Every load captures this value; callbacks compare against it and drop their result when it
     * changed, so only the latest load touches the UI.
     */
    private volatile long activeContentLoadToken = 0L;
    private int dynamicRetryCount = 0;
    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private int destaqueIndex = 0;
    /**
     * Together with the base delay this caps retries at 2 extra attempts per load.
     */
    private static final int MAX_DYNAMIC_RETRIES = 2;
    private static final long DYNAMIC_RETRY_BASE_DELAY_MS = 450L;

    /**
     * Filters the organized snapshot by the mode's category patterns and picks movies or series by
     * tipoConteudo, switching type when only the other one matched. With no match at all it falls
     * back to Room, then to the Xtream API. Returns immediately for a stale token.
     */
    private void buscarCategoriasDoCache(XtreamDataManager.OrganizedContent cached,
                                         List<String> patterns,
                                         long token) {
        if (token != activeContentLoadToken) return;

        // Sem leitura de domain cache — usar APENAS organized snapshot
        List<ContentItem> allMovies = cached.getMovies() != null ? cached.getMovies() : new ArrayList<>();
        List<ContentItem> allSeries = cached.getSeries() != null ? cached.getSeries() : new ArrayList<>();

        // An empty snapshot is not an error here; matching simply finds nothing and the Room/API
        // fallback below runs.
        if (allMovies.isEmpty() && allSeries.isEmpty()) {
            Log.w("StreamingDynamic", "⚠️ Dynamic: snapshot organizado vazio (sem fallback de domain cache)");
            // Continua com listas vazias — o fallback para Room/API cuida do resto
        }

        List<ContentItem> matchedMovies = new ArrayList<>();
        List<ContentItem> matchedSeries = new ArrayList<>();
        List<String> loweredPatterns = new ArrayList<>();

        // Patterns that normalize to an empty string are dropped, since an empty pattern would be
        // contained in every category and match everything.
        for (String pattern : patterns) {
            String lowered = normalizeForMatch(pattern);
            if (!lowered.isEmpty()) {
                loweredPatterns.add(lowered);
            }
        }

        for (ContentItem movie : allMovies) {
            if (movie == null) continue;
            // Live channels are never part of this catalog even when stored next to movies.
            if (movie.getType() != null && movie.getType().equals("channel")) continue;
            if (isAdultContent(movie)) continue;

            String category = extractCategoryName(movie);
            String categoryCompact = compactForMatch(category);

            // A movie is added at most once: the first matching pattern breaks out of the loop.
            for (String pattern : loweredPatterns) {
                if (category.contains(pattern)) {
                    matchedMovies.add(movie);
                    break;
                }
                // Second attempt ignores separators, so a pattern still matches when the category
                // spells it with different spacing or punctuation; both compact forms must be
                // non-empty to avoid a trivial match.
                String patternCompact = compactForMatch(pattern);
                if (!patternCompact.isEmpty() && !categoryCompact.isEmpty()
                        && categoryCompact.contains(patternCompact)) {
                    matchedMovies.add(movie);
                    break;
                }
            }
        }

        for (ContentItem series : allSeries) {
            if (series == null) continue;
            if (series.getType() != null && series.getType().equals("channel")) continue;
            if (isAdultContent(series)) continue;

            String category = extractCategoryName(series);
            String categoryCompact = compactForMatch(category);
            for (String pattern : loweredPatterns) {
                if (category.contains(pattern)) {
                    matchedSeries.add(series);
                    break;
                }
                String patternCompact = compactForMatch(pattern);
                if (!patternCompact.isEmpty() && !categoryCompact.isEmpty()
                        && categoryCompact.contains(patternCompact)) {
                    matchedSeries.add(series);
                    break;
                }
            }
        }

        // Recorded from the matches before the type switch below, so filter visibility reflects
        // both domains.
        hasMoviesForMode = !matchedMovies.isEmpty();
        hasSeriesForMode = !matchedSeries.isEmpty();

        int roughRefTotal = allMovies.size() + allSeries.size() + matchedMovies.size()
                + matchedSeries.size() + loweredPatterns.size();
        logInfo("DYNAMIC_TIMING", "alloc critical token=" + token
                + " allMovies=" + allMovies.size()
                + " allSeries=" + allSeries.size()
                + " filteredMovies=" + matchedMovies.size()
                + " filteredSeries=" + matchedSeries.size()
                + " patterns=" + loweredPatterns.size()
                + " approxRef=" + estimateRefKb(roughRefTotal) + "KB");

        List<ContentItem> filtered = new ArrayList<>();
        if ("series".equals(tipoConteudo)) {
            filtered.addAll(matchedSeries);
        } else {
            filtered.addAll(matchedMovies);
        }

        // When the requested type has no matches but the other does, tipoConteudo itself is
        // changed, so later steps and the filter UI see the switched type.
        if (filtered.isEmpty()) {
            if (!"series".equals(tipoConteudo) && !matchedSeries.isEmpty()) {
                tipoConteudo = "series";
                filtered.addAll(matchedSeries);
                logDebug("StreamingDynamic", "⚡ Dynamic: categorias não encontradas em filmes para '" + modo + "' - usando séries");
            } else if ("series".equals(tipoConteudo) && !matchedMovies.isEmpty()) {
                tipoConteudo = "filmes";
                filtered.addAll(matchedMovies);
                logDebug("StreamingDynamic", "⚡ Dynamic: categorias não encontradas em séries para '" + modo + "' - usando filmes");
            }
        }
        timingMarkT2(token, "filtered=" + filtered.size()
                + " movies=" + matchedMovies.size()
                + " series=" + matchedSeries.size()
                + " tipoFinal=" + tipoConteudo);

        if (!filtered.isEmpty()) {
            // Sucesso no cache: processar e encerrar watchdog
            mainHandler.post(() -> processarConteudoDoCache(filtered, token));
            hydrateSelectedContentIfPartial(patterns, matchedMovies, matchedSeries, token);
        } else {
            // Nenhum match no cache → tentar Room DB por patterns antes da API
            Log.w("StreamingDynamic", "⚠️ Dynamic: sem match no cache memória para '" + modo + "' → tentando Room DB por patterns");
            timingMarkT2(token, "cache_sem_match -> room_fallback");
            boolean roomResult = false;
            try {
                // Netflix mode uses its own category-based Room loader; other modes try pattern
                // matching first and then a general DB load.
                if (isNetflixMode()) {
                    roomResult = loadNetflixFromCategories(token);
                } else {
                    roomResult = loadFromRoomByPatterns(token);
                    if (!roomResult) {
                        roomResult = tryLoadFromDbFirst(token);
                    }
                }
            } catch (Exception e) {
                Log.e("StreamingDynamic", "Erro no Room DB fallback para '" + modo + "'", e);
            }
            if (roomResult) {
                logInfo("StreamingDynamic", "✅ Dynamic: Room DB fallback sucesso para '" + modo + "'");
            } else {
                Log.w("StreamingDynamic", "⚠️ Dynamic: Room DB sem match para '" + modo + "' → buscando da API Xtream");
                timingMarkT2(token, "room_sem_match -> api_fallback");
                buscarCategoriasDaAPI(patterns, token);
            }
        }
    }

    /**
     * Collects items from every category of the current domain, skipping adult content and items
     * of the wrong type. The 5000 cap is checked only after a whole category is added, so the
     * result can exceed it by up to one category's page. Returns an empty list when there is no
     * repository or account.
     */
    private List<ContentItem> loadSmallRoomFallbackForDynamic() {
        List<ContentItem> out = new ArrayList<>();
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return out;
        }

        String domain = resolveDynamicDomain();
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
        if (categories == null || categories.isEmpty()) {
            return out;
        }
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            List<ContentItem> firstPage = safeDomainItemsByCategory(domain, category.categoryId);
            if (firstPage == null || firstPage.isEmpty()) continue;
            for (ContentItem item : firstPage) {
                if (item == null) continue;
                if (isAdultContent(item)) continue;
                if (!matchesExpectedDomainType(item, domain)) continue;
                out.add(item);
            }
            if (out.size() >= 5000) {
                MigrationFlags.log("DYNAMIC_ROOM_FALLBACK domain=" + domain
                        + " catId=" + category.categoryId
                        + " count=" + out.size()
                        + " truncated=true");
                return out;
            }
        }
        return out;
    }

    /**
     * Main-thread end of a successful snapshot load: stops the loading indicators and the
     * watchdog, caches the result, then fills the sections. The gate and token checks come first
     * so a stale or closed screen is left unchanged.
     */
    private void processarConteudoDoCache(List<ContentItem> filtered, long token) {
        // Gate: bloquear se a UI não está operacional
        if (!isUiOperational()) {
            logDynamicLc("processarConteudoDoCache bloqueado pelo gate");
            return;
        }

        if (token != activeContentLoadToken) return;
        // Cleared before any early return below so a later resume can start a reload again.
        dynamicResumeReloadInFlight = false;
        dynamicLoadInProgress = false;
        setInlineLoading(false);
        cancelDynamicWatchdog("cache_processed");

        if (filtered.isEmpty()) {
            setDynamicState("EMPTY", "cache_filtered_empty");
            Toast.makeText(this, "Nenhum conteúdo encontrado para " + capitalize(modo), Toast.LENGTH_SHORT).show();
            hideAllSections();
            return;
        }

        // 20 primeiros = seção de recentes
        List<ContentItem> bannerItems = new ArrayList<>();
        List<ContentItem> catalogoItems = new ArrayList<>(filtered); // Catálogo GERAL com TUDO
        int bannerCount = Math.min(20, filtered.size());

        for (int i = 0; i < bannerCount; i++) {
            bannerItems.add(filtered.get(i));
        }

        int roughRefTotal = filtered.size() + catalogoItems.size() + bannerItems.size();
        logInfo("DYNAMIC_TIMING", "alloc ui token=" + token
                + " filtered=" + filtered.size()
                + " catalog=" + catalogoItems.size()
                + " recent=" + bannerItems.size()
                + " approxRef=" + estimateRefKb(roughRefTotal) + "KB");
        // Cached before the favorites branch so both paths store the result.
        putDynamicReadyCache(getDynamicReadyCacheKey(), bannerItems, catalogoItems);

        // Atualiza os filtros
        refreshFilters();

        // Atualizar estado de filtros
        hasFavoritesForMode = hasFavoritesForCurrentMode(catalogoItems);

        // Se filtro ativo é Favoritos, manter exibição focada nele
        if ("favoritos".equalsIgnoreCase(filtroAtual)) {
            // The favorites view replaces the normal sections, so the recent, catalog and hero
            // updates below are skipped.
            applyFilter("Favoritos");
            timingFinish(token, "xtream_snapshot_favoritos", bannerItems.size(), catalogoItems.size());
            return;
        }

        // Atualiza UI
        updateRecentSection(bannerItems);
        updateCatalogSection(catalogoItems);
        hasExtendedFromXtream = true;
        // Read after updateCatalogSection, which is expected to have filled allCatalogItems; an
        // empty catalog disables infinite scroll and leaves the state unchanged from READY.
        canLoadMore = !allCatalogItems.isEmpty();
        isLoadingMore = false;
        setLoadingMore(false);

        if (!allCatalogItems.isEmpty()) {
            setDynamicState("READY", "cache_processed_ok");
            destaqueIndex = 0;
            updateHeroBanner(allCatalogItems.get(0));
            focusInitialContentIfNeeded(bannerItems, catalogoItems);
            startBannerCarousel();
        }

        timingFinish(token, "xtream_snapshot", bannerItems.size(), catalogoItems.size());
    }

    /**
     * Last fallback. Without an Xtream service the load either retries or, once retries run out,
     * ends with a toast and hidden sections.
     */
    private void buscarCategoriasDaAPI(List<String> patterns, long token) {
        if (token != activeContentLoadToken) return;

        // Usar serviço Xtream como fallback
        XtreamCodesService xtreamService = XtreamDataManager.getInstance(getApplicationContext()).getXtreamService();
        if (xtreamService == null) {
            Log.e("StreamingDynamic", "XtreamCodesService não disponível");
            mainHandler.post(() -> {
                // Checked again inside the posted task because a newer load may start before it
                // runs.
                if (token != activeContentLoadToken) return;
                if (!retryDynamicLoadOrFail(token, "servico_indisponivel")) {
                    dynamicLoadInProgress = false;
                    setInlineLoading(false);
                    Toast.makeText(this, "Serviço não disponível", Toast.LENGTH_SHORT).show();
                    hideAllSections();
                }
            });
            return;
        }

        loadBothDomainsFromApi(xtreamService, patterns, token);
    }

    /**
     * Loads movies and series in parallel. Each callback fills only its own list, and whichever
     * finishes second calls finalizeBothDomainsLoad, so it runs once even when the callbacks
     * arrive on different threads.
     */
    private void loadBothDomainsFromApi(XtreamCodesService xtreamService,
                                        List<String> patterns,
                                        long token) {
        if (token != activeContentLoadToken) return;
        AtomicInteger completed = new AtomicInteger(0);
        List<ContentItem> moviesApi = new ArrayList<>();
        List<ContentItem> seriesApi = new ArrayList<>();

        // Cada domínio grava na sua lista; ao concluir os dois, finaliza
        DomainItemsCallback moviesCallback = items -> {
            synchronized (moviesApi) {
                // Cleared first so the list holds only this call's items.
                moviesApi.clear();
                if (items != null) {
                    moviesApi.addAll(items);
                }
            }
            // The counter, not arrival order, decides completion: exactly one callback sees the
            // value reach 2.
            if (completed.incrementAndGet() >= 2) {
                finalizeBothDomainsLoad(moviesApi, seriesApi, token);
            }
        };
        DomainItemsCallback seriesCallback = items -> {
            synchronized (seriesApi) {
                seriesApi.clear();
                if (items != null) {
                    seriesApi.addAll(items);
                }
            }
            if (completed.incrementAndGet() >= 2) {
                finalizeBothDomainsLoad(moviesApi, seriesApi, token);
            }
        };

        loadDomainItemsFromApiByPatterns(xtreamService, patterns, "filmes", token, moviesCallback);
        loadDomainItemsFromApiByPatterns(xtreamService, patterns, "series", token, seriesCallback);
    }

    /**
     * Fetches the domain's category list, keeps the categories whose name matches a pattern, and
     * loads their items. The callback always receives a list, empty on error or no match, so the
     * two-domain counter still reaches 2. For a stale token it returns without calling back.
     */
    private void loadDomainItemsFromApiByPatterns(XtreamCodesService xtreamService,
                                                  List<String> patterns,
                                                  String tipo,
                                                  long token,
                                                  DomainItemsCallback callback) {
        if (token != activeContentLoadToken) return;

        List<String> normalizedPatterns = new ArrayList<>();
        if (patterns != null) {
            for (String p : patterns) {
                String n = normalizeForMatch(p);
                // Empty normalized patterns are dropped so they cannot match every category.
                if (!TextUtils.isEmpty(n)) normalizedPatterns.add(n);
            }
        }

        XtreamCodesService.XtreamCategoriesCallback catCallback = new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                if (token != activeContentLoadToken) return;
                List<String> filteredCategoryIds = new ArrayList<>();
                Map<String, String> categoryIdToName = new HashMap<>();

                if (categories != null) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || TextUtils.isEmpty(category.id)) continue;
                        String catName = normalizeForMatch(category.name);
                        String catCompact = compactForMatch(catName);
                        boolean matchesPattern = false;
                        for (String pattern : normalizedPatterns) {
                            if (catName.contains(pattern)) {
                                matchesPattern = true;
                                break;
                            }
                            String patternCompact = compactForMatch(pattern);
                            if (!patternCompact.isEmpty() && !catCompact.isEmpty()
                                    && catCompact.contains(patternCompact)) {
                                matchesPattern = true;
                                break;
                            }
                        }
                        if (matchesPattern) {
                            filteredCategoryIds.add(category.id);
                            // The original, not normalized, name is kept so it can be written into
                            // each item's group.
                            categoryIdToName.put(category.id, category.name);
                        }
                    }
                }

                if (filteredCategoryIds.isEmpty()) {
                    callback.onResult(new ArrayList<>());
                    return;
                }

                loadContentFromCategoriesIntoList(xtreamService, filteredCategoryIds, categoryIdToName, tipo, token, callback);
            }

            @Override
            public void onError(String error) {
                if (token != activeContentLoadToken) return;
                Log.e("StreamingDynamic", "Erro ao buscar categorias de " + tipo + ": " + error);
                callback.onResult(new ArrayList<>());
            }
        };

        if ("series".equals(tipo)) {
            xtreamService.getSeriesCategories(catCallback);
        } else {
            xtreamService.getMovieCategories(catCallback);
        }
    }

    /**
     * Requests every category in parallel and calls back once with a copy of the merged items
     * after all requests complete. Failed or empty-id categories still count toward the total, so
     * one error does not block the result. A stale token suppresses all further callbacks.
     */
    private void loadContentFromCategoriesIntoList(XtreamCodesService xtreamService,
                                                   List<String> categoryIds,
                                                   Map<String, String> categoryIdToName,
                                                   String tipo,
                                                   long token,
                                                   DomainItemsCallback callback) {
        if (token != activeContentLoadToken) return;
        List<ContentItem> allContent = new ArrayList<>();
        AtomicInteger completed = new AtomicInteger(0);
        final int total = categoryIds != null ? categoryIds.size() : 0;

        // With no categories nothing would ever call back, so the empty result is sent here.
        if (total <= 0) {
            callback.onResult(new ArrayList<>());
            return;
        }

        for (String categoryId : categoryIds) {
            if (TextUtils.isEmpty(categoryId)) {
                // An empty id counts as completed right away; otherwise the total could never be
                // reached.
                if (completed.incrementAndGet() >= total) callback.onResult(new ArrayList<>(allContent));
                continue;
            }
            final String categoryName = (categoryIdToName != null) ? categoryIdToName.get(categoryId) : null;

            if ("series".equals(tipo)) {
                final int totalSeries = total;
                xtreamService.getSeries(categoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filtered = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem item : items) {
                                if (item == null) continue;
                                if (item.getType() != null && item.getType().equals("channel")) continue;
                                // Items without a type default to "series" so later type checks
                                // treat them as series.
                                if (item.getType() == null || item.getType().isEmpty()) {
                                    item.setType("series");
                                }
                                if (!TextUtils.isEmpty(categoryName)) {
                                    // Group is set to "id|name", tying each item to the category
                                    // it was fetched from.
                                    item.setGroup(categoryId + "|" + categoryName);
                                }
                                // The adult check runs after the group is set, so it can take the
                                // assigned category into account.
                                if (isAdultContent(item)) continue;
                                filtered.add(item);
                            }
                        }
                        // Several category responses may arrive at once; the shared list is locked
                        // while appending.
                        synchronized (allContent) {
                            allContent.addAll(filtered);
                        }
                        // Only the last completing request delivers; a copy is passed so later
                        // appends cannot change what the caller holds.
                        if (completed.incrementAndGet() >= totalSeries) callback.onResult(new ArrayList<>(allContent));
                    }

                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar séries da categoria " + categoryId + ": " + error);
                        if (completed.incrementAndGet() >= totalSeries) callback.onResult(new ArrayList<>(allContent));
                    }
                });
            } else {
                final String movieCategoryId = categoryId;
                final int totalMovies = total;
                xtreamService.getMovies(movieCategoryId, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        if (token != activeContentLoadToken) return;
                        List<ContentItem> filtered = new ArrayList<>();
                        if (items != null) {
                            for (ContentItem item : items) {
                                if (item == null) continue;
                                if (item.getType() != null && item.getType().equals("channel")) continue;
                                if (item.getType() == null || item.getType().isEmpty()) {
                                    // Items without a type default to "movie" for the movie
                                    // domain.
                                    item.setType("movie");
                                }
                                if (!TextUtils.isEmpty(categoryName)) {
                                    item.setGroup(movieCategoryId + "|" + categoryName);
                                }
                                if (isAdultContent(item)) continue;
                                filtered.add(item);
                            }
                        }
                        synchronized (allContent) {
                            allContent.addAll(filtered);
                        }
                        if (completed.incrementAndGet() >= totalMovies) callback.onResult(new ArrayList<>(allContent));
                    }

                    @Override
                    public void onError(String error) {
                        if (token != activeContentLoadToken) return;
                        Log.e("StreamingDynamic", "Erro ao buscar filmes da categoria " + movieCategoryId + ": " + error);
                        if (completed.incrementAndGet() >= totalMovies) callback.onResult(new ArrayList<>(allContent));
                    }
                });
            }
        }
    }

}
