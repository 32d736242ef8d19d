package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sincronização de catálogo por domínio (MOVIES / SERIES / LIVE), com gate interativo por conta
 * e broadcasts coalescidos.
 */
public class CatalogSyncManager {

    private static final String TAG = "CatalogSyncManager";
    public static final String ACTION_DOMAIN_SYNC_COMPLETE = "p2play.DOMAIN_SYNC_COMPLETE";
    public static final String EXTRA_DOMAIN = "domain";
    public static final String EXTRA_ITEMS_COUNT = "items_count";

    private static final int DEFAULT_BATCH = 500;
    private static final int FULLSYNC_CATEGORY_CHUNK = 50;
    private static final int FULLSYNC_ITEMS_PER_CATEGORY = 300;
    private static final int MAX_FAILED_CATEGORY_RETRY = 6;
    private static final int MAX_PENDING_CATEGORIES = 5;
    private static final int MAX_PENDING_ITEMS = 2000;
    private static final String PREFS_FULLSYNC_PROGRESS = "catalog_fullsync_progress";
    private static final String PREF_LAST_SEED_CATEGORY_LIVE = "seed_category_live";
    private static final String PREF_LAST_SEED_CATEGORY_MOVIES = "seed_category_movies";
    private static final String PREF_LAST_SEED_CATEGORY_SERIES = "seed_category_series";
    private static final int STARTUP_MIN_PER_DOMAIN = 40;
    private static final int STARTUP_SEED_MAX_CANDIDATES = 6;
    private static final String XTREAM_CACHE_PREFS = "XtreamDataCache";
    private static final long PARTIAL_BROADCAST_COALESCE_MS = 1000L;
    private static final ConcurrentHashMap<String, AtomicLong> sWipeGenerationByAccount = new ConcurrentHashMap<>();
    /**
     * Posts to the main looper, so coalesced broadcasts run on the UI thread.
     */
    private static final Handler sBroadcastHandler = new Handler(Looper.getMainLooper());
    private static final AtomicLong sNextCycleId = new AtomicLong(1L);
    private static final ConcurrentHashMap<String, BroadcastDispatchState> sBroadcastStates =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AtomicInteger> sInteractiveCatalogRequestsByAccount =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> sInteractiveCatalogOwnerByAccount =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AtomicLong> sInteractiveCatalogGateGenerationsByAccount =
            new ConcurrentHashMap<>();

    private static final String[] PRIORITY_CONTROLLED_DOMAINS = { "MOVIES", "SERIES", "LIVE" };
    private static volatile String sActiveDomain = null;
    private static final Object sWorkStateLock = new Object();
    private static final ConcurrentHashMap<String, AtomicInteger> sSyncingDomains = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Set<String>> sSyncedCategoryIds = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> sLiveCategorySyncStates = new ConcurrentHashMap<>();
    private static final ExecutorService sForegroundSyncExecutor = Executors.newSingleThreadExecutor();
    private static final Set<String> sPendingFullSyncWorks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> sPendingStartupMinSeqWorks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Context context;
    private final CatalogRepository repository;

    private static final class DomainPayload {
        boolean fetchCompleted;
        boolean rateLimitDetected;
        String sourceFailureClass;
        String sourceError;
        boolean hasCategoryFailure;
        String failedCategoryError;
        boolean apiCategoriesFetchOk;
        String failedCategoryId;
        boolean pausedForPriority;
        String pauseActiveDomain;
        boolean hadIncrementalFlush;
        boolean hadProgressiveMerges;
        boolean hasUnflushedTail;
        int lastFlushedCategoryExclusive;
        int nextCategoryIndex;
        int startCategoryIndex;
        int totalCategories;
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        List<String> apiCategoryIds = new ArrayList<>();
    }

    private static final class BroadcastDispatchState {
        final Context appContext;
        final String accountKey;
        final String domain;
        long cycleId;
        boolean firstPartialSent;
        long lastPartialSentAtMs;
        int pendingItemsCount;
        String pendingReason;
        Runnable pendingRunnable;

        BroadcastDispatchState(Context appContext, String accountKey, String domain) {
            // Only the application context is kept, because this state lives in a static map
            // beyond any caller's lifecycle.
            this.appContext = appContext.getApplicationContext();
            this.accountKey = accountKey;
            this.domain = domain;
        }
    }

    /**
     * Registers one interactive catalog request for the account. Requests are counted, so each
     * acquire needs a matching release. If no account key can be resolved, nothing is recorded.
     */
    public static void acquireInteractiveCatalogGate(Context context, String accountKey, String reason) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        if (TextUtils.isEmpty(resolved)) {
            return;
        }
        // The counter is per account and shared by all callers. Nested acquires for the same
        // account stack: two acquires need two releases before the gate opens.
        sInteractiveCatalogRequestsByAccount
                .computeIfAbsent(resolved, k -> new AtomicInteger(0))
                .incrementAndGet();
        String normalizedOwner = normalizeInteractiveOwner(reason);
        // The owner is last-writer-wins. A second acquire with another reason replaces the owner
        // even while the first request is still counted.
        sInteractiveCatalogOwnerByAccount.put(resolved, normalizedOwner);
        updateCatalogInteractiveOwner(context.getApplicationContext(), normalizedOwner, false);
        // Every acquire advances the gate generation, so work tagged with an older generation can
        // tell that the gate changed since it started.
        bumpInteractiveCatalogGateGeneration(resolved);
    }

    /**
     * Releases one interactive request. The gate opens, the owner is cleared and paused domains
     * are resumed only when the count reaches zero.
     */
    public static void releaseInteractiveCatalogGate(Context context, String accountKey, String reason) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        if (TextUtils.isEmpty(resolved)) {
            return;
        }
        AtomicInteger requests = sInteractiveCatalogRequestsByAccount.get(resolved);
        // With no counter recorded (never acquired, or already fully released), the release still
        // advances the generation and tries to resume. An extra release therefore acts as a resume
        // request, not as an error.
        if (requests == null) {
            notifyInteractiveCatalogGateReleased(context, resolved, reason,
                    bumpInteractiveCatalogGateGeneration(resolved));
            return;
        }
        // Clamped so an unbalanced release cannot report a negative count.
        int remaining = Math.max(0, requests.decrementAndGet());
        if (remaining == 0) {
            // The two-argument remove drops the entry only if it is still this same counter
            // instance, so a counter created by a concurrent acquire is not removed.
            sInteractiveCatalogRequestsByAccount.remove(resolved, requests);
            sInteractiveCatalogOwnerByAccount.remove(resolved);
        }
        // The generation advances only when the gate actually opens. While other requests remain,
        // the current value is reused unchanged.
        long generation = remaining == 0
                ? bumpInteractiveCatalogGateGeneration(resolved)
                : peekInteractiveCatalogGateGeneration(resolved);
        if (remaining == 0) {
            updateCatalogInteractiveOwner(context.getApplicationContext(), null, true);
            notifyInteractiveCatalogGateReleased(context, resolved, reason, generation);
        }
    }

    /**
     * Public entry that resumes using the current generation without changing it.
     */
    public static void notifyInteractiveCatalogGateReleased(Context context, String accountKey, String reason) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        notifyInteractiveCatalogGateReleased(context, resolved, reason,
                peekInteractiveCatalogGateGeneration(resolved));
    }

    /**
     * Exits without resuming while any interactive request for the account is still counted, or
     * while the service asks to defer catalog requests.
     */
    private static void notifyInteractiveCatalogGateReleased(Context context, String accountKey, String reason,
            long gateGeneration) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        if (TextUtils.isEmpty(resolved) || hasActiveInteractiveCatalogGate(resolved)) {
            return;
        }
        XtreamDataManager mgr = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService svc = mgr != null ? mgr.getXtreamService() : null;
        // Either deferral flag blocks the resume. A null manager or service does not block it.
        if (svc != null && (svc.shouldDeferCatalogRequests() || svc.shouldDeferGlobalCatalogRequests())) {
            return;
        }
        new CatalogSyncManager(context.getApplicationContext())
                .resumePausedDomainsForInteractiveGate(resolved, reason, gateGeneration);
    }

    /**
     * A non-empty owner is always set. A null or empty owner clears the service's pending owner
     * only when clearIfIdle is true; otherwise the call does nothing.
     */
    private static void updateCatalogInteractiveOwner(Context context, String owner, boolean clearIfIdle) {
        XtreamDataManager mgr = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService svc = mgr != null ? mgr.getXtreamService() : null;
        if (svc == null) {
            return;
        }
        if (!TextUtils.isEmpty(owner)) {
            svc.setCatalogInteractivePendingOwner(owner);
        } else if (clearIfIdle) {
            svc.clearCatalogInteractivePendingOwnerIfIdle();
        }
    }

    /**
     * Maps a free-form reason to one of four owner labels. The checks run in order, so "live" wins
     * over "series", and "series" wins over "movie"/"filme". For example, "live movie" gives
     * LIVE_ON_DEMAND. An empty or null reason gives OUTRO_INTERACTIVE.
     */
    private static String normalizeInteractiveOwner(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return "OUTRO_INTERACTIVE";
        }
        // toLowerCase() without a locale follows the device default locale.
        String normalized = reason.trim().toLowerCase();
        if (normalized.contains("live")) {
            return "LIVE_ON_DEMAND";
        }
        if (normalized.contains("series")) {
            return "SERIES_DETAILS";
        }
        if (normalized.contains("movie") || normalized.contains("filme")) {
            return "MOVIES_ON_DEMAND";
        }
        return "OUTRO_INTERACTIVE";
    }

    private static boolean hasActiveInteractiveCatalogGate(String accountKey) {
        if (TextUtils.isEmpty(accountKey)) {
            return false;
        }
        AtomicInteger requests = sInteractiveCatalogRequestsByAccount.get(accountKey);
        return requests != null && requests.get() > 0;
    }

    /**
     * Returns 0 for an empty key without creating an entry. Otherwise the first bump for an
     * account yields 1.
     */
    private static long bumpInteractiveCatalogGateGeneration(String accountKey) {
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        return sInteractiveCatalogGateGenerationsByAccount
                .computeIfAbsent(accountKey, k -> new AtomicLong(0L))
                .incrementAndGet();
    }

    /**
     * Reads without creating an entry. An account never bumped reads as 0.
     */
    private static long peekInteractiveCatalogGateGeneration(String accountKey) {
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        AtomicLong generation = sInteractiveCatalogGateGenerationsByAccount.get(accountKey);
        return generation != null ? generation.get() : 0L;
    }

    /**
     * Prefers the last used account key and falls back to computing it from the "AppPrefs"
     * preferences.
     */
    private static String resolveAccountKeyForStaticGate(Context context) {
        String last = AccountScope.getLastAccountKey(context.getApplicationContext());
        if (!TextUtils.isEmpty(last)) {
            return last;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                context.getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Local-only broadcast. Any exception is logged and swallowed, so a failed send never aborts
     * the sync.
     */
    private static void sendDomainSyncCompleteBroadcast(Context context, String domain, int itemsCount) {
        try {
            Intent intent = new Intent(ACTION_DOMAIN_SYNC_COMPLETE);
            intent.putExtra(EXTRA_DOMAIN, domain);
            intent.putExtra(EXTRA_ITEMS_COUNT, itemsCount);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            MigrationFlags.log("SYNC_BROADCAST_SENT domain=" + domain + " items=" + itemsCount);
        } catch (Exception e) {
            Log.w(TAG, "sendDomainSyncCompleteBroadcast error: " + e.getMessage());
        }
    }

    /**
     * Starts a new cycle for the account and domain. Ids come from one global counter, so they are
     * unique across all domains. The state is reset and any queued partial broadcast is cancelled,
     * so broadcasts from an older cycle are dropped by the id check.
     */
    private long beginSyncCycle(String accountKey, String domain) {
        long cycleId = sNextCycleId.getAndIncrement();
        String key = broadcastStateKey(accountKey, domain);
        BroadcastDispatchState state = sBroadcastStates.computeIfAbsent(
                key, ignored -> new BroadcastDispatchState(context, accountKey, domain));
        synchronized (state) {
            cancelPendingBroadcastLocked(state);
            state.cycleId = cycleId;
            state.firstPartialSent = false;
            state.lastPartialSentAtMs = 0L;
            state.pendingItemsCount = 0;
            state.pendingReason = null;
        }
        return cycleId;
    }

    /**
     * Cleans up only if this cycle is still the current one. A newer cycle's state is left
     * untouched.
     */
    private void finishSyncCycle(String accountKey, String domain, long cycleId) {
        String key = broadcastStateKey(accountKey, domain);
        BroadcastDispatchState state = sBroadcastStates.get(key);
        if (state == null) {
            return;
        }
        synchronized (state) {
            if (state.cycleId != cycleId) {
                return;
            }
            cancelPendingBroadcastLocked(state);
            sBroadcastStates.remove(key, state);
        }
    }

    /**
     * Same match rule as finishing, but it also zeroes the id before removal. The drop is logged
     * only when the cycle matched.
     */
    private void invalidateSyncCycle(String accountKey, String domain, long cycleId, String reason) {
        String key = broadcastStateKey(accountKey, domain);
        BroadcastDispatchState state = sBroadcastStates.get(key);
        if (state == null) {
            return;
        }
        synchronized (state) {
            if (state.cycleId != cycleId) {
                return;
            }
            cancelPendingBroadcastLocked(state);
            state.cycleId = 0L;
            state.firstPartialSent = false;
            state.lastPartialSentAtMs = 0L;
            state.pendingItemsCount = 0;
            state.pendingReason = null;
            sBroadcastStates.remove(key, state);
        }
        debugSyncLog("SYNC_BROADCAST_DROPPED_STALE", accountKey, domain, cycleId, 0, 0, 0, 0L, reason);
    }

    /**
     * Sends at most one partial broadcast per second per account and domain. The first partial
     * goes out immediately, and a final broadcast always goes out immediately after cancelling any
     * queued partial.
     */
    private void dispatchSyncBroadcast(String accountKey, String domain, int itemsCount, long cycleId,
            boolean finalBroadcast, String reason) {
        String key = broadcastStateKey(accountKey, domain);
        BroadcastDispatchState state = sBroadcastStates.computeIfAbsent(
                key, ignored -> new BroadcastDispatchState(context, accountKey, domain));
        long now = SystemClock.elapsedRealtime();
        synchronized (state) {
            // A cycle id mismatch means a newer cycle started or this one ended, so the broadcast
            // is dropped.
            if (state.cycleId != cycleId) {
                debugSyncLog("SYNC_BROADCAST_DROPPED_STALE", accountKey, domain, cycleId, itemsCount, itemsCount, 0, 0L,
                        reason + "_cycle_mismatch");
                return;
            }
            // The state is dropped if it has an empty key or belongs to an account other than the
            // current one.
            if (!isBroadcastStateValidLocked(state)) {
                cancelPendingBroadcastLocked(state);
                sBroadcastStates.remove(key, state);
                debugSyncLog("SYNC_BROADCAST_DROPPED_STALE", accountKey, domain, cycleId, itemsCount, itemsCount, 0, 0L,
                        reason + "_account_invalid");
                return;
            }
            if (finalBroadcast) {
                cancelPendingBroadcastLocked(state);
                sendDomainSyncCompleteBroadcast(state.appContext, domain, itemsCount);
                debugSyncLog("SYNC_BROADCAST_SENT_FINAL", accountKey, domain, cycleId, itemsCount, itemsCount, itemsCount,
                        0L, reason);
                return;
            }
            if (!state.firstPartialSent) {
                state.firstPartialSent = true;
                state.lastPartialSentAtMs = now;
                sendDomainSyncCompleteBroadcast(state.appContext, domain, itemsCount);
                debugSyncLog("SYNC_BROADCAST_SENT_PARTIAL", accountKey, domain, cycleId, itemsCount, itemsCount, itemsCount,
                        0L, reason + "_first_immediate");
                return;
            }
            // Only the latest count and reason are kept. Queued partials are overwritten rather
            // than summed.
            state.pendingItemsCount = itemsCount;
            state.pendingReason = reason;
            long elapsedSinceLast = now - state.lastPartialSentAtMs;
            // Worked example: last partial sent at 10000 ms and now is 10300 ms gives a delay of
            // 1000 - 300 = 700 ms. If more than 1000 ms have passed, the delay is 0.
            long delayMs = Math.max(0L, PARTIAL_BROADCAST_COALESCE_MS - elapsedSinceLast);
            // A runnable is already queued, so it will pick up the values just stored and no
            // second one is posted.
            if (state.pendingRunnable != null) {
                debugSyncLog("SYNC_BROADCAST_COALESCED", accountKey, domain, cycleId, itemsCount, itemsCount, 0, delayMs,
                        reason);
                return;
            }
            state.pendingRunnable = new CoalescedBroadcastRunnable(key, cycleId);
            sBroadcastHandler.postDelayed(state.pendingRunnable, delayMs);
            debugSyncLog("SYNC_BROADCAST_QUEUED", accountKey, domain, cycleId, itemsCount, itemsCount, 0, delayMs, reason);
        }
    }

    /**
     * Writes buffered categories and items in batches of DEFAULT_BATCH and returns the number of
     * items written, not categories. A flush holding only categories returns 0.
     */
    private int flushPendingPayload(String accountKey, String domain, DomainPayload payload, long cycleId,
            String reason, int lastFlushedCategoryExclusive) {
        int pendingCats = payload.categories.size();
        int pendingItems = payload.items.size();
        int debugCount = Math.max(pendingCats, pendingItems);
        debugSyncLog("SYNC_FLUSH_REQUEST", accountKey, domain, cycleId, debugCount, pendingItems, 0, 0L, reason);

        // Nothing is buffered, so no repository call is made and the flush markers stay unchanged.
        if (pendingCats == 0 && pendingItems == 0) {
            debugSyncLog("SYNC_FLUSH_SKIPPED_ALREADY_PERSISTED", accountKey, domain, cycleId, 0, 0, 0, 0L, reason);
            return 0;
        }

        long startedAtMs = SystemClock.elapsedRealtime();
        // The merge runs before the buffers are cleared. If it throws, the payload keeps its data
        // and flags for a later retry.
        repository.mergeDomainData(accountKey, domain, payload.categories, payload.items, DEFAULT_BATCH);
        long elapsedMs = SystemClock.elapsedRealtime() - startedAtMs;

        // LIVE category states are cleared only after their items have been persisted.
        if ("LIVE".equals(domain)) {
            clearLiveCategorySyncStates(accountKey, payload.liveWaitingFlushCategoryIds);
            payload.liveWaitingFlushCategoryIds.clear();
        }

        payload.categories.clear();
        payload.items.clear();
        payload.hadIncrementalFlush = true;
        // Kept monotonic, so a flush with a smaller index never moves the marker backwards.
        payload.lastFlushedCategoryExclusive = Math.max(payload.lastFlushedCategoryExclusive,
                lastFlushedCategoryExclusive);
        payload.hasUnflushedTail = false;

        debugSyncLog("SYNC_FLUSH_RESULT", accountKey, domain, cycleId, debugCount, 0, pendingItems, elapsedMs, reason);
        return pendingItems;
    }

    /**
     * Composite key, for example "acc|MOVIES". Keys containing "|" could collide.
     */
    private static String broadcastStateKey(String accountKey, String domain) {
        return accountKey + "|" + domain;
    }

    /**
     * Must be called while holding the state's lock. Removing the callback guarantees that a
     * queued partial never fires after cancellation.
     */
    private static void cancelPendingBroadcastLocked(BroadcastDispatchState state) {
        if (state.pendingRunnable != null) {
            sBroadcastHandler.removeCallbacks(state.pendingRunnable);
            state.pendingRunnable = null;
        }
    }

    /**
     * An empty current account counts as valid. Only a known, different account invalidates the
     * state.
     */
    private boolean isBroadcastStateValidLocked(BroadcastDispatchState state) {
        if (TextUtils.isEmpty(state.accountKey) || TextUtils.isEmpty(state.domain)) {
            return false;
        }
        String currentAccountKey = resolveCurrentAccountKey(context);
        return TextUtils.isEmpty(currentAccountKey) || TextUtils.equals(currentAccountKey, state.accountKey);
    }

    private String resolveCurrentAccountKey(Context appContext) {
        String last = AccountScope.getLastAccountKey(appContext);
        if (!TextUtils.isEmpty(last)) {
            return last;
        }
        return AccountScope.computeAccountKeyFromPrefs(appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Keys of 8 characters or fewer are returned whole. For example, a 12-character "abcdefghijkl"
     * becomes "abcd...ijkl". A null key throws.
     */
    private static String summarizeAccount(String accountKey) {
        if (accountKey.length() <= 8) {
            return accountKey;
        }
        return accountKey.substring(0, 4) + "..." + accountKey.substring(accountKey.length() - 4);
    }

    /**
     * The threshold is strict: exactly 2000 items does not count as oversized. This applies only
     * to MOVIES.
     */
    private boolean shouldUseOversizedMovieCategoryPath(String domain, int fetchedItems) {
        return "MOVIES".equals(domain) && fetchedItems > 2000;
    }

}
