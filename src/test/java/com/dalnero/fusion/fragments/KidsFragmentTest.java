package com.dalnero.fusion.fragments;

import static com.dalnero.fusion.TestSession.texts;
import static com.dalnero.fusion.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SplashActivity;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.utils.FragmentCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The kids screen (menu ly_kids): the kids categories of the catalog and nothing else, and its search. */
@RunWith(RobolectricTestRunner.class)
public class KidsFragmentTest {

    @Test
    public void kidsShowsOnlyTheKidsCategoriesAndTheirItems() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = TestSession.startMain();
        main.findViewById(R.id.ly_kids).performClick();
        Fragment kids = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> kids.getView() != null && texts(kids.requireView()).contains("O Pequeno Dragão"), 30000);
        View screen = kids.requireView();
        assertEquals(Arrays.asList("Todos", "Séries Infantil", "Filmes Kids"), texts(screen.findViewById(R.id.rv_cat)));
        // rating and title of each card: the kids series and the kids movie, no other item
        assertEquals(Arrays.asList("7.2", "Fazenda Alegre", "7.9", "O Pequeno Dragão"), texts(screen.findViewById(R.id.rv)));
        // the search, with a catalog sync update just before it, whose refresh keeps the search
        TestSession.syncUpdate("SERIES");
        ((EditText) screen.findViewById(R.id.et_search_kids)).setText("dragão");
        waitFor(() -> texts(screen.findViewById(R.id.rv)).equals(Arrays.asList("7.9", "O Pequeno Dragão")), 10000);
        // Waiting alone could pass before the sync refresh lands, so the idle and the second
        // assertion check that the list is still the single match afterwards.
        TestSession.idle(3000);
        assertEquals(Arrays.asList("7.9", "O Pequeno Dragão"), texts(screen.findViewById(R.id.rv)));
    }

    @Test
    public void kidsLoadsTheCatalogAgainAfterAnAccountSwitch() {
        TestSession.signIn("demo", "demo123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        // MainActivity is started with the intent the splash screen issued, as a real launch would
        // do.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        first.get().findViewById(R.id.ly_kids).performClick();
        Fragment kids = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> kids.getView() != null && texts(kids.requireView()).contains("O Pequeno Dragão"), 30000);
        // the user leaves the app (the kids lists stay in its static cache), then signs in through another
        // address of the panel, another account for the app, and opens kids once its catalog sync is done
        first.get().finish();
        // The first activity goes through its full teardown, so only the static cache can carry
        // the old lists into the next session.
        first.pause().stop().destroy();
        // The same test server under another host name: the stored address differs, so the app
        // sees another account while the served data stays the same.
        String other = TestSession.server().replace("127.0.0.1", "localhost");
        TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("xtream_server", other).putString("dns_url", other).commit();
        MainActivity main = TestSession.startMain();
        // Gives the new account's catalog sync time to finish before kids is opened.
        TestSession.idle(5000);
        main.findViewById(R.id.ly_kids).performClick();
        // Read the current fragment again, because the one held earlier belongs to the destroyed
        // activity.
        Fragment again = FragmentCacheManager.getInstance().getCurrentFragment();
        waitFor(() -> again.getView() != null && texts(again.requireView().findViewById(R.id.rv)).contains("O Pequeno Dragão"), 30000);
    }
}
