/*
 * Shows the details of one series. It builds a ContentItem from Intent extras, picks a phone or
 * wide layout from the smallest screen side, and starts two async requests from one call: one for
 * metadata and one for the episode list. Server info from xtreamService fills director, cast,
 * genre and plot. TMDB details then fill what is still empty, looked up by id first and by name
 * when the id's title does not match. Episodes from XtreamDataManager are grouped by season into a
 * ContentOrganizer.SeriesGroup that feeds the season and episode RecyclerViews. Every callback
 * checks canUpdateUi with its captured generation so stale or post-destroy results are dropped,
 * and an interactive catalog gate is held from request start until episodes load, finally fail, or
 * the activity is destroyed.
 */
package com.dalnero.fusion;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dalnero.fusion.adapters.EpisodeCardAdapter;
import com.dalnero.fusion.adapters.SeasonSelectorAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.dialogs.ErrorDialog;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.AppThemeManager;
import com.dalnero.fusion.utils.ContentOrganizer;
import com.dalnero.fusion.utils.ErrorHandler;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.KidsFavoritesManager;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TopCropTransformation;
import com.dalnero.fusion.utils.VodPlaybackUrlResolver;
import com.dalnero.fusion.utils.WatchProgressManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fields are shared between lifecycle methods and async callbacks. requestGeneration is the token
 * each callback compares against to learn whether its request is still the current one before
 * touching views or these fields.
 */
public class SeriesDetailsActivity extends AppCompatActivity {

    private static final String TAG = "SeriesDetailsActivity";
    
    /**
     * Working copy of the series, seeded from Intent extras and overwritten field by field as
     * server and TMDB data arrive. Its id keys the episode request, watch progress, favorites and
     * the player content id.
     */
    private ContentItem series;
    /**
     * Episodes grouped by season number. It stays null until the first successful episode load,
     * and the play buttons and the pending-episode logic check it before use.
     */
    private ContentOrganizer.SeriesGroup seriesGroup;
    /**
     * Optional mode from the Intent. When non-empty it prefixes the adult favorite key, so mode
     * "m" with id "42" gives "m|series|42"; when absent the key is "series|42".
     */
    private String streamingMode = null;
    /**
     * Read from the from_kids extra. When true, favorites go through KidsFavoritesManager with the
     * bare series id as key instead of the prefixed adult key.
     */
    private boolean isKidsContext = false;
    
    // ImageView para backdrop
    private ImageView ivBackdrop;
    
    // Transformação compartilhada para o backdrop
    private final TopCropTransformation topCropShared = new TopCropTransformation();
    
    // Info views
    private TextView tvTitle, tvYear, tvSeasonsCount, tvGenre, tvSynopsis, tvDirected, tvCast;
    
    // Retry button
    private android.widget.Button btnRetryEpisodes;
    
    // Buttons
    private View btnContinueWatching;
    /**
     * Label whose text switches between "Assistir agora" and the resume text; it may be the play
     * button itself or a TextView found inside it.
     */
    private TextView tvPlayText;
    private android.widget.ImageView ivPlayIcon;
    
    // Season Selector
    private RecyclerView rvSeasons;
    private SeasonSelectorAdapter seasonAdapter;
    /**
     * Season shown in the episode list. It starts at 1, so for a series whose season keys do not
     * include 1 the first list is empty until the user picks a season.
     */
    private int currentSeasonNumber = 1;
    
    // Episodes List
    private RecyclerView rvEpisodes;
    private EpisodeCardAdapter episodeAdapter;
    private TextView tvEmptyEpisodes;
    
    private WatchProgressManager progressManager;
    private TMDBService tmdbService;
    private com.dalnero.fusion.utils.XtreamCodesService xtreamService; // Para buscar info da série
    private FavoritesManager favoritesManager;
    private KidsFavoritesManager kidsFavoritesManager; // ✅ Gerenciador de Favoritos KIDS
    private View btnFavorite;
    private ImageView ivFavoriteIcon;
    /**
     * Cap on automatic retries for transient episode-load errors. Rate-limit waits go through
     * handleRateLimitedState and never increment currentEpisodesRetry, so they do not use up this
     * budget.
     */
    private static final int MAX_EPISODES_RETRIES = 3;
    /**
     * Bound to the main looper, so queued retry runnables run on the UI thread and may touch views
     * directly. onDestroy removes every callback it holds.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one retry is queued at a time. While this is non-null, scheduleSeriesAutoRetry
     * ignores new requests, so the first scheduled delay wins.
     */
    private Runnable pendingSeriesAutoRetryRunnable;
    /**
     * Retries spent in the current request. startSeriesDetailsRequest resets it to 0, and
     * scheduleSeriesRetry raises it by one per transient failure.
     */
    private int currentEpisodesRetry = 0;
    /**
     * Incremented by every new request and once more in onDestroy. A callback whose captured
     * generation no longer equals this value is stale and returns without touching state.
     */
    private int requestGeneration = 0;
    /**
     * Generation that owns the catalog gate. Release only happens when the caller passes this same
     * value, and 0 marks that nobody owns it.
     */
    private int gateGeneration = 0;
    /**
     * True between acquire and release, so repeated requests acquire the gate once and release it
     * once.
     */
    private boolean interactiveCatalogGateHeld = false;
    /**
     * Guard so the back press and the error dialog finish the activity only once. It is a separate
     * field from the Activity.isFinishing() method that canUpdateUi calls.
     */
    private boolean isFinishing = false;

    /**
     * Season and episode the user tried to play before a playable URL existed. playEpisode sets
     * them, maybePlayPendingEpisode consumes them after the next successful load, and both null
     * means nothing is pending.
     */
    private Integer pendingEpisodeSeasonNumber = null;
    private Integer pendingEpisodeNumber = null;
    /**
     * Carries the resume-choice flag of the deferred play, so a resume started from the continue
     * button still asks the player to show its resume choice.
     */
    private boolean pendingShowResumeChoicePopup = false;

    /**
     * Setup order matters here: layout first so view lookups work, Intent data before helpers and
     * views, and helpers before initViews and the first request, whose callbacks read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taking the smaller side in dp makes the choice independent of rotation. For example,
        // 1080x2340 px at density 3 gives 360 dp and the mobile layout, while 1920x1080 px at
        // density 2 gives 540 dp and the unified layout.
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        float swDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
        if (swDp < 500f) {
            setContentView(R.layout.activity_series_details_mobile);
        } else {
            setContentView(R.layout.activity_series_details_unified);
        }
        // Logs whether the key views exist in the inflated layout, before initViews runs any of
        // its own null checks.
        logDetailLayoutBoot();

        // Only a missing title aborts here; the id and the other extras may be null and are
        // checked where they are used. When this returns, the error dialog is showing and closing
        // it finishes the activity, with every helper and view field still null.
        if (!loadSeriesFromIntent()) {
            showInitializationError("Dados da série incompletos (título ausente).");
            return;
        }

        // Initialize helpers
        tmdbService = new TMDBService(this);
        // Created before the views and the first request, because updateFavoriteButton, the
        // favorite click handler and the request callbacks all read these helpers.
        progressManager = WatchProgressManager.getInstance(this);
        favoritesManager = FavoritesManager.getInstance(this);
        
        // ✅ Inicializar KidsFavoritesManager se estiver em contexto KIDS
        if (isKidsContext) {
            // Only created in kids context. The favorite click handler also creates it on demand
            // if it is still null at that point.
            kidsFavoritesManager = KidsFavoritesManager.getInstance(this);
        }
        
        // Inicializar XtreamCodesService para buscar info completa
        xtreamService = com.dalnero.fusion.utils.XtreamDataManager.getInstance(this).getXtreamService();

        // initViews returns false when either RecyclerView, the title, the synopsis or the play
        // button is missing, or when an exception escapes view setup.
        if (!initViews()) {
            Log.e(TAG, "❌ Failed to initialize views");
            showInitializationError();
            return;
        }

        // ✅ Carregar logo customizado
        loadCustomLogo();

        // Shows the Intent data and backdrop right away, so the screen has content while the
        // server, TMDB and episode requests are in flight.
        setupBannerHero();
        // false marks the initial load: no queued retry is cancelled, and the gate is acquired
        // with reason initial_load.
        startSeriesDetailsRequest(false);
        updateFavoriteButton(); // ✅ Atualizar estado do botão de favoritos
    }
    
    /**
     * Fills series from extras only. Missing string extras become null, and a missing TMDB id
     * becomes 0, which later code treats as having no TMDB id. It returns false only when
     * series_title is absent.
     */
    private boolean loadSeriesFromIntent() {
        // Carregar apenas dados básicos do Intent
        // (informações completas serão buscadas do servidor)
        String title = getIntent().getStringExtra("series_title");
        if (title == null) {
            Log.e(TAG, "❌ No series title provided");
            return false;
        }

        // Create series object com dados básicos
        series = new ContentItem();
        series.setId(getIntent().getStringExtra("series_id"));
        series.setTitle(title);
        series.setPosterUrl(getIntent().getStringExtra("series_poster"));
        series.setDescription(getIntent().getStringExtra("series_description"));
        series.setGenre(getIntent().getStringExtra("series_genre"));
        series.setRating(getIntent().getStringExtra("series_rating"));
        series.setReleaseDate(getIntent().getStringExtra("series_release"));
        series.setTmdbId(getIntent().getIntExtra("series_tmdb_id", 0));
        series.setDirectedBy(getIntent().getStringExtra("series_directed"));
        series.setCast(getIntent().getStringExtra("series_cast"));
        series.setBackdropUrl(getIntent().getStringExtra("series_backdrop"));

        // Recuperar o modo de streaming
        streamingMode = getIntent().getStringExtra("streaming_mode");
        
        // ✅ STRICT KIDS MODE: Retrieve from intent
        isKidsContext = getIntent().getBooleanExtra("from_kids", false);

        return true;
    }

    /**
     * Looks up views in whichever layout was inflated, falls back to legacy ids, then wires focus
     * order and listeners. Legacy binding runs before the synopsis setup and before the
     * critical-view check, so a tv_plot fallback can satisfy both.
     */
    private boolean initViews() {
        try {
            // Backdrop
            ivBackdrop = findViewById(R.id.iv_backdrop);

            // Info
            tvTitle = findViewById(R.id.tv_title);
            tvYear = findViewById(R.id.tv_year);
            tvSeasonsCount = findViewById(R.id.tv_seasons_count);
            tvGenre = findViewById(R.id.tv_genre);
            tvSynopsis = findViewById(R.id.tv_synopsis);
            tvDirected = findViewById(R.id.tv_directed);
            tvCast = findViewById(R.id.tv_cast);

            // Resolves tv_plot and tv_director by name when the primary ids are absent from this
            // layout.
            bindLegacySeriesDetailViews();
            // Focus, click and long-click are turned off on the synopsis so D-pad navigation skips
            // it and moves between buttons and lists only.
            if (tvSynopsis != null) {
                // Sinopse curta aparece inteira; texto longo trunca (2 linhas).
                tvSynopsis.setEllipsize(android.text.TextUtils.TruncateAt.END);
                tvSynopsis.setMaxLines(2);
                tvSynopsis.setFocusable(false);
                tvSynopsis.setFocusableInTouchMode(false);
                tvSynopsis.setClickable(false);
                tvSynopsis.setLongClickable(false);
            }

            // A layout without btn_continue_watching may offer btn_play instead. Any View type is
            // accepted, and the log line records which class it turned out to be.
            btnContinueWatching = findViewById(R.id.btn_continue_watching);
            if (btnContinueWatching == null) {
                View legacyPlay = findViewByIdCompat("btn_play");
                if (legacyPlay != null) {
                    btnContinueWatching = legacyPlay;
                    Log.w(TAG, "Usando btn_play legado como Assistir (tipo=" + legacyPlay.getClass().getSimpleName() + ")");
                }
            }
            tvPlayText = findViewById(R.id.tv_play_text);
            ivPlayIcon = findViewById(R.id.iv_play_icon);
            // Without a separate tv_play_text, the label is the button itself when it is a
            // TextView (a Button qualifies). Otherwise it is the first TextView found depth-first
            // inside the button, or null.
            if (tvPlayText == null && btnContinueWatching != null) {
                if (btnContinueWatching instanceof TextView) {
                    tvPlayText = (TextView) btnContinueWatching;
                } else {
                    tvPlayText = findPlayLabelInHierarchy(btnContinueWatching);
                }
            }

            btnFavorite = findViewById(R.id.btn_favorite);
            ivFavoriteIcon = findViewById(R.id.iv_favorite_icon);
            // When the favorite button is itself an ImageView, it also serves as the icon that
            // updateFavoriteButton swaps and tints.
            if (ivFavoriteIcon == null && btnFavorite instanceof android.widget.ImageView) {
                ivFavoriteIcon = (android.widget.ImageView) btnFavorite;
            }

            // The default focus highlight API exists from API 26 on, so older devices keep their
            // highlight; the focus listener below changes elevation instead.
            if (btnContinueWatching != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                btnContinueWatching.setDefaultFocusHighlightEnabled(false);
            }
            if (btnFavorite != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                btnFavorite.setDefaultFocusHighlightEnabled(false);
            }
            
            // Links the two buttons horizontally for D-pad navigation; setupRecyclerViews sets the
            // same pair again.
            if (btnContinueWatching != null && btnFavorite != null) {
                btnContinueWatching.setNextFocusRightId(R.id.btn_favorite);
                btnFavorite.setNextFocusLeftId(R.id.btn_continue_watching);
            }

            // setupFavoriteButton needs both the button and its icon, since clicks and focus
            // changes update the icon.
            if (btnFavorite != null && ivFavoriteIcon != null) {
                setupFavoriteButton();
            }

            // Cancels any running animation and resets scale and translation, so focus changes
            // only the elevation: 6 when focused, 4 otherwise.
            android.view.View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
                v.animate().cancel();
                v.setScaleX(1f);
                v.setScaleY(1f);
                v.setTranslationY(0f);
                v.setElevation(hasFocus ? 6f : 4f);
            };
            if (btnContinueWatching != null) {
                btnContinueWatching.setOnFocusChangeListener(focusListener);
            }
            if (btnFavorite != null) {
                btnFavorite.setOnFocusChangeListener(focusListener);
            }

            // Marquee para título da série
            android.view.View seriesTitleScrollView = findViewById(R.id.hsv_series_title);
            
            // setSelected follows focus of either the scroll container or the title itself, so the
            // title is selected only while one of them holds focus.
            if (tvTitle != null && seriesTitleScrollView != null) {
                seriesTitleScrollView.setOnFocusChangeListener((v, hasFocus) -> {
                    tvTitle.setSelected(hasFocus);
                });
                
                tvTitle.setOnFocusChangeListener((v, hasFocus) -> {
                    tvTitle.setSelected(hasFocus);
                });
            }

            // Season & Episodes Lists
            rvSeasons = findViewById(R.id.rv_seasons);
            rvEpisodes = findViewById(R.id.rv_episodes);
            tvEmptyEpisodes = findViewById(R.id.tv_empty_episodes);

            // A false result makes onCreate show the initialization error dialog instead of
            // continuing with a half-built screen.
            if (rvSeasons == null || rvEpisodes == null) {
                Log.e(TAG, "❌ RecyclerViews not found! seasons=" + (rvSeasons != null) + " episodes=" + (rvEpisodes != null));
                return false;
            }

            // tvYear, tvGenre and tvSeasonsCount are not checked here but are later used without
            // null checks, so layouts must provide them as well.
            if (tvTitle == null || tvSynopsis == null || btnContinueWatching == null) {
                Log.e(TAG, "❌ Critical UI missing: title=" + (tvTitle != null)
                    + " synopsis=" + (tvSynopsis != null) + " continueBtn=" + (btnContinueWatching != null));
                return false;
            }

            // Runs only after both RecyclerViews are known to be non-null, since it calls methods
            // on them directly.
            setupRecyclerViews();
            return true;
        } catch (Exception e) {
            ErrorHandler.handleUIError("SeriesDetailsActivity.initViews", e);
            return false;
        }
    }
    
    /**
     * Gives both lists horizontal LinearLayoutManagers and links D-pad focus top to bottom:
     * buttons, then seasons, then episodes. setHasFixedSize(false) lets adapter changes resize the
     * RecyclerView itself when a new season is shown.
     */
    private void setupRecyclerViews() {
        // Horizontal for seasons
        rvSeasons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSeasons.setHasFixedSize(false);
        
        // Horizontal for episodes
        rvEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvEpisodes.setHasFixedSize(false);
        
        // ✅ FOCUS DOWN FLOW: Continue Button / Favorite Button -> rv_seasons -> rv_episodes
        if (btnContinueWatching != null) btnContinueWatching.setNextFocusDownId(R.id.rv_seasons);
        if (btnFavorite != null) btnFavorite.setNextFocusDownId(R.id.rv_seasons);
        
        // ✅ FOCUS RIGHT FLOW: Continue Button <-> Favorite Button
        if (btnContinueWatching != null && btnFavorite != null) {
            btnContinueWatching.setNextFocusRightId(R.id.btn_favorite);
            btnFavorite.setNextFocusLeftId(R.id.btn_continue_watching);
        }
        
        // ✅ FOCUS UP FLOW: rv_seasons -> Continue Button
        rvSeasons.setNextFocusUpId(R.id.btn_continue_watching);
        rvSeasons.setNextFocusDownId(R.id.rv_episodes);
        
        // ✅ FOCUS UP FLOW: rv_episodes -> rv_seasons
        rvEpisodes.setNextFocusUpId(R.id.rv_seasons);
    }

    /**
     * Fills the hero area from the data already on series: text first, then the backdrop image,
     * then the default play button handler.
     */
    private void setupBannerHero() {
        // Atualizar UI básica (título, ano, gênero, sinopse)
        updateBasicUI();
        
        // Carregar backdrop
        loadBannerImages();
        
        // Configurar botão Assistir
        setupContinueWatchingButton();
    }

    /**
     * Shows the Intent-provided fields. The title is only ever made visible here, never hidden,
     * while year, genre, synopsis, director and cast go GONE when empty. Director and cast views
     * are optional and checked for null.
     */
    private void updateBasicUI() {
        if (series.getTitle() != null && !series.getTitle().isEmpty()) {
            tvTitle.setText(series.getTitle());
            tvTitle.setVisibility(View.VISIBLE);
        }

        // extractYear takes the first four characters, so "2019-05-01" shows "2019", and a date
        // shorter than four characters hides the year.
        String year = extractYear(series.getReleaseDate());
        if (year != null && !year.isEmpty()) {
            tvYear.setText(year);
            tvYear.setVisibility(View.VISIBLE);
        } else {
            tvYear.setVisibility(View.GONE);
        }

        if (series.getGenre() != null && !series.getGenre().isEmpty()) {
            tvGenre.setText(series.getGenre());
            tvGenre.setVisibility(View.VISIBLE);
        } else {
            tvGenre.setVisibility(View.GONE);
        }

        if (series.getDescription() != null && !series.getDescription().isEmpty()) {
            tvSynopsis.setText(series.getDescription());
            tvSynopsis.setVisibility(View.VISIBLE);
        } else {
            tvSynopsis.setVisibility(View.GONE);
        }
        
        // Diretor
        if (tvDirected != null) {
            if (series.getDirectedBy() != null && !series.getDirectedBy().isEmpty()) {
                tvDirected.setText("Direção: " + series.getDirectedBy());
                tvDirected.setVisibility(View.VISIBLE);
            } else {
                tvDirected.setVisibility(View.GONE);
            }
        }
        
        // Elenco
        if (tvCast != null) {
            if (series.getCast() != null && !series.getCast().isEmpty()) {
                tvCast.setText("Elenco: " + series.getCast());
                tvCast.setVisibility(View.VISIBLE);
            } else {
                tvCast.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the backdrop, else the poster, else the placeholder. The literal strings "null" and
     * "NULL" count as missing, so a backdrop of "null" with a real poster URL loads the poster
     * into the hero.
     */
    private void loadBannerImages() {
        // Tentar usar backdrop primeiro
        String backdropUrl = series.getBackdropUrl();
        if (backdropUrl == null || backdropUrl.isEmpty() || backdropUrl.equals("null") || backdropUrl.equals("NULL")) {
            // Fallback para poster se não houver backdrop
            backdropUrl = series.getPosterUrl();
            if (backdropUrl == null || backdropUrl.isEmpty() || backdropUrl.equals("null") || backdropUrl.equals("NULL")) {
                backdropUrl = null;
            }
        }
        
        // Carregar a imagem se tiver URL válida
        if (ivBackdrop != null && backdropUrl != null && !backdropUrl.isEmpty()) {
            ivBackdrop.setTag(backdropUrl);
            loadImageIntoView(ivBackdrop, backdropUrl, true, false);
        } else if (ivBackdrop != null) {
            // Se não houver URL, usar placeholder
            Log.w(TAG, "⚠️ Nenhuma URL de backdrop disponível para carregar");
            ivBackdrop.setImageResource(R.drawable.placeholderfs);
        }
    }

    /**
     * Prefers the cached logo file, then the theme logo URL, then the bundled logo; Glide shows
     * the bundled logo while loading and on failure. Exceptions are logged and leave the view as
     * it was.
     */
    private void loadCustomLogo() {
        try {
            android.widget.ImageView logoView = findViewById(R.id.series_details_logo);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
                AppThemeManager themeManager = AppThemeManager.getInstance(this);
                String logoUrl = themeManager.getLogoUrl();
                java.io.File logoFile = themeManager.getBestCachedLogoFile();
                if (logoFile != null && logoFile.exists()) {
                    com.bumptech.glide.Glide.with(this)
                        .load(logoFile)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .into(logoView);
                } else if (logoUrl != null && !logoUrl.isEmpty()) {
                    com.bumptech.glide.Glide.with(this)
                        .load(logoUrl)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .into(logoView);
                } else {
                    logoView.setImageResource(R.drawable.logo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar logo na tela de detalhes", e);
        }
    }
    
    /**
     * The hero view with isBackdrop gets center crop plus the shared top crop at 1280x720. Other
     * backdrop targets get center crop, and non-backdrops get fit center; both non-hero cases use
     * a 600x900 override. With RGB_565 a 1280x720 bitmap needs 1280*720*2 = 1,843,200 bytes
     * instead of 3,686,400 at four bytes per pixel.
     */
    private void loadImageIntoView(ImageView imageView, String url, boolean isBackdrop, boolean useTransparentPlaceholder) {
        if (imageView == null) return;
        
        if (url != null && !url.isEmpty()) {
            try {
                // The tag holds the URL last requested for this view, including when the load
                // fails.
                imageView.setTag(url);
                
                com.bumptech.glide.request.RequestOptions transform;
                if (isBackdrop && imageView == ivBackdrop) {
                    transform = com.bumptech.glide.request.RequestOptions.centerCropTransform()
                            .transform(topCropShared);
                } else if (isBackdrop) {
                    transform = com.bumptech.glide.request.RequestOptions.centerCropTransform();
                } else {
                    transform = com.bumptech.glide.request.RequestOptions.fitCenterTransform();
                }
                
                com.bumptech.glide.request.RequestOptions mainOptions =
                    transform.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                
                int heroWidth = isBackdrop && imageView == ivBackdrop ? 1280 : 600;
                int heroHeight = isBackdrop && imageView == ivBackdrop ? 720 : 900;

                // A thumbnail request at 15 percent of the target size is shown first, and the
                // full image cross-fades in over 150 ms.
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request =
                    com.bumptech.glide.Glide.with(this)
                        .load(TmdbImageGate.resolveLoadUrl(url))
                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                        .override(heroWidth, heroHeight)
                        .thumbnail(0.15f)
                        .placeholder(useTransparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                        .error(useTransparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs)
                        .apply(mainOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(150));
                
                request.into(imageView);
                if (imageView == ivBackdrop) {
                    MigrationFlags.log("SeriesDetails hero backdrop small image 1280x720");
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao carregar imagem: " + e.getMessage());
                imageView.setImageResource(useTransparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
            }
        } else {
            // An empty URL clears the tag and shows the placeholder, so the view never keeps a
            // stale image from an earlier load.
            imageView.setTag(null);
            imageView.setImageResource(useTransparentPlaceholder ? android.R.color.transparent : R.drawable.placeholderfs);
        }
    }

    /**
     * Busca informações completas da série no servidor Xtream
     * Usa: diretor, elenco, gênero, sinopse, tmdb_id
     */
    private void loadSeriesInfoFromServer(int generation) {
        // Without an id or a service there is nothing to ask the server, so only a TMDB load by
        // stored id is tried; with no stored id nothing is fetched.
        if (series == null || series.getId() == null || series.getId().isEmpty() || xtreamService == null) {
            Log.w(TAG, "⚠️ Não é possível buscar informações do servidor - tentando TMDB...");
            // Tentar TMDB direto
            if (series.getTmdbId() > 0) {
                loadTMDBData(generation);
            }
            return;
        }
        
        // Results are handed to the UI thread, and the generation is checked there before series
        // or any view is modified.
        xtreamService.getSeriesInfo(series.getId(), new com.dalnero.fusion.utils.XtreamCodesService.SeriesInfoCallback() {
            @Override
            public void onSuccess(JSONObject seriesInfo) {
                runOnUiThread(() -> {
                    if (!canUpdateUi(generation)) return;
                    try {
                        // Extrair o objeto "info" da resposta
                        JSONObject info = seriesInfo.optJSONObject("info");
                        if (info == null) {
                            info = seriesInfo; // Fallback se não houver objeto "info"
                        }
                        
                        // Extrair informações
                        String serverDirector = info.optString("director", "").trim();
                        String serverCast = info.optString("cast", "").trim();
                        // Cast falls back to "actors" and plot to "description" when the primary
                        // key is empty.
                        if (serverCast.isEmpty()) {
                            serverCast = info.optString("actors", "").trim();
                        }
                        String serverGenre = info.optString("genre", "").trim();
                        String serverPlot = info.optString("plot", "").trim();
                        if (serverPlot.isEmpty()) {
                            serverPlot = info.optString("description", "").trim();
                        }
                        
                        // Extrair TMDB ID com fallback de tipo
                        int serverTmdbId = 0;
                        if (info.has("tmdb_id")) {
                            Object tmdbIdObj = info.opt("tmdb_id");
                            if (tmdbIdObj instanceof String) {
                                String tmdbIdStr = ((String) tmdbIdObj).trim();
                                if (!tmdbIdStr.isEmpty()) {
                                    try {
                                        serverTmdbId = Integer.parseInt(tmdbIdStr);
                                    } catch (NumberFormatException e) {
                                        Log.w(TAG, "Erro ao converter tmdb_id: " + tmdbIdStr);
                                    }
                                }
                            } else if (tmdbIdObj instanceof Number) {
                                serverTmdbId = ((Number) tmdbIdObj).intValue();
                            }
                        }
                        
                        // Atualizar série com dados do servidor
                        if (serverTmdbId > 0) {
                            series.setTmdbId(serverTmdbId);
                        }
                        
                        // Preencher campos vazios com dados do servidor
                        if (serverDirector != null && !serverDirector.isEmpty()) {
                            series.setDirectedBy(serverDirector);
                            if (tvDirected != null) {
                                tvDirected.setText("Direção: " + serverDirector);
                                tvDirected.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        if (serverCast != null && !serverCast.isEmpty()) {
                            series.setCast(serverCast);
                            if (tvCast != null) {
                                tvCast.setText("Elenco: " + serverCast);
                                tvCast.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        if (serverGenre != null && !serverGenre.isEmpty()) {
                            series.setGenre(serverGenre);
                            tvGenre.setText(serverGenre);
                            tvGenre.setVisibility(View.VISIBLE);
                        }
                        
                        if (serverPlot != null && !serverPlot.isEmpty()) {
                            series.setDescription(serverPlot);
                            tvSynopsis.setText(serverPlot);
                            tvSynopsis.setVisibility(View.VISIBLE);
                        }
                        
                        // Se temos TMDB ID, usar ele para buscar dados completos
                        int tmdbIdToUse = serverTmdbId > 0 ? serverTmdbId : series.getTmdbId();
                        
                        if (tmdbIdToUse > 0) {
                            // Server values are captured so fillEmptyFieldsFromTMDB can give them
                            // priority over TMDB values.
                            final String finalDirector = serverDirector;
                            final String finalCast = serverCast;
                            final String finalGenre = serverGenre;
                            final String finalPlot = serverPlot;
                            tmdbService.getTVDetails(tmdbIdToUse, new TMDBService.TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem tvDetails) {
                                    runOnUiThread(() -> {
                                        // The title check runs before the generation check. On a
                                        // mismatch the name search takes over, and it checks the
                                        // generation itself before doing anything.
                                        if (isFinishing() || isDestroyed()) return;
                                        if (tvDetails == null) {
                                            Log.w(TAG, "⚠️ TMDB retornou dados NULL");
                                            return;
                                        }
                                        
                                        // ✅ TRAVA DE SEGURANÇA: Validar se o ID do TMDB corresponde ao nome da série
                                        // Se não corresponder, re-tentamos por nome
                                        String year = series.getYear();
                                        // An empty year is passed as "" rather than null to
                                        // isLikelyMatch.
                                        if (android.text.TextUtils.isEmpty(year)) year = "";
                                        
                                        // Compares the local title and year against TMDB's title
                                        // and release date. A wrong id would otherwise fill the
                                        // screen with another show's data.
                                        boolean isMatch = TMDBService.isLikelyMatch(
                                            series.getTitle(), 
                                            year, 
                                            tvDetails.getTitle(), 
                                            tvDetails.getReleaseDate()
                                        );

                                        if (!isMatch) {
                                            Log.w(TAG, "⚠️ TMDB ID incompatível com a série. Ignorando dados do TMDB e buscando por nome. Base='" + series.getTitle() + "' tmdbTitle='" + tvDetails.getTitle() + "' tmdbId=" + tvDetails.getTmdbId());
                                            searchTMDBByNameForSeries(finalDirector, finalCast, finalGenre, finalPlot, generation);
                                            return;
                                        }

                                        // Only reached for a matching id. From here
                                        // fillEmptyFieldsFromTMDB fills only fields that are still
                                        // empty or hold a loading placeholder.
                                        if (!canUpdateUi(generation)) return;
                                        // TMDB tem prioridade para dados complementares, 
                                        // mas manter dados do servidor se disponíveis
                                        fillEmptyFieldsFromTMDB(tvDetails, finalDirector, finalCast, finalGenre, finalPlot);
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    // A failed id lookup falls through to a search by title,
                                    // carrying the server values along.
                                    Log.w(TAG, "⚠️ Falha ao buscar detalhes completos do TMDB: " + error);
                                    // Se falhar o ID, tentar por nome (fallback final)
                                    if (series.getTitle() != null && !series.getTitle().isEmpty()) {
                                        searchTMDBByNameForSeries(finalDirector, finalCast, finalGenre, finalPlot, generation);
                                    }
                                }
                            });
                        } else {
                            // Se não tem TMDB ID nem num servidor, tentar busca por nome
                            if (series.getTitle() != null && !series.getTitle().isEmpty()) {
                                searchTMDBByNameForSeries(serverDirector, serverCast, serverGenre, serverPlot, generation);
                            }
                        }
                        
                    } catch (Exception e) {
                        // Any parse or UI exception falls back to loadTMDBData, which does nothing
                        // unless a TMDB id is stored.
                        Log.e(TAG, "❌ Erro ao processar informações do servidor", e);
                        // Fallback para TMDB inicial
                        loadTMDBFallback(generation);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // A rate-limit reply shows the countdown and queues a retry that also refreshes
                // server info. The TMDB fallback still runs either way.
                if (!canUpdateUi(generation)) return;
                if (isRateLimitError(error)) {
                    handleRateLimitedState(error, generation);
                }
                Log.w(TAG, "⚠️ Erro ao buscar informações do servidor: " + error + " - tentando TMDB...");
                // Fallback: usar TMDB
                loadTMDBFallback(generation);
            }
        });
    }
    
    /**
     * Carrega dados do TMDB como fallback
     * Usado quando o servidor não retorna informações ou retorna vazias
     */
    private void loadTMDBFallback(int generation) {
        if (series.getTmdbId() > 0) {
            loadTMDBData(generation);
        }
    }

    /**
     * Busca a série no TMDB pelo nome, caso o TMDB ID falhe ou seja incompatível.
     * Recebe os dados do servidor como parâmetro para preservá-los no preenchimento.
     */
    private void searchTMDBByNameForSeries(final String serverDirector, final String serverCast,
                                           final String serverGenre, final String serverPlot, final int generation) {
        if (series == null || series.getTitle() == null || tmdbService == null) return;
        if (!canUpdateUi(generation)) return;
        
        // The title goes through TMDBService.cleanNameForSearch before searching, and an empty
        // cleaned name stops here without any request.
        String cleanName = TMDBService.cleanNameForSearch(series.getTitle());
        if (cleanName.isEmpty()) return;

        
        tmdbService.searchTV(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem resultItem) {
                if (!canUpdateUi(generation)) return;
                // A search hit with a positive id is stored on series, and full details are
                // fetched. If that detail fetch fails, the search result itself is used to fill
                // fields.
                if (resultItem != null && resultItem.getTmdbId() > 0) {
                    series.setTmdbId(resultItem.getTmdbId());
                    
                    tmdbService.getTVDetails(resultItem.getTmdbId(), new TMDBService.TMDBCallback() {
                        @Override
                        public void onSuccess(ContentItem tvDetails) {
                            runOnUiThread(() -> {
                                if (!canUpdateUi(generation)) return;
                                fillEmptyFieldsFromTMDB(tvDetails, serverDirector, serverCast, serverGenre, serverPlot);
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> {
                                if (!canUpdateUi(generation)) return;
                                fillEmptyFieldsFromTMDB(resultItem, serverDirector, serverCast, serverGenre, serverPlot);
                            });
                        }
                    });
                } else {
                    // Without a usable id the search result, possibly null, is still offered to
                    // fillEmptyFieldsFromTMDB, which returns at once on null.
                    runOnUiThread(() -> {
                        if (!canUpdateUi(generation)) return;
                        fillEmptyFieldsFromTMDB(resultItem, serverDirector, serverCast, serverGenre, serverPlot);
                    });
                }
            }
            
            @Override
            public void onError(String error) {
                // A failed name search is only logged; fields keep their server or Intent values.
                Log.w(TAG, "⚠️ TMDB search by name failed: " + error);
            }
        });
    }

    /**
     * Preenche campos vazios com dados do TMDB
     * Prioridade: Dados do servidor > Dados do TMDB > Vazio
     */
    private void fillEmptyFieldsFromTMDB(ContentItem tmdbData, String serverDirector, String serverCast, String serverGenre, String serverPlot) {
        // The server strings must be non-null because isEmpty is called on them directly. Every
        // caller passes trimmed optString values, which never are null.
        if (series == null || tmdbData == null) return;
        if (isFinishing() || isDestroyed()) return;

        // Backdrop e Poster (se necessário)
        String tmdbBackdrop = tmdbData.getBackdropUrl();
        // A TMDB backdrop is used only when series has none, and loadBannerImages is rerun so the
        // hero switches from poster or placeholder to the new image.
        if ((series.getBackdropUrl() == null || series.getBackdropUrl().isEmpty() || series.getBackdropUrl().equals("null")) &&
            tmdbBackdrop != null && !tmdbBackdrop.isEmpty() && !tmdbBackdrop.equals("null") && !tmdbBackdrop.equals("NULL")) {
            series.setBackdropUrl(tmdbBackdrop);
            loadBannerImages();
        }

        // The poster is stored but not shown here; episode adapters built afterwards and the
        // player intent read it.
        if ((series.getPosterUrl() == null || series.getPosterUrl().isEmpty()) && 
            tmdbData.getPosterUrl() != null && !tmdbData.getPosterUrl().isEmpty()) {
            series.setPosterUrl(tmdbData.getPosterUrl());
        }
        
        // Sinopse
        if ((series.getDescription() == null || series.getDescription().isEmpty() || "Carregando informações...".equals(series.getDescription())) &&
            serverPlot.isEmpty() &&
            (tmdbData.getDescription() != null && !tmdbData.getDescription().isEmpty())) {
            series.setDescription(tmdbData.getDescription());
            tvSynopsis.setText(tmdbData.getDescription());
            tvSynopsis.setVisibility(View.VISIBLE);
        } else if (!serverPlot.isEmpty() && (series.getDescription() == null || series.getDescription().isEmpty())) {
            series.setDescription(serverPlot);
            tvSynopsis.setText(serverPlot);
            tvSynopsis.setVisibility(View.VISIBLE);
        }
        
        // Gênero
        if ((series.getGenre() == null || series.getGenre().isEmpty() || "...".equals(series.getGenre())) &&
            serverGenre.isEmpty() &&
            (tmdbData.getGenre() != null && !tmdbData.getGenre().isEmpty())) {
            series.setGenre(tmdbData.getGenre());
            tvGenre.setText(tmdbData.getGenre());
            tvGenre.setVisibility(View.VISIBLE);
        } else if (!serverGenre.isEmpty() && 
                   (series.getGenre() == null || series.getGenre().isEmpty() || "...".equals(series.getGenre()))) {
            series.setGenre(serverGenre);
            tvGenre.setText(serverGenre);
            tvGenre.setVisibility(View.VISIBLE);
        }
        
        // Ano
        if ((series.getReleaseDate() == null || series.getReleaseDate().isEmpty()) &&
            tmdbData.getReleaseDate() != null && !tmdbData.getReleaseDate().isEmpty()) {
            series.setReleaseDate(tmdbData.getReleaseDate());
            String year = extractYear(tmdbData.getReleaseDate());
            if (year != null && !year.isEmpty()) {
                tvYear.setText(year);
                tvYear.setVisibility(View.VISIBLE);
            }
        }
        
        // Diretor
        if ((series.getDirectedBy() == null || series.getDirectedBy().isEmpty() || "Carregando...".equals(series.getDirectedBy())) &&
            serverDirector.isEmpty() &&
            (tmdbData.getDirectedBy() != null && !tmdbData.getDirectedBy().isEmpty())) {
            series.setDirectedBy(tmdbData.getDirectedBy());
            if (tvDirected != null) {
                tvDirected.setText("Direção: " + tmdbData.getDirectedBy());
                tvDirected.setVisibility(View.VISIBLE);
            }
        } else if (!serverDirector.isEmpty() && 
                   (series.getDirectedBy() == null || series.getDirectedBy().isEmpty() || "Carregando...".equals(series.getDirectedBy()))) {
            series.setDirectedBy(serverDirector);
            if (tvDirected != null) {
                tvDirected.setText("Direção: " + serverDirector);
                tvDirected.setVisibility(View.VISIBLE);
            }
        }
        
        // Elenco
        if ((series.getCast() == null || series.getCast().isEmpty() || "Carregando...".equals(series.getCast())) &&
            serverCast.isEmpty() &&
            (tmdbData.getCast() != null && !tmdbData.getCast().isEmpty())) {
            series.setCast(tmdbData.getCast());
            if (tvCast != null) {
                tvCast.setText("Elenco: " + tmdbData.getCast());
                tvCast.setVisibility(View.VISIBLE);
            }
        } else if (!serverCast.isEmpty() && 
                   (series.getCast() == null || series.getCast().isEmpty() || "Carregando...".equals(series.getCast()))) {
            series.setCast(serverCast);
            if (tvCast != null) {
                tvCast.setText("Elenco: " + serverCast);
                tvCast.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads TMDB details by stored id and, unlike fillEmptyFieldsFromTMDB, lets TMDB values win.
     * For each field it falls back to the value already on series, then to the original Intent
     * extra.
     */
    private void loadTMDBData(int generation) {
        if (series.getTmdbId() <= 0) {
            return;
        }

        tmdbService.getTVDetails(series.getTmdbId(), new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tvDetails) {
                runOnUiThread(() -> {
                    if (!canUpdateUi(generation)) return;

                    // Backdrop
                    String backdropUrl = tvDetails.getBackdropUrl();
                    if (backdropUrl != null && !backdropUrl.isEmpty() && 
                        !backdropUrl.equals("null") && !backdropUrl.equals("NULL")) {
                        series.setBackdropUrl(backdropUrl);
                        
                        Glide.with(SeriesDetailsActivity.this)
                            .load(TmdbImageGate.resolveLoadUrl(tvDetails.getBackdropUrl()))
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .override(1280, 720)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.placeholderfs)
                            .transform(topCropShared)
                            .error(R.drawable.gradient_dark)
                            .transition(DrawableTransitionOptions.withCrossFade(300))
                            .into(ivBackdrop);
                    } else {
                        Log.w(TAG, "⚠️ TMDB não retornou backdrop para esta série");
                    }

                    // SINOPSE
                    String description = tvDetails.getDescription();
                    if (description == null || description.isEmpty()) {
                        description = series.getDescription();
                    }
                    if (description == null || description.isEmpty()) {
                        description = getIntent().getStringExtra("series_description");
                    }
                    
                    if (description != null && !description.isEmpty()) {
                        series.setDescription(description);
                        tvSynopsis.setText(description);
                        tvSynopsis.setVisibility(View.VISIBLE);
                    } else {
                        tvSynopsis.setText("Informações não disponíveis");
                        tvSynopsis.setVisibility(View.VISIBLE);
                    }

                    // ANO
                    String releaseDate = tvDetails.getReleaseDate();
                    if (releaseDate == null || releaseDate.isEmpty()) {
                        releaseDate = series.getReleaseDate();
                    }
                    if (releaseDate == null || releaseDate.isEmpty()) {
                        releaseDate = getIntent().getStringExtra("series_release");
                    }
                    
                    // If the chosen date is non-empty but shorter than four characters,
                    // extractYear returns null and the year view keeps its previous state.
                    if (releaseDate != null && !releaseDate.isEmpty()) {
                        series.setReleaseDate(releaseDate);
                        String year = extractYear(releaseDate);
                            if (year != null) {
                                tvYear.setText(year);
                                tvYear.setVisibility(View.VISIBLE);
                            }
                    } else {
                        tvYear.setVisibility(View.GONE);
                    }

                    // GÊNERO
                    String genre = tvDetails.getGenre();
                    if (genre == null || genre.isEmpty()) {
                        genre = series.getGenre();
                    }
                    if (genre == null || genre.isEmpty()) {
                        genre = getIntent().getStringExtra("series_genre");
                    }
                    
                    if (genre != null && !genre.isEmpty()) {
                        series.setGenre(genre);
                        tvGenre.setText(genre);
                        tvGenre.setVisibility(View.VISIBLE);
                    } else {
                        // With no genre anywhere, "..." is shown; fillEmptyFieldsFromTMDB later
                        // treats that text as empty.
                        tvGenre.setText("...");
                        tvGenre.setVisibility(View.VISIBLE);
                    }

                    // DIRETOR
                    String director = tvDetails.getDirectedBy();
                    if (director == null || director.isEmpty()) {
                        director = series.getDirectedBy();
                    }
                    if (director == null || director.isEmpty()) {
                        director = getIntent().getStringExtra("series_directed");
                    }
                    
                    if (director != null && !director.isEmpty()) {
                        series.setDirectedBy(director);
                        if (tvDirected != null) {
                            tvDirected.setText("Direção: " + director);
                            tvDirected.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvDirected != null) tvDirected.setVisibility(View.GONE);
                    }

                    // ELENCO
                    String cast = tvDetails.getCast();
                    if (cast == null || cast.isEmpty()) {
                        cast = series.getCast();
                    }
                    if (cast == null || cast.isEmpty()) {
                        cast = getIntent().getStringExtra("series_cast");
                    }
                    
                    if (cast != null && !cast.isEmpty()) {
                        series.setCast(cast);
                        if (tvCast != null) {
                            tvCast.setText("Elenco: " + cast);
                            tvCast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvCast != null) tvCast.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // On TMDB failure, existing or Intent text is shown again, and the poster, if any,
                // goes into the hero at 600x900 with the same top crop.
                runOnUiThread(() -> {
                    if (!canUpdateUi(generation)) return;
                    Log.e(TAG, "❌ TMDB error: " + error);
                    
                    String description = series.getDescription();
                    if (description == null || description.isEmpty()) {
                        description = getIntent().getStringExtra("series_description");
                    }
                    
                    if (description != null && !description.isEmpty()) {
                        tvSynopsis.setText(description);
                        tvSynopsis.setVisibility(View.VISIBLE);
                    } else {
                        tvSynopsis.setText("Informações não disponíveis");
                        tvSynopsis.setVisibility(View.VISIBLE);
                    }

                    // Manter Diretor/Elenco se já tivermos
                    String director = series.getDirectedBy();
                    if (director == null || director.isEmpty()) director = getIntent().getStringExtra("series_directed");
                    if (tvDirected != null) {
                        if (director != null && !director.isEmpty()) {
                            tvDirected.setText("Direção: " + director);
                            tvDirected.setVisibility(View.VISIBLE);
                        } else {
                            tvDirected.setVisibility(View.GONE);
                        }
                    }

                    String cast = series.getCast();
                    if (cast == null || cast.isEmpty()) cast = getIntent().getStringExtra("series_cast");
                    if (tvCast != null) {
                        if (cast != null && !cast.isEmpty()) {
                            tvCast.setText("Elenco: " + cast);
                            tvCast.setVisibility(View.VISIBLE);
                        } else {
                            tvCast.setVisibility(View.GONE);
                        }
                    }

                    if (series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
                        Glide.with(SeriesDetailsActivity.this)
                            .load(TmdbImageGate.resolveLoadUrl(series.getPosterUrl()))
                            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                            .override(600, 900)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.placeholderfs)
                            .transform(topCropShared)
                            .error(R.drawable.gradient_dark)
                            .into(ivBackdrop);
                    }
                });
            }
        });
    }

    /**
     * The initial handler plays the first episode stored under season key 1. If that season is
     * missing or episodes are not loaded yet, the click does nothing beyond a log line.
     * showContinueWatchingButton replaces this handler once watch progress exists.
     */
    private void setupContinueWatchingButton() {
        if (btnContinueWatching != null && tvPlayText != null) {
            // Sempre mostrar botão
            btnContinueWatching.setOnClickListener(v -> {
                // Tocar o primeiro episódio da temporada 1
                if (seriesGroup != null && !seriesGroup.seasons.isEmpty()) {
                    List<ContentOrganizer.Episode> firstSeasonEpisodes = seriesGroup.seasons.get(1);
                    if (firstSeasonEpisodes != null && !firstSeasonEpisodes.isEmpty()) {
                        playEpisode(firstSeasonEpisodes.get(0));
                    }
                } else {
                    Log.w(TAG, "⚠️ Nenhum episódio disponível ainda");
                }
            });
            
            // Configurar botão inicial
            btnContinueWatching.setVisibility(View.VISIBLE);
            tvPlayText.setText("Assistir agora");
        } else {
            Log.e(TAG, "Botão Assistir agora ausente no layout");
        }
    }

    /**
     * Starts a new request generation, so callbacks from earlier generations fail canUpdateUi. For
     * example, the initial load runs as generation 1 and a manual retry makes it 2, after which a
     * late generation-1 episode reply is dropped.
     */
    private void startSeriesDetailsRequest(boolean isManualRetry) {
        if (series == null || series.getId() == null || series.getId().trim().isEmpty()) {
            Log.e(TAG, "❌ Series data is invalid for details request");
            return;
        }

        // A manual retry drops any queued automatic retry so the two do not run back to back.
        if (isManualRetry) {
            cancelPendingSeriesRetry();
        }

        int generation = requestGeneration + 1;
        requestGeneration = generation;
        gateGeneration = generation;
        currentEpisodesRetry = 0;

        acquireInteractiveCatalogGate(generation, isManualRetry ? "manual_retry" : "initial_load");
        // Resets the episode area to a loading message and hides the retry button until this
        // attempt fails.
        showEpisodesLoadingState(isManualRetry ? "Tentando novamente..." : "Carregando...");

        // Metadata and episodes are requested from the same call, and neither waits for the other
        // to finish.
        if (xtreamService != null) {
            loadSeriesInfoFromServer(generation);
        } else if (series.getTmdbId() > 0) {
            loadTMDBData(generation);
        }

        loadSeriesDetailsAttempt(generation);
    }

    /**
     * Checks both the generation and the Activity lifecycle, so a stale or post-destroy callback
     * never touches views.
     */
    private boolean canUpdateUi(int generation) {
        return generation == requestGeneration && !isFinishing() && !isDestroyed();
    }

    /**
     * The owner generation is updated even when the gate is already held. A newer request thus
     * takes over release rights, and the older request's release becomes a no-op.
     */
    private void acquireInteractiveCatalogGate(int generation, String reason) {
        gateGeneration = generation;
        if (interactiveCatalogGateHeld) {
            return;
        }
        String accountKey = AccountScope.getLastAccountKey(getApplicationContext());
        CatalogSyncManager.acquireInteractiveCatalogGate(getApplicationContext(), accountKey, reason);
        interactiveCatalogGateHeld = true;
    }

    /**
     * Only the owning generation releases. For example, after a manual retry moves ownership to
     * generation 2, a release passed generation 1 returns without releasing.
     */
    private void releaseInteractiveCatalogGateIfCurrent(int generation, String reason) {
        if (!interactiveCatalogGateHeld || generation != gateGeneration) {
            return;
        }
        String accountKey = AccountScope.getLastAccountKey(getApplicationContext());
        CatalogSyncManager.releaseInteractiveCatalogGate(getApplicationContext(), accountKey, reason);
        interactiveCatalogGateHeld = false;
        gateGeneration = 0;
    }

    /**
     * Removes only the queued retry runnable; onDestroy additionally clears every message on the
     * handler.
     */
    private void cancelPendingSeriesRetry() {
        if (pendingSeriesAutoRetryRunnable != null) {
            retryHandler.removeCallbacks(pendingSeriesAutoRetryRunnable);
            pendingSeriesAutoRetryRunnable = null;
        }
    }

    /**
     * Shows a status message in the empty-episodes text and hides the retry button while an
     * attempt is running.
     */
    private void showEpisodesLoadingState(String message) {
        ensureRetryButton();
        if (tvEmptyEpisodes != null) {
            tvEmptyEpisodes.setVisibility(View.VISIBLE);
            tvEmptyEpisodes.setText(message);
        }
        if (btnRetryEpisodes != null) {
            btnRetryEpisodes.setVisibility(View.GONE);
        }
    }

    private void showRetryButton(boolean visible) {
        ensureRetryButton();
        if (btnRetryEpisodes != null) {
            btnRetryEpisodes.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the retry button in code and adds it once to the parent of tvEmptyEpisodes. If that
     * text view is absent or its parent is not a ViewGroup, no button exists, and callers' null
     * checks skip it.
     */
    private void ensureRetryButton() {
        if (btnRetryEpisodes != null || tvEmptyEpisodes == null) {
            return;
        }
        View parent = (View) tvEmptyEpisodes.getParent();
        if (!(parent instanceof android.view.ViewGroup)) {
            return;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) parent;
        android.widget.Button button = new android.widget.Button(this);
        button.setText("Tentar novamente");
        button.setVisibility(View.GONE);
        button.setAllCaps(false);
        // A click drops any queued automatic retry and starts a fresh manual request with a new
        // generation.
        button.setOnClickListener(v -> {
            cancelPendingSeriesRetry();
            startSeriesDetailsRequest(true);
        });
        group.addView(button, new android.view.ViewGroup.MarginLayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        btnRetryEpisodes = button;
    }

    /**
     * Case-insensitive substring match on the error text; null counts as not rate-limited.
     */
    private boolean isRateLimitError(String error) {
        return error != null && error.toLowerCase(Locale.ROOT).contains("rate_limit_http_429");
    }

    /**
     * Reads the number after "retryAfterMs=" up to the next space. A message containing
     * "retryAfterMs=2500 x" gives 2500, a missing marker or unparsable number gives 3000, and
     * negative values clamp to 0.
     */
    private long extractRetryAfterMs(String error) {
        if (error == null) return 3000L;
        int idx = error.indexOf("retryAfterMs=");
        if (idx < 0) return 3000L;
        int start = idx + "retryAfterMs=".length();
        int end = error.indexOf(' ', start);
        String part = end >= 0 ? error.substring(start, end) : error.substring(start);
        try {
            return Math.max(0L, Long.parseLong(part.trim()));
        } catch (Exception ignored) {
            return 3000L;
        }
    }

    private void handleRateLimitedState(String error, int generation) {
        if (!canUpdateUi(generation)) return;
        long retryAfterMs = extractRetryAfterMs(error);
        // Rounds up to whole seconds with a minimum of 1, so 2500 ms shows 3 s and 0 ms shows 1 s.
        long retryAfterSec = Math.max(1L, (retryAfterMs + 999L) / 1000L);

        ensureRetryButton();
        if (tvEmptyEpisodes != null) {
            tvEmptyEpisodes.setVisibility(View.VISIBLE);
            tvEmptyEpisodes.setText("Servidor ocupado. Nova tentativa em " + retryAfterSec + "s.");
        }
        showRetryButton(true);
        // The rate-limit retry also refreshes server info, and it goes through the single-slot
        // scheduler, so an already queued retry keeps its own delay.
        scheduleSeriesAutoRetry(generation, retryAfterMs, true);
    }

    /**
     * Queues one delayed retry unless one is already pending. The runnable clears its own handle
     * before running, so a failure during the retry can queue the next one, and it checks the
     * generation when it fires rather than when it is queued.
     */
    private void scheduleSeriesAutoRetry(int generation, long delayMs, boolean attemptInfoRefresh) {
        if (pendingSeriesAutoRetryRunnable != null) return;
        pendingSeriesAutoRetryRunnable = () -> {
            pendingSeriesAutoRetryRunnable = null;
            if (!canUpdateUi(generation)) return;
            showEpisodesLoadingState("Tentando novamente...");
            // Server info is refetched only when requested and a service exists. The episode
            // attempt always runs.
            if (attemptInfoRefresh && xtreamService != null) {
                loadSeriesInfoFromServer(generation);
            }
            loadSeriesDetailsAttempt(generation);
        };
        retryHandler.postDelayed(pendingSeriesAutoRetryRunnable, Math.max(0L, delayMs));
    }

    /**
     * Starts a fresh non-manual request, which bumps the generation and leaves any queued retry in
     * place.
     */
    private void loadSeriesDetails() {
        startSeriesDetailsRequest(false);
    }

    /**
     * One attempt at the episode list. On success it builds the lists, hides the error UI,
     * releases the gate, applies progress and plays a pending episode. On failure it retries or
     * shows the error with the retry button.
     */
    private void loadSeriesDetailsAttempt(int generation) {
        if (!canUpdateUi(generation)) return;

        String seriesId = series.getId();
        String seriesTitle = series.getTitle();

        com.dalnero.fusion.utils.XtreamDataManager.getInstance(this)
            .getSeriesWithEpisodes(seriesId, seriesTitle, new com.dalnero.fusion.utils.XtreamDataManager.SeriesCallback() {
                @Override
                public void onSuccess(com.dalnero.fusion.utils.XtreamDataManager.SeriesGroup xtreamGroup) {
                    runOnUiThread(() -> {
                        if (!canUpdateUi(generation)) return;

                        // Runs on the UI thread after the generation check, so seriesGroup is
                        // replaced only for the current request.
                        seriesGroup = convertToContentOrganizerGroup(xtreamGroup);
                        if (seriesGroup != null && seriesGroup.seasons != null && !seriesGroup.seasons.isEmpty()) {
                            setupHorizontalLayout();

                            if (tvEmptyEpisodes != null) {
                                tvEmptyEpisodes.setVisibility(View.GONE);
                            }
                            showRetryButton(false);
                            cancelPendingSeriesRetry();
                            releaseInteractiveCatalogGateIfCurrent(generation, "series_details_success");

                            // Progress is applied after setupHorizontalLayout has created the
                            // episode adapter, so the per-episode progress has a target.
                            loadWatchProgress();
                            // Must follow the seriesGroup assignment, since the pending episode is
                            // looked up in it.
                            maybePlayPendingEpisode();
                        } else if (!scheduleSeriesRetry("sem episódios parseados", generation)) {
                            if (tvEmptyEpisodes != null) {
                                tvEmptyEpisodes.setVisibility(View.VISIBLE);
                                tvEmptyEpisodes.setText("Nenhum episódio disponível");
                            }
                            showRetryButton(true);
                            releaseInteractiveCatalogGateIfCurrent(generation, "series_details_error");
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        if (!canUpdateUi(generation)) return;
                        Log.e(TAG, "❌ Error loading episodes: " + error);
                        // When a retry was queued, the error text stays hidden behind the retry
                        // status message that scheduleSeriesRetry just set.
                        if (scheduleSeriesRetry(error, generation)) {
                            return;
                        }
                        tvEmptyEpisodes.setVisibility(View.VISIBLE);
                        tvEmptyEpisodes.setText("Erro ao carregar episódios: " + error);
                        showRetryButton(true);
                        releaseInteractiveCatalogGateIfCurrent(generation, "series_details_error");
                    });
                }
            });
    }

    /**
     * Returns true when a retry was arranged. Delay grows linearly, 450, 900 and 1350 ms for
     * retries 1 to 3. The status shows the next attempt number, so the first retry reads
     * "tentativa 2".
     */
    private boolean scheduleSeriesRetry(String reason, int generation) {
        if (isRateLimitError(reason)) {
            handleRateLimitedState(reason, generation);
            return true;
        }
        String safeReason = reason;
        // Non-transient errors, or a fourth transient failure after three retries, return false so
        // the caller shows the final error and releases the gate.
        if (!isTransientSeriesError(safeReason) || currentEpisodesRetry >= MAX_EPISODES_RETRIES) {
            return false;
        }
        currentEpisodesRetry++;
        long delayMs = 450L * currentEpisodesRetry;
        if (tvEmptyEpisodes != null) {
            tvEmptyEpisodes.setVisibility(View.VISIBLE);
            tvEmptyEpisodes.setText("Carregando episódios... (tentativa " + (currentEpisodesRetry + 1) + ")");
        }
        showRetryButton(false);
        scheduleSeriesAutoRetry(generation, delayMs, true);
        return true;
    }

    /**
     * Null or blank reasons count as transient. Matching is by substring, so any message
     * containing "500", "502" or "503" anywhere qualifies, as does text about cancellation,
     * timeout or missing episodes.
     */
    private boolean isTransientSeriesError(String reason) {
        if (reason == null || reason.trim().isEmpty()) return true;
        String lower = reason.toLowerCase(Locale.ROOT);
        return lower.contains("cancelad")
                || lower.contains("timeout")
                || lower.contains("503")
                || lower.contains("502")
                || lower.contains("500")
                || lower.contains("erro ao buscar detalhes")
                || lower.contains("sem episódios");
    }
    
    /**
     * Converts each episode, taking season and episode numbers from item fields when positive,
     * else from the title, else 1. Thumbnails fall back in order: episode logo, poster, backdrop,
     * then series poster, then series backdrop. addEpisode groups them by the derived season
     * number.
     */
    private ContentOrganizer.SeriesGroup convertToContentOrganizerGroup(com.dalnero.fusion.utils.XtreamDataManager.SeriesGroup xtreamGroup) {
        com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup organizerGroup = 
            new com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup();
        
        organizerGroup.name = xtreamGroup.seriesName;
        
        Map<Integer, Integer> seasonEpisodeCount = new HashMap<>();
        
        for (ContentItem episode : xtreamGroup.episodes) {
            int seasonNum = extractSeasonNumberInt(episode);
            int episodeNum = extractEpisodeNumber(episode);
            
            seasonEpisodeCount.put(seasonNum, seasonEpisodeCount.getOrDefault(seasonNum, 0) + 1);
            
            com.dalnero.fusion.utils.ContentOrganizer.Episode orgEpisode = 
                new com.dalnero.fusion.utils.ContentOrganizer.Episode();
            orgEpisode.name = episode.getTitle();
            orgEpisode.url = episode.getUrl();
            orgEpisode.contentId = episode.getId();
            
            if (episode.getLogo() != null && !episode.getLogo().isEmpty()) {
                orgEpisode.thumbnail = episode.getLogo();
            } else if (episode.getPosterUrl() != null && !episode.getPosterUrl().isEmpty()) {
                orgEpisode.thumbnail = episode.getPosterUrl();
            } else if (episode.getBackdropUrl() != null && !episode.getBackdropUrl().isEmpty()) {
                orgEpisode.thumbnail = episode.getBackdropUrl();
            } else if (series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
                orgEpisode.thumbnail = series.getPosterUrl();
            } else if (series.getBackdropUrl() != null && !series.getBackdropUrl().isEmpty()) {
                orgEpisode.thumbnail = series.getBackdropUrl();
            }
            
            orgEpisode.seasonNumber = seasonNum;
            orgEpisode.episodeNumber = episodeNum;
            orgEpisode.duration = episode.getDuration();
            // Synopsis is left empty; the later TMDB episode lookup updates only the thumbnail.
            orgEpisode.synopsis = null;
            
            organizerGroup.addEpisode(seasonNum, orgEpisode);
        }
        
        return organizerGroup;
    }
    
    /**
     * Extract season number from episode title (returns int)
     * Supports: "S01E01", "Temporada 1", "Season 1"
     */
    private int extractSeasonNumberInt(ContentItem episode) {
        // Primeiro tentar usar season field direto do ContentItem
        if (episode.getSeasonNumber() > 0) {
            return episode.getSeasonNumber();
        }
        
        String title = episode.getTitle();
        if (title == null) return 1;
        
        // Try S##E## format
        Pattern pattern1 = Pattern.compile("[Ss](\\d+)\\s*[Ee]\\s*\\d+");
        Matcher matcher1 = pattern1.matcher(title);
        if (matcher1.find()) {
            return Integer.parseInt(matcher1.group(1));
        }
        
        // Try "Temporada X" format (Portuguese)
        Pattern pattern2 = Pattern.compile("[Tt]emporada\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(title);
        if (matcher2.find()) {
            return Integer.parseInt(matcher2.group(1));
        }
        
        // Try "Season X" format
        Pattern pattern3 = Pattern.compile("[Ss]eason\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher3 = pattern3.matcher(title);
        if (matcher3.find()) {
            return Integer.parseInt(matcher3.group(1));
        }
        
        return 1;
    }
    
    /**
     * Extract episode number from episode title
     * Supports: "S01E01", "Episodio 1", "Episode 1"
     */
    private int extractEpisodeNumber(ContentItem episode) {
        String title = episode.getTitle();
        
        // Verifica se episode já tem episodeNumber preenchido
        if (episode.getEpisodeNumber() > 0) {
            return episode.getEpisodeNumber();
        }
        
        if (title == null) return 1;
        
        // Try S##E## format
        Pattern pattern1 = Pattern.compile("[Ss]\\d+\\s*[Ee]\\s*(\\d+)");
        Matcher matcher1 = pattern1.matcher(title);
        if (matcher1.find()) {
            return Integer.parseInt(matcher1.group(1));
        }
        
        // Try "Episodio X" or "Episódio X" format
        Pattern pattern2 = Pattern.compile("[Ee]pis[oó]dio\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(title);
        if (matcher2.find()) {
            return Integer.parseInt(matcher2.group(1));
        }
        
        // Try "Episode X" format
        Pattern pattern3 = Pattern.compile("[Ee]pisode\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher3 = pattern3.matcher(title);
        if (matcher3.find()) {
            return Integer.parseInt(matcher3.group(1));
        }
        
        return 1;
    }

    /**
     * The count shown is the number of distinct season keys: 1 gives "1 temporada" and 3 gives "3
     * temporadas". The season selector must be set up before the episode list.
     */
    private void setupHorizontalLayout() {
        if (seriesGroup == null || seriesGroup.seasons == null || seriesGroup.seasons.isEmpty()) {
            tvEmptyEpisodes.setVisibility(View.VISIBLE);
            tvEmptyEpisodes.setText("Nenhum episódio disponível");
            return;
        }

        int seasonCount = seriesGroup.seasons.size();
        tvSeasonsCount.setText(seasonCount + (seasonCount == 1 ? " temporada" : " temporadas"));

        setupSeasonSelector();
        setupEpisodesList();
    }
    
    /**
     * Seasons are sorted ascending by number whatever the map's iteration order. Picking one
     * stores it as current and rebuilds the episode list for it.
     */
    private void setupSeasonSelector() {
        List<ContentOrganizer.Season> seasons = new ArrayList<>();
        for (Map.Entry<Integer, List<ContentOrganizer.Episode>> entry : seriesGroup.seasons.entrySet()) {
            ContentOrganizer.Season season = new ContentOrganizer.Season(
                entry.getKey(),
                entry.getValue()
            );
            seasons.add(season);
        }
        
        Collections.sort(seasons, (s1, s2) -> Integer.compare(s1.seasonNumber, s2.seasonNumber));
        
        seasonAdapter = new SeasonSelectorAdapter(seasons, seasonNumber -> {
            currentSeasonNumber = seasonNumber;
            updateEpisodesList(seasonNumber);
        });
        
        rvSeasons.setAdapter(seasonAdapter);
    }
    
    /**
     * The current season may not exist in the map, in which case an empty list is shown rather
     * than null being passed to the adapter.
     */
    private void setupEpisodesList() {
        List<ContentOrganizer.Episode> episodes = seriesGroup.seasons.get(currentSeasonNumber);
        if (episodes == null) {
            episodes = new ArrayList<>();
        }

        episodeAdapter = new EpisodeCardAdapter(episodes, this::playEpisode);
        if (series.getTitle() != null && !series.getTitle().isEmpty()) {
            episodeAdapter.setSeriesName(series.getTitle());
        }
        if (series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
            episodeAdapter.setSeriesPoster(series.getPosterUrl());
        }
        if (series.getBackdropUrl() != null && !series.getBackdropUrl().isEmpty()) {
            episodeAdapter.setSeriesBackdrop(series.getBackdropUrl());
        }
        rvEpisodes.setAdapter(episodeAdapter);
        rvEpisodes.setFocusable(true);
        rvEpisodes.setFocusableInTouchMode(true);
        rvEpisodes.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        // On phone-sized screens a re-measure is posted until after layout, when the
        // RecyclerView's width is known. A width of 0 or an empty adapter skips it.
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        float swDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
        if (swDp < 500f) {
            rvEpisodes.setNestedScrollingEnabled(false);
            rvEpisodes.setHasFixedSize(false);
            rvEpisodes.post(new Runnable() {
                @Override
                public void run() {
                    if (episodeAdapter != null && episodeAdapter.getItemCount() > 0) {
                        int containerWidth = rvEpisodes.getWidth();
                        if (containerWidth > 0) {
                            rvEpisodes.measure(
                                android.view.View.MeasureSpec.makeMeasureSpec(containerWidth, android.view.View.MeasureSpec.EXACTLY),
                                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
                            );
                            rvEpisodes.requestLayout();
                        }
                    }
                }
            });
        }

        // Episode stills are fetched only when a TMDB id is known; otherwise the thumbnails from
        // the conversion step stay.
        if (series.getTmdbId() > 0) {
            loadEpisodeArtFromTMDB(currentSeasonNumber, episodes);
        }
    }
    
    /**
     * Builds a new adapter for the chosen season and reapplies watch progress, since the new
     * adapter starts without it. An unknown season number leaves the current list unchanged.
     */
    private void updateEpisodesList(int seasonNumber) {
        List<ContentOrganizer.Episode> episodes = seriesGroup.seasons.get(seasonNumber);
        if (episodes != null) {
            episodeAdapter = new EpisodeCardAdapter(episodes, this::playEpisode);
            if (series.getTitle() != null && !series.getTitle().isEmpty()) {
                episodeAdapter.setSeriesName(series.getTitle());
            }
            if (series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
                episodeAdapter.setSeriesPoster(series.getPosterUrl());
            }
            if (series.getBackdropUrl() != null && !series.getBackdropUrl().isEmpty()) {
                episodeAdapter.setSeriesBackdrop(series.getBackdropUrl());
            }
            rvEpisodes.setAdapter(episodeAdapter);
            rvEpisodes.setFocusable(true);
            rvEpisodes.setFocusableInTouchMode(true);
            rvEpisodes.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
            
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            float swDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
            if (swDp < 500f) {
                rvEpisodes.setNestedScrollingEnabled(false);
                rvEpisodes.setHasFixedSize(false);
                rvEpisodes.post(new Runnable() {
                    @Override
                    public void run() {
                        if (episodeAdapter != null && episodeAdapter.getItemCount() > 0) {
                            int containerWidth = rvEpisodes.getWidth();
                            if (containerWidth > 0) {
                                rvEpisodes.measure(
                                    android.view.View.MeasureSpec.makeMeasureSpec(containerWidth, android.view.View.MeasureSpec.EXACTLY),
                                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
                                );
                                rvEpisodes.requestLayout();
                            }
                        }
                    }
                });
            }

            loadWatchProgress();

            if (series.getTmdbId() > 0) {
                loadEpisodeArtFromTMDB(seasonNumber, episodes);
            }
        }
    }

    /**
     * Sends one TMDB request per episode, so 10 episodes mean 10 requests. Each success rewrites
     * that episode's thumbnail and refreshes the item at its index.
     */
    private void loadEpisodeArtFromTMDB(int seasonNumber, List<ContentOrganizer.Episode> episodes) {
        if (episodes == null || episodes.isEmpty()) return;

        // Para cada episódio, buscar a imagem do TMDB
        for (int i = 0; i < episodes.size(); i++) {
            final ContentOrganizer.Episode episode = episodes.get(i);
            final int position = i;

            // Buscar detalhes do episódio no TMDB
            tmdbService.getEpisodeDetails(
                series.getTmdbId(),
                seasonNumber,
                episode.episodeNumber,
                new TMDBService.EpisodeCallback() {
                    @Override
                    public void onSuccess(String synopsis, String stillPath) {
                        runOnUiThread(() -> {
                            // Atualizar thumbnail do episódio com a imagem do TMDB
                            if (stillPath != null && !stillPath.isEmpty()) {
                                // TMDB returns a still path, which is appended to the w500 image
                                // base URL to form a full image URL.
                                episode.thumbnail = "https://image.tmdb.org/t/p/w500" + stillPath;
                            } else {
                                Log.w(TAG, "  ⚠️ SEM CAPA S" + seasonNumber + "E" + episode.episodeNumber);
                            }

                            // Atualizar adapter
                            if (episodeAdapter != null) {
                                episodeAdapter.notifyItemChanged(position);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "  ⚠️ Erro ao buscar S" + seasonNumber + "E" + episode.episodeNumber + ": " + error);
                    }
                }
            );
        }
    }

    /**
     * Keeps progress records whose series id matches, keys them like "S01E03", and picks the
     * record with the largest lastWatchedTimestamp. For equal keys the later record in the list
     * wins. With no record for this series, the play button is left as it is.
     */
    private void loadWatchProgress() {
        if (series == null || series.getId() == null) return;

        List<WatchProgress> allProgress = progressManager.getAllProgress();
        Map<String, WatchProgress> progressMap = new HashMap<>();
        WatchProgress lastWatched = null;
        
        // Track LAST watched episode for this series
        for (WatchProgress progress : allProgress) {
            if (series.getId().equals(progress.getSeriesId())) {
                // %02d pads to two digits, so season 1 episode 3 becomes "S01E03" and season 12
                // episode 3 becomes "S12E03".
                String key = String.format("S%02dE%02d", 
                    progress.getSeasonNumber(), 
                    progress.getEpisodeNumber());
                progressMap.put(key, progress);
                
                // Compare by lastWatchedTimestamp to find TRUE most recent watched
                if (lastWatched == null || progress.getLastWatchedTimestamp() > lastWatched.getLastWatchedTimestamp()) {
                    lastWatched = progress;
                }
            }
        }

        if (episodeAdapter != null) {
            episodeAdapter.updateProgress(progressMap);
        }
        
        // Update Continue Watching button with the most recent watched episode
        if (lastWatched != null && lastWatched.getProgressPercentage() < 95) {
            showContinueWatchingButton(lastWatched);
        } else if (lastWatched != null) {
            // If watched but completed, hide button
            if (btnContinueWatching != null) {
                btnContinueWatching.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the play button's text and click handler. Season 2, episode 5 at 40 percent shows
     * "Continuar Assistindo T02 EP05 • 40%".
     */
    private void showContinueWatchingButton(WatchProgress lastProgress) {
        if (btnContinueWatching == null || tvPlayText == null) return;


        btnContinueWatching.setVisibility(View.VISIBLE);
        
        // Update button text with season and episode
        String buttonText = String.format("Continuar Assistindo T%02d EP%02d • %d%%", 
            lastProgress.getSeasonNumber(),
            lastProgress.getEpisodeNumber(),
            lastProgress.getProgressPercentage());
        tvPlayText.setText(buttonText);

        
        btnContinueWatching.setOnClickListener(v -> {
            
            // Verifica se seriesGroup foi carregado antes de usar
            if (seriesGroup == null) {
                Log.e(TAG, "❌ seriesGroup é null! Tentando carregar novamente...");
                // Tentar carregar os episódios novamente
                loadSeriesDetails();
                // Aguardar um pouco e tentar novamente
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (seriesGroup != null && seriesGroup.seasons != null) {
                        tryContinueWatching(lastProgress);
                    } else {
                        Log.e(TAG, "❌ Não foi possível carregar seriesGroup após tentativa");
                        Toast.makeText(SeriesDetailsActivity.this, 
                            "Erro ao carregar episódios. Tente novamente.", Toast.LENGTH_SHORT).show();
                    }
                }, 500);
                return;
            }
            
            if (seriesGroup.seasons == null || seriesGroup.seasons.isEmpty()) {
                Log.e(TAG, "❌ seriesGroup.seasons é null ou vazio!");
                Toast.makeText(SeriesDetailsActivity.this, 
                    "Episódios não carregados. Aguarde...", Toast.LENGTH_SHORT).show();
                return;
            }
            
            tryContinueWatching(lastProgress);
        });
    }
    
    /**
     * Método auxiliar para encontrar e tocar o episódio
     */
    private void tryContinueWatching(WatchProgress lastProgress) {
        // Looks up the exact season and episode number from the progress record. It plays with the
        // resume-choice flag set, or shows a toast when either is missing from seriesGroup.
        if (lastProgress == null) {
            Log.e(TAG, "❌ lastProgress é null!");
            return;
        }
        
        int targetSeason = lastProgress.getSeasonNumber();
        int targetEpisode = lastProgress.getEpisodeNumber();

        
        // Find the episode to resume
        ContentOrganizer.Episode nextEpisode = null;
        List<ContentOrganizer.Episode> targetEpisodes = seriesGroup.seasons.get(targetSeason);
        
        if (targetEpisodes == null) {
            Log.e(TAG, "❌ Temporada " + targetSeason + " não encontrada no seriesGroup!");
            Toast.makeText(SeriesDetailsActivity.this, "Temporada não encontrada", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Find specific episode
        for (ContentOrganizer.Episode ep : targetEpisodes) {
            if (ep.episodeNumber == targetEpisode) {
                nextEpisode = ep;
                break;
            }
        }
        
        if (nextEpisode != null) {
            playEpisode(nextEpisode, true);
        } else {
            Log.e(TAG, "❌ Episódio " + targetEpisode + " não encontrado na temporada " + targetSeason);
            Toast.makeText(SeriesDetailsActivity.this, 
                "Episódio não encontrado", Toast.LENGTH_SHORT).show();
        }
    }

    private void playEpisode(ContentOrganizer.Episode episode) {
        playEpisode(episode, false);
    }

    /**
     * Resolves a playable URL first, and a non-empty result is written back into the episode
     * object. If there is still no URL, the target is remembered and a new request starts, whose
     * success calls maybePlayPendingEpisode.
     */
    private void playEpisode(ContentOrganizer.Episode episode, boolean showResumeChoicePopup) {
        if (episode != null) {
            String playableUrl = resolveEpisodePlaybackUrl(episode);
            if (playableUrl != null && !playableUrl.trim().isEmpty()) {
                episode.url = playableUrl;
            }
        }

        if (episode == null || episode.url == null || episode.url.trim().isEmpty()) {
            if (episode != null) {
                pendingEpisodeSeasonNumber = episode.seasonNumber;
                pendingEpisodeNumber = episode.episodeNumber;
                pendingShowResumeChoicePopup = showResumeChoicePopup;
                Toast.makeText(this, "Carregando dados do episódio...", Toast.LENGTH_SHORT).show();
                loadSeriesDetails();
            } else {
                Toast.makeText(this, "Episódio indisponível (sem URL de reprodução).", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Intent intent = new Intent(this, CustomPlayerActivity.class);
        intent.putExtra("video_url", episode.url);
        intent.putExtra("title", episode.name);
        
        // ✅ IMPORTANTE: Passar series_id e content_type corretos para progresso
        if (episode != null) {
            intent.putExtra("content_type", "series_episode");
            // The container extension is sent only when the URL ends in one of the recognised
            // extensions.
            String container = extractContainerExtension(episode.url);
            if (container != null && !container.isEmpty()) {
                intent.putExtra("container", container);
            }
            // Builds the id the player stores progress under, such as "123_S01E05" for series 123,
            // season 1, episode 5. loadWatchProgress later matches progress back to this series
            // through series_id, season and episode.
            intent.putExtra("content_id", series.getId() + "_S" + String.format("%02d", episode.seasonNumber) + "E" + String.format("%02d", episode.episodeNumber));
            // Uses the episode thumbnail when set, else the series poster.
            intent.putExtra("poster_url", episode.thumbnail != null ? episode.thumbnail : series.getPosterUrl());
            intent.putExtra("series_id", series.getId());
            intent.putExtra("series_title", series.getTitle());
            intent.putExtra("season_number", episode.seasonNumber);
            intent.putExtra("episode_number", episode.episodeNumber);
            if (showResumeChoicePopup) {
                intent.putExtra("show_resume_choice_popup", true);
            }
        }
        
        startActivity(intent);
    }

    /**
     * Clears the pending fields before acting, so each deferred play is tried once. It calls
     * playEpisode only when a URL exists, so this path never starts another load through
     * playEpisode.
     */
    private void maybePlayPendingEpisode() {
        if (seriesGroup == null || pendingEpisodeSeasonNumber == null || pendingEpisodeNumber == null) {
            return;
        }

        int season = pendingEpisodeSeasonNumber;
        int episodeNumber = pendingEpisodeNumber;
        boolean showResumeChoice = pendingShowResumeChoicePopup;
        pendingEpisodeSeasonNumber = null;
        pendingEpisodeNumber = null;
        pendingShowResumeChoicePopup = false;

        // Switches the displayed list to the pending episode's season before playback, so
        // returning from the player shows that season.
        currentSeasonNumber = season;
        updateEpisodesList(season);

        List<ContentOrganizer.Episode> seasonEpisodes = seriesGroup.seasons.get(season);
        if (seasonEpisodes == null || seasonEpisodes.isEmpty()) {
            Toast.makeText(this, "Episódio não encontrado na temporada.", Toast.LENGTH_SHORT).show();
            return;
        }

        ContentOrganizer.Episode target = null;
        for (ContentOrganizer.Episode ep : seasonEpisodes) {
            if (ep != null && ep.episodeNumber == episodeNumber) {
                target = ep;
                break;
            }
        }

        // An episode found without a URL gets one more resolution attempt using the now-loaded
        // data.
        if (target == null || target.url == null || target.url.trim().isEmpty()) {
            String resolved = resolveEpisodePlaybackUrl(target);
            if (resolved != null && !resolved.trim().isEmpty()) {
                target.url = resolved;
            }
        }

        if (target == null || target.url == null || target.url.trim().isEmpty()) {
            Toast.makeText(this, "URL de reprodução indisponível para este episódio.", Toast.LENGTH_SHORT).show();
            return;
        }

        playEpisode(target, showResumeChoice);
    }
    
    /**
     * Text that is null, empty or only whitespace hides the view; any other text is shown.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (text != null && !text.trim().isEmpty()) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns the first four characters without checking that they are digits. "2019-05-01" gives
     * "2019", "Jan 2019" gives "Jan ", and strings shorter than four characters give null.
     */
    private String extractYear(String releaseDate) {
        if (releaseDate == null || releaseDate.length() < 4) {
            return null;
        }
        return releaseDate.substring(0, 4);
    }

    /**
     * Binds older view ids by resource name, and only for fields the primary ids left null.
     */
    private void bindLegacySeriesDetailViews() {
        if (tvSynopsis == null) {
            View legacySynopsis = findViewByIdCompat("tv_plot");
            if (legacySynopsis instanceof TextView) {
                tvSynopsis = (TextView) legacySynopsis;
                Log.w(TAG, "Usando tv_plot legado como sinopse");
            }
        }
        if (tvDirected == null) {
            View legacyDirector = findViewByIdCompat("tv_director");
            if (legacyDirector instanceof TextView) {
                tvDirected = (TextView) legacyDirector;
                Log.w(TAG, "Usando tv_director legado como direção");
            }
        }
    }

    /**
     * getIdentifier returns 0 when no id resource with that name exists in the package, and that
     * case yields null instead of a lookup.
     */
    private View findViewByIdCompat(String idName) {
        int id = getResources().getIdentifier(idName, "id", getPackageName());
        return id != 0 ? findViewById(id) : null;
    }

    /**
     * Depth-first search that returns the first TextView, the root included, or null when the tree
     * has none.
     */
    private TextView findPlayLabelInHierarchy(View root) {
        if (root instanceof TextView) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findPlayLabelInHierarchy(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void logDetailLayoutBoot() {
        Log.i("SeriesDetailsActivity",
            "DETAILS_BOOT screen=series layout=activity_series_details_unified"
                + " sw=" + getResources().getConfiguration().smallestScreenWidthDp + "dp"
                + " tv_synopsis=" + (findViewById(R.id.tv_synopsis) != null)
                + " btn_continue=" + (findViewById(R.id.btn_continue_watching) != null)
                + " rv_seasons=" + (findViewById(R.id.rv_seasons) != null));
    }

    /**
     * Generic message for view setup failures; a missing title uses the overload with its own
     * message.
     */
    private void showInitializationError() {
        showInitializationError("Não foi possível exibir os detalhes da série. Tente novamente.");
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. Closing it finishes the activity
     * once, guarded by the isFinishing field.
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
     * Further back presses are ignored once finishing has begun, whether it came from here or from
     * the error dialog.
     */
    @Override
    public void onBackPressed() {
        if (isFinishing) return;
        isFinishing = true;
        super.onBackPressed();
    }
    
    /**
     * Extrai a extensão do container a partir da URL do episódio
     * Ex: ".../123.mp4" -> ".mp4"
     */
    private String extractContainerExtension(String url) {
        if (url == null || url.isEmpty()) return null;
        
        // Remover possíveis query parameters
        String cleanUrl = url.split("\\?")[0];
        
        // Extrair a extensão
        int lastDot = cleanUrl.lastIndexOf('.');
        if (lastDot > 0 && lastDot < cleanUrl.length() - 1) {
            String ext = cleanUrl.substring(lastDot);
            // Validar se é uma extensão válida conhecida
            if (ext.matches("\\.(mp4|m3u8|ts|mkv|avi|mov|webm|flv)")) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Combines an extension token from the current URL with a base built from xtreamService, the
     * "series" kind and the episode content id, and lets resolvePlayableUrl choose the result.
     */
    private String resolveEpisodePlaybackUrl(ContentOrganizer.Episode episode) {
        if (episode == null) return null;
        String ext = VodPlaybackUrlResolver.extractExtensionToken(episode.url);
        String base = VodPlaybackUrlResolver.buildXtreamVodBaseUrl(xtreamService, "series", episode.contentId);
        return VodPlaybackUrlResolver.resolvePlayableUrl(episode.url, base, ext);
    }
    
    /**
     * Configura o botão de favoritos com listeners de clique, foco e tecla
     */
    private void setupFavoriteButton() {
        if (btnFavorite == null || ivFavoriteIcon == null || series == null) {
            return;
        }
        
        // Click listener
        btnFavorite.setOnClickListener(v -> {
            // ✅ Validar se series está inicializado
            if (series == null || series.getId() == null || series.getId().isEmpty()) {
                Log.e(TAG, "❌ Erro: series ou series.getId() é null/vazio");
                if (series == null) {
                    Log.e(TAG, "❌ series é null");
                } else if (series.getId() == null) {
                    Log.e(TAG, "❌ series.getId() é null");
                } else if (series.getId().isEmpty()) {
                    Log.e(TAG, "❌ series.getId() está vazio");
                }
                return;
            }
            
            // The key depends on context and streaming mode, so the same series can have separate
            // favorite entries in kids and adult use.
            String favoriteKey = buildFavoriteKey();
            
            // ✅ STRICT KIDS MODE: Use KidsFavoritesManager when in kids context
            if (isKidsContext) {
                if (kidsFavoritesManager != null) {
                    kidsFavoritesManager.isFavorite(favoriteKey);
                }
            } else {
                favoritesManager.isFavorite(favoriteKey);
            }
            
            // Toggle favorito apenas (NÃO mexe no foco)
            if (isKidsContext) {
                // The kids manager may still be null if the kids flag was set without onCreate
                // creating it, so it is created here before toggling.
                if (kidsFavoritesManager == null) {
                    kidsFavoritesManager = KidsFavoritesManager.getInstance(this);
                }
                kidsFavoritesManager.toggleFavorite(favoriteKey);
            } else {
                favoritesManager.toggleFavorite(favoriteKey);
            }
            
            // Verificar se foi salvo corretamente
            if (isKidsContext) {
                if (kidsFavoritesManager != null) {
                    kidsFavoritesManager.isFavorite(favoriteKey);
                }
            } else {
                favoritesManager.isFavorite(favoriteKey);
            }
            
            // Atualizar ícone imediatamente
            updateFavoriteButton();
        });
        
        // Focus change listener - altera cor do coraçãozinho ao navegar
        btnFavorite.setOnFocusChangeListener((v, hasFocus) -> {
            if (ivFavoriteIcon != null) {
                if (hasFocus) {
                    // Quando tem foco: cor de destaque
                    ivFavoriteIcon.setColorFilter(
                        ContextCompat.getColor(this, R.color.start_imperio),
                        android.graphics.PorterDuff.Mode.SRC_IN
                    );
                } else {
                    // Quando perde foco: remove o filtro de cor
                    ivFavoriteIcon.clearColorFilter();
                    // Atualizar ícone baseado no estado do favorito
                    updateFavoriteButton();
                }
            }
        });
        
        // Key listener para D-pad Center (OK remoto)
        btnFavorite.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on key-down for centre, Enter and the A button, and consumes the event so
            // the default handling does not also run.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    // Simular clique
                    btnFavorite.performClick();
                    return true;
                }
            }
            return false;
        });
    }
    
    /**
     * Constrói a chave de favorito para esta série
     * ✅ STRICT KIDS MODE: In Kids context, uses simple format without streaming mode
     */
    private String buildFavoriteKey() {
        if (series == null || series.getId() == null || series.getId().isEmpty()) {
            return "";
        }
        
        // ✅ STRICT KIDS MODE: In Kids context, use simple key without streaming mode
        if (isKidsContext) {
            return series.getId(); // Simple key for Kids favorites
        }
        
        // Prefixo do modo de streaming (contexto adulto)
        String modePrefix = null;
        if (streamingMode != null && !streamingMode.isEmpty()) {
            modePrefix = streamingMode;
            return modePrefix + "|series|" + series.getId();
        } else {
            modePrefix = "series";
            return modePrefix + "|" + series.getId();
        }
    }
    
    /**
     * Atualiza o ícone do botão de favoritos baseado no estado atual
     * ✅ STRICT KIDS MODE: Uses KidsFavoritesManager when in Kids context
     */
    private void updateFavoriteButton() {
        if (btnFavorite == null || ivFavoriteIcon == null || series == null || series.getId() == null) {
            return;
        }
        
        String favoriteKey = buildFavoriteKey();
        boolean isFavorite;
        
        if (isKidsContext) {
            // Use KidsFavoritesManager for Kids context
            if (kidsFavoritesManager != null) {
                isFavorite = kidsFavoritesManager.isFavorite(favoriteKey);
            } else {
                isFavorite = false;
            }
        } else {
            // Use regular FavoritesManager for adult context
            isFavorite = favoritesManager.isFavorite(favoriteKey);
        }
        
        if (isFavorite) {
            // Favoritado: coração preenchido branco
            ivFavoriteIcon.setImageResource(R.drawable.ic_favorite_filled);
            ivFavoriteIcon.setColorFilter(0xFFFFFFFF);
            btnFavorite.setContentDescription("Remover dos favoritos");
        } else {
            // Não favoritado: coração vazado branco
            ivFavoriteIcon.setImageResource(R.drawable.ic_favorite_border);
            ivFavoriteIcon.setColorFilter(0xFFFFFFFF);
            btnFavorite.setContentDescription("Adicionar aos favoritos");
        }
    }

    /**
     * Also runs right after onCreate. Before episodes load the adapter is null, so only the play
     * button can change at that point.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh progress when returning from player
        loadWatchProgress();
    }

    /**
     * Drops queued retries, releases the gate through its owning generation, then bumps
     * requestGeneration so in-flight callbacks fail canUpdateUi. The adapters are released after
     * the superclass call.
     */
    @Override
    protected void onDestroy() {
        cancelPendingSeriesRetry();
        retryHandler.removeCallbacksAndMessages(null);
        releaseInteractiveCatalogGateIfCurrent(gateGeneration, "activity_destroyed");
        requestGeneration++;
        super.onDestroy();
        seasonAdapter = null;
        episodeAdapter = null;
    }
}
