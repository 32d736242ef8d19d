package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.HashSet;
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
import org.json.JSONObject;

public class XtreamCodesService {
    private static final Set<String> unmappedCategoryIdsLogged = new HashSet<>();
    private volatile String password;
    private volatile String serverUrl;
    private volatile String username;
    private final Map<String, CachedSeriesInfo> seriesInfoCache = new ConcurrentHashMap<>();
    private volatile String requestScopeKey = "default";
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Context context;
    private OkHttpClient okHttpClient;

    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }

    public interface SeriesInfoCallback {
        void onSuccess(JSONObject seriesData);
        void onError(String error);
    }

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

    // Interface para retornar lista de categorias
    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    // Classe para representar uma categoria
    public static class Category {
        public String id;
        public String name;
        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // Entrada de cache de seriesInfo, válida por 10 minutos
    private static class CachedSeriesInfo {
        final JSONObject data;
        final long timestamp;

        CachedSeriesInfo(JSONObject data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }

        /**
         * Valid for 600000 ms, which is 10 minutes from the moment the entry was stored.
         */
        boolean isValid() {
            return System.currentTimeMillis() - timestamp <= 600000L;
        }
    }

    // ====== Loader com limite (preload startup) ======
    // Carrega apenas até maxItems séries (0 ou negativo = sem limite).
    public void getSeriesLimited(String categoryId, int maxItems, XtreamCallback callback) {
        // The generation is captured before any async work, so every later callback can tell
        // whether the account or server changed in the meantime.
        final int gen = getScopeGeneration();
        final String sfKey = buildStreamSingleFlightKey("get_series_limited", categoryId);
        // If an identical request is already running, this callback joins it and nothing more
        // happens here.
        if (!beginStreamSingleFlight(sfKey, callback, null)) return;

        // The rate-limit precheck runs after joining the single-flight, so every waiting caller
        // gets the same deferred error.
        CatalogRateLimitStatus precheck = precheckCatalogRequest("SERIES", "get_series_limited", categoryId);
        if (precheck.active) {
            finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(precheck, "SERIES", categoryId, "get_series_limited", precheck.reason));
            return;
        }
        markCatalogRequestStarted("SERIES", "get_series_limited", categoryId);

        // A forced debug error is consumed only after the request is marked started, so it behaves
        // like a real failure of a started request.
        String dbgError = consumeForcedStreamDebugError("get_series_limited");
        if (dbgError != null) {
            finishStreamSingleFlightError(sfKey, dbgError);
            return;
        }

        // Negative maxItems is clamped to 0, which means no limit.
        final int limit = Math.max(0, maxItems);

        logInfo("XtreamLoad", "LOAD_MODE=PRELOAD_MIN action=get_series limit=" + limit + " categoryId=" + (categoryId != null ? categoryId : "ALL"));

        // Carregar categorias primeiro para mapear category_id -> nome
        getSeriesCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                // Invalidação por generation (logo após categories, antes de abrir stream de séries)
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }

                // Criar mapa de category_id -> category_name para lookup rápido
                Map<String, String> categoryMap = new HashMap<>();
                for (Category cat : categories) {
                    categoryMap.put(cat.id, cat.name);
                }

                String url = serverUrl + "/player_api.php?username=" + username +
                        "&password=" + password +
                        "&action=get_series";
                // Adicionar category_id na URL se especificado
                if (categoryId != null && !categoryId.isEmpty()) {
                    url += "&category_id=" + categoryId;
                }
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .header("User-Agent", "HTVIBO")
                        .header("Accept", "*/*")
                        .build();

                final Call seriesCall = okHttpClient.newCall(request);
                // The call is tracked so it can be cancelled when the account or server changes.
                inFlightCalls.add(seriesCall);

                seriesCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Removed first on every path so cancellation on scope change only targets
                        // calls that are still live.
                        inFlightCalls.remove(seriesCall);
                        if (!isGenerationValid(gen)) {
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        Log.e("XtreamCodesService", "Erro ao buscar séries (limitado)", e);
                        finishStreamSingleFlightError(sfKey, "Erro ao buscar séries: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        inFlightCalls.remove(seriesCall);
                        // If the generation changed while the call was in flight, the body is
                        // closed unread so the connection is released and the stale result is
                        // never delivered.
                        if (!isGenerationValid(gen)) {
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // A 429-style response records a global catalog rate limit, honouring
                            // Retry-After when present, and the request is reported as deferred so
                            // later catalog calls are blocked by the precheck.
                            if (isRateLimitStatus(response.code())) {
                                CatalogRateLimitStatus status = registerGlobalCatalogRateLimit("SERIES", "get_series_limited", categoryId, parseRetryAfterMsOrZero(response), "http_429");
                                logRateLimitNoAllFallback("SERIES", "limited_request_preserve_scope");
                                // Rate limit do provedor: adiar a requisição
                                finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(status, "SERIES", categoryId, "get_series_limited", "http_429"));
                                return;
                            }
                            Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar séries (limitado)");
                            finishStreamSingleFlightError(sfKey, buildHttpError(response.code()));
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            finishStreamSingleFlightError(sfKey, "Resposta vazia do servidor");
                            return;
                        }

                        long contentLength = body.contentLength();
                        // Only an explicit 0 length counts as empty. An unknown length (-1) goes
                        // on to validation and parsing.
                        if (contentLength == 0) {
                            body.close();
                            Log.w("XtreamCodesService", "⚠️ Resposta de séries está vazia (0 bytes)");
                            finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                            return;
                        }

                        if (!JsonValidator.validateContentLength(contentLength, "series")) {
                            body.close();
                            finishStreamSingleFlightError(sfKey, "Lista de séries muito grande para este dispositivo");
                            return;
                        }

                        try {
                            List<ContentItem> items = new ArrayList<>();

                            InputStream inputStream = body.byteStream();
                            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                            JsonToken first = jsonReader.peek();
                            // An empty JSON document is treated as an empty catalog, not as a
                            // parse error.
                            if (first == JsonToken.END_DOCUMENT) {
                                jsonReader.close();
                                body.close();
                                Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                                finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                                return;
                            }
                            // A top-level object in place of the series array is read to see
                            // whether it carries an auth failure, which is reported with the
                            // AUTH_INVALID: prefix so callers can tell it apart from a plain
                            // unexpected shape.
                            if (first == JsonToken.BEGIN_OBJECT) {
                                String invalidUserInfoReason = extractAuthInvalidReasonFromObjectReader(jsonReader);
                                jsonReader.close();
                                body.close();
                                if (invalidUserInfoReason != null) {
                                    finishStreamSingleFlightError(sfKey, "AUTH_INVALID:" + invalidUserInfoReason);
                                } else {
                                    finishStreamSingleFlightError(sfKey, "Resposta JSON inesperada (objeto)");
                                }
                                return;
                            } else {
                                jsonReader.beginArray();
                            }

                            int seriesCount = 0;
                            int maxSeries = Integer.MAX_VALUE;
                            boolean limitReached = false;
                            while (jsonReader.hasNext()) {
                                if (seriesCount >= maxSeries) {
                                    Log.e("XtreamCodesService", "❌ series excedeu limite de itens (" + maxSeries + ") - abortando");
                                    finishStreamSingleFlightError(sfKey, "Lista de séries muito grande (limite: " + maxSeries + ")");
                                    limitReached = true;
                                    break;
                                }
                                // The caller's limit is checked before each parse, so limit=50
                                // stops after 50 accepted items. Items that return null do not
                                // count toward seriesCount, so skipped entries never use up the
                                // limit.
                                if (limit > 0 && seriesCount >= limit) {
                                    logDebug("XtreamCodesService", "✅ Limite de séries atingido (" + limit + ") - encerrando parsing");
                                    limitReached = true;
                                    break;
                                }
                                try {
                                    // seriesCount is passed as debugIndex, so only the first three
                                    // accepted positions write debug logs.
                                    ContentItem item = parseSeriesFromJsonReader(jsonReader, categoryMap, seriesCount);
                                    if (item != null) {
                                        items.add(item);
                                        seriesCount++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item de série (limitado) - ignorando: " + e.getMessage());
                                    // The exception may leave the reader partway through an
                                    // object. skipValue is tried so the loop can go on, and if
                                    // that also fails, the next hasNext/parse will most likely
                                    // throw and the outer catch fails the whole load.
                                    try { jsonReader.skipValue(); } catch (Exception ignore) {}
                                }
                            }

                            // endArray is skipped after an early break because elements remain
                            // unread; closing the reader drops the rest of the stream.
                            if (!limitReached) {
                                jsonReader.endArray();
                            }
                            jsonReader.close();
                            // When the maxSeries guard trips, the single-flight has already been
                            // finished with an error, so returning here stops a second completion.
                            // Because maxSeries is Integer.MAX_VALUE, the guard never fires in
                            // practice.
                            if (limitReached && seriesCount >= maxSeries) return;

                            // Filtra nulls
                            List<ContentItem> filteredItems = new ArrayList<>();
                            for (ContentItem item : items) {
                                if (item != null) filteredItems.add(item);
                            }

                            maybeCompleteCatalogReleaseProbeSuccess("SERIES", "get_series_limited");
                            finishStreamSingleFlightSuccess(sfKey, filteredItems);
                        } catch (Exception e) {
                            Log.e("XtreamCodesService", "Erro ao processar séries (limitado)", e);
                            finishStreamSingleFlightError(sfKey, "Erro ao processar séries: " + e.getMessage());
                        } finally {
                            body.close();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento de séries (limitado)", new Exception(error));
                finishStreamSingleFlightError(sfKey, "Erro ao carregar categorias: " + error);
            }
        });
    }

    // Bloqueia carga completa (sem categoria) enquanto o preload mínimo de startup está ativo
    // e a home mínima ainda não concluiu.
    private boolean shouldBlockFullLoadDuringStartup(String categoryId) {
        boolean block = false;
        // A load scoped to a category is never blocked; only the full (no-category) load is gated
        // by the startup flags.
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            return false;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", 0);
            boolean preloadMinActive = prefs.getBoolean("startup_preload_min_active", false);
            boolean homeMinDone = prefs.getBoolean("startup_home_min_done", false);
            if (preloadMinActive && !homeMinDone) {
                block = true;
            }
        } catch (Exception ignored) {}
        return block;
    }

    private ContentItem parseSeriesFromJsonReader(JsonReader reader,
                                                 java.util.Map<String, String> categoryIdToNameMap,
                                                 int debugIndex) throws IOException {
        ContentItem item = new ContentItem();
        String series_id = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "series_id": {
                    // series_id is read as a number. A string or non-numeric value throws, and the
                    // caller then drops the entry. Zero or negative ids are ignored.
                    int x = reader.nextInt();
                    if (x > 0) series_id = String.valueOf(x);
                    break;
                }
                case "num":
                    // "num" só é usado quando series_id ainda não foi lido
                    if (series_id == null) {
                        int x = reader.nextInt();
                        if (x > 0) series_id = String.valueOf(x);
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "name":
                    item.setTitle(readStringOrEmpty(reader));
                    break;
                case "cover":
                    String cover = readStringOrEmpty(reader);
                    cover = ImageUrlValidator.normalizeImageUrl(cover);
                    if (isValidImageUrl(cover)) {
                        item.setServerPosterUrl(cover);
                        item.setPosterUrl(cover);
                    }
                    break;
                case "plot":
                    item.setDescription(readStringOrEmpty(reader));
                    break;
                case "category_id":
                    String catId = readStringOrEmpty(reader);
                    String mappedCategoryName = categoryIdToNameMap.get(catId);
                    if (mappedCategoryName != null && !mappedCategoryName.trim().isEmpty()) {
                        item.setGroup(mappedCategoryName.trim());
                    } else {
                        // Each unknown category id is logged once per process. The shared HashSet
                        // is not synchronized, even though parsing runs on OkHttp callback
                        // threads.
                        if (!unmappedCategoryIdsLogged.contains(catId)) {
                            Log.w("XtreamCodesService", "⚠️ Categoria ID " + catId + " não encontrada no mapa (séries), mantendo fallback local");
                            unmappedCategoryIdsLogged.add(catId);
                        }
                        // An unmapped id becomes the group name itself, and a blank or missing id
                        // becomes "Geral".
                        item.setGroup(catId != null && !catId.trim().isEmpty() ? catId.trim() : "Geral");
                    }
                    break;
                case "rating":
                    String rating = readStringOrEmpty(reader);
                    item.setRating(rating);
                    break;
                case "last_modified":
                    try {
                        // A non-numeric last_modified is skipped without failing the whole item.
                        long timestamp = reader.nextLong();
                        item.setAddedTimestamp(timestamp);
                    } catch (Exception e) {
                        reader.skipValue();
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Entries without a positive series_id or num return null and are left out of the results.
        if (series_id != null && !series_id.isEmpty()) {
            if (debugIndex < 3) {
                logDebug("XtreamCodesService", "🔍 DEBUG: Série " + debugIndex + " - series_id: " + series_id + " | Nome: " + item.getTitle());
            }
            item.setId(series_id);
            item.setType("series");
            return item;
        }

        if (debugIndex < 3) {
            Log.w("XtreamCodesService", "🔍 DEBUG: Série " + debugIndex + " sem series_id válido - ignorando");
        }
        return null;
    }

    /**
     * Busca os detalhes de uma série, usando cache, verificação de rate limit e single-flight.
     */
    public void getSeriesInfo(String seriesId, SeriesInfoCallback callback) {
        final int gen = getScopeGeneration();
        if (serverUrl == null || username == null || password == null) {
            if (callback != null) callback.onError("Credenciais Xtream Codes não configuradas");
            return;
        }

        final String cacheKey = buildSeriesInfoCacheKey(seriesId);

        // Check cache first — even when rate-limited, serve cached series metadata
        CachedSeriesInfo cachedInfo = seriesInfoCache.get(cacheKey);
        // The cache is checked before the rate limit, so cached metadata is still served while
        // requests are deferred.
        if (cachedInfo != null && cachedInfo.data != null && cachedInfo.isValid()) {
            try {
                logInfo("XtreamCodesService", "SERIES_DETAILS_CACHE_HIT scope=" + shortScope(requestScopeKey) + " seriesId=" + safeSeriesIdForLog(seriesId));
                // A deep copy through toString is handed out so callers cannot change the cached
                // object. If the copy fails, the request goes to the network.
                callback.onSuccess(new JSONObject(cachedInfo.data.toString()));
                return;
            } catch (Exception e) {
                Log.w("XtreamCodesService", "Falha ao clonar seriesInfo em cache", e);
            }
        }

        long rateLimitRemainingMs = getCatalogRateLimitRemainingMs();
        if (rateLimitRemainingMs > 0) {
            if (callback != null) callback.onError(buildSeriesRateLimitError(rateLimitRemainingMs));
            return;
        }

        // Concurrent requests for the same series share one network fetch keyed by the scoped
        // cache key.
        if (!beginSeriesInfoSingleFlight(cacheKey, callback)) return;

        logInfo("XtreamCodesService", "SERIES_DETAILS_REQUEST scope=" + shortScope(requestScopeKey) + " seriesId=" + safeSeriesIdForLog(seriesId) + " source=xtream");
        // Retry automático para seriesInfo
        String url = serverUrl + "/player_api.php?username=" + username +
                "&password=" + password +
                "&action=get_series_info&series_id=" + seriesId;

        // The final argument is the starting attempt number for the retry sequence.
        fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, cacheKey, seriesId, 1);
    }

}
