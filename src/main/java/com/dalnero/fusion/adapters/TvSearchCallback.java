/*
 * First step of the poster lookup chain, and holder of the adapter, service, item, view holder and
 * cleaned name that every later step reads back through its links. A show found with a positive
 * TMDB id leads to a TV details request. A null result, a zero id or an error ends the lookup
 * quietly.
 */
package com.dalnero.fusion.adapters;

import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TMDBService;

class TvSearchCallback implements TMDBService.TMDBCallback {
    final KidsContentAdapter adapter;
    final TMDBService tmdbService;
    final ContentItem item;
    final KidsContentAdapter.ViewHolder holder;
    final String cleanName;

    TvSearchCallback(final KidsContentAdapter adapter, final TMDBService tmdbService, final ContentItem item,
            final KidsContentAdapter.ViewHolder holder, final String cleanName) {
        this.adapter = adapter;
        this.tmdbService = tmdbService;
        this.item = item;
        this.holder = holder;
        this.cleanName = cleanName;
    }

        @Override
        public void onSuccess(ContentItem tmdbShow) {
            if (tmdbShow != null && tmdbShow.getTmdbId() > 0) {
                tmdbService.getTVDetails(tmdbShow.getTmdbId(), new TvDetailsCallback(this));
            }
        }
        @Override
        public void onError(String error) {
            // Silencioso
        }
}
