package com.dalnero.fusion.ui;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.database.ImperioDatabase;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.GCOptimizer;
import com.dalnero.fusion.utils.MigrationFlags;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingDynamicActivity extends AppCompatActivity {

    private GCOptimizer gcOptimizer;
    private Handler mainHandler;
    private ImperioDatabase database;
    private CatalogRepository catalogRepository;
    private String accountKey = "";

    // Recentes unificados (Filmes + Séries)
    private ContentAdapter recentAdapter;
    private List<ContentItem> allCatalogItems = new ArrayList<>();

    // Catálogo com título da categoria
    private ContentWithTitleAdapter catalogAdapter;
    private SectionHeaderAdapter catalogHeaderAdapter;

    // Header e carrossel de recentes podem ser ocultados quando necessário
    private SectionHeaderAdapter recentHeaderAdapter;
    private RecentCarouselRowAdapter recentRowAdapter;

    // "Carregando..." inline e footer de paginação
    private InlineProgressAdapter inlineProgressAdapter;
    private LoadingFooterAdapter loadingFooterAdapter;
    private RecyclerView rvCatalog;

    // Controle de estado
    private String modo = "netflix";
    private List<String> patternsForModo = new ArrayList<>();
    private String tipoConteudo = "filmes"; // "filmes" ou "series"
    private boolean liveDynamicMode = false;
    private boolean hasMoviesForMode = false;
    private boolean hasSeriesForMode = false;

    private final AtomicLong contentLoadGeneration = new AtomicLong(0L);
    private volatile long activeContentLoadToken = 0L;
    private boolean dynamicResumeReloadInFlight = false;
    private volatile boolean dynamicLoadInProgress = false;
    private volatile String dynamicFlowState = "IDLE";
    private volatile long lastLifecycleRearmAttemptMs = 0L;

    // Normaliza os patterns para matching case-insensitive consistente
    private List<String> getNormalizedModePatterns() {
        // The explicit pattern list wins when it is non-empty; otherwise patterns come from the
        // current mode. Patterns that normalize to an empty string are dropped, because an empty
        // pattern would match every item.
        List<String> src = (patternsForModo != null && !patternsForModo.isEmpty())
            ? patternsForModo
            : getPatternsForMode(modo);
        List<String> out = new ArrayList<>();
        for (String pattern : src) {
            String normalized = normalizeForMatch(pattern);
            if (!normalized.isEmpty()) {
                out.add(normalized);
            }
        }
        return out;
    }

    private boolean matchesAnyModePattern(ContentItem item, List<String> normalizedPatterns) {
        if (item == null || normalizedPatterns == null || normalizedPatterns.isEmpty()) return false;

        String categoryNorm = extractCategoryName(item);
        String titleNorm = normalizeForMatch(item.getTitle());
        String categoryCompact = compactForMatch(categoryNorm);
        String titleCompact = compactForMatch(titleNorm);

        // Padding with spaces lets the short-token check below find a word at the very start or
        // end of the text, e.g. " hbo " inside " hbo max ".
        String categoryPadded = " " + (categoryNorm != null ? categoryNorm : "") + " ";
        String titlePadded = " " + (titleNorm != null ? titleNorm : "") + " ";

        for (String pattern : normalizedPatterns) {
            if (TextUtils.isEmpty(pattern)) continue;

            // Patterns of three characters or fewer must match a whole word: both sides are padded
            // with spaces, so "max" matches "hbo max" but not "maxima". Plain substring matching
            // on such short tokens would pull in unrelated categories and titles.
            if (pattern.length() <= 3) {
                String token = " " + pattern + " ";
                if ((!TextUtils.isEmpty(categoryNorm) && categoryPadded.contains(token))
                    || (!TextUtils.isEmpty(titleNorm) && titlePadded.contains(token))) {
                    return true;
                }
                continue;
            }

            if ((!TextUtils.isEmpty(categoryNorm) && categoryNorm.contains(pattern))
                || (!TextUtils.isEmpty(titleNorm) && titleNorm.contains(pattern))) {
                return true;
            }

            // Compact matching drops all spaces, so "net flix" still finds "netflix" and "prime
            // video" finds "primevideo". It needs at least five compacted characters, because
            // shorter compacted tokens would match inside unrelated words.
            String patternCompact = compactForMatch(pattern);
            if (patternCompact.length() >= 5
                && ((!TextUtils.isEmpty(categoryCompact) && categoryCompact.contains(patternCompact))
                    || (!TextUtils.isEmpty(titleCompact) && titleCompact.contains(patternCompact)))) {
                return true;
            }
        }
        return false;
    }

    private boolean loadFromRoomByPatterns(long requestToken) {
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return false;
        }
        // A newer load has replaced this one; stop before scanning so a stale request cannot
        // overwrite flags or the list.
        if (requestToken != activeContentLoadToken) {
            return false;
        }

        List<String> normalizedPatterns = getNormalizedModePatterns();
        if (normalizedPatterns.isEmpty()) {
            return false;
        }

        List<ContentItem> moviesOut = new ArrayList<>();
        List<ContentItem> seriesOut = new ArrayList<>();

        scanRoomDomainByPatterns("MOVIES", normalizedPatterns, moviesOut);
        scanRoomDomainByPatterns("SERIES", normalizedPatterns, seriesOut);

        // These flags record what exists for the mode in both domains, before the fallback below
        // changes tipoConteudo.
        hasMoviesForMode = !moviesOut.isEmpty();
        hasSeriesForMode = !seriesOut.isEmpty();

        // Prefers the requested type and falls back to the other one when it is empty, switching
        // tipoConteudo to match. Example: tipoConteudo "series" with 0 series and 40 movies shows
        // the 40 movies and sets "filmes".
        List<ContentItem> selected = new ArrayList<>();
        if ("series".equals(tipoConteudo)) {
            selected.addAll(seriesOut);
            if (selected.isEmpty()) {
                selected.addAll(moviesOut);
                if (!selected.isEmpty()) {
                    tipoConteudo = "filmes";
                }
            }
        } else {
            selected.addAll(moviesOut);
            if (selected.isEmpty()) {
                selected.addAll(seriesOut);
                if (!selected.isEmpty()) {
                    tipoConteudo = "series";
                }
            }
        }

        if (selected.isEmpty()) {
            return false;
        }

        MigrationFlags.log("DYNAMIC_ROOM_PATTERNS_HIT mode=" + modo
            + " movies=" + moviesOut.size()
            + " series=" + seriesOut.size()
            + " selected=" + selected.size());
        timingMarkT1(requestToken, "room_patterns_hit selected=" + selected.size());

        // Scanning runs off the UI thread; the posted step checks the token again because a newer
        // load may have started while it waited in the queue.
        mainHandler.post(() -> {
            if (!isUiOperational() || requestToken != activeContentLoadToken) {
                return;
            }
            processarConteudoDoCache(selected, requestToken);
        });
        return true;
    }

    private void scanRoomDomainByPatterns(String contentType, List<String> normalizedPatterns, List<ContentItem> out) {
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) {
            return;
        }
        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, contentType);
        if (categories == null || categories.isEmpty()) {
            return;
        }

        Map<String, String> categoryNames = buildCategoryNameMap(contentType);
        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;

            String normalizedName = normalizeForMatch(category.name != null ? category.name : "");
            boolean matched = false;
            for (String pattern : normalizedPatterns) {
                // Category names use plain substring matching here, with no word-boundary or
                // compact rules, so a short pattern can match inside a longer word.
                if (normalizedName.contains(pattern)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) continue;

            // Each matched category is read from offset 0 with a limit of 5000, so a category with
            // more items is cut off.
            List<ContentItem> items = catalogRepository.itemsByCategory(
                accountKey,
                contentType,
                category.categoryId,
                0,
                5000
            );
            if (items == null || items.isEmpty()) continue;

            // Names are attached before the adult filter so that the category-based adult check
            // can see the category name.
            attachCategoryNames(items, categoryNames);
            for (ContentItem item : items) {
                if (item != null && !isAdultContent(item)) {
                    out.add(item);
                }
            }
        }
    }

    /**
     * Valida o tipo do item contra o domínio esperado para evitar misturar
     * canais, filmes e séries.
     */
    private boolean matchesExpectedDomainType(ContentItem item, String contentType) {
        if (item == null) return false;

        String type = (item.getType() != null) ? item.getType().toLowerCase() : "";

        // LIVE deve aceitar canais/lives e rejeitar claramente VOD.
        if ("LIVE".equals(contentType)) {
            boolean looksLive = type.contains("channel") || type.contains("live");
            // Items that are live by type can still look like VOD through artwork or a TMDB id;
            // these are rejected so movies do not leak into live lists.
            boolean looksVod = looksLikeVodItem(item);
            return looksLive && !looksVod;
        }

        // Fora do LIVE, canais/lives são rejeitados.
        if (type.contains("channel") || type.contains("live")) {
            return false;
        }
        // SERIES deve ser series/tv (ou tipo desconhecido).
        if ("SERIES".equals(contentType)) {
            // An empty type is accepted in both SERIES and MOVIES, so untyped items can show up in
            // either domain.
            return type.isEmpty() || type.contains("series") || type.contains("tv");
        }

        // MOVIES: qualquer coisa que nao pareça serie (minimiza falso-reject de tipos desconhecidos).
        return type.isEmpty() || (!type.contains("series") && !type.contains("tv"));
    }

    private Map<String, String> buildCategoryNameMap(String contentType) {
        Map<String, String> map = new HashMap<>();
        if (catalogRepository == null || TextUtils.isEmpty(accountKey)) return map;

        List<CatalogRepository.CategoryModel> categories = catalogRepository.categories(accountKey, contentType);
        if (categories == null) return map;

        for (CatalogRepository.CategoryModel category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) continue;
            // Blank or purely numeric names become "Geral", so a bare id is never shown as a
            // title. Example: "  " and "123" both map to "Geral".
            String name = (category.name != null && !category.name.trim().isEmpty()) ? category.name.trim() : "Geral";
            if (name.matches("^\\d+$")) {
                name = "Geral";
            }
            map.put(category.categoryId, name);
        }
        return map;
    }

    private void attachCategoryNames(List<ContentItem> items, Map<String, String> categoryNames) {
        if (items == null || items.isEmpty() || categoryNames == null || categoryNames.isEmpty()) {
            return;
        }

        for (ContentItem item : items) {
            if (item == null) continue;
            String group = item.getGroup();
            if (TextUtils.isEmpty(group)) continue;

            String categoryId = group;
            String existingName = null;
            // A group may already be in "id|name" form; only the id part is used as the lookup
            // key.
            if (group.contains("|")) {
                String[] parts = group.split("\\|");
                categoryId = parts.length > 0 ? parts[0].trim() : group.trim();
                if (parts.length > 1) {
                    existingName = parts[1] != null ? parts[1].trim() : null;
                }
            }

            String resolvedName = categoryNames.get(categoryId);
            if (TextUtils.isEmpty(resolvedName)) continue;

            // Preserva nome já anexado quando vier em formato id|nome.
            if (!TextUtils.isEmpty(existingName) && !existingName.equals(categoryId)) {
                continue;
            }
            // Rewrites the group as "id|name" so that extractCategoryName can read the name later.
            item.setGroup(categoryId + "|" + resolvedName);
        }
    }

    private String resolveDynamicDomain() {
        if (liveDynamicMode) {
            return "LIVE";
        }
        return "series".equals(tipoConteudo) ? "SERIES" : "MOVIES";
    }

    private boolean looksLikeVodItem(ContentItem item) {
        if (item == null) return false;

        String type = (item.getType() != null) ? item.getType().toLowerCase() : "";
        if (type.contains("movie") || type.contains("series") || type.contains("tv")) {
            return true;
        }

        // Heurística: conteúdo de filme/serie normalmente possui metadados de artwork/id.
        if (item.getTmdbId() > 0) {
            return true;
        }
        if (!TextUtils.isEmpty(item.getPosterUrl())
            || !TextUtils.isEmpty(item.getBackdropUrl())
            || !TextUtils.isEmpty(item.getServerPosterUrl())) {
            return true;
        }

        return false;
    }

    private List<ContentItem> enforceDynamicDomainConsistency(List<ContentItem> source, long requestToken, String reason) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }

        String expectedDomain = resolveDynamicDomain();
        List<ContentItem> filtered = new ArrayList<>();
        int rejectedType = 0;
        int rejectedLiveVod = 0;

        for (ContentItem item : source) {
            if (item == null) continue;

            // LIVE keeps only items whose type says channel or live and that do not look like VOD;
            // an empty type is rejected here.
            if ("LIVE".equals(expectedDomain)) {
                String type = (item.getType() != null) ? item.getType().toLowerCase() : "";
                boolean looksLive = type.contains("channel") || type.contains("live");
                if (!looksLive || looksLikeVodItem(item)) {
                    rejectedLiveVod++;
                    continue;
                }
                filtered.add(item);
                continue;
            }

            if (!matchesExpectedDomainType(item, expectedDomain)) {
                rejectedType++;
                continue;
            }

            filtered.add(item);
        }

        if ("LIVE".equals(expectedDomain) && rejectedLiveVod > 0) {
            MigrationFlags.log("DYNAMIC_DOMAIN_REJECT mode=LIVE source=" + reason
                + " rejectedVodLike=" + rejectedLiveVod + " kept=" + filtered.size());
            // Every candidate was rejected as VOD-like, so a retry is started instead of showing
            // an empty live list.
            if (filtered.isEmpty()) {
                retryDynamicLoadOrFail(requestToken, "live_mode_vod_mixed");
            }
        }
        if (rejectedType > 0) {
            MigrationFlags.log("DYNAMIC_DOMAIN_REJECT domain=" + expectedDomain + " source=" + reason
                + " rejectedType=" + rejectedType + " kept=" + filtered.size());
        }
        return filtered;
    }

    private boolean isDynamicDatasetEmpty() {
        boolean recentEmpty = (recentAdapter == null || recentAdapter.getItemCount() == 0);
        boolean catalogEmpty = (catalogAdapter == null || catalogAdapter.getItemCount() == 0);
        return (allCatalogItems == null || allCatalogItems.isEmpty()) && recentEmpty && catalogEmpty;
    }

    private void rearmDynamicIfNeeded(String lifecycleReason) {
        logDynamicLc("state=" + dynamicFlowState + " inProgress=" + dynamicLoadInProgress + " lc=" + lifecycleReason);
        if (!isUiOperational() || isFinishing() || isDestroyed()) return;
        if (dynamicLoadInProgress) return;
        // Rearms only when the recent list, the catalog adapter and allCatalogItems are all empty,
        // and no load is running.
        if (!isDynamicDatasetEmpty()) return;

        // Evita rearmar repetidamente em sequências rápidas de lifecycle.
        long now = SystemClock.elapsedRealtime();
        // Allows at most one rearm attempt per 2000 ms of elapsed realtime; elapsedRealtime is
        // used so that wall-clock changes do not affect the window.
        if (now - lastLifecycleRearmAttemptMs < 2000L) return;
        lastLifecycleRearmAttemptMs = now;

        // The token is only computed here for the log line; the generation counter is not advanced
        // in this method.
        long token = contentLoadGeneration.get() + 1L;
        // Marks that this reload came from a lifecycle rearm rather than from the user.
        dynamicResumeReloadInFlight = true;

        if (isNetflixMode()) {
            MigrationFlags.log("NETFLIX_REARM reason=" + lifecycleReason + "_empty");
            loadNetflixDynamic();
            return;
        }

        MigrationFlags.log("DYNAMIC_REARM reason=" + lifecycleReason + "_empty token=" + token);
        loadContentInternal(false);
    }

    private boolean hasAvailabilityFor(String tipo) {
        try {
            List<String> patterns = (patternsForModo != null && !patternsForModo.isEmpty())
                    ? patternsForModo : getPatternsForMode(modo);

            // Each raw pattern and its normalized form are both queried, without duplicates,
            // because the DAO compares against stored names that may or may not carry accents and
            // punctuation.
            List<String> exclusivePatterns = new ArrayList<>();
            if (patterns != null) {
                for (String p : patterns) {
                    if (!TextUtils.isEmpty(p)) {
                        if (!exclusivePatterns.contains(p)) {
                            exclusivePatterns.add(p);
                        }
                        String normalizedPattern = normalizeForMatch(p);
                        if (!TextUtils.isEmpty(normalizedPattern) && !exclusivePatterns.contains(normalizedPattern)) {
                            exclusivePatterns.add(normalizedPattern);
                        }
                    }
                }
            }

            if ("filmes".equals(tipo)) {
                for (String p : exclusivePatterns) {
                    // A limit of 1 is enough, since only existence matters here; the first hit
                    // returns true.
                    if (!database.moviesDao().getMoviesByCategoryNamePattern(p, 1).isEmpty()) return true;
                }
                return false;
            } else {
                for (String p : exclusivePatterns) {
                    if (!database.seriesDao().getSeriesByCategoryNamePattern(p, 1).isEmpty()) return true;
                }
                return false;
            }
        } catch (Throwable t) {
            Log.w("StreamingDynamic", "hasAvailabilityFor falhou para " + tipo, t);
            return false;
        }
    }

    private String normalizeForMatch(String value) {
        if (value == null) return "";

        String normalized = value.toLowerCase().trim();

        try {
            // NFD splits accented letters into base letter plus combining mark; removing the marks
            // turns "vídeo" into "video". A failure here leaves the lowercased text unchanged.
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } catch (Exception ignored) {
        }

        // Separators become spaces so that "hbo-max" and "disney+" split into words before the
        // non-alphanumeric cleanup.
        normalized = normalized
                .replace('&', ' ')
                .replace('+', ' ')
                .replace('|', ' ')
                .replace('/', ' ')
                .replace('-', ' ')
                .replace('_', ' ');

        // Anything left outside a-z, 0-9 and space becomes a space, then runs of spaces collapse.
        // Example: "Disney+ (BR)" turns into "disney br".
        normalized = normalized.replaceAll("[^a-z0-9 ]", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    private String compactForMatch(String normalizedValue) {
        if (TextUtils.isEmpty(normalizedValue)) return "";
        return normalizedValue.replace(" ", "").trim();
    }

    /**
     * Extrai o nome da categoria de um ContentItem (formato "id|nome"), já normalizado.
     */
    private String extractCategoryName(ContentItem item) {
        if (item == null) return "";
        String group = item.getGroup();
        if (group == null || group.trim().isEmpty()) return "";

        // Se o formato for "id|nome", extrair apenas o nome
        if (group.contains("|")) {
            // Only the second segment is used as the name; a group like "id|a|b" ignores "b".
            String[] parts = group.split("\\|");
            if (parts.length > 1) {
                String categoryName = parts[1];
                if (categoryName != null && !categoryName.trim().isEmpty()) {
                    return normalizeForMatch(parts[1].trim());
                }
            }
            // Se não houver nome após |, usar primeira parte (o ID)
            return normalizeForMatch(parts[0].trim());
        }

        // Se não houver |, usar o group inteiro (pode ser o nome da categoria)
        return normalizeForMatch(group.trim());
    }

    private boolean isAdultCategory(String categoryName) {
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    private boolean isAdultContent(ContentItem item) {
        return AdultContentPolicy.isAdultContent(item);
    }

    private List<String> getPatternsForMode(String mode) {
        String m = (mode == null) ? "" : mode.toLowerCase();
        // Capacity 18 covers the mode name plus the largest case list. The mode name itself is
        // always the first pattern when it is non-empty.
        List patterns = gcOptimizer.createOptimizedList(18);

        // Modes without a case below still match on their own name only.
        if (!m.isEmpty()) patterns.add(m);

        switch (m) {
            case "netflix":
                patterns.add("net flix");
                patterns.add("netflix br");
                patterns.add("netflix brasil");
                patterns.add("netflix hd");
                patterns.add("netflix 4k");
                patterns.add("netflix original");
                patterns.add("netflix originals");
                patterns.add("netflix filmes");
                patterns.add("netflix series");
                break;
            case "prime":
            case "primevideo":
                patterns.add("amazon");
                patterns.add("prime video");
                patterns.add("amazon prime");
                patterns.add("amazon prime video");
                patterns.add("prime vídeo");
                patterns.add("prime hd");
                patterns.add("prime 4k");
                patterns.add("primevideo");
                patterns.add("amazonprime");
                patterns.add("prime filmes");
                patterns.add("prime series");
                break;
            case "disney":
            case "disney+":
                patterns.add("disney plus");
                patterns.add("disney+");
                patterns.add("disney plus br");
                patterns.add("disney br");
                patterns.add("disney hd");
                patterns.add("disney 4k");
                patterns.add("disneyplus");
                patterns.add("disney filmes");
                patterns.add("disney series");
                break;
            case "hbo":
                patterns.add("hbo max");
                patterns.add("hbomax");
                patterns.add("max");
                patterns.add("hbo hd");
                patterns.add("hbo 4k");
                patterns.add("hbo-max");
                patterns.add("max hbo");
                break;
            case "appletv":
            case "apple tv":
            case "apple":
                patterns.add("appletv");
                patterns.add("apple tv+");
                patterns.add("apple tv plus");
                patterns.add("apple tv plus br");
                patterns.add("apple tvplus");
                break;
            case "globoplay":
                patterns.add("globo play");
                patterns.add("globoplay hd");
                patterns.add("globoplay 4k");
                patterns.add("globoplay br");
                patterns.add("globo");
                break;
            case "star":
            case "star+":
                patterns.add("star plus");
                patterns.add("star+");
                patterns.add("star plus br");
                patterns.add("starplus");
                patterns.add("star filmes");
                patterns.add("star series");
                break;
        }

        return patterns;
    }

    private void setRecentHeaderTitle(String title) {
        if (recentHeaderAdapter != null) {
            recentHeaderAdapter.setTitle(title);
        }
    }

    private void setCatalogHeaderTitle(String title) {
        if (catalogHeaderAdapter != null) {
            catalogHeaderAdapter.setTitle(title);
        }
    }

    private boolean isRecentSectionVisible() {
        return recentRowAdapter != null && recentRowAdapter.isVisible();
    }

    private void setRecentSectionVisible(boolean visible) {
        if (recentHeaderAdapter != null) {
            recentHeaderAdapter.setVisible(visible);
        }
        if (recentRowAdapter != null) {
            recentRowAdapter.setVisible(visible);
        }
    }

    private void setCatalogSectionVisible(boolean visible) {
        if (catalogHeaderAdapter != null) {
            catalogHeaderAdapter.setVisible(visible);
        }
    }

    private void setInlineLoading(boolean visible) {
        if (inlineProgressAdapter == null) return;
        if (visible) {
            // Evita "mistura" de estados: enquanto carrega, remove seções e deixa só o loading.
            setRecentSectionVisible(false);
            setCatalogSectionVisible(false);
        }
        inlineProgressAdapter.setVisible(visible);
    }

    private void setLoadingMore(boolean loading) {
        if (loadingFooterAdapter == null) return;
        RecyclerView rv = rvCatalog;
        // Adiar a alteração enquanto o RecyclerView calcula layout ou rola.
        if (rv != null && (rv.isComputingLayout() || rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
            rv.post(() -> {
                // The posted change can run after the activity has finished, so it checks again
                // before touching the adapter.
                if (isFinishing() || isDestroyed()) return;
                if (loadingFooterAdapter != null) {
                    loadingFooterAdapter.setVisible(loading);
                }
            });
            return;
        }
        loadingFooterAdapter.setVisible(loading);
    }

    /**
     * Gives the concat-adapter position of the first catalog item: all header and recent-row items
     * before it are counted, including ones that are hidden but still report a count.
     */
    private int getCatalogFirstConcatPosition() {
        int pos = 0;
        if (recentHeaderAdapter != null) pos += recentHeaderAdapter.getItemCount();
        if (recentRowAdapter != null) pos += recentRowAdapter.getItemCount();
        if (catalogHeaderAdapter != null) pos += catalogHeaderAdapter.getItemCount();
        return pos;
    }

}
