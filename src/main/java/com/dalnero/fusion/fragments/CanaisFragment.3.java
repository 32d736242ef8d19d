package com.dalnero.fusion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.PlayerManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CanaisFragment extends Fragment implements FocusableFragment {

    // Foco externo enfileirado antes do fragment existir
    private static String sQueuedExternalChannelId;
    private static String sQueuedExternalChannelName;

    // UI Components
    private View menusContainer;
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewCanais;
    private ChannelAdapter adapterCategorias;
    private ChannelAdapter adapterCanais;
    private androidx.media3.ui.PlayerView playerView;
    private FrameLayout playerContainer;
    private View fullscreenTouchOverlay;
    private androidx.media3.exoplayer.ExoPlayer player;
    private ContentItem currentPlaying;
    private View loadingView;

    // Loading do player
    private View playerLoadingView;

    // Indicador LIVE
    private View liveIndicator;

    // Botões modo controle
    private View btnSidebarFavoritos;
    private View btnSidebarTodos;

    // Texto título da categoria selecionada no RV canais
    private TextView txtNameCate;
    private String categoriaSelecionada;

    // RecyclerViews EPG (lista lateral)
    private RecyclerView recyclerViewEpg;
    private LinearLayout epgContainer;
    private View epgLoadingView;
    private TextView tvEpgTitle;

    // Channel Info Bar
    private View channelInfoBar;
    private ImageView ivChannelInfoLogo;
    private TextView tvChannelInfoTitle;
    private TextView tvChannelInfoProgram;
    private TextView tvChannelInfoTime;
    private android.widget.ProgressBar progressChannelInfo;

    // OSD ao trocar canal
    private TextView tvWatchingLabel;
    private TextView tvWatchingProgram;

    // Canal Info Panel (OSD)
    private TextView tvChannelNumberOsd;
    private TextView tvLiveBadge;
    private TextView tvNextTime;
    private TextView tvNextLabel;
    private TextView tvNextProgram;

    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();

    // Estado dos dados armazenados
    private boolean dataLoaded = false;

    private ExecutorService backgroundExecutor;

    private String queryBusca = "";

    private View errorContainer;
    private TextView tvErrorMessage;
    private ImageView ivErrorImage;
    // Botões da channel info bar
    private TextView tvFavInfo;
    private TextView btnMenuCanais;
    private TextView btnOriginal;
    private TextView btnFullscreen;
    // Quality badges
    private TextView tvQualityUHD, tvQualityFHD, tvQualityHD, tvQualitySD;
    private ImageView ivTopChannelLogo;
    private TextView tvChannelNumber;
    private ContentItem pendingExternalChannelFocus;
    private boolean externalChannelFocusPending;
    private boolean navegandoParaTelaCheia = false;
    private GridLayoutManager channelLayoutManager;
    // Estado da UI do EPG
    private volatile boolean epgUiActive = false;

    /**
     * Static so a channel can be queued before any instance of this fragment exists; the next
     * instance picks it up.
     */
    public static void queueExternalChannelFocus(String channelId, String channelName) {
        // Blank or whitespace-only values are stored as null so hasExternalChannelFocusPending
        // treats them as "nothing queued"; stored values are trimmed.
        sQueuedExternalChannelId = channelId != null && !channelId.trim().isEmpty()
                ? channelId.trim()
                : null;
        sQueuedExternalChannelName = channelName != null && !channelName.trim().isEmpty()
                ? channelName.trim()
                : null;
    }

    /**
     * True while any source of an external focus request is still unresolved, whether per-instance
     * or queued statically; while true, scheduleFocusFirstChannel does nothing so the default
     * focus does not override the requested channel.
     */
    private boolean hasExternalChannelFocusPending() {
        return externalChannelFocusPending
                || pendingExternalChannelFocus != null
                || sQueuedExternalChannelId != null
                || (sQueuedExternalChannelName != null && !sQueuedExternalChannelName.isEmpty());
    }

    private void scheduleFocusOnChannel(ContentItem canal) {
        if (canal == null || recyclerViewCanais == null) return;

        focusChannelInMenuIfVisible(canal);
        // Focus is retried at 150, 300 and 500 ms because the channel list may still be diffing or
        // laying out; the pending flag is cleared only once focus actually lands inside the
        // channel list, so a failed attempt leaves the request active for later tries.
        for (long delay : new long[] {150L, 300L, 500L}) {
            recyclerViewCanais.postDelayed(() -> {
                // Each delayed attempt may run after the fragment has been detached, so it bails
                // out when there is no view.
                if (!isAdded() || getView() == null) return;
                focusChannelInMenuIfVisible(canal);
                if (isViewInsideRecyclerView(getView().findFocus(), recyclerViewCanais)) {
                    clearExternalChannelFocusPending();
                }
            }, delay);
        }
    }

    /**
     * Moves focus to the first channel only when no external focus request is waiting.
     */
    private void scheduleFocusFirstChannel() {
        if (hasExternalChannelFocusPending()) return;
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) return;
        logDelayKept("focus_first_channel", 120L, "aguarda_async_list_differ_e_layout_antes_de_pedir_foco");
        // The 120 ms delay lets the list differ and layout finish before position 0 is looked up;
        // an empty adapter at that point means nothing is focused.
        recyclerViewCanais.postDelayed(() -> {
            if (adapterCanais == null || adapterCanais.getItemCount() == 0) return;
            channelLayoutManager.scrollToPosition(0);
            // Posted again after scrollToPosition because the scroll only takes effect on the next
            // layout; the view holder is tried first, then the layout manager's view, and each
            // must be attached to the window before it can take focus.
            recyclerViewCanais.post(() -> {
                RecyclerView.ViewHolder holder = recyclerViewCanais.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null && holder.itemView.isAttachedToWindow()) {
                    holder.itemView.requestFocus();
                    return;
                }
                View view = channelLayoutManager.findViewByPosition(0);
                if (view != null && view.isAttachedToWindow()) {
                    view.requestFocus();
                }
            });
        }, 120);
    }

    /**
     * Only acts in control mode and with a non-empty list. NO_POSITION (-1) is mapped to 0, so
     * with nothing laid out yet the first item is the target.
     */
    private void focusFirstVisibleChannel() {
        if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) return;
        if (adapterCanais.getItemCount() == 0) return;
        if (!com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(requireContext())) return;
        int first = channelLayoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            first = 0;
        }
        int target = Math.max(0, first);
        recyclerViewCanais.scrollToPosition(target);
        final int finalTarget = target;
        recyclerViewCanais.post(() -> {
            // The view is looked up after the scroll is laid out; if neither lookup finds it,
            // focus goes to the RecyclerView itself so focus is not lost.
            View view = channelLayoutManager.findViewByPosition(finalTarget);
            if (view != null) {
                view.requestFocus();
                return;
            }
            RecyclerView.ViewHolder holder = recyclerViewCanais.findViewHolderForAdapterPosition(finalTarget);
            if (holder != null && holder.itemView != null) {
                holder.itemView.requestFocus();
            } else {
                recyclerViewCanais.requestFocus();
            }
        });
    }

    // ─── onCreateView ─────────────────────────────────────────────────────────
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_canais, container, false);
        // Marks the EPG UI as live; the field is volatile because background work may read it.
        epgUiActive = true;

        // ── Retorno de tela cheia: adotar RVs existentes (preservar foco/scroll) ─
        if (navegandoParaTelaCheia && recyclerViewCategorias != null
                && recyclerViewCanais != null && adapterCategorias != null
                && adapterCanais != null) {
            ViewGroup catNew = view.findViewById(R.id.rv_cat);
            ViewGroup canaisNew = view.findViewById(R.id.rv);
            if (catNew != null && canaisNew != null) {
                // A view can only have one parent, so each RecyclerView is detached from its old
                // container before addView; adding it while still attached throws
                // IllegalStateException.
                ViewGroup oldCatParent = (ViewGroup) recyclerViewCategorias.getParent();
                ViewGroup oldChParent = (ViewGroup) recyclerViewCanais.getParent();
                if (oldCatParent != null) oldCatParent.removeView(recyclerViewCategorias);
                if (oldChParent != null) oldChParent.removeView(recyclerViewCanais);
                catNew.addView(recyclerViewCategorias);
                canaisNew.addView(recyclerViewCanais);

                // Deferred until after the first layout pass so the adopted lists are measured
                // before categories and channels are pushed back into them; the isAdded check
                // covers the fragment being removed before the post runs.
                view.post(() -> {
                    if (!isAdded() || getContext() == null) return;
                    restaurarCategoriasNoAdapter();
                    if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                        mostrarCanaisDaCategoria(categoriaSelecionada);
                    }
                    showLoading(false);
                });
                return view;
            }
        }

        // Recuperar estado salvo
        if (savedInstanceState != null) {
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
        }

        // Criar executor para backgroundExecutor tasks
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        // Referências — adotar RVs existentes se retornando de tela cheia
        boolean adoptarRVs = navegandoParaTelaCheia
                && recyclerViewCategorias != null
                && recyclerViewCanais   != null
                && adapterCategorias    != null
                && adapterCanais        != null;

        if (adoptarRVs) {
            // Reparentar RVs existentes para o novo view (sem recriar).
            ViewGroup catNew    = view.findViewById(R.id.rv_cat);
            ViewGroup canaisNew = view.findViewById(R.id.rv);
            if (catNew != null && canaisNew != null) {
                ViewGroup oldCatParent    = (ViewGroup) recyclerViewCategorias.getParent();
                ViewGroup oldCanaisParent = (ViewGroup) recyclerViewCanais.getParent();
                if (oldCatParent    != null) oldCatParent.removeView(recyclerViewCategorias);
                if (oldCanaisParent != null) oldCanaisParent.removeView(recyclerViewCanais);
                catNew.addView(recyclerViewCategorias);
                canaisNew.addView(recyclerViewCanais);
            }
            // Adapters, LayoutManager, OnItemClickListener, OnKeyListener já estão vinculados
        } else {
            recyclerViewCategorias = view.findViewById(R.id.rv_cat);
            recyclerViewCanais = view.findViewById(R.id.rv);
        }

        // EPG RecyclerView
        recyclerViewEpg = view.findViewById(R.id.rv_epg);
        epgContainer = view.findViewById(R.id.epg_container);
        epgLoadingView = view.findViewById(R.id.epg_loading_view);
        tvEpgTitle = view.findViewById(R.id.tv_epg_title);

        // Channel Info Bar
        channelInfoBar = view.findViewById(R.id.channel_info_bar);
        ivChannelInfoLogo = view.findViewById(R.id.channel_info_logo);
        tvChannelInfoTitle = view.findViewById(R.id.channel_info_title);
        tvChannelInfoProgram = view.findViewById(R.id.channel_info_program);
        tvChannelInfoTime = view.findViewById(R.id.channel_info_time);
        progressChannelInfo = view.findViewById(R.id.channel_info_progress);
        tvWatchingLabel = view.findViewById(R.id.tv_watching_label);
        tvWatchingProgram = view.findViewById(R.id.tv_watching_program);

        // Info bar extra + botões
        ivTopChannelLogo = view.findViewById(R.id.iv_top_channel_logo);
        tvChannelNumber = view.findViewById(R.id.tv_channel_number);
        tvChannelNumberOsd = view.findViewById(R.id.tv_channel_number_osd);
        tvLiveBadge = view.findViewById(R.id.tv_live_badge);
        tvNextTime = view.findViewById(R.id.tv_next_time);
        tvNextLabel = view.findViewById(R.id.tv_next_label);
        tvNextProgram = view.findViewById(R.id.tv_next_program);
        btnMenuCanais = view.findViewById(R.id.btn_menu_canais);
        btnFullscreen = view.findViewById(R.id.btn_fullscreen);

        // DEBUG: Verificar se views foram encontradas
        if (recyclerViewEpg == null)
            android.util.Log.e("CanaisFragment", "ERRO: recyclerViewEpg não encontrado!");
        if (epgContainer == null)
            android.util.Log.e("CanaisFragment", "ERRO: epgContainer não encontrado!");
        if (tvEpgTitle == null)
            android.util.Log.e("CanaisFragment", "ERRO: tvEpgTitle não encontrado!");

        // PlayerView criado programaticamente
        playerContainer = view.findViewById(R.id.player_container);
        // The PlayerView is built in code instead of inflated, with a generated id and full-size
        // layout inside the container; it uses the app's own controls, not the built-in
        // controller.
        playerView = new androidx.media3.ui.PlayerView(requireContext());
        playerView.setId(View.generateViewId());
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        playerView.setUseController(false); // controles próprios
        // Preserva o último frame ao resetar o player.
        playerView.setKeepContentOnPlayerReset(true);
        playerContainer.addView(playerView);

        // Overlay de toque para tela cheia (inicialmente oculto)
        fullscreenTouchOverlay = new View(requireContext());
        fullscreenTouchOverlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenTouchOverlay.setClickable(true);
        fullscreenTouchOverlay.setVisibility(View.GONE);
        playerContainer.addView(fullscreenTouchOverlay);
        setupFullscreenChannelKeyControls();
        setupFullscreenTouchToShowInfoBar();

        // Container menus
        menusContainer = view.findViewById(R.id.menus_container);

        // Botões modo controle (Favoritos / Todos)
        btnSidebarFavoritos = view.findViewById(R.id.btn_sidebar_favoritos);
        btnSidebarTodos = view.findViewById(R.id.btn_sidebar_todos);
        txtNameCate = view.findViewById(R.id.txt_name_cate);
        if (btnSidebarFavoritos != null) {
            // The listener dereferences adapterCategorias without a null check, so it relies on
            // setupCategorias having already run before the button can be clicked.
            btnSidebarFavoritos.setOnClickListener(v -> {
                categoriaSelecionada = "Favoritos";
                adapterCategorias.setSelectedCategory("Favoritos");
                mostrarFavoritos();
                updateChannelsPanelTitle("Favoritos");
            });
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(btnSidebarFavoritos,
                    requireContext());
        }
        if (btnSidebarTodos != null) {
            btnSidebarTodos.setOnClickListener(v -> {
                categoriaSelecionada = getAllChannelsSelectedCategory();
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                mostrarTodosCanais();
                updateChannelsPanelTitle("Todos Canais");
            });
            com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(btnSidebarTodos,
                    requireContext());
        }

        // Indicador LIVE
        liveIndicator = view.findViewById(R.id.live_indicator);

        // Indicadores de loading
        loadingView = view.findViewById(R.id.pb);
        playerLoadingView = view.findViewById(R.id.loading_gif);

        // ⚠️ Mostrar loading INICIAL apenas se não tiver dados preservados
        if (loadingView != null && (!dataLoaded || canaisPorCategoria.isEmpty())) {
            loadingView.setVisibility(View.VISIBLE);
            // Desabilitar RecyclerViews enquanto carrega
            if (recyclerViewCategorias != null)
                recyclerViewCategorias.setEnabled(false);
            if (recyclerViewCanais != null)
                recyclerViewCanais.setEnabled(false);
        }

        // Error container
        errorContainer = view.findViewById(R.id.error_container);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        ivErrorImage = view.findViewById(R.id.iv_error_image);
        logChannelsLayerState("on_create_view");

        // Todos os botões da channel info bar têm suas ações atribuídas aqui
        tvFavInfo        = view.findViewById(R.id.btn_fav_info);
        tvQualityFHD     = view.findViewById(R.id.quality_fhd);
        tvQualityUHD     = view.findViewById(R.id.quality_uhd);
        tvQualityHD      = view.findViewById(R.id.quality_hd);
        tvQualitySD      = view.findViewById(R.id.quality_sd);

        if (tvFavInfo != null) {
            tvFavInfo.setOnClickListener(v -> toggleFavoriteCurrentChannel());
            setupInfoButtonKeyHandler(tvFavInfo);
            tvFavInfo.setOnFocusChangeListener((v, hasFocus) -> updateFavIcon());
        }

        if (btnMenuCanais != null) {
            btnMenuCanais.setOnClickListener(v -> {
                if (channelInfoBar != null) channelInfoBar.setVisibility(View.GONE);
                exitChannelFullscreen();
            });
            setupInfoButtonKeyHandler(btnMenuCanais);
        }

        // btnOriginal is never looked up in this method, so this block only runs if it was
        // assigned elsewhere. Clicking restarts playback of the current channel.
        if (btnOriginal != null) {
            btnOriginal.setOnClickListener(v -> {
                if (currentPlaying != null) startPlayback(currentPlaying);
            });
            setupInfoButtonKeyHandler(btnOriginal);
        }

        if (btnFullscreen != null) {
            btnFullscreen.setOnClickListener(v -> {
                if (channelInfoBar != null) {
                    channelInfoBar.setVisibility(View.GONE);
                }
            });
            setupInfoButtonKeyHandler(btnFullscreen);
        }

        if (tvQualityFHD != null) {
            tvQualityFHD.setOnClickListener(v -> switchQuality("FHD"));
            setupInfoButtonKeyHandler(tvQualityFHD);
            tvQualityFHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualityUHD != null) {
            tvQualityUHD.setOnClickListener(v -> switchQuality("UHD"));
            setupInfoButtonKeyHandler(tvQualityUHD);
            tvQualityUHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualityHD != null) {
            tvQualityHD.setOnClickListener(v -> switchQuality("HD"));
            setupInfoButtonKeyHandler(tvQualityHD);
            tvQualityHD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }
        if (tvQualitySD != null) {
            tvQualitySD.setOnClickListener(v -> switchQuality("SD"));
            setupInfoButtonKeyHandler(tvQualitySD);
            tvQualitySD.setOnFocusChangeListener((v, h) -> updateQualityBadges());
        }

        // Setup componentes — NÃO recriar ao retornar de tela cheia
        if (!adoptarRVs) {
            setupCategorias();
            setupCanais();
        }
        setupEpg();

        // Foco e callbacks após o layout
        view.post(() -> {
            recyclerViewCategorias.requestFocus();
            setupFavoritos();
            setupPesquisa();
        });

        // Foco inicial no menu padrão
        focusDefaultMenu();

        // Restaurar dados preservados (ou carregar)
        view.post(() -> {
            if (!isAdded() || getContext() == null) return;

            // The cache is consulted only when this instance holds no data, so in-memory data
            // takes priority over cached data.
            if (!dataLoaded || canaisPorCategoria.isEmpty()) {
                FragmentDataCache.restore(this);
            }

            if (dataLoaded && !canaisPorCategoria.isEmpty()) {
                // When hydration is required the restored data is not shown; the loader stays up
                // and hydration takes over.
                if (shouldForceChannelsHydration()) {
                    showLoading(true);
                    triggerPostRestoreChannelsHydration();
                    return;
                }
                // Dados disponíveis
                restaurarCategoriasNoAdapter();

                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                } else {
                    String defaultCat = getAllChannelsSelectedCategory();
                    mostrarCanaisDaCategoria(defaultCat);
                }

                // Restaurar scroll/foco do canal
                int savedFocus = FragmentDataCache.getFocusedChannelPosition();
                if (savedFocus >= 0 && recyclerViewCanais != null && channelLayoutManager != null) {
                    recyclerViewCanais.post(() -> {
                        if (savedFocus < adapterCanais.getItemCount()) {
                            channelLayoutManager.scrollToPosition(savedFocus);
                            recyclerViewCanais.postDelayed(() -> {
                                RecyclerView.ViewHolder vh = recyclerViewCanais
                                        .findViewHolderForAdapterPosition(savedFocus);
                                if (vh != null && vh.itemView != null) {
                                    vh.itemView.requestFocus();
                                }
                            }, 100);
                        }
                    });
                }

                // The hydration check runs again after the restored data is displayed, so
                // hydration can still start even though the list is already visible.
                showLoading(false);
                if (shouldForceChannelsHydration()) {
                    triggerPostRestoreChannelsHydration();
                }
            } else {
                // Sem dados — primeira vez, carregar
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    if (recyclerViewCategorias != null)
                        recyclerViewCategorias.setEnabled(false);
                    if (recyclerViewCanais != null)
                        recyclerViewCanais.setEnabled(false);
                }
                // First load with no data at all: the lists stay disabled and channels are
                // fetched.
                showLoading(true);
                loadChannels();
            }
        });

        // Reconectar ao ExoPlayer compartilhado se ainda toca o canal atual
        view.post(() -> {
            // Reuses the shared player only when it is still playing the same URL as
            // currentPlaying, so returning to the screen continues the stream without rebuilding
            // the player.
            PlayerManager pm = PlayerManager.getInstance();
            androidx.media3.exoplayer.ExoPlayer shared = pm.getSharedPlayer();
            if (shared != null && currentPlaying != null
                    && currentPlaying.getUrl() != null
                    && currentPlaying.getUrl().equals(pm.getCurrentPlayingUrl())) {
                player = shared;
                if (playerView != null) {
                    playerView.setPlayer(shared);
                    playerView.setVisibility(View.VISIBLE);
                    // Resumes a paused shared player and hides the LIVE indicator while
                    // reattaching.
                    if (!player.isPlaying()) player.play();
                    if (liveIndicator != null) liveIndicator.setVisibility(View.GONE);
                }
            }
        });

        registerSyncReceiver();
        return view;
    }
}
