/*
 * Checks favourites on the app that CanaisFragmentTest.openLive starts. A long press on a live
 * channel adds or removes it, and the Home hero's "Minha lista" button does the same for its item.
 * After each change the test reads FavoritosFragment's grid back. Both tests share the static
 * CanaisFragmentTest.app controller: openLive must run first, and close tears it down.
 */
package com.dalnero.fusion.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.utils.FragmentCacheManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Favourites: channels marked on the live screen, the Home hero's item; listed by FavoritosFragment in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosFragmentTest {

    @After
    public void close() {
        // Borrows CanaisFragmentTest's teardown. It finishes and destroys the static controller,
        // clears CanaisFragment's static cache and resets the server time offset.
        new CanaisFragmentTest().close();
    }

    /** Opens the favourites screen of MainActivity and returns the titles of its grid once loaded. */
    static List<String> favouritesScreen() {
        // The wait that follows checks that index 6 lands on FavoritosFragment.
        CanaisFragmentTest.app.get().navigateToFragment(6);
        // The fragment must be visible, not just current, before its grid is read.
        TestSession.waitFor(() -> FragmentCacheManager.getInstance().getCurrentFragment() instanceof FavoritosFragment
                && FragmentCacheManager.getInstance().getCurrentFragment().isVisible(), 5000);
        View screen = FragmentCacheManager.getInstance().getCurrentFragment().getView();
        RecyclerView grid = screen.findViewById(R.id.recycler_favoritos);
        // Waits until the loading overlay is gone and every adapter item has a child view. The
        // titles then cover the whole list, and an empty list passes with 0 items and 0 children.
        TestSession.waitFor(() -> screen.findViewById(R.id.loading_overlay).getVisibility() == View.GONE
                && grid.getChildCount() == grid.getAdapter().getItemCount(), 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each row adds every non-empty text it holds, so the assertions compare the whole
            // list.
            collect(grid.getChildAt(i), titles);
        }
        return titles;
    }

    /**
     * Walks depth-first, parent before children, and skips TextViews with no text.
     */
    static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void longPressedChannelIsAFavouriteUntilPressedAgain() {
        View screen = CanaisFragmentTest.openLive();
        CanaisFragmentTest.row(screen.findViewById(R.id.rv), "Esporte Dois HD").performLongClick();
        screen.findViewById(R.id.btn_sidebar_favoritos).performClick();
        CanaisFragmentTest.waitForChannels(screen, "Esporte Dois HD");
        screen.findViewById(R.id.btn_sidebar_todos).performClick();
        CanaisFragmentTest.waitForChannels(screen, ALL);
        assertEquals(Collections.singletonList("Esporte Dois HD"), favouritesScreen());

        // Back on the live screen, a long press in the favourites list takes it out
        CanaisFragmentTest.app.get().findViewById(R.id.ly_live).performClick();
        screen.findViewById(R.id.btn_sidebar_favoritos).performClick();
        CanaisFragmentTest.waitForChannels(screen, "Esporte Dois HD");
        // A long press in the favourites filter takes the channel out again, and the list returns
        // to all four.
        CanaisFragmentTest.row(screen.findViewById(R.id.rv), "Esporte Dois HD").performLongClick();
        CanaisFragmentTest.waitForChannels(screen, ALL);
        assertEquals(Collections.emptyList(), favouritesScreen());
    }

    /** The hero's "Minha lista" on Home puts its item in Favoritos and shows the check; a second tap takes it out. */
    @Test
    public void heroMinhaListaAddsTheItemUntilTappedAgain() {
        CanaisFragmentTest.openLive(); // signs in and starts the app; the menu's Início leads back Home
        MainActivity main = CanaisFragmentTest.app.get();
        main.findViewById(R.id.inicio).performClick();
        View list = main.findViewById(R.id.btn_minha_lista);
        TestSession.waitFor(list::isShown, 5000);
        // The hero's title is read before the tap, to compare with the single favourite.
        String title = ((TextView) main.findViewById(R.id.title)).getText().toString();
        list.performClick();
        assertEquals(R.drawable.ic_check, icon(main));
        assertEquals(Collections.singletonList(title), favouritesScreen());

        main.findViewById(R.id.inicio).performClick();
        TestSession.waitFor(list::isShown, 5000);
        // After going Home again the check is still shown, so the mark outlived the screen change.
        assertEquals(R.drawable.ic_check, icon(main));
        list.performClick();
        assertEquals(R.drawable.ic_plus, icon(main));
        assertEquals(Collections.emptyList(), favouritesScreen());
    }

    /**
     * Returns the resource id that the icon's drawable was created from, compared with ic_check or
     * ic_plus.
     */
    private static int icon(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.iv_minha_lista_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The live list with no filter, in display order.
     */
    static final String[] ALL = {"Esporte Um HD", "Esporte Dois HD", "Jornal 24 Horas", "Mundo Kids"};
}
