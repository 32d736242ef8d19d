package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();

    private List<ContentItem> todasSeries = new ArrayList<>();

    private boolean todasSeriesCacheado = false;

    private final Map<String, String> seriesCategoryIdsByName = new ConcurrentHashMap<>();

    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());

    private final Set<String> seriesCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());

    private volatile boolean isHydratingSeries = false;

    private long queryGeneration = 0;

    private final Object loadMoreLock = new Object();

    private enum CategoryUiState {
        COLD,
        READY,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    /**
     * Marks the category as failed but retryable; the id is not added to the completed set, so a
     * later call may fetch again.
     */
    private void failSeriesCategoryHydrationUi(String categoria, String tag) {
        setSeriesCategoryUiState(categoria, CategoryUiState.ERROR);
        logSeriesCategoryRuntime("CATEGORY_FETCH_FAILED_RETRYABLE", categoria, 0,
                isSeriesCategoryHydrated(categoria, null), isSeriesCategoryFetchInFlight(categoria),
                tag, 0, tag, getCurrentSeriesGeneration());
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=SERIES categoryId="
                + getSeriesCategoryLogId(categoria) + " items=0 source=" + tag + "_error");
        syncSeriesCategoryAdapterState();
    }

    private boolean isSeriesCategoryFetchInFlight(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        return categoryId != null && seriesCategoryFetchInFlight.contains(categoryId);
    }

    /**
     * Reads the generation under the same lock that guards its updates.
     */
    private long getCurrentSeriesGeneration() {
        synchronized (loadMoreLock) {
            return queryGeneration;
        }
    }

    private void logSeriesCategoryRuntime(String event, String categoria, int roomReturned,
                                          boolean hydrated, boolean inFlight, String httpResult,
                                          int items, String reason, long generation) {
        MigrationFlags.log(event + " domain=SERIES"
                + " categoryId=" + getSeriesCategoryLogId(categoria)
                + " roomReturned=" + roomReturned
                + " hydrated=" + hydrated
                + " inFlight=" + inFlight
                + " httpResult=" + (httpResult == null ? "na" : httpResult)
                + " items=" + items
                + " reason=" + (reason == null ? "" : reason)
                + " generation=" + generation);
    }

    /**
     * Maps a free-text error to a coarse label by substring. The order matters: a message
     * containing both "500" and "timeout" is reported as "500".
     */
    private String classifySeriesOnDemandHttpResult(String error) {
        if (error == null || error.trim().isEmpty()) return "error";
        String lowerError = error.toLowerCase(Locale.ROOT);
        if (lowerError.contains("429")) return "429";
        if (lowerError.contains("500")) return "500";
        if (lowerError.contains("timeout")) return "timeout";
        if (lowerError.contains("network")
                || lowerError.contains("unable to resolve host")
                || lowerError.contains("failed to connect")) {
            return "network";
        }
        return "error";
    }

    /**
     * Fills the name-to-id map from the server asynchronously. Until it returns, id resolution
     * yields null and on-demand fetches are refused.
     */
    private void warmSeriesCategoryIdMap(XtreamCodesService seriesService) {
        if (seriesService == null) return;

        seriesService.getSeriesCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                synchronized (seriesCategoryIdsByName) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || category.name == null || category.id == null) continue;
                        String key = normalizeCategoryLookupKey(category.name);
                        // Names that normalize to empty are not stored, since lookups with an
                        // empty key return null.
                        if (!key.isEmpty()) {
                            seriesCategoryIdsByName.put(key, category.id);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.w("SeriesFragment", "Não foi possível mapear category_id de séries: " + error);
            }
        });
    }

    private String resolveSeriesCategoryId(String categoryName) {
        String key = normalizeCategoryLookupKey(categoryName);
        if (key.isEmpty()) return null;

        String direct = seriesCategoryIdsByName.get(key);
        if (direct != null && !direct.trim().isEmpty()) {
            return direct;
        }

        // Iterates over a copy because the categories callback may still be writing to the live
        // map.
        Map<String, String> snapshot = new HashMap<>(seriesCategoryIdsByName);
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            String storedKey = entry.getKey();
            if (storedKey == null || storedKey.isEmpty()) continue;
            // Suffix match in either direction lets names that differ only by a leading prefix
            // resolve to the same id. The first hit in map iteration order wins, so with several
            // overlapping keys the chosen id is not fixed.
            if (key.equals(storedKey) || key.endsWith(storedKey) || storedKey.endsWith(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoria, List<ContentItem> local) {
        if (categoria == null || categoria.trim().isEmpty()) return false;
        if ("Todos".equals(categoria) || "Favoritos".equals(categoria)) return false;

        // Se o sync de background já marcou essa categoria como sincronizada,
        // só permite on-demand quando o local tem menos de 24 itens.
        if (CatalogSyncManager.isSyncingDomain("SERIES")) {
            String catId = resolveSeriesCategoryId(categoria);
            if (catId != null && CatalogSyncManager.isCategorySyncedByBackground("SERIES", catId)) {
                int localCount = local != null ? local.size() : 0;
                if (localCount >= 24) {
                    Log.d("SeriesFragment", "🔄 On-demand suppressed for '" + categoria + "' (already synced by background, local=" + localCount + " >= MIN_READY=24)");
                    return false;
                }
                Log.d("SeriesFragment", "📥 shouldComplete: synced by background but local incomplete for '" + categoria + "' (local=" + localCount + ") — allowing on-demand");
            }
        }

        String categoryId = resolveSeriesCategoryId(categoria);
        boolean categoryAlreadyFetched = categoryId != null && seriesCategoryFetchInFlight.contains(categoryId);
        boolean categoryAlreadyCompleted = categoryId != null && seriesCategoryFetchCompleted.contains(categoryId);

        // Com itens locais, decide pelo estado do catálogo de séries se força ou pula o on-demand.
        if (local != null && !local.isEmpty()) {
            android.content.Context appContext = getContext();
            XtreamDataManager dm = appContext != null ? XtreamDataManager.getInstance(appContext) : null;
            XtreamDataManager.LoadState seriesState = dm != null ? dm.getSeriesState() : XtreamDataManager.LoadState.IDLE;
            boolean seriesHydrationReady = seriesState == XtreamDataManager.LoadState.READY;
            boolean seriesAlreadyLoadingOrFailed = seriesState == XtreamDataManager.LoadState.ERROR
                    || seriesState == XtreamDataManager.LoadState.LOADING;
            boolean fullCatalogReady = dm != null && dm.isFullCatalogReady();
            int persistedSeriesTotal = 0;
            try {
                if (appContext != null) {
                    persistedSeriesTotal = appContext.getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE)
                            .getInt("last_series_count", 0);
                }
            } catch (Exception ignored) {
            }
            int currentSeriesTotal = todasSeries != null ? todasSeries.size() : 0;
            int localSize = local.size();
            boolean persistedCatalogKnown = persistedSeriesTotal > 0;
            // Current catalog counts as complete when it reaches 95% of the last persisted total,
            // but never below 120. For example, persisted 1000 needs 950; persisted 100 still
            // needs 120.
            boolean currentCatalogLooksComplete = persistedCatalogKnown
                    && currentSeriesTotal > 0
                    && currentSeriesTotal >= Math.max(120, (int) (persistedSeriesTotal * 0.95f));
            boolean currentCatalogBroadEnough = currentSeriesTotal >= 500;

            // Twelve local items are enough only when some evidence says the catalog is broad, so
            // a small partial list from a cold start does not suppress the fetch.
            boolean localAlreadyUsableForCategory = localSize >= 12
                    && (persistedCatalogKnown || currentCatalogBroadEnough || fullCatalogReady);

            // Força on-demand quando o catálogo está carregando/falhou ou não há catálogo amplo conhecido.
            if (!isHydratingSeries && !categoryAlreadyFetched && !categoryAlreadyCompleted
                    && !localAlreadyUsableForCategory
                    && (seriesAlreadyLoadingOrFailed
                    || (!fullCatalogReady && !currentCatalogBroadEnough)
                    || (!persistedCatalogKnown && !currentCatalogBroadEnough))) {
                Log.w("SeriesFragment", "⚠️ Forçando on-demand para '" + categoria + "' (fullCatalogReady=" + fullCatalogReady + ", state=" + seriesState + ", total=" + currentSeriesTotal + ", persisted=" + persistedSeriesTotal + ", inFlight=" + categoryAlreadyFetched + ", completed=" + categoryAlreadyCompleted + ")");
                return true;
            }

            boolean hasUsablePersistedCatalog = seriesHydrationReady
                    && (currentCatalogBroadEnough || fullCatalogReady || persistedCatalogKnown);
            if (!isHydratingSeries && (hasUsablePersistedCatalog || currentCatalogLooksComplete || localAlreadyUsableForCategory || categoryAlreadyCompleted || categoryAlreadyFetched)) {
                Log.d("SeriesFragment", "✅ Skip on-demand para '" + categoria + "' "
                        + "(dados locais suficientes, total=" + currentSeriesTotal
                        + ", persisted=" + persistedSeriesTotal + ")");
                return false;
            }
        }

        // From here, an on-demand fetch is allowed only with a resolvable id, and it runs at most
        // once per id. During hydration on-demand is enabled even when the flag is off.
        Context shouldCompleteContext = getContext();
        boolean strictEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(shouldCompleteContext);
        boolean onDemandEnabled = MigrationFlags.isStrictCategoryOnDemandEnabled(shouldCompleteContext)
                || isHydratingSeries;
        if (!onDemandEnabled) return false;
        if (categoryId == null || categoryId.trim().isEmpty()) return false;
        if (strictEnabled && seriesCategoryFetchInFlight.contains(categoryId)) return false;
        if (seriesCategoryFetchCompleted.contains(categoryId)) return false;
        return true;
    }

    /**
     * Keeps fetched items whose parsed group matches the requested id or name; an item with a
     * blank group counts as a match whenever an id was requested. When nothing matches but an id
     * is known, the whole response is trusted: every item is rewritten to the canonical group for
     * that id and all are returned. With no id and no match the result is empty.
     */
    private List<ContentItem> filterFetchedSeriesForRequestedCategory(
            String categoria,
            String requestedCategoryId,
            List<ContentItem> fetched) {
        if (fetched == null || fetched.isEmpty()) return new ArrayList<>();

        String requestedCategoryKey = normalizeCategoryExactKey(categoria);
        String requestedCategoryLookupKey = normalizeCategoryLookupKey(categoria);
        String requestedId = requestedCategoryId != null ? requestedCategoryId.trim() : "";

        List<ContentItem> exactMatches = new ArrayList<>();
        for (ContentItem item : fetched) {
            if (item == null) continue;
            String rawGroup = item.getGroup();
            if (rawGroup == null || rawGroup.trim().isEmpty()) {
                if (!requestedId.isEmpty()) {
                    exactMatches.add(item);
                }
                continue;
            }

            String trimmedGroup = rawGroup.trim();
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(trimmedGroup);
            boolean matchesRequestedId = !requestedId.isEmpty()
                    && (requestedId.equals(parsed.id) || requestedId.equals(trimmedGroup));
            String parsedCategoryKey = normalizeCategoryExactKey(parsed.name);
            String parsedCategoryLookupKey = normalizeCategoryLookupKey(parsed.name);
            boolean matchesRequestedName = (!requestedCategoryKey.isEmpty() && requestedCategoryKey.equals(parsedCategoryKey))
                    || (!requestedCategoryLookupKey.isEmpty() && requestedCategoryLookupKey.equals(parsedCategoryLookupKey));
            if (matchesRequestedId || matchesRequestedName) {
                exactMatches.add(item);
            }
        }
        // Fallback case: the server answered for this id, but no group parsed to it, so the group
        // is overwritten rather than dropping the whole page.
        if (exactMatches.isEmpty() && !requestedId.isEmpty()) {
            String canonicalRequestedGroup = CategoryGroupParser.toCanonical(requestedId, categoria);
            for (ContentItem item : fetched) {
                if (item != null) {
                    item.setGroup(canonicalRequestedGroup);
                }
            }
            MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=SERIES categoryId=" + requestedId
                    + " fetchedItems=" + fetched.size()
                    + " reason=no_category_match_after_parse");
            return new ArrayList<>(fetched);
        }

        return exactMatches;
    }

    /**
     * Writes the non-adult fetched items to Room off the main thread, then runs onComplete on the
     * UI thread. If the fragment has no context, onComplete runs immediately. If the activity is
     * gone or finishing, onComplete is skipped. A persistence failure is logged and does not stop
     * the callback.
     */
    private void persistOnDemandSeriesToRoom(String categoria,
                                             String categoryId,
                                             List<ContentItem> fetched,
                                             Runnable onComplete) {
        Context context = getContext();
        if (context == null) {
            onComplete.run();
            return;
        }
        Context appContext = context.getApplicationContext();
        executeInBackground(() -> {
            try {
                String accountKey = resolveAccountKey(appContext);
                if (accountKey != null && !accountKey.isEmpty() && !fetched.isEmpty()) {
                    List<ContentItem> persistable = new ArrayList<>();
                    for (ContentItem item : fetched) {
                        if (item != null && !isAdultContent(item)) {
                            persistable.add(item);
                        }
                    }
                    if (!persistable.isEmpty()) {
                        CatalogSyncManager.persistOnDemandCategoryItems(
                                appContext,
                                accountKey,
                                "SERIES",
                                categoryId,
                                categoria,
                                persistable
                        );
                    }
                }
            } catch (Exception e) {
                Log.w("SeriesFragment", "Falha ao persistir on-demand de séries para categoryId=" + categoryId, e);
            }
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(onComplete);
            }
        });
    }

    private void mergeOnDemandSeries(String categoria, List<ContentItem> fetched) {
        String requestedCategoryId = resolveSeriesCategoryId(categoria);
        fetched = filterFetchedSeriesForRequestedCategory(categoria, requestedCategoryId, fetched);
        List<ContentItem> existingCategory = seriesPorCategoria.get(categoria);
        if (existingCategory != null && existingCategory.size() > fetched.size()) {
            fetched = existingCategory;
        }
        seriesPorCategoria.put(categoria, fetched);
        if (fetched.isEmpty()) return;

        Map<String, ContentItem> byId = new HashMap<>();
        for (ContentItem item : todasSeries) {
            if (item != null && item.getId() != null) {
                byId.put(item.getId(), item);
            }
        }

        for (ContentItem fetchedItem : fetched) {
            if (fetchedItem == null) continue;
            if (isAdultContent(fetchedItem)) continue;

            String id = fetchedItem.getId();
            // Items without an id cannot be deduplicated and are always appended, so a repeated
            // fetch can duplicate them.
            if (id == null) {
                todasSeries.add(fetchedItem);
                continue;
            }

            ContentItem existing = byId.get(id);
            if (existing == null) {
                todasSeries.add(fetchedItem);
                byId.put(id, fetchedItem);
                continue;
            }

            // Existing entries keep their own fields; only blank artwork and description are
            // filled in from the fetched copy.
            boolean hadImageBeforeMerge = hasAnySeriesPoster(existing);
            enrichSeriesItem(existing, fetchedItem);
            boolean hasImageAfterMerge = hasAnySeriesPoster(existing);
            Log.d("SeriesFragment", "FAVORITES_IMAGE_MERGE domain=series id=" + id
                    + " source=ondemand"
                    + " beforeHasPoster=" + hadImageBeforeMerge
                    + " afterHasPoster=" + hasImageAfterMerge);
        }

        seriesPorCategoria.put("Todos", todasSeries);
        todasSeriesCacheado = true;
    }

    /**
     * Fill-only merge: a non-blank target field is never overwritten, so the first value seen
     * wins.
     */
    private void enrichSeriesItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) return;

        if (isBlank(target.getServerPosterUrl()) && !isBlank(source.getServerPosterUrl())) {
            target.setServerPosterUrl(source.getServerPosterUrl());
        }
        if (isBlank(target.getPosterUrl()) && !isBlank(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        if (isBlank(target.getBackdropUrl()) && !isBlank(source.getBackdropUrl())) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        if (isBlank(target.getLogo()) && !isBlank(source.getLogo())) {
            target.setLogo(source.getLogo());
        }
        if (isBlank(target.getDescription()) && !isBlank(source.getDescription())) {
            target.setDescription(source.getDescription());
        }
    }

    private boolean hasAnySeriesPoster(ContentItem item) {
        return item != null && (
                !isBlank(item.getServerPosterUrl())
                        || !isBlank(item.getPosterUrl())
                        || !isBlank(item.getBackdropUrl())
                        || !isBlank(item.getLogo())
        );
    }

    private boolean hasUsableArtwork(ContentItem item) {
        if (item == null) return false;
        return isUsableArtworkUrl(item.getServerPosterUrl())
                || isUsableArtworkUrl(item.getPosterUrl())
                || isUsableArtworkUrl(item.getBackdropUrl())
                || isUsableArtworkUrl(item.getLogo());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Accepts only http(s) URLs. Any URL containing "null" anywhere, including inside a path, is
     * rejected along with the placeholder host.
     */
    private boolean isUsableArtworkUrl(String value) {
        if (isBlank(value)) return false;
        String normalized = value.trim().toLowerCase();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) return false;
        if (normalized.contains("via.placeholder.com") || normalized.contains("null")) return false;
        return true;
    }

    /**
     * For each id, the first item with usable artwork is kept as the source; without one, the
     * first item seen is used. The favorites are then filled in place.
     */
    private void enrichFavoritesArtwork(List<ContentItem> favorites, List<ContentItem> allItems) {
        if (favorites == null || favorites.isEmpty() || allItems == null || allItems.isEmpty()) return;

        Map<String, ContentItem> bestById = new HashMap<>();
        for (ContentItem item : allItems) {
            if (item == null || item.getId() == null) continue;
            ContentItem existing = bestById.get(item.getId());
            // Once an entry with usable artwork is found, later duplicates cannot replace it.
            if (existing != null && hasUsableArtwork(existing)) continue;
            if (existing == null || hasUsableArtwork(item)) {
                bestById.put(item.getId(), item);
            }
        }

        for (ContentItem favorite : favorites) {
            if (favorite == null || favorite.getId() == null) continue;
            ContentItem source = bestById.get(favorite.getId());
            if (source == null) continue;
            boolean beforeHadArtwork = hasUsableArtwork(favorite);
            enrichSeriesItem(favorite, source);
            boolean afterHasArtwork = hasUsableArtwork(favorite);
            Log.d("SeriesFragment", "FAVORITE_ARTWORK_RESOLVE domain=series"
                    + " id=" + favorite.getId()
                    + " before=" + beforeHadArtwork
                    + " after=" + afterHasArtwork);
        }
    }
}
