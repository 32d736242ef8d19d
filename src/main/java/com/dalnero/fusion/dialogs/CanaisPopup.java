package com.dalnero.fusion.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.CanaisPopupAdapter;
import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.utils.ChannelMatcher;
import com.dalnero.fusion.utils.ChannelNameMatcher;
import com.dalnero.fusion.utils.LiveChannelSearchHelper;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Popup de canais disponíveis para um jogo.
 * 
 * <p>Exibe uma lista de canais que estão transmitindo o jogo selecionado,
 * permitindo ao usuário escolher qual canal assistir.</p>
 * 
 * <h3>Funcionalidades:</h3>
 * <ul>
 *   <li>Converte os nomes de canais do jogo em canais do catálogo</li>
 *   <li>Exibe lista vertical</li>
 *   <li>Cache por jogo com validade de 10 minutos</li>
 *   <li>Integração com listeners de evento</li>
 * </ul>
 * 
 * @see CanaisPopupAdapter
 * @see Canal
 */
public class CanaisPopup extends Dialog {
    
    /**
     * The main search wait is 45 s; if the latch has not reached zero by then, one more 15 s wait
     * follows, so a conversion blocks its worker for at most about 60 s.
     */
    private static final String TAG = "CanaisPopup";
    private static final long CANAIS_SEARCH_TIMEOUT_SEC = 45L;
    private static final long CANAIS_SEARCH_GRACE_SEC = 15L;
    // TTL do cache (10 min)
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;

    /**
     * Static caches shared by every popup instance and keyed by game id. A key is reused only
     * while its entry in cacheTimestamps is younger than CACHE_TTL_MS.
     */
    private static final java.util.Map<String, java.util.List<com.dalnero.fusion.models.Canal>> canaisCachePorJogo = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Written right after canaisCachePorJogo for the same key; a lookup reads the timestamp first
     * and then the list.
     */
    private static final java.util.Map<String, Long> cacheTimestamps = new java.util.concurrent.ConcurrentHashMap<>();
    
    // Views
    private RecyclerView rvCanais;
    private android.widget.TextView tvSubtitle;
    private CanaisPopupAdapter adapter;
    private android.widget.ProgressBar progressBar;
    private android.view.View loadingContainer;
    
    // Estado — não final: updateJogo() precisa reapontar para o jogo atual ao reutilizar o popup
    private Jogo jogo;
    /**
     * The adapter keeps this same list instance, so it is cleared and refilled in place and never
     * replaced.
     */
    private final List<Canal> canaisDisponiveis;
    private final ChannelMatcher channelMatcher;
    private final SportsImageLoader imageLoader;
    private boolean viewsReady = false;
    /**
     * convertCanaisFromJogo runs on this pool and submits its per-name lookups to the same pool.
     * With 5 threads, a few conversions running at once can take every thread, leave the lookups
     * queued, and end only through the latch timeout.
     */
    private final ExecutorService canaisExecutor;
    // Torna-se true em cleanup() — evita NPE/RejectedExecutionException em callbacks atrasados
    private final java.util.concurrent.atomic.AtomicBoolean isCleaningUp = new java.util.concurrent.atomic.AtomicBoolean(false);
    
    // Listener para eventos do popup
    private OnCanalSelectedListener listener;
    
    /**
     * Interface para callbacks de seleção de canal.
     */
    public interface OnCanalSelectedListener {
        /**
         * Chamado quando um canal é selecionado.
         * 
         * @param canal Canal selecionado
         * @param jogo Jogo associado ao canal
         */
        void onCanalSelected(Canal canal, Jogo jogo);
        
        /**
         * Chamado quando o popup é fechado.
         */
        void onPopupClosed();
    }
    
    /**
     * Construtor do popup de canais.
     * 
     * @param context Contexto da atividade
     * @param jogo Jogo para o qual mostrar canais
     */
    public CanaisPopup(Context context, Jogo jogo) {
        // The context is also walked in attachOwnerActivity to find an Activity for UI posts.
        super(context, R.style.DialogTheme);
        this.jogo = jogo;
        
        this.canaisDisponiveis = new ArrayList<>();
        this.channelMatcher = new ChannelMatcher(context);
        this.imageLoader = new SportsImageLoader(context);
        // 5 threads - buscas em paralelo
        this.canaisExecutor = Executors.newFixedThreadPool(5);
        
        // Runs before the first UI update, so runOnUiThreadSafe can use the owning Activity when
        // there is one.
        attachOwnerActivity(context);
        
        // Configurar o dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Returns false once cleanup() has started, even while the pool is still finishing tasks.
     */
    private boolean isExecutorAvailable() {
        return !isCleaningUp.get()
                && canaisExecutor != null
                && !canaisExecutor.isShutdown()
                && !canaisExecutor.isTerminated();
    }

    /**
     * Single path for submitting work. A task that arrives after cleanup, or that the pool
     * rejects, is dropped with only a log entry, so the caller gets no result and no callback.
     */
    private void safeExecute(Runnable task, String origem) {
        if (task == null) {
            return;
        }
        if (!isExecutorAvailable()) {
            Log.w(TAG, "⚠️ Ignorando task (" + origem + "): popup encerrando / executor indisponível");
            return;
        }
        try {
            canaisExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "⚠️ Task rejeitada (" + origem + "): executor em shutdown", e);
        } catch (Throwable e) {
            Log.e(TAG, "Erro ao executar task (" + origem + "): " + e.getMessage(), e);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_canais);
        
        initializeViews();
        setupRecyclerView();
        setupClickListeners();
        
        // Must be set before loadCanais(); updateJogo() checks this flag so that it loads only
        // after the views exist.
        viewsReady = true;
        loadCanais();
        
        // Configurar window
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            
            // Largura: 75% da tela, limitada a _400sdp
            int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen._400sdp);
            // Example: a 1920 px wide display gives 1440 px, and the final width is the smaller of
            // that and the _400sdp dimension.
            int screenWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.75f);
            
            // Usar a menor das duas dimensões para garantir que não fique muito grande
            params.width = Math.min(screenWidth, maxWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.6f;
            
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            
            // Aceleração por hardware
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }
    
    private void initializeViews() {
        tvSubtitle = findViewById(R.id.tv_subtitle);
        rvCanais = findViewById(R.id.rv_canais);
        progressBar = findViewById(R.id.progress_loading);
        loadingContainer = findViewById(R.id.loading_container);
        
        // Iniciar em estado de loading
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        if (rvCanais != null) {
            rvCanais.setVisibility(View.GONE);
        }
    }
    
    private void setupRecyclerView() {
        if (rvCanais != null) {
            adapter = new CanaisPopupAdapter(getContext(), canaisDisponiveis, imageLoader);
            adapter.setOnCanalClickListener(this::onCanalClick);
            
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            rvCanais.setLayoutManager(layoutManager);
            rvCanais.setAdapter(adapter);
            rvCanais.setHasFixedSize(false);
        }
    }
    
    private void setupClickListeners() {
        setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onPopupClosed();
            }
        });
    }
    
    /**
     * A cache hit with a non-empty list returns on the calling thread. Every other path sets the
     * list later, from a background task. An empty cached list is ignored and the search runs
     * again.
     */
    private void loadCanais() {
        // Guard: popup já foi cancelado ou está em cleanup — não iniciar novas buscas
        if (isCleaningUp.get()) {
            Log.w(TAG, "⚠️ loadCanais ignorado: popup já está em cleanup");
            return;
        }
        // Throws if jogo is null; the constructor does not check its argument.
        String id = jogo.getId();
        Long cacheTimestamp = cacheTimestamps.get(id);
        if (cacheTimestamp != null && (System.currentTimeMillis() - cacheTimestamp) < CACHE_TTL_MS) {
            List<Canal> cached = canaisCachePorJogo.get(id);
            if (cached != null && !cached.isEmpty()) {
                updateCanaisList(new ArrayList<>(cached));
                return;
            }
        }
        
        // This local shadows the field of the same name. It holds raw channel names, not Canal
        // objects.
        java.util.List<String> canaisDisponiveis = jogo.getCanaisDisponiveis();
        
        if (canaisDisponiveis != null && !canaisDisponiveis.isEmpty()) {
            // Usar canais já disponíveis no objeto Jogo
            safeExecute(() -> {
                if (isCleaningUp.get()) return;
                
                // Buscar canais no servidor que correspondem aos nomes
                List<Canal> canaisConvertidos = convertCanaisFromJogo(canaisDisponiveis);
                
                // Se encontrou canais no servidor, usar eles
                if (canaisConvertidos != null && !canaisConvertidos.isEmpty()) {
                    canaisCachePorJogo.put(id, new ArrayList<>(canaisConvertidos));
                    cacheTimestamps.put(id, System.currentTimeMillis());
                    runOnUiThreadSafe(() -> updateCanaisList(canaisConvertidos));
                } else {
                    // Se não encontrou no servidor, tentar API
                    Log.w(TAG, "⚠️ Nenhum canal encontrado no servidor M3U, buscando da API...");
                    // Runs on a pool thread. buscarCanaisDaAPI reads the same list from jogo
                    // again, so for this case it converts once more and then caches an empty list.
                    buscarCanaisDaAPI(id);
                }
            }, "loadCanais/m3u");
        } else {
            // Fallback: buscar canais da API
            Log.w(TAG, "⚠️ Jogo não tem canais disponíveis, buscando da API...");
            buscarCanaisDaAPI(id);
        }
    }
    
    /**
     * Despite its name, this method makes no network call. It either re-runs the conversion or
     * caches the empty default list. The empty result is cached for the full TTL, but loadCanais
     * ignores empty cache entries.
     */
    private void buscarCanaisDaAPI(String cacheKey) {
        if (isCleaningUp.get()) {
            Log.w(TAG, "⚠️ buscarCanaisDaAPI ignorado: popup já está em cleanup");
            return;
        }
        java.util.List<String> canaisDisponiveis = jogo.getCanaisDisponiveis();
        
        if (canaisDisponiveis != null && !canaisDisponiveis.isEmpty()) {
            // Se já tem canais no jogo, processar eles
            if (!isExecutorAvailable()) {
                Log.w(TAG, "⚠️ Executor indisponível em buscarCanaisDaAPI; usando canais padrão para evitar crash");
                List<Canal> defaultChannels = getDefaultChannels();
                canaisCachePorJogo.put(cacheKey, new ArrayList<>(defaultChannels));
                cacheTimestamps.put(cacheKey, System.currentTimeMillis());
                runOnUiThreadSafe(() -> updateCanaisList(defaultChannels));
                return;
            }
            safeExecute(() -> {
                if (isCleaningUp.get()) return;
                
                // Usar o mesmo método de convertCanaisFromJogo
                List<Canal> canaisConvertidos = convertCanaisFromJogo(canaisDisponiveis);
                
                if (canaisConvertidos != null && !canaisConvertidos.isEmpty()) {
                    canaisCachePorJogo.put(cacheKey, new ArrayList<>(canaisConvertidos));
                    cacheTimestamps.put(cacheKey, System.currentTimeMillis());
                    
                    runOnUiThreadSafe(() -> {
                        updateCanaisList(canaisConvertidos);
                    });
                } else {
                    // Se nenhum canal foi encontrado no servidor, não mostrar canais falsos
                    Log.w(TAG, "Não encontrou canais no servidor, usando canais padrão");
                    List<Canal> defaultChannels = getDefaultChannels();
                    canaisCachePorJogo.put(cacheKey, new ArrayList<>(defaultChannels));
                    cacheTimestamps.put(cacheKey, System.currentTimeMillis());
                    
                    runOnUiThreadSafe(() -> {
                        updateCanaisList(defaultChannels);
                    });
                }
            }, "buscarCanaisDaAPI");
        } else {
            // Fallback: usar canais padrão se não tem canais no jogo
            Log.w(TAG, "⚠️ Jogo não tem canais disponíveis, usando canais padrão");
            List<Canal> defaultChannels = getDefaultChannels();
            canaisCachePorJogo.put(cacheKey, new ArrayList<>(defaultChannels));
            cacheTimestamps.put(cacheKey, System.currentTimeMillis());
            
            // Posted through runOnUiThreadSafe, since this method may run on a pool thread when it
            // comes from loadCanais.
            runOnUiThreadSafe(() -> updateCanaisList(defaultChannels));
        }
    }
    
    /**
     * Converte nomes de canais do jogo em objetos Canal usando ContentItem correto
     */
    private List<Canal> convertCanaisFromJogo(List<String> nomesCanais) {
        long t0 = System.currentTimeMillis();
        
        // 🔥 GARANTIR QUE O CATÁLOGO ESTÁ CARREGADO
        LiveChannelSearchHelper.ensureCatalogLoadedBlocking(getContext());
        
        List<Canal> canais = java.util.Collections.synchronizedList(new ArrayList<>());
        // One count per name. Every path, whether the name is blank, the executor is unavailable,
        // or a task finishes or throws, must call countDown once, or await runs until the timeout.
        CountDownLatch latch = new CountDownLatch(nomesCanais.size());
        
        for (int i = 0; i < nomesCanais.size(); i++) {
            final int indice = i;
            final String nome = nomesCanais.get(i);
            
            if (nome != null && !nome.trim().isEmpty()) {
                if (!isExecutorAvailable()) {
                    latch.countDown();
                    continue;
                }
                // If safeExecute drops this task, for example because cleanup starts after the
                // check above, nothing calls countDown for this name, and the wait falls through
                // only after the timeout.
                safeExecute(() -> {
                    try {
                        String nomeCanal = nome.trim();
                        
                        // 🔥 Verificar se há logo personalizada do JSON
                        String logoUrlDoJson = jogo.getLogoUrlCanal(nomeCanal);
                        
                        // ⚠️ PLATAFORMAS DE STREAMING: adicionar SEMPRE (sem buscar no M3U)
                        // O jogo JÁ contém os canais corretos vindos do backend
                        if (ChannelNameMatcher.isStreamingPlatformName(nomeCanal)) {
                            String logoFinal = (logoUrlDoJson != null && !logoUrlDoJson.trim().isEmpty())
                                ? logoUrlDoJson.trim()
                                : "";
                            canais.add(new Canal(
                                null,                 // id
                                nomeCanal,            // nome original (ex: "UFC Fight Pack")
                                logoFinal,            // logoUrl
                                "",                   // tipoCanal
                                true,                 // AO VIVO
                                1080                  // qualidade
                            ));
                            return;
                        }
                        
                        // 🔥 TENTAR SearchHelper PRIMEIRO
                        Canal canal = null;
                        LiveChannelSearchHelper.MatchResult matchSearchHelper = 
                            LiveChannelSearchHelper.findBestMatch(getContext(), nomeCanal, null);
                        
                        if (matchSearchHelper != null && matchSearchHelper.channel != null) {
                            canal = channelMatcher.contentItemToCanal(matchSearchHelper.channel);
                        }
                        
                        // Se SearchHelper não encontrou, tentar ChannelMatcher como fallback
                        java.util.List<Canal> canaisEncontrados = null;
                        if (canal == null) {
                            canaisEncontrados = channelMatcher.findChannelsByName(nomeCanal);
                        }
                        
                        // 🔥 PRIORIZAR LOGO DO JSON se encontrado
                        if (canal == null && canaisEncontrados != null && !canaisEncontrados.isEmpty()) {
                            canal = canaisEncontrados.get(0);
                            
                            // Verificar se Canal tem logoUrl
                            boolean canalTemLogoUrl = canal.getLogoUrl() != null && !canal.getLogoUrl().trim().isEmpty();
                            boolean jsonTemLogoUrl = logoUrlDoJson != null && !logoUrlDoJson.trim().isEmpty();
                            
                            // Both branches apply the JSON logo. The JSON logo replaces the
                            // catalog logo whenever it is present.
                            if (!canalTemLogoUrl && jsonTemLogoUrl) {
                                // Sem logo do Canal, usar do JSON
                                canal.setLogoUrl(logoUrlDoJson.trim());
                            } else if (jsonTemLogoUrl) {
                                // Priorizar logo do JSON se disponível
                                canal.setLogoUrl(logoUrlDoJson.trim());
                            } else {
                                Log.w(TAG, "   ⚠️ Sem logo disponível para este canal");
                            }
                        }
                        
                        // 🔥 SE NÃO ENCONTROU NO CATÁLOGO, CRIAR CANAL COM LOGO DO JSON (se houver)
                        if (canal == null) {
                            String logoUrl = (logoUrlDoJson != null && !logoUrlDoJson.trim().isEmpty()) 
                                ? logoUrlDoJson.trim() 
                                : "";
                            
                            canal = new Canal(
                                null,                 // id
                                nome.trim(),          // nome
                                logoUrl,              // logoUrl (pode ser vazio se não houver logo)
                                "",                   // tipoCanal
                                true,                 // ao vivo
                                1080                  // qualidade
                            );
                            
                            Log.w(TAG, "   ⚠️ ChannelMatcher não encontrou '" + nome + "', criando manual (logo=" + (logoUrl.isEmpty() ? "vazio" : logoUrl) + ")");
                        }
                        
                        canais.add(canal);
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao buscar canal '" + nome + "': " + e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                }, "convertCanaisFromJogo[" + indice + "]");
            } else {
                latch.countDown();
            }
        }
        
        try {
            // Esperar concluir todas as buscas (com timeout e período extra)
            if (!latch.await(CANAIS_SEARCH_TIMEOUT_SEC, java.util.concurrent.TimeUnit.SECONDS)) {
                Log.w(TAG, "⚠️ Timeout ao buscar alguns canais — grace " + CANAIS_SEARCH_GRACE_SEC + "s");
                latch.await(CANAIS_SEARCH_GRACE_SEC, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, for example after shutdownNow() in cleanup, and returns
            // whatever was collected so far.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Interrompido ao aguardar buscas de canais");
        }
        
        long tempo = System.currentTimeMillis() - t0;
        Log.i(TAG, "convertCanaisFromJogo: " + canais.size() + "/" + nomesCanais.size() 
            + " em " + tempo + "ms");
        logChannelList("convert_canais_jogo", canais);
        return new ArrayList<>(canais);
    }
    
    /**
     * Touches views, so it must run on the main thread. The argument is copied into the shared
     * list, so the caller's list is not kept.
     */
    private void updateCanaisList(List<Canal> novosCanais) {
        canaisDisponiveis.clear();
        canaisDisponiveis.addAll(novosCanais);
        logChannelList("lista_final_popup", canaisDisponiveis);
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        // Ocultar loading e mostrar lista
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        if (rvCanais != null) {
            rvCanais.setVisibility(View.VISIBLE);
        }
        
        updateVisibility();
    }
    
    private void updateVisibility() {
        // Se não há canais, mostrar mensagem no tvSubtitle
        if (tvSubtitle != null && canaisDisponiveis.isEmpty()) {
            tvSubtitle.setText("Nenhum canal encontrado para este jogo");
        }
    }
    
    private void onCanalClick(Canal canal) {
        if (listener != null) {
            listener.onCanalSelected(canal, jogo);
        }
        // Calls onPopupClosed right after onCanalSelected, through the dismiss() override.
        dismiss();
    }
    
    /**
     * Retorna lista vazia quando não há canais disponíveis.
     * Canais devem vir do servidor M3U - não mostrar canais falsos.
     *
     * @return Lista vazia (a UI mostrará mensagem apropriada)
     */
    private List<Canal> getDefaultChannels() {
        Log.w(TAG, "⚠️ Nenhum canal padrão disponível. Configure sua lista M3U para ver canais.");
        return new ArrayList<>();
    }
    
    /**
     * Verifica se o dialog pode ser reusado (não está em cleanup e executor está vivo).
     */
    public boolean isReusable() {
        return !isCleaningUp.get() && isExecutorAvailable();
    }

    /**
     * Reutiliza a instância do dialog para outro jogo.
     * Atualiza o jogo e recarrega a lista de canais.
     *
     * @param novoJogo Jogo para o qual mostrar os canais
     */
    public void updateJogo(Jogo novoJogo) {
        if (novoJogo == null) {
            Log.w(TAG, "⚠️ Tentativa de atualizar com jogo nulo");
            return;
        }
        // The new game is stored even during cleanup, but it is loaded only when the views already
        // exist. Otherwise onCreate loads it.
        this.jogo = novoJogo;
        
        if (isCleaningUp.get()) {
            Log.w(TAG, "⚠️ updateJogo ignorado: popup já está em cleanup");
            return;
        }
        
        if (viewsReady) {
            loadCanais();
        }
    }

    /**
     * Exibe o popup se ainda não estiver visível.
     *
     * @return false se ocorreu erro ao exibir
     */
    public boolean showPopup() {
        try {
            if (!isShowing()) {
                show();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao exibir popup: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public void dismiss() {
        try {
            if (isShowing()) {
                OnCanalSelectedListener closedListener = listener;
                super.dismiss();
                
                if (closedListener != null) {
                    closedListener.onPopupClosed();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao fechar popup: " + e.getMessage());
        }
    }

    /**
     * Runs only once, guarded by compareAndSet. After this the popup never loads again, so reusing
     * it requires a new instance.
     */
    public void cleanup() {
        if (!isCleaningUp.compareAndSet(false, true)) {
            return;
        }

        listener = null;
        if (adapter != null) {
            adapter.setOnCanalClickListener(null);
        }
        adapter = null;
        canaisDisponiveis.clear();
        // shutdownNow: interrompe as buscas em andamento
        try {
            canaisExecutor.shutdownNow();
        } catch (Exception e) {
            Log.w(TAG, "Falha ao encerrar executor: " + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop ends this instance for good, since cleanup() cannot be undone.
        cleanup();
    }

    private void attachOwnerActivity(Context context) {
        Context baseContext = context;
        // Unwraps ContextWrapper layers until an Activity is found or the chain ends. A context
        // with no Activity leaves the owner unset.
        while (baseContext instanceof ContextWrapper && !(baseContext instanceof Activity)) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }

        if (baseContext instanceof Activity) {
            setOwnerActivity((Activity) baseContext);
        }
    }

    private void runOnUiThreadSafe(Runnable action) {
        if (action == null) return;
        if (isCleaningUp.get()) {
            Log.w(TAG, "⚠️ Ignorando atualização de UI: popup já está em cleanup");
            return;
        }

        Activity ownerActivity = getOwnerActivity();
        // When the owner is finishing or missing, the action is posted to the main looper so the
        // update still runs on the UI thread.
        if (ownerActivity != null && !ownerActivity.isFinishing()) {
            ownerActivity.runOnUiThread(action);
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * Returns "unknown" for a null game, a null id or a blank id, and the trimmed id otherwise.
     */
    private String safeGameId(Jogo jogo) {
        if (jogo == null || jogo.getId() == null || jogo.getId().trim().isEmpty()) {
            return "unknown";
        }
        return jogo.getId().trim();
    }
    
    /**
     * Define o listener para eventos do popup.
     * 
     * @param listener Listener a ser chamado
     */
    public void setOnCanalSelectedListener(OnCanalSelectedListener listener) {
        this.listener = listener;
    }

    private void logChannelList(String stage, List<Canal> canais) { }
}
