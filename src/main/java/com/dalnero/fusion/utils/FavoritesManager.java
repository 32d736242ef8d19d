package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Gerenciador de Favoritos - Singleton para persistência real (sem hardcoded)
 * 
 * Armazena IDs como SERIALIZED (Set<String>) em SharedPreferences
 * Thread-safe com cache em memória + ExecutorService para I/O
 */
public class FavoritesManager {
    private static final String TAG = "FavoritesManager";
    private static final String PREFS_NAME = "favorites";
    private static final String KEY_FAVORITES_SET = "favorites_set";
    
    private static FavoritesManager instance;
    private final SharedPreferences prefs;
    private final Gson gson;
    private final Context appContext;
    private Set<String> favoritesSet;
    
    /** Broadcast quando lista de favoritos muda. */
    public static final String ACTION_FAVORITES_CHANGED = "com.dalnero.fusion.ACTION_FAVORITES_CHANGED";
    
    /**
     * A single worker thread runs the disk writes one at a time, in the order they were queued, so
     * a later save never lands before an earlier one.
     */
    private static final ExecutorService ioExecutor = Executors.newFixedThreadPool(1);
    
    private FavoritesManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        // Loading runs once, on the calling thread, before the instance is published; later reads
        // and writes use only the in-memory set.
        loadFavoritesSet();
    }
    
    /**
     * Retorna a instância singleton do FavoritesManager
     */
    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesManager(context);
        }
        return instance;
    }
    
    /**
     * Carrega o Set de favoritos do SharedPreferences (apenas na inicialização)
     */
    private void loadFavoritesSet() {
        try {
            String json = prefs.getString(KEY_FAVORITES_SET, null);
            if (json != null) {
                Type type = new TypeToken<HashSet<String>>(){}.getType();
                // Gson returns null for a stored literal "null", so the null check below is still
                // needed even when the key exists.
                favoritesSet = gson.fromJson(json, type);
                if (favoritesSet == null) {
                    favoritesSet = new HashSet<>();
                }
            } else {
                favoritesSet = new HashSet<>();
            }
            Log.d(TAG, "✅ Loaded " + favoritesSet.size() + " favorites");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading favorites set", e);
            favoritesSet = new HashSet<>();
        }
    }
    
    /**
     * Salva o Set de favoritos no SharedPreferences (assíncrono via ExecutorService)
     */
    private synchronized void saveFavoritesSet() {
        // Each call only queues a task. The snapshot is taken when the task runs, so a queued save
        // writes the latest state, not the state at queue time.
        ioExecutor.execute(() -> {
            try {
                Set<String> copy;
                // The set is copied under the instance lock so that serialization never iterates
                // while another thread adds or removes.
                synchronized (FavoritesManager.this) {
                    copy = new HashSet<>(favoritesSet);
                }
                
                String json = gson.toJson(copy);
                
                // Usar commit() em vez de apply() para gravar de forma síncrona nesta thread
                prefs.edit()
                        .putString(KEY_FAVORITES_SET, json)
                        .commit();
                
                Log.d(TAG, "✅ Saved " + copy.size() + " favorites");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error saving favorites set", e);
            }
        });
    }
    
    /**
     * Adiciona um conteúdo aos favoritos (APENAS ID no Set)
     * @param contentId ID do conteúdo
     */
    public void addFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            Log.w(TAG, "⚠️ Cannot add favorite: invalid content ID");
            return;
        }
        
        synchronized (this) {
            boolean added = favoritesSet.add(contentId);
            // For a key like "p|movie|7", adding also drops "p|7". The old untyped entry and the
            // typed one then never both stay in the set.
            String legacyKey = legacyDynamicFavoriteKey(contentId);
            if (legacyKey != null) {
                favoritesSet.remove(legacyKey);
            }
            Log.d(TAG, "✅ Added favorite (in memory): " + contentId + " - " + (added ? "NEW" : "ALREADY_EXISTS"));
            Log.d(TAG, "✅ Total favorites now: " + favoritesSet.size());
        }
        
        // Salvar em thread separada (não bloquear UI)
        ioExecutor.execute(this::saveFavoritesSet);
        // Listeners are notified right away, before the disk write finishes, so they must read
        // state through this class and not from preferences.
        notifyFavoritesChanged();
    }
    
    /**
     * Remove um conteúdo dos favoritos (APENAS ID no Set)
     * @param contentId ID do conteúdo
     */
    public void removeFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return;
        }
        
        synchronized (this) {
            // Remover do Set em memória (inclusive a chave legada correspondente)
            favoritesSet.remove(contentId);
            String legacyKey = legacyDynamicFavoriteKey(contentId);
            if (legacyKey != null) {
                favoritesSet.remove(legacyKey);
            }
            Log.d(TAG, "🗑️ Removed favorite (in memory): " + contentId);
            Log.d(TAG, "🗑️ Total favorites now: " + favoritesSet.size());
        }
        
        // Salvar em thread separada (não bloquear UI)
        ioExecutor.execute(this::saveFavoritesSet);
        notifyFavoritesChanged();
    }
    
    /**
     * Verifica se um conteúdo está nos favoritos (SYNCHRONOUS - consulta cache)
     * @param contentId ID do conteúdo
     * @return true se o conteúdo (ou sua chave legada) está nos favoritos
     */
    public boolean isFavorite(String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return false;
        }
        
        synchronized (this) {
            if (favoritesSet.contains(contentId)) {
                return true;
            }
            String legacyKey = legacyDynamicFavoriteKey(contentId);
            // The lookup also matches the untyped legacy form. For "p|movie|7", a stored "p|7"
            // counts as a favorite.
            return legacyKey != null && favoritesSet.contains(legacyKey);
        }
    }
    
    /**
     * Alterna o estado de favorito (adiciona se não existe, remove se existe)
     * @param contentId ID do conteúdo
     */
    public void toggleFavorite(String contentId) {
        // The check and the change take the lock separately, so two concurrent toggles of one ID
        // can both add or both remove.
        if (isFavorite(contentId)) {
            removeFavorite(contentId);
        } else {
            addFavorite(contentId);
        }
    }
    
    /**
     * Retorna o número de favoritos
     * @return Quantidade de favoritos
     */
    public int getFavoritesCount() {
        synchronized (this) {
            return favoritesSet.size();
        }
    }
    
    /**
     * Limpa todos os favoritos (REMOVE FISICAMENTE DO DISCO)
     */
    public void clearAllFavorites() {
        // No change broadcast is sent here, unlike add and remove.
        synchronized (this) {
            favoritesSet.clear();
        }
        
        // Salvar em thread separada (não bloquear UI)
        ioExecutor.execute(() -> {
            try {
                // Escrever array vazio "[]" no disco
                String emptyJson = "[]";
                prefs.edit()
                        .putString(KEY_FAVORITES_SET, emptyJson)
                        .commit(); // commit() grava de forma síncrona
                Log.d(TAG, "🗑️ Cleared all favorites from memory AND disk");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing favorites from disk", e);
            }
        });
    }
    
    // ========== Métodos por ContentItem (Compatibilidade com código existente) ==========
    
    /**
     * Constrói uma chave tipada para um ContentItem
     * Formato: "type|id" (ex: "live|123", "movie|456", "series|789")
     */
    private String buildTypedKey(ContentItem item) {
        if (item == null || item.getId() == null) {
            return null;
        }
        String type = item.getType();
        // The type "category" is treated as having no type, so the key is the bare ID, for example
        // "123" instead of "category|123".
        if (type != null && !type.isEmpty() && !"category".equals(type)) {
            return type + "|" + item.getId();
        }
        // Fallback: se não tem tipo, usa apenas o ID (compatibilidade)
        return item.getId();
    }

    // Normaliza token de tipo para comparação estável.
    private static String normalizeTypeToken(String raw) {
        if (raw == null) return "";
        // Case and surrounding spaces are ignored, so " Movie " and "movie" compare equal. Null
        // and "category" both become "".
        String t = raw.trim().toLowerCase();
        if ("category".equals(t)) return "";
        return t;
    }

    private static boolean matchesTypeToken(ContentItem item, String expectedType) {
        if (item == null) return false;
        String expected = normalizeTypeToken(expectedType);
        String type = normalizeTypeToken(item.getType());
        // An empty expected type never matches, so items are only picked when a real type was
        // asked for.
        if (expected.isEmpty() || !expected.equals(type)) return false;
        return true;
    }
    
    /**
     * Adiciona um ContentItem aos favoritos
     * Usa chave tipada "live|id" ou "movie|id" para evitar conflitos entre categorias.
     */
    public void addFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            Log.w(TAG, "⚠️ Cannot add favorite: invalid ContentItem or ID");
            return;
        }
        // Usar chave tipada para evitar conflitos entre categorias
        String key = buildTypedKey(item);
        
        // MIGRAÇÃO: Verificar se existe favorito com formato antigo (apenas ID) e remover se necessário
        String oldFormatKey = item.getId();
        synchronized (this) {
            favoritesSet.add(key); // Adicionar novo formato (tipado)
            if (!key.equals(oldFormatKey)) {
                // Se é diferente, tentar remover formato antigo também
                favoritesSet.remove(oldFormatKey);
            }
        }
        Log.d(TAG, "✅ Added favorite (typed key): " + key);
        ioExecutor.execute(this::saveFavoritesSet);
        notifyFavoritesChanged();
    }
    
    /**
     * Remove um ContentItem dos favoritos
     * Usa chave tipada "live|id" ou "movie|id" para evitar conflitos entre categorias.
     */
    public void removeFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }
        // Usar chave tipada para evitar conflitos entre categorias
        String key = buildTypedKey(item);
        
        // MIGRAÇÃO: Remover tanto formato antigo (apenas ID) quanto novo (tipado)
        String oldFormatKey = item.getId();
        synchronized (this) {
            favoritesSet.remove(key); // Tentar formato tipado primeiro
            if (!key.equals(oldFormatKey)) {
                favoritesSet.remove(oldFormatKey); // Tentar formato antigo também
            }
        }
        Log.d(TAG, "🗑️ Removed favorite (typed key): " + key);
        ioExecutor.execute(this::saveFavoritesSet);
        notifyFavoritesChanged();
    }
    
    private void notifyFavoritesChanged() {
        try {
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
        } catch (Exception e) {
            Log.w(TAG, "Falha ao notificar mudança de favoritos", e);
        }
    }
    
    /**
     * Verifica se um ContentItem está nos favoritos
     * Verifica por chave tipada "live|id" ou "movie|id" para evitar conflitos entre categorias.
     */
    public boolean isFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return false;
        }
        // Usar chave tipada para evitar conflitos entre categorias
        String typedKey = buildTypedKey(item);
        synchronized (this) {
            // Unlike the String overload, only the typed key is checked. A bare ID left over from
            // before typing is no longer seen as a favorite.
            if (favoritesSet.contains(typedKey)) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Alterna o estado de favorito usando ContentItem
     */
    public void toggleFavorite(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }
        if (isFavorite(item)) {
            removeFavorite(item);
        } else {
            addFavorite(item);
        }
    }
    
    /**
     * Obtém lista completa de ContentItems que são favoritos
     * Filtra uma lista de itens pelos IDs que estão no Set de favoritos
     * @param allItems Lista completa de itens (de todas as categorias, etc)
     * @return Lista de ContentItems que estão nos favoritos
     */
    public List<ContentItem> getFavorites(List<ContentItem> allItems) {
        if (allItems == null || allItems.isEmpty()) {
            return new ArrayList<>();
        }
        synchronized (this) {
            // This early exit and the filtering below take the lock separately, so the set can
            // change between them. The filter still runs under the lock.
            if (favoritesSet == null || favoritesSet.isEmpty()) {
                return new ArrayList<>();
            }
        }
        
        List<ContentItem> favorites = new ArrayList<>();
        synchronized (this) {
            // Para cada item, construir sua chave tipada e verificar se está nos favoritos
            // Isso previne conflitos entre categorias com IDs duplicados
            for (ContentItem item : allItems) {
                if (item == null || item.getId() == null) {
                    continue; // Pular itens inválidos
                }
                
                String typedKey = buildTypedKey(item);
                // This only matches the exact typed key. Prefixed keys from
                // buildFavoriteStringKey, or legacy bare IDs for typed items, are not found here.
                if (favoritesSet.contains(typedKey)) {
                    favorites.add(item);
                }
            }
        }
        
        Log.d(TAG, "📋 Filtered " + favorites.size() + " favorites from " + allItems.size() + " items");
        return favorites;
    }

    // Busca favoritos apenas do tipo informado (live, movie, series), pela chave tipada.
    public List<ContentItem> getFavoritesByType(List<ContentItem> allItems, String expectedType) {
        if (allItems == null || allItems.isEmpty()) {
            return new ArrayList<>();
        }
        String expected = normalizeTypeToken(expectedType);
        // A null, blank or "category" type returns an empty list instead of all favorites.
        if (expected.isEmpty()) {
            return new ArrayList<>();
        }

        List<ContentItem> favorites = new ArrayList<>();
        synchronized (this) {
            if (favoritesSet == null || favoritesSet.isEmpty()) {
                return favorites;
            }
            for (ContentItem item : allItems) {
                if (item == null || item.getId() == null) {
                    continue;
                }
                if (!matchesTypeToken(item, expected)) {
                    continue;
                }
                String typedKey = buildTypedKey(item);
                if (favoritesSet.contains(typedKey)) {
                    favorites.add(item);
                }
            }
        }
        Log.d(TAG, "📋 Filtered " + favorites.size() + " typed favorites (type=" + expected + ") from " + allItems.size() + " items");
        return favorites;
    }
    
    /**
     * Build string key for favorites: [streamingMode]|[type]|[id] usando dados do ContentItem.
     * Sem ID, usa o título do item.
     */
    public static String buildFavoriteStringKey(ContentItem item, String streamingModePrefix) {
        // Items without an ID fall back to the title, so two items with the same title and no ID
        // produce the same key.
        if (item == null) return "";
        String id = item.getId();
        if (id == null || id.isEmpty()) {
            id = item.getTitle() != null ? item.getTitle() : "";
        }
        String type = item.getType();
        if (type == null || type.isEmpty() || "category".equals(type)) {
            type = "";
        }
        if (streamingModePrefix != null && !streamingModePrefix.isEmpty()) {
            // Example: prefix "xt", type "movie", id "12" gives "xt|movie|12". With no type it
            // gives "xt|12".
            return type.isEmpty() ? streamingModePrefix + "|" + id : streamingModePrefix + "|" + type + "|" + id;
        }
        return type.isEmpty() ? id : type + "|" + id;
    }

    /**
     * Compatibilidade defensiva:
     * Retorna a chave legada sem o tipo correspondente à chave informada,
     * ex.: "prefixo|movie|123" -> "prefixo|123" e "prefixo|series|456" -> "prefixo|456".
     * Retorna null se a chave não contém "|movie|" nem "|series|".
     */
    private static String legacyDynamicFavoriteKey(String typedKey) {
        if (typedKey == null) return null;
        // Only the first "|movie|" is replaced, and it is checked before "|series|". A key with no
        // prefix, such as "movie|5", does not contain "|movie|" and returns null.
        int movieIdx = typedKey.indexOf("|movie|");
        if (movieIdx >= 0) {
            String prefix = typedKey.substring(0, movieIdx);
            String rest = typedKey.substring(movieIdx + "|movie|".length());
            return prefix + "|" + rest;
        }
        int seriesIdx = typedKey.indexOf("|series|");
        if (seriesIdx >= 0) {
            String prefix = typedKey.substring(0, seriesIdx);
            String rest = typedKey.substring(seriesIdx + "|series|".length());
            return prefix + "|" + rest;
        }
        return null;
    }
}
