package com.dalnero.fusion.fragments;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TmdbImageGate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hero banner of the home screen: rotates through the featured list, fills the text views and
 * backdrop for the current item and enriches it with TMDB details off the main thread. Async
 * results are dropped when the banner has moved to another item.
 */
public class HomeFragment extends Fragment implements FocusableFragment {

    private ContentItem currentDestaque;
    private ImageView ivTitleLogo;
    private TMDBService tmdbService;
    private TextView tvCast;
    private TextView tvDirected;
    private TextView tvDuration;
    private TextView tvGenre;
    private TextView tvPlot;
    private TextView tvTitle;

    private String currentTmdbSearchId = null; // ID do item atual sendo buscado no TMDB

    private boolean heroBackdropInitialized = false;
    // --- Destaques (hero do topo) ---
    private int destaqueIndex = 0;
    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());
    private List<ContentItem> destaquesList = new ArrayList<>();
    private Runnable bannerAutoRotateRunnable;
    private boolean bannerAutoRotateActive = false;
    private Handler tmdbTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable tmdbTimeoutRunnable;
    private ExecutorService backgroundExecutor;

    /** Tag for this fragment's TMDB requests. */
    private final String tmdbRequestTag = "HomeFragment_" + System.currentTimeMillis();

    /** Auto-rotate do banner hero (10s). */
    private void startBannerAutoRotate() {
        stopBannerAutoRotate();
        // Rotation needs at least two ready items. With zero or one, the method only leaves
        // rotation stopped, because of the stop call above.
        int readyCount = countBannerReadyItems();
        if (readyCount <= 1) return;

        Log.d("HomeFragment", "🔄 Banner auto-rotate INICIADO (itens=" + destaquesList.size()
                + ", intervalo=10000ms)");
        bannerAutoRotateRunnable = () -> {
            // The loop ends for good once the fragment is detached or the list is empty. Nothing
            // reposts, so startBannerAutoRotate must be called again to resume.
            if (!isAdded() || getActivity() == null || destaquesList == null || destaquesList.isEmpty()) {
                bannerAutoRotateActive = false;
                return;
            }
            // While the user moves through the carousel, the index is left alone and the check is
            // rescheduled another 10s later.
            if (isUserNavigatingCarousel()) {
                destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
                return;
            }
            destaqueIndex = nextDestaqueIndexForBanner(destaqueIndex);
            ContentItem nextItem = destaquesList.get(destaqueIndex);
            if (nextItem != null) {
                Log.d("HomeFragment", "🔄 Banner auto-rotate → índice " + destaqueIndex
                        + " título=" + nextItem.getTitle());
                updateDestaqueImmediate(nextItem);
            }
            // Reschedules only if stopBannerAutoRotate has not nulled the runnable while this run
            // was executing. This keeps a stopped rotation from reviving itself.
            if (bannerAutoRotateRunnable != null) {
                destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
            }
        };
        bannerAutoRotateActive = true;
        destaqueHandler.postDelayed(bannerAutoRotateRunnable, 10000L);
    }

    private void stopBannerAutoRotate() {
        bannerAutoRotateActive = false;
        if (bannerAutoRotateRunnable != null) {
            // Removing the callbacks and then nulling the runnable means neither a queued nor a
            // running tick can post again.
            destaqueHandler.removeCallbacks(bannerAutoRotateRunnable);
            bannerAutoRotateRunnable = null;
        }
    }

    /** Placeholder visual do banner de destaques. */
    private void showBannerPlaceholder() {
        ImageView backdrop = heroBackdropLoadTarget();
        if (backdrop != null) {
            backdrop.setImageResource(R.drawable.placeholderfs);
        }
        if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
        }
        if (tvTitle != null) {
            if (currentDestaque != null) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(currentDestaque.getTitle() != null ? currentDestaque.getTitle() : "Carregando...");
            }
        }
        if (tvDirected != null) tvDirected.setText("Direção: ...");
        if (tvDuration != null) tvDuration.setText("...");
        if (tvGenre != null) {
            if (shouldShowHeroGenre()) {
                tvGenre.setText("Gênero: ...");
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }
        if (tvCast != null) tvCast.setText("Elenco: ...");
        if (tvPlot != null) tvPlot.setText("Carregando informações...");
    }

    private void updateDestaqueUI(ContentItem item) {
        if (item == null) return;

        // VERIFICAÇÃO: Só atualizar UI se o fragment está visível
        if (!isVisible() || !isResumed()) {
            return;
        }

        // Verificar se ainda estamos mostrando o mesmo item (evitar race condition)
        if (currentDestaque != null && currentDestaque.getId() != null && item.getId() != null) {
            if (!item.getId().equals(currentDestaque.getId())) {
                // Item já mudou, ignorar update antigo
                Log.d("HomeFragment", "🔄 Ignorando updateDestaqueUI para ID " + item.getId() + " (banner em " + currentDestaque.getId() + ")");
                return;
            }
        }

        // Apenas verificar se o ID rastreado corresponde (não limpar, pois pode ser o mesmo item)
        if (currentTmdbSearchId != null && item.getId() != null) {
            if (!currentTmdbSearchId.equals(item.getId())) {
                // IDs diferentes = item já mudou, ignorar update antigo
                Log.d("HomeFragment", "🔄 Ignorando updateDestaqueUI - ID de rastreamento diferente (" + currentTmdbSearchId + " vs " + item.getId() + ")");
                return;
            }
        }

        if (ivTitleLogo != null && hasValidHeroLogo(item)) {
            ivTitleLogo.setVisibility(View.VISIBLE);
            loadImageIntoView(ivTitleLogo, item.getLogo(), false, true);
            if (tvTitle != null) tvTitle.setVisibility(View.GONE);
        } else {
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
            if (tvTitle != null) {
                tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
                tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
            }
            // Hero buttons are refreshed only on the plain-title path. When a logo is shown, this
            // method leaves them untouched.
            showHeroButtons(item);
        }
        
        // Atualizar Directed by
        if (tvDirected != null) {
            String directedBy = item.getDirectedBy();
            if (!TextUtils.isEmpty(directedBy)) {
                tvDirected.setText("Direção: " + directedBy);
            } else {
                tvDirected.setText("Direção: N/A");
            }
        }
        
        // Atualizar Duration
        if (tvDuration != null) {
            int duration = item.getDuration();
            if (duration > 0) {
                String durationStr = formatDuration(duration);
                tvDuration.setText(durationStr);
            } else {
                // A missing or non-positive duration shows as "0h 0m" instead of being hidden.
                tvDuration.setText("0h 0m");
            }
        }
        
        // Atualizar Genre
        updateHeroGenreUi(item.getGenre());
        
        // Atualizar Cast
        if (tvCast != null) {
            String cast = item.getCast();
            if (!TextUtils.isEmpty(cast)) {
                tvCast.setText("Elenco: " + cast);
            } else {
                tvCast.setText("Elenco: N/A");
            }
        }
        
        // Atualizar Plot/Description
        if (tvPlot != null) {
            String description = item.getDescription();
            if (description != null && !description.isEmpty()) {
                tvPlot.setText(description);
            } else {
                tvPlot.setText("Sinopse não disponível.");
            }
        }

        String bannerBackdrop = resolveHeroBannerBackdropUrl(item);
        ImageView backdropTarget = heroBackdropLoadTarget();
        if (backdropTarget != null && !TextUtils.isEmpty(bannerBackdrop)) {
            loadHeroBackdrop(backdropTarget, bannerBackdrop, item.getId());
        }
    }

    /** Pré-carrega backdrops dos destaques. */
    private void preloadHeroBackdrops() {
        // Preloading warms Glide's cache with the same resolved w1280 URL that loadHeroBackdrop
        // requests. This way the first rotation to an item can be served from cache.
        if (!isAdded() || destaquesList == null || destaquesList.isEmpty()) return;
        for (ContentItem item : destaquesList) {
            if (item == null) continue;
            String url = resolveHeroBannerBackdropUrl(item);
            if (TextUtils.isEmpty(url)) continue;
            Glide.with(this)
                    .load(TmdbImageGate.resolveLoadUrl(preferTmdbHeroBackdropUrl(url)))
                    .preload();
        }
    }

    /**
     * Hero full-width: on hero_backdrop, centerCrop via {@link ImageView.ScaleType#MATRIX}.
     * Fallback: if a TMDB URL fails, retries once with the provider poster (server or original).
     */
    private void loadHeroBackdrop(ImageView view, String imageUrl, String expectedItemId) {
        loadHeroBackdrop(view, imageUrl, expectedItemId, true);
    }

    private void loadHeroBackdrop(ImageView view, final String imageUrl, final String expectedItemId,
                                  final boolean allowProviderFallback) {
        if (view == null || TextUtils.isEmpty(imageUrl) || !isAdded()) return;
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;

        final String loadUrl = TmdbImageGate.resolveLoadUrl(preferTmdbHeroBackdropUrl(imageUrl));
        boolean isFullscreenBackdrop = view.getId() == R.id.hero_backdrop_fullscreen;
        boolean isHeroBackdrop = view.getId() == R.id.hero_backdrop;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Both dimensions are clamped to 1..1920 by 1..1080, so a zero metric never reaches
        // override() and decode size stays capped. Example: a 2560x1440 display decodes at
        // 1920x1080.
        int screenWidth = Math.min(1920, Math.max(1, dm.widthPixels));
        int screenHeight = Math.min(1080, Math.max(1, dm.heightPixels));
        int targetWidth;
        int targetHeight;
        if (isFullscreenBackdrop) {
            targetWidth = screenWidth;
            targetHeight = screenHeight;
        } else {
            targetWidth = screenWidth;
            // The inline hero uses a 16:9 box from the clamped width. Example: 1280 wide gives
            // round(1280*9/16)=720, and 1920 gives 1080.
            targetHeight = Math.min(1080, Math.max(1, Math.round(screenWidth * 9f / 16f)));
        }

        RequestOptions options = RequestOptions.centerCropTransform()
                .override(targetWidth, targetHeight)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        // The first backdrop shows placeholderfs while loading and on error. After any successful
        // load, both become transparent, so the previous image stays visible under the cross-fade
        // instead of flashing the placeholder.
        int placeholderRes = heroBackdropInitialized ? android.R.color.transparent : R.drawable.placeholderfs;
        int errorRes = !heroBackdropInitialized ? R.drawable.placeholderfs : android.R.color.transparent;

        RequestBuilder<Drawable> requestBuilder = Glide.with(view)
                .load(loadUrl)
                .apply(options)
                .placeholder(placeholderRes)
                .error(errorRes)
                .transition(DrawableTransitionOptions.withCrossFade(400));

        // When the gate says so, Glide may only serve this URL from cache and does no network
        // fetch. A cache miss goes to onLoadFailed.
        if (TmdbImageGate.shouldOnlyUseDiskCache(loadUrl)) {
            requestBuilder = requestBuilder.onlyRetrieveFromCache(true);
        }

        final boolean finalIsHeroBackdrop = isHeroBackdrop;
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                TmdbImageGate.onImageFailure(loadUrl, e);
                // Fallback happens only once. The recursive call passes
                // allowProviderFallback=false, and a fallback URL that is itself a TMDB URL or
                // equals the failed URL is skipped, so a failing chain cannot loop.
                if (allowProviderFallback && currentDestaque != null && ImageUrlValidator.isTmdbUrl(loadUrl)) {
                    String fallback = TmdbImageGate.pickLoadUrl(
                            null,
                            currentDestaque.getServerPosterUrl(),
                            currentDestaque.getPosterUrl());
                    if (fallback != null && !fallback.equals(loadUrl)
                            && !ImageUrlValidator.isTmdbUrl(fallback) && isAdded()) {
                        loadHeroBackdrop(view, fallback, expectedItemId, false);
                    }
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (expectedItemId != null && currentDestaque != null) {
                    String currentId = currentDestaque.getId();
                    // A newer item is on the banner, so this image is stale. Returning true stops
                    // Glide from setting it into the view, and heroBackdropInitialized stays
                    // unchanged.
                    if (currentId == null || !currentId.equals(expectedItemId)) return true;
                }
                TmdbImageGate.onImageSuccess(loadUrl);
                heroBackdropInitialized = true;
                if (finalIsHeroBackdrop) {
                    adjustHeroBackdropMatrixCenterCrop(view);
                } else {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageMatrix(new Matrix());
                }
                return false;
            }
        }).into(view);
    }

    /** Scales to fill the view; centered horizontally, anchored to top (crops bottom). */
    private void adjustHeroBackdropMatrixCenterCrop(ImageView view) {
        if (view == null || view.getDrawable() == null) return;
        // Posted so that width and height are read after layout. Before layout they can be 0, and
        // the guard below would then skip the adjustment.
        view.post(() -> {
            Drawable drawable = view.getDrawable();
            if (drawable == null) return;
            int vw = view.getWidth();
            int vh = view.getHeight();
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return;

            // Max of the two ratios means the image covers the view in both directions. Example: a
            // 1280x720 image in a 1920x1200 view scales by max(1.5, 1.667)=1.667. Because dy is 0,
            // the overflow is cut from the bottom only, while dx centres the horizontal overflow.
            float scale = Math.max((float) vw / dw, (float) vh / dh);
            Matrix matrix = new Matrix();
            float scaledWidth = dw * scale;
            float dx = (vw - scaledWidth) / 2f;
            float dy = 0f; // anchor to top, crop bottom only
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            view.setScaleType(ImageView.ScaleType.MATRIX);
            view.setImageMatrix(matrix);
        });
    }

    /** Prefer w1280 TMDB variant for hero. */
    private static String preferTmdbHeroBackdropUrl(String imageUrl) {
        if (imageUrl == null || !imageUrl.contains("image.tmdb.org")) {
            return imageUrl;
        }
        // Only these sizes are upgraded to w1280. "original" or larger sizes are left as they are,
        // and so is any URL without a /t/p/<size>/ segment.
        final String[] sizes = {"w92", "w154", "w185", "w300", "w342", "w380", "w500", "w780"};
        for (String size : sizes) {
            String needle = "/t/p/" + size + "/";
            if (imageUrl.contains(needle)) {
                // replace() swaps every occurrence of the segment, not only the first one.
                return imageUrl.replace(needle, "/t/p/w1280/");
            }
        }
        return imageUrl;
    }

    private void loadImageIntoView(ImageView imageView, String imageUrl, boolean centerCrop, boolean transparentPlaceholder) {
        if (imageView == null) return;
        if (!isAdded() || getView() == null) return; // Fragment foi destruído
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;

        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                // Hero views do not use the generic path. They are handed to loadHeroBackdrop with
                // a null expected ID, so they get no stale-item check and the placeholder and
                // error rules there apply instead.
                boolean isFullscreenBackdrop = (imageView.getId() == R.id.hero_backdrop_fullscreen);
                boolean isHero = (imageView.getId() == R.id.hero_backdrop);
                boolean isHeroType = isFullscreenBackdrop || isHero;

                String finalImageUrl = TmdbImageGate.resolveLoadUrl(
                        isHeroType ? preferTmdbHeroBackdropUrl(imageUrl) : imageUrl);
                boolean isLogo = (imageView.getId() == R.id.hero_title_logo);
                RequestOptions glideOptions;

                if (centerCrop) {
                    glideOptions = RequestOptions.centerCropTransform();
                } else {
                    glideOptions = RequestOptions.fitCenterTransform();
                }

                if (isHeroType) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int targetWidth;
                    int targetHeight;
                    if (isFullscreenBackdrop) {
                        targetWidth = Math.min(1920, Math.max(1, dm.widthPixels));
                        targetHeight = Math.min(1080, Math.max(1, dm.heightPixels));
                    } else {
                        targetWidth = Math.min(1920, Math.max(1, dm.widthPixels));
                        targetHeight = Math.min(1080, Math.max(1, Math.round(targetWidth * 9f / 16f)));
                    }
                    glideOptions = glideOptions
                            .override(targetWidth, targetHeight)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                    MigrationFlags.log("GLIDE_OVERRIDE poster=0x0 backdrop=" + targetWidth + "x" + targetHeight);
                }

                RequestBuilder<Drawable> requestBuilder;

                if (isLogo) {
                    requestBuilder = Glide.with(imageView)
                            .load(finalImageUrl)
                            .apply(glideOptions)
                            .placeholder(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                            .error(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                            .dontAnimate();

                    requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                                    Object model,
                                                    com.bumptech.glide.request.target.Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       com.bumptech.glide.request.target.Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
                } else if (isHeroType) {
                    // finalImageUrl has already been through resolveLoadUrl and
                    // preferTmdbHeroBackdropUrl, and loadHeroBackdrop applies both again.
                    loadHeroBackdrop(imageView, finalImageUrl, null);
                    return;
                } else {
                    // Fit-center or transparent requests get a transparent placeholder. The error
                    // drawable depends only on transparentPlaceholder.
                    int placeholderRes = transparentPlaceholder || !centerCrop ? android.R.color.transparent : R.drawable.placeholderfs;
                    int errorRes = transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs;

                    // This branch loads the raw imageUrl, so TMDB gating and resolution are not
                    // applied to non-hero, non-logo views.
                    requestBuilder = Glide.with(imageView)
                            .load(imageUrl)
                            .thumbnail(0.15f)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .apply(glideOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(150));

                    requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                                    Object model,
                                                    com.bumptech.glide.request.target.Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       com.bumptech.glide.request.target.Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
                }
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao carregar imagem: " + e.getMessage());
                imageView.setImageResource(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
            }
        } else {
            imageView.setImageResource(transparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
        }
    }

    /**
     * 🎬 TMDB: Busca detalhes em fundo sem bloquear a UI
     */
    private void fetchTMDBDetailsForBannerInBackground(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) return;

        // Each new fetch cancels the previous 3s timer. The timer only logs, so it does not cancel
        // or replace the TMDB request.
        if (tmdbTimeoutRunnable != null) tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);

        tmdbTimeoutRunnable = () -> {
            Log.w("HomeFragment", "⏱️ TMDB timeout - mantendo dados do servidor");
        };
        tmdbTimeoutHandler.postDelayed(tmdbTimeoutRunnable, 3000); // 3s timeout

        try {
            // Reusar executor se disponível
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newFixedThreadPool(3);
            }

            backgroundExecutor.execute(() -> {
                try {
                    fetchTMDBDetailsForBanner(item);
                    // Removing the timer here only means the request was issued, because the TMDB
                    // calls report back through callbacks. A slow response can still let the
                    // timeout log.
                    if (tmdbTimeoutRunnable != null) {
                        tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Erro ao buscar TMDB em background", e);
                    if (tmdbTimeoutRunnable != null) {
                        tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao executar enrichBannerWithTMDB", e);
        }
    }

    private void fetchTMDBDetailsForBanner(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) {
            Log.w("HomeFragment", "fetchTMDBDetailsForBanner: TMDB Service ou item inválido");
            return;
        }

        // Any type other than exactly "movie", including null, is looked up as TV.
        boolean isMovie = "movie".equals(item.getType());

        if (item.getTmdbId() > 0) {
            TMDBService.TMDBCallback tmdbCallback = new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    if (getActivity() != null) {
                        // The callback may arrive off the main thread. Results go through
                        // runOnUiThread, and they are dropped if the fragment is no longer
                        // attached to an activity.
                        getActivity().runOnUiThread(() -> applyTmdbDataToBanner(tmdbItem)); // UI thread para atualização
                    }
                }

                @Override
                public void onError(String error) {
                    // When lookup by ID fails, the search falls back to the title. The same path
                    // is used when no positive tmdbId is set.
                    Log.w("HomeFragment", "TMDB por ID falhou: " + error + " | Tentando por nome...");
                    // Fallback para busca por nome
                    searchTMDBByNameForBanner(item);
                }
            };

            if (isMovie) {
                tmdbService.getMovieDetails(item.getTmdbId(), tmdbCallback, tmdbRequestTag);
            } else {
                tmdbService.getTVDetails(item.getTmdbId(), tmdbCallback, tmdbRequestTag);
            }
        } else {
            // Busca por nome
            searchTMDBByNameForBanner(item);
        }
    }

}
