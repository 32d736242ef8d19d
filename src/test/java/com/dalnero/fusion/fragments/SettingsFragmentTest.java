/*
 * Opens settings from MainActivity's ly_setting item with the demo account signed in and also
 * saved in AccountManager, then drives each popup by clicking views and idling the main looper.
 * The parental tests go through changePin, which fills the popup, saves, and reads back the error
 * text. ParentalControlManager is one instance per process, so the PIN is reset to 0000 after
 * every test to keep the tests independent of their order. The other tests check the update check
 * against the installed version code, the account card against the server, the live protocol
 * choice as LiveStreamAutoFormat reads it back, and what the two clear actions remove.
 */
package com.dalnero.fusion.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnero.fusion.AccountSelectionActivity;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.AccountManager;
import com.dalnero.fusion.utils.DataCacheManager;
import com.dalnero.fusion.utils.LiveProtocolPreference;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.ParentalControlManager;
import com.dalnero.fusion.utils.WatchProgressManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings as MainActivity's ly_setting item opens it, with the demo account signed in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    @Before
    public void openSettings() {
        // Sign-in comes first so the activity built below starts with the demo account's prefs in
        // place.
        TestSession.signIn("demo", "demo123");
        // LoginActivity's form also keeps the account in AccountManager; the account card reads it
        AccountManager.Account account = new AccountManager.Account();
        account.setUsername("demo");
        account.setServerUrl(TestSession.server());
        new AccountManager(TestSession.context()).saveAccount(account);
        // Built with no intent; setup takes it through create, start and resume before the
        // settings item is clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.ly_setting);
    }

    /** The PIN outlives the test as it outlives a screen (the manager is one per process). */
    @After
    public void restoreDefaultPin() {
        ParentalControlManager pin = ParentalControlManager.getInstance(activity);
        // Passing the PIN the manager currently holds as the old one lets the reset succeed
        // whichever PIN a test left behind.
        pin.changePassword(pin.getCurrentPassword(), "0000");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, such as a fragment change or a
        // popup being shown, before the caller looks up views.
        ShadowLooper.idleMainLooper();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** Fills the parental popup and saves; returns the error it shows, or null once it closed. */
    private String changePin(String current, String next, String confirm) {
        // The popup is reopened on each call, so a refused attempt does not leave its fields
        // filled for the next one.
        click(R.id.item_parental);
        ((EditText) activity.findViewById(R.id.et_current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(next);
        ((EditText) activity.findViewById(R.id.et_confirm_password)).setText(confirm);
        click(R.id.btn_save);
        TextView error = text(R.id.tv_error_message);
        // A missing error view means the popup is no longer in the activity's view tree, which is
        // how a successful save shows.
        return error == null ? null : error.getText().toString();
    }

    @Test
    public void parentalPinChangedInSettingsIsTheOneLaterChecksAccept() {
        // 0000 becomes 4321, so the popup closes and the success toast is shown.
        assertNull(changePin("0000", "4321", "4321"));
        assertEquals("Senha alterada com sucesso!", ShadowToast.getTextOfLatestToast());
        // 0000 is no longer the current PIN, so the second change is refused and 4321 stays.
        assertEquals("Senha atual incorreta.", changePin("0000", "1111", "1111"));
        ParentalControlManager pin = ParentalControlManager.getInstance(activity);
        assertTrue(pin.verifyPassword("4321"));
        assertFalse(pin.verifyPassword("0000"));
    }

    @Test
    public void parentalPinRules() {
        // Default 0000; wrong, short and unconfirmed PINs are refused, as often as tried
        assertEquals("Senha atual incorreta.", changePin("1234", "5678", "5678"));
        // An empty current PIN is refused as incorrect, the same as a wrong one.
        assertEquals("Senha atual incorreta.", changePin("", "5678", "5678"));
        // Three digits are too short, even with the correct current PIN and a matching
        // confirmation.
        assertEquals("A nova senha deve ter pelo menos 4 dígitos.", changePin("0000", "567", "567"));
        // Both are four digits but differ in the last one, so the confirmation check refuses it.
        assertEquals("A nova senha e a confirmação não coincidem.", changePin("0000", "5678", "5679"));
        ParentalControlManager pin = ParentalControlManager.getInstance(activity);
        // After four refused attempts the PIN is still the default.
        assertTrue(pin.verifyPassword("0000"));
        // A PIN of only spaces is refused when set directly on the manager.
        assertFalse(pin.changePassword("0000", "   "));
        // Worked example: " 5678 " is accepted and then verifies as "5678", so the spaces are
        // trimmed before the PIN is stored.
        assertTrue(pin.changePassword("0000", " 5678 "));
        assertTrue(pin.verifyPassword("5678"));
    }

    @Test
    public void updateItemOffersOnlyAVersionNewerThanTheInstalledOne() {
        click(R.id.item_update_version);
        click(R.id.btn_update);
        // The message view is looked up once and polled, since its text changes after the check
        // has finished.
        TextView message = text(R.id.tv_error_message);
        // With the version code the package reports by default, the check reports the installed
        // version as the most recent.
        TestSession.waitFor(() -> message.getText().toString().contains("versão mais recente"), 10000);

        // An older install (code 0) than the panel's version 1: the app heads for the install
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .setLongVersionCode(0);
        // The same button, after the version code is lowered, now finds the panel's version newer.
        click(R.id.btn_update);
        TestSession.waitFor(() -> message.getText().toString().startsWith("Permita"), 10000);
        // The test expects the settings screen for unknown app sources to be started from the
        // application, so the intent is read from the application's shadow.
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
    }

    @Test
    public void accountCardShowsTheAccountAndItsExpiryFromTheServer() {
        TextView expiry = text(R.id.tv_account_expiration);
        // Waits until the Carregando placeholder has been replaced by the server's answer.
        TestSession.waitFor(() -> !"Carregando...".contentEquals(expiry.getText()), 10000);
        // The expected text is that epoch-millisecond value formatted with this pattern in the
        // default locale and time zone, as the card shows it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(4102444800000L)),
                expiry.getText().toString());
        // The username comes from the account saved in AccountManager in @Before.
        assertEquals("demo", text(R.id.tv_account_username).getText().toString());
        // The lists item opens account selection, queued as an intent on the activity's shadow.
        click(R.id.item_listas);
        assertEquals(AccountSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveProtocolChosenInSettingsDecidesTheLiveStreamFormat() {
        click(R.id.item_live_protocol);
        click(R.id.rb_live_protocol_hls);
        // Saving stores the HLS choice, and readUserChoice below reads it back from the same
        // context.
        click(R.id.btn_save);
        Context context = TestSession.context();
        // Stream id 101, with null for the list's own URL.
        LiveStreamAutoFormat.PlaybackPlan plan = new LiveStreamAutoFormat(context).planForLiveChannel(
                TestSession.server(), "demo", "demo123", "101", null, LiveProtocolPreference.readUserChoice(context));
        // Worked example: channel 101 with HLS chosen ends in /101.m3u8; the URL is the failure
        // message.
        assertTrue(plan.url, plan.url.endsWith("/101.m3u8"));
    }

    @Test
    public void clearCacheAndClearRecentsEmptyWhatTheyName() {
        Context context = TestSession.context();
        // Seeds one cache entry so the clear has something to remove.
        DataCacheManager.getInstance(context).putData("movies_cache", "cached");
        click(R.id.item_limpar_cache);
        click(R.id.btn_confirm);
        assertEquals("Cache limpo com sucesso!", ShadowToast.getTextOfLatestToast());
        // After the clear, the same key reads back as null.
        assertNull(DataCacheManager.getInstance(context).getData("movies_cache", String.class));

        // The recents key ends with the account key computed from AppPrefs, so recent channels are
        // kept per account.
        String recentKey = "live_recent_channel_keys_"
                + AccountScope.computeAccountKeyFromPrefs(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString(recentKey, "101").commit();
        WatchProgressManager.getInstance(context).saveProgress(new WatchProgress("201", "Filme", "movie"));
        // One movie progress, 201, and one live progress, 101, are saved before the clear.
        WatchProgressManager.getInstance(context).saveProgress(new WatchProgress("101", "Canal", "live"));
        click(R.id.item_limpar_recentes);
        click(R.id.btn_confirm);
        assertFalse(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains(recentKey));
        assertNull(WatchProgressManager.getInstance(context).getProgress("201"));
        // Clearing recents drops the account's recent channel key and the movie's progress but
        // keeps the live channel's progress.
        assertTrue(WatchProgressManager.getInstance(context).hasProgress("101"));
    }
}
