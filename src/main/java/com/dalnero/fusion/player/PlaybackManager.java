/*
 * Runs one Media3 ExoPlayer session for a video URL and recovers from playback failures by
 * rebuilding that session. initialize releases any previous session, waits out a process-wide gap
 * after the last release, holds the shared SimpleCache, rebuilds the default cookie manager, and
 * builds a player with either the VOD data source or the live HTTP source. The Player.Listener
 * passes each error through an ordered chain: software decoder restart, audio discontinuity retry,
 * persisted VOD resolution cap, live-window reconnect, parsing retry and 404 URL variants. Each
 * retry calls release and then initialize with reinitializeForRetry set, so per-item state
 * survives the rebuild. A one-second main-looper tick reports progress and checks live buffering
 * for stalls, handing these to PlayerResetManager or to local decoder fallbacks. Callers must call
 * release to free the player and the cache hold.
 */
package com.dalnero.fusion.player;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.video.MediaCodecVideoDecoderException;

import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.utils.CodecFallbackRenderersFactory;
import com.dalnero.fusion.utils.NoRangeHttpDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds at most one player in the player field. Every recovery path reuses this same instance by
 * calling release and then initialize, so any field that initialize does not reset carries over
 * from one attempt to the next.
 */
public class PlaybackManager {
    private static final String TAG = "PlaybackManager";

    private static final long BUFFERING_TIMEOUT_MS = 25000;
    /**
     * Stall threshold that checkBufferingTimeout applies to live streams: 8 s of buffering with no
     * position change counts as a stall.
     */
    private static final long BUFFERING_TIMEOUT_WITH_LENGTH_MS = 8000;

    /**
     * Suffixes tried after a 404, each appended to the URL with any known extension stripped; the
     * empty entry tries the bare base. The order matters because attempt n picks the nth variant
     * that differs from the original URL.
     */
    private static final String[] EXTENSIONS_TO_TRY = {
            "",
            ".m3u8",
            ".ts",
            ".mp4",
            ".mkv",
            ".avi"
    };
    private static final int MAX_RETRY_COUNT = EXTENSIONS_TO_TRY.length;

    /**
     * Callbacks the owner receives. Progress comes from the main-looper tick; state and errors
     * come from player callbacks and from the buffering watchdog.
     */
    public interface PlaybackListener {
        void onProgressUpdate(long position, long duration);
        void onPlaybackStateChanged(boolean isPlaying);
        void onBufferingUpdate(int percentage);
        void onError(String error);
        void onVideoEnd();
        /** Recovery progressivo estatística de sucesso */
        void onProgressiveRecoverySucceeded(String strategy, long recoveryTimeMs);
        /** Recovery progressivo esgotou tentativas */
        void onProgressiveRecoveryFailed(String finalError);
        /** Solicitar que app lance player externo */
        void onLaunchExternalPlayerRequested(String videoUrl);
        /** Criar MediaSource específico */
        MediaSource onCreateMediaSourceWithStrategy(String url, String formatGuess);
    }

    private Context context;
    private ExoPlayer player;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private PlaybackListener listener;
    private Player.Listener playerListener;

    private boolean isInitialized = false;
    private String currentVideoUrl;
    /**
     * URL that retry paths restart from. initialize overwrites it on every call, so the 404 path
     * restores it after its retry.
     */
    private String originalVideoUrl;
    /**
     * Count of 404 extension attempts for the current item. initialize zeroes it, so the 404 path
     * saves the value and restores it around the reinitialize.
     */
    private int retryCount = 0;
    /**
     * Pending resume position in ms, or -1 for none. The first READY consumes it, and playback
     * stays paused until the seek has run.
     */
    private long initialSeekPosition = -1;
    /**
     * Recomputed on each initialize. It picks the data source, the load control and which recovery
     * steps apply; live-only steps check it too.
     */
    private boolean isVodContent = true;
    private boolean isAdaptiveSource = false;

    /**
     * When true, initialize builds CodecFallbackRenderersFactory instead of the default renderers.
     * restartWithSoftwareDecoder sets it; a fresh (non-retry) initialize clears it, and so does
     * the weak-box branch of the buffering watchdog.
     */
    private boolean forceSoftwareDecoderForAvc = false;
    private boolean forceSoftwareDecoderAll = false;
    private boolean allowHardwareOnWeakDevice = false;
    private boolean unsupportedFormatHandled = false;
    /**
     * Limits a software decoder restart to one per item. Once set, a further real codec error ends
     * playback instead of restarting.
     */
    private boolean softwareFallbackUsedForItem = false;
    /**
     * Set by each retry path just before calling initialize. It tells initialize to keep the
     * per-item fallback state, and initialize clears it right after reading it.
     */
    private boolean reinitializeForRetry = false;
    /**
     * Format of the selected video track, captured in onTracksChanged and read by the stall
     * heuristics that decide on a software restart.
     */
    private Format lastSelectedVideoFormat = null;
    /**
     * Tracks whether the last play/pause came from a user request, so that reaching READY does not
     * override a pause.
     */
    private boolean userPaused = false;

    /**
     * Audio discontinuity retries are counted inside a rolling 60 s window. release zeroes these
     * two fields, so the retry path saves and restores them.
     */
    private int audioDiscontinuityCount = 0;
    private long lastAudioDiscontinuityMs = 0;
    /**
     * 0 means no cap, 1 caps video at 1920x1080, 2 caps it at 720p. The level is stored in shared
     * preferences, so later adaptive VOD sessions start already capped.
     */
    private int vodFallbackLevel = 0;
    /**
     * Wall-clock time when the current buffering began, or 0 when not buffering. The watchdog does
     * nothing while it is 0.
     */
    private long bufferingStartTime = 0;
    /**
     * Position recorded at the start of buffering, and after each check where playback moved. The
     * watchdog compares the current position against it.
     */
    private long lastPositionWhenBuffering = 0;
    /**
     * Latches after a stall is reported, so one buffering episode triggers recovery only once.
     */
    private boolean bufferingTimeoutDetected = false;
    private boolean allowRangeOnCurrentPlayback = true;
    
    // Contadores para retry de range requests (VOD)
    private int vodRangeRetryCount = 0;
    
    /**
     * Up to three audio discontinuity restarts are allowed within the window; the fourth falls
     * through to the later error checks.
     */
    private static final int MAX_AUDIO_DISCONTINUITY_RETRY = 3;
    private static final long AUDIO_DISCONTINUITY_WINDOW_MS = 60000;
    private static final String PREFS_NAME = "player_prefs";
    private static final String KEY_VOD_FALLBACK_LEVEL = "vod_fallback_level";
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;
    private static final int MAX_VOD_RANGE_RETRY = 2;
    
    /**
     * Parsing retries allowed per item. The counter is reset only on a fresh initialize, so
     * retries do not replenish it.
     */
    private static final int MAX_PARSING_RETRY = 2;
    private int parsingRetryCount = 0;
    
    /**
     * Minimum time in ms between the release of any session and the build of the next one,
     * enforced across all instances.
     */
    private static final long MIN_SESSION_GAP_MS = 350;
    
    /**
     * Static lock and timestamp shared by every instance, so the session gap holds even when
     * several managers exist.
     */
    private static final Object SESSION_GATE_LOCK = new Object();
    private static long lastReleaseUptimeMs = 0L;
    /**
     * Created lazily on the first initialize and kept across sessions, so its recovery state
     * persists between rebuilds.
     */
    private PlayerResetManager playerResetManager;
    
    private boolean cacheEnabled = true;
    /**
     * True only when this session acquired the SimpleCache. release gives the cache back only in
     * that case, which keeps acquire and release calls paired.
     */
    private boolean cacheHeld = false;

    /**
     * Plays from the start with no content type; -1 means there is no resume position.
     */
    public void initialize(Context context, String videoUrl, PlaybackListener listener) {
        initialize(context, videoUrl, -1, null, listener);
    }

    public void initialize(Context context, String videoUrl, long startPosition, PlaybackListener listener) {
        initialize(context, videoUrl, startPosition, null, listener);
    }

    /**
     * Builds a complete session. Retry paths call it with reinitializeForRetry set so that the
     * per-item fallback flags survive. Any exception during setup is reported through onError
     * rather than thrown.
     */
    public void initialize(Context context, String videoUrl, long startPosition, String contentType, PlaybackListener listener) {
        // Releasing first stops the old player's listeners from firing during the rebuild. It also
        // stamps the release time, so the wait that follows can sleep for up to 350 ms.
        release();
        waitForSessionGap();

        cacheHeld = false;
        // Only the application class can hand out the SimpleCache. With any other application
        // context, cacheHeld stays false and release will not try to give the cache back.
        if (cacheEnabled) {
            try {
                if (context != null && context.getApplicationContext() instanceof TvOnlinePlusApplication) {
                    TvOnlinePlusApplication.acquireSimpleCache((android.app.Application) context.getApplicationContext());
                    cacheHeld = true;
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Erro ao adquirir SimpleCache (ignorando): " + e.getMessage());
            }
        } else {
            Log.d(TAG, "ℹ️ SimpleCache desabilitado para esta sessão (cacheEnabled=false)");
        }

        this.context = context;
        this.listener = listener;
        this.retryCount = 0;
        this.currentVideoUrl = videoUrl;
        this.unsupportedFormatHandled = false;

        if (playerResetManager == null) {
            playerResetManager = new PlayerResetManager(context);
        }

        // A fresh item clears every per-item fallback flag. A retry keeps them, for example so
        // that forceSoftwareDecoderAll still selects the software renderers.
        if (!reinitializeForRetry) {
            softwareFallbackUsedForItem = false;
            forceSoftwareDecoderAll = false;
            lastSelectedVideoFormat = null;
            allowHardwareOnWeakDevice = false;
            allowRangeOnCurrentPlayback = true;
            vodRangeRetryCount = 0;
            parsingRetryCount = 0;
        }
        reinitializeForRetry = false;

        // retryCount was just set to 0, so this branch always runs and records the URL passed in
        // as the original; the 404 path puts back the real original after initialize returns.
        if (retryCount == 0) {
            this.originalVideoUrl = videoUrl;
        }

        String contentForDetection = originalVideoUrl != null ? originalVideoUrl : videoUrl;
        this.isVodContent = PlayerConfig.isVodContent(contentType, contentForDetection);
        // Adaptive means the URL contains ".m3u8" or ".mpd" anywhere, query string included.
        this.isAdaptiveSource = contentForDetection != null
                && (contentForDetection.contains(".m3u8") || contentForDetection.contains(".mpd"));
        // The persisted resolution cap applies only to adaptive VOD. Progressive files and live
        // streams always start at level 0, because they have no lower variants to select.
        if (isVodContent) {
            if (isAdaptiveSource) {
                vodFallbackLevel = getSavedVodFallbackLevel();
                if (vodFallbackLevel > 0) {
                    Log.w(TAG, "⚠️ VOD fallback persistente ativo: level=" + vodFallbackLevel);
                }
            } else {
                vodFallbackLevel = 0;
            }
        } else {
            vodFallbackLevel = 0;
        }
        
        // Resume only applies to VOD and only beyond 10 s. For example, 12000 is kept, while 8000
        // is dropped and playback starts from 0; retries that pass a small position therefore
        // restart from the beginning.
        if (startPosition > 10000 && isVodContent) {
            this.initialSeekPosition = startPosition;
            Log.d(TAG, "📌 Posição inicial salva: " + startPosition + "ms");
        } else {
            this.initialSeekPosition = -1;
            if (startPosition > 0) {
                Log.d(TAG, "⚠️ Posição inicial ignorada: " + startPosition + "ms (muito pequena ou não é VOD)");
            }
        }

        try {
            // Copies every cookie from the current default CookieManager into a new manager with
            // the ACCEPT_ORIGINAL_SERVER policy, then installs the new one as the process-wide
            // default, so cookies set elsewhere survive each session.
            java.net.CookieHandler oldHandler = java.net.CookieHandler.getDefault();
            java.net.CookieStore existingCookieStore = null;
            
            if (oldHandler instanceof java.net.CookieManager) {
                java.net.CookieManager oldManager = (java.net.CookieManager) oldHandler;
                existingCookieStore = oldManager.getCookieStore();
                List<java.net.HttpCookie> existingCookies = existingCookieStore.getCookies();
                Log.d(TAG, "🍪 Preservando cookies existentes: " + existingCookies.size() + " cookie(s)");
            }
            
            java.net.CookieManager cookieManager = new java.net.CookieManager();
            cookieManager.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            
            if (existingCookieStore != null && !existingCookieStore.getCookies().isEmpty()) {
                java.net.CookieStore newCookieStore = cookieManager.getCookieStore();
                int restoredCount = 0;
                
                for (java.net.HttpCookie cookie : existingCookieStore.getCookies()) {
                    try {
                        java.net.URI uri = null;
                        if (cookie.getDomain() != null && !cookie.getDomain().isEmpty()) {
                            String domain = cookie.getDomain();
                            if (domain.startsWith(".")) {
                                domain = domain.substring(1);
                            }
                            if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                                domain = "http://" + domain;
                            }
                            uri = java.net.URI.create(domain);
                        }
                        
                        // Se não conseguiu criar URI do domínio, tentar usar URL atual
                        if (uri == null && currentVideoUrl != null && !currentVideoUrl.isEmpty()) {
                            try {
                                java.net.URI videoUri = java.net.URI.create(currentVideoUrl);
                                String baseUrl = videoUri.getScheme() + "://" + videoUri.getHost();
                                uri = java.net.URI.create(baseUrl);
                            } catch (Exception e) {
                                // Ignorar
                            }
                        }
                        
                        // Se ainda não conseguiu URI, usar localhost como fallback
                        if (uri == null) {
                            uri = java.net.URI.create("http://localhost");
                        }
                        
                        newCookieStore.add(uri, cookie);
                        restoredCount++;
                        Log.d(TAG, "🍪 Cookie restaurado: " + cookie.getName() + " (domínio: " + 
                            (cookie.getDomain() != null ? cookie.getDomain() : "N/A") + ")");
                    } catch (Exception e) {
                        Log.w(TAG, "⚠️ Erro ao restaurar cookie " + cookie.getName() + ": " + e.getMessage());
                    }
                }
                Log.d(TAG, "🍪 Cookies restaurados: " + restoredCount + "/" + existingCookieStore.getCookies().size() + " cookie(s)");
            }
            
            // Installing the new manager here is what later header building reads, since
            // addCookiesToHeaders reads CookieHandler.getDefault.
            java.net.CookieHandler.setDefault(cookieManager);

            // These headers (user agent, matching cookies, Origin and Referer) feed only the live
            // HTTP factory. The VOD path builds its own headers inside createVodDataSource.
            String userAgent = getExoPlayerUserAgent();
            Map<String, String> defaultRequestProperties = new HashMap<>();
            defaultRequestProperties.put("User-Agent", userAgent);
            addCookiesToHeaders(defaultRequestProperties, videoUrl);
            addOriginHeaders(defaultRequestProperties, videoUrl);

            AudioAttributes audioAttributes = PlayerConfig.createAudioAttributes();

            LoadControl loadControl;
            DefaultRenderersFactory renderersFactory;
            DefaultMediaSourceFactory mediaSourceFactory;
            
            if (isVodContent) {
                // VOD uses the range-capable source with ranges allowed and the stream URL, so
                // cookies and Origin headers for that host are attached.
                DataSource.Factory vodDataSourceFactory = createVodDataSource(true, 0, videoUrl);
                mediaSourceFactory = new DefaultMediaSourceFactory(vodDataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                loadControl = PlayerConfig.createVodLoadControl();
                
                // forceSoftwareDecoderAll selects the software renderers here and in the live
                // path below, so a retry after a software fallback keeps them.
                if (forceSoftwareDecoderAll) {
                    renderersFactory = new CodecFallbackRenderersFactory(context, true, true);
                    Log.d(TAG, "🎬 VOD com fallback SOFTWARE (CodecFallbackRenderersFactory FFmpeg-only)");
                } else {
                    // Extension decoders are preferred over the platform MediaCodec decoders when
                    // both can handle a format.
                    renderersFactory = new DefaultRenderersFactory(context)
                            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                    Log.d(TAG, "🎬 VOD simples configurado (DefaultHttpDataSource + DefaultRenderersFactory)");
                }
            } else {
                // Live uses 20 s connect and read timeouts and follows redirects that switch
                // between http and https. DefaultDataSource also lets non-HTTP URIs such as file
                // or content resolve.
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(20000)
                        .setReadTimeoutMs(20000)
                        .setAllowCrossProtocolRedirects(true)
                        .setKeepPostFor302Redirects(true)
                        .setDefaultRequestProperties(defaultRequestProperties);

                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context,
                        httpDataSourceFactory);
                mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                loadControl = PlayerConfig.createLiveLoadControl(true);
                renderersFactory = forceSoftwareDecoderAll
                        ? new CodecFallbackRenderersFactory(context, true, true)
                        : new DefaultRenderersFactory(context)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                Log.d(TAG, "📺 LIVE simples configurado (DefaultHttpDataSource + DefaultRenderersFactory)");
            }

            // Passing true with the audio attributes lets the player manage audio focus.
            player = new ExoPlayer.Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setAudioAttributes(audioAttributes, true)
                    .build();
            // The resolution cap must be set before prepare so the first track selection already
            // respects it.
            if (vodFallbackLevel > 0) {
                player.setTrackSelectionParameters(buildTrackSelectionParametersWithVodFallback(context));
            }

            // Both listeners are attached before prepare, so errors raised during preparation
            // reach the recovery chain.
            playerListener = createPlayerListener();
            player.addListener(playerListener);
            analyticsListener = createAnalyticsListener();
            player.addAnalyticsListener(analyticsListener);

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(videoUrl))
                    .build();

            player.setMediaItem(mediaItem);

            // With a pending resume, playback stays paused until the READY handler has seeked.
            // This keeps the first frames from playing at position 0.
            if (initialSeekPosition > 0) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
            }
            player.prepare();

            // Stopping before starting removes any leftover tick, so exactly one progress loop
            // runs per session.
            stopProgressUpdates();
            startProgressUpdates();
            isInitialized = true;

            Log.d(TAG, "✅ PlaybackManager initialized (VOD: " + isVodContent + ")");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error initializing PlaybackManager", e);
            if (listener != null)
                listener.onError("Erro ao inicializar player: " + e.getMessage());
        }
    }

    /**
     * Handles player state and errors for the current session. release detaches it, so callbacks
     * from a released player never reach a newer session.
     */
    private Player.Listener createPlayerListener() {
        return new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        // Buffering start is taken from the wall clock and compared by the
                        // watchdog on each one-second tick.
                        bufferingStartTime = System.currentTimeMillis();
                        lastPositionWhenBuffering = player.getCurrentPosition();
                        bufferingTimeoutDetected = false;
                        if (listener != null) {
                            int bufferedPercentage = player.getBufferedPercentage();
                            listener.onBufferingUpdate(bufferedPercentage);
                            Log.d(TAG, "🔄 Buffering iniciado: " + bufferedPercentage + "% (posição: "
                                    + lastPositionWhenBuffering + "ms)");
                        }
                        break;

                    case Player.STATE_READY:
                        // Reaching READY ends the buffering episode, which turns the watchdog off
                        // until the next buffering.
                        if (bufferingStartTime > 0) {
                            long bufferingDuration = System.currentTimeMillis() - bufferingStartTime;
                            Log.d(TAG, "✅ Buffering concluído após " + bufferingDuration + "ms");
                            bufferingStartTime = 0;
                            bufferingTimeoutDetected = false;
                        }

                        if (listener != null) {
                            listener.onBufferingUpdate(100);
                            listener.onPlaybackStateChanged(player.isPlaying());
                        }

                        if (initialSeekPosition > 0) {
                            // The pending position is cleared before seeking, so a later READY
                            // (for example after the seek itself) does not seek again.
                            final long seekPosition = initialSeekPosition;
                            initialSeekPosition = -1;

                            Runnable seekRunner = new Runnable() {
                                @Override
                                public void run() {
                                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                                        try {
                                            long duration = player.getDuration();
                                            if (duration > 0 && duration != C.TIME_UNSET) {
                                                long actualSeekPosition = seekPosition;
                                                // The seek is kept away from the end: with duration
                                                // 60000, a saved 59500 becomes 58000, so resuming
                                                // does not land on ENDED straight away.
                                                if (seekPosition > duration - 1000) {
                                                    actualSeekPosition = Math.max(0, duration - 2000);
                                                }
                                                player.seekTo(actualSeekPosition);
                                                player.setPlayWhenReady(true);
                                                Log.d(TAG, "✅ Seek inicial executado: " + actualSeekPosition
                                                        + "ms (duration: " + duration + "ms)");
                                            } else {
                                                Log.w(TAG, "⚠️ Duration não disponível ainda, tentando novamente em 300ms...");
                                                // When the duration is still unknown, the runnable
                                                // reposts itself every 300 ms. It stops once the
                                                // player is null or has left READY.
                                                new Handler(Looper.getMainLooper()).postDelayed(this, 300);
                                            }
                                        } catch (Exception e) {
                                            // If the seek fails, playback starts from wherever the
                                            // player currently is.
                                            Log.e(TAG, "❌ Erro no seek inicial, iniciando do zero", e);
                                            player.setPlayWhenReady(true);
                                        }
                                    }
                                }
                            };
                            seekRunner.run();
                        } else if (!userPaused) {
                            // Any READY without a pending seek forces playWhenReady to true unless
                            // the user has paused playback.
                            player.setPlayWhenReady(true);
                        }
                        break;

                    case Player.STATE_ENDED:
                        // Playback finished; only the listener is told, and the player stays
                        // alive.
                        if (listener != null)
                            listener.onVideoEnd();
                        break;

                    case Player.STATE_IDLE:
                        if (listener != null)
                            listener.onBufferingUpdate(0);
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (listener != null)
                    listener.onPlaybackStateChanged(isPlaying);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Tracks pause and play asked through this manager or straight on the player.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    userPaused = !playWhenReady;
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "❌ Playback error", error);

                String errorMessage = getErrorMessage(error);
                
                // Detectar erro de HEVC 4K não suportado e abortar
                if (errorMessage != null && errorMessage.contains("4K") && errorMessage.contains("HEVC")) {
                    Log.w(TAG, "🎯 Erro confirmado: HEVC 4K não suportado");
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                    return;
                }
                
                Throwable cause = error.getCause();

                // Once the software restart has been used for this item, another real codec error
                // releases the session and shows the final message.
                if (softwareFallbackUsedForItem) {
                    if (isRealCodecError(error)) {
                        Log.w(TAG, "⚠️ Fallback software já usado para este item - mostrando erro final");
                        release();
                        if (listener != null) {
                            listener.onError(getErrorMessage(error));
                        }
                        return;
                    }
                }

                // The first real codec error, unless it is a network or HTTP error, restarts the
                // item with software decoders and stops the chain.
                if (trySoftwareDecoderFallback(error, "onPlayerError")) {
                    return;
                }

                if (isAudioDiscontinuity(error)) {
                    // A discontinuity more than 60 s after the previous one starts a new count.
                    // For example, errors at 0 s, 10 s and 20 s retry as 1, 2 and 3; a fourth at
                    // 30 s falls through.
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastAudioDiscontinuityMs > AUDIO_DISCONTINUITY_WINDOW_MS) {
                        audioDiscontinuityCount = 0;
                    }
                    audioDiscontinuityCount++;
                    lastAudioDiscontinuityMs = now;

                    Log.w(TAG, "⚠️ Descontinuidade de áudio detectada (" + audioDiscontinuityCount + "/"
                            + MAX_AUDIO_DISCONTINUITY_RETRY + ")");

                    if (audioDiscontinuityCount <= MAX_AUDIO_DISCONTINUITY_RETRY) {
                        // Live retries pass -1 and so rejoin at the default position; VOD passes
                        // the current position, which initialize ignores at 10 s or less.
                        long resumePosition = isVodContent && player != null ? player.getCurrentPosition() : -1;
                        String retryUrl = originalVideoUrl != null ? originalVideoUrl : currentVideoUrl;
                        if (retryUrl == null || retryUrl.isEmpty()) {
                            Log.e(TAG, "❌ URL vazia ao tentar retry por áudio");
                            if (listener != null) {
                                listener.onError("Erro ao retomar reprodução após falha de áudio.");
                            }
                            return;
                        }
                        // release zeroes the discontinuity counters, so they are saved here and
                        // restored after initialize. Otherwise the window would never reach its
                        // limit.
                        int savedDiscontinuityCount = audioDiscontinuityCount;
                        long savedDiscontinuityMs = lastAudioDiscontinuityMs;
                        // This release stamps the session gap. The release inside initialize then
                        // finds nothing active and leaves the stamp unchanged.
                        release();
                        reinitializeForRetry = true;
                        initialize(context, retryUrl, resumePosition, listener);
                        audioDiscontinuityCount = savedDiscontinuityCount;
                        lastAudioDiscontinuityMs = savedDiscontinuityMs;
                        return;
                    }
                }

                // A progressive VOD file has no lower-resolution variant, so a codec error there
                // ends the session immediately.
                if (isVodContent && isCodecError(error) && !isAdaptiveSource) {
                    Log.w(TAG, "⚠️ VOD progressivo sem variantes - exibindo erro e encerrando");
                    release();
                    if (listener != null) {
                        listener.onError(getErrorMessage(error));
                    }
                    return;
                }

                // Adaptive VOD steps the cap down one level and persists it: 0 to 1 caps at 1080p,
                // 1 to 2 caps at 720p. At level 2 the error falls through.
                if (isVodContent && isCodecError(error) && vodFallbackLevel < 2) {
                    int nextLevel = vodFallbackLevel + 1;
                    Log.w(TAG, "⬇️ VOD fallback: aplicando level=" + nextLevel
                            + " após erro de codec");
                    saveVodFallbackLevel(nextLevel);
                    vodFallbackLevel = nextLevel;
                    // Resume position for the capped retry; initialize keeps it only when it is
                    // beyond 10 s.
                    long resumePosition = player != null ? player.getCurrentPosition() : -1;
                    String retryUrl = originalVideoUrl != null ? originalVideoUrl : currentVideoUrl;
                    if (retryUrl == null || retryUrl.isEmpty()) {
                        Log.e(TAG, "❌ URL vazia ao tentar fallback de qualidade");
                        if (listener != null) {
                            listener.onError("Erro ao retomar reprodução após fallback de qualidade.");
                        }
                        return;
                    }
                    release();
                    reinitializeForRetry = true;
                    initialize(context, retryUrl, resumePosition, listener);
                    return;
                }

                String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
                // The behind-live-window error code is tried alongside the behind-live-window text;
                // for VOD a match is reported to the listener.
                if (causeMsg != null && (causeMsg.contains("BehindLiveWindow") ||
                        causeMsg.contains("behind live window") ||
                        error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)) {

                    Log.w(TAG, "⚠️ BehindLiveWindowException ou timeout - tentando reconectar");

                    // Live streams are rejoined at the live edge on the same player, without a
                    // rebuild. VOD gets the mapped error message instead.
                    if (player != null && !isVodContent) {
                        try {
                            player.seekToDefaultPosition();
                            player.prepare();
                            Log.d(TAG, "✅ Reconectado após erro de stream ao vivo");
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Erro ao reconectar após BehindLiveWindowException", e);
                            if (listener != null) {
                                listener.onError("Perdemos conexão com o stream ao vivo.\n\n"
                                        + "Tente novamente.");
                            }
                            return;
                        }
                    }
                    if (listener != null)
                        listener.onError(getErrorMessage(error));
                    return;
                }

                // Parsing and source errors rebuild the session. VOD backs up 30 s: 95000 resumes
                // at 65000, while 20000 gives 0 and so restarts from the beginning.
                if (isParsingOrSourceError(error)) {
                    Log.w(TAG, "⚠️ Erro de parsing/source detectado - tentando reconectar");
                    
                    long resumePosition = -1;
                    if (isVodContent && player != null) {
                        long currentPos = player.getCurrentPosition();
                        resumePosition = Math.max(0, currentPos - 30000);
                        Log.w(TAG, "📍 Posição atual: " + currentPos + "ms, voltando para: " + resumePosition + "ms");
                    }
                    
                    String retryUrl = originalVideoUrl != null ? originalVideoUrl : currentVideoUrl;
                    if (retryUrl != null && !retryUrl.isEmpty()) {
                        // After two retries the error falls through to the 404 check and then to
                        // the final error report.
                        parsingRetryCount++;
                        if (parsingRetryCount <= MAX_PARSING_RETRY) {
                            Log.w(TAG, "🔄 Retry de parsing (" + parsingRetryCount + "/" + MAX_PARSING_RETRY +
                                    ") - voltando 30s para posição: " + resumePosition + "ms");
                            release();
                            reinitializeForRetry = true;
                            initialize(context, retryUrl, resumePosition, listener);
                            return;
                        } else {
                            Log.e(TAG, "❌ Máximo de retries de parsing atingido");
                        }
                    }
                }

                // A 404 tries the next URL variant from removeExtensionSafely. When the variants
                // run out, the original URL comes back and the error is reported.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) cause;
                    if (httpError.responseCode == 404 && retryCount < MAX_RETRY_COUNT && originalVideoUrl != null
                            && context != null) {
                        retryCount++;
                        Log.w(TAG, "⚠️ Erro 404. Tentando extensão alternativa (" + retryCount + "/" + MAX_RETRY_COUNT
                                + ")");
                        String newUrl = removeExtensionSafely(originalVideoUrl, retryCount);
                        if (newUrl != null && !newUrl.equals(originalVideoUrl)) {
                            Log.i(TAG, "🔄 404 retry URL: " + newUrl);
                            release();
                            // initialize resets retryCount and overwrites originalVideoUrl, so
                            // both are saved here and put back after the call.
                            String savedOriginal = originalVideoUrl;
                            int savedRetry = retryCount;
                            reinitializeForRetry = true;
                            initialize(context, newUrl, -1, listener);
                            originalVideoUrl = savedOriginal;
                            retryCount = savedRetry;
                        } else {
                            Log.e(TAG, "❌ 404: sem variante de URL diferente da original; encerrando retries");
                            if (listener != null) {
                                listener.onError(getErrorMessage(error));
                            }
                        }
                        return;
                    }
                }

                // Final step: any error no earlier step handled is shown with its mapped user
                // message.
                if (listener != null)
                    listener.onError(getErrorMessage(error));
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                lastSelectedVideoFormat = findSelectedVideoFormat(tracks);
                
                // Any HEVC 4K track blocks playback, even one that is not selected. The player is
                // stopped and dropped directly, so the tick and the cache hold remain until
                // release is called.
                if (hasHEVC4KTrack(tracks) && !isHEVC4KSupported()) {
                    Log.w(TAG, "⚠️ HEVC 4K detectado mas NÃO suportado - interrompendo playback");
                    
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    
                    if (listener != null) {
                        listener.onError("Este dispositivo não suporta conteúdo 4K HEVC");
                    }
                    
                    return;
                }
                
                if (lastSelectedVideoFormat != null) {
                    boolean is4k = is4kFormat(lastSelectedVideoFormat);
                    // Only the selected track is checked for 4K, and it is blocked only on a weak
                    // TV box that is also low on memory.
                    if (is4k && shouldBlock4kOnWeakDevice()) {
                        Log.w(TAG, "⚠️ 4K detectado em dispositivo fraco com pouca memória - bloqueando reprodução");
                        
                        if (player != null) {
                            player.stop();
                            player.release();
                            player = null;
                        }
                        
                        if (listener != null) {
                            listener.onError("Este dispositivo tem pouca memória para reproduzir conteúdo 4K.");
                        }
                        
                        return;
                    }
                }
                
                Log.d(TAG, "✅ Tracks changed - sem problemas de compatibilidade detectados");
            }
        };
    }

    private AnalyticsListener analyticsListener;

    /**
     * The same PlaybackException also arrives here. Whichever listener sees it first restarts; the
     * other then finds softwareFallbackUsedForItem set and returns false, so only one restart
     * happens.
     */
    private AnalyticsListener createAnalyticsListener() {
        return new AnalyticsListener() {
            @Override
            public void onPlayerError(EventTime eventTime, PlaybackException error) {
                trySoftwareDecoderFallback(error, "onPlayerError(Analytics)");
            }
        };
    }

    /**
     * Returns the first selected track of the first video group that has one, or null when no
     * video track is selected.
     */
    private Format findSelectedVideoFormat(Tracks tracks) {
        if (tracks == null)
            return null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO)
                continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    private String formatSummary(Format format) {
        if (format == null)
            return "formato desconhecido";

        StringBuilder sb = new StringBuilder();
        sb.append(format.sampleMimeType != null ? format.sampleMimeType : "mime?");
        if (format.codecs != null) {
            sb.append(", codecs=").append(format.codecs);
        }
        if (format.width > 0 && format.height > 0) {
            sb.append(", res=").append(format.width).append("x").append(format.height);
        }
        if (format.frameRate > 0) {
            sb.append(", fps=").append(format.frameRate);
        }
        return sb.toString();
    }

    /**
     * Either dimension is enough, so 3840x1600 counts as 4K.
     */
    private boolean is4kFormat(Format format) {
        if (format == null) return false;
        return format.height >= 2160 || format.width >= 3840;
    }

    /**
     * Blocks only when the hardware profile is WEAK_TV_BOX and memory is low. Any exception means
     * no block.
     */
    private boolean shouldBlock4kOnWeakDevice() {
        if (context == null) return false;
        try {
            CodecFallbackRenderersFactory.HardwareProfile profile =
                    CodecFallbackRenderersFactory.getHardwareProfile(context);
            if (profile != CodecFallbackRenderersFactory.HardwareProfile.WEAK_TV_BOX) {
                return false;
            }
            return isSystemLowMemory();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Low memory means the system flag is set or less than 15% is free. For example, 250 MB
     * available of 2048 MB is 250*100/2048 = 12, which counts as low.
     */
    private boolean isSystemLowMemory() {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.lowMemory) return true;
            // Menos de 15% livre
            long total = info.totalMem;
            long avail = info.availMem;
            if (total > 0 && (avail * 100 / total) < 15) return true;
        } catch (Exception ignored) { }
        return false;
    }
    
    /**
     * Starts from PlayerConfig's parameters and adds a size cap only for adaptive VOD with a
     * positive level. Level 1 caps at 1920x1080, and any higher level at 1280x720.
     */
    private TrackSelectionParameters buildTrackSelectionParametersWithVodFallback(Context context) {
        TrackSelectionParameters baseParams = PlayerConfig.buildTrackSelectionParameters(context);
        
        if (!isVodContent || !isAdaptiveSource || vodFallbackLevel <= 0) {
            return baseParams;
        }
        
        TrackSelectionParameters.Builder builder = baseParams.buildUpon();
        
        if (vodFallbackLevel == 1) {
            builder.setMaxVideoSize(1920, 1080);
        } else {
            builder.setMaxVideoSize(1280, 720);
        }
        
        return builder.build();
    }

    /**
     * Returns 0 when there is no context or the read fails, which means no cap.
     */
    private int getSavedVodFallbackLevel() {
        if (context == null) return 0;
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_VOD_FALLBACK_LEVEL, 0);
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Falha ao ler VOD fallback persistente", e);
            return 0;
        }
    }

    /**
     * Clamps to 0..2 before writing. The write is asynchronous, and the in-memory vodFallbackLevel
     * is set separately by the caller.
     */
    private void saveVodFallbackLevel(int level) {
        if (context == null) return;
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_VOD_FALLBACK_LEVEL, Math.max(0, Math.min(level, 2)))
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Falha ao salvar VOD fallback persistente", e);
        }
    }

    /**
     * Builds URL variants for 404 retries. The query string is split off, a known media extension
     * is stripped, each suffix is appended and the query re-attached. Variants equal to the input
     * are skipped, and attempt n returns the nth remaining variant.
     */
    private String removeExtensionSafely(String url, int attempt) {
        if (url == null || url.isEmpty()) return url;

        String base = url;
        String query = "";
        int qpos = base.indexOf('?');
        if (qpos >= 0) {
            query = base.substring(qpos);
            base = base.substring(0, qpos);
        }

        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            String extNoDot = base.substring(dot + 1);
            if (extNoDot.matches("(?i)(mp4|m3u8|ts|mkv|avi|hls)")) {
                base = base.substring(0, dot);
            }
        }

        List<String> variants = new ArrayList<>();
        for (String ext : EXTENSIONS_TO_TRY) {
            String candidate = base + ext + query;
            if (!candidate.equals(url)) {
                variants.add(candidate);
            }
        }

        int index = attempt - 1;
        if (index >= 0 && index < variants.size()) {
            return variants.get(index);
        }
        // When the attempt is out of range, the input comes back unchanged; the caller treats that
        // as the end of retries.
        return url;
    }

    /**
     * Restarts only once per item. Network and HTTP failures are excluded, so decoder-like text
     * inside a connection error does not trigger a software restart.
     */
    private boolean trySoftwareDecoderFallback(PlaybackException error, String source) {
        if (softwareFallbackUsedForItem || forceSoftwareDecoderAll)
            return false;

        if (isNetworkOrHttpError(error))
            return false;

        if (!isRealCodecError(error))
            return false;

        return restartWithSoftwareDecoder(source, error);
    }

    private boolean trySoftwareDecoderFallback(Throwable error, String source) {
        if (softwareFallbackUsedForItem || forceSoftwareDecoderAll)
            return false;

        if (!isRealCodecErrorMessage(error))
            return false;

        return restartWithSoftwareDecoder(source, error);
    }

    /**
     * Sets both flags before rebuilding, so the retried initialize (with reinitializeForRetry)
     * keeps the software renderers. Returns true when a rebuild was started.
     */
    private boolean restartWithSoftwareDecoder(String source, Throwable error) {
        Log.w(TAG, "⚠️ Erro de codec real detectado (" + source + ") - forçando decoder SOFTWARE");
        softwareFallbackUsedForItem = true;
        forceSoftwareDecoderAll = true;
        // The current position is carried into the rebuild; initialize applies it only to VOD
        // beyond 10 s.
        long resumePosition = player != null ? player.getCurrentPosition() : -1;
        String retryUrl = originalVideoUrl != null ? originalVideoUrl : currentVideoUrl;
        if (retryUrl == null || retryUrl.isEmpty()) {
            Log.e(TAG, "❌ URL vazia ao tentar fallback de software");
            if (listener != null) {
                listener.onError("Erro ao retomar reprodução após fallback de decoder.");
            }
            return false;
        }
        release();
        reinitializeForRetry = true;
        initialize(context, retryUrl, resumePosition, listener);
        return true;
    }

    /**
     * A real codec error is a decoder init or decoding error code, a video decoder exception as
     * the cause, or decoder failure text in the combined lower-cased messages.
     */
    private boolean isRealCodecError(PlaybackException error) {
        if (error == null)
            return false;

        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }

        Throwable cause = error.getCause();
        if (cause instanceof MediaCodecVideoDecoderException) {
            return true;
        }

        String message = error.getMessage() != null ? error.getMessage() : "";
        String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        String fullMessage = (message + " " + causeMsg).toLowerCase();

        return containsDecoderSignature(fullMessage);
    }

    private boolean isRealCodecErrorMessage(Throwable error) {
        if (error == null)
            return false;

        String message = error.getMessage() != null ? error.getMessage() : "";
        String fullMessage = message.toLowerCase();

        return containsDecoderSignature(fullMessage);
    }

    /**
     * Matches decoder failure text case-insensitively on input that is already lower-cased. Any
     * message that mentions "omx" counts.
     */
    private boolean containsDecoderSignature(String fullMessage) {
        if (fullMessage == null || fullMessage.isEmpty())
            return false;

        boolean hasOmxVideo = fullMessage.contains("omx") && fullMessage.contains("video");
        boolean hasOmx = fullMessage.contains("omx");

        return fullMessage.contains("unrecognized profile/level")
                || fullMessage.contains("setportmode failed")
                || fullMessage.contains("decoder init failed")
                || fullMessage.contains("decoder initialization failed")
                || fullMessage.contains("format_supported=false")
                || fullMessage.contains("no_exceeds_capabilities")
                || fullMessage.contains("exceeds_capabilities")
                || fullMessage.contains("decoder failed")
                || hasOmxVideo
                || hasOmx;
    }

    /**
     * Timeouts, connection failures, bad HTTP status, missing files, and a 404 response cause all
     * count as network errors.
     */
    private boolean isNetworkOrHttpError(PlaybackException error) {
        if (error == null)
            return false;

        if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
            return true;
        }

        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return true;
        }

        Throwable cause = error.getCause();
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode == 404;
        }

        return false;
    }

    /**
     * Broader than isRealCodecError: any mention of "codec" or the listed buffer and capability
     * markers counts. It decides the VOD progressive-stop and resolution-cap steps.
     */
    private boolean isCodecError(PlaybackException error) {
        if (error == null)
            return false;

        Throwable cause = error.getCause();

        if (cause instanceof MediaCodecVideoDecoderException) {
            return true;
        }

        String message = error.getMessage() != null ? error.getMessage() : "";
        String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        String fullMessage = (message + " " + causeMsg).toLowerCase();

        return fullMessage.contains("codec") ||
                fullMessage.contains("avc1") ||
                fullMessage.contains("exceeds_capabilities") ||
                fullMessage.contains("no_support") ||
                fullMessage.contains("nosupport") ||
                fullMessage.contains("storemetadatainbuffers") ||
                fullMessage.contains("dequeuebuffer") ||
                fullMessage.contains("omx.rk.video_decoder");
    }

    private boolean isAvcCodecError(PlaybackException error) {
        if (error == null)
            return false;

        Throwable cause = error.getCause();
        String message = error.getMessage() != null ? error.getMessage() : "";
        String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        String fullMessage = (message + " " + causeMsg).toLowerCase();

        return fullMessage.contains("avc") || fullMessage.contains("h264") || fullMessage.contains("avc1");
    }

    private boolean isAudioDiscontinuity(PlaybackException error) {
        if (error == null)
            return false;

        Throwable cause = error.getCause();
        // Matches by simple class name or by message text, so the check does not depend on a
        // specific exception class being importable.
        if (cause != null && cause.getClass().getSimpleName().contains("UnexpectedDiscontinuityException")) {
            return true;
        }

        String message = error.getMessage() != null ? error.getMessage() : "";
        String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        String fullMessage = (message + " " + causeMsg).toLowerCase();

        return fullMessage.contains("audio sink error")
                || fullMessage.contains("unexpected audio track timestamp discontinuity")
                || fullMessage.contains("unexpecteddiscontinuityexception");
    }

    /**
     * Matches malformed-container and manifest error codes, a cause class whose name contains
     * ParserException or DataSourceException, or malformed-stream text.
     */
    private boolean isParsingOrSourceError(PlaybackException error) {
        if (error == null) return false;
        
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) {
            return true;
        }
        
        Throwable cause = error.getCause();
        if (cause != null) {
            String causeClass = cause.getClass().getName();
            if (causeClass.contains("ParserException") || causeClass.contains("DataSourceException")) {
                return true;
            }
        }
        
        String message = error.getMessage() != null ? error.getMessage() : "";
        String causeMsg = cause != null && cause.getMessage() != null ? cause.getMessage() : "";
        String fullMessage = (message + " " + causeMsg).toLowerCase();
        
        return fullMessage.contains("invalid nal") ||
               fullMessage.contains("contentismalformed") ||
               fullMessage.contains("parserexception") ||
               fullMessage.contains("malformed") ||
               fullMessage.contains("unexpected end of stream") ||
               fullMessage.contains("source error");
    }
    
    /**
     * Replaces any previous tick with a new main-looper loop that runs now and then every second.
     * It reports duration 0 when unknown and runs the buffering watchdog. The loop keeps
     * rescheduling even when the player is null, until stopProgressUpdates.
     */
    private void startProgressUpdates() {
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null && listener != null) {
                    long position = player.getCurrentPosition();
                    long duration = player.getDuration();
                    if (duration == C.TIME_UNSET || duration <= 0) {
                        duration = 0;
                    }
                    listener.onProgressUpdate(position, duration);
                    checkBufferingTimeout();
                }
                if (progressHandler != null)
                    progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Removing every callback also cancels the next scheduled tick; startProgressUpdates creates a
     * new handler.
     */
    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressRunnable = null;
        }
    }

    /**
     * Goes straight to the player; the listener records this as a user request, so userPaused
     * follows play and pause.
     */
    public void play() {
        if (player != null)
            player.play();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    /**
     * Clamps near the end and ignores the call unless the player is READY. For example, with
     * duration 60000 a request of 59700 becomes 59000; while buffering, the request is only
     * logged.
     */
    public void seekTo(long position) {
        if (player == null) {
            Log.w(TAG, "⚠️ Cannot seek: player is null");
            return;
        }

        long duration = player.getDuration();
        if (duration > 0 && duration != C.TIME_UNSET) {
            if (position > duration - 500) {
                position = Math.max(0, duration - 1000);
            }
        }

        position = Math.max(0, position);

        if (player.getPlaybackState() == Player.STATE_READY) {
            try {
                player.seekTo(position);
                Log.d(TAG, "▶️ Seek executado: " + position + "ms");
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro ao fazer seek", e);
                if (listener != null) {
                    listener.onError("Erro ao avançar no vídeo.\n\nTente escolher outra posição.");
                }
            }
        } else {
            Log.w(TAG, "⚠️ Player não está pronto para seek (estado: " + player.getPlaybackState() + ")");
        }
    }


    /**
     * Clamps to [0, duration] when the duration is known, otherwise only to 0. It seeks in any
     * state.
     */
    public void seekRelative(long offset) {
        if (player != null) {
            long pos = player.getCurrentPosition() + offset;
            long duration = player.getDuration();
            if (duration > 0 && duration != C.TIME_UNSET)
                pos = Math.max(0, Math.min(pos, duration));
            else
                pos = Math.max(0, pos);
            player.seekTo(pos);
        }
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Returns 0 for an unknown duration or no player, the same value the progress tick reports.
     */
    public long getDuration() {
        if (player != null) {
            long duration = player.getDuration();
            return duration != C.TIME_UNSET && duration > 0 ? duration : 0;
        }
        return 0;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
    
    /**
     * Sleeps on the calling thread for whatever remains of the 350 ms gap. Released 100 ms ago
     * gives a 250 ms sleep; no earlier release or a long-past one returns at once. An interrupt
     * ends the wait and restores the interrupt flag.
     */
    private void waitForSessionGap() {
        long lastRelease;
        synchronized (SESSION_GATE_LOCK) {
            lastRelease = lastReleaseUptimeMs;
        }

        if (lastRelease <= 0) return;

        long elapsed = SystemClock.uptimeMillis() - lastRelease;
        long sleepMs = MIN_SESSION_GAP_MS - elapsed;
        if (sleepMs <= 0) return;

        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tears the session down in order: stop the tick, detach the listeners so no late callbacks
     * arrive, release the player, return the cache hold, stamp the gap, trim caches, and reset the
     * buffering and audio counters. Calling it twice is harmless, because the second call finds
     * nothing active and leaves the stamp unchanged.
     */
    public void release() {
        stopProgressUpdates();

        boolean sessionWasActive = (player != null) || cacheHeld;

        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
                playerListener = null;
            }
            if (analyticsListener != null) {
                player.removeAnalyticsListener(analyticsListener);
                analyticsListener = null;
            }
            player.release();
            player = null;
        }
        
        // The finally block clears cacheHeld even if the cache release throws, so the cache is
        // never released twice.
        if (cacheHeld) {
            try {
                if (context != null && context.getApplicationContext() instanceof TvOnlinePlusApplication) {
                    TvOnlinePlusApplication.releaseSimpleCache();
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Erro ao liberar SimpleCache (ignorando): " + e.getMessage());
            } finally {
                cacheHeld = false;
            }
        }
        
        // The gap is stamped only when a player or cache hold existed, so releasing an empty
        // manager does not delay the next session.
        if (sessionWasActive) {
            synchronized (SESSION_GATE_LOCK) {
                lastReleaseUptimeMs = SystemClock.uptimeMillis();
            }
        }

        // Limpar caches não-essenciais imediatamente após release
        try {
            if (context != null && context.getApplicationContext() instanceof TvOnlinePlusApplication) {
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) context.getApplicationContext();
                if (app.getMemoryMonitor() != null) {
                    app.getMemoryMonitor().clearNonEssentialCaches(true);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro na limpeza pós-release: " + e.getMessage());
        }

        // The per-item fallback flags are not reset here; only a fresh initialize clears them.
        isInitialized = false;
        
        audioDiscontinuityCount = 0;
        lastAudioDiscontinuityMs = 0;
        bufferingStartTime = 0;
        lastPositionWhenBuffering = 0;
        bufferingTimeoutDetected = false;

        Log.d(TAG, "🗑️ PlaybackManager released");
    }

    /**
     * Maps an error to a user message, checking in order: unsupported-format markers, then audio
     * decoder failures, then 4K resolution or HEVC text, then behind-live-window, then HTTP
     * status, then a video decoder exception, and finally error codes. The first match wins.
     */
    private String getErrorMessage(PlaybackException error) {
        Throwable cause = error.getCause();
        String message = cause != null ? cause.getMessage() : "";
        String extendedMessage = error.toString();
        String lower = (message + " " + extendedMessage).toLowerCase();

        if (lower.contains("nosupport") ||
                lower.contains("no_support") ||
                lower.contains("codec.profilelevel") ||
                lower.contains("exceeds_capabilities") ||
                lower.contains("omx.rk.video_decoder") ||
                lower.contains("decoder failed")) {
            return "Este dispositivo não suporta este formato";
        }

        boolean isAudio = (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) &&
                (lower.contains("audiocodecrenderer") ||
                lower.contains("audio codec") ||
                lower.contains("mediacodecaudiorenderer") ||
                lower.contains("c2.android.aac.decoder") ||
                lower.contains("aac.decoder") ||
                (error.getCause() != null && error.getCause().getClass().getSimpleName().contains("MediaCodec")));

        if (isAudio) {
            return "Este dispositivo não suporta este formato";
        }

        boolean is4k = false;
        // Finds "res=WxH" in the error text; "res=3840x2160" marks the error as 4K.
        java.util.regex.Pattern resPattern = java.util.regex.Pattern.compile("res=(\\d+)x(\\d+)");
        java.util.regex.Matcher matcher = resPattern.matcher(message + " " + extendedMessage);
        if (matcher.find()) {
            try {
                int width = Integer.parseInt(matcher.group(1));
                int height = Integer.parseInt(matcher.group(2));
                is4k = (width >= 3840 || height >= 2160);
            } catch (NumberFormatException e) {
                // Ignorar
            }
        }

        if (is4k || (!isAudio && (lower.contains("hevc") || lower.contains("h265") || lower.contains("h.265")))) {
            return "Este dispositivo não suporta vídeos 4K";
        }

        if (message != null && message.contains("BehindLiveWindow")) {
            return "Erro de conexão";
        }

        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            // 404 asks the user to check internet and account, 401 and 403 suggest trying later,
            // and any other status is reported as a connection error.
            if (responseCode == 404) {
                return "Não foi possível reproduzir. Verifique sua internet, conta e tente novamente.";
            } else if (responseCode == 403 || responseCode == 401) {
                return "Não foi possível reproduzir. Tente mais tarde.";
            } else {
                return "Erro de conexão";
            }
        }

        if (cause instanceof MediaCodecVideoDecoderException) {
            return "Este dispositivo não suporta este formato";
        }

        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                return "Este dispositivo não suporta este formato";

            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "Erro de conexão";

            default:
                return "Erro na reprodução. Tente novamente.";
        }
    }

    /**
     * Scans every decoder for an HEVC type that supports 3840x2160 and lists a profile/level entry
     * with profile at least 1 and level at least 2048. If the scan itself throws, it returns true,
     * so a failed query never blocks playback.
     */
    private boolean isHEVC4KSupported() {
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            List<MediaCodecInfo> codecInfos = Arrays.asList(codecList.getCodecInfos());

            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo.isEncoder()) continue;

                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC) || 
                        type.contains("hevc")) {
                        try {
                            MediaCodecInfo.CodecCapabilities caps = 
                                codecInfo.getCapabilitiesForType(type);
                            
                            if (caps == null) continue;
                            
                            if (caps.getVideoCapabilities() != null &&
                                caps.getVideoCapabilities().isSizeSupported(3840, 2160)) {
                                
                                if (caps.profileLevels != null) {
                                    for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                                        if (level.profile >= 1 && level.level >= 2048) {
                                            Log.d(TAG, "✅ HEVC 4K suportado pelo codec: " + codecInfo.getName());
                                            return true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Erro ao verificar capacidades do codec " + codecInfo.getName(), e);
                        }
                    }
                }
            }
            
            Log.w(TAG, "⚠️ HEVC 4K NÃO suportado - nenhum codec compatível encontrado");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar suporte HEVC 4K", e);
            return true;
        }
    }

    /**
     * Checks every video track, selected or not. A mime type containing "hevc" or "h265" with
     * either dimension at 4K counts.
     */
    private boolean hasHEVC4KTrack(Tracks tracks) {
        if (tracks == null) return false;

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO && group.length > 0) {
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    if (format != null) {
                        boolean isHEVC = format.sampleMimeType != null && 
                            (format.sampleMimeType.contains("hevc") || 
                             format.sampleMimeType.contains("h265"));
                        
                        boolean is4K = format.width >= 3840 || format.height >= 2160;
                        
                        if (isHEVC && is4K) {
                            Log.d(TAG, "🎬 Track HEVC 4K detectada: " + format.width + "x" + format.height + 
                                  " (" + format.sampleMimeType + ")");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on each tick and acts only on live streams. A stall is 8 s or more of buffering with
     * the position unchanged since the last check. If the position has moved, the baseline is
     * updated and the check repeats on the next tick.
     */
    private void checkBufferingTimeout() {
        if (bufferingStartTime <= 0 || bufferingTimeoutDetected || player == null) {
            return;
        }
        
        if (isVodContent) return;
        
        long bufferingDuration = System.currentTimeMillis() - bufferingStartTime;
        long duration = player.getDuration();
        boolean hasKnownLength = duration > 0 && duration != C.TIME_UNSET;
        
        long expectedTimeout = BUFFERING_TIMEOUT_WITH_LENGTH_MS;
        if (isVodContent && !hasKnownLength) {
            expectedTimeout = BUFFERING_TIMEOUT_MS;
        }
        
        if (bufferingDuration >= expectedTimeout) {
            long currentPosition = player.getCurrentPosition();
            
            // Example: buffering starts at position 5000; at 8 s still 5000 is a stall. If it is
            // 5400 instead, the baseline becomes 5400, and a tick one second later still at 5400
            // is a stall.
            if (currentPosition == lastPositionWhenBuffering) {
                Log.w(TAG, "⏰ Buffering infinito detectado! Duração: " + bufferingDuration +
                        "ms, Posição: " + currentPosition + ", Duration: " + player.getDuration() + 
                        ", Timeout esperado: " + expectedTimeout + "ms");
                
                bufferingTimeoutDetected = true;
                
                // Progressive recovery runs only when PlayerResetManager is not already
                // recovering. Its outcome reaches the owner through
                // onProgressiveRecoverySucceeded, onProgressiveRecoveryFailed or
                // onLaunchExternalPlayerRequested.
                if (playerResetManager != null && !playerResetManager.isInRecovery()) {
                    Log.w(TAG, "🚨 Iniciando progressive recovery para buffering infinito");
                    
                    String errorDescription = "Buffering timeout após " + bufferingDuration + "ms na posição " + currentPosition;
                    playerResetManager.startProgressiveRecovery(currentVideoUrl, errorDescription, new PlayerResetManager.RecoveryListener() {
                        @Override
                        public void onRecoveryStarted(PlayerResetManager.RecoveryStrategy strategy, int attempt) {
                            Log.w(TAG, "🔄 Recovery iniciado: " + strategy.getDescription() + " (tentativa " + attempt + ")");
                        }
                        
                        @Override
                        public void onRecoverySucceeded(PlayerResetManager.RecoveryStrategy strategy, long recoveryTime) {
                            Log.w(TAG, "✅ Progressive recovery SUCESSO: " + strategy.getDescription() + " em " + recoveryTime + "ms");
                            
                            if (listener != null) {
                                listener.onProgressiveRecoverySucceeded(strategy.getDescription(), recoveryTime);
                            }
                        }
                        
                        @Override
                        public void onRecoveryFailed(PlayerResetManager.RecoveryStrategy strategy, String error) {
                            Log.w(TAG, "❌ Recovery falhou: " + strategy.getDescription() + " - " + error);
                        }
                        
                        @Override
                        public void onAllRecoveryStrategiesExhausted(String finalError) {
                            Log.e(TAG, "💀 Todas as estratégias de recovery falharam: " + finalError);
                            
                            if (listener != null) {
                                listener.onProgressiveRecoveryFailed(finalError);
                            }
                        }
                        
                                            @Override
                    public MediaSource createMediaSourceWithStrategy(String url, PlayerResetManager.RecoveryStrategy strategy) {
                        // Each recovery strategy gets an HTTP source built from this manager's
                        // headers and cookies, so retries keep the same session credentials.
                        DataSource.Factory dataSourceFactory = createDataSourceFactoryForRecoveryStrategy(strategy, url);
                        return playerResetManager.createMediaSourceWithStrategy(url, strategy, dataSourceFactory);
                    }
                    
                    @Override
                    public void launchExternalPlayer(String url) {
                        Log.w(TAG, "🚀 Lançando player externo para: " + url);
                        if (listener != null) {
                            listener.onLaunchExternalPlayerRequested(url);
                        }
                    }
                });
                } else {
                    // Recovery progressivo indisponível – usar heurísticas de fallback locais
                    if (forceSoftwareDecoderAll && !allowHardwareOnWeakDevice &&
                        CodecFallbackRenderersFactory.isWeakTvBox(context)) {
                        // On a weak TV box already forced to software decoding, one retry switches
                        // back to hardware decoders. allowHardwareOnWeakDevice stays true for the
                        // item, so this happens once.
                        Log.w(TAG, "🟢 Buffering travado com FFmpeg - liberando MediaCodec no retry");
                        allowHardwareOnWeakDevice = true;
                        forceSoftwareDecoderAll = false;
                        // Position is taken before the player is dropped, because initialize
                        // cannot read it afterwards.
                        long resumePos = player != null ? player.getCurrentPosition() : initialSeekPosition;
                        if (player != null) {
                            player.stop();
                            player.release();
                            player = null;
                        }
                        bufferingStartTime = 0;
                        bufferingTimeoutDetected = false;
                        if (currentVideoUrl != null) {
                            reinitializeForRetry = true;
                            initialize(context, currentVideoUrl, resumePos, listener);
                            // The retry starts playing immediately, even if a resume position made
                            // initialize start it paused.
                            if (player != null) {
                                player.setPlayWhenReady(true);
                            }
                            return;
                        }
                    }
                    // Otherwise a software restart is tried when the selected format is MPEG-2 or
                    // HEVC, when an AVC start is stuck at 0, or when any video track is MPEG-2 or
                    // HEVC.
                    if (shouldTrySoftwareFallbackFromFormat() ||
                        shouldTrySoftwareFallbackForStuckStart(currentPosition) ||
                        hasProblematicVideoTrack(player.getCurrentTracks())) {
                        if (restartWithSoftwareDecoder("bufferingTimeout", null)) {
                            return;
                        }
                    }
                    
                    // When no fallback applies, the player is dropped and the format is reported
                    // as incompatible.
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    
                    if (listener != null) {
                        listener.onError("Este formato de vídeo não é compatível com seu dispositivo");
                    }
                }
            } else {
                lastPositionWhenBuffering = currentPosition;
            }
        }
    }

    /**
     * True for an MPEG-2 or HEVC selected format, but only while the software restart is still
     * unused.
     */
    private boolean shouldTrySoftwareFallbackFromFormat() {
        if (softwareFallbackUsedForItem || forceSoftwareDecoderAll) {
            return false;
        }
        if (lastSelectedVideoFormat == null) {
            return false;
        }
        String mime = lastSelectedVideoFormat.sampleMimeType != null
                ? lastSelectedVideoFormat.sampleMimeType.toLowerCase()
                : "";
        String codecs = lastSelectedVideoFormat.codecs != null
                ? lastSelectedVideoFormat.codecs.toLowerCase()
                : "";
        if (mime.contains("mpeg2") || codecs.contains("mpeg2")) return true;
        if (mime.contains("hevc") || codecs.contains("hevc") || codecs.contains("h265")) return true;
        return false;
    }

    /**
     * Only a start stuck at position 0 with a video/ mime and AVC or H.264 codecs qualifies.
     */
    private boolean shouldTrySoftwareFallbackForStuckStart(long currentPosition) {
        if (softwareFallbackUsedForItem || forceSoftwareDecoderAll) {
            return false;
        }
        if (currentPosition > 0) {
            return false;
        }
        if (lastSelectedVideoFormat == null) {
            return false;
        }
        String mime = lastSelectedVideoFormat.sampleMimeType != null
                ? lastSelectedVideoFormat.sampleMimeType.toLowerCase()
                : "";
        String codecs = lastSelectedVideoFormat.codecs != null
                ? lastSelectedVideoFormat.codecs.toLowerCase()
                : "";
        boolean isAvc = mime.startsWith("video/") && (codecs.contains("avc") || codecs.contains("h264") || mime.contains("avc"));
        return isAvc;
    }

    /**
     * Checks every video track rather than only the selected one, matching MPEG-2 or HEVC by mime
     * type or codec string.
     */
    private boolean hasProblematicVideoTrack(Tracks tracks) {
        if (softwareFallbackUsedForItem || forceSoftwareDecoderAll) {
            return false;
        }
        if (tracks == null) return false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (format == null) continue;
                String mime = format.sampleMimeType != null ? format.sampleMimeType.toLowerCase() : "";
                String codecs = format.codecs != null ? format.codecs.toLowerCase() : "";
                if (mime.contains("mpeg2") || codecs.contains("mpeg2")) {
                    return true;
                }
                if (mime.contains("hevc") || codecs.contains("hevc") || codecs.contains("h265")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void detectCodecError() {
        if (player == null || listener == null) return;
        
        try {
            if (bufferingStartTime > 0) {
                long bufferingDuration = System.currentTimeMillis() - bufferingStartTime;
                if (bufferingDuration > 15000) {
                    Log.w(TAG, "🎯 Possível erro de codec detectado - buffering há " + bufferingDuration + "ms");
                    if (player != null && player.getCurrentTracks() != null) {
                        if (hasHEVC4KTrack(player.getCurrentTracks()) && !isHEVC4KSupported()) {
                            Log.w(TAG, "🎯 Confirmado: HEVC 4K não suportado causando erro");
                            if (player != null) {
                                player.stop();
                                player.release();
                                player = null;
                            }
                            listener.onError("Este dispositivo não suporta conteúdo 4K HEVC");
                            return;
                        }
                    }
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    listener.onError("Este formato de vídeo não é compatível com seu dispositivo");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao detectar codec error", e);
        }
    }

    /**
     * Cria DataSourceFactory específico para VOD com suporte a Range requests configurável
     */
    public DataSource.Factory createVodDataSource(boolean allowRange, int retryCount, String streamUrl) {
        // Builds the VOD source with a fixed user agent and Icy-MetaData, plus cookies and Origin
        // and Referer for the stream host. It uses 20 s timeouts, and allowRange decides whether
        // range requests are sent.
        Map<String, String> defaultRequestProperties = new HashMap<>();
        defaultRequestProperties.put("User-Agent", "HTVIBO");
        defaultRequestProperties.put("Icy-MetaData", "1");
        
        if (streamUrl != null && !streamUrl.isEmpty()) {
            addCookiesToHeaders(defaultRequestProperties, streamUrl);
        }
        addOriginHeaders(defaultRequestProperties, streamUrl);
        
        return new NoRangeHttpDataSource.Factory(
                "HTVIBO",
                20000, 20000,
                true,
                defaultRequestProperties,
                allowRange
        );
    }

    /**
     * Cria DataSourceFactory baseado na estratégia de recovery informada
     */
    private DataSource.Factory createDataSourceFactoryForRecoveryStrategy(PlayerResetManager.RecoveryStrategy strategy, String url) {
        // Only RETRY_WITH_RANGE enables range requests; every other strategy, including unknown
        // ones, uses the same source with ranges off.
        String userAgent = getExoPlayerUserAgent();
        Map<String, String> defaultRequestProperties = new HashMap<>();
        defaultRequestProperties.put("User-Agent", userAgent);
        if (url != null && !url.isEmpty()) {
            addCookiesToHeaders(defaultRequestProperties, url);
        }
        addOriginHeaders(defaultRequestProperties, url);
        
        switch (strategy) {
            case RETRY_WITH_RANGE:
                return new NoRangeHttpDataSource.Factory(userAgent, 20000, 20000, true, defaultRequestProperties, true);
            case RETRY_WITHOUT_RANGE:
            case PROGRESSIVE_DOWNLOAD_ONLY:
            case CHUNKED_LOADING:
                return new NoRangeHttpDataSource.Factory(userAgent, 20000, 20000, true, defaultRequestProperties, false);
            case FORCE_MP4_EXTRACTOR:
            case FORCE_TS_EXTRACTOR:
            case FORCE_MATROSKA_EXTRACTOR:
                return new NoRangeHttpDataSource.Factory(userAgent, 20000, 20000, true, defaultRequestProperties, false);
            default:
                Log.w(TAG, "⚠️ Estratégia desconhecida, usando DataSource padrão: " + strategy);
                return new NoRangeHttpDataSource.Factory(userAgent, 20000, 20000, true, defaultRequestProperties, false);
        }
    }

    /**
     * Falls back to the bare "ExoPlayer" name when no context is set yet.
     */
    private String getExoPlayerUserAgent() {
        if (context == null) {
            return "ExoPlayer";
        }
        return Util.getUserAgent(context, "ExoPlayer");
    }

    /**
     * Builds a Cookie header from the default CookieManager. A cookie matches when the host equals
     * its domain or is a subdomain of it, so ".cdn.tv" matches "a.cdn.tv". Failing that, the store
     * is looked up by URI and then by scheme and host. Any exception, such as a URL with no host,
     * leaves the header out.
     */
    private void addCookiesToHeaders(Map<String, String> defaultRequestProperties, String videoUrl) {
        try {
            java.net.CookieHandler cookieHandler = java.net.CookieHandler.getDefault();
            if (cookieHandler instanceof java.net.CookieManager) {
                java.net.CookieManager cookieManager = (java.net.CookieManager) cookieHandler;
                java.net.CookieStore cookieStore = cookieManager.getCookieStore();
                List<java.net.HttpCookie> allCookies = cookieStore.getCookies();
                
                Log.d(TAG, "🍪 Total de cookies no store: " + allCookies.size());
                
                java.net.URI uri = java.net.URI.create(videoUrl);
                String uriHost = uri.getHost();
                List<java.net.HttpCookie> relevantCookies = new ArrayList<>();
                
                for (java.net.HttpCookie cookie : allCookies) {
                    String cookieDomain = cookie.getDomain();
                    if (cookieDomain != null && cookieDomain.startsWith(".")) {
                        cookieDomain = cookieDomain.substring(1);
                    }
                    
                    if (cookieDomain != null && (uriHost.equals(cookieDomain) || uriHost.endsWith("." + cookieDomain))) {
                        relevantCookies.add(cookie);
                        Log.d(TAG, "🍪 Cookie relevante encontrado: " + cookie.getName() + " (domínio: " + cookie.getDomain() + ")");
                    }
                }
                
                // Only when no domain matched is the store queried by full URI, and then by scheme
                // and host.
                if (relevantCookies.isEmpty()) {
                    List<java.net.HttpCookie> cookies = cookieStore.get(uri);
                    if (!cookies.isEmpty()) {
                        relevantCookies.addAll(cookies);
                        Log.d(TAG, "🍪 Cookies encontrados por URI: " + cookies.size());
                    } else {
                        java.net.URI baseUri = java.net.URI.create(uri.getScheme() + "://" + uri.getHost());
                        List<java.net.HttpCookie> baseCookies = cookieStore.get(baseUri);
                        if (!baseCookies.isEmpty()) {
                            relevantCookies.addAll(baseCookies);
                            Log.d(TAG, "🍪 Cookies encontrados por domínio base: " + baseCookies.size());
                        }
                    }
                }
                
                if (!relevantCookies.isEmpty()) {
                    StringBuilder cookieStringBuilder = new StringBuilder();
                    for (java.net.HttpCookie cookie : relevantCookies) {
                        if (cookieStringBuilder.length() > 0) {
                            cookieStringBuilder.append("; ");
                        }
                        // Cookies are joined as "name=value; name2=value2" with no attributes.
                        cookieStringBuilder.append(cookie.getName()).append("=").append(cookie.getValue());
                    }
                    defaultRequestProperties.put("Cookie", cookieStringBuilder.toString());
                    Log.d(TAG, "🍪 Cookies adicionados aos headers: " + relevantCookies.size() + " cookie(s)");
                    // Valores de cookie não vão para o log
                    Log.d(TAG, "🍪 Cookie header: " + cookieStringBuilder.length() + " caracteres");
                } else {
                    Log.d(TAG, "⚠️ Nenhum cookie encontrado para URL: " + videoUrl);
                    Log.d(TAG, "⚠️ Domínio do stream: " + uriHost);
                    Log.d(TAG, "⚠️ Cookies disponíveis no store: " + allCookies.size());
                    for (java.net.HttpCookie cookie : allCookies) {
                        Log.d(TAG, "  - " + cookie.getName() + " (domínio: " + cookie.getDomain() + ")");
                    }
                }
            } else {
                Log.d(TAG, "⚠️ CookieHandler não é CookieManager, cookies não podem ser obtidos");
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro ao obter cookies: " + e.getMessage(), e);
        }
    }

    private void addOriginHeaders(Map<String, String> defaultRequestProperties, String videoUrl) {
        if (defaultRequestProperties == null || videoUrl == null || videoUrl.isEmpty()) {
            return;
        }

        try {
            java.net.URI uri = java.net.URI.create(videoUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) {
                return;
            }

            String origin = scheme + "://" + host;
            if (uri.getPort() > 0) {
                origin += ":" + uri.getPort();
            }

            defaultRequestProperties.put("Origin", origin);
            defaultRequestProperties.put("Referer", origin + "/");
        } catch (Exception e) {
        }
    }

    /**
     * Inicializa o player usando um MediaSource externo.
     * 
     * @param mediaSource MediaSource externo
     * @param autoPlay Se true, inicia a reprodução automaticamente
     * @return ExoPlayer configurado, ou null em caso de erro
     */
    public ExoPlayer initializePlayer(MediaSource mediaSource, boolean autoPlay) {
        // Builds a player for a MediaSource the caller supplies, always with the software-fallback
        // renderers and the adaptive load control. It does not call prepare, so the caller must
        // prepare the returned player. It skips the cache, cookie and session-gap setup that
        // initialize performs.
        try {
            if (player != null) {
                player.release();
            }
            
            LoadControl loadControl = AdaptivePlayerConfig.createAdaptiveLoadControl(context, isVodContent ? "vod" : "live");
            CodecFallbackRenderersFactory renderersFactory = new CodecFallbackRenderersFactory(context,
                true,
                true);
            player = new ExoPlayer.Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .setLoadControl(loadControl)
                    .build();

            player.setMediaSource(mediaSource);
            
            playerListener = createPlayerListener();
            player.addListener(playerListener);
            analyticsListener = createAnalyticsListener();
            player.addAnalyticsListener(analyticsListener);
            
            player.setPlayWhenReady(autoPlay);
            
            return player;
        } catch (Exception e) {
            Log.e(TAG, "❌ Error initializing player with MediaSource: " + e.getMessage(), e);
            return null;
        }
    }
    
    private String buildUnsupportedFormatMessage(Format format) {
        return "Formato de vídeo não suportado pelo dispositivo.\n\n" +
                "Este conteúdo excede as capacidades de decodificação desta TV Box.\n\n" +
                "Sugestões:\n" +
                "• Tente uma versão em qualidade menor (HD/FHD)\n" +
                "• Escolha outro filme/episódio";
    }

    /**
     * May be null between sessions or after a track or buffering check has dropped the player.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Takes effect at the next initialize; the current session keeps its cache hold.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * Replaces the callback target without touching the player. Later events, and later retries
     * started from this manager, go to the new listener.
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
