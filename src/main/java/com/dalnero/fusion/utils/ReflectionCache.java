/*
 * Lazily computes screen configuration values (large screen, tablet, width and height in dp,
 * density) and any keyed values, held in one process-wide instance from getInstance. Each screen
 * getter uses double-checked locking on a volatile boxed field: null means not computed yet, the
 * first caller computes under the instance lock, and later callers read the field without locking.
 * A failure stores a fallback (false, 0 or 1.0), so nothing is retried until clearCache resets
 * every field and the map. Values come from the first Context passed and stay fixed through
 * configuration changes until clearCache.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache thread-safe para valores computados e informações de configuração da tela
 */
public class ReflectionCache {
    
    private static final String TAG = "ReflectionCache";
    /**
     * Created on the first getInstance call; the static synchronized method makes sure only one
     * instance is made.
     */
    private static ReflectionCache instance;
    
    // Cache thread-safe
    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    
    // Campos específicos de configuração da tela
    private volatile Boolean isLargeScreen;
    /**
     * Boxed so that null can mean "not computed"; volatile so a value written under the lock is
     * seen by the unlocked first check in other threads.
     */
    private volatile Boolean isTablet;
    private volatile Integer screenWidthDp;
    private volatile Integer screenHeightDp;
    private volatile Float screenDensity;
    
    
    /**
     * Private, so getInstance is the only way to obtain the cache.
     */
    private ReflectionCache() {
        Log.d(TAG, "✅ ReflectionCache inicializado");
    }
    
    /**
     * Obtém instância singleton do cache
     */
    public static synchronized ReflectionCache getInstance() {
        if (instance == null) {
            instance = new ReflectionCache();
        }
        return instance;
    }
    
    /**
     * Verifica se a tela é grande com cache
     */
    public boolean isLargeScreen(Context context) {
        // The first check runs without the lock, so later calls cost only a volatile read.
        if (isLargeScreen == null) {
            synchronized (this) {
                // The second check under the lock keeps two racing threads from both computing the
                // value.
                if (isLargeScreen == null) {
                    long startTime = System.currentTimeMillis();
                    try {
                        Configuration config = context.getResources().getConfiguration();
                        // Masks out the size bits; LARGE (3) and XLARGE (4) give true, while
                        // NORMAL (2) gives false.
                        isLargeScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                        long time = System.currentTimeMillis() - startTime;
                        Log.d(TAG, "isLargeScreen computed in " + time + "ms: " + isLargeScreen);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao verificar isLargeScreen", e);
                        // The fallback is cached, so a failed read is not retried until
                        // clearCache.
                        isLargeScreen = false;
                    }
                }
            }
        }
        // Unboxes the cached value; it is non-null here because both branches above assign it.
        return isLargeScreen;
    }
    
    /**
     * Verifica se é tablet com cache
     */
    public boolean isTablet(Context context) {
        if (isTablet == null) {
            synchronized (this) {
                if (isTablet == null) {
                    try {
                        Configuration config = context.getResources().getConfiguration();
                        // Threshold of 600 dp: a smallest width of 720 dp counts as a tablet even
                        // when the layout size is NORMAL.
                        boolean smallestWidthTablet = config.smallestScreenWidthDp >= 600;
                        // Calls isLargeScreen while already holding this lock; Java monitors are
                        // reentrant, so this does not block, and it also fills the isLargeScreen
                        // cache.
                        boolean isLargeScreenDevice = isLargeScreen(context);
                        isTablet = smallestWidthTablet || isLargeScreenDevice;
                        Log.d(TAG, "isTablet computed: " + isTablet);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao verificar isTablet", e);
                        isTablet = false;
                    }
                }
            }
        }
        return isTablet;
    }
    
    /**
     * Obtém largura da tela com cache
     */
    public int getScreenWidthDp(Context context) {
        if (screenWidthDp == null) {
            synchronized (this) {
                if (screenWidthDp == null) {
                    try {
                        Configuration config = context.getResources().getConfiguration();
                        // Width for the orientation at the first call; after a rotation the old
                        // value stays until clearCache.
                        screenWidthDp = config.screenWidthDp;
                        Log.d(TAG, "screenWidthDp computed: " + screenWidthDp);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao obter screenWidthDp", e);
                        screenWidthDp = 0;
                    }
                }
            }
        }
        return screenWidthDp;
    }
    
    /**
     * Obtém altura da tela com cache
     */
    public int getScreenHeightDp(Context context) {
        if (screenHeightDp == null) {
            synchronized (this) {
                if (screenHeightDp == null) {
                    try {
                        Configuration config = context.getResources().getConfiguration();
                        // Height for the orientation at the first call, fixed until clearCache
                        // just like the width.
                        screenHeightDp = config.screenHeightDp;
                        Log.d(TAG, "screenHeightDp computed: " + screenHeightDp);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao obter screenHeightDp", e);
                        screenHeightDp = 0;
                    }
                }
            }
        }
        return screenHeightDp;
    }
    
    /**
     * Obtém densidade da tela com cache
     */
    public float getScreenDensity(Context context) {
        if (screenDensity == null) {
            synchronized (this) {
                if (screenDensity == null) {
                    try {
                        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // Dp-to-pixel factor: at a density of 2.0, 100 dp is drawn as 200 px.
                        screenDensity = metrics.density;
                        Log.d(TAG, "screenDensity computed: " + screenDensity);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao obter screenDensity", e);
                        // The fallback of 1.0 treats one dp as one pixel.
                        screenDensity = 1.0f;
                    }
                }
            }
        }
        return screenDensity;
    }
    
    /**
     * Método genérico para cache de qualquer valor
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrCompute(String key, ComputeFunction<T> function) {
        // No lock here: two threads that miss on the same key can both run the function, and the
        // last put wins.
        Object cached = cache.get(key);
        if (cached != null) {
            // Unchecked cast; if callers use one key for different types, the ClassCastException
            // appears at the caller's assignment.
            return (T) cached;
        }
        
        try {
            // A null result makes ConcurrentHashMap.put throw NullPointerException, which the
            // catch below turns into a logged null return with nothing cached, so the next call
            // computes again.
            T result = function.compute();
            cache.put(key, result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao computar valor para key: " + key, e);
            return null;
        }
    }
    
    /**
     * Interface para função de computação
     */
    public interface ComputeFunction<T> {
        /**
         * May throw checked exceptions; getOrCompute catches them and returns null.
         */
        T compute() throws Exception;
    }
    
    /**
     * Limpa o cache
     */
    public void clearCache() {
        // The map and the fields are reset one by one without the lock, so a concurrent reader can
        // see some values cleared before others.
        cache.clear();
        isLargeScreen = null;
        isTablet = null;
        screenWidthDp = null;
        screenHeightDp = null;
        screenDensity = null;
        Log.d(TAG, "Cache limpo");
    }
    
    /**
     * Obtém estatísticas do cache
     */
    public String getStats() {
        // Reports only whether each value is cached, not the values themselves.
        StringBuilder stats = new StringBuilder();
        stats.append("ReflectionCache Stats:\n");
        stats.append("  Cache size: ").append(cache.size()).append("\n");
        stats.append("  isLargeScreen: ").append(isLargeScreen != null ? "cached" : "not cached").append("\n");
        stats.append("  isTablet: ").append(isTablet != null ? "cached" : "not cached").append("\n");
        stats.append("  screenWidthDp: ").append(screenWidthDp != null ? "cached" : "not cached").append("\n");
        stats.append("  screenHeightDp: ").append(screenHeightDp != null ? "cached" : "not cached").append("\n");
        stats.append("  screenDensity: ").append(screenDensity != null ? "cached" : "not cached").append("\n");
        return stats.toString();
    }
}
