package com.dalnero.fusion.fragments;

import java.util.List;

/**
 * Runnable that carries the arguments of a requestSeriesPage lambda and forwards them unchanged to
 * the SeriesFragment method.
 */
public final /* synthetic */ class SeriesFragment$$ExternalSyntheticLambda33 implements Runnable {
    public final /* synthetic */ SeriesFragment f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ long f$8;
    public final /* synthetic */ List f$9;

    public /* synthetic */ SeriesFragment$$ExternalSyntheticLambda33(SeriesFragment seriesFragment, long j, String str, String str2, String str3, String str4, int i, int i2, long j2, List list) {
        this.f$0 = seriesFragment;
        this.f$1 = j;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = i;
        this.f$7 = i2;
        this.f$8 = j2;
        this.f$9 = list;
    }

    @Override
    public final void run() {
        // The arguments keep the constructor's order; changing the target method's signature needs
        // a matching change to the fields.
        this.f$0.onSeriesPageResult(
                this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
