package com.dalnero.fusion.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Validação de conectividade de rede ANTES de retry
 * Garante que não haverá retries desnecessários quando não há rede
 */
public class NetworkValidator {

    private static final String TAG = "NetworkValidator";

    /**
     * VERIFICAÇÃO RÁPIDA: Validar se há conectividade de rede disponível
     * Chamar ANTES de fazer retry
     * 
     * @param context Contexto da aplicação
     * @return true se há rede disponível, false caso contrário
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as no network, so shouldRetry blocks retries for fatal errors in
        // that case.
        if (context == null) {
            Log.w(TAG, "\u26a0\ufe0f Contexto nulo - assumindo sem rede");
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.w(TAG, "\u26a0\ufe0f ConnectivityManager n\u00e3o dispon\u00edvel");
                return false;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Unlike NetworkUtils.isConnected, a network that is still connecting counts as
            // available, so a retry may go ahead while the link comes up.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (!isConnected) {
                Log.w(TAG, "\u274c Sem conectividade de rede");
            }

            return isConnected;
        } catch (Exception ex) {
            Log.e(TAG, "\u274c Erro ao verificar conectividade", ex);
            return false;
        }
    }

    /**
     * VALIDAÇÃO DE EXCEÇÃO: Verificar se exceção é erro FATAL de rede
     * Erros FATAIS não devem ter retry quando não há rede
     * 
     * @param t Throwable a verificar
     * @return true se é erro fatal de rede, false caso contrário
     */
    public static boolean isFatalNetworkError(Throwable t) {
        if (t == null)
            return false;

        // Matching is by substring on the fully qualified class name. Any class whose name
        // contains these words also matches, for example a name ending in HostConnectException
        // matches "ConnectException".
        String msg = t.getClass().getName();
        String message = t.getMessage() != null ? t.getMessage().toLowerCase() : "";

        // DNS / Host inacessível
        if (msg.contains("UnknownHostException")) {
            Log.e(TAG, "\ud83d\udd34 Erro de rede FATAL detectado: UnknownHostException (DNS/servidor inacess\u00edvel)");
            return true;
        }

        // Timeout de rede
        if (msg.contains("SocketTimeoutException")) {
            Log.e(TAG, "\ud83d\udd34 Erro de rede FATAL detectado: SocketTimeoutException (rede muito lenta)");
            return true;
        }

        // Connection refused / No route
        if (msg.contains("ConnectException")) {
            Log.e(TAG, "\ud83d\udd34 Erro de rede FATAL detectado: ConnectException (servidor inacess\u00edvel)");
            return true;
        }

        // Certificate / SSL error
        if (msg.contains("SSLException") || msg.contains("SSLHandshakeException")) {
            Log.e(TAG, "\ud83d\udd34 Erro de rede FATAL detectado: SSL (certificado/handshake falhou)");
            return true;
        }

        // Procurar cause também
        Throwable cause = t.getCause();
        if (cause != null && cause != t) {
            return isFatalNetworkError(cause);
        }

        return false;
    }

    /**
     * VALIDAÇÃO COMPLETA: Validar se devemos fazer retry
     * Bloqueia retry se:
     * 1. Máximo de retries foi atingido
     * 2. Não há rede disponível E erro é fatal
     * 
     * @param context          Contexto
     * @param exception        Exceção que causou falha
     * @param currentRetryCount Contagem atual de retries
     * @param maxRetries       Máximo de retries permitidos
     * @return true se deve fazer retry, false caso contrário
     */
    public static boolean shouldRetry(Context context, Throwable exception, int currentRetryCount, int maxRetries) {
        // Bloquear se exceeded max de retries
        if (currentRetryCount >= maxRetries) {
            // The count limit is checked first. With maxRetries 3, counts 0, 1 and 2 may retry and
            // 3 stops. A maxRetries of 0 or below blocks every retry.
            Log.w(TAG, "\u274c M\u00e1ximo de retries atingido (" + currentRetryCount + "/" + maxRetries + ")");
            return false;
        }

        // Se erro é FATAL de rede, validar se há rede disponível
        if (isFatalNetworkError(exception)) {
            if (!isNetworkAvailable(context)) {
                Log.e(TAG, "\u274c RETRY BLOQUEADO: Erro de rede fatal + sem conectividade");
                return false;
            } else {
                Log.w(TAG, "\u26a0\ufe0f Erro de rede fatal mas h\u00e1 conectividade - permitindo retry com reset HARD");
            }
        }

        // This is reached for non-fatal errors, and for fatal ones when a network is present. For
        // these, only the count limit stops retries.
        return true;
    }
}
