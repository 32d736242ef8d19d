package com.dalnero.fusion.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Utilitário centralizado para canonicalizar chaves de categoria no formato
 * "categoryId|CategoryName" (ex: "1245|Netflix").
 */
public final class CategoryGroupParser {

    private CategoryGroupParser() {}

    /**
     * Resultado do parse de uma chave canônica.
     */
    public static final class Parsed {
        public final String raw;
        public final String id;
        public final String name;

        Parsed(String raw, String id, String name) {
            this.raw = raw;
            this.id = id;
            this.name = name;
        }

        /** Verdadeiro se a chave contém um ID numérico parseável. */
        public boolean hasNumericId() {
            return !id.isEmpty();
        }
    }

    /**
     * Parseia uma chave de categoria no formato "id|name".
     * Suporta nomes com pipe (ex: "123|Marvel | Ultimate").
     */
    @NonNull
    public static Parsed parse(@Nullable String group) {
        // Null or blank input gives empty raw, id and name.
        if (group == null) return new Parsed("", "", "");
        String trimmed = group.trim();
        if (trimmed.isEmpty()) return new Parsed("", "", "");

        int first = trimmed.indexOf('|');
        // No pipe, or a pipe at index 0, means there is no id, and the whole trimmed text is the
        // name.
        if (first <= 0) {
            return new Parsed(trimmed, "", trimmed);
        }

        String id = trimmed.substring(0, first).trim();
        // A trailing pipe leaves the name empty, so "12|" gives the name "12".
        String name = first < trimmed.length() - 1
                ? trimmed.substring(first + 1).trim()
                : "";

        // Only all-digit ids are kept. "ab|X" keeps the whole string "ab|X" as the name, with an
        // empty id.
        if (!id.isEmpty() && id.matches("\\d+")) {
            if (name.isEmpty()) name = id;
            return new Parsed(trimmed, id, name);
        }

        return new Parsed(trimmed, "", trimmed);
    }

    /** Retorna apenas o nome de exibição (parte após o primeiro pipe). */
    @NonNull
    public static String displayName(@Nullable String categoryGroup) {
        return parse(categoryGroup).name;
    }

    /** Retorna apenas o ID numérico (parte antes do primeiro pipe), ou "" se inválido. */
    @NonNull
    public static String categoryId(@Nullable String categoryGroup) {
        return parse(categoryGroup).id;
    }

    /** Monta chave canônica aceitando nomes com pipe. */
    @NonNull
    public static String toCanonical(@Nullable String id, @Nullable String name) {
        String safeId = id != null ? id.trim() : "";
        String safeName = name != null ? name.trim() : "";

        // If only one part is present, it is returned without a pipe.
        if (safeId.isEmpty()) return safeName;
        if (safeName.isEmpty()) return safeId;
        return safeId + "|" + safeName;
    }
}
