package com.dalnero.fusion.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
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

/**
 * Fragment para exibir filmes organizados por categorias
 */
public class FilmesFragment extends Fragment implements FocusableFragment {
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private String categoriaSelecionada = null;

    private final List<String> roomMovieCategoryNames = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean isHydratingMovies = false;

    private final Set<String> movieCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private boolean cacheLoadIncremental = false;
    private Runnable pendingCategorySwitchRunnable;
    private Runnable pendingRenderCategoryRowsRunnable;
    private Runnable pendingSyncUiRunnable;

    /**
     * Resolução de conta para o cache neste fragment (independente de {@link #resolveAccountKey}).
     * Usa {@code AppPrefs} primeiro, depois fallback para a última conta.
     */
    private String resolveCacheAccountKey(Context context) {
        // Returns an empty string, never null, when there is no context or no account. Callers
        // test isEmpty.
        if (context == null) {
            return "";
        }
        String accountKey = AccountScope.computeAccountKeyFromPrefs(
                context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE));
        if (accountKey != null && !accountKey.isEmpty()) {
            return accountKey;
        }
        String lastAccountKey = AccountScope.getLastAccountKey(context);
        return lastAccountKey != null ? lastAccountKey : "";
    }

    private boolean hasMovieOnDemandPriority() {
        // Reports on-demand priority while at least one category fetch is still in flight.
        return !movieCategoryFetchInFlight.isEmpty();
    }

    private void enqueueMoviesSync(Context appCtx) {
        enqueueMoviesSync(appCtx, "Filmes_preview");
    }

    private void enqueueMoviesSync(Context appCtx, String source) {
        String accountKey = resolveAccountKey(appCtx);
        // An empty key means no account could be resolved, and no sync is requested.
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }
        CatalogSyncManager.requestForegroundSyncIfNeeded(
                appCtx,
                accountKey,
                "MOVIES",
                hasMovieOnDemandPriority(),
                source);
    }

    /**
     * Executa a troca de categoria imediatamente.
     */
    private void scheduleCategorySwitch(Runnable action) {
        if (action == null) {
            return;
        }
        // Runs synchronously on the caller's thread; nothing is posted or delayed.
        action.run();
    }

    private void clearPendingCategorySwitchAndRun(Runnable runnable) {
        // The pending field is cleared before running, so the action itself may schedule a new
        // pending switch.
        pendingCategorySwitchRunnable = null;
        runnable.run();
    }

    /**
 * Atualiza a lista de categorias no adapter
 */
private void atualizarListaCategorias() {
    if (!isAdded() || getActivity() == null || adapterCategorias == null) return;

    getActivity().runOnUiThread(() -> {
        if (filmesPorCategoria == null || filmesPorCategoria.isEmpty()) return;

        // Salva se o recyclerView de categorias tinha foco antes de atualizar
        boolean categoriaHasFocus = recyclerViewCategorias != null && recyclerViewCategorias.hasFocus();

        try {
            List<ContentItem> categoryItems = new ArrayList<>();
            List<ContentItem> regularCategories = new ArrayList<>(); // Categorias normais
            List<ContentItem> adultCategories = new ArrayList<>(); // Categorias adultas (18+)
            // Nomes já adicionados (normalizados) para evitar duplicatas entre
            // filmesPorCategoria e a ordem de categorias
            Set<String> addedCatNames = new HashSet<>();

            // Categorias a partir de filmesPorCategoria (as chaves são os nomes)
            for (Map.Entry<String, List<ContentItem>> entry : filmesPorCategoria.entrySet()) {
                String categoryName = entry.getKey();

                // Exclui categorias especiais
                if ("Todos".equals(categoryName) || "Recentes".equals(categoryName)) {
                    continue;
                }

                // Cria ContentItem representando a categoria
                if (categoryName != null && !categoryName.trim().isEmpty()) {
                    ContentItem categoryItem = new ContentItem();
                    categoryItem.setTitle(categoryName);
                    categoryItem.setType("category");
                    // Names are stored trimmed and lower-cased, so an order entry such as " Ação "
                    // matches the map key "ação" and no duplicate placeholder is added.
                    addedCatNames.add(categoryName.trim().toLowerCase());

                    // Separa categorias adultas das normais
                    boolean isAdult = categoryName.toLowerCase().contains("18+") ||
                                     categoryName.toLowerCase().contains("adulto") ||
                                     categoryName.toLowerCase().contains("xxx");

                    if (isAdult) {
                        adultCategories.add(categoryItem);
                    } else {
                        regularCategories.add(categoryItem);
                    }
                }
            }

            // Busca a ordem das categorias do cache local
            List<String> apiCategoryOrder = null;
            if (getContext() != null) {
                XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
                if (dataManager != null) {
                    apiCategoryOrder = dataManager.getMovieCategoryOrder();
                }
            }
            
            // Sem ordem da API, usa os nomes de categorias vindos do Room
            if ((apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                // The list is a synchronizedList, so a copy must hold its lock. Otherwise a
                // concurrent add during the copy could throw ConcurrentModificationException.
                synchronized (roomMovieCategoryNames) {
                    if (!roomMovieCategoryNames.isEmpty()) {
                        apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                    }
                }
            }
            // Durante a hidratação, sem ordem conhecida, a lista não é atualizada
            if (isHydratingMovies && (apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
                // This return exits the whole UI lambda, so scheduleRenderAllCategoryRows below is
                // skipped too. While hydrating with no known order, neither the category list nor
                // the rows are repainted. The empty-map return above behaves the same way.
                return;
            }
            // Durante a hidratação, acrescenta as categorias da ordem que ainda não têm filmes em memória
            if (isHydratingMovies && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                // Adds placeholders for ordered categories whose movies are not in memory yet, so
                // the full category list shows during hydration. Blank and already-added names are
                // skipped.
                for (String rawOrderName : apiCategoryOrder) {
                    if (rawOrderName == null || rawOrderName.trim().isEmpty()) continue;
                    String normalized = rawOrderName.trim().toLowerCase();
                    if (addedCatNames.contains(normalized)) continue;
                    ContentItem placeholderItem = new ContentItem();
                    placeholderItem.setTitle(rawOrderName);
                    placeholderItem.setType("category");
                    boolean isAdultPlaceholder = isAdultCategory(rawOrderName);
                    if (isAdultPlaceholder) adultCategories.add(placeholderItem);
                    else regularCategories.add(placeholderItem);
                    addedCatNames.add(normalized);
                }
            }

            // Ordena as categorias pela ordem da API
            List<ContentItem> categoriesSorted = orderCategoriesByApiOrder(regularCategories, adultCategories, apiCategoryOrder);

            // 1. "Todos" primeiro
            ContentItem todos = new ContentItem();
            todos.setTitle("Todos");
            todos.setType("category");
            categoryItems.add(todos);

            // 2. "Recentes"
            ContentItem recentes = new ContentItem();
            recentes.setTitle("Recentes");
            recentes.setType("category");
            // The description carries the number of recent movies as a string, which the adapter
            // shows as the count.
            recentes.setDescription(String.valueOf(buildRecentMoviesList().size()));
            recentes.setCategoryRowIconRes(R.drawable.ic_recent_outline);
            categoryItems.add(recentes);

            FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
            List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosFilmes, "movie");

            // 3. Categorias ordenadas pela ordem da API
            categoryItems.addAll(categoriesSorted);

            // Contadores por categoria
            Map<String, Integer> categoryCounts = new HashMap<>();
            for (Map.Entry<String, List<ContentItem>> entry : filmesPorCategoria.entrySet()) {
                String catName = entry.getKey();
                if ("Todos".equals(catName) || "Recentes".equals(catName)) {
                    continue;
                }
                // Categories whose resolved count is null get no entry in the counts map.
                Integer displayCount = resolveMovieCategoryDisplayCount(catName, entry.getValue());
                if (displayCount != null) {
                    categoryCounts.put(catName, displayCount);
                }
            }
            categoryCounts.put("Todos", getBestKnownMoviesTotalCount());
            categoryCounts.put("Favoritos", favoritos.size());

            if (isHydratingMovies && apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
                for (String apiName : apiCategoryOrder) {
                    if (apiName == null || apiName.trim().isEmpty()) continue;
                    List<ContentItem> inMemory = filmesPorCategoria.get(apiName);
                    Integer mem = resolveMovieCategoryDisplayCount(apiName, inMemory);
                    if (mem != null) {
                        // putIfAbsent keeps the counts already computed from filmesPorCategoria.
                        // Only ordered categories missing from that loop, such as placeholders,
                        // get a count here.
                        categoryCounts.putIfAbsent(apiName, mem);
                    }
                }
            }
            adapterCategorias.setCategoryCounts(categoryCounts);

            // Rótulos de status das categorias
            adapterCategorias.setCategoryStatusLabels(buildMovieCategoryStatusLabels());

            adapterCategorias.updateList(categoryItems);

            // Garante a seleção visual
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                adapterCategorias.setSelectedCategory(categoriaSelecionada);

                // Mantém foco na categoria selecionada se ele estava lá antes
                if (categoriaHasFocus) {
                    keepFocusOnSelectedCategory(categoriaSelecionada);
                }
            }

            // Só pede foco para as categorias quando nada no fragment tem foco
            View _fragView = getView();
            // Focus is requested only when no view in the fragment holds it, so the user's current
            // focus is not taken away. The state is checked again inside the post, because the
            // fragment may have paused or left the screen by then.
            if (_fragView != null && isVisible() && isResumed()
                && !_fragView.hasFocus()) {
                recyclerViewCategorias.post(() -> {
                    if (isAdded() && isVisible() && isResumed() && recyclerViewCategorias != null
                            && recyclerViewCategorias.isFocusable()) {
                        recyclerViewCategorias.requestFocus();
                    }
                });
            }

        // Logged only when the whole update succeeds. Any exception goes to the catch block, and
        // the row render is still scheduled afterwards.
        Log.d("FilmesFragment", "✅ Lista de categorias atualizada - Favoritos: " + favoritos.size());
        } catch (Exception e) {
            Log.e("FilmesFragment", "❌ Erro ao atualizar lista de categorias", e);
        }

        scheduleRenderAllCategoryRows();
    });
}

    private void scheduleRenderAllCategoryRows() {
        if (recyclerViewFilmes == null) {
            renderAllCategoryRows();
            return;
        }
        if (pendingRenderCategoryRowsRunnable != null) {
            recyclerViewFilmes.removeCallbacks(pendingRenderCategoryRowsRunnable);
        }
        pendingRenderCategoryRowsRunnable = () -> {
            pendingRenderCategoryRowsRunnable = null;
            renderAllCategoryRows();
        };
        // Debounce: each call cancels the previous pending render, so a burst of list updates ends
        // in one render about 400 ms after the last one. The runnable clears its own field first,
        // so a later call never tries to cancel a render that has already run.
        recyclerViewFilmes.postDelayed(pendingRenderCategoryRowsRunnable, 400);
    }

    private boolean isMovieCatalogReadyForPaint() {
        if (getContext() == null) {
            return false;
        }
        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        // Painting is allowed as soon as either the full catalog or the VOD catalog is ready.
        // Without a context it is never allowed.
        return dataManager != null && (dataManager.isFullCatalogReady() || dataManager.isVodCatalogReady());
    }

    /** Monta as faixas na ordem: Recentes, categorias da API, restantes. */
    private LinkedHashMap<String, List<ContentItem>> buildCategoryRowDataMap() {
        // Insertion order is the display order: Recentes first, then the API order, then the
        // remaining categories.
        LinkedHashMap<String, List<ContentItem>> categoryRows = new LinkedHashMap<>();

        List<ContentItem> recentes = buildRecentMoviesList();
        if (recentes != null && !recentes.isEmpty()) {
            categoryRows.put("Recentes", new ArrayList<>(recentes));
        }

        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                apiCategoryOrder = dataManager.getMovieCategoryOrder();
            }
        }
        if ((apiCategoryOrder == null || apiCategoryOrder.isEmpty())) {
            synchronized (roomMovieCategoryNames) {
                if (!roomMovieCategoryNames.isEmpty()) {
                    apiCategoryOrder = new ArrayList<>(roomMovieCategoryNames);
                }
            }
        }

        Set<String> rendered = new HashSet<>();
        rendered.add("Todos");
        rendered.add("Recentes");

        if (apiCategoryOrder != null && !apiCategoryOrder.isEmpty()) {
            for (String name : apiCategoryOrder) {
                if (name == null || name.trim().isEmpty()) continue;
                // Unlike the category list, row de-duplication compares raw names. An order entry
                // that differs from a map key only by case or spaces is rendered later by the
                // fallback loop, not here.
                if (rendered.contains(name)) continue;
                List<ContentItem> items = filmesPorCategoria.get(name);
                if (items != null && !items.isEmpty()) {
                    categoryRows.put(name, new ArrayList<>(items));
                    rendered.add(name);
                }
            }
        }

        // Iterates over a snapshot of the entries, so concurrent writers to the map cannot change
        // this pass. Keys not in the API order are appended after the ordered ones, in map
        // iteration order.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(filmesPorCategoria.entrySet())) {
            String name = entry.getKey();
            if (name == null || rendered.contains(name)) continue;
            List<ContentItem> items = entry.getValue();
            if (items != null && !items.isEmpty()) {
                categoryRows.put(name, new ArrayList<>(items));
                rendered.add(name);
            }
        }
        
        return categoryRows;
    }

    private void renderAllCategoryRows() {
        if (!isAdded() || getActivity() == null) return;
        String targetCategory = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
        if ("Favoritos".equals(targetCategory)) {
            mostrarFavoritos();
        } else if ("Recentes".equals(targetCategory)) {
            mostrarRecentesFilmes();
        } else if ("Todos".equals(targetCategory)) {
            mostrarTodosFilmes();
        } else {
            mostrarFilmesDaCategoria(targetCategory);
        }
    }

    private void reapplyMovieCatalogFocusPolicy() {
        if (recyclerViewFilmes == null || getContext() == null) {
            return;
        }
        Context ctx = getContext();
        // Only the rows currently attached are visited. Rows attached later rely on the attach
        // listener.
        int childCount = recyclerViewFilmes.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View row = recyclerViewFilmes.getChildAt(i);
            if (row == null) continue;
            View cardContainer = row.findViewById(R.id.layout_card_container);
            if (cardContainer != null) {
                TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }

    private void scheduleCoalescedSyncUi() {
        // Without the movie list there is no view to post on, so the refresh runs immediately and
        // is not coalesced.
        if (recyclerViewFilmes == null) {
            // Sem lista de filmes não há como agendar: atualiza já
            cacheLoadIncremental = true;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            loadMoviesFromCache();
            return;
        }
        if (pendingSyncUiRunnable != null) {
            recyclerViewFilmes.removeCallbacks(pendingSyncUiRunnable);
        }
        pendingSyncUiRunnable = () -> {
            pendingSyncUiRunnable = null;
            if (getContext() != null) refreshCountersOnly(getContext().getApplicationContext());
            cacheLoadIncremental = true;
            loadMoviesFromCache();
        };
        // Coalesces sync notifications the same way with a 500 ms window. Only the last request in
        // a burst refreshes the counters and reloads from cache, and always in incremental mode.
        recyclerViewFilmes.postDelayed(pendingSyncUiRunnable, 500);
    }

    private void prepareCatalogPostersForDpad() {
        if (!isAdded() || recyclerViewFilmes == null) {
            return;
        }
        // Interaction is enabled before the focus policy is reapplied, so the cards can take D-pad
        // focus.
        setFragmentInteractionEnabled(true);
        reapplyMovieCatalogFocusPolicy();
    }

    private void installCatalogPosterAttachListener() {
        if (recyclerViewFilmes == null) {
            return;
        }
        recyclerViewFilmes.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Poster focus setup applies only in control mode. Cards attached in touch mode
                // are left as they are.
                if (getContext() == null || !com.dalnero.fusion.utils.TouchFocusUtils.isControlMode(getContext())) return;
                View cardContainer = view.findViewById(R.id.layout_card_container);
                if (cardContainer != null) {
                    com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(cardContainer, getContext());
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void applyPosterFocusPolicyToCategoryRowView(View row) {
        View listView = row.findViewById(R.id.rv_category_items);
        if (!(listView instanceof RecyclerView)) {
            return;
        }
        RecyclerView itemRow = (RecyclerView) listView;
        // The inner row list is made unfocusable so D-pad focus lands on the poster cards, not on
        // the horizontal list itself.
        itemRow.setFocusable(false);
        itemRow.setFocusableInTouchMode(false);
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        int childCount = itemRow.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = itemRow.getChildAt(i);
            View cardContainer = child != null ? child.findViewById(R.id.layout_card_container) : null;
            if (cardContainer != null) {
                com.dalnero.fusion.utils.TouchFocusUtils.setupClickableFocus(cardContainer, ctx);
            }
        }
    }

}
