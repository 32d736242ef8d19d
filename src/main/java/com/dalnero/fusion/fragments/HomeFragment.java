package com.dalnero.fusion.fragments;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.PlayerActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Home screen with a hero banner above horizontal rows (main strip, continue watching, live
 * channels grid). All view fields are set in onCreateView and may be null when a layout lacks the
 * id, so each use checks for null.
 */
public class HomeFragment extends Fragment implements FocusableFragment {

    /**
     * Read once at class load, so enabling the HomeFragment log tag later needs a process restart
     * to take effect.
     */
    private static final boolean DEBUG_LOGS = Log.isLoggable("HomeFragment", Log.DEBUG);
    private static final boolean ENABLE_BLOCKING_UI_CACHE_WAIT = false;
    private static final long SYNC_REFRESH_THROTTLE_MS = 5000;
    private static final long TMDB_TIMEOUT_MS = 3000; // 3 segundos
    private static final int HOME_RECENT_ROW_MAX = 2;
    private static final int HOME_RECENT_POOL_MAX = 80;
    private static final int HOME_MAX_ITEMS = 6;
    private static final int HOME_STRIP_LAUNCH = 2;
    private static final int HOME_STRIP_POPULAR = 2;
    private static final int HOME_STRIP_SERIES_HIGHLIGHT = 2;
    private static final int HOME_STRIP_CHANNELS = 4;
    /**
     * Release and quality tags (resolution, codec, dub/sub, rip source) matched as whole words
     * regardless of case; the word boundaries keep "sd" or "leg" from matching inside longer
     * words.
     */
    private static final Pattern VARIANT_PATTERN = Pattern.compile(
        "\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|h265|h\\.265|hevc|hdr|dublado|dub|dual audio|dual\\s+audio|legendado|leg|sub|subbed|pt-?br|portugues|portugu\u00eas|web-?dl|webdl|bluray|bdrip|hdtv|remux|60fps|50fps|30fps)\\b",
        Pattern.CASE_INSENSITIVE
    );
    private static final long DISK_CACHE_RETRY_DELAY_MS = 500;
    private static final long DESTAQUE_DEBOUNCE_MS = 250;
    private static final long BANNER_AUTO_ROTATE_MS = 10_000;
    private static final long BANNER_IDLE_RESUME_MS = 15_000;
    /** Duração do crossfade do backdrop do hero. */
    private static final int HERO_BACKDROP_CROSSFADE_MS = 400;

    private RecyclerView recyclerViewFilmes;
    private RecyclerView recyclerViewRecent;
    private RecyclerView recyclerViewContinue;
    private View sectionContinue;
    private View sectionRecent;
    private LinearLayout homeFrontContent;
    private ProgressBar progressBar;
    private View loadingOverlay;
    
    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;
    private ContentAdapter adapterContinue;
    private ExecutorService backgroundExecutor;
    private GCOptimizer gcOptimizer;
    private ReflectionCache reflectionCache;
    
    // UI Componentes do Hero Banner
    private View heroContainer;
    private ImageView ivBackdrop;
    private ImageView ivBackdropFullscreen;
    private View homeGlobalScrim;
    /** Logo do filme/série no hero. */
    private ImageView ivTitleLogo;
    /** Título em texto. */
    private TextView tvTitle;
    
    // TextViews de detalhes
    private TextView tvDirected;
    private TextView tvDuration;

    // TextViews adicionais
    private TextView tvGenre;
    private TextView tvCast;
    private TextView tvPlot;
    private boolean homePresentationShown = false;
    
    // Botões do Hero
    private LinearLayout btnAssistirAgora;
    private LinearLayout btnMinhaLista;
    private View heroButtonsContainer;
    private ImageView ivMinhaListaIcon;
    
    // Botões de Navegação
    private ImageView btnNavLancamentos;
    private ImageView btnNavSeries;
    private ImageView btnNavDestaques;
    // Tracking de último foco (para botão PLAY)
    private String lastFocusedType = null; // "movie", "series", "live"
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private int lastFocusedPosition = -1;
    
    // Estado para botão de lista
    private boolean isInFavorites = false;
    
    // Receiver para receber broadcast de conclus?o do sync
    private BroadcastReceiver syncCompleteReceiver;
    private long lastSyncRefreshMs = 0;
    private int lastSyncRefreshItemCount = 0;
    private BroadcastReceiver favoritesChangedReceiver;
    
    // TMDB Service
    private TMDBService tmdbService;
    private String currentTmdbSearchId = null; // ID para controle de requisições TMDB
    private boolean hasInitialDestaque = false;

    private boolean waitingHeroData = false;
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;
    private boolean heroBannerReady = false;
    private boolean heroBackdropInitialized = false;

    private List<ContentItem> filmesTmdb;
    private List<ContentItem> seriesTmdb;
    private List<ContentItem> partialHomeMovies = new ArrayList<>();
    private List<ContentItem> partialHomeSeries = new ArrayList<>();
    private boolean channelsPrefetchTriggered = false;
    private boolean kidsPrefetchTriggered = false;
    private List<ContentItem> homeChannelsPrefetchPool;
    // Controle de destaques (lan?amentos)
    private int destaqueIndex = 0;
    private List<ContentItem> destaquesList = new ArrayList<>();
    private List<ContentItem> homeHeroCatalog = new ArrayList<>();
    private boolean bannerAutoRotateActive = false;
    private boolean highlightsLogoEnrichStarted = false;
    /** Rodadas já executadas de enriquecimento de logo/TMDB. */
    private int heroLogoEnrichRound = 0;
    private static final int HOME_HERO_MIN_MOVIES = 2;
    private static final int HOME_HERO_MIN_SERIES = 2;
    private static final int HOME_HERO_MIN_READY = 4;
    private static final int HOME_HERO_ENRICH_MAX_ROUNDS = 3;
    private static final int HOME_HERO_SERIES_CAP = 24;
    private static final int HOME_HERO_MOVIES_CAP = 24;
    // Handler para timeout TMDB
    private Handler tmdbTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable tmdbTimeoutRunnable;
    /**
     * The millisecond suffix gives each fragment instance its own tag, so cancelling on destroy
     * only drops this instance's TMDB requests.
     */
    private final String tmdbRequestTag = "HomeFragment_" + System.currentTimeMillis();
    /**
     * Every delayed UI task (debounce, auto-rotate, recovery, hero refresh) goes through this
     * main-looper handler, so onDestroyView can remove them all from one place.
     */
    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingDestaqueRunnable;
    private Runnable bannerAutoRotateRunnable;
    private Runnable resumeAutoRotateRunnable;
    private ContentItem pendingDestaqueItem;
    private static final long HOME_SYNC_ENQUEUE_DEBOUNCE_MS = 4000;
    private long lastHomeSyncEnqueueAtMs = 0;
    private boolean pendingHomeRefresh = false;
    private Runnable pendingHomeRefreshRunnable;
    private Runnable homeRecoveryRunnable;
    private Runnable pendingHeroUiRefreshRunnable;
    private List<ContentItem> pendingHeroMoviesPool;
    private List<ContentItem> pendingHeroSeriesPool;
    private static final long HOME_HERO_UI_REFRESH_DEBOUNCE_MS = 400;
    private static final long HOME_FOCUS_SAFE_REFRESH_DELAY_MS = 900;
    private static final long HOME_RECOVERY_INTERVAL_MS = 2500;
    private int homeRecoveryAttempts = 0;
    private static final int HOME_RECOVERY_MAX_ATTEMPTS = 24;
    private List<ContentItem> lastAppliedTopMovies = new ArrayList<>();
    private List<ContentItem> lastAppliedTopSeries = new ArrayList<>();
    /** Pool amplo de filmes da Home. */
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();
    private long lastTopMoviesUpdateAtMs = 0;
    private long lastTopSeriesUpdateAtMs = 0;
    private static final long HOME_TOP_MIN_UPDATE_INTERVAL_MS = 30000;
    private boolean backgroundFullLoadSeqStarted = false;

    // Semaphore para limitar requests simult?neos ao TMDB (evitar sobrecarga)
    private final java.util.concurrent.Semaphore tmdbSemaphore = new java.util.concurrent.Semaphore(3);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mobile and TV use different layouts; ids missing from one layout come back null from
        // findViewById below.
        int homeLayout = isMobileDevice() ? R.layout.fragment_home_mobile : R.layout.fragment_home;
        View view = inflater.inflate(homeLayout, container, false);
        // Força visibilidade da view e container
        view.setVisibility(View.VISIBLE);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        
        // Inicializa otimizadores
        gcOptimizer = GCOptimizer.getInstance();
        reflectionCache = ReflectionCache.getInstance();
        
        // Created per view, and shut down in onDestroyView; a new view gets a new pool, so nothing
        // may keep a reference to the old executor.
        backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
        
        // Inicializar RecyclerViews
        recyclerViewFilmes = view.findViewById(R.id.recycler_home_strip);
        recyclerViewRecent = view.findViewById(R.id.recycler_recent_added);
        recyclerViewContinue = view.findViewById(R.id.recycler_continue);
        sectionContinue = view.findViewById(R.id.section_continue);
        sectionRecent = view.findViewById(R.id.section_recent);
        progressBar = view.findViewById(R.id.progress_bar);
        loadingOverlay = view.findViewById(R.id.loading_overlay);
        
        // Inicializar UI Components do Hero Banner
        heroContainer = view.findViewById(R.id.hero_container);
        ivBackdrop = view.findViewById(R.id.hero_backdrop);
        ivBackdropFullscreen = view.findViewById(R.id.hero_backdrop_fullscreen);
        homeGlobalScrim = view.findViewById(R.id.home_global_scrim);
        homeFrontContent = view.findViewById(R.id.home_front_content);
        ivTitleLogo = view.findViewById(R.id.hero_title_logo);
        tvTitle = view.findViewById(R.id.title);
        
        // Runs after the hero views are found and before the buttons are wired, since it lays out
        // those views.
        applyHeroBackdropLayoutMode();
        syncHomeFrontInsetBelowMenu();
        
        // ImageView não deve receber foco; o foco deve permanecer nos botões (Assistir/Minha lista)
        if (ivBackdrop != null) {
            ivBackdrop.setFocusable(false);
            ivBackdrop.setFocusableInTouchMode(false);
        }
        if (ivBackdropFullscreen != null) {
            ivBackdropFullscreen.setFocusable(false);
            ivBackdropFullscreen.setFocusableInTouchMode(false);
        }
        if (ivTitleLogo != null) {
            ivTitleLogo.setFocusable(false);
            ivTitleLogo.setFocusableInTouchMode(false);
        }
        if (tvTitle != null) {
            tvTitle.setFocusable(false);
            tvTitle.setFocusableInTouchMode(false);
        }
        tvDirected = view.findViewById(R.id.tv_directed);
        tvDuration = view.findViewById(R.id.tv_duration);
        tvGenre = view.findViewById(R.id.tv_genre);
        // Genre text is hidden up front when the hero is configured not to show it, so later binds
        // only need to set text.
        if (tvGenre != null && !shouldShowHeroGenre()) {
            tvGenre.setVisibility(View.GONE);
        }
        tvCast = view.findViewById(R.id.tv_cast);
        tvPlot = view.findViewById(R.id.tv_plot);
        
        // Botões do Hero
        btnAssistirAgora = view.findViewById(R.id.btn_assistir_agora);
        btnMinhaLista = view.findViewById(R.id.btn_minha_lista);
        heroButtonsContainer = view.findViewById(R.id.hero_buttons_container);
        ivMinhaListaIcon = view.findViewById(R.id.iv_minha_lista_icon);
        Log.d("HomeFragment", "Botões encontrados: btnAssistirAgora=" + (btnAssistirAgora != null) + 
              ", btnMinhaLista=" + (btnMinhaLista != null));
        
        // Configurar listeners dos botões
        setupHeroButtons();
        
        // Botões de Navegação
        btnNavLancamentos = view.findViewById(R.id.btn_nav_lancamentos);
        btnNavSeries = view.findViewById(R.id.btn_nav_series);
        btnNavDestaques = view.findViewById(R.id.btn_nav_destaques);
        
        // Configurar listeners dos botões de navegação
        setupNavigationArrows();
        // Não fixa o foco dentro da TextView (evita travar o D-pad em "Começo" / "Fim").
        if (tvPlot != null) {
            tvPlot.setFocusable(false);
            tvPlot.setFocusableInTouchMode(false);
            // Selected without focus, so marquee scrolling can still run while the D-pad skips the
            // plot text.
            tvPlot.setSelected(true);
        }
        
        // Inicializa TMDB Service
        tmdbService = new TMDBService(getContext());
        
        // Configurar RecyclerViews
        setupRecyclerViews();
        setupDestaqueClick();
        
        // Needs the hero buttons and RecyclerViews already bound, so it follows setupHeroButtons
        // and setupRecyclerViews.
        wireHeroButtonAndMenuFocus();

        // Mostra layout imediatamente com placeholders, evitando tela preta por IO.
        showUIWithPlaceholders();
        
        // Carrega conte?do
        loadContent();
        
        // Registra receiver para receber broadcast de conclus?o do sync
        registerSyncReceiver();
        registerFavoritesChangedReceiver();
        
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every queued runnable is removed so none fires against views that are being released;
        // the try keeps a failure here from skipping receiver and executor cleanup below.
        try {
            stopBannerAutoRotate();
            if (pendingDestaqueRunnable != null) {
                destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
            }
            if (homeRecoveryRunnable != null) {
                destaqueHandler.removeCallbacks(homeRecoveryRunnable);
                homeRecoveryRunnable = null;
            }
            if (pendingHomeRefreshRunnable != null) {
                destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
                pendingHomeRefreshRunnable = null;
            }
            if (pendingHeroUiRefreshRunnable != null) {
                destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
                pendingHeroUiRefreshRunnable = null;
            }
            pendingHomeRefresh = false;
            pendingDestaqueItem = null;
        } catch (Exception ignored) {}
        unregisterSyncReceiver();
        unregisterFavoritesChangedReceiver();
        
        // Cancela timeout TMDB pendente
        if (tmdbTimeoutRunnable != null && tmdbTimeoutHandler != null) {
            tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
            tmdbTimeoutRunnable = null;
        }
        
        // Cancela requisições TMDB em andamento
        if (tmdbService != null) {
            tmdbService.cancelRequests(tmdbRequestTag);
        }
        
        // Shutdown do executor
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            try {
                backgroundExecutor.shutdown();
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao fazer shutdown do backgroundExecutor", e);
            }
        }
    }

    /**
     * Configura RecyclerViews.
     */
    private void setupRecyclerViews() {
        // Filmes (Carrossel principal)
        adapterFilmes = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_poster, true);
        // Focus on a main-strip item moves the hero to that item; losing focus schedules the
        // banner to resume auto-rotating after idle time.
        adapterFilmes.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                if (DEBUG_LOGS) {
                    Log.d("HomeFragment", "▶️ Foco na faixa principal: " + item.getTitle());
                }
                // Type follows the item: series items record "series" and the rest "movie", which
                // decides the screen the PLAY button opens.
                updateLastFocused(isSeriesType(item) ? "series" : "movie", item, recyclerViewFilmes, adapterFilmes);
                applyHeroFocusFromCarousel(item);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        adapterFilmes.setOnItemClickListener((item) -> {
            if (DEBUG_LOGS) {
                Log.d("HomeFragment", "▶️ Listener faixa principal: " + (item != null ? item.getTitle() : "null"));
            }
            if (item != null) {
                updateLastFocused(isSeriesType(item) ? "series" : "movie", item, recyclerViewFilmes, adapterFilmes);
                applyHeroFocusFromCarousel(item);
                if (isSeriesType(item)) {
                    openSeriesDetails(item);
                } else {
                    openMovieDetails(item);
                }
            } else {
                Log.e("HomeFragment", "❌ Item é null no listener da faixa principal");
            }
        });
        // One D-pad listener is shared by all three rows, so moving between rows is decided in one
        // place.
        ContentAdapter.OnHomeRowDpadListener homeRowDpadListener = new ContentAdapter.OnHomeRowDpadListener() {
            @Override
            public boolean onDpadVertical(RecyclerView hostRecyclerView, int keyCode) {
                return handleCarouselVerticalKey(hostRecyclerView, keyCode);
            }

            @Override
            public boolean onDpadHorizontal(RecyclerView hostRecyclerView, int keyCode) {
                return handleCarouselHorizontalKey(hostRecyclerView, keyCode);
            }
        };
        adapterFilmes.setOnHomeRowDpadListener(homeRowDpadListener);

        // Canais ao vivo (clique abre o player)
        adapterRecent = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_channel, true);
        // Channels record "live" and do not change the hero, unlike the poster rows.
        adapterRecent.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                updateLastFocused("live", item, recyclerViewRecent, adapterRecent);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        adapterRecent.setOnItemClickListener((item) -> {
            if (item != null) {
                // Registra o último foco antes de abrir o player
                updateLastFocused("live", item, recyclerViewRecent, adapterRecent);
                playContentItem(item);
            }
        });
        adapterRecent.setOnHomeRowDpadListener(homeRowDpadListener);

        // Continuar Assistindo - Filmes e Series
        adapterContinue = new ContentAdapter(new ArrayList<>(), getContext(), 
            true, true, R.layout.item_home_poster, true);
        adapterContinue.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) {
                // Tratar todos os itens em "Continuar Assistindo" como séries
                updateLastFocused("series", item, recyclerViewContinue, adapterContinue);
                applyHeroFocusFromCarousel(item);
            } else if (!hasFocus) {
                scheduleResumeAutoRotateAfterIdle();
            }
        });
        adapterContinue.setOnItemClickListener((item) -> {
            if (item != null) {
                if (isSeriesType(item)) {
                    openSeriesDetails(item);
                } else {
                    openMovieDetails(item);
                }
            }
        });
        adapterContinue.setOnHomeRowDpadListener(homeRowDpadListener);

        // The main strip has nothing above it; below it comes Continue if shown, else Recent.
        // Continue has the main strip above it and Recent below.
        bindHorizontalHomeRow(recyclerViewFilmes, adapterFilmes, () -> null, this::resolveRowBelowHomeStrip);
        bindHorizontalHomeRow(recyclerViewContinue, adapterContinue, () -> recyclerViewFilmes, this::resolveRecentRowForFocus);
        bindHomeChannelsGrid(recyclerViewRecent, adapterRecent);
    }

    /** Grade de canais com duas colunas. */
    private void bindHomeChannelsGrid(RecyclerView rv, RecyclerView.Adapter<?> adapter) {
        if (rv == null) {
            return;
        }
        // Two fixed columns; prefetching 4 items fills the first two rows of channels ahead of
        // scrolling.
        GridLayoutManager glm = new GridLayoutManager(getContext(), 2);
        glm.setItemPrefetchEnabled(true);
        glm.setInitialPrefetchItemCount(4);
        rv.setLayoutManager(glm);
        rv.setItemViewCacheSize(8);
        rv.setHasFixedSize(false);
        if (adapter != null) {
            rv.setAdapter(adapter);
        }
        // Focus goes to the channel cells first, and to the grid itself only when no cell can take
        // it.
        rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rv.setFocusable(true);
        Context ctx = getContext();
        // Only in control mode does the grid stay focusable in touch mode; otherwise touches do
        // not move focus to it.
        rv.setFocusableInTouchMode(ctx != null && TouchFocusUtils.isControlMode(ctx));
    }

    /**
     * Linha abaixo da primeira vertical (Filmes): Continuar assistindo se vis?vel; sen?o Recentes.
     */
    private RecyclerView resolveRowBelowHomeStrip() {
        // Returns null through to the recent row when Continue is not available, so focus skips a
        // hidden section.
        RecyclerView continueRow = resolveContinueRowForFocus();
        if (continueRow != null) {
            return continueRow;
        }
        return resolveRecentRowForFocus();
    }

    /** Acima de Recentes: Continuar (se houver); sen?o a faixa de filmes. */
    private RecyclerView resolveRowAboveRecentRow() {
        RecyclerView continueRow = resolveContinueRowForFocus();
        // Without a Continue row, up from Recent goes straight to the main strip.
        return continueRow != null ? continueRow : recyclerViewFilmes;
    }

    // ======== Fun??es auxiliares ========
    private void openContinueWatchingDetails(com.dalnero.fusion.models.WatchProgress wp) {
        // Watch progress type picks the screen: "live" plays at once, "series"/"episode" opens the
        // series, anything else, including a null type, is treated as a movie.
        if (wp == null || getContext() == null) return;
        String type = wp.getContentType() != null ? wp.getContentType().toLowerCase() : "";
        if (type.contains("live")) {
            // A live entry with no URL does nothing and does not fall through to the series or
            // movie paths.
            if (!TextUtils.isEmpty(wp.getVideoUrl())) {
                Intent i = new Intent(getContext(), PlayerActivity.class);
                i.putExtra("video_url", wp.getVideoUrl());
                i.putExtra("title", wp.getContentTitle());
                i.putExtra("resume_position_ms", wp.getCurrentPosition());
                i.putExtra("content_type", wp.getContentType());
                startActivity(i);
            }
            return;
        }
        if (type.contains("series") || type.contains("episode")) {
            String seriesId = wp.getSeriesId();
            // Episode progress may lack a series id; the content id is used instead, and if both
            // are empty nothing opens.
            if (seriesId == null || seriesId.isEmpty()) {
                seriesId = wp.getContentId();
            }
            if (seriesId == null || seriesId.isEmpty()) return;
            Intent i = new Intent(getContext(), SeriesDetailsActivity.class);
            i.putExtra("series_id", seriesId);
            // The series title is preferred over the episode title; the extra is never null.
            String title = (wp.getSeriesTitle() != null && !wp.getSeriesTitle().isEmpty()) ? wp.getSeriesTitle() : wp.getContentTitle();
            i.putExtra("series_title", title != null ? title : "");
            i.putExtra("series_poster", wp.getPosterUrl());
            startActivity(i);
            return;
        }
        // Default: tratar como filme
        String movieId = wp.getContentId();
        // Movies need a non-empty content id, otherwise the details screen is not opened.
        if (movieId == null || movieId.isEmpty()) return;
        Intent i = new Intent(getContext(), MovieDetailsActivity.class);
        i.putExtra("movie_id", movieId);
        i.putExtra("movie_title", wp.getContentTitle());
        i.putExtra("movie_poster", wp.getPosterUrl());
        startActivity(i);
    }

}
