package com.dalnero.fusion.utils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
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

public class XtreamCodesService {
    private volatile String outputFormat;
    private volatile String password;
    private volatile String serverUrl;
    private volatile String username;
    private volatile List<Category> cachedLiveCategories = null;
    private volatile long cachedLiveCategoriesTs = 0L;
    private volatile String requestScopeKey = "default";
    private volatile Object volleyScopeTag = new Object();
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private OkHttpClient okHttpClient;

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

    private interface CategoryHttpCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    /**
     * Callback para receber canais
     */
    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }

    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE
    }

    /**
     * Categoria Xtream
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
     * Extrai informações do servidor Xtream Codes a partir da URL M3U
     */
    public boolean extractServerInfo(String m3uUrl) {
        try {
            if (m3uUrl == null || m3uUrl.isEmpty()) {
                Log.e("XtreamCodesService", "URL M3U vazia ou nula");
                return false;
            }

            URL url = new URL(m3uUrl);
            String host = url.getHost();
            int port = url.getPort();
            String protocol = url.getProtocol().toLowerCase();
            
            // Se porta não foi especificada, usar padrão
            if (port == -1) {
                port = url.getDefaultPort();
            }
            // Se ainda não tiver porta, usar padrão baseado no protocolo
            if (port == -1) {
                port = "https".equals(protocol) ? 443 : 80;
            }

            // Construir URL base
            // IMPORTANTE: Sempre incluir porta se não for padrão (80 para HTTP, 443 para HTTPS)
            int defaultPort = "https".equals(protocol) ? 443 : 80;
            // Default ports are left out of the base URL, so an explicit ":80" on http or ":443"
            // on https yields the same serverUrl as no port.
            if (port == defaultPort) {
                // Porta padrão - não precisa incluir na URL
                serverUrl = protocol + "://" + host;
            } else {
                // Porta não padrão - SEMPRE incluir
                serverUrl = protocol + "://" + host + ":" + port;
            }

            // Extrair username e password do query string
            String query = url.getQuery();
            if (query != null) {
                // Decodificar query string (trata %20, %40, etc)
                try {
                    // The whole query is decoded before splitting, so an encoded "&" or "=" inside
                    // a value becomes a separator and cuts the value.
                    query = URLDecoder.decode(query, "UTF-8");
                } catch (Exception e) {
                    // Se falhar decodificação, usar valor original
                }
                
                String[] params = query.split("&");
                for (String param : params) {
                    // Splitting with a limit of 2 keeps any further "=" inside the value, as in
                    // base64 passwords ending in "=".
                    String[] keyValue = param.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0].toLowerCase().trim();
                        String value = keyValue[1].trim();
                        
                        if ("username".equals(key) || "user".equals(key)) {
                            username = value;
                        } else if ("password".equals(key) || "pass".equals(key)) {
                            password = value;
                        } else if ("output".equals(key)) {
                            outputFormat = value.toLowerCase();
                        }
                    }
                }
            }

            // Validar que temos username e password
            if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                Log.e("XtreamCodesService", "Não foi possível extrair username/password da URL M3U");
                return false;
            }

            return true;

        } catch (Exception e) {
            Log.e("XtreamCodesService", "Erro ao extrair informações do servidor", e);
            return false;
        }
    }

    /**
     * Verifica se a API está disponível fazendo uma requisição simples
     */
    public void checkApiAvailable(XtreamCallback callback) {
        final int gen = getScopeGeneration();
        // Credentials are appended without encoding, so characters such as "&" or "#" in them
        // change the query the server receives.
        String testUrl = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_live_categories";
        
        JsonArrayRequest request =
                new JsonArrayRequest(
                        com.android.volley.Request.Method.GET,
                        testUrl,
                        null,
                        response -> {
                            if (!isGenerationValid(gen)) {
                                if (callback != null) callback.onError("Requisição cancelada (troca de conta/servidor)");
                                return;
                            }
                            // Se conseguiu resposta, API está disponível
                            // Retornar lista vazia pois não precisamos dos dados aqui
                            if (callback != null) callback.onSuccess(new ArrayList<>());
                        },
                        error -> {
                            if (!isGenerationValid(gen)) {
                                if (callback != null) callback.onError("Requisição cancelada (troca de conta/servidor)");
                                return;
                            }
                            Log.e("XtreamCodesService", "API Xtream Codes não disponível", error);
                            if (callback != null) {
                                callback.onError("API Xtream Codes não disponível neste servidor");
                            }
                        }
                );

        // The shared scope tag lets all requests of the current account or server be cancelled
        // together on a switch.
        request.setTag(volleyScopeTag);
        ensureRequestQueue().add(request);
    }

    public void getLiveCategories(XtreamCategoriesCallback callback) {
        getLiveCategories(callback, RequestClass.BACKGROUND);
    }

    public void getLiveCategories(XtreamCategoriesCallback callback, RequestClass requestClass) {
        if (maybeForceCategoryDebugError("get_live_categories", callback)) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Category> cached = cachedLiveCategories;
        // The cache is used only when non-empty and younger than 24 hours (86400000 ms); an empty
        // list is never served from cache, so an empty result always triggers a new request.
        if (cached != null
                && !cached.isEmpty()
                && (now - cachedLiveCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "LIVE_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (now - cachedLiveCategoriesTs));
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }

        final int gen = getScopeGeneration();
        String sfKey = requestScopeKey + "|live_categories";
        // Concurrent requests for the same scope share one HTTP call; a false return means this
        // caller was attached to a request already running and will be answered by it.
        if (!beginCategorySingleFlight(sfKey, callback)) {
            return;
        }

        String categoriesUrl = serverUrl
                + "/player_api.php?username=" + username
                + "&password=" + password
                + "&action=get_live_categories";

        logDebug("XtreamLoad", "Request categorias LIVE enviada (timeout=15000, retries=1)");
        requestCategoriesViaOkHttp(categoriesUrl, "LIVE", requestClass, new CategoryHttpCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                // The stored list is a copy, and cache hits hand out a fresh copy, so callers
                // modifying their list cannot change the cache.
                List<Category> copy = new ArrayList<>(categories);
                cachedLiveCategories = copy;
                cachedLiveCategoriesTs = System.currentTimeMillis();
                logDebug("XtreamLoad", "LIVE_CATEGORIES_CACHE_STORED size=" + copy.size());
                finishCategorySingleFlightSuccess(sfKey, copy);
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias", new Exception(error));
                // Fallback com cache expirado, se existir
                List<Category> stale = cachedLiveCategories;
                if (stale != null && !stale.isEmpty()) {
                    Log.w("XtreamCodesService", "⚠️ Live categories: usando cache expirado (fallback) size=" + stale.size());
                    finishCategorySingleFlightSuccess(sfKey, new ArrayList<>(stale));
                    return;
                }
                finishCategorySingleFlightError(sfKey, error);
            }
        });
    }

    public void getLiveChannels(String categoryId, XtreamCallback callback) {
        getLiveChannels(categoryId, callback, RequestClass.BACKGROUND);
    }

    public void getLiveChannels(String categoryId, XtreamCallback callback, RequestClass requestClass) {
        if (shouldBlockFullLoadDuringStartup(categoryId)) {
            MigrationFlags.log("FULL_LOAD_BLOCKED reason=splash_phase action=get_live_streams");
            if (callback != null) {
                callback.onError("FULL_LOAD_BLOCKED reason=splash_phase");
            }
            return;
        }
        if (maybeForceStreamDebugError("get_live_streams", callback)) {
            return;
        }
        final int gen = getScopeGeneration();
        String sfKey = buildStreamSingleFlightKey("get_live_streams", categoryId);
        if (!beginStreamSingleFlight(sfKey, callback, null)) {
            return;
        }
        final RequestClass effectiveRequestClass = requestClass == null
                ? RequestClass.BACKGROUND
                : requestClass;
        // The rate-limit guard runs after the single-flight slot is taken, so every exit from here
        // on must finish that slot or later callers for the same key would wait forever.
        CatalogRateLimitStatus precheck = precheckLiveRequest("get_live_streams", categoryId, effectiveRequestClass);
        if (precheck.active) {
            logLiveCatalogRateLimitActive(precheck, categoryId, "get_live_streams", "pre_http_guard");
            finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(
                    precheck,
                    "LIVE",
                    categoryId,
                    "get_live_streams",
                    precheck.reason
            ));
            return;
        }
        if (effectiveRequestClass == RequestClass.INTERACTIVE) {
            MigrationFlags.log("LIVE_INTERACTIVE_HTTP_START categoryId=" + safeCategoryIdForLog(categoryId)
                    + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey())));
        }
        markCatalogRequestStarted("LIVE", "get_live_streams", categoryId);

        // Categories are fetched first so each channel can be given its category name; a category
        // failure ends the channel request with an error instead of loading unnamed channels.
        getLiveCategories(new XtreamCategoriesCallback() {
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

                // A null or empty categoryId asks for the full stream list and also disables the
                // unfiltered fallback, which would repeat the same request.
                final boolean usingCategoryFilter = categoryId != null && !categoryId.isEmpty();
                String streamsUrl = buildActionUrl("get_live_streams", categoryId, usingCategoryFilter);

                Request request = new Request.Builder()
                        .url(streamsUrl)
                        .get()
                        .header("User-Agent", "HTVIBO")
                        .header("Accept", "*/*")
                        .build();

                Call liveCall = okHttpClient.newCall(request);
                // The call is tracked so it can be cancelled as a group; it is removed first thing
                // in both callbacks so completed calls do not stay in the set.
                inFlightCalls.add(liveCall);
                liveCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        inFlightCalls.remove(liveCall);
                        // Each callback checks the generation captured before the request, so
                        // results from a previous account or server are dropped and the
                        // single-flight slot is still released with an error.
                        if (!isGenerationValid(gen)) {
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (usingCategoryFilter && canTryDualFallback(categoryId)) {
                            logMigration("live fallback: falha primária com category_id, tentando sem category_id");
                            handoffStreamSingleFlightToFallback(sfKey, (fallbackCallback, fallbackPreviewCallback) ->
                                    getLiveChannels(null, fallbackCallback, effectiveRequestClass));
                            return;
                        }
                        Log.e("XtreamCodesService", "Erro ao buscar canais", e);
                        finishStreamSingleFlightError(sfKey, "Erro ao buscar canais: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        inFlightCalls.remove(liveCall);
                        if (!isGenerationValid(gen)) {
                            // The body is closed before returning so a discarded response does not
                            // keep its connection held.
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // A rate limit never falls back to the unfiltered endpoint, since a
                            // request for the whole catalog would hit the same limit with a larger
                            // load; the status is recorded and the call is deferred instead.
                            if (isRateLimitStatus(response.code())) {
                                long retryAfterMs = parseRetryAfterMsOrZero(response);
                                CatalogRateLimitStatus status = registerLiveCatalogRateLimit(
                                        categoryId,
                                        retryAfterMs,
                                        "get_live_streams",
                                        "http_429",
                                        effectiveRequestClass
                                );
                                if (effectiveRequestClass == RequestClass.INTERACTIVE) {
                                    MigrationFlags.log("LIVE_INTERACTIVE_HTTP_429 categoryId=" + safeCategoryIdForLog(categoryId)
                                            + " retryAfterMs=" + status.retryAfterMs
                                            + " rateLimitUntilMs=" + status.rateLimitUntilMs);
                                }
                                logRateLimitNoAllFallback(
                                        "LIVE",
                                        "blocked_dual_endpoint_no_category"
                                );
                                finishStreamSingleFlightError(sfKey, buildLiveCatalogDeferredError(
                                        status,
                                        categoryId,
                                        "get_live_streams",
                                        "http_429"
                                ));
                                return;
                            }
                            // Other HTTP errors on a filtered request retry once without
                            // category_id; the body is closed first because the fallback opens a
                            // new call and this response would otherwise stay open.
                            if (usingCategoryFilter && canTryDualFallback(categoryId)) {
                                logMigration("live fallback: HTTP " + response.code() + " no primário, tentando sem category_id");
                                try {
                                    ResponseBody body = response.body();
                                    if (body != null) body.close();
                                } catch (Exception ignored) {}
                                handoffStreamSingleFlightToFallback(sfKey, (fallbackCallback, fallbackPreviewCallback) ->
                                        getLiveChannels(null, fallbackCallback, effectiveRequestClass));
                                return;
                            }
                            Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar canais");
                            finishStreamSingleFlightError(sfKey, buildHttpError(response.code()));
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            finishStreamSingleFlightError(sfKey, "Resposta vazia do servidor");
                            return;
                        }

                        // Validar tamanho antes de processar
                        long contentLength = body.contentLength();
                        // A length of 0 means the server sent an explicit empty body and counts as
                        // success with no items; an unknown length (-1) is not caught here and
                        // goes on to streaming.
                        if (contentLength == 0) {
                            // CRÍTICO: Tratar resposta vazia como sucesso com lista vazia em vez de erro nulo
                            body.close();
                            Log.w("XtreamCodesService", "⚠️ Resposta de canais está vazia (0 bytes) - servidor pode estar bloqueando ou sem conteúdo");
                            finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                            return;
                        }
                        
                        if (!JsonValidator.validateContentLength(contentLength, "live_streams")) {
                            body.close();
                            finishStreamSingleFlightError(sfKey, "Lista de canais muito grande para este dispositivo");
                            return;
                        }

                        try {
                            List<ContentItem> items = new ArrayList<>();
                            InputStream inputStream = body.byteStream();
                            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                            JsonToken firstToken = reader.peek();
                            if (firstToken == JsonToken.END_DOCUMENT) {
                                reader.close();
                                body.close();
                                Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                                finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                                return;
                            }
                            // An object where an array is expected is treated as a server-side
                            // refusal; the reader is scanned for an auth reason and the call ends
                            // as an error either way, never as an empty success.
                            if (firstToken == JsonToken.BEGIN_OBJECT) {
                                String authReason = extractAuthInvalidReasonFromObjectReader(reader);
                                reader.close();
                                body.close();
                                if (authReason != null) {
                                    finishStreamSingleFlightError(sfKey, "AUTH_INVALID:" + authReason);
                                    return;
                                }
                                finishStreamSingleFlightError(sfKey, "Resposta JSON inesperada (objeto)");
                                return;
                            }

                            reader.beginArray();
                            int itemCount = 0;
                            boolean safetyLimitHit = false;

                            while (reader.hasNext()) {
                                // itemCount is an int, so this only triggers once the count
                                // reaches Integer.MAX_VALUE; the list itself would run out of
                                // memory long before in practice.
                                if (itemCount >= Integer.MAX_VALUE) {
                                    if (!shouldTruncateOnSafetyLimit()) {
                                    Log.e("XtreamCodesService", "❌ live_streams excedeu limite de itens (2147483647) - abortando");
                                    finishStreamSingleFlightError(sfKey,
                                                "Lista de canais muito grande (limite: 2147483647)");
                                    } else {
                                        Log.w("XtreamCodesService", "⚠️ live_streams atingiu limite de segurança (2147483647) - retornando lista parcial");
                                    }
                                    safetyLimitHit = true;
                                    break;
                                }
                                try {
                                    ContentItem item = parseChannelFromJsonReader(reader, categoryMap);
                                    if (item != null) {
                                        items.add(item);
                                        itemCount++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item individual de canal - ignorando: " + e.getMessage());
                                    // After a failed item the reader may sit inside or before that
                                    // element; skipValue tries to move past it so the loop can
                                    // continue, and its own failure is swallowed.
                                    try { reader.skipValue(); } catch (Exception ignored) {}
                                }
                            }

                            // The array is only closed when the loop ended on its own or when
                            // truncation is off; with truncation on after the limit, the rest of
                            // the array is left unread and endArray would fail on the remaining
                            // elements.
                            if (!safetyLimitHit || !shouldTruncateOnSafetyLimit()) {
                                reader.endArray();
                            }
                            reader.close();

                            // With the limit hit and truncation off, the error was already
                            // delivered inside the loop, so no success is sent; otherwise the
                            // parsed items are delivered, partial if truncated.
                            if (!safetyLimitHit || shouldTruncateOnSafetyLimit()) {
                                // Filtrar nulls
                                List<ContentItem> filteredItems = new ArrayList<>();
                                for (ContentItem item : items) {
                                    if (item != null) filteredItems.add(item);
                                }

                                if (effectiveRequestClass == RequestClass.INTERACTIVE) {
                                    MigrationFlags.log("LIVE_INTERACTIVE_HTTP_200 categoryId=" + safeCategoryIdForLog(categoryId)
                                            + " items=" + filteredItems.size());
                                }
                                if (safetyLimitHit && shouldTruncateOnSafetyLimit()) {
                                    logMigration("live_streams truncado por limite de segurança; itens=" + filteredItems.size());
                                }
                                maybeCompleteCatalogReleaseProbeSuccess("LIVE", "get_live_streams");
                                finishStreamSingleFlightSuccess(sfKey, filteredItems);
                            }

                        } catch (Exception e) {
                            if (usingCategoryFilter && canTryDualFallback(categoryId)) {
                                logMigration("live fallback: erro de parse no primário, tentando sem category_id");
                                // This handoff does not pass the request class, so the unfiltered
                                // retry from a parse error runs as BACKGROUND even when the
                                // original call was INTERACTIVE, unlike the other two fallbacks.
                                handoffStreamSingleFlightToFallback(sfKey, (fallbackCallback, fallbackPreviewCallback) ->
                                        getLiveChannels(null, fallbackCallback));
                                return;
                            }
                            Log.e("XtreamCodesService", "Erro ao processar canais", e);
                            finishStreamSingleFlightError(sfKey, "Erro ao processar canais: " + e.getMessage());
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
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento", new Exception(error));
                finishStreamSingleFlightError(sfKey, "Erro ao carregar categorias: " + error);
            }
        }, effectiveRequestClass);
    }

    public void getLiveChannelsLimited(int maxItems, XtreamCallback callback) {
        getLiveChannelsLimited(null, maxItems, callback);
    }

}
