/*
 * Keeps an estimate of how far the server clock is ahead of or behind the device clock, persisted
 * in SharedPreferences so it survives restarts. updateFromServerInfo derives the offset from the
 * server's timestamp_now and stores it through setOffsetMs. nowMs adds the stored offset to the
 * device clock, and uses a zero offset when nothing was saved or the context is null.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Diferença (ms) entre o relógio do servidor e o do dispositivo.
 * Usa timestamp_now informado pelo servidor quando disponível.
 */
public final class ServerTimeUtils {
    private static final String TAG = "ServerTimeUtils";
    private static final String PREFS = "AppPrefs";
    private static final String KEY_OFFSET_MS = "server_time_offset_ms";

    // Segurança: não aplicar offset fora do range (14 dias)
    private static final long MAX_REASONABLE_ABS_OFFSET_MS = 1000L * 60 * 60 * 24 * 14;

    private ServerTimeUtils() {}

    public static void updateFromServerInfo(Context context, JSONObject serverInfo) {
        if (context == null || serverInfo == null) return;
        try {
            long tsNow = serverInfo.optLong("timestamp_now", 0);
            // A missing, non-numeric or non-positive timestamp_now comes back as 0 from optLong,
            // so the stored offset stays unchanged.
            if (tsNow <= 0) return;

            long deviceNow = System.currentTimeMillis();
            // timestamp_now pode vir em segundos ou ms
            long serverNow = (tsNow > 100_000_000_000L) ? tsNow : (tsNow * 1000L);
            // Values above 100_000_000_000 are taken as ms. For example, 1_000_000_000 is read as
            // seconds and becomes 1_000_000_000_000 ms. A positive offset means the server is
            // ahead.
            long offsetMs = serverNow - deviceNow;

            // The offset is rejected when it exceeds 14 days either way, and the previously stored
            // offset is kept.
            if (Math.abs(offsetMs) > MAX_REASONABLE_ABS_OFFSET_MS) {
                Log.w(TAG, "Offset ignorado (muito grande): " + offsetMs + "ms");
                return;
            }
            setOffsetMs(context, offsetMs);
        } catch (Exception e) {
            Log.w(TAG, "Falha ao atualizar offset do servidor", e);
        }
    }

    public static void setOffsetMs(Context context, long offsetMs) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_OFFSET_MS, offsetMs)
                .apply();
        Log.d(TAG, "✅ Server time offset atualizado: " + offsetMs + "ms");
    }

    public static long getOffsetMs(Context context) {
        if (context == null) return 0L;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_OFFSET_MS, 0L);
    }

    public static long nowMs(Context context) {
        return System.currentTimeMillis() + getOffsetMs(context);
    }
}
