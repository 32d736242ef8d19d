package com.dalnero.fusion.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Gerenciador de overlay para controles da TV
 * Foco em estabilidade, validação de estado e debugging
 */
public class ControlsOverlayManager {
    
    private static final String TAG = "ControlsOverlayManager";
    /**
     * Controls hide themselves 5 s after the last show or resetAutoHideTimer call while auto-hide
     * is enabled.
     */
    private static final int AUTO_HIDE_DELAY_MS = 5000; // 5 segundos
    private static final int ANIMATION_DURATION_MS = 300;
    
    private final ViewGroup controlsContainer;
    private final Handler autoHideHandler;
    private final Runnable autoHideRunnable;
    
    private boolean isShowing = false;
    private boolean autoHideEnabled = true;
    private Animator currentAnimator = null;
    
    public ControlsOverlayManager(ViewGroup controlsContainer) {
        this.controlsContainer = controlsContainer;
        
        // Bound to the main looper so hide runs on the UI thread whichever thread posted the
        // timer.
        this.autoHideHandler = new Handler(Looper.getMainLooper());
        this.autoHideRunnable = this::hide;
        
        // Inicializar estado limpo - sincronizar isShowing com estado real da UI
        if (controlsContainer != null) {
            int visibility = controlsContainer.getVisibility();
            boolean actuallyVisible = (visibility == View.VISIBLE);
            isShowing = actuallyVisible;
            
            // Se marcado como visível mas a view não está, forçar estado visível
            if (isShowing && visibility != View.VISIBLE) {
                controlsContainer.setVisibility(View.VISIBLE);
                controlsContainer.setAlpha(1.0f);
                controlsContainer.setTranslationY(0);
            }
        } else {
            isShowing = false;
        }
    }
    
    /**
     * Mostra os controles com animação suave
     */
    public void show() {
        if (controlsContainer == null) return;
        
        // Validar estado real da UI
        boolean reallyVisible = (controlsContainer.getVisibility() == View.VISIBLE && 
                               controlsContainer.getAlpha() > 0.5f);
        
        // Reset animação anterior
        cancelCurrentAnimation();
        
        // Verificar se já está visível E animação foi completada
        if (isShowing && reallyVisible) {
            // Already shown: only the auto-hide deadline is pushed back, with no new animation.
            resetAutoHideTimer();
            return;
        }
        
        isShowing = true;
        
        // Limpar estado anterior da UI
        controlsContainer.clearAnimation();
        controlsContainer.setTranslationY(0);
        // Alpha 0 and VISIBLE are set before the animator starts, so the fade always begins from
        // fully transparent and never flashes at full opacity.
        controlsContainer.setAlpha(0f);
        controlsContainer.setVisibility(View.VISIBLE);
        
        // Animação de entrada melhorada
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(controlsContainer, "alpha", 0f, 1f);
        // Slides up 50 px into place together with the fade, taking 300 ms.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(controlsContainer, "translationY", 50f, 0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeIn, slideUp);
        animatorSet.setDuration(ANIMATION_DURATION_MS);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
                // Garantir estado final consistente
                if (controlsContainer != null) {
                    controlsContainer.setVisibility(View.VISIBLE);
                    controlsContainer.setAlpha(1f);
                    controlsContainer.setTranslationY(0);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
                // Não definir estado forçado se a animação foi cancelada
            }
        });
        
        currentAnimator = animatorSet;
        animatorSet.start();
        
        // Reiniciar timer de auto-hide
        resetAutoHideTimer();
    }
    
    /**
     * Esconde os controles com animação
     */
    public void hide() {
        if (controlsContainer == null) return;
        
        // Validar se realmente está visível ANTES de resetar
        if (!isShowing) return;
        
        // Cleared before cancelling the old animator so the end/cancel listeners of a running hide
        // see the hidden state.
        isShowing = false;
        
        // Cancelar timers primeiro
        cancelAutoHide();
        
        // Limpar estado anterior
        cancelCurrentAnimation();
        controlsContainer.clearAnimation();
        
        // Resetar translação para valor inicial
        if (controlsContainer.getTranslationY() != 0) {
            controlsContainer.setTranslationY(0);
        }
        
        // Animação de saída melhorada
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(controlsContainer, "alpha", 
                controlsContainer.getAlpha(), 0f);
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(controlsContainer, "translationY", 
                0f, 50f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeOut, slideDown);
        animatorSet.setDuration(ANIMATION_DURATION_MS);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
                // Definir estado final apenas se realmente escondendo
                if (!isShowing && controlsContainer != null) {
                    controlsContainer.setVisibility(View.GONE);
                    controlsContainer.setAlpha(0f);
                    controlsContainer.setTranslationY(0);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
                // Em caso de cancelamento, garantir estado consistente
                if (!isShowing && controlsContainer != null) {
                    controlsContainer.setVisibility(View.GONE);
                    controlsContainer.setAlpha(0f);
                    controlsContainer.setTranslationY(0);
                }
            }
        });
        
        currentAnimator = animatorSet;
        animatorSet.start();
    }
    
    /**
     * Cancela animação atual se estiver rodando
     */
    private void cancelCurrentAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }
    
    /**
     * Reinicia o timer de auto-hide
     */
    public void resetAutoHideTimer() {
        if (!autoHideEnabled) {
            return;
        }
        
        cancelAutoHide();
        // The pending callback is removed first so only one hide is ever queued, counting 5 s from
        // the latest call.
        autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
    }
    
    /**
     * Cancela o timer de auto-hide
     */
    public void cancelAutoHide() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }
    
    /**
     * Habilita/desabilita auto-hide dos controles
     */
    public void setAutoHideEnabled(boolean enabled) {
        boolean wasEnabled = autoHideEnabled;
        this.autoHideEnabled = enabled;
        
        // Enabling restarts the timer only when it was off and the controls are up; enabling while
        // already on leaves the running deadline as it is.
        if (enabled && !wasEnabled && isShowing) {
            resetAutoHideTimer();
        } else if (!enabled) {
            cancelAutoHide();
        }
    }
    
    /**
     * Verifica se os controles estão visíveis
     */
    public boolean isShowing() {
        // Validar estado real da UI vs flag interna
        if (controlsContainer != null) {
            // The flag is re-synced to the view each time it is read while no animation runs, so
            // changes made to the container elsewhere show up here.
            boolean reallyVisible = (controlsContainer.getVisibility() == View.VISIBLE && 
                                   controlsContainer.getAlpha() > 0.5f);
            
            // Se há discrepância, sincronizar
            if (currentAnimator == null && isShowing != reallyVisible) {
                Log.w(TAG, "⚠️ Estado inconsistente - sincronizando (flag: " + isShowing + ", real: " + reallyVisible + ")");
                isShowing = reallyVisible;
            }
        }
        return isShowing;
    }
    
    /**
     * Cleanup quando o overlay é destruído
     */
    public void cleanup() {
        cancelAutoHide();
        // The handler posts hide on the main looper, so the timer must be removed here or hide can
        // run after teardown.
        cancelCurrentAnimation();
        if (controlsContainer != null) {
            controlsContainer.clearAnimation();
        }
    }
}
