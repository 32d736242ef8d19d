package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.HomeContentPolicy;
import com.dalnero.fusion.utils.HomeHeroLogoUtils;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFragment extends Fragment implements FocusableFragment {

    private ContentAdapter adapterContinue;
    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;
    private LinearLayout btnAssistirAgora;
    private LinearLayout btnMinhaLista;
    private RecyclerView recyclerViewContinue;
    private RecyclerView recyclerViewFilmes;
    private RecyclerView recyclerViewRecent;
    private View sectionContinue;
    private View sectionRecent;
    private boolean heroBannerReady = false;
    private int destaqueIndex = 0;
    private List<ContentItem> destaquesList = new ArrayList<>();
    private List<ContentItem> homeHeroCatalog = new ArrayList<>();
    private List<ContentItem> lastAppliedTopMovies = new ArrayList<>();
    private List<ContentItem> lastAppliedTopSeries = new ArrayList<>();
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();

    private interface HomeRowSupplier {
        RecyclerView getRow();
    }

    private static final class HomeRowPartition {
        final List<ContentItem> launch = new ArrayList<>();
        final List<ContentItem> seriesPopular = new ArrayList<>();
        final List<ContentItem> highlights = new ArrayList<>();
    }

    private void bindHorizontalHomeRow(RecyclerView rv,
                                       RecyclerView.Adapter<?> adapter,
                                       HomeRowSupplier previousRow,
                                       HomeRowSupplier nextRow) {
        // As linhas vizinhas não são usadas aqui.
        if (rv == null) return;
        LinearLayoutManager lm =
                new LinearLayoutManager(
                        getContext(), LinearLayoutManager.HORIZONTAL, false);
        lm.setItemPrefetchEnabled(true);
        lm.setInitialPrefetchItemCount(4);
        rv.setLayoutManager(lm);
        rv.setItemViewCacheSize(8);
        rv.setHasFixedSize(false);
        if (adapter != null) {
            rv.setAdapter(adapter);
        }
        rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rv.setFocusable(true);
        boolean controlMode = getContext() != null
                && TouchFocusUtils.isControlMode(getContext());
        // Rows take focus in touch mode only in control mode, so plain touch input does not leave
        // a row focused.
        rv.setFocusableInTouchMode(controlMode);
    }

    private boolean handleCarouselVerticalKey(RecyclerView source, int keyCode) {
        if (!isAdded() || getActivity() == null) {
            return false;
        }

        // Canais: D-pad para cima/baixo entre linhas do grid (2 colunas).
        if (source == recyclerViewRecent && moveFocusInsideChannelsGrid(source, keyCode)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            ImageView arrow = resolveArrowForHomeRecycler(source);
            if (arrow != null
                    && arrow.getVisibility() == View.VISIBLE
                    && arrow.requestFocus()) {
                return true;
            }
            // The hero button takes focus only once the banner is ready and the button is visible
            // and focusable; otherwise UP falls back to the top menu.
            if (btnAssistirAgora != null
                    && heroBannerReady
                    && btnAssistirAgora.getVisibility() == View.VISIBLE
                    && btnAssistirAgora.isFocusable()
                    && btnAssistirAgora.requestFocus()) {
                return true;
            }
            return requestMenuFocusForCarousel();
        }

        return false;
    }

    /**
     * Primeiro para cima/baixo nos canais: move uma linha do grid de duas colunas.
     * @return true se a tecla foi consumida (linha alinhada ou foco movido).
     */
    private boolean moveFocusInsideChannelsGrid(RecyclerView source, int keyCode) {
        if (!(source.getLayoutManager() instanceof GridLayoutManager)
                || adapterRecent == null) {
            return false;
        }

        int focusedPos = resolveFocusedAdapterPosition(source);
        if (focusedPos == RecyclerView.NO_POSITION) {
            return false;
        }

        final int columns = 2;
        int itemCount = adapterRecent.getItemCount();
        int targetPos = focusedPos;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Items 0 and 1 form the top grid row; returning false lets UP fall through to the
            // arrow, hero or menu handling in the caller.
            if (focusedPos < columns) {
                return false;
            }
            targetPos = focusedPos - columns;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            targetPos = focusedPos + columns;
            // DOWN from the last grid row is consumed without moving, so focus does not leave the
            // channels grid downward.
            if (targetPos >= itemCount) {
                return true;
            }
        } else {
            return false;
        }

        return requestFocusOnChannelsGridPosition(source, targetPos);
    }

    private boolean handleCarouselHorizontalKey(RecyclerView source, int keyCode) {
        if (!isAdded()) {
            return false;
        }

        // Canais.
        if (source == recyclerViewRecent && moveFocusInsideChannelsGridHorizontal(source, keyCode)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Direita: canais → filmes → séries.
            if (source == recyclerViewRecent
                    && recyclerViewFilmes != null
                    && adapterFilmes != null
                    && adapterFilmes.getItemCount() > 0) {
                // Rows are laid out side by side, so RIGHT goes channels, movies, series, and
                // movies is skipped when its adapter is empty.
                return transferFocusBetweenRows(recyclerViewRecent, recyclerViewFilmes, "lancamentos");
            }
            if (source == recyclerViewFilmes
                    && resolveContinueRowForFocus() != null) {
                return transferFocusBetweenRows(recyclerViewFilmes, recyclerViewContinue, "series");
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Esquerda: séries → filmes → canais.
            if (source == recyclerViewContinue
                    && recyclerViewFilmes != null
                    && adapterFilmes != null
                    && adapterFilmes.getItemCount() > 0) {
                return transferFocusBetweenRows(recyclerViewContinue, recyclerViewFilmes, "lancamentos");
            }
            if (source == recyclerViewFilmes
                    && resolveRecentRowForFocus() != null) {
                return transferFocusBetweenRows(recyclerViewFilmes, recyclerViewRecent, "destaques");
            }
        }

        return false;
    }

    /** Coluna esquerda do grid de canais (posições pares). */
    private boolean isChannelsGridLeftEdge(RecyclerView source) {
        int pos = resolveFocusedAdapterPosition(source);
        return pos >= 0 && pos % 2 == 0;
    }

    private int resolveFocusedAdapterPosition(RecyclerView source) {
        View focused = source.findFocus();
        if (focused == null) {
            return RecyclerView.NO_POSITION;
        }
        View itemView = findRecyclerItemView(source, focused);
        if (itemView == null) {
            return RecyclerView.NO_POSITION;
        }
        return source.getChildAdapterPosition(itemView);
    }

    @Nullable
    private static View findRecyclerItemView(RecyclerView row, View view) {
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // Walks up from the focused view until its parent is the row, so the direct child of
            // the RecyclerView is found even when a nested view holds focus.
            if (parent == row) {
                return current;
            }
            // Reaching a non-View parent means the focused view is not inside this row.
            if (!(parent instanceof View)) {
                return null;
            }
            current = (View) parent;
        }
        return null;
    }

    /** Esquerda/direita no grid: move dentro da mesma linha. */
    private boolean moveFocusInsideChannelsGridHorizontal(RecyclerView source, int keyCode) {
        if (!(source.getLayoutManager() instanceof GridLayoutManager)
                || adapterRecent == null) {
            return false;
        }

        final int columns = 2;
        int focusedPos = resolveFocusedAdapterPosition(source);
        if (focusedPos == RecyclerView.NO_POSITION) {
            return false;
        }

        int itemCount = adapterRecent.getItemCount();
        int targetPos = focusedPos;

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With 2 columns, odd positions are the right column; RIGHT there returns false so the
            // caller can move focus to the next row.
            if (focusedPos % columns >= columns - 1) {
                return false;
            }
            targetPos = focusedPos + 1;
            // In a last row with a single item there is no right neighbour, so the key is passed
            // on instead of consumed.
            if (targetPos >= itemCount) {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // LEFT from the left column is not consumed, letting the caller move focus to the
            // previous row.
            if (focusedPos % columns <= 0) {
                return false;
            }
            targetPos = focusedPos - 1;
        } else {
            return false;
        }

        return requestFocusOnChannelsGridPosition(source, targetPos);
    }

    private boolean requestFocusOnChannelsGridPosition(RecyclerView source, int targetPos) {
        if (adapterRecent == null
                || targetPos < 0
                || targetPos >= adapterRecent.getItemCount()) {
            return false;
        }
        RecyclerView.ViewHolder targetVh =
                source.findViewHolderForAdapterPosition(targetPos);
        if (targetVh != null && targetVh.itemView != null) {
            View targetContainer = targetVh.itemView.findViewById(R.id.layout_card_container);
            // Focus goes to the card container when the item has one, otherwise to the item view
            // itself.
            View focusTarget = targetContainer != null ? targetContainer : targetVh.itemView;
            return focusTarget.requestFocus();
        }
        // When the target holder is not laid out yet, scroll first and request focus on the next
        // frame; true is returned before knowing whether that later focus succeeds.
        source.scrollToPosition(targetPos);
        source.post(() -> {
            RecyclerView.ViewHolder vh = source.findViewHolderForAdapterPosition(targetPos);
            if (vh != null && vh.itemView != null) {
                View container = vh.itemView.findViewById(R.id.layout_card_container);
                View target = container != null ? container : vh.itemView;
                target.requestFocus();
            }
        });
        return true;
    }

    /**
     * A partir do hero, priorize canais, depois filmes, e por fim series.
     */
    private boolean focusHomeCarouselFromHero() {
        // From the hero, focus goes to the first non-empty visible row in the order channels,
        // movies, series.
        RecyclerView recentRow = resolveRecentRowForFocus();
        if (recentRow != null) {
            return focusFirstItem(recentRow, "hero-down-canais");
        }
        if (recyclerViewFilmes != null
                && adapterFilmes != null
                && adapterFilmes.getItemCount() > 0) {
            return focusFirstItem(recyclerViewFilmes, "hero-down-lancamentos");
        }
        RecyclerView continueRow = resolveContinueRowForFocus();
        if (continueRow != null) {
            return focusFirstItem(continueRow, "hero-down-series");
        }
        return false;
    }

    /**
     * Foca a aba selecionada do menu superior.
     */
    private boolean requestMenuFocusForCarousel() {
        // Outside control mode nothing is focused and false is returned, so the key is not
        // consumed.
        if (getActivity() == null
                || getContext() == null
                || !TouchFocusUtils.isControlMode(getContext())) {
            // O menu superior só recebe foco em modo controle.
            return false;
        }

        int menuId = resolveSelectedTopMenuId();

        View selectedMenuItem = getActivity().findViewById(menuId);

        if (selectedMenuItem != null && selectedMenuItem.requestFocus()) {
            return true;
        }

        return false;
    }

    /** Delega ao foco do menu superior. */
    private boolean requestFocusHeroOrMenu() {
        return requestMenuFocusForCarousel();
    }

    /**
     * Atualiza a cadeia de foco da home após a troca da aba do menu superior.
     */
    public void onTopMenuSelectionChanged() {
        wireHeroButtonAndMenuFocus();
    }

    /**
     * Liga o foco para baixo do menu superior ao hero ou às prateleiras da home.
     */
    private void wireHeroButtonAndMenuFocus() {
        // Skips the whole rewiring when the fragment is detached, hidden or not visible.
        if (getActivity() == null || !isAdded() || !isVisible() || isHidden()) {
            // Não tocar em views de fragments escondidos.
            return;
        }

        refreshHomeFocusChain();

        FragmentActivity activity = getActivity();

        int[] menuIds = {
                R.id.inicio,
                R.id.ly_live,
                R.id.ly_movie,
                R.id.ly_series,
                R.id.ly_kids,
                R.id.ly_account,
                R.id.ly_setting,
                R.id.ly_update
        };

        // Every top menu item gets the same down target, so DOWN from any tab lands on the hero
        // button or the first visible row.
        int targetId = resolveHeroMenuDownFocusTarget();

        for (int menuId : menuIds) {
            View item = activity.findViewById(menuId);
            if (item != null) {
                item.setNextFocusDownId(targetId);
            }
        }

        // Hero button down targets are set only when the hero button is the menu's down target.
        if (btnAssistirAgora != null && targetId == R.id.btn_assistir_agora) {
            btnAssistirAgora.setNextFocusDownId(resolveHeroButtonsDownTarget());
            if (btnMinhaLista != null && btnMinhaLista.getVisibility() == View.VISIBLE) {
                btnMinhaLista.setNextFocusDownId(resolveHeroButtonsDownTarget());
            }
        }
    }

    private int resolveHeroMenuDownFocusTarget() {
        if (btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()) {
            return R.id.btn_assistir_agora;
        }
        return resolveHeroButtonsDownTarget();
    }

    /**
     * Abaixo dos botões: grid de canais ou a faixa da home.
     */
    private int resolveHeroButtonsDownTarget() {
        View recent = getActivity() != null
                ? getActivity().findViewById(R.id.recycler_recent_added)
                : null;
        // A row counts only when attached to a window and visible; otherwise the next candidate is
        // tried, and View.NO_ID leaves DOWN to default focus search.
        if (recent != null
                && recent.isAttachedToWindow()
                && recent.getVisibility() == View.VISIBLE) {
            return R.id.recycler_recent_added;
        }
        View strip = getActivity() != null
                ? getActivity().findViewById(R.id.recycler_home_strip)
                : null;
        if (strip != null
                && strip.isAttachedToWindow()
                && strip.getVisibility() == View.VISIBLE) {
            return R.id.recycler_home_strip;
        }
        return View.NO_ID;
    }

    private int resolveSelectedTopMenuId() {
        Activity activity = getActivity();
        if (activity == null) {
            return R.id.inicio;
        }

        int[] menuIds = {
                R.id.inicio,
                R.id.ly_live,
                R.id.ly_movie,
                R.id.ly_series,
                R.id.ly_kids,
                R.id.ly_account,
                R.id.ly_setting,
                R.id.ly_update
        };

        for (int menuId : menuIds) {
            View view = activity.findViewById(menuId);
            if (view != null && view.isSelected()) {
                return menuId;
            }
        }

        // With no selected tab, or no activity, the home tab id is used.
        return R.id.inicio;
    }

    private RecyclerView resolveContinueRowForFocus() {
        if (sectionContinue != null
                && sectionContinue.getVisibility() == View.VISIBLE
                && recyclerViewContinue != null
                && adapterContinue != null
                && adapterContinue.getItemCount() > 0) {
            return recyclerViewContinue;
        }
        return null;
    }

    private RecyclerView resolveRecentRowForFocus() {
        if (sectionRecent != null
                && sectionRecent.getVisibility() == View.VISIBLE
                && recyclerViewRecent != null
                && adapterRecent != null
                && adapterRecent.getItemCount() > 0) {
            return recyclerViewRecent;
        }
        return null;
    }

    private boolean isSeriesType(ContentItem item) {
        if (item == null) return false;
        String type = item.getType();
        if (type == null) return false;
        String normalizedType = type.toLowerCase();
        // Matching "serie" already covers "series"; any type containing it, in any case, counts as
        // a series, everything else as a movie.
        return normalizedType.contains("series") || normalizedType.contains("serie");
    }

    /**
     * Verifica se o item tem um backdrop http válido.
     */
    private boolean hasValidBackdrop(ContentItem item) {
        if (item == null) return false;
        String backdrop = item.getBackdropUrl();
        // Rejects the literal text "null" or "NULL" as well as empty values, and requires an http
        // prefix, which https also satisfies.
        return !TextUtils.isEmpty(backdrop)
                && !backdrop.equals("null")
                && !backdrop.equals("NULL")
                && backdrop.startsWith("http");
    }

    /**
     * Verifica se o item tem uma imagem exibível no hero banner.
     */
    private boolean hasValidBannerImage(ContentItem item) {
        return HomeHeroLogoUtils.hasHeroDisplayImage(item);
    }

    private boolean hasValidHeroLogo(ContentItem item) {
        return HomeHeroLogoUtils.hasValidHeroLogo(item);
    }

    private List<ContentItem> buildBannerItems(List<ContentItem> dashboardMovies,
                                               List<ContentItem> dashboardSeries) {
        return HomeHeroLogoUtils.buildBannerItemsWithStylizedTitle(dashboardMovies, dashboardSeries);
    }

    private List<ContentItem> buildHomeHeroCatalogPool(List<ContentItem> dashboardMovies,
                                                       List<ContentItem> dashboardSeries) {
        List<ContentItem> pool = new ArrayList<>();
        Context ctx = getContext();
        if (ctx != null) {
            List<ContentItem> featuredMovies = FeaturedContentPreloader.getFeaturedMovies(ctx);
            List<ContentItem> featuredSeries = FeaturedContentPreloader.getFeaturedSeries(ctx);
            if (featuredMovies != null && !featuredMovies.isEmpty()) {
                pool.addAll(featuredMovies);
            }
            if (featuredSeries != null && !featuredSeries.isEmpty()) {
                pool.addAll(featuredSeries);
            }
        }
        if (homeHeroCatalog != null && !homeHeroCatalog.isEmpty()) {
            pool.addAll(homeHeroCatalog);
        }
        if (dashboardMovies != null) {
            pool.addAll(dashboardMovies);
        }
        if (dashboardSeries != null) {
            pool.addAll(dashboardSeries);
        }
        if (homeMoviesExtended != null && !homeMoviesExtended.isEmpty()) {
            pool.addAll(homeMoviesExtended);
        }
        if (lastAppliedTopMovies != null && !lastAppliedTopMovies.isEmpty()) {
            pool.addAll(lastAppliedTopMovies);
        }
        if (lastAppliedTopSeries != null && !lastAppliedTopSeries.isEmpty()) {
            pool.addAll(lastAppliedTopSeries);
        }
        // Sorts descending by recent sort key (b before a), so newer items come first and win the
        // dedupe in buildBalancedHeroCatalog. Sources are added before sorting, so their order
        // only matters for items with equal keys.
        Collections.sort(pool, (a, b) ->
                Long.compare(getRecentSortKey(b), getRecentSortKey(a)));
        return pool;
    }

    /**
     * Reconstrói o catálogo do hero; sem allowShrink, um catálogo menor é descartado.
     */
    private void rebuildHomeHeroCatalog(List<ContentItem> dashboardMovies,
                                        List<ContentItem> dashboardSeries,
                                        boolean allowShrink) {
        List<ContentItem> pool = buildHomeHeroCatalogPool(dashboardMovies, dashboardSeries);
        List<ContentItem> next = buildBalancedHeroCatalog(pool);
        int previousSize = homeHeroCatalog != null ? homeHeroCatalog.size() : 0;
        // Without allowShrink, a rebuild that would yield fewer items than the current catalog is
        // ignored entirely, including the banner rotation sync below, so a partial refresh cannot
        // shrink the hero.
        if (!allowShrink && next.size() < previousSize) {
            return;
        }
        homeHeroCatalog = new ArrayList<>(next);
        // The banner rotation is refreshed only after the catalog is replaced, because its fill
        // step reads homeHeroCatalog.
        syncBannerRotationListFromPartition();
        HomeStylizedTitleGate.logCatalogStats("rebuildHomeHeroCatalog", pool, homeHeroCatalog);
        int movies = countStylizedHeroByType(false);
        int series = countStylizedHeroByType(true);
        Log.d("HomeFragment", "HOME_HERO_CATALOG size=" + homeHeroCatalog.size()
                + " movies=" + movies
                + " series=" + series
                + " allowShrink=" + allowShrink);
    }

    /**
     * Sequencia alternada filme/serie para o hero nao cair em um unico tipo.
     */
    private List<ContentItem> buildBalancedHeroCatalog(List<ContentItem> pool) {
        final int maxPerLane = 24;
        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (pool != null) {
            for (ContentItem item : pool) {
                if (HomeStylizedTitleGate.canShowInHomeHero(item)
                        && !HomeContentPolicy.isTooOldForHome(item)) {
                    String key = stableKey(item);
                    // Items with no stable key are dropped, and only the first item per key is
                    // kept; since the pool is sorted newest first, the kept copy is the most
                    // recent one.
                    if (key == null || !seen.add(key)) {
                        continue;
                    }
                    if (isSeriesType(item)) {
                        // Each lane is capped at 24, so the catalog never exceeds 48 items; extra
                        // items of a full lane are skipped, not carried to the other lane.
                        if (series.size() < maxPerLane) {
                            series.add(item);
                        }
                    } else if (movies.size() < maxPerLane) {
                        movies.add(item);
                    }
                }
            }
        }
        List<ContentItem> out = new ArrayList<>(movies.size() + series.size());
        int i = 0;
        int j = 0;
        // Interleaves the two lanes one movie then one series; once a lane runs out the other's
        // remainder is appended in order. Example: 3 movies and 1 series give M1, S1, M2, M3.
        while (i < movies.size() || j < series.size()) {
            if (i < movies.size()) {
                out.add(movies.get(i++));
            }
            if (j < series.size()) {
                out.add(series.get(j++));
            }
        }
        return out;
    }

    private int countStylizedHeroByType(boolean wantSeries) {
        int count = 0;
        if (homeHeroCatalog == null || homeHeroCatalog.isEmpty()) {
            return 0;
        }
        for (ContentItem item : homeHeroCatalog) {
            if (item != null
                    && HomeStylizedTitleGate.canShowInHomeHero(item)
                    && isSeriesType(item) == wantSeries) {
                count++;
            }
        }
        return count;
    }

    private boolean heroRowsNeedMoreEnrich() {
        // True while the catalog has fewer than 2 stylized movies or fewer than 2 stylized series.
        return countStylizedHeroByType(false) < 2 || countStylizedHeroByType(true) < 2;
    }

    private void syncBannerRotationListFromPartition() {
        HomeRowPartition rows = resolveHomeRowPartition();
        List<ContentItem> dest = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        appendBannerRotationItems(dest, rows.launch, seen);
        appendBannerRotationItems(dest, rows.seriesPopular, seen);

        // Bootstrap items are tried only when no row item passed the banner rotation filter, so
        // the banner is not left empty when stricter items exist nowhere.
        if (dest.isEmpty()) {
            appendBannerBootstrapItems(dest, rows.launch, seen);
            appendBannerBootstrapItems(dest, rows.seriesPopular, seen);
        }

        // Tops the rotation up from the hero catalog until it holds 4 items; the shared seen set
        // keeps row items from being repeated.
        if (dest.size() < 4 && homeHeroCatalog != null) {
            for (ContentItem item : homeHeroCatalog) {
                if (dest.size() >= 4) {
                    break;
                }
                if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                    String key = stableKey(item);
                    if (key != null && seen.add(key)) {
                        dest.add(item);
                    }
                }
            }
        }

        destaquesList.clear();
        destaquesList.addAll(dest);
        // The list was replaced in place, so a rotation index past the new end is reset to 0 to
        // avoid an out-of-range read; an empty list also resets it to 0.
        if (destaqueIndex >= destaquesList.size()) {
            destaqueIndex = 0;
        }
        Log.d("HomeFragment", "HOME_BANNER_ROTATION items=" + destaquesList.size()
                + " catalog=" + (homeHeroCatalog != null ? homeHeroCatalog.size() : 0));
        preloadHeroBackdrops();
    }

    private void appendBannerRotationItems(List<ContentItem> dest,
                                           List<ContentItem> source,
                                           Set<String> seen) {
        if (source == null || dest == null) {
            return;
        }
        for (ContentItem item : source) {
            // Stops at 4 items across all calls sharing this dest, so the first source can fill
            // the whole rotation and the second gets nothing.
            if (dest.size() >= 4) {
                return;
            }
            if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                String key = stableKey(item);
                if (key != null && seen.add(key)) {
                    dest.add(item);
                }
            }
        }
    }

}
