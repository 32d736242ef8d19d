/*
 * Reads on/off switches for the content pipeline from one private SharedPreferences file. Each
 * public getter pairs a fixed key with its own default and passes both to getBoolean. Nothing in
 * this class writes the file, so a flag keeps its default until other code stores a boolean under
 * the same key. Every flag defaults to true except the post-authentication content health check,
 * which defaults to false, and a null context skips storage and yields the default.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class MigrationFlags {

    public static final String TAG = "CONTENT_PIPELINE";

    /**
     * The file name and key strings must match whatever writes these flags; renaming any of them
     * leaves the stored value unreachable, and the getter silently falls back to its default.
     */
    private static final String PREFS_NAME = "content_pipeline_flags";
    private static final String KEY_M3U_FILE_CACHE = "m3u_file_cache_enabled";
    private static final String KEY_DUAL_ENDPOINT_FALLBACK = "dual_endpoint_fallback_enabled";
    private static final String KEY_STREAM_TRUNCATION_ON_LIMIT = "stream_truncation_on_limit_enabled";
    private static final String KEY_WATCHDOG_DEGRADED_RECOVERY = "watchdog_degraded_recovery_enabled";
    private static final String KEY_POST_AUTH_CONTENT_HEALTHCHECK = "post_auth_content_healthcheck_enabled";
    private static final String KEY_STRICT_CATEGORY_RENDERING = "strict_category_rendering_enabled";
    private static final String KEY_STRICT_CATEGORY_ON_DEMAND = "strict_category_on_demand_enabled";
    private static final String KEY_DYNAMIC_STRICT_CATEGORY = "dynamic_strict_category_enabled";
    private static final String KEY_KIDS_STRICT_CATEGORY = "kids_strict_category_enabled";
    private static final String KEY_ENABLE_ROOM_CATALOG = "enable_room_catalog";
    private static final String KEY_ENABLE_DYNAMIC_DB = "enable_dynamic_db";
    private static final String KEY_ENABLE_LEGACY_IMPORT_FALLBACK = "enable_legacy_import_fallback";

    /**
     * The private constructor keeps the class static-only.
     */
    private MigrationFlags() {
    }

    public static boolean isM3uFileCacheEnabled(Context context) {
        return getBoolean(context, KEY_M3U_FILE_CACHE, true);
    }

    public static boolean isDualEndpointFallbackEnabled(Context context) {
        return getBoolean(context, KEY_DUAL_ENDPOINT_FALLBACK, true);
    }

    public static boolean isStreamTruncationOnLimitEnabled(Context context) {
        return getBoolean(context, KEY_STREAM_TRUNCATION_ON_LIMIT, true);
    }

    public static boolean isWatchdogDegradedRecoveryEnabled(Context context) {
        return getBoolean(context, KEY_WATCHDOG_DEGRADED_RECOVERY, true);
    }

    /**
     * This is the only flag that defaults to false, so the health check stays off unless true has
     * been stored under its key.
     */
    public static boolean isPostAuthContentHealthCheckEnabled(Context context) {
        return getBoolean(context, KEY_POST_AUTH_CONTENT_HEALTHCHECK, false);
    }

    public static boolean isStrictCategoryRenderingEnabled(Context context) {
        return getBoolean(context, KEY_STRICT_CATEGORY_RENDERING, true);
    }

    public static boolean isStrictCategoryOnDemandEnabled(Context context) {
        return getBoolean(context, KEY_STRICT_CATEGORY_ON_DEMAND, true);
    }

    public static boolean isDynamicStrictCategoryEnabled(Context context) {
        return getBoolean(context, KEY_DYNAMIC_STRICT_CATEGORY, true);
    }

    public static boolean isKidsStrictCategoryEnabled(Context context) {
        return getBoolean(context, KEY_KIDS_STRICT_CATEGORY, true);
    }

    public static boolean isRoomCatalogEnabled(Context context) {
        return getBoolean(context, KEY_ENABLE_ROOM_CATALOG, true);
    }

    public static boolean isDynamicDbEnabled(Context context) {
        return getBoolean(context, KEY_ENABLE_DYNAMIC_DB, true);
    }

    public static boolean isLegacyImportFallbackEnabled(Context context) {
        return getBoolean(context, KEY_ENABLE_LEGACY_IMPORT_FALLBACK, true);
    }

    /**
     * The application context is used when one exists, so activities and services all read the
     * same preferences file; if getApplicationContext returns null, the given context is used
     * directly. For example, isDynamicDbEnabled(null) returns true without touching storage.
     */
    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        SharedPreferences prefs = appContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        // An absent key yields the default. A value of another type stored under the key makes
        // SharedPreferences.getBoolean throw ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public static void log(String message) {
        // Intencionalmente vazio.
    }

    private static String sanitize(String message) {
        if (message == null) {
            return null;
        }
        return message
                .replaceAll("(?i)(username=)[^&\\s]+", "$1***")
                .replaceAll("(?i)(password=)[^&\\s]+", "$1***")
                .replaceAll("(?i)(token=)[^&\\s]+", "$1***")
                .replaceAll("(?i)(accountkey=)[^&\\s]+", "$1***")
                .replaceAll("(?i)(mac(address)?=)[^&\\s]+", "$1***");
    }
}
