/*
 * Keeps two JSON-serialized lists, championships and games, in a private SharedPreferences file,
 * each stored next to the wall-clock time it was written. Readers compare that time with a
 * per-list lifetime of six hours for championships and five minutes for games. They return null
 * when the entry is stale, absent or fails to parse, so callers can treat null as a signal to
 * fetch again. The expire methods zero only the timestamp, leaving the JSON in place, while the
 * clear methods and optimize delete both data and timestamp.
 */
package com.dalnero.fusion.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Jogo;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SportsApiCache {
    private static final String TAG = "SportsApiCache";
    private static final String PREFS_NAME = "sports_api_cache";
    
    // Chaves para diferentes tipos de cache
    private static final String KEY_CAMPEONATOS = "campeonatos";
    private static final String KEY_JOGOS = "jogos";
    private static final String KEY_CAMPEONATOS_TIMESTAMP = "campeonatos_timestamp";
    private static final String KEY_JOGOS_TIMESTAMP = "jogos_timestamp";
    
    // Durações de cache
    private static final long CAMPEONATOS_CACHE_DURATION = TimeUnit.HOURS.toMillis(6); // 6 horas
    private static final long JOGOS_CACHE_DURATION = TimeUnit.MINUTES.toMillis(5); // 5 minutos
    
    private final SharedPreferences prefs;
    private final Gson gson;
    
    public SportsApiCache(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This format governs how Date fields are written and read back. Changing it can make JSON
        // saved earlier fail to parse, and the getters would then log and return null instead of
        // data.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }
    
    /**
     * Salvar lista de campeonatos no cache
     */
    public void saveCampeonatos(List<Campeonato> campeonatos) {
        try {
            String json = gson.toJson(campeonatos);
            long currentTime = System.currentTimeMillis();
            
            // Data and timestamp go through one editor so they are stored together. apply updates
            // the in-memory preferences at once and writes to disk in the background.
            prefs.edit()
                    .putString(KEY_CAMPEONATOS, json)
                    .putLong(KEY_CAMPEONATOS_TIMESTAMP, currentTime)
                    .apply();
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar campeonatos no cache: " + e.getMessage());
        }
    }
    
    /**
     * Recuperar lista de campeonatos do cache
     */
    public List<Campeonato> getCampeonatos() {
        try {
            // A missing timestamp reads as 0, so its age equals the current epoch time in
            // milliseconds. That is far beyond six hours, so a list never saved counts as invalid.
            if (!isCampeonatosValid()) {
                return null;
            }
            
            String json = prefs.getString(KEY_CAMPEONATOS, null);
            if (json == null) {
                return null;
            }
            
            // The anonymous TypeToken subclass keeps the generic element type. With it, Gson
            // builds Campeonato objects rather than generic maps.
            Type listType = new TypeToken<List<Campeonato>>(){}.getType();
            return gson.fromJson(json, listType);
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar campeonatos do cache: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Salvar lista de jogos no cache
     */
    public void saveJogos(List<Jogo> jogos) {
        try {
            String json = gson.toJson(jogos);
            long currentTime = System.currentTimeMillis();
            
            // Saving the games always resets their five-minute lifetime, whatever the championship
            // entry's age.
            prefs.edit()
                    .putString(KEY_JOGOS, json)
                    .putLong(KEY_JOGOS_TIMESTAMP, currentTime)
                    .apply();
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar jogos no cache: " + e.getMessage());
        }
    }
    
    /**
     * Recuperar lista de jogos do cache
     */
    public List<Jogo> getJogos() {
        try {
            // The same freshness gate as getCampeonatos, with the shorter lifetime. A stale list
            // is returned as null but is not deleted here.
            if (!isJogosValid()) {
                return null;
            }
            
            String json = prefs.getString(KEY_JOGOS, null);
            if (json == null) {
                return null;
            }
            
            Type listType = new TypeToken<List<Jogo>>(){}.getType();
            return gson.fromJson(json, listType);
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar jogos do cache: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verificar se o cache de campeonatos ainda é válido
     */
    public boolean isCampeonatosValid() {
        long timestamp = prefs.getLong(KEY_CAMPEONATOS_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        // The comparison is strict. Saved at 1,000,000 ms and read at 22,600,000 ms, the age is
        // 21,600,000, which is not below 21,600,000, so the entry is already invalid at exactly
        // six hours. If the clock moves backwards, the age turns negative and the entry still
        // counts as valid.
        return (currentTime - timestamp) < CAMPEONATOS_CACHE_DURATION;
    }
    
    /**
     * Verificar se o cache de jogos ainda é válido
     */
    public boolean isJogosValid() {
        long timestamp = prefs.getLong(KEY_JOGOS_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - timestamp) < JOGOS_CACHE_DURATION;
    }
    
    /**
     * Verificar se ambos os caches são válidos
     */
    public boolean isValid() {
        // Both lists must be fresh, so a stale games entry makes this false even when the
        // championships are only minutes old.
        return isCampeonatosValid() && isJogosValid();
    }
    
    /**
     * Limpar cache de campeonatos
     */
    public void clearCampeonatos() {
        prefs.edit()
                .remove(KEY_CAMPEONATOS)
                .remove(KEY_CAMPEONATOS_TIMESTAMP)
                .apply();
    }
    
    /**
     * Limpar cache de jogos
     */
    public void clearJogos() {
        prefs.edit()
                .remove(KEY_JOGOS)
                .remove(KEY_JOGOS_TIMESTAMP)
                .apply();
    }
    
    /**
     * Limpar todo o cache
     */
    public void clearAll() {
        prefs.edit()
                .remove(KEY_CAMPEONATOS)
                .remove(KEY_JOGOS)
                .remove(KEY_CAMPEONATOS_TIMESTAMP)
                .remove(KEY_JOGOS_TIMESTAMP)
                .apply();
    }
    
    /**
     * Forçar expiração do cache de jogos
     */
    public void expireJogos() {
        // Only the timestamp is zeroed, so getJogos returns null while the JSON stays stored. It
        // still counts toward getCacheSize until optimize or a clear method removes it.
        prefs.edit()
                .putLong(KEY_JOGOS_TIMESTAMP, 0)
                .apply();
    }
    
    /**
     * Forçar expiração do cache de campeonatos
     */
    public void expireCampeonatos() {
        prefs.edit()
                .putLong(KEY_CAMPEONATOS_TIMESTAMP, 0)
                .apply();
    }
    
    /**
     * Obter informações do cache
     */
    public String getCacheInfo() {
        long camTimestamp = prefs.getLong(KEY_CAMPEONATOS_TIMESTAMP, 0);
        long jogosTimestamp = prefs.getLong(KEY_JOGOS_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        
        long camAge = currentTime - camTimestamp;
        long jogosAge = currentTime - jogosTimestamp;
        
        // A zero timestamp prints as "vazio" even if JSON remains after an expire call. Ages are
        // truncated to whole minutes, so 119 seconds shows as 1.
        return "Cache Info:\n" +
               "Campeonatos: " + 
               (camTimestamp > 0 ? TimeUnit.MILLISECONDS.toMinutes(camAge) + " min atrás" : "vazio") +
               " (válido: " + isCampeonatosValid() + ")\n" +
               "Jogos: " + 
               (jogosTimestamp > 0 ? TimeUnit.MILLISECONDS.toMinutes(jogosAge) + " min atrás" : "vazio") +
               " (válido: " + isJogosValid() + ")";
    }
    
    /**
     * Obter tamanho aproximado do cache em bytes
     */
    public long getCacheSize() {
        try {
            String camJson = prefs.getString(KEY_CAMPEONATOS, "");
            String jogosJson = prefs.getString(KEY_JOGOS, "");
            
            // This counts encoded bytes rather than characters, so non-ASCII team names add more
            // than one each. A missing entry adds nothing.
            return camJson.getBytes().length + jogosJson.getBytes().length;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Otimizar cache - remover dados expirados
     */
    public void optimize() {
        // Staleness is tested per list, so each one is removed independently, together with its
        // timestamp.
        if (!isCampeonatosValid()) {
            clearCampeonatos();
        }
        
        if (!isJogosValid()) {
            clearJogos();
        }
    }
}
