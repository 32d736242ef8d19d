package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * CacheCleanupManager - Gerenciador de limpeza automática e periódica de cache.
 * 
 * Esta classe garante que o cache seja limpo regularmente durante toda a sessão,
 * não apenas na inicialização.
 * 
 * Funcionalidades:
 * - Limpeza periódica automática (a cada 5 minutos)
 * - Limpeza suspensa por um cooldown após onTrimMemory
 * - Limpeza executada em background thread
 */
public class CacheCleanupManager {
    /**
     * Singleton that runs cache cleanup periodically on the main-thread handler. The actual
     * cleanup work runs on a single background thread.
     */
    private static final String TAG = "CacheCleanupManager";

    // Intervalo de limpeza normal: 5 minutos (300 segundos)
    private static final long CLEANUP_INTERVAL_NORMAL = 5 * 60 * 1000;
    
    // Intervalo de limpeza agressiva: 2 minutos (120 segundos)
    private static final long CLEANUP_INTERVAL_AGGRESSIVE = 2 * 60 * 1000;
    
    // Cooldown após onTrimMemory: 5 minutos
    private static final long TRIM_MEMORY_COOLDOWN = 5 * 60 * 1000;

    /**
     * Holds the application context only, so keeping the singleton does not retain an Activity.
     */
    private static CacheCleanupManager instance;
    private Context context;
    private Handler mainHandler;
    private Runnable cleanupRunnable;
    private long currentInterval = CLEANUP_INTERVAL_NORMAL;
    /**
     * isRunning and cleanupInProgress are volatile because they are written on the main thread and
     * by the executor thread.
     */
    private volatile boolean isRunning = false;
    
    // Momento da última chamada de onTrimMemory
    private long lastTrimMemoryTime = 0;
    
    // Flag para evitar execuções simultâneas de limpeza
    private volatile boolean cleanupInProgress = false;
    
    // Executor para limpeza em background
    private ExecutorService cleanupExecutor;

    private CacheCleanupManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.cleanupExecutor = Executors.newFixedThreadPool(1); // Single thread para evitar concorrência
    }

    /**
     * Retorna a instância singleton
     */
    public static synchronized CacheCleanupManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheCleanupManager(context);
        }
        return instance;
    }

    /**
     * Inicia a limpeza periódica automática
     */
    public void startPeriodicCleanup() {
        if (isRunning) {
            return;
        }

        isRunning = true;

        // The runnable reschedules itself in finally, so an exception in one cycle does not stop
        // later cycles. Clearing isRunning ends the chain at the next run.
        cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                // Verificar se ainda está rodando antes de executar
                if (!isRunning) {
                    return;
                }
                
                try {
                    performCleanup();
                } catch (Exception e) {
                    Log.e(TAG, "Erro durante limpeza automática", e);
                    // Continuar mesmo com erro
                } finally {
                    // Agendar próxima limpeza (verificar novamente se ainda está rodando)
                    if (isRunning) {
                        mainHandler.postDelayed(this, currentInterval);
                    }
                }
            }
        };

        // Iniciar primeira limpeza após o intervalo
        mainHandler.postDelayed(cleanupRunnable, currentInterval);
    }

    /**
     * Para a limpeza periódica
     */
    public void stopPeriodicCleanup() {
        if (!isRunning) {
            return;
        }
        
        isRunning = false;
        
        if (cleanupRunnable != null) {
            mainHandler.removeCallbacks(cleanupRunnable);
        }
    }

    /**
     * Registra o momento da chamada de onTrimMemory
     */
    public void onTrimMemoryCalled() {
        lastTrimMemoryTime = System.currentTimeMillis();
    }

    /**
     * Executa a limpeza do cache em background thread
     */
    public void performCleanup() {
        // Não limpar durante o cooldown após onTrimMemory
        long now = System.currentTimeMillis();
        long trimMemoryTime = lastTrimMemoryTime;
        // The cooldown check is skipped while lastTrimMemoryTime is still 0. After a trim, cleanup
        // is suppressed for 5 minutes.
        if (trimMemoryTime > 0 && (now - trimMemoryTime) < TRIM_MEMORY_COOLDOWN) {
            return;
        }
        
        // Verificar flag antes de executar limpeza
        if (cleanupInProgress) {
            return;
        }

        // Adiar limpeza enquanto o Xtream estiver ocupado
        try {
            XtreamDataManager instance = XtreamDataManager.getInstance(context);
            if (instance != null && instance.isBusyForCleanup()) {
                Log.d(TAG, "⏭️ performCleanup adiado: Xtream ocupado (playback/loading/parsing)");
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao verificar estado do XtreamDataManager antes da limpeza", e);
        }

        // Set before submitting work and cleared only in the executor's finally block, so the flag
        // stays true until the background cleanup ends.
        cleanupInProgress = true;

        cleanupExecutor.execute(() -> {
            try {
                // Obter estatísticas antes da limpeza
                DataCacheManager.CacheStatistics statsBefore = null;
                try {
                    statsBefore = DataCacheManager.getInstance(context).getCacheStatistics();
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao obter estatísticas antes da limpeza", e);
                }

                // Limpar caches individualmente (cada um verifica estado internamente)
                try {
                    DataCacheManager.getInstance(context).clearExpired();
                } catch (Exception e) {
                    Log.e(TAG, "  ✗ Erro ao limpar DataCacheManager", e);
                }

                try {
                    XtreamDataManager.getInstance(context).clearExpired();
                } catch (Exception e) {
                    Log.e(TAG, "  ✗ Erro ao limpar XtreamDataManager", e);
                }

                // Limpar também GlideCacheManager se disponível
                try {
                    GlideCacheManager.getInstance(context).checkAndCleanCacheIfNeeded();
                } catch (Exception e) {
                        Log.w(TAG, "GlideCacheManager não disponível ou erro: " + e.getMessage());
                }

                // Obter estatísticas após a limpeza
                DataCacheManager.CacheStatistics statsAfter = null;
                try {
                    statsAfter = DataCacheManager.getInstance(context).getCacheStatistics();
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao obter estatísticas após limpeza", e);
                }

                if (statsBefore != null && statsAfter != null) {

                    // Verificar se cache ainda está muito próximo do limite
                    if (statsAfter.usagePercent > 80) {
                        Log.w(TAG, "⚠️⚠️⚠️ ALERTA: Cache acima de 80% do limite (" + 
                        String.format("%.1f", statsAfter.usagePercent) + "%) - Limpeza agressiva recomendada");
                    } else if (statsAfter.usagePercent > 60) {
                        Log.w(TAG, "⚠️ Cache acima de 60% do limite (" + 
                            String.format("%.1f", statsAfter.usagePercent) + "%) - Monitorando...");
                    }
                } else {
                    // Fallback: verificar uso percentual do disco
                    double usage = getCacheUsagePercent();
                    if (usage > 80) {
                        Log.w(TAG, "⚠️⚠️⚠️ ALERTA: Cache acima de 80% do limite (" + 
                            String.format("%.1f", usage) + "%) - Limpeza agressiva recomendada");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro durante limpeza coordenada", e);
            } finally {
                cleanupInProgress = false;
            }
        });
    }

    /**
     * Calcula o tamanho total do cache em disco
     */
    private long getTotalCacheSize() {
        long size = 0;
        
        try {
            File largeCacheDir = new File(context.getCacheDir(), "large_cache");
            if (largeCacheDir.exists() && largeCacheDir.isDirectory()) {
                File[] files = largeCacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            size += file.length();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao calcular tamanho do cache", e);
        }
        
        return size;
    }

    /**
     * Calcula o percentual de uso do cache
     */
    private double getCacheUsagePercent() {
        long currentSize = getTotalCacheSize();
        long limit = 100L * 1024 * 1024; // 100MB
        // Only top-level files are counted; subdirectories are ignored.
        return (double) currentSize / limit * 100.0;
    }

    /**
     * Formata bytes para string legível
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
    }

    /**
     * Solicitação de limpeza agressiva: a limpeza agressiva está desabilitada,
     * apenas o intervalo da limpeza periódica é reduzido.
     */
    public void performAggressiveCleanup() {
        Log.w(TAG, "⚠️ Limpeza agressiva solicitada mas DESABILITADA (causa crash durante operações críticas)");
        Log.w(TAG, "⚠️ Usando apenas limpeza moderada - sistema Android gerencia memória automaticamente");
        
        // Ajustar intervalo para limpeza mais frequente (mas não agressiva)
        currentInterval = CLEANUP_INTERVAL_AGGRESSIVE;
        
        // Reiniciar limpeza com novo intervalo
        if (isRunning) {
            stopPeriodicCleanup();
            startPeriodicCleanup();
        }
    }

    /**
     * Restaura o intervalo normal de limpeza
     */
    public void restoreNormalCleanup() {
        if (currentInterval != CLEANUP_INTERVAL_NORMAL) {
            currentInterval = CLEANUP_INTERVAL_NORMAL;
            
            // Reiniciar limpeza com intervalo normal
            if (isRunning) {
                stopPeriodicCleanup();
                startPeriodicCleanup();
            }
        }
    }

    /**
     * Força uma limpeza imediata
     */
    public void forceCleanupNow() {
        try {
            performCleanup();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao forçar limpeza", e);
        }
    }

    /**
     * Para o CacheCleanupManager e encerra o ExecutorService
     */
    public void shutdown() {
        stopPeriodicCleanup();
        
        if (cleanupExecutor != null && !cleanupExecutor.isShutdown()) {
            try {
                cleanupExecutor.shutdown();
                // Aguardar até 5 segundos para o executor finalizar tarefas pendentes
                if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    cleanupExecutor.shutdownNow();
                    Log.w(TAG, "ExecutorService forçado a encerrar");
                }
            } catch (InterruptedException e) {
                cleanupExecutor.shutdownNow();
                Thread.currentThread().interrupt();
                Log.w(TAG, "ExecutorService interrompido durante shutdown");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao fazer shutdown do ExecutorService", e);
            }
        }
    }

    /**
     * Obtém o intervalo atual de limpeza
     */
    public long getCurrentInterval() {
        return currentInterval;
    }

    /**
     * Verifica se a limpeza periódica está rodando
     */
    public boolean isRunning() {
        return isRunning;
    }
}
