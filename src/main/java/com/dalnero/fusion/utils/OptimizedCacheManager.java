/*
 * Caches the series, movie and live-channel JSON arrays in a private SharedPreferences file,
 * together with each array's element count and save time, and decides when a refresh is due. Every
 * data key gets a scope suffix derived from the m3u_url stored in AppPrefs. ensureCacheScope
 * re-reads that URL at the start of each scoped call, so switching lists switches key sets without
 * deleting the old ones. The auto-update flags and the expiration hours use unscoped keys and are
 * shared by all lists. The general update date is written only by isFirstTime and
 * updateGeneralDate, never by the save methods.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OptimizedCacheManager {

    private static final String TAG = "OptimizedCacheManager";
    /**
     * Kept apart from AppPrefs, which only supplies the URL that picks the scope.
     */
    private static final String PREFS_NAME = "imperio_optimized_cache";

    // Keys para armazenar dados
    private static final String KEY_JSON_SERIES = "json_series";
    private static final String KEY_JSON_MOVIES = "json_movie";
    private static final String KEY_JSON_LIVE = "json_live";

    /**
     * Per-category save times in DATE_FORMAT. An empty value means that category was never saved
     * in the current scope, and shouldUpdate* treats that as needing an update.
     */
    private static final String KEY_DATE_SERIES = "date_series";
    private static final String KEY_DATE_MOVIES = "date_movies";
    private static final String KEY_DATE_TV = "date_tv";

    /**
     * Element counts of the last saved arrays; the shouldUpdate* methods compare only these counts
     * with the new array's length.
     */
    private static final String KEY_SERIES_SIZE = "series_size_all";
    private static final String KEY_MOVIES_SIZE = "movie_size_all";
    private static final String KEY_LIVE_SIZE = "live_size_all";

    /**
     * Scoped time of the last general update, which isCacheExpired measures from.
     */
    private static final String KEY_UPDATE_DATE = "update_date";
    /**
     * Unscoped number of hours after which isCacheExpired reports true.
     */
    private static final String KEY_ADD_DATA = "add_data";

    /**
     * Unscoped switches; when one is false, the matching shouldUpdate* returns false before
     * looking at any data.
     */
    private static final String KEY_AUTO_UPDATE_SERIES = "auto_update_series";
    private static final String KEY_AUTO_UPDATE_MOVIES = "auto_update_movies";
    private static final String KEY_AUTO_UPDATE_LIVE = "auto_update_live";

    /**
     * The other preferences file, read only for KEY_M3U_URL to pick the cache scope.
     */
    private static final String APP_PREFS_NAME = "AppPrefs";
    private static final String KEY_M3U_URL = "m3u_url";

    private static final int DEFAULT_ADD_DATA_HOURS = 5;
    /**
     * The pattern has no time zone, so dates are formatted and parsed in the device's default zone
     * and locale.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    private static OptimizedCacheManager instance;
    private SharedPreferences prefs;
    private SimpleDateFormat dateFormat;
    private Context context;

    /**
     * Suffix appended by scopedKey: "default" when no URL is set, otherwise the MD5 hex of the
     * trimmed URL. It is volatile so a scope change made on one thread is seen by others.
     */
    private volatile String cacheScope = "default";

    private OptimizedCacheManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to an Activity
        // that was passed in.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        initializeDefaults();

        // Escopo baseado na lista ativa (m3u_url). Evita mistura entre contas/listas.
        ensureCacheScope();
    }

    /**
     * The context from the first call builds the instance; later calls ignore their argument.
     */
    public static synchronized OptimizedCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new OptimizedCacheManager(context);
        }
        return instance;
    }

    /**
     * Writes only the keys that are absent, so values changed through the setters survive later
     * process starts.
     */
    private void initializeDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_AUTO_UPDATE_SERIES)) {
            editor.putBoolean(KEY_AUTO_UPDATE_SERIES, true);
        }
        if (!prefs.contains(KEY_AUTO_UPDATE_MOVIES)) {
            editor.putBoolean(KEY_AUTO_UPDATE_MOVIES, true);
        }
        if (!prefs.contains(KEY_AUTO_UPDATE_LIVE)) {
            editor.putBoolean(KEY_AUTO_UPDATE_LIVE, true);
        }
        if (!prefs.contains(KEY_ADD_DATA)) {
            editor.putInt(KEY_ADD_DATA, DEFAULT_ADD_DATA_HOURS);
        }
        editor.apply();
    }

    /**
     * Has a side effect. The first call in a scope stores the current time as the general update
     * date and returns true. A second call then returns false, and isCacheExpired counts from that
     * moment.
     */
    public boolean isFirstTime() {
        ensureCacheScope();
        String updateDate = prefs.getString(scopedKey(KEY_UPDATE_DATE), "");
        if (updateDate.isEmpty()) {
            String currentDate = getCurrentDateString();
            prefs.edit().putString(scopedKey(KEY_UPDATE_DATE), currentDate).apply();
            return true;
        }
        return false;
    }

    public boolean isCacheExpired() {
        ensureCacheScope();
        String lastUpdateDate = prefs.getString(scopedKey(KEY_UPDATE_DATE), "");
        if (lastUpdateDate.isEmpty()) {
            return true;
        }

        try {
            // A stored string that does not match the pattern throws, and the catch below treats
            // that as expired.
            Date lastUpdate = dateFormat.parse(lastUpdateDate);
            if (lastUpdate == null)
                return true;
            Date currentDate = new Date();
            // Integer division drops partial hours. Saved at 10:00 and checked at 14:59 gives 299
            // minutes, so 4 hours, which is not expired with the default 5. At 15:00 the result
            // reaches 5 and the cache is expired.
            long diffInHours = (currentDate.getTime() - lastUpdate.getTime()) / (1000 * 60 * 60);
            int expirationHours = prefs.getInt(KEY_ADD_DATA, DEFAULT_ADD_DATA_HOURS);
            return diffInHours >= expirationHours;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Parses the text only to check it and count its elements. A malformed or non-array string
     * leaves the stored entries untouched, and an empty or null string returns at once.
     */
    public void saveSeriesJson(String json) {
        if (TextUtils.isEmpty(json))
            return;
        try {
            ensureCacheScope();
            JSONArray array = new JSONArray(json);
            int size = array.length();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(scopedKey(KEY_JSON_SERIES), json);
            editor.putInt(scopedKey(KEY_SERIES_SIZE), size);
            editor.putString(scopedKey(KEY_DATE_SERIES), getCurrentDateString());
            editor.apply();
        } catch (JSONException e) {
        }
    }

    public void saveMoviesJson(String json) {
        if (TextUtils.isEmpty(json))
            return;
        try {
            ensureCacheScope();
            JSONArray array = new JSONArray(json);
            int size = array.length();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(scopedKey(KEY_JSON_MOVIES), json);
            editor.putInt(scopedKey(KEY_MOVIES_SIZE), size);
            editor.putString(scopedKey(KEY_DATE_MOVIES), getCurrentDateString());
            editor.apply();
        } catch (JSONException e) {
        }
    }

    public void saveLiveJson(String json) {
        if (TextUtils.isEmpty(json))
            return;
        try {
            ensureCacheScope();
            JSONArray array = new JSONArray(json);
            int size = array.length();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(scopedKey(KEY_JSON_LIVE), json);
            editor.putInt(scopedKey(KEY_LIVE_SIZE), size);
            editor.putString(scopedKey(KEY_DATE_TV), getCurrentDateString());
            editor.apply();
        } catch (JSONException e) {
        }
    }

    /**
     * Returns an empty string, not null, when nothing is saved in the current scope.
     */
    public String getSeriesJson() {
        ensureCacheScope();
        return prefs.getString(scopedKey(KEY_JSON_SERIES), "");
    }

    public String getMoviesJson() {
        ensureCacheScope();
        return prefs.getString(scopedKey(KEY_JSON_MOVIES), "");
    }

    public String getLiveJson() {
        ensureCacheScope();
        return prefs.getString(scopedKey(KEY_JSON_LIVE), "");
    }

    /**
     * Returns true when auto-update is on and one of three holds: nothing was saved yet in this
     * scope, the new text is not a valid JSON array, or its element count differs from the saved
     * one. Example: with 120 series saved, a new array of 120 gives false even if its entries
     * changed, while 121 gives true.
     */
    public boolean shouldUpdateSeries(String newJson) {
        ensureCacheScope();
        if (!prefs.getBoolean(KEY_AUTO_UPDATE_SERIES, true)) {
            return false;
        }

        String lastUpdate = prefs.getString(scopedKey(KEY_DATE_SERIES), "");
        if (lastUpdate.isEmpty()) {
            return true;
        }

        try {
            JSONArray newArray = new JSONArray(newJson);
            int newSize = newArray.length();
            int savedSize = prefs.getInt(scopedKey(KEY_SERIES_SIZE), 0);
            return newSize != savedSize;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Same rule as shouldUpdateSeries, using the movie flag, date and count keys.
     */
    public boolean shouldUpdateMovies(String newJson) {
        ensureCacheScope();
        if (!prefs.getBoolean(KEY_AUTO_UPDATE_MOVIES, true)) {
            return false;
        }

        String lastUpdate = prefs.getString(scopedKey(KEY_DATE_MOVIES), "");
        if (lastUpdate.isEmpty()) {
            return true;
        }

        try {
            JSONArray newArray = new JSONArray(newJson);
            int newSize = newArray.length();
            int savedSize = prefs.getInt(scopedKey(KEY_MOVIES_SIZE), 0);
            return newSize != savedSize;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Same rule as shouldUpdateSeries, using the live flag, the date_tv key and the live count.
     */
    public boolean shouldUpdateLive(String newJson) {
        ensureCacheScope();
        if (!prefs.getBoolean(KEY_AUTO_UPDATE_LIVE, true)) {
            return false;
        }

        String lastUpdate = prefs.getString(scopedKey(KEY_DATE_TV), "");
        if (lastUpdate.isEmpty()) {
            return true;
        }

        try {
            JSONArray newArray = new JSONArray(newJson);
            int newSize = newArray.length();
            int savedSize = prefs.getInt(scopedKey(KEY_LIVE_SIZE), 0);
            return newSize != savedSize;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Resets the age that isCacheExpired measures to zero for the current scope.
     */
    public void updateGeneralDate() {
        ensureCacheScope();
        prefs.edit().putString(scopedKey(KEY_UPDATE_DATE), getCurrentDateString()).apply();
    }

    private String getCurrentDateString() {
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Not scoped, so the new limit applies to every list. A value of 0 or less makes
     * isCacheExpired true for any parsed date that is not in the future.
     */
    public void setExpirationHours(int hours) {
        prefs.edit().putInt(KEY_ADD_DATA, hours).apply();
    }

    public int getExpirationHours() {
        return prefs.getInt(KEY_ADD_DATA, DEFAULT_ADD_DATA_HOURS);
    }

    public void setAutoUpdateSeries(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_UPDATE_SERIES, enabled).apply();
    }

    public void setAutoUpdateMovies(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_UPDATE_MOVIES, enabled).apply();
    }

    public void setAutoUpdateLive(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_UPDATE_LIVE, enabled).apply();
    }

    /**
     * Limpa APENAS os dados de cache (JSON, tamanhos, datas)
     * Preserva: configurações de usuário e escopo da playlist
     */
    public void clearAll() {
        // Removes only the current scope's keys; data saved under other m3u_url scopes stays in
        // the file.
        ensureCacheScope();
        SharedPreferences.Editor editor = prefs.edit();
        // Limpar dados de cache
        editor.remove(scopedKey(KEY_JSON_SERIES));
        editor.remove(scopedKey(KEY_JSON_MOVIES));
        editor.remove(scopedKey(KEY_JSON_LIVE));

        editor.remove(scopedKey(KEY_DATE_SERIES));
        editor.remove(scopedKey(KEY_DATE_MOVIES));
        editor.remove(scopedKey(KEY_DATE_TV));

        editor.remove(scopedKey(KEY_SERIES_SIZE));
        editor.remove(scopedKey(KEY_MOVIES_SIZE));
        editor.remove(scopedKey(KEY_LIVE_SIZE));

        // With the general date gone, the next isFirstTime call returns true and isCacheExpired
        // reports expired.
        editor.remove(scopedKey(KEY_UPDATE_DATE));

        // Preservar: configurações de usuário (auto_update_*, add_data)

        editor.apply();
        Log.d(TAG, "\u2705 Cache limpo seletivamente (configura\u00e7\u00f5es preservadas)");
    }

    public void clearSeriesCache() {
        ensureCacheScope();
        prefs.edit()
                .remove(scopedKey(KEY_JSON_SERIES))
                .remove(scopedKey(KEY_SERIES_SIZE))
                .remove(scopedKey(KEY_DATE_SERIES))
                .apply();
    }

    public void clearMoviesCache() {
        ensureCacheScope();
        prefs.edit()
                .remove(scopedKey(KEY_JSON_MOVIES))
                .remove(scopedKey(KEY_MOVIES_SIZE))
                .remove(scopedKey(KEY_DATE_MOVIES))
                .apply();
    }

    public void clearLiveCache() {
        ensureCacheScope();
        prefs.edit()
                .remove(scopedKey(KEY_JSON_LIVE))
                .remove(scopedKey(KEY_LIVE_SIZE))
                .remove(scopedKey(KEY_DATE_TV))
                .apply();
    }

    /**
     * Runs at the start of every scoped read or write so that the key suffix follows the current
     * m3u_url. An exception while reading AppPrefs falls back to an empty URL and therefore to the
     * "default" scope.
     */
    private void ensureCacheScope() {
        String m3uUrl = "";
        try {
            m3uUrl = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_M3U_URL, "");
        } catch (Exception ignored) {
        }

        String newScope = computeCacheScope(m3uUrl);
        if (!newScope.equals(cacheScope)) {
            cacheScope = newScope;
        }
    }

    /**
     * Example: "json_series" becomes "json_series_default" when no URL is set, or "json_series_"
     * followed by 32 hex characters when one is.
     */
    private String scopedKey(String baseKey) {
        return baseKey + "_" + cacheScope;
    }

    private String computeCacheScope(String m3uUrl) {
        String base = m3uUrl == null ? "" : m3uUrl.trim();
        if (base.isEmpty()) {
            return "default";
        }
        return md5Hex(base);
    }

    /**
     * MD5 gives 16 bytes, printed as 32 lowercase hex characters; Locale.US keeps the digits
     * ASCII.
     */
    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback when the digest is unavailable: the string's hashCode in hex, at most 8
            // characters, so different URLs can end up sharing a scope.
            return Integer.toHexString(input.hashCode());
        }
    }
}
