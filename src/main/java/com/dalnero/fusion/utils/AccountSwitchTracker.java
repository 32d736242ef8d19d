package com.dalnero.fusion.utils;

import android.util.Log;

/**
 * Rastreia se uma troca de conta está em andamento.
 */
public final class AccountSwitchTracker {
    /**
     * Volatile so a flag set on one thread is seen at once by readers on other threads.
     */
    private static volatile boolean sAccountSwitchInProgress = false;

    private AccountSwitchTracker() {}

    /**
     * Define se uma troca de conta está em andamento.
     */
    public static void setInProgress(boolean inProgress) {
        // Only a single flag, not a counter: two overlapping switches share it, and the first to
        // finish clears it for both.
        sAccountSwitchInProgress = inProgress;
        Log.d("AccountSwitchTracker", inProgress ? "🔄 Troca de conta em andamento" : "✅ Troca de conta finalizada");
    }

    /**
     * Retorna se uma troca de conta está em andamento.
     */
    public static boolean isInProgress() {
        return sAccountSwitchInProgress;
    }
}
