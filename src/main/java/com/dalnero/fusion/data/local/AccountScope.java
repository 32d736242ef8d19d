/*
 * Builds hex SHA-256 keys that tell one account's stored catalog data apart from another's, and
 * keeps the latest key in a private preferences file of its own. computeAccountKeyFromPrefs reads
 * the login method, saved account id, server URLs and user values from the caller's preferences.
 * It picks one server and one user value and hands them to computeAccountKey, which trims,
 * lowercases and joins the parts with "|" before hashing. computeStableCredentialKey hashes the
 * method, user, password and saved id with no server part.
 */
package com.dalnero.fusion.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnero.fusion.utils.SecurePrefs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AccountScope {

    private static final String PREFS_NAME = "account_scope_prefs";
    private static final String KEY_LAST_ACCOUNT_KEY = "last_account_key";

    private AccountScope() {
    }

    /**
     * Same as the four-argument form with no saved id, so no "|saved:" segment is added.
     */
    public static String computeAccountKey(String serverUrl, String usernameOrMac, String loginMethod) {
        return computeAccountKey(serverUrl, usernameOrMac, loginMethod, null);
    }

    public static String computeAccountKey(String serverUrl, String usernameOrMac, String loginMethod, String savedAccountId) {
        String server = normalize(serverUrl);
        String user = normalize(usernameOrMac);
        String method = normalize(loginMethod);
        String accountSuffix = savedAccountId == null ? "" : savedAccountId.trim();
        String base = server + "|" + user + "|" + method;
        if (!TextUtils.isEmpty(accountSuffix)) {
            base += "|saved:" + normalize(accountSuffix);
        }
        return sha256(base);
    }

    public static String computeAccountKeyFromPrefs(SharedPreferences prefs) {
        if (prefs == null) {
            return "";
        }
        String method = prefs.getString("login_method", "");
        String savedAccountId = prefs.getString("last_account_id", "");
        String dnsServer = prefs.getString("dns_url", "");
        String xtreamServer = prefs.getString("xtream_server", "");
        String m3uServer = prefs.getString("m3u_url", "");
        // Servers are tried in the order xtream, DNS, M3U. Each is cut down to scheme, host and
        // port, so a change of path or query leaves the key unchanged.
        String serverFromPrefs = firstNonEmpty(
            normalizeServerIdentity(xtreamServer),
            normalizeServerIdentity(dnsServer),
            normalizeServerIdentity(m3uServer),
            m3uServer
        );
        String serverKey = serverFromPrefs;
        String userKey;
        String xtreamUser = prefs.getString("xtream_username", "");
        // True only for a non-mac method with both a non-blank xtream username and a non-blank
        // saved account id. The saved id then joins the key, so two saved accounts with the same
        // user on the same server get different keys.
        boolean xtreamMultiAccount = !"mac".equalsIgnoreCase(method)
                && !TextUtils.isEmpty(xtreamUser != null ? xtreamUser.trim() : "")
                && !TextUtils.isEmpty(savedAccountId != null ? savedAccountId.trim() : "");
        // The method is matched case-insensitively; for mac logins the saved account id wins over
        // the stored MAC address.
        if ("mac".equalsIgnoreCase(method)) {
            userKey = firstNonEmpty(
                savedAccountId,
                prefs.getString("mac_address", "")
            );
        } else {
            // firstNonEmpty counts whitespace as content, so a username made of spaces is picked
            // here and later normalized to an empty user part.
            userKey = firstNonEmpty(
                prefs.getString("xtream_username", ""),
                savedAccountId,
                prefs.getString("mac_address", "")
            );
        }
        return computeAccountKey(
            serverKey,
            userKey,
            method,
            xtreamMultiAccount ? savedAccountId : null
        );
    }

    /**
     * Escopo estável entre troca de DNS/provider: identifica a credencial lógica,
     * não o endpoint.
     */
    public static String computeStableCredentialKey(SharedPreferences prefs, Context context) {
        // Before hashing the text is "mac|<id or MAC>", or "<method>|<user>|<password>" plus
        // "|saved:<id>" when both user and saved id are non-blank. Null prefs give an unhashed "".
        if (prefs == null) {
            return "";
        }
        // With a null context the password is left out, so the key differs from one built with a
        // context whenever a password is stored.
        Context appContext = context != null ? context.getApplicationContext() : null;
        String method = normalize(prefs.getString("login_method", ""));
        String savedAccountId = normalize(prefs.getString("last_account_id", ""));
        StringBuilder base = new StringBuilder();
        base.append(method).append("|");
        if ("mac".equalsIgnoreCase(method)) {
            base.append(normalize(firstNonEmpty(
                prefs.getString("last_account_id", ""),
                prefs.getString("mac_address", "")
            )));
        } else {
            base.append(normalize(prefs.getString("xtream_username", "")));
            base.append("|");
            if (appContext != null) {
                base.append(normalize(SecurePrefs.getPassword(appContext, "xtream_password", "")));
            }
            String xtreamUser = prefs.getString("xtream_username", "");
            if (!TextUtils.isEmpty(xtreamUser != null ? xtreamUser.trim() : "")
                    && !TextUtils.isEmpty(savedAccountId)) {
                base.append("|saved:").append(normalize(prefs.getString("last_account_id", "")));
            }
        }
        return sha256(base.toString());
    }

    public static String getLastAccountKey(Context context) {
        return getScopePrefs(context).getString(KEY_LAST_ACCOUNT_KEY, "");
    }

    /**
     * Null is stored as "", so getLastAccountKey returns "" both for a cleared key and for one
     * never saved; apply writes to disk in the background.
     */
    public static void saveLastAccountKey(Context context, String accountKey) {
        getScopePrefs(context)
            .edit()
            .putString(KEY_LAST_ACCOUNT_KEY, accountKey == null ? "" : accountKey)
            .apply();
    }

    /**
     * context must be non-null. The application context is used when present so the preferences
     * are not tied to a short-lived component.
     */
    private static SharedPreferences getScopePrefs(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the first non-null, non-empty argument, or "" when there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String normalizeServerIdentity(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            return "";
        }
        try {
            Uri uri = Uri.parse(serverUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                return serverUrl;
            }
            int port = uri.getPort();
            if (port > 0) {
                return scheme + "://" + host + ":" + port;
            }
            return scheme + "://" + host;
        } catch (Exception ignored) {
            return serverUrl;
        }
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. If the
     * digest cannot be created, the input's String.hashCode in hex (at most 8 characters) is
     * returned instead.
     */
    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest((input == null ? "" : input).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(result.length * 2);
            for (byte b : result) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString((input == null ? "" : input).hashCode());
        }
    }
}
