/*
 * Decides whether content items are recent enough for the home screen. The release year comes from
 * the item's year field or the first 19xx/20xx in its title, and the added timestamp serves as a
 * fallback when no year is found. recentSortKey and recentComparator order items newest first.
 * filterForHome delegates to HomeCategorySelector and falls back to a year-only pass when that
 * selection is empty.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HomeContentPolicy {

    private static final String TAG = "HomeContentPolicy";

    /**
     * Ninety days in milliseconds; the long suffixes keep the product from overflowing int.
     */
    private static final long RECENT_ADDED_MS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * Not anchored to word boundaries, so the first match anywhere in the title is used; "Duna
     * (2021)" gives "2021".
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("(19\\d{2}|20\\d{2})");

    private HomeContentPolicy() {
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Returns -1 for a null item, for an item with no year found, or for year text that is not an
     * integer.
     */
    public static int parseReleaseYear(@Nullable ContentItem item) {
        if (item == null) return -1;
        String yearStr = item.getYear();
        if (TextUtils.isEmpty(yearStr)) {
            yearStr = extractYearFromTitle(item.getTitle());
        }
        if (TextUtils.isEmpty(yearStr)) return -1;
        try {
            return Integer.parseInt(yearStr.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static String extractYearFromTitle(@Nullable String title) {
        if (TextUtils.isEmpty(title)) return "";
        Matcher matcher = YEAR_PATTERN.matcher(title);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Only the current year or later passes. With no parsable year, an item added within the last
     * 90 days passes instead.
     */
    public static boolean matchesPrimaryYear(@Nullable ContentItem item) {
        if (item == null) return false;
        int year = parseReleaseYear(item);
        if (year <= 0) {
            return hasRecentAddedTimestamp(item);
        }
        return year >= currentYear();
    }

    /** Aceita ano atual e o ano anterior. */
    public static boolean matchesFallbackYear(@Nullable ContentItem item) {
        if (item == null) return false;
        int year = parseReleaseYear(item);
        if (year <= 0) {
            return hasRecentAddedTimestamp(item);
        }
        return year >= currentYear() - 1;
    }

    public static boolean isTooOldForHome(@Nullable ContentItem item) {
        return !matchesFallbackYear(item);
    }

    private static boolean hasRecentAddedTimestamp(@NonNull ContentItem item) {
        long addedAt = normalizeAddedMs(item.getAddedTimestamp());
        if (addedAt <= 0L) return false;
        return addedAt >= System.currentTimeMillis() - RECENT_ADDED_MS;
    }

    /**
     * The keys mix scales. An added timestamp in milliseconds (around 10^12) outranks any year
     * key, since year Y becomes Y * 10000, so 2021 gives 20,210,000. A numeric id is the last
     * resort, and a non-numeric id gives 0.
     */
    public static long recentSortKey(@Nullable ContentItem item) {
        if (item == null) return 0L;
        long added = normalizeAddedMs(item.getAddedTimestamp());
        if (added > 0L) return added;
        int year = parseReleaseYear(item);
        if (year > 0) {
            return (long) year * 10000L;
        }
        try {
            String id = item.getId();
            if (!TextUtils.isEmpty(id)) {
                return Long.parseLong(id);
            }
        } catch (NumberFormatException ignored) {
        }
        return 0L;
    }

    public static Comparator<ContentItem> recentComparator() {
        return (a, b) -> Long.compare(recentSortKey(b), recentSortKey(a));
    }

    /**
     * Seleção da home por category/group fixa (HomeCategorySelector), não por sessão.
     * Ano só é usado como apoio quando a seleção por category fica vazia.
     */
    public static List<ContentItem> filterForHome(
            @Nullable List<ContentItem> source,
            int minItems,
            int maxItems) {

        List<ContentItem> result = HomeCategorySelector.selectForHome(source, minItems, maxItems);
        // The year pass runs only when the category selection is completely empty. A short but
        // non-empty result is returned as is and only logged.
        if (result.isEmpty() && source != null && !source.isEmpty()) {
            result = filterPass(source, false, maxItems);
            Log.d(TAG, "filterForHome categoryEmpty yearFallback=" + result.size()
                    + " min=" + minItems + " year=" + currentYear());
        } else if (result.size() < minItems) {
            Log.d(TAG, "filterForHome category=" + result.size()
                    + " min=" + minItems + " year=" + currentYear());
        }
        return result;
    }

    private static List<ContentItem> filterPass(
            @Nullable List<ContentItem> source,
            boolean strict,
            int maxItems) {
        List<ContentItem> result = new ArrayList<>();
        if (source == null || source.isEmpty() || maxItems <= 0) return result;

        // Copies before sorting so the caller's list is not reordered.
        List<ContentItem> sorted = new ArrayList<>(source);
        Collections.sort(sorted, recentComparator());

        for (ContentItem item : sorted) {
            if (result.size() >= maxItems) break;
            if (item == null) continue;
            if (AdultContentPolicy.isAdultContent(item)) continue;
            if (FeaturedContentPreloader.isExcludedFromFeaturedPublic(item)) continue;
            // strict selects matchesPrimaryYear; otherwise matchesFallbackYear decides, which also
            // admits the previous year.
            boolean ok = strict ? matchesPrimaryYear(item) : matchesFallbackYear(item);
            if (ok) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Values under 10^12 are taken as seconds and scaled, so 1,700,000,000 becomes
     * 1,700,000,000,000 ms. Zero or a negative value means no timestamp.
     */
    private static long normalizeAddedMs(long raw) {
        if (raw <= 0L) return 0L;
        if (raw < 1_000_000_000_000L) {
            return raw * 1000L;
        }
        return raw;
    }
}
