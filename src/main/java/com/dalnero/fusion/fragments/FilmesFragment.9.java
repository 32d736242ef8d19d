package com.dalnero.fusion.fragments;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilmesFragment extends Fragment implements FocusableFragment {
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;
    private ExecutorService backgroundExecutor;
    private View emptyView;
    private RecyclerView recyclerViewFilmes;
    private TextView totalFilmes;
    private TextView tvCategoriaSelecionada;
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private List<ContentItem> cachedTodosFilmesFiltrados = null;
    private List<ContentItem> cachedTodosFilmesFonteRef = null;
    private int cachedTodosFilmesFonteSize = -1;
    private String categoriaSelecionada = null;
    private String queryBusca = "";
    private final Set<String> movieCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> movieCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Long> movieCategoryLastAttemptMs = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> pendingMovieOnDemandCategoryNames = new ConcurrentHashMap<>();
    private int currentPage = 0;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private long queryGeneration = 0L;
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private boolean dataLoaded = false;
    private volatile boolean categoryTransitionInProgress = false;

    /**
     * Starts a network fetch for one category. Returns true only when a request was actually
     * issued or deferred by the cooldown path. Every false return leaves the in-flight set
     * unchanged.
     */
    private boolean tryLoadCategoryMoviesOnDemand(String categoria) {
        if (!isAdded() || categoria == null || categoria.trim().isEmpty()) {
            return false;
        }
        if (CatalogSyncManager.isSyncingDomain("MOVIES")) {
            String syncCategoryId = resolveMovieCategoryId(categoria);
            if (syncCategoryId != null && CatalogSyncManager.isCategorySyncedByBackground("MOVIES", syncCategoryId)) {
                List<ContentItem> localItems = filmesPorCategoria.get(categoria);
                int localCount = localItems != null ? localItems.size() : 0;
                // Background sync already covered this category with enough items to show.
                if (localCount >= 24) {
                    Log.d("FilmesFragment",
                            "\ud83d\udd04 tryLoadCategoryMoviesOnDemand blocked for '" + categoria
                            + "' (already synced by background, local=" + localCount + " >= MIN_READY=24)");
                    return false;
                }
                Log.d("FilmesFragment",
                        "\ud83d\udce5 Category '" + categoria
                        + "' synced by background but local incomplete (local=" + localCount
                        + ") \u2014 allowing on-demand to hydrate");
            }
            if (syncCategoryId == null || !CatalogSyncManager.isCategorySyncedByBackground("MOVIES", syncCategoryId)) {
                Log.d("FilmesFragment",
                        "\ud83d\udce1 On-demand allowed for '" + categoria
                        + "' (sync active but category not yet reached)");
            }
        }
        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
        String categoryId = resolveMovieCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return false;
        }
        // The attempt time is recorded before the in-flight check. A blocked duplicate call
        // therefore still restarts the 2.5 s window.
        long now = System.currentTimeMillis();
        Long lastAttemptMs = movieCategoryLastAttemptMs.get(categoryId);
        // Throttle repeated requests for the same category within 2.5 s.
        if (lastAttemptMs != null && now - lastAttemptMs < 2500L) {
            Log.d("FilmesFragment",
                    "\u23f1\ufe0f On-demand throttled para category_id=" + categoryId + " (deltaMs="
                    + (now - lastAttemptMs.longValue()) + ")");
            return false;
        }
        movieCategoryLastAttemptMs.put(categoryId, now);
        // add() returning false means another request for this id is already running. In that case
        // no second request is sent.
        if (!movieCategoryFetchInFlight.add(categoryId)) {
            Log.d("FilmesFragment",
                    "\u23f3 Requisi\u00e7\u00e3o sob demanda j\u00e1 em andamento para category_id="
                    + categoryId);
            return false;
        }
        XtreamCodesService service = dataManager != null ? dataManager.getXtreamService() : null;
        if (service == null) {
            // Every early exit after the add must remove the id again. Otherwise the category
            // would stay marked in flight forever.
            movieCategoryFetchInFlight.remove(categoryId);
            return false;
        }
        XtreamCodesService.CatalogRateLimitStatus rateLimitStatus = service.getCatalogGlobalRateLimitStatus();
        // While the global catalog rate limit is active, no HTTP request is made and the request
        // is deferred instead.
        if (rateLimitStatus.active) {
            movieCategoryFetchInFlight.remove(categoryId);
            return deferMovieOnDemandDuringCooldown(categoria, categoryId, service,
                    rateLimitStatus, "FilmesFragment", "pre_http_guard");
        }
        Log.d("FilmesFragment",
                "\ud83d\udce1 On-demand filmes por category_id=" + categoryId + " para categoria='" + categoria
                + "'");
        startMovieCategoryHydrationUi(categoria, "on_demand");
        service.getMovies(categoryId, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                // Runs on the callback thread. The shared sets are synchronized, so they can be
                // updated here before switching to the UI thread.
                movieCategoryFetchInFlight.remove(categoryId);
                movieCategoryFetchCompleted.add(categoryId);
                String accountKey = getContext() != null
                        ? resolveAccountKey(getContext().getApplicationContext())
                        : null;
                if (accountKey != null) {
                    pendingMovieOnDemandCategoryNames.remove(buildMoviePendingKey(accountKey, categoryId));
                }
                releaseMovieCooldownInteractiveGateIfHeld("movie_on_demand_success");
                List<ContentItem> filteredItems = filterFetchedMoviesForRequestedCategory(categoria, categoryId,
                        items);
                if (filteredItems != null && !filteredItems.isEmpty() && accountKey != null) {
                    Context context = getContext();
                    if (context != null) {
                        // The copy is handed to the background persist so later changes to
                        // filteredItems don't affect what gets stored.
                        List<ContentItem> itemsToPersist = new ArrayList<>(filteredItems);
                        executeInBackground(() -> CatalogSyncManager.persistOnDemandCategoryItems(context.getApplicationContext(),
                                accountKey, "MOVIES", categoryId, categoria, itemsToPersist));
                    }
                }
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        if (isAdded() && getActivity() != null) {
                            finishCategoryTransition();
                            // The unfiltered items are merged into the UI, while only the filtered
                            // subset is persisted.
                            mergeOnDemandMovies(categoria, items);
                            finishMovieCategoryHydrationUi(categoria,
                                    items != null ? items.size() : 0, "on_demand");
                            // Rebinds only if the user is still on this category. A late response
                            // for an older category just updates the cached data.
                            if (categoria.equals(categoriaSelecionada)) {
                                synchronized (loadMoreLock) {
                                    // The cleared list and reset flag make
                                    // mostrarFilmesDaCategoria rebuild from page zero instead of
                                    // appending.
                                    displayedMovies.clear();
                                    isLoadingMore = false;
                                }
                                mostrarFilmesDaCategoria(categoria);
                            } else {
                                Log.d("FilmesFragment",
                                        "\u21aa\ufe0f On-demand conclu\u00eddo para categoria antiga '"
                                        + categoria + "' (atual='" + categoriaSelecionada
                                        + "') - sem rebind de UI");
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                movieCategoryFetchInFlight.remove(categoryId);
                // A deferred rate-limit error while the limit is still active is rescheduled. The
                // pending name and gate are kept, and no failure UI is shown.
                if (service.isCatalogDeferredRateLimitError(error)) {
                    XtreamCodesService.CatalogRateLimitStatus errorRateLimitStatus = service.getCatalogGlobalRateLimitStatus();
                    if (errorRateLimitStatus.active) {
                        deferMovieOnDemandDuringCooldown(categoria, categoryId, service,
                                errorRateLimitStatus, "FilmesFragment", "callback_error_deferred");
                        return;
                    }
                }
                String accountKey = getContext() != null
                        ? resolveAccountKey(getContext().getApplicationContext())
                        : null;
                if (accountKey != null) {
                    pendingMovieOnDemandCategoryNames.remove(buildMoviePendingKey(accountKey, categoryId));
                }
                releaseMovieCooldownInteractiveGateIfHeld("movie_on_demand_error");
                if (isAdded() && getActivity() != null) {
                    // Unlike the success path, this block does not recheck isAdded inside the UI
                    // runnable.
                    requireActivity().runOnUiThread(() -> {
                        finishCategoryTransition();
                        failMovieCategoryHydrationUi(categoria, "on_demand");
                        MigrationFlags.log("MOVIE_CATEGORY_ROOM_MISS categoryId=" + categoryId
                                + " roomCount=0 hydrated="
                                + isMovieCategoryHydrated(categoria, null) + " syncActive="
                                + CatalogSyncManager.isSyncingDomain("MOVIES") + " categoryPending="
                                + isMovieCategoryPending(categoria, 0)
                                + " fetchConfirmed=false generation=" + queryGeneration
                                + " reason=on_demand_error");
                        Log.w("FilmesFragment",
                                "\u274c On-demand filmes falhou para category_id=" + categoryId + ": " + error);
                    });
                }
            }
        });
        return true;
    }

    private void atualizarTopo() {
        if (tvCategoriaSelecionada == null || totalFilmes == null) {
            return;
        }
        if (categoriaSelecionada == null) {
            tvCategoriaSelecionada.setText("Geral");
            totalFilmes.setText("0");
            return;
        }
        String displayLabel = CategorySidebarUi.sanitizeLabelForDisplay(categoriaSelecionada);
        tvCategoriaSelecionada.setText(displayLabel == null ? categoriaSelecionada : displayLabel);
        int total;
        if (queryBusca != null && !queryBusca.trim().isEmpty()) {
            total = displayedMovies.size();
        } else if ("Favoritos".equals(categoriaSelecionada) || "Recentes".equals(categoriaSelecionada)) {
            total = displayedMovies.size();
        } else if ("Todos".equals(categoriaSelecionada)) {
            total = getBestKnownMoviesTotalCount();
        } else {
            Integer categoryCount = resolveMovieCategoryDisplayCount(categoriaSelecionada, null);
            total = categoryCount != null ? categoryCount.intValue() : displayedMovies.size();
        }
        totalFilmes.setText(String.valueOf(total));
    }

    private void mostrarFavoritos() {
        categoriaSelecionada = "Favoritos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Favoritos");
        }
        if (dataLoaded && todosFilmes != null && !todosFilmes.isEmpty()) {
            try {
                List<ContentItem> favoritos = FavoritesManager.getInstance(requireContext())
                        .getFavoritesByType(todosFilmes, "movie");
                enrichFavoritesArtwork(favoritos, todosFilmes);
                currentPage = 0;
                displayedMovies.clear();
                displayedMovies.addAll(favoritos);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (adapterFilmes != null) {
                            adapterFilmes.updateList(new ArrayList<>(displayedMovies));
                        }
                        atualizarTopo();
                        if (emptyView != null) {
                            emptyView.setVisibility(favoritos.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                        if (recyclerViewFilmes != null) {
                            recyclerViewFilmes.setVisibility(favoritos.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("FilmesFragment", "\u274c Erro ao mostrar favoritos", e);
                displayedMovies.clear();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (adapterFilmes != null) {
                            adapterFilmes.updateList(new ArrayList<>());
                        }
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        if (recyclerViewFilmes != null) {
                            recyclerViewFilmes.setVisibility(View.GONE);
                        }
                    });
                }
            }
            return;
        }
        // Data not ready yet: keep the list visible with its loading state.
        showLoading(true);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setVisibility(View.VISIBLE);
        }
    }

    private void mostrarTodosFilmes() {
        if ("Todos".equals(categoriaSelecionada) && !displayedMovies.isEmpty() && !isLoadingMore && !isLoadingPage
                && !categoryTransitionInProgress) {
            if (adapterFilmes != null && adapterFilmes.getItemCount() > 0) {
                Log.d("CatSwitch-Filmes", "IGNORADO (duplicado): 'Todos' j\u00e1 selecionada e exibindo conte\u00fado");
                return;
            }
        }
        categoriaSelecionada = "Todos";
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory("Todos");
        }
        resetMoviePaginationState("Todos", null, "");
        requestMoviePage();
    }

    /**
     * Sorts the list in place, so the caller's list is mutated. Null lists and lists with fewer
     * than two items are left untouched.
     */
    private void sortByReleaseDateDescInPlace(List<ContentItem> items) {
        if (items == null || items.size() < 2) {
            return;
        }
        try {
            // Second is compared to first, so the newest item comes first.
            Collections.sort(items,
                    (first, second) -> Long.compare(extractDateSortable(second), extractDateSortable(first)));
        } catch (Exception ignored) {
            // Sorting is best effort; the original order is kept on failure.
        }
    }

    private void sortAllMovieCategoriesByReleaseDateDesc(Map<String, List<ContentItem>> categoriesMap) {
        if (categoriesMap == null || categoriesMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<ContentItem>> entry : categoriesMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (!"Recentes".equals(key) && !"Favoritos".equals(key) && !"Todos".equals(key)) {
                sortByReleaseDateDescInPlace(entry.getValue());
            }
        }
    }

    /**
     * Builds a descending-sort key for movies. The order of preference is added timestamp, then
     * release date, then year, then numeric id. A null item gives 0.
     */
    private long extractDateSortable(ContentItem item) {
        if (item == null) {
            return 0L;
        }
        // A positive added timestamp takes priority over the release date. Those items are
        // compared by epoch millis, not by the date-encoded key.
        long addedTimestamp = item.getAddedTimestamp();
        if (addedTimestamp > 0L) {
            return addedTimestamp;
        }
        long numericId = extractNumericId(item);
        String releaseDate = null;
        try {
            releaseDate = item.getReleaseDate();
        } catch (Exception ignored) {
        }
        Integer releaseYear = parseYear(releaseDate);
        if (releaseYear != null) {
            // Sort key: yyyyMMdd shifted left, with the numeric id as tie-breaker.
            int month = 1;
            int day = 1;
            boolean monthParsed = true;
            // A malformed month keeps month = 1 and also skips parsing the day. A date like
            // "2021-xx-15" therefore sorts as 2021-01-01.
            try {
                if (releaseDate != null && releaseDate.length() >= 7) {
                    month = Integer.parseInt(releaseDate.substring(5, 7));
                }
            } catch (Exception ignored) {
                monthParsed = false;
            }
            if (monthParsed) {
                try {
                    if (releaseDate != null && releaseDate.length() >= 10) {
                        day = Integer.parseInt(releaseDate.substring(8, 10));
                    }
                } catch (Exception ignored) {
                }
            }
            // Sort key layout: (yyyyMMdd) * 1e9 + (numeric id mod 1e9). Example: 2021-03-15 with
            // id 4567 gives 20210315 * 1e9 + 4567 = 20210315000004567. Newer dates therefore
            // always outrank older ones, and the id only breaks ties within one day.
            return (releaseYear.intValue() * 10000L + month * 100L + day) * 1000000000L + numericId % 1000000000L;
        }
        try {
            Integer year = parseYear(item.getYear());
            if (year != null) {
                // With only a year known, the year is scaled by 1e13 so it lands on the same scale
                // as yyyy0000 * 1e9. Example: 2021 -> 20210000000000000 + id. This ranks just
                // below any full date in that same year.
                return year.intValue() * 10000000000000L + numericId % 1000000000L;
            }
        } catch (Exception ignored) {
        }
        // With no timestamp and no parseable year, the plain numeric id decides the order. Such an
        // item sorts below every dated item with a realistic year.
        return numericId;
    }

    /**
     * Turns an id into a long for tie-breaking. Null, blank or unparseable ids give 0. An
     * all-digit id too long for a long also gives 0.
     */
    private long extractNumericId(ContentItem item) {
        if (item == null) {
            return 0L;
        }
        String id = null;
        try {
            id = item.getId();
        } catch (Exception ignored) {
        }
        if (id == null) {
            return 0L;
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty()) {
            return 0L;
        }
        boolean allDigits = true;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                allDigits = false;
                break;
            }
        }
        if (allDigits) {
            try {
                return Long.parseLong(trimmed);
            } catch (Exception ignored) {
                return 0L;
            }
        }
        // Mixed id: use the first run of digits, capped at 18 digits to stay within a long.
        long value = 0L;
        int digitCount = 0;
        boolean inDigits = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                // Digits beyond the 18th are consumed but ignored. Example: "ab12cd34" yields 12,
                // because parsing stops at the first non-digit after the digits.
                if (digitCount < 18) {
                    value = value * 10L + (c - '0');
                    digitCount++;
                }
                inDigits = true;
            } else if (inDigits) {
                return value;
            }
        }
        return value;
    }

    /**
     * Reads only the first four characters. "2021-03-15" gives 2021. "99" and "abcd" give null.
     */
    private Integer parseYear(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() < 4) {
            return null;
        }
        try {
            return Integer.parseInt(trimmed.substring(0, 4));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recreates the single-thread executor if it was never created or was shut down. A rejected
     * task is logged and dropped.
     */
    private void executeInBackground(Runnable task) {
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        try {
            backgroundExecutor.execute(task);
        } catch (Exception e) {
            Log.e("FilmesFragment", "\ud83d\udca5 Erro ao executar tarefa em background", e);
        }
    }

    /**
     * Memoizes the adult-filtered list. A hit requires the same source instance with the same
     * size, so an in-place edit that keeps the size is not detected.
     */
    private List<ContentItem> getTodosFilmesFiltradosCached(List<ContentItem> origem) {
        if (origem != null && !origem.isEmpty()) {
            if (cachedTodosFilmesFiltrados != null && cachedTodosFilmesFonteRef == origem
                    && cachedTodosFilmesFonteSize == origem.size()) {
                return cachedTodosFilmesFiltrados;
            }
            List<ContentItem> filtered = new ArrayList<>(origem.size());
            boolean removedAny = false;
            for (ContentItem item : origem) {
                if (isAdultContent(item)) {
                    removedAny = true;
                    continue;
                }
                filtered.add(item);
            }
            // Reuse the source list when nothing had to be filtered out.
            cachedTodosFilmesFiltrados = removedAny ? filtered : origem;
            cachedTodosFilmesFonteRef = origem;
            cachedTodosFilmesFonteSize = origem.size();
            return cachedTodosFilmesFiltrados;
        }
        // A null or empty source always yields a fresh empty list and resets the cache key.
        cachedTodosFilmesFiltrados = new ArrayList<>();
        cachedTodosFilmesFonteRef = origem;
        cachedTodosFilmesFonteSize = 0;
        return cachedTodosFilmesFiltrados;
    }

    private void handleFavoriteToggle(ContentItem filme) {
        if (filme == null) {
            return;
        }
        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        if (favoritesManager.isFavorite(filme)) {
            favoritesManager.removeFavorite(filme);
            Toast.makeText(requireContext(), "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoritesManager.addFavorite(filme);
            Toast.makeText(requireContext(), "Adicionado aos favoritos \u2764\ufe0f", Toast.LENGTH_SHORT).show();
            // Adding a favorite while viewing Favoritos refreshes that list directly and skips the
            // category sidebar update.
            if ("Favoritos".equals(categoriaSelecionada)) {
                mostrarFavoritos();
                return;
            }
        }
        // Removal, or addition from another category, refreshes the sidebar counts. The current
        // list is then rebound so the heart state updates.
        atualizarListaCategorias();
        if ("Favoritos".equals(categoriaSelecionada)) {
            mostrarFavoritos();
        } else if (adapterFilmes != null) {
            adapterFilmes.updateList(new ArrayList<>(displayedMovies));
        }
    }
}
