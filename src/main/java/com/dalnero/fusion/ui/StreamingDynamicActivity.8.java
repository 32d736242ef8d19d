package com.dalnero.fusion.ui;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.database.entities.MovieEntity;
import com.dalnero.fusion.database.entities.SeriesEntity;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class StreamingDynamicActivity extends AppCompatActivity {
    private String modo = "netflix";
    private String tipoConteudo = "filmes";

    // Views
    private ImageView heroBackdrop;
    private TextView tvHeroTitle;
    private TextView tvDuration;
    private TextView tvGenre;
    private TextView tvPlot;
    private ImageView ivLogo;
    private View focusBlocker;

    // Filtros e Listas
    private RecyclerView recentInnerRecycler;
    private ContentAdapter recentAdapter;
    private ContentWithTitleAdapter catalogAdapter;
    private ExecutorService executorService;

    private String filtroAtual = "filmes";
    private List<ContentItem> allCatalogItems = new ArrayList<>();
    private boolean hasFavoritesForMode = false;
    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private volatile boolean isUiActive = false;
    private volatile String dynamicFlowState = "IDLE";

    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    private final Runnable bannerRunnable;

    private void updateBannerUIWithItem(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("updateBannerUIWithItem bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        if (tvHeroTitle != null) {
            tvHeroTitle.setText(item.getTitle());
        }

        if (tvDuration != null) {
            int minutes = item.getDuration();
            if (minutes > 0) {
                int hours = minutes / 60;
                int remainingMinutes = minutes % 60;
                String durationText = hours + "h " + remainingMinutes + "m";
                tvDuration.setText(durationText);
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }
        }

        if (tvGenre != null) {
            String genre = item.getGenre();
            if (genre != null && !genre.isEmpty()) {
                tvGenre.setText(genre);
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }

        if (tvPlot != null) {
            String description = item.getDescription();
            if (description != null && !description.isEmpty()) {
                tvPlot.setText(description);
                tvPlot.setVisibility(View.VISIBLE);
                tvPlot.setSelected(true);
            } else {
                tvPlot.setVisibility(View.GONE);
            }
        }

        // Fallback order for the hero image is backdrop, then server poster, then local poster. An
        // empty string counts as missing, so a blank backdrop still falls through to a poster.
        if (heroBackdrop != null) {
            String backdropUrl = null;

            if (item.getBackdropUrl() != null && !item.getBackdropUrl().isEmpty()) {
                backdropUrl = item.getBackdropUrl();
            } else if (item.getServerPosterUrl() != null && !item.getServerPosterUrl().isEmpty()) {
                backdropUrl = item.getServerPosterUrl();
            } else if (item.getPosterUrl() != null && !item.getPosterUrl().isEmpty()) {
                backdropUrl = item.getPosterUrl();
            }

            if (backdropUrl != null) {
                // The gate checks are repeated here because the Glide request targets the view
                // itself. Starting a load on a detached view, or after the activity is finishing
                // or destroyed, is skipped instead of crashing the request.
                if (!canStartImageLoad(heroBackdrop)) {
                    logDynamicLc("banner load bloqueado (tmdb) view detached/destroyed");
                    // Returning here also skips the placeholder assignment in the else branch, so
                    // the backdrop keeps whatever image it last showed.
                    return;
                }
                if (isFinishing() || isDestroyed()) return;
                Glide.with(heroBackdrop)
                    .load(TmdbImageGate.resolveLoadUrl(backdropUrl))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(1280, 720)
                    .placeholder(R.drawable.placeholderfs)
                    .error(R.drawable.placeholderfs)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if (heroBackdrop != null) {
                                heroBackdrop.setImageDrawable(resource);
                                adjustImageMatrixForTopAlignment(heroBackdrop);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            if (heroBackdrop != null) {
                                heroBackdrop.setImageDrawable(placeholder);
                            }
                        }
                    });
            } else {
                heroBackdrop.setImageResource(R.drawable.placeholderfs);
            }
        }
    }

    // Scales the drawable to cover the view, centered horizontally and aligned to the top.
    private void adjustImageMatrixForTopAlignment(ImageView imageView) {
        if (!isUiOperational()) return;
        if (imageView == null || imageView.getDrawable() == null) return;

        // Posting defers the math until after layout, because getWidth and getHeight return 0
        // before the view is measured. Any zero dimension aborts without changing the matrix.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = imageView.getDrawable();
                if (drawable == null) return;

                int viewWidth = imageView.getWidth();
                int viewHeight = imageView.getHeight();
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();

                if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) return;

                Matrix matrix = new Matrix();
                float scaleX = (float) viewWidth / drawableWidth;
                float scaleY = (float) viewHeight / drawableHeight;
                // Taking the larger scale makes the image cover the whole view, like centerCrop.
                // For example, a 1280x720 drawable in a 1920x1200 view gives scaleX 1.5 and scaleY
                // about 1.67, so the scale is 1.67.
                float scale = Math.max(scaleX, scaleY);

                matrix.setScale(scale, scale);

                float scaledWidth = drawableWidth * scale;
                // Only the horizontal overflow is centered. No vertical translate is applied, so
                // the excess height is cropped from the bottom and the top of the image stays
                // visible. With the numbers above, the scaled width is about 2133 and dx is about
                // -107.
                float dx = (viewWidth - scaledWidth) / 2f;

                matrix.postTranslate(dx, 0);
                imageView.setImageMatrix(matrix);
            }
        });
    }

    private void startBannerCarousel() {
        // Removing any pending post first keeps only one carousel timer queued, however often this
        // is called from onResume or after data reloads.
        bannerHandler.removeCallbacks(bannerRunnable);
        logDynamicLc("cancel bannerRunnable id=" + runnableId(bannerRunnable));
        // With an empty catalog nothing is scheduled, so the carousel stays stopped until a later
        // call finds items.
        if (!allCatalogItems.isEmpty()) {
            bannerHandler.postDelayed(bannerRunnable, 30000);
            logDynamicLc("schedule bannerRunnable id=" + runnableId(bannerRunnable) + " delayMs=30000");
        }
    }

    private boolean isViewReadyForFocus(View target) {
        return target != null
            && target.isAttachedToWindow()
            && target.isShown()
            && target.isFocusable()
            && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        // This returns false instead of throwing when the target is null, detached, hidden,
        // unfocusable or disabled, so callers can fall back to another target.
        if (isFinishing() || isDestroyed()) return false;
        if (!isViewReadyForFocus(target)) return false;
        return target.requestFocus();
    }

    private boolean isFocusBlocker(View target) {
        // The blocker is matched by view id, so any view that shares its id is also treated as the
        // blocker.
        return target != null && focusBlocker != null && target.getId() == focusBlocker.getId();
    }

    /**
     * The initial focus priority is: the recent section if it is visible and has items, then the
     * first catalog item, then the filters or search. It returns true whenever it routes focus in
     * control mode, and false only when not in control mode or when finishing.
     */
    private boolean requestInitialDpadFocus() {
        if (!TouchFocusUtils.isControlMode(this) || isFinishing() || isDestroyed()) {
            logDebug("StreamingDynamic", "FOCUS_SKIPPED source=requestInitialDpadFocus reason=not-control-or-finishing");
            return false;
        }
        TouchFocusUtils.enableForcedControlMode();
        TouchFocusUtils.prepareForControlMode(getWindow() != null ? getWindow().getDecorView() : null);
        if (focusBlocker != null) {
            // The blocker is made unfocusable first so that focus searches started below cannot
            // land back on it.
            focusBlocker.setFocusable(false);
            focusBlocker.setFocusableInTouchMode(false);
            focusBlocker.clearFocus();
        }
        if (isRecentSectionVisible() && recentInnerRecycler != null && recentAdapter != null && recentAdapter.getItemCount() > 0) {
            logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=recent-section");
            // Empty lists are passed on purpose. The decision here relies only on the recent
            // adapter already having items.
            focusInitialContentIfNeeded(Collections.emptyList(), Collections.emptyList());
            return true;
        }
        if (catalogAdapter != null && catalogAdapter.getItemCount() > 0) {
            logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=catalog-first-item");
            focusCatalogFirstItem();
            return true;
        }
        logDebug("StreamingDynamic", "FOCUS_REQUEST source=requestInitialDpadFocus target=filters-or-search");
        focusFiltersFirstItemOrSearch();
        return true;
    }
    private ContentItem convertMovieToContent(MovieEntity movie) {
        return movie.toContentItem();
    }

    private ContentItem convertSeriesToContent(SeriesEntity series) {
        return series.toContentItem();
    }

    private void openDetailsScreen(ContentItem item) {
        if (item == null) return;

        String itemType = item.getType();
        boolean detectedAsMovie = "movie".equalsIgnoreCase(itemType);
        // tipoConteudo can force the series screen even when the item has no type. An explicit
        // "movie" type still wins, and any other or null type opens movie details.
        boolean detectedAsSeries = "series".equalsIgnoreCase(itemType) || "series".equalsIgnoreCase(tipoConteudo);

        Intent intent;
        if (detectedAsMovie || (!detectedAsSeries)) {
            intent = new Intent(this, MovieDetailsActivity.class);
            intent.putExtra("movie_id", item.getId());
            intent.putExtra("movie_title", item.getTitle());
            intent.putExtra("movie_url", item.getUrl());
            // The local poster URL is preferred, and the server poster is used only when the local
            // one is null. Unlike the banner, an empty string is passed through as is.
            intent.putExtra("movie_poster", item.getPosterUrl() != null ? item.getPosterUrl() : item.getServerPosterUrl());
            intent.putExtra("movie_backdrop", item.getBackdropUrl());
            intent.putExtra("movie_description", item.getDescription());
            intent.putExtra("movie_genre", item.getGenre());
            intent.putExtra("movie_duration", item.getDuration());
            intent.putExtra("movie_rating", item.getRating());
            intent.putExtra("movie_release", item.getReleaseDate());
            intent.putExtra("movie_tmdb_id", item.getTmdbId());
            intent.putExtra("movie_directed", item.getDirectedBy());
            intent.putExtra("movie_cast", item.getCast());
            intent.putExtra("streaming_mode", modo);
        } else {
            intent = new Intent(this, SeriesDetailsActivity.class);
            intent.putExtra("series_id", item.getId());
            intent.putExtra("series_title", item.getTitle());
            intent.putExtra("series_poster", item.getPosterUrl() != null ? item.getPosterUrl() : item.getServerPosterUrl());
            intent.putExtra("series_backdrop", item.getBackdropUrl());
            intent.putExtra("series_description", item.getDescription());
            intent.putExtra("series_genre", item.getGenre());
            intent.putExtra("series_rating", item.getRating());
            intent.putExtra("series_release", item.getReleaseDate());
            intent.putExtra("series_tmdb_id", item.getTmdbId());
            intent.putExtra("series_directed", item.getDirectedBy());
            intent.putExtra("series_cast", item.getCast());
            intent.putExtra("streaming_mode", modo);
        }

        startActivity(intent);
    }

    private List<String> buildDefaultFilters() {
        return buildFiltersByAvailability(true, true);
    }

    private String buildFavoriteKey(ContentItem item) {
        return FavoritesManager.buildFavoriteStringKey(item, modo);
    }

    private boolean hasFavoritesForCurrentMode(List<ContentItem> source) {
        if (source == null || source.isEmpty()) return false;
        FavoritesManager manager = FavoritesManager.getInstance(this);
        for (ContentItem item : source) {
            String key = buildFavoriteKey(item);
            // Items whose favorite key is empty are never treated as favorites.
            if (!key.isEmpty() && manager.isFavorite(key)) {
                return true;
            }
        }
        return false;
    }

    private List<ContentItem> filterFavorites(List<ContentItem> source) {
        List<ContentItem> favorites = new ArrayList<>();
        if (source == null) return favorites;

        FavoritesManager manager = FavoritesManager.getInstance(this);
        for (ContentItem item : source) {
            if (item == null) continue;
            // Adult items are left out of the favorites view even when they are marked as
            // favorites.
            if (isAdultContent(item)) continue;

            String key = buildFavoriteKey(item);
            if (!key.isEmpty() && manager.isFavorite(key)) {
                favorites.add(item);
            }
        }

        return favorites;
    }

    private void toggleFavoriteAndRefresh(ContentItem item) {
        if (item == null) return;

        String key = buildFavoriteKey(item);
        if (key.isEmpty()) return;

        FavoritesManager manager = FavoritesManager.getInstance(this);
        manager.toggleFavorite(key);
        boolean isNowFavorite = manager.isFavorite(key);
        // The flag is set even when the toggle removed the last favorite. It only ever moves to
        // true here.
        hasFavoritesForMode = true;

        if (recentAdapter != null) {
            int recentPosition = recentAdapter.findPositionByIdOrTitle(item.getId(), item.getTitle());
            if (recentPosition != -1) {
                recentAdapter.notifyItemChanged(recentPosition);
            }
        }

        if (catalogAdapter != null) {
            // The adapter's favorites cache is updated before notifyItemChanged, so the rebound
            // row reads the new state.
            catalogAdapter.updateFavoritesCache(key, isNowFavorite);
            int catalogPosition = catalogAdapter.findPositionByIdOrTitle(item.getId(), item.getTitle());
            if (catalogPosition != -1) {
                catalogAdapter.notifyItemChanged(catalogPosition);
            }
        }

        // In the favorites filter the lists are rebuilt from the full catalog, so an unfavorited
        // item disappears at once. An empty result shows a toast and clears both sections.
        if ("favoritos".equals(filtroAtual)) {
            List<ContentItem> favorites = filterFavorites(allCatalogItems);
            if (favorites.isEmpty()) {
                Toast.makeText(this, "Nenhum favorito para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                updateRecentSection(new ArrayList<>());
                updateCatalogSection(new ArrayList<>());
            } else {
                updateRecentSection(favorites);
                updateCatalogSection(favorites);
            }
        }

        refreshFilters();
    }

    private List<String> buildFiltersByAvailability(boolean hasMovies, boolean hasSeries) {
        List<String> filters = new ArrayList<>();
        if (hasMovies) filters.add("Filmes");
        if (hasSeries) filters.add("Séries");
        return filters;
    }

    // === UTILITÁRIOS ===
    private int resolveLogo(String m) {
        // m must not be null. Unknown modes fall back to the netflix logo, while
        // resolvePrimaryColor falls back to white instead.
        switch (m.toLowerCase()) {
            case "netflix": return R.drawable.plataformanetflix;
            case "disney": return R.drawable.plataforma_disney;
            case "prime": return R.drawable.plataforma_prime;
            case "apple": return R.drawable.plataforma_apple;
            case "globoplay": return R.drawable.plataforma_globo;
            case "star": return R.drawable.plataforma_start;
            default: return R.drawable.plataformanetflix;
        }
    }

    private int resolvePrimaryColor(String m) {
        switch (m.toLowerCase()) {
            case "netflix": return ContextCompat.getColor(this, R.color.start_imperio);
            case "disney": return Color.parseColor("#0A2473");
            case "prime": return Color.parseColor("#00A8E1");
            case "apple": return Color.parseColor("#FFFFFF");
            case "globoplay": return Color.parseColor("#DC3C30");
            case "star": return Color.parseColor("#F86700");
            default: return Color.WHITE;
        }
    }

    private String capitalize(String text) {
        if (text == null || text.isEmpty()) return "";
        // Only the first character is upper-cased, for example "netflix" becomes "Netflix". The
        // rest of the string is left unchanged.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isUiActive = true;
        logDynamicLc("onStart");
        rearmDynamicIfNeeded("start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The carousel is stopped on pause and restarted in onResume, so no banner swaps happen
        // while another screen covers this one.
        bannerHandler.removeCallbacks(bannerRunnable);
        logDynamicLc("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isUiActive = true;
        logDynamicLc("onResume state=" + dynamicFlowState + " inProgress=" + dynamicLoadInProgress);
        if (TouchFocusUtils.isControlMode(this)) {
            View currentFocus = getCurrentFocus();
            // In control mode, focus is re-seeded if it sits on the blocker or on a view that can
            // no longer take it. The request is posted so that it runs after the resumed layout
            // pass.
            if (isFocusBlocker(currentFocus) || !isViewReadyForFocus(currentFocus)) {
                getWindow().getDecorView().post(this::requestInitialDpadFocus);
            }
        }
        // When data is already present, only the carousel restarts and any pending resume reload
        // is marked done. An empty dataset goes through rearmDynamicIfNeeded instead.
        if (!isDynamicDatasetEmpty()) {
            dynamicResumeReloadInFlight = false;
            startBannerCarousel();
            return;
        }
        rearmDynamicIfNeeded("resume");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && isDpadNavigationKey(event.getKeyCode())) {
            // Any D-pad or Enter press switches the screen into control mode, so a remote works
            // even when the app started in touch mode.
            if (!TouchFocusUtils.isControlMode(this)) {
                TouchFocusUtils.enableForcedControlMode();
            }
            if (TouchFocusUtils.isControlMode(this)) {
                View currentFocus = getCurrentFocus();
                if (isFocusBlocker(currentFocus) || !isViewReadyForFocus(currentFocus)) {
                    // This consumes the key when focus is lost or stuck on the blocker. The first
                    // press only places focus and does not move or click anything.
                    return requestInitialDpadFocus();
                }
            }
        }

        boolean handled = super.dispatchKeyEvent(event);
        if (!handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            logDebug("StreamingDynamic", "KEY_UNHANDLED key=" + KeyEvent.keyCodeToString(event.getKeyCode()) + " focus=" + TouchFocusUtils.describeView(getCurrentFocus()));
        }
        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isUiActive = false;
        logDynamicLc("onStop");
        cancelUiAsync("onStop");
        try {
            if (!isDestroyed()) {
                // Glide is cleared only while the activity is not destroyed, because Glide.with on
                // a destroyed activity throws. Any other exception is swallowed so that the rest
                // of onStop still runs.
                if (heroBackdrop != null) Glide.with(this).clear(heroBackdrop);
                if (ivLogo != null) Glide.with(this).clear(ivLogo);
            }
        } catch (Exception ignored) {
        }
        invalidateInFlightUiWork("onStop");
    }

    private int getCatalogSpanCount() {
        int xmlSpan = getResources().getInteger(R.integer.streaming_dynamic_catalog_span_count);
        // A positive value in the resource overrides the computed value. Otherwise phone-sized
        // screens (smallest width 320 to 499 dp) get 5 columns and all others get 6.
        if (xmlSpan > 0) return xmlSpan;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // The sizes are converted from pixels to dp with truncation. For example, 1080 px at
        // density 2.75 gives 392 dp, which counts as mobile.
        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        int smallestWidthDp = Math.min(widthDp, heightDp);

        if (smallestWidthDp >= 320 && smallestWidthDp < 500) {
            return 5;
        }
        return 6;
    }

    private boolean isMobileDevice() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        int smallestWidthDp = Math.min(widthDp, heightDp);
        return smallestWidthDp >= 320 && smallestWidthDp < 500;
    }

    @Override
    protected void onDestroy() {
        isUiActive = false;
        logDynamicLc("onDestroy");
        cancelUiAsync("onDestroy");
        // In-flight work is invalidated before super.onDestroy. The executor is shut down with
        // shutdownNow, which interrupts running tasks, so their results must not touch the views.
        invalidateInFlightUiWork("onDestroy");
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }

    private boolean isDpadNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    private void hydrateSelectedContentIfPartial(List<String> selectedFilters,
                                                 List<ContentItem> filteredMovies,
                                                 List<ContentItem> filteredSeries,
                                                 long requestToken) {
    }

    private void logDebug(String tag, String message) {
    }

    private void logInfo(String tag, String message) {
    }

    private static class CacheEntry {
        List<ContentItem> items;
        long timestamp;
        CacheEntry(List<ContentItem> items, long ts) {
            this.items = items;
            this.timestamp = ts;
        }
    }

    private static class DynamicTimingState {
        long t0;
        long t1;
        long t2;

        DynamicTimingState(long t0) {
            this.t0 = t0;
        }
    }

    private interface DomainItemsCallback {
        void onResult(List<ContentItem> items);
    }
}
