/*
 * Runs a stepwise recovery for a media URL that failed to play, walking the RecoveryStrategy
 * constants in declaration order. For each step it asks the listener to rebuild the source and
 * arms a timeout on a main-thread Handler. Outside code reports each outcome through
 * onRecoverySucceeded or onRecoveryFailed. A failure or timeout advances to the next constant
 * after a 2 s pause, while success or exhaustion resets the session and cancels every pending
 * callback. createMediaSourceWithStrategy separately builds a ProgressiveMediaSource whose
 * extractor set depends on the strategy, and lifetime counters survive resets to feed
 * RecoveryStats.
 */
package com.dalnero.fusion.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ts.TsExtractor;

/**
 * Sistema avançado de recovery e failover para o Media3 Player.
 * Implementa múltiplas estratégias de recovery para diferentes tipos de erros,
 * incluindo reset de extractors, reinicialização de MediaSource e fallbacks.
 */
public class PlayerResetManager {
    private static final String TAG = "PlayerResetManager";
    
    // Estratégias de recovery para diferentes cenários
    public enum RecoveryStrategy {
        /**
         * Declaration order is the escalation order, because getNextStrategy walks values() by
         * index, so moving a constant changes which strategy follows which.
         */
        RETRY_WITH_RANGE("Retry with Range headers", 1),
        RETRY_WITHOUT_RANGE("Retry without Range headers", 2),
        FORCE_MP4_EXTRACTOR("Force MP4 extractor only", 3),
        FORCE_TS_EXTRACTOR("Force TS extractor (HLS fallback)", 4),
        FORCE_MATROSKA_EXTRACTOR("Force Matroska extractor", 5),
        PROGRESSIVE_DOWNLOAD_ONLY("Progressive download only", 6),
        CHUNKED_LOADING("Chunked loading with small segments", 7),
        EXTERNAL_PLAYER_INTENT("Launch external player", 8),
        REPORT_INCOMPATIBLE("Report as incompatible", 9);
        
        /**
         * Used only in log lines and in the timeout reason text.
         */
        private final String description;
        /**
         * Only logged; it plays no part in choosing the next strategy.
         */
        private final int level;
        
        RecoveryStrategy(String description, int level) {
            this.description = description;
            this.level = level;
        }
        
        public String getDescription() { return description; }
        public int getLevel() { return level; }
    }
    
    // Interface para callbacks de recovery
    public interface RecoveryListener {
        void onRecoveryStarted(RecoveryStrategy strategy, int attemptNumber);
        void onRecoverySucceeded(RecoveryStrategy strategy, long timeMs);
        void onRecoveryFailed(RecoveryStrategy strategy, String reason);
        /**
         * Receives a user-facing message built from recoveryAttempts just before the session is
         * reset.
         */
        void onAllRecoveryStrategiesExhausted(String originalError);
        /**
         * Invoked for the seven strategies from RETRY_WITH_RANGE through CHUNKED_LOADING; the
         * returned MediaSource is not kept by this class.
         */
        MediaSource createMediaSourceWithStrategy(String url, RecoveryStrategy strategy);
        /**
         * Invoked only by EXTERNAL_PLAYER_INTENT, which then counts the session as succeeded.
         */
        void launchExternalPlayer(String url);
    }
    
    // Componentes principais
    private final Context context;
    /**
     * Bound to the main looper, so timeouts and delayed next-strategy steps run on the main thread
     * along with the listener callbacks they trigger.
     */
    private final Handler handler;
    /**
     * Replaced on every startProgressiveRecovery or triggerSpecificStrategy call; the last caller
     * receives all later callbacks.
     */
    private RecoveryListener listener;
    
    // Estado do recovery
    private RecoveryStrategy currentStrategy = RecoveryStrategy.RETRY_WITH_RANGE;
    /**
     * Counts strategies executed in the current session; reset to 0 by resetRecoveryState.
     */
    private int recoveryAttempts = 0;
    /**
     * Session start time, so a success reports the total elapsed time across all strategies tried
     * and the 2 s gaps between them.
     */
    private long lastRecoveryTime = 0;
    private String currentUrl;
    /**
     * Gates onRecoverySucceeded, onRecoveryFailed and timeout checks; while false, late reports
     * are ignored.
     */
    private boolean isInRecovery = false;
    
    // Estatísticas de recovery
    private int totalRecoveryAttempts = 0;
    private int successfulRecoveries = 0;
    private RecoveryStrategy lastSuccessfulStrategy = null;
    
    public PlayerResetManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        
        Log.i(TAG, "🔄 PlayerResetManager inicializado com estratégias progressivas");
    }
    
    /**
     * Inicia o processo de recovery progressivo.
     */
    public void startProgressiveRecovery(String url, String originalError, 
                                       RecoveryListener listener) {
        // Begins at currentStrategy, which resetRecoveryState returns to RETRY_WITH_RANGE, so a
        // fresh session always starts at the first constant.
        this.currentUrl = url;
        this.listener = listener;
        this.isInRecovery = true;
        this.lastRecoveryTime = System.currentTimeMillis();
        // Counts sessions rather than individual strategy attempts.
        this.totalRecoveryAttempts++;
        
        Log.w(TAG, "🚨 Iniciando recovery progressivo para: " + url);
        Log.w(TAG, "  Razão: " + originalError);
        Log.w(TAG, "  Estratégia inicial: " + currentStrategy.getDescription());
        
        executeCurrentStrategy();
    }
    
    /**
     * Executa a estratégia atual de recovery.
     */
    private void executeCurrentStrategy() {
        // Incremented before the listener is told, so the first attempt of a session is reported
        // as 1.
        recoveryAttempts++;
        
        Log.w(TAG, "🔧 Executando estratégia: " + currentStrategy.getDescription());
        Log.w(TAG, "  Tentativa: " + recoveryAttempts);
        Log.w(TAG, "  Nível: " + currentStrategy.getLevel());
        
        if (listener != null) {
            listener.onRecoveryStarted(currentStrategy, recoveryAttempts);
        }
        
        switch (currentStrategy) {
            case RETRY_WITH_RANGE:
                executeRetryWithRange();
                break;
            case RETRY_WITHOUT_RANGE:
                executeRetryWithoutRange();
                break;
            case FORCE_MP4_EXTRACTOR:
                executeForceMp4Extractor();
                break;
            case FORCE_TS_EXTRACTOR:
                executeForceTsExtractor();
                break;
            case FORCE_MATROSKA_EXTRACTOR:
                executeForceMatroskaExtractor();
                break;
            case PROGRESSIVE_DOWNLOAD_ONLY:
                executeProgressiveDownloadOnly();
                break;
            case CHUNKED_LOADING:
                executeChunkedLoading();
                break;
            case EXTERNAL_PLAYER_INTENT:
                executeExternalPlayerIntent();
                break;
            case REPORT_INCOMPATIBLE:
                executeReportIncompatible();
                break;
        }
    }
    
    /**
     * Estratégia 1: Retry com Range headers.
     */
    private void executeRetryWithRange() {
        Log.d(TAG, "📡 Tentando com Range headers habilitados");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        // Agenda verificação de sucesso após timeout
        RecoveryStrategy strategy = currentStrategy;
        // The strategy is captured in a local so that the timeout can later tell whether recovery
        // has already moved past it.
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 15000);
    }
    
    /**
     * Estratégia 2: Retry SEM Range headers (progressive download).
     */
    private void executeRetryWithoutRange() {
        Log.d(TAG, "🚫 Tentando SEM Range headers (progressive download)");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 20000);
    }
    
    /**
     * Estratégia 3: Forçar MP4 extractor apenas.
     */
    private void executeForceMp4Extractor() {
        Log.d(TAG, "🎬 Forçando MP4 extractor apenas");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 25000);
    }
    
    /**
     * Estratégia 4: Forçar TS extractor (HLS fallback).
     */
    private void executeForceTsExtractor() {
        Log.d(TAG, "📺 Forçando TS extractor (HLS fallback)");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 30000);
    }
    
    /**
     * Estratégia 5: Forçar Matroska extractor.
     */
    private void executeForceMatroskaExtractor() {
        Log.d(TAG, "🎭 Forçando Matroska extractor");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 30000);
    }
    
    /**
     * Estratégia 6: Progressive download apenas.
     */
    private void executeProgressiveDownloadOnly() {
        Log.d(TAG, "⬇️ Modo progressive download puro (sem seek)");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 35000);
    }
    
    /**
     * Estratégia 7: Chunked loading.
     */
    private void executeChunkedLoading() {
        Log.d(TAG, "🧩 Modo chunked loading com segmentos pequenos");
        
        if (listener != null) {
            listener.createMediaSourceWithStrategy(currentUrl, currentStrategy);
        }
        
        RecoveryStrategy strategy = currentStrategy;
        handler.postDelayed(() -> checkRecoveryTimeout(strategy), 40000);
    }
    
    /**
     * Estratégia 8: Player externo como último recurso.
     */
    private void executeExternalPlayerIntent() {
        Log.w(TAG, "🚀 Lançando player externo como fallback");
        
        if (listener != null) {
            listener.launchExternalPlayer(currentUrl);
        }
        
        // Launching the external player counts as an immediate success, so when the automatic
        // chain reaches this step the session ends here rather than continuing.
        onRecoverySucceeded(currentStrategy);
    }
    
    /**
     * Estratégia 9: Reportar como incompatível.
     */
    private void executeReportIncompatible() {
        Log.e(TAG, "❌ Todas as estratégias falharam - reportando como incompatível");
        
        if (listener != null) {
            listener.onAllRecoveryStrategiesExhausted(
                "Este formato de vídeo não é compatível com seu dispositivo após " + recoveryAttempts + " tentativas de recovery"
            );
        }
        
        // Clears state and cancels pending callbacks, so no timeout fires after the exhaustion
        // report.
        resetRecoveryState();
    }
    
    /**
     * Verifica timeout de recovery.
     */
    private void checkRecoveryTimeout(RecoveryStrategy strategy) {
        // Stale timeouts are ignored. For example, if RETRY_WITH_RANGE fails at 5 s, recovery
        // moves to RETRY_WITHOUT_RANGE, and the earlier 15 s timeout still fires, but
        // currentStrategy no longer matches and nothing happens.
        if (isInRecovery && currentStrategy == strategy) {
            Log.w(TAG, "⏰ Timeout na estratégia: " + strategy.getDescription());
            onRecoveryFailed(strategy, "Timeout após " + getTimeoutForStrategy(strategy) + "ms");
        }
    }
    
    /**
     * Obtém timeout apropriado para cada estratégia.
     */
    private long getTimeoutForStrategy(RecoveryStrategy strategy) {
        // Duplicates the delays posted by the execute methods and is used only for the timeout
        // reason text; change both places together or the message will misreport the delay.
        switch (strategy) {
            case RETRY_WITH_RANGE: return 15000;
            case RETRY_WITHOUT_RANGE: return 20000;
            case FORCE_MP4_EXTRACTOR: return 25000;
            case FORCE_TS_EXTRACTOR: return 30000;
            case FORCE_MATROSKA_EXTRACTOR: return 30000;
            case PROGRESSIVE_DOWNLOAD_ONLY: return 35000;
            case CHUNKED_LOADING: return 40000;
            // Only EXTERNAL_PLAYER_INTENT and REPORT_INCOMPATIBLE reach this, and neither posts a
            // timeout.
            default: return 30000;
        }
    }
    
    /**
     * Chamado quando uma estratégia de recovery tem sucesso.
     */
    public void onRecoverySucceeded(RecoveryStrategy strategy) {
        // Only the first success report of a session counts; a duplicate arrives after the reset
        // and is dropped.
        if (!isInRecovery) return;
        
        // Measured from session start. For example, a start at t=0, a failure at 15 s, a 2 s gap
        // and success at 20 s reports 20000 ms.
        long recoveryTime = System.currentTimeMillis() - lastRecoveryTime;
        
        successfulRecoveries++;
        lastSuccessfulStrategy = strategy;
        
        Log.w(TAG, "✅ Recovery SUCESSO com estratégia: " + strategy.getDescription());
        Log.w(TAG, "  Tempo de recovery: " + recoveryTime + "ms");
        Log.w(TAG, "  Tentativas necessárias: " + recoveryAttempts);
        
        if (listener != null) {
            listener.onRecoverySucceeded(strategy, recoveryTime);
        }
        
        // Also cancels the pending timeout of the strategy that just succeeded.
        resetRecoveryState();
    }
    
    /**
     * Chamado quando uma estratégia de recovery falha.
     */
    public void onRecoveryFailed(RecoveryStrategy strategy, String reason) {
        // Failures reported after success, stop or exhaustion are ignored, which keeps a late
        // error from restarting a finished session.
        if (!isInRecovery) return;
        
        Log.w(TAG, "❌ Recovery FALHOU com estratégia: " + strategy.getDescription());
        Log.w(TAG, "  Razão: " + reason);
        
        if (listener != null) {
            listener.onRecoveryFailed(strategy, reason);
        }
        
        // Tenta próxima estratégia
        RecoveryStrategy nextStrategy = getNextStrategy(strategy);
        // Null only when the failing strategy is the last constant, REPORT_INCOMPATIBLE.
        if (nextStrategy != null) {
            currentStrategy = nextStrategy;
            Log.w(TAG, "🔄 Tentando próxima estratégia: " + nextStrategy.getDescription());
            
            // Pequeno delay antes da próxima tentativa
            handler.postDelayed(this::executeCurrentStrategy, 2000);
        } else {
            Log.e(TAG, "💀 Todas as estratégias de recovery falharam");
            // Called directly rather than through executeCurrentStrategy, so no onRecoveryStarted
            // is sent and recoveryAttempts is not incremented.
            executeReportIncompatible();
        }
    }
    
    /**
     * Obtém a próxima estratégia na sequência.
     */
    private RecoveryStrategy getNextStrategy(RecoveryStrategy current) {
        RecoveryStrategy[] strategies = RecoveryStrategy.values();
        // The loop stops one short of the end, so the last constant has no successor. For example,
        // FORCE_MATROSKA_EXTRACTOR at index 4 yields PROGRESSIVE_DOWNLOAD_ONLY at index 5, while
        // REPORT_INCOMPATIBLE at index 8 yields null.
        for (int i = 0; i < strategies.length - 1; i++) {
            if (strategies[i] == current) {
                return strategies[i + 1];
            }
        }
        return null;
    }
    
    /**
     * Cria MediaSource com estratégia específica.
     */
    public MediaSource createMediaSourceWithStrategy(String url, RecoveryStrategy strategy,
                                                   DataSource.Factory dataSourceFactory) {
        
        // Public and independent of session state; it can be called at any time with a
        // caller-supplied DataSource.Factory.
        ExtractorsFactory extractorsFactory = createExtractorsFactoryForStrategy(strategy);
        
        // Both Range retries get the same default extractors, so any header difference between
        // them has to come from the dataSourceFactory the caller passes in.
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(url));
    }
    
    /**
     * Cria ExtractorsFactory específico para a estratégia.
     */
    private ExtractorsFactory createExtractorsFactoryForStrategy(RecoveryStrategy strategy) {
        switch (strategy) {
            case FORCE_MP4_EXTRACTOR:
                Log.d(TAG, "🎬 Usando apenas MP4 extractor");
                // The lambda implements ExtractorsFactory and returns a new single-extractor array
                // on each call, so only MP4 parsing is attempted.
                return () -> new Mp4Extractor[] { new Mp4Extractor() };
                
            case FORCE_TS_EXTRACTOR:
                Log.d(TAG, "📺 Usando apenas TS extractor");
                return () -> new TsExtractor[] { new TsExtractor() };
                
            case FORCE_MATROSKA_EXTRACTOR:
                Log.d(TAG, "🎭 Usando apenas Matroska extractor");
                return () -> new MatroskaExtractor[] { new MatroskaExtractor() };
                
            default:
                Log.d(TAG, "🔧 Usando DefaultExtractorsFactory");
                // The default factory tries its full set of extractors, used by every strategy
                // that does not force a container.
                return new DefaultExtractorsFactory();
        }
    }
    
    /**
     * Reseta o estado de recovery.
     */
    private void resetRecoveryState() {
        isInRecovery = false;
        currentStrategy = RecoveryStrategy.RETRY_WITH_RANGE;
        recoveryAttempts = 0;
        currentUrl = null;
        
        // A null token removes every runnable this handler has queued, including pending timeouts
        // and a queued next-strategy step.
        handler.removeCallbacksAndMessages(null);
        
        Log.d(TAG, "🔄 Estado de recovery resetado");
    }
    
    /**
     * Obtém estatísticas de recovery.
     */
    public RecoveryStats getRecoveryStats() {
        // A snapshot copy; later changes to this manager do not affect the returned object.
        return new RecoveryStats(
            totalRecoveryAttempts,
            successfulRecoveries,
            lastSuccessfulStrategy,
            isInRecovery,
            currentStrategy,
            recoveryAttempts
        );
    }
    
    /**
     * Para qualquer recovery em andamento.
     */
    public void stopRecovery() {
        Log.w(TAG, "⏹️ Parando recovery forçadamente");
        // Ends the session without calling any listener method.
        resetRecoveryState();
    }
    
    /**
     * Força uma estratégia específica.
     */
    public void triggerSpecificStrategy(String url, RecoveryStrategy strategy,
                                      RecoveryListener listener) {
        this.currentUrl = url;
        this.listener = listener;
        // The chain continues from the forced strategy. For example, forcing FORCE_TS_EXTRACTOR
        // and then failing moves on to FORCE_MATROSKA_EXTRACTOR.
        this.currentStrategy = strategy;
        this.isInRecovery = true;
        // Unlike startProgressiveRecovery, this does not increment totalRecoveryAttempts, so
        // sessions started here are not counted in the total.
        this.lastRecoveryTime = System.currentTimeMillis();
        
        Log.w(TAG, "🎯 Executando estratégia específica: " + strategy.getDescription());
        executeCurrentStrategy();
    }
    
    /**
     * Estatísticas de recovery.
     */
    public static class RecoveryStats {
        public final int totalRecoveryAttempts;
        public final int successfulRecoveries;
        public final RecoveryStrategy lastSuccessfulStrategy;
        public final boolean isInRecovery;
        public final RecoveryStrategy currentStrategy;
        public final int currentAttempts;
        public final float successRate;
        
        public RecoveryStats(int total, int successful, RecoveryStrategy lastStrategy,
                           boolean inProgress, RecoveryStrategy current, int attempts) {
            this.totalRecoveryAttempts = total;
            this.successfulRecoveries = successful;
            this.lastSuccessfulStrategy = lastStrategy;
            this.isInRecovery = inProgress;
            this.currentStrategy = current;
            this.currentAttempts = attempts;
            // Guards against division by zero. For example, 3 successes out of 4 sessions give
            // 0.75, which toString shows as 75.0%.
            this.successRate = total > 0 ? (float) successful / total : 0f;
        }
        
        @Override
        public String toString() {
            // Multiplies the rate by 100 for display; a null current strategy prints as NONE.
            return String.format(
                "RecoveryStats{total=%d, success=%d, rate=%.1f%%, inRecovery=%s, current=%s}",
                totalRecoveryAttempts, successfulRecoveries, successRate * 100,
                isInRecovery, currentStrategy != null ? currentStrategy.name() : "NONE"
            );
        }
    }
    
    // Getters
    
    public RecoveryStrategy getCurrentStrategy() {
        return currentStrategy;
    }
    
    public RecoveryStrategy getLastSuccessfulStrategy() {
        return lastSuccessfulStrategy;
    }
    
    public int getRecoveryAttempts() {
        // Reads 0 whenever no session is active, because every reset clears it.
        return recoveryAttempts;
    }
    
    public boolean isInRecovery() {
        return isInRecovery;
    }
}
