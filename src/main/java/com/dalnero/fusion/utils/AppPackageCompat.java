/*
 * Builds the package name and the package-prefixed action and provider strings, caching the last
 * name a Context reported in a volatile static.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Resolve o nome do pacote em tempo de execução, com fallback para o pacote padrão.
 */
public final class AppPackageCompat {

    private static volatile String sPackageName = "";

    private AppPackageCompat() {
    }

    /**
     * A blank name or a failed lookup keeps the previously cached name.
     */
    public static void init(Context context) {
        if (context == null) return;
        try {
            String name = context.getApplicationContext().getPackageName();
            if (!TextUtils.isEmpty(name)) {
                sPackageName = name;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries the given context first, then the cached name, then the fixed default, and refreshes
     * the cache on each successful lookup.
     */
    public static String packageName(Context context) {
        if (context != null) {
            try {
                String name = context.getPackageName();
                if (!TextUtils.isEmpty(name)) {
                    sPackageName = name;
                    return name;
                }
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(sPackageName)) {
            return sPackageName;
        }
        return "com.dalnero.fusion";
    }

    /**
     * One leading dot is dropped and null becomes empty. With the default package,
     * ".FILTER_CHANNEL" and "FILTER_CHANNEL" both give com.dalnero.fusion.FILTER_CHANNEL, while
     * null gives a name ending in a dot.
     */
    public static String action(Context context, String suffix) {
        String s = suffix != null ? suffix : "";
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        return packageName(context) + "." + s;
    }

    public static String actionDomainSyncComplete(Context context) {
        return action(context, "DOMAIN_SYNC_COMPLETE");
    }

    public static String actionAuthInvalidSession(Context context) {
        return action(context, "AUTH_INVALID_SESSION");
    }

    public static String actionCatalogRateLimitReleased(Context context) {
        return action(context, "CATALOG_RATE_LIMIT_RELEASED");
    }

    public static String actionFilterChannel(Context context) {
        return action(context, "FILTER_CHANNEL");
    }

    public static String fileProviderAuthority(Context context) {
        return packageName(context) + ".provider";
    }
}
