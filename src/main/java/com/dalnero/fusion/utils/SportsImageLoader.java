package com.dalnero.fusion.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dalnero.fusion.R;
import com.dalnero.fusion.services.SportsApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Glide wrapper for sports logos. cacheStatus and diskCacheStatus are only flags set by
 * simulateSuccessfulLoad, not Glide's real cache state.
 */
public class SportsImageLoader {
    private static final String TAG = "SportsImageLoader";
    private final Context context;
    private final SportsApiService apiService;
    private final Map<String, Boolean> cacheStatus;
    private final Map<String, Boolean> diskCacheStatus;
    private final ExecutorService backgroundExecutor;
    
    // Configurações otimizadas para diferentes tipos de imagem
    public static final int LOGO_TIME_SIZE = 256;
    public static final int LOGO_CAMPEONATO_SIZE = 256;
    public static final int LOGO_CANAL_SIZE = 320;

    // Limite de tamanho do cache
    private static final int MAX_CACHE_SIZE = 100;

    // Logos pequenos: Tamanho uniforme para todos os times
    private static final int LOGO_TIME_DP = 48; // Tamanho uniforme para time 1 e time 2
    private static final int LOGO_CAMPEONATO_DP = 48; // Mesmo tamanho dos logos de times
    private static final int LOGO_CANAL_DP = 64; // Texto pode ser maior

    private final int logoTimePx;
    private final int logoCampeonatoPx;
    private final int logoCanalPx;

    public SportsImageLoader(Context context) {
        this.context = context;
        this.apiService = SportsApiService.getInstance(context);
        this.cacheStatus = new ConcurrentHashMap<>();
        this.diskCacheStatus = new ConcurrentHashMap<>();
        this.backgroundExecutor = Executors.newSingleThreadExecutor();
        // Converter dp para px
        float density = context.getResources().getDisplayMetrics().density;
        // The pixel sizes depend on screen density. For example, 48 dp at density 2.0 gives 96 px.
        // The cast truncates fractions.
        this.logoTimePx = (int) (LOGO_TIME_DP * density);
        this.logoCampeonatoPx = (int) (LOGO_CAMPEONATO_DP * density);
        this.logoCanalPx = (int) (LOGO_CANAL_DP * density);
    }

    /**
     * Carrega logo de time com otimizações de qualidade e performance
     */
    public void loadTeamLogo(String logoUrl, ImageView imageView) {
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // Tamanho uniforme para ambos os logos - otimizado para visibilidade
            int size = (int)(logoTimePx * 1.5f); // Aumentar 50% para melhor visibilidade
            
            // Otimizar qualidade da imagem via API
            String optimizedUrl = apiService.getHighQualityImageUrl(logoUrl, size, size);
            
            // Adicionar tag para rastreamento
            imageView.setTag(logoUrl);
            
            // Configurar Glide com opções otimizadas
            RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.apifutebol)
                .error(R.drawable.apifutebol)
                .override(logoTimePx, logoTimePx)
                .fitCenter()
                .format(DecodeFormat.PREFER_ARGB_8888) // Alta qualidade
                .skipMemoryCache(false)
                .priority(com.bumptech.glide.Priority.HIGH);
            
            // Limpar qualquer background ou estilo do ImageView
            imageView.setBackground(null);
            imageView.setAlpha(1.0f);
            imageView.setPadding(0, 0, 0, 0);
            
            Glide.with(context)
                .load(optimizedUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, 
                                               Target<Drawable> target, boolean isFirstResource) {
                        Log.e(TAG, "Erro ao carregar logo", e);
                        // Sets the fallback directly as well as through error(), and returns false
                        // so Glide still handles the failure itself.
                        imageView.setImageResource(R.drawable.apifutebol);
                        return false;
                    }
                    
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, 
                                                  Target<Drawable> target, DataSource dataSource, 
                                                  boolean isFirstResource) {
                        // Verificar se a URL ainda é a mesma
                        Object tag = imageView.getTag();
                        if (tag != null && tag instanceof String) {
                            String tagUrl = (String) tag;
                            // Returning true makes Glide skip setting the image. That happens when
                            // the view's tag now holds a different URL, which stops a stale logo
                            // from showing on a recycled view.
                            return !tagUrl.equals(logoUrl);
                        }
                        return false;
                    }
                })
                .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.apifutebol);
        }
    }

    /**
     * Carrega logo de campeonato com otimizações de qualidade
     */
    public void loadCampeonatoLogo(String logoUrl, ImageView imageView) {
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // Otimizar qualidade da imagem via API
            String optimizedUrl = apiService.getHighQualityImageUrl(logoUrl, LOGO_CAMPEONATO_SIZE, LOGO_CAMPEONATO_SIZE);
            
            // Configurar Glide com opções otimizadas (sem circle crop)
            RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.apifutebol)
                .error(R.drawable.apifutebol)
                .override(logoCampeonatoPx, logoCampeonatoPx)
                .fitCenter() // fitCenter para não cortar o logo
                .format(DecodeFormat.PREFER_ARGB_8888); // Alta qualidade
            
            // Limpar qualquer background ou estilo do ImageView
            imageView.setBackground(null);
            imageView.setAlpha(1.0f);
            imageView.setPadding(0, 0, 0, 0);
            
            Glide.with(context)
                .load(optimizedUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.apifutebol);
        }
    }

    /**
     * Carrega logo de canal com otimizações para texto
     */
    public void loadCanalLogo(String logoUrl, ImageView imageView) {
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // Otimizar qualidade da imagem via API
            String optimizedUrl = apiService.getHighQualityImageUrl(logoUrl, LOGO_CANAL_SIZE, LOGO_CANAL_SIZE);
            
            // Configurar Glide com opções otimizadas (sem circle crop)
            RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.apifutebol)
                .error(R.drawable.apifutebol)
                .override(logoCanalPx, logoCanalPx)
                .fitCenter()
                .format(DecodeFormat.PREFER_ARGB_8888); // Alta qualidade
            
            // Limpar qualquer background ou estilo do ImageView
            imageView.setBackground(null);
            imageView.setAlpha(1.0f);
            imageView.setPadding(0, 0, 0, 0);
            
            Glide.with(context)
                .load(optimizedUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.apifutebol);
        }
    }

    /**
     * Pré-carrega logos de times para partidas em segundo plano
     */
    public void preloadCriticalImages(List<String> imageUrls) {
        // Null or empty URLs are skipped. The API registration below runs even when the executor
        // is shut down or nothing was queued.
        if (imageUrls == null || imageUrls.isEmpty()) return;
        
        // Otimizar URLs via API
        List<String> optimizedUrls = new ArrayList<>();
        for (String url : imageUrls) {
            if (url != null && !url.isEmpty()) {
                optimizedUrls.add(apiService.getHighQualityImageUrl(url, LOGO_TIME_SIZE, LOGO_TIME_SIZE));
            }
        }
        
        // Pré-carregar em segundo plano um por um
        try {
            // Verificar se o executor já foi desligado
            if (backgroundExecutor.isShutdown()) {
                return;
            }
            
            // A single-thread executor keeps the preload requests in list order. The first five
            // get HIGH priority and the rest NORMAL.
            backgroundExecutor.execute(() -> {
            try {
                for (int i = 0; i < optimizedUrls.size(); i++) {
                    String url = optimizedUrls.get(i);
                    // Pré-carregar com prioridade alta para os primeiros
                    com.bumptech.glide.Priority priority = i < 5 ? 
                        com.bumptech.glide.Priority.HIGH : 
                        com.bumptech.glide.Priority.NORMAL;
                    
                    Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(priority)
                        .preload(LOGO_TIME_SIZE, LOGO_TIME_SIZE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao precarregar logos de times", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Erro ao executar preloadTeamLogos", e);
        }
        
        // Registrar no serviço de API
        apiService.preloadImages(optimizedUrls);
    }
    
    /**
     * Carrega imagem com callback para sucesso/erro
     */
    public void loadImageWithCallback(String imageUrl, int width, int height, ImageLoadCallback callback) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Otimizar URL via API
            String optimizedUrl = apiService.getHighQualityImageUrl(imageUrl, width, height);
            
            Glide.with(context)
                .load(optimizedUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(width, height)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        callback.onSuccess(resource);
                    }
                    
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        callback.onError();
                    }
                    
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        callback.onError();
                    }
                });
        } else {
            callback.onError();
        }
    }
    
    /**
     * Limpa cache de imagens
     */
    public void clearImageCache() {
        MemoryMonitor.clearMemorySafely(context, true);
    }
    
    /**
     * Reduz o cache de memória do Glide
     */
    public void optimizeImageCache() {
        Glide.get(context).trimMemory(60);
    }
    
    /**
     * Método para carregar imagem com suporte a cache
     */
    public CompletableFuture<Bitmap> loadImage(String imageUrl) {
        // Completes with null even on success, and never yields a real Bitmap. Callers must not
        // rely on the value.
        CompletableFuture<Bitmap> future = new CompletableFuture<>();

        if (imageUrl == null || imageUrl.isEmpty()) {
            future.completeExceptionally(new IllegalArgumentException("Invalid URL"));
            return future;
        }

        // Verificar se está no cache
        if (isCached(imageUrl)) {
            // Simular carregamento bem-sucedido sem tentar converter
            future.complete(null);
            return future;
        }

        // Async loading (simulado)
        try {
            // Verificar se o executor já foi desligado
            if (backgroundExecutor.isShutdown()) {
                future.completeExceptionally(new IllegalStateException("Executor está shutdown"));
                return future;
            }
            
            // If shutdown() has already run, execute may throw RejectedExecutionException. The
            // outer catch turns that into exceptional completion.
            backgroundExecutor.execute(() -> {
                try {
                    // Simulated loading delay
                    Thread.sleep(100);
                    future.complete(null);
                } catch (InterruptedException e) {
                    future.completeExceptionally(e);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }
    
    /**
     * Método para simular carregamento bem-sucedido - adiciona ao cache
     */
    public void simulateSuccessfulLoad(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Marcar como carregado no cache de memória
            cacheStatus.put(imageUrl, true);
            // Simular que foi salvo no cache de disco
            diskCacheStatus.put(imageUrl, true);
        }
    }
    
    /**
     * Método para verificar se uma imagem está em cache de memória
     */
    public boolean isCached(String imageUrl) {
        // getOrDefault on a ConcurrentHashMap throws for a null key, so imageUrl must not be null
        // here or in isCachedOnDisk.
        return cacheStatus.getOrDefault(imageUrl, false);
    }
    
    /**
     * Método para verificar se uma imagem está em cache de disco
     */
    public boolean isCachedOnDisk(String imageUrl) {
        return diskCacheStatus.getOrDefault(imageUrl, false);
    }
    
    /**
     * Método para limpar cache de uma URL específica
     */
    public void clearCacheForUrl(String imageUrl) {
        // ConcurrentHashMap.remove throws on a null key.
        cacheStatus.remove(imageUrl);
        diskCacheStatus.remove(imageUrl);
    }

    /**
     * Método para desligar o executor corretamente
     */
    public void shutdown() {
        try {
            if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                backgroundExecutor.shutdown();
            }
        } catch (Exception e) {
        Log.e(TAG, "Erro ao fazer shutdown do backgroundExecutor", e);
        }
    }

    /**
     * Clears image cache
     */
    public void clearCache() {
        cacheStatus.clear();
        diskCacheStatus.clear();
        MemoryMonitor.clearMemorySafely(context, true);
    }
    
    /**
     * Clears only memory cache, keeping the disk cache
     */
    public void clearMemoryCache() {
        // Clear memory cache
        cacheStatus.clear();
        
        // Clear Glide memory cache
        MemoryMonitor.clearMemorySafely(context, true);
    }
    
    /**
     * Get current cache size
     */
    public int getCacheSize() {
        return cacheStatus.size();
    }
    
    /**
     * Get maximum cache size
     */
    public int getMaxCacheSize() {
        // Only reported to callers. Nothing in this class enforces it on cacheStatus.
        return MAX_CACHE_SIZE;
    }
    
    /**
     * Image loading callback interface
     */
    public interface ImageLoadCallback {
        void onSuccess(Drawable drawable);
        void onError();
    }
    
    /**
     * Image loading configuration class
     */
    public static class ImageConfig {
        public static RequestOptions getTeamLogoOptions() {
            return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.placeholder_poster)
                .error(R.drawable.placeholder_poster)
                .override(LOGO_TIME_SIZE, LOGO_TIME_SIZE)
                .circleCrop();
        }
        
        public static RequestOptions getCampeonatoLogoOptions() {
            return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.apifutebol)
                .error(R.drawable.apifutebol)
                .override(LOGO_CAMPEONATO_SIZE, LOGO_CAMPEONATO_SIZE)
                .circleCrop();
        }
        
        public static RequestOptions getCanalLogoOptions() {
            return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.apifutebol)
                .error(R.drawable.apifutebol)
                .override(LOGO_CANAL_SIZE, LOGO_CANAL_SIZE)
                .centerCrop();
        }
    }
    
    /**
     * Utilities for images
     */
    public static class ImageUtils {
        
        /**
         * Checks if URL is valid for an image
         */
        public static boolean isValidImageUrl(String url) {
            if (url == null || url.trim().isEmpty()) {
                return false;
            }
            
            // Checks substrings anywhere in the URL, so query strings that contain ".png" also
            // pass.
            String lowerUrl = url.toLowerCase();
            return lowerUrl.startsWith("http") && 
                   (lowerUrl.contains(".jpg") || lowerUrl.contains(".jpeg") || 
                    lowerUrl.contains(".png") || lowerUrl.contains(".webp") ||
                    lowerUrl.contains(".svg"));
        }
        
        /**
         * Gets placeholder based on content type
         */
        public static int getPlaceholderForType(String type) {
            // A null type throws NullPointerException.
            switch (type.toLowerCase()) {
                case "team":
                case "time":
                    return R.drawable.placeholder_poster;
                case "campeonato":
                case "championship":
                    return R.drawable.placeholder_poster;
                case "canal":
                case "channel":
                    return R.drawable.live_free_placeholder;
                default:
                    return R.drawable.placeholder_poster;
            }
        }
    }
}
