package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.worker.CatalogSyncWorker;
import com.dalnero.fusion.utils.DebugFallbackController;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates catalog sync per account across three domains (MOVIES, SERIES, LIVE), either inline
 * through syncNow or as chained WorkManager jobs. Static state is shared by every instance, so a
 * new instance created for a resume sees the same active domain and pending work.
 */
public class CatalogSyncManager {
    private static final ConcurrentHashMap<String, String> sInteractiveCatalogOwnerByAccount = new ConcurrentHashMap<>();

    private static final String[] PRIORITY_CONTROLLED_DOMAINS = { "MOVIES", "SERIES", "LIVE" };

    private static volatile String sActiveDomain = null;

    private static final Object sWorkStateLock = new Object();
    /**
     * Single thread, so rate-limit resumes and interactive-gate resumes run one at a time in
     * submission order and never overlap each other, and none of them runs on the main thread.
     */
    private static final ExecutorService sForegroundSyncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds unique work names of startup-min sequences that are reserved; entries are removed
     * under sWorkStateLock when no chain gets enqueued, so a later call can retry.
     */
    private static final Set<String> sPendingStartupMinSeqWorks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Context context;
    private final CatalogRepository repository;

    /**
     * Returns at once; the resume runs on sForegroundSyncExecutor. The application context is
     * captured so the queued task does not hold an Activity. An empty account key drops the event.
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
     * Only logs; this path enqueues nothing.
     */
    public static void onCatalogReleaseProbeSucceeded(Context context, String accountKey, String domain, String action) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) return;
        MigrationFlags.log("SYNC_RESUMED_AFTER_RATE_LIMIT account=" + accountKey
                + " domain=" + domain
                + " action=" + safeDebugValue(action)
                + " source=probe_success");
    }

    public boolean syncNow(String accountKey, String[] domains, boolean forceFull) {
        return syncNow(accountKey, domains, forceFull, false, true);
    }

    /**
     * Builds a MOVIES -> SERIES -> LIVE chain under one unique name per account, so each domain
     * starts only after the previous one succeeds. Skipped entirely while any of the three domains
     * is already syncing, even for forceFull.
     */
    public static void enqueueSequentialFullSync(Context context, String accountKey, boolean forceFull) {
        if (TextUtils.isEmpty(accountKey)) return;

        if (isSyncingDomain("MOVIES") || isSyncingDomain("SERIES") || isSyncingDomain("LIVE")) {
            MigrationFlags.log("FULLSYNC_SEQ_SKIP reason=already_syncing");
            return;
        }

        Context appContext = context.getApplicationContext();
        WorkManager wm = WorkManager.getInstance(appContext);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // REPLACE cancels a chain already queued under the same name; KEEP leaves an existing
        // chain alone and drops this one.
        ExistingWorkPolicy policy = forceFull
                ? ExistingWorkPolicy.REPLACE
                : ExistingWorkPolicy.KEEP;

        String workName = "fullsync_seq_" + accountKey;

        String[] sequentialOrder = new String[]{"MOVIES", "SERIES", "LIVE"};

        OneTimeWorkRequest moviesReq = null;
        OneTimeWorkRequest seriesReq = null;
        OneTimeWorkRequest liveReq = null;

        for (int i = 0; i < 3; i++) {
            // Each request carries a single domain, so a failure or retry with the exponential
            // backoff (30 s, then 60 s, 120 s, and so on) affects only that step of the chain.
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

            // Requests are assigned in loop order, so moviesReq holds sequentialOrder[0], not
            // necessarily MOVIES; the names only mark position in the chain.
            if (moviesReq == null) {
                moviesReq = req;
            } else if (seriesReq == null) {
                seriesReq = req;
            } else {
                liveReq = req;
            }
        }

        // The loop always runs three times, so all three are set here; the check only guards the
        // chain call.
        if (moviesReq != null && seriesReq != null && liveReq != null) {
            wm.beginUniqueWork(workName, policy, moviesReq)
                    .then(seriesReq)
                    .then(liveReq)
                    .enqueue();
            MigrationFlags.log("FULLSYNC_SEQ_ENQUEUED account=" + accountKey + " order=MOVIES,SERIES,LIVE");
        }
    }

    /**
     * Same chain as the full sync but with startupMinOnly=true, guarded by a reservation so
     * repeated startup calls do not enqueue twice unless force is set.
     */
    public static void enqueueSequentialStartupMinSync(Context context, String accountKey, boolean force) {
        if (TextUtils.isEmpty(accountKey)) return;

        Context appContext = context.getApplicationContext();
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
            // && binds tighter than ||, so each flag is true when either count is above zero; a
            // null repository leaves both false and the default order stands.
            boolean moviesFull = repo != null && repo.countCategoryPageReady(accountKey, "MOVIES") > 0 || (repo != null && repo.domainItemsCount(accountKey, "MOVIES") > 0);
            boolean seriesFull = repo != null && repo.countCategoryPageReady(accountKey, "SERIES") > 0 || (repo != null && repo.domainItemsCount(accountKey, "SERIES") > 0);
            // Movies already have data but series don't: start with series.
            if (moviesFull && !seriesFull) {
                // The rotated order still ends with MOVIES, so the domain that already has data is
                // filled last.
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
            // Releases the reservation so this account is not marked as pending while nothing was
            // actually enqueued.
            synchronized (sWorkStateLock) {
                sPendingStartupMinSeqWorks.remove(workName);
            }
        }
    }

    /**
     * Marks the domain active before enqueueing, so other domains see it through
     * currentPriorityPauseReason and yield; REPLACE discards any queued job for this domain.
     */
    public static void enqueueForcedStartupMinDomain(Context context, String accountKey, String domain) {
        if (TextUtils.isEmpty(accountKey) || TextUtils.isEmpty(domain)) return;
        setActiveDomain(domain, context);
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

    /**
     * Returns true only when every listed domain succeeded. Empty account, null or empty domains
     * return false without logging.
     */
    public boolean syncNow(String accountKey, String[] domains, boolean forceFull,
                           boolean startupMinOnly, boolean resumable) {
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

        // With several startup-min domains the run is sequential, and after the first failure the
        // remaining domains are skipped entirely, since !allOk short-circuits before syncDomain.
        // Exceptions here are not recorded as ERROR sync state, unlike the general loop below.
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

        boolean allOk = true;
        for (String domain : domains) {
            try {
                // The general path runs every domain even after an earlier failure; an exception
                // is stored as ERROR state for that domain only.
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

        // Readiness flags are set only after a successful non-startup run and are checked against
        // the stored state of all three domains, not just the ones synced in this call. Each flag
        // is set once; a later failure does not clear it.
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
                    // When LIVE is incomplete, VOD readiness can still be set from MOVIES and
                    // SERIES alone.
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

    /**
     * Pausing is wanted when any reason string is produced; null or empty means proceed.
     */
    private boolean shouldPauseForHigherPriority(String accountKey, String domain) {
        return !TextUtils.isEmpty(currentPriorityPauseReason(accountKey, domain));
    }

    /**
     * Checked in priority order: an interactive gate for the account, then the global catalog rate
     * limit, then a different active domain that still needs priority data, then any other domain
     * currently syncing. The returned text is used as the pause reason and in logs.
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
        // When this domain is the active one, or none is set, only another in-flight domain can
        // pause it, so two heavy domain syncs do not run at once.
        if (!TextUtils.isEmpty(activeDomain) && !activeDomain.equals(domain)) {
            if (doesDomainNeedPriorityData(accountKey, activeDomain)) {
                return activeDomain;
            }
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

    private String findOtherSyncingDomain(String domain) {
        for (String d : PRIORITY_CONTROLLED_DOMAINS) {
            if (!TextUtils.isEmpty(d) && !TextUtils.equals(d, domain) && isSyncingDomain(d)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Resumes at most one PAUSED domain after a domain completes, in priority order, and only when
     * the active domain is already usable, so paused work waits until the prioritized domain has
     * data.
     */
    private void resumeNextPausedDomainIfEligible(String accountKey, String completedDomain) {
        String activeDomain = sActiveDomain;
        if (!TextUtils.isEmpty(activeDomain) && !isDomainUsable(accountKey, activeDomain)) {
            MigrationFlags.log("PRIORITY_DRAIN_SKIP account=" + accountKey
                    + " active=" + activeDomain + " reason=active_not_usable");
            return;
        }

        // Clone so reordering cannot change the shared static array; an empty or null result falls
        // back to the fixed order.
        String[] order = reorderDomainsForPriority(PRIORITY_CONTROLLED_DOMAINS.clone());
        if (order == null || order.length == 0) {
            order = PRIORITY_CONTROLLED_DOMAINS;
        }
        for (String d : order) {
            if (TextUtils.isEmpty(d) || d.equals(completedDomain)) continue;
            if (isSyncingDomain(d)) continue;
            SyncStateEntity ss = repository.getSyncState(accountKey, d);
            if (ss != null && "PAUSED".equals(ss.status)) {
                // KEEP avoids replacing a job for this domain that is already queued.
                enqueueDomainSync(context, accountKey, false, d, ExistingWorkPolicy.KEEP, false, true);
                MigrationFlags.log("PRIORITY_DRAIN_RESUME account=" + accountKey
                        + " domain=" + d + " after=" + completedDomain);
                return;
            }
        }
    }

    /**
     * The gate generation goes with the task so the executor can drop it if the gate changed
     * before it ran.
     */
    private void resumePausedDomainsForInteractiveGate(String accountKey, String reason, long gateGeneration) {
        debugInteractiveResumeLog("SYNC_RESUME_GATE_SCHEDULED", accountKey, "none", gateGeneration, reason);
        sForegroundSyncExecutor.execute(() ->
                resumePausedDomainsForInteractiveGateOnExecutor(accountKey, reason, gateGeneration));
    }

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
            // The block reason is checked again before each step and after each repository read,
            // because the gate can change while this loop runs; a stale task stops without
            // enqueueing.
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
            if (ss != null && "PAUSED".equals(ss.status)) {
                // Even with a current gate, another priority reason such as the rate limit or an
                // in-flight domain stops the resume, so the resumed domain is not paused again
                // immediately.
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
                // Only one paused domain is resumed per gate event.
                return;
            }
        }
    }

}
