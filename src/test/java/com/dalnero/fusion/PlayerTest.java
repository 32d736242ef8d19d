/*
 * Drives a movie from its details screen into the player against the test server, checking the
 * play label, the URL and start position handed to the player, and where playback resumes.
 * Progress is either written beforehand through ProgressTracker or produced by seeking in a
 * running CustomPlayerActivity, then read back through the label, the Recentes category and the
 * next play intent. The helpers chain in one order: loaded builds the details screen and waits for
 * its server info, play clicks it and takes the started intent, and player reaches the ExoPlayer
 * inside the player container. Each test starts signed in with no progress left over from earlier
 * tests.
 */
package com.dalnero.fusion;

import static com.dalnero.fusion.TestSession.clickText;
import static com.dalnero.fusion.TestSession.texts;
import static com.dalnero.fusion.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.dalnero.fusion.models.PlayerMetadata;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.player.ProgressTracker;
import com.dalnero.fusion.utils.FragmentCacheManager;
import com.dalnero.fusion.utils.WatchProgressManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** Playing a movie from its details screen, the saved progress and the resume. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void signIn() {
        // Saves the active test account so the details screens and the player can reach the
        // server.
        TestSession.signIn("demo", "demo123");
        // Progress persists across tests through the manager's singleton, so it is cleared here;
        // otherwise a movie would show another test's percentage.
        WatchProgressManager.getInstance(TestSession.context()).clearAllProgress();
    }

    /** The details screen of a movie as the movies grid opens it (its URL without extension). */
    private static MovieDetailsActivity details(String id, String url) {
        Intent intent = new Intent(TestSession.context(), MovieDetailsActivity.class)
                .putExtra("movie_id", id).putExtra("movie_title", "Filme " + id).putExtra("movie_url", url);
        // setup() runs create, start and resume, so the screen has begun loading its info when
        // this returns.
        return Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
    }

    /** Details whose server info (get_vod_info) has arrived. */
    private static MovieDetailsActivity loaded(String id) {
        MovieDetailsActivity activity = details(id, TestSession.server() + "/movie/demo/demo123/" + id);
        // "N/A" is the duration shown before the info answers; any other text means get_vod_info
        // has arrived and the play label reflects it.
        waitFor(() -> !texts(activity.findViewById(R.id.tv_duration)).get(0).equals("N/A"), 10000);
        return activity;
    }

    /** The progress of a movie as the player's ProgressTracker saves it. */
    private static void watched(String id, long positionMs, long durationMs) {
        PlayerMetadata movie = new PlayerMetadata();
        movie.setContentId(id);
        movie.setContentType("movie");
        // Writing through ProgressTracker stores the record under the same content id and type the
        // details screen looks up, without playing anything.
        new ProgressTracker(TestSession.context(), movie).saveProgress(positionMs, durationMs);
    }

    private static Intent play(MovieDetailsActivity details) {
        // The click goes to the action_buttons view itself, not to a child.
        details.findViewById(R.id.action_buttons).performClick();
        // getNextStartedActivity removes the intent from the queue, so each call of play returns
        // only the activity that this click started.
        return shadowOf(details).getNextStartedActivity();
    }

    private static Player player(Activity activity) {
        // Assumes the PlayerView is the first child of player_container.
        return ((PlayerView) ((ViewGroup) activity.findViewById(R.id.player_container)).getChildAt(0)).getPlayer();
    }

    @Test
    public void movieFromDetailsPlaysTheAccountsUrlAndResumesTheSavedProgress() {
        TestSession.startMain();
        // 600,000 of 5,700,000 ms is about 10.5 percent, which the label shows as 10%.
        watched("201", 600_000, 5_700_000);
        MovieDetailsActivity details = loaded("201");
        assertEquals("Continuar Assistindo • 10%", texts(details.findViewById(R.id.tv_play_text)).get(0));
        Intent play = play(details);
        assertEquals(CustomPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Only the id comes from the test; the ".ts" is added when the player URL is built.
        assertEquals(TestSession.server() + "/movie/demo/demo123/201.ts", play.getStringExtra("video_url"));

        CustomPlayerActivity activity = Robolectric.buildActivity(CustomPlayerActivity.class, play).setup().get();
        // The resume question is the first dialog the player shows once it has read the saved
        // position.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 15000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Retomar reprodução?", texts(ask.findViewById(R.id.tv_exit_title)).get(0));
        ask.findViewById(R.id.btn_exit_confirm).performClick();
        // Confirming seeks to exactly the saved 600,000 ms.
        assertEquals(600_000, player(activity).getCurrentPosition());
    }

    @Test
    public void progressSavedWhileWatchingListsTheMovieInRecentsAndResumesFromThere() {
        MainActivity main = TestSession.startMain();
        MovieDetailsActivity details = loaded("202");
        assertEquals("Assistir agora", texts(details.findViewById(R.id.tv_play_text)).get(0));
        Intent play = play(details);
        // With no saved progress the intent carries no start_position, so the -1 default comes
        // back.
        assertEquals(-1, play.getLongExtra("start_position", -1));

        ActivityController<CustomPlayerActivity> watching = Robolectric.buildActivity(CustomPlayerActivity.class, play).setup();
        waitFor(() -> player(watching.get()).getPlaybackState() == Player.STATE_READY, 15000);
        // Pausing first stops the position from moving on between the seeks and the read below.
        watching.get().findViewById(R.id.btn_play_pause).performClick();
        // Seven forward presses must carry the position past 70 s.
        for (int i = 0; i < 7; i++) watching.get().findViewById(R.id.btn_forward).performClick();
        long stoppedAt = player(watching.get()).getCurrentPosition();
        assertTrue(stoppedAt >= 70_000);
        // Tearing the player down is what must leave the progress that the Recentes category and
        // the resumed label read next.
        watching.pause().stop().destroy();

        main.findViewById(R.id.ly_movie).performClick();
        Fragment movies = FragmentCacheManager.getInstance().getCurrentFragment();
        // The category list fills asynchronously, so both the fragment's view and the Recentes
        // entry are waited for.
        waitFor(() -> movies.getView() != null && texts(movies.requireView().findViewById(R.id.rv_cat)).contains("Recentes"), 30000);
        clickText(movies.requireView().findViewById(R.id.rv_cat), "Recentes");
        // The list must hold exactly this one movie, the only one watched here.
        waitFor(() -> texts(movies.requireView().findViewById(R.id.rv)).equals(Collections.singletonList("Rota de Fogo")), 10000);
        clickText(movies.requireView().findViewById(R.id.rv), "Rota de Fogo");
        Intent again = shadowOf(main).getNextStartedActivity();
        MovieDetailsActivity resumed = Robolectric.buildActivity(MovieDetailsActivity.class, again).setup().get();
        assertEquals("Continuar Assistindo • 1%", texts(resumed.findViewById(R.id.tv_play_text)).get(0));
        // The resume starts at exactly the position where playback stopped.
        assertEquals(stoppedAt, play(resumed).getLongExtra("start_position", -1));
    }

    @Test
    public void movieLeftForTheHomeScreenPlaysAgainOnReturn() {
        TestSession.startMain();
        ActivityController<CustomPlayerActivity> watching =
                Robolectric.buildActivity(CustomPlayerActivity.class, play(loaded("202"))).setup();
        waitFor(() -> player(watching.get()).getPlaybackState() == Player.STATE_READY, 15000);
        // Pausing and stopping, then starting and resuming, is the lifecycle of leaving for the
        // home screen and coming back.
        watching.pause().stop().start().resume();
        // The player is checked for null since it may be absent while the activity comes back.
        waitFor(() -> player(watching.get()) != null && player(watching.get()).isPlaying(), 15000);
    }

    @Test
    public void eachMovieKeepsItsOwnProgressAndAFinishedOneStartsOver() {
        TestSession.startMain();
        watched("201", 600_000, 5_700_000);
        // 6,000,000 of 6,300,000 ms is about 95 percent, which the screen treats as finished.
        watched("202", 6_000_000, 6_300_000);
        assertEquals("Continuar Assistindo • 10%", texts(loaded("201").findViewById(R.id.tv_play_text)).get(0));
        MovieDetailsActivity finished = loaded("202");
        assertEquals("Assistir agora", texts(finished.findViewById(R.id.tv_play_text)).get(0));
        // A finished movie starts over, so the intent carries no start_position.
        assertEquals(-1, play(finished).getLongExtra("start_position", -1));
        List<WatchProgress> toContinue = WatchProgressManager.getInstance(TestSession.context()).getContinueWatchingList();
        // Only the unfinished movie is offered to continue watching.
        assertEquals(1, toContinue.size());
        assertEquals("201", toContinue.get(0).getContentId());
    }

    @Test
    public void withoutTheServersContainerTheMoviePlaysFromTheAccountsPath() {
        TestSession.startMain();
        String path = TestSession.server() + "/movie/demo/demo123/";
        // an id the server doesn't know gives no container_extension: the URL's own, else the default
        assertEquals(path + "299.mp4", play(details("299", path + "299")).getStringExtra("video_url"));
        // An extension already in the URL is kept instead of the default.
        assertEquals(path + "299.mkv", play(details("299", path + "299.mkv")).getStringExtra("video_url"));
    }

    @Test
    public void playerActivityResumesAtTheGivenPosition() {
        Intent intent = new Intent(TestSession.context(), PlayerActivity.class)
                .putExtra("video_url", TestSession.server() + "/movie/demo/demo123/203.ts")
                .putExtra("title", "O Pequeno Dragão").putExtra("content_type", "movie")
                .putExtra("resume_position_ms", 600_000L);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // resume_position_ms is read by PlayerActivity; the position must reach it and then,
        // below, stay within 10 s of it.
        waitFor(() -> player(activity).getCurrentPosition() >= 600_000, 15000);
        assertTrue(player(activity).getCurrentPosition() < 610_000);
    }

    @Test
    public void theRemotesPlayKeyKeepsAMoviePlayingAndAPauseStaysThroughASeek() {
        Intent intent = new Intent(TestSession.context(), PlayerActivity.class)
                .putExtra("video_url", TestSession.server() + "/movie/demo/demo123/203.ts")
                .putExtra("title", "O Pequeno Dragão").putExtra("content_type", "movie");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        waitFor(() -> player(activity).isPlaying(), 15000);
        // The key is delivered while the movie already plays; a play key must not toggle it into a
        // pause.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(player(activity).getPlayWhenReady());
        activity.findViewById(R.id.btn_play_pause).performClick();
        activity.findViewById(R.id.btn_forward).performClick();
        // The forward seek leaves the player buffering; STATE_READY means the seek has completed.
        waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY, 15000);
        // The pause made before the seek is still in force once it is done.
        assertFalse(player(activity).getPlayWhenReady());
    }
}
