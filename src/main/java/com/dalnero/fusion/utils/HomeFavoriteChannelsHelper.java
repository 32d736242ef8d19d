/*
 * Chooses up to a fixed number of live TV channels for the home row. It first builds a pool from
 * the caller's list plus the app's cached channel data, deduplicated by id or title. Live
 * favorites drawn from that pool come first, then channels matching popular name hints, then the
 * rest of the pool. Sets of seen ids and seen brand families are shared across every append step,
 * in a fixed order. They stop the same channel appearing twice and, except in the second favorites
 * pass, stop two channels of one brand family both being picked.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canais para a linha inicial: favoritos ao vivo, canais em cache
 * e fallbacks por nome popular.
 */
public final class HomeFavoriteChannelsHelper {

    /**
     * Default slot count, also used when a caller passes zero or a negative maxSlots.
     */
    public static final int HOME_CHANNEL_SLOTS = 4;
    private static final String TAG = "HomeFavChannels";

    /** Nomes populares (ordem de preferência) para fallback sem favoritos. */
    private static final String[] POPULAR_NAME_HINTS = {
            "globo", "band", "record", "sbt", "telecine", "sportv", "sport tv",
            "espn", "premiere", "rede tv", "redetv", "cnn", "hbo", "disney", "warner", "discovery"
    };

    /**
     * Substrings are checked in array order against a normalized title, and the first hit decides
     * the family. Names such as "band news", "globo news" and "record news" must therefore stay
     * ahead of "band", "globo" and "record".
     */
    private static final String[] BRAND_FAMILIES = {
            "disney junior", "disney channel", "disney xd", "disney+", "disney plus", "disney",
            "hbo max", "hbo 2", "hbo plus", "hbo signature", "hbo family", "hbo mundi", "hbo",
            "amazon prime", "prime video", "telecine", "sportv", "espn", "fox sports",
            "warner", "cartoon network", "cartoon", "discovery", "national geographic", "natgeo",
            "history", "axn", "sony", "fx", "tnt", "cnn", "band news", "globo news", "multishow",
            "paramount", "universal", "nickelodeon", "nick jr", "mtv", "comedy central",
            "record news", "record", "sbt", "rede tv", "redetv", "band", "globo", "premiere", "combate"
    };

    /**
     * Quality markers are removed from titles before family matching, either as whole words or
     * optionally wrapped in brackets or parentheses, so "Globo HD" and "Globo FHD" normalize
     * alike.
     */
    private static final Pattern QUALITY_TOKENS = Pattern.compile(
            "(?i)(\\b(fhd|uhd|hd|sd|4k|8k|h265|hevc|hdr|full\\s*hd|fullhd|1080p|720p|2160p)\\b|"
                    + "[\\[\\(]?\\s*(fhd|uhd|hd|sd|4k)\\s*[\\]\\)]?)");
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s+");
    /**
     * Strips a trailing number of one to three digits that follows whitespace, a dash, an en dash
     * or a colon, e.g. "sportv 2" becomes "sportv".
     */
    private static final Pattern TRAILING_NUM = Pattern.compile("(?:\\s*[-–:]\\s*|\\s+)\\d{1,3}\\s*$");

    private HomeFavoriteChannelsHelper() {}

    /**
     * Até {@code maxSlots} canais na Home, priorizando favoritos; completa com populares
     * e canais do pool em cache.
     */
    @NonNull
    public static List<ContentItem> pickForHome(@Nullable Context context, int maxSlots) {
        // With no preferred pool, candidates come only from the cached channel data, and only when
        // a context is given.
        return pickForHome(context, maxSlots, null);
    }

    @NonNull
    public static List<ContentItem> pickForHome(@Nullable Context context, int maxSlots,
                                                 @Nullable List<ContentItem> preferredPool) {
        if (maxSlots <= 0) {
            maxSlots = HOME_CHANNEL_SLOTS;
        }
        List<ContentItem> pool = buildExpandedPool(context, preferredPool);
        // With no live channels anywhere, the result is empty and favorites are never looked up.
        if (pool.isEmpty()) {
            Log.w(TAG, "HOME_CHANNELS_EMPTY pool=0");
            return new ArrayList<>();
        }

        // Favorites are resolved against the expanded pool and filtered again to live channels,
        // keeping the order getFavorites returns.
        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        List<ContentItem> favoriteLive = new ArrayList<>();
        for (ContentItem item : favoritesManager.getFavorites(pool)) {
            if (isLiveChannel(item)) {
                favoriteLive.add(item);
            }
        }

        List<ContentItem> out = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        Set<String> seenFamilies = new HashSet<>();

        // Fill order matters: each later step sees only the slots left open and skips ids and
        // families already taken. Example with four slots and favorites SporTV and SporTV 2: the
        // first pass takes SporTV, the second adds SporTV 2 despite the shared family, and the
        // popular and pool passes fill the last two slots with other families.
        appendPreferDiverse(out, favoriteLive, seenIds, seenFamilies, maxSlots);
        if (out.size() < maxSlots && !favoriteLive.isEmpty()) {
            // Passing true lets favorites repeat a family already shown, so favorites take
            // priority over diversity; their families are still recorded for the later passes.
            appendByIdOnly(out, favoriteLive, seenIds, seenFamilies, maxSlots, true);
        }
        if (out.size() < maxSlots) {
            appendPreferDiverse(out, pickPopularFallback(pool), seenIds, seenFamilies, maxSlots);
        }
        if (out.size() < maxSlots) {
            // This last pass still enforces family diversity, so a pool made mostly of one brand
            // can leave the result shorter than maxSlots.
            appendPreferDiverse(out, pool, seenIds, seenFamilies, maxSlots);
        }

        // The pipe-separated title list is built only for the debug log.
        StringBuilder titles = new StringBuilder();
        for (ContentItem item : out) {
            if (titles.length() > 0) {
                titles.append(" | ");
            }
            titles.append(item != null ? item.getTitle() : "?");
        }
        Log.d(TAG, "HOME_CHANNELS_PICK pool=" + pool.size()
                + " favorites=" + favoriteLive.size()
                + " out=" + out.size()
                + " titles=[" + titles + "]");
        return out;
    }

    @NonNull
    private static List<ContentItem> buildExpandedPool(@Nullable Context context,
                                                       @Nullable List<ContentItem> preferredPool) {
        // LinkedHashMap keeps insertion order and the first item seen per key wins. The caller's
        // list therefore takes priority over the domain cache, which takes priority over the
        // organized cached channels.
        Map<String, ContentItem> byId = new LinkedHashMap<>();
        addToPoolMap(byId, preferredPool);

        if (context != null) {
            // Any failure while reading the caches is logged, and the pool keeps whatever was
            // already collected.
            try {
                XtreamDataManager dataManager = XtreamDataManager.getInstance(context.getApplicationContext());
                addToPoolMap(byId, dataManager.getChannelsDomainCache());
                XtreamDataManager.OrganizedContent organized = dataManager.getCachedOrganizedContent();
                if (organized != null) {
                    addToPoolMap(byId, organized.getChannels());
                }
            } catch (Exception e) {
                Log.w(TAG, "buildExpandedPool failed", e);
            }
        }
        return new ArrayList<>(byId.values());
    }

    private static void addToPoolMap(@NonNull Map<String, ContentItem> byId, @Nullable List<ContentItem> items) {
        if (items == null || byId == null) return;
        for (ContentItem item : items) {
            // Non-live items, and items with neither an id nor a title, never enter the pool.
            if (!isLiveChannel(item)) continue;
            String key = stableIdKey(item);
            if (key != null && !byId.containsKey(key)) {
                byId.put(key, item);
            }
        }
    }

    /**
     * Walks the hints in preference order and, for each hint, keeps the live channel with the
     * shortest title containing it, e.g. "Globo" over "Globo News HD" for the hint "globo". One
     * channel can win several hints; the later id checks drop the repeats.
     */
    @NonNull
    private static List<ContentItem> pickPopularFallback(@Nullable List<ContentItem> channels) {
        List<ContentItem> ordered = new ArrayList<>();
        Set<String> usedHints = new HashSet<>();
        if (channels == null) {
            return ordered;
        }
        for (String hint : POPULAR_NAME_HINTS) {
            ContentItem best = null;
            for (ContentItem item : channels) {
                if (!isLiveChannel(item) || TextUtils.isEmpty(item.getTitle())) continue;
                String title = item.getTitle().toLowerCase(Locale.ROOT);
                if (!title.contains(hint)) continue;
                if (best == null || item.getTitle().length() < best.getTitle().length()) {
                    best = item;
                }
            }
            if (best != null && usedHints.add(hint)) {
                ordered.add(best);
            }
        }
        return ordered;
    }

    /**
     * Adds source items in order until the output is full. It skips non-live items, items without
     * a key, ids already used and families already used. An item with no family key is limited
     * only by its id.
     */
    private static void appendPreferDiverse(@NonNull List<ContentItem> out,
                                             @Nullable List<ContentItem> source,
                                             @NonNull Set<String> seenIds,
                                             @NonNull Set<String> seenFamilies,
                                             int maxSlots) {
        if (source == null || out == null) return;
        for (ContentItem item : source) {
            if (out.size() >= maxSlots) return;
            if (!isLiveChannel(item)) continue;
            String idKey = stableIdKey(item);
            String familyKey = channelFamilyKey(item);
            if (idKey == null || seenIds.contains(idKey)) continue;
            if (familyKey != null && seenFamilies.contains(familyKey)) continue;
            seenIds.add(idKey);
            if (familyKey != null) {
                seenFamilies.add(familyKey);
            }
            out.add(item);
        }
    }

    /**
     * Works like appendPreferDiverse, except the family check applies only when allowRepeatFamily
     * is false; families of added items are still marked as seen.
     */
    private static void appendByIdOnly(@NonNull List<ContentItem> out,
                                       @Nullable List<ContentItem> source,
                                       @NonNull Set<String> seenIds,
                                       @NonNull Set<String> seenFamilies,
                                       int maxSlots,
                                       boolean allowRepeatFamily) {
        if (source == null || out == null) return;
        for (ContentItem item : source) {
            if (out.size() >= maxSlots) return;
            if (!isLiveChannel(item)) continue;
            String idKey = stableIdKey(item);
            if (idKey == null || seenIds.contains(idKey)) continue;
            String familyKey = channelFamilyKey(item);
            if (!allowRepeatFamily && familyKey != null && seenFamilies.contains(familyKey)) continue;
            seenIds.add(idKey);
            if (familyKey != null) {
                seenFamilies.add(familyKey);
            }
            out.add(item);
        }
    }

    /**
     * An item needs a title to count as live. A missing, empty or "category" type is accepted, and
     * movie, series or episode types are rejected. Any other type must mention live or channel or
     * be exactly "tv", so a type such as "vod" is rejected.
     */
    public static boolean isLiveChannel(@Nullable ContentItem item) {
        if (item == null || TextUtils.isEmpty(item.getTitle())) return false;
        String type = item.getType();
        if (type == null || type.isEmpty() || "category".equalsIgnoreCase(type)) return true;
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.contains("movie") || lower.contains("series") || lower.contains("episode")) {
            return false;
        }
        return lower.contains("live") || lower.contains("channel") || "tv".equals(lower);
    }

    /**
     * The prefixes keep id keys apart from title keys, so an id and a title with the same text
     * never collide; the title is used only when the id is empty.
     */
    @Nullable
    private static String stableIdKey(@Nullable ContentItem item) {
        if (item == null) return null;
        if (!TextUtils.isEmpty(item.getId())) {
            return "id:" + item.getId();
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            return "t:" + item.getTitle();
        }
        return null;
    }

    /**
     * Maps a title to a brand family for diversity. Every Disney, HBO or Prime variant collapses
     * to one key, other listed brands map to their name without spaces, and unknown channels fall
     * back to their normalized title. Example: "SporTV 2 HD" normalizes to "sportv" and gives
     * "brand:sportv", the same key as "SporTV 3".
     */
    @Nullable
    static String channelFamilyKey(@Nullable ContentItem item) {
        if (item == null || TextUtils.isEmpty(item.getTitle())) return null;
        String normalized = normalizeChannelTitle(item.getTitle());
        if (normalized.isEmpty()) return null;
        for (String family : BRAND_FAMILIES) {
            if (normalized.contains(family)) {
                if (family.startsWith("disney")) return "brand:disney";
                if (family.startsWith("hbo")) return "brand:hbo";
                if (family.contains("prime")) return "brand:prime";
                return "brand:" + family.replace(" ", "");
            }
        }
        return "title:" + normalized;
    }

    /**
     * Lowercases the title, removes quality tokens, drops a trailing channel number, turns pipes,
     * underscores and hyphens into spaces, and collapses whitespace. Example: "Globo News FHD -
     * 02" becomes "globo news".
     */
    @NonNull
    private static String normalizeChannelTitle(@NonNull String raw) {
        String s = raw.toLowerCase(Locale.ROOT).trim();
        Matcher q = QUALITY_TOKENS.matcher(s);
        s = q.replaceAll(" ");
        // This runs before hyphens become spaces, so a channel number written with a dash is
        // caught here.
        s = TRAILING_NUM.matcher(s).replaceAll("");
        s = s.replace('|', ' ').replace('_', ' ').replace('-', ' ');
        s = MULTI_SPACE.matcher(s).replaceAll(" ").trim();
        return s;
    }
}
