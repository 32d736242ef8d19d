package com.dalnero.fusion.cache;

import android.content.Context;
import android.util.Log;

import com.dalnero.fusion.managers.FutebolManager;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.services.SportsApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Cache inteligente para o módulo de futebol: guarda dados em memória com TTL.
 * Fornece APIs assíncronas para carregamento de campeonatos, jogos e bundle completo,
 * evitando chamadas repetidas de rede e gerenciando estados de carregamento.
 */
public class SmartFutebolCache {
    private static final String TAG = "SmartFutebolCache";
    
    // Tempos de vida do cache por tipo (em milissegundos).
    // - CACHE_TTL_CAMPEONATOS: campeonatos, 30 min
    // - CACHE_TTL_JOGOS: partidas, 5 min
    // - CACHE_TTL_EMERGENCY: 2 min
    private static final long CACHE_TTL_CAMPEONATOS = 30 * 60 * 1000; // 30 minutos
    /**
     * Jogos and the aggregated bundle share this TTL, because the bundle contains jogos.
     */
    private static final long CACHE_TTL_JOGOS = 5 * 60 * 1000; // 5 minutos
    private static final long CACHE_TTL_EMERGENCY = 2 * 60 * 1000; // 2 minutos
    
    // Contexto de aplicação e serviço de rede.
    private final Context context;
    private final SportsApiService apiService;
    
    // Caches em memória.
    private FutebolManager.FutebolData cachedData;
    private List<Campeonato> cachedCampeonatos;
    private List<Jogo> cachedJogos;
    
    // Timestamps para TTL de cada bloco de dados.
    private long dataLastUpdate = 0;
    private long campeonatosLastUpdate = 0;
    private long jogosLastUpdate = 0;
    
    // Estado de carregamento em curso (evita duplicidade de requisições).
    private volatile boolean isLoadingCampeonatos = false;
    private volatile boolean isLoadingJogos = false;
    private volatile boolean isLoadingData = false;
    
    /**
     * Construtor.
     * @param context contexto usado apenas para obter o application context e instância de serviços.
     */
    public SmartFutebolCache(Context context) {
        // Only the application context is kept, so the cache does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.apiService = SportsApiService.getInstance(context);
    }
    
    /**
     * Obtém dados completos de futebol, retornando do cache se ainda válido; caso contrário,
     * dispara o carregamento (campeonatos + jogos) de forma assíncrona.
     */
    public CompletableFuture<FutebolManager.FutebolData> getFastData() {
        long now = System.currentTimeMillis();
        
        // Fast path: retorna imediatamente se há cache fresco.
        if (cachedData != null && (now - dataLastUpdate) < CACHE_TTL_JOGOS) {
            Log.d(TAG, "⚡ Retornando dados do cache (válido por " + 
                  ((CACHE_TTL_JOGOS - (now - dataLastUpdate)) / 1000) + "s)");
            return CompletableFuture.completedFuture(cachedData);
        }
        
        // Evita duplicar requisições caso já exista uma em andamento.
        if (isLoadingData) {
            Log.d(TAG, "⏳ Carregamento em andamento, aguardando...");
            return waitForCurrentLoading();
        }
        
        // Carrega dados frescos (campeonatos + jogos em paralelo) e atualiza cache ao concluir.
        return loadFreshData();
    }
    
    /**
     * Retorna campeonatos do cache quando válido; senão, carrega do serviço e atualiza cache.
     */
    public CompletableFuture<List<Campeonato>> getFastCampeonatos() {
        long now = System.currentTimeMillis();
        
        // Fast path: cache ainda válido (TTL maior para campeonatos).
        if (cachedCampeonatos != null && (now - campeonatosLastUpdate) < CACHE_TTL_CAMPEONATOS) {
            Log.d(TAG, "⚡ Campeonatos do cache (válido por " + 
                  ((CACHE_TTL_CAMPEONATOS - (now - campeonatosLastUpdate)) / 1000) + "s)");
            // A copy is returned so that callers cannot change the cached list.
            return CompletableFuture.completedFuture(new ArrayList<>(cachedCampeonatos));
        }
        
        // Evita concorrência com uma requisição já em andamento.
        if (isLoadingCampeonatos) {
            return waitForCampeonatosLoading();
        }
        
        return loadFreshCampeonatos();
    }
    
    /**
     * Retorna jogos do cache quando válido; senão, carrega do serviço e atualiza cache.
     */
    public CompletableFuture<List<Jogo>> getFastJogos() {
        long now = System.currentTimeMillis();
        
        // Fast path: cache ainda válido (TTL menor para jogos).
        if (cachedJogos != null && (now - jogosLastUpdate) < CACHE_TTL_JOGOS) {
            Log.d(TAG, "⚡ Jogos do cache (válido por " + 
                  ((CACHE_TTL_JOGOS - (now - jogosLastUpdate)) / 1000) + "s)");
            return CompletableFuture.completedFuture(new ArrayList<>(cachedJogos));
        }
        
        // Evita concorrência com uma requisição já em andamento.
        if (isLoadingJogos) {
            return waitForJogosLoading();
        }
        
        return loadFreshJogos();
    }
    
    /**
     * Faz o carregamento fresco do bundle completo (campeonatos + jogos),
     * combina em FutebolData e atualiza o cache principal.
     */
    private CompletableFuture<FutebolManager.FutebolData> loadFreshData() {
        Log.d(TAG, "🌐 Carregando dados frescos da API");
        // The flag is set before the two inner requests start, so a concurrent getFastData call
        // waits instead of loading again.
        isLoadingData = true;
        
        // Carrega campeonatos e jogos em paralelo.
        CompletableFuture<List<Campeonato>> campeonatosFuture = getFastCampeonatos();
        CompletableFuture<List<Jogo>> jogosFuture = getFastJogos();
        
        return CompletableFuture.allOf(campeonatosFuture, jogosFuture)
            .thenApply(ignored -> {
                try {
                    List<Campeonato> campeonatos = campeonatosFuture.get();
                    List<Jogo> jogos = jogosFuture.get();
                    if (cachedCampeonatos == null || cachedJogos == null) {
                        throw new IllegalStateException("Dados incompletos: carregamento sem sucesso");
                    }
                    
                    // Empacota ambos conjuntos em um objeto agregado.
                    FutebolManager.FutebolData data = new FutebolManager.FutebolData(campeonatos, jogos);
                    // The bundle timestamp is taken after both halves finish. Its freshness is
                    // therefore counted from the combination time, not from when each list was
                    // fetched.
                    cachedData = data;
                    dataLastUpdate = System.currentTimeMillis();
                    
                    Log.d(TAG, "✅ Dados frescos carregados e cacheados: " + 
                          campeonatos.size() + " campeonatos, " + jogos.size() + " jogos");
                    return data;
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao combinar dados: " + e.getMessage());
                    
                    // Fallback: se falhar, reutiliza o cache existente.
                    if (cachedData != null) {
                        Log.w(TAG, "🔄 Usando cache antigo como fallback");
                        return cachedData;
                    }
                    
                    // Último recurso: retorna dados vazios.
                    return new FutebolManager.FutebolData(new ArrayList<>(), new ArrayList<>());
                } finally {
                    // The flag is cleared in finally, so waiters stop polling on both success and
                    // failure of the combination.
                    isLoadingData = false;
                }
            });
    }
    
    /**
     * Carregamento fresco de campeonatos com filtragem básica (apenas ativos válidos),
     * atualiza o cache e trata erros com fallback para a versão anterior.
     */
    private CompletableFuture<List<Campeonato>> loadFreshCampeonatos() {
        Log.d(TAG, "🌐 Carregando campeonatos frescos da API");
        isLoadingCampeonatos = true;
        
        // Dispara chamada à API e valida/filtra itens antes de cachear.
        return apiService.getCampeonatos()
            .thenApply(campeonatos -> {
                // Mantém apenas campeonatos ativos e válidos.
                List<Campeonato> filteredCampeonatos = new ArrayList<>();
                for (Campeonato campeonato : campeonatos) {
                    // Only championships that are both active and valid are cached. Filtered-out
                    // items are not kept anywhere.
                    if (campeonato.isAtivo() && campeonato.isValid()) {
                        filteredCampeonatos.add(campeonato);
                    }
                }
                
                cachedCampeonatos = filteredCampeonatos;
                campeonatosLastUpdate = System.currentTimeMillis();
                
                Log.d(TAG, "✅ Campeonatos frescos cacheados: " + filteredCampeonatos.size());
                return filteredCampeonatos;
            })
            .exceptionally(throwable -> {
                Log.e(TAG, "❌ Erro ao carregar campeonatos: " + throwable.getMessage());
                
                // Fallback: reutiliza versão anterior caso falhe.
                if (cachedCampeonatos != null) {
                    Log.w(TAG, "🔄 Usando cache antigo de campeonatos");
                    return new ArrayList<>(cachedCampeonatos);
                }
                
                return new ArrayList<>();
            })
            .whenComplete((result, throwable) -> {
                // Independentemente do resultado, marca fim do carregamento.
                isLoadingCampeonatos = false;
            });
    }
    
    /**
     * Carregamento fresco de jogos com validação básica,
     * atualiza o cache e trata erros com fallback para a versão anterior.
     */
    private CompletableFuture<List<Jogo>> loadFreshJogos() {
        Log.d(TAG, "🌐 Carregando jogos frescos da API");
        isLoadingJogos = true;
        
        // Dispara chamada à API e valida itens antes de cachear.
        return apiService.getJogos()
            .thenApply(jogos -> {
                // Filtra jogos inválidos.
                List<Jogo> filteredJogos = new ArrayList<>();
                for (Jogo jogo : jogos) {
                    if (jogo.isValid()) {
                        filteredJogos.add(jogo);
                    }
                }
                
                cachedJogos = filteredJogos;
                jogosLastUpdate = System.currentTimeMillis();
                
                Log.d(TAG, "✅ Jogos frescos cacheados: " + filteredJogos.size());
                return filteredJogos;
            })
            .exceptionally(throwable -> {
                Log.e(TAG, "❌ Erro ao carregar jogos: " + throwable.getMessage());
                
                // Fallback: reutiliza versão anterior caso falhe.
                if (cachedJogos != null) {
                    Log.w(TAG, "🔄 Usando cache antigo de jogos");
                    return new ArrayList<>(cachedJogos);
                }
                
                return new ArrayList<>();
            })
            .whenComplete((result, throwable) -> {
                // Finaliza o estado de carregamento.
                isLoadingJogos = false;
            });
    }
    
    /**
     * Aguarda o carregamento já em andamento do bundle completo sem bloquear a thread chamadora.
     * Faz polling curto do flag 'isLoadingData' e retorna o cache atual ao final.
     */
    private CompletableFuture<FutebolManager.FutebolData> waitForCurrentLoading() {
        return CompletableFuture.supplyAsync(() -> {
            // Polling stops after at most 100 × 100 ms = 10 s. After that, whatever is cached is
            // returned, even if the load has not finished.
            int attempts = 0;
            // Poll a cada 100ms, no máximo 10s (100 tentativas).
            while (isLoadingData && attempts < 100) {
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException e) {
                    // The interrupt status is restored before leaving the loop, so the pool thread
                    // still sees the interrupt.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // Se cache ainda não populado, retorna objeto vazio.
            FutebolManager.FutebolData data = cachedData;
            // If the cache is still empty after waiting, an empty bundle is returned instead of
            // null.
            return data != null ? data : new FutebolManager.FutebolData(new ArrayList<>(), new ArrayList<>());
        });
    }
    
    /**
     * Aguarda o carregamento de campeonatos em andamento (polling curto) e então retorna o cache.
     */
    private CompletableFuture<List<Campeonato>> waitForCampeonatosLoading() {
        // This waits at most 10 s (100 × 100 ms), then returns a copy of the current cache, or an
        // empty list.
        return CompletableFuture.supplyAsync(() -> {
            int attempts = 0;
            // Poll a cada 100ms, no máximo 10s (100 tentativas).
            while (isLoadingCampeonatos && attempts < 100) {
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            return cachedCampeonatos != null ? new ArrayList<>(cachedCampeonatos) : new ArrayList<>();
        });
    }
    
    /**
     * Aguarda o carregamento de jogos em andamento (polling curto) e então retorna o cache.
     */
    private CompletableFuture<List<Jogo>> waitForJogosLoading() {
        // This waits at most 10 s (100 × 100 ms), then returns a copy of the current cache, or an
        // empty list.
        return CompletableFuture.supplyAsync(() -> {
            int attempts = 0;
            // Poll a cada 100ms, no máximo 10s (100 tentativas).
            while (isLoadingJogos && attempts < 100) {
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            return cachedJogos != null ? new ArrayList<>(cachedJogos) : new ArrayList<>();
        });
    }
    
    /**
     * Força o refresh ignorando TTL e limpando o cache.
     */
    public CompletableFuture<FutebolManager.FutebolData> forceRefresh() {
        Log.d(TAG, "🔄 Forçando refresh do cache");
        
        // Zera timestamps e libera referências em memória (cache frio).
        cachedData = null;
        cachedCampeonatos = null;
        cachedJogos = null;
        dataLastUpdate = 0;
        campeonatosLastUpdate = 0;
        jogosLastUpdate = 0;
        
        return loadFreshData();
    }
    
    /**
     * Verifica se o cache de dados agregados está fresco segundo TTL de jogos.
     */
    public boolean isCacheValid() {
        long now = System.currentTimeMillis();
        // The bundle is judged by the jogos TTL of 5 min (300000 ms).
        return cachedData != null && (now - dataLastUpdate) < CACHE_TTL_JOGOS;
    }
    
    /**
     * Retorna a idade do cache de dados agregados em segundos.
     * Retorna -1 se não houver cache.
     */
    public long getCacheAgeSeconds() {
        if (cachedData == null) {
            // -1 means "no cache", which keeps it separate from a real age of 0 s.
            return -1;
        }
        // Integer division truncates. For example, an age of 1999 ms is reported as 1 s.
        return (System.currentTimeMillis() - dataLastUpdate) / 1000;
    }
    
    /**
     * Limpa todos os caches em memória (campeonatos, jogos, dados agregados) e respectivos timestamps.
     */
    public void clearCache() {
        Log.d(TAG, "🧹 Limpando cache completo");
        
        // Invalidação total: zera buffers e timestamps.
        cachedData = null;
        cachedCampeonatos = null;
        cachedJogos = null;
        dataLastUpdate = 0;
        campeonatosLastUpdate = 0;
        jogosLastUpdate = 0;
    }
    
    /**
     * Remove caches antigos por idade: campeonatos (> 1h), jogos (> 30min) e dados agregados (> 30min).
     */
    public void optimizeCache() {
        long now = System.currentTimeMillis();
        
        // Limpa campeonatos antigos (> 1 hora).
        if (cachedCampeonatos != null && (now - campeonatosLastUpdate) > 3600000) {
            cachedCampeonatos = null;
            campeonatosLastUpdate = 0;
            Log.d(TAG, "🧹 Cache de campeonatos antigo removido");
        }
        
        // Limpa jogos antigos (> 30 minutos).
        if (cachedJogos != null && (now - jogosLastUpdate) > 1800000) {
            cachedJogos = null;
            jogosLastUpdate = 0;
            Log.d(TAG, "🧹 Cache de jogos antigo removido");
        }
        
        // Limpa dados agregados velhos (> 30 minutos) para forçar refresh na próxima leitura.
        if (cachedData != null && (now - dataLastUpdate) > 1800000) {
            cachedData = null;
            dataLastUpdate = 0;
            Log.d(TAG, "🧹 Cache de dados antigo removido");
        }
    }
}
