/*
 * Finds the live channel whose title best matches a channel name by scoring every entry of a pool
 * merged from the caller's list, an in-memory snapshot published from Room, and the Xtream channel
 * cache. When the merged pool has fewer than 400 entries, background callers load from Room and
 * may request an Xtream refresh before matching, while the main thread only queues that work on a
 * single-thread executor. The Room snapshot, its timestamp, the refresh cooldown stamp and the
 * in-flight flag are static state shared across threads, so they are volatile or atomic.
 * publishRoomCache fills the snapshot that mergePools later reads.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Busca canais ao vivo com catálogo o mais completo possível.
 *
 * Fontes (unidas por id ou título/grupo):
 *   1. Lista em memória da UI
 *   2. Cache em RAM do Room (último load)
 *   3. Cache local Xtream (LIVE)
 *   4. Refresh em background se o cache tiver poucos canais
 */
public final class LiveChannelSearchHelper {

    private static final String TAG                  = "LiveChannelSearch";
    /**
     * Pool size below which the catalog counts as incomplete; compared against merged,
     * de-duplicated counts, so overlapping sources add up to less than their sum.
     */
    private static final int    MIN_FULL_CATALOG_SIZE = 400;
    /**
     * Age (5 minutes) under which loadFromRoomBlocking reuses the snapshot instead of querying the
     * repository.
     */
    private static final long   ROOM_CACHE_TTL_MS     = 5 * 60 * 1000L;
    /**
     * Minimum gap of 60 s between Xtream refresh requests; the stamp is set when a refresh starts,
     * so a failed or timed-out refresh also blocks retries for this period.
     */
    private static final long   XTREAM_REFRESH_COOLDOWN_MS = 60 * 1000L;

    /**
     * One worker thread, so queued preloads run one at a time in submission order.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    /**
     * Serialises blocking loads from background callers so two threads that both see a small pool
     * do not load at once.
     */
    private static final Object CATALOG_LOAD_LOCK = new Object();

    /**
     * Set while a refresh waits on its latch; a caller that loses the compareAndSet returns at
     * once instead of starting a second refresh.
     */
    private static final AtomicBoolean xtreamRefreshInFlight = new AtomicBoolean(false);

    /**
     * Replaced as a whole by publishRoomCache rather than changed in place, so readers can copy it
     * without locking.
     */
    private static volatile List<ContentItem> cachedRoomLive = Collections.emptyList();
    private static volatile long cachedRoomLiveMs = 0L;
    private static volatile long lastXtreamRefreshRequestMs = 0L;

    private LiveChannelSearchHelper() {}

    /** Publica os canais LIVE vindos do Room no cache em RAM. */
    public static void publishRoomCache(List<ContentItem> items) {
        // Null or empty input is ignored, so an empty query result never wipes a snapshot
        // published earlier.
        if (items == null || items.isEmpty()) return;
        // The copy keeps later changes to the caller's list out of the shared snapshot.
        cachedRoomLive = new ArrayList<>(items);
        cachedRoomLiveMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "publishRoomCache: " + items.size() + " canais");
    }

    /**
     * Pré-aquece o catálogo em background (Room + Xtream cache + refresh se pequeno).
     * Não bloqueia a UI.
     */
    public static void preloadFullCatalogIfNeeded(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // With a null local pool only the Room snapshot and the Xtream cache count toward this
        // size.
        int sizeHint = mergePools(app, null).size();
        if (sizeHint >= MIN_FULL_CATALOG_SIZE) {
            return;
        }
        LOADER.execute(() -> preloadFullCatalogBlocking(app, false));
    }

    /**
     * Garante catálogo completo antes do match (thread de background; na main só agenda em background).
     */
    public static void ensureCatalogLoadedBlocking(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();

        if (mergePools(app, null).size() >= MIN_FULL_CATALOG_SIZE) {
            return;
        }

        // The main thread never waits for the load or for the lock; it only schedules the load.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LOADER.execute(() -> preloadFullCatalogBlocking(app, false));
            return;
        }

        // The size is checked again under the lock because another thread may have finished
        // loading while this one waited.
        synchronized (CATALOG_LOAD_LOCK) {
            if (mergePools(app, null).size() >= MIN_FULL_CATALOG_SIZE) {
                return;
            }

            preloadFullCatalogBlocking(app, false);
        }
    }

    /**
     * Room is read first, which publishes into the snapshot, then a refresh is requested if the
     * Xtream cache holds under 400 channels or forceXtream is set; the cooldown and in-flight
     * guard can still skip that refresh.
     */
    private static void preloadFullCatalogBlocking(Context app, boolean forceXtream) {
        loadFromRoomBlocking(app);

        List<ContentItem> xtream = loadFromXtreamCache(app);
        if (forceXtream || xtream.size() < MIN_FULL_CATALOG_SIZE) {
            refreshXtreamCatalogBlocking(app);
        }
    }

    @Nullable
    public static MatchResult findBestMatch(@Nullable Context context,
                                           String channelName,
                                           @Nullable List<ContentItem> localPool) {
        if (channelName == null || channelName.trim().isEmpty()) return null;
        if (ChannelNameMatcher.isStreamingPlatformName(channelName)) {
            Log.d(TAG, "Plataforma web '" + channelName.trim() + "' — sem match na playlist linear");
            return null;
        }

        // Without a context no pool can be built, so a null context returns null even when
        // localPool is supplied.
        Context app = context != null ? context.getApplicationContext() : null;
        if (app == null) {
            return null;
        }

        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();

        List<ContentItem> pool = mergePools(app, localPool);
        if (pool.size() < MIN_FULL_CATALOG_SIZE) {
            // On the main thread matching proceeds on the current, possibly small pool; the queued
            // preload only helps later searches.
            if (mainThread) {
                preloadFullCatalogIfNeeded(app);
            } else {
                ensureCatalogLoadedBlocking(app);
                pool = mergePools(app, localPool);
            }
        }

        if (pool.isEmpty()) {
            Log.w(TAG, "Pool vazio ao buscar '" + channelName + "'");
            return null;
        }

        String query = channelName.trim();
        String queryNorm = ChannelNameMatcher.normalizeChannelName(query);
        ContentItem best = null;
        int bestScore = 0;
        // Counts titles scoring 100; used only in the log line.
        int exactTieCount = 0;

        for (ContentItem item : pool) {
            if (item == null || item.getTitle() == null || item.getTitle().trim().isEmpty()) {
                continue;
            }
            String title = item.getTitle().trim();
            String titleNorm = ChannelNameMatcher.normalizeChannelName(title);
            int score = ChannelNameMatcher.calculateMatchScore(
                    queryNorm,
                    titleNorm,
                    query,
                    title,
                    item.getGroup());

            // Among exact matches a later item replaces the current best only when
            // preferLinearOverEvent favours it, so the first exact title wins unless it is an
            // event-stream title and a later exact one is not.
            if (score == 100) {
                exactTieCount++;
                if (preferLinearOverEvent(item, best, score, bestScore)) {
                    best = item;
                    bestScore = score;
                }
                continue;
            }

            // preferLinearOverEvent returns true whenever score exceeds bestScore, so a strictly
            // higher score always replaces the best; equal scores below 100 keep the earlier item,
            // and nothing below 100 replaces a best of 100.
            if (score > bestScore) {
                if (best != null && !preferLinearOverEvent(item, best, score, bestScore)) {
                    continue;
                }
                bestScore = score;
                best = item;
            }
        }

        // Example: best score 82 returns here; a best of 60 moves on to the broadcaster check
        // below.
        if (best != null && bestScore >= 70) {
            Log.i(TAG, "Match '" + query + "' -> '" + best.getTitle()
                    + "' score=" + bestScore + " pool=" + pool.size()
                    + " exatos=" + exactTieCount);
            return new MatchResult(best, bestScore);
        }

        // Broadcaster token-match: só se o título NÃO parecer stream de evento individual
        if (best != null
                && bestScore >= 55
                && ChannelNameMatcher.isLinearBroadcasterSearch(query)
                && ChannelNameMatcher.allSearchTokensInTitle(query, best.getTitle())
                && !ChannelNameMatcher.isGameEventStreamTitle(best.getTitle())) {
            // Reached only for scores from 55 to 69 when the query looks like a linear
            // broadcaster, every query token appears in the title, and the title is not an event
            // stream.
            Log.i(TAG, "Match (fallback) '" + query + "' -> '" + best.getTitle()
                    + "' score=" + bestScore + " pool=" + pool.size());
            return new MatchResult(best, bestScore);
        }

        Log.w(TAG, "Sem match para '" + query + "' (melhor=" + bestScore + ", pool=" + pool.size() + ")");
        return null;
    }

    /**
     * Breaks ties between equal scores in favour of a linear channel over an event stream;
     * different scores are decided by score alone, and a null current always loses.
     */
    private static boolean preferLinearOverEvent(
            ContentItem candidate,
            @Nullable ContentItem current,
            int candidateScore,
            int currentScore) {
        if (current == null) {
            return true;
        }
        if (candidateScore > currentScore) {
            return true;
        }
        if (candidateScore < currentScore) {
            return false;
        }
        boolean candEvent = ChannelNameMatcher.isGameEventStreamTitle(candidate.getTitle());
        boolean curEvent = ChannelNameMatcher.isGameEventStreamTitle(current.getTitle());
        // Example: current event title, candidate linear gives true; both event or both linear
        // gives false, so the earlier item stays.
        return curEvent && !candEvent;
    }

    /**
     * putIfAbsent keeps the first item per key, so on duplicates the UI list wins over the Room
     * snapshot, which wins over the Xtream cache. The LinkedHashMap keeps that insertion order,
     * which also sets the scan order in findBestMatch and thus which item wins ties.
     */
    public static List<ContentItem> mergePools(Context context, @Nullable List<ContentItem> localPool) {
        Map<String, ContentItem> unique = new LinkedHashMap<>();
        int uiSize = localPool != null ? localPool.size() : 0;
        appendUnique(unique, localPool);
        List<ContentItem> roomSnapshot = getRoomSnapshot();
        appendUnique(unique, roomSnapshot);
        List<ContentItem> xtreamCached = loadFromXtreamCache(context);
        appendUnique(unique, xtreamCached);
        List<ContentItem> merged = new ArrayList<>(unique.values());
        Log.d(TAG, "mergePools: total=" + merged.size()
                + " ui=" + uiSize
                + " roomCache=" + roomSnapshot.size()
                + " xtream=" + xtreamCached.size()
                + " thread=" + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "bg"));
        return merged;
    }

    /**
     * Hands back a copy so callers may change it; an empty snapshot yields an immutable empty
     * list.
     */
    private static List<ContentItem> getRoomSnapshot() {
        List<ContentItem> snap = cachedRoomLive;
        if (snap == null || snap.isEmpty()) {
            return Collections.emptyList();
        }
        long age = SystemClock.elapsedRealtime() - cachedRoomLiveMs;
        if (age > ROOM_CACHE_TTL_MS) {
            return new ArrayList<>(snap);
        }
        return new ArrayList<>(snap);
    }

    public static List<ContentItem> loadFromXtreamCache(Context context) {
        // A new mutable list on null context, matching the copy returned otherwise.
        if (context == null) return new ArrayList<>();
        List<ContentItem> cached = XtreamDataManager.getInstance(context).getChannelsDomainCache();
        return cached != null ? new ArrayList<>(cached) : new ArrayList<>();
    }

    private static List<ContentItem> loadFromRoomBlocking(Context context) {
        if (context == null) return Collections.emptyList();

        // The main thread never queries the database here; it gets a copy of the current snapshot.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "loadFromRoomBlocking chamado na main thread — usando snapshot");
            return getRoomSnapshot();
        }

        // Example: snapshot published 3 minutes ago is reused; at 6 minutes the repository is
        // queried again. Before any publish the snapshot is empty, so the first call always
        // queries.
        long age = SystemClock.elapsedRealtime() - cachedRoomLiveMs;
        if (!cachedRoomLive.isEmpty() && age < ROOM_CACHE_TTL_MS) {
            return new ArrayList<>(cachedRoomLive);
        }

        List<ContentItem> result = new ArrayList<>();
        try {
            // The cast requires the application to be TvOnlinePlusApplication; a
            // ClassCastException lands in the catch below and yields an empty list.
            TvOnlinePlusApplication app = (TvOnlinePlusApplication) context.getApplicationContext();
            CatalogRepository repo = app.getCatalogRepository();
            if (repo == null) return result;

            // The last used account key is tried first, then one computed from AppPrefs; with
            // neither, nothing is loaded.
            String accountKey = AccountScope.getLastAccountKey(context);
            if (accountKey == null || accountKey.isEmpty()) {
                accountKey = AccountScope.computeAccountKeyFromPrefs(
                        context.getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE));
            }
            if (accountKey == null || accountKey.isEmpty()) {
                return result;
            }

            List<ContentItem> fromDb = repo.allItemsByDomain(accountKey, "LIVE");
            if (fromDb != null && !fromDb.isEmpty()) {
                result.addAll(fromDb);
                // Publishing here lets later mergePools calls see these channels without another
                // query.
                publishRoomCache(result);
            }
        } catch (Exception e) {
            // Any failure is logged and the list built so far is returned instead of propagating.
            Log.w(TAG, "Falha ao carregar canais do Room: " + e.getMessage());
        }
        return result;
    }

    private static void refreshXtreamCatalogBlocking(Context context) {
        long now = SystemClock.elapsedRealtime();
        // The cooldown is checked before the in-flight flag, so a request within 60 s of the last
        // start returns without touching the flag.
        if (now - lastXtreamRefreshRequestMs < XTREAM_REFRESH_COOLDOWN_MS) {
            return;
        }
        if (!xtreamRefreshInFlight.compareAndSet(false, true)) {
            return;
        }
        lastXtreamRefreshRequestMs = now;
        try {
            // The latch turns the callback-based refresh into a blocking call: success and error
            // both count it down, and the wait is capped at 25 s, after which this method returns
            // while the refresh may still finish.
            CountDownLatch latch = new CountDownLatch(1);
            List<ContentItem>[] holder = new List[1];
            XtreamDataManager.getInstance(context).refreshChannelsOnly(
                    new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> channels) {
                            if (channels != null && !channels.isEmpty()) {
                                holder[0] = channels;
                                Log.i(TAG, "Xtream refresh: " + channels.size() + " canais LIVE");
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onError(String error) {
                            Log.w(TAG, "Xtream refresh falhou: " + error);
                            latch.countDown();
                        }
                    });
            if (!latch.await(25, TimeUnit.SECONDS)) {
                Log.w(TAG, "Xtream refresh timeout (25s)");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Clearing in finally frees the flag after success, error, timeout or interruption
            // alike.
            xtreamRefreshInFlight.set(false);
        }
    }

    private static void appendUnique(Map<String, ContentItem> unique, @Nullable List<ContentItem> items) {
        if (items == null || items.isEmpty()) return;
        for (ContentItem item : items) {
            // Items without a usable title are dropped, since they can neither be matched nor
            // keyed by title.
            if (item == null || item.getTitle() == null || item.getTitle().trim().isEmpty()) {
                continue;
            }
            String key = buildUniqueKey(item);
            unique.putIfAbsent(key, item);
        }
    }

    /**
     * Example: id " 42 " gives "id:42"; no id, title "ESPN " and group "Sports" give
     * "t:espn|g:sports". An item with an id and one without never share a key, even with the same
     * title.
     */
    private static String buildUniqueKey(ContentItem item) {
        if (item.getId() != null && !item.getId().trim().isEmpty()) {
            return "id:" + item.getId().trim();
        }
        String title = item.getTitle() != null ? item.getTitle().trim().toLowerCase(Locale.ROOT) : "";
        String group = item.getGroup() != null ? item.getGroup().trim().toLowerCase(Locale.ROOT) : "";
        return "t:" + title + "|g:" + group;
    }

    /**
     * Holds the chosen channel and its score, which is at least 70, or at least 55 via the
     * broadcaster fallback.
     */
    public static final class MatchResult {
        public final ContentItem channel;
        public final int score;

        public MatchResult(ContentItem channel, int score) {
            this.channel = channel;
            this.score = score;
        }
    }
}
