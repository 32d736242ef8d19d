/*
 * Wipes per-account state when the Xtream login changes. It cancels pending Xtream requests, then
 * empties preference files, manager and in-memory caches, and the static caches of the four
 * catalog fragments. When asked, it also clears watch progress and both favorites lists. Both
 * public entry points run the same sequence, and the short overload always clears user data. Every
 * step sits in its own try/catch, so a store that fails is logged as a warning and the remaining
 * steps still run; a summary line with the cancelled request count closes the run.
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
 * Cleanup centralizado para troca de conta Xtream.
 * Evita vazamento de estado entre contas; progresso/favoritos so sao removidos com clearUserData=true.
 */
public final class AccountSwitchCleanup {

    private static final String TAG = "AccountSwitchCleanup";

    private AccountSwitchCleanup() {
    }

    /**
     * Limpa estado de catalogo/cache e os dados do usuario atual para login novo.
     */
    public static void clearAllCachesForAccountSwitch(Context context) {
        // Defaults to a full wipe for a new login: user data is removed and the logs carry the
        // reason "identity_switch".
        clearAllCachesForAccountSwitch(context, true, "identity_switch");
    }

    /**
     * @param clearUserData quando true (login novo): remove progresso/favoritos/favoritos kids do usuario atual
     * @param reason motivo para logs
     */
    public static void clearAllCachesForAccountSwitch(Context context, boolean clearUserData, String reason) {
        // A null context ends the call before anything is logged or cleared.
        if (context == null) {
            return;
        }

        // This outer catch only sees failures outside the per-step blocks, such as a logging call,
        // and reports them as errors instead of propagating.
        try {
            // The reason is trimmed before logging: "  login  " becomes "login", and null or blank
            // becomes "unknown".
            String safeReason = reason != null && !reason.trim().isEmpty()
                    ? reason.trim()
                    : "unknown";
            Log.i(TAG, "ACCOUNT_SWITCH_START cleanup=begin reason=" + safeReason
                    + " clearUserData=" + clearUserData);

            // Stays 0 when there is no manager or service, or when cancellation throws; the final
            // log line reports it either way.
            int cancelledRequests = 0;
            // Cancelling pending Xtream requests is the first step, ahead of every cache wipe
            // below.
            try {
                XtreamDataManager manager = XtreamDataManager.getInstance(context);
                XtreamCodesService xtreamService = manager != null ? manager.getXtreamService() : null;
                if (xtreamService != null) {
                    cancelledRequests = xtreamService.cancelAllXtreamRequests("account_switch_cleanup");
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao cancelar requisições Xtream", e);
            }

            // Clears every key in the XtreamDataCache preferences file; apply() commits in memory
            // at once and writes to disk asynchronously.
            try {
                context.getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar XtreamDataCache", e);
            }

            try {
                FilmesFragment.clearPendingRestartState(context);
                SeriesFragment.clearPendingRestartState(context);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar estado pendente de restart dos fragments", e);
            }

            try {
                XtreamDataManager manager = XtreamDataManager.getInstance(context);
                if (manager != null) {
                    // This runs before the scope lookup below, so that lookup sees whatever scope
                    // the manager reports after its memory caches are cleared.
                    manager.clearAllScopeMemoryCachesForAccountSwitch();
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar cache em memória do XtreamDataManager", e);
            }

            try {
                DataCacheManager dataCacheManager = DataCacheManager.getInstance(context);
                // The keys below are still removed by name after clearAll().
                dataCacheManager.clearAll();

                // If the manager lookup throws or yields no scope, only the unscoped keys are
                // removed.
                String scope = null;
                try {
                    XtreamDataManager manager = XtreamDataManager.getInstance(context);
                    if (manager != null) {
                        scope = manager.getCurrentCacheScope();
                    }
                } catch (Exception ignored) {
                    // fallback sem scope
                }

                // Scoped keys are the base name plus the scope; for scope "abc" this removes
                // "movies_cache_abc", "series_map_cache_abc" and so on.
                if (scope != null && !scope.isEmpty()) {
                    dataCacheManager.removeData("channels_cache_" + scope);
                    dataCacheManager.removeData("movies_cache_" + scope);
                    dataCacheManager.removeData("series_cache_" + scope);
                    dataCacheManager.removeData("kids_cache_" + scope);
                    dataCacheManager.removeData("series_map_cache_" + scope);
                    dataCacheManager.removeData("movies_cache_partial_" + scope);
                    dataCacheManager.removeData("series_cache_partial_" + scope);
                    dataCacheManager.removeData("movies_home_min_cache_" + scope);
                    dataCacheManager.removeData("series_home_min_cache_" + scope);
                }

                // The same nine base names are also removed without a suffix, whether or not a
                // scope was found.
                dataCacheManager.removeData("channels_cache");
                dataCacheManager.removeData("movies_cache");
                dataCacheManager.removeData("series_cache");
                dataCacheManager.removeData("kids_cache");
                dataCacheManager.removeData("series_map_cache");
                dataCacheManager.removeData("movies_cache_partial");
                dataCacheManager.removeData("series_cache_partial");
                dataCacheManager.removeData("movies_home_min_cache");
                dataCacheManager.removeData("series_home_min_cache");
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
                // Both the imperio_optimized_cache preferences file and the manager's own state
                // are cleared, in that order.
                context.getSharedPreferences("imperio_optimized_cache", Context.MODE_PRIVATE).edit().clear().apply();
                OptimizedCacheManager.getInstance(context).clearAll();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar OptimizedCacheManager", e);
            }

            try {
                // A fresh matcher is built only to reach its clearCache method.
                new ChannelMatcher(context).clearCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar ChannelMatcher", e);
            }

            try {
                MemoryMonitor.clearMemorySafely(context, true);
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar memória via MemoryMonitor", e);
            }

            try {
                // The request queue is fetched from the context and handed to the cache clear; if
                // it is unavailable, the failure is logged as a warning.
                VolleyCacheManager.clearCache(VolleyCacheManager.getRequestQueue(context));
            } catch (Exception e) {
                Log.w(TAG, "VolleyCache não disponível ou já limpo", e);
            }

            try {
                TvOnlinePlusApplication.clearSimpleCache();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao limpar SimpleCache", e);
            }

            try {
                // Each fragment's static cache has its own try/catch, so a failure in one does not
                // skip the others.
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

            // Progress, favorites and kids favorites are cleared only for a new login. Each count
            // is read before clearing, so the log shows how many entries were removed.
            if (clearUserData) {
                try {
                    WatchProgressManager progressManager = WatchProgressManager.getInstance(context);
                    int clearedProgress = progressManager.getHistorySize();
                    progressManager.clearAllProgress();
                    Log.i(TAG, "ACCOUNT_SWITCH_USER_DATA progress_cleared before=" + clearedProgress
                            + " reason=" + safeReason);
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao limpar WatchProgressManager", e);
                }

                try {
                    FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                    int clearedFavorites = favoritesManager.getFavoritesCount();
                    favoritesManager.clearAllFavorites();
                    Log.i(TAG, "ACCOUNT_SWITCH_USER_DATA favorites_cleared before=" + clearedFavorites
                            + " reason=" + safeReason);
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao limpar FavoritesManager", e);
                }

                try {
                    KidsFavoritesManager kidsFavoritesManager = KidsFavoritesManager.getInstance(context);
                    int clearedKidsFavorites = kidsFavoritesManager.getFavoritesCount();
                    kidsFavoritesManager.clearAllFavorites();
                    Log.i(TAG, "ACCOUNT_SWITCH_USER_DATA kids_favorites_cleared before=" + clearedKidsFavorites
                            + " reason=" + safeReason);
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao limpar KidsFavoritesManager", e);
                }
            } else {
                // With clearUserData false, user data is left untouched and only the preservation
                // is logged.
                Log.i(TAG, "ACCOUNT_SWITCH_USER_DATA preserved reason=" + safeReason);
            }

            try {
                // The fragment cache manager is reset last, after the user data step in both
                // branches.
                FragmentCacheManager.getInstance().resetForAccountSwitch();
            } catch (Exception e) {
                Log.w(TAG, "Erro ao resetar FragmentCacheManager", e);
            }

            Log.i(TAG, "ACCOUNT_SWITCH_CLEANUP_DONE cancelled_requests=" + cancelledRequests
                    + " reason=" + safeReason + " clearUserData=" + clearUserData);
        } catch (Exception e) {
            Log.e(TAG, "Erro no cleanup de troca de conta", e);
        }
    }
}
