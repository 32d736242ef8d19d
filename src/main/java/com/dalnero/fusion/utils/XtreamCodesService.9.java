package com.dalnero.fusion.utils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Serviço para gerenciar requisições à API Xtream Codes
 */
public class XtreamCodesService {
    private volatile String password;
    private volatile String serverUrl;
    private volatile String username;

    // Cache simples em memória para categorias de séries
    private volatile List<Category> cachedSeriesCategories = null;
    private volatile long cachedSeriesCategoriesTs = 0L;
    private volatile Map<String, String> cachedSeriesCategoryMap = null; // categoryId -> categoryName
    private volatile String requestScopeKey = "default";
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private OkHttpClient okHttpClient;

    /**
     * Callback para lista parcial emitida durante o parsing
     */
    public interface XtreamPreviewCallback {
        void onPreview(List<ContentItem> previewItems);
    }

    /**
     * Estado de rate limit do catálogo para uma conta/servidor
     */
    public static final class CatalogRateLimitStatus {
        public final String accountKey;
        public final String serverScope;
        public final boolean active;
        public final long retryAfterMs;
        public final long rateLimitUntilMs;
        public final int consecutiveRateLimits;
        public final String source;
        public final String reason;

        public CatalogRateLimitStatus(String accountKey, String serverScope, boolean active, long retryAfterMs,
                long rateLimitUntilMs, int consecutiveRateLimits, String source, String reason) {
            this.accountKey = accountKey;
            this.serverScope = serverScope;
            this.active = active;
            this.retryAfterMs = retryAfterMs;
            this.rateLimitUntilMs = rateLimitUntilMs;
            this.consecutiveRateLimits = consecutiveRateLimits;
            this.source = source;
            this.reason = reason;
        }
    }

    public interface XtreamCallback {
        void onError(String error);

        void onSuccess(List<ContentItem> items);
    }

    public interface XtreamCategoriesCallback {
        void onError(String error);

        void onSuccess(List<Category> categories);
    }

    private interface CategoryHttpCallback {
        void onError(String error);

        void onSuccess(List<Category> categories);
    }
    
    /**
     * Classe para representar uma categoria
     */
    public static class Category {
        public String id;
        public String name;
        
        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Busca categorias de séries
     */
    public void getSeriesCategories(XtreamCategoriesCallback callback) {
        // A forced debug error returns before the cache check, so it wins even when a fresh cache
        // exists.
        if (maybeForceCategoryDebugError("get_series_categories", callback)) return;
        long nowMs = System.currentTimeMillis();
        List<Category> cached = cachedSeriesCategories;
        // Cache válido por 24h
        if (cached != null && !cached.isEmpty() && (nowMs - cachedSeriesCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "SERIES_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (nowMs - cachedSeriesCategoriesTs));
            // A copy is handed out so callers cannot mutate the shared cache list.
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }
        // The generation is captured before the request so a response arriving after an account or
        // server switch can be recognised and dropped.
        final int gen = getScopeGeneration();
        // The single-flight key includes the scope key, so concurrent callers for the same account
        // share one request, while different scopes do not merge.
        String sfKey = requestScopeKey + "|series_categories";
        // When a request with this key is already running, this caller is attached to it and no
        // new request is sent.
        if (!beginCategorySingleFlight(sfKey, callback)) return;
        String actionUrl = serverUrl + "/player_api.php?username=" + username +
                          "&password=" + password +
                          "&action=get_series_categories";
        int timeoutMs = 15000;
        int retries = 1;
        logDebug("XtreamLoad", "Request categorias SERIES enviada (timeout=" + timeoutMs + ", retries=" + retries + ")");
        requestCategoriesViaOkHttp(actionUrl, "SERIES", new CategoryHttpCallback() {
            @Override public void onSuccess(List<Category> categories) {
                // A stale generation finishes the single flight with an error, so waiters are
                // released, and the cache is not written with the old account's data.
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                List<Category> copy = new ArrayList<>(categories);
                cachedSeriesCategories = copy;
                cachedSeriesCategoriesTs = System.currentTimeMillis();
                // The id-to-name map is rebuilt from the same copy, so the list and map caches
                // always describe the same response; a duplicate id keeps the last name.
                Map<String, String> map = new HashMap<>();
                for (Category category : copy) map.put(category.id, category.name);
                cachedSeriesCategoryMap = map;
                logDebug("XtreamLoad", "SERIES_CATEGORIES_CACHE_STORED size=" + copy.size());
                finishCategorySingleFlightSuccess(sfKey, copy);
            }
            @Override public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias de séries", new Exception(error));
                // On failure an expired but non-empty cache is served as success, so a network
                // error only surfaces when nothing was ever cached.
                List<Category> stale = cachedSeriesCategories;
                if (stale != null && !stale.isEmpty()) {
                    Log.w("XtreamCodesService", "⚠️ Series categories: usando cache expirado (fallback) size=" + stale.size());
                    finishCategorySingleFlightSuccess(sfKey, new ArrayList<>(stale));
                    return;
                }
                finishCategorySingleFlightError(sfKey, error);
            }
        });
    }

    /**
     * Busca séries
     */
    public void getSeries(String categoryId, XtreamCallback callback) {
        getSeries(categoryId, callback, null);
    }

    public void getSeries(String categoryId, XtreamCallback callback, XtreamPreviewCallback previewCallback) {
        // This check runs before single-flight registration, so a blocked call never joins or
        // starts a shared request.
        if (shouldBlockFullLoadDuringStartup(categoryId)) {
            MigrationFlags.log("FULL_LOAD_BLOCKED reason=splash_phase action=get_series");
            if (callback != null) callback.onError("FULL_LOAD_BLOCKED reason=splash_phase");
            return;
        }
        if (maybeForceStreamDebugError("get_series", callback)) {
            return;
        }
        logInfo("XtreamLoad", "LOAD_MODE=FULL_LOAD action=get_series limit=NONE categoryId=" + (categoryId != null ? categoryId : "ALL"));
        final int gen = getScopeGeneration();
        final String sfKey = buildStreamSingleFlightKey("get_series", categoryId);
        if (!beginStreamSingleFlight(sfKey, callback, previewCallback)) return;
        // The rate-limit precheck runs after joining the single flight, so a deferred error
        // reaches every waiter on this key.
        CatalogRateLimitStatus status = precheckCatalogRequest("SERIES", "get_series", categoryId);
        if (status.active) {
            finishStreamSingleFlightError(sfKey,
                    buildCatalogDeferredError(status, "SERIES", categoryId, "get_series", status.reason));
            return;
        }
        // Marking the start must come after the precheck; a deferred request is never recorded as
        // started.
        markCatalogRequestStarted("SERIES", "get_series", categoryId);
        // Mapa de categorias já em cache: pula a requisição HTTP de get_series_categories
        Map<String, String> cachedMap = cachedSeriesCategoryMap;
        if (cachedMap != null && !cachedMap.isEmpty()) {
            logDebug("XtreamLoad", "SERIES_CATEGORY_MAP_FROM_CACHE size="
                    + cachedMap.size() + " → skip HTTP get_series_categories");
            fetchSeriesWithCategoryMap(gen, sfKey, categoryId, new HashMap<>(cachedMap),
                    previewCallback);
            return;
        }
        // Primeiro busca as categorias para mapear categoryId -> categoryName
        getSeriesCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Map<String, String> categoryMap = new HashMap<>();
                for (Category cat : categories) {
                    categoryMap.put(cat.id, cat.name);
                }
                fetchSeriesWithCategoryMap(gen, sfKey, categoryId, categoryMap, previewCallback);
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento de séries", new Exception(error));
                finishStreamSingleFlightError(sfKey, "Erro ao carregar categorias: " + error);
            }
        });
    }
    
    private void fetchSeriesWithCategoryMap(
            int gen,
            String singleFlightKey,
            String categoryId,
            Map<String, String> categoryMap,
            XtreamPreviewCallback previewCallback
    ) {
        // An empty categoryId is treated like null, meaning no category filter.
        boolean hasCategoryFilter = categoryId != null && !categoryId.isEmpty();
        String actionUrl = buildActionUrl("get_series", categoryId, hasCategoryFilter);
        Request request = new Request.Builder()
                .url(actionUrl)
                .get()
                .header("User-Agent", "HTVIBO")
                .header("Accept", "*/*")
                .build();
        Call call = okHttpClient.newCall(request);
        // The call is tracked until a callback runs, and both callbacks remove it first so the set
        // never holds finished calls.
        inFlightCalls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                inFlightCalls.remove(call);
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                // Only a filtered request can fall back to the unfiltered one, and getSeries(null,
                // ...) can never fall back again, so the chain stops after one retry.
                if (hasCategoryFilter && canTryDualFallback(categoryId)) {
                    logMigration("series fallback: falha primária com category_id, tentando sem category_id");
                    handoffStreamSingleFlightToFallback(singleFlightKey,
                            (nextCallback, nextPreviewCallback) -> getSeries(null, nextCallback, nextPreviewCallback));
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar séries", e);
                finishStreamSingleFlightError(singleFlightKey, "Erro ao buscar séries: " + e.getMessage());
            }
            @Override public void onResponse(Call c, Response response) throws IOException {
                inFlightCalls.remove(call);
                if (!isGenerationValid(gen)) {
                    // The body is closed here because this path returns before the finally block
                    // that otherwise closes it.
                    try { if (response.body() != null) response.body().close(); } catch (Exception ignored) {}
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                if (!response.isSuccessful()) {
                    // A rate-limit status never takes the unfiltered fallback: that would send a
                    // second, larger request to a server already refusing traffic.
                    if (isRateLimitStatus(response.code())) {
                        CatalogRateLimitStatus rlStatus = registerGlobalCatalogRateLimit(
                                "SERIES",
                                "get_series",
                                categoryId,
                                parseRetryAfterMsOrZero(response),
                                "http_429");
                        logRateLimitNoAllFallback("SERIES", "blocked_dual_endpoint_no_category");
                        finishStreamSingleFlightError(singleFlightKey,
                                buildCatalogDeferredError(rlStatus, "SERIES", categoryId, "get_series", "http_429"));
                        return;
                    }
                    if (hasCategoryFilter && canTryDualFallback(categoryId)) {
                        logMigration("series fallback: HTTP " + response.code() + " no primário, tentando sem category_id");
                        // The unread body is closed before handoff so the connection is freed
                        // before the retry starts.
                        try { if (response.body() != null) response.body().close(); } catch (Exception ignored) {}
                        handoffStreamSingleFlightToFallback(singleFlightKey,
                                (nextCallback, nextPreviewCallback) -> getSeries(null, nextCallback, nextPreviewCallback));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar séries");
                    finishStreamSingleFlightError(singleFlightKey, buildHttpError(response.code()));
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    finishStreamSingleFlightError(singleFlightKey, "Resposta vazia do servidor");
                    return;
                }
                // contentLength is -1 when the size is unknown (for example chunked), so only an
                // explicit 0 counts as empty here.
                long contentLength = body.contentLength();
                if (contentLength == 0) {
                    body.close();
                    Log.w("XtreamCodesService", "⚠️ Resposta de séries está vazia (0 bytes) - servidor pode estar bloqueando ou sem conteúdo");
                    finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                    return;
                }
                // Validação bloqueante de tamanho
                if (!JsonValidator.validateContentLength(contentLength, "series")) {
                    body.close();
                    finishStreamSingleFlightError(singleFlightKey, "Lista de séries muito grande para este dispositivo");
                    return;
                }
                try {
                    List<ContentItem> series = new ArrayList<>();
                    InputStream inputStream = body.byteStream();
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                    // peek distinguishes an empty document, an object (error or auth payload), and
                    // the expected array before anything is consumed.
                    JsonToken firstToken = reader.peek();
                    if (firstToken == JsonToken.END_DOCUMENT) {
                        reader.close();
                        body.close();
                        Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                        finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                        return;
                    }
                    // A JSON object instead of an array is always an error; an auth reason, when
                    // found, is passed on with the AUTH_INVALID: prefix so callers can tell it
                    // apart.
                    if (firstToken == JsonToken.BEGIN_OBJECT) {
                        String authReason = extractAuthInvalidReasonFromObjectReader(reader);
                        reader.close();
                        body.close();
                        if (authReason != null) {
                            finishStreamSingleFlightError(singleFlightKey, "AUTH_INVALID:" + authReason);
                        } else {
                            finishStreamSingleFlightError(singleFlightKey, "Resposta JSON inesperada (objeto)");
                        }
                        return;
                    }
                    reader.beginArray();
                    int itemCount = 0;
                    boolean previewDispatched = false;
                    // Limite de itens do parsing
                    final int PARSE_LOOP_GUARD_LIMIT = Integer.MAX_VALUE;
                    while (reader.hasNext()) {
                        // After this error the loop breaks, and the later success call on the same
                        // key also runs.
                        if (itemCount >= PARSE_LOOP_GUARD_LIMIT) {
                            Log.e("XtreamCodesService", "❌ series excedeu limite de itens (" + PARSE_LOOP_GUARD_LIMIT + ") - abortando");
                            finishStreamSingleFlightError(singleFlightKey, "Lista de séries muito grande (limite: " + PARSE_LOOP_GUARD_LIMIT + ")");
                            break;
                        }
                        
                        try {
                            // itemCount counts only kept items, so a null or failed item does not
                            // advance the index passed to the parser.
                            ContentItem item = parseSeriesFromJsonReader(reader, categoryMap, itemCount);
                            if (item != null) {
                                series.add(item);
                                itemCount++;
                                // The preview fires once, after the 30th kept item, with a copy so
                                // further parsing does not alter the list the UI received.
                                if (!previewDispatched && previewCallback != null && itemCount >= 30) {
                                    previewDispatched = true;
                                    try {
                                        dispatchStreamPreview(singleFlightKey, new ArrayList<>(series));
                                    } catch (Exception ignored) {
                                        Log.w("XtreamCodesService", "Erro ao emitir preview de séries", ignored);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Erro ao processar um item individual - loga e continua
                            Log.w("XtreamCodesService", "Erro ao processar item individual de série - ignorando: " + e.getMessage());
                            try {
                                // skipValue only helps when the reader is still at the start of
                                // the failed item; if the item was partly read, the skip may land
                                // inside it and the outer catch handles what follows.
                                reader.skipValue(); // Tenta pular o item problemático
                            } catch (Exception e2) {
                                // Se não conseguir skipar, apenas continua
                            }
                        }
                    }
                    
                    reader.endArray();
                    reader.close();
                    
                    // The nulls are already filtered before add, so this pass only copies the
                    // list.
                    List<ContentItem> nonNullSeries = new ArrayList<>();
                    for (ContentItem item : series) {
                        if (item != null) {
                            nonNullSeries.add(item);
                        }
                    }
                    // The release probe is completed only after the whole array parsed, never for
                    // the empty or object responses above.
                    maybeCompleteCatalogReleaseProbeSuccess("SERIES", "get_series");
                    finishStreamSingleFlightSuccess(singleFlightKey, nonNullSeries);
                } catch (Exception e) {
                    // A parse failure on a filtered request also falls back to the unfiltered
                    // list; an unfiltered parse failure is final.
                    if (hasCategoryFilter && canTryDualFallback(categoryId)) {
                        logMigration("series fallback: erro de parse no primário, tentando sem category_id");
                        handoffStreamSingleFlightToFallback(singleFlightKey,
                                (nextCallback, nextPreviewCallback) -> getSeries(null, nextCallback, nextPreviewCallback));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro ao processar séries", e);
                    finishStreamSingleFlightError(singleFlightKey, "Erro ao processar séries: " + e.getMessage());
                } finally {
                    // finally closes the body on every path through the try, including the
                    // fallback return; closing twice here after the early closes is harmless for
                    // an OkHttp body.
                    body.close();
                }
            }
        });
    }
    
    /**
     * Busca séries com limite (carregamento incremental), sem filtro de categoria
     */
    public void getSeriesLimited(int maxItems, XtreamCallback callback) {
        getSeriesLimited(null, maxItems, callback);
    }
}
