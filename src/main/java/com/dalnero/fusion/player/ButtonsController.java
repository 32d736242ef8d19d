/*
 * Connects up to three image buttons (play/pause, rewind, forward) to a ButtonListener, taking
 * input from both clicks and remote or media key events. Both paths check that the button is
 * enabled and clickable before they call the listener. Rewind and forward key presses pass through
 * a separate 300 ms throttle for each direction. Focus changes run a scale animation that is
 * tracked per button, so a newer focus change cancels the running one, and cleanup cancels all of
 * them. updatePlayPauseIcon stores the last playing state, which handleKeyEvent reads to drop
 * redundant PLAY or PAUSE keys, and then picks an icon through a chain of drawable lookups.
 */
package com.dalnero.fusion.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;

/**
 * Controlador dos botões customizados
 */
public class ButtonsController {
    
    /**
     * Log tag, used only by the error logs in updatePlayPauseIcon.
     */
    private static final String TAG = "ButtonsController";
    private static final int SEEK_DELTA_MS = 10000; // 10 segundos
    /**
     * Minimum gap between two accepted presses in one direction; e.g. presses at 1000 ms and 1250
     * ms: 250 < 300, so the second is consumed without action, while one at 1300 ms passes.
     */
    private static final long KEY_REPEAT_THRESHOLD_MS = 300; // Evitar duplicação
    
    /**
     * Any of the three buttons may be null; each use checks for null, and a null button turns off
     * both its click wiring and its key path, except CENTER/ENTER and UP/DOWN/MENU, which call the
     * listener without checking any button.
     */
    private final ImageButton playPauseButton;
    private final ImageButton rewindButton;
    private final ImageButton forwardButton;
    
    /**
     * Null until setButtonListener is called; every callback site checks it, so events before then
     * are dropped while keys are still consumed.
     */
    private ButtonListener listener;
    
    // Animações de foco
    private Animator playPauseAnimator = null;
    /**
     * One running focus AnimatorSet per button; it is stored just before start and set back to
     * null by clearFocusAnimation when the set ends or is cancelled.
     */
    private Animator rewindAnimator = null;
    private Animator forwardAnimator = null;
    
    // Debounce states
    private long lastRewindKeyTime = 0;
    /**
     * Shared by DPAD_RIGHT and MEDIA_FAST_FORWARD, just as lastRewindKeyTime is shared by
     * DPAD_LEFT and MEDIA_REWIND, so a press on either key throttles the other; the starting 0
     * lets the first press through.
     */
    private long lastForwardKeyTime = 0;
    
    // Último estado informado por updatePlayPauseIcon; null enquanto desconhecido
    private Boolean lastKnownPlaying = null;
    
    /**
     * The controller only reports requests through these callbacks; it changes no playback itself,
     * and its icon changes only when updatePlayPauseIcon is called.
     */
    public interface ButtonListener {
        void onPlayPauseClicked();
        void onRewindClicked();
        void onForwardClicked();
        void onControlsRequested(); // DPAD_UP/DPAD_DOWN/MENU para mostrar controles
    }
    
    /**
     * Listeners are attached right away, so clicks that arrive before setButtonListener reach the
     * null check and are ignored.
     */
    public ButtonsController(ImageButton playPause, ImageButton rewind, ImageButton forward) {
        this.playPauseButton = playPause;
        this.rewindButton = rewind;
        this.forwardButton = forward;
        
        setupButtons();
    }
    
    /**
     * Configura os botões da TV
     */
    private void setupButtons() {
        // Botão Play/Pause
        if (playPauseButton != null) {
            playPauseButton.setContentDescription("Reproduzir/Pausar");
            // The guard drops a click when the view has been disabled, made non-clickable, or no
            // listener is set yet.
            playPauseButton.setOnClickListener(v -> {
                // Verificação adicional de segurança
                if (v.isEnabled() && v.isClickable() && listener != null) {
                    listener.onPlayPauseClicked();
                }
            });
            
            setupFocusAnimation(playPauseButton);
        }
        
        // Botão Rewind
        if (rewindButton != null) {
            rewindButton.setContentDescription("Retroceder 10 segundos");
            rewindButton.setOnClickListener(v -> {
                if (v.isEnabled() && v.isClickable() && listener != null) {
                    listener.onRewindClicked();
                }
            });
            
            setupFocusAnimation(rewindButton);
        }
        
        // Botão Forward
        if (forwardButton != null) {
            forwardButton.setContentDescription("Avançar 10 segundos");
            forwardButton.setOnClickListener(v -> {
                if (v.isEnabled() && v.isClickable() && listener != null) {
                    listener.onForwardClicked();
                }
            });
            
            setupFocusAnimation(forwardButton);
        }
    }
    
    /**
     * Configura animações de foco para um botão
     */
    private void setupFocusAnimation(View button) {
        // Replaces any focus listener already on the button.
        button.setOnFocusChangeListener((v, hasFocus) -> {
            // A detached view gets no animation, and its slot is left as it was.
            if (v == null || !v.isAttachedToWindow()) return;

            // Cancel runs synchronously, so the old set's callbacks null its slot here, before the
            // new set is stored further down; if the steps ran in the other order, that callback
            // would wipe the new reference.
            cancelFocusAnimation(v);

            // Focused buttons grow to 110%, and unfocused ones return to 100%.
            float targetScale = hasFocus ? 1.1f : 1.0f;

            // Guarda o estado anterior para transição suave
            float fromScaleX = v.getScaleX();
            float fromScaleY = v.getScaleY();

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", fromScaleX, targetScale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", fromScaleY, targetScale);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY);
            set.setDuration(200);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            
            // Adicionar listener para cleanup automático
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android's Animator also calls onAnimationEnd after onAnimationCancel, so the
                    // slot is cleared on both paths.
                    clearFocusAnimation(v);
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    clearFocusAnimation(v);
                }
            });

            // Registra a animação corretamente
            if (v == playPauseButton) {
                playPauseAnimator = set;
            } else if (v == rewindButton) {
                rewindAnimator = set;
            } else if (v == forwardButton) {
                forwardAnimator = set;
            }

            set.start();
        });
    }
    
    /**
     * Cancela a animação de foco de um botão específico
     */
    private void cancelFocusAnimation(View button) {
        // Cancelar animação anterior
        if (button == playPauseButton && playPauseAnimator != null) {
            playPauseAnimator.cancel();
        } else if (button == rewindButton && rewindAnimator != null) {
            rewindAnimator.cancel();
        } else if (button == forwardButton && forwardAnimator != null) {
            forwardAnimator.cancel();
        }
        
        // Limpar animação de view pendente
        button.clearAnimation();
    }
    
    /**
     * Processa eventos de tecla (DPAD e Media)
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, and ACTION_UP returns false for other handlers; held keys
        // repeat as ACTION_DOWN, and the throttles below catch those repeats.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        
        // Wall-clock milliseconds, compared with the stored last-press times rather than the
        // event's own timestamp.
        long eventTime = System.currentTimeMillis();
        
        switch (event.getKeyCode()) {
            // DPAD Controls
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if ((eventTime - lastRewindKeyTime) < KEY_REPEAT_THRESHOLD_MS) {
                    return true; // Consumir silenciosamente para eventos repetidos
                }
                // The time is recorded even when the rewind button is disabled or null, so a
                // blocked press still starts a new 300 ms window.
                lastRewindKeyTime = eventTime;
                
                // The listener call and the press animation need the button to be present, enabled
                // and clickable; the key is consumed either way.
                if (rewindButton != null && rewindButton.isEnabled() && rewindButton.isClickable()) {
                    if (listener != null) {
                        listener.onRewindClicked();
                    }
                    provideVisualFeedback(rewindButton);
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if ((eventTime - lastForwardKeyTime) < KEY_REPEAT_THRESHOLD_MS) {
                    return true; // Consumir silenciosamente para eventos repetidos
                }
                lastForwardKeyTime = eventTime;
                
                if (forwardButton != null && forwardButton.isEnabled() && forwardButton.isClickable()) {
                    if (listener != null) {
                        listener.onForwardClicked();
                    }
                    provideVisualFeedback(forwardButton);
                }
                return true;
                
            // UP, MENU and DOWN all request the controls, with no throttle and no button check.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
                // Controles específicos - mostrar controles customizados
                if (listener != null) {
                    listener.onControlsRequested();
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Controles gerais - mostrar controles customizados
                if (listener != null) {
                    listener.onControlsRequested();
                }
                return true;
                
            // Toggles through the listener without checking the play/pause button's state and
            // without visual feedback.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Alternativa para OK/CENTER
                if (listener != null) {
                    listener.onPlayPauseClicked();
                }
                return true;
                
            // Media Controls
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if ((eventTime - lastRewindKeyTime) < KEY_REPEAT_THRESHOLD_MS) {
                    return true; // Consumir silenciosamente para eventos repetidos
                }
                lastRewindKeyTime = eventTime;
                
                if (rewindButton != null && rewindButton.isEnabled() && rewindButton.isClickable()) {
                    if (listener != null) {
                        listener.onRewindClicked();
                    }
                    provideVisualFeedback(rewindButton);
                }
                return true;
                
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if ((eventTime - lastForwardKeyTime) < KEY_REPEAT_THRESHOLD_MS) {
                    return true; // Consumir silenciosamente para eventos repetidos
                }
                lastForwardKeyTime = eventTime;
                
                if (forwardButton != null && forwardButton.isEnabled() && forwardButton.isClickable()) {
                    if (listener != null) {
                        listener.onForwardClicked();
                    }
                    provideVisualFeedback(forwardButton);
                }
                return true;
                
            // Unlike MEDIA_PLAY and MEDIA_PAUSE, this key always toggles and does not read
            // lastKnownPlaying.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playPauseButton != null && playPauseButton.isEnabled() && playPauseButton.isClickable()) {
                    if (listener != null) {
                        listener.onPlayPauseClicked();
                    }
                    provideVisualFeedback(playPauseButton);
                }
                return true;
                
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // PLAY and PAUSE toggle only when the last known state differs from the requested
                // one (or is unknown); there is no visual feedback on this path.
                boolean wantPlay = event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY;
                // Example: lastKnownPlaying is true and PLAY arrives, so wantPlay is true and the
                // key is consumed; PAUSE in that state toggles, and either key toggles while the
                // state is still null.
                if (lastKnownPlaying != null && lastKnownPlaying == wantPlay) {
                    return true;
                }
                if (playPauseButton != null && playPauseButton.isEnabled() && playPauseButton.isClickable() && listener != null) {
                    listener.onPlayPauseClicked();
                }
                return true;
        }
        
        // Unhandled keys return false so the caller can process them.
        return false;
    }
    
    /**
     * Aplica feedback visual para pressionamento de teclas
     */
    private void provideVisualFeedback(View button) {
        if (button == null) return;
        
        // Short press pulse: 100 ms down to 95% scale, then 100 ms back to 100% in the end action;
        // it runs through ViewPropertyAnimator, separate from the focus animators in the fields.
        button.animate()
              .scaleX(0.95f)
              .scaleY(0.95f)
              .setDuration(100)
              .withEndAction(() -> {
                  button.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start();
              })
              .start();
    }
    
    /**
     * Atualiza ícone do botão play/pause baseado no estado
     */
    public void updatePlayPauseIcon(boolean isPlaying) {
        // Stored before the null check so the PLAY/PAUSE key filter works even without a
        // play/pause button.
        lastKnownPlaying = isPlaying;
        if (playPauseButton == null) return;
        
        try {
            // Usar ícones padrão do Android se os customizados não estiverem disponíveis
            int iconRes;
            // getIdentifier returns 0 when no drawable of that name exists in the app package, so
            // each step tries the next name; the platform drawable at the end makes iconRes
            // nonzero.
            if (isPlaying) {
                // Pausar
                iconRes = playPauseButton.getContext().getResources().getIdentifier(
                    "ic_pause_filled", "drawable", playPauseButton.getContext().getPackageName());
                if (iconRes == 0) {
                    // Fallback para drawable do ExoPlayer
                    iconRes = playPauseButton.getContext().getResources().getIdentifier(
                        "exo_ic_pause_circle_filled", "drawable", playPauseButton.getContext().getPackageName());
                }
                if (iconRes == 0) {
                    // Fallback para outro drawable do app
                    iconRes = playPauseButton.getContext().getResources().getIdentifier(
                        "ic_pause", "drawable", playPauseButton.getContext().getPackageName());
                }
                if (iconRes == 0) {
                    // Último fallback
                    iconRes = android.R.drawable.ic_media_pause;
                }
            } else {
                // Reproduzir
                iconRes = playPauseButton.getContext().getResources().getIdentifier(
                    "ic_play_filled", "drawable", playPauseButton.getContext().getPackageName());
                if (iconRes == 0) {
                    // Fallback para drawable do ExoPlayer
                    iconRes = playPauseButton.getContext().getResources().getIdentifier(
                        "exo_ic_play_circle_filled", "drawable", playPauseButton.getContext().getPackageName());
                }
                if (iconRes == 0) {
                    // Fallback para outro drawable do app
                    iconRes = playPauseButton.getContext().getResources().getIdentifier(
                        "ic_play_circle", "drawable", playPauseButton.getContext().getPackageName());
                }
                // The play branch tries one more app drawable name than the pause branch.
                if (iconRes == 0) {
                    iconRes = playPauseButton.getContext().getResources().getIdentifier(
                        "ic_play_arrow", "drawable", playPauseButton.getContext().getPackageName());
                }
                if (iconRes == 0) {
                    // Último fallback
                    iconRes = android.R.drawable.ic_media_play;
                }
            }
            
            playPauseButton.setImageResource(iconRes);
        } catch (Exception e) {
            // Any exception from the lookups or from setImageResource is logged, and the platform
            // icon for the same state is then tried once.
            Log.e(TAG, "❌ Erro ao definir ícone de play/pause", e);
            // Fallback seguro sem causar crashes
            try {
                int fallbackIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
                playPauseButton.setImageResource(fallbackIcon);
            } catch (Exception ex) {
                // Se nem o fallback funcionar, não fazer nada para evitar crashes
                Log.e(TAG, "❌ Fallback também falhou - mantendo ícone atual", ex);
            }
        }
    }
    
    /**
     * Cleanup de animações para evitar memory leaks
     */
    public void cleanup() {
        // Limpar todas as animações
        if (playPauseButton != null) {
            // Only focus animations are cancelled; click and focus listeners stay attached, and a
            // press pulse in flight is not stopped.
            cancelFocusAnimation(playPauseButton);
        }
        if (rewindButton != null) {
            cancelFocusAnimation(rewindButton);
        }
        if (forwardButton != null) {
            cancelFocusAnimation(forwardButton);
        }
    }
    
    /**
     * Limpa referência da animação quando ela termina
     */
    private void clearFocusAnimation(View button) {
        // Called from the focus set's end and cancel callbacks; it compares by identity, like the
        // registration step.
        if (button == playPauseButton) {
            playPauseAnimator = null;
        } else if (button == rewindButton) {
            rewindAnimator = null;
        } else if (button == forwardButton) {
            forwardAnimator = null;
        }
    }
    
    /**
     * Can be replaced or set to null at any time; null silences all callbacks, while handled keys
     * are still consumed.
     */
    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }
}
