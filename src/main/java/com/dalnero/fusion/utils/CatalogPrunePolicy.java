/*
 * Decides whether local catalog categories missing from an API category list may be deleted, and
 * which ones. canAttemptPrune requires a fetch that was successful, complete, failure-free and
 * without rate-limit retries. findOrphanIds lists the local ids absent from the API ids.
 * selectOrphansToDelete refuses a batch larger than half the local count unless every orphan is
 * flagged adult. isApiListSuspicious separately flags an API list under half the local size.
 */
package com.dalnero.fusion.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Policy gates for catalog category pruning.
 * Prevents deleting local categories when API responses are partial/unstable.
 */
public final class CatalogPrunePolicy {

    private CatalogPrunePolicy() {
    }

    /**
     * All five conditions must hold; a null or empty id collection also blocks pruning.
     */
    public static boolean canAttemptPrune(boolean apiCategoriesFetchOk,
                                          Collection<String> apiCategoryIds,
                                          boolean fetchCompleted,
                                          boolean hasCategoryFailure,
                                          boolean hadRateLimitRetries) {
        if (!apiCategoriesFetchOk) return false;
        if (apiCategoryIds == null || apiCategoryIds.isEmpty()) return false;
        if (!fetchCompleted) return false;
        if (hasCategoryFailure) return false;
        return !hadRateLimitRetries;
    }

    /**
     * Null and empty ids are ignored on both sides, and duplicate local ids are kept. With a null
     * API list, every non-empty local id is an orphan; for example, local [a, b, c] against API
     * [b] gives [a, c].
     */
    public static List<String> findOrphanIds(Collection<String> localCategoryIds,
                                             Collection<String> apiCategoryIds) {
        List<String> orphans = new ArrayList<>();
        if (localCategoryIds == null || localCategoryIds.isEmpty()) return orphans;

        Set<String> apiSet = new HashSet<>();
        if (apiCategoryIds != null) {
            for (String id : apiCategoryIds) {
                if (id != null && !id.isEmpty()) apiSet.add(id);
            }
        }

        for (String local : localCategoryIds) {
            if (local == null || local.isEmpty()) continue;
            if (!apiSet.contains(local)) {
                orphans.add(local);
            }
        }
        return orphans;
    }

    /**
     * Zero or negative counts are always suspicious. Example: 4 API against 10 local is below 5
     * and therefore suspicious, while 5 against 10 is not.
     */
    public static boolean isApiListSuspicious(int apiCategoryCount, int localCategoryCount) {
        if (apiCategoryCount <= 0 || localCategoryCount <= 0) return true;
        return apiCategoryCount < localCategoryCount * 0.5d;
    }

    /**
     * Returns a new list. Example: with 10 local categories, at most 5 orphans pass as they are.
     * For 6 orphans, each one needs Boolean.TRUE in the map, because a missing entry or a null map
     * counts as not adult, and otherwise nothing is deleted.
     */
    public static List<String> selectOrphansToDelete(List<String> orphans,
                                                     Map<String, Boolean> orphanAdultById,
                                                     int localCategoryCount) {
        List<String> deletable = new ArrayList<>();
        if (orphans == null || orphans.isEmpty()) return deletable;
        if (localCategoryCount <= 0) return deletable;

        int orphanCount = orphans.size();
        double maxAllowed = localCategoryCount * 0.5d;
        if (orphanCount > maxAllowed) {
            boolean onlyEroticOrphans = true;
            for (String id : orphans) {
                Boolean isAdult = orphanAdultById != null ? orphanAdultById.get(id) : null;
                if (isAdult == null || !isAdult) {
                    onlyEroticOrphans = false;
                    break;
                }
            }
            if (!onlyEroticOrphans) {
                return deletable;
            }
        }

        deletable.addAll(orphans);
        return deletable;
    }
}
