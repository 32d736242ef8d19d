package com.dalnero.fusion.managers;

import android.content.Context;
import android.util.Log;

import com.dalnero.fusion.cache.SmartFutebolCache;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.services.SportsApiService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Gerenciador do módulo de futebol: junta o serviço da API de esportes (SportsApiService, com o
 * cache persistente SportsApiCache) e o cache em memória (SmartFutebolCache), e oferece os
 * filtros por esporte e campeonato usados pela tela de futebol.
 */
public class FutebolManager {
    private static final String TAG = "FutebolManager";

    /**
     * Not volatile. Every access goes through the synchronized getInstance.
     */
    private static FutebolManager instance;

    private final SportsApiService apiService;
    private final SmartFutebolCache smartCache;

    /**
     * Dados agregados do módulo: campeonatos e jogos de uma mesma carga.
     */
    public static class FutebolData {
        private final List<Campeonato> campeonatos;
        private final List<Jogo> jogos;

        public FutebolData(List<Campeonato> campeonatos, List<Jogo> jogos) {
            // A null list becomes an empty mutable list, so the getters never return null.
            this.campeonatos = campeonatos != null ? campeonatos : new ArrayList<>();
            this.jogos = jogos != null ? jogos : new ArrayList<>();
        }

        public List<Campeonato> getCampeonatos() {
            return campeonatos;
        }

        public List<Jogo> getJogos() {
            return jogos;
        }
    }

    public interface FutebolDataCallback {
        void onSuccess(FutebolData data);
        void onError(String error);
    }

    public static synchronized FutebolManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context counts. Later calls return the same instance
            // whatever context they pass.
            instance = new FutebolManager(context.getApplicationContext());
        }
        return instance;
    }

    private FutebolManager(Context context) {
        this.apiService = SportsApiService.getInstance(context);
        this.smartCache = new SmartFutebolCache(context);
    }

    /**
     * Prepara o manager antes de uma carga: descarta do cache em memória os dados antigos.
     */
    public void initialize() {
        smartCache.optimizeCache();
        Log.d(TAG, "Inicializado (cache v\u00e1lido: " + smartCache.isCacheValid() + ")");
    }

    /**
     * Carrega campeonatos e jogos (cache em memória quando fresco, senão a API), com os
     * campeonatos ordenados pela prioridade informada pela API (1 primeiro).
     */
    public CompletableFuture<FutebolData> loadData() {
        return smartCache.getFastData().thenApply(data -> {
            // The sort runs on a copy so the cache's own list keeps its order. List.sort is
            // stable, so championships with equal priority keep the API order.
            List<Campeonato> campeonatos = new ArrayList<>(data.getCampeonatos());
            campeonatos.sort(Comparator.comparingInt(Campeonato::getPrioridade));
            Log.d(TAG, "Dados carregados: " + campeonatos.size() + " campeonatos, "
                    + data.getJogos().size() + " jogos");
            // The games are copied too, so a caller editing the result does not touch the cache.
            return new FutebolData(campeonatos, new ArrayList<>(data.getJogos()));
        });
    }

    /**
     * Busca os jogos de novo na API, sem cache, para atualizar status e placar ao vivo.
     */
    public CompletableFuture<List<Jogo>> refreshLiveJogos() {
        return apiService.getJogosFreshNoCache();
    }

    /**
     * Descarta os dois caches (persistente e em memória) e recarrega da API.
     */
    public CompletableFuture<FutebolData> forceRefresh() {
        apiService.clearCache();
        return smartCache.forceRefresh();
    }

    /**
     * Jogos do esporte informado (sem diferenciar maiúsculas); esporte vazio devolve todos.
     */
    public List<Jogo> filterGamesByEsporte(List<Jogo> jogos, String esporte) {
        List<Jogo> filtrados = new ArrayList<>();
        if (jogos == null) {
            return filtrados;
        }
        for (Jogo jogo : jogos) {
            // A null or blank esporte matches every game. Each game must have a non-null esporte,
            // because trim() is called on it.
            if (esporte == null || esporte.trim().isEmpty()
                    || esporte.trim().equalsIgnoreCase(jogo.getEsporte().trim())) {
                filtrados.add(jogo);
            }
        }
        return filtrados;
    }

    /**
     * Jogos do campeonato informado; sem campeonato (null) devolve todos.
     */
    public List<Jogo> filterJogosByCampeonato(String campeonatoId, List<Jogo> jogos) {
        List<Jogo> filtrados = new ArrayList<>();
        if (jogos == null) {
            return filtrados;
        }
        for (Jogo jogo : jogos) {
            // Exact, case-sensitive match. Unlike the sport filter, an empty id only matches games
            // whose id is also empty.
            if (campeonatoId == null || campeonatoId.equals(jogo.getCampeonatoId())) {
                filtrados.add(jogo);
            }
        }
        return filtrados;
    }

    /**
     * Esportes presentes nos jogos, na ordem em que aparecem, sem repetir (sem diferenciar
     * maiúsculas).
     */
    public List<String> getEsportesDisponiveis(List<Jogo> jogos) {
        // Keyed by the lowercased name; the value keeps the first spelling seen. Example:
        // "Futebol", "futebol ", "Basquete" gives ["Futebol", "Basquete"].
        Map<String, String> esportes = new LinkedHashMap<>();
        if (jogos != null) {
            for (Jogo jogo : jogos) {
                String esporte = jogo.getEsporte().trim();
                if (!esporte.isEmpty() && !esportes.containsKey(esporte.toLowerCase())) {
                    esportes.put(esporte.toLowerCase(), esporte);
                }
            }
        }
        return new ArrayList<>(esportes.values());
    }
}
