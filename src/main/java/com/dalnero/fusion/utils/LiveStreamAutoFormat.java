/*
 * Chooses which stream URL a live player should open for a panel channel, and moves through
 * alternatives as playback fails. planForLiveChannel builds four candidate URLs from the server,
 * credentials and stream id. It orders them by the mode cached in SharedPreferences for that
 * server and picks the one indexed by the channel's in-memory failure count. The caller reports
 * each failure with markFailureAndAdvance, checks canFallback before retrying, and calls
 * markSuccess once playback works, which persists the mode and resets the count. When the user
 * forces HLS or TS, the cached mode and the failure count are ignored and canFallback always
 * answers false.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers which XC live stream URL pattern works per panel (TS vs HLS),
 * and provides fallback candidate URLs when playback fails.
 *
 * <p>The working mode is persisted in SharedPreferences, keyed by server URL.
 * Failed attempts are tracked in memory per channel only and expire after a
 * while. A successful play stores its mode for every channel on the same panel.
 */
public final class LiveStreamAutoFormat {

    /**
     * Each server's mode is stored in this preferences file as the enum name, under the key prefix
     * followed by the trimmed server URL.
     */
    private static final String PREFS_NAME = "live_stream_auto_format";
    private static final String KEY_PREFIX = "server_mode|";
    /** Channel fallback attempts are forgotten after this long. */
    private static final long ATTEMPT_TTL_MS = 5 * 60 * 1000L;

    /**
     * Preferred delivery format for a server.
     */
    public enum Mode {
        /** Server behaviour unknown. */
        AUTO,
        /**
         * Plans with HLS point at an .m3u8 playlist, and plans with TS point at a .ts stream.
         */
        HLS,
        TS
    }

    /**
     * Upper bound on a channel's attempt counter. With four candidates, attempts 0 to 3 select
     * each candidate once, and the counter then stops on the last one.
     */
    private static final int MAX_FALLBACKS_PER_CHANNEL = 3;

    private final SharedPreferences prefs;
    /**
     * Both maps are keyed by channelKey and are written and cleared together. The timestamp marks
     * the latest failure and drives the five-minute expiry in getAttempt. They last only as long
     * as this instance.
     */
    private final Map<String, Integer> attemptsByChannelKey = new HashMap<>();
    private final Map<String, Long> attemptsUpdatedAtMs = new HashMap<>();

    /**
     * One concrete URL to try. It carries a MIME type hint for the player, null when detection is
     * left to the player, and the mode that markSuccess should record if it plays.
     */
    public static final class PlaybackPlan {
        @NonNull public final String url;
        public final @Nullable String mimeType;
        @NonNull public final Mode mode;

        public PlaybackPlan(@NonNull String url, @Nullable String mimeType, @NonNull Mode mode) {
            this.url = url;
            this.mimeType = mimeType;
            this.mode = mode;
        }
    }

    public LiveStreamAutoFormat(@NonNull Context context) {
        // The application context is used so the held preferences don't keep a shorter-lived
        // context alive.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public Mode getCachedServerMode(@Nullable String serverUrl) {
        // A null or blank server, a missing entry and a stored name that is not a Mode constant
        // (valueOf throws) all read as AUTO.
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            return Mode.AUTO;
        }
        String stored = prefs.getString(KEY_PREFIX + serverUrl.trim(), Mode.AUTO.name());
        try {
            return Mode.valueOf(stored);
        } catch (Exception ignored) {
            return Mode.AUTO;
        }
    }

    public void markServerMode(@Nullable String serverUrl, @Nullable Mode mode) {
        if (serverUrl == null || serverUrl.trim().isEmpty() || mode == null) {
            return;
        }
        // apply() writes to disk asynchronously, but the in-memory preferences see the value at
        // once, so a following getCachedServerMode reads it.
        prefs.edit().putString(KEY_PREFIX + serverUrl.trim(), mode.name()).apply();
    }

    /**
     * Startup plan uses only this server's cached mode plus fresh channel progress.
     * It must not treat another channel's fallback as a default for all channels
     * on the same server.
     */
    @NonNull
    public PlaybackPlan planForLiveChannel(
            @Nullable String serverUrl,
            @Nullable String username,
            @Nullable String password,
            @Nullable String streamId,
            @Nullable String fallbackOriginalUrl) {
        // Delegates with AUTO, so this overload always takes the cached-mode-plus-attempt path.
        return planForLiveChannel(
                serverUrl,
                username,
                password,
                streamId,
                fallbackOriginalUrl,
                LiveProtocolPreference.UserChoice.AUTO);
    }

    @NonNull
    public PlaybackPlan planForLiveChannel(
            @Nullable String serverUrl,
            @Nullable String username,
            @Nullable String password,
            @Nullable String streamId,
            @Nullable String fallbackOriginalUrl,
            @NonNull LiveProtocolPreference.UserChoice userProtocolChoice) {

        // Any forced choice bypasses both the cached server mode and the attempt counter.
        if (userProtocolChoice != LiveProtocolPreference.UserChoice.AUTO) {
            return planForcedUserProtocol(
                    serverUrl, username, password, streamId, fallbackOriginalUrl, userProtocolChoice);
        }

        return planForLiveChannelAuto(
                serverUrl, username, password, streamId, fallbackOriginalUrl);
    }

    @NonNull
    private PlaybackPlan planForLiveChannelAuto(
            @Nullable String serverUrl,
            @Nullable String username,
            @Nullable String password,
            @Nullable String streamId,
            @Nullable String fallbackOriginalUrl) {

        String server = safeTrim(serverUrl);
        String sid = safeTrim(streamId);
        // Without a server or stream id no XC URL can be built, so the caller's original URL, or
        // an empty string, is returned as is with AUTO.
        if (server.isEmpty() || sid.isEmpty()) {
            return new PlaybackPlan(
                    fallbackOriginalUrl == null ? "" : fallbackOriginalUrl,
                    null,
                    Mode.AUTO);
        }

        Mode serverDefault = getCachedServerMode(server);
        // Reading the attempt can also drop an expired entry as a side effect.
        int attempt = getAttempt(server, sid);
        List<PlaybackPlan> candidates = buildCandidates(
                server, username, password, sid, fallbackOriginalUrl);
        if (attempt < 0) attempt = 0;
        // The clamp keeps the index inside the candidate list, which buildCandidates always fills
        // with four plans.
        if (attempt >= candidates.size()) attempt = candidates.size() - 1;

        List<PlaybackPlan> ordered;
        // Example: with TS cached the order is .ts, .m3u8, the bare live path, then the original
        // or short path, so after one recorded failure (attempt 1) the .m3u8 URL is played. With
        // HLS or AUTO cached, .m3u8 comes first and .ts second.
        if (serverDefault == Mode.TS) {
            ordered = reorderTsFirst(candidates);
        } else if (serverDefault == Mode.HLS) {
            ordered = reorderHlsFirst(candidates);
        } else {
            // Unknown server mode: try HLS first.
            ordered = reorderHlsFirst(candidates);
        }

        return ordered.get(attempt >= ordered.size() ? ordered.size() - 1 : attempt);
    }

    @NonNull
    private PlaybackPlan planForcedUserProtocol(
            @Nullable String serverUrl,
            @Nullable String username,
            @Nullable String password,
            @Nullable String streamId,
            @Nullable String fallbackOriginalUrl,
            @NonNull LiveProtocolPreference.UserChoice userProtocolChoice) {

        String server = safeTrim(serverUrl);
        String sid = safeTrim(streamId);
        if (server.isEmpty() || sid.isEmpty()) {
            return new PlaybackPlan(
                    fallbackOriginalUrl == null ? "" : fallbackOriginalUrl,
                    null,
                    Mode.AUTO);
        }

        // Only FORCE_HLS maps to HLS; every other non-AUTO choice is treated as TS.
        Mode forcedMode = userProtocolChoice == LiveProtocolPreference.UserChoice.FORCE_HLS
                ? Mode.HLS
                : Mode.TS;

        List<PlaybackPlan> candidates = buildCandidates(
                server, username, password, sid, fallbackOriginalUrl);
        // The candidates always contain one HLS and one TS plan, so the first plan of the forced
        // mode is returned and the original URL is not tried.
        for (PlaybackPlan plan : candidates) {
            if (plan != null && plan.mode == forcedMode) {
                return plan;
            }
        }

        return candidates.isEmpty()
                ? new PlaybackPlan(fallbackOriginalUrl == null ? "" : fallbackOriginalUrl, null, Mode.AUTO)
                : candidates.get(0);
    }

    public boolean canFallback(
            @Nullable String serverUrl,
            @Nullable String streamId) {
        return canFallback(serverUrl, streamId, LiveProtocolPreference.UserChoice.AUTO);
    }

    public boolean canFallback(
            @Nullable String serverUrl,
            @Nullable String streamId,
            @NonNull LiveProtocolPreference.UserChoice userProtocolChoice) {
        // Forced protocols never fall back, so the player stays on the one URL
        // planForcedUserProtocol returns.
        if (userProtocolChoice != LiveProtocolPreference.UserChoice.AUTO) {
            return false;
        }
        String server = safeTrim(serverUrl);
        String sid = safeTrim(streamId);
        // True while fewer than three failures have been counted. Expired counts read as zero, so
        // a channel gets fresh retries five minutes after its latest failure.
        return !server.isEmpty() && !sid.isEmpty()
                && getAttempt(server, sid) < MAX_FALLBACKS_PER_CHANNEL;
    }

    public void markFailureAndAdvance(
            @Nullable String serverUrl,
            @Nullable String streamId) {
        String server = safeTrim(serverUrl);
        String sid = safeTrim(streamId);
        if (server.isEmpty() || sid.isEmpty()) {
            return;
        }
        String key = channelKey(server, sid);
        // The increment is capped, so failures past the limit keep the index on the last
        // candidate. Example: successive failures take the count from 0 to 1, 2, 3, then 3 again.
        int next = Math.min(MAX_FALLBACKS_PER_CHANNEL, getAttempt(server, sid) + 1);
        attemptsByChannelKey.put(key, next);
        // The timestamp is refreshed on every failure, so expiry counts from the latest failure,
        // not the first.
        attemptsUpdatedAtMs.put(key, System.currentTimeMillis());
    }

    /**
     * Records the stream format that actually played and clears its channel-local
     * fallback attempts.
     */
    public void markSuccess(
            @Nullable String serverUrl,
            @Nullable String streamId,
            @Nullable Mode resolvedMode) {
        String server = safeTrim(serverUrl);
        String sid = safeTrim(streamId);
        // AUTO results, from the bare live path or the original URL, are not stored, so they never
        // overwrite a known HLS or TS mode. The channel counter is still cleared below.
        if (!server.isEmpty() && resolvedMode != null && resolvedMode != Mode.AUTO) {
            markServerMode(server, resolvedMode);
        }
        if (!server.isEmpty() && !sid.isEmpty()) {
            String key = channelKey(server, sid);
            attemptsByChannelKey.remove(key);
            attemptsUpdatedAtMs.remove(key);
        }
    }

    private int getAttempt(@NonNull String serverUrl, @NonNull String streamId) {
        String channelKey = channelKey(serverUrl, streamId);
        Long updatedAt = attemptsUpdatedAtMs.get(channelKey);
        // Expired entries are removed lazily here, on read, rather than by a timer.
        if (updatedAt != null && System.currentTimeMillis() - updatedAt > ATTEMPT_TTL_MS) {
            attemptsUpdatedAtMs.remove(channelKey);
            attemptsByChannelKey.remove(channelKey);
            return 0;
        }
        Integer channelAttempt = attemptsByChannelKey.get(channelKey);
        return channelAttempt != null ? channelAttempt : 0;
    }

    private static String channelKey(@NonNull String serverUrl, @NonNull String streamId) {
        // The pipe separates server and stream id within the map key.
        return serverUrl + '|' + streamId;
    }

    @NonNull
    private static String safeTrim(@Nullable String s) {
        return s == null ? "" : s.trim();
    }

    @NonNull
    private static String stripTrailingSlash(@Nullable String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    @NonNull
    private static String encPath(@Nullable String value) {
        if (value == null) return "";
        // Passing null as the allowed set percent-encodes all but unreserved characters, so a
        // slash or other reserved character in a username or password stays within one path
        // segment.
        return Uri.encode(value, null);
    }

    /**
     * This is a stable partition: HLS plans first, then the rest in their original order. Null
     * entries are dropped.
     */
    @NonNull
    private static List<PlaybackPlan> reorderHlsFirst(@NonNull List<PlaybackPlan> plans) {
        List<PlaybackPlan> hls = new ArrayList<>();
        for (PlaybackPlan p : plans) {
            if (p != null && p.mode == Mode.HLS) {
                hls.add(p);
            }
        }
        List<PlaybackPlan> others = new ArrayList<>();
        for (PlaybackPlan p : plans) {
            if (p != null && p.mode != Mode.HLS) {
                others.add(p);
            }
        }
        List<PlaybackPlan> ordered = new ArrayList<>();
        ordered.addAll(hls);
        ordered.addAll(others);
        return ordered;
    }

    /**
     * Works like reorderHlsFirst, but moves TS plans to the front.
     */
    @NonNull
    private static List<PlaybackPlan> reorderTsFirst(@NonNull List<PlaybackPlan> plans) {
        List<PlaybackPlan> ts = new ArrayList<>();
        for (PlaybackPlan p : plans) {
            if (p != null && p.mode == Mode.TS) {
                ts.add(p);
            }
        }
        List<PlaybackPlan> others = new ArrayList<>();
        for (PlaybackPlan p : plans) {
            if (p != null && p.mode != Mode.TS) {
                others.add(p);
            }
        }
        List<PlaybackPlan> ordered = new ArrayList<>();
        ordered.addAll(ts);
        ordered.addAll(others);
        return ordered;
    }

    @NonNull
    private static List<PlaybackPlan> buildCandidates(
            @Nullable String serverUrl,
            @Nullable String username,
            @Nullable String password,
            @Nullable String streamId,
            @Nullable String fallbackOriginalUrl) {

        String server = stripTrailingSlash(serverUrl);
        String encUser = encPath(username);
        String encPass = encPath(password);

        String livePath = server + "/live/" + encUser + "/" + encPass + "/" + streamId;
        String shortPath = server + "/" + encUser + "/" + encPass + "/" + streamId;

        List<PlaybackPlan> plans = new ArrayList<>(5);
        plans.add(new PlaybackPlan(livePath + ".m3u8", "application/x-mpegURL", Mode.HLS));
        plans.add(new PlaybackPlan(livePath + ".ts", "video/mp2t", Mode.TS));
        plans.add(new PlaybackPlan(livePath, null, Mode.AUTO));
        // A non-blank original URL replaces the short path rather than adding a fifth plan, so the
        // list stays at four. The short path is the same credentials path without /live/.
        if (fallbackOriginalUrl != null && !fallbackOriginalUrl.trim().isEmpty()) {
            plans.add(new PlaybackPlan(fallbackOriginalUrl.trim(), null, Mode.AUTO));
        } else {
            plans.add(new PlaybackPlan(shortPath, null, Mode.AUTO));
        }
        return plans;
    }
}
