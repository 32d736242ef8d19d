/*
 * Maps the user's live-stream protocol choice between a stored lowercase string and the UserChoice
 * enum, and builds a short extension hint from a playback plan's URL for logging. Reading accepts
 * any case and surrounding spaces and treats unknown values as AUTO; saving writes one of the
 * three lowercase constants.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Preferência de protocolo Live salva em {@code AppPrefs} na chave {@code live_protocol}.
 * Valores: {@code hls}, {@code ts} ou {@code auto}.
 */
public final class LiveProtocolPreference {

    public static final String LOG_TAG = "LIVE_PROTOCOL";

    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_LIVE_PROTOCOL = "live_protocol";

    public static final String VALUE_AUTO = "auto";
    public static final String VALUE_HLS = "hls";
    public static final String VALUE_TS = "ts";

    public static final boolean ENABLE_USER_LIVE_PROTOCOL_SETTING = true;

    public enum UserChoice {
        AUTO,
        FORCE_HLS,
        FORCE_TS
    }

    private LiveProtocolPreference() {}

    @NonNull
    public static UserChoice readUserChoice(@NonNull Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as auto, so a fresh install behaves as AUTO.
        String v = sp.getString(KEY_LIVE_PROTOCOL, VALUE_AUTO);
        if (v == null) {
            return UserChoice.AUTO;
        }
        // Trimmed and lowercased, so " HLS " maps to FORCE_HLS; any other text, including empty,
        // falls through to AUTO.
        switch (v.trim().toLowerCase()) {
            case VALUE_HLS:
                return UserChoice.FORCE_HLS;
            case VALUE_TS:
                return UserChoice.FORCE_TS;
            case VALUE_AUTO:
            default:
                return UserChoice.AUTO;
        }
    }

    /** {@code true} quando a escolha do usuário é seguir a detecção automática (sem forçar HLS/TS). */
    public static boolean isUserAutoMode(@NonNull Context context) {
        return readUserChoice(context) == UserChoice.AUTO;
    }

    public static void saveUserChoice(@NonNull Context context, @NonNull UserChoice choice) {
        // AUTO, and any choice not matched below, is stored as auto.
        String raw = VALUE_AUTO;
        switch (choice) {
            case FORCE_HLS:
                raw = VALUE_HLS;
                break;
            case FORCE_TS:
                raw = VALUE_TS;
                break;
            default:
                break;
        }
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate readUserChoice sees the new value.
        sp.edit().putString(KEY_LIVE_PROTOCOL, raw).apply();
        Log.d(LOG_TAG, "pref_saved value=" + raw);
    }

    /** Hint curto para logs (não loga URL completa com token). */
    @NonNull
    public static String urlHint(@NonNull LiveStreamAutoFormat.PlaybackPlan plan) {
        // Only the URL ending is inspected: a URL ending in ".m3u8?token=1" yields "other", and a
        // null or blank URL yields "empty".
        String lower = plan.url != null ? plan.url.trim().toLowerCase() : "";
        if (lower.endsWith(".m3u8")) return ".m3u8";
        if (lower.endsWith(".ts")) return ".ts";
        return lower.isEmpty() ? "empty" : "other";
    }
}
