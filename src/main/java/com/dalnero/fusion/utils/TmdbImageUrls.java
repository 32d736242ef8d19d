/*
 * Rewrites image URLs that ImageUrlValidator accepts as TMDB images into a request to an image
 * proxy, and returns every other URL unchanged. resolveForLoad is the entry point. It passes
 * through empty, invalid or non-TMDB input, then checks hasProxyConfigured. That check uses the
 * same resolveProxyEndpoint as the rewrite step. The endpoint is read from AppConfig on every
 * call, trying the explicit proxy base first and a script under BASE_URL second, so nothing is
 * cached between calls.
 */
package com.dalnero.fusion.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dalnero.fusion.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class TmdbImageUrls {
    private static final String OFFICIAL_HOST = "image.tmdb.org";
    private static final String TAG = "TmdbImageUrls";

    private TmdbImageUrls() {
    }

    public static boolean hasProxyConfigured() {
        String proxyEndpoint = resolveProxyEndpoint();
        return proxyEndpoint != null && proxyEndpoint.startsWith("http");
    }

    @Nullable
    public static String resolveForLoad(@Nullable String imageUrl) {
        // Empty and invalid input is returned as given, so a null URL comes back as null.
        if (TextUtils.isEmpty(imageUrl) || !ImageUrlValidator.isValidImageUrl(imageUrl)) {
            return imageUrl;
        }

        if (!ImageUrlValidator.isTmdbUrl(imageUrl)) {
            return imageUrl;
        }

        if (!hasProxyConfigured()) {
            return imageUrl;
        }

        String proxyUrl = rewriteOfficialToProxy(imageUrl);
        // A null rewrite, for example when there is no "/t/p/" segment, or an identical string
        // falls through to the original URL.
        if (proxyUrl != null && !proxyUrl.equals(imageUrl)) {
            Log.d(TAG, "TMDB_IMAGE_PROXY_REWRITE");
            return proxyUrl;
        }

        return imageUrl;
    }

    @Nullable
    private static String resolveProxyEndpoint() {
        String explicitProxy = AppConfig.TMDB_IMAGE_PROXY_BASE;
        if (explicitProxy != null && !explicitProxy.trim().isEmpty()) {
            String trimmed = explicitProxy.trim();
            if (trimmed.startsWith("http")) {
                return trimmed.replaceAll("/+$", "");
            }
        }

        String baseUrl = AppConfig.BASE_URL;
        if (baseUrl == null || !baseUrl.startsWith("http")) {
            return null;
        }

        String root = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return root + "tmdbImg.php";
    }

    @Nullable
    private static String rewriteOfficialToProxy(@Nullable String imageUrl) {
        String proxyEndpoint = resolveProxyEndpoint();
        if (proxyEndpoint == null) {
            return null;
        }

        int markerIndex = imageUrl.indexOf("/t/p/");
        if (markerIndex < 0) {
            return null;
        }

        String relativePath = imageUrl.substring(markerIndex);
        int queryIndex = relativePath.indexOf('?');
        if (queryIndex >= 0) {
            relativePath = relativePath.substring(0, queryIndex);
        }
        relativePath = relativePath.replace("//", "/");

        if (!relativePath.startsWith("/t/p/")) {
            return null;
        }

        try {
            // Encoding turns the slashes into %2F, so the whole path travels as a single "path"
            // query value.
            String encodedPath = URLEncoder.encode(relativePath, "UTF-8");
            return proxyEndpoint + "?path=" + encodedPath;
        } catch (UnsupportedEncodingException e) {
            return proxyEndpoint + "?path=" + relativePath;
        }
    }
}
