/*
 * Decides whether the home screen has enough content to be shown. Movie and series picks try the
 * category selector, then the curated pool selector, then a plain first-items fallback, stopping
 * at the first that yields the minimum. The catalog check needs stored baselines for both kinds
 * and enough picks from each curated pool. The row check needs enough launch and series items.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Critérios para apresentar a Home: catálogo curado + grade Xtream.
 */
public final class HomePresentationGate {

    public static final int MIN_HIGHLIGHTS = 2;
    public static final int MIN_MOVIES_PICK = 2;
    public static final int MIN_SERIES_PICK = 2;

    /** Mínimo de itens de lançamento. */
    public static final int MIN_LAUNCH = 2;
    /** Mínimo de itens na linha de séries. */
    public static final int MIN_SERIES_ROW = 2;

    /**
     * Number of curated items requested per kind when checking catalog readiness.
     */
    private static final int POOL_LIMIT = 18;

    private HomePresentationGate() {
    }

    @NonNull
    public static List<ContentItem> pickMoviesForHome(@Nullable List<ContentItem> pool) {
        if (pool == null || pool.isEmpty()) {
            return new ArrayList<>();
        }
        // Each fallback replaces the previous result rather than adding to it; if all three stay
        // under the minimum, the short list from the last one is returned.
        List<ContentItem> picked = HomeCategorySelector.selectForHome(
                pool, MIN_MOVIES_PICK, 6);
        if (picked.size() < MIN_MOVIES_PICK) {
            picked = HomeCategorySelector.selectFromCuratedPool(pool, 6);
        }
        if (picked.size() < MIN_MOVIES_PICK) {
            picked = pickBasicHomeItems(pool, MIN_MOVIES_PICK);
        }
        return picked != null ? picked : new ArrayList<>();
    }

    /**
     * Uses the same three-step fallback as pickMoviesForHome, checked against the series minimum.
     */
    @NonNull
    public static List<ContentItem> pickSeriesForHome(@Nullable List<ContentItem> pool) {
        if (pool == null || pool.isEmpty()) {
            return new ArrayList<>();
        }
        List<ContentItem> picked = HomeCategorySelector.selectForHome(
                pool, MIN_SERIES_PICK, 6);
        if (picked.size() < MIN_SERIES_PICK) {
            picked = HomeCategorySelector.selectFromCuratedPool(pool, 6);
        }
        if (picked.size() < MIN_SERIES_PICK) {
            picked = pickBasicHomeItems(pool, MIN_SERIES_PICK);
        }
        return picked != null ? picked : new ArrayList<>();
    }

    /**
     * Fallback mínimo: primeiros itens com título, sem conteúdo adulto e sem ids repetidos.
     */
    @NonNull
    private static List<ContentItem> pickBasicHomeItems(@Nullable List<ContentItem> pool, int minCount) {
        List<ContentItem> out = new ArrayList<>();
        if (pool == null || minCount <= 0) {
            return out;
        }
        // Stops at minCount items, so this fallback returns at most the minimum. Items with a null
        // id are skipped, and for a repeated id only the first item is kept.
        Set<String> seenIds = new HashSet<>();
        for (ContentItem item : pool) {
            if (out.size() >= minCount) {
                break;
            }
            if (item == null || AdultContentPolicy.isAdultContent(item)) {
                continue;
            }
            if (TextUtils.isEmpty(item.getTitle())) {
                continue;
            }
            String id = item.getId();
            if (id != null && seenIds.add(id)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Catálogo local com baseline e itens suficientes para filmes e séries. */
    public static boolean isCatalogReady(
            @Nullable CatalogRepository repository,
            @Nullable String accountKey) {
        if (repository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }
        // Both kinds need a baseline before any pool is read; a missing repository or account key
        // fails at once.
        if (!repository.hasBaseline(accountKey, "MOVIES")
                || !repository.hasBaseline(accountKey, "SERIES")) {
            return false;
        }
        List<ContentItem> moviesPool = repository.homeCuratedPool(
                accountKey, "MOVIES", POOL_LIMIT);
        List<ContentItem> seriesPool = repository.homeCuratedPool(
                accountKey, "SERIES", POOL_LIMIT);
        // Runs the same pick methods as above on pools requested with POOL_LIMIT; both results
        // need at least two items.
        return pickMoviesForHome(moviesPool).size() >= MIN_MOVIES_PICK
                && pickSeriesForHome(seriesPool).size() >= MIN_SERIES_PICK;
    }

    /** Grade Xtream já particionada na Home. */
    public static boolean isRowPartitionReady(int launchCount, int seriesCount, int highlightCount) {
        // Only the launch and series counts are compared; highlightCount and MIN_HIGHLIGHTS do not
        // enter the result.
        return launchCount >= MIN_LAUNCH && seriesCount >= MIN_SERIES_ROW;
    }
}
