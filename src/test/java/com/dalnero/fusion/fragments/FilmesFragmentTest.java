/*
 * Drives MainActivity's movies screen after signing in the demo account. It covers the category
 * list, the movies of one category, a movie's details in MovieDetailsActivity, search and the
 * parental PIN of the adult category. Each test starts its own MainActivity and goes through
 * openMovies. The texts and clickText helpers of TestSession read and click list rows by their
 * text.
 */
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

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.utils.FragmentCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The movies screen (menu ly_movie): categories, the movies of one, their details and the search. */
@RunWith(RobolectricTestRunner.class)
public class FilmesFragmentTest {

    private static View openMovies(MainActivity main) {
        main.findViewById(R.id.ly_movie).performClick();
        // Taken right after the click, then waited on: the grid may take up to 30 s to get its
        // first titles.
        Fragment movies = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> movies.getView() != null && texts(movies.requireView().findViewById(R.id.rv)).size() > 0, 30000);
        return movies.requireView();
    }

    @Test
    public void categoryShowsItsMoviesAndAMovieOpensItsDetails() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = TestSession.startMain();
        View screen = openMovies(main);
        assertEquals(Arrays.asList("Todos", "Recentes", "Netflix", "Ação", "Kids", "Adultos +18", "Drama"), texts(screen.findViewById(R.id.rv_cat)));

        clickText(screen.findViewById(R.id.rv_cat), "Ação");
        // Waiting for the Kids movie to leave shows that the Ação filter has replaced the full
        // list.
        waitFor(() -> !texts(screen.findViewById(R.id.rv)).contains("O Pequeno Dragão"), 10000);
        assertEquals(Arrays.asList("A Grande Fuga", "Rota de Fogo"), texts(screen.findViewById(R.id.rv)));

        clickText(screen.findViewById(R.id.rv), "A Grande Fuga");
        // The click starts an activity, which Robolectric only records. The test builds
        // MovieDetailsActivity from that intent itself.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        MovieDetailsActivity activity = Robolectric.buildActivity(MovieDetailsActivity.class, details).setup().get();
        // get_vod_info: director and duration aren't in the list the grid came from
        waitFor(() -> texts(activity.findViewById(R.id.tv_directed)).contains("Direção: Marta Dias"), 10000);
        // The duration text is taken from the details load.
        assertEquals("1h 35m", texts(activity.findViewById(R.id.tv_duration)).get(0));
        assertTrue(texts(activity.findViewById(R.id.tv_synopsis)).contains("Dois amigos fogem de uma cidade sitiada."));
    }

    @Test
    public void searchLooksInEveryCategoryButTheAdultOnes() {
        TestSession.signIn("demo", "demo123");
        View screen = openMovies(TestSession.startMain());
        clickText(screen.findViewById(R.id.rv_cat), "Kids");
        // The search starts from Kids.
        waitFor(() -> texts(screen.findViewById(R.id.rv)).equals(Arrays.asList("O Pequeno Dragão")), 10000);
        EditText search = screen.findViewById(R.id.et_search_filmes);
        search.setText("FUGA");
        // "FUGA" still finds the Ação movie, so the search ignores the open category and letter
        // case.
        waitFor(() -> texts(screen.findViewById(R.id.rv)).equals(Arrays.asList("A Grande Fuga")), 10000);
        // a catalog sync update just before the search: its refresh of Todos keeps the search
        TestSession.syncUpdate("MOVIES");
        // "proibida" matches only the adult movie "Noite Proibida", which the search leaves out,
        // so the empty state shows.
        search.setText("proibida");
        waitFor(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE, 10000);
        // Three more seconds of idling, and the list must still be empty: the sync refresh
        // requested above must not refill it.
        TestSession.idle(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(Arrays.asList(), texts(screen.findViewById(R.id.rv)));
    }

    @Test
    public void adultCategoryShowsItsMovieAfterTheParentalPin() {
        TestSession.signIn("demo", "demo123");
        View screen = openMovies(TestSession.startMain());
        clickText(screen.findViewById(R.id.rv_cat), "Adultos +18");
        // Choosing the adult category opens the PIN dialog, and "0000" is the PIN that unlocks it.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_password)).setText("0000");
        pin.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> texts(screen.findViewById(R.id.rv)).equals(Arrays.asList("Noite Proibida")), 10000);
    }
}
