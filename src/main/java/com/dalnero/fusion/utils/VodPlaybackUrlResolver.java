/*
 * Builds and repairs HTTP playback URLs for on-demand video. buildXtreamVodBaseUrl joins a
 * service's server, credentials, content type and id into a path with no extension.
 * resolvePlayableUrl takes the current URL, or that base as a fallback, and appends an extension
 * chosen by normalizeExtension when one is needed. The helpers agree that a path ends at the first
 * '?' or '#'.
 */
package com.dalnero.fusion.utils;

import java.util.Locale;

public final class VodPlaybackUrlResolver {

    /**
     * Used when an extension is null, blank, "unknown" or not in the accepted list.
     */
    private static final String DEFAULT_VOD_EXTENSION = "mp4";

    private VodPlaybackUrlResolver() {
    }

    public static String buildXtreamVodBaseUrl(XtreamCodesService xtreamService,
                                               String contentType,
                                               String contentId) {
        // Any missing or blank input or credential yields null instead of a partial URL.
        if (xtreamService == null || contentType == null || contentId == null) {
            return null;
        }

        String safeType = contentType.trim();
        String safeId = contentId.trim();
        if (safeType.isEmpty() || safeId.isEmpty()) {
            return null;
        }

        String serverUrl = safeTrim(xtreamService.getServerUrl());
        String username = safeTrim(xtreamService.getUsername());
        String password = safeTrim(xtreamService.getPassword());
        if (serverUrl == null || username == null || password == null) {
            return null;
        }

        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            serverUrl = "http://" + serverUrl;
        }

        return serverUrl + "/" + safeType + "/" + username + "/" + password + "/" + safeId;
    }

    public static String resolvePlayableUrl(String currentUrl,
                                            String baseUrl,
                                            String preferredExtension) {
        String normalizedCandidate = safeTrim(currentUrl);
        String normalizedFallbackBase = safeTrim(baseUrl);
        String normalizedFallbackExt = normalizeExtension(preferredExtension);

        // A blank or non-HTTP current URL falls through to the fallback base, and if that is
        // unusable too the result is null.
        if (isHttpUrl(normalizedCandidate)) {
            String extToken = extractExtensionToken(normalizedCandidate);
            // Example: ".../movie/u/p/42.mkv?t=1" yields the token "mkv" and is returned
            // unchanged.
            if (!extToken.isEmpty()) {
                return normalizedCandidate;
            }

            // Only bare paths such as ".../movie/u/p/42" get an extension, and other HTTP URLs
            // without one are returned as they are.
            if (looksLikeXtreamVodBase(normalizedCandidate)) {
                return appendExtension(normalizedCandidate, normalizedFallbackExt);
            }

            return normalizedCandidate;
        }

        if (isHttpUrl(normalizedFallbackBase)) {
            return appendExtension(normalizedFallbackBase, normalizedFallbackExt);
        }

        return null;
    }

    /**
     * Returns "" rather than null when no extension is found.
     */
    public static String extractExtensionToken(String url) {
        String normalizedInput = safeTrim(url);
        if (normalizedInput == null) {
            return "";
        }

        String pathOnly = stripQueryAndFragment(normalizedInput);
        int slashIndex = pathOnly.lastIndexOf('/');
        int dotIndex = pathOnly.lastIndexOf('.');
        if (dotIndex <= slashIndex || dotIndex >= pathOnly.length() - 1) {
            return "";
        }

        String rawExt = pathOnly.substring(dotIndex + 1);
        String normalized = normalizeExtension(rawExt);
        return normalized == null ? "" : normalized;
    }

    private static boolean looksLikeXtreamVodBase(String url) {
        String pathOnly = stripQueryAndFragment(url);
        // The match ignores case. Exactly two segments must sit between the type and a last
        // segment that holds no dot, slash or '?'.
        return pathOnly.matches("(?i).*/(movie|series)/[^/]+/[^/]+/[^/.?]+$");
    }

    private static String appendExtension(String baseUrl, String extension) {
        String normalizedBase = safeTrim(baseUrl);
        if (normalizedBase == null) {
            return null;
        }

        int queryIndex = normalizedBase.indexOf('?');
        int fragmentIndex = normalizedBase.indexOf('#');
        int splitIndex = -1;

        if (queryIndex >= 0 && fragmentIndex >= 0) {
            splitIndex = Math.min(queryIndex, fragmentIndex);
        } else if (queryIndex >= 0) {
            splitIndex = queryIndex;
        } else if (fragmentIndex >= 0) {
            splitIndex = fragmentIndex;
        }

        String prefix = splitIndex >= 0
                ? normalizedBase.substring(0, splitIndex)
                : normalizedBase;
        String suffix = splitIndex >= 0
                ? normalizedBase.substring(splitIndex)
                : "";

        // The extension is normalized again here, so a null or unknown value still yields ".mp4".
        return prefix + "." + normalizeExtension(extension) + suffix;
    }

    private static String stripQueryAndFragment(String url) {
        if (url == null) {
            return null;
        }

        int queryIndex = url.indexOf('?');
        int fragmentIndex = url.indexOf('#');
        int splitIndex = -1;
        if (queryIndex >= 0 && fragmentIndex >= 0) {
            splitIndex = Math.min(queryIndex, fragmentIndex);
        } else if (queryIndex >= 0) {
            splitIndex = queryIndex;
        } else if (fragmentIndex >= 0) {
            splitIndex = fragmentIndex;
        }

        return splitIndex >= 0 ? url.substring(0, splitIndex) : url;
    }

    private static boolean isHttpUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * A leading dot is stripped and case is folded before matching. For example, ".MKV" gives
     * "mkv", and "php" or null gives "mp4".
     */
    private static String normalizeExtension(String value) {
        String normalized = safeTrim(value);
        if (normalized == null) {
            return DEFAULT_VOD_EXTENSION;
        }

        if (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }

        if (normalized.isEmpty() || "unknown".equalsIgnoreCase(normalized)) {
            return DEFAULT_VOD_EXTENSION;
        }

        normalized = normalized.toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "mp4":
            case "mkv":
            case "avi":
            case "mov":
            case "ts":
            case "m3u8":
            case "webm":
            case "flv":
                return normalized;
            default:
                return DEFAULT_VOD_EXTENSION;
        }
    }

    /**
     * Maps blank strings to null, so callers need only a null check.
     */
    private static String safeTrim(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
