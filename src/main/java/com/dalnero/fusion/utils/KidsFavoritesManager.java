package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnero.fusion.models.ContentItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gerencia favoritos para o Modo Kids
 */
public class KidsFavoritesManager {
    private static final String TAG = "KidsFavoritesManager";
    private static final String PREFS_NAME = "kids_favorites";
    private static final String KEY_FAVORITES_SET = "kids_favorites_set";
    
    private static KidsFavoritesManager instance;
    private final SharedPreferences prefs;
    private final Gson gson;
    
    // ✅ CACHE EM MEMÓRIA: Evita leitura de disco a cada operação
    private Set<String> favoritesSet;
    
    // ✅ IO Executor: Disco fora da main thread
    private static final ExecutorService ioExecutor = 
            Executors.newFixedThreadPool(1);

    private KidsFavoritesManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
        loadFavoritesSet();
    }

    public static synchronized KidsFavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new KidsFavoritesManager(context);
        }
        return instance;
    }
    
    // ==================== LIFECYCLE ====================

    private void loadFavoritesSet() {
        try {
            String json = prefs.getString(KEY_FAVORITES_SET, null);
            if (json != null) {
                Type type = new TypeToken<HashSet<String>>(){}.getType();
                favoritesSet = gson.fromJson(json, type);
                // Gson can return null, for example for the JSON "null", so an empty set is
                // substituted.
                if (favoritesSet == null) favoritesSet = new HashSet<>();
            } else {
                favoritesSet = new HashSet<>();
            }
            Log.d(TAG, "✅ Loaded " + favoritesSet.size() + " kids favorites");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading kids favorites set", e);
            favoritesSet = new HashSet<>();
        }
    }

    /**
     * ✅ CACHE + ASYNC: Salva em disco fora da main thread, usando cópia do cache
     */
    private synchronized void saveFavoritesSet() {
        // This method already queues its work, so the callers' execute(() -> saveFavoritesSet())
        // adds a second hop. The copy is taken when the inner task runs, so it writes the latest
        // state, not the state at the moment of the call.
        ioExecutor.execute(() -> {
            try {
                Set<String> setCopy;
                synchronized (this) {
                    setCopy = new HashSet<>(favoritesSet);
                }
                String json = gson.toJson(setCopy);
                // commit() blocks, but only this IO thread.
                prefs.edit().putString(KEY_FAVORITES_SET, json).commit();
                Log.d(TAG, "✅ Saved " + setCopy.size() + " kids favorites");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error saving kids favorites set", e);
            }
        });
    }

    /**
     * Adiciona um item aos favoritos globais do Kids
     */
    public void addFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            Log.w(TAG, "⚠️ Cannot add favorite: invalid content ID");
            return;
        }
        
        synchronized (this) {
            boolean wasAdded = favoritesSet.add(contentId);
            if (wasAdded) {
                Log.d(TAG, "✅ Added kids favorite: " + contentId + " (total: " + favoritesSet.size() + ")");
            }
        }
        // ✅ DISCO ASYNC: saveFavoritesSet usa o cache internamente
        ioExecutor.execute(() -> saveFavoritesSet());
    }

    /**
     * Remove um item dos favoritos globais do Kids
     */
    public void removeFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return;
        }
        
        synchronized (this) {
            boolean wasRemoved = favoritesSet.remove(contentId);
            if (wasRemoved) {
                Log.d(TAG, "🗑️ Removed kids favorite: " + contentId + " (total: " + favoritesSet.size() + ")");
            }
        }
        // ✅ DISCO ASYNC
        ioExecutor.execute(() -> saveFavoritesSet());
    }

    /**
     * Verifica se um item está nos favoritos globais do Kids
     * ✅ CACHE: lookup O(1) em memória, sem disco
     */
    public boolean isFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return false;
        }
        synchronized (this) {
            return favoritesSet.contains(contentId);
        }
    }

    /**
     * Alterna o status de favorito de um item
     */
    public void toggleFavorite(String contentId) {
        if (isFavorite(contentId)) {
            removeFavorite(contentId);
        } else {
            addFavorite(contentId);
        }
    }

    /**
     * Obtém a quantidade de favoritos
     * ✅ CACHE: lê do cache em memória
     */
    public int getFavoritesCount() {
        synchronized (this) {
            return favoritesSet.size();
        }
    }

    /**
     * Remove todos os favoritos
     * ✅ Limpa cache e async disk (commit síncrono para garantir remoção de disco)
     */
    public void clearAllFavorites() {
        synchronized (this) {
            // The cache is emptied at once, so reads see no favourites before the disk write
            // completes.
            favoritesSet.clear();
        }
        // ✅ Commit síncrono em background
        ioExecutor.execute(() -> {
            try {
                // This writes "[]" instead of removing the key. On load, it is parsed back into an
                // empty set.
                prefs.edit().putString(KEY_FAVORITES_SET, "[]").commit();
                Log.d(TAG, "🗑️ Cleared all kids favorites from memory AND disk");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing kids favorites from disk", e);
            }
        });
    }
    
    // ==================== MÉTODOS ADAPTER PARA CONTENTITEM ====================
    
    /**
     * Adiciona um ContentItem completo aos favoritos (extrai o ID)
     */
    public void addFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            Log.w(TAG, "⚠️ Cannot add favorite: invalid ContentItem or ID");
            return;
        }
        addFavorite(item.getId());
    }

    /**
     * Remove um ContentItem completo dos favoritos (extrai o ID)
     */
    public void removeFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }
        removeFavorite(item.getId());
    }

    /**
     * Verifica se um ContentItem completo está nos favoritos (extrai o ID)
     */
    public boolean isFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return false;
        }
        return isFavorite(item.getId());
    }

    /**
     * Alterna o status de favorito de um ContentItem
     */
    public void toggleFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }
        toggleFavorite(item.getId());
    }

    /**
     * Obtém lista de ContentItems que são favoritos
     * Filtra uma lista de itens mantendo apenas os que estão nos favoritos
     */
    public List<ContentItem> getFavorites(List<ContentItem> allItems) {
        if (allItems == null || allItems.isEmpty()) {
            return new ArrayList<>();
        }

        List<ContentItem> kidsFavorites = new ArrayList<>();
        synchronized (this) {
            for (ContentItem item : allItems) {
                if (item != null && item.getId() != null && favoritesSet.contains(item.getId())) {
                    kidsFavorites.add(item);
                }
            }
        }

        Log.d(TAG, "📋 Filtered " + kidsFavorites.size() + " kids favorites from " + allItems.size() + " items");
        return kidsFavorites;
    }
}
