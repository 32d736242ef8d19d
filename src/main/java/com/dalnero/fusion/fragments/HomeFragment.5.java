package com.dalnero.fusion.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.FeaturedContentPreloader;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.WatchProgressManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFragment extends Fragment implements FocusableFragment {

    private ContentAdapter adapterFilmes;
    private ContentAdapter adapterRecent;
    private LinearLayout btnAssistirAgora;
    private Runnable pendingDestaqueRunnable;
    private Runnable pendingHeroUiRefreshRunnable;
    private Runnable pendingHomeRefreshRunnable;
    private RecyclerView recyclerViewContinue;
    private RecyclerView recyclerViewFilmes;
    private RecyclerView recyclerViewRecent;
    private Runnable resumeAutoRotateRunnable;
    private TMDBService tmdbService;
    private Runnable tmdbTimeoutRunnable;
    private String lastFocusedType = null;
    private String lastFocusedItemId = null;
    private String lastFocusedItemTitle = null;
    private int lastFocusedPosition = -1;
    private boolean heroBannerReady = false;
    private int destaqueIndex = 0;
    private List<ContentItem> destaquesList = new ArrayList<>();
    private List<ContentItem> homeHeroCatalog = new ArrayList<>();
    private Handler tmdbTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler destaqueHandler = new Handler(Looper.getMainLooper());
    private boolean pendingHomeRefresh = false;
    private List<ContentItem> lastAppliedTopMovies = new ArrayList<>();
    private List<ContentItem> lastAppliedTopSeries = new ArrayList<>();
    private List<ContentItem> homeMoviesExtended = new ArrayList<>();
    private long lastTopMoviesUpdateAtMs = 0L;
    private long lastTopSeriesUpdateAtMs = 0L;

    /**
     * Aplica top de filmes de forma estável:
     * - Não substitui lista válida por vazio/null.
     * - Com lista anterior de 6+ itens, só reaplica quando shouldUpdateTopList permite.
     */
    private void applyTopMoviesStable(List<ContentItem> filmes, long now) {
        if (adapterFilmes == null) return;

        boolean isEmpty = (filmes == null || filmes.isEmpty());
        boolean hasValidPrevious = !lastAppliedTopMovies.isEmpty();

        if (isEmpty) {
            // Se já temos uma lista válida anterior, NÃO zere a UI.
            if (!hasValidPrevious) {
                lastAppliedTopMovies = new ArrayList<>();
                lastTopMoviesUpdateAtMs = now;
                rebuildHomeMainStripAndRecent();
            }
            return;
        }

        List<ContentItem> toApply = prioritizeContinueWatching(filmes, "movie");

        // Aplicar se ainda não temos lista anterior, se ela tiver menos de 6 itens
        // ou se shouldUpdateTopList permitir
        boolean hasPreviousTop = !lastAppliedTopMovies.isEmpty();
        // This flag is true when the previous list has 6 or more items. Only in that case does
        // shouldUpdateTopList decide; with 1 to 5 previous items, any non-empty list is applied.
        boolean lastTopIsReduced = lastAppliedTopMovies.size() >= 6;

        // Example: with 3 previous items, a new list of 8 is always applied. With 10 previous
        // items, it is applied only when shouldUpdateTopList returns true for the stored timestamp
        // and now.
        boolean shouldApply = (!hasPreviousTop)
                || !lastTopIsReduced
                || shouldUpdateTopList(lastAppliedTopMovies, toApply, lastTopMoviesUpdateAtMs, now);
        if (shouldApply) {
            lastAppliedTopMovies = new ArrayList<>(toApply);
            lastTopMoviesUpdateAtMs = now;
            rebuildHomeMainStripAndRecent();
            // Cache dos destaques para preload da tela Destaque
            try {
                // A failure to cache the featured list is ignored so it cannot stop the row update
                // that already happened.
                FeaturedContentPreloader.setFeaturedMoviesFromHome(getContext(), lastAppliedTopMovies);
            } catch (Exception ignored) {}
        }
    }

    private void applyTopSeriesStable(List<ContentItem> series, long now) {
        // This check uses adapterFilmes because series and movies feed the same main strip through
        // rebuildHomeMainStripAndRecent.
        if (adapterFilmes == null) return;

        boolean isEmpty = (series == null || series.isEmpty());
        boolean hasValidPrevious = !lastAppliedTopSeries.isEmpty();

        if (isEmpty) {
            if (!hasValidPrevious) {
                lastAppliedTopSeries = new ArrayList<>();
                lastTopSeriesUpdateAtMs = now;
                rebuildHomeMainStripAndRecent();
            }
            return;
        }
        List<ContentItem> toApply = prioritizeContinueWatching(series, "series");

        // Aplicar se ainda não temos lista anterior ou se ela tiver menos de 6 itens
        boolean hasPreviousTopSeries = !lastAppliedTopSeries.isEmpty();
        boolean lastSeriesIsReduced = lastAppliedTopSeries.size() >= 6;

        boolean shouldApplySeries = (!hasPreviousTopSeries)
                || !lastSeriesIsReduced
                || shouldUpdateTopList(lastAppliedTopSeries, toApply, lastTopSeriesUpdateAtMs, now);
        if (shouldApplySeries) {
            lastAppliedTopSeries = new ArrayList<>(toApply);
            lastTopSeriesUpdateAtMs = now;
            rebuildHomeMainStripAndRecent();
        }
    }

    /** Chave canônica: título normalizado + ano + tipo, ou id como fallback. */
    private String buildKey(ContentItem item) {
        if (item == null) return null;
        String titleKey = normalizeTitle(item.getTitle());
        String yearKey = safeLower(item.getYear());
        String typeKey = safeLower(item.getType());

        // Identidade real: título normalizado + ano + tipo.
        if (titleKey != null && !titleKey.isEmpty()) {
            // Items with the same normalized title, year and type share a key even when their ids
            // differ. A missing year or type leaves an empty segment instead of dropping it.
            return "t:" + titleKey + "|y:" + (yearKey == null ? "" : yearKey)
                    + "|tp:" + (typeKey == null ? "" : typeKey);
        }

        // Fallback mínimo quando título não existe.
        String idKey = safeLower(item.getId());
        if (idKey != null && !idKey.isEmpty()) {
            // The id is used only when the title normalizes to nothing, for example when it has no
            // letters or digits.
            return "id:" + idKey;
        }
        return null;
    }

    /**
     * Prioriza no carrossel itens que já estão em "Continue Assistindo".
     * Mantém ordem relativa para os demais itens.
     */
    private List<ContentItem> prioritizeContinueWatching(List<ContentItem> source, String expectedType) {
        if (source == null || source.isEmpty() || getContext() == null) {
            // The same list instance is returned unchanged here, so callers copy before storing.
            return source;
        }

        List<WatchProgress> continueWatchingList =
                WatchProgressManager.getInstance(getContext()).getContinueWatchingList(12);
        if (continueWatchingList == null || continueWatchingList.isEmpty()) {
            return source;
        }

        Set<String> continueIds = new HashSet<>();
        for (WatchProgress progress : continueWatchingList) {
            if (progress == null || progress.getContentId() == null) continue;
            String type = progress.getContentType() != null
                    ? progress.getContentType().toLowerCase()
                    : "";
            // This is a substring match, so any content type containing "movie" or "series" counts
            // for its row.
            boolean typeMatches = ("movie".equals(expectedType) && type.contains("movie"))
                    || ("series".equals(expectedType) && type.contains("series"));
            if (typeMatches) {
                continueIds.add(progress.getContentId());
            }
        }

        if (continueIds.isEmpty()) {
            return source;
        }

        List<ContentItem> prioritized = new ArrayList<>();
        List<ContentItem> others = new ArrayList<>();

        for (ContentItem item : source) {
            // Items with a null id are dropped entirely, so the returned list can be shorter than
            // the source.
            if (item == null || item.getId() == null) continue;
            if (continueIds.contains(item.getId())) {
                prioritized.add(item);
            } else {
                others.add(item);
            }
        }

        // Continue-watching items come first, then the rest, each group in source order. The list
        // is rebuilt only when at least one id matched.
        prioritized.addAll(others);
        return prioritized;
    }

    private String safeLower(String s) {
        return (s == null) ? null : s.trim().toLowerCase();
    }

    private String normalizeTitle(String title) {
        if (title == null) return null;
        // Accents are stripped through NFD decomposition before lowercasing, so "Amélie" and
        // "Amelie" normalize the same.
        String t = Normalizer.normalize(title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase();
        t = VARIANT_PATTERN.matcher(t).replaceAll(" ");
        // Non-greedy matching removes each bracketed group separately, so text between two groups
        // survives.
        t = t.replaceAll("\\(.*?\\)", " ");
        t = t.replaceAll("\\[.*?\\]", " ");
        // After this step only a-z, 0-9 and single spaces remain. Titles in non-Latin scripts
        // therefore become null.
        t = t.replaceAll("[^a-z0-9]+", " ");
        t = t.replaceAll("\\s+", " ").trim();
        return t.isEmpty() ? null : t;
    }

    private Integer extractYear(ContentItem item) {
        if (item == null) return null;
        Integer y = parseYear(item.getYear());
        if (y != null) return y;
        return parseYear(item.getReleaseDate());
    }

    private Integer parseYear(String text) {
        if (text == null || text.length() < 4) return null;
        String t = text.trim();
        // Length is checked before trim, so "  12" passes and parses as 12. "2023-05" yields 2023.
        // Any non-numeric first four characters give null.
        String head = (t.length() >= 4) ? t.substring(0, 4) : t;
        try {
            return Integer.parseInt(head);
        } catch (Exception ignored) {
            return null;
        }
    }

    private long extractDateSortable(ContentItem item) {
        if (item == null) return 0L;

        // 1) preferencial: addedTimestamp (epoch-like)
        long ts = item.getAddedTimestamp();
        // A positive addedTimestamp wins outright and returns without combining with the id. Zero
        // or negative values fall through to the date and id rules.
        if (ts > 0L) return ts;

        // 2) fallback: id numérico
        long idNum = extractNumericId(item);

        // 3) se houver releaseDate, usa YYYYMMDD + sufixo do id para desempate estável
        String rd = item.getReleaseDate();
        Integer y = parseYear(rd);
        if (y != null) {
            int mm = 1;
            int dd = 1;
            // mês inválido mantém o dia em 1
            try {
                if (rd != null && rd.length() >= 7) mm = Integer.parseInt(rd.substring(5, 7));
                if (rd != null && rd.length() >= 10) dd = Integer.parseInt(rd.substring(8, 10));
            } catch (Exception ignored) {}

            // Example: "2023-05-07" gives 20230507. If the month is not numeric, the exception
            // also skips the day, so it becomes 20230101.
            long ymd = (y.longValue() * 10000L) + (mm * 100L) + dd; // YYYYMMDD
            // Only the last 9 digits of the numeric id are kept, so the id breaks ties between
            // items sharing a date.
            long tail = idNum % 1_000_000_000L; // mantém estável sem estourar
            // 20230507 * 1e9 is about 2.0e16, well under Long.MAX_VALUE (about 9.2e18), so the
            // result cannot overflow for four-digit years.
            return (ymd * 1_000_000_000L) + tail;
        }

        // 4) sem releaseDate: usa ano + idNum
        Integer yOnly = parseYear(item.getYear());
        if (yOnly != null) {
            long yyyy = yOnly.longValue();
            // Year 2023 gives 2023 * 1e13 = 2.023e16, plus the id tail. This ranks a year-only
            // item above any YYYYMMDD value of the same year (about 2.023e16 versus 2.0230101e16),
            // so the two forms are not on one exact scale.
            return (yyyy * 10_000_000_000_000L) + (idNum % 1_000_000_000L);
        }

        return idNum;
    }

    /**
     * Extrai um número grande para ordenação determinística.
     * Se o id não for todo numérico (ex.: "abc123def456"), usa o primeiro bloco de dígitos (até 18).
     */
    private long extractNumericId(ContentItem item) {
        if (item == null) return 0L;
        String id = null;
        try { id = item.getId(); } catch (Exception ignored) {}
        if (id == null) return 0L;

        String src = id.trim();
        if (src.isEmpty()) return 0L;

        // 1) tenta número inteiro puro primeiro
        boolean allDigits = true;
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c < '0' || c > '9') { allDigits = false; break; }
        }
        if (allDigits) {
            try {
                // An all-digit id longer than a long can hold throws here and maps to 0, so it
                // sorts like an item with no id.
                return Long.parseLong(src);
            } catch (Exception ignored) {
                return 0L;
            }
        }

        // 2) fallback: concatena dígitos encontrados (com limite para não estourar long)
        long out = 0L;
        int digitsCount = 0;
        boolean hasAnyDigit = false;

        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c >= '0' && c <= '9') {
                hasAnyDigit = true;
                // 18 digits always fit in a long, which holds 19. Further digits in the same run
                // are ignored rather than wrapping.
                if (digitsCount < 18) { // evita overflow de long (mantém estável)
                    out = (out * 10L) + (c - '0');
                    digitsCount++;
                }
            } else if (hasAnyDigit) {
                // já começou a capturar e agora veio letra/símbolo => para (evita puxar números grudados)
                break;
            }
        }

        return out;
    }

    /**
     * Sincroniza o banner destaque com o item focado no carrossel.
     */
    private void applyHeroFocusFromCarousel(ContentItem item) {
        if (item == null) return;
        stopBannerAutoRotate();
        cancelResumeAutoRotate();

        ContentItem heroSource = item;
        // The catalog match is used only when the gate allows the item. Otherwise the focused item
        // itself drives the banner.
        if (HomeStylizedTitleGate.canShowInHomeHero(item)) {
            ContentItem catalogMatch = HomeStylizedTitleGate.findMatchingInCatalog(item, homeHeroCatalog);
            if (catalogMatch != null) {
                heroSource = catalogMatch;
            }
        }

        syncDestaqueIndexForItem(heroSource);
        updateDestaqueImmediate(heroSource);
        logHomeHeroSync(item.getTitle(), heroSource.getTitle());

        // A TMDB lookup is made only when the hero source has no usable logo.
        if (!HomeFragment.this.hasValidHeroLogo(heroSource)) {
            fetchTmdbForCarouselFocus(heroSource);
        }
    }

    private void fetchTmdbForCarouselFocus(ContentItem item) {
        if (tmdbService == null || item == null) return;
        boolean isMovie = !isSeriesType(item);
        fetchTmdbDataForListItem(item, isMovie, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                // The item is enriched before the isAdded check, so the data is kept even if the
                // fragment has left the screen.
                applyTmdbDataToItem(item, enrichedItem);
                if (!isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // The banner is refreshed only when the enriched item now passes the hero
                    // gate.
                    if (!HomeStylizedTitleGate.canShowInHomeHero(item)) {
                        return;
                    }
                    // homeMoviesExtended starts non-null, so lastAppliedTopMovies is used only if
                    // the field is later set to null.
                    List<ContentItem> catalog = homeMoviesExtended != null
                            ? homeMoviesExtended
                            : lastAppliedTopMovies;
                    onHomeHeroCatalogUpdated(catalog, lastAppliedTopSeries);
                    // The banner follows the enriched item only while focus is still in a
                    // carousel, so a late response does not override auto-rotation.
                    if (isUserNavigatingCarousel()
                            && HomeStylizedTitleGate.canShowInHomeHero(item)) {
                        ContentItem match = HomeStylizedTitleGate.findMatchingInCatalog(
                                item, homeHeroCatalog);
                        if (match == null) match = item;
                        syncDestaqueIndexForItem(match);
                        updateDestaqueImmediate(match);
                        logHomeHeroSync(item.getTitle(), match.getTitle());
                    }
                });
            }

            @Override
            public void onError(String message) {
                // fail soft
            }
        });
    }

    private void syncDestaqueIndexForItem(ContentItem item) {
        if (item == null || destaquesList == null || destaquesList.isEmpty()) return;

        String targetId = item.getId();
        // An id match wins. stableKey is only a fallback, and with no match destaqueIndex is left
        // unchanged.
        if (targetId != null && !targetId.isEmpty()) {
            for (int i = 0; i < destaquesList.size(); i++) {
                ContentItem candidate = destaquesList.get(i);
                if (candidate != null && targetId.equals(candidate.getId())) {
                    destaqueIndex = i;
                    return;
                }
            }
        }

        String itemKey = stableKey(item);
        if (itemKey == null) return;
        for (int i = 0; i < destaquesList.size(); i++) {
            ContentItem candidate = destaquesList.get(i);
            if (candidate != null && itemKey.equals(stableKey(candidate))) {
                destaqueIndex = i;
                return;
            }
        }
    }

    private void logHomeHeroSync(String focusTitle, String bannerTitle) {
        Log.d("HomeFragment", "HOME_HERO_SYNC focus=" + focusTitle
                + " banner=" + bannerTitle
                + " catalogSize=" + (homeHeroCatalog != null ? homeHeroCatalog.size() : 0));
    }

    private void cancelResumeAutoRotate() {
        if (resumeAutoRotateRunnable != null) {
            destaqueHandler.removeCallbacks(resumeAutoRotateRunnable);
            resumeAutoRotateRunnable = null;
        }
    }

    private void scheduleResumeAutoRotateAfterIdle() {
        cancelResumeAutoRotate();
        resumeAutoRotateRunnable = () -> {
            // The field is cleared before the checks so cancelResumeAutoRotate will not remove a
            // runnable that has already run.
            resumeAutoRotateRunnable = null;
            if (!isAdded()) return;
            // If focus is back in a carousel after 15 s, rotation stays off until the next idle
            // schedule.
            if (isUserNavigatingCarousel()) return;
            if (destaquesList != null && destaquesList.size() > 1) {
                startBannerAutoRotate();
            }
        };
        destaqueHandler.postDelayed(resumeAutoRotateRunnable, 15000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        captureCurrentFocusState();
        stopBannerAutoRotate();
        // All callbacks posted on the main-thread handlers are removed so none of them run against
        // a paused fragment.
        if (pendingHeroUiRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHeroUiRefreshRunnable);
        }
        if (tmdbTimeoutRunnable != null) {
            tmdbTimeoutHandler.removeCallbacks(tmdbTimeoutRunnable);
        }
        if (pendingDestaqueRunnable != null) {
            destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        }
        if (pendingHomeRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pendingDestaqueRunnable != null) {
            destaqueHandler.removeCallbacks(pendingDestaqueRunnable);
        }
        if (pendingHomeRefreshRunnable != null) {
            destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rotation resumes only after the banner is ready, with at least two highlights, and while
        // the user is not browsing a row.
        if (heroBannerReady && destaquesList != null && destaquesList.size() > 1
                && !isUserNavigatingCarousel()) {
            startBannerAutoRotate();
        }

        Context safeContext = getContext();
        if (safeContext != null) {
            CatalogSyncManager.setActiveDomain("MOVIES", safeContext);
        } else {
            CatalogSyncManager.setActiveDomain("MOVIES");
        }
        ensureInitialBannerWithoutFocus();
        restoreFocusOnResume();
        // A refresh deferred while the fragment was hidden runs here, after focus restoration has
        // been scheduled.
        if (pendingHomeRefresh) {
            schedulePendingHomeRefresh();
        }

        applyContinueWatchingStable();

        wireHeroButtonAndMenuFocus();

        syncHomeFrontInsetBelowMenu();

        rebuildRecentMoviesRow();
    }

    @Override
    public View getInitialFocusView() {
        // Returning null lets the host pick another target while this fragment is hidden or not
        // resumed.
        if (!isVisible() || !isResumed()) {
            return null;
        }
        // The watch-now button is preferred only once the banner is ready and the button can
        // actually take focus.
        if (btnAssistirAgora != null
                && heroBannerReady
                && btnAssistirAgora.getVisibility() == View.VISIBLE
                && btnAssistirAgora.isFocusable()
                && btnAssistirAgora.isEnabled()) {
            return btnAssistirAgora;
        }
        View item = resolveInitialFocusItemView();
        if (item != null) {
            return item;
        }
        return null;
    }

    private void restoreFocusOnResume() {
        if (getView() != null) {
            getView().postDelayed(() -> {
                // This runs 200 ms later, so the fragment state is checked again before any view
                // is touched.
                if (!isAdded() || !isVisible() || getActivity() == null || getContext() == null) return;
                if (restoreLastFocused()) {
                    return;
                }
                // Fallback order is main strip, then continue watching, then recent, then the side
                // menu item.
                if (focusFirstItem(recyclerViewFilmes, "faixa principal")) {
                    return;
                }
                if (focusFirstItem(recyclerViewContinue, "continue")) {
                    return;
                }
                if (focusFirstItem(recyclerViewRecent, "recentes")) {
                    return;
                }
                View menuFocus = getActivity().findViewById(com.dalnero.fusion.R.id.inicio);
                if (menuFocus != null && menuFocus.isFocusable()) {
                    menuFocus.requestFocus();
                    Log.d("HomeFragment", "✅ Foco restaurado no menu lateral");
                }
            }, 200);
        }
    }

    private boolean shouldDeferHomeRefresh() {
        Context context = getContext();
        return context != null
                && TouchFocusUtils.isControlMode(context)
                && isUserNavigatingCarousel();
    }

    private void schedulePendingHomeRefresh() {
        // One runnable is reused, so repeated calls only restart its 900 ms delay.
        if (pendingHomeRefreshRunnable == null) {
            pendingHomeRefreshRunnable = () -> {
                // If the view is gone, the pending flag is cleared and the refresh is dropped, not
                // kept for later.
                if (!isAdded() || getView() == null) {
                    pendingHomeRefresh = false;
                    return;
                }
                if (shouldDeferHomeRefresh()) {
                    // While the user navigates in control mode, the runnable reposts itself every
                    // 900 ms and keeps pendingHomeRefresh true.
                    destaqueHandler.postDelayed(pendingHomeRefreshRunnable, 900L);
                    return;
                }
                pendingHomeRefresh = false;
                loadContentFromCache();
            };
        }
        // Removing before posting keeps at most one pending refresh in the queue.
        destaqueHandler.removeCallbacks(pendingHomeRefreshRunnable);
        destaqueHandler.postDelayed(pendingHomeRefreshRunnable, 900L);
    }

    private boolean isUserNavigatingCarousel() {
        return isFocusInsideRecycler(recyclerViewFilmes)
                || isFocusInsideRecycler(recyclerViewRecent)
                || isFocusInsideRecycler(recyclerViewContinue);
    }

    private boolean isFocusInsideRecycler(RecyclerView recyclerView) {
        if (recyclerView == null || !recyclerView.isAttachedToWindow()) {
            return false;
        }
        // Checking the current focus as well covers focus held by a nested child view.
        if (recyclerView.hasFocus() || recyclerView.getFocusedChild() != null) {
            return true;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        return isDescendantOf(focused, recyclerView);
    }

    private boolean isDescendantOf(View child, ViewGroup parent) {
        if (child == null || parent == null) {
            return false;
        }
        View current = child;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        return false;
    }

    private View resolveInitialFocusItemView() {
        View focused = findReadyFocusedItem(recyclerViewFilmes);
        if (focused != null) {
            return focused;
        }
        focused = findReadyFocusedItem(recyclerViewRecent);
        if (focused != null) {
            return focused;
        }
        focused = findReadyFocusedItem(recyclerViewContinue);
        if (focused != null) {
            return focused;
        }
        // The saved position and id are searched in the main strip first, then in the recent row.
        if ("movie".equals(lastFocusedType) || "series".equals(lastFocusedType)) {
            focused = findSavedItemView(recyclerViewFilmes, adapterFilmes, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
            focused = findSavedItemView(recyclerViewRecent, adapterRecent, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
        }
        if ("highlight".equals(lastFocusedType)) {
            focused = findSavedItemView(recyclerViewFilmes, adapterFilmes, lastFocusedPosition,
                    lastFocusedItemId, lastFocusedItemTitle);
            if (focused != null) {
                return focused;
            }
        }
        // When nothing was saved or found, the first ready item is tried in the main, continue and
        // recent rows in that order.
        focused = findFirstReadyItemView(recyclerViewFilmes);
        if (focused != null) {
            return focused;
        }
        focused = findFirstReadyItemView(recyclerViewContinue);
        if (focused != null) {
            return focused;
        }
        return findFirstReadyItemView(recyclerViewRecent);
    }

}
