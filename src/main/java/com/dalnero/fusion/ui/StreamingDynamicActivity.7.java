package com.dalnero.fusion.ui;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TMDBService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StreamingDynamicActivity extends AppCompatActivity {
    private EditText etSearchStreaming;
    private View llSearchCompact;
    private RecyclerView rvFilters;
    private RecyclerView recentInnerRecycler;
    private GridLayoutManager layoutCatalog;

    // Adaptadores
    private ConcatAdapter sectionsAdapter;
    private ContentAdapter recentAdapter;
    private ContentWithTitleAdapter catalogAdapter;

    private RecyclerView rvCatalog;

    private ImageView heroBackdrop;
    private TextView tvHeroTitle, tvPlot, tvDuration, tvGenre;
    private TMDBService tmdbService;
    private Runnable tmdbRunnable;

    private String modo = "netflix";

    private int currentPage = 0;
    private int currentSearchPage = 0;
    private volatile boolean isLoadingMore = false;
    private boolean canLoadMore = true;
    private List<ContentItem> displayedCatalogItems = new java.util.ArrayList<>();
    private long lastLoadTime = 0;
    private boolean isSearchMode = false;

    private List<ContentItem> allCatalogItems = new java.util.ArrayList<>();
    private List<ContentItem> itemsFiltrados = new java.util.ArrayList<>();

    private ContentItem currentHeroItem = null;

    private boolean dynamicResumeReloadInFlight = false;
    private final Handler tmdbDebounceHandler;
    private final Map<String, ContentItem> bannerCache;
    private int tmdbBannerGeneration;

    private void focusCatalogFirstItem() {
        if (rvCatalog == null || sectionsAdapter == null || catalogAdapter == null) return;
        if (catalogAdapter.getItemCount() <= 0) return;

        // The catalog starts at an offset inside the ConcatAdapter, after any earlier sections, so
        // its first item is focused by that offset and not by 0.
        int catalogFirstConcatPosition = getCatalogFirstConcatPosition();

        rvCatalog.scrollToPosition(catalogFirstConcatPosition);
        // The view holder only exists after the scroll is laid out, so the lookup is posted. If
        // the holder is still missing, focus is not changed.
        rvCatalog.post(() -> {
            RecyclerView.ViewHolder holder =
                    rvCatalog.findViewHolderForAdapterPosition(catalogFirstConcatPosition);
            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            }
        });
    }

    private int lastFocusedRecentPosition = -1;

    private void focusRecentLastVisible() {

        if (recentInnerRecycler == null) return;

        RecyclerView.LayoutManager lmGeneric = recentInnerRecycler.getLayoutManager();
        if (!(lmGeneric instanceof LinearLayoutManager)) return;

        LinearLayoutManager lm = (LinearLayoutManager) lmGeneric;

        int lastVisible = lm.findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) return;

        // Remembers the last visible recent item, which is the one that receives focus.
        lastFocusedRecentPosition = lastVisible;

        recentInnerRecycler.scrollToPosition(lastVisible);

        recentInnerRecycler.post(() -> {

            RecyclerView.ViewHolder holder =
                    recentInnerRecycler.findViewHolderForAdapterPosition(lastVisible);

            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            }
        });
    }

    private void focusFiltersFirstItemOrSearch() {
        if (isFinishing() || isDestroyed()) return;

        // The filters get focus only when they are visible and not empty; otherwise focus falls
        // back to the compact search box, then the search field.
        if (rvFilters != null && rvFilters.getVisibility() == View.VISIBLE && rvFilters.getAdapter() != null && rvFilters.getAdapter().getItemCount() > 0) {
            rvFilters.scrollToPosition(0);
            rvFilters.post(() -> {
                RecyclerView.ViewHolder holder = rvFilters.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                } else {
                    // If the first filter holder has not been laid out yet, the list itself takes
                    // focus so focus is not lost.
                    rvFilters.requestFocus();
                }
            });
            return;
        }

        if (llSearchCompact != null) {
            llSearchCompact.requestFocus();
        } else if (etSearchStreaming != null) {
            etSearchStreaming.requestFocus();
        }
    }

    private void focusInitialContentIfNeeded(List<ContentItem> recentItems, List<ContentItem> catalogItems) {
        if (isFinishing() || isDestroyed() || rvCatalog == null) return;

        // Posted so that section visibility and adapter contents set in the same pass are applied
        // before the recent row or the catalog is chosen.
        rvCatalog.post(() -> {
            if (isRecentSectionVisible() && recentInnerRecycler != null && recentAdapter != null && recentAdapter.getItemCount() > 0) {
                recentInnerRecycler.requestFocus();
                recentInnerRecycler.scrollToPosition(0);
                recentInnerRecycler.post(() -> {
                    RecyclerView.ViewHolder holder = recentInnerRecycler.findViewHolderForAdapterPosition(0);
                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    }
                });
                return;
            }
            focusCatalogFirstItem();
        });
    }

    private void updateRecentSection(List<ContentItem> recentItems) {
        boolean hasRecent = recentItems != null && !recentItems.isEmpty();
        setRecentSectionVisible(hasRecent);
        if (hasRecent && recentAdapter != null) {
            recentAdapter.updateList(recentItems);
        }
    }

    private void updateCatalogSection(List<ContentItem> catalogItems) {
        boolean hasCatalog = catalogItems != null && !catalogItems.isEmpty();
        setCatalogSectionVisible(hasCatalog);

        // An empty or null catalog clears every buffer and stops paging, so a later scroll cannot
        // load stale pages.
        if (!hasCatalog) {
            allCatalogItems.clear();
            displayedCatalogItems.clear();
            canLoadMore = false;
            isLoadingMore = false;
            if (catalogAdapter != null) {
                catalogAdapter.updateList(new java.util.ArrayList<>());
            }
            setLoadingMore(false);
            return;
        }

        // A new catalog resets the page to 0 and clears the displayed items before loading the
        // first page, so no items are kept from the previous list.
        allCatalogItems.clear();
        allCatalogItems.addAll(catalogItems);
        displayedCatalogItems.clear();
        currentPage = 0;
        canLoadMore = !allCatalogItems.isEmpty();
        isLoadingMore = false;
        setLoadingMore(false);
        loadNextCatalogPage();
    }

    private void loadNextCatalogPage() {
        // In search mode, paging reads itemsFiltrados through currentSearchPage and appends to the
        // same displayedCatalogItems.
        if (isSearchMode) {
            loadNextSearchPage();
            return;
        }

        if (allCatalogItems.isEmpty()) {
            isLoadingMore = false;
            canLoadMore = false;
            return;
        }

        // Pages are 30 items. With 75 items, pages 0, 1 and 2 cover indices 0–29, 30–59 and 60–74,
        // and after the third page canLoadMore becomes false.
        int startIndex = currentPage * 30;

        if (startIndex >= allCatalogItems.size()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> setLoadingMore(false));
            return;
        }

        runOnUiThread(() -> setLoadingMore(true));

        int endIndex = Math.min(startIndex + 30, allCatalogItems.size());
        // The sublist is copied so the page does not stay tied to allCatalogItems, which
        // updateCatalogSection clears and refills.
        List<ContentItem> pageItems = new ArrayList<>(allCatalogItems.subList(startIndex, endIndex));

        displayedCatalogItems.addAll(pageItems);

        runOnUiThread(() -> {
            // The adapter gets a fresh copy so later additions to displayedCatalogItems do not
            // change its list underneath it.
            catalogAdapter.updateList(new ArrayList<>(displayedCatalogItems));
            // The loading indicator stays up 300 ms after the list update, so it does not flicker
            // on fast pages.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setLoadingMore(false);
            }, 300);
        });

        currentPage++;
        isLoadingMore = false;

        if (displayedCatalogItems.size() >= allCatalogItems.size()) {
            canLoadMore = false;
        }
    }

    private void loadNextSearchPage() {
        if (itemsFiltrados.isEmpty()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> {
                setLoadingMore(false);
                if (catalogAdapter != null) {
                    catalogAdapter.updateList(new java.util.ArrayList<>());
                }
            });
            return;
        }

        // Same 30-item paging as the catalog, but over the filtered results with a separate page
        // counter.
        int startIndex = currentSearchPage * 30;

        if (startIndex >= itemsFiltrados.size()) {
            isLoadingMore = false;
            canLoadMore = false;
            runOnUiThread(() -> setLoadingMore(false));
            return;
        }

        runOnUiThread(() -> setLoadingMore(true));

        int endIndex = Math.min(startIndex + 30, itemsFiltrados.size());
        List<ContentItem> pageItems = new ArrayList<>(itemsFiltrados.subList(startIndex, endIndex));

        displayedCatalogItems.addAll(pageItems);

        runOnUiThread(() -> {
            catalogAdapter.updateList(new ArrayList<>(displayedCatalogItems));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setLoadingMore(false);
            }, 300);
        });

        currentSearchPage++;
        isLoadingMore = false;

        if (displayedCatalogItems.size() >= itemsFiltrados.size()) {
            canLoadMore = false;
        }
    }

    private void checkAndLoadMoreCatalog() {
        if (isLoadingMore || !canLoadMore || rvCatalog == null || layoutCatalog == null) {
            return;
        }

        if (sectionsAdapter == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Throttle: at most one page load is triggered per 500 ms, even if scroll events keep
        // arriving.
        if (currentTime - lastLoadTime < 500) {
            return;
        }

        int lastVisibleItem = layoutCatalog.findLastVisibleItemPosition();
        int totalItems = sectionsAdapter.getItemCount();

        if (lastVisibleItem == RecyclerView.NO_POSITION || totalItems <= 0) {
            return;
        }

        int threshold = 10;

        // Loads the next page once the last visible position is within 10 of the end of the
        // combined adapter. That count includes the recent section as well as the catalog.
        if (lastVisibleItem >= totalItems - threshold) {
            lastLoadTime = currentTime;
            // The flag is set before loading; loadNextCatalogPage clears it again before
            // returning, so the guard only lasts for one call.
            isLoadingMore = true;
            loadNextCatalogPage();
        }
    }

    private void hideAllSections() {
        // Clears the reload flag together with the sections, so a hidden screen does not stay
        // marked as reloading.
        dynamicResumeReloadInFlight = false;
        setRecentSectionVisible(false);
        setCatalogSectionVisible(false);
        setInlineLoading(false);
        setLoadingMore(false);

        if (catalogAdapter != null) {
            catalogAdapter.updateList(new java.util.ArrayList<>());
        }
        if (recentAdapter != null) {
            recentAdapter.updateList(new java.util.ArrayList<>());
        }
    }

    /**
     * The key combines mode, type and id, falling back to the title when the id is missing, so the
     * same id under another mode or type gets its own cache entry.
     */
    private String buildBannerCacheKey(ContentItem item) {
        if (item == null) return "";
        String id = item.getId();
        if (id == null || id.isEmpty()) {
            id = item.getTitle() != null ? item.getTitle() : "";
        }
        return modo + "|" + (item.getType() != null ? item.getType() : "") + "|" + id;
    }

    private boolean isBannerRequestStillValid(ContentItem requestedItem, int generation) {
        if (!isUiOperational()) return false;
        if (requestedItem == null || currentHeroItem == null) return false;
        if (generation != tmdbBannerGeneration) return false;
        String heroKey = buildBannerCacheKey(currentHeroItem);
        String reqKey = buildBannerCacheKey(requestedItem);
        // An empty key never matches, so a null item can never validate a pending request.
        return !heroKey.isEmpty() && heroKey.equals(reqKey);
    }

    private void updateHeroBanner(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("updateHeroBanner bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        currentHeroItem = item;

        String key = buildBannerCacheKey(item);
        ContentItem cached = bannerCache.get(key);
        // A cache hit paints the placeholder first and then applies the enriched data at once,
        // with no debounce and no new generation.
        if (cached != null) {
            showBannerPlaceholder(cached);
            applyTmdbDataToBanner(cached);
            return;
        }

        showBannerPlaceholder(item);

        // Each call bumps the generation, so a TMDB reply started for an earlier hero item fails
        // isBannerRequestStillValid and is dropped instead of overwriting the banner.
        final int generation = ++tmdbBannerGeneration;

        // Debounce: only the last hero item that stays selected for 400 ms triggers a network
        // lookup; quicker moves cancel the pending runnable.
        tmdbDebounceHandler.removeCallbacks(tmdbRunnable);
        logDynamicLc("cancel tmdbRunnable id=" + runnableId(tmdbRunnable));

        tmdbRunnable = () -> fetchTMDBDetailsForBanner(item, generation);
        tmdbDebounceHandler.postDelayed(tmdbRunnable, 400);
        logDynamicLc("schedule tmdbRunnable id=" + runnableId(tmdbRunnable) + " delayMs=400");
    }

    private void showBannerPlaceholder(ContentItem item) {
        if (!isUiOperational()) {
            logDynamicLc("showBannerPlaceholder bloqueado pelo gate");
            return;
        }
        if (item == null) return;

        if (tvHeroTitle != null) {
            tvHeroTitle.setText(item.getTitle() != null ? item.getTitle() : "");
        }

        if (tvPlot != null) {
            String desc = item.getDescription();
            // A literal "..." counts as no description, so the loading text is shown in its place.
            if (desc != null && !desc.isEmpty() && !desc.equals("...")) {
                tvPlot.setText(desc);
                tvPlot.setVisibility(View.VISIBLE);
            } else {
                tvPlot.setText("Carregando informações...");
            }
        }

        if (heroBackdrop != null) {
            // Falls back to the server poster when there is no backdrop. The image is decoded as
            // RGB_565 at 1280x720 or less to limit memory.
            String heroImg = (item.getBackdropUrl() != null) ? item.getBackdropUrl() : item.getServerPosterUrl();
            if (heroImg != null && !heroImg.isEmpty()) {
                if (!canStartImageLoad(heroBackdrop)) {
                    logDynamicLc("banner load bloqueado (placeholder) view detached/destroyed");
                    return;
                }
                if (isFinishing() || isDestroyed()) return;
                Glide.with(heroBackdrop)
                        .load(heroImg)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(1280, 720)
                        .placeholder(com.dalnero.fusion.R.drawable.placeholderfs)
                        .into(heroBackdrop);
            } else {
                heroBackdrop.setImageResource(com.dalnero.fusion.R.drawable.placeholderfs);
            }
        }

        if (tvDuration != null) {
            if (item.getDuration() > 0) {
                // Duration is in minutes: 135 is shown as "2h 15m".
                int hours = item.getDuration() / 60;
                int minutes = item.getDuration() % 60;
                String duration = hours + "h " + minutes + "m";
                tvDuration.setText(duration);
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }
        }

        if (tvGenre != null) {
            if (item.getGenre() != null && !item.getGenre().isEmpty()) {
                tvGenre.setText(item.getGenre());
                tvGenre.setVisibility(View.VISIBLE);
            } else {
                tvGenre.setVisibility(View.GONE);
            }
        }
    }

    private void fetchTMDBDetailsForBanner(ContentItem item, final int generation) {
        if (!isUiOperational()) {
            logDynamicLc("fetchTMDBDetailsForBanner bloqueado pelo gate");
            return;
        }

        // Without a service or a title nothing can be looked up, so the item is shown as it is.
        if (tmdbService == null || item == null || item.getTitle() == null) {
            updateBannerUIWithItem(item);
            return;
        }

        if (!isBannerRequestStillValid(item, generation)) return;

        boolean isMovie = "movie".equals(item.getType());

        if (item.getTmdbId() > 0) {
            TMDBService.TMDBCallback callback = new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    runOnUiThread(() -> {
                        if (!isBannerRequestStillValid(item, generation)) return;
                        if (tmdbItem != null) {
                            // Only a non-null reply is cached, under the key of the requested
                            // item, which the validity check has just confirmed is the current
                            // hero.
                            bannerCache.put(buildBannerCacheKey(item), tmdbItem);
                        }
                        applyTmdbDataToBanner(tmdbItem);
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    Log.w("StreamingDynamic", "TMDB por ID falhou: " + errorMessage + " | Tentando por nome...");
                    // Failure by id falls back to a title search under the same generation, so it
                    // is still dropped if the hero item changes meanwhile.
                    searchTMDBByNameForBanner(item, generation);
                }
            };

            if (isMovie) {
                tmdbService.getMovieDetails(item.getTmdbId(), callback);
            } else {
                tmdbService.getTVDetails(item.getTmdbId(), callback);
            }
        } else {
            searchTMDBByNameForBanner(item, generation);
        }
    }

    private void searchTMDBByNameForBanner(ContentItem item, final int generation) {
        if (!isUiOperational()) {
            logDynamicLc("searchTMDBByNameForBanner bloqueado pelo gate");
            return;
        }

        if (tmdbService == null || item == null || item.getTitle() == null) {
            updateBannerUIWithItem(item);
            return;
        }

        if (!isBannerRequestStillValid(item, generation)) return;

        // A title that cleans down to nothing is not searched; the banner just shows the item as
        // it is.
        String cleanName = TMDBService.cleanNameForSearch(item.getTitle());
        if (cleanName.isEmpty()) {
            updateBannerUIWithItem(item);
            return;
        }

        boolean isMovie = "movie".equals(item.getType());

        TMDBService.TMDBCallback callback = new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbItem) {
                // The search result is only checked for staleness inside the follow-up calls it
                // makes, and neither this path nor the details lookup writes to bannerCache.
                runOnUiThread(() -> {
                    // A search hit with a TMDB id gets a second details request; if that fails,
                    // the less complete search result is applied instead.
                    if (tmdbItem.getTmdbId() > 0) {
                        TMDBService.TMDBCallback detailsCallback = new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailedItem) {
                                runOnUiThread(() -> applyTmdbDataToBanner(detailedItem));
                            }

                            @Override
                            public void onError(String errorMessage) {
                                runOnUiThread(() -> applyTmdbDataToBanner(tmdbItem));
                            }
                        };

                        if (isMovie) {
                            tmdbService.getMovieDetails(tmdbItem.getTmdbId(), detailsCallback);
                        } else {
                            tmdbService.getTVDetails(tmdbItem.getTmdbId(), detailsCallback);
                        }
                    } else {
                        applyTmdbDataToBanner(tmdbItem);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Log.w("StreamingDynamic", "TMDB não encontrou: " + cleanName);
                runOnUiThread(() -> updateBannerUIWithItem(item));
            }
        };

        if (isMovie) {
            tmdbService.searchMovie(cleanName, callback);
        } else {
            tmdbService.searchTV(cleanName, callback);
        }
    }

    /**
     * Merges only non-empty or positive fields into currentHeroItem, so missing TMDB data never
     * erases values the item already had.
     */
    private void applyTmdbDataToBanner(ContentItem tmdbItem) {
        if (!isUiOperational()) {
            logDynamicLc("applyTmdbDataToBanner bloqueado pelo gate");
            return;
        }

        if (currentHeroItem == null || tmdbItem == null) return;

        if (tmdbItem.getBackdropUrl() != null && !tmdbItem.getBackdropUrl().isEmpty()) {
            currentHeroItem.setBackdropUrl(tmdbItem.getBackdropUrl());
        }
        if (tmdbItem.getPosterUrl() != null && !tmdbItem.getPosterUrl().isEmpty()) {
            currentHeroItem.setPosterUrl(tmdbItem.getPosterUrl());
        }
        if (tmdbItem.getDescription() != null && !tmdbItem.getDescription().isEmpty()) {
            currentHeroItem.setDescription(tmdbItem.getDescription());
        }
        if (tmdbItem.getGenre() != null && !tmdbItem.getGenre().isEmpty()) {
            currentHeroItem.setGenre(tmdbItem.getGenre());
        }
        if (tmdbItem.getCast() != null && !tmdbItem.getCast().isEmpty()) {
            currentHeroItem.setCast(tmdbItem.getCast());
        }
        if (tmdbItem.getDirectedBy() != null && !tmdbItem.getDirectedBy().isEmpty()) {
            currentHeroItem.setDirectedBy(tmdbItem.getDirectedBy());
        }
        if (tmdbItem.getDuration() > 0) {
            currentHeroItem.setDuration(tmdbItem.getDuration());
        }

        updateBannerUIWithItem(currentHeroItem);
    }

}
