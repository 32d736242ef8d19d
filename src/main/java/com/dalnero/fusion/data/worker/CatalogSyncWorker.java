/*
 * Runs a background catalog sync for one account over a list of domains by calling
 * CatalogSyncManager.syncNow, and turns its result into a WorkManager result. When syncNow returns
 * false, it first reads each domain's stored sync state and returns success for rate-limit pauses,
 * partial resumes it re-enqueues, or other pauses. Otherwise it builds a DomainDecision per domain
 * from repository counts, sync-state age, debug overrides and failure counters. Those decisions
 * choose between one account-wide M3U fallback, keeping the local cache, or a retry. Failure
 * counts, last source and fallback times persist across runs in SharedPreferences under
 * "account_domain_field" keys, so each run's decision depends on earlier runs.
 */
package com.dalnero.fusion.data.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.utils.DebugFallbackController;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CatalogSyncWorker extends Worker {

    /**
     * Input-data key for the account whose catalog is synced; a missing or blank value makes
     * doWork return failure without retrying.
     */
    public static final String KEY_ACCOUNT_KEY = "accountKey";

    /**
     * Input-data key for the force flag, read with a default of false and passed unchanged to
     * syncNow.
     */
    public static final String KEY_FORCE = "force";

    /**
     * Input-data key for the startup-only flag; when it is true, domains left in SYNCING are not
     * re-enqueued as partial resumes.
     */
    public static final String KEY_STARTUP_MIN_ONLY = "startupMinOnly";

    /**
     * Input-data key for the resumable flag; unlike the other booleans it defaults to true when
     * absent.
     */
    public static final String KEY_RESUMABLE = "resumable";

    /**
     * Input-data key for the string array of domain names; a null or empty array makes doWork
     * return failure.
     */
    public static final String KEY_DOMAINS = "domains";

    /**
     * Compared with getRunAttemptCount, which starts at 0; once a failed run sees attempt 10 or
     * more, doWork returns failure instead of retry.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;
    /**
     * Number of failures counted by incrementFailureCount for one domain before
     * repeatedXtreamFailure becomes true.
     */
    private static final int XTREAM_FAILURES_BEFORE_M3U = 2;

    /**
     * Alternative run-attempt threshold for repeatedXtreamFailure; with attempts counted from 0,
     * the third run (attempt 2) meets it even if the failure counter is low.
     */
    private static final int M3U_FALLBACK_AFTER_ATTEMPTS = 2;
    /**
     * Fifteen minutes, measured from the last_m3u_fallback_at time stored per domain, during which
     * canUseM3UFallback stays false.
     */
    private static final long M3U_FALLBACK_COOLDOWN_MS = 15 * 60 * 1000L;
    private static final String SOURCE_RETRY = "RETRY";

    /**
     * Freshness window for LIVE: a last success older than 6 hours makes roomFresh false.
     */
    private static final long LIVE_CACHE_FRESH_MS = 6 * 60 * 60 * 1000L;
    /**
     * Freshness window for every domain other than LIVE: 24 hours.
     */
    private static final long VOD_CACHE_FRESH_MS = 24 * 60 * 60 * 1000L;
    private static final String SOURCE_CACHE = "CACHE";
    private static final String SOURCE_XTREAM = "XTREAM";
    private static final String SOURCE_M3U = "M3U";
    /**
     * Preferences file holding per-domain full-sync progress keys built by progressKey;
     * markDomainsProgressDone writes it and isDomainProgressDone reads it.
     */
    private static final String PREFS_FULLSYNC_PROGRESS = "catalog_fullsync_progress";
    /**
     * Same name as the string literal that markDomainsSource, markM3UFallbackTriggered,
     * incrementFailureCount and isM3UFallbackCooldownActive pass when they open the source-policy
     * preferences.
     */
    private static final String SOURCE_POLICY_PREFS = "catalog_source_policy";

    public CatalogSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String accountKey = getInputData().getString(KEY_ACCOUNT_KEY);
        boolean force = getInputData().getBoolean(KEY_FORCE, false);
        boolean startupMinOnly = getInputData().getBoolean(KEY_STARTUP_MIN_ONLY, false);
        // A missing flag counts as resumable, so callers must set it to false explicitly to
        // disable resuming.
        boolean resumable = getInputData().getBoolean(KEY_RESUMABLE, true);
        String[] domains = getInputData().getStringArray(KEY_DOMAINS);
        // WorkManager's run attempt count, 0 on the first run, drives both the give-up limit and
        // the M3U attempt threshold.
        int attempt = getRunAttemptCount();

        MigrationFlags.log("WORKER_SYNC_START account=" + accountKey + " attempt=" + attempt
                + " force=" + force + " startupMinOnly=" + startupMinOnly
                + " resumable=" + resumable
                + " domains=" + (domains != null ? domains.length : 0));

        MigrationFlags.log("SYNC_WORKER_STARTED account=" + accountKey
                + " attempt=" + attempt
                + " startupMinOnly=" + startupMinOnly
                + " domains=" + (domains != null ? domains.length : 0));
        // Called before input validation, so runs rejected below are still recorded as started.
        XtreamCodesService.recordWorkerStarted();

        // Invalid input returns failure before the try block, so the finally bookkeeping below
        // does not run for this path.
        if (accountKey == null || accountKey.trim().isEmpty() || domains == null || domains.length == 0) {
            MigrationFlags.log("WORKER_SYNC_END status=failure_input account=" + accountKey);
            return Result.failure();
        }

        // When a different account is now the current one, the job reports success so WorkManager
        // does not keep retrying sync for an account that is no longer active.
        if (isStaleAccount(accountKey)) {
            MigrationFlags.log("WORKER_SYNC_END account=" + accountKey + " status=stale_account_skip");
            return Result.success();
        }

        try {
            // True means the sync manager finished every requested domain; false sends the run
            // into the two recovery phases below.
            boolean syncResult = new CatalogSyncManager(getApplicationContext())
                    .syncNow(accountKey, domains, force, startupMinOnly, resumable);
            // First recovery phase: pauses and partial progress that the sync manager left in the
            // stored sync state end the run as success, because follow-up work is already
            // arranged.
            if (!syncResult) {
                CatalogRepository repository = CatalogRepository.getInstance(getApplicationContext());
                boolean deferredRateLimitPause = false;
                boolean partialResumePause = false;
                boolean explicitPriorityPause = false;
                // Within one domain the checks run in a fixed order: rate-limit pause, then
                // SYNCING partial resume, then any other PAUSED state; each earlier match skips
                // the later ones through continue.
                for (String domain : domains) {
                    // Staleness is checked again per domain, because the current account may
                    // change while this loop runs.
                    if (isStaleAccount(accountKey)) {
                        MigrationFlags.log("WORKER_PARTIAL_RESUME_SKIP account=" + accountKey
                                + " domain=" + domain
                                + " reason=stale_account");
                        continue;
                    }
                    SyncStateEntity state = repository.getSyncState(accountKey, domain);
                    // A PAUSED domain whose last error starts with a deferred rate-limit prefix
                    // gets a scheduled resume instead of an immediate retry.
                    if (state != null && "PAUSED".equals(state.status)
                            && isDeferredRateLimitError(state.lastError)) {
                        deferredRateLimitPause = true;
                        CatalogSyncManager.scheduleRateLimitResumeIfNeeded(
                                getApplicationContext(),
                                accountKey,
                                domain,
                                "CatalogSyncWorker",
                                "paused_rate_limit");
                        MigrationFlags.log("SYNC_DEFERRED_RATE_LIMIT account=" + accountKey
                                + " domain=" + domain
                                + " source=CatalogSyncWorker"
                                + " reason=paused_rate_limit");
                        continue;
                    }
                    // A domain still SYNCING after syncNow returned false has partial progress; it
                    // is charged one failure and re-enqueued with REPLACE, which supersedes any
                    // queued work of the same identity.
                    if (!startupMinOnly
                            && state != null
                            && "SYNCING".equals(state.status)) {
                        recordPartialResumeFailure(accountKey, domain, state);
                        CatalogSyncManager.enqueueDomainSync(
                                getApplicationContext(),
                                accountKey,
                                false,
                                domain,
                                ExistingWorkPolicy.REPLACE,
                                false,
                                true);
                        partialResumePause = true;
                        MigrationFlags.log("WORKER_RESUME_REENQUEUE account=" + accountKey
                                + " domain=" + domain
                                + " reason=partial_resume");
                        continue;
                    }
                    // Any other PAUSED domain counts as a deliberate priority pause, which is
                    // reported as success.
                    if (state != null && "PAUSED".equals(state.status)) {
                        explicitPriorityPause = true;
                        MigrationFlags.log("WORKER_PRIORITY_PAUSE account=" + accountKey
                                + " domain=" + domain
                                + " progress=" + state.progress);
                    }
                }
                // When several pause kinds occur in one run, the rate-limit status wins, then
                // partial resume, then priority pause, but every one of them returns success.
                if (deferredRateLimitPause) {
                    MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                            + " status=success_deferred_rate_limit attempt=" + attempt);
                    return Result.success();
                }
                if (partialResumePause) {
                    MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                            + " status=success_partial_resume attempt=" + attempt);
                    return Result.success();
                }
                if (explicitPriorityPause) {
                    MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                            + " status=success_priority_pause attempt=" + attempt);
                    return Result.success();
                }
            }
            // Second recovery phase, reached only when the first phase found no pause; each domain
            // is judged separately, then one account-wide outcome is chosen.
            if (!syncResult) {
                CatalogRepository repository = CatalogRepository.getInstance(getApplicationContext());
                SharedPreferences appPrefs = getApplicationContext()
                        .getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE);
                // M3U availability starts from whether an m3u_url is stored in AppPrefs, and
                // DebugFallbackController may change that result.
                boolean hasM3u = DebugFallbackController.resolveM3UAvailability(
                        getApplicationContext(),
                        !TextUtils.isEmpty(appPrefs.getString("m3u_url", "")));
                boolean anyRetry = false;
                boolean anyM3u = false;
                boolean anyCacheSuccess = false;
                List<DomainDecision> decisions = new ArrayList<>();
                // Each evaluation also increments the domain's persistent failure counter, so
                // every failed run raises the counters of all listed domains, including those that
                // end up on CACHE.
                for (String domain : domains) {
                    if (TextUtils.isEmpty(domain)) {
                        continue;
                    }
                    DomainDecision decision = evaluateDomainDecision(repository, accountKey, domain, hasM3u, attempt);
                    decisions.add(decision);
                    logDomainHealthSnapshot(accountKey, attempt, decision);
                    logWorkerFallbackDecision(accountKey, attempt, decision);
                    // Anything other than M3U or CACHE, which means RETRY here, marks the whole
                    // account as needing a retry.
                    if (SOURCE_M3U.equals(decision.chosenSource)) {
                        anyM3u = true;
                    } else if (SOURCE_CACHE.equals(decision.chosenSource)) {
                        anyCacheSuccess = true;
                    } else {
                        anyRetry = true;
                    }
                }
                // The fallback is triggered once for the whole account, not per domain; on success
                // every listed domain is marked as M3U-sourced, synced and progress-complete.
                if (anyM3u) {
                    try {
                        XtreamDataManager dataManager = XtreamDataManager.getInstance(getApplicationContext());
                        // When getInstance returns null no fallback is attempted and anyRetry
                        // keeps its value, so a run where every other domain chose CACHE can still
                        // end in cache success.
                        if (dataManager != null) {
                            MigrationFlags.log("XTREAM_FAILED_M3U_FALLBACK_TRIGGERED account=" + accountKey
                                    + " attempt=" + attempt);
                            boolean fallbackOk = dataManager.triggerM3UFallbackSync();
                            MigrationFlags.log("WORKER_M3U_FALLBACK_RESULT ok=" + fallbackOk
                                    + " account=" + accountKey + " attempt=" + attempt);
                            if (fallbackOk) {
                                markDomainsSource(accountKey, domains, SOURCE_M3U, false);
                                // Writing the fallback time starts the fifteen-minute cooldown
                                // that blocks another M3U fallback for these domains.
                                markM3UFallbackTriggered(accountKey, domains);
                                markDomainsSyncedFromFallback(repository, accountKey, domains);
                                markDomainsProgressDone(repository, accountKey, domains);
                                // Must follow markDomainsProgressDone, because the ready flags are
                                // derived from the done keys it writes.
                                refreshDatasetReadyFlags(accountKey);
                                logSourceDecisionSummary(accountKey, attempt, decisions, SOURCE_M3U, true, anyCacheSuccess);
                                MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                                        + " status=success_m3u_fallback attempt=" + attempt);
                                return Result.success();
                            }
                            // A failed fallback leaves the account needing a retry
                            anyRetry = true;
                        }
                    } catch (Exception e) {
                        MigrationFlags.log("WORKER_M3U_FALLBACK_ERROR error=" + e.getMessage());
                        anyRetry = true;
                    }
                }
                // The cache is accepted only when no domain needed a retry; a mix of CACHE and
                // RETRY domains falls through to the retry path.
                if (anyCacheSuccess && !anyRetry) {
                    markDomainsSource(accountKey, domains, SOURCE_CACHE, false);
                    markDomainsSyncedFromCache(repository, accountKey, domains);
                    logSourceDecisionSummary(accountKey, attempt, decisions, SOURCE_CACHE, false, true);
                    MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                            + " status=success_valid_cache_preserved attempt=" + attempt);
                    return Result.success();
                }
                logSourceDecisionSummary(accountKey, attempt, decisions, SOURCE_RETRY, false, anyCacheSuccess);
            }

            MigrationFlags.log("WORKER_SYNC_END account=" + accountKey
                    + " status=" + (syncResult ? "success" : "retry")
                    + " attempt=" + attempt);
            if (syncResult) {
                // A full sync restores XTREAM as each domain's source and resets its failure
                // counter and stored failure class.
                markDomainsSource(accountKey, domains, SOURCE_XTREAM, true);
                logSourceDecisionSummary(accountKey, attempt, null, SOURCE_XTREAM, false, false);
                return Result.success();
            }
            // For example, a failing run with attempt 10 gives up with failure, while attempt 9
            // still asks WorkManager for another retry.
            if (attempt >= MAX_RETRY_ATTEMPTS) {
                MigrationFlags.log("WORKER_SYNC_MAX_RETRY account=" + accountKey
                        + " attempts=" + attempt
                        + " giving_up=true");
                return Result.failure();
            }
            return Result.retry();
        } finally {
            XtreamCodesService.recordWorkerFinished();
            XtreamCodesService.logDebugNetworkSummary("worker_finally");
            MigrationFlags.log("SYNC_WORKER_FINISHED account=" + accountKey
                    + " startupMinOnly=" + startupMinOnly
                    + " domains=" + (domains != null ? domains.length : 0));
            // Lets the sync manager align its tracked work state with this run's account, domains
            // and startup flag after every outcome.
            CatalogSyncManager.reconcileTrackedWorkState(
                    getApplicationContext(),
                    accountKey,
                    domains,
                    startupMinOnly);
        }
    }

    /**
     * Returns false on a blank key, on no known current account, or on any exception, so
     * uncertainty lets the sync proceed rather than skip.
     */
    private boolean isStaleAccount(String accountKey) {
        if (TextUtils.isEmpty(accountKey)) return false;
        try {
            String currentAccount = AccountScope.getLastAccountKey(getApplicationContext());
            return !TextUtils.isEmpty(currentAccount) && !TextUtils.equals(accountKey, currentAccount);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds one domain's decision from stored state; for example, a LIVE domain whose last
     * success was 7 hours ago is not fresh, because its window is 6 hours. M3U needs all seven
     * conditions; since cacheSustainsExperience equals roomUsable, M3U is only chosen when the
     * cache is unusable. In that case baselineReady is false, so localStateInsufficient is always
     * true.
     */
    private DomainDecision evaluateDomainDecision(@NonNull CatalogRepository repository,
                                                  @NonNull String accountKey,
                                                  @NonNull String domain,
                                                  boolean hasM3u,
                                                  int attempt) {
        DomainDecision decision = new DomainDecision();
        decision.domain = domain;
        decision.attempt = attempt;

        DebugFallbackController.logFlagState(getApplicationContext(), "CatalogSyncWorker:" + domain);

        SyncStateEntity state = repository.getSyncState(accountKey, domain);
        decision.categoriesCount = repository.domainCategoriesCount(accountKey, domain);
        decision.itemsCount = repository.domainItemsCount(accountKey, domain);
        decision.previewThreshold = repository.pageReadyThresholdForDomain(domain);
        decision.minUsableItems = minUsableItemsFor(domain, decision.previewThreshold);
        // Ready-category pages are only counted when the domain has at least one category.
        decision.readyCategories = decision.categoriesCount > 0
                ? repository.countCategoryPageReady(accountKey, domain)
                : 0;
        decision.fullRealDone = repository.isDomainFullySynced(accountKey, domain);
        decision.structureReady = decision.categoriesCount > 0;
        decision.baselineReady = decision.structureReady
                && repository.hasBaselineAtLeast(accountKey, domain, decision.previewThreshold);
        // Enough local data means a full sync, or categories plus either a baseline of
        // minUsableItems items or at least one ready category page.
        decision.roomSufficient = decision.fullRealDone
                || (decision.structureReady
                && (repository.hasBaselineAtLeast(accountKey, domain, decision.minUsableItems)
                || decision.readyCategories > 0));
        decision.roomUsable = decision.fullRealDone || decision.baselineReady || decision.readyCategories > 0;
        // A last-success time of 0 means never succeeded, so the age becomes Long.MAX_VALUE;
        // Math.max clamps timestamps in the future to an age of 0.
        decision.lastSuccessAt = state != null ? state.lastSuccessAt : 0L;
        decision.lastSuccessAgeMs = decision.lastSuccessAt > 0L
                ? Math.max(0L, System.currentTimeMillis() - decision.lastSuccessAt)
                : Long.MAX_VALUE;
        decision.roomFresh = decision.lastSuccessAt > 0L && decision.lastSuccessAgeMs <= freshnessWindowFor(domain);

        // Debug overrides run after the real values are read, so they replace what the repository
        // reported; they are applied in a fixed order: empty, stale, insufficient.
        if (DebugFallbackController.isRoomForcedEmpty(getApplicationContext())) {
            MigrationFlags.log("DEBUG_FORCE_ROOM_EMPTY domain=" + domain);
            decision.categoriesCount = 0;
            decision.itemsCount = 0;
            decision.readyCategories = 0;
            decision.structureReady = false;
            decision.baselineReady = false;
            decision.roomSufficient = false;
            decision.roomUsable = false;
            decision.fullRealDone = false;
            decision.lastSuccessAt = 0L;
            decision.lastSuccessAgeMs = Long.MAX_VALUE;
            decision.roomFresh = false;
        }
        if (DebugFallbackController.isRoomForcedStale(getApplicationContext())) {
            MigrationFlags.log("DEBUG_FORCE_ROOM_STALE domain=" + domain);
            decision.roomFresh = false;
            // The forced age is one minute past the domain's window, so logs show a value that is
            // actually stale.
            decision.lastSuccessAgeMs = freshnessWindowFor(domain) + 60_000L;
        }
        if (DebugFallbackController.isRoomForcedInsufficient(getApplicationContext())) {
            MigrationFlags.log("DEBUG_FORCE_ROOM_INSUFFICIENT domain=" + domain);
            decision.roomSufficient = false;
            decision.baselineReady = false;
        }

        decision.sourceFailureClass = classifyFailureClass(state != null ? state.lastError : null);
        decision.rateLimitDetected = "RATE_LIMIT".equals(decision.sourceFailureClass);
        // Persists the incremented count together with the current failure class and time; the
        // first failure on a domain yields 1.
        decision.consecutiveFailures = incrementFailureCount(accountKey, domain, decision.sourceFailureClass);
        decision.fallbackCooldownActive = isM3UFallbackCooldownActive(accountKey, domain);
        // For example, on the first run (attempt 0, counter now 1) this is false; on the second
        // run (attempt 1, counter now 2) it becomes true.
        decision.repeatedXtreamFailure = decision.consecutiveFailures >= XTREAM_FAILURES_BEFORE_M3U
                || attempt >= M3U_FALLBACK_AFTER_ATTEMPTS;
        decision.cacheSustainsExperience = decision.roomUsable;
        decision.localStateInsufficient = !decision.roomFresh || !decision.roomSufficient || !decision.baselineReady;
        // An empty or UNKNOWN failure class never permits M3U, even when every other condition
        // holds.
        boolean hasMeaningfulSourceFailure = !TextUtils.isEmpty(decision.sourceFailureClass)
                && !"UNKNOWN".equals(decision.sourceFailureClass);
        decision.canUseM3UFallback = hasM3u
                && decision.repeatedXtreamFailure
                && !decision.cacheSustainsExperience
                && decision.localStateInsufficient
                && !decision.fallbackCooldownActive
                && !decision.rateLimitDetected
                && hasMeaningfulSourceFailure;

        if (decision.rateLimitDetected) {
            MigrationFlags.log("RATE_LIMIT_DETECTED domain=" + domain
                    + " attempt=" + attempt
                    + " consecutiveFailures=" + decision.consecutiveFailures);
            // The logged source matches the choice made below, because a rate limit always makes
            // canUseM3UFallback false.
            MigrationFlags.log("RATE_LIMIT_NO_ALL_FALLBACK domain=" + domain
                    + " blockedAllFallback=true"
                    + " chosenSource=" + (decision.roomUsable ? SOURCE_CACHE : SOURCE_RETRY));
        }

        // M3U takes precedence over cache, but only when the conditions above hold; otherwise any
        // usable cache wins over retry.
        if (decision.canUseM3UFallback) {
            decision.chosenSource = SOURCE_M3U;
        } else if (decision.roomUsable) {
            decision.chosenSource = SOURCE_CACHE;
        } else {
            decision.chosenSource = SOURCE_RETRY;
        }
        return decision;
    }

    private void logDomainHealthSnapshot(String accountKey, int attempt, DomainDecision decision) {
        MigrationFlags.log("DOMAIN_HEALTH_SNAPSHOT account=" + accountKey
                + " domain=" + decision.domain
                + " attempt=" + attempt
                + " sourceFailureClass=" + decision.sourceFailureClass
                + " roomUsable=" + decision.roomUsable
                + " roomFresh=" + decision.roomFresh
                + " roomSufficient=" + decision.roomSufficient
                + " baselineReady=" + decision.baselineReady
                + " lastSuccessAge=" + printableAge(decision.lastSuccessAgeMs)
                + " categories=" + decision.categoriesCount
                + " items=" + decision.itemsCount
                + " readyCategories=" + decision.readyCategories
                + " consecutiveFailures=" + decision.consecutiveFailures
                + " rateLimit=" + decision.rateLimitDetected
                + " repeatedFailure=" + decision.repeatedXtreamFailure
                + " cacheSustainsExperience=" + decision.cacheSustainsExperience
                + " localStateInsufficient=" + decision.localStateInsufficient
                + " cooldownActive=" + decision.fallbackCooldownActive
                + " canUseM3UFallback=" + decision.canUseM3UFallback
                + " chosenSource=" + decision.chosenSource);
    }

    private void logWorkerFallbackDecision(String accountKey, int attempt, DomainDecision decision) {
        MigrationFlags.log("WORKER_FALLBACK_DECISION account=" + accountKey
                + " domain=" + decision.domain
                + " attempt=" + attempt
                + " sourceFailureClass=" + decision.sourceFailureClass
                + " roomUsable=" + decision.roomUsable
                + " roomFresh=" + decision.roomFresh
                + " roomSufficient=" + decision.roomSufficient
                + " baselineReady=" + decision.baselineReady
                + " consecutiveFailures=" + decision.consecutiveFailures
                + " repeatedFailure=" + decision.repeatedXtreamFailure
                + " chosenSource=" + decision.chosenSource
                + " canUseM3UFallback=" + decision.canUseM3UFallback
                + " cooldownActive=" + decision.fallbackCooldownActive);

        // A CACHE choice logs two lines: one recording that the cache is kept, and one giving the
        // reason M3U was not used.
        if (SOURCE_CACHE.equals(decision.chosenSource)) {
            MigrationFlags.log("XTREAM_FAILED_USING_VALID_CACHE domain=" + decision.domain
                    + " failureClass=" + decision.sourceFailureClass
                    + " attempt=" + attempt
                    + " preservedCache=true");
            MigrationFlags.log("XTREAM_FAILED_NO_M3U_YET domain=" + decision.domain
                    + " failureClass=" + decision.sourceFailureClass
                    + " attempt=" + attempt
                    + " reason=" + buildNoM3UReason(decision)
                    + " roomUsable=" + decision.roomUsable
                    + " roomFresh=" + decision.roomFresh
                    + " roomSufficient=" + decision.roomSufficient
                    + " baselineReady=" + decision.baselineReady
                    + " consecutiveFailures=" + decision.consecutiveFailures
                    + " cooldownActive=" + decision.fallbackCooldownActive);
        } else if (SOURCE_M3U.equals(decision.chosenSource)) {
            MigrationFlags.log("XTREAM_FAILED_M3U_LAST_RESORT_TRIGGERED domain=" + decision.domain
                    + " failureClass=" + decision.sourceFailureClass
                    + " attempt=" + attempt
                    + " roomUsable=" + decision.roomUsable
                    + " roomFresh=" + decision.roomFresh
                    + " roomSufficient=" + decision.roomSufficient
                    + " baselineReady=" + decision.baselineReady
                    + " consecutiveFailures=" + decision.consecutiveFailures
                    + " repeatedFailure=" + decision.repeatedXtreamFailure
                    + " cooldownActive=" + decision.fallbackCooldownActive);
        } else {
            MigrationFlags.log("XTREAM_FAILED_NO_M3U_YET domain=" + decision.domain
                    + " failureClass=" + decision.sourceFailureClass
                    + " attempt=" + attempt
                    + " reason=" + buildNoM3UReason(decision)
                    + " roomUsable=" + decision.roomUsable
                    + " roomFresh=" + decision.roomFresh
                    + " roomSufficient=" + decision.roomSufficient
                    + " baselineReady=" + decision.baselineReady
                    + " consecutiveFailures=" + decision.consecutiveFailures
                    + " cooldownActive=" + decision.fallbackCooldownActive);
        }
    }

    /**
     * Reports the first unmet M3U condition, checked in a fixed order; the final reason covers no
     * M3U URL or a failure class that is empty or UNKNOWN.
     */
    private String buildNoM3UReason(DomainDecision decision) {
        if (decision == null) {
            return "unknown";
        }
        if (decision.rateLimitDetected) {
            return "rate_limit_preserve_cache_or_retry";
        }
        if (decision.cacheSustainsExperience) {
            return "cache_still_usable";
        }
        if (!decision.repeatedXtreamFailure) {
            return "awaiting_repeated_failure_threshold";
        }
        if (!decision.localStateInsufficient) {
            return "local_state_still_sufficient";
        }
        if (decision.fallbackCooldownActive) {
            return "cooldown_active";
        }
        return "m3u_unavailable_or_failure_not_meaningful";
    }

    /**
     * Per-domain entries take the form "domain:source:failureClass", joined by commas; a null
     * list, passed on full success, logs an empty domains field.
     */
    private void logSourceDecisionSummary(String accountKey,
                                          int attempt,
                                          List<DomainDecision> decisions,
                                          String chosenSource,
                                          boolean usedM3u,
                                          boolean preservedCache) {
        StringBuilder perDomain = new StringBuilder();
        if (decisions != null) {
            for (DomainDecision decision : decisions) {
                if (perDomain.length() > 0) {
                    perDomain.append(',');
                }
                perDomain.append(decision.domain)
                        .append(':')
                        .append(decision.chosenSource)
                        .append(':')
                        .append(decision.sourceFailureClass);
            }
        }
        MigrationFlags.log("SOURCE_DECISION_SUMMARY account=" + accountKey
                + " attempt=" + attempt
                + " chosenSource=" + chosenSource
                + " preservedCache=" + preservedCache
                + " usedM3U=" + usedM3u
                + " domains=" + perDomain);
    }

    /**
     * Marks every non-empty domain OK at 100, passing 0L where the fallback variant passes the
     * current time, and recording a note that the cache was kept.
     */
    private void markDomainsSyncedFromCache(@NonNull CatalogRepository repository,
                                            @NonNull String accountKey,
                                            @NonNull String[] domains) {
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            repository.setSyncState(accountKey, domain,
                    "OK",
                    100,
                    0L,
                    "cache_preserved_after_xtream_failure");
        }
    }

    /**
     * A single timestamp is taken before the loop, so all domains get the same value.
     */
    private void markDomainsSyncedFromFallback(@NonNull CatalogRepository repository,
                                               @NonNull String accountKey,
                                               @NonNull String[] domains) {
        long now = System.currentTimeMillis();
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            repository.setSyncState(accountKey, domain,
                    "OK",
                    100,
                    now,
                    null);
        }
    }

    /**
     * Writes a finished progress record per domain: index 0, total equal to the category count
     * clamped at 0, done true, retry and stuck counters 0, error removed, and the current time.
     * All edits go out in one apply.
     */
    private void markDomainsProgressDone(@NonNull CatalogRepository repository,
                                         @NonNull String accountKey,
                                         @NonNull String[] domains) {
        android.content.SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREFS_FULLSYNC_PROGRESS, android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            int total = repository.domainCategoriesCount(accountKey, domain);
            editor.putInt(progressKey(accountKey, domain, "idx"), 0);
            editor.putInt(progressKey(accountKey, domain, "total"), Math.max(0, total));
            editor.putBoolean(progressKey(accountKey, domain, "done"), true);
            editor.putInt(progressKey(accountKey, domain, "retry"), 0);
            editor.putInt(progressKey(accountKey, domain, "stuck"), 0);
            editor.remove(progressKey(accountKey, domain, "error"));
            editor.putLong(progressKey(accountKey, domain, "ts"), now);
            MigrationFlags.log("WORKER_FALLBACK_PROGRESS_DONE account=" + accountKey
                    + " domain=" + domain + " totalCategories=" + total);
        }
        editor.apply();
    }

    /**
     * VOD readiness needs MOVIES and SERIES done, and full readiness also needs LIVE; each flag is
     * only set when not already set. The reads see the preceding apply, because SharedPreferences
     * updates its in-memory values immediately.
     */
    private void refreshDatasetReadyFlags(@NonNull String accountKey) {
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getApplicationContext());
        if (dataManager == null) {
            return;
        }
        boolean moviesDone = isDomainProgressDone(accountKey, "MOVIES");
        boolean seriesDone = isDomainProgressDone(accountKey, "SERIES");
        boolean liveDone = isDomainProgressDone(accountKey, "LIVE");

        if (moviesDone && seriesDone && !dataManager.isVodCatalogReady()) {
            dataManager.markVodCatalogReady();
            MigrationFlags.log("WORKER_VOD_READY_SET account=" + accountKey + " source=m3u_fallback");
        }
        if (moviesDone && seriesDone && liveDone && !dataManager.isFullCatalogReady()) {
            dataManager.markFullCatalogReady();
            MigrationFlags.log("WORKER_FULL_READY_SET account=" + accountKey + " source=m3u_fallback");
        }
    }

    /**
     * A domain with no stored done key counts as not done.
     */
    private boolean isDomainProgressDone(@NonNull String accountKey, @NonNull String domain) {
        return getApplicationContext()
                .getSharedPreferences(PREFS_FULLSYNC_PROGRESS, android.content.Context.MODE_PRIVATE)
                .getBoolean(progressKey(accountKey, domain, "done"), false);
    }

    /**
     * For example, account "a1", domain LIVE and suffix "done" give "a1_LIVE_done"; the format
     * matches sourcePrefKey, but the keys live in a different preferences file.
     */
    private String progressKey(@NonNull String accountKey, @NonNull String domain, @NonNull String suffix) {
        return accountKey + "_" + domain + "_" + suffix;
    }

    /**
     * Sets last_source for each domain; with resetFailures it also zeroes the failure counter and
     * removes the failure class, logging a recovery when the domain had failures or a source other
     * than XTREAM.
     */
    private void markDomainsSource(@NonNull String accountKey,
                                   @NonNull String[] domains,
                                   @NonNull String source,
                                   boolean resetFailures) {
        android.content.SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("catalog_source_policy", android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            String sourceKey = sourcePrefKey(accountKey, domain, "last_source");
            // A domain with no stored source is treated as having been on XTREAM, so the first
            // success after a clean start logs no recovery.
            String previousSource = prefs.getString(sourceKey, SOURCE_XTREAM);
            editor.putString(sourceKey, source);
            if (resetFailures) {
                int previousFailures = prefs.getInt(sourcePrefKey(accountKey, domain, "failures"), 0);
                if (previousFailures > 0 || !SOURCE_XTREAM.equals(previousSource)) {
                    MigrationFlags.log("XTREAM_RECOVERED_PRIMARY_RESTORED domain=" + domain
                            + " previousSource=" + previousSource
                            + " previousFailures=" + previousFailures);
                }
                editor.putInt(sourcePrefKey(accountKey, domain, "failures"), 0);
                editor.remove(sourcePrefKey(accountKey, domain, "failure_class"));
            }
        }
        editor.apply();
    }

    /**
     * Records the fallback time per domain, which starts the cooldown checked by
     * isM3UFallbackCooldownActive, and sets last_source to M3U.
     */
    private void markM3UFallbackTriggered(@NonNull String accountKey, @NonNull String[] domains) {
        android.content.SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("catalog_source_policy", android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            editor.putLong(sourcePrefKey(accountKey, domain, "last_m3u_fallback_at"), now);
            editor.putString(sourcePrefKey(accountKey, domain, "last_source"), SOURCE_M3U);
        }
        editor.apply();
    }

    /**
     * Only a stored error that names an explicit source failure is counted; deferred rate-limit
     * errors are excluded, so a paused rate limit does not push a domain toward M3U.
     */
    private void recordPartialResumeFailure(@NonNull String accountKey,
                                            @NonNull String domain,
                                            SyncStateEntity state) {
        if (state == null || TextUtils.isEmpty(state.lastError) || !hasExplicitSourceFailure(state.lastError)) {
            return;
        }
        if (isDeferredRateLimitError(state.lastError)) {
            return;
        }
        String failureClass = classifyFailureClass(state.lastError);
        int failures = incrementFailureCount(accountKey, domain, failureClass);
        MigrationFlags.log("WORKER_FAILURE_ACCUMULATED account=" + accountKey
                + " domain=" + domain
                + " failureClass=" + failureClass
                + " failures=" + failures
                + " reason=partial_resume");
    }

    /**
     * Read-modify-write on the stored counter: a stored 1 becomes 2 and 2 is returned; a missing
     * key yields 1. The write goes out with apply.
     */
    private int incrementFailureCount(@NonNull String accountKey,
                                      @NonNull String domain,
                                      @NonNull String failureClass) {
        android.content.SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("catalog_source_policy", android.content.Context.MODE_PRIVATE);
        String key = sourcePrefKey(accountKey, domain, "failures");
        int next = prefs.getInt(key, 0) + 1;
        prefs.edit()
                .putInt(key, next)
                .putString(sourcePrefKey(accountKey, domain, "failure_class"), failureClass)
                .putLong(sourcePrefKey(accountKey, domain, "last_failure_at"), System.currentTimeMillis())
                .apply();
        return next;
    }

    /**
     * A stored time of 0, meaning never, is inactive; for example, a fallback 10 minutes ago is
     * still in cooldown, while one 20 minutes ago is not.
     */
    private boolean isM3UFallbackCooldownActive(@NonNull String accountKey,
                                                @NonNull String domain) {
        android.content.SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("catalog_source_policy", android.content.Context.MODE_PRIVATE);
        long lastFallbackAt = prefs.getLong(
                sourcePrefKey(accountKey, domain, "last_m3u_fallback_at"),
                0L);
        return lastFallbackAt > 0L && (System.currentTimeMillis() - lastFallbackAt) < M3U_FALLBACK_COOLDOWN_MS;
    }

    private String sourcePrefKey(@NonNull String accountKey,
                                 @NonNull String domain,
                                 @NonNull String field) {
        return accountKey + "_" + domain + "_" + field;
    }

    /**
     * Matches on prefix after trimming and lowercasing, so "  Deferred_Rate_Limit ..." qualifies,
     * while text that merely contains rate_limit later in the string does not.
     */
    private boolean isDeferredRateLimitError(String lastError) {
        if (TextUtils.isEmpty(lastError)) {
            return false;
        }
        String normalized = lastError.trim().toLowerCase(Locale.US);
        return normalized.startsWith("deferred_rate_limit")
                || normalized.startsWith("rate_limit_deferred");
    }

    private long freshnessWindowFor(String domain) {
        return "LIVE".equals(domain)
                ? LIVE_CACHE_FRESH_MS
                : VOD_CACHE_FRESH_MS;
    }

    /**
     * Every domain gets at least 24: a preview threshold of 10 gives 24, and a threshold of 40
     * gives 40.
     */
    private int minUsableItemsFor(String domain, int previewThreshold) {
        return "LIVE".equals(domain)
                ? Math.max(previewThreshold, 24)
                : Math.max(previewThreshold, 24);
    }

    /**
     * Precedence: an explicit failureClass value unless it is UNKNOWN or NONE, then a classified
     * sourceError value, then the whole error text. For example, "failureClass=rate_limit" is
     * extracted as "rate limit" and comes back as RATE_LIMIT. For "sourceError=http_503", the
     * extracted "http 503" classifies as UNKNOWN, but the whole text contains "http_5", which
     * gives TRANSIENT.
     */
    private String classifyFailureClass(String lastError) {
        String explicit = extractMetadataValue(lastError, "failureClass=");
        if (!TextUtils.isEmpty(explicit) && !"UNKNOWN".equalsIgnoreCase(explicit) && !"NONE".equalsIgnoreCase(explicit)) {
            return explicit.replace(' ', '_').toUpperCase(Locale.US);
        }
        String sourceError = extractMetadataValue(lastError, "sourceError=");
        if (!TextUtils.isEmpty(sourceError)) {
            String classified = classifyFailureToken(sourceError);
            if (!"UNKNOWN".equals(classified)) {
                return classified;
            }
        }
        return classifyFailureToken(lastError);
    }

    /**
     * The checks run in order and the first match wins; for example, "timeout after 429" is
     * RATE_LIMIT, because 429 is tested before timeout.
     */
    private String classifyFailureToken(String value) {
        if (TextUtils.isEmpty(value)) {
            return "UNKNOWN";
        }
        String lower = value.trim().toLowerCase(Locale.US);
        if (lower.contains("429") || lower.contains("rate_limit")) {
            return "RATE_LIMIT";
        }
        if (lower.contains("timeout")
                || lower.contains("socket")
                || lower.contains("falha_http")
                || lower.contains("http_5")
                || lower.contains("xtream_failure")
                || lower.contains("debug_forced_xtream_failure")) {
            return "TRANSIENT";
        }
        if (lower.contains("empty")
                || lower.contains("parse")
                || lower.contains("json")
                || lower.contains("end_of_input")) {
            return "EMPTY_OR_PARSE";
        }
        if (lower.contains("integrity")
                || lower.contains("baseline_partial")
                || lower.contains("insufficient")) {
            return "INSUFFICIENT_DATA";
        }
        if (lower.contains("http_4") || lower.contains("client")) {
            return "CLIENT_HTTP";
        }
        return "UNKNOWN";
    }

    /**
     * Substring test on the lowercased text, which is why the key names appear here as
     * "sourceerror=" and "failureclass=".
     */
    private boolean hasExplicitSourceFailure(String lastError) {
        if (TextUtils.isEmpty(lastError)) {
            return false;
        }
        String lower = lastError.trim().toLowerCase(Locale.US);
        return lower.contains("category_fail")
                || lower.contains("sourceerror=")
                || lower.contains("failureclass=")
                || lower.contains("rate_limit")
                || lower.contains("429")
                || lower.contains("timeout")
                || lower.contains("socket")
                || lower.contains("http_")
                || lower.contains("xtream_failure");
    }

    /**
     * The key match is case-sensitive; the value runs from after the key, with leading spaces
     * trimmed, to the next space. Underscores become spaces, so " failureClass=RATE_LIMIT next"
     * yields "RATE LIMIT". Returns null when the key is absent.
     */
    private String extractMetadataValue(String lastError, String key) {
        if (TextUtils.isEmpty(lastError) || TextUtils.isEmpty(key)) {
            return null;
        }
        int index = lastError.indexOf(key);
        if (index < 0) {
            return null;
        }
        String slice = lastError.substring(index + key.length()).trim();
        int end = slice.indexOf(' ');
        if (end < 0) {
            return slice.replace('_', ' ');
        }
        return slice.substring(0, end).replace('_', ' ');
    }

    /**
     * Long.MAX_VALUE is the age used when a domain has never succeeded, so it is printed as
     * "unknown".
     */
    private String printableAge(long ageMs) {
        if (ageMs == Long.MAX_VALUE) {
            return "unknown";
        }
        return Long.toString(ageMs);
    }

    /**
     * A mutable per-domain record filled by evaluateDomainDecision and read only by the logging
     * and summary methods; chosenSource holds M3U, CACHE or RETRY.
     */
    private static final class DomainDecision {
        String domain;
        int attempt;
        String sourceFailureClass;
        boolean rateLimitDetected;
        boolean roomUsable;
        boolean roomFresh;
        boolean roomSufficient;
        boolean baselineReady;
        boolean fullRealDone;
        boolean structureReady;
        long lastSuccessAt;
        /**
         * Long.MAX_VALUE when there is no recorded success; otherwise never negative.
         */
        long lastSuccessAgeMs;
        int categoriesCount;
        int itemsCount;
        int readyCategories;
        int previewThreshold;
        int minUsableItems;
        /**
         * Holds the persisted counter after this run's increment, not before it.
         */
        int consecutiveFailures;
        boolean repeatedXtreamFailure;
        boolean cacheSustainsExperience;
        boolean localStateInsufficient;
        boolean fallbackCooldownActive;
        boolean canUseM3UFallback;
        String chosenSource;
    }
}
