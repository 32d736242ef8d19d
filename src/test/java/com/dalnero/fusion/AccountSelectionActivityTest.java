/*
 * Tests that drive the account selection screen for one device MAC under Robolectric, click a
 * profile and follow the activities it starts: first the splash screen, then either the main
 * screen or the login screen. Each test signs in, stores the MAC in the shared prefs and waits for
 * the profile grid to fill. A favorite added beforehand shows whether the caches were cleared
 * after the restart. The @After hook signs in again and forgets the last chosen account, so every
 * test starts from the same state.
 */
package com.dalnero.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.utils.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The panel's accounts of this device (stubs/data.json links demo and vencido to MAC ...:01). */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectionActivityTest {

    private static SharedPreferences prefs() {
        return TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Opens the screen for the device's MAC once it lists the expected number of profiles. */
    private static GridLayout open(String mac, int expected) {
        TestSession.signIn("demo", "demo123");
        // commit writes synchronously, so the MAC is stored before the activity is built and reads
        // it.
        prefs().edit().putString(AppConfig.PREF_MAC_ADDRESS, mac).commit();
        AccountSelectionActivity activity = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        GridLayout grid = activity.findViewById(R.id.grid_profiles);
        // The grid fills asynchronously; this waits up to 10000 ms until it holds exactly the
        // expected number of profiles.
        TestSession.waitFor(() -> grid.getChildCount() == expected, 10000);
        return grid;
    }

    /** The session outlives the test as it outlives the screen (the catalog manager is one per process). */
    @After
    public void signBackIn() {
        TestSession.signIn("demo", "demo123");
        // Both stored account keys are cleared so the preset "1" of one test cannot make the other
        // test's choice look like a reselection.
        prefs().edit().remove("last_account_id").commit();
        AccountScope.saveLastAccountKey(TestSession.context(), "");
    }

    private static View profile(GridLayout grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.text_profile_name);
            // getText returns a CharSequence, which contentEquals compares by content.
            if (name.contentEquals(text.getText())) return grid.getChildAt(i);
        }
        throw new AssertionError("no profile " + name);
    }

    private static Intent nextStarted() {
        // A one-element array lets the lambda hand back its result, since captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls yield the
        // started activities in order.
        TestSession.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Test
    public void choosingAnAccountSavesItAndRestartsWithTheOldCachesCleared() {
        GridLayout grid = open("00:1A:79:00:00:01", 2);
        // The lookup throws if the profile is missing, so it acts as an assertion.
        profile(grid, "Conta Vencida"); // both accounts of the MAC are listed
        FavoritesManager.getInstance(TestSession.context()).addFavorite("movie_201");

        profile(grid, "Conta Demo").performClick();
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("force_reload_after_account_switch", false));
        assertEquals("1", prefs().getString("last_account_id", ""));
        assertEquals("mac", prefs().getString("login_method", ""));
        assertTrue(prefs().getString("m3u_url", "").contains("username=demo&"));

        // Running the splash with the restart intent and its reload flag clears the caches, so the
        // favorite is gone.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertFalse(FavoritesManager.getInstance(TestSession.context()).isFavorite("movie_201"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reselectingTheCurrentAccountKeepsCachesAndTheExpiredOneIsRefused() {
        // Presetting "1", the id saved for Conta Demo, makes that account the current one before
        // the screen opens.
        prefs().edit().putString("last_account_id", "1").commit();
        GridLayout grid = open("00:1A:79:00:00:01", 2);
        FavoritesManager.getInstance(TestSession.context()).addFavorite("movie_201");
        profile(grid, "Conta Demo").performClick();
        Intent restart = nextStarted();
        // The default is true, so a missing extra fails just like a set flag.
        assertFalse(restart.getBooleanExtra("force_reload_after_account_switch", true));
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertTrue(FavoritesManager.getInstance(TestSession.context()).isFavorite("movie_201"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The first activity's grid is still live; picking the expired account makes the splash
        // send the user back to login.
        profile(grid, "Conta Vencida").performClick();
        Robolectric.buildActivity(SplashActivity.class, nextStarted()).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_logged_in", true));
    }
}
