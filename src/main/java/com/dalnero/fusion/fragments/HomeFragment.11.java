package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.TMDBService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class HomeFragment extends Fragment implements FocusableFragment {
    
    private RecyclerView recyclerViewFilmes;
    private RecyclerView recyclerViewContinue;
    private RecyclerView recyclerViewRecent;

    private ImageView btnNavLancamentos;
    private ImageView btnNavSeries;
    private ImageView btnNavDestaques;

    private GCOptimizer gcOptimizer;
    
    // TMDB
    private TMDBService tmdbService;
    private ContentAdapter adapterRecent;
    private List<ContentItem> filmesTmdb;
    private List<ContentItem> seriesTmdb;
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;

    // Hero: backdrop + botões
    private ImageView ivBackdrop;
    private ImageView ivBackdropFullscreen;
    private boolean heroFullscreenBackdrop;
    private boolean heroBannerReady = false;
    private View heroButtonsContainer;
    private LinearLayout heroDotsContainer;
    private LinearLayout btnAssistirAgora;
    private LinearLayout btnMinhaLista;
    private TextView tvGenre;
    private ImageView ivMinhaListaIcon;

    // Estado dos botões
    private boolean isInFavorites = false;
    private ContentItem currentDestaque;
    
    // Índice do destaque atual
    private int destaqueIndex = 0;
    private List<ContentItem> destaquesList = new ArrayList<>();
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();
    
    private interface ItemsLoadedCallback { void onItemsReady(List<ContentItem> items); }

    private interface HomeRowSupplier { RecyclerView getRow(); }

    private List<ContentItem> filterFallbackByHeroInfo(List<ContentItem> source, int max) {
        return dedupAndLimit(source, max);
    }

    private static final class HomeRoomData {
        final List<ContentItem> movies;
        final List<ContentItem> series;

        HomeRoomData(List<ContentItem> movies, List<ContentItem> series) {
            this.movies = movies;
            this.series = series;
        }
    }

    private static final class HomeRowPartition {
        final List<ContentItem> launch = new ArrayList<>();
        final List<ContentItem> seriesPopular = new ArrayList<>();
        final List<ContentItem> highlights = new ArrayList<>();
    }

    /**
     * Runs on the UI thread and returns early once the fragment is detached, so getActivity() is
     * non-null inside. Preloaded featured lists take priority; only when one is null or empty does
     * it fall back to the TMDB lists, filtered by selectHomeItems.
     */
    private void updateListsAndHighlight() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            showLoadingOverlay(false);

            List<ContentItem> destaqueFilmes = FeaturedContentPreloader.getFeaturedMovies(getContext());
            List<ContentItem> destaqueSeries = FeaturedContentPreloader.getFeaturedSeries(getContext());
            if (destaqueFilmes == null || destaqueFilmes.isEmpty()) {
                destaqueFilmes = selectHomeItems(filmesTmdb, true);
            }
            if (destaqueSeries == null || destaqueSeries.isEmpty()) {
                destaqueSeries = selectHomeItems(seriesTmdb, false);
            }

            long now = SystemClock.elapsedRealtime();

            // The extended movie list draws on the TMDB movies when any exist, otherwise on the
            // featured movies, with adult items removed and at most 80 kept.
            if (filmesTmdb != null && !filmesTmdb.isEmpty()) {
                homeMoviesExtended = dedupAndLimit(removeAdultItems(filmesTmdb), 80);
            } else {
                homeMoviesExtended = dedupAndLimit(removeAdultItems(destaqueFilmes), 80);
            }

            applyTopMoviesStable(destaqueFilmes, now);
            applyTopSeriesStable(destaqueSeries, now);

            resetHomeHeroCatalog(destaqueFilmes, destaqueSeries);
            applyContinueWatchingStable();

            showLoadingOverlay(false);

            // After the catalog is rebuilt the hero list may be shorter than before, so an index
            // left past its end is reset to 0. An empty list leaves the index unchanged.
            if (!destaquesList.isEmpty() && destaqueIndex >= destaquesList.size()) {
                destaqueIndex = 0;
            }
            // The argument is true only when no featured item has been chosen yet.
            applyHomeHeroUiAfterCatalogUpdate(currentDestaque == null);
            maybeStartHeroLogoEnrich(
                    homeMoviesExtended != null ? homeMoviesExtended : destaqueFilmes,
                    destaqueSeries);
        });
    }

    /**
     * Each list counts as ready at once when its source is null or empty and then gets an empty
     * list. The final dispatch call covers the case where both sources are empty, since no
     * callback would fire then. When both lists load, the last callback to finish is the one that
     * dispatches; the first returns early because the other flag is still false.
     */
    private void prepareHomeLists(List<ContentItem> filmesFonte, List<ContentItem> seriesFonte) {
        homeMoviesReady = filmesFonte == null || filmesFonte.isEmpty();
        homeSeriesReady = seriesFonte == null || seriesFonte.isEmpty();

        if (homeMoviesReady) {
            filmesTmdb = gcOptimizer.createOptimizedList(0);
        } else {
            prepareSingleHomeList(filmesFonte, true, loadedFilmes -> {
                filmesTmdb = loadedFilmes;
                homeMoviesReady = true;
                dispatchHomeListsIfReady();
            });
        }

        if (homeSeriesReady) {
            seriesTmdb = gcOptimizer.createOptimizedList(0);
        } else {
            prepareSingleHomeList(seriesFonte, false, loadedSeries -> {
                seriesTmdb = loadedSeries;
                homeSeriesReady = true;
                dispatchHomeListsIfReady();
            });
        }

        dispatchHomeListsIfReady();
    }

    /**
     * Waits until both movies and series are ready, then caps each list at 6 items. An empty
     * result is only logged and does not stop the update, so the hero can show series alone or
     * movies alone.
     */
    private void dispatchHomeListsIfReady() {
        if (!homeMoviesReady || !homeSeriesReady) {
            return;
        }

        filmesTmdb = dedupAndLimit(filmesTmdb, 6);
        seriesTmdb = dedupAndLimit(seriesTmdb, 6);

        // Se não há filmes mas há séries (ou vice-versa), exibir mesmo assim
        if ((filmesTmdb == null || filmesTmdb.isEmpty()) && (seriesTmdb == null || seriesTmdb.isEmpty())) {
            Log.w("HomeFragment", "Nenhum item com informações completas - exibindo lista original");
        }
        // Exibir mesmo sem filmes válidos (séries podem ter)

        updateListsAndHighlight();
    }

    /**
     * The callback is always called exactly once, with up to 6 items. Without a TMDB service, or
     * when TMDB returns nothing, the source list is used after dedup and the same cap of 6.
     */
    private void prepareSingleHomeList(List<ContentItem> fonte, boolean isMovie, ItemsLoadedCallback callback) {
        if (fonte == null || fonte.isEmpty()) {
            callback.onItemsReady(gcOptimizer.createOptimizedList(0));
            return;
        }

        if (tmdbService == null) {
            callback.onItemsReady(filterFallbackByHeroInfo(fonte, 6));
            return;
        }

        ensureTmdbMetadata(fonte, isMovie, 6, loaded -> {
            List<ContentItem> resultado;
            if (loaded != null && !loaded.isEmpty()) {
                resultado = dedupAndLimit(loaded, 6);
            } else {
                // Nenhum item retornado pelo TMDB — usar a lista de origem como fallback
                resultado = filterFallbackByHeroInfo(fonte, 6);
            }
            callback.onItemsReady(resultado);
        });
    }

    private boolean shouldShowHeroGenre() {
        return getResources().getBoolean(R.bool.home_hero_show_genre);
    }

    /**
     * The genre label is hidden when the resource flag turns it off, or when the genre is null or
     * empty.
     */
    private void updateHeroGenreUi(String genre) {
        if (tvGenre == null) {
            return;
        }
        if (!shouldShowHeroGenre()) {
            tvGenre.setVisibility(View.GONE);
            return;
        }
        String text = genre != null ? genre : "";
        tvGenre.setText(TextUtils.isEmpty(text) ? "" : text);
        tvGenre.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Treats a device as mobile when its smallest screen side is at least 320 and below 500 dp.
     * For example, 1080x2340 px at density 3.0 gives 360x780 dp, so the smallest side is 360 and
     * the result is true. Without a context it returns false.
     */
    private boolean isMobileDevice() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int widthDp = (int) (metrics.widthPixels / density);
        int heightDp = (int) (metrics.heightPixels / density);
        
        int smallestWidth = Math.min(widthDp, heightDp);
        // Considera dispositivo móvel quando a menor dimensão fica entre 320 e 500 dp.
        return smallestWidth >= 320 && smallestWidth < 500;
    }

    /**
     * The Lançamentos arrow always leads to the movies catalog and the Séries arrow always leads
     * to series. The Destaques arrow leads to the channels screen rather than a catalog.
     */
    private void setupNavigationArrows() {
        bindHomeSectionNavArrow(btnNavLancamentos, () -> false, "lancamentos");
        bindHomeSectionNavArrow(btnNavSeries, () -> true, "series_populares");
        if (btnNavDestaques != null) {
            btnNavDestaques.setClickable(true);
            btnNavDestaques.setOnClickListener(v -> navigateHomeSectionToChannels());
            btnNavDestaques.setOnKeyListener(this::handleHomeSectionArrowDpadKey);
            btnNavDestaques.setOnFocusChangeListener((v, hasFocus) ->
                    btnNavDestaques.setBackgroundResource(hasFocus
                            ? R.drawable.bg_nav_arrow_focused
                            : R.drawable.bg_nav_arrow));
        }
    }

    private void navigateHomeSectionToChannels() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Log.d("HomeFragment", "HOME_SECTION_NAV section=canais_favoritos target=Canais");
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).navigateToFragment(1);
        }
    }

    /**
     * The supplier is read at click time, not when the listener is bound, so the target can depend
     * on state at that moment.
     */
    private void bindHomeSectionNavArrow(ImageView arrow, BooleanSupplier resolveTargetsSeries, String sectionLabel) {
        if (arrow == null) {
            return;
        }
        arrow.setClickable(true);
        arrow.setOnClickListener(v -> navigateHomeSectionToCatalog(resolveTargetsSeries.getAsBoolean(), sectionLabel));
        arrow.setOnKeyListener(this::handleHomeSectionArrowDpadKey);
        arrow.setOnFocusChangeListener((v, hasFocus) ->
                arrow.setBackgroundResource(hasFocus
                        ? R.drawable.bg_nav_arrow_focused
                        : R.drawable.bg_nav_arrow));
    }

    private boolean resolveDestaquesRowTargetsSeries() {
        return resolveHomeRowTargetsSeries(adapterRecent);
    }

    /**
     * The row targets series only when series strictly outnumber movies, so a tie goes to movies.
     * A null or empty adapter also gives false.
     */
    private boolean resolveHomeRowTargetsSeries(ContentAdapter adapter) {
        if (adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int seriesCount = 0;
        int moviesCount = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (isSeriesType(adapter.getItemAt(i))) {
                seriesCount++;
            } else {
                moviesCount++;
            }
        }
        return seriesCount > moviesCount;
    }

    /**
     * The fragment indices passed to MainActivity are 3 for series and 2 for movies; the channels
     * screen uses 1.
     */
    private void navigateHomeSectionToCatalog(boolean targetsSeries, String sectionLabel) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Log.d("HomeFragment", "HOME_SECTION_NAV section=" + sectionLabel + " target=" + (targetsSeries ? "Series" : "Filmes"));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).navigateToFragment(targetsSeries ? 3 : 2);
        }
    }

    private void setupHeroButtons() {
        Log.d("HomeFragment", "setupHeroButtons chamado");
        
        if (btnAssistirAgora != null) {
            Log.d("HomeFragment", "Configurando btnAssistirAgora");
            btnAssistirAgora.setDefaultFocusHighlightEnabled(false);
            btnAssistirAgora.setOnClickListener(v -> {
                Log.d("HomeFragment", "ASSISTIR clicado, currentDestaque=" + (currentDestaque != null ? currentDestaque.getTitle() : "null"));
                if (currentDestaque != null) {
                    openContentDetails(currentDestaque);
                }
            });
            btnAssistirAgora.setOnFocusChangeListener((v, hasFocus) -> {
                Log.d("HomeFragment", "ASSISTIR foco mudou: " + hasFocus);
                animateHeroButtonFocus(v, hasFocus);
            });
            btnAssistirAgora.setOnKeyListener(this::handleHeroButtonDpadKey);
            btnAssistirAgora.setEnabled(true);
            btnAssistirAgora.setClickable(true);
        } else {
            Log.e("HomeFragment", "btnAssistirAgora é NULL!");
        }
        
        if (btnMinhaLista != null) {
            Log.d("HomeFragment", "Configurando btnMinhaLista");
            btnMinhaLista.setDefaultFocusHighlightEnabled(false);
            btnMinhaLista.setOnClickListener(v -> {
                Log.d("HomeFragment", "MINHA LISTA clicado, currentDestaque=" + (currentDestaque != null ? currentDestaque.getTitle() : "null"));
                if (currentDestaque != null) {
                    toggleFavorite(currentDestaque);
                }
            });
            btnMinhaLista.setOnFocusChangeListener((v, hasFocus) -> {
                Log.d("HomeFragment", "MINHA LISTA foco mudou: " + hasFocus);
                animateHeroButtonFocus(v, hasFocus);
            });
            btnMinhaLista.setOnKeyListener(this::handleHeroButtonDpadKey);
            btnMinhaLista.setEnabled(true);
            btnMinhaLista.setClickable(true);
        } else {
            Log.e("HomeFragment", "btnMinhaLista é NULL!");
        }
    }

    /**
     * The Assistir button scales from its left edge and other buttons scale from their centre. A
     * 3% scale-up keeps the focused button from overlapping its neighbour in the row.
     */
    private void animateHeroButtonFocus(View view, boolean hasFocus) {
        if (view == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        view.setElevation(hasFocus ? density * 6f : density * 1f);
        if (view.getId() == R.id.btn_assistir_agora) {
            view.setPivotX(0f);
            view.setPivotY(view.getHeight() / 2f);
        } else {
            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);
        }
        float targetScale = hasFocus ? 1.03f : 1f;
        view.animate().scaleX(targetScale).scaleY(targetScale).setDuration(140L).start();
    }
    
    /**
     * Reacts only to ACTION_DOWN, so a single key press is not handled twice. Keys other than down
     * return false and keep the default focus search.
     */
    private boolean handleHeroButtonDpadKey(View view, int keyCode, KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // DPAD DOWN sai do hero e vai para o carrossel
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return focusHomeCarouselFromHero();
        }
        return false;
    }
    
    /**
     * Up goes to the hero's Assistir button only when the banner is ready and the button is
     * visible; otherwise focus goes to the menu. Down first tries the view's explicit
     * next-focus-down id and then falls back to the carousel.
     */
    private boolean handleHomeSectionArrowDpadKey(View view, int keyCode, KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            view.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Se o hero está visível, foca no botão do hero
            if (btnAssistirAgora != null && heroBannerReady && btnAssistirAgora.getVisibility() == View.VISIBLE) {
                if (btnAssistirAgora.requestFocus()) {
                    return true;
                }
            }
            return requestMenuFocusForCarousel();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int nextFocusId = view.getNextFocusDownId();
            if (nextFocusId != View.NO_ID && getActivity() != null) {
                View nextView = getActivity().findViewById(nextFocusId);
                if (nextView != null && nextView.requestFocus()) {
                    return true;
                }
            }
            return focusHomeCarouselFromHero();
        }
        return false;
    }
    
    /**
     * A null type opens the series screen, as does any type equal to "series" ignoring case; every
     * other type opens the movie screen.
     */
    private void openContentDetails(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        Intent intent;
        if ("series".equalsIgnoreCase(content.getType()) || content.getType() == null) {
            intent = new Intent(getContext(), SeriesDetailsActivity.class);
        } else {
            intent = new Intent(getContext(), MovieDetailsActivity.class);
        }
        intent.putExtra("content_item", content);
        startActivity(intent);
    }
    
    /**
     * Favorites are keyed by the item id. The local flag and icon are updated here so the button
     * reflects the change without reading the state again.
     */
    private void toggleFavorite(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getContext());
        String itemId = content.getId();
        
        if (favoritesManager.isFavorite(itemId)) {
            // Remover dos favoritos
            favoritesManager.removeFavorite(itemId);
            isInFavorites = false;
            showToast("Removido da Minha Lista");
        } else {
            // Adicionar aos favoritos
            favoritesManager.addFavorite(content);
            isInFavorites = true;
            showToast("Adicionado à Minha Lista");
        }
        
        updateMinhaListaIcon();
    }
    
    private void updateMinhaListaIcon() {
        if (ivMinhaListaIcon == null) return;
        
        if (isInFavorites) {
            ivMinhaListaIcon.setImageResource(R.drawable.ic_check);
        } else {
            ivMinhaListaIcon.setImageResource(R.drawable.ic_plus);
        }
    }
    
    private void checkFavoriteStatus(ContentItem content) {
        if (content == null || !isAdded()) return;
        
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getContext());
        isInFavorites = favoritesManager.isFavorite(content.getId());
        updateMinhaListaIcon();
    }
    
    private void showHeroButtons(ContentItem content) {
        if (heroButtonsContainer != null && content != null) {
            heroButtonsContainer.setVisibility(View.VISIBLE);
            checkFavoriteStatus(content);
        }
    }

    /**
     * Rebuilds every dot on each call. The active dot is 28 dp wide and only margin (5 dp) tall,
     * while inactive dots are 7x7 dp and centred vertically. Zero or one item hides the indicator.
     * An out-of-range selected index is clamped: with total 4 and index 9 the last dot, index 3,
     * is active.
     */
    private void updateHeroDots(int total, int selectedIndex) {
        if (heroDotsContainer == null || !isAdded()) {
            return;
        }
        heroDotsContainer.removeAllViews();
        if (total <= 1) {
            heroDotsContainer.setVisibility(View.GONE);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        int dotSize = (int) (7 * density);
        int dotActiveWidth = (int) (28 * density);
        int margin = (int) (5 * density);
        int activeIndex = Math.max(0, Math.min(selectedIndex, total - 1));

        for (int i = 0; i < total; i++) {
            View dot = new View(requireContext());
            boolean active = i == activeIndex;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    active ? dotActiveWidth : dotSize,
                    active ? margin : dotSize);
            params.setMargins(margin, 0, margin, 0);
            if (!active) {
                    params.gravity = android.view.Gravity.CENTER_VERTICAL;
            }
            dot.setLayoutParams(params);
            dot.setBackgroundResource(active ? R.drawable.hero_dot_active : R.drawable.hero_dot_inactive);
            heroDotsContainer.addView(dot);
        }
        heroDotsContainer.setVisibility(View.VISIBLE);
    }
    
    private void showToast(String message) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void applyContinueWatchingStable() {
    }
    
    @Deprecated
    private void checkAndShowHomeContent() {
    }

    /**
     * Uses the fullscreen backdrop only when that mode is on and its view exists; otherwise it
     * uses the normal backdrop.
     */
    private ImageView heroBackdropLoadTarget() {
        if (heroFullscreenBackdrop && ivBackdropFullscreen != null) {
            return ivBackdropFullscreen;
        }
        return ivBackdrop;
    }

    @Deprecated
    private void hideAllContent() {
    }

    @Deprecated
    private void showAllContent() {
    }
    
    
    /**
     * Maps each home row to its arrow by identity; an unknown recycler gives null.
     */
    private ImageView resolveArrowForHomeRecycler(RecyclerView recycler) {
        if (recycler == recyclerViewFilmes) return btnNavLancamentos;
        if (recycler == recyclerViewContinue) return btnNavSeries;
        if (recycler == recyclerViewRecent) return btnNavDestaques;
        return null;
    }

}
