package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private RecyclerView recyclerViewCategorias, recyclerViewSeries;
    private TextView tvCategoriaSelecionada;
    private TextView totalSeries; // Contador de séries
    private View loadingView, emptyView;
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    // Lista principal para filtro/busca
    private List<ContentItem> todasSeries = new ArrayList<>();
    private boolean todasSeriesCacheado = false; // Flag para indicar se todas as séries já foram cacheadas
    private volatile String categoriaSelecionada = null;
    private String queryBusca = "";

    // Variáveis para scroll otimizado
    private GridLayoutManager layoutManagerSeries;
    private Runnable pendingRenderCategoryRowsRunnable;
    private Runnable pendingSyncUiRunnable;
    private Runnable resumeGlideRunnable;

    // Flag para evitar múltiplas hidratações simultâneas
    private volatile boolean isHydratingSeries = false;

    private int currentPage = 0;

    // Salvar estado completo para navegação instantânea
    private List<ContentItem> displayedSeries = new ArrayList<>();
    private boolean dataLoaded = false;

    // Controle CRÍTICO de navegação para prevenir limpeza de recursos
    private boolean navegandoParaDetalhes = false;

    private Runnable pendingUpdateRunnable = null;

    // Background Executor para processamento de lista
    private ExecutorService backgroundExecutor;

    /**
     * Executa uma tarefa em background garantindo que o executor está pronto
     */
    private void executeInBackground(Runnable task) {
        // The executor is recreated lazily because onDestroyView shuts it down and the fragment
        // may build its view again.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        try {
            backgroundExecutor.execute(task);
        } catch (Exception e) {
            // A rejected or failed submit is only logged, and the task is dropped.
            Log.e("SeriesFragment", "💥 Erro ao executar tarefa em background", e);
        }
    }

    private void loadSeriesFromCacheOrNetwork() {
        if (!isAdded() || getContext() == null)
            return;

        XtreamDataManager manager = XtreamDataManager.getInstance(getContext());

        // 1. Check for cached data
        List<ContentItem> cachedSeries = manager.getSeriesDomainCache();
        if (cachedSeries != null && !cachedSeries.isEmpty()) {
            boolean shouldHydrateInBackground = false;
            int persistedSeriesCount = 0;
            try {
                persistedSeriesCount = requireContext()
                        .getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                        .getInt("last_series_count", 0);
            } catch (Exception ignored) {
            }

            // A persisted count of 0, meaning it was never saved or could not be read, disables
            // the mismatch check and the near-expected check.
            boolean hasCountMismatch = persistedSeriesCount > 0 && cachedSeries.size() < persistedSeriesCount;
            XtreamDataManager.LoadState seriesState = manager.getSeriesState();
            boolean stateNotReady = seriesState != XtreamDataManager.LoadState.READY;
            // The cache counts as near complete when it holds at least 95% of the last persisted
            // count, with a floor of 120. With 1000 persisted that is 950; with 100 persisted it
            // is 120, so a small catalog can never pass this test.
            boolean nearExpectedCachedCount = persistedSeriesCount > 0
                    && cachedSeries.size() >= Math.max(120, (int) (persistedSeriesCount * 0.95f));
            boolean minHealthyCachedCount = cachedSeries.size() >= 500;
            boolean fullCatalogFlagReady = manager.isFullCatalogReady();
            // Background hydration runs only when none of the health checks pass (the full-catalog
            // flag, near the expected count, at least 500 items) and the cache is either short of
            // the persisted count or the manager is not READY.
            shouldHydrateInBackground = !fullCatalogFlagReady
                    && !nearExpectedCachedCount
                    && !minHealthyCachedCount
                    && (hasCountMismatch || stateNotReady);

            // 2. If we have already processed data, reuse it (hydrating in background if needed).
            boolean hasAppliedCache = !seriesPorCategoria.isEmpty()
                    && adapterCategorias != null
                    && adapterCategorias.getItemCount() > 0;

            if (hasAppliedCache) {
                // The isHydratingSeries flag keeps a second refresh from starting while one is in
                // flight. Every callback path must clear it, or hydration stays blocked for this
                // fragment.
                if (shouldHydrateInBackground && !isHydratingSeries) {
                    isHydratingSeries = true;
                    Log.d("SeriesFragment",
                            "⚡ Cache parcial/desatualizado detectado - hidratando séries em background (cache="
                                    + cachedSeries.size() + ", persisted=" + persistedSeriesCount
                                    + ", state=" + seriesState + ")");
                    manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> series) {
                            if (isAdded() && getActivity() != null) {
                                requireActivity().runOnUiThread(() -> {
                                    loadSeriesFromCache();
                                    atualizarListaCategorias();
                                    recalcularContadores();
                                    // The flag is cleared on the UI thread only after the reload
                                    // and recount, so a new hydration cannot interleave with this
                                    // UI rebuild.
                                    isHydratingSeries = false;
                                });
                            } else {
                                isHydratingSeries = false;
                            }
                        }

                        @Override
                        public void onError(String error) {
                            isHydratingSeries = false;
                            Log.w("SeriesFragment", "❌ Hidratação de séries a partir do cache falhou: " + error);
                        }
                    });
                }
                Log.d("SeriesFragment", "✅ Cache válido e já processado - usando dados existentes");
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> showLoading(false));
                return;
            }

            Log.d("SeriesFragment", "✅ Cache em disco válido encontrado - processando " + cachedSeries.size() + " séries do cache");

            // 3. Process and show
            if (seriesPorCategoria.isEmpty()) {
                loadSeriesFromCache();
            }

            if (getActivity() != null)
                getActivity().runOnUiThread(() -> showLoading(false));

            if (shouldHydrateInBackground && !isHydratingSeries) {
                isHydratingSeries = true;
                Log.d("SeriesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando séries em background (cache="
                        + cachedSeries.size() + ", persisted=" + persistedSeriesCount + ", state=" + seriesState + ")");
                manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> series) {
                        if (isAdded() && getActivity() != null) {
                            requireActivity().runOnUiThread(() -> {
                                loadSeriesFromCache();
                                atualizarListaCategorias();
                                recalcularContadores();
                                isHydratingSeries = false;
                            });
                        } else {
                            isHydratingSeries = false;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        isHydratingSeries = false;
                        Log.w("SeriesFragment", "❌ Hidratação de séries a partir do cache falhou: " + error);
                    }
                });
            }
            return;
        }

        // 4. If no cache, fetch from network
        Log.d("SeriesFragment", "⚠️ Sem cache válido - iniciando bootstrap mínimo + hidratação completa de séries...");
        XtreamCodesService service = manager.getXtreamService();
        // The 50-item bootstrap and the full refresh below run in parallel. The full refresh
        // always starts, even when a hydration is already flagged.
        if (service != null && !isHydratingSeries) {
            isHydratingSeries = true;
            service.getSeriesLimited(50, new XtreamCodesService.XtreamCallback() {
                @Override
                public void onSuccess(List<ContentItem> items) {
                    showBootstrapSeries(items);
                }

                @Override
                public void onError(String error) {
                    // A bootstrap failure leaves isHydratingSeries set; it is cleared only by the
                    // full refresh's callbacks.
                    Log.w("SeriesFragment", "Bootstrap mínimo de séries falhou: " + error);
                }
            });
        }

        manager.refreshSeriesOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> series) {
                if (!isAdded())
                    return;
                // Runs on the executor from the callback's thread, not the UI thread. If
                // backgroundExecutor was never created, or was shut down in onDestroyView, this
                // throws, because it does not go through executeInBackground.
                backgroundExecutor.execute(() -> {
                    Map<String, List<ContentItem>> freshMap = new HashMap<>();
                    List<ContentItem> all = new ArrayList<>();
                    for (ContentItem item : series) {
                        boolean isAdult = isAdultContent(item);
                        String cat = "Geral";
                        if (isAdult) {
                            String group = item.getGroup() != null ? item.getGroup() : "";
                            // The category is the text after the first '|', trimmed. For example
                            // "BR | Drama" becomes "Drama". A trailing '|' with nothing after it
                            // keeps the whole group, and an empty group falls back to "Geral".
                            if (group.contains("|")) {
                                int firstSep = group.indexOf("|");
                                if (firstSep >= 0 && firstSep < group.length() - 1) {
                                    cat = group.substring(firstSep + 1).trim();
                                } else {
                                    cat = group.trim();
                                }
                            } else if (!group.isEmpty()) {
                                cat = group.trim();
                            }
                            List<ContentItem> adultList = freshMap.computeIfAbsent(cat, k -> new ArrayList<>());
                            adultList.add(item);
                            continue;
                        }
                        String group = item.getGroup() != null ? item.getGroup() : "";
                        if (group.contains("|")) {
                            int firstSep = group.indexOf("|");
                            if (firstSep >= 0 && firstSep < group.length() - 1) {
                                cat = group.substring(firstSep + 1).trim();
                            } else {
                                cat = group.trim();
                            }
                        } else if (!group.isEmpty()) {
                            cat = group.trim();
                        }
                        List<ContentItem> safeList = freshMap.computeIfAbsent(cat, k -> new ArrayList<>());
                        safeList.add(item);
                        all.add(item);
                    }
                    // Sorting happens off the UI thread before the map is published, so the UI
                    // only ever sees sorted lists.
                    sortAllSeriesCategoriesByReleaseDateDesc(freshMap);

                    if (!isAdded())
                        return;
                    requireActivity().runOnUiThread(() -> {
                        finishCategoryTransition();
                        // Update UI
                        seriesPorCategoria.clear();
                        resetCatalogRenderState();
                        seriesPorCategoria.putAll(freshMap);
                        todasSeries.clear();
                        List<ContentItem> visibleSeries = new ArrayList<>();
                        for (ContentItem item : all) {
                            if (!isAdultContent(item)) {
                                visibleSeries.add(item);
                            }
                        }
                        todasSeries.addAll(visibleSeries);
                        seriesPorCategoria.put("Todos", todasSeries);
                        Log.d("SeriesFragment", "✅ Processadas " + all.size() + " séries | Categoria 'Todos' tem "
                                + visibleSeries.size() + " séries (adultos excluídos: "
                                + (all.size() - visibleSeries.size()) + ")");
                        todasSeriesCacheado = true;
                        dataLoaded = true;

                        // Atualizar adapters
                        List<ContentItem> adapterCatItems = new ArrayList<>();
                        ContentItem cTodos = new ContentItem();
                        cTodos.setTitle("Todos");
                        cTodos.setType("category");
                        adapterCatItems.add(cTodos);

                        ContentItem cRecents = new ContentItem();
                        cRecents.setTitle("Recentes");
                        cRecents.setType("category");
                        // The "Recentes" row carries its count in the description as text, not in
                        // categoryCounts.
                        cRecents.setDescription(String.valueOf(buildRecentSeriesList().size()));
                        cRecents.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                        adapterCatItems.add(cRecents);

                        // Favoritos não entra no adaptador; só o contador é calculado
                        FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
                        // Favorites are matched only against the visible, non-adult series, so
                        // adult favorites are not counted.
                        List<ContentItem> favoritos = favManager.getFavoritesByType(todasSeries, "series");
                        int favoritosCount = favoritos.size();

                        // Separar categorias normais de adultas
                        List<ContentItem> normalCategoryItems = new ArrayList<>();
                        List<ContentItem> adultCategoryItems = new ArrayList<>();

                        for (String c : seriesPorCategoria.keySet()) {
                            // The synthetic rows are skipped because they were already added at
                            // the head of the list.
                            if ("Todos".equals(c) || "Recentes".equals(c))
                                continue;

                            ContentItem item = new ContentItem();
                            item.setTitle(c);
                            item.setType("category");

                            if (isAdultCategory(c)) {
                                adultCategoryItems.add(item);
                            } else {
                                normalCategoryItems.add(item);
                            }
                        }

                        // Ordenar categorias respeitando ordem da API
                        List<String> seriesOrder = null;
                        if (getContext() != null) {
                            XtreamDataManager manager = XtreamDataManager.getInstance(getContext());
                            if (manager != null) {
                                seriesOrder = manager.getSeriesCategoryOrder();
                            }
                        }
                        List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCategoryItems,
                                adultCategoryItems, seriesOrder);
                        adapterCatItems.addAll(orderedCategories);

                        // Contadores incluem Favoritos
                        Map<String, Integer> categoryCounts = new HashMap<>();
                        for (String catName : seriesPorCategoria.keySet()) {
                            categoryCounts.put(catName, seriesPorCategoria.get(catName).size());
                        }
                        categoryCounts.put("Favoritos", favoritosCount);

                        if (adapterCategorias != null && recyclerViewCategorias != null) {
                            adapterCategorias.setCategoryCounts(categoryCounts);
                            adapterCategorias.updateList(adapterCatItems);

                            if (!adapterCatItems.isEmpty()) {
                                // Respeitar a categoria já selecionada (ex: Favoritos)
                                String targetCategory = categoriaSelecionada;
                                boolean keepCurrent = false;

                                if (targetCategory != null) {
                                    // Se estava em Favoritos, manter
                                    if ("Favoritos".equals(targetCategory)) {
                                        keepCurrent = true;
                                    } else {
                                        // Verificar se a categoria atual ainda existe na nova
                                        // lista
                                        for (ContentItem item : adapterCatItems) {
                                            if (item != null && targetCategory.equals(item.getTitle())) {
                                                keepCurrent = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (!keepCurrent) {
                                    targetCategory = adapterCatItems.get(0).getTitle();
                                }

                                categoriaSelecionada = targetCategory;
                                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                                mostrarSeriesDaCategoria(categoriaSelecionada);
                            }
                        }
                        isHydratingSeries = false;
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingSeries = false;
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        finishCategoryTransition();
                        // On failure, any data already on screen or in memory wins over the empty
                        // state.
                        boolean hasAnyData = (adapterSeries != null && adapterSeries.getItemCount() > 0)
                                || (todasSeries != null && !todasSeries.isEmpty());

                        // Hidratação completa falhou, mas já temos catálogo em memória/cache.
                        // Mantém os dados visíveis em vez de sobrescrever a UI com estado de erro.
                        if (hasAnyData) {
                            Log.w("SeriesFragment", "⚠️ Hidratação completa falhou, mantendo último dataset válido na UI. Erro=" + error);
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                            if (recyclerViewSeries != null) {
                                recyclerViewSeries.setVisibility(View.VISIBLE);
                            }
                            return;
                        }

                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        if (recyclerViewSeries != null) {
                            recyclerViewSeries.setVisibility(View.GONE);
                        }
                    });
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is saved only when the grid has a visible item. On restore, -1 marks
        // it as absent.
        outState.putString("categoria_selecionada", categoriaSelecionada);
        outState.putString("query_busca", queryBusca);
        outState.putInt("current_page", currentPage);
        if (recyclerViewSeries != null && layoutManagerSeries != null) {
            int scrollPos = layoutManagerSeries.findFirstVisibleItemPosition();
            if (scrollPos != RecyclerView.NO_POSITION) {
                outState.putInt("scroll_position", scrollPos);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && recyclerViewSeries != null && layoutManagerSeries != null) {
            int scrollPos = savedInstanceState.getInt("scroll_position", -1);
            if (scrollPos >= 0) {
                // The scroll is posted so it runs after the adapter has laid out the restored
                // items.
                recyclerViewSeries.post(() -> {
                    if (layoutManagerSeries != null) {
                        layoutManagerSeries.scrollToPosition(scrollPos);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // CRÍTICO: Chamar super primeiro para garantir que lifecycle funcione
        super.onDestroyView();

        // Pending focus restores and on-demand loads are dropped before the views go away.
        invalidateSeriesFocusRestore("onDestroyView", false);
        clearPendingSeriesOnDemandState("onDestroyView");

        unregisterSyncReceiver();

        // Remover callbacks pendentes
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        if (resumeGlideRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(resumeGlideRunnable);
            resumeGlideRunnable = null;
        }

        // Image loading is paused so posters already queued stop loading for a view being
        // destroyed. Failures are ignored because the context may already be gone.
        if (adapterSeries != null && isAdded()) {
            try {
                Glide.with(requireContext()).pauseRequests();
            } catch (Exception e) {
            }
        }

        if (pendingSyncUiRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingSyncUiRunnable);
            pendingSyncUiRunnable = null;
        }

        if (pendingRenderCategoryRowsRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingRenderCategoryRowsRunnable);
            pendingRenderCategoryRowsRunnable = null;
        }

        if (recyclerViewSeries != null) {
            recyclerViewSeries.clearOnScrollListeners();
            // Detaching the adapter releases its view holders from the RecyclerView before the
            // reference may be dropped.
            recyclerViewSeries.setAdapter(null);
        }

        // Salvar no FragmentDataCache estático
        // NÃO salvar em cache durante troca de conta
        if (dataLoaded && !seriesPorCategoria.isEmpty()) {
            if (AccountSwitchTracker.isInProgress()) {
                Log.d("SeriesFragment", "⚠️ Troca de conta em andamento - ignorando cache estático");
            } else {
                FragmentDataCache.save(this);
                Log.d("SeriesFragment", "✅ Dados salvos no cache estático em onDestroyView");
            }
        }

        // CRÍTICO: Limpar APENAS se não estiver navegando para detalhes
        // Se estiver navegando, MANTER as referências para poder restaurar ao voltar
        if (!navegandoParaDetalhes) {
            // Limpar TODAS as referências de views quando NÃO está navegando
            recyclerViewCategorias = null;
            recyclerViewSeries = null;
            adapterCategorias = null;
            adapterSeries = null;
            layoutManagerSeries = null;
            Log.d("SeriesFragment", "✅ Referências de views limpas (não está navegando para detalhes)");
        } else {
            Log.d("SeriesFragment", "✅ Referências de views PRESERVADAS (navegando para detalhes)");
            // NÃO limpar referências quando está navegando - o onResume precisará delas
        }

        // Limpar outras referências (isso sempre pode ser limpo)
        totalSeries = null;
        tvCategoriaSelecionada = null;
        loadingView = null;
        emptyView = null;

        if (!navegandoParaDetalhes) {
            // Só limpar dados temporários quando NÃO está navegando
            displayedSeries.clear();

            // Com memória alta, liberar também os dados do catálogo
            Runtime runtime = Runtime.getRuntime();
            // totalMemory is the heap reserved so far, not the bytes in use, so this overstates
            // usage. Past 80% of maxMemory the catalog is dropped and must be reloaded.
            long usedMemory = runtime.totalMemory();
            long maxMemory = runtime.maxMemory();
            if (usedMemory > maxMemory * 0.8) {
                seriesPorCategoria.clear();
                resetCatalogRenderState();
                todasSeries.clear();
            }
        }

        // Parar thread de background
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // Tasks still queued are interrupted. A later executeInBackground creates a new
            // executor, but the direct execute at the refresh callback does not.
            backgroundExecutor.shutdownNow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearPendingSeriesOnDemandState("onPause");
        captureCurrentFocusState();
        invalidateSeriesFocusRestore("onPause", false);
        // Interaction is disabled after the focus state is captured, so the capture still sees the
        // focused view.
        setFragmentInteractionEnabled(false);
    }
}
