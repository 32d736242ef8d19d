/*
 * Decides whether a server address, username and password are usable by first requesting
 * player_api.php through a shared Volley queue. When that reply cannot settle the outcome, it
 * downloads the start of the get.php M3U playlist on its own thread. Outcomes reach the caller
 * through dispatchResult, which fills a ValidationResult with one AuthStatus, logs it and posts
 * the callback to the main looper. validateWithRetry wraps the whole chain and can start one more
 * round after a short delay. Accepted player_api results first pass through a POST whose
 * server_info may rewrite the returned base URL. The M3U check races a network thread against an
 * 18-second Timer, and a shared lock and flag let only one of them report.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Validador de credenciais Xtream.
 * Consulta primeiro o player_api.php e recorre ao get.php (M3U) como verificação de compatibilidade.
 */
public class XtreamAuthValidator {
    private static final String TAG = "XtreamAuthValidator";
    /**
     * Counts rounds including the first: attempts start at 1 and shouldRetryValidation refuses
     * once attempt reaches this value, so there are at most two player_api rounds.
     */
    private static final int MAX_VALIDATION_ATTEMPTS = 2;
    /**
     * Delay between a retryable result and the next round, posted on the main looper so nothing
     * blocks while waiting.
     */
    private static final long RETRY_DELAY_MS = 1200L;

    /**
     * The application context is kept rather than the one passed in, so the validator does not
     * hold a shorter-lived context; it is used only for ServerTimeUtils calls.
     */
    private final Context context;
    /**
     * Shared queue used for both player_api requests; the M3U check bypasses it and uses
     * HttpURLConnection on a plain thread.
     */
    private final RequestQueue requestQueue;

    /**
     * VALID_STRICT comes only from player_api with auth 1. VALID_COMPAT_MODE comes from auth 0
     * with a non-empty active status, or from an M3U body with both #EXTM3U and #EXTINF. The other
     * three statuses come from rejections, network or server trouble, and unclear answers.
     */
    public enum AuthStatus {
        VALID_STRICT,
        VALID_COMPAT_MODE,
        INVALID_CREDENTIALS,
        TEMPORARY_FAILURE,
        INCONCLUSIVE
    }

    /**
     * Mutable holder handed to the callback. success is recomputed from status in dispatchResult,
     * and source and reason are already reduced by sanitizeReason to lowercase tokens joined by
     * underscores, while username and password are stored as received.
     */
    public static class ValidationResult {
        public boolean success;
        public AuthStatus status;
        public String serverUrl;
        public String username;
        public String password;
        public String m3uUrl;
        public String apiUrl;
        public String source;
        public String reason;

        /**
         * Looks only at status, not at the success field; after dispatchResult the two always
         * agree.
         */
        public boolean isAccepted() {
            return status == AuthStatus.VALID_STRICT || status == AuthStatus.VALID_COMPAT_MODE;
        }

        public boolean isTemporaryFailure() {
            return status == AuthStatus.TEMPORARY_FAILURE;
        }

        public boolean isInvalidCredentials() {
            return status == AuthStatus.INVALID_CREDENTIALS;
        }

        public boolean isInconclusive() {
            return status == AuthStatus.INCONCLUSIVE;
        }
    }

    /**
     * Invoked on the main thread through dispatchResult; when called through validateCredentials,
     * the caller receives only the last round's result, never an intermediate one that led to a
     * retry.
     */
    public interface ValidationCallback {
        void onResult(ValidationResult result);
    }

    public XtreamAuthValidator(Context context) {
        this.context = context.getApplicationContext();
        this.requestQueue = VolleyCacheManager.getRequestQueue(this.context);
    }

    /**
     * Same as the five-argument form with the flag set to false.
     */
    public void validateCredentials(String serverUrl, String username, String password, ValidationCallback callback) {
        validateCredentials(serverUrl, username, password, false, callback);
    }

    public void validateCredentials(
            String serverUrl,
            String username,
            String password,
            boolean ignoredCompatibilityFlag,
            ValidationCallback callback) {
        // A null callback ends the call before any request is made, so nothing is logged or sent.
        if (callback == null) return;

        String normalizedServer = normalizeBaseUrl(serverUrl);
        String safeUsername = username != null ? username : "";
        String safePassword = password != null ? password : "";

        // Uri.encode percent-encodes reserved characters, so a password such as "a&b" becomes
        // "a%26b" and cannot split the query string; null credentials have already become empty
        // strings here.
        String encodedUsername = Uri.encode(safeUsername);
        String encodedPassword = Uri.encode(safePassword);

        // m3u_plus is requested so the playlist carries #EXTINF lines, which testM3UWithGet
        // counts.
        String m3uUrl = normalizedServer + "/get.php?username=" + encodedUsername
                + "&password=" + encodedPassword
                + "&type=m3u_plus";
        String apiUrl = normalizedServer + "/player_api.php?username=" + encodedUsername
                + "&password=" + encodedPassword;

        // Only the normalized server address goes through DebugLogger.sanitizeUrl into the log;
        // the URLs carrying credentials are never logged here.
        MigrationFlags.log("XTREAM_AUTH_START server=" + DebugLogger.sanitizeUrl(normalizedServer));
        // Attempt numbering starts at 1, which shouldRetryValidation compares against
        // MAX_VALIDATION_ATTEMPTS.
        validateWithRetry(normalizedServer, username, password, m3uUrl, apiUrl, 1, callback);
    }

    private void validateWithRetry(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            int attempt,
            ValidationCallback callback) {
        // The lambda receives the result of one full round (player_api plus any M3U fallback) on
        // the main thread and decides between a retry and the caller's callback.
        tryPlayerApi(serverUrl, username, password, m3uUrl, apiUrl, result -> {
            boolean shouldRetry = shouldRetryValidation(result, attempt);
            if (shouldRetry) {
                scheduleRetry(serverUrl, username, password, m3uUrl, apiUrl, attempt + 1, callback, result);
                return;
            }
            callback.onResult(result);
        });
    }

    /**
     * Only TEMPORARY_FAILURE, and INCONCLUSIVE results whose reason names a missing file, a 404, a
     * zero-status network error or an unknown host, are retried. Example: attempt 1 ending in
     * TEMPORARY_FAILURE returns true, and the same result on attempt 2 returns false because 2 >=
     * 2. Valid and INVALID_CREDENTIALS results are never retried.
     */
    private boolean shouldRetryValidation(ValidationResult result, int attempt) {
        if (result == null || attempt >= MAX_VALIDATION_ATTEMPTS) {
            return false;
        }
        if (result.isTemporaryFailure()) {
            return true;
        }
        if (!result.isInconclusive()) {
            return false;
        }

        // The M3U inconclusive reasons end with "after_" plus the player_api reason, so
        // "inconclusive_m3u_http_404_after_player_api_http_404" matches http_404 even if the 404
        // came only from player_api. sanitizeReason never returns null, so the contains checks
        // always run.
        String reason = sanitizeReason(result.reason);
        return reason.contains("http_404")
                || reason.contains("file_not_found")
                || reason.contains("network_status_0")
                || reason.contains("unknown_host");
    }

    /**
     * lastResult is used only for the log line; the next round starts from the same URLs and
     * credentials and produces a fresh result.
     */
    private void scheduleRetry(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            int nextAttempt,
            ValidationCallback callback,
            ValidationResult lastResult) {
        MigrationFlags.log("XTREAM_AUTH_RETRY_SCHEDULED next_attempt=" + nextAttempt
                + " status=" + (lastResult != null && lastResult.status != null ? lastResult.status.name() : "UNKNOWN")
                + " source=" + sanitizeReason(lastResult != null ? lastResult.source : "unknown")
                + " reason=" + sanitizeReason(lastResult != null ? lastResult.reason : "unknown")
                + " server=" + DebugLogger.sanitizeUrl(serverUrl));

        // A new main-looper Handler is used for the delay, so the next round starts on the main
        // thread after RETRY_DELAY_MS without blocking anything.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MigrationFlags.log("XTREAM_AUTH_RETRY_START attempt=" + nextAttempt
                    + " server=" + DebugLogger.sanitizeUrl(serverUrl));
            validateWithRetry(serverUrl, username, password, m3uUrl, apiUrl, nextAttempt, callback);
        }, RETRY_DELAY_MS);
    }

    private void tryPlayerApi(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            ValidationCallback callback) {
        // GET with a null body; Volley parses the response as a JSON object, and a body that is
        // not a JSON object arrives as an error rather than a response.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                apiUrl,
                null,
                response -> handlePlayerApiResponse(serverUrl, username, password, m3uUrl, apiUrl, response, callback),
                error -> handlePlayerApiError(serverUrl, username, password, m3uUrl, apiUrl, error, callback)
        );

        // 8-second timeout with zero Volley retries and no backoff, so each round issues one
        // player_api request and repetition is left to validateWithRetry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                8000,
                0,
                0f
        ));
        // Caching is off so that an earlier successful reply cannot stand in for a fresh check of
        // the credentials.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Checks run in a fixed order: an empty object, rejection keywords in error or message,
     * missing user_info, a non-active status, expiry, then the auth value. The first match
     * decides, and anything unclear falls through to the M3U check.
     */
    private void handlePlayerApiResponse(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            JSONObject response,
            ValidationCallback callback) {
        try {
            // An empty object such as "{}" proves nothing about the credentials, so the M3U check
            // decides instead.
            if (response == null || response.length() == 0) {
                logPlayerApiParseFailure("empty_json_response", serverUrl);
                tryM3uCompatibility(serverUrl, username, password, m3uUrl, apiUrl,
                        "player_api_empty_json_response", callback);
                return;
            }

            // Scanned before user_info, because some replies carry only an error or message text;
            // any keyword hit rejects the credentials outright without trying the M3U.
            String responseReason = extractAuthInvalidReasonFromPlayerApiPayload(response);
            if (!TextUtils.isEmpty(responseReason)) {
                logPlayerApiResult(responseReason, serverUrl, 200);
                dispatchResult(buildRejectedResult(
                        AuthStatus.INVALID_CREDENTIALS,
                        serverUrl,
                        username,
                        password,
                        m3uUrl,
                        apiUrl,
                        "player_api",
                        responseReason
                ), callback);
                return;
            }

            JSONObject userInfo = response.optJSONObject("user_info");
            if (userInfo == null) {
                // The reason records whether server_info was present, so logs can tell a reply
                // missing user_info from one that carries server data only.
                String reason = response.has("server_info")
                        ? "player_api_server_info_without_user_info"
                        : "player_api_missing_user_info";
                logPlayerApiParseFailure(reason, serverUrl);
                tryM3uCompatibility(serverUrl, username, password, m3uUrl, apiUrl, reason, callback);
                return;
            }

            // The string reads default to "" and optInt defaults to -1 when auth is absent;
            // org.json also coerces a numeric string, so "1" counts as 1.
            String status = userInfo.optString("status", "");
            String expDate = userInfo.optString("exp_date", "");
            int auth = userInfo.optInt("auth", -1);

            // An empty status passes this check; any other value except "Active", in any letter
            // case, rejects the account.
            if (!TextUtils.isEmpty(status) && !"Active".equalsIgnoreCase(status)) {
                logPlayerApiResult("account_status_invalid", serverUrl, 200);
                dispatchResult(buildRejectedResult(
                        AuthStatus.INVALID_CREDENTIALS,
                        serverUrl,
                        username,
                        password,
                        m3uUrl,
                        apiUrl,
                        "player_api",
                        "account_status_invalid"
                ), callback);
                return;
            }

            // isAccountExpired treats a missing or unparseable exp_date as not expired, so only a
            // date that parses and lies in the past rejects here.
            if (isAccountExpired(expDate)) {
                logPlayerApiResult("account_expired", serverUrl, 200);
                dispatchResult(buildRejectedResult(
                        AuthStatus.INVALID_CREDENTIALS,
                        serverUrl,
                        username,
                        password,
                        m3uUrl,
                        apiUrl,
                        "player_api",
                        "account_expired"
                ), callback);
                return;
            }

            // The auth field decides the tier: 1 gives VALID_STRICT, 0 with an active status gives
            // VALID_COMPAT_MODE, 0 with an empty status rejects, and a missing auth (-1) or any
            // other value goes to the M3U check.
            if (auth == 1) {
                logPlayerApiResult("auth_confirmed", serverUrl, 200);
                // VALID_STRICT is not dispatched yet; fetchServerInfoAndFinish first asks for
                // server_info to refine the returned URLs.
                fetchServerInfoAndFinish(serverUrl, username, password, m3uUrl, apiUrl, AuthStatus.VALID_STRICT,
                        "player_api", "player_api_auth_confirmed", callback);
                return;
            }

            if (auth == 0 && TextUtils.isEmpty(status)) {
                logPlayerApiResult("invalid_credentials_auth_zero", serverUrl, 200);
                dispatchResult(buildRejectedResult(
                        AuthStatus.INVALID_CREDENTIALS,
                        serverUrl,
                        username,
                        password,
                        m3uUrl,
                        apiUrl,
                        "player_api",
                        "invalid_credentials_auth_zero"
                ), callback);
                return;
            }

            if (auth == 0) {
                logPlayerApiResult("auth_zero_status_active", serverUrl, 200);
                fetchServerInfoAndFinish(serverUrl, username, password, m3uUrl, apiUrl, AuthStatus.VALID_COMPAT_MODE,
                        "player_api", "player_api_status_active_auth_zero_like_ibo", callback);
                return;
            }

            // Reached when auth is -1 (missing or not numeric) or any value other than 0 or 1.
            logPlayerApiParseFailure("user_info_without_auth_confirmation", serverUrl);
            tryM3uCompatibility(serverUrl, username, password, m3uUrl, apiUrl,
                    "player_api_user_info_without_auth_confirmation", callback);
        } catch (Exception e) {
            // Any exception while reading the JSON is reduced to a short reason and sent to the
            // M3U check instead of failing the round.
            String reason = sanitizeThrowableReason(e);
            logPlayerApiParseFailure(reason, serverUrl);
            tryM3uCompatibility(serverUrl, username, password, m3uUrl, apiUrl, reason, callback);
        }
    }

    private void handlePlayerApiError(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            com.android.volley.VolleyError error,
            ValidationCallback callback) {
        // A status of 0 means Volley got no HTTP response at all, as with a timeout or no
        // connection.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        String normalizedReason = classifyVolleyError(error, statusCode);
        logPlayerApiResult(normalizedReason, serverUrl, statusCode);

        // 401 is the only status that rejects immediately; every other status goes through the
        // body scan and then the M3U check.
        if (statusCode == 401) {
            dispatchResult(buildRejectedResult(
                    AuthStatus.INVALID_CREDENTIALS,
                    serverUrl,
                    username,
                    password,
                    m3uUrl,
                    apiUrl,
                    "player_api",
                    "invalid_credentials_http_401"
            ), callback);
            return;
        }

        // The error body is decoded and scanned with the same keywords, so a 403 whose body
        // mentions "banned" is rejected rather than retried.
        String authInvalidReason = extractAuthInvalidReasonFromVolleyError(error);
        if (!TextUtils.isEmpty(authInvalidReason)) {
            dispatchResult(buildRejectedResult(
                    AuthStatus.INVALID_CREDENTIALS,
                    serverUrl,
                    username,
                    password,
                    m3uUrl,
                    apiUrl,
                    "player_api",
                    authInvalidReason
            ), callback);
            return;
        }

        // Prefixing "player_api_" keeps the cause in later M3U reasons; for example,
        // "player_api_network_status_0" lets shouldRetryValidation retry an inconclusive M3U
        // result.
        tryM3uCompatibility(serverUrl, username, password, m3uUrl, apiUrl, "player_api_" + normalizedReason, callback);
    }

    private void tryM3uCompatibility(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            String playerApiReason,
            ValidationCallback callback) {
        testM3UWithGet(serverUrl, username, password, m3uUrl, apiUrl, playerApiReason, callback);
    }

    /**
     * Runs the blocking download on a new thread while a Timer enforces an overall deadline.
     * completed, guarded by lock, records whether a result was dispatched, and completeWithResult
     * flips it so exactly one outcome is reported.
     */
    private void testM3UWithGet(
            String serverUrl,
            String username,
            String password,
            String m3uUrl,
            String apiUrl,
            String playerApiReason,
            ValidationCallback callback) {
        // One-element array so the anonymous TimerTask and the lambdas can change the flag; every
        // read and write happens inside synchronized(lock).
        final boolean[] completed = {false};
        final Object lock = new Object();
        // Timer runs its task on its own background thread; it is cancelled by completeWithResult
        // or by the task itself.
        final Timer timeoutTimer = new Timer();

        // 18 seconds bounds the whole check, which could otherwise take up to 8 s to connect, 8 s
        // per read and 10 s of line reading.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Claims the flag first; if the network thread already reported, the timer does
                // nothing.
                synchronized (lock) {
                    if (completed[0]) return;
                    completed[0] = true;
                }
                logM3uResult("temporary_timeout", serverUrl, 0, 0);
                dispatchResult(buildRejectedResult(
                        AuthStatus.TEMPORARY_FAILURE,
                        serverUrl,
                        username,
                        password,
                        m3uUrl,
                        apiUrl,
                        "m3u_direct",
                        "temporary_failure_m3u_timeout_after_" + sanitizeReason(playerApiReason)
                ), callback);
                timeoutTimer.cancel();
            }
        }, 18000);

        // HttpURLConnection blocks, so it runs off the main thread; results still reach the
        // callback on the main thread through dispatchResult.
        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // The timer may have fired before this thread was scheduled; then nothing is
                // opened.
                synchronized (lock) {
                    if (completed[0]) return;
                }

                URL url = new URL(m3uUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", "smart-tv");
                // Asks for only the first 50001 bytes; a server may honour it with 206 or ignore
                // it and send the whole playlist with 200, and both are accepted below.
                connection.setRequestProperty("Range", "bytes=0-50000");

                // getResponseCode sends the request and waits for the status line, subject to the
                // 8-second connect and read timeouts.
                final int statusCode = connection.getResponseCode();

                if (statusCode == 401) {
                    completeWithResult(lock, completed, timeoutTimer, () -> {
                        logM3uResult("invalid_credentials_http_401", serverUrl, statusCode, 0);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.INVALID_CREDENTIALS,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "invalid_credentials_http_401"
                        ), callback);
                    });
                    return;
                }

                // 403 is treated as a temporary refusal by the server, not as wrong credentials,
                // so validateWithRetry may try again.
                if (statusCode == 403) {
                    completeWithResult(lock, completed, timeoutTimer, () -> {
                        logM3uResult("temporary_http_403", serverUrl, statusCode, 0);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.TEMPORARY_FAILURE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "temporary_failure_m3u_http_403"
                        ), callback);
                    });
                    return;
                }

                // 404 is inconclusive rather than invalid, and its reason keeps the player_api
                // cause so the retry rule can match it.
                if (statusCode == 404) {
                    completeWithResult(lock, completed, timeoutTimer, () -> {
                        logM3uResult("inconclusive_http_404", serverUrl, statusCode, 0);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.INCONCLUSIVE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "inconclusive_m3u_http_404_after_" + sanitizeReason(playerApiReason)
                        ), callback);
                    });
                    return;
                }

                if (statusCode >= 500) {
                    completeWithResult(lock, completed, timeoutTimer, () -> {
                        logM3uResult("temporary_http_5xx", serverUrl, statusCode, 0);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.TEMPORARY_FAILURE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "temporary_failure_m3u_http_5xx"
                        ), callback);
                    });
                    return;
                }

                // Any other non-success code, for example 400, gives a reason such as
                // "inconclusive_m3u_http_400_after_player_api_http_400".
                if (statusCode != 200 && statusCode != 206) {
                    completeWithResult(lock, completed, timeoutTimer, () -> {
                        logM3uResult("inconclusive_http_other", serverUrl, statusCode, 0);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.INCONCLUSIVE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "inconclusive_m3u_http_" + statusCode + "_after_" + sanitizeReason(playerApiReason)
                        ), callback);
                    });
                    return;
                }

                // Rechecked after the status line, because the timer may have fired while the
                // response was awaited.
                synchronized (lock) {
                    if (completed[0]) {
                        return;
                    }
                }

                // Decoded with the platform default charset; only line prefixes are examined, so
                // exact decoding matters little.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                boolean headerDetected = false;
                int extInfCount = 0;
                int lineCount = 0;
                long startedAt = System.currentTimeMillis();

                // Reads at most 100 lines and for at most 10 seconds
                while ((line = reader.readLine()) != null && lineCount < 100
                        && System.currentTimeMillis() - startedAt <= 10000) {
                    // The flag is checked for every line so a fired timer stops the reading
                    // promptly; lineCount is 1 for the first line read.
                    synchronized (lock) {
                        if (completed[0]) {
                            return;
                        }
                        lineCount++;
                    }

                    String trimmed = line.trim();

                    // A JSON first line means the server answered with an error object instead of
                    // a playlist; a keyword hit rejects the credentials, while other JSON keeps
                    // being read as lines.
                    if (lineCount == 1 && trimmed.startsWith("{")) {
                        String jsonReason = extractAuthInvalidReasonFromRawPayload(trimmed);
                        if (!TextUtils.isEmpty(jsonReason)) {
                            completeWithResult(lock, completed, timeoutTimer, () -> {
                                logM3uResult(jsonReason, serverUrl, statusCode, 0);
                                dispatchResult(buildRejectedResult(
                                        AuthStatus.INVALID_CREDENTIALS,
                                        serverUrl,
                                        username,
                                        password,
                                        m3uUrl,
                                        apiUrl,
                                        "m3u_direct",
                                        jsonReason
                                ), callback);
                            });
                            return;
                        }
                    }

                    // Header and #EXTINF markers are counted on any of the lines read, not only
                    // the first.
                    if (trimmed.startsWith("#EXTM3U")) {
                        headerDetected = true;
                    }
                    if (trimmed.startsWith("#EXTINF")) {
                        extInfCount++;
                    }
                    // HTML is recognised only on the first line; since that line cannot also start
                    // with #EXTINF, the count passed to the log here is always 0.
                    if (lineCount == 1 && (trimmed.toLowerCase(Locale.US).startsWith("<!doctype")
                            || trimmed.toLowerCase(Locale.US).startsWith("<html"))) {
                        final int finalExtInfCount = extInfCount;
                        completeWithResult(lock, completed, timeoutTimer, () -> {
                            logM3uResult("inconclusive_html_response", serverUrl, statusCode, finalExtInfCount);
                            dispatchResult(buildRejectedResult(
                                    AuthStatus.INCONCLUSIVE,
                                    serverUrl,
                                    username,
                                    password,
                                    m3uUrl,
                                    apiUrl,
                                    "m3u_direct",
                                    "inconclusive_m3u_html_response_after_" + sanitizeReason(playerApiReason)
                            ), callback);
                        });
                        return;
                    }
                }

                // Copied into final locals because the lambda cannot capture the loop variables
                // that are still being changed.
                final boolean finalHeaderDetected = headerDetected;
                final int finalExtInfCount = extInfCount;
                completeWithResult(lock, completed, timeoutTimer, () -> {
                    // Both markers are required. For example, "#EXTM3U" followed by
                    // "#EXTINF:-1,..." gives VALID_COMPAT_MODE, a header with no entries gives
                    // INCONCLUSIVE, and an empty body with zero lines ends in the no-markers case.
                    if (finalHeaderDetected && finalExtInfCount > 0) {
                        logM3uResult("valid_content", serverUrl, statusCode, finalExtInfCount);
                        dispatchResult(buildAcceptedResult(
                                AuthStatus.VALID_COMPAT_MODE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "compat_mode_after_" + sanitizeReason(playerApiReason)
                        ), callback);
                        return;
                    }

                    if (finalHeaderDetected) {
                        logM3uResult("inconclusive_header_only", serverUrl, statusCode, finalExtInfCount);
                        dispatchResult(buildRejectedResult(
                                AuthStatus.INCONCLUSIVE,
                                serverUrl,
                                username,
                                password,
                                m3uUrl,
                                apiUrl,
                                "m3u_direct",
                                "inconclusive_m3u_header_only_after_" + sanitizeReason(playerApiReason)
                        ), callback);
                        return;
                    }

                    logM3uResult("inconclusive_no_content_markers", serverUrl, statusCode, finalExtInfCount);
                    dispatchResult(buildRejectedResult(
                            AuthStatus.INCONCLUSIVE,
                            serverUrl,
                            username,
                            password,
                            m3uUrl,
                            apiUrl,
                            "m3u_direct",
                            "inconclusive_m3u_no_content_markers_after_" + sanitizeReason(playerApiReason)
                    ), callback);
                });
            } catch (SocketTimeoutException e) {
                // Thrown when connecting or reading exceeds 8 seconds; reported as temporary so a
                // retry can follow.
                completeWithResult(lock, completed, timeoutTimer, () -> {
                    logM3uResult("temporary_socket_timeout", serverUrl, 0, 0);
                    dispatchResult(buildRejectedResult(
                            AuthStatus.TEMPORARY_FAILURE,
                            serverUrl,
                            username,
                            password,
                            m3uUrl,
                            apiUrl,
                            "m3u_direct",
                            "temporary_failure_m3u_socket_timeout"
                    ), callback);
                });
            } catch (UnknownHostException e) {
                // The host name did not resolve; reported as temporary, which validateWithRetry
                // retries while attempts remain.
                completeWithResult(lock, completed, timeoutTimer, () -> {
                    logM3uResult("temporary_unknown_host", serverUrl, 0, 0);
                    dispatchResult(buildRejectedResult(
                            AuthStatus.TEMPORARY_FAILURE,
                            serverUrl,
                            username,
                            password,
                            m3uUrl,
                            apiUrl,
                            "m3u_direct",
                            "temporary_failure_m3u_unknown_host"
                    ), callback);
                });
            } catch (FileNotFoundException e) {
                // Logged with status 404 and a reason containing "file_not_found", which
                // shouldRetryValidation treats as retryable.
                completeWithResult(lock, completed, timeoutTimer, () -> {
                    logM3uResult("inconclusive_file_not_found", serverUrl, 404, 0);
                    dispatchResult(buildRejectedResult(
                            AuthStatus.INCONCLUSIVE,
                            serverUrl,
                            username,
                            password,
                            m3uUrl,
                            apiUrl,
                            "m3u_direct",
                            "inconclusive_m3u_file_not_found_after_" + sanitizeReason(playerApiReason)
                    ), callback);
                });
            } catch (Exception e) {
                // The reason is computed here, outside the lambda, so the lambda captures only a
                // final string.
                String finalReason = sanitizeThrowableReason(e);
                completeWithResult(lock, completed, timeoutTimer, () -> {
                    logM3uResult("temporary_exception", serverUrl, 0, 0);
                    dispatchResult(buildRejectedResult(
                            AuthStatus.TEMPORARY_FAILURE,
                            serverUrl,
                            username,
                            password,
                            m3uUrl,
                            apiUrl,
                            "m3u_direct",
                            "temporary_failure_m3u_exception_" + finalReason
                    ), callback);
                });
            } finally {
                // Runs on every exit from the try, including the early returns, so the reader and
                // connection are closed once the outcome is decided.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * POSTs the credentials to player_api.php and, if the reply holds server_info, rebuilds the
     * server, M3U and API URLs from it. On a Volley error the fallback URLs are returned instead,
     * so the given status and reason are dispatched either way.
     */
    private void fetchServerInfoAndFinish(
            String serverUrl,
            String username,
            String password,
            String fallbackM3uUrl,
            String fallbackApiUrl,
            AuthStatus status,
            String source,
            String reason,
            ValidationCallback callback) {
        StringRequest serverInfoRequest = new StringRequest(Request.Method.POST,
                serverUrl + "/player_api.php",
                response -> {
                    // Starts as the normalized input, so a reply that fails to parse or lacks
                    // server_info still yields URLs built from the original base.
                    String finalServerUrl = serverUrl;
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject serverInfo = json.optJSONObject("server_info");
                        if (serverInfo != null) {
                            // Hands server_info to ServerTimeUtils before the base URL is
                            // resolved; isAccountExpired reads its time through
                            // ServerTimeUtils.nowMs.
                            ServerTimeUtils.updateFromServerInfo(context, serverInfo);
                            finalServerUrl = resolveBaseUrlFromServerInfo(serverUrl, serverInfo);
                        }
                    } catch (Exception ignored) {
                    }

                    // Credentials are encoded exactly as in validateCredentials, so the only
                    // possible difference from the fallback URLs is the base.
                    String finalM3uUrl = finalServerUrl + "/get.php?username=" + Uri.encode(username != null ? username : "")
                            + "&password=" + Uri.encode(password != null ? password : "")
                            + "&type=m3u_plus";
                    String finalApiUrl = finalServerUrl + "/player_api.php?username=" + Uri.encode(username != null ? username : "")
                            + "&password=" + Uri.encode(password != null ? password : "");

                    dispatchResult(buildAcceptedResult(status, finalServerUrl, username, password, finalM3uUrl, finalApiUrl, source, reason), callback);
                },
                error -> dispatchResult(buildAcceptedResult(status, serverUrl, username, password, fallbackM3uUrl, fallbackApiUrl, source, reason), callback)) {
            // Supplies the form body of the POST; null credentials are sent as empty values.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username != null ? username : "");
                params.put("password", password != null ? password : "");
                return params;
            }
        };

        // Same single 8-second attempt as the player_api GET; a failure here only means the
        // fallback URLs are used.
        serverInfoRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 0f));
        serverInfoRequest.setShouldCache(false);
        requestQueue.add(serverInfoRequest);
    }

    private String resolveBaseUrlFromServerInfo(String originalServerUrl, JSONObject serverInfo) {
        String normalizedOriginal = normalizeBaseUrl(originalServerUrl);
        String urlField = serverInfo.optString("url", "");
        String portField = serverInfo.optString("port", "");
        String httpsPort = serverInfo.optString("https_port", "");
        String serverProtocol = serverInfo.optString("server_protocol", "");

        URI originalUri = null;
        URI discoveredUri = null;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; originalUri then stays
            // null and the discovered values are used.
            originalUri = URI.create(normalizedOriginal);
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(urlField)) {
            try {
                String normalizedDiscovered = urlField.trim();
                // Without a scheme, URI.create would read "other.host:8080" as scheme "other.host"
                // with no host, so a scheme is prefixed first.
                if (!normalizedDiscovered.contains("://")) {
                    String scheme = !TextUtils.isEmpty(serverProtocol)
                            ? serverProtocol
                            : (originalUri != null && !TextUtils.isEmpty(originalUri.getScheme()) ? originalUri.getScheme() : "http");
                    normalizedDiscovered = scheme + "://" + normalizedDiscovered;
                }
                discoveredUri = URI.create(normalizedDiscovered);
            } catch (Exception ignored) {
            }
        }

        String scheme = !TextUtils.isEmpty(serverProtocol)
                ? serverProtocol
                : (originalUri != null && !TextUtils.isEmpty(originalUri.getScheme()) ? originalUri.getScheme() : "http");
        // Host order is the original URI, then the discovered URI, then the raw url text; if all
        // are empty, the original base is returned unchanged.
        String host = originalUri != null && originalUri.getHost() != null
                ? originalUri.getHost()
                : (discoveredUri != null && discoveredUri.getHost() != null ? discoveredUri.getHost() : (!TextUtils.isEmpty(urlField) ? urlField.trim() : ""));

        if (TextUtils.isEmpty(host)) {
            return normalizedOriginal;
        }

        // Only the exact scheme "http" uses the port field; any other scheme, such as "https",
        // reads https_port.
        String port = "http".equalsIgnoreCase(scheme) ? portField : httpsPort;
        // getPort returns -1 when the original had no explicit port, so only a real port is
        // copied.
        if (TextUtils.isEmpty(port) && originalUri != null && originalUri.getPort() > 0) {
            port = String.valueOf(originalUri.getPort());
        }
        if (TextUtils.isEmpty(port)) {
            port = "http".equalsIgnoreCase(scheme) ? "80" : "443";
        }

        // A path from the original address wins over one from server_info, so a panel under
        // "/iptv" keeps that prefix.
        String originalPath = sanitizeBasePath(originalUri != null ? originalUri.getRawPath() : "");
        String discoveredPath = sanitizeBasePath(discoveredUri != null ? discoveredUri.getRawPath() : "");
        String finalPath = !TextUtils.isEmpty(originalPath) ? originalPath : discoveredPath;

        StringBuilder builder = new StringBuilder();
        builder.append(scheme).append("://").append(host);
        if (!TextUtils.isEmpty(port)) {
            builder.append(":").append(port);
        }
        if (!TextUtils.isEmpty(finalPath)) {
            // Guards against a path without a leading slash being glued to the port.
            if (!finalPath.startsWith("/")) {
                builder.append("/");
            }
            builder.append(finalPath);
        }

        return builder.toString();
    }

    /**
     * Drops trailing slashes and maps a bare root to empty, for example "/iptv//" becomes "/iptv"
     * and "/" becomes "", so appending "/get.php" never creates a double slash.
     */
    private String sanitizeBasePath(String rawPath) {
        if (TextUtils.isEmpty(rawPath) || "/".equals(rawPath)) {
            return "";
        }
        String path = rawPath.trim();
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return "/".equals(path) ? "" : path;
    }

    private ValidationResult buildAcceptedResult(AuthStatus status, String serverUrl, String username, String password, String m3uUrl, String apiUrl, String source, String reason) {
        ValidationResult result = buildBaseResult(status, serverUrl, username, password, m3uUrl, apiUrl, source, reason);
        result.success = true;
        return result;
    }

    /**
     * The success value set here is overwritten by dispatchResult from the status, so the status
     * is what decides acceptance.
     */
    private ValidationResult buildRejectedResult(AuthStatus status, String serverUrl, String username, String password, String m3uUrl, String apiUrl, String source, String reason) {
        ValidationResult result = buildBaseResult(status, serverUrl, username, password, m3uUrl, apiUrl, source, reason);
        result.success = false;
        return result;
    }

    /**
     * Only source and reason pass through sanitizeReason; the URLs and credentials are stored as
     * given.
     */
    private ValidationResult buildBaseResult(AuthStatus status, String serverUrl, String username, String password, String m3uUrl, String apiUrl, String source, String reason) {
        ValidationResult result = new ValidationResult();
        result.status = status;
        result.serverUrl = serverUrl;
        result.username = username;
        result.password = password;
        result.m3uUrl = m3uUrl;
        result.apiUrl = apiUrl;
        result.source = sanitizeReason(source);
        result.reason = sanitizeReason(reason);
        return result;
    }

    private void dispatchResult(ValidationResult result, ValidationCallback callback) {
        // Turns a null result into an INCONCLUSIVE placeholder so the callback still fires with a
        // non-null value.
        if (result == null) {
            result = buildRejectedResult(
                    AuthStatus.INCONCLUSIVE,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "internal",
                    "null_validation_result"
            );
        }

        // Recomputed from status so success and isAccepted cannot disagree, whichever builder made
        // the result.
        result.success = result.status == AuthStatus.VALID_STRICT || result.status == AuthStatus.VALID_COMPAT_MODE;

        MigrationFlags.log("XTREAM_AUTH_CLASSIFIED status=" + result.status.name()
                + " source=" + sanitizeReason(result.source)
                + " reason=" + sanitizeReason(result.reason));

        // Adds a second log line tagged with the status, on top of the generic
        // XTREAM_AUTH_CLASSIFIED line.
        switch (result.status) {
            case VALID_STRICT:
                MigrationFlags.log("XTREAM_AUTH_VALID_STRICT source=" + sanitizeReason(result.source)
                        + " reason=" + sanitizeReason(result.reason));
                break;
            case VALID_COMPAT_MODE:
                MigrationFlags.log("XTREAM_AUTH_VALID_COMPAT_MODE source=" + sanitizeReason(result.source)
                        + " reason=" + sanitizeReason(result.reason));
                break;
            case INVALID_CREDENTIALS:
                MigrationFlags.log("XTREAM_AUTH_INVALID_CREDENTIALS source=" + sanitizeReason(result.source)
                        + " reason=" + sanitizeReason(result.reason));
                break;
            case TEMPORARY_FAILURE:
                MigrationFlags.log("XTREAM_AUTH_TEMPORARY_FAILURE source=" + sanitizeReason(result.source)
                        + " reason=" + sanitizeReason(result.reason));
                break;
            case INCONCLUSIVE:
            default:
                MigrationFlags.log("XTREAM_AUTH_INCONCLUSIVE source=" + sanitizeReason(result.source)
                        + " reason=" + sanitizeReason(result.reason));
                break;
        }

        ValidationResult finalResult = result;
        // Callers may be the Volley main thread, the M3U thread or the Timer thread; posting to
        // the main looper delivers every callback on the main thread.
        runOnUiThread(() -> callback.onResult(finalResult));
    }

    private void logPlayerApiResult(String outcome, String serverUrl, int statusCode) {
        MigrationFlags.log("XTREAM_AUTH_PLAYER_API_RESULT outcome=" + sanitizeReason(outcome)
                + " status=" + statusCode
                + " server=" + DebugLogger.sanitizeUrl(serverUrl));
    }

    private void logPlayerApiParseFailure(String reason, String serverUrl) {
        MigrationFlags.log("XTREAM_AUTH_PLAYER_API_PARSE_FAILURE reason=" + sanitizeReason(reason)
                + " server=" + DebugLogger.sanitizeUrl(serverUrl));
    }

    private void logM3uResult(String outcome, String serverUrl, int statusCode, int extinfCount) {
        MigrationFlags.log("XTREAM_AUTH_M3U_RESULT outcome=" + sanitizeReason(outcome)
                + " status=" + statusCode
                + " extinf=" + extinfCount
                + " server=" + DebugLogger.sanitizeUrl(serverUrl));
    }

    /**
     * exp_date is read first as Unix seconds, for example "1000" becomes 1,000,000 ms, and
     * otherwise as "yyyy-MM-dd HH:mm:ss". Any value that fails both, such as "null", counts as not
     * expired, as does an empty value.
     */
    private boolean isAccountExpired(String expDate) {
        if (TextUtils.isEmpty(expDate)) {
            return false;
        }

        try {
            Date expirationDate = null;
            try {
                long timestamp = Long.parseLong(expDate.trim());
                expirationDate = new Date(timestamp * 1000);
            } catch (NumberFormatException nfe) {
                // The text form is parsed in the device's default time zone and locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                expirationDate = sdf.parse(expDate);
            }

            if (expirationDate == null) {
                return false;
            }

            // Compared against the time from ServerTimeUtils.nowMs rather than the raw device
            // clock.
            Date now = new Date(ServerTimeUtils.nowMs(context));
            return now.after(expirationDate);
        } catch (Exception e) {
            return false;
        }
    }

    private String normalizeBaseUrl(String serverUrl) {
        String normalized = serverUrl != null ? serverUrl.trim() : "";
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }

        try {
            URI uri = URI.create(normalized);
            String scheme = uri.getScheme();
            String authority = uri.getRawAuthority();
            String rawPath = uri.getRawPath();
            if (!TextUtils.isEmpty(rawPath)) {
                // get.php is searched first; player_api.php is looked for only when get.php is
                // absent from the path.
                int endpointStart = rawPath.indexOf("/get.php");
                if (endpointStart < 0) {
                    endpointStart = rawPath.indexOf("/player_api.php");
                }
                if (endpointStart >= 0) {
                    rawPath = rawPath.substring(0, endpointStart);
                }
            }
            String basePath = sanitizeBasePath(rawPath);
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(authority)) {
                normalized = scheme + "://" + authority + basePath;
            }
        } catch (Exception ignored) {
        }

        // Removes one trailing slash left by unparsed input, so appending "/get.php" gives a
        // single slash.
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * TimeoutError is tested first; NoConnectionError and NetworkError with no response give
     * "network_status_0". Otherwise the status picks the token, for example 418 becomes "http_418"
     * and no status becomes "unknown_error".
     */
    private String classifyVolleyError(com.android.volley.VolleyError error, int statusCode) {
        if (error instanceof TimeoutError) {
            return "timeout";
        }
        if (error instanceof NoConnectionError || error instanceof NetworkError) {
            return statusCode == 0 ? "network_status_0" : "network_error";
        }
        if (statusCode == 401) return "http_401";
        if (statusCode == 403) return "http_403";
        if (statusCode == 404) return "http_404";
        if (statusCode >= 500) return "http_5xx";
        return statusCode > 0 ? "http_" + statusCode : "unknown_error";
    }

    /**
     * Turns an exception into a short token. A message-less exception yields its lowercased class
     * name, for example "nullpointerexception". Messages about end of input or JSON map to fixed
     * tokens, and any other message is passed through sanitizeReason.
     */
    private String sanitizeThrowableReason(Throwable t) {
        if (t == null) return "unknown_exception";
        String message = t.getMessage();
        if (TextUtils.isEmpty(message)) {
            return t.getClass().getSimpleName().toLowerCase(Locale.US);
        }

        String lower = message.toLowerCase(Locale.US);
        if (lower.contains("end of input")) return "end_of_input";
        if (lower.contains("unexpected end")) return "unexpected_end_of_input";
        if (lower.contains("json")) return "json_parse_error";
        return sanitizeReason(lower);
    }

    /**
     * The error field is checked before message, and the first keyword hit wins; a missing field
     * reads as "" and yields no reason.
     */
    private String extractAuthInvalidReasonFromPlayerApiPayload(JSONObject response) {
        if (response == null) return "";

        String errorText = response.optString("error", "");
        String messageText = response.optString("message", "");

        String normalizedError = extractAuthInvalidReasonFromRawPayload(errorText);
        if (!TextUtils.isEmpty(normalizedError)) {
            return normalizedError;
        }

        return extractAuthInvalidReasonFromRawPayload(messageText);
    }

    /**
     * The raw error body is decoded as UTF-8 and scanned; with no response or no body, no
     * rejection reason is produced.
     */
    private String extractAuthInvalidReasonFromVolleyError(com.android.volley.VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return "";
        }

        try {
            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            return extractAuthInvalidReasonFromRawPayload(body);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A case-insensitive substring scan in which any listed keyword yields the single reason
     * "account_expired_or_blocked". That string contains "account_expired", so
     * getUserFacingMessage shows the expired-account text for every such match.
     */
    private String extractAuthInvalidReasonFromRawPayload(String payload) {
        if (TextUtils.isEmpty(payload)) return "";
        String lower = payload.toLowerCase(Locale.US);

        if (lower.contains("user expire")
                || lower.contains("account_expired")
                || lower.contains("expired")
                || lower.contains("status\":\"expired")
                || lower.contains("status\":\"disabled")
                || lower.contains("disabled")
                || lower.contains("invalid_credentials")
                || lower.contains("banned")
                || lower.contains("blocked")
                || lower.contains("access denied")) {
            return "account_expired_or_blocked";
        }

        return "";
    }

    /**
     * Lowercases and collapses each run of characters outside a-z and 0-9 into one underscore,
     * then trims edge underscores. "HTTP 404: Not Found" becomes "http_404_not_found", while null,
     * empty and "!!!" all become "unknown".
     */
    private String sanitizeReason(String value) {
        if (TextUtils.isEmpty(value)) return "unknown";
        String sanitized = value.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("_+", "_");
        if (sanitized.startsWith("_")) {
            sanitized = sanitized.substring(1);
        }
        if (sanitized.endsWith("_")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1);
        }
        return sanitized.isEmpty() ? "unknown" : sanitized;
    }

    /**
     * The first caller to set the flag wins and later callers return silently. The timer is
     * cancelled outside the lock, and the action runs on the calling thread, so it must post any
     * UI work itself, as dispatchResult does.
     */
    private void completeWithResult(Object lock, boolean[] completed, Timer timeoutTimer, Runnable action) {
        synchronized (lock) {
            if (completed[0]) return;
            completed[0] = true;
        }
        timeoutTimer.cancel();
        action.run();
    }

    /**
     * A new Handler on the main looper for each call; runnable runs later, not inline, even when
     * called from the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Maps a result to a Portuguese message for the user. Expired-account text wins over
     * unavailable-account text when both match, temporary and inconclusive share one message, and
     * accepted statuses fall to the default branch and return an empty string.
     */
    public static String getUserFacingMessage(ValidationResult result) {
        if (result == null || result.status == null) {
            return "Não foi possível conectar. Verifique a conta e a rede e tente novamente.";
        }

        switch (result.status) {
            case INVALID_CREDENTIALS:
                if (result.reason != null && result.reason.contains("account_expired")) {
                    return "Conta expirada.";
                }
                if (result.reason != null && result.reason.contains("account_status_invalid")) {
                    return "Conta indisponível no servidor.";
                }
                return "Usuário ou senha incorretos para esta conta.";
            case TEMPORARY_FAILURE:
            case INCONCLUSIVE:
                return "Não foi possível conectar. Verifique a conta e a rede e tente novamente.";
            default:
                return "";
        }
    }
}
