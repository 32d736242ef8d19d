package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class CanaisFragment extends Fragment implements FocusableFragment {
    private String categoriaSelecionada;
    private ChannelAdapter adapterCanais;
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private final List<String> roomLiveCategoryNames = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> liveCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean isLoadingMore = false;
    private List<ContentItem> currentCategoryChannels = new ArrayList<>();
    private int currentChannelPage = 0;
    private boolean isLoadingChannelPage = false;
    private ExecutorService backgroundExecutor;
    private volatile boolean liveRoomBaselineKnown = false;
    private volatile boolean liveRoomBaselineAvailable = false;
    private final Set<String> liveRoomRecheckPending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, String> pendingLiveOnDemandCategoryNames = new ConcurrentHashMap<>();
    private volatile boolean liveCooldownInteractiveGateHeld = false;
    private volatile String liveCooldownInteractiveGateAccountKey = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Picks the category shown first when no saved choice fits. Room category names are tried
     * before the in-memory map, and fixed or legacy "all channels" labels are skipped so a real
     * category wins. Blank or null names are never returned. If no real category exists, it falls
     * back to the all-channels label.
     */
    private String resolveFirstLivePreviewCategory() {
        // The list is synchronized and filled from other threads, so iteration must hold its lock
        // or it can throw a ConcurrentModificationException.
        synchronized (roomLiveCategoryNames) {
            for (String roomCategory : roomLiveCategoryNames) {
                if (roomCategory != null
                        && !roomCategory.trim().isEmpty()
                        && !isFixedChannelsCategory(roomCategory)
                        && !isLegacyAllChannelsCategoryLabel(roomCategory)) {
                    return roomCategory;
                }
            }
        }

        // The entry set is copied first so the scan doesn't run on a live view of a map other
        // threads keep writing to. The concurrent map keeps no order, so "first" here is whatever
        // comes up first.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
            String category = entry.getKey();
            if (category != null
                    && !category.trim().isEmpty()
                    && !isFixedChannelsCategory(category)
                    && !isLegacyAllChannelsCategoryLabel(category)) {
                return category;
            }
        }

        return getAllChannelsSelectedCategory();
    }

    private String resolveRestoredCategoryForDisplay() {
        String firstCategory = resolveFirstLivePreviewCategory();
        // The all-channels view is useless with no loaded channels, so it is swapped for the first
        // real category in that case.
        String allChannelsCategory = (todosCanais == null || todosCanais.isEmpty())
                ? firstCategory
                : getAllChannelsSelectedCategory();

        if (categoriaSelecionada == null || categoriaSelecionada.isEmpty()) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        if ("Favoritos".equals(categoriaSelecionada)) {
            return categoriaSelecionada;
        }

        // Checked before the fixed-category rule, so an empty all-channels selection moves to a
        // real category even if that label also counts as fixed.
        if (isAllChannelsCategory(categoriaSelecionada)
                && (todosCanais == null || todosCanais.isEmpty())) {
            categoriaSelecionada = firstCategory;
            return categoriaSelecionada;
        }

        if (isFixedChannelsCategory(categoriaSelecionada)) {
            return categoriaSelecionada;
        }

        if (!canaisPorCategoria.containsKey(categoriaSelecionada)) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        List<ContentItem> categoriaChannels = canaisPorCategoria.get(categoriaSelecionada);
        int selectedCount = categoriaChannels != null ? categoriaChannels.size() : 0;
        int allCount = todosCanais != null ? todosCanais.size() : 0;
        if (selectedCount <= 0 && allCount > 0) {
            categoriaSelecionada = allChannelsCategory;
            return categoriaSelecionada;
        }

        return categoriaSelecionada;
    }

    /**
     * Baseline live: na main thread usa só o cache; fora dela consulta o repositório.
     */
    private boolean hasLiveRoomBaseline(Context appCtx) {
        // A null context means no baseline. The cache is not updated in this case.
        if (appCtx == null) return false;
        // On the main thread only the cached flags are read. The repository check may block, so it
        // runs off the main thread and refreshes the cache for later main-thread calls. Both flags
        // must be true, so an unknown baseline reads as unavailable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return liveRoomBaselineKnown && liveRoomBaselineAvailable;
        }
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) {
            updateLiveRoomBaselineCache(false);
            return false;
        }
        // Assumes the application context is a TvOnlinePlusApplication. Any other context type
        // throws ClassCastException here.
        CatalogRepository repo = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
        boolean available = repo != null && repo.isStructureReady(account, "LIVE");
        updateLiveRoomBaselineCache(available);
        return available;
    }

    private void clearDisplayedChannelState() {
        displayedChannels.clear();
        currentCategoryChannels.clear();
        currentChannelPage = 0;
        isLoadingMore = false;
        isLoadingChannelPage = false;
        if (adapterCanais != null) {
            adapterCanais.updateList(new ArrayList<>());
        }
    }

    /**
     * Prefers the last cached account key and falls back to one computed from AppPrefs. This is
     * the reverse of resolveCacheAccountKey. The result can still be null or empty, and callers
     * check for that.
     */
    private String resolveAccountKey(Context context) {
        String accountKey = AccountScope.getLastAccountKey(context);
        if (accountKey == null || accountKey.isEmpty()) {
            accountKey = AccountScope.computeAccountKeyFromPrefs(
                    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            );
        }
        return accountKey;
    }

    /**
     * Usa primeiro computeAccountKeyFromPrefs e só depois lastAccountKey cacheado.
     */
    private String resolveCacheAccountKey(Context context) {
        // Never returns null: a missing context or key gives "".
        if (context == null) return "";
        String fromPrefs = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (fromPrefs != null && !fromPrefs.isEmpty()) {
            return fromPrefs;
        }
        String cached = AccountScope.getLastAccountKey(context);
        return cached != null ? cached : "";
    }

    /**
     * Any category fetch in flight raises the priority of a foreground LIVE sync request.
     */
    private boolean hasLiveOnDemandPriority() {
        return !liveCategoryFetchInFlight.isEmpty();
    }

    /**
     * Builds an "account|categoryId" key, with "none" standing in for null parts.
     * clearPendingLiveOnDemandForAccount relies on the "account|" prefix.
     */
    private String buildLivePendingKey(String accountKey, String categoryId) {
        return (accountKey == null ? "none" : accountKey)
                + "|" + (categoryId == null ? "none" : categoryId);
    }

    private String summarizeAccountForLog(String accountKey) {
        if (accountKey == null || accountKey.trim().isEmpty()) return "none";
        String value = accountKey.trim();
        // Keys of 10 characters or fewer are logged in full. Longer ones keep 4 characters from
        // each end, so "abcdefghijkl" is logged as "abcd...ijkl".
        if (value.length() <= 10) return value;
        return value.substring(0, 4) + "..." + value.substring(value.length() - 4);
    }

    private boolean isLiveCategorySyncPendingState(String accountKey, String categoryId) {
        return CatalogSyncManager.isLiveCategorySyncPending(accountKey, categoryId);
    }

    private void clearPendingLiveOnDemandForAccount(String accountKey, String keepKey) {
        // A blank account clears pending entries for every account, not just one.
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingLiveOnDemandCategoryNames.clear();
            return;
        }
        String prefix = accountKey + "|";
        // The keys are copied so entries can be removed while looping. Only keepKey survives for
        // this account.
        List<String> keys = new ArrayList<>(pendingLiveOnDemandCategoryNames.keySet());
        for (String key : keys) {
            if (key != null
                    && key.startsWith(prefix)
                    && (keepKey == null || !keepKey.equals(key))) {
                pendingLiveOnDemandCategoryNames.remove(key);
            }
        }
    }

    /**
     * Always resets both gate fields. The shared gate is released only while attached and holding
     * a non-blank account. When detached, the local flag is cleared without calling release.
     */
    private void releaseLiveCooldownInteractiveGateIfHeld(String reason) {
        if (!liveCooldownInteractiveGateHeld || getContext() == null) {
            liveCooldownInteractiveGateHeld = false;
            liveCooldownInteractiveGateAccountKey = null;
            return;
        }
        String account = liveCooldownInteractiveGateAccountKey;
        // The flags are cleared before the release call, so a re-entrant call can't release the
        // gate twice.
        liveCooldownInteractiveGateHeld = false;
        liveCooldownInteractiveGateAccountKey = null;
        if (account != null && !account.trim().isEmpty()) {
            CatalogSyncManager.releaseInteractiveCatalogGate(
                    requireContext().getApplicationContext(),
                    account,
                    reason
            );
        }
    }

    private void clearPendingLiveOnDemandState(String reason) {
        pendingLiveOnDemandCategoryNames.clear();
        liveRoomRecheckPending.clear();
        releaseLiveCooldownInteractiveGateIfHeld(reason);
    }

    /**
     * Saves the category as this account's only pending on-demand request and holds the
     * interactive catalog gate during the rate-limit cooldown. Returns false when detached or with
     * no account, so the caller doesn't treat the load as deferred.
     */
    private boolean deferLiveOnDemandDuringCooldown(String categoria,
                                                    String categoryId,
                                                    XtreamCodesService service,
                                                    XtreamCodesService.CatalogRateLimitStatus status,
                                                    String source,
                                                    String reason) {
        if (getContext() == null) return false;
        Context appCtx = requireContext().getApplicationContext();
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) return false;
        String key = buildLivePendingKey(account, categoryId);
        clearPendingLiveOnDemandForAccount(account, key);
        pendingLiveOnDemandCategoryNames.put(key, categoria);
        // Acquires the gate only once per account. Switching accounts acquires it for the new one
        // without releasing the previous account's gate.
        if (!liveCooldownInteractiveGateHeld || !account.equals(liveCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(
                    appCtx,
                    account,
                    "live_on_demand_rate_limit_pending"
            );
            liveCooldownInteractiveGateHeld = true;
            liveCooldownInteractiveGateAccountKey = account;
        }
        MigrationFlags.log("LIVE_ON_DEMAND_DEFERRED account=" + summarizeAccountForLog(account)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=" + source
                + " reason=" + reason);
        showLoading(true);
        return true;
    }

    /**
     * Resumes the deferred load after a cooldown broadcast, but only for the current account, the
     * current category, and a matching pending key. Any early exit releases the gate, except while
     * the rate limit is still active, where the gate stays held for the next broadcast.
     */
    private void handleLiveRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) return;
        String releasedAccount = intent.getStringExtra("catalog_rate_limit_account");
        String currentAccount = resolveAccountKey(requireContext().getApplicationContext());
        if (releasedAccount == null || !releasedAccount.equals(currentAccount)) return;
        String category = categoriaSelecionada;
        String categoryId = resolveLiveCategoryId(category);
        if (category == null || categoryId == null) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_no_category");
            return;
        }
        String key = buildLivePendingKey(releasedAccount, categoryId);
        if (!pendingLiveOnDemandCategoryNames.containsKey(key)) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_no_pending");
            return;
        }
        XtreamDataManager manager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        if (service == null) {
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_service_missing");
            return;
        }
        XtreamCodesService.CatalogRateLimitStatus status =
                service.getLiveCatalogRateLimitStatus();
        if (status.active) {
            return;
        }
        MigrationFlags.log("LIVE_ON_DEMAND_RESUMED account=" + summarizeAccountForLog(releasedAccount)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=broadcast reason=cooldown_released");
        List<ContentItem> loadedChannels = canaisPorCategoria.get(category);
        // Channels may have arrived from Room during the cooldown. In that case they are shown
        // without an HTTP request.
        if (loadedChannels != null && !loadedChannels.isEmpty()) {
            pendingLiveOnDemandCategoryNames.remove(key);
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_room_ready");
            showLoading(false);
            if (category.equals(categoriaSelecionada)) {
                mostrarCanaisDaCategoria(category);
            }
            return;
        }
        boolean scheduled = tryLoadCategoryChannelsOnDemand(category);
        // If no load was scheduled, the pending entry and gate are dropped, so nothing stays stuck
        // waiting.
        if (!scheduled) {
            pendingLiveOnDemandCategoryNames.remove(key);
            releaseLiveCooldownInteractiveGateIfHeld("live_rate_limit_release_noop");
        }
    }

    /**
     * Rechecks Room after 900 ms before falling back to HTTP, while a category sync may still be
     * filling the database. Only one recheck per account and category runs at a time.
     */
    private void scheduleLiveRoomRecheckBeforeHttp(String accountKey,
                                                   String categoryId,
                                                   String categoryName,
                                                   String source) {
        String pendingKey = buildLivePendingKey(accountKey, categoryId);
        if (!liveRoomRecheckPending.add(pendingKey)) {
            return;
        }
        XtreamDataManager manager = getContext() != null
                ? XtreamDataManager.getInstance(getContext())
                : null;
        XtreamCodesService service = manager != null ? manager.getXtreamService() : null;
        // Without a service, an inactive placeholder status is used only for log fields.
        XtreamCodesService.CatalogRateLimitStatus status = service != null
                ? service.getLiveCatalogRateLimitStatus()
                : new XtreamCodesService.CatalogRateLimitStatus(
                accountKey, "none", false, 0L, 0L, 0, source, "unknown");
        MigrationFlags.log("LIVE_ROOM_RECHECK_BEFORE_HTTP account=" + summarizeAccountForLog(accountKey)
                + " serverScope=" + status.serverScope
                + " categoryId=" + categoryId
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                + " source=" + source
                + " reason=sync_pending_before_http");
        mainHandler.postDelayed(() -> {
            // The key is cleared before the attached check, so a later call can schedule again
            // even if this run aborts.
            liveRoomRecheckPending.remove(pendingKey);
            if (!isAdded() || getContext() == null) {
                return;
            }
            TvOnlinePlusApplication app = (TvOnlinePlusApplication) requireContext().getApplicationContext();
            CatalogRepository catalogRepository = app.getCatalogRepository();
            if (catalogRepository == null) {
                return;
            }
            // The Room query runs off the main thread, and the result goes back to the UI thread
            // for state and adapter changes.
            backgroundExecutor.execute(() -> {
                List<ContentItem> channels = catalogRepository.allItemsByCategory(
                        accountKey,
                        "LIVE",
                        categoryId
                );
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    if (channels != null && !channels.isEmpty()) {
                        canaisPorCategoria.put(categoryName, channels);
                        Set<String> knownIds = new HashSet<>();
                        for (ContentItem item : todosCanais) {
                            if (item != null && item.getId() != null) {
                                knownIds.add(item.getId());
                            }
                        }
                        for (ContentItem item : channels) {
                            if (item != null && item.getId() != null && knownIds.add(item.getId())) {
                                todosCanais.add(item);
                            }
                        }
                        showLoading(false);
                        if (categoryName.equals(categoriaSelecionada)) {
                            displayedChannels.clear();
                            loadMoreChannelsForCategory(channels);
                        }
                        return;
                    }
                    // A sync is still pending, so the loading indicator stays on and no HTTP
                    // request is made.
                    if (isLiveCategorySyncPendingState(accountKey, categoryId)) {
                        MigrationFlags.log("LIVE_CATEGORY_SYNC_PENDING account="
                                + summarizeAccountForLog(accountKey)
                                + " serverScope=" + status.serverScope
                                + " categoryId=" + categoryId
                                + " retryAfterMs=" + status.retryAfterMs
                                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                                + " consecutiveRateLimits=" + status.consecutiveRateLimits
                                + " source=" + source
                                + " reason=single_room_recheck_still_pending");
                        showLoading(true);
                        return;
                    }
                    XtreamDataManager retryManager = XtreamDataManager.getInstance(requireContext());
                    XtreamCodesService retryService = retryManager != null ? retryManager.getXtreamService() : null;
                    if (retryService != null) {
                        XtreamCodesService.CatalogRateLimitStatus retryStatus =
                                retryService.getLiveCatalogRateLimitStatus();
                        // An active rate limit defers the request until the cooldown broadcast
                        // instead of calling HTTP now.
                        if (retryStatus.active) {
                            deferLiveOnDemandDuringCooldown(
                                    categoryName,
                                    categoryId,
                                    retryService,
                                    retryStatus,
                                    source,
                                    "room_recheck_after_pending"
                            );
                            return;
                        }
                    }
                    if (tryLoadCategoryChannelsOnDemand(categoryName)) {
                        showLoading(true);
                    } else {
                        showLoading(false);
                    }
                });
            });
        }, 900L);
    }

    /**
     * Pede sync em foreground da seção LIVE para a conta atual.
     */
    private void enqueueLiveSync() {
        enqueueLiveSync("Canais_request");
    }

    private void enqueueLiveSync(String source) {
        if (getContext() == null) return;
        Context appCtx = requireContext().getApplicationContext();
        String account = resolveAccountKey(appCtx);
        if (account == null || account.isEmpty()) return;
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                account,
                "LIVE",
                hasLiveOnDemandPriority(),
                source
        );
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // A non-blank channel id takes precedence over the channel name. Values are trimmed before
        // use.
        getParentFragmentManager().setFragmentResultListener("FILTER_CHANNEL", getViewLifecycleOwner(), (requestKey, result) -> {
            if (result == null) return;
            String scopedChannelId = result.getString("channel_id");
            String scopedChannelName = result.getString("channel_name");
            if (scopedChannelId != null && !scopedChannelId.trim().isEmpty()) {
                handleExternalChannelFilterRequestById(scopedChannelId.trim(), scopedChannelName, "fragment_result", view);
            } else if (scopedChannelName != null && !scopedChannelName.trim().isEmpty()) {
                handleExternalChannelFilterRequest(scopedChannelName.trim(), "fragment_result", view);
            }
        });
        localBroadcastManager.registerReceiver(miniPlayerReceiver,
                new IntentFilter("ACTION_RETURN_TO_MINI_PLAYER"));
        localBroadcastManager.registerReceiver(filterChannelReceiver,
                new IntentFilter("p2play.FILTER_CHANNEL"));
        if (getArguments() != null) {
            String requestedChannel = getArguments().getString("filter_channel");
            if (requestedChannel != null && !requestedChannel.trim().isEmpty()) {
                handleExternalChannelFilterRequest(requestedChannel.trim(), "args", view);
            }
        }
    }

}
