/*
 * Persists one snapshot of home content as a single JSON string in private SharedPreferences: a
 * banner item plus lists of featured movies and series. saveToCache serializes a
 * CachedHomeContent, and clearCache deletes the entry. loadFromCache parses the snapshot back only
 * when the stored m3uUrl equals the caller's and the snapshot is at most two days old. Items pass
 * through contentItemToJson and contentItemFromJson, which share the same key names.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeContentCache {
    
    private static final String TAG = "HomeContentCache";
    private static final String PREFS_NAME = "HomeContentCachePrefs";
    private static final String KEY_CACHE_DATA = "cache_data";
    /**
     * Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172,800,000, computed in int arithmetic,
     * which still fits.
     */
    private static final long CACHE_VALIDITY_MS = 2 * 24 * 60 * 60 * 1000;
    /**
     * Compared against the JSON string's character count, not its encoded byte size.
     */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024;

    public static class CachedHomeContent {
        public ContentItem bannerItem;
        public List<ContentItem> featuredMovies;
        public List<ContentItem> featuredSeries;
        /**
         * Set to creation time by the constructor, so a snapshot's age counts from when the object
         * was built unless this field is reassigned before saving.
         */
        public long timestamp;
        public String m3uUrl;
        
        public CachedHomeContent() {
            this.featuredMovies = new ArrayList<>();
            this.featuredSeries = new ArrayList<>();
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns null when nothing is stored, when the entry is stale or belongs to another URL, or
     * when parsing fails. Only a JSONException, such as one for a missing "featuredMovies" array,
     * also deletes the stored entry; other exceptions leave it in place.
     */
    public static CachedHomeContent loadFromCache(Context context, String currentM3uUrl) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_CACHE_DATA, null);
            
            if (json == null) {
                return null;
            }
            
            JSONObject root = new JSONObject(json);
            CachedHomeContent cache = new CachedHomeContent();
            
            cache.timestamp = root.getLong("timestamp");
            cache.m3uUrl = root.getString("m3uUrl");
            
            // Validity is checked before the lists are parsed, so a stale entry costs no list
            // parsing. It is not removed here and stays until it is overwritten or cleared.
            boolean isValid = isCacheValid(cache, currentM3uUrl);
            if (!isValid) {
                return null;
            }
            // The banner is optional because saveToCache writes it only when it is present.
            if (root.has("bannerItem")) {
                cache.bannerItem = contentItemFromJson(root.getJSONObject("bannerItem"));
            }
            
            JSONArray moviesArray = root.getJSONArray("featuredMovies");
            for (int i = 0; i < moviesArray.length(); i++) {
                JSONObject movieJson = moviesArray.getJSONObject(i);
                cache.featuredMovies.add(contentItemFromJson(movieJson));
            }
            
            JSONArray seriesArray = root.getJSONArray("featuredSeries");
            for (int i = 0; i < seriesArray.length(); i++) {
                JSONObject seriesJson = seriesArray.getJSONObject(i);
                cache.featuredSeries.add(contentItemFromJson(seriesJson));
            }

            return cache;
            
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao parsear cache (JSON corrompido)");
            Log.e(TAG, "Exception: " + e.getMessage());
            clearCache(context);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Erro inesperado ao carregar cache");
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Replaces any earlier snapshot, writing asynchronously through apply. Nothing is thrown to
     * the caller: failures are logged and the stored entry is left unchanged.
     */
    public static void saveToCache(Context context, CachedHomeContent cache) {
        try {
            JSONObject root = new JSONObject();
            root.put("timestamp", cache.timestamp);
            root.put("m3uUrl", cache.m3uUrl);

            if (cache.bannerItem != null) {
                root.put("bannerItem", contentItemToJson(cache.bannerItem));
            }

            JSONArray moviesArray = new JSONArray();
            for (ContentItem movie : cache.featuredMovies) {
                moviesArray.put(contentItemToJson(movie));
            }
            root.put("featuredMovies", moviesArray);

            JSONArray seriesArray = new JSONArray();
            for (ContentItem series : cache.featuredSeries) {
                seriesArray.put(contentItemToJson(series));
            }
            root.put("featuredSeries", seriesArray);

            String jsonStr = root.toString();

            // An oversized snapshot is skipped, and the previously stored one remains.
            if (jsonStr.length() > MAX_CACHE_SIZE) {
                Log.w(TAG, "║ ⚠️ Cache excede 5MB, não salvando");
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_CACHE_DATA, jsonStr)
                    .apply();
            
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao criar JSON do cache");
            Log.e(TAG, "Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Erro inesperado ao salvar cache");
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Requires an exact URL match, then an age of no more than two days. A timestamp in the future
     * gives a negative age and counts as valid.
     */
    private static boolean isCacheValid(CachedHomeContent cache, String currentM3uUrl) {
        if (!cache.m3uUrl.equals(currentM3uUrl)) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        long cacheAge = currentTime - cache.timestamp;
        
        return cacheAge <= CACHE_VALIDITY_MS;
    }
    
    /**
     * apply writes in the background, though the removal is visible in memory at once.
     */
    public static void clearCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_CACHE_DATA).apply();
    }
    
    /**
     * Character length of the stored JSON, or 0 when nothing is stored.
     */
    public static long getCacheSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_CACHE_DATA, null);
        return json != null ? json.length() : 0;
    }
    
    /**
     * Writes thirteen fields. Year, group and added timestamp are not among them, so items read
     * back have no stored value for these.
     */
    private static JSONObject contentItemToJson(ContentItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", item.getId());
        json.put("title", item.getTitle());
        json.put("type", item.getType());
        json.put("url", item.getUrl());
        json.put("posterUrl", item.getPosterUrl());
        json.put("backdropUrl", item.getBackdropUrl());
        json.put("tmdbId", item.getTmdbId());
        json.put("description", item.getDescription());
        json.put("genre", item.getGenre());
        json.put("duration", item.getDuration());
        json.put("director", item.getDirectedBy());
        json.put("cast", item.getCast());
        json.put("rating", item.getRating());
        return json;
    }
    
    /**
     * Missing string keys come back as null and missing numbers as 0. "director" is the key for
     * the directed-by field.
     */
    private static ContentItem contentItemFromJson(JSONObject json) throws JSONException {
        ContentItem item = new ContentItem();
        item.setId(json.optString("id", null));
        item.setTitle(json.optString("title", null));
        item.setType(json.optString("type", null));
        item.setUrl(json.optString("url", null));
        item.setPosterUrl(json.optString("posterUrl", null));
        item.setBackdropUrl(json.optString("backdropUrl", null));
        item.setTmdbId(json.optInt("tmdbId", 0));
        item.setDescription(json.optString("description", null));
        item.setGenre(json.optString("genre", null));
        item.setDuration(json.optInt("duration", 0));
        item.setDirectedBy(json.optString("director", null));
        item.setCast(json.optString("cast", null));
        item.setRating(json.optString("rating", null));
        return item;
    }
}
