package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnero.fusion.models.ContentItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serviço para integração com a API Xtream Codes
 * Permite carregar listas de filmes, séries e canais ao vivo
 */
public class XtreamCodesService {
    private static final String TAG = "XtreamCodesService";
    
    private Context context;

    private volatile String serverUrl;
    private volatile String username;

    
    // Cache de categorias
    private volatile List<Category> cachedMovieCategories = null;
    private volatile long cachedMovieCategoriesTs = 0;

    private volatile List<Category> cachedSeriesCategories = null;
    private volatile long cachedSeriesCategoriesTs = 0;

    private volatile List<Category> cachedLiveCategories = null;
    private volatile long cachedLiveCategoriesTs = 0;

    private volatile Map<String, String> cachedMovieCategoryMap = null;
    private volatile Map<String, String> cachedSeriesCategoryMap = null;

    private final Object categorySingleFlightLock = new Object();
    private final Map<String, List<XtreamCategoriesCallback>> pendingCategoryCallbacks = new HashMap<>();
    private final Map<String, Long> pendingCategoryStartedAt = new HashMap<>();

    private final Object streamSingleFlightLock = new Object();
    private final Map<String, List<StreamRequestListener>> pendingStreamCallbacks = new HashMap<>();
    private final Map<String, Long> pendingStreamStartedAt = new HashMap<>();

    private final Map<String, CachedSeriesInfo> seriesInfoCache = new ConcurrentHashMap<>();

    private static final long STALE_INFLIGHT_MAX_MS = 20_000L;
    private static final long AUTH_INVALID_BROADCAST_THROTTLE_MS = 5_000L;
    
    /**
     * Categoria de conteúdo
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
     * Callback para categorias
     */
    public interface XtreamCategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }
    
    /**
     * Callback para conteúdo
     */
    public interface XtreamCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }
    
    /**
     * Callback de preview precoce para progressive loading inicial.
     */
    public interface XtreamPreviewCallback {
        void onPreview(List<ContentItem> items);
    }

    private interface StreamFallbackInvoker {
        void invoke(XtreamCallback normalCallback, XtreamPreviewCallback previewCallback);
    }

    private static final class StreamRequestListener {
        final XtreamCallback callback;
        final XtreamPreviewCallback preview;

        StreamRequestListener(XtreamCallback callback, XtreamPreviewCallback preview) {
            this.callback = callback;
            this.preview = preview;
        }
    }

    private interface StartupSeedItemsFetcher {
        void fetch(String categoryId, int pageSize, XtreamCallback callback);
    }

    /**
     * Tries candidate categories in order and accepts the first one that returns at least 40
     * items. Otherwise it keeps the largest result and uses that once every candidate has been
     * tried. Each try runs inside the previous callback, so candidates are fetched one after
     * another.
     */
    private void trySeedCandidate(String domain,
                                  List<Category> candidates,
                                  int index,
                                  List<ContentItem> bestItems,
                                  String bestCategoryId,
                                  StartupSeedItemsFetcher fetcher,
                                  XtreamCallback callback) {
        if (index >= candidates.size()) {
            // When every candidate failed or returned nothing, the caller gets an error and no
            // seed is persisted.
            if (bestItems == null || bestItems.isEmpty()) {
                callback.onError("Seed startup sem itens para domain=" + domain);
                return;
            }
            String categoryId = bestCategoryId != null
                    ? bestCategoryId
                    : candidates.get(0).id;
            persistStartupSeed(domain, categoryId, bestItems.size(), "fallback_max_items_startup_guard");
            MigrationFlags.log("SEED_PICK chosen domain=" + domain
                    + " category=" + categoryId
                    + " items=" + bestItems.size()
                    + " reason=fallback_max_items"
                    + " source=startup_guard");
            callback.onSuccess(new ArrayList<>(bestItems));
            return;
        }

        Category candidate = candidates.get(index);
        String categoryId = candidate == null ? null : candidate.id;
        // Null candidates and blank ids are skipped without a fetch.
        if (categoryId == null || categoryId.trim().isEmpty()) {
            trySeedCandidate(domain, candidates, index + 1, bestItems, bestCategoryId, fetcher, callback);
            return;
        }

        fetcher.fetch(categoryId, 40, new XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                List<ContentItem> safeItems = items == null ? new ArrayList<>() : items;
                int itemCount = safeItems.size();
                MigrationFlags.log("SEED_PICK try domain=" + domain
                        + " category=" + categoryId
                        + " items=" + itemCount
                        + " source=startup_guard");

                List<ContentItem> bestNow = bestItems;
                String bestCategoryNow = bestCategoryId;
                // A strictly larger count replaces the best, so on ties the earlier category wins.
                // An empty first result still becomes the best and keeps its category id.
                if (bestNow == null || itemCount > bestNow.size()) {
                    bestNow = safeItems;
                    bestCategoryNow = categoryId;
                }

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
     * Requests for the same scope, action and category share one key; a null or blank category
     * folds into "ALL", so both map to the same in-flight entry.
     */
    private String buildStreamSingleFlightKey(String action, String categoryId) {
        String category = categoryId != null && !categoryId.trim().isEmpty() ? categoryId.trim() : "ALL";
        return requestScopeKey + "|" + action + "|" + category;
    }

    // Single-flight de streams por chave
    private boolean beginStreamSingleFlight(String inflightKey,
                                            XtreamCallback callback,
                                            XtreamPreviewCallback previewCallback) {
        synchronized (streamSingleFlightLock) {
            long now = System.currentTimeMillis();
            List<StreamRequestListener> existing = pendingStreamCallbacks.get(inflightKey);
            if (existing != null) {
                Long startedAtObj = pendingStreamStartedAt.get(inflightKey);
                // A missing start time counts as infinitely old, so an entry without a timestamp
                // is always treated as stale and replaced.
                long ageMs = startedAtObj != null ? (now - startedAtObj) : Long.MAX_VALUE;
                // An entry older than 20 000 ms is assumed abandoned: its waiters get an error and
                // the current caller starts a fresh request under the same key.
                if (ageMs > STALE_INFLIGHT_MAX_MS) {
                    // The waiters are copied and the key removed before any callback runs, so a
                    // callback that re-enters and begins the same key sees no entry and starts a
                    // new flight.
                    List<StreamRequestListener> stale = new ArrayList<>(existing);
                    pendingStreamCallbacks.remove(inflightKey);
                    pendingStreamStartedAt.remove(inflightKey);
                    logMigration("expire stale inflight stream key=" + inflightKey + " ageMs=" + ageMs + " orphanCallbacks=" + stale.size());
                    for (StreamRequestListener s : stale) {
                        if (s != null && s.callback != null) {
                            // One failing waiter must not stop the remaining stale waiters from
                            // being told, so each call is isolated.
                            try { s.callback.onError("stale_expired_after_" + ageMs + "ms"); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    // A caller with neither callback nor preview still dedupes onto the in-flight
                    // request but adds no listener.
                    if (callback != null || previewCallback != null) {
                        existing.add(new StreamRequestListener(callback, previewCallback));
                    }
                    recordXtreamRequestDeduped();
                    MigrationFlags.log("XTREAM_REQUEST_DEDUPED type=stream key=" + DebugLogger.sanitize(inflightKey));
                    logMigration("reuse inflight stream key=" + inflightKey + " ageMs=" + ageMs);
                    return false;
                }
            }

            // The starter's listener list may be empty; finishing an empty list is a no-op, but
            // the key still blocks duplicates until it finishes or goes stale.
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
     * Previews are sent to a snapshot of the listeners while the entry stays pending, so the final
     * success or error still reaches the same listeners later. Listeners that join after this
     * point miss earlier previews.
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
     * Removing the key under the lock makes finishing happen at most once: a second finish, or one
     * after stale expiry, finds null and returns. Callbacks run outside the lock so they may start
     * new flights.
     */
    private void finishStreamSingleFlightSuccess(String inflightKey, List<ContentItem> items) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            callbacks = pendingStreamCallbacks.remove(inflightKey);
            pendingStreamStartedAt.remove(inflightKey);
        }
        logMigration("finish stream success key=" + inflightKey + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        // All listeners receive the same list instance, so one listener mutating it affects the
        // others.
        List<ContentItem> payload = items == null ? new ArrayList<>() : items;
        for (StreamRequestListener listener : callbacks) {
            if (listener != null && listener.callback != null) {
                listener.callback.onSuccess(payload);
            }
        }
    }

    private void finishStreamSingleFlightError(String inflightKey, String error) {
        List<StreamRequestListener> callbacks;
        synchronized (streamSingleFlightLock) {
            callbacks = pendingStreamCallbacks.remove(inflightKey);
            pendingStreamStartedAt.remove(inflightKey);
        }
        logMigration("finish stream error key=" + inflightKey + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        // A null or blank error becomes a generic message, so listeners never receive an empty
        // error.
        String safeError = error == null || error.trim().isEmpty()
                ? "Erro ao carregar conteúdo"
                : error;
        // The auth check runs only when there were waiters; an error for an already-expired key
        // does not mark or broadcast auth invalid.
        notifyGlobalAuthInvalidIfNeeded(safeError);
        for (StreamRequestListener listener : callbacks) {
            if (listener != null && listener.callback != null) {
                listener.callback.onError(safeError);
            }
        }
    }

    /**
     * Hands each waiting listener to the fallback individually, so a shared request becomes one
     * fallback call per listener. The key is removed first, so new callers start their own flight
     * instead of joining.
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

    private void finishCategorySingleFlightSuccess(String requestUrl, List<Category> categories) {
        List<XtreamCategoriesCallback> callbacks;
        synchronized (categorySingleFlightLock) {
            callbacks = pendingCategoryCallbacks.remove(requestUrl);
            pendingCategoryStartedAt.remove(requestUrl);
        }
        logMigration("finish category success key=" + requestUrl + " callbacks=" + (callbacks != null ? callbacks.size() : 0));
        if (callbacks == null) return;
        // All waiters receive the same list instance; a null result is delivered as an empty list.
        List<Category> payload = categories == null ? new ArrayList<>() : categories;
        for (XtreamCategoriesCallback cb : callbacks) {
            if (cb != null) {
                cb.onSuccess(payload);
            }
        }
    }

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
     * Only errors that start with "AUTH_INVALID:" are recorded, and the detection is always
     * recorded even when the broadcast is throttled.
     */
    private void notifyGlobalAuthInvalidIfNeeded(String errorMessage) {
        if (errorMessage == null || !errorMessage.startsWith("AUTH_INVALID:")) return;
        markAuthInvalidDetected(errorMessage, buildSessionKey(serverUrl, username));

        long now = System.currentTimeMillis();
        // Broadcasts are limited to one per 5 000 ms across all instances, because the timestamp
        // is static. The check and the write are not atomic, so two threads can both pass.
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
     * Static state tracks the last detection process-wide; a later detection for any session
     * overwrites the earlier one.
     */
    public static void markAuthInvalidDetected(String reason, String sessionKey) {
        sLastAuthInvalidDetectedAtMs = System.currentTimeMillis();
        sLastAuthInvalidReason = reason != null ? reason : "AUTH_INVALID:unknown";
        sLastAuthInvalidSessionKey = sessionKey != null ? sessionKey : "";
    }

    public static boolean hasRecentAuthInvalidDetected(long maxAgeMs) {
        long detectedAt = sLastAuthInvalidDetectedAtMs;
        if (detectedAt <= 0) return false;
        long ageMs = System.currentTimeMillis() - detectedAt;
        // A negative age, such as after a wall-clock step back, counts as not recent.
        return ageMs >= 0 && ageMs <= maxAgeMs;
    }

    public static boolean hasRecentAuthInvalidDetectedForSession(long maxAgeMs, String sessionKey) {
        if (!hasRecentAuthInvalidDetected(maxAgeMs)) return false;
        // An empty session key never matches. This matters because buildSessionKey returns "" when
        // the server or user is missing.
        if (sessionKey == null || sessionKey.trim().isEmpty()) return false;
        return sessionKey.equals(sLastAuthInvalidSessionKey);
    }

    public static void clearAuthInvalidForSession(String sessionKey) {
        if (sessionKey == null || sessionKey.trim().isEmpty()) return;
        // Clears only when the key matches the last detection, so clearing one session cannot
        // erase another session's detection.
        if (!sessionKey.equals(sLastAuthInvalidSessionKey)) return;
        sLastAuthInvalidDetectedAtMs = 0L;
        sLastAuthInvalidReason = "";
        sLastAuthInvalidSessionKey = "";
    }

    public static String buildSessionKey(String serverUrl, String username) {
        String server = serverUrl != null ? serverUrl.trim().toLowerCase(Locale.US) : "";
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String user = username != null ? username.trim().toLowerCase(Locale.US) : "";
        if (server.isEmpty() || user.isEmpty()) return "";
        return server + "|" + user;
    }

    private static final AtomicInteger sDebugTotalXtreamRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugLiveRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugMovieRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugSeriesRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugDeferredRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugDedupedRequests = new AtomicInteger(0);
    private static final AtomicInteger sDebugHttp429Count = new AtomicInteger(0);
    private static final AtomicInteger sDebugWorkersStarted = new AtomicInteger(0);
    private static final AtomicInteger sDebugWorkersDeduped = new AtomicInteger(0);
    private static final AtomicInteger sDebugWorkersFinished = new AtomicInteger(0);
    private static volatile long sLastAuthInvalidDetectedAtMs = 0L;
    private static volatile long sLastAuthInvalidBroadcastAtMs = 0L;
    private static volatile String sLastAuthInvalidReason = "";
    private static volatile String sLastAuthInvalidSessionKey = "";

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

    /** Chave de escopo das requests (sessão/conta). */
    private volatile String requestScopeKey = "default";
    /** Geração de escopo, incrementada a cada troca de escopo. */
    private final AtomicInteger scopeGeneration = new AtomicInteger(0);
    /** Tag lógica por escopo de request, usada para cancelar as requests do escopo. */
    private volatile Object volleyScopeTag = new Object();

    /**
     * A null or blank key maps to "default". Setting the current key again is a no-op and does not
     * clear caches.
     */
    public void setRequestScope(String requestScopeKey, String reason) {
        String normalized = requestScopeKey == null || requestScopeKey.trim().isEmpty()
                ? "default"
                : requestScopeKey.trim();
        Object oldTag;
        // The key, generation and tag are swapped together under the lock, so concurrent scope
        // changes each cancel a distinct old tag.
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

        // Cancellation and cache clearing run outside the lock, using the old tag captured before
        // the swap.
        cancelAllXtreamRequestsInternal(oldTag, reason);
        clearAccountScopedMemoryCaches(reason == null ? "scope_changed" : reason);
    }

    /**
     * Reseta caches de memória sensíveis a conta/sessão.
     */
    public void clearAccountScopedMemoryCaches(String reason) {
        clearCategoryCache();

        // The size is read before the clear, for logging; entries added concurrently between the
        // two calls are cleared but not counted.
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
        // Each list and its timestamp are reset separately without a lock, so a concurrent reader
        // may briefly see one without the other.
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
     * Callers capture the generation before async work and check it afterwards; any scope change
     * between the two makes the result obsolete.
     */
    private boolean isGenerationValid(int capturedGeneration) {
        return capturedGeneration == scopeGeneration.get();
    }

    /**
     * Cancels only requests tagged with the current scope; requests from earlier scopes were
     * already cancelled when the scope changed.
     */
    public int cancelAllXtreamRequests(String reason) {
        return cancelAllXtreamRequestsInternal(volleyScopeTag, reason);
    }

    public void forceExpireSingleFlights(String reason) {
        clearPendingSingleFlights(reason == null ? "force_expire" : reason);
    }

}
