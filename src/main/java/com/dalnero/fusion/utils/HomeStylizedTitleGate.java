/*
 * Gathers the home rules for items shown with a stylized title, delegating the logo and image
 * checks to HomeHeroLogoUtils. The hero gate needs a valid logo and any http display image, while
 * the banner gate needs a valid logo and a banner backdrop. Catalog filtering, hero lookup and
 * logging build on the hero gate. Duplicates are keyed by type and id, or by title when the id is
 * empty.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fonte única de regras para exibir título estilizado TMDB na Home.
 */
public final class HomeStylizedTitleGate {

    private static final String TAG = "HomeStylizedTitleGate";

    private HomeStylizedTitleGate() {
    }

    /** Linha superior: logo + imagem HTTP exibível (preferência TMDB). */
    public static boolean canShowInHomeHero(@Nullable ContentItem item) {
        return HomeHeroLogoUtils.hasValidHeroLogo(item)
                && HomeHeroLogoUtils.hasHeroDisplayImage(item);
    }

    /** Carrossel de banners: logo + backdrop HTTP exibível. */
    public static boolean canShowInHomeBanner(@Nullable ContentItem item) {
        return HomeHeroLogoUtils.hasValidHeroLogo(item)
                && HomeHeroLogoUtils.hasHeroBannerBackdrop(item);
    }

    /** Home Hero: apenas itens com título estilizado completo. */
    @NonNull
    public static List<ContentItem> filterCatalog(@Nullable List<ContentItem> source) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        List<ContentItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ContentItem item : source) {
            if (!canShowInHomeHero(item)) {
                continue;
            }
            String key = stableKey(item);
            // Keeps the first item per key, in source order; items without an id or title are
            // dropped even if they pass the gate.
            if (key != null && seen.add(key)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Lista de banners: logo + imagem exibível válidos (mais recentes no topo). */
    @NonNull
    public static List<ContentItem> buildHeroRotationList(
            @Nullable List<ContentItem> movies,
            @Nullable List<ContentItem> series
    ) {
        return HomeHeroLogoUtils.buildBannerItemsWithStylizedTitle(movies, series);
    }

    /**
     * Resolve o item no catálogo local ou um fallback que ainda passe no gate.
     */
    @Nullable
    public static ContentItem findMatchingInCatalog(
            @Nullable ContentItem focused,
            @Nullable List<ContentItem> heroCatalog
    ) {
        if (focused == null || heroCatalog == null || heroCatalog.isEmpty()) {
            return null;
        }
        // The first pass matches on id alone, ignoring type, and returns the first catalog item
        // with that id.
        String focusedId = focused.getId();
        if (!TextUtils.isEmpty(focusedId)) {
            for (ContentItem item : heroCatalog) {
                if (item == null) {
                    continue;
                }
                if (focusedId.equals(item.getId())) {
                    return item;
                }
            }
        }
        // This pass can only succeed when the focused item has no id, since any id match was
        // already returned above. It then matches catalog items that also lack an id and have
        // exactly the same title.
        String focusedKey = stableKey(focused);
        if (focusedKey != null) {
            for (ContentItem item : heroCatalog) {
                if (item == null) {
                    continue;
                }
                if (focusedKey.equals(stableKey(item))) {
                    return item;
                }
            }
        }
        // With no catalog match, the focused item itself is returned only if it passes the hero
        // gate.
        if (canShowInHomeHero(focused)) {
            return focused;
        }
        return null;
    }

    /**
     * Logs how many items of the pool passed the filter, treating a null list as size zero.
     */
    public static void logCatalogStats(@NonNull String label,
                                       @Nullable List<ContentItem> pool,
                                       @Nullable List<ContentItem> filtered) {
        int poolSize = pool != null ? pool.size() : 0;
        int passed = filtered != null ? filtered.size() : 0;
        Log.d(TAG, label + ": " + passed + " com título estilizado de " + poolSize);
    }

    /**
     * Uses the same key format as the banner list in HomeHeroLogoUtils: type plus id, or the title
     * when the id is empty.
     */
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
