package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.text.TextUtils;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CatalogSyncManager {

    private static final Object sWorkStateLock = new Object();
    private static final Set<String> sPendingFullSyncWorks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile String sActiveDomain = null;

    private final Context context;
    private final CatalogRepository repository;

    private static final class DomainPayload {
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        List<String> apiCategoryIds = new ArrayList<>();
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        int startCategoryIndex;
        int nextCategoryIndex;
        int totalCategories;
        String failedCategoryId;
        String failedCategoryError;
        boolean hasCategoryFailure;
        boolean fetchCompleted;
        boolean hadProgressiveMerges;
        boolean hadIncrementalFlush;
        int lastFlushedCategoryExclusive;
        boolean hasUnflushedTail;
        boolean pausedForPriority;
        String pauseActiveDomain;
        boolean rateLimitDetected;
        String sourceFailureClass;
        String sourceError;
        boolean apiCategoriesFetchOk;
    }

    private boolean syncDomain(String account, String domain, boolean fullRefresh, boolean thisResourceOnly, boolean isChunkWorkerMode) {
        try {
            String lastAccountKey = "";
            try {
                lastAccountKey = AccountScope.getLastAccountKey(context);
            } catch (Exception ignored) {
                // Without a known active account the sync goes on.
            }
            // A sync started for an account that is no longer the active one is dropped without
            // touching state. It returns true so the caller does not retry it. An empty or
            // unreadable active key disables this check.
            if (!TextUtils.isEmpty(lastAccountKey) && !TextUtils.equals(account, lastAccountKey)) {
                MigrationFlags.log("SYNC_DOMAIN_ABORT_STALE account=" + account + " active=" + lastAccountKey + " domain=" + domain);
                return true;
            }
            long startMs = System.currentTimeMillis();
            // The cycle id and wipe generation are captured before any work. Every later persist
            // step compares against this generation so that data fetched before an account wipe is
            // never written after it.
            long mySyncId = beginSyncCycle(account, domain);
            long generation = getWipeGeneration(account);
            markDomainSyncStarted(domain);
            XtreamDataManager manager = XtreamDataManager.getInstance(context.getApplicationContext());
            XtreamCodesService xtreamService = manager != null ? manager.getXtreamService() : null;
            if (xtreamService != null) {
                xtreamService.clearCatalogResumeScheduled(domain);
            }
            if (!thisResourceOnly) {
                // Removing the pending full-sync marker under the shared lock keeps it consistent
                // with code that checks and adds the marker under the same lock.
                synchronized (sWorkStateLock) {
                    sPendingFullSyncWorks.remove(fullSyncWorkName(domain, account));
                }
            }
            clearSyncedCategories(domain);
            if ("LIVE".equals(domain)) {
                clearLiveCategorySyncStatesForAccount(account);
            }
            // Any exit that does not set syncCycleFinished invalidates the cycle in the finally
            // block under this decision. Early returns and exceptions count as interrupted unless
            // a more specific decision was set.
            String finalDecision = "sync_interrupted";
            boolean syncCycleFinished = false;
            try {
                // This first wipe check runs after the sync bookkeeping has started, so the
                // finally block still releases it on abort.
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
                // The previous state is read before it is overwritten with SYNCING, so earlier
                // source-failure details can be carried over into the payload.
                SyncStateEntity before = repository.getSyncState(account, domain);
                repository.setSyncState(account, domain, "SYNCING", 5, 0L, null);
                DomainPayload payload = buildPayloadFromXtream(account, domain, fullRefresh, thisResourceOnly, isChunkWorkerMode, mySyncId, generation);
                // The payload builder reports a wipe during fetch through this sentinel rather
                // than an exception. Aborts return true so the caller does not reschedule.
                if ("aborted_by_wipe".equals(payload.sourceError)) {
                    MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=payload_build");
                    finalDecision = "aborted_wipe";
                    return true;
                }
                restoreSourceFailureContext(payload, before);
                int beforeCategoriesFromApp = payload.categories.size();
                int beforeItemsFromApp = payload.items.size();
                MigrationFlags.log("SYNC_DOMAIN_PAYLOAD account=" + account + " domain=" + domain
                        + " categories=" + beforeCategoriesFromApp
                        + " items=" + beforeItemsFromApp
                        + " fetchCompleted=" + payload.fetchCompleted
                        + " nextIdx=" + payload.nextCategoryIndex
                        + " totalCats=" + payload.totalCategories);
                // Startup-minimum mode fetches only a small seed and must not downgrade a larger
                // cached catalog.
                if (thisResourceOnly) {
                    // An empty seed never clears the cache. It returns false so a worker performs
                    // the real sync.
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
                            // With cached data present, the state is set to ERROR but the cache is
                            // left untouched. Without cached data, ERROR shows that nothing is
                            // available yet.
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
                    // Categories arrived without items, so only the structure is merged, not
                    // replaced. Existing items survive, and PAUSED at 40 marks that items are
                    // still pending.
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
                    // The item count is read before the last wipe check so that both the
                    // merge-or-replace decision and the persist follow that check.
                    int existingItems = repository.domainItemsCount(account, domain);
                    if (!isWipeGenerationCurrent(account, generation)) {
                        MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=startup_min_before_persist");
                        finalDecision = "aborted_wipe";
                        return true;
                    }
                    // The seed only replaces the domain when it holds at least as many items as
                    // the database already does. Otherwise it is merged so the larger baseline is
                    // kept.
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
                    dispatchSyncBroadcast(account, domain, itemsFromDb, mySyncId, false, "startup_min");
                    // syncCycleFinished is the flag that counts for success; the decision string
                    // only applies if the cycle is invalidated.
                    finalDecision = "sync_interrupted";
                    syncCycleFinished = true;
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=ok_startup_min elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return true;
                }
                // In resumable worker mode an unfinished fetch is stored chunk by chunk, and the
                // domain stays SYNCING or PAUSED until a later chunk completes the fetch.
                if (isChunkWorkerMode && !payload.fetchCompleted) {
                    if (!isWipeGenerationCurrent(account, generation)) {
                        MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=partial_before_persist");
                        finalDecision = "aborted_wipe";
                        return true;
                    }
                    // Fetched data is flushed before a possible pause so the work from this chunk
                    // is kept even when it yields.
                    int mergedItems = flushPendingPayload(account, domain, payload, mySyncId, "partial_tail", payload.nextCategoryIndex);
                    int totalItemsInDb = repository.domainItemsCount(account, domain);
                    // No broadcast is sent while yielding, or when nothing new was merged, which
                    // avoids refreshing the UI for an empty chunk.
                    if (!payload.pausedForPriority && mergedItems > 0) {
                        dispatchSyncBroadcast(account, domain, totalItemsInDb, mySyncId, false, "partial_tail");
                    }
                    MigrationFlags.log("SYNC_PARTIAL_MERGE domain=" + domain + " startIndex=" + payload.startCategoryIndex + " categories=" + payload.categories.size() + " items=" + mergedItems + " progressive=" + payload.hadProgressiveMerges + " totalDbItems=" + totalItemsInDb);
                    if (payload.pausedForPriority) {
                        // Clamps the resume index into 0..totalCategories so a negative or
                        // overshooting index is never saved.
                        int safeNext = Math.min(payload.totalCategories, Math.max(0, payload.nextCategoryIndex));
                        // Strip the in-flight marker to get the domain that holds priority.
                        String pauseOwnerDomain = payload.pauseActiveDomain;
                        if (!TextUtils.isEmpty(pauseOwnerDomain) && pauseOwnerDomain.startsWith("catalog_heavy_inflight_")) {
                            pauseOwnerDomain = pauseOwnerDomain.substring("catalog_heavy_inflight_".length());
                        }
                        String needsKey = null;
                        // Only the three known domain names are accepted as a priority target. Any
                        // other pause reason falls back to the process-wide active domain, which
                        // may itself be null.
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
                        String pauseReason = payload.rateLimitDetected
                                ? buildSourceAwareError("deferred_rate_limit active=" + safe(payload.pauseActiveDomain), payload)
                                : "priority_pause active=" + safe(payload.pauseActiveDomain);
                        saveProgress(account, domain, safeNext, payload.totalCategories, false, 0, 0, pauseReason);
                        // Same cap as for partial progress, but an unknown total shows 0 while
                        // paused. With 30 of 40 categories this gives 75.
                        int pct = payload.totalCategories > 0 ? Math.min(99, (safeNext * 100) / payload.totalCategories) : 0;
                        repository.setSyncState(account, domain, "PAUSED", pct, 0L, pauseReason);
                        finalDecision = "paused_priority";
                        if (payload.pauseActiveDomain != null && (payload.pauseActiveDomain.contains("interactive") || payload.pauseActiveDomain.contains("cooldown"))) {
                            MigrationFlags.log("SYNC_PAUSED_FOR_INTERACTIVE_REQUEST account=" + account + " domain=" + domain + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " reason=" + safe(payload.pauseActiveDomain));
                        }
                        MigrationFlags.log("SYNC_DOMAIN_PAUSED account=" + account + " domain=" + domain + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " activeDomain=" + safe(payload.pauseActiveDomain));
                        MigrationFlags.log("PRIORITY_YIELD_COMMIT account=" + account + " currentDomain=" + domain + " targetDomain=" + safeDebugValue(needsKey) + " activeDomain=" + safeDebugValue(sActiveDomain) + " syncStatus=SYNC_PAUSED" + " resumeScheduled=" + isCatalogResumeScheduledForLog(domain) + " needsData=" + needsData + " nextCategoryIndex=" + safeNext + " totalCategories=" + payload.totalCategories + " reason=" + safe(payload.pauseActiveDomain));
                        // Only rate-limit pauses schedule their own resume. Other priority pauses
                        // are resumed once the domain holding priority finishes.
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
                    // The saved index from the previous chunk is the baseline for stall detection;
                    // a run that ends at or before it made no progress.
                    int last = readProgressIndex(account, domain, payload.totalCategories);
                    int stuck = readProgressStuckCount(account, domain);
                    int nextIndex = payload.nextCategoryIndex;
                    boolean observedNoGain = nextIndex <= last;
                    // Rate limits and soft errors count as waiting rather than being stuck, so
                    // they hold the index without growing the stuck counter and never trigger a
                    // skip.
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
                    // After two runs in a row with no progress and no rate-limit signal, the
                    // pending category is skipped. With nextIndex 7 of 20, skip is 8, so the next
                    // chunk starts past the category that keeps failing.
                    if (!rlSignal && stuck >= 2 && payload.totalCategories > 0) {
                        int skip = Math.min(payload.totalCategories, Math.max(0, nextIndex + 1));
                        // When nextIndex already equals totalCategories, skip is capped at the
                        // same value, so there is nothing to skip and only the counter is reset.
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
                    // The retry count grows by one per failing chunk and is capped at 6; any chunk
                    // without a category failure resets it to 0.
                    int retries = payload.hasCategoryFailure ? Math.min(6, readProgressRetryCount(account, domain) + 1) : 0;
                    String reason = payload.hasCategoryFailure
                            ? buildSourceAwareError("category_fail id=" + payload.failedCategoryId + " retry=" + retries + " error=" + safe(payload.failedCategoryError), payload)
                            : buildSourceAwareError("resumable_chunk " + payload.nextCategoryIndex + "/" + payload.totalCategories, payload);
                    saveProgress(account, domain, nextIndex, payload.totalCategories, false, retries, stuck, reason);
                    // The percentage is capped at 99 so a partial chunk never reports completion.
                    // With 0 total categories the count is unknown and 50 is shown. With 45 of 60
                    // categories this gives 75.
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
                // Integrity rule: there must be at least one category, and either the minimum item
                // count or a fetch that the source reports as complete.
                boolean previousBaseline = repository.hasBaseline(account, domain);
                int min = minThresholdFor(domain);
                boolean fetchCompleted = payload.fetchCompleted;
                boolean integrityOk = beforeCategoriesFromApp > 0 && (beforeItemsFromApp >= min || fetchCompleted);
                boolean hasFullBaseline = repository.hasBaselineAtLeast(account, domain, min);
                // A good full cache is protected from a weak payload unless a forced refresh was
                // requested.
                if (!integrityOk && previousBaseline && hasFullBaseline && !fullRefresh) {
                    String blockError = buildSourceAwareError("integrity_guard_block categories=" + beforeCategoriesFromApp + " items=" + beforeItemsFromApp + " min=" + min, payload);
                    repository.setSyncState(account, domain, "ERROR", 100, 0L, blockError);
                    MigrationFlags.log("SYNC_STATE account=" + account + " domain=" + domain + " blocked=true reason=" + blockError);
                    finalDecision = "blocked_integrity_guard";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=blocked_integrity_guard elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return false;
                }
                // A cache that is already below the minimum is also not overwritten by a weak
                // payload. The state asks for a full replace instead.
                if (!integrityOk && previousBaseline && !hasFullBaseline && !fullRefresh) {
                    String replaceError = buildSourceAwareError("baseline_partial_requires_replace categories=" + beforeCategoriesFromApp + " items=" + beforeItemsFromApp + " min=" + min, payload);
                    repository.setSyncState(account, domain, "ERROR", 100, 0L, replaceError);
                    MigrationFlags.log("SYNC_STATE account=" + account + " domain=" + domain + " blocked=false reason=" + replaceError);
                    finalDecision = "blocked_partial_baseline";
                    MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=blocked_partial_baseline elapsedMs=" + (System.currentTimeMillis() - startMs));
                    return false;
                }
                // Last wipe check before the final persist. Nothing from an old generation is
                // written after this point.
                if (!isWipeGenerationCurrent(account, generation)) {
                    MigrationFlags.log("SYNC_ABORT_WIPED account=" + account + " domain=" + domain + " stage=final_before_persist");
                    finalDecision = "aborted_wipe";
                    return true;
                }
                repository.setSyncState(account, domain, "SYNCING", 70, 0L, null);
                // A one-shot sync replaces the whole domain. Worker mode has already merged
                // earlier chunks progressively, so only the remaining tail is flushed.
                if (!isChunkWorkerMode) {
                    repository.replaceDomainData(account, domain, payload.categories, payload.items, 500);
                } else {
                    flushPendingPayload(account, domain, payload, mySyncId, "final_tail", payload.nextCategoryIndex);
                }
                maybePruneOrphansAfterFullMerge(account, domain, payload);
                MigrationFlags.log("STRUCTURE_PERSISTED account=" + account + " domain=" + domain + " categories=" + repository.domainCategoriesCount(account, domain));
                MigrationFlags.log("CATEGORY_PAGE_READY account=" + account + " domain=" + domain + " readyCategories=" + repository.countCategoryPageReady(account, domain) + " threshold=" + repository.pageReadyThresholdForDomain(domain));
                int categoriesFromDb = repository.domainCategoriesCount(account, domain);
                int itemsFromDb = repository.domainItemsCount(account, domain);
                // Integrity is checked again against the database, because a merge can leave
                // counts that differ from the payload.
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
                // Resetting progress to index 0 with the completed flag set makes the next
                // resumable run start from the beginning.
                saveProgress(account, domain, 0, payload.totalCategories, true, 0, 0, null);
                repository.hasBaseline(account, domain);
                MigrationFlags.log("DOMAIN_SYNC_DONE account=" + account + " domain=" + domain + " totalCategories=" + payload.totalCategories + " dbCategories=" + categoriesFromDb + " dbItems=" + itemsFromDb);
                MigrationFlags.log("FULL_SYNC_COMPLETED domain=" + domain + " categories=" + categoriesFromDb + " items=" + itemsFromDb);
                dispatchSyncBroadcast(account, domain, itemsFromDb, mySyncId, true, "final_sync_complete");
                // The next paused domain is resumed only after OK and the broadcast, so it does
                // not compete with this domain's final writes.
                resumeNextPausedDomainIfEligible(account, domain);
                finalDecision = "sync_interrupted";
                syncCycleFinished = true;
                MigrationFlags.log("SYNC_DOMAIN_END account=" + account + " domain=" + domain + " status=ok elapsedMs=" + (System.currentTimeMillis() - startMs) + " dbCategories=" + categoriesFromDb + " dbItems=" + itemsFromDb);
                return true;
            } finally {
                // Always runs, so the domain-active marker and the sync cycle are released on
                // every return path and on exceptions.
                markDomainSyncFinished(domain);
                if (syncCycleFinished) {
                    finishSyncCycle(account, domain, mySyncId);
                } else {
                    invalidateSyncCycle(account, domain, mySyncId, finalDecision);
                }
            }
        } catch (Throwable t) {
            // Rethrows the failure unchanged, checked exceptions included.
            throw rethrow$(t);
        }
    }

}
