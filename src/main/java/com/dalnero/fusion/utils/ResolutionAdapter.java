package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Utilitário para adaptação de imagens às resoluções 720p, 1080p e 4K
 */
public class ResolutionAdapter {
    private static final String TAG = "ResolutionAdapter";
    
    // Thresholds de resolução baseados em largura de tela
    private static final int HD_720P_WIDTH = 1280;
    private static final int FULL_HD_1080P_WIDTH = 1920;
    private static final int UHD_4K_WIDTH = 3840;
    
    // Densidades otimizadas por resolução
    private static final float DENSITY_720P = 1.0f;
    private static final float DENSITY_1080P = 1.5f;
    private static final float DENSITY_4K = 2.0f;
    
    // Tamanhos de cache otimizados por resolução (em MB)
    private static final int CACHE_SIZE_720P = 32;
    private static final int CACHE_SIZE_1080P = 64;
    private static final int CACHE_SIZE_4K = 128;
    
    public enum ResolutionType {
        HD_720P("720p"),
        FULL_HD_1080P("1080p"),
        UHD_4K("4K");
        
        private final String displayName;
        ResolutionType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private final Context context;
    private final DisplayMetrics displayMetrics;
    private final ResolutionType resolutionType;
    private final float adaptedDensity;
    
    
    /**
     * The density and size values are fixed here. detectResolutionType must run before
     * calculateAdaptedDensity, because the density switch reads resolutionType.
     */
    public ResolutionAdapter(Context context) {
        this.context = context.getApplicationContext();
        // Metrics come from the passed context, not the application context, so they reflect that
        // context's configuration at construction time.
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.resolutionType = detectResolutionType();
        this.adaptedDensity = calculateAdaptedDensity();
        
        Log.i(TAG, String.format("✅ Resolution detected: %s (%dx%d) - Density: %.1f",
            resolutionType.name(), displayMetrics.widthPixels, displayMetrics.heightPixels, adaptedDensity));
    }
    
    /**
     * Detecta o tipo de resolução baseado na largura da tela
     */
    private ResolutionType detectResolutionType() {
        int screenWidth = displayMetrics.widthPixels;
        
        // Both bounds are inclusive. A width of 1280 is 720p, 1281 to 1920 is 1080p, and anything
        // wider, such as 3840, is 4K. Only width is considered, so a portrait device is classified
        // by its short side.
        if (screenWidth <= HD_720P_WIDTH) {
            return ResolutionType.HD_720P;
        } else if (screenWidth <= FULL_HD_1080P_WIDTH) {
            return ResolutionType.FULL_HD_1080P;
        } else {
            return ResolutionType.UHD_4K;
        }
    }
    
    /**
     * Calcula densidade adaptativa baseada no tipo de resolução
     */
    private float calculateAdaptedDensity() {
        switch (resolutionType) {
            case HD_720P:
                return DENSITY_720P;
            case FULL_HD_1080P:
                return DENSITY_1080P;
            case UHD_4K:
                return DENSITY_4K;
            default:
                // Unreachable while the enum has three values. It only guards against a new
                // constant being added.
                return DENSITY_1080P; // Fallback seguro
        }
    }
    
    /**
     * Calcula tamanhos otimizados para diferentes elementos da UI
     * Baseado na resolução atual
     */
    public ImageSizeConfig calculateOptimalSizes() {
        // Sizes are given in dp: 32 for championship, 28 for team and 24 for channel logos. At
        // 1080p (1.5) that gives 48, 42 and 36 px. At 4K (2.0) it gives 64, 56 and 48 px.
        return new ImageSizeConfig(
            calculateSize(32),
            calculateSize(28),
            calculateSize(24),
            adaptedDensity
        );
    }
    
    /**
     * Converte tamanho em dp para pixels na densidade adaptada
     */
    private int calculateSize(int sizeDp) {
        // The cast truncates instead of rounding. For example, 25 dp × 1.5 = 37.5 gives 37 px.
        return (int) (sizeDp * adaptedDensity);
    }
    
    /**
     * Configura RequestOptions otimizadas para a resolução atual
     * Usa formato de decodificação escolhido pela resolução
     */
    public RequestOptions getQualityOptions(Priority priority) {
        DecodeFormat format = getOptimalDecodeFormat();
        // Memory cache stays enabled. AUTOMATIC lets Glide pick the disk cache strategy per
        // source.
        return new RequestOptions()
            .format(format)
            .priority(priority)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }
    
    /**
     * Retorna tamanho ideal de cache baseado na resolução
     */
    public int getOptimalCacheSize() {
        switch (resolutionType) {
            case HD_720P:
                // The result is in bytes. The largest case, 128 × 1024 × 1024 = 134217728, still
                // fits in an int.
                return CACHE_SIZE_720P * 1024 * 1024; // 32MB
            case FULL_HD_1080P:
                return CACHE_SIZE_1080P * 1024 * 1024; // 64MB
            case UHD_4K:
                return CACHE_SIZE_4K * 1024 * 1024; // 128MB
            default:
                return CACHE_SIZE_1080P * 1024 * 1024; // Fallback seguro
        }
    }
    
    /**
     * Determina o formato de decodificação ideal baseado na resolução
     */
    private DecodeFormat getOptimalDecodeFormat() {
        switch (resolutionType) {
            case HD_720P:
                // RGB_565 has no alpha channel, so transparent logos lose their transparency at
                // 720p and 1080p. Only 4K decodes ARGB_8888.
                return DecodeFormat.PREFER_RGB_565; // Economia de memória
            case FULL_HD_1080P:
                return DecodeFormat.PREFER_RGB_565; // Balance entre qualidade e memória
            case UHD_4K:
                return DecodeFormat.PREFER_ARGB_8888; // Qualidade máxima para 4K
            default:
                return DecodeFormat.PREFER_RGB_565; // Fallback seguro
        }
    }
    
    /**
     * Verifica se as proporções de imagem são mantidas após adaptação
     */
    public boolean areProportionsMaintained(int originalWidth, int originalHeight, 
                                          int adaptedWidth, int adaptedHeight) {
        // A zero adaptedHeight is not guarded. The float division yields Infinity or NaN, and both
        // make the final comparison false.
        if (originalWidth == 0 || originalHeight == 0) {
            return false;
        }
        
        float originalRatio = (float) originalWidth / originalHeight;
        float adaptedRatio = (float) adaptedWidth / adaptedHeight;
        
        // Tolerância de 0.05 na razão para diferenças de arredondamento
        float tolerance = 0.05f;
        // The difference is absolute on the width/height ratio. For example, 1920x1080 (1.778)
        // against 1280x721 (1.775) differs by 0.003 and passes.
        float difference = Math.abs(originalRatio - adaptedRatio);
        
        return difference <= tolerance;
    }
    
    /**
     * Registra uma mudança de densidade de tela
     */
    public void recalculateForDensityChange(DisplayMetrics newMetrics) {
        // Only logs. Size and density values keep what the constructor computed.
        Log.i(TAG, String.format("🔄 Recalculando para nova densidade: %dx%d", 
            newMetrics.widthPixels, newMetrics.heightPixels));
    }
    
    // ============= GETTERS =============
    
    public ResolutionType getResolutionType() {
        return resolutionType;
    }
    
    public float getAdaptedDensity() {
        return adaptedDensity;
    }
    
    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }
    
    /**
     * Configuração de tamanhos de imagem otimizada por resolução
     */
    public static class ImageSizeConfig {
        private final int championshipLogoSizePx;
        private final int teamLogoSizePx;
        private final int channelLogoSizePx;
        private final float density;
        
        public ImageSizeConfig(int championshipLogoSizePx, int teamLogoSizePx, 
                              int channelLogoSizePx, float density) {
            this.championshipLogoSizePx = championshipLogoSizePx;
            this.teamLogoSizePx = teamLogoSizePx;
            this.channelLogoSizePx = channelLogoSizePx;
            this.density = density;
        }
        
        public int getChampionshipLogoSizePx() {
            return championshipLogoSizePx;
        }
        
        public int getTeamLogoSizePx() {
            return teamLogoSizePx;
        }
        
        public int getChannelLogoSizePx() {
            return channelLogoSizePx;
        }
        
        public float getDensity() {
            return density;
        }
        
        @Override
        public String toString() {
            return String.format("ImageSizeConfig{championship=%dpx, team=%dpx, channel=%dpx, density=%.1f}",
                championshipLogoSizePx, teamLogoSizePx, channelLogoSizePx, density);
        }
    }
    
    /**
     * Utilitário estático para criação de instâncias
     */
    public static class ResolutionUtils {
        
        /**
         * Cria ResolutionAdapter a partir de contexto
         */
        public static ResolutionAdapter createForContext(Context context) {
            return new ResolutionAdapter(context);
        }
        
        /**
         * Verifica se a resolução atual suporta alta qualidade
         */
        public static boolean isHighResolution(ResolutionType resolutionType) {
            // Classifies both 1080p and 4K as high resolution. Only 720p returns false.
            return resolutionType == ResolutionType.FULL_HD_1080P || 
                   resolutionType == ResolutionType.UHD_4K;
        }
        
        /**
         * Retorna multiplicador de qualidade baseado na resolução
         */
        public static float getQualityMultiplier(ResolutionType resolutionType) {
            // These values mirror the DENSITY_* constants.
            switch (resolutionType) {
                case HD_720P:
                    return 1.0f;
                case FULL_HD_1080P:
                    return 1.5f;
                case UHD_4K:
                    return 2.0f;
                default:
                    return 1.5f;
            }
        }
    }
}
