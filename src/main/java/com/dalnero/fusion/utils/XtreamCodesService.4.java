package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.sync.CatalogSyncManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Response;

/**
 * Serviço para interagir com a API do Xtream Codes
 * Permite obter listas de categorias e streams (filmes, séries, canais)
 */
public class XtreamCodesService {
    private static final long XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_BACKOFF_MS = 3000L;
    private static final long XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_MAX_BACKOFF_MS = 15000L;
    private static final long XTREAM_RATE_LIMIT_RETRY_BUFFER_MS = 25L;
    private static final long XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS = 3000L;
    private static final long XTREAM_RATE_LIMIT_RETRY_MAX_MS = 60000L;
    public static final String CATALOG_RATE_LIMIT_RELEASED_ACTION = "p2play.CATALOG_RATE_LIMIT_RELEASED";

    public enum RequestClass {
        BACKGROUND,
        INTERACTIVE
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

    private volatile RequestQueue requestQueue;
    private final Map<String, Long> globalCatalogRateLimitedUntilMs = new ConcurrentHashMap<>();
    private final Map<String, Integer> globalCatalogRateLimitConsecutiveCounts = new ConcurrentHashMap<>();
    private final Map<String, Runnable> globalCatalogRateLimitReleaseTasks = new ConcurrentHashMap<>();
    private final Map<String, Boolean> globalCatalogProbeInFlight = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogProbeDomains = new ConcurrentHashMap<>();
    private final Map<String, Long> globalCatalogGenerations = new ConcurrentHashMap<>();
    private final Map<String, String> globalCatalogInteractivePendingOwners = new ConcurrentHashMap<>();
    private final Map<String, RequestClass> globalCatalogRateLimitRequestClasses = new ConcurrentHashMap<>();
    private final Handler rateLimitHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public void completeCatalogReleaseProbeSuccess(String domain, String action) {
        String scopeKey = buildGlobalCatalogRateLimitKey();
        // Only a probe that is in flight can end the cooldown. A late success after a new rate
        // limit (which sets the flag to false) or after clearing is ignored.
        if (!Boolean.TRUE.equals(globalCatalogProbeInFlight.get(scopeKey))) return;
        String normalizedDomain = normalizeCatalogDomain(domain);
        String ownerDomain = globalCatalogProbeDomains.get(scopeKey);
        // When an owner domain is recorded, only a success from that same domain clears the state.
        // With no owner recorded, any domain is accepted.
        if (!TextUtils.isEmpty(ownerDomain) && !TextUtils.equals(ownerDomain, normalizedDomain)) return;
        clearGlobalCatalogRateLimitState("probe_success");
        MigrationFlags.log("CATALOG_RELEASE_PROBE_SUCCESS account=" + summarizeAccountForLog(resolveActiveAccountKey())
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey()))
                + " domain=" + safeLogField(normalizedDomain)
                + " action=" + safeLogField(action));
        CatalogSyncManager.onCatalogReleaseProbeSucceeded(context.getApplicationContext(), resolveActiveAccountKey(), normalizedDomain, action);
        logDebugNetworkSummary("probe_success");
    }

    public CatalogRateLimitStatus getCatalogGlobalRateLimitStatus() {
        String key = buildGlobalCatalogRateLimitKey();
        long remainingMs = getCatalogGlobalRateLimitRemainingMs(key);
        boolean probeInFlight = Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key));
        Integer consecutiveRateLimits = globalCatalogRateLimitConsecutiveCounts.get(key);
        // This is rebuilt from the current time, so it can differ by a few ms from the deadline
        // that is stored in the map.
        long rateLimitUntilMs = remainingMs > 0 ? System.currentTimeMillis() + remainingMs : 0L;
        return new CatalogRateLimitStatus(resolveActiveAccountKey(), shortScope(resolveServerScopeKey()),
                remainingMs > 0 || probeInFlight, remainingMs, rateLimitUntilMs,
                consecutiveRateLimits != null ? consecutiveRateLimits : 0,
                "catalog_global", remainingMs > 0 ? "cooldown_active" : (probeInFlight ? "probe_in_flight" : "idle"));
    }

    private long getCatalogGlobalRateLimitRemainingMs(String key) {
        // A blank key means no cooldown.
        if (key == null || key.trim().isEmpty()) return 0L;
        Long until = globalCatalogRateLimitedUntilMs.get(key);
        if (until == null) return 0L;
        return Math.max(0L, until - System.currentTimeMillis());
    }

    private String buildGlobalCatalogRateLimitKey() {
        return "catalog_global|" + safeScopePart(resolveActiveAccountKey()) + "|" + safeScopePart(resolveServerScopeKey());
    }

    private String buildCatalogResumeKey(String baseScopeKey, String domain) {
        return baseScopeKey + "|" + normalizeCatalogDomain(domain);
    }

    private String requestClassLabel(RequestClass requestClass) {
        return (requestClass != null ? requestClass : RequestClass.BACKGROUND).name();
    }

    private String normalizeCatalogDomain(String domain) {
        // Null or empty becomes "UNKNOWN". Singular and plural forms are folded into one name, so
        // "movie" and "MOVIES" share a probe owner. Other values are kept in upper case.
        if (TextUtils.isEmpty(domain)) return "UNKNOWN";
        String normalized = domain.trim().toUpperCase(Locale.US);
        if ("MOVIE".equals(normalized) || "MOVIES".equals(normalized)) return "MOVIES";
        if ("SERIE".equals(normalized) || "SERIES".equals(normalized)) return "SERIES";
        if ("LIVE".equals(normalized)) return "LIVE";
        return normalized;
    }

    private long resolveGlobalCatalogRetryAfterMs(long retryAfterMs, int consecutiveRateLimits) {
        // A positive server value is used as it is, with no cap here. Zero or a negative value
        // falls through to the count-based backoff.
        if (retryAfterMs > 0) return retryAfterMs;
        long bounded = Math.max(1, consecutiveRateLimits);
        // Fallback wait when no Retry-After is given: 3000 ms for the first hit, plus 3000 ms for
        // each further one, capped at 15000 ms. For example, the third hit gives 3000 + 2*3000 =
        // 9000 ms and the fifth or any later one gives 15000 ms.
        return Math.min(XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_MAX_BACKOFF_MS, XTREAM_GLOBAL_FALLBACK_RATE_LIMIT_BACKOFF_MS + ((bounded - 1) * 3000L));
    }

    private CatalogRateLimitStatus registerGlobalCatalogRateLimit(String domain, String action, String categoryId, long retryAfterMs, String reason) {
        return registerGlobalCatalogRateLimit(domain, action, categoryId, retryAfterMs, reason, RequestClass.BACKGROUND);
    }

    private CatalogRateLimitStatus registerGlobalCatalogRateLimit(String domain, String action, String categoryId, long retryAfterMs, String reason, RequestClass requestClass) {
        String key = buildGlobalCatalogRateLimitKey();
        String normalizedDomain = normalizeCatalogDomain(domain);
        String accountKey = resolveActiveAccountKey();
        String serverScope = resolveServerScopeKey();
        // Counts rate limits per account and server scope; the count grows on every registration
        // until clearGlobalCatalogRateLimitState removes it, so later fallback waits get longer.
        int consecutiveRateLimits = globalCatalogRateLimitConsecutiveCounts.merge(key, 1, (a, b) -> a + 1);
        long effectiveRetry = resolveGlobalCatalogRetryAfterMs(retryAfterMs, consecutiveRateLimits);
        long until = System.currentTimeMillis() + effectiveRetry;
        globalCatalogRateLimitedUntilMs.put(key, until);
        globalCatalogRateLimitRequestClasses.put(key, requestClass != null ? requestClass : RequestClass.BACKGROUND);
        // Bumping the generation marks every earlier cooldown for this key as outdated.
        globalCatalogGenerations.merge(key, 1L, (a, b) -> a + 1L);
        // A new rate limit cancels any release probe in progress, so the probe's owner domain is
        // dropped as well.
        globalCatalogProbeInFlight.put(key, false);
        globalCatalogProbeDomains.remove(key);
        recordXtreamHttp429();
        // Only one release task is kept per key. The old one is removed from the handler so that
        // an earlier, shorter cooldown cannot fire a release while the new one is still running.
        Runnable previousTask = globalCatalogRateLimitReleaseTasks.remove(key);
        if (previousTask != null) rateLimitHandler.removeCallbacks(previousTask);
        Runnable releaseTask = () -> {
            // The task can run while a newer cooldown for the same key is still open, for example
            // when the deadline was pushed back. In that case it does nothing and leaves the
            // release to the later task.
            if (getCatalogGlobalRateLimitRemainingMs(key) > 0L) return;
            MigrationFlags.log("CATALOG_GLOBAL_RATE_LIMIT_RELEASED account=" + summarizeAccountForLog(accountKey)
                    + " serverScope=" + safeLogField(shortScope(serverScope))
                    + " domain=" + safeLogField(normalizedDomain)
                    + " action=" + safeLogField(action)
                    + " reason=" + safeLogField(reason));
            // The broadcast is best effort. A failure here must not stop CatalogSyncManager from
            // being told about the release below.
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
        };
        globalCatalogRateLimitReleaseTasks.put(key, releaseTask);
        // The extra 25 ms makes sure the deadline has passed when the task runs, so the check at
        // the top of the task does not see 1 or 2 ms still left and skip the release.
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

    private CatalogRateLimitStatus getCatalogBlockStatusForDomain(String domain) {
        CatalogRateLimitStatus globalStatus = getCatalogGlobalRateLimitStatus();
        if (!globalStatus.active) return globalStatus;
        String key = buildGlobalCatalogRateLimitKey();
        long remainingMs = getCatalogGlobalRateLimitRemainingMs(key);
        boolean probeInFlight = Boolean.TRUE.equals(globalCatalogProbeInFlight.get(key));
        String probeDomain = globalCatalogProbeDomains.get(key);
        String normalizedDomain = normalizeCatalogDomain(domain);
        // Once the timer has expired, only the domain that owns the running probe may send
        // requests. Every other domain stays deferred with reason probe_in_flight.
        if (remainingMs <= 0L && probeInFlight && TextUtils.equals(probeDomain, normalizedDomain)) {
            return new CatalogRateLimitStatus(globalStatus.accountKey, globalStatus.serverScope, false, 0L, 0L,
                    globalStatus.consecutiveRateLimits, globalStatus.source, "probe_owner");
        }
        return new CatalogRateLimitStatus(globalStatus.accountKey, globalStatus.serverScope, remainingMs > 0L || probeInFlight,
                remainingMs, remainingMs > 0L ? globalStatus.rateLimitUntilMs : 0L, globalStatus.consecutiveRateLimits,
                globalStatus.source, remainingMs > 0L ? "cooldown_active" : "probe_in_flight");
    }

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
        // Both prefixes are matched without regard to case. The first is the one produced by
        // buildCatalogDeferredError.
        return normalized.startsWith("deferred_rate_limit") || normalized.startsWith("rate_limit_deferred");
    }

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

    private CatalogRateLimitStatus precheckLiveRequest(String action, String categoryId, RequestClass requestClass) {
        RequestClass effectiveClass = requestClass != null ? requestClass : RequestClass.BACKGROUND;
        MigrationFlags.log("LIVE_REQUEST_CLASS class=" + requestClassLabel(effectiveClass)
                + " action=" + safeLogField(action)
                + " categoryId=" + safeCategoryIdForLog(categoryId)
                + " serverScope=" + safeLogField(shortScope(resolveServerScopeKey())));
        CatalogRateLimitStatus status = precheckCatalogRequest("LIVE", action, categoryId);
        if (!status.active) return status;
        // Interactive LIVE requests may ignore the cooldown only when
        // canBypassLiveInteractiveBackgroundCooldown allows it. Background requests always respect
        // it.
        if (effectiveClass == RequestClass.INTERACTIVE && canBypassLiveInteractiveBackgroundCooldown()) {
            MigrationFlags.log("LIVE_INTERACTIVE_BYPASS_BACKGROUND_COOLDOWN action=" + safeLogField(action)
                    + " categoryId=" + safeCategoryIdForLog(categoryId)
                    + " retryAfterMs=" + status.retryAfterMs
                    + " rateLimitUntilMs=" + status.rateLimitUntilMs
                    + " reason=" + safeLogField(status.reason));
            // The returned status is inactive, so the caller goes ahead. The shared cooldown state
            // is left as it is.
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

    private void maybeCompleteCatalogReleaseProbeSuccess(String domain, String action) {
        completeCatalogReleaseProbeSuccess(domain, action);
    }

    private long clampRetryAfterMs(long value) {
        long fallback = XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        long resolved = value > 0L ? value : fallback;
        // The result is always between 3000 and 60000 ms. For example, 500 becomes 3000, 0 becomes
        // 3000 and 120000 becomes 60000.
        return Math.min(XTREAM_RATE_LIMIT_RETRY_MAX_MS, Math.max(fallback, resolved));
    }

    private long parseRetryAfterMs(Response response) {
        if (response == null) return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        String retryAfter = response.header("Retry-After");
        if (retryAfter == null || retryAfter.trim().isEmpty()) return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
        String trimmed = retryAfter.trim();
        try {
            // Retry-After given in seconds is turned into ms, so "5" gives 5000. A negative number
            // is returned as it is.
            return Long.parseLong(trimmed) * 1000L;
        } catch (NumberFormatException ignored) {
        }
        // These cover the three HTTP-date forms (IMF-fixdate, RFC 850 and asctime), parsed in GMT
        // with a US locale.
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
                    // A date that is now or already past moves on to the next pattern and, in the
                    // end, the fallback.
                    if (until > 0) return until;
                }
            } catch (Exception ignored) {
            }
        }
        return XTREAM_RATE_LIMIT_RETRY_FALLBACK_MS;
    }

    private String buildSeriesRateLimitError(long retryAfterMs) {
        return "rate_limit_http_429 retryAfterMs=" + Math.max(0L, retryAfterMs);
    }

    private String safeSeriesIdForLog(String seriesId) {
        return seriesId != null ? seriesId.trim() : "";
    }

    private String resolveActiveAccountKey() {
        String accountKey = AccountScope.getLastAccountKey(context);
        // The last stored account key comes first. Only when it is empty is the key computed from
        // AppPrefs.
        if (!TextUtils.isEmpty(accountKey)) return accountKey;
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        );
    }

    private RequestQueue ensureRequestQueue() {
        // SINGLETON: Obter RequestQueue do VolleyCacheManager (singleton de cache)
        // Nunca criar Volley.newRequestQueue() diretamente
        RequestQueue newQueue = VolleyCacheManager.getRequestQueue(context);
        // The queue is fetched again on each call and the cached field is replaced whenever the
        // VolleyCacheManager instance changes.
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
        // A JSON null is consumed and read as an empty string, never as null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    private String readIdAsStringOrEmpty(JsonReader reader) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        // Numeric ids become decimal strings. If the number does not fit in a long, it is read
        // again as a string, and if that also fails it is skipped and an empty string is returned.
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

}
