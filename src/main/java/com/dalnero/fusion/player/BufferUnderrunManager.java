package com.dalnero.fusion.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * BufferUnderrunManager
 * 
 * Gerencia detecção e recuperação automática de buffer underrun usando exponential backoff.
 */
public class BufferUnderrunManager {
    private static final String TAG = "BufferUnderrunManager";
    
    // Configuração de exponential backoff
    private static final long INITIAL_RETRY_DELAY_MS = 1000; // 1 segundo inicial
    private static final long MAX_RETRY_DELAY_MS = 30000; // 30 segundos máximo
    private static final float BACKOFF_MULTIPLIER = 2.0f; // Dobra a cada tentativa
    private static final int MAX_RETRY_ATTEMPTS = 8; // Máximo de 8 tentativas
    
    // Detecção de underrun
    private static final long UNDERRUN_DETECTION_THRESHOLD_MS = 3000; // 3 segundos em buffering
    private static final long UNDERRUN_RESET_TIME_MS = 300000; // 5 minutos sem underrun resetam o estado
    private static final long SUCCESS_RESET_TIME_MS = 60000; // 1 minuto de sucesso reseta estado de underrun
    
    private final Handler handler;
    
    // Estado atual
    private ExoPlayer player;
    private int consecutiveUnderruns = 0;
    private long currentRetryDelay = INITIAL_RETRY_DELAY_MS;
    private long lastUnderrunTime = 0;
    private long lastSuccessfulPlaybackTime = 0;
    private long bufferStartTime = 0;
    private boolean isInUnderrunRecovery = false;
    
    // Histórico para análise de padrões
    private int totalUnderrunCount = 0;
    private int totalRecoveryAttempts = 0;
    private int successfulRecoveries = 0;
    
    // Listener de eventos
    private BufferUnderrunListener listener;
    
    /**
     * Interface para callbacks de eventos de buffer underrun
     */
    public interface BufferUnderrunListener {
        /**
         * attempt is consecutiveUnderruns at detection. retryDelayMs is the delay the coming
         * attempt will wait.
         */
        void onBufferUnderrunDetected(int attempt, long retryDelayMs);
        void onBufferUnderrunRecoveryStarted(int attempt, long retryDelayMs);
        /**
         * totalAttempts is the consecutive underrun count at success, not the number of restarts.
         */
        void onBufferUnderrunRecoverySucceeded(int totalAttempts, long recoveryTimeMs);
        void onBufferUnderrunRecoveryFailed(int totalAttempts, String reason);
        void onBufferUnderrunStatsUpdated(UnderrunStats stats);
    }
    
    /**
     * Estatísticas de buffer underrun
     */
    public static class UnderrunStats {
        public final int totalUnderruns;
        public final int consecutiveUnderruns;
        public final int totalRecoveryAttempts;
        public final int successfulRecoveries;
        public final float recoverySuccessRate;
        public final long currentRetryDelay;
        public final long lastUnderrunTime;
        
        public UnderrunStats(int totalUnderruns, int consecutiveUnderruns, 
                           int totalRecoveryAttempts, int successfulRecoveries, 
                           long currentRetryDelay, long lastUnderrunTime) {
            this.totalUnderruns = totalUnderruns;
            this.consecutiveUnderruns = consecutiveUnderruns;
            this.totalRecoveryAttempts = totalRecoveryAttempts;
            this.successfulRecoveries = successfulRecoveries;
            // A rate of 0 with no attempts avoids dividing by zero. For example, 3 successes out
            // of 4 attempts gives 0.75, shown as 75.0%.
            this.recoverySuccessRate = totalRecoveryAttempts > 0 ? 
                (float) successfulRecoveries / totalRecoveryAttempts : 0.0f;
            this.currentRetryDelay = currentRetryDelay;
            this.lastUnderrunTime = lastUnderrunTime;
        }
        
        @Override
        public String toString() {
            return String.format("UnderrunStats{total=%d, consecutive=%d, attempts=%d, success=%d, rate=%.1f%%, delay=%dms}",
                totalUnderruns, consecutiveUnderruns, totalRecoveryAttempts, 
                successfulRecoveries, recoverySuccessRate * 100, currentRetryDelay);
        }
    }
    
    public BufferUnderrunManager() {
        // All retries post to the main looper. The player and these fields are therefore touched
        // on that thread, as long as callers also run there.
        this.handler = new Handler(Looper.getMainLooper());
        Log.i(TAG, "🔄 BufferUnderrunManager inicializado com exponential backoff");
    }
    
    /**
     * Inicia o monitoramento de buffer underrun
     */
    public void startMonitoring(ExoPlayer player, BufferUnderrunListener listener) {
        this.player = player;
        this.listener = listener;
        // Only per-episode state is reset. Lifetime totals carry over across startMonitoring()
        // calls until forceReset().
        resetUnderrunState();
        
        Log.i(TAG, "🚀 Monitoramento de buffer underrun iniciado");
        Log.i(TAG, "  Initial retry delay: " + INITIAL_RETRY_DELAY_MS + "ms");
        Log.i(TAG, "  Max retry delay: " + MAX_RETRY_DELAY_MS + "ms");
        Log.i(TAG, "  Max attempts: " + MAX_RETRY_ATTEMPTS);
    }
    
    /**
     * Para o monitoramento
     */
    public void stopMonitoring() {
        // Pending restarts and success checks are dropped. The counters and delay stay, so a later
        // startMonitoring() resets only the per-episode state.
        handler.removeCallbacksAndMessages(null);
        this.player = null;
        this.listener = null;
        
        Log.i(TAG, "⏹️ Monitoramento de buffer underrun parado");
        logFinalStats();
    }
    
    /**
     * Verifica estado do buffer para detectar underrun
     */
    public void checkBufferUnderrun() {
        if (player == null) return;
        
        long currentTime = System.currentTimeMillis();
        int playbackState = player.getPlaybackState();
        
        // Detectar início de buffering
        if (playbackState == Player.STATE_BUFFERING) {
            // A bufferStartTime of 0 means no buffering episode is open. The first BUFFERING poll
            // only records the start and can never detect an underrun.
            if (bufferStartTime == 0) {
                bufferStartTime = currentTime;
                Log.d(TAG, "🔄 Buffer iniciado: " + formatTime(currentTime));
            } else {
                long bufferingDuration = currentTime - bufferStartTime;
                
                // Detectar underrun se em buffering por tempo excessivo
                if (bufferingDuration > UNDERRUN_DETECTION_THRESHOLD_MS && !isInUnderrunRecovery) {
                    detectBufferUnderrun(currentTime, bufferingDuration);
                }
            }
        } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
            // Resetar estado de buffering
            if (bufferStartTime != 0) {
                long bufferingDuration = currentTime - bufferStartTime;
                Log.d(TAG, "✅ Buffer finalizado após " + (bufferingDuration / 1000) + "s");
                bufferStartTime = 0;
                
                // Only the end of a buffering episode updates this timestamp. READY polls without
                // prior buffering leave it unchanged.
                lastSuccessfulPlaybackTime = currentTime;
                
                // Verificar se deve resetar estado de underrun
                checkForUnderrunStateReset(currentTime);
            }
        }
    }
    
    /**
     * Detecta buffer underrun e inicia recovery
     */
    private void detectBufferUnderrun(long currentTime, long bufferingDuration) {
        consecutiveUnderruns++;
        totalUnderrunCount++;
        lastUnderrunTime = currentTime;
        isInUnderrunRecovery = true;
        
        Log.w(TAG, "⚠️ BUFFER UNDERRUN detectado #" + consecutiveUnderruns + " após " + (bufferingDuration / 1000) + "s");
        Log.w(TAG, "  Consecutive underruns: " + consecutiveUnderruns);
        Log.w(TAG, "  Current retry delay: " + currentRetryDelay + "ms");
        
        if (listener != null) {
            listener.onBufferUnderrunDetected(consecutiveUnderruns, currentRetryDelay);
        }
        
        // Iniciar recovery com exponential backoff
        startExponentialBackoffRecovery();
    }
    
    /**
     * Inicia recovery com exponential backoff
     */
    private void startExponentialBackoffRecovery() {
        // Once a ninth consecutive underrun is detected, failure is reported with
        // MAX_RETRY_ATTEMPTS as the count and no attempt is scheduled. The reset then lets the
        // next underrun start again at attempt 1 with a 1000 ms delay.
        if (consecutiveUnderruns > MAX_RETRY_ATTEMPTS) {
            Log.e(TAG, "❌ Máximo de tentativas de recovery atingido (" + MAX_RETRY_ATTEMPTS + ")");
            
            if (listener != null) {
                listener.onBufferUnderrunRecoveryFailed(MAX_RETRY_ATTEMPTS, "Maximum retry attempts exceeded");
            }
            
            // Resetar para próximo ciclo
            resetUnderrunState();
            return;
        }
        
        totalRecoveryAttempts++;
        
        Log.w(TAG, "🔄 Iniciando recovery com exponential backoff");
        Log.w(TAG, "  Attempt: " + consecutiveUnderruns + "/" + MAX_RETRY_ATTEMPTS);
        Log.w(TAG, "  Delay: " + currentRetryDelay + "ms");
        
        if (listener != null) {
            listener.onBufferUnderrunRecoveryStarted(consecutiveUnderruns, currentRetryDelay);
        }
        
        // Agendar tentativa de recovery
        handler.postDelayed(this::executeRecoveryAttempt, currentRetryDelay);
        
        // Calcular próximo delay com exponential backoff
        currentRetryDelay = Math.min(
            (long) (currentRetryDelay * BACKOFF_MULTIPLIER),
            MAX_RETRY_DELAY_MS
        );
        
        Log.d(TAG, "  Next retry delay will be: " + currentRetryDelay + "ms");
    }
    
    /**
     * Executa tentativa de recovery
     */
    private void executeRecoveryAttempt() {
        if (player == null) {
            Log.w(TAG, "⚠️ Player is null during recovery attempt");
            return;
        }
        
        Log.w(TAG, "🔧 Executando recovery attempt #" + consecutiveUnderruns);
        
        try {
            long currentPosition = player.getCurrentPosition();
            
            // Parar o player e reiniciá-lo na posição atual
            player.stop();
            // Seek, prepare and play run 500 ms after stop(). The position is captured before
            // stop() so the restart resumes where playback was, even though stop() can reset
            // state.
            handler.postDelayed(() -> {
                // stopMonitoring() may have cleared the player during the 500 ms wait. This check
                // keeps the delayed restart from touching a released player.
                if (player != null) {
                    player.seekTo(currentPosition);
                    player.prepare();
                    player.play();
                    
                    Log.w(TAG, "✅ Recovery attempt executado - posição: " + (currentPosition / 1000) + "s");
                    
                    // Iniciar monitoramento do resultado da tentativa
                    bufferStartTime = 0; // Reset para detectar novo underrun
                    // The flag is cleared only after the restart, so checkBufferUnderrun() cannot
                    // detect a new underrun while an attempt is pending.
                    isInUnderrunRecovery = false;
                    
                    // Agendar verificação de sucesso
                    handler.postDelayed(this::checkRecoverySuccess, 5000);
                }
            }, 500);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante recovery attempt: " + e.getMessage(), e);
            
            if (listener != null) {
                listener.onBufferUnderrunRecoveryFailed(consecutiveUnderruns, "Recovery attempt failed: " + e.getMessage());
            }
        }
    }
    
    /**
     * Verifica se recovery foi bem-sucedido
     */
    private void checkRecoverySuccess() {
        if (player == null) return;
        
        int playbackState = player.getPlaybackState();
        
        // Only READY counts as success. Any other state except BUFFERING, such as ENDED or IDLE,
        // schedules nothing further and only publishes stats.
        if (playbackState == Player.STATE_READY) {
            // Sucesso! Buffer está funcionando normalmente
            successfulRecoveries++;
            // Recovery time is measured from the detection that set lastUnderrunTime, so it
            // includes the backoff delay, the 500 ms pause and the 5000 ms check.
            long recoveryTime = System.currentTimeMillis() - lastUnderrunTime;
            
            Log.w(TAG, "✅ Buffer underrun recovery SUCESSO!");
            Log.w(TAG, "  Recovery time: " + (recoveryTime / 1000) + "s");
            Log.w(TAG, "  Total attempts: " + consecutiveUnderruns);
            
            if (listener != null) {
                listener.onBufferUnderrunRecoverySucceeded(consecutiveUnderruns, recoveryTime);
            }
            
            // Resetar contadores para uso futuro
            consecutiveUnderruns = 0;
            currentRetryDelay = INITIAL_RETRY_DELAY_MS;
            
        } else if (playbackState == Player.STATE_BUFFERING && !isInUnderrunRecovery) {
            // Buffer ainda tendo problemas, iniciar novo ciclo de backoff
            Log.w(TAG, "⚠️ Recovery attempt ainda em buffering, continuando backoff...");
            // A second retry starts here unless checkBufferUnderrun() already detected a new
            // underrun and scheduled one. The recovery flag is set again so that
            // checkBufferUnderrun() does not detect a new underrun meanwhile. consecutiveUnderruns only rises in
            // detectBufferUnderrun(), so this path reuses the current attempt number with the
            // next, longer delay.
            isInUnderrunRecovery = true;
            startExponentialBackoffRecovery();
        }
        
        // Stats are published after every check, including ones that scheduled nothing.
        updateStats();
    }
    
    /**
     * Verifica se deve resetar estado de underrun
     */
    private void checkForUnderrunStateReset(long currentTime) {
        // Resetar se passou muito tempo desde último underrun
        if (lastUnderrunTime > 0 && (currentTime - lastUnderrunTime) > UNDERRUN_RESET_TIME_MS) {
            Log.i(TAG, "🔄 Resetando estado de underrun - " + 
                ((currentTime - lastUnderrunTime) / 60000) + " minutos desde último underrun");
            resetUnderrunState();
        }
        
        // Resetar se há sucesso consistente
        if (lastSuccessfulPlaybackTime > 0 && 
            (currentTime - lastSuccessfulPlaybackTime) > SUCCESS_RESET_TIME_MS && 
            consecutiveUnderruns > 0) {
            
            Log.i(TAG, "🔄 Resetando estado de underrun - " + 
                ((currentTime - lastSuccessfulPlaybackTime) / 60000) + " minutos de playback bem-sucedido");
            
            consecutiveUnderruns = 0;
            currentRetryDelay = INITIAL_RETRY_DELAY_MS;
        }
    }
    
    /**
     * Reseta estado de underrun
     */
    private void resetUnderrunState() {
        consecutiveUnderruns = 0;
        currentRetryDelay = INITIAL_RETRY_DELAY_MS;
        isInUnderrunRecovery = false;
        bufferStartTime = 0;
        
        Log.d(TAG, "🔄 Estado de underrun resetado");
    }
    
    /**
     * Atualiza estatísticas
     */
    private void updateStats() {
        if (listener != null) {
            UnderrunStats stats = new UnderrunStats(
                totalUnderrunCount,
                consecutiveUnderruns,
                totalRecoveryAttempts,
                successfulRecoveries,
                currentRetryDelay,
                lastUnderrunTime
            );
            listener.onBufferUnderrunStatsUpdated(stats);
        }
    }
    
    /**
     * Log das estatísticas finais
     */
    private void logFinalStats() {
        Log.i(TAG, "📊 BUFFER UNDERRUN FINAL STATS:");
        Log.i(TAG, "  Total underruns: " + totalUnderrunCount);
        Log.i(TAG, "  Total recovery attempts: " + totalRecoveryAttempts);
        Log.i(TAG, "  Successful recoveries: " + successfulRecoveries);
        if (totalRecoveryAttempts > 0) {
            float successRate = (float) successfulRecoveries / totalRecoveryAttempts * 100;
            Log.i(TAG, "  Recovery success rate: " + String.format("%.1f%%", successRate));
        }
        Log.i(TAG, "  Final retry delay: " + currentRetryDelay + "ms");
    }
    
    /**
     * Obtém estatísticas atuais
     */
    public UnderrunStats getCurrentStats() {
        return new UnderrunStats(
            totalUnderrunCount,
            consecutiveUnderruns,
            totalRecoveryAttempts,
            successfulRecoveries,
            currentRetryDelay,
            lastUnderrunTime
        );
    }
    
    /**
     * Formata tempo para log
     */
    private String formatTime(long timeMs) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. The output uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(timeMs));
    }
    
    /**
     * Dispara recovery manual
     */
    public void triggerManualRecovery(String reason) {
        Log.w(TAG, "🔧 Manual recovery triggered: " + reason);
        // Passing 0 as the duration skips the 3 s threshold and the isInUnderrunRecovery check. A
        // manual trigger during a pending attempt therefore schedules a second one and advances
        // the backoff.
        detectBufferUnderrun(System.currentTimeMillis(), 0);
    }
    
    /**
     * Reset forçado
     */
    public void forceReset() {
        Log.w(TAG, "🔄 Force reset triggered");
        // Callbacks are removed before counters are cleared, so no attempt still queued can
        // re-increment the statistics after the reset.
        handler.removeCallbacksAndMessages(null);
        resetUnderrunState();
        totalUnderrunCount = 0;
        totalRecoveryAttempts = 0;
        successfulRecoveries = 0;
        lastUnderrunTime = 0;
        lastSuccessfulPlaybackTime = 0;
    }
    
    /**
     * Obtém delay atual de retry
     */
    public long getCurrentRetryDelay() {
        return currentRetryDelay;
    }
    
    /**
     * Obtém número de underruns consecutivos
     */
    public int getConsecutiveUnderruns() {
        return consecutiveUnderruns;
    }
    
    /**
     * Verifica se está em recovery
     */
    public boolean isInRecovery() {
        return isInUnderrunRecovery;
    }
}
