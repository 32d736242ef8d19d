package com.dalnero.fusion.fragments;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.DebugLogger;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment de Séries - exibe categorias e séries do Xtream Codes
 */
public class SeriesFragment extends Fragment implements FocusableFragment {

    // Views
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewSeries;
    private TextView totalSeries;
    private TextView tvCategoriaSelecionada;
    private View loadingView;
    private TextView tvNoContent;
    private View emptyView; // Declaração do emptyView - usando View para suportar outros layouts

    // Adapters
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;

    // Layout Manager do grid de séries
    private GridLayoutManager layoutManagerSeries;
    private int pendingRestoreScrollPosition = -1;

    // Dados - thread-safe para lazy loading
    private final Map<String, List<ContentItem>> seriesPorCategoria = 
        new ConcurrentHashMap<>();
    private volatile String categoriaSelecionada = null;
    private String queryBusca = "";
    private int currentPage = 0;
    private volatile boolean isLoadingMore = false;
    private List<ContentItem> displayedSeries = new ArrayList<>(); // Lista com todas as séries exibidas atualmente
    
    // Flag para rastrear se os dados já foram carregados
    private boolean dataLoaded = false;
    
    // Flag para rastrear se está navegando para detalhes
    private boolean navegandoParaDetalhes = false;
    
    // Debouncer para pesquisa
    private SearchDebouncer searchDebouncer;
    private EditText etSearchSeries;
    
    // Glide RequestOptions reutilizável para otimização
    private RequestOptions glideOptions;

    
    // Otimizações de performance
    private GCOptimizer gcOptimizer;
    private ReflectionCache reflectionCache;
    private ExecutorService backgroundExecutor;
    private ExecutorService categorizationExecutor;
    private Runnable resumeGlideRunnable;
    
    // Throttling para checkAndLoadMore
    private long lastCheckTime = 0;

    private volatile boolean categoryTransitionInProgress = false;
    private boolean focusFirstGridOnNextContentReady = false;

    /**
     * Builds the view, restores saved or restart state, configures both lists and their listeners,
     * then defers data loading to a posted runnable so it runs after the view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        DebugLogger.i("SeriesFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_series, container, false);
        
        // Restaurar estado salvo (ex.: tela rotacionada)
        if (savedInstanceState != null) {
            // Instance state wins over the restart snapshot in SharedPreferences; the restart
            // branch only runs when there is no saved bundle.
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
            currentPage = savedInstanceState.getInt("current_page", 0);
        } else {
            // Restaurar estado do restart (SharedPreferences); só se escopo da conta atual bater (evita restore de outra conta)
            try {
                if (getContext() != null) {
                    SharedPreferences prefs = getContext().getApplicationContext().
                        getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE);
                    if (prefs.getBoolean("pending_restore_series", false)) {
                        String savedScope = prefs.getString("restore_series_scope", null);
                        String currentScope = null;
                        try {
                            XtreamDataManager m = XtreamDataManager.getInstance(getContext().getApplicationContext());
                            if (m != null) currentScope = m.getCurrentCacheScope();
                        } catch (Exception ignored) {}
                        // A missing or empty saved scope is treated as a match, so an older
                        // snapshot without a scope still restores; a non-empty saved scope needs a
                        // non-empty, equal current scope.
                        boolean scopeMatch = savedScope == null || savedScope.isEmpty() || (currentScope != null && !currentScope.isEmpty() && savedScope.equals(currentScope));
                        // While an account switch is in progress the snapshot is skipped even when
                        // the scopes match, so one account's category and scroll are not applied
                        // to another.
                        if (!AccountSwitchTracker.isInProgress() && scopeMatch) {
                            categoriaSelecionada = prefs.getString("restore_series_categoria", categoriaSelecionada);
                            currentPage = prefs.getInt("restore_series_page", currentPage);
                            // Stays -1 unless the snapshot had a scroll position; -1 means no
                            // pending scroll restore.
                            pendingRestoreScrollPosition = prefs.getInt("restore_series_scroll", -1);
                            Log.d("SeriesFragment", "✅ Estado restaurado do restart: categoria=" + categoriaSelecionada
                                + ", page=" + currentPage + ", scroll=" + pendingRestoreScrollPosition + ", scope=" + currentScope);
                        } else {
                            Log.w("SeriesFragment", "⚠️ Restore ignorado por troca de escopo/conta. savedScope=" + savedScope + ", currentScope=" + currentScope);
                        }
                        // The restore flag and keys are cleared whether or not the snapshot was
                        // applied, so a snapshot is consumed at most once.
                        prefs.edit().putBoolean("pending_restore_series", false)
                            .remove("restore_series_categoria")
                            .remove("restore_series_page")
                            .remove("restore_series_scroll")
                            .remove("restore_series_scope")
                            .apply();
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Inicializar otimizadores de performance
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        // Executors are only recreated when absent or shut down, so a view recreated on the same
        // instance reuses the running threads.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        // OTIMIZAÇÃO: Adicionar executor para categorização em background
        if (categorizationExecutor == null || categorizationExecutor.isShutdown()) {
            categorizationExecutor = Executors.newSingleThreadExecutor();
        }

        // Inicializar RequestOptions reutilizável para Glide
        // Calcular tamanho ideal baseado em dimens.xml
        int targetWidth = getResources().getDimensionPixelSize(R.dimen.card_home_width);
        // Decoded images are sized to the card dimensions so Glide does not hold full-size bitmaps
        // for grid thumbnails.
        int targetHeight = getResources().getDimensionPixelSize(R.dimen.card_home_height);
        glideOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(targetWidth, targetHeight)
                .dontAnimate();
        
        // Configurar Glide com RequestOptions padrão
        Glide.with(this).setDefaultRequestOptions(glideOptions);
        
        // Resumir requests pausados (se Fragment estava pausado)
        if (getContext() != null) {
            try {
                // Requests may have been left paused by the scroll listener when the previous view
                // was torn down, so they are resumed before new cards bind.
                Glide.with(this).resumeRequests();
            } catch (Exception e) {
                // Ignorar se não houver requests pausados
            }
        }

        // Inicializar views - RecyclerViews
        recyclerViewCategorias = view.findViewById(R.id.rv_cat);
        recyclerViewSeries = view.findViewById(R.id.rv);
        totalSeries = view.findViewById(R.id.totalseries);
        tvCategoriaSelecionada = view.findViewById(R.id.tv_categoria_selecionada);
        loadingView = view.findViewById(R.id.pb);
        // Empty state: TextView deve estar dentro do layout (centralizado). Se não existir, criar como fallback.
        emptyView = view.findViewById(R.id.fl_empty);
        // Assumes the layout always has fl_empty; a missing container throws here before the
        // fallback check.
        tvNoContent = emptyView.findViewById(R.id.tv_no_content);
        // The fallback TextView is only created when the empty container is a FrameLayout; for
        // other layouts tvNoContent stays null and callers must handle that.
        if (tvNoContent == null && emptyView instanceof FrameLayout) {
            tvNoContent = new TextView(requireContext());
            tvNoContent.setId(R.id.tv_no_content);
            tvNoContent.setTextSize(16);
            tvNoContent.setTextColor(0xFFFFFFFF);
            tvNoContent.setVisibility(View.GONE);
            ((FrameLayout) emptyView).addView(tvNoContent);
        }
        
        // Configurar RecyclerView de categorias com adapter horizontal
        adapterCategorias = new TopCategoryAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setCatalogNavScreen("SERIES");
        adapterCategorias.setTabIconResId(R.drawable.icseries);
        adapterCategorias.setMenuLeftFocusId(R.id.ly_series);
        if (recyclerViewCategorias != null) {
            // Configurar RecyclerView horizontal para as categorias
            LinearLayoutManager layoutManagerCat = new LinearLayoutManager(requireContext(), 
                LinearLayoutManager.HORIZONTAL, false);
            recyclerViewCategorias.setLayoutManager(layoutManagerCat);
            recyclerViewCategorias.setAdapter(adapterCategorias);
            recyclerViewCategorias.setVisibility(View.VISIBLE);
            // OTIMIZAÇÃO: ItemViewCache para scroll suave (12 itens para categorias)
            recyclerViewCategorias.setItemViewCacheSize(12);
            // Remover animações
            recyclerViewCategorias.setItemAnimator(null);
            // Não receber foco diretamente, apenas através do scroll/click
            recyclerViewCategorias.setFocusable(false);
            // The row itself never takes focus; focus goes to its category items, which keeps
            // D-pad moves landing on a chip rather than on the container.
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        
        // Configurar RecyclerView de séries com grid layout (nunca lista/scroll horizontal)
        adapterSeries = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        adapterSeries.setCatalogNavScreen("SERIES");
        adapterSeries.setDisableAutoNextFocusLeft(true);
        // Usar dimensões centralizadas; fallback: span 3 (phone) / 5 (large)
        int spanCount = getResources().getInteger(R.integer.grid_span_count_filmes_series);
        // A non-positive resource value falls back to 5 columns on large screens and 3 otherwise.
        if (spanCount <= 0) {
            spanCount = reflectionCache.isLargeScreen(requireContext()) ? 5 : 3;
        }
        // OTIMIZAÇÃO: Pré-carregamento de itens para scroll mais fluido
        layoutManagerSeries = new GridLayoutManager(requireContext(), spanCount);
        layoutManagerSeries.setItemPrefetchEnabled(true);
        layoutManagerSeries.setInitialPrefetchItemCount(2);
        layoutManagerSeries.setRecycleChildrenOnDetach(true);
        recyclerViewSeries.setLayoutManager(layoutManagerSeries);
        recyclerViewSeries.setAdapter(adapterSeries);
        recyclerViewSeries.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        configureSeriesGridRecyclerNativeFocusBridge();
        // OTIMIZAÇÃO: ItemViewCache para scroll suave (12 itens para grid de conteúdo)
        recyclerViewSeries.setItemViewCacheSize(12);
        recyclerViewSeries.setItemAnimator(null);
        recyclerViewSeries.setClipChildren(false);
        recyclerViewSeries.setClipToPadding(false);
        // Desabilitar highlight padrão do Android
        recyclerViewSeries.setDefaultFocusHighlightEnabled(false);
        // OTIMIZAÇÃO: Ativar cache de views do pool compartilhado
        RecyclerView.RecycledViewPool poolSeries = 
            TvOnlinePlusApplication.getContentRecycledViewPool();
        // The pool is shared application-wide, so this cap of 20 for view type 0 applies to every
        // list using it, not just this grid.
        poolSeries.setMaxRecycledViews(0, 20);
        recyclerViewSeries.setRecycledViewPool(poolSeries);

        installSeriesGridFocusRecovery();

        // Log para debug
        DebugLogger.d("SeriesFragment", "RecyclerView + grid adapter configurados");

        // Configurar listener DPAD via onKeyListener para o contêiner do grid (para interceptar apenas grid)
        recyclerViewSeries.setOnKeyListener((v, keyCode, event) -> handleSeriesGridDpadKey(keyCode, event));
        
        // OTIMIZAÇÃO: Listener de scroll para pausar/resumir carregamento de imagens
        recyclerViewSeries.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On idle, image loading resumes after 400 ms; a new drag or fling before then
                // cancels the pending resume, so quick successive flings keep requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Cancelar runnable anterior se existir
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                    }
                    
                    // Retomar após delay para melhor fluidez
                    resumeGlideRunnable = () -> {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                Glide.with(SeriesFragment.this).resumeRequests();
                            } catch (Exception e) {
                                Log.e("SeriesFragment", "Erro ao retomar Glide", e);
                            }
                        }
                    };
                    // checkAndLoadMore runs on every idle without the one-second throttle, so the
                    // end-of-list check always happens once scrolling stops.
                    recyclerView.postDelayed(resumeGlideRunnable, 400);
                    checkAndLoadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                           newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Cancelar retomada anterior se estiver fazendo scroll
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                        resumeGlideRunnable = null;
                    }
                    // Pausar carregamento durante o scroll
                    try {
                        Glide.with(SeriesFragment.this).pauseRequests();
                    } catch (Exception e) {
                        Log.e("SeriesFragment", "Erro ao pausar Glide", e);
                    }
                }
            }
            
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                long currentTime = System.currentTimeMillis();
                // OTIMIZAÇÃO CRÍTICA: Throttling de checkAndLoadMore para evitar verificações excessivas
                if (currentTime - lastCheckTime > 1000) {
                    lastCheckTime = currentTime;
                    checkAndLoadMore();
                }
            }
        });

        // Listener de clique em categoria
        adapterCategorias.setOnItemClickListener(categoria -> {
            if (categoria == null || categoria.getTitle() == null) return;
            String title = categoria.getTitle();
            Log.d("CatSwitch-Series", "CLICK categoria='" + title + "' (atual='" + categoriaSelecionada + "', query='" + queryBusca + "')");
            if (etSearchSeries != null) {
                if (queryBusca != null && !queryBusca.trim().isEmpty()) {
                    etSearchSeries.setText("");
                    queryBusca = "";
                }
            }
            invalidateSeriesFocusRestore("category_click", true);
            // Set before the switch is scheduled so the grid takes focus on its first item once
            // the new category's content is ready.
            focusFirstGridOnNextContentReady = true;
            // Adult categories only switch after the parental password check succeeds; otherwise
            // the selection and grid are left as they were.
            if (isAdultCategory(title)) {
                verificarSenhaParental(() -> scheduleCategorySwitch(() -> {
                    // The two branches set the selected category and begin the transition in
                    // opposite orders; both still run before the series list is changed.
                    beginCategoryTransition();
                    if (adapterCategorias != null) adapterCategorias.setSelectedCategory(title);
                    Log.d("CatSwitch-Series", "PARENTAL OK → mostrarSeriesDaCategoria('" + title + "')");
                    mostrarSeriesDaCategoria(title);
                    keepFocusOnSelectedCategory(title);
                }));
            } else {
                scheduleCategorySwitch(() -> {
                    if (adapterCategorias != null) adapterCategorias.setSelectedCategory(title);
                    beginCategoryTransition();
                    Log.d("CatSwitch-Series", "mostrarSeriesDaCategoria('" + title + "')");
                    mostrarSeriesDaCategoria(title);
                    keepFocusOnSelectedCategory(title);
                });
            }
        });

        // Mostrar loading enquanto aguarda dados
        showLoading(true);

        // Listener de clique em série
        adapterSeries.setOnItemClickListener(item -> {
            int focusedChildAdapterPosition = -1;
            if (recyclerViewSeries != null && recyclerViewSeries.getFocusedChild() != null) {
                View focused = recyclerViewSeries.getFocusedChild();
                focusedChildAdapterPosition = recyclerViewSeries.getChildAdapterPosition(focused);
            }
            Log.d("SeriesFragment", "CLICK_DEBUG screen=series category=" + categoriaSelecionada
                + " isLoadingMore=" + isLoadingMore
                + " categoryTransitionInProgress=" + categoryTransitionInProgress
                + " dataLoaded=" + dataLoaded
                + " displayedSize=" + displayedSeries.size()
                + " focusedPos=" + focusedChildAdapterPosition);

            // A disabled grid means interaction is blocked, so clicks are dropped before any
            // lifecycle checks or navigation.
            if (recyclerViewSeries == null || !recyclerViewSeries.isEnabled()) {
                Log.d("SeriesFragment", "CLICK_DROP reason=fragment_interaction_disabled screen=series");
                return;
            }

            final boolean added = isAdded();
            final boolean activityNull = getActivity() == null;
            View fragmentView = getView();
            final boolean viewNull = fragmentView == null;
            final boolean viewAttached = fragmentView != null && fragmentView.isAttachedToWindow();
            final boolean resumed = isResumed();
            Lifecycle.State lifecycleState = viewNull ? Lifecycle.State.DESTROYED : getViewLifecycleOwner().getLifecycle().getCurrentState();
            final boolean viewLifecycleStarted = !viewNull && lifecycleState.isAtLeast(Lifecycle.State.STARTED);
            // Clicks are dropped unless the fragment is added, resumed and has an attached view
            // whose lifecycle is at least STARTED, which prevents starting an activity from a
            // detached or stopping fragment.
            if (!added || activityNull || viewNull || !viewAttached || !resumed || !viewLifecycleStarted) {
                Log.d("SeriesFragment", "CLICK_DROP reason=lifecycle_guard screen=series added=" + added
                    + " activityNull=" + activityNull
                    + " viewNull=" + viewNull
                    + " viewAttached=" + viewAttached
                    + " resumed=" + resumed
                    + " viewLifecycleStarted=" + viewLifecycleStarted
                    + " lifecycleState=" + getLifecycle().getCurrentState()
                    + " viewLifecycleState=" + lifecycleState);
                return;
            }

            if (item == null) {
                Log.d("SeriesFragment", "CLICK_DROP reason=null_item screen=series");
                return;
            }
            long traceId = nextClickTraceId();
            // A null type becomes an empty string, so it falls through to the unexpected-type
            // branch instead of throwing.
            String itemType = item.getType() != null ? item.getType() : "";
            if ("series".equals(itemType)) {
                Log.d("SeriesFragment", "CLICK_TRACE screen=series traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId()
                    + " target=SeriesDetailsActivity");
                Log.d("SeriesFragment", "CLICK_ACCEPT route=SeriesDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
                // Marked before starting the activity so lifecycle callbacks triggered by leaving
                // can tell this was navigation to details; any pending focus restore is cancelled
                // and the clicked item is remembered for focus when returning.
                navegandoParaDetalhes = true;
                cancelPendingSeriesFocusRestore("open_details");
                updateLastFocusedItem(item);
               
                DebugLogger.d("SeriesFragment", "Série clicada: " + item.getTitle());
                Log.d("SeriesFragment", "🔍 DEBUG: ID da série: " + item.getId());
                Intent intent = new Intent(requireContext(), SeriesDetailsActivity.class);
                intent.putExtra("series_id", item.getId());
                intent.putExtra("series_title", item.getTitle());
                intent.putExtra("series_poster", item.getPosterUrl());
                intent.putExtra("series_backdrop", item.getBackdropUrl());
                intent.putExtra("series_description", item.getDescription());
                intent.putExtra("series_genre", item.getGenre());
                intent.putExtra("series_rating", item.getRating());
                intent.putExtra("series_release", item.getReleaseDate());
                intent.putExtra("series_tmdb_id", item.getTmdbId());
                intent.putExtra("series_directed", item.getDirectedBy());
                intent.putExtra("series_cast", item.getCast());
                startActivity(intent);
            } else if ("movie".equals(itemType)) {
                Log.d("SeriesFragment", "CLICK_ACCEPT route=MovieDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
                Intent intent = new Intent(requireContext(), MovieDetailsActivity.class);
                intent.putExtra("movie_id", item.getId());
                intent.putExtra("movie_title", item.getTitle());
                intent.putExtra("movie_poster", item.getPosterUrl());
                intent.putExtra("movie_backdrop", item.getBackdropUrl());
                startActivity(intent);
            } else {
                Log.d("SeriesFragment", "CLICK_DROP reason=unexpected_type traceId=" + traceId
                    + " itemType=" + itemType + " itemId=" + item.getId());
            }
        });
        
        // Listener de clique longo em série (para adicionar/remover favoritos)
        adapterSeries.setOnItemLongClickListener(item -> {
            handleFavoriteToggle(item);
        });
        
        // Adicionar listener de foco para atualizar referência do último item focado
        adapterSeries.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                updateLastFocusedItem(item);
            }
        });
        
        // Configurar campo de busca
        etSearchSeries = view.findViewById(R.id.et_search_series);
        if (etSearchSeries != null) {
    // In control mode the search field does not take focus in touch mode.
    if (TouchFocusUtils.isControlMode(requireContext()))
                etSearchSeries.setFocusableInTouchMode(false);
            // Inicializar debouncer com 300ms (balance entre responsividade e performance)
            searchDebouncer = new SearchDebouncer(300);
            
            etSearchSeries.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s.toString().trim();
                    // Durante pesquisa, evitar restaurar foco para seção anterior.
                    invalidateSeriesFocusRestore("search_changed", true);
                    queryBusca = query;

                    // Se houver texto de busca, selecionar automaticamente categoria "Todos"
                    if (!query.isEmpty() && !"Todos".equals(categoriaSelecionada)) {
                        categoriaSelecionada = "Todos";
                        if (adapterCategorias != null) {
                            adapterCategorias.setSelectedCategory("Todos");
                        }
                    }
                    
                    // Usar debouncer para evitar buscas muito frequentes
                    searchDebouncer.debounce(() -> filtrarSeries(query));
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // Navegação DPAD da busca; DPAD_UP sobe para a sidebar
            etSearchSeries.setOnKeyListener((v, keyCode, event) -> handleCatalogToolbarDpadKey(v, keyCode, event));
            // D-pad up from the search field goes to the sidebar entry with id ly_series.
            etSearchSeries.setNextFocusUpId(R.id.ly_series);
        }

        // Botão Favoritos (sidebar da esquerda)
        View btnSidebarFav = view.findViewById(R.id.btn_sidebar_favoritos);
        if (btnSidebarFav != null) {
            btnSidebarFav.setNextFocusUpId(R.id.ly_series);
            btnSidebarFav.setOnKeyListener((v, keyCode, event) -> handleCatalogToolbarDpadKey(v, keyCode, event));
            btnSidebarFav.setOnClickListener(v -> mostrarFavoritos());
        }

        // Debug da navegação do catálogo
        installCatalogNavDebug(view);

        // Carregar dados com lazy loading - verificar cache primeiro
        view.post(() -> {
            // The posted runnable may run after the fragment is detached, so loading is skipped
            // when it is no longer added or has no context.
            if (isAdded() && getContext() != null) {
                // PRIORIDADE 1: Verificar cache estático (mais rápido, preserva estado durante navegação)
                if (FragmentDataCache.hasData()) {
                    FragmentDataCache.restore(this);
                    Log.d("SeriesFragment", "✅ Dados restaurados do cache estático - restaurando UI imediatamente.");
                    // After a static-cache restore the loading indicator stays on until
                    // post-restore hydration completes.
                    showLoading(true);
                    triggerPostRestoreSeriesHydration();
                }
                // PRIORIDADE 2: Verificar se já temos dados em memória
                else if (dataLoaded && !seriesPorCategoria.isEmpty()) {
                    Log.d("SeriesFragment", "✅ Dados já carregados em onCreateView - restaurando estado");
                    atualizarListaCategorias();
                    if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                        mostrarSeriesDaCategoria(categoriaSelecionada);
                    } else {
                        mostrarSeriesDaCategoria("Todos");
                    }
                    // The in-memory path ends the category transition here, since no asynchronous
                    // load will end it.
                    finishCategoryTransition();
                }
                // PRIORIDADE 3: Se não há cache estático nem dados em memória, verificar cache em disco ou API
                else {
                    Log.d("SeriesFragment", "⚠️ Sem dados em cache estático ou memória, verificando cache em disco ou carregando da API.");
                    loadSeriesFromCache();
                }
            }
        });
        
        // Registrar receiver de sincronização
        registerSyncReceiver();
        
        return view;
    }
}
