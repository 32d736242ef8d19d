package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CatalogPrunePolicy;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CatalogSyncManager {
    private static final ConcurrentHashMap<String, BroadcastDispatchState> sBroadcastStates = new ConcurrentHashMap<>();
    private volatile static String sActiveDomain = null;
    private final Context context;
    private final CatalogRepository repository;

    public static String getActiveDomain() {
        return sActiveDomain;
    }

    private static final class DomainPayload {
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        int totalCategories = 0;
        int nextCategoryIndex = 0;
        int startCategoryIndex = 0;
        boolean fetchCompleted = false;
        boolean rateLimitDetected = false;
        boolean hasCategoryFailure = false;
        String failedCategoryId = null;
        String failedCategoryError = null;
        String sourceError = null;
        boolean hadIncrementalFlush = false;
        boolean hasUnflushedTail = false;
        boolean hadProgressiveMerges = false;
        int lastFlushedCategoryExclusive = 0;
        boolean pausedForPriority = false;
        String pauseActiveDomain = null;
        String sourceFailureClass = null;
        java.util.List<String> apiCategoryIds = new java.util.ArrayList<>();
        boolean apiCategoriesFetchOk = false;
    }

    private static final class FetchResult {
        List<ContentItem> items = new ArrayList<>();
        boolean success = false;
        boolean rateLimited = false;
        String failureClass = null;
        String error = null;
    }

    private static final class SeedPickResult {
        List<ContentItem> items = new ArrayList<>();
        String categoryId;
        String reason;
        String error = null;
        boolean rateLimited = false;
        String failureClass = null;
    }

    private static final class CategoryFetchResult {
        List<XtreamCodesService.Category> categories = new ArrayList<>();
        String error = null;
        boolean rateLimited = false;
        String failureClass = null;
    }

    private static final class OversizedCategoryPersistResult {
        boolean success = false;
        int persistedItems = 0;
        String error = null;
    }

    /** @return true se 429/rate_limit */
    private boolean isRateLimitError(String s) {
        if (TextUtils.isEmpty(s)) return false;
        String lower = s.trim().toLowerCase();
        // This is a substring match, so any message containing "429" anywhere counts, such as an
        // id with those digits in it.
        return lower.contains("429") || lower.contains("rate_limit");
    }

    /**
     * True when the error looks like rate limiting, cancellation or interruption.
     */
    private boolean isSoftStuckError(String s) {
        if (TextUtils.isEmpty(s)) return false;
        String lower = s.trim().toLowerCase();
        // This is a superset of isRateLimitError: it also matches cancellation and interruption
        // text.
        return lower.contains("429")
                || lower.contains("rate_limit")
                || lower.contains("cancel")
                || lower.contains("interrupted")
                || lower.contains("cancellation");
    }

    private int perCategoryLimitFor(String domain) {
        // LIVE gets 500 per category and every other domain, including null, gets 300.
        return "LIVE".equals(domain) ? 500 : 300;
    }

    private int readProgressIndex(String accountKey, String domain, int totalCategories) {
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        // A negative saved index, or one past the known total, restarts from 0. When
        // totalCategories is 0 or less, any non-negative saved index is returned unchanged.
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

    private boolean isDomainFullReal(String accountKey, String domain) {
        return readProgressDone(context, accountKey, domain);
    }

    private static boolean readProgressDone(Context context, String accountKey, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        return prefs.getBoolean(progressKey(accountKey, domain, "done"), false);
    }

    private void saveProgress(String accountKey, String domain, int nextIndex, int totalCategories, boolean fullSyncCompleted) {
        // This overload resets the retry and stuck counters to 0 and clears the last error.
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
        SharedPreferences prefs = context.getSharedPreferences("catalog_fullsync_progress", Context.MODE_PRIVATE);
        // Every field for this account and domain is written in one asynchronous apply(), so idx,
        // total and done stay consistent with each other. Negative counts are clamped to 0. A null
        // lastError removes the stored error.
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

    private static String progressKey(String accountKey, String domain, String field) {
        // Keys take the form accountKey_domain_field, for example "abc_LIVE_idx". Every account
        // and domain shares the one "catalog_fullsync_progress" file.
        return accountKey + "_" + domain + "_" + field;
    }

    /**
     * Any domain other than MOVIES or SERIES, including null, maps to the live work name.
     */
    private static String fullSyncWorkName(String domain, String accountKey) {
        if ("MOVIES".equals(domain)) return "movies_fullsync_" + accountKey;
        if ("SERIES".equals(domain)) return "series_fullsync_" + accountKey;
        return "live_fullsync_" + accountKey;
    }

    private void maybePruneOrphansAfterFullMerge(String accountKey, String domain, DomainPayload payload) {
        if (payload == null) {
            return;
        }
        // Pruning needs a successful category fetch from the API, a completed item fetch, no
        // failed category and no rate limit. Without all of these, a partial API list could mark
        // live categories as orphans and delete their items.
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
        // Stored categories with a null or empty id are left out of the orphan check, so they are
        // never pruned here.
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
        // A suspicious API list only blocks the prune when some orphan has a non-adult name. If
        // every orphan looks adult, pruning goes ahead even when the API list looks short next to
        // the stored categories.
        if (CatalogPrunePolicy.isApiListSuspicious(apiCatCount, roomCats) && !allAdult) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain
                    + " reason=api_list_suspicious"
                    + " apiIds=" + apiCatCount
                    + " roomCats=" + roomCats
                    + " orphans=" + orphans.size());
            return;
        }
        // An empty result here means the policy held back every orphan to avoid wiping most of the
        // stored catalogue. That case is logged as anti_wipe and nothing is deleted.
        java.util.List<String> prune = CatalogPrunePolicy.selectOrphansToDelete(orphans, adultByOrphan, roomCats);
        if (prune.isEmpty()) {
            MigrationFlags.log("DOMAIN_PRUNE_SKIP account=" + accountKey + " domain=" + domain
                    + " reason=anti_wipe"
                    + " orphans=" + orphans.size()
                    + " roomCats=" + roomCats);
            return;
        }
        int itemsDeleted = repository.pruneOrphanCategoriesAndItems(accountKey, domain, prune);
        // Holds when more than half of the stored categories were orphans. With 10 stored
        // categories, 6 orphans gives true and 5 gives false. It only feeds the log line and has
        // no effect on what gets pruned.
        boolean adultMass = orphans.size() > roomCats * 0.5;
        MigrationFlags.log("DOMAIN_PRUNE_APPLIED account=" + accountKey + " domain=" + domain
                + " orphans=" + orphans.size()
                + " deleted=" + itemsDeleted
                + " adultMass=" + adultMass);
    }

    private static java.util.List<String> collectCategoryIds(
            java.util.List<XtreamCodesService.Category> categories
    ) {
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

    private void addCategories(String accountKey, String domain, List<XtreamCodesService.Category> items, DomainPayload payload) {
        if (items == null) return;
        int order = 0;
        for (XtreamCodesService.Category category : items) {
            if (category == null || TextUtils.isEmpty(category.id)) continue;
            // Categories with a null or empty id are skipped, but order counts only the accepted
            // ones, so sort orders stay contiguous from 0.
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
            // Only categories whose id differs from their name go into the name-to-id map. A
            // category stored under its raw group text (id equal to name) would only map to
            // itself.
            if (c.categoryId == null || c.categoryId.equals(c.name)) continue;
            catNameToId.put(c.name, c.categoryId);
        }
        // New categories created from item groups are ordered after the ones already in the
        // payload. This number only goes up when ensureCategoryMetadata is true.
        int catOrder = payload.categories.size();
        java.util.Set<String> resolvePairsLogged = new java.util.HashSet<>();
        for (ContentItem ci : source) {
            if (ci == null) continue;
            // Items without an id get a hex hash of "title|url", so the same title and url map to
            // the same id on every sync. Two items that share both values collide on one id.
            String id = (ci.getId() == null || ci.getId().isEmpty())
                    ? Integer.toHexString((ci.getTitle() + "|" + ci.getUrl()).hashCode())
                    : ci.getId();

            String rawGroup = ci.getGroup();
            String rawGroupSafe = rawGroup != null ? rawGroup.trim() : "";
            String[] parsed = parseCategory(rawGroup);
            String categoryId = parsed[0];
            String categoryName = parsed[1];

            // A match on the trimmed raw group text is tried first, then a match on the parsed id.
            // When the raw group resolves and the parsed name is empty or equals the new id, the
            // raw group text becomes the name.
            if (!catNameToId.isEmpty()
                    && !rawGroupSafe.isEmpty()
                    && catNameToId.containsKey(rawGroupSafe)) {
                String resolvedId = catNameToId.get(rawGroupSafe);
                // Each from->to pair is logged once per call, not once per item that uses it.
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

            // Items whose group yields no id all go under "uncategorized".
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

    private void ensureCategory(String accountKey, String domain, String categoryId, String categoryName, DomainPayload payload, int sortOrder) {
        // This is a linear scan, so a domain with many items and categories costs items times
        // categories. The first entry with a given id wins, and later names for it are ignored.
        for (CategoryEntity c : payload.categories) {
            if (c.categoryId.equals(categoryId)) return;
        }
        String name = categoryName == null ? "" : categoryName.trim();
        // An empty or all-digit name becomes "Geral" (for example "123" becomes "Geral"), so a
        // bare numeric id is never shown as a category title.
        if (name.isEmpty() || name.matches("^\\d+$")) {
            name = "Geral";
        }
        payload.categories.add(new CategoryEntity(accountKey, domain, categoryId, name, sortOrder));
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private String[] parseCategory(String raw) {
        CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(raw);
        // A group without a numeric id uses its raw text as both the id and the name. A null or
        // empty group gives "" for both, which the caller turns into "uncategorized".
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

    private static String resolveFlushReason(int acceptedItems, int pendingItems, int pendingCategories) {
        // The checks run in order, so one category of 2000 or more accepted items is reported as
        // oversized even when the pending limits are also hit. It returns null when no limit is
        // reached.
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

    private static String safeDebugValue(String value) {
        return value == null ? "none" : value;
    }

    private static final class BroadcastDispatchState {
        final Context appContext;
        final String accountKey;
        final String domain;
        boolean firstPartialSent;
        long lastPartialSentAtMs;
        int pendingItemsCount;
        Runnable pendingRunnable;
        String pendingReason;
        long cycleId;

        BroadcastDispatchState(Context context, String accountKey, String domain) {
            // The application context is kept so this static map never holds an Activity.
            this.appContext = context.getApplicationContext();
            this.accountKey = accountKey;
            this.domain = domain;
        }
    }

    /**
     * Priority pause decision for a domain.
     */
    private static final class DomainPriorityDecision {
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
            synchronized (st) {
                // A runnable from an older cycle cancels whatever is pending and sends nothing, so
                // one cycle's counts never go out under another.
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
                // The active account comes from the last stored key, falling back to one computed
                // from AppPrefs. If neither yields a key, the broadcast still goes out.
                String activeAccountKey = AccountScope.getLastAccountKey(st.appContext);
                if (TextUtils.isEmpty(activeAccountKey)) {
                    activeAccountKey = AccountScope.computeAccountKeyFromPrefs(
                            st.appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    );
                }
                // When another account is active, the state is dropped from the map. remove(key,
                // st) only removes this exact instance, so a newer state for the same key is left
                // in place.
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
                // The pending count and reason are read and then cleared under the lock before
                // sending, so items queued after this point start a new batch.
                int itemsCount = st.pendingItemsCount;
                String reason = st.pendingReason != null ? st.pendingReason : "coalesced_partial";
                st.pendingRunnable = null;
                st.pendingItemsCount = 0;
                st.pendingReason = null;
                // Elapsed realtime is used so that changes to the wall clock do not affect the
                // spacing between partial broadcasts.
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
