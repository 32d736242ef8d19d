/*
 * Binds a list of category titles to focusable chips in a RecyclerView and drives D-pad navigation
 * among them. The selection is kept as a title string, not a position. findPositionByDisplayTitle
 * maps it back to a row by matching either the raw title or its normalized display form. Each
 * bound chip installs click, focus and key listeners. The key listener works out the chip's
 * current position, then moves focus to a neighbouring chip, a sidebar or menu view, or the first
 * card of the content grid, all found by id in the hosting Activity. None of these focus moves
 * happen unless the context passed in is an Activity.
 */
package com.dalnero.fusion.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopCategoryAdapter extends RecyclerView.Adapter<TopCategoryAdapter.ViewHolder> {

    /**
     * Owned copy: the constructor and updateList copy elements into it, so later changes to the
     * caller's list are not seen here.
     */
    private final List<ContentItem> categories;
    private final Context context;
    private final Map<String, Integer> categoryCounts;
    private final Map<String, String> categoryStatusLabels;
    /**
     * Compared by title so it still matches after the list is replaced; null means no chip is
     * selected.
     */
    private String selectedCategoryTitle;
    private OnItemClickListener listener;
    private int tabIconResId;
    /**
     * View id used when moving up, or left from the first chip; 0 means unset, and every use
     * checks for it.
     */
    private int menuLeftFocusId;

    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    public TopCategoryAdapter(List<ContentItem> initialCategories, Context context) {
        this.categories = new ArrayList<>();
        this.categoryCounts = new HashMap<>();
        this.categoryStatusLabels = new HashMap<>();
        this.catalogNavScreen = "CATEGORY";
        this.context = context;
        if (initialCategories != null) {
            categories.addAll(initialCategories);
        }
        // Ids come from getItemId, which hashes titles, so RecyclerView can match rows by id
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    /**
     * Tag passed to every CatalogNavDebug call; setCatalogNavScreen ignores null or empty values,
     * so it can never become empty.
     */
    private String catalogNavScreen;

    public void setCatalogNavScreen(String screen) {
        if (screen != null && !screen.isEmpty()) {
            this.catalogNavScreen = screen;
        }
    }

    public void updateList(List<ContentItem> newCategories) {
        categories.clear();
        if (newCategories != null) {
            categories.addAll(newCategories);
        }
        notifyDataSetChanged();
    }

    /**
     * The old position is looked up before the title is overwritten, so both the previously and
     * the newly selected rows get rebound. Example: moving from row 2 to row 5 refreshes rows 2
     * and 5, while the same row is notified once. A title not in the list gives -1 and is skipped.
     */
    public void setSelectedCategory(String categoryTitle) {
        int before = findPositionByDisplayTitle(selectedCategoryTitle);
        this.selectedCategoryTitle = categoryTitle;
        int after = findPositionByDisplayTitle(categoryTitle);
        if (before >= 0) {
            notifyItemChanged(before);
        }
        if (after >= 0 && after != before) {
            notifyItemChanged(after);
        }
    }

    public void setCategoryCounts(Map<String, Integer> counts) {
        categoryCounts.clear();
        if (counts != null) {
            categoryCounts.putAll(counts);
        }
    }

    public void setCategoryStatusLabels(Map<String, String> labels) {
        categoryStatusLabels.clear();
        if (labels != null) {
            categoryStatusLabels.putAll(labels);
        }
    }

    public String getCategoryTitleAt(int position) {
        if (position >= 0 && position < categories.size()) {
            ContentItem category = categories.get(position);
            return category != null ? category.getTitle() : null;
        }
        return null;
    }

    /**
     * Returns the first index whose title equals the argument exactly or has the same normalized
     * form. A stored raw title and a prefix-stripped display title therefore find the same row.
     * Null list entries are skipped, and null or no match gives NO_POSITION.
     */
    public int findPositionByDisplayTitle(String displayTitle) {
        if (displayTitle == null) {
            return RecyclerView.NO_POSITION;
        }
        String normalizedTarget = normalizeDisplayTitle(displayTitle);
        for (int i = 0; i < categories.size(); i++) {
            ContentItem category = categories.get(i);
            if (category == null) {
                continue;
            }
            String title = category.getTitle();
            if (displayTitle.equals(title)) {
                return i;
            }
            if (normalizedTarget.equals(normalizeDisplayTitle(title))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public int getSelectedCategoryPosition() {
        return findPositionByDisplayTitle(selectedCategoryTitle);
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < categories.size()) {
            ContentItem category = categories.get(position);
            String title = category != null ? category.getTitle() : null;
            return title != null ? title.hashCode() : position;
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_category_chip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContentItem item = categories.get(position);
        // A null item binds as an empty title, and its click listener does nothing.
        String title = item != null ? item.getTitle() : "";
        String displayTitle = normalizeDisplayTitle(title);
        holder.title.setText(displayTitle);
        // Count label and icon are cleared and hidden on every bind; the null checks allow a
        // layout without those views.
        if (holder.count != null) {
            holder.count.setText("");
            holder.count.setVisibility(View.GONE);
        }
        if (holder.icon != null) {
            holder.icon.setVisibility(View.GONE);
        }
        // Selected when the stored title equals this row's raw title or normalizes to its display
        // title; both the selected and activated flags receive the result.
        boolean selected = selectedCategoryTitle != null
                && (selectedCategoryTitle.equals(title)
                || normalizeDisplayTitle(selectedCategoryTitle).equals(displayTitle));
        holder.itemView.setSelected(selected);
        holder.itemView.setActivated(selected);

        TouchFocusUtils.setupClickableFocus(holder.itemView, context);
        // Focus links are reset on each bind because holders are reused; horizontal and downward
        // moves are handled by the key listener instead of by id.
        holder.itemView.setNextFocusDownId(View.NO_ID);
        holder.itemView.setNextFocusLeftId(View.NO_ID);
        holder.itemView.setNextFocusRightId(View.NO_ID);
        if (menuLeftFocusId != 0) {
            holder.itemView.setNextFocusUpId(menuLeftFocusId);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null && item != null) {
                listener.onItemClick(item);
            }
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            CatalogNavDebug.focusChange(catalogNavScreen, "chip '" + displayTitle + "' pos=" + position,
                    v, hasFocus);
            // A focused chip's text uses the brand colour; otherwise it uses a fixed ARGB colour.
            holder.title.setTextColor(hasFocus
                    ? ContextCompat.getColor(context, R.color.brand_primary)
                    : Color.parseColor("#F2FFFFFF"));
        });
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled; key-up returns false and falls through to default
            // handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // The position is read from the view at key time, not the position captured at bind
            // time, which can be stale after the list changes.
            int pos = resolveChipPosition(v, holder);
            boolean handled = false;

            // Center, Enter and gamepad A all run the same click listener.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                v.performClick();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (context instanceof Activity) {
                    // Down goes to the catalog poster below this chip; an unresolved -1 position
                    // is clamped to 0.
                    handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(
                            (Activity) context,
                            Math.max(0, pos),
                            null);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right moves to the next chip. On the last chip it tries the poster below, then
                // the first grid card. Example: with 4 chips, pos 2 focuses chip 3 and pos 3
                // leaves the row. Pos -1 matches neither branch and stays unhandled.
                if (pos >= 0 && pos < getItemCount() - 1) {
                    handled = focusCategoryChipAt(pos + 1);
                } else if (pos == getItemCount() - 1 && context instanceof Activity) {
                    handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(
                            (Activity) context,
                            Math.max(0, pos),
                            null);
                    if (!handled) {
                        handled = focusContentGridPoster();
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == 0) {
                // Tries the favourites sidebar button first, then the menu view; the OR stops at
                // the first success.
                handled = focusView(R.id.btn_sidebar_favoritos)
                        || (menuLeftFocusId != 0 && focusView(menuLeftFocusId));
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos > 0) {
                handled = focusCategoryChipAt(pos - 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up tries the configured menu view first, then asks CatalogDpadNavigation for the
                // top menu. If both fail, the event is only logged and returned as unhandled.
                handled = (menuLeftFocusId != 0 && focusView(menuLeftFocusId))
                        || (context instanceof Activity && CatalogDpadNavigation.requestTopNavMenuFocus(
                        (Activity) context,
                        menuLeftFocusId));
                if (!handled) {
                    CatalogNavDebug.action(catalogNavScreen, "chip", "DPAD_UP_unhandled", "chip='" + displayTitle + "' pos=" + pos);
                }
            }

            CatalogNavDebug.key(catalogNavScreen, "chip '" + displayTitle + "' pos=" + pos,
                    v, keyCode, handled, null);
            // The current focus is read only when debugging is on.
            if (CatalogNavDebug.isEnabled() && handled && context instanceof Activity) {
                CatalogNavDebug.keyResult(catalogNavScreen, "chip", keyCode, true,
                        ((Activity) context).getCurrentFocus());
            }
            return handled;
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Succeeds only when the view exists in the Activity, is VISIBLE and accepts focus.
     */
    private boolean focusView(int viewId) {
        if (!(context instanceof Activity)) {
            return false;
        }
        View target = ((Activity) context).findViewById(viewId);
        return target != null && target.getVisibility() == View.VISIBLE && target.requestFocus();
    }

    /**
     * First tries to focus a card among the grid's attached children. If none takes focus, it
     * scrolls to the top and retries in a posted UI-thread message. It returns true once the retry
     * is scheduled, so the key is consumed even if the later attempt fails.
     */
    private boolean focusContentGridPoster() {
        if (!(context instanceof Activity)) {
            return false;
        }
        View rvView = ((Activity) context).findViewById(R.id.rv);
        if (!(rvView instanceof RecyclerView)) {
            CatalogNavDebug.action(catalogNavScreen, "chip", "focusPoster", "rv_not_found");
            return false;
        }
        final RecyclerView grid = (RecyclerView) rvView;
        if (grid.getVisibility() != View.VISIBLE || !grid.isEnabled()) {
            CatalogNavDebug.action(catalogNavScreen, "chip", "focusPoster", "grid_not_ready");
            return false;
        }
        if (focusFirstGridCard(grid)) {
            CatalogNavDebug.focus(catalogNavScreen, "chip", "focusPoster_sync", grid, true);
            return true;
        }
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            grid.scrollToPosition(0);
        }
        grid.post(() -> {
            boolean ok = focusFirstGridCard(grid);
            CatalogNavDebug.focus(catalogNavScreen, "chip", "focusPoster_async", grid, ok);
        });
        CatalogNavDebug.action(catalogNavScreen, "chip", "focusPoster", "scheduled_async");
        return true;
    }

    /**
     * Walks up to the nearest RecyclerView ancestor and asks it for the adapter position; only
     * that first RecyclerView is consulted. If it reports NO_POSITION, the holder's binding
     * position is used, which can itself be NO_POSITION.
     */
    private int resolveChipPosition(@NonNull View chipView, @NonNull ViewHolder holder) {
        ViewParent parent = chipView.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                int fromRecycler = ((RecyclerView) parent).getChildAdapterPosition(chipView);
                if (fromRecycler != RecyclerView.NO_POSITION) {
                    return fromRecycler;
                }
                break;
            }
            parent = parent.getParent();
        }
        int fromHolder = holder.getBindingAdapterPosition();
        return fromHolder != RecyclerView.NO_POSITION ? fromHolder : RecyclerView.NO_POSITION;
    }

    /**
     * Hands the move to CatalogDpadNavigation, then checks which chip actually holds focus. A
     * request that lands elsewhere, or has not taken effect yet, returns false.
     */
    private boolean focusCategoryChipAt(int position) {
        if (!(context instanceof Activity) || position < 0) {
            return false;
        }
        View rvView = ((Activity) context).findViewById(R.id.rv_cat);
        if (!(rvView instanceof RecyclerView)) {
            return false;
        }
        RecyclerView catRv = (RecyclerView) rvView;
        if (catRv.getVisibility() != View.VISIBLE || !catRv.isEnabled()) {
            return false;
        }
        CatalogDpadNavigation.focusCategoryChipAt(catRv, position);
        boolean ok = isCategoryChipFocusedAt(catRv, position);
        View focused = resolveFocusedCategoryChip(catRv);
        CatalogNavDebug.focus(catalogNavScreen, "chip", "focusChipAt pos=" + position, focused, ok);
        return ok;
    }

    /**
     * Prefers focus inside the chip list and falls back to the Activity's focused view, then
     * climbs to the chip root.
     */
    private View resolveFocusedCategoryChip(@NonNull RecyclerView catRv) {
        View focused = catRv.findFocus();
        if (focused == null && context instanceof Activity) {
            focused = ((Activity) context).getCurrentFocus();
        }
        return resolveCategoryChipRoot(focused);
    }

    private boolean isCategoryChipFocusedAt(@NonNull RecyclerView catRv, int position) {
        View focused = resolveFocusedCategoryChip(catRv);
        if (focused == null) {
            return false;
        }
        // If the view is not attached as a direct child, the position comes from the containing
        // holder's binding position.
        int pos = catRv.getChildAdapterPosition(focused);
        if (pos == RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder holder = catRv.findContainingViewHolder(focused);
            if (holder != null) {
                pos = holder.getBindingAdapterPosition();
            }
        }
        return pos == position;
    }

    /**
     * Climbs parents until a view with the chip root id. Reaching either RecyclerView id first
     * means focus is not inside a chip, so null is returned.
     */
    private static View resolveCategoryChipRoot(View focused) {
        while (focused != null) {
            if (focused.getId() == R.id.root_category) {
                return focused;
            }
            if (focused.getId() == R.id.rv || focused.getId() == R.id.rv_cat) {
                return null;
            }
            ViewParent parent = focused.getParent();
            focused = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Scans attached children in child order, targeting the card container inside each or the
     * child itself. Hidden or disabled targets are skipped. Each target is made focusable, and the
     * scan stops at the first one that accepts focus.
     */
    private boolean focusFirstGridCard(@NonNull RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            View target = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (target == null) {
                target = child;
            }
            if (target == null || !target.isShown() || !target.isEnabled()) {
                continue;
            }
            TouchFocusUtils.setupClickableFocus(target, context);
            target.setFocusable(true);
            target.setFocusableInTouchMode(true);
            if (target.requestFocus()) {
                CatalogNavDebug.focus(catalogNavScreen, "chip", "focusFirstGridCard", target, true);
                return true;
            }
        }
        CatalogNavDebug.action(catalogNavScreen, "chip", "focusFirstGridCard", "no_visible_card");
        return false;
    }

    /**
     * Strips a leading filmes prefix, then a leading séries prefix, each case-insensitive with its
     * trailing whitespace, then trims and sanitizes. Example: "Filmes Ação" becomes "Ação" before
     * sanitizing. If sanitizing leaves nothing, the original title is returned unchanged, and null
     * gives an empty string.
     */
    private static String normalizeDisplayTitle(String title) {
        if (title == null) {
            return "";
        }
        String t = title.replaceFirst("(?i)^filmes\\s*", "")
                .replaceFirst("(?i)^séries\\s*", "")
                .trim();
        String clean = CategorySidebarUi.sanitizeLabelForDisplay(t);
        return clean != null && !clean.isEmpty() ? clean : title;
    }

    /**
     * The up link is applied only to chips bound afterwards; the key listener reads the current
     * value on every press.
     */
    public void setMenuLeftFocusId(int focusId) {
        this.menuLeftFocusId = focusId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setTabIconResId(int tabIconResId) {
        this.tabIconResId = tabIconResId;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;
        final ImageView icon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nomeCanal);
            count = itemView.findViewById(R.id.tv_category_count_label);
            icon = itemView.findViewById(R.id.iv_category_tab_icon);

        }
    }
}
