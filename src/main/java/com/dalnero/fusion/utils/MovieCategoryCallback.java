package com.dalnero.fusion.utils;

import com.dalnero.fusion.models.ContentItem;

import java.util.List;
import java.util.Map;

/**
 * Fills the movie id-to-name map and category order, then loads movies through MovieLoadCallback;
 * if categories fail, movies still load and numeric groups become Geral.
 */
class MovieCategoryCallback implements XtreamCodesService.XtreamCategoriesCallback {
    final XtreamDataManager manager;
    /**
     * Single-element holder shared with XtreamDataManager. Index 0 is the category id-to-name map.
     */
    final Map[] movieCategoryMap;
    final List<ContentItem> movies;
    final XtreamDataManager.LoadSpecificCallback callback;

    MovieCategoryCallback(XtreamDataManager manager, Map[] movieCategoryMap, List<ContentItem> movies,
                          XtreamDataManager.LoadSpecificCallback callback) {
        this.manager = manager;
        this.movieCategoryMap = movieCategoryMap;
        this.movies = movies;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<XtreamCodesService.Category> categories) {
        // Locks the same monitor that the manager's copyOf and account-switch clearing use for
        // this list.
        synchronized (manager.movieCategoryOrder) {
            // The order is cleared before refilling so a reload does not append duplicates. The
            // map is not cleared; entries with the same id are overwritten.
            manager.movieCategoryOrder.clear();
            for (XtreamCodesService.Category cat : categories) {
                movieCategoryMap[0].put(cat.id, cat.name);
                manager.movieCategoryOrder.add(cat.name);
            }
        }
        XtreamDataManager.logDebug("XtreamDataManager", "Categorias de filmes carregadas: " + categories.size());
        // Como nas séries: a prévia só é publicada enquanto o estado de filmes está em LOADING.
        manager.xtreamService.getMovies(null, new MovieLoadCallback(this), previewItems -> {
            // A preview arriving after the load ended (READY or ERROR), or after an account switch
            // reset the state to IDLE, is dropped so it cannot replace newer data.
            if (manager.moviesState.get() != XtreamDataManager.LoadState.LOADING) return;
            manager.emitMoviesPartial(manager.buildMoviesPreview(previewItems));
        });
    }

    @Override
    public void onError(String error) {
        android.util.Log.w("XtreamDataManager", "Erro ao carregar categorias de filmes: " + error);
        // Tentar carregar filmes sem categorias (o mapa vazio leva grupos numéricos a "Geral")
        manager.xtreamService.getMovies(null, new MovieLoadCallback(this));
    }
}
