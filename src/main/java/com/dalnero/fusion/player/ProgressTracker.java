package com.dalnero.fusion.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnero.fusion.models.PlayerMetadata;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.WatchProgressManager;

/**
 * Gerencia salvamento automático do progresso de reprodução
 */
public class ProgressTracker {
    /**
     * Tracks the playback position of one title and saves it through WatchProgressManager every 30
     * s while tracking is on. All timer work runs on the main looper.
     */
    private static final String TAG = "ProgressTracker";
    private static final int SAVE_INTERVAL_MS = 30_000; // Salvar a cada 30 segundos
    /**
     * This constant is never read. The auto-save and isCompleted use 0.97 instead, so changing
     * this value changes nothing.
     */
    private static final float COMPLETION_THRESHOLD = 0.95f; // 95% = completo
    private static final long MIN_POSITION_CHANGE_MS = 5_000; // Mínimo de 5 segundos de mudança para considerar válido
    /**
     * Matches the player's sentinel for an unknown duration (Long.MIN_VALUE + 1). Every duration
     * check compares against it and also rejects values of zero or below.
     */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1; // Valor do player para duração desconhecida
    
    private final WatchProgressManager progressManager;
    private final PlayerMetadata metadata;
    private final Handler saveHandler;
    private final Runnable saveRunnable;
    
    private long lastSavedPosition = 0;
    private long currentPosition = 0;
    private long currentDuration = 0;
    private boolean isTracking = false;
    private boolean isPlayerPlaying = false; // Rastrear se o player está realmente tocando
    
    public ProgressTracker(Context context, PlayerMetadata metadata) {
        // Keeps the application context so that the tracker never holds an Activity.
        this.progressManager = WatchProgressManager.getInstance(context.getApplicationContext());
        this.metadata = metadata;
        this.saveHandler = new Handler(Looper.getMainLooper());
        // The same Runnable instance is posted and removed. removeCallbacks only matches this
        // exact reference.
        this.saveRunnable = this::saveCurrentProgress;
    }
    
    /**
     * Inicia o rastreamento de progresso.
     * SEMPRE reseta variáveis internas para garantir que não há contaminação de dados anteriores.
     */
    public void startTracking() {
        // A second start while already tracking would post a second save loop. The guard ensures
        // at most one chain exists.
        if (isTracking) {
            Log.w(TAG, "⚠️ Tracking já está ativo, ignorando startTracking() duplicado");
            return;
        }
        
        // SEMPRE resetar para garantir que não há contaminação de dados anteriores
        resetTracking();
        
        isTracking = true;
        // Marks the player as playing so the first auto-save is not blocked by the paused check in
        // saveProgress.
        isPlayerPlaying = true; // Assumir que começou a tocar
        saveHandler.postDelayed(saveRunnable, SAVE_INTERVAL_MS);
        Log.d(TAG, "✅ Started tracking progress for: " + metadata.getTitle());
    }
    
    /**
     * Para o rastreamento de progresso
     */
    public void stopTracking() {
        // This makes stop idempotent. markAsCompleted and the auto-save can both reach it.
        if (!isTracking) return; // Se já não está rastreando, não fazer nada
        
        isTracking = false;
        
        // Remover TODOS os callbacks pendentes
        saveHandler.removeCallbacks(saveRunnable);
        // Clears every message on this Handler, not only saveRunnable. The Handler is private to
        // this tracker, so nothing else is lost.
        saveHandler.removeCallbacksAndMessages(null);
        
        // Resetar variáveis internas
        resetTracking();
        
        Log.d(TAG, "⏸️ Stopped tracking progress");
    }
    
    /**
     * Atualiza e salva o progresso atual
     */
    public void saveProgress(long currentPositionMs, long durationMs) {
        if (metadata == null || metadata.getContentId() == null) {
            Log.w(TAG, "⚠️ Cannot save progress: missing metadata");
            return;
        }
        
        // Validações
        if (durationMs == TIME_UNSET || durationMs <= 0) {
            Log.w(TAG, "⚠️ Duration inválida (" + durationMs + "), não salvando progresso");
            return;
        }
        
        // Verificar se a posição mudou o suficiente desde o último salvamento
        long positionDelta = Math.abs(currentPositionMs - lastSavedPosition);
        // Skips saves closer than 5 s to the last one, in either direction. The lastSavedPosition
        // > 0 clause lets the first save after a reset always pass, even near the start.
        if (positionDelta < MIN_POSITION_CHANGE_MS && lastSavedPosition > 0) {
            Log.d(TAG, "⏭️ Posição não mudou o suficiente (" + positionDelta + "ms), pulando salvamento");
            return;
        }
        
        // Verificar se o player está realmente tocando
        if (!isPlayerPlaying && currentPositionMs == lastSavedPosition) {
            Log.d(TAG, "⏸️ Player pausado e posição inalterada, não salvando");
            return;
        }
        
        // Validação adicional: posição não deve ser maior que duração
        if (currentPositionMs > durationMs) {
            Log.w(TAG, "⚠️ Posição (" + currentPositionMs + "ms) maior que duração (" + durationMs + "ms), ajustando");
            // Clamps an overshoot to 5 s before the end, not to the end itself. For example,
            // duration 600000 and position 610000 are stored as 595000.
            currentPositionMs = Math.max(0, durationMs - MIN_POSITION_CHANGE_MS);
        }
        
        WatchProgress progress = new WatchProgress();
        progress.setContentId(metadata.getContentId());
        progress.setContentTitle(metadata.getTitle());
        progress.setContentType(metadata.getContentType());
        progress.setPosterUrl(metadata.getPosterUrl());
        progress.setCurrentPosition(currentPositionMs);
        progress.setDuration(durationMs);
        progress.setLastWatchedTimestamp(System.currentTimeMillis());
        progress.setVideoUrl(metadata.getVideoUrl());
        
        // Campos de série
        if (metadata.isSeriesContent()) {
            progress.setSeriesId(metadata.getSeriesId());
            progress.setSeriesTitle(metadata.getSeriesTitle());
            progress.setSeasonNumber(metadata.getSeasonNumber());
            progress.setEpisodeNumber(metadata.getEpisodeNumber());
        }
        
        progressManager.saveProgress(progress);
        // Updated only after a successful call to the manager. Early returns leave the previous
        // value in place.
        lastSavedPosition = currentPositionMs;
        
        Log.d(TAG, "💾 Saved progress: " + progress.getProgressPercentage() + "% (pos: " + currentPositionMs + "ms)");
    }
    
    /**
     * Salva o progresso atual automaticamente
     */
    private void saveCurrentProgress() {
        // A pending post can still fire after stopTracking, so this check ends the loop.
        if (!isTracking) return;
        
        // Usar variáveis atualizadas via updatePosition()
        if (currentDuration > 0 && currentDuration != TIME_UNSET && currentPosition > 0) {
            // Verificar se está quase completo
            float progress = (float) currentPosition / currentDuration;
            // At 97% or more the position is saved as the full duration. For example, 5820000 of
            // 6000000 ms is 0.97, so 6000000 is stored. Tracking then stops, which ends the loop.
            if (progress >= 0.97f) {
                Log.d(TAG, "✅ Vídeo quase completo (" + (progress * 100) + "%), marcando como completo");
                saveProgress(currentDuration, currentDuration);
                stopTracking();
                return;
            }
            
            // Salvar posição atual
            saveProgress(currentPosition, currentDuration);
        }
        
        // Agendar próximo salvamento
        if (isTracking) {
            saveHandler.postDelayed(saveRunnable, SAVE_INTERVAL_MS);
        }
    }
    
    /**
     * Carrega o progresso salvo (se houver)
     */
    public WatchProgress loadProgress() {
        if (metadata == null || metadata.getContentId() == null) {
            return null;
        }
        
        WatchProgress progress = progressManager.getProgress(metadata.getContentId());
        if (progress != null) {
            Log.d(TAG, "📂 Loaded progress: " + progress.getProgressPercentage() + "%");
            
            // Validação: verificar se a posição salva é válida
            if (progress.getCurrentPosition() > 0 && progress.getDuration() > 0) {
                if (progress.getCurrentPosition() > progress.getDuration()) {
                    Log.w(TAG, "⚠️ Posição salva inválida (" + progress.getCurrentPosition() + 
                          "ms > " + progress.getDuration() + "ms), ignorando");
                    return null; // Retornar null para não usar posição inválida
                }
            }
        }
        return progress;
    }
    
    /**
     * Marca como completo
     */
    public void markAsCompleted() {
        if (metadata == null || metadata.getContentId() == null) return;
        
        // Usar duração e posição atuais
        long duration = currentDuration;
        // With an unset duration, updatePosition has already stored 0, so the else branch handles
        // it. If nothing was saved yet, no record is written, but tracking still stops.
        if (duration > 0 && duration != TIME_UNSET) {
            saveProgress(duration, duration); // Salvar como completo
        } else if (duration <= 0) {
            // Se não tiver duração, usar a última posição salva
            if (lastSavedPosition > 0) {
                long savedPosition = lastSavedPosition;
                lastSavedPosition = 0; // Reabre a isenção do primeiro salvamento
                saveProgress(savedPosition, savedPosition);
            }
        }
        stopTracking();
        Log.d(TAG, "✅ Progresso marcado como completo");
    }
    
    /**
     * Limpa completamente o ProgressTracker
     */
    public void cleanup() {
        stopTracking();
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
        }
        Log.d(TAG, "🗑️ ProgressTracker cleanup completo");
    }
    
    /**
     * Reseta todas as variáveis de tracking
     */
    private void resetTracking() {
        // Zeroing lastSavedPosition re-opens the first-save exemption in saveProgress.
        lastSavedPosition = 0;
        currentPosition = 0;
        currentDuration = 0;
        isPlayerPlaying = false;
    }
    
    /**
     * Verifica se o progresso está completo
     */
    public boolean isCompleted(long position, long duration) {
        if (duration <= 0 || duration == TIME_UNSET) return false;
        float progress = (float) position / duration;
        // Uses the same 97% cutoff as the auto-save, not COMPLETION_THRESHOLD.
        return progress >= 0.97f;
    }
    
    /**
     * Atualiza o estado de reprodução do player
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlayerPlaying = isPlaying;
    }
    
    /**
     * Atualiza a posição e duração atuais para salvamento automático
     */
    public void updatePosition(long position, long duration) {
        // Validar duração antes de armazenar
        long validDuration = (duration == TIME_UNSET || duration < 0) ? 0 : duration;
        this.currentPosition = position;
        this.currentDuration = validDuration;
    }
}
