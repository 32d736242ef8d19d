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

public class XtreamCodesService {
    private static final Set<String> unmappedCategoryIdsLogged = new HashSet<>();
    private volatile String password;
    private volatile String serverUrl;
    private volatile String username;

    private volatile Call currentEpgCall; // Chamada EPG atual para cancelamento
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<Call, Boolean>());
    private final Object epgCallLock = new Object(); // Lock para sincronizar a troca da chamada EPG atual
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

    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }

    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    public static class Category {
        public String id;
        public String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public interface EpgCallback {
        void onSuccess(List<EpgEntry> epgEntries);
        void onError(String error);
    }

    private interface EpgFallbackAction {
        void run();
    }

    public void getLiveChannelsLimited(String categoryId, int maxItems, XtreamCallback callback) {
        // The generation is captured now so every async callback below can tell whether the
        // account or server changed while the request was in flight; stale results are reported as
        // cancelled instead of delivered.
        int gen = getScopeGeneration();
        String sfKey = buildStreamSingleFlightKey("get_live_streams_limited", categoryId);
        // Returns false when an identical request is already running for this key, so the caller
        // is attached to it and no second HTTP call is made.
        if (!beginStreamSingleFlight(sfKey, callback, null)) {
            return;
        }
        CatalogRateLimitStatus status = precheckCatalogRequest(
            "LIVE",
            "get_live_streams_limited",
            categoryId
        );
        // While a rate limit is active for this scope, no HTTP request is sent; the caller gets a
        // deferred error carrying the retry information.
        if (status.active) {
            logLiveCatalogRateLimitActive(status, categoryId, "get_live_streams_limited", "pre_http_guard");
            finishStreamSingleFlightError(
                sfKey,
                buildCatalogDeferredError(status, "LIVE", categoryId, "get_live_streams_limited", status.reason)
            );
            return;
        }
        markCatalogRequestStarted("LIVE", "get_live_streams_limited", categoryId);
        String forcedError = consumeForcedStreamDebugError("get_live_streams_limited");
        if (forcedError != null) {
            finishStreamSingleFlightError(sfKey, forcedError);
            return;
        }
        // Negative limits become 0, and 0 means no friendly limit: every item up to the safety cap
        // is parsed.
        int safeLimit = Math.max(0, maxItems);
        // Categories are loaded first so each channel's category_id can be turned into a readable
        // group name while parsing.
        getLiveCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                // Criar mapa de ID -> Nome da categoria
                Map<String, String> categoryMap = new HashMap<>();
                for (Category category : categories) {
                    categoryMap.put(category.id, category.name);
                }

                String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password +
                        "&action=get_live_streams";

                if (categoryId != null && !categoryId.isEmpty()) {
                    url += "&category_id=" + categoryId;
                }

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .header("User-Agent", "HTVIBO")
                        .header("Accept", "*/*")
                        .build();

                Call liveCall = okHttpClient.newCall(request);
                // Tracked so pending calls can be found and cancelled elsewhere; it must be
                // removed first thing in both callbacks or the set grows with finished calls.
                inFlightCalls.add(liveCall);
                liveCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        inFlightCalls.remove(liveCall);
                        if (!isGenerationValid(gen)) {
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        Log.e("XtreamCodesService", "Erro ao buscar canais (limitado)", e);
                        finishStreamSingleFlightError(sfKey, "Erro ao buscar canais: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        inFlightCalls.remove(liveCall);
                        if (!isGenerationValid(gen)) {
                            // The body is closed even when the result is discarded, otherwise the
                            // connection is not released back to OkHttp.
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // A rate-limit status is registered with its Retry-After delay so
                            // later requests hit the pre-HTTP guard instead of calling the server
                            // again.
                            if (isRateLimitStatus(response.code())) {
                                long retryAfterMs = parseRetryAfterMsOrZero(response);
                                CatalogRateLimitStatus rateLimitStatus = registerLiveCatalogRateLimit(
                                    categoryId,
                                    retryAfterMs,
                                    "get_live_streams_limited",
                                    "http_429"
                                );
                                // The scope of a limited request is kept as is; there is no retry
                                // against the full catalog after a rate limit.
                                logRateLimitNoAllFallback("LIVE", "limited_request_preserve_scope");
                                finishStreamSingleFlightError(
                                    sfKey,
                                    buildLiveCatalogDeferredError(
                                        rateLimitStatus,
                                        categoryId,
                                        "get_live_streams_limited",
                                        "http_429"
                                    )
                                );
                                return;
                            }
                            Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar canais (limitado)");
                            finishStreamSingleFlightError(sfKey, buildHttpError(response.code()));
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            finishStreamSingleFlightError(sfKey, "Resposta vazia do servidor");
                            return;
                        }

                        // contentLength is -1 when unknown, so only an explicit zero
                        // short-circuits here; -1 goes on to the size check and parsing.
                        long contentLength = body.contentLength();
                        if (contentLength == 0) {
                            body.close();
                            finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                            return;
                        }

                        if (!JsonValidator.validateContentLength(contentLength, "live_streams")) {
                            body.close();
                            finishStreamSingleFlightError(sfKey, "Lista de canais muito grande para este dispositivo");
                            return;
                        }

                        try {
                            List<ContentItem> channels = new ArrayList<>();
                            InputStream inputStream = body.byteStream();
                            // Parse incremental: lê apenas os primeiros N itens, e encerra o stream cedo
                            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                            // An empty body yields an empty list, not an error; a JSON object
                            // instead of an array is taken as an auth or server error payload, so
                            // it must be checked before beginArray.
                            JsonToken firstToken = reader.peek();
                            if (firstToken == JsonToken.END_DOCUMENT) {
                                reader.close();
                                body.close();
                                finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                                return;
                            }
                            if (firstToken == JsonToken.BEGIN_OBJECT) {
                                String authReason = extractAuthInvalidReasonFromObjectReader(reader);
                                reader.close();
                                body.close();
                                if (authReason != null) {
                                    finishStreamSingleFlightError(sfKey, "AUTH_INVALID:" + authReason);
                                } else {
                                    finishStreamSingleFlightError(sfKey, "Resposta JSON inesperada (objeto)");
                                }
                                return;
                            }

                            reader.beginArray();

                            int loaded = 0;
                            boolean stoppedEarly = false;
                            while (reader.hasNext()) {
                                // Sempre verificar limite de segurança hard cap para evitar OOM
                                if (loaded >= Integer.MAX_VALUE) {
                                    if (!shouldTruncateOnSafetyLimit()) {
                                        finishStreamSingleFlightError(sfKey, "Lista de canais muito grande (limite: " + Integer.MAX_VALUE + ")");
                                    } else {
                                        Log.w("XtreamCodesService", "⚠️ getLiveChannelsLimited atingiu limite de segurança (" + Integer.MAX_VALUE + ") - retornando parcial");
                                    }
                                    stoppedEarly = true;
                                    break;
                                }
                                // Se houver limite amigável, respeitar e parar cedo
                                if (safeLimit > 0 && loaded >= safeLimit) {
                                    stoppedEarly = true;
                                    break;
                                }
                                try {
                                    ContentItem item = parseChannelFromJsonReader(reader, categoryMap);
                                    if (item != null) {
                                        channels.add(item);
                                        loaded++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item de canal (limitado) - ignorando: " + e.getMessage());
                                    try {
                                        reader.skipValue();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // Se não paramos cedo pelo limite, fechar array normalmente
                            if (!stoppedEarly) {
                                reader.endArray();
                            }
                            reader.close();
                            
                            // Limite de segurança sem truncamento: o erro já foi reportado acima
                            if (stoppedEarly && !shouldTruncateOnSafetyLimit() && loaded >= Integer.MAX_VALUE) {
                                return;
                            }
                            
                            // Filtrar itens null
                            List<ContentItem> validChannels = new ArrayList<>();
                            for (ContentItem item : channels) {
                                if (item != null) {
                                    validChannels.add(item);
                                }
                            }
                            if (stoppedEarly && shouldTruncateOnSafetyLimit() && loaded >= Integer.MAX_VALUE) {
                                logMigration("live_streams limitado truncado por limite de segurança; itens=" + validChannels.size());
                            }
                            maybeCompleteCatalogReleaseProbeSuccess("LIVE", "get_live_streams_limited");
                            finishStreamSingleFlightSuccess(sfKey, validChannels);
                        } catch (Exception e) {
                            Log.e("XtreamCodesService", "Erro ao processar canais (limitado)", e);
                            finishStreamSingleFlightError(sfKey, "Erro ao processar canais: " + e.getMessage());
                        } finally {
                            // Garantir que o body seja fechado mesmo se return for executado antes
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
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento de canais (limitado)", new Exception(error));
                finishStreamSingleFlightError(sfKey, "Erro ao carregar categorias: " + error);
            }
        });
    }

    /**
     * Returns null when stream_id or name is missing or blank, so callers must drop null results;
     * unknown fields are skipped to keep the reader aligned.
     */
    private ContentItem parseChannelFromJsonReader(JsonReader reader, Map<String, String> categoryMap) throws IOException {
        ContentItem channel = new ContentItem();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "stream_id":
                    String streamId = readIdAsStringOrEmpty(reader);
                    channel.setId(streamId);
                    break;
                case "name":
                    String channelName = readStringOrEmpty(reader);
                    channel.setTitle(channelName);
                    break;
                case "category_id":
                    String categoryIdStr = readStringOrEmpty(reader);
                    String categoryName = categoryMap.get(categoryIdStr);
                    if (categoryName != null && !categoryName.trim().isEmpty()) {
                        channel.setGroup(categoryName.trim());
                    } else {
                        // The static set logs each unmapped id once per process, shared by all
                        // instances.
                        if (!unmappedCategoryIdsLogged.contains(categoryIdStr)) {
                            Log.w("XtreamCodesService", "⚠️ Categoria ID " + categoryIdStr + " não encontrada no mapa (live), mantendo fallback local");
                            unmappedCategoryIdsLogged.add(categoryIdStr);
                        }
                        // With no mapped name the raw category id becomes the group, or "Geral"
                        // when the id is blank.
                        String fallbackGroup = categoryIdStr != null && !categoryIdStr.trim().isEmpty()
                            ? categoryIdStr.trim()
                            : "Geral";
                        channel.setGroup(fallbackGroup);
                    }
                    break;
                case "stream_icon":
                    String logo = readStringOrEmpty(reader);
                    logo = ImageUrlValidator.normalizeImageUrl(logo);
                    channel.setLogo(logo);
                    // Poster fields are only set for a URL that passes validation; the logo is
                    // stored either way.
                    if (isValidImageUrl(logo)) {
                        channel.setServerPosterUrl(logo);
                        channel.setPosterUrl(logo);
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        if (channel.getId() == null || channel.getId().trim().isEmpty() || channel.getTitle() == null || channel.getTitle().trim().isEmpty()) {
            return null;
        }
        // Live URL is server/user/password/streamId; a trailing .mp4, .ts or .m3u8 on the id is
        // stripped, e.g. "123.ts" gives ".../123".
        String url = serverUrl + "/" + username + "/" + password + "/" + channel.getId().trim();
        if (url.endsWith(".mp4") || url.endsWith(".ts") || url.endsWith(".m3u8")) {
            url = url.replaceAll("\\.(mp4|ts|m3u8)$", "");
        }
        channel.setUrl(url);
        channel.setType("channel");
        return channel;
    }

    public void getEpgForChannel(String streamId, String epgId, int limit, EpgCallback callback) {
        if (serverUrl == null || username == null || password == null) {
            Log.e("XtreamCodesService", "EPG: Credenciais insuficientes");
            callback.onError("Credenciais insuficientes para buscar EPG");
            return;
        }

        String normalizedStreamId = sanitizeEpgIdentifier(streamId);
        String normalizedEpgId = sanitizeEpgIdentifier(epgId);
        if (normalizedStreamId == null && normalizedEpgId == null) {
            Log.e("XtreamCodesService", "EPG: ID inválido (streamId=" + streamId + ", epgId=" + epgId + ")");
            callback.onError("ID do canal inválido");
            return;
        }

        // A limit of 0 or below falls back to 12 entries.
        int safeLimit = limit > 0 ? limit : 12;
        String primarySource;
        String primaryId;
        // stream_id is tried first; epg_id is only primary when no stream_id is present.
        if (normalizedStreamId != null) {
            primarySource = "short_stream_id";
            primaryId = normalizedStreamId;
        } else {
            primarySource = "short_epg_id_primary";
            primaryId = normalizedEpgId;
        }

        final String sourceStreamId = normalizedStreamId;
        final String sourceEpgId = normalizedEpgId;
        final String sourcePrimaryId = primaryId;
        final String sourceName = primarySource;
        final int sourceLimit = safeLimit;
        // Rota alternativa pelo epg_id só quando ele difere do stream_id
        final String compatTarget = (sourceStreamId != null && sourceEpgId != null && !sourceStreamId.equals(sourceEpgId))
            ? sourceEpgId
            : null;

        // The fallback runs only after the primary route returns no entries, and carries no
        // fallback of its own, so at most two requests are made.
        EpgFallbackAction fallbackAction = compatTarget != null
            ? () -> requestShortEpg(sourceStreamId, sourceEpgId, sourceLimit, "short_epg_id_compat", compatTarget, null, callback)
            : null;

        requestShortEpg(sourceStreamId, sourceEpgId, sourceLimit, sourceName, sourcePrimaryId, fallbackAction, callback);
    }

    private void requestShortEpg(String streamId,
                                 String epgId,
                                 int limit,
                                 String source,
                                 String targetId,
                                 EpgFallbackAction fallbackAction,
                                 EpgCallback callback) {
        // A missing target is reported as an empty EPG, not an error.
        if (targetId == null || targetId.isEmpty()) {
            logEpgSourceNoSecondRoute(source, streamId, epgId, "missing_target_id");
            callback.onSuccess(new ArrayList<>());
            return;
        }

        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password +
                "&action=get_short_epg&stream_id=" + targetId + "&limit=" + limit;
        logEpgSourceRequest(source, streamId, epgId, targetId, limit);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "HTVIBO")
                .header("Accept", "*/*")
                .build();

        // Only one EPG request runs at a time: starting a new one cancels the previous, so a slow
        // older response cannot overwrite a newer channel's EPG.
        synchronized (epgCallLock) {
            if (currentEpgCall != null && !currentEpgCall.isCanceled()) {
                currentEpgCall.cancel();
            }
            currentEpgCall = okHttpClient.newCall(request);
        }

        // currentEpgCall is read outside the lock, so a concurrent request may replace it between
        // assignment and enqueue.
        currentEpgCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelled calls end silently; the callback is never invoked for a request
                // superseded by a newer one.
                if (call.isCanceled()) {
                    if (Log.isLoggable("XtreamCodesService", Log.DEBUG)) {
                        logDebug("XtreamCodesService", "EPG: requisição cancelada para id=" + maskEpgId(targetId));
                    }
                    return;
                }
                logEpgSourceResult(source, streamId, epgId, targetId, 0, "error", e.getClass().getSimpleName());
                callback.onError("Erro ao buscar EPG: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = null;
                try {
                    body = response.body();
                    if (!response.isSuccessful()) {
                        logEpgSourceResult(source, streamId, epgId, targetId, 0, "http_" + response.code(), null);
                        callback.onError("Erro ao buscar EPG: HTTP " + response.code());
                        return;
                    }

                    List<EpgEntry> epgEntries = body != null
                            ? parseEpgStream(body, limit)
                            : new ArrayList<>();
                    int count = epgEntries != null ? epgEntries.size() : 0;

                    if (count > 0) {
                        logEpgSourceResult(source, streamId, epgId, targetId, count, "success", null);
                        if ("short_epg_id_compat".equals(source)) {
                            logEpgFallbackResult(source, streamId, epgId, targetId, count, "success");
                        }
                        callback.onSuccess(epgEntries);
                        return;
                    }

                    // Zero entries triggers the fallback route if one exists; the callback is then
                    // left to that route and not called here.
                    logEpgSourceEmpty(source, streamId, epgId, targetId, "raw_empty");
                    if (fallbackAction != null) {
                        logEpgFallbackAttempt(source, "short_epg_id_compat", streamId, epgId, targetId);
                        fallbackAction.run();
                        return;
                    }

                    if ("short_epg_id_compat".equals(source)) {
                        logEpgFallbackResult(source, streamId, epgId, targetId, 0, "empty");
                    } else {
                        logEpgSourceNoSecondRoute(source, streamId, epgId,
                                epgId == null ? "epg_id_missing" : "no_alternate_identifier");
                    }
                    callback.onSuccess(new ArrayList<>());
                } catch (Exception e) {
                    logEpgSourceResult(source, streamId, epgId, targetId, 0, "parse_error", e.getClass().getSimpleName());
                    callback.onError("Erro ao processar EPG: " + e.getMessage());
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            }
        });
    }

    /**
     * Trims the id; null or blank becomes null so callers need one check for "absent".
     */
    private String sanitizeEpgIdentifier(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Only the last four characters are logged, e.g. "123456" gives "***3456"; ids of four
     * characters or fewer are logged whole.
     */
    private String maskEpgId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return "none";
        }
        String trimmed = id.trim();
        if (trimmed.length() <= 4) {
            return trimmed;
        }
        return "***" + trimmed.substring(trimmed.length() - 4);
    }

    private void logEpgSourceRequest(String source, String streamId, String epgId, String targetId, int limit) {
        logInfo("XtreamCodesService", "EPG_SOURCE_REQUEST source=" + source
                + " target=" + maskEpgId(targetId)
                + " streamId=" + maskEpgId(streamId)
                + " epgId=" + maskEpgId(epgId)
                + " limit=" + limit);
    }

}
