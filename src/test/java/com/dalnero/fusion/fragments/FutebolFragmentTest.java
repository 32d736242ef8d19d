/*
 * Tests the Futebol screen, the fragment tagged "futebol", in a 1280x720 dp landscape setup. It
 * covers the list of games from the sports API, filtering by championship and sport, a game's
 * channel popup leading to playback in Canais, live score polling, the error state and D-pad
 * focus. Two tests call FutebolManager and SportsApiService directly without starting an activity.
 * The app field holds the controller of the test that opened the screen, and close only tears it
 * down when it was set. List helpers read rows by child index, so games() pairs home and away
 * names at the same position.
 */
package com.dalnero.fusion.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.adapters.ProfessionalGamesAdapter;
import com.dalnero.fusion.managers.FutebolManager;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.models.Placar;
import com.dalnero.fusion.models.Time;
import com.dalnero.fusion.services.SportsApiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Futebol screen against the sports API of the stand-in (stubs/data.json "sports"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class FutebolFragmentTest {

    /**
     * Stays null in the tests that don't open the screen.
     */
    private ActivityController<MainActivity> app;

    @After
    public void close() {
        if (app != null) {
            app.get().finish();
            app.pause().stop().destroy();
        }
    }

    private static void until(BooleanSupplier cond) {
        // Every wait in this class gives up after 20 s.
        TestSession.waitFor(cond, 20000);
    }

    /** Signs in demo, starts MainActivity and opens Futebol from its menu; returns the screen once games show. */
    private View openFutebol() {
        TestSession.signIn("demo", "demo123");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Futebol opens from the ly_account menu entry. The wait covers both the fragment becoming
        // visible and its first game row.
        app.get().findViewById(R.id.ly_account).performClick();
        until(() -> screen() != null && ((ViewGroup) screen().findViewById(R.id.listview)).getChildCount() > 0);
        return screen();
    }

    private View screen() {
        Fragment f = app.get().getSupportFragmentManager().findFragmentByTag("futebol");
        // Null until the fragment is added and visible, so until() keeps polling meanwhile.
        return f instanceof FutebolFragment && f.isVisible() ? f.getView() : null;
    }

    private static List<String> texts(View list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            // Reads one TextView per child view, in child order, so only rows that have been laid
            // out are seen.
            out.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> games(View screen) {
        List<String> home = texts(screen.findViewById(R.id.listview), R.id.home_team_name);
        List<String> away = texts(screen.findViewById(R.id.listview), R.id.away_team_name);
        List<String> out = new ArrayList<>();
        // Joins the home and away names of each row as "home x away".
        for (int i = 0; i < home.size(); i++) out.add(home.get(i) + " x " + away.get(i));
        return out;
    }

    private static void click(View list, int id, String text) {
        ((ViewGroup) list).getChildAt(texts(list, id).indexOf(text)).performClick();
    }

    @Test
    public void listsTheGamesOfOneChampionshipAndFiltersBySport() {
        View screen = openFutebol();
        View sports = screen.findViewById(R.id.menu_esportes);
        View championships = screen.findViewById(R.id.reciclecategoryjogo);
        assertEquals(asList("Futebol", "Basquete"), texts(sports, R.id.tv_esporte_nome));
        assertEquals(asList("Liga Nacional", "Copa Regional"), texts(championships, R.id.CampName));
        // The four games span both championships, from "Liga Nacional" and "Copa Regional".
        assertEquals(asList("Atlético Azul x Verde FC", "Branco EC x Rubro SC", "Verde FC x Rubro SC",
                "Atlético Azul x Branco EC"), games(screen));

        click(championships, R.id.CampName, "Copa Regional");
        // Choosing "Copa Regional" narrows the list to its two games.
        until(() -> games(screen).equals(asList("Verde FC x Rubro SC", "Atlético Azul x Branco EC")));

        click(sports, R.id.tv_esporte_nome, "Basquete");
        // Switching the sport replaces both the games and the championship list, which becomes
        // just "Liga de Basquete".
        until(() -> games(screen).equals(asList("Azul Basket x Verde Basket", "Rubro Basket x Branco Basket"))
                && texts(championships, R.id.CampName).equals(asList("Liga de Basquete")));
    }

    @Test
    public void aGamesChannelPlaysThatChannelInCanais() {
        View screen = openFutebol();
        // Tapping a game row opens a dialog with the channels of that game.
        click(screen.findViewById(R.id.listview), R.id.home_team_name, "Branco EC");
        Dialog popup = ShadowDialog.getLatestDialog();
        View channels = popup.findViewById(R.id.rv_canais);
        // The popup looks the channels up in parallel: any order
        until(() -> new HashSet<>(texts(channels, R.id.nomeCanal)).equals(
                new HashSet<>(asList("Esporte Um HD", "Esporte Dois HD"))));
        assertEquals("Canais deste jogo", ((TextView) popup.findViewById(R.id.tv_subtitle)).getText().toString());

        // Choosing a channel must close the popup, show the Canais fragment and play channel 102.
        click(channels, R.id.nomeCanal, "Esporte Dois HD");
        Fragment[] canais = new Fragment[1];
        until(() -> (canais[0] = app.get().getSupportFragmentManager().findFragmentByTag("canais")) != null
                && canais[0].isVisible() && !popup.isShowing() && playing(canais[0].getView()).contains("/live/demo/demo123/102."));
    }

    /** The URL that the Canais screen's player plays, or "". */
    private static String playing(View view) {
        // Searches the view tree depth-first for the first PlayerView that has a media item. It
        // never returns null, so the caller's contains() always has a string.
        if (view instanceof PlayerView) {
            PlayerView player = (PlayerView) view;
            return player.getPlayer() == null || player.getPlayer().getCurrentMediaItem() == null ? ""
                    : String.valueOf(player.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        }
        // A view that isn't a ViewGroup skips the loop and gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = playing(((ViewGroup) view).getChildAt(i));
            if (!url.isEmpty()) return url;
        }
        return "";
    }

    @Test
    public void anOpenChampionshipTakesTheLiveScoreFromTheApiAgain() {
        View screen = openFutebol();
        click(screen.findViewById(R.id.reciclecategoryjogo), R.id.CampName, "Liga Nacional");
        View list = screen.findViewById(R.id.listview);
        // The first game's status reads "AO VIVO", then its 1 x 0 score on a second line.
        until(() -> texts(list, R.id.game_status).get(0).equals("AO VIVO\n1 x 0"));

        // The score held is out of date: the next poll (every 2 s) brings the API's back
        Jogo live = ((ProfessionalGamesAdapter) ((RecyclerView) list).getAdapter()).getJogo(0);
        // Sets a 0 x 0 score straight on the adapter's Jogo object.
        live.setPlacar(new Placar(0, 0));
        // The home goals of that same object going back to 1 show that the next poll writes into
        // it.
        until(() -> live.getPlacar().getGolsCasa() == 1 && texts(list, R.id.game_status).get(0).equals("AO VIVO\n1 x 0"));
    }

    @Test
    public void aFailedLoadShowsTheEmptyMessage() {
        View screen = openFutebol();
        ((FutebolFragment) app.get().getSupportFragmentManager().findFragmentByTag("futebol")).onError("HTTP 500");
        assertTrue(screen.findViewById(R.id.listavazia).isShown());
        // The error also hides the loading splash.
        assertEquals(View.GONE, screen.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void downJustAfterRightIntoTheChampionshipsStaysOnTheNextChampionship() {
        View screen = openFutebol();
        ViewGroup championships = screen.findViewById(R.id.reciclecategoryjogo);
        ((ViewGroup) screen.findViewById(R.id.menu_esportes)).getChildAt(0).requestFocus();
        // The idle lets the focus change settle before the first key.
        TestSession.idle(300);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves focus from the first sport to the first championship.
        assertTrue(championships.getChildAt(0).hasFocus());
        // Pressed before the 144 ms of focus retries are over
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        TestSession.idle(300);
        // Down, pressed this soon after, still ends on the second championship.
        assertTrue(championships.getChildAt(1).hasFocus());
    }

    private void press(int key) {
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // Drains the main looper after each key without moving the clock on.
        ShadowLooper.idleMainLooper();
    }

    private static Jogo jogo(String id, String campeonato, String esporte) {
        // Only the id, the championship and the sport vary: the teams, the date and the scheduled
        // status are fixed.
        Jogo jogo = new Jogo(id, campeonato, new Time("a", "A", "A", "", ""), new Time("b", "B", "B", "", ""),
                "01/01/2030 20:00", Jogo.Status.AGENDADO);
        jogo.setEsporte(esporte);
        return jogo;
    }

    @Test
    public void sportAndChampionshipFiltersIgnoreCaseAndBlankSelections() {
        FutebolManager manager = FutebolManager.getInstance(TestSession.context());
        Jogo a = jogo("1", "1", "Futebol"), b = jogo("2", "2", "futebol "), c = jogo("3", "2", "Basquete"),
                d = jogo("4", "1", null);
        List<Jogo> all = asList(a, b, c, d);
        // A game without a sport counts as "futebol", as its championship does
        assertEquals(asList("Futebol", "Basquete"), manager.getEsportesDisponiveis(all));
        // The uppercase filter keeps a, b and d and drops the Basquete game.
        assertEquals(asList(a, b, d), manager.filterGamesByEsporte(all, "FUTEBOL"));
        // A blank sport filter keeps every game.
        assertEquals(all, manager.filterGamesByEsporte(all, " "));
        assertEquals(asList(b, c), manager.filterJogosByCampeonato("2", all));
        // A null championship keeps every game.
        assertEquals(all, manager.filterJogosByCampeonato(null, all));
    }

    @Test
    public void apiGamesTakeTheirDayFromHojeAmanhaOrTheDateAndEachChannelItsLogo() throws Exception {
        TestSession.server();
        SportsApiService api = SportsApiService.getInstance(TestSession.context());
        // Clears the service's cache before fetching, so the games come from the request that
        // follows.
        api.clearCache();
        // Waits up to 20 s for the API's result.
        List<Jogo> jogos = api.getJogos().get(20, TimeUnit.SECONDS);
        // Kick-offs of stubs/data.json, minutes from now
        long[] minutes = {-30, 180, -240, 1500, 60, 4320};
        assertEquals(minutes.length, jogos.size());
        for (int i = 0; i < minutes.length; i++) {
            long expected = System.currentTimeMillis() + minutes[i] * 60_000;
            long off = Math.abs(jogos.get(i).getDataHoraAsDate().getTime() - expected);
            // Each kick-off must land within 2 minutes of now plus its offset. For example, 1500
            // is 25 hours ahead and 4320 is three days ahead. The failure message shows the game's
            // date text.
            assertTrue(jogos.get(i).getDataHora(), off < 2 * 60_000);
        }
        Jogo twoChannels = jogos.get(1);
        // The second game lists its two channels in order.
        assertEquals(asList("Esporte Um HD", "Esporte Dois HD"), twoChannels.getCanaisDisponiveis());
        // Each channel maps to its own logo URL.
        assertTrue(twoChannels.getLogoUrlCanal("Esporte Dois HD").endsWith("ch_esporte2.png"));
    }
}
