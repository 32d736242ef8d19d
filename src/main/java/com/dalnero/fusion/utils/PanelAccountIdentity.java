/*
 * Asks the panel's player_api endpoint with action=get_user_info for the account behind the
 * current credentials. It stores the returned username and id in the AppPrefs SharedPreferences
 * under the two public keys. refreshFromPanel is the only entry point: it takes the server URL,
 * username and password from the XtreamCodesService held by XtreamDataManager, makes a blocking
 * GET request, parses the JSON and writes both values in one apply. Every failure path either
 * returns early or is logged and swallowed, leaving earlier stored values unchanged.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Identidade de tela: {@code user_info.username} via player_api.
 */
public final class PanelAccountIdentity {
    private static final String TAG = "PanelAccountIdentity";

    public static final String PREF_PANEL_USERNAME = "panel_user_info_username";
    /** Chave em AppPrefs com o id da conta no painel. */
    public static final String PREF_PANEL_ACCOUNT_ID = "panel_account_id";

    private PanelAccountIdentity() {
    }

    /** Chamar em background (faz requisição de rede); atualiza SharedPreferences. */
    public static void refreshFromPanel(Context appContext) {
        if (appContext == null)
            return;
        // Uses the application context so the preference write and the service lookup do not
        // depend on the caller's Activity.
        Context ctx = appContext.getApplicationContext();
        try {
            XtreamDataManager dm = XtreamDataManager.getInstance(ctx);
            XtreamCodesService svc = dm != null ? dm.getXtreamService() : null;
            if (svc == null)
                return;
            String base = svc.getServerUrl();
            String u = svc.getUsername();
            String p = svc.getPassword();
            if (TextUtils.isEmpty(base) || TextUtils.isEmpty(u))
                return;
            // Without this, a null password would be appended as the text "null", because
            // Uri.encode of null yields null.
            if (p == null)
                p = "";
            // Username and password are percent-encoded, so a space is sent as %20. The base URL
            // is used exactly as the service returns it.
            String url = base + "/player_api.php?username=" + Uri.encode(u) + "&password=" + Uri.encode(p)
                    + "&action=get_user_info";
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // This is a blocking call with 12-second connect and read limits, so it must run
                // off the main thread, where Android rejects network I/O.
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = conn.getResponseCode();
                // Non-2xx bodies are also read and parsed, so an error response that carries a
                // user_info object is stored the same way.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null)
                    return;
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so the JSON text is rebuilt without them.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                String json = sb.toString();
                if (TextUtils.isEmpty(json))
                    return;
                JSONObject root = new JSONObject(json);
                JSONObject userInfo = root.optJSONObject("user_info");
                if (userInfo == null)
                    return;
                String panelUser = userInfo.optString("username", "").trim();
                String panelId = userInfo.optString("id", "").trim();
                // Falls back to the username when the panel sends no id, so both preferences may
                // hold the same value.
                if (TextUtils.isEmpty(panelId)) {
                    panelId = panelUser;
                }
                // This is the same AppPrefs file that OptimizedCacheManager reads m3u_url from.
                // Both keys are written in one apply, and only after every check above has passed.
                ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString(PREF_PANEL_USERNAME, panelUser)
                        .putString(PREF_PANEL_ACCOUNT_ID, panelId)
                        .apply();
                // Logs only the lengths, not the values.
                Log.d(TAG, "Panel identity atualizada userLen=" + panelUser.length() + " idLen="
                        + panelId.length());
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including timeouts and malformed JSON, is logged as a warning and
            // leaves previously stored values in place.
            Log.w(TAG, "refreshFromPanel falhou (n\u00e3o bloqueia startup)", e);
        }
    }
}
