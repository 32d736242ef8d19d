package com.dalnero.fusion.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Utilitário para verificar saúde e conectividade do servidor Xtream.
 * Faz um ping/health check via player_api.php.
 */
public class ServerHealthChecker {
    private static final String TAG = "ServerHealthChecker";
    private static final int HEALTH_CHECK_TIMEOUT = 5000; // 5 segundos
    
    public interface HealthCheckCallback {
        void onResult(ServerStatus status, String message);
    }
    
    public enum ServerStatus {
        ONLINE,
        OFFLINE,
        INVALID_CREDENTIALS
    }
    
    /**
     * Verifica a saúde do servidor
     * @param context Contexto da aplicação
     * @param serverUrl URL do servidor Xtream
     * @param username Usuário Xtream
     * @param password Senha Xtream
     * @param callback Callback com resultado
     */
    public static void checkServerHealth(Context context, String serverUrl, 
                                        String username, String password, 
                                        HealthCheckCallback callback) {
        // Each call starts a new thread. The callback is invoked on that background thread, not on
        // the UI thread.
        new Thread(() -> {
            try {
                // Monta URL de health check (tenta fazer uma requisição básica)
                String healthCheckUrl = serverUrl + "/player_api.php?username=" 
                    + Uri.encode(username) + "&password=" + Uri.encode(password);
                
                URL url = new URL(healthCheckUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(HEALTH_CHECK_TIMEOUT);
                connection.setReadTimeout(HEALTH_CHECK_TIMEOUT);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                
                // This throws for unreachable hosts, which the catch blocks map to OFFLINE. It
                // returns -1 only when the response is not valid HTTP.
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                
                // Any positive status counts as ONLINE, including 401, 403, 404 and 5xx.
                // INVALID_CREDENTIALS is never reported here.
                if (responseCode > 0) {
                    // Log warning se servidor retornou 401/403 (possível bloqueio por CDN)
                    if (responseCode == 401 || responseCode == 403) {
                        Log.w(TAG, "⚠️ Servidor alcançável (HTTP " + responseCode + ") - CDN/firewall pode negar acesso");
                    } else if (responseCode == 404) {
                        Log.w(TAG, "⚠️ Servidor alcançável (HTTP 404) - endpoint não encontrado");
                    } else if (responseCode >= 500) {
                        Log.w(TAG, "⚠️ Servidor alcançável (HTTP " + responseCode + ") - erro interno");
                    }
                    
                    // Servidor respondeu - está online
                    callback.onResult(ServerStatus.ONLINE, "Servidor alcançável (HTTP " + responseCode + ")");
                } else {
                    // Resposta inválida
                    Log.e(TAG, "❌ Resposta HTTP inválida");
                    callback.onResult(ServerStatus.OFFLINE, "Resposta HTTP inválida");
                }
                
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "❌ Timeout ao conectar com servidor");
                callback.onResult(ServerStatus.OFFLINE, "Servidor não respondeu (timeout)");
                
            } catch (UnknownHostException e) {
                Log.e(TAG, "❌ Servidor não encontrado");
                callback.onResult(ServerStatus.OFFLINE, "Servidor não encontrado (DNS)");
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro ao verificar servidor", e);
                callback.onResult(ServerStatus.OFFLINE, "Erro de conexão: " + e.getMessage());
            }
        }).start();
    }
}
