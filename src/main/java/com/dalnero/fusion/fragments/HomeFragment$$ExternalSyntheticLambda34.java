package com.dalnero.fusion.fragments;

import com.dalnero.fusion.models.ContentItem;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable for one fetchTmdbParallel task; it hands the captured item, flag, list, index and latch
 * to HomeFragment.
 */
public final /* synthetic */ class HomeFragment$$ExternalSyntheticLambda34 implements Runnable {
    public final /* synthetic */ HomeFragment f$0;
    public final /* synthetic */ ContentItem f$1;
    public final /* synthetic */ List f$3;
    /**
     * Declared out of numeric order, but f$2 is still the constructor's boolean and is passed
     * second.
     */
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ CountDownLatch f$5;

    public /* synthetic */ HomeFragment$$ExternalSyntheticLambda34(HomeFragment homeFragment, ContentItem contentItem, boolean z, List list, int i, CountDownLatch countDownLatch) {
        this.f$0 = homeFragment;
        this.f$1 = contentItem;
        this.f$2 = z;
        this.f$3 = list;
        this.f$4 = i;
        this.f$5 = countDownLatch;
    }

    @Override
    public final void run() {
        // Argument order must match the target method exactly: f$1, f$2, f$3, f$4, f$5.
        this.f$0.fetchTmdbForParallelItem(this.f$1, this.f$2, this.f$3, this.f$4,
                this.f$5);
    }
}
