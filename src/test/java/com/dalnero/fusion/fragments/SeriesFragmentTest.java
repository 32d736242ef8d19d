package com.dalnero.fusion.fragments;

import static com.dalnero.fusion.TestSession.clickText;
import static com.dalnero.fusion.TestSession.texts;
import static com.dalnero.fusion.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.CustomPlayerActivity;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.utils.FragmentCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The series screen (menu ly_series): a series, its seasons and episodes, and an episode played. */
@RunWith(RobolectricTestRunner.class)
public class SeriesFragmentTest {

    @Test
    public void seriesShowsItsSeasonsAndAnEpisodePlaysItsUrl() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = TestSession.startMain();
        // Movies first: their grid hands its cards back to the pool it shares with the series grid
        main.findViewById(R.id.ly_movie).performClick();
        // Read right after the click, the current fragment is the movies screen the menu just
        // opened, not whichever screen was current before.
        Fragment movies = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> movies.getView() != null && texts(movies.requireView().findViewById(R.id.rv_cat)).contains("Ação"), 30000);
        clickText(movies.requireView().findViewById(R.id.rv_cat), "Ação");
        // The equality only holds once the Ação filter has replaced the whole grid, so the series
        // screen is opened after the movie grid has settled.
        waitFor(() -> texts(movies.requireView().findViewById(R.id.rv)).equals(Arrays.asList("A Grande Fuga", "Rota de Fogo")), 10000);
        main.findViewById(R.id.ly_series).performClick();
        Fragment series = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> series.getView() != null && texts(series.requireView().findViewById(R.id.rv)).contains("Cidade Sombria"), 30000);
        clickText(series.requireView().findViewById(R.id.rv), "Cidade Sombria");
        // The click only queues the intent, so the test reads it from the shadow and checks both
        // the target class and the series_id extra the card put in, here 301.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("301", intent.getStringExtra("series_id"));

        // The details activity is built from that same intent, so it reads series_id 301 just as a
        // real launch would.
        SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        View seasons = details.findViewById(R.id.rv_seasons);
        View episodes = details.findViewById(R.id.rv_episodes);
        // Two season entries mean both seasons have loaded; Piloto is expected before any season
        // is clicked, so the first season's episodes are listed without a click.
        waitFor(() -> texts(seasons).size() == 2, 15000);
        assertEquals("Temporada 1", texts(seasons).get(0));
        // The list itself is the failure message, so a failing run prints the episodes that were
        // shown.
        assertTrue(texts(episodes).toString(), texts(episodes).contains("Piloto"));
        clickText(seasons, "Temporada 2");
        waitFor(() -> texts(episodes).contains("Recomeço"), 5000);
        // Picking season 2 replaces the episode list rather than adding to it, so season 1's
        // Piloto must be gone.
        assertTrue(!texts(episodes).contains("Piloto"));

        clickText(episodes, "Recomeço");
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(CustomPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Worked example of the expected URL: server, then /series/, the user demo, the password
        // demo123, and the episode id 30121 with .ts.
        assertEquals(TestSession.server() + "/series/demo/demo123/30121.ts", play.getStringExtra("video_url"));
    }

    @Test
    public void adultSeriesOnlyInItsCategoryAfterThePin() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = TestSession.startMain();
        main.findViewById(R.id.ly_series).performClick();
        Fragment series = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> series.getView() != null && texts(series.requireView().findViewById(R.id.rv)).contains("Cidade Sombria"), 30000);
        View screen = series.requireView();
        RecyclerView grid = screen.findViewById(R.id.rv);
        // Todos holds every series (the grid lays out a few) but the adult one; so does the search
        ContentWithTitleAdapter all = (ContentWithTitleAdapter) grid.getAdapter();
        // findPositionByIdOrTitle searches the adapter's data, not only the cards laid out, so Os
        // Primos is found even when it is off screen.
        waitFor(() -> all.findPositionByIdOrTitle(null, "Os Primos") >= 0, 10000);
        assertEquals(RecyclerView.NO_POSITION, all.findPositionByIdOrTitle(null, "Ilha Proibida"));
        // with a catalog sync update just before it, whose refresh keeps the search
        TestSession.syncUpdate("SERIES");
        ((EditText) screen.findViewById(R.id.et_search_series)).setText("ilha");
        waitFor(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE, 10000);
        // The wait plus a second check after idling makes sure a late refresh from the sync update
        // does not bring the result back.
        TestSession.idle(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_empty).getVisibility());
        // An empty list compares equal to the empty text list, so the grid shows no card at all.
        assertEquals(Arrays.asList(), texts(grid));
        clickText(screen.findViewById(R.id.rv_cat), "Adultos +18");
        // The latest dialog is the PIN prompt that the click on the adult category opened.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_password)).setText("0000");
        pin.findViewById(R.id.btn_confirm).performClick();
        // After the PIN the grid holds exactly the one adult series.
        waitFor(() -> texts(grid).equals(Arrays.asList("Ilha Proibida")), 10000);
    }
}
