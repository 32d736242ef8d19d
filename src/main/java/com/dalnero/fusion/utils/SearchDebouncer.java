package com.dalnero.fusion.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Debouncer para o fluxo de busca (search a cada tecla).
 * <p>
 * Cada chamada de {@link #debounce(Runnable)} cancela o runnable pendente e agenda um
 * novo com o delay configurado. Chamadas dentro do intervalo são colapsadas
 * (apenas a última executa). {@link #cancel()} descarta o runnable pendente sem
 * executá-lo.
 * <p>
 * Os runnables são postados com delay na Main Looper.
 */
public class SearchDebouncer {

    /** Delay padrão em milissegundos. */
    private static final long DEFAULT_DELAY_MS = 300L;

    private final long delayMs;
    private final Handler handler;

    /** Runnable atualmente agendado, ou null se nada pendente. */
    private Runnable pendingRunnable;

    public SearchDebouncer() {
        this(DEFAULT_DELAY_MS);
    }

    public SearchDebouncer(long delayMs) {
        this.delayMs = delayMs;
        // Bound to the main looper, so every debounced action runs on the UI thread, whatever
        // thread called debounce.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Agenda {@code action} para execução após {@link #delayMs}. Cancela qualquer
     * runnable pendente — burst de chamadas mantém apenas a última.
     */
    public void debounce(Runnable action) {
        if (pendingRunnable != null) {
            // Removing the previous runnable before posting keeps at most one action queued. If
            // the same Runnable instance is passed again, it is removed and re-posted with a fresh
            // delay.
            handler.removeCallbacks(pendingRunnable);
        }
        // Not cleared after the action runs. A later cancel() then calls removeCallbacks on an
        // already-finished runnable, which has no effect.
        pendingRunnable = action;
        handler.postDelayed(action, delayMs);
    }

    /**
     * Descarta o runnable pendente sem executá-lo.
     */
    public void cancel() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }
}
