/*
 * Acts as a process-wide circuit breaker for TMDB image loads. Callers report outcomes through
 * onImageSuccess and onImageFailure. Once two network-style failures have been counted since the
 * last success, the gate blocks for eight minutes on the elapsed-realtime clock. Any success
 * reopens it. While blocked, pickLoadUrl prefers valid non-TMDB URLs, and shouldOnlyUseDiskCache
 * tells callers to stay on the disk cache unless a proxy is configured.
 */
package com.dalnero.fusion.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Após vários erros seguidos ao carregar imagens TMDB, evita novas requisições
 * até o cooldown expirar (DNS/rede bloqueado para domínios TMDB).
 */
public final class TmdbImageGate {

    private static final String TAG = "TmdbImageGate";
    private static final int FAIL_THRESHOLD = 2;
    private static final long COOLDOWN_MS = 8 * 60 * 1000L;

    private static final Object LOCK = new Object();
    private static int consecutiveFails = 0;
    /**
     * Zero means not blocked. Otherwise this holds an elapsedRealtime deadline, which wall-clock
     * changes do not affect.
     */
    private static long blockedUntilElapsed = 0L;

    private TmdbImageGate() {}

    public static boolean isUnreachable() {
        return SystemClock.elapsedRealtime() < blockedUntilElapsed;
    }

    public static void onImageSuccess(String url) {
        // Non-TMDB URLs neither reset nor raise the counter.
        if (!ImageUrlValidator.isTmdbUrl(url)) return;
        synchronized (LOCK) {
            consecutiveFails = 0;
            if (blockedUntilElapsed != 0L) {
                blockedUntilElapsed = 0L;
                Log.i(TAG, "TMDB_IMAGE_REACHABLE_AGAIN");
            }
        }
    }

    public static void onImageFailure(String url, Throwable error) {
        if (!ImageUrlValidator.isTmdbUrl(url)) return;
        // Failures that do not match a network block are ignored, and they do not reset the count
        // either.
        if (!looksLikeNetworkBlock(error)) return;
        synchronized (LOCK) {
            consecutiveFails++;
            // The count is not reset when a block starts. After the cooldown ends, one more
            // network failure blocks again unless a success arrives first.
            if (consecutiveFails >= FAIL_THRESHOLD && !isUnreachable()) {
                blockedUntilElapsed = SystemClock.elapsedRealtime() + COOLDOWN_MS;
                Log.w(TAG, "TMDB_IMAGE_UNREACHABLE cooldownMs=" + COOLDOWN_MS
                        + " fails=" + consecutiveFails
                        + " err=" + (error != null ? error.getClass().getSimpleName() : "?"));
            }
        }
    }

    /**
     * Escolhe a melhor URL para carregar, preferindo alternativa não-TMDB quando o gate está ativo.
     */
    public static String pickLoadUrl(String preferred, String... alternates) {
        if (preferred != null) {
            // The preferred URL wins if it is valid and either non-TMDB or the gate is open.
            if (!ImageUrlValidator.isTmdbUrl(preferred) || !isUnreachable()) {
                if (ImageUrlValidator.isValidImageUrl(preferred)) {
                    return preferred;
                }
            }
        }
        if (alternates != null) {
            // Alternates are tried in order. The first valid one is taken unless it is a TMDB URL
            // while the gate is blocked.
            for (String fb : alternates) {
                if (!ImageUrlValidator.isValidImageUrl(fb)) continue;
                if (!ImageUrlValidator.isTmdbUrl(fb)) return fb;
                if (!isUnreachable()) return fb;
            }
        }
        // With no better choice, a valid TMDB preferred URL is still returned during a block.
        if (ImageUrlValidator.isValidImageUrl(preferred)) {
            return preferred;
        }
        return null;
    }

    /**
     * Quando o gate TMDB está ativo e não há proxy configurado, usar só o cache em disco.
     */
    public static boolean shouldOnlyUseDiskCache(String url) {
        if (!isUnreachable() || !ImageUrlValidator.isTmdbUrl(url)) {
            return false;
        }
        return !TmdbImageUrls.hasProxyConfigured();
    }

    public static String resolveLoadUrl(String url) {
        return TmdbImageUrls.resolveForLoad(url);
    }

    private static boolean looksLikeNetworkBlock(Throwable error) {
        Throwable t = error;
        // The whole cause chain is walked, so a wrapped UnknownHostException still counts.
        // Matching uses class-name substrings and lowercased message text.
        while (t != null) {
            String name = t.getClass().getName();
            String msg = t.getMessage() != null ? t.getMessage().toLowerCase() : "";
            if (name.contains("SocketTimeoutException")
                    || name.contains("ConnectException")
                    || name.contains("UnknownHostException")
                    || name.contains("SSLHandshakeException")
                    || msg.contains("failed to connect")
                    || msg.contains("connection refused")
                    || msg.contains("network is unreachable")
                    || msg.contains("unable to resolve host")) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
