/*
 * Shows sports games in three linked grids: a sports menu, a championship sidebar and a game list,
 * all fed by FutebolManager. loadData fetches data asynchronously and hands the result to
 * onSuccess or onError on the UI thread. onSuccess replaces the local lists and calls filterJogos,
 * which narrows the games by sport and then by championship and pushes the results into the two
 * adapters. While a championship is selected and the games adapter reports live games, a
 * main-thread Handler re-fetches live games about every two seconds and merges status and score
 * into the existing Jogo objects. Clicking a game opens CanaisPopup, and picking a channel passes
 * a filter bundle to CanaisFragment before asking MainActivity to navigate.
 */
package com.dalnero.fusion.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ChampionshipSidebarAdapter;
import com.dalnero.fusion.adapters.ProfessionalGamesAdapter;
import com.dalnero.fusion.adapters.SportsTypeAdapter;
import com.dalnero.fusion.components.ProfessionalGameCard;
import com.dalnero.fusion.dialogs.CanaisPopup;
import com.dalnero.fusion.managers.FutebolManager;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.models.Placar;
import com.dalnero.fusion.utils.ChannelMatcher;
import com.dalnero.fusion.utils.ChannelNameMatcher;
import com.dalnero.fusion.utils.FutebolFocusHelper;
import com.dalnero.fusion.utils.FutebolPerformanceOptimizer;
import com.dalnero.fusion.utils.LiveChannelSearchHelper;
import com.dalnero.fusion.utils.ProfessionalLayoutOptimizer;
import com.dalnero.fusion.utils.SportsImageLoader;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementing FutebolDataCallback makes onSuccess and onError the single entry points for load
 * results; loadData also calls them directly from its future completions after switching to the UI
 * thread.
 */
public class FutebolFragment extends Fragment implements FutebolManager.FutebolDataCallback, FocusableFragment {
    private static final String TAG = "FutebolFragment";

    // Views
    private VerticalGridView menuEsportes; 
    /**
     * The championship sidebar adapter is attached to this grid, and the game list is attached to
     * listView.
     */
    private VerticalGridView recicleCategoryJogo;  
    private VerticalGridView listView;
    private LinearLayout listaVazia;
    private LinearLayout splash;
    private ProgressBar loading;
    /**
     * Used only as an empty-state indicator: updateVisibility shows it when the games adapter is
     * empty, and initializeViews and onPause hide it.
     */
    private ProgressBar emptyStateIcon;
    
    // Adapters
    private SportsTypeAdapter sportsTypeAdapter;
    /**
     * Created in setupAdapters and set to null in onDestroyView, so every use checks for null in
     * case a posted task or a callback runs after the view is gone.
     */
    private ProfessionalGamesAdapter professionalGamesAdapter;
    private ChampionshipSidebarAdapter championshipSidebarAdapter;
    
    // Managers
    private FutebolManager futebolManager;
    private FutebolPerformanceOptimizer performanceOptimizer;
    private SportsImageLoader imageLoader;
    private ProfessionalLayoutOptimizer professionalOptimizer;
    
    private boolean useProfessionalLayout = true;
    
    // Dados
    private List<Campeonato> campeonatos;
    /**
     * Holds the full, unfiltered result of the last successful load; filterJogos builds every
     * displayed list from it, and the live-score merge changes its elements in place.
     */
    private List<Jogo> jogos;
    /**
     * Null means no championship filter. It also controls polling, because
     * ensureLiveScorePollingState polls only while this holds a non-blank id.
     */
    private String selectedCampeonatoId = null;
    /**
     * Stays null until updateMenuEsportes picks the first available sport after data arrives.
     */
    private String selectedEsporte = null;
    
    // Executor para operações em background
    private ExecutorService backgroundExecutor;
    
    // Flags para controle de carregamento
    private volatile boolean isLoading = false;
    private volatile boolean dataLoaded = false;

    // Polling de status/placar ao vivo
    private static final long LIVE_SCORE_POLL_MS = 2000L;
    /**
     * Bound to the main looper, so the polling runnable and its checks on fragment state run on
     * the UI thread even when it is posted from a future's completion thread.
     */
    private final Handler liveScoreHandler = new Handler(Looper.getMainLooper());
    /**
     * Also acts as the "polling active" flag: non-null while polling runs, and set back to null by
     * stopLiveScorePolling.
     */
    private Runnable liveScoreRunnable;

    // Ajuste de layout pendente na primeira renderização da lista de jogos
    private boolean firstRenderFixPending = true;

    public static FutebolFragment newInstance() {
        return new FutebolFragment();
    }
    
    /**
     * In D-pad mode, when the sidebar has items, this moves focus to the first championship and
     * returns its view. If that view holder is not bound yet, or in touch mode, it falls back to
     * the first focusable container in the order sidebar, sports menu, game list. It returns null
     * when none of them is focusable.
     */
    @Override
    public View getInitialFocusView() {
        if (isDpadNavigationEnabled()) {
            VerticalGridView games = recicleCategoryJogo;
            if (games != null
                    && games.getAdapter() != null
                    && games.getAdapter().getItemCount() > 0) {
                FutebolFocusHelper.focusVerticalGridChild(getContext(), games, R.id.reciclecategoryjogo, 0);
                RecyclerView.ViewHolder holder = games.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null) {
                    return holder.itemView;
                }
            }
        }

        if (recicleCategoryJogo != null && recicleCategoryJogo.isFocusable()) {
            return recicleCategoryJogo;
        }
        if (menuEsportes != null && menuEsportes.isFocusable()) {
            return menuEsportes;
        }
        if (listView != null && listView.isFocusable()) {
            return listView;
        }
        return null;
    }

    /**
     * Turns a D-pad activation into a game click. FutebolFocusHelper maps the focused view to an
     * adapter position. The method returns false when the fragment is detached, the position is
     * negative or no game exists there, and returns true once the channel popup has been
     * requested.
     */
    public boolean activateGameFromDpad(View targetView) {
        if (!isAdded() || professionalGamesAdapter == null || listView == null) {
            return false;
        }
        int gamePosition = FutebolFocusHelper.resolveGameListPosition(targetView, listView);
        if (gamePosition < 0) {
            return false;
        }
        Jogo jogo = professionalGamesAdapter.getJogo(gamePosition);
        if (jogo == null) {
            Log.w(TAG, "activateGameFromDpad: jogo indispon\u00edvel na posi\u00e7\u00e3o " + gamePosition);
            return false;
        }
        // Any view other than a ProfessionalGameCard gives a null card; onProfessionalGameClick
        // accepts that.
        ProfessionalGameCard card = targetView instanceof ProfessionalGameCard
                ? (ProfessionalGameCard) targetView
                : null;
        onProfessionalGameClick(jogo, card);
        return true;
    }

    /**
     * Does nothing, so the focus setup chosen in setupGridViews stays in place until the view is
     * recreated.
     */
    @Override
    public void onForcedControlModeActivated() {

    }

    
    /**
     * Creates the collaborators that are not views. They outlive the view and are released only in
     * onDestroy. The lists start empty rather than null, so the isEmpty checks in loadData and
     * onResume work before the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate - Inicializando FutebolFragment");
        
        // Inicializar componentes
        futebolManager = FutebolManager.getInstance(requireContext());
        performanceOptimizer = FutebolPerformanceOptimizer.getInstance(requireContext());
        imageLoader = new SportsImageLoader(requireContext());
        professionalOptimizer = ProfessionalLayoutOptimizer.getInstance(requireContext());
        campeonatos = new ArrayList<>();
        jogos = new ArrayList<>();
        // A single worker runs the image preloading. onDestroyView shuts it down, and
        // preloadCriticalImages creates a new one when it finds it shut down.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        
        // Configurar callback de otimização de performance
        performanceOptimizer.setOptimizationCallback(new FutebolPerformanceOptimizer.OptimizationCallback() {
            @Override
            public void onMemoryOptimized() {
                Log.d(TAG, "Mem\u00f3ria otimizada pelo sistema");
            }
            
            @Override
            public void onMemoryWarning(long usedMemoryMB) {
                Log.w(TAG, "Aviso de mem\u00f3ria: " + usedMemoryMB + "MB");
                // Otimizar cache de imagens
                imageLoader.optimizeImageCache();
            }
            
            @Override
            public void onMemoryLimitExceeded(long usedMemoryMB) {
                Log.e(TAG, "Limite de mem\u00f3ria excedido: " + usedMemoryMB + "MB");
                // Limpar cache de imagens
                imageLoader.clearImageCache();
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView - Criando layout");
        return inflater.inflate(R.layout.fragment_futebol, container, false);
    }
    
    /**
     * The order matters: the views must be found before setupGridViews attaches adapters,
     * setupGridViews needs the adapters from setupAdapters, and loadData runs last so its results
     * find the grids ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated - Configurando views");
        
        // Inicializar views
        initializeViews(view);
        
        // Configurar adapters
        setupAdapters();
        
        // Configurar listeners
        setupClickListeners();
        
        // Configurar grid views
        setupGridViews();
        
        // Precarregar catálogo de canais e índice do matcher de canais
        if (getContext() != null) {
            // Warms the full channel catalog and the channel-matcher index when the screen opens,
            // ahead of any channel selection from a game popup.
            LiveChannelSearchHelper.preloadFullCatalogIfNeeded(getContext());
            new ChannelMatcher(getContext()).preloadIndex();
        }

        // Carregar dados
        loadData();
    }
    
    /**
     * Starts with the spinner shown and the empty indicator hidden; updateVisibility or
     * showLoading(false) replaces this state once data or an error arrives.
     */
    private void initializeViews(View view) {
        menuEsportes = view.findViewById(R.id.menu_esportes);
        recicleCategoryJogo = view.findViewById(R.id.reciclecategoryjogo);
        listView = view.findViewById(R.id.listview);
        listaVazia = view.findViewById(R.id.listavazia);
        splash = view.findViewById(R.id.splash);
        loading = view.findViewById(R.id.loading);
        emptyStateIcon = view.findViewById(R.id.emptyStateIcon);
        
        // Configurar estado inicial
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        if (emptyStateIcon != null) {
            emptyStateIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Configura adaptadores - MODO PROFISSIONAL
     */
    private void setupAdapters() {
        Log.d(TAG, "Configurando adaptadores profissionais");

        
        // Adapter de esportes
        sportsTypeAdapter = new SportsTypeAdapter(requireContext(), selectedEsporte -> {
            if (selectedEsporte != null) {
                String esporteAnterior = this.selectedEsporte;
                this.selectedEsporte = selectedEsporte;
                Log.d(TAG, "\ud83c\udfc0 Esporte selecionado: " + selectedEsporte + " (anterior: " + esporteAnterior + ")");
                
                // Selecionar o primeiro campeonato deste esporte, se houver
                selectFirstChampionshipForEsporte(selectedEsporte);
                filterJogos();
                
                // Atualizar seleção visual
                if (sportsTypeAdapter != null) {
                    sportsTypeAdapter.setEsporteSelecionado(selectedEsporte);
                }
                
                Log.d(TAG, "\u2705 Filtro por esporte aplicado: " + selectedEsporte);
            }
        });
        
        // Adapter profissional de jogos
        professionalGamesAdapter = new ProfessionalGamesAdapter(requireContext(), imageLoader);
        professionalGamesAdapter.setOnGameClickListener(new ProfessionalGamesAdapter.OnGameClickListener() {
            @Override
            public void onGameClick(Jogo jogo, ProfessionalGameCard gameCard) {
                onProfessionalGameClick(jogo, gameCard);
            }
            
            @Override
            public void onGameFocused(Jogo jogo, ProfessionalGameCard gameCard) {
                onProfessionalGameFocused(jogo, gameCard);
            }
        });
        
        // Adapter lateral profissional de campeonatos
        championshipSidebarAdapter = new ChampionshipSidebarAdapter(requireContext(), imageLoader);
        // Null championships from the sidebar are dropped here, so onProfessionalChampionshipClick
        // can read the name and id without checking.
        championshipSidebarAdapter.setOnChampionshipClickListener(campeonato -> {
            if (campeonato != null) {
                onProfessionalChampionshipClick(campeonato);
            }
        });
        
        // Configurar otimizações profissionais
        if (professionalOptimizer != null) {
            professionalOptimizer.optimizeProfessionalGamesAdapter(professionalGamesAdapter);
            professionalOptimizer.optimizeChampionshipSidebarAdapter(championshipSidebarAdapter);
        }
        
        Log.d(TAG, "Adaptadores profissionais configurados com sucesso");
    }
    
    /**
     * Seleciona automaticamente o primeiro campeonato de um esporte específico
     */
    private void selectFirstChampionshipForEsporte(String esporte) {
        if (esporte == null || esporte.isEmpty() || campeonatos == null || campeonatos.isEmpty()) {
            selectedCampeonatoId = null;
            return;
        }
        
        // Filtrar campeonatos do esporte selecionado
        List<Campeonato> campeonatosDoEsporte = new ArrayList<>();
        for (Campeonato campeonato : campeonatos) {
            if (campeonato.getEsporte() != null && 
                campeonato.getEsporte().equalsIgnoreCase(esporte)) {
                campeonatosDoEsporte.add(campeonato);
            }
        }
        
        // Se há campeonatos, selecionar o primeiro automaticamente
        if (!campeonatosDoEsporte.isEmpty()) {
            selectedCampeonatoId = campeonatosDoEsporte.get(0).getId();
            Log.d(TAG, "\u2705 Primeiro campeonato selecionado automaticamente: " + 
                  campeonatosDoEsporte.get(0).getNome());
            updateCampeonatoSelection();
        } else {
            // Nenhum campeonato encontrado - mostrar todos
            selectedCampeonatoId = null;
            Log.d(TAG, "\u26a0\ufe0f Nenhum campeonato encontrado para o esporte: " + esporte);
        }
    }
    
    /**
     * Configura grid views - PROFISSIONAL para TVs
     */
    private void setupGridViews() {
        Log.d(TAG, "Configurando grid views com layout profissional");
        boolean dpadNav = isDpadNavigationEnabled();
        boolean touchMode = !dpadNav;
        
        // Grid de esportes (menu lateral superior)
        if (menuEsportes != null && sportsTypeAdapter != null) {
            menuEsportes.setAdapter(sportsTypeAdapter);
            menuEsportes.setNumColumns(1);
            // Scrolling item by item with the window and item aligned at offset 0 keeps the
            // focused entry at the top edge instead of centring it.
            menuEsportes.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM);
            menuEsportes.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
            menuEsportes.setWindowAlignmentOffsetPercent(0f);
            menuEsportes.setItemAlignmentOffsetPercent(0f);
            menuEsportes.setHasFixedSize(false);
            if (touchMode) {
                menuEsportes.setFocusable(false);
                menuEsportes.setFocusableInTouchMode(false);
                menuEsportes.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);
                menuEsportes.setClipToPadding(false);
            } else {
                TouchFocusUtils.setupFocus(menuEsportes);
                menuEsportes.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);
                if (professionalOptimizer != null) {
                    professionalOptimizer.optimizeVerticalGridView(menuEsportes);
                }
            }
            Log.d(TAG, "Grid de esportes configurado");
        }
        
        // Grid de campeonatos (menu lateral esquerdo)
        if (recicleCategoryJogo != null && championshipSidebarAdapter != null) {
            recicleCategoryJogo.setAdapter(championshipSidebarAdapter);
            recicleCategoryJogo.setNumColumns(1);

            recicleCategoryJogo.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM);
            // The sidebar uses no edge alignment and disabled offsets, unlike the other two grids.
            // The D-pad branch below sets the same values again after TouchFocusUtils.setupFocus.
            recicleCategoryJogo.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
            recicleCategoryJogo.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
            recicleCategoryJogo.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);

            recicleCategoryJogo.setHasFixedSize(false);
            if (touchMode) {
                recicleCategoryJogo.setFocusable(false);
                recicleCategoryJogo.setFocusableInTouchMode(false);
                recicleCategoryJogo.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);
                recicleCategoryJogo.setClipToPadding(false);
            } else {
                TouchFocusUtils.setupFocus(recicleCategoryJogo);
                recicleCategoryJogo.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);
                recicleCategoryJogo.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM);
                recicleCategoryJogo.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
                recicleCategoryJogo.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
                recicleCategoryJogo.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
                if (professionalOptimizer != null) {
                    professionalOptimizer.optimizeChampionshipSidebarGrid(recicleCategoryJogo);
                }
            }
            Log.d(TAG, "Grid de campeonatos configurado com adapter profissional");
        }
        
        // Grid de jogos
        if (listView != null && professionalGamesAdapter != null) {
            listView.setAdapter(professionalGamesAdapter);
            listView.setNumColumns(1);

            listView.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM);
            listView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
            listView.setWindowAlignmentOffsetPercent(0f);

            listView.setItemAlignmentOffsetPercent(0f);
            listView.setHasFixedSize(false);
            // In touch mode the game list clips its children and drops its top padding, so cards
            // scroll flush under the top edge.
            if (touchMode) {
                listView.setClipToPadding(true);
                listView.setClipChildren(true);
                listView.setPadding(listView.getPaddingLeft(), 0, listView.getPaddingRight(),
                        listView.getPaddingBottom());
                listView.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);

                // GestureDetector converte um toque simples em clique no item sob o dedo
                final GestureDetector tapDetector = new GestureDetector(
                        requireContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                if (listView == null) return false;
                                View child = listView.findChildViewUnder(e.getX(), e.getY());
                                if (child == null) {
                                    Log.w(TAG, "\u26a0\ufe0f Tap sem item (findChildViewUnder retornou null)");
                                    return false;
                                }
                                if (child.isFocusable()) {
                                    child.requestFocus();
                                }
                                if (child instanceof ProfessionalGameCard) {
                                    ProfessionalGameCard card = (ProfessionalGameCard) child;
                                    Jogo jogo = card.getCurrentJogo();
                                    if (jogo != null) {
                                        Log.d(TAG, "\u2705 Tap detectado no card: " + jogo.getId());
                                        onProfessionalGameClick(jogo, card);
                                        return true;
                                    }
                                }
                                if (child.isClickable()) {
                                    Log.d(TAG, "\ud83d\udd04 Tap fallback: performClick() no item");
                                    child.performClick();
                                    return true;
                                }
                                Log.w(TAG, "\u26a0\ufe0f Tap em item n\u00e3o clic\u00e1vel: "
                                        + child.getClass().getSimpleName());
                                return false;
                            }
                        });
                // Returning true for the tap's up event makes RecyclerView intercept it, so the
                // child gets a cancel instead of the up and its own click handler does not fire a
                // second time. Scrolls and flings are not single taps and pass through untouched.
                listView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        return tapDetector.onTouchEvent(e);
                    }
                });
            } else {
                TouchFocusUtils.setupFocus(listView);
                listView.setDescendantFocusability(VerticalGridView.FOCUS_AFTER_DESCENDANTS);
                // In D-pad mode, keys pressed inside the game grid go to
                // FutebolFocusHelper.handleGamesGridKey, whose return value decides whether the
                // key is consumed.
                listView.setOnKeyListener((v, keyCode, event) ->
                        FutebolFocusHelper.handleGamesGridKey(v, keyCode, event));
            }

            // Modo D-Pad: ao receber foco, a lista repassa o foco ao primeiro jogo
            if (!touchMode) {
                // When the container itself receives focus, focus is handed on to the first game
                // card, so the user never rests on the empty grid.
                listView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        focusFirstGameChild();
                    }
                });
            }

            // The 60fps tuning is applied only in D-pad mode; touch mode keeps the default
            // RecyclerView behaviour.
            if (!touchMode) { // D-Pad: otimizacao dedicada para 60fps
                if (professionalOptimizer != null) {
                    professionalOptimizer.optimizeVerticalGridView(listView);
                    professionalOptimizer.optimize60FPS();
                }
            }
            
            Log.d(TAG, "Grid de jogos configurado com adapter profissional (dpad: " + dpadNav + ")");
        }
    }
    
    /**
     * Carrega dados do manager
     */
    private void loadData() {
        // isLoading is cleared in onSuccess and onError, or directly when the activity or view no
        // longer exists when the result arrives, so later loads are not blocked.
        if (isLoading) {
            Log.d(TAG, "Carregamento j\u00e1 em andamento");
            return;
        }
        
        if (dataLoaded && !campeonatos.isEmpty() && !jogos.isEmpty()) {
            Log.d(TAG, "Dados j\u00e1 carregados, pulando recarregamento");
            updateMenuEsportes();
            filterJogos();
            updateCampeonatoSelection();
            return;
        }
        
        Log.d(TAG, "Iniciando carregamento de dados");
        isLoading = true;
        showLoading(true);
        
        // Inicializar manager
        futebolManager.initialize();
        
        // Carregar dados
        futebolManager.loadData()
                .thenAccept(data -> {
                    // The activity check comes first because runOnUiThread needs it. getView is
                    // checked again inside the posted block because the view can be destroyed
                    // between posting and running.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            if (getView() != null) {
                                onSuccess(data);
                            } else {
                                isLoading = false;
                            }
                        });
                    } else {
                        isLoading = false;
                    }
                })
                .exceptionally(throwable -> {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            if (getView() != null) {
                                onError(throwable != null ? throwable.getMessage() : "Erro desconhecido");
                            } else {
                                isLoading = false;
                            }
                        });
                    } else {
                        isLoading = false;
                    }
                    // Completing with null ends the chain normally, so the failure is not reported
                    // again elsewhere.
                    return null;
                });
    }
    
    /**
     * Filtra jogos - Filtra por esporte E campeonato
     */
    private void filterJogos() {
        if (futebolManager == null) return;
        
        // Primeiro filtrar por esporte
        List<Jogo> jogosFiltradosPorEsporte = new ArrayList<>(jogos);
        if (selectedEsporte != null && !selectedEsporte.isEmpty()) {
            jogosFiltradosPorEsporte = futebolManager.filterGamesByEsporte(jogosFiltradosPorEsporte, selectedEsporte);
            Log.d(TAG, "\ud83c\udfc0 Filtrado por esporte '" + selectedEsporte + "': " + 
                  jogosFiltradosPorEsporte.size() + " de " + jogos.size() + " jogos");
        } else {
            Log.d(TAG, "\ud83c\udfc0 Nenhum esporte selecionado, mostrando todos: " + 
                  jogosFiltradosPorEsporte.size() + " jogos");
        }
        
        // Depois filtrar por campeonato (se selecionado)
        List<Jogo> jogosFiltrados = futebolManager.filterJogosByCampeonato(
                selectedCampeonatoId, jogosFiltradosPorEsporte
        );
        
        // Filtrar campeonatos pelo esporte selecionado
        List<Campeonato> campeonatosFiltrados = campeonatos;
        if (selectedEsporte != null && !selectedEsporte.isEmpty()) {
            campeonatosFiltrados = new ArrayList<>();
            for (Campeonato campeonato : campeonatos) {
                if (campeonato.getEsporte() != null && 
                    campeonato.getEsporte().equalsIgnoreCase(selectedEsporte)) {
                    campeonatosFiltrados.add(campeonato);
                }
            }
            Log.d(TAG, "Filtrado por esporte '" + selectedEsporte + "': " + 
                  campeonatosFiltrados.size() + " campeonatos");
        }
        
        // Atualizar adapters
        if (professionalGamesAdapter != null) {
            professionalGamesAdapter.updateJogos(jogosFiltrados);

            // Primeira renderização: forçar novo layout da lista e voltar ao início
            if (firstRenderFixPending && listView != null && !jogosFiltrados.isEmpty()) {

                listView.post(() -> {
                    listView.invalidate();
                    listView.requestLayout();
                    
                    listView.postDelayed(() -> {
                        try {
                             // listView is checked again because onDestroyView can set it to null
                             // within the 50 ms delay.
                             if (listView != null && listView.getLayoutManager() != null) {
                                 listView.getLayoutManager().scrollToPosition(0);
                             }
                        } catch (Exception e) {
                            Log.w(TAG, "Erro ao for\u00e7ar scroll inicial: " + e.getMessage());
                        }
                    }, 50);
                });
                
                firstRenderFixPending = false;
            }
        }
        
        if (championshipSidebarAdapter != null) {
            championshipSidebarAdapter.updateCampeonatos(campeonatosFiltrados);
        }
        
        updateVisibility();
        
        // Ajustar limites de scroll para o novo conteúdo
        if (getView() != null) {
            // Posted so the re-layout happens after the adapters have applied the new lists.
            getView().post(() -> adjustScrollLimits());
        }
        
        Log.d(TAG, "Jogos filtrados: " + jogosFiltrados.size() + 
              " (esporte: " + (selectedEsporte != null ? selectedEsporte : "nenhum") + ", " +
              "campeonato: " + (selectedCampeonatoId != null ? selectedCampeonatoId : "todos") + ")");
        // Polling is checked again after every filter change, because the selected championship or
        // the presence of live games may have changed.
        ensureLiveScorePollingState();
    }

    /**
     * Polling runs only when every check passes: fragment attached with a view, resumed, visible
     * and not hidden, a non-blank championship id, and live games in the adapter. Any failed check
     * stops polling, so a sport-only filter with no championship never polls.
     */
    private void ensureLiveScorePollingState() {
        if (!isAdded() || getView() == null) {
            stopLiveScorePolling();
            return;
        }
        if (!isResumed() || !isVisible() || isHidden()) {
            stopLiveScorePolling();
            return;
        }
        if (selectedCampeonatoId == null || selectedCampeonatoId.trim().isEmpty()) {
            stopLiveScorePolling();
            return;
        }
        if (professionalGamesAdapter == null || !professionalGamesAdapter.hasLiveGames()) {
            stopLiveScorePolling();
            return;
        }
        startLiveScorePolling();
    }

    /**
     * Does nothing if polling is already active. Each tick repeats the same checks, because state
     * can change during the two-second wait. The championship id is captured before the request,
     * so the merge uses the id that was current when the request started. The next tick is posted
     * from whenComplete only while liveScoreRunnable is still set, so a stop during the request
     * prevents it.
     */
    private void startLiveScorePolling() {
        if (liveScoreRunnable != null) {
            return;
        }
        liveScoreRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || getView() == null || futebolManager == null) {
                    stopLiveScorePolling();
                    return;
                }
                if (!isResumed() || !isVisible() || isHidden()) {
                    stopLiveScorePolling();
                    return;
                }
                String currentCampeonatoId = selectedCampeonatoId;
                if (currentCampeonatoId == null || currentCampeonatoId.trim().isEmpty()) {
                    stopLiveScorePolling();
                    return;
                }
                if (professionalGamesAdapter == null || !professionalGamesAdapter.hasLiveGames()) {
                    stopLiveScorePolling();
                    return;
                }
                
                // Atualiza apenas status+placar, sem refresh global.
                futebolManager.refreshLiveJogos()
                        .thenAccept(freshJogos -> {
                            // The response can arrive after the activity finishes or the view is
                            // destroyed; both cases drop it without merging.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded() || getView() == null) {
                                    return;
                                }
                                // Order: write fresh values into the model, refresh the status and
                                // score on the cards, then check again, which stops polling when
                                // the games are no longer live.
                                mergeLiveStatusAndScore(freshJogos, currentCampeonatoId);
                                refreshVisibleGamesStatusAndScoreOnly();
                                ensureLiveScorePollingState();
                            });
                        })
                        .exceptionally(e -> {
                            Log.w(TAG, "Falha no refresh de placar ao vivo: " + e.getMessage());
                            return null;
                        })
                        .whenComplete((ignored, throwable) -> {
                            if (liveScoreRunnable != null) {
                                liveScoreHandler.postDelayed(liveScoreRunnable, LIVE_SCORE_POLL_MS);
                            }
                        });
            }
        };
        liveScoreHandler.postDelayed(liveScoreRunnable, LIVE_SCORE_POLL_MS);
        Log.d(TAG, "\u2705 Polling de placar ao vivo iniciado");
    }

    /**
     * Updates local games in place from a live refresh, limited to the given championship on both
     * sides. Fresh games are indexed by id and by buildLiveKey, and each local game is matched by
     * id first, then by key. Status, original status and a new Placar copy are written. Unmatched
     * games and fresh games without a score keep their old values. Duplicate ids or keys keep the
     * last fresh entry.
     */
    private void mergeLiveStatusAndScore(List<Jogo> freshJogos, String currentCampeonatoId) {
        if (freshJogos == null || freshJogos.isEmpty()) {
            return;
        }
        if (jogos == null || jogos.isEmpty() || currentCampeonatoId == null || currentCampeonatoId.trim().isEmpty()) {
            return;
        }

        Map<String, Jogo> freshById = new HashMap<>();
        Map<String, Jogo> freshByKey = new HashMap<>();

        for (Jogo fresh : freshJogos) {
            if (fresh == null || !currentCampeonatoId.equals(fresh.getCampeonatoId())) {
                continue;
            }
            if (fresh.getId() != null) {
                freshById.put(fresh.getId(), fresh);
            }
            String key = buildLiveKey(fresh);
            if (!key.isEmpty()) {
                freshByKey.put(key, fresh);
            }
        }

        for (Jogo local : jogos) {
            if (local == null || !currentCampeonatoId.equals(local.getCampeonatoId())) {
                continue;
            }

            Jogo fresh = null;
            if (local.getId() != null) {
                fresh = freshById.get(local.getId());
            }
            if (fresh == null) {
                fresh = freshByKey.get(buildLiveKey(local));
            }
            if (fresh == null) {
                continue;
            }

            local.setStatus(fresh.getStatus());
            local.setStatusOriginal(fresh.getStatusOriginal());
            if (fresh.getPlacar() != null) {
                local.setPlacar(new Placar(fresh.getPlacar().getGolsCasa(), fresh.getPlacar().getGolsVisitante()));
            }
        }
    }

    /**
     * Fallback match key built from championship, date filter, home and away team. Team names are
     * trimmed and lower-cased, while championship and date are only trimmed. Example: camp "br",
     * date "d1", teams " Time A " and "TIME B" give "br|d1|time a|time b". A game without a home
     * or away team gives "", which is never stored, so such games can match only by id.
     */
    private String buildLiveKey(Jogo jogo) {
        if (jogo == null || jogo.getTimeCasa() == null || jogo.getTimeVisitante() == null) {
            return "";
        }
        String casa = jogo.getTimeCasa().getNome() != null ? jogo.getTimeCasa().getNome().trim().toLowerCase() : "";
        String fora = jogo.getTimeVisitante().getNome() != null ? jogo.getTimeVisitante().getNome().trim().toLowerCase() : "";
        String camp = jogo.getCampeonatoId() != null ? jogo.getCampeonatoId().trim() : "";
        String data = jogo.getDataFiltro() != null ? jogo.getDataFiltro().trim() : "";
        return camp + "|" + data + "|" + casa + "|" + fora;
    }

    /**
     * Uses the adapter's dedicated notification instead of updateJogos, so the list and focus stay
     * as they are while status and score change.
     */
    private void refreshVisibleGamesStatusAndScoreOnly() {
        if (professionalGamesAdapter == null) {
            return;
        }
        professionalGamesAdapter.notifyLiveStatusScoreChanged();
    }

    /**
     * Can be called repeatedly. It removes any pending tick and clears the flag, so a request
     * still in flight finds liveScoreRunnable null in whenComplete and does not schedule again.
     */
    private void stopLiveScorePolling() {
        if (liveScoreRunnable != null) {
            liveScoreHandler.removeCallbacks(liveScoreRunnable);
            liveScoreRunnable = null;
            Log.d(TAG, "\u23f9\ufe0f Polling de placar ao vivo parado");
        }
    }
    
    /**
     * Atualiza seleção do campeonato no sidebar profissional
     */
    private void updateCampeonatoSelection() {
        if (championshipSidebarAdapter != null) {
            championshipSidebarAdapter.setSelectedCampeonatoId(selectedCampeonatoId);
        }
    }

    /**
     * Atualiza visibilidade dos elementos baseado no estado atual
     */
    private void updateVisibility() {
        if (getView() == null) return;

        // Verificar se há dados para exibir usando os adapters profissionais
        boolean hasData = professionalGamesAdapter != null && professionalGamesAdapter.getItemCount() > 0;

        // Mostrar/ocultar listview
        if (listView != null) {
            listView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }

        // Mostrar/ocultar lista vazia
        if (listaVazia != null) {
            listaVazia.setVisibility(hasData ? View.GONE : View.VISIBLE);
            
            if (!hasData && emptyStateIcon != null) {
                emptyStateIcon.setVisibility(View.VISIBLE);
            }
        }

        // Ocultar loading
        showLoading(false);
    }
    
    /**
     * Mostra/oculta loading
     */
    private void showLoading(boolean show) {
        if (splash != null) {
            splash.setVisibility(show ? View.VISIBLE : View.GONE);
            
            if (show && loading != null) {
                loading.setVisibility(View.VISIBLE);
            } else if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        }
    }
    
    // FutebolDataCallback implementation
    @Override
    public void onSuccess(FutebolManager.FutebolData data) {
        Log.d(TAG, "Dados carregados com sucesso: " + 
              data.getCampeonatos().size() + " campeonatos, " +
              data.getJogos().size() + " jogos");
        
        isLoading = false;
        dataLoaded = true;
        
        // Atualizar dados
        campeonatos.clear();
        campeonatos.addAll(data.getCampeonatos());
        jogos.clear();
        jogos.addAll(data.getJogos());
        
        // Atualizar menu de esportes ANTES de qualquer filtro
        updateMenuEsportes();
        
        // Atualizar adapters profissionais
        if (championshipSidebarAdapter != null) {
            // These full lists are replaced moments later by filterJogos. The visibility and
            // scroll-limit calls below repeat what filterJogos already did.
            championshipSidebarAdapter.updateCampeonatos(campeonatos);
        }
        
        // Primeiro atualizar jogos completos no adapter
        if (professionalGamesAdapter != null) {
            professionalGamesAdapter.updateJogos(jogos);
        }
        
        // Aplicar filtro (que também filtra campeonatos baseado no esporte)
        filterJogos();
        
        updateVisibility();
        
        // Ajustar limites de scroll
        if (getView() != null) {
            getView().post(() -> adjustScrollLimits());
        }
        
        // Otimizar performance
        if (performanceOptimizer != null) {
            performanceOptimizer.optimizeListLoading();
        }
        
        // Precarregar imagens críticas
        preloadCriticalImages();
    }
    
    @Override
    public void onError(String error) {
        Log.e(TAG, "Erro ao carregar dados: " + error);
        isLoading = false;
        
        showLoading(false);
        
        // Mostrar estado vazio
        if (listaVazia != null) {
            listaVazia.setVisibility(View.VISIBLE);
            TextView emptyText = listaVazia.findViewById(R.id.emptyStateIcon);
        }
    }
    

    

    
    /**
     * Click no jogo profissional
     */
    private void onProfessionalGameClick(Jogo jogo, ProfessionalGameCard gameCard) {
        if (jogo == null) {
            Log.w(TAG, "Clique em jogo ignorado: jogo nulo");
            return;
        }

        Log.d(TAG, "Jogo profissional clicado: " +
              (jogo.getTimeCasa() != null ? jogo.getTimeCasa().getNome() : "?") +
              " vs " +
              (jogo.getTimeVisitante() != null ? jogo.getTimeVisitante().getNome() : "?"));
        showProfessionalChannelPopup(jogo);
    }
    
    /**
     * Update jogos display based on current selection
     */
    private void updateProfessionalGamesDisplay() {
        if (professionalGamesAdapter != null) {
            List<Jogo> jogosToShow = new ArrayList<>();
            
            if (selectedCampeonatoId == null) {
                // Show all games
                if (jogos != null) {
                    jogosToShow.addAll(jogos);
                }
            } else {
                // Filter by selected championship
                if (jogos != null) {
                    for (Jogo jogo : jogos) {
                        if (selectedCampeonatoId.equals(jogo.getCampeonatoId())) {
                            jogosToShow.add(jogo);
                        }
                    }
                }
            }
            
            professionalGamesAdapter.updateJogos(jogosToShow);
            ensureGamesFocus();
        }
        
        // Update sidebar selection
        if (championshipSidebarAdapter != null) {
            championshipSidebarAdapter.setSelectedCampeonatoId(selectedCampeonatoId);
        }
    }

    /**
     * D-pad only. The posted block runs after the adapter change has been laid out: it focuses the
     * grid if needed, selects position 0, then moves focus onto the first card.
     */
    private void ensureGamesFocus() {
        if (listView == null) {
            return;
        }

        if (!isDpadNavigationEnabled()) {
            return;
        }

        listView.post(() -> {
            if (!listView.hasFocus()) {
                listView.requestFocus();
            }

            if (professionalGamesAdapter != null && professionalGamesAdapter.getItemCount() > 0) {
                try {
                    listView.setSelectedPosition(0);
                } catch (Exception e) {
                    Log.w(TAG, "N\u00e3o foi poss\u00edvel reposicionar sele\u00e7\u00e3o: " + e.getMessage());
                }
                focusFirstGameChild();
            }
        });
    }

    /**
     * The item count is checked again inside the posted block, because the adapter can be emptied
     * before it runs.
     */
    private void focusFirstGameChild() {
        if (listView == null) {
            return;
        }

        if (!isDpadNavigationEnabled()) {
            return;
        }

        listView.post(() -> {
            if (professionalGamesAdapter == null || professionalGamesAdapter.getItemCount() == 0) {
                return;
            }
            FutebolFocusHelper.focusVerticalGridChild(getContext(), listView, R.id.listview, 0);
        });
    }

    /**
     * Without a context this returns false, so a detached fragment is treated as being in touch
     * mode.
     */
    private boolean isDpadNavigationEnabled() {
        return getContext() != null && TouchFocusUtils.isControlMode(getContext());
    }

    /**
     * Inverso de {@link #isDpadNavigationEnabled()}.
     */
    @Deprecated
    private boolean isTouchDevice() {

        return !isDpadNavigationEnabled();
    }
    
    /**
     * Callbacks profissionais
     */
    private void onProfessionalGameFocused(Jogo jogo, ProfessionalGameCard gameCard) {
        // Nenhuma ação ao focar um jogo
    }
    
    /**
     * Keeps the current sport and sets the championship. It calls filterJogos, which applies both
     * filters and may start polling, and only then updates the sidebar highlight.
     */
    private void onProfessionalChampionshipClick(Campeonato campeonato) {
        Log.d(TAG, "Campeonato profissional selecionado: " + campeonato.getNome());
        selectedCampeonatoId = campeonato.getId();
        filterJogos();
        updateCampeonatoSelection();
    }
    
    /**
     * Mostra popup de canais profissional
     */
    private void showProfessionalChannelPopup(Jogo jogo) {
        Log.d(TAG, "Abrindo popup profissional de canais para jogo: " + jogo.getId());
        Log.d(TAG, "Jogo - Campeonato ID: " + jogo.getCampeonatoId() + 
              ", Canais dispon\u00edveis: " + (jogo.getCanaisDisponiveis() != null ? jogo.getCanaisDisponiveis().size() : 0));
        
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.e(TAG, "Activity indispon\u00edvel, n\u00e3o \u00e9 poss\u00edvel abrir popup");
            return;
        }
        
        // Usar CanaisPopup
        CanaisPopup canaisPopup = new CanaisPopup(getActivity(), jogo);
        canaisPopup.setOnCanalSelectedListener(new CanaisPopup.OnCanalSelectedListener() {
            @Override
            public void onCanalSelected(Canal canal, Jogo jogo) {
                Log.d(TAG, "Canal selecionado: " + canal.getNome() + " para jogo: " + jogo.getId());
                navigateToCanais(canal);
            }
            
            @Override
            public void onPopupClosed() {
                Log.d(TAG, "Popup de canais fechado");
            }
        });
        
        boolean shown = canaisPopup.showPopup();
        if (shown) {
            Log.d(TAG, "\u2705 Menu de canais aberto para jogo: " + jogo.getId());
        } else {
            Log.e(TAG, "\u274c Falha ao abrir menu de canais para jogo: " + jogo.getId());
            Toast.makeText(
                    getActivity(),
                    "N\u00e3o foi poss\u00edvel abrir os canais deste jogo.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
    
    /**
     * Mostra popup de canais (legado)
     */
    private void showCanaisPopup(Jogo jogo) {
        Log.d(TAG, "Abrindo popup de canais para jogo: " + jogo.getId());
        
        if (getContext() == null) {
            return;
        }
        
        // Usar CanaisPopup
        CanaisPopup canaisPopup = new CanaisPopup(getContext(), jogo);
        canaisPopup.setOnCanalSelectedListener(new CanaisPopup.OnCanalSelectedListener() {
            @Override
            public void onCanalSelected(Canal canal, Jogo jogo) {
                Log.d(TAG, "Canal selecionado: " + canal.getNome() + " para jogo: " + jogo.getId());
                // Navegar para a página de canais com busca/filtro
                navigateToCanais(canal);
            }
            
            @Override
            public void onPopupClosed() {
                Log.d(TAG, "Popup de canais fechado");
            }
        });
        
        boolean shown = canaisPopup.showPopup();
        if (shown) {
            Log.d(TAG, "\u2705 Menu de canais (legacy) aberto para jogo: " + jogo.getId());
        } else {
            Log.e(TAG, "\u274c Falha ao abrir menu de canais (legacy) para jogo: " + jogo.getId());
        }
    }
    
    /**
     * Navega para a página de canais com filtro por nome do canal
     */
    private void navigateToCanais(Canal canal) {
        if (canal == null || canal.getNome() == null || canal.getNome().trim().isEmpty()) {
            Log.e(TAG, "\u274c Canal inv\u00e1lido para navega\u00e7\u00e3o");
            return;
        }
        
        String channelName = canal.getNome().trim();
        if (ChannelNameMatcher.isStreamingPlatformName(channelName)) {
            Log.i(TAG, "Transmiss\u00e3o web '" + channelName
                    + "' \u2014 n\u00e3o existe como canal linear na playlist");
            if (getContext() != null) {
                Toast.makeText(
                        getContext(),
                        "Transmiss\u00e3o prevista no " + channelName + " (plataforma online, fora da TV ao vivo).",
                        Toast.LENGTH_LONG
                ).show();
            }
            return;
        }
        Log.d(TAG, "\ud83d\ude80 Navegando para CanaisFragment com canal: '" + channelName + "'"
                + (canal.getId() != null ? " id=" + canal.getId() : ""));

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", channelName);
            bundle.putString("source", "futebol");
            // Apenas ids numéricos da playlist são enviados como channel_id
            String resolvedId = isResolvedPlaylistChannel(canal) ? canal.getId() : null;
            if (resolvedId != null) {
                bundle.putString("channel_id", resolvedId);
            }

            CanaisFragment.queueExternalChannelFocus(resolvedId, channelName);

            getParentFragmentManager().setFragmentResult("FILTER_CHANNEL", bundle);
            
            mainActivity.navigateToFragment(1);
            Log.d(TAG, "\u2705 Navega\u00e7\u00e3o para CanaisFragment iniciada com filtro: '" + channelName + "'");
        } else {
            Log.e(TAG, "\u274c Erro: Activity n\u00e3o \u00e9 MainActivity");
        }
    }

    /**
     * Java's \d matches only ASCII digits unless Unicode classes are enabled, and \d+ needs at
     * least one digit, so an id that is blank after trimming is not treated as resolved.
     */
    private boolean isResolvedPlaylistChannel(Canal canal) {
        return canal != null
                && canal.getId() != null
                && canal.getId().trim().matches("\\d+");
    }
    
    /**
     * Pré-carrega imagens críticas em background
     */
    private void preloadCriticalImages() {
        // onDestroyView shuts the executor down, so a load finishing on a recreated view gets a
        // fresh worker here.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        
        backgroundExecutor.execute(() -> {
            try {
                // Coletar URLs das imagens críticas
                List<String> criticalUrls = new ArrayList<>();
                
                // Adicionar logos de campeonatos em destaque (primeiros 5)
                int maxLeagues = Math.min(5, campeonatos.size());
                for (int i = 0; i < maxLeagues; i++) {
                    Campeonato campeonato = campeonatos.get(i);
                    if (campeonato.getLogoUrl() != null) {
                        criticalUrls.add(campeonato.getLogoUrl());
                    }
                }
                
                // Adicionar logos de escudos em destaque (primeiros 5)
                int maxJogos = Math.min(5, jogos.size());
                for (int i = 0; i < maxJogos; i++) {
                    Jogo jogo = jogos.get(i);
                    if (jogo.getTimeCasa() != null && jogo.getTimeCasa().getLogoUrl() != null) {
                        criticalUrls.add(jogo.getTimeCasa().getLogoUrl());
                    }
                    if (jogo.getTimeVisitante() != null && jogo.getTimeVisitante().getLogoUrl() != null) {
                        criticalUrls.add(jogo.getTimeVisitante().getLogoUrl());
                    }
                }
                
                // Precarregar imagens críticas
                if (!criticalUrls.isEmpty() && imageLoader != null) {
                    imageLoader.preloadCriticalImages(criticalUrls);
                    Log.d(TAG, "Precarregando " + criticalUrls.size() + " imagens cr\u00edticas em background");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Erro ao precarregar imagens cr\u00edticas", e);
            }
        });
    }
    

    
    /**
     * Método público para forçar refresh dos dados
     */
    public void refreshData() {
        Log.d(TAG, "For\u00e7ando refresh dos dados");
        dataLoaded = false;
        if (futebolManager != null) {
            futebolManager.forceRefresh();
        }
        loadData();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Recarregar dados se necessário
        if (!dataLoaded && futebolManager != null && !isLoading && campeonatos.isEmpty()) {
            loadData();
        }

        ensureLiveScorePollingState();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        stopLiveScorePolling();
        // Otimizar recursos quando pausado
        if (imageLoader != null) {
            imageLoader.optimizeImageCache();
        }
        
        // Limpar estados de loading profissionais
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (emptyStateIcon != null) {
            emptyStateIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Solicita novo layout das grids para ajustar os limites de scroll (apenas no modo D-Pad)
     */
    private void adjustScrollLimits() {
        if (getView() == null) return;
        
        if (!isDpadNavigationEnabled()) {
            return;
        }
        
        // Ajustar limites do menu de esportes
        if (menuEsportes != null) {
            menuEsportes.post(() -> {
                menuEsportes.requestLayout();
            });
        }
        
        // Ajustar limites do menu de campeonatos
        if (recicleCategoryJogo != null) {
            recicleCategoryJogo.post(() -> {
                recicleCategoryJogo.requestLayout();
            });
        }
        
        // Ajustar limites da lista de jogos
        if (listView != null) {
            listView.post(() -> {
                listView.requestLayout();
            });
        }
        
        Log.d(TAG, "\u2705 Limites de scroll ajustados (FOCUS_SCROLL_ITEM ativo)");
    }
    
    /**
     * Atualiza menu de esportes
     */
    private void updateMenuEsportes() {
        if (futebolManager != null && sportsTypeAdapter != null) {
            List<String> esportes = futebolManager.getEsportesDisponiveis(jogos);
            
            // Reordenar: colocar "futebol" primeiro se existir
            List<String> esportesOrdenados = new ArrayList<>();
            String futebolEsporte = null;
            
            for (String esporte : esportes) {
                if (esporte != null &&
                    (esporte.equalsIgnoreCase("futebol") || 
                     esporte.equalsIgnoreCase("football") ||
                     esporte.equalsIgnoreCase("soccer"))) {
                    futebolEsporte = esporte;
                } else {
                    esportesOrdenados.add(esporte);
                }
            }
            
            // Adicionar futebol no início se encontrado
            if (futebolEsporte != null) {
                esportesOrdenados.add(0, futebolEsporte);
            }
            
            sportsTypeAdapter.setEsportes(esportesOrdenados);
            
            // Selecionar esporte padrão se nenhum estiver selecionado ou se for "todos"
            if ((selectedEsporte == null || selectedEsporte.equals("todos")) && !esportesOrdenados.isEmpty()) {
                selectedEsporte = esportesOrdenados.get(0);
                Log.d(TAG, "\ud83c\udfc0 Selecionando esporte: " + selectedEsporte);
            }
            sportsTypeAdapter.setEsporteSelecionado(selectedEsporte);
            
            Log.d(TAG, "Menu de esportes atualizado: " + esportes.size() + " esportes (sem 'todos')");
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        stopLiveScorePolling();
        
        // Limpar cache de imagens
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        
        // Limpar referencias de views (evitar memory leaks de views antigas)
        menuEsportes = null;
        recicleCategoryJogo = null;
        listView = null;
        listaVazia = null;
        splash = null;
        loading = null;
        emptyStateIcon = null;

        // Limpar listeners e referências dos adaptadores
        if (professionalGamesAdapter != null) {
            professionalGamesAdapter.setOnGameClickListener(null);
            professionalGamesAdapter = null;

        }
        if (championshipSidebarAdapter != null) {
            championshipSidebarAdapter.setOnChampionshipClickListener(null);
            championshipSidebarAdapter = null;
        }
        
        // Parar o executor para evitar tarefas rodando em background
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            try {
                backgroundExecutor.shutdown();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao fazer shutdown do backgroundExecutor", e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLiveScorePolling();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopLiveScorePolling();
        } else {
            ensureLiveScorePollingState();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        
        // Limpar referências
        if (performanceOptimizer != null) {
            performanceOptimizer.setOptimizationCallback(null);
        }
        
        // Limpar referências locais
        futebolManager = null;
        performanceOptimizer = null;
        imageLoader = null;
        
        // Limpar otimizador profissional
        if (professionalOptimizer != null) {
            professionalOptimizer.cleanup();
            professionalOptimizer = null;
        }
        
        // Limpar listas (evitar memory leaks)
        campeonatos = null;
        jogos = null;
    }

    /**
     * Empty: the click, tap and key listeners are set up in setupAdapters and setupGridViews.
     */
    private void setupClickListeners() {}
}
