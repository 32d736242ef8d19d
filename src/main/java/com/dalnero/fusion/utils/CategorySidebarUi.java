/*
 * Cleans a raw category label for display in two passes. The first pass strips leading punctuation
 * and whitespace. The second turns each run of separator characters inside the text into a single
 * space.
 */
package com.dalnero.fusion.utils;

/** Display helpers for TV category sidebar labels. */
public final class CategorySidebarUi {

    private CategorySidebarUi() {
    }

    /**
     * Remove artefatos de prefixo (":", "/", etc.) e separadores verticais entre tokens.
     */
    public static String sanitizeLabelForDisplay(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        while (!s.isEmpty()) {
            char c = s.charAt(0);
            // Leading hyphens and middle dots are removed here, but the second pass keeps them
            // inside the label.
            if (c == ':' || c == '/' || c == '|' || c == '-' || c == '·' || c == '\\') {
                s = s.substring(1).trim();
            } else if (Character.isWhitespace(c)) {
                s = s.substring(1).trim();
            } else {
                break;
            }
        }
        // "Filme | Conspiração" -> "Filme Conspiração"
        StringBuilder out = new StringBuilder(Math.max(s.length(), 16));
        boolean lastWasSep = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '|' || c == '/' || c == ':' || c == '\\') {
                // A separator at the start adds no space, and consecutive separators add only one.
                if (!lastWasSep && out.length() > 0) {
                    out.append(' ');
                }
                lastWasSep = true;
            } else {
                out.append(c);
                lastWasSep = false;
            }
        }
        String cleaned = out.toString().trim().replaceAll(" +", " ");
        // If nothing but separators was left, the trimmed raw text is returned instead of an empty
        // label, so "/" stays "/".
        return cleaned.isEmpty() ? raw.trim() : cleaned;
    }
}
