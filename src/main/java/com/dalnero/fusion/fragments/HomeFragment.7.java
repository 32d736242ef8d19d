package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.HomeHeroLogoUtils;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends Fragment implements FocusableFragment {

    private static final boolean DEBUG_LOGS = Log.isLoggable("HomeFragment", Log.DEBUG);
    private ContentAdapter adapterFilmes;
    private ExecutorService backgroundExecutor;
    private ContentItem currentDestaque;
    private boolean heroFullscreenBackdrop;
    private LinearLayout homeFrontContent;
    private View homeGlobalScrim;
    private @Nullable Runnable homeRecoveryRunnable;
    private ImageView ivBackdrop;
    private ImageView ivBackdropFullscreen;
    private ImageView ivTitleLogo;
    private ContentItem pendingDestaqueItem;
    private Runnable pendingDestaqueRunnable;
    private RecyclerView recyclerViewFilmes;
    private TextView tvCast;
    private TextView tvDirected;
    private TextView tvDuration;
    private TextView tvPlot;
    private TextView tvTitle;
    private String currentTmdbSearchId = null;
    private boolean hasInitialDestaque = false;
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;
    private boolean heroBannerReady = false;
    private boolean heroBackdropInitialized = false;
    private int destaqueIndex = 0;
    private List<ContentItem> destaquesList = new ArrayList<>();
    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());
    private long lastHomeSyncEnqueueAtMs = 0L;
    private int homeRecoveryAttempts = 0;
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();

    private static final class HomeRoomData {
        final List<ContentItem> movies;
        final List<ContentItem> series;

        HomeRoomData(List<ContentItem> movies, List<ContentItem> series) {
            this.movies = movies;
            this.series = series;
        }
    }

    /**
     * Schedules a retry loop on the main-thread handler that reads the home lists from Room every
     * 2.5 s and stops after 24 ticks (about 60 s), once the fragment is detached, or once the
     * background read finds data. Any earlier loop is removed first and the counter reset, so only
     * one loop runs at a time.
     */
    private void startHomeRecoveryPolling(@NonNull Context appCtx) {
        if (!isAdded()) return;
        if (appCtx == null) return;

        if (homeRecoveryRunnable != null) {
            destaqueHandler.removeCallbacks(homeRecoveryRunnable);
        }
        homeRecoveryAttempts = 0;
        homeRecoveryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    homeRecoveryRunnable = null;
                    return;
                }
                // The executor is recreated if it was never built or was shut down, so a tick
                // after teardown still has somewhere to run.
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);
                }
                backgroundExecutor.execute(() -> {
                    if (!isAdded()) return;
                    HomeRoomData loaded = tryLoadHomeFromRoom(appCtx);
                    // Data counts as found when either list is non-empty; one filled domain is
                    // enough to leave the loading state.
                    if (loaded != null
                            && ((loaded.movies != null && !loaded.movies.isEmpty())
                            || (loaded.series != null && !loaded.series.isEmpty()))) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                applyHomeMinimum(loaded.movies, loaded.series);
                                showLoadingOverlay(false);
                            });
                        }
                        // Clearing the field marks the loop as finished once data is in.
                        homeRecoveryRunnable = null;
                        return;
                    }
                    // Nothing in Room yet, so ask for a sync. The 4 s debounce in
                    // enqueueHomeMinimumSync keeps the 2.5 s ticks from enqueueing work every
                    // time.
                    enqueueHomeMinimumSync();
                });

                // Poll every 2.5s, up to 24 attempts
                homeRecoveryAttempts++;
                // The 24th tick does not reschedule, which bounds the loop at about 24 × 2500 ms =
                // 60 s.
                if (homeRecoveryAttempts >= 24) {
                    homeRecoveryRunnable = null;
                    return;
                }
                destaqueHandler.postDelayed(this, 2500);
            }
        };
        destaqueHandler.postDelayed(homeRecoveryRunnable, 2500);
    }

    /**
     * Reads Room off the main thread and applies the result on the UI thread. When both lists are
     * empty or null nothing is applied, so what is on screen stays as it is.
     */
    private void refreshHomeFromRoomAsync() {
        if (!isAdded() || getContext() == null) return;
        ExecutorService ex = backgroundExecutor == null || backgroundExecutor.isShutdown()
                ? (backgroundExecutor = Executors.newFixedThreadPool(3))
                : backgroundExecutor;
        Context appCtx = requireContext().getApplicationContext();
        ex.execute(() -> {
            HomeRoomData loaded = tryLoadHomeFromRoom(appCtx);
            if (loaded == null || (loaded.movies == null || loaded.movies.isEmpty()) && (loaded.series == null || loaded.series.isEmpty())) {
                return;
            }
            // The fragment may have been detached while the read ran, so this is checked again
            // after the background work.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                applyHomeMinimum(loaded.movies, loaded.series);
            });
        });
    }

    private void enqueueHomeDomainSync() {
        enqueueHomeMinimumSync();
    }

    /**
     * Enqueues MOVIES and SERIES sync with KEEP, so work already queued for the same domain is not
     * replaced. Nothing is enqueued without an account key.
     */
    private void enqueueHomeMinimumSync() {
        if (!isAdded() || getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }

        // elapsedRealtime is monotonic, so the 4000 ms debounce is not thrown off by wall-clock
        // changes. Calls within 4 s of the last enqueue are logged and dropped; for example, calls
        // at 1000 ms and 3500 ms enqueue only once.
        long now = SystemClock.elapsedRealtime();
        if (now - lastHomeSyncEnqueueAtMs < 4000L) {
            MigrationFlags.log("SYNC_ENQUEUE_SKIP screen=Home reason=debounce");
            return;
        }
        lastHomeSyncEnqueueAtMs = now;

        CatalogSyncManager.enqueueDomainSync(
                appCtx,
                accountKey,
                true,
                "MOVIES",
                ExistingWorkPolicy.KEEP,
                true,
                true
        );
        CatalogSyncManager.enqueueDomainSync(
                appCtx,
                accountKey,
                true,
                "SERIES",
                ExistingWorkPolicy.KEEP,
                true,
                true
        );
        MigrationFlags.log("SYNC_ENQUEUE_MIN screen=Home domain=MOVIES|SERIES policy=KEEP");
    }

    /**
     * Asks for a foreground MOVIES sync on the background executor, so the request never runs on
     * the main thread. It needs an account key.
     */
    private void maybeStartSequentialFullLoadAfterHomeStable() {
        if (!isAdded() || getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }
        ExecutorService ex = backgroundExecutor == null || backgroundExecutor.isShutdown()
                ? (backgroundExecutor = Executors.newFixedThreadPool(3))
                : backgroundExecutor;
        ex.execute(() -> CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "MOVIES",
                false,
                "Home_stable"
        ));
    }

    /**
     * The resource flag picks one backdrop layer. The unused layer has its Glide request cleared,
     * its drawable dropped and its view set to GONE, so a late image load cannot show behind the
     * active layer.
     */
    private void applyHeroBackdropLayoutMode() {
        if (getResources() == null) return;
        heroFullscreenBackdrop = getResources().getBoolean(R.bool.home_hero_fullscreen_backdrop);
        if (!heroFullscreenBackdrop) {
            // Inline backdrop mode: hide and clear the fullscreen layers
            applyTopInsetToFullscreenHeroLayer(ivBackdropFullscreen, 0);
            applyTopInsetToFullscreenHeroLayer(homeGlobalScrim, 0);
            if (ivBackdropFullscreen != null) {
                try {
                    Glide.with(ivBackdropFullscreen).clear(ivBackdropFullscreen);
                } catch (Exception ignored) {
                }
                ivBackdropFullscreen.setVisibility(View.GONE);
                ivBackdropFullscreen.setImageDrawable(null);
            }
            if (homeGlobalScrim != null) {
                homeGlobalScrim.setVisibility(View.GONE);
            }
            if (ivBackdrop != null) {
                ivBackdrop.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Fullscreen backdrop mode: hide and clear the inline backdrop
        if (ivBackdropFullscreen != null) {
            ivBackdropFullscreen.setVisibility(View.VISIBLE);
        }
        if (homeGlobalScrim != null) {
            homeGlobalScrim.setVisibility(View.VISIBLE);
        }
        if (ivBackdrop != null) {
            try {
                Glide.with(ivBackdrop).clear(ivBackdrop);
            } catch (Exception ignored) {
            }
            ivBackdrop.setVisibility(View.GONE);
            ivBackdrop.setImageDrawable(null);
        }
    }

    /**
     * Pads the front content below the floating menu. The height is read inside menu.post because
     * it is 0 before layout. If the menu has no height, the dimen clearance is used, or 0 if that
     * lookup throws.
     */
    private void syncHomeFrontInsetBelowMenu() {
        if (!isAdded() || getView() == null || homeFrontContent == null) return;
        Activity activity = getActivity();
        View menu = activity != null ? activity.findViewById(R.id.ly_home) : null;
        Runnable applyInset = () -> {
            int topInset;
            if (menu != null && menu.getHeight() > 0) {
                topInset = menu.getHeight();
            } else {
                topInset = 0;
                try {
                    topInset = getResources().getDimensionPixelSize(R.dimen.main_floating_nav_clearance);
                } catch (Exception ignored) {
                }
            }
            homeFrontContent.setPadding(homeFrontContent.getPaddingLeft(), topInset,
                    homeFrontContent.getPaddingRight(), homeFrontContent.getPaddingBottom());
            // Only the fullscreen layers follow the inset; the inline backdrop sits inside the
            // padded content.
            if (heroFullscreenBackdrop) {
                applyTopInsetToFullscreenHeroLayer(ivBackdropFullscreen, topInset);
                applyTopInsetToFullscreenHeroLayer(homeGlobalScrim, topInset);
            }
        };
        // Wait for the menu to be laid out so its height is known
        if (menu != null) {
            menu.post(applyInset);
        } else {
            applyInset.run();
        }
    }

    /**
     * Only layers inside a FrameLayout are moved. The params are written back only when the margin
     * differs, which avoids asking for layout again with the same value.
     */
    private void applyTopInsetToFullscreenHeroLayer(View layer, int topInset) {
        if (layer == null) return;
        ViewGroup.LayoutParams lp = layer.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lp;
        if (params.topMargin != topInset) {
            params.topMargin = topInset;
            layer.setLayoutParams(params);
        }
    }

    /**
     * The root is shown, but the content is INVISIBLE rather than GONE, so it keeps its size while
     * the overlay covers loading.
     */
    private void showUIWithPlaceholders() {
        View root = getView();
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }
        if (homeFrontContent != null) {
            homeFrontContent.setVisibility(View.INVISIBLE);
        }
        ImageView target = heroBackdropLoadTarget();
        if (target != null) {
            target.setVisibility(View.GONE);
        }
        showLoadingOverlay(true);
    }

    /**
     * Preloaded featured lists win for each list on its own; a list falls back to selecting from
     * organizedContent only when its preloaded list is null or empty. prepareHomeLists runs only
     * when neither preloaded list had items.
     */
    private void processOrganizedContentImmediate(XtreamDataManager.OrganizedContent organizedContent) {
        List<ContentItem> preloadedMovies = FeaturedContentPreloader.getFeaturedMovies(getContext());
        List<ContentItem> preloadedSeries = FeaturedContentPreloader.getFeaturedSeries(getContext());

        List<ContentItem> filmes = (preloadedMovies != null && !preloadedMovies.isEmpty())
                ? preloadedMovies
                : selectHomeItems(organizedContent.getMovies(), true);
        List<ContentItem> series = (preloadedSeries != null && !preloadedSeries.isEmpty())
                ? preloadedSeries
                : selectHomeItems(organizedContent.getSeries(), false);

        showDataImmediately(filmes, series);

        if ((preloadedMovies == null || preloadedMovies.isEmpty())
                && (preloadedSeries == null || preloadedSeries.isEmpty())) {
            prepareHomeLists(filmes, series);
        }
    }

    /**
     * All view and state updates happen on the UI thread. The extended movie list has adult items
     * removed, is deduplicated and is capped at 80 entries.
     */
    private void showDataImmediately(List<ContentItem> filmes, List<ContentItem> series) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            homeMoviesExtended = dedupAndLimit(removeAdultItems(filmes), 80);
            resetHomeHeroCatalog(filmes, series);

            applyTopMoviesStable(filmes, now);
            // The ready flags are set only for non-empty lists; an empty result leaves them as
            // they were.
            if (filmes != null && !filmes.isEmpty()) {
                homeMoviesReady = true;
            }
            applyTopSeriesStable(series, now);
            if (series != null && !series.isEmpty()) {
                homeSeriesReady = true;
            }
            applyContinueWatchingStable();

            // The hero UI is told whether this is the first highlight, which is true until
            // updateDestaqueImmediate has run once.
            applyHomeHeroUiAfterCatalogUpdate(!hasInitialDestaque);

            maybeStartHeroLogoEnrich(filmes, series);

            if (!hasInitialDestaque) {
                ContentItem primeiroDestaque = firstDestaqueForBanner();
                if (primeiroDestaque != null) {
                    updateDestaqueImmediate(primeiroDestaque);
                    heroBannerReady = true;
                    // Auto-rotate starts only with more than one highlight and while the user is
                    // not moving through the carousel.
                    if (destaquesList.size() > 1 && !isUserNavigatingCarousel()) {
                        startBannerAutoRotate();
                    }
                    // In control mode the first movie card gets focus. This is posted so the
                    // RecyclerView has laid out its children first.
                    if (TouchFocusUtils.isControlMode(getContext()) && recyclerViewFilmes != null && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                        recyclerViewFilmes.post(() -> {
                            if (recyclerViewFilmes.getChildCount() > 0) {
                                View firstItem = recyclerViewFilmes.getChildAt(0);
                                if (firstItem != null) {
                                    firstItem.requestFocus();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Applies a highlight at once, with no debounce. currentTmdbSearchId is set before any async
     * work so later callbacks can tell if they are stale; an empty id is stored as null.
     */
    private void updateDestaqueImmediate(ContentItem item) {
        if (item == null) return;
        if (!isAdded() || getView() == null) return;

        String itemId = item.getId();
        String lastId = currentTmdbSearchId;
        if (itemId == null || itemId.isEmpty()) {
            currentTmdbSearchId = null;
        } else {
            currentTmdbSearchId = itemId;
        }

        if (DEBUG_LOGS) {
            Log.d("HomeFragment", "🔄 updateDestaqueImmediate: " + item.getTitle() +
                " (ID: " + itemId + ", anterior: " + lastId + ")");
        }

        fetchTMDBDetailsForBannerInBackground(item);

        currentDestaque = item;
        hasInitialDestaque = true;
        heroBannerReady = true;
        // A valid logo replaces the text title. Otherwise the logo is cleared and the title text
        // is shown only when it is non-empty.
        if (ivTitleLogo != null && hasValidHeroLogo(item)) {
            ivTitleLogo.setVisibility(View.VISIBLE);
            loadImageIntoView(ivTitleLogo, item.getLogo(), false, true);
            if (tvTitle != null) {
                tvTitle.setVisibility(View.GONE);
            }
        } else if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
            ivTitleLogo.setImageDrawable(null);
            if (tvTitle != null) {
                tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
                tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
            }
        } else if (tvTitle != null) {
            tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
            tvTitle.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.GONE : View.VISIBLE);
        }
            showHeroButtons(item);
            updateHeroDots(destaquesList.size(), destaqueIndex);

                    ImageView heroBackdrop = heroBackdropLoadTarget();
                    if (heroBackdrop != null) {
                        String backdropUrl = resolveHeroBannerBackdropUrl(item);

                        if (!TextUtils.isEmpty(backdropUrl)) {
                            // The backdrop is loaded in a post, and by then another highlight may
                            // be current. The load goes ahead only if both currentDestaque and
                            // currentTmdbSearchId still match this item's id. An item with a null
                            // id never loads a backdrop.
                            final String expectedId = item.getId();
                            // Load only if this item is still the current highlight
                            heroBackdrop.post(() -> {
                                ImageView targetNow = heroBackdropLoadTarget();
                                if (targetNow == null) {
                                    return;
                                }
                                if (currentDestaque == null
                                        || currentDestaque.getId() == null
                                        || expectedId == null
                                        || !currentDestaque.getId().equals(expectedId)) {
                                    return;
                                }
                                if (currentTmdbSearchId == null || !currentTmdbSearchId.equals(expectedId)) {
                                    return;
                                }
                                loadHeroBackdrop(targetNow, backdropUrl, expectedId);
                            });
                        } else if (!heroBackdropInitialized) {
                            heroBackdrop.setImageResource(R.drawable.placeholderfs);
                        }
                    }

                    if (tvDirected != null) {
                        String directedBy = item.getDirectedBy();
                        tvDirected.setText(!TextUtils.isEmpty(directedBy) ? "Direção: " + directedBy : "");
                        tvDirected.setVisibility(TextUtils.isEmpty(directedBy) ? View.GONE : View.VISIBLE);
                    }
                    if (tvDuration != null) {
                        int duration = item.getDuration();
                        tvDuration.setText(duration > 0 ? formatDuration(duration) : "");
                        tvDuration.setVisibility(duration > 0 ? View.VISIBLE : View.GONE);
                    }
                    updateHeroGenreUi(item.getGenre());
                    if (tvCast != null) {
                        String cast = item.getCast();
                        tvCast.setText(!TextUtils.isEmpty(cast) ? "Elenco: " + cast : "");
                        tvCast.setVisibility(TextUtils.isEmpty(cast) ? View.GONE : View.VISIBLE);
                    }
                    if (tvPlot != null) {
                        String description = item.getDescription();
                        if (!TextUtils.isEmpty(description)) {
                            tvPlot.setText(description);
                            tvPlot.setVisibility(View.VISIBLE);
                        } else {
                            tvPlot.setText("");
                            tvPlot.setVisibility(View.GONE);
                        }
                        // Selected state is set even when the plot is empty; TextView marquee
                        // scrolling depends on it.
                        tvPlot.setSelected(true);
                    }

            ImageView heroTarget = heroBackdropLoadTarget();
            if (heroTarget != null) {
                heroTarget.setAlpha(1f);
            }
    }

    /**
     * A literal "null" string is treated as absent. The TMDB URL falls back to the TMDB-only
     * backdrop check when the banner check fails. Server backdrop and poster count only when they
     * are http(s) URLs. TmdbImageGate makes the final choice.
     */
    private String resolveHeroBannerBackdropUrl(@Nullable ContentItem item) {
        if (item == null) return null;
        String tmdbPrimary = item.getBackdropUrl();
        if (TextUtils.isEmpty(tmdbPrimary) || "null".equalsIgnoreCase(tmdbPrimary)) {
            tmdbPrimary = null;
        }
        if (tmdbPrimary == null || !HomeHeroLogoUtils.hasHeroBannerBackdrop(item)) {
            tmdbPrimary = HomeHeroLogoUtils.hasTmdbBackdrop(item) ? item.getBackdropUrl() : null;
        }
        String xtreamBackdrop = isValidHttpImage(item.getServerPosterUrl()) ? item.getServerPosterUrl() : null;
        String xtreamPoster = isValidHttpImage(item.getPosterUrl()) ? item.getPosterUrl() : null;
        return TmdbImageGate.pickLoadUrl(tmdbPrimary, xtreamBackdrop, xtreamPoster, tmdbPrimary);
    }

    /**
     * startsWith("http") accepts both http and https.
     */
    private boolean isValidHttpImage(String url) {
        return !TextUtils.isEmpty(url)
                && !"null".equalsIgnoreCase(url)
                && url.startsWith("http");
    }

    /**
     * Focus-driven highlight changes are skipped if the item cannot appear in the hero, if the
     * fragment is not visible and resumed, or if the item is already shown.
     */
    private void updateDestaque(ContentItem item) {
        if (item == null) {
            Log.w("HomeFragment", "updateDestaque: item é null");
            return;
        }
        if (!HomeStylizedTitleGate.canShowInHomeHero(item)) {
            return;
        }

        if (!isVisible() || !isResumed()) {
            return;
        }

        String itemId = item.getId();
        if (currentDestaque != null && currentDestaque.getId() != null && itemId != null && itemId.equals(currentDestaque.getId())) {
            return;
        }

        // Debounce rapid changes; only the last pending item is shown
        pendingDestaqueItem = item;
        if (pendingDestaqueRunnable == null) {
            pendingDestaqueRunnable = () -> {
                if (!isVisible() || !isResumed()) {
                    return;
                }
                ContentItem pending = pendingDestaqueItem;
                pendingDestaqueItem = null;
                if (pending == null) {
                    return;
                }
                updateDestaqueImmediate(pending);
            };
        }
        destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        destaqueHandler.postDelayed(pendingDestaqueRunnable, 250);
    }

    /**
     * Shows the first highlight without waiting for focus. It stays quiet if that item is already
     * shown, or if the current highlight already has both a logo and a backdrop, so a complete
     * hero is not replaced.
     */
    private void ensureInitialBannerWithoutFocus() {
        if (!isAdded() || getView() == null) return;
        ContentItem first = firstDestaqueForBanner();
        if (first == null) return;
        if (currentDestaque != null
                && hasInitialDestaque
                && currentDestaque.getId() != null
                && currentDestaque.getId().equals(first.getId())) {
            return;
        }
        if (currentDestaque != null
                && hasInitialDestaque
                && hasValidHeroLogo(currentDestaque)
                && resolveHeroBannerBackdropUrl(currentDestaque) != null) {
            return;
        }
        // The index is synced before the update so the hero dots and rotation start from this
        // item.
        syncDestaqueIndexForItem(first);
        updateDestaqueImmediate(first);
        heroBannerReady = true;
        if (!isUserNavigatingCarousel()) {
            startBannerAutoRotate();
        }
    }
}
