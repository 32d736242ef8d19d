/*
 * Second fallback step of the poster lookup: a movie search hit with a positive TMDB id requests
 * that movie's details and passes this callback on, so the details step can reach the shared
 * context; a null result, a zero id or an error ends the chain.
 */
package com.dalnero.fusion.adapters;

import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TMDBService;

class MovieSearchCallback implements TMDBService.TMDBCallback {
    final TvDetailsCallback tvDetailsCallback;

    MovieSearchCallback(final TvDetailsCallback tvDetailsCallback) {
        this.tvDetailsCallback = tvDetailsCallback;
    }

        @Override
        public void onSuccess(ContentItem tmdbMovie) {
            if (tmdbMovie != null && tmdbMovie.getTmdbId() > 0) {
                tvDetailsCallback.tvSearchCallback.tmdbService.getMovieDetails(tmdbMovie.getTmdbId(), new MovieDetailsCallback(this));
            }
        }
        @Override
        public void onError(String error) {
            // Silencioso
        }
}
