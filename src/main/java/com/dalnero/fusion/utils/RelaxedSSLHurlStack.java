/*
 * Volley HurlStack that gives HTTPS connections a dedicated TLS setup, but only when the request
 * host is the configured main host or one of its subdomains. That host is worked out once, when
 * the class loads, from the app's configured base URLs. For a matching connection,
 * createConnection installs the socket factory of a class-wide SSLContext and a hostname verifier
 * that defers to the platform default. Plain HTTP connections and other hosts are returned exactly
 * as the parent class made them.
 */
package com.dalnero.fusion.utils;

import android.util.Log;

import com.android.volley.toolbox.HurlStack;
import com.dalnero.fusion.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * HurlStack with a dedicated SSL configuration ONLY for the configured main host.
 */
public class RelaxedSSLHurlStack extends HurlStack {

    private static final String TAG = "RelaxedSSLHurlStack";
    /**
     * Resolved once during class initialisation. An empty string turns the per-host setup off,
     * because isRelaxedHost then returns false for every host.
     */
    private static final String RELAXED_DOMAIN = resolveRelaxedDomain();

    /**
     * Looks up HttpsURLConnection's default verifier on each call and returns its answer
     * unchanged.
     */
    private static final HostnameVerifier RELAXED_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Stays null if the static block fails. In that case createConnection skips the socket factory
     * but still sets the verifier.
     */
    private static SSLContext sslContext;

    static {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers and null trust managers makes init use the defaults of the
            // installed security providers.
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            Log.e(TAG, "Erro ao criar SSLContext", e);
        }
    }

    /**
     * Tries three sources in order, and the first non-empty host wins. The NativeSecrets call is
     * wrapped in a Throwable catch so that any failure there cannot stop class initialisation.
     */
    private static String resolveRelaxedDomain() {
        String host = extractHostSafely(AppConfig.BASE_URL);
        if (host != null && !host.isEmpty()) {
            return host;
        }
        host = extractHostSafely(AppConfig.BASE_URL_HTTP);
        if (host != null && !host.isEmpty()) {
            return host;
        }
        try {
            host = extractHostSafely(NativeSecrets.getBaseUrlSafe());
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String extractHostSafely(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return null;
            }
            String host = new URL(url).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isRelaxedHost(String hostname) {
        if (hostname == null || RELAXED_DOMAIN == null || RELAXED_DOMAIN.isEmpty()) {
            return false;
        }
        String host = hostname.toLowerCase(Locale.ROOT);
        String domain = RELAXED_DOMAIN.toLowerCase(Locale.ROOT);
        // With domain "host.com", both "host.com" and "cdn.host.com" match. "myhost.com" does not,
        // because of the dot prefix.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);

        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

            // Matches on the host of the URL passed in here.
            if (isRelaxedHost(url.getHost())) {
                if (sslContext != null) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                httpsConnection.setHostnameVerifier(RELAXED_HOSTNAME_VERIFIER);
            }
        }

        return connection;
    }
}
