package com.dalnero.fusion.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Gerencia a SeekBar customizada com preview time bubble
 */
public class SeekBarController {
    private static final String TAG = "SeekBarController";
    /**
     * The bar is a fixed 0–1000 scale, independent of duration. One step is duration/1000; for
     * example, one step of a 2 h video is 7.2 s.
     */
    private static final int SEEK_BAR_MAX = 1000;
    // Threshold mínimo para considerar mudanças como válidas (em ms)
    private static final long MIN_SEEK_CHANGE_MS = 1000;
    // Valor do player para duração desconhecida (stream ao vivo)
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    
    private final SeekBar seekBar;
    private final TextView previewBubble;
    private SeekListener listener;
    private boolean userScrubbing = false;
    /**
     * Holds the position at touch start. The drop threshold in onStopTrackingTouch is measured
     * against it.
     */
    private long lastSeekPosition = -1;
    private long currentDuration = 0;
    private long currentPosition = 0;
    // Rastrear último progresso da SeekBar para evitar atualizações desnecessárias
    private int lastSeekBarProgress = -1;
    private Animator currentAnimation = null;

    public interface SeekListener {
        /**
         * Chamado quando o usuário está arrastando a seekbar (preview)
         * @param positionMs Posição em milissegundos
         */
        void onSeekPositionChanged(long positionMs);
        
        /**
         * Chamado quando o seek é confirmado e deve ser executado
         * @param positionMs Posição em milissegundos
         */
        void onSeekCompleted(long positionMs);
        
        /**
         * Chamado quando o seek inicia
         */
        void onSeekStarted();
    }

    public SeekBarController(SeekBar seekBar, TextView previewBubble) {
        this.seekBar = seekBar;
        this.previewBubble = previewBubble;
        
        // SeekBar agora tem escala normalizada 0-1000
        this.seekBar.setMax(SEEK_BAR_MAX);

        setupListeners();

    }

    private void setupListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Converter progresso (0-1000) para posição em milissegundos
                    long newPosition = convertProgressToPosition(progress);
                    
                    // Chamar listener para atualização visual
                    if (listener != null) {
                        // A tap without a drag arrives here with userScrubbing false, so the seek
                        // fires at once, bypassing the 1 s threshold in onStopTrackingTouch; no
                        // seek fires while the duration is unknown.
                        if (userScrubbing) {
                            // Durante scrubbing - apenas preview
                            listener.onSeekPositionChanged(newPosition);
                        } else if (currentDuration > 0) {
                            // Clique direto na barra - fazer seek imediatamente
                            listener.onSeekStarted();
                            listener.onSeekCompleted(newPosition);
                        }
                    }

                    // Atualizar preview bubble apenas durante scrubbing
                    if (userScrubbing) {
                        updatePreviewBubble(newPosition);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userScrubbing = true;
                // currentPosition may lag the player by up to two scale steps, because
                // updateProgress only refreshes it on a visible change.
                lastSeekPosition = currentPosition;
                
                // Chamar listener para pausar o player
                if (listener != null) {
                    listener.onSeekStarted();
                }
                
                // Mostrar preview bubble
                showPreviewBubble();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userScrubbing = false;
                
                // Converter progresso final para posição
                int finalProgress = seekBar.getProgress();
                long finalPosition = convertProgressToPosition(finalProgress);
                
                // Verificar se a mudança foi significativa o suficiente
                long positionDelta = Math.abs(finalPosition - lastSeekPosition);
                // Releasing within 1 s of the start position is treated as no seek. onSeekStarted
                // was already sent, so the listener receives no matching completion.
                if (positionDelta < MIN_SEEK_CHANGE_MS) {
                    Log.d(TAG, "⏭️ Mudança muito pequena (" + positionDelta + "ms), ignorando seek");
                    hidePreviewBubble();
                    return;
                }
                
                // Validar duração antes de fazer seek
                if (currentDuration == 0 || currentDuration == TIME_UNSET) {
                    Log.w(TAG, "⚠️ Não é possível fazer seek em stream ao vivo");
                    hidePreviewBubble();
                    return;
                }
                
                // Validar posição final
                if (finalPosition < 0) finalPosition = 0;
                if (currentDuration > 0 && finalPosition > currentDuration) {
                    finalPosition = currentDuration;
                }
                
                // Chamar listener para executar o seek
                if (listener != null) {
                    listener.onSeekCompleted(finalPosition);
                }
                
                // Ocultar preview bubble
                hidePreviewBubble();
            }
        });
    }

    /**
     * Converte posição em milissegundos para progresso normalizado (0-1000)
     */
    private int convertPositionToProgress(long positionMs) {
        if (currentDuration <= 0 || currentDuration == TIME_UNSET) {
            return 0;
        }
        
        // Garantir que a posição não exceda a duração
        if (positionMs > currentDuration) {
            positionMs = currentDuration;
        }
        if (positionMs < 0) {
            positionMs = 0;
        }
        
        // Calcular progresso normalizado
        double normalized = (double) positionMs / (double) currentDuration;
        // Rounding maps, for example, 1234 ms of 10000 ms to 123.
        return (int) Math.round(normalized * SEEK_BAR_MAX);
    }

    /**
     * Converte progresso normalizado (0-1000) para posição em milissegundos
     */
    private long convertProgressToPosition(int progress) {
        if (currentDuration <= 0 || currentDuration == TIME_UNSET) {
            return 0;
        }
        
        // Garantir que o progresso está no range válido
        if (progress < 0) progress = 0;
        if (progress > SEEK_BAR_MAX) progress = SEEK_BAR_MAX;
        
        // Calcular posição em milissegundos
        double normalized = (double) progress / (double) SEEK_BAR_MAX;
        // For example, progress 500 of a 90000 ms video gives 45000 ms. The result is always
        // within 0..currentDuration.
        long position = Math.round(normalized * currentDuration);
        
        return position;
    }

    /**
     * Atualiza o progresso da SeekBar e duração atual com normalização robusta
     * USA ESCALA NORMALIZADA 0-1000 para melhor funcionamento
     * @param position Posição atual em milissegundos
     * @param duration Duração total em milissegundos (C.TIME_UNSET para stream ao vivo)
     */
    public void updateProgress(long position, long duration) {
        if (userScrubbing) {
            // Skipping updates while dragging keeps player ticks from yanking the thumb out from
            // under the finger.
            return; // Não atualizar durante arrasto para evitar conflitos
        }

        // Validar duração
        if (duration == TIME_UNSET || duration <= 0) {
            // Stream ao vivo - resetar SeekBar
            seekBar.setProgress(0);
            // Live or unknown content puts the bar at 0 and disables seeking. lastSeekBarProgress
            // is left as it was.
            currentDuration = 0;
            currentPosition = 0;
            return;
        }

        // Atualizar duração atual se ela mudou
        if (currentDuration != duration) {
            currentDuration = duration;
        }

        // Converter posição para progresso normalizado (0-1000)
        int normalizedProgress = convertPositionToProgress(position);
        
        // Comparar diretamente os valores normalizados para evitar saltos bruscos
        // Só atualizar se a diferença for significativa (mais de 1 unidade = ~0.1% do vídeo)
        // OU se for a primeira atualização
        boolean shouldUpdate = Math.abs(normalizedProgress - lastSeekBarProgress) > 1 || lastSeekBarProgress == -1;
        
        if (shouldUpdate) {
            currentPosition = position;
            lastSeekBarProgress = normalizedProgress;
            
            try {
                // Atualizar seekbar com progresso normalizado (0-1000)
                seekBar.setProgress(normalizedProgress);
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro ao atualizar progresso", e);
            }
        }
    }

    /**
     * Atualiza o texto da bolha de preview
     */
    private void updatePreviewBubble(long positionMs) {
        if (previewBubble != null) {
            String timeText = TimeFormatter.formatTime(positionMs);
            previewBubble.setText(timeText);
        }
    }

    /**
     * Mostra a bolha de preview com animação
     */
    private void showPreviewBubble() {
        if (previewBubble != null) {
            // Cancelar animação anterior se houver
            if (currentAnimation != null) {
                currentAnimation.cancel();
                currentAnimation = null;
            }
            
            previewBubble.setVisibility(View.VISIBLE);
            // Animação de fade in
            previewBubble.setAlpha(0f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(previewBubble, "alpha", 0f, 1f);
            animator.setDuration(150);
            currentAnimation = animator;
            animator.start();
        }
    }

    /**
     * Oculta a bolha de preview com animação
     */
    private void hidePreviewBubble() {
        if (previewBubble != null) {
            // Cancelar animação anterior se houver
            if (currentAnimation != null) {
                currentAnimation.cancel();
                currentAnimation = null;
            }
            
            // Animação de fade out
            ObjectAnimator animator = ObjectAnimator.ofFloat(previewBubble, "alpha", previewBubble.getAlpha(), 0f);
            animator.setDuration(150);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (previewBubble != null) {
                        previewBubble.setVisibility(View.GONE);
                    }
                    currentAnimation = null;
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Se a animação foi cancelada, esconder imediatamente
                    if (previewBubble != null) {
                        previewBubble.setVisibility(View.GONE);
                    }
                    currentAnimation = null;
                }
            });
            
            currentAnimation = animator;
            animator.start();
        }
    }

    /**
     * Reseta o estado da SeekBar (usado ao mudar de vídeo)
     */
    public void reset() {
        userScrubbing = false;
        lastSeekPosition = -1;
        currentDuration = 0;
        currentPosition = 0;
        lastSeekBarProgress = -1;
        
        // Cancelar qualquer animação em andamento
        if (currentAnimation != null) {
            currentAnimation.cancel();
            currentAnimation = null;
        }
        
        // Ocultar preview bubble imediatamente
        if (previewBubble != null) {
            previewBubble.setVisibility(View.GONE);
        }
        
        seekBar.setProgress(0);
    }

    /**
     * Verifica se o usuário está arrastando a seekbar
     */
    public boolean isUserScrubbing() {
        return userScrubbing;
    }

    /**
     * Define o listener para eventos de seek
     */
    public void setSeekListener(SeekListener listener) {
        this.listener = listener;
    }
}
