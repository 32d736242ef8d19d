/*
 * Exercises XtreamDataManager, one shared instance, against the TestSession server for several
 * accounts in turn. Each test signs in to get an M3U URL from AppPrefs, switches the instance with
 * forceReinitialize as SplashActivity does, and awaits loadAllContent or getSeriesWithEpisodes by
 * storing whichever callback arrives, catalog or error text, in an AtomicReference that is polled.
 * Because the instance and its disk caches outlive each switch, tests check that caches are scoped
 * per account: a failing account sees none of demo's catalog, and demo's domains come back after
 * returning to it. The last test builds an M3U playlist and runs it through M3UParser and
 * ContentOrganizer directly.
 */
package com.dalnero.fusion.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** The catalog of one account as SplashActivity loads it through XtreamDataManager. */
@RunWith(RobolectricTestRunner.class)
public class XtreamDataManagerTest {

    /** The account's M3U URL, as LoginActivity saves it and SplashActivity hands it on. */
    private static String m3u(String user, String pass) {
        TestSession.signIn(user, pass);
        // signIn leaves the account's M3U URL in AppPrefs; an empty string comes back if none was
        // saved.
        return TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("m3u_url", "");
    }

    /** The singleton after an account switch, as SplashActivity does it on force_reload. */
    private static XtreamDataManager switchTo(String m3uUrl) {
        XtreamDataManager m = XtreamDataManager.getInstance(TestSession.context());
        // Repoints the shared instance at the new account, replacing its in-memory state, so each
        // switch is seen by every later call.
        m.forceReinitialize(m3uUrl);
        return m;
    }

    /** The catalog or the error text. */
    private static Object loadAll(XtreamDataManager m) {
        // The reference holds either the content or the error string, whichever callback runs, and
        // is safe to read from the test thread whichever thread the callback used.
        AtomicReference<Object> got = new AtomicReference<>();
        m.loadAllContent(new XtreamDataManager.LoadCallback() {
            @Override public void onSuccess(XtreamDataManager.OrganizedContent content) { got.set(content); }
            @Override public void onError(String error) { got.set(error); }
        });
        return await(got);
    }

    private static Object episodes(XtreamDataManager m, String seriesId) {
        AtomicReference<Object> got = new AtomicReference<>();
        m.getSeriesWithEpisodes(seriesId, "Cidade Sombria", new XtreamDataManager.SeriesCallback() {
            @Override public void onSuccess(XtreamDataManager.SeriesGroup group) { got.set(group); }
            @Override public void onError(String error) { got.set(error); }
        });
        return await(got);
    }

    private static Object await(AtomicReference<Object> got) {
        // Polls for up to 30 s until one of the callbacks has stored a result.
        TestSession.waitFor(() -> got.get() != null, 30000);
        return got.get();
    }

    private static String titles(List<ContentItem> items, boolean withGroup) {
        StringBuilder sb = new StringBuilder();
        for (ContentItem it : items) {
            // Worked example with the group shown: A Grande Fuga@Filmes Ação, Rota de Fogo@Filmes
            // Ação.
            sb.append(sb.length() > 0 ? ", " : "").append(it.getTitle()).append(withGroup ? "@" + it.getGroup() : "");
        }
        return sb.toString();
    }

    private static int status(String url) throws Exception {
        // A real request to the server, so a 200 shows that the built stream URL is actually
        // served.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            // Disconnecting in finally closes the connection even when reading the status throws.
            c.disconnect();
        }
    }

    @Test
    public void loadsOneAccountsCatalogByCategoryWithPlayableStreams() throws Exception {
        String server = TestSession.server();
        XtreamDataManager m = switchTo(m3u("demo", "demo123"));
        XtreamDataManager.OrganizedContent c = (XtreamDataManager.OrganizedContent) loadAll(m);

        // Channels follow their categories' order, with the adult category last.
        assertEquals("Esporte Um HD@Canais Esportes, Esporte Dois HD@Canais Esportes, Jornal 24 Horas@Canais Notícias, "
                + "Mundo Kids@Canais Kids, Canal Noturno@Canais Adultos +18", titles(c.getChannels(), true));
        assertEquals("A Grande Fuga@Filmes Ação, Rota de Fogo@Filmes Ação, O Pequeno Dragão@Filmes Kids, "
                + "Noite Proibida@Filmes Adultos +18", titles(c.getMovies().subList(0, 4), true));
        assertEquals("Cidade Sombria@Séries Drama, Fazenda Alegre@Séries Infantil, Mar Aberto@Séries Drama",
                titles(c.getSeries().subList(0, 3), true));
        // Movies and series together count 51 for this account.
        assertEquals(51, c.getMovies().size() + c.getSeries().size());
        // Kids takes from both a movie category and a series category.
        assertEquals("O Pequeno Dragão, Fazenda Alegre", titles(c.getKids(), false));
        assertEquals("[Filmes Ação, Filmes Kids, Filmes Adultos +18, Filmes Drama, Filmes Netflix]", m.getMovieCategoryOrder().toString());

        // XtreamCodesService's stream URLs: live server/user/pass/id, movie /movie/…; the server plays them.
        assertEquals(server + "/demo/demo123/101", c.getChannels().get(0).getUrl());
        // Worked example: movie 201 plays at server/movie/demo/demo123/201.
        assertEquals(server + "/movie/demo/demo123/201", c.getMovies().get(0).getUrl());
        assertEquals(200, status(c.getChannels().get(0).getUrl()));
        assertEquals(200, status(c.getMovies().get(0).getUrl()));

        XtreamDataManager.SeriesGroup g = (XtreamDataManager.SeriesGroup) episodes(m, "301");
        StringBuilder eps = new StringBuilder();
        for (ContentItem e : g.episodes) eps.append(e.getSeasonNumber()).append('x').append(e.getEpisodeNumber()).append(' ');
        // Episodes come ordered by season, then episode number.
        assertEquals("1x1 1x2 2x1 2x2 ", eps.toString());
        // Index 2 is 2x1, the first episode of season 2, whose id is 30121.
        assertEquals(server + "/series/demo/demo123/30121.ts", g.episodes.get(2).getUrl());
        assertEquals(200, status(g.episodes.get(2).getUrl()));
    }

    @Test
    public void serverErrorsReachOnErrorAndNoAccountSeesAnothersCatalog() {
        XtreamDataManager m = switchTo(m3u("demo", "demo123"));
        loadAll(m);
        // Demo's scope is kept to compare with the scope after the switch.
        String demoScope = m.getCurrentCacheScope();

        // Expired account: the server refuses; nothing of demo's catalog reaches it.
        m = switchTo(m3u("vencido", "venc123"));
        // Right after the switch there is no cached content and no movie domain left over from
        // demo.
        assertNull(m.getCachedOrganizedContent());
        assertTrue(m.getMoviesDomainCache().isEmpty());
        assertTrue(loadAll(m) instanceof String);
        assertTrue(episodes(m, "301") instanceof String);
        // The expired account gets its own cache scope, which is what keeps demo's data from it.
        assertNotEquals(demoScope, m.getCurrentCacheScope());

        // Server down.
        m = switchTo("http://127.0.0.1:1/get.php?username=demo&password=demo123&type=m3u_plus");
        assertTrue(loadAll(m) instanceof String);
        assertTrue(episodes(m, "301") instanceof String);

        // Back on demo: its domains are still on disk under its own scope.
        m = switchTo(m3u("demo", "demo123"));
        // Demo's 25 movies are read back from its own scope without a new load.
        assertEquals(25, m.getMoviesDomainCache().size());
    }

    @Test
    public void m3uFallbackFillsTheAccountsCachesAndRoom() throws Exception {
        XtreamDataManager m = switchTo(m3u("demo", "demo123"));
        // An HTTP 500 on series calls for the M3U fallback; a cancelled request and a rate limit
        // do not.
        assertTrue(m.shouldUseM3UFallback("SERIES", "HTTP 500"));
        assertFalse(m.shouldUseM3UFallback("SERIES", "requisição cancelada"));
        assertFalse(m.shouldUseM3UFallback("LIVE", "rate_limit_http_429 retry_after=30"));

        // As CatalogSyncWorker calls it, off the main thread.
        assertTrue(Executors.newSingleThreadExecutor().submit(m::triggerM3UFallbackSync).get());
        // O Pequeno Dragão, third in loadAll's movies, is not among the first three movies the
        // fallback stores.
        assertEquals("A Grande Fuga, Rota de Fogo, Noite Proibida", titles(m.getMoviesDomainCache().subList(0, 3), false));
        assertEquals(25, m.getSeriesDomainCache().size());

        String account = AccountScope.computeAccountKeyFromPrefs(
                TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        CatalogRepository repo = CatalogRepository.getInstance(TestSession.context());
        // The Room count is read off the main thread too, as Room requires for queries by default.
        assertEquals(24, (int) Executors.newSingleThreadExecutor().submit(() -> repo.domainItemsCount(account, "MOVIES")).get());
    }

    @Test
    public void m3uEntriesGoToKidsMoviesChannelsAndSeriesSeasons() {
        // Each pair is an entry's title and its group-title.
        String[][] entries = {{"Lost S02E01", "Séries Drama"}, {"Lost S01E02", "Séries Drama"},
                {"lost S01E01", "Séries Drama"}, {"Planeta", "★ Séries Doc"}, {"Notícias 24h", "Séries Doc"},
                {"O Dragão", "Filmes Infantil"}, {"Noite", "Filmes Adultos +18"}, {"Jornal", "Notícias"}};
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] e : entries) {
            m3u.append("#EXTINF:-1 group-title=\"").append(e[1]).append("\",").append(e[0]).append("\nhttp://s/").append(e[0]).append('\n');
        }
        ContentOrganizer.OrganizedContent c = ContentOrganizer.organize(M3UParser.parse(m3u.toString()));

        // The kids movie goes to kids only, while the adult movie stays in movies and is flagged
        // adult.
        assertEquals("O Dragão", titles(c.getKids(), false));
        assertEquals("Noite", titles(c.getMovies(), false));
        assertTrue(AdultContentPolicy.isAdultContent(c.getMovies().get(0)));
        // Notícias 24h ends up a channel despite its series group, listed with Jornal.
        assertEquals("Notícias 24h, Jornal", titles(c.getChannels(), false));
        // The three Lost entries, whatever their case, make one series, listed after Planeta.
        assertEquals("Planeta, Lost", titles(c.getSeries(), false));
        ContentOrganizer.SeriesGroup lost = c.getSeries().get(1).getSeriesGroup();
        assertEquals("[1, 2]", lost.getSeasonNumbers().toString());
        // seasons is keyed by season number, so get(1) is season 1, whose first episode is the
        // lowercase S01E01 entry.
        assertEquals("http://s/lost S01E01", lost.seasons.get(1).get(0).url);
    }
}
