package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnero.fusion.dialogs.ErrorDialog;

/**
 * Utilitário para tratamento centralizado de erros
 */
public class ErrorHandler {

    private static final String TAG = "ErrorHandler";

    /**
     * Processa erro de carregamento de dados
     */
    public static void handleDataLoadError(String operation, String error, Runnable fallbackAction) {
        Log.w(TAG, String.format("❌ Data load failed from %s: %s", operation, error));
        
        // Executa ação de fallback se fornecida
        if (fallbackAction != null) {
            // The fallback runs on the main thread 100 ms later, never inline, so callers from any
            // thread can pass work that touches the UI.
            new Handler(Looper.getMainLooper()).postDelayed(fallbackAction, 100);
        }
    }

    /**
     * Processa erro de UI
     */
    public static void handleUIError(String component, Exception exception) {
        Log.e(TAG, String.format("❌ UI error in %s", component), exception);
        
        // Log adicional para debug
        Log.d(TAG, "UI error in " + component);
    }

    /**
     * Processa erro de reprodução de player
     */
    public static void handlePlayerError(Context context, String playerUrl) {
        Log.e(TAG, "❌ Invalid player URL: " + DebugLogger.sanitizeUrl(playerUrl));
        
        // Verifica se context é válido
        if (context == null) {
            Log.e(TAG, "Context is null, cannot show error dialog");
            return;
        }
        
        // The dialog is built and shown on the main looper, so this method can be called from a
        // background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ErrorDialog errorDialog = new ErrorDialog(
                    context,
                    "Erro de Reprodução",
                    "URL de reprodução inválida ou não disponível."
                );
                errorDialog.show();
            } catch (Exception e) {
                // Showing the dialog can throw when the context no longer has a valid window; that
                // error is logged and not raised.
                Log.e(TAG, "Error showing player error dialog", e);
            }
        });
    }

    /**
     * Processa erro de rede
     */
    public static void handleNetworkError(String operation, String details) {
        Log.w(TAG, String.format("🌐 Network error during %s: %s", operation, details));
    }

    /**
     * Log de sucesso de operação crítica
     */
    public static void logSuccess(String operation, long startTime) {
        // The startTime must be the value returned by logStart; the result is elapsed time
        // measured by the wall clock in milliseconds.
        long duration = System.currentTimeMillis() - startTime;
        Log.d(TAG, String.format("✅ %s completed in %dms", operation, duration));
    }

    /**
     * Log de início de operação crítica
     */
    public static long logStart(String operation) {
        Log.d(TAG, String.format("🔄 Starting %s...", operation));
        return System.currentTimeMillis();
    }
}
