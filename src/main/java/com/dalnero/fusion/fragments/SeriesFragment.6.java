package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class SeriesFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewSeries;
    private TopCategoryAdapter adapterCategorias;

    /** Executor para trabalho em segundo plano. */
    private ExecutorService backgroundExecutor;

    /** Nome exato da categoria atualmente exibida no carrossel do topo (case-sensitive) */
    private volatile String categoriaSelecionada = null;

    /** Runnable pendente para renderizar linhas (debounce) */
    private Runnable pendingRenderCategoryRowsRunnable;

    /** Debounce: coalesce recálculo de contadores + recarga do cache */
    private Runnable pendingSyncUiRunnable;

    /** Evita paint prematuro da lista de categorias enquanto as séries são hidratadas do Room. */
    private volatile boolean isHydratingSeries = false;

    private boolean cacheLoadIncremental = false;
    private final Map<String, List<ContentItem>> seriesPorCategoria = new ConcurrentHashMap<>();
    private final List<String> roomSeriesCategoryNames = Collections.synchronizedList(new ArrayList<>());
    
    // Dados principais
    private List<ContentItem> todasSeries = new ArrayList<>();
    
    private void atualizarListaCategorias() {
        if (!isAdded() || getActivity() == null || adapterCategorias == null) return;

        getActivity().runOnUiThread(() -> {
            // Nothing is painted until at least one category has series, so an empty map leaves
            // the previous carousel in place and schedules no row render.
            if (seriesPorCategoria == null || seriesPorCategoria.isEmpty()) {
                return;
            }

            // Guardar se o carrossel de categorias tem foco ANTES de atualizar (para preservar o foco)
            boolean isControlMode = recyclerViewCategorias != null && recyclerViewCategorias.hasFocus();

            try {
                List<ContentItem> categoryItems = new ArrayList<>();
                List<ContentItem> normalCategories = new ArrayList<>();
                List<ContentItem> adultCategories = new ArrayList<>();
                Set<String> usedCategoryNames = new HashSet<>();

                // Classificar categorias excluindo atalhos e separando adultos
                for (Map.Entry<String, List<ContentItem>> entry : seriesPorCategoria.entrySet()) {
                    String categoryName = entry.getKey();
                    if (!"Todos".equals(categoryName)
                            && !"Recentes".equals(categoryName)
                            && categoryName != null && !categoryName.trim().isEmpty()) {
                        ContentItem categoryItem = new ContentItem();
                        categoryItem.setTitle(categoryName);
                        categoryItem.setType("category");
                        // Names are stored trimmed and lowercased so the hydration pass below
                        // matches them case-insensitively, while the item title keeps the original
                        // spelling.
                        usedCategoryNames.add(categoryName.trim().toLowerCase());

                        if (isAdultCategory(categoryName)) {
                            adultCategories.add(categoryItem);
                        } else {
                            normalCategories.add(categoryItem);
                        }
                    }
                }
 
                // Ordenar alfabeticamente
                Collections.sort(normalCategories, (a, b) ->
                    (a.getTitle() != null ? a.getTitle().toLowerCase() : "")
                        .compareTo(b.getTitle() != null ? b.getTitle().toLowerCase() : ""));
                Collections.sort(adultCategories, (a, b) ->
                    (a.getTitle() != null ? a.getTitle().toLowerCase() : "")
                        .compareTo(b.getTitle() != null ? b.getTitle().toLowerCase() : ""));

                // Ler ordem REAL da API do cache do singleton
                List<String> apiCategoryOrder = null;
                if (getContext() != null) {
                    XtreamDataManager dm = XtreamDataManager.getInstance(getContext());
                    if (dm != null) apiCategoryOrder = dm.getSeriesCategoryOrder();
                }
                // Without an order from XtreamDataManager, fall back to a copy of the category
                // names read from Room; the copy is made under the list's own lock because it is a
                // synchronizedList and iteration is not atomic.
                if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
                    synchronized (roomSeriesCategoryNames) {
                        if (!roomSeriesCategoryNames.isEmpty()) {
                            apiCategoryOrder = new ArrayList<>(roomSeriesCategoryNames);
                        }
                    }
                }

                // Hidratação Room das séries: não pintar até existir snapshot de categorias do catálogo.
                if (isHydratingSeries
                        && (apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                    // While Room hydration is still running and no category order is known yet,
                    // skip this paint entirely so the carousel never shows a partial list; the row
                    // render scheduled at the end is skipped too, because this return leaves the
                    // lambda.
                    return;
                }
                // During hydration, categories that appear in the API or Room order but have no
                // series loaded yet are still added, so the carousel shows the full catalog shape
                // early. The lowercase-trimmed key keeps them from duplicating names already taken
                // from seriesPorCategoria.
                if (isHydratingSeries && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                    for (String categoryName : apiCategoryOrder) {
                        if (categoryName == null || categoryName.trim().isEmpty()) continue;
                        String normKey = categoryName.trim().toLowerCase();
                        if (usedCategoryNames.contains(normKey)) continue;
                        ContentItem categoryItem = new ContentItem();
                        categoryItem.setTitle(categoryName);
                        categoryItem.setType("category");
                        if (isAdultCategory(categoryName)) {
                            adultCategories.add(categoryItem);
                        } else {
                            normalCategories.add(categoryItem);
                        }
                        usedCategoryNames.add(normKey);
                    }
                }

                // Aplicar ordem via helper centralizado
                List<ContentItem> orderedCategories = orderCategoriesByApiOrder(normalCategories, adultCategories, apiCategoryOrder);

                // Montar categoryItems final
                // "Todos" e "Recentes" — dois atalhos fixos no topo
                ContentItem todosCategory = new ContentItem();
                todosCategory.setTitle("Todos");
                todosCategory.setType("category");
                categoryItems.add(todosCategory);

                ContentItem recentSeriesCategory = new ContentItem();
                recentSeriesCategory.setTitle("Recentes");
                recentSeriesCategory.setType("category");
                // The "Recentes" counter is carried in the description as the size of the recent
                // list, for example "3" when three series were watched recently.
                recentSeriesCategory.setDescription(String.valueOf(buildRecentSeriesList().size()));
                recentSeriesCategory.setCategoryRowIconRes(R.drawable.ic_recent_outline);
                categoryItems.add(recentSeriesCategory);

                // Séries favoritas (para o contador de "Favoritos")
                FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
                List<ContentItem> favoritesSeries = favoritesManager.getFavoritesByType(todasSeries, "series");

                categoryItems.addAll(orderedCategories);

                // Contadores por categoria
                Map<String, Integer> seriesCounts = new HashMap<>();
                for (Map.Entry<String, List<ContentItem>> entry : seriesPorCategoria.entrySet()) {
                    String categoryName = entry.getKey();
                    if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) continue;
                    Integer c = resolveSeriesCategoryDisplayCount(categoryName, entry.getValue());
                    if (c != null) {
                        seriesCounts.put(categoryName, c);
                    }
                }
                seriesCounts.put("Todos", getBestKnownSeriesTotalCount());
                seriesCounts.put("Favoritos", favoritesSeries.size());
                // putIfAbsent keeps counts already computed from loaded series; only categories
                // that exist solely in the order list get a count here, and a null count leaves
                // the category without one.
                if (isHydratingSeries && apiCategoryOrder != null) {
                    for (String catName : apiCategoryOrder) {
                        if (catName == null || catName.trim().isEmpty()) continue;
                        Integer c = resolveSeriesCategoryDisplayCount(catName, seriesPorCategoria.get(catName));
                        if (c != null) {
                            seriesCounts.putIfAbsent(catName, c);
                        }
                    }
                }

                adapterCategorias.setCategoryCounts(seriesCounts);
                adapterCategorias.setCategoryStatusLabels(buildSeriesCategoryStatusLabels());

                List<ContentItem> itemsParaAtualizar = categoryItems;

                adapterCategorias.updateList(itemsParaAtualizar);

                if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                    adapterCategorias.setSelectedCategory(categoriaSelecionada);
                    // Recuperar foco apenas se o carrossel tinha foco, pois o updateList pode tê-lo resetado.
                    if (isControlMode) {
                        keepFocusOnSelectedCategory(categoriaSelecionada);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SeriesFragment", "❌ Erro ao atualizar lista de categorias", e);
            }

            // Renderizar as linhas da seção de conteúdo
            scheduleRenderAllCategoryRows();
        });
    }
    
    // Agenda a renderização da seção de conteúdo com atraso de 400ms, coalescendo chamadas seguidas.
    private void scheduleRenderAllCategoryRows() {
        // With no RecyclerView there is nothing to post on, so the render runs right away without
        // a debounce.
        if (recyclerViewSeries == null) {
            renderAllCategoryRows(); // Sem RecyclerView: renderiza direto
            return;
        }
        // Cancelar render pendente para coalescer
        if (pendingRenderCategoryRowsRunnable != null)
            recyclerViewSeries.removeCallbacks(pendingRenderCategoryRowsRunnable);

        // Clearing the field first lets the next schedule call know nothing is pending; a burst of
        // calls within 400 ms produces a single render.
        pendingRenderCategoryRowsRunnable = () -> {
            pendingRenderCategoryRowsRunnable = null;
            renderAllCategoryRows();
        };
        recyclerViewSeries.postDelayed(pendingRenderCategoryRowsRunnable, 400);
    }

    /**
     * Catálogo pronto para pintar: catálogo completo ou catálogo VOD pronto.
     */
    private boolean isSeriesCatalogReadyForPaint() {
        if (getContext() == null) return false;
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        return dataManager != null && (dataManager.isFullCatalogReady() || dataManager.isVodCatalogReady());
    }


    /**
     * Snapshot de categorias e listas de séries (sem I/O), na ordem da API.
     */
    private LinkedHashMap<String, List<ContentItem>> buildCategoryRowDataMap() {
        // LinkedHashMap keeps insertion order, which is the order the rows are shown: Recentes,
        // then the API order, then any remaining categories in map order.
        LinkedHashMap<String, List<ContentItem>> dataMap = new LinkedHashMap<>();

        // "Recentes" primeiro.

        List<ContentItem> recentSeries = buildRecentSeriesList();
        if (recentSeries != null && !recentSeries.isEmpty()) {
            dataMap.put("Recentes", new ArrayList<>(recentSeries));
        }

        // Ordem da API; sem ela, nomes de categorias lidos do Room.
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dm = XtreamDataManager.getInstance(getContext());
            if (dm != null) apiCategoryOrder = dm.getSeriesCategoryOrder();
        }
        if (apiCategoryOrder == null || apiCategoryOrder.isEmpty()) {
            synchronized (roomSeriesCategoryNames) {
                if (!roomSeriesCategoryNames.isEmpty()) {
                    apiCategoryOrder = new ArrayList<>(roomSeriesCategoryNames);
                }
            }
        }
        Set<String> alreadyAdded = new HashSet<>();
        alreadyAdded.add("Todos");
        alreadyAdded.add("Recentes");

        if (apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
            for (String apiCat : apiCategoryOrder) {
                if (apiCat == null || apiCat.trim().isEmpty()) continue;
                // alreadyAdded matches names exactly, case-sensitive, unlike the carousel, which
                // compares lowercased names.
                if (alreadyAdded.contains(apiCat)) continue;
                List<ContentItem> items = seriesPorCategoria.get(apiCat);
                // Empty categories get no row, so the panel can show fewer rows than the carousel
                // shows categories.
                if (items != null && !items.isEmpty()) {
                    dataMap.put(apiCat, new ArrayList<>(items));
                    alreadyAdded.add(apiCat);
                }
            }
        }

        // The entry set is copied before iterating because other threads can change the
        // ConcurrentHashMap; categories missing from the API order are appended at the end.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(seriesPorCategoria.entrySet())) {
            String key = entry.getKey();
            if (key == null || alreadyAdded.contains(key)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                dataMap.put(key, new ArrayList<>(items));
                alreadyAdded.add(key);
            }
        }

        return dataMap;
    }

    /**
     * Renderiza o painel de conteúdo alinhado ao carrossel: Todos, Recentes, Favoritos ou linha da categoria.
     */
    private void renderAllCategoryRows() {
        if (!isAdded() || getActivity() == null) return;

        String effectiveCategory = this.categoriaSelecionada != null ? this.categoriaSelecionada : "Todos";

        if ("Favoritos".equals(effectiveCategory)) {
            mostrarFavoritos();
        } else if ("Recentes".equals(effectiveCategory)) {
            mostrarRecentesSeries();
        } else if ("Todos".equals(effectiveCategory)) {
            mostrarTodasSeries();
        } else {
            mostrarSeriesDaCategoria(effectiveCategory);
        }
    }

    /**
     * Reaplica foco/clique nos cartões visíveis.
     */
    private void reapplySeriesCatalogFocusPolicy() {
        if (recyclerViewSeries == null || getContext() == null) return;
        Context ctx = getContext();
        int visible = recyclerViewSeries.getChildCount();
        for (int i = 0; i < visible; i++) {
            View child = recyclerViewSeries.getChildAt(i);
            if (child == null) continue;
            View cardContainer = child.findViewById(R.id.layout_card_container);
            if (cardContainer != null) {
                TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }

    /** Atualiza apenas os contadores, recalculados na thread da UI. */
    private void refreshCountersOnly(Context appCtx) {
        // Once the executor is shut down, the counters are not refreshed; the background hop only
        // re-checks lifecycle before posting the recalculation to the UI thread.
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) return;
        backgroundExecutor.execute(() -> {
            if (!isAdded()) return;
            try {
                Activity act = getActivity();
                // isAdded is checked again because the fragment can be detached between scheduling
                // and running.
                if (act == null || act.isFinishing() || !isAdded()) return;
                act.runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) return;
                    recalcularContadores();
                });
            } catch (Exception e) {
                Log.w("SeriesFragment", "refreshCountersOnly error: " + e.getMessage());
            }
        });
    }

    /** Coalesce refresh de contadores + loadSeriesFromCache em um único postDelayed de 500ms. */
    private void scheduleCoalescedSyncUi() {
        // With no RecyclerView to post on, the sync runs immediately, still marking the cache load
        // as incremental.
        if (recyclerViewSeries == null) {
            cacheLoadIncremental = true;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            loadSeriesFromCache();
            return;
        }
        if (pendingSyncUiRunnable != null) recyclerViewSeries.removeCallbacks(pendingSyncUiRunnable);
        // Later calls within 500 ms cancel the earlier runnable, so a burst of sync requests does
        // only one counter refresh and one cache load.
        pendingSyncUiRunnable = () -> {
            pendingSyncUiRunnable = null;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            // The flag is set before loadSeriesFromCache so that the load sees it.
            cacheLoadIncremental = true;
            loadSeriesFromCache();
        };
        recyclerViewSeries.postDelayed(pendingSyncUiRunnable, 500);
    }

    /** Prepara os cartões de pôster para navegação D-pad. */
    private void prepareCatalogPostersForDpad() {
        if (!isAdded() || recyclerViewSeries == null) return;
        setFragmentInteractionEnabled(true);
        reapplySeriesCatalogFocusPolicy();
    }

    private void installCatalogPosterAttachListener() {
        if (recyclerViewSeries == null) return;
        recyclerViewSeries.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Focus is set up on newly attached cards only in control mode, so recycled views
                // scrolled into view get the same D-pad behaviour as visible ones.
                if (getContext() != null && TouchFocusUtils.isControlMode(getContext())) {
                    View cardContainer = view.findViewById(R.id.layout_card_container);
                    if (cardContainer != null) {
                        TouchFocusUtils.setupClickableFocus(cardContainer, getContext());
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) { }
        });
    }

    /**
     * Aplica foco apenas nos pôsteres de uma fileira de categoria; o RecyclerView da fileira não recebe foco.
     */
    private void applyPosterFocusPolicyToCategoryRowView(@NonNull View rowView) {
        View itemsView = rowView.findViewById(R.id.rv_category_items);
        if (!(itemsView instanceof RecyclerView)) return;
        RecyclerView itemsRv = (RecyclerView) itemsView;
        // The inner row list is made non-focusable so D-pad focus goes straight to the poster
        // cards instead of stopping on the container.
        itemsRv.setFocusable(false);
        itemsRv.setFocusableInTouchMode(false);
        Context ctx = getContext();
        if (ctx == null) return;
        // Only children attached now are covered; cards attached later rely on the attach
        // listener.
        int n = itemsRv.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = itemsRv.getChildAt(i);
            View card = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (card != null) {
                TouchFocusUtils.setupClickableFocus(card, ctx);
            }
        }
    }

}
