package com.dalnero.fusion.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingDynamicActivity extends AppCompatActivity {

    private String modo = "netflix";
    private List<String> patternsForModo = new ArrayList<>();
    private String tipoConteudo = "filmes"; // filmes | series | favoritos
    private boolean liveDynamicMode = false;

    private ImageView ivLogo;

    private ContentAdapter recentAdapter;
    private ContentWithTitleAdapter catalogAdapter;
    private RecyclerView rvCatalog;
    private RecentCarouselRowAdapter recentRowAdapter;

    private RecyclerView rvFilters;
    private String filtroAtual = "filmes";
    private final List<ContentItem> modeMoviesItems = new ArrayList<>();
    private final List<ContentItem> modeSeriesItems = new ArrayList<>();
    private String modeItemsKey = null;

    private EditText etSearchStreaming;

    private SectionHeaderAdapter recentHeaderAdapter;
    private SectionHeaderAdapter catalogHeaderAdapter;
    private InlineProgressAdapter inlineProgressAdapter;
    private LoadingFooterAdapter loadingFooterAdapter;
    private GridLayoutManager layoutCatalog;

    private int currentPage = 0;
    private int currentSearchPage = 0;
    private boolean canLoadMore = true;
    private List<ContentItem> displayedCatalogItems = new ArrayList<>();
    private boolean hasExtendedFromXtream = false;
    private boolean isSearchMode = false;
    private String accountKey = "";

    private List<ContentItem> allCatalogItems = new ArrayList<>();
    private List<ContentItem> itemsFiltrados = new ArrayList<>();

    private Handler mainHandler;
    private ExecutorService executorService;

    private ConcatAdapter sectionsAdapter;
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;
    private boolean hasFavoritesForMode = false;
    private String queryBusca = "";

    private boolean attemptedPartialHydration = false;
    private final AtomicLong contentLoadGeneration = new AtomicLong(0L);
    private volatile long activeContentLoadToken = 0L;
    private int dynamicRetryCount = 0;
    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private boolean dynamicWatchdogRetried = false;

    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    private final Runnable bannerRunnable;

    private void resolveModo() {
        Intent i = getIntent();
        if (i != null && i.hasExtra("modo")) {
            String m = i.getStringExtra("modo");
            if (m != null && !m.isEmpty()) {
                modo = m.toLowerCase();
            }
        }
        if (i != null) {
            String dynamicDomain = i.getStringExtra("dynamic_domain");
            String streamType = i.getStringExtra("stream_type");
            String contentType = i.getStringExtra("content_type");
            String d = dynamicDomain != null ? dynamicDomain.toLowerCase().trim() : "";
            String s = streamType != null ? streamType.toLowerCase().trim() : "";
            String c = contentType != null ? contentType.toLowerCase().trim() : "";
            // Live mode is on when any of the three extras says "live" or "channel", or when the
            // mode name contains a live or channel keyword. The keyword checks run on the already
            // lowercased mode.
            liveDynamicMode = "live".equals(d) || "channel".equals(d)
                    || "live".equals(s) || "channel".equals(s)
                    || "live".equals(c) || "channel".equals(c)
                    || modo.contains("ao vivo") || modo.contains("aovivo") || modo.contains("live")
                    || modo.contains("canal") || modo.contains("channel");
        }
        // Every resolution starts on the films tab, whatever was shown before.
        tipoConteudo = "filmes";
        patternsForModo = getPatternsForMode(modo);
        MigrationFlags.log("DYNAMIC_MODE_RESOLVED modo=" + modo + " liveDynamicMode=" + liveDynamicMode + " tipoConteudo=" + tipoConteudo);
    }

    private void applyBranding() {
        int res = resolveLogo(modo);
        ivLogo.setImageResource(res);
    }

    private void setupRecyclerViews() {
        recentAdapter = new ContentAdapter(new ArrayList<>(), this, true, true, R.layout.item_content_details);
        recentAdapter.setFavoritePrefix(modo);
        recentAdapter.setOnItemFocusChangeListener((item, hasFocus) -> {
            if (hasFocus && item != null) updateHeroBanner(item);
        });
        recentAdapter.setOnItemClickListener(item -> {
            updateHeroBanner(item);
            openDetailsScreen(item);
        });
        recentAdapter.setOnItemLongClickListener(item -> toggleFavoriteAndRefresh(item));

        int catalogLayout = isMobileDevice()
                ? R.layout.item_content_with_title_details_mobile
                : R.layout.item_content_with_title_details;
        catalogAdapter = new ContentWithTitleAdapter(new ArrayList<>(), this, true, catalogLayout);
        catalogAdapter.setFavoritePrefix(modo);
        catalogAdapter.setOnItemFocusChangeListener((item, hasFocus) -> {});
        catalogAdapter.setOnItemClickListener(item -> openDetailsScreen(item));
        catalogAdapter.setOnItemLongClickListener(item -> toggleFavoriteAndRefresh(item));

        int spanCount = getCatalogSpanCount();
        layoutCatalog = new GridLayoutManager(this, spanCount);
        layoutCatalog.setItemPrefetchEnabled(true);
        layoutCatalog.setInitialPrefetchItemCount(4);
        rvCatalog.setLayoutManager(layoutCatalog);
        rvCatalog.setHasFixedSize(false);
        rvCatalog.setItemViewCacheSize(20);
        rvCatalog.setItemAnimator(null);
        rvCatalog.setFocusable(false);
        rvCatalog.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);

        recentHeaderAdapter = new SectionHeaderAdapter("Top Recentes");
        recentRowAdapter = new RecentCarouselRowAdapter();
        catalogHeaderAdapter = new SectionHeaderAdapter("Catálogo");
        inlineProgressAdapter = new InlineProgressAdapter();
        loadingFooterAdapter = new LoadingFooterAdapter();

        // View types are not isolated, so the span lookup and the edge decoration can read raw
        // view type 0 as "catalog cell". With isolated types the ConcatAdapter would remap the
        // numbers and that check would stop matching. Stable ids stay isolated per sub-adapter so
        // ids from different sections can't collide.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .build();

        // The order of the sections is the on-screen order: recent header, recent carousel row,
        // catalog header, catalog grid, inline progress, footer. The DPAD-up handler and the span
        // lookup assume the catalog grid follows the recent section.
        sectionsAdapter = new ConcatAdapter(
                config,
                recentHeaderAdapter,
                recentRowAdapter,
                catalogHeaderAdapter,
                catalogAdapter,
                inlineProgressAdapter,
                loadingFooterAdapter
        );

        layoutCatalog.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = sectionsAdapter.getItemViewType(position);
                // Type 0 is the view type of catalog grid cells; every other type (headers, recent
                // carousel, inline progress, footer) spans the full row. This depends on
                // setIsolateViewTypes(false), which passes each sub-adapter's own view type
                // through unchanged.
                if (viewType == 0) return 1; // itens do catálogo ocupam 1 célula (grade)
                return spanCount; // seções ocupam a linha inteira
            }
        });

        rvCatalog.setAdapter(sectionsAdapter);

        int gridEdgeFixStart = getResources().getDimensionPixelSize(
                R.dimen.streaming_dynamic_grid_edge_fix_start);
        int gridEdgeFixEnd = getResources().getDimensionPixelSize(
                R.dimen.streaming_dynamic_grid_edge_fix_end);
        if (gridEdgeFixStart > 0 || gridEdgeFixEnd > 0) {
            rvCatalog.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect,
                                           @NonNull View view,
                                           @NonNull RecyclerView parent,
                                           @NonNull RecyclerView.State state) {
                    int pos = parent.getChildAdapterPosition(view);
                    if (pos == RecyclerView.NO_POSITION || sectionsAdapter == null) return;
                    // Positions can be stale while the adapter changes. Any failure to read the
                    // view type leaves the offsets untouched.
                    try {
                        if (sectionsAdapter.getItemViewType(pos) != 0) return;
                    } catch (Exception ignored) {
                        return;
                    }

                    RecyclerView.LayoutManager lm = parent.getLayoutManager();
                    if (!(lm instanceof GridLayoutManager)) return;
                    RecyclerView.LayoutParams genericLp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    if (!(genericLp instanceof GridLayoutManager.LayoutParams)) return;

                    GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) genericLp;
                    int sc = ((GridLayoutManager) lm).getSpanCount();
                    int spanIndex = lp.getSpanIndex();
                    int spanSize = lp.getSpanSize();
                    if (gridEdgeFixStart > 0 && spanIndex == 0) {
                        outRect.left += gridEdgeFixStart;
                    }
                    // The right offset goes only to a cell whose span ends at the last column.
                    // With 1-span cells in a 4-column grid, that is spanIndex 3.
                    if (gridEdgeFixEnd > 0 && spanIndex + spanSize == sc) {
                        outRect.right += gridEdgeFixEnd;
                    }
                }
            });
        }

        rvCatalog.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
                    RecyclerView.ViewHolder vh;
                    try {
                        vh = rvCatalog.getChildViewHolder(v);
                    } catch (Exception e) {
                        return false;
                    }
                    if (vh == null) return false;
                    // Only the first catalog cell takes over DPAD-up. Focus goes to the recent row
                    // if it is visible, otherwise to the filters or the search field. Every other
                    // key and view keeps default focus handling.
                    if (vh.getBindingAdapter() != catalogAdapter) return false;
                    if (vh.getBindingAdapterPosition() != 0) return false;
                    if (isRecentSectionVisible()) {
                        focusRecentLastVisible();
                    } else {
                        focusFiltersFirstItemOrSearch();
                    }
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {}
        });
        
        rvCatalog.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loading more is only checked while scrolling down, so upward scrolls never
                // trigger a page request.
                if (dy <= 0) {
                    return;
                }
                checkAndLoadMoreCatalog();
            }
        });

        if (spanCount == 5) {
            // This applies only to the 5-column layout. 1dp is split across columns so every cell
            // gets the same total horizontal gap. With spacingPx=5, column 2 gets left=2 and
            // right=5-3*5/5=2. Rows after the first get a top gap.
            final int spacingPx = (int) (1 * getResources().getDisplayMetrics().density);
            rvCatalog.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    if (position == RecyclerView.NO_POSITION) return;
                    // Position here is the ConcatAdapter position, which includes the header and
                    // carousel rows, so the column comes from the combined position and not from
                    // the catalog index.
                    int column = position % spanCount;
                    outRect.left = spacingPx * column / spanCount;
                    outRect.right = spacingPx - (column + 1) * spacingPx / spanCount;
                    if (position >= spanCount) {
                        outRect.top = spacingPx;
                    }
                }
            });
        }
    }

    private void setupFilters() {
        rvFilters.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvFilters.setFocusable(true);
        rvFilters.setFocusableInTouchMode(true);
        rvFilters.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvFilters.setAdapter(new FiltersAdapter(new ArrayList<>(), 0, this::applyFilter));
    }

    private void refreshFilters() {
        hasFavoritesForMode = hasFavoritesForCurrentMode(allCatalogItems);
        List<String> filters = buildFiltersByAvailability(hasMoviesForMode, hasSeriesForMode);
        // "Favoritos" is added only while that filter is active, so the selection index can still
        // point at it. Otherwise the list holds only the types that are available.
        if ("favoritos".equalsIgnoreCase(filtroAtual)) {
            filters.add("Favoritos");
        }

        // If the current filter is not in the list, the selection falls back to index 0.
        int selected = 0;
        if (filtroAtual != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).equalsIgnoreCase(filtroAtual)) {
                    selected = i;
                    break;
                }
            }
        }

        rvFilters.setAdapter(new FiltersAdapter(filters, selected, this::applyFilter));
        // With no available types the filter bar is hidden completely.
        rvFilters.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void applyFilter(String filterName) {
        // Filter names are lowercased before the switch, so the cases must be lowercase, including
        // the accented "séries".
        filtroAtual = filterName.toLowerCase();
        if (etSearchStreaming != null) {
            etSearchStreaming.setText("");
        }
        queryBusca = "";
        isSearchMode = false;
        currentSearchPage = 0;
        switch (filtroAtual) {
            case "filmes":
                tipoConteudo = "filmes";
                setRecentHeaderTitle("Filmes Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todos os Filmes");
                // Fora do modo live, itens já carregados para o modo são exibidos sem recarregar.
                if (!liveDynamicMode && isModeItemsCacheValid() && !modeMoviesItems.isEmpty()) {
                    showModeItemsNow();
                    break;
                }
                // A full reload resets paging and clears all three item lists before loading the
                // catalog again.
                hasExtendedFromXtream = true;
                currentPage = 0;
                canLoadMore = true;
                this.allCatalogItems.clear();
                displayedCatalogItems.clear();
                itemsFiltrados.clear();
                loadContent();
                break;
            case "séries":
                tipoConteudo = "series";
                setRecentHeaderTitle("Séries Recentes - " + capitalize(modo));
                setCatalogHeaderTitle("Todas as Séries");
                if (!liveDynamicMode && isModeItemsCacheValid() && !modeSeriesItems.isEmpty()) {
                    showModeItemsNow();
                    break;
                }
                hasExtendedFromXtream = true;
                currentPage = 0;
                canLoadMore = true;
                this.allCatalogItems.clear();
                displayedCatalogItems.clear();
                itemsFiltrados.clear();
                loadContent();
                break;
            case "favoritos":
                tipoConteudo = "favoritos";
                // Favorites are picked from the loaded catalog. While a load is running or the
                // catalog is empty, only the inline progress is shown and the filter does nothing
                // else.
                if (dynamicLoadInProgress || allCatalogItems == null || allCatalogItems.isEmpty()) {
                    setInlineLoading(true);
                    break;
                }
                List<ContentItem> favorites = filterFavorites(allCatalogItems);
                setRecentHeaderTitle("Favoritos - " + capitalize(modo));
                setCatalogHeaderTitle("Favoritos - " + capitalize(modo));
                // When there are no favorites, both sections are cleared so items from the
                // previous filter don't stay on screen.
                if (favorites.isEmpty()) {
                    Toast.makeText(this, "Nenhum favorito para " + capitalize(modo), Toast.LENGTH_SHORT).show();
                    updateRecentSection(new ArrayList<>());
                    updateCatalogSection(new ArrayList<>());
                } else {
                    updateRecentSection(favorites);
                    updateCatalogSection(favorites);
                }
                break;
            default:
                logDebug("StreamingDynamic", "Filtro não implementado: " + filterName);
                break;
        }
    }

    private void loadContent() {
        loadContentInternal(true);
    }

    private void loadNetflixDynamic() {
        loadContentInternal(false);
    }

    private void loadContentInternal(boolean resetRetryCounter) {
        // Loads are skipped while the UI is not operational. No token is issued, so any load
        // already running stays the active one.
        if (!isUiOperational()) {
            logDynamicLc("loadContentInternal bloqueado pelo gate");
            return;
        }
        // Only a fresh load resets the retry counter. Retries go through loadNetflixDynamic and
        // keep counting.
        if (resetRetryCounter) {
            dynamicRetryCount = 0;
        }
        // Each load takes a new generation number and marks it active. Callbacks from older loads
        // compare their token with activeContentLoadToken and drop their results, so only the
        // newest request updates the UI.
        final long requestToken = contentLoadGeneration.incrementAndGet();
        activeContentLoadToken = requestToken;
        logDebug("StreamingDynamic", "DYNAMIC_LOAD_START token=" + requestToken + " mode=" + modo + " tipoConteudo=" + tipoConteudo + " resetRetry=" + resetRetryCounter);
        timingStart(requestToken, resetRetryCounter ? "fresh_load" : "retry_load");
        dynamicWatchdogRetried = false;
        dynamicLoadInProgress = true;
        dynamicResumeReloadInFlight = false;
        setDynamicState("LOADING", "loadContentInternal_start");
        logDynamicLc("agendando load token=" + requestToken);
        timingMarkT1(requestToken, "xtream_cache_or_api");
        setInlineLoading(true);
        attemptedPartialHydration = false;
        // Hero banner rotation stops during a load so it doesn't cycle over items that are being
        // replaced.
        bannerHandler.removeCallbacks(bannerRunnable);
        scheduleDynamicWatchdog(requestToken);

        executorService.execute(() -> {
            try {
                // Falls back to the mode's patterns when resolveModo has not filled the list yet.
                List<String> patterns = (patternsForModo == null || patternsForModo.isEmpty()) ? getPatternsForMode(modo) : patternsForModo;
                // Outside live mode the cached snapshot is never consulted. The per-mode item
                // lists are reset under the current key, and categories are always fetched from
                // the API.
                if (!liveDynamicMode) {
                    clearModeItemsCache();
                    buscarCategoriasDaAPI(patterns, requestToken);
                    return;
                }
                XtreamDataManager manager = XtreamDataManager.getInstance(getApplicationContext());
                XtreamDataManager.OrganizedContent cached = manager.getPreviewContentSnapshot();
                if (cached != null) {
                    int mSize = (cached.getMovies() != null ? cached.getMovies().size() : 0);
                    int sSize = (cached.getSeries() != null ? cached.getSeries().size() : 0);
                    int total = mSize + sSize;
                    int maxVod = Math.max(mSize, sSize);
                    // A snapshot with content but at most 60 entries in both the movie and the
                    // series list is treated as a preview, not a full catalog. For example,
                    // movies=40 and series=55 gives maxVod 55, which counts as a preview and goes
                    // to the API. Movies=61 is enough for the cache path. An empty snapshot (total
                    // 0) is not a preview and moves on to the target-list check.
                    boolean looksLikePreview = total > 0 && maxVod <= 60;
                    if (looksLikePreview) {
                        Log.w("StreamingDynamic", "⚠️ Dynamic: snapshot PREVIEW detectado (movies=" + mSize + ", series=" + sSize + ") → buscando categorias na API");
                        attemptedPartialHydration = true;
                        buscarCategoriasDaAPI(patterns, requestToken);
                        return;
                    }

                    boolean wantSeries = "series".equals(tipoConteudo);
                    List<ContentItem> targetList = wantSeries
                            ? (cached.getSeries() != null ? cached.getSeries() : new ArrayList<>())
                            : (cached.getMovies() != null ? cached.getMovies() : new ArrayList<>());

                    // The snapshot may hold only the other content type. If the requested type is
                    // empty, the API is used instead of showing an empty catalog.
                    if (targetList.isEmpty()) {
                        Log.w("StreamingDynamic", "⚠️ Dynamic: cache parcial detectado (target=" + (wantSeries ? "series" : "filmes") + " vazio). Fallback para API.");
                        attemptedPartialHydration = true;
                        buscarCategoriasDaAPI(patterns, requestToken);
                        return;
                    }

                    buscarCategoriasDoCache(cached, patterns, requestToken);
                    return;
                }
                buscarCategoriasDaAPI(patterns, requestToken);
            } catch (Exception e) {
                Log.e("StreamingDynamic", "Erro ao carregar conteúdo", e);
                mainHandler.post(() -> {
                    if (!isUiOperational()) {
                        logDynamicLc("callback erro_geral bloqueado pelo gate");
                        return;
                    }
                    // A newer load started after this one, so this error belongs to a superseded
                    // request and must not retry, toast or hide sections.
                    if (requestToken != activeContentLoadToken) {
                        return;
                    }
                    if (retryDynamicLoadOrFail(requestToken, "erro_geral")) {
                        return;
                    }
                    dynamicLoadInProgress = false;
                    setInlineLoading(false);
                    timingAbort(requestToken, "erro_geral");
                    Toast.makeText(this, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show();
                    hideAllSections();
                });
            }
        });
    }

    /**
     * The cache key combines account and mode, e.g. "acc1|netflix". Null parts become empty
     * strings, so the key is never null.
     */
    private String currentModeItemsKey() {
        String acc = (accountKey != null ? accountKey : "");
        String m = (modo != null ? modo : "");
        return acc + "|" + m;
    }

    /**
     * The cache is invalid until clearModeItemsCache has stored a key, and it becomes invalid
     * again whenever the account or the mode changes.
     */
    private boolean isModeItemsCacheValid() {
        String key = currentModeItemsKey();
        return modeItemsKey != null && modeItemsKey.equals(key);
    }

    private void clearModeItemsCache() {
        modeItemsKey = currentModeItemsKey();
        modeMoviesItems.clear();
        modeSeriesItems.clear();
    }
}
