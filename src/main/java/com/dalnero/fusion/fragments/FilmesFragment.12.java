package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilmesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewFilmes, recyclerViewCategorias;
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> displayedMovies = new ArrayList<>();

    private ContentWithTitleAdapter adapterFilmes;
    private EditText etSearchFilmes;

    private boolean dataLoaded = false;
    private boolean navegandoParaDetalhes = false;

    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = RecyclerView.NO_POSITION;
    private boolean pendingFocusRestorePreferGrid = false;
    private Runnable pendingFocusRestoreRunnable = null;
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;
    private boolean focusFirstGridOnNextContentReady = false;

    /**
     * The order matters: focus is captured before the restore is invalidated, and interaction is
     * disabled last, because disabling clears the grid's focus, which would lose the captured
     * position.
     */
    @Override
    public void onPause() {
        super.onPause();
        clearPendingMovieOnDemandState("onPause");
        captureCurrentFocusState();
        invalidateMovieFocusRestore("onPause", false);
        setFragmentInteractionEnabled(false);
    }

    @Override
    public void onForcedControlModeActivated() {
        if (isAdded() && getView() != null && isVisible() && !isHidden() && isResumed()) {
            setFragmentInteractionEnabled(true);
            configureMovieGridRecyclerNativeFocusBridge();
            reapplyMovieCatalogFocusPolicy();
        }
    }

    private void refreshVisibleMovieGridCardsForControlMode() {
        reapplyMovieCatalogFocusPolicy();
    }

    private boolean isCatalogPosterFocused() {
        Activity activity = getActivity();
        if (activity == null) return false;
        return isViewInsideCatalogPoster(activity.getCurrentFocus());
    }

    /**
     * Climbs the parent chain looking for a card id. It stops at the movie grid, so a card id
     * found outside the grid does not count.
     */
    private boolean isViewInsideCatalogPoster(View view) {
        if (view == null) return false;
        View current = view;
        while (current != null) {
            int id = current.getId();
            if (id == R.id.layout_card_container || id == R.id.fd_movie_card) {
                return true;
            }
            if (current == recyclerViewFilmes) return false;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private boolean isCatalogCategoryChipFocused() {
        Activity activity = getActivity();
        if (activity == null) return false;
        View view = activity.getCurrentFocus();
        if (view == null) return false;
        if (view.getId() == R.id.root_category) return true;
        View current = view;
        while (current != null) {
            if (current == recyclerViewCategorias) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Categoria ou pôster — não conta o botão voltar do toolbar. */
    private boolean isCatalogContentFocused() {
        return isCatalogPosterFocused() || isCatalogCategoryChipFocused();
    }

    @Override
    public View getInitialFocusView() {
        if (!isVisible() || !isResumed()) return null;
        // Prioriza as categorias antes dos pôsteres
        View chip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        if (isViewReadyForFocus(chip)) {
            CatalogNavDebug.focus("MOVIES", "fragment", "getInitialFocusView", chip, true);
            return chip;
        }
        View poster = findFirstVisibleMovieGridCardFocusTarget();
        if (isViewReadyForFocus(poster)) {
            CatalogNavDebug.focus("MOVIES", "fragment", "getInitialFocusView", poster, true);
            return poster;
        }
        CatalogNavDebug.action("MOVIES", "fragment", "getInitialFocusView", "no_target");
        return null;
    }

    @Override
    public boolean requestContentAreaFocus() {
        if (!isAdded() || !isVisible() || !isResumed() || recyclerViewFilmes == null) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "not_ready");
            return false;
        }
        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)) {
            return false;
        }
        setFragmentInteractionEnabled(true);
        onForcedControlModeActivated();
        // Já em pôster.
        if (isCatalogPosterFocused()) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "already_poster");
            return true;
        }
        // Categoria focada: move o foco para o pôster.
        if (isCatalogCategoryChipFocused()) {
            return requestPosterFocusFromToolbarDpad();
        }
        if (isCatalogContentFocused()) {
            CatalogNavDebug.action("MOVIES", "fragment", "requestContentAreaFocus", "already_focused");
            return true;
        }
        View poster = findFirstVisibleMovieGridCardFocusTarget();
        if (requestFocusIfReady(poster) && isCatalogPosterFocused()) {
            CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_poster", poster, true);
            return true;
        }
        if (adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
            transferFocusToMovieGridPoster();
            boolean transferred = isCatalogPosterFocused();
            CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_transfer", poster, transferred);
            if (transferred) {
                return true;
            }
        }
        View chip = findFirstFocusableRecyclerItem(recyclerViewCategorias);
        boolean focused = requestFocusIfReady(chip);
        CatalogNavDebug.focus("MOVIES", "fragment", "requestContentAreaFocus_chip", chip, focused);
        return focused;
    }

    /**
     * Returns the first child that is attached, shown, focusable and enabled, or null for a null
     * or empty recycler.
     */
    private static View findFirstFocusableRecyclerItem(RecyclerView rv) {
        if (rv == null || rv.getChildCount() <= 0) return null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child != null && child.isAttachedToWindow() && child.isShown()
                    && child.isFocusable() && child.isEnabled()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapterFilmes != null) {
            adapterFilmes.onDisplayMetricsChanged();
        }
        setFragmentInteractionEnabled(!isHidden() && isVisible());
        // Resyncs in the background when the data was never loaded or the category map is empty.
        // The application context is captured so the task does not keep the fragment alive.
        if (!isHidden() && getContext() != null && (!dataLoaded || filmesPorCategoria.isEmpty())) {
            Context ctx = getContext().getApplicationContext();
            executeInBackground(() -> enqueueMoviesSync(ctx, "Filmes_onResume_stale"));
        }
        navegandoParaDetalhes = false;

        // Esconde o overlay de fundo
        View v = getView();
        if (v != null) {
            View overlay = v.findViewById(R.id.bg_overlay);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }



        // Somente reaplicar foco se os dados já estiverem prontos
        if (dataLoaded && !filmesPorCategoria.isEmpty() && adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
            if (getView() != null) getView().post(this::reapplyMovieCatalogFocusPolicy);
        } else if (getView() != null) {
            // Caso contrário, atualiza a lista de categorias após 200ms.
            getView().postDelayed(this::atualizarListaCategorias, 200);
        }



        if (getContext() != null) {
            try {
                // Exceptions from resuming Glide requests are ignored, so image loading never
                // breaks onResume.
                Glide.with(this).resumeRequests();
            } catch (Exception ignored) { }
        }

        // The saved focus is restored only in control mode. In touch mode any pending restore is
        // cancelled.
        if (getView() != null && shouldRestoreFocus && getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
            scheduleMovieFocusRestore("resume", lastFocusedStableKey, lastFocusedPosition, true);
        } else if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) {
            cancelPendingMovieFocusRestore("resume_touch_mode");
        }
    }

    /**
     * Focusability of the descendants is switched instead of the recycler itself. The category
     * list is never focusable on its own, so D-pad focus always lands on a chip, never on the list
     * container.
     */
    private void setFragmentInteractionEnabled(boolean enabled) {
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setEnabled(enabled);
            recyclerViewCategorias.setClickable(enabled);
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(enabled
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (!enabled) {
                recyclerViewCategorias.clearFocus();
            }
        }
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setEnabled(enabled);
            recyclerViewFilmes.setClickable(enabled);
            recyclerViewFilmes.setDescendantFocusability(enabled
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // When disabled, the grid's focus and key listeners are removed. Enabling sets them up
            // again through the native focus bridge.
            if (!enabled) {
                recyclerViewFilmes.clearFocus();
                recyclerViewFilmes.setFocusable(false);
                recyclerViewFilmes.setFocusableInTouchMode(false);
                recyclerViewFilmes.setOnFocusChangeListener(null);
                recyclerViewFilmes.setOnKeyListener(null);
            } else {
                configureMovieGridRecyclerNativeFocusBridge();
            }
        }
    }

    private void updateLastFocusedItem(ContentItem item) {
        if (item == null) return;
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        lastFocusedStableKey = buildStableItemKey(item);
        if (adapterFilmes != null) {
            lastFocusedPosition = adapterFilmes.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        captureGridFocusPosition();
        shouldRestoreFocus = true;
    }

    /**
     * Takes the adapter position of the focused child, and the stable key only when that position
     * is inside displayedMovies, so a list that has shrunk cannot raise an index error.
     */
    private void captureGridFocusPosition() {
        if (recyclerViewFilmes == null) return;
        View focusedChild = recyclerViewFilmes.getFocusedChild();
        if (focusedChild != null) {
            int pos = recyclerViewFilmes.getChildAdapterPosition(focusedChild);
            if (pos != RecyclerView.NO_POSITION) {
                lastFocusedPosition = pos;
                if (pos >= 0 && pos < displayedMovies.size()) {
                    lastFocusedStableKey = buildStableItemKey(displayedMovies.get(pos));
                }
            }
        }
    }

    /**
     * Restore is armed only when a valid position is known. A lost position leaves the earlier
     * shouldRestoreFocus value unchanged.
     */
    private void captureCurrentFocusState() {
        if (recyclerViewFilmes == null) return;
        captureGridFocusPosition();
        if (lastFocusedPosition >= 0) {
            shouldRestoreFocus = true;
        }
    }

    private void restoreFocusOnResume() {
        restoreFocusOnResume("resume");
    }

    private void restoreFocusOnResume(String reason) {
        if (!shouldRestoreFocus) return;
        if (!isAdded() || !isVisible() || !isResumed()) return;
        if (getContext() != null && !TouchFocusUtils.isControlMode(getContext())) return;
        scheduleMovieFocusRestore(reason, lastFocusedStableKey, lastFocusedPosition, true);
    }

    private void requestRestoreFocusAtGridPosition(int targetPosition, int retriesRemaining, String reason) {
        scheduleMovieFocusRestore(reason, lastFocusedStableKey, targetPosition, true);
    }

    /**
     * Category rows hand off to CatalogDpadNavigation. For the grid, each retry posts again,
     * giving layout one more frame to bind the holder. It stops after retriesRemaining extra tries
     * or once the fragment is no longer shown.
     */
    private void requestFocusAtPosition(RecyclerView rv, int targetPosition, int retriesRemaining) {
        if (rv == null) return;

        if (rv == recyclerViewCategorias) {
            CatalogDpadNavigation.focusCategoryChipAt(rv, targetPosition);
            return;
        }

        rv.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) return;
            if (!rv.isAttachedToWindow() || !rv.isShown()) return;

            RecyclerView.ViewHolder targetHolder = rv.findViewHolderForAdapterPosition(targetPosition);
            if (targetHolder != null && targetHolder.itemView != null && isViewReadyForFocus(targetHolder.itemView)) {
                requestFocusIfReady(targetHolder.itemView);
                return;
            }

            if (retriesRemaining > 0) {
                requestFocusAtPosition(rv, targetPosition, retriesRemaining - 1);
            }
        });
    }

    private boolean isViewReadyForFocus(View target) {
        return target != null && target.isAttachedToWindow() && target.isShown()
                && target.isFocusable() && target.isEnabled();
    }

    /**
     * Card containers need control mode, and are set up by setupClickableFocus before the
     * readiness check. A card counts as focused only when it truly became the activity's current
     * focus, because the request calls can return true while focus lands elsewhere.
     */
    private boolean requestFocusIfReady(View target) {
        if (target == null) {
            return false;
        }

        if (target.getId() == R.id.layout_card_container && getContext() != null) {
            if (!TouchFocusUtils.isControlMode(getContext())) {
                return false;
            }
            TouchFocusUtils.setupClickableFocus(target, getContext());
        }

        if (!isViewReadyForFocus(target)) {
            return false;
        }

        if (target.getId() == R.id.layout_card_container) {
            // requestFocusFromTouch is tried first so the card can take focus even while the
            // window is in touch mode, then FOCUS_DOWN, then a plain request.
            boolean requested = target.requestFocusFromTouch();
            if (!requested) {
                requested = target.requestFocus(View.FOCUS_DOWN);
            }
            if (!requested) {
                requested = target.requestFocus();
            }
            return requested && getActivity() != null && getActivity().getCurrentFocus() == target;
        }

        return target.requestFocus();
    }

    /**
     * Bumps the generation even when nothing is pending, so any attempt already posted sees itself
     * as stale. With clearSavedState false (onPause) the captured focus stays so onResume can
     * restore it.
     */
    private void invalidateMovieFocusRestore(String reason, boolean clearSavedState) {
        focusGeneration++;
        cancelPendingMovieFocusRestore(reason);
        if (clearSavedState) {
            shouldRestoreFocus = false;
            lastFocusedItemId = null;
            lastFocusedItemTitle = null;
            lastFocusedStableKey = null;
            lastFocusedPosition = RecyclerView.NO_POSITION;
        }
        focusFirstGridOnNextContentReady = false;
    }

    private void cancelPendingMovieFocusRestore(String reason) {
        boolean hadPending = pendingFocusRestoreRunnable != null || pendingFocusRestoreLayoutListener != null;
        clearPendingMovieFocusHooks();
        pendingFocusRestoreGeneration = 0L;
        pendingFocusRestoreReason = null;
        pendingFocusRestoreStableKey = null;
        pendingFocusRestoreApproxPosition = RecyclerView.NO_POSITION;
        pendingFocusRestorePreferGrid = false;
        if (hadPending) {
            debugMovieFocusLog("FOCUS_RESTORE_CANCELLED", 0L, reason, 0, null, RecyclerView.NO_POSITION);
        }
    }

    /**
     * The runnable may have been posted on either the grid or the root view, so it is removed from
     * both. The layout listener is cleared only while the grid exists, and only through a live
     * ViewTreeObserver, since a dead one throws.
     */
    private void clearPendingMovieFocusHooks() {
        View root = getView();
        if (pendingFocusRestoreRunnable != null) {
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.removeCallbacks(pendingFocusRestoreRunnable);
            }
            if (root != null) {
                root.removeCallbacks(pendingFocusRestoreRunnable);
            }
            pendingFocusRestoreRunnable = null;
        }
        if (pendingFocusRestoreLayoutListener != null) {
            if (recyclerViewFilmes != null) {
                ViewTreeObserver vto = recyclerViewFilmes.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                }
                pendingFocusRestoreLayoutListener = null;
            }
        }
    }

    /**
     * Every schedule clears old hooks and takes a new generation, so only the latest request can
     * finish. Outside control mode any pending restore is cancelled, because touch mode has no
     * focus to restore.
     */
    private void scheduleMovieFocusRestore(String reason, String stableKey, int approximatePosition,
                                           boolean preferGridTarget) {
        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)) {
            cancelPendingMovieFocusRestore(reason + "_touch_mode");
            return;
        }

        clearPendingMovieFocusHooks();
        // focusGeneration is shared with invalidateMovieFocusRestore, so an onPause between
        // scheduling and running makes this generation stale.
        long generation = ++focusGeneration;
        pendingFocusRestoreGeneration = generation;
        pendingFocusRestoreReason = reason;
        pendingFocusRestoreStableKey = stableKey;
        pendingFocusRestoreApproxPosition = approximatePosition;
        pendingFocusRestorePreferGrid = preferGridTarget;

        debugMovieFocusLog("FOCUS_REQUEST", generation, reason, 0, stableKey, approximatePosition);
        runMovieFocusRestoreAttempt(pendingFocusRestoreGeneration, 0);
    }

    /**
     * Runs one focus-restore attempt for the given generation. A newer schedule or an invalidate
     * bumps focusGeneration, so a stale attempt returns here without touching state. Each failing
     * step either cancels for good or queues attempt + 1, so a restore ends in success, a cancel,
     * or whatever limit the queue applies.
     */
    private void runMovieFocusRestoreAttempt(long generation, int attempt) {
        if (!isMovieFocusRestoreGenerationValid(generation)) {
            debugMovieFocusLog("FOCUS_RESTORE_STALE", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        Context ctx = getContext();
        if (ctx == null || !TouchFocusUtils.isControlMode(ctx)
                || !isAdded() || !isVisible() || !isResumed()) {
            debugMovieFocusLog("FOCUS_RESTORE_CANCELLED", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingMovieFocusRestore("attempt_invalid");
            return;
        }

        // When focus already sits inside the fragment and no grid target was asked for, the
        // restore is dropped so it does not pull focus away from what the user is on.
        if (hasManagedFocusWithinFragment() && !pendingFocusRestorePreferGrid) {
            cancelPendingMovieFocusRestore("already_owned");
            return;
        }

        // In grid mode the search field loses focus first, otherwise the field would keep focus
        // and the card request below could fail.
        if (pendingFocusRestorePreferGrid) {
            if (etSearchFilmes != null && etSearchFilmes.hasFocus()) {
                etSearchFilmes.clearFocus();
            }
            if (!isMovieRecyclerReadyForRestore()) {
                debugMovieTargetNotReady(generation, attempt, "recycler_not_ready", null,
                        pendingFocusRestoreApproxPosition);
                queueMovieFocusRestoreAttempt(generation, attempt + 1, true);
                return;
            }

            // A NO_POSITION result means neither the stable key nor the approximate position maps
            // to a movie, so retrying cannot help and the restore is cancelled.
            int targetPosition = resolveMovieFocusRestorePosition();
            if (targetPosition == RecyclerView.NO_POSITION) {
                debugMovieFocusLog("FOCUS_RESTORE_FAILED", generation, safeMovieFocusReason(), attempt,
                        pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
                cancelPendingMovieFocusRestore("no_target_position");
                return;
            }

            // Scrolls the target into place before looking it up, since an off-screen adapter
            // position has no bound view to focus.
            ensureMovieRestorePositionVisible(targetPosition);
            View target = findMovieRestoreTargetView(targetPosition);
            // A missing or unready card is queued with false, unlike the unready recycler above,
            // which passes true.
            if (target == null || !isMovieGridCardFocusReady(target)) {
                debugMovieTargetNotReady(generation, attempt, "target_not_ready", target, targetPosition);
                queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
                return;
            }

            // On success the saved state is rewritten from the item actually focused, so the next
            // capture starts from where focus really landed, not from the requested key.
            if (requestMovieGridCardFocus(target)) {
                shouldRestoreFocus = false;
                lastFocusedPosition = targetPosition;
                ContentItem item = resolveDisplayedMovieAt(targetPosition);
                if (item != null) {
                    lastFocusedStableKey = buildStableItemKey(item);
                    lastFocusedItemId = item.getId();
                    lastFocusedItemTitle = item.getTitle();
                }
                debugMovieFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeMovieFocusReason(), attempt,
                        lastFocusedStableKey, targetPosition);
                cancelPendingMovieFocusRestore("success");
                return;
            }

            debugMovieFocusLog("FOCUS_RESTORE_FAILED", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, targetPosition);
            queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
            return;
        }

        // Without a grid preference, focus goes to the default target, a category chip first and
        // then the first visible poster.
        View initialTarget = getInitialFocusView();
        if (requestFocusIfReady(initialTarget)) {
            debugMovieFocusLog("FOCUS_RESTORE_SUCCESS", generation, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, RecyclerView.NO_POSITION);
            cancelPendingMovieFocusRestore("success_initial");
            return;
        }

        debugMovieTargetNotReady(generation, attempt, "initial_target_not_ready", initialTarget,
                RecyclerView.NO_POSITION);
        queueMovieFocusRestoreAttempt(generation, attempt + 1, false);
    }

}
