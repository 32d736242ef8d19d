package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;

    private RecyclerView recyclerViewSeries;
    private View emptyView;

    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    // Cache completo de todas as séries
    private List<ContentItem> todasSeries = new ArrayList<>();
    private List<ContentItem> recentesSeries = new ArrayList<>();
    
    // Categoria selecionada
    private volatile String categoriaSelecionada = null;
    private final Set<String> seriesCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> seriesCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, CategoryUiState> seriesCategoryUiStates = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> seriesCategoryLastKnownCounts = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> pendingSeriesOnDemandCategoryNames = new ConcurrentHashMap<>();
    private volatile boolean seriesCooldownInteractiveGateHeld = false;
    private volatile String seriesCooldownInteractiveGateAccountKey = null;
    
    // Paginação
    private int currentPage = 0;
    private int currentOffset = 0; // Offset para carregar novas séries
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true; // Indica se há mais itens para carregar
    private final Set<String> loadedIds = new LinkedHashSet<>(); // IDs carregados
    private final Object loadMoreLock = new Object(); // Lock para thread-safety
    private List<ContentItem> displayedSeries = new ArrayList<>(); // Séries exibidas
    private long lastLoadTime = 0L; // Timestamp da última carga
    private Runnable pendingUpdateRunnable = null; // Runnable pendente para cancelar atualizações antigas

    private enum CategoryUiState {
        COLD,
        READY,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    private void mostrarRecentesSeries() {
        categoriaSelecionada = "Recentes";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }

        recentesSeries = buildRecentSeriesList();
        seriesPorCategoria.put("Recentes", recentesSeries);

        // Recentes is a fixed list, so hasMoreItems is false and no further pages are requested
        // for it.
        synchronized (loadMoreLock) {
            currentPage = 0;
            currentOffset = 0;
            displayedSeries.clear();
            displayedSeries.addAll(recentesSeries);
            loadedIds.clear();
            isLoadingMore = false;
            isLoadingPage = false;
            hasMoreItems = false;
            lastLoadTime = 0L;
        }

        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>(displayedSeries));
        }

        atualizarTopo();

        if (emptyView != null) {
            emptyView.setVisibility(recentesSeries.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setVisibility(recentesSeries.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds at most 30 series, ordered by watch history (up to 180 entries). Each series appears
     * once, and adult or id-less items are skipped.
     */
    private List<ContentItem> buildRecentSeriesList() {
        List<ContentItem> result = new ArrayList<>();
        if (getContext() == null || todasSeries == null || todasSeries.isEmpty()) {
            return result;
        }

        Map<String, ContentItem> itemsById = new HashMap<>();
        for (ContentItem item : todasSeries) {
            if (item == null || isAdultContent(item)) continue;
            if (item.getId() == null || item.getId().trim().isEmpty()) continue;
            itemsById.put(item.getId().trim(), item);
        }

        List<WatchProgress> history = WatchProgressManager.getInstance(requireContext())
                .getRecentWatchHistory(180, false);

        for (WatchProgress progress : history) {
            if (progress == null) continue;
            String contentType = progress.getContentType() != null
                    ? progress.getContentType().toLowerCase(Locale.ROOT)
                    : "";
            // Matches type strings loosely, with accented and plain "serie" forms, so an episode
            // entry maps back to its series.
            boolean isSeriesProgress = contentType.contains("series")
                    || contentType.contains("episode")
                    || contentType.contains("s\u00e9rie")
                    || contentType.contains("serie");
            if (!isSeriesProgress) continue;

            ContentItem match = null;
            String seriesId = progress.getSeriesId();
            // Looks up by series id first; the content id is used only when that finds nothing.
            // Both are trimmed to match the trimmed catalog keys.
            if (seriesId != null && !seriesId.trim().isEmpty()) {
                match = itemsById.get(seriesId.trim());
            }
            if (match == null) {
                String contentId = progress.getContentId();
                if (contentId != null && !contentId.trim().isEmpty()) {
                    match = itemsById.get(contentId.trim());
                }
            }

            if (match != null && !result.contains(match)) {
                result.add(match);
            }
            if (result.size() >= 30) {
                break;
            }
        }

        return result;
    }

    /**
     * Lookup key: display name lowercased, accents stripped (NFD, then combining marks removed),
     * every run of non-alphanumerics turned into one space. For example "Ação & Drama" becomes
     * "acao drama".
     */
    private String normalizeCategoryLookupKey(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = Normalizer.normalize(
                        CategoryGroupParser.displayName(raw).trim().toLowerCase(Locale.ROOT),
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Exact key keeps punctuation and only collapses whitespace. Spaces around "+" are removed, so
     * "Filmes + Séries" becomes "filmes+series".
     */
    private String normalizeCategoryExactKey(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = CategoryGroupParser.displayName(raw).trim().toLowerCase(Locale.ROOT);
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignored) {
        }
        normalized = normalized.replaceAll("\\s+", " ");
        normalized = normalized.replaceAll("\\s*\\+\\s*", "+");
        return normalized.trim();
    }

    /**
     * UI state and count maps are keyed by the trimmed category name, while the fetch sets are
     * keyed by category id.
     */
    private String getSeriesCategoryUiKey(String categoria) {
        return categoria != null ? categoria.trim() : "";
    }

    private String getSeriesCategoryLogId(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId != null && !categoryId.trim().isEmpty()) {
            return categoryId.trim();
        }
        return getSeriesCategoryUiKey(categoria);
    }

    /**
     * A category counts as hydrated if it has local items, is confirmed empty, or has a last known
     * count above 0. A remembered count of 0 alone is not enough.
     */
    private boolean isSeriesCategoryHydrated(String categoria, List<ContentItem> localItems) {
        if (localItems != null && !localItems.isEmpty()) {
            return true;
        }
        if (isSeriesCategoryConfirmedEmpty(categoria)) {
            return true;
        }
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        return lastKnown != null && lastKnown > 0;
    }

    private String getSeriesCategoryRenderState(String categoria, List<ContentItem> localItems) {
        if (localItems != null && !localItems.isEmpty()) {
            return CategoryUiState.READY.name();
        }
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId != null && seriesCategoryFetchInFlight.contains(categoryId)) {
            return CategoryUiState.LOADING_CATEGORY.name();
        }
        CategoryUiState state = seriesCategoryUiStates.get(getSeriesCategoryUiKey(categoria));
        // EMPTY_CONFIRMED is reported only while the completed-fetch/zero-count proof still holds;
        // once a fetch restarts or the count changes it falls back to COLD.
        if (state == CategoryUiState.EMPTY_CONFIRMED && !isSeriesCategoryConfirmedEmpty(categoria)) {
            return CategoryUiState.COLD.name();
        }
        return state != null ? state.name() : CategoryUiState.COLD.name();
    }

    /**
     * Empty is confirmed only when a category id resolves, no fetch for it is in flight, a fetch
     * has completed, and the last known count is exactly 0. A missing count means not confirmed.
     */
    private boolean isSeriesCategoryConfirmedEmpty(String categoria) {
        String categoryId = resolveSeriesCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty() || seriesCategoryFetchInFlight.contains(categoryId)) {
            return false;
        }
        if (!seriesCategoryFetchCompleted.contains(categoryId)) {
            return false;
        }
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        return lastKnown != null && lastKnown == 0;
    }

    private void setSeriesCategoryUiState(String categoria, CategoryUiState state) {
        String key = getSeriesCategoryUiKey(categoria);
        if (key.isEmpty()) {
            return;
        }
        seriesCategoryUiStates.put(key, state);
        MigrationFlags.log("CATEGORY_UI_STATE domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " state=" + state.name());
    }

    private void rememberSeriesCategoryCount(String categoria, int itemCount) {
        String key = getSeriesCategoryUiKey(categoria);
        if (key.isEmpty() || itemCount < 0) {
            return;
        }
        Integer previous = seriesCategoryLastKnownCounts.get(key);
        seriesCategoryLastKnownCounts.put(key, itemCount);
        if (previous == null || previous != itemCount) {
            MigrationFlags.log("CATEGORY_COUNTER_UPDATED domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                    + " count=" + itemCount);
        }
    }

    /**
     * Returns null when nothing is known, so the caller can show no count instead of a misleading
     * 0. Local items win and also refresh the remembered count.
     */
    private Integer resolveSeriesCategoryDisplayCount(String categoria, List<ContentItem> localItems) {
        if (categoria == null || categoria.trim().isEmpty()) {
            return null;
        }
        if (localItems != null && !localItems.isEmpty()) {
            rememberSeriesCategoryCount(categoria, localItems.size());
            return localItems.size();
        }
        CategoryUiState state = seriesCategoryUiStates.get(getSeriesCategoryUiKey(categoria));
        Integer lastKnown = seriesCategoryLastKnownCounts.get(getSeriesCategoryUiKey(categoria));
        // EMPTY_CONFIRMED gives 0 here without checking the in-flight and completed sets.
        if (state == CategoryUiState.EMPTY_CONFIRMED) {
            return 0;
        }
        return lastKnown != null && lastKnown > 0 ? lastKnown : null;
    }

    /**
     * Only categories in LOADING_CATEGORY get a label, and that label is an empty string. All
     * other states map to no entry.
     */
    private Map<String, String> buildSeriesCategoryStatusLabels() {
        Map<String, String> statusLabels = new HashMap<>();
        Map<String, CategoryUiState> states = new HashMap<>(seriesCategoryUiStates);
        for (Map.Entry<String, CategoryUiState> entry : states.entrySet()) {
            if (entry.getValue() == CategoryUiState.LOADING_CATEGORY) {
                statusLabels.put(entry.getKey(), "");
            }
        }
        return statusLabels;
    }

    private void syncSeriesCategoryAdapterState() {
        if (adapterCategorias != null) {
            adapterCategorias.setCategoryStatusLabels(buildSeriesCategoryStatusLabels());
        }
    }

    private void startSeriesCategoryHydrationUi(String categoria, String source) {
        setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
        logSeriesCategoryRuntime(
                "CATEGORY_LOADING",
                categoria,
                -1,
                isSeriesCategoryHydrated(categoria, null),
                isSeriesCategoryFetchInFlight(categoria),
                source,
                0,
                source,
                getCurrentSeriesGeneration()
        );
        MigrationFlags.log("CATEGORY_HYDRATION_START domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " source=" + source);
        keepFocusOnSelectedCategory(categoria);
        // Cancels any queued list update so a stale result from the previous category cannot
        // overwrite the cleared list.
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        // Resets the page and shown rows but leaves currentOffset, loadedIds and hasMoreItems as
        // they were.
        synchronized (loadMoreLock) {
            currentPage = 0;
            displayedSeries.clear();
            isLoadingMore = false;
            lastLoadTime = 0L;
        }
        if (adapterSeries != null) {
            adapterSeries.updateList(new ArrayList<>());
        }
        showLoading(true);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewSeries != null) {
            recyclerViewSeries.setVisibility(View.VISIBLE);
        }
        syncSeriesCategoryAdapterState();
        recalcularContadores();
    }

    /**
     * Zero items from "on_demand" means a successful empty response, so the state becomes
     * EMPTY_CONFIRMED. Zero items from any other source only means nothing is cached yet, so the
     * state returns to COLD.
     */
    private void finishSeriesCategoryHydrationUi(String categoria, int itemCount, String source) {
        // Negative counts are clamped to 0 before storing, because rememberSeriesCategoryCount
        // ignores values below 0.
        rememberSeriesCategoryCount(categoria, Math.max(0, itemCount));
        String result = "on_demand".equals(source) ? "success" : "room_hit";
        if (itemCount > 0) {
            setSeriesCategoryUiState(categoria, CategoryUiState.READY);
            logSeriesCategoryRuntime(
                    "CATEGORY_READY",
                    categoria,
                    itemCount,
                    true,
                    isSeriesCategoryFetchInFlight(categoria),
                    result,
                    Math.max(0, itemCount),
                    source,
                    getCurrentSeriesGeneration()
            );
        } else {
            if ("on_demand".equals(source)) {
                setSeriesCategoryUiState(categoria, CategoryUiState.EMPTY_CONFIRMED);
                logSeriesCategoryRuntime(
                        "CATEGORY_EMPTY_CONFIRMED",
                        categoria,
                        0,
                        true,
                        isSeriesCategoryFetchInFlight(categoria),
                        result,
                        0,
                        "successful_zero_items_response",
                        getCurrentSeriesGeneration()
                );
            } else {
                setSeriesCategoryUiState(categoria, CategoryUiState.COLD);
                logSeriesCategoryRuntime(
                        "CATEGORY_NOT_HYDRATED",
                        categoria,
                        0,
                        false,
                        isSeriesCategoryFetchInFlight(categoria),
                        result,
                        0,
                        source + "_zero_items_without_successful_fetch",
                        getCurrentSeriesGeneration()
                );
            }
        }
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=SERIES categoryId=" + getSeriesCategoryLogId(categoria)
                + " items=" + Math.max(0, itemCount) + " source=" + source);
        syncSeriesCategoryAdapterState();
        recalcularContadores();
    }

    private String buildSeriesPendingKey(String accountKey, String categoryId) {
        return (accountKey == null ? "none" : accountKey) + "|" + (categoryId == null ? "none" : categoryId);
    }

    /**
     * A null or blank account clears every pending entry across all accounts, not just one.
     */
    private void clearPendingSeriesOnDemandForAccount(String accountKey, String keepPendingKey) {
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingSeriesOnDemandCategoryNames.clear();
            return;
        }
        String prefix = accountKey + "|";
        // Iterates over a copy of the key set so entries can be removed during the loop.
        for (String existingKey : new ArrayList<>(pendingSeriesOnDemandCategoryNames.keySet())) {
            if (existingKey == null || !existingKey.startsWith(prefix)) {
                continue;
            }
            if (keepPendingKey != null && keepPendingKey.equals(existingKey)) {
                continue;
            }
            pendingSeriesOnDemandCategoryNames.remove(existingKey);
        }
    }

    /**
     * Clears the held flag and account before calling release, so a repeated call cannot release
     * the same gate twice. Without a context the flags are still cleared but the gate is not
     * released.
     */
    private void releaseSeriesCooldownInteractiveGateIfHeld(String reason) {
        if (seriesCooldownInteractiveGateHeld && getContext() != null) {
            String accountKey = seriesCooldownInteractiveGateAccountKey;
            seriesCooldownInteractiveGateHeld = false;
            seriesCooldownInteractiveGateAccountKey = null;
            if (accountKey != null && !accountKey.trim().isEmpty()) {
                CatalogSyncManager.releaseInteractiveCatalogGate(requireContext().getApplicationContext(), accountKey, reason);
            }
            return;
        }
        seriesCooldownInteractiveGateHeld = false;
        seriesCooldownInteractiveGateAccountKey = null;
    }

    private void clearPendingSeriesOnDemandState(String reason) {
        pendingSeriesOnDemandCategoryNames.clear();
        releaseSeriesCooldownInteractiveGateIfHeld(reason);
    }

    private void markSeriesCategoryDeferredUi(String categoria,
                                              XtreamCodesService.CatalogRateLimitStatus status,
                                              String source,
                                              String reason) {
        setSeriesCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY);
        logSeriesCategoryRuntime(
                "CATEGORY_REQUEST_DEFERRED",
                categoria,
                0,
                isSeriesCategoryHydrated(categoria, null),
                isSeriesCategoryFetchInFlight(categoria),
                "deferred_rate_limit",
                0,
                reason + " retryAfterMs=" + status.retryAfterMs + " source=" + source,
                getCurrentSeriesGeneration()
        );
        syncSeriesCategoryAdapterState();
        if (categoria.equals(categoriaSelecionada)) {
            showLoading(true);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewSeries != null) {
                recyclerViewSeries.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean deferSeriesOnDemandDuringCooldown(String categoria,
                                                      String categoryId,
                                                      XtreamCodesService service,
                                                      XtreamCodesService.CatalogRateLimitStatus status,
                                                      String source,
                                                      String reason) {
        if (getContext() == null) {
            return false;
        }
        Context appContext = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appContext);
        // Without an account key nothing can be deferred, and the caller gets false to handle the
        // request another way.
        if (accountKey == null || accountKey.isEmpty()) {
            return false;
        }

        // Key is "account|categoryId", with "none" for a null part, so one account's pending
        // entries can be found by prefix.
        String pendingKey = buildSeriesPendingKey(accountKey, categoryId);
        // Keeps at most one pending category per account: every other entry with this account
        // prefix is dropped before the new one is stored.
        clearPendingSeriesOnDemandForAccount(accountKey, pendingKey);
        pendingSeriesOnDemandCategoryNames.put(pendingKey, categoria);
        // The interactive gate is acquired once per account; a repeated deferral for the same
        // account does not acquire it again, so one release balances it.
        if (!seriesCooldownInteractiveGateHeld || !accountKey.equals(seriesCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(appContext, accountKey, "series_on_demand_rate_limit_pending");
            seriesCooldownInteractiveGateHeld = true;
            seriesCooldownInteractiveGateAccountKey = accountKey;
        }
        markSeriesCategoryDeferredUi(categoria, status, source, reason);
        return true;
    }

    private void handleSeriesRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        String releasedAccount = intent.getStringExtra("catalog_rate_limit_account");
        String activeAccount = resolveAccountKey(requireContext().getApplicationContext());
        // Ignores releases for any account other than the active one; a null extra never matches.
        if (releasedAccount == null || !releasedAccount.equals(activeAccount)) {
            return;
        }

        // Read the volatile selection once so the null check, id lookup and later equality test
        // all see the same category even if the user switches meanwhile.
        String selectedCategory = categoriaSelecionada;
        String selectedCategoryId = resolveSeriesCategoryId(selectedCategory);
        if (selectedCategory == null || selectedCategoryId == null) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_no_category");
            return;
        }

        String pendingKey = buildSeriesPendingKey(releasedAccount, selectedCategoryId);
        if (!pendingSeriesOnDemandCategoryNames.containsKey(pendingKey)) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_no_pending");
            return;
        }

        XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_service_missing");
            return;
        }

        // While the global catalog cooldown is still active, return without touching the pending
        // entry or the gate, so a later release broadcast can resume this same category.
        if (service.getCatalogGlobalRateLimitStatus().active) {
            return;
        }

        MigrationFlags.log("INTERACTIVE_CATEGORY_RESUMED domain=SERIES categoryId="
                + getSeriesCategoryLogId(selectedCategory)
                + " source=broadcast reason=cooldown_released generation=" + getCurrentSeriesGeneration());

        // If the category already has rows locally (for example filled while the request was
        // deferred), the pending on-demand fetch is dropped and the gate released instead of
        // hitting the server.
        List<ContentItem> local = seriesPorCategoria.get(selectedCategory);
        if (local != null && !local.isEmpty()) {
            pendingSeriesOnDemandCategoryNames.remove(pendingKey);
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_room_ready");
            showLoading(false);
            // Re-checks the live selection because the user may have moved to another category;
            // pagination is only rebuilt for the category still on screen.
            if (selectedCategory.equals(categoriaSelecionada)) {
                synchronized (loadMoreLock) {
                    displayedSeries.clear();
                    isLoadingMore = false;
                }
                resetSeriesPaginationState(selectedCategory, selectedCategoryId, "");
                requestSeriesPage();
            }
            return;
        }

        // When no on-demand load gets started, the pending key and gate are cleared here;
        // otherwise they stay in place for the fetch that was just started.
        if (!tryLoadCategorySeriesOnDemand(selectedCategory)) {
            pendingSeriesOnDemandCategoryNames.remove(pendingKey);
            releaseSeriesCooldownInteractiveGateIfHeld("series_rate_limit_release_noop");
        }
    }
}
