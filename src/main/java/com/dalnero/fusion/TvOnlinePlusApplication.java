/*
 * Bootstraps the app's shared services when the process starts, then runs a second, deferred stage
 * 1.2 s later on the main looper. That stage creates the media SimpleCache on a background thread,
 * starts a 30 s memory-check loop, starts cover-cache cleanup and may preload the channel index.
 * Activity lifecycle callbacks record how many activities are started and when one last resumed.
 * shouldPreserveUiCachesForReopen reads both values to decide whether trim and low-memory handling
 * may drop in-memory and fragment caches. A single reference-counted SimpleCache is guarded by
 * CACHE_LOCK, and onTerminate stops the loop, drops every cache reference and shuts down the
 * managers' executors.
 */
package com.dalnero.fusion;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.media3.database.ExoDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.dalnero.fusion.core.NetworkModule;
import com.dalnero.fusion.data.local.ImperioCatalogDatabase;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.fragments.CanaisFragment;
import com.dalnero.fusion.fragments.FilmesFragment;
import com.dalnero.fusion.fragments.SeriesFragment;
import com.dalnero.fusion.utils.AppPackageCompat;
import com.dalnero.fusion.utils.CacheCleanupManager;
import com.dalnero.fusion.utils.CatalogDimensDebug;
import com.dalnero.fusion.utils.ChannelMatcher;
import com.dalnero.fusion.utils.DataCacheManager;
import com.dalnero.fusion.utils.DebugFallbackController;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.GlideCacheManager;
import com.dalnero.fusion.utils.MemoryManager;
import com.dalnero.fusion.utils.MemoryMonitor;
import com.dalnero.fusion.utils.NoRangeHttpDataSource;
import com.dalnero.fusion.utils.PlayerManager;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.SecurePrefs;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.VolleyCacheManager;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.io.File;
import java.io.InputStream;

import okhttp3.OkHttpClient;

// Classe principal da aplicação: gerencia inicialização, monitoramento de memória e lifecycle
public class TvOnlinePlusApplication extends Application implements ComponentCallbacks2 {

    /**
     * Also the tag checked by Log.isLoggable, so the debug-gated logs appear only when this tag is
     * enabled at DEBUG level.
     */
    private static final String TAG = "TvOnlinePlusApplication";

    /**
     * Created in onCreate. Its low, critical and recovered callbacks route into
     * performMemoryCleanup and CacheCleanupManager, and onTrimMemory delegates to it once it
     * exists.
     */
    private MemoryMonitor memoryMonitor;
    /**
     * Main-looper handler that hosts both the periodic check loop and the delayed after-cleanup
     * measurement, so both run on the main thread.
     */
    private Handler memoryCheckHandler;
    /**
     * Self-reposting task, set by startMemoryMonitoring and nulled by stopMemoryMonitoring. The
     * null check inside run stops rescheduling even if a run is already in progress when
     * monitoring stops.
     */
    private Runnable memoryCheckRunnable;
    private static final long MEMORY_CHECK_INTERVAL = 30000; // 30 segundos
    private static final long DEFERRED_INIT_DELAY_MS = 1200;
    /**
     * Example: the last resume was at uptime 500000 ms and a trim arrives at 600000 ms. Elapsed is
     * 100000, below 120000, so UI caches are kept.
     */
    private static final long UI_CACHE_PRESERVE_WINDOW_MS = 120000; // 2 min post-resume para manter caches de UI
    /**
     * 30 min is 1800000 ms. The check runs on 30 s ticks, so capability cleanup happens at most
     * about once every 60 ticks.
     */
    private static final long CAPABILITY_CACHE_CLEANUP_INTERVAL_MS = 30 * 60 * 1000; // 30 min
    /**
     * Wall-clock time of the last capability cleanup. Starting at 0 makes the first tick run the
     * cleanup, because currentTimeMillis minus 0 far exceeds the interval.
     */
    private long lastCapabilityCacheCleanupMs = 0L;
    /**
     * Built on the first call to getContentRecycledViewPool and then shared by every list that
     * asks for it.
     */
    private static RecyclerView.RecycledViewPool contentRecycledViewPool;
    // Banco de dados local do catálogo
    private ImperioCatalogDatabase catalogDatabase;
    private CatalogRepository catalogRepository;
    /**
     * Set in onCreate. The deferred stage logs its delay relative to this value, and it reads 0
     * until onCreate runs.
     */
    private static long appStartUptimeMs = 0L;
    /**
     * Volatile so reads from other threads see the latest resume time. While it is still 0,
     * elapsed equals total uptime, which falls outside the 2 min window once the device has been
     * up longer than that.
     */
    private static volatile long lastActivityResumedUptimeMs = 0L;
    /**
     * Incremented on each activity start and decremented on each stop, never below zero. A value
     * above zero is what isAppLikelyInForeground treats as foreground.
     */
    private static volatile int startedActivityCount = 0;

    // SimpleCache compartilhado com contagem de referências
    private static SimpleCache sharedSimpleCache;
    /**
     * 60 MiB, which is 62914560 bytes, is the size limit the LRU evictor keeps the media cache
     * within.
     */
    private static final long CACHE_MAX_SIZE = 60L * 1024L * 1024L;
    /**
     * Number of callers currently holding the shared cache, guarded by CACHE_LOCK. When it drops
     * to 0, the instance is released and the field cleared.
     */
    private static int cacheRefCount = 0;
    /**
     * Every read and write of sharedSimpleCache and cacheRefCount happens while holding this lock.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * memoryMonitor and memoryCheckHandler must be assigned here, before the deferred stage posted
     * further down runs, because that stage's loop uses both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppPackageCompat.init(this);
        // Baseline for the sinceStart value logged by the deferred stage.
        appStartUptimeMs = SystemClock.uptimeMillis();
        
        // Performance: verificar se debug está ativo ANTES de qualquer medição
        final boolean isDebug = Log.isLoggable(TAG, Log.DEBUG);
        Log.d(TAG, "STARTUP_STAGE action=Application.onCreate");
        CatalogDimensDebug.log(this, "APP_START");

        SecurePrefs.warmUpAsync(this);

        // Limpar configurações de debug/fallback
        DebugFallbackController.clearAll(this);

        // Both come from getInstance singletons. They are stored here only so getCatalogDatabase
        // and getCatalogRepository can hand them out.
        catalogDatabase = ImperioCatalogDatabase.getInstance(this);
        catalogRepository = CatalogRepository.getInstance(this);

        // Inicializar GCOptimizer para otimização de GC
        GCOptimizer.getInstance();
        if (isDebug) {
            Log.d(TAG, "✅ GCOptimizer inicializado");
        }

        // Inicializar ReflectionCache para cache de reflection
        ReflectionCache.getInstance();
        if (isDebug) {
            Log.d(TAG, "✅ ReflectionCache inicializado");
        }

        // Inicializar monitoramento de memória
        memoryMonitor = new MemoryMonitor(this);
        // Bound to the main looper, so the periodic check and the after-cleanup log always run on
        // the UI thread.
        memoryCheckHandler = new Handler(Looper.getMainLooper());

        // Registrar callback de memória para limpeza automática
        memoryMonitor.registerMemoryCallback(new MemoryMonitor.MemoryCallback() {
            @Override
            public void onMemoryLow() {
                Log.w(TAG, "⚠️ Memória baixa detectada - iniciando limpeza automática");
                // Passing false skips the branch that clears expired entries from DataCacheManager
                // and XtreamDataManager.
                performMemoryCleanup(false);
                // Também limpar cache de capas
                CacheCleanupManager.getInstance(TvOnlinePlusApplication.this).performCleanup();
            }

            @Override
            public void onMemoryCritical() {
                Log.w(TAG, "⚠️ Memória crítica detectada - usando limpeza moderada (agressiva desabilitada para evitar crash)");
                // Em estado crítico também se usa a limpeza moderada
                performMemoryCleanup(false);
            }

            @Override
            public void onMemoryRecovered() {
                Log.i(TAG, "✅ Memória recuperada - estado normal");
                // Restaurar limpeza normal do CacheCleanupManager
                CacheCleanupManager.getInstance(TvOnlinePlusApplication.this).restoreNormalCleanup();
            }
        });

        // Configurar Glide com MemoryCategory.LOW
        try {
            // Glide's LOW category shrinks its memory cache and bitmap pool below the defaults.
            // Each Glide setting has its own try, so one failing does not skip the other.
            Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
            if (isDebug) {
                Log.d(TAG, "  ✓ Glide MemoryCategory.LOW configurado (TV Box)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao configurar Glide MemoryCategory", e);
        }

        // Configurar Glide para reutilizar o mesmo OkHttpClient (IPv4-first)
        try {
            // Replacing the GlideUrl-to-InputStream loader sends every Glide image request through
            // the same OkHttp client that NetworkModule provides for other network calls.
            OkHttpClient okClient = NetworkModule.okHttpClient(this);
            Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(okClient));
            if (isDebug) {
                Log.d(TAG, "  ✓ Glide usando OkHttpClient central do NetworkModule (IPv4-first)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao configurar OkHttpClient no Glide", e);
        }

        if (isDebug) {
            Log.d(TAG, "⚡ [GPU/CPU] Otimizações ativadas:");
            Log.d(TAG, "  ✓ Hardware Acceleration (GPU)");
            Log.d(TAG, "  ✓ Glide Image Loading (GPU + CPU background)");
            Log.d(TAG, "  ✓ RecyclerView Pool otimizado (conteúdo compartilha pool dedicado)");
            Log.d(TAG, "  ✓ Profile Installer (AOT compilation)");
        }

        // Only schedules the work. It runs 1.2 s later on the main looper, after onCreate has
        // returned and the crash handler and lifecycle callbacks below are installed.
        scheduleDeferredInit();

        // Handler anterior, para repassar o crash depois de registrar as informações
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "💥 [CRASH] Crash não tratado capturado!", ex);
                Log.e(TAG, "💥 [CRASH] Thread: " + thread.getName());
                Log.e(TAG, "💥 [CRASH] Mensagem: " + ex.getMessage());
                
                // Informações de memória no momento do crash
                try {
                    Runtime runtime = Runtime.getRuntime();
                    // Integer division truncates to whole MB. For example, 268435456 bytes becomes
                    // 256 and 268435455 becomes 255.
                    long maxMemory = runtime.maxMemory() / (1024 * 1024);
                    long totalMemory = runtime.totalMemory() / (1024 * 1024);
                    long freeMemory = runtime.freeMemory() / (1024 * 1024);
                    // Counts only the heap already allocated minus its free part, not the room
                    // still available up to maxMemory.
                    long usedMemory = totalMemory - freeMemory;
                    
                    Log.e(TAG, "💥 [CRASH] Memória - Max: " + maxMemory + "MB | Total: " + 
                          totalMemory + "MB | Usada: " + usedMemory + "MB | Livre: " + freeMemory + "MB");
                } catch (Exception e) {
                    Log.e(TAG, "💥 [CRASH] Erro ao obter informações de memória", e);
                }
                
                // Deixar o handler padrão do sistema também processar
                Thread.UncaughtExceptionHandler defaultHandler = previousHandler;
                // Passing the crash on lets the previous handler do its normal termination. When
                // there is none, the process is killed directly, with exit code 10 as the
                // backstop.
                if (defaultHandler != null && defaultHandler != this) {
                    // Chamar handler original apenas se não for o nosso
                    defaultHandler.uncaughtException(thread, ex);
                } else {
                    // Fallback: encerrar processo
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });

        // Registered at the end of onCreate, so every activity the app creates afterwards goes
        // through these callbacks.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // Aplicar correção de toque em todas as telas
                applyTouchFocusFix(activity);

                // Aplicar correção em TODOS os fragments quando criados
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity)
                            .getSupportFragmentManager()
                            .registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                                // Registered with recursive set to true, so nested child fragments
                                // also get this treatment.
                                @Override
                                public void onFragmentViewCreated(@NonNull FragmentManager fm,
                                        @NonNull Fragment f,
                                        @NonNull View v,
                                        @Nullable Bundle savedInstanceState) {
                                    // Aplicar após a view estar visível
                                    v.post(() -> {
                                        // The posted block runs once the view is attached. Unlike
                                        // applyTouchFocusFix, control mode is checked first here,
                                        // so control-mode preparation happens even when
                                        // shouldDisableFocusForTouch is false.
                                        if (TouchFocusUtils.isControlMode(v.getContext())) {
                                            TouchFocusUtils.prepareForControlMode(v);
                                        } else if (TouchFocusUtils.shouldDisableFocusForTouch(v.getContext())) {
                                            TouchFocusUtils.disableFocusForTouch(v);
                                        }
                                    });
                                }
                            }, true);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Paired with the decrement in onActivityStopped. Any value above zero marks the
                // app as likely in the foreground.
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Starts the 2 min reopen window. The touch fix runs again here as well as in
                // onActivityCreated.
                lastActivityResumedUptimeMs = SystemClock.uptimeMillis();
                applyTouchFocusFix(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Nothing
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // The guard keeps the count from ever going below zero.
                if (startedActivityCount > 0) {
                    startedActivityCount--;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                // Nothing
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Nothing
            }
        });
    }

    /**
     * One-shot main-thread task. The SimpleCache thread it starts takes a cache reference that
     * nothing here releases until onTerminate drains the refcount.
     */
    private void scheduleDeferredInit() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            final boolean isDebug = Log.isLoggable(TAG, Log.DEBUG);
            Log.d(TAG, "STARTUP_STAGE action=deferredInit sinceStart=" + (SystemClock.uptimeMillis() - appStartUptimeMs) + "ms");
            
            // Inicializar cache compartilhado em background (não bloqueia startup)
            new Thread(() -> {
                try {
                    // Each call increments the refcount. This held reference keeps the instance
                    // alive even after every other holder releases theirs.
                    getSharedSimpleCache((Application) getApplicationContext());
                    if (isDebug) {
                        Log.d(TAG, "✅ SimpleCache inicializado (deferred/bg)");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao inicializar SimpleCache deferred", e);
                }
            }, "SimpleCache-Init").start();
            
            // The first memory check runs 30 s after this point, about 31.2 s after onCreate.
            startMemoryMonitoring();

            // Iniciar CacheCleanupManager para limpeza automática de cache de capas
            CacheCleanupManager.getInstance(this).startPeriodicCleanup();
            if (isDebug) {
                Log.d(TAG, "✅ CacheCleanupManager iniciado (limpeza automática a cada 5 minutos)");
            }

            // Pré-carregar índice de canais se usuário já fez login
            startChannelMatcherPreload();

        }, DEFERRED_INIT_DELAY_MS);
    }
    
    /**
     * Pré-carrega índice de canais em background
     */
    private void startChannelMatcherPreload() {
        // Verificar se usuário já fez login (tem M3U URL)
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                // The empty default makes a missing key behave like an empty URL. The trim below
                // also treats a whitespace-only value as absent.
                String m3uUrl = prefs.getString("m3u_url", "");
                
                if (m3uUrl != null && !m3uUrl.trim().isEmpty()) {
                    // Aguardar um pouco para não competir com outras operações de inicialização
                    Thread.sleep(2000);
                    
                    // Pré-carregar índice de canais
                    ChannelMatcher matcher = new ChannelMatcher(this);
                    // A new ChannelMatcher is built for each preload rather than reused.
                    matcher.preloadIndex();

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "✅ Pré-carregamento de índice de canais iniciado");
                    }
                } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "ℹ️ Pré-carregamento de índice adiado: sem credenciais/m3u_url");
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Erro ao pré-carregar índice de canais: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns true if any activity is started, or if the last resume was under 2 min ago. For
     * example, with no started activity, a resume 90 s ago gives true and one 150 s ago gives
     * false. The elapsed >= 0 check rejects a resume time later than now.
     */
    private boolean shouldPreserveUiCachesForReopen() {
        long elapsed = SystemClock.uptimeMillis() - lastActivityResumedUptimeMs;
        return isAppLikelyInForeground() ||
                (elapsed >= 0 && elapsed < UI_CACHE_PRESERVE_WINDOW_MS);
    }

    /**
     * The whole fix is gated on shouldDisableFocusForTouch. Only when that passes does control
     * mode choose preparation instead of disabling focus plus auto-disable.
     */
    private void applyTouchFocusFix(@NonNull Activity activity) {
        if (activity == null) {
            return;
        }

        // Aplicar somente se necessário
        if (!TouchFocusUtils.shouldDisableFocusForTouch(activity)) {
            return;
        }

        // Aplicar após a view estar pronta
        final View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decorView != null) {
            decorView.post(() -> {
                if (TouchFocusUtils.isControlMode(activity)) {
                    // Modo controle remoto: preparar sem bloquear touch
                    TouchFocusUtils.prepareForControlMode(decorView);
                } else {
                    // Modo touch normal: desabilitar focus
                    TouchFocusUtils.disableFocusForTouch(decorView);
                    TouchFocusUtils.enableAutoDisable(decorView);
                }
            });
        }
    }

    /**
     * Pool compartilhado para listas de conteúdo (Filmes/Séries/Canais).
     */
    public static RecyclerView.RecycledViewPool getContentRecycledViewPool() {
        if (contentRecycledViewPool == null) {
            contentRecycledViewPool = new RecyclerView.RecycledViewPool();
            contentRecycledViewPool.setMaxRecycledViews(0, 20); // tipo 0: até 20 items cached
        }
        return contentRecycledViewPool;
    }

    /**
     * Inicia o monitoramento periódico de memória
     */
    private void startMemoryMonitoring() {
        memoryCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (memoryMonitor != null) {
                        memoryMonitor.checkMemoryState();
                    }

                    long nowMs = System.currentTimeMillis();
                    if (nowMs - lastCapabilityCacheCleanupMs >= CAPABILITY_CACHE_CLEANUP_INTERVAL_MS) {

                        try {
                            NoRangeHttpDataSource.clearExpiredCapabilityCache();
                        } catch (Exception e) {
                            Log.w(TAG, "Erro ao limpar cache de capacidades do servidor", e);
                        } finally {
                            // The timestamp is updated in finally, so a failing cleanup is retried
                            // at the next 30 min interval, not on every tick.
                            lastCapabilityCacheCleanupMs = nowMs;
                        }
                    }

                    // Agendar próxima verificação
                    if (memoryCheckHandler != null && memoryCheckRunnable != null) {
                        memoryCheckHandler.postDelayed(this, MEMORY_CHECK_INTERVAL);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao verificar memória", e);
                }
            }
        };

        if (memoryCheckHandler != null) {
            // The first run is delayed by a full interval, not run immediately.
            memoryCheckHandler.postDelayed(memoryCheckRunnable, MEMORY_CHECK_INTERVAL);
        }
    }

    /**
     * Para o monitoramento de memória
     */
    private void stopMemoryMonitoring() {
        if (memoryCheckHandler != null && memoryCheckRunnable != null) {
            memoryCheckHandler.removeCallbacks(memoryCheckRunnable);
            memoryCheckRunnable = null;
            Log.d(TAG, "✅ Monitoramento de memória parado");
        }
    }

    /**
     * Executa limpeza de memória quando detectado estado crítico
     */
    private void performMemoryCleanup(boolean aggressive) {
        try {
            // Verificar memória antes de limpar
            MemoryMonitor.MemoryStats beforeStats = memoryMonitor.getCurrentMemoryUsage();
            Log.d(TAG, "🧹 Memória antes da limpeza: " + beforeStats);

            MemoryMonitor.clearMemorySafely(this, aggressive);

            // Limpar cache persistente expirado se memória estiver muito baixa
            if (aggressive) {
                DataCacheManager cacheManager = DataCacheManager.getInstance(this);
                cacheManager.clearExpired();

                XtreamDataManager.getInstance(this).clearExpired();
            }

            // Verificar memória depois e calcular quanto foi liberado
            memoryCheckHandler.postDelayed(() -> {
                MemoryMonitor.MemoryStats afterStats = memoryMonitor.getCurrentMemoryUsage();
                long freedMB = beforeStats.usedMemoryMB - afterStats.usedMemoryMB;
                Log.d(TAG, "✅ Memória após limpeza: " + afterStats + " (Liberado: " + freedMB + "MB)");
            }, 1000);

        } catch (Exception e) {
            Log.e(TAG, "Erro durante limpeza de memória", e);
        }
    }

    /**
     * ComponentCallbacks2 - Gerenciamento de memória em nível de sistema Android
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            try {
                synchronized (CACHE_LOCK) {
                    if (sharedSimpleCache != null) {
                        // O SimpleCache é gerenciado automaticamente através do evictor
                        Log.d(TAG, "⚠️ Memória crítica - SimpleCache será gerenciado pelo evictor");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao verificar SimpleCache em onTrimMemory", e);
            }
        }

        if (memoryMonitor != null) {
            memoryMonitor.onTrimMemory(level);
        } else {
            // Fallback se memoryMonitor ainda não foi inicializado
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                try {
                    if (memoryMonitor != null) {
                        memoryMonitor.clearMemorySafely();
                    }
                    DataCacheManager.getInstance(this).clearExpired();
                    XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(this);
                    boolean playbackActive = XtreamDataManager.isPlaybackActive();
                    // The Xtream memory cache is cleared only if all four conditions hold: no
                    // playback, the manager exists, it is not busy, and the app is outside the
                    // reopen window.
                    if (!playbackActive && xtreamDataManager != null && !xtreamDataManager.isBusyForCleanup()
                            && !shouldPreserveUiCachesForReopen()) {
                        xtreamDataManager.clearMemoryCache();
                    } else {
                        Log.d(TAG, "onTrimMemory: preservando cache em memória (playback/busy/reopen)");
                    }
                    // Runs on every fallback pass, whether or not the Xtream cache was kept.
                    GCOptimizer.getInstance().trimMemory();
                } catch (Exception e) {
                    // Ignorar erros
                }
            }
        }

        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            if (!shouldPreserveUiCachesForReopen()) {
                clearFragmentStaticCaches("onTrimMemoryComplete");
            } else {
                Log.d(TAG, "onTrimMemoryComplete: preservando cache estático de fragments (janela de reabertura)");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CatalogDimensDebug.log(getApplicationContext(), "APP_CONFIG_CHANGE");

        // Limpar ReflectionCache quando configuração muda (ex: teclado mostrado/ocultado)
        try {
            ReflectionCache.getInstance().clearCache();
            Log.d(TAG, "✅ ReflectionCache limpo após mudança de configuração");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar ReflectionCache", e);
        }

        // Não fazer nada pesado aqui para evitar anr
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            if (memoryMonitor != null) {
                memoryMonitor.clearMemorySafely();
            }
            DataCacheManager.getInstance(this).clearExpired();

            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(this);
            boolean playbackActive = XtreamDataManager.isPlaybackActive();
            if (!playbackActive && xtreamDataManager != null && !xtreamDataManager.isBusyForCleanup()
                    && !shouldPreserveUiCachesForReopen()) {
                xtreamDataManager.clearMemoryCache();
            } else {
                Log.d(TAG, "onLowMemory: preservando cache em memória (playback/busy/reopen)");
            }

            // SÓ liberar o player se não estiver saudável E não estiver reproduzindo
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                // The player is released only if it exists, is unhealthy and is not playing, so
                // active playback is never interrupted here.
                if (playerManager.getSharedPlayer() != null &&
                        !playerManager.isSharedPlayerHealthy() &&
                        !playerManager.isPlayerPlaying()) {
                    Log.d(TAG, "onLowMemory: Liberando player não saudável e não reproduzindo");
                    playerManager.releasePlayer();
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao verificar player em onLowMemory", e);
            }
            clearFragmentStaticCaches("onLowMemory");
        } catch (Exception e) {
            // Ignorar erros
        }
    }

    /**
     * Clears the Series, Filmes and Canais caches in that order. If one throws, the rest are
     * skipped and the warning carries the reason.
     */
    private void clearFragmentStaticCaches(String reason) {
        try {
            SeriesFragment.clearStaticCache();
            FilmesFragment.clearStaticCache();
            CanaisFragment.clearStaticCache();
            Log.d(TAG, "✅ Caches estáticos de fragments limpos (" + reason + ")");
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar caches estáticos de fragments (" + reason + ")", e);
        }
    }

    /**
     * Getter para acessar o banco de dados local
     */
    public ImperioCatalogDatabase getCatalogDatabase() {
        return catalogDatabase;
    }

    public CatalogRepository getCatalogRepository() {
        return catalogRepository;
    }

    public static long getAppStartUptimeMs() {
        return appStartUptimeMs;
    }

    public static long getLastActivityResumedUptimeMs() {
        return lastActivityResumedUptimeMs;
    }

    /**
     * Based only on the started-activity counter, so it reflects started activities, not whether a
     * window is actually visible.
     */
    public static boolean isAppLikelyInForeground() {
        return startedActivityCount > 0;
    }

    /**
     * Cria ou retorna instância compartilhada do SimpleCache, incrementando a contagem de referências.
     */
    public static SimpleCache acquireSimpleCache(Application app) {
        synchronized (CACHE_LOCK) {
            if (sharedSimpleCache == null) {
                try {
                    File cacheDir = new File(app.getCacheDir(), "exo_cache");
                    if (!cacheDir.exists()) {
                        boolean mkdirs = cacheDir.mkdirs();
                        // The second exists check covers the case where mkdirs returns false
                        // because the directory was created in the meantime.
                        if (!mkdirs && !cacheDir.exists()) {
                            Log.e(TAG, "❌ Não foi possível criar diretório de cache");
                            return null;
                        }
                    }

                    LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(CACHE_MAX_SIZE);
                    ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(app);

                    sharedSimpleCache = new SimpleCache(cacheDir, evictor, databaseProvider);
                    Log.d(TAG, "✅ SimpleCache criado: " + cacheDir.getAbsolutePath() + " (max: 60MB)");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao criar SimpleCache", e);
                    return null;
                }
            }
            // Incremented both when the instance is new and when it already existed.
            cacheRefCount++;
            Log.d(TAG, "✅ SimpleCache adquirido (refcount: " + cacheRefCount + ")");
            return sharedSimpleCache;
        }
    }

    /**
     * Same as acquireSimpleCache, including the refcount increment, so each call also needs a
     * matching release.
     */
    public static SimpleCache getSharedSimpleCache(Application app) {
        return acquireSimpleCache(app);
    }

    /**
     * Does nothing when the count is already 0. When the count reaches 0, the instance is released
     * and nulled, and the next acquire builds a fresh one on the same folder.
     */
    public static void releaseSimpleCache() {
        synchronized (CACHE_LOCK) {
            if (cacheRefCount > 0) {
                cacheRefCount--;
                Log.d(TAG, "✅ SimpleCache liberado (refcount: " + cacheRefCount + ")");

                if (cacheRefCount == 0 && sharedSimpleCache != null) {
                    try {
                        sharedSimpleCache.release();
                        sharedSimpleCache = null;
                        Log.d(TAG, "✅ SimpleCache completamente liberado (refcount = 0)");
                    } catch (Exception e) {
                        Log.e(TAG, "❌ Erro ao liberar SimpleCache", e);
                    }
                }
            }
        }
    }

    /**
     * Holds the lock and logs only when an instance exists. The cached contents and the refcount
     * are left unchanged.
     */
    public static void clearSimpleCache() {
        synchronized (CACHE_LOCK) {
            if (sharedSimpleCache != null) {
                try {
                    Log.d(TAG, "✅ SimpleCache limpo (mantendo instância)");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao limpar SimpleCache", e);
                }
            }
        }
    }

    // Shutdown: encerra ExecutorServices quando o app termina

    /**
     * Shutdown todos os ExecutorServices criados pelos managers.
     * Chamado no onTerminate() da Application para liberar recursos.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "🧹 Encerrando aplicação - shutdown de ExecutorServices...");

        try {
            // Parar monitoramento de memória
            stopMemoryMonitoring();

            try {
                // Liberar todas as referências restantes do cache compartilhado
                synchronized (CACHE_LOCK) {
                    // releaseSimpleCache takes the same monitor again, which works because Java
                    // intrinsic locks are reentrant. Each pass lowers the count by one, and
                    // reaching 0 releases the instance.
                    while (cacheRefCount > 0) {
                        releaseSimpleCache();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao liberar SimpleCache", e);
            }

            // Shutdown CacheCleanupManager
            try {
                CacheCleanupManager cleanupManager = CacheCleanupManager.getInstance(this);
                if (cleanupManager != null) {
                    cleanupManager.shutdown();
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao shutdown CacheCleanupManager", e);
            }

            // Shutdown GlideCacheManager
            try {
                GlideCacheManager glideCacheManager = GlideCacheManager.getInstance(this);
                if (glideCacheManager != null) {
                    glideCacheManager.destroy();
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao destruir GlideCacheManager", e);
            }

            // Shutdown ExecutorServices dos managers
            try {
                MemoryManager.shutdown();
                Log.d(TAG, "✅ MemoryManager.ioExecutor shutdown");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao shutdown MemoryManager", e);
            }

            try {
                ChannelMatcher.shutdown();
                Log.d(TAG, "✅ ChannelMatcher.preloadExecutor shutdown");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao shutdown ChannelMatcher", e);
            }

            try {
                DataCacheManager.shutdown();
                Log.d(TAG, "✅ DataCacheManager.ioExecutor shutdown");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao shutdown DataCacheManager", e);
            }

            try {
                VolleyCacheManager.shutdown();
                Log.d(TAG, "✅ VolleyCacheManager RequestQueue shutdown");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao shutdown VolleyCacheManager", e);
            }


            Log.d(TAG, "✅ ExecutorServices encerrados com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante shutdown de ExecutorServices", e);
        }
    }

    /**
     * Método público para shutdown explícito quando necessário.
     */
    public void shutdownAllExecutors() {
        onTerminate();
    }

    /**
     * Null until onCreate creates the monitor.
     */
    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }
}
