package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Movie catalog screen: a category strip on top and a paged poster grid below. Grid contents
 * always come from displayedMovies; pagination state is guarded by loadMoreLock.
 */
public class FilmesFragment extends Fragment implements FocusableFragment {
    private RecyclerView recyclerViewCategorias;

    private RecyclerView recyclerViewFilmes;
    private GridLayoutManager layoutManagerFilmes;


    private View loadingView;
    private View emptyView;
    private TopCategoryAdapter adapterCategorias;

    private ContentWithTitleAdapter adapterFilmes;
    private String currentAccountKeySnapshot;
    private String currentCategoryLabelSnapshot;
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private String categoriaSelecionada = null;
    private String queryBusca = "";

    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String currentSearch = "";
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private boolean dataLoaded = false;

    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;

    private Runnable pendingUpdateRunnable = null;

    /**
     * While true, showLoading(false) is ignored, so the loading view stays up until
     * finishCategoryTransition clears the flag.
     */
    private volatile boolean categoryTransitionInProgress = false;

    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private boolean focusFirstGridOnNextContentReady = false;

    private void filtrarFilmes(String query) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // Favoritos and Recentes are filtered locally over what is already displayed, and every
        // other category goes back to paged loading with the search term.
        if ("Favoritos".equals(categoriaSelecionada) || "Recentes".equals(categoriaSelecionada)) {
            queryBusca = query != null ? query.trim().toLowerCase() : "";
            // An empty query rebuilds the full local list; otherwise the filter would keep
            // narrowing an already filtered list with no way back.
            if (queryBusca.isEmpty()) {
                if ("Favoritos".equals(categoriaSelecionada)) {
                    mostrarFavoritos();
                } else {
                    mostrarRecentesFilmes();
                }
                return;
            }
            // Iterates a copy because displayedMovies is cleared and refilled below.
            List<ContentItem> fonte = new ArrayList<>(displayedMovies);
            List<ContentItem> filtrados = new ArrayList<>();
            for (ContentItem filme : fonte) {
                if (filme == null)
                    continue;
                String titulo = filme.getTitle() != null ? filme.getTitle().toLowerCase() : "";
                String genero = filme.getGenre() != null ? filme.getGenre().toLowerCase() : "";
                String descricao = filme.getDescription() != null ? filme.getDescription().toLowerCase() : "";
                // Matches the lowercased query as a substring of title, genre or description; null
                // fields count as empty and never match a non-empty query.
                if (titulo.contains(queryBusca) || genero.contains(queryBusca) || descricao.contains(queryBusca)) {
                    filtrados.add(filme);
                }
            }
            displayedMovies.clear();
            displayedMovies.addAll(filtrados);
            if (adapterFilmes != null)
                adapterFilmes.updateList(new ArrayList<>(displayedMovies));
            atualizarTopo();
            if (emptyView != null)
                emptyView.setVisibility(filtrados.isEmpty() ? View.VISIBLE : View.GONE);
            if (recyclerViewFilmes != null)
                recyclerViewFilmes.setVisibility(filtrados.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        queryBusca = query != null ? query.trim().toLowerCase() : "";
        currentSearch = queryBusca;
        String categoriaAlvo = categoriaSelecionada != null ? categoriaSelecionada : "Todos";
        String categoryId = "Todos".equals(categoriaAlvo) ? null : resolveMovieCategoryId(categoriaAlvo);
        resetMoviePaginationState(categoriaAlvo, categoryId, currentSearch);
        requestMoviePage();
    }

    private void showLoading(boolean show) {
        if (loadingView == null || getActivity() == null)
            return;
        // Hiding is skipped during a category transition so the overlay does not flicker off
        // between the old list clearing and the new page arriving.
        if (!show && categoryTransitionInProgress) {

            return;
        }
        boolean temConteudo = adapterFilmes != null && adapterFilmes.getItemCount() > 0;
        // The overlay only blocks input when there is nothing to show yet. With posters already
        // present, the lists stay enabled while loading.
        boolean showOverlay = show && !temConteudo;
        Runnable apply = () -> {
            if (temConteudo) {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (recyclerViewCategorias != null)
                recyclerViewCategorias.setEnabled(!showOverlay);
            if (recyclerViewFilmes != null)
                recyclerViewFilmes.setEnabled(!showOverlay);

            if (!showOverlay && getView() != null && isAdded()) {
                // The nested post plus 80 ms delay lets the RecyclerView lay out the new items
                // before focus is placed on them.
                getView().post(() -> getView().postDelayed(this::requestFocusWhenContentReady, 80L));
            }
        };
        // Views may only be touched on the main thread, so calls from loader threads are
        // marshalled there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            getActivity().runOnUiThread(apply);
        }
    }

    private void beginCategoryTransition() {
        categoryTransitionInProgress = true;
        showLoading(true);
    }

    private void finishCategoryTransition() {
        categoryTransitionInProgress = false;
        showLoading(false);
    }

    private boolean handleCatalogToolbarDpadKey(View toolbarView, int keyCode, KeyEvent event) {
        // Only key-down is handled, so a single press is not processed twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        String source = toolbarView != null ? TouchFocusUtils.describeView(toolbarView) : "toolbar";
        boolean handled = false;
        // DPAD_DOWN from the toolbar tries the first grid poster, then the shared flat-catalog
        // poster search, then any content area, stopping at the first that takes focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (toolbarView != null) {
                toolbarView.clearFocus();
            }
            handled = focusMovieGridPosterFromToolbar(0);
            if (!handled && getActivity() != null) {
                handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(
                        getActivity(),
                        0,
                        this::prepareCatalogPostersForDpad);
            }
            if (!handled) {
                handled = requestContentAreaFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && toolbarView != null && toolbarView.getId() == R.id.et_search_filmes) {
            View favoritos = getView() != null ? getView().findViewById(R.id.btn_sidebar_favoritos) : null;
            if (favoritos != null && favoritos.requestFocus()) {
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && toolbarView != null && toolbarView.getId() == R.id.btn_sidebar_favoritos) {

            if (adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("toolbar_favorites_right_to_categories");
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handled = CatalogDpadNavigation.requestTopNavMenuFocus(getActivity(), R.id.ly_movie);
        }
        CatalogNavDebug.key("MOVIES", source, toolbarView, keyCode, handled,
                "posterFocused=" + isCatalogPosterFocused()
                        + " chipFocused=" + isCatalogCategoryChipFocused());
        return handled;
    }

    /**
     * Focus placement by priority: an existing focus inside the fragment is kept, touch mode
     * cancels restoring, a category change goes to the first poster, then a saved key or position,
     * else the initial poster.
     */
    private void requestFocusWhenContentReady() {
        if (!isAdded() || getView() == null || !isVisible() || !isResumed()) {
            return;
        }
        focusRetryPending = false;
        if (hasManagedFocusWithinFragment()) {
            focusRetryAttempts = 0;
            MigrationFlags.log("FOCUS_RESTORE_SKIPPED screen=MOVIES reason=already_owned category="
                    + getMovieCategoryUiKey(categoriaSelecionada));
            return;
        }
        Context focusContext = getContext();
        if (focusContext == null || !TouchFocusUtils.isControlMode(focusContext)) {
            cancelPendingMovieFocusRestore("content_ready_touch_mode");
            return;
        }
        // The flag is one-shot and is cleared before scheduling so a later content-ready event
        // falls back to normal restore.
        if (focusFirstGridOnNextContentReady) {
            focusFirstGridOnNextContentReady = false;
            scheduleMovieFocusRestore("content_ready_category_change", null, 0, true);
            return;
        }
        if (shouldRestoreFocus) {
            scheduleMovieFocusRestore("content_ready", lastFocusedStableKey, lastFocusedPosition, true);
            return;
        }
        scheduleMovieFocusRestore("content_initial", null, 0, false);
    }

    private void checkAndLoadMore() {
        synchronized (loadMoreLock) {
            // One page request at a time. Nothing is fetched once the source reports no more items
            // or before a category is chosen.
            if (isLoadingMore || isLoadingPage || !hasMoreItems || categoriaSelecionada == null)
                return;
            if (layoutManagerFilmes == null)
                return;
            int totalItems = layoutManagerFilmes.getItemCount();
            if (totalItems == 0)
                return;
            int lastVisible = layoutManagerFilmes.findLastVisibleItemPosition();
            if (lastVisible < 0)
                return;
            // Prefetches when the last visible poster is within 6 of the end; with 40 items,
            // reaching position 34 triggers the next page. Lists of 6 or fewer trigger right away.
            int threshold = Math.max(0, totalItems - 6);
            if (lastVisible >= threshold) {
                loadMoreMovies();
            }
        }
    }

    private void loadMoreMoviesForCategory(String categoria) {
        if (categoria == null)
            return;
        String targetCategory = categoria;
        synchronized (loadMoreLock) {
            // Pagination is reset only when the target differs from the category the current pages
            // belong to; for the same category the next page is appended.
            if (!safeMovieStringEquals(currentCategoryLabelSnapshot, targetCategory)) {
                String categoryId = "Todos".equals(targetCategory) ? null
                        : resolveMovieCategoryId(targetCategory);
                resetMoviePaginationState(targetCategory, categoryId, currentSearch);
            }
        }
        requestMoviePage();
    }

    private void updateAdapterSafely() {
        // Even when the view is gone, the loading flags and the transition are cleared so later
        // loads are not blocked forever.
        if (getActivity() == null || recyclerViewFilmes == null || !isAdded()) {
            Log.w("FilmesFragment", "⚠️ Activity, RecyclerView null ou Fragment não adicionado - não pode atualizar adapter");
            isLoadingMore = false;
            showPaginationLoading(false);
            finishCategoryTransition();
            return;
        }

        if (adapterFilmes == null) {
            adapterFilmes = new ContentWithTitleAdapter(new ArrayList<>(), requireContext());
        }

        if (adapterFilmes != null) {
            int previousItemCount = adapterFilmes.getItemCount();
            int newItemCount = displayedMovies.size();
            final List<ContentItem> newDataList = new ArrayList<>(displayedMovies);

            // Focus is captured before the list is swapped, because the focused child may be
            // rebound to another item afterwards.
            View focusedView = recyclerViewFilmes.getFocusedChild();
            final int preservedFocusPosition;
            String focusedStableKey = null;
            if (focusedView != null) {
                preservedFocusPosition = recyclerViewFilmes.getChildAdapterPosition(focusedView);
                if (preservedFocusPosition >= 0 && preservedFocusPosition < previousItemCount) {
                    try {
                        // The key is read from the new list at the old position, which assumes
                        // paging only appends after existing items.
                        if (preservedFocusPosition < newDataList.size()) {
                            ContentItem focusedItem = newDataList.get(preservedFocusPosition);
                            if (focusedItem != null) {
                                focusedStableKey = buildStableItemKey(focusedItem);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("FilmesFragment", "Erro ao obter item focado: " + e.getMessage());
                    }
                }
            } else {
                preservedFocusPosition = -1;
            }
            final String preservedStableKey = focusedStableKey;

            // Cleared before the post so checkAndLoadMore can queue the next page while this
            // update is pending.
            isLoadingMore = false;

            recyclerViewFilmes.post(() -> {
                try {
                    adapterFilmes.updateList(new ArrayList<>(newDataList));
                    Log.d("FilmesFragment", "✅ Grid atualizado: " + previousItemCount + " → " + newItemCount + " itens");

                    if (preservedStableKey != null && newItemCount > 0) {
                        scheduleMovieFocusRestore(
                                "adapter_update",
                                preservedStableKey,
                                preservedFocusPosition,
                                true);
                    } else if (shouldRestoreFocus && newItemCount > 0) {
                        scheduleMovieFocusRestore(
                                "adapter_restore",
                                lastFocusedStableKey,
                                lastFocusedPosition,
                                true);
                    }
                } catch (Exception e) {
                    Log.e("FilmesFragment", "❌ Erro ao atualizar adapter: " + e.getMessage(), e);
                    try {
                        if (adapterFilmes != null) {
                            adapterFilmes.notifyDataSetChanged();
                        }
                    } catch (Exception e2) {
                        Log.e("FilmesFragment", "❌ Fallback também falhou: " + e2.getMessage());
                    }
                } finally {
                    showPaginationLoading(false);
                    finishCategoryTransition();
                }
                pendingUpdateRunnable = null;
            });
        }
    }

    private synchronized long nextClickTraceId() {
        return ++clickTraceSequence;
    }

    /**
     * Builds a focus key that survives list rebuilds: profile, type and id, preferring the digits
     * of the id, then the raw id, then the title. Returns null when none is available, and then
     * focus is restored by position only.
     */
    private String buildStableItemKey(ContentItem item) {
        if (item == null) {
            return null;
        }
        String profileKey = currentAccountKeySnapshot != null ? currentAccountKeySnapshot : "";
        String type = item.getType() != null ? item.getType() : "";
        String rawId = item.getId() != null ? item.getId().trim() : "";
        // "vod_123" and "123" give the same key, so the same movie matches across sources that
        // prefix ids differently.
        String digitsId = rawId.replaceAll("[^0-9]", "");
        if (!digitsId.isEmpty()) {
            return profileKey + "|MOVIES|" + type + "|" + digitsId;
        }
        if (!rawId.isEmpty()) {
            return profileKey + "|MOVIES|" + type + "|id:" + rawId;
        }
        String title = item.getTitle();
        return title != null ? profileKey + "|MOVIES|" + type + "|t:" + title : null;
    }

    private void loadMoreMovies() {
        // Favoritos is a complete local list and is never paged.
        if (categoriaSelecionada != null && !"Favoritos".equals(categoriaSelecionada)) {
            loadMoreMoviesForCategory(categoriaSelecionada);
        }
    }

    public void loadMovies() {
        if (getContext() != null) {
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(getContext());
            if (xtreamDataManager != null) {
                warmMovieCategoryIdMap(xtreamDataManager.getXtreamService());
            }
        }
        // On return to a screen that already has categories and movies, the UI is restored from
        // memory instead of refetched. The grid is rebuilt on the next frame so views exist first.
        if (dataLoaded && !filmesPorCategoria.isEmpty() && adapterCategorias != null
                && adapterCategorias.getItemCount() > 0) {
            Log.d("FilmesFragment", "✅ Dados já carregados - restaurando estado sem recarregar");
            showLoading(false);

            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                recyclerViewFilmes.post(() -> mostrarFilmesDaCategoria(categoriaSelecionada));
            }

            return;
        }
        // A fresh load comes only from the cache path, with no other source fallback.
        showLoading(true);
        MigrationFlags.log("NO_LEGACY_FALLBACK screen=Filmes");
        loadMoviesFromCache();
    }

}
