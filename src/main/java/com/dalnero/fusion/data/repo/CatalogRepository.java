/*
 * Serves as the single access point to the Room catalog database for one account and content
 * domain, turning stored item and category rows into ContentItem objects and writing sync results
 * back. Reads mostly end in toContentItems, which loads the domain's category names once per call
 * and sets each item's group to "categoryId|name". homeCuratedPool builds on the paged reads,
 * adding category ordering, tiers and recency fallbacks. Writes either replace a domain inside one
 * transaction or merge it in 2000-item transactions, while sync state, baseline counts and dynamic
 * aliases track readiness and category mapping. Every DAO call is scoped by the account key hash,
 * and provider category text goes through normalize before alias lookup or matching.
 */
package com.dalnero.fusion.data.repo;

import android.content.Context;
import android.text.TextUtils;

import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.DynamicAliasEntity;
import com.dalnero.fusion.data.local.ImperioCatalogDatabase;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.local.ItemListProjection;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.HomeCategorySelector;
import com.dalnero.fusion.utils.MigrationFlags;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance per process, built from the application context so holding it does not keep an
 * Activity alive. Every method runs its Room calls on the caller's thread, apart from the two
 * async baseline checks.
 */
public class CatalogRepository {

    // ==========================================================
    // =================== SINGLETON ============================
    // ==========================================================

    private static volatile CatalogRepository INSTANCE;

    /**
     * Minimum stored items for a category to count as page-ready. pageReadyThresholdForDomain
     * picks one of these by domain name, and any domain other than LIVE or SERIES gets the movies
     * value.
     */
    private static final int LIVE_PAGE_READY_MIN = 24;
    private static final int MOVIES_PAGE_READY_MIN = 24;
    private static final int SERIES_PAGE_READY_MIN = 24;

    /**
     * Shared database obtained once in the constructor; every DAO used below comes from it.
     */
    private final ImperioCatalogDatabase database;

    private CatalogRepository(Context context) {
        database = ImperioCatalogDatabase.getInstance(context);
    }

    /**
     * Id and name pair handed to callers instead of CategoryEntity. The name is copied as stored,
     * untrimmed and possibly null, which is why sorting and matching guard against null names.
     */
    public static final class CategoryModel {
        public final String categoryId;
        public final String name;

        public CategoryModel(String categoryId, String name) {
            this.categoryId = categoryId;
            this.name = name;
        }
    }

    public static CatalogRepository getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads that both
        // saw null from creating two repositories. Once the instance exists, the context passed by
        // later callers is ignored.
        if (INSTANCE == null) {
            synchronized (CatalogRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CatalogRepository(
                            context.getApplicationContext()
                    );
                }
            }
        }
        return INSTANCE;
    }

    // ==========================================================
    // =================== BASIC QUERIES ========================
    // ==========================================================

    public List<CategoryModel> categories(
            String accountKeyHash,
            String domain
    ) {

        // Rows come back in the DAO's order. homeCuratedPool re-sorts that order, and
        // findBestCategoryMatch uses it to break ties.
        List<CategoryEntity> raw =
                database.categoryDao().getCategories(
                        accountKeyHash,
                        domain
                );

        List<CategoryModel> out = new ArrayList<>();

        for (CategoryEntity c : raw) {
            out.add(new CategoryModel(c.categoryId, c.name));
        }

        return out;
    }

    public List<ContentItem> itemsByCategory(
            String accountKeyHash,
            String domain,
            String categoryKey,
            int page,
            int pageSize
    ) {

        // Pages are zero-based and a negative page clamps to 0. A non-positive page size counts as
        // 1 only for the offset. For example, page 2 with pageSize 24 skips 48 rows. The pageSize
        // argument itself is passed as the limit.
        int offset = Math.max(page,0) *
                Math.max(pageSize,1);

        List<ItemEntity> raw =
                database.itemDao()
                        .getItemsByCategory(
                                accountKeyHash,
                                domain,
                                categoryKey,
                                pageSize,
                                offset
                        );

        // Each paged read ends in toContentItems, which issues one extra category query per call
        // to resolve group names.
        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public List<ContentItem> itemsPageByDomain(
            String accountKeyHash,
            String domain,
            int limit,
            int offset
    ) {

        // A limit below 1 becomes 1 and a negative offset becomes 0, so the DAO never receives an
        // empty or negative window. The other page and search methods clamp the same way.
        List<ItemEntity> raw =
                database.itemDao()
                        .itemsPageByDomain(
                                accountKeyHash,
                                domain,
                                Math.max(limit,1),
                                Math.max(offset,0)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public List<ContentItem> itemsPageByCategory(
            String accountKeyHash,
            String domain,
            String categoryKey,
            int limit,
            int offset
    ) {

        List<ItemEntity> raw =
                database.itemDao()
                        .itemsPageByCategory(
                                accountKeyHash,
                                domain,
                                categoryKey,
                                Math.max(limit,1),
                                Math.max(offset,0)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public List<ContentItem> searchPageByDomain(
            String accountKeyHash,
            String domain,
            String query,
            int limit,
            int offset
    ) {

        // A null query is sent as the empty string, so the DAO never gets a null search parameter.
        // What an empty query matches is decided by the DAO.
        List<ItemEntity> raw =
                database.itemDao()
                        .searchPageByDomain(
                                accountKeyHash,
                                domain,
                                query == null ? "" : query,
                                Math.max(limit,1),
                                Math.max(offset,0)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public List<ContentItem> searchPageByCategory(
            String accountKeyHash,
            String domain,
            String categoryKey,
            String query,
            int limit,
            int offset
    ) {

        List<ItemEntity> raw =
                database.itemDao()
                        .searchPageByCategory(
                                accountKeyHash,
                                domain,
                                categoryKey,
                                query == null ? "" : query,
                                Math.max(limit,1),
                                Math.max(offset,0)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public List<ContentItem> topRecent(
            String accountKeyHash,
            String domain,
            int limit
    ) {

        // The limit is clamped to at least 1. homeCuratedPool uses this method as its fallback
        // when there are no categories and as the source of its recency top-up.
        List<ItemEntity> raw =
                database.itemDao()
                        .getTopRecent(
                                accountKeyHash,
                                domain,
                                Math.max(limit,1)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    public String categoryIdForItem(
            String accountKeyHash,
            String domain,
            String itemId
    ) {

        // Any empty key returns null without touching the database, so callers get the same null
        // for bad input and for an item that is not stored.
        if (TextUtils.isEmpty(accountKeyHash)
                || TextUtils.isEmpty(domain)
                || TextUtils.isEmpty(itemId)) {
            return null;
        }

        return database.itemDao().getCategoryIdForItem(
                accountKeyHash,
                domain,
                itemId
        );
    }

    public List<ContentItem> homeCuratedPool(
            String accountKeyHash,
            String domain,
            int limit
    ) {

        // The pool is built in up to three passes over categories sorted by HomeCategorySelector:
        // tiers up to 30 first, then tier 40 only if the pool is still short, then any tier only
        // if the pool is empty. For limit 10, target is 10, each category fetch asks for max(24,
        // 10) = 24 items, and the pool is capped at 40 items.
        int target = Math.max(limit,1);
        List<CategoryModel> cats = categories(accountKeyHash, domain);
        // With no stored categories there is nothing to curate, so the newest items are returned
        // directly and nothing is logged.
        if (cats == null || cats.isEmpty()) {
            return topRecent(accountKeyHash, domain, target);
        }

        // Sorting a copy leaves the list from categories() untouched. Null names compare as the
        // empty string, so the comparator never sees null.
        List<CategoryModel> orderedCats = new ArrayList<>(cats);
        orderedCats.sort((a,b)->
                HomeCategorySelector.compareCategoryNamesForSeed(
                        a.name != null ? a.name : "",
                        b.name != null ? b.name : ""
                )
        );

        List<ContentItem> pool = new ArrayList<>();
        // seen holds item ids across all passes. An item listed in several categories, or a
        // category revisited by a later pass, therefore adds each id only once.
        Set<String> seen = new HashSet<>();
        int perCategoryFetch = Math.max(24, target);
        int maxPool = target * 4;

        for (CategoryModel cat : orderedCats) {
            // The tier numbers 30 and 40 are compared against values from
            // HomeCategorySelector.resolveCategoryTier. Categories above 30 are left out of this
            // first pass.
            if (HomeCategorySelector.resolveCategoryTier(cat.name) > 30) {
                continue;
            }
            appendHomeCategoryBatch(pool, seen, accountKeyHash, domain, cat,
                    perCategoryFetch, maxPool);
        }

        if (pool.size() < target) {
            for (CategoryModel cat : orderedCats) {
                // The second pass admits only categories whose tier is exactly 40. Any other tier
                // above 30 can only be reached by the empty-pool pass below.
                if (HomeCategorySelector.resolveCategoryTier(cat.name) != 40) {
                    continue;
                }
                appendHomeCategoryBatch(pool, seen, accountKeyHash, domain, cat,
                        perCategoryFetch, maxPool);
            }
        }

        if (pool.isEmpty()) {
            // Last resort when earlier passes produced nothing: categories are taken in sorted
            // order regardless of tier. The loop stops once the pool reaches target or after 8
            // categories have been tried. fetched counts attempts, so a category that adds nothing
            // still uses up one of the 8.
            int fetched = 0;
            for (CategoryModel cat : orderedCats) {
                appendHomeCategoryBatch(pool, seen, accountKeyHash, domain, cat,
                        perCategoryFetch, maxPool);
                fetched++;
                if (pool.size() >= target || fetched >= 8) {
                    break;
                }
            }
        }

        // selectForHome receives target for both size arguments. If it yields nothing,
        // selectFromCuratedPool gets a second try on the same pool.
        List<ContentItem> selected = HomeCategorySelector.selectForHome(
                pool,
                target,
                target
        );
        if (selected.isEmpty()) {
            selected = HomeCategorySelector.selectFromCuratedPool(pool, target);
        }
        // A short selection is topped up with recent items in recency order, skipping ids already
        // selected. With target 10 the recent query asks for max(40, 24) = 40 rows. picked is
        // seeded from the current selection, so add() returning false marks a duplicate.
        if (selected.size() < target) {
            List<ContentItem> recentFill = topRecent(accountKeyHash, domain, Math.max(target * 4, 24));
            if (recentFill != null) {
                Set<String> picked = new HashSet<>();
                for (ContentItem item : selected) {
                    if (item != null && item.getId() != null) {
                        picked.add(item.getId());
                    }
                }
                for (ContentItem item : recentFill) {
                    if (selected.size() >= target) {
                        break;
                    }
                    if (item == null || item.getId() == null || !picked.add(item.getId())) {
                        continue;
                    }
                    selected.add(item);
                }
            }
        }

        // The plain topRecent fallback of target items is used only when every earlier step
        // produced nothing. A null result becomes an empty list, so callers never receive null
        // here.
        if (selected.isEmpty()) {
            List<ContentItem> fallback = topRecent(accountKeyHash, domain, target);
            MigrationFlags.log("HOME_CURATED_POOL domain=" + domain
                    + " fallback=topRecent count=" + (fallback != null ? fallback.size() : 0));
            return fallback != null ? fallback : new ArrayList<>();
        }

        // Logs the selected count against the raw pool size and the total category count,
        // including categories skipped by tier.
        MigrationFlags.log("HOME_CURATED_POOL domain=" + domain
                + " selected=" + selected.size()
                + " pool=" + pool.size()
                + " categories=" + cats.size());
        return selected;
    }

    private void appendHomeCategoryBatch(
            List<ContentItem> pool,
            Set<String> seen,
            String accountKeyHash,
            String domain,
            CategoryModel cat,
            int perCategoryFetch,
            int maxPool
    ) {
        // No query is made for a null category, an empty id, or a pool already at maxPool. Once
        // the cap is hit, later categories cost nothing.
        if (cat == null || TextUtils.isEmpty(cat.categoryId) || pool.size() >= maxPool) {
            return;
        }
        // Reads only the first page (page 0) of the category, with perCategoryFetch rows.
        List<ContentItem> items = itemsByCategory(
                accountKeyHash,
                domain,
                cat.categoryId,
                0,
                perCategoryFetch
        );
        if (items == null) {
            return;
        }
        for (ContentItem item : items) {
            if (item == null || TextUtils.isEmpty(item.getId())) {
                continue;
            }
            // Set.add returns false for an id already collected, so duplicates are dropped but
            // still scanned.
            if (seen.add(item.getId())) {
                pool.add(item);
            }
            // Checked after each item, so the pool stops exactly at maxPool even in the middle of
            // a category's batch.
            if (pool.size() >= maxPool) {
                return;
            }
        }
    }

    public List<ContentItem> searchTitle(
            String accountKeyHash,
            String domain,
            String query,
            int limit
    ) {

        // Uses the same null-to-empty query and limit of at least 1 as the paged searches, but
        // always starts from the first row.
        List<ItemEntity> raw =
                database.itemDao()
                        .searchTitle(
                                accountKeyHash,
                                domain,
                                query == null ? "" : query,
                                Math.max(limit,1)
                        );

        return toContentItems(
                raw,
                accountKeyHash,
                domain
        );
    }

    /**
     * Carga TODOS los items de un dominio.
     */
    public List<ContentItem> allItemsByDomain(
            String accountKeyHash,
            String domain
    ) {
        // LIVE items take the full-entity path and keep their stream URL, backdrop and
        // description. Other domains use the lightweight projection below.
        if ("LIVE".equals(domain)) {
            List<ItemEntity> raw =
                    database.itemDao().getAllByDomain(
                            accountKeyHash,
                            domain
                    );
            return toContentItems(raw, accountKeyHash, domain);
        }

        // Names are trimmed, and a category with a null name maps to its own id.
        Map<String, String> categoryNameMap = new HashMap<>();
        for (CategoryEntity c : database.categoryDao().getCategories(accountKeyHash, domain)) {
            if (c != null && c.categoryId != null) {
                categoryNameMap.put(
                        c.categoryId,
                        c.name != null ? c.name.trim() : c.categoryId
                );
            }
        }

        // The projection path never sets backdrop, stream URL or description, so those stay at
        // ContentItem defaults. The group is built as in toContentItems: id "7" with stored name "
        // Drama " becomes "7|Drama", and an id "9" with no category row becomes "9|9".
        List<ItemListProjection> projections =
                database.itemDao().getAllByDomainLightweight(
                        accountKeyHash,
                        domain
                );

        List<ContentItem> out = new ArrayList<>(projections.size());
        for (ItemListProjection p : projections) {
            ContentItem item = new ContentItem();
            item.setId(p.itemId);
            item.setTitle(p.title);
            item.setPosterUrl(p.posterUrl);
            item.setServerPosterUrl(p.posterUrl);
            item.setYear(p.year);
            item.setRating(p.rating);
            item.setGenre(p.genre);
            item.setType(p.contentType);
            item.setAddedTimestamp(p.addedTimestamp);
            String categoryId = p.categoryId;
            String groupName = categoryNameMap.containsKey(categoryId)
                    ? categoryNameMap.get(categoryId)
                    : categoryId;
            item.setGroup(categoryId + "|" + groupName);
            out.add(item);
        }
        return out;
    }

    /**
     * Carga TODOS los items de una categoría específica.
     */
    public List<ContentItem> allItemsByCategory(
            String accountKeyHash,
            String domain,
            String categoryId
    ) {
        // categoryName starts as the id, so an id with no stored category yields a group such as
        // "9|9". categoryId must be non-null, because equals is called on it.
        String categoryName = categoryId;

        List<CategoryEntity> cats = database.categoryDao()
                .getCategories(accountKeyHash, domain);
        // Stops at the first category row with a matching id. That single resolved name is applied
        // to every returned item.
        for (CategoryEntity c : cats) {
            if (c != null && categoryId.equals(c.categoryId)) {
                categoryName = c.name != null ? c.name.trim() : categoryId;
                break;
            }
        }

        List<ItemEntity> raw =
                database.itemDao().getAllByCategory(
                        accountKeyHash,
                        domain,
                        categoryId
                );

        // Copies the same fields as toContentItems but skips its per-call category map, since only
        // one name is needed.
        List<ContentItem> out = new ArrayList<>(raw.size());
        for (ItemEntity it : raw) {
            ContentItem item = new ContentItem();
            item.setId(it.itemId);
            item.setTitle(it.title);
            item.setPosterUrl(it.posterUrl);
            item.setServerPosterUrl(it.posterUrl);
            item.setBackdropUrl(it.backdropUrl);
            item.setYear(it.year);
            item.setRating(it.rating);
            item.setGenre(it.genre);
            item.setType(it.contentType);
            item.setUrl(it.streamUrl);
            item.setDescription(it.description);
            item.setAddedTimestamp(it.addedTimestamp);
            item.setGroup(it.categoryId + "|" + categoryName);
            out.add(item);
        }
        return out;
    }

    public void updateItemStreamUrl(
            String accountKeyHash,
            String domain,
            String itemId,
            String streamUrl
    ) {
        // Empty keys are ignored silently. streamUrl is passed on as given, including null,
        // together with the current time in milliseconds.
        if (TextUtils.isEmpty(accountKeyHash)
                || TextUtils.isEmpty(domain)
                || TextUtils.isEmpty(itemId)) {
            return;
        }
        database.itemDao().updateStreamUrl(
                accountKeyHash,
                domain,
                itemId,
                streamUrl,
                System.currentTimeMillis()
        );
    }

    // ==========================================================
    // =================== BASELINE =============================
    // ==========================================================

    /**
     * Hay baseline cuando el dominio tiene categorías e ítems en Room.
     */
    public boolean hasBaseline(
            String accountKeyHash,
            String domain
    ) {

        // Two separate count queries, each scoped by account and domain. Both must be positive, so
        // categories without items, or items without categories, do not count as a baseline.
        int categories =
                database.categoryDao()
                        .count(
                                accountKeyHash,
                                domain
                        );

        int items =
                database.itemDao()
                        .count(
                                accountKeyHash,
                                domain
                        );

        MigrationFlags.log("DB_BASELINE account="
                + shortKey(accountKeyHash)
                + " domain=" + domain
                + " categoriesCount=" + categories
                + " itemsCount=" + items);

        return categories > 0 && items > 0;
    }

    public int domainCategoriesCount(String accountKeyHash, String domain) {
        return database.categoryDao().count(accountKeyHash, domain);
    }

    public int domainItemsCount(String accountKeyHash, String domain) {
        return database.itemDao().count(accountKeyHash, domain);
    }

    public int categoryItemsCount(String accountKeyHash, String domain, String categoryId) {
        // An empty category id returns 0 without a query.
        if (TextUtils.isEmpty(categoryId)) {
            return 0;
        }
        return database.itemDao().countByCategory(accountKeyHash, domain, categoryId);
    }

    /** Estructura lista (categorías en Room). */
    public boolean isStructureReady(String accountKeyHash, String domain) {
        // Only checks that at least one category row exists; items are not counted.
        return domainCategoriesCount(accountKeyHash, domain) > 0;
    }

    public int pageReadyThresholdForDomain(String domain) {
        // Domain strings are compared exactly and case-sensitively. Any other value, including
        // null, falls through to the movies threshold.
        if ("LIVE".equals(domain)) {
            return LIVE_PAGE_READY_MIN;
        }
        if ("SERIES".equals(domain)) {
            return SERIES_PAGE_READY_MIN;
        }
        return MOVIES_PAGE_READY_MIN;
    }

    /** Página/categoría con contenido suficiente para abrirse. */
    public boolean isCategoryPageReady(String accountKeyHash, String domain, String categoryId) {
        // With the threshold at 24, a category holding 23 items is not ready and one holding 24
        // is.
        if (TextUtils.isEmpty(categoryId)) {
            return false;
        }
        int min = pageReadyThresholdForDomain(domain);
        int count = database.itemDao().countByCategory(accountKeyHash, domain, categoryId);
        return count >= min;
    }

    /** Categorías del dominio con al menos un lote mínimo de ítems listos. */
    public int countCategoryPageReady(String accountKeyHash, String domain) {
        int min = pageReadyThresholdForDomain(domain);
        // The threshold is passed into the DAO, so counting the categories that have at least min
        // items happens in the query.
        return database.itemDao().countReadyCategories(accountKeyHash, domain, min);
    }

    /** Sync completo del dominio. */
    public boolean isDomainFullySynced(String accountKeyHash, String domain) {
        // A missing row means not synced. Status must equal SYNC_OK and progress must be at least
        // 100, so OK with progress 99 still returns false.
        com.dalnero.fusion.data.local.SyncStateEntity st =
                getSyncState(accountKeyHash, domain);
        if (st == null) {
            return false;
        }
        return SYNC_OK.equals(st.status) && st.progress >= 100;
    }

    /**
     * Baseline con alguna categoría y al menos minItems ítems en el dominio.
     */
    public boolean hasBaselineAtLeast(
            String accountKeyHash,
            String domain,
            int minItems
    ) {
        int cats = domainCategoriesCount(accountKeyHash, domain);
        int items = domainItemsCount(accountKeyHash, domain);
        // A minItems of 0 or below is raised to 1, so this never returns true for a domain with
        // categories but no items.
        return cats > 0 && items >= Math.max(1, minItems);
    }

    public boolean hasAnyBaseline(String accountKeyHash) {
        // Checks MOVIES, then SERIES, then LIVE, stopping at the first domain with a baseline.
        // Each check runs two count queries and writes a log line.
        return hasBaseline(accountKeyHash, "MOVIES")
                || hasBaseline(accountKeyHash, "SERIES")
                || hasBaseline(accountKeyHash, "LIVE");
    }

    /** Consulta baseline en IO (no bloquea Room en main thread). */
    public void hasBaselineAsync(String accountKeyHash, String domain, BaselineCallback callback) {
        // Runs on IO_EXECUTOR and calls back on that background thread, not the main thread, so UI
        // callers must hand the result to the main thread themselves. A null callback still runs
        // the queries and logging.
        IO_EXECUTOR.execute(() -> {
            long start = System.currentTimeMillis();
            boolean has = hasBaseline(accountKeyHash, domain);
            MigrationFlags.log("DB_BASELINE_ASYNC domain=" + domain
                    + " account=" + shortKey(accountKeyHash)
                    + " result=" + has
                    + " thread=" + Thread.currentThread().getName()
                    + " elapsedMs=" + (System.currentTimeMillis() - start));
            if (callback != null) {
                callback.onResult(has);
            }
        });
    }

    /** Baseline de varios dominios en una sola pasada IO. */
    public void hasBaselinesAsync(String accountKeyHash, String[] domains, BaselinesCallback callback) {
        IO_EXECUTOR.execute(() -> {
            long start = System.currentTimeMillis();
            Map<String, Boolean> result = new HashMap<>();
            // A null array and null entries are skipped, and a repeated domain name overwrites the
            // same map key. The callback gets an empty map when no domains were usable.
            if (domains != null) {
                for (String d : domains) {
                    if (d != null) {
                        result.put(d, hasBaseline(accountKeyHash, d));
                    }
                }
            }
            MigrationFlags.log("DB_BASELINE_ASYNC_BATCH account=" + shortKey(accountKeyHash)
                    + " domains=" + result.keySet()
                    + " thread=" + Thread.currentThread().getName()
                    + " elapsedMs=" + (System.currentTimeMillis() - start));
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    public interface BaselineCallback {
        void onResult(boolean hasBaseline);
    }

    public interface BaselinesCallback {
        void onResult(Map<String, Boolean> hasByDomain);
    }

    /**
     * A single worker thread, so queued baseline checks run one after another in submission order,
     * never in parallel with each other. The executor is static and lasts for the life of the
     * process.
     */
    private static final ExecutorService IO_EXECUTOR =
            Executors.newSingleThreadExecutor();

    // ==========================================================
    // =================== BULK OPERATIONS ======================
    // ==========================================================

    public void replaceDomainData(
            String accountKeyHash,
            String domain,
            List<CategoryEntity> categories,
            List<ItemEntity> items,
            int batchSize
    ) {

        int catCount = categories != null ? categories.size() : 0;
        int itemCount = items != null ? items.size() : 0;
        MigrationFlags.log("DOMAIN_APPLY_TRANSACTION_START domain=" + domain
                + " account=" + shortKey(accountKeyHash)
                + " items=" + itemCount
                + " categories=" + catCount);
        // Deletes and inserts share one transaction, so a failure partway rolls back the deletes
        // as well. Sync state and dynamic aliases are not touched.
        database.runInTransaction(() -> {

            // Categories and items are deleted first and then reinserted. Passing null or empty
            // lists therefore leaves the domain empty.
            database.categoryDao()
                    .deleteDomain(accountKeyHash, domain);

            database.itemDao()
                    .deleteDomain(accountKeyHash, domain);

            if (categories != null && !categories.isEmpty()) {
                database.categoryDao().upsert(categories);
            }

            if (items != null && !items.isEmpty()) {
                // Each batch holds at least 100 items and is cut at 2000-item chunk boundaries, so
                // one upsert never exceeds min(safeBatch, 2000). For example, 4500 items with
                // batchSize 50 give safeBatch 100 and chunks ending at 2000, 4000 and 4500: 45
                // upsert calls, all inside the single transaction.
                int safeBatch = Math.max(100, batchSize);
                for (int offset = 0; offset < items.size();) {
                    int chunkEnd = Math.min(items.size(), offset + 2000);
                    for (int i = offset; i < chunkEnd;) {
                        int end = Math.min(chunkEnd, i + safeBatch);
                        database.itemDao().upsertItems(
                                items.subList(i, end)
                        );
                        i = end;
                    }
                    offset = chunkEnd;
                }
            }
        });
        MigrationFlags.log("DOMAIN_APPLY_TRANSACTION_END domain=" + domain
                + " account=" + shortKey(accountKeyHash)
                + " items=" + itemCount
                + " categories=" + catCount);

    }

    /** Fusiona ítems/categorías recibidos (no borra datos anteriores). */
    public void mergeDomainData(
            String accountKeyHash,
            String domain,
            List<CategoryEntity> categories,
            List<ItemEntity> items,
            int batchSize
    ) {

        int catCount = categories != null ? categories.size() : 0;
        int itemCount = items != null ? items.size() : 0;
        MigrationFlags.log("DOMAIN_MERGE_TRANSACTION_START domain=" + domain
                + " account=" + shortKey(accountKeyHash)
                + " items=" + itemCount
                + " categories=" + catCount);

        // Categories are upserted in their own transaction before any item, so they stay written
        // even if a later item chunk fails. Nothing is deleted.
        if (categories != null && !categories.isEmpty()) {
            database.runInTransaction(() ->
                    database.categoryDao().upsert(categories)
            );
        }

        if (items == null || items.isEmpty()) {
            MigrationFlags.log("DOMAIN_MERGE_TRANSACTION_END domain=" + domain
                    + " account=" + shortKey(accountKeyHash)
                    + " items=" + itemCount
                    + " categories=" + catCount);
            return;
        }

        // Unlike replaceDomainData, each 2000-item chunk commits on its own, so a failure partway
        // leaves earlier chunks written. For example, 12500 items make 7 chunks, with a progress
        // line after chunk 5 showing items=10000/12500. The last two chunks appear only in the END
        // line.
        int safeBatch = Math.max(100, batchSize);
        int chunkIndex = 0;

        // Una transacción por bloque de 2000 ítems, escritos en lotes de safeBatch
        for (int offset = 0; offset < items.size(); ) {
            int chunkEnd = Math.min(items.size(), offset + 2000);
            // Copies of offset and chunkEnd are needed because the lambda may only capture
            // effectively final locals.
            final int start = offset;
            final int end = chunkEnd;

            database.runInTransaction(() -> {
                for (int i = start; i < end; ) {
                    int batchEnd = Math.min(end, i + safeBatch);
                    database.itemDao().upsertItems(items.subList(i, batchEnd));
                    i = batchEnd;
                }
            });

            offset = chunkEnd;
            chunkIndex++;
            if (chunkIndex % 5 == 0) {
                MigrationFlags.log("DOMAIN_MERGE_CHUNK domain=" + domain
                        + " chunk=" + chunkIndex
                        + " items=" + chunkEnd + "/" + items.size());
            }
        }
        MigrationFlags.log("DOMAIN_MERGE_TRANSACTION_END domain=" + domain
                + " account=" + shortKey(accountKeyHash)
                + " items=" + itemCount
                + " categories=" + catCount);
    }

    // ==========================================================
    // =================== SYNC STATE ===========================
    // ==========================================================

    public SyncStateEntity getSyncState(
            String accountKeyHash,
            String domain
    ) {

        // Returns whatever the DAO returns for the account and domain pair. isDomainFullySynced
        // treats null as no state.
        return database.syncStateDao()
                .getState(
                        accountKeyHash,
                        domain
                );
    }

    public void setSyncState(
            String accountKeyHash,
            String domain,
            String status,
            int progress,
            long lastSuccessAt,
            String lastError
    ) {

        // The stored row is read only so its last success time can be carried forward.
        SyncStateEntity existing =
                database.syncStateDao()
                        .getState(
                                accountKeyHash,
                                domain
                        );

        // Conserva el último éxito guardado si no se indica uno nuevo
        long carry =
                (lastSuccessAt <= 0
                        && existing != null
                        && existing.lastSuccessAt > 0)
                        ? existing.lastSuccessAt
                        : lastSuccessAt;

        // Apart from lastSuccessAt, the new row takes every field from the arguments. For example,
        // with a stored lastSuccessAt of 500, an argument of 0 writes 500 and an argument of 900
        // writes 900. With no stored success, a negative argument is written as is.
        SyncStateEntity e =
                new SyncStateEntity(
                        accountKeyHash,
                        domain,
                        status,
                        progress,
                        carry,
                        lastError
                );

        database.syncStateDao()
                .setState(e);

        MigrationFlags.log(
                "SYNC_STATE account=" +
                        shortKey(accountKeyHash) +
                        " domain=" + domain +
                        " status=" + status +
                        " progress=" + progress +
                        " lastSuccessAt=" + carry +
                        " lastError=" +
                        (lastError != null ? lastError : "")
        );
    }

    /**
     * Values for SyncStateEntity.status. Within this class only SYNC_OK is compared, in
     * isDomainFullySynced.
     */
    public static final String SYNC_IDLE = "IDLE";

    public static final String SYNC_SYNCING = "SYNCING";

    public static final String SYNC_OK = "OK";

    public static final String SYNC_PAUSED = "PAUSED";

    public static final String SYNC_ERROR = "ERROR";

    // ==========================================================
    // =================== ACCOUNT CLEANUP ======================
    // ==========================================================

    /**
     * Elimina TODOS los datos Room de una cuenta.
     */
    public void clearAccountData(String accountKeyHash) {
        // An empty key returns before anything is logged or deleted.
        if (TextUtils.isEmpty(accountKeyHash)) {
            return;
        }

        MigrationFlags.log("ACCOUNT_SCOPE_DB_CLEAR_START account="
                + shortKey(accountKeyHash));

        // All four account tables are cleared in one transaction, so a failure leaves the
        // account's rows intact.
        database.runInTransaction(() -> {
            database.itemDao().deleteAccount(accountKeyHash);
            database.categoryDao().deleteAccount(accountKeyHash);
            database.syncStateDao().deleteAccount(accountKeyHash);
            database.dynamicAliasDao().deleteAccount(accountKeyHash);
        });

        MigrationFlags.log("ACCOUNT_SCOPE_DB_CLEAR_DONE account="
                + shortKey(accountKeyHash));
    }

    /** Elimina ítems, categorías y estado de sync de un dominio. */
    public void deleteDomain(String accountKeyHash, String domain) {
        if (TextUtils.isEmpty(accountKeyHash) || TextUtils.isEmpty(domain)) {
            return;
        }
        MigrationFlags.log("DOMAIN_DELETE_START account="
                + shortKey(accountKeyHash) + " domain=" + domain);
        // Items, categories and sync state are removed together. Dynamic aliases for the domain
        // are kept; only clearAccountData or deleteDynamicAliasesForAccount remove them.
        database.runInTransaction(() -> {
            database.itemDao().deleteDomain(accountKeyHash, domain);
            database.categoryDao().deleteDomain(accountKeyHash, domain);
            database.syncStateDao().deleteDomain(accountKeyHash, domain);
        });
        MigrationFlags.log("DOMAIN_DELETE_DONE account="
                + shortKey(accountKeyHash) + " domain=" + domain);
    }

    /** Borra aliases dinámicos solo de esta cuenta; nunca global. */
    public void deleteDynamicAliasesForAccount(String accountKeyHash) {
        // An empty key returns without a DAO call, so deleteAccount never receives an empty key
        // from here.
        if (TextUtils.isEmpty(accountKeyHash)) {
            return;
        }
        database.dynamicAliasDao().deleteAccount(accountKeyHash);
    }

    public int pruneOrphanCategoriesAndItems(
            String accountKeyHash,
            String domain,
            List<String> categoryIdsToDelete
    ) {

        if (TextUtils.isEmpty(accountKeyHash)
                || TextUtils.isEmpty(domain)
                || categoryIdsToDelete == null
                || categoryIdsToDelete.isEmpty()) {
            return 0;
        }

        int deletedCountTotal = 0;
        // Ids go in slices of 200, each in its own transaction that removes items before their
        // categories. The result counts ids requested, not rows removed: 450 ids run slices of
        // 200, 200 and 50 and return 450 whether or not those categories existed.
        final int CLEAR_CHUNK_SIZE = 200;

        for (int i = 0; i < categoryIdsToDelete.size(); i += CLEAR_CHUNK_SIZE) {
            int start = i;
            int end = Math.min(i + CLEAR_CHUNK_SIZE, categoryIdsToDelete.size());
            // Copying the slice detaches it from the caller's list, so later changes to that list
            // do not alter what the lambda deletes.
            List<String> chunk = new ArrayList<>(categoryIdsToDelete.subList(start, end));

            database.runInTransaction(() -> {
                database.itemDao().deleteItemsByCategoryIds(accountKeyHash, domain, chunk);
                database.categoryDao().deleteCategoriesByIds(accountKeyHash, domain, chunk);
            });

            deletedCountTotal += chunk.size();
        }

        MigrationFlags.log("DOMAIN_PRUNE_DONE account=" + shortKey(accountKeyHash) + " domain=" + domain + " deletedCats=" + deletedCountTotal);
        return deletedCountTotal;
    }

    // ==========================================================
    // ================= DYNAMIC ALIAS ==========================
    // ==========================================================

    public String getDynamicAlias(
            String accountKeyHash,
            String providerCategory,
            String domain
    ) {

        // The lookup key is the normalized provider category, so "Acción & Aventura" and "accion
        // aventura" find the same alias row. A missing alias returns null.
        DynamicAliasEntity e = database.dynamicAliasDao()
                .getAlias(
                        accountKeyHash,
                        normalize(providerCategory),
                        domain
                );

        return e != null ? e.categoryId : null;
    }

    public void saveDynamicAlias(
            String accountKeyHash,
            String providerCategory,
            String domain,
            String categoryId
    ) {

        // Empty target ids are not stored. The provider text is normalized as in getDynamicAlias
        // so later lookups find the row, and updatedAt gets the current time.
        if (TextUtils.isEmpty(categoryId)) return;

        DynamicAliasEntity e =
                new DynamicAliasEntity(
                        accountKeyHash,
                        normalize(providerCategory),
                        domain,
                        categoryId
                );

        e.updatedAt = System.currentTimeMillis();

        database.dynamicAliasDao()
                .upsert(e);
    }

    public void deleteDynamicAlias(
            String accountKeyHash,
            String providerCategory,
            String domain
    ) {

        // Uses the same normalized key as save and get, so it removes exactly the row those
        // methods address.
        database.dynamicAliasDao()
                .deleteAlias(
                        accountKeyHash,
                        normalize(providerCategory),
                        domain
                );
    }

    // ==========================================================
    // ================= NATURAL MATCH =========================
    // ==========================================================

    public CategoryModel findBestCategoryMatch(
            String accountKeyHash,
            String domain,
            String providerCategory
    ) {

        // Scans every category of the domain. Only a strictly higher score replaces best, so ties
        // keep the earlier category in categories() order. A best score of 0 means no match and
        // returns null.
        List<CategoryModel> all = categories(accountKeyHash, domain);

        String key = normalize(providerCategory);

        CategoryModel best = null;
        int bestScore = -1;

        for (CategoryModel c : all) {
            String name = normalize(c.name);
            int score = scoreMatch(key, name);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }

        return bestScore > 0 ? best : null;
    }

    private int scoreMatch(String a, String b) {

        // Scoring on normalized strings: 100 for an exact match, 70 when the category name
        // contains the whole key, otherwise 15 per key word found anywhere in the name. Word
        // scores are uncapped, so five matching words (75) beat a containment match (70).
        if (TextUtils.isEmpty(a) ||
                TextUtils.isEmpty(b))
            return 0;

        if (b.equals(a)) return 100;

        if (b.contains(a)) return 70;

        int score = 0;

        // Example: key "cine accion" against name "accion y aventura" is neither equal nor
        // contained. "cine" is absent and "accion" is present, giving 15. Because contains matches
        // substrings, "cine" would also score inside "cinema".
        for (String t : a.split("\\s+")) {
            if (!t.isEmpty() && b.contains(t))
                score += 15;
        }

        return score;
    }

    private List<ContentItem> toContentItems(
            List<ItemEntity> raw,
            String accountKeyHash,
            String domain
    ) {

        // One category query per call. Names are trimmed, and a null name falls back to the id.
        Map<String, String> categoryNameMap = new HashMap<>();
        for (CategoryEntity c : database.categoryDao().getCategories(accountKeyHash, domain)) {
            if (c != null && c.categoryId != null) {
                categoryNameMap.put(c.categoryId, c.name != null ? c.name.trim() : c.categoryId);
            }
        }

        List<ContentItem> out = new ArrayList<>();
        // raw must be non-null. Each entity becomes a new ContentItem, and the server poster URL
        // is set from the same posterUrl.
        for (ItemEntity it : raw) {
            ContentItem item = new ContentItem();
            item.setId(it.itemId);
            item.setTitle(it.title);
            item.setPosterUrl(it.posterUrl);
            item.setServerPosterUrl(it.posterUrl);
            item.setBackdropUrl(it.backdropUrl);
            item.setYear(it.year);
            item.setRating(it.rating);
            item.setGenre(it.genre);
            item.setType(it.contentType);
            item.setUrl(it.streamUrl);
            item.setDescription(it.description);
            item.setAddedTimestamp(it.addedTimestamp);
            String categoryId = it.categoryId;
            // An unknown id uses the id as its name, so the group keeps the "id|name" form. An
            // item with a null categoryId ends up as "null|null" through string concatenation.
            String groupName = categoryNameMap.containsKey(categoryId)
                    ? categoryNameMap.get(categoryId)
                    : categoryId;
            item.setGroup(categoryId + "|" + groupName);
            out.add(item);
        }
        return out;
    }

    // ==========================================================
    // ================= UTILITIES ==============================
    // ==========================================================

    public static String normalize(String s) {

        // Null becomes "", so alias keys and match scores never deal with null.
        if (s == null) return "";

        // Example: "Acción & Aventura" becomes "acción & aventura", then "accion & aventura" once
        // combining marks are stripped, then "accion   aventura" after separator replacement, and
        // finally "accion aventura".
        s = s.toLowerCase(Locale.US).trim();

        try {
            // NFD splits an accented letter into its base letter plus a combining mark, so the
            // regex can drop the mark. Any exception leaves the string unchanged.
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {}

        s = s.replace('&',' ')
                .replace('+',' ')
                .replace('|',' ')
                .replace('/',' ')
                .replace('-',' ')
                .replace('_',' ');

        // Anything other than a to z, digits and space becomes a space. Letters from other scripts
        // vanish, and a name made only of them normalizes to "", which scoreMatch scores as 0.
        s = s.replaceAll("[^a-z0-9 ]"," ");
        s = s.replaceAll("\\s+"," ").trim();

        return s;
    }

    private String shortKey(String key) {
        // Log lines show at most the first 12 characters of the account key, and "empty" for a
        // null or empty key.
        if (TextUtils.isEmpty(key)) return "empty";
        return key.length() > 12 ? key.substring(0,12) : key;
    }
}
