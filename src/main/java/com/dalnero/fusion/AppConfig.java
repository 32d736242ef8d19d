package com.dalnero.fusion;

import com.dalnero.fusion.utils.NativeSecrets;

/**
 * Endereços e chaves do painel e do TMDB. Cada valor vem de NativeSecrets; onde ele é null, vem do
 * servidor dado pela propriedade de sistema {@code fusion.server} (ex.: http://127.0.0.1:8080/),
 * que serve o painel na raiz, o TMDB em tmdb/ e os esportes em sports-gateway/.
 */
public final class AppConfig {

    /** The setting: root URL, ending in "/", of the server that stands in for the outside hosts. */
    public static final String SERVER = System.getProperty("fusion.server");

    public static final String API_KEY = or(NativeSecrets.getApiKeySafe(), "");
    /**
     * SERVER must stay declared above these fields, because static fields initialize in textual
     * order. Declared below them, it would still read null here.
     */
    public static final String BASE_URL = or(NativeSecrets.getBaseUrlSafe(), SERVER);
    public static final String BASE_URL_HTTP = or(NativeSecrets.getBaseUrlHttpSafe(), SERVER);
    /** Set by AuthService when the panel answers over HTTP only. */
    public static boolean USE_HTTP_FALLBACK = false;

    // Paths under BASE_URL.
    public static final String ENDPOINT_GET_CONFIG = or(NativeSecrets.getEndpointGetConfig(), "get_config.php");
    public static final String ENDPOINT_GET_PLAYLIST = or(NativeSecrets.getEndpointGetPlaylist(), "get_playlist.php");
    public static final String ENDPOINT_AUTO_TRIAL = or(NativeSecrets.getEndpointAutoTrial(), "auto_trial.php");
    public static final String ENDPOINT_APP_UPDATE = or(NativeSecrets.getEndpointAppUpdateSafe(), "app_update.php");

    public static final String TMDB_BASE_URL = or(NativeSecrets.getTmdbBaseUrlSafe(), root("tmdb/3/"));
    public static final String TMDB_IMAGE_BASE_URL = or(NativeSecrets.getTmdbImageBaseUrlSafe(), root("tmdb/t/p/w500/"));
    public static final String TMDB_ORIGINAL_IMAGE_BASE_URL =
            or(NativeSecrets.getTmdbOriginalImageBaseUrlSafe(), root("tmdb/t/p/original/"));
    /** Empty: TmdbImageUrls then uses the panel's tmdbImg.php under BASE_URL. */
    public static final String TMDB_IMAGE_PROXY_BASE = "";

    // Keys of the "AppPrefs" SharedPreferences.
    public static final String PREF_MAC_ADDRESS = "mac_address";
    public static final String PREF_DEVICE_ID = "device_id";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_USER_TOKEN = "user_token";
    public static final String PREF_EXPIRATION = "expiration";

    private AppConfig() {
    }

    /**
     * Only null falls back. An empty secret is kept as it is.
     */
    private static String or(String secret, String fallback) {
        return secret != null ? secret : fallback;
    }

    /**
     * The path is appended as is, so SERVER must end in "/" and the path must not start with one.
     */
    private static String root(String path) {
        return SERVER != null ? SERVER + path : null;
    }
}
