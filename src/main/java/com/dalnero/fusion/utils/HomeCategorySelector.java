/*
 * Ranks feed items for the home screen by the category name inside their group string. It maps
 * that name to a numeric tier, where a lower value means higher priority, and uses the release
 * year only as a fallback and tie-breaker. extractCategoryName and normalizeCategory turn a group
 * into lowercase text without accents, and resolveCategoryTier matches it against keyword lists in
 * a fixed order. homeComparator sorts by tier, then year, then HomeContentPolicy.recentSortKey.
 * selectForHome and selectFromCuratedPool both drop ineligible items, sort with that comparator
 * and dedupe by title, year and type while filling up to maxItems; the class holds no state.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.models.ContentItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Seleção de itens do feed com base fixa em categoria (tier) + filtro por ano como apoio.
 * Não depende de sinal de sessão/viewer — apenas nome da category/group e ano do item.
 */
public final class HomeCategorySelector {

    private static final String TAG = "HomeCategorySelector";

    /** Lançamentos / estreias / novidades (maior prioridade). */
    public static final int TIER_LAUNCH = 10;
    /** Destaques, top N, rankings, blockbuster e categorias com o ano atual ou anterior. */
    public static final int TIER_CURATED = 20;
    /** Nomes de streamings / marcas reconhecíveis. */
    public static final int TIER_STREAMING = 30;
    /** Categorias não classificadas, aceitas só se o ano do item for recente. */
    public static final int TIER_YEAR = 40;
    /** Excluídas da home (antigas, nostalgia, etc.). */
    public static final int TIER_NONE = 99;

    /**
     * Applied to text already passed through normalizeCategory, so "Clássicos" arrives as
     * "classicos" and matches. The \b boundaries stop a longer word such as "retrospectiva" from
     * matching "retro".
     */
    private static final Pattern EXCLUDED_CATEGORY = Pattern.compile(
            "\\b(classico|classicos|antigo|antigos|retro|nostalgia|dorama antigo|telenovela antiga)\\b",
            Pattern.CASE_INSENSITIVE);

    private HomeCategorySelector() {
    }

    /**
     * When the group has a "|", only the text after the first bar is used: "Filmes | Lançamentos"
     * gives " Lançamentos" and then "lancamentos". A group with no bar is normalized whole. A null
     * or empty group yields "", which resolveCategoryTier treats as having no category.
     */
    public static String extractCategoryName(@Nullable String group) {
        if (TextUtils.isEmpty(group)) return "";
        String value = group;
        if (value.contains("|")) {
            String[] parts = value.split("\\|");
            if (parts.length > 1) {
                value = parts[1];
            } else if (parts.length > 0) {
                value = parts[0];
            }
        }
        return normalizeCategory(value);
    }

    public static int resolveCategoryTier(@Nullable ContentItem item) {
        if (item == null) return TIER_NONE;
        return resolveCategoryTier(extractCategoryName(item.getGroup()), item);
    }

    /**
     * Expects an already normalized name, since every keyword is lowercase and has no accents.
     * With no item to check, a name that matches no keyword gets TIER_NONE, never TIER_YEAR.
     */
    public static int resolveCategoryTier(@Nullable String categoryName) {
        return resolveCategoryTier(categoryName, null);
    }

    /**
     * The checks run in a fixed order and the first hit wins, so the order sets the tier. With
     * current year Y, "netflix Y" is TIER_STREAMING because streaming names are checked before the
     * year rule. "destaques Y" is TIER_LAUNCH because the year-plus-highlight rule runs before the
     * curated keywords.
     */
    private static int resolveCategoryTier(@Nullable String normalizedCategory, @Nullable ContentItem item) {
        // With no category name, only an item whose own year is current or previous can enter, and
        // it enters at TIER_YEAR.
        if (TextUtils.isEmpty(normalizedCategory)) {
            return item != null && matchesRecentYear(item) ? TIER_YEAR : TIER_NONE;
        }
        // Exclusion runs before everything else, so "lancamentos retro" is TIER_NONE despite the
        // launch keyword.
        if (EXCLUDED_CATEGORY.matcher(normalizedCategory).find()) {
            return TIER_NONE;
        }

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;

        if (normalizedCategory.contains("lancamento")
                || normalizedCategory.contains("lançamento")
                || normalizedCategory.contains("estreia")
                || normalizedCategory.contains("novidade")) {
            return TIER_LAUNCH;
        }

        // A highlight category naming the current year is promoted to launch. With any other year,
        // "destaque" falls through to TIER_CURATED below.
        if (normalizedCategory.contains(String.valueOf(thisYear))
                && normalizedCategory.contains("destaque")) {
            return TIER_LAUNCH;
        }

        if (normalizedCategory.contains("top 10")
                || normalizedCategory.contains("top10")
                || normalizedCategory.contains("top filmes")
                || normalizedCategory.contains("top series")
                || normalizedCategory.contains("top séries")
                || normalizedCategory.contains("top serie")
                || normalizedCategory.contains("tops da semana")
                || normalizedCategory.contains("tops")
                || normalizedCategory.contains("destaque")
                || normalizedCategory.contains("destaques")
                || normalizedCategory.contains("ranking")
                || normalizedCategory.contains("mais assistidos")
                || normalizedCategory.contains("blockbuster")
                || normalizedCategory.contains("melhores")
                || normalizedCategory.contains("popular")) {
            return TIER_CURATED;
        }

        // "max " needs the trailing space, so "max series" matches but a name ending in "max" does
        // not.
        if (normalizedCategory.contains("netflix")
                || normalizedCategory.contains("prime video")
                || normalizedCategory.contains("amazon")
                || normalizedCategory.contains("disney")
                || normalizedCategory.contains("hbo")
                || normalizedCategory.contains("max ")
                || normalizedCategory.contains("globoplay")
                || normalizedCategory.contains("star plus")
                || normalizedCategory.contains("star+")
                || normalizedCategory.contains("apple tv")
                || normalizedCategory.contains("paramount")
                || normalizedCategory.contains("crunchyroll")) {
            return TIER_STREAMING;
        }

        // Reached only when no keyword matched: a name holding the current or previous year, such
        // as "acao Y-1", counts as curated.
        if (normalizedCategory.contains(String.valueOf(lastYear))
                || normalizedCategory.contains(String.valueOf(thisYear))) {
            return TIER_CURATED;
        }

        // Any other category is kept only when the item's own release year is recent.
        if (item != null && matchesRecentYear(item)) {
            return TIER_YEAR;
        }

        return TIER_NONE;
    }

    /**
     * An unknown year (parse result -1) is never recent here, and no added-timestamp fallback is
     * tried, unlike HomeContentPolicy.matchesFallbackYear. With current year Y, Y-1 passes and Y-2
     * fails.
     */
    private static boolean matchesRecentYear(@NonNull ContentItem item) {
        int year = HomeContentPolicy.parseReleaseYear(item);
        if (year <= 0) return false;
        return year >= HomeContentPolicy.currentYear() - 1;
    }

    /**
     * True for TIER_LAUNCH, TIER_CURATED and TIER_STREAMING; TIER_YEAR and TIER_NONE give false.
     */
    public static boolean isCuratedCategory(@Nullable ContentItem item) {
        int tier = resolveCategoryTier(item);
        return tier <= TIER_STREAMING;
    }

    /**
     * Returns a new list, which is empty for a null or empty source or for maxItems of zero or
     * less. minItems only decides whether the second pass runs; it is never guaranteed.
     */
    public static List<ContentItem> selectForHome(
            @Nullable List<ContentItem> source,
            int minItems,
            int maxItems) {
        List<ContentItem> result = new ArrayList<>();
        if (source == null || source.isEmpty() || maxItems <= 0) return result;

        List<ContentItem> sorted = new ArrayList<>();
        for (ContentItem item : source) {
            if (!isEligibleItem(item)) continue;
            sorted.add(item);
        }
        if (sorted.isEmpty()) return result;
        // Sorting before the passes makes the dedupe keep the best-ranked copy of each title.
        Collections.sort(sorted, homeComparator());

        Set<String> seen = new HashSet<>();
        // Counters for the log line, indexed by tierIndex; slot 4 is never printed.
        int[] tierCounts = new int[5];

        for (ContentItem item : sorted) {
            if (result.size() >= maxItems) break;
            int tier = resolveCategoryTier(item);
            if (tier == TIER_NONE) continue;
            if (tier > TIER_STREAMING && tier != TIER_YEAR) continue;
            String key = dedupeKey(item);
            // seen.add returns false for a key already taken, which drops later duplicates.
            if (key == null || !seen.add(key)) continue;
            result.add(item);
            tierCounts[tierIndex(tier)]++;
        }

        // The first pass already took every non-duplicate item at tier 40 or lower unless maxItems
        // was reached. So this pass can only add items whose category resolved to TIER_NONE but
        // whose year is current or previous, such as one under a "retro" group. These items are
        // counted as year items.
        if (result.size() < minItems) {
            for (ContentItem item : sorted) {
                if (result.size() >= maxItems) break;
                if (!matchesRecentYear(item)) continue;
                String key = dedupeKey(item);
                if (key == null || !seen.add(key)) continue;
                result.add(item);
                tierCounts[tierIndex(TIER_YEAR)]++;
            }
        }

        Log.d(TAG, "selectForHome out=" + result.size()
                + " pool=" + source.size()
                + " launch=" + tierCounts[0]
                + " curated=" + tierCounts[1]
                + " streaming=" + tierCounts[2]
                + " year=" + tierCounts[3]
                + " min=" + minItems + " max=" + maxItems);
        return result;
    }

    /**
     * Amostra do pool curado (sem fallback por ano).
     * Prioridade por category/group tier, depois ano recente como desempate.
     */
    public static List<ContentItem> selectFromCuratedPool(
            @Nullable List<ContentItem> source,
            int maxItems) {
        List<ContentItem> result = new ArrayList<>();
        if (source == null || source.isEmpty() || maxItems <= 0) return result;

        List<ContentItem> sorted = new ArrayList<>();
        for (ContentItem item : source) {
            if (isEligibleItem(item)) {
                sorted.add(item);
            }
        }
        // No tier is rejected here: TIER_NONE items are only placed after all others by the sort.
        // There is no minimum and no year pass.
        Collections.sort(sorted, homeComparator());

        Set<String> seen = new HashSet<>();
        for (ContentItem item : sorted) {
            if (result.size() >= maxItems) break;
            String key = dedupeKey(item);
            if (key == null || !seen.add(key)) continue;
            result.add(item);
        }

        Log.d(TAG, "selectFromCuratedPool out=" + result.size()
                + " pool=" + source.size());
        return result;
    }

    /** Ordenação por tier da category (lançamentos → destaques → streamings → ano), depois freshness. */
    public static Comparator<ContentItem> homeComparator() {
        // A null on either side compares as equal. Items sort by lower tier first, then by higher
        // release year, with unknown years (-1) last, then by larger recentSortKey. For example,
        // two curated items from Y and Y-1 put Y first.
        return (a, b) -> {
            if (a == null || b == null) return 0;
            int ta = resolveCategoryTier(a);
            int tb = resolveCategoryTier(b);
            if (ta != tb) return Integer.compare(ta, tb);
            int ya = HomeContentPolicy.parseReleaseYear(a);
            int yb = HomeContentPolicy.parseReleaseYear(b);
            // The arguments are swapped so that years sort in descending order.
            if (ya != yb) return Integer.compare(yb, ya);
            return Long.compare(HomeContentPolicy.recentSortKey(b), HomeContentPolicy.recentSortKey(a));
        };
    }

    /**
     * Tiers come from the raw name, not split on "|". Names with equal tiers sort alphabetically,
     * ignoring case. A null name normalizes to "" and gets TIER_NONE, and a null against a
     * non-null of the same tier compares as equal.
     */
    public static int compareCategoryNamesForSeed(@Nullable String a, @Nullable String b) {
        int ta = resolveCategoryTier(normalizeCategory(a));
        int tb = resolveCategoryTier(normalizeCategory(b));
        if (ta != tb) return Integer.compare(ta, tb);
        if (a == null || b == null) return 0;
        return a.compareToIgnoreCase(b);
    }

    /**
     * Requires a non-empty title, so for items that pass here dedupeKey never reaches its id
     * branch.
     */
    private static boolean isEligibleItem(@Nullable ContentItem item) {
        if (item == null || AdultContentPolicy.isAdultContent(item)) return false;
        return !TextUtils.isEmpty(item.getTitle());
    }

    /** Item pode aparecer no hero/banner (mesmas regras da home pública). */
    public static boolean isEligibleForFeaturedHero(@Nullable ContentItem item) {
        if (!isEligibleItem(item)) return false;
        return !FeaturedContentPreloader.isExcludedFromFeaturedPublic(item);
    }

    @Nullable
    private static String dedupeKey(@Nullable ContentItem item) {
        if (item == null) return null;
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            String year = item.getYear();
            if (TextUtils.isEmpty(year)) {
                year = HomeContentPolicy.extractYearFromTitle(title);
            }
            String type = item.getType() != null ? item.getType() : "";
            return ("t:" + normalizeCategory(title) + "|y:" + year + "|tp:" + type)
                    .toLowerCase(Locale.US);
        }
        String id = item.getId();
        if (!TextUtils.isEmpty(id)) {
            return ("id:" + id).toLowerCase(Locale.US);
        }
        return null;
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, and the regex removes
     * the marks, so "Lançamentos " becomes "lancamentos". If normalization throws, the text is
     * only lowercased and trimmed, keeping its accents.
     */
    private static String normalizeCategory(@Nullable String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        try {
            return Normalizer.normalize(raw, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    .toLowerCase(Locale.US)
                    .trim();
        } catch (Exception ignored) {
            return raw.toLowerCase(Locale.US).trim();
        }
    }

    /**
     * Maps a tier to its slot in the selectForHome counters; any unlisted tier goes to slot 4.
     */
    private static int tierIndex(int tier) {
        if (tier == TIER_LAUNCH) return 0;
        if (tier == TIER_CURATED) return 1;
        if (tier == TIER_STREAMING) return 2;
        if (tier == TIER_YEAR) return 3;
        return 4;
    }
}
