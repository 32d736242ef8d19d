package com.dalnero.fusion.fragments;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CanaisFragment extends Fragment implements FocusableFragment {
    private ExoPlayer player;
    private ContentItem currentPlaying;

    private boolean isChannelFullscreen = false;

    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());

    private enum LiveRecoveryState {
        PLAYING_STABLE,
        BUFFERING_SHORT,
        BUFFERING_LONG,
        RECOVERING_RETRY,
        RECOVERING_DOWNGRADE,
        COOLDOWN
    }

    private final class LiveRecoveryController {
        private final long[] SD_BACKOFF_MS = new long[]{8000L, 12000L, 18000L, 30000L};

        private final AtomicBoolean actionInProgress = new AtomicBoolean(false);
        private LiveRecoveryState state = LiveRecoveryState.PLAYING_STABLE;

        private long cooldownUntilMs = 0L;
        private long inFlightUntilMs = 0L;
        private long startupGraceUntilMs = 0L;
        private long manualQualityGuardUntilMs = 0L;
        private long externalManualStabilizationUntilMs = 0L;
        private int bufferingEpisodeId = 0;

        private boolean actionTakenThisEpisode = false;
        private long bufferingStartMs = 0L;
        private long bufferingStartPositionMs = 0L;
        private long stableSinceMs = 0L;
        private long lastBandwidthSampleElapsedMs = 0L;
        private long lastBandwidthSampleKbps = 0L;

        private int retryCount = 0;
        private int downgradeCount = 0;
        private int sdBackoffIndex = 0;
        private int consecutive5xx = 0;
        private long lastFrameRenderedMs = 0L;
        private long lastObservedPlaybackPositionMs = -1L;
        private final ArrayDeque<Long> recentDowngradeEventsMs = new ArrayDeque<>();
        private final Map<Integer, Integer> retriesByQuality = new HashMap<>();

        private final ArrayDeque<Long> recentStallRetryEventsMs = new ArrayDeque<>();

        private Runnable bufferingLongRunnable;

        private Runnable freezeCheckRunnable;

        private Runnable inFlightTimeoutRunnable;

        private void onBuffering(long now) {
            // A buffering episode starts only when bufferingStartMs is zero; onReady resets it to
            // zero, so repeated buffering callbacks within one stall keep the original start time
            // and position.
            boolean newEpisode = bufferingStartMs == 0L;
            if (newEpisode) {
                bufferingStartMs = now;
                bufferingStartPositionMs = safeGetPositionMs();
                actionTakenThisEpisode = false;
                bufferingEpisodeId++;
            }
            // Seeds the frame clock on the first buffering event so the freeze check measures from
            // now rather than treating a zero timestamp as an infinitely old frame.
            if (lastFrameRenderedMs <= 0L) {
                lastFrameRenderedMs = now;
            }
            state = (now - bufferingStartMs <= 3000L)
                    ? LiveRecoveryState.BUFFERING_SHORT
                    : LiveRecoveryState.BUFFERING_LONG;

            // Rescheduling cancels any pending check, so the long-buffering decision always runs
            // 9500 ms after the most recent buffering callback, not the first one.
            scheduleBufferingLongCheck(bufferingEpisodeId);
        }

        private void onReady(long now) {
            cancelBufferingLongCheck();
            actionInProgress.set(false);
            inFlightUntilMs = 0L;
            state = LiveRecoveryState.PLAYING_STABLE;
            if (stableSinceMs == 0L) stableSinceMs = now;
            // Only 30 s of uninterrupted stable playback resets the SD backoff and the 5xx streak;
            // shorter ready periods keep the escalation.
            if (now - stableSinceMs >= 30000L) {
                sdBackoffIndex = 0;
                consecutive5xx = 0;
            }
            onFrameRendered(now);
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            actionTakenThisEpisode = false;
        }

        private void onEnded(long now) {
            // A retry already made in this episode blocks a second one when playback ends.
            if (actionTakenThisEpisode) {
                return;
            }
            int currentQuality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            if (currentQuality == 1) {
                decideRetryOnly("ended_sd", now, nextSdCooldownMs());
            } else {
                decideRetryOnly("ended", now, 11000L);
            }
        }

        // Checks a buffering episode once it has lasted long enough and picks a retry or a quality downgrade.
        private void scheduleBufferingLongCheck(final int episodeId) {
            cancelBufferingLongCheck();
            bufferingLongRunnable = () -> {
                if (player == null || currentPlaying == null) return;
                // A check posted for an earlier buffering episode does nothing once a new episode
                // has started, so a stale callback never acts on the current stall.
                if (episodeId != bufferingEpisodeId) return;
                if (player.getPlaybackState() != Player.STATE_BUFFERING) return;
                long t = SystemClock.elapsedRealtime();
                if (t < cooldownUntilMs || t < inFlightUntilMs) {
                    logIgnore("buffering_long", "cooldown_or_inflight", t, null);
                    return;
                }
                if (t < startupGraceUntilMs) {
                    logIgnore("buffering_long", "startup_grace", t, null);
                    return;
                }
                long bufferingMs = bufferingStartMs > 0L ? (t - bufferingStartMs) : 0L;
                // Guards against running early when the check was rescheduled by a later callback;
                // an episode must have lasted at least 9500 ms.
                if (bufferingMs < 9500L) {
                    return;
                }
                // Position moving at least 500 ms since the episode began means playback is still
                // advancing, so the stall is not treated as real.
                long advancedPosMs = Math.abs(safeGetPositionMs() - bufferingStartPositionMs);
                boolean positionProgress = advancedPosMs >= 500L;
                if (positionProgress) {
                    logIgnore("buffering_long", "position_progress", t, null);
                    return;
                }
                boolean bandwidthRecent = lastBandwidthSampleElapsedMs > bufferingStartMs && (t - lastBandwidthSampleElapsedMs) <= 4000L;

                boolean isRealStall = (bufferingMs >= 9500L) && (!positionProgress || !bandwidthRecent);
                if (!isRealStall) {
                    logIgnore("buffering_long", "not_stall_real", t, null);
                    return;
                }

                long bwKbps = getBandwidthKbpsForDecision();
                long bwLastKbps = lastBandwidthSampleKbps;

                int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
                int bp = safeGetBufferedPercent();

                // While the manual quality guard is active, a non-SD stream is only retried, never
                // downgraded, so a quality the user picked is kept.
                if (t < manualQualityGuardUntilMs && quality != 1) {
                    decideRetryOnly("manual_quality_guard_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                // Stall-driven retries older than 90 s are dropped first; two or more left in that
                // window escalate a non-SD stream straight to a downgrade instead of another
                // retry.
                trimRecentEvents(recentStallRetryEventsMs, t, 90000L);
                if (quality != 1 && recentStallRetryEventsMs.size() >= 2) {
                    int toQuality;
                    // Quality steps down one level: 4 to 3, 3 to 2, 2 to 1; any other non-SD value
                    // falls to 2.
                    if (quality == 4) toQuality = 3;
                    else if (quality == 3) toQuality = 2;
                    else if (quality == 2) toQuality = 1;
                    else toQuality = 2;
                    decideDowngrade("escalation_retries_ge2_bp=" + bp, toQuality, t);
                    return;
                }

                if (quality == 4) {
                    // A zero bandwidth estimate means no sample, so it never triggers a downgrade;
                    // only a known low value does. Thresholds are 3500, 2000 and 1200 kbps for
                    // qualities 4, 3 and 2.
                    if (bwKbps > 0L && bwKbps < 3500L) {
                        decideDowngrade("stall_low_bw_uhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 3, t);
                        return;
                    }
                    decideRetryOnly("stall_uhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 3) {
                    if (bwKbps > 0L && bwKbps < 2000L) {
                        decideDowngrade("stall_low_bw_fhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 2, t);
                        return;
                    }
                    decideRetryOnly("stall_fhd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 2) {
                    if (bwKbps > 0L && bwKbps < 1200L) {
                        decideDowngrade("stall_low_bw_hd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, 1, t);
                        return;
                    }
                    decideRetryOnly("stall_hd_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
                    return;
                }

                if (quality == 1) {
                    long cd = nextSdCooldownMs();
                    String reason = (bwKbps > 0L && bwKbps < 700L) ? "sd_low_bw" : "sd_stall";
                    decideRetryOnly(reason + "_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, cd);
                    return;
                }

                decideRetryOnly("stall_unknown_q_bp=" + bp + "_bwAvg=" + bwKbps + "_bwLast=" + bwLastKbps, t, 11000L);
            };
            bufferingTimeoutHandler.postDelayed(bufferingLongRunnable, 9500L);
        }

        private void cancelBufferingLongCheck() {
            if (bufferingLongRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(bufferingLongRunnable);
                bufferingLongRunnable = null;
            }
        }

        /**
         * Clears every pending callback and the per-episode flag, leaving cooldown and backoff
         * values untouched.
         */
        private void cancelAll(String reason) {
            cancelBufferingLongCheck();
            stopFreezeCheck();
            if (inFlightTimeoutRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(inFlightTimeoutRunnable);
                inFlightTimeoutRunnable = null;
            }
            actionInProgress.set(false);
            actionTakenThisEpisode = false;
            state = LiveRecoveryState.PLAYING_STABLE;
        }

        private boolean handleHttpError(int status, long now) {
            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            // Auth failures never retry the same URL; they either switch format or report that
            // nothing was done.
            if (status == 401 || status == 403) {
                if (tryLiveAutoFormatFallback("recovery_http_" + status)) {
                    MigrationFlags.log("LIVE_PROTOCOL_FALLBACK channelId=" + safeLiveChannelId(currentPlaying) + " http=" + status + " via=LiveRecovery");
                    return true;
                }
                return false;
            }
            if (status == 404 || status == 410) {
                if (tryLiveAutoFormatFallback("recovery_http_" + status)) return true;
                return decideImmediateDowngradeForHttp("http_" + status, quality, now);
            }
            // Any 5xx status lands here, so the first one in a row is retried with an 11 s
            // cooldown; from the second on, a format fallback is tried before a downgrade. The
            // counter resets only after 30 s of stable playback.
            if (status >= 500) {
                consecutive5xx++;
                if (consecutive5xx <= 1) {
                    return decideRetryOnly("http_" + status + "_first", now, 11000L);
                }
                if (tryLiveAutoFormatFallback("recovery_http_" + status + "_repeat")) {
                    return true;
                }
                return decideImmediateDowngradeForHttp("http_" + status + "_repeat", quality, now);
            }
            if (status == 502) {
                if (tryLiveAutoFormatFallback("recovery_http_502")) return true;
                return decideImmediateDowngradeForHttp("http_" + status, quality, now);
            }
            if (status == 429) {
                // A 429 switches format only after at least one earlier retry; otherwise it
                // retries with a longer 18 s cooldown.
                if (retryCount >= 1 && tryLiveAutoFormatFallback("recovery_http_429")) {
                    MigrationFlags.log("LIVE_PROTOCOL_FALLBACK channelId=" + safeLiveChannelId(currentPlaying) + " http=429 afterRetry=" + retryCount);
                    return true;
                }
                long cd = 18000L;
                return decideRetryOnly("http_429", now, cd);
            }

            return decideRetryOnly("http_" + status, now, 11000L);
        }

        private boolean decideImmediateDowngradeForHttp(String reason, int currentQuality, long now) {
            if (currentQuality == 1) {
                return decideRetryOnly(reason + "_sd", now, nextSdCooldownMs());
            }
            int toQuality = 2;
            if (currentQuality == 4) toQuality = 3;
            else if (currentQuality == 3) toQuality = 2;
            else if (currentQuality == 2) toQuality = 1;
            return decideDowngrade(reason, toQuality, now);
        }

        private boolean decideDowngrade(String reason, int toQuality, long now) {
            if (currentPlaying == null) return false;
            // Outside fullscreen a downgrade would change the selected channel under the user, so
            // it is turned into a plain retry.
            if (!isChannelFullscreen) {
                return decideRetryOnly("non_fullscreen_" + reason, now, 11000L);
            }
            if (!beginAction(LiveRecoveryState.RECOVERING_DOWNGRADE, now, reason)) return false;

            // Falls back to lower qualities when the requested variant does not exist.
            ContentItem variant = findChannelVariantForQuality(toQuality);
            // Falls back 3 to 2 to 1; if no lower variant exists at all, the current item is
            // retried with an 11 s cooldown instead.
            if (variant == null && toQuality == 3) {
                toQuality = 2;
                variant = findChannelVariantForQuality(toQuality);
            }
            if (variant == null && toQuality == 2) {
                toQuality = 1;
                variant = findChannelVariantForQuality(toQuality);
            }
            if (variant == null) {
                endActionWithCooldown(now, 11000L);
                retryPlayback(currentPlaying, true);
                return true;
            }

            int fromQuality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            downgradeCount++;
            long cooldown = 11000L;
            // Freeze-driven downgrades are counted in a 30 s window and clear per-quality freeze
            // retries, so the new quality gets its own retry; more recent downgrades give a longer
            // cooldown.
            if (reason.startsWith("freeze")) {
                trimRecentEvents(recentDowngradeEventsMs, now, 30000L);
                recentDowngradeEventsMs.addLast(now);
                retriesByQuality.clear();
                cooldown = getProgressiveFreezeCooldownMs(recentDowngradeEventsMs.size());
            }

            endActionWithCooldown(now, cooldown);
            MigrationFlags.log(
                    "LIVE_QUALITY_SWITCH channelId=" + safeLiveChannelId(currentPlaying)
                            + " from=" + qualityToString(fromQuality)
                            + " to=" + qualityToString(toQuality)
                            + " reason=network_transient detail=" + reason
            );
            focusChannelInMenuIfVisible(variant);
            handleChannelSelection(variant);
            return true;
        }

        private boolean decideRetryOnly(String reason, long now, long cooldownMs) {
            if (currentPlaying == null) return false;
            // At most one retry per buffering episode; onReady and cancelAll clear this flag.
            if (actionTakenThisEpisode) {
                logIgnore("retry", "already_taken_in_episode", now, null);
                return false;
            }
            if (!beginAction(LiveRecoveryState.RECOVERING_RETRY, now, reason)) return false;

            retryCount++;
            // Only stall-driven retries feed the escalation window checked in the long-buffering
            // path.
            if (isStallDrivenReason(reason)) {
                recentStallRetryEventsMs.addLast(now);
                trimRecentEvents(recentStallRetryEventsMs, now, 90000L);
            }
            MigrationFlags.log(
                    "LIVE_RECOVERY_RETRY channelId=" + safeLiveChannelId(currentPlaying)
                            + " retry=" + retryCount
                            + " reason=network_transient detail=" + reason
            );
            retryPlayback(currentPlaying, true);

            // The cooldown is set after retryPlayback has started, so it covers the reload itself.
            endActionWithCooldown(now, cooldownMs);
            return true;
        }

        /**
         * Each SD call returns the current step and advances it, capped at the last entry: 8 s, 12
         * s, 18 s, then 30 s on every later call until 30 s of stable playback resets the index.
         */
        private long nextSdCooldownMs() {
            long cd = SD_BACKOFF_MS[Math.min(sdBackoffIndex, SD_BACKOFF_MS.length - 1)];
            sdBackoffIndex = Math.min(sdBackoffIndex + 1, SD_BACKOFF_MS.length - 1);
            return cd;
        }

        // Polls every second for a frozen picture (no rendered frame or position change) while playing.
        private void startFreezeCheck() {
            // Only one freeze poller runs at a time; a second start is ignored until
            // stopFreezeCheck clears the reference.
            if (freezeCheckRunnable != null) return;
            freezeCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player == null || currentPlaying == null) {
                        stopFreezeCheck();
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();

                    int ps = player.getPlaybackState();
                    if (ps == Player.STATE_READY && player.getPlayWhenReady()) {
                        long pos = safeGetPositionMs();
                        // A position change of at least 250 ms between one-second polls counts as
                        // a rendered frame; the first poll only records a baseline.
                        if (lastObservedPlaybackPositionMs >= 0L && Math.abs(pos - lastObservedPlaybackPositionMs) >= 250L) {
                            onFrameRendered(now);
                        }
                        lastObservedPlaybackPositionMs = pos;
                    }

                    // Freeze detection is suppressed during any guard, grace, cooldown or
                    // in-flight window, and before any frame time is known.
                    if ((ps == Player.STATE_READY || ps == Player.STATE_BUFFERING)
                            && player.getPlayWhenReady()
                            && now >= externalManualStabilizationUntilMs
                            && now >= manualQualityGuardUntilMs
                            && now >= startupGraceUntilMs
                            && now >= cooldownUntilMs
                            && now >= inFlightUntilMs
                            && lastFrameRenderedMs > 0L) {
                        long deltaMs = now - lastFrameRenderedMs;
                        // Seven seconds without frame or position progress counts as a freeze.
                        if (deltaMs >= 7000L) {
                            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
                            Log.w("LiveRecovery", "FREEZE_DETECTED elapsed=" + deltaMs + "ms quality=" + qualityToString(quality));

                            trimRecentEvents(recentDowngradeEventsMs, now, 30000L);

                            // Right after a downgrade, each quality gets one quick retry with a 2
                            // s cooldown before another downgrade is considered.
                            if (!recentDowngradeEventsMs.isEmpty()) {
                                int freezeRetries = retriesByQuality.containsKey(quality) ? retriesByQuality.get(quality) : 0;
                                if (freezeRetries < 1) {
                                    retriesByQuality.put(quality, freezeRetries + 1);
                                    if (decideRetryOnly("freeze_after_downgrade", now, 2000L)) {
                                        // Resetting the frame clock after acting stops the same
                                        // freeze from firing again on the next poll.
                                        onFrameRendered(now);
                                        bufferingTimeoutHandler.postDelayed(this, 1000L);
                                        return;
                                    }
                                }
                            }

                            // Two downgrades within 30 s stop further automatic switching for 10 s
                            // to avoid a downgrade loop.
                            if (recentDowngradeEventsMs.size() >= 2) {
                                Log.w("LiveRecovery", "AUTO_PAUSE_LOOP_GUARD");
                                cooldownUntilMs = now + 10000L;
                                state = LiveRecoveryState.COOLDOWN;
                                onFrameRendered(now);
                                bufferingTimeoutHandler.postDelayed(this, 1000L);
                                return;
                            }

                            int target = getFreezeDowngradeTarget(quality);
                            // At SD there is nothing lower, so a freeze gets one retry with SD
                            // backoff and after that is only logged.
                            if (target == 1 && quality == 1) {
                                int sdRetries = retriesByQuality.containsKey(quality) ? retriesByQuality.get(quality) : 0;
                                if (sdRetries < 1) {
                                    retriesByQuality.put(quality, sdRetries + 1);
                                    decideRetryOnly("freeze_sd", now, nextSdCooldownMs());
                                } else {
                                     Log.w("LiveRecovery", "AUTO_PAUSE_LOOP_GUARD");
                                }
                                onFrameRendered(now);
                                bufferingTimeoutHandler.postDelayed(this, 1000L);
                                return;
                            }

                            decideDowngrade("freeze", target, now);
                            onFrameRendered(now);
                        }
                    }
                    bufferingTimeoutHandler.postDelayed(this, 1000L);
                }
            };
            bufferingTimeoutHandler.postDelayed(freezeCheckRunnable, 1000L);
        }

        private void stopFreezeCheck() {
            if (freezeCheckRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(freezeCheckRunnable);
                freezeCheckRunnable = null;
            }
        }
    }
}
