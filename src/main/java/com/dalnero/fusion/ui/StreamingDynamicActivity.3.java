package com.dalnero.fusion.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Screen that shows one streaming mode's catalog (movies, series or live) loaded from the local
 * catalog repository, with network fetches per category. Every async result is checked against
 * activeContentLoadToken before it touches the UI, so results from a superseded load are dropped.
 */
public class StreamingDynamicActivity extends AppCompatActivity {

    private String modo = "netflix";
    private List<String> patternsForModo = new ArrayList<>();
    private String tipoConteudo = "filmes";
    private String filtroAtual = "filmes"; // "filmes" ou "séries"
    private final List<ContentItem> modeMoviesItems = new ArrayList<>();
    private final List<ContentItem> modeSeriesItems = new ArrayList<>();

    private String accountKey = "";
    private List<ContentItem> allCatalogItems = new ArrayList<>();

    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    /**
     * Bumped per content load; any background or posted work whose captured token differs from
     * this value abandons its result.
     */
    private volatile long activeContentLoadToken = 0L;

    private volatile boolean dynamicLoadInProgress = false;
    /**
     * Keys are "domain|categoryId"; an entry means a network fetch for that category is
     * outstanding and a second one must not start.
     */
    private final Set<String> netflixCategoryNetworkInFlight = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keys match netflixCategoryNetworkInFlight; values are SystemClock.elapsedRealtime() stamps
     * used to throttle repeat fetches of the same category.
     */
    private final Map<String, Long> netflixCategoryLastFetchMs = new ConcurrentHashMap<>();

    private Handler mainHandler;

    private CatalogRepository catalogRepository;

    private int destaqueIndex = 0;

    /**
     * Re-renders from the already loaded per-mode lists without touching the repository. Any
     * tipoConteudo other than "series" or "filmes" is treated as favorites over movies plus series
     * merged.
     */
    private void showModeItemsNow() {
        if (!isUiOperational()) {
            return;
        }
        List<ContentItem> items;
        if ("series".equals(tipoConteudo)) {
            items = modeSeriesItems;
        } else if ("filmes".equals(tipoConteudo)) {
            items = modeMoviesItems;
        } else {
            List<ContentItem> merged = new ArrayList<>();
            merged.addAll(modeMoviesItems);
            merged.addAll(modeSeriesItems);
            items = filterFavorites(merged);
        }

        // Favorites are never swapped out, so an empty favorites view stays empty. Otherwise an
        // empty tab flips to the other tab when that one has items, and the headers are rewritten
        // to match.
        if ((items == null || items.isEmpty()) && !"favoritos".equals(tipoConteudo)) {
            if ("series".equals(tipoConteudo) && !modeMoviesItems.isEmpty()) {
                tipoConteudo = "filmes";
                filtroAtual = "filmes";
                items = modeMoviesItems;
                setRecentHeaderTitle("Filmes Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todos os Filmes");
            } else if (!"series".equals(tipoConteudo) && !modeSeriesItems.isEmpty()) {
                tipoConteudo = "series";
                filtroAtual = "séries";
                items = modeSeriesItems;
                setRecentHeaderTitle("Séries Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todas as Séries");
            }
        }

        // Still empty after the fallback: both sections are cleared so stale items from the
        // previous tab do not remain visible.
        if (items == null || items.isEmpty()) {
            updateRecentSection(new ArrayList<>());
            updateCatalogSection(new ArrayList<>());
            return;
        }

        // The recent row shows the first 20 items in list order; a list of 7 yields 7.
        List<ContentItem> firstRecent = new ArrayList<>();
        int limit = Math.min(20, items.size());
        for (int i = 0; i < limit; i++) {
            firstRecent.add(items.get(i));
        }
        putDynamicReadyCache(getDynamicReadyCacheKey(), firstRecent, new ArrayList<>(items));
        refreshFilters();
        updateRecentSection(firstRecent);
        updateCatalogSection(items);
        // The hero banner and carousel use allCatalogItems rather than the list just shown, and
        // are skipped while that list is empty.
        if (!allCatalogItems.isEmpty()) {
            setDynamicState("READY", "mode_items_cache_switch");
            destaqueIndex = 0;
            updateHeroBanner(allCatalogItems.get(0));
            focusInitialContentIfNeeded(firstRecent, new ArrayList<>(items));
            startBannerCarousel();
        }
    }

    /**
     * Fills the live mode from the local store, off the main thread. It returns false when nothing
     * usable was found so the caller can try another source; true means a UI update has been
     * posted.
     */
    private boolean loadLiveDynamicFromRoom(long requestToken) {
        if (requestToken != activeContentLoadToken || catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, "LIVE");
        if (categories == null || categories.isEmpty()) {
            return false;
        }

        List<ContentItem> liveItems = new ArrayList<>();
        List<String> patterns = getNormalizedModePatterns();
        boolean usePatternFilter = patterns != null && !patterns.isEmpty();
        // Collection stops at 320 matching items across all categories. Both the inner and outer
        // loops break, so later categories are not read at all.
        final int LIVE_TARGET = 320;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            List<ContentItem> categoryItems = safeDomainItemsByCategory("LIVE", category.categoryId);
            if (categoryItems == null || categoryItems.isEmpty()) continue;
            for (ContentItem item : categoryItems) {
                if (item == null) continue;
                if (!matchesExpectedDomainType(item, "LIVE")) continue;
                // With no mode patterns every live item is accepted; with patterns, only items
                // matching at least one.
                if (usePatternFilter && !matchesAnyModePattern(item, patterns)) continue;
                liveItems.add(item);
                if (liveItems.size() >= LIVE_TARGET) break;
            }
            if (liveItems.size() >= LIVE_TARGET) break;
        }

        liveItems = enforceDynamicDomainConsistency(liveItems, requestToken, "live_room_load");
        if (liveItems.isEmpty()) {
            return false;
        }

        timingMarkT1(requestToken, "live_room_hit count=" + liveItems.size());
        List<ContentItem> finalLive = liveItems;
        // The token is checked again on the main thread because a newer load may have started
        // between posting and running.
        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) return;
            processarConteudoDoCache(finalLive, requestToken);
        });
        return true;
    }

    private boolean isNetflixMode() {
        return "netflix".equalsIgnoreCase(modo);
    }

    /**
     * Resolves one category per domain for the current mode, picks the initial tab from which
     * domains have items, and posts the result. Returning true also covers the retry path, so the
     * caller does not fall back while a retry is pending.
     */
    private boolean loadNetflixFromCategories(long requestToken) {
        if (requestToken != activeContentLoadToken || catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }

        String normalizedQuery = normalizeNetflixLabel(modo);
        List<String> queryVariants = buildNetflixQueryVariants(normalizedQuery);

        NetflixDomainLoadResult moviesLoad = resolveAndLoadNetflixDomain("MOVIES", normalizedQuery, queryVariants, requestToken);
        NetflixDomainLoadResult seriesLoad = resolveAndLoadNetflixDomain("SERIES", normalizedQuery, queryVariants, requestToken);
        List<ContentItem> movies = moviesLoad.items;
        List<ContentItem> series = seriesLoad.items;

        boolean hasMovies = movies != null && !movies.isEmpty();
        boolean hasSeries = series != null && !series.isEmpty();

        MigrationFlags.log("NETFLIX_DOMAIN_SUMMARY token=" + requestToken + " mode=" + modo
                + " hasMovies=" + hasMovies
                + " hasSeries=" + hasSeries
                + " moviesCount=" + (movies != null ? movies.size() : 0)
                + " seriesCount=" + (series != null ? series.size() : 0)
                + " moviesRearm=" + moviesLoad.rearmRequired
                + " seriesRearm=" + seriesLoad.rearmRequired);

        hasMoviesForMode = hasMovies;
        hasSeriesForMode = hasSeries;
        // The tab is forced only when exactly one domain has items; when both or neither do,
        // tipoConteudo keeps its current value.
        if (!hasMovies && hasSeries) {
            tipoConteudo = "series";
            filtroAtual = "séries";
        } else if (hasMovies && !hasSeries) {
            tipoConteudo = "filmes";
            filtroAtual = "filmes";
        }

        // Nothing loaded, but at least one domain looks like sync is still running (no categories
        // yet, or a resolved category with no items). The whole load is retried after 1400 ms
        // instead of reporting empty. A domain with categories but no matching one does not set
        // rearmRequired, so it alone never triggers the retry.
        if (!hasMovies && !hasSeries && (moviesLoad.rearmRequired || seriesLoad.rearmRequired)) {
            mainHandler.post(() -> {
                if (!isUiOperational() || requestToken != activeContentLoadToken) return;
                dynamicLoadInProgress = false;
                setInlineLoading(true);
                cancelDynamicWatchdog("netflix_waiting_sync");
                setDynamicState("LOADING", "netflix_waiting_sync");
                mainHandler.postDelayed(this::loadNetflixDynamic, 1400);
            });
            return true;
        }

        // Starts from the selected tab, then falls back to the other domain when that tab's list
        // is empty.
        List<ContentItem> initialItems = "series".equals(tipoConteudo)
            ? new ArrayList<>(series)
            : new ArrayList<>(movies);
        if (initialItems.isEmpty()) {
            initialItems = "series".equals(tipoConteudo)
                ? new ArrayList<>(movies)
                : new ArrayList<>(series);
        }

        if (initialItems.isEmpty()) {
            MigrationFlags.log("NETFLIX_SELECTION_EMPTY token=" + requestToken + " mode=" + modo + " tipoConteudo=" + tipoConteudo);
            return false;
        }

        timingMarkT1(requestToken, "netflix_categories_hit");
        List<ContentItem> finalInitialItems = initialItems;
        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) return;
            processarConteudoDoCache(finalInitialItems, requestToken);
        });
        return true;
    }

    /**
     * items is never null, so callers can check isEmpty without a null test; rearmRequired asks
     * the caller to retry later.
     */
    private static class NetflixDomainLoadResult {
        List<ContentItem> items = new ArrayList<>();
        boolean rearmRequired = false;
    }

    private NetflixDomainLoadResult resolveAndLoadNetflixDomain(String domain, String normalizedQuery, List<String> queryVariants, long requestToken) {
        NetflixDomainLoadResult result = new NetflixDomainLoadResult();
        if (requestToken != activeContentLoadToken) {
            return result;
        }

        // This method dereferences catalogRepository without a null check; the caller checks it
        // first.
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
        MigrationFlags.log("NETFLIX_DOMAIN_CATEGORIES token=" + requestToken + " domain=" + domain + " categories=" + (categories != null ? categories.size() : 0));
        if (categories == null || categories.isEmpty()) {
            result.rearmRequired = true;
            MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery + " hit=false catId=none catName=none");
            return result;
        }

        CatalogRepository.CategoryModel genreCategory = resolveNetflixCategory(domain, normalizedQuery, queryVariants, categories);
        boolean catHit = genreCategory != null;
        if (genreCategory == null) {
            MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery
                    + " hit=false catId=none catName=none reason=no_match_skip_domain");
            return result;
        }
        MigrationFlags.log("NETFLIX_CAT_RESOLVE domain=" + domain + " query=" + normalizedQuery
                + " hit=" + catHit + " catId=" + genreCategory.categoryId
                + " catName=" + sanitizeLogValue(genreCategory.name));
        List<ContentItem> items = safeDomainItemsByCategory(domain, genreCategory.categoryId);
        MigrationFlags.log("NETFLIX_DOMAIN_ITEMS token=" + requestToken + " domain=" + domain
                + " categoryId=" + genreCategory.categoryId
                + " count=" + (items != null ? items.size() : 0));
        // safeDomainItemsByCategory never returns null, so items.isEmpty() is safe here.
        if (items.isEmpty()) {
            result.rearmRequired = true;
            MigrationFlags.log("NETFLIX_RESOLVED_EMPTY domain=" + domain + " catId=" + genreCategory.categoryId + " reason=sync_incomplete_rearm");
        }
        MigrationFlags.log("NETFLIX_ITEMS_LOAD domain=" + domain + " catId=" + genreCategory.categoryId + " count=" + items.size());

        result.items = items;
        return result;
    }

    /**
     * Resolution order: a stored alias whose category still exists, then an exact or space-free
     * exact name match, then the best positive fuzzy score. Either kind of match is saved as the
     * alias for the next lookup. On a tie the earlier category wins because only a strictly higher
     * score replaces the best.
     */
    private CatalogRepository.CategoryModel resolveNetflixCategory(String domain, String normalizedQuery, List<String> queryVariants, List<CatalogRepository.CategoryModel> categories) {
        if (categories == null || categories.isEmpty()) return null;

        String aliasCategoryId = catalogRepository.getDynamicAlias(accountKey, normalizedQuery, domain);
        if (!TextUtils.isEmpty(aliasCategoryId)) {
            for (CatalogRepository.CategoryModel category : categories) {
                if (category == null) continue;
                if (aliasCategoryId.equals(category.categoryId)) {
                    return category;
                }
            }
            // Stale alias: no current category matches it anymore.
            catalogRepository.deleteDynamicAlias(accountKey, normalizedQuery, domain);
        }

        String compactQuery = compactNetflixLabel(normalizedQuery);
        CatalogRepository.CategoryModel bestCategory = null;
        int bestScore = -1;
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            String normalizedCategory = normalizeNetflixLabel(category.name);
            if (TextUtils.isEmpty(normalizedCategory)) continue;
            String compactCategory = compactNetflixLabel(normalizedCategory);
            if (normalizedCategory.equals(normalizedQuery) || compactCategory.equals(compactQuery)) {
                catalogRepository.saveDynamicAlias(accountKey, normalizedQuery, domain, category.categoryId);
                return category;
            }

            int score = matchNetflixCategoryScore(normalizedCategory, compactCategory, queryVariants);

            if (score > bestScore) {
                bestScore = score;
                bestCategory = category;
            }
        }

        // A best score of 0 means no variant overlapped at all, so no category is returned and no
        // alias is saved.
        if (bestCategory != null && bestScore > 0) {
            catalogRepository.saveDynamicAlias(accountKey, normalizedQuery, domain, bestCategory.categoryId);
            return bestCategory;
        }

        return null;
    }

    /**
     * Prefers the first non-adult category whose first item is a non-adult item of the expected
     * type. Failing that, it takes the first non-adult category, then any category with an id.
     * Only a one-item preview per category is read.
     */
    private CatalogRepository.CategoryModel chooseSafeDefaultNetflixCategory(String domain, List<CatalogRepository.CategoryModel> categories) {
        CatalogRepository.CategoryModel firstCandidate = null;
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            String normalized = normalizeNetflixLabel(category.name);
            if (isAdultCategory(normalized)) continue;
            if (firstCandidate == null) firstCandidate = category;

            List<ContentItem> preview = catalogRepository.itemsByCategory(accountKey, domain, category.categoryId, 0, 1);
            if (preview == null) continue;
            for (ContentItem item : preview) {
                if (item == null) continue;
                if (isAdultContent(item)) continue;
                if (!matchesExpectedDomainType(item, domain)) continue;
                return category;
            }
        }
        if (firstCandidate != null) return firstCandidate;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            return category;
        }
        return null;
    }

    /**
     * Pages of 200 from offset 0, where offset counts pages. Adult items and items of the wrong
     * type are dropped, and at most 5000 are kept. A page shorter than 200 ends the loop, so 450
     * items take three reads.
     */
    private List<ContentItem> safeDomainItemsByCategory(String domain, String categoryId) {
        List<ContentItem> safe = new ArrayList<>();
        String categoryName = null;
        if (catalogRepository != null && !TextUtils.isEmpty(accountKey)) {
            List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, domain);
            if (categories != null) {
                for (CatalogRepository.CategoryModel category : categories) {
                    if (category != null && categoryId.equals(category.categoryId)) {
                        categoryName = category.name;
                        break;
                    }
                }
            }
        }
        int offset = 0;
        final int MAX_ITEMS = 5000;
        while (safe.size() < MAX_ITEMS) {
            List<ContentItem> page = catalogRepository.itemsByCategory(accountKey, domain, categoryId, offset, 200);
            if (page == null || page.isEmpty()) break;

            for (ContentItem item : page) {
                if (item == null) continue;
                // An item whose group is empty, is the bare id, or ends with "|id" is relabelled
                // "id|name". The category name comes from the domain's category list; without a
                // name the group is left untouched.
                if (!TextUtils.isEmpty(categoryName)) {
                    String group = item.getGroup();
                    if (TextUtils.isEmpty(group) || group.equals(categoryId) || group.endsWith("|" + categoryId)) {
                        item.setGroup(categoryId + "|" + categoryName);
                    }
                }
                if (isAdultContent(item)) continue;
                if (matchesExpectedDomainType(item, domain)) {
                    safe.add(item);
                    if (safe.size() >= MAX_ITEMS) break;
                }
            }
            // This reads the raw page size rather than the count of accepted items, so filtering
            // does not end paging early.
            if (page.size() < 200) break;
            offset++;
        }
        return safe;
    }

    /**
     * Same paging as safeDomainItemsByCategory but without any filtering. A full last page can
     * push the total past 5000 because whole pages are added; for example, 25 pages of 200 reach
     * exactly 5000.
     */
    private List<ContentItem> paginatedLoadByCategory(String accountKey, String domain, String categoryId) {
        List<ContentItem> allItems = new ArrayList<>();
        if (catalogRepository == null || TextUtils.isEmpty(categoryId)) {
            return allItems;
        }

        int offset = 0;
        final int LIMIT_PER_PAGE = 200;
        final int MAX_TOTAL_ITEMS = 5000;

        while (allItems.size() < MAX_TOTAL_ITEMS) {
            List<ContentItem> page = catalogRepository.itemsByCategory(accountKey, domain, categoryId, offset, LIMIT_PER_PAGE);
            if (page == null || page.isEmpty()) {
                break;
            }

            allItems.addAll(page);
            if (page.size() < LIMIT_PER_PAGE) {
                break;
            }
            offset++;
        }

        MigrationFlags.log("DYNAMIC_PAGINATED_LOAD domain=" + domain + " catId=" + categoryId + " total=" + allItems.size());
        return allItems;
    }

    /**
     * At most one fetch per category every 2500 ms, and never two at once. The timestamp is
     * recorded before the in-flight check, so a refused duplicate still restarts the throttle
     * window.
     */
    private void requestNetflixCategoryNetworkFetch(String domain, String categoryId, long requestToken) {
        if (TextUtils.isEmpty(categoryId) || requestToken != activeContentLoadToken) return;
        String key = domain + "|" + categoryId;
        long now = SystemClock.elapsedRealtime();
        Long lastFetchAt = netflixCategoryLastFetchMs.get(key);
        if (lastFetchAt != null && now - lastFetchAt < 2500L) return;
        netflixCategoryLastFetchMs.put(key, now);
        if (!netflixCategoryNetworkInFlight.add(key)) return;

        XtreamDataManager manager = XtreamDataManager.getInstance(getApplicationContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        // The in-flight mark is released on every exit path: here, and in both callbacks, so a
        // later call can fetch again.
        if (service == null) {
            netflixCategoryNetworkInFlight.remove(key);
            return;
        }

        XtreamCodesService.XtreamCallback callback = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                // The mark is released before the token check, so a stale response still frees the
                // key.
                netflixCategoryNetworkInFlight.remove(key);
                if (!isUiOperational() || requestToken != activeContentLoadToken) return;

                List<ContentItem> accepted = new ArrayList<>();
                if (items != null) {
                    for (ContentItem item : items) {
                        if (item == null) continue;
                        // Items without a type are typed from the requested domain before
                        // filtering, so the domain check does not reject them.
                        if (TextUtils.isEmpty(item.getType())) {
                            item.setType("SERIES".equals(domain) ? "series" : "movie");
                        }
                        if (isAdultContent(item)) continue;
                        if (!matchesExpectedDomainType(item, domain)) continue;
                        accepted.add(item);
                    }
                }

                MigrationFlags.log("NETFLIX_API_CAT_FETCH domain=" + domain + " catId=" + categoryId
                        + " count=" + accepted.size());
                // An empty or fully filtered response leaves the current screen as it is.
                if (accepted.isEmpty()) return;
                timingMarkT1(requestToken, "netflix_category_api_hit");
                mainHandler.post(() -> {
                    if (!isUiOperational() || requestToken != activeContentLoadToken) return;
                    processarConteudoDoCache(accepted, requestToken);
                });
            }

            @Override
            public void onError(String error) {
                netflixCategoryNetworkInFlight.remove(key);
                MigrationFlags.log("NETFLIX_API_CAT_FETCH domain=" + domain + " catId=" + categoryId
                        + " error=" + sanitizeLogValue(error));
            }
        };

        if ("SERIES".equals(domain)) {
            service.getSeries(categoryId, callback);
        } else {
            service.getMovies(categoryId, callback);
        }
    }

    /**
     * The first variant is the normalized mode name, then the normalized mode patterns in order,
     * with duplicates and empties skipped. Patterns come from patternsForModo, or are looked up
     * for the mode when that list is empty.
     */
    private List<String> buildNetflixQueryVariants(String normalizedQuery) {
        List<String> variants = new ArrayList<>();
        if (!TextUtils.isEmpty(normalizedQuery)) {
            variants.add(normalizedQuery);
        }

        List<String> keywords = (patternsForModo != null && !patternsForModo.isEmpty())
                ? patternsForModo
                : getPatternsForMode(modo);
        for (String keyword : keywords) {
            String normalizedKeyword = normalizeNetflixLabel(keyword);
            if (TextUtils.isEmpty(normalizedKeyword)) continue;
            if (!variants.contains(normalizedKeyword)) {
                variants.add(normalizedKeyword);
            }
        }
        return variants;
    }

    private String compactNetflixLabel(String text) {
        if (TextUtils.isEmpty(text)) return "";
        // Only plain spaces are removed; normalizeNetflixLabel has already collapsed other
        // whitespace to single spaces.
        return text.replace(" ", "").trim();
    }

    /**
     * 100 means an exact match on either form and returns at once. 70 is containment either way on
     * the spaced form; 65 is containment on the compact form. The best across variants wins.
     */
    private int matchNetflixCategoryScore(String normalizedCategory, String compactCategory, List<String> variants) {
        if (variants == null || variants.isEmpty()) return 0;

        int score = 0;
        for (String variant : variants) {
            if (TextUtils.isEmpty(variant)) continue;
            String compactVariant = compactNetflixLabel(variant);

            if (normalizedCategory.equals(variant) || compactCategory.equals(compactVariant)) {
                return 100;
            }
            if (normalizedCategory.contains(variant) || variant.contains(normalizedCategory)) {
                score = Math.max(score, 70);
            }
            if (compactCategory.contains(compactVariant) || compactVariant.contains(compactCategory)) {
                score = Math.max(score, 65);
            }
        }
        return score;
    }

    private String normalizeNetflixLabel(String text) {
        String normalized = normalizeForMatch(text);
        if (TextUtils.isEmpty(normalized)) return "";

        // Quality and audio tags are dropped as whole words, so two labels that differ only by
        // such tags normalize to the same string.
        normalized = normalized.replaceAll("\\b(uhd|fhd|hd|sd|4k|1080p|720p|dublado|legendado)\\b", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    private String sanitizeLogValue(String value) {
        if (value == null) return "";
        // Spaces become underscores so each value stays one token in the space-separated key=value
        // log lines.
        return value.replace(' ', '_');
    }

}
