package com.dalnero.fusion.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;

/**
 * Configurações centralizadas do ExoPlayer.
 * Todos os valores de player/buffer ficam AQUI para facilitar manutenção.
 * Alterar buffer/reconexão/áudio = editar esta classe; o resto é usar.
 */
public class PlayerConfig {

    // ========== BUFFER VOD (Filmes/Séries) ==========
    // 40-150 segundos
    private static final int VOD_MIN_BUFFER_MS = 40000;         // 40 segundos mínimo
    /**
     * DefaultLoadControl requires max >= min and min >= bufferForPlayback values; keep these
     * relations when editing.
     */
    private static final int VOD_MAX_BUFFER_MS = 150000;        // 150 segundos máximo (2.5 minutos)
    private static final int VOD_BUFFER_FOR_PLAYBACK_MS = 500;  // 500ms para iniciar (rápido)
    /**
     * Larger than the initial start threshold, so recovering after a stall needs more buffered
     * media than the first start.
     */
    private static final int VOD_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3000; // 3s após rebuffer

    // Mensagem única para o usuário (erro genérico de indisponibilidade)
    public static final String MESSAGE_PLAYBACK_UNAVAILABLE_GENERIC =
            "Não foi possível reproduzir. Verifique sua internet, conta e tente novamente.";

    // ========== BUFFER LIVE (TV/Canais ao vivo) ==========
    // Buffer moderado: 12-40s para balancear latência e estabilidade
    private static final int LIVE_MIN_BUFFER_MS = 12000;        // 12 segundos mínimo
    /**
     * Same ordering rules as the VOD values: playback thresholds <= min <= max.
     */
    private static final int LIVE_MAX_BUFFER_MS = 40000;        // 40 segundos máximo
    private static final int LIVE_BUFFER_FOR_PLAYBACK_MS = 2000; // 2s para iniciar
    private static final int LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3000;
    
    // Buffer OTIMIZADO LIVE (baixa latência)
    private static final int LIVE_OPTIMIZED_MIN_BUFFER_MS = 3000;   // 3 segundos
    /**
     * Much lower than LIVE_MIN_BUFFER_MS; selected only through createLiveLoadControl(true).
     */
    private static final int LIVE_OPTIMIZED_MAX_BUFFER_MS = 8000;   // 8 segundos
    private static final int LIVE_OPTIMIZED_BUFFER_FOR_PLAYBACK_MS = 1000; // 1s
    private static final int LIVE_OPTIMIZED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2000; // 2s
    
    // ========== APLICAR CONFIGURAÇÕES ==========
    
    /**
     * Cria LoadControl otimizado para VOD (filmes/séries)
     * Usa buffer ALTO (40-150s) para estabilidade em conexões variáveis
     */
    public static LoadControl createVodLoadControl() {
        // Size thresholds stay in effect, so loading may stop at the default byte target before
        // 150 s is buffered.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    VOD_MIN_BUFFER_MS,      // 40 segundos mínimo
                    VOD_MAX_BUFFER_MS,      // 150 segundos máximo (2.5 min)
                    VOD_BUFFER_FOR_PLAYBACK_MS,  // 500ms para iniciar (rápido)
                    VOD_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .setPrioritizeTimeOverSizeThresholds(false) // Por tamanho (mais buffer)
                .build();
    }
    
    /**
     * Cria LoadControl otimizado para LIVE (TV/canais ao vivo)
     * Buffer BALANCEADO conforme estratégia otima
     */
    public static LoadControl createLiveLoadControl() {
        // With time prioritized, buffering continues up to the duration minimum even if the
        // default byte target is reached.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    LIVE_MIN_BUFFER_MS,     // 12 segundos mínimo
                    LIVE_MAX_BUFFER_MS,     // 40 segundos máximo
                    LIVE_BUFFER_FOR_PLAYBACK_MS,
                    LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .setPrioritizeTimeOverSizeThresholds(true) // Por tempo para baixa latência
                .build();
    }
    
    /**
     * Cria LoadControl para LIVE; se useOptimized for true, usa buffer reduzido (3-8s),
     * caso contrário usa createLiveLoadControl().
     */
    public static LoadControl createLiveLoadControl(boolean useOptimized) {
        // When false, this is identical to calling createLiveLoadControl().
        if (useOptimized) {
            return new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        LIVE_OPTIMIZED_MIN_BUFFER_MS,   // 3 segundos
                        LIVE_OPTIMIZED_MAX_BUFFER_MS,   // 8 segundos
                        LIVE_OPTIMIZED_BUFFER_FOR_PLAYBACK_MS,  // 1 segundo
                        LIVE_OPTIMIZED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS // 2 segundos
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
        } else {
            return createLiveLoadControl();
        }
    }
    
    /**
     * AudioAttributes recomendadas para player streaming
     */
    public static AudioAttributes createAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
    }
    
    /**
     * TrackSelectionParameters com seleção padrão (não forçar maior bitrate para evitar buffer excessivo)
     */
    public static TrackSelectionParameters buildTrackSelectionParameters(Context context) {
        // Setting false keeps the default adaptive selection. It is set explicitly so the intent
        // is visible.
        return new TrackSelectionParameters.Builder(context)
                // NÃO usar setForceHighestSupportedBitrate para não travar buffer
                .setForceHighestSupportedBitrate(false)
                .build();
    }
    
    /**
     * Detecta se é conteúdo VOD (filme/série) ou LIVE (canal ao vivo) com base na URL e tipo.
     *
     * IMPORTANTE: Esta função DEVE ser consistente em toda a aplicação para evitar
     * diferenças entre telas (detail, player, etc).
     *
     * @param contentType tipo do conteúdo ("movie", "series", "kids", "live", etc)
     * @param url URL do conteúdo
     * @return true se for VOD, false se for LIVE
     */
    public static boolean isVodContent(String contentType, String url) {
        // 1) Primeiro usar o TIPO (mais confiável e determinístico):
        if (contentType != null && !contentType.isEmpty()) {
            // Matching is by substring, so a type such as "movies_kids" or "livechannel" also
            // matches. The VOD keywords are checked first, so a type containing both a VOD and a
            // LIVE word counts as VOD here.
            String t = contentType.toLowerCase();
            // Tipos explícitos que sempre são VOD
            if (t.contains("movie") || t.contains("series") || t.contains("episode") ||
                t.contains("kids") || t.contains("vod")) {
                return true;
            }
            // Tipos explícitos que sempre são LIVE
            if (t.contains("live") || t.contains("iptv") || t.contains("channel")) {
                return false;
            }
        }
        
        // 2) URL como fallback (só quando o tipo não decide):
        if (url != null && !url.isEmpty()) {
            // Only consulted when the type is null, empty or matched no keyword.
            String u = url.toLowerCase();
            
            // URL claramente VOD
            if (u.contains("/movie/") || u.contains("/series/") || u.contains("/vod/") ||
                u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".avi") ||
                u.endsWith(".m4v") || u.endsWith(".mov") ||
                u.contains("movie") || u.contains("film")) {
                // The VOD patterns are tested before the LIVE ones. A URL containing "movie" or
                // "film" is VOD even if it also contains ".m3u8" or "/live/".
                return true;
            }
            
            // URL claramente LIVE
            if (u.contains("/live/") || u.contains("live.") || u.contains(".m3u8") ||
                u.contains("playlist") || u.endsWith(".ts")) {
                return false;
            }
        }
        
        // 3) Sem indicação de VOD pelo tipo/URL: não é VOD
        return false;
    }
    
    /**
     * Detecta se é conteúdo LIVE (TV/canal ao vivo).
     * Wrapper reverso de isVodContent para clareza.
     */
    public static boolean isLiveContent(String contentType, String url) {
        // Priorizar tipo: se tipo for explicitamente LIVE, é LIVE
        if (contentType != null && !contentType.isEmpty()) {
            // The LIVE keywords are checked before the VOD ones, the reverse of isVodContent. A
            // type containing both words is therefore LIVE here and VOD there.
            String t = contentType.toLowerCase();
            if (t.contains("live") || t.contains("iptv") || t.contains("channel")) {
                return true;
            }
            // Se tipo for explicitamente VOD, não é LIVE
            if (t.contains("movie") || t.contains("series") || t.contains("episode") ||
                t.contains("kids") || t.contains("vod")) {
                return false;
            }
        }
        // Fallback para URL
        if (url != null && !url.isEmpty()) {
            // The LIVE URL patterns apply only when isVodContent does not already classify the
            // URL as VOD, so both methods agree on the URL.
            String u = url.toLowerCase();
            // URL claramente LIVE
            if (!isVodContent(contentType, url) && (u.contains("/live/") || u.contains("live.") ||
                u.contains(".m3u8") || u.contains("playlist") || u.endsWith(".ts"))) {
                return true;
            }
            // URL claramente VOD -> não é LIVE
            if (u.contains("/movie/") || u.contains("/series/") || u.contains("/vod/") ||
                u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".avi") ||
                u.endsWith(".m4v") || u.endsWith(".mov") ||
                u.contains("movie") || u.contains("film")) {
                return false;
            }
        }
        // Fallback final: usar isVodContent inverso
        return !isVodContent(contentType, url);
    }
    
    /**
     * Cria LoadControl adequado baseado no tipo de conteúdo.
     * VOD usa buffers altos (40-150s), LIVE usa buffers baixos (3-8s ou 12-40s).
     * 
     * @param contentType tipo do conteúdo ("movie", "series", "kids", "live", etc)
     * @param url URL do conteúdo
     * @param useOptimizedLive se true, usa buffer reduzido (3-8s) para LIVE
     * @return LoadControl configurado
     */
    public static LoadControl createLoadControlForContent(String contentType, String url, boolean useOptimizedLive) {
        // Buffer choice follows isVodContent, so anything unclassified gets a live buffer.
        if (isVodContent(contentType, url)) {
            return createVodLoadControl();
        } else {
            // Para LIVE, pode usar buffer otimizado (reduzido) se configurado
            return useOptimizedLive ? createLiveLoadControl(true) : createLiveLoadControl();
        }
    }
}
