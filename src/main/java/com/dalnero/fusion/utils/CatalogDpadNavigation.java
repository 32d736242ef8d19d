/*
 * Moves D-pad focus into the catalog's RecyclerViews: the first poster of the category list, the
 * grid poster under a toolbar column, a category chip, or a top navigation menu item. Each poster
 * request follows a fixed order: cancel earlier work for that RecyclerView, allow descendant
 * focus, run the caller's prepare hook, register a PendingFocus, suppress focus on the top menu
 * bar, attempt focus, then restore the menu and unregister. PendingFocus stores the menu and
 * toolbar focus settings from before suppression so release can put them back. Two weak-keyed maps
 * hold at most one pending poster task and one pending chip task per RecyclerView.
 */
package com.dalnero.fusion.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Foco no catálogo: abre no primeiro poster (vertical por categorias ou grid flat).
 */
public final class CatalogDpadNavigation {

    private static final String TAG = "CatalogDpad";
    /**
     * Delay between reposted PendingFocus runs. After MAX_POST_ATTEMPTS failed runs, the chain
     * logs a give-up line and stops.
     */
    private static final long POST_DELAY_MS = 80L;
    private static final int MAX_POST_ATTEMPTS = 12;
    /**
     * Spacing of the chip retry chain. Starting at attempt 0, the chain makes 14 tries (attempts 0
     * to 13), about 14 × 48 = 672 ms, before it gives up.
     */
    private static final long CHIP_FOCUS_RETRY_MS = 48L;
    private static final int CHIP_FOCUS_MAX_ATTEMPTS = 14;

    /**
     * Weak keys let an entry go once its RecyclerView is no longer otherwise reachable.
     * PendingFocus refers back to the view only through a WeakReference.
     */
    private static final WeakHashMap<RecyclerView, PendingFocus> PENDING_BY_RV = new WeakHashMap<>();
    /**
     * Holds the single live chip retry task per RecyclerView. Scheduling a new task replaces the
     * old one and removes the old one's callbacks.
     */
    private static final WeakHashMap<RecyclerView, Runnable> CHIP_PENDING_BY_RV = new WeakHashMap<>();

    /**
     * Toolbar children whose focus suppressCatalogToolbar clears after blocking the toolbar's
     * descendants.
     */
    private static final int[] TOOLBAR_FOCUS_IDS = {
            R.id.btn_sidebar_favoritos,
            R.id.et_search_filmes,
            R.id.et_search_series,
            R.id.iv_search
    };

    private CatalogDpadNavigation() {
    }

    /**
     * Returns true only if a poster holds focus before this method returns. Returns false for a
     * null activity or view, or for a disabled RecyclerView. Nothing is left queued after a
     * failure.
     */
    public static boolean focusFirstPoster(Activity activity, RecyclerView catalogRv, Runnable preparePosters) {
        if (activity == null || catalogRv == null || !catalogRv.isEnabled()) {
            return false;
        }
        // Cancelling first restores any earlier PendingFocus's saved menu state. Otherwise the new
        // snapshot would record the already-blocked menu, and releasing it would leave the menu
        // unfocusable.
        cancelPending(catalogRv);
        // A RecyclerView left at FOCUS_BLOCK_DESCENDANTS would refuse focus on every poster inside
        // it.
        catalogRv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The caller's hook runs before any lookup, so view changes it makes are in place when
        // posters are searched.
        if (preparePosters != null) {
            preparePosters.run();
        }

        // The three-argument constructor passes target position 0.
        PendingFocus pending = new PendingFocus(activity, catalogRv, preparePosters);
        PENDING_BY_RV.put(catalogRv, pending);
        // Suppression is applied here and again inside the attempt. The menuSuppressed flag makes
        // the second menu snapshot a no-op, so the original state is kept.
        applyFocusSuppression(activity, pending);

        boolean ok = tryFocusFirstPoster(activity, catalogRv, pending);
        if (ok) {
            Log.d(TAG, "FOCUS_OK immediate target=" + TouchFocusUtils.describeView(activity.getCurrentFocus()));
        }
        // Menu focus is restored whether or not the attempt succeeded.
        releaseFocusSuppression(activity, pending);
        PENDING_BY_RV.remove(catalogRv);
        return ok;
    }

    public static void onPosterRowAttached(RecyclerView catalogRv) {
        cancelPending(catalogRv);
    }

    /**
     * Removes a queued PendingFocus and restores what it suppressed. If its activity has already
     * been collected, the weak reference is null and release returns without restoring anything.
     */
    public static void cancelPending(RecyclerView catalogRv) {
        if (catalogRv == null) {
            return;
        }
        PendingFocus pending = PENDING_BY_RV.remove(catalogRv);
        if (pending != null) {
            catalogRv.removeCallbacks(pending);
            releaseFocusSuppression(pending.activityRef.get(), pending);
        }
    }

    public static boolean isPosterFocused(Activity activity, RecyclerView catalogRv) {
        if (activity == null || catalogRv == null) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        return CatalogNetflixFocusHelper.isPosterFocusInCatalog(catalogRv, focused);
    }

    /**
     * Tries the cheapest path first: scroll to the top and find a laid-out poster. Then it lets
     * the helper focus position (0, 0) and looks again. If a hard focus request fails, the helper
     * is asked once more and the result is read from the current focus.
     */
    private static boolean tryFocusFirstPoster(Activity activity, RecyclerView catalogRv, PendingFocus pending) {
        if (activity == null || catalogRv == null) {
            return false;
        }
        applyFocusSuppression(activity, pending);
        // scrollToPosition only requests a layout, so the first poster may not be attached yet in
        // this frame. That is why a null lookup falls through to the helper.
        catalogRv.scrollToPosition(0);
        View poster = locateFirstPoster(catalogRv);
        if (poster == null) {
            CatalogNetflixFocusHelper.focusPosterAt(catalogRv, 0, 0);
            poster = locateFirstPoster(catalogRv);
        }
        if (poster == null) {
            return false;
        }
        if (requestPosterFocusHard(activity, catalogRv, poster)) {
            return true;
        }
        CatalogNetflixFocusHelper.focusPosterAt(catalogRv, 0, 0);
        return isPosterFocused(activity, catalogRv);
    }

    /**
     * Menu suppression happens once per PendingFocus. The chrome sanitising runs on every call,
     * walking the whole decor view tree.
     */
    private static void applyFocusSuppression(Activity activity, PendingFocus pending) {
        suppressTopMenuFocus(activity, pending);
        sanitizeCatalogChrome(activity);
    }

    /**
     * Escalates through up to three focus requests and stops once either the category-list check
     * or the flat-grid check sees a focused poster. The final check decides the result.
     */
    private static boolean requestPosterFocusHard(Activity activity, RecyclerView catalogRv, View poster) {
        if (activity == null || catalogRv == null || poster == null) {
            return false;
        }
        sanitizeCatalogChrome(activity);
        TouchFocusUtils.setupClickableFocus(poster, catalogRv.getContext());
        // Forces focusability after the helper runs, so the requests below cannot be refused for
        // lack of it.
        poster.setFocusable(true);
        poster.setFocusableInTouchMode(true);
        // requestFocusFromTouch leaves touch mode first when the window is in it, then requests
        // focus.
        poster.requestFocusFromTouch();
        if (!isPosterFocused(activity, catalogRv) && !isFlatGridPosterFocused(activity, catalogRv)) {
            // Tried only if the touch request did not land on a poster.
            poster.requestFocus(View.FOCUS_DOWN);
        }
        if (!isPosterFocused(activity, catalogRv) && !isFlatGridPosterFocused(activity, catalogRv)) {
            poster.requestFocus();
        }
        return isPosterFocused(activity, catalogRv) || isFlatGridPosterFocused(activity, catalogRv);
    }

    private static void sanitizeCatalogChrome(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        sanitizeCatalogChromeRecursive(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk of every descendant. The cost grows with the size of the view tree, and it
     * is paid on each suppression pass.
     */
    private static void sanitizeCatalogChromeRecursive(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // These backgrounds and the progress view are made non-focusable permanently.
        // releaseFocusSuppression never restores them.
        if (id == R.id.theme_bg || id == R.id.bg_overlay || id == R.id.pb) {
            forceNotFocusable(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                sanitizeCatalogChromeRecursive(vg.getChildAt(i));
            }
        }
    }

    /**
     * Clears any focus the view holds before turning off its focus flags. Turning off clickable
     * also stops touches on it from firing clicks.
     */
    private static void forceNotFocusable(View view) {
        if (view == null) {
            return;
        }
        if (view.hasFocus()) {
            view.clearFocus();
        }
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
    }

    /**
     * Saves the menu bar's three focus settings, then blocks the bar and its children. The
     * menuSuppressed guard matters: a second snapshot would capture the blocked state and make the
     * restore a no-op.
     */
    private static void suppressTopMenuFocus(Activity activity, PendingFocus pending) {
        if (activity == null || pending == null || pending.menuSuppressed) {
            return;
        }
        View menu = activity.findViewById(R.id.ly_home);
        if (!(menu instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) menu;
        pending.priorMenuBarFocusable = group.isFocusable();
        pending.priorMenuBarFocusableInTouchMode = group.isFocusableInTouchMode();
        pending.priorMenuBarDescendantFocus = group.getDescendantFocusability();

        group.setFocusable(false);
        group.setFocusableInTouchMode(false);
        group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View focused = activity.getCurrentFocus();
        // Clears focus only when it sits inside the menu bar, so focus elsewhere is left where it
        // is.
        if (isTopMenuView(focused)) {
            focused.clearFocus();
        }
        pending.menuSuppressed = true;
    }

    /**
     * Only the toolbar's descendant focusability is saved and blocked, and toolbarSuppressed is
     * set only when rl_top is a ViewGroup. The child focus clearing below runs either way.
     */
    private static void suppressCatalogToolbar(Activity activity, PendingFocus pending) {
        if (activity == null || pending == null || pending.toolbarSuppressed) {
            return;
        }
        View toolbar = activity.findViewById(R.id.rl_top);
        if (toolbar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) toolbar;
            pending.priorToolbarDescendantFocus = group.getDescendantFocusability();
            group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            pending.toolbarSuppressed = true;
        }
        for (int id : TOOLBAR_FOCUS_IDS) {
            View child = activity.findViewById(id);
            if (child != null && child.hasFocus()) {
                child.clearFocus();
            }
        }
    }

    /**
     * Clears the current focus only when it sits in the top menu or the catalog toolbar.
     */
    private static void clearBlockingFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        if (isTopMenuView(focused) || isCatalogToolbarView(focused)) {
            focused.clearFocus();
        }
    }

    /**
     * Restores from the snapshot and resets the flags so a later suppression takes a fresh
     * snapshot. A flag is still reset if its view is no longer found.
     */
    private static void releaseFocusSuppression(Activity activity, PendingFocus pending) {
        if (activity == null || pending == null) {
            return;
        }
        if (pending.menuSuppressed) {
            View menu = activity.findViewById(R.id.ly_home);
            if (menu instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) menu;
                group.setFocusable(pending.priorMenuBarFocusable);
                group.setFocusableInTouchMode(pending.priorMenuBarFocusableInTouchMode);
                group.setDescendantFocusability(pending.priorMenuBarDescendantFocus);
            }
            pending.menuSuppressed = false;
        }
        if (pending.toolbarSuppressed) {
            View toolbar = activity.findViewById(R.id.rl_top);
            if (toolbar instanceof ViewGroup) {
                ((ViewGroup) toolbar).setDescendantFocusability(pending.priorToolbarDescendantFocus);
            }
            pending.toolbarSuppressed = false;
        }
    }

    /**
     * Walks up the parent chain until it finds the ly_home container or runs out of View parents.
     */
    private static boolean isTopMenuView(View view) {
        if (view == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current.getId() == R.id.ly_home) {
                return true;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Prefers the helper's vertical-list search. Otherwise it takes column 0 of the first attached
     * row, which is the first laid-out child and not necessarily adapter position 0.
     */
    private static View locateFirstPoster(RecyclerView catalogRv) {
        if (catalogRv == null) {
            return null;
        }
        View card = CatalogNetflixFocusHelper.findFirstPosterCandidateInVerticalList(catalogRv);
        if (card != null) {
            return card;
        }
        if (catalogRv.getChildCount() > 0) {
            View row = catalogRv.getChildAt(0);
            return CatalogNetflixFocusHelper.findPosterInCategoryRow(row, 0);
        }
        return null;
    }

    /**
     * Catálogo flat (sem categorias): da toolbar para baixo, foca o poster na coluna correspondente da toolbar.
     */
    public static boolean focusFlatCatalogPosterBelow(Activity activity, int toolbarColumnIndex, Runnable preparePosters) {
        // Flat-grid counterpart of focusFirstPoster, with the same register, suppress, attempt,
        // release order. No retry is queued on failure.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv);
        // A hidden, disabled or absent grid cannot take focus, so the attempt is skipped and only
        // logged.
        if (grid == null || grid.getVisibility() != View.VISIBLE || !grid.isEnabled()) {
            Log.d(TAG, "FLAT_DOWN grid_not_ready");
            return false;
        }
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) {
            Log.d(TAG, "FLAT_DOWN grid_empty col=" + toolbarColumnIndex);
            return false;
        }

        // Example: span 4 and toolbar column 6 give 6 % 4 = 2, so position 2. With only 2 items
        // that is clamped to min(2, 1) = 1.
        int targetPosition = Math.min(resolveFlatGridTargetPosition(grid, toolbarColumnIndex), adapter.getItemCount() - 1);
        cancelPending(grid);
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (preparePosters != null) {
            preparePosters.run();
        }

        // The four-argument constructor records the grid position that a queued run would retry.
        PendingFocus pending = new PendingFocus(activity, grid, preparePosters, targetPosition);
        PENDING_BY_RV.put(grid, pending);
        applyFocusSuppression(activity, pending);

        boolean ok = tryFocusFlatPosterAt(activity, grid, targetPosition, pending);
        if (ok) {
            Log.d(TAG, "FOCUS_OK FLAT_DOWN sync col=" + toolbarColumnIndex + " pos=" + targetPosition);
        }
        releaseFocusSuppression(activity, pending);
        PENDING_BY_RV.remove(grid);

        if (!ok) {
            Log.d(TAG, "FLAT_DOWN immediate_failed col=" + toolbarColumnIndex + " pos=" + targetPosition);
        }
        return ok;
    }

    /**
     * For a GridLayoutManager, the column wraps by span count, and a negative result such as -1 %
     * 4 = -1 becomes 0. A span below 1 is treated as 1. Any other layout manager uses the column
     * index itself as the position, floored at 0.
     */
    private static int resolveFlatGridTargetPosition(RecyclerView grid, int toolbarColumnIndex) {
        RecyclerView.LayoutManager lm = grid.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            int span = ((GridLayoutManager) lm).getSpanCount();
            if (span <= 0) {
                span = 1;
            }
            int col = Math.max(0, toolbarColumnIndex % span);
            return col;
        }
        return Math.max(0, toolbarColumnIndex);
    }

    /**
     * Same steps as tryFocusFirstPoster, but at an arbitrary adapter position. The helper is
     * called with the position as its first argument and 0 as its second.
     */
    private static boolean tryFocusFlatPosterAt(Activity activity, RecyclerView grid, int adapterPosition, PendingFocus pending) {
        if (activity == null || grid == null) {
            return false;
        }
        applyFocusSuppression(activity, pending);
        grid.scrollToPosition(adapterPosition);
        View poster = locateFlatPoster(grid, adapterPosition);
        if (poster == null) {
            CatalogNetflixFocusHelper.focusPosterAt(grid, adapterPosition, 0);
            poster = locateFlatPoster(grid, adapterPosition);
        }
        if (poster == null) {
            return false;
        }
        if (requestPosterFocusHard(activity, grid, poster)) {
            return true;
        }
        // The flat-grid check alone decides the result once the hard request has failed.
        return isFlatGridPosterFocused(activity, grid);
    }

    /**
     * Finds the item view through the layout manager, then through the view holder. Inside it, the
     * card ids are tried in a fixed order. It returns null when none match, even if the item view
     * exists.
     */
    private static View locateFlatPoster(RecyclerView grid, int adapterPosition) {
        if (grid == null) {
            return null;
        }
        RecyclerView.LayoutManager lm = grid.getLayoutManager();
        View itemView = null;
        if (lm instanceof GridLayoutManager) {
            itemView = ((GridLayoutManager) lm).findViewByPosition(adapterPosition);
        }
        if (itemView == null) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(adapterPosition);
            if (holder != null) {
                itemView = holder.itemView;
            }
        }
        if (itemView == null) {
            return null;
        }
        View card = itemView.findViewById(R.id.layout_card_container);
        if (card == null) {
            card = itemView.findViewById(R.id.fd_movie_card);
        }
        if (card == null) {
            card = itemView.findViewById(R.id.card_root);
        }
        return card;
    }

    /**
     * Climbs from the focused view to the nearest card-id ancestor, then confirms the grid is
     * above that card. Reaching the grid first means focus is inside the grid but outside any
     * card, so the result is false.
     */
    private static boolean isFlatGridPosterFocused(Activity activity, RecyclerView grid) {
        if (activity == null || grid == null) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return false;
        }
        View current = focused;
        while (current != null) {
            if (current.getId() == R.id.layout_card_container
                    || current.getId() == R.id.fd_movie_card
                    || current.getId() == R.id.card_root) {
                for (android.view.ViewParent p = current.getParent(); p != null; p = p.getParent()) {
                    if (p == grid) {
                        return true;
                    }
                }
                return false;
            }
            if (current == grid) {
                return false;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The three button and field ids match directly. Other views match when an ancestor is rl_top
     * or iv_search. The walk stops at rv, so anything inside the grid is never treated as toolbar.
     */
    public static boolean isCatalogToolbarView(View view) {
        if (view == null) {
            return false;
        }
        int id = view.getId();
        if (id == R.id.btn_sidebar_favoritos
                || id == R.id.et_search_filmes
                || id == R.id.et_search_series) {
            return true;
        }
        View current = view;
        while (current != null) {
            if (current.getId() == R.id.rl_top || current.getId() == R.id.iv_search) {
                return true;
            }
            if (current.getId() == R.id.rv) {
                return false;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Tries the preferred id first, unless it is View.NO_ID. Next it tries the first selected item
     * in the fallback order. Last, it takes the first item in that order that accepts focus.
     */
    public static boolean requestTopNavMenuFocus(Activity activity, int preferredMenuId) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (preferredMenuId != View.NO_ID && tryFocusMenuItem(activity, preferredMenuId)) {
            return true;
        }
        final int[] fallbackIds = {
                R.id.ly_movie,
                R.id.ly_series,
                R.id.inicio,
                R.id.ly_live,
                R.id.ly_kids,
                R.id.ly_account,
                R.id.ly_setting,
                R.id.ly_update
        };
        for (int id : fallbackIds) {
            View item = activity.findViewById(id);
            if (item != null && item.isSelected() && tryFocusMenuItem(activity, id)) {
                return true;
            }
        }
        for (int id : fallbackIds) {
            if (tryFocusMenuItem(activity, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a chip root by id, or any view under rv_cat. The walk stops at rv, so poster views
     * never count as chips.
     */
    public static boolean isCatalogCategoryChipView(View view) {
        if (view == null) {
            return false;
        }
        if (view.getId() == R.id.root_category) {
            return true;
        }
        View current = view;
        while (current != null) {
            if (current.getId() == R.id.rv_cat) {
                return true;
            }
            if (current.getId() == R.id.rv) {
                return false;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Makes one synchronous try and queues no retry, after cancelling any queued chip task.
     * Example: position 9 with 5 chips is clamped to 4. The result needs both a successful focus
     * call and the focused chip being at that position.
     */
    public static boolean focusCategoryChipAt(RecyclerView rv, int position) {
        if (rv == null || position < 0 || !rv.isAttachedToWindow()) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int target = Math.min(position, adapter.getItemCount() - 1);
        cancelPendingChipFocus(rv);
        scrollCategoryChipIntoView(rv, target);
        return tryFocusCategoryChipOnce(rv, target) && isCategoryChipFocused(rv, target);
    }

    public static void cancelPendingChipFocus(RecyclerView rv) {
        if (rv == null) {
            return;
        }
        Runnable pending = CHIP_PENDING_BY_RV.remove(rv);
        if (pending != null) {
            rv.removeCallbacks(pending);
        }
    }

    /**
     * Each failed run schedules the next attempt. That put replaces this task in the map and
     * removes its callbacks, so each RecyclerView has one retry chain at a time. A detached
     * RecyclerView ends the chain without retrying.
     */
    private static void scheduleCategoryChipFocus(RecyclerView rv, int position, int attempt) {
        Runnable task = () -> {
            if (!rv.isAttachedToWindow()) {
                CHIP_PENDING_BY_RV.remove(rv);
                return;
            }
            scrollCategoryChipIntoView(rv, position);
            if (tryFocusCategoryChipOnce(rv, position) && isCategoryChipFocused(rv, position)) {
                CHIP_PENDING_BY_RV.remove(rv);
                Log.d(TAG, "CHIP_FOCUS_OK pos=" + position + " attempt=" + attempt);
                return;
            }
            if (attempt + 1 < CHIP_FOCUS_MAX_ATTEMPTS) {
                scheduleCategoryChipFocus(rv, position, attempt + 1);
            } else {
                CHIP_PENDING_BY_RV.remove(rv);
                Log.d(TAG, "CHIP_FOCUS_GIVE_UP pos=" + position + " attempts=" + CHIP_FOCUS_MAX_ATTEMPTS);
            }
        };
        Runnable previous = CHIP_PENDING_BY_RV.put(rv, task);
        if (previous != null) {
            rv.removeCallbacks(previous);
        }
        rv.postDelayed(task, CHIP_FOCUS_RETRY_MS);
    }

    /**
     * Other layout managers get a plain scroll. For a LinearLayoutManager, a chip already fully
     * visible is left alone. Otherwise the chip is placed past the start padding, or 8 px when
     * there is none, plus half the leftover width when its width is known. Example: width 1000
     * with 40 px padding on each side gives a 920 px viewport. A 200 px chip gets offset 40 + (920
     * − 200) / 2 = 400. A chip that is not laid out has width 0 and lands at the edge offset.
     */
    private static void scrollCategoryChipIntoView(RecyclerView rv, int position) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            rv.scrollToPosition(position);
            return;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        View existing = llm.findViewByPosition(position);
        if (existing != null && isChipFullyVisible(rv, existing)) {
            return;
        }
        int edge = rv.getPaddingStart() > 0 ? rv.getPaddingStart() : 8;
        int viewportWidth = rv.getWidth() - rv.getPaddingStart() - rv.getPaddingEnd();
        int chipWidth = existing != null ? existing.getWidth() : 0;
        int offset = edge;
        if (chipWidth > 0 && viewportWidth > 0 && chipWidth < viewportWidth) {
            int centered = Math.max(0, (viewportWidth - chipWidth) / 2);
            offset = edge + centered;
        }
        llm.scrollToPositionWithOffset(position, offset);
    }

    /**
     * getLeft and getRight are relative to the RecyclerView, so the chip must lie wholly inside
     * the padded area.
     */
    private static boolean isChipFullyVisible(RecyclerView rv, View chip) {
        int left = chip.getLeft();
        int right = chip.getRight();
        int start = rv.getPaddingStart();
        int end = rv.getWidth() - rv.getPaddingEnd();
        return left >= start && right <= end;
    }

    /**
     * Looser than isChipFullyVisible: any horizontal overlap with the padded area counts.
     */
    private static boolean isChipInViewport(RecyclerView rv, View chip) {
        int left = chip.getLeft();
        int right = chip.getRight();
        int start = rv.getPaddingStart();
        int end = rv.getWidth() - rv.getPaddingEnd();
        return right > start && left < end;
    }

    /**
     * Climbs from the RecyclerView's focused descendant to the chip root. Hitting rv or rv_cat
     * first means focus is not on a chip. The chip's adapter position comes from the RecyclerView,
     * or from its containing view holder's binding position if that fails.
     */
    private static boolean isCategoryChipFocused(RecyclerView rv, int position) {
        View focused = rv.findFocus();
        if (focused == null) {
            return false;
        }
        View current = focused;
        while (current != null && current.getId() != R.id.root_category) {
            if (current.getId() == R.id.rv || current.getId() == R.id.rv_cat) {
                return false;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (current == null) {
            return false;
        }
        int childPos = rv.getChildAdapterPosition(current);
        if (childPos == RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder holder = rv.findContainingViewHolder(current);
            childPos = holder != null ? holder.getBindingAdapterPosition() : RecyclerView.NO_POSITION;
        }
        return childPos == position;
    }

    /**
     * Fails if the chip is not attached or not focusable after the helper's setup. A chip outside
     * the viewport is scrolled and looked up again. Success requires the position check after
     * either focus request.
     */
    private static boolean tryFocusCategoryChipOnce(RecyclerView rv, int position) {
        View chip = locateCategoryChipView(rv, position);
        if (chip == null) {
            return false;
        }
        TouchFocusUtils.setupClickableFocus(chip, rv.getContext());
        if (!chip.isAttachedToWindow() || !chip.isFocusable()) {
            return false;
        }
        if (!isChipInViewport(rv, chip)) {
            scrollCategoryChipIntoView(rv, position);
            chip = locateCategoryChipView(rv, position);
            if (chip == null || !isChipInViewport(rv, chip)) {
                return false;
            }
        }
        chip.setFocusable(true);
        // Focusable in touch mode lets requestFocus succeed even while the window is in touch
        // mode.
        chip.setFocusableInTouchMode(true);
        if (chip.requestFocus()) {
            return isCategoryChipFocused(rv, position);
        }
        if (chip.requestFocusFromTouch()) {
            return isCategoryChipFocused(rv, position);
        }
        return false;
    }

    /**
     * The view holder lookup is tried first, then the layout manager. Null means the chip at that
     * position is not laid out.
     */
    private static View locateCategoryChipView(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView != null) {
            return holder.itemView;
        }
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm != null) {
            View child = lm.findViewByPosition(position);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Only a visible, focusable and enabled item is asked to take focus. The result is whatever
     * requestFocus reports.
     */
    private static boolean tryFocusMenuItem(Activity activity, int menuItemId) {
        View item = activity.findViewById(menuItemId);
        if (item == null || item.getVisibility() != View.VISIBLE || !item.isFocusable() || !item.isEnabled()) {
            return false;
        }
        return item.requestFocus();
    }

    /**
     * Serves both as the snapshot of suppressed focus settings and as the retry task. Weak
     * references mean a queued run does not keep the activity or RecyclerView reachable.
     */
    private static final class PendingFocus implements Runnable {
        final WeakReference<Activity> activityRef;
        final WeakReference<RecyclerView> catalogRef;
        final Runnable preparePosters;
        /**
         * Number of failed runs so far. Compared against MAX_POST_ATTEMPTS.
         */
        int attempt;
        /**
         * The constructor clamps this to zero or more.
         */
        int targetAdapterPosition = -1;
        boolean menuSuppressed;
        boolean toolbarSuppressed;
        boolean priorMenuBarFocusable;
        boolean priorMenuBarFocusableInTouchMode;
        int priorMenuBarDescendantFocus;
        int priorToolbarDescendantFocus;

        PendingFocus(Activity activity, RecyclerView catalogRv, Runnable preparePosters) {
            this(activity, catalogRv, preparePosters, 0);
        }

        PendingFocus(Activity activity, RecyclerView catalogRv, Runnable preparePosters, int targetAdapterPosition) {
            this.activityRef = new WeakReference<>(activity);
            this.catalogRef = new WeakReference<>(catalogRv);
            this.preparePosters = preparePosters;
            this.targetAdapterPosition = Math.max(0, targetAdapterPosition);
        }

        /**
         * Each run repeats the prepare hook and one focus attempt. On success it releases
         * suppression and unregisters itself. On failure it counts the attempt and reposts itself
         * after POST_DELAY_MS, until MAX_POST_ATTEMPTS is reached, when it logs poster diagnostics
         * and stops.
         */
        @Override
        public void run() {
            Activity activity = activityRef.get();
            RecyclerView catalogRv = catalogRef.get();
            // Once the activity or view is gone or finishing, the run stops. A collected activity
            // makes the release return without restoring.
            if (activity == null || catalogRv == null || activity.isFinishing()) {
                releaseFocusSuppression(activity, this);
                return;
            }
            if (preparePosters != null) {
                preparePosters.run();
            }
            boolean ok;
            if (targetAdapterPosition >= 0) {
                ok = tryFocusFlatPosterAt(activity, catalogRv, targetAdapterPosition, this);
                if (ok) {
                    Log.d(TAG, "FOCUS_OK FLAT attempt=" + attempt + " pos=" + targetAdapterPosition
                            + " target=" + TouchFocusUtils.describeView(activity.getCurrentFocus()));
                    releaseFocusSuppression(activity, this);
                    PENDING_BY_RV.remove(catalogRv);
                    return;
                }
            } else {
                ok = tryFocusFirstPoster(activity, catalogRv, this);
                if (ok) {
                    Log.d(TAG, "FOCUS_OK attempt=" + attempt + " target=" + TouchFocusUtils.describeView(activity.getCurrentFocus()));
                    releaseFocusSuppression(activity, this);
                    PENDING_BY_RV.remove(catalogRv);
                    return;
                }
            }
            attempt++;
            if (attempt >= MAX_POST_ATTEMPTS) {
                // Looks the poster up again only for the give-up log, to show whether it existed
                // and was focusable.
                View poster = targetAdapterPosition >= 0
                        ? locateFlatPoster(catalogRv, targetAdapterPosition)
                        : locateFirstPoster(catalogRv);
                Log.d(TAG, "FOCUS_GIVE_UP attempts=" + attempt + " pos=" + targetAdapterPosition
                        + " poster=" + (poster != null)
                        + " posterFocusable=" + (poster != null && poster.isFocusable())
                        + " current=" + TouchFocusUtils.describeView(activity.getCurrentFocus()));
                releaseFocusSuppression(activity, this);
                PENDING_BY_RV.remove(catalogRv);
                return;
            }
            catalogRv.postDelayed(this, POST_DELAY_MS);
        }
    }
}
