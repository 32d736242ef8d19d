package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private BroadcastReceiver syncCompleteReceiver;

    private RecyclerView recyclerViewSeries;
    private int pendingRestoreScrollPosition = -1;

    // Dados
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();

    private ContentWithTitleAdapter adapterSeries;
    // Adapter de categorias
    private TopCategoryAdapter adapterCategorias;

    private volatile String categoriaSelecionada = null;
    private GridLayoutManager layoutManagerSeries;
    private volatile boolean isHydratingSeries = false;
    private volatile boolean postRestoreSeriesHydrationRequested = false;

    private boolean dataLoaded = false;
    private long lastSyncRefreshMs = 0;
    private int lastSyncRefreshItemCount = 0;

    private boolean cacheLoadIncremental = false;
    
    private void registerSyncReceiver() {
        // Registering twice would deliver each broadcast twice, so an existing receiver is kept.
        if (syncCompleteReceiver != null) return;

        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleSeriesRateLimitReleased(intent);
                    return;
                }

                // Only the sync-complete action reaches this point; a broadcast for any domain
                // other than SERIES is dropped here.
                String domain = intent.getStringExtra("domain");
                if (!"SERIES".equals(domain)) return;
                if (!isAdded() || getActivity() == null) return;

                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                // Treat the screen as empty when nothing has been shown yet, the map is empty or
                // the adapter has no rows; in that case the 15% growth filter below is skipped.
                boolean isFirstPaint = !dataLoaded || seriesPorCategoria.isEmpty()
                        || adapterSeries == null || adapterSeries.getItemCount() == 0;
                // Debounce: ignora broadcasts em menos de 2s
                if (now - lastSyncRefreshMs < 2000L) return;
                // Ignora crescimento inferior a 15% quando já há dados na tela
                if (!isFirstPaint && itemsCount > 0 && lastSyncRefreshItemCount > 0
                        && itemsCount < lastSyncRefreshItemCount * 1.15) {
                    // Example: if the last refresh ran with 1000 items, a broadcast of 1100 is
                    // dropped and one of 1150 or more goes through. A count of 0 on either side
                    // disables this filter.
                    return;
                }
                // These are updated only after both filters pass, so a dropped broadcast neither
                // restarts the 2s window nor lowers the 15% baseline.
                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;

                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Series domain=" + domain + " items=" + itemsCount
                        + " needsFullRefresh=" + isFirstPaint);

                // With rows already on screen, the refresh is coalesced instead of reloading the
                // whole cache, so a burst of broadcasts costs one UI update.
                if (!isFirstPaint && dataLoaded && adapterSeries != null
                        && adapterSeries.getItemCount() > 0) {
                    MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Series domain=SERIES reason=sync_incremental");
                    scheduleCoalescedSyncUi();
                    return;
                }

                MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Series domain=SERIES reason=sync_full");
                // A full reload is forced when the screen is empty, so the cache is not read
                // incrementally.
                cacheLoadIncremental = false;
                loadSeriesFromCache();
            }
        };

        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                // Unregistering is best effort; the field is cleared even if it fails so a later
                // register call can create a new receiver.
                LocalBroadcastManager.getInstance(requireContext())
                    .unregisterReceiver(syncCompleteReceiver);
            } catch (Exception ignored) {}
            syncCompleteReceiver = null;
        }
    }

    /**
     * Runs at most one hydration at a time. Both flags are cleared on every exit path below
     * (detached fragment, finishing activity, success or error), so a later call can run again.
     */
    private void triggerPostRestoreSeriesHydration() {
        if (!isAdded() || getContext() == null) return;
        if (postRestoreSeriesHydrationRequested || isHydratingSeries) return;

        XtreamDataManager mgr = XtreamDataManager.getInstance(getContext());
        if (mgr == null) return;

        postRestoreSeriesHydrationRequested = true;
        isHydratingSeries = true;
        android.util.Log.d("SeriesFragment", "🔄 Pós-restore: forçando hidratação completa de séries (pipeline canônico)");

        mgr.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> data) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingSeries = false;
                    postRestoreSeriesHydrationRequested = false;
                    return;
                }

                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingSeries = false;
                            postRestoreSeriesHydrationRequested = false;
                            return;
                        }
                        loadSeriesFromCache();
                        atualizarListaCategorias();
                        if (categoriaSelecionada == null || categoriaSelecionada.isEmpty()) {
                            mostrarSeriesDaCategoria("Todos");
                        } else {
                            mostrarSeriesDaCategoria(categoriaSelecionada);
                            // A pending restore position takes precedence over the position saved
                            // in FragmentDataCache.
                            int restorePos = pendingRestoreScrollPosition >= 0
                                    ? pendingRestoreScrollPosition
                                    : FragmentDataCache.getScrollPosition();
                            if (restorePos >= 0 && recyclerViewSeries != null && layoutManagerSeries != null) {
                                // The scroll is posted so it runs after the list has laid out the
                                // new rows.
                                recyclerViewSeries.post(() -> layoutManagerSeries.scrollToPosition(restorePos));
                            }
                        }
                        recalcularContadores();
                        FragmentDataCache.save(SeriesFragment.this);
                        // The flags are cleared only after the cache save, so a new hydration
                        // cannot start while this one is still writing state.
                        isHydratingSeries = false;
                        postRestoreSeriesHydrationRequested = false;
                        finishCategoryTransition();
                    });
                } else {
                    isHydratingSeries = false;
                    postRestoreSeriesHydrationRequested = false;
                }
            }

            @Override
            public void onError(String error) {
                isHydratingSeries = false;
                postRestoreSeriesHydrationRequested = false;
                android.util.Log.w("SeriesFragment", "❌ Pós-restore: hidratação completa de séries falhou: " + error);
                if (isAdded()) {
                    finishCategoryTransition();
                    // On error the screen is rebuilt from whatever is already loaded, and any
                    // exception during that rebuild is ignored.
                    try {
                        atualizarListaCategorias();
                        if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                            mostrarSeriesDaCategoria(categoriaSelecionada);
                        } else {
                            mostrarSeriesDaCategoria("Todos");
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Lookup order: an exact display-title match through the adapter, then an exact title match
     * while scanning, then a normalized-key match where one key equals or ends with the other.
     * Returns NO_POSITION for a null title, a missing adapter or no match.
     */
    private int findCategoryPosition(String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) return RecyclerView.NO_POSITION;

        int pos = adapterCategorias.findPositionByDisplayTitle(categoryTitle);
        if (pos >= 0) return pos;

        String normalized = normalizeCategoryLookupKey(categoryTitle);
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            String title = adapterCategorias.getCategoryTitleAt(i);
            if (categoryTitle.equals(title)) return i;
            String titleNorm = normalizeCategoryLookupKey(title);
            // Empty normalized keys are skipped because every string ends with an empty string,
            // which would match the first row.
            if (!normalized.isEmpty() && !titleNorm.isEmpty()
                    && (normalized.equals(titleNorm) || normalized.endsWith(titleNorm) || titleNorm.endsWith(normalized))) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

}
