package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 🏠 Fragment principal da tela inicial
 */
public class HomeFragment extends Fragment implements FocusableFragment {
    
    private static final String TAG = "HomeFragment";
    private static final int HOME_RECENT_POOL = 18;

    /** Pacote leve da tela inicial carregado do Room quando disponível. */
    private static final class HomeRoomData {
        final List<ContentItem> movies;
        final List<ContentItem> series;

        HomeRoomData(List<ContentItem> movies, List<ContentItem> series) {
            this.movies = movies;
            this.series = series;
        }
    }

    private List<ContentItem> filmesTmdb;
    private List<ContentItem> seriesTmdb;
    
    // UI Components
    private RecyclerView recyclerViewFilmes;
    private ProgressBar progressBar;
    private TextView tvTitle;
    private View loadingOverlay; // 🆕 Overlay de loading principal
    private ExecutorService backgroundExecutor;
    private RecyclerView recyclerViewRecent;
    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;

    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());

    private ContentItem currentDestaque;

    private Runnable pendingHeroUiRefreshRunnable;

    private boolean heroBackdropInitialized;

    private List<ContentItem> partialHomeMovies = new ArrayList<>();

    private List<ContentItem> partialHomeSeries = new ArrayList<>();

    private List<ContentItem> homeHeroCatalog = new ArrayList<>();

    private boolean homePresentationShown;

    private boolean highlightsLogoEnrichStarted;

    private int heroLogoEnrichRound;

    private boolean hasInitialDestaque = false;

    /**
     * Returns the focused card's inner container when it can take focus, else the focused row
     * child itself; null when nothing in the row holds focus or neither view is ready.
     */
    private View findReadyFocusedItem(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return null;
        }
        View focusedChild = recyclerView.getFocusedChild();
        if (focusedChild == null) {
            return null;
        }
        View container = focusedChild.findViewById(R.id.layout_card_container);
        if (isViewReadyForFocus(container)) {
            return container;
        }
        if (isViewReadyForFocus(focusedChild)) {
            return focusedChild;
        }
        return null;
    }

    private View findSavedItemView(RecyclerView recyclerView,
                                   ContentAdapter adapter,
                                   int fallbackPosition,
                                   String itemId,
                                   String itemTitle) {
        if (recyclerView == null || adapter == null || recyclerView.getAdapter() == null) {
            return null;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return null;
        }
        // Id or title wins over the saved index, because the list may have been rebuilt and the
        // item moved; with both null the lookup is skipped and only the index is used.
        int targetPosition = (itemId != null || itemTitle != null)
            ? adapter.findPositionByIdOrTitle(itemId, itemTitle)
            : -1;
        // The fallback index is used only when it is still inside the current item count, so a
        // shrunken list never yields an out-of-range position.
        if (targetPosition == -1 && fallbackPosition >= 0 && fallbackPosition < itemCount) {
            targetPosition = fallbackPosition;
        }
        if (targetPosition == -1) {
            return null;
        }
        // Returns null when the target holder is not laid out (off screen), so callers must scroll
        // first if they need the view.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(targetPosition);
        if (holder == null || holder.itemView == null) {
            return null;
        }
        View container = holder.itemView.findViewById(R.id.layout_card_container);
        if (isViewReadyForFocus(container)) {
            return container;
        }
        if (isViewReadyForFocus(holder.itemView)) {
            return holder.itemView;
        }
        return null;
    }

    /**
     * Scans only attached children in layout order, so the result is the first visible card that
     * can take focus, not necessarily adapter position 0.
     */
    private View findFirstReadyItemView(RecyclerView recyclerView) {
        if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
            return null;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            View container = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (isViewReadyForFocus(container)) {
                return container;
            }
            if (isViewReadyForFocus(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Records id and title first so focus can be restored by identity; the position comes from the
     * focused child and falls back to an adapter lookup when the row has no focused child.
     */
    private void updateLastFocused(String type, ContentItem item, RecyclerView recyclerView, ContentAdapter adapter) {
        if (item == null) {
            return;
        }
        lastFocusedType = type;
        lastFocusedItemId = item.getId();
        lastFocusedItemTitle = item.getTitle();
        int pos = -1;
        if (recyclerView != null) {
            View focused = recyclerView.getFocusedChild();
            if (focused != null) {
                pos = recyclerView.getChildAdapterPosition(focused);
            }
        }
        if (pos == -1 && adapter != null) {
            pos = adapter.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle);
        }
        lastFocusedPosition = pos;
    }

    /**
     * The main row is checked before the recent row and wins when it holds focus; a hit there
     * returns early.
     */
    private void captureCurrentFocusState() {
        if (recyclerViewFilmes != null) {
            View focused = recyclerViewFilmes.getFocusedChild();
            if (focused != null && recyclerViewFilmes.hasFocus()) {
                int pos = recyclerViewFilmes.getChildAdapterPosition(focused);
                if (pos != RecyclerView.NO_POSITION && adapterFilmes != null) {
                    ContentItem selectedItem = adapterFilmes.getItemAt(pos);
                    // Only type and position are updated here; the saved id and title from the
                    // last updateLastFocused call are kept as they were.
                    lastFocusedType = isSeriesType(selectedItem) ? "series" : "movie";
                    lastFocusedPosition = pos;
                    return;
                }
            }
        }
        if (recyclerViewRecent != null) {
            View focused = recyclerViewRecent.getFocusedChild();
            if (focused != null && recyclerViewRecent.hasFocus()) {
                int pos = recyclerViewRecent.getChildAdapterPosition(focused);
                if (pos != RecyclerView.NO_POSITION && adapterRecent != null) {
                    // Recent items are always recorded as "movie", whatever their actual kind.
                    lastFocusedType = "movie";
                    lastFocusedPosition = pos;
                }
            }
        }
    }

    private boolean restoreLastFocused() {
        if (lastFocusedType == null) {
            return false;
        }
        // The row that currently contains the saved item is preferred, so an item that moved
        // between rows is still found; when neither contains it, both rows are tried with the
        // saved index.
        if ("movie".equals(lastFocusedType) || "series".equals(lastFocusedType)) {
            int posFilmes = adapterFilmes != null ? adapterFilmes.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle) : -1;
            int posRecent = adapterRecent != null ? adapterRecent.findPositionByIdOrTitle(lastFocusedItemId, lastFocusedItemTitle) : -1;
            if (posFilmes != -1) {
                return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal");
            }
            if (posRecent != -1) {
                return restoreFocusForRecycler(recyclerViewRecent, adapterRecent, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "recentes");
            }
            return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal")
                    || restoreFocusForRecycler(recyclerViewRecent, adapterRecent, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "recentes");
        }
        if ("highlight".equals(lastFocusedType)) {
            return restoreFocusForRecycler(recyclerViewFilmes, adapterFilmes, lastFocusedPosition, lastFocusedItemId, lastFocusedItemTitle, "faixa principal");
        }
        return false;
    }

    private boolean restoreFocusForRecycler(RecyclerView recyclerView,
                                            ContentAdapter adapter,
                                            int fallbackPosition,
                                            String itemId,
                                            String itemTitle,
                                            String label) {
        if (recyclerView == null || adapter == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return false;
        }
        int targetPosition = (itemId != null || itemTitle != null)
                ? adapter.findPositionByIdOrTitle(itemId, itemTitle)
                : -1;
        if (targetPosition == -1 && fallbackPosition >= 0 && fallbackPosition < itemCount) {
            targetPosition = fallbackPosition;
        }
        if (targetPosition == -1) {
            return false;
        }
        // Scrolling first makes the RecyclerView lay out the target so its holder exists when the
        // delayed focus attempt runs.
        recyclerView.scrollToPosition(targetPosition);
        requestFocusAtPosition(recyclerView, targetPosition, 3, label);
        return true;
    }

    /**
     * Focus is attempted after 120 ms and retried up to retriesLeft more times at the same
     * interval, e.g. 3 retries give at most four attempts over about 480 ms. Each attempt is
     * dropped when the fragment or row is no longer visible, which also ends the retry chain.
     */
    private void requestFocusAtPosition(RecyclerView recyclerView,
                                        int position,
                                        int retriesLeft,
                                        String label) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.postDelayed(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) {
                return;
            }
            if (!recyclerView.isAttachedToWindow() || !recyclerView.isShown()) {
                return;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            View target = null;
            if (holder != null && holder.itemView != null) {
                target = holder.itemView.findViewById(R.id.layout_card_container);
                if (target == null || !isViewReadyForFocus(target)) {
                    target = isViewReadyForFocus(holder.itemView) ? holder.itemView : null;
                }
            }
            if (target != null) {
                // The success log is written even if requestFocusIfReady declines, for example
                // outside control mode.
                requestFocusIfReady(target);
                Log.d(TAG, "✅ Foco restaurado no " + label + " (pos=" + position + ")");
                return;
            }
            if (retriesLeft > 0) {
                requestFocusAtPosition(recyclerView, position, retriesLeft - 1, label);
            }
        }, 120);
    }

    /**
     * All five checks are needed: a view that is detached, hidden by an ancestor, disabled or not
     * focusable would make requestFocus fail or move focus somewhere else.
     */
    private boolean isViewReadyForFocus(View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        // Focus is only moved programmatically in control mode; in touch mode this always returns
        // false.
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) {
            return false;
        }
        if (!isViewReadyForFocus(target)) {
            return false;
        }
        return target.requestFocus();
    }

    /**
     * Returns true once the attempt is scheduled, not when focus has actually landed.
     */
    private boolean focusFirstItem(RecyclerView recyclerView, String label) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        if (recyclerView.getAdapter().getItemCount() <= 0) {
            return false;
        }
        recyclerView.scrollToPosition(0);
        requestFocusAtPosition(recyclerView, 0, 3, label);
        return true;
    }

    /**
     * Starts from the parent, so a NestedScrollView passed in as from is not returned itself.
     */
    private static NestedScrollView findAncestorNestedScrollView(View from) {
        ViewParent p = from != null ? from.getParent() : null;
        while (p != null) {
            if (p instanceof NestedScrollView) {
                return (NestedScrollView) p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Y do topo de {@code target} em coordenadas do {@link NestedScrollView#getChildAt(int) conteúdo}
     * (primeiro filho do scroll); -1 se o alvo não estiver dentro do scroll.
     */
    private static int topWithinNestedScrollContent(View target, NestedScrollView nsv) {
        // Sums getTop offsets up the parent chain until the scroll view's direct child is reached,
        // ignoring current scroll. For example a row at top 40 inside a section at top 300 gives
        // 340.
        int y = 0;
        View v = target;
        while (v != null) {
            ViewParent p = v.getParent();
            if (p == nsv) {
                return y + v.getTop();
            }
            // Reaching a non-View parent (the view root) means the target is outside this scroll
            // view.
            if (!(p instanceof View)) {
                return -1;
            }
            y += v.getTop();
            v = (View) p;
        }
        return -1;
    }

    /**
     * Garante que a fileira fique visível no NestedScrollView, com uma margem de 12dp.
     */
    private static void scrollHomeRowIntoViewSync(NestedScrollView nsv, RecyclerView row) {
        int rowTop = topWithinNestedScrollContent(row, nsv);
        if (rowTop < 0) {
            return;
        }
        int rowBottom = rowTop + row.getHeight();
        int scrollY = nsv.getScrollY();
        int pt = nsv.getPaddingTop();
        int pb = nsv.getPaddingBottom();
        // The visible window is in content coordinates: scroll offset plus padding on each side.
        int viewTop = scrollY + pt;
        int viewBottom = scrollY + nsv.getHeight() - pb;
        float dp = row.getResources().getDisplayMetrics().density;
        // 12 dp converted to pixels, e.g. 36 px at density 3.0.
        int margin = (int) (12f * dp);
        // The bottom case is checked first, so a row taller than the window is aligned by its
        // bottom edge.
        if (rowBottom > viewBottom) {
            int delta = rowBottom - viewBottom + margin;
            nsv.scrollBy(0, delta);
        } else if (rowTop < viewTop + margin) {
            // Negative delta scrolls up so the row top sits one margin below the visible top.
            int delta = rowTop - viewTop - margin;
            nsv.scrollBy(0, delta);
        }
    }

    private boolean transferFocusBetweenRows(RecyclerView from,
                                             RecyclerView to,
                                             String label) {
        if (from == null || to == null || to.getAdapter() == null) {
            return false;
        }
        int itemCount = to.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return false;
        }
        // The target index mirrors the column in the source row: the focused child's position,
        // otherwise the first visible item, otherwise 0, then clamped to the target's size. For
        // example index 7 into a 5-item row becomes 4.
        int targetIndex = -1;
        View focused = from.getFocusedChild();
        if (focused != null) {
            targetIndex = from.getChildAdapterPosition(focused);
        }
        if (targetIndex == -1) {
            RecyclerView.LayoutManager lm = from.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                targetIndex = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            }
        }
        if (targetIndex == -1) {
            targetIndex = 0;
        }
        final int finalIndex = Math.max(0, Math.min(targetIndex, itemCount - 1));
        final RecyclerView targetRv = to;
        final NestedScrollView nsv = findAncestorNestedScrollView(to);
        if (nsv != null) {
            // Posted so that layout has finished before measuring; the parent scroll runs before
            // the row scroll so the target holder is on screen when focus is attempted. Four
            // retries are given because both scrolls must settle.
            nsv.post(() -> {
                scrollHomeRowIntoViewSync(nsv, targetRv);
                targetRv.scrollToPosition(finalIndex);
                requestFocusAtPosition(targetRv, finalIndex, 4, label);
            });
        } else {
            targetRv.scrollToPosition(finalIndex);
            requestFocusAtPosition(targetRv, finalIndex, 4, label);
        }
        // True means a focus attempt was scheduled, not that focus moved.
        return true;
    }
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;
    private boolean heroBannerReady = false;

    /** Persistência do foco */
    private String lastFocusedType = null; // "highlight", "movie" ou "series"
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private int lastFocusedPosition = -1;

    private void showLoadingOverlay(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets all hero, partial and readiness state and cancels any pending hero refresh before
     * reloading, so results of a previous load cannot mix with the new one.
     */
    public void loadContent() {
        filmesTmdb = null;
        seriesTmdb = null;
        highlightsLogoEnrichStarted = false;
        heroLogoEnrichRound = 0;
        homeHeroCatalog = new ArrayList<>();
        if (pendingHeroUiRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
            pendingHeroUiRefreshRunnable = null;
        }
        heroBackdropInitialized = false;
        hasInitialDestaque = false;
        currentDestaque = null;
        homeMoviesReady = false;
        homeSeriesReady = false;
        heroBannerReady = false;
        partialHomeMovies = new ArrayList<>();
        partialHomeSeries = new ArrayList<>();
        homePresentationShown = false;

        showUIWithPlaceholders();

        // 🆕 SEMPRE mostrar loading overlay durante carregamento inicial
        showLoadingOverlay(true);
        
        Context context = getContext();
        Activity activity = getActivity();
        
        // Without a context or activity nothing is loaded and the overlay stays shown.
        if (context != null && activity != null) {
            try {
                // A pool is created lazily and recreated after shutdown so a reload after teardown
                // still has an executor.
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);  // 🚀 Pool de threads
                }
            } catch (Exception e) {
                // Erro silencioso
            }
            
            // The Room query runs off the main thread; only the result is delivered via
            // runOnUiThread.
            backgroundExecutor.execute(() -> {
                final List<ContentItem> movies;
                final List<ContentItem> series;
                MigrationFlags.log("NO_LEGACY_FALLBACK screen=Home");
                HomeRoomData fromRoom = tryLoadHomeFromRoom(context.getApplicationContext());
                // Room data is used when either list has items; otherwise both lists become empty
                // and the sync path below is taken.
                if (fromRoom != null
                        && ((fromRoom.movies != null && !fromRoom.movies.isEmpty())
                        || (fromRoom.series != null && !fromRoom.series.isEmpty()))) {
                    movies = fromRoom.movies;
                    series = fromRoom.series;
                } else {
                    movies = new ArrayList<>();
                    series = new ArrayList<>();
                }

                boolean hasMoviesCache = movies != null && !movies.isEmpty();
                boolean hasSeriesCache = series != null && !series.isEmpty();
                XtreamDataManager xtreamForCatalog =
                        XtreamDataManager.getInstance(context.getApplicationContext());
                boolean catalogFullMode =
                        xtreamForCatalog != null
                                && (xtreamForCatalog.isFullCatalogReady() || xtreamForCatalog.isVodCatalogReady());
                MigrationFlags.log(
                        "UI_HOME_LOAD_CACHE movies=" + (movies != null ? movies.size() : -1)
                                + " series=" + (series != null ? series.size() : -1)
                                + " datasetMode=" + (catalogFullMode ? "FULL" : "PREVIEW"));

                Log.d(
                    TAG,
                    "📊 Cache unificado - Movies: "
                        + hasMoviesCache
                        + ", Series: "
                        + hasSeriesCache);

                activity.runOnUiThread(() -> {
                    // The fragment may have been detached while the query ran; touching views then
                    // would fail.
                    if (!isAdded()) return;

                    if (hasMoviesCache || hasSeriesCache) {
                        Log.d(TAG, "✅ Cache unificado disponível - renderizando");
                        applyHomeMinimum(movies, series);
                        // With both lists present the load stops here; the full-catalog load is
                        // only queued while the catalog is still in preview mode.
                        if (hasMoviesCache && hasSeriesCache) {
                            Context appCtxForSeq = context.getApplicationContext();
                            XtreamDataManager xmForSeq = XtreamDataManager.getInstance(appCtxForSeq);
                            boolean previewHomeBoot =
                                    xmForSeq != null
                                            && !xmForSeq.isFullCatalogReady()
                                            && !xmForSeq.isVodCatalogReady();
                            if (previewHomeBoot) {
                                Log.d(
                                    TAG,
                                    "⚡ PREVIEW detectado com dados - enfileirando completar catálogo");
                                maybeStartSequentialFullLoadAfterHomeStable();
                            }
                            return;
                        }
                        Log.d(
                            TAG,
                            "⚡ Cache unificado parcial detectado - completando conteúdo ausente");
                        enqueueHomeMinimumSync();
                    } else {
                        Log.d(
                            TAG,
                            "⚠️ Cache unificado ausente - solicitando carga única");
                        enqueueHomeMinimumSync();
                        startHomeRecoveryPolling(context.getApplicationContext());
                    }

                    // The title is set only on the partial or empty paths, because the full path
                    // returns earlier.
                    if (tvTitle != null) {
                        tvTitle.setText("Carregando conteúdo...");
                    }
                });
            });
        }
    }

    /**
     * Tenta montar a tela inicial a partir do Room (volume reduzido).
     * Retorna null se o Room estiver desativado, a conta não for identificada ou não houver itens.
     */
    private HomeRoomData tryLoadHomeFromRoom(Context appCtx) {
        if (!MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            return null;
        }
        String accountKey = resolveAccountKey(appCtx);
        if (TextUtils.isEmpty(accountKey)) {
            return null;
        }
        // Assumes the application context is a TvOnlinePlusApplication; any other application
        // class fails with ClassCastException.
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        if (repo == null) {
            return null;
        }

        long t0 = SystemClock.elapsedRealtime();

        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();

        // FILMES: pool curado
        if (repo.hasBaseline(accountKey, "MOVIES")) {
            // Each domain is queried only when it has a baseline for this account; otherwise that
            // list stays empty.
            movies = repo.homeCuratedPool(accountKey,
                    "MOVIES", HOME_RECENT_POOL);
        }
        // SÉRIES: pool curado; com menos de 2 itens, completa com topRecent sem repetir ids.
        if (repo.hasBaseline(accountKey, "SERIES")) {
            series = repo.homeCuratedPool(accountKey,
                    "SERIES", HOME_RECENT_POOL);
            // The top-up stops at two series, so with one curated item at most one recent item is
            // added; the id set keeps a series that is already in the pool from appearing twice,
            // and items with a null id are skipped.
            if (series == null || series.size() < 2) {
                List<ContentItem> recent = repo.topRecent(accountKey,
                        "SERIES", HOME_RECENT_POOL);
                if (recent != null && !recent.isEmpty()) {
                    if (series == null) series = new ArrayList<>();
                    Set<String> have = new HashSet<>();
                    for (ContentItem it : series) {
                        if (it != null && it.getId() != null) {
                            have.add(it.getId());
                        }
                    }
                    for (ContentItem it : recent) {
                        if (series.size() >= 2) {
                            break;
                        }
                        if (it != null && it.getId() != null && have.add(it.getId())) {
                            series.add(it);
                        }
                    }
                }
            }
        }

        // Null instead of empty lists tells the caller to fall back to the sync path.
        if ((movies == null || movies.isEmpty())
                && (series == null || series.isEmpty())) {
            return null;
        }
        long t1 = SystemClock.elapsedRealtime();
        MigrationFlags.log("DB_HIT screen=Home domain=MOVIES|SERIES query=home_curated_pool"
                + " moviesCount=" + (movies != null ? movies.size() : 0)
                + " seriesCount=" + (series != null ? series.size() : 0)
                + " elapsedMs=" + (t1 - t0)
                + " thread=" + Thread.currentThread().getName()
                + " source=room");
        return new HomeRoomData(movies, series);
    }

    /** Chave da conta: a última salva, senão calculada a partir das preferências. */
    private String resolveAccountKey(Context context) {
        // The last saved key wins; the preferences-derived key is only computed when none is
        // saved.
        String active = AccountScope.getLastAccountKey(context);
        if (!TextUtils.isEmpty(active)) {
            return active;
        }
        return AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
    }

}
