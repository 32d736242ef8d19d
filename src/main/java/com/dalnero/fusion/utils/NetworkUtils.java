/*
 * Answers three connectivity questions from the system ConnectivityManager's active network: is
 * there a connection at all, is it over Wi-Fi, and is it over mobile data. Each static method
 * fetches the service and reads getActiveNetworkInfo once. A missing manager, a missing active
 * network or any thrown exception becomes false, so callers always get a plain boolean. The class
 * keeps no state.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Verifica se o dispositivo está conectado à internet
     */
    public static boolean isConnected(Context context) {
        try {
            // A null context throws here, and the catch below turns that into false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.w(TAG, "ConnectivityManager \u00e9 null");
                return false;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Requires a fully established connection, so a network that is still connecting
            // counts as offline; NetworkValidator.isNetworkAvailable accepts connecting networks
            // too.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            return isConnected;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar conectividade", e);
            return false;
        }
    }

    /**
     * Verifica se está conectado via WiFi
     */
    public static boolean isConnectedViaWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only the exact transport type is matched. With an active network of another type,
            // such as Ethernet, isConnected can be true while both this method and
            // isConnectedViaMobile return false.
            return activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar WiFi", e);
            return false;
        }
    }

    /**
     * Verifica se está conectado via dados móveis
     */
    public static boolean isConnectedViaMobile(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar dados m\u00f3veis", e);
            return false;
        }
    }
}
