package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.text.TextUtils;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;

public class CatalogSyncManager {

    private final Context context;
    private final CatalogRepository repository;

    private static final class OversizedCategoryPersistResult {
        String error;
        int persistedItems;
        boolean success;
    }

    private static final class CategoryFetchResult {
        List<XtreamCodesService.Category> categories = new ArrayList<>();
        String error;
        String failureClass;
        boolean rateLimited;
    }

    private static final class SeedPickResult {
        List<ContentItem> items = new ArrayList<>();
        String categoryId;
        String reason;
        String error;
        String failureClass;
        boolean rateLimited;
    }

    private static final class FetchResult {
        List<ContentItem> items = new ArrayList<>();
        String error;
        String failureClass;
        boolean success;
        boolean rateLimited;
    }

    private static final class DomainPayload {
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        List<String> apiCategoryIds = new ArrayList<>();
        boolean apiCategoriesFetchOk;
        String sourceError;
        String sourceFailureClass;
        boolean rateLimitDetected;
        boolean hasCategoryFailure;
        String failedCategoryId;
        String failedCategoryError;
        boolean fetchCompleted;
        boolean pausedForPriority;
        String pauseActiveDomain;
        int startCategoryIndex;
        int nextCategoryIndex;
        int totalCategories;
        int lastFlushedCategoryExclusive;
        boolean hadProgressiveMerges;
        boolean hasUnflushedTail;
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
        DomainPayload payload = new DomainPayload();
        long t0 = System.currentTimeMillis();
        // The wipe generation is checked before any network work, so a wipe that happened after
        // this sync was scheduled ends it with "aborted_by_wipe" and an empty payload. Nothing is
        // fetched or written for the stale generation.
        if (!isWipeGenerationCurrent(accountKey, requiredWipeGeneration)) {
            payload.sourceError = "aborted_by_wipe";
            payload.fetchCompleted = false;
            return payload;
        }
        XtreamDataManager xtreamManager = XtreamDataManager.getInstance(context);

        // Only incremental runs log this skip, and nothing is read from memory on either path.
        if (!fullRefresh) {
            // Partial in-memory caches are skipped; only the API feeds the payload.
            MigrationFlags.log(
                    "SYNC_PAYLOAD_SOURCE domain=" + domain
                            + " source=xtream_memory_snapshot_SKIPPED reason=partial_cache fullCatalogReady=false"
            );
        }

        XtreamCodesService xtreamService = xtreamManager.getXtreamService();
        if (xtreamService == null) {
            // The payload is still empty here, so hasUnflushedTail is false. The early return
            // reports the fetch as incomplete, with no error text.
            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
            payload.fetchCompleted = false;
            MigrationFlags.log(
                    "SYNC_PAYLOAD_SOURCE domain=" + domain
                            + " source=xtream_service_unavailable elapsedMs=" + (System.currentTimeMillis() - t0)
            );
            return payload;
        }

        String pauseReason = currentPriorityPauseReason(accountKey, domain);
        if (!TextUtils.isEmpty(pauseReason)) {
            // Startup-only runs ignore a priority pause unless an interactive catalog gate is
            // active or the reason mentions a rate limit. In those two cases the run still yields,
            // so a rate limit is never bypassed.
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
                // On a full refresh the resume point is reset to 0. Otherwise the stored index is
                // kept, so the paused run later continues where it stopped.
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
                // Only a pause whose reason mentions a rate limit is also reported as an error
                // with class RATE_LIMIT. Other pauses return with no sourceError.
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
            // A rate-limited category fetch is turned into a pause rather than a plain failure.
            // totalCategories is 0 because no list was obtained, and progress is read with bound
            // 0.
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
            // The startup path loads one seed category only. The two numeric arguments are passed
            // to pickStartupSeed as they stand.
            SeedPickResult seed = pickStartupSeed(xtreamService, domain, apiCategories, 40, 6);
            if (!TextUtils.isEmpty(seed.error)) {
                payload.sourceError = seed.error;
                payload.sourceFailureClass = seed.failureClass;
                payload.rateLimitDetected = seed.rateLimited;
            }
            // Seed items are regrouped only for a concrete category. The markers "none" and "all"
            // and an empty id leave the items' groups untouched.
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
                // Groups use the form "id|label". When the category name is missing or blank the
                // label falls back to "Geral", as on the progressive path.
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
            // The startup path marks the domain complete with nextCategoryIndex equal to the
            // category count. It does this even when the seed pick reported an error.
            payload.fetchCompleted = true;
            payload.startCategoryIndex = 0;
            payload.totalCategories = apiCategories != null ? apiCategories.size() : 0;
            payload.nextCategoryIndex = payload.totalCategories;
            return payload;
        }

        int totalCategories = apiCategories != null ? apiCategories.size() : 0;
        if (progressiveCategories && totalCategories > 0) {
            // A full refresh always restarts at category 0. Otherwise the stored progress index is
            // read, bounded by the current category count.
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
                // Before every category the loop checks whether a higher-priority request is
                // waiting. nextCategoryIndex is set to i, so the category it yields at is fetched
                // first on resume.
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
                // Null categories or categories without an id are skipped without fetching. They
                // still count toward the index range.
                if (category == null || TextUtils.isEmpty(category.id)) {
                    continue;
                }
                if ("LIVE".equals(domain)) {
                    // For LIVE, the per-server cooldown is checked before each request. The
                    // category is marked "pending" so it stays queued, and the loop pauses at
                    // index i.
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
                    // The LIVE category state goes from "in_progress" to "pending" on a rate
                    // limit, is cleared on any other failure, or goes to "waiting_flush" after it
                    // is appended to the payload.
                    setLiveCategorySyncState(accountKey, category.id, "in_progress");
                }
                List<XtreamCodesService.Category> oneCategory = new ArrayList<>();
                oneCategory.add(category);
                // The category row is added before its items are fetched, so on a failure the
                // category may still be pending in the payload. hasUnflushedTail reflects that.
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
                if (!itemsFetch.success) {
                    if ("LIVE".equals(domain)) {
                        if (itemsFetch.rateLimited) {
                            setLiveCategorySyncState(accountKey, category.id, "pending");
                        } else {
                            clearLiveCategorySyncState(accountKey, category.id);
                        }
                    }
                    // A rate-limited item fetch pauses rather than counting as a category failure.
                    // This lets a later run retry the same index without flagging
                    // hasCategoryFailure.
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
                    // Any other item-fetch failure stops the batch at this category and records it
                    // as failed. The loop does not skip ahead, so later categories wait.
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
                // The "id|name" group is stamped on every item before either persist path runs, so
                // oversized and normal categories group the same way.
                if (itemsFetch.items != null) {
                    String cName = category.name != null && !category.name.trim().isEmpty()
                            ? category.name.trim()
                            : "Geral";
                    String itemGroup = category.id + "|" + cName;
                    for (ContentItem it : itemsFetch.items) {
                        if (it != null) it.setGroup(itemGroup);
                    }
                }
                // Oversized movie categories bypass the in-memory payload and are persisted
                // directly. The broadcast afterwards uses the database count, because
                // payload.items does not hold these items.
                if (shouldUseOversizedMovieCategoryPath(domain, fetchedItems)) {
                    OversizedCategoryPersistResult oversized = persistOversizedMovieCategory(
                            accountKey,
                            domain,
                            category,
                            itemsFetch.items != null ? itemsFetch.items : new ArrayList<ContentItem>(),
                            payload,
                            cycleId
                    );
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
                        // A LIVE category is recorded as waiting for a flush so its state can be
                        // settled once its items are actually written.
                        setLiveCategorySyncState(accountKey, category.id, "waiting_flush");
                        payload.liveWaitingFlushCategoryIds.add(category.id);
                    }
                    // acceptedItems is the growth of payload.items. It can be smaller than
                    // fetchedItems when mapItemsToPayload drops items.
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
                    // The pending counts are captured before the flush, so the merge log reports
                    // what was pending, not what remains after flushPendingPayload.
                    int pendingCatsBefore = payload.categories.size();
                    int pendingItemsBefore = payload.items.size();
                    String flushReason = resolveFlushReason(acceptedItems, pendingItemsBefore, pendingCatsBefore);
                    // A flush happens only when resolveFlushReason gives a reason and something is
                    // pending. The wipe generation is checked again right before writing, so a
                    // wipe during the loop stops the merge and nextCategoryIndex stays at the
                    // current category.
                    if (flushReason != null && (!payload.categories.isEmpty() || !payload.items.isEmpty())) {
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
                        // The checkpoint passed is i + 1, the index after the category just
                        // appended, so a resume after this flush starts at the next category. For
                        // example, a flush after index 7 stores 8.
                        int flushed = flushPendingPayload(accountKey, domain, payload, cycleId, flushReason, i + 1);
                        payload.hadProgressiveMerges = true;
                        int totalInDb = repository.domainItemsCount(accountKey, domain);
                        // A broadcast is sent only when the flush wrote at least one item.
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
            payload.startCategoryIndex = startIndex;
            payload.totalCategories = totalCategories;
            payload.nextCategoryIndex = batchLimit;
            payload.hasUnflushedTail = !payload.categories.isEmpty() || !payload.items.isEmpty();
            // The fetch is complete only when this batch reached the last category. With 120
            // categories and startIndex 50, batchLimit is 100, so fetchCompleted is false and
            // nextCategoryIndex 100 is where the next run resumes.
            payload.fetchCompleted = batchLimit >= totalCategories;
            return payload;
        }

        // This is the non-progressive path: all categories are added, then all items are fetched
        // in a single request.
        addCategories(accountKey, domain, apiCategories, payload);
        FetchResult fetchAllItems = fetchItemsResult(xtreamService, domain);
        if (!TextUtils.isEmpty(fetchAllItems.error)) {
            payload.sourceError = fetchAllItems.error;
            payload.sourceFailureClass = fetchAllItems.failureClass;
            payload.rateLimitDetected = fetchAllItems.rateLimited;
            // A rate-limited bulk fetch pauses with progress reset to 0. A non-rate-limited error
            // continues with whatever items came back.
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
        // The bulk path counts as complete only if the fetch succeeded and either categories exist
        // or an error was recorded. An empty category list with a clean fetch stays incomplete.
        payload.fetchCompleted = fetchAllItems.success && (totalCategories > 0 || !TextUtils.isEmpty(fetchAllItems.error));
        payload.startCategoryIndex = 0;
        payload.totalCategories = totalCategories;
        payload.nextCategoryIndex = totalCategories;
        return payload;
    }

    /**
     * Unknown domain strings yield a new empty list rather than null.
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
}
