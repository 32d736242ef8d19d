package com.dalnero.fusion.utils;
import android.util.Log;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço para comunicação com servidores Xtream Codes API
 */
public class XtreamCodesService {

    /**
     * This static field is shared by every instance and holds the most recent reason an
     * authentication was rejected.
     */
    private static volatile String sLastAuthInvalidReason = "";
    
    private volatile String serverUrl;
    private volatile String username;
    private volatile String password;
    private volatile String outputFormat;

    private OkHttpClient okHttpClient;
    
    // Cache de categorias
    private volatile Map<String, String> cachedMovieCategoryMap = null;
    private volatile Map<String, String> cachedSeriesCategoryMap = null;

    /**
     * The key is a cache key string, expected to come from buildSeriesInfoCacheKey. Entries stay
     * valid for 10 minutes and serve as a fallback when a fetch fails.
     */
    private final Map<String, CachedSeriesInfo> seriesInfoCache = new ConcurrentHashMap<>();

    // Chamadas OkHttp em andamento
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public Map<String, String> getCachedMovieCategoryMap() {
        return cachedMovieCategoryMap;
    }

    public Map<String, String> getCachedSeriesCategoryMap() {
        return cachedSeriesCategoryMap;
    }

    // ===== Escopo atual das requisições (chave e tag Volley) =====
    private volatile String requestScopeKey = "default";
    /**
     * A new tag object per scope lets Volley requests from an earlier scope be cancelled without
     * affecting the current ones.
     */
    private volatile Object volleyScopeTag = new Object();

    /**
     * Recebe o conteúdo organizado (canais, filmes e séries).
     */
    public interface AllContentCallback {
        void onSuccess(ContentOrganizer.OrganizedContent content);
        void onError(String error);
    }

    public interface XtreamPreviewCallback {
        void onPreview(List<ContentItem> items);
    }

    public interface EpgCallback {
        void onSuccess(List<EpgEntry> entries);
        void onError(String error);
    }

    /**
     * This is a series-info payload stamped with the time it was stored. Entries are never evicted
     * here; isValid only decides whether an entry may be used.
     */
    private static class CachedSeriesInfo {
        final JSONObject data;
        final long timestamp;
        CachedSeriesInfo(JSONObject data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }

        // Válido por 10 minutos
        boolean isValid() {
            // The entry is valid while its age is at most 600000 ms. For example, an entry stored
            // at t=0 is still valid at t=600000 and expires at t=600001.
            return (System.currentTimeMillis() - timestamp) <= 10L * 60L * 1000L;
        }
    }

    private void fetchSeriesInfoRawWithRetry(String url, int gen, SeriesInfoCallback callback, String cacheKey, String singleFlightKey, String serialId, int attempt) {
        if (okHttpClient == null) {
            dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Erro ao buscar detalhes");
            return;
        }
        // Two query parameters are appended to each request: a timestamp and the attempt number.
        // Every retry therefore requests a distinct URL, so no HTTP cache or proxy can answer a
        // retry with the same empty or failed body.
        String preventCachedUrl = url + (url.contains("?") ? "&" : "?") + "_ts=" + System.currentTimeMillis() + "&_a=" + attempt;
        Request request = new Request.Builder()
                .url(preventCachedUrl)
                .get()
                .header("User-Agent", "HTVIBO")
                .header("Accept", "*/*")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build();

        Call call = okHttpClient.newCall(request);
        inFlightCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                inFlightCalls.remove(call);
                // A result from an old account or server scope must not reach the cache or the
                // waiting callers. The single-flight entry is still closed with an error so that
                // callers joined on this key do not wait forever.
                if (!isGenerationValid(gen)) {
                    finishSeriesInfoSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                
                // Attempts are counted from the caller's starting value. Up to attempt 3 a failure
                // schedules another request, and only after that does the error path run. Starting
                // at 0 gives four requests in total, with no delay between them.
                if (attempt < 3) {
                    fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, singleFlightKey, serialId, attempt + 1);
                } else {
                    dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Erro ao buscar detalhes");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                inFlightCalls.remove(call);
                if (!isGenerationValid(gen)) {
                    finishSeriesInfoSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                
                // Try-with-resources closes the body on every path, including the early retry
                // calls. body.string() can only be read once.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        String jsonString = body.string();
                        JSONObject json = new JSONObject(jsonString);
                        
                        // A 200 response with no concrete episodes is treated like a failure and
                        // retried. Only responses that carry episode data are cached, so an empty
                        // payload can never replace a good cached entry.
                        if (hasEpisodesPayload(json)) {
                            seriesInfoCache.put(cacheKey, new CachedSeriesInfo(json, System.currentTimeMillis()));
                            logInfo("XtreamCodesService", "SERIES_DETAILS_SUCCESS scope=" + shortScope(requestScopeKey) + " seriesId=" + safeSeriesIdForLog(serialId));
                            finishSeriesInfoSingleFlightSuccess(singleFlightKey, json);
                        } else {
                            if (attempt < 3) {
                                fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, singleFlightKey, serialId, attempt + 1);
                            } else {
                                dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Sem episódios disponíveis para esta série");
                            }
                        }
                    } else if (response.code() == 429) {
                        long rateLimitMs = parseRetryAfterMs(response);
                        registerCatalogRateLimit(requestScopeKey, rateLimitMs, serialId);
                        dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, buildSeriesRateLimitError(rateLimitMs));
                    } else {
                        if (attempt < 3) {
                            fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, singleFlightKey, serialId, attempt + 1);
                        } else {
                            dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Erro ao buscar detalhes");
                        }
                    }
                } catch (Exception e) {
                    if (attempt < 3) {
                        fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, singleFlightKey, serialId, attempt + 1);
                    } else {
                        dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Erro ao processar detalhes");
                    }
                }
            }
        });
    }

    /**
     * This runs when the fetch gives up. If a cached copy younger than 10 minutes exists, waiters
     * get that copy as a success, not an error. It is passed as a copy made through toString so
     * that receivers cannot mutate the cached object.
     */
    private void dispatchSeriesInfoError(String cacheKey, String singleFlightKey, SeriesInfoCallback callback, String fallbackErrorMessage) {
        CachedSeriesInfo stale = seriesInfoCache.get(cacheKey);
        if (stale != null && stale.data != null && stale.isValid()) {
            try {
                finishSeriesInfoSingleFlightSuccess(singleFlightKey, new JSONObject(stale.data.toString()));
                return;
            } catch (Exception e) {
                android.util.Log.w("XtreamCodesService", "Falha ao usar fallback de seriesInfo em cache", e);
            }
        }
        finishSeriesInfoSingleFlightError(singleFlightKey, fallbackErrorMessage);
    }

    /**
     * This overload answers one callback directly instead of the single-flight group, and derives
     * the cache key from the series id. The null check sits only on the error branch, so the
     * success branch calls the callback without checking it for null.
     */
    private void dispatchSeriesInfoError(String serialId, SeriesInfoCallback callback, String fallbackErrorMessage) {
        CachedSeriesInfo stale = seriesInfoCache.get(buildSeriesInfoCacheKey(serialId));
        if (stale != null && stale.data != null && stale.isValid()) {
            try {
                callback.onSuccess(new JSONObject(stale.data.toString()));
                return;
            } catch (Exception e) {
                android.util.Log.w("XtreamCodesService", "Falha ao usar fallback de seriesInfo em cache", e);
            }
        }
        if (callback != null) callback.onError(fallbackErrorMessage);
    }

    /**
     * Episodes may sit at the top level or under "info". If either location holds concrete episode
     * data, the payload counts as complete.
     */
    private boolean hasEpisodesPayload(JSONObject json) {
        if (json == null) return false;
        try {
            Object episodesNode = json.opt("episodes");
            if (hasConcreteEpisodes(episodesNode)) return true;

            JSONObject info = json.optJSONObject("info");
            if (info != null) {
                Object nested = info.opt("episodes");
                if (hasConcreteEpisodes(nested)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * This walks arrays and objects recursively and also parses strings that contain embedded
     * JSON. It returns true as soon as it meets any object that looks like an episode. JSON null,
     * empty strings and malformed embedded JSON all count as having no episodes.
     */
    private boolean hasConcreteEpisodes(Object node) {
        if (node == null || node == JSONObject.NULL) return false;

        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (isEpisodeLikeObject(child)) return true;
                if (hasConcreteEpisodes(child)) return true;
            }
            return false;
        }

        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // An object qualifies if it or any nested value looks like an episode, so a map keyed
            // by season number is accepted.
            if (isEpisodeLikeObject(object)) return true;
            JSONArray children = object.names();
            if (children == null) return false;
            for (int i = 0; i < children.length(); i++) {
                String key = children.optString(i, "");
                Object child = object.opt(key);
                if (hasConcreteEpisodes(child)) return true;
            }
            return false;
        }

        if (node instanceof String) {
            String raw = ((String) node).trim();
            if (raw.isEmpty()) return false;
            try {
                if (raw.startsWith("{")) {
                    return hasConcreteEpisodes(new JSONObject(raw));
                }
                if (raw.startsWith("[")) {
                    return hasConcreteEpisodes(new JSONArray(raw));
                }
            } catch (Exception ignored) {
                // Ignore malformed embedded JSON.
            }
        }

        return false;
    }

    /**
     * Any single one of these keys is enough. This is deliberately loose, so an object that only
     * has a "name" key also qualifies.
     */
    private boolean isEpisodeLikeObject(Object node) {
        if (!(node instanceof JSONObject)) return false;
        JSONObject object = (JSONObject) node;
        return object.has("id")
                || object.has("episode_id")
                || object.has("stream_id")
                || object.has("episode_num")
                || object.has("container_extension")
                || object.has("title")
                || object.has("name");
    }

    public void getMovieInfo(String vodId, MovieInfoCallback callback) {
        // The generation is captured before the credential check. The response is dropped if the
        // scope changes while the request is in flight.
        final int gen = getScopeGeneration();
        if (serverUrl == null || username == null || password == null) {
            if (callback != null) {
                callback.onError("Credenciais Xtream Codes não configuradas");
            }
            return;
        }

        
        // Credentials and the id are concatenated without URL encoding. Values that contain
        // reserved characters such as '&' change the query.
        String apiUrl = serverUrl + "/player_api.php?username=" + username + 
                        "&password=" + password + "&action=get_vod_info&vod_id=" + vodId;
        
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                apiUrl,
                null,
                response -> {
                    if (!isGenerationValid(gen)) {
                        if (callback != null) callback.onError("Requisição cancelada (troca de conta/servidor)");
                        return;
                    }
                    if (callback != null) {
                        try {
                            callback.onSuccess(response);
                        } catch (Exception e) {
                            android.util.Log.e("XtreamCodesService", "Erro ao processar informações do filme", e);
                            if (callback != null) {
                                callback.onError("Erro ao processar informações");
                            }
                        }
                    }
                },
                error -> {
                    if (!isGenerationValid(gen)) {
                        if (callback != null) callback.onError("Requisição cancelada (troca de conta/servidor)");
                        return;
                    }
                    android.util.Log.e("XtreamCodesService", "Erro ao buscar informações do filme", error);
                    if (callback != null) {
                        callback.onError("Erro ao buscar informações");
                    }
                }
        );
        
        // The request is tagged with the current scope object, so all requests from one scope can
        // be cancelled together through that tag.
        request.setTag(volleyScopeTag);
        ensureRequestQueue().add(request);
    }

    /**
     * Obtém todo o conteúdo (canais, filmes e séries) do servidor.
     */
    public void getAllContent(AllContentCallback callback) {
        // Single-element arrays let the anonymous callbacks mutate shared state. The counter is a
        // plain int, so this relies on all three callbacks being delivered on one thread.
        final Map<String, String>[] channelCatMap = new Map[]{new HashMap<>()};
        final Map<String, String>[] movieCatMap = new Map[]{new HashMap<>()};
        final Map<String, String>[] seriesCatMap = new Map[]{new HashMap<>()};
        // Each category callback increments this counter exactly once, whether it succeeds or
        // fails. The content load starts only when the count reaches 3. A category failure leaves
        // its map empty, and items of that kind keep their raw group id.
        final int[] catsLoaded = {0};

        getLiveCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) channelCatMap[0].put(cat.id, cat.name);
                catsLoaded[0]++;
                // The content load starts only after all three category lookups have finished.
                // Group ids can then be translated to names in one pass.
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de canais: " + error);
                catsLoaded[0]++;
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });

        getMovieCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) movieCatMap[0].put(cat.id, cat.name);
                catsLoaded[0]++;
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de filmes: " + error);
                catsLoaded[0]++;
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });

        getSeriesCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) seriesCatMap[0].put(cat.id, cat.name);
                catsLoaded[0]++;
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de séries: " + error);
                catsLoaded[0]++;
                if (catsLoaded[0] == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });
    }

    private void loadAllContentWithCategories(Map<String, String> channelCategoriesMap,
                                             Map<String, String> movieCategoriesMap,
                                             Map<String, String> seriesCategoriesMap,
                                             AllContentCallback callback) {
        final int[] completed = {0};
        final List<ContentItem>[] allChannels = new List[]{new ArrayList<>()};
        final List<ContentItem>[] allMoviesList = new List[]{new ArrayList<>()};
        final List<ContentItem>[] allSeriesList = new List[]{new ArrayList<>()};
        // An error only counts toward completion. The corresponding list stays empty and the
        // overall result is still delivered through onSuccess.
        final String[] errorMsg = {null};

        // 1. Canais
        getLiveChannels(null, new XtreamCallback() {
            @Override public void onSuccess(List<ContentItem> channels) {
                for (ContentItem item : channels) {
                    String group = item.getGroup();
                    // Only ids found in the category map are replaced by names. Unknown ids and
                    // empty groups are kept as they are.
                    if (group != null && !group.isEmpty() && channelCategoriesMap.containsKey(group)) {
                        item.setGroup(channelCategoriesMap.get(group));
                    } else if (group == null || group.isEmpty()) {
                    }
                }
                allChannels[0] = channels;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar canais: " + error);
                errorMsg[0] = error;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
            }
        });

        // 2. Filmes
        getMovies(null, new XtreamCallback() {
            @Override public void onSuccess(List<ContentItem> movies) {
                for (ContentItem item : movies) {
                    String group = item.getGroup();
                    if (group != null && !group.isEmpty() && movieCategoriesMap.containsKey(group)) {
                        item.setGroup(movieCategoriesMap.get(group));
                    } else if (group == null || group.isEmpty()) {
                    }
                }
                allMoviesList[0] = movies;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar filmes: " + error);
                errorMsg[0] = error;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
            }
        });

        // 3. Séries
        getSeries(null, new XtreamCallback() {
            @Override public void onSuccess(List<ContentItem> series) {
                for (ContentItem item : series) {
                    String group = item.getGroup();
                    if (group != null && !group.isEmpty() && seriesCategoriesMap.containsKey(group)) {
                        item.setGroup(seriesCategoriesMap.get(group));
                    } else if (group == null || group.isEmpty()) {
                    }
                }
                allSeriesList[0] = series;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar séries: " + error);
                errorMsg[0] = error;
                checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
            }
        });
    }

    /**
     * The callback fires only when completed equals total, once the last of the three requests has
     * answered. The error message is accepted but not used, and onError is never called here.
     */
    private void checkComplete(int completed, int total, List<ContentItem> channels, List<ContentItem> movies,
                               List<ContentItem> series, String errorMessage, AllContentCallback callback) {
        if (completed == total) {
            ContentOrganizer.OrganizedContent result = new ContentOrganizer.OrganizedContent();
            result.getChannels().addAll(channels);
            result.getMovies().addAll(movies);
            result.getSeries().addAll(series);
            callback.onSuccess(result);
        }
    }

    private boolean isValidImageUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }

    public static String getLastAuthInvalidReason() {
        return sLastAuthInvalidReason;
    }

    private boolean isRateLimitStatus(int httpStatus) {
        return httpStatus == 429;
    }

    // ===== Logs de depuração (desabilitados) =====
    public static void logDebugNetworkSummary(String label) {
    }

    private static void logDebug(String tag, String message) {
    }

    private static void logInfo(String tag, String message) {
    }

    private static void logVerbose(String tag, String message) {
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public interface MovieInfoCallback {
        void onSuccess(JSONObject movie);
        void onError(String error);
    }

    public interface SeriesInfoCallback {
        void onSuccess(JSONObject seriesInfo);
        void onError(String error);
    }

    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }

    public interface XtreamCategoriesCallback {
        void onSuccess(java.util.List<Category> categories);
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

    public static class EpgEntry {
        public String title;
        public String description;
        public long startTimestamp;
        public long endTimestamp;
    }

    /**
     * Estado de rate limit observado por conta e servidor.
     */
    public static final class CatalogRateLimitStatus {
        public final String accountKey;
        public final String serverScope;
        /**
         * The active flag together with rateLimitUntilMs tells whether requests for this account
         * and server should still be held back.
         */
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

    private interface EpgFallbackAction {
        void run();
    }

    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE
    }

    private static final class StreamRequestListener {
        final XtreamCallback callback;
        final XtreamPreviewCallback preview;

        StreamRequestListener(XtreamCallback callback, XtreamPreviewCallback preview) {
            this.callback = callback;
            this.preview = preview;
        }
    }

    private interface StreamFallbackInvoker {
        void invoke(XtreamCallback callback, XtreamPreviewCallback preview);
    }

    private interface StartupSeedItemsFetcher {
        void fetch(String excludedLower, int perCategoryCap, XtreamCallback callback);
    }

    private interface CategoryHttpCallback {
        void onSuccess(java.util.List<Category> categories);
        void onError(String error);
    }
}
