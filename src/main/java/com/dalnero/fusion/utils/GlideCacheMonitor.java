/*
 * Provides static helpers that size Glide's default disk cache folder under the app cache dir.
 * When the folder reaches 90% of a caller-given limit, they call MemoryMonitor.clearMemorySafely
 * with force. Results come back as plain values, a boolean for whether the clear ran and a byte
 * count for the size, with failures turned into false or 0.
 */
package com.dalnero.fusion.utils;

import android.content.Context;

import java.io.File;

/**
 * Utilitário para monitorar e limpar cache do Glide preventivamente
 */
public class GlideCacheMonitor {
    private static final String TAG = "GlideCacheMonitor";
    
    /**
     * Fractions of maxDiskCacheSize; checkAndCleanDiskCache compares against the cleanup value
     * with >=.
     */
    private static final double DISK_CACHE_WARNING_THRESHOLD = 0.80; 
    private static final double DISK_CACHE_CLEANUP_THRESHOLD = 0.90; 
    
    /**
     * Verifica e limpa o cache se necessário
     */
    public static boolean checkAndCleanDiskCache(Context context, long maxDiskCacheSize) {
        try {
            // image_manager_disk_cache is the folder name Glide uses by default for its internal
            // disk cache.
            File diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
            
            if (!diskCacheDir.exists() || !diskCacheDir.isDirectory()) {
                return false;
            }
            
            long currentSize = getDirectorySize(diskCacheDir);
            // Example: 225 MB of a 250 MB limit is 0.90, which triggers. A maxDiskCacheSize of 0
            // gives Infinity, or NaN for an empty folder, so then only a non-empty folder
            // triggers.
            double usagePercentage = (double) currentSize / maxDiskCacheSize;
            
            if (usagePercentage >= DISK_CACHE_CLEANUP_THRESHOLD) {
                com.dalnero.fusion.utils.MemoryMonitor.clearMemorySafely(context, true);
                
                return true;
            }
            
            return false;
        } catch (Exception e) {
            // Any exception, including one from a null context, yields false.
            return false;
        }
    }
    
    /**
     * Calcula o tamanho total de um diretório recursivamente
     */
    private static long getDirectorySize(File directory) {
        long size = 0;
        // A missing path or a plain file counts as 0, and getDiskCacheSize relies on this when the
        // folder doesn't exist.
        if (directory.exists() && directory.isDirectory()) {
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
    
    /**
     * Obtém tamanho atual do cache de disco
     */
    public static long getDiskCacheSize(Context context) {
        try {
            File diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
            return getDirectorySize(diskCacheDir);
        } catch (Exception e) {
            return 0;
        }
    }
}
