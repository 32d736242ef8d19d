package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.Jogo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe utilitária para encontrar canais correspondentes aos jogos
 * baseada na lista de canais da playlist
 * Usa cache em memória, executor dedicado e índice pré-processado
 */
public class ChannelMatcher {
    
    private static final String TAG = "ChannelMatcher";
    private static final String PREFS_NAME = "channel_matcher_cache";
    private static final String KEY_INDEX_VERSION = "index_version";
    private static final String KEY_PLAYLIST_HASH = "playlist_hash";
    private static final String KEY_INDEX_DATA = "index_data";
    private static final int INDEX_VERSION = 1;
    
    // ExecutorService dedicado para preloadIndex
    private static final ExecutorService preloadExecutor = Executors.newSingleThreadExecutor();
    
    // Threshold de 75%
    private static final int MATCH_THRESHOLD = 75;
    private static final int FUZZY_MATCH_THRESHOLD = 80;
    
    // Cache em memória por jogo
    private Map<String, List<Canal>> channelCache = new HashMap<>();
    
    // Cache de busca por nome de canal específico (TTL: 1 hora)
    private static final Map<String, CacheEntry<List<Canal>>> channelNameCache = new HashMap<>();
    private static final long CHANNEL_NAME_CACHE_TTL_MS = 60 * 60 * 1000; // 1 hora
    private static final long CHANNEL_CACHE_TTL_MS = 30 * 60 * 1000L; // 30 min
    private final List<ContentItem> playlistChannels = new ArrayList<>();
    private long lastPlaylistLoadMs = 0L;
    
    // Índice pré-processado por nome normalizado
    private final Map<String, List<ContentItem>> channelIndexByName = new HashMap<>();
    private volatile boolean indexBuilt = false;
    
    // Padrões compilados uma vez
    private static final Pattern PATTERN_DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern PATTERN_NON_ALPHANUMERIC = Pattern.compile("[^a-z0-9\\s]");
    private static final Pattern PATTERN_COMMON_TERMS = Pattern.compile(
        "\\b(hd|full hd|4k|uhd|premium|plus|brasil|brazil|tv|canal|channel|fhd|sd|hdtv|plano|max)\\b", 
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern PATTERN_MULTIPLE_SPACES = Pattern.compile("\\s+");
    
    // Termos proibidos para filtrar canais de região portuguesa
    private static final String[] FORBIDDEN_REGION_TERMS = {
        "portugal", "portugues", "português", "portuguese",
        "(pt)", "[pt]", " pt ", "-pt", " pt-", "pt-", "pt_", "_pt_",
        " lus ", "luso", "lusitania", "angola", "moçambique", "mozambique",
        "caboverde", "caboverde", "timor", "guinebissau", "guiné-bissau"
    };
    
    private static final String[] FORBIDDEN_GROUP_TERMS = {
        "portugal", "portugues", "português", "portuguese",
        "internacional", "internacionais", "international",
        "estrangeiro", "estrangeiros", "foreign",
        "europeu", "europeus", "europe",
        "global", "world", "mundial",
        "latino", "latinos", "latin",
        "africa", "áfrica", "africano", "africanos"
    };
    
    // Contexto para acessar provedores
    private final Context context;
    private final XtreamDataManager xtreamDataManager;
    
    // Padrões de busca específicos para canais de esporte
    private static final Map<String, String[]> CHANNEL_PATTERNS = new HashMap<>();
    
    static {
        // Padrões para Sport TV
        CHANNEL_PATTERNS.put("sportv", new String[]{"sportv", "sport tv", "sporttv"});
        CHANNEL_PATTERNS.put("sportv 2", new String[]{"sportv 2", "sport tv 2", "sporttv 2"});
        CHANNEL_PATTERNS.put("sportv 3", new String[]{"sportv 3", "sport tv 3", "sporttv 3"});
        
        // Padrões para Globo
        CHANNEL_PATTERNS.put("globo", new String[]{"globo", "rede globo", "tv globo"});
        
        // Padrões para outros canais
        CHANNEL_PATTERNS.put("sbt", new String[]{"sbt", "sistema brasileiro"});
        CHANNEL_PATTERNS.put("band", new String[]{"band", "bandeirantes", "rede bandeirantes"});
        CHANNEL_PATTERNS.put("record", new String[]{"record", "rede record", "tv record"});
        
        // Padrões para ESPN
        CHANNEL_PATTERNS.put("espn", new String[]{"espn", "espn brasil"});
        CHANNEL_PATTERNS.put("espn 2", new String[]{"espn 2", "espn2"});
        CHANNEL_PATTERNS.put("espn 3", new String[]{"espn 3", "espn3"});
        CHANNEL_PATTERNS.put("espn 4", new String[]{"espn 4", "espn4"});
        
        // Padrões para Fox Sports
        CHANNEL_PATTERNS.put("fox sports", new String[]{"fox sports", "fox sport", "foxsports"});
        CHANNEL_PATTERNS.put("fox sports 2", new String[]{"fox sports 2", "fox sport 2", "foxsports 2"});
        
        // Padrões para Premiere (canais específicos)
        CHANNEL_PATTERNS.put("premiere", new String[]{"premiere", "premiere fc", "pfc"});
        CHANNEL_PATTERNS.put("premiere 2", new String[]{"premiere 2", "premiere fc 2"});
        CHANNEL_PATTERNS.put("premiere 3", new String[]{"premiere 3", "premiere fc 3"});
        CHANNEL_PATTERNS.put("premiere 4", new String[]{"premiere 4", "premiere fc 4"});
        CHANNEL_PATTERNS.put("premiere 5", new String[]{"premiere 5", "premiere fc 5"});
        CHANNEL_PATTERNS.put("premiere 6", new String[]{"premiere 6", "premiere fc 6"});
        CHANNEL_PATTERNS.put("premiere 7", new String[]{"premiere 7", "premiere fc 7"});
        
        // Padrões para Combate
        CHANNEL_PATTERNS.put("combate", new String[]{"combate", "canal combate"});
        
        // Padrões para Band Sports
        CHANNEL_PATTERNS.put("band sports", new String[]{"band sports", "bandsports"});
        
        // Padrões para TNT Sports
        CHANNEL_PATTERNS.put("tnt sports", new String[]{"tnt sports", "tnt", "space"});
        
        // Padrões para HBO Max
        CHANNEL_PATTERNS.put("hbo max", new String[]{"hbo max", "hbomax"});
        
        // Padrões para Disney+
        CHANNEL_PATTERNS.put("disney+", new String[]{"disney+", "disney plus", "disney"});
        CHANNEL_PATTERNS.put("disney", new String[]{"disney+", "disney plus", "disney"});
        
        // Padrões para Fox
        CHANNEL_PATTERNS.put("fox", new String[]{"fox", "fox channel"});
        
        // Padrões para TNT
        CHANNEL_PATTERNS.put("tnt", new String[]{"tnt", "tnt series"});
    }
    
    public ChannelMatcher(Context context) {
        this.context = context;
        this.xtreamDataManager = XtreamDataManager.getInstance(context);
    }
    
    /**
     * Encontra canais correspondentes para um jogo específico
     * Usa correspondência exata de nomes para priorizar precisão
     */
    public List<Canal> findChannelsForGame(Jogo jogo) {
        if (jogo == null || !jogo.temCanais()) {
            return new ArrayList<>();
        }
        
        String gameId = jogo.getId();
        
        // Verificar cache
        if (channelCache.containsKey(gameId)) {
            return channelCache.get(gameId);
        }
        
        List<Canal> canaisEncontrados = new ArrayList<>();
        
        // Processar cada canal listado no jogo
        for (String nomeCanal : jogo.getCanaisDisponiveis()) {
            List<Canal> matches = findChannelsByName(nomeCanal);
            canaisEncontrados.addAll(matches);
        }
        
        // Remover duplicatas
        canaisEncontrados = removeDuplicates(canaisEncontrados);
        
        // Ordenar por prioridade esportiva
        canaisEncontrados.sort((c1, c2) -> Integer.compare(
            c2.getPrioridadeEsportiva(), c1.getPrioridadeEsportiva()));
        
        // Salvar no cache
        if (!canaisEncontrados.isEmpty()) {
            channelCache.put(gameId, canaisEncontrados);
        }
        
        return canaisEncontrados;
    }
    
    /**
     * Encontra canais por nome específico (tenta LiveChannelSearchHelper primeiro)
     * Usa o ChannelNameMatcher para o match nas demais etapas
     * 
     * ATENÇÃO: Para jogos (ex: "RC Lens vs Lyon"), use findChannelsForGame() em vez disso!
     * Este método é para nomes de CANAIS específicos (ex: "SporTV", "ESPN Brasil")
     */
    public List<Canal> findChannelsByName(String nomeCanal) {
        if (nomeCanal == null || nomeCanal.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        // PASSO 1: Fora da main thread, tentar busca no LiveChannelSearchHelper
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LiveChannelSearchHelper.MatchResult matchResult = LiveChannelSearchHelper.findBestMatch(context, nomeCanal.trim(), null);
            if (matchResult != null && matchResult.channel != null) {
                List<Canal> result = new ArrayList<>();
                result.add(convertContentItemToCanal(matchResult.channel));
                return result;
            }
        }
        
        // PASSO 2: Se falhar, tentar no cache de nomes
        String cacheKey = nomeCanal.toLowerCase().trim();
        synchronized (channelNameCache) {
            CacheEntry<List<Canal>> cached = channelNameCache.get(cacheKey);
            if (cached != null && !cached.isExpired(CHANNEL_NAME_CACHE_TTL_MS)) {
                // A copy is returned so callers cannot change the cached list. Step 1 results are
                // never stored here, so off the main thread a hit in LiveChannelSearchHelper
                // always bypasses this cache.
                return new ArrayList<>(cached.data);
            }
        }
        
        List<Canal> resultados = new ArrayList<>();
        
        // PASSO 3: Buscar na playlist em etapas
        
        // Primeiro: busca exata (máxima prioridade)
        List<Canal> exactMatches = searchExactInPlaylist(cacheKey);
        if (!exactMatches.isEmpty()) {
            resultados.addAll(exactMatches);
        }
        
        // Segundo: correspondência por padrões conhecidos
        if (resultados.isEmpty()) {
            String keyPadrao = cacheKey;
            String[] padroes = CHANNEL_PATTERNS.get(keyPadrao);
            if (padroes != null) {
                for (String padrao : padroes) {
                    List<Canal> matches = searchInPlaylist(padrao);
                    resultados.addAll(matches);
                }
            }
        }
        
        // Terceiro: busca direta com o nome fornecido
        if (resultados.isEmpty()) {
            List<Canal> directMatches = searchInPlaylist(cacheKey);
            resultados.addAll(directMatches);
        }
        
        // Quarto: busca fuzzy com threshold aumentado
        if (resultados.isEmpty()) {
            List<Canal> fuzzyMatches = fuzzySearchInPlaylist(cacheKey);
            resultados.addAll(fuzzyMatches);
        }
        
        // Remover duplicatas
        resultados = removeDuplicates(resultados);
        
        // Salvar no cache de nomes
        synchronized (channelNameCache) {
            // Only non-empty results are cached, so a name that found nothing is searched again on
            // the next call.
            if (!resultados.isEmpty()) {
                channelNameCache.put(cacheKey, new CacheEntry<>(new ArrayList<>(resultados)));
            }
        }
        
        // Sem resultado: retornar vazio, sem criar mock
        if (resultados.isEmpty()) {
            Log.w(TAG, "⚠️ Nenhum canal válido encontrado para '" + nomeCanal + "'");
        }
        
        return resultados;
    }
    
     /**
      * Busca exata na playlist
      * Prioridade máxima para matches exatos de nomes
      */
     private List<Canal> searchExactInPlaylist(String searchTerm) {
         List<Canal> resultados = new ArrayList<>();
         
         try {
             List<ContentItem> canaisPlaylist = getPlaylistChannels();
             if (canaisPlaylist.isEmpty()) {
                 return resultados;
             }
             
             buildChannelIndexIfNeeded(canaisPlaylist);
             
             String searchNormalized = normalizeChannelName(searchTerm);
             String searchLower = searchTerm.toLowerCase().trim();
             
             // Busca exata no pool original
             for (ContentItem canal : canaisPlaylist) {
                 if (canal != null && canal.getTitle() != null) {
                     if (shouldSkipByRegion(searchTerm, canal)) {
                         continue;
                     }
                     String canalTitle = canal.getTitle().toLowerCase().trim();
                     
                     // A plain lowercase title equality is tried first. The normalized comparison
                     // below is the fallback, and it is skipped when the search normalizes to
                     // empty so blank terms cannot match blank titles.
                     if (canalTitle.equals(searchLower)) {
                         resultados.add(convertContentItemToCanal(canal));
                         continue;
                     }
                     
                     String canalNormalized = normalizeChannelName(canal.getTitle());
                     if (canalNormalized.equals(searchNormalized) && !searchNormalized.isEmpty()) {
                         resultados.add(convertContentItemToCanal(canal));
                     }
                 }
             }
             
         } catch (Exception e) {
             Log.e(TAG, "Erro na busca exata: " + e.getMessage());
         }
         
         return resultados;
     }
    
    /**
     * Busca na playlist por padrão específico
     * Usa ChannelNameMatcher com threshold de 75% e validações adicionais
     * Usa índice pré-processado quando houver match exato normalizado
     */
    private List<Canal> searchInPlaylist(String searchTerm) {
        List<Canal> resultados = new ArrayList<>();
        List<ChannelMatch> matchesComScore = new ArrayList<>();
        
        try {
            List<ContentItem> canaisPlaylist = getPlaylistChannels();
            
            if (canaisPlaylist.isEmpty()) {
                Log.w(TAG, "Lista de canais da playlist vazia para '" + searchTerm + "'");
                return resultados;
            }
            
            buildChannelIndexIfNeeded(canaisPlaylist);
            
            // Normalizar termo de busca usando ChannelNameMatcher
            String searchNormalized = normalizeChannelName(searchTerm);
            
            // Tentar busca no índice primeiro (mais eficiente)
            List<ContentItem> indexedMatches = channelIndexByName.get(searchNormalized);
            // Any hit in the normalized index is scored 100 and skips isValidMatch. The full scan
            // below runs only when every indexed item was absent or filtered by region.
            if (indexedMatches != null && !indexedMatches.isEmpty()) {
                // Encontrado no índice - adicionar com score alto
                for (ContentItem match : indexedMatches) {
                    if (match != null) {
                        if (shouldSkipByRegion(searchTerm, match)) {
                            continue;
                        }
                        Canal canalOriginal = convertContentItemToCanal(match);
                        // Match exato no índice: score 100
                        ChannelMatch cm = new ChannelMatch(canalOriginal, 100);
                        matchesComScore.add(cm);
                    }
                }
            }
            
            // Se não encontrou no índice, fazer busca completa
            if (matchesComScore.isEmpty()) {
                for (ContentItem canal : canaisPlaylist) {
                    if (canal != null && canal.getTitle() != null) {
                        if (shouldSkipByRegion(searchTerm, canal)) {
                            continue;
                        }
                        String canalNormalized = normalizeChannelName(canal.getTitle());
                        
                        // Calcular score usando ChannelNameMatcher
                        int score = ChannelNameMatcher.calculateMatchScore(
                            searchNormalized, 
                            canalNormalized, 
                            searchTerm, 
                            canal.getTitle(),
                            canal.getGroup()
                        );
                        
                        // Threshold 75%
                        if (score >= MATCH_THRESHOLD) {
                            // Validação adicional
                            if (isValidMatch(searchTerm, canal.getTitle(), score)) {
                                Canal canalOriginal = convertContentItemToCanal(canal);
                                matchesComScore.add(new ChannelMatch(canalOriginal, score));
                            }
                        }
                    }
                }
            }
            
            // Ordenar por score (maior primeiro)
            if (!matchesComScore.isEmpty()) {
                // The sort is stable, so candidates with equal scores keep their playlist order.
                matchesComScore.sort((a, b) -> Integer.compare(b.score, a.score));
                
                // Extrair canais na ordem do score
                for (ChannelMatch cm : matchesComScore) {
                    resultados.add(cm.canal);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao buscar na playlist: " + e.getMessage());
        }
        
        if (resultados.isEmpty()) {
            Log.w(TAG, "Nenhum canal correspondente encontrado para '" + searchTerm + "'");
        }
        
        return resultados;
    }
    
    /**
     * CLASSE INTERNA: Segura canal com seu score de match
     */
    private static final class ChannelMatch {
        final Canal canal;
        final int score;
        
        ChannelMatch(Canal canal, int score) {
            this.canal = canal;
            this.score = score;
        }
    }
    
    /**
     * Entrada de cache com instante de criação para controle de TTL
     */
    private static class CacheEntry<T> {
        final T data;
        final long timestamp;
        
        CacheEntry(T data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isExpired(long ttl) {
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }
    
    /**
     * Constrói índice de canais pré-processado por nome normalizado
     * Chamado sob demanda na primeira busca
     */
    private void buildChannelIndexIfNeeded(List<ContentItem> canaisPlaylist) {
        // This is a double-checked fast path without a lock. indexBuilt is volatile, but
        // channelIndexByName is a plain HashMap that is only written under its own monitor. An
        // empty index is always treated as not built, so a playlist whose titles all normalize to
        // "" gets rebuilt on every call.
        if (indexBuilt && !channelIndexByName.isEmpty()) {
            return; // Já construído
        }
        
        synchronized (channelIndexByName) {
            if (indexBuilt && !channelIndexByName.isEmpty()) {
                return; // Construído por outra thread
            }
            
            // Calcular hash da playlist para validar cache
            String playlistHash = calculatePlaylistHash(canaisPlaylist);
            
            // Tentar carregar do cache primeiro
            if (loadIndexFromCache(playlistHash)) {
                indexBuilt = true;
                return;
            }
            
            // Construir índice do zero
            Map<String, List<ContentItem>> newIndex = new HashMap<>();
            
            for (ContentItem canal : canaisPlaylist) {
                if (canal != null && canal.getTitle() != null) {
                    String normalized = normalizeChannelName(canal.getTitle());
                    if (!normalized.isEmpty()) {
                        // Titles that normalize to the empty string are never indexed. This keeps
                        // lookups for terms that also normalize to empty from matching every such
                        // channel.
                        newIndex.computeIfAbsent(normalized, k -> new ArrayList<>()).add(canal);
                    }
                }
            }
            
            // Atualizar índice compartilhado
            channelIndexByName.clear();
            channelIndexByName.putAll(newIndex);
            indexBuilt = true;
            
            // Salvar no cache (método não-bloqueante)
            saveIndexToCache(playlistHash);
        }
    }
    
    /**
     * Calcula hash da playlist para validação de cache
     * Usa apenas tamanho + amostra para ser muito rápido
     */
    private String calculatePlaylistHash(List<ContentItem> canaisPlaylist) {
        if (canaisPlaylist == null || canaisPlaylist.isEmpty()) {
            return "empty";
        }
        
        // Hash baseado em tamanho + amostra de 3 primeiros títulos
        StringBuilder sb = new StringBuilder();
        sb.append(canaisPlaylist.size());
        
        // Usar apenas 3 amostras para ser rápido
        for (int i = 0; i < Math.min(3, canaisPlaylist.size()); i++) {
            if (canaisPlaylist.get(i) != null && canaisPlaylist.get(i).getTitle() != null) {
                sb.append(canaisPlaylist.get(i).getTitle().hashCode());
            }
        }
        
        // The hash is built from the list size plus the hashCodes of at most the first three
        // non-null titles. Example: 500 channels whose first titles are "A", "B" and "C" give the
        // string "500656667", and its hashCode is the key. Two playlists with the same size and
        // the same first three titles produce the same key.
        return String.valueOf(sb.toString().hashCode());
    }
    
    /**
     * Lê o índice salvo no SharedPreferences
     * O índice salvo não contém itens, então sempre retorna false e força a reconstrução
     */
    private boolean loadIndexFromCache(String playlistHash) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int cachedVersion = prefs.getInt(KEY_INDEX_VERSION, 0);
            String cachedHash = prefs.getString(KEY_PLAYLIST_HASH, "");
            String indexData = prefs.getString(KEY_INDEX_DATA, null);
            
            if (cachedVersion == INDEX_VERSION && cachedHash.equals(playlistHash) && indexData != null) {
                // Carregar índice serializado
                JSONObject json = new JSONObject(indexData);
                channelIndexByName.clear();
                
                // Apenas percorre as chaves, sem recriar os ContentItem em memória
                JSONArray names = json.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        json.getJSONArray(names.getString(i));
                    }
                }
            }
            
            // The loop over the stored names only reads each entry and never fills
            // channelIndexByName. This method therefore always returns false, even after clearing
            // the map on a version and hash hit, and the caller always rebuilds the index from the
            // playlist.
            return false; // Forçar rebuild
        } catch (Exception e) {
            Log.w(TAG, "Erro ao carregar índice do cache: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Salva versão e hash do índice no SharedPreferences
     * Operação não-bloqueante
     */
    private void saveIndexToCache(String playlistHash) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // Salvar versão e hash
            editor.putInt(KEY_INDEX_VERSION, INDEX_VERSION);
            editor.putString(KEY_PLAYLIST_HASH, playlistHash);
            
            // ⚠️ NÃO serializar o índice inteiro - apenas salvar um flag de válido
            editor.putString(KEY_INDEX_DATA, "{}"); // Flag vazio
            
            editor.apply(); // Não-bloqueante
        } catch (Exception e) {
            Log.w(TAG, "Erro ao salvar índice no cache: " + e.getMessage());
        }
    }
    
    /**
     * FALLBACK: Busca fuzzy como último recurso (threshold aumentado)
     */
    private List<Canal> fuzzySearchInPlaylist(String searchTerm) {
        List<Canal> resultados = new ArrayList<>();
        
        try {
            List<ContentItem> canaisPlaylist = getPlaylistChannels();
            if (canaisPlaylist.isEmpty()) return resultados;
            
            buildChannelIndexIfNeeded(canaisPlaylist);
            String searchNormalized = normalizeChannelName(searchTerm);
            List<ChannelMatch> fuzzyMatches = new ArrayList<>();
            
            String[] searchWords = searchTerm.split("\\s+");

            for (ContentItem canal : canaisPlaylist) {
                if (canal == null || canal.getTitle() == null) continue;
                if (shouldSkipByRegion(searchTerm, canal)) continue;
                
                String canalNormalized = normalizeChannelName(canal.getTitle());
                
                // Calcular score combinando múltiplas estratégias
                int score = ChannelNameMatcher.calculateMatchScore(
                    searchNormalized, 
                    canalNormalized, 
                    searchTerm, 
                    canal.getTitle(),
                    canal.getGroup()
                );
                
                // Threshold aumentado (80%)
                if (score >= FUZZY_MATCH_THRESHOLD) {
                    // Validação adicional: pelo menos 50% das palavras do termo de busca devem estar no canal
                    if (isValidMatch(searchTerm, canal.getTitle(), score)) {
                        fuzzyMatches.add(new ChannelMatch(convertContentItemToCanal(canal), score));
                    }
                }
            }
            
            // Ordenar por score decrescente
            if (!fuzzyMatches.isEmpty()) {
                fuzzyMatches.sort((a, b) -> Integer.compare(b.score, a.score));
                
                // Retornar apenas os top 3 melhores matches
                int limite = Math.min(3, fuzzyMatches.size());
                for (int i = 0; i < limite; i++) {
                    resultados.add(fuzzyMatches.get(i).canal);
                }
            }
            
            // Remover duplicatas
            resultados = removeDuplicates(resultados);
            
        } catch (Exception e) {
            Log.e(TAG, "Erro na busca fuzzy: " + e.getMessage());
        }
        
        return resultados;
    }
    
    /**
     * Remove canais duplicados (por ID, nome ou URL do stream)
     */
    private List<Canal> removeDuplicates(List<Canal> canais) {
        // The check is quadratic, comparing each channel with every one already kept. The first
        // occurrence wins and the input order is preserved.
        List<Canal> resultado = new ArrayList<>();
        
        for (Canal canal : canais) {
            boolean duplicado = false;
            for (Canal existente : resultado) {
                if (isSameChannel(canal, existente)) {
                    duplicado = true;
                    break;
                }
            }
            
            if (!duplicado) {
                resultado.add(canal);
            }
        }
        
        return resultado;
    }
    
    /**
     * Verifica se dois canais são iguais
     */
    private boolean isSameChannel(Canal c1, Canal c2) {
        // The fields are compared in priority order: id, then name ignoring case, then stream URL.
        // The first field present on both channels decides the result, so two items with different
        // ids are distinct even if their names match. If no field is present on both, the channels
        // are treated as different.
        if (c1.getId() != null && c2.getId() != null) {
            return c1.getId().equals(c2.getId());
        }
        if (c1.getNome() != null && c2.getNome() != null) {
            return c1.getNome().equalsIgnoreCase(c2.getNome());
        }
        if (c1.getStreamUrl() != null && c2.getStreamUrl() != null) {
            return c1.getStreamUrl().equals(c2.getStreamUrl());
        }
        return false;
    }
    
    /**
     * Cria canais mock para demonstração
     */
    private List<Canal> createMockChannels(String searchTerm) {
        List<Canal> mockChannels = new ArrayList<>();
        String searchLower = searchTerm.toLowerCase();
        
        if (searchLower.contains("sportv")) {
            mockChannels.add(new Canal("sportv1", "SporTV", "https://logoeps.com/sportv-logo.png", "http://stream.sportv.com", true, 1080));
            if (searchLower.contains("2")) {
                mockChannels.add(new Canal("sportv2", "SporTV 2", "https://logoeps.com/sportv2-logo.png", "http://stream.sportv2.com", true, 720));
            }
        }
        
        if (searchLower.contains("globo")) {
            mockChannels.add(new Canal("globo", "Globo", "https://logoeps.com/globo-logo.png", "http://stream.globo.com", true, 1080));
        }
        
        if (searchLower.contains("premiere")) {
            mockChannels.add(new Canal("premiere", "Premiere", "https://logoeps.com/premiere-logo.png", "http://stream.premiere.com", true, 1080));
        }
        
        if (searchLower.contains("espn")) {
            mockChannels.add(new Canal("espn", "ESPN Brasil", "https://logoeps.com/espn-logo.png", "http://stream.espn.com", true, 720));
        }
        
        if (searchLower.contains("band")) {
            mockChannels.add(new Canal("band", "Band", "https://logoeps.com/band-logo.png", "http://stream.band.com", true, 720));
        }
        
        return mockChannels;
    }

    private List<ContentItem> getPlaylistChannels() {
        synchronized (playlistChannels) {
            // This returns a snapshot copy while the cached list is non-empty and younger than 30
            // minutes by elapsedRealtime. An empty list is never served from cache, so each call
            // retries loading.
            if (!playlistChannels.isEmpty()
                    && SystemClock.elapsedRealtime() - lastPlaylistLoadMs < CHANNEL_CACHE_TTL_MS) {
                return new ArrayList<>(playlistChannels);
            }
        }

        // Fonte principal: mergePools; se vazio, tenta o XtreamDataManager.
        List<ContentItem> loaded = LiveChannelSearchHelper.mergePools(context, null);
        if (loaded.isEmpty()) {
            loaded = fetchPlaylistChannels();
        }
        if (loaded.isEmpty()) {
            loaded = LiveChannelSearchHelper.mergePools(context, null);
        }

        synchronized (playlistChannels) {
            // An empty or null load leaves the previous list and its timestamp untouched, and the
            // existing list is returned instead.
            if (loaded != null && !loaded.isEmpty()) {
                playlistChannels.clear();
                playlistChannels.addAll(loaded);
                lastPlaylistLoadMs = SystemClock.elapsedRealtime();
                Log.i(TAG, "Playlist carregada para matching: " + playlistChannels.size() + " canais");
            } else {
                Log.w(TAG, "Playlist vazia para matching (Room/cache ainda não prontos)");
            }
            return new ArrayList<>(playlistChannels);
        }
    }

    /**
     * Converte ContentItem para Canal (público para outros componentes)
     */
    public Canal contentItemToCanal(ContentItem item) {
        return convertContentItemToCanal(item);
    }

    private List<ContentItem> fetchPlaylistChannels() {
        List<ContentItem> cached = xtreamDataManager.getChannelsDomainCache();
        if (cached != null && !cached.isEmpty()) {
            return new ArrayList<>(cached);
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // These are one-element arrays so the anonymous callback can write results back to locals
        // declared outside it.
        final List<ContentItem>[] holder = new List[1];
        final String[] error = new String[1];

        xtreamDataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> channels) {
                if (channels != null && !channels.isEmpty()) {
                    holder[0] = new ArrayList<>(channels);
                }
                latch.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                error[0] = errorMessage;
                latch.countDown();
            }
        });

        try {
            // The wait is capped at 15 seconds and is skipped on the main thread. After a timeout or an interrupt the code falls
            // through and checks the domain cache once more. A late onSuccess may still write
            // holder[0], but nothing reads it after that point.
            if (Looper.myLooper() != Looper.getMainLooper()
                    && !latch.await(15, TimeUnit.SECONDS)) {
                Log.w(TAG, "Timeout ao carregar canais da playlist");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }

        if (holder[0] != null && !holder[0].isEmpty()) {
            return holder[0];
        }

        // Tentar novamente o cache de domínio antes de desistir
        cached = xtreamDataManager.getChannelsDomainCache();
        if (cached != null && !cached.isEmpty()) {
            return new ArrayList<>(cached);
        }
        if (error[0] != null) {
            Log.w(TAG, "Falha ao carregar canais da playlist: " + error[0]);
        }
        return new ArrayList<>();
    }

    private Canal convertContentItemToCanal(ContentItem item) {
        String logo = item.getLogo();
        if (logo == null || logo.isEmpty()) {
            // coverUrl is used only when the logo is null or empty. If neither is set, the logo
            // becomes "".
            if (item.getCoverUrl() != null && !item.getCoverUrl().isEmpty()) {
                logo = item.getCoverUrl();
            }
        }

        Canal canal = new Canal(
                item.getId() != null ? item.getId() : String.valueOf(item.hashCode()),
                item.getTitle() != null ? item.getTitle() : "Canal",
                logo != null ? logo : "",
                item.getUrl(),
                true,
                Canal.Qualidade.FULL_HD.getResolucao()
        );
        canal.setCategoria(item.getGroup());
        canal.setGrupo(item.getGroup());
        return canal;
    }
    
    /**
     * Wrapper para ChannelNameMatcher.isBroadcasterOnlyInParentheses
     * Verifica se o nome do candidato contém o nome buscado apenas entre parênteses
     */
    private boolean isBroadcasterOnlyInParentheses(String nomeBuscado, String nomeCandidato) {
        return ChannelNameMatcher.isBroadcasterOnlyInParentheses(nomeBuscado, nomeCandidato);
    }
    
    /**
     * Wrapper para ChannelNameMatcher.calculateMatchScore
     */
    private int calculateMatchScore(String searchNormalized, String canalNormalized, 
                                    String searchOriginal, String canalOriginal) {
        return ChannelNameMatcher.calculateMatchScore(searchNormalized, canalNormalized, 
                                                       searchOriginal, canalOriginal);
    }
    
    /**
     * Wrapper para ChannelNameMatcher.normalizeChannelName
     */
    private String normalizeChannelName(String original) {
        return ChannelNameMatcher.normalizeChannelName(original);
    }
    
    
    /**
     * Método para obter o melhor canal para um jogo
     * Retorna o canal com maior prioridade esportiva
     */
    public Canal getBestChannelForGame(Jogo jogo) {
        List<Canal> canais = findChannelsForGame(jogo);
        
        if (canais.isEmpty()) {
            return null;
        }
        
        // Escolher o de maior prioridade (o primeiro em caso de empate)
        Canal melhor = canais.get(0);
        for (Canal canal : canais) {
            // The comparison is strict, so ties keep the earlier channel. The list is already
            // sorted by this priority, so this normally returns element 0.
            if (canal.getPrioridadeEsportiva() > melhor.getPrioridadeEsportiva()) {
                melhor = canal;
            }
        }
        return melhor;
    }
    
    /**
     * Método para limpar o cache manualmente
     */
    public void clearCache() {
        channelCache.clear();
        
        // Limpar também o cache de nomes
        synchronized (channelNameCache) {
            channelNameCache.clear();
        }
        
        // Limpar índice em memória
        synchronized (channelIndexByName) {
            // indexBuilt is reset under the same monitor used by the builder, so the next search
            // rebuilds the index.
            channelIndexByName.clear();
            indexBuilt = false;
        }
        
        // Limpar cache persistente
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // This clears all persisted keys, so the next build writes the version and hash again.
            prefs.edit().clear().apply();
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar cache persistente: " + e.getMessage());
        }
    }
    
    /**
     * Pré-constrói índice em background
     * Reutiliza o executor dedicado ao invés de criar nova thread
     */
    public void preloadIndex() {
        try {
            // Verificar se executor não está fechado
            if (!preloadExecutor.isShutdown()) {
                // All preloads run on one shared static single-thread executor, so builds queue up
                // instead of running concurrently. After shutdown() this method only logs and
                // returns.
                preloadExecutor.execute(() -> {
                    try {
                        List<ContentItem> lista = getPlaylistChannels();
                        if (!lista.isEmpty()) {
                            buildChannelIndexIfNeeded(lista);
                        } else {
                            Log.w(TAG, "⚠️ Nenhum canal disponível para pré-carregar índice");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao pré-carregar índice: " + e.getMessage());
                    }
                });
                // NÃO chamar shutdown() aqui - reutilizar executor para próximos preloads
            } else {
                Log.w(TAG, "⚠️ preloadExecutor está shutdown, pulando preloadIndex");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao executar preloadIndex", e);
        }
    }
    
    /**
     * Encerra o executor de pré-carregamento
     * Usa try-catch para evitar crash se o ExecutorService já estiver fechado
     */
    public static void shutdown() {
        try {
            if (preloadExecutor != null && !preloadExecutor.isShutdown()) {
                // The executor is static, so shutting it down disables preloadIndex for every
                // instance.
                preloadExecutor.shutdown();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao fazer shutdown do preloadExecutor", e);
        }
    }
    
    /**
     * Método para obter estatísticas do cache
     */
    public String getCacheStats() {
        return "Cache de canais: " + channelCache.size() + " jogos mapeados";
    }
    
    /**
     * Verifica se um canal está disponível
     */
    public boolean isChannelAvailable(String nomeCanal) {
        List<Canal> canais = findChannelsByName(nomeCanal);
        return !canais.isEmpty();
    }
    
    /**
     * Obtém todos os canais disponíveis para filtragem
     */
    public List<Canal> getAllSportsChannels() {
        List<Canal> allChannels = new ArrayList<>();
        
        // Buscar canais de esporte conhecidos
        for (String pattern : CHANNEL_PATTERNS.keySet()) {
            // Iterating a HashMap keySet gives no fixed order, but the final sort by priority
            // makes the output order independent of it, apart from ties.
            List<Canal> channels = findChannelsByName(pattern);
            allChannels.addAll(channels);
        }
        
        // Remover duplicatas
        allChannels = removeDuplicates(allChannels);
        
        // Ordenar por prioridade esportiva
        allChannels.sort((c1, c2) -> Integer.compare(
            c2.getPrioridadeEsportiva(), c1.getPrioridadeEsportiva()));
        
        return allChannels;
    }
    /**
     * Verifica se o canal deve ser ignorado por ser de Portugal ou de grupo estrangeiro,
     * a menos que a própria busca peça por essa região
     */
    private boolean shouldSkipByRegion(String searchTerm, ContentItem candidate) {
        if (searchTerm == null || candidate == null) {
            return false;
        }
        String searchLower = searchTerm.toLowerCase(Locale.ROOT).trim();
        String name = candidate.getTitle() != null ? candidate.getTitle().toLowerCase(Locale.ROOT).trim() : "";
        String group = candidate.getGroup() != null ? candidate.getGroup().toLowerCase(Locale.ROOT).trim() : "";
        boolean isForbidden = containsForbiddenTerm(name, FORBIDDEN_REGION_TERMS)
            || containsForbiddenTerm(group, FORBIDDEN_GROUP_TERMS);
        // The search counts as asking for the region if it contains any region or group term. This
        // also matches substrings such as "pt-" inside longer words.
        boolean searchAsksRegion = containsForbiddenTerm(searchLower, FORBIDDEN_REGION_TERMS) || containsForbiddenTerm(searchLower, FORBIDDEN_GROUP_TERMS);
        if (isForbidden && !searchAsksRegion) {
            return true;
        }
        // A channel in a group containing "portugal" is also skipped unless its name contains the
        // full search term. Because "portugal" is in FORBIDDEN_GROUP_TERMS, this check only
        // applies when the first rule did not already skip it.
        if (group.contains("portugal") && !name.contains(searchLower) && !searchAsksRegion) {
            return true;
        }
        return false;
    }

    /**
     * Procura termos proibidos na string informada
     */
    private boolean containsForbiddenTerm(String value, String[] list) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (String term : list) {
            // This is plain substring matching, not word matching. For example, "world" also
            // matches inside longer group names.
            if (value.contains(term)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Validação rigorosa de match
     * Adiciona validações extras para evitar falsos positivos
     */
    private boolean isValidMatch(String searchTerm, String canalEncontrado, int score) {
        if (searchTerm == null || canalEncontrado == null) return false;
        
        String searchLower = searchTerm.toLowerCase().trim();
        String canalLower = canalEncontrado.toLowerCase().trim();
        
        // Regra 0a: Buscas extremamente curtas precisam ser iguais exatamente
        if (searchLower.length() < 3 && !canalLower.equals(searchLower)) {
            return false;
        }
        
        // Regra: Filtrar canais de região portuguesa
        
        // Verificar se contém termos proibidos
        if (containsForbiddenTerm(canalLower, FORBIDDEN_REGION_TERMS)) {
            // Só deixar passar se a busca explicitamente pedir por esse termo
            if (!containsForbiddenTerm(searchLower, FORBIDDEN_REGION_TERMS)) {
                return false;
            }
        }
        
        // REGRA: Rejeitar matches onde a palavra buscada está apenas no broadcaster
        // Ex: "RC Lens" vs "Streaming España LIVE WEC 2026 (RC Lens)" deve ser rejeitado
        if (isBroadcasterOnlyInParentheses(searchTerm, canalEncontrado)) {
            return false;
        }

        // Rejeitar títulos de evento/jogo quando a busca é por uma emissora linear
        if (ChannelNameMatcher.isGameEventStreamTitle(canalEncontrado)
                && ChannelNameMatcher.isLinearBroadcasterSearch(searchTerm)) {
            return false;
        }
        
        // Regra 1: Score mínimo de 75%
        if (score < MATCH_THRESHOLD) {
            return false;
        }
        
        // Regra 2: Verificar se palavras-chave do nome buscado estão no resultado
        String[] searchWords = searchLower.split("\\s+");
        int matchedWords = 0;
        for (String word : searchWords) {
            // Only words of 3 or more characters are counted. Shorter words still count toward
            // searchWords.length.
            if (word.length() >= 3 && canalLower.contains(word)) {
                matchedWords++;
            }
        }
        
        // Pelo menos 50% das palavras devem estar presentes
        if (searchWords.length > 1 && matchedWords < searchWords.length / 2) {
            return false;
        }
        
        // Match válido!
        return true;
    }
}
