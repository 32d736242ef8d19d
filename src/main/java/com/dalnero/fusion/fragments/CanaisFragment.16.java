package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.LiveChannelSearchHelper;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CanaisFragment extends Fragment implements FocusableFragment{

    private RecyclerView recyclerViewCanais;
    private ExoPlayer player;
    private PlayerView playerView;

    private View lastFocusedView;

    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private ChannelAdapter adapterCanais;
    private GridLayoutManager channelLayoutManager;
    private View errorContainer;
    private TextView tvErrorMessage;
    private ImageView ivErrorImage;
    private View liveIndicator;

    private ContentItem currentPlaying;

    private ExecutorService backgroundExecutor;
    private String pendingChannelOpenPath;
    private long livePlaybackSessionId = 0L;


    private int playbackRetryCount = 0;
    private int bufferingCycleCount = 0;
    private int liveFallbackStage = 0;
    private long lastDroppedFramesWindowMs = 0L;

    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable bufferingTimeoutRunnable;
    private Runnable bufferingRetry3sRunnable;
    private Runnable bufferingRetry6sRunnable;
    private Runnable bufferingRetry12sRunnable;
    private long bufferingStartTime = 0L;

    private volatile boolean isStartingPlayback = false;
    private volatile boolean waitingPlaybackStart = false;

    private boolean didRetrySameChannelThisBufferingCycle = false;
    private boolean internalRetryInProgress = false;

    private LiveRecoveryController liveRecovery;

    private long lastReadyTime = 0L;

    private void filterAndOpenChannel(String channelName, String openPath) {
        if (channelName == null || channelName.trim().isEmpty()) {
            return;
        }

        List<ContentItem> channelsToSearch = todosCanais;
        if (channelsToSearch != null && !channelsToSearch.isEmpty()) {
            // The executor is recreated lazily because it may have been shut down when the view
            // was torn down; reusing a shut-down executor would throw on execute.
            if(backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            Context appContext = requireContext().getApplicationContext();
            String query = channelName.trim();
            List<ContentItem> channelsSnapshot = new ArrayList<>(channelsToSearch);
            backgroundExecutor.execute(() -> {
                LiveChannelSearchHelper.MatchResult result = LiveChannelSearchHelper.findBestMatch(
                        appContext,
                        query,
                        channelsSnapshot
                );

                if(isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if(result != null && result.channel != null) {
                            openMatchedChannel(result.channel, openPath);
                        }
                    });
                }
            });
        } else {
            // With no channels loaded yet, the request is handed to the external filter path with
            // attempt 0 instead of searching an empty list.
            View view = getView();
            if (view != null) {
                attemptExternalChannelFilterRequest(channelName, openPath, view, 0);
            }
        }
    }

    /**
     * Tries to scroll to the channel, focus its row and then open it, retrying every 96 ms up to
     * attempt 4 (five tries, about 0.4 s) while the row is not laid out; after that it opens the
     * channel without focus so the request is never dropped.
     */
    private void dispatchIndirectChannelSelection(final ContentItem canalFinal, final String openPath, final int attempt) {
        // Without a list or layout manager there is nothing to focus, so playback starts directly.
        if (recyclerViewCanais == null || channelLayoutManager == null) {
            markPendingChannelOpenPath(openPath);
            handleChannelSelection(canalFinal);
            return;
        }

        if (attempt == 0) {
            logInfo("CanaisFragment",
                    "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                            + " strategy=post_frame_instead_of_fixed_500_300_400");
        }

        final int targetPosition = ensureDisplayedChannelPosition(canalFinal);
        if (targetPosition == RecyclerView.NO_POSITION) {
            if (attempt >= 4) {
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                return;
            }
            recyclerViewCanais.postDelayed(() ->
                    dispatchIndirectChannelSelection(canalFinal, openPath, attempt + 1), 96L);
            return;
        }

        channelLayoutManager.scrollToPosition(targetPosition);
        // The view holder only exists after the next layout pass, so the lookup is posted rather
        // than done right after scrollToPosition.
        recyclerViewCanais.post(() -> {
            RecyclerView.ViewHolder vh = recyclerViewCanais.findViewHolderForAdapterPosition(targetPosition);
            if (vh != null && vh.itemView != null) {
                TouchFocusUtils.setupFocus(vh.itemView, vh.itemView.getContext());
                vh.itemView.requestFocus();
                lastFocusedView = vh.itemView;
                // The focused position is cached so the same row can regain focus when the
                // fragment returns.
                FragmentDataCache.setFocusedChannelPosition(targetPosition);
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                scheduleFocusOnChannel(canalFinal);
                return;
            }

            if (attempt >= 4) {
                markPendingChannelOpenPath(openPath);
                handleChannelSelection(canalFinal);
                return;
            }

            recyclerViewCanais.postDelayed(() ->
                    dispatchIndirectChannelSelection(canalFinal, openPath, attempt + 1), 96L);
        });
    }

    /**
     * Returns the adapter position of the channel, appending it to the displayed list when a
     * filter hid it, so a matched channel can always be scrolled to.
     */
    private int ensureDisplayedChannelPosition(ContentItem canalFinal) {
        int position = findChannelPositionByIdentity(displayedChannels, canalFinal);
        if (position != RecyclerView.NO_POSITION) {
            return position;
        }

        if (!displayedChannels.contains(canalFinal)) {
            displayedChannels.add(canalFinal);
            if (adapterCanais != null) {
                // The adapter gets its own copy so later edits to displayedChannels do not change
                // its data behind its back.
                adapterCanais.updateList(new ArrayList<>(displayedChannels));
            }
        }
        return findChannelPositionByIdentity(displayedChannels, canalFinal);
    }

    /**
     * A null or blank path is stored as "direct", so a consumer never sees an empty path.
     */
    private void markPendingChannelOpenPath(String openPath) {
        pendingChannelOpenPath = openPath == null || openPath.trim().isEmpty() ? "direct" : openPath.trim();
    }

    /**
     * Reads the path once and clears it, so a later selection without a path is not tagged with an
     * old one; defaults to "direct" when nothing was marked.
     */
    private String consumePendingChannelOpenPath() {
        String value = pendingChannelOpenPath;
        pendingChannelOpenPath = null;
        return value == null || value.trim().isEmpty() ? "direct" : value;
    }

    /**
     * Starts playback of a channel, reusing the player when the same channel is already playing;
     * on unexpected failure it retries every 2 s up to 5 times before showing an unavailable
     * message.
     */
    private void startPlayback(ContentItem canal) {
        if (canal == null) {
            return;
        }

        if (isProbablyLiveChannel(canal)) {
            // A live session id of 0 or less means no session is active, so one is begun before
            // resolving the live candidate.
            if (livePlaybackSessionId <= 0L) {
                beginLivePlaybackSession(canal);
            }

            // The live candidate may replace the requested channel, so every later step uses the
            // resolved item.
            canal = resolveLiveChannelCandidate(canal, "start_playback", true);
            if (canal == null || isLiveSessionBlocked(canal)) {
                return;
            }
        } else if (canal.getUrl() == null) {
            return;
        }

        // Switching channel resets retry, buffering and ready-time counters so the new channel
        // gets a full retry budget.
        if(currentPlaying != null && !isSameChannel(currentPlaying, canal)){
            playbackRetryCount = 0;
            bufferingCycleCount = 0;
            lastReadyTime = 0;
            cancelEndedRecovery();
            hideError();
        }

        if (currentPlaying != null && isSameChannel(currentPlaying, canal)
                && player != null) {
            try {
                // Same channel already ready and playing: restarting would only cause a visible
                // stall.
                if (player.getPlaybackState() == Player.STATE_READY
                        && player.isPlaying()) {
                    return;
                }
            } catch (IllegalStateException ignored) {
                // A player that throws on a state query is treated as released and dropped so a
                // fresh one is built below.
                player = null;
            }
        }

        // Set for the duration of this call and always cleared in finally, even on early returns.
        isStartingPlayback = true;

        try {
            if (currentPlaying == null || !isSameChannel(currentPlaying, canal)) {
                playbackRetryCount = 0;
            }

            if (errorContainer != null) {
                errorContainer.setVisibility(View.GONE);
            }

            String originalUrl = canal.getUrl();
            String playbackUrl = originalUrl;
            LiveStreamAutoFormat.PlaybackPlan livePlan = null;

            if (isLiveContentItem(canal)) {
                livePlan = resolveLivePlaybackPlan(canal);
                if (livePlan != null && livePlan.url != null && !livePlan.url.trim().isEmpty()) {
                    playbackUrl = livePlan.url.trim();
                }
                // Some live plans need a fresh player, so the old one is released before
                // initialization rather than reused.
                if (shouldRecreateLivePlayerForPlan(livePlan)) {
                    releasePlayer(true);
                }
            }

            logLivePlaybackIdentity(canal, originalUrl, playbackUrl, livePlan);
            initializePlayerIfNeeded(canal, false, livePlan);

            if (player == null) {
                Log.e("CanaisFragment", "❌ Player não pôde ser inicializado");
                return;
            }

            waitingPlaybackStart = true;
            showPlayerLoading(true);

            // Live offsets keep playback about 4.5 s behind the live edge, between 1.5 s and 8 s;
            // max speed 1.0 stops catch-up by speeding playback.
            MediaItem.Builder itemBuilder = new MediaItem.Builder()
                    .setUri(playbackUrl)
                    .setLiveConfiguration(
                            new MediaItem.LiveConfiguration.Builder()
                                    .setTargetOffsetMs(4500)
                                    .setMaxOffsetMs(8000)
                                    .setMinOffsetMs(1500)
                                    .setMaxPlaybackSpeed(1.0f)
                                    .build()
                    );
            if (livePlan != null
                    && livePlan.mimeType != null
                    && !livePlan.mimeType.trim().isEmpty()) {
                try {
                    // The mime type hint is optional; a failure to set it leaves format detection
                    // to the player.
                    itemBuilder.setMimeType(livePlan.mimeType);
                } catch (Exception ignored) {}
            }
            MediaItem mediaItem = itemBuilder.build();

            try {
                player.setMediaItem(mediaItem);
                player.prepare();
            } catch (IllegalStateException ex) {
                releasePlayer();
                initializePlayerIfNeeded(canal, false, livePlan);
                if (player == null) {
                    Log.e("CanaisFragment", "Não foi possível recriar player");
                    return;
                }
                try {
                    player.setMediaItem(mediaItem);
                    player.prepare();
                } catch (Exception e2) {
                    Log.e("CanaisFragment", "Erro ao preparar player recriado", e2);
                    return;
                }
            }

            currentPlaying = canal;
            updateQualityButtonsVisibility();
            updateQualityBadges();
            liveFallbackStage = 0;
            lastDroppedFramesWindowMs = 0L;
            // The player is published to PlayerManager only when sharing is allowed; otherwise any
            // previously shared player is cleared so no stale instance is handed out.
            if (shouldShareLivePlayer()) {
                PlayerManager.getInstance().setSharedPlayer(player, canal.getUrl());
            } else {
                PlayerManager.getInstance().clearSharedPlayer();
            }

            if (playerView != null) {
                playerView.setPlayer(player);
                playerView.setVisibility(View.VISIBLE);
            }

            if (adapterCanais != null) {
                adapterCanais.setCurrentPlayingChannel(canal);
            }

            logPlaybackStartedWithoutEpg(canal);

            if (liveIndicator != null) {
                liveIndicator.setVisibility(View.GONE);
            }
            updateChannelInfoBar(true, "playback_ready");

        } catch (Exception e) {
            Log.e("CanaisFragment", "❌ Erro ao iniciar reprodução", e);

            // playbackRetryCount counts scheduled retries; at 5 it resets to 0 so a later manual
            // start has a fresh budget.
            if (playbackRetryCount < 5) {
                playbackRetryCount++;
                if (getView() != null) {
                    ContentItem item = canal;
                    // Retries are posted on the view, so none is scheduled once the view is gone.
                    getView().postDelayed(() -> {
                        retryPlayback(item);
                    }, 2000);
                }
            } else {
                Log.e("CanaisFragment", "❌ Máximo de tentativas atingido");
                playbackRetryCount = 0;
                setKeepScreenOn(false);

                if (errorContainer != null && tvErrorMessage != null) {
                    tvErrorMessage.setText("Canal \"" + canal.getTitle() + "\" não está disponível");
                    errorContainer.setVisibility(View.VISIBLE);
                }
            }
        } finally {
            isStartingPlayback = false;
        }
    }

    private void showServerError() {
        showPlayerLoading(false);
        if (errorContainer != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.VISIBLE);
            }
            if (tvErrorMessage != null) {
                tvErrorMessage.setVisibility(View.GONE);
            }
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void showNetworkError() {
        showPlayerLoading(false);
        if (errorContainer != null && tvErrorMessage != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            tvErrorMessage.setText("Sem conexão com a internet");
            tvErrorMessage.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void showError(String message) {
        showPlayerLoading(false);
        if (errorContainer != null && tvErrorMessage != null) {
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            tvErrorMessage.setText(message != null ? message : "Erro ao reproduzir canal");
            tvErrorMessage.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        }
        requestFullscreenKeyFocus();
        setKeepScreenOn(false);
    }

    private void hideError() {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
            if (ivErrorImage != null) {
                ivErrorImage.setVisibility(View.GONE);
            }
            if (tvErrorMessage != null) {
                tvErrorMessage.setVisibility(View.GONE);
            }
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
        }
        requestFullscreenKeyFocus();
    }

    /**
     * Converts bits per second to kbps with integer division, e.g. 2,500,000 becomes 2500; zero or
     * negative estimates report 0.
     */
    private long formatBitrateKbps(long bitrateEstimate) {
        if (bitrateEstimate <= 0) {
            return 0;
        }
        return bitrateEstimate / 1000L;
    }

    /**
     * Detects decoder failures by cause type or by known substrings in the lowercased error and
     * cause messages.
     */
    private boolean isCodecError(PlaybackException error) {
        if (error == null) {
            return false;
        }

        Throwable cause = error.getCause();
        if (cause instanceof MediaCodecVideoDecoderException) {
            return true;
        }

        String message = (error.getMessage() != null ? error.getMessage() : "");
        String causeMessage = (cause != null && cause.getMessage() != null ? cause.getMessage() : "");
        String fullMessage = (message + " " + causeMessage).toLowerCase();
        
        boolean hasCodecError = fullMessage.contains("codec") ||
               fullMessage.contains("avc1") ||
               fullMessage.contains("exceeds_capabilities") ||
               fullMessage.contains("no_support") ||
               fullMessage.contains("nosupport") ||
               fullMessage.contains("storemetadatainbuffers") ||
               fullMessage.contains("dequeuebuffer") ||
               fullMessage.contains("omx.rk.video_decoder");

        return hasCodecError;
    }

    /**
     * Matches the discontinuity exception by simple class name and message text rather than by
     * type.
     */
    private boolean isAudioDiscontinuity(PlaybackException error) {
        if (error == null) {
            return false;
        }

        Throwable cause = error.getCause();
        if (cause != null) {
            String causeClassName = cause.getClass().getSimpleName();
            if (causeClassName.contains("UnexpectedDiscontinuityException")) {
                return true;
            }
        }

        String message = (error.getMessage() != null ? error.getMessage() : "");
        String causeMessage = (cause != null && cause.getMessage() != null ? cause.getMessage() : "");
        String fullMessage = (message + " " + causeMessage).toLowerCase();
        
        return fullMessage.contains("audio sink error") ||
               fullMessage.contains("unexpected audio track timestamp discontinuity") ||
               fullMessage.contains("unexpecteddiscontinuityexception");
    }

    private void retryPlayback(ContentItem canal) {
        retryPlayback(canal, false);
    }

    /**
     * Re-feeds the current or resolved channel to the existing player, keeping position and
     * play/pause state; watchdog retries set internalRetryInProgress so buffering handling can
     * tell them apart from user actions.
     */
    private void retryPlayback(ContentItem canal, boolean isBufferingWatchdogRetry) {
        if (canal == null || getContext() == null) return;

        if (isProbablyLiveChannel(canal)) {
            canal = resolveLiveChannelCandidate(canal, "retry_playback", false);
            if (canal == null || isLiveSessionBlocked(canal)) {
                return;
            }
        } else if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
            return;
        }

        if (isBufferingWatchdogRetry) {
            internalRetryInProgress = true;
        }

        // Defaults assume playing at position 0 with no seek, used when there is no player or its
        // state cannot be read.
        boolean wasPlaying = true;
        long lastPos = 0L;
        boolean canSeek = false;
        if (player != null) {
            try {
                wasPlaying = player.getPlayWhenReady();
            } catch (Exception ignored) {}
            try {
                lastPos = player.getCurrentPosition();
                canSeek = player.isCurrentMediaItemSeekable();
            } catch (Exception ignored) {}
        }

        String playbackUrl = canal.getUrl();
        LiveStreamAutoFormat.PlaybackPlan livePlan = null;
        if (isLiveContentItem(canal)) {
            livePlan = resolveLivePlaybackPlan(canal);
            if (livePlan != null && livePlan.url != null && !livePlan.url.trim().isEmpty()) {
                playbackUrl = livePlan.url.trim();
            }
        }

        // When the plan demands a new player, the retry turns into a full start, so the
        // internal-retry flag is cleared first.
        if (shouldRecreateLivePlayerForPlan(livePlan)) {
            internalRetryInProgress = false;
            releasePlayer(true);
            startPlayback(canal);
            return;
        }

        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setUri(playbackUrl)
                .setLiveConfiguration(
                        new MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(4500)
                                .setMaxOffsetMs(8000)
                                .setMinOffsetMs(1500)
                                .setMaxPlaybackSpeed(1.0f)
                                .build()
                );
        if (livePlan != null
                && livePlan.mimeType != null
                && !livePlan.mimeType.trim().isEmpty()) {
            try {
                itemBuilder.setMimeType(livePlan.mimeType);
            } catch (Exception ignored) {}
        }
        MediaItem mediaItem = itemBuilder.build();

        if (player != null) {
            try {
                player.setMediaItem(mediaItem);
                player.prepare();
            } catch (Exception e) {
                Log.e("CanaisFragment", "❌ Retry setMediaItem falhou, usando stop+prepare", e);
                // The flag is cleared during recovery and only set again once stop+prepare
                // succeeds.
                internalRetryInProgress = false;
                try {
                    player.stop();
                    player.setMediaItem(mediaItem);
                    player.prepare();
                    // Seeking back only applies to seekable items with a positive position; live
                    // streams usually restart at the live edge.
                    if (canSeek && lastPos > 0) {
                        try { player.seekTo(lastPos); } catch (Exception ignore) {}
                    }
                    try {
                        player.setPlayWhenReady(wasPlaying);
                        if (wasPlaying) {
                            player.play();
                        } else {
                            player.pause();
                        }
                    } catch (Exception ignore) {}
                    if (isBufferingWatchdogRetry) {
                        internalRetryInProgress = true;
                    }
                    return;
                } catch (Exception e2) {
                    Log.e("CanaisFragment", "❌ Erro no retry, recriando player", e2);
                    internalRetryInProgress = false;
                    releasePlayer();
                    startPlayback(canal);
                    return;
                }
            }

            if (canSeek && lastPos > 0) {
                try { player.seekTo(lastPos); } catch (Exception ignore) {}
            }
            try {
                player.setPlayWhenReady(wasPlaying);
                if (wasPlaying) {
                    player.play();
                } else {
                    player.pause();
                }
            } catch (Exception ignore) {}
        } else {
            internalRetryInProgress = false;
            startPlayback(canal);
        }
    }

    private LiveRecoveryController liveRecovery() {
        if (liveRecovery == null) {
            liveRecovery = new LiveRecoveryController();
        }
        return liveRecovery;
    }

    /**
     * Cancels every pending buffering stage (3 s, 6 s, 12 s and the final timeout) and resets the
     * per-cycle state so the next buffering cycle starts clean.
     */
    private void cancelBufferingTimeout() {
        if (bufferingRetry3sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry3sRunnable);
            bufferingRetry3sRunnable = null;
        }
        if (bufferingRetry6sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry6sRunnable);
            bufferingRetry6sRunnable = null;
        }
        if (bufferingRetry12sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry12sRunnable);
            bufferingRetry12sRunnable = null;
        }
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
        bufferingStartTime = 0L;
        didRetrySameChannelThisBufferingCycle = false;
        internalRetryInProgress = false;
    }

}
