package com.dalnero.fusion.fragments;
import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.player.PlayerConfig;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.NetworkValidator;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.PlayerResetManager;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.HashMap;
import java.util.Map;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private PlayerView playerView;
    private android.view.View errorContainer;
    private android.widget.TextView tvErrorMessage;
    private android.widget.ImageView ivErrorImage;
    private ExoPlayer player;

    private Player.Listener playerListener;
    private ContentItem currentPlaying;
    private long lastBandwidthEstimate = -1L;
    private AnalyticsListener analyticsListener;
    private long lastDroppedFramesWindowMs = 0L;
    private LiveRecoveryController liveRecovery;

    // Controle de retry
    private int playbackRetryCount = 0;

    /**
     * This fragment only references the application-wide cache and does not own it.
     */
    private SimpleCache liveSimpleCache; // apenas referência ao cache compartilhado
    private boolean liveCacheAcquired = false; // indica se adquirimos a referência

    private LiveStreamAutoFormat.Mode livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;

    private int audioDiscontinuityCount = 0;
    private long lastAudioDiscontinuityMs = 0L;

    private int bufferingCycleCount = 0;
    private long lastReadyTime = 0L;
    private boolean hasPlayedAtLeastOnce = false;

    /**
     * Written from listener callbacks and read elsewhere, hence volatile; true while the spinner
     * should remain until playback starts.
     */
    private volatile boolean waitingPlaybackStart = false;
    private boolean internalRetryInProgress = false;

    /**
     * Categories used to decide whether a live failure is retried, sent to a format fallback, or
     * treated as final.
     */
    private enum PlaybackFailureType {
        NETWORK_TRANSIENT,
        SOURCE_TIMEOUT,
        SOURCE_EMPTY,
        AUTH_FORBIDDEN_HARD,
        URL_INVALID,
        UNKNOWN
    }

    /**
     * Builds the player, its media source factory and listeners for the given channel; errors
     * during setup are logged and only hide the loading indicator.
     */
    private void initializePlayerIfNeeded(ContentItem canal, boolean forceSoftwareDecoder,
            @Nullable LiveStreamAutoFormat.PlaybackPlan livePlan) {
        // Only one player is built at a time; a second call while a player exists does nothing, so
        // callers must release the player first to switch settings.
        if (player != null || getContext() == null || canal == null)
            return;

        try {

            Map<String, String> reqHeaders = new HashMap<>();
            String userAgent = Util.getUserAgent(requireContext(), "ExoPlayer");
            reqHeaders.put("User-Agent", userAgent);

            // The two numbers are connect and read timeouts in milliseconds (20 s and 25 s) passed
            // to the helper.
            HttpDataSource.Factory httpDataSourceFactory = buildSafeLiveHttpFactory(userAgent, reqHeaders, 20000, 25000);

            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(requireContext(), httpDataSourceFactory);

            // The shared cache is optional; any failure here keeps the plain data source and
            // playback continues without caching.
            try {
                Application app = (Application) requireContext().getApplicationContext();
                SimpleCache shared = TvOnlinePlusApplication.getSharedSimpleCache(app);
                if (shared != null) {
                    this.liveSimpleCache = shared;
                    // Records that the shared cache reference is held, so release code knows it
                    // was obtained here.
                    this.liveCacheAcquired = true;
                    // With a null write sink nothing is written to the cache, it is only read;
                    // FLAG_IGNORE_CACHE_ON_ERROR sends reads to the network once the cache fails.
                    dataSourceFactory = new CacheDataSource.Factory()
                            .setCache(shared)
                            .setUpstreamDataSourceFactory(dataSourceFactory)
                            .setCacheWriteDataSinkFactory(null)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                }
            } catch (Exception ignored) {
            }

            String streamExtension = null;
            XtreamDataManager mgr = XtreamDataManager.getInstance(requireContext());
            if (mgr != null && mgr.getXtreamService() != null) {
                streamExtension = mgr.getXtreamService().getOutputFormat();
            }

            MediaSource.Factory mediaSourceFactory;

            // An explicit plan from the auto-format logic wins over the provider's output format
            // and over URL inspection.
            if (livePlan != null && livePlan.mode == LiveStreamAutoFormat.Mode.TS) {
                mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                }
            } else if (livePlan != null && livePlan.mode == LiveStreamAutoFormat.Mode.HLS) {
                mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                }
            } else if (streamExtension != null) {

                String extension = streamExtension.toLowerCase();
                if ("ts".equals(extension) || "mpegts".equals(extension) || "mpeg-ts".equals(extension)) {
                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else if ("m3u8".equals(extension) || "hls".equals(extension)) {
                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else {

                    int contentType;
                    try {
                        // A URL that cannot be parsed is treated as TYPE_OTHER, which selects the
                        // progressive source.
                        contentType = Util.inferContentType(Uri.parse(canal.getUrl()));
                    } catch (Exception e) {
                        contentType = C.TYPE_OTHER;
                    }

                    if (contentType == C.TYPE_HLS) {
                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else if (contentType == C.TYPE_OTHER) {
                        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else {

                        // For types other than HLS and OTHER, the URL text decides; a URL with
                        // neither an m3u marker nor a .ts ending is played as HLS.
                        String urlLower = canal.getUrl().toLowerCase();
                        if (urlLower.endsWith(".m3u8") || urlLower.contains(".m3u8") || urlLower.contains(".m3u")) {
                            mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                    .setAllowChunklessPreparation(true)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        } else if (urlLower.endsWith(".ts")) {
                            mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        } else {

                            mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                    .setAllowChunklessPreparation(true)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                            if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                            }
                        }
                    }
                }
            } else {

                int contentType;
                try {
                    contentType = Util.inferContentType(Uri.parse(canal.getUrl()));
                } catch (Exception e) {
                    contentType = C.TYPE_OTHER;
                }

                if (contentType == C.TYPE_HLS) {

                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else if (contentType == C.TYPE_OTHER) {

                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                    if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                    }
                } else {

                    String urlLower = canal.getUrl().toLowerCase();
                    if (urlLower.endsWith(".m3u8") || urlLower.contains(".m3u8") || urlLower.contains(".m3u")) {
                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else if (urlLower.endsWith(".ts")) {
                        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    } else {

                        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true)
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                        if (Log.isLoggable("CanaisFragment", Log.DEBUG)) {
                        }
                    }
                }
            }

            // The chosen factory type is recorded so later format fallbacks know which mode is
            // already in use and can switch to the other one.
            try {
                if (mediaSourceFactory instanceof HlsMediaSource.Factory) {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.HLS;
                } else if (mediaSourceFactory instanceof ProgressiveMediaSource.Factory) {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.TS;
                } else {
                    livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
                }
            } catch (Exception ignored) {
                livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
            }

            LoadControl loadControl = PlayerConfig.createLiveLoadControl(false);

            AudioAttributes audioAttributes = PlayerConfig.createAudioAttributes();

            // Extension renderers are preferred over platform decoders when both can handle a
            // format.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            player = new ExoPlayer.Builder(requireContext())
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setAudioAttributes(audioAttributes, true)
                    .setHandleAudioBecomingNoisy(true)
                    .build();

            // Track selection parameters are optional; a failure keeps the player defaults.
            try {
                player.setTrackSelectionParameters(
                        PlayerConfig.buildTrackSelectionParameters(requireContext()));
            } catch (Exception ignored) {
            }

            analyticsListener = new AnalyticsListener() {
                @Override
                public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
                        long bitrateEstimate) {
                    // The raw estimate is stored for the buffering branch; the kbps value feeds
                    // averaging, logging and recovery.
                    lastBandwidthEstimate = bitrateEstimate;
                    long currentBandwidth = formatBitrateKbps(bitrateEstimate);
                    updateBandwidthAverage(currentBandwidth);
                    maybeLogBandwidthMeasured(currentBandwidth);
                    try {
                        liveRecovery().onBandwidthSample(currentBandwidth);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    if (droppedFrames > 0) {
                        long now = System.currentTimeMillis();
                        if (lastDroppedFramesWindowMs != 0L
                                && (now - lastDroppedFramesWindowMs) > 5000L) {
                            lastDroppedFramesWindowMs = now;
                        }

                        // Muitos frames perdidos em pouco tempo: reduzir qualidade
                        if (elapsedMs <= 5000L && droppedFrames >= 30) {
                            applyLiveQualityFallback("dropped_frames=" + droppedFrames + " in " + elapsedMs + "ms");
                        }
                    }
                }

                @Override
                public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                    try {
                        liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                    } catch (Exception ignored) {
                    }

                    // Se está tocando de facto, remover loading
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (player != null && player.isPlaying()) {
                                waitingPlaybackStart = false;
                                showPlayerLoading(false);
                            }
                        });
                    }
                }

                @Override
                public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                    try {
                        // Frame processing reports also count as proof of life for the recovery
                        // watchdog.
                        liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                    } catch (Exception ignored) {
                    }
                }
            };
            player.addAnalyticsListener(analyticsListener);

            player.setPlayWhenReady(true);

            playerView.setUseController(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            playerView.setPlayer(player);
            playerView.setVisibility(View.VISIBLE);

            playerListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (getActivity() == null) {
                        return;
                    }
                    // State changes are handled on the UI thread because they touch views and the
                    // timers below.
                    getActivity().runOnUiThread(() -> {
                        try {
                            liveRecovery().onPlaybackStateChanged(playbackState);
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlaybackStateChanged", e);
                        }
                        try {
                            manualQuality().onPlaybackStateChanged(playbackState);
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no ManualQualityController.onPlaybackStateChanged", e);
                        }
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                // Buffering encerra o retry interno em andamento
                                boolean isRecoveryBuffer = internalRetryInProgress;
                                if (isRecoveryBuffer) {
                                    internalRetryInProgress = false;
                                }

                                waitingPlaybackStart = true;
                                showPlayerLoading(true);
                                
                                long bufferBandwidth = lastBandwidthEstimate;
                                ExoPlayer p = player;

                                cancelAutoQualityUpgradeCheck();

                                cancelAutoQualityReset();

                                if (lastReadyTime > 0) {
                                    long now = System.currentTimeMillis();
                                    long timeSinceReady = now - lastReadyTime;
                                }

                                break;

                            case Player.STATE_READY:
                                try {
                                    liveRecovery().onFrameRendered(SystemClock.elapsedRealtime());
                                } catch (Exception ignored) {
                                }
                                cancelBufferingTimeout();
                                cancelAutoQualityCheck();
                                cancelEndedRecovery();
                                scheduleAutoQualityReset();
                                scheduleAutoQualityUpgradeCheck();
                                // READY does not imply playing; the spinner stays until isPlaying
                                // turns true.
                                if (player != null && player.isPlaying()) {
                                    waitingPlaybackStart = false;
                                    showPlayerLoading(false);
                                } else {
                                    waitingPlaybackStart = true;
                                    showPlayerLoading(true);
                                }
                                startReadyStallWatchdog();

                                // Ciclos READY repetidos em menos de 10s indicam buffering intermitente
                                long readyNow = System.currentTimeMillis();
                                // Three READY events each less than ten seconds after the previous
                                // one count as intermittent buffering and lower quality; the
                                // counter then restarts from zero.
                                if (lastReadyTime > 0L && readyNow - lastReadyTime < 10000L) {
                                    bufferingCycleCount++;
                                    if (bufferingCycleCount >= 3) {
                                        applyLiveQualityFallback("buffering_intermitente");
                                        bufferingCycleCount = 0;
                                    }
                                } else {
                                    bufferingCycleCount = 0;
                                }
                                lastReadyTime = readyNow;
                                hasPlayedAtLeastOnce = true;

                                // Starts playback if READY was reached with playWhenReady set but
                                // the player is not playing.
                                if (player != null && !player.isPlaying() && player.getPlayWhenReady()) {
                                    player.play();
                                }
                                // Reaching READY counts as success, so the retry budget is
                                // restored.
                                playbackRetryCount = 0;
                                hideError();
                                markLivePlaybackSuccessIfNeeded();
                                setKeepScreenOn(true);
                                if (hasExternalChannelFocusPending() && currentPlaying != null) {
                                    scheduleFocusOnChannel(currentPlaying);
                                }
                                break;

                            case Player.STATE_ENDED:
                                cancelBufferingTimeout();
                                cancelAutoQualityCheck();
                                cancelAutoQualityReset();
                                cancelAutoQualityUpgradeCheck();
                                stopReadyStallWatchdog();
                                setKeepScreenOn(false);
                                waitingPlaybackStart = false;
                                showPlayerLoading(false);
                                break;
                            case Player.STATE_IDLE:
                                // During an internal retry IDLE is expected, so only the soft
                                // timeout cancel runs and the loading indicator stays visible.
                                if (internalRetryInProgress) {
                                    cancelBufferingTimeoutSoft();
                                    waitingPlaybackStart = true;
                                    showPlayerLoading(true);
                                } else {
                                    cancelBufferingTimeout();
                                    cancelAutoQualityCheck();
                                    waitingPlaybackStart = false;
                                    showPlayerLoading(false);
                                }
                                cancelAutoQualityReset();
                                cancelAutoQualityUpgradeCheck();
                                cancelEndedRecovery();
                                stopReadyStallWatchdog();
                                setKeepScreenOn(false);
                                break;
                        }
                    });
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (isPlaying) {
                            waitingPlaybackStart = false;
                            showPlayerLoading(false);
                        } else if (waitingPlaybackStart) {
                            showPlayerLoading(true);
                        }
                    });
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerError(@androidx.annotation.NonNull PlaybackException error) {

                    Log.e("CanaisFragment", "=== ERRO NO PLAYER ===");
                    Log.e("CanaisFragment", "Erro: " + error.getMessage());
                    Log.e("CanaisFragment", "Código de erro: " + error.errorCode);

                    // Timers and the stall watchdog are stopped before any recovery so they cannot
                    // fire against the failed player.
                    cancelBufferingTimeout();

                    cancelAutoQualityCheck();

                    cancelAutoQualityReset();

                    stopReadyStallWatchdog();

                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        // The loading state is set before any branch so that every early return
                        // below leaves the spinner visible while recovery runs.
                        waitingPlaybackStart = true;
                        showPlayerLoading(true);

                        try {
                            // Manual quality handling comes first; when it consumes the error the
                            // automatic recovery steps are skipped.
                            if (manualQuality().onPlayerError(error)) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no ManualQualityController.onPlayerError", e);
                        }

                        PlaybackFailureType failureType = classifyLivePlaybackFailure(currentPlaying, error);
                        int failureHttpCode = extractHttpCodeFromThrowable(error);
                        // The HTTP status is reported when one could be extracted, otherwise the
                        // player's own error code.
                        int reportedCode = (failureHttpCode > 0) ? failureHttpCode : error.errorCode;
                        boolean retriableByPolicy = isRetryAllowedForLiveFailure(failureType);
                        if (isProbablyLiveChannel(currentPlaying)) {
                            MigrationFlags.log("LIVE_PLAYBACK_ERROR channelId=" + safeLiveChannelId(currentPlaying) +
                                    " code=" + reportedCode + " classifiedAs=" + failureType.name());
                            MigrationFlags.log("PLAYER_RECOVERY_DECISION code=" + reportedCode +
                                    " classifiedAs=" + failureType.name() + " retryAllowed=" + retriableByPolicy);
                        }

                        // Auth, invalid URL and empty-source failures on a live channel skip the
                        // generic recovery path; another container format is tried first, and only
                        // when no format is left is the failure handled as final.
                        if (isProbablyLiveChannel(currentPlaying) &&
                                (failureType == PlaybackFailureType.AUTH_FORBIDDEN_HARD ||
                                        failureType == PlaybackFailureType.URL_INVALID ||
                                        failureType == PlaybackFailureType.SOURCE_EMPTY)) {
                            String preHardReason = "pre_hard_" + buildLiveHardFailureReason(failureType, failureHttpCode);
                            if (tryLiveAutoFormatFallback(preHardReason)) {
                                MigrationFlags.log("LIVE_PROTOCOL_FALLBACK_BEFORE_HARD channelId=" +
                                        safeLiveChannelId(currentPlaying) + " reason=" + preHardReason);
                                return;
                            }
                            if (handleNonRecoverableLiveFailure(currentPlaying, failureType,
                                    buildLiveHardFailureReason(failureType, failureHttpCode))) {
                                return;
                            }
                        }

                        try {
                            // The recovery controller gets the first chance at every remaining
                            // error; returning true means it has taken over, so nothing after this
                            // point may run for that error.
                            if (liveRecovery().onPlayerError(error)) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlayerError", e);
                        }

                        // These HTTP codes (429, 408, 502, 503) try a format switch only after the
                        // recovery controller declined them.
                        if (isProbablyLiveChannel(currentPlaying) &&
                                (failureHttpCode == 429 || failureHttpCode == 408 || failureHttpCode == 502 || failureHttpCode == 503)) {
                            if (tryLiveAutoFormatFallback("post_recovery_http_" + failureHttpCode)) {
                                return;
                            }
                        }

                        // Audio discontinuities are retried up to three times within a rolling
                        // sixty-second window; for example errors at 0 s, 20 s and 50 s count 1,
                        // 2, 3 and a fourth at 55 s falls through, while one at 120 s starts again
                        // at 1.
                        if (isAudioDiscontinuity(error)) {
                            long now = SystemClock.elapsedRealtime();
                            if (now - lastAudioDiscontinuityMs > 60000L) {
                                audioDiscontinuityCount = 0;
                            }
                            audioDiscontinuityCount++;
                            lastAudioDiscontinuityMs = now;

                            if (audioDiscontinuityCount <= 3) {
                                if (currentPlaying != null) {
                                    if (getView() != null) {
                                        // The half-second delay lets the failed player settle
                                        // before retryPlayback runs; the post is dropped if the
                                        // view is already gone.
                                        getView().postDelayed(() -> retryPlayback(currentPlaying), 500);
                                    }
                                    return;
                                }
                            }
                        }

                        boolean isFatalNetworkError = NetworkValidator.isFatalNetworkError(error);

                        boolean isServerError = false;
                        Throwable cause = error.getCause();

                        if (isCodecError(error)) {
                            applyLiveQualityFallback("player_error_codec");
                        }

                        if (cause instanceof UnrecognizedInputFormatException) {
                            isServerError = true;
                            Log.e("CanaisFragment", "❌ Erro: Formato não reconhecido - servidor retornou dados inválidos");

                            if (tryLiveAutoFormatFallback("unrecognized_input_format")) {
                                return;
                            }
                        }

                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) cause;
                            int responseCode = httpError.responseCode;

                            Log.e("CanaisFragment", "Erro HTTP detectado: " + responseCode);

                            try {
                                // The recovery controller is asked again for HTTP errors that came
                                // this far, so it may see the same error twice in one callback.
                                if (liveRecovery().onPlayerError(error)) {
                                    return;
                                }
                            } catch (Exception e) {
                                Log.w("CanaisFragment", "Erro no LiveRecoveryController.onPlayerError (HTTP)", e);
                            }

                            // Qualquer resposta HTTP inválida é tratada como erro do servidor
                            isServerError = true;
                            if (responseCode == 403 || responseCode == 404 || responseCode == 429 || responseCode == 401 || responseCode == 410) {
                                if (tryLiveAutoFormatFallback("http_" + responseCode)) {
                                    return;
                                }
                            }
                        }

                        // Five attempts is the ceiling; the counter is reset to zero here so the
                        // next channel or manual retry starts fresh.
                        if (playbackRetryCount >= 5 || isServerError) {
                            Log.e("CanaisFragment", "❌ Máximo de tentativas atingido ou erro do servidor. Canal não disponível.");

                            showPlayerLoading(false);
                            waitingPlaybackStart = false;

                            if (isServerError) {
                                showServerError();
                            } else {
                                if (errorContainer != null && tvErrorMessage != null && currentPlaying != null) {
                                    tvErrorMessage.setText("Canal \"" + currentPlaying.getTitle() + "\" não está disponível");
                                    tvErrorMessage.setVisibility(View.VISIBLE);
                                    if (ivErrorImage != null) {
                                        ivErrorImage.setVisibility(View.GONE);
                                    }
                                    errorContainer.setVisibility(View.VISIBLE);
                                }
                            }

                            setKeepScreenOn(false);
                            playbackRetryCount = 0;
                            return;
                        }

                        // Only fatal network errors lead to a hard reset; other errors that reach
                        // this point leave the player in its current state with the loading
                        // indicator shown.
                        if (isFatalNetworkError) {
                            Log.e("CanaisFragment", "🔴 ERRO DE REDE FATAL detectado - iniciando RESET HARD");

                            // The retry is refused when there is no connectivity or the count has
                            // reached five, so a hard reset is never started offline.
                            if (!NetworkValidator.shouldRetry(requireContext(), error,
                                    playbackRetryCount, 5)) {
                                Log.e("CanaisFragment", "❌ RETRY BLOQUEADO: Sem conectividade ou máximo atingido");
                                showPlayerLoading(false);
                                waitingPlaybackStart = false;
                                showNetworkError();
                                playbackRetryCount = 0;
                                return;
                            }

                            playbackRetryCount++;
                            // The item is captured now because currentPlaying may change before
                            // the asynchronous reset calls back.
                            final ContentItem itemToRetry = currentPlaying;
                            // The hard reset tears down the current player, so the callback clears
                            // both fields before startPlayback builds a new one;
                            // initializePlayerIfNeeded returns early while player is non-null.
                            PlayerResetManager.performHardReset(
                                    player,
                                    playerView,
                                    playerListener,
                                    () -> {
                                        player = null;
                                        playerListener = null;

                                        // Connectivity is checked again after the reset because it
                                        // may have dropped while the reset was running.
                                        if (!NetworkValidator.isNetworkAvailable(requireContext())) {
                                            Log.e("CanaisFragment", "❌ Sem rede após reset - mostrando erro");
                                            showNetworkError();
                                            playbackRetryCount = 0;
                                            return;
                                        }

                                        if (itemToRetry != null && getContext() != null) {
                                            startPlayback(itemToRetry);
                                        }
                                    });
                        }
                    });
                }
            };
            player.addListener(playerListener);
            // The listener is also registered with the shared PlayerManager so it can be detached
            // together with the player.
            PlayerManager.getInstance().registerListener(playerListener);

        } catch (Exception e) {
            Log.e("CanaisFragment", "❌ Erro ao inicializar player", e);
            showPlayerLoading(false);
        }
    }

}
