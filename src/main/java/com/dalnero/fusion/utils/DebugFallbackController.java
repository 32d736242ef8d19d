/*
 * Holds debug switches that make loading paths behave as if the Xtream server, the local Room
 * store or an M3U source had failed or changed. Setters write booleans into one private
 * SharedPreferences file. Readers return the stored value, or a compile-time boot default when a
 * key was never written. Callers ask consumeForcedXtreamContentError or
 * peekForcedXtreamCategoryError before a request and resolveM3UAvailability after checking a
 * source, and each forced outcome is logged through MigrationFlags. Every other public method is
 * gated by isDebugEnabled, which returns a constant false, so here reads give false, writes do
 * nothing and real values pass through.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class DebugFallbackController {
    /**
     * Boot defaults are used only for keys absent from the preferences file, so a stored false
     * still overrides a true here. The Room-stale, Room-insufficient, 500 and M3U-unavailable keys
     * have no boot default and read as false when absent.
     */
    private static final boolean DEBUG_BOOT_FORCE_XTREAM_FAILURE_ONCE = false;
    private static final boolean DEBUG_BOOT_FORCE_XTREAM_FAILURE_REPEATED = false;
    private static final boolean DEBUG_BOOT_FORCE_XTREAM_429 = false;
    private static final boolean DEBUG_BOOT_FORCE_ROOM_EMPTY = false;
    private static final boolean DEBUG_BOOT_FORCE_M3U_AVAILABLE = false;

    private static final String ACTION_GET_LIVE_STREAMS = "get_live_streams";
    private static final String ACTION_GET_VOD_STREAMS = "get_vod_streams";
    private static final String ACTION_GET_SERIES = "get_series";

    /**
     * clearAll wipes this whole file, after which every read falls back to the boot defaults.
     */
    private static final String PREFS_NAME = "debug_fallback_flags";
    private static final String KEY_FORCE_XTREAM_FAILURE_ONCE = "force_xtream_failure_once";
    private static final String KEY_FORCE_XTREAM_FAILURE_ONCE_CONSUMED = "force_xtream_failure_once_consumed";
    private static final String KEY_FORCE_XTREAM_FAILURE_REPEATED = "force_xtream_failure_repeated";
    private static final String KEY_FORCE_XTREAM_429 = "force_xtream_429";
    private static final String KEY_FORCE_XTREAM_500 = "force_xtream_500";
    private static final String KEY_FORCE_ROOM_STALE = "force_room_stale";
    private static final String KEY_FORCE_ROOM_INSUFFICIENT = "force_room_insufficient";
    private static final String KEY_FORCE_ROOM_EMPTY = "force_room_empty";
    private static final String KEY_FORCE_M3U_AVAILABLE = "force_m3u_available";
    private static final String KEY_FORCE_M3U_UNAVAILABLE = "force_m3u_unavailable";

    private DebugFallbackController() {
    }

    /**
     * Returns a constant false, so each gate that calls it takes its early exit and the stored
     * flags are neither read nor written.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    public static void clearAll(Context context) {
        if (!isDebugEnabled() || context == null) return;
        prefs(context).edit().clear().apply();
    }

    /**
     * Enabling writes once=true and consumed=false, so the next content request fails. Disabling
     * writes once=false and consumed=true, so nothing is left pending.
     */
    public static void setForceXtreamFailureOnce(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE, enabled);
        writeBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE_CONSUMED, !enabled);
    }

    public static void setForceXtreamFailureRepeated(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_XTREAM_FAILURE_REPEATED, enabled);
    }

    public static void setForceXtream429(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_XTREAM_429, enabled);
    }

    public static void setForceXtream500(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_XTREAM_500, enabled);
    }

    public static void setForceRoomStale(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_ROOM_STALE, enabled);
    }

    public static void setForceRoomInsufficient(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_ROOM_INSUFFICIENT, enabled);
    }

    public static void setForceRoomEmpty(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_ROOM_EMPTY, enabled);
    }

    public static void setForceM3UAvailable(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_M3U_AVAILABLE, enabled);
    }

    public static void setForceM3UUnavailable(Context context, boolean enabled) {
        writeBoolean(context, KEY_FORCE_M3U_UNAVAILABLE, enabled);
    }

    public static boolean isRoomForcedStale(Context context) {
        return readBoolean(context, KEY_FORCE_ROOM_STALE);
    }

    public static boolean isRoomForcedInsufficient(Context context) {
        return readBoolean(context, KEY_FORCE_ROOM_INSUFFICIENT);
    }

    public static boolean isRoomForcedEmpty(Context context) {
        return readBoolean(context, KEY_FORCE_ROOM_EMPTY);
    }

    public static boolean isM3UForcedAvailable(Context context) {
        return readBoolean(context, KEY_FORCE_M3U_AVAILABLE);
    }

    public static boolean isM3UForcedUnavailable(Context context) {
        return readBoolean(context, KEY_FORCE_M3U_UNAVAILABLE);
    }

    /**
     * Unavailable is checked first, so with both flags set the result is false; with neither set
     * the measured value is returned unchanged.
     */
    public static boolean resolveM3UAvailability(Context context, boolean actualAvailable) {
        if (!isDebugEnabled()) return actualAvailable;
        if (isM3UForcedUnavailable(context)) {
            MigrationFlags.log("DEBUG_FORCE_M3U_UNAVAILABLE active=true");
            return false;
        }
        if (isM3UForcedAvailable(context)) {
            MigrationFlags.log("DEBUG_FORCE_M3U_AVAILABLE active=true");
            return true;
        }
        return actualAvailable;
    }

    /**
     * Returns an error code that the next content request should fail with, or null to let it
     * proceed. Checks run in a fixed priority: 429, then 500, then repeated failure, then the
     * one-shot failure. The first hit wins, so with 429 and once both on, the once flag stays
     * unconsumed.
     */
    public static String consumeForcedXtreamContentError(Context context, String action) {
        if (!isDebugEnabled() || context == null) return null;
        logFlagState(context, "content:" + safe(action));
        if (isXtream429EnabledForAction(context, action, false)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_429 action=" + safe(action));
            return "rate_limit_http_429";
        }
        if (readBoolean(context, KEY_FORCE_XTREAM_500)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_500 action=" + safe(action));
            return "http_500";
        }
        if (isXtreamRepeatedFailureEnabledForAction(context, action, false)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_FAILURE_REPEATED action=" + safe(action));
            return "debug_forced_xtream_failure_repeated";
        }

        // With the other flags off, an armed one-shot returns its code once; marking it consumed
        // makes the next call return null until setForceXtreamFailureOnce(true) rearms it.
        boolean once = readBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE);
        boolean consumed = readBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE_CONSUMED);
        if (once && !consumed) {
            prefs(context).edit().putBoolean(KEY_FORCE_XTREAM_FAILURE_ONCE_CONSUMED, true).apply();
            MigrationFlags.log("DEBUG_FORCE_XTREAM_FAILURE_ONCE action=" + safe(action));
            return "debug_forced_xtream_failure_once";
        }
        return null;
    }

    /**
     * Same priority as the content check but without the one-shot step, and it writes nothing, so
     * category requests never consume the one-shot failure.
     */
    public static String peekForcedXtreamCategoryError(Context context, String action) {
        if (!isDebugEnabled() || context == null) return null;
        logFlagState(context, "category:" + safe(action));
        if (isXtream429EnabledForAction(context, action, true)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_429 action=" + safe(action));
            return "rate_limit_http_429";
        }
        if (readBoolean(context, KEY_FORCE_XTREAM_500)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_500 action=" + safe(action));
            return "http_500";
        }
        if (isXtreamRepeatedFailureEnabledForAction(context, action, true)) {
            MigrationFlags.log("DEBUG_FORCE_XTREAM_FAILURE_REPEATED action=" + safe(action));
            return "debug_forced_xtream_failure_repeated";
        }
        return null;
    }

    /**
     * Shows each flag as readBoolean sees it, so absent keys show their boot default.
     */
    public static void logFlagState(Context context, String source) {
        if (!isDebugEnabled() || context == null) return;
        prefs(context);
        MigrationFlags.log("DEBUG_FALLBACK_FLAG_STATE source=" + safe(source)
                + " once=" + readBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE)
                + " onceConsumed=" + readBoolean(context, KEY_FORCE_XTREAM_FAILURE_ONCE_CONSUMED)
                + " repeated=" + readBoolean(context, KEY_FORCE_XTREAM_FAILURE_REPEATED)
                + " force429=" + readBoolean(context, KEY_FORCE_XTREAM_429)
                + " force500=" + readBoolean(context, KEY_FORCE_XTREAM_500)
                + " roomStale=" + readBoolean(context, KEY_FORCE_ROOM_STALE)
                + " roomInsufficient=" + readBoolean(context, KEY_FORCE_ROOM_INSUFFICIENT)
                + " roomEmpty=" + readBoolean(context, KEY_FORCE_ROOM_EMPTY)
                + " m3uAvailable=" + readBoolean(context, KEY_FORCE_M3U_AVAILABLE)
                + " m3uUnavailable=" + readBoolean(context, KEY_FORCE_M3U_UNAVAILABLE));
    }

    private static void writeBoolean(Context context, String key, boolean value) {
        if (!isDebugEnabled() || context == null) return;
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Only contains() tells a stored false apart from a key that was never set, and that is what
     * decides whether the boot constant applies.
     */
    private static boolean readBoolean(Context context, String key) {
        if (!isDebugEnabled() || context == null) return false;
        SharedPreferences preferences = prefs(context);
        if (!preferences.contains(key)) {
            if (KEY_FORCE_XTREAM_FAILURE_ONCE.equals(key)) return DEBUG_BOOT_FORCE_XTREAM_FAILURE_ONCE;
            if (KEY_FORCE_XTREAM_FAILURE_REPEATED.equals(key)) return DEBUG_BOOT_FORCE_XTREAM_FAILURE_REPEATED;
            if (KEY_FORCE_XTREAM_429.equals(key)) return DEBUG_BOOT_FORCE_XTREAM_429;
            if (KEY_FORCE_ROOM_EMPTY.equals(key)) return DEBUG_BOOT_FORCE_ROOM_EMPTY;
            if (KEY_FORCE_M3U_AVAILABLE.equals(key)) return DEBUG_BOOT_FORCE_M3U_AVAILABLE;
            return false;
        }
        return preferences.getBoolean(key, false);
    }

    /**
     * Goes through the application context, so any Activity or Service context reaches the same
     * file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Same stored-or-boot lookup as readBoolean but without the debug and null gates; callers run
     * those gates first, so context must be non-null.
     */
    private static boolean isXtream429EnabledForAction(Context context, String action, boolean categoryRequest) {
        SharedPreferences preferences = prefs(context);
        if (preferences.contains(KEY_FORCE_XTREAM_429)) {
            return preferences.getBoolean(KEY_FORCE_XTREAM_429, false);
        }
        return DEBUG_BOOT_FORCE_XTREAM_429;
    }

    private static boolean isXtreamRepeatedFailureEnabledForAction(Context context, String action, boolean categoryRequest) {
        SharedPreferences preferences = prefs(context);
        if (preferences.contains(KEY_FORCE_XTREAM_FAILURE_REPEATED)) {
            return preferences.getBoolean(KEY_FORCE_XTREAM_FAILURE_REPEATED, false);
        }
        return DEBUG_BOOT_FORCE_XTREAM_FAILURE_REPEATED;
    }

    /**
     * Makes a value a single log token: null or empty becomes unknown and spaces become
     * underscores, e.g. "get series" becomes get_series.
     */
    private static String safe(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value.replace(' ', '_');
    }

}
