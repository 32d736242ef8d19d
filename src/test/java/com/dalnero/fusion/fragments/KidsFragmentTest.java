package com.dalnero.fusion.fragments;

import static com.dalnero.fusion.TestSession.texts;
import static com.dalnero.fusion.TestSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.utils.FragmentCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Waits up to 30 s until any text in the screen holds the kids movie.
        waitFor(() -> kids.getView() != null && texts(kids.requireView()).contains("O Pequeno Dragão"), 30000);
        View screen = kids.requireView();
        assertEquals(Arrays.asList("Todos", "Séries Infantil", "Filmes Kids"), texts(screen.findViewById(R.id.rv_cat)));
        // rating and title of each card: the kids series and the kids movie, no other item
        assertEquals(Arrays.asList("7.2", "Fazenda Alegre", "7.9", "O Pequeno Dragão"), texts(screen.findViewById(R.id.rv)));
        // the search, with a catalog sync update just before it, whose refresh keeps the search
        TestSession.syncUpdate("SERIES");
        ((EditText) screen.findViewById(R.id.et_search_kids)).setText("dragão");
        waitFor(() -> texts(screen.findViewById(R.id.rv)).equals(Arrays.asList("7.9", "O Pequeno Dragão")), 10000);
        // Idle for 3 s, then check again, so the refresh from the sync can't undo the search.
        TestSession.idle(3000);
        assertEquals(Arrays.asList("7.9", "O Pequeno Dragão"), texts(screen.findViewById(R.id.rv)));
    }
}
