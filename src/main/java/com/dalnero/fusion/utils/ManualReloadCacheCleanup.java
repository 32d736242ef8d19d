/*
 * Clears catalog and media caches held in memory, in SharedPreferences and in several helper
 * classes when the user forces a reload. Pending Xtream requests are cancelled first, so none of
 * them can refill a cache while it is being cleared. Every step sits in its own try/catch that
 * only logs a warning, so a failure in one store does not stop the steps after it. The outer catch
 * only covers failures of the log calls themselves, because every other step is guarded. The final
 * log line reports how many requests were cancelled.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.fragments.CanaisFragment;
import com.dalnero.fusion.fragments.FilmesFragment;
import com.dalnero.fusion.fragments.KidsFragment;
import com.dalnero.fusion.fragments.SeriesFragment;

/**
 * Final, with a private constructor: the class only offers a static entry point and cannot be
 * instantiated.
 */
public final class ManualReloadCacheCleanup {

    private static final String TAG = "ManualReloadCleanup";

    private ManualReloadCacheCleanup() {
    }

    /**
     * A null context returns at once, with nothing cleared and nothing logged.
     */
    public static void clearCachesPreservingUserData(Context context) {
        if (context == null) return;

        try {
            Log.i(TAG, "MANUAL_RELOAD_CACHE_START");

            // Declared before the guarded step so the final log can read it. It stays 0 when there
            // is no manager or service, or when cancelling throws.
            final int[] cancelled = new int[]{0};

            try {
                XtreamDataManager manager = XtreamDataManager.getInstance(context);
                XtreamCodesService xtreamService = manager != null ? manager.getXtreamService() : null;
                // The label "manual_reload_cleanup" is passed as the reason for the cancellation.
                cancelled[0] = xtreamService != null ? xtreamService.cancelAllXtreamRequests("manual_reload_cleanup") : 0;
            } catch (Exception e) {
                Log.w(TAG, "Erro ao cancelar requisições Xtream", e);
            }

            try {
                // Clears the whole preferences file named XtreamDataCache, not selected keys.
                context.getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar XtreamDataCache", e);
            }
            
            try {
                // Limpar estado pendente de restart dos Fragments
                FilmesFragment.clearPendingRestartState(context);
                SeriesFragment.clearPendingRestartState(context);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar estado pendente de restart dos fragments", e);
            }

            try {
                // The manager is fetched again so this step runs even if the earlier lookup in the
                // cancellation step threw.
                XtreamDataManager manager = XtreamDataManager.getInstance(context);
                if (manager != null) {
                    manager.clearAllScopeMemoryCachesForAccountSwitch();
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache em memória do XtreamDataManager", e);
            }

            // Limpar conteúdo do DataCacheManager (com e sem escopo da conta atual)
            try {
                // clearAll comes first. The explicit removeData calls below also remove each named
                // key, scoped and unscoped.
                DataCacheManager dataCache = DataCacheManager.getInstance(context);
                dataCache.clearAll();

                // The scope lookup has its own empty catch, so a failure here only skips the
                // scoped keys and the unscoped ones are still removed.
                String scope = null;
                try {
                    XtreamDataManager m = XtreamDataManager.getInstance(context);
                    scope = m != null ? m.getCurrentCacheScope() : null;
                } catch (Exception ignored) {
                }

                // A null or empty scope skips the scoped keys. Otherwise each key gets the scope
                // appended, e.g. scope "abc" gives "movies_cache_abc".
                if (scope != null && !scope.isEmpty()) {
                    dataCache.removeData("channels_cache_" + scope);
                    dataCache.removeData("movies_cache_" + scope);
                    dataCache.removeData("series_cache_" + scope);
                    dataCache.removeData("kids_cache_" + scope);
                    dataCache.removeData("series_map_cache_" + scope);
                    dataCache.removeData("movies_cache_partial_" + scope);
                    dataCache.removeData("series_cache_partial_" + scope);
                    dataCache.removeData("movies_home_min_cache_" + scope);
                    dataCache.removeData("series_home_min_cache_" + scope);
                }

                // The same nine base names without a scope suffix.
                dataCache.removeData("channels_cache");
                dataCache.removeData("movies_cache");
                dataCache.removeData("series_cache");
                dataCache.removeData("kids_cache");
                dataCache.removeData("series_map_cache");
                dataCache.removeData("movies_cache_partial");
                dataCache.removeData("series_cache_partial");
                dataCache.removeData("movies_home_min_cache");
                dataCache.removeData("series_home_min_cache");
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar DataCacheManager", e);
            }

            try {
                M3UManager.getInstance(context).clearCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar M3UManager", e);
            }

            try {
                StreamingCache.clearCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar StreamingCache", e);
            }

            try {
                HomeContentCache.clearCache(context);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar HomeContentCache", e);
            }

            try {
                FeaturedContentPreloader.clearCache(context);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar FeaturedContentPreloader", e);
            }

            try {
                // The preferences file is cleared first, then the manager's own clearAll is
                // called. Both share one catch, so if the first throws the second is skipped.
                context.getSharedPreferences("imperio_optimized_cache", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
                OptimizedCacheManager.getInstance(context).clearAll();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar OptimizedCacheManager", e);
            }

            try {
                // A new ChannelMatcher is created only to call clearCache on it.
                new ChannelMatcher(context).clearCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar ChannelMatcher", e);
            }

            try {
                // force=true is passed, so the memory clean is requested unconditionally.
                MemoryMonitor.clearMemorySafely(context, true);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar memória via MemoryMonitor", e);
            }

            try {
                // The request queue is fetched and cleared inside the same try, so a failure
                // getting the queue lands in this warning too.
                VolleyCacheManager.clearCache(VolleyCacheManager.getRequestQueue(context));
            } catch (Exception e) {
                Log.w(TAG, "VolleyCache não disponível ou já limpo", e);
            }

            try {
                TvOnlinePlusApplication.clearSimpleCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar SimpleCache", e);
            }

            // Limpar caches estáticos dos fragments
            try {
                // Each fragment's static cache is cleared in a separate try, so one fragment
                // throwing does not leave the other three uncleared.
                CanaisFragment.clearStaticCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache estático do CanaisFragment", e);
            }

            try {
                FilmesFragment.clearStaticCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache estático do FilmesFragment", e);
            }

            try {
                SeriesFragment.clearStaticCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache estático do SeriesFragment", e);
            }

            try {
                KidsFragment.clearStaticCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache estático do KidsFragment", e);
            }

            // Resetar FragmentCacheManager
            try {
                FragmentCacheManager fragmentCacheManager = FragmentCacheManager.getInstance();
                // Runs last among the resets, after the static fragment caches above have been
                // emptied.
                fragmentCacheManager.resetForAccountSwitch();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao resetar FragmentCacheManager", e);
            }

            // Reached even when individual steps failed, since each step's errors were caught
            // inside that step.
            Log.i(TAG, "MANUAL_RELOAD_CACHE_DONE cancelled_requests=" + cancelled[0]);

        } catch (Exception e) {
            // Only a failure outside the guarded steps ends up here.
            Log.e(TAG, "Erro no cleanup de recarregar manual", e);
        }
    }
}
