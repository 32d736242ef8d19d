package com.dalnero.fusion.fragments;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.PlayerActivity;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.dialogs.ExitConfirmationDialog;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.player.PlayerConfig;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.CodecFallbackRenderersFactory;
import com.dalnero.fusion.utils.NoRangeHttpDataSource;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class CanaisFragment extends Fragment implements FocusableFragment {

    // UI Components
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewCanais;
    private View menusContainer;
    private View fullscreenTouchOverlay;
    private ProgressBar progressChannelInfo;

    // ExoPlayer components
    private PlayerView playerView;
    private ExoPlayer player;
    private Player.Listener playerListener;
    private LiveRecoveryController liveRecovery;

    // Adapters
    private ChannelAdapter adapterCategorias;
    private ChannelAdapter adapterCanais;

    // Data
    private final Map<String, List<ContentItem>> canaisPorCategoria = new java.util.concurrent.ConcurrentHashMap<>();
    private String categoriaSelecionada;
    private ContentItem currentPlaying;
    private ContentItem pendingExternalChannelFocus;
    private ExecutorService backgroundExecutor;

    private boolean dataLoaded = false;
    private String queryBusca = "";

    // EPG
    private EpgAdapter epgAdapter;
    private XtreamCodesService.EpgEntry currentEpgEntry;
    private List<XtreamCodesService.EpgEntry> lastEpgEntries = new ArrayList<>();
    private final AtomicLong epgRequestToken = new AtomicLong(0);
    private volatile boolean epgUiActive = false;
    private String lastEpgChannelId = null;
    private long lastEpgLoadTime = 0;
    private volatile String scheduledEpgChannelIdentity = null;
    
    // Variáveis para controle de qualidade de vídeo
    private AnalyticsListener analyticsListener;
    private long lastBandwidthEstimate = -1;
    private int audioDiscontinuityCount = 0;
    private long lastAudioDiscontinuityMs = 0;
    
    private GridLayoutManager channelLayoutManager;

    // View para armazenar o último canal com foco
    private View lastFocusedView;

    // Controle explícito de estado para fullscreen
    private volatile boolean isStartingPlayback = false;
    private boolean navegandoParaTelaCheia = false;
    
    // Fullscreen: mostra detalhes à direita da tela
    private boolean isChannelFullscreen = false;
    private View channelInfoBar;
    private android.widget.ImageView ivChannelInfoLogo;
    private TextView tvChannelInfoTitle;
    private TextView tvChannelInfoProgram;
    private TextView tvChannelInfoTime;
    private View liveIndicator;
    private androidx.media3.datasource.cache.SimpleCache liveSimpleCache;
    private boolean liveCacheAcquired = false;
    /**
     * One static single-thread executor serves the callbacks of every Cronet data source built by
     * any instance of this fragment, so no thread is created per factory. It is never shut down.
     */
    private static final ExecutorService CRONET_EXECUTOR = Executors.newSingleThreadExecutor();

    private androidx.media3.datasource.HttpDataSource.Factory buildSafeLiveHttpFactory(
            String userAgent,
            java.util.Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) {
        androidx.media3.datasource.HttpDataSource.Factory delegate =
                buildCronetFactoryIfAvailable(userAgent, headers, connectTimeoutMs, readTimeoutMs);
        // With Cronet, the headers are handed to the NoRange wrapper as well as to Cronet. Without
        // Cronet, the wrapper builds its own connection from userAgent and the two timeouts.
        if (delegate != null) {
            return new NoRangeHttpDataSource.Factory(delegate, headers, false);
        }
        return new NoRangeHttpDataSource.Factory(
                userAgent,
                connectTimeoutMs,
                readTimeoutMs,
                true,
                headers
        );
    }

    @Nullable
    private androidx.media3.datasource.HttpDataSource.Factory buildCronetFactoryIfAvailable(
            String userAgent,
            java.util.Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) {
        try {
            org.chromium.net.CronetEngine engine =
                    androidx.media3.datasource.cronet.CronetUtil.buildCronetEngine(requireContext());
            if (engine == null) {
                return null;
            }

            androidx.media3.datasource.cronet.CronetDataSource.Factory factory =
                    new androidx.media3.datasource.cronet.CronetDataSource.Factory(
                            engine,
                            CRONET_EXECUTOR
                    );

            // The caller's headers are copied into a new map, so adding User-Agent below never
            // changes the map that was passed in. A null map is treated as empty.
            Map<String, String> mergedHeaders = new java.util.HashMap<>(headers != null ? headers : new java.util.HashMap<>());
            // A User-Agent the caller already put in the headers wins over the userAgent argument.
            if (!mergedHeaders.containsKey("User-Agent")) {
                mergedHeaders.put("User-Agent", userAgent);
            }
            factory.setDefaultRequestProperties(mergedHeaders);
            return factory;
        } catch (Throwable t) {
            return null;
        }
    }

    private void abrirEmTelaCheia(ContentItem channel) {
        if (getContext() == null || channel.getUrl() == null) return;
        // Live channels never start PlayerActivity. Selecting one only toggles fullscreen inside
        // this page, and the focused channel is saved first so focus can come back to it on exit.
        if (!PlayerConfig.isVodContent(channel.getType(), channel.getUrl())) {
            saveFocusedChannel(); // TV menu: usar fullscreen na página para aproveitar melhor o espaço
            if (isChannelFullscreen) {
                exitChannelFullscreen();
            } else {
                enterChannelFullscreen();
            }
            return;
        }
        saveFocusedChannel();
        // Set before any release so that releasePlayerIfNeeded, run from onPause once the new
        // activity covers this one, returns early. It then neither tears down a shared player nor
        // clears the playing channel.
        navegandoParaTelaCheia = true;
        boolean shareLivePlayer = shouldShareLivePlayer();
        // When sharing, the player is only detached from this view. It keeps running so
        // PlayerActivity can take it over, and "player_already_playing" tells that activity so.
        if (shareLivePlayer && player != null) {
            // Mantém o player ativo para ser compartilhado com a PlayerActivity
            if (playerView != null) {
                playerView.setPlayer(null);
                playerView.setVisibility(View.GONE);
            }
        } else {
            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    player.clearVideoSurface();
                } catch (Exception ignored) {}
            }
            if (playerView != null) {
                playerView.setPlayer(null);
                playerView.setVisibility(View.GONE);
            }
            // Without sharing, the shared slot is cleared and the player released. Passing true
            // keeps currentPlaying so the channel is still known when the user comes back.
            PlayerManager.getInstance().clearSharedPlayer();
            releasePlayer(true);
        }
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("video_url", channel.getUrl());
        intent.putExtra("title", channel.getTitle());
        intent.putExtra("content_type", channel.getType() != null ? channel.getType() : "live");
        // Evaluated before startActivity, while the player is still held. On the path without
        // sharing, player is null by now, so this is false.
        intent.putExtra("player_already_playing", shareLivePlayer && player != null);
        intent.putExtra("share_live_player", shareLivePlayer);
        startActivity(intent);
    }
    
    // ========== FULLSCREEN MODE ==========
    
    /**
     * Entra no modo fullscreen mostrando detalhes à direita da tela
     */
    private void enterChannelFullscreen() {
        isChannelFullscreen = true;
        
        // Esconde os menus (RecyclerViews de categorias e canais)
        if (menusContainer != null) {
            menusContainer.setVisibility(View.GONE);
        }
        
        // Ativa touch overlay no player para detectar cliques/swipes
        if (fullscreenTouchOverlay != null) {
            fullscreenTouchOverlay.setVisibility(View.VISIBLE);
        }
        
        // Garante que o foco está no player para receber eventos de clique
        if (playerView != null) {
            playerView.requestFocus();
        }
        
        
        // Oculta menu principal
        setMainMenuVisible(false);
        
        // Carrega EPG se ainda não foi carregado
        if (lastEpgEntries.isEmpty() && epgAdapter != null && !epgAdapter.isEmpty()) {
            // Entries are seeded from the adapter only when no EPG list is cached yet, so a list
            // loaded earlier is not overwritten. currentEpgEntry is then worked out again from
            // that list.
            lastEpgEntries.addAll(epgAdapter.getEntriesCopy());
            currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
        }
        
        // Mostra o painel de informações do canal
        updateChannelInfoBar(true, "enter_fullscreen");
    }
    
    /**
     * Sai do modo fullscreen e volta à visualização normal
     */
    private void exitChannelFullscreen() {
        isChannelFullscreen = false;
        
        // Desativa touch overlay do fullscreen
        if (fullscreenTouchOverlay != null) {
            fullscreenTouchOverlay.setVisibility(View.GONE);
        }
        
        // Mostra menus
        if (menusContainer != null) {
            menusContainer.setVisibility(View.VISIBLE);
        }
        
        // Esconde painel direito
        if (channelInfoBar != null) {
            channelInfoBar.setVisibility(View.GONE);
        }
        
        stopLiveDotPulse();
        stopChannelInfoRefresh();
        
        
        // No modo telecomando, restaura o foco na última view focada
        boolean controlMode = getContext() != null && TouchFocusUtils.isControlMode(getContext());

        // Focus is restored only in remote-control mode. In touch mode nothing is focused. Order
        // of fallbacks: the last focused view if it is still attached, then the cached channel,
        // then the channel list, then the category list.
        if (controlMode && lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
            lastFocusedView.requestFocus();
        } else if (controlMode && !restoreFocusFromCache()) {
            // Fallback: Se não há último canal salvo, foca na lista de canais
            if (recyclerViewCanais != null) {
                recyclerViewCanais.requestFocus();
            } else if (recyclerViewCategorias != null) {
                recyclerViewCategorias.requestFocus();
            }
        }
    }

    private void showExitChannelsDialog() {
        if (getContext() == null) return;
        ExitConfirmationDialog dialog = new ExitConfirmationDialog(requireContext());
        dialog.setTitleText("Sair de canais?");
        dialog.setMessageText("Deseja sair de canais?");
        dialog.setOnExitListener(new ExitConfirmationDialog.OnExitListener() {
            @Override
            public void onExitConfirmed() {
                setMainMenuVisible(true);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToHomeFromChannels();
                }
            }
            @Override
            public void onExitCancelled() {
            }
        });
        dialog.show();
    }

    private void setMainMenuVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMainMenuVisible(visible);
        }
    }

    /**
     * Always returns true, so Back is never passed on to the activity. It either leaves fullscreen
     * or asks whether to leave channels.
     */
    public boolean handleBackPressed() {
        if (isChannelFullscreen) {
            exitChannelFullscreen();
            return true;
        }
        showExitChannelsDialog();
        return true;
    }

    /**
     * Libera o player ExoPlayer.
     */
    private void releasePlayer() {
        releasePlayer(false);
    }

    /**
     * keepCurrentPlaying=true keeps the currentPlaying reference so the same channel can be
     * resumed later. Every other cleanup step runs either way.
     */
    private void releasePlayer(boolean keepCurrentPlaying) {
        if (player == null) return;

        try {
            // 1. Remove Listeners
            if (playerListener != null) {
                try {
                    player.removeListener(playerListener);
                    PlayerManager.getInstance().unregisterListener(playerListener);
                } catch (Exception ignored) {}
                playerListener = null;
            }
            if (analyticsListener != null) {
                try {
                    player.removeAnalyticsListener(analyticsListener);
                } catch (Exception ignored) {}
                analyticsListener = null;
            }

            // 2. Pausa e Para antes de liberar
            try {
                // Pausing is skipped when the player is idle. stop is called only while it is
                // playing or ready.
                if (player.getPlaybackState() != Player.STATE_IDLE) {
                    player.setPlayWhenReady(false);
                    player.pause();
                }
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}

            // 3. Desvincula a PlayerView
            if (playerView != null) {
                playerView.setPlayer(null);
            }

            // 4. Libera o player
            try {
                player.release();
            } catch (Exception ignored) {}
        } catch (Exception e) {
            Log.e("CanaisFragment", "Erro ao liberar player", e);
        } finally {
            cancelBufferingTimeout();
            cancelAutoQualityCheck();
            cancelAutoQualityReset();
            try {
                if (liveRecovery != null) liveRecovery.onChannelChanged(null, "release_player");
            } catch (Exception ignored) {}
            setKeepScreenOn(false);
            player = null;
            lastBandwidthEstimate = -1;
            audioDiscontinuityCount = 0;
            lastAudioDiscontinuityMs = 0;
            // Libera o cache singleton da TvOnlinePlusApplication
            if (liveCacheAcquired) {
                TvOnlinePlusApplication.releaseSimpleCache();
                liveCacheAcquired = false;
                liveSimpleCache = null;
            }
            // Reset live indicator
            if (liveIndicator != null) liveIndicator.setVisibility(View.GONE);
            if (!keepCurrentPlaying) {
                currentPlaying = null;
            }
        }
    }
    
    /**
     * Libera o player quando o fragment perde visibilidade.
     */
    private void releasePlayerIfNeeded() {
        // While PlayerActivity is being opened, the player and the playing channel are left alone,
        // because the player may be shared with that activity.
        if (navegandoParaTelaCheia) {
            return;
        }
        if (player != null) {
            try {
                // Pausar o player antes de liberar
                player.setPlayWhenReady(false);
                player.pause();
                if (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
            } catch (Exception ignored) {}
            releasePlayer();
        }
        // The shared player slot is cleared even when this fragment holds no player.
        PlayerManager.getInstance().clearSharedPlayer();
        
        // Limpar o canal atual para permitir que o canal seja aberto novamente
        if (adapterCanais != null) {
            adapterCanais.setCurrentPlayingChannel(null);
        }
        
        // Resetar estado
        isStartingPlayback = false;
    }

    private boolean isViewInsideRecyclerView(@Nullable View view, @Nullable RecyclerView recyclerView) {
        if (view == null || recyclerView == null) return false;
        if (view == recyclerView) return true;
        android.view.ViewParent parent = view.getParent();
        // Walks up the parents until it reaches the RecyclerView, or a parent that is not a View
        // such as the view root.
        while (parent != null) {
            if (parent == recyclerView) return true;
            if (!(parent instanceof View)) break;
            parent = parent.getParent();
        }
        return false;
    }

    // Compartilha o player ao vivo com a tela cheia, exceto em TV boxes fracas
    private boolean shouldShareLivePlayer() {
        if (getContext() == null) return false;
        // Players are shared with fullscreen on every device except those this factory marks as
        // weak TV boxes.
        return !CodecFallbackRenderersFactory.isWeakTvBox(requireContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the buffering timeout is cancelled here. The quality timers keep running, and
        // releasePlayer cancels them if the player is actually released.
        clearPendingLiveOnDemandState("onPause");
        cancelBufferingTimeout(); // Cancela apenas o timeout de buffering, NÃO o de qualidade
        saveFocusedChannel();
        releasePlayerIfNeeded();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, both lists lose focusability and the channel key listener, so remote keys
        // cannot reach the lists of a fragment the user cannot see.
        if (hidden) {
            // Liberar player quando o fragment fica oculto, mesmo se currentPlaying != null
            releasePlayerIfNeeded();
            // Remover listeners
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setOnKeyListener(null);
                recyclerViewCanais.setFocusable(false);
                recyclerViewCanais.setFocusableInTouchMode(false);
            }
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setFocusable(false);
                recyclerViewCategorias.setFocusableInTouchMode(false);
            }
        } else {
            // Fragment está voltando a ser visível
            boolean controlMode = getContext() != null && TouchFocusUtils.isControlMode(getContext());

            // Reativar foco nos RecyclerViews
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setFocusable(true);
                recyclerViewCanais.setFocusableInTouchMode(controlMode);
                // Reanexar listener de teclas
                reattachChannelKeyListener();
            }
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setFocusable(true);
                recyclerViewCategorias.setFocusableInTouchMode(controlMode);
            }

            // Garantir que o adapter de categorias está atualizado
            if (adapterCategorias != null) {
                // Reforçar seleção da categoria atual para evitar estado desatualizado após ocultamento
                if (categoriaSelecionada != null) {
                    // The selection is set to null and then back to the category, so the adapter
                    // refreshes even though the value is the same.
                    adapterCategorias.setSelectedCategory(null);
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                } else if (!canaisPorCategoria.isEmpty()) {
                    // With no saved selection, the first key of the ConcurrentHashMap is used.
                    // That map keeps no insertion order, so which category this is can vary.
                    categoriaSelecionada = canaisPorCategoria.keySet().iterator().next();
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                }
            }

            // Se houver um canal externo aguardando foco, priorizar exatamente esse canal
            if (hasExternalChannelFocusPending()) {
                if (pendingExternalChannelFocus != null) {
                    scheduleFocusOnChannel(pendingExternalChannelFocus);
                }
                return;
            }

            // Restaurar foco no último canal ou primeiro do menu
            if (controlMode && lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
                lastFocusedView.requestFocus();
                return;
            }
            if (controlMode && !restoreFocusFromCache()) {
                focusDefaultMenu();
            }
        }
    }

    // ========== LIFECYCLE ==========

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("categoria_selecionada", categoriaSelecionada);
        outState.putString("query_busca", queryBusca);

        if (recyclerViewCanais != null && channelLayoutManager != null) {
            int pos = channelLayoutManager.findFirstVisibleItemPosition();
            if (pos != RecyclerView.NO_POSITION) {
                // Saved only when a visible item exists. On restore, a missing key falls back to
                // NO_POSITION and the check for pos >= 0 skips scrolling.
                outState.putInt("scroll_position", pos);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && recyclerViewCanais != null && channelLayoutManager != null) {
            int pos = savedInstanceState.getInt("scroll_position", RecyclerView.NO_POSITION);
            if (pos >= 0) {
                // Posted so the scroll and the category reload run after the restored view has
                // been laid out.
                recyclerViewCanais.post(() -> {
                    if (channelLayoutManager != null) {
                        channelLayoutManager.scrollToPosition(pos);
                    }
                });
            }
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // Garantir que os canais sejam carregados após a view ser totalmente restaurada
                recyclerViewCanais.post(() -> {
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearPendingLiveOnDemandState("onDestroyView");
        epgUiActive = false;
        scheduledEpgChannelIdentity = null;
        // Raising the token makes every EPG request already in flight out of date, so results that
        // arrive late are ignored once the view is gone.
        epgRequestToken.incrementAndGet();
        shutdownEpgExecutor("onDestroyView");
        logChannelsLayerState("on_destroy_view");

        unregisterSyncReceiver();

        cancelBufferingTimeout();
        stopReadyStallWatchdog();
        try { manualQuality().cancel("onDestroyView"); } catch (Exception e) { Log.w("CanaisFragment", "Erro ao cancelar ManualQualityController em onDestroyView", e); }
        stopChannelInfoRefresh();
        setKeepScreenOn(false);

        // Salva estado global se os dados foram carregados
        if (dataLoaded && !canaisPorCategoria.isEmpty() && !AccountSwitchTracker.isInProgress()) {
            FragmentDataCache.save(this);
        }

        // requireContext throws if the fragment is already detached by this point.
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(miniPlayerReceiver);
        lastEpgChannelId = null;
        lastEpgLoadTime = 0;
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(filterChannelReceiver);
        
        // Libera player e remove listeners
        releasePlayerIfNeeded();
        
        // Limpar referências dos adapters para evitar memory leaks
        // Não limpar canaisPorCategoria pois é usado para salvar estado
        if (!navegandoParaTelaCheia) {
            recyclerViewCategorias = null;
            recyclerViewCanais = null;
            adapterCategorias = null;
            adapterCanais = null;
            channelInfoBar = null;
            ivChannelInfoLogo = null;
            tvChannelInfoTitle = null;
            tvChannelInfoProgram = null;
            tvChannelInfoTime = null;
            progressChannelInfo = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        epgUiActive = false;
        shutdownEpgExecutor("onDestroy");
        cancelBufferingTimeout();
        stopReadyStallWatchdog();
        try { manualQuality().cancel("onDestroy"); } catch (Exception ignored) {}
        setKeepScreenOn(false);
        // Salva estado global se os dados foram carregados
        if (dataLoaded && !canaisPorCategoria.isEmpty() && !AccountSwitchTracker.isInProgress()) {
            FragmentDataCache.save(this);
        }

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
            try {
                if (!backgroundExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    // Waits at most 5 seconds for queued background work to finish on its own,
                    // then forces the executor down with shutdownNow so onDestroy never blocks
                    // longer than that.
                    backgroundExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                backgroundExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Limpa o cache estático.
     */
    public static void clearStaticCache() {
        FragmentDataCache.clear();

    }
}
