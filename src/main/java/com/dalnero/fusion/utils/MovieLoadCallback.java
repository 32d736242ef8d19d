/*
 * Handles a movie list result for its owner MovieCategoryCallback: it emits a preview of the raw
 * list, drops null and channel items, defaults missing types to movie and turns category ids into
 * names from the owner's movie category map. Kept items join the owner's list, which is cached and
 * handed to the owner's callback via mainHandler.
 */
package com.dalnero.fusion.utils;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;

class MovieLoadCallback implements XtreamCodesService.XtreamCallback {
    final MovieCategoryCallback owner;

    MovieLoadCallback(final MovieCategoryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(List<ContentItem> result) {
        XtreamDataManager.logDebug("XtreamDataManager", "✅ Filmes carregados: " + result.size());
        // The preview is built from the unfiltered result, so it can still contain items that the
        // loop below discards.
        this.owner.manager.emitMoviesPartial(this.owner.manager.buildMoviesPreview(result));

        // Filtrar apenas filmes e corrigir categorias numéricas
        List<ContentItem> filteredResult = new ArrayList<>();
        for (ContentItem item : result) {
            if (item == null) continue;
            
            // Garantir que o tipo está correto
            String itemType = item.getType();
            if (itemType == null || itemType.isEmpty()) {
                itemType = "movie";
                item.setType(itemType);
            }
            
            // Se for canal, não deve estar aqui
            if (itemType != null && itemType.equals("channel")) {
                android.util.Log.w("XtreamDataManager", "⚠️ Canal encontrado na lista de filmes (loadMoviesOnly) - ignorando: " + item.getTitle());
                continue;
            }
            
            // Corrigir categoria se for numérica
            String group = item.getGroup();
            if (group != null && !group.isEmpty()) {
                if (group.matches("\\d+")) {
                    // A numeric group is treated as a category id: for example "12" becomes the
                    // name stored under "12", and an id absent from the map falls back to Geral.
                    if (this.owner.movieCategoryMap[0].containsKey(group)) {
                        group = (String) this.owner.movieCategoryMap[0].get(group);
                        item.setGroup(group);
                    } else {
                        item.setGroup("Geral");
                    }
                } else {
                    // A non-numeric group is replaced only when it is itself a key of the map and
                    // maps to a different string; otherwise it is kept as is.
                    if (this.owner.movieCategoryMap[0].containsKey(group)) {
                        String categoryName = (String) this.owner.movieCategoryMap[0].get(group);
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
        
        this.owner.movies.addAll(filteredResult);
        try {
            // The cache stores a copy of the owner's whole list for 365 days (31,536,000,000 ms,
            // computed in long arithmetic); a failure is only logged, so the callback still runs.
            DataCacheManager.getInstance(this.owner.manager.context).putData(
                    this.owner.manager.scopedCacheKey("movies_cache"),
                    new ArrayList<>(this.owner.movies),
                    365L * 24 * 60 * 60 * 1000L);
            this.owner.manager.markCacheVersionAndTime();
        } catch (Exception e) {
            android.util.Log.w("XtreamDataManager", "Erro ao salvar cache por domínio (filmes)", e);
        }

        if (this.owner.callback != null) {
            this.owner.manager.mainHandler.post(() -> {
                // The callback receives the owner's live list, not the cached copy.
                this.owner.callback.onSuccess(this.owner.movies);
            });
        }
    }
    
    @Override
    public void onError(String error) {
        android.util.Log.e("XtreamDataManager", "Erro ao carregar filmes: " + error);
        if (this.owner.callback != null) {
            this.owner.manager.mainHandler.post(() -> {
                this.owner.callback.onError("Erro ao carregar filmes: " + error);
            });
        }
    }
}
