/*
 * Plays one video full screen, either by taking over the player the channels screen is already
 * playing or by running its own PlaybackManager. onCreate reads the extras, builds a PlayerView
 * without ExoPlayer's controller, adds VOD controls only for non-live content, then chooses one of
 * the two paths. activePlayer() returns whichever player is in use, so controls, seeking and
 * pause/resume act on it. Progress reaches the controls from a 1 s polling Runnable for the shared
 * player or from PlaybackManager callbacks for its own. onDestroy detaches the shared player
 * without releasing it, releases its own, and may broadcast the return to the mini-player.
 */
package com.dalnero.fusion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.dalnero.fusion.databinding.ActivityPlayerBinding;
import com.dalnero.fusion.dialogs.ErrorDialog;
import com.dalnero.fusion.player.PlaybackManager;
import com.dalnero.fusion.player.PlayerConfig;
import com.dalnero.fusion.player.PlayerViewController;
import com.dalnero.fusion.utils.DebugLogger;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.XtreamDataManager;

/**
 * Player em tela cheia aberto pela Home (itens com URL direta, "Continuar assistindo" ao vivo) e
 * pela tela de Canais (itens VOD da lista de canais).
 *
 * Extras: video_url, title, content_type, resume_position_ms, player_already_playing,
 * share_live_player. Quando a tela de Canais já toca o mesmo item num player compartilhado
 * (PlayerManager), ele é assumido sem recarregar; senão o PlaybackManager cria um player novo.
 * Ao sair de volta para Canais, o broadcast ACTION_RETURN_TO_MINI_PLAYER devolve o player ao
 * mini-player daquela tela.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";
    /**
     * Step for rewind and forward; seekBy clamps the target to the media's range.
     */
    private static final long SEEK_STEP_MS = 10000;
    /**
     * Polling period used only on the shared-player path; its own player reports progress through
     * PlaybackManager callbacks.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private ActivityPlayerBinding binding;
    private PlayerView playerView;
    /**
     * Stays null for live content, and every use checks for null.
     */
    private PlayerViewController viewController; // só para VOD; ao vivo não tem controles

    private PlaybackManager playbackManager;      // player próprio desta tela
    private ExoPlayer sharedPlayer;               // player assumido da tela de Canais
    /**
     * True whenever the extra is present, whatever its value.
     */
    private boolean returnToMiniPlayer;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every PROGRESS_INTERVAL_MS while sharedPlayer is set; onDestroy stops it by
     * clearing the handler and nulling the field. Math.max turns ExoPlayer's negative
     * unknown-duration value into 0.
     */
    private final Runnable sharedProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (sharedPlayer != null) {
                showProgress(sharedPlayer.getCurrentPosition(), Math.max(0, sharedPlayer.getDuration()));
                uiHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };
    private final Player.Listener sharedPlayerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (viewController != null) viewController.updatePlaybackState(isPlaying);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Ending the shared stream closes the screen; on its own path onVideoEnd does the
            // same.
            if (playbackState == Player.STATE_ENDED) finish();
        }
    };

    /**
     * Index into the modes array of toggleResizeMode; 0 is FIT, so the first tap moves to FILL.
     */
    private int resizeIndex = 0;
    /**
     * Set only when onPause actually pauses the player, and cleared in onResume after use.
     */
    private boolean wasPlayingBeforePause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("video_url");
        String title = intent.getStringExtra("title");
        String contentType = intent.getStringExtra("content_type");
        // -1 when the extra is absent, meaning no position to resume from.
        long resumePositionMs = intent.getLongExtra("resume_position_ms", -1);
        boolean alreadyPlaying = intent.getBooleanExtra("player_already_playing", false);
        // Só a tela de Canais manda share_live_player; é ela que espera o broadcast de retorno
        returnToMiniPlayer = intent.hasExtra("share_live_player");

        // A null or empty URL closes the screen before any view or player is created, which is why
        // onDestroy checks playerView and both players for null.
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e(TAG, "❌ video_url ausente - fechando player");
            finish();
            return;
        }
        // Live is simply anything PlayerConfig does not classify as VOD from the content type and
        // URL.
        boolean isLive = !PlayerConfig.isVodContent(contentType, videoUrl);
        Log.d(TAG, "=== PLAYER INICIADO === " + title + " tipo=" + contentType
                + " ao vivo=" + isLive + " URL=" + DebugLogger.sanitizeUrl(videoUrl));

        // PlayerView criado em código dentro de player_container, sem o controller do ExoPlayer
        playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // ExoPlayer's own controller is off because the layout's VOD controls are used; the
        // buffering spinner appears only while playback is wanted.
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        binding.playerContainer.addView(playerView);

        // Live content hides the VOD controls and leaves viewController null, so onKeyDown passes
        // every key to super and progress updates are dropped.
        if (isLive) {
            binding.vodControlsContainer.setVisibility(View.GONE);
        } else {
            initializeViewController(title);
        }
        binding.btnResize.setOnClickListener(v -> toggleResizeMode());
        binding.btnExit.setOnClickListener(v -> finish());

        // The shared player is used only when the caller says it is already playing and
        // adoptSharedPlayer accepts it; otherwise a new player is started.
        ExoPlayer shared = alreadyPlaying ? adoptSharedPlayer(videoUrl) : null;
        if (shared != null) {
            sharedPlayer = shared;
            playerView.setPlayer(shared);
            shared.addListener(sharedPlayerListener);
            // A paused shared player is resumed, and the controls are told it is playing at once
            // because the listener only reports later changes.
            if (!shared.isPlaying()) shared.play();
            if (viewController != null) viewController.updatePlaybackState(true);
            uiHandler.post(sharedProgressRunnable);
            Log.d(TAG, "♻️ Player compartilhado assumido, sem recarregar o stream");
        } else {
            startOwnPlayback(videoUrl, resumePositionMs, contentType);
        }
    }

    /**
     * O player de Canais só é assumido se ainda toca esta mesma URL e está saudável.
     */
    private ExoPlayer adoptSharedPlayer(String videoUrl) {
        PlayerManager manager = PlayerManager.getInstance();
        ExoPlayer shared = manager.getSharedPlayer();
        // All three checks must pass; videoUrl is already known to be non-empty, so a null current
        // URL simply fails the equals.
        if (shared != null && videoUrl.equals(manager.getCurrentPlayingUrl()) && manager.isSharedPlayerHealthy()) {
            return shared;
        }
        Log.w(TAG, "⚠️ Player compartilhado indisponível - iniciando player próprio");
        return null;
    }

    private void startOwnPlayback(String videoUrl, long resumePositionMs, String contentType) {
        playbackManager = new PlaybackManager();
        // O PlaybackManager só retoma VOD e posições acima de 10 s
        playbackManager.initialize(this, videoUrl, resumePositionMs, contentType,
                new PlaybackManager.PlaybackListener() {
                    @Override
                    public void onProgressUpdate(long position, long duration) {
                        // O PlaybackManager recria o player nas novas tentativas; a view segue o atual
                        if (playbackManager != null && playerView.getPlayer() != playbackManager.getPlayer()) {
                            playerView.setPlayer(playbackManager.getPlayer());
                        }
                        showProgress(position, duration);
                    }

                    @Override
                    public void onPlaybackStateChanged(boolean isPlaying) {
                        if (viewController != null) viewController.updatePlaybackState(isPlaying);
                    }

                    @Override
                    public void onBufferingUpdate(int percentage) {
                        // O PlayerView mostra o próprio indicador de buffering
                    }

                    @Override
                    public void onError(String error) {
                        // Errors are handed to the UI thread before any dialog is shown.
                        runOnUiThread(() -> showError(error));
                    }

                    @Override
                    public void onVideoEnd() {
                        Log.d(TAG, "✅ Fim do vídeo");
                        finish();
                    }

                    @Override
                    public void onProgressiveRecoverySucceeded(String strategy, long recoveryTimeMs) {
                        Log.d(TAG, "✅ Recovery: " + strategy + " em " + recoveryTimeMs + "ms");
                    }

                    @Override
                    public void onProgressiveRecoveryFailed(String finalError) {
                        runOnUiThread(() -> showError(finalError));
                    }

                    @Override
                    public void onLaunchExternalPlayerRequested(String url) {
                        // The external player is started on the UI thread since it starts an
                        // activity and may show a dialog.
                        runOnUiThread(() -> launchExternalPlayer(url));
                    }

                    @Override
                    public MediaSource onCreateMediaSourceWithStrategy(String url, String formatGuess) {
                        return null;
                    }
                });
        // Initial player for the view; onProgressUpdate swaps it later if PlaybackManager replaces
        // it.
        playerView.setPlayer(playbackManager.getPlayer());
    }

    private void initializeViewController(String title) {
        viewController = new PlayerViewController(
                binding.vodControlsContainer,
                binding.tvVodTitle,
                binding.tvCurrentTime,
                binding.tvTotalDuration,
                binding.vodSeekBar,
                null,
                binding.btnPlayPause,
                binding.btnRewind,
                binding.btnForward,
                null);
        viewController.setTitle(title);
        viewController.setListener(new PlayerViewController.PlayerViewListener() {
            @Override
            public void onPlayPauseRequested() {
                // Toggles on the player's current state, so the same button pauses a playing video
                // and resumes a paused one.
                Player player = activePlayer();
                if (player == null) return;
                if (player.isPlaying()) player.pause(); else player.play();
            }

            @Override
            public void onSeekRequested(long positionMs) {
                Player player = activePlayer();
                // Negative positions are clamped to 0 before seeking.
                if (player != null) player.seekTo(Math.max(0, positionMs));
            }

            @Override
            public void onRewindRequested() {
                seekBy(-SEEK_STEP_MS);
            }

            @Override
            public void onForwardRequested() {
                seekBy(SEEK_STEP_MS);
            }
        });
        // Tapping the video toggles the controls; showControls makes them visible when the screen
        // opens.
        playerView.setOnClickListener(v -> viewController.toggleControls());
        viewController.showControls();
    }

    private Player activePlayer() {
        if (sharedPlayer != null) return sharedPlayer;
        return playbackManager != null ? playbackManager.getPlayer() : null;
    }

    private void seekBy(long offsetMs) {
        Player player = activePlayer();
        if (player == null) return;
        // Example: at 5000 ms a rewind gives max(0, -5000) = 0; at 95000 ms of 100000 a forward
        // gives 105000, clamped to 100000. When duration is unknown or zero only the lower bound
        // applies.
        long target = Math.max(0, player.getCurrentPosition() + offsetMs);
        long duration = player.getDuration();
        if (duration > 0) target = Math.min(target, duration);
        player.seekTo(target);
    }

    private void showProgress(long positionMs, long durationMs) {
        if (viewController != null) viewController.updateProgress(positionMs, durationMs);
    }

    private void toggleResizeMode() {
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
        // Cycles 0 → 1 → 2 → 0, that is FIT, FILL, ZOOM and back to FIT.
        resizeIndex = (resizeIndex + 1) % modes.length;
        playerView.setResizeMode(modes[resizeIndex]);
    }

    private void showError(String error) {
        // No dialog is shown on an activity that is closing or destroyed; closing the dialog
        // finishes the player.
        if (isFinishing() || isDestroyed()) return;
        Log.e(TAG, "❌ Erro de reprodução: " + error);
        ErrorDialog dialog = new ErrorDialog(this, "Erro ao reproduzir",
                error != null ? error : "Erro ao reproduzir vídeo");
        dialog.setOnCloseListener(this::finish);
        dialog.show();
    }

    private void launchExternalPlayer(String url) {
        try {
            Intent external = new Intent(Intent.ACTION_VIEW);
            external.setDataAndType(Uri.parse(url), "video/*");
            startActivity(external);
            finish();
        } catch (Exception e) {
            showError("Nenhum player de vídeo externo encontrado no dispositivo");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without VOD controls, and for back and volume keys, the default handling runs unchanged.
        if (viewController == null || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyDown(keyCode, event);
        }
        // Any other key first brings the controls up.
        viewController.showControls();
        // Com um botão focado o sistema move o foco e clica; sem foco, ◀ ▶ / OK vão para o ButtonsController
        View focused = getCurrentFocus();
        // A focused button in the button row keeps the default focus and click handling; the seek
        // bar is excluded so its keys go to the buttons controller.
        if (focused != null && focused != binding.vodSeekBar && focused.getParent() == binding.vodButtonsRow) {
            return super.onKeyDown(keyCode, event);
        }
        // Up and down pull focus onto the play/pause button and are consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            binding.btnPlayPause.requestFocus();
            return true;
        }
        // Keys the buttons controller leaves unhandled fall back to default handling.
        return viewController.getButtonsController().handleKeyEvent(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked active on every start; onStop asks for it to be cleared only after 4000 ms.
        XtreamDataManager.setPlaybackActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ao sair de vez o player compartilhado continua tocando para o mini-player de Canais
        Player player = activePlayer();
        // The playing state is recorded before pausing so onResume only restarts what was playing;
        // a video the user had paused stays paused.
        if (player != null && !isFinishing()) {
            wasPlayingBeforePause = player.isPlaying();
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Player player = activePlayer();
        if (player != null && wasPlayingBeforePause) player.play();
        wasPlayingBeforePause = false;
    }

    @Override
    protected void onStop() {
        XtreamDataManager.setPlaybackActiveDelayed(false, 4000);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the progress Runnable and any other pending posts so none run after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        // The view is detached before the shared player is dropped and before the own player is
        // released.
        if (playerView != null) playerView.setPlayer(null);
        if (sharedPlayer != null) {
            // O player compartilhado pertence à tela de Canais: só é desligado desta view
            sharedPlayer.removeListener(sharedPlayerListener);
            sharedPlayer = null;
        }
        if (playbackManager != null) {
            playbackManager.release();
            playbackManager = null;
        }
        if (viewController != null) viewController.cleanup();
        // Sent only when opened from the channels screen and actually finishing, not when the
        // activity is merely recreated.
        if (returnToMiniPlayer && isFinishing()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_RETURN_TO_MINI_PLAYER"));
        }
        super.onDestroy();
    }
}
