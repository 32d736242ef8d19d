/*
 * Loads the app's catalog of channels, movies and series, preferring XtreamDataManager and falling
 * back to parsing an M3U playlist whose URL is stored under "m3u_url" in the "AppPrefs"
 * preferences. Fresh loads and the playlist fallback pass their result through cacheM3U, which
 * keeps it in memory, stamps the load time in preferences and, on a shared two-thread executor,
 * writes copies to DataCacheManager, OptimizedCacheManager as JSON, and the Room movie and series
 * tables. getSeriesWithEpisodes finds a series by title in that in-memory content. When episodes
 * are missing it asks XtreamCodesService for get_series_info and turns the reply into seasons with
 * a recursive parser that accepts many JSON shapes. The useXtreamApi flag, set by whichever load
 * path ran last, decides whether that API fetch is tried.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.dalnero.fusion.database.ImperioDatabase;
import com.dalnero.fusion.database.daos.MoviesDao;
import com.dalnero.fusion.database.daos.SeriesDao;
import com.dalnero.fusion.database.entities.MovieEntity;
import com.dalnero.fusion.database.entities.SeriesEntity;
import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gerenciador centralizado de M3U
 * Singleton para evitar carregamento múltiplo e garantir consistência
 * Suporta tanto M3U quanto Xtream Codes API
 */
public class M3UManager {
    private static final String TAG = "M3UManager";
    /**
     * Preference key inside "AppPrefs": cacheM3U writes it, clearCache removes it, and
     * isCacheValid reads it.
     */
    private static final String PREF_LAST_LOAD_TIME = "last_m3u_load_time";
    /**
     * 5 * 60 * 1000 = 300000 ms. It is the freshness window in isCacheValid and the time-to-live
     * handed to DataCacheManager.
     */
    private static final long CACHE_DURATION = 5 * 60 * 1000; // 5 minutos em milissegundos

    /**
     * Created lazily by getInstance under the class lock and then shared by every caller.
     */
    private static M3UManager instance;
    /**
     * Always the application context (see the constructor), so the singleton does not hold on to
     * whatever component first asked for it.
     */
    private Context context;

    /**
     * Raw playlist entries. It is filled only by the M3U fallback; Xtream loads store an empty
     * list here.
     */
    private List<M3UParser.M3UItem> cachedItems;
    /**
     * Shared by reference, not copied. loadChannelsOnly replaces its channel list in place, and
     * getSeriesWithEpisodes writes fetched series groups into its series map, so holders of this
     * object see those changes.
     */
    private ContentOrganizer.OrganizedContent cachedOrganizedContent;

    /**
     * In-memory mirror of the persisted timestamp. isCacheValid reads the preference, not this
     * field.
     */
    private long lastLoadTime = 0;
    private IPTVService iptvService;
    private XtreamCodesService xtreamService;
    private OptimizedCacheManager optimizedCache;

    /**
     * Set to true by the Xtream load paths and to false by processM3UItems. getSeriesWithEpisodes
     * only calls get_series_info while it is true.
     */
    private boolean useXtreamApi = false; // Flag para indicar se está usando API Xtream
    /**
     * Static, so every manager shares two worker threads. Both the cache write task and the Room
     * write task it queues run here.
     */
    private static final ExecutorService ioExecutor = Executors.newFixedThreadPool(2);

    // Callback para resultado
    public interface M3ULoadCallback {
        void onSuccess(List<M3UParser.M3UItem> items, ContentOrganizer.OrganizedContent organized);
        void onError(String error);
    }

    /**
     * Each manager owns one XtreamCodesService. That service supplies the server URL and
     * credentials for episode URLs, and clearCache cancels its requests.
     */
    private M3UManager(Context context) {
        this.context = context.getApplicationContext();
        this.iptvService = new IPTVService(context);
        this.xtreamService = new XtreamCodesService(context);
        this.optimizedCache = OptimizedCacheManager.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers. Once the instance
     * exists, later context arguments are ignored.
     */
    public static synchronized M3UManager getInstance(Context context) {
        if (instance == null) {
            instance = new M3UManager(context);
        }
        return instance;
    }

    /**
     * Refreshes only live channels through XtreamDataManager. Movies and series already held in
     * cachedOrganizedContent are kept, and only the channel list is swapped.
     */
    public void loadChannelsOnly(final M3ULoadCallback callback) {
        Log.d(TAG, "🔵 loadChannelsOnly() CHAMADO - Redirecionando para XtreamDataManager (Xtream API)");

        try {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(context);
            dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                @Override
                public void onSuccess(List<ContentItem> channels) {
                    ContentOrganizer.OrganizedContent organized;
                    // Reuses the same object so its movies and series survive and earlier holders
                    // see the new channels. Without a cache, the result has channels only.
                    if (cachedOrganizedContent != null) {
                        organized = cachedOrganizedContent;
                        organized.getChannels().clear();
                        organized.getChannels().addAll(channels);
                    } else {
                        organized = new ContentOrganizer.OrganizedContent();
                        organized.getChannels().addAll(channels);
                    }

                    useXtreamApi = true;
                    // Passing an empty list leaves cachedItems empty; the organized content is
                    // what gets persisted.
                    cacheM3U(new ArrayList<>(), organized);
                    callback.onSuccess(new ArrayList<>(), organized);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } catch (Throwable t) {
            // Catches failures thrown while the request is being set up. Failures that arrive
            // later come through onError.
            Log.e(TAG, "Erro em loadChannelsOnly", t);
            callback.onError("Erro ao carregar canais via Xtream API: " + t.getMessage());
        }
    }

    /**
     * Tries three sources in turn: XtreamDataManager's preview snapshot, then a full Xtream load,
     * then, if that load fails, the M3U playlist at the stored URL.
     */
    public void loadM3U(final M3ULoadCallback callback) {
        Log.d(TAG, "🔵 loadM3U() CHAMADO - Redirecionando para XtreamDataManager (Xtream API)");

        try {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(context);

            XtreamDataManager.OrganizedContent snapshot = dataManager.getPreviewContentSnapshot();
            // Kids are copied below but not tested here. A snapshot holding only kids items falls
            // through to the full load.
            if (snapshot != null
                    && (!snapshot.getChannels().isEmpty()
                    || !snapshot.getMovies().isEmpty()
                    || !snapshot.getSeries().isEmpty())) {
                ContentOrganizer.OrganizedContent organized = new ContentOrganizer.OrganizedContent();
                organized.getChannels().addAll(snapshot.getChannels());
                organized.getMovies().addAll(snapshot.getMovies());
                organized.getSeries().addAll(snapshot.getSeries());
                organized.getKids().addAll(snapshot.getKids());
                useXtreamApi = true;
                // This path does not call cacheM3U, so the in-memory cache, the stored timestamp
                // and the persisted copies stay as they were.
                callback.onSuccess(new ArrayList<>(), organized);
                return;
            }

            dataManager.loadAllContent(new XtreamDataManager.LoadCallback() {
                @Override
                public void onSuccess(XtreamDataManager.OrganizedContent xtreamContent) {
                    ContentOrganizer.OrganizedContent organized = new ContentOrganizer.OrganizedContent();
                    organized.getChannels().addAll(xtreamContent.getChannels());
                    organized.getMovies().addAll(xtreamContent.getMovies());
                    organized.getSeries().addAll(xtreamContent.getSeries());
                    organized.getKids().addAll(xtreamContent.getKids());
                    useXtreamApi = true;

                    cacheM3U(new ArrayList<>(), organized);
                    callback.onSuccess(new ArrayList<>(), organized);
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Xtream API falhou no loadM3U(). Acionando contingência M3U real: " + error);
                    // The default is an empty string, and a whitespace-only URL is treated as
                    // missing, so no fallback is attempted.
                    String m3uUrl = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                            .getString("m3u_url", "");
                    if (m3uUrl == null || m3uUrl.trim().isEmpty()) {
                        callback.onError("Erro ao carregar via Xtream API: " + error + " (sem URL M3U para fallback)");
                        return;
                    }
                    // Parsing runs synchronously on whichever thread delivered the Xtream error.
                    loadM3UFromUrlDirect(m3uUrl, callback);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Erro em loadM3U", t);
            callback.onError("Erro ao carregar via Xtream API: " + t.getMessage());
        }
    }

    /**
     * Thin wrapper that only adds a log line before the direct fallback.
     */
    private void loadM3UFromUrl(String m3uUrl, M3ULoadCallback callback) {
        Log.d(TAG, "🔵 loadM3UFromUrl() - executando parser M3U real para contingência");
        loadM3UFromUrlDirect(m3uUrl, callback);
    }

    private void loadM3UFromUrlDirect(String m3uUrl, M3ULoadCallback callback) {
        // Exceptions from parsing are reported here. processM3UItems catches its own failures.
        try {
            List<M3UParser.M3UItem> items = M3UParser.parseFromUrl(context, m3uUrl);
            processM3UItems(items, callback);
        } catch (Exception e) {
            Log.e(TAG, "Erro no fallback M3U direto", e);
            callback.onError("Erro ao processar fallback M3U: " + e.getMessage());
        }
    }

    /**
     * Organiza os items M3U, define tipo e grupo padrão e guarda em cache
     */
    private void processM3UItems(List<M3UParser.M3UItem> items, M3ULoadCallback callback) {
        // ContentOrganizer.organize splits the items into buckets. Each non-null item then gets a
        // type string and, when its group is null or blank, a default group; a movie whose group
        // is "  " becomes "Filmes".
        try {
            // Organiza os canais
            ContentOrganizer.OrganizedContent organized = ContentOrganizer.organize(items);

            // Define tipo para FILMES
            for (ContentItem movie : organized.getMovies()) {
                if (movie != null) {
                    movie.setType("movie");
                    if (movie.getGroup() == null || movie.getGroup().trim().isEmpty()) {
                        movie.setGroup("Filmes");
                    }
                }
            }

            // Define tipo para SÉRIES
            for (ContentItem series : organized.getSeries()) {
                if (series != null) {
                    series.setType("series");
                    if (series.getGroup() == null || series.getGroup().trim().isEmpty()) {
                        series.setGroup("Séries");
                    }
                }
            }

            // Define tipo para CANAIS
            for (ContentItem channel : organized.getChannels()) {
                if (channel != null) {
                    channel.setType("channel");
                    if (channel.getGroup() == null || channel.getGroup().trim().isEmpty()) {
                        channel.setGroup("Canais");
                    }
                }
            }

            // Atualiza flag
            useXtreamApi = false;

            // Cache dos resultados
            cacheM3U(items, organized);

            // This call sits inside the try, so an exception thrown by the caller's onSuccess is
            // caught below and also reported through onError.
            callback.onSuccess(items, organized);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao organizar fallback M3U", e);
            callback.onError("Erro ao organizar fallback M3U: " + e.getMessage());
        }
    }

    /**
     * Força recarregar a lista M3U, ignorando o cache
     */
    public void reloadM3U(M3ULoadCallback callback) {
        // clearCache does not touch XtreamDataManager itself, so loadM3U still checks that
        // manager's preview snapshot first.
        clearCache();
        loadM3U(callback);
    }

    /**
     * Verifica se o cache ainda é válido
     */
    private boolean isCacheValid() {
        // Content counts only if it has channels, movies or series; kids alone do not count. After
        // that, only the age of the stored timestamp decides.
        boolean hasCachedOrganized = cachedOrganizedContent != null
                && (!cachedOrganizedContent.getChannels().isEmpty()
                || !cachedOrganizedContent.getMovies().isEmpty()
                || !cachedOrganizedContent.getSeries().isEmpty());
        boolean hasCachedPlaylist = cachedItems != null && !cachedItems.isEmpty();

        if (!hasCachedOrganized && !hasCachedPlaylist) {
            return false;
        }

        long lastLoad = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getLong(PREF_LAST_LOAD_TIME, 0);
        // If the load was at time t, a check at t+299999 passes and one at t+300000 fails. A
        // missing key reads as 0, which makes the elapsed time huge, so the check fails.
        return (System.currentTimeMillis() - lastLoad) < CACHE_DURATION;
    }

    /**
     * Salva dados no cache
     */
    private void cacheM3U(List<M3UParser.M3UItem> items, ContentOrganizer.OrganizedContent organized) {
        // Copies the list so later changes to the caller's list do not change the cache. Null
        // stays null.
        this.cachedItems = items != null ? new ArrayList<>(items) : null;
        // Kept by reference. The background task below reads this same object later, so it
        // persists whatever the lists hold when it runs.
        this.cachedOrganizedContent = organized;
        this.lastLoadTime = System.currentTimeMillis();

        // Salva tempo de última carga
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_LAST_LOAD_TIME, lastLoadTime)
                .apply();

        // Salva em background (MemCache/Disk/Room) para manter acesso rápido e fallback offline.
        ioExecutor.execute(() -> {
            try {
                DataCacheManager cacheManager = DataCacheManager.getInstance(context);
                // The same key that getCachedOrganizedContent restores from, with a five-minute
                // time-to-live.
                cacheManager.putData("organized_content", organized, CACHE_DURATION);

                // Salvar no OptimizedCacheManager (JSON puro)
                saveToOptimizedCache(organized);

                // Salva também no Room.
                saveToRoomDatabase(organized);
                
                // Atualiza apenas a data geral no GeneralManager
                optimizedCache.updateGeneralDate();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao salvar cache em background", e);
            }
        });
    }

    /**
     * Salva conteúdo organizado no banco Room
     */
    private void saveToRoomDatabase(ContentOrganizer.OrganizedContent organized) {
        // Each table is replaced only when the new list is non-empty. After a channels-only
        // refresh with no cached content, the movie list is empty, so the existing movie rows
        // stay.
        ioExecutor.execute(() -> {
            try {
                // Obtém instância do banco
                ImperioDatabase database = ImperioDatabase.getInstance(context);
                
                MoviesDao moviesDao = database.moviesDao();
                SeriesDao seriesDao = database.seriesDao();

                // Converte e salva FILMES
                List<MovieEntity> movieEntities = new ArrayList<>();
                for (ContentItem movie : organized.getMovies()) {
                    if (movie != null) {
                        // The same derived category goes into both category arguments of the
                        // entity.
                        String category = extractCategoryFromGroup(movie.getGroup());
                        movieEntities.add(new MovieEntity(movie, category, category));
                    }
                }
                
                if (!movieEntities.isEmpty()) {
                    // Old rows are deleted only after the new list is known to be non-empty.
                    moviesDao.deleteAllMovies(); // Limpa dados antigos
                    moviesDao.insertMovies(movieEntities);
                }

                // Converte e salva SÉRIES
                List<SeriesEntity> seriesEntities = new ArrayList<>();
                for (ContentItem series : organized.getSeries()) {
                    if (series != null) {
                        String category = extractCategoryFromGroup(series.getGroup());
                        seriesEntities.add(new SeriesEntity(series, category, category));
                    }
                }

                if (!seriesEntities.isEmpty()) {
                    seriesDao.deleteAllSeries(); // Limpa dados antigos
                    seriesDao.insertSeries(seriesEntities);
                }


            } catch (Exception e) {
                // Silencioso
            }
        });
    }

    /**
     * Extrai categoria do grupo
     */
    private String extractCategoryFromGroup(String group) {
        // Takes the segment after the first pipe, or the whole trimmed group. "A|B|C" gives "B",
        // "|Drama" gives "Drama", "Drama|" gives "Drama" (split drops the trailing empty part),
        // and "A| " trims to empty and gives "Geral".
        if (group == null || group.isEmpty()) return "Geral";

        String category;
        // Se tem pipe, pega a segunda parte (ou a primeira, se só houver uma)
        if (group.contains("|")) {
            String[] parts = group.split("\\|");
            if (parts.length > 1) {
                category = parts[1].trim();
            } else {
                category = parts[0].trim();
            }
        } else {
            category = group.trim();
        }

        return category.isEmpty() ? "Geral" : category;
    }

    /**
     * Salva dados no OptimizedCacheManager (Método auxiliar interno do M3UManager)
     */
    private void saveToOptimizedCache(ContentOrganizer.OrganizedContent organized) {
        // Each list is saved as JSON only when it is non-empty, so an empty bucket leaves the
        // previously saved JSON for that type in place. Errors are only logged.
        try {
            Gson gson = new Gson();

            // Séries
            if (!organized.getSeries().isEmpty()) {
                String seriesJson = gson.toJson(organized.getSeries());
                optimizedCache.saveSeriesJson(seriesJson);
            }

            // Filmes
            if (!organized.getMovies().isEmpty()) {
                String moviesJson = gson.toJson(organized.getMovies());
                optimizedCache.saveMoviesJson(moviesJson);
            }

            // Canais (Live)
            if (!organized.getChannels().isEmpty()) {
                String liveJson = gson.toJson(organized.getChannels());
                optimizedCache.saveLiveJson(liveJson);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar no cache otimizado", e);
        }
    }

    /**
     * Limpa o cache e força recarga na próxima chamada
     */
    public void clearCache() {
        // Resets the in-memory state only. The DataCacheManager, OptimizedCacheManager and Room
        // copies are not removed, so getCachedOrganizedContent may still restore content
        // afterwards.
        cachedItems = null;
        cachedOrganizedContent = null;
        lastLoadTime = 0;
        try {
            if (xtreamService != null) {
                // Cancels this manager's in-flight Xtream requests and clears that service's
                // account-scoped memory caches, then logs how many requests were cancelled.
                int cancelled = xtreamService.cancelAllXtreamRequests("m3u_manager_account_scope_clear");
                xtreamService.clearAccountScopedMemoryCaches("m3u_manager_account_scope_clear");
                MigrationFlags.log("ACCOUNT_SCOPE_REQUESTS_CANCELLED subsystem=M3UManager count="
                        + cancelled + " reason=m3u_manager_account_scope_clear");
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar XtreamCodesService interno do M3UManager", e);
        }

        // Limpa registro de tempo
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_LAST_LOAD_TIME)
                .apply();
        Log.d(TAG, "Cache limpo");
    }

    /**
     * Retorna o conteúdo cacheado se houver
     */
    public ContentOrganizer.OrganizedContent getCachedOrganizedContent() {
        // Tenta em memória primeiro
        if (cachedOrganizedContent != null) {
            // Memory wins. The DataCacheManager copy is only read when memory is empty.
            return cachedOrganizedContent;
        }

        // Se null, tenta restaurar do DataCacheManager
        DataCacheManager cacheManager = DataCacheManager.getInstance(context);
        ContentOrganizer.OrganizedContent restored = cacheManager.getData("organized_content",
                ContentOrganizer.OrganizedContent.class);
        if (restored != null) {
            // The restored content becomes the in-memory cache, but useXtreamApi and the stored
            // timestamp are left unchanged.
            this.cachedOrganizedContent = restored;
            Log.d(TAG, "Conteúdo restaurado do cache persistente");
            return cachedOrganizedContent;
        }

        return null;
    }

    /**
     * Interface para callback de série
     */
    public interface SeriesCallback {
        void onSeriesFound(ContentOrganizer.SeriesGroup seriesGroup);
        void onSeriesNotFound(String error);
    }

    /**
     * Busca uma série e seus episódios pelo nome
     */
    public void getSeriesWithEpisodes(String seriesName, SeriesCallback callback) {
        // Matches titles case-insensitively and works in three stages: a get_series_info fetch
        // when the Xtream flag is set, then groups already attached in memory, then a fresh
        // loadM3U followed by the same lookup. Results after a fetch arrive asynchronously on the
        // service's callback.
        Log.d(TAG, "Buscando série com episódios: " + seriesName);

        // 1. PRIORIDADE: API Xtream
        if (useXtreamApi && cachedOrganizedContent != null) {
            Log.d(TAG, "Usando API Xtream Codes para buscar episódios...");

            for (ContentItem seriesItem : cachedOrganizedContent.getSeries()) {
                if (seriesItem == null || seriesItem.getTitle() == null
                        || !seriesItem.getTitle().equalsIgnoreCase(seriesName)) {
                    continue;
                }
                Log.d(TAG, "Série encontrada no cache: " + seriesItem.getTitle());
                String serverId = seriesItem.getId();
                if (serverId != null && !serverId.isEmpty()) {
                    // Captura variável final para uso em responses
                    final ContentItem finalSeriesItem = seriesItem;
                    
                    xtreamService.getSeriesInfo(serverId, new XtreamCodesService.SeriesInfoCallback() {
                        @Override
                        public void onSuccess(org.json.JSONObject response) {
                            try {
                                ContentOrganizer.SeriesGroup seriesGroup = convertXtreamSeriesInfoToSeriesGroup(response, finalSeriesItem);
                                
                                // A null group or one with no seasons is reported as not found
                                // rather than as an empty series.
                                if (seriesGroup != null && !seriesGroup.seasons.isEmpty()) {
                                    Log.d(TAG, "Episódios carregados via API! Temporadas: " + seriesGroup.seasons.size());
                                    
                                    // Atualiza cache local
                                    finalSeriesItem.setSeriesGroup(seriesGroup);
                                    // Stores the group both on the item and in the series map
                                    // keyed by the series id, so the local stage can answer
                                    // without a request.
                                    cachedOrganizedContent.getSeriesMap().put(finalSeriesItem.getId(), seriesGroup);
                                    
                                    callback.onSeriesFound(seriesGroup);
                                } else {
                                    Log.w(TAG, "Série não tem episódios na API");
                                    callback.onSeriesNotFound("Série não tem episódios disponíveis");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao processar episódios da API", e);
                                callback.onSeriesNotFound("Erro ao processar episódios: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Erro ao buscar episódios via API: " + error);
                            callback.onSeriesNotFound("Erro ao buscar episódios: " + error);
                        }
                    });
                    // Returns right after dispatching; the callback fires once the request
                    // completes.
                    return;
                }
            }
        }

        // 2. FALLBACK: Cache Local (Se API falhar ou não disponível)
        if (cachedOrganizedContent != null) {
            Log.d(TAG, "Buscando no cache...");
            for (ContentItem item : cachedOrganizedContent.getSeries()) {
                if (item != null && item.getTitle() != null && item.getTitle().equalsIgnoreCase(seriesName)) {
                    Log.d(TAG, "Série encontrada no cache: " + item.getTitle());
                    
                    // Episodes already attached to the item win over the series map lookup below.
                    if (item.getSeriesGroup() != null) {
                        Log.d(TAG, "SeriesGroup encontrado! Temporadas: " + item.getSeriesGroup().seasons.size());
                        callback.onSeriesFound(item.getSeriesGroup());
                        return;
                    }
                    
                    ContentOrganizer.SeriesGroup seriesGroup = cachedOrganizedContent.getSeriesMap().get(item.getId());
                    if (seriesGroup != null) {
                        Log.d(TAG, "SeriesGroup encontrado no seriesMap! Temporadas: " + seriesGroup.seasons.size());
                        callback.onSeriesFound(seriesGroup);
                        return;
                    }
                    
                    // Se chegou aqui, o item existe mas não tem episódios carregados.
                    // Tenta usar API Xtream para esta série específica
                    if (useXtreamApi && item.getId() != null && !item.getId().isEmpty()) {
                        Log.d(TAG, "SeriesGroup null no cache, tentando buscar via API Xtream Codes...");
                        xtreamService.getSeriesInfo(item.getId(), new XtreamCodesService.SeriesInfoCallback() {
                            @Override
                            public void onSuccess(org.json.JSONObject response) {
                                try {
                                    ContentOrganizer.SeriesGroup sg = convertXtreamSeriesInfoToSeriesGroup(response, item);
                                    if (sg != null && !sg.seasons.isEmpty()) {
                                        Log.d(TAG, "Episódios carregados via API! Temporadas: " + sg.seasons.size());
                                        item.setSeriesGroup(sg);
                                        cachedOrganizedContent.getSeriesMap().put(item.getId(), sg);
                                        callback.onSeriesFound(sg);
                                    } else {
                                        Log.w(TAG, "Série não tem episódios na API");
                                        callback.onSeriesNotFound("Série não tem episódios disponíveis");
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Erro ao processar episódios da API", e);
                                    callback.onSeriesNotFound("Erro ao processar episódios: " + e.getMessage());
                                }
                            }
                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "Erro ao buscar episódios via API: " + error);
                                callback.onSeriesNotFound("Erro ao buscar episódios: " + error);
                            }
                        });
                        return;
                    }
                }
            }
            // Reached when nothing matches, or when a match has no episodes and the API cannot be
            // used; both cases fall through to a reload.
            Log.w(TAG, "Série não encontrada no cache: " + seriesName);
        }

        // 3. ÚLTIMO RECURSO: Recarregar M3U (Fallback final)
        Log.d(TAG, "Carregando M3U para buscar série...");
        // loadM3U may return the preview snapshot without caching it, so this stage searches the
        // delivered organized object and stores fetched groups there, not in
        // cachedOrganizedContent.
        loadM3U(new M3ULoadCallback() {
            @Override
            public void onSuccess(List<M3UParser.M3UItem> items, ContentOrganizer.OrganizedContent organized) {
                Log.d(TAG, "M3U carregado. Buscando série: " + seriesName);
                for (ContentItem item : organized.getSeries()) {
                    if (item != null && item.getTitle() != null && item.getTitle().equalsIgnoreCase(seriesName)) {
                        Log.d(TAG, "Série encontrada: " + item.getTitle());
                        
                        if (item.getSeriesGroup() != null) {
                            Log.d(TAG, "SeriesGroup encontrado! Temporadas: " + item.getSeriesGroup().seasons.size());
                            callback.onSeriesFound(item.getSeriesGroup());
                            return;
                        }
                        
                        ContentOrganizer.SeriesGroup seriesGroup = organized.getSeriesMap().get(item.getId());
                        if (seriesGroup != null) {
                            Log.d(TAG, "SeriesGroup encontrado no seriesMap! Temporadas: " + seriesGroup.seasons.size());
                            callback.onSeriesFound(seriesGroup);
                            return;
                        }
                        
                        // Tenta buscar via API Xtream se possível
                        if (useXtreamApi && item.getId() != null && !item.getId().isEmpty()) {
                            Log.d(TAG, "SeriesGroup null, tentando buscar via API Xtream Codes...");
                            xtreamService.getSeriesInfo(item.getId(), new XtreamCodesService.SeriesInfoCallback() {
                                @Override
                                public void onSuccess(org.json.JSONObject response) {
                                    try {
                                        ContentOrganizer.SeriesGroup sg = convertXtreamSeriesInfoToSeriesGroup(response, item);
                                        if (sg != null && !sg.seasons.isEmpty()) {
                                            Log.d(TAG, "Episódios carregados via API! Temporadas: " + sg.seasons.size());
                                            item.setSeriesGroup(sg);
                                            organized.getSeriesMap().put(item.getId(), sg);
                                            callback.onSeriesFound(sg);
                                        } else {
                                            Log.w(TAG, "Série não tem episódios na API");
                                            callback.onSeriesNotFound("Série não tem episódios disponíveis");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Erro ao processar episódios da API", e);
                                        callback.onSeriesNotFound("Erro ao processar episódios: " + e.getMessage());
                                    }
                                }
                                @Override
                                public void onError(String error) {
                                    Log.e(TAG, "Erro ao buscar episódios via API: " + error);
                                    callback.onSeriesNotFound("Erro ao buscar episódios: " + error);
                                }
                            });
                            return;
                        }
                    }
                }
                Log.e(TAG, "Série não encontrada: " + seriesName);
                // Every matching title lacked episodes and could not be fetched, or no title
                // matched.
                callback.onSeriesNotFound("Série não encontrada: " + seriesName);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Erro ao carregar M3U: " + error);
                callback.onSeriesNotFound("Erro ao carregar M3U: " + error);
            }
        });
    }

    /**
     * Converte resposta de get_series_info da API Xtream Codes para SeriesGroup
     */
    private ContentOrganizer.SeriesGroup convertXtreamSeriesInfoToSeriesGroup(
            org.json.JSONObject seriesInfo,
            ContentItem seriesItem) {
        // Takes the name and poster from the list item and the seasons from the JSON. A group with
        // no seasons is still returned, and callers treat it as not found. Null comes back only
        // when an exception escapes, such as a null response or item reaching the log lines.
        try {
            Log.d(TAG, "=== CONVERTENDO RESPOSTA DA API PARA SERIESGROUP ===");
            Log.d(TAG, "Série: " + seriesItem.getTitle());
            Log.d(TAG, "Series ID: " + seriesItem.getId());
            // Logs at most the first 500 characters of the response.
            Log.d(TAG, "Resposta JSON: " + seriesInfo.toString().substring(0, Math.min(500, seriesInfo.toString().length())));

            ContentOrganizer.SeriesGroup seriesGroup = new ContentOrganizer.SeriesGroup();
            seriesGroup.name = seriesItem.getTitle();
            seriesGroup.poster = seriesItem.getPosterUrl();
            parseSeriesInfoEpisodes(seriesInfo, seriesItem, seriesGroup);

            if (seriesGroup.seasons.isEmpty()) {
                // Log when a provider returns a valid container but no usable episode payload.
                Log.w(TAG, "⚠️ get_series_info sem episódios parseáveis para série: " + seriesItem.getTitle());
            }

            Log.d(TAG, "SeriesGroup criado com " + seriesGroup.seasons.size() + " temporadas");
            return seriesGroup;

        } catch (Exception e) {
            Log.e(TAG, "Erro ao converter série da API", e);
            return null;
        }
    }

    /**
     * Parsing tolerante: suporta "episodes" como objeto agrupado por temporada,
     * JSONArray direto, JSONString serializada e variações de season_number.
     */
    private void parseSeriesInfoEpisodes(JSONObject inputResponse,
                                         ContentItem inputSeriesItem,
                                         ContentOrganizer.SeriesGroup inputSeriesGroup) {
        // Tries candidate locations in order and stops at the first one that grows the seasons
        // collection: root "episodes", root "seasons", info.episodes, info.seasons, then numeric
        // root keys. For {"episodes":{"1":[...],"2":[...]}}, the first step adds seasons 1 and 2
        // and the rest are skipped.
        if (inputResponse == null || inputSeriesGroup == null) {
            return;
        }

        int beforeCount = inputSeriesGroup.seasons.size();
        parseEpisodesNode(inputResponse.opt("episodes"), -1, inputSeriesItem, inputSeriesGroup);
        if (inputSeriesGroup.seasons.size() != beforeCount) {
            return;
        }

        parseEpisodesNode(inputResponse.opt("seasons"), -1, inputSeriesItem, inputSeriesGroup);
        if (inputSeriesGroup.seasons.size() != beforeCount) {
            return;
        }

        JSONObject infoObj = inputResponse.optJSONObject("info");
        if (infoObj != null) {
            parseEpisodesNode(infoObj.opt("episodes"), -1, inputSeriesItem, inputSeriesGroup);
            if (inputSeriesGroup.seasons.size() != beforeCount) {
                return;
            }
            parseEpisodesNode(infoObj.opt("seasons"), -1, inputSeriesItem, inputSeriesGroup);
            if (inputSeriesGroup.seasons.size() != beforeCount) {
                return;
            }
        }

        // Alguns providers colocam temporadas na raiz (ex.: {"1":[...], "2":[...]}).
        parseRootSeasonCandidates(inputResponse, inputSeriesItem, inputSeriesGroup);
    }

    private void parseRootSeasonCandidates(JSONObject source,
                                           ContentItem inputSeriesItem,
                                           ContentOrganizer.SeriesGroup inputSeriesGroup) {
        // Only keys that parse to a positive integer are used, and each becomes the season hint
        // for its value: "2" gives season 2, while "info" and "0" are skipped.
        if (source == null || inputSeriesGroup == null) return;

        JSONArray keys = source.names();
        if (keys == null) return;

        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i, "");
            int seasonHint = parseFlexibleInt(key, -1);
            if (seasonHint <= 0) {
                continue;
            }
            parseEpisodesNode(source.opt(key), seasonHint, inputSeriesItem, inputSeriesGroup);
        }
    }

    private void parseEpisodesNode(Object node,
                                   int seasonHint,
                                   ContentItem inputSeriesItem,
                                   ContentOrganizer.SeriesGroup inputSeriesGroup) {
        // Dispatches on the node's type. JSON text held in a string is parsed again, arrays go to
        // parseEpisodeArray, and objects are handled as a single episode, as a season holding an
        // "episodes" array, or as a map whose keys are scanned. Nulls and other types add nothing.
        if (node == null || node == JSONObject.NULL || inputSeriesGroup == null) {
            return;
        }

        if (node instanceof String) {
            String raw = ((String) node).trim();
            if (raw.isEmpty()) return;
            try {
                // Some providers send the episode block as serialized JSON text. Text that starts
                // with neither brace is dropped, and malformed text is ignored.
                if (raw.startsWith("{")) {
                    parseEpisodesNode(new JSONObject(raw), seasonHint, inputSeriesItem, inputSeriesGroup);
                    return;
                }
                if (raw.startsWith("[")) {
                    parseEpisodesNode(new JSONArray(raw), seasonHint, inputSeriesItem, inputSeriesGroup);
                }
            } catch (Exception ignored) {
                // Payload inválido é ignorado sem log.
            }
            return;
        }

        if (node instanceof JSONArray) {
            parseEpisodeArray((JSONArray) node, seasonHint, inputSeriesItem, inputSeriesGroup);
            return;
        }

        if (!(node instanceof JSONObject)) {
            return;
        }

        JSONObject obj = (JSONObject) node;

        // Se o próprio objeto já representa um episódio
        if (isLikelyEpisodeObject(obj)) {
            // A lone episode object has no array position, so its fallback number is one past the
            // group's current total. With five episodes already added, it becomes 6 unless it
            // carries its own number.
            int nextIdx = inputSeriesGroup.getTotalEpisodes() + 1;
            addEpisode(obj, seasonHint, nextIdx, inputSeriesItem, inputSeriesGroup);
            return;
        }

        // Objeto de temporada com array "episodes" e número da temporada próprio
        JSONArray directEpisodes = obj.optJSONArray("episodes");
        if (directEpisodes != null) {
            // Precedence is season, then season_number, then season_num, then the inherited hint.
            // parseFlexibleInt rejects non-positive values, so "0" falls through to the next
            // field.
            int resolvedSeason = parseFlexibleInt(obj.opt("season"),
                    parseFlexibleInt(obj.opt("season_number"),
                            parseFlexibleInt(obj.opt("season_num"), seasonHint)));
            parseEpisodeArray(directEpisodes, resolvedSeason, inputSeriesItem, inputSeriesGroup);
            return;
        }

        // Fallback: varredura por chaves (temporadas numéricas ou objetos aninhados)
        JSONArray names = obj.names();
        if (names == null) return;

        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            // Numeric keys become the hint for their value, and other keys keep the parent's hint.
            // So under {"2":[a,b]}, a and b default to season 2.
            int nestedSeasonHint = parseFlexibleInt(key, seasonHint);
            parseEpisodesNode(obj.opt(key), nestedSeasonHint, inputSeriesItem, inputSeriesGroup);
        }
    }

    private void parseEpisodeArray(JSONArray episodeArray,
                                   int seasonHint,
                                   ContentItem inputSeriesItem,
                                   ContentOrganizer.SeriesGroup inputSeriesGroup) {
        // The fallback episode number is the position plus one, so an unnumbered third entry
        // becomes episode 3. Nested arrays recurse with the same season hint, and non-object
        // entries are skipped.
        if (episodeArray == null || inputSeriesGroup == null) return;

        for (int i = 0; i < episodeArray.length(); i++) {
            Object entry = episodeArray.opt(i);
            if (entry instanceof JSONObject) {
                addEpisode((JSONObject) entry, seasonHint, i + 1, inputSeriesItem, inputSeriesGroup);
            } else if (entry instanceof JSONArray) {
                parseEpisodesNode(entry, seasonHint, inputSeriesItem, inputSeriesGroup);
            }
        }
    }

    private boolean isLikelyEpisodeObject(JSONObject obj) {
        // Any one of these keys is enough. Because parseEpisodesNode checks this before looking
        // for an "episodes" array, an object with one of these keys is handled as one episode even
        // if it also has such an array.
        return obj.has("id")
                || obj.has("episode_id")
                || obj.has("stream_id")
                || obj.has("episode_num")
                || obj.has("title")
                || obj.has("name")
                || obj.has("container_extension");
    }

    private void addEpisode(JSONObject episodeData,
                            int seasonHint,
                            int fallbackEpisodeNum,
                            ContentItem inputSeriesItem,
                            ContentOrganizer.SeriesGroup inputSeriesGroup) {
        // The id is the first non-blank of id, episode_id and stream_id. For
        // {"episode_num":"3","season":"0"} with no usable season hint, the season falls back to 1,
        // the number is 3, and the name becomes "Episódio 3".
        if (episodeData == null || inputSeriesGroup == null) return;

        String episodeId = firstNonEmpty(
                episodeData.optString("id", "").trim(),
                episodeData.optString("episode_id", "").trim(),
                episodeData.optString("stream_id", "").trim()
        );

        int season = parseFlexibleInt(episodeData.opt("season"),
                parseFlexibleInt(episodeData.opt("season_number"),
                        parseFlexibleInt(episodeData.opt("season_num"), seasonHint)));
        // parseFlexibleInt already refuses non-positive field values, so this catches only a
        // non-positive hint that reached the end of the chain.
        if (season <= 0) {
            season = (seasonHint > 0) ? seasonHint : 1;
        }

        int episodeNum = parseFlexibleInt(episodeData.opt("episode_num"),
                parseFlexibleInt(episodeData.opt("episode_number"), fallbackEpisodeNum));
        if (episodeNum <= 0) {
            episodeNum = fallbackEpisodeNum;
        }

        ContentOrganizer.Episode episode = new ContentOrganizer.Episode();
        episode.name = firstNonEmpty(
                episodeData.optString("title", "").trim(),
                episodeData.optString("name", "").trim(),
                episodeData.optString("episode_title", "").trim(),
                "Episódio " + episodeNum
        );
        episode.seasonNumber = season;
        episode.episodeNumber = episodeNum;

        JSONObject info = episodeData.optJSONObject("info");
        // Thumbnail order is the episode's cover, then its movie_image, then info.movie_image,
        // then the series poster.
        episode.thumbnail = firstNonEmpty(
                episodeData.optString("cover", "").trim(),
                episodeData.optString("movie_image", "").trim(),
                (info != null) ? info.optString("movie_image", "").trim() : "",
                (inputSeriesItem != null) ? inputSeriesItem.getPosterUrl() : ""
        );

        // A URL supplied by the provider is used as given and is not combined with the server
        // credentials.
        String directUrl = firstNonEmpty(
                episodeData.optString("direct_source", "").trim(),
                episodeData.optString("stream_source", "").trim(),
                episodeData.optString("url", "").trim()
        );
        if (!directUrl.isEmpty()) {
            episode.url = directUrl;
        } else if (xtreamService != null) {
            String serverUrl = xtreamService.getServerUrl();
            String username = xtreamService.getUsername();
            String password = xtreamService.getPassword();

            // Builds serverUrl/series/username/password/episodeId, adding "." and the container
            // extension when the episode or its info has one, such as ".mkv". Without an id or
            // credentials the URL is left empty.
            if (serverUrl != null && username != null && password != null && !episodeId.isEmpty()) {
                String ext = firstNonEmpty(
                        episodeData.optString("container_extension", "").trim(),
                        (info != null) ? info.optString("container_extension", "").trim() : ""
                );
                if (ext.isEmpty()) {
                    episode.url = serverUrl + "/series/" + username + "/" + password + "/" + episodeId;
                } else {
                    episode.url = serverUrl + "/series/" + username + "/" + password + "/" + episodeId + "." + ext;
                }
            } else {
                // The server URL passes through DebugLogger.sanitizeUrl, and the username and
                // password are masked in this log line.
                Log.e(TAG, "Erro ao construir URL - serverUrl: " + DebugLogger.sanitizeUrl(serverUrl) + ", username: [REDACTED], password: ***, episodeId: " + episodeId);
                episode.url = "";
            }
        } else {
            Log.e(TAG, "xtreamService é null");
            episode.url = "";
        }

        // SeriesGroup.addEpisode files the episode under the resolved season number.
        inputSeriesGroup.addEpisode(season, episode);
    }

    private int parseFlexibleInt(Object value, int defaultValue) {
        // Numbers are truncated with intValue, so 2.9 gives 2. Strings are trimmed and parsed as
        // whole integers. "2.0", "S2", values of zero or less, and out-of-range text such as
        // "99999999999" all return defaultValue.
        if (value == null || value == JSONObject.NULL) return defaultValue;
        if (value instanceof Number) {
            int parsed = ((Number) value).intValue();
            return parsed > 0 ? parsed : defaultValue;
        }
        String raw = String.valueOf(value).trim();
        if (raw.isEmpty()) return defaultValue;
        try {
            int parsed = Integer.parseInt(raw);
            return parsed > 0 ? parsed : defaultValue;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private String firstNonEmpty(String... values) {
        // Returns the first value that, once trimmed, is neither empty nor the text "null" in any
        // case, so a literal "null" field is skipped. Returns "" when none qualifies.
        if (values == null) return "";
        for (String value : values) {
            if (value == null) continue;
            String trimmed = value.trim();
            if (!trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * Obtém informação do caller para debug
     */
    private String getCallerInfo() {
        // Returns the frame four places from the top of the current stack as class.method:line, or
        // "Unknown" when the stack is shorter.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 4) {
            StackTraceElement caller = stackTrace[4];
            return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
        }
        return "Unknown";
    }

    /**
     * Retorna o serviço Xtream (para uso por outras classes)
     */
    public XtreamCodesService getXtreamService() {
        // The same instance that builds episode URLs here and whose requests clearCache cancels.
        return xtreamService;
    }
}
