/*
 * Keeps a singleton that measures Glide's on-disk photo cache and the free space on the app cache
 * partition. When either passes its limit, it asks MemoryMonitor to clear memory. Checks run one
 * at a time on a private single-thread executor, so checkAndCleanCacheIfNeeded returns at once and
 * does its file walk off the caller's thread. The public clear methods call the same MemoryMonitor
 * routine with force set. destroy shuts the executor down and detaches the singleton.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gerenciador de cache do Glide
 */
public class GlideCacheManager {
    private static final String TAG = "GlideCacheManager";
    private static GlideCacheManager instance;
    /**
     * Application context only, so the singleton doesn't hold on to an Activity.
     */
    private Context context;
    
    /**
     * All byte counts: 250 MB is 262,144,000 bytes, and 85% of it is 222,822,400 bytes (about
     * 212.5 MB). Free space under 52,428,800 bytes (50 MB) also triggers a clear.
     */
    private static final long MAX_DISK_CACHE_SIZE = 250 * 1024 * 1024; 
    private static final long CLEANUP_THRESHOLD = (long)(MAX_DISK_CACHE_SIZE * 0.85);
    private static final long MIN_FREE_SPACE = 50 * 1024 * 1024;
    
    /**
     * A single worker thread, so queued checks run in call order and never overlap.
     */
    private ExecutorService executorService;
    
    private GlideCacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.executorService = Executors.newSingleThreadExecutor();
    }
    
    /**
     * The first caller's context is kept; after destroy, the next call builds a fresh instance.
     */
    public static synchronized GlideCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlideCacheManager(context);
        }
        return instance;
    }
    
    public void checkAndCleanCacheIfNeeded() {
        executorService.execute(() -> {
            try {
                long cacheSize = getDiskCacheSize();
                
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Tamanho atual do cache: " + (cacheSize / 1024 / 1024) + "MB");
                }
                
                // Example: a 230 MB cache exceeds the 212.5 MB threshold and triggers; 200 MB
                // doesn't.
                if (cacheSize > CLEANUP_THRESHOLD) {
                    Log.w(TAG, "Cache próximo do limite (" + (cacheSize / 1024 / 1024) + "MB). Limpando apenas memória...");
                    clearGlideMemorySafely(true);
                }
                
                // Checked separately from the size branch, so one run can clear twice. A failure
                // in getAvailableDiskSpace returns 0, which counts as low space.
                long freeSpace = getAvailableDiskSpace();
                if (freeSpace < MIN_FREE_SPACE) {
                    Log.w(TAG, "Pouco espaço livre no disco (" + (freeSpace / 1024 / 1024) + "MB). Limpando apenas memória...");
                    clearGlideMemorySafely(true);
                }
                
            } catch (Exception e) {
                // The result of the check isn't reported back to the caller; errors only reach the
                // log.
                Log.e(TAG, "Erro ao verificar cache", e);
            }
        });
    }
    
    /**
     * Usa apenas cálculo do diretório do cache
     */
    private long getDiskCacheSize() {
        try {
            // Glide's default photo cache directory; if it is null or absent, the size is 0 rather
            // than an error.
            File cacheDir = com.bumptech.glide.Glide.getPhotoCacheDir(context);
            if (cacheDir != null && cacheDir.exists()) {
                return getDirectorySize(cacheDir);
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao obter tamanho do cache", e);
            return 0;
        }
    }
    
    /**
     * Sums file lengths recursively; when listFiles returns null, as on an I/O error, that
     * directory adds nothing.
     */
    private long getDirectorySize(File directory) {
        long size = 0;
        if (directory != null && directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else if (file.isDirectory()) {
                        size += getDirectorySize(file);
                    }
                }
            }
        }
        return size;
    }
    
    private long getAvailableDiskSpace() {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                // Free bytes on the partition that holds the app cache directory, not space inside
                // Glide's cache.
                return cacheDir.getFreeSpace();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao obter espaço livre", e);
        }
        return 0;
    }
    
    /**
     * Limpa apenas o cache em memória, preservando o cache de disco
     */
    private void clearOldCache() {
        try {
            clearGlideMemorySafely(true);
            
            Log.d(TAG, "Limpeza automática de cache concluída (apenas memória, disco preservado)");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar cache", e);
        }
    }
    
    /**
     * Limpa o cache em memória do Glide, preservando o cache de disco
     */
    public void clearAllCache() {
        // Makes the same call as clearMemoryCache and differs only in the log message.
        try {
            clearGlideMemorySafely(true);
            Log.d(TAG, "Cache de memória limpo (cache de disco preservado)");
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar todo o cache", e);
        }
    }
    
    /**
     * Limpa apenas o cache em memória
     */
    public void clearMemoryCache() {
        try {
            clearGlideMemorySafely(true);
            Log.d(TAG, "Cache em memória limpo");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar cache em memória", e);
        }
    }
    
    /**
     * Limpa a memória do Glide via MemoryMonitor, ignorando erros
     */
    private void clearGlideMemorySafely(boolean force) {
        try {
            // Exceptions from MemoryMonitor are swallowed here without logging, so the callers'
            // catch blocks and error logs don't see them.
            com.dalnero.fusion.utils.MemoryMonitor.clearMemorySafely(context, force);
        } catch (Exception e) {
        }
    }
    
    /**
     * Obtém informações sobre o cache atual
     */
    public String getCacheInfo() {
        try {
            long cacheSize = getDiskCacheSize();
            long freeSpace = getAvailableDiskSpace();
            
            // Example: a 100 MB cache with 2048 MB free gives "Cache Disk: 100MB / 250MB | Espaço
            // Livre: 2048MB"; each value is truncated to whole MB.
            return String.format(
                "Cache Disk: %dMB / %dMB | Espaço Livre: %dMB",
                cacheSize / 1024 / 1024,
                MAX_DISK_CACHE_SIZE / 1024 / 1024,
                freeSpace / 1024 / 1024
            );
        } catch (Exception e) {
            return "Erro ao obter info do cache: " + e.getMessage();
        }
    }
    
    /**
     * Libera recursos
     */
    public void destroy() {
        // A second call skips shutdown because isShutdown is already true.
        if (executorService != null && !executorService.isShutdown()) {
            // After shutdown this instance rejects further checks, so it also stops being the
            // singleton below and getInstance builds a new one.
            executorService.shutdown();
        }
        // Locks the same class object as the static synchronized getInstance, so detaching can't
        // interleave with creating an instance; the identity check leaves a newer instance
        // untouched.
        synchronized (GlideCacheManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
