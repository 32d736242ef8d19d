package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.ui.ParentalControlDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class SeriesFragment extends Fragment implements FocusableFragment {
    private enum CategoryUiState {
        COLD,
        READY,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    /**
     * Static state outlives each fragment instance, so recreating the screen can skip reloading.
     * Every access is synchronized on the class, so save, restore and clear never interleave.
     */
    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedSeriesPorCategoria = null;

        // 🎬 OTIMIZAÇÃO: Cache TAMBÉM de "Todas a Séries" para evitar recarregar
        private static List<ContentItem> cachedTodasSeries = null;
        private static boolean cachedDataLoaded = false;

        // Estado de seleção
        private static String cachedCategoriaSelecionada = null;
        private static int cachedCurrentPage = 0;
        private static int cachedScrollPosition = -1;
        // Conta/servidor ligados a este snapshot — evita mostrar dados de outro IPTV.
        private static String cachedAccountKey = null;

        static synchronized void save(SeriesFragment fragment) {
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPage = fragment.currentPage;
            // The map is copied into a new HashMap, so later puts or removes on the fragment's map
            // don't change the snapshot.
            cachedSeriesPorCategoria =
                    fragment.seriesPorCategoria != null && !fragment.seriesPorCategoria.isEmpty()
                            ? new HashMap<>(fragment.seriesPorCategoria)
                            : null;
            cachedTodasSeries =
                    fragment.todasSeries != null && !fragment.todasSeries.isEmpty()
                            ? fragment.todasSeries
                            : null;
            // This is true only when both the per-category map and the full list are non-empty. A
            // half-filled fragment never produces a snapshot that hasData() accepts.
            cachedDataLoaded =
                    cachedSeriesPorCategoria != null
                            && !cachedSeriesPorCategoria.isEmpty()
                            && cachedTodasSeries != null
                            && !cachedTodasSeries.isEmpty();
            // The scroll position is only refreshed while the grid and its layout manager exist.
            // Otherwise the previous cached value, or -1, stays.
            if (fragment.recyclerViewSeries != null && fragment.layoutManagerSeries != null) {
                cachedScrollPosition = fragment.layoutManagerSeries.findFirstVisibleItemPosition();
            }
            // With no context the old account key is kept, so the snapshot stays tied to whichever
            // account saved it last.
            Context ctx = fragment.getContext();
            if (ctx != null) {
                cachedAccountKey =
                        fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        static synchronized void restore(SeriesFragment fragment) {
            Context ctx = fragment.getContext();
            String currentKey =
                    ctx != null ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            // A key mismatch wipes the snapshot, so another account's or server's catalog is never
            // shown. If either key is null, the check is skipped and the snapshot is kept.
            if (cachedAccountKey != null
                    && currentKey != null
                    && !cachedAccountKey.equals(currentKey)) {
                Log.d("SeriesFragment", "FragmentDataCache: restore ignorado (conta/servidor diferente)");
                FragmentDataCache.clear();
            } else if (hasData() && cachedAccountKey == null && currentKey != null && !currentKey.isEmpty()) {
                Log.d("SeriesFragment", "FragmentDataCache: cache legado sem chave — invalidando");
                FragmentDataCache.clear();
            }
            // The live map is emptied before copying, so the restored state never mixes old
            // entries with the snapshot's. After a clear() above, the fragment is left empty.
            fragment.seriesPorCategoria.clear();
            fragment.resetCatalogRenderState();
            if (cachedSeriesPorCategoria != null && !cachedSeriesPorCategoria.isEmpty()) {
                fragment.seriesPorCategoria.putAll(cachedSeriesPorCategoria);
            }
            fragment.todasSeries =
                    cachedTodasSeries != null ? cachedTodasSeries : new ArrayList<>();
            // dataLoaded is true only when the snapshot said so and both collections actually came
            // back non-empty. An empty restore always forces a reload.
            fragment.dataLoaded =
                    cachedDataLoaded
                            && !fragment.seriesPorCategoria.isEmpty()
                            && !fragment.todasSeries.isEmpty();
            // Any non-empty list counts as cached "Todas a Séries", even when dataLoaded stays
            // false.
            fragment.todasSeriesCacheado = !fragment.todasSeries.isEmpty();
            fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            fragment.currentPage = cachedCurrentPage;
        }

        static synchronized void clear() {
            cachedSeriesPorCategoria = null;
            cachedTodasSeries = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPage = 0;
            cachedScrollPosition = -1;
            cachedAccountKey = null;
            Log.d("SeriesFragment", "✅ Cache estático limpo");
        }

        static synchronized boolean hasData() {
            // Holds the same rule as the flag computed in save(), rechecked against the current
            // fields.
            return cachedDataLoaded
                    && cachedSeriesPorCategoria != null
                    && !cachedSeriesPorCategoria.isEmpty()
                    && cachedTodasSeries != null
                    && !cachedTodasSeries.isEmpty();
        }

        static synchronized int getScrollPosition() {
            return cachedScrollPosition;
        }
    }

    private TopCategoryAdapter adapterCategorias;
    private RecyclerView recyclerViewCategorias;

    private RecyclerView recyclerViewSeries;
    private ContentWithTitleAdapter adapterSeries;
    private GridLayoutManager layoutManagerSeries;

    // 🔒 THREAD-SAFE: ConcurrentHashMap para acesso a partir de threads em background
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todasSeries = new ArrayList<>();
    // Executores para carregamento em background
    private ExecutorService categorizationExecutor; // Para categorizar séries
    private ExecutorService backgroundExecutor; // Para trabalhos em background gerais
    private boolean todasSeriesCacheado = false; // Flag para evitar recarregar "Todas a Séries"
    /**
     * volatile so a selection written on the UI thread is seen by background categorization work.
     */
    private volatile String categoriaSelecionada = null;

    private int currentPage = 0;
    private List<ContentItem> displayedSeries = new ArrayList<>();

    private boolean dataLoaded = false;

    private long firstCategoryRowsPaintWaitMs = 0L;
    private int lastRenderedCategoryRowCount = -1;
    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = -1;
    @Nullable private Runnable pendingFocusRestoreRunnable = null;
    @Nullable private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;

    private void queueSeriesFocusRestoreAttempt(
            long generation,
            int attempt,
            boolean awaitLayout) {
        // Attempts 0, 1 and 2 run. The next retry is logged as failed and the pending restore is
        // cancelled.
        if (attempt > 2) {
            debugSeriesFocusLog(
                    "FOCUS_RESTORE_FAILED",
                    generation,
                    safeSeriesFocusReason(),
                    attempt,
                    pendingFocusRestoreStableKey,
                    pendingFocusRestoreApproxPosition);
            cancelPendingSeriesFocusRestore("attempts_exhausted");
            return;
        }
        // A newer focus request or a cancel changes the generation, so an outdated retry just
        // stops without touching the current pending state.
        if (!isSeriesFocusRestoreGenerationValid(generation)) {
            debugSeriesFocusLog(
                    "FOCUS_RESTORE_STALE",
                    generation,
                    safeSeriesFocusReason(),
                    attempt,
                    pendingFocusRestoreStableKey,
                    pendingFocusRestoreApproxPosition);
            return;
        }
        // Drops any earlier runnable or layout listener, so at most one restore attempt is pending
        // at a time.
        clearPendingSeriesFocusHooks();
        pendingFocusRestoreRunnable =
                () -> {
                    // The field is cleared before running, so a layout listener firing later won't
                    // post the same attempt again.
                    pendingFocusRestoreRunnable = null;
                    runSeriesFocusRestoreAttempt(generation, attempt);
                };
        debugSeriesFocusLog(
                "FOCUS_RESTORE_SCHEDULED",
                generation,
                safeSeriesFocusReason(),
                attempt,
                pendingFocusRestoreStableKey,
                pendingFocusRestoreApproxPosition);
        if (awaitLayout && recyclerViewSeries != null) {
            pendingFocusRestoreLayoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerViewSeries == null) {
                                pendingFocusRestoreLayoutListener = null;
                                return;
                            }
                            ViewTreeObserver observer =
                                    recyclerViewSeries.getViewTreeObserver();
                            // The listener removes itself so it fires only once per scheduled
                            // attempt.
                            if (observer.isAlive()) {
                                observer.removeOnGlobalLayoutListener(this);
                            }
                            pendingFocusRestoreLayoutListener = null;
                            // Nothing is posted if the runnable was cancelled between scheduling
                            // and this layout pass.
                            if (pendingFocusRestoreRunnable != null) {
                                recyclerViewSeries.post(pendingFocusRestoreRunnable);
                            }
                        }
                    };
            ViewTreeObserver observer = recyclerViewSeries.getViewTreeObserver();
            // With a live observer, the attempt waits for the next layout. Otherwise it falls
            // through and posts right away.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                return;
            }
        }
        // If neither the grid nor the root view exists, nothing is scheduled and the pending
        // runnable stays unposted.
        if (recyclerViewSeries != null) {
            recyclerViewSeries.post(pendingFocusRestoreRunnable);
        } else if (getView() != null) {
            getView().post(pendingFocusRestoreRunnable);
        }
    }

    /**
     * Focus is restored only after the grid is attached, visible, fully laid out with no layout
     * pending, and has items. Otherwise the target view may not exist yet.
     */
    private boolean isSeriesRecyclerReadyForRestore() {
        return recyclerViewSeries != null
                && layoutManagerSeries != null
                && adapterSeries != null
                && recyclerViewSeries.isAttachedToWindow()
                && recyclerViewSeries.isShown()
                && recyclerViewSeries.isLaidOut()
                && !recyclerViewSeries.isLayoutRequested()
                && adapterSeries.getItemCount() > 0;
    }

    /**
     * Lookup order is the stable key, then the saved approximate position if it is in range, then
     * 0. For example, an approximate position of 50 with 30 items gives 0. It returns NO_POSITION
     * only when there are no items.
     */
    private int resolveSeriesFocusRestorePosition() {
        if (adapterSeries == null) {
            return RecyclerView.NO_POSITION;
        }
        int itemCount = adapterSeries.getItemCount();
        if (itemCount <= 0) {
            return RecyclerView.NO_POSITION;
        }
        if (pendingFocusRestoreStableKey != null && !pendingFocusRestoreStableKey.isEmpty()) {
            int stablePosition = findSeriesPositionByStableKey(pendingFocusRestoreStableKey);
            if (stablePosition != RecyclerView.NO_POSITION) {
                return stablePosition;
            }
        }
        if (pendingFocusRestoreApproxPosition >= 0 && pendingFocusRestoreApproxPosition < itemCount) {
            return pendingFocusRestoreApproxPosition;
        }
        return 0;
    }

    /**
     * Returns the index in displayedSeries of the first item whose stable key matches. Null
     * entries are skipped.
     */
    private int findSeriesPositionByStableKey(String stableKey) {
        if (stableKey == null || stableKey.isEmpty()) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < displayedSeries.size(); i++) {
            ContentItem item = displayedSeries.get(i);
            if (item == null) {
                continue;
            }
            if (stableKey.equals(buildStableItemKey(item))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private void ensureSeriesRestorePositionVisible(int position) {
        if (recyclerViewSeries == null || layoutManagerSeries == null) {
            return;
        }
        int first = layoutManagerSeries.findFirstVisibleItemPosition();
        int last = layoutManagerSeries.findLastVisibleItemPosition();
        // When nothing is visible, both ends are NO_POSITION (-1), so any valid position scrolls.
        if (position < first || position > last) {
            recyclerViewSeries.scrollToPosition(position);
        }
    }

    /**
     * Looks in the layout manager first and falls back to the view holder. Returns null when the
     * row isn't bound yet.
     */
    @Nullable
    private View findSeriesRestoreTargetView(int position) {
        View target = null;
        if (layoutManagerSeries != null) {
            target = layoutManagerSeries.findViewByPosition(position);
        }
        if (target == null && recyclerViewSeries != null) {
            RecyclerView.ViewHolder holder = recyclerViewSeries.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                target = holder.itemView;
            }
        }
        return target;
    }

    @Nullable
    private ContentItem resolveDisplayedSeriesAt(int position) {
        if (position < 0 || position >= displayedSeries.size()) {
            return null;
        }
        return displayedSeries.get(position);
    }

    private void debugSeriesFocusLog(
            String event,
            long generation,
            String reason,
            int attempt,
            @Nullable String targetKey,
            int fallbackPosition) {
    }

    private void debugSeriesTargetNotReady(
            long generation,
            int attempt,
            String reason,
            @Nullable View targetView,
            int position) {
    }

    private String safeSeriesFocusReason() {
        return pendingFocusRestoreReason != null ? pendingFocusRestoreReason : "none";
    }

    /**
     * Generation 0 never counts as valid, so an unset pending generation can't match.
     */
    private boolean isSeriesFocusRestoreGenerationValid(long generation) {
        return generation != 0L
                && generation == focusGeneration
                && generation == pendingFocusRestoreGeneration;
    }

    private void logSeriesPagination(
            String event,
            String categoryId,
            int offset,
            int limit,
            int returned,
            int totalLoaded,
            long elapsedMs,
            long generation) {
    }

    /**
     * Picks the visible category row whose vertical center on screen is closest to the anchor. For
     * example, with row centers at 300 and 420 and an anchor at 400, the 420 row wins.
     */
    private int resolveCategoryTargetFromAnchor(int anchorCenterYGlobal, int gridAdapterPosition) {
        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return RecyclerView.NO_POSITION;
        }
        RecyclerView.LayoutManager rawLayout = recyclerViewCategorias.getLayoutManager();
        int target = RecyclerView.NO_POSITION;
        if (rawLayout instanceof LinearLayoutManager) {
            LinearLayoutManager layout = (LinearLayoutManager) rawLayout;
            int first = layout.findFirstVisibleItemPosition();
            int last = layout.findLastVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                int bestDistance = Integer.MAX_VALUE;
                for (int i = first; i <= last; i++) {
                    View row = layout.findViewByPosition(i);
                    if (row == null) {
                        continue;
                    }
                    // Screen coordinates are used because the anchor comes from another
                    // RecyclerView. Both values must share the same frame.
                    int[] rowLocationOnScreen = new int[2];
                    row.getLocationOnScreen(rowLocationOnScreen);
                    int rowCenter = rowLocationOnScreen[1] + (row.getHeight() / 2);
                    int distance = Math.abs(rowCenter - anchorCenterYGlobal);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        target = i;
                    }
                }
            }
            if (target == RecyclerView.NO_POSITION) {
                target = layout.findFirstVisibleItemPosition();
            }
        }
        // The fallbacks run in order: first visible row, adapter selection, lookup by the selected
        // category name, then 0.
        if (target == RecyclerView.NO_POSITION) {
            target = adapterCategorias.getSelectedCategoryPosition();
        }
        if (target == RecyclerView.NO_POSITION && categoriaSelecionada != null) {
            target = findCategoryPosition(categoriaSelecionada);
        }
        if (target == RecyclerView.NO_POSITION) {
            target = 0;
        }
        // Clamps to the last row and never below 0. For example, with 5 rows, a target of 7
        // becomes 4.
        return Math.max(
                0,
                target >= adapterCategorias.getItemCount() ? adapterCategorias.getItemCount() - 1 : target);
    }

    private void focusCategoryFromGridItemSafe(@Nullable View gridItem, String reason) {
        if (gridItem == null || recyclerViewCategorias == null || adapterCategorias == null) {
            return;
        }
        if (adapterCategorias.getItemCount() <= 0) {
            return;
        }
        // The grid item's position is read now, before the post, because the view may scroll or be
        // recycled by the time the runnable runs.
        int[] location = new int[2];
        gridItem.getLocationOnScreen(location);
        int gridCenterY = location[1] + (gridItem.getHeight() / 2);
        int gridAdapterPosition =
                recyclerViewSeries != null
                        ? recyclerViewSeries.getChildAdapterPosition(gridItem)
                        : RecyclerView.NO_POSITION;
        recyclerViewCategorias.post(() -> {
            // The posted work runs later, so the fragment may already be hidden or detached by
            // then.
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            int target = resolveCategoryTargetFromAnchor(gridCenterY, gridAdapterPosition);
            if (target == RecyclerView.NO_POSITION) {
                return;
            }
            String categoryId = adapterCategorias.getCategoryTitleAt(target);
            if (categoryId != null && !categoryId.isEmpty()) {
                adapterCategorias.setSelectedCategory(categoryId);
            }
            recyclerViewCategorias.scrollToPosition(target);
            requestFocusAtPosition(recyclerViewCategorias, target, 4);
        });
    }

    private void focusSelectedCategorySafe(String reason) {
        if (recyclerViewCategorias == null || adapterCategorias == null) {
            return;
        }
        if (adapterCategorias.getItemCount() <= 0) {
            return;
        }
        recyclerViewCategorias.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            int target = adapterCategorias.getSelectedCategoryPosition();
            // Falls back to the name lookup when the adapter has no selection. Gives up if both
            // fail.
            if (target < 0 && categoriaSelecionada != null) {
                target = findCategoryPosition(categoriaSelecionada);
            }
            if (target < 0) {
                return;
            }
            // The list may have shrunk since the selection was made, so the target is clamped to
            // the last row.
            if (target >= adapterCategorias.getItemCount()) {
                target = adapterCategorias.getItemCount() - 1;
            }
            recyclerViewCategorias.scrollToPosition(target);
            requestFocusAtPosition(recyclerViewCategorias, target, 2);
        });
    }

    private boolean hasManagedFocusWithinFragment() {
        View rootView = getView();
        if (rootView == null) {
            return false;
        }
        View focused = rootView.findFocus();
        if (focused == null) {
            return false;
        }
        if (isViewInsideRecyclerView(focused, recyclerViewCategorias)) {
            return true;
        }
        return isViewInsideRecyclerView(focused, recyclerViewSeries);
    }

    private boolean isViewInsideRecyclerView(View source, RecyclerView recyclerView) {
        if (source == null || recyclerView == null) {
            return false;
        }
        if (source == recyclerView) {
            return true;
        }
        // Walks up the parent chain until it hits a non-View parent, the window root, which ends
        // the search.
        ViewParent parent = source.getParent();
        while (parent != null) {
            if (parent == recyclerView) {
                return true;
            }
            if (!(parent instanceof View)) {
                return false;
            }
            parent = parent.getParent();
        }
        return false;
    }

    // TV ou largura de pelo menos 720dp
    private boolean isLargeScreen() {
        // The mask isolates the device type bits from the night-mode bits in uiMode.
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to dp. For example, 1920px at density 2.0 is 960dp, which counts as
        // large.
        return metrics.widthPixels / metrics.density >= 720f;
    }

    private void resetCatalogRenderState() {
        lastRenderedCategoryRowCount = -1;
        firstCategoryRowsPaintWaitMs = 0L;
    }

    // 🔒 Cleanup: encerra os executores e libera as coleções
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending on-demand state is cleared before the executors stop, so no queued work finds it
        // half torn down.
        clearPendingSeriesOnDemandState("onDestroy");
        Log.d("SeriesFragment", "🧹 onDestroy: Fazendo cleanup de ExecutorServices");

        // Shutdown do executor de categorização
        if (categorizationExecutor != null && !categorizationExecutor.isShutdown()) {
            // shutdown() refuses new tasks but lets tasks already queued finish.
            categorizationExecutor.shutdown();
            Log.d("SeriesFragment", "✅ categorizationExecutor shutdown");
        }

        // Shutdown do executor de background
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
            Log.d("SeriesFragment", "✅ backgroundExecutor shutdown");
        }

        // 🧹 Limpar coleções para liberar memória
        seriesPorCategoria.clear();
        resetCatalogRenderState();
        todasSeries.clear();
        displayedSeries.clear();
        Log.d("SeriesFragment", "✅ Cleanup completo - memory leaks prevenidos");
    }

    // ===== 🔒 VERIFICAÇÃO DE SENHA PARENTAL =====
    /**
     * Verifica a senha parental antes de executar uma ação.
     * Se a senha estiver correta, executa a ação.
     */
    private void verificarSenhaParental(Runnable onVerified) {
        // Without a context the dialog can't be built, so the action silently doesn't run.
        if (getContext() == null) return;

        ParentalControlDialog dialog =
                new ParentalControlDialog(
                        getContext(),
                        verified -> {
                            // The action runs only on successful verification. A null action is
                            // ignored.
                            if (verified && onVerified != null) {
                                onVerified.run();
                            }
                        });
        dialog.show();
    }
}
