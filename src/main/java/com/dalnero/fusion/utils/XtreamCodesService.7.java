package com.dalnero.fusion.utils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class XtreamCodesService {

    public static class Category {
        public String id;
        public String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);

        void onError(String error);
    }

    private interface CategoryHttpCallback {
        void onSuccess(List<Category> categories);

        void onError(String error);
    }

    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);

        void onError(String error);
    }
    public interface XtreamPreviewCallback {
        void onPreview(List<ContentItem> partialItems);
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

        public CatalogRateLimitStatus(
                String accountKey,
                String serverScope,
                boolean active,
                long retryAfterMs,
                long rateLimitUntilMs,
                int consecutiveRateLimits,
                String source,
                String reason
        ) {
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

    private volatile String password;
    private volatile String serverUrl;
    private volatile String username;

    private volatile List<Category> cachedMovieCategories = null;
    private volatile long cachedMovieCategoriesTs = 0L;
    private volatile Map<String, String> cachedMovieCategoryMap = null;

    private volatile String requestScopeKey = "default";

    private OkHttpClient okHttpClient;

    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private void logEpgSourceResult(String source, String streamId, String epgId, String targetId, int count, String status, String reason) {
        logInfo("XtreamCodesService",
                "EPG_SOURCE_RESULT source=" + source
                        + " target=" + maskEpgId(targetId)
                        + " streamId=" + maskEpgId(streamId)
                        + " epgId=" + maskEpgId(epgId)
                        + " status=" + status
                        + " count=" + count
                        + " reason=" + (reason != null ? reason : "none")
        );
    }

    private void logEpgSourceEmpty(String source, String streamId, String epgId, String targetId, String reason) {
        logInfo("XtreamCodesService",
                "EPG_SOURCE_EMPTY source=" + source
                        + " target=" + maskEpgId(targetId)
                        + " streamId=" + maskEpgId(streamId)
                        + " epgId=" + maskEpgId(epgId)
                        + " reason=" + reason
        );
    }

    private void logEpgFallbackAttempt(String source, String fallbackSource, String streamId, String epgId, String primaryTarget) {
        logInfo("XtreamCodesService",
                "EPG_SOURCE_FALLBACK_ATTEMPT from=" + source
                        + " to=" + fallbackSource
                        + " primaryTarget=" + maskEpgId(primaryTarget)
                        + " streamId=" + maskEpgId(streamId)
                        + " epgId=" + maskEpgId(epgId)
        );
    }

    private void logEpgFallbackResult(String source, String streamId, String epgId, String targetId, int count, String status) {
        logInfo("XtreamCodesService",
                "EPG_SOURCE_FALLBACK_RESULT source=" + source
                        + " target=" + maskEpgId(targetId)
                        + " streamId=" + maskEpgId(streamId)
                        + " epgId=" + maskEpgId(epgId)
                        + " status=" + status
                        + " count=" + count
        );
    }

    private void logEpgSourceNoSecondRoute(String source, String streamId, String epgId, String reason) {
        logInfo("XtreamCodesService",
                "EPG_SOURCE_NO_SECOND_ROUTE source=" + source
                        + " streamId=" + maskEpgId(streamId)
                        + " epgId=" + maskEpgId(epgId)
                        + " reason=" + reason
        );
    }

    public boolean hasEpgAvailable(String epgId, String streamId) {
        return (epgId != null && !epgId.trim().isEmpty()) || (streamId != null && !streamId.trim().isEmpty());
    }

    private long parseEpgDate(String dateStr) {
        // A null or empty input gives 0, and an input that is only whitespace falls through to
        // every pattern and ends at the current time.
        if (dateStr == null || dateStr.isEmpty()) {
            return 0;
        }
        
        // Numeric values below 10^10 are treated as seconds, otherwise as milliseconds
        try {
            long timestamp = Long.parseLong(dateStr.trim());
            // Values below 10^10 are taken as epoch seconds and scaled to milliseconds; for
            // example 1700000000 becomes 1700000000000. Anything 10^10 or above is taken as
            // already being milliseconds.
            return timestamp < 10000000000L ? timestamp * 1000L : timestamp;
        } catch (NumberFormatException e) {
        }
        
        String[] formats = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "dd/MM/yyyy HH:mm:ss",
            "MM/dd/yyyy HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd-MM-yyyy HH:mm:ss"
        };
        
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                // Patterns that carry no offset letter are read as UTC. Patterns containing Z or X
                // take the offset from the text, so they keep the default zone.
                if (!format.contains("Z") && !format.contains("X")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = sdf.parse(dateStr.trim());
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException e) {
                continue;
            }
        }
        
        Log.w("XtreamCodesService", "EPG: N\u00e3o foi poss\u00edvel fazer parse da data: " + dateStr + " - usando timestamp atual");
        // If no pattern matches, the current time is returned rather than 0. A caller therefore
        // cannot tell an unparseable date from a real "now".
        return System.currentTimeMillis();
    }

    private String decodeBase64IfNeeded(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        // Only text made entirely of Base64 alphabet characters is tried; anything with spaces,
        // dashes or accents is returned unchanged.
        if (!text.matches("^[A-Za-z0-9+/=]+$")) {
            return text;
        }
        
        if (text.length() % 4 != 0) {
            return text;
        }
        
        // Short padding-free strings such as "News" or "Sport123" fit the Base64 alphabet by
        // chance. They are kept as plain text so that real titles are not turned into garbage.
        if (text.length() <= 8 && !text.contains("=")) {
            return text;
        }
        
        try {
            byte[] decodedBytes = Base64.decode(text, Base64.DEFAULT);
            String decoded = new String(decodedBytes, "UTF-8");
            
            // The decoded result is accepted only if it contains at least one letter or digit;
            // otherwise the original text is returned.
            if (decoded.isEmpty() || !decoded.matches(".*[\\p{L}\\p{N}].*")) {
                return text;
            }
            
            // Reject decoded text containing control characters
            if (decoded.matches(".*[\\x00-\\x08\\x0E-\\x1F].*")) {
                return text;
            }
            
            return decoded;
        } catch (Exception e) {
            if (Log.isLoggable("XtreamCodesService", Log.DEBUG)) {
                logDebug("XtreamCodesService", "EPG: N\u00e3o foi poss\u00edvel decodificar Base64: " + text);
            }
            return text;
        }
    }

    public void getMovieCategories(XtreamCategoriesCallback callback) {
        if (maybeForceCategoryDebugError("get_vod_categories", callback)) return;

        final long nowTs = System.currentTimeMillis();
        List<Category> cached = cachedMovieCategories;
        // Cached categories are reused for 24 hours
        if (cached != null && !cached.isEmpty() && (nowTs - cachedMovieCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "MOVIE_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (nowTs - cachedMovieCategoriesTs));
            // Callers get a copy, so changes they make to the list cannot alter the shared cache.
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }

        final int gen = getScopeGeneration();
        final String sfKey = requestScopeKey + "|movie_categories";
        // If a request for the same scope key is already running, this callback joins it and no
        // new HTTP call is made.
        if (!beginCategorySingleFlight(sfKey, callback)) return;

        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_vod_categories";
        
        logDebug("XtreamLoad", "Request categorias MOVIE enviada (timeout=15000, retries=1)");

        requestCategoriesViaOkHttp(url, "MOVIES", new CategoryHttpCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                // A result that arrives after the scope generation has changed must not fill the
                // cache, because it belongs to the previous account or server.
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                // The list and the id-to-name map are stored as separate fields. A reader may
                // briefly see the new list with the old map, or the other way round.
                List<Category> list = new ArrayList<>(categories);
                cachedMovieCategories = list;
                cachedMovieCategoriesTs = System.currentTimeMillis();
                Map<String, String> map = new HashMap<>();
                for (Category c : list) {
                    map.put(c.id, c.name);
                }
                cachedMovieCategoryMap = map;
                logDebug("XtreamLoad", "MOVIE_CATEGORIES_CACHE_STORED size=" + list.size());
                finishCategorySingleFlightSuccess(sfKey, list);
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias de filmes", new Exception(error));
                // On error, an expired cache is still better than nothing. The error is passed on
                // only when no cached list exists at all.
                List<Category> cached = cachedMovieCategories;
                if (cached != null && !cached.isEmpty()) {
                    Log.w("XtreamCodesService", "\u26a0\ufe0f Movie categories: usando cache expirado (fallback) size=" + cached.size());
                    finishCategorySingleFlightSuccess(sfKey, new ArrayList<>(cached));
                    return;
                }
                finishCategorySingleFlightError(sfKey, error);
            }
        });
    }

    public void getMovies(String categoryId, XtreamCallback callback) {
        getMovies(categoryId, callback, null);
    }

    public void getMovies(String categoryId, XtreamCallback callback, XtreamPreviewCallback previewCallback) {
        // The startup block is checked before single-flight registration, so a blocked call never
        // joins or starts a shared request.
        if (shouldBlockFullLoadDuringStartup(categoryId)) {
            MigrationFlags.log("FULL_LOAD_BLOCKED reason=splash_phase action=get_vod_streams");
            if (callback != null) callback.onError("FULL_LOAD_BLOCKED reason=splash_phase");
            return;
        }
        if (maybeForceStreamDebugError("get_vod_streams", callback)) return;

        logInfo("XtreamLoad", "LOAD_MODE=FULL_LOAD action=get_vod_streams limit=NONE categoryId=" + (categoryId != null ? categoryId : "ALL"));

        final int gen = getScopeGeneration();
        final String sfKey = buildStreamSingleFlightKey("get_vod_streams", categoryId);
        if (!beginStreamSingleFlight(sfKey, callback, previewCallback)) return;

        // The rate-limit gate runs after single-flight registration, so every caller waiting on
        // this key receives the deferred error together.
        final CatalogRateLimitStatus gateVod = precheckCatalogRequest("MOVIES", "get_vod_streams", categoryId);
        if (gateVod.active) {
            finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(gateVod, "MOVIES", categoryId, "get_vod_streams", gateVod.reason));
            return;
        }
        markCatalogRequestStarted("MOVIES", "get_vod_streams", categoryId);

        // A cached category map avoids a second HTTP round trip. It is copied so that parsing
        // cannot change the cached map.
        Map<String, String> cachedCatMap = cachedMovieCategoryMap;
        if (cachedCatMap != null && !cachedCatMap.isEmpty()) {
            logDebug("XtreamLoad", "MOVIE_CATEGORY_MAP_FROM_CACHE size=" + cachedCatMap.size() + " \u2192 skip HTTP get_vod_categories");
            fetchMoviesWithCategoryMap(gen, sfKey, categoryId, new HashMap<>(cachedCatMap), previewCallback);
            return;
        }

        getMovieCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                // The category callback can run on another thread after an account switch, so the
                // generation is checked again before the stream request starts.
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                Map<String, String> categoryMap = new HashMap<>();
                for (Category cat : categories) {
                    categoryMap.put(cat.id, cat.name);
                }
                fetchMoviesWithCategoryMap(gen, sfKey, categoryId, categoryMap, previewCallback);
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento de filmes", new Exception(error));
                finishStreamSingleFlightError(sfKey, "Erro ao carregar categorias: " + error);
            }
        });
    }

    private void fetchMoviesWithCategoryMap(int gen, String sfKey, String categoryId, Map<String, String> categoryMap, XtreamPreviewCallback previewCallback) {
        final boolean hasCategory = categoryId != null && !categoryId.isEmpty();
        String url = buildActionUrl("get_vod_streams", categoryId, hasCategory);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "HTVIBO")
                .header("Accept", "*/*")
                .build();

        Call moviesCall = okHttpClient.newCall(request);
        // The call is tracked from before enqueue until either callback removes it, so that a
        // cancel can reach it while it is in flight.
        inFlightCalls.add(moviesCall);
        moviesCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                inFlightCalls.remove(moviesCall);
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                // With a category filter, a transport failure is retried once without category_id.
                // The single-flight waiters are handed over to that broader request.
                if (hasCategory && canTryDualFallback(categoryId)) {
                    logMigration("vod fallback: falha prim\u00e1ria com category_id, tentando sem category_id");
                    handoffStreamSingleFlightToFallback(sfKey, (cb, pcb) -> getMovies(null, cb, pcb));
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar filmes", e);
                finishStreamSingleFlightError(sfKey, "Erro ao buscar filmes: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                inFlightCalls.remove(moviesCall);
                if (!isGenerationValid(gen)) {
                    // The body of a stale response is closed to release the connection even though
                    // it is never read.
                    try {
                        ResponseBody rb = response.body();
                        if (rb != null) {
                            rb.close();
                        }
                    } catch (Exception ignored) {
                    }
                    finishStreamSingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                if (!response.isSuccessful()) {
                    // HTTP 429 is checked before the category fallback. A rate-limited server must
                    // not be hit again straight away with the broader request.
                    if (isRateLimitStatus(response.code())) {
                        CatalogRateLimitStatus disabled = registerGlobalCatalogRateLimit(
                                "MOVIES",
                                "get_vod_streams",
                                categoryId,
                                parseRetryAfterMsOrZero(response),
                                "http_429"
                        );
                        logRateLimitNoAllFallback("MOVIES", "blocked_dual_endpoint_no_category");
                        finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(disabled, "MOVIES", categoryId, "get_vod_streams", "http_429"));
                        return;
                    }
                    if (hasCategory && canTryDualFallback(categoryId)) {
                        logMigration("vod fallback: HTTP " + response.code() + " no prim\u00e1rio, tentando sem category_id");
                        try {
                            ResponseBody rb = response.body();
                            if (rb != null) rb.close();
                        } catch (Exception ignored) {}
                        handoffStreamSingleFlightToFallback(sfKey, (cb, pcb) -> getMovies(null, cb, pcb));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar filmes");
                    finishStreamSingleFlightError(sfKey, buildHttpError(response.code()));
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    finishStreamSingleFlightError(sfKey, "Resposta vazia do servidor");
                    return;
                }

                long contentLength = responseBody.contentLength();
                // An explicit length of 0 counts as an empty catalog and is reported as success.
                // An unknown length (-1) goes on to validation and parsing.
                if (contentLength == 0) {
                    responseBody.close();
                    Log.w("XtreamCodesService", "\u26a0\ufe0f Resposta de filmes est\u00e1 vazia (0 bytes) - servidor pode estar bloqueando ou sem conte\u00fado");
                    finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                    return;
                }

                String urlKey = "vod_streams";
                // Declared sizes that are too large are rejected before any parsing starts, so the
                // device never begins reading a body it cannot hold.
                if (!JsonValidator.validateContentLength(contentLength, urlKey)) {
                    responseBody.close();
                    finishStreamSingleFlightError(sfKey, "Lista de filmes muito grande para este dispositivo");
                    return;
                }

                try {
                    List<ContentItem> items = new ArrayList<>();
                    InputStream inputStream = responseBody.byteStream();
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                    JsonToken firstToken = reader.peek();
                    // A body with no JSON token at all is treated as an empty list, not as an
                    // error.
                    if (firstToken == JsonToken.END_DOCUMENT) {
                        reader.close();
                        responseBody.close();
                        Log.w("XtreamCodesService", "\u26a0\ufe0f JSON vazio - retornando lista vazia");
                        finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                        return;
                    }

                    // An object instead of an array usually carries an authentication error
                    if (firstToken == JsonToken.BEGIN_OBJECT) {
                        // A valid reason from the object is reported with the AUTH_INVALID: prefix
                        // so callers can tell a credential problem apart from a general error.
                        String authReason = extractAuthInvalidReasonFromObjectReader(reader);
                        reader.close();
                        responseBody.close();
                        if (authReason != null) {
                            finishStreamSingleFlightError(sfKey, "AUTH_INVALID:" + authReason);
                            return;
                        }
                        finishStreamSingleFlightError(sfKey, "Resposta JSON inesperada (objeto)");
                        return;
                    }

                    reader.beginArray();
                    int itemCount = 0;
                    boolean previewEmitted = false;
                    while (reader.hasNext()) {

                        // This guard stops itemCount from overflowing. It ends the loop after the
                        // single-flight has already been finished with an error, and the endArray
                        // below may then throw.
                        if (itemCount >= Integer.MAX_VALUE) {
                            Log.e("XtreamCodesService", "\u274c vod_streams excedeu limite de itens (2147483647) - abortando");
                            finishStreamSingleFlightError(sfKey, "Lista de filmes muito grande (limite: 2147483647)");
                            break;
                        }

                        try {
                            ContentItem item = parseMovieFromJsonReader(reader, categoryMap);
                            if (item != null) {
                                items.add(item);
                                itemCount++;
                                
                                // Emit a one-time partial list once 30 items are parsed
                                if (!previewEmitted && previewCallback != null && itemCount >= 30) {
                                    previewEmitted = true;
                                    try {
                                        dispatchStreamPreview(sfKey, new ArrayList<>(items));
                                    } catch (Exception e) {
                                        Log.w("XtreamCodesService", "Erro ao emitir preview de filmes", e);
                                    }
                                }
                            }
                        } catch (Exception itemError) {
                            // A single bad entry is skipped so that one malformed movie does not
                            // discard the whole catalog. The skip itself may fail if the reader is
                            // in the middle of a value.
                            Log.w("XtreamCodesService", "Erro ao processar item individual de filme - ignorando: " + itemError.getMessage());
                            try {
                                reader.skipValue();
                            } catch (Exception skipError) {
                            }
                        }
                    }
                    reader.endArray();
                    reader.close();

                    List<ContentItem> filtered = new ArrayList<>();
                    // Null items are never added above, so this pass keeps every item. It only
                    // produces a new list.
                    for (ContentItem item : items) {
                        if (item != null) filtered.add(item);
                    }
                    maybeCompleteCatalogReleaseProbeSuccess("MOVIES", "get_vod_streams");
                    finishStreamSingleFlightSuccess(sfKey, filtered);
                } catch (Exception e) {
                    // A parse failure on a filtered request also switches to the unfiltered
                    // request, the same as a transport or HTTP failure.
                    if (hasCategory && canTryDualFallback(categoryId)) {
                        logMigration("vod fallback: erro de parse no prim\u00e1rio, tentando sem category_id");
                        handoffStreamSingleFlightToFallback(sfKey, (cb, pcb) -> getMovies(null, cb, pcb));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro ao processar filmes", e);
                    finishStreamSingleFlightError(sfKey, "Erro ao processar filmes: " + e.getMessage());
                } finally {
                    // The body is closed in finally on every parse path, including early returns.
                    // Any earlier close calls make this one a repeat.
                    responseBody.close();
                }
            }
        });
    }

}
