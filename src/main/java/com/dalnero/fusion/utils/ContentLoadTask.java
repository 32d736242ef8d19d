/*
 * Wraps one call to the manager's loadContentInBackgroundStep as a Runnable, so the step can be
 * handed to a thread or executor with all its arguments captured at construction; run forwards
 * every field unchanged.
 */
package com.dalnero.fusion.utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ContentLoadTask implements Runnable {
    public final XtreamDataManager manager;
    public final AtomicBoolean completed;
    public final XtreamDataManager.OrganizedContent content;
    /**
     * The one-element arrays and the builder are shared by reference, so anything the step writes
     * into them is seen by whoever built this task.
     */
    public final int[] success;
    public final StringBuilder errors;
    public final Map[] categoryMap;
    public final Map[] movieCategoryMap;
    public final Map[] seriesCategoryMap;
    public final XtreamDataManager.LoadCallback callback;

    public ContentLoadTask(XtreamDataManager manager, AtomicBoolean completed, XtreamDataManager.OrganizedContent content, int[] success, StringBuilder errors, Map[] categoryMap, Map[] movieCategoryMap, Map[] seriesCategoryMap, XtreamDataManager.LoadCallback callback) {
        this.manager = manager;
        this.completed = completed;
        this.content = content;
        this.success = success;
        this.errors = errors;
        this.categoryMap = categoryMap;
        this.movieCategoryMap = movieCategoryMap;
        this.seriesCategoryMap = seriesCategoryMap;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.manager.loadContentInBackgroundStep(this.completed, this.content, this.success, this.errors, this.categoryMap, this.movieCategoryMap, this.seriesCategoryMap, this.callback);
    }
}
