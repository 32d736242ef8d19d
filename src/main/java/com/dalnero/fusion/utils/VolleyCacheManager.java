package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Gerenciador de Cache do Volley.
 * Implementa cache em disco para as requisições de rede.
 */
public class VolleyCacheManager {
    
    private static final String TAG = "VolleyCacheManager";
    
    // Tamanho máximo do cache em disco (10MB)
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;
    
    // Singleton para acesso compartilhado
    private static volatile RequestQueue singletonQueue;
    private static Context applicationContext;

    // Thresholds de memória para cancelar requisições
    private static final int MEMORY_LOW_THRESHOLD_PERCENT = 85; // Cancelar se >= 85% RAM usada
    private static final int MIN_FREE_MEMORY_MB_FOR_LARGE_REQUEST = 50; // Mínimo 50MB livre para requisições grandes
    
    /**
     * Retorna a instância singleton da RequestQueue
     */
    public static RequestQueue getRequestQueue(Context context) {
        // Double-checked locking needs singletonQueue to be volatile so other threads never see a
        // half-built queue.
        if (singletonQueue == null) {
            synchronized (VolleyCacheManager.class) {
                if (singletonQueue == null) {
                    // The application context is kept so the singleton does not hold an Activity
                    // alive.
                    applicationContext = context.getApplicationContext();
                    singletonQueue = newRequestQueue(applicationContext, MAX_CACHE_SIZE);
                }
            }
        }
        return singletonQueue;
    }
    
    /**
     * Cria uma nova RequestQueue com cache configurado
     */
    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, MAX_CACHE_SIZE);
    }
    
    /**
     * Cria uma nova RequestQueue com cache e tamanho customizado
     */
    public static RequestQueue newRequestQueue(Context context, int maxCacheSize) {
        // Configurar cache em disco
        File cacheDir = new File(context.getCacheDir(), "volley");
        DiskBasedCache cache = new DiskBasedCache(cacheDir, maxCacheSize);
        
        // Configurar rede usando a stack HTTP padrão
        BasicNetwork network = new BasicNetwork(new HurlStack());
        
        // Criar e iniciar a RequestQueue
        RequestQueue queue = new RequestQueue(cache, network);
        // The queue is started here; each queue made through newRequestQueue runs its own
        // dispatcher threads until stopped.
        queue.start();
        
        return queue;
    }
    
    /**
     * Limpa o cache de requisições
     */
    public static void clearCache(RequestQueue requestQueue) {
        if (requestQueue != null) {
            requestQueue.getCache().clear();
        }
    }
    
    /**
     * Encerra e descarta a singleton queue.
     */
    public static void shutdown() {
        // After shutdown the field is null, so the next getRequestQueue call builds and starts a
        // fresh queue.
        synchronized (VolleyCacheManager.class) {
            if (singletonQueue != null) {
                try {
                    singletonQueue.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao encerrar RequestQueue", e);
                } finally {
                    // Cleared in finally so a failing stop still lets a new queue be created.
                    singletonQueue = null;
                }
            }
        }
    }
    
    /**
     * Obtém o tamanho atual do cache em disco
     */
    public static long getCacheSize(Context context) {
        // The path must match the "volley" folder used in newRequestQueue, or the size reported
        // will be for a different directory.
        try {
            File cacheDir = new File(context.getCacheDir(), "volley");
            return getDirectorySize(cacheDir);
        } catch (Exception e) {
            // Any failure reads as an empty cache rather than propagating.
            return 0;
        }
    }
    
    private static long getDirectorySize(File dir) {
        long size = 0;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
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
     * Verifica se é seguro fazer uma requisição grande.
     * Cancela se a memória estiver baixa ou se a requisição provavelmente será muito grande.
     * 
     * @param context Contexto da aplicação
     * @param estimatedSizeMB Tamanho estimado da resposta em MB (0 se desconhecido)
     * @return true se é seguro fazer a requisição, false caso contrário
     */
    public static boolean canMakeLargeRequest(Context context, int estimatedSizeMB) {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            
            long maxMB = maxMemory / (1024 * 1024);
            long usedMB = usedMemory / (1024 * 1024);
            // Free memory is measured against maxMemory, not totalMemory, so heap the runtime can
            // still grow into counts as free.
            long freeMB = (maxMemory - usedMemory) / (1024 * 1024);
            // Example: 170MB used of a 200MB max gives 85%, which already trips the threshold.
            int usagePercent = (int) ((usedMemory * 100) / maxMemory);
            
            // Se a memória está acima do threshold (85%), cancelar requisição grande
            if (usagePercent >= MEMORY_LOW_THRESHOLD_PERCENT) {
                Log.w(TAG, "⚠️ Memória alta (" + usagePercent + "%) - cancelando requisição grande estimada em " + estimatedSizeMB + "MB");
                return false;
            }
            
            // Se a memória livre é menor que o mínimo (50MB), cancelar requisições grandes
            if (freeMB < MIN_FREE_MEMORY_MB_FOR_LARGE_REQUEST) {
                Log.w(TAG, "⚠️ Memória livre insuficiente (" + freeMB + "MB < " + MIN_FREE_MEMORY_MB_FOR_LARGE_REQUEST + "MB) - cancelando requisição grande");
                return false;
            }
            
            // Se a requisição estimada é maior que a memória livre, cancelar
            if (estimatedSizeMB > freeMB) {
                Log.w(TAG, "⚠️ Requisição muito grande (" + estimatedSizeMB + "MB > " + freeMB + "MB livre) - cancelando");
                return false;
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar memória", e);
            // When memory cannot be read, the request is allowed.
            return true; // Fail-safe: permitir se não conseguir verificar
        }
    }

    /**
     * Cancela todas as requisições Volley se a memória estiver crítica.
     * 
     * @param context Contexto da aplicação
     * @param requestQueue A queue a cancelar (null não faz nada)
     */
    public static void cancelAllRequestsIfMemoryLow(Context context, RequestQueue requestQueue) {
        if (requestQueue == null) return;
        
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            int usagePercent = (int) ((usedMemory * 100) / maxMemory);
            
            // Same 85% threshold as canMakeLargeRequest; the filter matches every request, so all
            // are cancelled, not just large ones.
            if (usagePercent >= MEMORY_LOW_THRESHOLD_PERCENT) {
                Log.w(TAG, "🔴 Memória crítica (" + usagePercent + "%) - cancelando todas as requisições Volley");
                requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true; // Cancel all requests
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao cancelar requisições", e);
        }
    }
}
