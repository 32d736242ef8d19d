/*
 * Plays one movie, live item or series episode in a full-screen Media3 player, taking its metadata
 * from the launch intent or, after process death, from the saved bundle. onCreate validates the
 * metadata and URL, builds the views, then starts playback, the overlay controller and progress
 * tracking in that order. Player events flow through an inline listener to the overlay, the
 * buffering indicator and ProgressTracker, with short silent retries before an error overlay
 * appears. Episode navigation resolves the series on a background executor, caches it briefly and
 * relaunches this activity with new extras. onStop saves progress and releases the player, and
 * onStart rebuilds it.
 */
package com.dalnero.fusion;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.dialogs.ErrorDialog;
import com.dalnero.fusion.dialogs.ExitConfirmationDialog;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.PlayerMetadata;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.player.DataManager;
import com.dalnero.fusion.player.PlaybackManager;
import com.dalnero.fusion.player.PlayerViewController;
import com.dalnero.fusion.player.ProgressTracker;
import com.dalnero.fusion.utils.ContentOrganizer;
import com.dalnero.fusion.utils.DebugLogger;
import com.dalnero.fusion.utils.MemoryMonitor;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orchestrator principal para o player customizado.
 * 
 * Integra todos os 3 serviços (PlaybackManager, ProgressTracker, DataManager)
 * e o controlador de UI para fornecer uma experiência completa de reprodução.
 * 
 * Responsabilidades:
 * - Inicializar todos os componentes
 * - Gerenciar lifecycle
 * - Coordenar comunicação entre serviços
 * - Tratar eventos de UI
 * - Manejar estados de erro
 * - Salvar/restaurar progresso
 */
public class CustomPlayerActivity extends AppCompatActivity implements PlaybackManager.PlaybackListener {
    
    private static final String TAG = "CustomPlayerActivity";
    /**
     * Minimum gap between two accepted episode-navigation presses. startEpisodeNavigationRequest
     * compares the current time against lastEpisodeNavigationRequestMs, so with 800 ms a press
     * accepted at 10000 ms blocks any press before 10800 ms.
     */
    private static final long EPISODE_NAV_DEBOUNCE_MS = 800;
    /**
     * Lifetime of the cached series group used by the previous/next buttons: 120000 ms, which is
     * two minutes. getCachedSeriesGroupForNavigation wipes the entry once it is older than this,
     * so the next lookup goes back to XtreamDataManager.
     */
    private static final long SERIES_EPISODES_CACHE_TTL_MS = 120000;
    
    // Serviços (MVC Pattern)
    private PlaybackManager playbackManager;  // Model
    private DataManager dataManager;          // Model
    /**
     * May already hold an instance when this is assigned in initializeProgressTracking, because
     * getResumePosition creates one early to read saved progress; initializeProgressTracking then
     * replaces it with a fresh instance built from the same metadata.
     */
    private ProgressTracker progressTracker;  // Model
    /**
     * Built after playbackManager in onCreate, so early playback callbacks can arrive while this
     * is still null; every callback that touches it checks for null first.
     */
    private PlayerViewController viewController; // Controller
    
    // Views
    private PlayerView playerView;
    private ViewGroup controlsContainer;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView qualityView;
    private TextView subtitleView;
    private SeekBar seekBar;
    private TextView seekPreviewBubble;
    private ImageButton playPauseButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private TextView seekFeedbackView;
    
    // Buffering
    private ViewGroup bufferingContainer;
    private TextView bufferingPercentView;
    private ImageView bufferingGifView;
    
    // Error handling
    private ViewGroup errorContainer;
    private TextView tvErrorMessage;
    private ImageView ivErrorIcon;
    
    // Additional buttons
    private ImageButton btnSpeed;
    private ImageButton btnSubtitles;
    private ImageButton btnAudio;
    private ImageButton btnResize;
    private ImageButton btnPreviousEpisode;
    private ImageButton btnNextEpisode;
    
    // State
    private PlayerMetadata currentMetadata;
    private float currentPlaybackSpeed = 1.0f;
    /**
     * Cycle order for the speed button. togglePlaybackSpeed advances the index modulo the array
     * length of 6, so from 2.0x the next press wraps back to 0.5x.
     */
    private final float[] playbackSpeeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Index 2 is the 1.0f entry of playbackSpeeds, so the first press of the speed button selects
     * 1.25x.
     */
    private int currentSpeedIndex = 2; // 1.0x como padrão
    private int currentResizeMode = 0; // Ajustar como padrão
    /**
     * Values handed to PlayerView.setResizeMode. currentResizeIndex also indexes the three display
     * names inside toggleResizeMode, so that name array must keep the same length as this one.
     */
    private final int[] resizeModes = {0, 1, 2};
    private int currentResizeIndex = 0; // Ajustar como padrão
    /**
     * Blocks a second previous/next request while one is being resolved. It is set by
     * startEpisodeNavigationRequest and cleared by finishEpisodeNavigationRequest only when the
     * lookup finds nothing, fails or returns after the activity is gone; a successful lookup
     * finishes this activity instead of clearing it.
     */
    private volatile boolean episodeNavigationInProgress = false;
    private long lastEpisodeNavigationRequestMs = 0L;
    /**
     * The id, the group and the timestamp form a single cache entry; they are read and written
     * together only inside the two synchronized cache methods, so a reader never sees an id paired
     * with another series' group.
     */
    private String cachedSeriesIdForNavigation = null;
    private com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup cachedSeriesGroupForNavigation = null;
    private long cachedSeriesGroupAtMs = 0L;
    
    // Thread pool for background tasks
    private final java.util.concurrent.ExecutorService executorService = 
        java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler that holds the memory-retry and access-denied-retry runnables, so they
     * can be cancelled by reference in onStart and onDestroy.
     */
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    
    // SharedPreferences
    private android.content.SharedPreferences playerPrefs;
    
    // Progressive Recovery tracking
    private boolean isInProgressiveRecovery = false;
    /**
     * Holds the strategy name last passed to onCreateMediaSourceWithStrategy; both
     * progressive-recovery outcome callbacks reset it to null together with
     * isInProgressiveRecovery.
     */
    private String currentRecoveryStrategy = null;
    private long recoveryStartTime = 0;
    
    // 📌 Retry automático após pausa automática por memória
    private Runnable pendingInitRetryRunnable = null;
    /**
     * Counts consecutive failed heap checks in initializePlayback and drops back to 0 as soon as
     * one passes. Counts 1 and 2 clear only non-essential caches, 3 to 5 clear all caches, and 6
     * exceeds MAX_MEMORY_INIT_RETRIES and aborts with an error dialog.
     */
    private int memoryInitRetryCount = 0;
    private static final int MAX_MEMORY_INIT_RETRIES = 5;
    /**
     * Budget for silent re-prepares after a 401/403-style error. With a maximum of 1, the first
     * such error is retried quietly and a second one is shown to the user, unless playback
     * reported isPlaying true in between, which resets the count to 0.
     */
    private int accessDeniedRetryCount = 0;
    private static final int MAX_ACCESS_DENIED_RETRY = 1;
    private Runnable pendingAccessDeniedRetry = null;
    /**
     * Taken from the intent extra show_resume_choice_popup. When true and a usable saved position
     * exists, playback loads from the start and the user chooses after the first STATE_READY.
     */
    private boolean showResumeChoicePopup = false;
    /**
     * Keeps the resume dialog to one showing per activity instance, even though STATE_READY
     * repeats after seeks, rebuffering and a player rebuilt in onStart.
     */
    private boolean resumeChoiceDialogShown = false;
    /**
     * Saved position waiting for the user's choice; -1 means nothing is pending. A button in the
     * resume dialog sets it back to -1.
     */
    private long pendingResumeChoicePositionMs = -1;
    
    /**
     * True when playback was already paused as the activity left the foreground, recorded by
     * onPause or onTrimMemory. onResume then skips play() so a paused video stays paused, and it
     * resets the flag after each use.
     */
    private boolean wasPausedBeforePause = false;

    /**
     * Set when onStop releases the player, so onStart knows it must build it again.
     */
    private boolean playerReleasedOnStop = false;

    /**
     * Startup order matters: views must exist before initializePlayback binds the player to
     * playerView, and playback starts before the controller and tracker exist, which is why the
     * playback callbacks check viewController and progressTracker for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflate layout
        setContentView(R.layout.activity_custom_player);
        
        // Carregar SharedPreferences
        playerPrefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
        
        // Prevenir scrollview de pegar o foco
        getWindow().getDecorView().requestFocus();
        
        // Manter tela ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Definir foco no root para capturar eventos de teclado
        getWindow().getDecorView().setFocusable(true);
        // Making the decor view focusable in touch mode lets key events reach onKeyDown even when
        // none of the overlay buttons holds focus.
        getWindow().getDecorView().setFocusableInTouchMode(true);
        
        // 0. Inicializar DataManager (Model)
        dataManager = new DataManager(this);
        
        // 1. Extrair dados do Intent OU restaurar de savedInstanceState (se processo morreu)
        PlayerMetadata metadata;
        
        // Only a bundle carrying video_url, as written by onSaveInstanceState, counts as a
        // restore; any other bundle falls back to the launch intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("video_url")) {
            // ✅ RESTAURAÇÃO: Processo foi morto pelo sistema, restaurar do estado salvo
            Log.d(TAG, "✅ Restaurando estado salvo após processo morrer");
            // The restore rebuilds an Intent and runs it through DataManager.extractFromIntent, so
            // restored and fresh launches produce metadata the same way.
            metadata = restoreMetadataFromSavedState(savedInstanceState);
        } else {
            // ✅ NORMAL: Primeira criação do Activity, extrair do Intent
            metadata = dataManager.extractFromIntent(getIntent());
        }
        
        // Stored before validation, even when null. Later lifecycle and navigation code reads this
        // field rather than the local variable.
        this.currentMetadata = metadata;
        
        // Verificar se metadata é válido
        if (metadata == null || !dataManager.isMetadataValid()) {
            // On invalid metadata, closing the dialog finishes the activity, and onCreate returns
            // before any view, player or tracker is built, so lifecycle methods later see null
            // services.
            Log.e(TAG, "❌ Invalid metadata - dados críticos faltando no Intent");
            runOnUiThread(() -> {
                ErrorDialog errorDialog = new ErrorDialog(
                    this,
                    "Erro ao Iniciar Player",
                    "Os dados do filme/série estão incompletos ou inválidos.\n\n" +
                    "Por favor, tente novamente."
                );
                errorDialog.setOnCloseListener(() -> finish());
                errorDialog.show();
            });
            return;
        }
        
        // Validar URL antes de prosseguir
        String videoUrl = metadata.getVideoUrl();
        if (!isValidUrl(videoUrl)) {
            // The URL is logged only through DebugLogger.sanitizeUrl, both here and in the
            // start-up log below.
            Log.e(TAG, "❌ Invalid URL format: " + com.dalnero.fusion.utils.DebugLogger.sanitizeUrl(videoUrl));
            runOnUiThread(() -> {
                ErrorDialog errorDialog = new ErrorDialog(
                    this,
                    "URL Inválida",
                    "A URL do vídeo não é válida. Verifique se o filme/série está disponível."
                );
                errorDialog.setOnCloseListener(() -> finish());
                errorDialog.show();
            });
            return;
        }
        
        String safeUrl = com.dalnero.fusion.utils.DebugLogger.sanitizeUrl(metadata.getVideoUrl());
        Log.d(TAG, "=== CUSTOM PLAYER INICIADO ===");
        Log.d(TAG, "Título: " + metadata.getTitle());
        Log.d(TAG, "Tipo: " + metadata.getContentType());
        Log.d(TAG, "URL: " + safeUrl);

        // Read before initializePlayback, because that method uses it to decide between starting
        // at the saved position and starting at zero.
        showResumeChoicePopup = getIntent() != null
            && getIntent().getBooleanExtra("show_resume_choice_popup", false);
        
        // 2. Inicializar Views (antes de qualquer outro serviço)
        initializeViews();
        
        // Limpar textos placeholder imediatamente após initializeViews
        if (qualityView != null) {
            // Clears layout placeholder text at once; initializePlayback writes its fixed labels
            // only after the heap check passes, which may be several seconds later.
            qualityView.setText("");
        }
        if (subtitleView != null) {
            subtitleView.setText("");
        }
        
        // 3. Verificar configurações de exibição de botões de avançar/retroceder
        boolean showRewind = playerPrefs.getBoolean("show_rewind", true);
        boolean showForward = playerPrefs.getBoolean("show_forward", true);
        
        if (rewindButton != null) {
            rewindButton.setVisibility(showRewind ? View.VISIBLE : View.GONE);
        }
        if (forwardButton != null) {
            forwardButton.setVisibility(showForward ? View.VISIBLE : View.GONE);
        }
        
        // 4. Verificar configurações do modo VR
        boolean isVRMode = playerPrefs.getBoolean("ui_player_vr", false);
        Log.d(TAG, "Configuração VR: " + isVRMode);
        
        // 5. Verificar configuração de auto-ocultar controles
        boolean autoShowControls = playerPrefs.getBoolean("auto_show_controls", true);
        Log.d(TAG, "Auto-show controles: " + autoShowControls);
        
        // 6. Verificar configuração de feedback de seek
        boolean feedbackSeekEnabled = playerPrefs.getBoolean("feedback_seek_enabled", true);
        Log.d(TAG, "Feedback seek: " + feedbackSeekEnabled);
        
        // 7. Inicializar PlaybackManager (usar metadata local)
        initializePlayback(metadata);
        
        // 8. Inicializar ViewController (depende de playbackManager)
        initializeViewController(metadata);
        
        // 9. Inicializar ProgressTracker
        initializeProgressTracking(metadata);
        
        // 10. Mostrar controles
        if (viewController != null) {
            // Shows the overlay once all services exist; initializeViewController already showed
            // it once when it finished.
            viewController.showControls();
        }
    }
    
    /**
     * Inicializa todas as views da layout.
     */
    private void initializeViews() {
        // PlayerView is created in code and added to player_container. Its built-in controller and
        // buffering spinner are turned off, so only this activity's overlay and
        // buffering_container are shown.
        FrameLayout container = findViewById(R.id.player_container);
        
        // Player View (ExoPlayer)
        playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        playerView.setUseController(false); // Usar nosso próprio controller
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        container.addView(playerView);
        
        // 🔧 IMPORTANTE: Configurar click listener uma única vez (não no PlaybackManager)
        // Isso evita múltiplos listeners duplicados
        playerView.setOnClickListener(v -> {
            if (viewController != null) {
                viewController.toggleControls();
            }
        });
        
        // Controls Overlay
        controlsContainer = findViewById(R.id.controls_overlay);
        // These lookups can return null if the layout lacks an id; every later use of these fields
        // checks for null.
        titleView = findViewById(R.id.tv_title);
        currentTimeView = findViewById(R.id.tv_current_time);
        totalTimeView = findViewById(R.id.tv_total_time);
        seekBar = findViewById(R.id.seek_bar);
        seekPreviewBubble = findViewById(R.id.tv_seek_preview);
        playPauseButton = findViewById(R.id.btn_play_pause);
        rewindButton = findViewById(R.id.btn_rewind);
        forwardButton = findViewById(R.id.btn_forward);
        seekFeedbackView = findViewById(R.id.tv_seek_feedback);
        
        // Buffering Container
        bufferingContainer = findViewById(R.id.buffering_container);
        bufferingPercentView = findViewById(R.id.tv_buffering_percent);
        bufferingGifView = findViewById(R.id.buffering_gif);
        
        // Error Container
        errorContainer = findViewById(R.id.error_container);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        ivErrorIcon = findViewById(R.id.iv_error_icon);
        
        // ✅ IMPORTANTE: Garantir que todos os botões de controle são focáveis
        if (playPauseButton != null) {
            // Focusable in touch mode so D-pad focus can land on them; onKeyDown compares
            // getCurrentFocus against these exact views to choose between default navigation and
            // its own seek handling.
            playPauseButton.setFocusable(true);
            playPauseButton.setFocusableInTouchMode(true);
        }
        if (rewindButton != null) {
            rewindButton.setFocusable(true);
            rewindButton.setFocusableInTouchMode(true);
        }
        if (forwardButton != null) {
            forwardButton.setFocusable(true);
            forwardButton.setFocusableInTouchMode(true);
        }
        if (seekBar != null) {
            seekBar.setFocusable(true);
            seekBar.setFocusableInTouchMode(true);
        }
        
        // Additional buttons
        btnSpeed = findViewById(R.id.btn_speed);
        btnSubtitles = findViewById(R.id.btn_subtitles);
        btnAudio = findViewById(R.id.btn_audio);
        btnResize = findViewById(R.id.btn_resize);
        btnPreviousEpisode = findViewById(R.id.btn_previous_episode);
        btnNextEpisode = findViewById(R.id.btn_next_episode);
        
        // Configurar listeners para os novos botões
        setupAdditionalButtons();
        
        // Atualizar visibilidade dos botões de navegação de episódios
        updateEpisodeButtonsVisibility();
    }
    
    /**
     * Inicializa o PlaybackManager e conecta ao player view.
     * Com retry automático quando falta memória.
     */
    private void initializePlayback(PlayerMetadata metadata) {
        // Verificar memória ANTES de iniciar qualquer carregamento
        boolean hasMemoryAvailable = checkMemoryAvailability();
        // A failed heap check builds no player; instead this method reschedules itself on
        // uiHandler, so it can run several times for one activity, and nothing below the return is
        // touched until a check passes.
        if (!hasMemoryAvailable) {
            memoryInitRetryCount++;
            
            // Limpar menos agressivo primeiro
            try {
                // The cast to TvOnlinePlusApplication and every clearing call sit in a try whose
                // exceptions are swallowed, so cache clearing can fail without stopping the retry
                // schedule.
                TvOnlinePlusApplication app = (TvOnlinePlusApplication) getApplication();
                if (app != null && app.getMemoryMonitor() != null) {
                    // ✅ PRIMEIRAS 2 TENTATIVAS: limpar NO MÁXIMO caches não essenciais
                    if (memoryInitRetryCount <= 2) {
                        app.getMemoryMonitor().clearNonEssentialCaches();
                    } else {
                        // ✅ DEPOIS: Limpar tudo
                        app.getMemoryMonitor().clearAllCaches();
                    }
                } else {
                    // When the application has no MemoryMonitor, the static clearMemorySafely call
                    // is used instead.
                    MemoryMonitor.clearMemorySafely(this, true);
                }
            } catch (Exception e) {
                // ✅ Silenciar erro final
            }
            
            // ✅ CRÍTICO: Não mais que MAX_MEMORY_INIT_RETRIES tentativas
            if (memoryInitRetryCount > MAX_MEMORY_INIT_RETRIES) {
                Log.e(TAG, "❌ Memória insuficiente após " + MAX_MEMORY_INIT_RETRIES + " tentativas - abortando player");
                
                // The dialog is skipped if the activity is already finishing or destroyed, since a
                // delayed retry may reach this point late.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        ErrorDialog errorDialog = new ErrorDialog(
                            this,
                            "Erro ao se conectar",
                            "Erro ao se conectar ao conteúdo. Tente novamente."
                        );
                        errorDialog.setOnCloseListener(() -> finish());
                        errorDialog.show();
                    }
                });
                return;
            }
            
            // ✅ Backoff exponencial com limite: 1s, 2s, 4s, 8s, 8s (máximo)
            long baseDelay = 1000L;
            // The delay doubles with each try: count 1 gives 1000 << 0 = 1000 ms, 2 gives 2000, 3
            // gives 4000, 4 gives 8000, and 5 would give 16000, which maxDelay caps at 8000.
            long delayTime = baseDelay * (1L << Math.max(0, memoryInitRetryCount - 1));
            long maxDelay = 8000L; // Máximo 8 segundos
            delayTime = Math.min(delayTime, maxDelay);
            
            Log.w(TAG, "⚠️ Memória insuficiente - retry " + memoryInitRetryCount + "/" + MAX_MEMORY_INIT_RETRIES + " em " + delayTime + "ms");
            
            // Cancelar qualquer retry anterior
            if (pendingInitRetryRunnable != null) {
                // Cancelling the previous runnable keeps at most one memory retry pending at a
                // time.
                uiHandler.removeCallbacks(pendingInitRetryRunnable);
            }
            
            // Agendar novo retry
            pendingInitRetryRunnable = () -> {
                // The retry reuses the same metadata and is dropped if the activity is finishing
                // or destroyed by the time it fires.
                if (!isFinishing() && !isDestroyed()) {
                    initializePlayback(metadata);
                }
            };
            uiHandler.postDelayed(pendingInitRetryRunnable, delayTime);
            return;
        }
        
        // Reset retry count quando memória OK
        memoryInitRetryCount = 0;
        
        if (qualityView != null) {
            // Fixed label text, written only once the memory check has passed; it is not derived
            // from the stream's real tracks.
            qualityView.setText("Qualidade: HD");
        }
        if (subtitleView != null) {
            subtitleView.setText("Legenda: Português");
        }
        
        // Desabilitar SimpleCache automaticamente em devices com pouca RAM
        // + streams de alta resolução (4K)
        boolean disableCache = false;
        // The cache is turned off only when the device reports low RAM and the stream looks
        // ultra-high-resolution by substring: 2160, 4k or uhd in the lowercased URL, or 4k in the
        // lowercased title. For example a URL ending movie_4K.mkv lowercases to contain 4k. Any
        // exception while checking leaves the cache on.
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            boolean isLowRamDevice = am != null && am.isLowRamDevice();
            String urlLower = metadata.getVideoUrl() != null ? metadata.getVideoUrl().toLowerCase() : "";
            String titleLower = metadata.getTitle() != null ? metadata.getTitle().toLowerCase() : "";
            boolean hasUltraHighRes = urlLower.contains("2160") || 
                                      urlLower.contains("4k") || 
                                      urlLower.contains("uhd") || 
                                      titleLower.contains("4k");
            
            if (isLowRamDevice && hasUltraHighRes) {
                disableCache = true;
                Log.w(TAG, "ℹ️ Desabilitando SimpleCache para sessão (low-RAM + stream 4K)");
            }
            
            // Preparar memória antes de 4K playback
            if (hasUltraHighRes) {
                // Runs for every ultra-high-resolution match, whatever the device's RAM class;
                // onDestroy pairs it with end4KPlayback.
                try {
                    TvOnlinePlusApplication app = (TvOnlinePlusApplication) getApplication();
                    if (app != null && app.getMemoryMonitor() != null) {
                        Log.w(TAG, "🎬 Conteúdo 4K detectado - preparando memória...");
                        app.getMemoryMonitor().prepareFor4KPlayback();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao preparar memória para 4K", e);
                }
            }
        } catch (Exception e) {}
        
        // A new manager is made on every successful call, including the rebuild onStart triggers
        // after onStop released the previous one. The overlay listener reads this field at call
        // time, so it follows the replacement.
        playbackManager = new PlaybackManager();
        playbackManager.setCacheEnabled(!disableCache);
        
        // -1 is the value getResumePosition returns when no saved position is usable.
        long startPosition = -1;
        
        // Obter posição salva para retomar playback
        long resumePosition = getResumePosition(metadata);
        if (resumePosition > 0) {
            Log.d(TAG, "📌 Posição salva encontrada: " + resumePosition + "ms (será aplicada quando player estiver pronto)");
        }
        
        // ✅ Se pop-up de retomada estiver habilitado, carregar SEM posição e perguntar depois
        if (showResumeChoicePopup && !resumeChoiceDialogShown && resumePosition > 0) {
            pendingResumeChoicePositionMs = resumePosition;
            Log.d(TAG, "🎬 Popup de retomada habilitado - aguardando escolha do usuário");
            startPosition = -1; // Começar do início, vamos perguntar depois
        } else {
            // ✅ Comportamento normal: retomar automaticamente (se houver posição)
            startPosition = resumePosition;
        }
        
        // Inicializar com callback inline
        playbackManager.initialize(
            this,
            metadata.getVideoUrl(),
            startPosition,
            metadata.getContentType(),
            new PlaybackManager.PlaybackListener() {
                // This inline listener, not the activity's own PlaybackListener methods, handles
                // events for players built here; the activity registers itself only in
                // recreatePlayerWithStrategy, and the recovery callbacks below forward to its
                // methods.
                @Override
                public void onPlaybackStateChanged(boolean isPlaying) {
                    if (viewController != null) {
                        viewController.updatePlaybackState(isPlaying);
                    }
                    // Notificar ProgressTracker sobre mudanças de estado
                    if (progressTracker != null) {
                        progressTracker.setPlaying(isPlaying);
                    }

                    if (isPlaying) {
                        // Reaching a playing state restores the silent-retry budget for later
                        // 401/403 errors.
                        accessDeniedRetryCount = 0;
                    }
                }
                
                @Override
                public void onProgressUpdate(long positionMs, long durationMs) {
                    if (viewController != null) {
                        // Each progress tick feeds both the overlay time and seek bar and the
                        // tracker's stored position.
                        viewController.updateProgress(positionMs, durationMs);
                    }
                    // Comunicar progresso para tracking
                    if (progressTracker != null) {
                        progressTracker.updatePosition(positionMs, durationMs);
                    }
                }
                
                @Override
                public void onBufferingUpdate(int percent) {
                    updateBufferingIndicator(percent);
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "❌ Playback error: " + error);

                    // Fazemos 1 retry silencioso curto antes de mostrar erro ao usuário.
                    if (isAccessDeniedError(error) && accessDeniedRetryCount < MAX_ACCESS_DENIED_RETRY) {
                        accessDeniedRetryCount++;
                        Log.w(TAG, "⚠️ Acesso negado intermitente - retry silencioso " + accessDeniedRetryCount + "/" + MAX_ACCESS_DENIED_RETRY);

                        if (pendingAccessDeniedRetry != null) {
                            uiHandler.removeCallbacks(pendingAccessDeniedRetry);
                        }

                        // The retry re-prepares the existing player with its current media rather
                        // than building a new one, and does nothing if the activity is ending or
                        // the player was released meanwhile.
                        pendingAccessDeniedRetry = () -> {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            if (playbackManager == null || playbackManager.getPlayer() == null) {
                                return;
                            }

                            updateBufferingIndicator(0);
                            try {
                                playbackManager.getPlayer().prepare();
                                playbackManager.getPlayer().setPlayWhenReady(true);
                                Log.d(TAG, "✅ Retry silencioso após 403/401 enviado");
                            } catch (Exception e) {
                                Log.e(TAG, "❌ Falha no retry silencioso (403/401)", e);
                            }
                        };

                        uiHandler.postDelayed(pendingAccessDeniedRetry, 1200);
                        return;
                    }
                    
                    // ✅ CRÍTICO: Detectar erros relacionados a memória/ION
                    if (error != null && (error.contains("ioctl") || error.contains("ION"))) {
                        Log.w(TAG, "⚠️ Erro de memória ION detectado - limpando cache e tentando novamente");
                        
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            
                            // Liberar cache agressivamente
                            try {
                                MemoryMonitor.clearMemorySafely(CustomPlayerActivity.this, true);
                            } catch (Exception e) {
                                // Silenciado
                            }
                            
                            // ✅ Tentar novamente após 2 segundos
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                if (!isFinishing() && !isDestroyed() && playbackManager != null && playbackManager.getPlayer() != null) {
                                    try {
                                        playbackManager.getPlayer().prepare();
                                        Log.d(TAG, "✅ Tentativa de reconexão após erro ION");
                                    } catch (Exception e) {
                                        Log.e(TAG, "❌ Erro ao tentar reconectar após ION", e);
                                        // Mostrar erro amigável
                                        ErrorDialog errorDialog = new ErrorDialog(
                                            CustomPlayerActivity.this,
                                            "Erro ao se conectar",
                                            "Erro ao se conectar ao conteúdo. Tente novamente."
                                        );
                                        errorDialog.setOnCloseListener(() -> finish());
                                        errorDialog.show();
                                    }
                                }
                            }, 2000);
                        });
                        return;
                    }
                    
                    // Substituir mensagem de possível buffering infinito mascarado como erro de codec
                    final String finalErrorMessage;
                    // Matches one specific message text and swaps it for wording that points at
                    // the server; any other message is shown as received.
                    if (error != null && error.contains("Este formato de vídeo não é compatível")) {
                        Log.w(TAG, "⚠️ Possível buffering infinito (mascarado como codec error): " + error);
                        // Apresentar mensagem mais apropriada para o usuário
                        finalErrorMessage = "⚠️ O servidor não suporta reprodução correta deste arquivo.\n\nTente:\n• Verificar sua conexão\n• Tentar outro arquivo\n• Retornar mais tarde";
                    } else {
                        finalErrorMessage = error;
                    }
                    
                    // Mostrar erro na UI
                    runOnUiThread(() -> {
                        // A null error still produces an overlay, with a generic message.
                        showErrorInPlayer(finalErrorMessage != null ? finalErrorMessage : "Erro ao reproduzir vídeo");
                    });
                }
                
                @Override
                public void onVideoEnd() {
                    Log.d(TAG, "✅ Video ended");
                    
                    // Notificar ProgressTracker que o vídeo acabou
                    if (progressTracker != null) {
                        progressTracker.markAsCompleted();
                    }
                    
                    // Se é um episódio de série, tentar tocar o próximo
                    if (metadata.getContentType() != null && 
                        metadata.getContentType().equals("series_episode")) {
                        // PRÓXIMO EPISÓDIO AUTOMÁTICO: Tentar tocar o próximo episódio
                        autoPlayNextEpisode(metadata);
                    } else {
                        // Fechar player para filmes
                        finish();
                    }
                }
                
                // Callbacks para Progressive Recovery
                @Override
                public void onProgressiveRecoverySucceeded(String strategy, long duration) {
                    // Both recovery outcomes forward to the activity's own handlers, which reset
                    // the recovery state.
                    CustomPlayerActivity.this.onProgressiveRecoverySucceeded(strategy, duration);
                }
                
                @Override
                public void onProgressiveRecoveryFailed(String finalError) {
                    CustomPlayerActivity.this.onProgressiveRecoveryFailed(finalError);
                }
                
                @Override
                public MediaSource onCreateMediaSourceWithStrategy(
                        String mediaUrl, String strategyName) {
                    // Forwards so the activity builds the MediaSource for the strategy
                    // PlaybackManager is trying.
                    return CustomPlayerActivity.this.onCreateMediaSourceWithStrategy(mediaUrl, strategyName);
                }
                
                @Override
                public void onLaunchExternalPlayerRequested(String url) {
                    CustomPlayerActivity.this.onLaunchExternalPlayerRequested(url);
                }
            }
        );
        
        // Conectar o player à view
        playerView.setPlayer(playbackManager.getPlayer());
        
        // Ouvir mudanças de estado do player (buffering, pronto)
        if (playbackManager.getPlayer() != null) {
            // A second listener, attached directly to the player, drives the buffering overlay
            // from player states, independent of the percentage updates sent through
            // PlaybackManager.
            playbackManager.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        if (bufferingContainer != null) {
                            bufferingContainer.setVisibility(View.VISIBLE);
                        }
                        if (bufferingGifView != null) {
                            bufferingGifView.setVisibility(View.VISIBLE);
                            try {
                                // The GIF is loaded again through Glide each time buffering
                                // starts; if Glide throws, the same drawable is set as a static
                                // image.
                                Glide.with(CustomPlayerActivity.this)
                                    .asGif()
                                    .load(R.drawable.carregando)
                                    .into(bufferingGifView);
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao carregar GIF de carregamento", e);
                                bufferingGifView.setImageResource(R.drawable.carregando);
                            }
                        }
                    } else {
                        if (bufferingContainer != null) {
                            bufferingContainer.setVisibility(View.GONE);
                        }
                        if (bufferingGifView != null) {
                            bufferingGifView.setVisibility(View.GONE);
                        }
                    }
                    
                    // Tracking starts at STATE_READY rather than at creation, so no position is
                    // recorded while the stream is still opening.
                    if (playbackState == Player.STATE_READY) {
                        // Não chamar seekTo() aqui: o player já carregou com startPosition
                        
                        // Iniciar tracking de progresso após player estar pronto (apenas uma vez)
                        if (progressTracker != null) {
                            try {
                                // The tracker's private isTracking field is read by reflection to
                                // avoid starting it twice on repeated READY states; if the field
                                // cannot be read, startTracking is called anyway.
                                java.lang.reflect.Field isTrackingField = progressTracker.getClass().getDeclaredField("isTracking");
                                isTrackingField.setAccessible(true);
                                boolean currentlyTracking = isTrackingField.getBoolean(progressTracker);
                                
                                if (!currentlyTracking) {
                                    progressTracker.startTracking();
                                    Log.d("CustomPlayerActivity", "✅ ProgressTracker iniciado após player estar pronto");
                                }
                            } catch (Exception e) {
                                // Se houver erro com reflection, chamar startTracking() mesmo assim
                                progressTracker.startTracking();
                                Log.d("CustomPlayerActivity", "✅ ProgressTracker iniciado após player estar pronto");
                            }
                        }

                        if (playbackState == Player.STATE_READY) {
                            // Shows the resume choice at most once, after the first READY; the
                            // guards inside maybeShowResumeChoiceDialog do the filtering.
                            maybeShowResumeChoiceDialog();
                        }
                    }
                }
            });
        }
    }

    /**
     * No carregamento real, pergunta se o usuário deseja retomar ou começar do início.
     */
    private void maybeShowResumeChoiceDialog() {
        // Returns without effect unless the popup is enabled, has not been shown yet and a
        // positive saved position is pending.
        if (!showResumeChoicePopup || resumeChoiceDialogShown || pendingResumeChoicePositionMs <= 0) {
            return;
        }

        if (isFinishing() || isDestroyed() || playbackManager == null || playbackManager.getPlayer() == null) {
            return;
        }

        // Set before the dialog appears, so READY events caused by the pause or later seeks cannot
        // open a second dialog.
        resumeChoiceDialogShown = true;

        long resumePosition = pendingResumeChoicePositionMs;
        try {
            // Pauses so the video does not keep running from zero while the user decides.
            playbackManager.pause();
        } catch (Exception ignored) {
        }

        String formattedTime = formatTimeForResumePopup(resumePosition);
        // Reuses the exit-confirmation dialog: its confirm button is RETOMAR, so onExitConfirmed
        // seeks to the saved position, and its cancel button is COMEÇAR DO INÍCIO, so
        // onExitCancelled seeks to 0; both then play.
        ExitConfirmationDialog dialog = new ExitConfirmationDialog(this);
        dialog.setTitleText("Retomar reprodução?");
        dialog.setMessageText("Você parou em " + formattedTime + ". Deseja continuar assistindo ou começar do início?");
        dialog.setCancelText("COMEÇAR DO INÍCIO");
        dialog.setConfirmText("RETOMAR");
        // Neither back nor an outside touch can dismiss it, so playback is never left paused
        // without a choice.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnExitListener(new ExitConfirmationDialog.OnExitListener() {
            @Override
            public void onExitConfirmed() {
                // Retomar posição salva
                try {
                    playbackManager.seekTo(resumePosition);
                    playbackManager.play();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao retomar reprodução", e);
                }
                pendingResumeChoicePositionMs = -1;
            }

            @Override
            public void onExitCancelled() {
                // Começar do início
                try {
                    playbackManager.seekTo(0);
                    playbackManager.play();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao iniciar do começo", e);
                }
                pendingResumeChoicePositionMs = -1;
            }
        });

        dialog.show();
    }

    private String formatTimeForResumePopup(long timeMs) {
        // Whole seconds, clamped at zero. Example: 3725000 ms gives 3725 s, that is 1 h, 2 min, 5
        // s, shown as 1:02:05; 125000 ms has no hours and is shown as 02:05.
        long totalSeconds = Math.max(0, timeMs / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(java.util.Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(java.util.Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
    
    /**
     * PRÓXIMO EPISÓDIO: Tenta tocar automaticamente o próximo episódio da série.
     * Se não houver próximo episódio, informa o usuário e fecha o player.
     */
    private void autoPlayNextEpisode(PlayerMetadata metadata) {
        // Repeats the series check, since callers decide by content type and this checks
        // isSeriesContent; a mismatch closes the player.
        if (metadata == null || !metadata.isSeriesContent()) {
            Log.d(TAG, "Não é episódio de série, finalizando player");
            finish();
            return;
        }
        
        String seriesId = metadata.getSeriesId();
        int currentSeason = metadata.getSeasonNumber();
        int currentEpisode = metadata.getEpisodeNumber();
        String seriesTitle = metadata.getTitle();
        
        // A series id plus positive season and episode numbers are needed to look up the
        // neighbour; otherwise the player just closes.
        if (seriesId == null || seriesId.isEmpty() || currentSeason <= 0 || currentEpisode <= 0) {
            Log.w(TAG, "Dados insuficientes para buscar próximo episódio");
            finish();
            return;
        }
        
        Log.d(TAG, "🔍 Buscando próximo episódio: Série=" + seriesId + 
              ", Temporada=" + currentSeason + ", Episódio=" + currentEpisode);
        
        // Buscar série completa com episódios
        executorService.execute(() -> {
            // The lookup runs on the executor and does not use the navigation cache. The
            // callback's results move to the UI thread with runOnUiThread before any dialog is
            // shown or activity started.
            XtreamDataManager.getInstance(CustomPlayerActivity.this)
                .getSeriesWithEpisodes(seriesId, seriesTitle, new XtreamDataManager.SeriesCallback() {
                    @Override
                    public void onSuccess(XtreamDataManager.SeriesGroup seriesGroup) {
                        // Converter do XtreamDataManager.SeriesGroup para ContentOrganizer.SeriesGroup
                        ContentOrganizer.SeriesGroup contentGroup = convertToContentOrganizerGroup(seriesGroup);
                        
                        // Tentar encontrar o próximo episódio
                        ContentOrganizer.Episode nextEpisode = findNextEpisode(
                            contentGroup, currentSeason, currentEpisode);
                        
                        final ContentOrganizer.Episode finalNextEpisode = nextEpisode;
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                if (finalNextEpisode != null) {
                                    Log.d(TAG, "✅ Próximo episódio encontrado: " + finalNextEpisode.name);
                                    playNextEpisode(finalNextEpisode, seriesId, seriesTitle);
                                } else {
                                    // End of the series: a non-cancelable dialog whose OK button
                                    // closes the player.
                                    Log.d(TAG, "❌ Não há próximo episódio disponível");
                                    
                                    // Mostrar diálogo informando que chegou ao fim da série
                                    new AlertDialog.Builder(CustomPlayerActivity.this)
                                        .setTitle("Fim da série")
                                        .setMessage("Você chegou ao último episódio disponível.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", (dialog, which) -> finish())
                                        .show();
                                }
                            } else {
                                Log.w(TAG, "⚠️ Callback ignorado: Activity destruída");
                            }
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Erro ao buscar próximo episódio: " + error);
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                // Lookup failures close the player without a message.
                                finish(); // Fechar em caso de erro
                            }
                        });
                    }
                });
        });
    }

    /**
     * Result channel for resolveSeriesGroupForNavigation; on a cache hit onSuccess runs on the
     * calling thread, otherwise on whatever thread XtreamDataManager calls back on.
     */
    private interface SeriesGroupResultCallback {
        void onSuccess(com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup seriesGroup);
        void onError(String error);
    }

    private synchronized void cacheSeriesGroupForNavigation(String seriesId,
                                                             com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup group) {
        // A null or empty id or a null group leaves the existing entry untouched.
        if (seriesId == null || seriesId.isEmpty() || group == null) {
            return;
        }
        cachedSeriesIdForNavigation = seriesId;
        cachedSeriesGroupForNavigation = group;
        // The timestamp taken here is what getCachedSeriesGroupForNavigation measures the
        // two-minute lifetime from.
        cachedSeriesGroupAtMs = System.currentTimeMillis();
    }

    private synchronized com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup getCachedSeriesGroupForNavigation(String seriesId) {
        // Returns the group only for the same series id and while its age is at most
        // SERIES_EPISODES_CACHE_TTL_MS. Example: stored at t, asked at t + 130000 ms, then 130000
        // > 120000, so the entry is wiped and null returned.
        if (seriesId == null || seriesId.isEmpty()) {
            return null;
        }
        if (cachedSeriesGroupForNavigation == null || cachedSeriesIdForNavigation == null) {
            return null;
        }
        if (!seriesId.equals(cachedSeriesIdForNavigation)) {
            return null;
        }
        if ((System.currentTimeMillis() - cachedSeriesGroupAtMs) > SERIES_EPISODES_CACHE_TTL_MS) {
            cachedSeriesGroupForNavigation = null;
            cachedSeriesIdForNavigation = null;
            cachedSeriesGroupAtMs = 0L;
            return null;
        }
        return cachedSeriesGroupForNavigation;
    }

    private void resolveSeriesGroupForNavigation(String seriesId, String seriesTitle,
                                                 SeriesGroupResultCallback callback) {
        com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup cachedGroup =
            getCachedSeriesGroupForNavigation(seriesId);
        // A cache hit answers synchronously; on a miss the group is fetched, converted and cached
        // before the callback runs, so quick repeated presses within two minutes skip the network.
        if (cachedGroup != null) {
            Log.d(TAG, "⚡ Navegação de episódio usando cache em memória");
            callback.onSuccess(cachedGroup);
            return;
        }

        XtreamDataManager.getInstance(this)
            .getSeriesWithEpisodes(seriesId, seriesTitle, new XtreamDataManager.SeriesCallback() {
                @Override
                public void onSuccess(XtreamDataManager.SeriesGroup seriesGroup) {
                    com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup contentGroup =
                        convertToContentOrganizerGroup(seriesGroup);
                    cacheSeriesGroupForNavigation(seriesId, contentGroup);
                    callback.onSuccess(contentGroup);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
    }

    private boolean startEpisodeNavigationRequest(String direction) {
        long now = System.currentTimeMillis();
        // Rejects while a request is in flight or within the debounce window. Example: last
        // accepted at 10000 ms, new press at 10500 ms, 500 < 800, so it is dropped and the
        // timestamp stays at 10000.
        if (episodeNavigationInProgress) {
            Log.w(TAG, "⏳ Navegação ignorada (em andamento): " + direction);
            return false;
        }
        if ((now - lastEpisodeNavigationRequestMs) < EPISODE_NAV_DEBOUNCE_MS) {
            Log.w(TAG, "🛑 Navegação ignorada por debounce: " + direction);
            return false;
        }

        lastEpisodeNavigationRequestMs = now;
        episodeNavigationInProgress = true;
        // Both episode buttons are disabled and dimmed to half opacity until the request completes
        // or this activity is replaced.
        setEpisodeNavigationButtonsEnabled(false);
        return true;
    }

    private void finishEpisodeNavigationRequest() {
        // Called only on paths that keep this activity alive; a successful navigation finishes the
        // activity instead.
        episodeNavigationInProgress = false;
        setEpisodeNavigationButtonsEnabled(true);
    }

    private void setEpisodeNavigationButtonsEnabled(boolean enabled) {
        // Posted through runOnUiThread so it may be called from any thread before touching the
        // buttons.
        runOnUiThread(() -> {
            if (btnPreviousEpisode != null) {
                btnPreviousEpisode.setEnabled(enabled);
                btnPreviousEpisode.setAlpha(enabled ? 1f : 0.5f);
            }
            if (btnNextEpisode != null) {
                btnNextEpisode.setEnabled(enabled);
                btnNextEpisode.setAlpha(enabled ? 1f : 0.5f);
            }
        });
    }
    
    /**
     * Converte XtreamDataManager.SeriesGroup para ContentOrganizer.SeriesGroup
     */
    private com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup convertToContentOrganizerGroup(
            XtreamDataManager.SeriesGroup xtreamGroup) {
        // Builds a ContentOrganizer group from the XtreamDataManager result. Each episode's season
        // and episode come from the ContentItem when positive, otherwise from the id or title; the
        // thumbnail is the first non-empty of logo, poster, backdrop.
        com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup group = 
            new com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup();
        group.name = xtreamGroup.seriesName;
        
        Log.d(TAG, "🔄 Convertendo " + xtreamGroup.episodes.size() + " episódios do Xtream para ContentOrganizer");
        
        for (com.dalnero.fusion.models.ContentItem episode : xtreamGroup.episodes) {
            com.dalnero.fusion.utils.ContentOrganizer.Episode orgEpisode = 
                new com.dalnero.fusion.utils.ContentOrganizer.Episode();
            
            orgEpisode.name = episode.getTitle();
            orgEpisode.url = episode.getUrl();
            orgEpisode.contentId = episode.getId();
            
            // Copiar thumbnail/poster (prioridade: logo, poster, backdrop)
            if (episode.getLogo() != null && !episode.getLogo().isEmpty()) {
                orgEpisode.thumbnail = episode.getLogo();
            } else if (episode.getPosterUrl() != null && !episode.getPosterUrl().isEmpty()) {
                orgEpisode.thumbnail = episode.getPosterUrl();
            } else if (episode.getBackdropUrl() != null && !episode.getBackdropUrl().isEmpty()) {
                orgEpisode.thumbnail = episode.getBackdropUrl();
            } else {
                orgEpisode.thumbnail = null;
            }
            
            // CRÍTICO: Usar seasonNumber e episodeNumber do ContentItem
            // Se não estiverem disponíveis, tentar extrair do ID ou título
            int season = episode.getSeasonNumber() > 0 
                ? episode.getSeasonNumber() 
                : extractSeasonNumberInt(episode);
            int episodeNum = episode.getEpisodeNumber() > 0 
                ? episode.getEpisodeNumber() 
                : extractEpisodeNumber(episode);
            
            Log.d(TAG, "  📺 Episódio: " + orgEpisode.name + " → S" + season + "E" + episodeNum + 
                  " (ContentItem: S" + episode.getSeasonNumber() + "E" + episode.getEpisodeNumber() + ")");
            
            orgEpisode.seasonNumber = season;
            orgEpisode.episodeNumber = episodeNum;
            orgEpisode.duration = episode.getDuration();
            orgEpisode.synopsis = episode.getDescription();
            
            // Episodes are grouped by the season resolved above, which is the key findNextEpisode
            // and findPreviousEpisode look up.
            group.addEpisode(season, orgEpisode);
        }
        
        return group;
    }
    
    /**
     * Extrai número da temporada como int (para ContentOrganizer)
     */
    private int extractSeasonNumberInt(ContentItem episode) {
        // Regex S(\d+)E\d+, case-insensitive, tried on the id first and then on the title; for
        // example s03e10 yields 3. A digit run too large for an int makes Integer.parseInt throw
        // NumberFormatException.
        if (episode.getSeasonNumber() > 0) {
            return episode.getSeasonNumber();
        }
        
        // Tentar padrão S01E01 no ID e depois no título
        String id = episode.getId();
        if (id != null) {
            Matcher matcher = Pattern.compile("S(\\d+)E\\d+", Pattern.CASE_INSENSITIVE).matcher(id);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        
        String title = episode.getTitle();
        if (title != null) {
            Matcher matcher = Pattern.compile("S(\\d+)E\\d+", Pattern.CASE_INSENSITIVE).matcher(title);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        
        // Items with no season marker all fall into season 1.
        return 1; // Padrão: temporada 1
    }
    
    /**
     * Extrai número do episódio de um ContentItem
     */
    private int extractEpisodeNumber(ContentItem episode) {
        // Priorizar episodeNumber se já existir
        if (episode.getEpisodeNumber() > 0) {
            // Same search order as for seasons, but capturing the number after E; for example
            // S01E12 yields 12.
            return episode.getEpisodeNumber();
        }
        
        // Tentar padrão S01E01 no ID e depois no título
        String id = episode.getId();
        if (id != null) {
            Matcher matcher = Pattern.compile("S\\d+E(\\d+)", Pattern.CASE_INSENSITIVE).matcher(id);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        
        String title = episode.getTitle();
        if (title != null) {
            Matcher matcher = Pattern.compile("S\\d+E(\\d+)", Pattern.CASE_INSENSITIVE).matcher(title);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        
        // Unnumbered items all get episode 1, so several can share that number within a season.
        return 1; // Padrão: episódio 1
    }
    
    /**
     * Encontra o próximo episódio baseado na temporada e número do episódio atual.
     */
    private com.dalnero.fusion.utils.ContentOrganizer.Episode findNextEpisode(
            com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup seriesGroup,
            int currentSeason, int currentEpisode) {
        
        // An empty or missing group means no next episode.
        if (seriesGroup == null || seriesGroup.seasons == null || seriesGroup.seasons.isEmpty()) {
            Log.w(TAG, "❌ findNextEpisode: seriesGroup é null ou vazio");
            return null;
        }
        
        Log.d(TAG, "🔍 findNextEpisode: Procurando próximo de S" + currentSeason + "E" + currentEpisode);
        Log.d(TAG, "📊 Total de temporadas: " + seriesGroup.seasons.size());
        
        // Primeiro, tentar o próximo episódio na mesma temporada
        java.util.List<com.dalnero.fusion.utils.ContentOrganizer.Episode> seasonEpisodes = 
            seriesGroup.seasons.get(currentSeason);
        
        // The season list is sorted in place by episode number, so the shared group, including a
        // cached one, keeps that order afterwards.
        if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
            Log.d(TAG, "📺 Temporada " + currentSeason + " tem " + seasonEpisodes.size() + " episódios");
            
            // DEBUG: Listar todos os episódios ANTES de ordenar
            Log.d(TAG, "📋 Episódios ANTES de ordenar:");
            for (com.dalnero.fusion.utils.ContentOrganizer.Episode ep : seasonEpisodes) {
                Log.d(TAG, "    - " + ep.name + " → E" + ep.episodeNumber);
            }
            
            // Ordenar episódios por número
            java.util.Collections.sort(seasonEpisodes, (a, b) -> 
                Integer.compare(a.episodeNumber, b.episodeNumber));
            
            // DEBUG: Listar todos os episódios DEPOIS de ordenar
            Log.d(TAG, "📋 Episódios DEPOIS de ordenar:");
            for (com.dalnero.fusion.utils.ContentOrganizer.Episode ep : seasonEpisodes) {
                Log.d(TAG, "    - " + ep.name + " → E" + ep.episodeNumber);
            }
            
            // Encontrar o próximo episódio na mesma temporada
            for (com.dalnero.fusion.utils.ContentOrganizer.Episode episode : seasonEpisodes) {
                Log.d(TAG, "  📋 Verificando: E" + episode.episodeNumber + " > E" + currentEpisode + "? " + (episode.episodeNumber > currentEpisode));
                // Returns the first episode whose number is strictly greater, which skips gaps.
                // Example: current E3 in a season with E1, E2, E4, E5 returns E4; if two entries
                // share that number, the earlier one in the sorted list wins.
                if (episode.episodeNumber > currentEpisode) {
                    Log.d(TAG, "✅ Próximo episódio encontrado na mesma temporada: " + 
                          episode.name + " (E" + episode.episodeNumber + ")");
                    return episode;
                }
            }
            Log.d(TAG, "⚠️ Não encontrou próximo episódio na temporada " + currentSeason + " (atual: E" + currentEpisode + ")");
        } else {
            Log.w(TAG, "⚠️ Temporada " + currentSeason + " não encontrada ou vazia");
        }
        
        // Se não encontrou na mesma temporada, tentar a próxima temporada
        java.util.List<Integer> seasonNumbers = new java.util.ArrayList<>(seriesGroup.seasons.keySet());
        // Season keys are sorted so the next season is found even across gaps; for example seasons
        // 1, 2, 4 from season 2 move to season 4.
        java.util.Collections.sort(seasonNumbers);
        
        Log.d(TAG, "📋 Temporadas disponíveis: " + seasonNumbers);
        
        int currentSeasonIndex = -1;
        for (int i = 0; i < seasonNumbers.size(); i++) {
            if (seasonNumbers.get(i) == currentSeason) {
                currentSeasonIndex = i;
                break;
            }
        }
        
        // If the current season is not a key, the index stays -1 and no next season is tried, so
        // the result is null.
        if (currentSeasonIndex >= 0 && currentSeasonIndex + 1 < seasonNumbers.size()) {
            int nextSeason = seasonNumbers.get(currentSeasonIndex + 1);
            Log.d(TAG, "📺 Procurando na próxima temporada: " + nextSeason);
            seasonEpisodes = seriesGroup.seasons.get(nextSeason);
            
            if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
                java.util.Collections.sort(seasonEpisodes, (a, b) -> 
                    Integer.compare(a.episodeNumber, b.episodeNumber));
                Log.d(TAG, "✅ Próximo episódio encontrado na temporada " + nextSeason + ": E" + 
                      seasonEpisodes.get(0).episodeNumber);
                // After sorting, index 0 is the lowest-numbered episode of the next season.
                return seasonEpisodes.get(0); // Primeiro episódio da próxima temporada
            }
        } else {
            Log.d(TAG, "❌ Não há próxima temporada disponível");
        }
        
        Log.d(TAG, "❌ Não há próximo episódio disponível");
        return null; // Não há próximo episódio
    }
    
    /**
     * Encontra o episódio anterior na série.
     * Se o episódio atual for o primeiro da temporada, tenta encontrar o último episódio da temporada anterior.
     */
    private com.dalnero.fusion.utils.ContentOrganizer.Episode findPreviousEpisode(
            com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup seriesGroup, 
            int currentSeason, int currentEpisode) {
        // Mirror of findNextEpisode in the other direction.
        if (seriesGroup == null || seriesGroup.seasons == null || seriesGroup.seasons.isEmpty()) {
            Log.w(TAG, "❌ findPreviousEpisode: seriesGroup é null ou vazio");
            return null;
        }
        
        Log.d(TAG, "🔍 findPreviousEpisode: Procurando anterior de S" + currentSeason + "E" + currentEpisode);
        Log.d(TAG, "📊 Total de temporadas: " + seriesGroup.seasons.size());
        
        // Primeiro, tentar o episódio anterior na mesma temporada
        java.util.List<com.dalnero.fusion.utils.ContentOrganizer.Episode> seasonEpisodes = 
            seriesGroup.seasons.get(currentSeason);
        
        if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
            Log.d(TAG, "📺 Temporada " + currentSeason + " tem " + seasonEpisodes.size() + " episódios");
            
            // Ordenar episódios por número
            java.util.Collections.sort(seasonEpisodes, (a, b) -> 
                Integer.compare(a.episodeNumber, b.episodeNumber));
            
            // Encontrar o episódio anterior na mesma temporada
            for (int i = seasonEpisodes.size() - 1; i >= 0; i--) {
                com.dalnero.fusion.utils.ContentOrganizer.Episode ep = seasonEpisodes.get(i);
                Log.d(TAG, "  📋 Verificando: E" + ep.episodeNumber + " < E" + currentEpisode + "? " + (ep.episodeNumber < currentEpisode));
                if (ep.episodeNumber < currentEpisode) {
                    Log.d(TAG, "✅ Episódio anterior encontrado na mesma temporada: " + 
                          ep.name + " (E" + ep.episodeNumber + ")");
                    return ep;
                }
            }
            Log.d(TAG, "⚠️ Não encontrou episódio anterior na temporada " + currentSeason + " (atual: E" + currentEpisode + ")");
        } else {
            Log.w(TAG, "⚠️ Temporada " + currentSeason + " não encontrada ou vazia");
        }
        
        // Se não encontrou na mesma temporada, tentar a temporada anterior
        java.util.List<Integer> seasonNumbers = new java.util.ArrayList<>(seriesGroup.seasons.keySet());
        java.util.Collections.sort(seasonNumbers);
        
        Log.d(TAG, "📋 Temporadas disponíveis: " + seasonNumbers);
        
        int currentSeasonIndex = -1;
        for (int i = 0; i < seasonNumbers.size(); i++) {
            if (seasonNumbers.get(i) == currentSeason) {
                currentSeasonIndex = i;
                break;
            }
        }
        
        // Index 0, or -1 when the season is missing, means there is no earlier season to fall back
        // to.
        if (currentSeasonIndex > 0) {
            int previousSeason = seasonNumbers.get(currentSeasonIndex - 1);
            Log.d(TAG, "📺 Procurando na temporada anterior: " + previousSeason);
            seasonEpisodes = seriesGroup.seasons.get(previousSeason);
            
            if (seasonEpisodes != null && !seasonEpisodes.isEmpty()) {
                // Ordenar e retornar o último episódio da temporada anterior
                java.util.Collections.sort(seasonEpisodes, (a, b) -> 
                    Integer.compare(a.episodeNumber, b.episodeNumber));
                com.dalnero.fusion.utils.ContentOrganizer.Episode lastEpisode = 
                    seasonEpisodes.get(seasonEpisodes.size() - 1);
                Log.d(TAG, "✅ Episódio anterior encontrado na temporada " + previousSeason + ": " + 
                      lastEpisode.name + " (E" + lastEpisode.episodeNumber + ")");
                // The highest-numbered episode of the previous season is the step back from that
                // season's first episode.
                return lastEpisode;
            }
        } else {
            Log.d(TAG, "❌ Não há temporada anterior disponível");
        }
        
        Log.d(TAG, "❌ Não há episódio anterior disponível");
        return null;
    }
    
    /**
     * Reproduz o episódio indicado da série.
     */
    private void playNextEpisode(com.dalnero.fusion.utils.ContentOrganizer.Episode nextEpisode, 
                                 String seriesId, String seriesTitle) {
        // Used for both directions and for auto-play. An episode without a usable URL closes the
        // player instead.
        if (nextEpisode == null || nextEpisode.url == null || nextEpisode.url.trim().isEmpty()) {
            Log.e(TAG, "Episódio inválido para reprodução");
            finish();
            return;
        }
        
        Log.d(TAG, "▶️ Iniciando próximo episódio automaticamente: " + nextEpisode.name);
        
        // A new instance of this activity is launched rather than swapping media in place; the
        // show_resume_choice_popup extra is not set, so the new instance reads it as false.
        Intent intent = new Intent(this, CustomPlayerActivity.class);
        intent.putExtra("video_url", nextEpisode.url);
        intent.putExtra("title", nextEpisode.name);
        intent.putExtra("content_type", "series_episode");
        
        // Extrair e passar container/extensão da URL se disponível
        String containerExt = extractContainerExtension(nextEpisode.url);
        if (containerExt != null && !containerExt.isEmpty()) {
            intent.putExtra("container", containerExt);
        }
        
        // Gerar IDs para o próximo episódio
        String episodeId = seriesId + "_S" + String.format("%02d", nextEpisode.seasonNumber) + 
                          "E" + String.format("%02d", nextEpisode.episodeNumber);
        intent.putExtra("content_id", episodeId);
        
        // Passar thumbnail do episódio
        intent.putExtra("poster_url", nextEpisode.thumbnail);
        
        // Adicionar metadata da série para continuar a navegação
        intent.putExtra("series_id", seriesId);
        intent.putExtra("series_title", seriesTitle);
        // Season and episode numbers travel as int extras so the next instance can navigate again
        // from them.
        intent.putExtra("season_number", nextEpisode.seasonNumber);
        intent.putExtra("episode_number", nextEpisode.episodeNumber);
        
        // Fechar player atual e iniciar o próximo episódio
        finish();
        // finish is requested before startActivity; this instance's onStop and onDestroy then save
        // progress and release the player for the old episode.
        startActivity(intent);
    }
    
    /**
     * Extrai a extensão do container de uma URL.
     */
    private String extractContainerExtension(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        
        try {
            // Procurar padrão de extensão na URL (ex: .mp4, .mkv, .avi)
            int lastDot = url.lastIndexOf('.');
            int lastSlash = Math.max(url.lastIndexOf('/'), url.lastIndexOf('?'));
            
            if (lastDot > lastSlash && lastDot < url.length() - 1) {
                String ext = url.substring(lastDot + 1).toLowerCase();
                // Remover parâmetros de query se houver
                int queryStart = ext.indexOf('?');
                if (queryStart > 0) {
                    ext = ext.substring(0, queryStart);
                }
                return ext;
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao extrair extensão do container", e);
        }
        
        return null;
    }
    
    /**
     * Inicializa o PlayerViewController com listeners.
     */
    private void initializeViewController(PlayerMetadata metadata) {
        // The controller gets direct references to the overlay views; its listener maps overlay
        // actions onto playbackManager.
        viewController = new PlayerViewController(
            controlsContainer,
            titleView,
            currentTimeView,
            totalTimeView,
            seekBar,
            seekPreviewBubble,
            playPauseButton,
            rewindButton,
            forwardButton,
            seekFeedbackView
        );
        
        viewController.setTitle(metadata.getTitle());
        // The live flag is handed to the controller along with the title.
        viewController.setLiveContent(metadata.isLiveContent());
        
        viewController.setListener(new PlayerViewController.PlayerViewListener() {
            @Override
            public void onPlayPauseRequested() {
                // playbackManager can be null while a memory retry is pending or after onStop
                // released it, so each action checks first.
                if (playbackManager == null) {
                    return;
                }
                if (playbackManager.isPlaying()) {
                    playbackManager.pause();
                } else {
                    playbackManager.play();
                }
            }
            
            @Override
            public void onSeekRequested(long targetMs) {
                if (playbackManager != null) {
                    playbackManager.seekTo(targetMs);
                }
            }
            
            @Override
            public void onRewindRequested() {
                if (playbackManager != null) {
                    // The overlay buttons step 10000 ms, while the D-pad on the seek bar in
                    // onKeyDown steps 5000 ms.
                    playbackManager.seekRelative(-10000); // -10 segundos
                }
            }
            
            @Override
            public void onForwardRequested() {
                if (playbackManager != null) {
                    playbackManager.seekRelative(10000); // +10 segundos
                }
            }
        });
        
        // Mostrar controles inicialmente
        viewController.showControls();
    }
    
    /**
     * Inicializa o ProgressTracker.
     */
    private void initializeProgressTracking(PlayerMetadata metadata) {
        // Replaces any tracker created early by getResumePosition with a new one for the same
        // metadata.
        progressTracker = new ProgressTracker(
            this,
            metadata
        );
    }
    
    /**
     * Recupera a posição salva para retomar a reprodução.
     */
    private long getResumePosition(PlayerMetadata metadata) {
        // Creates the tracker early when needed, because saved progress must be read before the
        // player starts.
        if (progressTracker == null) {
            progressTracker = new ProgressTracker(this, metadata);
        }
        
        WatchProgress savedProgress = progressTracker.loadProgress();
        
        // Example: 600000 ms saved out of 3600000 is about 16.7%, so playback resumes there. 8000
        // ms fails the 10-second rule and 96% fails the 95% rule, both returning -1; items
        // isAlmostComplete reports as nearly done are skipped before these checks.
        if (savedProgress != null && !savedProgress.isAlmostComplete()) {
            long savedPosition = savedProgress.getCurrentPosition();
            float progress = savedProgress.getProgressPercentage();
            
            // Regras de validação:
            // 1. Posição deve ser > 10 segundos (10000ms)
            // 2. Progresso deve ser >= 1%
            // 3. Progresso NÃO deve ser >= 95% (senão começar do início)
            
            if (savedPosition > 10000 && progress >= 1.0f && progress < 95.0f) {
                Log.d(TAG, "✅ Progresso válido para retomar: " + savedPosition + 
                          "ms (" + progress + "%)");
                return savedPosition;
            } else {
                // Progresso inválido - não retomar
                if (savedPosition <= 10000) {
                    Log.d(TAG, "⚠️ Posição muito pequena (" + savedPosition + "ms < 10s), começando do início");
                } else if (progress < 1.0f) {
                    Log.d(TAG, "⚠️ Progresso muito pequeno (" + progress + "% < 1%), começando do início");
                } else if (progress >= 95.0f) {
                    Log.d(TAG, "⚠️ Progresso muito próximo do fim (" + progress + "% >= 95%), começando do início");
                }
                return -1;
            }
        }
        
        return -1; // Começar do início
    }
    
    /**
     * Trata eventos de teclado para controles do player.
     * Implementa o fallback robusto para garantir que botões funcionem
     * quando a SeekBar está focada.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Precedence: volume keys pass to the system; any other key reveals the overlay; a focused
        // seek bar handles D-pad seeks itself; with nothing focused, left/right seek directly; a
        // focused overlay control gets default navigation; the remaining keys go through the
        // switch, then the ButtonsController, then the superclass.
        Log.d(TAG, "🎮 onKeyDown: keyCode=" + keyCode + ", action=" + event.getAction());
        
        // ✅ IGNORAR botões de volume para não mexer no volume do player
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || 
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Deixar o sistema tratar normalmente
            return super.onKeyDown(keyCode, event);
        }
        
        // Mostrar controles com qualquer tecla
        if (controlsContainer != null && controlsContainer.getVisibility() != View.VISIBLE) {
            // Any non-volume key reveals the overlay before being handled further.
            controlsContainer.setVisibility(View.VISIBLE);
            if (viewController != null) {
                viewController.showControls();
            }
        }
        
        // Verificar se um botão já está com foco
        boolean isButtonFocused = false;
        // Focus is compared by identity against this activity's own controls; focus anywhere else
        // counts as no button focused.
        View focusedView = getCurrentFocus();
        
        if (focusedView != null) {
            // Verificar se é nossos botões específicos
            if (focusedView == playPauseButton || 
                focusedView == rewindButton || 
                focusedView == forwardButton || 
                focusedView == btnSpeed ||
                focusedView == btnSubtitles ||
                focusedView == btnAudio ||
                focusedView == btnResize ||
                focusedView == btnPreviousEpisode ||
                focusedView == btnNextEpisode ||
                focusedView == seekBar) {
                isButtonFocused = true;
            }
        }
        
        // Tratamento especial quando a SeekBar está focada
        // Para setas direita/esquerda, controlar seek diretamente sem depender do foco
        if (focusedView == seekBar && seekBar != null) {
            if (playbackManager != null) {
                long currentPosition = playbackManager.getCurrentPosition();
                long duration = playbackManager.getDuration();
                if (duration > 0 && playbackManager.getPlayer() != null) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        long newPosition = Math.max(0, currentPosition - 5000);
                        playbackManager.seekTo(newPosition);
                        if (viewController != null) {
                            viewController.updateProgress(newPosition, duration);
                        }
                        Log.d(TAG, "⏪ Seek para trás: " + (newPosition / 1000) + "s");
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        long newPosition = Math.min(duration, currentPosition + 5000);
                        playbackManager.seekTo(newPosition);
                        if (viewController != null) {
                            viewController.updateProgress(newPosition, duration);
                        }
                        Log.d(TAG, "⏩ Seek para frente: " + (newPosition / 1000) + "s");
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Play/Pause quando Enter/Center é pressionado na SeekBar
                        if (playbackManager.isPlaying()) {
                            playbackManager.pause();
                        } else {
                            playbackManager.play();
                        }
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        
        // Nenhum botão focado: setas esquerda/direita focam a SeekBar e fazem seek direto
        if (!isButtonFocused && seekBar != null && playbackManager != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Posted so the focus change lands first; the key is consumed immediately while
            // positions are read inside the posted task, and nothing moves if the duration is
            // still unknown.
            seekBar.post(() -> {
                seekBar.requestFocus();
                long positionMs = playbackManager.getCurrentPosition();
                long durationMs = playbackManager.getDuration();
                if (durationMs > 0) {
                    long newPosition;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        newPosition = Math.max(0, positionMs - 5000);
                    } else {
                        newPosition = Math.min(durationMs, positionMs + 5000);
                    }
                    playbackManager.seekTo(newPosition);
                    if (viewController != null) {
                        viewController.updateProgress(newPosition, durationMs);
                    }
                    Log.d(TAG, "⏩ Seek direto: " + (newPosition / 1000) + "s");
                }
            });
            return true;
        }
        
        // Se um botão está focado, permitir que o sistema trate
        // Isso é crítico para aparelhos com teclado/mouse
        if (isButtonFocused) {
            Log.d(TAG, "📍 Botão focado: " + focusedView.getClass().getSimpleName() + ", permitindo navegação normal");
            return super.onKeyDown(keyCode, event);
        }
        
        // SE NENHUM BOTÃO ESTÁ FOCADO: Tratar como botões customizados
        
        // ✅ IMPORTANTE: Tratar apenas os casos que realmente precisam
        switch (keyCode) {
            // Reached only when no tracked control is focused; left/right reach these cases only
            // if the seek bar or playbackManager is missing, since the direct-seek branch above
            // consumes them otherwise.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Play/Pause
                if (playPauseButton != null && playPauseButton.isEnabled()) {
                    playPauseButton.performClick();
                    playPauseButton.requestFocus();
                    return true;
                }
                break;
            
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Seek Rewind
                if (rewindButton != null && rewindButton.isEnabled()) {
                    rewindButton.performClick();
                    rewindButton.requestFocus();
                    return true;
                }
                break;
            
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Seek Forward
                if (forwardButton != null && forwardButton.isEnabled()) {
                    forwardButton.performClick();
                    forwardButton.requestFocus();
                    return true;
                }
                break;
            
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
                // Mostrar controles
                if (viewController != null) {
                    viewController.showControls();
                }
                if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
                return true;
            
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Focar na SeekBar
                if (seekBar != null && seekBar.isEnabled()) {
                    seekBar.requestFocus();
                } else if (btnSpeed != null) {
                    btnSpeed.requestFocus();
                } else if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
                return true;
            
            // Back goes through onBackPressed so it follows the activity's normal back handling.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        
        // Delegar para o controller para teclas que não foram tratadas
        if (viewController != null && 
            viewController.getButtonsController() != null && 
            viewController.getButtonsController().handleKeyEvent(event)) {
            // Delegation successful
            Log.d(TAG, "✅ ButtonsController tratou o evento");
            // Keys not handled above get one more chance through the controller's
            // ButtonsController before the superclass.
            return true;
        }
        
        // Para todas as outras teclas, usar comportamento padrão
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Atualiza o indicador visual de buffering com percentual.
     */
    private void updateBufferingIndicator(int percent) {
        // Below 100 the overlay shows the percentage, for example 42 gives Carregando... 42%; 100
        // or more hides it. The GIF is reloaded through Glide on each call while below 100.
        if (bufferingContainer == null || bufferingPercentView == null) {
            return;
        }
        
        if (percent < 100) {
            bufferingContainer.setVisibility(View.VISIBLE);
            bufferingPercentView.setText("Carregando... " + percent + "%");
            
            // Mostrar e animar GIF
            if (bufferingGifView != null) {
                bufferingGifView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this)
                        .asGif()
                        .load(R.drawable.carregando)
                        .into(bufferingGifView);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao carregar GIF de carregamento", e);
                    bufferingGifView.setImageResource(R.drawable.carregando);
                }
            }
            Log.d(TAG, "🔄 Buffering: " + percent + "%");
        } else {
            bufferingContainer.setVisibility(View.GONE);
            if (bufferingGifView != null) {
                bufferingGifView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Pausa o playback e salva progresso.
     */
    @Override
    protected void onPause() {
        // Records whether the video was already paused, then pauses. The position is pushed to the
        // tracker but not saved here; onStop performs the save before releasing the player.
        super.onPause();
        
        // Sempre pausar ao ir para background
        // ✅ Guardar o estado para retomar depois
        if (playbackManager != null) {
            wasPausedBeforePause = !playbackManager.isPlaying();
            playbackManager.pause();
        }
        
        // NÃO liberar player aqui - apenas pausar
        if (progressTracker != null && playbackManager != null) {
            progressTracker.updatePosition(
                playbackManager.getCurrentPosition(),
                playbackManager.getDuration()
            );
            progressTracker.setPlaying(false);
        }
    }
    
    /**
     * Retoma playback.
     */
    @Override
    protected void onResume() {
        // Also runs on first start, when wasPausedBeforePause is false, so play is called if a
        // manager already exists; when onStart rebuilt the player, this runs right after.
        super.onResume();
        
        // Se o vídeo não estava pausado antes de ir para background, retoma agora
        if (playbackManager != null && !wasPausedBeforePause) {
            playbackManager.play();
        }
        
        // ✅ Reset do estado após restaurar
        wasPausedBeforePause = false;
    }
    
    /**
     * Salva o estado do Activity para sobreviver a Process Death.
     * Essencial quando o RAM é baixo e o SO encerra processos em background.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // These keys mirror what restoreMetadataFromSavedState reads back; content_id and the
        // series fields let progress and navigation keep working after process death.
        try {
            // Salvar URL e metadados essenciais
            if (currentMetadata != null) {
                outState.putString("video_url", currentMetadata.getVideoUrl());
                outState.putString("title", currentMetadata.getTitle());
                outState.putString("content_type", currentMetadata.getContentType());
                outState.putString("content_id", currentMetadata.getContentId());
                
                // Salvar metadados de série se for episódio
                if (currentMetadata.isSeriesContent()) {
                    outState.putString("series_id", currentMetadata.getSeriesId());
                    outState.putInt("season_number", currentMetadata.getSeasonNumber());
                    outState.putInt("episode_number", currentMetadata.getEpisodeNumber());
                    // The title saved under series_title is the current item's title.
                    outState.putString("series_title", currentMetadata.getTitle());
                }
                
                // Salvar posição atual de reprodução
                if (progressTracker != null && playbackManager != null) {
                    try {
                        long currentPos = playbackManager.getCurrentPosition();
                        long duration = playbackManager.getDuration();
                        
                        // The position is stored only when both it and the duration are positive.
                        if (currentPos > 0 && duration > 0) {
                            outState.putLong("current_position", currentPos);
                            outState.putLong("duration", duration);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "⚠️ Não foi possível salvar posição: " + e.getMessage());
                    }
                }
                
                Log.d(TAG, "✅ Estado salvo para restauração");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao salvar estado: " + e.getMessage());
        }
    }
    
    /**
     * Monitora pressão de memória e responde apropriadamente.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        Log.d(TAG, "⚠️ onTrimMemory chamado com nível: " + level);
        
        // Trim levels are compared numerically: at UI_HIDDEN and above playback is paused and its
        // prior state recorded. RUNNING_CRITICAL is lower than UI_HIDDEN, so every call from
        // UI_HIDDEN upward also clears memory below.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            // Não está visível
            // ✅ CRÍTICO: Salvar o estado de pause antes de ir para background
            if (playbackManager != null) {
                try {
                    wasPausedBeforePause = !playbackManager.isPlaying();
                    playbackManager.pause();
                } catch (Exception e) {
                    Log.w(TAG, "Não foi possível pausar ao ir para background", e);
                }
            }
        }
        
        // Memory is cleared at RUNNING_CRITICAL and above; failures are only logged.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.w(TAG, "🔴 Memória crítica - liberando recursos não essenciais");
            // Tentar liberar caches se possível
            try {
                MemoryMonitor.clearMemorySafely(this, true);
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro ao liberar memória: " + e.getMessage());
            }
        }
        
        if (level >= TRIM_MEMORY_COMPLETE) {
            // O SO está prestes a encerrar o processo
            Log.w(TAG, "🔴 TRIM_MEMORY_COMPLETE - processo pode ser morto. Estado já foi salvo em onSaveInstanceState");
        }
    }
    
    /**
     * CRÍTICO DE RAM/ION: Libera todos os recursos quando o Activity fica oculto.
     * Isso é essencial para liberar buffers ION usados pelo ExoPlayer.
     */
    @Override
    protected void onStop() {
        // The save must precede the release, because releasePlayerResources nulls playbackManager
        // and trySaveFinalProgress needs it for the position.
        trySaveFinalProgress("onStop");

        releasePlayerResources("onStop");
        // Tells onStart that the player must be built again when the activity returns.
        playerReleasedOnStop = true;

        try {
            com.bumptech.glide.Glide.with(this).resumeRequests();
        } catch (Exception ignored) {
        }

        try {
            // The playback-active flag in XtreamDataManager goes false only after a 4000 ms delay,
            // set again at once by onStart.
            XtreamDataManager.setPlaybackActiveDelayed(false, 4000);
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    private void trySaveFinalProgress(String trigger) {
        if (progressTracker == null || playbackManager == null) return;

        try {
            long pos = playbackManager.getCurrentPosition();
            long dur = playbackManager.getDuration();
            // Saves only when both values are positive; a stream whose duration is still unknown
            // is not saved.
            if (pos > 0 && dur > 0) {
                progressTracker.updatePosition(pos, dur);
                progressTracker.setPlaying(false);
                progressTracker.saveProgress(pos, dur);
                Log.d(TAG, "💾 Progresso final salvo (" + trigger + ") pos=" + pos + " dur=" + dur);
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Falha ao salvar progresso final (" + trigger + "): " + e.getMessage());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Marks playback as active in XtreamDataManager as soon as the activity is visible
            // again.
            XtreamDataManager.setPlaybackActive(true);
        } catch (Exception ignored) {
        }

        // The player released in onStop is built again from the current metadata.
        if (playerReleasedOnStop) {
            playerReleasedOnStop = false;
            // Rebuilds only when the release happened in onStop, no manager exists and metadata is
            // known. On a first start the flag is false, so onCreate's own initialization is not
            // repeated. getResumePosition then reads the progress onStop just saved, so playback
            // continues where it stopped.
            if (playbackManager == null && playerView != null && currentMetadata != null) {
                if (pendingInitRetryRunnable != null) {
                    // A pending memory retry is cancelled first so it cannot build a second player
                    // alongside this rebuild.
                    uiHandler.removeCallbacks(pendingInitRetryRunnable);
                }
                initializePlayback(currentMetadata);
            }
        }

        try {
            com.bumptech.glide.Glide.with(this).pauseRequests();
        } catch (Exception ignored) {
        }
    }

    /**
     * Libera todos os recursos quando Activity é destruída.
     */
    @Override
    protected void onDestroy() {
        try {
            TvOnlinePlusApplication app = (TvOnlinePlusApplication) getApplication();
            if (app != null && app.getMemoryMonitor() != null) {
                // Ends the 4K memory preparation started in initializePlayback, whether or not it
                // was applied.
                app.getMemoryMonitor().end4KPlayback();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            XtreamDataManager.setPlaybackActiveDelayed(false, 4000);
        } catch (Exception ignored) {
        }

        // Liberar retry pendente por pausa automática de memória
        if (pendingInitRetryRunnable != null) {
            // Both pending retries are removed so they cannot run against a destroyed activity.
            uiHandler.removeCallbacks(pendingInitRetryRunnable);
            pendingInitRetryRunnable = null;
        }

        if (pendingAccessDeniedRetry != null) {
            uiHandler.removeCallbacks(pendingAccessDeniedRetry);
            pendingAccessDeniedRetry = null;
        }
        
        // Final progress save (se não foi salvo em onPause)
        if (progressTracker != null && playbackManager != null) {
            // The save needs a live playbackManager; on the usual path onStop has already saved
            // and released it, leaving the field null by now.
            try {
                long pos = playbackManager.getCurrentPosition();
                long dur = playbackManager.getDuration();
                if (pos > 0 && dur > 0) {
                    progressTracker.saveProgress(pos, dur);
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Erro ao salvar progresso final (ignorando): " + e.getMessage());
            }
            progressTracker.cleanup();
        }
        
        // Liberar o player
        releasePlayerResources("onDestroy");
        
        // Cleanup do controller
        if (viewController != null) {
            viewController.cleanup();
        }
        
        // Encerrar ExecutorService
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets running lookups finish but accepts no new tasks.
            executorService.shutdown();
        }
        
        Log.d(TAG, "🗑️ CustomPlayerActivity destroyed");
        super.onDestroy();
    }

    /**
     * Releases the player, nulls the field so later null checks in listeners, key handling and
     * onStart see no player, and detaches it from the view; errors are only logged.
     */
    private void releasePlayerResources(String reason) {
        try {
            if (playbackManager != null) {
                Log.d(TAG, "🧹 Releasing player (reason=" + reason + ")");
                playbackManager.release();
                playbackManager = null;
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro ao liberar player (" + reason + "): " + e.getMessage());
        }
    }
    
    /**
     * Restaura PlayerMetadata de um onSaveInstanceState.
     * Essencial para sobreviver a Process Death em devices com RAM baixo.
     */
    private PlayerMetadata restoreMetadataFromSavedState(Bundle savedInstanceState) {
        // Needs at least a URL and a title; content_type defaults to movie. Series extras are
        // restored only for series_episode, and missing season or episode numbers default to 0,
        // which the navigation guards treat as insufficient data.
        try {
            // Reconstruir PlayerMetadata a partir dos dados salvos
            String videoUrl = savedInstanceState.getString("video_url");
            String title = savedInstanceState.getString("title");
            String contentType = savedInstanceState.getString("content_type");
            String contentId = savedInstanceState.getString("content_id");
            
            if (videoUrl == null || title == null) {
                Log.e(TAG, "❌ Estado salvo incompleto - não é possível restaurar");
                return null;
            }
            
            // Criar Intent com dados salvos
            android.content.Intent restoredIntent = new android.content.Intent();
            restoredIntent.putExtra("video_url", videoUrl);
            restoredIntent.putExtra("title", title);
            restoredIntent.putExtra("content_type", contentType != null ? contentType : "movie");
            if (contentId != null) {
                restoredIntent.putExtra("content_id", contentId);
            }
            
            // Se for episódio, restaurar dados de série
            if ("series_episode".equals(contentType)) {
                restoredIntent.putExtra("series_id", savedInstanceState.getString("series_id"));
                restoredIntent.putExtra("season_number", savedInstanceState.getInt("season_number", 0));
                restoredIntent.putExtra("episode_number", savedInstanceState.getInt("episode_number", 0));
                restoredIntent.putExtra("series_title", savedInstanceState.getString("series_title"));
            }
            
            return dataManager.extractFromIntent(restoredIntent);
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao restaurar estado: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verifica se a URL é válida e bem-formada.
     */
    private boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        
        // Verificar se é uma URL válida (começa com http:// ou https://)
        return url.startsWith("http://") || url.startsWith("https://");
    }
    
    /**
     * Verifica se há memória suficiente antes de iniciar um novo player.
     * 
     * @return true se há memória suficiente
     */
    private boolean checkMemoryAvailability() {
        try {
            // Measures heap use against the VM limit. Example: 200 MB used of 256 MB is 78.1%,
            // which passes; 210 MB is 82.0%, which clears memory and still returns false so the
            // caller schedules a retry. An exception during the check counts as enough memory.
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            
            double usagePercent = (usedMemory / (double) maxMemory) * 100;
            
            // Se uso de memória > 80%, não há memória suficiente
            if (usagePercent > 80) {
                Log.w(TAG, "⚠️ Memória crítica: " + String.format("%.1f", usagePercent) + "% usado (" + 
                          (usedMemory / 1024 / 1024) + "MB / " + (maxMemory / 1024 / 1024) + "MB)");
                
                // ✅ Tentar liberar memória antes de desistir
                try {
                    MemoryMonitor.clearMemorySafely(this, true);
                } catch (Exception e) {
                    // Silenciado
                }
                return false;
            }
            
            Log.d(TAG, "✅ Memória OK: " + String.format("%.1f", usagePercent) + "% usado");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar memória", e);
            // Em caso de erro, assumir que há memória disponível
            return true;
        }
    }
    
    /**
     * Determina se um erro é crítico e deve parar a reprodução.
     * 
     * @param error Mensagem de erro
     * @return true se é erro crítico
     */
    private boolean isCriticalError(String error) {
        // Null counts as critical; otherwise the lowercased text is matched against network,
        // codec, corruption and DRM substrings in turn.
        if (error == null) {
            return true; // Erro desconhecido = crítico
        }
        
        String errorLower = error.toLowerCase();
        
        // Erros de rede/servidor
        if (errorLower.contains("404") || errorLower.contains("403") || 
            errorLower.contains("401") || errorLower.contains("não foi possível reproduzir") ||
            errorLower.contains("não encontrado")) {
            return true;
        }
        
        // Erros de codec/formato
        if (errorLower.contains("não suportado") || errorLower.contains("codec") ||
            errorLower.contains("decoder") || errorLower.contains("formato inválido")) {
            return true;
        }
        
        // Arquivo corrompido, URL inválida ou DRM
        if (errorLower.contains("corrompido") || errorLower.contains("malformado") ||
            errorLower.contains("hevc") || errorLower.contains("h.265") ||
            errorLower.contains("url inválida") || errorLower.contains("drm")) {
            return true;
        }
        
        // Outros erros não são críticos
        return false;
    }

    private boolean isAccessDeniedError(String error) {
        // Substring match on the lowercased message; for example HTTP 403 Forbidden matches. Null
        // never matches.
        if (error == null) {
            return false;
        }
        String errorLower = error.toLowerCase();
        return errorLower.contains("403")
            || errorLower.contains("401")
            || errorLower.contains("acesso negado")
            || errorLower.contains("forbidden")
            || errorLower.contains("unauthorized");
    }
    
    /**
     * ===================== ADDITIONAL BUTTON METHODS =====================
     */
    
    /**
     * Configura os listeners dos botões adicionais.
     */
    private void setupAdditionalButtons() {
        // Botão de velocidade
        if (btnSpeed != null) {
            // Each extra button gets its click action plus a 200 ms scale to 1.1 while focused, so
            // D-pad focus is visible on the overlay.
            btnSpeed.setOnClickListener(v -> togglePlaybackSpeed());
            btnSpeed.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
        
        // Botão de legendas
        if (btnSubtitles != null) {
            btnSubtitles.setOnClickListener(v -> showSubtitleSelection());
            btnSubtitles.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
        
        // Botão de áudio
        if (btnAudio != null) {
            btnAudio.setOnClickListener(v -> showAudioTrackSelection());
            btnAudio.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
        
        // Botão de redimensionamento
        if (btnResize != null) {
            btnResize.setOnClickListener(v -> toggleResizeMode());
            btnResize.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
        
        // Botão de episódio anterior
        if (btnPreviousEpisode != null) {
            btnPreviousEpisode.setOnClickListener(v -> navigateToPreviousEpisode());
            btnPreviousEpisode.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
        
        // Botão de próximo episódio
        if (btnNextEpisode != null) {
            btnNextEpisode.setOnClickListener(v -> navigateToNextEpisode());
            btnNextEpisode.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                }
            });
        }
    }
    
    /**
     * Alterna a velocidade de reprodução.
     */
    private void togglePlaybackSpeed() {
        // Example: from index 2 (1.0x) one press moves to index 3, 1.25x, applied directly on the
        // ExoPlayer; the badge shows the value for 2000 ms.
        if (playbackManager == null || playbackManager.getPlayer() == null) {
            return;
        }
        
        // Incrementar índice
        currentSpeedIndex = (currentSpeedIndex + 1) % playbackSpeeds.length;
        currentPlaybackSpeed = playbackSpeeds[currentSpeedIndex];
        
        // Aplicar velocidade
        playbackManager.getPlayer().setPlaybackSpeed(currentPlaybackSpeed);
        
        // Atualizar badge
        TextView tvSpeedBadge = findViewById(R.id.tv_speed_badge);
        if (tvSpeedBadge != null) {
            tvSpeedBadge.setText(String.format("%.2fx", currentPlaybackSpeed));
            tvSpeedBadge.setVisibility(View.VISIBLE);
            
            // Ocultar após 2 segundos
            tvSpeedBadge.postDelayed(() -> {
                tvSpeedBadge.setVisibility(View.GONE);
            }, 2000);
        }
        
        Log.d(TAG, "⚡ Velocidade alterada para: " + currentPlaybackSpeed + "x");
    }
    
    /**
     * Mostra menu de seleção de legendas.
     */
    private void showSubtitleSelection() {
        if (playbackManager == null || playbackManager.getPlayer() == null) {
            return;
        }
        
        // Collects text track groups; option 0 disables the text type and option i selects group i
        // - 1. Selection goes through the preferred text language, so the player's track selector
        // picks among groups sharing that language.
        Player player = playbackManager.getPlayer();
        androidx.media3.common.Tracks currentTracks = player.getCurrentTracks();
        
        if (currentTracks == null || currentTracks.getGroups().isEmpty()) {
            android.widget.Toast.makeText(this, "Nenhuma legenda disponível", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Coletar grupos de legenda
        java.util.List<androidx.media3.common.Tracks.Group> subtitleGroups = new java.util.ArrayList<>();
        for (androidx.media3.common.Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                subtitleGroups.add(group);
            }
        }
        
        if (subtitleGroups.isEmpty()) {
            android.widget.Toast.makeText(this, "Nenhuma legenda disponível", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Criar array de opções
        String[] subtitleOptions = new String[subtitleGroups.size() + 1];
        subtitleOptions[0] = "Desativar legendas";
        for (int i = 0; i < subtitleGroups.size(); i++) {
            String language = subtitleGroups.get(i).getTrackFormat(0).language;
            subtitleOptions[i + 1] = "Legenda: " + (language != null ? language : "Desconhecido");
        }
        
        new AlertDialog.Builder(this)
            .setTitle("Selecionar Legenda")
            .setItems(subtitleOptions, (dialog, which) -> {
                if (which == 0) {
                    // Desativar legendas
                    player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters()
                            .buildUpon()
                            .setDisabledTrackTypes(new HashSet<>(Arrays.asList(C.TRACK_TYPE_TEXT)))
                            .build()
                    );
                } else {
                    // Ativar legenda selecionada
                    androidx.media3.common.Tracks.Group selectedGroup = subtitleGroups.get(which - 1);
                    // Groups without tracks are ignored; only the first track's format supplies
                    // the language.
                    if (selectedGroup.length > 0) {
                        try {
                            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                            Format trackFormat = selectedGroup.getTrackFormat(0);
                            if (trackFormat.language != null) {
                                builder.setPreferredTextLanguage(trackFormat.language);
                            }
                            player.setTrackSelectionParameters(builder.build());
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao selecionar legenda", e);
                            android.widget.Toast.makeText(CustomPlayerActivity.this, "Erro ao selecionar legenda", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            })
            .show();
    }
    
    /**
     * Mostra menu de seleção de faixas de áudio.
     */
    private void showAudioTrackSelection() {
        if (playbackManager == null || playbackManager.getPlayer() == null) {
            return;
        }
        
        // Same pattern for audio, but without an off option, so option i maps straight to group i.
        // Labels combine the first track's language and its label when one exists.
        Player player = playbackManager.getPlayer();
        androidx.media3.common.Tracks currentTracks = player.getCurrentTracks();
        
        if (currentTracks == null || currentTracks.getGroups().isEmpty()) {
            android.widget.Toast.makeText(this, "Nenhuma faixa de áudio disponível", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Coletar grupos de áudio
        java.util.List<androidx.media3.common.Tracks.Group> audioGroups = new java.util.ArrayList<>();
        for (androidx.media3.common.Tracks.Group group : currentTracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                audioGroups.add(group);
            }
        }
        
        if (audioGroups.isEmpty()) {
            android.widget.Toast.makeText(this, "Nenhuma faixa de áudio disponível", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Criar array de opções
        String[] audioOptions = new String[audioGroups.size()];
        for (int i = 0; i < audioGroups.size(); i++) {
            Format trackFormat = audioGroups.get(i).getTrackFormat(0);
            String language = trackFormat.language != null ? trackFormat.language : "Desconhecido";
            String label = trackFormat.label != null ? trackFormat.label : "";
            audioOptions[i] = "Áudio: " + language + (label.isEmpty() ? "" : " (" + label + ")");
        }
        
        new AlertDialog.Builder(this)
            .setTitle("Selecionar Faixa de Áudio")
            .setItems(audioOptions, (dialog, which) -> {
                // Ativar faixa de áudio selecionada
                androidx.media3.common.Tracks.Group selectedGroup = audioGroups.get(which);
                if (selectedGroup.length > 0) {
                    try {
                        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                        Format trackFormat = selectedGroup.getTrackFormat(0);
                        if (trackFormat.language != null) {
                            builder.setPreferredAudioLanguage(trackFormat.language);
                        }
                        player.setTrackSelectionParameters(builder.build());
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao selecionar faixa de áudio", e);
                        android.widget.Toast.makeText(CustomPlayerActivity.this, "Erro ao selecionar faixa de áudio", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .show();
    }
    
    /**
     * Alterna o modo de redimensionamento de vídeo.
     */
    private void toggleResizeMode() {
        // Cycles the index 0, 1, 2, 0 and shows the name at that index; the value applied comes
        // from resizeModes at the same index.
        if (playerView == null) {
            return;
        }
        
        // Incrementar índice
        currentResizeIndex = (currentResizeIndex + 1) % resizeModes.length;
        currentResizeMode = resizeModes[currentResizeIndex];
        
        // Aplicar modo de redimensionamento
        playerView.setResizeMode(currentResizeMode);
        
        // Mostrar toast informativo
        String[] modeNames = {"Ajustar", "Preencher", "Zoom"};
        android.widget.Toast.makeText(this, "Modo: " + modeNames[currentResizeIndex], android.widget.Toast.LENGTH_SHORT).show();
        
        Log.d(TAG, "🖼️ Modo de redimensionamento alterado para: " + currentResizeMode);
    }
    
    /**
     * Mostra menu de configurações.
     */
    private void showSettingsMenu() {
        // Dispatches by option index: 0 opens playback settings and 1 the about dialog.
        String[] options = {
            "Configurações de Reprodução",
            "Sobre o Player"
        };
        
        new AlertDialog.Builder(this)
            .setTitle("Configurações")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        showPlaybackSettings();
                        break;
                    case 1:
                        showAboutPlayer();
                        break;
                }
            })
            .show();
    }
    
    /**
     * Mostra configurações de reprodução.
     */
    private void showPlaybackSettings() {
        android.widget.Toast.makeText(this, "Configurações de reprodução em desenvolvimento", 
            android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Mostra informações sobre o player.
     */
    private void showAboutPlayer() {
        new AlertDialog.Builder(this)
            .setTitle("Sobre o Player")
            .setMessage("Player de vídeo personalizado\n\nVersão: 1.0\nDesenvolvido para TV Box")
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Navega para o episódio anterior da série.
     */
    private void navigateToPreviousEpisode() {
        // Only series content with a series id and positive season and episode numbers can
        // navigate; these checks run before the debounce, so a rejected tap does not consume the
        // 800 ms window.
        if (currentMetadata == null || !currentMetadata.isSeriesContent()) {
            android.widget.Toast.makeText(this, "Navegação de episódios disponível apenas para séries", 
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        String seriesId = currentMetadata.getSeriesId();
        int currentSeason = currentMetadata.getSeasonNumber();
        int currentEpisode = currentMetadata.getEpisodeNumber();
        String seriesTitle = currentMetadata.getTitle();
        
        if (seriesId == null || seriesId.isEmpty() || currentSeason <= 0 || currentEpisode <= 0) {
            android.widget.Toast.makeText(this, "Dados insuficientes para buscar episódio anterior", 
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        if (!startEpisodeNavigationRequest("previous")) {
            return;
        }
        
        Log.d(TAG, "⏮️ Buscando episódio anterior: Série=" + seriesId + 
              ", Temporada=" + currentSeason + ", Episódio=" + currentEpisode);
        
        // The lookup and findPreviousEpisode run on an executor thread, even on a cache hit; only
        // the UI work is posted back with runOnUiThread.
        executorService.execute(() -> {
            resolveSeriesGroupForNavigation(seriesId, seriesTitle, new SeriesGroupResultCallback() {
                @Override
                public void onSuccess(com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup seriesGroup) {
                    com.dalnero.fusion.utils.ContentOrganizer.Episode previousEpisode = 
                        findPreviousEpisode(seriesGroup, currentSeason, currentEpisode);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            if (previousEpisode != null) {
                                Log.d(TAG, "✅ Episódio anterior encontrado: " + previousEpisode.name);
                                // playNextEpisode finishes this activity, so the in-progress flag
                                // is not cleared on success.
                                playNextEpisode(previousEpisode, seriesId, seriesTitle);
                            } else {
                                Log.d(TAG, "❌ Não há episódio anterior disponível");
                                finishEpisodeNavigationRequest();
                                android.widget.Toast.makeText(CustomPlayerActivity.this, 
                                    "Você está no primeiro episódio", 
                                    android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.w(TAG, "⚠️ Callback ignorado: Activity destruída");
                            // The flag is cleared even when the result arrives after the activity
                            // started finishing.
                            finishEpisodeNavigationRequest();
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "❌ Erro ao buscar episódio anterior: " + error);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            finishEpisodeNavigationRequest();
                            android.widget.Toast.makeText(CustomPlayerActivity.this, 
                                "Erro ao buscar episódio anterior", 
                                android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        });
    }
    
    /**
     * Navega para o próximo episódio da série.
     */
    private void navigateToNextEpisode() {
        // Same flow as navigateToPreviousEpisode, using findNextEpisode and the last-episode
        // message.
        if (currentMetadata == null || !currentMetadata.isSeriesContent()) {
            android.widget.Toast.makeText(this, "Navegação de episódios disponível apenas para séries", 
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        
        String seriesId = currentMetadata.getSeriesId();
        int currentSeason = currentMetadata.getSeasonNumber();
        int currentEpisode = currentMetadata.getEpisodeNumber();
        String seriesTitle = currentMetadata.getTitle();
        
        if (seriesId == null || seriesId.isEmpty() || currentSeason <= 0 || currentEpisode <= 0) {
            android.widget.Toast.makeText(this, "Dados insuficientes para buscar próximo episódio", 
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        if (!startEpisodeNavigationRequest("next")) {
            return;
        }
        
        Log.d(TAG, "⏭️ Buscando próximo episódio: Série=" + seriesId + 
              ", Temporada=" + currentSeason + ", Episódio=" + currentEpisode);
        
        executorService.execute(() -> {
            resolveSeriesGroupForNavigation(seriesId, seriesTitle, new SeriesGroupResultCallback() {
                @Override
                public void onSuccess(com.dalnero.fusion.utils.ContentOrganizer.SeriesGroup seriesGroup) {
                    com.dalnero.fusion.utils.ContentOrganizer.Episode nextEpisode = 
                        findNextEpisode(seriesGroup, currentSeason, currentEpisode);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            if (nextEpisode != null) {
                                Log.d(TAG, "✅ Próximo episódio encontrado: " + nextEpisode.name);
                                playNextEpisode(nextEpisode, seriesId, seriesTitle);
                            } else {
                                Log.d(TAG, "❌ Não há próximo episódio disponível");
                                finishEpisodeNavigationRequest();
                                android.widget.Toast.makeText(CustomPlayerActivity.this, 
                                    "Você está no último episódio", 
                                    android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.w(TAG, "⚠️ Callback ignorado: Activity destruída");
                            finishEpisodeNavigationRequest();
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "❌ Erro ao buscar próximo episódio: " + error);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            finishEpisodeNavigationRequest();
                            android.widget.Toast.makeText(CustomPlayerActivity.this, 
                                "Erro ao buscar próximo episódio", 
                                android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        });
    }
    
    /**
     * Atualiza a visibilidade dos botões de navegação de episódios.
     */
    private void updateEpisodeButtonsVisibility() {
        // Non-series content hides the episode buttons with GONE, so they take no space and cannot
        // receive D-pad focus.
        boolean isSeries = currentMetadata != null && currentMetadata.isSeriesContent();
        
        if (btnPreviousEpisode != null) {
            btnPreviousEpisode.setVisibility(isSeries ? View.VISIBLE : View.GONE);
        }
        
        if (btnNextEpisode != null) {
            btnNextEpisode.setVisibility(isSeries ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Mostra mensagem de erro no player.
     */
    private void showErrorInPlayer(String errorMessage) {
        // The overlay replaces the player UI: a tap on it closes the activity, and the buffering
        // and control overlays are hidden so only the error stays visible.
        if (errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
            errorContainer.setOnClickListener(v -> finish());
        }
        
        if (tvErrorMessage != null) {
            tvErrorMessage.setText(errorMessage != null ? errorMessage : "Este dispositivo não suporta este formato");
        }

        if (bufferingContainer != null) {
            bufferingContainer.setVisibility(View.GONE);
        }
        if (controlsContainer != null) {
            controlsContainer.setVisibility(View.GONE);
        }
        
        Log.e(TAG, "❌ Erro exibido no player: " + errorMessage);
    }
    
    /**
     * =============== PlaybackListener Implementation ===============
     */
    
    @Override
    public void onPlaybackStateChanged(boolean isPlaying) {
        // The activity's own listener methods take effect only for a player built in
        // recreatePlayerWithStrategy, which registers this activity via setPlaybackListener.
        Log.d(TAG, "🎵 Playback state changed: " + (isPlaying ? "PLAYING" : "PAUSED"));
        if (viewController != null) {
            viewController.updatePlaybackState(isPlaying);
        }
        // Notificar ProgressTracker sobre mudanças de estado para pausar/retomar tracking
        if (progressTracker != null) {
            progressTracker.setPlaying(isPlaying);
        }
    }
    
    @Override
    public void onProgressUpdate(long positionMs, long durationMs) {
        if (viewController != null) {
            viewController.updateProgress(positionMs, durationMs);
        }
        
        // Comunicar progresso para tracking
        if (progressTracker != null) {
            progressTracker.updatePosition(positionMs, durationMs);
        }
    }
    
    @Override
    public void onBufferingUpdate(int bufferedPercentage) {
        Log.d(TAG, "🔄 Buffering: " + bufferedPercentage + "%");
        updateBufferingIndicator(bufferedPercentage);
    }
    
    @Override
    public void onError(String error) {
        Log.e(TAG, "❌ Playback error: " + error);
        // Errors on this path go to PlayerView's error message provider instead of the error
        // overlay and get no silent retry.
        runOnUiThread(() -> showErrorMessage(error));
    }
    
    @Override
    public void onVideoEnd() {
        Log.d(TAG, "✅ Video ended");
        if (progressTracker != null) {
            progressTracker.markAsCompleted();
        }
        
        // Se é um episódio de série, apenas registrar
        if (currentMetadata != null && currentMetadata.isSeriesContent()) {
            // On this path the end of an episode is only logged; automatic next-episode playback
            // happens in the inline listener of initializePlayback.
            Log.d(TAG, "📺 Series episode ended - could auto-play next episode");
        }
    }
    
    /**
     * =============== Progressive Recovery Callbacks ===============
     */
    
    @Override
    public void onProgressiveRecoverySucceeded(String strategy, long recoveryTime) {
        // Clears the recovery state and any custom error text, then rebuilds the player from the
        // current metadata's URL using the strategy that worked.
        Log.w(TAG, "✅ PROGRESSIVE RECOVERY SUCESSO!");
        Log.w(TAG, "  Estratégia: " + strategy);
        Log.w(TAG, "  Tempo: " + recoveryTime + "ms");
        
        // Reset recovery state
        isInProgressiveRecovery = false;
        currentRecoveryStrategy = null;
        
        runOnUiThread(() -> {
            // Limpar mensagem de erro customizada
            if (playerView != null) {
                playerView.setErrorMessageProvider(null);
            }
        });
        
        // Recriar player com estratégia bem-sucedida
        recreatePlayerWithStrategy(currentMetadata.getVideoUrl(), strategy);
    }
    
    @Override
    public void onProgressiveRecoveryFailed(String finalError) {
        // Recovery failure shows the final error through the PlayerView error provider.
        Log.e(TAG, "💀 PROGRESSIVE RECOVERY FALHOU: " + finalError);
        
        // Reset recovery state
        isInProgressiveRecovery = false;
        currentRecoveryStrategy = null;
        
        // Exibir erro final
        runOnUiThread(() -> showErrorMessage(finalError));
    }
    
    @Override
    public MediaSource onCreateMediaSourceWithStrategy(
            String url, String strategy) {
        
        // Records the strategy, then builds a progressive source from that strategy's data source
        // and extractor factories; any exception yields null.
        Log.w(TAG, "🔧 Criando MediaSource com estratégia: " + strategy);
        currentRecoveryStrategy = strategy;
        
        try {
            // Criar DataSource factory baseado na estratégia
            DataSource.Factory dataSourceFactory = 
                createDataSourceFactoryForStrategy(strategy, url);
            
            // Criar ExtractorsFactory baseado na estratégia
            ExtractorsFactory extractorsFactory = 
                createExtractorsFactoryForStrategy(strategy);
            
            // Criar MediaSource
            return new ProgressiveMediaSource.Factory(
                dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(url));
                
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro criando MediaSource com estratégia " + strategy + ": " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public void onLaunchExternalPlayerRequested(String url) {
        Log.w(TAG, "🚀 Lançando player externo para: " + (url != null ? DebugLogger.sanitizeUrl(url) : null));
        
        try {
            // Criar Intent para player externo
            Intent externalIntent = new Intent(Intent.ACTION_VIEW);
            externalIntent.setDataAndType(Uri.parse(url), "video/*");
            externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Verificar se existe app para lidar com o Intent
            if (getPackageManager().queryIntentActivities(externalIntent, 0).size() > 0) {
                startActivity(externalIntent);
                Log.w(TAG, "✅ Player externo lançado com sucesso");
                
                // Mostrar mensagem informativa
                runOnUiThread(() -> showInfoMessage("Abrindo em player externo..."));
                
                // Finalizar esta activity após breve delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finish();
                }, 2000);
                
            } else {
                Log.e(TAG, "❌ Nenhum player externo encontrado");
                runOnUiThread(() -> showErrorMessage("Nenhum player de vídeo externo encontrado no dispositivo"));
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro lançando player externo: " + e.getMessage());
            runOnUiThread(() -> showErrorMessage("Erro ao tentar abrir player externo"));
        }
    }
    
    private void showInfoMessage(String message) {
        // Informational messages are only logged.
        Log.i(TAG, "ℹ️ Info: " + message);
    }
    
    /**
     * Métodos auxiliares para cada estratégia de recuperação
     */
    private DataSource.Factory createDataSourceFactoryForStrategy(
            String strategy, String streamUrl) {
        
        Log.d(TAG, "🔧 Criando DataSource factory para estratégia: " + strategy);
        
        // Only RETRY_WITH_RANGE passes true to createVodDataSource; every other name, including
        // unknown ones, passes false. A null strategy makes the switch throw NullPointerException,
        // which both callers catch. Requires playbackManager to be set.
        switch (strategy) {
            case "FORCE_MATROSKA_EXTRACTOR":
            case "FORCE_TS_EXTRACTOR":
            case "FORCE_MP4_EXTRACTOR":
                // Usar configuração do PlaybackManager (sem range requests)
                return playbackManager.createVodDataSource(false, 0, streamUrl);
                
            case "RETRY_WITH_RANGE":
                // Permitir range requests
                return playbackManager.createVodDataSource(true, 0, streamUrl);
                
            case "RETRY_WITHOUT_RANGE":
            case "PROGRESSIVE_DOWNLOAD_ONLY":
            case "CHUNKED_LOADING":
                // Sem range requests
                return playbackManager.createVodDataSource(false, 0, streamUrl);
                
            default:
                Log.w(TAG, "⚠️ Estratégia desconhecida, usando DataSource padrão: " + strategy);
                return playbackManager.createVodDataSource(false, 0, streamUrl);
        }
    }
    
    private ExtractorsFactory createExtractorsFactoryForStrategy(
            String strategy) {
        
        Log.d(TAG, "🔧 Criando ExtractorsFactory para estratégia: " + strategy);
        
        // The three forced strategies restrict parsing to a single container format; each factory
        // call builds a fresh extractor. Any other name gets DefaultExtractorsFactory, which tries
        // all supported formats.
        switch (strategy) {
            case "FORCE_MATROSKA_EXTRACTOR":
                // Forçar apenas extractor Matroska
                Log.d(TAG, "🎭 Usando apenas Matroska extractor");
                return () -> new MatroskaExtractor[]{
                    new MatroskaExtractor()
                };
                
            case "FORCE_TS_EXTRACTOR":
                // Forçar apenas extractor TS
                Log.d(TAG, "📺 Usando apenas TS extractor");
                return () -> new TsExtractor[]{
                    new TsExtractor()
                };
                
            case "FORCE_MP4_EXTRACTOR":
                // Forçar apenas extractor MP4
                Log.d(TAG, "🎬 Usando apenas MP4 extractor");
                return () -> new Mp4Extractor[]{
                    new Mp4Extractor()
                };
                
            default:
                // ExtractorsFactory padrão para todos os outros casos
                Log.d(TAG, "🔧 Usando DefaultExtractorsFactory");
                return new DefaultExtractorsFactory();
        }
    }
    
    /**
     * Recria o player com a estratégia que funcionou
     */
    private void recreatePlayerWithStrategy(String url, String strategy) {
        // Releases the old manager, builds a new one with this activity as its listener, and plays
        // the strategy-specific source immediately. Unlike initializePlayback, no Player.Listener
        // is added here, so buffering and the resume dialog follow only the PlaybackListener
        // callbacks.
        Log.w(TAG, "🔄 Recriando player com estratégia bem-sucedida: " + strategy);
        
        try {
            // Liberar player atual
            if (playbackManager != null) {
                playbackManager.release();
            }
            
            // Criar novo player com estratégia específica
            playbackManager = new PlaybackManager();
            playbackManager.setPlaybackListener(this);
            
            // Configurar MediaSource com estratégia
            DataSource.Factory dataSourceFactory = 
                createDataSourceFactoryForStrategy(strategy, url);
            ExtractorsFactory extractorsFactory = 
                createExtractorsFactoryForStrategy(strategy);
            
            ProgressiveMediaSource mediaSource = 
                new ProgressiveMediaSource.Factory(
                    dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(url));
            
            // Inicializar player
            ExoPlayer exoPlayer = playbackManager.initializePlayer(mediaSource, false);
            
            if (exoPlayer != null && playerView != null) {
                playerView.setPlayer(exoPlayer);
                exoPlayer.prepare();
                exoPlayer.play();
                
                Log.w(TAG, "✅ Player recriado com sucesso usando estratégia: " + strategy);
                
                runOnUiThread(() -> {
                    showInfoMessage("Problema resolvido! Reprodução iniciada.");
                });
            } else {
                Log.e(TAG, "❌ Falha ao recriar player com estratégia: " + strategy);
                runOnUiThread(() -> showErrorMessage("Erro ao aplicar correção de reprodução"));
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante recriação do player: " + e.getMessage(), e);
            runOnUiThread(() -> showErrorMessage("Erro interno durante correção"));
        }
    }
    
    /**
     * Exibe mensagem de erro para o usuário
     */
    private void showErrorMessage(String error) {
        // Gives PlayerView a provider that returns this text, paired with 0, for whatever playback
        // exception the view asks it to describe; nothing else in the UI changes.
        if (playerView != null) {
            playerView.setErrorMessageProvider(e -> Pair.create(0, error));
        }
    }
}
