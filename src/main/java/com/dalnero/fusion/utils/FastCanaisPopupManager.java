package com.dalnero.fusion.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnero.fusion.dialogs.CanaisPopup;
import com.dalnero.fusion.models.Jogo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gerenciador otimizado para reutilização de CanaisPopup
 */
public class FastCanaisPopupManager {
    
    private static final String TAG = "FastCanaisPopupManager";
    
    // Pool de popups reutilizáveis por activity
    private static final Map<String, WeakReference<CanaisPopup>> popupPool = new HashMap<>();
    
    // Cache da última instância usada
    private static WeakReference<CanaisPopup> lastUsedPopup = null;
    
    // Activity dona de cada popup criado
    private static final Map<CanaisPopup, WeakReference<Activity>> popupOwners = new WeakHashMap<>();
    
    // Número máximo de popups em cache
    private static final int MAX_CACHED_POPUPS = 3;
    
    private static FastCanaisPopupManager instance;
    
    public static synchronized FastCanaisPopupManager getInstance() {
        if (instance == null) {
            instance = new FastCanaisPopupManager();
        }
        return instance;
    }
    
    private FastCanaisPopupManager() {
        // Construtor privado para singleton
    }
    
    /**
     * Método principal para mostrar popup de forma otimizada
     */
    public static boolean showFastPopup(@NonNull Activity activity, @NonNull Jogo jogo) {
        if (activity == null || jogo == null) {
            Log.e(TAG, "❌ Activity ou jogo nulo");
            return false;
        }
        
        try {
            // Tenta reutilizar popup existente
            CanaisPopup popup = getFastPopup(activity, jogo);
            
            if (popup != null) {
                // Atualiza dados do popup para o jogo atual
                popup.updateJogo(jogo);
                boolean success = popup.showPopup();
                
                if (success) {
                    Log.d(TAG, "⚡ Popup reutilizado aberto ultra-rápido para jogo: " + jogo.getId());
                } else {
                    Log.w(TAG, "⚠️ Falha ao mostrar popup reutilizado");
                }
                
                return success;
            } else {
                // Fallback para método tradicional
                return showNewPopup(activity, jogo);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro no popup rápido: " + e.getMessage());
            // When anything fails, a plain non-pooled popup is built, so one error in the pool
            // does not block the user.
            return showNewPopup(activity, jogo);
        }
    }
    
    /**
     * Obtém popup reutilizável ou cria novo otimizado
     */
    @Nullable
    private static CanaisPopup getFastPopup(@NonNull Activity activity, @NonNull Jogo jogo) {
        // 1. Verifica cache rápido primeiro
        if (lastUsedPopup != null) {
            CanaisPopup cached = lastUsedPopup.get();
            // A popup from lastUsedPopup can belong to any activity, so isPopupValid
            // compares the popup's own activity with the caller.
            if (cached != null && isPopupValid(cached, activity)) {
                Log.d(TAG, "♻️ Reutilizando último popup");
                return cached;
            }
        }
        
        // 2. Procura no pool
        String activityKey = activity.getClass().getSimpleName();
        // Only the class name is compared, so a popup found here may belong to another instance of
        // this class; isPopupValid also checks the popup's own activity.
        WeakReference<CanaisPopup> poolRef = popupPool.get(activityKey);
        
        if (poolRef != null) {
            CanaisPopup pooled = poolRef.get();
            if (pooled != null && isPopupValid(pooled, activity)) {
                Log.d(TAG, "♻️ Popup encontrado no pool para: " + activityKey);
                lastUsedPopup = poolRef; // Atualiza cache
                return pooled;
            } else {
                // Remove referência inválida
                popupPool.remove(activityKey);
            }
        }
        
        // 3. Cria novo e adiciona ao pool
        return createAndCachePopup(activity, jogo);
    }
    
    /**
     * Cria novo popup e adiciona ao cache/pool
     */
    @Nullable
    private static CanaisPopup createAndCachePopup(@NonNull Activity activity, @NonNull Jogo jogo) {
        try {
            Log.d(TAG, "🆕 Criando novo popup para cache");
            CanaisPopup newPopup = new CanaisPopup(activity, jogo);
            popupOwners.put(newPopup, new WeakReference<>(activity));
            
            // Adiciona ao pool (com limite)
            if (popupPool.size() < MAX_CACHED_POPUPS) {
                String activityKey = activity.getClass().getSimpleName();
                WeakReference<CanaisPopup> weakRef = new WeakReference<>(newPopup);
                popupPool.put(activityKey, weakRef);
                lastUsedPopup = weakRef;
                
                Log.d(TAG, "💾 Popup adicionado ao pool: " + activityKey + 
                      " (pool size: " + popupPool.size() + ")");
            }
            
            return newPopup;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao criar popup: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verifica se popup ainda é válido para reutilização
     */
    private static boolean isPopupValid(@Nullable CanaisPopup popup, @NonNull Activity activity) {
        if (popup == null || activity == null) {
            return false;
        }
        
        try {
            // Verifica se activity ainda está válida
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
            
            // Verifica se o popup pertence a esta activity
            WeakReference<Activity> owner = popupOwners.get(popup);
            if (owner == null || owner.get() != activity) {
                return false;
            }
            
            // Verifica estado do popup
            if (popup.isShowing()) {
                return false; // Já está sendo usado
            }
            
            // Verifica se popup ainda é utilizável
            if (!popup.isReusable()) {
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro ao validar popup: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Fallback para método tradicional
     */
    private static boolean showNewPopup(@NonNull Activity activity, @NonNull Jogo jogo) {
        try {
            Log.d(TAG, "🆕 Criando popup novo (fallback)");
            CanaisPopup popup = new CanaisPopup(activity, jogo);
            boolean success = popup.showPopup();
            
            if (success) {
                Log.d(TAG, "✅ Popup novo criado e aberto para jogo: " + jogo.getId());
            } else {
                Log.e(TAG, "❌ Falha ao abrir popup novo");
            }
            
            return success;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao criar popup novo: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Pré-aquece o pool de popups
     */
    public static void warmUpPopupPool(@NonNull Activity activity) {
        if (activity == null) return;
        
        try {
            Log.d(TAG, "🔥 Pré-aquecendo pool de popups");
            
            // Cria um popup dummy para warming up
            Jogo dummyJogo = createDummyJogo();
            CanaisPopup warmupPopup = new CanaisPopup(activity, dummyJogo);
            popupOwners.put(warmupPopup, new WeakReference<>(activity));
            
            // Adiciona ao pool
            String activityKey = activity.getClass().getSimpleName();
            WeakReference<CanaisPopup> weakRef = new WeakReference<>(warmupPopup);
            // This writes over any existing entry for the class and ignores MAX_CACHED_POPUPS. The
            // warm-up popup has only a placeholder game, so updateJogo must run before it is
            // shown.
            popupPool.put(activityKey, weakRef);
            
            Log.d(TAG, "✅ Pool pré-aquecido para: " + activityKey);
            
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Erro ao pré-aquecer pool: " + e.getMessage());
        }
    }
    
    /**
     * Cria jogo dummy para pré-aquecimento
     */
    private static Jogo createDummyJogo() {
        Jogo dummy = new Jogo();
        dummy.setId("dummy");
        dummy.setCampeonatoId("dummy");
        return dummy;
    }
    
    /**
     * Limpa pool de popups
     */
    public static void clearPopupPool() {
        Log.d(TAG, "🧹 Limpando pool de popups");
        
        // Fecha todos os popups válidos
        for (WeakReference<CanaisPopup> ref : popupPool.values()) {
            if (ref != null) {
                CanaisPopup popup = ref.get();
                if (popup != null && popup.isShowing()) {
                    try {
                        popup.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "Erro ao fechar popup: " + e.getMessage());
                    }
                }
            }
        }
        
        // Clearing lastUsedPopup as well stops the fast path from returning a popup that was just
        // dismissed here.
        popupPool.clear();
        lastUsedPopup = null;
        
        Log.d(TAG, "✅ Pool de popups limpo");
    }
    
    /**
     * Otimiza pool removendo referências órfãs
     */
    public static void optimizePopupPool() {
        Log.d(TAG, "⚡ Otimizando pool de popups");
        
        // Remove referências que foram coletadas pelo GC
        popupPool.entrySet().removeIf(entry -> {
            WeakReference<CanaisPopup> ref = entry.getValue();
            if (ref == null || ref.get() == null) {
                Log.v(TAG, "🧹 Removendo referência inválida: " + entry.getKey());
                return true;
            }
            return false;
        });
        
        // Limpa cache se referência está inválida
        if (lastUsedPopup != null && lastUsedPopup.get() == null) {
            lastUsedPopup = null;
        }
        
        Log.d(TAG, "✅ Pool otimizado. Tamanho atual: " + popupPool.size());
    }
    
    /**
     * Obtém estatísticas do pool
     */
    public static String getPoolStats() {
        int totalEntries = popupPool.size();
        int validReferences = 0;
        int openPopups = 0;
        
        for (WeakReference<CanaisPopup> ref : popupPool.values()) {
            if (ref != null) {
                CanaisPopup popup = ref.get();
                if (popup != null) {
                    validReferences++;
                    if (popup.isShowing()) {
                        openPopups++;
                    }
                }
            }
        }
        
        return String.format("Pool: %d total, %d válidos, %d abertos", 
                           totalEntries, validReferences, openPopups);
    }
}
