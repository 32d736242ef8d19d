package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnero.fusion.models.WatchProgress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gerenciador de progresso de visualização usando SharedPreferences
 */
public class WatchProgressManager {
    private static final String TAG = "WatchProgressManager";

    private static final String PREFS_NAME = "watch_progress";
    private static final String KEY_PROGRESS_MAP = "progress_map";
    private static final int MAX_HISTORY_ITEMS = 50;

    private static WatchProgressManager instance;
    private final SharedPreferences prefs;
    private final Gson gson;
    /**
     * One thread keeps disk writes in submission order.
     */
    private static final ExecutorService ioExecutor = Executors.newFixedThreadPool(1);

    private Map<String, WatchProgress> progressMap; // contentId -> WatchProgress

    private WatchProgressManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        loadProgressMap();
    }

    /**
     * One instance per process; the Context from the first call is used and later ones are
     * ignored.
     */
    public static synchronized WatchProgressManager getInstance(Context context) {
        if (instance == null) {
            instance = new WatchProgressManager(context);
        }
        return instance;
    }

    private void loadProgressMap() {
        try {
            String mapJson = prefs.getString(KEY_PROGRESS_MAP, null);
            if (mapJson != null && !mapJson.isEmpty()) {
                Log.d(TAG, "📂 Loading progress map from SharedPreferences (JSON size: " + mapJson.length() + " bytes)");
                Type type = new TypeToken<HashMap<String, WatchProgress>>(){}.getType();
                // Gson can return null for valid JSON such as "null", hence the fallback to an
                // empty map.
                progressMap = gson.fromJson(mapJson, type);
                if (progressMap == null) {
                    Log.w(TAG, "⚠️ Gson returned null, creating empty map");
                    progressMap = new HashMap<>();
                } else {
                    Log.d(TAG, "✅ Successfully loaded " + progressMap.size() + " watch progress items from SharedPreferences");
                }
            } else {
                Log.d(TAG, "ℹ️ No saved progress found in SharedPreferences, starting with empty map");
                progressMap = new HashMap<>();
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading progress map from SharedPreferences", e);
            progressMap = new HashMap<>();
        }
    }

    /**
     * The write runs on ioExecutor and copies the map under the instance lock, so later edits
     * cannot change a save in progress.
     */
    private synchronized void saveProgressMap() {
        // Schedule async save to reduce UI thread contention. We synchronize the snapshot.
        ioExecutor.execute(() -> {
            try {
                final Map<String, WatchProgress> snapshot;
                synchronized (WatchProgressManager.this) {
                    snapshot = new HashMap<>(progressMap);
                }
                
                // An empty map deletes the stored key, so removing the last item through
                // removeProgress survives a restart.
                if (snapshot.isEmpty()) {
                    prefs.edit().remove(KEY_PROGRESS_MAP).apply();
                    Log.d(TAG, "⚠️ Progress map is empty, removed stored progress");
                    return;
                }
                
                String json = gson.toJson(snapshot);
                if (json != null && !json.isEmpty()) {
                    prefs.edit().putString(KEY_PROGRESS_MAP, json).apply();
                    Log.d(TAG, "✅ Saved " + snapshot.size() + " watch progress items (JSON size: " + json.length() + " bytes)");
                } else {
                    Log.e(TAG, "❌ JSON serialization failed - empty result");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Error saving progress map", e);
            }
        });
    }

    /**
     * Salva ou atualiza o progresso de um conteúdo
     */
    public void saveProgress(WatchProgress progress) {
        if (progress == null || progress.getContentId() == null) {
            Log.w(TAG, "⚠️ Cannot save null progress or progress without ID");
            return;
        }

        // The timestamp is set on the caller's object, which the map then keeps, so later changes
        // to it affect the stored entry.
        progress.setLastWatchedTimestamp(System.currentTimeMillis());
        synchronized (this) {
            progressMap.put(progress.getContentId(), progress);
        }

        ioExecutor.execute(() -> {
            try {
                // Cleanup runs before the save so the trimmed map is what gets scheduled for
                // writing.
                cleanupOldProgress();
                saveProgressMap();
                Log.d(TAG, "✅ Saved progress for: " + progress.getContentTitle() +
                        " (ID: " + progress.getContentId() + ", " +
                        progress.getProgressPercentage() + "%, " +
                        "pos: " + progress.getCurrentPosition() + "ms, " +
                        "duration: " + progress.getDuration() + "ms)");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error in saveProgress executor", e);
            }
        });
    }

    /**
     * Obtém o progresso de um conteúdo específico
     */
    public WatchProgress getProgress(String contentId) {
        if (contentId == null) return null;
        // Read without the lock while the executor may be changing the map.
        return progressMap.get(contentId);
    }

    /**
     * Remove o progresso de um conteúdo
     */
    public void removeProgress(String contentId) {
        if (contentId == null) {
            Log.w(TAG, "⚠️ Cannot remove progress: contentId is null");
            return;
        }
        
        WatchProgress removed;
        synchronized (this) {
            removed = progressMap.remove(contentId);
        }
        
        if (removed != null) {
            saveProgressMap();
            Log.d(TAG, "🗑️ Removed progress for: " + contentId);
        } else {
            Log.d(TAG, "ℹ️ No progress found to remove for: " + contentId);
        }
    }
    
    /**
     * Limpa completamente todo o histórico de progresso de assistência
     * ⚠️ ATENÇÃO: Esta operação é irreversível
     */
    public void clearAllProgress() {
        int itemCount;
        synchronized (this) {
            itemCount = progressMap.size();
            progressMap.clear();
        }
        // Apagar do disco em background
        ioExecutor.execute(() -> {
            try {
                // commit() writes synchronously on the executor thread.
                prefs.edit().remove(KEY_PROGRESS_MAP).commit(); // Commit instead of apply for immediate disk persistence
                Log.d(TAG, "🗑️ Cleared all watch progress from memory AND disk (" + itemCount + " items removed)");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing progress from disk", e);
            }
        });
    }

    /**
     * Remove o progresso salvo para tipos de conteúdo específicos.
     * Os tokens são comparados por substring, sem diferenciar espaços nas pontas ou caixa;
     * o token "empty" remove itens sem tipo de conteúdo.
     *
     * @return quantidade de itens removidos
     */
    public int clearProgressByContentTypeTokens(String... typeTokens) {
        Set<String> normalizedTokens = new HashSet<>();
        if (typeTokens != null) {
            for (String token : typeTokens) {
                if (token == null) continue;
                String normalized = token.trim().toLowerCase(Locale.ROOT);
                if (!normalized.isEmpty()) {
                    normalizedTokens.add(normalized);
                }
            }
        }

        if (normalizedTokens.isEmpty()) {
            return 0;
        }

        int removed = 0;
        synchronized (this) {
            Iterator<Map.Entry<String, WatchProgress>> iterator = progressMap.entrySet().iterator();
            while (iterator.hasNext()) {
                WatchProgress item = iterator.next().getValue();
                if (shouldRemoveProgress(item, normalizedTokens)) {
                    iterator.remove();
                    removed++;
                }
            }
        }

        // Nothing is written to disk when no items matched.
        if (removed <= 0) {
            return 0;
        }

        persistCurrentProgressMap(removed);
        return removed;
    }

    private boolean shouldRemoveProgress(WatchProgress item, Set<String> normalizedTokens) {
        String contentType = item != null ? item.getContentType() : null;
        String normalizedType = contentType != null ? contentType.trim().toLowerCase(Locale.ROOT) : "";

        if (normalizedType.isEmpty()) {
            return normalizedTokens.contains("empty");
        }

        for (String token : normalizedTokens) {
            if (normalizedType.contains(token)) {
                return true;
            }
        }

        return false;
    }

    private void persistCurrentProgressMap(int removed) {
        ioExecutor.execute(() -> {
            try {
                Map<String, WatchProgress> snapshot;
                synchronized (WatchProgressManager.this) {
                    snapshot = new HashMap<>(progressMap);
                }

                // As in saveProgressMap, an empty snapshot deletes the stored key so the cleared
                // state survives a restart.
                if (snapshot.isEmpty()) {
                    prefs.edit().remove(KEY_PROGRESS_MAP).commit();
                } else {
                    String json = gson.toJson(snapshot);
                    prefs.edit().putString(KEY_PROGRESS_MAP, json).apply();
                }

                Log.d(TAG, "🗑️ Cleared watch progress by content type tokens (removed=" + removed + ", remaining=" + snapshot.size() + ")");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing progress by content type tokens", e);
            }
        });
    }

    /**
     * Obtém a lista de conteúdos para continuar assistindo
     * Ordenados por data de última visualização (mais recente primeiro)
     */
    public List<WatchProgress> getContinueWatchingList() {
        List<WatchProgress> result = new ArrayList<>();

        // Filtrar apenas conteúdos que têm progresso e não estão quase completos
        synchronized (this) {
            for (WatchProgress progress : progressMap.values()) {
                // Only items with resume progress that are not almost complete qualify.
                if (progress.hasResumeProgress() && !progress.isAlmostComplete()) {
                    result.add(progress);
                }
            }
        }

        // Ordenar por data de última visualização (mais recente primeiro)
        Collections.sort(result, new Comparator<WatchProgress>() {
            @Override
            public int compare(WatchProgress p1, WatchProgress p2) {
                return Long.compare(p2.getLastWatchedTimestamp(), p1.getLastWatchedTimestamp());
            }
        });

        Log.d(TAG, "📺 Continue watching list: " + result.size() + " items");
        return result;
    }

    /**
     * Obtém uma lista limitada de continue watching
     */
    public List<WatchProgress> getContinueWatchingList(int maxItems) {
        List<WatchProgress> fullList = getContinueWatchingList();
        if (fullList.size() <= maxItems) {
            return fullList;
        }
        // subList is a view of the new list, not of the map; a negative maxItems throws.
        return fullList.subList(0, maxItems);
    }

    /**
     * Obtém histórico de reprodução global (continue-watching style) ordenado por último assistido.
     * @param maxItems limite opcional; valores <= 0 retornam tudo
     * @param includeLive quando false, ignora itens de TV ao vivo
     */
    public List<WatchProgress> getRecentWatchHistory(int maxItems, boolean includeLive) {
        List<WatchProgress> result = new ArrayList<>();
        synchronized (this) {
            for (WatchProgress progress : progressMap.values()) {
                if (progress == null || progress.getContentId() == null) {
                    continue;
                }

                if (!includeLive) {
                    String type = progress.getContentType() != null
                            ? progress.getContentType().toLowerCase(Locale.ROOT)
                            : "";
                    // Types are lower-cased but not trimmed, so " live" is kept.
                    if ("live".equals(type) || "live_tv".equals(type) || type.contains("live_tv")) {
                        continue;
                    }
                }

                result.add(progress);
            }
        }

        Collections.sort(result, (p1, p2) -> Long.compare(p2.getLastWatchedTimestamp(), p1.getLastWatchedTimestamp()));

        // A copy is returned so callers do not hold a view of the sorted list.
        if (maxItems > 0 && result.size() > maxItems) {
            return new ArrayList<>(result.subList(0, maxItems));
        }

        return result;
    }

    /**
     * Remove progressos antigos para manter o histórico limitado
     */
    private synchronized void cleanupOldProgress() {
        int currentSize = progressMap.size();
        if (currentSize <= MAX_HISTORY_ITEMS) {
            return; // Não precisa limpar ainda
        }

        // Converter para lista e ordenar por data (mais antigo primeiro)
        List<WatchProgress> allProgress = new ArrayList<>(progressMap.values());
        Collections.sort(allProgress, new Comparator<WatchProgress>() {
            @Override
            public int compare(WatchProgress p1, WatchProgress p2) {
                return Long.compare(p1.getLastWatchedTimestamp(), p2.getLastWatchedTimestamp());
            }
        });

        // Remover os mais antigos que excedem o limite
        int toRemove = currentSize - MAX_HISTORY_ITEMS;
        int removed = 0;

        for (int i = 0; i < toRemove && i < allProgress.size(); i++) {
            WatchProgress oldestProgress = allProgress.get(i);

            // Remover apenas itens sem progresso retomável ou quase completos
            if (!oldestProgress.hasResumeProgress() || oldestProgress.isAlmostComplete()) {
                progressMap.remove(oldestProgress.getContentId());
                removed++;
            }
        }

        if (removed > 0) {
            Log.d(TAG, "🧹 Cleaned up " + removed + " old progress items (kept " + progressMap.size() + " items)");
        }
    }

    /**
     * Obtém todo o histórico de progresso
     */
    public synchronized List<WatchProgress> getAllProgress() {
        // A copy of the values, but the WatchProgress objects are shared with the map.
        return new ArrayList<>(progressMap.values());
    }

    /**
     * Verifica se um conteúdo tem progresso salvo
     */
    public boolean hasProgress(String contentId) {
        return contentId != null && progressMap.containsKey(contentId);
    }

    /**
     * Obtém o tamanho total do histórico
     */
    public int getHistorySize() {
        return progressMap.size();
    }
}
