/*
 * Both entry points run only once: each sets its own volatile flag on the first call, logs that UI
 * cache warming is disabled, and returns at once on later calls. The context argument is not used.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

public final class StartupPreloader {
    private static final String TAG = "StartupPreloader";
    private static volatile boolean started = false;
    private static volatile boolean warmedAfterXtream = false;

    private StartupPreloader() {}

    public static void start(Context context) {
        if (started) return;
        started = true;
        Log.d(TAG, "DISABLED: StartupPreloader.start n\u00e3o popula cache de UI (Room \u00e9 fonte \u00fanica)");
    }

    public static void warmFromXtreamCacheIfAvailable(Context context) {
        if (warmedAfterXtream) return;
        warmedAfterXtream = true;
        Log.d(TAG, "DISABLED: StartupPreloader.warmFromXtreamCacheIfAvailable n\u00e3o popula cache de UI");
    }
}
