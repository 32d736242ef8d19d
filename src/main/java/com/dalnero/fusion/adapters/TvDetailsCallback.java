/*
 * Handles the TV details result in the poster lookup chain. A non-null result with a valid poster
 * URL is set on the item; if the holder is still bound to that item, the poster is loaded at the
 * cached card size or the dimension fallback and the rounded clip is reapplied. A result without a
 * usable poster stops there. An error turns to a movie search by the same cleaned name.
 */
package com.dalnero.fusion.adapters;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TMDBService;

class TvDetailsCallback implements TMDBService.TMDBCallback {
    final TvSearchCallback tvSearchCallback;

    TvDetailsCallback(final TvSearchCallback tvSearchCallback) {
        this.tvSearchCallback = tvSearchCallback;
    }

        @Override
        public void onSuccess(ContentItem detailedShow) {
            KidsContentAdapter adapter = tvSearchCallback.adapter;
            ContentItem item = tvSearchCallback.item;
            KidsContentAdapter.ViewHolder holder = tvSearchCallback.holder;
            if (detailedShow != null && adapter.isValidUrl(detailedShow.getPosterUrl())) {
                // The item is updated even if the holder's image view is missing or now shows
                // another item, so later binds still see the poster.
                item.setPosterUrl(detailedShow.getPosterUrl());
                if (holder.imagePoster != null && adapter.isBoundTo(holder, item)) {
                    // Sizes stay -1 until the adapter's first image load, so the card dimensions
                    // are read here instead.
                    int tvWidth = adapter.cachedTargetWidth > 0 ? adapter.cachedTargetWidth : adapter.context.getResources().getDimensionPixelSize(R.dimen.card_home_width);
                    int tvHeight = adapter.cachedTargetHeight > 0 ? adapter.cachedTargetHeight : adapter.context.getResources().getDimensionPixelSize(R.dimen.card_home_height);

                    Glide.with(adapter.context)
                            .load(com.dalnero.fusion.utils.TmdbImageGate.resolveLoadUrl(detailedShow.getPosterUrl()))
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
            // Passing this lets the movie callbacks reach the TV search callback's shared fields.
            tvSearchCallback.tmdbService.searchMovie(tvSearchCallback.cleanName, new MovieSearchCallback(this));
        }
}
