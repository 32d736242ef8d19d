package com.dalnero.fusion.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AnimationManager - Animações reutilizáveis
 * 
 * Features:
 * - Transições de fade entre views
 * - Focus smooth (200ms) usando AccelerateDecelerateInterpolator
 * - Dialog slide-up animation
 * - Image fade-in animations
 * - Pausa/retomada: enquanto pausado, novas animações não são iniciadas
 */
public class AnimationManager {
    
    private static final int TRANSITION_DURATION_MS = 300;
    private static final int FOCUS_DURATION_MS = 200;
    private static final int SLIDE_UP_DURATION_MS = 350;
    private static final int FADE_IN_DURATION_MS = 250;
    
    private static final float FOCUS_SCALE = 1.08f;
    private static final float NORMAL_SCALE = 1.0f;
    private static final float FOCUSED_ALPHA = 1.0f;
    private static final float UNFOCUSED_ALPHA = 0.85f;
    
    // Animações de dialog iniciadas, para cancelar no cleanup
    private final List<Animator> activeAnimators = new ArrayList<>();
    /**
     * Pausing only blocks starting new animations; ones already running keep going until they end
     * or cleanup cancels them.
     */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    
    /**
     * Animação de focus suave com scale e alpha
     * @param view View para animar
     * @param hasFocus Se está focado ou não
     */
    public void animateFocus(View view, boolean hasFocus) {
        // Focus animation is not tracked in activeAnimators, so cleanup never cancels it.
        if (view == null || isPaused.get()) return;
        
        float targetScale = hasFocus ? FOCUS_SCALE : NORMAL_SCALE;
        float targetAlpha = hasFocus ? FOCUSED_ALPHA : UNFOCUSED_ALPHA;
        
        // Animar scale e alpha
        view.animate().cancel();
        
        view.animate().scaleX(targetScale)
                .scaleY(targetScale)
                .alpha(targetAlpha)
                .setDuration(FOCUS_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null)
                .start();
    }
    
    /**
     * Animação de transição entre views (fade out seguido de fade in)
     * @param fromView View de origem (pode ser null)
     * @param toView View de destino
     */
    public void animateTransition(View fromView, View toView) {
        if (isPaused.get()) return;
        
        // Fade out da view de origem
        if (fromView != null) {
            fromView.animate()
                    .alpha(0f)
                    .setDuration(TRANSITION_DURATION_MS / 2)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs on any end of this animation, so the source view is hidden even
                            // if the fade is cut short.
                            fromView.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
        
        // Fade in da view de destino
        if (toView != null) {
            // Alpha is set to 0 before showing the view so it never flashes fully opaque before
            // the delayed fade starts.
            toView.setAlpha(0f);
            toView.setVisibility(View.VISIBLE);
            toView.animate()
                    .alpha(1f)
                    .setDuration(TRANSITION_DURATION_MS / 2)
                    .setStartDelay(TRANSITION_DURATION_MS / 2)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .start();
        }
    }
    
    /**
     * Animação de slide-up para dialogs/bottom sheets
     * @param dialogView View do dialog
     */
    public void animateDialogOpen(View dialogView) {
        if (dialogView == null || isPaused.get()) return;
        
        // Começar fora da tela (embaixo)
        dialogView.setTranslationY(dialogView.getHeight());
        dialogView.setAlpha(0f);
        dialogView.setVisibility(View.VISIBLE);
        
        // Criar animator set para slide e fade simultâneos
        AnimatorSet animatorSet = new AnimatorSet();
        
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(
                dialogView, "translationY", dialogView.getHeight(), 0f);
        slideAnimator.setDuration(SLIDE_UP_DURATION_MS);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
                dialogView, "alpha", 0f, 1f);
        fadeAnimator.setDuration(SLIDE_UP_DURATION_MS);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        
        animatorSet.playTogether(slideAnimator, fadeAnimator);
        animatorSet.start();
        
        // The list is never trimmed as animations finish; entries stay until cleanup.
        activeAnimators.add(animatorSet);
    }
    
    /**
     * Animação de slide-down para fechar dialogs
     * @param dialogView View do dialog
     * @param onComplete Callback quando animação completar
     */
    public void animateDialogClose(View dialogView, Runnable onComplete) {
        if (dialogView == null || isPaused.get()) {
            // When paused or given no view, the callback still runs at once, so the view is left
            // as it is while callers continue.
            if (onComplete != null) onComplete.run();
            return;
        }
        
        AnimatorSet animatorSet = new AnimatorSet();
        
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(
                dialogView, "translationY", 0f, dialogView.getHeight());
        slideAnimator.setDuration(SLIDE_UP_DURATION_MS);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(
                dialogView, "alpha", 1f, 0f);
        fadeAnimator.setDuration(SLIDE_UP_DURATION_MS);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        
        animatorSet.playTogether(slideAnimator, fadeAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on cancel too, since onAnimationEnd follows cancel, so cleanup still hides
                // the dialog and fires the callback.
                dialogView.setVisibility(View.GONE);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        animatorSet.start();
        
        activeAnimators.add(animatorSet);
    }
    
    /**
     * Animação de fade-in para imagens
     * @param imageView ImageView para animar
     */
    public void animateImageLoad(ImageView imageView) {
        if (imageView == null || isPaused.get()) return;
        
        imageView.setAlpha(0f);
        imageView.animate()
                .alpha(1f)
                .setDuration(FADE_IN_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null)
                .start();
    }
    
    /**
     * Impede que novas animações sejam iniciadas
     */
    public void pauseAnimations() {
        isPaused.set(true);
    }
    
    /**
     * Volta a permitir novas animações
     */
    public void resumeAnimations() {
        isPaused.set(false);
    }
    
    /**
     * Verifica se as animações estão pausadas
     */
    public boolean areAnimationsPaused() {
        return isPaused.get();
    }
    
    /**
     * Cancela as animações de dialog em execução e limpa a lista
     */
    public void cleanup() {
        // Cancelling fires end listeners, which may run close callbacks during this loop.
        List<Animator> toCancel = new ArrayList<>(activeAnimators);
        activeAnimators.clear();
        for (Animator animator : toCancel) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }
    }
    
    /**
     * Retorna duração padrão de transição
     */
    public int getTransitionDuration() {
        return TRANSITION_DURATION_MS;
    }
    
    /**
     * Retorna duração de animação de focus
     */
    public int getFocusDuration() {
        return FOCUS_DURATION_MS;
    }
    
    /**
     * Retorna duração de animação de dialog
     */
    public int getDialogDuration() {
        return SLIDE_UP_DURATION_MS;
    }
    
    /**
     * Retorna duração de fade-in de imagem
     */
    public int getImageFadeDuration() {
        return FADE_IN_DURATION_MS;
    }
}
