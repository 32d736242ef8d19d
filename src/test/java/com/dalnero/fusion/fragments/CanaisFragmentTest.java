package com.dalnero.fusion.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.SplashActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.ui.ParentalControlDialog;
import com.dalnero.fusion.utils.FragmentCacheManager;
import com.dalnero.fusion.utils.InputModeManager;
import com.dalnero.fusion.utils.LiveProtocolPreference;
import com.dalnero.fusion.utils.ServerTimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Live TV as MainActivity's ly_live opens it: categories, channels, the live player, EPG, the PIN gate. */
@RunWith(RobolectricTestRunner.class)
public class CanaisFragmentTest {

    /**
     * Static, so that close() and press() reach the current test's activity. openLive sets it, so
     * every test must call openLive or close() fails.
     */
    static ActivityController<MainActivity> app;

    /** Signs in demo, goes through the splash (it loads the catalog) to MainActivity and opens Canais from its menu. */
    static View openLive() {
        return openLive(InputModeManager.Preference.TOUCH);
    }

    /** The same, with the navigation mode chosen at first start (CONTROL: a TV remote). */
    static View openLive(InputModeManager.Preference mode) {
        TestSession.signIn("demo", "demo123");
        // This comes after signIn, which sets TOUCH, so it overrides it.
        InputModeManager.getInstance(TestSession.context()).setPreference(mode);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] main = new Intent[1];
        TestSession.waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
        app = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        MainActivity activity = app.get();
        activity.findViewById(R.id.ly_live).performClick();
        TestSession.waitFor(() -> FragmentCacheManager.getInstance().getCurrentFragment() instanceof CanaisFragment
                && FragmentCacheManager.getInstance().getCurrentFragment().getView() != null, 5000);
        View screen = FragmentCacheManager.getInstance().getCurrentFragment().getView();
        RecyclerView channels = screen.findViewById(R.id.rv);
        RecyclerView categories = screen.findViewById(R.id.rv_cat);
        // At least 5 category rows: the first one plus the four checked through subList(1, 5).
        TestSession.waitFor(() -> channels.getChildCount() > 0 && categories.getChildCount() >= 5, 8000);
        return screen;
    }

    /** Leaves the app, as its back button does: MainActivity finishes and drops its screens. */
    @After
    public void close() {
        // finish() first, so the activity is finishing when destroyed and MainActivity drops its
        // screens.
        app.get().finish();
        app.pause().stop().destroy();
        // CanaisFragment keeps its lists in statics, which would otherwise carry into the next
        // test.
        CanaisFragment.clearStaticCache();
        // The Xtream service (a singleton) keeps reading the preferences of the first test's application
        ServerTimeUtils.setOffsetMs(TestSession.context(), 0L);
    }

    /** Runs the main looper with the clock moved on, for the app's delayed posts. */
    static void idle(long ms) {
        // Unlike TestSession.idle, this does not wait for background threads; it runs only
        // main-looper tasks due within ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static List<String> rows(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached rows are read, not the whole adapter. Each row must hold a TextView
            // with textId.
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Category rows and channel rows both use nomeCanal, so this serves rv_cat and rv
            // alike.
            TextView name = list.getChildAt(i).findViewById(R.id.nomeCanal);
            if (title.equals(name.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not in " + rows(list, R.id.nomeCanal));
    }

    /** Clicks a category and waits until the channel list shows exactly the given channels. */
    static void openCategory(View screen, String category, String... expected) {
        row(screen.findViewById(R.id.rv_cat), category).performClick();
        waitForChannels(screen, expected);
    }

    static void waitForChannels(View screen, String... expected) {
        RecyclerView channels = screen.findViewById(R.id.rv);
        TestSession.waitFor(() -> rows(channels, R.id.nomeCanal).equals(Arrays.asList(expected)), 5000);
    }

    /** The URI that the screen's player was handed. */
    static String playing(View screen) {
        // The PlayerView must be player_container's first child. This returns null when there is
        // no player or no media item.
        PlayerView view = (PlayerView) ((ViewGroup) screen.findViewById(R.id.player_container)).getChildAt(0);
        return view.getPlayer() == null || view.getPlayer().getCurrentMediaItem() == null ? null
                : view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Clicks a channel, lets the delayed EPG load run and waits for its first row. */
    static void play(View screen, String channel) {
        row(screen.findViewById(R.id.rv), channel).performClick();
        // Moves the looper clock 200 ms so the delayed EPG load gets posted.
        idle(200);
        RecyclerView epg = screen.findViewById(R.id.rv_epg);
        TestSession.waitFor(() -> epg.isShown() && epg.getChildCount() > 0, 10000);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void channelOfACategoryPlaysTheAccountsLiveUrlWithItsEpg() {
        View screen = openLive();
        // The first category row is not checked.
        assertEquals(Arrays.asList("Canais Esportes", "Canais Notícias", "Canais Kids", "Canais Adultos +18"),
                rows(screen.findViewById(R.id.rv_cat), R.id.nomeCanal).subList(1, 5));
        openCategory(screen, "Canais Esportes", "Esporte Um HD", "Esporte Dois HD");

        play(screen, "Esporte Um HD");
        // With no protocol choice saved, the live URL ends in .m3u8; compare the .ts of
        // liveProtocolChoiceSetsTheStreamFormat.
        assertEquals(TestSession.server() + "/live/demo/demo123/101.m3u8", playing(screen));
        assertEquals(Arrays.asList("Futebol ao Vivo", "Resenha Esportiva"),
                rows(screen.findViewById(R.id.rv_epg), R.id.tv_epg_title).subList(0, 2));

        // Back to a channel whose EPG is cached: heading and programme are that channel's
        play(screen, "Esporte Dois HD");
        play(screen, "Esporte Um HD");
        assertEquals("Programação - Esporte Um HD", text(screen, R.id.tv_epg_title));
        assertEquals("Futebol ao Vivo", rows(screen.findViewById(R.id.rv_epg), R.id.tv_epg_title).get(0));

        // A second choice of the playing channel goes fullscreen: the info bar tells now and next
        row(screen.findViewById(R.id.rv), "Esporte Um HD").performClick();
        assertTrue(screen.findViewById(R.id.channel_info_bar).isShown());
        assertEquals("Futebol ao Vivo", text(screen, R.id.channel_info_program));
        assertEquals("Resenha Esportiva", text(screen, R.id.tv_next_program));
    }

    @Test
    public void adultCategoryOpensOnlyWithTheParentalPin() {
        View screen = openLive();
        // Until a PIN is accepted, the list keeps the previous channels.
        openCategory(screen, "Canais Adultos +18", "Esporte Um HD", "Esporte Dois HD", "Jornal 24 Horas", "Mundo Kids");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin instanceof ParentalControlDialog && pin.isShowing());

        ((EditText) pin.findViewById(R.id.et_password)).setText("1234");
        pin.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Senha incorreta", ((TextView) pin.findViewById(R.id.tv_error_message)).getText().toString());
        assertTrue(pin.isShowing());
        waitForChannels(screen, "Esporte Um HD", "Esporte Dois HD", "Jornal 24 Horas", "Mundo Kids");

        ((EditText) pin.findViewById(R.id.et_password)).setText("0000");
        pin.findViewById(R.id.btn_confirm).performClick();
        assertFalse(pin.isShowing());
        waitForChannels(screen, "Canal Noturno");
    }

    @Test
    public void remoteDigitsInFullscreenJumpToThatChannelNumber() {
        View screen = openLive(InputModeManager.Preference.CONTROL);
        play(screen, "Esporte Um HD");
        row(screen.findViewById(R.id.rv), "Esporte Um HD").performClick();

        // One digit waits two seconds for more, then jumps to the third channel of the list
        press(KeyEvent.KEYCODE_3);
        assertEquals("3___", text(screen, R.id.tv_channel_number_osd));
        // 2100 ms is past the 2 s wait. Channel 3 is the third row, "Jornal 24 Horas", whose
        // stream is 103.
        idle(2100);
        assertEquals(TestSession.server() + "/live/demo/demo123/103.m3u8", playing(screen));

        // A fourth digit jumps at once; a number past the list shows "----" and keeps the channel
        press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals("----", text(screen, R.id.tv_channel_number_osd));
        assertEquals(TestSession.server() + "/live/demo/demo123/103.m3u8", playing(screen));
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Each key is sent as down then up through the activity, so MainActivity's key
            // handling sees both.
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void liveProtocolChoiceSetsTheStreamFormat() {
        // Saved before openLive, so the screen finds the choice when it is built.
        LiveProtocolPreference.saveUserChoice(TestSession.context(), LiveProtocolPreference.UserChoice.FORCE_TS);
        View screen = openLive();
        play(screen, "Jornal 24 Horas");
        assertEquals(TestSession.server() + "/live/demo/demo123/103.ts", playing(screen));
    }

    @Test
    public void epgLeavesOutWhatTheServerClockHasPassedAndKeepsTwelve() {
        View screen = openLive();
        // The server's clock, as the sign-in check keeps it, 1h30 past the top of this hour:
        // the first programme (this hour) is over
        long hour = TimeUnit.HOURS.toMillis(1);
        long now = System.currentTimeMillis();
        // For example, at 10:20 the offset is 10:00 + 1:30 - 10:20 = +70 min, so the server clock
        // reads 11:30 and the 10:00 programme is over.
        ServerTimeUtils.setOffsetMs(TestSession.context(), now / hour * hour + hour * 3 / 2 - now);
        play(screen, "Esporte Um HD");
        RecyclerView epg = screen.findViewById(R.id.rv_epg);
        assertEquals("Resenha Esportiva", rows(epg, R.id.tv_epg_title).get(0));
        // Twelve rows remain after the past programme is dropped.
        assertEquals(12, epg.getAdapter().getItemCount());
    }

    @Test
    public void searchMatchesChannelNameOrCategoryAndClearingItBringsTheListBack() {
        View screen = openLive();
        EditText search = screen.findViewById(R.id.et_search_canais);
        search.setText("esporte");
        // Moves the clock 400 ms so the debounced search runs.
        idle(400);
        waitForChannels(screen, "Esporte Um HD", "Esporte Dois HD");
        // "notícias" matches the category "Canais Notícias", not any channel name.
        search.setText("notícias");
        idle(400);
        waitForChannels(screen, "Jornal 24 Horas");
        // Empty text brings back the full list of four channels.
        search.setText("");
        idle(400);
        waitForChannels(screen, "Esporte Um HD", "Esporte Dois HD", "Jornal 24 Horas", "Mundo Kids");
    }
}
