/*
 * Scores how well a channel or stream title matches a search term, on a 0–100 scale. Both strings
 * are first reduced by normalizeChannelName, which removes accents, case, punctuation and quality
 * words. calculateMatchScore then walks a fixed ladder of checks: exact matches give 100, brand
 * alias keys and prefixes give 98, then come substring, word-overlap and character-overlap scores.
 * Game-event titles, detected by a matchup plus a time or a suffix, are scored lower, so a search
 * for a broadcaster prefers the linear channel. The class holds no mutable state.
 */
package com.dalnero.fusion.utils;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lógica central de normalização, similaridade e matching de nomes de canais/serviços.
 */
public final class ChannelNameMatcher {

    /** Score mínimo para abrir canal externo automaticamente. */
    public static final int EXTERNAL_OPEN_MIN_SCORE = 70;
    /** Score de fallback para abrir canal externo. */
    public static final int EXTERNAL_OPEN_FALLBACK_SCORE = 55;

    private static final Pattern PATTERN_DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern PATTERN_NON_ALPHANUMERIC = Pattern.compile("[^a-z0-9\\s]");
    /**
     * This runs after non-alphanumerics have become spaces, so these terms are removed only as
     * whole words; "full hd" depends on the space left by that earlier step.
     */
    private static final Pattern PATTERN_COMMON_TERMS = Pattern.compile(
            "\\b(hd|full hd|4k|uhd|premium|brasil|brazil|canal|channel|fhd|sd|hdtv|plano)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_MULTIPLE_SPACES = Pattern.compile("\\s+");
    /**
     * Matches kickoff times written like "21h30", while PATTERN_CLOCK_TIME covers "21:30".
     */
    private static final Pattern PATTERN_GAME_TIME = Pattern.compile("\\d{1,2}h\\d{2}", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_CLOCK_TIME = Pattern.compile("\\d{1,2}:\\d{2}");
    /**
     * Shortest normalized text allowed to match as a substring or token prefix; shorter candidates
     * need exact equality.
     */
    private static final int MIN_SUBSTRING_TOKEN_LEN = 3;

    private ChannelNameMatcher() {
    }

    /**
     * Plataformas de streaming identificadas por nome (YouTube, Twitch, Facebook, Instagram, TikTok, Kick.com).
     */
    public static boolean isStreamingPlatformName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT).trim();
        // The short forms "yt" and "kick" count only as the whole name, while the longer brands
        // match anywhere in it, so "Kickboxing" is not a platform.
        return lower.contains("youtube") || lower.equals("yt")
                || lower.contains("twitch")
                || lower.contains("facebook")
                || lower.contains("instagram")
                || lower.contains("tiktok")
                || lower.contains("kick.com") || lower.equals("kick");
    }

    /** Remove acentos, lowercase, remove termos comuns e caracteres não alfanuméricos. */
    public static String normalizeChannelName(String name) {
        if (name == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter and a combining mark, so removing the
        // marks turns "Ação" into "Acao".
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFD);
        normalized = PATTERN_DIACRITICS.matcher(normalized).replaceAll("");
        normalized = normalized.toLowerCase(Locale.ROOT);
        // This must run before non-alphanumerics become spaces, or "Disney+" would equal "Disney";
        // instead it normalizes to "disney plus". Likewise "ESPN 2 HD" ends as "espn 2".
        normalized = normalized.replace("+", " plus ");
        normalized = PATTERN_NON_ALPHANUMERIC.matcher(normalized).replaceAll(" ");
        normalized = PATTERN_COMMON_TERMS.matcher(normalized).replaceAll(" ");
        normalized = PATTERN_MULTIPLE_SPACES.matcher(normalized).replaceAll(" ").trim();
        return normalized;
    }

    /** Transmissão por evento (jogo, "Jogos do dia") — não deve vencer busca por canal linear. */
    public static boolean isGameEventStreamTitle(String title) {
        if (title == null || title.trim().isEmpty()) {
            return false;
        }
        String lower = title.toLowerCase(Locale.ROOT).trim();
        if (lower.contains("jogos do dia")) {
            return true;
        }
        // A matchup is recognised only with spaces on both sides, so "A vs. B" or "Xbox" does not
        // count.
        boolean hasMatchup = lower.contains(" x ") || lower.contains(" vs ");
        boolean hasTime = PATTERN_GAME_TIME.matcher(lower).find()
                || PATTERN_CLOCK_TIME.matcher(lower).find();
        boolean hasParenSuffix = lower.matches(".*\\([^)]+\\)\\s*$");
        // A matchup alone is not enough: "Time A x Time B 16h00" qualifies, but "Time A x Time B"
        // does not.
        if (hasMatchup && (hasTime || hasParenSuffix)) {
            return true;
        }
        if (hasMatchup && lower.contains(" - ")) {
            // ex.: "ABC x DEF - copa"
            return true;
        }
        return false;
    }

    /**
     * Título só identifica o jogo; o nome da emissora aparece entre parênteses no fim.
     * Ex.: "Time A x Time B (Amazon Prime Video)" ao buscar "Amazon Prime".
     */
    public static boolean isBroadcasterOnlyInParentheses(String searchTerm, String candidateTitle) {
        if (searchTerm == null || candidateTitle == null) {
            return false;
        }
        String trimmed = candidateTitle.trim();
        int open = trimmed.lastIndexOf('(');
        int close = trimmed.lastIndexOf(')');
        // The parentheses must end the title, so "A x B (Globo) ao vivo" is rejected.
        if (open < 0 || close <= open || close != trimmed.length() - 1) {
            return false;
        }
        String inParens = trimmed.substring(open + 1, close).trim();
        String beforeParens = trimmed.substring(0, open).trim();
        if (beforeParens.isEmpty() || inParens.isEmpty()) {
            return false;
        }
        String normSearch = normalizeChannelName(searchTerm);
        String normParens = normalizeChannelName(inParens);
        if (normSearch.isEmpty() || normParens.isEmpty()) {
            return false;
        }
        // The search and the parenthesised text match if either contains the other after
        // normalization, e.g. "amazon prime" inside "amazon prime video".
        if (!normParens.equals(normSearch) && !normParens.contains(normSearch)
                && !normSearch.contains(normParens)) {
            return false;
        }
        String normBefore = normalizeChannelName(beforeParens);
        // A title that itself starts with the searched name is treated as a real channel entry,
        // not a game that merely names its broadcaster.
        if (normBefore.equals(normSearch) || normBefore.startsWith(normSearch + " ")) {
            return false;
        }
        // The text before the parentheses also counts as a game when it has a spaced "x" or "vs",
        // even without a time.
        return isGameEventStreamTitle(beforeParens)
                || beforeParens.toLowerCase(Locale.ROOT).contains(" x ")
                || beforeParens.toLowerCase(Locale.ROOT).contains(" vs ");
    }

    /** Busca por emissora/canal (não por confronto com "x" ou hífen). */
    public static boolean isLinearBroadcasterSearch(String searchTerm) {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return false;
        }
        String lower = searchTerm.toLowerCase(Locale.ROOT).trim();
        // Any matchup marker or a spaced hyphen marks the search as one for a specific game.
        return !lower.contains(" x ") && !lower.contains(" vs ") && !lower.contains(" - ");
    }

    /**
     * Same as the five-argument form with no candidate group, so the group caps and bonus at the
     * end are skipped.
     */
    public static int calculateMatchScore(String normalizedSearch, String normalizedCandidate,
            String originalSearch, String originalCandidate) {
        return calculateMatchScore(normalizedSearch, normalizedCandidate, originalSearch, originalCandidate, null);
    }

    /**
     * Expects the first two arguments already passed through normalizeChannelName; the original
     * strings drive the parentheses, game-event and alias checks. Each rule returns as soon as it
     * decides, so the order of the checks sets their precedence.
     */
    public static int calculateMatchScore(String normalizedSearch, String normalizedCandidate,
            String originalSearch, String originalCandidate, String candidateGroup) {
        if (normalizedSearch == null || normalizedCandidate == null
                || normalizedSearch.isEmpty() || normalizedCandidate.isEmpty()) {
            return 0;
        }
        // Candidatos curtos (menos de 3 caracteres) só casam por igualdade exata.
        if (normalizedCandidate.length() < MIN_SUBSTRING_TOKEN_LEN
                && !normalizedSearch.equals(normalizedCandidate)) {
            return 0;
        }

        // Checked before any equality, so a game titled with the searched broadcaster in
        // parentheses scores 0 even where a later rule would match.
        if (isBroadcasterOnlyInParentheses(originalSearch, originalCandidate)) {
            return 0;
        }

        if (originalSearch != null && originalCandidate != null
                && originalSearch.trim().equalsIgnoreCase(originalCandidate.trim())) {
            return 100;
        }

        if (normalizedSearch.equals(normalizedCandidate)) {
            return 100;
        }

        // Brand aliases let "SporTV 2" (normalized "sportv 2") match "Sport TV 2" at 98, because
        // both key to "sportv2", while the channel number keeps "ESPN 2" apart from "ESPN 3".
        if (aliasesMatch(normalizedSearch, normalizedCandidate, originalSearch, originalCandidate)) {
            return 98;
        }

        if (compactAliasKey(normalizedSearch, originalSearch)
                .equals(compactAliasKey(normalizedCandidate, originalCandidate))) {
            return 98;
        }

        // For a channel-style search, a candidate that begins with the whole search followed by
        // more words, such as "globo" against "globo sp", scores 98 unless it is a game title.
        if (isLinearBroadcasterSearch(originalSearch)
                && (normalizedCandidate.startsWith(normalizedSearch + " ")
                || normalizedCandidate.equals(normalizedSearch))
                && !isGameEventStreamTitle(originalCandidate)) {
            return 98;
        }

        // Single-word searches of up to four characters, such as "sbt", are scored only here and
        // never reach the later rules: an equal token gives 100, a token prefix 88 and any other
        // substring 85, each lowered for game titles.
        if (!normalizedSearch.contains(" ") && normalizedSearch.length() <= 4) {
            String[] tokens = normalizedCandidate.split("\\s+");
            for (String token : tokens) {
                if (token == null || token.isEmpty()) {
                    continue;
                }
                if (token.equals(normalizedSearch)) {
                    return isGameEventStreamTitle(originalCandidate) ? 70 : 100;
                }
                if (token.length() >= MIN_SUBSTRING_TOKEN_LEN && token.startsWith(normalizedSearch)) {
                    return isGameEventStreamTitle(originalCandidate) ? 60 : 88;
                }
            }
            // For example, "sbt" inside "tvsbtrio" is neither an equal token nor a token prefix,
            // so it lands here at 85.
            if (normalizedCandidate.contains(normalizedSearch)) {
                return isGameEventStreamTitle(originalCandidate) ? 55 : 85;
            }
            return 0;
        }

        // With spaces removed, "fox sports" matches "foxsports 2" by prefix at 98.
        String searchNoSpace = normalizedSearch.replace(" ", "");
        String candidateNoSpace = normalizedCandidate.replace(" ", "");
        if (!searchNoSpace.isEmpty()
                && (candidateNoSpace.equals(searchNoSpace) || candidateNoSpace.startsWith(searchNoSpace))
                && !isGameEventStreamTitle(originalCandidate)) {
            return 98;
        }
        
        int score = 0;
        // Whole-token containment scores at least 85, rising with the length ratio; "clubes" in
        // "premiere clubes" gives max(85, 600 / 15 = 40) = 85.
        if (isValidSubstringMatch(normalizedSearch, normalizedCandidate)) {
            int lenMin = Math.min(normalizedSearch.length(), normalizedCandidate.length());
            int lenMax = Math.max(normalizedSearch.length(), normalizedCandidate.length());
            score = Math.max(85, (lenMin * 100) / Math.max(lenMax, 1));
        } else {
            // Word overlap is tried first, and character overlap is used only when word overlap
            // returns 0.
            score = calculateWordScore(normalizedSearch, normalizedCandidate);
            if (score == 0) {
                score = calculateCharSimilarity(normalizedSearch, normalizedCandidate);
            }
        }

        // A game title found through a channel search is held at 55, the value of
        // EXTERNAL_OPEN_FALLBACK_SCORE and below EXTERNAL_OPEN_MIN_SCORE.
        if (isGameEventStreamTitle(originalCandidate) && isLinearBroadcasterSearch(originalSearch)) {
            score = Math.min(score, 55);
        }

        if (candidateGroup != null) {
            String g = candidateGroup.toLowerCase(Locale.ROOT);
            // Daily-games groups are capped at 50. Any group containing "esport", which also
            // covers "Esportes", gets a 3-point bonus for channel searches, clamped at 100.
            if (g.contains("jogos do dia") || g.contains("jogo do dia")) {
                score = Math.min(score, 50);
            } else if (g.contains("esport") && isLinearBroadcasterSearch(originalSearch)) {
                score = Math.min(100, score + 3);
            }
        }

        return score;
    }

    /**
     * Counts search words found among the candidate words: an equal word counts 1.0, and
     * containment between words of 3+ letters counts 0.7. Each search word counts at most once,
     * and the total is divided by the larger word count. "sports fox" against "fox sports" matches
     * both words fully and returns 95. "fox sports" against "fox sports 2" gives 2 of 3, which is
     * 66. Any result below 60 returns 0, so the caller falls back to character similarity.
     */
    private static int calculateWordScore(String normalizedSearch, String normalizedCandidate) {
        String[] searchWords = normalizedSearch.split("\\s+");
        String[] candidateWords = normalizedCandidate.split("\\s+");
        double matchedWords = 0.0;
        int totalWords = Math.max(searchWords.length, candidateWords.length);

        for (String sw : searchWords) {
            if (sw.length() < 2) {
                continue;
            }
            for (String cw : candidateWords) {
                if (cw.length() < 2) {
                    continue;
                }
                if (sw.equals(cw)) {
                    matchedWords += 1.0;
                    break;
                }
                // Words shorter than 3 letters count only when equal.
                if (sw.length() >= 3 && cw.length() >= 3 && (sw.contains(cw) || cw.contains(sw))) {
                    matchedWords += 0.7;
                    break;
                }
            }
        }

        if (totalWords == 0) {
            return 0;
        }
        int baseScore = (int) (100.0 * matchedWords / totalWords);

        if (matchedWords >= searchWords.length && matchedWords >= candidateWords.length) {
            return 95;
        }
        if (baseScore >= 60) {
            return baseScore;
        }
        return 0;
    }

    private static boolean aliasesMatch(String normalizedSearch, String normalizedCandidate,
            String originalSearch, String originalCandidate) {
        String searchKey = buildAliasKey(normalizedSearch, originalSearch);
        String candidateKey = buildAliasKey(normalizedCandidate, originalCandidate);
        // Empty keys are never treated as aliases of each other.
        if (searchKey.isEmpty() || candidateKey.isEmpty()) {
            return false;
        }
        return searchKey.equals(candidateKey);
    }

    private static String compactAliasKey(String normalized, String original) {
        return buildAliasKey(normalized, original).replace(" ", "");
    }

    /**
     * Containment in either direction is accepted only when the shorter string has 3+ characters
     * and begins a token of the longer one. So "sport" is accepted in "sportv", but "ort" is
     * rejected.
     */
    private static boolean isValidSubstringMatch(String normalizedSearch, String normalizedCandidate) {
        if (normalizedSearch.equals(normalizedCandidate)) {
            return true;
        }
        if (normalizedSearch.contains(normalizedCandidate)) {
            return normalizedCandidate.length() >= MIN_SUBSTRING_TOKEN_LEN
                    && isWholeToken(normalizedSearch, normalizedCandidate);
        }
        if (normalizedCandidate.contains(normalizedSearch)) {
            return normalizedSearch.length() >= MIN_SUBSTRING_TOKEN_LEN
                    && isWholeToken(normalizedCandidate, normalizedSearch);
        }
        return false;
    }

    private static boolean isWholeToken(String haystack, String needle) {
        if (haystack == null || needle == null || needle.isEmpty()) {
            return false;
        }
        if (haystack.equals(needle)) {
            return true;
        }
        for (String token : haystack.split("\\s+")) {
            // A token prefix counts as a whole token, so "band" is accepted inside "bandsports".
            if (token.equals(needle) || token.startsWith(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each search token of 2+ characters must appear somewhere in the normalized title as a
     * substring. One-character tokens such as "2" are ignored, so "ESPN 2" passes against "ESPN
     * 4".
     */
    public static boolean allSearchTokensInTitle(String searchTerm, String candidateTitle) {
        if (searchTerm == null || candidateTitle == null) {
            return false;
        }
        String normSearch = normalizeChannelName(searchTerm);
        String normTitle = normalizeChannelName(candidateTitle);
        if (normSearch.isEmpty() || normTitle.isEmpty()) {
            return false;
        }
        for (String token : normSearch.split("\\s+")) {
            if (token.length() >= 2 && !normTitle.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds Disney, SporTV and ESPN variants into the brand plus a channel number, and YouTube
     * names into "youtube". Brands are tried in that order, so a name mentioning two brands takes
     * the first. Any other name keys to its normalized text without spaces.
     */
    private static String buildAliasKey(String normalized, String original) {
        if (normalized == null) {
            normalized = "";
        }
        String lowerOriginal = original != null ? original.toLowerCase(Locale.ROOT) : "";

        if (normalized.contains("disney") || lowerOriginal.contains("disney")) {
            return "disney" + extractBroadcasterNumber(normalized, lowerOriginal);
        }
        if (normalized.contains("sportv") || normalized.contains("sport tv")
                || normalized.equals("spor") || lowerOriginal.contains("sportv") || lowerOriginal.contains("sport tv")) {
            return "sportv" + extractBroadcasterNumber(normalized, lowerOriginal);
        }
        if (normalized.contains("espn") || lowerOriginal.contains("espn")) {
            return "espn" + extractBroadcasterNumber(normalized, lowerOriginal);
        }
        if (normalized.contains("youtube") || lowerOriginal.contains("youtube")) {
            return "youtube";
        }

        return normalized.replace(" ", "");
    }

    private static String extractBroadcasterNumber(String normalized, String originalLower) {
        // Takes the first number after a brand name that is not a "4k"-style quality tag,
        // checking the original text before the normalized one. Otherwise it uses the last
        // standalone number in the normalized text, or an empty string if there is none.
        Pattern channelPattern = Pattern.compile(
                "(?:espn|sportv|sport tv|disney)[^0-9]*(\\d+)(?!\\d|k\\b)",
                Pattern.CASE_INSENSITIVE);
        // Example: for "ESPN 4K" the text is "espn 4k espn", and the "4" is followed by "k", so
        // nothing matches. The normalized "espn" has no number either, so the key is plain "espn".
        Matcher m = channelPattern.matcher(originalLower + " " + normalized);
        if (m.find()) {
            return m.group(1);
        }
        Matcher lastNum = Pattern.compile("\\b(\\d+)\\b").matcher(normalized);
        String last = "";
        while (lastNum.find()) {
            last = lastNum.group(1);
        }
        return last;
    }

    /**
     * Counts search characters, repeats and spaces included, that occur anywhere in the candidate,
     * ignoring order, and divides by the longer length. "abc" against "cab" scores 100, and "abc"
     * against "abxy" scores 2 * 100 / 4 = 50.
     */
    private static int calculateCharSimilarity(String search, String candidate) {
        if (search.isEmpty() || candidate.isEmpty()) {
            return 0;
        }
        int maxLen = Math.max(search.length(), candidate.length());
        int matches = 0;
        for (char c : search.toCharArray()) {
            if (candidate.indexOf(c) >= 0) {
                matches++;
            }
        }
        return (matches * 100) / maxLen;
    }
}
