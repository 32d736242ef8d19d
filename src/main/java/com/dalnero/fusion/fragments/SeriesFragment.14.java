package com.dalnero.fusion.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias, recyclerViewSeries;
    private EditText etSearchSeries;
    private ContentWithTitleAdapter adapterSeries;
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> displayedSeries = new ArrayList<>();
    private boolean dataLoaded = false;
    private boolean navegandoParaDetalhes = false;
    
    // Estado de foco salvo para restaurar o item do grid
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = -1;
    private Runnable pendingFocusRestoreRunnable = null;
    private android.view.ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;
    private boolean pendingFocusRestorePreferGrid = false;
    
    // Flag para indicar que foco deve ir para grid quando conteúdo estiver pronto
    private boolean focusFirstGridOnNextContentReady = false;

    @Override
    public void onForcedControlModeActivated() {
        if (!isAdded() || getView() == null || !isVisible() || isHidden() || !isResumed()) {
            return;
        }
        setFragmentInteractionEnabled(true);
        configureSeriesGridRecyclerNativeFocusBridge();
        reapplySeriesCatalogFocusPolicy();
    }

    private void refreshVisibleSeriesGridCardsForControlMode() {
        reapplySeriesCatalogFocusPolicy();
    }

    /** Foco sobre o cartão do poster, não sobre a RecyclerView inteira. */
    private boolean isCatalogPosterFocused() {
        android.app.Activity act = getActivity();
        if (act == null) {
            return false;
        }
        return isViewInsideCatalogPoster(act.getCurrentFocus());
    }

    /**
     * Verifica se a view está dentro do container de um poster do grid.
     */
    private boolean isViewInsideCatalogPoster(android.view.View focused) {
        // The search walks up from the focused view and stops at the series grid, so a
        // card-container id outside the grid never counts as a poster.
        if (focused == null) {
            return false;
        }
        android.view.View v = focused;
        while (v != null) {
            int id = v.getId();
            if (id == R.id.layout_card_container || id == R.id.fd_movie_card) {
                return true;
            }
            if (v == recyclerViewSeries) {
                return false;
            }
            android.view.ViewParent parent = v.getParent();
            v = (parent instanceof android.view.View) ? (android.view.View) parent : null;
        }
        return false;
    }

    /** Foco no chip ou na lista de categorias. */
    private boolean isCatalogCategoryChipFocused() {
        android.app.Activity act = getActivity();
        if (act == null) {
            return false;
        }
        android.view.View focused = act.getCurrentFocus();
        if (focused == null) {
            return false;
        }
        // The root_category id is checked first, and then any view inside the categories list also
        // counts as a chip.
        if (focused.getId() == R.id.root_category) {
            return true;
        }
        android.view.View v = focused;
        while (v != null) {
            if (v == recyclerViewCategorias) {
                return true;
            }
            android.view.ViewParent p = v.getParent();
            v = (p instanceof android.view.View) ? (android.view.View) p : null;
        }
        return false;
    }

    /** Poster ou chip de categoria. */
    private boolean isCatalogContentFocused() {
        return isCatalogPosterFocused() || isCatalogCategoryChipFocused();
    }

    /** Alvo inicial de foco: primeiro chip de categoria, senão o primeiro poster visível. */
    @Override
    public View getInitialFocusView() {
        if (!isVisible() || !isResumed()) {
            return null;
        }
        View firstCategory = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        if (isViewReadyForFocus(firstCategory)) {
            CatalogNavDebug.focus("SERIES", "fragment", "getInitialFocusView", firstCategory, true);
            return firstCategory;
        }
        View posterView = findFirstVisibleSeriesGridCardFocusTarget();
        if (isViewReadyForFocus(posterView)) {
            CatalogNavDebug.focus("SERIES", "fragment", "getInitialFocusView", posterView, true);
            return posterView;
        }
        CatalogNavDebug.action("SERIES", "fragment", "getInitialFocusView", "no_target");
        return null;
    }

    @Override
    public boolean requestContentAreaFocus() {
        if (!isAdded() || !isVisible() || !isResumed() || recyclerViewSeries == null) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "not_ready");
            return false;
        }
        if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            return false;
        }
        setFragmentInteractionEnabled(true);
        onForcedControlModeActivated();
        // The branch order matters here. A focused poster is left alone, and a focused chip moves
        // down to a poster. Only when neither holds does the fallback chain run: first visible
        // card, then the adapter transfer, then the first chip.
        if (isCatalogPosterFocused()) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "already_poster");
            return true;
        }
        if (isCatalogCategoryChipFocused()) {
            return requestPosterFocusFromToolbarDpad();
        }
        if (isCatalogContentFocused()) {
            CatalogNavDebug.action("SERIES", "fragment", "requestContentAreaFocus", "already_focused");
            return true;
        }
        View posterView = findFirstVisibleSeriesGridCardFocusTarget();
        if (requestFocusIfReady(posterView) && isCatalogPosterFocused()) {
            CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_poster", posterView, true);
            return true;
        }
        // The transfer runs only when the adapter has items, and success is checked again
        // afterwards because the transfer itself returns no result.
        if (adapterSeries != null && adapterSeries.getItemCount() > 0) {
            transferFocusToSeriesGridPoster();
            boolean ok = isCatalogPosterFocused();
            CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_transfer", posterView, ok);
            if (ok) {
                return true;
            }
        }
        View firstChip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        boolean chipOk = requestFocusIfReady(firstChip);
        CatalogNavDebug.focus("SERIES", "fragment", "requestContentAreaFocus_chip", firstChip, chipOk);
        return chipOk;
    }

    @Nullable
    private static View findFirstFocusableRecyclerItem(@Nullable RecyclerView rv) {
        // Only children already bound and laid out are scanned. Positions off screen have no child
        // view, so null here can mean "not laid out yet" as well as "empty".
        if (rv == null || rv.getChildCount() <= 0) {
            return null;
        }
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c != null
                    && c.isAttachedToWindow()
                    && c.isShown()
                    && c.isFocusable()
                    && c.isEnabled()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapterSeries != null) {
            adapterSeries.onDisplayMetricsChanged();
        }
        setFragmentInteractionEnabled(!isHidden() && isVisible());
        
        // Enfileirar sincronização se os dados não estão carregados
        if (!isHidden() && getContext() != null && (!dataLoaded || seriesPorCategoria.isEmpty())) {
            Context appCtx = getContext().getApplicationContext();
            executeInBackground(() -> enqueueSeriesSync(appCtx, "Series_onResume_stale"));
        }
        
        // The details-navigation flag is cleared on every resume, so returning from the details
        // screen re-enables normal handling.
        navegandoParaDetalhes = false;
        if (getContext() != null) {
            try { Glide.with(this).resumeRequests(); } catch (Exception ignored) {}
        }
        if (dataLoaded && !seriesPorCategoria.isEmpty() && adapterSeries != null && adapterSeries.getItemCount() > 0) {
            // Apenas reaplicar a política de foco do catálogo
            if (getView() != null) {
                getView().post(this::reapplySeriesCatalogFocusPolicy);
            }
        } else {
            // Se dados não estão carregados, carregar agora
            if (getView() != null) {
                // With no data ready, the category list reload is delayed 200 ms so it runs after
                // the view has been laid out again.
                getView().postDelayed(() -> atualizarListaCategorias(), 200);
            }
        }
        
        // Restaurar foco no grid ao voltar
        if (getView() != null && shouldRestoreFocus && getContext() != null && com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            scheduleSeriesFocusRestore("resume", lastFocusedStableKey, lastFocusedPosition, true);
        } else if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
            cancelPendingSeriesFocusRestore("resume_touch_mode");
        }
    }

    /**
     * Turning interaction off blocks descendant focus and removes the grid's focus and key
     * listeners, so a hidden fragment cannot take D-pad focus. The category list itself is never
     * focusable; only its chips are.
     */
    private void setFragmentInteractionEnabled(boolean enabled) {
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setEnabled(enabled);
            recyclerViewCategorias.setClickable(enabled);
            // The category RecyclerView stays unfocusable even when enabled, so D-pad focus lands
            // on a chip and not on the list container.
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(
                    enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewCategorias.clearFocus();
            }
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setEnabled(enabled);
            recyclerViewSeries.setClickable(enabled);
            recyclerViewSeries.setDescendantFocusability(
                    enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewSeries.clearFocus();
                recyclerViewSeries.setFocusable(false);
                recyclerViewSeries.setFocusableInTouchMode(false);
                recyclerViewSeries.setOnFocusChangeListener(null);
                recyclerViewSeries.setOnKeyListener(null);
            } else {
                // Turning interaction back on rebuilds the grid's focus bridge, because the
                // disabled branch removed its listeners.
                configureSeriesGridRecyclerNativeFocusBridge();
            }
        }
    }

    private void updateLastFocusedItem(ContentItem item) {
        if (item == null) {
            return;
        }
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        lastFocusedStableKey = buildStableItemKey(item);
        if (adapterSeries != null) {
            lastFocusedPosition = adapterSeries.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        captureGridFocusPosition();
        shouldRestoreFocus = true;
    }

    private void captureGridFocusPosition() {
        if (recyclerViewSeries == null) {
            return;
        }
        View focused = recyclerViewSeries.getFocusedChild();
        if (focused == null) {
            return;
        }
        // The stable key is refreshed only when the adapter position is inside displayedSeries. A
        // position past the end keeps the older key and still updates lastFocusedPosition.
        int position = recyclerViewSeries.getChildAdapterPosition(focused);
        if (position != RecyclerView.NO_POSITION) {
            lastFocusedPosition = position;
            if (position >= 0 && position < displayedSeries.size()) {
                lastFocusedStableKey = buildStableItemKey(displayedSeries.get(position));
            }
        }
    }
    
    private void captureCurrentFocusState() {
        if (recyclerViewSeries == null) return;
        captureGridFocusPosition();
        // A restore is flagged only when a valid grid position was captured; -1 means nothing was
        // focused in the grid.
        if (lastFocusedPosition >= 0) {
            shouldRestoreFocus = true;
        }
    }
    
    private void restoreFocusOnResume() {
        restoreFocusOnResume("resume");
    }

    private void restoreFocusOnResume(@NonNull String reason) {
        if (!shouldRestoreFocus) return;
        if (!isAdded() || !isVisible() || !isResumed()) return;
        if (getContext() != null && !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) return;
        scheduleSeriesFocusRestore(reason, lastFocusedStableKey, lastFocusedPosition, true);
    }

    private void requestRestoreFocusAtGridPosition(int position, int maxAttempts, @NonNull String reason) {
        scheduleSeriesFocusRestore(reason, lastFocusedStableKey, position, true);
    }

    private void requestFocusAtPosition(RecyclerView recyclerView, int position, int maxAttempts) {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView == recyclerViewCategorias) {
            CatalogDpadNavigation.focusCategoryChipAt(recyclerView, position);
            return;
        }

        // Posting waits for the next layout pass. Each miss re-posts with maxAttempts - 1, so the
        // request stops after maxAttempts + 1 tries; for example, 3 gives up to 4 tries.
        recyclerView.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed() || !recyclerView.isAttachedToWindow() || !recyclerView.isShown()) {
                return;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView != null && isViewReadyForFocus(holder.itemView)) {
                requestFocusIfReady(holder.itemView);
            } else if (maxAttempts > 0) {
                requestFocusAtPosition(recyclerView, position, maxAttempts - 1);
            }
        });
    }

    private boolean isViewReadyForFocus(@Nullable View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    private boolean requestFocusIfReady(@Nullable View target) {
        if (target == null) {
            return false;
        }
        // Poster cards take focus only in control mode and get their clickable-focus setup before
        // the readiness check, since that setup can change whether the card is focusable.
        if (target.getId() == R.id.layout_card_container && getContext() != null) {
            if (!com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) {
                return false;
            }
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(target, getContext());
        }
        if (!isViewReadyForFocus(target)) {
            return false;
        }
        // Card focus is tried three ways in turn. It counts as success only when the activity's
        // current focus really is the card, because requestFocus can return true while focus ends
        // up on a descendant.
        if (target.getId() == R.id.layout_card_container) {
            boolean focused = target.requestFocusFromTouch();
            if (!focused) {
                focused = target.requestFocus(android.view.View.FOCUS_DOWN);
            }
            if (!focused) {
                focused = target.requestFocus();
            }
            return focused && getActivity() != null && getActivity().getCurrentFocus() == target;
        }
        return target.requestFocus();
    }

    /**
     * clearSnapshot also forgets the saved item, so later resumes do not try to restore it.
     * Without it, only the pending attempt and the grid-on-content-ready flag are dropped.
     */
    private void invalidateSeriesFocusRestore(@NonNull String reason, boolean clearSnapshot) {
        focusGeneration++;
        cancelPendingSeriesFocusRestore(reason);
        if (clearSnapshot) {
            shouldRestoreFocus = false;
            lastFocusedItemId = null;
            lastFocusedItemTitle = null;
            lastFocusedStableKey = null;
            lastFocusedPosition = -1;
        }
        focusFirstGridOnNextContentReady = false;
    }

    private void cancelPendingSeriesFocusRestore(@NonNull String reason) {
        // The cancel log is written only when a runnable or listener was queued, so repeated
        // cancels with nothing pending stay silent.
        boolean hadPending = pendingFocusRestoreRunnable != null || pendingFocusRestoreLayoutListener != null;
        clearPendingSeriesFocusHooks();
        pendingFocusRestoreGeneration = 0L;
        pendingFocusRestoreReason = null;
        pendingFocusRestoreStableKey = null;
        pendingFocusRestoreApproxPosition = -1;
        pendingFocusRestorePreferGrid = false;
        if (hadPending) {
            debugSeriesFocusLog("FOCUS_RESTORE_CANCELLED", 0L, reason, 0, null, -1);
        }
    }

    private void clearPendingSeriesFocusHooks() {
        View root = getView();
        if (pendingFocusRestoreRunnable != null) {
            if (recyclerViewSeries != null) {
                recyclerViewSeries.removeCallbacks(pendingFocusRestoreRunnable);
            }
            if (root != null) {
                root.removeCallbacks(pendingFocusRestoreRunnable);
            }
            pendingFocusRestoreRunnable = null;
        }
        // The listener reference is cleared only when recyclerViewSeries is non-null. When the
        // view is gone, the stale reference stays until a later call can reach the observer.
        if (pendingFocusRestoreLayoutListener != null) {
            if (recyclerViewSeries != null) {
                android.view.ViewTreeObserver observer = recyclerViewSeries.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                }
                pendingFocusRestoreLayoutListener = null;
            }
        }
    }

    /**
     * stableKey and approxGridPosition are stored in the pending fields so each retry resolves the
     * target again against the current list. The position is used when the key no longer matches.
     */
    private void scheduleSeriesFocusRestore(@NonNull String reason,
                                            @Nullable String stableKey,
                                            int approxGridPosition,
                                            boolean preferGrid) {
        Context ctx = getContext();
        // Restores run only in control (D-pad) mode. In touch mode any pending restore is
        // cancelled, so a queued attempt cannot move focus after the user touches the screen.
        if (ctx == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(ctx)) {
            cancelPendingSeriesFocusRestore(reason + "_touch_mode");
            return;
        }

        // Old runnables and layout listeners are removed before new ones can be queued, so at most
        // one restore chain owns the hooks.
        clearPendingSeriesFocusHooks();
        long generation = ++focusGeneration;
        pendingFocusRestoreGeneration = generation;
        pendingFocusRestoreReason = reason;
        pendingFocusRestoreStableKey = stableKey;
        pendingFocusRestoreApproxPosition = approxGridPosition;
        pendingFocusRestorePreferGrid = preferGrid;
        debugSeriesFocusLog("FOCUS_REQUEST", generation, reason, 0, stableKey, approxGridPosition);
        runSeriesFocusRestoreAttempt(generation, 0);
    }

    /**
     * One retry step of a focus restore. Each step either succeeds and cancels the pending state,
     * gives up and cancels, or queues the next attempt with the same generation and attempt + 1.
     */
    private void runSeriesFocusRestoreAttempt(long generation, int attempt) {
        if (!isSeriesFocusRestoreGenerationValid(generation)) {
            debugSeriesFocusLog("FOCUS_RESTORE_STALE", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        Context ctx = getContext();
        if (ctx == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(ctx)
                || !isAdded() || !isVisible() || !isResumed()) {
            debugSeriesFocusLog("FOCUS_RESTORE_CANCELLED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingSeriesFocusRestore("attempt_invalid");
            return;
        }

        // Without preferGrid, any focus already inside the fragment counts as done, so a restore
        // never steals focus from a chip or poster the user reached. With preferGrid, the restore
        // goes ahead and can move focus off the search field.
        if (hasManagedFocusWithinFragment() && !pendingFocusRestorePreferGrid) {
            cancelPendingSeriesFocusRestore("already_owned");
            return;
        }

        if (pendingFocusRestorePreferGrid) {
            // Focus is cleared from the search field first so the focus request on the grid card
            // is not left beside a focused EditText.
            if (etSearchSeries != null && etSearchSeries.hasFocus()) {
                etSearchSeries.clearFocus();
            }

            if (!isSeriesRecyclerReadyForRestore()) {
                debugSeriesTargetNotReady(generation, attempt, "recycler_not_ready", null, pendingFocusRestoreApproxPosition);
                queueSeriesFocusRestoreAttempt(generation, attempt + 1, true);
                return;
            }

            int targetPosition = resolveSeriesFocusRestorePosition();
            // A position that cannot be resolved will not resolve on later attempts, so the
            // restore is cancelled here instead of retried.
            if (targetPosition == RecyclerView.NO_POSITION) {
                debugSeriesFocusLog("FOCUS_RESTORE_FAILED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
                cancelPendingSeriesFocusRestore("no_target_position");
                return;
            }

            // The target row is scrolled into view before its view is looked up, because
            // RecyclerView only keeps views for laid-out positions and a far-off position has no
            // holder yet.
            ensureSeriesRestorePositionVisible(targetPosition);
            View target = findSeriesRestoreTargetView(targetPosition);
            if (target == null || !isSeriesGridCardFocusReady(target)) {
                debugSeriesTargetNotReady(generation, attempt, "target_not_ready", target, targetPosition);
                queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
                return;
            }

            if (requestSeriesGridCardFocus(target)) {
                // On success the snapshot is rewritten from the item now at targetPosition. The
                // list may have changed since capture, so the restored item can differ from the
                // one saved.
                shouldRestoreFocus = false;
                lastFocusedPosition = targetPosition;
                ContentItem restored = resolveDisplayedSeriesAt(targetPosition);
                if (restored != null) {
                    lastFocusedStableKey = buildStableItemKey(restored);
                    lastFocusedItemId = restored.getId();
                    lastFocusedItemTitle = restored.getTitle();
                }
                debugSeriesFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeSeriesFocusReason(), attempt, lastFocusedStableKey, targetPosition);
                cancelPendingSeriesFocusRestore("success");
                return;
            }

            debugSeriesFocusLog("FOCUS_RESTORE_FAILED", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, targetPosition);
            queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
            return;
        }

        // Without preferGrid, any valid initial target counts as restored: the first category
        // chip, or else the first visible poster.
        View target = getInitialFocusView();
        if (requestFocusIfReady(target)) {
            debugSeriesFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeSeriesFocusReason(), attempt, pendingFocusRestoreStableKey, -1);
            cancelPendingSeriesFocusRestore("success_initial");
            return;
        }

        debugSeriesTargetNotReady(generation, attempt, "initial_target_not_ready", target, -1);
        queueSeriesFocusRestoreAttempt(generation, attempt + 1, false);
    }

}
