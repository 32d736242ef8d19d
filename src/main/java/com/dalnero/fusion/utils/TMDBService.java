/*
 * Fetches movie, series and episode metadata from the TMDB web API through a shared Volley queue,
 * turns the JSON into ContentItem objects, and caches the results for 30 days. Every lookup needs
 * the TMDB key, which is read from the backend getConfig endpoint; that same response also sends
 * logo and background URLs to AppThemeManager. Searches and detail lookups made before the key
 * arrives are queued as Runnables in a static list and replayed once the config request succeeds
 * or fails; the key and its loaded/loading flags are static, so all instances share them. A name
 * search cleans the raw title, builds several fallback queries and tries them in order, scoring
 * each result page by token overlap and year so that a weak match is rejected rather than
 * accepted. Detail lookups by id merge concurrent callers for the same id within one instance.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.AppConfig;
import com.dalnero.fusion.models.ContentItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Centralized service for all TMDB API calls.
 * Handles search for movies and TV shows, enriching ContentItems with metadata.
 */
public class TMDBService {

    private static final String TAG = "TMDBService";
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is above the int
     * maximum of 2,147,483,647, so the leading 30L makes the whole product use long arithmetic
     * instead of overflowing.
     */
    private static final long TMDB_CACHE_DURATION = 30L * 24 * 60 * 60 * 1000; // 30 days
    /**
     * Search cache keys join one of these prefixes with the lowercased cleaned name, e.g.
     * tmdb_movie_matrix 1999; detail keys join the details prefixes with the numeric TMDB id, so
     * search results and detail results are stored under separate keys.
     */
    private static final String CACHE_PREFIX_MOVIE = "tmdb_movie_";
    private static final String CACHE_PREFIX_TV = "tmdb_tv_";
    private static final String CACHE_PREFIX_DETAILS_MOVIE = "tmdb_details_movie_";
    private static final String CACHE_PREFIX_DETAILS_TV = "tmdb_details_tv_";

    /**
     * Size segments placed in the image URL path by buildTmdbImageUrl: posters at w342 and
     * backdrops at w1280; the details path later replaces the backdrop with one at the
     * original-size base.
     */
    private static final String TMDB_POSTER_SIZE_TV = "w342";
    private static final String TMDB_BACKDROP_SIZE_TV = "w1280";

    // Static synchronized API key
    private static volatile String apiKey = null;
    /**
     * Key state is static and volatile, so every instance reads the same values: apiKey holds the
     * tmdb_key from the last config response (empty after a failed load), isApiKeyLoaded is true
     * once a load has finished, and isApiKeyLoading is true while a getConfig request is in
     * flight. Both flags are written only inside API_KEY_LOCK blocks.
     */
    private static volatile boolean isApiKeyLoaded = false;
    private static volatile boolean isApiKeyLoading = false;
    private static final Object API_KEY_LOCK = new Object();
    /**
     * Calls made while no key is known wait here as Runnables that call the same public method
     * again. The list is static, shared across instances, guarded by API_KEY_LOCK and drained by
     * processPendingRequests.
     */
    private static final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Time of the last successful getConfig response. Together with THEME_CONFIG_REFRESH_MIN_MS it
     * lets loadApiKey skip a new fetch when the key is loaded and the last fetch is less than 5000
     * ms old.
     */
    private static volatile long lastConfigFetchAtMs = 0L;
    /**
     * Intervalo mínimo entre GET config quando a chave já foi carregada.
     */
    private static final long THEME_CONFIG_REFRESH_MIN_MS = 5000L;

    /**
     * Result of one search or detail lookup. It may run synchronously on the caller's thread for a
     * cache hit or a known-empty key, and otherwise from a Volley response listener.
     */
    public interface TMDBCallback {
        void onSuccess(ContentItem enrichedItem);

        void onError(String error);
    }

    /**
     * Used by the popular-list methods. onSuccess also receives an empty list when no key is
     * loaded, so an empty list does not by itself mean the network returned nothing.
     */
    public interface MoviesCallback {
        void onSuccess(List<ContentItem> movies);

        void onError(String error);
    }

    /**
     * stillPath is the raw still_path value from TMDB, or an empty string; it is not joined to any
     * image base here.
     */
    public interface EpisodeCallback {
        void onSuccess(String overview, String stillPath);

        void onError(String error);
    }

    /**
     * Per-instance handles obtained once in the constructor; context is reused for theme updates,
     * the device id header and response unwrapping.
     */
    private RequestQueue requestQueue;
    private Context context;
    private DataCacheManager cacheManager;

    // Coalescing map: prevent duplicate requests for the same item
    private final Map<String, List<TMDBCallback>> pendingCallbacks = new HashMap<>();

    /**
     * Each construction calls loadApiKey(false), so creating a service is enough to start the
     * config fetch. The fetch is skipped only when one is already in flight, or when the key is
     * loaded and the last fetch is less than 5 s old.
     */
    public TMDBService(Context context) {
        this.context = context;
        this.requestQueue = VolleyCacheManager.getRequestQueue(context);
        this.cacheManager = DataCacheManager.getInstance(context);
        loadApiKey(false);
    }

    /**
     * Força nova leitura de getConfig.
     * Não bloqueia widgets já criados, mas atualiza {@link AppThemeManager} assim que a resposta chegar.
     */
    public static void forceRefreshAppConfig(Context appContext) {
        // Null input is ignored. The throwaway instance exists only to run loadApiKey with the
        // force flag, which bypasses the 5 s freshness check but still returns early if another
        // getConfig request is already running.
        if (appContext == null)
            return;
        // The application context is passed, so the in-flight request and its listeners hold that
        // context rather than whatever context the caller supplied.
        new TMDBService(appContext.getApplicationContext(), true);
    }

    /**
     * Same setup as the public constructor; only the flag handed to loadApiKey differs.
     */
    private TMDBService(Context context, boolean forceThemeRefresh) {
        this.context = context;
        this.requestQueue = VolleyCacheManager.getRequestQueue(context);
        this.cacheManager = DataCacheManager.getInstance(context);
        loadApiKey(forceThemeRefresh);
    }

    /**
     * Constrói URL de imagem do TMDB: w342 para poster, w1280 para backdrop.
     */
    private String buildTmdbImageUrl(String path, boolean isBackdrop) {
        // Returns null for a missing, blank or literal "null" path (in any case). Otherwise it
        // puts the size segment after the TMDB image host: a poster path such as /abc.jpg is
        // joined by ImageUrlValidator.joinUrl to the .../t/p/w342 base.
        if (path == null || path.trim().isEmpty() || "null".equalsIgnoreCase(path.trim())) {
            return null;
        }
        String size = isBackdrop ? TMDB_BACKDROP_SIZE_TV : TMDB_POSTER_SIZE_TV;
        String full = ImageUrlValidator.joinUrl("https://image.tmdb.org/t/p/" + size, path);
        MigrationFlags.log("TMDB image size=" + size + " type=" + (isBackdrop ? "backdrop" : "poster"));
        return full;
    }

    /**
     * Load API Key from the backend server (getConfig).
     * 
     * IMPORTANTE: Esta chave DEVE estar configurada no painel admin.
     * 
     * Esta chave é obrigatória para buscar posters, backdrops e descrições.
     */
    private void loadApiKey(boolean forceThemeRefresh) {
        // The check and the setting of isApiKeyLoading happen inside one synchronized block, so
        // two callers cannot both start a fetch; the network call itself runs after the lock is
        // released.
        synchronized (API_KEY_LOCK) {
            if (isApiKeyLoading)
                return;
            long now = System.currentTimeMillis();
            // Skip rule: the key is already loaded, the call is not forced, and the last fetch was
            // less than 5000 ms ago. For example, a second instance built 3 s after a successful
            // fetch skips, while one built 6 s later, or any forced refresh, fetches again.
            if (isApiKeyLoaded && !forceThemeRefresh && (now - lastConfigFetchAtMs) < THEME_CONFIG_REFRESH_MIN_MS) {
                return;
            }
            isApiKeyLoading = true; // mark as loading
        }

        startLoadApiKey();
    }

    /**
     * Turns theme URL fields into null when they are missing, blank, or the literal words null or
     * undefined (in any case), so AppThemeManager gets either a trimmed string or null.
     */
    private static String sanitizeThemeUrl(String raw) {
        if (raw == null)
            return null;
        String cleaned = raw.trim();
        if (cleaned.isEmpty())
            return null;
        if ("null".equalsIgnoreCase(cleaned) || "undefined".equalsIgnoreCase(cleaned)) {
            return null;
        }
        return cleaned;
    }

    private void startLoadApiKey() {
        // Builds the getConfig URL and sends it with the headers below. On success it stores the
        // TMDB key, pushes theme URLs to AppThemeManager, marks the key as loaded and replays
        // queued requests; both failure paths go through failPendingRequests.
        String url = AppConfig.BASE_URL + AppConfig.ENDPOINT_GET_CONFIG;
        // Cache buster garante payload atualizado.
        String separator = url.contains("?") ? "&" : "?";
        // Appends v=<current millis>, using ? or & depending on whether the base URL already has a
        // query, so each fetch has a distinct URL and an HTTP cache keyed on the URL does not
        // return an older payload.
        url = url + separator + "v=" + System.currentTimeMillis();
        // The nonce is created once and used twice: it is sent in the x-nonce header and passed to
        // PanelSecurity.unwrapIfSigned along with the response, so both uses share the same value.
        final String cfgNonce = com.dalnero.fusion.utils.PanelSecurity.newNonce();
        final String finalUrl = url;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                finalUrl,
                null,
                response -> {
                    try {
                        // If encryption is active, decrypt into plaintext JSON
                        response = com.dalnero.fusion.utils.PanelSecurity.unwrapIfSigned(context, response, "getConfig",
                                cfgNonce);

                        // apiKey is assigned before the flags are set, so a search arriving on
                        // another thread in between already sees a non-empty key and bypasses the
                        // queue. An empty tmdb_key still counts as a completed load: queued and
                        // later calls then get the not-configured error instead of waiting.
                        apiKey = response.optString("tmdb_key", "");
                        if (apiKey.isEmpty()) {
                            Log.w(TAG, "║ Status: ⚠️ TMDB Key VAZIA no painel! Configure no admin.");
                        }

                        // Theme URLs are optional; absent or placeholder values reach
                        // AppThemeManager as null.
                        String logoUrl = sanitizeThemeUrl(response.optString("logo_url", null));
                        String bgUrl = sanitizeThemeUrl(response.optString("background_url", null));
                        long themeVersion = 0L;
                        // optLong falls back to 0 when theme_version is absent or cannot be read
                        // as a number; the surrounding catch keeps any other exception from
                        // skipping the theme update.
                        try {
                            themeVersion = response.optLong("theme_version", 0L);
                        } catch (Exception ignored) {
                        }

                        // The theme update runs before the key flags are set. An exception here
                        // therefore lands in the catch below, and the fetch is treated as failed
                        // even though apiKey was already assigned; failPendingRequests then
                        // empties it again.
                        AppThemeManager.getInstance(context).updateThemeUrls(logoUrl, bgUrl, themeVersion, true);

                        // The three values change under the same lock that loadApiKey reads them
                        // with, so a concurrent loadApiKey sees them updated together.
                        synchronized (API_KEY_LOCK) {
                            isApiKeyLoaded = true;
                            isApiKeyLoading = false;
                            lastConfigFetchAtMs = System.currentTimeMillis();
                        }

                        // This runs after updateThemeUrls. If parsing or the theme update throws,
                        // the catch block below replays every queued request so that its callback
                        // receives an error.
                        processPendingRequests();

                    } catch (Exception e) {
                        Log.e(TAG, "║ Status: ❌ Erro ao carregar: " + e.getMessage());
                        Log.e(TAG, "╚══════════════════════════════════════════════════════");
                        // On failure the key is emptied and isApiKeyLoaded is cleared, so the next
                        // search queues itself again and triggers a fresh load. The requests
                        // already queued are replayed against the empty key, so their callbacks
                        // receive an error.
                        failPendingRequests();
                    }
                },
                error -> {
                    Log.e(TAG, "║ Status: ❌ Erro na requisição");
                    // The HTTP status is logged only when the server actually answered; timeouts
                    // and connection failures carry no network response.
                    if (error.networkResponse != null) {
                        Log.e(TAG, "║ HTTP Status: " + error.networkResponse.statusCode);
                    }
                    Log.e(TAG, "╚══════════════════════════════════════════════════════");
                    // This mirrors the parse-failure path: a network error replays all queued
                    // requests against the empty key, so their callbacks receive an error.
                    failPendingRequests();
                }) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                // The getConfig request carries the app's backend key, the nonce, the x-enc flag
                // and a device id, plus no-cache directives that pair with the URL cache buster.
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", cfgNonce);
                headers.put("x-enc", "1");
                headers.put("x-device-id", com.dalnero.fusion.utils.DeviceUtils.getDeviceId(context));
                headers.put("Content-Type", "application/json");
                headers.put("Cache-Control", "no-cache, no-store, max-age=0");
                headers.put("Pragma", "no-cache");
                return headers;
            }
        };

        // Keeps Volley's own response cache out of the way, so each config fetch reaches the
        // network.
        request.setShouldCache(false);
        // 15 s timeout, 0 retries, backoff multiplier 1: a single attempt, so a slow backend
        // reaches failPendingRequests after about 15 s instead of being retried.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Empties the key and replays the queued requests against it, so their callbacks receive an
     * error; isApiKeyLoaded is then cleared again, so the next search triggers a fresh load.
     */
    private void failPendingRequests() {
        // apiKey is emptied first, and isApiKeyLoaded is set to true before the replay. With an
        // empty key and the flag still false, each replayed Runnable would pass the queue check
        // again and re-add itself instead of reporting an error.
        apiKey = "";
        synchronized (API_KEY_LOCK) {
            isApiKeyLoading = false;
            isApiKeyLoaded = true;
        }
        try {
            processPendingRequests();
        } finally {
            // The finally clears the flag even if a replayed callback throws, so the next search
            // queues itself and starts a new config fetch.
            synchronized (API_KEY_LOCK) {
                isApiKeyLoaded = false;
            }
        }
    }

    /**
     * Copies and clears the static list under API_KEY_LOCK, then runs the copies outside it. A
     * Runnable that re-enters a search and queues again can still take the lock, and its new entry
     * waits for the next drain instead of running in this loop. An empty list returns at once.
     */
    private void processPendingRequests() {
        List<Runnable> copy;
        synchronized (API_KEY_LOCK) {
            if (pendingRequests.isEmpty())
                return;
            copy = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    /**
     * Search for movie in TMDB and enrich a ContentItem.
     * 
     * @param movieName Name to search (will be cleaned for better results)
     * @param callback  Callback with enriched item or error
     */
    public void searchMovie(String movieName, TMDBCallback callback) {
        // Queue rule: a call is queued only when the key is not loaded and apiKey is null or
        // empty. The Runnable calls this same method again, so after the replay it repeats these
        // checks against whatever key is then present.
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> searchMovie(movieName, callback));
            }
            // isApiKeyLoading is read here without the lock, but loadApiKey repeats the check
            // under the lock, so at most one fetch starts at a time.
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        // Reached when a load finished with an empty key, either because the panel returned none
        // or during the failure replay; the caller gets the error synchronously.
        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        // The cache key uses the cleaned, lowercased name, so raw names that clean to the same
        // text share one entry; e.g. "Matrix (1999) [Dublado] 1080p" and "matrix 1999" both map to
        // tmdb_movie_matrix 1999.
        String cacheKey = CACHE_PREFIX_MOVIE + cleanNameForSearch(movieName).toLowerCase();

        // Check local cache first
        ContentItem cached = cacheManager.getData(cacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        // Generate search variations for better results
        List<String> nameVariations = generateNameVariations(movieName);
        // A null tag means these requests cannot be cancelled through cancelRequests; the tagged
        // overload goes through searchMovieInternal with the same steps.
        searchMovieWithVariations(nameVariations, 0, callback, cacheKey, null);
    }

    /**
     * Tries one query per call. On no results, no result scoring at least 0.35, a JSON error or a
     * network error, it calls itself with index + 1, so the variations are tried strictly in
     * order, one request at a time. Only a match ends the chain early, and only a successful
     * enrichment is cached.
     */
    private void searchMovieWithVariations(List<String> nameVariations, int index, TMDBCallback callback,
            String finalCacheKey, Object tag) {
        // Past the last variation, or at once for an empty list, the caller gets a not-found
        // error.
        if (index >= nameVariations.size()) {
            Log.w(TAG, "Todas as variações de busca falharam");
            callback.onError("Filme não encontrado no TMDB");
            return;
        }

        String searchQuery = nameVariations.get(index);
        String encodedQuery;
        try {
            // URLEncoder turns spaces into + and escapes colons, so "Spider-Man: No Way Home" is
            // sent as Spider-Man%3A+No+Way+Home; the catch is a fallback that only replaces
            // spaces.
            encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery = searchQuery.replace(" ", "%20");
        }

        // The key travels as a query parameter, and results are requested in Brazilian Portuguese.
        String url = AppConfig.TMDB_BASE_URL + "search/movie?api_key=" + apiKey
                + "&query=" + encodedQuery + "&language=pt-BR";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        JSONArray results = response.getJSONArray("results");
                        if (results.length() > 0) {
                            // Results are scored against the variation text actually sent, not the
                            // original name, so a variation without the year gets no year bonus or
                            // penalty.
                            JSONObject firstResult = pickBestResult(results, searchQuery, true);
                            if (firstResult == null) {
                                searchMovieWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                                return;
                            }
                            // The search result object itself, not a details call, feeds
                            // enrichContentItem. On success the item is cached under the key
                            // derived from the original name, whichever variation found it.
                            enrichContentItem(firstResult, "movie", new TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem enriched) {
                                    if (finalCacheKey != null && enriched != null) {
                                        cacheManager.putData(finalCacheKey, enriched, TMDB_CACHE_DURATION);
                                    }
                                    callback.onSuccess(enriched);
                                }

                                @Override
                                public void onError(String error) {
                                    callback.onError(error);
                                }
                            });
                        } else {
                            searchMovieWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Erro ao processar resposta TMDB", e);
                        searchMovieWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                    }
                },
                error -> {
                    Log.e(TAG, "Erro na requisição TMDB para: " + searchQuery, error);
                    searchMovieWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                });

        // Tagged requests can be dropped together through cancelRequests. A cancelled Volley
        // request delivers no response, so the chain stops and the callback is not called.
        if (tag != null)
            request.setTag(tag);
        // Same single-attempt 15 s policy as the config request; moving on to the next variation
        // takes the place of retries.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Tagged variant: the tag is applied to every request of the variation chain.
     */
    public void searchMovie(String movieName, TMDBCallback callback, Object tag) {
        searchMovieInternal(movieName, callback, tag);
    }

    private void searchMovieInternal(String movieName, TMDBCallback callback, Object tag) {
        // Same key gate as the untagged overload; the queued Runnable keeps the tag, so replayed
        // searches stay cancellable.
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> searchMovieInternal(movieName, callback, tag));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        String cacheKey = CACHE_PREFIX_MOVIE + cleanNameForSearch(movieName).toLowerCase();
        ContentItem cached = cacheManager.getData(cacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        List<String> nameVariations = generateNameVariations(movieName);
        searchMovieWithVariations(nameVariations, 0, callback, cacheKey, tag);
    }

    /**
     * Search for TV show in TMDB and enrich a ContentItem.
     * 
     * @param seriesName Name to search (will be cleaned for better results)
     * @param callback   Callback with enriched item or error
     */
    public void searchTV(String seriesName, TMDBCallback callback) {
        // Mirrors searchMovie for series: the same key gate and the same variation list, with a
        // cache lookup under the tv prefix and a search against the TV endpoint.
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> searchTV(seriesName, callback));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        String cacheKey = CACHE_PREFIX_TV + cleanNameForSearch(seriesName).toLowerCase();

        ContentItem cached = cacheManager.getData(cacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        List<String> nameVariations = generateNameVariations(seriesName);
        searchTVWithVariations(nameVariations, 0, callback, cacheKey, null);
    }

    /**
     * Same sequential fallback as searchMovieWithVariations, against search/tv. The item is built
     * with type "tv" and cached under the series key.
     */
    private void searchTVWithVariations(List<String> nameVariations, int index, TMDBCallback callback,
            String finalCacheKey, Object tag) {
        if (index >= nameVariations.size()) {
            Log.w(TAG, "Todas as variações de busca falharam");
            callback.onError("Série não encontrada no TMDB");
            return;
        }

        String searchQuery = nameVariations.get(index);
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery = searchQuery.replace(" ", "%20");
        }

        String url = AppConfig.TMDB_BASE_URL + "search/tv?api_key=" + apiKey
                + "&query=" + encodedQuery + "&language=pt-BR";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        JSONArray results = response.getJSONArray("results");
                        if (results.length() > 0) {
                            // false makes pickBestResult read name and first_air_date, the TV
                            // fields, instead of title and release_date.
                            JSONObject firstResult = pickBestResult(results, searchQuery, false);
                            if (firstResult == null) {
                                searchTVWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                                return;
                            }
                            enrichContentItem(firstResult, "tv", new TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem enriched) {
                                    if (finalCacheKey != null && enriched != null) {
                                        cacheManager.putData(finalCacheKey, enriched, TMDB_CACHE_DURATION);
                                    }
                                    callback.onSuccess(enriched);
                                }

                                @Override
                                public void onError(String error) {
                                    callback.onError(error);
                                }
                            });
                        } else {
                            searchTVWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Erro ao processar resposta TMDB", e);
                        searchTVWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                    }
                },
                error -> {
                    Log.e(TAG, "Erro na requisição TMDB para: " + searchQuery, error);
                    searchTVWithVariations(nameVariations, index + 1, callback, finalCacheKey, tag);
                });

        if (tag != null)
            request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    public void searchTV(String seriesName, TMDBCallback callback, Object tag) {
        searchTVInternal(seriesName, callback, tag);
    }

    /**
     * Tagged series search; the gate and cache order match searchMovieInternal.
     */
    private void searchTVInternal(String seriesName, TMDBCallback callback, Object tag) {
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> searchTVInternal(seriesName, callback, tag));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        String cacheKey = CACHE_PREFIX_TV + cleanNameForSearch(seriesName).toLowerCase();
        ContentItem cached = cacheManager.getData(cacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        List<String> nameVariations = generateNameVariations(seriesName);
        searchTVWithVariations(nameVariations, 0, callback, cacheKey, tag);
    }

    /**
     * Cancels queued or running requests that carry this tag. Only search and detail requests
     * receive tags, so config, episode and popular-list requests are unaffected.
     */
    public void cancelRequests(Object tag) {
        if (tag != null && requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Enrich a ContentItem with data from TMDB API response.
     */
    private void enrichContentItem(JSONObject firstResult, String type, TMDBCallback callback) {
        // Builds an item from one search result. The title falls back to name for TV results,
        // poster and backdrop go through buildTmdbImageUrl, and the id defaults to 0 when absent.
        // Any exception becomes a generic onError.
        try {
            ContentItem enrichedItem = new ContentItem();

            String title = firstResult.optString("title");
            enrichedItem.setTitle(title.isEmpty() ? firstResult.optString("name") : title);

            // Poster
            String posterPath = firstResult.optString("poster_path");
            if (posterPath != null && !posterPath.isEmpty() && !posterPath.equals("null") && !posterPath.equals("NULL")) {
                enrichedItem.setPosterUrl(buildTmdbImageUrl(posterPath, false));
            }

            // Backdrop
            String backdropPath = firstResult.optString("backdrop_path");
            if (backdropPath != null && !backdropPath.isEmpty() && !backdropPath.equals("null") && !backdropPath.equals("NULL")) {
                enrichedItem.setBackdropUrl(buildTmdbImageUrl(backdropPath, true));
            }

            enrichedItem.setDescription(firstResult.optString("overview"));
            // vote_average is kept unrounded as text, e.g. 7.456 becomes "7.456"; the details path
            // formats it to one decimal instead.
            enrichedItem.setRating(String.valueOf(firstResult.optDouble("vote_average", 0.0)));

            String releaseDate = firstResult.optString("release_date");
            // Movie results carry release_date and TV results carry first_air_date; whichever is
            // present is stored, otherwise an empty string.
            enrichedItem.setReleaseDate(releaseDate.isEmpty() ? firstResult.optString("first_air_date") : releaseDate);

            enrichedItem.setTmdbId(firstResult.optInt("id", 0));
            enrichedItem.setType(type);

            callback.onSuccess(enrichedItem);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao enriquecer item", e);
            callback.onError("Erro ao processar dados");
        }
    }

    /**
     * Fetch detailed movie metadata (credits, runtime, genres, release date) by
     * TMDB id.
     */
    public void getMovieDetails(int tmdbId, TMDBCallback callback) {
        // Untagged overload; it passes a null tag.
        getMovieDetails(tmdbId, callback, null);
    }

    public void getMovieDetails(int tmdbId, TMDBCallback callback, Object tag) {
        // Key gate as in searchMovie: the call is queued until the config fetch ends, or gets an
        // immediate error if the fetch ended with no key.
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> getMovieDetails(tmdbId, callback, tag));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        // Details are cached separately from search results and keyed only by id, e.g.
        // tmdb_details_movie_603.
        String finalCacheKey = CACHE_PREFIX_DETAILS_MOVIE + tmdbId;
        ContentItem cached = cacheManager.getData(finalCacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        // The first caller for an id creates the list and sends the request; later callers
        // arriving before the response only add their callback and return. The map belongs to this
        // instance, so two service instances still send separate requests.
        final String requestKey = "movie_" + tmdbId;
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(requestKey)) {
                pendingCallbacks.get(requestKey).add(callback);
                return;
            }
            List<TMDBCallback> callbacks = new ArrayList<>();
            callbacks.add(callback);
            pendingCallbacks.put(requestKey, callbacks);
        }

        // append_to_response pulls credits and images into the same reply, which
        // enrichContentItemWithDetails needs for director, cast, logo and backdrop.
        // include_image_language asks for Portuguese, language-less and English images.
        String url = AppConfig.TMDB_BASE_URL + "movie/" + tmdbId
                + "?api_key=" + apiKey
                + "&language=pt-BR&append_to_response=credits,images&include_image_language=pt,null,en";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        enrichContentItemWithDetails(response, "movie", new TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem item) {
                                if (finalCacheKey != null && item != null) {
                                    cacheManager.putData(finalCacheKey, item, TMDB_CACHE_DURATION);
                                }
                                // The list is removed under the lock before anyone is notified, so
                                // a caller arriving after this point starts a fresh lookup, which
                                // normally hits the cache just written. The callbacks run while
                                // the lock is held.
                                synchronized (pendingCallbacks) {
                                    List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                                    if (cbs != null)
                                        for (TMDBCallback cb : cbs)
                                            cb.onSuccess(item);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                synchronized (pendingCallbacks) {
                                    List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                                    if (cbs != null)
                                        for (TMDBCallback cb : cbs)
                                            cb.onError(error);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar detalhes do filme", e);
                        // A failure outside enrichContentItemWithDetails still removes the entry,
                        // so later calls for this id do not wait on a list that nothing will
                        // deliver to.
                        synchronized (pendingCallbacks) {
                            List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                            if (cbs != null)
                                for (TMDBCallback cb : cbs)
                                    cb.onError("Erro ao processar detalhes");
                        }
                    }
                },
                error -> {
                    Log.e(TAG, "Erro na requisição TMDB", error);
                    // On a network error, every caller waiting on this id gets the same error
                    // message.
                    synchronized (pendingCallbacks) {
                        List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                        if (cbs != null)
                            for (TMDBCallback cb : cbs)
                                cb.onError("Erro ao buscar detalhes");
                    }
                }) {
            // Cancelling removes the waiting list, so callbacks already attached are dropped
            // without being called, and the next request for the id starts afresh.
            @Override
            public void cancel() {
                super.cancel();
                synchronized (pendingCallbacks) {
                    pendingCallbacks.remove(requestKey);
                }
            }
        };
        if (tag != null)
            request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Fetch detailed TV show metadata (credits, episode runtime, genres, release
     * date) by TMDB id.
     */
    public void getTVDetails(int tmdbId, TMDBCallback callback) {
        getTVDetails(tmdbId, callback, null);
    }

    /**
     * Same flow as getMovieDetails against tv/{id}, with its own cache prefix and request key
     * tv_{id}, so a movie and a series with the same numeric id do not share an entry.
     */
    public void getTVDetails(int tmdbId, TMDBCallback callback, Object tag) {
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> getTVDetails(tmdbId, callback, tag));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "TMDB API Key não configurada no painel");
            callback.onError("TMDB API Key não configurada. Configure no painel admin.");
            return;
        }

        String finalCacheKey = CACHE_PREFIX_DETAILS_TV + tmdbId;
        ContentItem cached = cacheManager.getData(finalCacheKey, ContentItem.class);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        final String requestKey = "tv_" + tmdbId;
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(requestKey)) {
                pendingCallbacks.get(requestKey).add(callback);
                return;
            }
            List<TMDBCallback> callbacks = new ArrayList<>();
            callbacks.add(callback);
            pendingCallbacks.put(requestKey, callbacks);
        }

        String url = AppConfig.TMDB_BASE_URL + "tv/" + tmdbId
                + "?api_key=" + apiKey
                + "&language=pt-BR&append_to_response=credits,images&include_image_language=pt,null,en";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        enrichContentItemWithDetails(response, "tv", new TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem item) {
                                if (finalCacheKey != null && item != null) {
                                    cacheManager.putData(finalCacheKey, item, TMDB_CACHE_DURATION);
                                }
                                synchronized (pendingCallbacks) {
                                    List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                                    if (cbs != null)
                                        for (TMDBCallback cb : cbs)
                                            cb.onSuccess(item);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                synchronized (pendingCallbacks) {
                                    List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                                    if (cbs != null)
                                        for (TMDBCallback cb : cbs)
                                            cb.onError(error);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar detalhes da série", e);
                        synchronized (pendingCallbacks) {
                            List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                            if (cbs != null)
                                for (TMDBCallback cb : cbs)
                                    cb.onError("Erro ao processar detalhes");
                        }
                    }
                },
                error -> {
                    Log.e(TAG, "Erro na requisição TMDB", error);
                    synchronized (pendingCallbacks) {
                        List<TMDBCallback> cbs = pendingCallbacks.remove(requestKey);
                        if (cbs != null)
                            for (TMDBCallback cb : cbs)
                                cb.onError("Erro ao buscar detalhes");
                    }
                }) {
            @Override
            public void cancel() {
                super.cancel();
                synchronized (pendingCallbacks) {
                    pendingCallbacks.remove(requestKey);
                }
            }
        };
        if (tag != null)
            request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Enrich a ContentItem with detailed data from TMDB details API response.
     */
    private void enrichContentItemWithDetails(JSONObject tmdbData, String type, TMDBCallback callback) {
        // Builds a full item from a details response: title, images, a one-decimal rating, date
        // and year, up to three genres, a director or creator, up to five cast names, a logo, the
        // best backdrop and a duration in seconds. Any exception, such as a non-object inside
        // genres or cast, is reported through onError.
        try {
            ContentItem enrichedItem = new ContentItem();

            String title = tmdbData.optString("title");
            enrichedItem.setTitle(title.isEmpty() ? tmdbData.optString("name") : title);

            // Poster
            String posterPath = tmdbData.optString("poster_path");
            if (posterPath != null && !posterPath.isEmpty() && !posterPath.equals("null") && !posterPath.equals("NULL")) {
                enrichedItem.setPosterUrl(buildTmdbImageUrl(posterPath, false));
            }

            // Backdrop
            String backdropPath = tmdbData.optString("backdrop_path");
            if (backdropPath != null && !backdropPath.isEmpty() && !backdropPath.equals("null") && !backdropPath.equals("NULL")) {
                enrichedItem.setBackdropUrl(buildTmdbImageUrl(backdropPath, true));
            }

            enrichedItem.setDescription(tmdbData.optString("overview"));
            // String.format uses the device default locale, so 7.456 becomes "7.5", or "7,5" under
            // a comma-decimal locale such as pt-BR.
            enrichedItem.setRating(String.format("%.1f", tmdbData.optDouble("vote_average", 0.0)));

            String releaseDate = tmdbData.optString("release_date");
            if (releaseDate.isEmpty()) {
                releaseDate = tmdbData.optString("first_air_date");
            }
            enrichedItem.setReleaseDate(releaseDate);

            // Extract year from release date
            if (!releaseDate.isEmpty() && releaseDate.length() >= 4) {
                // The year is the first four characters of the date, e.g. 2021-12-15 gives 2021; a
                // date shorter than four characters leaves the year unset.
                String year = releaseDate.substring(0, 4);
                enrichedItem.setYear(year);
            }

            // Extract genres
            JSONArray genresArray = tmdbData.optJSONArray("genres");
            // Only the first three genres are kept, joined with " / ", e.g. Action / Adventure /
            // Science Fiction.
            if (genresArray != null && genresArray.length() > 0) {
                StringBuilder genres = new StringBuilder();
                for (int i = 0; i < Math.min(3, genresArray.length()); i++) {
                    JSONObject genre = genresArray.getJSONObject(i);
                    if (genres.length() > 0)
                        genres.append(" / ");
                    genres.append(genre.optString("name"));
                }
                enrichedItem.setGenre(genres.toString());
            }

            // Extract director from credits
            String director = null;
            // Movies take the first crew member whose job is exactly Director; TV takes the first
            // created_by entry, whose name is an empty string when absent.
            if ("movie".equals(type)) {
                JSONObject credits = tmdbData.optJSONObject("credits");
                if (credits != null) {
                    JSONArray crew = credits.optJSONArray("crew");
                    if (crew != null) {
                        for (int i = 0; i < crew.length(); i++) {
                            JSONObject person = crew.getJSONObject(i);
                            if ("Director".equals(person.optString("job"))) {
                                director = person.optString("name");
                                break;
                            }
                        }
                    }
                }
            } else if ("tv".equals(type)) {
                JSONArray creators = tmdbData.optJSONArray("created_by");
                if (creators != null && creators.length() > 0) {
                    director = creators.getJSONObject(0).optString("name", "");
                }
            }

            // Extract cast (main actors)
            String cast = null;
            // Cast comes from the credits block for both types; the first five entries are kept in
            // response order and joined with ", ".
            JSONObject credits = tmdbData.optJSONObject("credits");
            if (credits != null) {
                JSONArray castArray = credits.optJSONArray("cast");
                if (castArray != null && castArray.length() > 0) {
                    StringBuilder castList = new StringBuilder();
                    for (int i = 0; i < Math.min(5, castArray.length()); i++) {
                        JSONObject actor = castArray.getJSONObject(i);
                        if (castList.length() > 0)
                            castList.append(", ");
                        castList.append(actor.optString("name"));
                    }
                    if (castList.length() > 0) {
                        cast = castList.toString();
                    }
                }
            }

            // Set director and cast
            if (director != null)
                enrichedItem.setDirectedBy(director);
            if (cast != null)
                enrichedItem.setCast(cast);

            // Extract logo and best backdrop from images object.
            JSONObject images = tmdbData.optJSONObject("images");
            // The logo is joined to the original-size base, so it is not resized the way posters
            // are.
            String selectedLogoPath = pickBestLogo(images);
            if (selectedLogoPath != null) {
                enrichedItem.setLogo(ImageUrlValidator.joinUrl(AppConfig.TMDB_ORIGINAL_IMAGE_BASE_URL, selectedLogoPath));
            }

            // pickBestBackdrop falls back to backdrop_path, so this replaces the w1280 backdrop
            // set above with an original-size URL whenever any usable path exists.
            String selectedBackdropPath = pickBestBackdrop(images, tmdbData.optString("backdrop_path"));
            if (selectedBackdropPath != null && !selectedBackdropPath.isEmpty() && !selectedBackdropPath.equals("null") && !selectedBackdropPath.equals("NULL")) {
                enrichedItem.setBackdropUrl(
                        ImageUrlValidator.joinUrl(AppConfig.TMDB_ORIGINAL_IMAGE_BASE_URL, selectedBackdropPath));
            }

            // calculate runtime in seconds
            int duration = tmdbData.optInt("runtime", 0);
            // Movies report runtime. When it is 0 or absent, the first episode_run_time entry is
            // used, as series details provide; if both are missing, the duration stays 0.
            if (duration == 0) {
                // For TV shows, check episode_run_time array
                JSONArray runTimes = tmdbData.optJSONArray("episode_run_time");
                if (runTimes != null && runTimes.length() > 0) {
                    duration = runTimes.optInt(0, 0);
                }
            }
            // Minutes become seconds, e.g. 45 gives 2700.
            enrichedItem.setDuration(duration * 60); // Convert minutes to seconds

            enrichedItem.setTmdbId(tmdbData.optInt("id", 0));
            enrichedItem.setType(type);

            callback.onSuccess(enrichedItem);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao enriquecer item com detalhes", e);
            callback.onError("Erro ao processar dados");
        }
    }

    /**
     * Picks the logo with the highest vote_average plus language bonus. It skips entries without a
     * file path and, when both dimensions are known, those narrower than 120 px, shorter than 40
     * px or with width/height below 1.15. Returns null when images or logos are missing or nothing
     * qualifies.
     */
    private String pickBestLogo(JSONObject images) {
        if (images == null)
            return null;
        JSONArray logos = images.optJSONArray("logos");
        if (logos == null || logos.length() == 0)
            return null;

        String bestPath = null;
        double bestScore = -1;
        // The bonus is 2.5 × (6 − index): pt 15, pt-BR 12.5, en 10, es 7.5, xx 5, empty language
        // 2.5, and 0 for any other language. A pt logo voted 3 therefore scores 18 and beats an en
        // logo voted 5.3, which scores 15.3.
        String[] langPriority = { "pt", "pt-BR", "en", "es", "xx", "" };
        for (int i = 0; i < logos.length(); i++) {
            JSONObject logo = logos.optJSONObject(i);
            if (logo == null)
                continue;
            String path = logo.optString("file_path", "");
            if (path.isEmpty())
                continue;
            // Example: 500 × 200 (ratio 2.5) passes and 300 × 300 (ratio 1.0) is skipped; a logo
            // whose width or height is missing or 0 skips the size filter entirely.
            int width = logo.optInt("width", 0);
            int height = logo.optInt("height", 0);
            // Filter out small or narrow logos.
            if (width > 0 && height > 0 && (width < 120 || height < 40 || ((double) width / (double) height) < 1.15)) {
                continue;
            }
            String lang = logo.optString("iso_639_1", "");
            double langBonus = 0;
            for (int p = 0; p < langPriority.length; p++) {
                if (langPriority[p].equalsIgnoreCase(lang)) {
                    langBonus = 2.5 * (langPriority.length - p);
                    break;
                }
            }
            // Prefers higher voted logos in preferred languages.
            double score = logo.optDouble("vote_average", 0d) + langBonus;
            // Strict greater-than keeps the earliest logo on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestPath = path;
            }
        }
        return bestPath;
    }

    /**
     * Scores each backdrop as 6 × closeness to 16:9, plus vote_average, plus width / 3000, and
     * returns the best path. It falls back to fallbackPath when there are no images, no backdrops
     * or no entry with a usable path, and returns null when that fallback is empty or the text
     * null.
     */
    private String pickBestBackdrop(JSONObject images, String fallbackPath) {
        boolean hasFallback = fallbackPath != null && !fallbackPath.isEmpty()
                && !fallbackPath.equals("null") && !fallbackPath.equals("NULL");
        if (images == null)
            return hasFallback ? fallbackPath : null;

        JSONArray backdrops = images.optJSONArray("backdrops");
        if (backdrops == null || backdrops.length() == 0)
            return hasFallback ? fallbackPath : null;

        String bestPath = null;
        double bestScore = -1;
        for (int i = 0; i < backdrops.length(); i++) {
            JSONObject backdrop = backdrops.optJSONObject(i);
            if (backdrop == null)
                continue;

            String path = backdrop.optString("file_path", "");
            if (path.isEmpty() || path.equals("null") || path.equals("NULL"))
                continue;

            double aspectRatio = backdrop.optDouble("aspect_ratio", 16.0 / 9.0);
            // Closeness is 1 − |ratio − 16/9|, floored at 0: 1.778 gives 1.0 and 1.5 gives about
            // 0.72. A missing aspect_ratio counts as exactly 16:9.
            double aspectScore = Math.max(0, 1.0 - Math.abs(aspectRatio - (16.0 / 9.0)));
            double voteAverage = backdrop.optDouble("vote_average", 0d);
            int width = backdrop.optInt("width", 0);
            double resolutionScore = width / 3000.0;

            // Prioritize a wide 16:9 background image.
            double score = (aspectScore * 6d) + voteAverage + resolutionScore;
            // Example: a 3840-wide 16:9 image voted 5.3 scores 6 + 5.3 + 1.28 = 12.58, while a
            // 1.5-ratio image with the same width and vote scores about 4.33 + 5.3 + 1.28 = 10.91.
            // Strict greater-than keeps the earliest entry on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestPath = path;
            }
        }

        return bestPath != null ? bestPath : (hasFallback ? fallbackPath : null);
    }

    // ========== Manual Search Helpers ==========

    /**
     * Clean name for search: removes typical noise and normalizes
     * spacing.
     */
    public static String cleanNameForSearch(String name) {
        // Returns "" for null. In order, it strips accents, drops quality and dub tags and
        // bracketed text, drops season and episode markers, pulls out a (yyyy) year, turns
        // remaining symbols into spaces and collapses spaces, then appends the year if the text no
        // longer contains it. Example: "Matrix (1999) [Dublado] 1080p" becomes "Matrix 1999".
        if (name == null)
            return "";

        // Remove acentos
        try {
            // NFD splits accented letters into a base letter plus a combining mark, and the marks
            // are removed, so "Coração" becomes "Coracao"; letters that do not decompose are later
            // turned into spaces by the symbol filter.
            name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {
        }

        // Tokens comuns que atrapalham matching
        String cleaned = name
                .replaceAll(
                        "(?i)\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|h265|h\\.265|hevc|hdr10?|dv|dublado|dub|legendado|leg|web-?dl|bluray|remux)\\b",
                        " ")
                .replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("\\[+|\\]+", " ");

        // Padrões típicos de série (S01E01)
        cleaned = cleaned.replaceAll("(?i)s\\d+e\\d+", "");
        // Season and episode markers are removed anywhere in the text, e.g. "Breaking Bad S01E02"
        // keeps only "Breaking Bad" and "Dark Temporada 2" keeps only "Dark".
        cleaned = cleaned.replaceAll("(?i)season\\s*\\d+", "");
        cleaned = cleaned.replaceAll("(?i)episode\\s*\\d+", "");
        cleaned = cleaned.replaceAll("(?i)temporada\\s*\\d+", "");
        cleaned = cleaned.replaceAll("(?i)epis[oó]dio\\s*\\d+", "");

        // Tenta capturar ano entre parênteses para ajudar no query e na comparação
        String year = "";
        // Only the first parenthesised four-digit group is kept as the year, but every such group
        // is removed from the text.
        java.util.regex.Matcher m = Pattern.compile("\\((\\d{4})\\)").matcher(cleaned);
        if (m.find())
            year = m.group(1);
        cleaned = cleaned.replaceAll("\\(\\d{4}\\)", "").trim();

        // Mantemos letras, números, espaços, hífen e dois-pontos. Converte o resto para espaço.
        cleaned = cleaned.replaceAll("[^a-zA-Z0-9\\s\\-:]", " ");
        // Apostrophes, dots and other symbols become spaces before spaces are collapsed, so
        // "Ocean's Eleven" becomes "Ocean s Eleven"; hyphens and colons survive so the search
        // variations can remove them later.
        cleaned = cleaned.trim().replaceAll("\\s+", " ");

        // The year is added back at the end only when the cleaned text does not already contain
        // it.
        if (!year.isEmpty() && !cleaned.contains(year))
            cleaned = cleaned + " " + year;
        return cleaned.trim();
    }

    /**
     * Comparison form: accents stripped, text lowercased, everything but a–z, digits and
     * whitespace turned into spaces, then spaces collapsed. Unlike cleanNameForSearch, hyphens and
     * colons also become spaces, so "Spider-Man: No Way Home" compares as "spider man no way
     * home".
     */
    private static String normalizeForCompare(String s) {
        if (s == null)
            return "";
        try {
            s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {
        }
        return s.toLowerCase()
                .replaceAll("[^a-z0-9\\s]", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Returns the first four-digit run starting with 19 or 20 anywhere in the text, or 0 if there
     * is none. For a date such as 1999-03-31 that is 1999, and a number inside a title, such as
     * 2049, is read as a year too.
     */
    private static int extractYearFromString(String s) {
        if (s == null)
            return 0;
        try {
            Matcher m = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(s);
            if (m.find())
                return Integer.parseInt(m.group(1));
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Jaccard ratio of the distinct tokens longer than one character: shared tokens divided by all
     * distinct tokens. For "Matrix 1999" against "Matrix" the sets are {matrix, 1999} and
     * {matrix}, giving 1 / 2 = 0.5. If either side is empty after filtering, the result is 0.
     */
    private static double tokenOverlapScore(String a, String b) {
        String na = normalizeForCompare(a);
        String nb = normalizeForCompare(b);
        if (na.isEmpty() || nb.isEmpty())
            return 0.0;
        Set<String> ta = new HashSet<>();
        Set<String> tb = new HashSet<>();
        for (String t : na.split("\\s+"))
            if (t.length() > 1)
                ta.add(t);
        for (String t : nb.split("\\s+"))
            if (t.length() > 1)
                tb.add(t);
        if (ta.isEmpty() || tb.isEmpty())
            return 0.0;
        int inter = 0;
        for (String t : ta)
            if (tb.contains(t))
                inter++;
        int union = ta.size() + tb.size() - inter;
        return union <= 0 ? 0.0 : (double) inter / (double) union;
    }

    /**
     * Starts from the overlap and adds +0.75 for identical normalized text and +0.2 when one
     * starts with the other; when both sides carry a year it adds +0.35 if they match or subtracts
     * 0.25 if they differ. A missing title returns −1 and so cannot beat the initial best score.
     * Example: "Matrix 1999" against "Matrix" dated 1999-03-31 gives 0.5 + 0.2 + 0.35 = 1.05.
     */
    private static double matchScore(String query, String candidateTitle, String candidateDate) {
        if (candidateTitle == null || candidateTitle.isEmpty())
            return -1;
        double score = tokenOverlapScore(query, candidateTitle);
        String q = normalizeForCompare(query);
        String c = normalizeForCompare(candidateTitle);
        if (!q.isEmpty() && q.equals(c))
            score += 0.75;
        if (!q.isEmpty() && !c.isEmpty() && (c.startsWith(q) || q.startsWith(c)))
            score += 0.2;
        int qYear = extractYearFromString(query);
        int cYear = extractYearFromString(candidateDate);
        if (qYear > 0 && cYear > 0) {
            if (qYear == cYear)
                score += 0.35;
            else
                score -= 0.25;
        }
        return score;
    }

    /**
     * Keeps the highest-scoring result (the earliest on ties) and returns it only if the score
     * reaches 0.35; otherwise it returns null so the caller tries the next variation. For the
     * query "Matrix 1999", "Matrix" (1999) scores 1.05 and "Matrix Reloaded" (2003) about 0.08, so
     * the first wins.
     */
    private static JSONObject pickBestResult(JSONArray results, String query, boolean movie) {
        if (results == null || results.length() == 0)
            return null;
        JSONObject best = null;
        double bestScore = -1;
        for (int i = 0; i < results.length(); i++) {
            JSONObject obj = results.optJSONObject(i);
            if (obj == null)
                continue;
            String title = movie ? obj.optString("title", "") : obj.optString("name", "");
            String date = movie ? obj.optString("release_date", "") : obj.optString("first_air_date", "");
            double s = matchScore(query, title, date);
            if (s > bestScore) {
                bestScore = s;
                best = obj;
            }
        }
        return bestScore >= 0.35 ? best : null;
    }

    /**
     * Generate multiple name variations for fallback search.
     */
    public static List<String> generateNameVariations(String originalName) {
        // Builds the ordered query list that the search chain tries: the cleaned name, then
        // versions without a trailing year, without colons and without hyphens, and finally the
        // first word if it is longer than two characters. Each of the middle three is added only
        // when it differs from the cleaned name, and each is derived from the cleaned name alone.
        // Null or empty input returns an empty list.
        List<String> variations = new ArrayList<>();

        if (originalName == null || originalName.isEmpty()) {
            return variations;
        }

        String cleaned = cleanNameForSearch(originalName);

        // Variation 1: Cleaned name (main)
        variations.add(cleaned);

        // Variation 2: Remove trailing year if present
        String withoutYear = cleaned.replaceAll("\\s+\\d{4}$", "").trim();
        if (!withoutYear.equals(cleaned)) {
            variations.add(withoutYear);
        }

        // Variation 3: Replace colons with spaces
        String noSeparators = cleaned.replace(":", " ").trim().replaceAll("\\s+", " ");
        if (!noSeparators.equals(cleaned)) {
            variations.add(noSeparators);
        }

        // Variation 4: Replace hyphens with spaces
        String noHyphens = cleaned.replace("-", " ").trim().replaceAll("\\s+", " ");
        if (!noHyphens.equals(cleaned)) {
            variations.add(noHyphens);
        }

        // Variation 5: First word only
        String[] parts = cleaned.split("\\s+");
        // Example: "Spider-Man: No Way Home 2021" yields five queries: the cleaned text,
        // "Spider-Man: No Way Home", "Spider-Man No Way Home 2021", "Spider Man: No Way Home 2021"
        // and the first token "Spider-Man:".
        if (parts.length > 1) {
            if (parts[0].length() > 2) {
                variations.add(parts[0]);
            }
        }

        return variations;
    }

    /**
     * Test whether the TMDB result looks like a match for the expected title and
     * (optional) release year.
     * This reduces false positives when TMDB returns a different movie with similar
     * name.
     */
    public static boolean isLikelyMatch(String expectedTitle, String expectedYear, String tmdbTitle,
            String tmdbReleaseDate) {
        // Uses the same matchScore as pickBestResult with a stricter threshold of 0.45, and
        // appends expectedYear to the query only if the title does not already contain it.
        // Example: "Matrix" with year 1999 against "The Matrix Reloaded" dated 2003 scores 0.25 −
        // 0.25 = 0 and is rejected.
        if (expectedTitle == null)
            expectedTitle = "";

        // If expectedYear exists, append so matchScore gives year bonus/penalty.
        String query = expectedTitle;
        if (expectedYear != null && !expectedYear.trim().isEmpty() && !query.contains(expectedYear.trim())) {
            query = query + " " + expectedYear.trim();
        }

        double score = matchScore(query, tmdbTitle, tmdbReleaseDate);
        // Minimum score to accept as a match.
        return score >= 0.45;
    }

    // ========== Episode Details API ==========

    /**
     * Fetch episode details (plot/overview) from TMDB API.
     * 
     * @param tmdbSeriesId TMDB ID of the series
     * @param seasonNumber Season number
     * @param episodeNumber Episode number
     * @param callback Callback with episode overview and still_path
     */
    public void getEpisodeDetails(int tmdbSeriesId, int seasonNumber, int episodeNumber, EpisodeCallback callback) {
        // Same key gate as the searches, followed by a cache lookup keyed by series, season and
        // episode, e.g. tmdb_episode_100_s1e2. The request has no tag, so cancelRequests cannot
        // stop it.
        if (!isApiKeyLoaded && (apiKey == null || apiKey.isEmpty())) {
            synchronized (API_KEY_LOCK) {
                pendingRequests.add(() -> getEpisodeDetails(tmdbSeriesId, seasonNumber, episodeNumber, callback));
            }
            if (!isApiKeyLoading)
                loadApiKey(false);
            return;
        }

        if (apiKey == null || apiKey.isEmpty()) {
            callback.onError("TMDB API Key não configurada");
            return;
        }

        // Cache key for episode
        String cacheKey = "tmdb_episode_" + tmdbSeriesId + "_s" + seasonNumber + "e" + episodeNumber;
        
        // Check cache first
        String cachedData = cacheManager.getData(cacheKey, String.class);
        // Cached entries are JSON text holding overview and still_path. If the text fails to
        // parse, the method falls through to the network instead of reporting an error.
        if (cachedData != null) {
            try {
                JSONObject cached = new JSONObject(cachedData);
                callback.onSuccess(cached.optString("overview", ""), cached.optString("still_path", ""));
                return;
            } catch (Exception ignored) {}
        }

        // Season and episode numbers go straight into the path, e.g. tv/100/season/1/episode/2.
        String url = AppConfig.TMDB_BASE_URL + "tv/" + tmdbSeriesId 
                + "/season/" + seasonNumber 
                + "/episode/" + episodeNumber 
                + "?api_key=" + apiKey 
                + "&language=pt-BR";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        String overview = response.optString("overview", "");
                        String stillPath = response.optString("still_path", "");
                        
                        // Cache the result
                        JSONObject toCache = new JSONObject();
                        toCache.put("overview", overview);
                        toCache.put("still_path", stillPath);
                        // Both fields are cached even when empty, so an episode with no overview
                        // is not fetched again for 30 days.
                        cacheManager.putData(cacheKey, toCache.toString(), TMDB_CACHE_DURATION);
                        
                        callback.onSuccess(overview, stillPath);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar detalhes do episódio", e);
                        callback.onError("Erro ao processar dados");
                    }
                },
                error -> {
                    Log.e(TAG, "Erro ao buscar episódio S" + seasonNumber + "E" + episodeNumber, error);
                    callback.onError("Erro ao buscar episódio");
                });

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    // ========== Popular/Trending Methods ==========

    /**
     * Fetch popular movies from TMDB.
     * 
     * @param limit Maximum number of items to return
     * @param callback Callback with list of movies or error
     */
    public void getPopularMovies(int limit, MoviesCallback callback) {
        // Unlike the searches, this does not wait for the key: while no key is loaded it reports
        // an empty list at once. Otherwise it reads the first page of popular movies and keeps the
        // first limit entries.
        if (apiKey == null || apiKey.isEmpty()) {
            callback.onSuccess(new ArrayList<>());  // Return empty list silently
            return;
        }

        String url = AppConfig.TMDB_BASE_URL + "movie/popular?api_key=" + apiKey 
                + "&language=pt-BR&page=1";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        List<ContentItem> movies = new ArrayList<>();
                        JSONArray results = response.optJSONArray("results");
                        if (results != null) {
                            // The count is capped by both limit and the page size: limit 10 on a
                            // 20-entry page keeps 10, and a limit of 0 or less yields an empty
                            // list.
                            int count = Math.min(limit, results.length());
                            for (int i = 0; i < count; i++) {
                                JSONObject item = results.getJSONObject(i);
                                ContentItem movie = new ContentItem();
                                movie.setTitle(item.optString("title", ""));
                                String posterPath = item.optString("poster_path", "");
                                if (posterPath != null && !posterPath.isEmpty() && !posterPath.equals("null") && !posterPath.equals("NULL")) {
                                    // Posters here are joined to AppConfig.TMDB_IMAGE_BASE_URL
                                    // directly instead of going through buildTmdbImageUrl.
                                    movie.setPosterUrl(ImageUrlValidator.joinUrl(AppConfig.TMDB_IMAGE_BASE_URL, posterPath));
                                }
                                movie.setReleaseDate(item.optString("release_date", ""));
                                movie.setType("movie");
                                movie.setTmdbId(item.optInt("id", 0));
                                movies.add(movie);
                            }
                        }
                        callback.onSuccess(movies);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar filmes populares", e);
                        callback.onError("Erro ao carregar filmes");
                    }
                },
                error -> {
                    Log.e(TAG, "Erro ao buscar filmes populares", error);
                    callback.onError("Erro de conexão");
                });

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Fetch popular TV shows from TMDB.
     * 
     * @param limit Maximum number of items to return
     * @param callback Callback with list of TV shows or error
     */
    public void getPopularTv(int limit, MoviesCallback callback) {
        // Series counterpart of getPopularMovies with the same no-key and limit rules, reading
        // name and first_air_date instead.
        if (apiKey == null || apiKey.isEmpty()) {
            callback.onSuccess(new ArrayList<>());  // Return empty list silently
            return;
        }

        String url = AppConfig.TMDB_BASE_URL + "tv/popular?api_key=" + apiKey 
                + "&language=pt-BR&page=1";

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        List<ContentItem> shows = new ArrayList<>();
                        JSONArray results = response.optJSONArray("results");
                        if (results != null) {
                            int count = Math.min(limit, results.length());
                            for (int i = 0; i < count; i++) {
                                JSONObject item = results.getJSONObject(i);
                                ContentItem show = new ContentItem();
                                show.setTitle(item.optString("name", ""));
                                String posterPath = item.optString("poster_path", "");
                                if (posterPath != null && !posterPath.isEmpty() && !posterPath.equals("null")) {
                                    show.setPosterUrl(ImageUrlValidator.joinUrl(AppConfig.TMDB_IMAGE_BASE_URL, posterPath));
                                }
                                show.setReleaseDate(item.optString("first_air_date", ""));
                                // Items are typed "series" here, whereas searchTV and getTVDetails
                                // use "tv", so code comparing types sees both values.
                                show.setType("series");
                                show.setTmdbId(item.optInt("id", 0));
                                shows.add(show);
                            }
                        }
                        callback.onSuccess(shows);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar séries populares", e);
                        callback.onError("Erro ao carregar séries");
                    }
                },
                error -> {
                    Log.e(TAG, "Erro ao buscar séries populares", error);
                    callback.onError("Erro de conexão");
                });

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        requestQueue.add(request);
    }
}
