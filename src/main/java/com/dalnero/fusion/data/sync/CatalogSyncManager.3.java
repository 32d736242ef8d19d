package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.worker.CatalogSyncWorker;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CatalogSyncManager {
    /**
     * SYNC PER DOMINIO — stato per-domain dei broadcast durante il sync.
     */
    private static final class BroadcastDispatchState {
        /**
         * The application context is kept so that a pending runnable cannot hold on to an
         * Activity.
         */
        final Context appContext;
        final String accountKey;
        final String domain;
        long cycleId;
        boolean firstPartialSent;
        long lastPartialSentAtMs;
        int pendingItemsCount;
        String pendingReason;
        Runnable pendingRunnable;

        BroadcastDispatchState(Context context, String accountKey, String domain) {
            this.appContext = context.getApplicationContext();
            this.accountKey = accountKey;
            this.domain = domain;
        }
    }

    /**
     * Generations live only in memory and start again from 0 when the process restarts.
     */
    private static final ConcurrentHashMap<String, AtomicLong> sWipeGenerationByAccount = new ConcurrentHashMap<>();

    /**
     * SYNC PER DOMINIO — stato del broadcast per-domain.
     */
    private static final ConcurrentHashMap<String, BroadcastDispatchState> sBroadcastStates = new ConcurrentHashMap<>();

    // ── Priority Domain Sync ──

    private static final String[] PRIORITY_CONTROLLED_DOMAINS = {
        "MOVIES",
        "SERIES",
        "LIVE"
    };
    /**
     * Null until a domain is set or restored from preferences; while it is null, reordering does
     * nothing and every foreground request is treated as stale.
     */
    private static volatile String sActiveDomain = null; // dominio in primo piano; usato dal riordinamento foreground-first

    private static final Object sWorkStateLock = new Object();
    // Nomi delle work full-sync / startup-min riservate ma forse non ancora visibili in WorkManager.
    private static final Set<String> sPendingFullSyncWorks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> sPendingStartupMinSeqWorks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Accoda il full sync del dominio attivo se e' gia' usabile e non e' completo,
     * in sync, gia' in coda o bloccato dalla priorita' on-demand.
     */
    private static boolean requestForegroundSyncIfNeededInternal(Context appContext, String accountKey,
            String domain, boolean onDemandPriorityActive, String source) {
        CatalogRepository repo = CatalogRepository.getInstance(appContext);
        XtreamDataManager dataManager = XtreamDataManager.getInstance(appContext);
        XtreamCodesService codesService = dataManager != null ? dataManager.getXtreamService() : null;
        SyncStateEntity syncState = repo.getSyncState(accountKey, domain);
        boolean fullRealDone = readProgressDone(appContext, accountKey, domain);
        boolean structureReady = repo.isStructureReady(accountKey, domain);
        int pageReadyThreshold = repo.pageReadyThresholdForDomain(domain);
        boolean baselineReady = structureReady
                && repo.hasBaselineAtLeast(accountKey, domain, pageReadyThreshold);
        // Page-ready categories are counted only once the structure is ready; otherwise the count
        // stays 0.
        int pageReadyCategories = structureReady ? repo.countCategoryPageReady(accountKey, domain) : 0;
        // A domain is usable once its done marker is set, or when the structure is ready and
        // either the baseline reaches the page threshold or at least one category is page-ready.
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
        // The active-domain check runs after the usability values are computed and logged, so a
        // stale request still logs why the domain was or was not usable before it is dropped.
        if (!domain.equals(sActiveDomain)) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain + " source=" + source
                    + " reason=stale_request active=" + sActiveDomain);
            return false;
        }
        // While the service defers global catalog requests, nothing is enqueued; a rate-limit
        // resume is scheduled instead, and that call returns false if one is already scheduled for
        // the domain.
        if (codesService != null && codesService.shouldDeferGlobalCatalogRequests()) {
            scheduleRateLimitResumeIfNeeded(appContext, accountKey, domain, source, "foreground_guard");
            MigrationFlags.log("SYNC_DEFERRED_RATE_LIMIT account=" + accountKey
                    + " domain=" + domain
                    + " source=" + source
                    + " reason=foreground_guard");
            return false;
        }
        // The order of the skip checks below decides which reason gets logged when several
        // conditions hold at once: done, then not usable, then on-demand priority, then syncing,
        // then pending.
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
        // KEEP is passed as the policy, so a running work under the same name is never replaced; a
        // false result comes from the reservation guard, and the syncing and pending states are
        // read again to log the most specific reason.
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

    private static boolean isFullSyncPending(Context context, String accountKey, String domain) {
        String workName = fullSyncWorkName(domain, accountKey);
        // A name reserved here counts as pending even before WorkManager reports it, which closes
        // the gap between reservation and enqueue.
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
        // A domain set during this process always wins over the saved preference.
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
        // The volatile field is read once, so a change made during the loop cannot split the
        // result between two domains.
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
        // An index of -1 means the active domain is not in the list, and 0 means it is already
        // first; in both cases the same array is returned, not a copy.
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

    private final Context context;
    private final CatalogRepository repository;

    public CatalogSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.repository = CatalogRepository.getInstance(this.context);
    }

    public static void enqueueSync(Context context, String accountKey, boolean force, String[] domains,
            ExistingWorkPolicy policy) {
        // All account domains share one unique work name, so the given policy decides whether a
        // sync already queued for the account is kept or replaced.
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
        // Empty account keys are never counted and always report generation 0, so
        // isWipeGenerationCurrent with a captured 0 stays true for them.
        if (TextUtils.isEmpty(accountKey)) {
            return 0L;
        }
        // Each account has its own counter, starting at 1 on the first wipe; callers capture the
        // value and compare it later to find out whether a wipe happened in between.
        long generation = sWipeGenerationByAccount
                .computeIfAbsent(accountKey, ignored -> new AtomicLong(0L))
                .incrementAndGet();
        MigrationFlags.log("CATALOG_WIPE_GEN_BUMP account=" + shortAccount(accountKey)
                + " gen=" + generation);
        return generation;
    }

    public static long getWipeGeneration(String accountKey) {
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
        // An account that has never been wiped reports 0, so a generation of 0 captured before the
        // first wipe stops being current once that wipe happens.
        return capturedGeneration == getWipeGeneration(accountKey);
    }

    /**
     * Resetta il tracker di progresso per dominio dell'account.
     */
    public static void resetFullSyncProgress(Context context, String accountKey) {
        if (context == null || TextUtils.isEmpty(accountKey)) return;
        android.content.SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Only these three domains and seven suffixes are cleared; any other progress key for the
        // account stays in the preferences.
        String[] domains = new String[] { "LIVE",
                "MOVIES",
                "SERIES" };
        String[] suffixes = new String[] { "idx", "total", "done", "retry", "stuck", "error", "ts" };
        for (String d : domains) {
            for (String s : suffixes) {
                editor.remove(progressKey(accountKey, d, s));
            }
        }
        // apply() writes asynchronously, so a read made right after this call may still see the
        // old progress values on disk.
        editor.apply();
        MigrationFlags.log("FULLSYNC_PROGRESS_RESET account=" + shortAccount(accountKey));
    }

    private static String shortAccount(String accountKey) {
        // Keys shorter than 8 characters are logged whole, and null is logged as an empty string.
        if (accountKey == null || accountKey.length() < 8) {
            return accountKey == null ? "" : accountKey;
        }
        return accountKey.substring(0, 8);
    }

    /**
     * Cancella ogni sync in corso o schedulato per un account.
     */
    public static void cancelSyncForAccount(Context context, String accountKey, String reason) {
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        String safeReason = TextUtils.isEmpty(reason) ? "account_scope_switch" : reason;
        // Cancellation is best-effort: if one cancel throws, the ones after it are skipped, but
        // the in-memory reservations and broadcast state below are still cleared.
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
        // The lock matches the one used elsewhere for reservations, so a concurrent reserve cannot
        // interleave with this cleanup.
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
            // The state is removed from the map before it is reset under its own lock, so a later
            // dispatch for this account starts from a fresh state.
            BroadcastDispatchState state = sBroadcastStates.remove(stateKey);
            if (state != null) {
                // The pending runnable is cancelled before the counters are cleared, so a
                // broadcast already queued cannot fire with the old cycle.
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
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

        // Each domain gets its own unique work, so the domains run in parallel and one domain's
        // failure or backoff does not hold the others back.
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

            // The name is built inline here; it has the same shape as the one fullSyncWorkName is
            // expected to produce, so a change to one must match the other for dedup and
            // cancellation.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork("fullsync_" + domain + "_" + accountKey, policy, request);
        }
        MigrationFlags.log("FULLSYNC_PARALLEL_ENQUEUED account=" + accountKey
                + " domains=" + java.util.Arrays.toString(domains));
    }

    /**
     * Enqueue sync per UN SINGOLO dominio, con un work unique name per dominio.
     */
    public static boolean enqueueDomainSync(Context context,
            String accountKey, boolean force, String domain, ExistingWorkPolicy policy) {
        // Defaults to a full, resumable sync.
        return enqueueDomainSync(context, accountKey, force, domain, policy, false, true);
    }

    public static boolean enqueueDomainSync(Context context,
            String accountKey, boolean force, String domain, ExistingWorkPolicy policy,
            boolean startupMinOnly, boolean resumable) {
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
        // Startup-min work is deduped only off the main thread and only when the policy is not
        // REPLACE; on the main thread it is always enqueued.
        if (minOnly) {
            if (policy != ExistingWorkPolicy.REPLACE
                    && Looper.myLooper() != Looper.getMainLooper()
                    && isUniqueWorkActive(appContext, workName)) {
                com.dalnero.fusion.utils.XtreamCodesService.recordWorkerDeduped();
                MigrationFlags.log("SYNC_ENQUEUE_DEDUPED account=" + accountKey
                        + " domain=" + domain
                        + " work=" + workName
                        + " reason=unique_work_active");
                return false;
            }
        } else {
            // Full syncs go through the in-memory reservation, which also works on the main
            // thread; a failed reservation counts as a deduped worker.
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

    public static boolean scheduleRateLimitResumeIfNeeded(Context context, String accountKey,
            String domain, String source, String reason) {
        com.dalnero.fusion.utils.XtreamDataManager dataManager =
                com.dalnero.fusion.utils.XtreamDataManager.getInstance(
                        context.getApplicationContext());
        com.dalnero.fusion.utils.XtreamCodesService codesService =
                dataManager != null ? dataManager.getXtreamService() : null;
        // Without a service no resume can be scheduled, and this returns false.
        if (codesService == null) {
            return false;
        }
        // Only the first mark for a domain returns true; later calls log it as already scheduled.
        boolean scheduled = codesService.markCatalogResumeScheduled(domain);
        MigrationFlags.log((scheduled ? "SYNC_RESUME_SCHEDULED" : "SYNC_RESUME_ALREADY_SCHEDULED")
                + " account=" + accountKey
                + " domain=" + domain
                + " source=" + source
                + " reason=" + safeDebugValue(reason));
        return scheduled;
    }

}
