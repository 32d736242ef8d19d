/*
 * Works out which M3U playlist URL the app should use by asking the panel through IPTVService on a
 * background thread, with a 10-second timer on the main thread racing that request. Each call
 * creates one AtomicBoolean that all four outcomes share: timeout, panel success, panel error and
 * thrown exception. Only the first outcome to flip it reports to the callback, and the later ones
 * do nothing. The fallback is the URL last saved in SharedPreferences, and that URL is replaced
 * only when the panel returns a non-null one. The public getters and clearSavedData read or wipe
 * that same preferences file.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gerenciador de verificação de URL M3U
 * Consulta o painel com timeout e recorre à última URL conhecida
 */
public class M3UVerificationManager {
    private static final String TAG = "M3UVerification";
    private static final String PREFS_NAME = "M3UVerificationPrefs";
    /**
     * Written together with KEY_LAST_CHECK in saveVerifiedUrl, so a stored URL always has a
     * matching timestamp.
     */
    private static final String KEY_LAST_URL = "last_m3u_url";
    private static final String KEY_LAST_CHECK = "last_check_timestamp";
    /**
     * The timer starts when verifyM3UFromPanel is called, not when the background task starts.
     */
    private static final int TIMEOUT_MS = 10000; // 10 segundos
    
    private static M3UVerificationManager instance;
    /**
     * Single thread, so request tasks from overlapping verifyM3UFromPanel calls run one after
     * another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Every method is invoked on the main thread. The timeout runs on a main-looper handler, and
     * the other paths post there. Every fallback to the saved URL passes changed = false.
     */
    public interface VerificationCallback {
        void onUrlVerified(String url, boolean changed);
        void onVerificationFailed(String error);
    }
    
    private M3UVerificationManager() {
        // Construtor privado para singleton
    }
    
    /**
     * Synchronized lazy creation, so two threads calling at the same moment cannot build two
     * instances with two executors.
     */
    public static synchronized M3UVerificationManager getInstance() {
        if (instance == null) {
            instance = new M3UVerificationManager();
        }
        return instance;
    }
    
    /**
     * Consulta a playlist no painel pelo MAC
     * Responde com a URL do painel, que é salva; sem ela, com a última URL salva ou falha se não houver nenhuma
     * Após 10 segundos sem resposta, usa o mesmo fallback
     */
    public void verifyM3UFromPanel(Context context, String macAddress, VerificationCallback callback) {
        // Fallback local: última URL conhecida
        String lastKnownUrl = getLastKnownUrl(context);
        
        // The first of the timeout, success, error or exception paths to move this from false to
        // true owns the result. Any path that arrives later fails compareAndSet and returns
        // without touching the callback.
        AtomicBoolean completed = new AtomicBoolean(false);
        // Posting the timeout to the main looper makes the timeout path run its callback on the
        // main thread directly, with no extra post.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // Captures lastKnownUrl as it was read before the request. A save made during this call
        // does not change this call's fallback.
        Runnable timeoutRunnable = () -> {
            if (completed.compareAndSet(false, true)) {
                Log.w(TAG, "⚠️ Timeout na verificação M3U (10s)");
                // Sem resposta a tempo: usar a última URL conhecida, se houver
                if (lastKnownUrl != null) {
                    callback.onUrlVerified(lastKnownUrl, false);
                } else {
                    Log.e(TAG, "✗ Sem URL conhecida e timeout - falha crítica");
                    callback.onVerificationFailed("Timeout na verificação e sem URL conhecida");
                }
            }
        };
        
        // Scheduled before the task is queued, so time spent waiting behind an earlier task on the
        // single-thread executor counts toward the 10 seconds.
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        
        executor.execute(() -> {
            try {
                // Used only to log the elapsed time on the error path. It measures from when the
                // task started running, not from the call.
                long startTime = System.currentTimeMillis();
                
                IPTVService iptvService = new IPTVService(context);
                // A null first argument is passed. The panel is looked up by the MAC address
                // alone.
                iptvService.getPlaylistFromAdminWithUrl(null, macAddress, new IPTVService.IPTVUrlCallback() {
                    @Override
                    public void onSuccess(String m3uUrl, List<com.dalnero.fusion.utils.M3UParser.M3UItem> items) {
                        // The panel's m3u_url is saved and reported; a playlist sent without a URL
                        // falls back to the saved one.
                        if (completed.compareAndSet(false, true)) {
                            // Cancels the pending timer. If the timer has already fired, it has
                            // also already won the flag, so this branch cannot run.
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            // Compared against the URL read before saving. Example: saved "a" and
                            // panel "b" gives changed=true and "b" is saved; nothing saved and
                            // panel "b" also gives true; panel null gives false and the saved URL
                            // is reported.
                            boolean changed = m3uUrl != null && hasUrlChanged(m3uUrl, lastKnownUrl);
                            if (m3uUrl != null) saveVerifiedUrl(context, m3uUrl);
                            String url = m3uUrl != null ? m3uUrl : lastKnownUrl;
                            
                            // Posted so the callback always reaches the main thread, whatever
                            // thread IPTVService calls onSuccess on.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (url != null) {
                                    callback.onUrlVerified(url, changed);
                                } else {
                                    // Reached only when the panel sent no URL and none was ever
                                    // saved.
                                    callback.onVerificationFailed("URL não disponível");
                                }
                            });
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        // Computed before the flag check, so it is available for the log even on a
                        // call that has already lost the race.
                        long elapsed = System.currentTimeMillis() - startTime;
                        
                        if (completed.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            
                            Log.e(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            Log.e(TAG, "║ ✗ ERRO NA VERIFICAÇÃO M3U");
                            Log.e(TAG, "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            Log.e(TAG, "║ Tempo: " + elapsed + "ms");
                            Log.e(TAG, "║ Erro: " + error);
                            
                            // Fallback local: se houver erro, usar silenciosamente a última URL conhecida
                            if (lastKnownUrl != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onUrlVerified(lastKnownUrl, false);
                                });
                            } else {
                                // Sem nada salvo: este é o erro final
                                Log.e(TAG, "║ Falha crítica: Sem URL conhecida");
                                Log.e(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                                // Only here is the panel's own error text passed on to the caller.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onVerificationFailed(error);
                                });
                            }
                        }
                    }
                });
                
            } catch (Exception e) {
                // Covers exceptions thrown on the executor thread while the service is built or
                // the request is started. The same flag guard keeps this from reporting twice.
                if (completed.compareAndSet(false, true)) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    Log.e(TAG, "✗ Exception na verificação M3U", e);
                    
                    // Fallback silencioso em caso de exceção
                    if (lastKnownUrl != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.onUrlVerified(lastKnownUrl, false);
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // A null exception message yields the text "Exception: null" by string
                            // concatenation.
                            callback.onVerificationFailed("Exception: " + e.getMessage());
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Verifica se URL mudou
     */
    private boolean hasUrlChanged(String newUrl, String savedUrl) {
        // Having no saved URL counts as a change, so the first URL ever received is reported as
        // changed.
        if (savedUrl == null) {
            return true; // Primeira vez
        }
        // Exact string comparison, so a difference only in case or a trailing slash counts as a
        // change.
        return !newUrl.equals(savedUrl);
    }
    
    /**
     * Salva nova URL verificada
     */
    private void saveVerifiedUrl(Context context, String url) {
        // apply() writes in the background, and a getLastKnownUrl call right after still sees the
        // new value through the in-memory preferences.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_URL, url)
                .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                .apply();
    }
    
    /**
     * Retorna última URL verificada (para fallback/última conhecida funcional)
     */
    public String getLastKnownUrl(Context context) {
        // Returns null when nothing was ever saved or after clearSavedData. That null makes
        // verifyM3UFromPanel fail instead of falling back.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_URL, null);
    }
    
    /**
     * Retorna timestamp da última verificação
     */
    public long getLastCheckTimestamp(Context context) {
        // Returns 0 when no URL has ever been saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_CHECK, 0);
    }
    
    /**
     * Limpa todos os dados salvos
     */
    public void clearSavedData(Context context) {
        // Removes both keys. The next verification then has no fallback and reports any URL from
        // the panel as changed.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
