package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Series catalog screen: a category chip row above a poster grid, with D-pad routing between
 * chips, grid posters, the search field and the toolbar.
 */
public class SeriesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias, recyclerViewSeries;
    private EditText etSearchSeries;
    private ContentWithTitleAdapter adapterSeries;
    private TopCategoryAdapter adapterCategorias;
    private GridLayoutManager layoutManagerSeries;

    /**
     * Handles D-pad presses aimed at the series grid. Returns true only when focus was moved here;
     * false lets default focus search run. Only ACTION_DOWN is acted on, so the matching ACTION_UP
     * is never consumed.
     */
    private boolean handleSeriesGridDpadKey(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || recyclerViewSeries == null) return false;

        View focused = recyclerViewSeries.findFocus();
        // Focus on the RecyclerView itself (or nowhere inside it) means no poster holds focus, so
        // arrow keys would otherwise stall on the container.
        boolean bareRecycler = (focused == null || focused == recyclerViewSeries);
        if (bareRecycler) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && recyclerViewCategorias != null
                    && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("bare_grid_rv_DPAD_LEFT");
                CatalogNavDebug.keyResult("SERIES", "grid_rv", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
            // Any other arrow from the bare grid pulls focus onto a real poster so the next press
            // moves between cards.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                transferFocusToSeriesGridPoster();
                CatalogNavDebug.keyResult("SERIES", "grid_rv", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
            // LEFT with no category chips to go to is left to the framework.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                CatalogNavDebug.key("SERIES", "grid_rv", recyclerViewSeries, keyCode, false,
                        "bare_no_categories");
                return false;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View focusedCard = recyclerViewSeries.getFocusedChild();
            if (focusedCard != null) {
                int pos = recyclerViewSeries.getChildAdapterPosition(focusedCard);
                if (pos == RecyclerView.NO_POSITION) return false;
                // Without a layout manager the grid is treated as one column, so only position 0
                // counts as the first row.
                int spanCount = layoutManagerSeries != null ? layoutManagerSeries.getSpanCount() : 1;
                boolean visibleTopRow = false;
                // A card past the first row still counts as top when item 0 is on screen, e.g.
                // with 5 spans, pos 7 while position 0 is visible goes back up to the chips.
                if (pos >= spanCount && layoutManagerSeries != null) {
                    visibleTopRow = layoutManagerSeries.findFirstVisibleItemPosition() == 0;
                }
                if (pos < spanCount || visibleTopRow) {
                    if (recyclerViewCategorias != null && adapterCategorias != null
                            && adapterCategorias.getItemCount() > 0) {
                        focusSelectedCategorySafe("DPAD_UP_back_to_categories");
                        CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true,
                                getActivity() != null ? getActivity().getCurrentFocus() : null);
                        return true;
                    }
                    // Without categories, UP from the top row falls back to the search field, and
                    // only when it is visible and actually takes focus.
                    if (etSearchSeries != null && etSearchSeries.getVisibility() == View.VISIBLE
                            && etSearchSeries.requestFocus()) {
                        CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true, etSearchSeries);
                        return true;
                    }
                }
            }
            CatalogNavDebug.key("SERIES", "grid_poster",
                    focused != null ? focused : recyclerViewSeries, keyCode, false,
                    "DPAD_UP_not_first_row");
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View focusedCard = recyclerViewSeries.getFocusedChild();
            if (focusedCard == null || layoutManagerSeries == null) return false;
            int pos = recyclerViewSeries.getChildAdapterPosition(focusedCard);
            if (pos == RecyclerView.NO_POSITION) return false;
            // Position modulo span count of 0 is the leftmost column, e.g. with 5 spans positions
            // 0, 5 and 10 send LEFT to the chips.
            if (pos % layoutManagerSeries.getSpanCount() == 0
                    && recyclerViewCategorias != null && adapterCategorias != null
                    && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("DPAD_LEFT_first_column_to_categories");
                CatalogNavDebug.keyResult("SERIES", "grid_poster", keyCode, true,
                        getActivity() != null ? getActivity().getCurrentFocus() : null);
                return true;
            }
        }
        CatalogNavDebug.key("SERIES", "grid_poster",
                focused != null ? focused : recyclerViewSeries, keyCode, false, null);
        return false;
    }

    /**
     * Focuses the card's focus target, which may differ from the item root, only when it is ready
     * to take focus.
     */
    private boolean requestSeriesGridCardFocus(View itemView) {
        View target = resolveSeriesGridFocusTarget(itemView);
        boolean ok = target != null && requestFocusIfReady(target);
        CatalogNavDebug.focus("SERIES", "grid_card", "requestSeriesGridCardFocus", target, ok);
        return ok;
    }

    private boolean isSeriesGridCardFocusReady(View itemView) {
        return isViewReadyForFocus(resolveSeriesGridFocusTarget(itemView));
    }

    /**
     * Scrolls so the first visible position is laid out, then tries on the next frame because
     * views for a new scroll position do not exist until layout runs. The layout manager lookup is
     * tried first, then the view holder.
     */
    private void requestSeriesGridFocusPreferCard() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) return;
        if (adapterSeries.getItemCount() <= 0) return;
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        // Math.max guards against negative positions so scrollToPosition and the lookups get a
        // valid index.
        final int targetPos = Math.max(0, first);
        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            View itemView = layoutManagerSeries.findViewByPosition(targetPos);
            if (itemView != null && requestSeriesGridCardFocus(itemView)) return;
            RecyclerView.ViewHolder holder =
                    recyclerViewSeries.findViewHolderForAdapterPosition(targetPos);
            if (holder != null) {
                requestSeriesGridCardFocus(holder.itemView);
            }
        });
    }

    private View findFirstVisibleSeriesGridCardFocusTarget() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) {
            return null;
        }
        if (adapterSeries.getItemCount() <= 0) return null;
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        View itemView = layoutManagerSeries.findViewByPosition(first);
        return itemView == null ? null : resolveSeriesGridFocusTarget(itemView);
    }

    /**
     * Tries the first visible poster at once, and only if that fails scrolls and retries after
     * layout. The posted retry checks isAdded and the fields again because the fragment may be
     * detached or its views cleared by then.
     */
    private void transferFocusToSeriesGridPoster() {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) return;
        if (adapterSeries.getItemCount() == 0) {
            CatalogNavDebug.action("SERIES", "grid", "transferFocusToPoster", "grid_empty");
            return;
        }
        CatalogNavDebug.action("SERIES", "grid", "transferFocusToPoster",
                "items=" + adapterSeries.getItemCount());

        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        final int targetPos = Math.max(0, first);
        if (tryRequestSeriesPosterAtPosition(targetPos)) {
            return;
        }

        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null || layoutManagerSeries == null) return;
            tryRequestSeriesPosterAtPosition(targetPos);
        });
    }

    /**
     * Returns true only when a card at pos took focus. On failure it also queues
     * requestSeriesGridFocusPreferCard, so a false result may still lead to focus landing on a
     * card a frame later.
     */
    private boolean tryRequestSeriesPosterAtPosition(int pos) {
        if (recyclerViewSeries == null || layoutManagerSeries == null) return false;
        View itemView = layoutManagerSeries.findViewByPosition(pos);
        if (itemView != null && requestSeriesGridCardFocus(itemView)) {
            return true;
        }
        RecyclerView.ViewHolder holder =
                recyclerViewSeries.findViewHolderForAdapterPosition(pos);
        if (holder != null && holder.itemView != null
                && requestSeriesGridCardFocus(holder.itemView)) {
            return true;
        }
        requestSeriesGridFocusPreferCard();
        return false;
    }

    /**
     * Maps the toolbar item index to a grid column so DOWN lands beneath it. For example, index 7
     * with 5 spans targets column 2, capped to the last item when the grid is shorter. Returns
     * true after a deferred retry is queued, even though focus is not yet confirmed.
     */
    private boolean focusSeriesGridPosterFromToolbar(int categoryIndex) {
        if (recyclerViewSeries == null || layoutManagerSeries == null || adapterSeries == null) {
            return false;
        }
        if (adapterSeries.getItemCount() <= 0) return false;

        prepareCatalogPostersForDpad();
        // Span count is clamped to at least 1 so the modulo can never divide by zero.
        int spanCount = Math.max(1, layoutManagerSeries.getSpanCount());
        int column = Math.max(0, categoryIndex % spanCount);
        int targetPos = Math.min(column, adapterSeries.getItemCount() - 1);

        if (tryRequestSeriesPosterAtPosition(targetPos)) {
            CatalogNavDebug.focus("SERIES", "toolbar", "DPAD_DOWN_poster",
                    getActivity() != null ? getActivity().getCurrentFocus() : null,
                    isCatalogPosterFocused());
            return isCatalogPosterFocused();
        }

        recyclerViewSeries.scrollToPosition(targetPos);
        recyclerViewSeries.post(() -> {
            if (!isAdded() || recyclerViewSeries == null) return;
            tryRequestSeriesPosterAtPosition(targetPos);
        });
        return true;
    }

    /**
     * Returns the column of the focused toolbar element: 1 for the favorites sidebar button, the
     * adapter position of the focused chip or of a view nested inside one, otherwise 0.
     */
    private int resolveToolbarColumnIndexForPosterFocus() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        View focused = activity.getCurrentFocus();
        if (focused == null) return 0;
        if (focused.getId() == R.id.btn_sidebar_favoritos) {
            return 1;
        }
        if (recyclerViewCategorias != null) {
            // Only attached children are scanned, so a chip scrolled off screen is not found and
            // gives 0.
            for (int i = 0; i < recyclerViewCategorias.getChildCount(); i++) {
                View child = recyclerViewCategorias.getChildAt(i);
                if (child == null) continue;
                if (child == focused || isViewInsideCatalogChip(child, focused)) {
                    int pos = recyclerViewCategorias.getChildAdapterPosition(child);
                    if (pos != RecyclerView.NO_POSITION) {
                        return pos;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Walks up the parent chain from the focused view; stops at the first parent that is not a
     * View, such as the view root.
     */
    private static boolean isViewInsideCatalogChip(View chip, View focused) {
        View node = focused;
        while (node != null) {
            if (node == chip) return true;
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    @Override
    public boolean requestPosterFocusFromToolbarDpad() {
        // Refuses when the fragment is hidden, detached or not resumed, so a background fragment
        // never steals toolbar focus.
        if (!isAdded() || !isVisible() || !isResumed()) return false;
        int column = resolveToolbarColumnIndexForPosterFocus();
        boolean ok = focusSeriesGridPosterFromToolbar(column);
        CatalogNavDebug.action("SERIES", "fragment", "requestPosterFocusFromToolbarDpad",
                "column=" + column + " ok=" + ok + " posterFocused=" + isCatalogPosterFocused());
        // A deferred focus request that already succeeded also counts as success.
        return ok || isCatalogPosterFocused();
    }

    private void focusFirstVisibleSerie() {
        // Auto-focus happens only in control mode; in touch mode focus stays untouched.
        if (!TouchFocusUtils.isControlMode(requireContext())) return;
        transferFocusToSeriesGridPoster();
    }

    private boolean isAdultCategory(String categoryName) {
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    /**
     * Orders categories: those named in apiOrder come first in that order, then the unnamed ones
     * alphabetically (non-adult before adult), and finally priority categories are moved to the
     * front in a stable way.
     */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> allCategories,
            List<ContentItem> adultCategories,
            List<String> apiOrder) {

        // With no API order everything is sorted by lowercased title, non-adult before adult. A
        // null title sorts as an empty string, which puts it first.
        if (apiOrder == null || apiOrder.isEmpty()) {
            Collections.sort(allCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });

            Collections.sort(adultCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });

            List<ContentItem> orderedCategories = new ArrayList<>();
            orderedCategories.addAll(allCategories);
            orderedCategories.addAll(adultCategories);

            // Priority categories first, keeping the relative order of both groups
            List<ContentItem> priorityCategories = new ArrayList<>();
            List<ContentItem> otherCategories = new ArrayList<>();
            for (ContentItem item : orderedCategories) {
                if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                    priorityCategories.add(item);
                    continue;
                }
                otherCategories.add(item);
            }
            priorityCategories.addAll(otherCategories);
            return priorityCategories;
        }
        
        // Keyed by title, so when two categories share a title only the last one put is kept and
        // the other is dropped from the result.
        Map<String, ContentItem> categoryMap = new HashMap<>();
        for (ContentItem item : allCategories) {
            categoryMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        
        Map<String, ContentItem> adultCategoryMap = new HashMap<>();
        for (ContentItem item : adultCategories) {
            adultCategoryMap.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedCategories = new ArrayList<>();
        
        for (String orderedCategoryName : apiOrder) {
            // remove() makes each category appear at most once even if apiOrder repeats a name,
            // and leaves only unmatched entries for the sorted tail. Non-adult matches win over
            // adult ones with the same title.
            ContentItem item = categoryMap.remove(orderedCategoryName);
            if (item != null) {
                orderedCategories.add(item);
                continue;
            }
            ContentItem adultItem = adultCategoryMap.remove(orderedCategoryName);
            if (adultItem != null) {
                orderedCategories.add(adultItem);
            }
        }

        // Map values have no defined order, so the leftovers are sorted to keep the output stable.
        List<ContentItem> remainingItems = new ArrayList<>(categoryMap.values());
        List<ContentItem> remainingAdults = new ArrayList<>(adultCategoryMap.values());
        
        Collections.sort(remainingItems, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        Collections.sort(remainingAdults, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        
        orderedCategories.addAll(remainingItems);
        orderedCategories.addAll(remainingAdults);

        // Priority categories first, keeping the relative order of both groups
        List<ContentItem> priorityCategories = new ArrayList<>();
        List<ContentItem> otherCategories = new ArrayList<>();
        for (ContentItem item : orderedCategories) {
            if (item != null && XtreamDataManager.isPriorityCategory(item.getTitle())) {
                priorityCategories.add(item);
                continue;
            }
            otherCategories.add(item);
        }
        priorityCategories.addAll(otherCategories);
        return priorityCategories;
    }
    
    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }
}
