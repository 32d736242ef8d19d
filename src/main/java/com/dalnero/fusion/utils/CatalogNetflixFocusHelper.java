/*
 * Keeps key focus on poster cards in a vertical catalog list whose rows each hold a horizontal
 * nested list, and keeps it off the list containers themselves. When focus lands on a container,
 * the code walks up from the focused view to find its row and column, scrolls the outer list to
 * that row and requests focus on the card there. It tries once immediately and once more in a
 * posted runnable after layout. Poster lookup always goes from row to nested list to item view to
 * card container, and falls back to attached children when the layout manager cannot supply a view
 * for a position. Every focus attempt is confirmed by checking that the focused view sits in a
 * card inside the same vertical list.
 */
package com.dalnero.fusion.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;

public final class CatalogNetflixFocusHelper {

    private CatalogNetflixFocusHelper() {}

    /**
     * Row is an adapter position in the vertical list and column is an adapter position in that
     * row's nested list; only resolveFocusCoords creates these.
     */
    public static final class FocusCoords {
        public final int rowIndex;
        public final int colIndex;

        public FocusCoords(int rowIndex, int colIndex) {
            this.rowIndex = rowIndex;
            this.colIndex = colIndex;
        }
    }

    /**
     * Views with these four list ids are treated as containers that must not keep focus. Null
     * returns false.
     */
    public static boolean isCatalogContainerView(View view) {
        if (view == null) return false;
        int id = view.getId();
        return id == R.id.rv
                || id == R.id.rv_category_items
                || id == R.id.rv_cat
                || id == R.id.rv_mobile;
    }

    /**
     * Does nothing and returns false unless the focused view is a container. When no coordinates
     * resolve, for example when focus is on the outer list itself, which has no row ancestor, it
     * uses row 0 and preferredCol clamped to at least 0, so -3 becomes column 0.
     */
    public static boolean redirectFocusFromCatalogContainer(View focused, RecyclerView verticalCatalogRv, int preferredCol) {
        if (focused == null || verticalCatalogRv == null || !isCatalogContainerView(focused)) {
            return false;
        }
        FocusCoords coords = resolveFocusCoords(verticalCatalogRv, focused);
        int row = coords != null ? coords.rowIndex : 0;
        int col = coords != null ? coords.colIndex : Math.max(0, preferredCol);
        return focusPosterAt(verticalCatalogRv, row >= 0 ? row : 0, col);
    }

    /**
     * Strips focusability and the focus highlight from the outer list and from each attached
     * nested row list, so focus can only settle on cards. Only children attached at call time are
     * touched, so rows bound later need this to run again. A null context skips the card setup but
     * still strips the containers.
     */
    public static void enforcePosterOnlyFocusPolicy(RecyclerView verticalCatalogRv, Context context) {
        if (verticalCatalogRv == null) return;
        verticalCatalogRv.setFocusable(false);
        verticalCatalogRv.setFocusableInTouchMode(false);
        verticalCatalogRv.setDefaultFocusHighlightEnabled(false);
        for (int i = 0; i < verticalCatalogRv.getChildCount(); i++) {
            View rowRoot = verticalCatalogRv.getChildAt(i);
            if (rowRoot == null) continue;
            // A row without a nested list is treated as a single-card row, and its card container
            // is prepared instead.
            View nested = rowRoot.findViewById(R.id.rv_category_items);
            if (nested instanceof RecyclerView) {
                RecyclerView nestedRv = (RecyclerView) nested;
                nestedRv.setFocusable(false);
                nestedRv.setFocusableInTouchMode(false);
                nestedRv.setDefaultFocusHighlightEnabled(false);
                for (int j = 0; j < nestedRv.getChildCount(); j++) {
                    View card = resolveCardFromItemView(nestedRv.getChildAt(j));
                    if (card != null && context != null) TouchFocusUtils.setupClickableFocus(card, context);
                }
            } else {
                View card = findPosterInCategoryRow(rowRoot, 0);
                if (card != null && context != null) TouchFocusUtils.setupClickableFocus(card, context);
            }
        }
    }

    /**
     * Returns the card at colIndex in a row, or null. Rows with no nested list return their own
     * card container. With a LinearLayoutManager it first asks for the view at that adapter
     * position; if that item is not laid out, it falls back to a child index rather than an
     * adapter position.
     */
    public static View findPosterInCategoryRow(View categoryRowView, int colIndex) {
        if (categoryRowView == null) return null;
        RecyclerView nestedRv = categoryRowView.findViewById(R.id.rv_category_items);
        if (nestedRv == null) {
            View card = categoryRowView.findViewById(R.id.layout_card_container);
            return isPosterCandidate(card) ? card : null;
        }
        int targetCol = Math.max(0, colIndex);
        LinearLayoutManager lm = null;
        if (nestedRv.getLayoutManager() instanceof LinearLayoutManager) {
            lm = (LinearLayoutManager) nestedRv.getLayoutManager();
        }
        if (lm != null) {
            View target = resolveCardFromItemView(lm.findViewByPosition(targetCol));
            if (isPosterCandidate(target)) return target;
        }
        int childCount = nestedRv.getChildCount();
        if (childCount <= 0) return null;
        // Example: column 7 with 4 attached children picks child 3, the last one attached.
        int safeIndex = Math.min(targetCol, childCount - 1);
        View fallback = resolveCardFromItemView(nestedRv.getChildAt(safeIndex));
        return isPosterCandidate(fallback) ? fallback : null;
    }

    /**
     * Prefers a poster in a row the layout manager reports visible, then falls back to attached
     * rows in child order.
     */
    public static View findFirstPosterCandidateInVerticalList(RecyclerView verticalRv) {
        if (verticalRv == null) return null;
        View visibleCandidate = findFirstVisiblePosterInVerticalList(verticalRv);
        if (isPosterCandidate(visibleCandidate)) return visibleCandidate;
        return findFirstPosterInVerticalList(verticalRv);
    }

    /**
     * Checks column 0 of each visible row in position order. Non-linear layouts go straight to the
     * attached-child scan, and so does the case where no visible row yields a card.
     */
    public static View findFirstVisiblePosterInVerticalList(RecyclerView verticalRv) {
        if (verticalRv == null) return null;
        RecyclerView.LayoutManager lm = verticalRv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return findFirstPosterInVerticalList(verticalRv);
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int first = llm.findFirstVisibleItemPosition();
        // When both bounds are NO_POSITION, the loop checks only position 0, which yields null if
        // that row is not laid out.
        if (first == RecyclerView.NO_POSITION) first = 0;
        int last = llm.findLastVisibleItemPosition();
        if (last == RecyclerView.NO_POSITION) last = first;
        for (int i = first; i <= last; i++) {
            View row = llm.findViewByPosition(i);
            View poster = findPosterInCategoryRow(row, 0);
            if (isPosterCandidate(poster)) return poster;
        }
        return findFirstPosterInVerticalList(verticalRv);
    }

    /**
     * Scans attached rows by child index and takes column 0 of the first row that has a usable
     * card.
     */
    public static View findFirstPosterInVerticalList(RecyclerView verticalRv) {
        if (verticalRv == null || verticalRv.getChildCount() <= 0) return null;
        for (int i = 0; i < verticalRv.getChildCount(); i++) {
            View row = verticalRv.getChildAt(i);
            View poster = findPosterInCategoryRow(row, 0);
            if (isPosterCandidate(poster)) return poster;
        }
        return null;
    }

    /**
     * A negative row, a missing adapter or an empty adapter returns false. The row is clamped to
     * the last item, so row 12 in an 8-row list becomes 7. The result reflects only the immediate
     * attempt, so false may still be followed by a successful deferred focus.
     */
    public static boolean focusPosterAt(RecyclerView verticalRv, int rowIndex, int colIndex) {
        if (verticalRv == null || rowIndex < 0) return false;
        int itemCount = verticalRv.getAdapter() != null ? verticalRv.getAdapter().getItemCount() : 0;
        if (itemCount <= 0) return false;

        int targetRow = Math.min(rowIndex, itemCount - 1);
        int targetCol = Math.max(0, colIndex);
        verticalRv.scrollToPosition(targetRow);
        // Runs after the scroll has laid out the target row, which may not exist yet when the
        // immediate attempt below runs.
        verticalRv.post(() -> {
            RecyclerView.LayoutManager lm = verticalRv.getLayoutManager();
            if (!(lm instanceof LinearLayoutManager)) return;
            View row = ((LinearLayoutManager) lm).findViewByPosition(targetRow);
            View target = findPosterInCategoryRow(row, targetCol);
            boolean ok = requestFocusOnPoster(target, verticalRv.getContext());
            // Focus was granted but did not end up in a card inside this list, so it is requested
            // once more.
            if (ok && !isPosterFocusInCatalog(verticalRv, verticalRv.findFocus())) {
                requestFocusOnPoster(target, verticalRv.getContext());
            }
        });

        LinearLayoutManager lm = null;
        if (verticalRv.getLayoutManager() instanceof LinearLayoutManager) {
            lm = (LinearLayoutManager) verticalRv.getLayoutManager();
        }
        // Uses whatever row view is already laid out; before scrolling completes this is often
        // null, which makes the immediate attempt fail.
        View immediateTarget = findPosterInCategoryRow(lm != null ? lm.findViewByPosition(targetRow) : null, targetCol);
        boolean focusedNow = requestFocusOnPoster(immediateTarget, verticalRv.getContext());
        if (!focusedNow) return false;
        return isPosterFocusInCatalog(verticalRv, verticalRv.findFocus());
    }

    /**
     * Walks up parents to the first ancestor with the category_row_root id, recording any nested
     * row list passed on the way. The row comes from the outer adapter position, or from the
     * containing holder's binding position if that fails; an unresolved row returns null. The
     * column defaults to 0.
     */
    public static FocusCoords resolveFocusCoords(RecyclerView verticalRv, View focused) {
        if (verticalRv == null || focused == null) return null;
        View rowRoot = null;
        RecyclerView nestedRv = null;
        View cursor = focused;
        while (cursor != null) {
            if (cursor.getId() == R.id.category_row_root) {
                rowRoot = cursor;
                break;
            }
            if (cursor instanceof RecyclerView && cursor.getId() == R.id.rv_category_items) {
                nestedRv = (RecyclerView) cursor;
            }
            ViewParent p = cursor.getParent();
            cursor = p instanceof View ? (View) p : null;
        }
        if (rowRoot == null) return null;
        int rowIndex = verticalRv.getChildAdapterPosition(rowRoot);
        if (rowIndex == RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder vh = verticalRv.findContainingViewHolder(rowRoot);
            if (vh != null) rowIndex = vh.getBindingAdapterPosition();
        }
        if (rowIndex == RecyclerView.NO_POSITION) return null;
        int colIndex = 0;
        if (nestedRv != null) {
            cursor = focused;
            // Climbs to the item view, which is the ancestor whose direct parent is the nested
            // list; its adapter position there is the column.
            while (cursor != null && cursor.getParent() != nestedRv) {
                ViewParent p = cursor.getParent();
                cursor = p instanceof View ? (View) p : null;
            }
            if (cursor != null) {
                int pos = nestedRv.getChildAdapterPosition(cursor);
                colIndex = pos == RecyclerView.NO_POSITION ? 0 : pos;
            }
        }
        return new FocusCoords(rowIndex, colIndex);
    }

    /**
     * True when verticalRv is the view itself or any of its ancestors.
     */
    public static boolean isFocusInsideVerticalCatalog(RecyclerView verticalRv, View view) {
        if (verticalRv == null || view == null) return false;
        View cursor = view;
        while (cursor != null) {
            if (cursor == verticalRv) return true;
            ViewParent p = cursor.getParent();
            cursor = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Falls back to the item view itself when it has no card container child, so items whose root
     * is the card still resolve.
     */
    public static View resolveCardFromItemView(View itemView) {
        if (itemView == null) return null;
        View card = itemView.findViewById(R.id.layout_card_container);
        return card != null ? card : itemView;
    }

    /**
     * Container ids are rejected outright. Otherwise the view counts only if it or an ancestor is
     * a card container that is itself inside verticalRv.
     */
    public static boolean isPosterFocusInCatalog(RecyclerView verticalRv, View focused) {
        if (verticalRv == null || focused == null) return false;
        if (isCatalogContainerView(focused)) return false;
        View cursor = focused;
        while (cursor != null) {
            if (cursor.getId() == R.id.layout_card_container) {
                return isFocusInsideVerticalCatalog(verticalRv, cursor);
            }
            ViewParent p = cursor.getParent();
            cursor = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Unwraps ContextWrapper layers until it finds the hosting Activity, then focuses the view
     * with that id only if it is focusable. It returns false for NO_ID, when no Activity is found,
     * when the view is missing, or when focus is refused.
     */
    public static boolean requestMenuFocus(View anyView, int menuFocusLeftId) {
        if (anyView == null || menuFocusLeftId == View.NO_ID) return false;
        Activity activity = null;
        Context context = anyView.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (activity == null) return false;
        View target = activity.findViewById(menuFocusLeftId);
        return target != null && target.isFocusable() && target.requestFocus();
    }

    private static boolean isFocusReady(View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    /**
     * Focusability is not checked here because requestFocusOnPoster makes the card focusable
     * itself.
     */
    private static boolean isPosterCandidate(View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isEnabled();
    }

    /**
     * Prepares the card and makes it focusable, including in touch mode, before asking for focus.
     * It then tries touch focus, then a FOCUS_DOWN request, then a plain request, and reports
     * whether any of these succeeded.
     */
    public static boolean requestFocusOnPoster(View poster, Context context) {
        if (poster == null || context == null) return false;
        TouchFocusUtils.setupClickableFocus(poster, context);
        poster.setFocusable(true);
        poster.setFocusableInTouchMode(true);
        boolean ok = poster.requestFocusFromTouch();
        if (!ok) {
            ok = poster.requestFocus(View.FOCUS_DOWN);
        }
        if (!ok) {
            ok = poster.requestFocus();
        }
        return ok;
    }

    /**
     * Uses the Activity's current focus only when the list's context is an Activity itself;
     * otherwise, or when nothing is focused there, it searches the root view tree.
     */
    public static View resolveFocusedView(RecyclerView verticalRv) {
        if (verticalRv == null) return null;
        Context context = verticalRv.getContext();
        if (context instanceof Activity) {
            View current = ((Activity) context).getCurrentFocus();
            if (current != null) return current;
        }
        View root = verticalRv.getRootView();
        return root != null ? root.findFocus() : null;
    }

    public static boolean isPosterFocusApplied(RecyclerView verticalRv) {
        return isPosterFocusInCatalog(verticalRv, resolveFocusedView(verticalRv));
    }

    /**
     * Scrolls the outer list, and then the first row's nested list, to the start, running
     * reapplyPolicy after each scroll so newly attached views get the poster-only setup. The first
     * row is adapter position 0 if laid out, else the first attached child. Success needs both the
     * focus grant and a confirmed card focus.
     */
    public static boolean requestFocusOnFirstPosterWithLayout(RecyclerView verticalRv, Runnable reapplyPolicy) {
        if (verticalRv == null) return false;
        Context context = verticalRv.getContext();
        if (context == null) return false;

        verticalRv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        verticalRv.scrollToPosition(0);
        if (reapplyPolicy != null) reapplyPolicy.run();

        RecyclerView.LayoutManager lm = verticalRv.getLayoutManager();
        View firstRow = lm instanceof LinearLayoutManager
                ? ((LinearLayoutManager) lm).findViewByPosition(0)
                : null;
        if (firstRow == null && verticalRv.getChildCount() > 0) {
            firstRow = verticalRv.getChildAt(0);
        }
        if (firstRow == null) return false;

        RecyclerView nested = firstRow.findViewById(R.id.rv_category_items);
        if (nested != null) {
            nested.scrollToPosition(0);
            if (reapplyPolicy != null) reapplyPolicy.run();
        }

        View target = findPosterInCategoryRow(firstRow, 0);
        if (target == null) return false;

        // Focus held by the sidebar favourites button or either search field is cleared before the
        // request; other focused views are left as they are.
        View current = resolveFocusedView(verticalRv);
        if (current != null && current != target) {
            int id = current.getId();
            if (id == R.id.btn_sidebar_favoritos
                    || id == R.id.et_search_filmes
                    || id == R.id.et_search_series) {
                current.clearFocus();
            }
        }

        boolean focused = requestFocusOnPoster(target, context);
        if (!focused) return false;
        return isPosterFocusApplied(verticalRv);
    }

    /**
     * Makes up to maxAttempts back-to-back rounds. Each runs onEachAttempt, tries the first
     * visible or first attached poster, then tries column 0 of adapter row 0, or of the first
     * child for non-linear layouts. If every round fails, it ends with
     * requestFocusOnFirstPosterWithLayout, passing onEachAttempt as the reapply step. maxAttempts
     * of 0 or less returns false without that fallback.
     */
    public static boolean requestFirstPosterFocus(RecyclerView verticalRv, int maxAttempts, Runnable onEachAttempt) {
        if (verticalRv == null || maxAttempts <= 0) return false;

        verticalRv.scrollToPosition(0);
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            if (onEachAttempt != null) onEachAttempt.run();

            View target = findFirstVisiblePosterInVerticalList(verticalRv);
            if (target == null) {
                target = findFirstPosterInVerticalList(verticalRv);
            }
            if (target != null && requestFocusOnPoster(target, verticalRv.getContext()) && isPosterFocusApplied(verticalRv)) {
                return true;
            }

            View firstRow = null;
            RecyclerView.LayoutManager lm = verticalRv.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                firstRow = ((LinearLayoutManager) lm).findViewByPosition(0);
            } else if (verticalRv.getChildCount() > 0) {
                firstRow = verticalRv.getChildAt(0);
            }
            View poster = findPosterInCategoryRow(firstRow, 0);
            if (poster != null && requestFocusOnPoster(poster, verticalRv.getContext()) && isPosterFocusApplied(verticalRv)) {
                return true;
            }
        }
        return requestFocusOnFirstPosterWithLayout(verticalRv, onEachAttempt);
    }
}
