/*
 * Tears a player down in a fixed order: drop the listener, stop, clear media, detach the view,
 * release. Each step has its own try, so a failure in one does not skip the rest. The caller is
 * then told on the main thread after a 500 ms delay. isPlayerContaminated decides whether a player
 * is in a state that calls for this reset. Apart from unregistering the listener, the shared
 * reference held by PlayerManager is left as it is.
 */
package com.dalnero.fusion.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class PlayerResetManager {
    
    private static final String TAG = "PlayerResetManager";

    /**
     * Delay in milliseconds between the end of teardown and the completion callback.
     */
    private static final long RESET_DELAY_MS = 500;

    public static void performHardReset(
            ExoPlayer player,
            PlayerView playerView,
            Player.Listener listener,
            PlayerResetCallback callback) {
        
        // With a null player the callback runs at once on the calling thread, not later through
        // the main-thread handler.
        if (player == null) {
            Log.w(TAG, "⚠️ Player já é null - pulando reset");
            if (callback != null) {
                callback.onPlayerResetComplete();
            }
            return;
        }
        
        Log.w(TAG, "🔄 RESET HARD iniciado - destruindo player contaminado");
        
        try {

            if (listener != null) {
                try {

                    player.removeListener(listener);
                    // Also dropped from PlayerManager's tracking, so a later releasePlayer will
                    // not try to remove it again.
                    PlayerManager.getInstance().unregisterListener(listener);
                    Log.d(TAG, "  ✓ Listener removido");
                } catch (Exception e) {
                    Log.w(TAG, "  ⚠️ Erro ao remover listener", e);
                    }
            }
            
            try {

                player.stop();
                Log.d(TAG, "  ✓ Player parado");
            } catch (Exception e) {
                Log.w(TAG, "  ⚠️ Erro ao parar player", e);
            }
            
            try {

                player.clearMediaItems();
                Log.d(TAG, "  ✓ Media items limpos");
            } catch (Exception e) {
                Log.w(TAG, "  ⚠️ Erro ao limpar media items", e);
                    }
            
            if (playerView != null) {
                try {

                    // Detaching the view before release keeps the view from holding the player
                    // that is about to be released.
                    playerView.setPlayer(null);
                    Log.d(TAG, "  ✓ PlayerView desconectada (Surface liberada)");
                } catch (Exception e) {
                    Log.w(TAG, "  ⚠️ Erro ao desconectar PlayerView", e);
                    }
            }
            
            try {

                player.release();
                Log.d(TAG, "  ✓ Player released (codec liberado)");
            } catch (Exception e) {
                Log.w(TAG, "  ⚠️ Erro ao release player", e);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro durante reset HARD", e);
        }

        // The callback is posted even if teardown steps failed.
        if (callback != null) {

            // Always delivered on the main looper, whatever thread called; no handle is kept to
            // cancel it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "✅ RESET HARD completado - pronto para recriar player");
                callback.onPlayerResetComplete();
            }, RESET_DELAY_MS);
        }
    }

    public interface PlayerResetCallback {

        void onPlayerResetComplete();
    }

    public static boolean isPlayerContaminated(ExoPlayer player) {
        if (player == null) {
            // A null player counts as contaminated.
            return true;
        }
        
        try {

            // Unlike PlayerManager's checks, IDLE without an error does not count here, so an
            // unprepared player passes.
            if (player.getPlaybackState() == Player.STATE_IDLE && player.getPlayerError() != null) {
                Log.w(TAG, "⚠️ Player contaminado: IDLE com erro");
                return true;
            }

            if (player.getPlaybackState() == Player.STATE_ENDED) {
                Log.w(TAG, "⚠️ Player contaminado: ENDED");
                return true;
            }

            if (player.getPlayerError() != null) {
                Log.w(TAG, "⚠️ Player contaminado: tem erro ativo");
                return true;
            }

            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar contaminação", e);
            // Any exception while reading state counts as contaminated, which leads callers toward
            // a reset.
            return true;
        }
    }
}
