/*
 * Singleton that checks device-wide RAM through ActivityManager every 5 seconds on the main thread
 * while monitoring is on, and also reacts to the system's trim and low-memory callbacks. Every
 * cleanup path runs performModerateCleanup, which passes force=true to
 * MemoryMonitor.clearMemorySafely. This includes the critical level, the aggressive request and
 * TRIM_MEMORY_COMPLETE, which also shuts down two cache managers. The paused flag set by the
 * application lifecycle methods lets the background trim levels skip cleanup. Two replaceable URL
 * lists record visible and critical images, and the critical list feeds preloading in
 * EnhancedImageManager.
 */
package com.dalnero.fusion.utils;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gerenciador de memória.
 * 
 * Responsabilidades:
 * - Monitorar consumo de memória periodicamente
 * - Aplicar limpeza moderada quando necessário
 * - Registrar imagens visíveis e críticas
 * - Reagir aos callbacks de memória do sistema
 */
public class MemoryManager implements ComponentCallbacks2 {
    
    private static final String TAG = "MemoryManager";

    /**
     * Static, so it is shared by every caller of the class. Once cleanup() or shutdown() shuts it
     * down it cannot be restarted.
     */
    private static final ExecutorService ioExecutor = Executors.newFixedThreadPool(1);
    
    // Singleton
    private static MemoryManager instance;
    
    // Configurações de memória
    private static final float LOW_MEMORY_THRESHOLD = 0.85f;      // 85% de uso de memória
    /**
     * Fractions of total device RAM, as computed in getMemoryInfo. This one is checked before
     * LOW_MEMORY_THRESHOLD because it is the higher value.
     */
    private static final float CRITICAL_MEMORY_THRESHOLD = 0.95f; // 95% de uso de memória
    /**
     * Delay between the end of one check and the start of the next, not a fixed rate.
     */
    private static final long MONITORING_INTERVAL_MS = 5000L;     // Intervalo de 5s entre monitoramentos
    
    // Estado do monitoramento
    private boolean isMonitoring = false;
    /**
     * Bound to the main looper, so periodic checks run on the UI thread and
     * removeCallbacksAndMessages(null) in stopMonitoring drops every pending check.
     */
    private final Handler monitoringHandler;
    /**
     * Set by onApplicationPaused and cleared by onApplicationResumed. Only the UI_HIDDEN and
     * BACKGROUND trim levels read it.
     */
    private boolean isApplicationPaused = false;
    
    // Componentes do sistema
    private final Context context;
    private final ActivityManager activityManager;
    
    // Listas de imagens por prioridade
    private final List<String> visibleImageUrls;      // Imagens visíveis na UI
    /**
     * Copy-on-write, so code iterating either list keeps working on a snapshot while a register
     * call replaces its contents.
     */
    private final List<String> criticalImageUrls;     // Imagens críticas
    
    private MemoryManager(Context context) {
        // The application context is kept, so the singleton holds no reference to the Activity
        // passed in.
        this.context = context.getApplicationContext();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.monitoringHandler = new Handler(Looper.getMainLooper());
        this.visibleImageUrls = new CopyOnWriteArrayList<>();
        this.criticalImageUrls = new CopyOnWriteArrayList<>();
        
        // Registrar callbacks de memória
        context.registerComponentCallbacks(this);
    }
    
    /**
     * Only the first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static synchronized MemoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new MemoryManager(context);
        }
        return instance;
    }
    
    /**
     * Inicia o monitoramento automático de memória
     */
    public void startMonitoring() {
        // Prevents a second start from creating a second self-rescheduling chain, which would
        // double the check rate.
        if (isMonitoring) {
            return;
        }
        
        isMonitoring = true;
        Log.i(TAG, "🔍 Iniciando monitoramento de memória");
        scheduleNextCheck();
    }
    
    /**
     * Para o monitoramento automático
     */
    public void stopMonitoring() {
        // Clearing the flag as well as the queue means a check that is already running will not
        // schedule another.
        isMonitoring = false;
        monitoringHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "⏸️ Monitoramento de memória pausado");
    }
    
    /**
     * Each check reschedules itself after it runs, so the chain continues until isMonitoring is
     * false.
     */
    private void scheduleNextCheck() {
        if (!isMonitoring) {
            return;
        }
        
        monitoringHandler.postDelayed(() -> {
            checkMemoryStatus();
            scheduleNextCheck();
        }, MONITORING_INTERVAL_MS);
    }
    
    /**
     * Verifica o status atual da memória e toma ações se necessário.
     * Usa apenas limpeza moderada, mesmo em nível crítico.
     */
    private void checkMemoryStatus() {
        MemoryInfo memInfo = getMemoryInfo();
        float usagePercent = memInfo.getUsagePercent();
        
        // Example: 0.97 takes this branch and 0.90 takes the next. Both run the same moderate
        // cleanup and differ only in the log text. Below 0.85 nothing happens.
        if (usagePercent >= CRITICAL_MEMORY_THRESHOLD) {
            Log.w(TAG, "⚠️ Memória crítica: " + String.format("%.1f%%", usagePercent * 100) + " - usando limpeza moderada (agressiva desabilitada)");
            performModerateCleanup(); // Usar limpeza moderada ao invés de agressiva
        } else if (usagePercent >= LOW_MEMORY_THRESHOLD) {
            Log.w(TAG, "⚠️ Memória baixa: " + String.format("%.1f%%", usagePercent * 100));
            performModerateCleanup(); // Limpeza moderada
        }
    }
    
    /**
     * Obtém informações detalhadas sobre o uso atual de memória
     */
    public MemoryInfo getMemoryInfo() {
        // Fully qualified because the nested MemoryInfo class below shadows the name.
        android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        
        long totalMem = memInfo.totalMem;
        long availableMem = memInfo.availMem;
        // Device-wide usage, not this process's heap. Example: total 2048 MB and 256 MB available
        // gives 1792 MB used, 0.875, which is above the low threshold.
        long usedMem = totalMem - availableMem;
        // A zero total reports 0% instead of dividing by zero, so no cleanup is triggered.
        float usagePercent = totalMem > 0 ? (float) usedMem / totalMem : 0f;
        
        return new MemoryInfo(totalMem, availableMem, usedMem, usagePercent, memInfo.lowMemory);
    }
    
    /**
     * Realiza limpeza moderada de cache
     */
    public void performModerateCleanup() {
        Log.i(TAG, "🧹 Executando limpeza moderada de cache");
        
        // Runs every cleanup the class triggers, from periodic checks, trim callbacks and
        // onLowMemory alike.
        try {
            // Limpar cache de memória via MemoryMonitor
            clearGlideMemorySafely(true);
            
            Log.i(TAG, "✅ Limpeza moderada concluída (cache de disco preservado)");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro na limpeza moderada", e);
        }
    }
    
    /**
     * Limpeza agressiva desabilitada: executa apenas a limpeza moderada.
     */
    public void performAggressiveCleanup() {
        // Kept public so callers can still request it, but the request only gets the moderate
        // path.
        Log.w(TAG, "⚠️ Limpeza agressiva solicitada mas DESABILITADA (causa crash durante operações críticas)");
        Log.w(TAG, "⚠️ Usando apenas limpeza moderada - sistema Android gerencia memória automaticamente");
        
        performModerateCleanup();
    }
    
    /**
     * Limpa cache de memória de forma segura (erros são ignorados)
     */
    private void clearGlideMemorySafely(boolean force) {
        // Exceptions are swallowed here, so the catch in performModerateCleanup never sees
        // failures from MemoryMonitor.
        try {
            MemoryMonitor.clearMemorySafely(context, force);
        } catch (Exception e) {
        }
    }
    
    /**
     * Registra imagens atualmente visíveis na UI
     */
    public void registerVisibleImages(List<String> imageUrls) {
        // null leaves the current list untouched, while an empty list clears it.
        if (imageUrls == null) {
            return;
        }
        
        // Clear and addAll are two separate steps, so a reader between them can briefly see an
        // empty list.
        visibleImageUrls.clear();
        visibleImageUrls.addAll(imageUrls);
        
        Log.d(TAG, "📸 Registradas " + imageUrls.size() + " imagens visíveis");
    }
    
    /**
     * Registra imagens críticas
     */
    public void registerCriticalImages(List<String> imageUrls) {
        if (imageUrls == null) {
            return;
        }
        
        criticalImageUrls.clear();
        criticalImageUrls.addAll(imageUrls);
        
        Log.d(TAG, "⭐ Registradas " + imageUrls.size() + " imagens críticas");
    }
    
    /**
     * Pré-carrega imagens críticas
     */
    public void preloadCriticalImages(EnhancedImageManager imageManager) {
        // With no critical images registered, imageManager is not touched, so a null manager is
        // tolerated in that case.
        if (criticalImageUrls.isEmpty()) {
            return;
        }
        
        Log.i(TAG, "⚡ Pré-carregando " + criticalImageUrls.size() + " imagens críticas");
        // Passes a copy, so the image manager cannot change this list and later register calls do
        // not change what it received.
        imageManager.preloadCriticalImages(new ArrayList<>(criticalImageUrls));
    }
    
    /**
     * Callback chamado quando a aplicação fica em background
     */
    public void onApplicationPaused() {
        isApplicationPaused = true;
        Log.i(TAG, "⏸️ Aplicação pausada - preservando cache essencial");
    }
    
    /**
     * Callback chamado quando a aplicação volta do background
     */
    public void onApplicationResumed() {
        // The paused flag is cleared before the check runs. A background trim arriving later will
        // then clean up again.
        isApplicationPaused = false;
        Log.i(TAG, "▶️ Aplicação retomada");
        
        // Verificar status da memória após retomada
        checkMemoryStatus();
    }
    
    /**
     * Limpa recursos e para monitoramento
     */
    public void cleanup() {
        // The singleton reference is kept, so getInstance keeps returning this stopped object.
        // startMonitoring can restart checks, but the component callbacks stay unregistered.
        stopMonitoring();
        visibleImageUrls.clear();
        criticalImageUrls.clear();
        
        try {
            context.unregisterComponentCallbacks(this);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao desregistrar callbacks", e);
        }

        try {
            if (ioExecutor != null && !ioExecutor.isShutdown()) {
                ioExecutor.shutdown();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao fazer shutdown do ioExecutor", e);
        }
        
        Log.i(TAG, "🧹 MemoryManager limpo");
    }

    /**
     * Static variant that shuts down only the shared executor, without touching monitoring, the
     * lists or callbacks.
     */
    public static void shutdown() {
        try {
            if (ioExecutor != null && !ioExecutor.isShutdown()) {
                ioExecutor.shutdown();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao fazer shutdown do ioExecutor", e);
        }
    }
    
    // Implementation of ComponentCallbacks2
    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, "📉 onTrimMemory: level=" + level);
        
        // Levels not listed fall through the switch and do nothing beyond the log line.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                performModerateCleanup();
                break;
                
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.w(TAG, "⚠️ TRIM_MEMORY cr\u00edtico detectado - usando limpeza moderada");
                performModerateCleanup();
                break;
            
            // Cleans memory first, then shuts down the two cache managers, each in its own try so
            // one failing does not skip the other.
            case TRIM_MEMORY_COMPLETE:
                // Processo ser\u00e1 morto: encerrar caches
                Log.w(TAG, "⚠️ TRIM_MEMORY_COMPLETE - encerrando caches (processo ser\u00e1 morto)");
                performModerateCleanup();
                try {
                    DataCacheManager.shutdown();
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao shutdown DataCacheManager em onTrimMemory", e);
                }
                try {
                    VolleyCacheManager.shutdown();
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao shutdown VolleyCacheManager em onTrimMemory", e);
                }
                break;
                
            // Skips cleanup while the app has been marked paused by onApplicationPaused, and
            // cleans up otherwise.
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
                if (isApplicationPaused) {
                    Log.i(TAG, "App em background - preservando cache essencial");
                } else {
                    performModerateCleanup();
                }
                break;
                
            case TRIM_MEMORY_MODERATE:
                performModerateCleanup();
                break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Não utilizado
    }
    
    @Override
    public void onLowMemory() {
        // Same response as a critical trim level: moderate cleanup only.
        Log.w(TAG, "⚠️ onLowMemory - sistema reportou mem\u00f3ria baixa - usando limpeza moderada (agressiva desabilitada)");
        performModerateCleanup(); // Usar limpeza moderada ao inv\u00e9s de agressiva
    }
    
    /**
     * Classe para informações detalhadas de memória
     */
    public static class MemoryInfo {
        /**
         * Immutable snapshot taken at one getMemoryInfo call, with values in bytes.
         */
        private final long totalMemory;
        private final long availableMemory;
        private final long usedMemory;
        private final float usagePercent;
        private final boolean isLowMemory;
        
        public MemoryInfo(long totalMemory, long availableMemory, long usedMemory, 
                         float usagePercent, boolean isLowMemory) {
            this.totalMemory = totalMemory;
            this.availableMemory = availableMemory;
            this.usedMemory = usedMemory;
            this.usagePercent = usagePercent;
            this.isLowMemory = isLowMemory;
        }
        
        public long getTotalMemory() { return totalMemory; }
        public long getAvailableMemory() { return availableMemory; }
        public long getUsedMemory() { return usedMemory; }
        public float getUsagePercent() { return usagePercent; }
        public boolean isLowMemory() { return isLowMemory; }
        
        @Override
        public String toString() {
            // Byte values are shown in whole megabytes by integer division, e.g. 1,610,612,736
            // bytes shows as 1536MB. The usage fraction is shown as a percentage with one decimal.
            return String.format("MemoryInfo{total=%dMB, available=%dMB, used=%dMB, usage=%.1f%%, low=%b}",
                    totalMemory / (1024 * 1024), availableMemory / (1024 * 1024), 
                    usedMemory / (1024 * 1024), usagePercent * 100, isLowMemory);
        }
    }
    
    /**
     * Verifica se a aplicação está em background
     */
    public boolean isApplicationPaused() {
        // Reflects the last onApplicationPaused or onApplicationResumed call, and is false until
        // either has been called.
        return isApplicationPaused;
    }
}
