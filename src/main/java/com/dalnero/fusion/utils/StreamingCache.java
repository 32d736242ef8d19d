/*
 * Holds short-lived in-memory copies of content lists in two independent static maps, one for
 * recent items and one for catalog items. Each map is keyed by the lowercased mode and tipo pair.
 * Lists are copied both on write and on read, so callers never share the stored list object.
 * Entries older than five minutes count as absent and are dropped when read. Each map is trimmed
 * after an insert once it holds more than 100 entries.
 */
package com.dalnero.fusion.utils;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * StreamingCache
 * Cache de fluxos frequentes de streaming com TTL curto (5 minutos).
 */
public class StreamingCache {

    private static final long TTL_MS = 5 * 60 * 1000L; // 5 minutos
    private static final int MAX_ENTRIES = 100;

    private static class Entry {
        final List<ContentItem> items;
        final long ts;
        Entry(List<ContentItem> items, long ts) {
            this.items = items; this.ts = ts;
        }
    }

    // Caches em memória indexados por "modo|tipo"
    private static final Map<String, Entry> recent = new ConcurrentHashMap<>();
    private static final Map<String, Entry> catalog = new ConcurrentHashMap<>();

    public static void putRecent(String mode, String tipo, List<ContentItem> items) {
        String key = makeKey(mode, tipo);
        // Copying here keeps later changes to the caller's list out of the cache. A null items
        // list makes the ArrayList constructor throw NullPointerException.
        recent.put(key, new Entry(new ArrayList<>(items), System.currentTimeMillis()));
        trimMap(recent);
    }

    public static void putCatalog(String mode, String tipo, List<ContentItem> items) {
        String key = makeKey(mode, tipo);
        catalog.put(key, new Entry(new ArrayList<>(items), System.currentTimeMillis()));
        trimMap(catalog);
    }

    public static List<ContentItem> getRecent(String mode, String tipo) {
        String key = makeKey(mode, tipo);
        Entry e = recent.get(key);
        if (e == null) return new ArrayList<>();
        long now = System.currentTimeMillis();
        // Expiry is strict: an entry exactly 300000 ms old is still returned. At 300001 ms the
        // entry is removed and an empty list is returned, the same as a miss.
        if (now - e.ts > TTL_MS) {
            recent.remove(key);
            return new ArrayList<>();
        }
        return new ArrayList<>(e.items);
    }

    public static List<ContentItem> getCatalog(String mode, String tipo) {
        String key = makeKey(mode, tipo);
        Entry e = catalog.get(key);
        if (e == null) return new ArrayList<>();
        long now = System.currentTimeMillis();
        if (now - e.ts > TTL_MS) {
            catalog.remove(key);
            return new ArrayList<>();
        }
        return new ArrayList<>(e.items);
    }

    private static String makeKey(String mode, String tipo) {
        // Null parts become empty strings, so (null, "Filme") and ("", "filme") share the key
        // "|filme".
        String t = mode == null ? "" : mode.toLowerCase();
        String f = tipo == null ? "" : tipo.toLowerCase();
        return t + "|" + f;
    }

    private static void trimMap(Map<String, Entry> map) {
        if (map.size() <= MAX_ENTRIES) return;
        // Remover entradas expiradas primeiro
        long now = System.currentTimeMillis();
        // The loop runs over a snapshot, so removing entries does not disturb it.
        List<Map.Entry<String, Entry>> list = new ArrayList<>(map.entrySet());
        for (Map.Entry<String, Entry> e : list) {
            Entry v = e.getValue();
            if (v == null || now - v.ts > TTL_MS) {
                map.remove(e.getKey());
            }
        }
        if (map.size() <= MAX_ENTRIES) return;
        // Remove mais antigas até atingir o limite
        List<Map.Entry<String, Entry>> sorted = new ArrayList<>(map.entrySet());
        // Oldest timestamps sort first. With 103 live entries, the three oldest are removed.
        sorted.sort((a, b) -> Long.compare(a.getValue().ts, b.getValue().ts));
        int remove = map.size() - MAX_ENTRIES;
        for (int i = 0; i < sorted.size() && remove > 0; i++, remove--) {
            map.remove(sorted.get(i).getKey());
        }
    }

    public static void clearCache() {
        recent.clear();
        catalog.clear();
    }
}
