package com.dalnero.fusion.fragments;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategoryGroupParser;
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

public class FilmesFragment extends Fragment implements FocusableFragment {
    private static final String TAG = "FilmesFragment";

    private static final String XTREAM_PREFS_NAME = "XtreamDataCache";
    private static final String PREF_LAST_SUCCESS_MOVIES_COUNT = "last_movies_count";
    private static final int ON_DEMAND_TOTAL_SUFFICIENCY_MIN_MOVIES = 120;
    private static final float ON_DEMAND_TOTAL_SUFFICIENCY_RATIO_MOVIES = 0.95f;
    private static final int ON_DEMAND_LOCAL_SUFFICIENCY_MIN_MOVIES = 12;
    private static final int ON_DEMAND_GLOBAL_LARGE_TOTAL_MIN_MOVIES = 500;

    private View emptyView;
    private RecyclerView recyclerViewFilmes;
    private List<ContentItem> todosFilmes = new ArrayList<>();
    private Map<String, List<ContentItem>> filmesPorCategoria = new ConcurrentHashMap<>();
    private boolean todosFilmesCacheado = false;

    // Guard to prevent concurrent hydration calls
    private volatile boolean isHydratingMovies = false;

    private String categoriaSelecionada = null;

    private volatile boolean isLoadingMore = false;
    private long queryGeneration = 0L;
    private final Object loadMoreLock = new Object();
    private List<ContentItem> displayedMovies = new ArrayList<>();
    private final Map<String, String> movieCategoryIdsByName = new ConcurrentHashMap<>();
    private final Set<String> movieCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> movieCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> pendingMovieOnDemandCategoryNames = new ConcurrentHashMap<>();
    private volatile boolean movieCooldownInteractiveGateHeld = false;
    private volatile String movieCooldownInteractiveGateAccountKey = null;

    private enum CategoryUiState {
        READY,
        COLD,
        LOADING_CATEGORY,
        EMPTY_CONFIRMED,
        ERROR
    }

    private void failMovieCategoryHydrationUi(String categoria, String source) {
        setMovieCategoryUiState(categoria, CategoryUiState.ERROR);
        MigrationFlags.log("CATEGORY_HYDRATION_END domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " items=0 source=" + source + "_error");
        syncMovieCategoryAdapterState();
    }

    private String buildMoviePendingKey(String accountKey, String categoryId) {
        // Null parts become "none", so keys stay well-formed. A real account or category literally
        // named "none" would collide with them.
        String safeAccount = accountKey == null ? "none" : accountKey;
        String safeCategory = categoryId == null ? "none" : categoryId;
        return safeAccount + "|" + safeCategory;
    }

    private void clearPendingMovieOnDemandForAccount(String accountKey, String keepKey) {
        // A blank account clears the pending entries of every account.
        if (accountKey == null || accountKey.trim().isEmpty()) {
            pendingMovieOnDemandCategoryNames.clear();
            return;
        }
        String accountPrefix = accountKey + "|";
        for (String pendingKey : new ArrayList<>(pendingMovieOnDemandCategoryNames.keySet())) {
            if (pendingKey != null && pendingKey.startsWith(accountPrefix)
                    && (keepKey == null || !keepKey.equals(pendingKey))) {
                pendingMovieOnDemandCategoryNames.remove(pendingKey);
            }
        }
    }

    private void releaseMovieCooldownInteractiveGateIfHeld(String reason) {
        // With no context the gate can't be released through CatalogSyncManager, so only the local
        // flags are reset.
        if (!movieCooldownInteractiveGateHeld || getContext() == null) {
            movieCooldownInteractiveGateHeld = false;
            movieCooldownInteractiveGateAccountKey = null;
            return;
        }
        String accountKey = movieCooldownInteractiveGateAccountKey;
        // Flags are cleared before the release call, so a repeated call does not release twice.
        movieCooldownInteractiveGateHeld = false;
        movieCooldownInteractiveGateAccountKey = null;
        if (accountKey != null && !accountKey.trim().isEmpty()) {
            CatalogSyncManager.releaseInteractiveCatalogGate(
                    requireContext().getApplicationContext(), accountKey, reason);
        }
    }

    private void clearPendingMovieOnDemandState(String reason) {
        pendingMovieOnDemandCategoryNames.clear();
        releaseMovieCooldownInteractiveGateIfHeld(reason);
    }

    private void markMovieCategoryDeferredUi(String categoria,
            XtreamCodesService.CatalogRateLimitStatus status,
            String source,
            String reason) {
        // Deferred categories show as loading rather than error, so the screen waits for the
        // cooldown to end instead of showing a failure.
        setMovieCategoryUiState(categoria, CategoryUiState.LOADING_CATEGORY, 0, false, "deferred_rate_limit");
        MigrationFlags.log("CATEGORY_REQUEST_DEFERRED domain=MOVIES categoryId=" + getMovieCategoryLogId(categoria)
                + " retryAfterMs=" + status.retryAfterMs
                + " rateLimitUntilMs=" + status.rateLimitUntilMs
                + " source=" + source
                + " reason=" + reason
                + " generation=" + queryGeneration);
        syncMovieCategoryAdapterState();
        // Visibility is changed only for the selected category. Deferring a background category
        // leaves the screen alone.
        if (categoria.equals(categoriaSelecionada)) {
            showLoading(true);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerViewFilmes != null) {
                recyclerViewFilmes.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean deferMovieOnDemandDuringCooldown(String categoria,
            String categoryId,
            XtreamCodesService service,
            XtreamCodesService.CatalogRateLimitStatus status,
            String source,
            String reason) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        Context appContext = requireContext().getApplicationContext();
        String accountKey = resolveAccountKey(appContext);
        // Without an account the request is not deferred, and the caller is told so by the false
        // return.
        if (accountKey == null || accountKey.isEmpty()) {
            return false;
        }

        String pendingKey = buildMoviePendingKey(accountKey, categoryId);
        // Keeps at most one pending category per account. Pending entries for other categories of
        // this account are dropped, except this key.
        clearPendingMovieOnDemandForAccount(accountKey, pendingKey);
        pendingMovieOnDemandCategoryNames.put(pendingKey, categoria);
        // Acquires the gate at most once per account. A different account triggers a new acquire
        // without releasing the old one here.
        if (!movieCooldownInteractiveGateHeld
                || !accountKey.equals(movieCooldownInteractiveGateAccountKey)) {
            CatalogSyncManager.acquireInteractiveCatalogGate(
                    appContext,
                    accountKey,
                    "movie_on_demand_rate_limit_pending");
            movieCooldownInteractiveGateHeld = true;
            movieCooldownInteractiveGateAccountKey = accountKey;
        }
        markMovieCategoryDeferredUi(categoria, status, source, reason);
        return true;
    }

    private void handleMovieRateLimitReleased(Intent intent) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        String rateLimitAccount = intent.getStringExtra("catalog_rate_limit_account");
        String currentAccountKey = resolveAccountKey(requireContext().getApplicationContext());
        if (rateLimitAccount == null || !rateLimitAccount.equals(currentAccountKey)) {
            return;
        }

        String selectedCategory = categoriaSelecionada;
        String categoryId = resolveMovieCategoryId(selectedCategory);
        // Nothing selected, or no known id, means no pending work can match, so the gate is
        // released.
        if (selectedCategory == null || categoryId == null) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_no_category");
            return;
        }

        String pendingKey = buildMoviePendingKey(rateLimitAccount, categoryId);
        if (!pendingMovieOnDemandCategoryNames.containsKey(pendingKey)) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_no_pending");
            return;
        }

        XtreamDataManager dataManager = XtreamDataManager.getInstance(requireContext());
        XtreamCodesService service = dataManager != null ? dataManager.getXtreamService() : null;
        if (service == null) {
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_service_missing");
            return;
        }

        XtreamCodesService.CatalogRateLimitStatus status = service.getCatalogGlobalRateLimitStatus();
        // Still rate-limited: the pending entry and the gate are kept for the next release
        // broadcast.
        if (status.active) {
            return;
        }

        MigrationFlags.log("INTERACTIVE_CATEGORY_RESUMED domain=MOVIES categoryId="
                + getMovieCategoryLogId(selectedCategory)
                + " source=broadcast reason=cooldown_released generation=" + queryGeneration);
        List<ContentItem> cachedItems = filmesPorCategoria.get(selectedCategory);
        // Data may have arrived by another path during the cooldown. In that case it is shown
        // directly instead of fetching.
        if (cachedItems != null && !cachedItems.isEmpty()) {
            pendingMovieOnDemandCategoryNames.remove(pendingKey);
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_room_ready");
            showLoading(false);
            // Re-checks the field because it can change during this handler.
            if (selectedCategory.equals(categoriaSelecionada)) {
                synchronized (loadMoreLock) {
                    displayedMovies.clear();
                    isLoadingMore = false;
                }
                mostrarFilmesDaCategoria(selectedCategory);
            }
            return;
        }
        // The pending entry and the gate are cleared only when no fetch started. A started fetch
        // keeps them.
        if (!tryLoadCategoryMoviesOnDemand(selectedCategory)) {
            pendingMovieOnDemandCategoryNames.remove(pendingKey);
            releaseMovieCooldownInteractiveGateIfHeld("movie_rate_limit_release_noop");
        }
    }

    private void warmMovieCategoryIdMap(XtreamCodesService service) {
        if (service == null)
            return;
        service.getMovieCategories(new XtreamCodesService.XtreamCategoriesCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.Category> categories) {
                // Locked so a whole category list is written as one batch. Readers in
                // resolveMovieCategoryId do not take this lock and may see a partial map.
                synchronized (movieCategoryIdsByName) {
                    for (XtreamCodesService.Category category : categories) {
                        if (category == null || category.name == null || category.id == null) {
                            continue;
                        }
                        String key = normalizeCategoryLookupKey(category.name);
                        // Names that normalize to an empty key are skipped, since lookups never
                        // accept an empty key.
                        if (!key.isEmpty()) {
                            movieCategoryIdsByName.put(key, category.id);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "N\u00e3o foi poss\u00edvel mapear category_id de filmes: " + error);
            }
        });
    }

    private String resolveMovieCategoryId(String categoryTitle) {
        String lookupKey = normalizeCategoryLookupKey(categoryTitle);
        if (lookupKey.isEmpty()) {
            return null;
        }
        String mappedId = movieCategoryIdsByName.get(lookupKey);
        if (mappedId != null && !mappedId.trim().isEmpty()) {
            return mappedId;
        }
        // Iterates a copy so warmMovieCategoryIdMap can add entries from its callback while this
        // loop runs.
        for (Map.Entry<String, String> entry : new HashMap<>(movieCategoryIdsByName).entrySet()) {
            String key = entry.getKey();
            if (key != null && !key.isEmpty()
                    && (lookupKey.equals(key) || lookupKey.endsWith(key) || key.endsWith(lookupKey))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoria, List<ContentItem> localItems) {
        if (categoria == null || categoria.trim().isEmpty()) {
            return false;
        }
        if ("Todos".equals(categoria) || "Favoritos".equals(categoria)) {
            return false;
        }
        if (CatalogSyncManager.isSyncingDomain("MOVIES")) {
            String catId = resolveMovieCategoryId(categoria);
            // While a background sync already owns this category, 24 local items count as enough.
            // Fewer still fall through to the checks below, so a partially synced category can be
            // completed on demand.
            if (catId != null && CatalogSyncManager.isCategorySyncedByBackground("MOVIES", catId)) {
                int localCount = (localItems != null) ? localItems.size() : 0;
                int MIN_READY = 24;
                if (localCount >= MIN_READY) {
                    Log.d(TAG, "\ud83d\udd04 On-demand suppressed for '" + categoria + "' (already synced by background, local=" + localCount + " >= MIN_READY=" + MIN_READY + ")");
                    return false;
                }
                Log.d(TAG, "\ud83d\udce5 shouldComplete: synced by background but local incomplete for '" + categoria + "' (local=" + localCount + ") \u2014 allowing on-demand");
            }
        }
        if (localItems != null && !localItems.isEmpty()) {
            Context context = getContext();
            XtreamDataManager dataManager = context != null ? XtreamDataManager.getInstance(context) : null;
            XtreamDataManager.LoadState moviesState = dataManager != null ? dataManager.getMoviesState()
                    : XtreamDataManager.LoadState.IDLE;
            boolean fullCatalogReady = moviesState == XtreamDataManager.LoadState.READY;
            // Despite the name, this is true only while the load is LOADING or ended in ERROR. A
            // READY state leaves it false.
            boolean moviesLoadCompleted = moviesState == XtreamDataManager.LoadState.ERROR
                    || moviesState == XtreamDataManager.LoadState.LOADING;
            boolean moviesFullCatalogReady = dataManager != null && dataManager.isFullCatalogReady();
            int persistedMoviesCount = 0;
            if (context != null) {
                try {
                    persistedMoviesCount = context
                            .getSharedPreferences(XTREAM_PREFS_NAME, Context.MODE_PRIVATE)
                            .getInt(PREF_LAST_SUCCESS_MOVIES_COUNT, 0);
                } catch (Exception ignored) {
                }
            }
            int totalMovies = todosFilmes != null ? todosFilmes.size() : 0;
            int categoryItemsCount = localItems.size();
            boolean hasPersistedGlobalBaseline = persistedMoviesCount > 0;
            // Example: with a persisted count of 1000, the bar is max(120, (int)(1000 * 0.95)) =
            // 950, so 949 loaded movies is not "fully ready". With a persisted count of 100 the
            // bar is 120, not 95.
            boolean totalIsFullyReady = totalMovies > 0
                    && hasPersistedGlobalBaseline
                    && totalMovies >= Math.max(
                            ON_DEMAND_TOTAL_SUFFICIENCY_MIN_MOVIES,
                            (int) (persistedMoviesCount * ON_DEMAND_TOTAL_SUFFICIENCY_RATIO_MOVIES));

            String catId = resolveMovieCategoryId(categoria);
            boolean isCategoryInFlight = catId != null && movieCategoryFetchInFlight.contains(catId);
            boolean isCategoryCompleted = catId != null && movieCategoryFetchCompleted.contains(catId);
            boolean globalTotalLooksLarge = totalMovies >= ON_DEMAND_GLOBAL_LARGE_TOTAL_MIN_MOVIES;
            boolean categoryHasMeaningfulItems = categoryItemsCount >= ON_DEMAND_LOCAL_SUFFICIENCY_MIN_MOVIES;
            boolean localSufficiency = categoryHasMeaningfulItems
                    && (hasPersistedGlobalBaseline || globalTotalLooksLarge || moviesFullCatalogReady);

            // Poucos itens locais e catálogo global incerto: força a busca sob demanda.
            if (!isHydratingMovies && !isCategoryInFlight && !isCategoryCompleted && !localSufficiency
                    && (moviesLoadCompleted
                            || (!moviesFullCatalogReady && !globalTotalLooksLarge)
                            || (!hasPersistedGlobalBaseline && !globalTotalLooksLarge))) {
                Log.w(TAG, "\u26a0\ufe0f For\u00e7ando on-demand para '" + categoria + "' (fullCatalogReady=" + moviesFullCatalogReady
                        + ", state=" + moviesState + ", total=" + totalMovies
                        + ", persisted=" + persistedMoviesCount + ")");
                return true;
            }

            boolean completeLocalBaseline = fullCatalogReady && (globalTotalLooksLarge || moviesFullCatalogReady || hasPersistedGlobalBaseline);
            // Any one sign of sufficient local data skips the fetch, unless a hydration run is
            // active.
            if (!isHydratingMovies && (completeLocalBaseline || totalIsFullyReady || localSufficiency || isCategoryCompleted || isCategoryInFlight)) {
                Log.d(TAG, "\u2705 Skip on-demand para '" + categoria + "' (dados locais suficientes, total="
                        + totalMovies + ", persisted=" + persistedMoviesCount + ")");
                return false;
            }
        }

        Context context = getContext();
        boolean strictRenderingEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(context);
        // A hydration run turns on-demand on even when the flag is off.
        boolean strictOnDemandEnabled = MigrationFlags.isStrictCategoryOnDemandEnabled(context) || isHydratingMovies;
        if (!strictOnDemandEnabled) {
            return false;
        }
        String categoryId = resolveMovieCategoryId(categoria);
        if (categoryId == null || categoryId.trim().isEmpty()) {
            return false;
        }
        if (strictRenderingEnabled && movieCategoryFetchInFlight.contains(categoryId)) {
            return false;
        }
        // Once a category id is marked completed it is never fetched again on demand by this path.
        return !movieCategoryFetchCompleted.contains(categoryId);
    }

    private void mergeOnDemandMovies(String requestedCategory, List<ContentItem> fetchedItems) {
        String categoryId = resolveMovieCategoryId(requestedCategory);
        List<ContentItem> trustedItems = filterFetchedMoviesForRequestedCategory(
                requestedCategory, categoryId, fetchedItems);

        // Mantém a lista local quando ela tem mais itens que a recebida.
        List<ContentItem> existingItems = filmesPorCategoria.get(requestedCategory);
        // Keeps the larger list, so a short or partial on-demand response never shrinks a category
        // already shown. Ties go to the fetched list.
        if (existingItems != null && existingItems.size() > trustedItems.size()) {
            trustedItems = existingItems;
        }
        // Runs before the empty check, so an empty fetch still records the category, as an empty
        // list unless a non-empty one already existed.
        filmesPorCategoria.put(requestedCategory, trustedItems);

        if (trustedItems.isEmpty()) {
            return;
        }

        Map<String, ContentItem> byId = new HashMap<>();
        for (ContentItem movie : todosFilmes) {
            if (movie != null && movie.getId() != null) {
                byId.put(movie.getId(), movie);
            }
        }

        for (ContentItem movie : trustedItems) {
            // Adult items are skipped only for the global list. They stay in the category list
            // stored above.
            if (movie == null || isAdultContent(movie)) {
                continue;
            }
            String movieId = movie.getId();
            // Items without an id can't be deduplicated. They are appended every time, so repeated
            // merges can duplicate them.
            if (movieId == null) {
                todosFilmes.add(movie);
                continue;
            }

            ContentItem existing = byId.get(movieId);
            if (existing == null) {
                todosFilmes.add(movie);
                byId.put(movieId, movie);
            } else {
                boolean beforeHasPoster = hasAnyPoster(existing);
                enrichMovieItem(existing, movie);
                Log.d(TAG, "FAVORITES_IMAGE_MERGE domain=movie id=" + movieId
                        + " source=ondemand beforeHasPoster=" + beforeHasPoster
                        + " afterHasPoster=" + hasAnyPoster(existing));
            }
        }

        filmesPorCategoria.put("Todos", todosFilmes);
        todosFilmesCacheado = true;
    }

    private List<ContentItem> filterFetchedMoviesForRequestedCategory(String requestedCategory,
            String requestedCategoryId, List<ContentItem> fetchedItems) {
        // Always returns a new list, so the caller may store it without aliasing the fetched list,
        // except in the trust-id branch below, which also returns a copy.
        if (fetchedItems == null || fetchedItems.isEmpty()) {
            return new ArrayList<>();
        }

        String requestedExactKey = normalizeCategoryExactKey(requestedCategory);
        String requestedLookupKey = normalizeCategoryLookupKey(requestedCategory);
        String requestedId = requestedCategoryId != null ? requestedCategoryId.trim() : "";
        List<ContentItem> matched = new ArrayList<>();

        for (ContentItem item : fetchedItems) {
            if (item == null)
                continue;
            String group = item.getGroup();
            // A blank group can't be checked, so the item is kept only when an id was requested,
            // on the trust that the server filtered by that id.
            if (group == null || group.trim().isEmpty()) {
                if (!requestedId.isEmpty()) {
                    matched.add(item);
                }
                continue;
            }
            String trimmedGroup = group.trim();
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(trimmedGroup);
            // parsed.id is compared first, and the raw group is also accepted when it is just the
            // id.
            boolean idMatches = !requestedId.isEmpty()
                    && (requestedId.equals(parsed.id) || requestedId.equals(trimmedGroup));
            boolean nameMatches = (!requestedExactKey.isEmpty() && requestedExactKey.equals(normalizeCategoryExactKey(parsed.name)))
                    || (!requestedLookupKey.isEmpty()
                            && requestedLookupKey.equals(normalizeCategoryLookupKey(parsed.name)));
            if (idMatches || nameMatches) {
                matched.add(item);
            }
        }

        // If nothing matched by id or name but the category id is known, every fetched item is
        // kept and its group is rewritten in place to the canonical form. This mutates the
        // caller's items, not copies.
        if (matched.isEmpty() && !requestedId.isEmpty()) {
            String canonicalRequestedGroup = CategoryGroupParser.toCanonical(requestedId, requestedCategory);
            for (ContentItem item : fetchedItems) {
                if (item == null)
                    continue;
                item.setGroup(canonicalRequestedGroup);
            }
            MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=MOVIES categoryId=" + requestedId
                    + " fetchedItems=" + fetchedItems.size()
                    + " reason=no_category_match_after_parse");
            return new ArrayList<>(fetchedItems);
        }
        return matched;
    }

    private void enrichMovieItem(ContentItem target, ContentItem source) {
        if (target == null || source == null) {
            return;
        }

        if (isBlank(target.getServerPosterUrl()) && !isBlank(source.getServerPosterUrl())) {
            target.setServerPosterUrl(source.getServerPosterUrl());
        }
        if (isBlank(target.getPosterUrl()) && !isBlank(source.getPosterUrl())) {
            target.setPosterUrl(source.getPosterUrl());
        }
        if (isBlank(target.getBackdropUrl()) && !isBlank(source.getBackdropUrl())) {
            target.setBackdropUrl(source.getBackdropUrl());
        }
        if (isBlank(target.getLogo()) && !isBlank(source.getLogo())) {
            target.setLogo(source.getLogo());
        }
        if (isBlank(target.getDescription()) && !isBlank(source.getDescription())) {
            target.setDescription(source.getDescription());
        }
    }

    /**
     * Any non-blank artwork field counts here, unlike hasUsableArtwork, which also checks that it
     * is a real URL.
     */
    private boolean hasAnyPoster(ContentItem item) {
        if (item == null)
            return false;
        return !isBlank(item.getServerPosterUrl()) ||
                !isBlank(item.getPosterUrl()) ||
                !isBlank(item.getBackdropUrl()) ||
                !isBlank(item.getLogo());
    }

    private boolean hasUsableArtwork(ContentItem item) {
        if (item == null) {
            return false;
        }
        return isUsableArtworkUrl(item.getServerPosterUrl())
                || isUsableArtworkUrl(item.getPosterUrl())
                || isUsableArtworkUrl(item.getBackdropUrl())
                || isUsableArtworkUrl(item.getLogo());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Only absolute http(s) URLs count as usable. Relative paths and other schemes are rejected.
     */
    private boolean isUsableArtworkUrl(String value) {
        if (isBlank(value)) {
            return false;
        }
        String trimmed = value.trim().toLowerCase();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return false;
        }
        // Rejects any URL containing "null" anywhere, including a literal "null" path segment
        // produced by string concatenation, as well as placeholder hosts.
        return !trimmed.contains("via.placeholder.com") && !trimmed.contains("null");
    }

    private void enrichFavoritesArtwork(List<ContentItem> favoritos, List<ContentItem> allMovies) {
        if (favoritos == null || favoritos.isEmpty() || allMovies == null || allMovies.isEmpty()) {
            return;
        }

        Map<String, ContentItem> byId = new HashMap<>();
        for (ContentItem candidate : allMovies) {
            if (candidate == null || candidate.getId() == null) {
                continue;
            }
            ContentItem existing = byId.get(candidate.getId());
            // For duplicate ids the first entry wins unless a later one has usable artwork and the
            // first does not.
            if (existing == null || (!hasUsableArtwork(existing) && hasUsableArtwork(candidate))) {
                byId.put(candidate.getId(), candidate);
            }
        }

        for (ContentItem favorito : favoritos) {
            if (favorito == null || favorito.getId() == null) {
                continue;
            }
            ContentItem source = byId.get(favorito.getId());
            if (source == null) {
                continue;
            }
            boolean beforeHasArtwork = hasUsableArtwork(favorito);
            // Fills only blank fields, so a favorite whose URL is set but unusable keeps it. In
            // that case the before and after values in the log can match.
            enrichMovieItem(favorito, source);
            boolean afterHasArtwork = hasUsableArtwork(favorito);
            Log.d(TAG, "FAVORITE_ARTWORK_RESOLVE domain=movie id=" + favorito.getId()
                    + " before=" + beforeHasArtwork
                    + " after=" + afterHasArtwork);
        }
    }
}
