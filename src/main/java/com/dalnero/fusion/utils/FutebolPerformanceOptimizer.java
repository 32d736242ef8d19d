/*
 * Keeps a process-wide singleton that polls heap usage every 30 seconds and trims Glide's caches
 * every 60 seconds on the main looper. It starts on construction, and each Runnable re-posts
 * itself after it runs. When the heap check finds usage above 75% of the maximum heap, it tells
 * the registered callback about a warning, trims Glide at a moderate level, then reports the
 * optimization. The other public methods apply one-off Glide trims at other levels or read heap
 * figures, and stopOptimization removes both queued Runnables. The context is held weakly, and
 * each Glide step is skipped once it is gone.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Otimizador de Performance Específico para Futebol
 */
public class FutebolPerformanceOptimizer {
    private static final String TAG = "FutebolPerformanceOptimizer";
    
    /**
     * Both intervals are milliseconds for Handler.postDelayed: 60 s between cleanups and 30 s
     * between heap checks.
     */
    private static final long CLEANUP_INTERVAL = 60000; 
    private static final long MEMORY_CHECK_INTERVAL = 30000; 
    /**
     * Compared with strict greater-than, so exactly 75.0% does not trigger; isNearMemoryLimit uses
     * the same bound.
     */
    private static final double WARNING_MEMORY_PERCENT = 75.0;
    
    /**
     * Written only by the synchronized getInstance and not reset anywhere in this class, so
     * stopOptimization leaves the same instance in place with its timers off.
     */
    private static FutebolPerformanceOptimizer instance;
    /**
     * Holds the application context passed by getInstance; once the reference is cleared, the
     * Glide methods return without doing any work.
     */
    private final WeakReference<Context> contextRef;
    private final Handler mainHandler;
    
    /**
     * Epoch-millisecond time of the last heap check that finished without an exception.
     */
    private final AtomicLong lastMemoryCheck = new AtomicLong(0);
    /**
     * Epoch-millisecond time of the last periodic Glide trim that finished without an exception.
     */
    private final AtomicLong lastCleanup = new AtomicLong(0);
    
    private Runnable memoryCheckRunnable;
    private Runnable cleanupRunnable;
    /**
     * Set through setOptimizationCallback and read on the main thread by the timer; while it is
     * null, events are dropped.
     */
    private OptimizationCallback callback;
    
    public interface OptimizationCallback {
        void onMemoryWarning(long usedMemoryMB);
        void onMemoryOptimized();
        void onMemoryLimitExceeded(long usedMemoryMB);
    }
    
    /**
     * The first call fixes the context, and later calls ignore their argument. Because the
     * constructor posts the timers, the first call also starts the periodic work.
     */
    public static synchronized FutebolPerformanceOptimizer getInstance(Context context) {
        if (instance == null) {
            instance = new FutebolPerformanceOptimizer(context.getApplicationContext());
        }
        return instance;
    }
    
    private FutebolPerformanceOptimizer(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        // Runs last so both Runnables exist before they are posted; the Handler targets the main
        // looper whichever thread calls getInstance.
        initializeOptimization();
    }
    
    private void initializeOptimization() {
        Log.d(TAG, "Inicializando otimizador de performance");
        
        memoryCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkMemoryUsage();
                // Rescheduling after the check measures the 30 s from the end of one run.
                // checkMemoryUsage catches its own exceptions, so the chain keeps going.
                scheduleNextMemoryCheck();
            }
        };
        
        cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                performAutomaticCleanup();
                // Re-posted even when the context is gone, so the cleanup keeps ticking until
                // stopOptimization.
                scheduleNextCleanup();
            }
        };
        
        // The first runs happen one interval after construction, not immediately.
        scheduleNextMemoryCheck();
        scheduleNextCleanup();
    }
    
    public void checkMemoryUsage() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is allocated minus free, and it is measured against maxMemory, the heap
            // ceiling, not the currently allocated total.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            long maxMemory = runtime.maxMemory();
            // Integer division truncates to whole MB, so 384.9 MB used becomes 384.
            long usedMemoryMB = usedMemory / (1024 * 1024);
            long maxMemoryMB = maxMemory / (1024 * 1024);
            
            // Example: 385 MB used of 512 MB gives about 75.2%, which triggers; 384 of 512 gives
            // exactly 75.0, which does not.
            double memoryUsagePercent = (double) usedMemoryMB / maxMemoryMB * 100;
            
            if (memoryUsagePercent > WARNING_MEMORY_PERCENT) {
                // Both events carry the same usedMemoryMB; the figure isn't measured again after
                // the trim.
                notifyCallback("warning", usedMemoryMB);
                performMemoryOptimization();
                notifyCallback("optimized", usedMemoryMB);
            }
            
            // Skipped when an exception occurs above, so lastMemoryCheck keeps its previous value.
            lastMemoryCheck.set(System.currentTimeMillis());
        
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar memória: " + e.getMessage());
        }
    }
    
    private void performAutomaticCleanup() {
        Context context = contextRef.get();
        if (context == null) return;
        
        try {
            // Runs on every cleanup tick whatever the heap usage; the level passed decides how
            // much Glide releases.
            Glide.get(context).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
            lastCleanup.set(System.currentTimeMillis());
            
        } catch (Exception e) {
            Log.e(TAG, "Erro na limpeza automática: " + e.getMessage());
        }
    }
    
    public void performMemoryOptimization() {
        Context context = contextRef.get();
        if (context == null) return;
        
        try {
            // Called both from the heap check and directly from forceOptimization; unlike the
            // periodic cleanup, it doesn't update lastCleanup.
            Glide.get(context).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            
        } catch (Exception e) {
            Log.e(TAG, "Erro na otimização de memória: " + e.getMessage());
        }
    }
    
    public void optimizeListLoading() {
        // Runs inline on the main thread and otherwise posts to it, so the trim executes on the
        // main looper in both cases.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            optimizeListLoadingInternal();
        } else {
            mainHandler.post(() -> optimizeListLoadingInternal());
        }
    }
    
    private void optimizeListLoadingInternal() {
        Log.d(TAG, "Otimizando carregamento de listas");
        
        Context context = contextRef.get();
        if (context != null) {
            try {
                // TRIM_MEMORY_RUNNING_MODERATE comes from the running-app range of
                // ComponentCallbacks2, unlike the background-range levels used by the other trims.
                Glide.get(context).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
            } catch (Exception e) {
                Log.e(TAG, "Erro ao otimizar listas: " + e.getMessage());
            }
        }
    }
    
    /**
     * Not called by the periodic timers; callers decide when to apply the COMPLETE level, for
     * example after isLowMemoryDevice.
     */
    public void optimizeForLowMemoryDevice() {
        Log.d(TAG, "Otimizando para dispositivo com pouca memória");
        
        Context context = contextRef.get();
        if (context == null) return;
        
        try {
            Glide.get(context).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } catch (Exception e) {
            Log.e(TAG, "Erro na otimização para baixa memória: " + e.getMessage());
        }
    }
    
    private void scheduleNextMemoryCheck() {
        // postDelayed does not remove duplicates, so each extra call would start another
        // self-repeating chain.
        if (memoryCheckRunnable != null) {
            mainHandler.postDelayed(memoryCheckRunnable, MEMORY_CHECK_INTERVAL);
        }
    }
    
    private void scheduleNextCleanup() {
        if (cleanupRunnable != null) {
            mainHandler.postDelayed(cleanupRunnable, CLEANUP_INTERVAL);
        }
    }
    
    /**
     * Removes only posts still queued; since both Runnables run on the main thread, a call from
     * the main thread can't race with one re-posting itself.
     */
    public void stopOptimization() {
        Log.d(TAG, "Parando otimizador de performance");
        
        if (memoryCheckRunnable != null) {
            mainHandler.removeCallbacks(memoryCheckRunnable);
        }
        
        if (cleanupRunnable != null) {
            mainHandler.removeCallbacks(cleanupRunnable);
        }
    }
    
    /**
     * Snapshot of heap figures in whole MB, filled once by getMemoryStats.
     */
    public static class MemoryStats {
        public final long usedMemoryMB;
        public final long maxMemoryMB;
        public final long availableMemoryMB;
        
        public MemoryStats(long used, long max, long available) {
            this.usedMemoryMB = used;
            this.maxMemoryMB = max;
            this.availableMemoryMB = available;
        }
        
        public double getUsagePercentage() {
            // Same formula as checkMemoryUsage; if maxMemoryMB is 0, the double division gives
            // Infinity or NaN rather than throwing.
            return (double) usedMemoryMB / maxMemoryMB * 100;
        }
        
        public boolean isHighUsage() {
            // Uses 80%, a higher bar than the 75% WARNING_MEMORY_PERCENT used by
            // isNearMemoryLimit.
            return getUsagePercentage() > 80;
        }
        
        @Override
        public String toString() {
            return String.format("Memória: %dMB/%dMB (%.1f%% usado)", 
                usedMemoryMB, maxMemoryMB, getUsagePercentage());
        }
    }
    
    public MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        
        long usedMB = usedMemory / (1024 * 1024);
        long maxMB = maxMemory / (1024 * 1024);
        // Headroom below the heap ceiling, so it includes heap the runtime hasn't allocated yet:
        // for example, 512 - 300 = 212 MB.
        long availableMB = maxMB - usedMB;
        
        return new MemoryStats(usedMB, maxMB, availableMB);
    }
    
    public boolean isLowMemoryDevice() {
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // A maximum heap below 512 MB counts as low-memory: a 256 MB ceiling returns true and 512
        // returns false.
        return maxMemoryMB < 512;
    }
    
    public boolean isNearMemoryLimit() {
        MemoryStats stats = getMemoryStats();
        return stats.getUsagePercentage() > WARNING_MEMORY_PERCENT;
    }
    
    public void forceOptimization() {
        Log.d(TAG, "Forçando otimização imediata");
        
        checkMemoryUsage();
        // If the check already crossed 75%, it trimmed at MODERATE and this call repeats that
        // trim; under the threshold, this is the only trim.
        performMemoryOptimization();
    }
    
    /**
     * Maps the event string to a callback method. Unknown strings are ignored, and exceptions from
     * the callback are logged so they don't abort the heap check.
     */
    private void notifyCallback(String event, long memoryMB) {
        if (callback != null) {
            try {
                switch (event) {
                    case "optimized":
                        callback.onMemoryOptimized();
                        break;
                    case "warning":
                        callback.onMemoryWarning(memoryMB);
                        break;
                    case "limit_exceeded":
                        callback.onMemoryLimitExceeded(memoryMB);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao notificar callback: " + e.getMessage());
            }
        }
    }
    
    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setOptimizationCallback(OptimizationCallback callback) {
        this.callback = callback;
    }
}
