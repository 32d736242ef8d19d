package com.dalnero.fusion.player;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;

/**
 * Controller que coordena todos os managers da UI do player.
 * Facilita o uso e gerencia a comunicação entre os componentes.
 */
public class PlayerViewController {
    
    // Managers
    private final ControlsOverlayManager overlayManager;
    private final SeekBarController seekBarController;
    private final ButtonsController buttonsController;
    private final AnimationManager animationManager;
    
    // Indicador de conteúdo ao vivo
    private boolean isLiveContent = false;
    
    // Views
    private final TextView titleView;
    private final TextView currentTimeView;
    private final TextView totalTimeView;
    private final TextView seekFeedbackView;
    
    // Listener para ações do usuário
    private PlayerViewListener listener;
    
    public PlayerViewController(ViewGroup controlsContainer,
                               TextView titleView,
                               TextView currentTimeView,
                               TextView totalTimeView,
                               SeekBar seekBar,
                               TextView seekPreviewBubble,
                               ImageButton playPauseButton,
                               ImageButton rewindButton,
                               ImageButton forwardButton,
                               TextView seekFeedbackView) {
        
        // Armazenar referências das views
        this.titleView = titleView;
        this.currentTimeView = currentTimeView;
        this.totalTimeView = totalTimeView;
        this.seekFeedbackView = seekFeedbackView;
        
        // Inicializar managers
        this.overlayManager = new ControlsOverlayManager(controlsContainer);
        this.seekBarController = new SeekBarController(seekBar, seekPreviewBubble);
        this.buttonsController = new ButtonsController(playPauseButton, rewindButton, forwardButton);
        this.animationManager = new AnimationManager();
        
        // Configurar listeners
        setupListeners();
    }
    
    private void setupListeners() {
        // Listener para botões
        buttonsController.setButtonListener(new ButtonsController.ButtonListener() {
            @Override
            public void onPlayPauseClicked() {
                // Listener may be unset, but the auto-hide timer is still restarted so the
                // controls stay visible after any press.
                if (listener != null) {
                    listener.onPlayPauseRequested();
                }
                overlayManager.resetAutoHideTimer();
            }
            
            @Override
            public void onRewindClicked() {
                if (listener != null) {
                    listener.onRewindRequested();
                }
                // The label is fixed text; the actual seek step is decided by the listener, so the
                // two must be kept in agreement.
                showSeekFeedback("-10s");
                overlayManager.resetAutoHideTimer();
            }
            
            @Override
            public void onForwardClicked() {
                if (listener != null) {
                    listener.onForwardRequested();
                }
                showSeekFeedback("+10s");
                overlayManager.resetAutoHideTimer();
            }
            
            @Override
            public void onControlsRequested() {
                showControls();
            }
        });
        
        // Listener para seek bar
        seekBarController.setSeekListener(new SeekBarController.SeekListener() {
            @Override
            public void onSeekStarted() {
                // Auto-hide is cancelled while the user drags so the controls cannot disappear
                // mid-seek; onSeekCompleted restarts it.
                overlayManager.cancelAutoHide();
            }
            
            @Override
            public void onSeekCompleted(long positionMs) {
                // The seek is sent only when the drag ends; intermediate positions from
                // onSeekPositionChanged are ignored.
                if (listener != null) {
                    listener.onSeekRequested(positionMs);
                }
                overlayManager.resetAutoHideTimer();
            }
            
            @Override
            public void onSeekPositionChanged(long positionMs) {
            }
        });
    }
    
    /**
     * Mostra todos os controles do player.
     */
    public void showControls() {
        overlayManager.show();
    }
    
    /**
     * Esconde todos os controles do player.
     */
    public void hideControls() {
        overlayManager.hide();
    }
    
    /**
     * Alterna a visibilidade dos controles.
     */
    public void toggleControls() {
        if (overlayManager.isShowing()) {
            hideControls();
        } else {
            showControls();
        }
    }
    
    /**
     * Atualiza o estado de reprodução (playing/paused).
     */
    public void updatePlaybackState(boolean isPlaying) {
        buttonsController.updatePlayPauseIcon(isPlaying);
        
        // While paused, auto-hide is disabled and the controls are forced visible; resuming
        // playback re-enables auto-hide and restarts its timer.
        if (!isPlaying) {
            overlayManager.setAutoHideEnabled(false);
            overlayManager.show();
        } else {
            overlayManager.setAutoHideEnabled(true);
            overlayManager.resetAutoHideTimer();
        }
    }
    
    /**
     * Atualiza o progresso do player.
     */
    public void updateProgress(long currentMs, long totalMs) {
        // A duration of C.TIME_UNSET or any non-positive value counts as unknown; live content
        // then shows "Ao vivo", anything else shows "--:--", and only a positive duration is
        // formatted.
        boolean isLiveDisplay = isLiveContent && (totalMs == C.TIME_UNSET || totalMs <= 0);
        boolean isUnknownDuration = !isLiveContent && (totalMs == C.TIME_UNSET || totalMs <= 0);
        
        // The seek bar always receives the raw values, including C.TIME_UNSET, so
        // SeekBarController must cope with an unknown duration.
        seekBarController.updateProgress(currentMs, totalMs);
        
        // Atualizar labels de tempo
        if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(currentMs));
        }
        
        if (totalTimeView != null) {
            if (isLiveDisplay) {
                totalTimeView.setText("Ao vivo");
            } else if (isUnknownDuration) {
                totalTimeView.setText("--:--");
            } else {
                totalTimeView.setText(TimeFormatter.formatTime(totalMs));
            }
        }
    }
    
    /**
     * Reseta a barra de progresso.
     */
    public void reset() {
        if (seekBarController != null) {
            seekBarController.reset();
        }
    }
    
    /**
     * Atualiza o título do vídeo.
     */
    public void setTitle(String title) {
        // A null title leaves the previous text in place instead of clearing it.
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Mostra feedback de seek temporário.
     */
    private void showSeekFeedback(String action) {
        if (seekFeedbackView != null) {
            seekFeedbackView.setText(action);
            // The feedback text stays visible for 1000 ms.
            animationManager.showTemporary(seekFeedbackView, 1000);
        }
    }
    
    /**
     * Cleanup de todos os managers.
     */
    public void cleanup() {
        overlayManager.cleanup();
        
        if (seekBarController != null) {
            seekBarController.reset();
        }
        
        if (animationManager != null) {
            animationManager.cleanup();
        }
    }
    
    // Getters para acesso aos managers
    
    public ButtonsController getButtonsController() {
        return buttonsController;
    }
    
    /**
     * Define o listener para ações do usuário.
     */
    public void setListener(PlayerViewListener listener) {
        this.listener = listener;
    }
    
    /**
     * Define se é conteúdo ao vivo (stream contínuo sem duração definida).
     * Quando true e sem duração definida, mostra "Ao vivo".
     */
    public void setLiveContent(boolean isLive) {
        // Only changes the total-time label on the next updateProgress call; nothing is refreshed
        // immediately.
        this.isLiveContent = isLive;
    }
    
    /**
     * Interface para receber callbacks de ações do usuário.
     */
    public interface PlayerViewListener {
        void onPlayPauseRequested();
        void onSeekRequested(long positionMs);
        void onRewindRequested();
        void onForwardRequested();
    }
}
