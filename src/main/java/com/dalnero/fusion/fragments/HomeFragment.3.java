package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.HomeCategorySelector;
import com.dalnero.fusion.utils.HomeContentPolicy;
import com.dalnero.fusion.utils.HomeFavoriteChannelsHelper;
import com.dalnero.fusion.utils.HomePresentationGate;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TMDBService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeFragment extends Fragment implements FocusableFragment {

    private View sectionContinue, sectionRecent;

    private LinearLayout homeFrontContent;

    private boolean homePresentationShown = false;

    private View homeGlobalScrim;

    private ContentAdapter adapterContinue;
    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;

    private boolean hasInitialDestaque = false;

    private List<ContentItem> destaquesList = new ArrayList<>();

    /** Pool completo do destaque; a primeira fila mostra só os 2 primeiros filmes. */
    private List<ContentItem> homeHeroCatalog = new ArrayList<>();

    private boolean bannerAutoRotateActive = false;

    private boolean highlightsLogoEnrichStarted = false;

    private int heroLogoEnrichRound = 0;

    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());

    private TMDBService tmdbService;

    private List<ContentItem> lastAppliedTopMovies = new ArrayList<>();

    private List<ContentItem> lastAppliedTopSeries = new ArrayList<>();

    private List<ContentItem> homeChannelsPrefetchPool;

    private List<ContentItem> pendingHeroMoviesPool;
    private List<ContentItem> pendingHeroSeriesPool;

    private Runnable pendingHeroUiRefreshRunnable;

    private static final class HomeRowPartition {
        final List<ContentItem> launch = new ArrayList<>();
        final List<ContentItem> seriesPopular = new ArrayList<>();
        final List<ContentItem> highlights = new ArrayList<>();
    }

    /**
     * Adiciona ao bootstrap do banner itens com título, sem repetir chaves, até 4 itens.
     */
    private void appendBannerBootstrapItems(
            List<ContentItem> target,
            List<ContentItem> source,
            Set<String> seen
    ) {
        // Stops at 4 items total in the target, counting items already there; untitled items and
        // repeated or null keys are skipped.
        if (source == null || target == null) return;
        for (ContentItem item : source) {
            if (target.size() >= 4) return;
            if (item == null) continue;
            if (TextUtils.isEmpty(item.getTitle())) continue;
            String key = stableKey(item);
            if (key == null || !seen.add(key)) continue;
            target.add(item);
        }
    }

    private void resetHomeHeroCatalog(List<ContentItem> moviesPool, List<ContentItem> seriesPool) {
        rebuildHomeHeroCatalog(moviesPool, seriesPool, true);
    }

    private void mergeHomeHeroCatalog(List<ContentItem> moviesPool, List<ContentItem> seriesPool) {
        rebuildHomeHeroCatalog(moviesPool, seriesPool, false);
    }

    private HomeRowPartition partitionHeroCatalogForRows() {
        HomeRowPartition out = new HomeRowPartition();
        if (homeHeroCatalog == null || homeHeroCatalog.isEmpty()) {
            return out;
        }
        List<ContentItem> movies = new ArrayList<>();
        List<ContentItem> series = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ContentItem item : homeHeroCatalog) {
            if (item == null) continue;
            if (!HomeStylizedTitleGate.canShowInHomeHero(item)) continue;
            String key = stableKey(item);
            // Items without a stable key are dropped, and the first occurrence of a key wins.
            if (key == null || !seen.add(key)) continue;
            if (isSeriesType(item)) {
                series.add(item);
            } else {
                movies.add(item);
            }
        }
        // Only the first 2 movies and 2 series after filtering reach the rows; highlights stays
        // empty here, so channels come from the recent-lists partition.
        for (int i = 0; i < movies.size() && out.launch.size() < 2; i++) {
            out.launch.add(movies.get(i));
        }
        for (int i = 0; i < series.size() && out.seriesPopular.size() < 2; i++) {
            out.seriesPopular.add(series.get(i));
        }
        Log.d("HomeFragment", "HOME_ROW_PARTITION launch=" + out.launch.size()
                + " series=" + out.seriesPopular.size()
                + " channels=" + out.highlights.size()
                + " catalog=" + homeHeroCatalog.size()
                + " moviesHero=" + movies.size()
                + " seriesHero=" + series.size());
        return out;
    }

    /**
     * Recompõe filas a partir das listas já aplicadas na UI.
     */
    private HomeRowPartition partitionHomeRowsFromRecentLists() {
        HomeRowPartition out = new HomeRowPartition();
        List<ContentItem> movies = lastAppliedTopMovies != null
                ? lastAppliedTopMovies
                : new ArrayList<>();
        List<ContentItem> series = lastAppliedTopSeries != null
                ? lastAppliedTopSeries
                : new ArrayList<>();

        appendDistinctMovies(movies, out.launch, new HashSet<>(), 2);
        appendDistinctSeries(series, out.seriesPopular, new HashSet<>(), 2);

        out.highlights.addAll(pickHomeFavoriteChannels());

        return out;
    }

    /**
     * Rows from the lists last shown in the UI win; the hero catalog only tops each row up to 2
     * items, skipping keys already present.
     */
    private HomeRowPartition resolveHomeRowPartition() {
        HomeRowPartition out = partitionHomeRowsFromRecentLists();
        HomeRowPartition heroPart = partitionHeroCatalogForRows();
        fillPartitionFromHero(out.launch, heroPart.launch, 2);
        fillPartitionFromHero(out.seriesPopular, heroPart.seriesPopular, 2);
        // Normally already filled by partitionHomeRowsFromRecentLists; this retries the pick when
        // it came back empty.
        if (out.highlights.isEmpty()) {
            out.highlights.addAll(pickHomeFavoriteChannels());
        }
        return out;
    }

    private List<ContentItem> pickHomeFavoriteChannels() {
        // Without an attached context the channel row is empty rather than failing.
        Context ctx = getContext();
        if (ctx == null) {
            return new ArrayList<>();
        }
        return HomeFavoriteChannelsHelper.pickForHome(ctx, 4, homeChannelsPrefetchPool);
    }

    private void applyHomeFavoriteChannelsFromPrefetch(List<ContentItem> channels) {
        // An empty or null prefetch result keeps the previous pool instead of wiping it.
        if (channels != null && !channels.isEmpty()) {
            homeChannelsPrefetchPool = new ArrayList<>(channels);
        }
        rebuildHomeMainStripAndRecent();
        List<ContentItem> picked = pickHomeFavoriteChannels();
        Log.d("HomeFragment", "HOME_CHANNELS_ROW applied=" + picked.size()
                + " prefetchPool="
                + (homeChannelsPrefetchPool != null ? homeChannelsPrefetchPool.size() : 0));
    }

    private void fillPartitionFromHero(
            List<ContentItem> target,
            List<ContentItem> fromHero,
            int cap
    ) {
        // Keys already in the target are collected first so items from the hero never duplicate
        // them; items with a null key are never added.
        if (target == null || fromHero == null || target.size() >= cap) return;
        Set<String> used = new HashSet<>();
        for (ContentItem item : target) {
            String key = stableKey(item);
            if (key != null) used.add(key);
        }
        for (ContentItem item : fromHero) {
            if (target.size() >= cap) break;
            String key = stableKey(item);
            if (key != null && used.add(key)) {
                target.add(item);
            }
        }
    }

    private void applyHomeHeroUiAfterCatalogUpdate(boolean forcePrimaryBanner) {
        rebuildHomeMainStripAndRecent();
        syncBannerRotationListFromPartition();
        // The primary banner is forced on request or until an initial highlight exists, and only
        // if highlights are available.
        if (forcePrimaryBanner || !hasInitialDestaque) {
            if (!destaquesList.isEmpty()) {
                ensureInitialBannerWithoutFocus();
            }
        }
        // Auto-rotation needs at least two banner-ready items and is not started while the user is
        // moving the carousel.
        if (!isUserNavigatingCarousel()
                && countBannerReadyItems() > 1
                && !bannerAutoRotateActive) {
            startBannerAutoRotate();
        }
    }

    private int countBannerReadyItems() {
        if (destaquesList == null || destaquesList.isEmpty()) return 0;
        int n = 0;
        for (ContentItem item : destaquesList) {
            if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                n++;
            }
        }
        return n;
    }

    private void scheduleHomeHeroUiRefresh(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        pendingHeroMoviesPool = moviesPool;
        pendingHeroSeriesPool = seriesPool;
        if (pendingHeroUiRefreshRunnable == null) {
            // The runnable is created once and reused so removeCallbacks can find the pending
            // post; it clears its own reference first so a call made during its run builds a fresh
            // one.
            pendingHeroUiRefreshRunnable = () -> {
                pendingHeroUiRefreshRunnable = null;
                // The post can fire after the fragment is detached; touching adapters or views
                // then is skipped.
                if (!isAdded()) return;
                mergeHomeHeroCatalog(pendingHeroMoviesPool, pendingHeroSeriesPool);
                applyHomeHeroUiAfterCatalogUpdate(false);
            };
        }
        destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
        // Removing before re-posting debounces bursts: each call restarts the 400 ms window, so
        // several catalog updates close together produce a single merge and UI refresh using only
        // the last pools stored.
        destaqueHandler.postDelayed(pendingHeroUiRefreshRunnable, 400L);
    }

    /** Agenda a atualização do catálogo e da UI em lote curto. */
    private void onHomeHeroCatalogUpdated(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        scheduleHomeHeroUiRefresh(moviesPool, seriesPool);
    }

    private void enrichBannerLogosFromPool(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        // Bails out without a service, or when the fragment is neither added nor has a context.
        if (tmdbService == null || (!isAdded() && getContext() == null)) return;

        final List<ContentItem> moviesRef = moviesPool;
        final List<ContentItem> seriesRef = seriesPool;
        final List<ContentItem> candidates = buildHeroEnrichCandidateList(moviesPool, seriesPool);
        if (candidates.isEmpty()) return;

        // The counter is bumped before each fetch starts, so a callback that returns synchronously
        // cannot drive it to zero while later requests are still being launched.
        final AtomicInteger remaining = new AtomicInteger(0);
        final AtomicInteger started = new AtomicInteger(0);
        for (final ContentItem item : candidates) {
            if (item == null || hasValidHeroLogo(item)) continue;
            started.incrementAndGet();
            remaining.incrementAndGet();
            final ContentItem base = item;
            boolean isMovieHint = !isSeriesType(base);
            fetchTmdbDataForListItem(base, isMovieHint, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem tmdbItem) {
                    applyTmdbDataToItem(base, tmdbItem);
                    finishHeroEnrichRequest(remaining, moviesRef, seriesRef);
                }

                @Override
                public void onError(String error) {
                    finishHeroEnrichRequest(remaining, moviesRef, seriesRef);
                }
            });
        }

        // When every candidate already had a logo no callback will arrive, so the UI refresh is
        // scheduled here instead of from finishHeroEnrichRequest.
        if (started.get() == 0) {
            scheduleHomeHeroUiRefresh(moviesRef, seriesRef);
        }
    }

    private List<ContentItem> buildHeroEnrichCandidateList(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        List<ContentItem> ordered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        HomeRowPartition partition = resolveHomeRowPartition();
        addHeroEnrichCandidatesFromList(ordered, partition.launch, seen);
        addHeroEnrichCandidatesFromList(ordered, partition.seriesPopular, seen);
        // Raw pools are consulted only when the visible rows gave fewer than 4 candidates; the
        // result is then trimmed to 4.
        if (ordered.size() < 4) {
            List<ContentItem> filteredMovies = HomeContentPolicy.filterForHome(
                    moviesPool != null ? moviesPool : new ArrayList<>(),
                    2,
                    80
            );
            List<ContentItem> filteredSeries = HomeContentPolicy.filterForHome(
                    seriesPool != null ? seriesPool : new ArrayList<>(),
                    2,
                    80
            );
            addHeroEnrichCandidatesFromList(ordered, filteredMovies, seen);
            addHeroEnrichCandidatesFromList(ordered, filteredSeries, seen);
        }
        if (ordered.size() > 4) {
            return new ArrayList<>(ordered.subList(0, 4));
        }
        return ordered;
    }

    private void addHeroEnrichCandidatesFromList(
            List<ContentItem> ordered,
            List<ContentItem> source,
            Set<String> seen
    ) {
        if (source == null || ordered.size() >= 4) return;
        for (ContentItem item : source) {
            if (ordered.size() >= 4) return;
            if (item == null || hasValidHeroLogo(item)) continue;
            // Items from curated categories pass even when HomeContentPolicy marks them too old
            // for the Home.
            if (!HomeCategorySelector.isCuratedCategory(item)
                    && HomeContentPolicy.isTooOldForHome(item)) continue;
            String key = stableKey(item);
            if (key != null && seen.add(key)) {
                ordered.add(item);
            }
        }
    }

    private void finishHeroEnrichRequest(
            AtomicInteger remaining,
            List<ContentItem> moviesRef,
            List<ContentItem> seriesRef
    ) {
        // Only the last request to finish (success or error) goes on; earlier ones just decrement.
        if (remaining.decrementAndGet() > 0) return;
        if (!isAdded() || getActivity() == null) return;
        // Callbacks may arrive off the main thread, so the catalog update is moved to the UI
        // thread and the attachment check is repeated there.
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            onHomeHeroCatalogUpdated(moviesRef, seriesRef);
            // Enrichment is retried at most three rounds; the started flag is cleared so
            // maybeStartHeroLogoEnrich does not short-circuit.
            if (heroRowsNeedMoreEnrich()
                    && heroLogoEnrichRound < 3) {
                highlightsLogoEnrichStarted = false;
                maybeStartHeroLogoEnrich(moviesRef, seriesRef);
            }
        });
    }

    private int nextDestaqueIndexForBanner(int current) {
        if (destaquesList == null || destaquesList.isEmpty()) return 0;
        int size = destaquesList.size();
        // Walks at most one full lap from the next index; if no item qualifies, the current index
        // is kept. With size 5 and current 4, step 1 checks index 0.
        for (int step = 1; step <= size; step++) {
            int next = (current + step) % size;
            ContentItem candidate = destaquesList.get(next);
            if (candidate != null && HomeStylizedTitleGate.canShowInHomeBanner(candidate)) {
                return next;
            }
        }
        return current;
    }

    /**
     * Prioriza o primeiro destaque apto ao banner; senão, o primeiro com pôster ou o primeiro
     * da lista; senão, as filas de filmes e séries.
     */
    private ContentItem firstDestaqueForBanner() {
        if (destaquesList != null && !destaquesList.isEmpty()) {
            for (ContentItem item : destaquesList) {
                if (item != null && HomeStylizedTitleGate.canShowInHomeBanner(item)) {
                    return item;
                }
            }
            for (ContentItem item : destaquesList) {
                if (item != null && hasValidPoster(item)) return item;
            }
            // A null first element falls through to the row partitions.
            if (destaquesList.get(0) != null) return destaquesList.get(0);
        }
        HomeRowPartition partition = resolveHomeRowPartition();
        if (!partition.launch.isEmpty()) return partition.launch.get(0);
        if (!partition.seriesPopular.isEmpty()) return partition.seriesPopular.get(0);
        return null;
    }

    private ContentItem firstDestaqueWithHeroLogo() {
        if (destaquesList == null || destaquesList.isEmpty()) return null;
        for (ContentItem item : destaquesList) {
            if (item != null && hasValidHeroLogo(item) && hasValidBannerImage(item)) {
                return item;
            }
        }
        return null;
    }

    private boolean hasValidPoster(ContentItem item) {
        if (item == null) return false;
        if (isValidImageUrlCheck(item.getPosterUrl())) return true;
        return isValidImageUrlCheck(item.getServerPosterUrl());
    }

    /**
     * Rejects the literal strings "null" and "NULL" as well as empty values; anything not starting
     * with "http" (including https, which passes) is refused.
     */
    private boolean isValidImageUrlCheck(String value) {
        return !TextUtils.isEmpty(value)
                && !value.equals("null")
                && !value.equals("NULL")
                && value.startsWith("http");
    }

    private void appendDistinctMovies(List<ContentItem> src, List<ContentItem> out, Set<String> seen, int limit) {
        int added = 0;
        for (ContentItem item : src) {
            if (item == null || isSeriesType(item) || !hasValidPoster(item)) continue;
            String key = stableKey(item);
            if (key == null || seen.contains(key)) continue;
            seen.add(key);
            out.add(item);
            // The limit counts only items added by this call, not what out already held.
            if (++added >= limit) break;
        }
    }

    private void appendDistinctSeries(List<ContentItem> src, List<ContentItem> out, Set<String> seen, int limit) {
        int added = 0;
        for (ContentItem item : src) {
            if (item == null || !isSeriesType(item) || !hasValidPoster(item)) continue;
            String key = stableKey(item);
            if (key == null || seen.contains(key)) continue;
            seen.add(key);
            out.add(item);
            if (++added >= limit) break;
        }
    }

    private long getRecentSortKey(ContentItem item) {
        return HomeContentPolicy.recentSortKey(item);
    }

    /** Linha 1: filmes. Linha 2: séries. Linha 3: canais (Recentes no layout). */
    private void rebuildHomeMainStripAndRecent() {
        // Without the movies adapter the views are not set up, so nothing is rebuilt.
        if (adapterFilmes == null) return;
        HomeRowPartition partition = resolveHomeRowPartition();

        adapterFilmes.updateList(partition.launch);
        if (adapterContinue != null) {
            adapterContinue.updateList(partition.seriesPopular);
        }
        if (adapterRecent != null) {
            adapterRecent.updateList(partition.highlights);
        }
        Log.d("HomeFragment", "HOME_ROW_RENDER launch=" + partition.launch.size()
                + " series=" + partition.seriesPopular.size()
                + " highlights=" + partition.highlights.size());

        applyHomePresentationVisibility(partition);
        refreshHomeFocusChain();
        refreshContinueSectionVisibility();
        if (sectionRecent != null) {
            // A 3ª linha só aparece quando a apresentação da Home está pronta e há itens.
            boolean show = isHomePresentationReady(partition)
                    && adapterRecent != null
                    && adapterRecent.getItemCount() > 0;
            sectionRecent.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Consulta o {@link HomePresentationGate} com os tamanhos das filas. */
    private boolean isHomePresentationReady(HomeRowPartition partition) {
        if (partition == null) return false;
        return HomePresentationGate.isRowPartitionReady(
                partition.launch.size(),
                partition.seriesPopular.size(),
                partition.highlights.size()
        );
    }

    private boolean isHomePresentationReady() {
        return isHomePresentationReady(resolveHomeRowPartition());
    }

    /**
     * Mostra os carrosséis quando há ao menos uma fila com itens; senão mantém o loading
     * e inicia a recuperação.
     */
    private void applyHomePresentationVisibility(HomeRowPartition partition) {
        if (partition == null) {
            partition = resolveHomeRowPartition();
        }
        boolean fullyReady = isHomePresentationReady(partition);
        boolean partiallyReady = partition.launch.size() > 0
                || partition.seriesPopular.size() > 0
                || partition.highlights.size() > 0;
        // Any non-empty row is enough to show the carousels; fully ready only changes the log and
        // latches homePresentationShown.
        boolean show = fullyReady || partiallyReady;
        // Once the full presentation has been shown, further ready states return early, so
        // visibility and the loading overlay are not touched again.
        if (fullyReady && homePresentationShown) return;
        if (fullyReady) {
            homePresentationShown = true;
            MigrationFlags.log("HOME_PRESENTATION_READY"
                    + " launch=" + partition.launch.size()
                    + " series=" + partition.seriesPopular.size()
                    + " highlights=" + partition.highlights.size());
        } else if (partiallyReady) {
            MigrationFlags.log("HOME_PRESENTATION_PARTIAL"
                    + " launch=" + partition.launch.size()
                    + " series=" + partition.seriesPopular.size()
                    + " highlights=" + partition.highlights.size());
        }
        if (homeFrontContent != null) {
            // The front content becomes INVISIBLE rather than GONE, keeping its layout space while
            // loading.
            homeFrontContent.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        ImageView hero = heroBackdropLoadTarget();
        if (hero != null) {
            hero.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (homeGlobalScrim != null) {
            homeGlobalScrim.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        showLoadingOverlay(!show);
        // Recovery polling uses the application context so it does not hold the fragment's
        // activity.
        if (!show && getContext() != null) {
            startHomeRecoveryPolling(getContext().getApplicationContext());
        }
    }

    /** Atualiza só a fila de canais. */
    private void rebuildRecentMoviesRow() {
        if (adapterRecent != null) {
            adapterRecent.updateList(pickHomeFavoriteChannels());
        }
    }

    private void maybeStartHeroLogoEnrich(
            List<ContentItem> moviesPool,
            List<ContentItem> seriesPool
    ) {
        // Enrichment is skipped only when the rows need nothing more and the catalog already holds
        // at least 4 items; a short catalog forces another attempt.
        if (!heroRowsNeedMoreEnrich()
                && homeHeroCatalog != null
                && homeHeroCatalog.size() >= 4) {
            return;
        }
        // The flag keeps a second round from starting while one is in flight.
        if (highlightsLogoEnrichStarted) return;
        highlightsLogoEnrichStarted = true;
        heroLogoEnrichRound++;
        enrichBannerLogosFromPool(moviesPool, seriesPool);
    }

    private void refreshContinueSectionVisibility() {
        if (sectionContinue == null) return;
        // The series row (shown through the continue section) is hidden whenever its adapter is
        // empty.
        boolean show = adapterContinue != null && adapterContinue.getItemCount() > 0;
        sectionContinue.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
