/*
 * Holds fixed settings for the sports module (user agent, a 10-second timeout, a 5-minute cache
 * window) and builds the gateway address from the app's server base.
 */
package com.dalnero.fusion.sports;

import com.dalnero.fusion.AppConfig;

/**
 * Configuração para o módulo de esportes
 */
public class SportsConfig {
    
    public static final String USER_AGENT = "NOVA-TV/1.0";
    public static final int TIMEOUT_SECONDS = 10;
    public static final long CACHE_DURATION_MINUTES = 5L;
    
    public static String SPORTS_API_BASE_URL = AppConfig.SERVER + "sports-gateway";
    public static String SPORTS_API_ENDPOINT = "/api.php";
    /**
     * Concatenated once during class initialization, so reassigning the base or endpoint fields
     * later does not change this value.
     */
    public static String SPORTS_API_URL = SPORTS_API_BASE_URL + SPORTS_API_ENDPOINT;
}
