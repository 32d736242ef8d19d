package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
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
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private static final Pattern QUALITY_TOKEN_PATTERN = Pattern.compile("(?i)\\b(UHD|4K|2160P|FHD|FULL\\s*HD|1080P|HD|720P|SD|480P|H\\.?265|HEVC|H\\.?264|AVC|IPTV|PLUS|PREMIUM)\\b");
    private static final Pattern QUALITY_CLEANUP_PATTERN = Pattern.compile("\\s+");

    // Playback / UI
    private ExoPlayer player;
    private ChannelAdapter adapterCanais, adapterCategorias;
    private ContentItem currentPlaying;
    private TextView tvFavInfo;

    // Dados
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>();
    private final Set<String> liveCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> liveCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    private String categoriaSelecionada;
    private ExecutorService backgroundExecutor;

    private volatile boolean isLoadingMore = false;
    private List<ContentItem> currentCategoryChannels = new ArrayList<>();
    private final Map<String, String> pendingLiveOnDemandCategoryNames = new ConcurrentHashMap<>();

    // Watchdog de READY sem progresso
    private Runnable readyStallWatchdogRunnable;
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private ContentItem readyStallChannel;
    private long readyStallNoProgressSinceMs = 0L;
    private long readyStallLastPositionMs = 0L;
    private boolean readyStallDidRetry = false;
    private boolean readyStallDidDowngrade = false;
    // Estado recovery (ExoPlayer)
    private LiveRecoveryController liveRecovery;

    // Controlador de troca manual de qualidade
    private ManualQualityController manualQualityController;
    private long lastManualQualitySwitchMs = 0L;
    private boolean manualQualitySwitchPending = false;

    /**
     * Returns true when a fetch was started, is already running or was deferred, and false when
     * nothing will load the category.
     */
    private boolean tryLoadCategoryChannelsOnDemand(String categoria) {
        if (!isAdded() || categoria == null || categoria.trim().isEmpty()) {
            return false;
        }

        String categoryId = resolveLiveCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty()) {
            // An unresolved id with an empty map means the map is not loaded yet, so this method
            // retries itself once the map arrives. An unresolved id with a loaded map simply gives
            // up.
            if (categoryIdToNameMap == null || categoryIdToNameMap.isEmpty()) {
                loadCategoryMap(() -> tryLoadCategoryChannelsOnDemand(categoria));
            }
            return false;
        }

        // A category already filled in memory by an active background LIVE sync is not fetched
        // again.
        if (CatalogSyncManager.isSyncingDomain("LIVE")
                && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId)) {
            List<ContentItem> fromMemory = canaisPorCategoria.get(categoria);
            if (fromMemory != null && !fromMemory.isEmpty()) {
                return false;
            }
        }

        XtreamCodesService xtreamService = null;
        final String accountKey = resolveAccountKey(requireContext().getApplicationContext());
        // While the account's live sync is pending for this category, no HTTP request is made. A
        // recheck is scheduled instead, and true is returned so callers treat the request as
        // handled.
        if (accountKey != null && isLiveCategorySyncPendingState(accountKey, categoryId)) {
            XtreamDataManager dm = XtreamDataManager.getInstance(requireContext());
            if (dm != null) {
                xtreamService = dm.getXtreamService();
            }
            // If no service is available, a placeholder status is built only so the log line below
            // has values to print.
            XtreamCodesService.CatalogRateLimitStatus status = xtreamService != null
                    ? xtreamService.getLiveCatalogRateLimitStatus()
                    : new XtreamCodesService.CatalogRateLimitStatus(
                    accountKey,
                    "none",
                    false,
                    0L,
                    0L,
                    0,
                    "fragment",
                    "pending");
            MigrationFlags.log(
                    "LIVE_CATEGORY_SYNC_PENDING account=" + summarizeAccountForLog(accountKey)
                            + " serverScope=" + status.serverScope
                            + " categoryId=" + categoryId
                            + " retryAfterMs=" + status.retryAfterMs
                            + " rateLimitUntilMs=" + status.rateLimitUntilMs
                            + " consecutiveRateLimits=" + status.consecutiveRateLimits
                            + " source=CanaisFragment reason=try_on_demand_guard");
            scheduleLiveRoomRecheckBeforeHttp(accountKey, categoryId, categoria, "CanaisFragment");
            return true;
        }

        // Set.add returns false when the category is already being fetched, which dedupes
        // concurrent taps. Every path after this point must remove the id again: the
        // missing-service return and both callbacks do so.
        if (!liveCategoryFetchInFlight.add(categoryId)) {
            return true;
        }

        if (xtreamService == null) {
            XtreamDataManager dm = XtreamDataManager.getInstance(requireContext());
            xtreamService = dm != null ? dm.getXtreamService() : null;
        }
        if (xtreamService == null) {
            liveCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        final XtreamCodesService service = xtreamService;

        showLoading(true);
        service.getLiveChannels(categoryId, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                liveCategoryFetchInFlight.remove(categoryId);
                List<ContentItem> filtered = filterFetchedChannelsForRequestedCategory(categoria, categoryId, items);
                if (filtered == null || filtered.isEmpty()) {
                    // Completion is recorded even for an empty result, but only non-empty results
                    // mark the category synced and get persisted.
                    liveCategoryFetchCompleted.add(categoryId);
                } else {
                    liveCategoryFetchCompleted.add(categoryId);
                    CatalogSyncManager.markCategorySynced("LIVE", categoryId);

                    Context appContext = getContext();
                    if (appContext != null) {
                        // The filtered list is copied before handing it to the background thread,
                        // so the persist job does not share the list with later UI-side changes.
                        List<ContentItem> snapshot = new ArrayList<>(filtered);
                        String accountKeyForPersist = accountKey != null
                                ? accountKey
                                : resolveAccountKey(appContext.getApplicationContext());
                        if (accountKeyForPersist != null && !accountKeyForPersist.isEmpty()) {
                            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                backgroundExecutor = Executors.newSingleThreadExecutor();
                            }
                            try {
                                backgroundExecutor.execute(() -> CatalogSyncManager.persistOnDemandCategoryItems(
                                        appContext.getApplicationContext(),
                                        accountKeyForPersist,
                                        "LIVE",
                                        categoryId,
                                        categoria,
                                        snapshot
                                ));
                            } catch (RejectedExecutionException rejected) {
                                backgroundExecutor = Executors.newSingleThreadExecutor();
                                backgroundExecutor.execute(() -> CatalogSyncManager.persistOnDemandCategoryItems(
                                        appContext.getApplicationContext(),
                                        accountKeyForPersist,
                                        "LIVE",
                                        categoryId,
                                        categoria,
                                        snapshot
                                ));
                            }
                        }
                    }
                }
                if (accountKey != null) {
                    pendingLiveOnDemandCategoryNames.remove(buildLivePendingKey(accountKey, categoryId));
                }
                releaseLiveCooldownInteractiveGateIfHeld("live_on_demand_success");

                // Callbacks may arrive after the fragment is detached. The check is repeated
                // inside the UI runnable because detachment can happen between posting and
                // running.
                if (!isAdded() || getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    showLoading(false);
                    // The raw items, not the filtered list, are merged here. The list is redrawn
                    // only if the category is still the selected one.
                    mergeOnDemandChannels(categoria, items);

                    if (categoria.equals(categoriaSelecionada)) {
                        displayedChannels.clear();
                        isLoadingMore = false;
                        if (adapterCanais != null) adapterCanais.updateList(new ArrayList<>());
                        processCategoriesAndUpdateUI();
                        mostrarCanaisDaCategoria(categoria);
                    }

                });
            }

            @Override
            public void onError(String error) {
                liveCategoryFetchInFlight.remove(categoryId);
                // Deferred errors during an active rate-limit cooldown are rescheduled instead of
                // treated as failures. The pending entry and the interactive gate are kept for the
                // retry.
                if (service.isLiveCatalogDeferredError(error)) {
                    XtreamCodesService.CatalogRateLimitStatus deferredStatus = service.getLiveCatalogRateLimitStatus();
                    if (deferredStatus.active) {
                        deferLiveOnDemandDuringCooldown(
                                categoria,
                                categoryId,
                                service,
                                deferredStatus,
                                "CanaisFragment",
                                "callback_error_deferred");
                        return;
                    }
                }
                if (accountKey != null) {
                    pendingLiveOnDemandCategoryNames.remove(buildLivePendingKey(accountKey, categoryId));
                }
                releaseLiveCooldownInteractiveGateIfHeld("live_on_demand_error");
                if (!isAdded() || getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    showLoading(false);
                    boolean isSelected = categoria.equals(categoriaSelecionada);
                    List<ContentItem> categoryItems = canaisPorCategoria.get(categoria);
                    boolean categoryEmpty = (categoryItems == null || categoryItems.isEmpty());
                    // If the failed category is still selected and has nothing to show, the
                    // selection falls back to all channels so the screen is not left empty.
                    if (isSelected && categoryEmpty && todosCanais != null && !todosCanais.isEmpty()) {
                        categoriaSelecionada = getAllChannelsSelectedCategory();
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoriaSelecionada);
                        mostrarCanaisDaCategoria(categoriaSelecionada);
                    }
                });
            }
        }, XtreamCodesService.RequestClass.INTERACTIVE);

        return true;
    }

    private void toggleFavoriteCurrentChannel() {
        if (currentPlaying == null || getContext() == null) return;
        FavoritesManager fm = FavoritesManager.getInstance(requireContext());
        if (fm.isFavorite(currentPlaying)) fm.removeFavorite(currentPlaying);
        else fm.addFavorite(currentPlaying);
        updateFavIcon();
        refreshCategoriasAfterFavoritesChange();
        if (adapterCanais != null) adapterCanais.notifyDataSetChanged();
    }

    private void updateFavIcon() {
        if (tvFavInfo == null || currentPlaying == null || getContext() == null) return;
        FavoritesManager fm = FavoritesManager.getInstance(requireContext());
        boolean isFav = fm.isFavorite(currentPlaying);
        tvFavInfo.setCompoundDrawablesRelative(null, null, null, null);
        tvFavInfo.setText(isFav ? "❤️ Favoritado" : "❤️ Favoritar");
    }

    private void switchQuality(String quality) {
        if (currentPlaying == null) return;
        if (currentPlaying.getTitle() == null) return;

        // The switch time is recorded and the auto-quality check and recovery reset run before the
        // variant lookup, so both happen even when no variant is found.
        lastManualQualitySwitchMs = SystemClock.elapsedRealtime();
        cancelAutoQualityCheck();
        try {
            liveRecovery().onManualSwitchReset();
        } catch (Exception e) {
            Log.w("CanaisFragment", "Erro ao aplicar reset de recovery na troca manual", e);
        }

        int targetLevel = mapQualityTokenToLevel(quality);
        ContentItem variant = findChannelVariantForQuality(targetLevel);
        if (variant != null) {
            manualQuality().requestSwitch(quality, variant);
        } else {
            manualQualitySwitchPending = false;
            Toast.makeText(getContext(), "Qualidade " + quality + " não disponível para este canal", Toast.LENGTH_SHORT).show();
        }
    }

    private ManualQualityController manualQuality() {
        if (manualQualityController == null) {
            manualQualityController = new ManualQualityController();
        }
        return manualQualityController;
    }

    /**
     * Polls every 1.5 s on the main-looper handler. The early return keeps a single runnable
     * posted, so calling this again while active does not double the polling.
     */
    private void startReadyStallWatchdog() {
        if (readyStallWatchdogRunnable != null) return;

        readyStallChannel = currentPlaying;
        readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
        readyStallDidRetry = false;
        readyStallDidDowngrade = false;
        readyStallLastPositionMs = 0L;

        readyStallWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null || currentPlaying == null) {
                    stopReadyStallWatchdog();
                    return;
                }

                // The runnable outlives channel changes, so switching channels resets the stall
                // state instead of inheriting the previous channel's timer and escalation flags.
                if (readyStallChannel != currentPlaying) {
                    readyStallChannel = currentPlaying;
                    readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
                    readyStallDidRetry = false;
                    readyStallDidDowngrade = false;
                    readyStallLastPositionMs = 0L;
                }

                // Buffering, idle or paused is not a READY-stall, so the no-progress clock
                // restarts and the baseline is cleared until playback is READY and playing again.
                if (player.getPlaybackState() != Player.STATE_READY || !player.getPlayWhenReady()) {
                    readyStallNoProgressSinceMs = SystemClock.elapsedRealtime();
                    readyStallLastPositionMs = 0L;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                final long nowMs = SystemClock.elapsedRealtime();
                final long pos;
                try {
                    pos = player.getCurrentPosition();
                } catch (Exception e) {
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // A stored position of zero means no sample yet after a reset, so the first READY
                // sample only sets the baseline. A stream genuinely parked at position 0 is
                // rebaselined on every tick this way.
                if (readyStallLastPositionMs == 0L) {
                    readyStallLastPositionMs = pos;
                    readyStallNoProgressSinceMs = nowMs;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // Any position move of at least 500 ms counts as progress and clears both
                // escalation flags, so a later stall starts again with a light retry before any
                // downgrade.
                if (Math.abs(pos - readyStallLastPositionMs) >= 500) {
                    readyStallLastPositionMs = pos;
                    readyStallNoProgressSinceMs = nowMs;
                    readyStallDidRetry = false;
                    readyStallDidDowngrade = false;
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                final long noProgressForMs = nowMs - readyStallNoProgressSinceMs;
                // Stalls shorter than 11 s are tolerated. For example, with no progress since
                // 20,000 ms and a tick at 29,500 ms, 9,500 ms have passed and no action is taken
                // yet.
                if (noProgressForMs < 11000L) {
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // During the manual-switch stabilization window the stall is reported to the
                // quality controller instead of escalating here, so a freshly chosen quality is
                // not retried or downgraded over the user.
                if (manualQuality() != null && manualQuality().isInStabilizationWindow()) {
                    manualQuality().onReadyStallDetected();
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                // Escalation order is one light retry, then one downgrade request, each restarting
                // the no-progress clock. With the 11 s threshold and 1.5 s ticks, a retry lands
                // after about 11-12.5 s of no progress and a downgrade about 11 s later. After
                // both, the watchdog only keeps polling.
                if (!readyStallDidRetry) {
                    readyStallDidRetry = true;
                    readyStallNoProgressSinceMs = nowMs;
                    Log.w("CanaisFragment", "⚠️ Watchdog READY-stall (~" + (noProgressForMs / 1000) + "s) -> retry leve");
                    retryPlayback(currentPlaying, true);
                    bufferingTimeoutHandler.postDelayed(this, 1500L);
                    return;
                }

                if (!readyStallDidDowngrade) {
                    readyStallDidDowngrade = true;
                    readyStallNoProgressSinceMs = nowMs;
                    Log.w("CanaisFragment", "⚠️ Watchdog READY-stall persistente -> downgrade via LiveRecoveryController");
                    try {
                        liveRecovery().onReadyStallDowngradeRequested("ready_stall", nowMs);
                    } catch (Exception e) {
                        Log.w("CanaisFragment", "Erro ao solicitar downgrade por READY-stall", e);
                    }
                }

                bufferingTimeoutHandler.postDelayed(this, 1500L);
            }
        };

        bufferingTimeoutHandler.postDelayed(readyStallWatchdogRunnable, 1500L);
    }

    /**
     * Removing the callback and nulling the runnable lets startReadyStallWatchdog start a fresh
     * loop. All stall fields go back to their initial values.
     */
    private void stopReadyStallWatchdog() {
        if (readyStallWatchdogRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(readyStallWatchdogRunnable);
            readyStallWatchdogRunnable = null;
        }
        readyStallChannel = null;
        readyStallNoProgressSinceMs = 0L;
        readyStallLastPositionMs = 0L;
        readyStallDidRetry = false;
        readyStallDidDowngrade = false;
    }

    /**
     * The full list is checked first, so variants are searched across every channel whenever it is
     * loaded, not just the selected category.
     */
    private List<ContentItem> getCurrentCategoryChannels() {
        // Prefere a lista completa; depois a categoria selecionada; por fim os canais exibidos.
        if (todosCanais != null && !todosCanais.isEmpty()) {
            return todosCanais;
        }
        if (categoriaSelecionada != null && canaisPorCategoria != null) {
            List<ContentItem> categoryChannels = canaisPorCategoria.get(categoriaSelecionada);
            if (categoryChannels != null && !categoryChannels.isEmpty()) {
                return categoryChannels;
            }
        }
        if (displayedChannels != null && !displayedChannels.isEmpty()) {
            return displayedChannels;
        }
        return Collections.emptyList();
    }

    /**
     * The order of checks matters because "FHD" and "UHD" both contain "HD". Any token containing
     * "FULL" maps to 3. Unknown or null input gives 0, which findChannelVariantForQuality rejects.
     */
    private int mapQualityTokenToLevel(String qualityToken) {
        if (qualityToken == null) return 0;
        String q = qualityToken.toUpperCase();
        if (q.contains("UHD") || q.contains("4K")) return 4;
        if (q.contains("FHD") || q.contains("FULL")) return 3;
        if (q.contains("HD")) return 2;
        if (q.contains("SD")) return 1;
        return 0;
    }

    /**
     * The same ordering applies here. For example, "ESPN FHD" returns 3 and never reaches the
     * plain HD check.
     */
    private int detectQualityFromTitle(String title) {
        if (title == null) return 0;
        String upper = title.toUpperCase();
        if (upper.contains("UHD") || upper.contains("4K") || upper.contains("2160P")) return 4;
        if (upper.contains("FHD") || upper.contains("FULL HD") || upper.contains("1080P")) return 3;
        if (upper.contains("HD") || upper.contains("720P")) return 2;
        if (upper.contains("SD") || upper.contains("480P")) return 1;
        return 0;
    }

    /**
     * Quality words and bracket or dash characters become spaces, and whitespace is collapsed. For
     * example, "ESPN [FHD]" and "ESPN HD" both normalize to "ESPN", which lets them match as
     * variants.
     */
    private String normalizeBaseChannelName(String title) {
        if (title == null) return "";
        String normalized = title.toUpperCase();
        normalized = QUALITY_TOKEN_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = normalized.replaceAll("[\\[\\](){}_\\-]", " ");
        normalized = QUALITY_CLEANUP_PATTERN.matcher(normalized).replaceAll(" ").trim();
        return normalized;
    }

    private ContentItem findChannelVariantForQuality(int qualityLevel) {
        if (currentPlaying == null || qualityLevel == 0) {
            return null;
        }

        List<ContentItem> channels = getCurrentCategoryChannels();
        if (channels.isEmpty()) {
            return null;
        }

        String baseTitle = normalizeBaseChannelName(currentPlaying.getTitle());
        if (baseTitle.isEmpty()) {
            return null;
        }

        for (ContentItem item : channels) {
            if (item == null || item.getTitle() == null || item.getUrl() == null) continue;
            String baseName = normalizeBaseChannelName(item.getTitle());
            if (!baseTitle.equals(baseName)) continue;
            int detectedQuality = detectQualityFromTitle(item.getTitle());
            // The currently playing URL is excluded, so the current stream is never returned as
            // its own variant. The first match in list order wins.
            if (detectedQuality == qualityLevel && !item.getUrl().equals(currentPlaying.getUrl())) {
                return item;
            }
        }

        return null;
    }

}
