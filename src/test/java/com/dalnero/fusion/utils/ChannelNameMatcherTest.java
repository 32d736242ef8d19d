/*
 * Checks ChannelNameMatcher's normalizing and scoring: a broadcaster name must reach the minimum
 * score for its own channel, outscore a sibling channel, and score zero on a game listing that
 * only credits it.
 */
package com.dalnero.fusion.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules by which a game's broadcaster is matched to a live channel of the list. */
public class ChannelNameMatcherTest {

    /**
     * calculateMatchScore takes both the normalized and the raw names, so the helper normalizes
     * each side and passes the raw ones too.
     */
    private static int score(String search, String candidate) {
        return ChannelNameMatcher.calculateMatchScore(ChannelNameMatcher.normalizeChannelName(search),
                ChannelNameMatcher.normalizeChannelName(candidate), search, candidate);
    }

    @Test
    public void broadcasterMatchesItsChannelButNotAGameCreditingIt() {
        // Worked example: case is lowered and the FHD quality tag is dropped, leaving sportv 2.
        assertEquals("sportv 2", ChannelNameMatcher.normalizeChannelName("SporTV 2 FHD"));
        assertTrue(score("SporTV 2", "SPORTV 2 FHD") >= ChannelNameMatcher.EXTERNAL_OPEN_MIN_SCORE);
        assertTrue(score("SporTV 2", "SPORTV 2 FHD") > score("SporTV 2", "SPORTV 3"));
        assertEquals(0, score("SporTV", "Flamengo x Vasco (SporTV)"));
    }
}
