/*
 * Shared singleton that tunes Leanback grids and the app's two adapters for a TV box, and runs
 * light background checks while the main grid scrolls. Callers get the instance through
 * getInstance and pass grids or adapters to the optimize methods, which apply fixed cache, focus
 * and alignment settings when the enable flag is on. On the main grid, a scroll listener debounces
 * a heap usage check through the main Handler; when scrolling stops, it counts children on a
 * two-thread pool and posts a relayout back to the main thread. That pool is shared state: cleanup
 * shuts it down, and the next submission recreates it lazily.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.adapters.ChampionshipSidebarAdapter;
import com.dalnero.fusion.adapters.ProfessionalGamesAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Utilitário para otimização de layouts profissionais para TV
 * Implementa lazy loading, RecyclerView optimization e layout caching
 */
public class ProfessionalLayoutOptimizer {
    
    private static final String TAG = "ProfessionalLayoutOptimizer";
    /**
     * The one shared instance, created on the first getInstance call and never reset, so it
     * outlives cleanup.
     */
    private static ProfessionalLayoutOptimizer instance;
    
    // Configurações de otimização
    private static final int PRELOAD_BUFFER = 3;
    /**
     * Serves as the main grid's item view cache size, the games adapter's max cache, and the
     * visible-child count above which optimizeVisibleItems posts a relayout.
     */
    private static final int MAX_VISIBLE_ITEMS = 10;
    /**
     * Debounce delay in milliseconds used by scheduleOptimization.
     */
    private static final long LAZY_LOAD_DELAY = 100;
    /**
     * Thread count of every fixed pool this class creates, including the replacements made in the
     * catch blocks.
     */
    private static final int MAX_CONCURRENT_LOADS = 2;
    
    // Controle de estado
    private boolean isOptimizationEnabled = true;
    /**
     * Read only when optimizeVerticalGridView runs, so turning it off later leaves scroll
     * listeners that are already attached in place.
     */
    private boolean isLazyLoadingEnabled = true;
    /**
     * Last count written by a background idle-scroll task; stays 0 until a lazily loaded grid
     * first stops scrolling.
     */
    private int currentVisibleItems = 0;
    
    // Handlers e executors
    private final Handler mainHandler;
    /**
     * Declared volatile because the catch blocks replace the pool outside the synchronized getter,
     * and later callers on other threads must see the new pool.
     */
    private volatile ExecutorService backgroundExecutor;
    /**
     * Always the application context, so the static singleton does not keep an Activity alive.
     */
    private final Context context;
    
    // Runnables para otimização
    private final Runnable optimizationRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread once the debounce expires; the actual check is queued onto
            // the pool, so the main thread only submits it.
            optimizeMemoryUsage();
        }
    };
    
    /**
     * Synchronized so two first callers cannot build two instances; the context is used only on
     * the first call, and later ones are ignored.
     */
    public static synchronized ProfessionalLayoutOptimizer getInstance(Context context) {
        if (instance == null) {
            instance = new ProfessionalLayoutOptimizer(context.getApplicationContext());
        }
        return instance;
    }
    
    private ProfessionalLayoutOptimizer(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The pool is created eagerly; getOrCreateExecutor swaps in a new one if cleanup has shut
        // this one down.
        this.backgroundExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_LOADS);
    }
    
    /**
     * Otimiza VerticalGridView para melhor performance
     */
    public void optimizeVerticalGridView(VerticalGridView verticalGridView) {
        // Returns without doing anything when optimizations are off or the grid is null; each
        // accepted call adds another scroll listener.
        if (!isOptimizationEnabled || verticalGridView == null) {
            return;
        }
        
        Log.d(TAG, "Otimizando VerticalGridView para TV Box");
        
        // Configurações básicas de performance
        verticalGridView.setItemViewCacheSize(MAX_VISIBLE_ITEMS);
        verticalGridView.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ALIGNED);
        // Anchors window alignment at the low edge with a zero pixel offset, and disabling the
        // percent makes that pixel offset the only factor.
        verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
        verticalGridView.setWindowAlignmentOffset(0);
        verticalGridView.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        
        // Lazy loading se habilitado
        if (isLazyLoadingEnabled) {
            // The listener is attached only if lazy loading is on at the moment of this call.
            setupLazyLoading(verticalGridView);
        }
        
        // Configurações de animação otimizadas
        optimizeAnimations(verticalGridView);
    }
    
    /**
     * Otimiza RecyclerView do sidebar de campeonatos
     */
    public void optimizeChampionshipSidebarGrid(VerticalGridView grid) {
        // The sidebar variant never attaches the scroll listener, so sidebar scrolling triggers
        // neither memory checks nor visible counts.
        if (!isOptimizationEnabled || grid == null) {
            return;
        }
        
        // Configurações específicas para sidebar
        grid.setItemViewCacheSize(8); // Otimizado para itens compactos
        // Item-based focus scrolling with no edge alignment, unlike the aligned strategy used by
        // the main grid.
        grid.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM);
        grid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
        grid.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        grid.setItemAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        
        // Otimizações de animação
        optimizeAnimations(grid);
    }
    
    /**
     * Otimiza o adapter de jogos profissionais
     */
    public void optimizeProfessionalGamesAdapter(ProfessionalGamesAdapter adapter) {
        // These setters run once per call; turning optimizations off later does not undo them.
        if (!isOptimizationEnabled || adapter == null) {
            return;
        }
        
        Log.d(TAG, "Otimizando ProfessionalGamesAdapter");
        
        // Habilita otimizações específicas do adapter
        adapter.setLazyImageLoading(true);
        adapter.setViewCacheEnabled(true);
        // Matches the main grid's view cache size of 10.
        adapter.setMaxCacheSize(MAX_VISIBLE_ITEMS);
        adapter.setOptimizedBinding(true);
    }
    
    /**
     * Otimiza o adapter do sidebar de campeonatos
     */
    public void optimizeChampionshipSidebarAdapter(ChampionshipSidebarAdapter adapter) {
        if (!isOptimizationEnabled || adapter == null) {
            return;
        }
        
        Log.d(TAG, "Otimizando ChampionshipSidebarAdapter");
        
        // Configurações otimizadas para sidebar
        adapter.setPreloadCriticalImages(true);
        adapter.setOptimizedSelection(true);
    }
    
    /**
     * Configura lazy loading para o grid
     */
    private void setupLazyLoading(RecyclerView recyclerView) {
        // The listener captures this singleton, so its callbacks keep firing for as long as the
        // grid holds the listener.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // Only vertical moves over 10 pixels per callback restart the debounce. A dy of 8
                // does nothing, while a dy of -15 pushes the memory check 100 ms out again, so a
                // continuous scroll delays it until the motion stops.
                if (Math.abs(dy) > 10) { // Threshold para otimização
                    scheduleOptimization();
                }
            }
            
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                
                // An idle state means the scroll has settled, so the visible count runs once per
                // stop, not once per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    optimizeVisibleItems(recyclerView);
                }
            }
        });
    }
    
    /**
     * Otimizações de animação para TV Box
     */
    private void optimizeAnimations(View view) {
        // Reduz duração das animações
        view.animate().setDuration(200);
        
        // Otimizações específicas para dispositivos menos potentes
        if (isLowEndDevice()) {
            // Only heaps under 512 MB get forced to no hardware layer; on other devices the layer
            // type stays as it is. The 200 ms duration set above applies only to animations later
            // run through this view's animate() object.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
    
    /**
     * Otimiza itens visíveis para melhor performance
     */
    private void optimizeVisibleItems(RecyclerView recyclerView) {
        // The getter returns a live pool even after cleanup, so the catch below handles only a
        // rejection that happens after that check.
        ExecutorService executor = getOrCreateExecutor();
        try {
            executor.execute(() -> {
                try {
                    // Conta itens visíveis (feito em background para não bloquear)
                    int visibleCount = getVisibleItemCount(recyclerView);
                    currentVisibleItems = visibleCount;
                    
                    // Recicla views não visíveis (operações de UI na main thread)
                    if (visibleCount > MAX_VISIBLE_ITEMS) {
                        // With more than ten visible children, for example 12, the relayout is
                        // posted to the main thread, because layout requests belong on the UI
                        // thread.
                        mainHandler.post(() -> recycleOffscreenViews(recyclerView));
                    }
                    
                    Log.d(TAG, "Itens visíveis otimizados: " + visibleCount);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao otimizar itens visíveis: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor rejeitou tarefa em optimizeVisibleItems: " + e.getMessage());
            // Recria o executor e tenta novamente
            backgroundExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_LOADS);
            try {
                backgroundExecutor.execute(() -> {
                    try {
                        int visibleCount = getVisibleItemCount(recyclerView);
                        currentVisibleItems = visibleCount;
                        if (visibleCount > MAX_VISIBLE_ITEMS) {
                            mainHandler.post(() -> recycleOffscreenViews(recyclerView));
                        }
                        Log.d(TAG, "Itens visíveis otimizados: " + visibleCount);
                    } catch (Exception ex) {
                        Log.e(TAG, "Erro ao otimizar itens visíveis: " + ex.getMessage());
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "Erro ao executar tarefa mesmo após criar novo executor: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Recicla views fora da tela
     */
    private void recycleOffscreenViews(RecyclerView recyclerView) {
        // Nothing happens without a layout manager, for example when the grid has not been set up
        // yet.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        
        // Esta é uma otimização conceitual - na prática, o RecyclerView já faz isso
        // Mas podemos adicionar lógica adicional específica se necessário
        for (int i = layoutManager.getChildCount() - 1; i >= 0; i--) {
            View child = layoutManager.getChildAt(i);
            if (child != null && isViewOffscreen(child, recyclerView)) {
                // Pede um novo layout; o LayoutManager recicla as views fora da tela pelo Recycler
                recyclerView.requestLayout();
                return;
            }
        }
    }
    
    /**
     * Verifica se view está fora da tela
     */
    private boolean isViewOffscreen(View view, RecyclerView recyclerView) {
        // Uses screen coordinates so the child and the grid are measured in the same frame.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        
        int[] recyclerLocation = new int[2];
        recyclerView.getLocationOnScreen(recyclerLocation);
        
        int viewTop = location[1];
        int recyclerTop = recyclerLocation[1];
        int recyclerBottom = recyclerTop + recyclerView.getHeight();
        
        // View está fora da tela se está acima ou abaixo do RecyclerView
        return viewTop < recyclerTop - view.getHeight() * 2 || 
               viewTop > recyclerBottom + view.getHeight() * 2;
    }
    
    /**
     * Conta itens visíveis
     */
    private int getVisibleItemCount(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }
        
        int count = 0;
        // Counts attached children whose visibility is VISIBLE, whether or not they lie inside the
        // grid's bounds.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Agenda otimização com delay
     */
    private void scheduleOptimization() {
        // Removing before posting turns a burst of scroll callbacks into a single run 100 ms after
        // the last one; this relies on the runnable being one field instance.
        mainHandler.removeCallbacks(optimizationRunnable);
        mainHandler.postDelayed(optimizationRunnable, LAZY_LOAD_DELAY);
    }
    
    /**
     * Otimização geral de memória
     */
    public void optimizeMemoryUsage() {
        ExecutorService executor = getOrCreateExecutor();
        try {
            executor.execute(() -> {
                try {
                    Runtime runtime = Runtime.getRuntime();
                    // Used heap is the total currently allocated minus its free part, compared
                    // against the maximum the runtime allows.
                    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                    long maxMemory = runtime.maxMemory();
                    
                    // For example, 200 MB used of 256 MB max gives 78.125, below the 80 threshold,
                    // so nothing is logged; only the warning is produced and no memory is
                    // released.
                    double memoryUsage = (double) usedMemory / maxMemory * 100;
                    
                    if (memoryUsage > 80) { // Se uso de memória > 80%
                        Log.w(TAG, "Uso de memória alto: " + memoryUsage + "%");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao otimizar memória: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor rejeitou tarefa em optimizeMemoryUsage: " + e.getMessage());
            // Recria o executor e tenta novamente
            backgroundExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_LOADS);
            try {
                backgroundExecutor.execute(() -> {
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                        long maxMemory = runtime.maxMemory();
                        double memoryUsage = (double) usedMemory / maxMemory * 100;
                        if (memoryUsage > 80) {
                            Log.w(TAG, "Uso de memória alto: " + memoryUsage + "%");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Erro ao otimizar memória: " + ex.getMessage());
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "Erro ao executar tarefa mesmo após criar novo executor: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Verifica se é dispositivo de baixo desempenho
     */
    private boolean isLowEndDevice() {
        // The threshold is 536,870,912 bytes of the app's maximum heap, not the device's total
        // RAM.
        return Runtime.getRuntime().maxMemory() < 512L * 1024 * 1024; // Menos que 512MB
    }
    
    /**
     * Otimização específica para 60fps
     */
    public void optimize60FPS() {
        // Sets the lazy loading flag, which affects only later optimizeVerticalGridView calls,
        // tries to halve the global animator scale, and lowers the priority of one pool thread.
        Log.d(TAG, "Configurando otimização para 60fps");
        
        // Configurações específicas para performance de 60fps
        isLazyLoadingEnabled = true;
        
        // Reduz duração das animações para fluxo mais rápido
        setAnimationScale(0.5f);
        
        // Reduz a prioridade das threads de background
        ExecutorService executor = getOrCreateExecutor();
        try {
            executor.execute(() -> {
                // Only the pool thread that happens to run this task drops to MIN_PRIORITY;
                // because fixed-pool threads are reused, later tasks on that thread also run at
                // low priority.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor rejeitou tarefa, criando novo executor: " + e.getMessage());
            backgroundExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_LOADS);
            try {
                backgroundExecutor.execute(() -> {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                });
            } catch (Exception ex) {
                Log.e(TAG, "Erro ao executar tarefa mesmo após criar novo executor: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Retorna executor válido, recriando se necessário
     */
    private synchronized ExecutorService getOrCreateExecutor() {
        // Checks isShutdown as well as isTerminated because cleanup only calls shutdown, and a
        // shut-down pool rejects new tasks even while queued work is still finishing.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown() || backgroundExecutor.isTerminated()) {
            Log.w(TAG, "Executor estava shutdown/terminated, criando novo executor");
            backgroundExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_LOADS);
        }
        return backgroundExecutor;
    }
    
    /**
     * Define escala de animação global (se suportado)
     */
    private void setAnimationScale(float scale) {
        try {
            // Any exception from this write, such as a SecurityException when the app may not
            // change global settings, is logged, and the scale stays unchanged.
            Settings.Global.putFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                scale
            );
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível definir escala de animação: " + e.getMessage());
        }
    }
    
    /**
     * Habilita/desabilita otimizações
     */
    public void setOptimizationEnabled(boolean enabled) {
        // Affects only optimize calls made after this; settings already applied stay in place.
        this.isOptimizationEnabled = enabled;
        Log.d(TAG, "Otimizações " + (enabled ? "habilitadas" : "desabilitadas"));
    }
    
    /**
     * Habilita/desabilita lazy loading
     */
    public void setLazyLoadingEnabled(boolean enabled) {
        this.isLazyLoadingEnabled = enabled;
        Log.d(TAG, "Lazy loading " + (enabled ? "habilitado" : "desabilitado"));
    }
    
    /**
     * Obtém estatísticas de performance
     */
    public PerformanceStats getPerformanceStats() {
        Runtime runtime = Runtime.getRuntime();
        // The snapshot is taken at call time, while the visible count is whatever the last
        // idle-scroll task stored.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        
        return new PerformanceStats(
            currentVisibleItems,
            usedMemory,
            maxMemory,
            isOptimizationEnabled,
            isLazyLoadingEnabled
        );
    }
    
    /**
     * Limpa recursos
     */
    public void cleanup() {
        // Cancels any pending debounced check and shuts down the pool so queued tasks can finish;
        // the singleton stays usable because the next submission creates a new pool.
        mainHandler.removeCallbacks(optimizationRunnable);
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
    }
    
    /**
     * Classe de estatísticas de performance
     */
    public static class PerformanceStats {
        /**
         * An immutable snapshot, so later changes to the optimizer do not change values already
         * returned.
         */
        public final int visibleItems;
        public final long usedMemory;
        public final long maxMemory;
        public final boolean optimizationEnabled;
        public final boolean lazyLoadingEnabled;
        
        public PerformanceStats(int visibleItems, long usedMemory, long maxMemory, 
                               boolean optimizationEnabled, boolean lazyLoadingEnabled) {
            this.visibleItems = visibleItems;
            this.usedMemory = usedMemory;
            this.maxMemory = maxMemory;
            this.optimizationEnabled = optimizationEnabled;
            this.lazyLoadingEnabled = lazyLoadingEnabled;
        }
        
        public double getMemoryUsagePercent() {
            // For example, 128 MB used of 512 MB max returns 25.0.
            return (double) usedMemory / maxMemory * 100;
        }
    }
}
