package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class XtreamCodesService {
    private static final Set<String> unmappedCategoryIdsLogged = new HashSet<>();
    private volatile String serverUrl;
    private volatile String username;
    private volatile String password;
    private OkHttpClient okHttpClient;
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private Context context;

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

    public void getMoviesLimited(int maxItems, XtreamCallback callback) {
        getMoviesLimited(null, maxItems, callback); // ✅ Sem categoria
    }

    public void getMoviesLimited(String categoryId, int maxItems, XtreamCallback callback) {
        // The generation is captured before any async step. Each callback compares against it so
        // results from an old account or server are reported as cancelled instead of being
        // delivered.
        final int generation = getScopeGeneration();
        final String singleFlightKey = buildStreamSingleFlightKey("get_vod_streams_limited", categoryId);
        // Returns false when this key is already being fetched. The caller then just returns and
        // does not start a second request.
        if (!beginStreamSingleFlight(singleFlightKey, callback, null)) {
            return;
        }
        // While a global catalog rate limit is active, no request is sent and the caller gets a
        // deferred error built from the current status.
        CatalogRateLimitStatus rlStatus = precheckCatalogRequest("MOVIES", "get_vod_streams_limited", categoryId);
        if (rlStatus.active) {
            String deferred = buildCatalogDeferredError(rlStatus, "MOVIES", categoryId, "get_vod_streams_limited", rlStatus.reason);
            finishStreamSingleFlightError(singleFlightKey, deferred);
            return;
        }
        markCatalogRequestStarted("MOVIES", "get_vod_streams_limited", categoryId);
        String forcedMoviesError = consumeForcedStreamDebugError("get_vod_streams_limited");
        if (forcedMoviesError != null) {
            finishStreamSingleFlightError(singleFlightKey, forcedMoviesError);
            return;
        }
        // Negative limits are clamped to 0, and 0 means no limit.
        int safeLimit = Math.max(0, maxItems); // 0 = ilimitado
        logInfo("XtreamLoad", "LOAD_MODE=PRELOAD_MIN action=get_vod_streams limit=" + safeLimit + " categoryId=" + (categoryId != null ? categoryId : "ALL"));
        // Categories are loaded first so that each movie's category_id can be turned into a group
        // name while it is parsed.
        getMovieCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(generation)) {
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                // ✅ Mapa de categorias
                Map<String, String> categoryMap = new HashMap<>();
                for (Category category : categories) {
                    categoryMap.put(category.id, category.name);
                }

                // ✅ CONSTRÓI URL (com category_id se fornecido)
                String moviesUrl = serverUrl + "/player_api.php?username=" + username +
                        "&password=" + password + "&action=get_vod_streams";

                // ✅ FILTRA PELA CATEGORIA SE FORNECIDA
                if (categoryId != null && !categoryId.isEmpty()) {
                    moviesUrl += "&category_id=" + categoryId;
                }

                Request request = new Request.Builder()
                        .url(moviesUrl)
                        .get()
                        .header("User-Agent", "HTVIBO")
                        .header("Accept", "*/*")
                        .build();

                Call moviesCall = okHttpClient.newCall(request);
                // The call is tracked while it runs and removed on both failure and response, so
                // the set only ever holds calls that are still pending.
                inFlightCalls.add(moviesCall);
                moviesCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        inFlightCalls.remove(moviesCall);
                        if (!isGenerationValid(generation)) {
                            finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        Log.e("XtreamCodesService", "Erro ao buscar filmes (limitado)", e);
                        finishStreamSingleFlightError(singleFlightKey, "Erro ao buscar filmes: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        inFlightCalls.remove(moviesCall);
                        if (!isGenerationValid(generation)) {
                            // The body is closed even on the cancelled path so the connection is
                            // not left open.
                            try { final ResponseBody b = response.body(); if (b != null) b.close(); } catch (Exception ignored) {}
                            finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // A rate-limit status records a global limit using the server's retry
                            // delay, or 0 when it sends none. The scoped request is not retried as
                            // an unfiltered request.
                            if (isRateLimitStatus(response.code())) {
                                CatalogRateLimitStatus rateStatus = registerGlobalCatalogRateLimit(
                                        "MOVIES",
                                        "get_vod_streams_limited",
                                        categoryId,
                                        parseRetryAfterMsOrZero(response),
                                        "http_429"
                                );
                                logRateLimitNoAllFallback("MOVIES", "limited_request_preserve_scope");
                                finishStreamSingleFlightError(singleFlightKey, buildCatalogDeferredError(rateStatus, "MOVIES", categoryId, "get_vod_streams_limited", "http_429"));
                                return;
                            }
                            Log.e("XtreamCodesService", "Erro HTTP " + response.code() + " ao buscar filmes (limitado)");
                            finishStreamSingleFlightError(singleFlightKey, buildHttpError(response.code()));
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            finishStreamSingleFlightError(singleFlightKey, "Resposta vazia do servidor");
                            return;
                        }

                        long contentLength = body.contentLength();

                        // A declared length of 0 counts as a valid empty catalog, not an error. An
                        // unknown length (-1) falls through to the size check and to parsing.
                        if (contentLength == 0) {
                            body.close();
                            Log.w("XtreamCodesService", "⚠️ Resposta de filmes está vazia (0 bytes)");
                            finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                            return;
                        }

                        // The size limit is checked before any parsing, so a payload that is too
                        // big is rejected without being read.
                        if (!JsonValidator.validateContentLength(contentLength, "vod_streams")) {
                            body.close();
                            finishStreamSingleFlightError(singleFlightKey, "Lista de filmes muito grande para este dispositivo");
                            return;
                        }

                        try {
                            List<ContentItem> movies = new ArrayList<>();

                            InputStream stream = body.byteStream();
                            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

                            JsonToken firstToken = reader.peek();

                            if (firstToken == JsonToken.END_DOCUMENT) {
                                reader.close();
                                body.close();
                                Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                                finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                                return;
                            }

                            // A top-level object instead of an array is always an error. It is
                            // reported as AUTH_INVALID when the object carries an auth failure
                            // reason.
                            if (firstToken == JsonToken.BEGIN_OBJECT) {
                                String authInvalidReason = extractAuthInvalidReasonFromObjectReader(reader);
                                reader.close();
                                body.close();
                                if (authInvalidReason != null) {
                                    finishStreamSingleFlightError(singleFlightKey, "AUTH_INVALID:" + authInvalidReason);
                                    return;
                                }
                                finishStreamSingleFlightError(singleFlightKey, "Resposta JSON inesperada (objeto)");
                                return;
                            }

                            reader.beginArray();

                            int count = 0;
                            boolean limitReached = false;
                            while (reader.hasNext()) {
                                if (count >= Integer.MAX_VALUE) {
                                    Log.e("XtreamCodesService", "❌ vod_streams excedeu limite de itens (" + Integer.MAX_VALUE + ") - abortando");
                                    limitReached = true;
                                    finishStreamSingleFlightError(singleFlightKey, "Lista de filmes muito grande (limite: " + Integer.MAX_VALUE + ")");
                                    break;
                                }
                                // Only movies that were actually added count toward the limit.
                                // Items that were invalid or skipped do not use it up.
                                if (safeLimit > 0 && count >= safeLimit) {
                                    logDebug("XtreamCodesService", "✅ Limite de filmes atingido (" + safeLimit + ") - encerrando parsing");
                                    limitReached = true;
                                    break;
                                }
                                try {
                                    ContentItem movie = parseMovieFromJsonReader(reader, categoryMap);
                                    if (movie != null) {
                                        movies.add(movie);
                                        count++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item de filme (limitado) - ignorando: " + e.getMessage());
                                    // This tries to move past a bad item so the rest of the array
                                    // can still be read. If the reader cannot recover, the outer
                                    // catch reports the whole list as failed.
                                    try { reader.skipValue(); } catch (Exception ignored) {}
                                }
                            }
                            // After stopping early at the limit the array is not closed, because
                            // elements remain unread. The reader and body are closed anyway.
                            if (!limitReached) {
                                reader.endArray();
                            }
                            reader.close();
                            if (limitReached && count >= Integer.MAX_VALUE) {
                                return;
                            }

                            // ✅ FILTRA NULLs
                            List<ContentItem> filtered = new ArrayList<>();
                            for (ContentItem movie : movies) {
                                if (movie != null) {
                                    filtered.add(movie);
                                }
                            }

                            // This runs only after a fully successful parse, before the result is
                            // delivered.
                            maybeCompleteCatalogReleaseProbeSuccess("MOVIES", "get_vod_streams_limited");
                            finishStreamSingleFlightSuccess(singleFlightKey, filtered);
                        } catch (Exception e) {
                            Log.e("XtreamCodesService", "Erro ao processar filmes (limitado)", e);
                            finishStreamSingleFlightError(singleFlightKey, "Erro ao processar filmes: " + e.getMessage());
                        } finally {
                            // The body is closed on every path through the try, including the
                            // early returns inside it.
                            body.close();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (!isGenerationValid(generation)) {
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                Log.e("XtreamCodesService", "Erro ao buscar categorias para mapeamento de filmes (limitado)", new Exception(error));
                finishStreamSingleFlightError(singleFlightKey, "Erro ao carregar categorias: " + error);
            }
        });
    }

    private List<EpgEntry> parseEpgStream(ResponseBody body, int maxItems) throws IOException {
        // The starting capacity is at most 12 whatever maxItems is; the list still grows past
        // that.
        List<EpgEntry> list = new ArrayList<>(Math.min(maxItems, 12));
        // Server-adjusted time is used when a context is available, so the 36-hour window follows
        // the server clock rather than the device clock.
        long now = context != null ? ServerTimeUtils.nowMs(context) : System.currentTimeMillis();
        long maxTs = now + TimeUnit.HOURS.toMillis(36L);

        try (JsonReader reader = new JsonReader(
                new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
        )) {
            // Lenient mode lets slightly malformed EPG payloads parse instead of failing the whole
            // request.
            reader.setLenient(true);
            JsonToken token = reader.peek();

            if (token == JsonToken.BEGIN_ARRAY) {
                parseEpgArray(reader, maxItems, list, now, maxTs);
            } else if (token == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken valueToken = reader.peek();
                    // Listings are accepted under any of three keys, matched without regard to
                    // case, and only when the value is an array. Every other member is skipped. If
                    // more than one key is present, their entries are appended to the same list up
                    // to maxItems.
                    if (("epg_listings".equalsIgnoreCase(name)
                            || "epg".equalsIgnoreCase(name)
                            || "data".equalsIgnoreCase(name))
                            && valueToken == JsonToken.BEGIN_ARRAY) {
                        parseEpgArray(reader, maxItems, list, now, maxTs);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
        }

        return list;
    }

    private void parseEpgArray(JsonReader reader, int maxItems, List<EpgEntry> out,
                              long now, long maxTs) throws IOException {
        reader.beginArray();
        // A maxItems of 0 or less means no cap on the number of entries.
        int safeMax = maxItems > 0 ? maxItems : Integer.MAX_VALUE;
        // Once safeMax is reached the loop stops with items still unread. endArray then meets
        // those remaining elements instead of the closing bracket.
        while (reader.hasNext() && out.size() < safeMax) {
            EpgEntry entry = parseSingleEpg(reader);
            if (entry == null) continue;
            // Only programmes still running, or starting within 36 hours of now, are kept. An
            // entry that ends exactly at now is dropped. Entries skipped here do not count toward
            // safeMax.
            if (entry.endTimestamp <= now) continue;
            if (entry.startTimestamp > maxTs) continue;
            out.add(entry);
        }
        reader.endArray();
    }

    private EpgEntry parseSingleEpg(JsonReader reader) throws IOException {
        String title = "";
        String description = "";
        long begin = 0;
        long start = 0;
        long end = 0;
        long stop = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "title":
                case "name": {
                    String raw = readStringOrEmpty(reader);
                    title = decodeBase64IfNeeded(raw);
                    break;
                }
                case "description":
                case "desc":
                case "plot": {
                    String raw = readStringOrEmpty(reader);
                    description = decodeBase64IfNeeded(raw);
                    break;
                }
                case "start_timestamp": {
                    long ts = safeReadLong(reader);
                    if (ts > 0) {
                        // Timestamps at or below 100000000000 are taken as seconds and scaled to
                        // milliseconds; larger ones are kept as milliseconds. For example,
                        // 1700000000 becomes 1700000000000, while 1700000000000 stays as it is.
                        start = ts <= 100000000000L ? ts * 1000L : ts;
                    }
                    break;
                }
                case "stop_timestamp": {
                    long ts = safeReadLong(reader);
                    if (ts > 0) {
                        stop = ts <= 100000000000L ? ts * 1000L : ts;
                    }
                    break;
                }
                case "begin":
                case "start": {
                    String raw = readStringOrEmpty(reader);
                    long ts = parseEpgDate(raw);
                    // When the text is not a date that parseEpgDate accepts, it is read as whole
                    // seconds and scaled to milliseconds. Text that fails both ways leaves begin
                    // at 0.
                    if (ts <= 0) ts = parseLongFallback(raw) * 1000L;
                    if (ts > 0) begin = ts;
                    break;
                }
                case "end": {
                    String raw = readStringOrEmpty(reader);
                    long ts = parseEpgDate(raw);
                    if (ts <= 0) ts = parseLongFallback(raw) * 1000L;
                    if (ts > 0) end = ts;
                    break;
                }
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // The numeric start_timestamp and stop_timestamp values win. The parsed begin, start and
        // end strings are used only when the numeric field was missing, zero or negative.
        if (start <= 0) start = begin;
        if (stop <= 0) stop = end;
        // An entry with neither a start nor a stop time is dropped. One with just one of the two
        // is kept, with the other left at 0.
        if (start == 0 && stop == 0) return null;

        EpgEntry entry = new EpgEntry();
        entry.title = title.isEmpty() ? "Programação" : title;
        entry.description = description;
        entry.startTimestamp = start;
        entry.endTimestamp = stop;
        return entry;
    }

    private long safeReadLong(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return 0L;
        }
        if (token == JsonToken.NUMBER) {
            try {
                return reader.nextLong();
            } catch (Exception e) {
                return 0L;
            }
        }
        if (token == JsonToken.STRING) {
            String s = reader.nextString();
            // Numbers sent as strings are accepted, including decimals, which are cut toward zero:
            // "1700000000.9" becomes 1700000000. Text that cannot be read as a number yields 0.
            if (s == null || s.trim().isEmpty()) return 0L;
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s.trim());
                } catch (Exception ignored) {
                    return 0L;
                }
            }
        }
        // Tokens of any other kind, such as objects, arrays or booleans, are consumed and read as
        // 0 so the reader stays aligned.
        reader.skipValue();
        return 0L;
    }

    private long parseLongFallback(String value) {
        if (value == null || value.isEmpty()) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Returns null when stream_id or name is missing or blank. The caller then skips the item
     * without counting it.
     */
    private ContentItem parseMovieFromJsonReader(JsonReader reader, Map<String, String> categoryMap) throws IOException {
        ContentItem movie = new ContentItem();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "stream_id":
                    movie.setId(readIdAsStringOrEmpty(reader));
                    break;
                case "name":
                    movie.setTitle(readStringOrEmpty(reader));
                    break;
                case "category_id": {
                    String categoryId = readStringOrEmpty(reader);
                    // When a category id has no name in the map, the trimmed id itself becomes the
                    // group, or "Geral" when the id is blank. Each unmapped id is logged only once
                    // for the life of the process, because the set is static.
                    String group = categoryMap.get(categoryId);
                    if (group == null || group.trim().isEmpty()) {
                        if (!unmappedCategoryIdsLogged.contains(categoryId)) {
                            Log.w("XtreamCodesService", "⚠️ Categoria ID " + categoryId + " não encontrada no mapa (filmes), mantendo fallback local");
                            unmappedCategoryIdsLogged.add(categoryId);
                        }
                        if (categoryId != null && !categoryId.trim().isEmpty()) {
                            movie.setGroup(categoryId.trim());
                        } else {
                            movie.setGroup("Geral");
                        }
                    } else {
                        movie.setGroup(group.trim());
                    }
                    break;
                }
                case "stream_icon": {
                    // ✅ NORMALIZA E VALIDA URL DO CARTAZ
                    String rawPosterUrl = ImageUrlValidator.normalizeImageUrl(readStringOrEmpty(reader));
                    if (isValidImageUrl(rawPosterUrl)) {
                        movie.setServerPosterUrl(rawPosterUrl);
                        movie.setPosterUrl(rawPosterUrl);
                    }
                    break;
                }
                case "plot":
                    movie.setDescription(readStringOrEmpty(reader));
                    break;
                case "duration":
                    // nextInt throws when duration is not an int-compatible token. The exception
                    // reaches the item-level catch in the caller.
                    movie.setDuration(reader.nextInt());
                    break;
                case "rating":
                    movie.setRating(readStringOrEmpty(reader));
                    break;
                case "director":
                    movie.setDirectedBy(readStringOrEmpty(reader));
                    break;
                case "cast":
                    movie.setCast(readStringOrEmpty(reader));
                    break;
                case "genre":
                    movie.setGenre(readStringOrEmpty(reader));
                    break;
                case "added":
                    try {
                        movie.setAddedTimestamp(reader.nextLong());
                    } catch (Exception e) {
                        reader.skipValue(); // ignora se inválido
                    }
                    break;
                case "releaseDate": {
                    String releaseDate = readStringOrEmpty(reader);
                    movie.setReleaseDate(releaseDate);
                    // The year is taken from the first four characters, for example "2019-05-01"
                    // gives "2019".
                    if (!releaseDate.isEmpty() && releaseDate.length() >= 4) {
                        movie.setYear(releaseDate.substring(0, 4));
                    }
                    break;
                }
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Validação mínima
        if (movie.getId() == null || movie.getId().trim().isEmpty()
                || movie.getTitle() == null || movie.getTitle().trim().isEmpty()) {
            return null;
        }

        // The playback URL embeds the credentials and the trimmed stream id, using the serverUrl,
        // username and password read at parse time.
        String streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + movie.getId().trim();
        movie.setUrl(streamUrl);
        movie.setType("movie");
        return movie;
    }

    /**
     * Immutable snapshot of the catalog rate-limit state; active says whether requests must be
     * deferred.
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

        public CatalogRateLimitStatus(String accountKey,
                                      String serverScope,
                                      boolean active,
                                      long retryAfterMs,
                                      long rateLimitUntilMs,
                                      int consecutiveRateLimits,
                                      String source,
                                      String reason) {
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

    public static class EpgEntry {
        public String title;
        public String description;
        public long startTimestamp;
        public long endTimestamp;
    }
}
