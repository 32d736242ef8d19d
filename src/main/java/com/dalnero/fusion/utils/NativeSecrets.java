/*
 * Groups static accessors for service credentials, endpoint paths and image base URLs. Every plain
 * getter returns null, and each Safe variant just calls its plain counterpart, so both forms also
 * return null. Callers must handle a null result from every method.
 */
package com.dalnero.fusion.utils;

/**
 * Native Secrets Manager.
 * <p>
 * Todos os valores retornam null.
 */
public final class NativeSecrets {
    /**
     * The private constructor prevents instances, so all access is static.
     */
    private NativeSecrets() {}

    // Panel public key (stubbed)
    public static String getPanelPublicKeyPem() { return null; }

    public static String getApiKey() { return null; }
    public static String getAppId() { return null; }
    public static String getBaseUrl() { return null; }
    public static String getBaseUrlHttp() { return null; }
    public static String getEndpointLogin() { return null; }
    public static String getEndpointGetPlaylist() { return null; }
    public static String getEndpointAutoTrial() { return null; }
    public static String getEndpointRegisterDevice() { return null; }
    public static String getEndpointGetConfig() { return null; }
    public static String getEndpointAuth() { return null; }

    // Safe wrappers (stubbed)
    public static String getPanelPublicKeyPemSafe() { return getPanelPublicKeyPem(); }
    /**
     * The Safe variants add no checks or fallback of their own; each returns exactly what the
     * matching plain getter returns.
     */
    public static String getApiKeySafe() { return getApiKey(); }
    public static String getAppIdSafe() { return getAppId(); }
    public static String getBaseUrlSafe() { return getBaseUrl(); }
    public static String getBaseUrlHttpSafe() { return getBaseUrlHttp(); }
    public static String getEndpointAuthSafe() { return getEndpointAuth(); }

    public static String getEndpointRegisterDeviceSafe() { return getEndpointRegisterDevice(); }
    /**
     * The app-update endpoint follows the same pattern, returning null from both forms.
     */
    public static String getEndpointAppUpdate() { return null; }
    public static String getEndpointAppUpdateSafe() { return getEndpointAppUpdate(); }
    
    // TMDB API URLs (stubbed)
    public static String getTmdbBaseUrl() { return null; }
    /**
     * The image base URLs are null, so joining one with a path by string concatenation yields text
     * starting with "null" unless the caller checks first.
     */
    public static String getTmdbPosterBaseUrl() { return null; }
    public static String getTmdbOriginalImageBaseUrl() { return null; }
    public static String getTmdbImageBaseUrl() { return null; }
    
    // TMDB Safe wrappers (stubbed)
    public static String getTmdbBaseUrlSafe() { return getTmdbBaseUrl(); }
    public static String getTmdbPosterBaseUrlSafe() { return getTmdbPosterBaseUrl(); }
    public static String getTmdbOriginalImageBaseUrlSafe() { return getTmdbOriginalImageBaseUrl(); }
    public static String getTmdbImageBaseUrlSafe() { return getTmdbImageBaseUrl(); }
}
