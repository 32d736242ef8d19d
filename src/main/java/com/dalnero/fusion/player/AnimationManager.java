package com.dalnero.fusion.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gerencia animações de forma centralizada
 * Features:
 * - Fade animations suaves
 * - Auto-cancelamento
 * - Evita animações conflitantes
 * - Cleanup automático
 */
public class AnimationManager {
    private static final String TAG = "AnimationManager";
    
    // Constantes de duração
    private static final int DEFAULT_DURATION_MS = 300;
    private static final int FAST_DURATION_MS = 150;
    private static final int BUTTON_DURATION_MS = 200;
    
    // Interpolator padrão
    private static final AccelerateDecelerateInterpolator INTERPOLATOR = 
            new AccelerateDecelerateInterpolator();
    
    // Tracking de animações ativas
    private final Map<View, Animator> activeAnimations = new HashMap<>();
    
    // Handler para runnables temporários
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Runnable> temporaryRunnables = new HashMap<>();
    
    /**
     * Fade in suave para uma view
     */
    public void fadeIn(View view) {
        if (view == null) {
            return;
        }
        
        // Validar se view está anexada
        if (!isViewAttached(view)) {
            return;
        }
        
        // Cancelar animação anterior se houver
        cancelAnimation(view);
        
        // Só animar se realmente estiver invisível
        // Se já está visível, não animar para evitar piscar
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.5f) {
            // Já está visível, garantir estado final
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        
        // Limpar animações anteriores (clearAnimation apenas, não remover listeners do Animator)
        view.clearAnimation();
        
        // Configurar estado inicial
        view.setAlpha(0f);
        // Alpha and offset are set before VISIBLE, so the view never draws a frame fully opaque at
        // its resting position before sliding up 50px.
        view.setTranslationY(50f);
        view.setVisibility(View.VISIBLE);
        
        // Criar animações
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view, "translationY", 50f, 0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, translateAnimator);
        animatorSet.setDuration(DEFAULT_DURATION_MS);
        animatorSet.setInterpolator(INTERPOLATOR);
        
        // Listener para limpar
        animatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;
            
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // The entry is removed first so a later call sees no running animator for this
                // view. Final values are forced again in case the animation did not land exactly
                // on them.
                activeAnimations.remove(view);
                // Garantir estado final
                if (!cancelled && isViewAttached(view)) {
                    view.setAlpha(1f);
                    view.setTranslationY(0f);
                    view.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
                activeAnimations.remove(view);
            }
        });
        
        // Adicionar ao tracking
        activeAnimations.put(view, animatorSet);
        animatorSet.start();
        
    }
    
    /**
     * Fade out suave para uma view
     */
    public void fadeOut(View view) {
        if (view == null) {
            return;
        }
        
        // Validar se view está anexada
        if (!isViewAttached(view)) {
            return;
        }
        
        // Cancelar animação anterior se houver
        cancelAnimation(view);
        
        // Limpar animações anteriores (clearAnimation apenas, não remover listeners do Animator)
        view.clearAnimation();
        
        // Salvar estado atual
        float startAlpha = view.getAlpha();
        float startTranslation = view.getTranslationY();
        
        // Resetar translationY para que a animação comece de 0
        if (startTranslation != 0f) {
            view.setTranslationY(0f);
            startTranslation = 0f;
        }
        
        // Criar animações
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", startAlpha, 0f);
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view, "translationY", 
                startTranslation, 50f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, translateAnimator);
        animatorSet.setDuration(DEFAULT_DURATION_MS);
        animatorSet.setInterpolator(INTERPOLATOR);
        
        // Listener para limpar
        animatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                activeAnimations.remove(view);
                // Garantir que está invisível no final
                if (isViewAttached(view)) {
                    // The offset is reset to 0 after hiding, so the next fadeIn starts from the
                    // same known state of alpha 0 and offset 0.
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                    view.setTranslationY(0f);
                }
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                // Cancelling still leaves the view hidden. A fade-out cut short by any other call
                // therefore ends GONE, never half transparent.
                activeAnimations.remove(view);
                if (isViewAttached(view)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                    view.setTranslationY(0f);
                }
            }
        });
        
        // Adicionar ao tracking
        activeAnimations.put(view, animatorSet);
        animatorSet.start();
        
    }
    
    /**
     * Animação de scale (para botões, feedback)
     */
    public void scaleButton(View button, float scaleTo) {
        if (button == null) {
            return;
        }
        
        // Validar se view está anexada
        if (!isViewAttached(button)) {
            return;
        }
        
        // Cancelar animação anterior se houver
        cancelAnimation(button);
        
        // Limpar animações anteriores (clearAnimation apenas, não remover listeners do Animator)
        button.clearAnimation();
        
        // The scale starts from the current values, so a press interrupted by a release continues
        // from wherever it stopped. Nothing resets the scale afterwards, so the view stays at
        // scaleTo.
        float scaleFromX = button.getScaleX();
        float scaleFromY = button.getScaleY();
        
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(button, "scaleX", scaleFromX, scaleTo);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(button, "scaleY", scaleFromY, scaleTo);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(BUTTON_DURATION_MS);
        animatorSet.setInterpolator(INTERPOLATOR);
        
        // Listener para limpar
        animatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                activeAnimations.remove(button);
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                activeAnimations.remove(button);
            }
        });
        
        // Adicionar ao tracking
        activeAnimations.put(button, animatorSet);
        animatorSet.start();
    }
    
    /**
     * Fade in rápido (FAST_DURATION_MS)
     * Útil para feedback tátil/visual rápido
     */
    public void fadeInFast(View view) {
        fadeInWithDuration(view, FAST_DURATION_MS);
    }
    
    /**
     * Fade out rápido (FAST_DURATION_MS)
     * Útil para feedback tátil/visual rápido
     */
    public void fadeOutFast(View view) {
        fadeOutWithDuration(view, FAST_DURATION_MS);
    }
    
    /**
     * Fade in com duração customizada
     */
    private void fadeInWithDuration(View view, int duration) {
        if (view == null) {
            return;
        }
        
        if (!isViewAttached(view)) {
            return;
        }
        
        cancelAnimation(view);
        view.clearAnimation();
        
        // Unlike fadeIn, this path never touches translationY, so any offset left by a slide stays
        // in place.
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.5f) {
            view.setAlpha(1f);
            return;
        }
        
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setInterpolator(INTERPOLATOR);
        
        alphaAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                activeAnimations.remove(view);
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                activeAnimations.remove(view);
            }
        });
        
        activeAnimations.put(view, alphaAnimator);
        alphaAnimator.start();
    }
    
    /**
     * Fade out com duração customizada
     */
    private void fadeOutWithDuration(View view, int duration) {
        if (view == null) {
            return;
        }
        
        if (!isViewAttached(view)) {
            return;
        }
        
        cancelAnimation(view);
        view.clearAnimation();
        
        // The fade starts from the current alpha. An already invisible view still takes the full
        // duration and then ends GONE.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setInterpolator(INTERPOLATOR);
        
        alphaAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                activeAnimations.remove(view);
                if (isViewAttached(view)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                }
            }
            
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                activeAnimations.remove(view);
                if (isViewAttached(view)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(0f);
                }
            }
        });
        
        activeAnimations.put(view, alphaAnimator);
        alphaAnimator.start();
    }
    
    /**
     * Fade in temporário com auto fade out após duração especificada
     * SEMPRE reseta o timer se chamado novamente
     */
    public void showTemporary(View view, long durationMs) {
        if (view == null) {
            return;
        }
        
        // Cancelar timer anterior se existir
        Runnable existingRunnable = temporaryRunnables.remove(view);
        if (existingRunnable != null) {
            handler.removeCallbacks(existingRunnable);
        }
        
        // Sempre mostrar imediatamente, mesmo se já estiver visível
        // Isso permite reset do timer para múltiplos cliques
        fadeInFast(view);
        
        // Criar runnable para fade out
        Runnable fadeOutRunnable = () -> {
            // fadeOutFast itself cancels through cancelAnimation, which also removes this
            // runnable's entry. The remove below covers the path where the view is already
            // detached.
            if (isViewAttached(view)) {
                fadeOutFast(view);
            }
            temporaryRunnables.remove(view);
        };
        
        // Armazenar e agendar
        temporaryRunnables.put(view, fadeOutRunnable);
        handler.postDelayed(fadeOutRunnable, durationMs);
        
    }
    
    /**
     * Pulse effect (feedback visual)
     */
    public void pulse(View view) {
        if (view == null) {
            return;
        }
        
        // Validar se view está anexada
        if (!isViewAttached(view)) {
            return;
        }
        
        // Se já está animando, não criar nova animação
        if (activeAnimations.containsKey(view)) {
            Animator existing = activeAnimations.get(view);
            if (existing != null && existing.isRunning()) {
                return;
            }
        }
        
        cancelAnimation(view);
        
        // Limpar animações anteriores (clearAnimation apenas, não remover listeners do Animator)
        view.clearAnimation();
        
        float startScaleX = view.getScaleX();
        float startScaleY = view.getScaleY();
        float startAlpha = view.getAlpha();
        
        // Scale up e fade out
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, 1.2f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, 1.2f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", startAlpha, 0.5f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        // The two phases take 500 ms each, so a pulse lasts 1000 ms in total. The second phase
        // runs from fixed values of 1.2 and 0.5 back to 1, so the view always ends at scale 1 and
        // alpha 1, whatever it started from.
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(INTERPOLATOR);
        
        // Listener para voltar ao normal gradualmente
        animatorSet.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;
            
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (cancelled) {
                    return;
                }
                // Validar novamente antes de criar nova animação
                if (!isViewAttached(view)) {
                    activeAnimations.remove(view);
                    return;
                }
                
                // Scale down e fade back
                ObjectAnimator scaleXBack = ObjectAnimator.ofFloat(view, "scaleX", 1.2f, 1f);
                ObjectAnimator scaleYBack = ObjectAnimator.ofFloat(view, "scaleY", 1.2f, 1f);
                ObjectAnimator alphaBack = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1f);
                
                AnimatorSet backSet = new AnimatorSet();
                backSet.playTogether(scaleXBack, scaleYBack, alphaBack);
                backSet.setDuration(500);
                backSet.setInterpolator(INTERPOLATOR);
                
                // Limpar estado ao finalizar animação de volta
                backSet.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        activeAnimations.remove(view);
                    }
                    
                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {
                        activeAnimations.remove(view);
                    }
                });
                
                // Atualizar referência no mapa de animações ativas
                activeAnimations.put(view, backSet);
                
                backSet.start();
            }
            
            // Cancelling during the first phase skips the return phase, so the view keeps whatever
            // scale and alpha it had reached.
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
                // Limpar estado se cancelado
                activeAnimations.remove(view);
            }
        });
        
        // Adicionar ao tracking
        activeAnimations.put(view, animatorSet);
        animatorSet.start();
    }
    
    /**
     * Cancela animação de uma view específica
     */
    public void cancelAnimation(View view) {
        if (view == null) {
            return;
        }
        
        // Removing before cancel keeps the map free of the animator being torn down. Animators
        // that are no longer running are only dropped from the map.
        Animator animator = activeAnimations.remove(view);
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        
        // Limpar animações anteriores (clearAnimation apenas, não remover listeners do Animator)
        view.clearAnimation();
        
        // Cancelar runnable temporário se houver
        Runnable runnable = temporaryRunnables.remove(view);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        
    }
    
    /**
     * Cancela todas as animações ativas
     */
    public void cancelAllAnimations() {
        // Iterar sobre uma cópia: os listeners de cancelamento alteram o mapa
        for (Map.Entry<View, Animator> entry : new HashMap<>(activeAnimations).entrySet()) {
            View view = entry.getKey();
            Animator animator = entry.getValue();
            
            if (view != null) {
                view.clearAnimation();
            }
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }
        activeAnimations.clear();
        
        // Cancelar todos os runnables temporários
        for (Runnable runnable : temporaryRunnables.values()) {
            handler.removeCallbacks(runnable);
        }
        temporaryRunnables.clear();
        
        Log.d(TAG, "🗑️ Todas as animações canceladas");
    }
    
    /**
     * Valida se uma view está anexada à janela
     */
    private boolean isViewAttached(View view) {
        // All state lives in plain HashMaps, and the handler runs runnables on the main looper.
        // Callers are expected to stay on the main thread.
        if (view == null) {
            return false;
        }
        // Any exception from the view is treated as detached, so callers skip the animation
        // instead of failing.
        try {
            return view.isAttachedToWindow() && view.getContext() != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Limpa recursos (deve ser chamado no onDestroy)
     */
    public void cleanup() {
        cancelAllAnimations();
        // Passing null removes every callback and message on this handler, including any not
        // tracked in temporaryRunnables. Both maps hold the views strongly until this runs.
        handler.removeCallbacksAndMessages(null);
    }
}
