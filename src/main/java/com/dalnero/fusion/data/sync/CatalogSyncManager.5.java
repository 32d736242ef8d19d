package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.text.TextUtils;
import androidx.work.ExistingWorkPolicy;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides which catalog domain (MOVIES, SERIES, LIVE) to resume after a rate limit, giving way to
 * interactive catalog work for the same account.
 */
public class CatalogSyncManager {
    /**
     * Default priority order for background catalog domains; it is cloned before reordering so the
     * shared array is never changed.
     */
    private static final String[] PRIORITY_CONTROLLED_DOMAINS = new String[]{
            "MOVIES",
            "SERIES",
            "LIVE"
    };
    private final Context context;
    private final CatalogRepository repository;
    /**
     * Static, so every instance shares one map of account key to cached interactive owner.
     */
    private static final ConcurrentHashMap<String, String> sInteractiveCatalogOwnerByAccount =
            new ConcurrentHashMap<>();
    /**
     * Volatile so a domain set on one thread is seen by the worker threads that pick the resume
     * candidate.
     */
    private static volatile String sActiveDomain = null;

    /**
     * Snapshot of one candidate's state, kept whole so the log line shows why it was or was not
     * chosen.
     */
    private static final class DomainPriorityDecision {
        final boolean active;
        final boolean syncing;
        final boolean paused;
        final boolean resumeScheduled;
        final boolean needsData;
        final int nextCategoryIndex;
        final int totalCategories;
        final String syncStatus;
        final boolean eligible;
        final String reason;

        DomainPriorityDecision(boolean active, boolean syncing, boolean paused, boolean resumeScheduled,
                boolean needsData, int nextCategoryIndex, int totalCategories, String syncStatus, boolean eligible,
                String reason) {
            this.active = active;
            this.syncing = syncing;
            this.paused = paused;
            this.resumeScheduled = resumeScheduled;
            this.needsData = needsData;
            this.nextCategoryIndex = nextCategoryIndex;
            this.totalCategories = totalCategories;
            this.syncStatus = syncStatus;
            this.eligible = eligible;
            this.reason = reason;
        }
    }

    /**
     * Starts at most one domain sync per call, and only once the global rate limit has cleared and
     * no interactive request holds the account.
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
        // An interactive owner maps to its domain ahead of the fixed order, so the screen the user
        // is waiting on refills first.
        String preferredResumeDomain = preferredRateLimitResumeDomain(service, accountKey);
        if (!TextUtils.isEmpty(preferredResumeDomain)) {
            candidates.add(preferredResumeDomain);
        }
        // Falls back to the fixed order when reordering gives null or an empty array, so there is
        // always a candidate list.
        String[] pri = reorderDomainsForPriority(PRIORITY_CONTROLLED_DOMAINS.clone());
        if (pri == null || pri.length == 0) {
            pri = PRIORITY_CONTROLLED_DOMAINS;
        }
        for (String domain : pri) {
            // Skips the preferred domain when it shows up again, so each domain is judged and
            // logged only once.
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
            // The first eligible candidate wins; later domains are not evaluated or logged.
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
        // Only one caller may claim the release probe for this domain; when the claim fails,
        // another path already holds it and nothing is enqueued.
        if (!service.tryStartCatalogReleaseProbe(chosenDomain, "CatalogSyncManager", expectedBlockReason)) {
            return;
        }
        // The resume flag is cleared only after the probe is won, so a lost race leaves the
        // schedule in place.
        service.clearCatalogResumeScheduled(chosenDomain);

        MigrationFlags.log("PRIORITY_SWITCH_EXECUTE"
                + " account=" + accountKey
                + " from=" + safeDebugValue(findOtherSyncingDomain(chosenDomain))
                + " to=" + chosenDomain
                + " activeDomain=" + safeDebugValue(sActiveDomain)
                + " reason=" + safeDebugValue(chosenReason));
        // KEEP leaves any sync already queued for this domain running instead of starting a second
        // one.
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
     * Checks the live interactive owner first, then the active domain, then the cached owner for
     * the account. It returns null when none of these points to a domain.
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
        // A set active domain wins over the cached owner, even when that cache names a different
        // domain.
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
     * Checks run in order, so a syncing domain is never eligible, even when it is active and still
     * lacks data. A domain that is inactive and still incomplete is eligible whether or not a
     * resume is scheduled; the separate reasons exist only for the log.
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
        // A paused domain is eligible only when a resume was scheduled for it, even when it no
        // longer needs data.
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
        // Reached when the domain is complete, or is active without needing data, and is not
        // paused with a resume scheduled.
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
     * Returns null when resuming may go ahead, or the first reason it may not. The checks run in
     * this order: account, open gate, account switch, gate generation, then global rate limit.
     */
    private String currentInteractiveResumeBlockReason(String accountKey, long expectedGeneration) {
        if (TextUtils.isEmpty(accountKey)) {
            return "missing_account";
        }
        if (hasActiveInteractiveCatalogGate(accountKey)) {
            return "activeInteractiveRequests>0";
        }
        String currentAccountKey = resolveCurrentAccountKey(context);
        // An empty current account does not count as a switch; only a different, non-empty key
        // blocks.
        if (!TextUtils.isEmpty(currentAccountKey) && !TextUtils.equals(currentAccountKey, accountKey)) {
            return "account_changed";
        }
        long currentGeneration = peekInteractiveCatalogGateGeneration(accountKey);
        // Any change in gate generation since the caller read it blocks the resume, even when the
        // gate is closed now.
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
     * A domain is usable once it is fully real, or once its structure is ready and it has either
     * the baseline for its threshold or at least one category page ready. An empty account or
     * domain counts as usable.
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
     * Only MOVIES, SERIES and LIVE can need priority data. An empty account or domain never needs
     * it.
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

    /**
     * Returns false, rather than failing, when the service is unavailable or the domain is outside
     * priority control.
     */
    private boolean isCatalogResumeScheduledForLog(String domain) {
        if (!isPriorityControlledDomain(domain)) {
            return false;
        }
        XtreamDataManager instance = XtreamDataManager.getInstance(context.getApplicationContext());
        XtreamCodesService service = instance != null ? instance.getXtreamService() : null;
        return service != null && service.isCatalogResumeScheduled(domain);
    }
}
