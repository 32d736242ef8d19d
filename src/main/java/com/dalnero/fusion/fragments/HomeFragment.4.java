package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.HomeCategorySelector;
import com.dalnero.fusion.utils.HomeContentPolicy;
import com.dalnero.fusion.utils.HomePresentationGate;
import com.dalnero.fusion.utils.HomeTmdbCatalogMatcher;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ReflectionCache;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class HomeFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewFilmes;
    private RecyclerView recyclerViewContinue;
    private RecyclerView recyclerViewRecent;

    private ContentAdapter adapterRecent;

    // Toolbar buttons
    private ImageView btnNavDestaques;
    private ImageView btnNavLancamentos;
    private ImageView btnNavSeries;

    // Destaque
    private LinearLayout btnAssistirAgora;
    private ContentItem currentDestaque;

    private ExecutorService backgroundExecutor;
    private BroadcastReceiver syncCompleteReceiver;
    private BroadcastReceiver favoritesChangedReceiver;
    private long lastSyncRefreshMs = 0;
    private int lastSyncRefreshItemCount = 0;
    private boolean homeMoviesReady = false;
    private boolean homeSeriesReady = false;
    private boolean channelsPrefetchTriggered = false;

    // Variáveis para o banner do destaque
    private View heroContainer;

    // Índice do destaque atual
    private int destaqueIndex = 0;

    // ===== Estado local =====
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();
    private static final class HomeRoomData {
        final List<ContentItem> movies;
        final List<ContentItem> series;
        HomeRoomData(List<ContentItem> movies, List<ContentItem> series) {
            this.movies = movies;
            this.series = series;
        }
    }

    private void refreshHomeFocusChain() {
        if (getActivity() == null) return;

        int defaultFocusTarget = resolveSelectedTopMenuId();
        // The highlight button becomes the upward target only when the banner is ready and the
        // button is visible and focusable; otherwise focus goes to the selected top menu item so
        // D-pad up never lands on a hidden view.
        int highlightTarget = btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()
                ? R.id.btn_assistir_agora
                : defaultFocusTarget;

        // Each row's up target is its own toolbar button when that button exists, falling back to
        // the highlight target.
        int upFromRecent = btnNavDestaques != null ? R.id.btn_nav_destaques : highlightTarget;
        int upFromFilmes = btnNavLancamentos != null ? R.id.btn_nav_lancamentos : highlightTarget;
        int upFromSeries = btnNavSeries != null ? R.id.btn_nav_series : highlightTarget;

        if (recyclerViewRecent != null) {
            recyclerViewRecent.setNextFocusUpId(upFromRecent);
            recyclerViewRecent.setNextFocusLeftId(defaultFocusTarget);
            recyclerViewRecent.setNextFocusRightId(R.id.recycler_home_strip);
        }

        if (recyclerViewFilmes != null) {
            recyclerViewFilmes.setNextFocusUpId(upFromFilmes);
            recyclerViewFilmes.setNextFocusLeftId(R.id.recycler_recent_added);
            recyclerViewFilmes.setNextFocusRightId(R.id.recycler_continue);
        }

        if (recyclerViewContinue != null) {
            recyclerViewContinue.setNextFocusUpId(upFromSeries);
            recyclerViewContinue.setNextFocusLeftId(R.id.recycler_home_strip);
            // The continue row is the rightmost element, so right navigation is explicitly
            // disabled.
            recyclerViewContinue.setNextFocusRightId(View.NO_ID);
        }

        if (btnNavDestaques != null) {
            btnNavDestaques.setNextFocusUpId(highlightTarget);
            btnNavDestaques.setNextFocusDownId(R.id.recycler_recent_added);
            btnNavDestaques.setNextFocusRightId(R.id.btn_nav_lancamentos);
            btnNavDestaques.setNextFocusLeftId(defaultFocusTarget);
        }

        if (btnNavLancamentos != null) {
            btnNavLancamentos.setNextFocusUpId(highlightTarget);
            btnNavLancamentos.setNextFocusDownId(R.id.recycler_home_strip);
            btnNavLancamentos.setNextFocusRightId(R.id.btn_nav_series);
            btnNavLancamentos.setNextFocusLeftId(R.id.btn_nav_destaques);
        }

        if (btnNavSeries != null) {
            btnNavSeries.setNextFocusUpId(highlightTarget);
            btnNavSeries.setNextFocusDownId(R.id.recycler_continue);
            btnNavSeries.setNextFocusRightId(R.id.recycler_continue);
            btnNavSeries.setNextFocusLeftId(R.id.btn_nav_lancamentos);
        }
    }

    private boolean heroBannerReady = false;

    private boolean isLargeScreen() {
        return reflectionCache.isLargeScreen(requireContext());
    }

    // Cache de reflexão
    private ReflectionCache reflectionCache;

    private void setupDestaqueClick() {
        if (heroContainer != null) {
            // heroContainer clicável mas não focável
            heroContainer.setClickable(true);
            // The banner reacts to clicks but must not take D-pad focus; focus for the highlight
            // goes through btn_assistir_agora instead.
            heroContainer.setFocusable(false); // ← NÃO FOCÁVEL!
            heroContainer.setFocusableInTouchMode(false);

            heroContainer.setOnClickListener(v -> {
                if (currentDestaque != null) {
                    Log.d("HomeFragment", "CLICK_TRACE screen=home_hero itemType=" + currentDestaque.getType()
                            + " itemId=" + currentDestaque.getId()
                            + " target=" + ("movie".equals(currentDestaque.getType())
                            ? "MovieDetailsActivity"
                            : ("series".equals(currentDestaque.getType())
                            ? "SeriesDetailsActivity"
                            : "unknown")));
                    Log.d("HomeFragment", "▶️ Banner hero clicado - abrindo detalhes de: " + currentDestaque.getTitle());
                    playContentItem(currentDestaque);
                }
            });

            Log.d("HomeFragment", "✅ Banner hero configurado como clicável (sem foco)");
        } else {
            Log.e("HomeFragment", "❌ heroContainer não encontrado no layout");
        }
    }

    private boolean hasRenderedHomeRows() {
        return isHomePresentationReady();
    }

    private void registerSyncReceiver() {
        // Guarding on the existing receiver keeps repeated calls from registering it twice.
        if (syncCompleteReceiver != null || getContext() == null) {
            return;
        }
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isAdded() || intent == null) {
                    return;
                }
                String domain = intent.getStringExtra("domain");
                if (!("MOVIES".equals(domain) || "SERIES".equals(domain))) {
                    return;
                }

                int itemsCount = intent.getIntExtra("items_count", 0);
                long now = SystemClock.elapsedRealtime();
                boolean needsRefresh = !isHomePresentationReady();
                // Throttling applies only once the home rows are already presented; while the home
                // is not ready, every MOVIES or SERIES broadcast triggers a refresh, so early
                // syncs are never dropped.
                boolean throttled = !needsRefresh
                        && now - lastSyncRefreshMs < 5000;
                if (throttled) {
                    return;
                }

                lastSyncRefreshMs = now;
                lastSyncRefreshItemCount = itemsCount;
                MigrationFlags.log("SYNC_BROADCAST_RECEIVED screen=Home domain=" + domain
                        + " items=" + itemsCount
                        + " needsRefresh=" + needsRefresh);
                refreshHomeFromRoomAsync();
            }
        };
        IntentFilter filter = new IntentFilter("p2play.DOMAIN_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncCompleteReceiver, filter);
    }

    private void unregisterSyncReceiver() {
        if (syncCompleteReceiver == null || getContext() == null) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteReceiver);
        } catch (Exception ignored) {
        }
        // The field is cleared even if unregistering throws, so a later register call can create a
        // fresh receiver.
        syncCompleteReceiver = null;
    }

    private void registerFavoritesChangedReceiver() {
        if (favoritesChangedReceiver != null || getContext() == null) {
            return;
        }
        favoritesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isAdded() || adapterRecent == null) {
                    return;
                }
                List<ContentItem> favoriteChannels = pickHomeFavoriteChannels();
                adapterRecent.updateList(favoriteChannels);
                Log.d("HomeFragment", "HOME_CHANNELS_ROW favorites_changed applied=" + favoriteChannels.size());
            }
        };
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(favoritesChangedReceiver,
                        new IntentFilter("com.dalnero.fusion.ACTION_FAVORITES_CHANGED"));
    }

    private void unregisterFavoritesChangedReceiver() {
        if (favoritesChangedReceiver == null || getContext() == null) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesChangedReceiver);
        } catch (Exception ignored) {
        }
        // Cleared unconditionally for the same reason as the sync receiver.
        favoritesChangedReceiver = null;
    }

    private void loadContentFromCache() {
        // Garantir que backgroundExecutor está inicializado
        try {
            // The executor is recreated if it was shut down, for example after the view was
            // destroyed, so a reload can still submit work.
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
            }
        } catch (Exception e) {
            // Ignora erro
        }

        final android.content.Context ctx = getContext();
        final Activity act = getActivity();
        // Context and activity are captured before the task runs because the fragment may be
        // detached by the time it finishes.
        if (ctx == null || act == null) return;

        backgroundExecutor.execute(() -> {
            try {
                final HomeRoomData roomData = tryLoadHomeFromRoom(ctx.getApplicationContext());
                final List<ContentItem> filmesFromRoom = roomData != null ? roomData.movies : new ArrayList<>();
                final List<ContentItem> seriesFromRoom = roomData != null ? roomData.series : new ArrayList<>();
                List<ContentItem> allMovies = filmesFromRoom;
                List<ContentItem> allSeries = seriesFromRoom;

                act.runOnUiThread(() -> {
                    // Results arriving after the fragment was removed are dropped.
                    if (!isAdded()) return;

                    // An empty cache leaves the current UI untouched instead of clearing the rows.
                    if (!allMovies.isEmpty() || !allSeries.isEmpty()) {
                        applyHomeMinimum(allMovies, allSeries);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("HomeFragment", "Erro ao carregar cache mínimo da Home", e);
            }
        });
    }

    private void applyHomeMinimum(List<ContentItem> filmesFonte, List<ContentItem> seriesFonte) {
        // Copies protect the caller's lists from later mutation by the selection helpers.
        List<ContentItem> moviesPool = filmesFonte != null
                ? new ArrayList<>(filmesFonte)
                : new ArrayList<>();
        List<ContentItem> seriesPool = seriesFonte != null
                ? new ArrayList<>(seriesFonte)
                : new ArrayList<>();

        // The extended movie list keeps up to 80 non-adult distinct items, separate from the 6
        // shown in the top row.
        List<ContentItem> moviesExtended = dedupAndLimit(removeAdultItems(moviesPool), 80);
        homeMoviesExtended = moviesExtended;

        List<ContentItem> filmesSelecionados = pickHomeMovies(moviesPool);
        List<ContentItem> seriesSelecionadas = pickHomeSeries(seriesPool);

        long now = SystemClock.elapsedRealtime();

        // The hero catalog is reset before the rows are applied so the banner is rebuilt from the
        // same pools; destaqueIndex then restarts at the first item.
        resetHomeHeroCatalog(moviesPool, seriesPool);

        applyTopMoviesStable(filmesSelecionados, now);
        applyTopSeriesStable(seriesSelecionadas, now);

        applyContinueWatchingStable();
        destaqueIndex = 0;
        applyHomeHeroUiAfterCatalogUpdate(true);
        maybeStartHeroLogoEnrich(moviesPool, seriesPool);
        homeMoviesReady = true;
        homeSeriesReady = true;

        if (!isHomePresentationReady() && getContext() != null) {
            Log.w("HomeFragment", "HOME_WAIT_PRESENTATION poolMovies=" + moviesPool.size()
                    + " poolSeries=" + seriesPool.size());
            startHomeRecoveryPolling(getContext().getApplicationContext());
        }

        maybeStartSequentialFullLoadAfterHomeStable();

        // The channel prefetch runs at most once per fragment instance, even when the home is
        // reapplied after later syncs.
        if (getContext() == null || channelsPrefetchTriggered) {
            return;
        }
        channelsPrefetchTriggered = true;
        XtreamDataManager.getInstance(getContext()).loadDiverseChannelsForHome(
                new XtreamDataManager.LoadSpecificCallback() {
                    @Override
                    public void onSuccess(List<ContentItem> items) {
                        Log.d("HomeFragment", "✅ Prefetch canais diverso concluído: " + (items != null ? items.size() : 0));
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        // The callback may arrive on a background thread, so UI changes are posted
                        // to the main thread and re-check attachment there.
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            applyHomeFavoriteChannelsFromPrefetch(items);
                            ensureInitialBannerWithoutFocus();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.w("HomeFragment", "⚠️ Prefetch canais diverso falhou: " + error);
                    }
                }
        );
    }

    private List<ContentItem> dedupAndLimit(List<ContentItem> source, int maxItems) {
        List<ContentItem> output = new ArrayList<>();
        // A non-positive limit, a null list or an empty list all yield a new empty list, never
        // null.
        if (source == null || source.isEmpty() || maxItems <= 0) return output;

        Set<String> seenKeys = new LinkedHashSet<>();
        int removedDuplicates = 0;

        for (ContentItem item : source) {
            if (item == null) continue;
            String key = buildKey(item);
            if (key == null) continue;

            // LinkedHashSet.add returns false when the key is already present, so only the first
            // occurrence of each key survives, in source order.
            if (!seenKeys.add(key)) {   // add() false = ja existe -> duplicata
                removedDuplicates++;
                // Only the first 10 duplicates are logged, keeping large catalogs from flooding
                // the log; the total still appears in the summary.
                if (removedDuplicates <= 10) {
                    Log.d("HomeFragment", "🟡 Duplicado removido (key=" + key + "): " + item.getTitle());
                }
                continue;
            }

            output.add(item);
            // The loop stops as soon as maxItems distinct items are collected, so the summary's
            // dup count covers only the part of the source scanned.
            if (output.size() >= maxItems) break;
        }

        Log.d("HomeFragment", "✅ Dedup final: in=" + source.size()
                + " out=" + output.size()
                + " dup=" + removedDuplicates);
        return output;
    }

    private List<ContentItem> pickHomeMovies(List<ContentItem> source) {
        Context context = getContext();
        if (context != null) {
            List<ContentItem> featuredMovies = FeaturedContentPreloader.getFeaturedMovies(context);
            // Preloaded featured items take priority; the catalog pool is used only when none are
            // available.
            if (featuredMovies != null && !featuredMovies.isEmpty()) {
                return dedupAndLimit(featuredMovies, 6);
            }
        }

        List<ContentItem> selected = HomePresentationGate.pickMoviesForHome(source);
        if (selected.isEmpty()) {
            selected = selectHomeItems(source, true);
        }
        // With fewer than 6 picks, a TMDB-based match is requested asynchronously; the list
        // returned now still holds only the current picks.
        if (selected.size() < 6) {
            maybeSupplementHomeFromTmdb(source, true, selected);
        }
        return dedupAndLimit(selected, 6);
    }

    private List<ContentItem> pickHomeSeries(List<ContentItem> source) {
        Context context = getContext();
        if (context != null) {
            List<ContentItem> featuredSeries = FeaturedContentPreloader.getFeaturedSeries(context);
            if (featuredSeries != null && !featuredSeries.isEmpty()) {
                return dedupAndLimit(featuredSeries, 6);
            }
        }

        List<ContentItem> selected = HomePresentationGate.pickSeriesForHome(source);
        if (selected.isEmpty()) {
            selected = selectHomeItems(source, false);
        }
        // Series have an extra curated-pool fallback before TMDB supplementation.
        if (selected.isEmpty() && source != null && !source.isEmpty()) {
            selected = HomeCategorySelector.selectFromCuratedPool(source, 6);
        }
        if (selected.size() < 6) {
            maybeSupplementHomeFromTmdb(source, false, selected);
        }
        return dedupAndLimit(selected, 6);
    }

    private void maybeSupplementHomeFromTmdb(List<ContentItem> catalogPool,
                                             boolean isMovie,
                                             List<ContentItem> current) {
        if (!isAdded() || getContext() == null || catalogPool == null || catalogPool.isEmpty()) {
            return;
        }
        // No supplement is needed once 6 items are already present.
        if (current != null && current.size() >= 6) {
            return;
        }

        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = java.util.concurrent.Executors.newFixedThreadPool(3);
        }

        // Snapshots are taken because the task runs later on another thread while the caller's
        // lists may change.
        final List<ContentItem> catalogCopy = new ArrayList<>(catalogPool);
        final List<ContentItem> currentCopy = current != null
                ? new ArrayList<>(current)
                : new ArrayList<>();
        // Contexto capturado antes: o fragment pode ser desanexado antes da tarefa rodar
        final Context appContext = getContext().getApplicationContext();

        backgroundExecutor.execute(() ->
                HomeTmdbCatalogMatcher.matchFromTmdbPopular(
                        appContext,
                        catalogCopy,
                        isMovie,
                        6,
                        matched -> {
                            if (!isAdded() || getActivity() == null || matched == null || matched.isEmpty()) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                if (!isAdded()) {
                                    return;
                                }
                                // Current picks come first and matched items only fill the
                                // remaining slots, capped at 6.
                                List<ContentItem> merged = dedupAndLimit(
                                        mergeHomeLists(currentCopy, matched),
                                        6);
                                long now = SystemClock.elapsedRealtime();
                                if (isMovie) {
                                    applyTopMoviesStable(merged, now);
                                } else {
                                    applyTopSeriesStable(merged, now);
                                }
                                applyHomeHeroUiAfterCatalogUpdate(false);
                            });
                        }));
    }

    private List<ContentItem> mergeHomeLists(List<ContentItem> base, List<ContentItem> extra) {
        ArrayList<ContentItem> merged = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        appendDistinctToList(merged, base, seen);
        appendDistinctToList(merged, extra, seen);
        return merged;
    }

    private void appendDistinctToList(List<ContentItem> target,
                                      List<ContentItem> source,
                                      Set<String> seen) {
        if (source == null) {
            return;
        }
        for (ContentItem item : source) {
            if (item == null) {
                continue;
            }
            String key = stableKey(item);
            if (key == null) {
                continue;
            }
            // Keys follow stableKey, so the first item with a given id or title wins; items with
            // no key are skipped.
            if (seen.add(key)) {
                target.add(item);
            }
        }
    }

    private List<ContentItem> selectHomeItems(List<ContentItem> source, boolean isMovie) {
        List<ContentItem> cleaned = removeAdultItems(source);

        List<ContentItem> withPoster = new ArrayList<>();
        for (ContentItem item : cleaned) {
            if (hasValidPoster(item)) {
                withPoster.add(item);
            }
        }

        // Items with posters are preferred, but if none has one the full non-adult list is used so
        // the row is not left empty.
        List<ContentItem> filtered = !withPoster.isEmpty() ? withPoster : cleaned;

        // The result is passed through HomeContentPolicy.filterForHome with 6 and 6 as its limits.
        return HomeContentPolicy.filterForHome(filtered, 6, 6);
    }

    private List<ContentItem> removeAdultItems(List<ContentItem> source) {
        List<ContentItem> filtered = new ArrayList<>();
        if (source == null || source.isEmpty()) {
            return filtered;
        }
        int removed = 0;
        for (ContentItem item : source) {
            if (item == null) {
                continue;
            }
            if (isAdultItem(item)) {
                removed++;
                continue;
            }
            filtered.add(item);
        }
        if (removed > 0) {
            MigrationFlags.log("HOME_ADULT_FILTER removed=" + removed
                    + " kept=" + filtered.size());
        }
        return filtered;
    }

    private boolean isAdultItem(ContentItem item) {
        // Policy: only checks the group/category of the item.
        return AdultContentPolicy.isAdultByGroupCategoryOnly(item);
    }

    private boolean shouldUpdateTopList(List<ContentItem> currentApplied,
                                        List<ContentItem> incoming,
                                        long lastUpdateAtMs,
                                        long nowMs) {
        if (incoming == null || incoming.isEmpty()) return false;

        // A null current list is treated as empty, so any non-empty incoming list differs from it.
        List<ContentItem> cur = (currentApplied != null) ? currentApplied : new ArrayList<>();

        if (isSameTopList(cur, incoming)) return false;
        // The 30 s cooldown is checked only after the identity test, so an identical list is
        // rejected even after the window; a different list within 30000 ms of the last update is
        // rejected too.
        if (nowMs - lastUpdateAtMs < 30000L) return false;

        long curMax = maxDateSortable(cur);
        long inMax  = maxDateSortable(incoming);

        // Replacement requires strictly newer content: if both lists peak at the same date value
        // the current list stays, which keeps the row from flickering between equally recent
        // selections.
        return inMax > curMax;
    }

    private long maxDateSortable(List<ContentItem> list) {
        if (list == null || list.isEmpty()) return 0L;
        // Starting at 0 means items whose date extracts as zero or negative never raise the
        // maximum, so a list with no usable dates compares as 0.
        long max = 0L;
        for (ContentItem it : list) {
            long v = extractDateSortable(it);
            if (v > max) max = v;
        }
        return max;
    }

    /**
     * Null lists compare as empty; lists match only when every position holds the same stable key
     * in the same order.
     */
    private boolean isSameTopList(List<ContentItem> a, List<ContentItem> b) {
        if (a == null) a = new ArrayList<>();
        if (b == null) b = new ArrayList<>();
        if (a.size() != b.size()) return false;

        for (int i = 0; i < a.size(); i++) {
            String ka = stableKey(a.get(i));
            String kb = stableKey(b.get(i));
            // Two positions whose items both lack an id and a title count as equal here, so such
            // items never make lists differ by themselves.
            if (ka == null && kb == null) continue;
            if (ka == null || kb == null) return false;
            if (!ka.equals(kb)) return false;
        }
        return true;
    }

    private String stableKey(ContentItem item) {
        if (item == null) return null;

        String id = item.getId();
        String type = item.getType();

        if (id != null && !id.isEmpty()) {
            String t = (type != null) ? type : "";
            // The type is part of the key so a movie and a series sharing the same id stay
            // distinct, e.g. "id:movie|42" versus "id:series|42".
            return "id:" + t + "|" + id;
        }

        String title = item.getTitle();
        // Items without an id fall back to their title, so two different untitled-id items with
        // the same title collapse into one key.
        if (title != null && !title.isEmpty()) return "t:" + title;

        return null;
    }
}
