/*
 * Every call finishes at once without I/O: nothing is prefetched, the token is empty and
 * ensureLicense reports success.
 */
package com.dalnero.fusion.utils;

import android.content.Context;

public class LicenseManager {
    public interface LicenseCallback {
        void onSuccess(String token);
        void onError(String error);
    }

    public static void prefetchLicense(Context context) {
        // Sem operação
    }

    public static String getCachedToken(Context context) {
        return "";
    }

    public static void ensureLicense(Context context, LicenseCallback callback) {
        // Runs on the caller's thread.
        if (callback != null) callback.onSuccess("");
    }
}
