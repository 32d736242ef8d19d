package com.dalnero.fusion.fragments;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Movies screen: a category row on top and a grid of movies below, fed from the Xtream data
 * manager cache, with background hydration when the cache looks incomplete.
 */
public class FilmesFragment extends Fragment implements FocusableFragment {
    // Core dependencies
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private GridLayoutManager layoutManagerFilmes;
    private TextView totalFilmes;
    private TextView tvCategoriaSelecionada;
    private View loadingView;
    private View emptyView;

    // Data structures
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>(); // ✅ Armazena todos os filmes (cache)
    private boolean todosFilmesCacheado = false; // ✅ Flag para verificar se cache já foi criado

    // State variables
    private String categoriaSelecionada = null;
    private String queryBusca = "";
    /**
     * Volatile because network callbacks on other threads reset it, while the main thread reads it
     * to avoid starting a second refresh.
     */
    private volatile boolean isHydratingMovies = false;

    private int currentPage = 0;

    private List<ContentItem> displayedMovies = new ArrayList<>();

    private boolean dataLoaded = false;
    
    // Background executor para processamento pesado
    private ExecutorService backgroundExecutor;

    // Flag para rastrear se o usuário está navegando para detalhes
    private boolean navegandoParaDetalhes = false;

    // Runnables agendados na RecyclerView de filmes
    private Runnable pendingUpdateRunnable = null;
    private Runnable pendingSyncUiRunnable;
    private Runnable pendingRenderCategoryRowsRunnable;
    private Runnable resumeGlideRunnable;

    /**
     * Shows cached movies at once when there are any, and starts a movies-only refresh when the
     * cache looks partial. With no cache, it asks for a 50-item bootstrap and a full refresh, then
     * rebuilds the categories in the background.
     */
    private void loadMoviesWithCache() {
        if (!isAdded() || getContext() == null) return;
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        List<ContentItem> cachedMovies = dataManager.getMoviesDomainCache();

        if (cachedMovies != null && !cachedMovies.isEmpty()) {
            int cachedCount = cachedMovies.size();
            int persistedCount = 0;
            try {
                // A failure reading preferences leaves persistedCount at 0, which turns off every
                // check below that depends on a persisted snapshot.
                android.content.SharedPreferences prefs = requireContext()
                    .getSharedPreferences("XtreamDataCache", android.content.Context.MODE_PRIVATE);
                persistedCount = prefs.getInt("last_movies_count", 0);
            } catch (Exception ignored) {
                // fallback sem persistência auxiliar
            }

            // True only when an earlier session recorded more movies than the cache now holds.
            boolean persistedLooksSmaller = persistedCount > 0 && cachedCount < persistedCount;

            XtreamDataManager.LoadState movieState = dataManager.getMoviesState();
            boolean stateNotReady = movieState != XtreamDataManager.LoadState.READY;
            boolean hasPersistedSnapshot = persistedCount > 0;
            // A cache of 500 or more items counts as good enough and never triggers hydration on
            // its own.
            boolean strongCache = cachedCount >= 500;

            boolean catalogAlreadyComplete = dataManager.isFullCatalogReady();

            // The cache counts as complete at 95% of the persisted count, with a floor of 120. For
            // example, persisted 1000 gives a threshold of 950, and persisted 100 gives 120.
            int completionThreshold = hasPersistedSnapshot
                ? Math.max(120, (int) (persistedCount * 0.95f))
                : 0;
            boolean matchesPersistedSnapshot = hasPersistedSnapshot && cachedCount >= completionThreshold;

            // Hydrate only when every completeness signal fails and there is a reason to doubt the
            // cache. For example, persisted 400 gives a threshold of 380. A cache of 300 is below
            // 380, below 500 and smaller than 400, so it is refreshed.
            boolean probablySmallOrStale = !catalogAlreadyComplete
                && !matchesPersistedSnapshot
                && !strongCache
                && (persistedLooksSmaller || stateNotReady);

            // The categories are already on screen, so the cache is not re-rendered here. At most
            // a background hydration starts, the loader is hidden, and the method returns.
            if (!filmesPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                if (probablySmallOrStale && !isHydratingMovies) {
                    // The flag is set before the async call so a re-entry while the request is in
                    // flight does not start a duplicate refresh.
                    isHydratingMovies = true;
                    Log.d("FilmesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando filmes em background (cache=" + cachedCount + ", persisted=" + persistedCount + ", state=" + movieState + ")");
                    dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> movies) {
                            if (!isAdded() || getActivity() == null) {
                                // The flag is cleared even when the fragment is detached;
                                // otherwise later loads could never hydrate again.
                                isHydratingMovies = false;
                                return;
                            }
                            requireActivity().runOnUiThread(() -> {
                                loadMoviesFromCache();
                                atualizarListaCategorias();
                                recalcularContadores();
                                // The flag is cleared only after the UI has been rebuilt on the
                                // main thread, so a new refresh cannot interleave with this
                                // rebuild.
                                isHydratingMovies = false;
                            });
                        }

                        @Override
                        public void onError(String error) {
                            isHydratingMovies = false;
                            Log.w("FilmesFragment", "❌ Hidratação de filmes a partir do cache falhou: " + error);
                        }
                    });
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showLoading(false));
                }
                return;
            }
            
            // Mostrar cache imediatamente
            if (filmesPorCategoria.isEmpty()) {
                loadMoviesFromCache();
            }

            if (probablySmallOrStale && !isHydratingMovies) {
                isHydratingMovies = true;
                Log.d("FilmesFragment", "⚡ Cache parcial/desatualizado detectado - hidratando filmes em background (cache=" + cachedCount + ", persisted=" + persistedCount + ", state=" + movieState + ")");
                dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> movies) {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingMovies = false;
                            return;
                        }
                        requireActivity().runOnUiThread(() -> {
                            loadMoviesFromCache();
                            atualizarListaCategorias();
                            recalcularContadores();
                            isHydratingMovies = false;
                        });
                    }

                    @Override
                    public void onError(String error) {
                        isHydratingMovies = false;
                        Log.w("FilmesFragment", "❌ Hidratação de filmes a partir do cache falhou: " + error);
                    }
                });
            }
        } else {
            Log.d("FilmesFragment", "⚠️ Sem cache válido - iniciando bootstrap mínimo + hidratação completa de filmes...");
            XtreamCodesService service = dataManager.getXtreamService();
            if (service != null && !isHydratingMovies) {
                isHydratingMovies = true;
                // A small first batch of 50 items gives the grid content quickly. The flag set
                // here also blocks a cache-driven hydration, but the full refresh below is issued
                // regardless.
                service.getMoviesLimited(50, new XtreamCodesService.XtreamCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> movies) {
                        showBootstrapMovies(movies);
                    }

                    @Override
                    public void onError(String error) {
                        Log.w("FilmesFragment", "Bootstrap mínimo de filmes falhou: " + error);
                    }
                });
            }
            // Se não há cache válido, forçar refresh completo
            dataManager.refreshMoviesOnly(new XtreamDataManager.LoadSpecificCallback() {
                @Override
                public void onSuccess(List<ContentItem> movies) {
                    // The refresh can finish after the fragment has been removed; in that case
                    // nothing is processed.
                    if (!isAdded()) return;

                    // ✅ Processar em background (sem bloquear UI)
                    backgroundExecutor.execute(() -> {
                        Map<String, List<ContentItem>> catMap = new HashMap<>();
                        List<ContentItem> allMovies = new ArrayList<>();

                        for (ContentItem movie : movies) {
                            boolean isAdult = isAdultContent(movie);
                            // Movies with no group, or an empty one, fall into "Geral".
                            String category = "Geral";

                            if (isAdult) {
                                // Separar categorias adulto por genêro/grupo
                                String group = "";
                                if (movie.getGroup() != null) {
                                    group = movie.getGroup();
                                }

                                // The category is the text after the first "|". "Filmes | Ação"
                                // gives "Ação". When "|" is the last character, the whole trimmed
                                // group is used, so "Ação|" stays "Ação|".
                                if (group.contains("|")) {
                                    int separatorIndex = group.indexOf("|");
                                    if (separatorIndex >= 0 && separatorIndex < group.length() - 1) {
                                        category = group.substring(separatorIndex + 1).trim();
                                    } else {
                                        category = group.trim();
                                    }
                                } else if (!group.isEmpty()) {
                                    category = group.trim();
                                }

                                catMap.computeIfAbsent(category, k -> new ArrayList<>()).add(movie);
                            } else {
                                String group = "";
                                if (movie.getGroup() != null) {
                                    group = movie.getGroup();
                                }

                                if (group.contains("|")) {
                                    int separatorIndex = group.indexOf("|");
                                    if (separatorIndex >= 0 && separatorIndex < group.length() - 1) {
                                        category = group.substring(separatorIndex + 1).trim();
                                    } else {
                                        category = group.trim();
                                    }
                                } else if (!group.isEmpty()) {
                                    category = group.trim();
                                }

                                catMap.computeIfAbsent(category, k -> new ArrayList<>()).add(movie);
                                allMovies.add(movie);
                            }
                        }

                        sortAllMovieCategoriesByReleaseDateDesc(catMap);

                        // requireActivity throws once the fragment is detached, so detachment is
                        // checked again after the background work.
                        if (!isAdded()) return;

                        // Atualizar UI apenas no main thread
                        requireActivity().runOnUiThread(() -> {
                            finishCategoryTransition();

                            // Limpar UI antiga e renderização pendente antes de aplicar novo dataset.
                            filmesPorCategoria.clear();
                            resetCatalogRenderState();

                            // Copiar para ConcurrentHashMap
                            filmesPorCategoria.putAll(catMap);

                            todosFilmes.clear();
                            List<ContentItem> visibleMovies = new ArrayList<>();
                            for (ContentItem movie : allMovies) {
                                // allMovies already excludes adult items, so this filter only
                                // repeats that rule.
                                if (!isAdultContent(movie)) {
                                    visibleMovies.add(movie);
                                }
                            }
                            todosFilmes.addAll(visibleMovies);
                            filmesPorCategoria.put("Todos", todosFilmes);
                            todosFilmesCacheado = true;

                            dataLoaded = true;

                            List<ContentItem> categoriaItems = new ArrayList<>();

                            ContentItem todosItem = new ContentItem();
                            todosItem.setTitle("Todos");
                            todosItem.setType("category");
                            categoriaItems.add(todosItem);

                            ContentItem recentesItem = new ContentItem();
                            recentesItem.setTitle("Recentes");
                            recentesItem.setType("category");
                            // The count of the "Recentes" row is carried in the description field.
                            recentesItem.setDescription(String.valueOf(buildRecentMoviesList().size()));
                            recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                            categoriaItems.add(recentesItem);

                            FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
                            int favoritosCount = favManager.getFavoritesByType(todosFilmes, "movie").size();

                            // Separar categorias normais e adultas/hentai
                            List<ContentItem> normalCats = new ArrayList<>();
                            List<ContentItem> adultCats = new ArrayList<>();

                            for (String categoryName : filmesPorCategoria.keySet()) {
                                // The synthetic rows were added above and must not be duplicated
                                // from the map keys.
                                if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) {
                                    continue;
                                }

                                ContentItem categoryItem = new ContentItem();
                                categoryItem.setTitle(categoryName);
                                categoryItem.setType("category");

                                // Detectar categoria adulta/hentai
                                if (isAdultCategory(categoryName)) {
                                    adultCats.add(categoryItem);
                                } else {
                                    normalCats.add(categoryItem);
                                }
                            }

                        // Ordenar categorias normais e adultas pela ordem da API
                        List<String> apiOrder = null;
                        if (getContext() != null) {
                            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
                            if (dataManager != null) {
                                apiOrder = dataManager.getMovieCategoryOrder();
                            }
                        }
                        // Normal and adult categories are passed separately so the ordering helper
                        // can place them apart, using the server's category order when one is
                        // stored.
                        List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCats, adultCats, apiOrder);
                        categoriaItems.addAll(orderedCategories);

                            // ✅ CALCULAR CONTADORES PARA TODAS AS CATEGORIAS
                            Map<String, Integer> counts = new HashMap<>();

                            // Every map value here was built as a non-null list, so size() is
                            // safe.
                            for (String categoryName : filmesPorCategoria.keySet()) {
                                List<ContentItem> moviesInCategory = filmesPorCategoria.get(categoryName);
                                counts.put(categoryName, moviesInCategory.size());
                            }

                            // ✅ ADICIONAR CONTADOR DE FAVORITOS
                            counts.put("Favoritos", favoritosCount);

                            if (adapterCategorias != null && recyclerViewCategorias != null) {
                                // Atualizar contadores primeiro
                                adapterCategorias.setCategoryCounts(counts);

                                // Atualizar lista de categorias
                                adapterCategorias.updateList(categoriaItems);

                                if (!categoriaItems.isEmpty()) {
                                    boolean currentSelectionStillVisible = false;

                                    if (categoriaSelecionada != null) {
                                        // "Favoritos" is not in categoriaItems, but it is still a
                                        // valid selection and is kept.
                                        if ("Favoritos".equals(categoriaSelecionada)) {
                                            currentSelectionStillVisible = true;
                                        } else {
                                            for (ContentItem item : categoriaItems) {
                                                if (item != null && categoriaSelecionada.equals(item.getTitle())) {
                                                    currentSelectionStillVisible = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!currentSelectionStillVisible) {
                                        categoriaSelecionada = categoriaItems.get(0).getTitle();
                                    }

                                    adapterCategorias.setSelectedCategory(categoriaSelecionada);

                                    // Mostrar filmes
                                    mostrarFilmesDaCategoria(categoriaSelecionada);
                                } else {
                                    Log.w("FilmesFragment", "Nenhuma categoria encontrada!");
                                }
                            } else {
                                Log.e("FilmesFragment", "Adapter ou RecyclerView é NULL!");
                            }

                            // The hydration flag is released only after the new dataset is fully
                            // on screen.
                            isHydratingMovies = false;
                        });
                    });
                }

                @Override
                public void onError(String error) {
                    isHydratingMovies = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            finishCategoryTransition();
                            // A failed refresh keeps whatever is already shown; the empty state
                            // appears only when there is nothing to show at all.
                            boolean hasVisibleDataset = (adapterFilmes != null && adapterFilmes.getItemCount() > 0)
                                    || (todosFilmes != null && !todosFilmes.isEmpty());

                            if (!hasVisibleDataset) {
                                // Sem dataset válido: mostrar estado vazio
                                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                                if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.GONE);
                            } else {
                                Log.w("FilmesFragment", "⚠️ Hidratação completa falhou, mantendo último dataset válido na UI. Erro=" + error);
                                if (emptyView != null) emptyView.setVisibility(View.GONE);
                                if (recyclerViewFilmes != null) recyclerViewFilmes.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reconstrói a lista de categorias e seus contadores a partir de um snapshot das chaves
     * e seleciona a primeira categoria se nenhuma estiver selecionada.
     */
    private void atualizarCategoriasEPrimeiraExibicao() {
        if (!isAdded() || getActivity() == null) return;

        // ✅ Criar cópia defensiva da lista de categorias para evitar ConcurrentModificationException
        List<String> categoriasCopy;
        // The key set is copied under the map's monitor so the loops below work on a stable list
        // while background code may still be writing to the map.
        synchronized (filmesPorCategoria) {
            categoriasCopy = new ArrayList<>(filmesPorCategoria.keySet());
        }

        Log.d("FilmesFragment", "🔒 Snapshot criado com " + categoriasCopy.size() + " categorias");

        // Converter cópia para ContentItems
        List<ContentItem> categoriaItems = new ArrayList<>();

        // Adicionar "Todos"
        ContentItem todosItem = new ContentItem();
        todosItem.setTitle("Todos");
        todosItem.setType("category");
        categoriaItems.add(todosItem);

        ContentItem recentesItem = new ContentItem();
        recentesItem.setTitle("Recentes");
        recentesItem.setType("category");
        recentesItem.setDescription(String.valueOf(buildRecentMoviesList().size()));
        recentesItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categoriaItems.add(recentesItem);

        // Adicionar outras categorias baseadas na CÓPIA
        for (String categoria : categoriasCopy) {
            // The synthetic rows are already first in the list and must not appear twice.
            if ("Todos".equals(categoria) || "Recentes".equals(categoria)) continue;

            ContentItem categoriaItem = new ContentItem();
            categoriaItem.setTitle(categoria);
            categoriaItem.setType("category");
            categoriaItems.add(categoriaItem);
        }

        // Calcular contadores para cada categoria
        Map<String, Integer> counts = new HashMap<>();
        for (String categoria : categoriasCopy) {
            synchronized (filmesPorCategoria) {
                List<ContentItem> filmesDaCategoria = filmesPorCategoria.get(categoria);
                // A category removed after the snapshot simply gets no count.
                if (filmesDaCategoria != null) {
                    counts.put(categoria, filmesDaCategoria.size());
                }
            }
        }

        FavoritesManager favManager = FavoritesManager.getInstance(requireContext());
        counts.put("Favoritos", favManager.getFavoritesByType(todosFilmes, "movie").size());

        Log.d("FilmesFragment", "✅ Contadores calculados: " + counts.size() + " categorias");

        // Atualizar UI
        if (adapterCategorias != null && recyclerViewCategorias != null) {
            adapterCategorias.setCategoryCounts(counts);
            adapterCategorias.updateList(categoriaItems);

            // Selecionar primeira categoria se nenhuma está selecionada
            if (!categoriaItems.isEmpty() && categoriaSelecionada == null) {
                categoriaSelecionada = categoriaItems.get(0).getTitle();
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                mostrarFilmesDaCategoria(categoriaSelecionada);
            }
        }

        Log.d("FilmesFragment", "✅ Categorias atualizadas sem ConcurrentModificationException");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ✅ Salvar categoria selecionada
        outState.putString("categoria_selecionada", categoriaSelecionada);

        // ✅ Salvar query de busca
        outState.putString("query_busca", queryBusca);

        // ✅ Salvar página atual
        outState.putInt("current_page", currentPage);

        // ✅ Salvar posição de scroll do RecyclerView de filmes
        if (recyclerViewFilmes != null && layoutManagerFilmes != null) {
            int scrollPosition = layoutManagerFilmes.findFirstVisibleItemPosition();
            // With no visible item there is nothing to restore, so no key is written.
            if (scrollPosition != RecyclerView.NO_POSITION) {
                outState.putInt("scroll_position", scrollPosition);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && recyclerViewFilmes != null && layoutManagerFilmes != null) {
            // ✅ Restaurar posição de scroll
            int scrollPosition = savedInstanceState.getInt("scroll_position", -1);
            if (scrollPosition >= 0) {
                // The scroll is posted so it runs after the grid has laid out its restored items;
                // scrolling earlier would have no rows to reach.
                recyclerViewFilmes.post(() -> {
                    if (layoutManagerFilmes != null) {
                        layoutManagerFilmes.scrollToPosition(scrollPosition);
                    }
                });
            }

            // ✅ Reaplicar filtro se necessário
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // Posted after the scroll request so the filter is applied on the next frame,
                // against the restored category.
                recyclerViewFilmes.post(() -> {
                    mostrarFilmesDaCategoria(categoriaSelecionada);
                });
            }

        }
    }

    // No onDestroyView, remover TODOS os listeners
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 1. Remover listeners de software
        invalidateMovieFocusRestore("onDestroyView", false);
        clearPendingMovieOnDemandState("onDestroyView");
        unregisterSyncReceiver();

        // 2. Limpar Handler se ainda estiver agendado (mas não criar novas referências)
        if (pendingUpdateRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }

        // 3. Cancelar resumo do Glide
        if (resumeGlideRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(resumeGlideRunnable);
            resumeGlideRunnable = null;
        }


        // 4. Pausar requisições do Glide
        if (adapterFilmes != null && isAdded()) {
            try {
                Glide.with(requireContext()).pauseRequests();
            } catch (Exception ignored) {
                // Pode falhar se contexto não estiver disponível
            }
        }

        // 5. Limpar pending sync
        if (pendingSyncUiRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingSyncUiRunnable);
            pendingSyncUiRunnable = null;
        }
        if (pendingRenderCategoryRowsRunnable != null && recyclerViewFilmes != null) {
            recyclerViewFilmes.removeCallbacks(pendingRenderCategoryRowsRunnable);
            pendingRenderCategoryRowsRunnable = null;
        }

        // 6. Remover scroll listeners e adapter
        if (recyclerViewFilmes != null) {
            // Listeners and the adapter are detached so the old grid holds no references to this
            // fragment's callbacks.
            recyclerViewFilmes.clearOnScrollListeners();
            recyclerViewFilmes.setAdapter(null);
        }

        // ✅ Salvar dados no cache estático ANTES de limpar variáveis de instância
        if (dataLoaded && !filmesPorCategoria.isEmpty()) {
            if (com.dalnero.fusion.utils.AccountSwitchTracker.isInProgress()) {
                Log.d("FilmesFragment", "⚠️ Troca de conta em andamento - ignorando cache estático");
            } else {
                FragmentDataCache.save(this);
                Log.d("FilmesFragment", "✅ Dados salvos no cache estático em onDestroyView");
            }
        }

        // ✅ 7. Limpar views APENAS se NÃO estiver navegando para detalhes
        if (!navegandoParaDetalhes) {
            recyclerViewCategorias = null;
            recyclerViewFilmes = null;
            adapterCategorias = null;
            adapterFilmes = null;
            Log.d("FilmesFragment", "✅ Referências de views limpas (não está navegando para detalhes)");
        } else {
            Log.d("FilmesFragment", "✅ Referências de views PRESERVADAS (navegando para detalhes)");
        }

        totalFilmes = null;
        tvCategoriaSelecionada = null;
        loadingView = null;
        emptyView = null;

        // Limpar referências de layout manager
        layoutManagerFilmes = null;
        displayedMovies.clear();

        // Shutdown executor se ainda estiver rodando
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            // shutdownNow interrupts category grouping that is still running, so its UI update
            // does not run against a destroyed view.
            backgroundExecutor.shutdownNow();
        }
    }
}
