/*
 * Drives series loading once the category request finishes. On success it fills the shared
 * id-to-name map and the manager's series category order, then requests the series with a preview
 * callback, filters and renames the items, appends them to the shared series list, caches it and
 * reports the result. On a category failure it requests the series without categories and, if that
 * also fails and the manager allows it, falls back to M3U parsing. Results and errors are posted
 * to the callback through mainHandler when one is set.
 */
package com.dalnero.fusion.utils;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SeriesCategoryCallback implements XtreamCodesService.XtreamCategoriesCallback {
    final XtreamDataManager manager;
    /**
     * Only index 0 is used; it maps category id strings to category names, and onSuccess writes
     * into it so the item loop can read it.
     */
    final Map[] seriesCategoryMap;
    final List series;
    final XtreamDataManager.LoadSpecificCallback callback;

    SeriesCategoryCallback(final XtreamDataManager manager, final Map[] seriesCategoryMap, final List series, final XtreamDataManager.LoadSpecificCallback callback) {
        this.manager = manager;
        this.seriesCategoryMap = seriesCategoryMap;
        this.series = series;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<XtreamCodesService.Category> categories) {
        for (XtreamCodesService.Category cat : categories) {
            // A later category with the same id overwrites the earlier name.
            this.seriesCategoryMap[0].put(cat.id, cat.name);
        }
        // Atualizar ordem de categorias
        synchronized (manager.seriesCategoryOrder) {
            manager.seriesCategoryOrder.clear();
            for (XtreamCodesService.Category cat : categories) {
                manager.seriesCategoryOrder.add(cat.name);
            }
        }
        XtreamDataManager.logDebug("XtreamDataManager", "Categorias de séries carregadas: " + categories.size());
        
        // ✅ Habilitar streaming progressivo para séries também
        XtreamDataManager.logDebug("XtreamDataManager", "✅ Streaming preview habilitado (series)");
        XtreamCodesService.XtreamPreviewCallback previewCallback =
                previewItems -> {
                    // Previews arriving after the series state has left LOADING are dropped
                    // instead of emitted.
                    if (manager.seriesState.get() != XtreamDataManager.LoadState.LOADING) return;
                    manager.emitSeriesPartial(manager.buildSeriesPreview(previewItems));
                };

        manager.xtreamService.getSeries(null, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> result) {
                XtreamDataManager.logDebug("XtreamDataManager", "✅ Séries carregadas: " + result.size());
                // This last preview is built from the raw result before filtering and is emitted
                // without the LOADING check used for streamed previews.
                manager.emitSeriesPartial(manager.buildSeriesPreview(result));

                // Filtrar apenas séries e corrigir categorias numéricas
                List<ContentItem> filteredResult = new ArrayList<>();
                for (ContentItem item : result) {
                    if (item == null) continue;
                    // Items the manager classifies as channels are skipped before the type is
                    // touched, so only the remaining items are forced to series.
                    if (manager.isActuallyChannel(item)) continue;
                    
                    // Garantir que o tipo está correto
                    String itemType = item.getType();
                    // Any other type, such as movie, is overwritten with series on this path.
                    if (itemType == null || itemType.isEmpty() || !itemType.equals("series")) {
                        item.setType("series");
                    }
                    
                    // Corrigir categoria se for numérica
                    String group = item.getGroup();
                    if (group != null && !group.isEmpty()) {
                        // For example group "7" becomes the name mapped from "7", or Geral when
                        // "7" is not a known id; a non-numeric group changes only if it is itself
                        // a key with a different name.
                        if (group.matches("\\d+")) {
                            if (seriesCategoryMap[0].containsKey(group)) {
                                group = (String) seriesCategoryMap[0].get(group);
                                item.setGroup(group);
                            } else {
                                item.setGroup("Geral");
                            }
                        } else {
                            if (seriesCategoryMap[0].containsKey(group)) {
                                String categoryName = (String) seriesCategoryMap[0].get(group);
                                if (!group.equals(categoryName)) {
                                    item.setGroup(categoryName);
                                }
                            }
                        }
                    } else {
                        item.setGroup("Geral");
                    }
                    
                    filteredResult.add(item);
                }
                
                // Items are appended rather than replacing what the shared list already holds; the
                // cache then stores a copy of the whole list for 365 days (31,536,000,000 ms).
                series.addAll(filteredResult);
                try {
                    DataCacheManager.getInstance(manager.context).putData(
                            manager.scopedCacheKey("series_cache"),
                            new ArrayList<>(series),
                            365L * 24 * 60 * 60 * 1000L);
                    manager.markCacheVersionAndTime();
                } catch (Exception e) {
                    android.util.Log.w("XtreamDataManager", "Erro ao salvar cache por domínio (séries)", e);
                }
                if (callback != null) {
                    manager.mainHandler.post(() -> {
                        // The callback receives the shared list itself rather than the cached
                        // copy.
                        callback.onSuccess(series);
                    });
                }
            }
            
            @Override
            public void onError(String error) {
                android.util.Log.e("XtreamDataManager", "Erro ao carregar séries: " + error);
                if (callback != null) {
                    manager.mainHandler.post(() -> {
                        callback.onError("Erro ao carregar séries: " + error);
                    });
                }
            }
        }, previewCallback);
    }
    
    @Override
    public void onError(String error) {
        android.util.Log.w("XtreamDataManager", "Erro ao carregar categorias de séries: " + error);
        // Tentar carregar séries sem categorias
        manager.xtreamService.getSeries(null, new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> result) {
                // Filtrar apenas séries
                List<ContentItem> filteredResult = new ArrayList<>();
                for (ContentItem item : result) {
                    if (item == null) continue;
                    
                    // Garantir que o tipo está correto
                    String itemType = item.getType();
                    // Unlike the path with categories, an existing type is kept here and only a
                    // null or empty type becomes series.
                    if (itemType == null || itemType.isEmpty()) {
                        item.setType("series");
                    }
                    
                    // Se for canal, não deve estar aqui
                    if (manager.isActuallyChannel(item)) {
                        continue; // Ignorar canais misturados aqui
                    }
                    
                    // Se não tiver categoria, definir como "Geral"
                    if (item.getGroup() == null || item.getGroup().isEmpty()) {
                        item.setGroup("Geral");
                    }
                    
                    filteredResult.add(item);
                }
                
                series.addAll(filteredResult);
                try {
                    DataCacheManager.getInstance(manager.context).putData(
                            manager.scopedCacheKey("series_cache"),
                            new ArrayList<>(series),
                            365L * 24 * 60 * 60 * 1000L);
                    manager.markCacheVersionAndTime();
                } catch (Exception e) {
                    android.util.Log.w("XtreamDataManager", "Erro ao salvar cache por domínio (séries)", e);
                }
                if (callback != null) {
                    manager.mainHandler.post(() -> {
                        callback.onSuccess(series);
                    });
                }
            }
            
            @Override
            public void onError(String error2) {
                // The manager decides from the SERIES label and the second error message whether
                // an M3U fallback is tried; if not, the second error alone is reported.
                if (manager.shouldUseM3UFallback("SERIES", error2)) {
                    android.util.Log.w("XtreamDataManager", "🔁 Séries: fallback M3U após erro de categorias/fallback Xtream");
                    manager.loadOrganizedFromM3UFallback(new XtreamDataManager.M3UFallbackCallback() {
                        @Override
                        public void onSuccess(ContentOrganizer.OrganizedContent fallbackContent) {
                            // The sanitized fallback list is cached and returned on its own and is
                            // not added to the shared series list.
                            List<ContentItem> sanitized = manager.sanitizeSeriesFromM3U(fallbackContent);
                            if (!sanitized.isEmpty()) {
                                try {
                                    DataCacheManager.getInstance(manager.context).putData(
                                            manager.scopedCacheKey("series_cache"),
                                            new ArrayList<>(sanitized),
                                            365L * 24 * 60 * 60 * 1000L);
                                    manager.markCacheVersionAndTime();
                                } catch (Exception e) {
                                    android.util.Log.w("XtreamDataManager", "Erro ao salvar fallback M3U de séries", e);
                                }
                                if (callback != null) {
                                    manager.mainHandler.post(() -> callback.onSuccess(sanitized));
                                }
                            } else if (callback != null) {
                                // An empty fallback result is reported with the Xtream error, not
                                // as an empty success.
                                manager.mainHandler.post(() -> callback.onError("Erro ao carregar séries: " + error2));
                            }
                        }

                        @Override
                        public void onError(String fallbackError) {
                            if (callback != null) {
                                manager.mainHandler.post(() -> callback.onError(
                                        "Erro ao carregar séries: " + error2 + " | " + fallbackError));
                            }
                        }
                    });
                    // Returning here keeps the plain error below from being posted a second time
                    // for the same failure.
                    return;
                }
                if (callback != null) {
                    manager.mainHandler.post(() -> {
                        callback.onError("Erro ao carregar séries: " + error2);
                    });
                }
            }
        });
    }
}
