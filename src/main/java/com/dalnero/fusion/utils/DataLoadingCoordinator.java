/*
 * Fetches richer metadata for a movie or series item in stages and reports each stage to a
 * DataCallback. Both public entry points hand back the basic item at once. After a short delay on
 * the main looper, they try TMDB by id, then by cleaned title; movies can fall back further to the
 * Xtream server, series cannot. On failure, each step passes its fallback to
 * ErrorHandler.handleDataLoadError, and the start time is carried through the chain for timing
 * logs. Callers get one or more onPartialData calls and then may get onDataLoaded or
 * onAllSourcesFailed; the movie-by-name path without a new id and the Xtream success path end with
 * a partial result only.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import org.json.JSONObject;

/**
 * Coordinates multi-source data loading with fallbacks:
 * TMDB by ID -> TMDB by name -> Xtream
 */
public class DataLoadingCoordinator {
    private static final String TAG = "DataLoadingCoordinator";
    
    private TMDBService tmdbService;
    /**
     * Null when the M3UManager lookup throws or returns no service; loadFromXtream checks for this
     * before use.
     */
    private XtreamCodesService xtreamService;
    private Context context;
    /**
     * Bound to the main looper, so the delayed choice of source runs on the UI thread.
     */
    private Handler mainHandler;
    
    private static final int API_DELAY_MS = 500; // Delay before querying the additional sources
    
    /**
     * onPartialData may fire several times, tagged "basic", "tmdb_search" or "xtream".
     * onDataLoaded carries full TMDB results. onAllSourcesFailed ends a chain that produced
     * nothing beyond the basic data and any partial results already sent.
     */
    public interface DataCallback {
        void onDataLoaded(ContentItem item);
        void onPartialData(ContentItem item, String source);
        void onAllSourcesFailed();
    }
    
    /**
     * Creates its own TMDBService. Any exception from getting the Xtream service is logged and
     * swallowed, so construction still succeeds.
     */
    public DataLoadingCoordinator(Context context) {
        this.context = context;
        this.tmdbService = new TMDBService(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        // Initialize XtreamCodesService
        try {
            M3UManager m3uManager = M3UManager.getInstance(context);
            this.xtreamService = m3uManager.getXtreamService();
        } catch (Exception e) {
            Log.w(TAG, "Could not get XtreamCodesService", e);
        }
    }
    
    
    /**
     * Load movie data with priority: immediate basic data +async sources
     */
    public void loadMovieData(ContentItem basicItem, final DataCallback callback) {
        // The start time is threaded through every fallback, so the success log can report the
        // time elapsed since this call.
        long startTime = ErrorHandler.logStart("Movie data loading");
        
        Log.d(TAG, "📦 Returning basic data immediately");
        // Called synchronously, before any network request, so the caller can show the list data
        // right away.
        callback.onPartialData(basicItem, "basic");
        
        // Load additional data after a delay
        mainHandler.postDelayed(() -> {
            // Source order: a positive TMDB id wins, then a non-empty title; only an item with
            // neither goes straight to Xtream.
            if (basicItem.getTmdbId() > 0) {
                Log.d(TAG, "🔍 Trying TMDB by ID: " + basicItem.getTmdbId());
                loadFromTMDBById(basicItem, callback, startTime);
            } else if (basicItem.getTitle() != null && !basicItem.getTitle().isEmpty()) {
                Log.d(TAG, "🔍 Trying TMDB by name: " + basicItem.getTitle());
                loadFromTMDBByName(basicItem, callback, startTime);
            } else {
                Log.w(TAG, "⚠️ No TMDB ID or title, trying Xtream");
                loadFromXtream(basicItem, callback, startTime);
            }
        }, API_DELAY_MS);
    }
    
    /**
     * Load series data with priority
     */
    public void loadSeriesData(ContentItem basicItem, final DataCallback callback) {
        long startTime = ErrorHandler.logStart("Series data loading");
        
        Log.d(TAG, "📦 Returning basic series data immediately");
        // Same immediate basic result as for movies.
        callback.onPartialData(basicItem, "basic");
        
        // Try TMDB after a delay
        mainHandler.postDelayed(() -> {
            if (basicItem.getTmdbId() > 0) {
                Log.d(TAG, "🔍 Trying TMDB TV by ID: " + basicItem.getTmdbId());
                loadFromTMDBTVById(basicItem, callback, startTime);
            } else if (basicItem.getTitle() != null && !basicItem.getTitle().isEmpty()) {
                Log.d(TAG, "🔍 Trying TMDB TV by name: " + basicItem.getTitle());
                loadFromTMDBTVByName(basicItem, callback, startTime);
            } else {
                // Series have no Xtream fallback, so an item with neither id nor title fails at
                // once.
                Log.w(TAG, "⚠️ No TMDB ID or title for series");
                callback.onAllSourcesFailed();
            }
        }, API_DELAY_MS);
    }
    
    
    /**
     * Requests full movie details by id. On error, the same item is retried through the name
     * search.
     */
    private void loadFromTMDBById(ContentItem item, final DataCallback callback, long startTime) {
        tmdbService.getMovieDetails(item.getTmdbId(), new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                // Preserve original fields from the list item
                enrichedItem.setUrl(item.getUrl());
                enrichedItem.setId(item.getId());
                
                ErrorHandler.logSuccess("TMDB by ID", startTime);
                Log.d(TAG, "✅ TMDB by ID successful");
                callback.onDataLoaded(enrichedItem);
            }
            
            @Override
            public void onError(String error) {
                ErrorHandler.handleDataLoadError("TMDB by ID", error, () -> {
                    // Try by name
                    Log.d(TAG, "⤵️ Falling back to TMDB by name");
                    // When this runs after a name search, item is the enriched result, whose id
                    // equals the one just tried. If TMDB returns that same id again, the next
                    // search stops at a partial result instead of fetching details once more.
                    loadFromTMDBByName(item, callback, startTime);
                });
            }
        });
    }
    
    private void loadFromTMDBByName(ContentItem item, final DataCallback callback, long startTime) {
        // An empty cleaned title skips TMDB and goes straight to Xtream.
        String cleanedName = TMDBService.cleanNameForSearch(item.getTitle());
        
        if (cleanedName.isEmpty()) {
            Log.w(TAG, "⚠️ Empty name after cleaning, trying Xtream");
            loadFromXtream(item, callback, startTime);
            return;
        }
        
        tmdbService.searchMovie(cleanedName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                enrichedItem.setUrl(item.getUrl());
                enrichedItem.setId(item.getId());
                
                Log.d(TAG, "✅ TMDB search successful");
                // Search results are reported before the detail request, so the UI can update
                // early.
                callback.onPartialData(enrichedItem, "tmdb_search");
                
                // If we got results, try to get full details
                if (enrichedItem.getTmdbId() > 0 && enrichedItem.getTmdbId() != item.getTmdbId()) {
                    Log.d(TAG, "🔍 Found TMDB ID, fetching full details");
                    loadFromTMDBById(enrichedItem, callback, startTime);
                } else {
                    // Without a new id the chain ends after the partial result; onDataLoaded is
                    // never called on this path.
                    ErrorHandler.logSuccess("TMDB by name (no ID)", startTime);
                }
            }
            
            @Override
            public void onError(String error) {
                ErrorHandler.handleDataLoadError("TMDB by name", error, () -> {
                    // Try Xtream
                    Log.d(TAG, "⤵️ Falling back to Xtream");
                    loadFromXtream(item, callback, startTime);
                });
            }
        });
    }
    
    /**
     * TV counterpart of the movie id lookup; on failure it falls back to the TV name search.
     */
    private void loadFromTMDBTVById(ContentItem item, final DataCallback callback, long startTime) {
        tmdbService.getTVDetails(item.getTmdbId(), new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                enrichedItem.setUrl(item.getUrl());
                enrichedItem.setId(item.getId());
                
                ErrorHandler.logSuccess("TMDB TV by ID", startTime);
                Log.d(TAG, "✅ TMDB TV by ID successful");
                callback.onDataLoaded(enrichedItem);
            }
            
            @Override
            public void onError(String error) {
                ErrorHandler.handleDataLoadError("TMDB TV by ID", error, () -> {
                    Log.d(TAG, "⤵️ Falling back to TMDB TV by name");
                    loadFromTMDBTVByName(item, callback, startTime);
                });
            }
        });
    }
    
    private void loadFromTMDBTVByName(ContentItem item, final DataCallback callback, long startTime) {
        String cleanedName = TMDBService.cleanNameForSearch(item.getTitle());
        
        // Unlike the movie path, an empty cleaned title ends the series chain with failure.
        if (cleanedName.isEmpty()) {
            Log.w(TAG, "⚠️ Empty name after cleaning");
            callback.onAllSourcesFailed();
            return;
        }
        
        tmdbService.searchTV(cleanedName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem enrichedItem) {
                enrichedItem.setUrl(item.getUrl());
                enrichedItem.setId(item.getId());
                
                ErrorHandler.logSuccess("TMDB TV by name", startTime);
                Log.d(TAG, "✅ TMDB TV search successful");
                // Unlike the movie search, a TV search result is treated as final and sent to
                // onDataLoaded without a follow-up detail fetch.
                callback.onDataLoaded(enrichedItem);
            }
            
            @Override
            public void onError(String error) {
                ErrorHandler.handleDataLoadError("TMDB TV by name", error, () -> {
                    Log.d(TAG, "⤵️ All TMDB sources failed");
                    callback.onAllSourcesFailed();
                });
            }
        });
    }
    
    /**
     * Last movie fallback: requests info by the item's id and copies selected fields onto that
     * same item object rather than a new one.
     */
    private void loadFromXtream(ContentItem item, final DataCallback callback, long startTime) {
        if (xtreamService == null) {
            Log.w(TAG, "⚠️ XtreamService not available");
            callback.onAllSourcesFailed();
            return;
        }
        
        // The item id is the only Xtream lookup key used here, so without it no request is made.
        if (item.getId() == null || item.getId().isEmpty()) {
            Log.w(TAG, "⚠️ No movie ID for Xtream lookup");
            callback.onAllSourcesFailed();
            return;
        }
        
        Log.d(TAG, "🔍 Trying Xtream server for movie ID: " + item.getId());
        
        xtreamService.getMovieInfo(item.getId(), new XtreamCodesService.MovieInfoCallback() {
            @Override
            public void onSuccess(JSONObject movieInfo) {
                try {
                    JSONObject info = movieInfo.optJSONObject("info");
                    if (info != null) {
                        String directedBy = info.optString("director", "");
                        String actors = info.optString("cast", "");
                        String genre = info.optString("genre", "");
                        String plot = info.optString("plot", "");
                        // Prefers duration_secs, then duration, then 0; e.g. {"duration": 5400}
                        // with no duration_secs gives 5400. A result of 0 leaves the item's
                        // duration as it was.
                        int duration = info.optInt("duration_secs", 
                                       info.optInt("duration", 0));
                        
                        // Only update fields with non-empty values
                        if (!directedBy.isEmpty()) {
                            item.setDirectedBy(directedBy);
                        }
                        if (!actors.isEmpty()) {
                            item.setCast(actors);
                        }
                        if (!genre.isEmpty()) {
                            item.setGenre(genre);
                        }
                        if (!plot.isEmpty()) {
                            item.setDescription(plot);
                        }
                        if (duration > 0) {
                            item.setDuration(duration);
                        }
                        
                        ErrorHandler.logSuccess("Xtream server", startTime);
                        Log.d(TAG, "✅ Xtream data loaded");
                        // Reported as partial rather than through onDataLoaded, so an Xtream
                        // success ends the chain without onDataLoaded.
                        callback.onPartialData(item, "xtream");
                    } else {
                        Log.w(TAG, "⚠️ No 'info' object in Xtream response");
                        callback.onAllSourcesFailed();
                    }
                } catch (Exception e) {
                    // Any exception while reading the response also ends the chain as failed.
                    ErrorHandler.handleUIError("Xtream parsing", e);
                    callback.onAllSourcesFailed();
                }
            }
            
            @Override
            public void onError(String error) {
                ErrorHandler.handleDataLoadError("Xtream server", error, () -> {
                    Log.d(TAG, "❌ All sources failed");
                    callback.onAllSourcesFailed();
                });
            }
        });
    }
}
