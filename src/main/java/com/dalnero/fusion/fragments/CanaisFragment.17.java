package com.dalnero.fusion.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import com.dalnero.fusion.models.ContentItem;

/**
 * Fragmento para exibição e reprodução de canais de TV ao vivo
 */
public class CanaisFragment extends Fragment implements FocusableFragment {

    private ExoPlayer player;
    private ContentItem currentPlaying;

    private long lastBandwidthEstimate = -1;
    
    // Recuperação após fim inesperado da reprodução
    private Runnable endedRetryRunnable;
    private Runnable endedQualityFallbackRunnable;
    /**
     * The stage rises with each fallback and constrains the existing track selection parameters
     * step by step.
     */
    private int liveFallbackStage = 0;   // 0 = nada, 1 = só 30 fps, 2 = 720p + 30 fps

    // Estado de agendamento dos timeouts de buffering
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable bufferingTimeoutRunnable;
    private long lastBufferingEventElapsedMs = 0L;
    private long autoQualityCooldownUntilMs = 0L;
    // Média de largura de banda (kbps) para auto-quality
    private double bandwidthAvgKbps = -1.0;
    // Throttle de log de bandwidth
    private long lastBandwidthLogElapsedMs = 0L;
    // Handler para verificação de buffering prolongado
    private Handler autoQualityHandler = new Handler(Looper.getMainLooper());
    private Runnable autoQualityRunnable;
    // Verificação de upgrade automático de qualidade
    private Runnable autoUpgradeRunnable;
    // Retries escalonados pós-buffering prolongado
    private Runnable bufferingRetry3sRunnable;
    private Runnable bufferingRetry6sRunnable;
    private Runnable bufferingRetry12sRunnable;
    // Reset de tentativas de auto-quality
    private Runnable autoQualityResetRunnable;
    private int autoQualityAttempts = 0;
    // Flags de segurança para decisões de auto-quality
    private long lastManualQualitySwitchMs = 0L;
    private boolean hasPlayedAtLeastOnce = false;

    /**
     * Cancela agendamentos de retry pós-buffering (3s, 6s, 12s) e o timeout de buffering.
     */
    private void cancelBufferingTimeoutSoft() {
        // Each runnable is removed and then set to null so a later schedule cannot remove or
        // repeat a stale callback; the ended-recovery runnables are left untouched here.
        if (bufferingRetry3sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry3sRunnable);
            bufferingRetry3sRunnable = null;
        }
        if (bufferingRetry6sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry6sRunnable);
            bufferingRetry6sRunnable = null;
        }
        if (bufferingRetry12sRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingRetry12sRunnable);
            bufferingRetry12sRunnable = null;
        }
        if (bufferingTimeoutRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(bufferingTimeoutRunnable);
            bufferingTimeoutRunnable = null;
        }
    }

    private void onAutoRecoveryRetryFired(ContentItem expected) {
        // Sem logs
        ExoPlayer p = player;
        // The retry was scheduled for one channel, so comparing by reference drops it silently
        // once the user has changed channel or playback was torn down.
        if (p == null || currentPlaying == null || currentPlaying != expected) {
            return;
        }
        // A downgrade happens only if the player is still buffering with nothing buffered; any
        // progress by now means the staged retries did their job.
        if (p.getPlaybackState() == Player.STATE_BUFFERING && p.getBufferedPercentage() == 0) {
            switchToLowerQuality("retries_escalonados_exauridos");
        }
    }

    private boolean isAutoQualityCooldownActive() { return android.os.SystemClock.elapsedRealtime() < autoQualityCooldownUntilMs; }

    private void onAutoQualityUpgradeCheckFired(ContentItem expected) {
        ExoPlayer p = player;
        ContentItem current = currentPlaying;
        if (p == null || current == null || current != expected) {
            return;
        }
        if (p.getPlaybackState() != Player.STATE_READY || !p.getPlayWhenReady()) {
            return;
        }
        // Evitar upgrade logo após eventos de buffering recentes
        if ((android.os.SystemClock.elapsedRealtime() - lastBufferingEventElapsedMs) < 90000L) return;
        // Respeitar cooldown
        if (isAutoQualityCooldownActive()) return;
        long estimate = getBandwidthKbpsForDecision();
        // The estimate must exceed 3000 kbps; the 0 returned when no measurement exists also
        // blocks the upgrade.
        if (estimate <= 3000L) return;
        switchToHigherQuality("upgrade_conservador");
    }

    private void cancelAutoQualityUpgradeCheck() {
        if (autoUpgradeRunnable != null) {
            autoQualityHandler.removeCallbacks(autoUpgradeRunnable);
            autoUpgradeRunnable = null;
        }
    }

    /**
     * The running average wins over the single last estimate; with neither measured the result is
     * 0, which every caller reads as unknown.
     */
    private long getBandwidthKbpsForDecision() {
        return bandwidthAvgKbps > 0 ? Math.round(bandwidthAvgKbps) : (lastBandwidthEstimate > 0 ? formatBitrateKbps(lastBandwidthEstimate) : 0);
    }

    private void maybeLogBandwidthMeasured(long kbps) {
        if (kbps <= 0) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // At most one record per 5 s; zero or negative readings are dropped and do not restart the
        // window.
        if (now - lastBandwidthLogElapsedMs < 5000L) return;
        lastBandwidthLogElapsedMs = now;
    }

    private void cancelEndedRecovery() {
        if (endedRetryRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(endedRetryRunnable);
            endedRetryRunnable = null;
        }
        if (endedQualityFallbackRunnable != null) {
            bufferingTimeoutHandler.removeCallbacks(endedQualityFallbackRunnable);
            endedQualityFallbackRunnable = null;
        }
    }

    // Verificações periódicas anti-buffering lento
    private void onAutoQualityCheckFired(long startElapsedMs, long expectedPosMs) {
        ExoPlayer p = player;
        ContentItem current = currentPlaying;
        if (p == null || current == null) {
            return;
        }
        if (p.getPlaybackState() != Player.STATE_BUFFERING || !p.getPlayWhenReady()) {
            return;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        // The check can fire early; under 10 s from the start of buffering it is ignored and a
        // later check decides instead.
        if (now - startElapsedMs < 10000L) {
            return;
        }
        // Only a position still within 500 ms of the one captured at scheduling counts as a stall,
        // so buffering that keeps advancing playback never forces a downgrade.
        long posDelta = Math.abs(p.getCurrentPosition() - expectedPosMs);
        if (posDelta < 500L) {
            attemptAutoQualitySwitch("buffering_prolongado");
        }
    }

    private void cancelAutoQualityCheck() {
        if (autoQualityRunnable != null) {
            autoQualityHandler.removeCallbacks(autoQualityRunnable);
            autoQualityRunnable = null;
        }
    }

    private void scheduleAutoQualityReset() {
        cancelAutoQualityReset();
        autoQualityResetRunnable = () -> {
            ExoPlayer p = player;
            ContentItem c = currentPlaying;
            if (p == null || c == null) return;
            if (p.getPlaybackState() == Player.STATE_READY && p.getPlayWhenReady()) {
                autoQualityAttempts = 0;
            }
        };
        // After 180 s the attempt counter goes back to 0, but only if playback is then ready and
        // playing, so a channel that is still struggling keeps its count.
        autoQualityHandler.postDelayed(autoQualityResetRunnable, 180000L);
    }

    private void cancelAutoQualityReset() {
        if (autoQualityResetRunnable != null) {
            autoQualityHandler.removeCallbacks(autoQualityResetRunnable);
            autoQualityResetRunnable = null;
        }
    }

    // Considerar troca manual, tempo de reprodução e tentativas totais
    private boolean shouldAutoQualitySwitchNow() {
        ContentItem item = currentPlaying;
        ExoPlayer p = player;
        if (item == null || p == null) return false;
        if (!p.getPlayWhenReady()) return false;
        // Before the first successful playback, buffering is normal start-up and not a reason to
        // lower quality.
        if (!hasPlayedAtLeastOnce) return false;
        // Evitar auto switch logo após troca manual
        if (android.os.SystemClock.elapsedRealtime() - lastManualQualitySwitchMs < 15000L) return false;
        // Se muitas tentativas, aguardar reset
        if (autoQualityAttempts >= 3) return false;
        return true;
    }

    private void attemptAutoQualitySwitch(String reason) {
        // Delegar troca de qualidade automática ao método padronizado
        switchToLowerQuality(reason);
    }

    /**
     * Helper para limitar a faixa de qualidade ao vivo.
     * Stage 0 -> 1: limita a 30 fps.
     * Stage 1 -> 2: limita a 720p e 30 fps.
     */
    private void applyLiveQualityFallback(String reason) {
        ExoPlayer p = player;
        if (p == null) return;
        try {
            // The stages only advance and never go back here; at stage 2 further calls do nothing.
            if (liveFallbackStage == 0) {
                liveFallbackStage = 1;
                TrackSelectionParameters base = p.getTrackSelectionParameters();
                // Built from the current parameters so other track constraints survive and only
                // the frame rate is capped.
                p.setTrackSelectionParameters(
                    base.buildUpon()
                        // manter como está e focar só em 30 fps
                        .setMaxVideoFrameRate(30)
                        .build()
                );
            } else if (liveFallbackStage == 1) {
                liveFallbackStage = 2;
                TrackSelectionParameters base = p.getTrackSelectionParameters();
                p.setTrackSelectionParameters(
                    base.buildUpon()
                        .setMaxVideoSize(1280, 720)
                        .setMaxVideoFrameRate(30)
                        .build()
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Define se a tela deve permanecer acesa durante reprodução.
     * @param on true para manter ligado, false para liberar.
     */
    private void setKeepScreenOn(boolean on) {
        // Window flags are not touched once the activity is gone or closing, because the window
        // may already be released.
        if (getActivity() == null || isFinishing() || isDestroyed()) return;
        try {
            Window w = getActivity().getWindow();
            if (w != null) {
                if (on) {
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception ignored) {}
    }

    private boolean isFinishing() {
        return getActivity() == null || (getActivity() instanceof Activity && ((Activity) getActivity()).isFinishing());
    }

    private boolean isDestroyed() {
        return getActivity() == null || (getActivity() instanceof Activity && ((Activity) getActivity()).isDestroyed());
    }

    private boolean shouldUseOptimizedLiveBuffers() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            if (am.isLowRamDevice()) {
                return true;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            long totalMem = memoryInfo.totalMem;
            // Devices flagged as low RAM, or with at most 2 GiB total, get the optimized live
            // buffers; a totalMem of 0 or less means unknown and gives false.
            return totalMem > 0 && totalMem <= 2L * 1024 * 1024 * 1024;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void initializePlayerIfNeeded(ContentItem canal, boolean forceSoftwareDecoder) {
        // Delegates with a null third argument, so the original channel-and-decoder call keeps
        // working.
        initializePlayerIfNeeded(canal, forceSoftwareDecoder, null);
    }

}
