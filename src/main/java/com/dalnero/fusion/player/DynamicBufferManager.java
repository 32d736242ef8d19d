/*
 * Turns network readings into buffer settings for ExoPlayer playback. While monitoring runs, bytes
 * from the player's bandwidth estimates feed BandwidthMeter. A main-thread Handler also polls
 * updateNetworkCondition every five seconds, which classifies the link from measured throughput
 * or, before any measurement, from the connection type. A new condition is committed only after it
 * is seen twice at least three seconds apart, and committing it picks a BufferStrategy and
 * notifies the listener. createAdaptiveLoadControl reads the committed condition and strategy at
 * call time, so each LoadControl it returns reflects whatever monitoring has settled on by then.
 */
package com.dalnero.fusion.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sistema de monitoramento e ajuste dinâmico de buffer
 * Monitora condições de rede e adapta o buffer em tempo real
 * Inclui ajustes automáticos baseados na qualidade da conexão
 */
public class DynamicBufferManager {
    
    private static final String TAG = "DynamicBufferManager";
    
    // Fatores de ajuste de buffer por condição de rede
    private static final float POOR_NETWORK_BUFFER_FACTOR = 0.3f;
    /**
     * Each factor scales every duration and the target byte count in
     * adjustBufferForNetworkConditions. Values below 1 shrink buffers, and 1.2 enlarges them by a
     * fifth, e.g. a 50000 ms maximum becomes 60000 ms.
     */
    private static final float SLOW_NETWORK_BUFFER_FACTOR = 0.6f;
    private static final float GOOD_NETWORK_BUFFER_FACTOR = 1.0f;
    private static final float EXCELLENT_NETWORK_BUFFER_FACTOR = 1.2f;
    
    // Constantes de monitoramento
    private static final long NETWORK_CHECK_INTERVAL_MS = 5000;
    /**
     * Throughput is averaged over windows of at least this length. A window closes only when new
     * bytes arrive after it has elapsed, so a player that loads nothing keeps the last average.
     */
    private static final long BANDWIDTH_MEASUREMENT_WINDOW_MS = 10000;
    /**
     * Polls come every NETWORK_CHECK_INTERVAL_MS, which already exceeds this gap. A differing
     * reading therefore normally commits on the next poll that agrees, about five seconds after it
     * was first seen.
     */
    private static final long NETWORK_CHANGE_STABILITY_MS = 3000; // estabilidade antes de mudar
    private static final int MIN_SAMPLES_FOR_ADAPTATION = 3;
    
    // Thresholds de rede (em bytes por segundo)
    private static final long BANDWIDTH_THRESHOLD_LOW = 512_000;    // 500 KB/s
    /**
     * Thresholds are binary multiples: 512,000 is 500 × 1024, 2,097,152 is 2 × 1024 × 1024 and
     * 5,242,880 is 5 × 1024 × 1024. detectNetworkCondition compares with strict less-than, so
     * exactly 512,000 B/s counts as SLOW.
     */
    private static final long BANDWIDTH_THRESHOLD_MEDIUM = 2_097_152; // 2 MB/s
    private static final long BANDWIDTH_THRESHOLD_HIGH = 5_242_880;   // 5 MB/s
    
    private final Context context;
    /**
     * Bound to the main looper, so polling and the condition and strategy fields it updates are
     * handled on the main thread; only the meter's counters are atomic.
     */
    private final Handler handler;
    private final ConnectivityManager connectivityManager;
    
    // Estado atual
    private ExoPlayer player;
    /**
     * Starts as UNKNOWN and stays so until the first committed change. A LoadControl built right
     * after startMonitoring therefore uses the default 1.0 network factor and the BALANCED
     * strategy.
     */
    private NetworkCondition currentNetworkCondition = NetworkCondition.UNKNOWN;
    private BufferStrategy currentStrategy = BufferStrategy.BALANCED;
    private BufferAdaptationListener listener;
    
    // Estabilidade na troca de condição
    private NetworkCondition previousNetworkCondition = NetworkCondition.UNKNOWN;
    /**
     * Together with previousNetworkCondition this holds the candidate condition and when it was
     * first seen. Both change only when a reading differs from the committed condition and from
     * the candidate.
     */
    private long lastNetworkChangeTime = 0;
    
    // Monitoramento de largura de banda
    private final BandwidthMeter bandwidthMeter;
    /**
     * Owns the polling Runnable; its loop depends on player being non-null to keep rescheduling.
     */
    private final NetworkMonitor networkMonitor;
    
    // Feeds bytes loaded by the player into the bandwidth meter
    private final AnalyticsListener bandwidthListener = new AnalyticsListener() {
        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs,
                                        long totalBytesLoaded, long bitrateEstimate) {
            // Each call adds the byte count reported with this estimate to the current window and
            // may close that window.
            bandwidthMeter.addBytes(totalBytesLoaded);
        }
    };
    
    /**
     * The first six values come from measured throughput or a lost connection. WIFI_FAST,
     * MOBILE_SLOW and MOBILE_FAST come only from the connection-type fallback used before any
     * throughput has been measured.
     */
    public enum NetworkCondition {
        UNKNOWN("Desconhecida"),
        OFFLINE("Offline"),
        POOR("Ruim (<500KB/s)"),
        SLOW("Lenta (500KB-2MB/s)"),
        GOOD("Boa (2-5MB/s)"),
        EXCELLENT("Excelente (>5MB/s)"),
        WIFI_FAST("WiFi Rápido"),
        MOBILE_SLOW("Móvel Lento"),
        MOBILE_FAST("Móvel Rápido");
        
        private final String description;
        
        NetworkCondition(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * The first multiplier scales the four playback durations and the back buffer; the second
     * scales only targetBufferBytes. Both are applied before the network factor, so the two
     * scalings compound.
     */
    public enum BufferStrategy {
        CONSERVATIVE("Conservadora", 0.5f, 0.7f),
        BALANCED("Balanceada", 1.0f, 1.0f),
        AGGRESSIVE("Agressiva", 1.5f, 1.3f),
        ULTRA_CONSERVATIVE("Ultra Conservadora", 0.3f, 0.5f);
        
        private final String description;
        private final float bufferMultiplier;
        private final float targetBytesMultiplier;
        
        BufferStrategy(String description, float bufferMultiplier, float targetBytesMultiplier) {
            this.description = description;
            this.bufferMultiplier = bufferMultiplier;
            this.targetBytesMultiplier = targetBytesMultiplier;
        }
        
        public String getDescription() {
            return description;
        }
        
        public float getBufferMultiplier() {
            return bufferMultiplier;
        }
        
        public float getTargetBytesMultiplier() {
            return targetBytesMultiplier;
        }
    }
    
    /**
     * Callbacks are invoked directly from the monitoring and configuration paths.
     * onBufferAdjustedForNetwork fires on every adjustBufferForNetworkConditions call, including
     * the one inside each createAdaptiveLoadControl.
     */
    public interface BufferAdaptationListener {
        void onNetworkConditionChanged(NetworkCondition condition);
        void onBufferStrategyChanged(BufferStrategy strategy, NetworkCondition condition);
        void onBandwidthMeasured(long bytesPerSecond);
        void onBufferAdjustedForNetwork(NetworkCondition condition, float adjustmentFactor);
    }
    
    /**
     * Measures bandwidth over time
     */
    private class BandwidthMeter {
        /**
         * The byte count and window start are atomic, but averageBandwidth is a plain field
         * written only inside updateAverage.
         */
        private final AtomicLong totalBytes = new AtomicLong(0);
        private final AtomicLong measurementStartTime = new AtomicLong(System.currentTimeMillis());
        private long averageBandwidth = 0;
        
        public void addBytes(long bytes) {
            totalBytes.addAndGet(bytes);
            updateAverage();
        }
        
        private void updateAverage() {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - measurementStartTime.get();
            
            // Example: 6,000,000 bytes in a 12,000 ms window give 6,000,000 × 1000 / 12,000 =
            // 500,000 B/s. That is just under the 512,000 threshold, so the next poll reads POOR.
            // Windows shorter than ten seconds leave the average unchanged and keep accumulating.
            if (elapsed >= BANDWIDTH_MEASUREMENT_WINDOW_MS) {
                // getAndSet swaps the count to zero in one step, so bytes added concurrently are
                // counted in the next window rather than dropped.
                long bytes = totalBytes.getAndSet(0);
                measurementStartTime.set(currentTime);
                
                if (elapsed > 0) {
                    averageBandwidth = (bytes * 1000) / elapsed; // bytes per second
                    
                    if (listener != null) {
                        listener.onBandwidthMeasured(averageBandwidth);
                    }
                    
                    Log.d(TAG, "📊 Bandwidth medido: " + (averageBandwidth / 1024) + " KB/s");
                }
            }
        }
        
        /**
         * Returns 0 until the first window closes, which makes detectNetworkCondition use the
         * connection-type fallback.
         */
        public long getAverageBandwidth() {
            return averageBandwidth;
        }
    }
    
    /**
     * Monitors network conditions
     */
    private class NetworkMonitor {
        private final Runnable monitoringRunnable = new Runnable() {
            @Override
            public void run() {
                // The check runs first, then the Runnable reschedules itself only while a player
                // is attached. After stopMonitoring clears player, or if monitoring began with a
                // null player, the loop ends after its current run.
                updateNetworkCondition();
                
                if (player != null) {
                    handler.postDelayed(this, NETWORK_CHECK_INTERVAL_MS);
                }
            }
        };
        
        public void start() {
            // Queues an immediate run in addition to the direct updateNetworkCondition call made
            // by startMonitoring.
            handler.post(monitoringRunnable);
        }
        
        public void stop() {
            handler.removeCallbacks(monitoringRunnable);
        }
    }
    
    public DynamicBufferManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        // If no connectivity service is returned, detectNetworkCondition reports UNKNOWN on every
        // poll.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.bandwidthMeter = new BandwidthMeter();
        this.networkMonitor = new NetworkMonitor();
        
        Log.i(TAG, "🌐 DynamicBufferManager inicializado com network adjustment");
    }
    
    /**
     * Inicia monitoramento dinâmico para um player
     */
    public void startMonitoring(ExoPlayer player, BufferAdaptationListener listener) {
        // The shared analytics listener is detached from any previous player first, so bytes from
        // two players are not summed into one window.
        if (this.player != null) {
            this.player.removeAnalyticsListener(bandwidthListener);
        }
        this.player = player;
        this.listener = listener;
        if (player != null) {
            player.addAnalyticsListener(bandwidthListener);
        }
        
        // Detect conditions immediately
        updateNetworkCondition();
        
        // Iniciar monitoramento contínuo
        networkMonitor.start();
        
        Log.i(TAG, "🚀 Monitoramento dinâmico iniciado");
        Log.i(TAG, "  Condição inicial: " + currentNetworkCondition.getDescription());
        Log.i(TAG, "  Estratégia inicial: " + currentStrategy.getDescription());
    }
    
    /**
     * Para o monitoramento dinâmico
     */
    public void stopMonitoring() {
        // Removing callbacks cancels a pending poll, and clearing player keeps a run already in
        // progress from rescheduling. The committed condition, strategy and bandwidth average are
        // kept for the next session.
        networkMonitor.stop();
        if (player != null) {
            player.removeAnalyticsListener(bandwidthListener);
        }
        player = null;
        listener = null;
        
        Log.i(TAG, "⏹️ Monitoramento dinâmico parado");
    }
    
    /**
     * Ajusta buffer automaticamente baseado na condição de rede
     */
    public AdaptivePlayerConfig.BufferConfig adjustBufferForNetworkConditions(
        AdaptivePlayerConfig.BufferConfig baseConfig, 
        NetworkCondition networkCondition) {
        
        // UNKNOWN falls to the default 1.0, so an unclassified link leaves sizes unchanged.
        float adjustmentFactor = getNetworkAdjustmentFactor(networkCondition);
        
        // Casts truncate toward zero after scaling. Example with factor 0.3: minBufferMs 50000
        // becomes 15000 and targetBufferBytes 10,000,000 becomes 3,000,000, before the minimums
        // below are applied.
        AdaptivePlayerConfig.BufferConfig adjustedConfig = new AdaptivePlayerConfig.BufferConfig(
            (int) (baseConfig.minBufferMs * adjustmentFactor),
            (int) (baseConfig.maxBufferMs * adjustmentFactor),
            (int) (baseConfig.bufferForPlaybackMs * adjustmentFactor),
            (int) (baseConfig.bufferForPlaybackAfterRebufferMs * adjustmentFactor),
            (int) (baseConfig.targetBufferBytes * adjustmentFactor),
            baseConfig.prioritizeTimeOverSizeThresholds || isPoorNetwork(networkCondition), // Prioriza tempo em rede ruim
            (int) (baseConfig.backBufferDurationMs * adjustmentFactor)
        );
        
        // Validar e corrigir configuração se necessário
        adjustedConfig = enforceMinimumBufferSizes(adjustedConfig);
        
        Log.w(TAG, "🌐 Buffer ajustado para condição de rede: " + networkCondition.getDescription());
        Log.w(TAG, "  Fator de ajuste: " + adjustmentFactor);
        Log.w(TAG, "  Buffer antes: " + baseConfig.toString());
        Log.w(TAG, "  Buffer depois: " + adjustedConfig.toString());
        
        // Notificar listener sobre ajuste
        if (listener != null) {
            // Fires on every call, even when the factor is 1.0 and nothing changed.
            listener.onBufferAdjustedForNetwork(networkCondition, adjustmentFactor);
        }
        
        return adjustedConfig;
    }
    
    /**
     * Retorna fator de ajuste baseado na condição de rede
     */
    private float getNetworkAdjustmentFactor(NetworkCondition condition) {
        switch (condition) {
            case POOR:
            case OFFLINE:
                return POOR_NETWORK_BUFFER_FACTOR;      // 0.3f - muito conservador
                
            case SLOW:
            case MOBILE_SLOW:
                return SLOW_NETWORK_BUFFER_FACTOR;      // 0.6f - conservador
                
            case GOOD:
            case WIFI_FAST:
            case MOBILE_FAST:
                return GOOD_NETWORK_BUFFER_FACTOR;      // 1.0f - normal
                
            case EXCELLENT:
                return EXCELLENT_NETWORK_BUFFER_FACTOR; // 1.2f - pode ser mais agressivo
                
            default:
                return GOOD_NETWORK_BUFFER_FACTOR;      // 1.0f - padrão seguro
        }
    }
    
    /**
     * Verifica se a condição de rede é considerada ruim
     */
    private boolean isPoorNetwork(NetworkCondition condition) {
        // MOBILE_SLOW is not in this set, so although it shares SLOW's 0.6 factor and CONSERVATIVE
        // strategy, it does not force time prioritization.
        return condition == NetworkCondition.POOR || 
               condition == NetworkCondition.OFFLINE ||
               condition == NetworkCondition.SLOW;
    }
    
    /**
     * Garante tamanhos mínimos de buffer
     */
    private AdaptivePlayerConfig.BufferConfig enforceMinimumBufferSizes(
        AdaptivePlayerConfig.BufferConfig config) {
        
        // Example: scaled values of min 900, max 1500, playback 300, rebuffer 400 and 1,000,000
        // bytes become min 1000, max max(1500, 2000) = 2000, playback 500, rebuffer max(400, 500)
        // = 500 and 2,097,152 bytes. Order matters because max and rebuffer are derived from the
        // already-raised min and playback values.
        int minBufferMs = Math.max(config.minBufferMs, 1000);        // Mínimo 1 segundo
        // Keeping max above min matches DefaultLoadControl, whose builder rejects a maximum below
        // the minimum.
        int maxBufferMs = Math.max(config.maxBufferMs, minBufferMs + 1000); // Max > Min
        int playbackMs = Math.max(config.bufferForPlaybackMs, 500);  // Mínimo 500ms
        int rebufferMs = Math.max(config.bufferForPlaybackAfterRebufferMs, playbackMs);
        
        // Tamanho mínimo: 2MB
        int targetBytes = Math.max(config.targetBufferBytes, 2 * 1024 * 1024);
        
        int backBufferMs = Math.max(config.backBufferDurationMs, 0);
        
        return new AdaptivePlayerConfig.BufferConfig(
            minBufferMs, maxBufferMs, playbackMs, rebufferMs, 
            targetBytes, config.prioritizeTimeOverSizeThresholds, backBufferMs
        );
    }
    
    /**
     * Atualiza condição de rede, exigindo estabilidade antes de mudar
     */
    private void updateNetworkCondition() {
        // Timeline: startMonitoring detects GOOD at t=0 while UNKNOWN is committed, so GOOD
        // becomes the candidate and the call returns. The posted run moments later sees GOOD
        // again, but less than 3000 ms have passed. The poll at about t=5000 then commits GOOD. A
        // different reading before that restarts the candidate and its clock.
        NetworkCondition newCondition = detectNetworkCondition();
        
        if (newCondition != currentNetworkCondition) {
            long currentTime = System.currentTimeMillis();
            
            // Evitar mudanças muito rápidas de condição
            if (newCondition != previousNetworkCondition) {
                lastNetworkChangeTime = currentTime;
                previousNetworkCondition = newCondition;
                return;
            }
            
            // Só muda se a condição se manteve estável por NETWORK_CHANGE_STABILITY_MS
            if (currentTime - lastNetworkChangeTime < NETWORK_CHANGE_STABILITY_MS) {
                return;
            }
            
            NetworkCondition oldCondition = currentNetworkCondition;
            // The new condition must be committed before adaptBufferStrategy runs, because that
            // method reads currentNetworkCondition rather than taking a parameter.
            currentNetworkCondition = newCondition;
            
            Log.w(TAG, "🌐 Condição de rede mudou (estável): " + 
                  oldCondition.getDescription() + " → " + newCondition.getDescription());
            
            // Adaptar estratégia baseada na nova condição
            adaptBufferStrategy();
            
            // Notificar listener
            if (listener != null) {
                listener.onNetworkConditionChanged(newCondition);
            }
        }
    }
    
    /**
     * Detecta condição de rede atual
     */
    private NetworkCondition detectNetworkCondition() {
        if (connectivityManager == null) {
            return NetworkCondition.UNKNOWN;
        }
        
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        
        // No active network, or one not connected, counts as OFFLINE, which maps to the smallest
        // factor 0.3 and to ULTRA_CONSERVATIVE.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkCondition.OFFLINE;
        }
        
        // Verificar largura de banda medida
        long bandwidth = bandwidthMeter.getAverageBandwidth();
        
        // Measured throughput overrides the connection type once any window has closed. A Wi-Fi
        // link averaging 1,000,000 B/s therefore reads SLOW rather than WIFI_FAST.
        if (bandwidth > 0) {
            if (bandwidth < BANDWIDTH_THRESHOLD_LOW) {
                return NetworkCondition.POOR;
            } else if (bandwidth < BANDWIDTH_THRESHOLD_MEDIUM) {
                return NetworkCondition.SLOW;
            } else if (bandwidth < BANDWIDTH_THRESHOLD_HIGH) {
                return NetworkCondition.GOOD;
            } else {
                return NetworkCondition.EXCELLENT;
            }
        }
        
        // Fallback baseado no tipo de conexão
        int networkType = activeNetwork.getType();
        
        // Connection types other than Wi-Fi and mobile, such as Ethernet, fall to UNKNOWN and get
        // the default factor.
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkCondition.WIFI_FAST; // Assume WiFi é rápido por padrão
                
            case ConnectivityManager.TYPE_MOBILE:
                // Subtipo 13 (LTE) ou superior é considerado rápido
                return activeNetwork.getSubtype() >= 13
                        ? NetworkCondition.MOBILE_FAST
                        : NetworkCondition.MOBILE_SLOW;
                
            default:
                return NetworkCondition.UNKNOWN;
        }
    }
    
    /**
     * Adapta estratégia de buffer baseada na condição de rede
     */
    private void adaptBufferStrategy() {
        BufferStrategy newStrategy = determineOptimalStrategy(currentNetworkCondition);
        
        // Several conditions share a strategy, so a change between GOOD and WIFI_FAST commits the
        // new condition without a strategy callback.
        if (newStrategy != currentStrategy) {
            BufferStrategy oldStrategy = currentStrategy;
            currentStrategy = newStrategy;
            
            Log.w(TAG, "🎯 Estratégia de buffer adaptada: " + 
                  oldStrategy.getDescription() + " → " + newStrategy.getDescription());
            Log.w(TAG, "  Razão: Condição de rede = " + currentNetworkCondition.getDescription());
            
            if (listener != null) {
                listener.onBufferStrategyChanged(newStrategy, currentNetworkCondition);
            }
        }
    }
    
    /**
     * Determina estratégia ótima baseada na condição de rede
     */
    private BufferStrategy determineOptimalStrategy(NetworkCondition condition) {
        // The grouping matches getNetworkAdjustmentFactor group for group, so strategy and network
        // factor shrink or grow together. For POOR, the 0.3 buffer multiplier and the 0.3 factor
        // compound to 0.09 of the base durations.
        switch (condition) {
            case POOR:
            case OFFLINE:
                // Estratégia ultra conservadora para evitar travamentos
                return BufferStrategy.ULTRA_CONSERVATIVE;
                
            case SLOW:
            case MOBILE_SLOW:
                // Estratégia conservadora
                return BufferStrategy.CONSERVATIVE;
                
            case GOOD:
            case WIFI_FAST:
            case MOBILE_FAST:
                // Estratégia balanceada
                return BufferStrategy.BALANCED;
                
            case EXCELLENT:
                // Estratégia agressiva para melhor UX
                return BufferStrategy.AGGRESSIVE;
                
            default:
                // Fallback para estratégia balanceada
                return BufferStrategy.BALANCED;
        }
    }
    
    /**
     * Cria LoadControl adaptativo baseado no estado atual
     * Integrado com network adjustment
     */
    public LoadControl createAdaptiveLoadControl(String contentType) {
        // Detectar configuração base
        AdaptivePlayerConfig.ConfigProfile profile =
            AdaptivePlayerConfig.detectConfigProfile(context);
        // Example: with EXCELLENT committed, durations are scaled by 1.5 and then by 1.2, so a
        // base maxBufferMs of 50000 becomes 75000 and then 90000. Target bytes grow by 1.3 × 1.2 =
        // 1.56.
        AdaptivePlayerConfig.BufferConfig baseConfig = profile.getConfig();
        
        // Aplicar multiplicadores da estratégia
        AdaptivePlayerConfig.BufferConfig strategyConfig = applyStrategyMultipliers(baseConfig, currentStrategy);
        
        // Aplicar network adjustment
        AdaptivePlayerConfig.BufferConfig finalConfig = adjustBufferForNetworkConditions(strategyConfig, currentNetworkCondition);
        
        Log.w(TAG, "🔧 LoadControl criado com estratégia " + currentStrategy.getDescription());
        Log.w(TAG, "  Condição de rede: " + currentNetworkCondition.getDescription());
        Log.w(TAG, "  Buffer multiplicador: " + currentStrategy.getBufferMultiplier());
        Log.w(TAG, "  Network adjustment applied: " + currentNetworkCondition.name());
        
        // Criar LoadControl com o buffer ajustado, limitado pelo tipo de conteúdo
        AdaptivePlayerConfig.BufferConfig config = AdaptivePlayerConfig.adjustForContentType(finalConfig, contentType);
        // Content-type limits are applied after the minimums, so the builder receives whatever
        // adjustForContentType returns. The back buffer is kept without retaining from the
        // previous keyframe, because the second setBackBuffer argument is false.
        return new DefaultLoadControl.Builder()
                .setAllocator(AdaptivePlayerConfig.createOptimizedAllocator(profile))
                .setBufferDurationsMs(config.minBufferMs, config.maxBufferMs,
                        config.bufferForPlaybackMs, config.bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(config.targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(config.prioritizeTimeOverSizeThresholds)
                .setBackBuffer(config.backBufferDurationMs, false)
                .build();
    }
    
    /**
     * Aplica multiplicadores baseado na estratégia selecionada
     */
    private AdaptivePlayerConfig.BufferConfig applyStrategyMultipliers(
            AdaptivePlayerConfig.BufferConfig baseConfig, 
            BufferStrategy strategy) {
        
        float bufferMultiplier = strategy.getBufferMultiplier();
        float targetBytesMultiplier = strategy.getTargetBytesMultiplier();
        
        // No minimums are enforced at this step; they are applied only after the network factor in
        // adjustBufferForNetworkConditions.
        return new AdaptivePlayerConfig.BufferConfig(
            (int) (baseConfig.minBufferMs * bufferMultiplier),
            (int) (baseConfig.maxBufferMs * bufferMultiplier),
            (int) (baseConfig.bufferForPlaybackMs * bufferMultiplier),
            (int) (baseConfig.bufferForPlaybackAfterRebufferMs * bufferMultiplier),
            (int) (baseConfig.targetBufferBytes * targetBytesMultiplier),
            baseConfig.prioritizeTimeOverSizeThresholds,
            (int) (baseConfig.backBufferDurationMs * bufferMultiplier)
        );
    }
    
    /**
     * Obtém largura de banda atual
     */
    public long getCurrentBandwidth() {
        // Bytes per second from the last closed window, or 0 until one has closed.
        return bandwidthMeter.getAverageBandwidth();
    }
    
    /**
     * Obtém fator de ajuste de rede atual
     */
    public float getCurrentNetworkAdjustmentFactor() {
        // Reflects the committed condition, not the latest uncommitted reading.
        return getNetworkAdjustmentFactor(currentNetworkCondition);
    }
    
    /**
     * Obtém condição de rede atual
     */
    public NetworkCondition getCurrentNetworkCondition() {
        return currentNetworkCondition;
    }
    
    /**
     * Obtém estratégia atual
     */
    public BufferStrategy getCurrentStrategy() {
        return currentStrategy;
    }
}
