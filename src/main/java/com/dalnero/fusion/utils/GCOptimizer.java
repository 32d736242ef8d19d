/*
 * Provides a singleton set of allocation helpers: small pools of StringBuilder and 8 KB ByteBuffer
 * objects, one builder and one buffer per thread, and a bounded cache of formatted titles. The
 * format and concat methods reuse the calling thread's builder and return a new String each time.
 * Pooled objects follow an acquire/release pairing. The thread-local buffer is handed out directly
 * and is reset by the next call on the same thread.
 */
package com.dalnero.fusion.utils;

import android.util.Log;

import androidx.core.util.Pools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GCOptimizer {
    private static final String TAG = "GCOptimizer";
    
    /**
     * Checked before each insert; once reached, new titles are still formatted but not stored
     * until the cache is cleared.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    
    private static GCOptimizer instance;
    
    /**
     * SimplePool keeps at most 10 builders and 5 buffers. Releasing into a full pool drops the
     * object, and acquiring from an empty one returns null, which the acquire methods handle.
     */
    private final Pools.SimplePool<StringBuilder> stringBuilderPool;
    private final Pools.SimplePool<ByteBuffer> byteBufferPool;
    
    /**
     * Built through SupplierThreadLocal, so each thread gets its own 256-char builder or 8192-byte
     * heap buffer on its first get.
     */
    private final ThreadLocal<StringBuilder> threadLocalStringBuilder;
    private final ThreadLocal<ByteBuffer> threadLocalByteBuffer;
    
    /**
     * Concurrent map shared by all threads, while the builders that fill it are per-thread.
     */
    private final Map<String, String> formattedStringCache;
    
    private GCOptimizer() {
        stringBuilderPool = new Pools.SimplePool<>(10);
        byteBufferPool = new Pools.SimplePool<>(5);
        
        threadLocalStringBuilder = new SupplierThreadLocal(() -> new StringBuilder(256));
        threadLocalByteBuffer = new SupplierThreadLocal(() -> ByteBuffer.allocate(8192));
        
        formattedStringCache = new ConcurrentHashMap<>(MAX_CACHE_SIZE);
        
        Log.d(TAG, "✅ GCOptimizer inicializado");
    }
    
    public static synchronized GCOptimizer getInstance() {
        // Synchronized so two threads can't each build an instance on first use.
        if (instance == null) {
            instance = new GCOptimizer();
        }
        return instance;
    }
    
    public <T> List<T> createOptimizedList(int expectedSize) {
        return new ArrayList<>(expectedSize);
    }
    
    public <K, V> Map<K, V> createOptimizedMap(int expectedSize) {
        // Sized for HashMap's default 0.75 load factor: expectedSize 12 gives 12 / 0.75 = 16, so
        // 12 entries fit without a resize.
        int capacity = (int) Math.ceil(expectedSize / 0.75);
        return new HashMap<>(capacity);
    }
    
    /**
     * Usa cache e StringBuilder reutilizável
     */
    public String formatTitle(String title, String year) {
        // A null title gives an empty string; a null or empty year returns the title unchanged and
        // bypasses the cache.
        if (title == null) return "";
        
        if (year != null && !year.isEmpty()) {
            // Example: title "Matrix" and year "1999" give key "Matrix|1999" and result "Matrix
            // (1999)".
            String cacheKey = title + "|" + year;
            String cached = formattedStringCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            
            StringBuilder sb = threadLocalStringBuilder.get();
            sb.setLength(0); // Reutiliza StringBuilder
            sb.append(title).append(" (").append(year).append(")");
            // toString copies the characters, so later resets of the thread's builder don't alter
            // strings already returned or cached.
            String result = sb.toString();
            
            if (formattedStringCache.size() < MAX_CACHE_SIZE) {
                formattedStringCache.put(cacheKey, result);
            }
            
            return result;
        }
        
        return title;
    }
    
    public String formatCategory(String category, int count) {
        if (category == null) return "";
        
        StringBuilder sb = threadLocalStringBuilder.get();
        sb.setLength(0);
        // Not cached; for example, ("Drama", 3) gives "Drama (3 itens)".
        sb.append(category).append(" (").append(count).append(" itens)");
        return sb.toString();
    }
    
    public String concat(String... strings) {
        if (strings == null || strings.length == 0) return "";
        // A single argument is returned as is, even null; with more arguments, null entries are
        // skipped, so ("a", null, "b") gives "ab".
        if (strings.length == 1) return strings[0];
        
        StringBuilder sb = threadLocalStringBuilder.get();
        sb.setLength(0);
        
        for (String str : strings) {
            if (str != null) {
                sb.append(str);
            }
        }
        
        return sb.toString();
    }
    
    public StringBuilder acquireStringBuilder() {
        // Falls back to a new builder when the pool is empty; a builder that is never released is
        // left to the garbage collector.
        StringBuilder sb = stringBuilderPool.acquire();
        if (sb == null) {
            sb = new StringBuilder(256);
        } else {
            sb.setLength(0);
        }
        return sb;
    }
    
    public void releaseStringBuilder(StringBuilder sb) {
        if (sb != null) {
            sb.setLength(0);
            // SimplePool throws if this exact instance is already pooled, so each builder is
            // released once per acquire.
            stringBuilderPool.release(sb);
        }
    }
    
    public ByteBuffer acquireByteBuffer() {
        ByteBuffer bb = byteBufferPool.acquire();
        if (bb == null) {
            bb = ByteBuffer.allocate(8192);
        } else {
            // clear resets position and limit for writing but leaves the old bytes in place.
            bb.clear();
        }
        return bb;
    }
    
    public void releaseByteBuffer(ByteBuffer bb) {
        if (bb != null) {
            bb.clear();
            byteBufferPool.release(bb);
        }
    }
    
    public ByteBuffer getThreadLocalByteBuffer() {
        ByteBuffer bb = threadLocalByteBuffer.get();
        // The same buffer comes back on every call from one thread, so a second call wipes the
        // first caller's position and limit.
        bb.clear();
        return bb;
    }
    
    public void clearFormattedStringCache() {
        formattedStringCache.clear();
        Log.d(TAG, "Cache de strings formatadas limpo");
    }
    
    public String getStats() {
        // The return value is built before the finally block runs, so releasing and resetting the
        // builder doesn't change it.
        StringBuilder sb = acquireStringBuilder();
        try {
            sb.append("GCOptimizer Stats:\n");
            sb.append("  Formatted String Cache: ").append(formattedStringCache.size()).append("/").append(MAX_CACHE_SIZE).append("\n");
            return sb.toString();
        } finally {
            releaseStringBuilder(sb);
        }
    }
    
    /**
     * Only the string cache is dropped; pooled and thread-local objects are kept.
     */
    public void trimMemory() {
        clearFormattedStringCache();
        
        Log.d(TAG, "Memória trimmed");
    }
}
