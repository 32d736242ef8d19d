package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilmesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewFilmes;
    private ContentWithTitleAdapter adapterFilmes;
    private RecyclerView recyclerViewCategorias;
    private GridLayoutManager layoutManagerFilmes;

    private void transferFocusToMovieGridPoster() {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return;
        if (adapterFilmes.getItemCount() == 0) {
            CatalogNavDebug.action("MOVIES", "grid", "transferFocusToPoster", "grid_empty");
            return;
        }
        CatalogNavDebug.action("MOVIES", "grid", "transferFocusToPoster",
                "items=" + adapterFilmes.getItemCount());

        int visible = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (visible == RecyclerView.NO_POSITION) {
            visible = 0;
        }
        final int first = Math.max(0, visible);

        if (tryRequestMovieGridPosterAtPosition(first)) {
            return;
        }

        // The target card may not be laid out yet, so the grid scrolls to it first and retries
        // once after the next layout pass.
        recyclerViewFilmes.scrollToPosition(first);
        recyclerViewFilmes.post(() -> {
            // The posted retry can run after the fragment is detached or its views are released,
            // so state is checked again.
            if (!isAdded() || recyclerViewFilmes == null || layoutManagerFilmes == null) return;
            tryRequestMovieGridPosterAtPosition(first);
        });
    }

    private boolean tryRequestMovieGridPosterAtPosition(int position) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null) return false;
        View itemView = layoutManagerFilmes.findViewByPosition(position);
        if (itemView != null && requestMovieGridCardFocus(itemView)) {
            return true;
        }
        RecyclerView.ViewHolder holder = recyclerViewFilmes.findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView != null && requestMovieGridCardFocus(holder.itemView)) {
            return true;
        }
        // When the card cannot be focused directly, falls back to the first visible card; this
        // still returns false, so callers go on to their own scroll-and-retry.
        requestMovieGridFocusPreferCard();
        return false;
    }

    private boolean focusMovieGridPosterFromToolbar(int toolbarColumnIndex) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) {
            return false;
        }
        int count = adapterFilmes.getItemCount();
        if (count <= 0) return false;
        prepareCatalogPostersForDpad();
        // Guards against a span count of zero before the modulo.
        int span = Math.max(1, layoutManagerFilmes.getSpanCount());
        // The toolbar column is wrapped onto the grid's span and clamped to the last item, so with
        // a span of 5 and 3 items, column 7 gives 7 % 5 = 2, and column 9 gives 4, clamped to
        // position 2.
        int targetPos = Math.min(Math.max(0, toolbarColumnIndex % span), count - 1);
        if (tryRequestMovieGridPosterAtPosition(targetPos)) {
            CatalogNavDebug.focus("MOVIES", "toolbar", "DPAD_DOWN_poster",
                    getActivity() != null ? getActivity().getCurrentFocus() : null, isCatalogPosterFocused());
            return isCatalogPosterFocused();
        }
        recyclerViewFilmes.scrollToPosition(targetPos);
        recyclerViewFilmes.post(() -> {
            if (!isAdded() || recyclerViewFilmes == null) return;
            tryRequestMovieGridPosterAtPosition(targetPos);
        });
        // Returns true once a retry has been scheduled, even though focus has not moved yet.
        return true;
    }

    private int resolveToolbarColumnIndexForPosterFocus() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        View focused = activity.getCurrentFocus();
        if (focused == null) return 0;
        // The favourites sidebar button always maps to column 1, whatever its place on screen.
        if (focused.getId() == R.id.btn_sidebar_favoritos) {
            return 1;
        }
        if (recyclerViewCategorias == null) return 0;
        for (int i = 0; i < recyclerViewCategorias.getChildCount(); i++) {
            View child = recyclerViewCategorias.getChildAt(i);
            // A chip counts as focused when focus sits on it or on any view nested inside it, so
            // the chip's adapter position becomes the column.
            if (child != null && (child == focused || isViewInsideCatalogChip(child, focused))) {
                int pos = recyclerViewCategorias.getChildAdapterPosition(child);
                if (pos != RecyclerView.NO_POSITION) {
                    return pos;
                }
            }
        }
        return 0;
    }

    private static boolean isViewInsideCatalogChip(View chip, View focused) {
        if (chip == null || focused == null) return false;
        View current = focused;
        // Walks up the parent chain until a non-View parent ends it, such as the view root.
        while (current != null) {
            if (current == chip) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    @Override
    public boolean requestPosterFocusFromToolbarDpad() {
        // Only a fragment that is attached, visible and resumed takes focus from the toolbar, so
        // hidden tabs never take it.
        if (!isAdded() || !isVisible() || !isResumed()) return false;
        int column = resolveToolbarColumnIndexForPosterFocus();
        boolean handled = focusMovieGridPosterFromToolbar(column);
        CatalogNavDebug.action("MOVIES", "fragment", "requestPosterFocusFromToolbarDpad",
                "column=" + column + " ok=" + handled + " posterFocused=" + isCatalogPosterFocused());
        // Reports success if focus already landed on a poster even when no card request succeeded.
        return handled || isCatalogPosterFocused();
    }

    private void requestMovieGridFocusPreferCard() {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return;
        if (adapterFilmes.getItemCount() <= 0) return;
        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        first = Math.max(0, first);
        int finalFirst = first;
        recyclerViewFilmes.scrollToPosition(finalFirst);
        recyclerViewFilmes.post(() -> {
            View itemView = layoutManagerFilmes.findViewByPosition(finalFirst);
            if (itemView != null && requestMovieGridCardFocus(itemView)) {
                return;
            }
            RecyclerView.ViewHolder holder =
                    recyclerViewFilmes.findViewHolderForAdapterPosition(finalFirst);
            if (holder != null) {
                requestMovieGridCardFocus(holder.itemView);
            }
        });
    }

    private View findFirstVisibleMovieGridCardFocusTarget() {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null || adapterFilmes == null) return null;
        if (adapterFilmes.getItemCount() <= 0) return null;
        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        // Unlike the other lookups this one does not scroll, so it returns null when the first
        // card is not laid out.
        View itemView = layoutManagerFilmes.findViewByPosition(first);
        if (itemView == null) return null;
        return resolveMovieGridFocusTarget(itemView);
    }

    private void focusFirstVisibleFilme() {
        // Poster focus is moved only in control mode; in touch mode nothing is focused.
        if (!TouchFocusUtils.isControlMode(requireContext())) return;
        transferFocusToMovieGridPoster();
    }

    private boolean isAdultCategory(String title) {
        return AdultContentPolicy.isAdultCategoryName(title);
    }

    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }

    /**
     * Ordena categorias: primeiro pela ordem da API, depois as normais restantes e as adultas
     * restantes em ordem alfabética. Por fim, categorias prioritárias vão para o início.
     */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> standard,
            List<ContentItem> adult,
            List<String> apiOrder) {
        // Without an API order, both lists are sorted in place by lowercased title, with null
        // titles sorting first as "", and the caller's lists are reordered as a side effect.
        if (apiOrder == null || apiOrder.isEmpty()) {
            Collections.sort(standard, (left, right) ->
                    (left.getTitle() != null ? left.getTitle().toLowerCase() : "")
                            .compareTo(right.getTitle() != null ? right.getTitle().toLowerCase() : ""));
            Collections.sort(adult, (left, right) ->
                    (left.getTitle() != null ? left.getTitle().toLowerCase() : "")
                            .compareTo(right.getTitle() != null ? right.getTitle().toLowerCase() : ""));
            List<ContentItem> fallback = new ArrayList<>();
            fallback.addAll(standard);
            fallback.addAll(adult);
            List<ContentItem> fallbackPriority = new ArrayList<>();
            List<ContentItem> fallbackOthers = new ArrayList<>();
            for (ContentItem item : fallback) {
                if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                    fallbackPriority.add(item);
                } else {
                    fallbackOthers.add(item);
                }
            }
            fallbackPriority.addAll(fallbackOthers);
            return fallbackPriority;
        }

        // Keyed by title, so two categories with the same title (or two null titles, both keyed as
        // "") collapse into one entry and the earlier one is dropped from the result.
        Map<String, ContentItem> standardMap = new HashMap<>();
        for (ContentItem item : standard) {
            standardMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        Map<String, ContentItem> adultMap = new HashMap<>();
        for (ContentItem item : adult) {
            adultMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedStandard = new ArrayList<>();
        // Titles are matched exactly, case included; each map entry is removed on first match, so
        // a title repeated in apiOrder is placed only once, and titles with no matching category
        // are skipped.
        for (String title : apiOrder) {
            ContentItem item = standardMap.remove(title);
            if (item != null) {
                orderedStandard.add(item);
            } else {
                item = adultMap.remove(title);
                if (item != null) {
                    orderedStandard.add(item);
                }
            }
        }

        // Categories the API order did not mention follow it: standard ones first, then adult
        // ones, each sorted case-insensitively by title.
        List<ContentItem> remainingStandard = new ArrayList<>(standardMap.values());
        List<ContentItem> adultList = new ArrayList<>(adultMap.values());
        Collections.sort(remainingStandard, (left, right) ->
                (left.getTitle() != null ? left.getTitle() : "").compareToIgnoreCase(right.getTitle() != null ? right.getTitle() : ""));
        Collections.sort(adultList, (left, right) ->
                (left.getTitle() != null ? left.getTitle() : "").compareToIgnoreCase(right.getTitle() != null ? right.getTitle() : ""));

        orderedStandard.addAll(remainingStandard);
        orderedStandard.addAll(adultList);

        List<ContentItem> priority = new ArrayList<>();
        List<ContentItem> others = new ArrayList<>();
        for (ContentItem item : orderedStandard) {
            if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                priority.add(item);
            } else {
                others.add(item);
            }
        }
        priority.addAll(others);
        return priority;
    }
}
