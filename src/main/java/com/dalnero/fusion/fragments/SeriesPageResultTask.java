/*
 * Runnable that hands one series page result to SeriesFragment.onSeriesPageResult, with its nine
 * captured values in constructor order. It holds the request context (generation, account,
 * category label, search, load scope category, previous offset, page total) alongside the elapsed
 * time and the page, and does nothing else.
 */
package com.dalnero.fusion.fragments;

import java.util.List;

public final class SeriesPageResultTask implements Runnable {
    public final SeriesFragment fragment;
    public final long generation;
    public final String accountKey;
    public final String categoryLabel;
    public final String search;
    public final String loadScopeCategory;
    public final int previousOffset;
    public final int pageTotal;
    public final long elapsedMs;
    /**
     * A raw List stored by reference and never copied.
     */
    public final List page;

    public SeriesPageResultTask(SeriesFragment fragment, long generation, String accountKey, String categoryLabel,
            String search, String loadScopeCategory, int previousOffset, int pageTotal, long elapsedMs, List page) {
        this.fragment = fragment;
        this.generation = generation;
        this.accountKey = accountKey;
        this.categoryLabel = categoryLabel;
        this.search = search;
        this.loadScopeCategory = loadScopeCategory;
        this.previousOffset = previousOffset;
        this.pageTotal = pageTotal;
        this.elapsedMs = elapsedMs;
        this.page = page;
    }

    @Override
    public final void run() {
        this.fragment.onSeriesPageResult(
                this.generation, this.accountKey, this.categoryLabel, this.search, this.loadScopeCategory,
                this.previousOffset, this.pageTotal, this.elapsedMs, this.page);
    }
}
