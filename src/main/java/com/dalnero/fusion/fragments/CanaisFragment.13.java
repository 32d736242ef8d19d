package com.dalnero.fusion.fragments;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class CanaisFragment extends Fragment implements FocusableFragment {
    private View loadingView;
    private EditText etSearchCanais;

    private ChannelAdapter adapterCategorias;
    private ChannelAdapter adapterCanais;

    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private List<ContentItem> canaisFiltrados = new ArrayList<>();
    private boolean dataLoaded = false;
    private String categoriaSelecionada;
    private ExecutorService backgroundExecutor;
    private String queryBusca = "";

    // ░░░ Estado de paginação de canais por categoria ░░░
    private List<ContentItem> currentCategoryChannels = new ArrayList<>();
    private int currentChannelPage = 0;
    private boolean isLoadingChannelPage = false;
    private volatile boolean isLoadingMore = false;

    /**
     * Routes a category label to its view. Favorites, recents and the all-channels entries have
     * their own loaders. A real category is served from memory, then from the local Room catalog,
     * and only then from an on-demand network load, with a loading state kept while any step is
     * pending.
     */
    private void mostrarCanaisDaCategoria(String categoria) {
        if ("Favoritos".equals(categoria)) {
            mostrarFavoritos();
        } else if (isRecentChannelsCategory(categoria)) {
            mostrarRecentesCanais();
        } else if (isAllChannelsCategory(categoria)) {
            mostrarTodosCanais();
        } else if (isLegacyAllChannelsCategoryLabel(categoria)) {
            // A legacy all-channels label is mapped to the current selection key first, so the
            // category adapter highlights the entry that mostKnown code now expects.
            categoriaSelecionada = getAllChannelsSelectedCategory();
            if (adapterCategorias != null) {
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
            }
            mostrarTodosCanais();
        } else {
            updateChannelsPanelTitle(categoria);
            adapterCategorias.setSelectedCategory(categoria);
            List<ContentItem> canais = canaisPorCategoria.get(categoria);
            int canaisCount = canais != null ? canais.size() : 0;
            // State thresholds are only for the log: 40 or more items counts as READY, 1 to 39 as
            // LOADING, 0 as COLD.
            String coldState = canaisCount >= 40 ? "READY" : (canaisCount > 0 ? "LOADING" : "COLD");
            MigrationFlags.log("CATEGORY_STATE domain=LIVE categoryId=" + categoria
                    + " state=" + coldState + " items=" + canaisCount);

            // On a miss, retries with a normalized key so labels that differ only in form still
            // find the cached list. The match is stored under the requested label, so the next
            // lookup hits directly.
            if ((canais == null || canais.isEmpty()) && categoria != null && !categoria.trim().isEmpty()) {
                String expectedKey = normalizeCategoryLookupKey(categoria);
                // Iterates a snapshot of the entries, so the put below does not modify the map
                // being walked.
                for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
                    String candidateKey = entry.getKey();
                    List<ContentItem> candidateList = entry.getValue();
                    if (candidateList == null || candidateList.isEmpty()) continue;
                    String normalized = normalizeCategoryLookupKey(candidateKey);
                    if (expectedKey.equals(normalized)) {
                        canais = candidateList;
                        canaisPorCategoria.put(categoria, candidateList);
                        break;
                    }
                }
            }

            if (canais != null && !canais.isEmpty()) {
                // A partially filled category may start an on-demand load first, and that load is
                // expected to refresh the list, so the current partial list is not shown.
                if (shouldCompleteCategoryOnDemand(categoria, canais)) {
                    if (tryLoadCategoryChannelsOnDemand(categoria)) {
                        showLoading(true);
                        return;
                    }
                }
                if (queryBusca != null && !queryBusca.trim().isEmpty()
                        && isAllChannelsCategory(categoria)) {
                    filtrarCanais(queryBusca);
                } else {
                    // A search text from another category is cleared before showing a specific
                    // category. Otherwise the box would show a query that no longer filters
                    // anything.
                    if (queryBusca != null && !queryBusca.trim().isEmpty()) {
                        queryBusca = "";
                        if (etSearchCanais != null) etSearchCanais.setText("");
                    }
                    displayedChannels.clear();
                    loadMoreChannelsForCategory(canais);
                }
            } else {
                String categoryId = resolveLiveCategoryId(categoria);
                boolean syncingLive = CatalogSyncManager.isSyncingDomain("LIVE");
                boolean liveCategorySynced = categoryId != null && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId);
                XtreamDataManager xtreamDataManager = getContext() != null
                        ? XtreamDataManager.getInstance(getContext())
                        : null;
                boolean liveGlobalReady = xtreamDataManager != null && xtreamDataManager.isFullCatalogReady();
                int allCanaisSize = todosCanais != null ? todosCanais.size() : 0;
                String missState = "COLD";
                MigrationFlags.log("CATEGORY_STATE domain=LIVE categoryId=" + categoria
                        + " state=" + missState + " items=0 syncActive=" + syncingLive
                        + " categorySynced=" + liveCategorySynced + " globalReady=" + liveGlobalReady);
                // Queries Room off the main thread only when local data is likely present: the
                // full catalog is ready, the background sync has already covered this category, or
                // at least 500 channels are in memory.
                if ((liveGlobalReady || (syncingLive && liveCategorySynced) || allCanaisSize >= 500)
                        && categoryId != null && !categoryId.isEmpty()) {
                    String finalCategoryId = categoryId;
                    MigrationFlags.log("CATEGORY_LOCAL_RECHECK_START domain=LIVE categoryId=" + finalCategoryId);
                    showLoading(true);
                    backgroundExecutor.execute(() -> {
                        try {
                            Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
                            if (ctx == null || !isAdded()) return;
                            String accountKey = resolveAccountKey(ctx);
                            CatalogRepository repo = ((TvOnlinePlusApplication) ctx).getCatalogRepository();
                            if (repo == null || accountKey == null) return;
                            List<ContentItem> filtrados = repo.allItemsByCategory(accountKey, "LIVE", finalCategoryId);
                            // The fragment can be detached while the database query runs, so
                            // attachment is checked again before and inside the UI-thread
                            // callback.
                            if (!isAdded() || getActivity() == null) return;
                            requireActivity().runOnUiThread(() -> {
                                if (!isAdded() || getActivity() == null) return;
                                if (filtrados != null && !filtrados.isEmpty()) {
                                    canaisPorCategoria.put(categoria, filtrados);
                                    Set<String> existingIds = new HashSet<>();
                                    for (ContentItem existing : todosCanais) {
                                        if (existing != null && existing.getId() != null) {
                                            existingIds.add(existing.getId());
                                        }
                                    }
                                    for (ContentItem item : filtrados) {
                                        if (item != null && item.getId() != null && existingIds.add(item.getId())) {
                                            todosCanais.add(item);
                                        }
                                    }
                                    MigrationFlags.log("CATEGORY_ROOM_HIT domain=LIVE categoryId="
                                            + finalCategoryId + " items=" + filtrados.size());
                                    MigrationFlags.log("UI_SWITCH_TO_LOCAL domain=LIVE categoryId="
                                            + finalCategoryId + " items=" + filtrados.size());
                                    logDebug("CanaisFragment", "✅ Injetados " + filtrados.size()
                                            + " itens do Room para '" + categoria + "'");
                                    // Results are only rendered if the user is still on this
                                    // category. Otherwise they just stay cached for later.
                                    if (categoria.equals(categoriaSelecionada)) {
                                        displayedChannels.clear();
                                        loadMoreChannelsForCategory(filtrados);
                                    }
                                    showLoading(false);
                                } else {
                                    MigrationFlags.log("CATEGORY_ROOM_MISS domain=LIVE categoryId="
                                            + finalCategoryId);
                                    // While a sync for this category is still pending, for example
                                    // under rate limiting, a Room recheck is scheduled instead of
                                    // an HTTP request, and the loading state stays on.
                                    if (isLiveCategorySyncPendingState(accountKey, finalCategoryId)) {
                                        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
                                        XtreamCodesService xtreamService = dataManager != null
                                                ? dataManager.getXtreamService()
                                                : null;
                                        XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                                                ? xtreamService.getLiveCatalogRateLimitStatus()
                                                : new XtreamCodesService.CatalogRateLimitStatus(accountKey, "none", false, 0L, 0L, 0, "CanaisFragment", "pending");
                                        MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING"
                                                + " account=" + summarizeAccountForLog(accountKey)
                                                + " serverScope=" + status.serverScope
                                                + " categoryId=" + finalCategoryId
                                                + " retryAfterMs=" + status.retryAfterMs
                                                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                                                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                                                + " source=CanaisFragment"
                                                + " reason=room_miss_before_http");
                                        scheduleLiveRoomRecheckBeforeHttp(accountKey, finalCategoryId, categoria, "CanaisFragment");
                                        showLoading(true);
                                        return;
                                    }
                                    MigrationFlags.log("CATEGORY_API_FALLBACK domain=LIVE categoryId="
                                            + finalCategoryId + " reason=no_local_data");
                                    logDebug("CanaisFragment", "⚠️ Room vazio para LIVE categoryId=" + finalCategoryId
                                            + " → API fallback");
                                    boolean hasPendingPlaylistLoad = tryLoadCategoryChannelsOnDemand(categoria);
                                    if (hasPendingPlaylistLoad) {
                                        showLoading(true);
                                    } else {
                                        showLoading(false);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> showLoading(false));
                            }
                        }
                    });
                    return;
                }

                Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
                String accountKey = ctx != null ? resolveAccountKey(ctx) : null;
                if (accountKey != null && categoryId != null && isLiveCategorySyncPendingState(accountKey, categoryId)) {
                    XtreamCodesService xtreamService = xtreamDataManager != null
                            ? xtreamDataManager.getXtreamService()
                            : null;
                    XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                            ? xtreamService.getLiveCatalogRateLimitStatus()
                            : new XtreamCodesService.CatalogRateLimitStatus(accountKey, "none", false, 0L, 0L, 0, "CanaisFragment", "pending");
                    MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING"
                            + " account=" + summarizeAccountForLog(accountKey)
                            + " serverScope=" + status.serverScope
                            + " categoryId=" + categoryId
                            + " retryAfterMs=" + status.retryAfterMs
                            + " rateLimitUntilMs=" + status.rateLimitUntilMs
                            + " consecutiveRateLimits=" + status.consecutiveRateLimits
                            + " source=CanaisFragment"
                            + " reason=fallback_guard_pending_sync");
                    scheduleLiveRoomRecheckBeforeHttp(accountKey, categoryId, categoria, "CanaisFragment");
                    showLoading(true);
                    return;
                }
                MigrationFlags.log("CATEGORY_API_FALLBACK domain=LIVE categoryId=" + categoria
                        + " reason=no_local_data");
                boolean hasPendingPlaylistLoadForEmptyCategory = tryLoadCategoryChannelsOnDemand(categoria);
                if (hasPendingPlaylistLoadForEmptyCategory) {
                    showLoading(true);
                    return;
                }

                // An empty result is not shown while the initial data or a LIVE sync is still in
                // progress. Only the spinner is shown, so a category that is still filling does
                // not flash as empty.
                if (!dataLoaded || CatalogSyncManager.isSyncingDomain("LIVE")) {
                    logDebug("CanaisFragment", "⏳ EMPTY adiado para categoria='" + categoria
                            + "' dataLoaded=" + dataLoaded
                            + " syncing=" + CatalogSyncManager.isSyncingDomain("LIVE"));
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
                    return;
                }
                displayedChannels.clear();
                adapterCanais.updateList(new ArrayList<>());
            }
        }
    }

    /**
     * Filters channels by title or group, case-insensitively. A blank query clears the search and
     * re-renders the selected category. Any category other than favorites switches the selection
     * to all channels, because search covers the whole catalog.
     */
    private void filtrarCanais(String query) {
        // Skipped once the activity is going away, since all results are posted to its UI thread.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return;
        if (query == null || query.trim().isEmpty()) {
            queryBusca = "";
            if (categoriaSelecionada != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> mostrarCanaisDaCategoria(categoriaSelecionada));
            }
            return;
        }
        final String q = query.toLowerCase().trim();

        if (!isAllChannelsCategory(categoriaSelecionada)
                && !"Favoritos".equals(categoriaSelecionada)) {
            categoriaSelecionada = getAllChannelsSelectedCategory();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapterCategorias != null) {
                        adapterCategorias.setSelectedCategory(getAllChannelsSelectedCategory());
                    }
                });
            }
        }

        List<ContentItem> source;
        if ("Favoritos".equals(categoriaSelecionada)) {
            FavoritesManager fm = FavoritesManager.getInstance(requireContext());
            source = new ArrayList<>(fm.getFavoritesByType(todosCanais, "channel"));
        } else {

            if (todosCanais != null && !todosCanais.isEmpty()) {
                source = new ArrayList<>(todosCanais);
            } else {
                source = new ArrayList<>();
                for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
                    if (isAllChannelsCategory(entry.getKey())) continue;
                    if (entry.getValue() != null) source.addAll(entry.getValue());
                }
            }
        }
        final List<ContentItem> sourceFinal = source;
        // Matching runs on a separate thread over a copied source, so the UI lists can change
        // meanwhile. Results are capped at 70 matches, adult content is excluded, and only items
        // with a non-blank URL are kept, since only those can be played.
        new Thread(() -> {
            List<ContentItem> filtrados = new ArrayList<>(70);
            int count = 0;
            for (ContentItem i : sourceFinal) {
                if (count >= 70) break;
                if (isAdultContent(i)) continue;
                boolean matches = ((i.getTitle() != null && i.getTitle().toLowerCase().contains(q))
                        || (i.getGroup() != null && i.getGroup().toLowerCase().contains(q)));
                if (matches && i.getUrl() != null && !i.getUrl().trim().isEmpty()) {
                    filtrados.add(i);
                    count++;
                }
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    canaisFiltrados.clear();
                    canaisFiltrados.addAll(filtrados);
                    if (adapterCanais != null) {
                        // Search results replace displayedChannels directly, without pagination,
                        // so the next page append counts from the size of the filtered list.
                        displayedChannels.clear();
                        displayedChannels.addAll(canaisFiltrados);
                        adapterCanais.updateList(new ArrayList<>(canaisFiltrados));
                    }
                });
            }
        }, "canais-filter").start();
    }

    /**
     * Replaces the paginated source with a copy of allChannels and restarts at page zero. A null
     * or empty list leaves nothing to page, so appendNextChannelPage returns at once and the
     * adapter keeps its previous contents.
     */
    private void loadMoreChannelsForCategory(List<ContentItem> allChannels) {
        currentCategoryChannels.clear();
        if (allChannels != null && !allChannels.isEmpty()) {
            currentCategoryChannels.addAll(allChannels);
        }
        currentChannelPage = 0;
        displayedChannels.clear();
        // Clears a loading flag a previous page may have left set, so the new category's first
        // page is not skipped.
        isLoadingMore = false;
        appendNextChannelPage(true);
    }

    private void loadMoreChannels() {
        appendNextChannelPage(false);
    }

    /**
     * Paginates currentCategoryChannels into displayedChannels: 60 items for the first page, then
     * 100 per call, so a 250-item category fills as 60, 160, 250 and a fourth call returns early.
     * isLoadingChannelPage blocks reentry until the UI thread has pushed the page to the adapter,
     * so scroll-triggered calls cannot append the same slice twice.
     */
    private void appendNextChannelPage(boolean focusFirstAfterAppend) {
        if (isLoadingChannelPage) return;
        if (currentCategoryChannels == null || currentCategoryChannels.isEmpty()) return;

        // The next page always starts at the current displayed count, so displayedChannels must be
        // cleared whenever currentCategoryChannels is replaced, or the offset would skip items of
        // the new list.
        int startIdx = displayedChannels.size();
        if (startIdx >= currentCategoryChannels.size()) return;

        isLoadingChannelPage = true;
        isLoadingMore = true;

        // First page is smaller so the list appears quickly
        int pageSize = currentChannelPage == 0 ? 60 : 100;
        int endIdx = Math.min(startIdx + pageSize, currentCategoryChannels.size());

        // Copies the sublist because subList is a view backed by currentCategoryChannels, which
        // loadMoreChannelsForCategory clears and refills.
        List<ContentItem> newItems = new ArrayList<>(currentCategoryChannels.subList(startIdx, endIdx));
        displayedChannels.addAll(newItems);
        currentChannelPage++;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                adapterCanais.updateList(new ArrayList<>(displayedChannels));
                // Focus moves to the first channel only after the first page of a freshly loaded
                // category, not after later appends while the user scrolls.
                if (focusFirstAfterAppend && currentChannelPage == 1) {
                    scheduleFocusFirstChannel();
                }
                isLoadingChannelPage = false;
                isLoadingMore = false;
            });
        } else {
            // Without an activity the flags are reset here, otherwise pagination would stay locked
            // for good.
            isLoadingChannelPage = false;
            isLoadingMore = false;
        }
    }

}
