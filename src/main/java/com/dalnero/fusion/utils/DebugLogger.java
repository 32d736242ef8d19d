/*
 * Strips credentials, MAC addresses and URL paths from log text, and writes errors to the Android
 * log under one tag, passing each message through sanitize first.
 */
package com.dalnero.fusion.utils;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public final class DebugLogger {

    private static final boolean SANITIZE_LOGS = true;
    private static final String TAG = "ImperioDebug";

    private DebugLogger() {}

    public static void d(String category, String message) {
    }

    public static void i(String category, String message) {
    }

    public static void e(String category, String message, Throwable throwable) {
        Log.e(TAG, format(category, message), throwable);
    }

    private static String format(String category, String message) {
        return category + " | " + sanitize(message);
    }

    /**
     * The URL reduction runs on the whole string first, then the key=value rules. Each value runs
     * to whitespace, comma, semicolon or ')', and the separator becomes ": ", e.g. "user=bob,
     * pass=x" becomes "user: [REDACTED], pass: [REDACTED]".
     */
    public static String sanitize(String value) {
        if (value == null) return null;

        String result = value;
        result = sanitizeUrl(result);

        result = result.replaceAll("(?i)(username|user|usuario)\\s*[:=]\\s*[^\\s,;)]+", "$1: [REDACTED]");
        result = result.replaceAll("(?i)(password|senha|pass)\\s*[:=]\\s*[^\\s,;)]+", "$1: [REDACTED]");
        result = result.replaceAll("(?i)(token|Token|TOKEN)\\s*[:=]\\s*[^\\s,;)]+", "$1: [REDACTED]");
        result = result.replaceAll("(?i)(api[_-]?key|apikey)\\s*[:=]\\s*[^\\s,;)]+", "$1: [REDACTED]");

        // Six to eight colon-separated hex pairs count as a MAC and are replaced as a whole.
        result = result.replaceAll("(?i)([0-9A-F]{2}:){5,7}([0-9A-F]{2})", "[MAC_REDACTED]");

        result = result.replaceAll("(?i)([?&])(username|password)\\s*=\\s*[^&\\s]+", "$1$2=[REDACTED]");
        result = result.replaceAll("(?i)([?&])token\\s*=\\s*[^&\\s]+", "$1token=[REDACTED]");

        return result;
    }

    public static String sanitizeUrl(String url) {
        if (url == null || !url.contains("://")) return url;

        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();

            if (host == null) return "[INVALID_URL]";

            StringBuilder result = new StringBuilder();
            result.append(scheme).append("://").append(host);
            if (port > 0 && port != 80 && port != 443) {
                result.append(":").append(port);
            }
            result.append("/[PATH_REDACTED]");
            return result.toString();
        } catch (URISyntaxException e) {
            int schemeEnd = url.indexOf("://");
            if (schemeEnd > 0) {
                return url.substring(0, schemeEnd + 3) + "[REDACTED]";
            }
            return "[INVALID_URL]";
        }
    }

    public static String maskMac(String mac) {
        return "[MAC_REDACTED]";
    }

}
