/*
 * Checks the start of the app and the sign-in form: a saved session passing through SplashActivity
 * to MainActivity, an expired or unknown saved account stopping at the form, form sign-in and its
 * refusals, the first-run navigation-mode choice, and the main menu with its back handling. Each
 * test builds its activities with Robolectric and follows the intents they start through next,
 * which polls until background work has answered. Results are read from the "AppPrefs" preferences
 * that TestSession.signIn also writes, and from toasts and dialogs.
 */
package com.dalnero.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.dialogs.ExitConfirmationDialog;
import com.dalnero.fusion.fragments.CanaisFragment;
import com.dalnero.fusion.fragments.FilmesFragment;
import com.dalnero.fusion.fragments.FutebolFragment;
import com.dalnero.fusion.fragments.HomeFragment;
import com.dalnero.fusion.fragments.KidsFragment;
import com.dalnero.fusion.fragments.SeriesFragment;
import com.dalnero.fusion.fragments.SettingsFragment;
import com.dalnero.fusion.utils.InputModeManager;
import com.dalnero.fusion.utils.NavigationModeStore;
import com.dalnero.fusion.utils.SecurePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start (launcher, SplashActivity, MainActivity) and the sign-in of LoginActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {

    /** The activity that {@code from} starts next, once its background work has answered. */
    private static Intent next(Activity from) {
        // The array lets the lambda keep the intent it took, since getNextStartedActivity removes
        // it from the queue and a second call would return another or null.
        Intent[] started = new Intent[1];
        TestSession.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 20000);
        return started[0];
    }

    /**
     * The same preferences file that TestSession.signIn writes and LoginActivity reads.
     */
    private static SharedPreferences prefs() {
        return TestSession.context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** The login form of a device whose navigation mode is chosen, with no saved session. */
    private static LoginActivity loginForm() {
        // The result is discarded; the call only makes the server ready before the activity is
        // built.
        TestSession.server();
        // With a navigation mode already set, the form appears directly instead of the mode choice
        // the first-run test goes through.
        InputModeManager.getInstance(TestSession.context()).setPreference(InputModeManager.Preference.TOUCH);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * The first visible fragment in the frameInfo container, or null when there is none.
     */
    private static Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.frameInfo && f.isVisible()) return f;
        }
        return null;
    }

    @Test
    public void savedSessionGoesFromLauncherThroughSplashToHome() {
        TestSession.signIn("demo", "demo123");
        // With a saved session the launcher starts SplashActivity without showing the form.
        Intent splash = next(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Intent main = next(Robolectric.buildActivity(SplashActivity.class, splash).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(shown(activity) instanceof HomeFragment);
        RecyclerView channels = activity.findViewById(R.id.recycler_recent_added);
        // The home list fills asynchronously, so the test waits for an adapter with items.
        TestSession.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() > 0, 20000);
    }

    @Test
    public void expiredSavedAccountIsStoppedWithTheAppsMessage() {
        TestSession.signIn("vencido", "venc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The expiry is reported only after the server answers, so the toast is waited for.
        TestSession.waitFor(() -> "Conta expirada.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
        // signIn saved is_logged_in as true; the expired answer must reset it to false.
        assertFalse(prefs().getBoolean("is_logged_in", false));
    }

    @Test
    public void savedMacLoginThePanelNoLongerKnowsShowsTheLoginForm() {
        TestSession.server();
        InputModeManager.getInstance(TestSession.context()).setPreference(InputModeManager.Preference.TOUCH);
        // commit writes synchronously, so LoginActivity finds the saved MAC login when it is
        // created.
        prefs().edit().putBoolean("is_logged_in", true).putString("login_method", "mac")
                .putString(AppConfig.PREF_MAC_ADDRESS, "00:1A:79:00:00:99").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The button may not exist until the check has answered, hence the null check before
        // isShown.
        TestSession.waitFor(() -> login.findViewById(R.id.btn_login) != null && login.findViewById(R.id.btn_login).isShown(), 20000);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The panel is reached at AppConfig's setting and its account is what is saved. */
    @Test
    public void formSignInSavesThePanelsAccountAndOpensSplash() {
        LoginActivity login = loginForm();
        submit(login, "demo", "demo123");
        assertEquals(SplashActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertEquals("xtream", prefs().getString("login_method", null));
        assertEquals("demo", prefs().getString("xtream_username", null));
        assertEquals(TestSession.server(), prefs().getString("xtream_server", null));
        // The id of the server entry that answered is kept with the account.
        assertEquals("1", prefs().getString("resolved_dns_id", null));
        // The password is kept in SecurePrefs rather than as a plain value in AppPrefs.
        assertEquals("demo123", SecurePrefs.getPassword(TestSession.context(), "xtream_password", ""));
    }

    @Test
    public void formRefusesMissingAndWrongCredentialsAndTheTrial() {
        LoginActivity login = loginForm();
        TextView error = login.findViewById(R.id.text_login_error);
        submit(login, "demo", "");
        // An empty password is refused at once, before any request, so no wait is needed.
        assertEquals("Preencha usuário e senha", error.getText().toString());

        submit(login, "demo", "errada");
        // Wrong credentials are refused by the server, so the message arrives asynchronously.
        TestSession.waitFor(() -> "Usuário ou senha incorretos para esta conta.".equals(error.getText().toString()), 20000);
        // The button label must be back to ENTRAR once the answer is in.
        assertEquals("ENTRAR", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());

        // The panel always refuses the trial; this device holds no account, so the form stays.
        TextView trial = login.findViewById(R.id.btn_auto_trial);
        // The trial is only tried once the MAC address is shown, that is, once it contains a
        // colon.
        TestSession.waitFor(() -> ((TextView) login.findViewById(R.id.text_mac_address)).getText().toString().contains(":"), 5000);
        trial.performClick();
        // The trial button is disabled during the request; its re-enabling marks that the answer
        // has arrived.
        TestSession.waitFor(() -> trial.isEnabled(), 20000);
        assertTrue(ShadowToast.showedToast("Você já fez o teste"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused trial must leave the device signed out.
        assertFalse(prefs().getBoolean("is_logged_in", false));
    }

    @Test
    public void firstRunChoosesTheNavigationModeThenShowsTheLogin() {
        // Forgets the navigation mode kept by earlier tests, so the mode choice shows first.
        TestSession.newDevice();
        TestSession.server();
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = ctl.get();
        login.findViewById(R.id.option_control).performClick();
        login.findViewById(R.id.btn_confirm_navigation_mode).performClick();
        assertEquals(NavigationModeStore.NavigationMode.CONTROL, NavigationModeStore.getSelectedMode(login));
        // Confirming the choice must update both stores: the saved mode and InputModeManager's
        // preference.
        assertEquals(InputModeManager.Preference.CONTROL, InputModeManager.getInstance(login).getPreference());
        // The switch to the login form runs on the main looper and is only visible once it has
        // run.
        ShadowLooper.idleMainLooper();
        assertTrue(ctl.get().findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void menuOpensEachScreenAndBackGoesHomeThenAsksToExit() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both arrays are paired by index, so each menu item must sit at the same position as the
        // screen it opens.
        int[] items = {R.id.ly_live, R.id.ly_movie, R.id.ly_series, R.id.ly_kids, R.id.ly_account, R.id.ly_setting};
        Class<?>[] screens = {CanaisFragment.class, FilmesFragment.class, SeriesFragment.class, KidsFragment.class,
                FutebolFragment.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            ShadowLooper.idleMainLooper();
            // On failure the message names the fragment that was shown instead.
            assertTrue(String.valueOf(shown(main)), screens[i].isInstance(shown(main)));
        }
        // A first back from any other screen returns to the home fragment.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main) instanceof HomeFragment);
        // A back on the home fragment asks to exit through ExitConfirmationDialog instead of
        // closing.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ExitConfirmationDialog && d.isShowing()));
    }
}
