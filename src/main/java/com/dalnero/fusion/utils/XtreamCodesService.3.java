package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Scopes in-flight requests, single-flight dedup and catalog rate-limit state to the current
 * account/server; state maps are keyed by a scope string so a switch can clear or ignore another
 * scope's entries.
 */
public class XtreamCodesService {

    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE;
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

    private static final class StreamRequestListener {
        final XtreamCallback callback;
        final XtreamPreviewCallback preview;

        StreamRequestListener(XtreamCallback callback, XtreamPreviewCallback preview) {
            this.callback = callback;
            this.preview = preview;
        }
    }

    private final Object categorySingleFlightLock = new Object();
    private final Map<String, List<XtreamCategoriesCallback>> pendingCategoryCallbacks = new HashMap<>();
    private final Map<String, Long> pendingCategoryStartedAt = new HashMap<>();

    private final Object streamSingleFlightLock = new Object();
    private final Map<String, List<StreamRequestListener>> pendingStreamCallbacks = new HashMap<>();
    private final Map<String, Long> pendingStreamStartedAt = new HashMap<>();

    private final Object seriesInfoSingleFlightLock = new Object();
    private final Map<String, List<SeriesInfoCallback>> pendingSeriesInfoCallbacks = new HashMap<>();
    private final Map<String, Long> pendingSeriesInfoStartedAt = new HashMap<>();
    private final Map<String, Long> seriesDetailsRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> seriesDetailsRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> seriesDetailsRateLimitReleaseTasks = new ConcurrentHashMap<>();
    private final Map<String, Boolean> globalCatalogProbeInFlight = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogProbeDomains = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogInteractivePendingOwners = new ConcurrentHashMap<>();
    private final Map<String, RequestClass> globalCatalogRateLimitRequestClasses = new ConcurrentHashMap<>();
    private final Set<String> globalCatalogResumeScheduled =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Handler rateLimitHandler = new Handler(Looper.getMainLooper());
    private volatile String requestScopeKey = "default";

    /**
     * Snapshots and empties all three pending maps under their own locks first, then fires onError
     * outside the locks, so a callback that starts a new request cannot deadlock or be wiped by
     * this same clear.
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
            // Each waiting listener is told the request was cancelled; exceptions from one
            // callback are swallowed so the rest are still notified.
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

        // Counts are of request keys, not of listeners.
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
        // Only OkHttp calls are counted; Volley's cancelAll reports no count, so Volley requests
        // never add to this number.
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
                    currentEpgCall.cancel();
                    cancelledCount++;
                }
            }
        } catch (Exception e) {
            Log.w("XtreamCodesService", "Erro ao cancelar EPG call (reason=" + reason + ")", e);
        }

        try {
            // Iterates over a copy so calls that finish and leave inFlightCalls during the loop do
            // not disturb iteration.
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
            // Runs even when the cancel steps above threw, because each step has its own
            // try/catch.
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
     * Truncates to at most 12 characters for logs, e.g. a 40-character scope logs as its first 12;
     * null or blank logs as "empty".
     */
    private String shortScope(String scope) {
        if (scope == null || scope.trim().isEmpty()) return "empty";
        String s = scope.trim();
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    private Context context;
    private volatile String serverUrl;
    private volatile String username;

    private final Object epgCallLock = new Object();
    private volatile Call currentEpgCall;
    private final Set<Call> inFlightCalls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public interface SeriesInfoCallback {
        void onSuccess(JSONObject seriesInfo);
        void onError(String error);
    }

    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    /**
     * Key includes requestScopeKey so the same series id under two accounts never shares a
     * single-flight entry.
     */
    private String buildSeriesInfoCacheKey(String seriesId) {
        String sid = seriesId != null ? seriesId.trim() : "";
        return requestScopeKey + "|series_info|" + sid;
    }

    /**
     * Returns true when the caller must issue the network request, false when it joined one
     * already pending. A pending entry with no start time counts as infinitely old and is
     * replaced.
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
                // Past 20 s the old listeners are failed with "stale_expired_after_<ms>ms" and the
                // key is restarted with this caller as owner. These callbacks run while the lock
                // is held.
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
            // A null callback still registers the key, so later callers dedupe against this
            // request.
            if (callback != null) newListeners.add(callback);
            pendingSeriesInfoCallbacks.put(requestKey, newListeners);
            pendingSeriesInfoStartedAt.put(requestKey, now);
        }
        return true;
    }

    /**
     * Removes the entry under the lock and notifies outside it; a second finish for the same key
     * finds nothing and returns.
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
                // Each listener gets its own copy parsed from the payload text, so one listener
                // mutating its object does not affect others; a null payload yields an empty
                // object.
                l.onSuccess(payload != null ? new JSONObject(payload.toString()) : new JSONObject());
            } catch (Exception e) {
                l.onError("Erro ao clonar detalhes");
            }
        }
    }

    private void finishSeriesInfoSingleFlightError(String requestKey, String error) {
        List<SeriesInfoCallback> listeners;
        synchronized (seriesInfoSingleFlightLock) {
            listeners = pendingSeriesInfoCallbacks.remove(requestKey);
            pendingSeriesInfoStartedAt.remove(requestKey);
        }
        if (listeners == null) return;
        // Null or blank error becomes a generic message before the auth check and delivery. Unlike
        // the success path, a throwing listener here stops the remaining ones.
        String msg = error != null && !error.trim().isEmpty() ? error : "Erro ao buscar detalhes";
        notifyGlobalAuthInvalidIfNeeded(msg);
        for (SeriesInfoCallback l : listeners) {
            if (l == null) continue;
            l.onError(msg);
        }
    }

    public long getCatalogRateLimitRemainingMs() {
        return getSeriesDetailsRateLimitRemainingMs(requestScopeKey);
    }

    public boolean shouldDeferCatalogRequests() {
        return getCatalogRateLimitRemainingMs() > 0L;
    }

    /**
     * Expired entries are cleaned lazily on read; remove(key, until) only drops the exact deadline
     * read, so a newer deadline registered concurrently survives.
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
     * A new limit replaces the deadline and cancels any earlier release task, so only one release
     * task per scope is pending.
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
        // The task rechecks the deadline before notifying, so a limit extended after posting does
        // not release the gate early.
        Runnable releaseTask = () -> {
            if (getSeriesDetailsRateLimitRemainingMs(scopeKey) > 0L) return;
            String accountKey = resolveActiveAccountKey();
            if (!TextUtils.isEmpty(accountKey)) {
                CatalogSyncManager.notifyInteractiveCatalogGateReleased(context, accountKey,
                        "series_details_rate_limit_expired");
            }
        };
        seriesDetailsRateLimitReleaseTasks.put(scopeKey, releaseTask);
        // Pequena margem para garantir que o limite já expirou quando a tarefa rodar
        rateLimitHandler.postDelayed(releaseTask, 25L + clamped);
        logInfo("XtreamCodesService", "SERIES_DETAILS_RATE_LIMITED scope=" + shortScope(scopeKey)
                + " seriesId=" + safeSeriesIdForLog(seriesId)
                + " retryAfterMs=" + clamped);
    }

    /**
     * Cancels pending release callbacks before clearing maps so no stale task fires for a previous
     * account.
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
     * Bypass applies only while a global limit or release probe is active and that limit was
     * recorded for a BACKGROUND request.
     */
    public boolean canBypassLiveInteractiveBackgroundCooldown() {
        String key = buildGlobalCatalogRateLimitKey();
        if (getCatalogGlobalRateLimitRemainingMs(key) <= 0L && !Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key))) {
            return false;
        }
        return RequestClass.BACKGROUND.equals(globalCatalogRateLimitRequestClasses.get(key));
    }

    public boolean isLiveCatalogDeferredError(String error) {
        // Also accepts errors whose trimmed lower-case text starts with "rate_limit_http_429".
        return isCatalogDeferredRateLimitError(error)
                || (error != null && error.trim().toLowerCase(Locale.US).startsWith("rate_limit_http_429"));
    }

    public String buildLiveCatalogDeferredError(String categoryId, String source, String reason) {
        return buildLiveCatalogDeferredError(getLiveCatalogRateLimitStatus(), categoryId, source, reason);
    }

    private String buildLiveCatalogDeferredError(CatalogRateLimitStatus status, String categoryId, String source,
            String reason) {
        return buildCatalogDeferredError(status, "LIVE", categoryId, source, reason);
    }

    /**
     * Prefers the server+user session key; falls back to requestScopeKey, then "default".
     */
    private String resolveServerScopeKey() {
        String sessionKey = buildSessionKey(serverUrl, username);
        if (!TextUtils.isEmpty(sessionKey)) return sessionKey;
        return !TextUtils.isEmpty(requestScopeKey) ? requestScopeKey : "default";
    }

    private String safeScopePart(String value) {
        if (value == null || value.trim().isEmpty()) return "none";
        return value.trim();
    }

    /**
     * Keys over 10 characters log as first 4 + "..." + last 4, e.g. "abcdefghijkl" becomes
     * "abcd...ijkl".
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
     * A missing or blank Retry-After gives 0; any parsed value below 0 is raised to 0.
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
     * An empty owner clears the entry; otherwise the owner is stored trimmed.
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
     * Owner is kept while a limit is active or a probe runs, and dropped only when both are idle.
     */
    public void clearCatalogInteractivePendingOwnerIfIdle() {
        String key = buildGlobalCatalogRateLimitKey();
        if (getCatalogGlobalRateLimitRemainingMs(key) <= 0L && !Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key))) {
            globalCatalogInteractivePendingOwners.remove(key);
        }
    }

    /**
     * Returns false when a resume was already scheduled for this scope and domain, letting callers
     * schedule only once.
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
     * At most one probe per scope, and none while the limit is still counting down. The
     * get-then-put pair is not atomic, so two concurrent callers can both start one.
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

}
