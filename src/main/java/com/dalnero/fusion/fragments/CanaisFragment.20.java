package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.ui.ParentalControlDialog;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private static String sQueuedExternalChannelId;
    private static String sQueuedExternalChannelName;

    // ExoPlayer
    private ExoPlayer player;

    // Estruturas de dados
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> recentesCanais = new ArrayList<>();

    private ContentItem currentPlaying;
    // Estados
    private boolean dataLoaded = false;
    private volatile boolean liveRoomBaselineKnown = false;
    private volatile boolean liveRoomBaselineAvailable = false;
    private boolean navegandoParaTelaCheia = false;

    private String categoriaSelecionada;
    private View lastFocusedView;
    private ExecutorService backgroundExecutor;
    private boolean externalChannelFocusPending = false;
    private ContentItem pendingExternalChannelFocus = null;

    private double bandwidthAvgKbps = -1;

    private enum PlaybackFailureType {
        NETWORK_TRANSIENT,
        SOURCE_TIMEOUT,
        SOURCE_EMPTY,
        AUTH_FORBIDDEN_HARD,
        URL_INVALID,
        UNKNOWN
    }

    private static final class EpgFilterResult {
        final List<XtreamCodesService.EpgEntry> entries;
        final int rawCount;
        final int filteredCount;
        final boolean hasCurrent;
        final boolean hasNext;
        final String reason;

        EpgFilterResult(List<XtreamCodesService.EpgEntry> entries,
                        int rawCount,
                        int filteredCount,
                        boolean hasCurrent,
                        boolean hasNext,
                        String reason) {
            this.entries = entries;
            this.rawCount = rawCount;
            this.filteredCount = filteredCount;
            this.hasCurrent = hasCurrent;
            this.hasNext = hasNext;
            this.reason = reason;
        }
    }

    private enum LiveRecoveryState {
        PLAYING_STABLE,
        BUFFERING_SHORT,
        BUFFERING_LONG,
        RECOVERING_RETRY,
        RECOVERING_DOWNGRADE,
        COOLDOWN
    }

    @Override
    public void onStop() {
        super.onStop();
        stopReadyStallWatchdog();
        try {
            manualQuality().cancel("onStop");
        } catch (Exception ignored) {}
        // Ao ir para a tela cheia o player continua tocando
        if (player != null && !navegandoParaTelaCheia) {
            try {
                player.setPlayWhenReady(false);
                player.pause();
                // stop() is only called when the player is still playing or READY after pause,
                // which releases the live stream instead of holding the connection.
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            CatalogSyncManager.setActiveDomain("LIVE", getContext());
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            // The sync runs on a single-thread executor so repeated resumes queue instead of
            // running at the same time; the executor is rebuilt if it was shut down.
            backgroundExecutor.execute(() -> enqueueLiveSync("Canais_onResume"));
        } else {
            CatalogSyncManager.setActiveDomain("LIVE");
        }
        // Reset here because onStop checks this flag to keep the player running while in full
        // screen; once back, a later stop must pause it again.
        navegandoParaTelaCheia = false;
        if (isAdded() && getUserVisibleHint() && getView() != null && getView().getVisibility() == View.VISIBLE) {
            setMainMenuVisible(false);
        }
        if (dataLoaded && !todosCanais.isEmpty()) {
            updateRecentChannelsFromCurrentCatalog(todosCanais);
            // The recent list is registered under both the getter key and the literal "Recentes";
            // both are the same string today, so changing one without the other splits the map.
            canaisPorCategoria.put(getRecentChannelsSelectedCategory(), recentesCanais);
            canaisPorCategoria.put("Recentes", recentesCanais);
            if (isRecentChannelsCategory(categoriaSelecionada)) {
                mostrarRecentesCanais();
            }
        }
        // A queued external channel takes priority over restoring the last focus; the flag alone
        // without an item does nothing, so focus is not moved.
        if (hasExternalChannelFocusPending()) {
            if (pendingExternalChannelFocus != null) {
                scheduleFocusOnChannel(pendingExternalChannelFocus);
            }
        } else if (lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
            lastFocusedView.requestFocus();
        } else if (!restoreFocusFromCache()) {
            focusDefaultMenu();
        }
    }

    // Remove acentos, pontuação e sufixos comuns (hd, tv, canal...) para comparar nomes de canais
    private String normalizeChannelName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String s = name.trim().replace("\u00e1", "a").replace("\u00e0", "a").replace("\u00e3", "a")
                .replace("\u00e2", "a").replace("\u00e9", "e").replace("\u00e8", "e").replace("\u00ea", "e")
                .replace("\u00ed", "i").replace("\u00ec", "i").replace("\u00ee", "i").replace("\u00f3", "o")
                .replace("\u00f2", "o").replace("\u00f5", "o").replace("\u00f4", "o").replace("\u00fa", "u")
                .replace("\u00f9", "u").replace("\u00fb", "u").replace("\u00e7", "c").replace("\u00c1", "A")
                .replace("\u00c0", "A").replace("\u00c3", "A").replace("\u00c2", "A").replace("\u00c9", "E")
                .replace("\u00c8", "E").replace("\u00ca", "E").replace("\u00cd", "I").replace("\u00cc", "I")
                .replace("\u00ce", "I").replace("\u00d3", "O").replace("\u00d2", "O").replace("\u00d5", "O")
                .replace("\u00d4", "O").replace("\u00da", "U").replace("\u00d9", "U").replace("\u00db", "U")
                .replace("\u00c7", "C").replaceAll("[^a-zA-Z0-9\\s]", "")
                .replaceAll("(?i)\\b(hd|full hd|4k|uhd|premium|plus|brasil|brazil|tv|canal|channel|fhd|sd|fhd|hdtv)\\b",
                        "");
        // Whole-name "plus" or "max" is kept so the name does not collapse to empty; otherwise any
        // leftover standalone "plus" word is stripped. The keyword pass just above already removes
        // "plus" with word boundaries, so this mostly affects names where it survived.
        if (!s.equals("plus") && !s.equals("max")) {
            s = s.replaceAll("\\bplus\\b", "");
        }
        // The result is lowercase with single spaces and no leading or trailing blanks; null or
        // blank input returns "" so callers can test isEmpty() instead of null.
        return s.replaceAll("\\s+", " ").trim().toLowerCase();
    }

    private int calculateMatchScore(String normalized1, String normalized2, String original1, String original2) {
        if (normalized1.isEmpty() || normalized2.isEmpty()) {
            return 0;
        }
        // Nomes curtos de uma palavra só casam com uma palavra inteira ou um prefixo
        if (!normalized1.contains(" ") && normalized1.length() <= 4) {
            for (String word : normalized2.split("\\s+")) {
                if (word == null || word.isEmpty()) {
                    continue;
                }
                if (word.equals(normalized1)) {
                    return 100;
                }
                if (word.length() >= 3 && word.startsWith(normalized1)) {
                    return 88;
                }
            }
            return 0;
        }
        if (normalized1.equals(normalized2)) {
            return 100;
        }
        if (original1 != null && original2 != null && original1.trim().equalsIgnoreCase(original2.trim())) {
            return 100;
        }
        // Containment scores at least 85, or higher when lengths are close: "globo" inside "globo
        // news" gives 5*100/10 = 50, so 85 is returned; "record" inside "records" gives 6*100/7 =
        // 85.
        if (normalized1.contains(normalized2) || normalized2.contains(normalized1)) {
            return Math.max(85,
                    Math.min(normalized1.length(), normalized2.length()) * 100
                            / Math.max(normalized1.length(), normalized2.length()));
        }
        String[] words1 = normalized1.split("\\s+");
        String[] words2 = normalized2.split("\\s+");
        int maxWords = Math.max(words1.length, words2.length);
        // An exact word match counts 1.0 and a substring match between words of 3+ chars counts
        // 0.7; each word of normalized1 counts at most once, and words shorter than 2 chars are
        // skipped.
        double matched = 0.0;
        for (String w1 : words1) {
            if (w1.length() < 2) {
                continue;
            }
            for (String w2 : words2) {
                if (w2.length() < 2) {
                    continue;
                }
                if (w1.equals(w2)) {
                    matched += 1.0;
                    break;
                }
                if (w1.length() >= 3 && w2.length() >= 3 && (w1.contains(w2) || w2.contains(w1))) {
                    matched += 0.7;
                    break;
                }
            }
        }
        if (maxWords > 0) {
            int score = (int) (100.0 * matched / maxWords);
            // When every word on both sides matched (only possible with exact matches when the
            // counts are equal), the score is fixed at 95, just below an exact full-name match.
            if (matched >= words1.length && matched >= words2.length) {
                return 95;
            }
            // Word scores below 60 fall through to character similarity, e.g. 1 match of 2 words
            // gives 50, so the char score is used instead.
            if (score >= 60) {
                return score;
            }
        }
        // Character similarity is loose: it counts how many chars of s1 occur anywhere in s2,
        // including repeats, so it can be high for unrelated names with the same letters.
        return Math.max(0, calculateCharSimilarity(normalized1, normalized2));
    }

    // Percentual de caracteres de s1 que aparecem em s2
    private int calculateCharSimilarity(String s1, String s2) {
        if (s1.isEmpty() || s2.isEmpty()) {
            return 0;
        }
        int max = Math.max(s1.length(), s2.length());
        int common = 0;
        for (char c : s1.toCharArray()) {
            if (s2.indexOf(c) >= 0) {
                common++;
            }
        }
        // Divides by the longer length, so "abc" vs "abcdef" gives 3*100/6 = 50; the result stays
        // between 0 and 100.
        return common * 100 / max;
    }

    private void verificarSenhaParental(Runnable onVerified) {
        if (getContext() == null) {
            return;
        }
        new ParentalControlDialog(getContext(), verified -> {
            if (verified && onVerified != null) {
                onVerified.run();
            }
        }).show();
    }

    private boolean isSw320Device() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // Smallest width in dp uses the shorter side, so the check does not depend on orientation;
        // only 320 to 359 dp counts.
        int smallestWidthDp = Math.min((int) (metrics.widthPixels / density), (int) (metrics.heightPixels / density));
        return smallestWidthDp >= 320 && smallestWidthDp < 360;
    }

    /**
     * Also clears the static queued id and name, so a channel request from outside the fragment is
     * consumed only once even across fragment instances.
     */
    private void clearExternalChannelFocusPending() {
        externalChannelFocusPending = false;
        pendingExternalChannelFocus = null;
        sQueuedExternalChannelId = null;
        sQueuedExternalChannelName = null;
    }

    private void executeAutoRecoveryRetryAttempt(int attemptNumber, ContentItem channelAtStart,
            long bufferingStartElapsed) {}

    private String getAllChannelsSelectedCategory() {
        return "Todos Canais";
    }

    /**
     * Quality steps down 4 -> 3 -> 2 -> 1; any other value, including 1, returns 0.
     */
    private int getNextLowerQuality(int currentQuality) {
        if (currentQuality == 4) {
            return 3;
        }
        if (currentQuality == 3) {
            return 2;
        }
        if (currentQuality == 2) {
            return 1;
        }
        return 0;
    }

    private String getRecentChannelsSelectedCategory() {
        return "Recentes";
    }

    private void logChannelsLayerState(String reason) {}

    private static void logDebug(String tag, String message) {}

    private void logDelayKept(String key, long delayMs, String reason) {}

    private void logEpgFetchResult(ContentItem channel, String status, int rawCount, int filteredCount,
            boolean hasCurrent, boolean hasNext, String reason) {}

    private void logEpgFilterSummary(ContentItem channel, EpgFilterResult result) {}

    private void logEpgUiDestroyedSkip(ContentItem channel, long requestId, String stage) {}

    private static void logInfo(String tag, String message) {}

    private void markExternalChannelFocusPending() {
        externalChannelFocusPending = true;
    }

    private void onBufferingEventDetected() {}

    private void scheduleAutoQualityUpgradeCheck() {}

    private void setupFavoritos() {}

    private boolean shouldExposeLiveSnapshot(Context appCtx, int knownCategories, int populatedCategories,
            int totalChannels, String source) {
        return knownCategories > 0 || totalChannels > 0 || populatedCategories > 0;
    }

    private void startAutoQualityCheck() {}

    private void startBufferingTimeout() {}

    private void switchToHigherQuality(String reason) {}

    private void switchToLowerQuality(String reason) {}

    // Média móvel exponencial da banda (20% da nova amostra)
    private void updateBandwidthAverage(long kbps) {
        if (kbps <= 0L) {
            return;
        }
        if (bandwidthAvgKbps < 0.0) {
            bandwidthAvgKbps = kbps;
        } else {
            bandwidthAvgKbps = kbps * 0.2 + bandwidthAvgKbps * 0.8;
        }
    }

    /**
     * Known is set after available so a reader that sees known=true on another thread also sees
     * the new value, since both are volatile.
     */
    private void updateLiveRoomBaselineCache(boolean available) {
        liveRoomBaselineAvailable = available;
        liveRoomBaselineKnown = true;
    }

    private String visibilityToString(int visibility) {
        if (visibility == View.VISIBLE) {
            return "visible";
        }
        if (visibility == View.INVISIBLE) {
            return "invisible";
        }
        return "gone";
    }

    private final class LiveRecoveryController {
        private static final String TAG = "LiveRecovery";

        private static final long BUFFERING_SHORT_MS = 3000L;
        private static final long BUFFERING_LONG_MS = 9500L;
        private static final long STABLE_RESET_MS = 30000L;
        private static final long STARTUP_GRACE_MS = 7000L;

        private static final long DEFAULT_COOLDOWN_MS = 11000L;

        private static final int MAX_RETRIES_PER_QUALITY = 1;
        private static final int MAX_DOWNGRADES_PER_WINDOW = 2;
        private static final int RECOVERY_MAX_ACTIONS_PER_WINDOW = 8;
        private static final long MAX_DOWNGRADE_WINDOW_MS = 30000L;
        private static final long RECOVERY_WINDOW_MS = 120000L;
        private static final int RETRY_ESCALATION_THRESHOLD = 2;
        private static final long RETRY_ESCALATION_WINDOW_MS = 90000L;
        private static final long MANUAL_QUALITY_GUARD_MS = 8000L;

        private static final long BW_FHD_DOWNGRADE_KBPS = 2000L;
        private static final long BW_UHD_DOWNGRADE_KBPS = 3500L;
        private static final long BW_HD_DOWNGRADE_KBPS = 1200L;
        private static final long BW_SD_FLOOR_KBPS = 700L;

        private static final long FREEZE_CHECK_INTERVAL_MS = 1000L;
        private static final long FREEZE_TIMEOUT_MS = 7000L;
        private static final long FREEZE_POSITION_PROGRESS_MS = 250L;

        /**
         * Backoff grows for each SD retry and is indexed by sdBackoffIndex, which resets on
         * channel change, manual switch and fatal failure.
         */
        private final long[] SD_BACKOFF_MS = {8000L, 12000L, 18000L, 30000L};
        private final AtomicBoolean actionInProgress = new AtomicBoolean(false);

        private LiveRecoveryState state = LiveRecoveryState.PLAYING_STABLE;

        private long cooldownUntilMs = 0L;
        private long inFlightUntilMs = 0L;

        private int bufferingEpisodeId = 0;
        private boolean actionTakenThisEpisode = false;
        private long bufferingStartMs = 0L;
        private long bufferingStartPositionMs = 0L;
        private long startupGraceUntilMs = 0L;
        private long manualQualityGuardUntilMs = 0L;
        private long stableSinceMs = 0L;
        private long lastBandwidthSampleElapsedMs = 0L;
        private long lastBandwidthSampleKbps = 0L;
        private long lastFrameRenderedMs = 0L;
        private long lastObservedPlaybackPositionMs = -1L;

        private int retryCount = 0;
        private int downgradeCount = 0;
        private long recoveryWindowStartMs = 0L;
        private int recoveryActionsInWindow = 0;
        private int sdBackoffIndex = 0;
        private int consecutive5xx = 0;

        private final ArrayDeque<Long> recentDowngradeEventsMs = new ArrayDeque<>();
        private final Map<Integer, Integer> retriesByQuality = new HashMap<>();
        private final ArrayDeque<Long> recentStallRetryEventsMs = new ArrayDeque<>();

        private Runnable bufferingLongRunnable;
        private Runnable inFlightTimeoutRunnable;
        private Runnable freezeCheckRunnable;

        /** Mudou o canal / fonte (zap) */
        void onChannelChanged(ContentItem newChannel, String reason) {
            long t = SystemClock.elapsedRealtime();
            cancelAll("channel_changed:" + reason);
            // Only a change whose reason starts with "manual_quality" gets the 8 s guard; any
            // other zap clears it.
            if (reason.startsWith("manual_quality")) {
                manualQualityGuardUntilMs = t + MANUAL_QUALITY_GUARD_MS;
            } else {
                manualQualityGuardUntilMs = 0L;
            }
            bufferingEpisodeId++;
            actionTakenThisEpisode = false;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            stableSinceMs = 0L;
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            consecutive5xx = 0;
            cooldownUntilMs = 0L;
            inFlightUntilMs = 0L;
            startupGraceUntilMs = t + STARTUP_GRACE_MS;
            lastBandwidthSampleElapsedMs = 0L;
            lastBandwidthSampleKbps = 0L;
            lastFrameRenderedMs = t;
            lastObservedPlaybackPositionMs = -1L;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            recentStallRetryEventsMs.clear();
            actionInProgress.set(false);
            state = LiveRecoveryState.PLAYING_STABLE;
            startFreezeCheck();
        }

        /**
         * Unlike a channel change, this keeps cooldown, in-flight and the 5xx counter, and only
         * extends the startup grace (never shortens it) to at least 5 s from now.
         */
        void onManualSwitchReset() {
            long t = SystemClock.elapsedRealtime();
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            actionTakenThisEpisode = false;
            cancelBufferingLongCheck();
            manualQualityGuardUntilMs = t + MANUAL_QUALITY_GUARD_MS;
            startupGraceUntilMs = Math.max(startupGraceUntilMs, t + 5000L);
        }

        private long externalManualStabilizationUntilMs = 0L;

        /**
         * Takes the later of the two times, so overlapping requests never shorten a running
         * stabilization window.
         */
        void setExternalManualStabilizationUntil(long untilMs) {
            externalManualStabilizationUntilMs = Math.max(externalManualStabilizationUntilMs, untilMs);
        }

        /**
         * Clears all timing guards, including the startup grace and stabilization, but leaves
         * state and actionInProgress as they are.
         */
        void onFatalFailure(String reason) {
            cancelAll("fatal:" + reason);
            bufferingEpisodeId++;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            stableSinceMs = 0L;
            retryCount = 0;
            downgradeCount = 0;
            sdBackoffIndex = 0;
            consecutive5xx = 0;
            cooldownUntilMs = 0L;
            inFlightUntilMs = 0L;
            startupGraceUntilMs = 0L;
            manualQualityGuardUntilMs = 0L;
            externalManualStabilizationUntilMs = 0L;
            lastBandwidthSampleElapsedMs = 0L;
            lastBandwidthSampleKbps = 0L;
            lastObservedPlaybackPositionMs = -1L;
            retriesByQuality.clear();
            recentDowngradeEventsMs.clear();
            recentStallRetryEventsMs.clear();
        }

        void onBandwidthSample(long kbps) {
            lastBandwidthSampleElapsedMs = SystemClock.elapsedRealtime();
            lastBandwidthSampleKbps = kbps;
        }

        void onPlaybackStateChanged(int ps) {
            if (player == null) return;
            long t = SystemClock.elapsedRealtime();

            // Durante a estabilização de qualidade manual, ignorar o pipeline de recuperação
            if (t < externalManualStabilizationUntilMs) {
                if (ps == Player.STATE_READY) {
                    onReady(t);
                } else if (ps != Player.STATE_BUFFERING) {
                    cancelBufferingLongCheck();
                }
                return;
            }

            // Em cooldown ou com ação em andamento: não reagir
            if (t < cooldownUntilMs || t < inFlightUntilMs) {
                // Ainda permite que READY cancele o buffering longo
                if (ps == Player.STATE_READY) onReady(t);
                return;
            }

            switch (ps) {
                case Player.STATE_BUFFERING: onBuffering(t); break;
                case Player.STATE_READY:     onReady(t);     break;
                case Player.STATE_ENDED:     onEnded(t);     break;
                case Player.STATE_IDLE:
                    cancelBufferingLongCheck();
                    state = LiveRecoveryState.PLAYING_STABLE;
                    break;
            }

            // The freeze check runs only while READY or BUFFERING; IDLE and ENDED do not restart
            // it.
            if (ps == Player.STATE_READY || ps == Player.STATE_BUFFERING) {
                startFreezeCheck();
            }
        }

        /**
         * Returns true only when a recovery decision was taken; false means the error was ignored
         * or not handled here. The checks run in order: codec, HTTP status, timeout.
         */
        boolean onPlayerError(PlaybackException error) {
            long t = SystemClock.elapsedRealtime();
            if (t < externalManualStabilizationUntilMs) {
                logIgnore("onPlayerError", "manual_stabilization_window", t, error);
                return false;
            }
            if (t < cooldownUntilMs || t < inFlightUntilMs) {
                logIgnore("onPlayerError", "cooldown_or_inflight", t, error);
                return false;
            }
            String title = currentPlaying != null ? currentPlaying.getTitle() : null;
            // For a codec error, SD (quality 1) cannot be lowered further, so it only retries with
            // SD backoff; higher qualities step down.
            if (isCodecError(error) || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                int quality = detectQualityFromTitle(title);
                if (quality == 1) {
                    return decideRetryOnly("codec_sd", t, nextSdCooldownMs());
                }
                return decideDowngrade("codec_or_decoder", downgradeTarget(quality), t);
            }
            int httpCode = extractHttpCode(error);
            if (httpCode != -1) {
                return handleHttpError(httpCode, t);
            }
            if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
                if (detectQualityFromTitle(title) == 1) {
                    return decideRetryOnly("timeout_sd", t, nextSdCooldownMs());
                }
                return decideRetryOnly("timeout", t, DEFAULT_COOLDOWN_MS);
            }
            return false;
        }

        boolean onReadyStallDowngradeRequested(String reason, long now) {
            if (currentPlaying == null) {
                return false;
            }
            if (now < cooldownUntilMs || now < inFlightUntilMs) {
                logIgnore("ready_stall", "cooldown_or_inflight", now, null);
                return false;
            }
            // Starts a new episode so any buffering timer from before the stall does not act on
            // top of this decision.
            bufferingEpisodeId++;
            actionTakenThisEpisode = false;
            bufferingStartMs = 0L;
            bufferingStartPositionMs = 0L;
            int quality = detectQualityFromTitle(currentPlaying != null ? currentPlaying.getTitle() : null);
            if (quality == 1) {
                return decideRetryOnly("ready_stall_" + reason + "_sd", now, nextSdCooldownMs());
            }
            return decideDowngrade("ready_stall_" + reason, downgradeTarget(quality), now);
        }
    }
}
