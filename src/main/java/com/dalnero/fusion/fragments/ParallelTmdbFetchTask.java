/*
 * Runnable that passes one base item, the movie-list flag, an accumulated list, a limit and a
 * CountDownLatch to HomeFragment.fetchTmdbForParallelItem. The list and the latch are held by
 * reference, so tasks built with the same objects share them.
 */
package com.dalnero.fusion.fragments;

import com.dalnero.fusion.models.ContentItem;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class ParallelTmdbFetchTask implements Runnable {
    public final HomeFragment fragment;
    public final ContentItem base;
    public final List accumulated;
    public final boolean isMovieList;
    public final int limit;
    public final CountDownLatch latch;

    /**
     * The constructor takes isMovieList before accumulated, while the call in run passes base,
     * isMovieList, accumulated; mixing up the two orders swaps the arguments.
     */
    public ParallelTmdbFetchTask(HomeFragment fragment, ContentItem base, boolean isMovieList, List accumulated, int limit, CountDownLatch latch) {
        this.fragment = fragment;
        this.base = base;
        this.isMovieList = isMovieList;
        this.accumulated = accumulated;
        this.limit = limit;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // Argument order must match the target method exactly.
        this.fragment.fetchTmdbForParallelItem(this.base, this.isMovieList, this.accumulated, this.limit,
                this.latch);
    }
}
