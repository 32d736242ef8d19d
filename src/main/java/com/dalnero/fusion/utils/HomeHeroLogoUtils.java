/*
 * Decides whether a movie or series item can show a stylized logo title and which images it has
 * for the home hero and banner carousel, and builds the banner list from movies and series. The
 * logo check rejects any logo that is not a TMDB-hosted URL, that repeats the poster, server
 * poster or backdrop, or whose path carries a poster-size width segment. The image checks accept
 * http URLs, and the banner check also refuses non-TMDB backdrops on a poster-size path. The
 * banner builder sorts newest first, applies the logo and display-image checks, and removes
 * duplicates.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Validação do logo TMDB usado como título estilizado na Home hero. */
public final class HomeHeroLogoUtils {

    private HomeHeroLogoUtils() {}

    public static boolean hasValidHeroLogo(@Nullable ContentItem item) {
        if (item == null) {
            return false;
        }
        String logo = item.getLogo();
        if (!isTmdbImageUrl(logo)) {
            return false;
        }
        // A logo equal to one of the item's other images, ignoring case and surrounding spaces, or
        // sharing a file name with a poster, is rejected. Example: logo ".../w300/abc.png?v=1" and
        // poster ".../w500/abc.png" both give the token "abc.png".
        if (urlsEqual(logo, item.getPosterUrl())
                || urlsEqual(logo, item.getServerPosterUrl())
                || urlsEqual(logo, item.getBackdropUrl())
                || fileToken(logo).equals(fileToken(item.getPosterUrl()))
                || fileToken(logo).equals(fileToken(item.getServerPosterUrl()))) {
            return false;
        }
        return !looksLikePosterProfilePath(logo);
    }

    /** Backdrop hospedado no TMDB. */
    public static boolean hasTmdbBackdrop(@Nullable ContentItem item) {
        if (item == null) {
            return false;
        }
        return isTmdbImageUrl(item.getBackdropUrl());
    }

    /**
     * Backdrop exibível no carrossel de banners: TMDB, ou backdrop HTTP
     * que não pareça caminho de pôster.
     */
    public static boolean hasHeroBannerBackdrop(@Nullable ContentItem item) {
        if (item == null) {
            return false;
        }
        // TMDB backdrops pass even on a poster-size path; only other http backdrops get that
        // check.
        if (hasTmdbBackdrop(item)) {
            return true;
        }
        String backdrop = item.getBackdropUrl();
        if (!isHttpImageUrl(backdrop)) {
            return false;
        }
        return !looksLikePosterProfilePath(backdrop);
    }

    /**
     * Alguma imagem HTTP exibível na seção superior: backdrop, pôster
     * ou pôster do servidor.
     */
    public static boolean hasHeroDisplayImage(@Nullable ContentItem item) {
        if (item == null) {
            return false;
        }
        if (hasTmdbBackdrop(item)) {
            return true;
        }
        if (isHttpImageUrl(item.getBackdropUrl())) {
            return true;
        }
        if (isHttpImageUrl(item.getPosterUrl())) {
            return true;
        }
        return isHttpImageUrl(item.getServerPosterUrl());
    }

    /**
     * Rejects the literal text "null" as well as empty values; the prefix check is case-sensitive
     * and covers both http and https.
     */
    private static boolean isHttpImageUrl(@Nullable String url) {
        return !TextUtils.isEmpty(url)
                && !"null".equalsIgnoreCase(url)
                && url.startsWith("http");
    }

    /**
     * Matches either the TMDB image host or a "/t/p/" path segment, so a URL on another host with
     * that path also counts.
     */
    private static boolean isTmdbImageUrl(@Nullable String url) {
        if (!isHttpImageUrl(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.contains("image.tmdb.org")
                || lower.contains("/t/p/");
    }

    /**
     * True for the listed width segments w92 to w780; other size segments in the path do not
     * count.
     */
    private static boolean looksLikePosterProfilePath(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.contains("/w92/")
                || lower.contains("/w154/")
                || lower.contains("/w185/")
                || lower.contains("/w342/")
                || lower.contains("/w500/")
                || lower.contains("/w780/");
    }

    private static boolean urlsEqual(@Nullable String a, @Nullable String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return normalizeUrl(a).equals(normalizeUrl(b));
    }

    @NonNull
    private static String normalizeUrl(@Nullable String url) {
        if (url == null) {
            return "";
        }
        return url.trim().toLowerCase(Locale.US);
    }

    @NonNull
    private static String fileToken(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path.toLowerCase(Locale.US);
    }

    /** Monta lista para carrossel: títulos estilizados + imagem de catálogo, mais recentes no topo. */
    @NonNull
    public static List<ContentItem> buildBannerItemsWithStylizedTitle(
            @Nullable List<ContentItem> movies,
            @Nullable List<ContentItem> series) {
        List<ContentItem> combined = new ArrayList<>();
        if (movies != null) {
            combined.addAll(movies);
        }
        if (series != null) {
            combined.addAll(series);
        }
        // Sorts descending by recentSortKey. The sort is stable, so on ties movies stay ahead of
        // series and each list keeps its own order.
        Collections.sort(combined, (a, b) ->
                Long.compare(recentSortKey(b), recentSortKey(a)));
        List<ContentItem> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ContentItem item : combined) {
            if (!hasValidHeroLogo(item) || !hasHeroDisplayImage(item)) {
                continue;
            }
            String key = stableKey(item);
            // The key includes the type, so a movie and a series sharing an id both stay; items
            // without an id or title are dropped.
            if (key != null && seen.add(key)) {
                result.add(item);
            }
        }
        return result;
    }

    private static long recentSortKey(@Nullable ContentItem item) {
        return HomeContentPolicy.recentSortKey(item);
    }

    @Nullable
    private static String stableKey(@Nullable ContentItem item) {
        if (item == null) {
            return null;
        }
        String id = item.getId();
        String type = item.getType();
        if (!TextUtils.isEmpty(id)) {
            return "id:" + (type != null ? type : "") + "|" + id;
        }
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return "t:" + title;
        }
        return null;
    }
}
