package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.dalnero.fusion.core.NetworkModule;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XtreamCodesService {

    public interface SeriesInfoCallback {
        void onError(String error);

        void onSuccess(JSONObject seriesInfo);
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

    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE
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

    public static class Category {
        public String id;
        public String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class StreamRequestListener {
        final XtreamCallback callback;
        final XtreamPreviewCallback preview;

        StreamRequestListener(XtreamCallback callback, XtreamPreviewCallback preview) {
            this.callback = callback;
            this.preview = preview;
        }
    }

    public static class EpgEntry {
        public String description;
        public long endTimestamp;
        public long startTimestamp;
        public String title;
    }

    private static class CachedSeriesInfo {
        final JSONObject data;
        final long timestamp;

        CachedSeriesInfo(JSONObject data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }

        /**
         * An entry is valid for up to 10 minutes (600000 ms) after it was stored, and the boundary
         * itself still counts as valid.
         */
        boolean isValid() {
            return System.currentTimeMillis() - timestamp <= SERIES_INFO_CACHE_TTL_MS;
        }
    }

    private static final String TAG = "XtreamCodesService";
    private static final String LOAD_TAG = "XtreamLoad";
    private static final int STARTUP_SEED_PAGE_SIZE = 40;
    private static final int STARTUP_SEED_MAX_CANDIDATES = 3;
    public static final String ACTION_AUTH_INVALID_SESSION = "p2play.AUTH_INVALID_SESSION";
    public static final String EXTRA_AUTH_INVALID_REASON = "auth_invalid_reason";
    public static final String EXTRA_CATALOG_RATE_LIMIT_ACCOUNT = "catalog_rate_limit_account";
    public static final String EXTRA_CATALOG_RATE_LIMIT_SERVER_SCOPE = "catalog_rate_limit_server_scope";
    public static final String EXTRA_CATALOG_RATE_LIMIT_SOURCE = "catalog_rate_limit_source";
    public static final String ACTION_CATALOG_RATE_LIMIT_RELEASED = "p2play.CATALOG_RATE_LIMIT_RELEASED";
    private static final String PREF_LAST_SEED_CATEGORY_MOVIES = "seed_category_movies";
    private static final String PREF_LAST_SEED_CATEGORY_SERIES = "seed_category_series";
    private static final String PREF_LAST_SEED_CATEGORY_LIVE = "seed_category_live";
    /**
     * The category cache lasts 24 hours (86400000 ms).
     */
    private static final long CATEGORY_CACHE_TTL_MS = 86400000L;
    /**
     * Global catalog backoff ranges from 3 s to 15 s in 3 s steps, so with those bounds the fifth
     * consecutive limit reaches the 15 s cap.
     */
    private static final long GLOBAL_CATALOG_RATE_LIMIT_MAX_MS = 15000L;
    private static final long GLOBAL_CATALOG_RATE_LIMIT_MIN_MS = 3000L;
    private static final long GLOBAL_CATALOG_RATE_LIMIT_STEP_MS = 3000L;
    private static final int MAX_SERIES_INFO_RETRIES = 3;
    private static final long SERIES_INFO_CACHE_TTL_MS = 600000L;
    private static final long SERIES_INFO_RATE_LIMIT_MAX_MS = 60000L;
    private static final long SERIES_INFO_RATE_LIMIT_MIN_MS = 3000L;
    /**
     * A pending single-flight entry older than 20 s is treated as stale.
     */
    private static final long SINGLE_FLIGHT_STALE_MS = 20000L;
    private static final String XTREAM_CACHE_PREFS = "XtreamDataCache";
    private static volatile long sLastAuthInvalidBroadcastAtMs;
    private static volatile long sLastAuthInvalidDetectedAtMs;
    private static volatile String sLastAuthInvalidReason = "";
    private static volatile String sLastAuthInvalidSessionKey = "";
    private static final Set<String> unmappedCategoryIdsLogged = new HashSet<>();
    private static final AtomicInteger sDebugTotalXtreamRequests = new AtomicInteger();
    private static final AtomicInteger sDebugLiveRequests = new AtomicInteger();
    private static final AtomicInteger sDebugMovieRequests = new AtomicInteger();
    private static final AtomicInteger sDebugSeriesRequests = new AtomicInteger();
    private static final AtomicInteger sDebugDeferredRequests = new AtomicInteger();
    private static final AtomicInteger sDebugDedupedRequests = new AtomicInteger();
    private static final AtomicInteger sDebugHttp429Count = new AtomicInteger();
    private static final AtomicInteger sDebugWorkersStarted = new AtomicInteger();
    private static final AtomicInteger sDebugWorkersDeduped = new AtomicInteger();
    private static final AtomicInteger sDebugWorkersFinished = new AtomicInteger();
    private Context context;
    private volatile String serverUrl;
    private volatile String username;
    private volatile String password;
    private volatile String outputFormat;
    private volatile RequestQueue requestQueue;
    private OkHttpClient okHttpClient;
    private final List<Category> reusableCategoryList = new ArrayList<>();
    private final List<ContentItem> reusableContentList = new ArrayList<>();
    private final List<EpgEntry> reusableEpgList = new ArrayList<>();
    // Cache de categorias por dominio (TTL 24h).
    private volatile List<Category> cachedMovieCategories = null;
    private volatile long cachedMovieCategoriesTs = 0L;
    private volatile List<Category> cachedSeriesCategories = null;
    private volatile long cachedSeriesCategoriesTs = 0L;
    private volatile List<Category> cachedLiveCategories = null;
    private volatile long cachedLiveCategoriesTs = 0L;
    private volatile java.util.Map<String, String> cachedMovieCategoryMap = null;
    private volatile java.util.Map<String, String> cachedSeriesCategoryMap = null;
    private final Object categorySingleFlightLock = new Object();
    private final Map<String, List<XtreamCategoriesCallback>> pendingCategoryCallbacks = new HashMap<>();
    private final Map<String, Long> pendingCategoryStartedAt = new HashMap<>();
    private final Object streamSingleFlightLock = new Object();
    private final Map<String, List<StreamRequestListener>> pendingStreamCallbacks = new HashMap<>();
    private final Map<String, Long> pendingStreamStartedAt = new HashMap<>();
    private final Map<String, CachedSeriesInfo> seriesInfoCache = new ConcurrentHashMap<>();
    private final Object seriesInfoSingleFlightLock = new Object();
    private final Map<String, List<SeriesInfoCallback>> pendingSeriesInfoCallbacks = new HashMap<>();
    private final Map<String, Long> pendingSeriesInfoStartedAt = new HashMap<>();
    private final Map<String, Long> seriesDetailsRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> seriesDetailsRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> seriesDetailsRateLimitReleaseTasks = new ConcurrentHashMap<>();
    private final Map<String, Long> globalCatalogRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> globalCatalogRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> globalCatalogRateLimitReleaseTasks = new ConcurrentHashMap<>();
    private final Map<String, Boolean> globalCatalogProbeInFlight = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogProbeDomains = new ConcurrentHashMap<>();
    private final Map<String, Long> globalCatalogGenerations = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogInteractivePendingOwners = new ConcurrentHashMap<>();
    private final Map<String, RequestClass> globalCatalogRateLimitRequestClasses = new ConcurrentHashMap<>();
    private final Set<String> globalCatalogResumeScheduled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Handler rateLimitHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger scopeGeneration = new AtomicInteger(0);
    private volatile String requestScopeKey = "default";
    private volatile Object volleyScopeTag = new Object();
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Object epgCallLock = new Object();
    private volatile Call currentEpgCall;
    private static final String XTREAM_USER_AGENT = "HTVIBO";
    /**
     * With these maximums, item count and payload size are effectively unlimited.
     */
    private static final int MAX_ITEMS = Integer.MAX_VALUE;
    private static final long MAX_PAYLOAD_BYTES = Long.MAX_VALUE;
    private static final int PREVIEW_ITEMS = 30;
    private static final String EPG_SOURCE_SHORT_STREAM = "short_stream_id";
    private static final String EPG_SOURCE_SHORT_EPG_PRIMARY = "short_epg_id_primary";
    private static final String EPG_SOURCE_SHORT_EPG_COMPAT = "short_epg_id_compat";

    public XtreamCodesService(Context context) {
        this.context = context;
        this.requestQueue = VolleyCacheManager.getRequestQueue(context);
        this.okHttpClient = NetworkModule.okHttpClientForLargePayloads(context);
    }

    private String buildActionUrl(String action, String categoryId, boolean includeCategoryId) {
        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=" + action;
        if (includeCategoryId && categoryId != null && !categoryId.isEmpty()) {
            url += "&category_id=" + categoryId;
        }
        return url;
    }

    /**
     * Dual-endpoint fallback is never attempted during the startup minimum window, and only for a
     * non-empty category id.
     */
    private boolean canTryDualFallback(String categoryId) {
        if (isStartupMinWindowActive()) {
            return false;
        }
        return MigrationFlags.isDualEndpointFallbackEnabled(context)
                && categoryId != null
                && !categoryId.isEmpty();
    }

    private String buildHttpError(int code) {
        if (isRateLimitStatus(code)) {
            return "rate_limit_http_429";
        }
        return "http_" + code;
    }

    private void logRateLimitNoAllFallback(String sourceDomain, String action) {
        MigrationFlags.log("RATE_LIMIT_DETECTED domain=" + sourceDomain + " httpStatus=429");
        MigrationFlags.log("RATE_LIMIT_NO_ALL_FALLBACK domain=" + sourceDomain
                + " blockedAllFallback=true action=" + action);
    }

    /**
     * The category variant only peeks at the forced error, while the stream variant consumes it. A
     * forced category error therefore stays in effect for later calls.
     */
    private boolean maybeForceCategoryDebugError(String action, XtreamCategoriesCallback callback) {
        String forcedError = DebugFallbackController.peekForcedXtreamCategoryError(context, action);
        if (forcedError == null) {
            return false;
        }
        if (callback != null) {
            callback.onError(forcedError);
        }
        return true;
    }

    private boolean maybeForceStreamDebugError(String action, XtreamCallback callback) {
        String forcedError = DebugFallbackController.consumeForcedXtreamContentError(context, action);
        if (forcedError == null) {
            return false;
        }
        if (callback != null) {
            callback.onError(forcedError);
        }
        return true;
    }

    private String consumeForcedStreamDebugError(String action) {
        return DebugFallbackController.consumeForcedXtreamContentError(context, action);
    }

    /**
     * The window is active only while the startup preload flag is set and the home minimum has not
     * finished. Preference read errors count as inactive.
     */
    private boolean isStartupMinWindowActive() {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            boolean active = prefs.getBoolean("startup_preload_min_active", false);
            boolean homeDone = prefs.getBoolean("startup_home_min_done", false);
            return active && !homeDone;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void requestCategoriesViaOkHttp(String url, String sourceDomain, CategoryHttpCallback callback) {
        requestCategoriesViaOkHttp(url, sourceDomain, RequestClass.BACKGROUND, callback);
    }

    private void requestCategoriesViaOkHttp(String url, String sourceDomain, RequestClass requestClass, CategoryHttpCallback callback) {
        // LIVE requests are gated with their request class, other domains only by domain; when the
        // gate is active the callback gets a deferred error and no HTTP call is made.
        CatalogRateLimitStatus gate = "LIVE".equals(sourceDomain)
                ? precheckLiveRequest("categories", null, requestClass)
                : precheckCatalogRequest(sourceDomain, "categories", null);
        if (gate.active) {
            if (callback != null) {
                callback.onError(buildCatalogDeferredError(gate, sourceDomain, null, "categories", gate.reason));
            }
            return;
        }
        // Marking the start must come after the gate check, so a deferred request is never counted
        // as started.
        markCatalogRequestStarted(sourceDomain, "categories", null);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", XTREAM_USER_AGENT)
                .header("Accept", "*/*")
                .build();
        Call call = okHttpClient.newCall(request);
        // Each call is tracked until one of its callbacks runs, and both onFailure and onResponse
        // remove it first so the set does not grow with finished calls.
        inFlightCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                inFlightCalls.remove(call);
                if (callback != null) {
                    String message = e.getMessage() != null ? e.getMessage() : "falha_http";
                    callback.onError(message);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                inFlightCalls.remove(call);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A 429 registers a catalog-wide rate limit instead of failing only this
                        // request, and it deliberately does not fall back to an unscoped "all"
                        // request, which would hit the same limited server.
                        if (isRateLimitStatus(response.code())) {
                            CatalogRateLimitStatus status = registerGlobalCatalogRateLimit(
                                    sourceDomain,
                                    "categories",
                                    null,
                                    parseRetryAfterMsOrZero(response),
                                    "http_429",
                                    requestClass
                            );
                            logRateLimitNoAllFallback(sourceDomain, "category_request_preserve_scope");
                            if (callback != null) {
                                callback.onError(buildCatalogDeferredError(status, sourceDomain, null, "categories", "http_429"));
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onError(buildHttpError(response.code()));
                        }
                        return;
                    }
                    // A null body is read as an empty string, which the parser turns into an empty
                    // list rather than an error.
                    String responseBody = body != null ? body.string() : "";
                    List<Category> categories = parseCategoryListResponse(responseBody, sourceDomain);
                    // The release probe is completed only after the body parsed, so an
                    // auth-invalid or unreadable reply does not count as a successful probe.
                    maybeCompleteCatalogReleaseProbeSuccess(sourceDomain, "categories");
                    if (callback != null) {
                        callback.onSuccess(categories);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        String message = e.getMessage() != null ? e.getMessage() : "parse_failure";
                        callback.onError(message);
                    }
                }
            }
        });
    }

    /**
     * Empty, whitespace-only and HTML replies (for example an error page starting with "<") yield
     * an empty list, not an error. Only auth-invalid text throws.
     */
    private List<Category> parseCategoryListResponse(String responseBody, String type) {
        List<Category> categories = new ArrayList<>();
        if (responseBody == null) {
            return categories;
        }
        String raw = responseBody.trim();
        if (raw.isEmpty()) {
            Log.w(TAG, "⚠️ " + type + " categories: resposta vazia - tratando como lista vazia");
            return categories;
        }
        if (raw.startsWith("<")) {
            Log.w(TAG, "⚠️ " + type + " categories: resposta HTML - tratando como lista vazia");
            return categories;
        }
        // The auth check runs before JSON parsing because expired or blocked accounts answer with
        // an object or plain text, which would otherwise be logged as invalid JSON and hidden as
        // an empty list.
        String authReason = extractAuthInvalidReason(raw);
        if (authReason != null) {
            throw new IllegalStateException("AUTH_INVALID:" + authReason);
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                // Entries without an id, or without both category_name and the "name" fallback,
                // are skipped. Ids and names are trimmed, so whitespace-only values count as
                // missing.
                String id = obj.optString("category_id", "").trim();
                String name = obj.optString("category_name", "").trim();
                if (name.isEmpty()) {
                    name = obj.optString("name", "").trim();
                }
                if (id.isEmpty() || name.isEmpty()) continue;
                categories.add(new Category(id, name));
            }
        } catch (JSONException e) {
            Log.w(TAG, "⚠️ " + type + " categories: JSON inválido - tratando como lista vazia", e);
        }
        return categories;
    }

    /**
     * Matching is a case-insensitive substring test on the whole reply, so any body containing
     * words such as "blocked" or "banned", even inside a category name, is treated as an invalid
     * account. Every match maps to the single reason "account_expired_or_blocked".
     */
    private String extractAuthInvalidReason(String raw) {
        if (raw == null) {
            return null;
        }
        String lower = raw.trim().toLowerCase(Locale.US);
        if (lower.isEmpty()) {
            return null;
        }
        if (lower.contains("user expire")
                || lower.contains("account_expired")
                || lower.contains("\"status\":\"expired\"")
                || lower.contains("\"status\":\"disabled\"")
                || lower.contains("access denied")
                || lower.contains("invalid_credentials")
                || lower.contains("blocked")
                || lower.contains("banned")) {
            return "account_expired_or_blocked";
        }
        return null;
    }

    /**
     * The reader must be positioned at the start of a JSON object. Only the error, message and
     * status fields are gathered, joined with spaces and passed to the text matcher, so a value
     * like {"status":"Expired"} is checked as "Expired ". Any read failure returns null, meaning
     * "not an auth error".
     */
    private String extractAuthInvalidReasonFromObjectReader(JsonReader reader) {
        if (reader == null) {
            return null;
        }
        try {
            StringBuilder merged = new StringBuilder();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("error".equalsIgnoreCase(key)
                        || "message".equalsIgnoreCase(key)
                        || "status".equalsIgnoreCase(key)) {
                    String value = null;
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        value = reader.nextString();
                    } else if (token == JsonToken.NUMBER) {
                        value = String.valueOf(reader.nextLong());
                    } else if (token == JsonToken.BOOLEAN) {
                        value = String.valueOf(reader.nextBoolean());
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        reader.skipValue();
                    }
                    if (value != null && !value.trim().isEmpty()) {
                        merged.append(value).append(' ');
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return extractAuthInvalidReason(merged.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    private void persistStartupSeed(String type, String categoryId, int itemsReturned, String pickSource) {
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return;
        }
        try {
            // Any type other than MOVIES or SERIES is stored under the live key.
            String baseKey = PREF_LAST_SEED_CATEGORY_LIVE;
            if ("MOVIES".equals(type)) {
                baseKey = PREF_LAST_SEED_CATEGORY_MOVIES;
            } else if ("SERIES".equals(type)) {
                baseKey = PREF_LAST_SEED_CATEGORY_SERIES;
            }
            SharedPreferences prefs = context.getSharedPreferences(XTREAM_CACHE_PREFS, Context.MODE_PRIVATE);
            // All keys are suffixed with the current request scope, so seeds from one account or
            // server scope never overwrite another's. Negative item counts are stored as 0.
            prefs.edit()
                    .putString(baseKey + "_" + requestScopeKey, categoryId)
                    .putLong(baseKey + "_ts_" + requestScopeKey, System.currentTimeMillis())
                    .putInt(baseKey + "_items_" + requestScopeKey, Math.max(0, itemsReturned))
                    .putString(baseKey + "_reason_" + requestScopeKey, pickSource)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "Erro ao persistir startup seed", e);
        }
    }

    private interface StartupSeedItemsFetcher {
        void fetch(String categoryId, int limit, XtreamCallback callback);
    }

    /**
     * This picks at most STARTUP_SEED_MAX_CANDIDATES (3) categories with non-blank ids, in
     * discovery order, and hands them to trySeedCandidate starting at index 0. The callback must
     * not be null, because it is called directly on empty input.
     */
    private void fetchSeededStartupItems(
            String type,
            List<Category> discoveredCategories,
            StartupSeedItemsFetcher fetcher,
            XtreamCallback callback
    ) {
        if (discoveredCategories == null || discoveredCategories.isEmpty()) {
            callback.onError("Sem categorias para seed startup");
            return;
        }

        List<Category> candidates = new ArrayList<>();
        for (Category category : discoveredCategories) {
            if (category == null) {
                continue;
            }
            if (category.id == null || category.id.trim().isEmpty()) {
                continue;
            }
            candidates.add(category);
            if (candidates.size() >= STARTUP_SEED_MAX_CANDIDATES) {
                break;
            }
        }
        if (candidates.isEmpty()) {
            callback.onError("Sem candidatos de categoria para seed startup");
            return;
        }
        MigrationFlags.log("SEED_PICK start domain=" + type + " source=startup_guard candidates=" + candidates.size());
        trySeedCandidate(
                type,
                candidates,
                0,
                new ArrayList<>(),
                null,
                fetcher,
                callback
        );
    }

}
