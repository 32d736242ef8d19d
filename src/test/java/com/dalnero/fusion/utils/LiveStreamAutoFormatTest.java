package com.dalnero.fusion.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnero.fusion.TestSession;
import com.dalnero.fusion.utils.LiveProtocolPreference.UserChoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order in which a live channel's stream formats are tried, and what a success or a forced protocol changes. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamAutoFormatTest {

    private static final String SERVER = "http://tv.example:8080/";
    /**
     * The password "p/w" is percent-encoded as p%2Fw, so its slash adds no path segment.
     */
    private static final String LIVE = "http://tv.example:8080/live/ana/p%2Fw/7";

    private static String plan(LiveStreamAutoFormat formats, String streamId, UserChoice choice) {
        return formats.planForLiveChannel(SERVER, "ana", "p/w", streamId, "http://list.example/7", choice).url;
    }

    @Test
    public void failuresWalkHlsTsBarePathThenTheListsUrlAndASuccessSetsTheServersFormat() {
        LiveStreamAutoFormat formats = new LiveStreamAutoFormat(TestSession.context());
        String[] expected = {LIVE + ".m3u8", LIVE + ".ts", LIVE, "http://list.example/7"};
        for (String url : expected) {
            assertEquals(url, plan(formats, "7", UserChoice.AUTO));
            // Fallback stays possible until the plan reaches the list's URL, the last step.
            assertEquals(!url.startsWith("http://list"), formats.canFallback(SERVER, "7"));
            formats.markFailureAndAdvance(SERVER, "7");
        }
        // A failure on the last step keeps the list's URL; the plan does not wrap back to HLS.
        assertEquals("http://list.example/7", plan(formats, "7", UserChoice.AUTO));

        // A forced protocol ignores the failures and never falls back
        assertEquals(LIVE + ".m3u8", plan(formats, "7", UserChoice.FORCE_HLS));
        assertFalse(formats.canFallback(SERVER, "8", UserChoice.FORCE_TS));

        // TS that played becomes the first try for every channel of that server, kept across instances
        formats.markSuccess(SERVER, "7", LiveStreamAutoFormat.Mode.TS);
        LiveStreamAutoFormat later = new LiveStreamAutoFormat(TestSession.context());
        assertEquals(LIVE + ".ts", plan(later, "7", UserChoice.AUTO));
        // The success recorded for channel 7 also puts .ts first for channel 8.
        assertEquals("http://tv.example:8080/live/ana/p%2Fw/8.ts", plan(later, "8", UserChoice.AUTO));
        // A remembered format still leaves the other formats to fall back to.
        assertTrue(later.canFallback(SERVER, "8"));
    }
}
