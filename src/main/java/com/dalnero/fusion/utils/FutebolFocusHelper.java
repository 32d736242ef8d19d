/*
 * Routes D-pad focus and activation keys among three RecyclerViews (ids menu_esportes,
 * reciclecategoryjogo and listview) arranged left to right, plus a top menu. The per-column key
 * handlers first try an activation click. Otherwise they resolve the item's adapter position by
 * walking up its parent chain and move focus to an adjacent position in the same list, to the same
 * index in a neighbouring list, or to the top menu. Moving to a position scrolls it into view only
 * when the laid-out child is not fully inside the list's padded area, then posts staggered focus
 * attempts so binding and layout can finish. Lists are looked up through the source view's root
 * first and through the Activity unwrapped from the Context second.
 */
package com.dalnero.fusion.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;

public final class FutebolFocusHelper {

    /**
     * Used both as the focus target for requestTopMenuFocus and as a stop marker in
     * isFutebolContentView's ancestor walk.
     */
    public static final int TOP_MENU_ID = R.id.ly_account;

    private FutebolFocusHelper() {}

    /**
     * Returns false without trying when the Context does not unwrap to an Activity; otherwise the
     * result comes from CatalogDpadNavigation.
     */
    public static boolean requestTopMenuFocus(@NonNull Context context) {
        Activity activity = resolveActivity(context);
        if (activity == null) {
            return false;
        }
        return CatalogDpadNavigation.requestTopNavMenuFocus(activity, TOP_MENU_ID);
    }

    /**
     * With no source view, the list is looked up only in the Activity found from the Context.
     */
    public static boolean focusVerticalGridChild(
            @NonNull Context context, int recyclerViewId, int position) {
        return focusVerticalGridChild(context, null, recyclerViewId, position);
    }

    /**
     * Positions past the end are clamped rather than rejected: position 9 in a 4-item adapter
     * becomes 3. A missing list, a negative position or an empty adapter gives false. Otherwise
     * the result is requestFocusOnPosition's, which is true once the attempts are posted, even if
     * focus never lands.
     */
    public static boolean focusVerticalGridChild(
            @NonNull Context context, @Nullable View sourceView, int recyclerViewId, int position) {
        RecyclerView rv = findRecyclerView(context, sourceView, recyclerViewId);
        if (rv == null || position < 0) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int safePos = Math.min(position, adapter.getItemCount() - 1);
        scrollGridToPositionIfNeeded(rv, safePos);
        return requestFocusOnPosition(rv, safePos);
    }

    /**
     * Skips scrolling when the child is already fully visible. For VerticalGridView,
     * setSelectedPosition is tried first and scrollToPosition is used only if it throws or the
     * list is a plain RecyclerView.
     */
    private static void scrollGridToPositionIfNeeded(@NonNull RecyclerView rv, int position) {
        if (isGridChildVisibleEnough(rv, position)) return;
        if (rv instanceof VerticalGridView) {
            try {
                ((VerticalGridView) rv).setSelectedPosition(position);
                return;
            } catch (Exception ignored) {
            }
        }
        rv.scrollToPosition(position);
    }

    /**
     * Fully visible means the child's top and bottom lie inside the list's padded box. With height
     * 600 and 20 px padding on each side, the box is 20..580, so a child at 560..640 fails. A
     * position with no laid-out view gives false. A list not yet measured, whose box is empty,
     * falls back to child.isShown().
     */
    private static boolean isGridChildVisibleEnough(@NonNull RecyclerView rv, int position) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm == null) return false;
        View child = lm.findViewByPosition(position);
        if (child == null) return false;
        int top = child.getTop();
        int bottom = child.getBottom();
        int contentTop = rv.getPaddingTop();
        int contentBottom = rv.getHeight() - rv.getPaddingBottom();
        if (contentBottom <= contentTop) return child.isShown();
        return top >= contentTop && bottom <= contentBottom;
    }

    /**
     * Unlike focusVerticalGridChild, an out-of-range target is rejected instead of clamped, so
     * focus stops at the list's ends. A view already laid out at the target is focused directly.
     * Scrolling and delayed attempts are used only when no such view exists or it refuses focus.
     */
    private static boolean focusAdjacentGridItem(
            @NonNull Context context, @Nullable View sourceView, int recyclerViewId, int targetPosition) {
        RecyclerView rv = findRecyclerView(context, sourceView, recyclerViewId);
        if (rv == null || targetPosition < 0) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        if (adapter == null || targetPosition >= adapter.getItemCount()) {
            return false;
        }
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm != null) {
            View target = lm.findViewByPosition(targetPosition);
            if (target != null && requestFocusOnViewTree(target)) {
                return true;
            }
        }
        scrollGridToPositionIfNeeded(rv, targetPosition);
        return requestFocusOnPosition(rv, targetPosition);
    }

    // Posts several staggered focus attempts so the item can be bound and laid out first.
    private static boolean requestFocusOnPosition(@NonNull RecyclerView rv, int position) {
        // Four attempts at 0, 48, 96 and 144 ms. Once one attempt lands focus on the item, the
        // remaining ones do nothing.
        final boolean[] landed = {false};
        for (int attempt = 0; attempt < 4; attempt++) {
            final int delay = attempt * 48;
            rv.postDelayed(() -> {
                if (landed[0]) return;
                // Prefers the holder bound to the adapter position. If none is found, it falls
                // back to whatever view the layout manager holds at that layout position.
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
                if (holder == null && rv.getLayoutManager() != null) {
                    View child = rv.getLayoutManager().findViewByPosition(position);
                    if (child != null) {
                        landed[0] = requestFocusOnViewTree(child);
                        return;
                    }
                }
                if (holder != null && holder.itemView != null) {
                    landed[0] = requestFocusOnViewTree(holder.itemView);
                }
            }, delay);
        }
        // Returned before any posted attempt has run, so this never reports whether focus actually
        // landed.
        return true;
    }

    /**
     * Focus goes to the first visible focusable view found depth-first, starting with the view
     * itself, or to the view itself if none is found. requestFocusFromTouch is tried only when
     * plain requestFocus refuses; it leaves touch mode before focusing.
     */
    private static boolean requestFocusOnViewTree(@NonNull View view) {
        View focusTarget = findFocusableView(view);
        if (focusTarget != null) {
            view = focusTarget;
        }
        TouchFocusUtils.setupClickableFocus(view, view.getContext());
        if (view.requestFocus()) return true;
        return view.requestFocusFromTouch();
    }

    @Nullable
    private static View findFocusableView(@NonNull View view) {
        // Only the view's own visibility is checked, not that of its ancestors.
        if (view.isFocusable() && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFocusableView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Nullable
    private static RecyclerView findRecyclerView(
            @NonNull Context context, @Nullable View sourceView, int recyclerViewId) {
        // The lookup through the source view's root comes first, so a list in the source view's
        // own window hierarchy is found even if it is not in the Activity's content. An id that
        // matches a non-RecyclerView view falls through to the next lookup and then to null.
        if (sourceView != null) {
            View root = sourceView.getRootView();
            if (root != null) {
                View found = root.findViewById(recyclerViewId);
                if (found instanceof RecyclerView) {
                    return (RecyclerView) found;
                }
            }
        }
        Activity activity = resolveActivity(context);
        if (activity != null) {
            View found = activity.findViewById(recyclerViewId);
            if (found instanceof RecyclerView) {
                return (RecyclerView) found;
            }
        }
        return null;
    }

    // Falls back to 0 when the view is not inside the grid or has no adapter position.
    public static int resolveChildPositionInGrid(@Nullable View itemRoot, int gridId) {
        // A null view gives -1, which the key handlers turn into 0 with Math.max before use.
        if (itemRoot == null) return -1;
        View current = itemRoot;
        while (current != null) {
            android.view.ViewParent viewParent = current.getParent();
            // Walks up until some ancestor's parent is the list with the given id, so a view
            // nested deep inside an item resolves to that item's adapter position.
            if (viewParent instanceof RecyclerView && ((View) viewParent).getId() == gridId) {
                int position = ((RecyclerView) viewParent).getChildAdapterPosition(current);
                return position != RecyclerView.NO_POSITION ? position : 0;
            }
            current = viewParent instanceof View ? (View) viewParent : null;
        }
        return 0;
    }

    /**
     * True when the view's class simple name contains ProfessionalGameCard, or when the view or
     * any of its ancestors has the listview id.
     */
    public static boolean isFutebolGameFocus(@Nullable View focused) {
        if (focused == null) return false;
        String cls = focused.getClass().getSimpleName();
        if (cls.contains("ProfessionalGameCard")) return true;
        View current = focused;
        while (current != null) {
            if (current.getId() == R.id.listview) return true;
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Three sources are tried in order. First, the adapter position of the focused view's ancestor
     * that is a direct child of listview. Next, a VerticalGridView's selected position. Last, the
     * adapter position of the list's focused child. NO_POSITION is returned when none of them
     * gives a position.
     */
    public static int resolveGameListPosition(@Nullable View focused, @Nullable RecyclerView listView) {
        if (focused != null) {
            View current = focused;
            while (current != null) {
                android.view.ViewParent parent = current.getParent();
                if (parent instanceof RecyclerView && ((View) parent).getId() == R.id.listview) {
                    int position = ((RecyclerView) parent).getChildAdapterPosition(current);
                    // A NO_POSITION child does not stop the walk; it continues toward the root in
                    // case an outer listview holds the view.
                    if (position != RecyclerView.NO_POSITION) {
                        return position;
                    }
                }
                current = parent instanceof View ? (View) parent : null;
            }
        }
        if (listView instanceof VerticalGridView) {
            int selected = ((VerticalGridView) listView).getSelectedPosition();
            if (selected >= 0) {
                return selected;
            }
        }
        if (listView != null) {
            View listChild = listView.getFocusedChild();
            if (listChild != null) {
                int fromChild = listView.getChildAdapterPosition(listChild);
                if (fromChild != RecyclerView.NO_POSITION) {
                    return fromChild;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Walks up from the focused view and stops at the first ancestor whose id is in either set. A
     * content id gives true, a top-menu, inicio or ly_movie id gives false, and whichever comes
     * first decides. With no match at all, only the class-name check remains.
     */
    public static boolean isFutebolContentView(@Nullable View focused) {
        if (focused == null) return false;
        View current = focused;
        while (current != null) {
            int id = current.getId();
            if (id == R.id.football_root_container
                    || id == R.id.menu_esportes
                    || id == R.id.reciclecategoryjogo
                    || id == R.id.listview
                    || id == R.id.linear_esporte
                    || id == R.id.linearcamp) {
                return true;
            }
            if (id == TOP_MENU_ID || id == R.id.inicio || id == R.id.ly_movie) {
                return false;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return focused.getClass().getSimpleName().contains("ProfessionalGameCard");
    }

    /**
     * True only for content views whose index in their list resolves to 0 or less. A null index,
     * meaning the position could not be resolved, keeps focus where it is.
     */
    public static boolean shouldMoveToTopMenuOnUp(@Nullable View focused) {
        if (focused == null || !isFutebolContentView(focused)) {
            return false;
        }
        Integer column = resolveFutebolColumnPosition(focused);
        return column != null && column <= 0;
    }

    /**
     * During the walk, a view that is one of the three lists gives 0, and a view that is a direct
     * child of one of them gives its adapter position, or 0 for NO_POSITION. After the walk,
     * linearcamp views and ProfessionalGameCard views get one more position lookup. Anything else
     * gives null.
     */
    @Nullable
    private static Integer resolveFutebolColumnPosition(@NonNull View focused) {
        View current = focused;
        while (current != null) {
            int id = current.getId();
            if (id == R.id.menu_esportes || id == R.id.reciclecategoryjogo || id == R.id.listview) {
                return 0;
            }
            android.view.ViewParent parent = current.getParent();
            if (parent instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) parent;
                int gridId = rv.getId();
                if (gridId == R.id.menu_esportes || gridId == R.id.reciclecategoryjogo || gridId == R.id.listview) {
                    int position = rv.getChildAdapterPosition(current);
                    return position != RecyclerView.NO_POSITION ? position : 0;
                }
            }
            current = parent instanceof View ? (View) parent : null;
        }
        if (focused.getId() == R.id.linearcamp) {
            int position = resolveChildPositionInGrid(focused, R.id.reciclecategoryjogo);
            return position != RecyclerView.NO_POSITION ? position : 0;
        }
        if (focused.getClass().getSimpleName().contains("ProfessionalGameCard")) {
            int position = resolveChildPositionInGrid(focused, R.id.listview);
            return position != RecyclerView.NO_POSITION ? position : 0;
        }
        return null;
    }

    /**
     * Acts only on ACTION_DOWN of an activation key. The target is the view itself if clickable,
     * else the nearest ancestor that is both clickable and focusable. The target must be shown and
     * enabled, and the result is what performClick returns.
     */
    public static boolean performActivationClick(@NonNull View view, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !isActivationKey(keyCode)) {
            return false;
        }
        View target = view.isClickable() ? view : findClickableAncestor(view);
        return target != null && target.isShown() && target.isEnabled() && target.performClick();
    }

    @Nullable
    private static View findClickableAncestor(@NonNull View view) {
        View current = view;
        while (current != null) {
            if (current.isClickable() && current.isFocusable()) {
                return current;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Handles an activation key sent to the list itself. It tries the focused descendant, then the
     * focused direct child, then the VerticalGridView's selected position, using 0 when nothing is
     * selected and the adapter has items. If no laid-out view at that position clicks, it focuses
     * the position and posts one click for later. In that case the key counts as consumed whether
     * or not the later click happens.
     */
    public static boolean handleGamesGridKey(@NonNull View view, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !isActivationKey(keyCode)) {
            return false;
        }
        if (!(view instanceof RecyclerView)) {
            return false;
        }
        RecyclerView rv = (RecyclerView) view;
        View focused = rv.findFocus();
        if (focused != null && focused != rv && performActivationClick(focused, keyCode, event)) {
            return true;
        }
        View child = rv.getFocusedChild();
        if (child != null && performActivationClick(child, keyCode, event)) {
            return true;
        }
        if (rv instanceof VerticalGridView) {
            int position = ((VerticalGridView) rv).getSelectedPosition();
            if (position < 0 && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) {
                position = 0;
            }
            if (position >= 0) {
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                View child2 = lm != null ? lm.findViewByPosition(position) : null;
                if (child2 != null && child2.performClick()) {
                    return true;
                }
                focusVerticalGridChild(view.getContext(), rv, R.id.listview, position);
                final int capturePos = position;
                // Posted so the click runs after the scroll and layout queued by
                // focusVerticalGridChild; it is skipped if the view is still absent then.
                rv.post(() -> {
                    RecyclerView.LayoutManager lm2 = rv.getLayoutManager();
                    View v = lm2 != null ? lm2.findViewByPosition(capturePos) : null;
                    if (v != null) {
                        v.performClick();
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Sport items: Up moves to the previous item, or to the top menu from the first. Down moves to
     * the next item but is consumed at the last one, so focus does not leave the list. Left always
     * goes to the top menu. Right focuses the same index in the championship list, clamped there:
     * index 5 with 3 championships lands on 2.
     */
    public static boolean handleSportItemKey(@NonNull View itemView, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (performActivationClick(itemView, keyCode, event)) {
            return true;
        }
        Context context = itemView.getContext();
        int position = resolveChildPositionInGrid(itemView, R.id.menu_esportes);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (position > 0) {
                return focusAdjacentGridItem(context, itemView, R.id.menu_esportes, position - 1);
            }
            return requestTopMenuFocus(context);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            RecyclerView rv = findRecyclerView(context, itemView, R.id.menu_esportes);
            // A missing list or adapter gives a count of 0, so the range check fails and the key
            // is simply consumed.
            int count = rv != null && rv.getAdapter() != null ? rv.getAdapter().getItemCount() : 0;
            if (position >= 0 && position < count - 1) {
                return focusAdjacentGridItem(context, itemView, R.id.menu_esportes, position + 1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return requestTopMenuFocus(context);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return focusVerticalGridChild(context, itemView, R.id.reciclecategoryjogo, Math.max(0, position));
        }
        return false;
    }

    /**
     * Same vertical rules as sport items. Left and Right focus the same index in the sports list
     * and the games list, each clamped to that list's size.
     */
    public static boolean handleChampionshipItemKey(@NonNull View itemView, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (performActivationClick(itemView, keyCode, event)) {
            return true;
        }
        Context context = itemView.getContext();
        int position = resolveChildPositionInGrid(itemView, R.id.reciclecategoryjogo);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (position > 0) {
                return focusAdjacentGridItem(context, itemView, R.id.reciclecategoryjogo, position - 1);
            }
            return requestTopMenuFocus(context);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            RecyclerView rv = findRecyclerView(context, itemView, R.id.reciclecategoryjogo);
            int count = rv != null && rv.getAdapter() != null ? rv.getAdapter().getItemCount() : 0;
            if (position >= 0 && position < count - 1) {
                return focusAdjacentGridItem(context, itemView, R.id.reciclecategoryjogo, position + 1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return focusVerticalGridChild(context, itemView, R.id.menu_esportes, Math.max(0, position));
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return focusVerticalGridChild(context, itemView, R.id.listview, Math.max(0, position));
        }
        return false;
    }

    /**
     * The card's index for Up and Down comes from the caller, not from the view tree. Left
     * resolves the card's index in listview and focuses that index in the championship list. Right
     * and other keys are not handled and return false.
     */
    public static boolean handleGameCardKey(
            @NonNull View cardView, int keyCode, @NonNull KeyEvent event, int position) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (performActivationClick(cardView, keyCode, event)) {
            return true;
        }
        Context context = cardView.getContext();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (position > 0) {
                return focusAdjacentGridItem(context, cardView, R.id.listview, position - 1);
            }
            return requestTopMenuFocus(context);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            RecyclerView rv = findRecyclerView(context, cardView, R.id.listview);
            int count = rv != null && rv.getAdapter() != null ? rv.getAdapter().getItemCount() : 0;
            if (position >= 0 && position < count - 1) {
                return focusAdjacentGridItem(context, cardView, R.id.listview, position + 1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            int catPos = resolveChildPositionInGrid(cardView, R.id.listview);
            return focusVerticalGridChild(context, cardView, R.id.reciclecategoryjogo, Math.max(0, catPos));
        }
        return false;
    }

    @Nullable
    private static Activity resolveActivity(@NonNull Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached. The result is null when the
        // chain ends in a non-wrapper Context without passing an Activity.
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Four keys count as activation: D-pad centre, Enter, numpad Enter and gamepad A.
     */
    public static boolean isActivationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }
}
