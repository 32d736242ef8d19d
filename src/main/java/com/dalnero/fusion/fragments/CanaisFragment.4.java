package com.dalnero.fusion.fragments;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CanaisFragment extends Fragment implements FocusableFragment {

    // Executor para processamento em background
    private ExecutorService backgroundExecutor;
    
    // Receiver para aguardar conclusão da sincronização
    private BroadcastReceiver syncCompleteReceiver;
    private long lastSyncRefreshMs = 0L;
    private int lastSyncRefreshItemCount = 0;

    // ✅ Cache com thread-safety para acesso concorrente
    private final Map<String, List<ContentItem>> canaisPorCategoria = new java.util.concurrent.ConcurrentHashMap<>();
    // Lista completa de canais
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private boolean todosCanaisCacheado = false;

    private final List<ContentItem> recentesCanais = new ArrayList<>();
    private String categoriaSelecionada;

    private boolean dataLoaded = false;
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    // Map categoryId→categoryName built from the room categories
    private Map<String, String> categoryIdToNameMap = new java.util.concurrent.ConcurrentHashMap<>();
    // Ordered list of category names loaded from room
    private final List<String> roomLiveCategoryNames = java.util.Collections.synchronizedList(new ArrayList<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void registerSyncReceiver() {
        // Guards against registering the same receiver twice, which would deliver every broadcast
        // twice.
        if (syncCompleteReceiver != null) return;
        
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // The rate-limit action is handled before the domain check because it is routed on
                // its action alone, not on the "domain" extra.
                if ("p2play.CATALOG_RATE_LIMIT_RELEASED".equals(action)) {
                    handleLiveRateLimitReleased(intent);
                    return;
                }

                String domain = intent.getStringExtra("domain");
                
                if (!"LIVE".equals(domain)) {
                    return;
                }
                
                if (isAdded() && getActivity() != null) {
                    int itemsCount = intent.getIntExtra("items_count", 0);
                    long nowMs = SystemClock.elapsedRealtime();
                    // Broadcasts within 5 seconds of the last applied refresh are dropped, so
                    // bursts of sync events trigger at most one Room reload.
                    if ((nowMs - lastSyncRefreshMs) < 5000L) {
                        return;
                    }
                    // Skips a refresh when a sync reports fewer than 15% more items than the last
                    // applied one. Example: last refresh at 1000 items, a broadcast with 1100 is
                    // ignored and one with 1150 goes through. A count of 0 on either side bypasses
                    // this check.
                    if (itemsCount > 0 && lastSyncRefreshItemCount > 0 && itemsCount < lastSyncRefreshItemCount * 1.15) {
                        return;
                    }
                    // Both values are recorded only after the throttles pass, so dropped
                    // broadcasts never move the baseline.
                    lastSyncRefreshMs = nowMs;
                    lastSyncRefreshItemCount = itemsCount;

                    com.dalnero.fusion.utils.MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Canais domain=" + domain + " items=" + itemsCount);
                    com.dalnero.fusion.utils.MigrationFlags.log("ROOM_REFRESH_TRIGGERED screen=Canais domain=LIVE reason=sync_update");
                    mergeChannelsFromSyncAdditively();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        filter.addAction("p2play.CATALOG_RATE_LIMIT_RELEASED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver != null && getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception e) {
                // Silencioso
            }
            // Cleared even if unregistering threw, so a later registerSyncReceiver call can create
            // a fresh receiver.
            syncCompleteReceiver = null;
        }
    }

    /**
     * Recarrega canais do Room após sync concluir e atualiza a UI mantendo estado.
     */
    private void mergeChannelsFromSyncAdditively() {
        // The executor is recreated lazily because it may have been shut down; tasks are
        // serialized on one thread.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        // Only the application context is captured by the background task, so it does not hold the
        // fragment's context.
        final Context appCtx = getContext() != null ? getContext().getApplicationContext() : null;
        if (appCtx == null) return;

        backgroundExecutor.execute(() -> {
            try {
                if (!isAdded()) return;
                String realUsername = resolveAccountKey(appCtx);
                com.dalnero.fusion.data.repo.CatalogRepository repo =
                        ((com.dalnero.fusion.TvOnlinePlusApplication) appCtx).getCatalogRepository();
                if (repo == null || realUsername == null) return;

                List<ContentItem> freshItems = repo.allItemsByDomain(realUsername, "LIVE");
                if (freshItems == null || freshItems.isEmpty()) return;

                if (!isAdded() || getActivity() == null) return;

                // Agrupa por categoria localmente (leve: apenas map em memória)
                Map<String, List<ContentItem>> incoming = new HashMap<>();
                for (ContentItem item : freshItems) {
                    if (item == null) continue;
                    // Group is either "id|name" or a bare name; the part after the first pipe
                    // wins. Example: "12|Esportes" gives "Esportes"; an empty group falls back to
                    // "Geral".
                    String g = item.getGroup() != null ? item.getGroup() : "";
                    String cat = "Geral";
                    if (g.contains("|")) {
                        String[] p = g.split("\\|");
                        cat = (p.length > 1 ? p[1] : g).trim();
                    } else if (!g.isEmpty()) {
                        cat = g.trim();
                    }
                    // A bare numeric group is translated through the Room id-to-name map so it
                    // lands in the same bucket as named categories.
                    if (cat.matches("\\d+") && categoryIdToNameMap.containsKey(cat)) {
                        cat = categoryIdToNameMap.get(cat);
                    }
                    incoming.computeIfAbsent(cat, k -> new ArrayList<>()).add(item);
                }

                // All fragment state mutation happens on the UI thread; the background part only
                // reads Room and builds the local map.
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;

                    // Substitui as categorias cujo conteúdo novo é maior
                    boolean updated = false;
                    for (Map.Entry<String, List<ContentItem>> e : incoming.entrySet()) {
                        String category = e.getKey();
                        List<ContentItem> existing = canaisPorCategoria.get(category);
                        int incomingSize = e.getValue().size();
                        // A category is replaced only when the incoming list is strictly larger,
                        // so a partial sync never shrinks what is already shown.
                        if (existing == null || existing.size() < incomingSize) {
                            canaisPorCategoria.put(category, e.getValue());
                            updated = true;
                        }
                    }

                    // Index of current channels by id, used to add new channels once and enrich
                    // existing ones instead of duplicating them.
                    Map<String, ContentItem> existingById = new HashMap<>();
                    for (ContentItem item : todosCanais) {
                        if (item != null && item.getId() != null) {
                            existingById.put(item.getId(), item);
                        }
                    }
                    for (ContentItem fresh : freshItems) {
                        if (fresh == null || fresh.getId() == null) continue;
                        ContentItem existing = existingById.get(fresh.getId());
                        if (existing == null) {
                            todosCanais.add(fresh);
                            // Registered immediately so a repeated id later in the same fresh list
                            // is enriched, not appended a second time.
                            existingById.put(fresh.getId(), fresh);
                        } else {
                            boolean beforeHasPoster = hasAnyChannelPoster(existing);
                            // Existing items are enriched in place; only blank fields are filled,
                            // never overwritten.
                            enrichChannelItem(existing, fresh);
                            boolean afterHasPoster = hasAnyChannelPoster(existing);

                            Log.d("CanaisFragment", "FAVORITES_IMAGE_MERGE domain=channel id=" + fresh.getId()
                                    + " source=sync beforeHasPoster=" + beforeHasPoster
                                    + " afterHasPoster=" + afterHasPoster);
                        }
                    }

                    // Category-size changes drive the UI refresh; id-merge additions and
                    // enrichment alone do not re-render.
                    if (updated) {
                        com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(todosCanais);
                        com.dalnero.fusion.utils.MigrationFlags.log("SYNC_MERGE_APPLIED screen=Canais newCategories=" + incoming.size() + " totalCategories=" + canaisPorCategoria.size());
                        processCategoriesAndUpdateUI();
                        String currentCat = categoriaSelecionada;
                        if (currentCat != null) {
                            List<ContentItem> updatedList = canaisPorCategoria.get(currentCat);
                            if (updatedList != null && !updatedList.isEmpty()) {
                                // The visible list is cleared before reloading so paging restarts
                                // from the first item of the updated category.
                                displayedChannels.clear();
                                loadMoreChannelsForCategory(updatedList);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.w("CanaisFragment", "mergeChannelsFromSyncAdditively error: " + e.getMessage());
            }
        });
    }

    /**
     * Fills only fields that are blank on target and non-blank on source; a null on either side is
     * a no-op.
     */
    private void enrichChannelItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) {
            return;
        }
        if (isBlankValue(target.getServerPosterUrl()) && !isBlankValue(source.getServerPosterUrl())) {
            target.setServerPosterUrl(source.getServerPosterUrl());
        }
        if (isBlankValue(target.getPosterUrl()) && !isBlankValue(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        if (isBlankValue(target.getBackdropUrl()) && !isBlankValue(source.getBackdropUrl())) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        if (isBlankValue(target.getLogo()) && !isBlankValue(source.getLogo())) {
            target.setLogo(source.getLogo());
        }
        if (isBlankValue(target.getDescription()) && !isBlankValue(source.getDescription())) {
            target.setDescription(source.getDescription());
        }
    }

    private boolean hasAnyChannelPoster(ContentItem item) {
        // Description is not part of this check, only image-bearing fields.
        return item != null && (!isBlankValue(item.getServerPosterUrl())
                || !isBlankValue(item.getPosterUrl())
                || !isBlankValue(item.getBackdropUrl())
                || !isBlankValue(item.getLogo()));
    }

    private boolean isBlankValue(String value) {
        // Whitespace-only strings count as blank, the same as null.
        return value == null || value.trim().isEmpty();
    }
    private volatile boolean isHydratingChannels = false;
    private volatile boolean postRestoreChannelsHydrationRequested = false;

    private void triggerPostRestoreChannelsHydration() {
        if (!isAdded() || getContext() == null) return;
        // The request flag and the in-flight flag together allow only one hydration at a time;
        // every exit path below resets both.
        if (postRestoreChannelsHydrationRequested || isHydratingChannels) return;

        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        if (dataManager == null) return;

        postRestoreChannelsHydrationRequested = true;
        isHydratingChannels = true;
        dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> canaisReais) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingChannels = false;
                    postRestoreChannelsHydrationRequested = false;
                    return;
                }
                if (canaisReais == null || canaisReais.isEmpty()) {
                    isHydratingChannels = false;
                    postRestoreChannelsHydrationRequested = false;
                    return;
                }

                // Replaces the whole channel list, unlike the additive merge done on sync
                // broadcasts.
                todosCanais.clear();
                todosCanais.addAll(canaisReais);
                com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(canaisReais);

                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newSingleThreadExecutor();
                }
                backgroundExecutor.execute(() -> {
                    // Category grouping runs off the main thread; only the UI update is posted
                    // back.
                    processCanaisIntoCategorias(canaisReais);
                    if (!isAdded() || getActivity() == null) {
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingChannels = false;
                            postRestoreChannelsHydrationRequested = false;
                            return;
                        }
                        processCategoriesAndUpdateUI();
                        // The cache is saved only after the UI reflects the hydrated data.
                        FragmentDataCache.save(CanaisFragment.this);
                        isHydratingChannels = false;
                        postRestoreChannelsHydrationRequested = false;
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingChannels = false;
                postRestoreChannelsHydrationRequested = false;
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    showLoading(false);
                    // On error, previously loaded categories are re-shown so the screen does not
                    // stay in a loading state.
                    if (dataLoaded && !canaisPorCategoria.isEmpty()) {
                        restaurarCategoriasNoAdapter();
                        String cat = categoriaSelecionada != null && !categoriaSelecionada.isEmpty()
                                ? categoriaSelecionada
                                : getAllChannelsSelectedCategory();
                        mostrarCanaisDaCategoria(cat);
                    }
                });
            }
        });
    }

    private boolean shouldForceChannelsHydration() {
        int totalChannels = (todosCanais != null) ? todosCanais.size() : 0;

        int explicitCategories = 0;
        if (canaisPorCategoria != null && !canaisPorCategoria.isEmpty()) {
            // Synthetic buckets ("all channels" and "Favoritos") are excluded so only real
            // categories are counted.
            for (String key : canaisPorCategoria.keySet()) {
                if (key == null) continue;
                if (isAllChannelsCategory(key)) continue;
                if ("Favoritos".equals(key)) continue;
                explicitCategories++;
            }
        }

        int roomCategoryCount = (categoryIdToNameMap != null) ? categoryIdToNameMap.size() : 0;

        int previousChannelsHint = 0;
        if (getContext() != null) {
            try {
                previousChannelsHint = getContext()
                        .getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE)
                        .getInt("last_channels_count", 0);
            } catch (Exception ignored) { }
        }

        // A stored count of 220 or fewer is ignored as a hint, so small catalogs never count as
        // partial.
        if (previousChannelsHint > 0 && previousChannelsHint <= 220) {
            previousChannelsHint = 0;
        }

        // Needs at least 8 Room categories. Example: 20 Room categories require max(8, ceil(12)) =
        // 12 explicit categories, or hydration is forced.
        boolean missingCategoryStructure = roomCategoryCount >= 8
                && explicitCategories < Math.max(8, (int) Math.ceil(roomCategoryCount * 0.6f));

        // A loaded total below the previously stored count suggests a truncated snapshot.
        boolean likelyPartialSnapshot = previousChannelsHint > 0
                && totalChannels > 0
                && totalChannels < previousChannelsHint;

        return missingCategoryStructure || likelyPartialSnapshot;
    }

    private int countNonEmptyLiveCategories(Map<String, List<ContentItem>> map) {
        if (map == null || map.isEmpty()) return 0;
        int count = 0;
        for (Map.Entry<String, List<ContentItem>> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key == null || isAllChannelsCategory(key) || "Favoritos".equals(key)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Carrega canais do Room em background, sem bloquear a thread principal.
     */
    private void loadChannelsFromRoomFirst() {
        final Context appCtx = getContext();
        if (appCtx == null) return;

        // Without the Room catalog, the screen waits on a live sync with the spinner shown.
        if (!com.dalnero.fusion.utils.MigrationFlags.isRoomCatalogEnabled(appCtx)) {
            enqueueLiveSync();
            showLoading(true);
            return;
        }

        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        backgroundExecutor.execute(() -> {
            boolean restored = tryLoadChannelsFromRoom(appCtx.getApplicationContext());
            if (!isAdded() || getActivity() == null) return;

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;

            activity.runOnUiThread(() -> {
                if (!isAdded() || getActivity() == null) return;

                if (restored) {
                    restaurarCategoriasNoAdapter();
                    String restoredCategory = resolveRestoredCategoryForDisplay();
                    mostrarCanaisDaCategoria(restoredCategory);
                    showLoading(false);
                    // Preview-render é conveniência, não autoridade; mantém sync source-of-truth.
                    enqueueLiveSync("Canais_room_preview");
                } else {
                    com.dalnero.fusion.utils.MigrationFlags.log("UI_STATE screen=Canais state=LOADING reason=room_empty_sync_enqueued");
                    enqueueLiveSync();
                    showLoading(true);
                    // Retries the Room load every 1.8 seconds until a usable snapshot exists.
                    mainHandler.postDelayed(this::loadChannelsFromRoomFirst, 1800);
                }
            });
        });
    }

    /** Retorna true se conseguiu carregar canais do Room. */
    private boolean tryLoadChannelsFromRoom(Context appCtx) {
        String username = resolveAccountKey(appCtx);
        if (username == null || username.isEmpty()) {
            updateLiveRoomBaselineCache(false);
            return false;
        }

        com.dalnero.fusion.TvOnlinePlusApplication app =
                (com.dalnero.fusion.TvOnlinePlusApplication) appCtx;
        com.dalnero.fusion.data.repo.CatalogRepository repo = app.getCatalogRepository();
        // The baseline cache is updated before the early return so a missing structure is recorded
        // as unavailable.
        boolean baselineAvailable = repo != null && repo.isStructureReady(username, "LIVE");
        updateLiveRoomBaselineCache(baselineAvailable);
        if (!baselineAvailable) return false;

        long queryStartMs = SystemClock.elapsedRealtime();

        // Carrega categorias
        List<com.dalnero.fusion.data.repo.CatalogRepository.CategoryModel> roomCategories =
                repo.categories(username, "LIVE");

        if (roomCategories == null || roomCategories.isEmpty()) return false;

        Map<String, List<ContentItem>> catMap = new HashMap<>();
        Map<String, String> newCatMap = new HashMap<>();
        // Cleared before refilling; names are deduplicated so two ids mapping to one name share a
        // single bucket.
        roomLiveCategoryNames.clear();
        for (com.dalnero.fusion.data.repo.CatalogRepository.CategoryModel cat : roomCategories) {
            if (cat == null || cat.categoryId == null) continue;
            String name = (cat.name != null && !cat.name.trim().isEmpty())
                    ? cat.name.trim()
                    : "Geral";
            newCatMap.put(cat.categoryId, name);
            if (!roomLiveCategoryNames.contains(name)) {
                roomLiveCategoryNames.add(name);
            }
            // Every Room category gets a bucket even when empty, preserving Room's category order
            // in the name list.
            catMap.putIfAbsent(name, new ArrayList<>());
        }

        // Carrega itens completos
        List<ContentItem> allItems = new ArrayList<>();
        List<ContentItem> rawLiveItems = repo.allItemsByDomain(username, "LIVE");
        if (rawLiveItems != null) {
            for (ContentItem item : rawLiveItems) {
                if (item == null) continue;

                String rawGroup = item.getGroup();
                String rawCategoryId = null;
                String rawCategoryName = "";
                if (rawGroup != null && !rawGroup.trim().isEmpty()) {
                    // Splits at the first pipe only. Example: "7|Filmes|HD" gives id "7" and name
                    // "Filmes|HD".
                    String[] parts = rawGroup.split("\\|", 2);
                    String leading = parts.length > 0 && parts[0] != null ? parts[0].trim() : "";
                    String trailing = parts.length > 1 && parts[1] != null ? parts[1].trim() : "";
                    if (leading.matches("\\d+")) {
                        rawCategoryId = leading;
                    }
                    // A numeric leading part is treated as an id, never as a name.
                    rawCategoryName = !trailing.isEmpty() ? trailing : ((!leading.isEmpty() && !leading.matches("\\d+")) ? leading : "");
                }

                String categoryName = rawCategoryId != null && newCatMap.containsKey(rawCategoryId)
                        ? newCatMap.get(rawCategoryId)
                        : ((rawCategoryName == null || rawCategoryName.trim().isEmpty()) ? "Geral" : rawCategoryName);

                if (rawCategoryId != null && !rawCategoryId.trim().isEmpty()) {
                    // The group is rewritten to the canonical "id|name" form so later parsing
                    // resolves the same category.
                    item.setGroup(rawCategoryId + "|" + categoryName);
                } else {
                    item.setGroup(categoryName);
                }

                String stream = resolveLiveStreamUrlSilently(appCtx, item, true, "room_preview");
                // Unplayable channels are only logged; they stay in the catalog.
                if (!isValidLiveStreamUrl(stream)) {
                    com.dalnero.fusion.utils.MigrationFlags.log(
                            "LIVE_CHANNEL_MARKED_UNPLAYABLE source=room_preview channelId="
                                    + safeLiveChannelId(item));
                }

                catMap.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(item);
                allItems.add(item);
            }
        }

        int populatedCategories = 0;
        for (List<ContentItem> categoryItems : catMap.values()) {
            if (categoryItems != null && !categoryItems.isEmpty()) {
                populatedCategories++;
            }
        }

        // A snapshot judged too sparse is rejected before any fragment state is touched.
        if (!shouldExposeLiveSnapshot(appCtx, newCatMap.size(), populatedCategories, allItems.size(), "room")) {
            return false;
        }

        // Fragment state is swapped in only after the full snapshot was built and accepted.
        canaisPorCategoria.clear();
        canaisPorCategoria.putAll(catMap);

        todosCanais.clear();
        todosCanais.addAll(allItems);

        // Aplica o filtro cacheado e publica a categoria "Todos Canais"
        List<ContentItem> filtradosAdultosFavs = getTodosCanaisFiltradosCached(allItems);
        todosCanais.clear();
        todosCanais.addAll(filtradosAdultosFavs);
        canaisPorCategoria.put("Todos Canais", todosCanais);

        // Injeta os Recentes a partir do catálogo atual
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        // Recentes also shares its list instance with the map.
        canaisPorCategoria.put("Recentes", recentesCanais);

        // The id-to-name map is swapped only on success, so sync merges keep using the last
        // accepted mapping.
        categoryIdToNameMap.clear();
        categoryIdToNameMap.putAll(newCatMap);
        dataLoaded = true;
        todosCanaisCacheado = true;
        com.dalnero.fusion.utils.LiveChannelSearchHelper.publishRoomCache(todosCanais);

        long queryDurationMs = SystemClock.elapsedRealtime() - queryStartMs;
        com.dalnero.fusion.utils.MigrationFlags.log("DB_HIT screen=Canais domain=LIVE query=categories+items count=" + allItems.size() + " categories=" + roomCategories.size() + " elapsedMs=" + queryDurationMs + " thread=" + Thread.currentThread().getName() + " source=room");
        return true;
    }
}
