package com.dalnero.fusion.utils;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dalnero.fusion.TvOnlinePlusApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MemoryMonitor - Monitora o uso de memória da aplicação e limpa caches quando necessário
 * 
 * Responsabilidades:
 * - Monitorar uso de memória
 * - Verificar heap disponível
 * - Limpar caches quando memória baixa
 * - Notificar sobre estado de memória (normal, baixa, crítica)
 */
public class MemoryMonitor {
    
    private static final String TAG = "MemoryMonitor";
    
    // Thresholds de memória (em percentual)
    private static final int MEMORY_CRITICAL_THRESHOLD = 85; // 85% = crítico
    private static final int MEMORY_LOW_THRESHOLD = 70; // 70% = baixo
    // Threshold mais agressivo durante reprodução 4K
    private static final int MEMORY_CRITICAL_THRESHOLD_4K = 75; // 75% = crítico durante 4K
    
    private final Context context;
    private final Runtime runtime;
    private final ActivityManager activityManager;
    private final List<MemoryCallback> callbacks;
    
    private MemoryState lastState = MemoryState.NORMAL;
    
    // Flag para evitar chamadas concorrentes de clearMemory()
    private volatile boolean isClearingMemory = false;
    private long lastClearMemoryTime = 0;
    private static final long CLEAR_MEMORY_COOLDOWN = 2000; // 2 segundos entre limpezas
    
    /**
     * Estados possíveis de memória
     */
    public enum MemoryState {
        NORMAL,     // Memória normal (< 70%)
        LOW,        // Memória baixa (70-85%)
        CRITICAL    // Memória crítica (>= 85%)
    }
    
    /**
     * Interface para callbacks de estado de memória
     */
    public interface MemoryCallback {
        /**
         * Chamado quando memória está baixa
         * Deve limpar caches não essenciais
         */
        void onMemoryLow();
        
        /**
         * Chamado quando memória está crítica
         * Deve limpar TODOS os caches possíveis
         */
        void onMemoryCritical();
        
        /**
         * Chamado quando memória volta ao normal
         */
        void onMemoryRecovered();
    }
    
    public MemoryMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.runtime = Runtime.getRuntime();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.callbacks = new CopyOnWriteArrayList<>();
    }
    
    /**
     * Obtém informações sobre o uso de memória atual
     */
    public MemoryStats getCurrentMemoryUsage() {
        // Percentages are of runtime.maxMemory(), the heap ceiling, not of totalMemory(), so a
        // heap that has not yet grown still reads low.
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        
        long maxMemoryMB = maxMemory / (1024 * 1024);
        long usedMemoryMB = usedMemory / (1024 * 1024);
        // Free is measured against the ceiling rather than freeMemory(), so it counts heap the
        // runtime may still grow into; with 512 MB max and 300 MB used this gives 212 MB.
        long freeMemoryMB = (maxMemory - usedMemory) / (1024 * 1024);
        
        // Multiplying before dividing keeps precision in long arithmetic; 300 MB used of 512 MB
        // max gives 58, truncated toward zero.
        int usagePercent = (int) ((usedMemory * 100) / maxMemory);
        
        return new MemoryStats(usedMemoryMB, maxMemoryMB, freeMemoryMB, usagePercent);
    }
    
    /**
     * Verifica se memória está baixa (pressão de memória)
     */
    public boolean isMemoryPressure() {
        MemoryStats stats = getCurrentMemoryUsage();
        return stats.usagePercent >= MEMORY_LOW_THRESHOLD;
    }
    
    /**
     * Verifica se memória está crítica
     * Durante reprodução 4K, usa threshold mais agressivo (75% ao invés de 85%)
     */
    public boolean isMemoryCritical() {
        // Unlike checkMemoryState, this check lowers the critical line to 75 while 4K playback is
        // flagged.
        MemoryStats stats = getCurrentMemoryUsage();
        int criticalThreshold = is4KPlaybackActive 
            ? MEMORY_CRITICAL_THRESHOLD_4K 
            : MEMORY_CRITICAL_THRESHOLD;
        return stats.usagePercent >= criticalThreshold;
    }
    
    /**
     * Obtém heap disponível em MB
     */
    public long getAvailableMemoryMB() {
        MemoryStats stats = getCurrentMemoryUsage();
        return stats.freeMemoryMB;
    }
    
    /**
     * Registra um callback para ser notificado sobre mudanças de estado
     */
    public void registerMemoryCallback(MemoryCallback callback) {
        // Duplicate registrations are ignored, so each callback is notified at most once per state
        // change.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    /**
     * Remove um callback registrado
     */
    public void unregisterMemoryCallback(MemoryCallback callback) {
        callbacks.remove(callback);
    }
    
    /**
     * Verifica o estado da memória e notifica callbacks se necessário
     */
    public void checkMemoryState() {
        MemoryStats stats = getCurrentMemoryUsage();
        MemoryState currentState;
        
        // Always uses the 85 threshold, even during 4K playback, so state notifications ignore the
        // 4K flag.
        if (stats.usagePercent >= MEMORY_CRITICAL_THRESHOLD) {
            currentState = MemoryState.CRITICAL;
        } else if (stats.usagePercent >= MEMORY_LOW_THRESHOLD) {
            currentState = MemoryState.LOW;
        } else {
            currentState = MemoryState.NORMAL;
        }
        
        // Notifica apenas se o estado mudou
        if (currentState != lastState) {
            switch (currentState) {
                case CRITICAL:
                    notifyMemoryCritical();
                    break;
                    
                case LOW:
                    notifyMemoryLow();
                    break;
                    
                case NORMAL:
                    // This inner test always holds here, because the state differs from lastState
                    // and the new state is NORMAL.
                    if (lastState != MemoryState.NORMAL) {
                        notifyMemoryRecovered();
                    }
                    break;
            }
            
            // lastState is updated only after the callbacks run; it is not synchronized, so
            // concurrent checks may notify twice.
            lastState = currentState;
        }
    }
    
    /**
     * Notifica callbacks sobre memória baixa
     */
    private void notifyMemoryLow() {
        // Each callback runs in its own try so one failure does not stop the rest; the
        // copy-on-write list lets callbacks unregister during iteration.
        for (MemoryCallback callback : callbacks) {
            try {
                callback.onMemoryLow();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao notificar callback de memória baixa", e);
            }
        }
    }
    
    /**
     * Notifica callbacks sobre memória crítica
     */
    private void notifyMemoryCritical() {
        for (MemoryCallback callback : callbacks) {
            try {
                callback.onMemoryCritical();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao notificar callback de memória crítica", e);
            }
        }
    }
    
    /**
     * Notifica callbacks sobre recuperação de memória
     */
    private void notifyMemoryRecovered() {
        for (MemoryCallback callback : callbacks) {
            try {
                callback.onMemoryRecovered();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao notificar callback de memória recuperada", e);
            }
        }
    }
    
    /**
     * Obtém informações detalhadas do sistema sobre memória
     */
    public ActivityManager.MemoryInfo getSystemMemoryInfo() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }
    
    /**
     * Verifica se o sistema está com pouca memória
     */
    public boolean isSystemLowMemory() {
        ActivityManager.MemoryInfo memInfo = getSystemMemoryInfo();
        return memInfo.lowMemory;
    }
    
    /**
     * Limpa caches de acordo com o nível de trimMemory informado pelo sistema
     * 
     * IMPORTANTE: Notifica CacheCleanupManager sobre chamada do sistema.
     */
    public void onTrimMemory(int level) {
        // ✅ Durante o startup, apenas trimMemory do Glide para níveis "running"
        try {
            // Both values come from the uptime clock, which excludes deep sleep; a negative
            // difference means the start time is unset or inconsistent, and the startup guard is
            // skipped.
            long uptimeMs = SystemClock.uptimeMillis();
            long startupMs = TvOnlinePlusApplication.getAppStartUptimeMs();
            long elapsedSinceStart = uptimeMs - startupMs;
            // Só “bloqueia” limpeza agressiva se estivermos realmente nos primeiros segundos.
            if (elapsedSinceStart >= 0 && elapsedSinceStart < 45_000) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    Log.w(TAG, "⚠️ onTrimMemory durante startup (" + elapsedSinceStart + "ms) - aplicando apenas trimMemory");
                    trimMemorySafely(level);
                    return;
                }
            }
        } catch (Exception ignored) {
            // Não quebra o fluxo: segue para a limpeza normal
        }
        
        // Notifica o CacheCleanupManager sobre a chamada
        try {
            com.dalnero.fusion.utils.CacheCleanupManager cacheManager =
                    com.dalnero.fusion.utils.CacheCleanupManager.getInstance(context);
            if (cacheManager != null) {
                cacheManager.onTrimMemoryCalled();
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao notificar CacheCleanupManager", e);
        }
        
        // Levels not listed here fall through with no action beyond the CacheCleanupManager
        // notice.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                // App saiu da tela - pode limpar caches não essenciais
                Log.d(TAG, "UI escondida - trim Glide + limpeza leve");
                trimMemorySafely(level);
                clearNonEssentialCaches();
                break;
                
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                // Sistema está com pouca memória - APENAS trimMemory (SEM limpar DataCache)
                Log.w(TAG, "⚠️ Sistema com pouca memória - apenas trimMemory Glide (sem limpar DataCache)");
                // trimMemory() libera memória do Glide sem limpar cache em disco
                trimMemorySafely(level);
                break;
                
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                // Sistema está em estado crítico - trim do Glide + limpeza leve
                Log.e(TAG, "🔴 Sistema em estado crítico - trim Glide + limpeza leve");
                // Liberar memória do Glide primeiro e limpar caches não essenciais
                // SEM limpar caches de dados (DataCache, XtreamDataManager)
                trimMemorySafely(level);
                clearNonEssentialCaches();
                break;
                
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                // App está em segundo plano - limpeza completa
                Log.w(TAG, "App em background - limpeza completa (TRIM_MEMORY_COMPLETE)");
                // Passing true bypasses the clearMemory cooldown, but Kids screen mode still
                // reduces this to the moderate cleanup.
                clearAllCaches(true); // Limpeza total como último recurso
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                // Limpeza moderada em background
                Log.w(TAG, "App em background - limpeza moderada");
                clearNonEssentialCaches();
                break;
        }
    }
    
    /**
     * Limpa caches não essenciais (imagens, dados temporários)
     * 
     * NÃO limpa dados críticos como playlists do Xtream
     */
    public void clearNonEssentialCaches() {
        clearNonEssentialCaches(false);
    }
    
    /**
     * Limpa caches não essenciais (imagens, dados temporários)
     * 
     * @param force Se true, ignora o cooldown e a execução em andamento de clearMemory()
     */
    public void clearNonEssentialCaches(boolean force) {
        // Freed MB is a before and after difference of used heap; clearMemory may be posted to the
        // main thread and garbage collection is not forced, so it can read zero or negative.
        MemoryStats stats = getCurrentMemoryUsage();
        long memBefore = stats.usedMemoryMB;
        
        Log.d(TAG, "🧹 Iniciando limpeza moderada de caches...");
        
        try {
            // Limpar memória do Glide
            clearMemorySafely(force);
            
            // Limpar cache expirado (sem afetar dados ativos)
            try {
                DataCacheManager dataCacheManager = DataCacheManager.getInstance(context);
                dataCacheManager.clearExpired();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache expirado", e);
            }
            
            stats = getCurrentMemoryUsage();
            long freed = memBefore - stats.usedMemoryMB;
            Log.d(TAG, "✅ Limpeza moderada concluída - Liberado: " + freed + "MB");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante limpeza moderada", e);
        }
    }
    
    /**
     * Limpa TODOS os caches possíveis (último recurso)
     * 
     * CUIDADO: Isso pode causar lentidão na próxima carga
     * 
     * NUNCA limpa o cache do XtreamDataManager se:
     * - Reprodução está ativa
     * - Xtream está ocupado
     */
    public void clearAllCaches() {
        clearAllCaches(false);
    }
    
    /**
     * Limpa TODOS os caches possíveis (último recurso)
     * 
     * CUIDADO: Isso pode causar lentidão na próxima carga
     * 
     * NUNCA limpa o cache do XtreamDataManager se:
     * - Reprodução está ativa
     * - Xtream está ocupado
     * DURANTE TELA KIDS - força limpeza moderada em vez de agressiva
     * 
     * @param force Se true, ignora o cooldown e a execução em andamento de clearMemory()
     */
    public void clearAllCaches(boolean force) {
        // Se estiver em tela Kids, forçar limpeza moderada (não agressiva)
        if (isKidsScreenActive) {
            Log.w(TAG, "⚠️ Kids screen ativo - usando limpeza moderada ao invés de agressiva");
            clearNonEssentialCaches(force);
            return;
        }
        
        MemoryStats stats = getCurrentMemoryUsage();
        long memBefore = stats.usedMemoryMB;
        
        Log.d(TAG, "🧹🧹 Iniciando limpeza AGRESSIVA de caches...");
        
        try {
            // Limpar memória do Glide
            clearMemorySafely(force);

            // ✅ IMPORTANTE:
            // Não limpar o *disco* do Glide automaticamente.

            // Limpar cache de memória de dados (disco preservado)
            try {
                DataCacheManager dataCacheManager = DataCacheManager.getInstance(context);
                dataCacheManager.clearMemoryCache();
                Log.d(TAG, "✅ Cache de memória DataCacheManager limpo (disco preservado)");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache de memória DataCacheManager", e);
            }
            
            // Limpar memória XtreamDataManager (último recurso)
            // NUNCA limpar caches críticos se:
            // - Reprodução está ativa (isPlaybackActive())
            // - Xtream está ocupado (isBusyForCleanup())
            try {
                com.dalnero.fusion.utils.XtreamDataManager xtreamDataManager = 
                        com.dalnero.fusion.utils.XtreamDataManager.getInstance(context);
                // Verificar se reprodução está ativa ANTES de limpar caches
                boolean isPlaybackActive = com.dalnero.fusion.utils.XtreamDataManager.isPlaybackActive();
                // Verificar se Xtream está ocupado (não limpar se estiver sincronizando)
                boolean isXtreamBusy = xtreamDataManager != null && xtreamDataManager.isBusyForCleanup();
                // The Xtream memory cache is cleared only when playback is inactive, the manager
                // exists and it is not busy; any one of these preserves it.
                if (!isPlaybackActive && xtreamDataManager != null && !isXtreamBusy) {
                    // Limpar apenas caches de memória, nunca deletar dados do disco
                    xtreamDataManager.clearMemoryCache();
                    Log.d(TAG, "✅ Cache de memória XtreamDataManager limpo (disco preservado)");
                } else {
                    Log.d(TAG, "Xtream ocupado ou playback ativo - preservando cache em memória");
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao limpar cache XtreamDataManager", e);
            }
            
            stats = getCurrentMemoryUsage();
            long freed = memBefore - stats.usedMemoryMB;
            Log.d(TAG, "✅ Limpeza agressiva concluída - Liberado: " + freed + "MB");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante limpeza agressiva", e);
        }
    }
    
    /**
     * Prepara memória para reprodução 4K - limpa caches agressivamente
     * 
     * Garante que memória está o mais livre possível antes de iniciar
     */
    public void prepareFor4KPlayback() {
        Log.w(TAG, "🎬 Preparando memória para reprodução 4K...");
        
        // ✅ MARCAR reprodução 4K ativa
        is4KPlaybackActive = true;
        
        // Verificar memória antes
        MemoryStats before = getCurrentMemoryUsage();
        Log.w(TAG, "  📊 Memória antes: " + before.usedMemoryMB + "MB usado / " 
                + before.maxMemoryMB + "MB max (" + before.usagePercent + "%)");
        
        // Limpar memória agressivamente ANTES de iniciar reprodução
        clearMemorySafely(true); // Forçar limpeza
        
        // Se memória ainda está alta, limpar caches não essenciais
        if (before.usagePercent >= 75) {
            Log.w(TAG, "  ⚠️ Memória alta antes de 4K - limpeza agressiva");
            clearNonEssentialCaches(true);
        }
        
        // Verificar memória depois
        MemoryStats after = getCurrentMemoryUsage();
        long freed = before.usedMemoryMB - after.usedMemoryMB;
        Log.w(TAG, "  📊 Memória depois: " + after.usedMemoryMB + "MB usado (" 
                + after.usagePercent + "%) - Liberado: " + freed + "MB");
        
        // Aviso se ainda está alto
        if (after.usagePercent >= 80) {
            Log.e(TAG, "  🔴 AVISO: Memória ainda alta (" + after.usagePercent + "%) - reprodução 4K pode causar OOM!");
        }
    }
    
    /**
     * Finaliza o modo de reprodução 4K
     */
    public void end4KPlayback() {
        is4KPlaybackActive = false;
        Log.d(TAG, "🎬 Modo reprodução 4K finalizado");
    }
    
    /**
     * Chama clearMemory() do Glide de forma segura, sempre na main thread
     * 
     * Evita chamadas concorrentes e respeita o cooldown entre limpezas.
     */
    public void clearMemorySafely() {
        clearMemorySafely(false);
    }
    
    /**
     * Chama clearMemory() do Glide de forma segura, sempre na main thread
     * 
     * @param force Se true, ignora o cooldown e a execução em andamento
     */
    public void clearMemorySafely(boolean force) {
        long now = System.currentTimeMillis();
        
        // Resetar flag se estiver preso há mais de 5 segundos (previne deadlock)
        if (isClearingMemory && (now - lastClearMemoryTime) > 5000) {
            Log.w(TAG, "⚠️ isClearingMemory estava preso por " + (now - lastClearMemoryTime) + "ms - resetando flag");
            isClearingMemory = false;
        }
        
        // Verificar se já está em execução (evitar chamadas concorrentes)
        if (!force && (isClearingMemory || (now - lastClearMemoryTime) < CLEAR_MEMORY_COOLDOWN)) {
            if (isClearingMemory) {
                Log.d(TAG, "⚠️ clearMemory() já está em execução, ignorando chamada duplicada");
            } else {
                Log.d(TAG, "⚠️ clearMemory() chamado muito recentemente (" + (now - lastClearMemoryTime) + "ms atrás), ignorando (cooldown: " + CLEAR_MEMORY_COOLDOWN + "ms)");
            }
            return;
        }
        
        // Flag and time are set before the task runs or is posted, so a second caller arriving in
        // between is rejected.
        isClearingMemory = true;
        lastClearMemoryTime = now;
        
        try {
            Runnable clearTask = () -> {
                try {
                    com.bumptech.glide.Glide.get(context).clearMemory();
                    Log.d(TAG, "✅ clearMemory() executado com sucesso");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao executar clearMemory()", e);
                } finally {
                    // Reset in finally so a failing clearMemory never leaves the flag set.
                    isClearingMemory = false;
                }
            };
            
            // Glide.clearMemory must run on the main thread; calling from a worker posts the task
            // and returns at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Já está na main thread, executar diretamente
                clearTask.run();
            } else {
                // Não está na main thread, postar para main thread
                new Handler(Looper.getMainLooper()).post(clearTask);
                Log.d(TAG, "ℹ️ clearMemory() agendado na main thread");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao executar clearMemory()", e);
            isClearingMemory = false;
        }
    }
    
    /**
     * Versão estática para uso em locais que não têm acesso à instância de MemoryMonitor
     * Garante que clearMemory() seja chamado na main thread
     * 
     * Usa a instância do MemoryMonitor quando o contexto é a aplicação
     * 
     * @param context Contexto da aplicação
     * @param force Se true, ignora o cooldown e a execução em andamento
     */
    public static void clearMemorySafely(android.content.Context context, boolean force) {
        if (context == null) {
            return;
        }
        
        // Tentar usar instância do MemoryMonitor se disponível
        try {
            // The shared instance is used only when the application object itself is passed, so an
            // Activity context falls through to the direct call without cooldown.
            if (context instanceof com.dalnero.fusion.TvOnlinePlusApplication) {
                com.dalnero.fusion.TvOnlinePlusApplication app = (com.dalnero.fusion.TvOnlinePlusApplication) context;
                MemoryMonitor monitor = app.getMemoryMonitor();
                if (monitor != null) {
                    monitor.clearMemorySafely(force);
                    return;
                }
            }
        } catch (Exception e) {
            // Fallback para chamada direta se não conseguir usar instância
        }
        
        // Fallback: chamada direta ao Glide (sem cooldown)
        try {
            Runnable clearTask = () -> {
                try {
                    com.bumptech.glide.Glide.get(context).clearMemory();
                } catch (Exception e) {
                    // Ignorado
                }
            };
            
            if (Looper.myLooper() == Looper.getMainLooper()) {
                clearTask.run();
            } else {
                new Handler(Looper.getMainLooper()).post(clearTask);
            }
        } catch (Exception e) {
            // Ignorado
        }
    }
    
    /**
     * Versão estática para uso em locais que não têm acesso à instância de MemoryMonitor
     * Garante que clearMemory() seja chamado na main thread
     */
    public static void clearMemorySafely(android.content.Context context) {
        clearMemorySafely(context, false);
    }
    
    /**
     * Chama trimMemory() do Glide de forma segura
     * 
     * trimMemory() libera memória sem limpar cache em disco, sendo mais seguro
     * 
     * @param level Nível de trimMemory do ComponentCallbacks2
     */
    public void trimMemorySafely(int level) {
        try {
            // Runs on the calling thread without the cooldown or flag used for clearMemory.
            com.bumptech.glide.Glide.get(context).trimMemory(level);
            
            Log.d(TAG, "✅ trimMemory(" + level + ") executado com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao executar trimMemory()", e);
        }
    }
    
    /**
     * Obtém o threshold crítico atual baseado no estado de reprodução
     * Durante 4K usa threshold mais agressivo
     * 
     * @return Threshold em percentual (75 ou 85)
     */
    public int getCurrentCriticalThreshold() {
        // Returns 75 while 4K playback is flagged, otherwise 85.
        return is4KPlaybackActive ? MEMORY_CRITICAL_THRESHOLD_4K : MEMORY_CRITICAL_THRESHOLD;
    }
    
    /**
     * Verifica se reprodução 4K está ativa
     */
    public boolean is4KPlaybackActive() {
        return is4KPlaybackActive;
    }
    
    // ✅ FLAG: Indica se estamos em tela Kids (evitar limpeza agressiva)
    private volatile boolean isKidsScreenActive = false;
    
    // ✅ FLAG: Indica se reprodução 4K está ativa (usa threshold mais agressivo)
    private volatile boolean is4KPlaybackActive = false;
    
    /**
     * Verifica se a tela Kids está ativa
     */
    public boolean isKidsScreenActive() {
        return isKidsScreenActive;
    }
    
    /**
     * Define se a tela Kids está ativa
     * Quando true, limpezas agressivas devem ser evitadas
     */
    public void setKidsScreenActive(boolean active) {
        this.isKidsScreenActive = active;
    }
    
    /**
     * Estatísticas de memória
     */
    public static class MemoryStats {
        public final long usedMemoryMB;
        public final long maxMemoryMB;
        public final long freeMemoryMB;
        public final int usagePercent;
        
        public MemoryStats(long usedMemoryMB, long maxMemoryMB, long freeMemoryMB, int usagePercent) {
            this.usedMemoryMB = usedMemoryMB;
            this.maxMemoryMB = maxMemoryMB;
            this.freeMemoryMB = freeMemoryMB;
            this.usagePercent = usagePercent;
        }
        
        @Override
        public String toString() {
            return String.format("MemoryStats{used=%dMB, max=%dMB, free=%dMB, usage=%d%%}",
                    usedMemoryMB, maxMemoryMB, freeMemoryMB, usagePercent);
        }
        
        /**
         * Verifica se memória está em estado crítico (>=85%)
         * @return true se uso de memória >= 85%, false caso contrário
         */
        public boolean isCritical() {
            // Always the fixed 85 threshold; the 4K threshold is not applied here.
            return usagePercent >= MEMORY_CRITICAL_THRESHOLD;
        }
        
        /**
         * Verifica se memória está baixa (>=70%)
         * @return true se uso de memória >= 70%, false caso contrário
         */
        public boolean isLow() {
            return usagePercent >= MEMORY_LOW_THRESHOLD;
        }
    }
}
