/*
 * Loads championship, team and channel logos into ImageViews through Glide, each at a fixed square
 * size converted from dp using the display density read once at construction. All three public
 * load methods pass their arguments to loadImageWithConfig. It turns the string into a Glide model
 * through processImageUrl, which yields decoded bytes for base64 data URIs and otherwise the URL
 * with its sizing query parameters removed. It then applies crop, cache and cross-fade options and
 * attaches a listener. Blank URLs and failed loads both end in setPlaceholder, which picks a
 * drawable by image type or, for a team with a name, draws a coloured circle with initials.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.dalnero.fusion.R;

import java.util.List;

/**
 * Gerenciador de imagens aprimorado com configurações específicas por tipo
 */
public class EnhancedImageManager {

    private static final String TAG = "EnhancedImageManager";
    
    // Tamanhos específicos por tipo de imagem
    private static final int TEAM_LOGO_SIZE_DP = 28;
    private static final int CHANNEL_LOGO_SIZE_DP = 24;
    private static final int CHAMPIONSHIP_LOGO_SIZE_DP = 32;
    
    // Duração da transição
    private static final int FADE_IN_DURATION_MS = 300;
    
    // Dados de densidade
    private final DisplayMetrics displayMetrics;
    /**
     * Copied from the display metrics once in the constructor; dpToPx multiplies by it, so every
     * size and placeholder bitmap depends on the density at construction time.
     */
    private final float density;
    /**
     * Used for Glide.with, so the loads are tied to whatever lifecycle this context has.
     */
    private final Context context;

    public EnhancedImageManager(@NonNull Context context) {
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
    }

    /**
     * Carrega logo de campeonato com configurações otimizadas
     */
    public void loadChampionshipLogo(@NonNull ImageView imageView, @Nullable String imageUrl) {
        loadImageWithConfig(imageView, imageUrl, dpToPx(CHAMPIONSHIP_LOGO_SIZE_DP), ImageType.CHAMPIONSHIP);
    }

    /**
     * Carrega logo de time com configurações otimizadas
     */
    public void loadTeamLogo(@NonNull ImageView imageView, @Nullable String imageUrl, @Nullable String teamName) {
        // Only team loads pass a name, which reaches loadImageWithConfig as the single varargs
        // element and may be null there.
        loadImageWithConfig(imageView, imageUrl, dpToPx(TEAM_LOGO_SIZE_DP), ImageType.TEAM, teamName);
    }

    /**
     * Carrega logo de canal com configurações otimizadas
     */
    public void loadChannelLogo(@NonNull ImageView imageView, @Nullable String imageUrl) {
        loadImageWithConfig(imageView, imageUrl, dpToPx(CHANNEL_LOGO_SIZE_DP), ImageType.CHANNEL);
    }

    /**
     * Carrega imagem com configuração específica
     */
    private void loadImageWithConfig(@NonNull ImageView imageView, 
                                   @Nullable String imageUrl, 
                                   int sizePx, 
                                   @NonNull ImageType type,
                                   @Nullable String... textForPlaceholder) {
        
        if (imageView == null) {
            return;
        }

        // Se não há URL, mostrar placeholder imediatamente
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            // Championship and channel calls pass no varargs, so the array is empty and the text
            // is null; for teams the first element is the team name, possibly null.
            setPlaceholder(imageView, type, textForPlaceholder.length > 0 ? textForPlaceholder[0] : null);
            return;
        }

        // Processar URL
        Object processedUrl = processImageUrl(imageUrl);
        
        // Configurar opções do Glide
        RequestOptions requestOptions = new RequestOptions()
                .override(sizePx, sizePx)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .priority(Priority.NORMAL)
                .encodeFormat(Bitmap.CompressFormat.JPEG)
                .encodeQuality(80);

        // Transição suave
        DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();

        // Carregar imagem
        Glide.with(context)
                .load(processedUrl)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                .listener(new RequestListener<Drawable>() {
                    // Called after the load fails; the placeholder is chosen the same way as for a
                    // blank URL, using the type and the first placeholder text.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, 
                                              @Nullable Object model, 
                                              @NonNull Target<Drawable> target, 
                                              boolean isFirstResource) {
                        
                        // Logs the raw input string, not the processed model, so a failed data URI
                        // is logged in full.
                        Log.w(TAG, "Failed to load image: " + imageUrl + " - "
                                + (e != null ? e.getMessage() : "unknown error"));
                        
                        // Definir placeholder em caso de erro
                        setPlaceholder(imageView, type, 
                                textForPlaceholder.length > 0 ? textForPlaceholder[0] : null);
                        
                        // Returning true tells Glide the failure is handled, so the placeholder set
                        // here stays in the view.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, 
                                                 @NonNull Object model, 
                                                 Target<Drawable> target, 
                                                 @NonNull DataSource dataSource, 
                                                 boolean isFirstResource) {
                        // Returning false leaves it to Glide to put the drawable into the view,
                        // which applies the cross-fade transition.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Processa URL da imagem para remover parâmetros de redimensionamento
     */
    private Object processImageUrl(@Nullable String imageUrl) {
        // Callers already reject blank strings, so this branch only matters for other uses.
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            Log.w(TAG, "⚠️ URL de imagem vazia ou nula");
            return null;
        }

        // ❌ SVG ainda não é suportado
        if (imageUrl.toLowerCase().endsWith(".svg")) {
            // The null returned here is handed to Glide as the model.
            Log.w(TAG, "⚠️ SVG não suportado pelo Glide: " + imageUrl);
            return null;
        }

        Log.d(TAG, "📥 Processando URL: " + imageUrl);

        // Verifica se é uma imagem em Base64
        if (imageUrl.startsWith("data:image/") && imageUrl.contains("base64,")) {
            try {
                // Adding 7 skips the seven characters of "base64,", so everything after its first
                // occurrence is decoded.
                String base64Data = imageUrl.substring(imageUrl.indexOf("base64,") + 7);
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into the fallback.
                byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);

                Log.d(TAG, "✅ Base64 decodificado com sucesso");
                return decoded; // Glide aceita byte[]
            } catch (Exception e) {
                Log.e(TAG, "❌ Falha ao decodificar Base64", e);
                // On a decoding failure the whole data URI string goes to Glide unchanged.
                return imageUrl; // fallback para URL original
            }
        }

        // Remove parâmetros de redimensionamento
        String cleanUrl = removeResizeParameters(imageUrl);
        Log.d(TAG, "✅ URL limpa: " + cleanUrl);
        return cleanUrl;
    }


    /**
     * Remove parâmetros de redimensionamento da URL
     */
    private String removeResizeParameters(@Nullable String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            return imageUrl;
        }
        
        String cleanUrl = imageUrl
                .replaceAll("[?&]resize=[^&]*", "")      // Remove resize=...
                .replaceAll("[?&]w=[^&]*", "")           // Remove w=...
                .replaceAll("[?&]h=[^&]*", "")           // Remove h=...
                .replaceAll("[?&]width=[^&]*", "")       // Remove width=...
                .replaceAll("[?&]height=[^&]*", "")      // Remove height=...
                .replaceAll("[?&]size=[^&]*", "")        // Remove size=...
                .replaceAll("[?&]scale=[^&]*", "")       // Remove scale=...
                .replaceAll("&+", "&")                   // Remove & duplicados
                .replaceAll("[?&]$", "");                // Remove ? ou & no final
        if (!cleanUrl.contains("?")) {
            cleanUrl = cleanUrl.replaceFirst("&", "?");  // Converte primeiro & em ?
        }
        
        Log.d(TAG, "URL original: " + imageUrl);
        Log.d(TAG, "URL limpa: " + cleanUrl);
        return cleanUrl;
    }


    /**
     * Define placeholder baseado no tipo de imagem
     */
    private void setPlaceholder(@NonNull ImageView imageView, 
                              @NonNull ImageType type, 
                              @Nullable String text) {
        
        switch (type) {
            case CHAMPIONSHIP:
                // Championship placeholders ignore the text and always use the same drawable.
                imageView.setImageResource(R.drawable.cfutebol);
                break;
                
            case TEAM:
                // A non-blank team name gets a drawn initials badge; a null or blank name gets the
                // generic placeholder.
                if (text != null && !text.trim().isEmpty()) {
                    Bitmap textPlaceholder = createTeamInitialsPlaceholder(text);
                    imageView.setImageBitmap(textPlaceholder);
                } else {
                    imageView.setImageResource(R.drawable.placeholderfs);
                }
                break;
                
            case CHANNEL:
            // Channels, and any type without its own case, share the generic placeholder.
            default:
                imageView.setImageResource(R.drawable.placeholderfs);
                break;
        }
    }

    /**
     * Cria placeholder com iniciais do time
     */
    @NonNull
    private Bitmap createTeamInitialsPlaceholder(@NonNull String teamName) {
        // Same size as a loaded team logo, e.g. 28 dp at density 3.0 is 84 px.
        int size = dpToPx(TEAM_LOGO_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Cor baseada no hash do nome (consistente)
        Paint bgPaint = new Paint();
        bgPaint.setColor(generateColorFromText(teamName));
        bgPaint.setStyle(Paint.Style.FILL);
        // The circle fills the bitmap; the corners outside it stay transparent because a new
        // ARGB_8888 bitmap starts fully transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint);

        // Texto das iniciais
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // Text height is 40% of the bitmap, e.g. 33.6 px for an 84 px badge.
        textPaint.setTextSize(size * 0.4f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        String initials = getInitials(teamName);

        float x = size / 2f;
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down until the glyphs sit centred vertically on the circle.
        float y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initials, x, y, textPaint);

        return bitmap;
    }

    /**
     * Extrai iniciais do nome do time
     */
    @NonNull
    private String getInitials(@Nullable String teamName) {
        if (teamName == null || teamName.trim().isEmpty()) {
            return "??";
        }
        
        // Trimming first means the split yields no leading empty word, so words[0] is the first
        // real word.
        String[] words = teamName.trim().split("\\s+");
        
        // Time de uma palavra só (ex: "Chelsea" -> "CH")
        if (words.length == 1) {
            String word = words[0];
            // "Chelsea" gives "CH"; a one-letter name such as "X" gives just "X" because of the
            // Math.min bound.
            return word.substring(0, Math.min(2, word.length())).toUpperCase();
        }
        // Time de múltiplas palavras (ex: "Bayern München" -> "BM")
        else {
            StringBuilder initials = new StringBuilder();
            // Only the first two words count, so "Real Madrid CF" gives "RM".
            for (int i = 0; i < Math.min(2, words.length); i++) {
                if (!words[i].isEmpty()) {
                    initials.append(words[i].charAt(0));
                }
            }
            return initials.toString().toUpperCase();
        }
    }

    /**
     * Gera cor consistente baseada no texto
     */
    private int generateColorFromText(@Nullable String text) {
        // From setPlaceholder this is only reached with a non-blank name, so the default colour
        // applies to other callers.
        if (text == null || text.isEmpty()) {
            return Color.parseColor("#E53935"); // Cor padrão
        }
        
        // Each channel takes one byte of the hash and is raised to at least 100, e.g. hash
        // 0x00C8327D gives rgb(200, 100, 125); the same name always yields the same colour.
        int hash = text.hashCode();
        
        // Gera cores mais vibrantes e evita cores muito escuras
        int red = Math.max((hash & 0xFF0000) >> 16, 100);
        int green = Math.max((hash & 0x00FF00) >> 8, 100);
        int blue = Math.max(hash & 0x0000FF, 100);
        
        return Color.rgb(red, green, blue);
    }

    /**
     * Converte dp para pixels
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 24 dp at density 2.75 is 66 px and 28 dp at 1.5 is 42
        // px.
        return Math.round(dp * density);
    }

    /**
     * Pré-carrega imagens críticas
     */
    public void preloadCriticalImages(@Nullable List<String> criticalImageUrls) {
        // A null or empty list is a no-op; null or blank entries inside the list are skipped one
        // by one.
        if (criticalImageUrls == null || criticalImageUrls.isEmpty()) {
            return;
        }
        
        for (String url : criticalImageUrls) {
            if (url != null && !url.trim().isEmpty()) {
                // Each URL has its own try, so one failing preload does not stop the rest; these
                // requests set no override size or centerCrop.
                try {
                    Glide.with(context)
                            .load(processImageUrl(url))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to preload: " + url);
                }
            }
        }
    }

    /**
     * Limpa cache não essencial
     */
    public void clearNonEssentialCache() {
        try {
            // Any exception is logged here and not passed on to the caller.
            MemoryMonitor.clearMemorySafely(context, true);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache", e);
        }
    }

    /**
     * Obtém estatísticas da densidade atual
     */
    public int getDensityDpi() {
        // The dpi bucket from the same metrics captured at construction; getDensity below returns
        // the scale factor dpToPx uses.
        return displayMetrics.densityDpi;
    }

    public float getDensity() {
        return density;
    }


    /**
     * Enum para tipos de imagem
     */
    private enum ImageType {
        CHAMPIONSHIP,
        TEAM,
        CHANNEL
    }
}
