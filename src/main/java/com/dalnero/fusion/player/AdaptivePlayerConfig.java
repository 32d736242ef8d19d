/*
 * Builds a Media3 LoadControl tuned to the device and the stream. createAdaptiveLoadControl asks
 * CodecFallbackRenderersFactory for a hardware profile and maps it to a ConfigProfile, whose
 * immutable BufferConfig holds buffer durations and a byte target. It then narrows that config by
 * content type and pairs it with a DefaultAllocator sized for the same profile. Hardware detection
 * runs again on every call, and nothing is kept between calls. MemoryMonitor and logMemoryInfo are
 * separate diagnostics that only read ActivityManager memory figures and write them to the log.
 */
package com.dalnero.fusion.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.dalnero.fusion.utils.CodecFallbackRenderersFactory;

/**
 * 🎯 CONFIGURAÇÃO ADAPTATIVA DO PLAYER
 *
 * Detecta hardware em runtime e aplica configurações de buffer
 * e alocação adequadas ao perfil do dispositivo.
 */
public class AdaptivePlayerConfig {

    private static final String TAG = "AdaptivePlayerConfig";

    /**
     * 🎯 ENUM: Perfis de configuração baseados em hardware
     */
    public enum ConfigProfile {
        /**
         * The columns are minBuffer, maxBuffer, then the playback and rebuffer start thresholds in
         * ms, then target bytes (8_388_608 is 8 MB, 16_777_216 is 16 MB, 52_428_800 is 50 MB),
         * then prioritizeTime and the back buffer in ms. Each row keeps both start thresholds at
         * or below minBuffer, and minBuffer below maxBuffer, which DefaultLoadControl.Builder
         * checks when the durations are set.
         */
        WEAK_TV_BOX(3000, 8000, 1500, 2000, 8_388_608, true, 2000),       // TV Box fracas
        MEDIUM_TV_BOX(5000, 15000, 2000, 3000, 16_777_216, true, 5000),   // TV Box médias
        STRONG_DEVICE(15000, 50000, 2500, 5000, 52_428_800, false, 30000); // Dispositivos fortes

        /**
         * There is one instance per constant, shared by every caller. Since BufferConfig fields
         * are final, content-type adjustments produce new objects rather than altering this one.
         */
        private final BufferConfig config;

        ConfigProfile(int minBuffer, int maxBuffer, int playbackBuffer, int rebufferBuffer,
                      int targetBytes, boolean prioritizeTime, int backBuffer) {
            this.config = new BufferConfig(minBuffer, maxBuffer, playbackBuffer, rebufferBuffer, 
                                         targetBytes, prioritizeTime, backBuffer);
        }

        public BufferConfig getConfig() {
            return config;
        }
    }

    /**
     * 🎯 DETERMINA: Melhor perfil baseado no hardware detectado
     */
    public static ConfigProfile detectConfigProfile(Context context) {
        CodecFallbackRenderersFactory.HardwareProfile hardware = CodecFallbackRenderersFactory.getHardwareProfile(context);

        // Any hardware value other than the two TV box cases falls to STRONG_DEVICE, which has the
        // largest buffers.
        switch (hardware) {
            case WEAK_TV_BOX:
                Log.i(TAG, "🔧 Perfil detectado: WEAK_TV_BOX - aplicando configuração otimizada para baixa memória");
                return ConfigProfile.WEAK_TV_BOX;
            case MEDIUM_TV_BOX:
                Log.i(TAG, "🔧 Perfil detectado: MEDIUM_TV_BOX - aplicando configuração balanceada");
                return ConfigProfile.MEDIUM_TV_BOX;
            default:
                Log.i(TAG, "🔧 Perfil detectado: STRONG_DEVICE - aplicando configuração padrão");
                return ConfigProfile.STRONG_DEVICE;
        }
    }

    /**
     * 🎯 CRIA: LoadControl adaptativo baseado em hardware
     */
    public static LoadControl createAdaptiveLoadControl(Context context, String contentType) {
        ConfigProfile profile = detectConfigProfile(context);
        BufferConfig config = profile.getConfig();

        // 🎯 AJUSTA a configuração baseada no tipo de conteúdo
        config = adjustForContentType(config, contentType);

        // 🎯 CRIA um allocator com chunk size otimizado
        DefaultAllocator allocator = createOptimizedAllocator(profile);

        // 🎯 LOG detalhado da configuração aplicada
        Log.w(TAG, "🎯 Configuração aplicada:");
        Log.w(TAG, "  Hardware Profile: " + profile.name());
        Log.w(TAG, "  Content Type: " + contentType);
        Log.w(TAG, "  Buffer Config: " + config.toString());
        // The allocator is created with zero preallocated chunks, so this line reports 0 bytes
        // until the player starts requesting allocations.
        Log.w(TAG, "  Allocator: " + allocator.getTotalBytesAllocated() + " bytes");

        // Passing false to setBackBuffer means the back buffer is not retained from the previous
        // keyframe.
        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        config.minBufferMs,
                        config.maxBufferMs,
                        config.bufferForPlaybackMs,
                        config.bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(config.targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(config.prioritizeTimeOverSizeThresholds)
                .setBackBuffer(config.backBufferDurationMs, false)
                .build();
    }

    /**
     * 🎯 AJUSTA configuração baseada no tipo de conteúdo
     */
    static BufferConfig adjustForContentType(BufferConfig baseConfig, String streamType) {
        // A null type keeps the profile's config unchanged, and so does any string that matches
        // neither branch below.
        if (streamType == null) return baseConfig;

        String type = streamType.toLowerCase();

        // Matching is by lowercase substring, and the live branch is tested first, so something
        // like LIVE_VOD or any m3u8 path gets live buffers. Example for WEAK_TV_BOX:
        // 3000/8000/1500/2000 ms and 8 MB become 2000/6000/1000/1500 ms and 4 MB, with a 1000 ms
        // back buffer. The min() calls keep the builder's ordering rules because every profile
        // already satisfies them.
        if (type.contains("live") || type.contains("m3u8")) {
            Log.d(TAG, "📺 Ajustando para Live content - reduzindo buffers para menor latência");
            return new BufferConfig(
                    Math.min(baseConfig.minBufferMs, 2000),           // No máximo 2s
                    Math.min(baseConfig.maxBufferMs, 6000),           // Máximo 6s para live
                    Math.min(baseConfig.bufferForPlaybackMs, 1000),   // Playback rápido
                    Math.min(baseConfig.bufferForPlaybackAfterRebufferMs, 1500),
                    baseConfig.targetBufferBytes / 2,                 // Metade do buffer
                    true,                                             // Sempre prioriza tempo
                    1000                                              // Back buffer mínimo
            );
        } else if (type.contains("vod") || type.contains("movie")) {
            Log.d(TAG, "🎬 Ajustando para VOD content - otimizando para qualidade");
            // Only the prioritize flag changes, so loading may stop once targetBufferBytes is
            // reached even below minBufferMs. This changes both TV box profiles; STRONG_DEVICE
            // already uses false.
            return new BufferConfig(
                    baseConfig.minBufferMs,
                    baseConfig.maxBufferMs,
                    baseConfig.bufferForPlaybackMs,
                    baseConfig.bufferForPlaybackAfterRebufferMs,
                    baseConfig.targetBufferBytes,
                    false,                                            // Não força tempo sobre tamanho
                    baseConfig.backBufferDurationMs
            );
        }

        return baseConfig;
    }

    /**
     * 🎯 CRIA: Allocator otimizado baseado no perfil de hardware
     */
    static DefaultAllocator createOptimizedAllocator(ConfigProfile profile) {
        int chunkSize;
        boolean trimOnRelease;

        switch (profile) {
            case WEAK_TV_BOX:
                // 🎯 HARDWARE FRACO: Chunks menores e trim agressivo
                chunkSize = 16_384; // 16KB chunks
                trimOnRelease = true; // Libera memória imediatamente
                Log.d(TAG, "💾 Alocador WEAK_TV_BOX: 16KB chunks, trim on release");
                break;
            case MEDIUM_TV_BOX:
                // 🎯 HARDWARE MÉDIO: Balanceado
                chunkSize = 32_768; // 32KB chunks
                trimOnRelease = true;
                Log.d(TAG, "💾 Alocador MEDIUM_TV_BOX: 32KB chunks, trim on release");
                break;
            case STRONG_DEVICE:
            default:
                // 🎯 HARDWARE FORTE: Configuração padrão do ExoPlayer
                chunkSize = 65_536; // 64KB chunks - padrão
                trimOnRelease = false; // Mantém em cache
                Log.d(TAG, "💾 Alocador STRONG_DEVICE: 64KB chunks, padrão ExoPlayer");
                break;
        }

        // The arguments are the trim flag, the byte size of each allocation and zero initial
        // allocations. With trim on, the allocator frees its unused chunks when reset, which keeps
        // less memory held on the TV box profiles.
        return new DefaultAllocator(trimOnRelease, chunkSize, 0);
    }

    /**
     * 🎯 CLASSE: Configuração de buffers
     */
    public static class BufferConfig {
        /**
         * Durations are in milliseconds and targetBufferBytes is in bytes. The fields map one to
         * one onto the builder arguments in createAdaptiveLoadControl.
         */
        public final int minBufferMs;
        public final int maxBufferMs;
        public final int bufferForPlaybackMs;
        public final int bufferForPlaybackAfterRebufferMs;
        public final int targetBufferBytes;
        public final boolean prioritizeTimeOverSizeThresholds;
        public final int backBufferDurationMs;

        public BufferConfig(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                           int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
                           boolean prioritizeTimeOverSizeThresholds, int backBufferDurationMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            this.targetBufferBytes = targetBufferBytes;
            this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
            this.backBufferDurationMs = backBufferDurationMs;
        }

        @Override
        public String toString() {
            // The MB figure comes from integer division, so 4_194_304 bytes prints as 4MB and any
            // target under 1 MB prints as 0MB. The prioritize flag is not printed.
            return String.format(
                    "BufferConfig{min=%dms, max=%dms, playback=%dms, rebuffer=%dms, target=%dMB, backBuffer=%dms}",
                    minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs,
                    targetBufferBytes / (1024 * 1024), backBufferDurationMs
            );
        }
    }

    /**
     * 🎯 UTILITÁRIO: Monitor de memória para debugging
     */
    public static class MemoryMonitor {
        private static final String TAG = "MemoryMonitor";
        private static final long LOG_INTERVAL_MS = 30_000; // Log a cada 30 segundos
        
        private final ActivityManager activityManager;
        private final Context context;
        /**
         * It starts at 0, so the first checkMemoryUsage call always logs.
         */
        private long lastLogTime = 0;

        public MemoryMonitor(Context context) {
            this.context = context;
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        public void checkMemoryUsage() {
            long now = System.currentTimeMillis();
            if (now - lastLogTime < LOG_INTERVAL_MS) return;
            
            // The timestamp is updated before the null check, so any call within 30 seconds of the
            // last one returns at once, even if that earlier call read no memory figures.
            lastLogTime = now;
            
            if (activityManager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);
                
                long availableMB = memInfo.availMem / (1024 * 1024);
                
                if (memInfo.lowMemory) {
                    Log.w(TAG, "⚠️ LOW MEMORY WARNING: " + availableMB + "MB available");
                } else {
                    Log.d(TAG, "📊 Memory OK: " + availableMB + "MB available");
                }
            }
        }

        /**
         * This is not throttled: each call queries ActivityManager afresh, and a missing service
         * reads as not low.
         */
        public boolean isLowMemory() {
            if (activityManager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);
                return memInfo.lowMemory;
            }
            return false;
        }
    }

    /**
     * 🎯 UTILITÁRIO: Informações detalhadas do sistema para debugging
     */
    public static void logMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            
            long totalMB = memInfo.totalMem / (1024 * 1024);
            long availableMB = memInfo.availMem / (1024 * 1024);
            long usedMB = totalMB - availableMB;
            
            Log.w(TAG, "📊 MEMORY INFO:");
            Log.w(TAG, "  Total RAM: " + totalMB + "MB");
            Log.w(TAG, "  Available: " + availableMB + "MB");
            // Example: 2048 MB total with 512 MB available gives 1536 MB used, or 75%. All figures
            // are whole megabytes from integer division.
            Log.w(TAG, "  Used: " + usedMB + "MB (" + (usedMB * 100 / totalMB) + "%)");
            Log.w(TAG, "  Low Memory: " + memInfo.lowMemory);
            Log.w(TAG, "  Threshold: " + (memInfo.threshold / (1024 * 1024)) + "MB");
            Log.w(TAG, "  Device: " + Build.MANUFACTURER + " " + Build.MODEL + 
                  " (" + Build.HARDWARE + ")");
        }
    }
}
