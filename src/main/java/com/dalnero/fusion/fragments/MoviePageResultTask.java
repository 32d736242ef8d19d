/*
 * Packages the outcome of one movie page load as a Runnable. When it runs, it passes everything to
 * FilmesFragment.onMoviePageResult in constructor order. It records the request as issued
 * (generation, account, category label and id, search, offset, page size) along with the elapsed
 * time and the items. It has no logic of its own, so whoever runs it decides which thread the
 * fragment is called on.
 */
package com.dalnero.fusion.fragments;

import java.util.List;

public final class MoviePageResultTask implements Runnable {
    public final FilmesFragment fragment;
    public final long requestedGeneration;
    public final String accountKey;
    public final String requestedCategoryLabel;
    public final String requestedSearch;
    public final String requestedCategoryId;
    public final int requestedOffset;
    public final int requestSize;
    public final long elapsedMs;
    /**
     * A raw List held by reference, so any change the producer makes after construction is seen
     * when run executes.
     */
    public final List finalItems;

    public MoviePageResultTask(FilmesFragment fragment, long requestedGeneration, String accountKey,
            String requestedCategoryLabel, String requestedSearch, String requestedCategoryId,
            int requestedOffset, int requestSize, long elapsedMs, List finalItems) {
        this.fragment = fragment;
        this.requestedGeneration = requestedGeneration;
        this.accountKey = accountKey;
        this.requestedCategoryLabel = requestedCategoryLabel;
        this.requestedSearch = requestedSearch;
        this.requestedCategoryId = requestedCategoryId;
        this.requestedOffset = requestedOffset;
        this.requestSize = requestSize;
        this.elapsedMs = elapsedMs;
        this.finalItems = finalItems;
    }

    @Override
    public final void run() {
        this.fragment.onMoviePageResult(
                this.requestedGeneration, this.accountKey, this.requestedCategoryLabel, this.requestedSearch,
                this.requestedCategoryId, this.requestedOffset, this.requestSize, this.elapsedMs, this.finalItems);
    }
}
