/*
 * Decides whether a catalog item counts as adult content by testing its category name, its title
 * and genre, and its description against keyword rules. isAdultContent combines the category check
 * on the parsed group name, the two regex checks and a final title rule.
 * isAdultByGroupCategoryOnly uses the category rule alone. Short category terms go through
 * containsWord, which needs non-letters on both sides, so they do not match inside longer words.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;

import com.dalnero.fusion.models.ContentItem;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Regras de deteccao de conteudo adulto.
 * Para termos curtos em nomes de categoria exige palavra inteira, evitando falsos positivos por substring.
 */
public final class AdultContentPolicy {

    /**
     * Case-insensitive terms with word boundaries, applied to title and genre joined by spaces.
     */
    private static final Pattern TITLE_GENRE_PATTERN = Pattern.compile(
            "(?i)\\b(porn|porno|porn" + "ô|pornografia|xxx|nsfw|bdsm|fetish|fetiche|milf|onlyfans|escort|webcam"
                    + "|hentai|peitos|bucet|penis|pênis|anal\\b|oral sex|sexo explicito|erotic|er" + "ótico|erotico)\\b");

    /**
     * A narrower list than the title pattern, used only for descriptions.
     */
    private static final Pattern DESCRIPTION_EXPLICIT_PATTERN = Pattern.compile(
            "(?i)\\b(pornografia|porn" + "ô|onlyfans|hentai|xxx|sexo\\s+"
                    + "expl" + "ícito|sexo\\s+explicito)\\b");

    private AdultContentPolicy() {
    }

    public static boolean isAdultCategoryName(String categoryName) {
        if (categoryName == null || categoryName.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lower = categoryName.toLowerCase(Locale.ROOT);

        if (containsWord(lower, "adult") || lower.contains("adults")
                || lower.contains("adulto") || lower.contains("adultos")
                || lower.contains("+18") || lower.contains("18+") || lower.contains("18 anos")
                || lower.contains("porn") || lower.contains("xxx") || lower.contains("nsfw")
                || lower.contains("erotic") || lower.contains("er" + "ótico") || lower.contains("erotico")) {
            return true;
        }

        // "sex" and "sexo" must stand as whole words: "essex" fails because the match follows a
        // letter.
        if (containsWord(lower, "sex") || containsWord(lower, "sexo")) {
            return true;
        }

        // Names containing these terms stop the check here; the result then depends only on the
        // listed adult markers, and the later rules are not reached.
        if (lower.contains("l" + "ésb") || lower.contains("lesb") || lower.contains("gay")) {
            return containsWord(lower, "adult")
                    || lower.contains("adulto") || lower.contains("adultos")
                    || lower.contains("+18") || lower.contains("18+") || lower.contains("xxx");
        }

        if (lower.contains("lgbt") && (containsWord(lower, "adult")
                || lower.contains("adulto") || lower.contains("+18") || lower.contains("18+"))) {
            return true;
        }

        if (lower.contains("censurado") && (containsWord(lower, "adult")
                || lower.contains("adulto") || lower.contains("+18") || lower.contains("18+"))) {
            return true;
        }

        return false;
    }

    public static boolean matchesAdultTitleOrMetadata(ContentItem item) {
        if (item == null) {
            return false;
        }
        StringBuilder probe = new StringBuilder();
        if (!TextUtils.isEmpty(item.getTitle())) {
            probe.append(item.getTitle()).append(' ');
        }
        if (!TextUtils.isEmpty(item.getGenre())) {
            probe.append(item.getGenre()).append(' ');
        }
        // The probe ends with a trailing space, and title and genre are separated by one, so a
        // term at the end of the title still meets a boundary.
        if (probe.length() > 0 && TITLE_GENRE_PATTERN.matcher(probe).find()) {
            return true;
        }
        if (!TextUtils.isEmpty(item.getDescription())
                && DESCRIPTION_EXPLICIT_PATTERN.matcher(item.getDescription()).find()) {
            return true;
        }
        return false;
    }

    public static boolean isAdultContent(ContentItem item) {
        if (item == null) {
            return false;
        }
        if (!TextUtils.isEmpty(item.getGroup())) {
            // The raw group is first turned into a display name by the parser, and that name is
            // tested.
            if (isAdultCategoryName(CategoryGroupParser.displayName(item.getGroup()))) {
                return true;
            }
        }
        if (matchesAdultTitleOrMetadata(item)) {
            return true;
        }
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            String titleLower = title.toLowerCase(Locale.ROOT);
            // "adult" alone in a title is not enough; it must appear together with an age marker
            // or an explicit term.
            if (titleLower.contains("adult")
                    && (titleLower.contains("+18") || titleLower.contains("18+")
                    || titleLower.contains("porn") || titleLower.contains("xxx"))) {
                return true;
            }
        }
        return false;
    }

    /** Apenas grupo/categoria. */
    public static boolean isAdultByGroupCategoryOnly(ContentItem item) {
        if (item == null || TextUtils.isEmpty(item.getGroup())) {
            return false;
        }
        // Title, genre and description are ignored here.
        return isAdultCategoryName(CategoryGroupParser.displayName(item.getGroup()));
    }

    private static boolean containsWord(String lowerHaystack, String word) {
        if (lowerHaystack == null || word == null || word.isEmpty()) {
            return false;
        }
        // On a rejected hit the loop increments i, so the next indexOf starts one past that hit.
        for (int i = 0; i < lowerHaystack.length(); i++) {
            i = lowerHaystack.indexOf(word, i);
            if (i < 0) {
                return false;
            }
            // Digits and punctuation count as boundaries: "adult18" matches "adult", "adulthood"
            // does not.
            boolean leftOk = i == 0 || !Character.isLetter(lowerHaystack.charAt(i - 1));
            int afterIdx = i + word.length();
            boolean rightOk = afterIdx >= lowerHaystack.length()
                    || !Character.isLetter(lowerHaystack.charAt(afterIdx));
            if (leftOk && rightOk) {
                return true;
            }
        }
        return false;
    }
}
