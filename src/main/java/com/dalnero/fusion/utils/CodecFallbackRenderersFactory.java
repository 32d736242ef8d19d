package com.dalnero.fusion.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * CodecFallbackRenderersFactory - Implementa fallback automático para codecs de vídeo
 * 
 * Estratégia:
 * 1. Tenta decoder de hardware primeiro (mais rápido)
 * 2. Se hardware falhar, usa FFmpeg como fallback (mais compatível)
 * 3. Em TV boxes fracos, prioriza FFmpeg para evitar travamentos
 * 4. Em dispositivos fortes, usa hardware quando disponível
 */
@OptIn(markerClass = UnstableApi.class)
public class CodecFallbackRenderersFactory extends DefaultRenderersFactory {
    
    private static final String TAG = "CodecFallbackRenderers";
    private final boolean forceSoftwareForAvc;
    private final boolean forceSoftwareAll; // The "global" flag from settings
    private final HardwareProfile hardwareProfile;

    /**
     * maxHeight and maxFrameRate are used here only in logs and by getMaxSupportedResolution.
     * forceSoftware is not read by the selector logic.
     */
    public enum HardwareProfile {
        WEAK_TV_BOX(720, 30, true),      // 720p, 30fps, software preferred
        MEDIUM_TV_BOX(1080, 30, false),  // 1080p, 30fps, mixed approach 
        STRONG_DEVICE(2160, 60, false);  // 4K, 60fps, hardware preferred
        
        public final int maxHeight;
        public final int maxFrameRate;
        public final boolean forceSoftware;
        
        HardwareProfile(int maxHeight, int maxFrameRate, boolean forceSoftware) {
            this.maxHeight = maxHeight;
            this.maxFrameRate = maxFrameRate;
            this.forceSoftware = forceSoftware;
        }
    }

    // Cache estático do perfil de hardware
    private static Boolean sIsWeakDeviceChecked;
    private static boolean sIsWeakDevice;
    private static HardwareProfile sHardwareProfile;
    
    /**
     * Construtores do CodecFallbackRenderersFactory
     * 
     * preferSoftwareDecoder: se true, força AVC para FFmpeg
     * forceSoftwareAll: força FFmpeg para TODOS os codecs de vídeo (hardware-off)
     */
    public CodecFallbackRenderersFactory(Context context) {
        this(context, false, false);
    }

    public CodecFallbackRenderersFactory(Context context, boolean preferSoftwareDecoder) {
        this(context, preferSoftwareDecoder, false);
    }
    
    public CodecFallbackRenderersFactory(Context context, boolean preferSoftwareDecoder, boolean forceSoftwareAll) {
        super(context);
        
        this.forceSoftwareForAvc = preferSoftwareDecoder;
        this.forceSoftwareAll = forceSoftwareAll;
        // This reads and fills the shared static profile cache, so every instance in the process
        // gets the same profile.
        this.hardwareProfile = getHardwareProfile(context);
        
        Log.d(TAG, "🔧 CodecFallbackRenderersFactory CONSTRUÍDO:");
        Log.d(TAG, "  • forceSoftwareAll=" + forceSoftwareAll);
        Log.d(TAG, "  • forceSoftwareForAvc=" + preferSoftwareDecoder);
        Log.d(TAG, "  • hardwareProfile=" + hardwareProfile.name());
        Log.d(TAG, "  • maxResolution=" + hardwareProfile.maxHeight + "p@" + hardwareProfile.maxFrameRate + "fps");
              
        // Configura a estratégia base de fallback
        if (hardwareProfile == HardwareProfile.WEAK_TV_BOX) {
            setEnableDecoderFallback(false);
            setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER);
            Log.w(TAG, "🔥 TV BOX FRACO: FFmpeg preferido, fallback desabilitado");
        } else {
            setEnableDecoderFallback(true);
            setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON);
            Log.d(TAG, "✅ DISPOSITIVO NORMAL: Hardware preferido, fallback habilitado");
        }
        
        // Log detalhado de detecção de hardware
        logHardwareDetection(context);
        
        // Seletor de codecs próprio apenas quando algum modo de software está ativo
        if (forceSoftwareAll || preferSoftwareDecoder) {
            setMediaCodecSelector(createSmartMediaCodecSelector());
        }
    }
    
    /**
     * MediaCodecSelector inteligente com dupla proteção FFmpeg
     */
    private MediaCodecSelector createSmartMediaCodecSelector() {
        // Every branch starts from the default selector's list, so it can only narrow or reorder
        // the decoders the platform and extensions already report for this MIME type, secure mode
        // and tunneling mode.
        return (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            List<MediaCodecInfo> decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            
            // A null or empty list is passed through unchanged, so no filter below ever runs on an
            // empty input.
            if (decoderInfos == null || decoderInfos.isEmpty()) {
                return decoderInfos;
            }
            
            boolean isVideo = mimeType != null && mimeType.toLowerCase().startsWith("video/");
            // This matches any MIME type that contains "video/avc", not just one that equals it.
            boolean isAvc = mimeType != null && mimeType.toLowerCase().contains(MimeTypes.VIDEO_H264);
            
            // PROTEÇÃO 1: hardware-off, somente FFmpeg para vídeo
            if (forceSoftwareAll && isVideo) {
                List<MediaCodecInfo> softwareDecoders = new ArrayList<>();
                for (MediaCodecInfo info : decoderInfos) {
                    if (isFfmpegDecoder(info)) {
                        softwareDecoders.add(info);
                    }
                }
                if (!softwareDecoders.isEmpty()) {
                    Log.w(TAG, "🔥 USANDO SOMENTE FFMPEG para " + mimeType + " (perfil: " + hardwareProfile.name() + ")");
                    logCodecSelection(mimeType, "FFmpeg-only", "Hardware profile requires software decoding");
                    return softwareDecoders;
                } else {
                    // Sem FFmpeg disponível, libera o MediaCodec nativo
                    Log.w(TAG, "🚫 Nenhum decoder FFmpeg encontrado para " + mimeType + "; liberando MediaCodec nativo");
                    logCodecFallback(mimeType, "FFmpeg", "MediaCodec", "No FFmpeg decoder available");
                    // If forceSoftwareAll is on but no FFmpeg decoder is listed, the full list is
                    // returned, so video still plays on the platform decoders.
                    return decoderInfos;
                }
            }
            
            // PROTEÇÃO 2: AVC forçado para software
            if (!forceSoftwareAll && forceSoftwareForAvc && isAvc) {
                List<MediaCodecInfo> softwareDecoders = new ArrayList<>();
                for (MediaCodecInfo info : decoderInfos) {
                    if (isFfmpegDecoder(info)) {
                        softwareDecoders.add(info);
                    }
                }
                if (!softwareDecoders.isEmpty()) {
                    Log.w(TAG, "⚠️ Forçando decoder de software para AVC (fallback explícito, perfil: " + hardwareProfile.name() + ")");
                    logCodecSelection(mimeType, "Software AVC", "Explicit AVC software fallback");
                    return softwareDecoders;
                } else {
                    // SE FORÇOU AVC SW E NÃO TEM FFMPEG, RETORNA LISTA VAZIA PARA NÃO 'VAZAR' PRO HARDWARE
                    Log.w(TAG, "🚫 Nenhum decoder FFmpeg AVC encontrado; bloqueando MediaCodec nativo para AVC");
                    logCodecFallback(mimeType, "Hardware AVC", "Blocked", "No software AVC decoder available");
                    // An empty list here means no decoder at all for AVC, so playback of that
                    // track fails rather than using a hardware decoder. This is the only branch
                    // that can empty a non-empty list.
                    return Collections.emptyList(); 
                }
            }
            
            // LÓGICA ESPECÍFICA POR PERFIL DE HARDWARE
            if (hardwareProfile == HardwareProfile.WEAK_TV_BOX && isVideo) {
                // Para TV boxes muito fracos, prioriza decoders FFmpeg e de software/compatibilidade
                List<MediaCodecInfo> compatibleDecoders = prioritizeCodecsForWeakHardware(decoderInfos, mimeType);
                if (!compatibleDecoders.isEmpty()) {
                    Log.d(TAG, "✅ Codecs priorizados para TV fraco: " + compatibleDecoders.size() + " codecs");
                    logCodecSelection(mimeType, "Prioritized for weak hardware", "Selected " + compatibleDecoders.size() + " compatible codecs");
                    return compatibleDecoders;
                }
            }
            
            // PROTEÇÃO 3: Para dispositivos não-fortes, filtra codecs problemáticos
            if (isVideo && hardwareProfile != HardwareProfile.STRONG_DEVICE) {
                List<MediaCodecInfo> filteredDecoders = createFallbackCodecChain(decoderInfos, mimeType);
                if (!filteredDecoders.isEmpty()) {
                    Log.d(TAG, "🔄 Cadeia de fallback criada para " + mimeType + ": " + filteredDecoders.size() + " codecs");
                    logCodecSelection(mimeType, "Fallback chain", "Created fallback chain with " + filteredDecoders.size() + " codecs");
                    return filteredDecoders;
                }
            }
            
            return decoderInfos;
        };
    }
    
    /**
     * Prioriza codecs compatíveis com hardware fraco
     */
    private List<MediaCodecInfo> prioritizeCodecsForWeakHardware(List<MediaCodecInfo> originalList, String mimeType) {
        List<MediaCodecInfo> ffmpegDecoders = new ArrayList<>();
        List<MediaCodecInfo> compatibleHardware = new ArrayList<>();
        List<MediaCodecInfo> problematicHardware = new ArrayList<>();
        
        for (MediaCodecInfo info : originalList) {
            if (isFfmpegDecoder(info)) {
                ffmpegDecoders.add(info);
            } else if (isCompatibleWithWeakHardware(info, mimeType)) {
                compatibleHardware.add(info);
            } else {
                problematicHardware.add(info);
            }
        }
        
        // The result order sets the order in which ExoPlayer tries decoders: FFmpeg first, then
        // compatible decoders. Within each group, the default selector's order is kept.
        List<MediaCodecInfo> result = new ArrayList<>();
        result.addAll(ffmpegDecoders);        // FFmpeg sempre primeiro
        result.addAll(compatibleHardware);    // Hardware compatível segundo
        
        // Só adiciona hardware problemático se houver menos de duas alternativas
        if (result.size() < 2) {
            result.addAll(problematicHardware);
        }
        
        Log.d(TAG, "🎯 Codec prioritization for weak hardware - FFmpeg: " + ffmpegDecoders.size() + 
              ", Compatible: " + compatibleHardware.size() + ", Fallback: " + problematicHardware.size());
        return result;
    }
    
    /**
     * Cria cadeia de fallback inteligente
     */
    private List<MediaCodecInfo> createFallbackCodecChain(List<MediaCodecInfo> originalList, String mimeType) {
        List<MediaCodecInfo> primary = new ArrayList<>();
        List<MediaCodecInfo> secondary = new ArrayList<>();
        List<MediaCodecInfo> emergency = new ArrayList<>();
        
        for (MediaCodecInfo info : originalList) {
            if (isFfmpegDecoder(info)) {
                // In this chain, FFmpeg is placed last, which reverses the priority used for weak
                // hardware.
                emergency.add(info);  // FFmpeg como último recurso
            } else if (isSoftwareDecoder(info)) {
                secondary.add(info);  // Software como segunda opção
            } else {
                primary.add(info);    // Hardware como primeira opção
            }
        }
        
        List<MediaCodecInfo> result = new ArrayList<>();
        
        // Para dispositivos médios, prioriza hardware, depois software, FFmpeg por último
        if (hardwareProfile == HardwareProfile.MEDIUM_TV_BOX) {
            // Filtra hardware problemático
            for (MediaCodecInfo info : primary) {
                // Only hardware decoders not on the known-problematic list are kept for the
                // medium profile. Decoders on it are dropped, not moved to the end, so all
                // of them can disappear. In that case, software and FFmpeg remain.
                if (!isKnownProblematicDecoder(info, mimeType)) {
                    result.add(info);
                }
            }
            result.addAll(secondary);
            result.addAll(emergency);
        } else {
            // Para os demais perfis, usa ordem padrão
            result.addAll(primary);
            result.addAll(secondary);
            result.addAll(emergency);
        }
        
        // The hardware count logged here is the size of the primary list before the medium-profile
        // filter, so it can exceed the number actually added.
        Log.d(TAG, "🔄 Fallback chain created - Hardware: " + primary.size() + 
              ", Software: " + secondary.size() + ", FFmpeg: " + emergency.size());
        return result;
    }
    
    /**
     * Verifica se é um decoder de software
     */
    private boolean isSoftwareDecoder(MediaCodecInfo info) {
        if (info == null || info.name == null) return false;
        String name = info.name.toLowerCase();
        // Substring matching means any name containing "sw" or "android" anywhere is treated as
        // software.
        return name.contains("google") || name.contains("android") || 
               name.contains("software") || name.contains("sw");
    }
    
    /**
     * Log detalhado de seleção de codec
     */
    private void logCodecSelection(String mimeType, String selectedType, String reason) {
        // A new formatter is created on each call, so this method can run on any thread.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        Log.w(TAG, "🎯 CODEC SELECTION:");
        Log.w(TAG, "  Timestamp: " + timestamp);
        Log.w(TAG, "  MIME Type: " + mimeType);
        Log.w(TAG, "  Selected Type: " + selectedType);
        Log.w(TAG, "  Hardware Profile: " + hardwareProfile.name());
        Log.w(TAG, "  Reason: " + reason);
        Log.w(TAG, "  Thread: " + Thread.currentThread().getName());
    }
    
    /**
     * Log detalhado de fallback de codec
     */
    private void logCodecFallback(String mimeType, String fromCodec, String toCodec, String reason) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        Log.w(TAG, "🔄 CODEC FALLBACK:");
        Log.w(TAG, "  Timestamp: " + timestamp);
        Log.w(TAG, "  MIME Type: " + mimeType);
        Log.w(TAG, "  From Codec: " + fromCodec);
        Log.w(TAG, "  To Codec: " + toCodec);
        Log.w(TAG, "  Hardware Profile: " + hardwareProfile.name());
        Log.w(TAG, "  Reason: " + reason);
        Log.w(TAG, "  Thread: " + Thread.currentThread().getName());
    }
    
    /**
     * Verifica se é um codec problemático conhecido em TV boxes
     */
    private boolean isKnownProblematicDecoder(MediaCodecInfo info, String mimeType) {
        if (info == null || info.name == null) return true;
        String name = info.name.toLowerCase();
        return name.contains("omx.rk.video_decoder") ||
               name.contains("omx.allwinner") ||
               name.contains("c2.rk") ||
               name.contains("c2.android.avc.decoder") &&
               mimeType.contains("avc");
    }
    
    /**
     * Verifica compatibilidade com hardware fraco
     */
    private boolean isCompatibleWithWeakHardware(MediaCodecInfo info, String mimeType) {
        if (info == null || info.name == null) return false;
        
        String name = info.name.toLowerCase();
        
        // Codecs problemáticos conhecidos em TV boxes fracos
        if (name.contains("omx.rk.video_decoder") ||          // Rockchip antigo
            name.contains("omx.allwinner") ||                 // Allwinner legado
            name.contains("c2.rk") ||                        // Rockchip C2
            name.contains("c2.android.avc.decoder") &&        // AVC específico problemático
            mimeType.contains("avc")) {
            return false;
        }
        
        // Preferência: decoders de software/compatibilidade
        return name.contains("google") || 
               name.contains("android") || 
               name.contains("software");
    }
    
    /**
     * Log detalhado da detecção de hardware
     */
    private void logHardwareDetection(Context context) {
        Log.w(TAG, "🔍 DETECÇÃO DE HARDWARE COMPLETA:");
        Log.w(TAG, "  • Modelo: " + Build.MODEL);
        Log.w(TAG, "  • Board: " + Build.BOARD);
        Log.w(TAG, "  • Hardware: " + Build.HARDWARE);
        Log.w(TAG, "  • Manufacturer: " + Build.MANUFACTURER);
        Log.w(TAG, "  • Perfil detectado: " + hardwareProfile.name());
        Log.w(TAG, "  • Limitações aplicadas: " + hardwareProfile.maxHeight + "p@" + hardwareProfile.maxFrameRate + "fps");
        
        // Informações de RAM se disponível
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                // This integer division truncates toward zero, so the value is whole megabytes
                // rounded down.
                Log.w(TAG, "  • Memória: " + (memInfo.totalMem / 1024 / 1024) + "MB total, " + (memInfo.availMem / 1024 / 1024) + "MB disponível");
            }
        } catch (Exception e) {
            Log.w(TAG, "  • Memória: não foi possível obter informações");
        }
    }
      /**
     * Verifica se um MediaCodecInfo é um decoder do FFmpeg
     */
    private static boolean isFfmpegDecoder(MediaCodecInfo info) {
        if (info == null || info.name == null) return false;
        String name = info.name.toLowerCase();
        return name.contains("ffmpeg");
    }
    
    /**
     * Verifica se o dispositivo é um TV box fraco
     * @param context Contexto da aplicação
     * @return true se o dispositivo for um TV box fraco
     */
    public static boolean isWeakTvBox(Context context) {
        // This shares the cached profile, so the first caller fixes the answer for the whole
        // process.
        return getHardwareProfile(context) == HardwareProfile.WEAK_TV_BOX;
    }
    
    /**
     * Obtém o perfil completo de hardware do dispositivo
     */
    public static HardwareProfile getHardwareProfile(Context context) {
        // The profile is cached in a static field for the life of the process, so later contexts
        // and changes to the device state are not considered. The first call pays the detection
        // cost.
        if (sHardwareProfile != null) {
            return sHardwareProfile;
        }
        
        sHardwareProfile = detectHardwareProfile(context);
        return sHardwareProfile;
    }
    
    /**
     * Obtém resolução máxima suportada baseada no hardware
     */
    public static int getMaxSupportedResolution(Context context) {
        return getHardwareProfile(context).maxHeight;
    }      /**
     * Detecta o perfil completo de hardware do dispositivo
     */    private static HardwareProfile detectHardwareProfile(Context context) {
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            String board = Build.BOARD.toLowerCase();
            String hardware = Build.HARDWARE.toLowerCase();
            
            // TV boxes muito fracos - identificação específica
            if (hardware.contains("sun50iw9p1") || hardware.contains("sun50iw9") ||
                board.contains("sun50iw9p1") || board.contains("sun50iw9")) {
                Log.w(TAG, "🔍 Allwinner sun50iw9p1 detectado - TV BOX FRACO confirmado");
                return HardwareProfile.WEAK_TV_BOX;
            }
            
            if (model.contains("rk322") || board.contains("rk322") || hardware.contains("rk322") ||
                model.contains("rk3228") || board.contains("rk3228") || hardware.contains("rk3228") ||
                model.contains("rk322x")) {
                Log.w(TAG, "🔍 Rockchip RK322x detectado - TV BOX FRACO confirmado");
                return HardwareProfile.WEAK_TV_BOX;
            }
            
            if (model.contains("rk30") || hardware.contains("rk30") || board.contains("rk30") ||
                model.contains("rk31") || hardware.contains("rk31") || board.contains("rk31") ||
                hardware.contains("sun4i") || hardware.contains("sun5i") || 
                hardware.contains("sun7i") || hardware.contains("sun8i") ||
                board.contains("sun4i") || board.contains("sun5i") ||
                board.contains("sun7i") || board.contains("sun8i") ||
                hardware.contains("astar") || board.contains("astar") ||
                model.contains("mxq") || model.contains("tx") || 
                model.contains("x96") || hardware.contains("mt6") || board.contains("mt6")) {
                Log.w(TAG, "🔍 Chipset fraco detectado (" + hardware + ") - TV BOX FRACO confirmado");
                return HardwareProfile.WEAK_TV_BOX;
            }
            
            // Dispositivos médios
            if (hardware.contains("rk33") || hardware.contains("rk35") || // Rockchip RK33xx, RK35xx
                hardware.contains("s905") || hardware.contains("s912") || // Amlogic S905X, S912
                model.contains("h96") || model.contains("t95")) { // Boxes específicos
                Log.d(TAG, "🔍 Chipset médio detectado (" + hardware + ") - TV BOX MÉDIO");
                return HardwareProfile.MEDIUM_TV_BOX;
            }
            
            // Detecção por memória RAM (se disponível)
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                // totalMem is in bytes. For example, 2,147,483,648 bytes / 1,048,576 = 2048 MB,
                // which falls outside both bands and moves on to the manufacturer check.
                long totalRam = memInfo.totalMem / (1024 * 1024); // MB
                
                // Devices under 1024 MB are classed as weak, and devices from 1024 to 2047 MB as
                // medium. Only devices with 2048 MB or more can become STRONG_DEVICE.
                if (totalRam < 1024) { // Menos de 1GB - definitivamente fraco
                    Log.w(TAG, "🔍 RAM baixa detectada (" + totalRam + "MB) - TV BOX FRACO por memória");
                    return HardwareProfile.WEAK_TV_BOX;
                } else if (totalRam < 2048) { // 1-2GB - médio
                    Log.d(TAG, "🔍 RAM média detectada (" + totalRam + "MB) - TV BOX MÉDIO por memória");
                    return HardwareProfile.MEDIUM_TV_BOX;
                }
            }
            
            // Dispositivos conhecidamente poderosos
            if (manufacturer.contains("samsung") || manufacturer.contains("google") || 
                manufacturer.contains("xiaomi") || manufacturer.contains("huawei") ||
                hardware.contains("s922") || hardware.contains("s928") ||
                hardware.contains("rk39") || hardware.contains("rk35")) {
                Log.d(TAG, "✅ Dispositivo forte detectado - DISPOSITIVO FORTE");
                return HardwareProfile.STRONG_DEVICE;
            }
            
            // Por padrão, assume dispositivo médio (mais conservador)
            Log.d(TAG, "✅ Dispositivo padrão - TV BOX MÉDIO (fallback)");
            return HardwareProfile.MEDIUM_TV_BOX;
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao detectar perfil de hardware", e);
            return HardwareProfile.MEDIUM_TV_BOX; // Fallback conservador
        }
    }
}
