/*
 * Last step of the TMDB poster lookup. A movie details result with a valid poster URL is stored on
 * the item, and if the holder still shows that item, the poster is loaded into its view with Glide
 * and the container clip is reapplied. The adapter, item and holder are reached by walking back
 * through the search and details callbacks that created this one. Errors end the chain silently.
 */
package com.dalnero.fusion.adapters;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TMDBService;

class MovieDetailsCallback implements TMDBService.TMDBCallback {
    final MovieSearchCallback movieSearchCallback;

    MovieDetailsCallback(final MovieSearchCallback movieSearchCallback) {
        this.movieSearchCallback = movieSearchCallback;
    }

        @Override
        public void onSuccess(ContentItem detailedMovie) {
            // All shared context lives on the first callback of the chain, three links back.
            TvSearchCallback tvSearchCallback = movieSearchCallback.tvDetailsCallback.tvSearchCallback;
            KidsContentAdapter adapter = tvSearchCallback.adapter;
            ContentItem item = tvSearchCallback.item;
            KidsContentAdapter.ViewHolder holder = tvSearchCallback.holder;
            if (detailedMovie != null && adapter.isValidUrl(detailedMovie.getPosterUrl())) {
                item.setPosterUrl(detailedMovie.getPosterUrl());
                // The holder may have been recycled for another item by the time this runs; then
                // only the item keeps the poster.
                if (holder.imagePoster != null && adapter.isBoundTo(holder, item)) {
                    // Falls back to the dimension resources while the adapter has not cached a
                    // size yet (still -1).
                    int tvWidth = adapter.cachedTargetWidth > 0 ? adapter.cachedTargetWidth : adapter.context.getResources().getDimensionPixelSize(R.dimen.card_home_width);
                    int tvHeight = adapter.cachedTargetHeight > 0 ? adapter.cachedTargetHeight : adapter.context.getResources().getDimensionPixelSize(R.dimen.card_home_height);

                    // Unlike the bind path, this request sets no decode format, thumbnail or disk
                    // cache strategy, so Glide's defaults apply, and the view's tag is left
                    // unchanged.
                    Glide.with(adapter.context)
                            .load(com.dalnero.fusion.utils.TmdbImageGate.resolveLoadUrl(detailedMovie.getPosterUrl()))
                            .placeholder(R.drawable.placeholderfs)
                            .error(R.drawable.placeholderfs)
                            .override(tvWidth, tvHeight)
                            .centerCrop()
                            .dontAnimate()
                            .into(holder.imagePoster);
                    adapter.applyKidsMediaRoundedClip(holder);
                }
            }
        }
        @Override
        public void onError(String error) {
            // Silencioso
        }
}
