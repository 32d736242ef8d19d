/*
 * Builds the home screen's top banner: it picks up to 10 movies and 10 series from the organized
 * catalog, enriches them with TMDB metadata, and keeps only those the stylized-title gate accepts.
 * The result goes to its own SharedPreferences file, with one timestamp per type, so movies and
 * series expire or are replaced independently. preloadFeaturedContent runs selection, then movie
 * enrichment, then series enrichment, then filtering, storing and the callback, all on a 5-thread
 * pool. The static getters, setters and readiness checks work only on that preferences file, so
 * the home screen can use the cache without an instance.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carrega apenas o carrossel do TOPO (banner) da Home.
 * - TMDB roda somente para enriquecer (overview/logo/release_date etc), com limite de paralelismo
 * - Mantém cache *isolado* de banner/topo (independente das demais listas)
 */
public class FeaturedContentPreloader {

    private static final String TAG = "FeaturedContentPreloader";

    // ✅ Cache isolado do TOPO (NÃO compartilha com listas do home)
    private static final String PREFS_NAME = "FeaturedContentCache";
    // Timestamps: geral e separados por tipo
    private static final String KEY_TIMESTAMP = "cache_timestamp";
    /**
     * Per-type write times let movies and series expire separately; readers fall back to
     * KEY_TIMESTAMP when a per-type value is missing or not positive.
     */
    private static final String KEY_MOVIES_TIMESTAMP = "cache_movies_timestamp";
    private static final String KEY_SERIES_TIMESTAMP = "cache_series_timestamp";
    private static final String KEY_MOVIES_JSON = "featured_movies_json";
    private static final String KEY_SERIES_JSON = "featured_series_json";
    private static final String KEY_READY = "cache_ready";
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms, compared against each type's own timestamp.
     */
    private static final long CACHE_VALIDITY_MS = 48L * 60 * 60 * 1000; // 48h (split cache usa timestamp por tipo)

    /**
     * Final banner sizes, applied after enrichment by filterStylizedTitleOnly, not to the
     * candidate pool.
     */
    private static final int MAX_FEATURED_MOVIES = 10;
    private static final int MAX_FEATURED_SERIES = 10;
    /**
     * Permits for tmdbSemaphore, so at most three items are inside enrichItemWithTMDB at once,
     * even though the pool has five threads.
     */
    private static final int MAX_PARALLEL_TMDB_REQUESTS = 3;

    /** Minimo de titulos ESTILIZADOS (hero) antes de revelar o banner na Home. */
    public static final int MIN_STYLIZED_MOVIES_FOR_HOME = 4;
    /**
     * Together with the movie minimum, this is the threshold isHomeStylizedReady checks: 4 movies
     * and 2 series must pass the hero gate.
     */
    public static final int MIN_STYLIZED_SERIES_FOR_HOME = 2;

    private static final int HOME_MIN_RELEASE_YEAR_OFFSET = 2;

    /**
     * Used only to reach SharedPreferences and to build the TMDBService.
     */
    private Context context;
    private TMDBService tmdbService;
    /**
     * Shared by the preload task, the per-item enrichment tasks and the latch-waiting tasks;
     * shutdown() stops it from taking new work.
     */
    private ExecutorService executorService;
    private Semaphore tmdbSemaphore;

    /**
     * Number of candidates enriched per type. Because filterStylizedTitleOnly drops items the hero
     * gate rejects, a pool of 50 gives it more items to pick the final 10 from.
     */
    private static final int FEATURED_CANDIDATE_POOL = 50;

    // normaliza título para dedupe "forte"
    private static final Pattern VARIANT_PATTERN = Pattern.compile(
        "\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|h265|h\\.265|hevc|hdr|" +
            "dublado|dub|dual audio|dual\\s+audio|legendado|leg|sub|subbed|pt-?br|portugues|português|" +
            "web-?dl|webdl|bluray|bdrip|hdtv|remux|" +
            "60fps|50fps|30fps" +
            ")\\b",
        Pattern.CASE_INSENSITIVE
    );

    /** Exclui 4K e Legendado dos destaques. */
    private static final Pattern FEATURED_EXCLUDE_PATTERN = Pattern.compile(
        "\\b(4k|uhd|2160p|legendado|leg)\\b",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Exactly one of the two methods is called per preload. When called from
     * preloadFeaturedContent's worker, it runs on a pool thread, not the caller's thread.
     */
    public interface PreloadCallback {
        void onError(String error);
        void onSuccess(List<ContentItem> featuredMovies, List<ContentItem> featuredSeries);
    }

    /**
     * One instance owns one pool of 5 threads and one semaphore; call shutdown() when done, since
     * the pool threads are not daemon-managed here.
     */
    public FeaturedContentPreloader(Context context) {
        this.context = context;
        this.tmdbService = new TMDBService(context);
        this.executorService = Executors.newFixedThreadPool(5);
        this.tmdbSemaphore = new Semaphore(MAX_PARALLEL_TMDB_REQUESTS);
    }

    /**
     * Pré-carrega SOMENTE o top 10 (movies/series) para o carrossel do TOPO.
     */
    public void preloadFeaturedContent(XtreamDataManager.OrganizedContent organizedContent, PreloadCallback callback) {
        // A null callback makes the call a no-op. A null catalog reports the error synchronously
        // on the caller's thread, before any pool work starts.
        if (organizedContent == null || callback == null) {
            if (callback != null) callback.onError("Dados organizados são null");
            return;
        }

        // Everything below runs on a pool thread, so the callback and cache write happen off the
        // calling thread.
        executorService.execute(() -> {
            try {
                // A missing movie or series list is treated as empty, so a catalog with only one
                // kind still produces a banner for that kind.
                List<ContentItem> allMovies = organizedContent.getMovies() != null ? organizedContent.getMovies() : new ArrayList<>();
                List<ContentItem> allSeries = organizedContent.getSeries() != null ? organizedContent.getSeries() : new ArrayList<>();

                // Only a catalog with no items at all is an error; in that case the stored cache
                // is left untouched.
                if (allMovies.isEmpty() && allSeries.isEmpty()) {
                    callback.onError("Catálogo vazio para destaques");
                    return;
                }

                // Both calls ask for up to FEATURED_CANDIDATE_POOL (50) items; the cut to 10
                // happens after enrichment.
                List<ContentItem> topMovies = selectAndDeduplicate(allMovies, FEATURED_CANDIDATE_POOL, true);
                List<ContentItem> topSeries = selectAndDeduplicate(allSeries, FEATURED_CANDIDATE_POOL, false);

                Log.d(TAG, "Preload destaques: candidatos movies=" + topMovies.size()
                        + " series=" + topSeries.size()
                        + " (raw movies=" + allMovies.size() + " series=" + allSeries.size() + ")");

                // Nothing survived selection, so empty lists are stored. Stored as "[]", they
                // still set cache_ready, and isFeaturedCacheReady then reports a ready,
                // non-expired cache with zero items.
                if (topMovies.isEmpty() && topSeries.isEmpty()) {
                    Log.w(TAG, "Preload destaques: nenhum candidato após filtros básicos — pulando enrich TMDB");
                    storeFeaturedContentCache(new ArrayList<>(), new ArrayList<>());
                    callback.onSuccess(new ArrayList<>(), new ArrayList<>());
                    return;
                }

                // TMDB apenas para banner: enriquece overview/logo/release_date etc
                enrichWithTMDB(topMovies, true, () -> {
                    // Series enrichment starts only from the movie completion runnable, so the two
                    // batches never overlap. This runs on the pool thread that waited on the movie
                    // latch.
                    enrichWithTMDB(topSeries, false, () -> {
                        // Enrichment has already set logos and other art on these same objects,
                        // which is what the stylized gate inspects.
                        List<ContentItem> heroMovies = filterStylizedTitleOnly(topMovies, MAX_FEATURED_MOVIES);
                        List<ContentItem> heroSeries = filterStylizedTitleOnly(topSeries, MAX_FEATURED_SERIES);

                        // Cache is written before the callback, so a listener that reads
                        // getFeaturedMovies/getFeaturedSeries in onSuccess sees the new lists.
                        storeFeaturedContentCache(heroMovies, heroSeries);
                        callback.onSuccess(heroMovies, heroSeries);
                    });
                });

            } catch (Exception e) {
                // Catches failures from the synchronous part of this task, including selection and
                // the empty-candidate path.
                Log.e(TAG, "❌ Erro ao pré-carregar destaques", e);
                if (callback != null) callback.onError("Erro: " + e.getMessage());
            }
        });
    }

    /**
     * Returns up to limit items. isMovie is used only for log text; the same rules apply to both
     * kinds.
     */
    private List<ContentItem> selectAndDeduplicate(List<ContentItem> source, int limit, boolean isMovie) {
        if (source == null || source.isEmpty()) return new ArrayList<>();

        // The category-based selection wins whenever it returns anything; its list is returned as
        // is, without the exclusion, adult, age or dedupe checks below.
        List<ContentItem> categoryFirst = HomeCategorySelector.selectForHome(
                source,
                limit,
                limit
        );
        // An empty result from the selector is the only way into the local fallback path.
        if (!categoryFirst.isEmpty()) {
            Log.d(TAG, "selectAndDeduplicate(" + (isMovie ? "movies" : "series")
                    + "): categoryFirst=" + categoryFirst.size());
            return categoryFirst;
        }

        // Fallback path. seen holds buildKey values, so the first item in sorted order wins among
        // titles that normalize to the same key.
        List<ContentItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Ordena por "qualidade comercial" do título (heurística determinística)
        List<ContentItem> sorted = new ArrayList<>(source);
        // Sorts a shallow copy, so the caller's list order is untouched, but the items are the
        // catalog's own objects and enrichment later changes them in place.
        Collections.sort(sorted, HomeCategorySelector.homeComparator());

        // Filtra 4K/legendado/adulto antes do carrossel de destaques
        int skippedRule = 0;
        int skippedAdult = 0;
        // Order of checks: 4K/subtitled rule, adult policy, age (skipped for curated categories),
        // empty title, then duplicate key. Only the first two are counted for the log.
        for (ContentItem item : sorted) {
            if (out.size() >= limit) break;
            if (isExcludedFromFeatured(item)) {
                skippedRule++;
                continue;
            }
            if (AdultContentPolicy.isAdultContent(item)) {
                skippedAdult++;
                continue;
            }
            // Items in a curated category are never dropped for age here.
            if (!HomeCategorySelector.isCuratedCategory(item) && HomeContentPolicy.isTooOldForHome(item)) continue;
            if (TextUtils.isEmpty(item.getTitle())) continue;

            // Title-less items were skipped above, so the key here is always built from the
            // normalized title, unless normalization empties it and the id is used instead.
            String key = buildKey(item);
            if (seen.contains(key)) continue;

            seen.add(key);
            out.add(item);
        }
        if (skippedRule > 0 || skippedAdult > 0) {
            Log.d(TAG, "selectAndDeduplicate(" + (isMovie ? "movies" : "series")
                    + "): fallback=" + out.size()
                    + " skippedRule=" + skippedRule
                    + " skippedAdult=" + skippedAdult);
        }
        return out;
    }

    /**
     * Builds a dedupe key from the normalized title, year and type. Example: title "Matrix (1999)
     * [4K] Dublado", empty year, type "movie" gives "t:matrix|y:1999|tp:movie", so the same film
     * under different quality tags collapses to one entry.
     */
    private String buildKey(ContentItem item) {
        if (item == null) return "";
        String type = item.getType();
        String year = item.getYear();
        String title = normalizeTitle(item.getTitle());

        // The year is taken from the raw title, before normalization removes the parenthesized
        // "(1999)".
        if (TextUtils.isEmpty(year)) year = extractYear(item.getTitle());

        // Falls back to "id:<id>" only when normalization removed every character; with neither
        // title nor id, every such item shares the key "".
        if (!TextUtils.isEmpty(title)) {
            return ("t:" + title + "|y:" + (year != null ? year : "") + "|tp:" + (type != null ? type : ""))
                    .toLowerCase();
        }
        String id = item.getId();
        if (!TextUtils.isEmpty(id)) return ("id:" + id).toLowerCase();
        return "";
    }

    /**
     * Order matters: quality and language tags are removed first, then whole (...) and [...]
     * groups, then punctuation, then extra spaces. Example: "Matrix (1999) [4K] Dublado" → "Matrix
     * (1999) [] " → "Matrix  [] " → "Matrix   " → "matrix".
     */
    private String normalizeTitle(String s) {
        if (TextUtils.isEmpty(s)) return "";
        String out = s;
        out = VARIANT_PATTERN.matcher(out).replaceAll("");
        out = out.replaceAll("\\([^)]*\\)", "");
        out = out.replaceAll("\\[[^\\]]*\\]", "");
        // Non-ASCII letters are removed rather than folded, so "Ação" becomes "Ao"; two titles
        // differing only in accented letters can produce the same key.
        out = out.replaceAll("[^a-zA-Z0-9\\s]", "");
        out = out.trim().replaceAll("\\s+", " ");
        return out.toLowerCase();
    }

    /**
     * Instance wrapper so selectAndDeduplicate and outside callers share one exclusion rule.
     */
    private boolean isExcludedFromFeatured(ContentItem item) {
        return isExcludedFromFeaturedPublic(item);
    }

    /** 4K / UHD / 2160p ou "Legendado" (leg) no título ou categoria. */
    public static boolean isExcludedFromFeaturedPublic(ContentItem item) {
        // A null item counts as excluded, so callers skip it.
        if (item == null) return true;
        String title = item.getTitle() != null ? item.getTitle() : "";
        String group = item.getGroup() != null ? item.getGroup() : "";
        // Title and group are joined, so a tag in either one excludes the item; for example, the
        // group "Filmes 4K" excludes every title in it.
        String hay = (title + " " + group).toLowerCase();
        try {
            // Removes accents after NFD decomposition, so "Legendádo" is matched as "legendado".
            // If normalization throws, the lowercased text is used unchanged.
            hay = Normalizer.normalize(hay, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {}
        // Whole-word match only: "leg" matches "Filme Leg", but "legendados" and "legião" do not
        // match.
        return FEATURED_EXCLUDE_PATTERN.matcher(hay).find();
    }

    /**
     * Banner: somente titulos com arte oficial aplicada (logo estilizado TMDB).
     */
    private List<ContentItem> filterStylizedTitleOnly(List<ContentItem> source, int maxItems) {
        // Keeps source order and stops at maxItems, so the earliest candidates that pass both
        // checks fill the banner.
        List<ContentItem> out = new ArrayList<>();
        if (source == null) return out;
        for (ContentItem item : source) {
            if (out.size() >= maxItems) break;
            if (!HomeStylizedTitleGate.canShowInHomeHero(item)) continue;
            // Same age rule as in selection; it applies here also to candidates that came from the
            // category selector, which skipped that rule.
            if (!HomeCategorySelector.isCuratedCategory(item) && HomeContentPolicy.isTooOldForHome(item)) continue;
            out.add(item);
        }
        Log.d(TAG, "Home banner: " + out.size() + " itens com título estilizado (logo TMDB) de " + source.size());
        return out;
    }

    private boolean hasNoCover(ContentItem item) {
        if (item == null) return true;
        String server = item.getServerPosterUrl();
        if (server != null && !server.isEmpty() && !"null".equals(server)) return false;
        String poster = item.getPosterUrl();
        if (poster != null && !poster.isEmpty() && !"null".equals(poster)) return false;
        String logo = item.getLogo();
        return logo == null || logo.isEmpty() || "null".equals(logo);
    }

    /** True quando o banner pode exibir os carrosseis filme/serie estilizados. */
    public static boolean isHomeStylizedReady(Context context) {
        // Reads through getFeaturedMovies/getFeaturedSeries, so an expired type is cleared as a
        // side effect and counts as 0, making this false.
        return countStylizedHeroItems(getFeaturedMovies(context)) >= MIN_STYLIZED_MOVIES_FOR_HOME
            && countStylizedHeroItems(getFeaturedSeries(context)) >= MIN_STYLIZED_SERIES_FOR_HOME;
    }

    /**
     * Counts items the hero gate accepts; null entries and a null or empty list count as 0.
     */
    public static int countStylizedHeroItems(List<ContentItem> items) {
        if (items == null || items.isEmpty()) return 0;
        int n = 0;
        for (ContentItem item : items) {
            if (item != null && HomeStylizedTitleGate.canShowInHomeHero(item)) n++;
        }
        return n;
    }

    /** Filme/serie muito antigo nao entra no top do banner ou nas listas da Home. */
    public static boolean isTooOldForHome(ContentItem item) {
        // Static entry point to the shared home age policy, so callers outside this class use the
        // same rule as selection and filtering.
        return HomeContentPolicy.isTooOldForHome(item);
    }

    private static int parseReleaseYear(ContentItem item) {
        if (item == null) return -1;
        String year = item.getYear();
        if (TextUtils.isEmpty(year)) year = extractYearStatic(item.getTitle());
        if (TextUtils.isEmpty(year)) return -1;
        try {
            return Integer.parseInt(year.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String extractYearStatic(String title) {
        if (TextUtils.isEmpty(title)) return "";
        try {
            Matcher matcher = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(title);
            if (matcher.find()) return matcher.group(1);
        } catch (Exception ignored) {}
        return "";
    }

    private static boolean isHomePriorityCategory(String group) {
        return HomeCategorySelector.resolveCategoryTier(group) <= 30;
    }

    /**
     * Returns the first four-digit run starting with 19 or 20, anywhere in the title, even inside
     * longer digit runs. Example: "Blade Runner 2049 (1982)" gives "2049", not "1982". Returns ""
     * when none is found.
     */
    private String extractYear(String title) {
        if (TextUtils.isEmpty(title)) return "";
        try {
            Matcher matcher = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(title);
            if (matcher.find()) return matcher.group(1);
        } catch (Exception ignored) {}
        return "";
    }

    // ----------------------------
    // TMDB (paraleliza, mas com limite)
    // ----------------------------

    private void enrichWithTMDB(List<ContentItem> items, boolean isMovie, Runnable onComplete) {
        // An empty or null list completes immediately on the current thread, so the series stage
        // still runs when there are no movie candidates.
        if (items == null || items.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // One count per item; onComplete waits until every item task has counted down.
        CountDownLatch latch = new CountDownLatch(items.size());
        AtomicInteger progress = new AtomicInteger(0);

        for (ContentItem item : items) {
            // Each item is its own pool task; the semaphore below, not the pool size, limits how
            // many are working at once.
            executorService.execute(() -> {
                try {
                    // An interrupt while waiting for a permit goes to the InterruptedException
                    // branch: no permit is held, so none is released, and the latch is counted
                    // down there.
                    tmdbSemaphore.acquire();
                    try {
                        enrichItemWithTMDB(item, isMovie);
                    } finally {
                        tmdbSemaphore.release();
                        latch.countDown();
                        // Logs every fifth finished item, e.g. 5/50, 10/50.
                        int p = progress.incrementAndGet();
                        if (p % 5 == 0) Log.d(TAG, "📊 TMDB progresso: " + p + "/" + items.size());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    latch.countDown();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao enriquecer item: " + item.getTitle(), e);
                    latch.countDown();
                }
            });
        }

        // The waiter holds one of the five pool threads while blocked, leaving four for item
        // tasks. onComplete then runs on this thread, not the caller's.
        executorService.execute(() -> {
            try {
                latch.await();
                if (onComplete != null) onComplete.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Prefers a direct details lookup by the stored TMDB id. Any error from that lookup falls back
     * to a title search, so a stale id still gets enriched.
     */
    private void enrichItemWithTMDB(ContentItem item, boolean isMovie) {
        if (item == null || tmdbService == null) return;

        try {
            // Ids of 0 or below mean no id is known; go straight to the name search.
            if (item.getTmdbId() > 0) {
                TMDBService.TMDBCallback cb = new TMDBService.TMDBCallback() {
                    @Override
                    public void onSuccess(ContentItem enrichedItem) {
                        applyTmdbDataToItem(item, enrichedItem);
                    }
                    @Override
                    public void onError(String error) {
                        trySearchByName(item, isMovie);
                    }
                };

                if (isMovie) tmdbService.getMovieDetails(item.getTmdbId(), cb);
                else tmdbService.getTVDetails(item.getTmdbId(), cb);

            } else {
                trySearchByName(item, isMovie);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao enriquecer item com TMDB: " + item.getTitle(), e);
        }
    }

    /**
     * Search → details → apply. If details fail, the thinner search result is applied instead. A
     * search error leaves the item unchanged.
     */
    private void trySearchByName(ContentItem item, boolean isMovie) {
        if (item == null || TextUtils.isEmpty(item.getTitle())) return;

        // Titles that clean down to nothing are not searched.
        String cleanTitle = TMDBService.cleanNameForSearch(item.getTitle());
        if (cleanTitle.isEmpty()) return;

        TMDBService.TMDBCallback searchCb = new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem searchResult) {
                // A search result without a positive id cannot be expanded, so it is applied as
                // is.
                int tmdbId = searchResult.getTmdbId();
                if (tmdbId > 0) {
                    TMDBService.TMDBCallback detailCb = new TMDBService.TMDBCallback() {
                        @Override
                        public void onSuccess(ContentItem s) { applyTmdbDataToItem(item, s); }
                        @Override
                        public void onError(String error) { applyTmdbDataToItem(item, searchResult); }
                    };
                    if (isMovie) tmdbService.getMovieDetails(tmdbId, detailCb);
                    else tmdbService.getTVDetails(tmdbId, detailCb);
                } else {
                    applyTmdbDataToItem(item, searchResult);
                }
            }
            // A failed search is ignored; the item keeps its catalog data and may later fail the
            // hero gate for lack of a logo.
            @Override
            public void onError(String error) { }
        };

        if (isMovie) tmdbService.searchMovie(cleanTitle, searchCb);
        else tmdbService.searchTV(cleanTitle, searchCb);
    }

    /**
     * Copies TMDB fields onto target in place, but only after a title/year plausibility check. A
     * rejected match leaves target completely unchanged.
     */
    private void applyTmdbDataToItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) return;

        // Guardrail: só aplica TMDB se o match for plausível (título + ano).
        // Isso evita capas/posters “de outro título” no carrossel do topo.
        {
            String baseTitle = target.getTitle();
            String baseYear = target.getYear();
            // Same year fallback as buildKey: use the catalog year, or one found in the title.
            if (TextUtils.isEmpty(baseYear)) baseYear = extractYear(baseTitle);

            String srcTitle = source.getTitle();
            String srcDate = source.getReleaseDate();

            // Compares the catalog title/year with TMDB's title and release date; the release date
            // itself is never copied onto target.
            if (!TMDBService.isLikelyMatch(baseTitle, baseYear, srcTitle, srcDate)) {
                Log.w(TAG, "⚠️ Ignorando TMDB (match fraco/incompatível). base='" + baseTitle
                        + "' tmdbTitle='" + srcTitle + "' tmdbId=" + source.getTmdbId());
                return;
            }
        }

        // TMDB backdrop replaces any existing one when non-empty and not the literal text "null".
        if (!TextUtils.isEmpty(source.getBackdropUrl()) && !source.getBackdropUrl().equals("null")) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        // A server poster takes priority: TMDB's poster is copied only when the item has no usable
        // server poster URL.
        String serverPoster = target.getServerPosterUrl();
        if ((TextUtils.isEmpty(serverPoster) || "null".equals(serverPoster))
                && !TextUtils.isEmpty(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        // The logo is the art the stylized gate relies on, so a failed or rejected match usually
        // keeps the item out of the banner.
        if (!TextUtils.isEmpty(source.getLogo())) target.setLogo(source.getLogo());

        if (!TextUtils.isEmpty(source.getDescription())) target.setDescription(source.getDescription());
        if (!TextUtils.isEmpty(source.getGenre())) target.setGenre(source.getGenre());
        if (!TextUtils.isEmpty(source.getCast())) target.setCast(source.getCast());
        if (!TextUtils.isEmpty(source.getDirectedBy())) target.setDirectedBy(source.getDirectedBy());
        if (source.getDuration() > 0) target.setDuration(source.getDuration());
        if (!TextUtils.isEmpty(source.getRating())) target.setRating(source.getRating());
        if (source.getTmdbId() > 0) target.setTmdbId(source.getTmdbId());
    }

    // ----------------------------
    // CACHE do TOPO (isolado)
    // ----------------------------

    private void storeFeaturedContentCache(List<ContentItem> featuredMovies, List<ContentItem> featuredSeries) {
        // Writes both lists and all three timestamps in one edit. Null lists and null entries
        // become empty arrays or are skipped. Any failure is logged and the previous cache stays.
        try {
            if (featuredMovies == null) featuredMovies = new ArrayList<>();
            if (featuredSeries == null) featuredSeries = new ArrayList<>();

            JSONArray moviesArr = new JSONArray();
            for (ContentItem item : featuredMovies) {
                if (item == null) continue;
                moviesArr.put(toJson(item));
            }
            JSONArray seriesArr = new JSONArray();
            for (ContentItem item : featuredSeries) {
                if (item == null) continue;
                seriesArr.put(toJson(item));
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply() writes asynchronously; the in-memory preferences are updated at once, so
            // readers in this process see the new values.
            prefs.edit()
                    .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                    .putLong(KEY_MOVIES_TIMESTAMP, System.currentTimeMillis())
                    .putLong(KEY_SERIES_TIMESTAMP, System.currentTimeMillis())
                    .putBoolean(KEY_READY, true)
                    .putString(KEY_MOVIES_JSON, moviesArr.toString())
                    .putString(KEY_SERIES_JSON, seriesArr.toString())
                    .apply();

            Log.d(TAG, "✅ Cache de destaques salvo (isolado): " + featuredMovies.size() + " filmes, " + featuredSeries.size() + " séries");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao armazenar cache de destaques", e);
        }
    }

    /**
     * Null string fields are stored as "", so a round trip through fromJson yields "" instead of
     * null. A put failure stops filling and returns the partial object.
     */
    private static JSONObject toJson(ContentItem i) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", i.getId() != null ? i.getId() : "");
            o.put("type", i.getType() != null ? i.getType() : "");
            o.put("title", i.getTitle() != null ? i.getTitle() : "");
            o.put("year", i.getYear() != null ? i.getYear() : "");
            o.put("tmdbId", i.getTmdbId());
            o.put("serverPosterUrl", i.getServerPosterUrl() != null ? i.getServerPosterUrl() : "");
            o.put("posterUrl", i.getPosterUrl() != null ? i.getPosterUrl() : "");
            o.put("backdropUrl", i.getBackdropUrl() != null ? i.getBackdropUrl() : "");
            o.put("logo", i.getLogo() != null ? i.getLogo() : "");
            o.put("rating", i.getRating() != null ? i.getRating() : "");
            o.put("genre", i.getGenre() != null ? i.getGenre() : "");
            o.put("cast", i.getCast() != null ? i.getCast() : "");
            o.put("directedBy", i.getDirectedBy() != null ? i.getDirectedBy() : "");
            o.put("description", i.getDescription() != null ? i.getDescription() : "");
            o.put("duration", i.getDuration());
            o.put("url", i.getUrl() != null ? i.getUrl() : "");
            o.put("group", i.getGroup() != null ? i.getGroup() : "");
            o.put("addedTimestamp", i.getAddedTimestamp());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Missing keys default to "" or 0. A null object, e.g. a non-object array element, yields a
     * blank ContentItem rather than being skipped.
     */
    private static ContentItem fromJson(JSONObject o) {
        ContentItem i = new ContentItem();
        if (o == null) return i;
        i.setId(o.optString("id", ""));
        i.setType(o.optString("type", ""));
        i.setTitle(o.optString("title", ""));
        i.setYear(o.optString("year", ""));
        // 0 here means no TMDB id, matching the > 0 checks used in enrichment.
        i.setTmdbId(o.optInt("tmdbId", 0));
        i.setServerPosterUrl(o.optString("serverPosterUrl", ""));
        i.setPosterUrl(o.optString("posterUrl", ""));
        i.setBackdropUrl(o.optString("backdropUrl", ""));
        i.setLogo(o.optString("logo", ""));
        i.setRating(o.optString("rating", ""));
        i.setGenre(o.optString("genre", ""));
        i.setCast(o.optString("cast", ""));
        i.setDirectedBy(o.optString("directedBy", ""));
        i.setDescription(o.optString("description", ""));
        i.setDuration(o.optInt("duration", 0));
        i.setUrl(o.optString("url", ""));
        i.setGroup(o.optString("group", ""));
        i.setAddedTimestamp(o.optLong("addedTimestamp", 0));
        return i;
    }

    /**
     * True only when cache_ready is set, both JSON strings are present and both types are within
     * 48 hours. Unlike the getters, it never clears anything.
     */
    public static boolean isFeaturedCacheReady(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_READY, false)) return false;

        long now = System.currentTimeMillis();
        String movies = prefs.getString(KEY_MOVIES_JSON, "");
        String series = prefs.getString(KEY_SERIES_JSON, "");
        // "[]" is non-empty, so a cache holding zero items still passes this check.
        if (TextUtils.isEmpty(movies) || TextUtils.isEmpty(series)) return false;

        long moviesTs = getMoviesTimestamp(prefs);
        long seriesTs = getSeriesTimestamp(prefs);
        // Example: a movie timestamp 47 h old is valid, 49 h old is not (49 h = 176,400,000 ms >
        // 172,800,000 ms).
        boolean moviesValid = moviesTs > 0L && (now - moviesTs) <= CACHE_VALIDITY_MS;
        boolean seriesValid = seriesTs > 0L && (now - seriesTs) <= CACHE_VALIDITY_MS;
        return moviesValid && seriesValid;
    }

    /**
     * Per-type timestamp, or the general one when the per-type value is missing or not positive; 0
     * means unknown.
     */
    private static long getMoviesTimestamp(SharedPreferences prefs) {
        if (prefs == null) return 0L;
        long ts = prefs.getLong(KEY_MOVIES_TIMESTAMP, 0L);
        if (ts <= 0L) {
            // Sem timestamp por tipo: usa o timestamp geral.
            ts = prefs.getLong(KEY_TIMESTAMP, 0L);
        }
        return ts;
    }

    /**
     * Series counterpart of getMoviesTimestamp, with the same fallback to the general timestamp.
     */
    private static long getSeriesTimestamp(SharedPreferences prefs) {
        if (prefs == null) return 0L;
        long ts = prefs.getLong(KEY_SERIES_TIMESTAMP, 0L);
        if (ts <= 0L) {
            ts = prefs.getLong(KEY_TIMESTAMP, 0L);
        }
        return ts;
    }

    /**
     * Removes only the movie list and its own timestamp, leaving series data, the ready flag and
     * the general timestamp.
     */
    private static void clearExpiredMoviesCache(SharedPreferences prefs) {
        if (prefs == null) return;
        prefs.edit()
                .remove(KEY_MOVIES_JSON)
                .remove(KEY_MOVIES_TIMESTAMP)
                .apply();
    }

    private static void clearExpiredSeriesCache(SharedPreferences prefs) {
        if (prefs == null) return;
        prefs.edit()
                .remove(KEY_SERIES_JSON)
                .remove(KEY_SERIES_TIMESTAMP)
                .apply();
    }

    /**
     * Returns the cached movies, or an empty list when the context is null, the cache is missing
     * or expired, or parsing fails.
     */
    public static List<ContentItem> getFeaturedMovies(Context context) {
        List<ContentItem> out = new ArrayList<>();
        if (context == null) return out;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long ts = getMoviesTimestamp(prefs);

            // A timestamp of 0 (never written) is not treated as expired; the JSON string is read
            // and, if absent, yields an empty list.
            if (ts > 0L && (now - ts) > CACHE_VALIDITY_MS) {
                // ✅ Expirou só filmes. Não apaga séries.
                clearExpiredMoviesCache(prefs);
                return out;
            }

            // After an expiry clear, this key is gone and later calls end here with an empty list.
            String arrStr = prefs.getString(KEY_MOVIES_JSON, "");
            if (TextUtils.isEmpty(arrStr)) return out;

            JSONArray arr = new JSONArray(arrStr);
            // Each call builds new ContentItem objects, so changes a caller makes are not written
            // back to the cache.
            for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.optJSONObject(i)));
            return out;
        } catch (Exception e) {
            return out;
        }
    }

    /**
     * Mirror of getFeaturedMovies using the series keys and series timestamp; expiry clears only
     * series data.
     */
    public static List<ContentItem> getFeaturedSeries(Context context) {
        List<ContentItem> out = new ArrayList<>();
        if (context == null) return out;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long ts = getSeriesTimestamp(prefs);

            // Expired series are cleared while movies stay, so after this one banner row can be
            // empty while the other still shows.
            if (ts > 0L && (now - ts) > CACHE_VALIDITY_MS) {
                // ✅ Expirou só séries. Não apaga filmes.
                clearExpiredSeriesCache(prefs);
                return out;
            }

            String arrStr = prefs.getString(KEY_SERIES_JSON, "");
            if (TextUtils.isEmpty(arrStr)) return out;

            JSONArray arr = new JSONArray(arrStr);
            for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.optJSONObject(i)));
            return out;
        } catch (Exception e) {
            return out;
        }
    }

    /**
     * Replaces the cached movie list with the given one, as is, with no exclusion, dedupe or
     * stylized filtering, and resets the movie timestamp.
     */
    public static void setFeaturedMoviesFromHome(Context context, List<ContentItem> movies) {
        if (context == null || movies == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Series JSON is read and written back unchanged so this edit cannot clear it.
            String existingSeries = prefs.getString(KEY_SERIES_JSON, "");

            JSONArray moviesArr = new JSONArray();
            for (ContentItem item : movies) {
                if (item == null) continue;
                moviesArr.put(toJson(item));
            }

            // Also refreshes the general timestamp, which extends series validity only when the
            // series' own timestamp is missing. commit() blocks until the write is on disk.
            prefs.edit()
                    .putString(KEY_MOVIES_JSON, moviesArr.toString())
                    .putString(KEY_SERIES_JSON, existingSeries != null ? existingSeries : "")
                    .putBoolean(KEY_READY, true)
                    .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                    .putLong(KEY_MOVIES_TIMESTAMP, System.currentTimeMillis())
                    .commit();

            Log.d(TAG, "✅ Cache de filmes atualizado a partir do Home (Top Recem Adicionados): " + movies.size() + " itens");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao atualizar cache de filmes a partir do Home", e);
        }
    }

    /**
     * Series counterpart of setFeaturedMoviesFromHome: replaces only the series list, keeps the
     * movie JSON, and writes synchronously with commit().
     */
    public static void setFeaturedSeriesFromHome(Context context, List<ContentItem> series) {
        if (context == null || series == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingMovies = prefs.getString(KEY_MOVIES_JSON, "");

            JSONArray seriesArr = new JSONArray();
            for (ContentItem item : series) {
                if (item == null) continue;
                seriesArr.put(toJson(item));
            }

            // The movie timestamp is left alone, so movies keep their own expiry.
            prefs.edit()
                    .putString(KEY_MOVIES_JSON, existingMovies != null ? existingMovies : "")
                    .putString(KEY_SERIES_JSON, seriesArr.toString())
                    .putBoolean(KEY_READY, true)
                    .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                    .putLong(KEY_SERIES_TIMESTAMP, System.currentTimeMillis())
                    .commit();

            Log.d(TAG, "✅ Cache de series atualizado a partir do Home: " + series.size() + " itens");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao atualizar cache de series a partir do Home", e);
        }
    }

    /**
     * Apaga SOMENTE as chaves deste cache.
     */
    public static void clearCache(Context context) {
        // The six keys cover everything this class writes, so a later isFeaturedCacheReady is
        // false until the next store.
        if (context == null) return;
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_MOVIES_JSON)
                    .remove(KEY_SERIES_JSON)
                    .remove(KEY_READY)
                    .remove(KEY_TIMESTAMP)
                    .remove(KEY_MOVIES_TIMESTAMP)
                    .remove(KEY_SERIES_TIMESTAMP)
                    .apply();
            Log.d(TAG, "✅ FeaturedContentPreloader cache limpo");
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar FeaturedContentPreloader cache", e);
        }
    }

    /**
     * Stops new tasks; tasks already queued, including pending enrichment and completion
     * runnables, still run. Later preload calls on this instance will have their tasks rejected by
     * the pool.
     */
    public void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
