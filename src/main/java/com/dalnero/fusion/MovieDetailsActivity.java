/*
 * Shows one movie's detail screen. It rebuilds the movie from Intent extras, fills the hero and
 * text fields at once, then enriches them asynchronously from the Xtream service's movie info and
 * from TMDB. Server values take precedence, and TMDB only fills gaps. The main button reads saved
 * watch progress, resolves a playable http(s) URL (locally, then at most once through the server)
 * and launches CustomPlayerActivity. A single background thread builds up to ten recommendations
 * from cached catalog sources, and async callbacks re-enter on the UI thread and stop once the
 * screen is finishing or destroyed.
 */
package com.dalnero.fusion;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.dialogs.ErrorDialog;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.AppThemeManager;
import com.dalnero.fusion.utils.ErrorHandler;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.KidsFavoritesManager;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TopCropTransformation;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.VodPlaybackUrlResolver;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MovieDetailsActivity extends AppCompatActivity {
    private static final String TAG = "MovieDetailsActivity";
    /**
     * Strips quality, codec, frame-rate, source and dub/subtitle tags from a lowercased title so
     * that variants of one film collapse to the same recommendation key. The \b anchors limit
     * matches to whole words, so "hd" inside "shadow" is left alone.
     */
    private static final Pattern VARIANT_PATTERN = Pattern.compile(
        "\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|h265|h\\.265|hevc|hdr|dublado|dub|dual audio|dual\\s+audio|legendado|leg|sub|subbed|pt-?br|portugues|português|web-?dl|webdl|bluray|bdrip|hdtv|remux|60fps|50fps|30fps)\\b",
        Pattern.CASE_INSENSITIVE
    );
    
    /**
     * The hero image. initViews treats it and tvTitle as mandatory, and onCreate posts the first
     * metadata request onto it.
     */
    private ImageView ivBackdrop;
    private TextView tvTitle, tvYear, tvDuration, tvGenre, tvRating;
    private TextView tvSynopsis, tvDirected, tvCast;
    private android.view.View btnFavorite;
    /**
     * Main play button: action_buttons, or the legacy btn_play looked up by name. Every
     * loadMovieProgress call replaces its click listener.
     */
    private android.view.View actionButtons; // action_buttons (ou btn_play de layout antigo)
    /**
     * Cached label of the play button. It is null when the button holds no TextView, and then
     * setActionButtonText searches again on each call.
     */
    private TextView tvActionButtonText; // Texto do botão (Continuar Assistindo ou Assistir agora)
    private android.widget.ImageView ivFavoriteIcon;
    private RecyclerView rvRecommended;
    /**
     * Holds a ContentWithTitleAdapter or a ContentAdapter, depending on screen width.
     * applyRecommendedList checks the concrete type before pushing a list.
     */
    private RecyclerView.Adapter<?> recommendedAdapter;
    /**
     * True when the smallest screen width is at least 1440dp. In that case recommendations use the
     * titled catalog card instead of the ranking card.
     */
    private boolean recommendedUsesCatalogLayout = false;
    /**
     * The screen's working copy of the movie. It is built from the Intent and then mutated in
     * place by server and TMDB results. Every later step reads its fields, so the order of those
     * writes decides what is shown and what is played.
     */
    private ContentItem movie;
    private TMDBService tmdbService;
    private WatchProgressManager progressManager;
    private FavoritesManager favoritesManager;
    private KidsFavoritesManager kidsFavoritesManager;
    private XtreamCodesService xtreamService;
    /**
     * Optional prefix for non-kids favorite keys. It is null when the launching Intent sent no
     * streaming_mode.
     */
    private String streamingMode = null;
    /**
     * Taken from the from_kids extra. It switches favorites to KidsFavoritesManager with bare ids
     * and is forwarded to recommended detail screens.
     */
    private boolean isKidsContext = false;
    /**
     * Lets resolvePlaybackUrlAndPlay start at most one server lookup at a time, even under
     * repeated clicks. Both of its callbacks clear it.
     */
    private volatile boolean isResolvingPlaybackUrl = false;
    /**
     * Counts server URL resolutions for the current play request. playMovie allows one and resets
     * the count to 0 after launching the player or giving up.
     */
    private int playbackUrlResolveAttempts = 0;
    /**
     * Category used to choose recommendations: the movie_category_id extra or, failing that, the
     * text before the first "|" of the group.
     */
    private String movieCategoryId;

    // Controle de ciclo de vida
    private boolean isFinishing = false;
    /**
     * Main-thread handler for delayed movie-info retries. onDestroy removes its callbacks so that
     * a pending retry cannot fire after the screen is gone.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Retries used so far by the current movie-info request. loadMovieInfoFromServer resets it to
     * 0; retries posted through retryHandler do not.
     */
    private int currentMovieInfoRetry = 0;
    /**
     * With this cap, a transient failure leads to at most three requests: the first, then retries
     * after 400 ms and after 800 ms.
     */
    private static final int MAX_MOVIE_INFO_RETRIES = 2;

    // Executor para operações em background
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy before backgroundExecutor is shut down. New submissions and a task already
     * running on the background thread both read it and stop. It is volatile because that thread
     * reads it.
     */
    private volatile boolean executorShuttingDown = false;

    /**
     * Submits work to the single background thread, so recommendation tasks run one after another
     * in submission order. Nothing is submitted once the isFinishing field, isDestroyed() or the
     * shutdown flag says the screen is closing. A rejection from a shut-down executor is
     * swallowed, so callers cannot count on the task ever running.
     */
    private void executeInBackgroundSafely(Runnable task) {
        if (task == null) return;
        if (isFinishing || isDestroyed() || executorShuttingDown) return;
        try {
            if (backgroundExecutor != null && !backgroundExecutor.isShutdown() && !backgroundExecutor.isTerminated()) {
                backgroundExecutor.execute(task);
            }
        } catch (RejectedExecutionException e) {
            // Silêncio: evento normal durante transições/finalização.
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Falha ao executar task em background (ignorado): " + e.getMessage());
        }
    }

    
    /**
     * Order matters here. The Intent must be parsed first, because isKidsContext decides whether
     * the kids favorites manager is created. Views must be bound before the hero, progress and
     * favorite steps write to them. A missing title or a missing critical view ends in a blocking
     * error dialog instead of a half-built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details_unified);
        logDetailLayoutBoot("movie");
        
        // Carregar dados do filme
        if (!loadMovieFromIntent()) {
            showInitializationError("Dados do filme incompletos (título ausente).");
            return;
        }
        
        // Inicializar serviços
        tmdbService = new TMDBService(this);
        progressManager = WatchProgressManager.getInstance(this);
        favoritesManager = FavoritesManager.getInstance(this);
        if (isKidsContext) kidsFavoritesManager = KidsFavoritesManager.getInstance(this);
        // xtreamService can be null here; the metadata choice below then skips the server and goes
        // to TMDB.
        xtreamService = XtreamDataManager.getInstance(this).getXtreamService();
        
        // Inicializar views
        if (!initViews()) {
            Log.e(TAG, "❌ Failed to initialize views");
            showInitializationError();
            return;
        }
        
        // Carregar logo customizado na tela de detalhes
        loadCustomLogo();

        // Configurar banner hero
        setupBannerHero();

        // Carregar informações do servidor
        if (ivBackdrop != null) {
            // Posting to the backdrop view delays the network lookup until after onCreate returns.
            // The order of choice is: server movie info when there is an id and a service, else
            // TMDB by id, else a TMDB title search. With none of these, nothing is fetched.
            ivBackdrop.post(() -> {
                if (movie != null && movie.getId() != null && !movie.getId().isEmpty() && xtreamService != null) {
                    loadMovieInfoFromServer();
                } else if (movie.getTmdbId() > 0) {
                    loadTMDBData();
                } else if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                    searchAndLoadTMDBByTitle(movie.getTitle());
                }
            });
        } else {
            // Fallback: tenta diretamente se ivBackdrop não estiver disponível
            if (movie != null && movie.getId() != null && !movie.getId().isEmpty() && xtreamService != null) {
                loadMovieInfoFromServer();
            } else if (movie.getTmdbId() > 0) {
                loadTMDBData();
            } else if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                searchAndLoadTMDBByTitle(movie.getTitle());
            }
        }
        
        // Verificar progresso (banner)
        loadMovieProgress();
        
        // Configurar botão de favorito
        updateFavoriteButton();
        
        // Carregar recomendados
        loadRecommendedMovies();

        // In remote-control mode focus starts on the play button, so the first center press starts
        // playback.
        if (actionButtons != null && TouchFocusUtils.isControlMode(this)) {
            actionButtons.requestFocus();
        }
    }

    private String buildMovieBaseStreamUrl(String movieId) {
        try {
            if (xtreamService == null) return null;
            if (movieId == null || movieId.trim().isEmpty()) return null;

            String baseUrl = xtreamService.getServerUrl();
            String username = xtreamService.getUsername();
            String password = xtreamService.getPassword();

            if (baseUrl == null || baseUrl.trim().isEmpty()
                || username == null || username.trim().isEmpty()
                || password == null || password.trim().isEmpty()) {
                return null;
            }

            baseUrl = baseUrl.trim();
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = "http://" + baseUrl;
            }

            return baseUrl
                + "/movie/"
                + username.trim()
                + "/"
                + password.trim()
                + "/"
                + movieId.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Derives a stream URL from a movie-info reply. The first non-empty of stream_source,
     * stream_url and url wins if it is an absolute http(s) URL. Otherwise container_extension is
     * appended to the built base path: extension "mkv" and movie id 42 give
     * ".../movie/<user>/<password>/42.mkv". Returns null when movie_data is absent, the extension
     * is empty or "unknown" in any case, or no base can be built.
     */
    private String resolveMovieUrlFromMovieInfo(JSONObject movieInfo) {
        if (movieInfo == null) return null;
        JSONObject movieData = movieInfo.optJSONObject("movie_data");
        if (movieData == null) return null;

        String streamSource = movieData.optString("stream_source", "").trim();
        if (streamSource.isEmpty()) streamSource = movieData.optString("stream_url", "").trim();
        if (streamSource.isEmpty()) streamSource = movieData.optString("url", "").trim();
        if (!streamSource.isEmpty() && (streamSource.startsWith("http://") || streamSource.startsWith("https://"))) {
            return streamSource;
        }

        String containerExtension = movieData.optString("container_extension", "").trim();
        if (containerExtension.isEmpty() || "unknown".equalsIgnoreCase(containerExtension)) {
            return null;
        }

        String base = buildMovieBaseStreamUrl(movie != null ? movie.getId() : null);
        if (base == null || base.isEmpty()) return null;

        // A trailing known extension is dropped first, so a base that already ends in one does not
        // get a second.
        String withoutExt = base.replaceAll("\\.(mp4|m3u8|ts|mkv|avi)$", "");
        return withoutExt + "." + containerExtension;
    }

    /**
     * Local counterpart of resolveMovieUrlFromMovieInfo. VodPlaybackUrlResolver receives the
     * current URL, the extension token it carries and the built base path, and returns the URL to
     * play. playMovie consults it before any network request is made.
     */
    private String resolveLocalMoviePlaybackUrl() {
        String currentUrl = movie != null ? movie.getUrl() : null;
        String contentId = movie != null ? movie.getId() : null;
        String containerExtension = VodPlaybackUrlResolver.extractExtensionToken(currentUrl);
        String baseStreamUrl = buildMovieBaseStreamUrl(contentId);
        return VodPlaybackUrlResolver.resolvePlayableUrl(currentUrl, baseStreamUrl, containerExtension);
    }

    /**
     * Called by playMovie when the URL is empty, not http(s), or a bare movie path without
     * extension. It asks the server for movie info and, whatever parsing yields, calls playMovie
     * again. Because playMovie already raised playbackUrlResolveAttempts, that second call does
     * not come back here, so a URL that is still unusable ends in a toast.
     */
    private void resolvePlaybackUrlAndPlay(long startPosition, boolean showResumeChoicePopup) {
        if (movie == null || movie.getId() == null || movie.getId().trim().isEmpty() || xtreamService == null) {
            Toast.makeText(this, "Nao foi possivel iniciar a reproducao (URL indisponivel).", Toast.LENGTH_SHORT).show();
            return;
        }
        // A lookup is already running and its callback will start playback, so this call returns
        // without effect.
        if (isResolvingPlaybackUrl) {
            return;
        }
        isResolvingPlaybackUrl = true;
        Log.w(TAG, "⚠️ URL ausente/incompleta; resolvendo via getMovieInfo() id=" + movie.getId());
        xtreamService.getMovieInfo(movie.getId(), new XtreamCodesService.MovieInfoCallback() {
            @Override
            public void onSuccess(JSONObject movieInfo) {
                runOnUiThread(() -> {
                    try {
                        // A resolved URL overwrites the movie's URL. When nothing resolves, the
                        // old URL stays and playMovie reports failure on its second pass.
                        String resolved = resolveMovieUrlFromMovieInfo(movieInfo);
                        if (resolved != null && !resolved.trim().isEmpty()) {
                            movie.setUrl(resolved);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // The flag is cleared before playMovie runs, so that call is not stopped
                        // by the guard above.
                        isResolvingPlaybackUrl = false;
                    }
                    playMovie(startPosition, showResumeChoicePopup);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    isResolvingPlaybackUrl = false;
                    Log.e(TAG, "❌ Falha ao resolver URL via servidor: " + message);
                    // After a server error the locally built URL is tried before giving up. The
                    // user sees the unavailable toast only when that is empty too.
                    String localResolved = resolveLocalMoviePlaybackUrl();
                    if (localResolved != null && !localResolved.trim().isEmpty()) {
                        Log.w(TAG, "⚠️ MovieDetails fallback local aplicado após falha do servidor");
                        movie.setUrl(localResolved);
                        playMovie(startPosition, showResumeChoicePopup);
                        return;
                    }
                    Toast.makeText(
                        MovieDetailsActivity.this,
                        "Conteudo indisponivel no momento. Tente novamente mais tarde.",
                        Toast.LENGTH_SHORT
                    ).show();
                });
            }
        });
    }
    
    /**
     * Carrega o logo customizado na tela de detalhes do filme
     */
    private void loadCustomLogo() {
        // Logo priority: the cached logo file from AppThemeManager, then its remote URL, then the
        // bundled logo drawable. Both Glide loads use the bundled logo as placeholder and on
        // error. Any exception is logged and leaves the view as it was.
        try {
            ImageView ivLogo = findViewById(R.id.movie_details_logo);
            if (ivLogo != null) {
                AppThemeManager themeManager = AppThemeManager.getInstance(this);
                String logoUrl = themeManager.getLogoUrl();
                File cachedLogo = themeManager.getBestCachedLogoFile();

                if (cachedLogo != null && cachedLogo.exists()) {
                    Glide.with(this)
                        .load(cachedLogo)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .into(ivLogo);
                } else if (logoUrl != null && !logoUrl.isEmpty()) {
                    Glide.with(this)
                        .load(logoUrl)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .into(ivLogo);
                } else {
                    ivLogo.setImageResource(R.drawable.logo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar logo na tela de detalhes", e);
        }
    }

    /**
     * Copies the launch extras into a fresh ContentItem. Only the title is required; id, URL and
     * every other string may be null. Numeric extras default to 0, which later code reads as "no
     * duration" and "no TMDB id". Returns false only when movie_title is absent.
     */
    private boolean loadMovieFromIntent() {
        String movieTitle = getIntent().getStringExtra("movie_title");
        String movieId = getIntent().getStringExtra("movie_id");
        String movieUrl = getIntent().getStringExtra("movie_url");
        String posterUrl = getIntent().getStringExtra("movie_poster");
        String description = getIntent().getStringExtra("movie_description");
        String genre = getIntent().getStringExtra("movie_genre");
        int duration = getIntent().getIntExtra("movie_duration", 0);
        String rating = getIntent().getStringExtra("movie_rating");
        String releaseDate = getIntent().getStringExtra("movie_release");
        int tmdbId = getIntent().getIntExtra("movie_tmdb_id", 0);
        String directedBy = getIntent().getStringExtra("movie_directed");
        String cast = getIntent().getStringExtra("movie_cast");
        String backdropUrl = getIntent().getStringExtra("movie_backdrop");
        String movieGroup = getIntent().getStringExtra("movie_group");
        String categoryId = getIntent().getStringExtra("movie_category_id");
        streamingMode = getIntent().getStringExtra("streaming_mode");
        isKidsContext = getIntent().getBooleanExtra("from_kids", false);


        if (movieTitle == null) {
            Log.e(TAG, "❌ No movie title provided");
            return false;
        }

        movie = new ContentItem();
        movie.setId(movieId);
        movie.setTitle(movieTitle);
        movie.setUrl(movieUrl);
        movie.setPosterUrl(posterUrl);
        movie.setDescription(description);
        movie.setGenre(genre);
        movie.setDuration(duration);
        movie.setRating(rating);
        movie.setReleaseDate(releaseDate);
        movie.setTmdbId(tmdbId);
        movie.setDirectedBy(directedBy);
        movie.setCast(cast);
        movie.setBackdropUrl(backdropUrl);
        movie.setGroup(movieGroup);
        movieCategoryId = categoryId;
        // Fallback category: a group of "12|Action" gives category "12". A group without "|"
        // leaves the category empty.
        if (TextUtils.isEmpty(movieCategoryId) && !TextUtils.isEmpty(movieGroup) && movieGroup.contains("|")) {
            movieCategoryId = movieGroup.split("\\|", 2)[0].trim();
        }

        return true;
    }
    
    /**
     * Binds every view, falling back to legacy ids looked up by name. It configures the play and
     * favorite buttons and the recommendation row. It returns false when the title, backdrop or
     * play button is missing, so that onCreate can show the error dialog. Any exception is
     * reported through ErrorHandler and also yields false.
     */
    private boolean initViews() {
        try {
        ivBackdrop = findViewById(R.id.iv_backdrop);
        tvTitle = findViewById(R.id.tv_title);
        tvYear = findViewById(R.id.tv_year);
        tvDuration = findViewById(R.id.tv_duration);
        tvGenre = findViewById(R.id.tv_genre);
        tvRating = findViewById(R.id.tv_rating);
        tvSynopsis = findViewById(R.id.tv_synopsis);
        
        tvDirected = findViewById(R.id.tv_directed);
        tvCast = findViewById(R.id.tv_cast);
        bindLegacyMovieDetailViews();
        if (tvSynopsis != null) {
            // This resource limit does not last: updateBasicUI later calls
            // scheduleSynopsisAutoScroll, which sets the synopsis to two lines.
            int maxLines = getResources().getInteger(R.integer.movie_synopsis_max_lines);
            tvSynopsis.setMaxLines(maxLines);
            tvSynopsis.setEllipsize(TextUtils.TruncateAt.END);
            tvSynopsis.setSingleLine(false);
            tvSynopsis.setSelected(false);
            // The synopsis is unfocusable, so D-pad navigation moves between the buttons instead
            // of stopping on the text.
            tvSynopsis.setFocusable(false);
            tvSynopsis.setFocusableInTouchMode(false);
            tvSynopsis.setClickable(false);
            tvSynopsis.setLongClickable(false);
        }

        TextView tvLabelFilme = findViewById(R.id.tv_label_filme);
        if (tvLabelFilme != null) {
            tvLabelFilme.setText("FILME");
            tvLabelFilme.setVisibility(View.VISIBLE);
        }

        // Botão principal (Assistir/Continuar)
        actionButtons = findViewById(R.id.action_buttons);
        if (actionButtons == null) {
            // Legacy layouts may lack action_buttons, so the old id is looked up by name.
            // findViewByIdCompat returns null when no such id exists.
            actionButtons = findViewByIdCompat("btn_play");
            if (actionButtons != null) {
                Log.w(TAG, "Usando btn_play legado como Assistir (tipo=" + actionButtons.getClass().getSimpleName() + ")");
            }
        }
        
        // Encontrar o TextView dentro do botão
        if (actionButtons != null) {
            // The label is the button itself, or the first TextView found depth-first inside it.
            if (actionButtons instanceof TextView) {
                tvActionButtonText = (TextView) actionButtons;
            } else if (actionButtons instanceof ViewGroup) {
                tvActionButtonText = findTextViewInContainer((ViewGroup) actionButtons);
            }
            actionButtons.setClickable(true);
            actionButtons.setFocusable(true);
            actionButtons.setFocusableInTouchMode(true);
        } else {
            Log.e(TAG, "❌ Botão 'Assistir agora' não encontrado no layout!");
        }
        
        btnFavorite = findViewById(R.id.btn_favorite);
        ivFavoriteIcon = findViewById(R.id.iv_favorite_icon);
        // With no separate icon view, a favorite button that is itself an ImageView serves as its
        // own icon.
        if (ivFavoriteIcon == null && btnFavorite instanceof android.widget.ImageView) {
            ivFavoriteIcon = (android.widget.ImageView) btnFavorite; // Compatibilidade com layouts que já usam ImageView direto
        }
        // setupFavoriteButton runs here, before setupFocusAnimations at the end of this method. A
        // View holds one focus listener, so the later call decides how the favorite button reacts
        // to focus.
        if (btnFavorite != null && ivFavoriteIcon != null) {
            btnFavorite.setClickable(true);
            btnFavorite.setFocusable(true);
            btnFavorite.setFocusableInTouchMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                btnFavorite.setDefaultFocusHighlightEnabled(false);
            }
            setupFavoriteButton();
        } else {
            Log.e(TAG, "❌ Botão 'Favoritar' não encontrado no layout!");
        }
        
        rvRecommended = findViewById(R.id.rv_recommended);
        // smallestScreenWidthDp does not change with orientation, so the adapter choice holds for
        // the life of the screen.
        recommendedUsesCatalogLayout = isSw1440Bucket();
        if (recommendedUsesCatalogLayout) {
            ContentWithTitleAdapter catalogAdapter = new ContentWithTitleAdapter(
                new ArrayList<>(),
                this,
                false,
                R.layout.item_content_with_title_details
            );
            // Tapping a recommendation opens another instance of this activity on top of the
            // current one.
            catalogAdapter.setOnItemClickListener(item -> {
                if (item != null) {
                    openMovieDetails(item);
                }
            });
            recommendedAdapter = catalogAdapter;
        } else {
            ContentAdapter rankingAdapter = new ContentAdapter(
                new ArrayList<>(),
                this,
                false,
                true,
                R.layout.item_ranking
            );
            rankingAdapter.setOnItemClickListener(item -> {
                if (item != null) {
                    openMovieDetails(item);
                }
            });
            recommendedAdapter = rankingAdapter;
        }
        if (rvRecommended != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            // Prefetches ten items, the most the pickers ever return. The item animator is removed
            // so that list replacements appear without item animations.
            layoutManager.setInitialPrefetchItemCount(10);
            rvRecommended.setLayoutManager(layoutManager);
            rvRecommended.setAdapter(recommendedAdapter);
            rvRecommended.setHasFixedSize(false);
            rvRecommended.setItemViewCacheSize(12);
            rvRecommended.setItemAnimator(null);
        } else {
            Log.w(TAG, "rv_recommended ausente — seção de recomendados desativada");
        }

        View recommendedContainer = findViewById(R.id.recommended_container);
        // The section starts hidden. showRecommendedSection reveals it only when a non-empty list
        // arrives.
        if (recommendedContainer != null) {
            recommendedContainer.setVisibility(View.GONE);
        } else if (rvRecommended == null) {
            Log.w(TAG, "recommended_container ausente — layout pode estar incompleto");
        }

        // Only the title and backdrop are checked here; the synopsis is optional and the play
        // button is checked next.
        if (tvTitle == null || ivBackdrop == null) {
            Log.e(TAG, "❌ Critical UI missing: title=" + (tvTitle != null)
                + " backdrop=" + (ivBackdrop != null)
                + " synopsis=" + (tvSynopsis != null)
                + " actionButtons=" + (actionButtons != null));
            return false;
        }

        if (tvSynopsis == null) {
            Log.w(TAG, "Sinopse ausente no layout — continuando sem bloco de sinopse");
        }

        if (actionButtons == null) {
            Log.e(TAG, "Botão Assistir ausente (action_buttons e btn_play)");
            return false;
        }
        
        if (actionButtons != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            actionButtons.setDefaultFocusHighlightEnabled(false);
        }
        
        setupFocusAnimations();
        setupButtonListeners();
        return true;
        } catch (Exception e) {
            ErrorHandler.handleUIError("MovieDetailsActivity.initViews", e);
            return false;
        }
    }
    /**
     * Builds recommendations off the UI thread. It first tries the cached pools in
     * buildRecommendedMoviesPool. If those give nothing, it runs a full
     * XtreamDataManager.loadAllContent load and passes the result through the general picker. Each
     * stage re-checks the closing flags, because the screen can be destroyed while the background
     * thread or the load is still running.
     */
    private void loadRecommendedMovies() {
        if (movie == null) {
            return;
        }
        if (isFinishing || isDestroyed() || executorShuttingDown) return;
        
        executeInBackgroundSafely(() -> {
            if (isFinishing || isDestroyed() || executorShuttingDown) return;
            if (movie == null) {
                return;
            }
            // Preferir pool da grade (categoria/room); fallback para catálogo completo apenas se necessário
            final List<ContentItem> pool = buildRecommendedMoviesPool();
            // A non-empty pool is shown at once. An empty or failed chain falls through to the
            // full load below.
            if (pool != null && !pool.isEmpty()) {
                runOnUiThread(() -> {
                    if (isFinishing || isDestroyed() || executorShuttingDown) return;
                    showRecommendedSection(pool);
                });
                return;
            }

            // Fallback: bootstrap completo
            if (isFinishing || isDestroyed() || executorShuttingDown) return;
            XtreamDataManager dataManager = XtreamDataManager.getInstance(this);
            dataManager.loadAllContent(new XtreamDataManager.LoadCallback() {
                @Override
                public void onSuccess(XtreamDataManager.OrganizedContent content) {
                    if (isFinishing || isDestroyed() || executorShuttingDown) return;
                    List<ContentItem> allMovies = content != null ? content.getMovies() : null;
                    // The picking runs in this callback, and only the view update is posted with
                    // runOnUiThread.
                    List<ContentItem> recommendedMovies =
                        pickRecommendedFromPool(allMovies, movie.getGenre(), movie.getGroup(), false);

                    runOnUiThread(() -> {
                        if (isFinishing || isDestroyed() || executorShuttingDown) return;
                        showRecommendedSection(recommendedMovies);
                    });
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Erro ao carregar recomendados: " + error);
                    runOnUiThread(() -> {
                        if (isFinishing || isDestroyed() || executorShuttingDown) return;
                        View container = findViewById(R.id.recommended_container);
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                    });
                }
            });
        });
    }

    /**
     * Runs on the UI thread. A null or empty list hides the whole container. Otherwise the adapter
     * is updated first, and then the container and list are made visible.
     */
    private void showRecommendedSection(List<ContentItem> items) {
        View container = findViewById(R.id.recommended_container);
        if (items == null || items.isEmpty()) {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            Log.w(TAG, "RECOMMENDED_UI empty — seção oculta");
            return;
        }
        applyRecommendedList(items);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        if (rvRecommended != null) {
            rvRecommended.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "RECOMMENDED_UI shown count=" + items.size());
    }

    /**
     * Pool preferido: filmes da mesma categoria (room) / domain cache; último recurso filmes em destaque.
     */
    private List<ContentItem> buildRecommendedMoviesPool() {
        // Sources are tried in order, each only when the previous gave no picks. First come Room
        // items of the movie's category, with the category taken from the field, the group prefix
        // or the repository's lookup by id. Then Room's 300 most recent movies, the movie domain
        // cache, the in-memory organized content and the preloaded featured movies. Exceptions in
        // each source are logged and skipped, and an empty list comes back when all fail.
        final String currentId = movie != null ? trimOrNull(movie.getId()) : null;
        final String currentGenre = movie != null ? movie.getGenre() : null;
        final String currentGroup = movie != null ? movie.getGroup() : null;

        try {
            String accountKey = resolveCatalogAccountKey();
            // Room sources need an account key. Without one the method goes straight to the
            // XtreamDataManager caches.
            if (!TextUtils.isEmpty(accountKey)) {
                CatalogRepository repository = CatalogRepository.getInstance(this);
                String categoryId = movieCategoryId;
                if (TextUtils.isEmpty(categoryId) && currentGroup != null && currentGroup.contains("|")) {
                    categoryId = currentGroup.split("\\|", 2)[0].trim();
                }
                if (TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(currentId)) {
                    categoryId = repository.categoryIdForItem(accountKey, "MOVIES", currentId);
                }
                List<ContentItem> catPool = null;
                boolean sameCategoryPool = false;
                if (!TextUtils.isEmpty(categoryId)) {
                    catPool = repository.allItemsByCategory(accountKey, "MOVIES", categoryId);
                    // Only a non-empty category list uses the plain same-category picker.
                    // topRecent and every later source go through the genre/group/any picker.
                    sameCategoryPool = catPool != null && !catPool.isEmpty();
                    Log.i(TAG, "RECOMMENDED_POOL room categoryId=" + categoryId
                        + " size=" + (catPool != null ? catPool.size() : 0));
                }
                if (catPool == null || catPool.isEmpty()) {
                    catPool = repository.topRecent(accountKey, "MOVIES", 300);
                    Log.i(TAG, "RECOMMENDED_POOL room topRecent size="
                        + (catPool != null ? catPool.size() : 0));
                    sameCategoryPool = false;
                }
                List<ContentItem> picked = pickRecommendedFromPool(catPool, currentGenre, currentGroup, sameCategoryPool);
                if (picked != null && !picked.isEmpty()) {
                    return picked;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "RECOMMENDED_POOL room failed: " + e.getMessage());
        }

        try {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(this);
            List<ContentItem> domainMovies = dataManager.getMoviesDomainCache();
            List<ContentItem> picked = pickRecommendedFromPool(domainMovies, currentGenre, currentGroup, false);
            if (picked != null && !picked.isEmpty()) {
                Log.i(TAG, "RECOMMENDED_POOL domainCache size=" + picked.size());
                return picked;
            }
            XtreamDataManager.OrganizedContent cached = dataManager.getCachedOrganizedContent();
            if (cached != null) {
                picked = pickRecommendedFromPool(cached.getMovies(), currentGenre, currentGroup, false);
                if (picked != null && !picked.isEmpty()) {
                    Log.i(TAG, "RECOMMENDED_POOL memCache size=" + picked.size());
                    return picked;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "RECOMMENDED_POOL domain failed: " + e.getMessage());
        }

        try {
            List<ContentItem> featured = FeaturedContentPreloader.getFeaturedMovies(this);
            // Featured movies are passed with no genre or group, so only the third, "any movie"
            // pass fills the list.
            List<ContentItem> picked = pickRecommendedFromPool(featured, null, null, false);
            if (picked != null && !picked.isEmpty()) {
                Log.i(TAG, "RECOMMENDED_POOL featured size=" + picked.size());
                return picked;
            }
        } catch (Exception e) {
            Log.w(TAG, "RECOMMENDED_POOL featured failed: " + e.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Dispatches to one of two pickers, each capped at 10 items and excluding the current movie. A
     * null or empty pool, or no movie, yields an empty list.
     */
    private List<ContentItem> pickRecommendedFromPool(
        List<ContentItem> pool,
        String currentGenre,
        String currentGroup,
        boolean samePoolAsCurrent
    ) {
        if (pool == null || pool.isEmpty() || movie == null) {
            return new ArrayList<>();
        }
        String currentId = trimOrNull(movie.getId());
        if (samePoolAsCurrent) {
            return getRecommendedFromSameCategoryPool(pool, currentId, 10);
        }
        return getRecommendedMoviesUnique(pool, currentId, currentGenre, currentGroup, 10);
    }

    /**
     * Fills up to maxItems in three passes over the same pool: same genre (case-insensitive), then
     * same group (exact match), then anything. The shared seen set keeps a movie, or another
     * variant with the same key, from being added twice across passes. Items without a key are
     * skipped. Example: with 4 genre matches and 3 group matches in a pool of 50, the third pass
     * adds the first 3 remaining movies, for a total of 10.
     */
    private List<ContentItem> getRecommendedMoviesUnique(
        List<ContentItem> allMovies,
        String currentMovieId,
        String currentGenre,
        String currentGroup,
        int maxItems
    ) {
        List<ContentItem> recommended = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The current movie is excluded by its variant-aware key, so a "4K" copy of the same film
        // is skipped too. When the movie has no key, an "id:" key built from its id is used
        // instead.
        String currentKey = buildRecommendedKey(movie);
        if (currentKey == null || currentKey.isEmpty()) {
            if (currentMovieId != null && !currentMovieId.trim().isEmpty()) {
                currentKey = ("id:" + currentMovieId.trim()).toLowerCase();
            }
        }
        
        // PRIORIDADE 1: Filmes do mesmo gênero (filtrar duplicados e o atual)
        if (currentGenre != null && !currentGenre.isEmpty()) {
            for (ContentItem item : allMovies) {
                if (recommended.size() >= maxItems) break;
                if (item == null) continue;
                String key = buildRecommendedKey(item);
                if (key == null || key.isEmpty()) continue;
                if (currentKey != null && key.equals(currentKey)) continue;
                if (seen.contains(key)) continue;
                
                if (item.getGenre() != null && item.getGenre().equalsIgnoreCase(currentGenre)) {
                    recommended.add(item);
                    seen.add(key);
                }
            }
        }
        
        // PRIORIDADE 2: Se ainda não tem 10, adicionar da mesma categoria (filtrar duplicados e o atual)
        if (recommended.size() < maxItems && currentGroup != null && !currentGroup.isEmpty()) {
            for (ContentItem item : allMovies) {
                if (recommended.size() >= maxItems) break;
                if (item == null) continue;
                String key = buildRecommendedKey(item);
                if (key == null || key.isEmpty()) continue;
                if (currentKey != null && key.equals(currentKey)) continue;
                if (seen.contains(key)) continue;
                
                if (item.getGroup() != null && item.getGroup().equals(currentGroup)) {
                    recommended.add(item);
                    seen.add(key);
                }
            }
        }
        
        // PRIORIDADE 3: Se ainda não tem 10, adicionar qualquer filme (filtrar duplicados e o atual)
        if (recommended.size() < maxItems) {
            for (ContentItem item : allMovies) {
                if (recommended.size() >= maxItems) break;
                if (item == null) continue;
                String key = buildRecommendedKey(item);
                if (key == null || key.isEmpty()) continue;
                if (currentKey != null && key.equals(currentKey)) continue;
                if (seen.contains(key)) continue;
                
                recommended.add(item);
                seen.add(key);
            }
        }
        
        // Avisar quando não há filmes suficientes
        if (recommended.size() < maxItems) {
            // Only logged; callers receive the shorter list.
            Log.w(TAG, "⚠️ Apenas " + recommended.size() + " filmes únicos encontrados de " + maxItems + " solicitados (total disponível: " + allMovies.size() + ")");
        }
        
        return recommended;
    }

    /**
     * Picker for a pool already limited to the movie's category. It keeps pool order and skips
     * nulls, the current movie by id and by key, and later items whose key repeats. Items without
     * a key get an "id:" key here before being dropped.
     */
    private List<ContentItem> getRecommendedFromSameCategoryPool(
        List<ContentItem> categoryMovies,
        String currentMovieId,
        int maxItems
    ) {
        List<ContentItem> recommended = new ArrayList<>();
        if (categoryMovies == null || categoryMovies.isEmpty()) return recommended;
        Set<String> seen = new HashSet<>();
        final String currentId = currentMovieId != null ? currentMovieId.trim() : null;
        String currentKey = buildRecommendedKey(movie);
        if ((currentKey == null || currentKey.isEmpty()) && currentId != null && !currentId.isEmpty()) {
            currentKey = ("id:" + currentId).toLowerCase();
        }
        
        for (ContentItem item : categoryMovies) {
            if (recommended.size() >= maxItems) break;
            if (item == null) continue;
            // Compares the trimmed current id with the item's id as stored. The key comparison
            // below catches copies that carry a different id.
            if (currentId != null && currentId.equals(item.getId())) continue;
            String key = buildRecommendedKey(item);
            if (key == null || key.isEmpty()) {
                key = item.getId() != null ? ("id:" + item.getId().trim()).toLowerCase() : null;
            }
            if (key == null || key.isEmpty()) continue;
            if (currentKey != null && key.equals(currentKey)) continue;
            if (seen.contains(key)) continue;
            recommended.add(item);
            seen.add(key);
        }
        
        if (recommended.size() < maxItems) {
            Log.w(TAG, "⚠️ Categoria retornou " + recommended.size() + "/" + maxItems
                + " recomendados (pool=" + categoryMovies.size() + ")");
        }
        
        return recommended;
    }

    /**
     * Key that collapses variants. The year comes from the year field, else the first four
     * characters of the release date, else a 19xx/20xx number in the title. A title "Matrix (1999)
     * [4K] Dublado" with no year, release date or type normalizes to "matrix" with loose year
     * "1999", giving "t:matrix|y:1999|tp:". A title that normalizes to nothing falls back to
     * "id:<id>", and null comes back when neither exists.
     */
    private String buildRecommendedKey(ContentItem item) {
        if (item == null) return null;
        // Preferir título + ano + tipo para evitar duplicar variantes do mesmo filme.
        String titleKey = normalizeTitleForKey(item.getTitle());
        String yearKey = safeLower(item.getYear());
        if (yearKey == null || yearKey.isEmpty()) {
            yearKey = safeLower(extractYear(item.getReleaseDate()));
        }
        if (yearKey == null || yearKey.isEmpty()) {
            yearKey = safeLower(extractYearLoose(item.getTitle()));
        }
        String typeKey = safeLower(item.getType());
        if (titleKey != null && !titleKey.isEmpty()) {
            String yearValue = (yearKey == null) ? "" : yearKey;
            String typeValue = (typeKey == null) ? "" : typeKey;
            String composed = "t:" + titleKey + "|y:" + yearValue + "|tp:" + typeValue;
            return composed.toLowerCase();
        }
        String id = safeLower(item.getId());
        if (id != null && !id.isEmpty()) {
            return "id:" + id;
        }
        return null;
    }

    private String safeLower(String value) {
        return value == null ? null : value.trim().toLowerCase();
    }

    private String normalizeTitleForKey(String title) {
        if (title == null) return null;
        // Accents are split off by NFD and removed before lowercasing and tag stripping, so
        // "Português" and "portugues" reduce to the same text.
        String normalized = Normalizer.normalize(title, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}", "");
        normalized = normalized.toLowerCase();
        normalized = VARIANT_PATTERN.matcher(normalized).replaceAll(" ");
        // Remove conteúdos entre parênteses/colchetes (ex.: (4K), [HD], (2023))
        normalized = normalized.replaceAll("\\(.*?\\)", " ");
        // Bracketed text is removed after the tags, so "(2023)" or "[ ]" left behind by a stripped
        // "[HD]" leave no residue.
        normalized = normalized.replaceAll("\\[.*?\\]", " ");
        // Remover caracteres não alfanuméricos
        normalized = normalized.replaceAll("[^a-z0-9]+", " ");
        // Only runs of a-z and 0-9 joined by single spaces remain. An input with nothing left
        // returns null.
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Returns the first four-digit run from 1900 to 2099 anywhere in the text: "Movie 2019 HD"
     * gives "2019". There are no word boundaries, so "12019" also yields "2019".
     */
    private String extractYearLoose(String value) {
        if (value == null) return null;
        try {
            Matcher m = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(value);
            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception ignored) {}
        return null;
    }
    
    /**
     * Fills the hero synchronously from the Intent data, so the screen is complete before any
     * network reply arrives. The TMDB request started here is separate from any that onCreate
     * starts through the server path.
     */
    private void setupBannerHero() {
        // Atualizar informações básicas imediatamente
        updateBasicUI();
        
        // Carregar backdrop imediatamente
        loadFullScreenBackdrop();
        
        // Se tiver TMDB ID, carregar dados completos depois
        if (movie.getTmdbId() > 0) {
            loadTMDBData();
        }
    }

    
    /**
     * Every field shows its value or "N/A" and stays visible, so the layout keeps its shape.
     * tvDuration, tvDirected and tvCast are used without null checks, so the layout must provide
     * them.
     */
    private void updateBasicUI() {
        setTextOrDefault(tvTitle, movie.getTitle(), "N/A");
        
        String year = extractYear(movie.getReleaseDate());
        setTextOrDefault(tvYear, year, "N/A");
        
        // Duration is in seconds: 5400 shows "1h 30m".
        if (movie.getDuration() > 0) {
            tvDuration.setText(formatDuration(movie.getDuration()));
        } else {
            tvDuration.setText("N/A");
        }
        tvDuration.setVisibility(View.VISIBLE);
        
        setTextOrDefault(tvGenre, movie.getGenre(), "N/A");
        setTextOrDefault(tvRating, movie.getRating(), "N/A");
        setTextOrDefault(tvSynopsis, movie.getDescription(), "N/A");
        scheduleSynopsisAutoScroll();
        
        if (movie.getDirectedBy() != null && !movie.getDirectedBy().isEmpty()) {
            tvDirected.setText("Direção: " + movie.getDirectedBy());
        } else {
            tvDirected.setText("Direção: N/A");
        }
        tvDirected.setVisibility(View.VISIBLE);
        
        if (movie.getCast() != null && !movie.getCast().isEmpty()) {
            tvCast.setText("Elenco: " + movie.getCast());
        } else {
            tvCast.setText("Elenco: N/A");
        }
        tvCast.setVisibility(View.VISIBLE);
    }
    
    /**
     * Chooses the hero image. A usable backdrop loads at 1280x720, and Glide's error chain falls
     * back to the poster at 600x900 and then to the placeholder. With no backdrop, the poster is
     * loaded directly. The literal strings "null" and "NULL" count as missing. Callers run this
     * again whenever a better backdrop or poster arrives, and Glide replaces the earlier request
     * on the same view.
     */
    private void loadFullScreenBackdrop() {
        // Verificar se Activity ainda está válida antes de usar Glide
        if (isFinishing() || isDestroyed() || ivBackdrop == null || movie == null) {
            Log.w(TAG, "⚠️ loadFullScreenBackdrop ignorado: Activity destruída ou views inválidas");
            return;
        }
        
        // Priorizar backdropUrl (horizontal), cair em posterUrl como fallback
        String backdrop = movie.getBackdropUrl();
        String poster = movie.getPosterUrl();
        
        // RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha; both hero loads
        // ask for it.
        if (backdrop != null && !backdrop.isEmpty() &&
            !backdrop.equals("null") && !backdrop.equals("NULL")) {
            // Imagem pequena para viewport do hero
            Glide.with(this)
                .load(TmdbImageGate.resolveLoadUrl(backdrop))
                .format(DecodeFormat.PREFER_RGB_565)
                .override(1280, 720)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholderfs)
                .transform(new TopCropTransformation()) // Crop para preencher viewport
                .error(Glide.with(this)
                    .load(TmdbImageGate.resolveLoadUrl(poster))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(600, 900)
                    .placeholder(R.drawable.placeholderfs)
                    .transform(new TopCropTransformation()) // Crop no fallback também
                    .error(R.drawable.placeholderfs))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(ivBackdrop);
            MigrationFlags.log("MovieDetails hero backdrop small image 1280x720");
        } else if (poster != null && !poster.isEmpty()) {
            // Fallback: poster em tamanho pequeno
            Glide.with(this)
                .load(TmdbImageGate.resolveLoadUrl(poster))
                .format(DecodeFormat.PREFER_RGB_565)
                .override(600, 900)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholderfs)
                .transform(new TopCropTransformation()) // Crop para preencher viewport
                .error(R.drawable.placeholderfs)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(ivBackdrop);
            MigrationFlags.log("MovieDetails hero fallback poster small image 600x900");
        } else {
            // With no image source at all, the placeholder drawable stays.
            ivBackdrop.setImageResource(R.drawable.placeholderfs);
        }
    }
    
    /**
     * Fetches TMDB details for the stored id and, on the UI thread, fills only fields that are
     * empty or "N/A". The backdrop is the exception: any usable TMDB backdrop replaces it. Without
     * an id this becomes a title search. On error it also searches by title, and that search comes
     * back here only with a different id, so the error path ends.
     */
    private void loadTMDBData() {
        if (movie.getTmdbId() <= 0) {

            // Tentar buscar pelo título se não tiver tmdbId
            if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                searchAndLoadTMDBByTitle(movie.getTitle());
            }
            return;
        }
        
        tmdbService.getMovieDetails(movie.getTmdbId(), new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem item) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {

                // Atualizar apenas campos vazios (não sobrescrever dados do servidor)
                String backdrop = item.getBackdropUrl();
                
                // The hero is reloaded only when TMDB supplies a usable backdrop; the string
                // checks match loadFullScreenBackdrop.
                if (backdrop != null && !backdrop.isEmpty() &&
                    !backdrop.equals("null") && !backdrop.equals("NULL")) {
                    movie.setBackdropUrl(backdrop);
                    if (!isFinishing() && !isDestroyed()) {
                        loadFullScreenBackdrop(); // Recarregar com backdrop horizontal
                    }
                }
                
                // Atualizar poster e outros dados APENAS se estiverem vazios
                if ((movie.getPosterUrl() == null || movie.getPosterUrl().isEmpty()) &&
                    item.getPosterUrl() != null && !item.getPosterUrl().isEmpty()) {
                    movie.setPosterUrl(item.getPosterUrl());
                }
                
                if ((movie.getDescription() == null || movie.getDescription().isEmpty()) &&
                    item.getDescription() != null && !item.getDescription().isEmpty()) {
                    movie.setDescription(item.getDescription());
                    setTextOrHide(tvSynopsis, item.getDescription());
                }
                
                if ((movie.getGenre() == null || movie.getGenre().isEmpty() || "N/A".equals(movie.getGenre())) &&
                    item.getGenre() != null && !item.getGenre().isEmpty()) {
                    movie.setGenre(item.getGenre());
                    setTextOrHide(tvGenre, item.getGenre());
                }
                
                if (movie.getDuration() <= 0 && item.getDuration() > 0) {
                    movie.setDuration(item.getDuration());
                    tvDuration.setText(formatDuration(item.getDuration()));
                    tvDuration.setVisibility(View.VISIBLE);
                }
                
                if ((movie.getReleaseDate() == null || movie.getReleaseDate().isEmpty()) &&
                    item.getReleaseDate() != null && !item.getReleaseDate().isEmpty()) {
                    movie.setReleaseDate(item.getReleaseDate());
                    String year = extractYear(item.getReleaseDate());
                    setTextOrHide(tvYear, year);
                }
                
                if ((movie.getRating() == null || movie.getRating().isEmpty() || "N/A".equals(movie.getRating())) &&
                    item.getRating() != null && !item.getRating().isEmpty()) {
                    movie.setRating(item.getRating());
                    setTextOrHide(tvRating, item.getRating());
                }
                
                if ((movie.getDirectedBy() == null || movie.getDirectedBy().isEmpty() || "N/A".equals(movie.getDirectedBy())) &&
                    item.getDirectedBy() != null && !item.getDirectedBy().isEmpty()) {
                    movie.setDirectedBy(item.getDirectedBy());
                    tvDirected.setText("Direção: " + item.getDirectedBy());
                    tvDirected.setVisibility(View.VISIBLE);
                }
                
                if ((movie.getCast() == null || movie.getCast().isEmpty() || "N/A".equals(movie.getCast())) &&
                    item.getCast() != null && !item.getCast().isEmpty()) {
                    movie.setCast(item.getCast());
                    tvCast.setText("Elenco: " + item.getCast());
                    tvCast.setVisibility(View.VISIBLE);
                }
                    } else {
                        Log.w(TAG, "⚠️ TMDB callback ignorado: Activity destruída");
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                Log.w(TAG, "⚠️ TMDB error: " + error + " - tentando buscar pelo título...");
                // Tentar buscar pelo título em caso de erro
                if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                    searchAndLoadTMDBByTitle(movie.getTitle());
                }
            }
        });
    }
    
    /**
     * Carrega informações do filme diretamente do servidor Xtream
     */
    private void loadMovieInfoFromServer() {
        // Entry point for server metadata. Without an id or a service it goes straight to TMDB by
        // id or by title. Resetting the retry counter gives each new request its full retry
        // budget, and retries call the attempt method directly so the counter keeps counting.
        if (movie == null || movie.getId() == null || movie.getId().isEmpty() || xtreamService == null) {
            Log.w(TAG, "⚠️ Não é possível buscar informações do servidor - tentando TMDB...");
            if (movie.getTmdbId() > 0) {
                loadTMDBData();
            } else if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                searchAndLoadTMDBByTitle(movie.getTitle());
            }
            return;
        }
        
        currentMovieInfoRetry = 0;
        loadMovieInfoFromServerAttempt();
    }
    
    /**
     * Makes one movie-info request. On success it first repairs the stream URL from movie_data. It
     * then applies the server's director, cast, genre, plot, duration and TMDB id over what the
     * Intent gave, and finally asks TMDB to fill what the server left empty. A missing "info"
     * object, or any exception while parsing, falls back to TMDB alone.
     */
    private void loadMovieInfoFromServerAttempt() {
        // Verificar se Activity ainda está válida
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        xtreamService.getMovieInfo(movie.getId(), new XtreamCodesService.MovieInfoCallback() {
            @Override
            public void onSuccess(JSONObject movieInfo) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        try {
                            // Xtream retorna a estrutura: { "info": {...}, "movie_data": {...} }
                            JSONObject info = movieInfo.optJSONObject("info");
                            JSONObject movieData = movieInfo.optJSONObject("movie_data");
                            
                            if (info == null) {
                                Log.w(TAG, "⚠️ Objeto 'info' não encontrado no JSON do servidor");
                                loadTMDBFallback();
                                return;
                            }

                            if (movieData != null) {
                                // Same source precedence as resolveMovieUrlFromMovieInfo:
                                // stream_source, then stream_url, then url. Only absolute http(s)
                                // values are used directly.
                                String streamSource = movieData.optString("stream_source", "").trim();
                                if (streamSource.isEmpty()) {
                                    streamSource = movieData.optString("stream_url", "").trim();
                                }
                                if (streamSource.isEmpty()) {
                                    streamSource = movieData.optString("url", "").trim();
                                }
                                if (!streamSource.isEmpty() &&
                                    (streamSource.startsWith("http://") || streamSource.startsWith("https://"))) {
                                    movie.setUrl(streamSource);
                                } else {
                                    String containerExtension = movieData.optString("container_extension", "").trim();
                                    if (!containerExtension.isEmpty() && !containerExtension.equals("unknown")) {
                                        // The existing movie URL serves as the base here, and the
                                        // built base path is used only when that URL is empty. A
                                        // URL ending in ".ts" with extension "mkv" becomes the
                                        // same URL ending in ".mkv".
                                        String baseUrl = movie.getUrl();
                                        if (baseUrl == null || baseUrl.isEmpty()) {
                                            baseUrl = buildMovieBaseStreamUrl(movie.getId());
                                        }
                                        if (baseUrl != null && !baseUrl.isEmpty()) {
                                            String baseWithoutExtension = baseUrl.replaceAll("\\.(mp4|m3u8|ts|mkv|avi)$", "");
                                            String updatedUrl = baseWithoutExtension + "." + containerExtension;
                                            movie.setUrl(updatedUrl);
                                        }
                                    }
                                }
                            }
                            
                            // PRIORIDADE 1: Dados do servidor Xtream
                            String directedBy = info.optString("director", "").trim();
                            // Each field has a fallback key: cast then actors, plot then
                            // description, duration_secs then duration. formatDuration reads the
                            // duration as seconds.
                            String rawCast = info.optString("cast", "").trim();
                            String cast = rawCast.isEmpty() ? info.optString("actors", "").trim() : rawCast;
                            String genre = info.optString("genre", "").trim();
                            String rawPlot = info.optString("plot", "").trim();
                            String description = rawPlot.isEmpty() ? info.optString("description", "").trim() : rawPlot;
                            int duration = info.optInt("duration_secs", 0);
                            if (duration == 0) {
                                duration = info.optInt("duration", 0);
                            }
                            // tmdb_id may arrive as a string or a number. A blank or non-numeric
                            // string leaves 0, and 0 keeps whatever TMDB id the Intent supplied.
                            int tmdbId = 0;
                            if (info.has("tmdb_id")) {
                                Object tmdbObj = info.opt("tmdb_id");
                                if (tmdbObj instanceof String) {
                                    String tmdbStr = ((String) tmdbObj).trim();
                                    if (!tmdbStr.isEmpty()) {
                                        try {
                                            tmdbId = Integer.parseInt(tmdbStr);
                                        } catch (NumberFormatException e) {
                                            Log.w(TAG, "Erro ao converter tmdb_id: " + tmdbStr);
                                        }
                                    }
                                } else if (tmdbObj instanceof Number) {
                                    tmdbId = ((Number) tmdbObj).intValue();
                                }
                            }
                            
                            // Atualizar tmdbId se encontrado
                            if (tmdbId > 0) {
                                movie.setTmdbId(tmdbId);
                            }
                            
                            // Aplicar dados do servidor Xtream quando presentes
                            if (directedBy != null && !directedBy.isEmpty()) {
                                // Unlike the TMDB paths, non-empty server values overwrite the
                                // fields even when they already hold data, so the server wins over
                                // Intent data.
                                movie.setDirectedBy(directedBy);
                                tvDirected.setText("Direção: " + directedBy);
                                tvDirected.setVisibility(View.VISIBLE);
                            }
                            
                            if (cast != null && !cast.isEmpty()) {
                                movie.setCast(cast);
                                tvCast.setText("Elenco: " + cast);
                                tvCast.setVisibility(View.VISIBLE);
                            }
                            
                            if (genre != null && !genre.isEmpty()) {
                                movie.setGenre(genre);
                                setTextOrHide(tvGenre, genre);
                            }
                            
                            if (description != null && !description.isEmpty()) {
                                movie.setDescription(description);
                                setTextOrHide(tvSynopsis, description);
                            }
                            
                            if (duration > 0) {
                                movie.setDuration(duration);
                                tvDuration.setText(formatDuration(duration));
                                tvDuration.setVisibility(View.VISIBLE);
                            }
                            
                            // LOGO/POSTER: Verificar múltiplos campos possíveis
                            String logoCover = info.optString("cover", "").trim();
                            // Cover keys are tried in the order cover, image, movie_image, then
                            // movie_data's cover. The result becomes the poster only when it
                            // starts with "http" and no poster is set yet, and then the hero is
                            // reloaded.
                            if (logoCover.isEmpty()) {
                                logoCover = info.optString("image", "").trim();
                            }
                            if (logoCover.isEmpty()) {
                                logoCover = info.optString("movie_image", "").trim();
                            }
                            if (movieData != null && logoCover.isEmpty()) {
                                logoCover = movieData.optString("cover", "").trim();
                            }
                            
                            // Atualizar poster se encontrado e não estiver já definido
                            boolean hasValidLogo = logoCover != null && !logoCover.isEmpty() && 
                                                  logoCover.startsWith("http") && 
                                                  !logoCover.equalsIgnoreCase("null");
                            boolean needsPoster = movie.getPosterUrl() == null || 
                                                movie.getPosterUrl().isEmpty() || 
                                                movie.getPosterUrl().equals("null");
                            
                            if (hasValidLogo && needsPoster) {
                                movie.setPosterUrl(logoCover);
                                loadFullScreenBackdrop(); // Recarregar para atualizar o hero
                            }
                            
                            // BUSCA NO TMDB: buscar dados complementares
                            int effectiveTmdbId = tmdbId > 0 ? tmdbId : movie.getTmdbId();
                            if (effectiveTmdbId > 0) {
                                // The server values are passed on, so that fillEmptyFieldsFromTMDB
                                // can tell which fields the server already supplied. duration is
                                // copied because the lambda needs an effectively final value.
                                int finalDuration = duration;
                                tmdbService.getMovieDetails(effectiveTmdbId, new TMDBService.TMDBCallback() {
                                    @Override
                                    public void onSuccess(ContentItem tmdbItem) {
                                        runOnUiThread(() -> {
                                            if (!isFinishing() && !isDestroyed()) {
                                                if (tmdbItem != null) {
                                                    // Preencher campos vazios com dados do TMDB
                                                    fillEmptyFieldsFromTMDB(tmdbItem, directedBy, cast, genre, description, finalDuration);
                                                } else {
                                                    Log.w(TAG, "⚠️ TMDB retornou dados NULL");
                                                }
                                            } else {
                                                Log.w(TAG, "⚠️ TMDB callback ignorado: Activity destruída");
                                            }
                                        });
                                    }
                                    
                                    @Override
                                    public void onError(String error) {
                                        runOnUiThread(() -> {
                                            if (!isFinishing() && !isDestroyed()) {
                                                Log.w(TAG, "⚠️ Falha ao buscar detalhes completos do TMDB: " + error);
                                                // Tentar buscar TMDB pelo nome se o tmdbId não funcionou
                                                if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
                                                    searchTMDBByNameForMovie(directedBy, cast, genre, description, finalDuration);
                                                }
                                            } else {
                                                Log.w(TAG, "⚠️ TMDB error callback ignorado: Activity destruída");
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Sem tmdbId, buscar pelo nome do filme
                                searchTMDBByNameForMovie(directedBy, cast, genre, description, duration);
                            }
                            
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Erro ao processar informações do servidor", e);
                            loadTMDBFallback();
                        }
                    } else {
                        Log.w(TAG, "⚠️ Servidor callback ignorado: Activity destruída");
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Log.w(TAG, "⚠️ Erro ao buscar informações do servidor: " + error + " - tentando TMDB...");
                        // Only transient errors are retried, with linear backoff: 400 ms after the
                        // first failure and 800 ms after the second. A third failure, or any other
                        // error, goes to TMDB.
                        if (isTransientMovieInfoError(error) && currentMovieInfoRetry < MAX_MOVIE_INFO_RETRIES) {
                            currentMovieInfoRetry++;
                            long delayMs = 400L * currentMovieInfoRetry;
                            retryHandler.postDelayed(() -> loadMovieInfoFromServerAttempt(), delayMs);
                            return;
                        }
                        loadTMDBFallback();
                    } else {
                        Log.w(TAG, "⚠️ Servidor error callback ignorado: Activity destruída");
                    }
                });
            }
        });
    }

    private boolean isTransientMovieInfoError(String error) {
        // Null or blank messages count as transient. Otherwise the lowercased message is checked
        // for "cancelad", "timeout", "500", "502" or "503". Locale.ROOT makes the lowercasing
        // independent of the device language.
        if (error == null || error.trim().isEmpty()) return true;
        String lower = error.toLowerCase(Locale.ROOT);
        return lower.contains("cancelad")
            || lower.contains("timeout")
            || lower.contains("503")
            || lower.contains("502")
            || lower.contains("500");
    }
    
    /**
     * Método auxiliar para fallback TMDB quando servidor falha
     */
    private void loadTMDBFallback() {
        // Prefers the TMDB id, then a title search; with neither, nothing happens.
        if (movie.getTmdbId() > 0) {
            loadTMDBData();
        } else if (movie.getTitle() != null && !movie.getTitle().isEmpty()) {
            searchAndLoadTMDBByTitle(movie.getTitle());
        }
    }
    
    /**
     * Title search used after server metadata. The title is cleaned by
     * TMDBService.cleanNameForSearch and searched. The hit's id then drives a full details
     * request. Whichever item is available is merged through fillEmptyFieldsFromTMDB: the full
     * details, or the search hit when details fail. A blank cleaned name or a failed search ends
     * quietly.
     */
    private void searchTMDBByNameForMovie(final String serverDirected, final String serverCast, 
                                          final String serverGenre, final String serverDescription, 
                                          final int serverDuration) {
        if (movie == null || movie.getTitle() == null || tmdbService == null) {
            return;
        }
        
        String cleanName = TMDBService.cleanNameForSearch(movie.getTitle());
        if (cleanName.isEmpty()) {
            return;
        }
        
        tmdbService.searchMovie(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbItem) {
                // Se encontrou pelo nome, buscar detalhes completos usando o ID
                if (tmdbItem != null && tmdbItem.getTmdbId() > 0) {
                    tmdbService.getMovieDetails(tmdbItem.getTmdbId(), new TMDBService.TMDBCallback() {
                        @Override
                        public void onSuccess(ContentItem fullTmdbItem) {
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    fillEmptyFieldsFromTMDB(fullTmdbItem, serverDirected, serverCast, serverGenre, serverDescription, serverDuration);
                                } else {
                                    Log.w(TAG, "⚠️ TMDB callback ignorado: Activity destruída");
                                }
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    fillEmptyFieldsFromTMDB(tmdbItem, serverDirected, serverCast, serverGenre, serverDescription, serverDuration);
                                } else {
                                    Log.w(TAG, "⚠️ TMDB callback ignorado: Activity destruída");
                                }
                            });
                        }
                    });
                } else {
                    // Preencher com dados básicos do TMDB (mesmo sem ID)
                    if (!isFinishing() && !isDestroyed()) {
                        // A hit without a TMDB id is merged as it is, so only the fields the
                        // search returned can fill gaps.
                        fillEmptyFieldsFromTMDB(tmdbItem, serverDirected, serverCast, serverGenre, serverDescription, serverDuration);
                    }
                }
            }
            
            @Override
            public void onError(String error) {
                Log.w(TAG, "⚠️ TMDB search by name failed: " + error);
            }
        });
    }
    
    /**
     * Preenche campos vazios com dados do TMDB
     */
    private void fillEmptyFieldsFromTMDB(ContentItem tmdbItem, String serverDirected, String serverCast,
                                         String serverGenre, String serverDescription, int serverDuration) {
        // Merge rules per field: a TMDB value is used only when the screen's field is empty or
        // "N/A" and the server sent nothing for it; otherwise a server value fills a field that is
        // still empty. The backdrop is replaced by any usable TMDB backdrop, and poster, release
        // date and rating ignore the server arguments. Example: server genre "" and movie genre
        // "N/A" with TMDB genre "Drama" shows "Drama", while server genre "Ação" keeps TMDB's out.
        if (movie == null || tmdbItem == null || isFinishing() || isDestroyed()) {
            Log.w(TAG, "⚠️ fillEmptyFieldsFromTMDB ignorado: Activity destruída ou dados inválidos");
            return;
        }
        
        // Atualizar backdrop se disponível (sempre tentar atualizar se disponível)
        String backdrop = tmdbItem.getBackdropUrl();
        if (backdrop != null && !backdrop.isEmpty() && !backdrop.equals("null") && !backdrop.equals("NULL")) {
            movie.setBackdropUrl(backdrop);
            if (!isFinishing() && !isDestroyed()) {
                loadFullScreenBackdrop();
            }
        }
        
        // Atualizar poster se não estiver preenchido
        if ((movie.getPosterUrl() == null || movie.getPosterUrl().isEmpty()) &&
            tmdbItem.getPosterUrl() != null && !tmdbItem.getPosterUrl().isEmpty()) {
            movie.setPosterUrl(tmdbItem.getPosterUrl());
        }
        
        // Descrição/Plot: FORÇAR atualização se veio vazio do servidor
        if ((movie.getDescription() == null || movie.getDescription().isEmpty() || "N/A".equals(movie.getDescription())) && 
            (serverDescription == null || serverDescription.isEmpty()) &&
            tmdbItem.getDescription() != null && !tmdbItem.getDescription().isEmpty()) {
            movie.setDescription(tmdbItem.getDescription());
            setTextOrHide(tvSynopsis, tmdbItem.getDescription());
        } else if ((serverDescription != null && !serverDescription.isEmpty()) && 
                   (movie.getDescription() == null || movie.getDescription().isEmpty())) {
            // Servidor forneceu, usar
            movie.setDescription(serverDescription);
            setTextOrHide(tvSynopsis, serverDescription);
        }
        
        // Gênero: FORÇAR atualização se veio vazio do servidor
        if ((movie.getGenre() == null || movie.getGenre().isEmpty() || "N/A".equals(movie.getGenre())) &&
            (serverGenre == null || serverGenre.isEmpty()) &&
            tmdbItem.getGenre() != null && !tmdbItem.getGenre().isEmpty()) {
            movie.setGenre(tmdbItem.getGenre());
            setTextOrHide(tvGenre, tmdbItem.getGenre());
        } else if ((serverGenre != null && !serverGenre.isEmpty()) && 
                   (movie.getGenre() == null || movie.getGenre().isEmpty() || "N/A".equals(movie.getGenre()))) {
            // Servidor forneceu, usar
            movie.setGenre(serverGenre);
            setTextOrHide(tvGenre, serverGenre);
        }
        
        // Duração: FORÇAR atualização se veio vazio do servidor
        if (movie.getDuration() <= 0 && serverDuration == 0 && tmdbItem.getDuration() > 0) {
            movie.setDuration(tmdbItem.getDuration());
            tvDuration.setText(formatDuration(tmdbItem.getDuration()));
            tvDuration.setVisibility(View.VISIBLE);
        } else if (serverDuration > 0 && movie.getDuration() <= 0) {
            // Servidor forneceu, usar
            movie.setDuration(serverDuration);
            tvDuration.setText(formatDuration(serverDuration));
            tvDuration.setVisibility(View.VISIBLE);
        }
        
        // Ano
        if ((movie.getReleaseDate() == null || movie.getReleaseDate().isEmpty()) &&
            tmdbItem.getReleaseDate() != null && !tmdbItem.getReleaseDate().isEmpty()) {
            movie.setReleaseDate(tmdbItem.getReleaseDate());
            String year = extractYear(tmdbItem.getReleaseDate());
            setTextOrHide(tvYear, year);
        }
        
        // Rating
        if ((movie.getRating() == null || movie.getRating().isEmpty() || "N/A".equals(movie.getRating())) &&
            tmdbItem.getRating() != null && !tmdbItem.getRating().isEmpty()) {
            movie.setRating(tmdbItem.getRating());
            setTextOrHide(tvRating, tmdbItem.getRating());
        }
        
        // Diretor: FORÇAR atualização se veio vazio do servidor
        if ((movie.getDirectedBy() == null || movie.getDirectedBy().isEmpty() || "N/A".equals(movie.getDirectedBy())) &&
            (serverDirected == null || serverDirected.isEmpty()) &&
            tmdbItem.getDirectedBy() != null && !tmdbItem.getDirectedBy().isEmpty()) {
            movie.setDirectedBy(tmdbItem.getDirectedBy());
            tvDirected.setText("Direção: " + tmdbItem.getDirectedBy());
            tvDirected.setVisibility(View.VISIBLE);
        } else if ((serverDirected != null && !serverDirected.isEmpty()) && 
                   (movie.getDirectedBy() == null || movie.getDirectedBy().isEmpty() || "N/A".equals(movie.getDirectedBy()))) {
            // Servidor forneceu, usar
            movie.setDirectedBy(serverDirected);
            tvDirected.setText("Direção: " + serverDirected);
            tvDirected.setVisibility(View.VISIBLE);
        }
        
        // Atores: FORÇAR atualização se veio vazio do servidor
        if ((movie.getCast() == null || movie.getCast().isEmpty() || "N/A".equals(movie.getCast())) &&
            (serverCast == null || serverCast.isEmpty()) &&
            tmdbItem.getCast() != null && !tmdbItem.getCast().isEmpty()) {
            movie.setCast(tmdbItem.getCast());
            tvCast.setText("Elenco: " + tmdbItem.getCast());
            tvCast.setVisibility(View.VISIBLE);
        } else if ((serverCast != null && !serverCast.isEmpty()) && 
                   (movie.getCast() == null || movie.getCast().isEmpty() || "N/A".equals(movie.getCast()))) {
            // Servidor forneceu, usar
            movie.setCast(serverCast);
            tvCast.setText("Elenco: " + serverCast);
            tvCast.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches TMDB by the raw title. For a hit with a new positive id, it stores the id and runs
     * loadTMDBData. An error, or a hit without an id, is only logged.
     */
    private void searchAndLoadTMDBByTitle(String title) {
        tmdbService.searchMovie(title, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem item) {
                if (item != null && item.getTmdbId() > 0) {
                    // The same id as the current one is not reloaded, since its details already failed.
                    if (item.getTmdbId() == movie.getTmdbId()) {
                        Log.w(TAG, "⚠️ TMDB título retornou o mesmo ID; recarga ignorada");
                        return;
                    }
                    // Atualizar tmdbId e recarregar dados
                    movie.setTmdbId(item.getTmdbId());
                    // The id must be stored before this call, because loadTMDBData reads it back
                    // and would otherwise search again.
                    loadTMDBData();
                } else {
                    Log.w(TAG, "⚠️ TMDB encontrado pelo título mas sem ID válido");
                }
            }
            
            @Override
            public void onError(String error) {
                Log.w(TAG, "⚠️ TMDB search by title failed: " + error);
            }
        });
    }
    
    /**
     * Chooses the main button from saved progress. With resume progress below 95%, "continue"
     * resumes from the saved position and asks the player to offer a resume choice. At 95% or
     * more, or with no progress, playback starts from 0. Example: 40% shows "Continuar Assistindo
     * • 40%". Because this also runs in onResume, returning from the player refreshes the label.
     */
    private void loadMovieProgress() {
        if (movie == null || movie.getId() == null) return;
        
        WatchProgress progress = progressManager.getProgress(movie.getId());
        if (progress != null && progress.hasResumeProgress()) {
            int progressPct = progress.getProgressPercentage();
            Log.d(TAG, "CONTINUE_BUTTON_DECISION contentId=" + movie.getId()
                + " positionMs=" + progress.getCurrentPosition()
                + " durationMs=" + progress.getDuration()
                + " progressPct=" + progressPct
                + " hasResumeProgress=" + progress.hasResumeProgress()
                + " almostComplete=" + progress.isAlmostComplete());
            if (progressPct < 95) {
                showContinueWatchingButton(progress);
            } else {
                showWatchNowButton();
            }
        } else {
            Log.d(TAG, "CONTINUE_BUTTON_DECISION contentId=" + movie.getId()
                + " showButton=false reason=no_resume_progress");
            showWatchNowButton();
        }
    }
    
    private void showContinueWatchingButton(WatchProgress progress) {
        if (actionButtons == null) return;
        int progressPct = progress.getProgressPercentage();
        setActionButtonText(String.format("Continuar Assistindo • %d%%", progressPct));
        // The listener captures this progress object, so the resume position is the one read at
        // the latest refresh.
        actionButtons.setOnClickListener(v -> playMovie(progress.getCurrentPosition(), true));
        if (TouchFocusUtils.isControlMode(this)) {
            actionButtons.requestFocus();
        }
    }
    
    private void showWatchNowButton() {
        if (actionButtons == null) return;
        setActionButtonText("Assistir agora");
        // A start position of 0 means playMovie adds no start_position extra.
        actionButtons.setOnClickListener(v -> playMovie(0, false));
    }
    
    /**
     * Define o texto do botão de ação (suporta TextView e Button)
     */
    private void setActionButtonText(String text) {
        // Uses the cached label when set. Otherwise it looks for one on or inside the button and
        // caches what it finds. A button without any TextView gets no text.
        if (tvActionButtonText != null) {
            tvActionButtonText.setText(text);
        } else if (actionButtons != null) {
            if (actionButtons instanceof TextView) {
                tvActionButtonText = (TextView) actionButtons;
                tvActionButtonText.setText(text);
            } else if (actionButtons instanceof ViewGroup) {
                TextView tv = findTextViewInContainer((ViewGroup) actionButtons);
                tvActionButtonText = tv;
                if (tv != null) {
                    tv.setText(text);
                } else {
                    ViewGroup group = (ViewGroup) actionButtons;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child instanceof TextView) {
                            tvActionButtonText = (TextView) child;
                            tvActionButtonText.setText(text);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Encontra o TextView dentro de um container de botão
     */
    private TextView findTextViewInContainer(ViewGroup container) {
        // Depth-first search that returns the first TextView in child order, entering nested
        // groups before later siblings; null when there is none. Button extends TextView, so a
        // Button child also counts.
        if (container == null) return null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            } else if (child instanceof ViewGroup) {
                TextView found = findTextViewInContainer((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
    
    private void setupFocusAnimations() {
        // One listener shared by both buttons. It cancels running view animations and resets scale
        // and translation, so focus changes only alter elevation: 6 when focused, 4 otherwise.
        android.view.View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            // SEM ANIMAÇÃO DE ESCALA - apenas elevação suave
            v.animate().cancel();
            v.setScaleX(1.0f);
            v.setScaleY(1.0f);
            v.setTranslationY(0f);
            v.setElevation(hasFocus ? 6f : 4f);
        };
        
        if (actionButtons != null) {
            actionButtons.setOnFocusChangeListener(focusListener);
        }
        if (btnFavorite != null) {
            btnFavorite.setOnFocusChangeListener(focusListener);
        }
    }
    
    private void setupButtonListeners() {
        // Configurar listeners de teclado para acessibilidade
        if (actionButtons != null) {
            // Enter, D-pad center and gamepad A become a click on key down and are consumed. Other
            // keys, and key up, fall through to default handling.
            actionButtons.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        actionButtons.performClick();
                        return true;
                    }
                }
                return false;
            });
        } else {
            Log.e(TAG, "❌ actionButtons é null - não foi possível configurar listener");
        }
        
        // Botão favoritar configurado no setupFavoriteButton()
        // (não precisa adicionar listener duplicado aqui)
    }
    
    /**
     * Wires the favorite toggle, a focus tint and the same key-to-click mapping as the play
     * button. A click only logs when the movie has no id, because the favorite key is built from
     * it. After each toggle the icon is redrawn from the stored state instead of being flipped
     * locally.
     */
    private void setupFavoriteButton() {
        if (btnFavorite == null || ivFavoriteIcon == null || movie == null) return;
        
        btnFavorite.setOnClickListener(v -> {
            // Verificar se movie.getId() não é null antes de construir a chave
            if (movie != null && movie.getId() != null && !movie.getId().isEmpty()) {
                String key = buildFavoriteKey();
                
                // Verificar estado ANTES do toggle
                boolean isFavoriteBefore = isKidsContext ? 
                    (kidsFavoritesManager != null && kidsFavoritesManager.isFavorite(key)) :
                    favoritesManager.isFavorite(key);
                
                // Fazer toggle
                if (isKidsContext) {
                    // The kids manager is created here when onCreate did not create it.
                    if (kidsFavoritesManager == null) {
                        kidsFavoritesManager = KidsFavoritesManager.getInstance(this);
                    }
                    kidsFavoritesManager.toggleFavorite(key);
                } else {
                    favoritesManager.toggleFavorite(key);
                }
                // Verificar estado DEPOIS do toggle
                boolean isFavoriteAfter = isKidsContext ? 
                    (kidsFavoritesManager != null && kidsFavoritesManager.isFavorite(key)) :
                    favoritesManager.isFavorite(key);
                
                
                updateFavoriteButton();
            } else {
                // Log de erro para debug
                Log.e(TAG, "❌ Erro: movie ou movie.getId() é null/vazio");
                if (movie == null) {
                    Log.e(TAG, "❌ movie é null");
                } else if (movie.getId() == null) {
                    Log.e(TAG, "❌ movie.getId() é null");
                } else if (movie.getId().isEmpty()) {
                    Log.e(TAG, "❌ movie.getId() está vazio");
                }
            }
        });
        
        // Adicionar listener de foco para o botão de favorito
        btnFavorite.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus tints the icon with start_imperio. Losing focus clears the filter, and
            // updateFavoriteButton restores the normal icon and tint.
            if (ivFavoriteIcon != null) {
                if (hasFocus) {
                    ivFavoriteIcon.setColorFilter(ContextCompat.getColor(this, R.color.start_imperio), PorterDuff.Mode.SRC_IN);
                } else {
                    ivFavoriteIcon.clearColorFilter();
                    updateFavoriteButton();
                }
            }
        });
        
        // Adicionar listener de teclado
        btnFavorite.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    btnFavorite.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Key format per store: kids favorites use the bare id, others use "<mode>|movie|<id>", or
     * "movie|<id>" when there is no mode. Example: id "42" with no mode gives "movie|42". A
     * missing id gives the empty string.
     */
    private String buildFavoriteKey() {
        // Verificar se movie ou movie.getId() é null
        if (movie == null || movie.getId() == null || movie.getId().isEmpty()) {
            return "";
        }
        
        String id = movie.getId();
        if (isKidsContext) {
            return id;
        } else {
            if (streamingMode != null && !streamingMode.isEmpty()) {
                return streamingMode + "|movie|" + id;
            } else {
                return "movie|" + id;
            }
        }
    }
    
    /**
     * Reads the favorite state from the manager for the current context. It switches between the
     * filled and outline icons with matching accessibility text, and both states use the same
     * tint. In kids context without a manager, the movie shows as not favorite.
     */
    private void updateFavoriteButton() {
        if (btnFavorite == null || ivFavoriteIcon == null || movie == null || movie.getId() == null) return;
        
        String key = buildFavoriteKey();
        boolean isFavorite = isKidsContext ? 
            (kidsFavoritesManager != null && kidsFavoritesManager.isFavorite(key)) :
            favoritesManager.isFavorite(key);
        
        if (isFavorite) {
            ivFavoriteIcon.setImageResource(R.drawable.ic_favorite_filled);
            ivFavoriteIcon.setColorFilter(getResources().getColor(R.color.start_imperio, getTheme()));
            btnFavorite.setContentDescription("Remover dos favoritos");
        } else {
            ivFavoriteIcon.setImageResource(R.drawable.ic_favorite_border);
            ivFavoriteIcon.setColorFilter(getResources().getColor(R.color.start_imperio, getTheme()));
            btnFavorite.setContentDescription("Adicionar aos favoritos");
        }
    }
    
    /**
     * Opens a new detail screen for a recommended item, with the same extras loadMovieFromIntent
     * reads. The parameter shadows the field, so every getter here reads the clicked item. The
     * category sent is this screen's category when known, else the item's group prefix, so the
     * next screen's Room pool stays in the category being browsed.
     */
    private void openMovieDetails(ContentItem movie) {
        if (movie == null) {
            Log.e(TAG, "❌ openMovieDetails: movie é null");
            return;
        }
        
        try {
            
            Intent intent = new Intent(this, MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            intent.putExtra("movie_title", movie.getTitle());
            intent.putExtra("movie_url", movie.getUrl());
            intent.putExtra("movie_poster", movie.getPosterUrl());
            intent.putExtra("movie_backdrop", movie.getBackdropUrl());
            intent.putExtra("movie_description", movie.getDescription());
            intent.putExtra("movie_genre", movie.getGenre());
            intent.putExtra("movie_duration", movie.getDuration());
            intent.putExtra("movie_rating", movie.getRating());
            intent.putExtra("movie_release", movie.getReleaseDate());
            intent.putExtra("movie_tmdb_id", movie.getTmdbId());
            intent.putExtra("movie_directed", movie.getDirectedBy());
            intent.putExtra("movie_cast", movie.getCast());
            if (movie.getGroup() != null) {
                intent.putExtra("movie_group", movie.getGroup());
            }
            if (!TextUtils.isEmpty(movieCategoryId)) {
                intent.putExtra("movie_category_id", movieCategoryId);
            } else if (movie.getGroup() != null && movie.getGroup().contains("|")) {
                String[] groupParts = movie.getGroup().split("\\|", 2);
                intent.putExtra("movie_category_id", groupParts[0].trim());
            }
            intent.putExtra("from_kids", isKidsContext);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao abrir detalhes do filme: " + e.getMessage(), e);
        }
    }
    
    /**
     * Checks and normalizes the URL, then launches CustomPlayerActivity. The local resolver's
     * result replaces the movie URL whenever the two differ. An empty URL, a URL that is not
     * http(s), or an extensionless "/movie/<user>/<password>/<digits>" path triggers one server
     * resolution. If the URL is still unusable on the next call, a toast is shown and the counter
     * resets.
     */
    private void playMovie(long startPosition, boolean showResumeChoicePopup) {
        if (movie == null) {
            Log.e(TAG, "❌ Movie is null");
            Toast.makeText(this, "Nao foi possivel iniciar a reproducao.", Toast.LENGTH_SHORT).show();
            return;
        }

        String currentUrl = movie.getUrl() != null ? movie.getUrl().trim() : "";
        String localResolved = resolveLocalMoviePlaybackUrl();
        if (localResolved != null && !localResolved.trim().isEmpty()) {
            if (!localResolved.equals(currentUrl)) {
                Log.d(TAG, "🎬 URL local VOD normalizada antes do play");
                movie.setUrl(localResolved);
            }
            currentUrl = localResolved;
        }

        boolean isHttpUrl = currentUrl.startsWith("http://") || currentUrl.startsWith("https://");

        String containerExtension = null;
        if (isHttpUrl) {
            containerExtension = extractContainerExtension(currentUrl);
        }
        boolean hasExtensionInUrl = containerExtension != null && !containerExtension.trim().isEmpty();
        // Example: ".../movie/u/p/42" has no extension and matches, so it counts as incomplete.
        // ".../movie/u/p/42.mp4" carries one and is played as it is.
        boolean isMoviePathWithoutExtension = isHttpUrl && !hasExtensionInUrl
            && currentUrl.matches(".*/movie/[^/]+/[^/]+/\\d+$");

        if (currentUrl.isEmpty() || !isHttpUrl || isMoviePathWithoutExtension) {
            if (playbackUrlResolveAttempts < 1) {
                playbackUrlResolveAttempts++;
                resolvePlaybackUrlAndPlay(startPosition, showResumeChoicePopup);
                return;
            }
            Log.e(TAG, "❌ Movie URL inválida mesmo após resolução. url=" + currentUrl);
            playbackUrlResolveAttempts = 0;
            Toast.makeText(this, "Nao foi possivel reproduzir: URL de reproducao nao encontrada.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Records which tab to show when the app returns to its main screen; a failed write is
            // ignored.
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            prefs.edit().putString("pending_start_fragment_tag", "fragment_filmes").apply();
        } catch (Exception ignored) {
        }

        try {
            Intent intent = new Intent(this, CustomPlayerActivity.class);
            intent.putExtra("video_url", currentUrl);
            intent.putExtra("title", movie.getTitle() != null ? movie.getTitle() : "Filme");
            intent.putExtra("content_type", "movie");
            // The extension is passed with its leading dot, for example ".mkv".
            if (hasExtensionInUrl) {
                intent.putExtra("container", containerExtension);
            }

            if (movie.getId() != null) {
                intent.putExtra("content_id", movie.getId());
            }
            if (movie.getPosterUrl() != null) {
                intent.putExtra("poster_url", movie.getPosterUrl());
            }
            if (startPosition > 0) {
                intent.putExtra("start_position", startPosition);
            }
            if (showResumeChoicePopup) {
                intent.putExtra("show_resume_choice_popup", true);
            }
            // Reset before launch, so the next play from this screen gets its own resolution
            // attempt.
            playbackUrlResolveAttempts = 0;
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "❌ Error starting player: " + e.getMessage(), e);
            Toast.makeText(this, "Erro ao iniciar a reproducao. Tente novamente.", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows the value when it is not blank after trimming, else the default, and always leaves the
     * view visible. A null view is ignored.
     */
    private void setTextOrDefault(TextView tv, String value, String def) {
        if (tv == null) return;
        if (value != null && !value.trim().isEmpty()) {
            tv.setText(value);
            tv.setVisibility(View.VISIBLE);
        } else {
            // Sempre mostrar o valor padrão ("N/A") quando não houver valor
            // para manter o layout completo
            tv.setText(def);
            tv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Takes the first four characters, so "2023-05-10" gives "2023". Null or anything shorter than
     * 4 gives null, and no digit check is made.
     */
    private String extractYear(String date) {
        if (date == null || date.length() < 4) return null;
        return date.substring(0, 4);
    }
    
    /**
     * Seconds become "Hh Mm" or "Mm": 5400 gives "1h 30m", 3000 gives "50m", and anything under 60
     * gives "0m". Leftover seconds are dropped.
     */
    private String formatDuration(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        
        if (h > 0) {
            return h + "h " + m + "m";
        } else {
            return m + "m";
        }
    }

    /**
     * Older layouts name the synopsis tv_plot and the director tv_director. These are bound only
     * when the current ids are absent.
     */
    private void bindLegacyMovieDetailViews() {
        if (tvSynopsis == null) {
            android.view.View legacySynopsis = findViewByIdCompat("tv_plot");
            if (legacySynopsis instanceof TextView) {
                tvSynopsis = (TextView) legacySynopsis;
                Log.w(TAG, "Usando tv_plot legado como sinopse");
            }
        }
        if (tvDirected == null) {
            android.view.View legacyDirector = findViewByIdCompat("tv_director");
            if (legacyDirector instanceof TextView) {
                tvDirected = (TextView) legacyDirector;
                Log.w(TAG, "Usando tv_director legado como direção");
            }
        }
    }

    /**
     * Looks up an id by name, for ids that may not exist in R. getIdentifier returns 0 for unknown
     * names, which becomes null here.
     */
    private android.view.View findViewByIdCompat(String idName) {
        int resId = getResources().getIdentifier(idName, "id", getPackageName());
        return resId != 0 ? findViewById(resId) : null;
    }

    private boolean isSw1440Bucket() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 1440;
    }

    /**
     * Pushes the list into whichever adapter type was created, then posts a layout request so the
     * row measures its new items after the update. The posted task reads the adapter count at that
     * later time.
     */
    private void applyRecommendedList(List<ContentItem> items) {
        if (recommendedAdapter == null) {
            return;
        }
        if (recommendedAdapter instanceof ContentWithTitleAdapter) {
            ((ContentWithTitleAdapter) recommendedAdapter).updateList(items);
        } else if (recommendedAdapter instanceof ContentAdapter) {
            ((ContentAdapter) recommendedAdapter).updateList(items);
        }
        if (rvRecommended != null) {
            rvRecommended.post(() -> {
                int adapterCount = recommendedAdapter != null ? recommendedAdapter.getItemCount() : 0;
                Log.i(TAG, "RECOMMENDED_UI adapterCount=" + adapterCount);
                rvRecommended.requestLayout();
            });
        }
    }

    private static String trimOrNull(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Account key for Room queries: the last key AccountScope recorded, or one computed from
     * AppPrefs when none is stored. An empty result makes buildRecommendedMoviesPool skip Room.
     */
    private String resolveCatalogAccountKey() {
        Context context = this;
        String accountKey = AccountScope.getLastAccountKey(context);
        if (TextUtils.isEmpty(accountKey)) {
            accountKey = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        }
        return accountKey;
    }

    /**
     * Runs before any view binding. It logs the screen type, the smallest width and whether the
     * synopsis and play views exist.
     */
    private void logDetailLayoutBoot(String contentType) {
        Log.i(TAG, "DETAILS_BOOT screen=" + contentType
            + " layout=activity_movie_details_unified"
            + " sw=" + getResources().getConfiguration().smallestScreenWidthDp + "dp"
            + " tv_synopsis=" + (findViewById(R.id.tv_synopsis) != null)
            + " action_buttons=" + (findViewById(R.id.action_buttons) != null));
    }
    
    private void showInitializationError() {
        showInitializationError("Não foi possível exibir os detalhes do filme. Tente novamente.");
    }

    /**
     * The dialog cannot be cancelled, so the user must close it. Closing sets the isFinishing
     * field and calls finish once.
     */
    private void showInitializationError(String message) {
        ErrorDialog dialog = new ErrorDialog(this, "Erro ao carregar detalhes", message);
        dialog.setOnCloseListener(() -> {
            if (!isFinishing) {
                isFinishing = true;
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
    
    /**
     * The isFinishing field is separate from Activity.isFinishing(). Once set, repeated back
     * presses are ignored, and background work and recommendation callbacks stop.
     */
    @Override
    public void onBackPressed() {
        if (isFinishing) return; // Evitar múltiplas chamadas
        isFinishing = true;
        super.onBackPressed();
    }
    
    /**
     * Unlike setTextOrDefault, an empty value hides the view instead of showing "N/A", and the
     * value is not trimmed. Synopsis updates re-apply the two-line setup.
     */
    private void setTextOrHide(TextView tv, String value) {
        if (tv == null) return;
        if (value != null && !value.isEmpty()) {
            tv.setText(value);
            tv.setVisibility(View.VISIBLE);
            if (tv == tvSynopsis) {
                scheduleSynopsisAutoScroll();
            }
        } else {
            tv.setVisibility(View.GONE);
        }
    }
    
    /**
     * Extrai a extensão do container da URL (ex: .mp4, .m3u8, .ts, .mkv)
     */
    private String extractContainerExtension(String url) {
        // Returns the dotted extension at the end of the path when it is a known video type. The
        // query string is cut first, so "...42.m3u8?x=1" gives ".m3u8". Without an extension, the
        // last dot may lie in the host, and the resulting text fails the type check, so null comes
        // back.
        if (url == null || url.isEmpty()) return null;
        
        // Remover query string se houver
        String urlWithoutQuery = url.split("\\?")[0];
        
        // Procurar extensão no final da URL
        int lastDot = urlWithoutQuery.lastIndexOf('.');
        if (lastDot > 0 && lastDot < urlWithoutQuery.length() - 1) {
            String extension = urlWithoutQuery.substring(lastDot);
            // Verificar se é uma extensão válida de vídeo
            if (extension.matches("\\.(mp4|m3u8|ts|mkv|avi|mov|webm|flv)")) {
                return extension;
            }
        }
        
        return null;
    }
    
    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Sets the synopsis to two ellipsized lines and keeps it unfocusable and unselected. It runs
     * after each synopsis text change.
     */
    private void scheduleSynopsisAutoScroll() {
        if (tvSynopsis == null) return;
        tvSynopsis.setMaxLines(2);
        tvSynopsis.setEllipsize(TextUtils.TruncateAt.END);
        tvSynopsis.setSingleLine(false);
        tvSynopsis.setSelected(false);
        tvSynopsis.setFocusable(false);
        tvSynopsis.setFocusableInTouchMode(false);
        tvSynopsis.setClickable(false);
        tvSynopsis.setLongClickable(false);
    }

    /**
     * Cancelled in onPause and onDestroy whenever it is set.
     */
    private ValueAnimator synopsisScrollAnimator;

    /**
     * Cancels and clears any stored animator, then marks the synopsis selected on a later
     * UI-thread pass. It does nothing once the screen is closing or the synopsis is missing.
     */
    private void startSynopsisAutoScroll() {
        if (isFinishing || isDestroyed() || tvSynopsis == null) return;
        if (synopsisScrollAnimator != null) {
            synopsisScrollAnimator.cancel();
            synopsisScrollAnimator = null;
        }
        tvSynopsis.post(() -> tvSynopsis.setSelected(true));
    }

    /**
     * Refreshes the play button and favorite icon on return, for example from the player or from a
     * recommended detail screen where favorites may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMovieProgress();
        updateFavoriteButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelar animação de auto scroll para não continuar rodando em background
        if (synopsisScrollAnimator != null) {
            synopsisScrollAnimator.cancel();
        }
    }

    /**
     * Teardown order matters. Pending retries are removed first, then the closing flags are set
     * before the executor shuts down, so callbacks still in flight see them. shutdown() lets a
     * queued recommendation task finish but rejects new ones, and executeInBackgroundSafely
     * swallows that rejection.
     */
    @Override
    protected void onDestroy() {
        // Limpar callbacks de retry
        retryHandler.removeCallbacksAndMessages(null);
        // Limpar auto-scroll
        if (synopsisScrollAnimator != null) {
            synopsisScrollAnimator.cancel();
            synopsisScrollAnimator = null;
        }
        executorShuttingDown = true;
        isFinishing = true;
        
        // Encerrar executor de background threads
        try {
            if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                backgroundExecutor.shutdown();
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro ao encerrar executor: " + e.getMessage());
        }
        
        super.onDestroy();
    }
}
