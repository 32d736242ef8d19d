package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.text.TextUtils;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.local.SyncStateEntity;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CatalogSyncManager {

    private final Context context;

    private CategoryFetchResult fetchCategoriesResult(XtreamCodesService service, String domain) {
        CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the anonymous callback write results that this thread reads after
        // the latch releases. The latch's countDown/await pair makes those writes visible here.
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
        // The await result is ignored. After 40 seconds with no callback, the result is an empty
        // list with a null error, which classifies as "NONE".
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
        // Full-catalog fetches get a longer timeout for MOVIES and SERIES (300 s) than for LIVE
        // (120 s). Limited probes below do the opposite: 140 s for LIVE and 100 s otherwise.
        long timeoutSec = "LIVE".equals(domain) ? 120L : 300L;
        try {
            latch.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        FetchResult out2 = new FetchResult();
        out2.items = out[0] == null ? new ArrayList<>() : out[0];
        // Success only means no onError arrived. A timeout with no callback still counts as
        // success, with an empty item list, because error[0] stays null.
        out2.success = error[0] == null;
        out2.error = error[0];
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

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
        // Any non-empty first answer returns at once, even if onError also fired. Any error from
        // the first attempt is dropped in that case.
        List<ContentItem> firstItems = out[0] == null ? new ArrayList<>() : out[0];
        if (!firstItems.isEmpty()) {
            FetchResult result = new FetchResult();
            result.items = firstItems;
            result.success = true;
            return result;
        }

        CountDownLatch retryLatch = new CountDownLatch(1);
        final List<ContentItem>[] retryOut = new List[]{new ArrayList<>()};
        // The retry starts out carrying the first attempt's error. If the retry times out without
        // a callback, that error is kept. A later onError overwrites it.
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

        // The all-categories fallback runs only when a category was given. With a null or empty
        // categoryId the first two calls already asked for everything, so a third call would
        // repeat them.
        if (!TextUtils.isEmpty(categoryId)) {
            MigrationFlags.log("SEED_FALLBACK_ALL_START domain=" + domain + " category=" + categoryId + " reason=empty_after_retry");
            CountDownLatch allCategoriesLatch = new CountDownLatch(1);
            final List<ContentItem>[] allCategoriesOut = new List[]{new ArrayList<>()};
            // Same carry-over for the all-categories call. A silent timeout keeps the retry's
            // error, which line 190 then writes back.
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
        // When all attempts came back empty, this is true whenever the last recorded error is
        // null. An empty result with no error, or a timeout, still counts as success here.
        // retryItems is always empty at this point, so only the error decides.
        out2.success = !out2.items.isEmpty() || retryError[0] == null;
        out2.error = retryError[0];
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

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
                    // Caps the number of probed categories. Math.max(1, ...) means a zero or
                    // negative cap still probes one category. Categories with a null or empty id
                    // are skipped and do not count toward the cap.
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
            // Only the first failing probe's error, class and rate-limit flag are kept. Later
            // failures do not overwrite them.
            if (!probe.success && TextUtils.isEmpty(result.error)) {
                result.error = probe.error;
                result.failureClass = probe.failureClass;
                result.rateLimited = probe.rateLimited;
            }
            // A category that fills a whole page wins at once, and the remaining categories are
            // not probed. For example, with pageSizeLimit 50, a category returning 50 items stops
            // the loop.
            if (itemsCount >= pageSizeLimit) {
                result.items = probe.items;
                result.categoryId = category.id;
                result.reason = "pageSize";
                persistSeedSelection(domain, result.categoryId, itemsCount, result.reason);
                MigrationFlags.log("SEED_PERSISTED domain=" + domain + " category=" + result.categoryId + " items=" + itemsCount + " reason=" + result.reason);
                return result;
            }
            // Strict comparison, so on ties the earliest category probed wins. bestItemsCount
            // starts at -1 so that even a zero-item first category becomes the candidate, though
            // line 246 still rejects zero.
            if (itemsCount > bestItemsCount) {
                bestItemsCount = itemsCount;
                bestItems = probe.items == null ? new ArrayList<ContentItem>() : probe.items;
                bestCategoryId = category.id;
            }
        }
        if (bestItemsCount > 0 && bestCategoryId != null) {
            int strongSeedThreshold = minSeedThresholdFor(domain);
            // A best result below the domain threshold triggers one uncategorised probe. For
            // example, on LIVE with best 12 items and threshold 20, the "all" probe must return at
            // least 20 items or the seed is rejected outright. The weak category is not used as a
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
                if (allItemsCount >= strongSeedThreshold) {
                    result.items = allProbe.items == null ? new ArrayList<ContentItem>() : allProbe.items;
                    result.categoryId = "all";
                    result.reason = "all_fallback_threshold";
                    persistSeedSelection(domain, result.categoryId, allItemsCount, result.reason);
                    MigrationFlags.log("SEED_PERSISTED domain=" + domain + " category=" + result.categoryId + " items=" + allItemsCount + " reason=" + result.reason);
                    return result;
                }
                // A rejected weak seed is not persisted. Returning "none" leaves any earlier
                // stored seed selection untouched.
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
     * LIVE needs 20 items; SERIES and every other domain, including MOVIES, need 24.
     */
    private int minSeedThresholdFor(String domain) {
        if ("LIVE".equals(domain)) return 20;
        if ("SERIES".equals(domain)) return 24;
        return 24;
    }

    private void persistSeedSelection(String domain, String categoryId, int items, String reason) {
        // "none" and empty ids are never stored. Both mark a seed pick that produced nothing
        // usable.
        if (TextUtils.isEmpty(categoryId) || "none".equalsIgnoreCase(categoryId)) return;
        try {
            XtreamDataManager manager = XtreamDataManager.getInstance(context);
            String scope = manager == null ? null : manager.getCurrentCacheScope();
            // Keys are suffixed with the current cache scope, so seeds from different scopes never
            // overwrite each other. Without a scope nothing is written.
            if (TextUtils.isEmpty(scope)) return;
            String keyPrefix = "seed_category_live";
            if ("MOVIES".equals(domain)) keyPrefix = "seed_category_movies";
            else if ("SERIES".equals(domain)) keyPrefix = "seed_category_series";
            // Each write produces four keys, for example "seed_category_movies_<scope>", plus
            // "_ts_", "_items_" and "_reason_" variants. A negative item count is stored as 0.
            // Failures are swallowed because this is best-effort bookkeeping.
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
            // Unlike the other fetchers, this one records whether the latch actually released. A
            // timeout or an interrupt is then reported as a failure instead of an empty success.
            completed = latch.await(180L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            completed = false;
            Thread.currentThread().interrupt();
        }
        FetchResult out2 = new FetchResult();
        out2.items = out[0] == null ? new ArrayList<>() : out[0];
        out2.success = completed && success[0];
        // Error precedence is the callback error, then "unknown_error" when the latch released
        // without success, then the timeout marker. The marker contains "timeout", so
        // classifySourceFailure maps it to TRANSIENT.
        out2.error = out2.success ? null : (error[0] != null ? error[0] : (completed ? "unknown_error" : "timeout_waiting_category_fetch"));
        out2.failureClass = classifySourceFailure(out2.error);
        out2.rateLimited = isRateLimitError(out2.error);
        return out2;
    }

    private String buildSourceAwareError(String baseError, DomainPayload payload) {
        StringBuilder err = new StringBuilder();
        // Produces a string such as "base failureClass=TRANSIENT rateLimit=true
        // sourceError=Read_timed_out". The extract* helpers below parse this same layout back.
        err.append(baseError == null ? "unknown_sync_error" : baseError);
        if (payload != null && !TextUtils.isEmpty(payload.sourceFailureClass)) {
            err.append(" failureClass=").append(payload.sourceFailureClass);
        }
        if (payload != null && payload.rateLimitDetected) {
            err.append(" rateLimit=true");
        }
        if (payload != null && !TextUtils.isEmpty(payload.sourceError)) {
            // Spaces become underscores so the value stays one token. extractMetadataValue cuts at
            // the first space and turns underscores back into spaces, which also changes any
            // underscores that were in the original text.
            err.append(" sourceError=").append(safe(payload.sourceError).replace(' ', '_'));
        }
        return err.toString();
    }

    private void restoreSourceFailureContext(DomainPayload payload, SyncStateEntity previousState) {
        if (payload == null || previousState == null || TextUtils.isEmpty(previousState.lastError)) return;
        String lastError = previousState.lastError;
        String lastStatus = previousState.status;
        boolean hasFailureFlavor = hasExplicitFailureMetadata(lastError);
        // A previous OK state is ignored unless its error text still carries failure metadata or a
        // rate-limit hint.
        if ("OK".equals(lastStatus) && !hasFailureFlavor) return;

        // Existing payload values take priority. Persisted values only fill fields that are still
        // empty or false.
        if (TextUtils.isEmpty(payload.sourceFailureClass)) {
            // Prefers the class stored in the persisted text, and only re-derives a class from the
            // raw text when none is stored.
            String persistedClass = extractFailureClass(lastError);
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
        return extractMetadataValue(error, "failureClass=");
    }

    private boolean readRateLimitFlag(String error) {
        String flag = extractMetadataValue(error, "rateLimit=");
        return "true".equalsIgnoreCase(flag);
    }

    private String extractSourceError(String error) {
        return extractMetadataValue(error, "sourceError=");
    }

    private String extractMetadataValue(String error, String marker) {
        if (TextUtils.isEmpty(error) || TextUtils.isEmpty(marker)) return null;
        int start = error.indexOf(marker);
        if (start < 0) return null;
        // Takes the text after the first occurrence of the marker, up to the next space. Because
        // the value is trimmed first, a marker followed by spaces returns the next token.
        String tail = error.substring(start + marker.length()).trim();
        int space = tail.indexOf(' ');
        String raw = space >= 0 ? tail.substring(0, space) : tail;
        return raw.replace('_', ' ');
    }

    private String classifySourceFailure(String error) {
        if (TextUtils.isEmpty(error)) return "NONE";
        String normalized = error.trim().toLowerCase();
        // Order matters, because the first match wins. A message with both "429" and "timeout"
        // becomes RATE_LIMIT. The text is lower-cased, so the markers must be written in
        // lowercase.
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

    private static final class DomainPayload {
        boolean apiCategoriesFetchOk;
        String failedCategoryError;
        String failedCategoryId;
        boolean fetchCompleted;
        boolean hadIncrementalFlush;
        boolean hadProgressiveMerges;
        boolean hasCategoryFailure;
        boolean hasUnflushedTail;
        /**
         * Exclusive upper bound: categories with an index below this value are treated as already
         * flushed.
         */
        int lastFlushedCategoryExclusive;
        int nextCategoryIndex;
        String pauseActiveDomain;
        boolean pausedForPriority;
        boolean rateLimitDetected;
        String sourceError;
        String sourceFailureClass;
        int startCategoryIndex;
        int totalCategories;
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
        List<String> apiCategoryIds = new ArrayList<>();
    }

    private static final class CategoryFetchResult {
        List<XtreamCodesService.Category> categories = new ArrayList<>();
        String error;
        String failureClass;
        boolean rateLimited;
    }

    private static final class FetchResult {
        List<ContentItem> items = new ArrayList<>();
        boolean success;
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
}
