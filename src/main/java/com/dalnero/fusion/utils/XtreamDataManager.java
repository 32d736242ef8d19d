/*
 * Singleton that turns an account's M3U URL into a configured XtreamCodesService and loads the
 * catalog through it, either one domain at a time or channels, movies and series together. Results
 * are written under cache keys carrying the current scope and mirrored into a shared preview
 * object that screens copy. The per-domain LoadState values, an active-load counter and a static
 * playback flag decide whether memory cleanup may run. When Xtream fails, the M3U list can be
 * parsed and organized instead, and its sync writes both the scoped cache and Room, grouped by
 * category.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fonte única do catálogo (canais, filmes, séries e kids) para todas as telas.
 * Carrega pela API Xtream Codes (XtreamCodesService), guarda cada domínio no DataCacheManager sob
 * chaves com o escopo da conta (ex.: "movies_cache_" + escopo), mantém estados de carga, prévias
 * parciais e a contingência M3U (M3UParser + ContentOrganizer).
 */
public class XtreamDataManager {
    private static final String TAG = "XtreamDataManager";
    private static final String PREFS_NAME = "XtreamDataCache";
    /**
     * markCacheVersionAndTime stores this under a scoped key, and clearExpired wipes the scope
     * when the stored value differs, so raising this number invalidates each scope's disk cache
     * the next time it is checked.
     */
    private static final int CACHE_VERSION = 1;
    /** Mesmo prazo com que os callbacks gravam os domínios (365 dias). */
    private static final long CACHE_TTL_MS = 365L * 24 * 60 * 60 * 1000L;
    /** Canais do carregamento mínimo (bootstrap de Canais e da Home). */
    private static final int MIN_CHANNELS = 200;
    /**
     * Upper bound on the list that diverseByGroup builds for the Home row.
     */
    private static final int HOME_CHANNELS = 60;

    /**
     * IDLE after construction or an account switch, LOADING from tracked until a result arrives,
     * then READY or ERROR.
     */
    public enum LoadState { IDLE, LOADING, READY, ERROR }

    /** Conteúdo organizado do Xtream; o mesmo formato do ContentOrganizer. */
    public static class OrganizedContent extends ContentOrganizer.OrganizedContent {
    }

    /** Uma série com os episódios na ordem temporada/episódio. */
    public static class SeriesGroup {
        public String seriesName;
        public List<ContentItem> episodes = new ArrayList<>();
    }

    public interface LoadCallback {
        void onSuccess(OrganizedContent content);
        void onError(String error);
    }

    public interface LoadSpecificCallback {
        void onSuccess(List<ContentItem> items);
        void onError(String error);
    }

    public interface SeriesCallback {
        void onSuccess(SeriesGroup seriesGroup);
        void onError(String error);
    }

    public interface M3UFallbackCallback {
        void onSuccess(ContentOrganizer.OrganizedContent content);
        void onError(String error);
    }

    /**
     * Created lazily under the class lock in getInstance and never reassigned afterwards.
     */
    private static XtreamDataManager instance;
    /**
     * volatile because callers write it directly and delayed posts write it on the main looper,
     * while isBusyForCleanup may read it from any thread.
     */
    private static volatile boolean playbackActive = false;
    /**
     * Used only for the playback flag, so removeCallbacksAndMessages(null) in the setters drops
     * pending flag changes and nothing else.
     */
    private static final Handler playbackHandler = new Handler(Looper.getMainLooper());

    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so that loaders copying it into a local see the latest service after setup swaps
     * it.
     */
    volatile XtreamCodesService xtreamService;
    /**
     * Category names in server order, rebuilt on each category load; the accessors here lock the
     * list itself.
     */
    final List<String> liveCategoryOrder = new ArrayList<>();
    final List<String> movieCategoryOrder = new ArrayList<>();
    final List<String> seriesCategoryOrder = new ArrayList<>();
    final AtomicReference<LoadState> moviesState = new AtomicReference<>(LoadState.IDLE);
    final AtomicReference<LoadState> seriesState = new AtomicReference<>(LoadState.IDLE);
    /**
     * Loads started through tracked that have not finished yet; isBusyForCleanup treats any
     * non-zero value as busy.
     */
    private final AtomicInteger activeLoads = new AtomicInteger();
    /**
     * Single thread, so tasks submitted here (full loads and M3U parses) run one at a time in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Collects what each domain load delivered; emitPartial replaces one domain list at a time,
     * and readers only get copies made under its lock.
     */
    private final OrganizedContent previewContent = new OrganizedContent();
    /**
     * The full catalog from the last successful loadAllContent; while it is set, loadAllContent
     * returns it without loading again.
     */
    private volatile OrganizedContent cachedContent;
    /**
     * Last URL accepted by setup; empty means no account, which also makes loadM3UOrganized throw.
     */
    private volatile String m3uUrl = "";
    /**
     * Empty until the first successful setup; while empty, scopedCacheKey leaves keys without a
     * suffix.
     */
    private volatile String cacheScope = "";

    private XtreamDataManager(Context context) {
        this.context = context;
        // A conta salva (m3u_url) já deixa o serviço pronto para as telas.
        String saved = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("m3u_url", "");
        if (!TextUtils.isEmpty(saved)) {
            // A saved URL that setup rejects leaves xtreamService null, and the loaders then fail
            // with the not-initialized error.
            initialize(saved);
        }
    }

    public static synchronized XtreamDataManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold an Activity; if it is
            // null, the context passed in is used.
            Context app = context.getApplicationContext();
            instance = new XtreamDataManager(app != null ? app : context);
        }
        return instance;
    }

    // ===== Estado de reprodução (adia limpezas de memória) =====

    public static boolean isPlaybackActive() {
        return playbackActive;
    }

    public static void setPlaybackActive(boolean active) {
        // Pending delayed changes are dropped first, so an older postDelayed cannot overwrite this
        // immediate value later.
        playbackHandler.removeCallbacksAndMessages(null);
        playbackActive = active;
    }

    /** Uma mudança posterior cancela a pendente. */
    public static void setPlaybackActiveDelayed(boolean active, int delayMs) {
        playbackHandler.removeCallbacksAndMessages(null);
        // The flag changes only when the post runs; until then isPlaybackActive still reports the
        // old value.
        playbackHandler.postDelayed(() -> playbackActive = active, delayMs);
    }

    /** Categorias de lançamentos, destaques e streamings vêm primeiro nas listas. */
    public static boolean isPriorityCategory(String categoryName) {
        // Tiers numbered up to and including TIER_STREAMING count as priority, so a lower tier
        // number ranks higher.
        return HomeCategorySelector.resolveCategoryTier(HomeCategorySelector.extractCategoryName(categoryName))
                <= HomeCategorySelector.TIER_STREAMING;
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    // ===== Conta e serviço =====

    public XtreamCodesService getXtreamService() {
        return xtreamService;
    }

    /** Configura o serviço a partir da URL M3U da conta; a mesma URL não refaz nada. */
    public boolean initialize(String m3uUrl) {
        return setup(m3uUrl, false);
    }

    public void forceReinitialize(String m3uUrl) {
        setup(m3uUrl, true);
    }

    /**
     * Synchronized, so two callers cannot both build services and race to replace xtreamService
     * and the scope.
     */
    private synchronized boolean setup(String url, boolean force) {
        if (TextUtils.isEmpty(url)) return false;
        // The same URL with a live service is a no-op that reports success; force skips this check
        // and always builds a new service.
        if (!force && url.equals(m3uUrl) && xtreamService != null) return true;
        XtreamCodesService service = new XtreamCodesService(context);
        // A URL rejected by extractServerInfo leaves the previous service, URL and scope in place
        // and returns false.
        if (!service.extractServerInfo(url)) {
            Log.e(TAG, "URL M3U sem credenciais Xtream: " + DebugLogger.sanitizeUrl(url));
            return false;
        }
        // The scope comes from the new service's server URL and username plus the xtream tag, and
        // every scoped cache key is built from it.
        String scope = AccountScope.computeAccountKey(service.getServerUrl(), service.getUsername(), "xtream");
        service.setRequestScope(scope, force ? "force_reinitialize" : "initialize");
        XtreamCodesService old = xtreamService;
        // Requests still pending on the old service are cancelled before it is replaced.
        if (old != null) old.cancelAllXtreamRequests("xtream_data_manager_reinitialize");
        xtreamService = service;
        this.m3uUrl = url;
        // Without force, a new URL that yields the same scope only swaps the service and keeps
        // memory caches, orders and states.
        if (force || !scope.equals(cacheScope)) {
            // Outra conta ou recarga forçada: nada do estado anterior fica em memória.
            clearAllScopeMemoryCachesForAccountSwitch();
            cacheScope = scope;
        }
        return true;
    }

    public String getCurrentCacheScope() {
        return cacheScope;
    }

    String scopedCacheKey(String base) {
        // Example: base movies_cache with scope abc becomes movies_cache_abc; with an empty scope,
        // the bare base is used as is.
        return TextUtils.isEmpty(cacheScope) ? base : base + "_" + cacheScope;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void markCacheVersionAndTime() {
        // Writes version and time together for the scope; clearExpired reads both back through the
        // same scoped keys.
        prefs().edit()
                .putInt(scopedCacheKey("cache_version"), CACHE_VERSION)
                .putLong(scopedCacheKey("cache_time"), System.currentTimeMillis())
                .apply();
    }

    // ===== Limpeza =====

    /** Ocupado enquanto há reprodução ou carga em andamento. */
    public boolean isBusyForCleanup() {
        return playbackActive || activeLoads.get() > 0;
    }

    /** Libera a memória; os domínios em disco ficam. */
    public void clearMemoryCache() {
        // Unlike the account-switch method, this keeps the category orders and load states.
        cachedContent = null;
        clearPreview();
        DataCacheManager.getInstance(context).clearMemoryCache();
    }

    public void clearAllScopeMemoryCachesForAccountSwitch() {
        cachedContent = null;
        clearPreview();
        // Each order list is cleared under its own lock, the same lock copyOf uses.
        for (List<String> order : new List[]{liveCategoryOrder, movieCategoryOrder, seriesCategoryOrder}) {
            synchronized (order) {
                order.clear();
            }
        }
        // States go back to IDLE even if a load is in flight; that load's tracked wrapper still
        // sets READY or ERROR when it finishes.
        moviesState.set(LoadState.IDLE);
        seriesState.set(LoadState.IDLE);
        XtreamCodesService service = xtreamService;
        if (service != null) service.clearAccountScopedMemoryCaches("account_switch");
    }

    /** Apaga memória e os domínios em disco do escopo atual. */
    public void clearCache() {
        clearAllScopeMemoryCachesForAccountSwitch();
        DataCacheManager cache = DataCacheManager.getInstance(context);
        // Only the four domain keys of the current scope are removed; other scopes and the
        // full_catalog_ready and vod_catalog_ready flags stay.
        for (String base : new String[]{"channels_cache", "movies_cache", "series_cache", "kids_cache"}) {
            cache.removeData(scopedCacheKey(base));
        }
        prefs().edit().remove(scopedCacheKey("cache_version")).remove(scopedCacheKey("cache_time")).apply();
    }

    /** Descarta o cache do escopo quando é de outra versão ou passou do prazo. */
    public void clearExpired() {
        SharedPreferences p = prefs();
        // A missing time (0) means nothing was written for this scope, so there is nothing to
        // expire.
        long time = p.getLong(scopedCacheKey("cache_time"), 0L);
        // While playing or loading, the check simply returns and is not retried here.
        if (time == 0L || isBusyForCleanup()) return;
        // Example: a time written 366 days ago is older than the 365-day CACHE_TTL_MS, so the
        // scope is cleared; a stored version other than CACHE_VERSION clears it at any age.
        if (p.getInt(scopedCacheKey("cache_version"), 0) != CACHE_VERSION
                || System.currentTimeMillis() - time > CACHE_TTL_MS) {
            clearCache();
        }
    }

    // ===== Caches por domínio, ordens e estados =====

    private List<ContentItem> readDomain(String base) {
        List<ContentItem> list = DataCacheManager.getInstance(context)
                .getDataList(scopedCacheKey(base), new TypeToken<List<ContentItem>>() {});
        // When getDataList returns null, the caller gets a new empty list instead.
        return list != null ? list : new ArrayList<>();
    }

    private void putDomain(String base, List<ContentItem> items) {
        // A new list is handed to the cache, so later changes to the caller's list do not reach
        // it; every write also refreshes the scope's version and time.
        DataCacheManager.getInstance(context).putData(scopedCacheKey(base), new ArrayList<>(items), CACHE_TTL_MS);
        markCacheVersionAndTime();
    }

    public List<ContentItem> getChannelsDomainCache() {
        return readDomain("channels_cache");
    }

    public List<ContentItem> getMoviesDomainCache() {
        return readDomain("movies_cache");
    }

    public List<ContentItem> getSeriesDomainCache() {
        return readDomain("series_cache");
    }

    public List<ContentItem> getKidsDomainCache() {
        return readDomain("kids_cache");
    }

    /**
     * The copy is taken under the list's lock, so callers can iterate while a category load
     * rewrites the original.
     */
    private static List<String> copyOf(List<String> order) {
        synchronized (order) {
            return new ArrayList<>(order);
        }
    }

    public List<String> getLiveCategoryOrder() {
        return copyOf(liveCategoryOrder);
    }

    public List<String> getMovieCategoryOrder() {
        return copyOf(movieCategoryOrder);
    }

    public List<String> getSeriesCategoryOrder() {
        return copyOf(seriesCategoryOrder);
    }

    public LoadState getMoviesState() {
        return moviesState.get();
    }

    public LoadState getSeriesState() {
        return seriesState.get();
    }

    public boolean isFullCatalogReady() {
        // Per-scope flag set by markFullCatalogReady; clearCache does not remove it.
        return prefs().getBoolean(scopedCacheKey("full_catalog_ready"), false);
    }

    public void markFullCatalogReady() {
        prefs().edit().putBoolean(scopedCacheKey("full_catalog_ready"), true).apply();
    }

    public boolean isVodCatalogReady() {
        return prefs().getBoolean(scopedCacheKey("vod_catalog_ready"), false);
    }

    public void markVodCatalogReady() {
        prefs().edit().putBoolean(scopedCacheKey("vod_catalog_ready"), true).apply();
    }

    // ===== Conteúdo organizado e prévias =====

    /** Último catálogo completo de loadAllContent, ou null. */
    public OrganizedContent getCachedOrganizedContent() {
        return cachedContent;
    }

    /** Cópia do que já chegou (prévias parciais ou listas completas). */
    public OrganizedContent getPreviewContentSnapshot() {
        // Copying under the lock means callers never see a half-replaced domain list; the items
        // themselves are shared, not cloned.
        OrganizedContent snapshot = new OrganizedContent();
        synchronized (previewContent) {
            snapshot.getChannels().addAll(previewContent.getChannels());
            snapshot.getMovies().addAll(previewContent.getMovies());
            snapshot.getSeries().addAll(previewContent.getSeries());
            snapshot.getKids().addAll(previewContent.getKids());
        }
        return snapshot;
    }

    private void clearPreview() {
        synchronized (previewContent) {
            previewContent.getChannels().clear();
            previewContent.getMovies().clear();
            previewContent.getSeries().clear();
            previewContent.getKids().clear();
        }
    }

    /**
     * Clear and refill happen under one lock, so a snapshot sees either the old or the new list
     * for this domain.
     */
    private void emitPartial(List<ContentItem> target, List<ContentItem> items) {
        synchronized (previewContent) {
            target.clear();
            target.addAll(items);
        }
    }

    void emitMoviesPartial(List<ContentItem> items) {
        emitPartial(previewContent.getMovies(), items);
    }

    void emitSeriesPartial(List<ContentItem> items) {
        emitPartial(previewContent.getSeries(), items);
    }

    /**
     * Drops null entries into a new list, and a null input gives an empty list; the movie and
     * series previews use it unchanged.
     */
    private static List<ContentItem> buildPreview(List<ContentItem> items) {
        List<ContentItem> preview = new ArrayList<>();
        if (items == null) return preview;
        for (ContentItem item : items) {
            if (item != null) preview.add(item);
        }
        return preview;
    }

    List<ContentItem> buildMoviesPreview(List<ContentItem> items) {
        return buildPreview(items);
    }

    List<ContentItem> buildSeriesPreview(List<ContentItem> items) {
        return buildPreview(items);
    }

    /** Canal misturado numa lista de VOD: tipo de canal ou URL de stream ao vivo. */
    boolean isActuallyChannel(ContentItem item) {
        String type = item.getType();
        String url = item.getUrl();
        // Example: a movie-typed item whose URL contains /live/ still counts as a channel, and a
        // type of LIVE matches because case is ignored.
        return "channel".equalsIgnoreCase(type) || "live".equalsIgnoreCase(type)
                || (url != null && url.contains("/live/"));
    }

    /**
     * Adds items whose lower-cased group contains any entry of ContentOrganizer.KIDS_KEYWORDS; the
     * break adds each item once per list, but an item present in both lists is added twice.
     */
    private static List<ContentItem> pickKids(List<ContentItem> movies, List<ContentItem> series) {
        List<ContentItem> kids = new ArrayList<>();
        for (List<ContentItem> source : new List[]{movies, series}) {
            if (source == null) continue;
            for (ContentItem item : source) {
                String group = item != null && item.getGroup() != null ? item.getGroup().toLowerCase(Locale.ROOT) : "";
                for (String keyword : ContentOrganizer.KIDS_KEYWORDS) {
                    if (group.contains(keyword)) {
                        kids.add(item);
                        break;
                    }
                }
            }
        }
        return kids;
    }

    // ===== Carregamento =====

    private void fail(LoadSpecificCallback callback, String error) {
        // Errors are posted to the main thread, and a null callback drops them.
        if (callback != null) mainHandler.post(() -> callback.onError(error));
    }

    /** Conta a carga como ativa e mantém o estado do domínio até o resultado. */
    private LoadSpecificCallback tracked(AtomicReference<LoadState> state, LoadSpecificCallback callback) {
        // The count is balanced only if the wrapper later gets exactly one onSuccess or onError.
        activeLoads.incrementAndGet();
        // A null state is passed for channels and the minimum bootstrap, which have no LoadState
        // of their own.
        if (state != null) state.set(LoadState.LOADING);
        return new LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                activeLoads.decrementAndGet();
                if (state != null) state.set(LoadState.READY);
                if (callback != null) callback.onSuccess(items);
            }

            @Override
            public void onError(String error) {
                activeLoads.decrementAndGet();
                if (state != null) state.set(LoadState.ERROR);
                if (callback != null) callback.onError(error);
            }
        };
    }

    private static Map[] newMapHolder() {
        // A one-element array used as a mutable holder, so callbacks fill the same map the caller
        // passed; each load gets a new one.
        return new Map[]{new HashMap<String, String>()};
    }

    private void loadChannels(Map[] categoryMap, LoadSpecificCallback callback) {
        XtreamCodesService service = xtreamService;
        if (service == null) {
            fail(callback, "Xtream Codes não inicializado");
            return;
        }
        // Categories come first: the id-to-name map and the order are filled before channels are
        // requested.
        service.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                synchronized (liveCategoryOrder) {
                    liveCategoryOrder.clear();
                    for (XtreamCodesService.Category cat : categories) {
                        categoryMap[0].put(cat.id, cat.name);
                        liveCategoryOrder.add(cat.name);
                    }
                }
                // O serviço já troca o category_id de cada canal pelo nome da categoria.
                service.getLiveChannels(null, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        List<ContentItem> channels = buildPreview(items);
                        logDebug(TAG, "✅ Canais carregados: " + channels.size());
                        // Order: disk cache, then preview, then the posted callback; the first two
                        // run on whatever thread the service calls back on.
                        putDomain("channels_cache", channels);
                        emitPartial(previewContent.getChannels(), channels);
                        if (callback != null) mainHandler.post(() -> callback.onSuccess(channels));
                    }

                    @Override
                    public void onError(String error) {
                        // If channels fail after categories succeeded, the category order stays
                        // filled.
                        fail(callback, "Erro ao carregar canais: " + error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                fail(callback, "Erro ao carregar categorias de canais: " + error);
            }
        });
    }

    private void loadMovies(Map[] movieCategoryMap, LoadSpecificCallback callback) {
        if (xtreamService == null) {
            fail(callback, "Xtream Codes não inicializado");
            return;
        }
        // The movie list starts empty; the category step and then the movie load continue inside
        // MovieCategoryCallback.
        xtreamService.getMovieCategories(new MovieCategoryCallback(this, movieCategoryMap, new ArrayList<>(), callback));
    }

    private void loadSeries(Map[] seriesCategoryMap, LoadSpecificCallback callback) {
        if (xtreamService == null) {
            fail(callback, "Xtream Codes não inicializado");
            return;
        }
        xtreamService.getSeriesCategories(new SeriesCategoryCallback(this, seriesCategoryMap, new ArrayList<>(), callback));
    }

    public void refreshChannelsOnly(LoadSpecificCallback callback) {
        // Channels have no LoadState, so only the active-load counter is tracked.
        loadChannels(newMapHolder(), tracked(null, callback));
    }

    public void refreshMoviesOnly(LoadSpecificCallback callback) {
        // moviesState becomes LOADING at once, before the categories are even requested.
        loadMovies(newMapHolder(), tracked(moviesState, callback));
    }

    public void refreshSeriesOnly(LoadSpecificCallback callback) {
        loadSeries(newMapHolder(), tracked(seriesState, callback));
    }

    /** Bootstrap leve: uma página limitada de canais, sem esperar a lista completa. */
    public void loadChannelsMinimumOnly(LoadSpecificCallback callback) {
        XtreamCodesService service = xtreamService;
        if (service == null) {
            fail(callback, "Xtream Codes não inicializado");
            return;
        }
        // Created before the request and resolved by the posts below, so the counter drops on the
        // main thread.
        LoadSpecificCallback done = tracked(null, callback);
        // Neither the disk cache nor the preview is written; this page only feeds callers.
        service.getLiveChannelsLimited(MIN_CHANNELS, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                List<ContentItem> channels = buildPreview(items);
                mainHandler.post(() -> done.onSuccess(channels));
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> done.onError("Erro ao carregar canais: " + error));
            }
        });
    }

    /** Canais para a Home alternando entre categorias, do cache ou do carregamento mínimo. */
    public void loadDiverseChannelsForHome(LoadSpecificCallback callback) {
        List<ContentItem> cached = getChannelsDomainCache();
        // Any cached channel list wins, however old, and no request is made.
        if (!cached.isEmpty()) {
            List<ContentItem> diverse = diverseByGroup(cached);
            if (callback != null) mainHandler.post(() -> callback.onSuccess(diverse));
            return;
        }
        loadChannelsMinimumOnly(new LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                // Already on the main thread, because loadChannelsMinimumOnly posts its result
                // there.
                if (callback != null) callback.onSuccess(diverseByGroup(items));
            }

            @Override
            public void onError(String error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    /**
     * Round robin over groups in first-seen order. Example: group A with 3 items and group B with
     * 1 give A1, B1, A2, A3, and B is dropped once empty. It stops at HOME_CHANNELS (60).
     */
    private static List<ContentItem> diverseByGroup(List<ContentItem> channels) {
        Map<String, ArrayDeque<ContentItem>> byGroup = new LinkedHashMap<>();
        for (ContentItem item : channels) {
            // String.valueOf turns a null group into the text null, so all channels without a
            // group share one bucket.
            if (item != null) byGroup.computeIfAbsent(String.valueOf(item.getGroup()), k -> new ArrayDeque<>()).add(item);
        }
        List<ContentItem> out = new ArrayList<>();
        while (out.size() < HOME_CHANNELS && !byGroup.isEmpty()) {
            Iterator<ArrayDeque<ContentItem>> it = byGroup.values().iterator();
            while (it.hasNext() && out.size() < HOME_CHANNELS) {
                ArrayDeque<ContentItem> group = it.next();
                out.add(group.poll());
                if (group.isEmpty()) it.remove();
            }
        }
        return out;
    }

    /** Kids dos filmes e séries em cache; sem cache, carrega os dois domínios primeiro. */
    public void loadKidsOnly(LoadSpecificCallback callback) {
        List<ContentItem> movies = getMoviesDomainCache();
        List<ContentItem> series = getSeriesDomainCache();
        // Either cached domain is enough; kids then come from whichever side is not empty.
        if (!movies.isEmpty() || !series.isEmpty()) {
            deliverKids(movies, series, callback);
            return;
        }
        refreshMoviesOnly(new LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> loadedMovies) {
                // Series start only after movies succeed, so the two loads run one after the
                // other.
                refreshSeriesOnly(new LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> loadedSeries) {
                        deliverKids(loadedMovies, loadedSeries, callback);
                    }

                    @Override
                    public void onError(String error) {
                        // A series failure still delivers kids from the movies alone.
                        deliverKids(loadedMovies, null, callback);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // A movie failure is passed straight through without a post, and series are never
                // requested.
                if (callback != null) callback.onError(error);
            }
        });
    }

    private void deliverKids(List<ContentItem> movies, List<ContentItem> series, LoadSpecificCallback callback) {
        List<ContentItem> kids = pickKids(movies, series);
        // Every delivery overwrites the scoped kids cache, even with an empty list.
        putDomain("kids_cache", kids);
        if (callback != null) mainHandler.post(() -> callback.onSuccess(kids));
    }

    /**
     * Catálogo completo: canais, filmes e séries em paralelo (ContentLoadTask); sucesso quando ao
     * menos um domínio carregou. Um catálogo já em memória é devolvido sem nova carga.
     */
    public void loadAllContent(LoadCallback callback) {
        OrganizedContent cached = cachedContent;
        // In this class only clearMemoryCache and the account-switch clear set this back to null.
        if (cached != null) {
            if (callback != null) mainHandler.post(() -> callback.onSuccess(cached));
            return;
        }
        if (xtreamService == null) {
            if (callback != null) mainHandler.post(() -> callback.onError("Xtream Codes não inicializado"));
            return;
        }
        // The completion flag, success counter, error text and map holders are new for each call
        // and handed to ContentLoadTask.
        executor.execute(new ContentLoadTask(this, new AtomicBoolean(false), new OrganizedContent(), new int[]{0},
                new StringBuilder(), newMapHolder(), newMapHolder(), newMapHolder(), callback));
    }

    /** Os resultados chegam todos pela thread principal, então os contadores não disputam. */
    void loadContentInBackgroundStep(AtomicBoolean completed, OrganizedContent content, int[] success,
                                     StringBuilder errors, Map[] categoryMap, Map[] movieCategoryMap,
                                     Map[] seriesCategoryMap, LoadCallback callback) {
        // Outstanding domains; each Part decrements it once when its result arrives.
        final int[] pending = {3};
        class Part implements LoadSpecificCallback {
            final List<ContentItem> target;

            Part(List<ContentItem> target) {
                this.target = target;
            }

            @Override
            public void onSuccess(List<ContentItem> items) {
                target.addAll(items);
                success[0]++;
                finish();
            }

            @Override
            public void onError(String error) {
                if (errors.length() > 0) errors.append(" | ");
                errors.append(error);
                finish();
            }

            private void finish() {
                // The first two results return early; the third brings the count to zero, and
                // compareAndSet lets completion run only once.
                if (--pending[0] > 0 || !completed.compareAndSet(false, true)) return;
                // Example: channels fail while movies and series succeed, so success is 2 and the
                // catalog completes with empty channels; if all three fail, the callback gets the
                // errors joined, as in a | b | c.
                if (success[0] == 0) {
                    if (callback != null) callback.onError(errors.toString());
                    return;
                }
                // Kids are derived from the merged movies and series rather than loaded, then
                // stored under the scoped kids key.
                content.getKids().addAll(pickKids(content.getMovies(), content.getSeries()));
                putDomain("kids_cache", content.getKids());
                // Published only after kids are added, so later loadAllContent calls get the
                // finished object.
                cachedContent = content;
                if (callback != null) callback.onSuccess(content);
            }
        }
        // Each Part sits inside a tracked wrapper, so the counter and the domain state update
        // before the Part merges the items.
        loadChannels(categoryMap, tracked(null, new Part(content.getChannels())));
        loadMovies(movieCategoryMap, tracked(moviesState, new Part(content.getMovies())));
        loadSeries(seriesCategoryMap, tracked(seriesState, new Part(content.getSeries())));
    }

    /** Episódios de get_series_info; a URL de cada um é /series/usuário/senha/id.extensão. */
    public void getSeriesWithEpisodes(String seriesId, String seriesTitle, SeriesCallback callback) {
        XtreamCodesService service = xtreamService;
        if (service == null || TextUtils.isEmpty(seriesId)) {
            mainHandler.post(() -> callback.onError("Série indisponível: " + seriesTitle));
            return;
        }
        service.getSeriesInfo(seriesId, new XtreamCodesService.SeriesInfoCallback() {
            @Override
            public void onSuccess(JSONObject seriesInfo) {
                SeriesGroup group = new SeriesGroup();
                group.seriesName = seriesTitle;
                // episodes maps season keys to arrays; if it is missing there are no episodes, and
                // an empty group is still a success.
                JSONObject seasons = seriesInfo.optJSONObject("episodes");
                Iterator<String> keys = seasons != null ? seasons.keys() : new ArrayList<String>().iterator();
                while (keys.hasNext()) {
                    String seasonKey = keys.next();
                    JSONArray list = seasons.optJSONArray(seasonKey);
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject ep = list.optJSONObject(i);
                        // i + 1 is the fallback episode number when episode_num is absent.
                        if (ep != null) group.episodes.add(toEpisode(service, ep, seasonKey, i + 1));
                    }
                }
                // Sorting by season and then episode makes the order independent of key and array
                // order in the JSON.
                group.episodes.sort(Comparator.comparingInt(ContentItem::getSeasonNumber)
                        .thenComparingInt(ContentItem::getEpisodeNumber));
                mainHandler.post(() -> callback.onSuccess(group));
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> callback.onError(error));
            }
        });
    }

    private static ContentItem toEpisode(XtreamCodesService service, JSONObject ep, String seasonKey, int position) {
        ContentItem item = new ContentItem();
        String id = ep.optString("id", "");
        item.setId(id);
        // Season falls back to the numeric season key, then to 1: key 2 without a season field
        // gives 2, and key x gives 1.
        item.setSeasonNumber(ep.optInt("season", parseIntOr(seasonKey, 1)));
        item.setEpisodeNumber(ep.optInt("episode_num", position));
        item.setTitle(ep.optString("title", "Episódio " + item.getEpisodeNumber()));
        String ext = ep.optString("container_extension", "");
        // Example: server S, user u, password p, id 77 and extension mkv give S/series/u/p/77.mkv;
        // an empty extension leaves out the dot.
        item.setUrl(service.getServerUrl() + "/series/" + service.getUsername() + "/" + service.getPassword()
                + "/" + id + (ext.isEmpty() ? "" : "." + ext));
        JSONObject info = ep.optJSONObject("info");
        if (info != null) {
            item.setLogo(info.optString("movie_image", ""));
            item.setDescription(info.optString("plot", ""));
            // duration_secs defaults to 0 when absent.
            item.setDuration(info.optInt("duration_secs", 0));
        }
        return item;
    }

    private static int parseIntOr(String value, int fallback) {
        try {
            // Any failure, including a null value, returns the fallback.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Reconstrói a URL ao vivo no formato do serviço: servidor/usuário/senha/stream_id. */
    public String resolveLiveStreamUrl(ContentItem item) {
        XtreamCodesService service = xtreamService;
        if (item == null || service == null || TextUtils.isEmpty(item.getId())
                || TextUtils.isEmpty(service.getServerUrl()) || TextUtils.isEmpty(service.getUsername())) {
            return null;
        }
        // Strips one trailing .mp4, .ts or .m3u8: id 123.ts becomes 123, giving
        // server/user/password/123. The password is not checked for emptiness.
        String streamId = item.getId().trim().replaceAll("\\.(mp4|ts|m3u8)$", "");
        return service.getServerUrl() + "/" + service.getUsername() + "/" + service.getPassword() + "/" + streamId;
    }

    // ===== Contingência M3U =====

    /** Só com URL M3U da conta, e nunca por limite de taxa ou requisição cancelada. */
    boolean shouldUseM3UFallback(String domain, String error) {
        // DebugFallbackController decides whether M3U is available, given whether this account has
        // an M3U URL; a false answer ends the check.
        if (!DebugFallbackController.resolveM3UAvailability(context, !TextUtils.isEmpty(m3uUrl))) return false;
        XtreamCodesService service = xtreamService;
        boolean deferred = service != null && service.isLiveCatalogDeferredError(error);
        // Cancellation is detected only by the substring cancelada in the error text.
        boolean cancelled = error != null && error.contains("cancelada");
        logDebug(TAG, "M3U_FALLBACK_CHECK domain=" + domain + " deferred=" + deferred + " cancelled=" + cancelled);
        return !deferred && !cancelled;
    }

    private ContentOrganizer.OrganizedContent loadM3UOrganized() throws Exception {
        if (TextUtils.isEmpty(m3uUrl)) throw new Exception("sem URL M3U para fallback");
        // The fetch and the parse run on the calling thread; loadOrganizedFromM3UFallback puts
        // them on the single executor.
        return ContentOrganizer.organize(M3UParser.parseFromUrl(context, m3uUrl));
    }

    void loadOrganizedFromM3UFallback(M3UFallbackCallback callback) {
        executor.execute(() -> {
            ContentOrganizer.OrganizedContent organized;
            try {
                organized = loadM3UOrganized();
            } catch (Exception e) {
                Log.e(TAG, "Erro no fallback M3U", e);
                // Both callbacks run on the executor thread, not the main thread.
                callback.onError("Erro no fallback M3U: " + e.getMessage());
                return;
            }
            callback.onSuccess(organized);
        });
    }

    /** Séries da lista M3U, sem canais, com tipo e grupo definidos. */
    List<ContentItem> sanitizeSeriesFromM3U(ContentOrganizer.OrganizedContent content) {
        List<ContentItem> series = new ArrayList<>();
        for (ContentItem item : content.getSeries()) {
            // Items that look like channels are skipped; kept items are changed in place, so the
            // organized content also sees the new type and group.
            if (item == null || isActuallyChannel(item)) continue;
            item.setType("series");
            if (TextUtils.isEmpty(item.getGroup())) item.setGroup("Séries");
            series.add(item);
        }
        return series;
    }

    /**
     * Sincronização completa pela lista M3U (chamada pelo worker, fora da thread principal): grava
     * os domínios no cache do escopo e no Room da conta ativa, uma categoria por grupo.
     */
    public boolean triggerM3UFallbackSync() {
        ContentOrganizer.OrganizedContent organized;
        try {
            organized = loadM3UOrganized();
        } catch (Exception e) {
            Log.e(TAG, "Erro no fallback M3U", e);
            return false;
        }
        List<ContentItem> series = sanitizeSeriesFromM3U(organized);
        // With nothing usable, no cache is overwritten and false is returned; kids alone do not
        // count.
        if (organized.getChannels().isEmpty() && organized.getMovies().isEmpty() && series.isEmpty()) {
            return false;
        }
        putDomain("channels_cache", organized.getChannels());
        putDomain("movies_cache", organized.getMovies());
        putDomain("series_cache", series);
        putDomain("kids_cache", organized.getKids());
        // Prefers the last account key AccountScope recorded and falls back to one computed from
        // AppPrefs; with neither, only the scoped cache is written.
        String accountKey = AccountScope.getLastAccountKey(context);
        if (TextUtils.isEmpty(accountKey)) {
            accountKey = AccountScope.computeAccountKeyFromPrefs(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        }
        if (!TextUtils.isEmpty(accountKey)) {
            persistByGroup(accountKey, "LIVE", organized.getChannels());
            persistByGroup(accountKey, "MOVIES", organized.getMovies());
            // Kids go only to the scoped cache, not to Room.
            persistByGroup(accountKey, "SERIES", series);
        }
        return true;
    }

    private void persistByGroup(String accountKey, String domain, List<ContentItem> items) {
        Map<String, List<ContentItem>> byGroup = new LinkedHashMap<>();
        for (ContentItem item : items) {
            // An empty group falls back to Geral, and LinkedHashMap keeps groups in first-seen
            // order.
            String group = TextUtils.isEmpty(item.getGroup()) ? "Geral" : item.getGroup();
            byGroup.computeIfAbsent(group, k -> new ArrayList<>()).add(item);
        }
        for (Map.Entry<String, List<ContentItem>> entry : byGroup.entrySet()) {
            // The group name serves as both category id and category name, with one call per
            // group.
            CatalogSyncManager.persistOnDemandCategoryItems(context, accountKey, domain,
                    entry.getKey(), entry.getKey(), entry.getValue());
        }
    }
}
