/*
 * Holds one process-wide ExoPlayer, the URL it plays and the time it was stored, so one part of
 * the app can hand a live player to another. All mutable state is guarded by a single private lock
 * object. The health checks reject a player that is too old, idle, ended or in error.
 * releasePlayer detaches the listeners tracked here, pauses and releases the player, then always
 * resets the state. registerListener only records a listener; attaching it to the player is left
 * to the caller.
 */
package com.dalnero.fusion.utils;

import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerManager {

    private static final String TAG = "PlayerManager";
    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static PlayerManager instance;
    
    private ExoPlayer sharedPlayer;
    private String currentPlayingUrl;
    /**
     * The monitor guarding sharedPlayer, currentPlayingUrl, sharedPlayerTimestamp and isReleasing.
     */
    private final Object lock = new Object(); 

    /**
     * releasePlayer sets and clears this while holding lock, so other threads block on the lock
     * rather than see it true; it only affects calls that re-enter the manager on the releasing
     * thread during teardown.
     */
    private volatile boolean isReleasing = false;

    /**
     * Set by setSharedPlayer and reset to 0 when the player is dropped; the age check measures
     * against it.
     */
    private long sharedPlayerTimestamp = 0;

    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private static final long PLAYER_MAX_AGE_MS = 10 * 60 * 1000;

    /**
     * Copy-on-write, so releasePlayer iterates over a snapshot that changes to the list cannot
     * disturb.
     */
    private final List<Player.Listener> registeredListeners = new CopyOnWriteArrayList<>();

    private PlayerManager() {

    }

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public void setSharedPlayer(ExoPlayer player, String url) {
        synchronized (lock) {
            if (isReleasing) {
                Log.w(TAG, "⚠️ setSharedPlayer: Ignorando - player está sendo liberado");
                return;
            }
            // Replacing the reference does not release or detach listeners from a previously
            // stored player.
            this.sharedPlayer = player;
            this.currentPlayingUrl = url;
            // Restarts the age clock for the health check.
            this.sharedPlayerTimestamp = System.currentTimeMillis();

        }
    }

    public ExoPlayer getSharedPlayer() {
        synchronized (lock) {
            if (isReleasing) {
                Log.w(TAG, "⚠️ getSharedPlayer: Retornando null - player está sendo liberado");
                return null;
            }
            // May return a player that fails the health checks; callers that need a usable one
            // check canUsePlayer.
            return sharedPlayer;
        }
    }

    public String getCurrentPlayingUrl() {
        synchronized (lock) {
            return currentPlayingUrl;
        }
    }

    public boolean isPlayerPlaying() {
        synchronized (lock) {
            if (isReleasing || sharedPlayer == null) {
                return false;
            }
            try {

                // A released player can throw IllegalStateException here, which is reported as not
                // playing.
                return sharedPlayer.isPlaying();
            } catch (IllegalStateException e) {
                Log.w(TAG, "⚠️ isPlayerPlaying: Player foi liberado", e);
                return false;
            }
        }
    }

    public boolean canUsePlayer() {
        synchronized (lock) {
            // isSharedPlayerHealthy locks the same monitor again, which Java's reentrant
            // synchronized allows.
            return sharedPlayer != null && !isReleasing && isSharedPlayerHealthy();
        }
    }

    public boolean isSharedPlayerHealthy() {
        synchronized (lock) {
            if (isReleasing) return false;
            if (sharedPlayer == null) return false;
            
            try {
                // E.g. stored at t=0 and checked at t=600001 gives an age above 600000, so it is
                // rejected even while playing; exactly 600000 still passes.
                long age = System.currentTimeMillis() - sharedPlayerTimestamp;
                if (age > PLAYER_MAX_AGE_MS) {
                    Log.w(TAG, "isSharedPlayerHealthy: player too old (" + age + "ms), rejecting");
                    return false;
                }
                
                int state = sharedPlayer.getPlaybackState();
                // IDLE also covers a player that has not been prepared yet, so one stored before
                // prepare() reports unhealthy.
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                    Log.w(TAG, "isSharedPlayerHealthy: player in invalid state " + state + ", rejecting");
                    return false;
                }
                
                if (sharedPlayer.getPlayerError() != null) {
                    Log.w(TAG, "isSharedPlayerHealthy: player has error " + sharedPlayer.getPlayerError(), sharedPlayer.getPlayerError());
                    return false;
                }
                
                return true;
            } catch (IllegalStateException e) {
                Log.w(TAG, "isSharedPlayerHealthy: Player foi liberado", e);
                return false;
            }
        }
    }

    /**
     * The same state and error checks without the age limit or the lock, usable on any player.
     */
    public boolean isPlayerHealthy(ExoPlayer player) {
        if (player == null) return false;
        
        try {
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                return false;
            }
            
            if (player.getPlayerError() != null) {
                return false;
            }
            
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void releasePlayer() {
        synchronized (lock) {

            if (isReleasing) {
                Log.w(TAG, "⚠️ releasePlayer: Já está liberando, ignorando chamada duplicada");
                return;
            }
            if (sharedPlayer == null) {

                return;
            }

            isReleasing = true;

            try {
            
                // Listeners are removed before pause and release so they receive no callbacks from
                // the teardown.
                for (Player.Listener listener : registeredListeners) {
                    try {
                        sharedPlayer.removeListener(listener);
                    } catch (Exception e) {
                        Log.w(TAG, "Erro ao remover listener", e);
                    }
                }
                registeredListeners.clear();
                
                try {
                    // A pause failure is logged and release still runs.
                    if (sharedPlayer.isPlaying()) {
                        sharedPlayer.pause();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Erro ao pausar player antes de release", e);
                }
                
                try {
                    sharedPlayer.release();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao liberar player", e);
                }
            } finally {

                // The finally block clears the state even if teardown threw, so the next call
                // finds no player and a false flag.
                sharedPlayer = null;
                currentPlayingUrl = null;
                sharedPlayerTimestamp = 0;
                isReleasing = false;
            }
        }
    }

    /**
     * Drops references and the listener list without releasing the player or removing listeners
     * from it, leaving the player to the caller.
     */
    public void clearSharedPlayer() {
        synchronized (lock) {
            sharedPlayer = null;
            currentPlayingUrl = null;
            sharedPlayerTimestamp = 0;
            registeredListeners.clear();

        }
    }

    public void pauseSharedPlayer() {
        synchronized (lock) {
            if (sharedPlayer != null) {
                try {
                    // Runs without checking isReleasing or health; any failure is only logged.
                    sharedPlayer.pause();

                } catch (Exception e) {
                    Log.w(TAG, "pauseSharedPlayer: erro ao pausar", e);
                }
            }
        }
    }
    
    public void registerListener(Player.Listener listener) {
        synchronized (lock) {
            // Null and duplicate listeners are ignored.
            if (listener != null && !registeredListeners.contains(listener)) {
                registeredListeners.add(listener);

            }
        }
    }
    
    public void unregisterListener(Player.Listener listener) {
        synchronized (lock) {
            // Removes the listener only from tracking here, not from the player.
            registeredListeners.remove(listener);

        }
    }
}
