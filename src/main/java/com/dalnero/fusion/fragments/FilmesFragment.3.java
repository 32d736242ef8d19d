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

public class FilmesFragment extends Fragment implements FocusableFragment {
    private int currentPage = 0;
    private volatile boolean isLoadingMore = false; // volatile para thread-safety
    private int pendingRestoreScrollPosition = -1; // -1 = não restaurar

    private RecyclerView recyclerViewCategorias, recyclerViewFilmes;
    private GridLayoutManager layoutManagerFilmes;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private TextView tvCategoriaSelecionada;
    private TextView totalFilmes;
    private View loadingView, emptyView;
    private EditText etSearchFilmes;
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private String categoriaSelecionada = null;
    private String queryBusca = "";

    // ============================================
    //    Gerenciamento de threads
    // ============================================

    // Thread Pool para operações em background
    private ExecutorService backgroundExecutor;

    // GC Optimizer para otimizações de garbage collection
    private GCOptimizer gcOptimizer;
    private ReflectionCache reflectionCache;

    // Debouncer para search
    private SearchDebouncer searchDebouncer;

    // Glide RequestOptions para as imagens dos cards
    private RequestOptions glideOptions;

    // Runnable que retoma o Glide após o scroll parar
    private Runnable resumeGlideRunnable;

    // Filmes exibidos na grade
    private List<ContentItem> displayedMovies = new ArrayList<>();

    private boolean dataLoaded = false;
    private boolean navegandoParaDetalhes = false;
    private long lastCheckTime = 0L;

    private volatile boolean categoryTransitionInProgress = false;
    private boolean focusFirstGridOnNextContentReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filmes, container, false);

        // Restaurar estado se necessário (configuração mudou)
        if (savedInstanceState != null) {
            // Instance state takes priority over SharedPreferences: the prefs restore only runs
            // when savedInstanceState is null.
            categoriaSelecionada = savedInstanceState.getString("categoria_selecionada", null);
            queryBusca = savedInstanceState.getString("query_busca", "");
            currentPage = savedInstanceState.getInt("current_page", 0);
        } else {
            // Tentar restaurar do SharedPreferences após restart completo
            try {
                if (getContext() != null) {
                    SharedPreferences prefs =
                            getContext().getApplicationContext().getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE);
                    boolean pendingRestore = prefs.getBoolean("pending_restore_filmes", false);
                    if (pendingRestore) {
                        String savedScope = prefs.getString("restore_filmes_scope", null);
                        String currentScope = null;
                        try {
                            XtreamDataManager dm =
                                    XtreamDataManager.getInstance(getContext().getApplicationContext());
                            if (dm != null) currentScope = dm.getCurrentCacheScope();
                        } catch (Exception ignored) {}

                        // A saved scope that is null or empty always matches; otherwise the
                        // current scope must be non-empty and equal, so a failed XtreamDataManager
                        // lookup (currentScope null) rejects a scoped restore.
                        boolean scopeMatches = savedScope == null || savedScope.isEmpty()
                                || (currentScope != null && !currentScope.isEmpty() && savedScope.equals(currentScope));
                        boolean accountSwitchInProgress = AccountSwitchTracker.isInProgress();

                        // State from prefs is skipped while an account switch is running, since
                        // the category and page may not exist in the new account's catalog.
                        if (!accountSwitchInProgress && scopeMatches) {
                            categoriaSelecionada = prefs.getString("restore_filmes_categoria", categoriaSelecionada);
                            currentPage = prefs.getInt("restore_filmes_page", currentPage);
                            // Stays -1 unless a restore is applied; the post-layout block treats
                            // any negative value as "fall back to FragmentDataCache's scroll
                            // position".
                            pendingRestoreScrollPosition = prefs.getInt("restore_filmes_scroll", -1);
                            Log.d("FilmesFragment", "\u2705 Estado restaurado do restart: categoria=" + categoriaSelecionada + ", page=" + currentPage + ", scroll=" + pendingRestoreScrollPosition + ", scope=" + currentScope);
                        } else {
                            Log.w("FilmesFragment", "\u26a0\ufe0f Restore ignorado por troca de escopo/conta. savedScope=" + savedScope + ", currentScope=" + currentScope);
                        }

                        // The restore keys are cleared whether or not they were applied, so a
                        // pending restore is consumed exactly once and a later launch never
                        // reapplies stale state from another account or scope.
                        prefs.edit()
                                .putBoolean("pending_restore_filmes", false)
                                .remove("restore_filmes_categoria")
                                .remove("restore_filmes_page")
                                .remove("restore_filmes_scroll")
                                .remove("restore_filmes_scope")
                                .apply();
                    }
                }
            } catch (Exception ignored) {}
        }

        // Inicializar GCOptimizer e ReflectionCache
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        
        // Inicializar thread pool para operações em background
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        // Configurar Glide com opções para os cards
        int thumbW = getResources().getDimensionPixelSize(R.dimen.card_home_width);
        int thumbH = getResources().getDimensionPixelSize(R.dimen.card_home_height);
        glideOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(thumbW, thumbH)
                .dontAnimate();
        // Sets the defaults for every Glide request made through this fragment, so each card is
        // decoded at the card_home size instead of the source size.
        Glide.with(this).setDefaultRequestOptions(glideOptions);
        if (getContext() != null) {
            try {
                // Requests may still be paused from a previous view whose scroll ended mid-drag,
                // so they are resumed before the new grid starts loading images.
                Glide.with(this).resumeRequests();
            } catch (Exception ignored) {}
        }

        recyclerViewCategorias = v.findViewById(R.id.rv_cat);
        recyclerViewFilmes = v.findViewById(R.id.rv);
        totalFilmes = v.findViewById(R.id.totalfilmes);
        tvCategoriaSelecionada = v.findViewById(R.id.tv_categoria_selecionada);
        loadingView = v.findViewById(R.id.pb);
        emptyView = v.findViewById(R.id.fl_empty);

        adapterCategorias = new TopCategoryAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setCatalogNavScreen("MOVIES");
        adapterCategorias.setTabIconResId(R.drawable.icfilmes);
        adapterCategorias.setMenuLeftFocusId(R.id.ly_movie);
        if (recyclerViewCategorias != null) {
            recyclerViewCategorias.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerViewCategorias.setAdapter(adapterCategorias);
            recyclerViewCategorias.setVisibility(View.VISIBLE);
            recyclerViewCategorias.setItemViewCacheSize(12);
            recyclerViewCategorias.setItemAnimator(null);
            // O próprio RecyclerView não recebe foco; os itens recebem
            recyclerViewCategorias.setFocusable(false);
            recyclerViewCategorias.setFocusableInTouchMode(false);
            recyclerViewCategorias.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        adapterFilmes = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        adapterFilmes.setCatalogNavScreen("MOVIES");
        // Desabilitar o nextFocusLeft automático dos cards
        adapterFilmes.setDisableAutoNextFocusLeft(true);

        int columns = getResources().getInteger(R.integer.grid_span_count_filmes_series);
        // A non-positive span count from resources is replaced by 5 columns on large screens and 3
        // otherwise, since GridLayoutManager rejects a span count below 1.
        if (columns <= 0) columns = reflectionCache.isLargeScreen(requireContext()) ? 5 : 3;
        layoutManagerFilmes = new GridLayoutManager(requireContext(), columns);
        layoutManagerFilmes.setItemPrefetchEnabled(true);
        layoutManagerFilmes.setInitialPrefetchItemCount(2);
        layoutManagerFilmes.setRecycleChildrenOnDetach(true);
        recyclerViewFilmes.setLayoutManager(layoutManagerFilmes);
        recyclerViewFilmes.setAdapter(adapterFilmes);
        recyclerViewFilmes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        configureMovieGridRecyclerNativeFocusBridge();
        recyclerViewFilmes.setItemViewCacheSize(12);
        recyclerViewFilmes.setItemAnimator(null);
        recyclerViewFilmes.setClipChildren(false);
        recyclerViewFilmes.setClipToPadding(false);
        recyclerViewFilmes.setDefaultFocusHighlightEnabled(false);

        // Pool compartilhado entre as telas de conteúdo
        RecyclerView.RecycledViewPool recycledViewPool = TvOnlinePlusApplication.getContentRecycledViewPool();
        // The pool is shared across content screens, so this cap on view type 0 also applies to
        // the other screens that use it.
        recycledViewPool.setMaxRecycledViews(0, 20);
        recyclerViewFilmes.setRecycledViewPool(recycledViewPool);

        installMovieGridFocusRecovery();
        recyclerViewFilmes.setOnKeyListener((view, keyCode, event) -> handleMovieGridDpadKey(keyCode, event));

        // Listener de scroll para carregamento de novas páginas e pausa do Glide
        recyclerViewFilmes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Pausar/retomar Glide em estado parado/scrolling
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scroll parou - retomar carregamento de imagens com delay
                    if (resumeGlideRunnable != null) {
                        // Only one pending resume is kept: the previous one is dropped before
                        // posting a new one, so repeated idle events never stack resumes.
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                    }
                    resumeGlideRunnable = () -> {
                        // The runnable fires 300 ms later, after the fragment may be gone; it only
                        // resumes Glide while the activity exists and is not finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                Glide.with(FilmesFragment.this).resumeRequests();
                            } catch (Exception e) {
                                Log.e("FilmesFragment", "Erro ao retomar Glide", e);
                            }
                        }
                    };
                    recyclerView.postDelayed(resumeGlideRunnable, 300);
                    checkAndLoadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Usuário está fazendo scroll - pausar carregamento de novas imagens
                    if (resumeGlideRunnable != null) {
                        recyclerView.removeCallbacks(resumeGlideRunnable);
                        // Nulling it lets the idle branch know there is nothing left to cancel.
                        resumeGlideRunnable = null;
                    }
                    try {
                        Glide.with(FilmesFragment.this).pauseRequests();
                    } catch (Exception e) {
                        Log.e("FilmesFragment", "Erro ao pausar Glide", e);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Verifica o carregamento de páginas no máximo a cada 1500ms
                long now = System.currentTimeMillis();
                // Throttles the load-more check to at most once per 1500 ms while scrolling; the
                // idle branch calls it without the throttle so the end of a scroll is always
                // checked.
                if (now - lastCheckTime > 1500) {
                    lastCheckTime = now;
                    checkAndLoadMore();
                }
            }
        });

        adapterCategorias.setOnItemClickListener(item -> {
            if (item != null && item.getTitle() != null) {
                String categoria = item.getTitle();
                Log.d("CatSwitch-Filmes", "CLICK categoria='" + categoria + "' (atual='" + categoriaSelecionada + "', query='" + queryBusca + "')");
                // Limpa busca anterior ao mudar de categoria
                if (etSearchFilmes != null && queryBusca != null && !queryBusca.trim().isEmpty()) {
                    etSearchFilmes.setText("");
                    queryBusca = "";
                }
                invalidateMovieFocusRestore("category_click", true);
                focusFirstGridOnNextContentReady = true;
                // Adult categories only switch after the parental password check passes; other
                // categories switch straight away.
                if (isAdultCategory(categoria)) {
                    // Here the transition begins before the category is marked selected, while the
                    // normal path marks it first; both then load the grid and keep focus on the
                    // category chip.
                    verificarSenhaParental(() -> scheduleCategorySwitch(() -> {
                        beginCategoryTransition();
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoria);
                        Log.d("CatSwitch-Filmes", "PARENTAL OK \u2192 mostrarFilmesDaCategoria('" + categoria + "')");
                        mostrarFilmesDaCategoria(categoria);
                        keepFocusOnSelectedCategory(categoria);
                    }));
                } else {
                    scheduleCategorySwitch(() -> {
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory(categoria);
                        beginCategoryTransition();
                        Log.d("CatSwitch-Filmes", "mostrarFilmesDaCategoria('" + categoria + "')");
                        mostrarFilmesDaCategoria(categoria);
                        keepFocusOnSelectedCategory(categoria);
                    });
                }
            }
        });

        showLoading(true);

        adapterFilmes.setOnItemClickListener(item -> {
            int focusedPos = -1;
            if (recyclerViewFilmes != null) {
                View focusedChild = recyclerViewFilmes.getFocusedChild();
                if (focusedChild != null) {
                    focusedPos = recyclerViewFilmes.getChildAdapterPosition(focusedChild);
                }
            }
            Log.d("FilmesFragment", "CLICK_DEBUG screen=movies category=" + categoriaSelecionada
                    + " isLoadingMore=" + isLoadingMore
                    + " categoryTransitionInProgress=" + categoryTransitionInProgress
                    + " dataLoaded=" + dataLoaded
                    + " displayedSize=" + displayedMovies.size()
                    + " focusedPos=" + focusedPos);
            // A disabled grid means interaction is blocked, for example during a category
            // transition, so clicks are dropped.
            if (recyclerViewFilmes == null || !recyclerViewFilmes.isEnabled()) {
                Log.d("FilmesFragment", "CLICK_DROP reason=fragment_interaction_disabled screen=movies");
                return;
            }
            boolean added = isAdded();
            boolean activityNull = getActivity() == null;
            boolean viewNull = getView() == null;
            boolean viewAttached = !viewNull && getView().isAttachedToWindow();
            boolean resumed = isResumed();
            boolean viewLifecycleStarted = !viewNull && getViewLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            // Clicks are dropped unless the fragment is added, resumed and its view is attached
            // and at least STARTED, so no activity is started from a view being torn down.
            if (!added || activityNull || viewNull || !viewAttached || !resumed || !viewLifecycleStarted) {
                Log.d("FilmesFragment", "CLICK_DROP reason=lifecycle_guard screen=movies added=" + added
                        + " activityNull=" + activityNull
                        + " viewNull=" + viewNull
                        + " viewAttached=" + viewAttached
                        + " resumed=" + resumed
                        + " viewLifecycleStarted=" + viewLifecycleStarted
                        + " lifecycleState=" + getLifecycle().getCurrentState()
                        + " viewLifecycleState=" + (viewNull ? Lifecycle.State.DESTROYED : getViewLifecycleOwner().getLifecycle().getCurrentState()));
                return;
            }

            if (item == null) {
                Log.d("FilmesFragment", "CLICK_DROP reason=null_item screen=movies");
                return;
            }

            long traceId = nextClickTraceId();
            String itemType = item.getType() != null ? item.getType() : "";
            // Items of type "series" open SeriesDetailsActivity; any other non-movie type,
            // including a null type mapped to "", is ignored.
            if (!"movie".equals(itemType)) {
                if ("series".equals(itemType)) {
                    Log.d("FilmesFragment", "CLICK_ACCEPT route=SeriesDetailsActivity traceId=" + traceId
                            + " itemType=" + itemType
                            + " itemId=" + item.getId());
                    Intent intent = new Intent(requireContext(), SeriesDetailsActivity.class);
                    intent.putExtra("series_id", item.getId());
                    intent.putExtra("series_title", item.getTitle());
                    intent.putExtra("series_poster", item.getPosterUrl());
                    intent.putExtra("series_backdrop", item.getBackdropUrl());
                    startActivity(intent);
                    return;
                }
                Log.d("FilmesFragment", "CLICK_DROP reason=unexpected_type traceId=" + traceId
                        + " itemType=" + itemType
                        + " itemId=" + item.getId());
                return;
            }

            Log.d("FilmesFragment", "CLICK_TRACE screen=movies traceId=" + traceId
                    + " itemType=" + itemType
                    + " itemId=" + item.getId()
                    + " target=MovieDetailsActivity");
            Log.d("FilmesFragment", "CLICK_ACCEPT route=MovieDetailsActivity traceId=" + traceId
                    + " itemType=" + itemType
                    + " itemId=" + item.getId());

            // Flags navigation to details and cancels any pending focus restore so it does not
            // move focus while the details screen opens.
            navegandoParaDetalhes = true;
            cancelPendingMovieFocusRestore("open_details");
            updateLastFocusedItem(item);
            
            // Abre página de detalhes do filme
            Intent intent = new Intent(requireContext(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", item.getId());
            intent.putExtra("movie_title", item.getTitle());
            intent.putExtra("movie_url", item.getUrl());
            intent.putExtra("movie_poster", item.getPosterUrl());
            intent.putExtra("movie_backdrop", item.getBackdropUrl());
            intent.putExtra("movie_description", item.getDescription());
            intent.putExtra("movie_genre", item.getGenre());
            intent.putExtra("movie_duration", item.getDuration());
            intent.putExtra("movie_rating", item.getRating());
            intent.putExtra("movie_release", item.getReleaseDate());
            intent.putExtra("movie_tmdb_id", item.getTmdbId());
            intent.putExtra("movie_directed", item.getDirectedBy());
            intent.putExtra("movie_cast", item.getCast());
            if (item.getGroup() != null) {
                intent.putExtra("movie_group", item.getGroup());
                // A group like "12|Action" yields category id "12"; split with limit 2 keeps any
                // further '|' in the second part, and a group without '|' sends no category id.
                if (item.getGroup().contains("|")) {
                    String categoryId = item.getGroup().split("\\|", 2)[0].trim();
                    intent.putExtra("movie_category_id", categoryId);
                }
            }
            startActivity(intent);
        });
        // Long press abre opção de favoritar/desfavoritar
        adapterFilmes.setOnItemLongClickListener(item -> handleFavoriteToggle(item));
        
        // Focus listener para tracking de navegação DPAD/teclado
        adapterFilmes.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                updateLastFocusedItem(item);
            }
        });

        // Campo de busca local
        etSearchFilmes = v.findViewById(R.id.et_search_filmes);
        if (etSearchFilmes != null) {
            // Toque em modo controle: não foca imediatamente
            if (TouchFocusUtils.isControlMode(requireContext())) {
                etSearchFilmes.setFocusableInTouchMode(false);
            }
            
            // Inicializar SearchDebouncer
            searchDebouncer = new SearchDebouncer(300);
            
            // Usar SearchDebouncer no TextWatcher (evita filtrar a cada tecla)
            etSearchFilmes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final String text = s.toString().trim();
                    invalidateMovieFocusRestore("search_changed", true);
                    queryBusca = text;

                    // Typing in the field keeps focus on it, so grid updates from the filter do
                    // not take focus away mid-typing.
                    if (etSearchFilmes != null && !etSearchFilmes.hasFocus()) {
                        etSearchFilmes.requestFocus();
                    }

                    if (!text.isEmpty() && !"Todos".equals(categoriaSelecionada)) {
                        categoriaSelecionada = "Todos";
                        if (adapterCategorias != null) adapterCategorias.setSelectedCategory("Todos");
                    }

                    // Debounce - espera 300ms para executar filtro
                    searchDebouncer.debounce(() -> {
                        if (etSearchFilmes != null && getActivity() != null && !getActivity().isFinishing()) {
                            // The debounced task may run off the UI thread, so the focus request
                            // is posted to the UI thread; filtrarFilmes is called directly from
                            // the task.
                            getActivity().runOnUiThread(() -> {
                                if (etSearchFilmes != null && !etSearchFilmes.hasFocus()) {
                                    etSearchFilmes.requestFocus();
                                }
                            });
                        }
                        filtrarFilmes(text);
                    });
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Navegação DPAD na barra do catálogo
            etSearchFilmes.setOnKeyListener(this::handleCatalogToolbarDpadKey);
            etSearchFilmes.setNextFocusUpId(R.id.ly_movie);
        }

        View btnFavoritos = v.findViewById(R.id.btn_sidebar_favoritos);
        if (btnFavoritos != null) {
            btnFavoritos.setNextFocusUpId(R.id.ly_movie);
            btnFavoritos.setOnKeyListener(this::handleCatalogToolbarDpadKey);
            btnFavoritos.setOnClickListener(view -> mostrarFavoritos());
        }

        installCatalogNavDebug(v);

        // Restaurar dados após o layout
        v.post(() -> {
            // The posted task can run after the fragment is detached, so it exits without a
            // context.
            if (!isAdded() || getContext() == null) return;

            // Order of sources: the static FragmentDataCache first, then data still in this
            // instance's memory, and only then the disk cache or API.
            if (FragmentDataCache.hasData()) {
                FragmentDataCache.restore(this);
                Log.d("FilmesFragment", "\u2705 Dados restaurados do cache est\u00e1tico - restaurando UI imediatamente.");

                atualizarListaCategorias();
                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarFilmesDaCategoria(categoriaSelecionada);

                    // A scroll position from the prefs restore wins over the one held by
                    // FragmentDataCache.
                    int scrollPosition = pendingRestoreScrollPosition >= 0
                            ? pendingRestoreScrollPosition
                            : FragmentDataCache.getScrollPosition();
                    if (scrollPosition >= 0 && recyclerViewFilmes != null && layoutManagerFilmes != null) {
                        final int position = scrollPosition;
                        // Posted again so the scroll runs after the adapter has laid out the newly
                        // shown category.
                        recyclerViewFilmes.post(() -> layoutManagerFilmes.scrollToPosition(position));
                    }
                } else {
                    mostrarFilmesDaCategoria("Todos");
                }

                finishCategoryTransition();
            } else if (dataLoaded && !filmesPorCategoria.isEmpty()) {
                Log.d("FilmesFragment", "\u2705 Dados j\u00e1 carregados em onCreateView - restaurando estado");

                atualizarListaCategorias();
                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    mostrarFilmesDaCategoria(categoriaSelecionada);
                } else {
                    mostrarFilmesDaCategoria("Todos");
                }

                finishCategoryTransition();
            } else {
                Log.d("FilmesFragment", "\u26a0\ufe0f Sem dados em cache est\u00e1tico ou mem\u00f3ria, verificando cache em disco ou carregando da API.");
                loadMoviesFromCache();
            }
        });

        // Registra o receiver de sincronização
        registerSyncReceiver();

        return v;
    }

}
