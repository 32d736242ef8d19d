/*
 * Synchronises the catalog of one account across the MOVIES, SERIES and LIVE domains, fetching
 * categories and items through XtreamCodesService and persisting them through CatalogRepository.
 * Work enters either as WorkManager jobs (single domain, parallel per domain, or a
 * MOVIES→SERIES→LIVE chain) or inline through syncNow, which calls syncDomain, which in turn
 * drives buildPayloadFromXtream. Per-domain progress (next category index, total, done flag, retry
 * and stuck counts, last error) is kept in SharedPreferences, so a later run resumes where a
 * batch, a pause or a failure stopped. Static maps, shared by every instance, hold active-sync
 * counters, pending work reservations, the interactive gate per account with its generation, the
 * wipe generation, live category states and broadcast coalescing state. Progress reaches the UI
 * through local broadcasts tied to a sync cycle that syncDomain begins first and always finishes
 * or invalidates in its finally block.
 */
package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.worker.CatalogSyncWorker;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CatalogPrunePolicy;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.DebugFallbackController;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sincronização de catálogo por domínio (MOVIES / SERIES / LIVE), com gate interativo por conta
 * e broadcasts coalescidos.
 *
 * Coordinates catalog sync state shared across the process. This covers domain sync counters,
 * pending unique-work reservations, synced category sets and live category states, and all of it
 * lives in static fields.
 *
 * Coordinates catalog sync per account across three domains (MOVIES, SERIES, LIVE), either inline
 * through syncNow or as chained WorkManager jobs. Static state is shared by every instance, so a
 * new instance created for a resume sees the same active domain and pending work.
 *
 * Decides which catalog domain (MOVIES, SERIES, LIVE) to resume after a rate limit, giving way to
 * interactive catalog work for the same account.
 */
public class CatalogSyncManager {

    private static final String TAG = "CatalogSyncManager";
    /**
     * Action of the only local broadcast this class sends, used for partial and final progress
     * alike; EXTRA_DOMAIN carries the domain name and EXTRA_ITEMS_COUNT the item total that the
     * caller read from the repository just before dispatching.
     */
    public static final String ACTION_DOMAIN_SYNC_COMPLETE = "p2play.DOMAIN_SYNC_COMPLETE";
    public static final String EXTRA_DOMAIN = "domain";
    public static final String EXTRA_ITEMS_COUNT = "items_count";

    /**
     * Batch size that flushPendingPayload hands to repository.mergeDomainData; the other merge and
     * replace calls in this class pass the literal 500 directly.
     */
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
    /**
     * Minimum gap between partial broadcasts after the first one of a cycle. dispatchSyncBroadcast
     * delays a queued partial by the remainder: a call 300 ms after the last send is posted with a
     * 700 ms delay, and a call 1500 ms after it is posted with a delay of 0.
     */
    private static final long PARTIAL_BROADCAST_COALESCE_MS = 1000L;
    /**
     * Per-account counter raised by beginCatalogWipe. syncDomain and buildPayloadFromXtream
     * capture it once and compare it before every write, so a wipe that happens mid-sync makes the
     * run stop instead of repopulating the wiped tables.
     */
    private static final ConcurrentHashMap<String, AtomicLong> sWipeGenerationByAccount = new ConcurrentHashMap<>();
    /**
     * Posts coalesced broadcasts on the main looper, so CoalescedBroadcastRunnable runs on the
     * main thread while dispatches come from worker threads; both sides synchronise on the same
     * BroadcastDispatchState.
     */
    private static final Handler sBroadcastHandler = new Handler(Looper.getMainLooper());
    /**
     * Cycle ids start at 1, so 0 never names a live cycle. invalidateSyncCycle and
     * cancelSyncForAccount reset a state's cycleId to 0, and a state freshly created with the
     * default 0 also rejects every real cycle id.
     */
    private static final AtomicLong sNextCycleId = new AtomicLong(1L);
    /**
     * SYNC PER DOMINIO — stato del broadcast per-domain.
     */
    private static final ConcurrentHashMap<String, BroadcastDispatchState> sBroadcastStates = new ConcurrentHashMap<>();
    /**
     * Number of acquire calls not yet matched by a release, per account. A positive value makes
     * currentPriorityPauseReason return the owner, which pauses background domains for that
     * account before their next category.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> sInteractiveCatalogRequestsByAccount =
            new ConcurrentHashMap<>();
    /**
     * Owner label of the most recent acquire for the account; later acquires overwrite it, and it
     * is removed only when the request count reaches zero.
     */
    private static final ConcurrentHashMap<String, String> sInteractiveCatalogOwnerByAccount =
            new ConcurrentHashMap<>();
    /**
     * Raised by every acquire and by the release that brings the count to zero. A resume task
     * captures the value when it is scheduled and is dropped if the value has moved by the time it
     * runs.
     */
    private static final ConcurrentHashMap<String, AtomicLong> sInteractiveCatalogGateGenerationsByAccount =
            new ConcurrentHashMap<>();

    /**
     * Fixed default priority order. Callers pass a clone to reorderDomainsForPriority because that
     * method can return its argument unchanged, and the static array must not be reordered through
     * it.
     */
    private static final String[] PRIORITY_CONTROLLED_DOMAINS = new String[]{
            "MOVIES",
            "SERIES",
            "LIVE"
    };
    /**
     * Volatile because it is written from UI callers and read from WorkManager and executor
     * threads; restoreActiveDomainFromPrefs fills it only when it is still null in this process.
     */
    private static volatile String sActiveDomain = null; // dominio in primo piano; usato dal riordinamento foreground-first
    // Protege as reservas de works pendentes.
    private static final Object sWorkStateLock = new Object();
    // Domínios atualmente em sincronização, com contador de sincronizações ativas.
    private static final ConcurrentHashMap<String, AtomicInteger> sSyncingDomains
            = new ConcurrentHashMap<>();
    /**
     * Category ids seen as synced, per domain name as passed by the caller. syncDomain clears the
     * domain's set at its start, and cancelSyncForAccount clears all three domains regardless of
     * account.
     */
    private static final ConcurrentHashMap<String, Set<String>> sSyncedCategoryIds
            = new ConcurrentHashMap<>();
    // Chave: "accountKey|categoryId", valor: estado de sincronização da categoria live.
    private static final ConcurrentHashMap<String, String> sLiveCategorySyncStates
            = new ConcurrentHashMap<>();
    /**
     * One thread runs foreground sync requests, rate-limit resumes and interactive-gate resumes in
     * submission order, keeping the blocking WorkManager and repository queries they make off the
     * main thread.
     */
    private static final ExecutorService sForegroundSyncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Unique work names reserved for a full-sync enqueue that has not started yet. syncDomain
     * removes the name when a full run begins; reconcileTrackedWorkState and cancelSyncForAccount
     * remove names whose work is gone.
     */
    private static final Set<String> sPendingFullSyncWorks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Reservation for the startup-min chain. Nothing removes it when the chain finishes, so a
     * non-forced enqueue stays refused until reconcileTrackedWorkState sees the work inactive, a
     * forced call replaces it, or the account is cancelled.
     */
    private static final Set<String> sPendingStartupMinSeqWorks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Always the application context, so instances created on background threads do not keep an
     * Activity alive.
     */
    private final Context context;
    private final CatalogRepository repository;

    /**
     * Mutable result of buildPayloadFromXtream. categories and items hold only rows not yet
     * merged, because every flush clears them; the index fields and failure flags tell syncDomain
     * which branch to take and where the next run should resume.
     */
    private static final class DomainPayload {
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        /**
         * LIVE category ids whose items sit in the pending lists; flushPendingPayload clears their
         * live states only after the merge returns, so a UI asking about them sees them pending
         * until the rows are persisted.
         */
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        int totalCategories = 0;
        /**
         * nextCategoryIndex is the first category not processed in this run, startCategoryIndex
         * where the run began and totalCategories the size of the API list; syncDomain saves
         * nextCategoryIndex as the resume point.
         */
        int nextCategoryIndex = 0;
        int startCategoryIndex = 0;
        /**
         * True only when the run reached the end of the category list, or on the startup-min and
         * whole-domain paths with a successful fetch; progressive flushes alone never set it.
         */
        boolean fetchCompleted = false;
        boolean rateLimitDetected = false;
        boolean hasCategoryFailure = false;
        String failedCategoryId = null;
        String failedCategoryError = null;
        String sourceError = null;
        boolean hadIncrementalFlush = false;
        boolean hasUnflushedTail = false;
        boolean hadProgressiveMerges = false;
        /**
         * Exclusive index of the last category range merged; flushPendingPayload only raises it,
         * never lowers it.
         */
        int lastFlushedCategoryExclusive = 0;
        boolean pausedForPriority = false;
        /**
         * Reason a pause was taken: a domain name, an interactive owner label,
         * "catalog_heavy_inflight_" plus a domain, or a rate-limit reason. syncDomain strips the
         * in-flight prefix to find the domain holding priority.
         */
        String pauseActiveDomain = null;
        String sourceFailureClass = null;
        /**
         * Filled only when the category request returned no error; maybePruneOrphansAfterFullMerge
         * refuses to delete anything unless apiCategoriesFetchOk is true and these ids are
         * present.
         */
        java.util.List<String> apiCategoryIds = new java.util.ArrayList<>();
        boolean apiCategoriesFetchOk = false;
    }

    /**
     * SYNC PER DOMINIO — stato per-domain dei broadcast durante il sync.
     */
    private static final class BroadcastDispatchState {
        /**
         * Application context captured at creation, so a queued runnable that outlives the
         * creating instance still has a context to send with.
         */
        final Context appContext;
        final String accountKey;
        final String domain;
        /**
         * Cycle that owns this state; every dispatch and every queued runnable must present the
         * same id or is dropped.
         */
        long cycleId;
        /**
         * Reset per cycle; the first partial of each cycle is sent immediately so the UI sees data
         * without waiting for the coalescing window.
         */
        boolean firstPartialSent;
        long lastPartialSentAtMs;
        /**
         * Overwritten by each coalesced call, so the delayed send carries the newest count rather
         * than the one from the call that posted the runnable.
         */
        int pendingItemsCount;
        String pendingReason;
        /**
         * Non-null exactly while a delayed send is posted on sBroadcastHandler; it is cleared
         * before removal or before sending, so at most one send is queued per state.
         */
        Runnable pendingRunnable;

        /**
         * Stores the application context so a state kept in the static map does not hold whatever
         * context the creating instance was given.
         */
        BroadcastDispatchState(Context context, String accountKey, String domain) {
            this.appContext = context.getApplicationContext();
            this.accountKey = accountKey;
            this.domain = domain;
        }
    }

    /**
     * Marks interactive catalog work for the account. A blank key falls back to the last or
     * computed account, and if none resolves the call does nothing. It raises the request count,
     * records the normalized owner (last caller wins), tells the service the owner and raises the
     * generation so queued resumes become stale. Each acquire must be balanced by
     * releaseInteractiveCatalogGate, or background domains of the account stay paused.
     */
    public static void acquireInteractiveCatalogGate(Context context, String accountKey, String reason) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        if (TextUtils.isEmpty(resolved)) {
            return;
        }
        sInteractiveCatalogRequestsByAccount
                .computeIfAbsent(resolved, k -> new AtomicInteger(0))
                .incrementAndGet();
        String normalizedOwner = normalizeInteractiveOwner(reason);
        sInteractiveCatalogOwnerByAccount.put(resolved, normalizedOwner);
        // Pushes the owner into the service so preferredRateLimitResumeDomain and
        // resumeOneDomainAfterRateLimit can see the pending interactive work even without this
        // class's map.
        updateCatalogInteractiveOwner(context.getApplicationContext(), normalizedOwner, false);
        bumpInteractiveCatalogGateGeneration(resolved);
    }

    /**
     * Undoes one acquire. Only the release that brings the count to zero removes the owner, clears
     * the service owner if the service reports idle, raises the generation and asks for paused
     * domains to be resumed; earlier releases just decrement.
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
        // A release without a recorded acquire still raises the generation and tries a resume, so
        // a stray release cannot leave paused domains waiting.
        if (requests == null) {
            notifyInteractiveCatalogGateReleased(context, resolved, reason,
                    bumpInteractiveCatalogGateGeneration(resolved));
            return;
        }
        // The floor at zero covers two releases that both read the counter before either removed
        // it: with a count of 1 they produce 0 and -1, and both are treated as the last release.
        int remaining = Math.max(0, requests.decrementAndGet());
        if (remaining == 0) {
            // The two-argument remove succeeds only while the map still holds this counter, so a
            // fresh counter installed by a concurrent acquire is not dropped.
            sInteractiveCatalogRequestsByAccount.remove(resolved, requests);
            sInteractiveCatalogOwnerByAccount.remove(resolved);
        }
        // The final release raises the generation so resumes scheduled before it are discarded;
        // the newly returned value is the one the resume it schedules will be checked against.
        long generation = remaining == 0
                ? bumpInteractiveCatalogGateGeneration(resolved)
                : peekInteractiveCatalogGateGeneration(resolved);
        if (remaining == 0) {
            updateCatalogInteractiveOwner(context.getApplicationContext(), null, true);
            notifyInteractiveCatalogGateReleased(context, resolved, reason, generation);
        }
    }

    /**
     * Public entry that does not change the generation: the resume it schedules stays valid until
     * the next acquire or final release. An empty key is resolved again by the private overload.
     */
    public static void notifyInteractiveCatalogGateReleased(Context context, String accountKey, String reason) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        notifyInteractiveCatalogGateReleased(context, resolved, reason,
                peekInteractiveCatalogGateGeneration(resolved));
    }

    private static void notifyInteractiveCatalogGateReleased(Context context, String accountKey, String reason,
            long gateGeneration) {
        String resolved = accountKey;
        if (TextUtils.isEmpty(resolved)) {
            resolved = resolveAccountKeyForStaticGate(context);
        }
        // Returns while any acquire for the account is outstanding; only the last release, or a
        // caller after it, reaches the resume.
        if (TextUtils.isEmpty(resolved) || hasActiveInteractiveCatalogGate(resolved)) {
            return;
        }
        XtreamDataManager mgr = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService svc = mgr != null ? mgr.getXtreamService() : null;
        // While the service asks to defer catalog requests, no resume is scheduled here; paused
        // domains then depend on the rate-limit resume path.
        if (svc != null && (svc.shouldDeferCatalogRequests() || svc.shouldDeferGlobalCatalogRequests())) {
            return;
        }
        // A new instance is enough because all coordination state is static; the actual resume
        // runs later on sForegroundSyncExecutor with the captured generation.
        new CatalogSyncManager(context.getApplicationContext())
                .resumePausedDomainsForInteractiveGate(resolved, reason, gateGeneration);
    }

    /**
     * A non-empty owner is always set; a null owner clears the service's owner only when
     * clearIfIdle is true and the service itself decides it is idle, and otherwise nothing
     * changes.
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
     * Maps a free-form reason to one of four owner labels by lower-cased substring, testing in the
     * order live, series, movie/filme. For example "SeriesDetails" becomes SERIES_DETAILS, while
     * "live_series" becomes LIVE_ON_DEMAND because "live" is tested first. Blank or unmatched
     * reasons give OUTRO_INTERACTIVE.
     */
    private static String normalizeInteractiveOwner(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return "OUTRO_INTERACTIVE";
        }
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
     * The counter starts at 0 and the first raise returns 1, so a peek before any raise (0) never
     * equals a value returned by a raise; an empty key always yields 0 without storing anything.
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
     * Reads without creating an entry; an account never gated reports 0, and a resume captured
     * with 0 stays valid until the first acquire.
     */
    private static long peekInteractiveCatalogGateGeneration(String accountKey) {
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        AtomicLong generation = sInteractiveCatalogGateGenerationsByAccount.get(accountKey);
        return generation != null ? generation.get() : 0L;
    }

    /**
     * Same fallback order as resolveCurrentAccountKey, written as a static helper for the static
     * gate methods: the last account key first, then a key computed from the "AppPrefs"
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
     * Errors from building or sending the intent are logged and swallowed, so a broadcast failure
     * never aborts a sync.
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
     * Starts a new broadcast cycle for this account and domain and returns its id, which every
     * dispatch in the run must present. It cancels any delayed send of an earlier cycle and clears
     * firstPartialSent, so the first partial of the new run goes out immediately.
     */
    private long beginSyncCycle(String accountKey, String domain) {
        long cycleId = sNextCycleId.getAndIncrement();
        String key = broadcastStateKey(accountKey, domain);
        BroadcastDispatchState state = sBroadcastStates.computeIfAbsent(
                key, ignored -> new BroadcastDispatchState(context, accountKey, domain));
        // The same monitor guards dispatchSyncBroadcast and CoalescedBroadcastRunnable, so a reset
        // cannot interleave with a send in progress.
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
     * Ends a successful cycle: it cancels a still-queued partial and removes the state. A
     * mismatched id means a newer run of the same account and domain began meanwhile, and that
     * run's state is left alone.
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
     * Ends a cycle that did not succeed: any queued partial is cancelled, fields are reset and the
     * state is removed, so no count from the abandoned run reaches the UI later.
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
     * Sends or schedules a progress broadcast for one cycle. A final broadcast is sent at once and
     * cancels a queued partial; the first partial of a cycle is also immediate; later partials are
     * coalesced. For example, with the first send at t=0, a call at t=200 posts a runnable delayed
     * 800 ms, a call at t=600 only overwrites the pending count, and the runnable at t=1000 sends
     * the newest count.
     */
    private void dispatchSyncBroadcast(String accountKey, String domain, int itemsCount, long cycleId,
            boolean finalBroadcast, String reason) {
        String key = broadcastStateKey(accountKey, domain);
        // If the cycle was already finished this creates a fresh state whose cycleId is 0, which
        // the mismatch check below then rejects.
        BroadcastDispatchState state = sBroadcastStates.computeIfAbsent(
                key, ignored -> new BroadcastDispatchState(context, accountKey, domain));
        long now = SystemClock.elapsedRealtime();
        synchronized (state) {
            if (state.cycleId != cycleId) {
                debugSyncLog("SYNC_BROADCAST_DROPPED_STALE", accountKey, domain, cycleId, itemsCount, itemsCount, 0, 0L,
                        reason + "_cycle_mismatch");
                return;
            }
            // A state whose account no longer matches the current account is discarded, so counts
            // from an account the user left are never broadcast.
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
            // The pending fields are stored before the early return below, so a coalesced call
            // still updates what the already-queued runnable will send.
            state.pendingItemsCount = itemsCount;
            state.pendingReason = reason;
            long elapsedSinceLast = now - state.lastPartialSentAtMs;
            long delayMs = Math.max(0L, PARTIAL_BROADCAST_COALESCE_MS - elapsedSinceLast);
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
     * Merges the pending categories and items of the payload, clears them and returns how many
     * items were merged. A flush with only categories, for example 3 categories and 0 items, still
     * merges but returns 0, which callers use to skip the broadcast. Nothing pending returns 0
     * without touching the repository.
     */
    private int flushPendingPayload(String accountKey, String domain, DomainPayload payload, long cycleId,
            String reason, int lastFlushedCategoryExclusive) {
        int pendingCats = payload.categories.size();
        int pendingItems = payload.items.size();
        int debugCount = Math.max(pendingCats, pendingItems);
        debugSyncLog("SYNC_FLUSH_REQUEST", accountKey, domain, cycleId, debugCount, pendingItems, 0, 0L, reason);

        if (pendingCats == 0 && pendingItems == 0) {
            debugSyncLog("SYNC_FLUSH_SKIPPED_ALREADY_PERSISTED", accountKey, domain, cycleId, 0, 0, 0, 0L, reason);
            return 0;
        }

        long startedAtMs = SystemClock.elapsedRealtime();
        // A merge rather than a replace, so ranges flushed earlier in the same run stay in the
        // tables.
        repository.mergeDomainData(accountKey, domain, payload.categories, payload.items, DEFAULT_BATCH);
        long elapsedMs = SystemClock.elapsedRealtime() - startedAtMs;

        // LIVE states are cleared only after the merge returns; if it throws, the exception
        // propagates and those categories remain waiting_flush.
        if ("LIVE".equals(domain)) {
            clearLiveCategorySyncStates(accountKey, payload.liveWaitingFlushCategoryIds);
            payload.liveWaitingFlushCategoryIds.clear();
        }

        payload.categories.clear();
        payload.items.clear();
        payload.hadIncrementalFlush = true;
        payload.lastFlushedCategoryExclusive = Math.max(payload.lastFlushedCategoryExclusive,
                lastFlushedCategoryExclusive);
        payload.hasUnflushedTail = false;

        debugSyncLog("SYNC_FLUSH_RESULT", accountKey, domain, cycleId, debugCount, 0, pendingItems, elapsedMs, reason);
        return pendingItems;
    }

    private static String broadcastStateKey(String accountKey, String domain) {
        return accountKey + "|" + domain;
    }

    /**
     * Must be called while holding the state's monitor; removeCallbacks unposts the runnable if it
     * has not started, and clearing the field lets the next partial post a new one.
     */
    private static void cancelPendingBroadcastLocked(BroadcastDispatchState state) {
        if (state.pendingRunnable != null) {
            sBroadcastHandler.removeCallbacks(state.pendingRunnable);
            state.pendingRunnable = null;
        }
    }

    /**
     * Also valid when the current account cannot be resolved, so broadcasts are not lost when no
     * account key is known.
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
     * Keys of up to 8 characters are returned whole; longer ones keep four characters at each end,
     * so "abcdefghij" becomes "abcd...ghij".
     */
    private static String summarizeAccount(String accountKey) {
        if (accountKey.length() <= 8) {
            return accountKey;
        }
        return accountKey.substring(0, 4) + "..." + accountKey.substring(accountKey.length() - 4);
    }

    /**
     * Only MOVIES categories with more than 2000 fetched items take the chunked persistence path;
     * other domains and smaller categories use the pending-payload path.
     */
    private boolean shouldUseOversizedMovieCategoryPath(String domain, int fetchedItems) {
        return "MOVIES".equals(domain) && fetchedItems > 2000;
    }


    /**
     * persistedItems counts mapped items merged before any failure, so on error it reports what
     * was already written; error is the exception message or its simple class name.
     */
    private static final class OversizedCategoryPersistResult {
        boolean success = false;
        int persistedItems = 0;
        String error = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Persiste uma categoria grande em chunks de 2000 itens, após descarregar o payload pendente.
    private OversizedCategoryPersistResult persistOversizedMovieCategory(
            String accountId,
            String domain,
            XtreamCodesService.Category category,
            List<ContentItem> items,
            DomainPayload payload,
            long cycleId) {
        // Writes a single large category straight to the repository in chunks of 2000, instead of
        // keeping all its items in the payload. For 4500 items the chunks are [0,2000),
        // [2000,4000) and [4000,4500): three merges with persisted reaching 2000, 4000 and 4500.
        OversizedCategoryPersistResult result = new OversizedCategoryPersistResult();
        int total = items.size();
        long startedAt = SystemClock.elapsedRealtime();
        MigrationFlags.log("OVERSIZED_CATEGORY_START domain=" + domain
                + " categoryId=" + safeDebugValue(category.id)
                + " totalItems=" + total
                + " chunkIndex=0"
                + " chunkStart=0"
                + " chunkEnd=0"
                + " chunkSize=0"
                + " persisted=0"
                + " elapsedMs=0");
        try {
            // Anything pending is flushed first so older categories and items land before this
            // category's chunks. When called from buildPayloadFromXtream this includes the
            // category row added before the fetch, so the row exists before its items.
            if (!payload.categories.isEmpty() || !payload.items.isEmpty()) {
                debugPayloadLog(
                        "SYNC_FLUSH_TRIGGER",
                        accountId,
                        domain,
                        cycleId,
                        category.id,
                        total,
                        0,
                        payload.items.size(),
                        payload.categories.size(),
                        2000,
                        "oversized_category_prepare"
                );
                int committed = flushPendingPayload(
                        accountId,
                        domain,
                        payload,
                        cycleId,
                        "oversized_category_prepare",
                        payload.nextCategoryIndex);
                payload.hadProgressiveMerges = true;
                // The broadcast carries the total persisted item count read back from the
                // repository, not the size of the flushed batch.
                int visibleCount = repository.domainItemsCount(accountId, domain);
                if (committed > 0) {
                    dispatchSyncBroadcast(accountId, domain, visibleCount, cycleId, false,
                            "oversized_category_prepare");
                }
            }

            int chunkIndex = 0;
            for (int start = 0; start < total; start += 2000) {
                int end = Math.min(total, start + 2000);
                int chunkSize = end - start;
                long chunkStartedAt = SystemClock.elapsedRealtime();
                MigrationFlags.log("OVERSIZED_CATEGORY_CHUNK_START domain=" + domain
                        + " categoryId=" + safeDebugValue(category.id)
                        + " totalItems=" + total
                        + " chunkIndex=" + chunkIndex
                        + " chunkStart=" + start
                        + " chunkEnd=" + end
                        + " chunkSize=" + chunkSize
                        + " persisted=" + result.persistedItems
                        + " elapsedMs=0");

                // Metadata synthesis is off because the category row is already in the payload or
                // persisted; each chunk is mapped from a subList view, so only one chunk of
                // entities exists at a time.
                List<ItemEntity> chunkMapped = new ArrayList<>(chunkSize);
                mapItemsToEntities(accountId, domain, items.subList(start, end), payload,
                        chunkMapped, false);
                repository.mergeDomainData(
                        accountId,
                        domain,
                        chunkIndex == 0 ? new ArrayList<>(payload.categories) : Collections.emptyList(),
                        chunkMapped,
                        500
                );
                result.persistedItems += chunkMapped.size();
                chunkMapped.clear();

                long elapsed = SystemClock.elapsedRealtime() - chunkStartedAt;
                MigrationFlags.log("OVERSIZED_CATEGORY_CHUNK_END domain=" + domain
                        + " categoryId=" + safeDebugValue(category.id)
                        + " totalItems=" + total
                        + " chunkIndex=" + chunkIndex
                        + " chunkStart=" + start
                        + " chunkEnd=" + end
                        + " chunkSize=" + chunkSize
                        + " persisted=" + result.persistedItems
                        + " elapsedMs=" + elapsed);
                chunkIndex++;
            }

            // Marks the payload as progressively merged and empties it, so syncDomain later sees
            // nothing left to flush for this category.
            payload.categories.clear();
            payload.items.clear();
            payload.hasUnflushedTail = false;
            payload.hadIncrementalFlush = true;
            payload.hadProgressiveMerges = true;

            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            result.success = true;
            MigrationFlags.log("OVERSIZED_CATEGORY_COMPLETE domain=" + domain
                    + " categoryId=" + safeDebugValue(category.id)
                    + " totalItems=" + total
                    + " chunkIndex=-1"
                    + " chunkStart=0"
                    + " chunkEnd=" + total
                    + " chunkSize=0"
                    + " persisted=" + result.persistedItems
                    + " elapsedMs=" + elapsed);
            return result;
        } catch (Exception e) {
            result.success = false;
            result.error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            MigrationFlags.log("OVERSIZED_CATEGORY_FAILED domain=" + domain
                    + " categoryId=" + safeDebugValue(category.id)
                    + " totalItems=" + total
                    + " chunkIndex=-1"
                    + " chunkStart=0"
                    + " chunkEnd=" + total
                    + " chunkSize=0"
                    + " persisted=" + result.persistedItems
                    + " elapsedMs=" + elapsed);
            return result;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    public static boolean isSyncingDomain(String domain) {
        // Counts runs of the domain for every account together, since the counters are keyed by
        // domain alone.
        if (domain == null) return false;
        AtomicInteger c = sSyncingDomains.get(domain);
        return c != null && c.get() > 0;
    }

    /**
     * compute runs atomically per key, so two concurrent starts yield 2 and one later finish
     * leaves the domain still marked as syncing.
     */
    private static void markDomainSyncStarted(String domain) {
        sSyncingDomains.compute(domain, (k, counter) -> {
            if (counter == null) {
                return new AtomicInteger(1);
            }
            counter.incrementAndGet();
            return counter;
        });
    }

    // Remove o domínio do mapa quando o contador chega a zero.
    private static void markDomainSyncFinished(String domain) {
        // A domain with no entry is left untouched; returning null from the remapping function
        // removes the entry once the count reaches 0 or below.
        sSyncingDomains.computeIfPresent(domain, (k, counter) -> counter.decrementAndGet() <= 0 ? null : counter);
    }

    /**
     * Unique work name of the startup-min chain; cancelSyncForAccount and the reservation set use
     * the same name.
     */
    private static String startupMinSequenceWorkName(String accountId) {
        return "startup_min_seq_" + accountId;
    }

    /**
     * Unique work name of a single-domain startup-min job, separate from fullSyncWorkName so
     * startup and full jobs of one domain do not replace each other.
     */
    private static String startupMinDomainWorkName(String accountId, String domain) {
        return "startup_min_sync_" + accountId + "_" + domain;
    }

    /**
     * Blocks on the WorkManager future, which is why callers skip it on the main thread. ENQUEUED,
     * RUNNING and BLOCKED count as active; finished states, an empty result and any query error
     * all count as inactive.
     */
    private static boolean isUniqueWorkActive(Context context, String uniqueName) {
        try {
            List<androidx.work.WorkInfo> infos = WorkManager.getInstance(context.getApplicationContext())
                    .getWorkInfosForUniqueWork(uniqueName).get();
            if (infos == null || infos.isEmpty()) {
                return false;
            }
            for (androidx.work.WorkInfo info : infos) {
                if (info == null) {
                    continue;
                }
                androidx.work.WorkInfo.State state = info.getState();
                if (state == androidx.work.WorkInfo.State.ENQUEUED
                        || state == androidx.work.WorkInfo.State.RUNNING
                        || state == androidx.work.WorkInfo.State.BLOCKED) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("CatalogSyncManager", "Erro ao consultar unique work=" + uniqueName, e);
        }
        return false;
    }

    /**
     * With forceReplace it cancels the existing chain, then reserves. Otherwise it refuses when
     * the name is already reserved or, off the main thread, when WorkManager reports the work
     * active; on the main thread only the in-memory reservation is checked.
     */
    private static boolean reserveStartupMinSequence(Context context, String accountId, boolean forceReplace) {
        String uniqueName = startupMinSequenceWorkName(accountId);
        Context appContext = context.getApplicationContext();
        synchronized (sWorkStateLock) {
            if (forceReplace) {
                try {
                    WorkManager.getInstance(appContext).cancelUniqueWork(uniqueName);
                } catch (Exception ignored) {
                }
                sPendingStartupMinSeqWorks.remove(uniqueName);
            } else {
                if (sPendingStartupMinSeqWorks.contains(uniqueName)) {
                    return false;
                }
                if (Looper.myLooper() != Looper.getMainLooper() && isUniqueWorkActive(appContext, uniqueName)) {
                    return false;
                }
            }
            sPendingStartupMinSeqWorks.add(uniqueName);
            return true;
        }
    }

    /**
     * REPLACE always reserves, even while the domain is syncing. Other policies refuse when the
     * domain is syncing for any account, when the name is already reserved, or, off the main
     * thread, when WorkManager reports the work active.
     */
    private static boolean reserveFullSyncWork(Context context, String accountId, String domain,
                                               ExistingWorkPolicy policy) {
        String uniqueName = fullSyncWorkName(domain, accountId);
        synchronized (sWorkStateLock) {
            if (policy == ExistingWorkPolicy.REPLACE) {
                sPendingFullSyncWorks.add(uniqueName);
                return true;
            }
            if (isSyncingDomain(domain) || sPendingFullSyncWorks.contains(uniqueName)) {
                return false;
            }
            if (Looper.myLooper() != Looper.getMainLooper()
                    && isUniqueWorkActive(context.getApplicationContext(), uniqueName)) {
                return false;
            }
            sPendingFullSyncWorks.add(uniqueName);
            return true;
        }
    }

    /**
     * Libera as reservas em memória cujo work único já não está ativo.
     */
    public static void reconcileTrackedWorkState(Context context, String accountId, String[] domains,
                                                 boolean startupMinOnly) {
        // WorkManager is queried synchronously while holding sWorkStateLock, so reservation
        // attempts on other threads wait for these queries to finish.
        Context appContext = context.getApplicationContext();
        synchronized (sWorkStateLock) {
            if (startupMinOnly) {
                String uniqueName = startupMinSequenceWorkName(accountId);
                // In startup-min mode the domains argument is ignored and only the chain
                // reservation is checked.
                if (!isUniqueWorkActive(appContext, uniqueName)) {
                    sPendingStartupMinSeqWorks.remove(uniqueName);
                }
                return;
            }
            for (String domain : domains) {
                if (TextUtils.isEmpty(domain)) continue;
                String uniqueName = fullSyncWorkName(domain, accountId);
                // A reservation is kept while the domain is syncing even if WorkManager has no
                // active work for the name.
                if (!isSyncingDomain(domain) && !isUniqueWorkActive(appContext, uniqueName)) {
                    sPendingFullSyncWorks.remove(uniqueName);
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Persistência Room de categorias carregadas sob demanda
    // ─────────────────────────────────────────────────────────────────────────

    public static void persistOnDemandCategoryItems(Context context, String accountId,
                                                     String domain, String categoryId,
                                                     String categoryName, List<ContentItem> items) {
        // Persists one category fetched on demand into the catalog tables. Blank or digits-only
        // names become "Geral", items without an id get the hexadecimal hash of "title|url", and
        // items lacking a group get the canonical group written back onto the caller's objects.
        // After the merge the category is marked synced; failures are logged and swallowed.
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(domain)
                || TextUtils.isEmpty(categoryId) || items.isEmpty()) return;
        try {
            CatalogRepository repo = CatalogRepository.getInstance(context.getApplicationContext());
            String catName = categoryName != null ? categoryName.trim() : "";
            // For example a name of "123" or "  " becomes "Geral", while "123 Action" is kept
            // because the pattern must match the whole string.
            if (catName.isEmpty() || catName.matches("^\\d+$")) catName = "Geral";
            List<CategoryEntity> catList = new ArrayList<>();
            catList.add(new CategoryEntity(accountId, domain, categoryId, catName, 0));
            List<ItemEntity> mapped = new ArrayList<>(items.size());
            String safeGroup = CategoryGroupParser.toCanonical(categoryId, catName);
            long now = System.currentTimeMillis();
            for (ContentItem item : items) {
                if (item == null) continue;
                // The same title and URL always produce the same fallback id, so saving the same
                // item again yields the same key.
                String itemId = !TextUtils.isEmpty(item.getId()) ? item.getId()
                        : Integer.toHexString((item.getTitle() + "|" + item.getUrl()).hashCode());
                ItemEntity e = new ItemEntity(accountId, domain, itemId);
                e.categoryId = categoryId;
                e.title = item.getTitle();
                e.posterUrl = item.getServerPosterUrl() != null ? item.getServerPosterUrl() : item.getPosterUrl();
                e.backdropUrl = item.getBackdropUrl();
                e.year = item.getYear();
                e.rating = item.getRating();
                e.genre = item.getGenre();
                e.contentType = item.getType();
                e.streamUrl = item.getUrl();
                e.description = item.getDescription();
                e.updatedAt = now;
                e.addedTimestamp = item.getAddedTimestamp();
                // Mutates the caller's ContentItem, so the in-memory list carries the same
                // canonical group that was derived for the stored category.
                if (TextUtils.isEmpty(item.getGroup())) item.setGroup(safeGroup);
                mapped.add(e);
            }
            if (mapped.isEmpty()) return;
            repo.mergeDomainData(accountId, domain, catList, mapped, 500);
            markCategorySynced(domain, categoryId);
            MigrationFlags.log("CATEGORY_ON_DEMAND_ROOM_PERSIST domain=" + domain
                    + " categoryId=" + categoryId
                    + " items=" + mapped.size());
        } catch (Exception e) {
            Log.w("CatalogSyncManager", "persistOnDemandCategoryItems failed: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mapa em memória de categorias sincronizadas por domínio.
    // Chave: domínio remoto (ex: "live", "movie"), Valor: conjunto de categoryIds.
    // ─────────────────────────────────────────────────────────────────────────

    public static void markCategorySynced(String domain, String categoryId) {
        // The domain key is stored exactly as passed; within this class every caller passes the
        // upper-case domain names, so lookups must use the same form.
        if (domain == null || categoryId == null) return;
        sSyncedCategoryIds
                .computeIfAbsent(domain, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(categoryId);
    }

    public static boolean isCategorySyncedByBackground(String domain, String categoryId) {
        if (domain == null || categoryId == null) return false;
        Set<String> ids = sSyncedCategoryIds.get(domain);
        return ids != null && ids.contains(categoryId);
    }

    /**
     * Returns null when no state is recorded, when arguments are blank, or after the state was
     * cleared by a flush or a non-rate-limit failure.
     */
    public static String getLiveCategorySyncState(String accountId, String categoryId) {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId)) return null;
        return sLiveCategorySyncStates.get(buildLiveCategoryStateKey(accountId, categoryId));
    }

    /**
     * "pending" means deferred by a rate limit, "in_progress" that the fetch is running and
     * "waiting_flush" that items are fetched but not yet merged; null or any other value counts as
     * not pending.
     */
    public static boolean isLiveCategorySyncPending(String accountId, String categoryId) {
        String state = getLiveCategorySyncState(accountId, categoryId);
        return "pending".equals(state)
                || "in_progress".equals(state)
                || "waiting_flush".equals(state);
    }

    public static void clearSyncedCategories(String domain) {
        if (domain != null) sSyncedCategoryIds.remove(domain);
    }

    private static String buildLiveCategoryStateKey(String accountId, String categoryId) {
        return accountId + "|" + categoryId;
    }

    /**
     * Blank arguments are ignored so the map never gains keys such as "|7" or null states.
     */
    private static void setLiveCategorySyncState(String accountId, String categoryId, String state) {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(state)) {
            return;
        }
        sLiveCategorySyncStates.put(buildLiveCategoryStateKey(accountId, categoryId), state);
    }

    private static void clearLiveCategorySyncState(String accountId, String categoryId) {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId)) return;
        sLiveCategorySyncStates.remove(buildLiveCategoryStateKey(accountId, categoryId));
    }

    /**
     * The prefix includes the separator, so clearing "acc1" removes "acc1|7" but leaves "acc10|7".
     * Iteration runs over a copy of the key set, giving a fixed list to remove from.
     */
    private static void clearLiveCategorySyncStatesForAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) return;
        String prefix = accountId + "|";
        for (String key : new ArrayList<>(sLiveCategorySyncStates.keySet())) {
            if (key != null && key.startsWith(prefix)) {
                sLiveCategorySyncStates.remove(key);
            }
        }
    }

    /**
     * Used after a flush with the ids collected for the flushed range; null or empty lists do
     * nothing.
     */
    private static void clearLiveCategorySyncStates(String accountId, List<String> categoryIds) {
        if (TextUtils.isEmpty(accountId) || categoryIds == null || categoryIds.isEmpty()) return;
        for (String categoryId : categoryIds) {
            clearLiveCategorySyncState(accountId, categoryId);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    public static void setActiveDomain(String domain) {
        // Memory only; after a process restart restoreActiveDomainFromPrefs loads whatever the
        // Context overload last saved.
        sActiveDomain = domain;
        MigrationFlags.log("PRIORITY_ACTIVE_DOMAIN domain=" + domain);
    }

    /**
     * Variante com Context que também persiste o domínio ativo em SharedPreferences.
     */
    public static void setActiveDomain(String domain, Context context) {
        // Sets the in-memory value first, then saves it asynchronously with apply; a failing
        // preference write is ignored and the in-memory value still applies.
        sActiveDomain = domain;
        if (context != null) {
            try {
                context.getApplicationContext()
                        .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("last_active_domain", domain)
                        .apply();
            } catch (Exception ignored) {}
        }
        MigrationFlags.log("PRIORITY_ACTIVE_DOMAIN domain=" + domain + " persisted=true");
    }

    public static boolean requestForegroundSyncIfNeeded(Context context, String accountId, String domain) {
        // Defaults to no on-demand priority and the source label "foreground".
        return requestForegroundSyncIfNeeded(context, accountId, domain, false, "foreground");
    }

    public static boolean requestForegroundSyncIfNeeded(Context context,
                                                        String accountId,
                                                        String domain,
                                                        boolean onDemandPriorityActive,
                                                        String source) {
        Context appContext = context.getApplicationContext();
        // On the main thread the request is handed to sForegroundSyncExecutor and false is
        // returned at once, so a main-thread caller never learns whether the background attempt
        // enqueued a sync. The re-entered call runs off the main thread and takes the other
        // branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain
                    + " source=" + source
                    + " reason=main_thread_handoff");
            sForegroundSyncExecutor.execute(() -> requestForegroundSyncIfNeeded(
                    appContext,
                    accountId,
                    domain,
                    onDemandPriorityActive,
                    source
            ));
            return false;
        }
        return requestForegroundSyncIfNeededInternal(
                appContext,
                accountId,
                domain,
                onDemandPriorityActive,
                source
        );
    }


    // ── Priority Domain Sync ──


    /**
     * Accoda il full sync del dominio attivo se e' gia' usabile e non e' completo,
     * in sync, gia' in coda o bloccato dalla priorita' on-demand.
     */
    private static boolean requestForegroundSyncIfNeededInternal(Context appContext, String accountKey,
            String domain, boolean onDemandPriorityActive, String source) {
        // Enqueues a full sync for the active domain when it is already usable but not fully
        // synced. Usable means the done marker is set, or the structure is ready and either the
        // baseline reaches the page-ready threshold or at least one category is page-ready. The
        // gates then run in order: stale domain, global rate limit, done, not usable, on-demand
        // priority, already syncing, already pending, and finally the reservation in
        // enqueueDomainSync.
        CatalogRepository repo = CatalogRepository.getInstance(appContext);
        XtreamDataManager dataManager = XtreamDataManager.getInstance(appContext);
        XtreamCodesService codesService = dataManager != null ? dataManager.getXtreamService() : null;
        SyncStateEntity syncState = repo.getSyncState(accountKey, domain);
        boolean fullRealDone = readProgressDone(appContext, accountKey, domain);
        boolean structureReady = repo.isStructureReady(accountKey, domain);
        int pageReadyThreshold = repo.pageReadyThresholdForDomain(domain);
        boolean baselineReady = structureReady
                && repo.hasBaselineAtLeast(accountKey, domain, pageReadyThreshold);
        int pageReadyCategories = structureReady ? repo.countCategoryPageReady(accountKey, domain) : 0;
        // For example: structure ready, baseline below the threshold, 2 page-ready categories
        // gives usable=true with reason page_ready_category; with no structure the result is false
        // regardless of counts.
        boolean usable = fullRealDone || (structureReady && (baselineReady || pageReadyCategories > 0));
        String usableReason;
        if (fullRealDone) {
            usableReason = "full_real_done";
        } else if (!structureReady) {
            usableReason = "structure_missing";
        } else if (baselineReady) {
            usableReason = "baseline_threshold_ready";
        } else if (pageReadyCategories > 0) {
            usableReason = "page_ready_category";
        } else {
            usableReason = "seed_not_ready";
        }
        boolean syncing = isSyncingDomain(domain);
        boolean pending = isFullSyncPending(appContext, accountKey, domain);
        MigrationFlags.log("DOMAIN_FULL_REAL domain=" + domain + " result=" + fullRealDone + " source=done_marker");
        MigrationFlags.log("DOMAIN_USABLE domain=" + domain + " result=" + usable + " reason=" + usableReason);
        // A request queued on the executor can arrive after the user switched domain; only the
        // domain active right now may start a full sync here.
        if (!domain.equals(sActiveDomain)) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain + " source=" + source
                    + " reason=stale_request active=" + sActiveDomain);
            return false;
        }
        // Under the global rate limit nothing is enqueued; a resume marker is recorded in the
        // service so the domain can be picked up when the limit lifts.
        if (codesService != null && codesService.shouldDeferGlobalCatalogRequests()) {
            scheduleRateLimitResumeIfNeeded(appContext, accountKey, domain, source, "foreground_guard");
            MigrationFlags.log("SYNC_DEFERRED_RATE_LIMIT account=" + accountKey
                    + " domain=" + domain
                    + " source=" + source
                    + " reason=foreground_guard");
            return false;
        }
        // Logged only; the individual checks below decide, each logging its own reason.
        boolean shouldEnqueue = usable && !fullRealDone && !syncing && !pending && !onDemandPriorityActive;
        MigrationFlags.log(new StringBuilder("PRIORITY_FOREGROUND_CHECK domain=").append(domain)
                .append(" fullRealDone=").append(fullRealDone)
                .append(" usable=").append(usable)
                .append(" usableReason=").append(usableReason)
                .append(" state=").append(syncState != null ? syncState.status : "null")
                .append(" progress=").append(syncState != null ? syncState.progress : -1)
                .append(" syncing=").append(syncing)
                .append(" pending=").append(pending)
                .append(" onDemandPriority=").append(onDemandPriorityActive)
                .append(" shouldEnqueue=").append(shouldEnqueue)
                .toString());
        MigrationFlags.log("FULL_SYNC_ELIGIBLE domain=" + domain + " source=" + source + " result=" + shouldEnqueue);
        if (fullRealDone) {
            MigrationFlags.log("FULL_SYNC_SKIPPED_ALREADY_DONE domain=" + domain + " source=" + source);
            return false;
        }
        if (!usable) {
            MigrationFlags.log("FULL_SYNC_SKIPPED_NOT_USABLE domain=" + domain + " source=" + source
                    + " reason=" + usableReason);
            return false;
        }
        if (onDemandPriorityActive) {
            MigrationFlags.log("FULL_SYNC_SKIPPED_ON_DEMAND_PRIORITY domain=" + domain + " source=" + source);
            return false;
        }
        if (syncing) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain + " source=" + source + " reason=already_syncing");
            return false;
        }
        if (pending) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain + " source=" + source + " reason=already_enqueued");
            return false;
        }
        // Uses KEEP and full resumable mode; a false result means the reservation lost a race, and
        // the reason is re-derived for the log.
        if (!enqueueDomainSync(appContext, accountKey, false, domain, ExistingWorkPolicy.KEEP, false, true)) {
            boolean syncingNow = isSyncingDomain(domain);
            boolean pendingNow = isFullSyncPending(appContext, accountKey, domain);
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain
                    + " source=" + source
                    + " reason=" + (syncingNow ? "already_syncing" : pendingNow ? "already_enqueued" : "enqueue_guard"));
            return false;
        }
        MigrationFlags.log("PRIORITY_FOREGROUND_ENQUEUE domain=" + domain
                + " account=" + accountKey
                + " source=" + source);
        MigrationFlags.log("FULL_SYNC_ENQUEUED domain=" + domain
                + " source=" + source
                + " work=" + fullSyncWorkName(domain, accountKey));
        return true;
    }

    /**
     * The in-memory reservation answers first; on the main thread WorkManager is not queried, so
     * work enqueued elsewhere without a reservation reads as not pending there.
     */
    private static boolean isFullSyncPending(Context context, String accountKey, String domain) {
        String workName = fullSyncWorkName(domain, accountKey);
        if (sPendingFullSyncWorks.contains(workName)) {
            return true;
        }
        // Sul main thread non si interroga WorkManager.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        return isUniqueWorkActive(context.getApplicationContext(), workName);
    }

    public static void restoreActiveDomainFromPrefs(Context context) {
        // Keeps any domain already set in this process; only a cold start with nothing set takes
        // the saved value.
        if (sActiveDomain != null) {
            return;
        }
        try {
            String saved = context.getApplicationContext()
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .getString("last_active_domain", null);
            if (saved != null) {
                sActiveDomain = saved;
                MigrationFlags.log("PRIORITY_RESTORED domain=" + saved);
            }
        } catch (Exception ignored) {
            // Best-effort.
        }
    }

    /**
     * Minimum item count syncDomain requires for a non-forced, incomplete payload to be trusted:
     * LIVE 50, SERIES 80, anything else 120. For example 100 MOVIES items with fetchCompleted
     * false fail the check.
     */
    private static int minThresholdForDomain(String domain) {
        if ("LIVE".equals(domain)) {
            return 50;
        }
        if ("SERIES".equals(domain)) {
            return 80;
        }
        return 120;
    }

    /**
     * Sposta il dominio attivo in testa all'elenco, lasciando gli altri nell'ordine originale.
     */
    public static String[] reorderDomainsForPriority(String[] domains) {
        // Moves the active domain to the front and keeps the others in their order: with SERIES
        // active, [MOVIES, SERIES, LIVE] becomes [SERIES, MOVIES, LIVE]. When nothing changes, the
        // argument itself is returned.
        String active = sActiveDomain;
        if (active == null || domains == null || domains.length <= 1) {
            return domains;
        }

        int activeIdx = -1;
        for (int i = 0; i < domains.length; i++) {
            if (active.equals(domains[i])) {
                activeIdx = i;
                break;
            }
        }
        if (activeIdx <= 0) { // not present or already first
            return domains;
        }

        // Move active to front
        String[] reordered = new String[domains.length];
        reordered[0] = domains[activeIdx];
        int out = 1;
        for (int i = 0; i < domains.length; i++) {
            if (i != activeIdx) {
                reordered[out++] = domains[i];
            }
        }
        MigrationFlags.log("PRIORITY_REORDER active=" + active
                + " order=" + java.util.Arrays.toString(reordered));
        return reordered;
    }

    public CatalogSyncManager(Context context) {
        // Keeps the application context and the repository singleton; all coordination state is
        // static, so instances are cheap and interchangeable.
        this.context = context.getApplicationContext();
        this.repository = CatalogRepository.getInstance(this.context);
    }

    public static void enqueueSync(Context context, String accountKey, boolean force, String[] domains,
            ExistingWorkPolicy policy) {
        // One unique work named "catalog_sync_" plus the account carries all given domains; it
        // needs a connected network and retries with exponential backoff from 30 s. It does not
        // touch the in-memory reservations.
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

        Data workData = new Data.Builder()
                .putString("accountKey", accountKey)
                .putStringArray("domains", domains)
                .putBoolean("force", force)
                .putBoolean("startupMinOnly", false)
                .putBoolean("resumable", true)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CatalogSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(workData)
                .build();

        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("catalog_sync_" + accountKey, policy, request);
    }

    /**
     * Incrementa la generazione contenuti locali dell'account.
     */
    public static long beginCatalogWipe(String accountKey) {
        // Raises and returns the account's wipe generation; any sync that captured the previous
        // value aborts at its next check. A blank key returns 0 and nothing is stored.
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        long generation = sWipeGenerationByAccount
                .computeIfAbsent(accountKey, ignored -> new AtomicLong(0L))
                .incrementAndGet();
        MigrationFlags.log("CATALOG_WIPE_GEN_BUMP account=" + shortAccount(accountKey)
                + " gen=" + generation);
        return generation;
    }

    public static long getWipeGeneration(String accountKey) {
        // 0 for accounts never wiped, which is also what a sync captures before the first wipe.
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        AtomicLong counter = sWipeGenerationByAccount.get(accountKey);
        return counter != null ? counter.get() : 0L;
    }

    /**
     * True solo se la generazione di wipe catturata e' ancora quella attuale.
     */
    public static boolean isWipeGenerationCurrent(String accountKey, long capturedGeneration) {
        // Both sides are 0 for a blank or never-wiped account, so such a capture always counts as
        // current.
        return capturedGeneration == getWipeGeneration(accountKey);
    }

    /**
     * Resetta il tracker di progresso per dominio dell'account.
     */
    public static void resetFullSyncProgress(Context context, String accountKey) {
        // Removes all seven progress fields of every domain, so done flags read false, indexes
        // restart at 0 and requestForegroundSyncIfNeeded treats every domain as not fully synced.
        if (context == null || TextUtils.isEmpty(accountKey)) return;
        android.content.SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        String[] domains = new String[] { "LIVE",
                "MOVIES",
                "SERIES" };
        String[] suffixes = new String[] { "idx", "total", "done", "retry", "stuck", "error", "ts" };
        for (String d : domains) {
            for (String s : suffixes) {
                editor.remove(progressKey(accountKey, d, s));
            }
        }
        editor.apply();
        MigrationFlags.log("FULLSYNC_PROGRESS_RESET account=" + shortAccount(accountKey));
    }

    /**
     * Unlike summarizeAccount, this keeps only the first 8 characters; shorter keys are returned
     * whole and null becomes an empty string.
     */
    private static String shortAccount(String accountKey) {
        if (accountKey == null || accountKey.length() < 8) {
            return accountKey == null ? "" : accountKey;
        }
        return accountKey.substring(0, 8);
    }

    /**
     * Cancella ogni sync in corso o schedulato per un account.
     */
    public static void cancelSyncForAccount(Context context, String accountKey, String reason) {
        // Cancels every unique work name this class builds for the account, then drops the
        // reservations so later enqueues are not refused, clears the synced-category sets of all
        // three domains and discards the account's broadcast states. Counters in sSyncingDomains
        // are left for the running syncDomain's finally block to decrement.
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        String safeReason = TextUtils.isEmpty(reason) ? "account_scope_switch" : reason;
        try {
            // Cancella work unique del full sync per quell'account
            workManager.cancelUniqueWork("catalog_sync_" + accountKey);
            workManager.cancelUniqueWork("fullsync_seq_" + accountKey);
            workManager.cancelUniqueWork(startupMinSequenceWorkName(accountKey));
            workManager.cancelUniqueWork(startupMinDomainWorkName(accountKey, "MOVIES"));
            workManager.cancelUniqueWork(startupMinDomainWorkName(accountKey, "SERIES"));
            workManager.cancelUniqueWork(startupMinDomainWorkName(accountKey, "LIVE"));
            // SYNC PER DOMINIO — cancella anche le work per-domain.
            workManager.cancelUniqueWork(fullSyncWorkName("MOVIES", accountKey));
            workManager.cancelUniqueWork(fullSyncWorkName("SERIES", accountKey));
            workManager.cancelUniqueWork(fullSyncWorkName("LIVE", accountKey));
        } catch (Exception e) {
            // Best-effort.
            android.util.Log.w("CatalogSyncManager",
                    "Erro ao cancelar WorkManager da conta " + accountKey, e);
        }
        // Cleared under the lock so a concurrent reserve cannot see a half-cleared set.
        synchronized (sWorkStateLock) {
            sPendingStartupMinSeqWorks.remove(startupMinSequenceWorkName(accountKey));
            sPendingFullSyncWorks.remove(fullSyncWorkName("MOVIES", accountKey));
            sPendingFullSyncWorks.remove(fullSyncWorkName("SERIES", accountKey));
            sPendingFullSyncWorks.remove(fullSyncWorkName("LIVE", accountKey));
        }
        // Pulisce le categorie sincronizzate di tutti i domini.
        clearSyncedCategories("MOVIES");
        clearSyncedCategories("SERIES");
        clearSyncedCategories("LIVE");
        // SYNC PER DOMINIO — cancella i broadcast pending per-domain per l'account uscente.
        for (String d : PRIORITY_CONTROLLED_DOMAINS) {
            String stateKey = broadcastStateKey(accountKey, d);
            // Removing the state first means a runnable that later looks it up finds nothing; one
            // already holding a reference sees cycleId 0 after the reset and drops its send.
            BroadcastDispatchState state = sBroadcastStates.remove(stateKey);
            if (state != null) {
                synchronized (state) {
                    cancelPendingBroadcastLocked(state);
                    state.cycleId = 0L;
                    state.firstPartialSent = false;
                    state.lastPartialSentAtMs = 0L;
                    state.pendingItemsCount = 0;
                    state.pendingReason = null;
                }
            }
        }
        MigrationFlags.log("ACCOUNT_SCOPE_WORK_CANCELLED account=" + accountKey
                + " reason=" + safeReason);
    }

    /**
     * Enqueue sync parallelo, un work indipendente per dominio.
     */
    public static void enqueueChainedFullSync(Context context, String accountKey,
            boolean force, String[] domains, ExistingWorkPolicy policy) {
        // Despite its name, this creates one independent unique work per domain, so the domains
        // can run in parallel. It bypasses reserveFullSyncWork, so the in-memory reservations are
        // not set; off the main thread isFullSyncPending still sees the work through WorkManager.
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

        for (String domain : domains) {
            Data workData = new Data.Builder()
                    .putString("accountKey", accountKey)
                    .putStringArray("domains", new String[] { domain })
                    .putBoolean("force", force)
                    .putBoolean("startupMinOnly", false)
                    .putBoolean("resumable", true)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CatalogSyncWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setInputData(workData)
                    .build();

            // The name comes from fullSyncWorkName, so dedup, pending checks and cancellation see
            // the same per-domain work.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(fullSyncWorkName(domain, accountKey), policy, request);
        }
        MigrationFlags.log("FULLSYNC_PARALLEL_ENQUEUED account=" + accountKey
                + " domains=" + java.util.Arrays.toString(domains));
    }

    /**
     * Enqueue sync per UN SINGOLO dominio, con un work unique name per dominio.
     */
    public static boolean enqueueDomainSync(Context context,
            String accountKey, boolean force, String domain, ExistingWorkPolicy policy) {
        // Full resumable sync, never startup-min.
        return enqueueDomainSync(context, accountKey, force, domain, policy, false, true);
    }

    public static boolean enqueueDomainSync(Context context,
            String accountKey, boolean force, String domain, ExistingWorkPolicy policy,
            boolean startupMinOnly, boolean resumable) {
        // Startup-min jobs use their own work name and no in-memory reservation; they are
        // deduplicated only off the main thread and only when the policy is not REPLACE. Full jobs
        // go through reserveFullSyncWork. True means a request was handed to WorkManager, whose
        // KEEP policy can still ignore it if the work exists.
        Context appContext = context.getApplicationContext();
        boolean minOnly = startupMinOnly;
        String workName = minOnly
                ? startupMinDomainWorkName(accountKey, domain)
                : fullSyncWorkName(domain, accountKey);
        MigrationFlags.log("SYNC_ENQUEUE_REQUEST account=" + accountKey
                + " domain=" + domain
                + " work=" + workName
                + " policy=" + policy
                + " startupMinOnly=" + minOnly
                + " resumable=" + resumable);
        if (minOnly) {
            if (policy != ExistingWorkPolicy.REPLACE
                    && Looper.myLooper() != Looper.getMainLooper()
                    && isUniqueWorkActive(appContext, workName)) {
                // Counts the refusal in the service's dedupe statistics.
                com.dalnero.fusion.utils.XtreamCodesService.recordWorkerDeduped();
                MigrationFlags.log("SYNC_ENQUEUE_DEDUPED account=" + accountKey
                        + " domain=" + domain
                        + " work=" + workName
                        + " reason=unique_work_active");
                return false;
            }
        } else {
            if (!reserveFullSyncWork(appContext, accountKey, domain, policy)) {
                com.dalnero.fusion.utils.XtreamCodesService.recordWorkerDeduped();
                MigrationFlags.log("SYNC_ENQUEUE_DEDUPED account=" + accountKey
                        + " domain=" + domain
                        + " work=" + workName
                        + " reason=reserve_fullsync_work");
                return false;
            }
        }
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();
        Data workData = new Data.Builder()
                .putString("accountKey", accountKey)
                .putStringArray("domains", new String[] { domain })
                .putBoolean("force", force)
                .putBoolean("startupMinOnly", minOnly)
                .putBoolean("resumable", resumable)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CatalogSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(workData)
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(workName, policy, request);
        return true;
    }

    /**
     * Only records a resume marker in the service for the domain; no work is enqueued here. The
     * result is true only for the call that set the marker.
     */
    public static boolean scheduleRateLimitResumeIfNeeded(Context context, String accountKey,
            String domain, String source, String reason) {
        com.dalnero.fusion.utils.XtreamDataManager dataManager =
                com.dalnero.fusion.utils.XtreamDataManager.getInstance(
                        context.getApplicationContext());
        com.dalnero.fusion.utils.XtreamCodesService codesService =
                dataManager != null ? dataManager.getXtreamService() : null;
        if (codesService == null) {
            return false;
        }
        boolean scheduled = codesService.markCatalogResumeScheduled(domain);
        MigrationFlags.log((scheduled ? "SYNC_RESUME_SCHEDULED" : "SYNC_RESUME_ALREADY_SCHEDULED")
                + " account=" + accountKey
                + " domain=" + domain
                + " source=" + source
                + " reason=" + safeDebugValue(reason));
        return scheduled;
    }


    /**
     * Runs on sForegroundSyncExecutor so the blocking repository and WorkManager calls in the
     * resume stay off the caller's thread.
     */
    public static void onCatalogGlobalRateLimitReleased(Context context, String accountKey, String serverScope, String reason) {
        if (TextUtils.isEmpty(accountKey)) return;
        Context appContext = context.getApplicationContext();
        sForegroundSyncExecutor.execute(() -> {
            MigrationFlags.log("RATE_LIMIT_RESUME_THREAD thread=" + Thread.currentThread().getName()
                    + " isMainThread=" + (Looper.myLooper() == Looper.getMainLooper())
                    + " account=" + accountKey
                    + " serverScope=" + safeDebugValue(serverScope)
                    + " reason=" + safeDebugValue(reason));
            CatalogSyncManager cm = new CatalogSyncManager(appContext);
            cm.resumeOneDomainAfterRateLimit(accountKey, reason, serverScope);
        });
    }

    /**
     * Logs only; the sync itself was already enqueued by resumeOneDomainAfterRateLimit.
     */
    public static void onCatalogReleaseProbeSucceeded(Context context, String accountKey, String domain, String action) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) return;
        MigrationFlags.log("SYNC_RESUMED_AFTER_RATE_LIMIT account=" + accountKey
                + " domain=" + domain
                + " action=" + safeDebugValue(action)
                + " source=probe_success");
    }

    public boolean syncNow(String accountKey, String[] domains, boolean forceFull) {
        // Full, resumable sync of the given domains.
        return syncNow(accountKey, domains, forceFull, false, true);
    }

    public static void enqueueSequentialFullSync(Context context, String accountKey, boolean forceFull) {
        if (TextUtils.isEmpty(accountKey)) return;

        // Refuses when any domain is syncing for any account, since the counters are not per
        // account.
        if (isSyncingDomain("MOVIES") || isSyncingDomain("SERIES") || isSyncingDomain("LIVE")) {
            MigrationFlags.log("FULLSYNC_SEQ_SKIP reason=already_syncing");
            return;
        }

        Context appContext = context.getApplicationContext();
        WorkManager wm = WorkManager.getInstance(appContext);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Forcing replaces an existing chain; otherwise KEEP leaves a running or queued chain in
        // place.
        ExistingWorkPolicy policy = forceFull
                ? ExistingWorkPolicy.REPLACE
                : ExistingWorkPolicy.KEEP;

        String workName = "fullsync_seq_" + accountKey;

        String[] sequentialOrder = new String[]{"MOVIES", "SERIES", "LIVE"};

        OneTimeWorkRequest moviesReq = null;
        OneTimeWorkRequest seriesReq = null;
        OneTimeWorkRequest liveReq = null;

        // The first built request fills the movies slot, the second the series slot and the third
        // the live slot, so the chain order is the order of sequentialOrder; the slot names do not
        // force a domain.
        for (int i = 0; i < 3; i++) {
            String[] domain = new String[]{ sequentialOrder[i] };
            Data data = new Data.Builder()
                    .putString("accountKey", accountKey)
                    .putStringArray("domains", domain)
                    .putBoolean("force", forceFull)
                    .putBoolean("startupMinOnly", false)
                    .putBoolean("resumable", true)
                    .build();

            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CatalogSyncWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build();

            if (moviesReq == null) {
                moviesReq = req;
            } else if (seriesReq == null) {
                seriesReq = req;
            } else {
                liveReq = req;
            }
        }

        if (moviesReq != null && seriesReq != null && liveReq != null) {
            // Each request starts only after the previous one succeeds; under WorkManager chain
            // rules a failed link also fails the links after it.
            wm.beginUniqueWork(workName, policy, moviesReq)
                    .then(seriesReq)
                    .then(liveReq)
                    .enqueue();
            MigrationFlags.log("FULLSYNC_SEQ_ENQUEUED account=" + accountKey + " order=MOVIES,SERIES,LIVE");
        }
    }

    public static void enqueueSequentialStartupMinSync(Context context, String accountKey, boolean force) {
        if (TextUtils.isEmpty(accountKey)) return;

        Context appContext = context.getApplicationContext();
        // The reservation is taken before building anything; with force it cancels the existing
        // chain first.
        if (!reserveStartupMinSequence(appContext, accountKey, force)) {
            MigrationFlags.log("STARTUP_MIN_SEQ_SKIP account=" + accountKey + " reason=already_enqueued_or_running");
            return;
        }
        WorkManager wm = WorkManager.getInstance(appContext);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        ExistingWorkPolicy policy = force
                ? ExistingWorkPolicy.REPLACE
                : ExistingWorkPolicy.KEEP;

        String workName = startupMinSequenceWorkName(accountKey);
        String[] sequentialOrder = new String[]{"MOVIES", "SERIES", "LIVE"};
        try {
            CatalogRepository repo = CatalogRepository.getInstance(appContext);
            boolean moviesFull = repo != null && repo.countCategoryPageReady(accountKey, "MOVIES") > 0 || (repo != null && repo.domainItemsCount(accountKey, "MOVIES") > 0);
            boolean seriesFull = repo != null && repo.countCategoryPageReady(accountKey, "SERIES") > 0 || (repo != null && repo.domainItemsCount(accountKey, "SERIES") > 0);
            // Movies already have data but series don't: start with series.
            if (moviesFull && !seriesFull) {
                sequentialOrder = new String[]{"SERIES", "LIVE", "MOVIES"};
                setActiveDomain("SERIES", appContext);
            }
        } catch (Exception ignored) {}

        OneTimeWorkRequest moviesReq = null;
        OneTimeWorkRequest seriesReq = null;
        OneTimeWorkRequest liveReq = null;

        for (int i = 0; i < 3; i++) {
            String[] domain = new String[]{ sequentialOrder[i] };
            Data data = new Data.Builder()
                    .putString("accountKey", accountKey)
                    .putStringArray("domains", domain)
                    .putBoolean("force", force)
                    .putBoolean("startupMinOnly", true)
                    .putBoolean("resumable", true)
                    .build();

            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CatalogSyncWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build();

            if (moviesReq == null) {
                moviesReq = req;
            } else if (seriesReq == null) {
                seriesReq = req;
            } else {
                liveReq = req;
            }
        }

        if (moviesReq != null && seriesReq != null && liveReq != null) {
            wm.beginUniqueWork(workName, policy, moviesReq)
                    .then(seriesReq)
                    .then(liveReq)
                    .enqueue();
            MigrationFlags.log("STARTUP_MIN_SEQ_ENQUEUED account=" + accountKey + " order=" + Arrays.toString(sequentialOrder) + " force=" + force);
        } else {
            // The reservation is released only when the chain was not built, so a failed build
            // does not block the next attempt.
            synchronized (sWorkStateLock) {
                sPendingStartupMinSeqWorks.remove(workName);
            }
        }
    }

    public static void enqueueForcedStartupMinDomain(Context context, String accountKey, String domain) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) return;
        // Sets the domain active and persists it before enqueueing, so the forced startup job is
        // the one foreground priority favours.
        setActiveDomain(domain, context);
        // REPLACE with force and startup-min on; REPLACE skips the active-work dedupe.
        boolean enqueued = enqueueDomainSync(
                context,
                accountKey,
                true,
                domain,
                ExistingWorkPolicy.REPLACE,
                true,
                true);
        MigrationFlags.log("STARTUP_MIN_DOMAIN_FORCED account=" + accountKey + " domain=" + domain + " enqueued=" + enqueued);
    }

    public boolean syncNow(String accountKey, String[] domains, boolean forceFull,
                           boolean startupMinOnly, boolean resumable) {
        // Blank accounts and empty domain arrays return false without touching state.
        if (TextUtils.isEmpty(accountKey) || domains == null || domains.length == 0) {
            return false;
        }
        DebugFallbackController.logFlagState(context, "CatalogSyncManager.syncNow");
        long syncStartedMs = System.currentTimeMillis();
        MigrationFlags.log("SYNC_RUN_START account=" + accountKey
                + " domains=" + domains.length
                + " force=" + forceFull
                + " startupMinOnly=" + startupMinOnly
                + " resumable=" + resumable);

        // With several startup-min domains, the first failure skips the rest: for [MOVIES, SERIES,
        // LIVE], if MOVIES returns false, syncDomain is never called for SERIES or LIVE.
        // Exceptions here only mark the result false and write no ERROR state.
        if (startupMinOnly && domains.length > 1) {
            boolean allOk = true;
            for (String domain : domains) {
                try {
                    if (!allOk || !syncDomain(accountKey, domain, forceFull, true, resumable)) {
                        allOk = false;
                    }
                } catch (Exception e) {
                    allOk = false;
                }
            }
            MigrationFlags.log("SYNC_RUN_END account=" + accountKey
                    + " allOk=" + allOk
                    + " parallelStartupMin=false"
                    + " elapsedMs=" + (System.currentTimeMillis() - syncStartedMs));
            return allOk;
        }

        // The normal path syncs every domain even after a failure; an exception records an ERROR
        // sync state for that domain and the loop continues.
        boolean allOk = true;
        for (String domain : domains) {
            try {
                boolean ok = syncDomain(accountKey, domain, forceFull, startupMinOnly, resumable);
                allOk = allOk && ok;
            } catch (Exception e) {
                repository.setSyncState(accountKey, domain, "ERROR", 0, 0L, e.getMessage());
                Log.e("CatalogSyncManager", "syncDomain falhou domain=" + domain, e);
                allOk = false;
            }
        }
        MigrationFlags.log("SYNC_RUN_END account=" + accountKey
                + " allOk=" + allOk
                + " elapsedMs=" + (System.currentTimeMillis() - syncStartedMs));

        // Readiness flags use the stored done markers of all three domains, not just the ones
        // synced in this call: all three set marks the full catalog ready; otherwise MOVIES and
        // SERIES both set marks the VOD catalog ready.
        if (allOk && !startupMinOnly) {
            try {
                String[] required = new String[]{"MOVIES", "SERIES", "LIVE"};
                boolean all3Synced = true;
                for (String r : required) {
                    if (!isDomainFullReal(accountKey, r)) {
                        all3Synced = false;
                        break;
                    }
                }
                if (all3Synced) {
                    XtreamDataManager dm = XtreamDataManager.getInstance(context);
                    if (dm != null && !dm.isFullCatalogReady()) {
                        dm.markFullCatalogReady();
                        MigrationFlags.log("FULL_CATALOG_READY_SET account=" + accountKey +
                                " source=CatalogSyncManager_all_domains_ok");
                    }
                } else {
                    try {
                        String[] vodCheck = new String[]{"MOVIES", "SERIES"};
                        boolean vodOk = true;
                        for (String r : vodCheck) {
                            if (!isDomainFullReal(accountKey, r)) {
                                vodOk = false;
                                break;
                            }
                        }
                        if (vodOk) {
                            XtreamDataManager dm = XtreamDataManager.getInstance(context);
                            if (dm != null && !dm.isVodCatalogReady()) {
                                dm.markVodCatalogReady();
                                MigrationFlags.log("VOD_CATALOG_READY_SET account=" + accountKey +
                                        " source=CatalogSyncManager_movies_series_ok");
                            }
                        }
                    } catch (Exception e) {
                        Log.w("CatalogSyncManager", "Erro ao verificar vodCatalogReady", e);
                    }
                    MigrationFlags.log("FULL_CATALOG_READY_SKIP account=" + accountKey +
                            " reason=not_all_domains_synced");
                }
            } catch (Exception e) {
                Log.w("CatalogSyncManager", "Erro ao verificar fullCatalogReady após sync", e);
            }
        }
        return allOk;
    }

    private boolean shouldPauseForHigherPriority(String accountKey, String domain) {
        // True whenever currentPriorityPauseReason returns any non-empty reason.
        return !TextUtils.isEmpty(currentPriorityPauseReason(accountKey, domain));
    }

    /**
     * Decides whether the domain must yield, in order: an active interactive gate (its owner), the
     * global rate limit, an active domain that differs from this one and is not fully synced (its
     * name), and another domain currently syncing (an in-flight reason). For example, syncing
     * MOVIES while LIVE is active and not done yields "LIVE".
     */
    private String currentPriorityPauseReason(String accountKey, String domain) {
        if (hasActiveInteractiveCatalogGate(accountKey)) {
            String owner = sInteractiveCatalogOwnerByAccount.get(accountKey);
            return TextUtils.isEmpty(owner) ? "OUTRO_INTERACTIVE" : owner;
        }

        XtreamDataManager dataManager = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService xtreamService = dataManager != null ? dataManager.getXtreamService() : null;
        if (xtreamService != null && xtreamService.shouldDeferGlobalCatalogRequests()) {
            return "xtream_catalog_global_rate_limit";
        }

        String activeDomain = sActiveDomain;
        if (!TextUtils.isEmpty(activeDomain) && !activeDomain.equals(domain)) {
            if (doesDomainNeedPriorityData(accountKey, activeDomain)) {
                return activeDomain;
            }
            // The active domain is fully synced here, so only another running domain can still
            // pause this one.
            String otherDomain = findOtherSyncingDomain(domain);
            if (!TextUtils.isEmpty(otherDomain)) {
                return "catalog_heavy_inflight_" + otherDomain;
            }
            return null;
        }
        String otherDomain = findOtherSyncingDomain(domain);
        if (!TextUtils.isEmpty(otherDomain)) {
            return "catalog_heavy_inflight_" + otherDomain;
        }
        return null;
    }

    /**
     * First other domain, in fixed order, with a running sync for any account; the asking domain
     * is excluded so its own run does not count.
     */
    private String findOtherSyncingDomain(String domain) {
        for (String d : PRIORITY_CONTROLLED_DOMAINS) {
            if (!TextUtils.isEmpty(d) && !TextUtils.equals(d, domain) && isSyncingDomain(d)) {
                return d;
            }
        }
        return null;
    }

    /**
     * After a domain completes, resumes the first PAUSED domain in priority order that is not
     * currently syncing; at most one domain is enqueued. Nothing happens while the active domain
     * is not yet usable.
     */
    private void resumeNextPausedDomainIfEligible(String accountKey, String completedDomain) {
        String activeDomain = sActiveDomain;
        if (!TextUtils.isEmpty(activeDomain) && !isDomainUsable(accountKey, activeDomain)) {
            MigrationFlags.log("PRIORITY_DRAIN_SKIP account=" + accountKey
                    + " active=" + activeDomain + " reason=active_not_usable");
            return;
        }

        String[] order = reorderDomainsForPriority(PRIORITY_CONTROLLED_DOMAINS.clone());
        if (order == null || order.length == 0) {
            order = PRIORITY_CONTROLLED_DOMAINS;
        }
        for (String d : order) {
            if (TextUtils.isEmpty(d) || d.equals(completedDomain)) continue;
            if (isSyncingDomain(d)) continue;
            SyncStateEntity ss = repository.getSyncState(accountKey, d);
            if (ss != null && "PAUSED".equals(ss.status)) {
                enqueueDomainSync(context, accountKey, false, d, ExistingWorkPolicy.KEEP, false, true);
                MigrationFlags.log("PRIORITY_DRAIN_RESUME account=" + accountKey
                        + " domain=" + d + " after=" + completedDomain);
                return;
            }
        }
    }

    private void resumePausedDomainsForInteractiveGate(String accountKey, String reason, long gateGeneration) {
        // The gate generation is captured now; the executor task drops itself if the gate changed
        // before it runs.
        debugInteractiveResumeLog("SYNC_RESUME_GATE_SCHEDULED", accountKey, "none", gateGeneration, reason);
        sForegroundSyncExecutor.execute(() ->
                resumePausedDomainsForInteractiveGateOnExecutor(accountKey, reason, gateGeneration));
    }

    /**
     * Checks the block reason before the loop, at each domain and again after the database read,
     * because the gate can be acquired again while this runs. The first paused domain found also
     * has to pass currentPriorityPauseReason, and only that one domain is enqueued.
     */
    private void resumePausedDomainsForInteractiveGateOnExecutor(String accountKey, String reason, long gateGeneration) {
        debugInteractiveResumeLog("SYNC_RESUME_GATE_EXECUTING", accountKey, "none", gateGeneration, reason);
        String staleReason = currentInteractiveResumeBlockReason(accountKey, gateGeneration);
        if (!TextUtils.isEmpty(staleReason)) {
            debugInteractiveResumeLog("SYNC_RESUME_GATE_DROPPED_STALE", accountKey, "none", gateGeneration, staleReason + " origin=" + safe(reason));
            return;
        }

        String[] order = reorderDomainsForPriority(PRIORITY_CONTROLLED_DOMAINS.clone());
        if (order == null || order.length == 0) {
            order = PRIORITY_CONTROLLED_DOMAINS;
        }
        for (String d : order) {
            if (TextUtils.isEmpty(d)) continue;
            staleReason = currentInteractiveResumeBlockReason(accountKey, gateGeneration);
            if (!TextUtils.isEmpty(staleReason)) {
                debugInteractiveResumeLog("SYNC_RESUME_GATE_DROPPED_STALE", accountKey, d, gateGeneration, staleReason + " origin=" + safe(reason));
                return;
            }
            if (isSyncingDomain(d)) continue;
            SyncStateEntity ss = repository.getSyncState(accountKey, d);
            staleReason = currentInteractiveResumeBlockReason(accountKey, gateGeneration);
            if (!TextUtils.isEmpty(staleReason)) {
                debugInteractiveResumeLog("SYNC_RESUME_GATE_DROPPED_STALE", accountKey, d, gateGeneration, staleReason + " origin=" + safe(reason));
                return;
            }
            // The repository state written when syncDomain paused is what marks a domain as
            // resumable here.
            if (ss != null && "PAUSED".equals(ss.status)) {
                String relockReason = currentPriorityPauseReason(accountKey, d);
                if (!TextUtils.isEmpty(relockReason)) {
                    debugInteractiveResumeLog("SYNC_RESUME_GATE_DROPPED_STALE", accountKey, d, gateGeneration, "blocked=" + relockReason + " origin=" + safe(reason));
                    return;
                }
                enqueueDomainSync(context, accountKey, false, d, ExistingWorkPolicy.KEEP, false, true);
                if ("LIVE".equals(d) && reason != null && reason.contains("rate_limit")) {
                    MigrationFlags.log("LIVE_SYNC_RESUMED_RATE_LIMIT account=" + summarizeAccount(accountKey)
                            + " domain=" + d
                            + " source=CatalogSyncManager"
                            + " reason=" + safe(reason));
                }
                debugInteractiveResumeLog("SYNC_RESUMED_AFTER_INTERACTIVE_REQUEST", accountKey, d, gateGeneration, reason);
                MigrationFlags.log("SYNC_RESUMED_AFTER_INTERACTIVE_REQUEST"
                        + " account=" + accountKey
                        + " gateGeneration=" + gateGeneration
                        + " domain=" + d
                        + " thread=" + Thread.currentThread().getName()
                        + " reason=" + safe(reason));
                return;
            }
        }
    }


    /**
     * Priority pause decision for a domain.
     */
    private static final class DomainPriorityDecision {
        /**
         * Immutable snapshot of one candidate, used to log the evaluation and to pick the domain
         * to resume.
         */
        final boolean active;
        final boolean syncing;
        final boolean paused;
        final boolean resumeScheduled;
        final boolean needsData;
        final String reason;

        final int nextCategoryIndex;
        final int totalCategories;
        final String syncStatus;
        final boolean eligible;

        DomainPriorityDecision(
                boolean active,
                boolean syncing,
                boolean paused,
                boolean resumeScheduled,
                boolean needsData,
                int nextCategoryIndex,
                int totalCategories,
                String syncStatus,
                boolean eligible,
                String reason
        ) {
            this.active = active;
            this.syncing = syncing;
            this.paused = paused;
            this.resumeScheduled = resumeScheduled;
            this.needsData = needsData;
            this.reason = reason;
            this.nextCategoryIndex = nextCategoryIndex;
            this.totalCategories = totalCategories;
            this.syncStatus = syncStatus;
            this.eligible = eligible;
        }
    }

    /**
     * After a global rate limit lifts, picks one domain to resume: nothing happens while the
     * service still defers or while interactive work is pending. Candidates are the preferred
     * domain followed by the remaining domains in priority order, and the first eligible one is
     * resumed through a release probe and a full-sync enqueue.
     */
    private void resumeOneDomainAfterRateLimit(String accountKey, String expectedBlockReason, String source) {
        XtreamDataManager instance = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService service = instance != null ? instance.getXtreamService() : null;
        if (service == null || service.shouldDeferGlobalCatalogRequests()) {
            return;
        }
        // Interactive catalog work takes precedence over background resumption.
        if (hasActiveInteractiveCatalogGate(accountKey)
                || !TextUtils.isEmpty(service.getCatalogInteractivePendingOwner())) {
            MigrationFlags.log("SYNC_RESUME_DEFERRED_TO_INTERACTIVE"
                    + " account=" + accountKey
                    + " serverScope=" + safeDebugValue(source)
                    + " reason=" + safeDebugValue(expectedBlockReason)
                    + " owner=" + safeDebugValue(service.getCatalogInteractivePendingOwner()));
            return;
        }
        // Preferred domain first, then the remaining priority domains in priority order.
        List<String> candidates = new ArrayList<>();
        String preferredResumeDomain = preferredRateLimitResumeDomain(service, accountKey);
        if (!TextUtils.isEmpty(preferredResumeDomain)) {
            candidates.add(preferredResumeDomain);
        }
        String[] pri = reorderDomainsForPriority(PRIORITY_CONTROLLED_DOMAINS.clone());
        if (pri == null || pri.length == 0) {
            pri = PRIORITY_CONTROLLED_DOMAINS;
        }
        for (String domain : pri) {
            // Skips the preferred domain so it is not evaluated twice.
            if (!TextUtils.isEmpty(domain) && !candidates.contains(domain)) {
                candidates.add(domain);
            }
        }
        String chosenDomain = null;
        String chosenReason = null;
        for (String domain : candidates) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            DomainPriorityDecision decision = evaluatePriorityCandidate(accountKey, domain, service);
            logPriorityCandidate(accountKey, domain, decision);
            if (decision.eligible) {
                chosenDomain = domain;
                chosenReason = decision.reason;
                break;
            }
        }
        if (TextUtils.isEmpty(chosenDomain)) {
            return;
        }
        MigrationFlags.log("PRIORITY_CHOOSE_NEXT_DOMAIN account=" + accountKey
                + " chosen=" + chosenDomain
                + " currentDomain=" + safeDebugValue(findOtherSyncingDomain(chosenDomain))
                + " activeDomain=" + safeDebugValue(sActiveDomain)
                + " reason=" + safeDebugValue(chosenReason));
        // When the service refuses to start a release probe for the chosen domain, nothing is
        // enqueued and its resume marker stays set.
        if (!service.tryStartCatalogReleaseProbe(chosenDomain, "CatalogSyncManager", expectedBlockReason)) {
            return;
        }
        // The marker is cleared before enqueueing; syncDomain clears it again when the run starts.
        service.clearCatalogResumeScheduled(chosenDomain);

        MigrationFlags.log("PRIORITY_SWITCH_EXECUTE"
                + " account=" + accountKey
                + " from=" + safeDebugValue(findOtherSyncingDomain(chosenDomain))
                + " to=" + chosenDomain
                + " activeDomain=" + safeDebugValue(sActiveDomain)
                + " reason=" + safeDebugValue(chosenReason));
        enqueueDomainSync(context, accountKey, false, chosenDomain, ExistingWorkPolicy.KEEP, false, true);
        MigrationFlags.log("PRIORITY_RESUME_EXECUTE"
                + " account=" + accountKey
                + " domain=" + chosenDomain
                + " startCategoryIndex=" + readProgressIndex(accountKey, chosenDomain,
                readProgressTotal(accountKey, chosenDomain))
                + " totalCategories=" + readProgressTotal(accountKey, chosenDomain)
                + " reason=" + safeDebugValue(chosenReason));
        MigrationFlags.log("SYNC_RESUMED_AFTER_RATE_LIMIT"
                + " account=" + accountKey
                + " domain=" + chosenDomain
                + " source=CatalogSyncManager"
                + " serverScope=" + safeDebugValue(source)
                + " reason=" + safeDebugValue(expectedBlockReason));
    }

    /**
     * Prefers the domain tied to the service's pending interactive owner, then the active domain,
     * then the domain tied to the cached owner for the account; null means none applies and only
     * the priority order is used.
     */
    private String preferredRateLimitResumeDomain(XtreamCodesService service, String accountKey) {
        String interactiveOwner = service.getCatalogInteractivePendingOwner();
        if ("LIVE_ON_DEMAND".equals(interactiveOwner)) {
            return "LIVE";
        }
        if ("SERIES_DETAILS".equals(interactiveOwner)) {
            return "SERIES";
        }
        if ("MOVIES_ON_DEMAND".equals(interactiveOwner)) {
            return "MOVIES";
        }
        if (!TextUtils.isEmpty(sActiveDomain)) {
            return sActiveDomain;
        }
        String cachedOwner = sInteractiveCatalogOwnerByAccount.get(accountKey);
        if ("LIVE_ON_DEMAND".equals(cachedOwner)) {
            return "LIVE";
        }
        if ("SERIES_DETAILS".equals(cachedOwner)) {
            return "SERIES";
        }
        if ("MOVIES_ON_DEMAND".equals(cachedOwner)) {
            return "MOVIES";
        }
        return null;
    }

    /**
     * Rules in order: a running domain is never eligible; the active domain is eligible when not
     * fully synced; a PAUSED domain is eligible when a resume is scheduled; a non-active
     * incomplete domain is eligible, whether or not a resume is scheduled. For example, a
     * non-active SERIES that is not done gives scheduled_incomplete_domain or
     * incomplete_domain_fallback.
     */
    private DomainPriorityDecision evaluatePriorityCandidate(String accountKey, String domain, XtreamCodesService service) {
        boolean active = TextUtils.equals(domain, sActiveDomain);
        boolean syncing = isSyncingDomain(domain);
        SyncStateEntity syncState = repository.getSyncState(accountKey, domain);
        String syncStatus = syncState != null ? syncState.status : "null";
        boolean paused = syncState != null && "PAUSED".equals(syncState.status);
        boolean resumeScheduled = service.isCatalogResumeScheduled(domain);
        boolean needsData = doesDomainNeedPriorityData(accountKey, domain);
        int totalCategories = readProgressTotal(accountKey, domain);
        int nextCategoryIndex = readProgressIndex(accountKey, domain, totalCategories);
        if (syncing) {
            return new DomainPriorityDecision(active, true, paused, resumeScheduled, needsData,
                    nextCategoryIndex, totalCategories, syncStatus, false, "already_syncing");
        }
        if (active && needsData) {
            return new DomainPriorityDecision(active, false, paused, resumeScheduled, true,
                    nextCategoryIndex, totalCategories, syncStatus, true, "active_domain_needs_data");
        }
        if (paused && resumeScheduled) {
            return new DomainPriorityDecision(active, false, true, resumeScheduled, needsData,
                    nextCategoryIndex, totalCategories, syncStatus, true, "paused_resumable");
        }
        if (!active && needsData && resumeScheduled) {
            return new DomainPriorityDecision(active, false, paused, true, true,
                    nextCategoryIndex, totalCategories, syncStatus, true, "scheduled_incomplete_domain");
        }
        if (!active && needsData) {
            return new DomainPriorityDecision(active, false, paused, resumeScheduled, true,
                    nextCategoryIndex, totalCategories, syncStatus, true, "incomplete_domain_fallback");
        }
        return new DomainPriorityDecision(active, false, paused, resumeScheduled, false,
                nextCategoryIndex, totalCategories, syncStatus, false, "no_priority_need");
    }

    private void logPriorityCandidate(String accountKey, String domain, DomainPriorityDecision decision) {
        MigrationFlags.log("PRIORITY_DOMAIN_CANDIDATE account=" + accountKey
                + " domain=" + domain
                + " currentDomain=" + safeDebugValue(findOtherSyncingDomain(domain))
                + " activeDomain=" + safeDebugValue(sActiveDomain)
                + " active=" + decision.active
                + " syncStatus=" + safeDebugValue(decision.syncStatus)
                + " resumeScheduled=" + decision.resumeScheduled
                + " needsData=" + decision.needsData
                + " paused=" + decision.paused
                + " nextCategoryIndex=" + decision.nextCategoryIndex
                + " totalCategories=" + decision.totalCategories
                + " eligible=" + decision.eligible
                + " reason=" + safeDebugValue(decision.reason));
    }

    /**
     * Returns the first reason a queued resume must be dropped: no account, an active gate, a
     * different current account, a changed gate generation, or the global rate limit. Null means
     * the resume may proceed.
     */
    private String currentInteractiveResumeBlockReason(String accountKey, long expectedGeneration) {
        if (TextUtils.isEmpty(accountKey)) {
            return "missing_account";
        }
        if (hasActiveInteractiveCatalogGate(accountKey)) {
            return "activeInteractiveRequests>0";
        }
        String currentAccountKey = resolveCurrentAccountKey(context);
        if (!TextUtils.isEmpty(currentAccountKey) && !TextUtils.equals(currentAccountKey, accountKey)) {
            return "account_changed";
        }
        long currentGeneration = peekInteractiveCatalogGateGeneration(accountKey);
        if (expectedGeneration != currentGeneration) {
            return "gate_generation_mismatch";
        }
        XtreamDataManager instance = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService service = instance != null ? instance.getXtreamService() : null;
        if (service != null && service.shouldDeferGlobalCatalogRequests()) {
            return "xtream_catalog_global_rate_limit";
        }
        return null;
    }

    /**
     * Mirrors the usable test in requestForegroundSyncIfNeededInternal. Blank arguments count as
     * usable, so an unknown active domain does not block resuming.
     */
    private boolean isDomainUsable(String accountKey, String domain) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) {
            return true;
        }
        if (isDomainFullReal(accountKey, domain)) {
            return true;
        }
        if (!repository.isStructureReady(accountKey, domain)) {
            return false;
        }
        int threshold = repository.pageReadyThresholdForDomain(domain);
        if (repository.hasBaselineAtLeast(accountKey, domain, threshold)) {
            return true;
        }
        return repository.countCategoryPageReady(accountKey, domain) > 0;
    }

    private boolean isPriorityControlledDomain(String domain) {
        return "MOVIES".equals(domain)
                || "SERIES".equals(domain)
                || "LIVE".equals(domain);
    }

    /**
     * Only the three controlled domains can need priority data, and only while their done marker
     * is unset.
     */
    private boolean doesDomainNeedPriorityData(String accountKey, String domain) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) {
            return false;
        }
        if (!isPriorityControlledDomain(domain)) {
            return false;
        }
        return !isDomainFullReal(accountKey, domain);
    }

    private boolean isCatalogResumeScheduledForLog(String domain) {
        if (!isPriorityControlledDomain(domain)) {
            return false;
        }
        XtreamDataManager instance = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService service = instance != null ? instance.getXtreamService() : null;
        return service != null && service.isCatalogResumeScheduled(domain);
    }

    /**
     * Syncs one domain and reports whether it finished. A stale account returns true without work.
     * The run then begins a broadcast cycle, captures the wipe generation, marks the domain as
     * syncing and builds the payload. Startup-min payloads persist a seed; chunk mode with an
     * incomplete fetch persists the tail and saves a resume index; a complete payload passes
     * integrity guards before being replaced or merged, pruned, validated and marked done. The
     * finally block always decrements the syncing counter and closes the cycle.
     */
    private boolean syncDomain(String account, String domain, boolean fullRefresh, boolean thisResourceOnly, boolean isChunkWorkerMode) {
        try {
            String lastAccountKey = "";
            try {
                lastAccountKey = AccountScope.getLastAccountKey(context);
            } catch (Exception ignored) {
                // Without a known active account the sync goes on.
            }
            // Returns true for a run belonging to an account that is no longer current, so callers
            // do not record an error for work that is simply out of date.
            if (!TextUtils.isEmpty(lastAccountKey) && !TextUtils.equals(account, lastAccountKey)) {
                MigrationFlags.log("SYNC_DOMAIN_ABORT_STALE account=" + account + " active=" + lastAccountKey + " domain=" + domain);
                return true;
            }
            long startMs = System.currentTimeMillis();
            // The cycle starts before any dispatch can happen, and the wipe generation is captured
            // before the first write check.
            long mySyncId = beginSyncCycle(account, domain);
            long generation = getWipeGeneration(account);
            markDomainSyncStarted(domain);
            XtreamDataManager manager = XtreamDataManager.getInstance(context.getApplicationContext());
            XtreamCodesService xtreamService = manager != null ? manager.getXtreamService() : null;
            if (xtreamService != null) {
                xtreamService.clearCatalogResumeScheduled(domain);
            }
            // Full runs drop their reservation as they start; a new non-REPLACE enqueue is still
            // refused while isSyncingDomain reports this domain.
            if (!thisResourceOnly) {
                synchronized (sWorkStateLock) {
                    sPendingFullSyncWorks.remove(fullSyncWorkName(domain, account));
                }
            }
            // Cleared at the start, so isCategorySyncedByBackground answers false for this domain
            // until categories are marked again during this run.
            clearSyncedCategories(domain);
            if ("LIVE".equals(domain)) {
                clearLiveCategorySyncStatesForAccount(account);
            }
            // finalDecision names the outcome passed to invalidateSyncCycle; only paths that set
            // syncCycleFinished end the cycle normally, every other return or exception
            // invalidates it.
            String finalDecision = "sync_interrupted";
            boolean syncCycleFinished = false;
            try {
                if (!isWipeGenerationCurrent(account, generation)) {
                    MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=before_syncing");
                    finalDecision = "aborted_wipe";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=aborted_wipe elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return true;
                }
                MigrationFlags.log("SYNC_DOMAIN_START account=" + account + " domain=" + domain + " force=" + fullRefresh + " startupMinOnly=" + thisResourceOnly + " resumable=" + isChunkWorkerMode);
                if (!thisResourceOnly) {
                    MigrationFlags.log("FULL_SYNC_STARTED domain=" + domain + " force=" + fullRefresh + " resumable=" + isChunkWorkerMode);
                }
                // Read before the state is overwritten with SYNCING so restoreSourceFailureContext
                // can reuse the previous error details.
                SyncStateEntity before = repository.getSyncState(account, domain);
                repository.setSyncState(account, domain, "SYNCING", 5, 0L, null);
                DomainPayload payload = buildPayloadFromXtream(account, domain, fullRefresh, thisResourceOnly, isChunkWorkerMode, mySyncId, generation);
                if ("aborted_by_wipe".equals(payload.sourceError)) {
                    MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=payload_build");
                    finalDecision = "aborted_wipe";
                    return true;
                }
                // Copies failure class, rate-limit flag and source error from the previous state
                // into fields the payload left empty, so error strings written below keep that
                // context.
                restoreSourceFailureContext(payload, before);
                int beforeCategoriesFromApp = payload.categories.size();
                int beforeItemsFromApp = payload.items.size();
                MigrationFlags.log("SYNC_DOMAIN_PAYLOAD account=" + account + " domain=" + domain
                        + " categories=" + beforeCategoriesFromApp
                        + " items=" + beforeItemsFromApp
                        + " fetchCompleted=" + payload.fetchCompleted
                        + " nextIdx=" + payload.nextCategoryIndex
                        + " totalCats=" + payload.totalCategories);
                // Startup-min outcomes: an empty payload records PAUSED or ERROR and returns
                // false; categories without items persist the structure and pause at 40 %; a
                // payload with items is persisted and reported OK. Only the last returns true.
                if (thisResourceOnly) {
                    if (beforeCategoriesFromApp == 0 && beforeItemsFromApp == 0) {
                        String decision;
                        String status;
                        if (payload.pausedForPriority) {
                            String pauseError = "priority_pause active=" + safe(payload.pauseActiveDomain);
                            MigrationFlags.log("STARTUP_MIN_GUARD domain=" + domain + " action=defer_paused existingBaseline=false reason=" + safe(payload.pauseActiveDomain));
                            repository.setSyncState(account, domain, "PAUSED", 0, 0L, pauseError);
                            decision = "startup_min_paused_priority";
                            status = "defer_paused_startup_min";
                        } else {
                            // With at least one stored item the existing cache is left as is and
                            // only the error is recorded.
                            boolean existingBaseline = repository.hasBaselineAtLeast(account, domain, 1);
                            String safeError = buildSourceAwareError("startup_min_empty_payload", payload);
                            if (existingBaseline) {
                                MigrationFlags.log("STARTUP_MIN_GUARD domain=" + domain + " action=preserve_existing_cache existingBaseline=true sourceFailureClass=" + safe(payload.sourceFailureClass));
                                repository.setSyncState(account, domain, "ERROR", 100, 0L, safeError);
                                decision = "startup_min_preserve_cache";
                                status = "defer_to_worker_preserve_cache";
                            } else {
                                MigrationFlags.log("STARTUP_MIN_GUARD domain=" + domain + " action=defer_to_worker existingBaseline=false sourceFailureClass=" + safe(payload.sourceFailureClass));
                                repository.setSyncState(account, domain, "ERROR", 100, 0L, safeError);
                                decision = "startup_min_empty_payload";
                                status = "error_startup_min_empty";
                            }
                        }
                        finalDecision = decision;
                        MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=" + status + " elapsedMs=" + (System.currentTimeMillis() - startMs));
                        return false;
                    }
                    // Categories are persisted so the UI can list them, and PAUSED at 40 % records
                    // that items are still owed for this domain.
                    if (beforeCategoriesFromApp > 0 && beforeItemsFromApp == 0) {
                        if (!isWipeGenerationCurrent(account, generation)) {
                            MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=startup_min_structure_before_persist");
                            finalDecision = "aborted_wipe";
                            return true;
                        }
                        repository.mergeDomainData(account, domain, payload.categories, payload.items, 500);
                        int persistedCategories = repository.domainCategoriesCount(account, domain);
                        MigrationFlags.log("STARTUP_MIN_STRUCTURE_ONLY domain=" + domain + " categories=" + persistedCategories + " items=0 action=persist_categories_defer_items sourceFailureClass=" + safe(payload.sourceFailureClass));
                        repository.setSyncState(account, domain, "PAUSED", 40, 0L, "startup_min_structure_only_await_items");
                        finalDecision = "startup_min_structure_only";
                        MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=ok_structure_only_startup_min elapsedMs=" + (System.currentTimeMillis() - startMs));
                        return false;
                    }
                    int existingItems = repository.domainItemsCount(account, domain);
                    if (!isWipeGenerationCurrent(account, generation)) {
                        MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=startup_min_before_persist");
                        finalDecision = "aborted_wipe";
                        return true;
                    }
                    // Merge keeps a bigger existing catalog and replace lets the seed supersede a
                    // smaller one: 500 stored items and a 40-item seed merge, while 30 stored
                    // items, or none, and a 40-item seed replace.
                    if (existingItems > beforeItemsFromApp && existingItems > 0) {
                        repository.mergeDomainData(account, domain, payload.categories, payload.items, 500);
                        MigrationFlags.log("STARTUP_MIN_MERGE domain=" + domain + " existingItems=" + existingItems + " seedItems=" + beforeItemsFromApp + " action=merge_preserve_baseline");
                    } else {
                        repository.replaceDomainData(account, domain, payload.categories, payload.items, 500);
                        MigrationFlags.log("STARTUP_MIN_REPLACE domain=" + domain + " existingItems=" + existingItems + " seedItems=" + beforeItemsFromApp + " action=replace_seed_is_bigger");
                    }
                    int categoriesFromDb = repository.domainCategoriesCount(account, domain);
                    int itemsFromDb = repository.domainItemsCount(account, domain);
                    int readyCategoriesFromDb = repository.countCategoryPageReady(account, domain);
                    MigrationFlags.log("STRUCTURE_PERSISTED account=" + account + " domain=" + domain + " categories=" + categoriesFromDb);
                    MigrationFlags.log("CATEGORY_PAGE_READY account=" + account + " domain=" + domain + " readyCategories=" + readyCategoriesFromDb + " threshold=" + repository.pageReadyThresholdForDomain(domain));
                    long doneAt = System.currentTimeMillis();
                    repository.setSyncState(account, domain, "OK", 100, doneAt, null);
                    MigrationFlags.log("SYNC_STARTUP_MIN domain=" + domain + " categories=" + categoriesFromDb + " items=" + itemsFromDb + " seedCategories=" + beforeCategoriesFromApp + " seedItems=" + beforeItemsFromApp);
                    // A partial broadcast, not a final one, and no done marker is saved, so the
                    // domain still needs a full sync afterwards. Being the cycle's first partial,
                    // it is sent immediately.
                    dispatchSyncBroadcast(account, domain, itemsFromDb, mySyncId, false, "startup_min");
                    finalDecision = "sync_interrupted";
                    syncCycleFinished = true;
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=ok_startup_min elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return true;
                }
                // Chunk mode with an incomplete fetch: the tail is persisted, progress is saved
                // and false is returned so the next run resumes from the saved index.
                if (isChunkWorkerMode && !payload.fetchCompleted) {
                    if (!isWipeGenerationCurrent(account, generation)) {
                        MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=partial_before_persist");
                        finalDecision = "aborted_wipe";
                        return true;
                    }
                    // Flushes whatever the last window left pending; the bound passed is the
                    // resume index.
                    int mergedItems = flushPendingPayload(account, domain, payload, mySyncId, "partial_tail", payload.nextCategoryIndex);
                    int totalItemsInDb = repository.domainItemsCount(account, domain);
                    if (!payload.pausedForPriority && mergedItems > 0) {
                        dispatchSyncBroadcast(account, domain, totalItemsInDb, mySyncId, false, "partial_tail");
                    }
                    MigrationFlags.log("SYNC_PARTIAL_MERGE domain=" + domain + " startIndex=" + payload.startCategoryIndex + " categories=" + payload.categories.size() + " items=" + mergedItems + " progressive=" + payload.hadProgressiveMerges + " totalDbItems=" + totalItemsInDb);
                    if (payload.pausedForPriority) {
                        // Clamped to [0, totalCategories]; when the category request itself was
                        // rate-limited the total is 0, so progress resumes at 0. With 120
                        // categories and next 57 the state shows 47 %.
                        int safeNext = Math.min(payload.totalCategories, Math.max(0, payload.nextCategoryIndex));
                        // Strip the in-flight marker to get the domain that holds priority.
                        String pauseOwnerDomain = payload.pauseActiveDomain;
                        // For example "catalog_heavy_inflight_SERIES" becomes "SERIES"; owner
                        // labels and rate-limit reasons match no domain and fall back to the
                        // active domain.
                        if (!TextUtils.isEmpty(pauseOwnerDomain) && pauseOwnerDomain.startsWith("catalog_heavy_inflight_")) {
                            pauseOwnerDomain = pauseOwnerDomain.substring("catalog_heavy_inflight_".length());
                        }
                        String needsKey = null;
                        if ("MOVIES".equals(pauseOwnerDomain) || "SERIES".equals(pauseOwnerDomain) || "LIVE".equals(pauseOwnerDomain)) {
                            needsKey = pauseOwnerDomain;
                        }
                        if (needsKey == null) {
                            needsKey = sActiveDomain;
                        }
                        boolean needsData = doesDomainNeedPriorityData(account, needsKey);
                        MigrationFlags.log("PRIORITY_YIELD_REQUEST account=" + account
                                + " currentDomain=" + domain
                                + " targetDomain=" + safeDebugValue(needsKey)
                                + " activeDomain=" + safeDebugValue(sActiveDomain)
                                + " syncStatus=SYNCING"
                                + " resumeScheduled=" + isCatalogResumeScheduledForLog(domain)
                                + " needsData=" + needsData
                                + " nextCategoryIndex=" + safeNext
                                + " totalCategories=" + payload.totalCategories
                                + " reason=" + safe(payload.pauseActiveDomain));
                        // A rate-limited pause keeps the failure metadata so
                        // restoreSourceFailureContext can recover it in the next run.
                        String pauseReason = payload.rateLimitDetected
                                ? buildSourceAwareError("deferred_rate_limit active=" + safe(payload.pauseActiveDomain), payload)
                                : "priority_pause active=" + safe(payload.pauseActiveDomain);
                        // Pausing saves retry and stuck counts of 0 and done=false, so a pause
                        // never counts toward the stuck-skip logic.
                        saveProgress(account, domain, safeNext, payload.totalCategories, false, 0, 0, pauseReason);
                        int pct = payload.totalCategories > 0 ? Math.min(99, (safeNext * 100) / payload.totalCategories) : 0;
                        repository.setSyncState(account, domain, "PAUSED", pct, 0L, pauseReason);
                        finalDecision = "paused_priority";
                        if (payload.pauseActiveDomain != null && (payload.pauseActiveDomain.contains("interactive") || payload.pauseActiveDomain.contains("cooldown"))) {
                            MigrationFlags.log("SYNC_PAUSED_FOR_INTERACTIVE_REQUEST account=" + account + " domain=" + domain + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " reason=" + safe(payload.pauseActiveDomain));
                        }
                        MigrationFlags.log("SYNC_DOMAIN_PAUSED account=" + account + " domain=" + domain + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " activeDomain=" + safe(payload.pauseActiveDomain));
                        MigrationFlags.log("PRIORITY_YIELD_COMMIT account=" + account + " currentDomain=" + domain + " targetDomain=" + safeDebugValue(needsKey) + " activeDomain=" + safeDebugValue(sActiveDomain) + " syncStatus=SYNC_PAUSED" + " resumeScheduled=" + isCatalogResumeScheduledForLog(domain) + " needsData=" + needsData + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " reason=" + safe(payload.pauseActiveDomain));
                        if (payload.rateLimitDetected) {
                            scheduleRateLimitResumeIfNeeded(context, account, domain, "CatalogSyncManager",
                                    payload.pauseActiveDomain != null ? payload.pauseActiveDomain : "rate_limit");
                            MigrationFlags.log("SYNC_DEFERRED_RATE_LIMIT account=" + account + " domain=" + domain
                                    + " nextCategoryIndex=" + safeNext
                                    + " totalCategories=" + payload.totalCategories
                                    + " reason=" + safe(payload.pauseActiveDomain));
                        }
                        MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=paused_priority elapsedMs=" + (System.currentTimeMillis() - startMs));
                        return false;
                    }
                    // Detects a run that made no progress. With a saved index of 50 and a new
                    // index of 50, the stuck count grows unless a rate-limit, cancellation or
                    // interruption signal is present, in which case the index is held and the
                    // count kept. Any forward progress resets it.
                    int last = readProgressIndex(account, domain, payload.totalCategories);
                    int stuck = readProgressStuckCount(account, domain);
                    int nextIndex = payload.nextCategoryIndex;
                    boolean observedNoGain = nextIndex <= last;
                    boolean rlSignal = payload.rateLimitDetected || isSoftStuckError(payload.failedCategoryError)
                            || (payload.pauseActiveDomain != null && payload.pauseActiveDomain.contains("rate_limit"));
                    if (observedNoGain) {
                        if (rlSignal) {
                            MigrationFlags.log("STUCK_SOFT_HOLD account=" + account + " domain=" + domain
                                    + " prevIdx=" + last + " nextIdx=" + nextIndex
                                    + " action=keep_index reason="
                                    + (payload.rateLimitDetected ? "rate_limit" : "cancel_or_soft"));
                        } else {
                            stuck++;
                        }
                    } else {
                        stuck = 0;
                    }
                    // After two stuck runs without a soft signal, the failing category is skipped:
                    // with 80 categories and a stuck index of 50 the run resumes at 51. At index
                    // 80 the skip equals the index, so only the counter is reset.
                    if (!rlSignal && stuck >= 2 && payload.totalCategories > 0) {
                        int skip = Math.min(payload.totalCategories, Math.max(0, nextIndex + 1));
                        if (skip > nextIndex) {
                            MigrationFlags.log("STUCK_DETECTED account=" + account + " domain=" + domain
                                    + " prevIdx=" + last + " nextIdx=" + nextIndex
                                    + " fallback=skip_pending_category skippedTo=" + skip);
                            nextIndex = skip;
                            stuck = 0;
                        } else if (nextIndex >= payload.totalCategories) {
                            MigrationFlags.log("STUCK_AT_END account=" + account + " domain=" + domain
                                    + " idx=" + nextIndex + " action=mark_fetch_complete_hint");
                            stuck = 0;
                        }
                    }
                    // Failures raise the saved retry count up to 6; a run without a category
                    // failure resets it to 0.
                    int retries = payload.hasCategoryFailure ? Math.min(6, readProgressRetryCount(account, domain) + 1) : 0;
                    String reason = payload.hasCategoryFailure
                            ? buildSourceAwareError("category_fail id=" + payload.failedCategoryId + " retry=" + retries + " error=" + safe(payload.failedCategoryError), payload)
                            : buildSourceAwareError("resumable_chunk " + payload.nextCategoryIndex + "/" + payload.totalCategories, payload);
                    saveProgress(account, domain, nextIndex, payload.totalCategories, false, retries, stuck, reason);
                    // Capped at 99 % so an incomplete run never reports 100; with no known total
                    // it shows 50 %.
                    int pct = payload.totalCategories > 0 ? Math.min(99, (nextIndex * 100) / payload.totalCategories) : 50;
                    repository.setSyncState(account, domain, "SYNCING", pct, 0L, reason);
                    MigrationFlags.log("FULLSYNC_PROGRESS work=" + fullSyncWorkName(domain, account) + " domain=" + domain + " nextCategoryIndex=" + nextIndex + " totalCategories=" + payload.totalCategories);
                    if (payload.hasCategoryFailure) {
                        MigrationFlags.log("DOMAIN_SYNC_CATEGORY_FAIL account=" + account + " domain=" + domain + " categoryId=" + payload.failedCategoryId + " retry=" + retries + " nextIdx=" + nextIndex + " totalCats=" + payload.totalCategories + " error=" + safe(payload.failedCategoryError));
                    }
                    finalDecision = payload.hasCategoryFailure ? "partial_resume_failure" : "partial_resume";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=partial_resume elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return false;
                }
                // Complete-fetch path. The payload counts as trustworthy when it has categories
                // and either at least the domain minimum of items or a completed fetch: for MOVIES
                // (minimum 120), 30 categories, 100 items and an incomplete fetch fail.
                boolean previousBaseline = repository.hasBaseline(account, domain);
                int min = minThresholdFor(domain);
                boolean fetchCompleted = payload.fetchCompleted;
                boolean integrityOk = beforeCategoriesFromApp > 0 && (beforeItemsFromApp >= min || fetchCompleted);
                boolean hasFullBaseline = repository.hasBaselineAtLeast(account, domain, min);
                // When the payload fails the check, the sync is not forced and the stored baseline
                // already meets the minimum, the stored data is kept and the run records an ERROR.
                if (!integrityOk && previousBaseline && hasFullBaseline && !fullRefresh) {
                    String blockError = buildSourceAwareError("integrity_guard_block categories=" + beforeCategoriesFromApp + " items=" + beforeItemsFromApp + " min=" + min, payload);
                    repository.setSyncState(account, domain, "ERROR", 100, 0L, blockError);
                    MigrationFlags.log("SYNC_STATE account=" + account + " domain=" + domain + " blocked=true reason=" + blockError);
                    finalDecision = "blocked_integrity_guard";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=blocked_integrity_guard elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return false;
                }
                // Likewise with only a partial stored baseline: the run records an ERROR and
                // writes nothing.
                if (!integrityOk && previousBaseline && !hasFullBaseline && !fullRefresh) {
                    String replaceError = buildSourceAwareError("baseline_partial_requires_replace categories=" + beforeCategoriesFromApp + " items=" + beforeItemsFromApp + " min=" + min, payload);
                    repository.setSyncState(account, domain, "ERROR", 100, 0L, replaceError);
                    MigrationFlags.log("SYNC_STATE account=" + account + " domain=" + domain + " blocked=false reason=" + replaceError);
                    finalDecision = "blocked_partial_baseline";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=blocked_partial_baseline elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return false;
                }
                if (!isWipeGenerationCurrent(account, generation)) {
                    MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=final_before_persist");
                    finalDecision = "aborted_wipe";
                    return true;
                }
                repository.setSyncState(account, domain, "SYNCING", 70, 0L, null);
                // Whole-domain mode replaces the domain's data in one call; chunk mode already
                // merged its batches and only flushes the tail.
                if (!isChunkWorkerMode) {
                    repository.replaceDomainData(account, domain, payload.categories, payload.items, 500);
                } else {
                    flushPendingPayload(account, domain, payload, mySyncId, "final_tail", payload.nextCategoryIndex);
                }
                // Pruning runs after persisting, so category rows the API no longer lists can be
                // removed under CatalogPrunePolicy's gates.
                maybePruneOrphansAfterFullMerge(account, domain, payload);
                MigrationFlags.log("STRUCTURE_PERSISTED account=" + account + " domain=" + domain + " categories=" + repository.domainCategoriesCount(account, domain));
                MigrationFlags.log("CATEGORY_PAGE_READY account=" + account + " domain=" + domain + " readyCategories=" + repository.countCategoryPageReady(account, domain) + " threshold=" + repository.pageReadyThresholdForDomain(domain));
                int categoriesFromDb = repository.domainCategoriesCount(account, domain);
                int itemsFromDb = repository.domainItemsCount(account, domain);
                // Re-checked against the stored counts, so a persisted result with no categories
                // or too few items is reported as an error even when the payload passed.
                boolean finalIntegrityOk = categoriesFromDb > 0 && (itemsFromDb >= min || fetchCompleted);
                MigrationFlags.log("SYNC_DOMAIN_VALIDATE account=" + account + " domain=" + domain + " categoriesDb=" + categoriesFromDb + " itemsDb=" + itemsFromDb + " min=" + min + " endpointComplete=" + fetchCompleted + " integrity=" + finalIntegrityOk);
                if (!finalIntegrityOk) {
                    String postError = buildSourceAwareError("post_apply_integrity_fail categoriesDb=" + categoriesFromDb + " itemsDb=" + itemsFromDb + " min=" + min, payload);
                    repository.setSyncState(account, domain, "ERROR", 100, 0L, postError);
                    finalDecision = "error_post_apply_integrity";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=error_post_apply_integrity elapsedMs=" + (System.currentTimeMillis() - startMs) + " reason=" + postError);
                    return false;
                }
                long okAt = System.currentTimeMillis();
                repository.setSyncState(account, domain, "OK", 100, okAt, null);
                // done=true with index 0 is the marker isDomainFullReal reads; a later non-forced
                // progressive run then starts at index 0.
                saveProgress(account, domain, 0, payload.totalCategories, true, 0, 0, null);
                repository.hasBaseline(account, domain);
                MigrationFlags.log("DOMAIN_SYNC_DONE account=" + account + " domain=" + domain + " totalCategories=" + payload.totalCategories + " dbCategories=" + categoriesFromDb + " dbItems=" + itemsFromDb);
                MigrationFlags.log("FULL_SYNC_COMPLETED domain=" + domain + " categories=" + categoriesFromDb + " items=" + itemsFromDb);
                // The final broadcast is sent before finishSyncCycle runs, so the UI gets the
                // complete count; then at most one paused domain is resumed.
                dispatchSyncBroadcast(account, domain, itemsFromDb, mySyncId, true, "final_sync_complete");
                resumeNextPausedDomainIfEligible(account, domain);
                finalDecision = "sync_interrupted";
                syncCycleFinished = true;
                MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=ok elapsedMs=" + (System.currentTimeMillis() - startMs) + " dbCategories=" + categoriesFromDb + " dbItems=" + itemsFromDb);
                return true;
            } finally {
                // Runs on every exit, including aborts and exceptions, so the syncing counter
                // never stays raised and every cycle is finished or invalidated.
                markDomainSyncFinished(domain);
                if (syncCycleFinished) {
                    finishSyncCycle(account, domain, mySyncId);
                } else {
                    invalidateSyncCycle(account, domain, mySyncId, finalDecision);
                }
            }
        } catch (Throwable t) {
            // Rethrows the failure unchanged, checked exceptions included.
            throw t;
        }
    }


    /**
     * Categories returned by one request plus the error text, its class and whether the text
     * signals a rate limit.
     */
    private static final class CategoryFetchResult {
        List<XtreamCodesService.Category> categories = new ArrayList<>();
        String error = null;
        boolean rateLimited = false;
        String failureClass = null;
    }

    /**
     * Chosen seed items, the category they came from ("all" for the uncategorised probe, "none"
     * when nothing was chosen), the reason and the first probe error seen.
     */
    private static final class SeedPickResult {
        List<ContentItem> items = new ArrayList<>();
        String categoryId;
        String reason;
        String error = null;
        boolean rateLimited = false;
        String failureClass = null;
    }

    /**
     * Items of one request; success is decided differently by each fetch helper, and error,
     * failureClass and rateLimited describe the failure.
     */
    private static final class FetchResult {
        List<ContentItem> items = new ArrayList<>();
        boolean success = false;
        boolean rateLimited = false;
        String failureClass = null;
        String error = null;
    }

    private DomainPayload buildPayloadFromXtream(
            String accountKey,
            String domain,
            boolean fullRefresh,
            boolean startupMinOnly,
            boolean progressiveCategories,
            long cycleId,
            long requiredWipeGeneration
    ) {
        // Builds the payload for one run. It checks the wipe generation and the service, may pause
        // before any request, fetches the category list, then either picks a small startup seed,
        // walks a window of at most 50 categories fetching each one, or fetches the whole domain
        // in one request. Every early return fills the index fields so syncDomain can save a
        // resume point.
        DomainPayload payload = new DomainPayload();
        long t0 = System.currentTimeMillis();
        if (!isWipeGenerationCurrent(accountKey, requiredWipeGeneration)) {
            payload.sourceError = "aborted_by_wipe";
            payload.fetchCompleted = false;
            return payload;
        }
        XtreamDataManager xtreamManager = XtreamDataManager.getInstance(context);

        if (!fullRefresh) {
            // Partial in-memory caches are skipped; only the API feeds the payload.
            MigrationFlags.log(
                    "SYNC_PAYLOAD_SOURCE domain=" + domain
                            + " source=xtream_memory_snapshot_SKIPPED reason=partial_cache fullCatalogReady=false"
            );
        }

        XtreamCodesService xtreamService = xtreamManager.getXtreamService();
        if (xtreamService == null) {
            // The payload is still empty here, so this is always false; the run returns an
            // incomplete payload.
            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
            payload.fetchCompleted = false;
            MigrationFlags.log(
                    "SYNC_PAYLOAD_SOURCE domain=" + domain
                            + " source=xtream_service_unavailable elapsedMs=" + (System.currentTimeMillis() - t0)
            );
            return payload;
        }

        // The pause check runs before any network request. Startup-min runs ignore a pause unless
        // it comes from an interactive gate or a rate limit, so the first seed is not held back by
        // another domain.
        String pauseReason = currentPriorityPauseReason(accountKey, domain);
        if (!TextUtils.isEmpty(pauseReason)) {
            boolean interactiveGate = hasActiveInteractiveCatalogGate(accountKey)
                    || pauseReason.contains("rate_limit");
            if (startupMinOnly && !interactiveGate) {
                MigrationFlags.log(
                        "STARTUP_MIN_PRIORITY_BYPASS account=" + accountKey
                                + " domain=" + domain
                                + " ignoredReason=" + safe(pauseReason)
                );
            } else {
                int pauseTotalCategories = readProgressTotal(accountKey, domain);
                // A forced refresh resumes at 0; otherwise at the saved index, within the saved
                // total.
                int pauseNextIndex = fullRefresh ? 0 : readProgressIndex(accountKey, domain, pauseTotalCategories);
                payload.pausedForPriority = true;
                payload.pauseActiveDomain = pauseReason;
                payload.startCategoryIndex = pauseNextIndex;
                payload.totalCategories = pauseTotalCategories;
                payload.nextCategoryIndex = pauseNextIndex;
                payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                payload.fetchCompleted = false;
                MigrationFlags.log(
                        "SYNC_PAUSED_FOR_INTERACTIVE_REQUEST"
                                + " account=" + accountKey
                                + " domain=" + domain
                                + " nextCategoryIndex=" + pauseNextIndex
                                + " totalCategories=" + pauseTotalCategories
                                + " reason=" + safe(pauseReason)
                );
                if (pauseReason.contains("rate_limit")) {
                    payload.sourceError = "deferred_rate_limit reason=" + safe(pauseReason);
                    payload.sourceFailureClass = "RATE_LIMIT";
                    payload.rateLimitDetected = true;
                }
                return payload;
            }
        }

        List<XtreamCodesService.Category> apiCategories;
        CategoryFetchResult categoryFetch = fetchCategoriesResult(xtreamService, domain);
        apiCategories = categoryFetch.categories;
        if (!TextUtils.isEmpty(categoryFetch.error)) {
            payload.sourceError = categoryFetch.error;
            payload.sourceFailureClass = categoryFetch.failureClass;
            payload.rateLimitDetected = categoryFetch.rateLimited;
            payload.apiCategoriesFetchOk = false;
            // A rate-limited category request pauses with a total of 0. Other category errors
            // continue with an empty list, which leaves the payload with no categories and no
            // items.
            if (categoryFetch.rateLimited) {
                payload.pausedForPriority = true;
                payload.pauseActiveDomain = "xtream_catalog_global_rate_limit";
                payload.startCategoryIndex = fullRefresh
                        ? 0
                        : readProgressIndex(accountKey, domain, 0);
                payload.totalCategories = 0;
                payload.nextCategoryIndex = payload.startCategoryIndex;
                payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                payload.fetchCompleted = false;
                return payload;
            }
        } else {
            payload.apiCategoriesFetchOk = true;
            payload.apiCategoryIds = collectCategoryIds(apiCategories);
        }
        MigrationFlags.log(
                "SYNC_FETCH_CATEGORIES domain=" + domain
                        + " count=" + (apiCategories != null ? apiCategories.size() : 0)
                        + " apiOk=" + payload.apiCategoriesFetchOk
        );

        if (startupMinOnly) {
            // Bootstrap rápido: minimizar requests e payload.
            addCategories(accountKey, domain, apiCategories, payload);
            // Probes at most 6 categories with a page of 40 items each.
            SeedPickResult seed = pickStartupSeed(xtreamService, domain, apiCategories, 40, 6);
            if (!TextUtils.isEmpty(seed.error)) {
                payload.sourceError = seed.error;
                payload.sourceFailureClass = seed.failureClass;
                payload.rateLimitDetected = seed.rateLimited;
            }
            // Relabels seed items with the chosen category's id and name; "all" and "none" are not
            // API categories, so their items keep their own groups.
            if (seed.items != null && !TextUtils.isEmpty(seed.categoryId) && !"none".equals(seed.categoryId) && !"all".equals(seed.categoryId)) {
                String groupLabel = "Geral";
                if (apiCategories != null) {
                    for (XtreamCodesService.Category c : apiCategories) {
                        if (c != null && seed.categoryId.equals(c.id)) {
                            if (c.name != null && !c.name.trim().isEmpty()) groupLabel = c.name.trim();
                            break;
                        }
                    }
                }
                // The "id|name" group lets mapItemsToEntities resolve each item to the API
                // category id; a blank name falls back to "Geral".
                String seedGroup = seed.categoryId + "|" + groupLabel;
                for (ContentItem item : seed.items) {
                    if (item != null) item.setGroup(seedGroup);
                }
            }
            mapItemsToPayload(accountKey, domain, seed.items, payload, false);
            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
            MigrationFlags.log(
                    "SEED_PICK chosen domain=" + domain
                            + " category=" + seed.categoryId
                            + " items=" + seed.items.size()
                            + " reason=" + seed.reason
                            + " source=startup_min_sync"
            );
            // The startup path always reports the fetch complete and the index at the end,
            // regardless of seed errors; syncDomain's startup-min branch decides on the item
            // counts instead.
            payload.fetchCompleted = true;
            payload.startCategoryIndex = 0;
            payload.totalCategories = apiCategories != null ? apiCategories.size() : 0;
            payload.nextCategoryIndex = payload.totalCategories;
            return payload;
        }

        int totalCategories = apiCategories != null ? apiCategories.size() : 0;
        if (progressiveCategories && totalCategories > 0) {
            // For example 130 categories with a saved index of 100 give the window [100, 130) and
            // a completed fetch, while a saved index of 50 gives [50, 100) and leaves 30
            // categories for the next run.
            int startIndex = fullRefresh ? 0 : readProgressIndex(accountKey, domain, totalCategories);
            if (startIndex > 0) {
                MigrationFlags.log(
                        "REOPEN_RESUME account=" + accountKey
                                + " domain=" + domain
                                + " startCategoryIndex=" + startIndex
                                + " totalCategories=" + totalCategories
                );
            }
            // At most 50 categories per call; the rest resumes on the next run.
            int batchLimit = Math.min(totalCategories, startIndex + 50);

            // Passed to debugPayloadLog only; the actual flush thresholds are fixed in
            // resolveFlushReason.
            int configuredLimit = 2000;
            debugPayloadLog(
                    "SYNC_MEMORY_BATCH_LIMIT",
                    accountKey,
                    domain,
                    cycleId,
                    null,
                    0,
                    0,
                    payload.items.size(),
                    payload.categories.size(),
                    configuredLimit,
                    "configured"
            );

            for (int i = startIndex; i < batchLimit; i++) {
                // Checked before every category, so a domain yields within one category of a gate
                // or a higher-priority domain appearing; nextCategoryIndex points at the category
                // not yet fetched.
                if (shouldPauseForHigherPriority(accountKey, domain)) {
                    payload.pausedForPriority = true;
                    payload.pauseActiveDomain = currentPriorityPauseReason(accountKey, domain);
                    payload.startCategoryIndex = startIndex;
                    payload.totalCategories = totalCategories;
                    payload.nextCategoryIndex = i;
                    payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                    payload.fetchCompleted = false;
                    MigrationFlags.log(
                            "PRIORITY_YIELD account=" + accountKey
                                    + " domain=" + domain
                                    + " nextCategoryIndex=" + i
                                    + " active=" + safe(payload.pauseActiveDomain)
                    );
                    return payload;
                }
                XtreamCodesService.Category category = apiCategories.get(i);
                // Null or id-less categories are skipped but still count toward the index, so
                // saved positions stay aligned with the API list.
                if (category == null || TextUtils.isEmpty(category.id)) {
                    continue;
                }
                // LIVE checks its own rate-limit cooldown before each request and marks the
                // category pending, so the UI can show it as deferred rather than missing.
                if ("LIVE".equals(domain)) {
                    XtreamCodesService.CatalogRateLimitStatus liveRate = xtreamService.getLiveCatalogRateLimitStatus();
                    if (liveRate.active) {
                        setLiveCategorySyncState(accountKey, category.id, "pending");
                        payload.pausedForPriority = true;
                        payload.pauseActiveDomain = "xtream_live_rate_limit_cooldown";
                        payload.startCategoryIndex = startIndex;
                        payload.totalCategories = totalCategories;
                        payload.nextCategoryIndex = i;
                        payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                        payload.fetchCompleted = false;
                        payload.rateLimitDetected = true;
                        MigrationFlags.log(
                                "LIVE_SYNC_DEFERRED_RATE_LIMIT account=" + summarizeAccount(accountKey)
                                        + " serverScope=" + liveRate.serverScope
                                        + " categoryId=" + category.id
                                        + " retryAfterMs=" + liveRate.retryAfterMs
                                        + " rateLimitUntilMs=" + liveRate.rateLimitUntilMs
                                        + " consecutiveRateLimits=" + liveRate.consecutiveRateLimits
                                        + " source=CatalogSyncManager reason=pre_category_fetch"
                        );
                        return payload;
                    }
                    setLiveCategorySyncState(accountKey, category.id, "in_progress");
                }
                List<XtreamCodesService.Category> oneCategory = new ArrayList<>();
                oneCategory.add(category);
                // Categories are added one at a time as they are reached, so after each flush the
                // pending list holds only rows not yet merged.
                addCategories(accountKey, domain, oneCategory, payload);
                FetchResult itemsFetch = fetchItemsByCategoryFull(xtreamService, domain, category.id);
                int fetchedItems = itemsFetch.items != null ? itemsFetch.items.size() : 0;
                debugPayloadLog(
                        "SYNC_CATEGORY_FETCH_RESULT",
                        accountKey,
                        domain,
                        cycleId,
                        category.id,
                        fetchedItems,
                        0,
                        payload.items.size(),
                        payload.categories.size(),
                        configuredLimit,
                        "fetched"
                );
                // The run stops at the first failing category. A rate limit pauses at that index;
                // any other failure records the category and its error, and syncDomain saves the
                // index so the next run retries it.
                if (!itemsFetch.success) {
                    if ("LIVE".equals(domain)) {
                        if (itemsFetch.rateLimited) {
                            setLiveCategorySyncState(accountKey, category.id, "pending");
                        } else {
                            clearLiveCategorySyncState(accountKey, category.id);
                        }
                    }
                    if (itemsFetch.rateLimited) {
                        payload.pausedForPriority = true;
                        payload.pauseActiveDomain = "xtream_catalog_global_rate_limit";
                        payload.failedCategoryId = category.id;
                        payload.failedCategoryError = itemsFetch.error;
                        payload.sourceError = itemsFetch.error;
                        payload.sourceFailureClass = itemsFetch.failureClass;
                        payload.rateLimitDetected = true;
                        payload.startCategoryIndex = startIndex;
                        payload.totalCategories = totalCategories;
                        payload.nextCategoryIndex = i;
                        payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                        payload.fetchCompleted = false;
                        return payload;
                    }
                    payload.hasCategoryFailure = true;
                    payload.failedCategoryId = category.id;
                    payload.failedCategoryError = itemsFetch.error;
                    payload.sourceError = itemsFetch.error;
                    payload.sourceFailureClass = itemsFetch.failureClass;
                    payload.rateLimitDetected = itemsFetch.rateLimited;
                    payload.startCategoryIndex = startIndex;
                    payload.totalCategories = totalCategories;
                    payload.nextCategoryIndex = i;
                    payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                    payload.fetchCompleted = false;
                    return payload;
                }
                // Items are tagged "id|name" with the API category so mapping resolves them to the
                // right category even when their own group differs.
                if (itemsFetch.items != null) {
                    String cName = category.name != null && !category.name.trim().isEmpty()
                            ? category.name.trim()
                            : "Geral";
                    String itemGroup = category.id + "|" + cName;
                    for (ContentItem it : itemsFetch.items) {
                        if (it != null) it.setGroup(itemGroup);
                    }
                }
                if (shouldUseOversizedMovieCategoryPath(domain, fetchedItems)) {
                    OversizedCategoryPersistResult oversized = persistOversizedMovieCategory(
                            accountKey,
                            domain,
                            category,
                            itemsFetch.items != null ? itemsFetch.items : new ArrayList<ContentItem>(),
                            payload,
                            cycleId
                    );
                    // A chunked persistence failure is treated like a failed fetch at the same
                    // index, with the class and rate-limit flag derived from the error text.
                    if (!oversized.success) {
                        payload.hasCategoryFailure = true;
                        payload.failedCategoryId = category.id;
                        payload.failedCategoryError = oversized.error;
                        payload.sourceError = oversized.error;
                        payload.sourceFailureClass = classifySourceFailure(oversized.error);
                        payload.rateLimitDetected = isRateLimitError(oversized.error);
                        payload.startCategoryIndex = startIndex;
                        payload.totalCategories = totalCategories;
                        payload.nextCategoryIndex = i;
                        payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                        payload.fetchCompleted = false;
                        return payload;
                    }
                    debugPayloadLog(
                            "SYNC_CATEGORY_ITEMS_ACCEPTED",
                            accountKey,
                            domain,
                            cycleId,
                            category.id,
                            fetchedItems,
                            oversized.persistedItems,
                            payload.items.size(),
                            payload.categories.size(),
                            configuredLimit,
                            "oversized_persisted"
                    );
                    markCategorySynced(domain, category.id);
                    MigrationFlags.log(
                            "DOMAIN_SYNC_CATEGORY_DONE domain=" + domain
                                    + " categoryId=" + category.id
                                    + " items=" + oversized.persistedItems
                                    + " index=" + i
                                    + " total=" + totalCategories
                    );
                    // Broadcast after each oversized category because its items went straight to
                    // the repository and would otherwise appear only at the next flush.
                    dispatchSyncBroadcast(
                            accountKey,
                            domain,
                            repository.domainItemsCount(accountKey, domain),
                            cycleId,
                            false,
                            "oversized_category_complete"
                    );
                } else {
                    if ("LIVE".equals(domain)) {
                        setLiveCategorySyncState(accountKey, category.id, "waiting_flush");
                        payload.liveWaitingFlushCategoryIds.add(category.id);
                    }
                    int beforeItems = payload.items.size();
                    mapItemsToPayload(accountKey, domain, itemsFetch.items, payload, true);
                    int acceptedItems = payload.items.size() - beforeItems;
                    debugPayloadLog(
                            "SYNC_CATEGORY_ITEMS_ACCEPTED",
                            accountKey,
                            domain,
                            cycleId,
                            category.id,
                            fetchedItems,
                            acceptedItems,
                            payload.items.size(),
                            payload.categories.size(),
                            configuredLimit,
                            "accepted"
                    );
                    debugPayloadLog(
                            "SYNC_PAYLOAD_SIZE",
                            accountKey,
                            domain,
                            cycleId,
                            category.id,
                            fetchedItems,
                            acceptedItems,
                            payload.items.size(),
                            payload.categories.size(),
                            configuredLimit,
                            "post_category_append"
                    );
                    markCategorySynced(domain, category.id);
                    MigrationFlags.log(
                            "DOMAIN_SYNC_CATEGORY_DONE domain=" + domain
                                    + " categoryId=" + category.id
                                    + " items=" + fetchedItems
                                    + " index=" + i
                                    + " total=" + totalCategories
                    );
                    int pendingCatsBefore = payload.categories.size();
                    int pendingItemsBefore = payload.items.size();
                    // Thresholds are evaluated on the pending sizes after this category was
                    // appended: with about 100 items per category, five categories reach the
                    // category limit and trigger a flush.
                    String flushReason = resolveFlushReason(acceptedItems, pendingItemsBefore, pendingCatsBefore);
                    if (flushReason != null && (!payload.categories.isEmpty() || !payload.items.isEmpty())) {
                        // The wipe check comes before the write; an abort keeps the index at the
                        // current category and leaves the pending rows unwritten.
                        if (!isWipeGenerationCurrent(accountKey, requiredWipeGeneration)) {
                            payload.sourceError = "aborted_by_wipe";
                            payload.fetchCompleted = false;
                            payload.startCategoryIndex = startIndex;
                            payload.totalCategories = totalCategories;
                            payload.nextCategoryIndex = i;
                            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                            MigrationFlags.log(
                                    "SYNC_ABORT_WIPED account=" + accountKey
                                            + " domain=" + domain
                                            + " stage=progressive_merge"
                            );
                            return payload;
                        }
                        debugPayloadLog(
                                "SYNC_FLUSH_TRIGGER",
                                accountKey,
                                domain,
                                cycleId,
                                category.id,
                                fetchedItems,
                                acceptedItems,
                                pendingItemsBefore,
                                pendingCatsBefore,
                                configuredLimit,
                                flushReason
                        );
                        // i + 1 is the exclusive bound of categories persisted so far, including
                        // the one just processed.
                        int flushed = flushPendingPayload(accountKey, domain, payload, cycleId, flushReason, i + 1);
                        payload.hadProgressiveMerges = true;
                        int totalInDb = repository.domainItemsCount(accountKey, domain);
                        if (flushed > 0) {
                            dispatchSyncBroadcast(accountKey, domain, totalInDb, cycleId, false, flushReason);
                        }
                        MigrationFlags.log(
                                "PROGRESSIVE_MERGE domain=" + domain
                                        + " index=" + i
                                        + " mergedCats=" + pendingCatsBefore
                                        + " mergedItems=" + flushed
                                        + " totalDbItems=" + totalInDb
                                        + " flushReason=" + flushReason
                        );
                    }
                }
            }
            // The loop ended without a pause or failure; the next run starts at batchLimit, and
            // the fetch is complete once the window reached the last category.
            payload.startCategoryIndex = startIndex;
            payload.totalCategories = totalCategories;
            payload.nextCategoryIndex = batchLimit;
            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
            payload.fetchCompleted = batchLimit >= totalCategories;
            return payload;
        }

        // Non-progressive path: all categories, then the whole domain's items in one request.
        addCategories(accountKey, domain, apiCategories, payload);
        FetchResult fetchAllItems = fetchItemsResult(xtreamService, domain);
        if (!TextUtils.isEmpty(fetchAllItems.error)) {
            payload.sourceError = fetchAllItems.error;
            payload.sourceFailureClass = fetchAllItems.failureClass;
            payload.rateLimitDetected = fetchAllItems.rateLimited;
            if (fetchAllItems.rateLimited) {
                payload.pausedForPriority = true;
                payload.pauseActiveDomain = "xtream_catalog_global_rate_limit";
                payload.startCategoryIndex = 0;
                payload.totalCategories = totalCategories;
                payload.nextCategoryIndex = 0;
                payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
                payload.fetchCompleted = false;
                return payload;
            }
        }
        mapItemsToPayload(accountKey, domain, fetchAllItems.items, payload, true);
        payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
        // Because success requires a null error, this is true only for a successful item request
        // on a domain with at least one category.
        payload.fetchCompleted = fetchAllItems.success && (totalCategories > 0 || !TextUtils.isEmpty(fetchAllItems.error));
        payload.startCategoryIndex = 0;
        payload.totalCategories = totalCategories;
        payload.nextCategoryIndex = totalCategories;
        return payload;
    }

    /**
     * Maps a domain name to the matching list of the organized content; any other name yields a
     * new empty list.
     */
    private List<ContentItem> pickDomainList(XtreamDataManager.OrganizedContent organized, String domain) {
        if ("MOVIES".equals(domain)) {
            return organized.getMovies();
        }
        if ("SERIES".equals(domain)) {
            return organized.getSeries();
        }
        if ("LIVE".equals(domain)) {
            return organized.getChannels();
        }
        return new ArrayList<>();
    }

    /**
     * Turns the callback API into a blocking call: the callback fills single-element arrays and
     * counts down the latch, and this thread waits up to 40 s. The latch also makes the callback's
     * writes visible to this thread. An interrupt restores the thread's interrupt flag.
     */
    private CategoryFetchResult fetchCategoriesResult(XtreamCodesService service, String domain) {
        CountDownLatch latch = new CountDownLatch(1);
        final List<XtreamCodesService.Category>[] out = new List[]{new ArrayList<>()};
        final String[] error = new String[]{null};
        XtreamCodesService.XtreamCategoriesCallback cb = new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                out[0] = categories == null ? new ArrayList<>() : categories;
                latch.countDown();
            }

            @Override
            public void onError(String err) {
                error[0] = err;
                latch.countDown();
            }
        };
        if ("MOVIES".equals(domain)) service.getMovieCategories(cb);
        else if ("SERIES".equals(domain)) service.getSeriesCategories(cb);
        else service.getLiveCategories(cb);
        try {
            latch.await(40, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        CategoryFetchResult out2 = new CategoryFetchResult();
        out2.categories = out[0] == null ? new ArrayList<>() : out[0];
        out2.error = error[0];
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

    /**
     * Same blocking pattern for the whole domain's items, waiting 120 s for LIVE and 300 s for the
     * other domains; success means no error was reported.
     */
    private FetchResult fetchItemsResult(XtreamCodesService service, String domain) {
        CountDownLatch latch = new CountDownLatch(1);
        final List<ContentItem>[] out = new List[]{new ArrayList<>()};
        final String[] error = new String[]{null};
        XtreamCodesService.XtreamCallback cb = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                out[0] = items == null ? new ArrayList<>() : items;
                latch.countDown();
            }

            @Override
            public void onError(String err) {
                error[0] = err;
                latch.countDown();
            }
        };
        if ("MOVIES".equals(domain)) service.getMovies(null, cb);
        else if ("SERIES".equals(domain)) service.getSeries(null, cb);
        else service.getLiveChannels(null, cb);
        long timeoutSec = "LIVE".equals(domain) ? 120L : 300L;
        try {
            latch.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        FetchResult out2 = new FetchResult();
        out2.items = out[0] == null ? new ArrayList<>() : out[0];
        out2.success = error[0] == null;
        out2.error = error[0];
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

    /**
     * Tries up to three requests and returns the first non-empty result: the category page, the
     * same request once more, then, when a category was named, the uncategorised page of the same
     * size. With all three empty, success is true unless an error was reported; a null categoryId
     * skips the third request.
     */
    private FetchResult fetchItemsLimitedResult(XtreamCodesService service, String domain, String categoryId, int limit) {
        CountDownLatch latch = new CountDownLatch(1);
        final List<ContentItem>[] out = new List[]{new ArrayList<>()};
        final String[] error = new String[]{null};
        XtreamCodesService.XtreamCallback cb = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                out[0] = items == null ? new ArrayList<>() : items;
                latch.countDown();
            }

            @Override
            public void onError(String err) {
                error[0] = err;
                latch.countDown();
            }
        };
        if ("MOVIES".equals(domain)) service.getMoviesLimited(categoryId, limit, cb);
        else if ("SERIES".equals(domain)) service.getSeriesLimited(categoryId, limit, cb);
        else service.getLiveChannelsLimited(categoryId, limit, cb);
        try {
            latch.await("LIVE".equals(domain) ? 140L : 100L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        List<ContentItem> firstItems = out[0] == null ? new ArrayList<>() : out[0];
        if (!firstItems.isEmpty()) {
            FetchResult result = new FetchResult();
            result.items = firstItems;
            result.success = true;
            return result;
        }

        CountDownLatch retryLatch = new CountDownLatch(1);
        final List<ContentItem>[] retryOut = new List[]{new ArrayList<>()};
        // Starts from the first request's error, so an error survives when the retry returns
        // nothing without reporting one.
        final String[] retryError = new String[]{error[0]};
        XtreamCodesService.XtreamCallback retryCb = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                retryOut[0] = items == null ? new ArrayList<>() : items;
                retryLatch.countDown();
            }

            @Override
            public void onError(String err) {
                retryError[0] = err;
                retryLatch.countDown();
            }
        };
        if ("MOVIES".equals(domain)) service.getMoviesLimited(categoryId, limit, retryCb);
        else if ("SERIES".equals(domain)) service.getSeriesLimited(categoryId, limit, retryCb);
        else service.getLiveChannelsLimited(categoryId, limit, retryCb);
        try {
            retryLatch.await("LIVE".equals(domain) ? 140L : 100L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        List<ContentItem> retryItems = retryOut[0] == null ? new ArrayList<>() : retryOut[0];
        if (!retryItems.isEmpty()) {
            FetchResult result = new FetchResult();
            result.items = retryItems;
            result.success = true;
            return result;
        }

        if (!TextUtils.isEmpty(categoryId)) {
            MigrationFlags.log("SEED_FALLBACK_ALL_START domain=" + domain + " category=" + categoryId + " reason=empty_after_retry");
            CountDownLatch allCategoriesLatch = new CountDownLatch(1);
            final List<ContentItem>[] allCategoriesOut = new List[]{new ArrayList<>()};
            final String[] allCategoriesError = new String[]{retryError[0]};
            XtreamCodesService.XtreamCallback allCategoriesCb = new XtreamCodesService.XtreamCallback() {
                @Override
                public void onSuccess(List<ContentItem> items) {
                    allCategoriesOut[0] = items == null ? new ArrayList<>() : items;
                    allCategoriesLatch.countDown();
                }

                @Override
                public void onError(String err) {
                    allCategoriesError[0] = err;
                    allCategoriesLatch.countDown();
                }
            };
            if ("MOVIES".equals(domain)) service.getMoviesLimited(null, limit, allCategoriesCb);
            else if ("SERIES".equals(domain)) service.getSeriesLimited(null, limit, allCategoriesCb);
            else service.getLiveChannelsLimited(null, limit, allCategoriesCb);
            try {
                allCategoriesLatch.await("LIVE".equals(domain) ? 140L : 100L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            List<ContentItem> allCategoriesItems = allCategoriesOut[0] == null ? new ArrayList<>() : allCategoriesOut[0];
            if (!allCategoriesItems.isEmpty()) {
                MigrationFlags.log("SEED_FALLBACK_ALL_SUCCESS domain=" + domain + " category=" + categoryId + " items=" + allCategoriesItems.size());
                FetchResult result = new FetchResult();
                result.items = allCategoriesItems;
                result.success = true;
                return result;
            }
            MigrationFlags.log("SEED_FALLBACK_ALL_EMPTY domain=" + domain + " category=" + categoryId + " reason=still_empty");
            retryError[0] = allCategoriesError[0];
        }

        FetchResult out2 = new FetchResult();
        out2.items = retryItems;
        out2.success = !out2.items.isEmpty() || retryError[0] == null;
        out2.error = retryError[0];
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

    /**
     * Picks a small seed for the startup path. It probes up to maxCategoriesToProbe categories
     * with valid ids and returns the first that fills a whole page. Otherwise it keeps the largest
     * result, and below the domain threshold it tries one uncategorised probe. For example, MOVIES
     * with a best of 30 items (threshold 24) keeps that category as max_items_fallback.
     */
    private SeedPickResult pickStartupSeed(XtreamCodesService service,
                                           String domain,
                                           List<XtreamCodesService.Category> categories,
                                           int pageSizeLimit,
                                           int maxCategoriesToProbe) {
        SeedPickResult result = new SeedPickResult();
        result.items = new ArrayList<>();
        result.categoryId = "all";
        result.reason = "global_fallback";
        List<XtreamCodesService.Category> safeCategories = new ArrayList<>();
        if (categories != null) {
            for (XtreamCodesService.Category category : categories) {
                if (category != null && !TextUtils.isEmpty(category.id)) {
                    safeCategories.add(category);
                    if (safeCategories.size() >= Math.max(1, maxCategoriesToProbe)) break;
                }
            }
        }
        List<ContentItem> bestItems = new ArrayList<>();
        String bestCategoryId = null;
        int bestItemsCount = -1;
        for (XtreamCodesService.Category category : safeCategories) {
            FetchResult probe = fetchItemsLimitedResult(service, domain, category.id, pageSizeLimit);
            int itemsCount = probe.items == null ? 0 : probe.items.size();
            MigrationFlags.log("SEED_PICK try domain=" + domain + " category=" + category.id + " items=" + itemsCount + " source=startup_min_sync");
            // Only the first failing probe is recorded, so later errors do not overwrite the one
            // most likely to explain an empty seed.
            if (!probe.success && TextUtils.isEmpty(result.error)) {
                result.error = probe.error;
                result.failureClass = probe.failureClass;
                result.rateLimited = probe.rateLimited;
            }
            if (itemsCount >= pageSizeLimit) {
                result.items = probe.items;
                result.categoryId = category.id;
                result.reason = "pageSize";
                persistSeedSelection(domain, result.categoryId, itemsCount, result.reason);
                MigrationFlags.log("SEED_PERSISTED domain=" + domain + " category=" + result.categoryId + " items=" + itemsCount + " reason=" + result.reason);
                return result;
            }
            if (itemsCount > bestItemsCount) {
                bestItemsCount = itemsCount;
                bestItems = probe.items == null ? new ArrayList<ContentItem>() : probe.items;
                bestCategoryId = category.id;
            }
        }
        // Zero items in every probe yields "none" with no_candidate_ready, and syncDomain then
        // records the startup-min payload as empty.
        if (bestItemsCount > 0 && bestCategoryId != null) {
            int strongSeedThreshold = minSeedThresholdFor(domain);
            // A best result below the domain threshold triggers one uncategorised probe. For
            // example, on LIVE with best 12 items and threshold 20, the "all" probe must return at
            // least 20 items, or fewer than the page it asked for (then it holds the whole
            // catalog), or the seed is rejected outright. The weak category is not used as a
            // fallback in that case.
            if (bestItemsCount < strongSeedThreshold) {
                MigrationFlags.log("SEED_FALLBACK_ALL_THRESHOLD_TRY domain=" + domain
                        + " bestCategory=" + bestCategoryId
                        + " bestItems=" + bestItemsCount
                        + " minThreshold=" + strongSeedThreshold);
                FetchResult allProbe = fetchItemsLimitedResult(service, domain, null, pageSizeLimit);
                int allItemsCount = allProbe.items == null ? 0 : allProbe.items.size();
                MigrationFlags.log("SEED_FALLBACK_ALL_THRESHOLD_RESULT domain=" + domain
                        + " items=" + allItemsCount
                        + " minThreshold=" + strongSeedThreshold);
                if (allItemsCount >= strongSeedThreshold || (allItemsCount > 0 && allItemsCount < pageSizeLimit)) {
                    result.items = allProbe.items == null ? new ArrayList<ContentItem>() : allProbe.items;
                    result.categoryId = "all";
                    result.reason = "all_fallback_threshold";
                    persistSeedSelection(domain, result.categoryId, allItemsCount, result.reason);
                    MigrationFlags.log("SEED_PERSISTED domain=" + domain + " category=" + result.categoryId + " items=" + allItemsCount + " reason=" + result.reason);
                    return result;
                }
                result.items = new ArrayList<>();
                result.categoryId = "none";
                result.reason = "below_min_seed_threshold";
                return result;
            }
            result.items = bestItems;
            result.categoryId = bestCategoryId;
            result.reason = "max_items_fallback";
            persistSeedSelection(domain, result.categoryId, bestItemsCount, result.reason);
            MigrationFlags.log("SEED_PERSISTED domain=" + domain + " category=" + result.categoryId + " items=" + bestItemsCount + " reason=" + result.reason);
        } else {
            result.items = new ArrayList<>();
            result.categoryId = "none";
            result.reason = "no_candidate_ready";
        }
        return result;
    }

    /**
     * Seed thresholds: LIVE 20 items, every other domain 24.
     */
    private int minSeedThresholdFor(String domain) {
        if ("LIVE".equals(domain)) return 20;
        if ("SERIES".equals(domain)) return 24;
        return 24;
    }

    /**
     * Records the chosen seed in the "XtreamDataCache" preferences under keys suffixed with the
     * current cache scope. It is skipped for "none" or when the scope is unknown, and any domain
     * other than MOVIES or SERIES uses the LIVE prefix; write failures are ignored.
     */
    private void persistSeedSelection(String domain, String categoryId, int items, String reason) {
        if (TextUtils.isEmpty(categoryId) || "none".equalsIgnoreCase(categoryId)) return;
        try {
            XtreamDataManager manager = XtreamDataManager.getInstance(context);
            String scope = manager == null ? null : manager.getCurrentCacheScope();
            if (TextUtils.isEmpty(scope)) return;
            String keyPrefix = "seed_category_live";
            if ("MOVIES".equals(domain)) keyPrefix = "seed_category_movies";
            else if ("SERIES".equals(domain)) keyPrefix = "seed_category_series";
            context.getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                    .edit()
                    .putString(keyPrefix + "_" + scope, categoryId)
                    .putLong(keyPrefix + "_ts_" + scope, System.currentTimeMillis())
                    .putInt(keyPrefix + "_items_" + scope, Math.max(0, items))
                    .putString(keyPrefix + "_reason_" + scope, reason)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocking fetch of one category's full item list, waiting up to 180 s. Success needs both the
     * callback in time and an onSuccess; a timeout becomes "timeout_waiting_category_fetch",
     * classified TRANSIENT, and an onError without text becomes "unknown_error".
     */
    private FetchResult fetchItemsByCategoryFull(XtreamCodesService service, String domain, String categoryId) {
        CountDownLatch latch = new CountDownLatch(1);
        final List<ContentItem>[] out = new List[]{new ArrayList<>()};
        final boolean[] success = new boolean[]{false};
        final String[] error = new String[]{null};
        XtreamCodesService.XtreamCallback cb = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                out[0] = items == null ? new ArrayList<>() : items;
                success[0] = true;
                latch.countDown();
            }

            @Override
            public void onError(String err) {
                success[0] = false;
                error[0] = err;
                latch.countDown();
            }
        };
        if ("MOVIES".equals(domain)) service.getMovies(categoryId, cb);
        else if ("SERIES".equals(domain)) service.getSeries(categoryId, cb);
        else service.getLiveChannels(categoryId, cb);
        boolean completed;
        try {
            completed = latch.await(180L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            completed = false;
            Thread.currentThread().interrupt();
        }
        FetchResult out2 = new FetchResult();
        out2.items = out[0] == null ? new ArrayList<>() : out[0];
        out2.success = completed && success[0];
        out2.error = out2.success ? null : (error[0] != null ? error[0] : (completed ? "unknown_error" : "timeout_waiting_category_fetch"));
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

    /**
     * Appends failure metadata in a fixed form that extractMetadataValue can read back. For
     * example, base "category_fail id=7" with class TRANSIENT and source error "read timed out"
     * gives "category_fail id=7 failureClass=TRANSIENT sourceError=read_timed_out"; spaces become
     * underscores so each value stays one token.
     */
    private String buildSourceAwareError(String baseError, DomainPayload payload) {
        StringBuilder err = new StringBuilder();
        err.append(baseError == null ? "unknown_sync_error" : baseError);
        if (payload != null && !TextUtils.isEmpty(payload.sourceFailureClass)) {
            err.append(" failureClass=").append(payload.sourceFailureClass);
        }
        if (payload != null && payload.rateLimitDetected) {
            err.append(" rateLimit=true");
        }
        if (payload != null && !TextUtils.isEmpty(payload.sourceError)) {
            err.append(" sourceError=").append(safe(payload.sourceError).replace(' ', '_'));
        }
        return err.toString();
    }

    /**
     * Fills failure fields the new payload left empty from the previous state's error; an OK state
     * whose error text carries no failure metadata contributes nothing.
     */
    private void restoreSourceFailureContext(DomainPayload payload, SyncStateEntity previousState) {
        if (payload == null || previousState == null || TextUtils.isEmpty(previousState.lastError)) return;
        String lastError = previousState.lastError;
        String lastStatus = previousState.status;
        boolean hasFailureFlavor = hasExplicitFailureMetadata(lastError);
        if ("OK".equals(lastStatus) && !hasFailureFlavor) return;

        if (TextUtils.isEmpty(payload.sourceFailureClass)) {
            String persistedClass = extractFailureClass(lastError);
            // An explicit failureClass tag wins; otherwise the class is inferred from the whole
            // previous error text.
            payload.sourceFailureClass = TextUtils.isEmpty(persistedClass) ? classifySourceFailure(lastError) : persistedClass;
        }
        if (!payload.rateLimitDetected) {
            payload.rateLimitDetected = readRateLimitFlag(lastError) || isRateLimitError(lastError);
        }
        if (TextUtils.isEmpty(payload.sourceError)) {
            String sourceError = extractSourceError(lastError);
            if (!TextUtils.isEmpty(sourceError)) {
                payload.sourceError = sourceError;
            }
        }
    }

    private boolean hasExplicitFailureMetadata(String error) {
        if (TextUtils.isEmpty(error)) return false;
        return error.contains("failureClass=")
                || error.contains("rateLimit=")
                || error.contains("sourceError=")
                || isRateLimitError(error);
    }

    private String extractFailureClass(String error) {
        String value = extractMetadataValue(error, "failureClass=");
        return value != null ? value.replace(' ', '_') : null;
    }

    private boolean readRateLimitFlag(String error) {
        String flag = extractMetadataValue(error, "rateLimit=");
        return "true".equalsIgnoreCase(flag);
    }

    private String extractSourceError(String error) {
        return extractMetadataValue(error, "sourceError=");
    }

    /**
     * Reads the token after the marker up to the next space and turns underscores into spaces. For
     * "x failureClass=RATE_LIMIT rateLimit=true" the marker "failureClass=" gives "RATE LIMIT",
     * which extractFailureClass turns back into "RATE_LIMIT".
     */
    private String extractMetadataValue(String error, String marker) {
        if (TextUtils.isEmpty(error) || TextUtils.isEmpty(marker)) return null;
        int start = error.indexOf(marker);
        if (start < 0) return null;
        String tail = error.substring(start + marker.length()).trim();
        int space = tail.indexOf(' ');
        String raw = space >= 0 ? tail.substring(0, space) : tail;
        return raw.replace('_', ' ');
    }

    /**
     * Classifies by lower-cased substring, in order: rate limit, transient, empty or parse, client
     * HTTP, insufficient data, otherwise UNKNOWN. Order matters: "http_429 timeout" is RATE_LIMIT,
     * "http_503" TRANSIENT and "http_404" CLIENT_HTTP. A blank error gives NONE.
     */
    private String classifySourceFailure(String error) {
        if (TextUtils.isEmpty(error)) return "NONE";
        String normalized = error.trim().toLowerCase();
        if (normalized.contains("429") || normalized.contains("rate_limit")) return "RATE_LIMIT";
        if (normalized.contains("timeout")
                || normalized.contains("sockettimeout")
                || normalized.contains("falha_http")
                || normalized.contains("http_5")) {
            return "TRANSIENT";
        }
        if (normalized.contains("empty")
                || normalized.contains("end_of_input")
                || normalized.contains("parse")
                || normalized.contains("json")) {
            return "EMPTY_OR_PARSE";
        }
        if (normalized.contains("http_4") || normalized.contains("erro http 4") || normalized.contains("clienterror")) {
            return "CLIENT_HTTP";
        }
        if (normalized.contains("integrity") || normalized.contains("baseline_partial")) {
            return "INSUFFICIENT_DATA";
        }
        return "UNKNOWN";
    }

    public static String getActiveDomain() {
        return sActiveDomain;
    }

    /** @return true se 429/rate_limit */
    private boolean isRateLimitError(String s) {
        if (TextUtils.isEmpty(s)) return false;
        String lower = s.trim().toLowerCase();
        // Uses the same two tokens that classifySourceFailure maps to RATE_LIMIT, so the flag and
        // the class agree for a given text.
        return lower.contains("429") || lower.contains("rate_limit");
    }

    /**
     * True when the error looks like rate limiting, cancellation or interruption.
     */
    private boolean isSoftStuckError(String s) {
        if (TextUtils.isEmpty(s)) return false;
        String lower = s.trim().toLowerCase();
        // Wider than isRateLimitError: cancellations and interruptions also hold the saved index
        // instead of counting toward the stuck skip.
        return lower.contains("429")
                || lower.contains("rate_limit")
                || lower.contains("cancel")
                || lower.contains("interrupted")
                || lower.contains("cancellation");
    }

    private int perCategoryLimitFor(String domain) {
        // Per-category item limit: 500 for LIVE, 300 for the other domains.
        return "LIVE".equals(domain) ? 500 : 300;
    }

    /**
     * Returns the saved resume index, 0 for negative values, and 0 when it exceeds a known total,
     * for example saved 140 with 120 categories restarts at 0. With a total of 0 the saved value
     * is returned as is.
     */
    private int readProgressIndex(String accountKey, String domain, int totalCategories) {
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        int saved = prefs.getInt(progressKey(accountKey, domain, "idx"), 0);
        if (saved < 0) return 0;
        if (totalCategories > 0 && saved > totalCategories) {
            return 0;
        }
        return saved;
    }

    private int readProgressTotal(String accountKey, String domain) {
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        return Math.max(0, prefs.getInt(progressKey(accountKey, domain, "total"), 0));
    }

    /**
     * Fully synced means the done flag in the progress preferences, which only the successful end
     * of syncDomain sets and resetFullSyncProgress clears.
     */
    private boolean isDomainFullReal(String accountKey, String domain) {
        return readProgressDone(context, accountKey, domain);
    }

    private static boolean readProgressDone(Context context, String accountKey, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        return prefs.getBoolean(progressKey(accountKey, domain, "done"), false);
    }

    private void saveProgress(String accountKey, String domain, int nextIndex, int totalCategories, boolean fullSyncCompleted) {
        // Shorthand that resets the retry and stuck counts and clears the saved error.
        saveProgress(accountKey, domain, nextIndex, totalCategories, fullSyncCompleted, 0, 0, null);
    }

    private void saveProgress(
            String accountKey,
            String domain,
            int nextIndex,
            int totalCategories,
            boolean fullSyncCompleted,
            int retryCount,
            int stuckCount,
            String lastError
    ) {
        // All seven fields are written in one editor and applied together, with negatives clamped
        // to 0 and a fresh timestamp each time.
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(progressKey(accountKey, domain, "idx"), Math.max(0, nextIndex))
                .putInt(progressKey(accountKey, domain, "total"), Math.max(0, totalCategories))
                .putBoolean(progressKey(accountKey, domain, "done"), fullSyncCompleted)
                .putInt(progressKey(accountKey, domain, "retry"), Math.max(0, retryCount))
                .putInt(progressKey(accountKey, domain, "stuck"), Math.max(0, stuckCount))
                .putString(progressKey(accountKey, domain, "error"), lastError)
                .putLong(progressKey(accountKey, domain, "ts"), System.currentTimeMillis())
                .apply();
    }

    private int readProgressRetryCount(String accountKey, String domain) {
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        return Math.max(0, prefs.getInt(progressKey(accountKey, domain, "retry"), 0));
    }

    private int readProgressStuckCount(String accountKey, String domain) {
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        return Math.max(0, prefs.getInt(progressKey(accountKey, domain, "stuck"), 0));
    }

    /**
     * For example account "acc" and domain MOVIES with field "idx" give "acc_MOVIES_idx"; the
     * fields must match the suffix list in resetFullSyncProgress.
     */
    private static String progressKey(String accountKey, String domain, String field) {
        return accountKey + "_" + domain + "_" + field;
    }

    /**
     * Any domain other than MOVIES or SERIES maps to the live name, so callers must pass the exact
     * domain names.
     */
    private static String fullSyncWorkName(String domain, String accountKey) {
        if ("MOVIES".equals(domain)) return "movies_fullsync_" + accountKey;
        if ("SERIES".equals(domain)) return "series_fullsync_" + accountKey;
        return "live_fullsync_" + accountKey;
    }

    /**
     * Removes stored categories, and their items, that the API no longer lists.
     * CatalogPrunePolicy's gates must pass first. A suspicious API list blocks pruning unless
     * every orphan has an adult category name, and selectOrphansToDelete may still return nothing
     * to avoid wiping too much; every skip is logged with its reason.
     */
    private void maybePruneOrphansAfterFullMerge(String accountKey, String domain, DomainPayload payload) {
        if (payload == null) {
            return;
        }
        if (!CatalogPrunePolicy.canAttemptPrune(
                payload.apiCategoriesFetchOk,
                payload.apiCategoryIds,
                payload.fetchCompleted,
                payload.hasCategoryFailure,
                payload.rateLimitDetected
        )) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain
                    + " reason=gates"
                    + " apiOk=" + payload.apiCategoriesFetchOk
                    + " apiIds=" + (payload.apiCategoryIds != null ? payload.apiCategoryIds.size() : 0)
                    + " fetchCompleted=" + payload.fetchCompleted
                    + " catFail=" + payload.hasCategoryFailure
                    + " rateLimit=" + payload.rateLimitDetected);
            return;
        }
        java.util.List<CatalogRepository.CategoryModel> cats =
                repository.categories(accountKey, domain);
        int roomCats = (cats != null) ? cats.size() : 0;
        int apiCatCount = payload.apiCategoryIds.size();
        java.util.List<String> roomIds = new java.util.ArrayList<>();
        java.util.Map<String, String> idToName = new java.util.HashMap<>();
        if (cats != null) {
            for (CatalogRepository.CategoryModel c : cats) {
                if (c == null || TextUtils.isEmpty(c.categoryId)) continue;
                roomIds.add(c.categoryId);
                idToName.put(c.categoryId, c.name);
            }
        }
        java.util.List<String> orphans = CatalogPrunePolicy.findOrphanIds(roomIds, payload.apiCategoryIds);
        if (orphans.isEmpty()) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain + " reason=no_orphans");
            return;
        }
        java.util.Map<String, Boolean> adultByOrphan = new java.util.HashMap<>();
        boolean allAdult = true;
        for (String orphanId : orphans) {
            boolean adult = AdultContentPolicy.isAdultCategoryName(idToName.get(orphanId));
            adultByOrphan.put(orphanId, adult);
            if (!adult) allAdult = false;
        }
        if (CatalogPrunePolicy.isApiListSuspicious(apiCatCount, roomCats) && !allAdult) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain
                    + " reason=api_list_suspicious"
                    + " apiIds=" + apiCatCount
                    + " roomCats=" + roomCats
                    + " orphans=" + orphans.size());
            return;
        }
        java.util.List<String> prune = CatalogPrunePolicy.selectOrphansToDelete(orphans, adultByOrphan, roomCats);
        if (prune.isEmpty()) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain
                    + " reason=anti_wipe"
                    + " orphans=" + orphans.size()
                    + " roomCats=" + roomCats);
            return;
        }
        int itemsDeleted = repository.pruneOrphanCategoriesAndItems(accountKey, domain, prune);
        // Logged only: for example 10 orphans out of 15 stored categories give 10 > 7.5, so true.
        boolean adultMass = orphans.size() > roomCats * 0.5;
        MigrationFlags.log("DOMAIN_PRUNE_APPLIED account=" + accountKey + " domain=" + domain
                + " orphans=" + orphans.size()
                + " deleted=" + itemsDeleted
                + " adultMass=" + adultMass);
    }

    private static java.util.List<String> collectCategoryIds(
            java.util.List<XtreamCodesService.Category> categories
    ) {
        // Keeps API order and skips null or id-less categories, matching what addCategories adds.
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (categories == null) {
            return ids;
        }
        for (XtreamCodesService.Category c : categories) {
            if (c == null || TextUtils.isEmpty(c.id)) {
                continue;
            }
            ids.add(c.id);
        }
        return ids;
    }

    /**
     * Sort order counts from 0 within each call and skips null or id-less entries; blank names
     * become "Geral".
     */
    private void addCategories(String accountKey, String domain, List<XtreamCodesService.Category> items, DomainPayload payload) {
        if (items == null) return;
        int order = 0;
        for (XtreamCodesService.Category category : items) {
            if (category == null || TextUtils.isEmpty(category.id)) continue;
            String name = (category.name == null || category.name.trim().isEmpty()) ? "Geral" : category.name.trim();
            payload.categories.add(new CategoryEntity(accountKey, domain, category.id, name, order++));
        }
    }

    private void mapItemsToPayload(
            String accountKey,
            String domain,
            List<ContentItem> source,
            DomainPayload payload,
            boolean ensureCategoryMetadata
    ) {
        mapItemsToEntities(accountKey, domain, source, payload, payload.items, ensureCategoryMetadata);
    }

    /**
     * Converts content items to entities appended to target. The pending categories give a
     * name-to-id map, so an item whose group is a category name is stored under that category's
     * id. Unresolved items fall back to "uncategorized", and with ensureCategoryMetadata a missing
     * category row is added to the payload. For example a pending row (id "12", name "Action")
     * maps an item grouped "Action" to "12".
     */
    private void mapItemsToEntities(
            String accountKey,
            String domain,
            List<ContentItem> source,
            DomainPayload payload,
            List<ItemEntity> target,
            boolean ensureCategoryMetadata
    ) {
        if (source == null || target == null) return;
        java.util.Map<String, String> catNameToId = new java.util.HashMap<>();
        for (CategoryEntity c : payload.categories) {
            if (c.name == null || c.name.isEmpty()) continue;
            // Rows whose id equals their name are left out; they would map a name to itself.
            if (c.categoryId == null || c.categoryId.equals(c.name)) continue;
            catNameToId.put(c.name, c.categoryId);
        }
        // Categories added here are ordered after those already pending.
        int catOrder = payload.categories.size();
        java.util.Set<String> resolvePairsLogged = new java.util.HashSet<>();
        for (ContentItem ci : source) {
            if (ci == null) continue;
            // The same fallback id scheme as persistOnDemandCategoryItems, so both paths give an
            // item without an id the same key.
            String id = (ci.getId() == null || ci.getId().isEmpty())
                    ? Integer.toHexString((ci.getTitle() + "|" + ci.getUrl()).hashCode())
                    : ci.getId();

            String rawGroup = ci.getGroup();
            String rawGroupSafe = rawGroup != null ? rawGroup.trim() : "";
            String[] parsed = parseCategory(rawGroup);
            String categoryId = parsed[0];
            String categoryName = parsed[1];

            // The raw group is tried first, then the parsed id, each only against the name-to-id
            // map; each resolved pair is logged once per call.
            if (!catNameToId.isEmpty()
                    && !rawGroupSafe.isEmpty()
                    && catNameToId.containsKey(rawGroupSafe)) {
                String resolvedId = catNameToId.get(rawGroupSafe);
                if (resolvePairsLogged.add(rawGroupSafe + "->" + resolvedId)) {
                    MigrationFlags.log("CATEGORY_ID_RESOLVED domain=" + domain
                            + " from=" + rawGroupSafe
                            + " to=" + resolvedId);
                }
                categoryId = resolvedId;
                if (TextUtils.isEmpty(categoryName) || categoryName.equals(categoryId)) {
                    categoryName = rawGroupSafe;
                }
            } else if (!catNameToId.isEmpty()
                    && !TextUtils.isEmpty(categoryId)
                    && catNameToId.containsKey(categoryId)) {
                String resolvedId = catNameToId.get(categoryId);
                if (resolvePairsLogged.add(categoryId + "->" + resolvedId)) {
                    MigrationFlags.log("CATEGORY_ID_RESOLVED domain=" + domain
                            + " from=" + categoryId
                            + " to=" + resolvedId);
                }
                categoryId = resolvedId;
            }

            if (TextUtils.isEmpty(categoryId)) {
                categoryId = "uncategorized";
            }
            if (ensureCategoryMetadata) {
                ensureCategory(accountKey, domain, categoryId, categoryName, payload, catOrder++);
            }
            ItemEntity item = new ItemEntity(accountKey, domain, id);
            item.categoryId = categoryId;
            item.title = ci.getTitle();
            item.posterUrl = ci.getServerPosterUrl() != null ? ci.getServerPosterUrl() : ci.getPosterUrl();
            item.backdropUrl = ci.getBackdropUrl();
            item.year = ci.getYear();
            item.rating = ci.getRating();
            item.genre = ci.getGenre();
            item.contentType = ci.getType();
            item.streamUrl = ci.getUrl();
            item.description = ci.getDescription();
            item.updatedAt = System.currentTimeMillis();
            item.addedTimestamp = ci.getAddedTimestamp();
            target.add(item);
        }
    }

    /**
     * Does nothing when the payload already holds the id; otherwise adds a row whose blank or
     * digits-only name becomes "Geral".
     */
    private void ensureCategory(String accountKey, String domain, String categoryId, String categoryName, DomainPayload payload, int sortOrder) {
        for (CategoryEntity c : payload.categories) {
            if (c.categoryId.equals(categoryId)) return;
        }
        String name = categoryName == null ? "" : categoryName.trim();
        if (name.isEmpty() || name.matches("^\\d+$")) {
            name = "Geral";
        }
        payload.categories.add(new CategoryEntity(accountKey, domain, categoryId, name, sortOrder));
    }

    private String safe(String value) {
        // Null becomes empty and other values are trimmed, so log fields and error strings never
        // contain "null".
        return value == null ? "" : value.trim();
    }

    /**
     * Returns {id, name}. When the parser finds no numeric id, the raw group serves as both, which
     * mapItemsToEntities can then resolve by name.
     */
    private String[] parseCategory(String raw) {
        CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(raw);
        if (!parsed.hasNumericId()) {
            String fallback = parsed.raw.isEmpty() ? "" : parsed.raw;
            return new String[]{fallback, fallback};
        }
        return new String[]{parsed.id, parsed.name};
    }

    private int minThresholdFor(String domain) {
        return minThresholdForDomain(domain);
    }

    private static void debugSyncLog(String message, String accountKey, String domain, long cycleId,
                                     int batchSize, int pendingSize, int totalPersisted, long elapsedMs, String reason) {
        // no-op
    }

    private static void debugInteractiveResumeLog(String message, String accountKey, String domain,
                                                  long gateGeneration, String reason) {
        // no-op
    }

    private static void debugPayloadLog(String message, String accountKey, String domain, long cycleId,
                                        String categoryId, int fetchedItems, int acceptedItems,
                                        int pendingItems, int pendingCategories, int maxPendingItems,
                                        String flushReason) {
        // no-op
    }

    /**
     * Chooses why to flush, testing in order: one category with 2000 or more accepted items, 2000
     * or more pending items, or 5 or more pending categories. Null means keep accumulating.
     */
    private static String resolveFlushReason(int acceptedItems, int pendingItems, int pendingCategories) {
        if (acceptedItems >= 2000) {
            return "oversized_category";
        }
        if (pendingItems >= 2000) {
            return "pending_item_limit";
        }
        if (pendingCategories >= 5) {
            return "pending_category_limit";
        }
        return null;
    }

    /**
     * Null becomes "none" in log fields.
     */
    private static String safeDebugValue(String value) {
        return value == null ? "none" : value;
    }

    /**
     * Delayed send posted by dispatchSyncBroadcast. It runs on the main looper, re-reads the state
     * from the map, and drops itself if the cycle changed or the current account differs;
     * otherwise it sends the latest pending count and resets the pending fields.
     */
    private static final class CoalescedBroadcastRunnable implements Runnable {
        private final String stateKey;
        private final long cycleId;

        CoalescedBroadcastRunnable(String stateKey, long cycleId) {
            this.stateKey = stateKey;
            this.cycleId = cycleId;
        }

        @Override
        public void run() {
            BroadcastDispatchState st = sBroadcastStates.get(stateKey);
            if (st == null) {
                return;
            }
            // Holds the same monitor as dispatchSyncBroadcast, so a count stored just before the
            // send is the one sent.
            synchronized (st) {
                if (st.cycleId != cycleId) {
                    cancelPendingBroadcastLocked(st);
                    debugSyncLog(
                            "SYNC_BROADCAST_DROPPED_STALE",
                            st.accountKey,
                            st.domain,
                            cycleId,
                            st.pendingItemsCount,
                            st.pendingItemsCount,
                            0,
                            0L,
                            "coalesced_cycle_mismatch"
                    );
                    return;
                }
                // Same account resolution as resolveCurrentAccountKey, done inline because this
                // static nested class has no manager instance.
                String activeAccountKey = AccountScope.getLastAccountKey(st.appContext);
                if (TextUtils.isEmpty(activeAccountKey)) {
                    activeAccountKey = AccountScope.computeAccountKeyFromPrefs(
                            st.appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    );
                }
                if (!TextUtils.isEmpty(activeAccountKey) && !TextUtils.equals(activeAccountKey, st.accountKey)) {
                    cancelPendingBroadcastLocked(st);
                    sBroadcastStates.remove(stateKey, st);
                    debugSyncLog(
                            "SYNC_BROADCAST_DROPPED_STALE",
                            st.accountKey,
                            st.domain,
                            cycleId,
                            st.pendingItemsCount,
                            st.pendingItemsCount,
                            0,
                            0L,
                            "coalesced_account_invalid"
                    );
                    return;
                }
                int itemsCount = st.pendingItemsCount;
                String reason = st.pendingReason != null ? st.pendingReason : "coalesced_partial";
                st.pendingRunnable = null;
                st.pendingItemsCount = 0;
                st.pendingReason = null;
                // The next partial's delay is measured from this send: a call 400 ms later waits
                // 600 ms.
                st.lastPartialSentAtMs = SystemClock.elapsedRealtime();
                sendDomainSyncCompleteBroadcast(st.appContext, st.domain, itemsCount);
                debugSyncLog(
                        "SYNC_BROADCAST_SENT_PARTIAL",
                        st.accountKey,
                        st.domain,
                        cycleId,
                        itemsCount,
                        0,
                        itemsCount,
                        0L,
                        reason + "_coalesced"
                );
            }
        }
    }
}
