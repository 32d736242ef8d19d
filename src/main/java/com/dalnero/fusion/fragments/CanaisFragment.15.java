package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.LiveChannelSearchHelper;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CanaisFragment extends Fragment implements FocusableFragment {

    // TAG do log
    private static final String TAG = "CanaisFragment";
    private static final String MANUAL_QUALITY_SWITCH_REASON = "manual_quality_switch";

    // Views
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewCanais;
    private View lastFocusedView; // último item focado no grid
    private View loadingView;

    private ChannelAdapter adapterCanais;
    private GridLayoutManager channelLayoutManager;

    private ExoPlayer player;
    @Nullable private ContentItem pendingExternalChannelFocus;
    
    // Dados + cache por categoria
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> recentesCanais = new ArrayList<>();
    private String categoriaSelecionada;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Estado atual de reprodução
    private ContentItem currentPlaying;
    
    private XtreamCodesService.EpgEntry currentEpgEntry;

    private String lastOverlayStaticSignature;

    private LiveRecoveryController liveRecovery;

    private static final String PREF_ACCOUNTS = "AppPrefs";

    private String lastEpgChannelId = null;
    private long lastEpgLoadTime = 0;
    /**
     * Identidade do canal cujo carregamento de EPG foi agendado.
     */
    private volatile String scheduledEpgChannelIdentity = null;
    private List<XtreamCodesService.EpgEntry> lastEpgEntries = new ArrayList<>();
    private long lastSelectTimestamp = 0;
    private String lastSelectedChannelIdentity = null;
    private int bufferingCycleCount = 0;
    private long lastReadyTime = 0L;

    private volatile boolean isStartingPlayback = false;

    private long lastBufferingEventElapsedMs = 0L;

    private final ArrayDeque<Long> recentBufferingEvents = new ArrayDeque<>();

    private long autoQualityCooldownUntilMs = 0L;

    private long livePlaybackSessionId = 0;

    private int autoQualityAttempts = 0;

    private boolean hasPlayedAtLeastOnce = false;
    private boolean manualQualitySwitchPending = false;
    
    
    @Override
    public boolean requestContentAreaFocus() {
        // A pending external target takes priority over the playing channel. Success is reported
        // only if focus actually ended up inside the channel grid.
        if (pendingExternalChannelFocus != null || currentPlaying != null) {
            ContentItem targetChannel = pendingExternalChannelFocus != null
                ? pendingExternalChannelFocus
                : currentPlaying;
            focusChannelInMenuIfVisible(targetChannel);
            View groupFocused = getView() != null ? getView().findFocus() : null;
            if (isViewInsideRecyclerView(groupFocused, recyclerViewCanais)) {
                return true;
            }
        }

        View current = getView() != null ? getView().findFocus() : null;
        if (isViewInsideRecyclerView(current, recyclerViewCanais)) {
            return true;
        }
        if (lastFocusedView != null
            && isViewInsideRecyclerView(lastFocusedView, recyclerViewCanais)
            && requestFocusIfReady(lastFocusedView)) {
            return true;
        }
        // While an external channel focus is pending, this returns false instead of the default,
        // so generic focus handling does not pull focus away before the target channel is shown.
        if (hasExternalChannelFocusPending()) {
            return false;
        }
        return FocusableFragment.super.requestContentAreaFocus();
    }

    private void focusDefaultMenu() {
        if (!isAdded() || getView() == null) return;

        // Se ainda está carregando, não tenta focar
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (hasExternalChannelFocusPending()) {
            if (pendingExternalChannelFocus != null) {
                scheduleFocusOnChannel(pendingExternalChannelFocus);
            }
            return;
        }

        if (currentPlaying != null) {
            focusChannelInMenuIfVisible(currentPlaying);
            View groupFocused = getView() != null ? getView().findFocus() : null;
            if (isViewInsideRecyclerView(groupFocused, recyclerViewCanais)) {
                return;
            }
        }

        // Se já tem foco em categoria ou canal, não redirecionar
        View current = getView().findFocus();
        if (isViewInsideRecyclerView(current, recyclerViewCategorias) ||
            isViewInsideRecyclerView(current, recyclerViewCanais)) {
            return; // Já está em um RecyclerView, não precisa focar
        }

        // Em modo controle, tenta voltar ao último item focado
        if (requestFocusIfReady(lastFocusedView)) {
            return;
        }

        // Tenta restaurar foco do canal salvo
        if (restoreFocusFromCache()) {
            return;
        }

        // se ainda não tem foco dentro do conteúdo, entra na categoria
        if (recyclerViewCategorias != null) {
            // Entering the category list is posted so it runs after pending layout. The focus
            // check is repeated then, because focus may have been placed in either grid in the
            // meantime.
            recyclerViewCategorias.post(() -> {
                if (!isAdded() || getView() == null) return;
                View checkFocused = getView().findFocus();
                // Não redirecionar se já tem foco em categoria ou canal
                if (isViewInsideRecyclerView(checkFocused, recyclerViewCategorias) ||
                    isViewInsideRecyclerView(checkFocused, recyclerViewCanais)) {
                    return; // Já está em um RecyclerView, não precisa focar
                }
                requestFocusIfReady(recyclerViewCategorias);
            });
        }
    }

    private boolean isViewReadyForFocus(@Nullable View view) {
        return view != null
                && view.isAttachedToWindow()
                && view.isShown()
                && view.isFocusable()
                && view.isEnabled();
    }

    /**
     * Focus is only requested in control mode. In touch mode this always returns false, so callers
     * fall through to their other options.
     */
    private boolean requestFocusIfReady(@Nullable View view) {
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) return false;
        if (!isViewReadyForFocus(view)) return false;
        return view.requestFocus();
    }

    private void saveFocusedChannel() {
        if (recyclerViewCanais == null) return;
        View focused = recyclerViewCanais.findFocus();
        if (focused != null) {
            lastFocusedView = focused;
            // getChildAdapterPosition returns NO_POSITION when the focused view is a descendant of
            // the item rather than the item itself. The containing ViewHolder is used in that
            // case.
            int position = recyclerViewCanais.getChildAdapterPosition(focused);
            if (position == RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder holder = recyclerViewCanais.findContainingViewHolder(focused);
                if (holder != null) {
                    position = holder.getBindingAdapterPosition();
                }
            }
            if (position != RecyclerView.NO_POSITION) {
                FragmentDataCache.setFocusedChannelPosition(position);
            }
        } else if (channelLayoutManager != null) {
            int pos = channelLayoutManager.findFirstVisibleItemPosition();
            if (pos >= 0) FragmentDataCache.setFocusedChannelPosition(pos);
        }
    }

    private boolean restoreFocusFromCache() {
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) {
            return false;
        }
        int cached = FragmentDataCache.getFocusedChannelPosition();
        // A cached position beyond the current item count, for example after switching category,
        // is ignored.
        if (cached < 0 || cached >= adapterCanais.getItemCount()) return false;

        // The item is scrolled into view first. Focus is requested 100 ms later, once the
        // ViewHolder is likely bound. True means a restore was scheduled, not that focus
        // succeeded.
        recyclerViewCanais.post(() -> {
            channelLayoutManager.scrollToPosition(cached);
            recyclerViewCanais.postDelayed(() -> {
                RecyclerView.ViewHolder vh =
                        recyclerViewCanais.findViewHolderForAdapterPosition(cached);
                if (vh != null && vh.itemView != null) {
                    vh.itemView.requestFocus();
                    lastFocusedView = vh.itemView;
                }
            }, 100);
        });
        return true;
    }

    private void logPlaybackStartedWithoutEpg(@NonNull ContentItem canal) {
        String identity = getChannelStableIdentity(canal);
        boolean pending = identity != null && identity.equals(scheduledEpgChannelIdentity);
        // Nothing is logged when EPG entries for this same channel are already loaded.
        if (identity != null && identity.equals(lastEpgChannelId) && lastEpgEntries != null && !lastEpgEntries.isEmpty()) {
            return;
        }
        logInfo(TAG, "PLAYBACK_STARTED_WITHOUT_EPG channel=" + safeChannelLabel(canal)
                + " identitySource=" + getChannelStableIdentitySource(canal)
                + " pending=" + pending);
    }

    private void logLivePlaybackIdentity(
            @NonNull ContentItem canal,
            @Nullable String originalUrl,
            @Nullable String resolvedUrl,
            @Nullable LiveStreamAutoFormat.PlaybackPlan livePlan
    ) {
        // The URLs are compared after trimming, so whitespace-only differences do not count as a
        // change.
        boolean urlChanged = originalUrl != null && resolvedUrl != null && !originalUrl.trim().equals(resolvedUrl.trim());
        String mode = livePlan != null && livePlan.mode != null ? livePlan.mode.name() : "ORIGINAL";
        String source = getChannelStableIdentitySource(canal);
        logInfo(TAG, "LIVE_PLAYBACK_IDENTITY channel=" + safeChannelLabel(canal)
                + " identity=" + getChannelStableIdentity(canal)
                + " identitySource=" + source
                + " resolvedUrlChanged=" + urlChanged
                + " playbackMode=" + mode);
    }

    private void handleChannelSelection(ContentItem canal) {
        if (canal == null) {
            manualQualitySwitchPending = false;
            return;
        }

        String clickSource = consumePendingChannelOpenPath();

        // Logs de rastreio da origem do clique
        logInfo(TAG, "CLICK_TRACE screen=channels clickSource=" + sanitizeLogReason(clickSource)
                + " itemType=" + canal.getType() + " itemId=" + safeLiveChannelId(canal)
                + " target=PlayerActivity");
        logInfo(TAG, "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(clickSource)
                + " channel=" + safeChannelLabel(canal));
        logInfo(TAG, "CHANNEL_OPEN_FINAL_SELECTION path=" + sanitizeLogReason(clickSource)
                + " channel=" + safeChannelLabel(canal));

        if (isProbablyLiveChannel(canal)) {
            beginLivePlaybackSession(canal);
            // Live channels go through candidate resolution. When no playable URL is found the
            // click is aborted, and none of the playback state below is touched.
            ContentItem readyCanal = resolveLiveChannelCandidate(canal, "selection", true);
            if (readyCanal == null) {
                MigrationFlags.log("LIVE_CLICK_ABORTED reason=missing_stream_url channelId="
                    + safeLiveChannelId(canal) + " session=" + livePlaybackSessionId);
                manualQualitySwitchPending = false;
                return;
            }
            MigrationFlags.log("LIVE_PLAY_REQUEST stage=selection channelId="
                + safeLiveChannelId(readyCanal) + " session=" + livePlaybackSessionId
                + " urlReady=" + isValidLiveStreamUrl(readyCanal.getUrl()));
            canal = readyCanal;
        // Canal sem URL: procura no catálogo um canal de mesmo título com URL
        } else if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
            if (todosCanais != null && !todosCanais.isEmpty()) {
                for (ContentItem other : todosCanais) {
                    if (other != null && other.getTitle() != null &&
                        other.getTitle().equals(canal.getTitle()) &&
                        other.getUrl() != null && !other.getUrl().trim().isEmpty()) {
                        canal = other;
                        break;
                    }
                }
            }
            if (canal.getUrl() == null || canal.getUrl().trim().isEmpty()) {
                Log.e(TAG, "\u274c handleChannelSelection: canal sem URL ap\u00f3s busca - " + canal.getTitle());
                manualQualitySwitchPending = false;
                return;
            }
        }

        // Per-channel playback counters and timers are reset before the recovery controller is
        // told about the change, so buffering and quality history never carries over between
        // channels.
        bufferingCycleCount = 0;
        lastReadyTime = 0L;
        autoQualityAttempts = 0;
        hasPlayedAtLeastOnce = false;

        cancelBufferingTimeout();
        cancelAutoQualityCheck();
        cancelAutoQualityReset();
        cancelAutoQualityUpgradeCheck();
        stopReadyStallWatchdog();

        recentBufferingEvents.clear();
        lastBufferingEventElapsedMs = 0L;
        autoQualityCooldownUntilMs = 0L;

        try {
            // The manual-switch flag applies to one selection only. It is cleared on every exit
            // path, including the failure branch and the early returns above, so a later ordinary
            // selection is not reported as a quality switch.
            String changeReason = manualQualitySwitchPending
                ? MANUAL_QUALITY_SWITCH_REASON
                : "channel_selected";
            manualQualitySwitchPending = false;
            liveRecovery().onChannelChanged(canal, changeReason);
        } catch (Exception e) {
            manualQualitySwitchPending = false;
            Log.w(TAG, "Erro ao resetar LiveRecoveryController na troca de canal", e);
        }

        long now = SystemClock.elapsedRealtime();

        // If the same channel is already playing or ready, selecting it again goes straight to
        // fullscreen without restarting the stream. The double-select state is cleared so the next
        // selection starts fresh.
        boolean sameChannelAsCurrent = isSameChannel(currentPlaying, canal);
        if (sameChannelAsCurrent) {
            if (player != null
                    && (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY)) {
                markChannelAsRecentlyWatched(canal);
                abrirEmTelaCheia(canal);
                lastSelectTimestamp = 0;
                lastSelectedChannelIdentity = null;
                return;
            }
        }

        // Segunda seleção do mesmo canal: abre em tela cheia.
        if (sameChannelAsCurrent
                && lastSelectedChannelIdentity != null
                && lastSelectedChannelIdentity.equals(getChannelStableIdentity(canal))) {
            markChannelAsRecentlyWatched(canal);
            abrirEmTelaCheia(canal);
            lastSelectTimestamp = 0;
            lastSelectedChannelIdentity = null;
            return;
        }

        lastSelectTimestamp = now;
        lastSelectedChannelIdentity = getChannelStableIdentity(canal);
        // Carrega o EPG do canal com atraso de 150ms.
        scheduledEpgChannelIdentity = getChannelStableIdentity(canal);
        if (mainHandler != null) {
            final ContentItem canalToLoadEpg = canal;
            // The EPG load runs 150 ms later on the main thread. The callback checks that the
            // fragment is still attached, because it may run after the fragment leaves the screen.
            mainHandler.postDelayed(() -> {
                if (canalToLoadEpg != null && getActivity() != null && isAdded()) {
                    loadEpgForChannel(canalToLoadEpg);
                }
            }, 150L);
        }

        // Reseta o estado de EPG do canal anterior
        lastEpgChannelId = null;
        lastEpgLoadTime = 0;
        lastEpgEntries.clear();
        currentEpgEntry = null;
        lastOverlayStaticSignature = null;
        updateChannelInfoBar(false, "channel_change");

        // If a playback start is already in progress, this returns before startPlayback. The EPG
        // and info bar have still been switched to the new channel.
        if (isStartingPlayback) {
            return;
        }

        markChannelAsRecentlyWatched(canal);
        startPlayback(canal);

        // Abertura externa: mantém o foco no canal aberto.
        if (hasExternalChannelFocusPending() || isExternalChannelOpenPath(clickSource)) {
            pendingExternalChannelFocus = canal;
            scheduleFocusOnChannel(canal);
        }
    }

    private boolean isExternalChannelOpenPath(@Nullable String openPath) {
        if (openPath == null || openPath.trim().isEmpty()) {
            return false;
        }
        String path = openPath.trim();
        // These are substring matches, so any path containing one of these words counts as an
        // external open.
        return path.contains("fragment_result")
                || path.contains("broadcast")
                || path.contains("futebol")
                || path.contains("name_lookup");
    }

    private void updateRecentChannelsFromCurrentCatalog(@Nullable List<ContentItem> safeCanais) {
        // The list is cleared before the early return, so an empty catalog or a detached fragment
        // always leaves "Recentes" empty rather than stale.
        recentesCanais.clear();
        if (safeCanais == null || safeCanais.isEmpty() || getContext() == null) return;

        // Indexa catálogo atual por chave estável para reconstruir "Recentes" com itens válidos.
        Map<String, ContentItem> indexed = new HashMap<>();
        for (ContentItem item : safeCanais) {
            if (item == null || isAdultContent(item)) continue;
            String key = getChannelHistoryKey(item);
            if (key == null || key.isEmpty()) continue;
            // When two items share a key, the later one in the catalog replaces the earlier one in
            // the index.
            indexed.put(key, item);
        }

        // Mantém ordem cronológica de uso (mais recente primeiro) com limite de 30.
        for (String key : loadRecentChannelKeys()) {
            ContentItem item = indexed.get(key);
            if (item != null) {
                recentesCanais.add(item);
                if (recentesCanais.size() >= 30) break;
            }
        }
    }

    private void markChannelAsRecentlyWatched(@Nullable ContentItem canal) {
        if (canal == null || getContext() == null || isAdultContent(canal)) return;
        String key = getChannelHistoryKey(canal);
        if (key == null || key.isEmpty()) return;

        List<String> keys = loadRecentChannelKeys();
        // Removing the key first keeps the list free of duplicates, so a channel watched again
        // moves to the front instead of appearing twice; the cap of 30 is then applied to the
        // deduplicated list.
        keys.remove(key);   // move item para o topo da lista de recentes
        keys.add(0, key);
        if (keys.size() > 30) {
            // subList is a view of the old list, so it is copied into a new ArrayList before being
            // stored. With 31 keys, the oldest one at index 30 is dropped.
            keys = new ArrayList<>(keys.subList(0, 30));
        }
        persistRecentChannelKeys(keys);
    }

    @Nullable
    private String getChannelHistoryKey(@Nullable ContentItem canal) {
        if (canal == null) return null;
        String id = canal.getId();
        if (id != null && !id.trim().isEmpty()) {
            return "id:" + id.trim();
        }
        String url = canal.getUrl();
        if (url != null && !url.trim().isEmpty()) {
            return "url:" + url.trim();
        }
        return null;
    }

    @NonNull
    private List<String> loadRecentChannelKeys() {
        List<String> keys = new ArrayList<>();
        if (getContext() == null) return keys;

        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return keys;
        }

        // History is stored per account, so switching accounts never shows another account's
        // recent channels. Without an account key nothing is read or written.
        String storageKey = "live_recent_channel_keys_" + accountKey;
        SharedPreferences prefs = appCtx.getSharedPreferences(PREF_ACCOUNTS, Context.MODE_PRIVATE);
        String raw = prefs.getString(storageKey, "");
        if (raw == null || raw.trim().isEmpty()) {
            return keys;
        }

        // Keys are stored comma-joined, so a key that itself contains a comma would be split into
        // separate entries when read back.
        String[] parts = raw.split(",");
        for (String part : parts) {
            if (part != null) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    keys.add(trimmed);
                }
            }
        }
        return keys;
    }

    private void persistRecentChannelKeys(@NonNull List<String> keys) {
        if (getContext() == null) return;

        Context appCtx = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appCtx);
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }

        String storageKey = "live_recent_channel_keys_" + accountKey;
        String joined = TextUtils.join(",", keys);
        SharedPreferences prefs = appCtx.getSharedPreferences(PREF_ACCOUNTS, Context.MODE_PRIVATE);
        prefs.edit().putString(storageKey, joined).apply();
    }

    private void handleChannelLongClick(ContentItem canal) {
        if (canal == null || getContext() == null) return;

        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        boolean wasFavorite = favoritesManager.isFavorite(canal);

        if (wasFavorite) {
            favoritesManager.removeFavorite(canal);
            Toast.makeText(requireContext(), "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoritesManager.addFavorite(canal);
            Toast.makeText(requireContext(), "Adicionado aos favoritos \u2764\ufe0f", Toast.LENGTH_SHORT).show();
        }

        // Verificar se ainda há favoritos desse tipo ANTES de atualizar categorias
        List<ContentItem> favoritesOfType = favoritesManager.getFavoritesByType(todosCanais, "channel");
        boolean hasFavorites = !favoritesOfType.isEmpty();

        refreshCategoriasAfterFavoritesChange();

        // Só recarrega a lista se estiver na categoria "Favoritos"
        if ("Favoritos".equals(categoriaSelecionada)) {
            if (hasFavorites) {
                // Ainda há favoritos dessa categoria, atualiza lista
                mostrarFavoritos();
            }
        } else {
            // Se não está na categoria "Favoritos", apenas atualiza indicadores visuais (notifyDataSetChanged)
            adapterCanais.notifyDataSetChanged();
        }
    }

    /**
     * Abre um canal por busca por identidade para filtro externo e, quando falhar, por nome.
     */
    private void handleExternalChannelFilterRequestById(
            String channelId,
            @Nullable String channelName,
            @Nullable String clickSource,
            @Nullable View rootView
    ) {
        // channelId must not be null; only a blank id is rejected.
        if (channelId.trim().isEmpty()) return;

        markExternalChannelFocusPending();
        logInfo(TAG, "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(clickSource) + " channelId=" + channelId
                + " fallback=" + (channelName != null ? channelName : "none"));

        // With no view, there is nowhere to post retries, so the path is recorded for the later
        // selection and the id lookup runs at once.
        if (rootView == null) rootView = getView();
        if (rootView == null) {
            markPendingChannelOpenPath(clickSource);
            filterAndOpenChannelById(channelId, channelName, clickSource);
            return;
        }

        attemptExternalChannelFilterRequestById(channelId, channelName, clickSource, rootView, 0);
    }

    private void attemptExternalChannelFilterRequestById(
            @NonNull String channelId,
            @Nullable String channelName,
            @Nullable String clickSource,
            @NonNull View rootView,
            int attempt
    ) {
        // While the catalog is empty, this retries every 96 ms, for five checks in total (attempts
        // 0 to 4). After that the id lookup and name fallback still run once.
        if (todosCanais == null || todosCanais.isEmpty()) {
            if (attempt >= 4) {
                // Mesmo com catálogo vazio, ainda tenta abrir por nome quando houver nome.
                rootView.post(() -> {
                    boolean matched = filterAndOpenChannelById(channelId, channelName, clickSource);
                    if (!matched && channelName != null && !channelName.trim().isEmpty()) {
                        filterAndOpenChannel(channelName.trim(), clickSource);
                    }
                });
                return;
            }
            rootView.postDelayed(
                    () -> attemptExternalChannelFilterRequestById(channelId, channelName, clickSource, rootView, attempt + 1),
                    96
            );
            return;
        }

        // When the id is not found, the name fallback runs through its own retry sequence starting
        // at attempt 0.
        rootView.post(() -> {
            boolean matched = filterAndOpenChannelById(channelId, channelName, clickSource);
            if (!matched && channelName != null && !channelName.trim().isEmpty()) {
                String normalizedName = channelName.trim();
                attemptExternalChannelFilterRequest(normalizedName, clickSource, rootView, 0);
            }
        });
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean filterAndOpenChannelById(
            @NonNull String channelId,
            @Nullable String channelName,
            @Nullable String clickSource
    ) {
        List<ContentItem> searchPool =
                LiveChannelSearchHelper.mergePools(requireContext(), todosCanais);
        if (searchPool.isEmpty()) {
            return false;
        }

        for (ContentItem item : searchPool) {
            if (item == null || item.getId() == null) continue;
            // Ids are matched exactly, with no trimming or case folding.
            if (!channelId.equals(item.getId())) continue;
            openMatchedChannel(item, clickSource);
            return true;
        }

        return false;
    }

    /**
     * Filtra e abre o canal para ter a mesma experiência do clique
     */
    private void filterAndOpenChannel(String channelName) {
        filterAndOpenChannel(channelName, "name_lookup");
    }

    private void openMatchedChannel(@NonNull ContentItem canalFinal, @Nullable String clickSource) {
        String categoriaDoCanal = null;

        // The channel is looked up in each category by equals. Map iteration order is not defined,
        // so a channel listed in several categories may open under any of them.
        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            if (entry.getValue().contains(canalFinal)) {
                categoriaDoCanal = entry.getKey();
                break;
            }
        }

        if (categoriaDoCanal == null) {
            for (ContentItem candidate : todosCanais) {
                if (candidate.equals(canalFinal)) {
                    for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
                        for (ContentItem item : entry.getValue()) {
                            if (item != null && item.equals(canalFinal)) {
                                categoriaDoCanal = entry.getKey();
                                break;
                            }
                        }
                        if (categoriaDoCanal != null) break;
                    }
                    break;
                }
            }
        }

        // A channel with no category opens under "Geral" if it exists, otherwise under an
        // arbitrary category. With no categories the list is left unchanged.
        if (categoriaDoCanal == null) {
            if (canaisPorCategoria.containsKey("Geral")) {
                categoriaDoCanal = "Geral";
            } else if (!canaisPorCategoria.isEmpty()) {
                categoriaDoCanal = canaisPorCategoria.keySet().iterator().next();
            }
        }

        // The focus target is set before the category list is rebuilt, so focus handling during
        // that rebuild aims at this channel.
        pendingExternalChannelFocus = canalFinal;
        markExternalChannelFocusPending();

        if (categoriaDoCanal != null) {
            categoriaSelecionada = categoriaDoCanal;
            mostrarCanaisDaCategoria(categoriaDoCanal);
        }

        dispatchIndirectChannelSelection(canalFinal, clickSource, 0);
    }

}
