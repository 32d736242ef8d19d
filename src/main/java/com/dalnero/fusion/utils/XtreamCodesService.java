/*
 * Talks to a server's player_api.php endpoint to load live, movie and series categories, stream
 * lists, series and movie details and short EPG listings, streaming the JSON into Category,
 * ContentItem and EpgEntry objects. extractServerInfo must run first, because every request URL
 * and play URL is built from serverUrl, username and password. Each list request passes through a
 * single-flight map keyed by the current request scope, so concurrent callers share one HTTP call.
 * Each also passes a catalog rate-limit gate keyed by account and server, which turns an HTTP 429
 * into a cooldown whose release task is posted on the main looper. A scope generation captured at
 * request start makes callbacks that arrive after setRequestScope fail with a cancellation
 * message. setRequestScope also cancels in-flight calls and clears the 24-hour category caches,
 * the 10-minute series-info cache and the rate-limit state.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.core.NetworkModule;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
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

/**
 * Serviço para integração com a API Xtream Codes
 * Permite carregar listas de filmes, séries e canais ao vivo
 *
 * Scopes in-flight requests, single-flight dedup and catalog rate-limit state to the current
 * account/server; state maps are keyed by a scope string so a switch can clear or ignore another
 * scope's entries.
 *
 * Serviço para interagir com a API do Xtream Codes
 * Permite obter listas de categorias e streams (filmes, séries, canais)
 *
 * Serviço para gerenciar requisições à API Xtream Codes
 *
 * Serviço para comunicação com servidores Xtream Codes API
 */
public class XtreamCodesService {

    /**
     * Receives series details from getSeriesInfo. Every listener gets its own copy, made by
     * re-parsing the JSON text of the cached or fetched object, so a listener can change what it
     * receives without affecting other listeners or the cache. Errors arrive as plain strings.
     * Strings that start with "rate_limit_http_429" carry the remaining cooldown, and strings that
     * start with "AUTH_INVALID:" also trigger the session-invalid broadcast.
     */
    public interface SeriesInfoCallback {
        void onError(String error);

        void onSuccess(JSONObject seriesInfo);
    }

    /**
     * Immutable snapshot of the catalog rate-limit gate for one account and server scope. active
     * is true while a cooldown has time left or a release probe is in flight. retryAfterMs holds
     * the remaining or effective wait, and rateLimitUntilMs is the absolute wall-clock end of the
     * cooldown, or 0 when no cooldown runs. Instances come from registerGlobalCatalogRateLimit,
     * getCatalogGlobalRateLimitStatus, getCatalogBlockStatusForDomain and precheckLiveRequest.
     * Those methods rebuild it with active=false to let a probe owner or an interactive live
     * request through.
     */
    public static final class CatalogRateLimitStatus {
        public final String accountKey;
        public final String serverScope;
        public final boolean active;
        public final long retryAfterMs;
        public final long rateLimitUntilMs;
        /**
         * Number of 429 responses registered for this key since the state was last cleared. When
         * the server sends no Retry-After header, resolveGlobalCatalogRetryAfterMs uses this count
         * to grow the backoff.
         */
        public final int consecutiveRateLimits;
        /**
         * Always "catalog_global" in the instances built here. reason is one of "cooldown_active",
         * "probe_in_flight", "idle", "probe_owner" or "interactive_background_bypass".
         */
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

    /**
     * Marks who asked for a live request. Any null request class is treated as BACKGROUND. An
     * INTERACTIVE live request may pass a cooldown that a BACKGROUND request registered (see
     * canBypassLiveInteractiveBackgroundCooldown). A cooldown registered by an INTERACTIVE request
     * blocks everyone.
     */
    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE
    }

    /**
     * Final result for every stream-list loader. It is also used by checkApiAvailable, which
     * reports success with an empty list. When several callers are merged by single-flight, they
     * all receive the same list instance.
     */
    public interface XtreamCallback {
        void onError(String error);

        void onSuccess(List<ContentItem> items);
    }

    public interface XtreamCategoriesCallback {
        void onError(String error);

        void onSuccess(List<Category> categories);
    }

    /**
     * Private adapter between requestCategoriesViaOkHttp and the public getters. It keeps the raw
     * HTTP outcome apart from the single-flight listeners, so the getter can first check the scope
     * generation, store the cache or fall back to stale data, and only then finish the
     * single-flight entry.
     */
    private interface CategoryHttpCallback {
        void onError(String error);

        void onSuccess(List<Category> categories);
    }

    /**
     * A category id and its display name. parseCategoryListResponse creates one only when both
     * values are non-empty after trimming. The id is used as the key of the id-to-name maps that
     * the stream parsers use to fill ContentItem groups.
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
     * One waiter on a pending stream single-flight entry. It holds a final callback and an
     * optional preview callback, and either may be null. beginStreamSingleFlight stores a listener
     * only when at least one of the two is present.
     */
    private static final class StreamRequestListener {
        final XtreamCallback callback;
        final XtreamPreviewCallback preview;

        StreamRequestListener(XtreamCallback callback, XtreamPreviewCallback preview) {
            this.callback = callback;
            this.preview = preview;
        }
    }

    /**
     * One programme from the short EPG. Both timestamps are milliseconds since the epoch, because
     * parseSingleEpg converts values given in seconds. title is never empty: it becomes
     * "Programação" when the server sends none.
     */
    public static class EpgEntry {
        public String description;
        public long endTimestamp;
        public long startTimestamp;
        public String title;
    }

    /**
     * Series details together with the time they were stored. isValid accepts entries up to
     * SERIES_INFO_CACHE_TTL_MS (600000 ms, ten minutes) old. For example, an entry stored 9
     * minutes ago is served, and one stored 11 minutes ago is treated as missing.
     */
    private static class CachedSeriesInfo {
        final JSONObject data;
        final long timestamp;

        CachedSeriesInfo(JSONObject data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }

        boolean isValid() {
            return System.currentTimeMillis() - timestamp <= SERIES_INFO_CACHE_TTL_MS;
        }
    }

    private static final String TAG = "XtreamCodesService";
    private static final String LOAD_TAG = "XtreamLoad";
    /**
     * A candidate category that returns at least 40 items is chosen at once. trySeedCandidate asks
     * the fetcher for 40 items and compares against that same number.
     */
    private static final int STARTUP_SEED_PAGE_SIZE = 40;
    /**
     * fetchSeededStartupItems tries at most three categories that have a usable id, in the order
     * discovered.
     */
    private static final int STARTUP_SEED_MAX_CANDIDATES = 3;
    /**
     * Local broadcast action sent when a response shows the account is expired or blocked.
     * notifyGlobalAuthInvalidIfNeeded builds its Intent with the same literal string and uses the
     * EXTRA_AUTH_INVALID_REASON key for the message.
     */
    public static final String ACTION_AUTH_INVALID_SESSION = "p2play.AUTH_INVALID_SESSION";
    public static final String EXTRA_AUTH_INVALID_REASON = "auth_invalid_reason";
    public static final String EXTRA_CATALOG_RATE_LIMIT_ACCOUNT = "catalog_rate_limit_account";
    public static final String EXTRA_CATALOG_RATE_LIMIT_SERVER_SCOPE = "catalog_rate_limit_server_scope";
    public static final String EXTRA_CATALOG_RATE_LIMIT_SOURCE = "catalog_rate_limit_source";
    /**
     * Local broadcast action sent by releaseGlobalCatalogRateLimit once the catalog cooldown has
     * expired. CATALOG_RATE_LIMIT_RELEASED_ACTION holds the same value, and the three
     * EXTRA_CATALOG_RATE_LIMIT_* keys above name its extras.
     */
    public static final String ACTION_CATALOG_RATE_LIMIT_RELEASED = "p2play.CATALOG_RATE_LIMIT_RELEASED";
    private static final String PREF_LAST_SEED_CATEGORY_MOVIES = "seed_category_movies";
    private static final String PREF_LAST_SEED_CATEGORY_SERIES = "seed_category_series";
    private static final String PREF_LAST_SEED_CATEGORY_LIVE = "seed_category_live";
    /**
     * 24 hours in milliseconds. The category getters compare the cache age against the literal
     * 86400000L, which has the same value.
     */
    private static final long CATEGORY_CACHE_TTL_MS = 86400000L;
    private static final long GLOBAL_CATALOG_RATE_LIMIT_MAX_MS = 15000L;
    private static final long GLOBAL_CATALOG_RATE_LIMIT_MIN_MS = 3000L;
    private static final long GLOBAL_CATALOG_RATE_LIMIT_STEP_MS = 3000L;
    /**
     * Upper bound on attempts for one get_series_info call. fetchSeriesInfoRawWithRetry compares
     * attempt < 3, so attempts 1, 2 and 3 are made before it gives up.
     */
    private static final int MAX_SERIES_INFO_RETRIES = 3;
    private static final long SERIES_INFO_CACHE_TTL_MS = 600000L;
    private static final long SERIES_INFO_RATE_LIMIT_MAX_MS = 60000L;
    private static final long SERIES_INFO_RATE_LIMIT_MIN_MS = 3000L;
    private static final long SINGLE_FLIGHT_STALE_MS = 20000L;
    private static final String XTREAM_CACHE_PREFS = "XtreamDataCache";
    /**
     * Process-wide record of the last auth-invalid detection, shared by every instance of this
     * service. The fields are volatile so that the static hasRecentAuthInvalidDetected* readers on
     * other threads see the latest write. A detection time of 0 means nothing is recorded.
     */
    private static volatile long sLastAuthInvalidBroadcastAtMs = 0L;
    private static volatile long sLastAuthInvalidDetectedAtMs = 0L;
    private static volatile String sLastAuthInvalidReason = "";
    private static volatile String sLastAuthInvalidSessionKey = "";
    /**
     * Category ids already warned about as missing from the id-to-name map. All three item parsers
     * share this set, so each unknown id is logged once per process instead of once per item.
     */
    private static final Set<String> unmappedCategoryIdsLogged = new HashSet<>();
    /**
     * Diagnostic counters incremented by the record* helpers. They are static, so they add up
     * across every instance and account scope.
     */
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
    /**
     * Credentials and the base URL are set by extractServerInfo and read from OkHttp and Volley
     * callback threads, which is why these fields are volatile. outputFormat is stored lowercased
     * but no URL built here uses it.
     */
    private Context context;
    private volatile String serverUrl;
    private volatile String username;
    private volatile String password;
    private volatile String outputFormat;
    /**
     * Volley queue taken from VolleyCacheManager. ensureRequestQueue swaps in the current queue if
     * that singleton was recreated, so cancelAll always targets the queue in use.
     */
    private volatile RequestQueue requestQueue;
    private OkHttpClient okHttpClient;
    private final List<Category> reusableCategoryList = new ArrayList<>();
    private final List<ContentItem> reusableContentList = new ArrayList<>();
    private final List<EpgEntry> reusableEpgList = new ArrayList<>();
    // Cache de categorias por dominio (TTL 24h).
    private volatile List<Category> cachedMovieCategories = null;
    /**
     * A timestamp of 0 means the list was never loaded or was cleared. The getters also reject an
     * empty cached list, so an empty server answer is fetched again on the next call.
     */
    private volatile long cachedMovieCategoriesTs = 0L;
    private volatile List<Category> cachedSeriesCategories = null;
    private volatile long cachedSeriesCategoriesTs = 0L;
    private volatile List<Category> cachedLiveCategories = null;
    private volatile long cachedLiveCategoriesTs = 0L;
    /**
     * Category id-to-name maps filled together with the movie and series category lists. getMovies
     * and getSeries use a non-empty map to skip the categories request and go straight to the
     * stream list.
     */
    private volatile java.util.Map<String, String> cachedMovieCategoryMap = null;
    private volatile java.util.Map<String, String> cachedSeriesCategoryMap = null;
    /**
     * Category single-flight state. Both maps use the same key, "<scope>|live_categories",
     * "|movie_categories" or "|series_categories", and both are only changed while this lock is
     * held. The start time is used to expire an entry after STALE_INFLIGHT_MAX_MS.
     */
    private final Object categorySingleFlightLock = new Object();
    private final Map<String, List<XtreamCategoriesCallback>> pendingCategoryCallbacks = new HashMap<>();
    private final Map<String, Long> pendingCategoryStartedAt = new HashMap<>();
    /**
     * Stream single-flight state, keyed by buildStreamSingleFlightKey and guarded by
     * streamSingleFlightLock. Each entry lives from beginStreamSingleFlight until a finish,
     * handoff or clear removes it.
     */
    private final Object streamSingleFlightLock = new Object();
    private final Map<String, List<StreamRequestListener>> pendingStreamCallbacks = new HashMap<>();
    private final Map<String, Long> pendingStreamStartedAt = new HashMap<>();
    /**
     * Series details by buildSeriesInfoCacheKey. Only responses that contain episodes are stored.
     * Entries stay until the scope is cleared, but getSeriesInfo serves them only while isValid.
     */
    private final Map<String, CachedSeriesInfo> seriesInfoCache = new ConcurrentHashMap<>();
    private final Object seriesInfoSingleFlightLock = new Object();
    /**
     * Series-info single-flight, keyed like the cache, so the same series in the same scope shares
     * one fetch.
     */
    private final Map<String, List<SeriesInfoCallback>> pendingSeriesInfoCallbacks = new HashMap<>();
    private final Map<String, Long> pendingSeriesInfoStartedAt = new HashMap<>();
    /**
     * Per-requestScopeKey cooldown for get_series_info after a 429. It holds the end time, a
     * counter and the pending release task. This state is separate from the global catalog gate
     * below.
     */
    private final Map<String, Long> seriesDetailsRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> seriesDetailsRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> seriesDetailsRateLimitReleaseTasks = new ConcurrentHashMap<>();
    /**
     * Global catalog gate for live, movie and series lists, keyed by
     * buildGlobalCatalogRateLimitKey. It holds the cooldown end, the 429 streak, the pending
     * release task, the probe flag and the probe domain, a registration counter, the interactive
     * owner and the class of request that caused the cooldown.
     */
    private final Map<String, Long> globalCatalogRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> globalCatalogRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> globalCatalogRateLimitReleaseTasks = new ConcurrentHashMap<>();
    private final Map<String, Boolean> globalCatalogProbeInFlight = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogProbeDomains = new ConcurrentHashMap<>();
    private final Map<String, Long> globalCatalogGenerations = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogInteractivePendingOwners = new ConcurrentHashMap<>();
    private final Map<String, RequestClass> globalCatalogRateLimitRequestClasses = new ConcurrentHashMap<>();
    /**
     * Keys "<gate key>|<domain>" for resumes already scheduled. markCatalogResumeScheduled uses
     * Set.add, so only the first caller per domain gets true.
     */
    private final Set<String> globalCatalogResumeScheduled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Release tasks for both rate limits are posted here, so they run on the main thread, not on
     * OkHttp threads.
     */
    private final Handler rateLimitHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by setRequestScope. Each request captures the value when it starts, and
     * isGenerationValid rejects callbacks whose captured value no longer matches.
     */
    private final AtomicInteger scopeGeneration = new AtomicInteger(0);
    private volatile String requestScopeKey = "default";
    /**
     * Tag put on every Volley request. setRequestScope swaps in a new object and cancels by the
     * old one, so only requests of the previous scope are cancelled.
     */
    private volatile Object volleyScopeTag = new Object();
    /**
     * OkHttp calls that have been enqueued and not yet answered. A call is added before enqueue
     * and removed first thing in onFailure and onResponse, so cancelAllXtreamRequestsInternal can
     * reach every pending call.
     */
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * At most one EPG call is tracked. requestShortEpg cancels the previous one under this lock
     * before it stores the new one.
     */
    private final Object epgCallLock = new Object();
    private volatile Call currentEpgCall;
    private static final String XTREAM_USER_AGENT = "HTVIBO";
    private static final int MAX_ITEMS = Integer.MAX_VALUE;
    private static final long MAX_PAYLOAD_BYTES = Long.MAX_VALUE;
    /**
     * Number of parsed items after which the movie and series full loaders send one preview. The
     * loaders compare against the literal 30.
     */
    private static final int PREVIEW_ITEMS = 30;
    private static final String EPG_SOURCE_SHORT_STREAM = "short_stream_id";
    private static final String EPG_SOURCE_SHORT_EPG_PRIMARY = "short_epg_id_primary";
    private static final String EPG_SOURCE_SHORT_EPG_COMPAT = "short_epg_id_compat";

    /**
     * Only the HTTP clients are prepared here. serverUrl, username and password stay null until
     * extractServerInfo succeeds.
     */
    public XtreamCodesService(Context context) {
        this.context = context;
        this.requestQueue = VolleyCacheManager.getRequestQueue(context);
        this.okHttpClient = NetworkModule.okHttpClientForLargePayloads(context);
    }

    /**
     * Query values are joined as they are, without URL encoding. category_id is appended only when
     * asked for and non-empty, so a null or empty id asks the server for the whole domain.
     */
    private String buildActionUrl(String action, String categoryId, boolean includeCategoryId) {
        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=" + action;
        if (includeCategoryId && categoryId != null && !categoryId.isEmpty()) {
            url += "&category_id=" + categoryId;
        }
        return url;
    }

    /**
     * When this returns true, a failed filtered request is retried without category_id. That retry
     * is refused during the startup window, so it never turns into a full load that
     * shouldBlockFullLoadDuringStartup would reject. It is also refused when the flag is off or
     * when there was no category to drop.
     */
    private boolean canTryDualFallback(String categoryId) {
        if (isStartupMinWindowActive()) {
            return false;
        }
        return MigrationFlags.isDualEndpointFallbackEnabled(context)
                && categoryId != null
                && !categoryId.isEmpty();
    }

    /**
     * For example, 429 gives "rate_limit_http_429", which isLiveCatalogDeferredError recognises,
     * and 503 gives "http_503".
     */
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
     * Debug hook. When a forced error is configured for the action, it is delivered at once and
     * true tells the caller to stop before any cache or network work. This path peeks at the
     * category error, while the stream path below consumes its error.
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

    /**
     * Same hook for full stream loads. It runs before the single-flight entry exists, so the
     * forced error reaches only this caller.
     */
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

    /**
     * Used by the limited loaders after their single-flight entry has started, so a forced error
     * reaches every merged listener through finishStreamSingleFlightError.
     */
    private String consumeForcedStreamDebugError(String action) {
        return DebugFallbackController.consumeForcedXtreamContentError(context, action);
    }

    /**
     * True only while AppPrefs has startup_preload_min_active set and startup_home_min_done not
     * set. Any failure reading the preferences counts as inactive.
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

    /**
     * Movie and series categories always use the BACKGROUND class.
     */
    private void requestCategoriesViaOkHttp(String url, String sourceDomain, CategoryHttpCallback callback) {
        requestCategoriesViaOkHttp(url, sourceDomain, RequestClass.BACKGROUND, callback);
    }

    /**
     * Checks the gate before any HTTP work. LIVE goes through precheckLiveRequest, so an
     * INTERACTIVE caller may bypass a background cooldown, and other domains go through
     * precheckCatalogRequest. If the gate is active, the callback gets a deferred_rate_limit error
     * and nothing is sent.
     */
    private void requestCategoriesViaOkHttp(String url, String sourceDomain, RequestClass requestClass, CategoryHttpCallback callback) {
        CatalogRateLimitStatus gate = "LIVE".equals(sourceDomain)
                ? precheckLiveRequest("categories", null, requestClass)
                : precheckCatalogRequest(sourceDomain, "categories", null);
        if (gate.active) {
            if (callback != null) {
                callback.onError(buildCatalogDeferredError(gate, sourceDomain, null, "categories", gate.reason));
            }
            return;
        }
        // Counted only after the gate passed, so deferred requests are not counted as started.
        markCatalogRequestStarted(sourceDomain, "categories", null);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", XTREAM_USER_AGENT)
                .header("Accept", "*/*")
                .build();
        Call call = okHttpClient.newCall(request);
        // Registered before enqueue so that a cancel issued while the call is queued still finds
        // it.
        inFlightCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call also lands here, carrying IOException's message. The getter's
                // generation check then turns it into a cancellation error when the scope changed.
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
                        // A 429 starts or extends the global cooldown for every catalog domain.
                        // This caller gets a deferred error and no retry is made.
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
                    // The body is read whole. parseCategoryListResponse may throw
                    // IllegalStateException("AUTH_INVALID:..."). The catch below forwards that
                    // message, and finishCategorySingleFlightError later broadcasts it.
                    String responseBody = body != null ? body.string() : "";
                    List<Category> categories = parseCategoryListResponse(responseBody, sourceDomain);
                    // A successful answer ends a pending release probe, but only if this domain
                    // owns the probe.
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
     * Lenient parse of a category list. Empty and HTML bodies give an empty list. A non-array body
     * that mentions an auth failure throws. Invalid JSON is logged and gives an empty list. For
     * example, [{"category_id":"7","category_name":" News "},{"category_id":"","name":"X"}] yields
     * one Category("7","News"), and the second entry is dropped for its empty id.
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
        // Arrays skip the auth check, because the substring match would flag a normal list that
        // merely has a category named, say, "Blocked".
        String authReason = raw.startsWith("[") ? null : extractAuthInvalidReason(raw);
        if (authReason != null) {
            throw new IllegalStateException("AUTH_INVALID:" + authReason);
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                String id = obj.optString("category_id", "").trim();
                String name = obj.optString("category_name", "").trim();
                // Some servers send the label under "name", which is read only when category_name
                // is empty.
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
     * words such as "blocked" or "banned" is treated as an invalid account, which is why category
     * lists (JSON arrays) are not passed here. Every match maps to the single reason
     * "account_expired_or_blocked".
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
     * Reads the whole top-level object, keeping only the error, message and status values. Numbers
     * and booleans are turned into text, and nested values are skipped. The values are joined with
     * spaces and passed to extractAuthInvalidReason. For example,
     * {"user_info":{},"message":"Access denied"} gives "Access denied ", which matches. Any parse
     * failure returns null, and callers close the reader either way.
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

    /**
     * Stores the chosen seed category under keys suffixed with the request scope. For example,
     * MOVIES in scope "acc1" writes seed_category_movies_acc1, seed_category_movies_ts_acc1,
     * seed_category_movies_items_acc1 and seed_category_movies_reason_acc1. Any type other than
     * MOVIES or SERIES uses the live keys, and a negative item count is stored as 0.
     */
    private void persistStartupSeed(String type, String categoryId, int itemsReturned, String pickSource) {
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return;
        }
        try {
            String baseKey = PREF_LAST_SEED_CATEGORY_LIVE;
            if ("MOVIES".equals(type)) {
                baseKey = PREF_LAST_SEED_CATEGORY_MOVIES;
            } else if ("SERIES".equals(type)) {
                baseKey = PREF_LAST_SEED_CATEGORY_SERIES;
            }
            SharedPreferences prefs = context.getSharedPreferences(XTREAM_CACHE_PREFS, Context.MODE_PRIVATE);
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

    /**
     * Abstraction over a limited loader, so the seed logic can probe categories of any domain.
     */
    private interface StartupSeedItemsFetcher {
        void fetch(String categoryId, int limit, XtreamCallback callback);
    }

    /**
     * Picks a startup category by probing at most three discovered categories, skipping null ones
     * and ones with a blank id, in list order. callback is called directly and must not be null.
     * It gets an error at once when nothing is left to try.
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

        // Only ids are checked here. Names may be empty, because the name is not needed to fetch
        // items.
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

    /**
     * A pending single-flight entry older than 20 s is treated as stuck. A new caller with the
     * same key then expires its listeners and starts a fresh request.
     */
    private static final long STALE_INFLIGHT_MAX_MS = 20_000L;
    /**
     * Auth-invalid broadcasts are limited to one per 5 s across all instances, because the
     * timestamp is static.
     */
    private static final long AUTH_INVALID_BROADCAST_THROTTLE_MS = 5_000L;
    
    /**
     * Callback de preview precoce para progressive loading inicial.
     */
    public interface XtreamPreviewCallback {
        /**
         * Called at most once per loader run, with a partial copy of the list parsed so far. The
         * final callback still receives the full list.
         */
        void onPreview(List<ContentItem> items);
    }

    /**
     * Re-issues the request for one listener after the single-flight entry was handed off. Each
     * invocation goes through the single-flight again.
     */
    private interface StreamFallbackInvoker {
        void invoke(XtreamCallback normalCallback, XtreamPreviewCallback previewCallback);
    }

    /**
     * Recursive walk over the candidates. The first category that returns at least 40 items wins
     * at once. Otherwise the largest result wins when the list is exhausted. Errors and blank ids
     * move on to the next index. For example, candidates A, B and C returning 12 items, 25 items
     * and an error choose B with 25 items and reason fallback_max_items. If all return nothing,
     * the callback gets an error.
     */
    private void trySeedCandidate(String domain,
                                  List<Category> candidates,
                                  int index,
                                  List<ContentItem> bestItems,
                                  String bestCategoryId,
                                  StartupSeedItemsFetcher fetcher,
                                  XtreamCallback callback) {
        if (index >= candidates.size()) {
            if (bestItems == null || bestItems.isEmpty()) {
                callback.onError("Seed startup sem itens para domain=" + domain);
                return;
            }
            // bestItems only becomes non-empty together with the category that produced it, so the
            // first candidate's id is a last resort.
            String categoryId = bestCategoryId != null
                    ? bestCategoryId
                    : candidates.get(0).id;
            persistStartupSeed(domain, categoryId, bestItems.size(), "fallback_max_items_startup_guard");
            MigrationFlags.log("SEED_PICK chosen domain=" + domain
                    + " category=" + categoryId
                    + " items=" + bestItems.size()
                    + " reason=fallback_max_items"
                    + " source=startup_guard");
            // A copy is delivered, so the caller cannot change the list held for comparison.
            callback.onSuccess(new ArrayList<>(bestItems));
            return;
        }

        Category candidate = candidates.get(index);
        String categoryId = candidate == null ? null : candidate.id;
        if (categoryId == null || categoryId.trim().isEmpty()) {
            trySeedCandidate(domain, candidates, index + 1, bestItems, bestCategoryId, fetcher, callback);
            return;
        }

        fetcher.fetch(categoryId, 40, new XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                // A null result counts as zero items and never replaces the current best.
                List<ContentItem> safeItems = items == null ? new ArrayList<>() : items;
                int itemCount = safeItems.size();
                MigrationFlags.log("SEED_PICK try domain=" + domain
                        + " category=" + categoryId
                        + " items=" + itemCount
                        + " source=startup_guard");

                List<ContentItem> bestNow = bestItems;
                String bestCategoryNow = bestCategoryId;
                // The comparison is strict, so a tie keeps the earlier candidate. Because the
                // initial best list is empty, the first non-empty result always becomes the best.
                if (bestNow == null || itemCount > bestNow.size()) {
                    bestNow = safeItems;
                    bestCategoryNow = categoryId;
                }

                // Reaching the page size ends the search without trying the remaining candidates.
                if (itemCount >= 40) {
                    persistStartupSeed(domain, categoryId, itemCount, "first_ge_page_size_startup_guard");
                    MigrationFlags.log("SEED_PICK chosen domain=" + domain
                            + " category=" + categoryId
                            + " items=" + itemCount
                            + " reason=first_ge_page_size"
                            + " source=startup_guard");
                    callback.onSuccess(new ArrayList<>(safeItems));
                    return;
                }

                trySeedCandidate(domain, candidates, index + 1, bestNow, bestCategoryNow, fetcher, callback);
            }

            @Override
            public void onError(String error) {
                MigrationFlags.log("SEED_PICK try domain=" + domain
                        + " category=" + categoryId
                        + " error=" + (error == null ? "unknown" : error.replace(' ', '_'))
                        + " source=startup_guard");
                trySeedCandidate(domain, candidates, index + 1, bestItems, bestCategoryId, fetcher, callback);
            }
        });
    }
    
    private void logMigration(String message) {
        MigrationFlags.log("XtreamCodesService: " + message);
    }

    private boolean shouldTruncateOnSafetyLimit() {
        return MigrationFlags.isStreamTruncationOnLimitEnabled(context);
    }

    /**
     * Builds the stream single-flight key. For example, scope "acc", action get_vod_streams and
     * category " 5 " give "acc|get_vod_streams|5". A null or blank category gives
     * "acc|get_vod_streams|ALL", so all unfiltered requests of that action share one entry.
     */
    private String buildStreamSingleFlightKey(String action, String categoryId) {
        String category = categoryId != null && !categoryId.trim().isEmpty() ? categoryId.trim() : "ALL";
        return requestScopeKey + "|" + action + "|" + category;
    }

    // Single-flight de streams por chave
    private boolean beginStreamSingleFlight(String inflightKey,
                                            XtreamCallback callback,
                                            XtreamPreviewCallback previewCallback) {
        // Returns true when the caller now owns the key and must send the request, and false when
        // it joined a pending one. For example, a call at t=0 owns the key, a call at t=5 s joins
        // it, and a call at t=25 s sees age 25000 > 20000. That third call sends
        // "stale_expired_after_25000ms" to the first two and becomes the new owner. A missing
        // start time counts as infinitely old.
        synchronized (streamSingleFlightLock) {
            long now = System.currentTimeMillis();
            List<StreamRequestListener> existing = pendingStreamCallbacks.get(inflightKey);
            if (existing != null) {
                Long startedAtObj = pendingStreamStartedAt.get(inflightKey);
                long ageMs = startedAtObj != null ? (now - startedAtObj) : Long.MAX_VALUE;
                if (ageMs > STALE_INFLIGHT_MAX_MS) {
                    List<StreamRequestListener> stale = new ArrayList<>(existing);
                    pendingStreamCallbacks.remove(inflightKey);
                    pendingStreamStartedAt.remove(inflightKey);
                    logMigration("expire stale inflight stream key=" + inflightKey + " ageMs=" + ageMs + " orphanCallbacks=" + stale.size());
                    for (StreamRequestListener s : stale) {
                        if (s != null && s.callback != null) {
                            try { s.callback.onError("stale_expired_after_" + ageMs + "ms"); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    // Listeners with neither callback are not stored. The call still counts as
                    // deduplicated and still returns false, so no second request is sent.
                    if (callback != null || previewCallback != null) {
                        existing.add(new StreamRequestListener(callback, previewCallback));
                    }
                    recordXtreamRequestDeduped();
                    MigrationFlags.log("XTREAM_REQUEST_DEDUPED type=stream key=" + DebugLogger.sanitize(inflightKey));
                    logMigration("reuse inflight stream key=" + inflightKey + " ageMs=" + ageMs);
                    return false;
                }
            }

            List<StreamRequestListener> callbacks = new ArrayList<>();
            if (callback != null || previewCallback != null) {
                callbacks.add(new StreamRequestListener(callback, previewCallback));
            }
            pendingStreamCallbacks.put(inflightKey, callbacks);
            pendingStreamStartedAt.put(inflightKey, now);
            logMigration("enqueue stream key=" + inflightKey);
            return true;
        }
    }

    /**
     * Snapshots the listeners under the lock and calls them outside it, so a preview handler may
     * start new requests without deadlocking. A key that has already finished is ignored. The
     * entry stays pending for the final result.
     */
    private void dispatchStreamPreview(String inflightKey, List<ContentItem> previewItems) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            List<StreamRequestListener> pending = pendingStreamCallbacks.get(inflightKey);
            if (pending == null) return;
            callbacks = new ArrayList<>(pending);
        }

        for (StreamRequestListener listener : callbacks) {
            if (listener != null && listener.preview != null) {
                try {
                    listener.preview.onPreview(previewItems);
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao emitir preview no single-flight", e);
                }
            }
        }
    }

    /**
     * Removing the entry under the lock makes sure each listener is completed only once, even if
     * cancellation runs at the same time. A null list becomes an empty one, and every listener
     * receives the same list instance.
     */
    private void finishStreamSingleFlightSuccess(String inflightKey, List<ContentItem> items) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            callbacks = pendingStreamCallbacks.remove(inflightKey);
            pendingStreamStartedAt.remove(inflightKey);
        }
        logMigration("finish stream success key=" + inflightKey + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        List<ContentItem> payload = items == null ? new ArrayList<>() : items;
        for (StreamRequestListener listener : callbacks) {
            if (listener != null && listener.callback != null) {
                listener.callback.onSuccess(payload);
            }
        }
    }

    /**
     * A blank error is replaced with a generic message. An "AUTH_INVALID:" error is recorded and
     * may be broadcast before the listeners hear of it.
     */
    private void finishStreamSingleFlightError(String inflightKey, String error) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            callbacks = pendingStreamCallbacks.remove(inflightKey);
            pendingStreamStartedAt.remove(inflightKey);
        }
        logMigration("finish stream error key=" + inflightKey + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        String safeError = error == null || error.trim().isEmpty()
                ? "Erro ao carregar conteúdo"
                : error;
        notifyGlobalAuthInvalidIfNeeded(safeError);
        for (StreamRequestListener listener : callbacks) {
            if (listener != null && listener.callback != null) {
                listener.callback.onError(safeError);
            }
        }
    }

    /**
     * Ends the entry and re-runs the request for each remaining listener through fallbackInvoker.
     * The first re-run usually owns the new unfiltered key and later ones join it, so one fallback
     * HTTP call serves them all. A listener with no callbacks is dropped.
     */
    private void handoffStreamSingleFlightToFallback(String inflightKey,
                                                     StreamFallbackInvoker fallbackInvoker) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            callbacks = pendingStreamCallbacks.remove(inflightKey);
            pendingStreamStartedAt.remove(inflightKey);
        }
        logMigration("handoff stream fallback key=" + inflightKey + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) {
            return;
        }
        for (StreamRequestListener listener : callbacks) {
            if (listener == null || (listener.callback == null && listener.preview == null)) {
                continue;
            }
            fallbackInvoker.invoke(listener.callback, listener.preview);
        }
    }

    // Single-flight de categorias por chave
    private boolean beginCategorySingleFlight(String requestUrl, XtreamCategoriesCallback callback) {
        // Category counterpart of beginStreamSingleFlight with the same 20 s stale rule. The key
        // passed in is the scope-qualified domain key, not a URL, despite the parameter name.
        synchronized (categorySingleFlightLock) {
            long now = System.currentTimeMillis();
            List<XtreamCategoriesCallback> existing = pendingCategoryCallbacks.get(requestUrl);
            if (existing != null) {
                Long startedAtObj = pendingCategoryStartedAt.get(requestUrl);
                long ageMs = startedAtObj != null ? (now - startedAtObj) : Long.MAX_VALUE;
                if (ageMs > STALE_INFLIGHT_MAX_MS) {
                    List<XtreamCategoriesCallback> stale = new ArrayList<>(existing);
                    pendingCategoryCallbacks.remove(requestUrl);
                    pendingCategoryStartedAt.remove(requestUrl);
                    logMigration("expire stale inflight category key=" + requestUrl + " ageMs=" + ageMs + " orphanCallbacks=" + stale.size());
                    for (XtreamCategoriesCallback cb : stale) {
                        if (cb != null) {
                            try { cb.onError("stale_expired_after_" + ageMs + "ms"); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    if (callback != null) {
                        existing.add(callback);
                    }
                    recordXtreamRequestDeduped();
                    MigrationFlags.log("XTREAM_REQUEST_DEDUPED type=category key=" + DebugLogger.sanitize(requestUrl));
                    logMigration("reuse inflight category key=" + requestUrl + " ageMs=" + ageMs);
                    return false;
                }
            }

            List<XtreamCategoriesCallback> callbacks = new ArrayList<>();
            if (callback != null) {
                callbacks.add(callback);
            }
            pendingCategoryCallbacks.put(requestUrl, callbacks);
            pendingCategoryStartedAt.put(requestUrl, now);
            logMigration("enqueue category key=" + requestUrl);
            return true;
        }
    }

    /**
     * A null list becomes an empty one, and all listeners share the same list. The getters pass a
     * copy of the cached list, so listeners never hold the cache itself.
     */
    private void finishCategorySingleFlightSuccess(String requestUrl, List<Category> categories) {
        List<XtreamCategoriesCallback> callbacks;
        synchronized (categorySingleFlightLock) {
            callbacks = pendingCategoryCallbacks.remove(requestUrl);
            pendingCategoryStartedAt.remove(requestUrl);
        }
        logMigration("finish category success key=" + requestUrl + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        List<Category> payload = categories == null ? new ArrayList<>() : categories;
        for (XtreamCategoriesCallback cb : callbacks) {
            if (cb != null) {
                cb.onSuccess(payload);
            }
        }
    }

    /**
     * Records and broadcasts "AUTH_INVALID:" errors before the listeners are told, like the stream
     * version.
     */
    private void finishCategorySingleFlightError(String requestUrl, String error) {
        List<XtreamCategoriesCallback> callbacks;
        synchronized (categorySingleFlightLock) {
            callbacks = pendingCategoryCallbacks.remove(requestUrl);
            pendingCategoryStartedAt.remove(requestUrl);
        }
        logMigration("finish category error key=" + requestUrl + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        String safeError = error == null || error.trim().isEmpty()
                ? "Erro ao carregar categorias"
                : error;
        notifyGlobalAuthInvalidIfNeeded(safeError);
        for (XtreamCategoriesCallback cb : callbacks) {
            if (cb != null) {
                cb.onError(safeError);
            }
        }
    }

    /**
     * Every auth-invalid error updates the static record. The broadcast goes out only when 5 s
     * have passed since the last one. For example, errors at t=0 and t=3 s both update the record,
     * but only the first is broadcast. A broadcast failure is ignored.
     */
    private void notifyGlobalAuthInvalidIfNeeded(String errorMessage) {
        if (errorMessage == null || !errorMessage.startsWith("AUTH_INVALID:")) return;
        markAuthInvalidDetected(errorMessage, buildSessionKey(serverUrl, username));

        long now = System.currentTimeMillis();
        if (now - sLastAuthInvalidBroadcastAtMs < AUTH_INVALID_BROADCAST_THROTTLE_MS) return;
        sLastAuthInvalidBroadcastAtMs = now;

        try {
            Intent intent = new Intent("p2play.AUTH_INVALID_SESSION");
            intent.putExtra("auth_invalid_reason", errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            MigrationFlags.log("AUTH_INVALID_BROADCAST_SENT reason=" + DebugLogger.sanitize(errorMessage));
        } catch (Exception ignored) {
        }
    }

    /**
     * Static so that other parts of the app can record a detection. A null reason is stored as
     * "AUTH_INVALID:unknown".
     */
    public static void markAuthInvalidDetected(String reason, String sessionKey) {
        sLastAuthInvalidDetectedAtMs = System.currentTimeMillis();
        sLastAuthInvalidReason = reason != null ? reason : "AUTH_INVALID:unknown";
        sLastAuthInvalidSessionKey = sessionKey != null ? sessionKey : "";
    }

    /**
     * False when nothing is recorded, and also when the age is negative, for example after the
     * wall clock moved back.
     */
    public static boolean hasRecentAuthInvalidDetected(long maxAgeMs) {
        long detectedAt = sLastAuthInvalidDetectedAtMs;
        if (detectedAt <= 0) return false;
        long ageMs = System.currentTimeMillis() - detectedAt;
        return ageMs >= 0 && ageMs <= maxAgeMs;
    }

    /**
     * A blank session key never matches, so callers without a session get false.
     */
    public static boolean hasRecentAuthInvalidDetectedForSession(long maxAgeMs, String sessionKey) {
        if (!hasRecentAuthInvalidDetected(maxAgeMs)) return false;
        if (sessionKey == null || sessionKey.trim().isEmpty()) return false;
        return sessionKey.equals(sLastAuthInvalidSessionKey);
    }

    /**
     * Clears the record only when it belongs to the given session, so clearing one account never
     * hides a detection recorded for another.
     */
    public static void clearAuthInvalidForSession(String sessionKey) {
        if (sessionKey == null || sessionKey.trim().isEmpty()) return;
        if (!sessionKey.equals(sLastAuthInvalidSessionKey)) return;
        sLastAuthInvalidDetectedAtMs = 0L;
        sLastAuthInvalidReason = "";
        sLastAuthInvalidSessionKey = "";
    }

    /**
     * Normalised identity of a server and user. Both parts are trimmed and lowercased, and one
     * trailing slash is dropped from the server. For example, server "Srv/" and user " Bob" give
     * "srv|bob". If either part is blank the result is "", which the auth helpers treat as no
     * session.
     */
    public static String buildSessionKey(String serverUrl, String username) {
        String server = serverUrl != null ? serverUrl.trim().toLowerCase(Locale.US) : "";
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String user = username != null ? username.trim().toLowerCase(Locale.US) : "";
        if (server.isEmpty() || user.isEmpty()) return "";
        return server + "|" + user;
    }

    public static void recordWorkerStarted() {
        sDebugWorkersStarted.incrementAndGet();
    }

    public static void recordWorkerFinished() {
        sDebugWorkersFinished.incrementAndGet();
    }

    public static void recordWorkerDeduped() {
        sDebugWorkersDeduped.incrementAndGet();
    }

    private static void recordXtreamRequestStart(String requestClass) {
        sDebugTotalXtreamRequests.incrementAndGet();
        if ("LIVE".equals(requestClass)) {
            sDebugLiveRequests.incrementAndGet();
        } else if ("MOVIES".equals(requestClass)) {
            sDebugMovieRequests.incrementAndGet();
        } else if ("SERIES".equals(requestClass)) {
            sDebugSeriesRequests.incrementAndGet();
        }
    }

    private static void recordXtreamRequestDeduped() {
        sDebugDedupedRequests.incrementAndGet();
    }

    private static void recordXtreamRequestDeferred() {
        sDebugDeferredRequests.incrementAndGet();
    }

    private static void recordXtreamHttp429() {
        sDebugHttp429Count.incrementAndGet();
    }

    /**
     * Blank keys become "default", and setting the current key again does nothing. The key,
     * generation and Volley tag change together under the monitor. The old tag's requests are then
     * cancelled and the caches cleared outside it. The generation is bumped before cancelling, so
     * the callbacks of cancelled calls already see an invalid generation.
     */
    public void setRequestScope(String requestScopeKey, String reason) {
        String normalized = requestScopeKey == null || requestScopeKey.trim().isEmpty()
                ? "default"
                : requestScopeKey.trim();
        Object oldTag;
        synchronized (this) {
            if (normalized.equals(this.requestScopeKey)) {
                return;
            }
            this.requestScopeKey = normalized;
            this.scopeGeneration.incrementAndGet();
            oldTag = this.volleyScopeTag;
            // Nova geração invalida qualquer callback/cache associado à tag anterior.
            this.volleyScopeTag = new Object();
        }

        // The reason may be null here. cancelAllXtreamRequestsInternal and
        // clearAccountScopedMemoryCaches each put in their own default text.
        cancelAllXtreamRequestsInternal(oldTag, reason);
        clearAccountScopedMemoryCaches(reason == null ? "scope_changed" : reason);
    }

    /**
     * Reseta caches de memória sensíveis a conta/sessão.
     */
    public void clearAccountScopedMemoryCaches(String reason) {
        // Clears the category caches, the series details cache and both rate-limit states. The
        // global rate-limit state is only cleared for the gate key computed from the current
        // account and server.
        clearCategoryCache();

        int seriesCount = seriesInfoCache.size();
        seriesInfoCache.clear();
        clearCatalogRateLimitState();

        MigrationFlags.log("ACCOUNT_SCOPE_CATEGORY_CACHE_CLEARED scope="
                + shortScope(requestScopeKey)
                + " reason=" + (reason == null ? "unspecified" : reason)
                + " cleared=live,movie,series,category_maps,series_info"
                + " seriesInfoEntries=" + seriesCount);
    }

    /**
     * Limpa o cache de categorias.
     * Deve ser chamado quando o usuário trocar de conta ou servidor.
     */
    public void clearCategoryCache() {
        // The id-to-name maps are cleared too, so getMovies and getSeries fetch categories again
        // instead of using names from the previous account.
        cachedMovieCategories = null;
        cachedMovieCategoriesTs = 0;
        cachedSeriesCategories = null;
        cachedSeriesCategoriesTs = 0;
        cachedLiveCategories = null;
        cachedLiveCategoriesTs = 0;
        cachedMovieCategoryMap = null;
        cachedSeriesCategoryMap = null;
        logDebug(TAG, "🗑️ Cache de categorias limpo (troca de conta/servidor)");
    }

    public int getScopeGeneration() {
        return scopeGeneration.get();
    }

    /**
     * Compared by equality, so any scope change between capture and callback invalidates the
     * request, even if the scope later changes back.
     */
    private boolean isGenerationValid(int capturedGeneration) {
        return capturedGeneration == scopeGeneration.get();
    }

    /**
     * Uses the current tag, so it also cancels requests of the current scope without changing the
     * scope.
     */
    public int cancelAllXtreamRequests(String reason) {
        return cancelAllXtreamRequestsInternal(volleyScopeTag, reason);
    }

    public void forceExpireSingleFlights(String reason) {
        clearPendingSingleFlights(reason == null ? "force_expire" : reason);
    }

    /**
     * Empties all three single-flight maps and then tells every waiting listener. Each map is
     * copied and cleared under its own lock, and callbacks run after all locks are released. A
     * listener that throws does not stop the others.
     */
    private void clearPendingSingleFlights(String reason) {
        Map<String, List<StreamRequestListener>> streamPending;
        synchronized (streamSingleFlightLock) {
            streamPending = new HashMap<>(pendingStreamCallbacks);
            pendingStreamCallbacks.clear();
            pendingStreamStartedAt.clear();
        }
        Map<String, List<XtreamCategoriesCallback>> categoryPending;
        synchronized (categorySingleFlightLock) {
            categoryPending = new HashMap<>(pendingCategoryCallbacks);
            pendingCategoryCallbacks.clear();
            pendingCategoryStartedAt.clear();
        }
        Map<String, List<SeriesInfoCallback>> seriesInfoPending;
        synchronized (seriesInfoSingleFlightLock) {
            seriesInfoPending = new HashMap<>(pendingSeriesInfoCallbacks);
            pendingSeriesInfoCallbacks.clear();
            pendingSeriesInfoStartedAt.clear();
        }

        String streamMsg = "Requisição cancelada (" + reason + ")";
        for (Map.Entry<String, List<StreamRequestListener>> entry : streamPending.entrySet()) {
            List<StreamRequestListener> listeners = entry.getValue();
            if (listeners == null) continue;
            for (StreamRequestListener listener : listeners) {
                if (listener == null || listener.callback == null) continue;
                try {
                    listener.callback.onError(streamMsg);
                } catch (Exception ignored) {
                }
            }
        }

        String categoryMsg = "Requisição de categorias cancelada (" + reason + ")";
        for (Map.Entry<String, List<XtreamCategoriesCallback>> entry : categoryPending.entrySet()) {
            List<XtreamCategoriesCallback> listeners = entry.getValue();
            if (listeners == null) continue;
            for (XtreamCategoriesCallback l : listeners) {
                if (l == null) continue;
                try {
                    l.onError(categoryMsg);
                } catch (Exception ignored) {
                }
            }
        }

        String seriesInfoMsg = "Requisição de detalhes cancelada (" + reason + ")";
        for (Map.Entry<String, List<SeriesInfoCallback>> entry : seriesInfoPending.entrySet()) {
            List<SeriesInfoCallback> listeners = entry.getValue();
            if (listeners == null) continue;
            for (SeriesInfoCallback l : listeners) {
                if (l == null) continue;
                try {
                    l.onError(seriesInfoMsg);
                } catch (Exception ignored) {
                }
            }
        }

        logMigration("single-flight pending limpo reason=" + reason
                + " streamKeys=" + streamPending.size()
                + " categoryKeys=" + categoryPending.size()
                + " seriesInfoKeys=" + seriesInfoPending.size());
    }

    /**
     * ACCOUNT_SWITCH que cancela todas as requisições Xtream "em voo" (Volley + OkHttp) e zera
     * estados de single-flight pendentes, evitando callbacks tardios após troca de conta/base.
     */
    private int cancelAllXtreamRequestsInternal(Object volleyTagToCancel, String reason) {
        int cancelledCount = 0;

        try {
            RequestQueue queue = ensureRequestQueue();
            if (queue != null && volleyTagToCancel != null) {
                queue.cancelAll(volleyTagToCancel);
            }
        } catch (Exception e) {
            Log.w("XtreamCodesService", "Erro ao cancelar requisições Volley (reason=" + reason + ")", e);
        }

        // Cancela a call de EPG e as demais calls OkHttp em voo
        try {
            synchronized (epgCallLock) {
                if (currentEpgCall != null && !currentEpgCall.isCanceled()) {
                    // The EPG call is tracked only in currentEpgCall, not in inFlightCalls, so it
                    // is cancelled separately.
                    currentEpgCall.cancel();
                    cancelledCount++;
                }
            }
        } catch (Exception e) {
            Log.w("XtreamCodesService", "Erro ao cancelar EPG call (reason=" + reason + ")", e);
        }

        try {
            // Iterates over a copy, because callbacks remove calls from the set while this loop
            // runs.
            for (Call c : new ArrayList<>(inFlightCalls)) {
                if (c == null) continue;
                try {
                    if (!c.isCanceled()) {
                        c.cancel();
                        cancelledCount++;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.w("XtreamCodesService", "Erro ao cancelar calls OkHttp (reason=" + reason + ")", e);
        }

        // Reset single-flight sempre (evita replay de callbacks tardios / listener "morto").
        try {
            clearPendingSingleFlights(reason != null ? reason : "cancel_all");
        } catch (Exception e) {
            Log.w("XtreamCodesService", "Erro ao limpar single-flight pendente (reason=" + reason + ")", e);
        }

        logDebug("XtreamCodesService", "ACCOUNT_SWITCH: cancelled requests reason=" + reason + " count=" + cancelledCount);
        MigrationFlags.log("ACCOUNT_SCOPE_REQUESTS_CANCELLED"
                + " subsystem=XtreamCodesService"
                + " scope=" + shortScope(requestScopeKey)
                + " count=" + cancelledCount
                + " reason=" + (reason != null ? reason : "cancel_all"));
        return cancelledCount;
    }

    /**
     * Log-only shortening. For example, a 20-character scope is cut to its first 12 characters,
     * and null or blank gives "empty".
     */
    private String shortScope(String scope) {
        if (scope == null || scope.trim().isEmpty()) return "empty";
        String s = scope.trim();
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    /**
     * For example, scope "acc" and series " 42 " give "acc|series_info|42". A null id gives
     * "acc|series_info|".
     */
    private String buildSeriesInfoCacheKey(String seriesId) {
        String sid = seriesId != null ? seriesId.trim() : "";
        return requestScopeKey + "|series_info|" + sid;
    }

    /**
     * Same owner-or-join contract as the stream single-flight, with the 20 s limit written inline.
     * Unlike the other two, it tells stuck listeners while still holding the lock, so their
     * onError must not call back into this single-flight.
     */
    private boolean beginSeriesInfoSingleFlight(String requestKey, SeriesInfoCallback callback) {
        synchronized (seriesInfoSingleFlightLock) {
            long now = System.currentTimeMillis();
            List<SeriesInfoCallback> listeners = pendingSeriesInfoCallbacks.get(requestKey);
            if (listeners != null) {
                Long startedAt = pendingSeriesInfoStartedAt.get(requestKey);
                long ageMs = startedAt != null ? (now - startedAt) : Long.MAX_VALUE;
                // Watchdog: requisição pendente há mais de 20s é considerada travada
                if (ageMs <= 20_000L) {
                    if (callback != null) listeners.add(callback);
                    logInfo("XtreamCodesService", "SERIES_DETAILS_DEDUP_HIT scope=" + shortScope(requestScopeKey)
                            + " requestKey=" + DebugLogger.sanitize(requestKey)
                            + " ageMs=" + ageMs);
                    return false;
                }
                List<SeriesInfoCallback> stuck = new ArrayList<>(listeners);
                pendingSeriesInfoCallbacks.remove(requestKey);
                pendingSeriesInfoStartedAt.remove(requestKey);
                for (SeriesInfoCallback l : stuck) {
                    if (l == null) continue;
                    try {
                        l.onError("stale_expired_after_" + ageMs + "ms");
                    } catch (Exception ignored) {
                    }
                }
            }
            List<SeriesInfoCallback> newListeners = new ArrayList<>();
            if (callback != null) newListeners.add(callback);
            pendingSeriesInfoCallbacks.put(requestKey, newListeners);
            pendingSeriesInfoStartedAt.put(requestKey, now);
        }
        return true;
    }

    /**
     * Each listener gets its own copy made from the JSON text. If copying fails, that one listener
     * gets an error and the others still succeed.
     */
    private void finishSeriesInfoSingleFlightSuccess(String requestKey, JSONObject payload) {
        List<SeriesInfoCallback> listeners;
        synchronized (seriesInfoSingleFlightLock) {
            listeners = pendingSeriesInfoCallbacks.remove(requestKey);
            pendingSeriesInfoStartedAt.remove(requestKey);
        }
        if (listeners == null) return;
        for (SeriesInfoCallback l : listeners) {
            if (l == null) continue;
            try {
                l.onSuccess(payload != null ? new JSONObject(payload.toString()) : new JSONObject());
            } catch (Exception e) {
                l.onError("Erro ao clonar detalhes");
            }
        }
    }

    /**
     * Errors are passed on as they are, after the same auth-invalid check the other single-flights
     * do.
     */
    private void finishSeriesInfoSingleFlightError(String requestKey, String error) {
        List<SeriesInfoCallback> listeners;
        synchronized (seriesInfoSingleFlightLock) {
            listeners = pendingSeriesInfoCallbacks.remove(requestKey);
            pendingSeriesInfoStartedAt.remove(requestKey);
        }
        if (listeners == null) return;
        String msg = error != null && !error.trim().isEmpty() ? error : "Erro ao buscar detalhes";
        notifyGlobalAuthInvalidIfNeeded(msg);
        for (SeriesInfoCallback l : listeners) {
            if (l == null) continue;
            l.onError(msg);
        }
    }

    /**
     * Reports only the series-details cooldown of the current request scope, not the global
     * catalog gate. So shouldDeferCatalogRequests can be false while list requests are deferred.
     */
    public long getCatalogRateLimitRemainingMs() {
        return getSeriesDetailsRateLimitRemainingMs(requestScopeKey);
    }

    public boolean shouldDeferCatalogRequests() {
        return getCatalogRateLimitRemainingMs() > 0L;
    }

    /**
     * Reading an expired entry also clears it. remove(scopeKey, until) deletes only the value that
     * was read, so a cooldown registered at the same moment survives. The pending release task is
     * unposted.
     */
    private long getSeriesDetailsRateLimitRemainingMs(String scopeKey) {
        if (scopeKey == null || scopeKey.trim().isEmpty()) return 0L;
        Long until = seriesDetailsRateLimitedUntilMs.get(scopeKey);
        if (until == null) return 0L;
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0L) {
            // Limite expirado: limpa o estado do escopo
            seriesDetailsRateLimitedUntilMs.remove(scopeKey, until);
            seriesDetailsRateLimitConsecutiveCounts.remove(scopeKey);
            Runnable task = seriesDetailsRateLimitReleaseTasks.remove(scopeKey);
            if (task != null) {
                rateLimitHandler.removeCallbacks(task);
            }
            return 0L;
        }
        return remaining;
    }

    /**
     * The wait is clamped to 3–60 s and the release task is posted 25 ms after that. For example,
     * Retry-After 0 gives 3000 ms with the task at 3025 ms, and 120000 ms is cut to 60000 ms. A
     * newer registration replaces the pending task. When the task runs and the cooldown has truly
     * ended, it tells CatalogSyncManager for the active account.
     */
    private void registerCatalogRateLimit(String scopeKey, long retryAfterMs, String seriesId) {
        if (scopeKey == null || scopeKey.trim().isEmpty()) return;
        long clamped = clampRetryAfterMs(retryAfterMs);
        long until = System.currentTimeMillis() + clamped;
        seriesDetailsRateLimitedUntilMs.put(scopeKey, until);
        Runnable previous = seriesDetailsRateLimitReleaseTasks.remove(scopeKey);
        if (previous != null) {
            rateLimitHandler.removeCallbacks(previous);
        }
        Runnable releaseTask = () -> {
            if (getSeriesDetailsRateLimitRemainingMs(scopeKey) > 0L) return;
            String accountKey = resolveActiveAccountKey();
            if (!TextUtils.isEmpty(accountKey)) {
                CatalogSyncManager.notifyInteractiveCatalogGateReleased(context, accountKey,
                        "series_details_rate_limit_expired");
            }
        };
        // The 25 ms margin makes sure the task's own remaining-time check sees an expired
        // cooldown.
        seriesDetailsRateLimitReleaseTasks.put(scopeKey, releaseTask);
        // Pequena margem para garantir que o limite já expirou quando a tarefa rodar
        rateLimitHandler.postDelayed(releaseTask, 25L + clamped);
        logInfo("XtreamCodesService", "SERIES_DETAILS_RATE_LIMITED scope=" + shortScope(scopeKey)
                + " seriesId=" + safeSeriesIdForLog(seriesId)
                + " retryAfterMs=" + clamped);
    }

    /**
     * Release tasks are unposted before the maps are cleared, so a task cannot fire for state that
     * no longer exists.
     */
    private void clearCatalogRateLimitState() {
        for (Runnable task : new ArrayList<>(seriesDetailsRateLimitReleaseTasks.values())) {
            if (task != null) {
                rateLimitHandler.removeCallbacks(task);
            }
        }
        seriesDetailsRateLimitReleaseTasks.clear();
        seriesDetailsRateLimitedUntilMs.clear();
        seriesDetailsRateLimitConsecutiveCounts.clear();
        clearGlobalCatalogRateLimitState("account_scope_clear");
    }

    public long getLiveCatalogRateLimitRemainingMs() {
        return getCatalogGlobalRateLimitRemainingMs();
    }

    public boolean shouldDeferLiveCatalogRequests() {
        return shouldDeferGlobalCatalogRequests();
    }

    public CatalogRateLimitStatus getLiveCatalogRateLimitStatus() {
        return getCatalogGlobalRateLimitStatus();
    }

    /**
     * True only while the gate is active (cooldown or probe) and the request that caused it was
     * BACKGROUND. Then an INTERACTIVE live request may go through despite the cooldown.
     */
    public boolean canBypassLiveInteractiveBackgroundCooldown() {
        String key = buildGlobalCatalogRateLimitKey();
        if (getCatalogGlobalRateLimitRemainingMs(key) <= 0L && !Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key))) {
            return false;
        }
        return RequestClass.BACKGROUND.equals(globalCatalogRateLimitRequestClasses.get(key));
    }

    /**
     * Also counts a plain "rate_limit_http_429..." error as deferred, for callers that got the raw
     * HTTP text.
     */
    public boolean isLiveCatalogDeferredError(String error) {
        return isCatalogDeferredRateLimitError(error)
                || (error != null && error.trim().toLowerCase(Locale.US).startsWith("rate_limit_http_429"));
    }

    /**
     * Fills in the current live status when the caller has none.
     */
    public String buildLiveCatalogDeferredError(String categoryId, String source, String reason) {
        return buildLiveCatalogDeferredError(getLiveCatalogRateLimitStatus(), categoryId, source, reason);
    }

    private String buildLiveCatalogDeferredError(CatalogRateLimitStatus status, String categoryId, String source,
            String reason) {
        return buildCatalogDeferredError(status, "LIVE", categoryId, source, reason);
    }

    /**
     * Prefers the normalised server|user session key. Without credentials it falls back to the
     * request scope, then to "default".
     */
    private String resolveServerScopeKey() {
        String sessionKey = buildSessionKey(serverUrl, username);
        if (!TextUtils.isEmpty(sessionKey)) return sessionKey;
        return !TextUtils.isEmpty(requestScopeKey) ? requestScopeKey : "default";
    }

    /**
     * Blank parts become "none", so a gate key always has three non-empty segments.
     */
    private String safeScopePart(String value) {
        if (value == null || value.trim().isEmpty()) return "none";
        return value.trim();
    }

    /**
     * Long keys keep only their ends in logs. For example, a 14-character key "abcd123456wxyz" is
     * logged as "abcd...wxyz". Keys of up to 10 characters are logged whole.
     */
    private String summarizeAccountForLog(String accountKey) {
        if (accountKey == null || accountKey.trim().isEmpty()) return "none";
        String s = accountKey.trim();
        if (s.length() <= 10) return s;
        return s.substring(0, 4) + "..." + s.substring(s.length() - 4);
    }

    private String safeCategoryIdForLog(String categoryId) {
        return categoryId != null ? categoryId.trim() : "none";
    }

    private String safeLogField(String value) {
        return value != null && !value.trim().isEmpty() ? DebugLogger.sanitize(value.trim()) : "none";
    }

    /**
     * Returns 0 when the header is absent, so the global gate uses its own backoff ladder instead
     * of the 3 s fallback of parseRetryAfterMs. A past date or a negative value gives 0, or at
     * least never less than 0.
     */
    private long parseRetryAfterMsOrZero(Response response) {
        if (response == null) return 0L;
        String header = response.header("Retry-After");
        return header != null && !header.trim().isEmpty() ? Math.max(0L, parseRetryAfterMs(response)) : 0L;
    }

    private long resolveLiveCatalogRetryAfterMs(long retryAfterMs, int consecutiveRateLimits) {
        return resolveGlobalCatalogRetryAfterMs(retryAfterMs, consecutiveRateLimits);
    }

    private void logLiveCatalogRateLimitActive(CatalogRateLimitStatus status, String categoryId, String source,
            String reason) {
        if (status == null || !status.active) return;
        logInfo("XtreamCodesService", "CATALOG_RATE_LIMIT_ACTIVE account=" + summarizeAccountForLog(status.accountKey)
                + " serverScope=" + safeLogField(status.serverScope)
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=" + safeLogField(source)
                + " reason=" + safeLogField(reason));
    }

    /**
     * Without a request class the cooldown is recorded as BACKGROUND.
     */
    private CatalogRateLimitStatus registerLiveCatalogRateLimit(String categoryId, long retryAfterMs, String source,
            String reason) {
        return registerGlobalCatalogRateLimit("LIVE", source, categoryId, retryAfterMs, reason);
    }

    private CatalogRateLimitStatus registerLiveCatalogRateLimit(String categoryId, long retryAfterMs, String source,
            String reason, RequestClass requestClass) {
        return registerGlobalCatalogRateLimit("LIVE", source, categoryId, retryAfterMs, reason, requestClass);
    }

    public long getCatalogGlobalRateLimitRemainingMs() {
        return getCatalogGlobalRateLimitRemainingMs(buildGlobalCatalogRateLimitKey());
    }

    /**
     * Also defers while a release probe is in flight, even after the cooldown has ended.
     */
    public boolean shouldDeferGlobalCatalogRequests() {
        return getCatalogGlobalRateLimitRemainingMs() > 0L || isCatalogReleaseProbeInFlight();
    }

    public boolean isCatalogReleaseProbeInFlight() {
        return Boolean.TRUE.equals(globalCatalogProbeInFlight.get(buildGlobalCatalogRateLimitKey()));
    }

    public String getCatalogInteractivePendingOwner() {
        return globalCatalogInteractivePendingOwners.get(buildGlobalCatalogRateLimitKey());
    }

    /**
     * A blank owner clears the entry. Otherwise the trimmed owner is stored for the current gate
     * key.
     */
    public void setCatalogInteractivePendingOwner(String owner) {
        String key = buildGlobalCatalogRateLimitKey();
        if (TextUtils.isEmpty(owner)) {
            globalCatalogInteractivePendingOwners.remove(key);
            return;
        }
        globalCatalogInteractivePendingOwners.put(key, owner.trim());
    }

    /**
     * Removes the owner only when there is neither a cooldown nor a probe, so an owner set during
     * an active block survives.
     */
    public void clearCatalogInteractivePendingOwnerIfIdle() {
        String key = buildGlobalCatalogRateLimitKey();
        if (getCatalogGlobalRateLimitRemainingMs(key) <= 0L && !Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key))) {
            globalCatalogInteractivePendingOwners.remove(key);
        }
    }

    /**
     * True only for the first caller per gate key and domain, so one resume is scheduled per
     * domain.
     */
    public boolean markCatalogResumeScheduled(String domain) {
        return globalCatalogResumeScheduled.add(buildCatalogResumeKey(buildGlobalCatalogRateLimitKey(), domain));
    }

    public boolean isCatalogResumeScheduled(String domain) {
        return globalCatalogResumeScheduled.contains(buildCatalogResumeKey(buildGlobalCatalogRateLimitKey(), domain));
    }

    public void clearCatalogResumeScheduled(String domain) {
        globalCatalogResumeScheduled.remove(buildCatalogResumeKey(buildGlobalCatalogRateLimitKey(), domain));
    }

    /**
     * Starts one probe per gate key, only after the cooldown has ended and while no probe runs.
     * The probe's domain is recorded, and getCatalogBlockStatusForDomain then lets only that
     * domain through. A 429 during the probe clears the flag in registerGlobalCatalogRateLimit.
     */
    public boolean tryStartCatalogReleaseProbe(String domain, String source, String reason) {
        String key = buildGlobalCatalogRateLimitKey();
        if (getCatalogGlobalRateLimitRemainingMs(key) > 0L) return false;
        if (Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key))) return false;
        String normalizedDomain = normalizeCatalogDomain(domain);
        globalCatalogProbeInFlight.put(key, true);
        globalCatalogProbeDomains.put(key, normalizedDomain);
        MigrationFlags.log("CATALOG_RELEASE_PROBE_START account=" + summarizeAccountForLog(resolveActiveAccountKey())
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey()))
                + " domain=" + safeLogField(normalizedDomain)
                + " source=" + safeLogField(source)
                + " reason=" + safeLogField(reason));
        return true;
    }

    /**
     * Backoff ladder used when the server gives no Retry-After: it starts at 3 s and is capped at
     * 15 s. Release tasks run 25 ms after the cooldown. 3 s and 60 s bound the series-details
     * wait.
     */
    private static final long XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_BACKOFF_MS = 3000L;
    private static final long XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_MAX_BACKOFF_MS = 15000L;
    private static final long XTREAM_RATE_LIMIT_RETRY_BUFFER_MS = 25L;
    private static final long XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS = 3000L;
    private static final long XTREAM_RATE_LIMIT_RETRY_MAX_MS = 60000L;
    public static final String CATALOG_RATE_LIMIT_RELEASED_ACTION = "p2play.CATALOG_RATE_LIMIT_RELEASED";

    /**
     * Does nothing unless a probe is in flight and its domain, if one was recorded, matches. For
     * example, a probe owned by MOVIES is not ended by a LIVE success. On a match, all gate state
     * for the key is cleared and CatalogSyncManager is told.
     */
    public void completeCatalogReleaseProbeSuccess(String domain, String action) {
        String scopeKey = buildGlobalCatalogRateLimitKey();
        if (!Boolean.TRUE.equals(globalCatalogProbeInFlight.get(scopeKey))) return;
        String normalizedDomain = normalizeCatalogDomain(domain);
        String ownerDomain = globalCatalogProbeDomains.get(scopeKey);
        if (!TextUtils.isEmpty(ownerDomain) && !TextUtils.equals(ownerDomain, normalizedDomain)) return;
        clearGlobalCatalogRateLimitState("probe_success");
        MigrationFlags.log("CATALOG_RELEASE_PROBE_SUCCESS account=" + summarizeAccountForLog(resolveActiveAccountKey())
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey()))
                + " domain=" + safeLogField(normalizedDomain)
                + " action=" + safeLogField(action));
        CatalogSyncManager.onCatalogReleaseProbeSucceeded(context.getApplicationContext(), resolveActiveAccountKey(), normalizedDomain, action);
        logDebugNetworkSummary("probe_success");
    }

    /**
     * Remaining time is computed once and reused, so active, retryAfterMs and rateLimitUntilMs
     * stay consistent with each other.
     */
    public CatalogRateLimitStatus getCatalogGlobalRateLimitStatus() {
        String key = buildGlobalCatalogRateLimitKey();
        long remainingMs = getCatalogGlobalRateLimitRemainingMs(key);
        boolean probeInFlight = Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key));
        Integer consecutiveRateLimits = globalCatalogRateLimitConsecutiveCounts.get(key);
        long rateLimitUntilMs = remainingMs > 0 ? System.currentTimeMillis() + remainingMs : 0L;
        return new CatalogRateLimitStatus(resolveActiveAccountKey(), shortScope(resolveServerScopeKey()),
                remainingMs > 0 || probeInFlight, remainingMs, rateLimitUntilMs,
                consecutiveRateLimits != null ? consecutiveRateLimits : 0,
                "catalog_global", remainingMs > 0 ? "cooldown_active" : (probeInFlight ? "probe_in_flight" : "idle"));
    }

    /**
     * Unlike the series-details reader, this one leaves an expired end time in the map. It is
     * cleared by the release task path or by clearGlobalCatalogRateLimitState.
     */
    private long getCatalogGlobalRateLimitRemainingMs(String key) {
        if (key == null || key.trim().isEmpty()) return 0L;
        Long until = globalCatalogRateLimitedUntilMs.get(key);
        if (until == null) return 0L;
        return Math.max(0L, until - System.currentTimeMillis());
    }

    /**
     * For example, account "a1" with session "srv|bob" gives "catalog_global|a1|srv|bob". A blank
     * account or scope becomes "none".
     */
    private String buildGlobalCatalogRateLimitKey() {
        return "catalog_global|" + safeScopePart(resolveActiveAccountKey()) + "|" + safeScopePart(resolveServerScopeKey());
    }

    private String buildCatalogResumeKey(String baseScopeKey, String domain) {
        return baseScopeKey + "|" + normalizeCatalogDomain(domain);
    }

    private String requestClassLabel(RequestClass requestClass) {
        return (requestClass != null ? requestClass : RequestClass.BACKGROUND).name();
    }

    /**
     * Maps aliases to one domain label. "movie" gives "MOVIES", "Serie" gives "SERIES", and null
     * gives "UNKNOWN". Any other text is returned uppercased, so resume and probe keys match
     * whatever spelling callers use.
     */
    private String normalizeCatalogDomain(String domain) {
        if (TextUtils.isEmpty(domain)) return "UNKNOWN";
        String normalized = domain.trim().toUpperCase(Locale.US);
        if ("MOVIE".equals(normalized) || "MOVIES".equals(normalized)) return "MOVIES";
        if ("SERIE".equals(normalized) || "SERIES".equals(normalized)) return "SERIES";
        if ("LIVE".equals(normalized)) return "LIVE";
        return normalized;
    }

    /**
     * A positive Retry-After is used as it is. Otherwise the wait is 3000 + (n−1)·3000 ms capped
     * at 15000. For example, n=1 gives 3000, n=3 gives 9000, and n=6 gives 18000, capped to 15000.
     * A count below 1 is treated as 1.
     */
    private long resolveGlobalCatalogRetryAfterMs(long retryAfterMs, int consecutiveRateLimits) {
        if (retryAfterMs > 0) return retryAfterMs;
        long bounded = Math.max(1, consecutiveRateLimits);
        return Math.min(XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_MAX_BACKOFF_MS, XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_BACKOFF_MS + ((bounded - 1) * 3000L));
    }

    private CatalogRateLimitStatus registerGlobalCatalogRateLimit(String domain, String action, String categoryId, long retryAfterMs, String reason) {
        return registerGlobalCatalogRateLimit(domain, action, categoryId, retryAfterMs, reason, RequestClass.BACKGROUND);
    }

    /**
     * Each 429 adds to the streak, sets a new end time and records the request class. It also ends
     * any probe, so a 429 during a probe restarts the cooldown. The previous release task is
     * replaced. The streak is only reset when the state is cleared, so repeated 429s keep
     * lengthening the backoff.
     */
    private CatalogRateLimitStatus registerGlobalCatalogRateLimit(String domain, String action, String categoryId, long retryAfterMs, String reason, RequestClass requestClass) {
        String key = buildGlobalCatalogRateLimitKey();
        String normalizedDomain = normalizeCatalogDomain(domain);
        String accountKey = resolveActiveAccountKey();
        String serverScope = resolveServerScopeKey();
        int consecutiveRateLimits = globalCatalogRateLimitConsecutiveCounts.merge(key, 1, (a, b) -> a + 1);
        long effectiveRetry = resolveGlobalCatalogRetryAfterMs(retryAfterMs, consecutiveRateLimits);
        long until = System.currentTimeMillis() + effectiveRetry;
        globalCatalogRateLimitedUntilMs.put(key, until);
        globalCatalogRateLimitRequestClasses.put(key, requestClass != null ? requestClass : RequestClass.BACKGROUND);
        globalCatalogGenerations.merge(key, 1L, (a, b) -> a + 1L);
        // The probe flag is set to false rather than removed. Readers test Boolean.TRUE.equals, so
        // both mean no probe.
        globalCatalogProbeInFlight.put(key, false);
        globalCatalogProbeDomains.remove(key);
        recordXtreamHttp429();
        Runnable previousTask = globalCatalogRateLimitReleaseTasks.remove(key);
        if (previousTask != null) rateLimitHandler.removeCallbacks(previousTask);
        Runnable releaseTask = new CatalogRateLimitReleaseTask(this, key, accountKey, serverScope,
                normalizedDomain, action, reason);
        globalCatalogRateLimitReleaseTasks.put(key, releaseTask);
        rateLimitHandler.postDelayed(releaseTask, effectiveRetry + XTREAM_RATE_LIMIT_RETRY_BUFFER_MS);
        MigrationFlags.log("CATALOG_GLOBAL_RATE_LIMIT_REGISTERED account=" + summarizeAccountForLog(accountKey)
                + " serverScope=" + safeLogField(shortScope(serverScope))
                + " retryAfterMs=" + effectiveRetry
                + " rateLimitUntilMs=" + until
                + " consecutiveRateLimits=" + consecutiveRateLimits
                + " domain=" + safeLogField(normalizedDomain)
                + " action=" + safeLogField(action)
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " reason=" + safeLogField(reason));
        return new CatalogRateLimitStatus(accountKey, shortScope(serverScope), true, effectiveRetry,
                until, consecutiveRateLimits, "catalog_global", "cooldown_active");
    }

    /**
     * Runs when the posted release task fires. If a newer 429 extended the cooldown, this returns
     * at once and the newer task takes over. It sends the local broadcast and tells
     * CatalogSyncManager, but keeps the streak count, so the next 429 still counts as repeated.
     */
    void releaseGlobalCatalogRateLimit(String key, String accountKey,
            String serverScope, String normalizedDomain, String action, String reason) {
        if (getCatalogGlobalRateLimitRemainingMs(key) > 0L) return;
        MigrationFlags.log("CATALOG_GLOBAL_RATE_LIMIT_RELEASED account=" + summarizeAccountForLog(accountKey)
                + " serverScope=" + safeLogField(shortScope(serverScope))
                + " domain=" + safeLogField(normalizedDomain)
                + " action=" + safeLogField(action)
                + " reason=" + safeLogField(reason));
        try {
            Intent intent = new Intent(CATALOG_RATE_LIMIT_RELEASED_ACTION);
            intent.putExtra("catalog_rate_limit_account", accountKey);
            intent.putExtra("catalog_rate_limit_server_scope", shortScope(serverScope));
            intent.putExtra("catalog_rate_limit_source", "catalog_global_rate_limit_expired");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ignored) {
        }
        CatalogSyncManager.onCatalogGlobalRateLimitReleased(context.getApplicationContext(), accountKey, shortScope(serverScope), "catalog_global_rate_limit_expired");
        logDebugNetworkSummary("rate_limit_released");
    }

    /**
     * Clears every gate entry for the current key and unposts its release task. State stored under
     * keys of other accounts or servers is left untouched.
     */
    private void clearGlobalCatalogRateLimitState(String reason) {
        String key = buildGlobalCatalogRateLimitKey();
        Runnable releaseTask = globalCatalogRateLimitReleaseTasks.remove(key);
        if (releaseTask != null) rateLimitHandler.removeCallbacks(releaseTask);
        globalCatalogRateLimitedUntilMs.remove(key);
        globalCatalogRateLimitConsecutiveCounts.remove(key);
        globalCatalogProbeInFlight.remove(key);
        globalCatalogProbeDomains.remove(key);
        globalCatalogInteractivePendingOwners.remove(key);
        globalCatalogRateLimitRequestClasses.remove(key);
        MigrationFlags.log("CATALOG_GLOBAL_RATE_LIMIT_CLEARED account=" + summarizeAccountForLog(resolveActiveAccountKey())
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey()))
                + " reason=" + safeLogField(reason));
    }

    /**
     * Refines the global status for one domain. Once the cooldown has ended, the domain that owns
     * the probe gets an inactive "probe_owner" status while other domains stay blocked. For
     * example, with a MOVIES probe in flight a MOVIES request goes through and a SERIES request
     * gets "probe_in_flight".
     */
    private CatalogRateLimitStatus getCatalogBlockStatusForDomain(String domain) {
        CatalogRateLimitStatus globalStatus = getCatalogGlobalRateLimitStatus();
        if (!globalStatus.active) return globalStatus;
        String key = buildGlobalCatalogRateLimitKey();
        long remainingMs = getCatalogGlobalRateLimitRemainingMs(key);
        boolean probeInFlight = Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key));
        String probeDomain = globalCatalogProbeDomains.get(key);
        String normalizedDomain = normalizeCatalogDomain(domain);
        if (remainingMs <= 0L && probeInFlight && TextUtils.equals(probeDomain, normalizedDomain)) {
            return new CatalogRateLimitStatus(globalStatus.accountKey, globalStatus.serverScope, false, 0L, 0L,
                    globalStatus.consecutiveRateLimits, globalStatus.source, "probe_owner");
        }
        return new CatalogRateLimitStatus(globalStatus.accountKey, globalStatus.serverScope, remainingMs > 0L || probeInFlight,
                remainingMs, remainingMs > 0L ? globalStatus.rateLimitUntilMs : 0L, globalStatus.consecutiveRateLimits,
                globalStatus.source, remainingMs > 0L ? "cooldown_active" : "probe_in_flight");
    }

    /**
     * Builds the error text that deferred callers receive. It always starts with
     * "deferred_rate_limit", which isCatalogDeferredRateLimitError checks. For example:
     * "deferred_rate_limit retryAfterMs=3000 rateLimitUntilMs=… consecutiveRateLimits=1
     * domain=LIVE categoryId=none action=categories source=catalog_global reason=http_429".
     */
    private String buildCatalogDeferredError(CatalogRateLimitStatus status, String domain, String categoryId, String action, String reason) {
        long retryAfterMs = status != null ? Math.max(0L, status.retryAfterMs) : 0L;
        long rateLimitUntilMs = status != null ? Math.max(0L, status.rateLimitUntilMs) : 0L;
        int consecutive = status != null ? Math.max(0, status.consecutiveRateLimits) : 0;
        return "deferred_rate_limit retryAfterMs=" + retryAfterMs
                + " rateLimitUntilMs=" + rateLimitUntilMs
                + " consecutiveRateLimits=" + consecutive
                + " domain=" + safeLogField(normalizeCatalogDomain(domain))
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " action=" + safeLogField(action)
                + " source=catalog_global"
                + " reason=" + safeLogField(reason);
    }

    public boolean isCatalogDeferredRateLimitError(String error) {
        if (error == null) return false;
        String normalized = error.trim().toLowerCase(Locale.US);
        return normalized.startsWith("deferred_rate_limit") || normalized.startsWith("rate_limit_deferred");
    }

    /**
     * Counts and logs a deferral whenever the status is active. The caller decides what to do with
     * the returned status.
     */
    private CatalogRateLimitStatus precheckCatalogRequest(String domain, String action, String categoryId) {
        CatalogRateLimitStatus status = getCatalogBlockStatusForDomain(domain);
        if (status.active) {
            recordXtreamRequestDeferred();
            MigrationFlags.log("CATALOG_REQUEST_DEFERRED account=" + summarizeAccountForLog(status.accountKey)
                    + " serverScope=" + safeLogField(status.serverScope)
                    + " domain=" + safeLogField(normalizeCatalogDomain(domain))
                    + " action=" + safeLogField(action)
                    + " categoryId=" + safeCategoryIdForLog(categoryId)
                    + " retryAfterMs=" + status.retryAfterMs
                    + " reason=" + safeLogField(status.reason));
        }
        return status;
    }

    /**
     * Runs the normal domain check first. If that blocks and the caller is INTERACTIVE against a
     * background-registered cooldown, it returns an inactive copy with reason
     * "interactive_background_bypass". The deferral has already been counted by then.
     */
    private CatalogRateLimitStatus precheckLiveRequest(String action, String categoryId, RequestClass requestClass) {
        RequestClass effectiveClass = requestClass != null ? requestClass : RequestClass.BACKGROUND;
        MigrationFlags.log("LIVE_REQUEST_CLASS class=" + requestClassLabel(effectiveClass)
                + " action=" + safeLogField(action)
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey())));
        CatalogRateLimitStatus status = precheckCatalogRequest("LIVE", action, categoryId);
        if (!status.active) return status;
        if (effectiveClass == RequestClass.INTERACTIVE && canBypassLiveInteractiveBackgroundCooldown()) {
            MigrationFlags.log("LIVE_INTERACTIVE_BYPASS_BACKGROUND_COOLDOWN action=" + safeLogField(action)
                    + " categoryId=" + safeCategoryIdForLog(categoryId)
                    + " retryAfterMs=" + status.retryAfterMs
                    + " rateLimitUntilMs=" + status.rateLimitUntilMs
                    + " reason=" + safeLogField(status.reason));
            return new CatalogRateLimitStatus(status.accountKey, status.serverScope, false, 0L, 0L,
                    status.consecutiveRateLimits, status.source, "interactive_background_bypass");
        }
        return status;
    }

    private void markCatalogRequestStarted(String domain, String action, String categoryId) {
        String normalizedDomain = normalizeCatalogDomain(domain);
        recordXtreamRequestStart(normalizedDomain);
        MigrationFlags.log("XTREAM_REQUEST_START domain=" + safeLogField(normalizedDomain)
                + " action=" + safeLogField(action)
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey())));
    }

    /**
     * Called after every successful list parse. It only acts when a probe for the same domain is
     * pending.
     */
    private void maybeCompleteCatalogReleaseProbeSuccess(String domain, String action) {
        completeCatalogReleaseProbeSuccess(domain, action);
    }

    /**
     * For example, 0 or a negative value gives 3000, 45000 stays 45000, and 90000 gives 60000.
     */
    private long clampRetryAfterMs(long value) {
        long fallback = XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        long resolved = value > 0L ? value : fallback;
        return Math.min(XTREAM_RATE_LIMIT_RETRY_MAX_MS, Math.max(fallback, resolved));
    }

    /**
     * Reads Retry-After in seconds, for example "120" gives 120000 ms. Otherwise it tries three
     * HTTP-date patterns in GMT, and a date in the past moves on to the next pattern. A missing or
     * unparsable header gives the 3000 ms fallback. A negative number such as "-5" gives −5000,
     * which clampRetryAfterMs later raises to 3000.
     */
    private long parseRetryAfterMs(Response response) {
        if (response == null) return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        String retryAfter = response.header("Retry-After");
        if (retryAfter == null || retryAfter.trim().isEmpty()) return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        String trimmed = retryAfter.trim();
        try {
            return Long.parseLong(trimmed) * 1000L;
        } catch (NumberFormatException ignored) {
        }
        String[] patterns = new String[] {
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEEE, dd-MMM-yy HH:mm:ss zzz",
                "EEE MMM dd HH:mm:ss yyyy"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = sdf.parse(trimmed);
                if (date != null) {
                    long until = date.getTime() - System.currentTimeMillis();
                    if (until > 0) return until;
                }
            } catch (Exception ignored) {
            }
        }
        return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
    }

    /**
     * The remaining cooldown is embedded so the UI can tell how long to wait.
     */
    private String buildSeriesRateLimitError(long retryAfterMs) {
        return "rate_limit_http_429 retryAfterMs=" + Math.max(0L, retryAfterMs);
    }

    private String safeSeriesIdForLog(String seriesId) {
        return seriesId != null ? seriesId.trim() : "";
    }

    /**
     * Prefers the last account key AccountScope recorded and otherwise computes one from AppPrefs.
     * The gate key therefore follows the active account, not the request scope.
     */
    private String resolveActiveAccountKey() {
        String accountKey = AccountScope.getLastAccountKey(context);
        if (!TextUtils.isEmpty(accountKey)) return accountKey;
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        );
    }

    /**
     * Always asks the singleton for its current queue, so requests and cancelAll never target a
     * queue that was replaced.
     */
    private RequestQueue ensureRequestQueue() {
        // SINGLETON: Obter RequestQueue do VolleyCacheManager (singleton de cache)
        // Nunca criar Volley.newRequestQueue() diretamente
        RequestQueue newQueue = VolleyCacheManager.getRequestQueue(context);
        if (newQueue != requestQueue) {
            // Log quando o RequestQueue mudar (indica que o singleton foi recriado)
            Log.w("XtreamCodesService", "⚠️ RequestQueue atualizado - singleton foi recriado");
            requestQueue = newQueue;
        }
        return requestQueue;
    }

    // ============================================
    // HELPERS GERAIS
    // ============================================

    private String readStringOrEmpty(JsonReader reader) throws IOException {
        // android.util.JsonReader's nextString also returns numbers in text form, so numeric ids
        // such as 5 read as "5". JSON null gives "".
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    /**
     * Accepts ids sent as integers, as strings or as null. For example, 1234 and "1234" both give
     * "1234". Booleans, objects and arrays are skipped and give "", which makes the item parser
     * reject the entry.
     */
    private String readIdAsStringOrEmpty(JsonReader reader) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        if (t == JsonToken.NUMBER) {
            try {
                long v = reader.nextLong();
                return String.valueOf(v);
            } catch (Exception ignored) {
                // fallback
                try {
                    return readStringOrEmpty(reader);
                } catch (Exception e2) {
                    reader.skipValue();
                    return "";
                }
            }
        }
        if (t == JsonToken.STRING) {
            return readStringOrEmpty(reader);
        }
        // outros tipos: boolean, etc
        reader.skipValue();
        return "";
    }


    /**
     * Extrai informações do servidor Xtream Codes a partir da URL M3U
     */
    public boolean extractServerInfo(String m3uUrl) {
        // Splits an M3U URL into base URL and credentials. The path is dropped, and the port is
        // kept only when it differs from the protocol's default. Keys are matched without regard
        // to case, with "user"/"username", "pass"/"password" and "output" accepted. Returns false
        // when either credential is missing or the URL cannot be parsed.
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
                // getDefaultPort covers known protocols. The literal defaults below catch anything
                // it leaves at −1.
                port = url.getDefaultPort();
            }
            // Se ainda não tiver porta, usar padrão baseado no protocolo
            if (port == -1) {
                port = "https".equals(protocol) ? 443 : 80;
            }

            // Construir URL base
            // IMPORTANTE: Sempre incluir porta se não for padrão (80 para HTTP, 443 para HTTPS)
            int defaultPort = "https".equals(protocol) ? 443 : 80;
            // For example, https on port 443 gives a base without a port, while http on port 8080
            // keeps ":8080".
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
                    // The whole query is decoded before it is split on "&" and "=". If decoding
                    // fails, the raw text is used.
                    query = URLDecoder.decode(query, "UTF-8");
                } catch (Exception e) {
                    // Se falhar decodificação, usar valor original
                }
                
                String[] params = query.split("&");
                for (String param : params) {
                    // The limit of 2 keeps any "=" inside a value. For example, "password=a=b"
                    // gives the value "a=b".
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
        // Probes the API with get_live_categories through Volley. Any JSON array counts as
        // available, and an empty list is returned. A non-array body fails JsonArrayRequest
        // parsing and is reported as unavailable. The request is tagged with the current scope
        // tag, so a scope change cancels it.
        final int gen = getScopeGeneration();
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

        request.setTag(volleyScopeTag);
        ensureRequestQueue().add(request);
    }

    public void getLiveCategories(XtreamCategoriesCallback callback) {
        getLiveCategories(callback, RequestClass.BACKGROUND);
    }

    /**
     * Order: debug hook, then the in-memory cache, then single-flight, then HTTP. A non-empty
     * cache younger than 24 h is returned as a copy, synchronously, on the caller's thread. The
     * callback is used directly on that path, so it must not be null.
     */
    public void getLiveCategories(XtreamCategoriesCallback callback, RequestClass requestClass) {
        if (maybeForceCategoryDebugError("get_live_categories", callback)) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Category> cached = cachedLiveCategories;
        if (cached != null
                && !cached.isEmpty()
                && (now - cachedLiveCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "LIVE_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (now - cachedLiveCategoriesTs));
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }

        final int gen = getScopeGeneration();
        // One key per scope for live categories, so concurrent channel loads share one category
        // request.
        String sfKey = requestScopeKey + "|live_categories";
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
                // The cache and every listener get the same new copy, which is detached from the
                // parser's list.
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

    /**
     * Order: block unfiltered loads during startup, debug hook, single-flight, rate-limit gate,
     * start counter, live categories for the id-to-name map, then the stream request. Only the
     * caller that owns the single-flight key goes past beginStreamSingleFlight, so merged callers
     * never reach the gate or the network.
     */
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
        // The gate is checked after joining the single-flight, so a deferral reaches every merged
        // listener through one finish call.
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

        // Categories are loaded with the same request class, so an INTERACTIVE channel load can
        // bypass a background cooldown for its category request as well.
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

                // A non-empty category id restricts the request and enables the unfiltered retry
                // below.
                final boolean usingCategoryFilter = categoryId != null && !categoryId.isEmpty();
                String streamsUrl = buildActionUrl("get_live_streams", categoryId, usingCategoryFilter);

                Request request = new Request.Builder()
                        .url(streamsUrl)
                        .get()
                        .header("User-Agent", "HTVIBO")
                        .header("Accept", "*/*")
                        .build();

                Call liveCall = okHttpClient.newCall(request);
                // Tracked so that cancelAllXtreamRequestsInternal can cancel it, and removed at
                // the top of both callbacks.
                inFlightCalls.add(liveCall);
                liveCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        inFlightCalls.remove(liveCall);
                        if (!isGenerationValid(gen)) {
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        // With a filter and the dual-endpoint fallback allowed, a transport
                        // failure is retried once for all merged listeners with category null.
                        // That retry has no filter, so it cannot fall back again.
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
                            // The body is closed before returning so the connection is released
                            // even though its data is no longer wanted.
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // A 429 registers the global cooldown with the caller's class and is
                            // never retried unfiltered, so the broader request is not sent while
                            // the server is limiting.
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
                            // Other HTTP errors get the same unfiltered retry as transport
                            // failures when the fallback is allowed. Otherwise the code becomes
                            // "http_<code>".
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
                        // A declared length of 0 means an empty list, not an error. An unknown
                        // length (−1) is passed on to validateContentLength.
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

                            // END_DOCUMENT means nothing but whitespace, which counts as an empty
                            // list.
                            JsonToken firstToken = reader.peek();
                            if (firstToken == JsonToken.END_DOCUMENT) {
                                reader.close();
                                body.close();
                                Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                                finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                                return;
                            }
                            // A top-level object instead of an array is either an auth error or an
                            // unknown shape. Neither is retried unfiltered.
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
                                    // A malformed entry is logged and skipValue is tried, so one
                                    // bad channel does not fail the list. Entries without id or
                                    // name come back null and are simply not counted.
                                    ContentItem item = parseChannelFromJsonReader(reader, categoryMap);
                                    if (item != null) {
                                        items.add(item);
                                        itemCount++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item individual de canal - ignorando: " + e.getMessage());
                                    try { reader.skipValue(); } catch (Exception ignored) {}
                                }
                            }

                            if (!safetyLimitHit || !shouldTruncateOnSafetyLimit()) {
                                reader.endArray();
                            }
                            reader.close();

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
                                // Ends a pending LIVE release probe before the listeners hear of
                                // the success.
                                maybeCompleteCatalogReleaseProbeSuccess("LIVE", "get_live_streams");
                                finishStreamSingleFlightSuccess(sfKey, filteredItems);
                            }

                        } catch (Exception e) {
                            // Parse failures on a filtered request also get the unfiltered retry.
                            // That retry uses the BACKGROUND overload.
                            if (usingCategoryFilter && canTryDualFallback(categoryId)) {
                                logMigration("live fallback: erro de parse no primário, tentando sem category_id");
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

    /**
     * Unfiltered convenience overload.
     */
    public void getLiveChannelsLimited(int maxItems, XtreamCallback callback) {
        getLiveChannelsLimited(null, maxItems, callback);
    }

    public interface EpgCallback {
        void onSuccess(List<EpgEntry> epgEntries);
        void onError(String error);
    }

    private interface EpgFallbackAction {
        void run();
    }

    /**
     * Prefix loader for startup. It has no startup block and no unfiltered retry. It uses
     * precheckCatalogRequest, so an interactive bypass never applies. maxItems ≤ 0 means the whole
     * list. The debug error is consumed after the single-flight and gate so that it fails every
     * merged listener.
     */
    public void getLiveChannelsLimited(String categoryId, int maxItems, XtreamCallback callback) {
        int gen = getScopeGeneration();
        String sfKey = buildStreamSingleFlightKey("get_live_streams_limited", categoryId);
        if (!beginStreamSingleFlight(sfKey, callback, null)) {
            return;
        }
        CatalogRateLimitStatus status = precheckCatalogRequest(
            "LIVE",
            "get_live_streams_limited",
            categoryId
        );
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
        // Negative limits become 0, which means no limit.
        int safeLimit = Math.max(0, maxItems);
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

                // Built by hand like buildActionUrl, appending category_id only when it is
                // non-empty.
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
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
                            // 429 handling matches the full loader, but the cooldown is always
                            // registered as BACKGROUND.
                            if (isRateLimitStatus(response.code())) {
                                long retryAfterMs = parseRetryAfterMsOrZero(response);
                                CatalogRateLimitStatus rateLimitStatus = registerLiveCatalogRateLimit(
                                    categoryId,
                                    retryAfterMs,
                                    "get_live_streams_limited",
                                    "http_429"
                                );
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

                            // loaded counts only accepted channels. For example, with maxItems 40
                            // and 500 entries, parsing stops after the 40th valid channel, and
                            // entries rejected for a missing id or name do not count toward the
                            // 40.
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
                                // endArray runs only when the array was read to the end. After an
                                // early stop, unread elements remain, and closing the reader and
                                // body drops them.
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
                            // A limited success also ends a pending LIVE probe.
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
     * Builds a channel from one array element. The id is taken from stream_id, which may be a
     * number or a string, and the title from name. category_id becomes the category name when the
     * map has one, otherwise the trimmed id or "Geral". stream_icon is normalised and used as the
     * poster only when it is a valid image URL. Null is returned when the id or title is blank.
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
                        if (!unmappedCategoryIdsLogged.contains(categoryIdStr)) {
                            Log.w("XtreamCodesService", "⚠️ Categoria ID " + categoryIdStr + " não encontrada no mapa (live), mantendo fallback local");
                            unmappedCategoryIdsLogged.add(categoryIdStr);
                        }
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
        // Play URL is base/username/password/id. For example, id "1234" gives ".../u/p/1234", and
        // an id that itself ends in ".ts", ".mp4" or ".m3u8" has that suffix removed.
        String url = serverUrl + "/" + username + "/" + password + "/" + channel.getId().trim();
        if (url.endsWith(".mp4") || url.endsWith(".ts") || url.endsWith(".m3u8")) {
            url = url.replaceAll("\\.(mp4|ts|m3u8)$", "");
        }
        channel.setUrl(url);
        channel.setType("channel");
        return channel;
    }

    /**
     * Picks the stream id as the primary EPG key, or the EPG id when no stream id exists. The EPG
     * id is kept as a second try only when both exist and differ. For example, stream "55" and EPG
     * "ch.x" request 55 first and then ch.x only if 55 returns nothing. A limit ≤ 0 becomes 12.
     */
    public void getEpgForChannel(String streamId, String epgId, int limit, EpgCallback callback) {
        // Checks credentials first, because the request URL embeds all three.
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

        int safeLimit = limit > 0 ? limit : 12;
        String primarySource;
        String primaryId;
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

        // The fallback runs the compat route with a null fallback of its own, so at most two
        // requests are made.
        EpgFallbackAction fallbackAction = compatTarget != null
            ? () -> requestShortEpg(sourceStreamId, sourceEpgId, sourceLimit, "short_epg_id_compat", compatTarget, null, callback)
            : null;

        requestShortEpg(sourceStreamId, sourceEpgId, sourceLimit, sourceName, sourcePrimaryId, fallbackAction, callback);
    }

    /**
     * Requests get_short_epg for one id. A missing id gives an empty success, not an error.
     * Starting a request cancels the previous EPG call, so only the latest caller gets an answer,
     * because a cancelled call returns from onFailure without calling its callback. Empty results
     * go to fallbackAction when there is one.
     */
    private void requestShortEpg(String streamId,
                                 String epgId,
                                 int limit,
                                 String source,
                                 String targetId,
                                 EpgFallbackAction fallbackAction,
                                 EpgCallback callback) {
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

        // The swap happens under the lock so that cancelAllXtreamRequestsInternal cannot miss a
        // call being replaced.
        synchronized (epgCallLock) {
            if (currentEpgCall != null && !currentEpgCall.isCanceled()) {
                currentEpgCall.cancel();
            }
            currentEpgCall = okHttpClient.newCall(request);
        }

        currentEpgCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                    // HTTP errors are reported at once and never try the compat route, which only
                    // follows a successful but empty answer.
                    if (!response.isSuccessful()) {
                        logEpgSourceResult(source, streamId, epgId, targetId, 0, "http_" + response.code(), null);
                        callback.onError("Erro ao buscar EPG: HTTP " + response.code());
                        return;
                    }

                    List<EpgEntry> epgEntries = body != null
                            ? parseEpgStream(body, limit)
                            : new ArrayList<>();
                    int count = epgEntries != null ? epgEntries.size() : 0;

                    // Any entry left after the time-window filter counts as a result. A compat
                    // success is also logged as a fallback result.
                    if (count > 0) {
                        logEpgSourceResult(source, streamId, epgId, targetId, count, "success", null);
                        if ("short_epg_id_compat".equals(source)) {
                            logEpgFallbackResult(source, streamId, epgId, targetId, count, "success");
                        }
                        callback.onSuccess(epgEntries);
                        return;
                    }

                    logEpgSourceEmpty(source, streamId, epgId, targetId, "raw_empty");
                    // The response body is closed in finally after the fallback has already been
                    // started, so the second request does not depend on this one.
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
     * Blank and null both become null, so the caller only has to test for null.
     */
    private String sanitizeEpgIdentifier(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * For logs only. For example, "123456" gives "***3456", ids of up to four characters are shown
     * whole, and blank gives "none".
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

    /**
     * True when either id is non-blank, the same condition getEpgForChannel needs to make a
     * request.
     */
    public boolean hasEpgAvailable(String epgId, String streamId) {
        return (epgId != null && !epgId.trim().isEmpty()) || (streamId != null && !streamId.trim().isEmpty());
    }

    private long parseEpgDate(String dateStr) {
        // Null or empty gives 0, which parseSingleEpg treats as missing. Any other text that
        // cannot be parsed gives the current time, not 0.
        if (dateStr == null || dateStr.isEmpty()) {
            return 0;
        }
        
        // Numeric values below 10^10 are treated as seconds, otherwise as milliseconds
        try {
            // Plain numbers below 10^10 are seconds and are scaled to milliseconds. For example,
            // 12345 gives 12345000, and 20000000000 is kept as milliseconds.
            long timestamp = Long.parseLong(dateStr.trim());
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
                // Patterns without a zone are read as UTC. Patterns with Z or X take the offset
                // from the text.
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
        return System.currentTimeMillis();
    }

    /**
     * Decodes text only when it looks like Base64. It must use only the Base64 alphabet, have a
     * length that is a multiple of 4, and be longer than 8 characters or contain "=". For example,
     * "Football" (8 characters, no "=") is returned unchanged. The decoded text must contain a
     * letter or digit and no control characters other than tab and line breaks, or the input is
     * returned as it is.
     */
    private String decodeBase64IfNeeded(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        if (!text.matches("^[A-Za-z0-9+/=]+$")) {
            return text;
        }
        
        if (text.length() % 4 != 0) {
            return text;
        }
        
        if (text.length() <= 8 && !text.contains("=")) {
            return text;
        }
        
        try {
            byte[] decodedBytes = Base64.decode(text, Base64.DEFAULT);
            String decoded = new String(decodedBytes, "UTF-8");
            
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

    /**
     * Same flow as getLiveCategories, always as BACKGROUND. On success it also rebuilds
     * cachedMovieCategoryMap, so later getMovies calls skip this request for as long as the map is
     * non-empty.
     */
    public void getMovieCategories(XtreamCategoriesCallback callback) {
        if (maybeForceCategoryDebugError("get_vod_categories", callback)) return;

        final long nowTs = System.currentTimeMillis();
        List<Category> cached = cachedMovieCategories;
        // Cached categories are reused for 24 hours
        if (cached != null && !cached.isEmpty() && (nowTs - cachedMovieCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "MOVIE_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (nowTs - cachedMovieCategoriesTs));
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }

        final int gen = getScopeGeneration();
        final String sfKey = requestScopeKey + "|movie_categories";
        if (!beginCategorySingleFlight(sfKey, callback)) return;

        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=get_vod_categories";
        
        logDebug("XtreamLoad", "Request categorias MOVIE enviada (timeout=15000, retries=1)");

        requestCategoriesViaOkHttp(url, "MOVIES", new CategoryHttpCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
                List<Category> list = new ArrayList<>(categories);
                cachedMovieCategories = list;
                cachedMovieCategoriesTs = System.currentTimeMillis();
                // The map is built from the new list before the single-flight finishes, so a movie
                // loader waiting on these categories already sees it.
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
                // An expired non-empty cache is served on error. The map is not touched, so an
                // older map stays in use.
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

    /**
     * Full movie load with an optional preview callback. The order matches getLiveChannels, but
     * the rate-limit check is the plain domain check and a cached id-to-name map skips the
     * categories request.
     */
    public void getMovies(String categoryId, XtreamCallback callback, XtreamPreviewCallback previewCallback) {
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

        final CatalogRateLimitStatus gateVod = precheckCatalogRequest("MOVIES", "get_vod_streams", categoryId);
        if (gateVod.active) {
            finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(gateVod, "MOVIES", categoryId, "get_vod_streams", gateVod.reason));
            return;
        }
        markCatalogRequestStarted("MOVIES", "get_vod_streams", categoryId);

        Map<String, String> cachedCatMap = cachedMovieCategoryMap;
        if (cachedCatMap != null && !cachedCatMap.isEmpty()) {
            logDebug("XtreamLoad", "MOVIE_CATEGORY_MAP_FROM_CACHE size=" + cachedCatMap.size() + " \u2192 skip HTTP get_vod_categories");
            // A copy of the map is handed on, so clearing or replacing the cached map while
            // parsing cannot change it.
            fetchMoviesWithCategoryMap(gen, sfKey, categoryId, new HashMap<>(cachedCatMap), previewCallback);
            return;
        }

        getMovieCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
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

    /**
     * Sends get_vod_streams and parses the array while it streams in. The 429, unfiltered-retry,
     * empty-body and top-level-object rules are the same as for live channels. Movie URLs get the
     * /movie/ path segment.
     */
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
        inFlightCalls.add(moviesCall);
        moviesCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                inFlightCalls.remove(moviesCall);
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(sfKey, "Requisi\u00e7\u00e3o cancelada (troca de conta/servidor)");
                    return;
                }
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
                    if (isRateLimitStatus(response.code())) {
                        // The movie cooldown is global, so this 429 also defers live and series
                        // list requests for the same account and server.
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
                if (contentLength == 0) {
                    responseBody.close();
                    Log.w("XtreamCodesService", "\u26a0\ufe0f Resposta de filmes est\u00e1 vazia (0 bytes) - servidor pode estar bloqueando ou sem conte\u00fado");
                    finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                    return;
                }

                String urlKey = "vod_streams";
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
                    if (firstToken == JsonToken.END_DOCUMENT) {
                        reader.close();
                        responseBody.close();
                        Log.w("XtreamCodesService", "\u26a0\ufe0f JSON vazio - retornando lista vazia");
                        finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                        return;
                    }

                    // An object instead of an array usually carries an authentication error
                    if (firstToken == JsonToken.BEGIN_OBJECT) {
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
                    // Once 30 valid movies are parsed, a single preview with a copy of them goes
                    // to every merged listener that gave a preview callback. Parsing then
                    // continues to the end of the array.
                    boolean previewEmitted = false;
                    while (reader.hasNext()) {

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
                    for (ContentItem item : items) {
                        if (item != null) filtered.add(item);
                    }
                    // The full list is delivered only after the whole array has been read.
                    // Listeners that got a preview receive it again with all items.
                    maybeCompleteCatalogReleaseProbeSuccess("MOVIES", "get_vod_streams");
                    finishStreamSingleFlightSuccess(sfKey, filtered);
                } catch (Exception e) {
                    // With a filter, parse failures are retried without category_id if the
                    // fallback is allowed. Preview callbacks are carried over to the retry.
                    if (hasCategory && canTryDualFallback(categoryId)) {
                        logMigration("vod fallback: erro de parse no prim\u00e1rio, tentando sem category_id");
                        handoffStreamSingleFlightToFallback(sfKey, (cb, pcb) -> getMovies(null, cb, pcb));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro ao processar filmes", e);
                    finishStreamSingleFlightError(sfKey, "Erro ao processar filmes: " + e.getMessage());
                } finally {
                    responseBody.close();
                }
            }
        });
    }

    public void getMoviesLimited(int maxItems, XtreamCallback callback) {
        getMoviesLimited(null, maxItems, callback); // ✅ Sem categoria
    }

    /**
     * Limited movie loader that mirrors getLiveChannelsLimited. It always requests categories,
     * relying on their 24 h cache, and maxItems ≤ 0 loads everything.
     */
    public void getMoviesLimited(String categoryId, int maxItems, XtreamCallback callback) {
        final int generation = getScopeGeneration();
        final String singleFlightKey = buildStreamSingleFlightKey("get_vod_streams_limited", categoryId);
        if (!beginStreamSingleFlight(singleFlightKey, callback, null)) {
            return;
        }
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
        int safeLimit = Math.max(0, maxItems); // 0 = ilimitado
        logInfo("XtreamLoad", "LOAD_MODE=PRELOAD_MIN action=get_vod_streams limit=" + safeLimit + " categoryId=" + (categoryId != null ? categoryId : "ALL"));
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
                            try { final ResponseBody b = response.body(); if (b != null) b.close(); } catch (Exception ignored) {}
                            finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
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

                        if (contentLength == 0) {
                            body.close();
                            Log.w("XtreamCodesService", "⚠️ Resposta de filmes está vazia (0 bytes)");
                            finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                            return;
                        }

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
                                // Stops once the requested number of valid movies is parsed. The
                                // rest of the array is left unread and discarded when the reader
                                // closes.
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
                                    try { reader.skipValue(); } catch (Exception ignored) {}
                                }
                            }
                            // endArray only follows a complete read, because unread elements would
                            // make it throw.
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

                            maybeCompleteCatalogReleaseProbeSuccess("MOVIES", "get_vod_streams_limited");
                            finishStreamSingleFlightSuccess(singleFlightKey, filtered);
                        } catch (Exception e) {
                            Log.e("XtreamCodesService", "Erro ao processar filmes (limitado)", e);
                            finishStreamSingleFlightError(singleFlightKey, "Erro ao processar filmes: " + e.getMessage());
                        } finally {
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

    /**
     * Parses a short-EPG body that is either a top-level array or an object whose "epg_listings",
     * "epg" or "data" member holds the array. Several matching members are all added to the same
     * list. The reference time comes from ServerTimeUtils when a context exists. Only programmes
     * that have not ended and start within 36 h of it are kept. Other shapes give an empty list.
     */
    private List<EpgEntry> parseEpgStream(ResponseBody body, int maxItems) throws IOException {
        List<EpgEntry> list = new ArrayList<>(Math.min(maxItems, 12));
        long now = context != null ? ServerTimeUtils.nowMs(context) : System.currentTimeMillis();
        long maxTs = now + TimeUnit.HOURS.toMillis(36L);

        try (JsonReader reader = new JsonReader(
                new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
        )) {
            // Lenient mode lets the reader accept slightly malformed server JSON instead of
            // failing the whole EPG.
            reader.setLenient(true);
            JsonToken token = reader.peek();

            if (token == JsonToken.BEGIN_ARRAY) {
                parseEpgArray(reader, maxItems, list, now, maxTs);
            } else if (token == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken valueToken = reader.peek();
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
        int safeMax = maxItems > 0 ? maxItems : Integer.MAX_VALUE;
        // Once safeMax is reached the loop stops with items still unread; those remaining
        // elements are skipped before endArray.
        while (reader.hasNext() && out.size() < safeMax) {
            // Entries that fail the time window are read but not counted. For example, with limit
            // 4 and ten past programmes followed by six future ones, the first four future ones
            // are kept.
            EpgEntry entry = parseSingleEpg(reader);
            if (entry == null) continue;
            if (entry.endTimestamp <= now) continue;
            if (entry.startTimestamp > maxTs) continue;
            out.add(entry);
        }
        // Elements left after the limit are skipped so that endArray can close the array and the
        // enclosing object can go on parsing.
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
    }

    /**
     * Reads one programme. Numeric start_timestamp and stop_timestamp take priority over the
     * "begin"/"start" and "end" strings. Numeric values up to 10^11 count as seconds. For example,
     * a stop_timestamp of 100 gives 100000 ms. Null is returned only when both ends are 0. An
     * entry with a start but no end keeps end 0, which parseEpgArray then drops.
     */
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
                    // Title and description may be Base64-encoded on some servers, so both go
                    // through decodeBase64IfNeeded.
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
                    // parseEpgDate returns 0 only for empty text, so this second parse seldom
                    // changes the result. An unparsable date already came back as the current
                    // time.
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

        // String times fill only the ends that the numeric fields left at 0.
        if (start <= 0) start = begin;
        if (stop <= 0) stop = end;
        if (start == 0 && stop == 0) return null;

        EpgEntry entry = new EpgEntry();
        entry.title = title.isEmpty() ? "Programação" : title;
        entry.description = description;
        entry.startTimestamp = start;
        entry.endTimestamp = stop;
        return entry;
    }

    /**
     * Reads a long from a number, a numeric string or a decimal string. For example, "12.7" gives
     * 12. Null, blank, unparsable and other token types give 0.
     */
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
     * Builds a movie from one array element, with the same id, title and category rules as
     * channels. duration is read with nextInt, so a value that is not a number throws and the
     * loader skips the whole entry. The year is the first four characters of releaseDate. Null is
     * returned when the id or title is blank.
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
                        // A bad "added" value is skipped instead of failing the entry.
                        movie.setAddedTimestamp(reader.nextLong());
                    } catch (Exception e) {
                        reader.skipValue(); // ignora se inválido
                    }
                    break;
                case "releaseDate": {
                    String releaseDate = readStringOrEmpty(reader);
                    movie.setReleaseDate(releaseDate);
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

        // VOD play URL base/movie/username/password/id, without a container extension.
        String streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + movie.getId().trim();
        movie.setUrl(streamUrl);
        movie.setType("movie");
        return movie;
    }

    /**
     * Busca categorias de séries
     */
    public void getSeriesCategories(XtreamCategoriesCallback callback) {
        // Same flow as getMovieCategories, also rebuilding cachedSeriesCategoryMap on success. The
        // timeout and retry values only appear in the log line.
        if (maybeForceCategoryDebugError("get_series_categories", callback)) return;
        long nowMs = System.currentTimeMillis();
        List<Category> cached = cachedSeriesCategories;
        // Cache válido por 24h
        if (cached != null && !cached.isEmpty() && (nowMs - cachedSeriesCategoriesTs) < 86400000L) {
            logDebug("XtreamLoad", "SERIES_CATEGORIES_CACHE_HIT size=" + cached.size() + " ageMs=" + (nowMs - cachedSeriesCategoriesTs));
            callback.onSuccess(new ArrayList<>(cached));
            return;
        }
        final int gen = getScopeGeneration();
        String sfKey = requestScopeKey + "|series_categories";
        if (!beginCategorySingleFlight(sfKey, callback)) return;
        String actionUrl = serverUrl + "/player_api.php?username=" + username +
                          "&password=" + password +
                          "&action=get_series_categories";
        int timeoutMs = 15000;
        int retries = 1;
        logDebug("XtreamLoad", "Request categorias SERIES enviada (timeout=" + timeoutMs + ", retries=" + retries + ")");
        requestCategoriesViaOkHttp(actionUrl, "SERIES", new CategoryHttpCallback() {
            @Override public void onSuccess(List<Category> categories) {
                if (!isGenerationValid(gen)) {
                    finishCategorySingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                List<Category> copy = new ArrayList<>(categories);
                cachedSeriesCategories = copy;
                cachedSeriesCategoriesTs = System.currentTimeMillis();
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
                // An expired non-empty cache is served on error, and the series map is not
                // touched.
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

    /**
     * Full series load. It uses the same sequence as getMovies, including the cached-map shortcut
     * and the single preview after 30 items.
     */
    public void getSeries(String categoryId, XtreamCallback callback, XtreamPreviewCallback previewCallback) {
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
        CatalogRateLimitStatus status = precheckCatalogRequest("SERIES", "get_series", categoryId);
        if (status.active) {
            finishStreamSingleFlightError(sfKey,
                    buildCatalogDeferredError(status, "SERIES", categoryId, "get_series", status.reason));
            return;
        }
        markCatalogRequestStarted("SERIES", "get_series", categoryId);
        // Mapa de categorias já em cache: pula a requisição HTTP de get_series_categories
        Map<String, String> cachedMap = cachedSeriesCategoryMap;
        // A non-empty cached map avoids a get_series_categories round trip. A copy is passed on so
        // the parser does not share the cached instance.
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
    
    /**
     * Sends get_series and parses the array while it streams in, under the same rules as the movie
     * loader. Items carry no play URL, because series details come from getSeriesInfo.
     */
    private void fetchSeriesWithCategoryMap(
            int gen,
            String singleFlightKey,
            String categoryId,
            Map<String, String> categoryMap,
            XtreamPreviewCallback previewCallback
    ) {
        boolean hasCategoryFilter = categoryId != null && !categoryId.isEmpty();
        String actionUrl = buildActionUrl("get_series", categoryId, hasCategoryFilter);
        Request request = new Request.Builder()
                .url(actionUrl)
                .get()
                .header("User-Agent", "HTVIBO")
                .header("Accept", "*/*")
                .build();
        Call call = okHttpClient.newCall(request);
        inFlightCalls.add(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                inFlightCalls.remove(call);
                if (!isGenerationValid(gen)) {
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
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
                    try { if (response.body() != null) response.body().close(); } catch (Exception ignored) {}
                    finishStreamSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                if (!response.isSuccessful()) {
                    if (isRateLimitStatus(response.code())) {
                        // A series 429 feeds the shared global cooldown, so movie and live lists
                        // are deferred too.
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
                    JsonToken firstToken = reader.peek();
                    if (firstToken == JsonToken.END_DOCUMENT) {
                        reader.close();
                        body.close();
                        Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                        finishStreamSingleFlightSuccess(singleFlightKey, new ArrayList<>());
                        return;
                    }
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
                        if (itemCount >= PARSE_LOOP_GUARD_LIMIT) {
                            Log.e("XtreamCodesService", "❌ series excedeu limite de itens (" + PARSE_LOOP_GUARD_LIMIT + ") - abortando");
                            finishStreamSingleFlightError(singleFlightKey, "Lista de séries muito grande (limite: " + PARSE_LOOP_GUARD_LIMIT + ")");
                            break;
                        }
                        
                        try {
                            // The running count goes to the parser, which logs only the first
                            // three items.
                            ContentItem item = parseSeriesFromJsonReader(reader, categoryMap, itemCount);
                            if (item != null) {
                                series.add(item);
                                itemCount++;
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
                                reader.skipValue(); // Tenta pular o item problemático
                            } catch (Exception e2) {
                                // Se não conseguir skipar, apenas continua
                            }
                        }
                    }
                    
                    reader.endArray();
                    reader.close();
                    
                    List<ContentItem> nonNullSeries = new ArrayList<>();
                    for (ContentItem item : series) {
                        if (item != null) {
                            nonNullSeries.add(item);
                        }
                    }
                    // Ends a pending SERIES release probe before the listeners are told.
                    maybeCompleteCatalogReleaseProbeSuccess("SERIES", "get_series");
                    finishStreamSingleFlightSuccess(singleFlightKey, nonNullSeries);
                } catch (Exception e) {
                    if (hasCategoryFilter && canTryDualFallback(categoryId)) {
                        logMigration("series fallback: erro de parse no primário, tentando sem category_id");
                        handoffStreamSingleFlightToFallback(singleFlightKey,
                                (nextCallback, nextPreviewCallback) -> getSeries(null, nextCallback, nextPreviewCallback));
                        return;
                    }
                    Log.e("XtreamCodesService", "Erro ao processar séries", e);
                    finishStreamSingleFlightError(singleFlightKey, "Erro ao processar séries: " + e.getMessage());
                } finally {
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

    // ====== Loader com limite (preload startup) ======
    // Carrega apenas até maxItems séries (0 ou negativo = sem limite).
    public void getSeriesLimited(String categoryId, int maxItems, XtreamCallback callback) {
        final int gen = getScopeGeneration();
        final String sfKey = buildStreamSingleFlightKey("get_series_limited", categoryId);
        if (!beginStreamSingleFlight(sfKey, callback, null)) return;

        CatalogRateLimitStatus precheck = precheckCatalogRequest("SERIES", "get_series_limited", categoryId);
        if (precheck.active) {
            finishStreamSingleFlightError(sfKey, buildCatalogDeferredError(precheck, "SERIES", categoryId, "get_series_limited", precheck.reason));
            return;
        }
        markCatalogRequestStarted("SERIES", "get_series_limited", categoryId);

        String dbgError = consumeForcedStreamDebugError("get_series_limited");
        if (dbgError != null) {
            finishStreamSingleFlightError(sfKey, dbgError);
            return;
        }

        final int limit = Math.max(0, maxItems);

        logInfo("XtreamLoad", "LOAD_MODE=PRELOAD_MIN action=get_series limit=" + limit + " categoryId=" + (categoryId != null ? categoryId : "ALL"));

        // Carregar categorias primeiro para mapear category_id -> nome
        getSeriesCategories(new XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                // Invalidação por generation (logo após categories, antes de abrir stream de séries)
                if (!isGenerationValid(gen)) {
                    // Checked before the series request is sent, so a scope change during the
                    // category step sends nothing for the old scope.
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
                inFlightCalls.add(seriesCall);

                seriesCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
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
                        if (!isGenerationValid(gen)) {
                            try {
                                ResponseBody body = response.body();
                                if (body != null) body.close();
                            } catch (Exception ignored) {}
                            finishStreamSingleFlightError(sfKey, "Requisição cancelada (troca de conta/servidor)");
                            return;
                        }
                        if (!response.isSuccessful()) {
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
                            if (first == JsonToken.END_DOCUMENT) {
                                jsonReader.close();
                                body.close();
                                Log.w("XtreamCodesService", "⚠️ JSON vazio - retornando lista vazia");
                                finishStreamSingleFlightSuccess(sfKey, new ArrayList<>());
                                return;
                            }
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
                                // Stops after the requested number of valid series, and the rest
                                // of the array is dropped.
                                if (limit > 0 && seriesCount >= limit) {
                                    logDebug("XtreamCodesService", "✅ Limite de séries atingido (" + limit + ") - encerrando parsing");
                                    limitReached = true;
                                    break;
                                }
                                try {
                                    ContentItem item = parseSeriesFromJsonReader(jsonReader, categoryMap, seriesCount);
                                    if (item != null) {
                                        items.add(item);
                                        seriesCount++;
                                    }
                                } catch (Exception e) {
                                    Log.w("XtreamCodesService", "Erro ao processar item de série (limitado) - ignorando: " + e.getMessage());
                                    try { jsonReader.skipValue(); } catch (Exception ignore) {}
                                }
                            }

                            if (!limitReached) {
                                jsonReader.endArray();
                            }
                            jsonReader.close();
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
        // Blocks only unfiltered loads, and only while the startup preload window is open. A
        // non-blank category id always passes. Unreadable preferences mean no block.
        boolean block = false;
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
        // Builds a series item from one array element. The id comes from series_id, or from num
        // when series_id has not been read yet. Only positive integers count. For example,
        // {"series_id":0,"num":5} gives "5", and {"num":3,"series_id":77} gives "77". A series_id
        // given as a string or out of int range throws and the entry is skipped. Null is returned
        // without a positive id.
        ContentItem item = new ContentItem();
        String series_id = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "series_id": {
                    int x = reader.nextInt();
                    if (x > 0) series_id = String.valueOf(x);
                    break;
                }
                // When num comes first, a later positive series_id still overwrites it.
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
                        if (!unmappedCategoryIdsLogged.contains(catId)) {
                            Log.w("XtreamCodesService", "⚠️ Categoria ID " + catId + " não encontrada no mapa (séries), mantendo fallback local");
                            unmappedCategoryIdsLogged.add(catId);
                        }
                        item.setGroup(catId != null && !catId.trim().isEmpty() ? catId.trim() : "Geral");
                    }
                    break;
                case "rating":
                    String rating = readStringOrEmpty(reader);
                    item.setRating(rating);
                    break;
                case "last_modified":
                    try {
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
        // Order: credentials, then the 10-minute cache, then the series cooldown, then
        // single-flight, then fetch. The cache is checked before the cooldown, so cached details
        // are still served while rate limited. callback is used directly on a cache hit, so it
        // must not be null there.
        final int gen = getScopeGeneration();
        if (serverUrl == null || username == null || password == null) {
            if (callback != null) callback.onError("Credenciais Xtream Codes não configuradas");
            return;
        }

        final String cacheKey = buildSeriesInfoCacheKey(seriesId);

        // Check cache first — even when rate-limited, serve cached series metadata
        CachedSeriesInfo cachedInfo = seriesInfoCache.get(cacheKey);
        // A failed copy of a cached entry falls through to a network fetch instead of failing the
        // caller.
        if (cachedInfo != null && cachedInfo.data != null && cachedInfo.isValid()) {
            try {
                logInfo("XtreamCodesService", "SERIES_DETAILS_CACHE_HIT scope=" + shortScope(requestScopeKey) + " seriesId=" + safeSeriesIdForLog(seriesId));
                callback.onSuccess(new JSONObject(cachedInfo.data.toString()));
                return;
            } catch (Exception e) {
                Log.w("XtreamCodesService", "Falha ao clonar seriesInfo em cache", e);
            }
        }

        // While the series cooldown runs, the caller gets "rate_limit_http_429
        // retryAfterMs=<remaining>" with no request sent.
        long rateLimitRemainingMs = getCatalogRateLimitRemainingMs();
        if (rateLimitRemainingMs > 0) {
            if (callback != null) callback.onError(buildSeriesRateLimitError(rateLimitRemainingMs));
            return;
        }

        if (!beginSeriesInfoSingleFlight(cacheKey, callback)) return;

        logInfo("XtreamCodesService", "SERIES_DETAILS_REQUEST scope=" + shortScope(requestScopeKey) + " seriesId=" + safeSeriesIdForLog(seriesId) + " source=xtream");
        // Retry automático para seriesInfo
        String url = serverUrl + "/player_api.php?username=" + username +
                "&password=" + password +
                "&action=get_series_info&series_id=" + seriesId;

        fetchSeriesInfoRawWithRetry(url, gen, callback, cacheKey, cacheKey, seriesId, 1);
    }

    /**
     * Returns the live cached map, or null before categories are loaded or after a scope clear.
     */
    public Map<String, String> getCachedMovieCategoryMap() {
        return cachedMovieCategoryMap;
    }

    public Map<String, String> getCachedSeriesCategoryMap() {
        return cachedSeriesCategoryMap;
    }

    /**
     * Recebe o conteúdo organizado (canais, filmes e séries).
     */
    public interface AllContentCallback {
        /**
         * Receives channels, movies and series together once all three loads have completed.
         */
        void onSuccess(ContentOrganizer.OrganizedContent content);
        void onError(String error);
    }

    /**
     * Fetches get_series_info with _ts and _a query values and no-cache headers, so no cached
     * reply is reused. Transport errors, non-429 HTTP errors, parse errors and replies without
     * episodes are retried at once up to attempt 3. A 429 is never retried: it registers the
     * series cooldown. For example, attempt 1 with no episodes and attempt 2 with episodes caches
     * and delivers attempt 2.
     */
    private void fetchSeriesInfoRawWithRetry(String url, int gen, SeriesInfoCallback callback, String cacheKey, String singleFlightKey, String serialId, int attempt) {
        if (okHttpClient == null) {
            dispatchSeriesInfoError(cacheKey, singleFlightKey, callback, "Erro ao buscar detalhes");
            return;
        }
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
                if (!isGenerationValid(gen)) {
                    finishSeriesInfoSingleFlightError(singleFlightKey, "Requisição cancelada (troca de conta/servidor)");
                    return;
                }
                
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
                
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        String jsonString = body.string();
                        JSONObject json = new JSONObject(jsonString);
                        
                        // Only replies with episodes are cached, so a series with an empty season
                        // list is fetched again each time.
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
                        // parseRetryAfterMs gives 3000 ms when the header is missing, and the
                        // value is clamped to 3–60 s in registerCatalogRateLimit.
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
     * On final failure it serves a valid cached entry if one exists, for example one stored by
     * another request in the meantime. Otherwise it fails every merged listener.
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
     * Per-callback variant that bypasses the single-flight. It looks up the cache by series id in
     * the current scope.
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
     * Treats the reply as usable when "episodes" or "info.episodes" contains anything that looks
     * like an episode. For example, {"episodes":{"1":[{"id":"9"}]}} passes, while {"episodes":[]}
     * or {"episodes":{}} does not.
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
     * Recursive search through arrays, objects and JSON text embedded in strings. For example, the
     * string "[{\"id\":1}]" counts as containing an episode. Malformed embedded JSON counts as
     * empty.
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
     * Any one of these keys is enough, so even an object with just a title counts as an episode.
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

    /**
     * Fetches get_vod_info through Volley and hands the raw JSON object to the callback. There is
     * no cache, single-flight or rate-limit gate. The request carries the scope tag, and
     * generation checks turn late replies into cancellation errors.
     */
    public void getMovieInfo(String vodId, MovieInfoCallback callback) {
        final int gen = getScopeGeneration();
        if (serverUrl == null || username == null || password == null) {
            if (callback != null) {
                callback.onError("Credenciais Xtream Codes não configuradas");
            }
            return;
        }

        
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
        
        request.setTag(volleyScopeTag);
        ensureRequestQueue().add(request);
    }

    /**
     * Obtém todo o conteúdo (canais, filmes e séries) do servidor.
     */
    public void getAllContent(AllContentCallback callback) {
        // Single-element arrays let the anonymous callbacks mutate shared state. The counter is
        // atomic, so the three callbacks may be delivered on different threads.
        final Map<String, String>[] channelCatMap = new Map[]{new HashMap<>()};
        final Map<String, String>[] movieCatMap = new Map[]{new HashMap<>()};
        final Map<String, String>[] seriesCatMap = new Map[]{new HashMap<>()};
        // The third category result, success or error, starts the content load. A failed domain
        // leaves its map empty, so its items keep the groups their parsers assigned.
        final AtomicInteger catsLoaded = new AtomicInteger(0);

        getLiveCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) channelCatMap[0].put(cat.id, cat.name);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de canais: " + error);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });

        getMovieCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) movieCatMap[0].put(cat.id, cat.name);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de filmes: " + error);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });

        getSeriesCategories(new XtreamCategoriesCallback() {
            @Override public void onSuccess(List<Category> categories) {
                for (Category cat : categories) seriesCatMap[0].put(cat.id, cat.name);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
            @Override public void onError(String error) {
                android.util.Log.w("XtreamCodesService", "Erro ao buscar categorias de séries: " + error);
                if (catsLoaded.incrementAndGet() == 3) loadAllContentWithCategories(channelCatMap[0], movieCatMap[0], seriesCatMap[0], callback);
            }
        });
    }

    /**
     * Starts the three full loads in parallel, with no category filter. During the startup window
     * each is blocked with FULL_LOAD_BLOCKED. An item's group is replaced only when it still
     * equals a category id in the given map. The counter and result slots are updated while
     * synchronized on the counter array, so the three completions can arrive on different threads.
     */
    private void loadAllContentWithCategories(Map<String, String> channelCategoriesMap,
                                             Map<String, String> movieCategoriesMap,
                                             Map<String, String> seriesCategoriesMap,
                                             AllContentCallback callback) {
        final int[] completed = {0};
        final List<ContentItem>[] allChannels = new List[]{new ArrayList<>()};
        final List<ContentItem>[] allMoviesList = new List[]{new ArrayList<>()};
        final List<ContentItem>[] allSeriesList = new List[]{new ArrayList<>()};
        final String[] errorMsg = {null};

        // 1. Canais
        getLiveChannels(null, new XtreamCallback() {
            @Override public void onSuccess(List<ContentItem> channels) {
                for (ContentItem item : channels) {
                    String group = item.getGroup();
                    if (group != null && !group.isEmpty() && channelCategoriesMap.containsKey(group)) {
                        item.setGroup(channelCategoriesMap.get(group));
                    } else if (group == null || group.isEmpty()) {
                    }
                }
                synchronized (completed) {
                    allChannels[0] = channels;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
                }
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar canais: " + error);
                synchronized (completed) {
                    errorMsg[0] = error;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
                }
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
                synchronized (completed) {
                    allMoviesList[0] = movies;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
                }
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar filmes: " + error);
                synchronized (completed) {
                    errorMsg[0] = error;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
                }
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
                synchronized (completed) {
                    allSeriesList[0] = series;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], errorMsg[0], callback);
                }
            }
            @Override public void onError(String error) {
                android.util.Log.e("XtreamCodesService", "Erro ao buscar séries: " + error);
                synchronized (completed) {
                    errorMsg[0] = error;
                    checkComplete(++completed[0], 3, allChannels[0], allMoviesList[0], allSeriesList[0], error, callback);
                }
            }
        });
    }

    /**
     * Runs on each completion and acts only on the last one. The result holds the lists collected
     * so far, and a domain that failed keeps its initial empty list, so callback.onSuccess is
     * reached even when loads fail.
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

    /**
     * Last recorded reason, or "" when nothing has been recorded or the record was cleared for its
     * session.
     */
    public static String getLastAuthInvalidReason() {
        return sLastAuthInvalidReason;
    }

    /**
     * Only HTTP 429 counts as rate limiting; 503 and other codes follow the normal error paths.
     */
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

    /**
     * Receives the raw get_vod_info object exactly as Volley parsed it.
     */
    public interface MovieInfoCallback {
        void onSuccess(JSONObject movie);
        void onError(String error);
    }

}
