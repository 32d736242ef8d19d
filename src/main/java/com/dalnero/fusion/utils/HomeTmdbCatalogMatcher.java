/*
 * Narrows TMDB's popular movies or TV shows down to the catalog items they match, for a home
 * screen list. matchFromTmdbPopular fetches the popular list, then matchTmdbToCatalog walks it in
 * TMDB order. For each entry, findBestServerMatch picks the catalog item whose normalized title
 * scores best in titleSimilarity, and stableKey drops repeats. Success and failure both reach the
 * callback on the main thread, failure as an empty list. matchFromTmdbPopularSync wraps the async
 * call with a latch for callers that must block.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Home: POPULAR TMDB → só o que existe no seu catálogo.
 */
public final class HomeTmdbCatalogMatcher {

    private static final String TAG = "HomeTmdbCatalogMatcher";

    private HomeTmdbCatalogMatcher() {}

    public interface MatchCallback {
        void onMatched(List<ContentItem> items);
    }

    /**
     * @param catalogPool filmes ou séries do catálogo
     * @param isMovie     true = filmes, false = séries
     */
    public static void matchFromTmdbPopular(Context context, List<ContentItem> catalogPool,
                                            boolean isMovie, int maxItems, MatchCallback callback) {
        // Invalid input answers at once on the caller's thread with an empty list, not through the
        // main handler.
        if (context == null || catalogPool == null || catalogPool.isEmpty() || maxItems <= 0) {
            if (callback != null) callback.onMatched(new ArrayList<>());
            return;
        }

        TMDBService tmdbService = new TMDBService(context);
        final Handler main = new Handler(Looper.getMainLooper());

        TMDBService.MoviesCallback tmdbCallback = new TMDBService.MoviesCallback() {
            @Override public void onSuccess(List<com.dalnero.fusion.models.ContentItem> tmdbItems) {
                List<ContentItem> matched = matchTmdbToCatalog(tmdbItems, catalogPool, maxItems);
                Log.d(TAG, "tmdbMatch isMovie=" + isMovie + " tmdb=" + (tmdbItems == null ? 0 : tmdbItems.size())
                        + " matched=" + matched.size());
                if (callback != null) main.post(() -> callback.onMatched(matched));
            }

            @Override public void onError(String error) {
                Log.w(TAG, "tmdbMatch failed isMovie=" + isMovie + " err=" + error);
                if (callback != null) main.post(() -> callback.onMatched(new ArrayList<>()));
            }
        };

        // Fetches three times the wanted count, at least 15, so unmatched titles still leave
        // enough candidates; maxItems 4 gives 15, maxItems 10 gives 30.
        int fetch = Math.max(maxItems * 3, 15);
        if (isMovie) tmdbService.getPopularMovies(fetch, tmdbCallback);
        else tmdbService.getPopularTv(fetch, tmdbCallback);
    }

    public static List<ContentItem> matchFromTmdbPopularSync(Context context, List<ContentItem> catalogPool,
                                                             boolean isMovie, int maxItems) {
        // Starts with an empty list so a timeout or interrupt returns an empty list rather than
        // null.
        AtomicReference<List<ContentItem>> out = new AtomicReference<>(new ArrayList<>());
        CountDownLatch latch = new CountDownLatch(1);
        matchFromTmdbPopular(context, catalogPool, isMovie, maxItems, matched -> {
            out.set(matched != null ? matched : new ArrayList<>());
            latch.countDown();
        });
        try {
            // The matched list arrives through the main looper, so this must run off the main
            // thread; a blocked main thread would always wait the full 12 seconds and return
            // empty.
            latch.await(12, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and returns whatever was set so far.
            Thread.currentThread().interrupt();
        }
        return out.get();
    }

    private static List<ContentItem> matchTmdbToCatalog(List<com.dalnero.fusion.models.ContentItem> tmdbItems, List<ContentItem> catalog, int maxItems) {
        List<ContentItem> result = new ArrayList<>();
        if (tmdbItems == null || tmdbItems.isEmpty()) return result;

        Set<String> seenKeys = new HashSet<>();

        for (com.dalnero.fusion.models.ContentItem tmdb : tmdbItems) {
            // Stops after maxItems distinct matches, keeping TMDB's popularity order.
            if (result.size() >= maxItems) break;
            if (tmdb == null) continue;

            ContentItem best = findBestServerMatch(tmdb, catalog);
            if (best == null) continue;

            String key = stableKey(best);
            // Several TMDB entries can resolve to the same catalog item; the key set keeps only
            // the first.
            if (key != null && seenKeys.add(key)) {
                result.add(best);
            }
        }
        return result;
    }

    private static ContentItem findBestServerMatch(com.dalnero.fusion.models.ContentItem tmdb,
                                                   List<ContentItem> catalog) {
        String tmdbTitle = tmdb.getTitle();
        if (TextUtils.isEmpty(tmdbTitle)) return null;

        ContentItem bestItem = null;
        // Starting at zero with a strict greater-than means ties keep the earliest catalog item.
        int bestScore = 0;
        for (ContentItem c : catalog) {
            if (c == null || TextUtils.isEmpty(c.getTitle())) continue;
            if (AdultContentPolicy.isAdultContent(c)) continue;
            if (FeaturedContentPreloader.isExcludedFromFeaturedPublic(c)) continue;
            // A title and year plausibility check runs before scoring, so only likely candidates
            // are compared.
            if (!TMDBService.isLikelyMatch(c.getTitle(), c.getYear(), tmdbTitle, tmdb.getReleaseDate())) continue;
            int score = titleSimilarity(normalizeTitle(c.getTitle()), normalizeTitle(tmdbTitle));
            if (score > bestScore) {
                bestScore = score;
                bestItem = c;
            }
        }
        // titleSimilarity returns only 0, 80 or 100, so the 60 threshold admits exact or
        // containment matches only.
        return bestScore >= 60 ? bestItem : null;
    }

    private static int titleSimilarity(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return 0;
        if (a.equals(b)) return 100;
        // Containment counts either way; "matrix" inside "matrix reloaded" scores 80.
        if (a.contains(b) || b.contains(a)) return 80;
        return 0;
    }

    private static String normalizeTitle(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        try {
            // "Ação HD!" loses its accents, lowercases to "acao hd!", drops the quality tag "hd",
            // turns "!" into a space and trims to "acao".
            String n = Normalizer.normalize(raw, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    .toLowerCase(Locale.US)
                    .replaceAll("\\b(4k|uhd|leg|legendado|dublado|hd|1080p|720p)\\b", "")
                    .replaceAll("[^a-z0-9\\s]", " ")
                    .trim()
                    .replaceAll("\\s+", " ");
            return n;
        } catch (Exception e) {
            // If normalization throws, the fallback only lowercases and trims.
            return raw.toLowerCase(Locale.US).trim();
        }
    }

    private static String stableKey(ContentItem item) {
        if (item == null) return null;
        String id = item.getId();
        String type = item.getType();
        // Prefixing the type keeps equal ids of different types distinct; items without an id fall
        // back to their normalized title.
        if (!TextUtils.isEmpty(id)) return "id:" + (type != null ? type : "") + "|" + id;
        return "t:" + normalizeTitle(item.getTitle());
    }
}
