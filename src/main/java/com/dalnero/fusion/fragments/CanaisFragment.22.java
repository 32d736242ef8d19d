package com.dalnero.fusion.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CanaisFragment extends Fragment implements FocusableFragment {
    private RecyclerView recyclerViewCanais;
    private GridLayoutManager channelLayoutManager;
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>(); // Thread-safe
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private ExoPlayer player;
    private ContentItem currentPlaying;
    private boolean dataLoaded = false; // Flag para controlar se os dados foram carregados
    private boolean todosCanaisCacheado = false; // Flag para controlar se todosCanais foi carregado completamente nesta sessão
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>(); // Mapa reverso: category_id -> category_name (thread-safe)
    private String categoriaSelecionada; // Armazenar a categoria selecionada atualmente
    private LiveRecoveryController liveRecovery;

    // Handler na thread principal para timeouts
    private Handler bufferingTimeoutHandler = new Handler(Looper.getMainLooper());
    
    // Turbo Stream: Flag para indicar que próxima seleção é switch manual de qualidade
    private boolean manualQualitySwitchPending = false;

    private final class LiveRecoveryController {
        private final AtomicBoolean actionInProgress = new AtomicBoolean(false);
        private LiveRecoveryState state = LiveRecoveryState.PLAYING_STABLE;
        private long cooldownUntilMs = 0L;
        private long inFlightUntilMs = 0L;
        private long startupGraceUntilMs = 0L;
        private long externalManualStabilizationUntilMs = 0L;
        private boolean actionTakenThisEpisode = false;
        private Runnable inFlightTimeoutRunnable;

        private long lastFrameRenderedMs = 0L;
        private long recoveryWindowStartMs = 0L;
        private int recoveryActionsInWindow = 0;

        /**
         * Player calls may throw when the player is released or on the wrong thread; 0 is returned
         * then, as when there is no player.
         */
        private long safeGetPositionMs() {
            try {
                return (player != null) ? player.getCurrentPosition() : 0L;
            } catch (Exception e) {
                return 0L;
            }
        }

        private int safeGetBufferedPercent() {
            try {
                return (player != null) ? player.getBufferedPercentage() : 0;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Walks the whole cause chain, because the HTTP status exception may be nested several
         * levels down; returns -1 when no cause carries a response code.
         */
        private int extractHttpCode(PlaybackException error) {
            Throwable cause = error.getCause();
            while (cause != null) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                cause = cause.getCause();
            }
            return -1;
        }

        void onFrameRendered(long now) {
            lastFrameRenderedMs = now;
        }

        /**
         * Assumes the deque is in ascending time order, since it stops at the first entry still
         * inside the window. An entry exactly windowMs old is kept.
         */
        private void trimRecentEvents(ArrayDeque<Long> deque, long now, long windowMs) {
            while (!deque.isEmpty() && (now - deque.peekFirst()) > windowMs) {
                deque.removeFirst();
            }
        }

        private String qualityToString(int quality) {
            switch (quality) {
                case 1: return "SD";
                case 2: return "HD";
                case 3: return "FHD";
                case 4: return "UHD";
                default: return "UNKNOWN";
            }
        }

        /**
         * Obtém a qualidade alvo para downgrade GRADUAL em caso de FREEZE.
         * SD é a qualidade base.
         */
        private int getFreezeDowngradeTarget(int currentQuality) {
            switch (currentQuality) {
                case 4: return 3;  // UHD → FHD
                case 3: return 2;  // FHD → HD
                case 2: return 1;  // HD → SD
                case 1: return 1;  // Já em SD, ficar
                default: return 2; // Default: ir para HD
            }
        }

        /**
         * Cooldown progressivo após freeze.
         */
        private long getProgressiveFreezeCooldownMs(int freezeDowngradesInWindow) {
            if (freezeDowngradesInWindow <= 1) {
                return 1500L;  // Primeira vez - apenas 1.5s
            } else if (freezeDowngradesInWindow == 2) {
                return 5000L;  // Segunda - 5s
            } else {
                return 10000L; // Mais de 2 - 10s
            }
        }

        void clearExternalManualStabilization() {
            externalManualStabilizationUntilMs = 0L;
        }

        private boolean beginAction(LiveRecoveryState newState, long now, String reason) {
            // The order of checks matters: refusals for cooldown, in-flight or cap return before
            // the CAS, so they never take the flag and never use up a slot in the window.
            if (now < cooldownUntilMs || now < inFlightUntilMs) {
                logIgnore("beginAction", "cooldown_or_inflight", now, null);
                return false;
            }
            // The cap counts actions in a fixed 120 s window anchored at the first action, not a
            // sliding one; the ninth action inside that window is refused until 120 s after the
            // anchor have passed.
            if (recoveryWindowStartMs == 0L || (now - recoveryWindowStartMs) > 120_000L) {
                recoveryWindowStartMs = now;
                recoveryActionsInWindow = 0;
            }
            if (recoveryActionsInWindow >= 8) {
                logIgnore("beginAction", "recovery_cap_reached", now, null);
                return false;
            }
            if (!actionInProgress.compareAndSet(false, true)) {
                logIgnore("beginAction", "action_in_progress", now, null);
                return false;
            }
            recoveryActionsInWindow++;

            actionTakenThisEpisode = true;
            state = newState;
            // Each action opens a 7 s startup grace and a 4 s in-flight window, both measured from
            // the same now.
            startupGraceUntilMs = now + 7000L;
            inFlightUntilMs = now + 4000L;

            // Re-arming drops any pending timeout so two runnables never race to clear the flag
            // for different actions.
            if (inFlightTimeoutRunnable != null) {
                bufferingTimeoutHandler.removeCallbacks(inFlightTimeoutRunnable);
            }
            // The flag is cleared only by this timer, 5 s after the action starts, even though
            // inFlightUntilMs lapses at 4 s; until it fires, every later beginAction is refused
            // with action_in_progress.
            inFlightTimeoutRunnable = () -> {
                actionInProgress.set(false);
                inFlightTimeoutRunnable = null;
            };
            bufferingTimeoutHandler.postDelayed(inFlightTimeoutRunnable, 5000L);

            return true;
        }

        private void endActionWithCooldown(long now, long cooldownMs) {
            // The requested cooldown is clamped to 8000..30000 ms, so the 1.5 s and 5 s values
            // from getProgressiveFreezeCooldownMs become 8 s here; for example 1500 becomes 8000
            // and 45000 becomes 30000.
            cooldownUntilMs = now + Math.max(8000L, Math.min(30000L, cooldownMs));
            state = LiveRecoveryState.COOLDOWN;
        }

        private boolean isStallDrivenReason(String reason) {
            // The buffering_long check with contains also matches reasons with a prefix, which
            // makes the startsWith check before it redundant. A null reason throws.
            return reason.startsWith("stall_")
                    || reason.startsWith("ready_stall")
                    || reason.startsWith("sd_stall")
                    || reason.startsWith("sd_low_bw")
                    || reason.startsWith("buffering_long")
                    || reason.contains("buffering_long");
        }

        private void logIgnore(String where, String why, long now, PlaybackException err) {
        }

    }

    private static final class EpgCacheEntry {
        final List<XtreamCodesService.EpgEntry> entries;
        final long timestamp;

        EpgCacheEntry(List<XtreamCodesService.EpgEntry> entries, long timestamp) {
            this.entries = entries;
            this.timestamp = timestamp;
        }

        boolean isExpired() {
            // An entry is stale once 300000 ms (5 min) have passed by wall clock, so a change to
            // the system clock can shorten or extend its life.
            return System.currentTimeMillis() - timestamp >= 300000;
        }
    }

    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedCanaisPorCategoria;
        private static List<ContentItem> cachedTodosCanais;
        private static Map<String, String> cachedCategoryIdToNameMap;
        private static boolean cachedDataLoaded = false;
        private static String cachedCategoriaSelecionada;
        private static ContentItem cachedCurrentPlaying; // Preservar reprodução em cache
        private static int cachedFocusedChannelPosition = -1; // Preservar posição focada no cache
        private static String cachedAccountKey; // Chave da conta para invalidar cache entre usuários

        /**
         * Preserva os dados atuais do fragment no cache estático.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void save(CanaisFragment fragment) {
            // Copiar os dados com cópias defensivas
            cachedCanaisPorCategoria = (fragment.canaisPorCategoria != null && !fragment.canaisPorCategoria.isEmpty()) 
                ? new HashMap<>(fragment.canaisPorCategoria) : null;
            cachedTodosCanais = (fragment.todosCanais != null && !fragment.todosCanais.isEmpty()) 
                ? new ArrayList<>(fragment.todosCanais) : null;
            cachedCategoryIdToNameMap = (fragment.categoryIdToNameMap != null && !fragment.categoryIdToNameMap.isEmpty()) 
                ? new HashMap<>(fragment.categoryIdToNameMap) : null;
            
            // Marcar como carregado se temos dados válidos
            cachedDataLoaded = cachedCanaisPorCategoria != null && !cachedCanaisPorCategoria.isEmpty() 
                             && cachedTodosCanais != null && !cachedTodosCanais.isEmpty();
            
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPlaying = fragment.currentPlaying; // Preservar reprodução em cache
            
            // Preservar posição focada
            if (fragment.recyclerViewCanais != null && fragment.channelLayoutManager != null) {
                View focusedView = fragment.recyclerViewCanais.findFocus();
                if (focusedView != null) {
                    try {
                        RecyclerView.ViewHolder holder = fragment.recyclerViewCanais.getChildViewHolder(focusedView);
                        if (holder != null) {
                            cachedFocusedChannelPosition = holder.getBindingAdapterPosition();
                        }
                    } catch (Exception e) {
                        // Se não conseguir, usar primeira visível como fallback
                        int firstVisible = fragment.channelLayoutManager.findFirstVisibleItemPosition();
                        if (firstVisible >= 0) {
                            cachedFocusedChannelPosition = firstVisible;
                        }
                    }
                } else {
                    // Se nenhum foco, usar primeira visível
                    int firstVisible = fragment.channelLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisible >= 0) {
                        cachedFocusedChannelPosition = firstVisible;
                    }
                }
            }

            Context ctx = fragment.getContext();
            if (ctx != null) {
                // The key is stored only when a Context exists; otherwise the previous key stays
                // in place.
                cachedAccountKey = fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        /**
         * Restaura os dados do cache estático para o fragment.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void restore(CanaisFragment fragment) {
            Context ctx = fragment.getContext();
            String currentAccountKey = (ctx != null) ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            // The cache is wiped when it belongs to another account, or when it holds data with no
            // key while the current account has one. Restore then runs on the emptied cache, so
            // the fragment ends up cleared and must reload.
            if (cachedAccountKey != null && currentAccountKey != null && !cachedAccountKey.equals(currentAccountKey)) {
                clear();
            } else if (hasData() && cachedAccountKey == null && currentAccountKey != null) {
                // Cache antigo sem chave: forçar atualização para popular chave.
                clear();
            }

            // Restaurar canaisPorCategoria
            fragment.canaisPorCategoria.clear();
            if (cachedCanaisPorCategoria != null && !cachedCanaisPorCategoria.isEmpty()) {
                fragment.canaisPorCategoria.putAll(cachedCanaisPorCategoria);
            }
            
            // Restaurar todosCanais
            fragment.todosCanais.clear();
            if (cachedTodosCanais != null && !cachedTodosCanais.isEmpty()) {
                fragment.todosCanais.addAll(cachedTodosCanais);
            }
            
            // Restaurar categoryIdToNameMap
            fragment.categoryIdToNameMap.clear();
            if (cachedCategoryIdToNameMap != null && !cachedCategoryIdToNameMap.isEmpty()) {
                fragment.categoryIdToNameMap.putAll(cachedCategoryIdToNameMap);
            }
            
            // Restaurar flags
            fragment.dataLoaded = cachedDataLoaded && !fragment.canaisPorCategoria.isEmpty() && !fragment.todosCanais.isEmpty();
            fragment.todosCanaisCacheado = !fragment.todosCanais.isEmpty();
            
            // Restaurar categoria selecionada
            if (cachedCategoriaSelecionada != null) {
                fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            }

            // Restaurar reprodução em cache
            fragment.currentPlaying = cachedCurrentPlaying;
        }

        /**
         * Limpa o cache estático.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void clear() {
            cachedCanaisPorCategoria = null;
            cachedTodosCanais = null;
            cachedCategoryIdToNameMap = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPlaying = null;
            cachedFocusedChannelPosition = -1;
            cachedAccountKey = null;
        }

        /**
         * Obtém a posição focada preservada no cache.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized int getFocusedChannelPosition() {
            return cachedFocusedChannelPosition;
        }

        /**
         * Define a posição focada no cache.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized void setFocusedChannelPosition(int position) {
            cachedFocusedChannelPosition = position;
        }

        /**
         * Verifica se há dados em cache válidos.
         * Thread-safe para evitar problemas de concorrência.
         */
        static synchronized boolean hasData() {
            return cachedDataLoaded 
                && cachedCanaisPorCategoria != null 
                && !cachedCanaisPorCategoria.isEmpty() 
                && cachedTodosCanais != null 
                && !cachedTodosCanais.isEmpty();
        }
    }

    private static final class EpgFilterResult {
        final List<XtreamCodesService.EpgEntry> entries;
        final int rawCount;
        final int filteredCount;
        final boolean hasCurrent;
        final boolean hasNext;
        final String reason;

        EpgFilterResult(List<XtreamCodesService.EpgEntry> entries, int rawCount, int filteredCount, boolean hasCurrent, boolean hasNext, String reason) {
            this.entries = entries;
            this.rawCount = rawCount;
            this.filteredCount = filteredCount;
            this.hasCurrent = hasCurrent;
            this.hasNext = hasNext;
            this.reason = reason;
        }
    }

    /**
     * Turbo Stream: Gerenciador de troca manual de qualidade com debounce e auto-rollback.
     * 
     * Características:
     * - Debounce de 450ms para agrupar cliques rápidos
     * - Validação de progresso (1s de avanço) e estabilização (11s máx)
     * - Auto-rollback para qualidade anterior se troca falhar
     * - Proteção contra sobreposição com LiveRecoveryController via janela de estabilização
     */
    private final class ManualQualityController {
        private static final String TAG = "ManualQuality";
        private static final long DEBOUNCE_MS = 450L;
        private static final long PROGRESS_REQUIRED_MS = 1000L;
        private static final long STABILIZATION_WINDOW_MS = 11000L;

        private final Handler handler = new Handler(Looper.getMainLooper());
        
        private long requestSeq = 0L;
        private long activeSeq = 0L;
        
        private boolean active = false;
        private String targetToken;
        private ContentItem rollbackChannel;
        private ContentItem targetChannel;

        private long startMs = 0L;
        private long startPosMs = -1L;

        private Runnable debounceRunnable;
        private Runnable stabilizationTick;

        /**
         * Solicita troca manual de qualidade com debounce.
         * Cliques sucessivos dentro do intervalo resetam o timer.
         */
        void requestSwitch(String token, ContentItem alternative) {
            // The sequence lets a stabilization tick from an earlier switch recognize that it is
            // stale and stop.
            long seq = ++requestSeq;
            targetToken = token;
            targetChannel = alternative;

            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
            }

            // Each new request cancels the pending one, so only the last click within 450 ms runs;
            // its token and target are the most recent ones.
            debounceRunnable = () -> beginSwitch(seq);
            handler.postDelayed(debounceRunnable, DEBOUNCE_MS);
        }

        /**
         * Verifica se o controller está na janela de estabilização.
         */
        boolean isInStabilizationWindow() {
            if (!active) return false;
            return (SystemClock.elapsedRealtime() - startMs) <= STABILIZATION_WINDOW_MS;
        }

        /**
         * Hook para informar que foi detectado ready_stall.
         * Durante a estabilização manual, isso dispara rollback imediato.
         */
        void onReadyStallDetected() {
            if (!active) return;
            rollback("ready_stall");
        }

        /**
         * Hook para o Player.Listener informar mudanças de estado.
         */
        void onPlaybackStateChanged(int state) {
            if (!active) return;
            if (state == Player.STATE_READY) {
                maybeMarkSuccess();
            }
        }

        /**
         * Hook para o Player.Listener informar erros.
         * Retorna true se o erro foi tratado (não deve ser tratado pelo LiveRecoveryController).
         */
        boolean onPlayerError(PlaybackException error) {
            // Every error during an active switch is taken over here, and true keeps
            // LiveRecoveryController from acting on it too.
            if (!active) return false;
            // Durante estabilização manual, QUALQUER erro dispara rollback imediato
            rollback("player_error_code=" + error.errorCode);
            return true; // Erro tratado pelo ManualQualityController
        }

        /**
         * Cancela operação em andamento (async/race).
         */
        void cancel(String reason) {
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            if (active) {
                active = false;
                rollbackChannel = null;
                targetChannel = null;
                startMs = 0L;
                startPosMs = -1L;
                // Limpar janela de estabilização do LiveRecoveryController
                try {
                    liveRecovery().clearExternalManualStabilization();
                } catch (Exception ignored) {}
            }
        }

        private void beginSwitch(long seq) {
            // Bails out quietly when the fragment is detached or nothing is playing; active stays
            // false, so no rollback can follow.
            if (getActivity() == null || isFinishing() || isDestroyed()) return;
            if (currentPlaying == null) return;
            if (targetChannel == null) return;

            activeSeq = seq;
            active = true;
            // Captured before handleChannelSelection changes currentPlaying, so rollback can
            // return to the channel playing before the switch.
            rollbackChannel = currentPlaying;
            
            startMs = SystemClock.elapsedRealtime();
            startPosMs = -1L;

            // Informar LiveRecoveryController para não disparar recovery durante janela de estabilização
            try {
                liveRecovery().setExternalManualStabilizationUntil(startMs + STABILIZATION_WINDOW_MS);
            } catch (Exception e) {
                Log.w("CanaisFragment", "Erro ao setar janela de estabilização manual no LiveRecoveryController", e);
            }

            logInfo(TAG, "begin token=" + targetToken + " from=" + (rollbackChannel != null ? rollbackChannel.getTitle() : "null") + " to=" + (targetChannel != null ? targetChannel.getTitle() : "null"));
            
            // Setar flag de switch manual de qualidade
            manualQualitySwitchPending = true;
            handleChannelSelection(targetChannel);
            scheduleStabilizationTick(seq);
        }

        private void scheduleStabilizationTick(final long seq) {
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
            }
            stabilizationTick = new Runnable() {
                @Override
                public void run() {
                    if (!active) return;
                    if (seq != activeSeq) return;

                    if (player == null || currentPlaying == null) {
                        rollback("player_null");
                        return;
                    }

                    // Reference equality: success is counted only while the exact target instance
                    // is still playing.
                    if (targetChannel != null && currentPlaying == targetChannel) {
                        maybeMarkSuccess();
                    }

                    // Past 11 s without reaching 1 s of progress, the switch rolls back; this
                    // check runs after the success attempt, so a late success still wins.
                    if ((SystemClock.elapsedRealtime() - startMs) > STABILIZATION_WINDOW_MS) {
                        rollback("timeout_no_progress");
                        return;
                    }

                    handler.postDelayed(this, 1000L);
                }
            };
            handler.postDelayed(stabilizationTick, 1000L);
        }

        private void maybeMarkSuccess() {
            if (!active) return;
            if (player == null || currentPlaying == null) return;
            if (targetChannel != null && currentPlaying != targetChannel) return;
            if (player.getPlaybackState() != Player.STATE_READY) return;
            if (!player.getPlayWhenReady()) return;

            long pos;
            try {
                pos = player.getCurrentPosition();
            } catch (Exception e) {
                return;
            }
            // The first ready sample only sets the baseline; success needs a later sample at least
            // 1000 ms ahead, for example a baseline of 20000 and a position of 21000 or more.
            if (startPosMs < 0L) {
                startPosMs = pos;
                return;
            }
            if ((pos - startPosMs) >= PROGRESS_REQUIRED_MS) {
                logInfo(TAG, "success token=" + targetToken + " to=" + (targetChannel != null ? targetChannel.getTitle() : "null"));
                finishSuccess();
            }
        }

        private void finishSuccess() {
            active = false;
            rollbackChannel = null;
            targetChannel = null;
            startMs = 0L;
            startPosMs = -1L;
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            // Limpar janela de estabilização do LiveRecoveryController
            try {
                liveRecovery().clearExternalManualStabilization();
            } catch (Exception ignored) {}
        }

        private void rollback(String reason) {
            if (!active) return;
            ContentItem prev = rollbackChannel;
            ContentItem target = targetChannel;
            
            // State is cleared before reselecting prev, so callbacks raised by
            // handleChannelSelection see an inactive controller and cannot trigger a second
            // rollback.
            active = false;
            rollbackChannel = null;
            targetChannel = null;
            startMs = 0L;
            startPosMs = -1L;
            
            if (debounceRunnable != null) {
                handler.removeCallbacks(debounceRunnable);
                debounceRunnable = null;
            }
            if (stabilizationTick != null) {
                handler.removeCallbacks(stabilizationTick);
                stabilizationTick = null;
            }
            
            // Limpar janela de estabilização do LiveRecoveryController
            try {
                liveRecovery().clearExternalManualStabilization();
            } catch (Exception ignored) {}
            
            Log.w(TAG, "rollback reason=" + reason + " from=" + (prev != null ? prev.getTitle() : "null") + " to=" + (target != null ? target.getTitle() : "null"));
            
            // Restaurar qualidade anterior
            if (prev != null && currentPlaying != null && target != null && currentPlaying == target) {
                manualQualitySwitchPending = true;
                handleChannelSelection(prev);
            }
        }
    }

    private enum LiveRecoveryState {
        PLAYING_STABLE,
        BUFFERING_SHORT,
        BUFFERING_LONG,
        RECOVERING_RETRY,
        RECOVERING_DOWNGRADE,
        COOLDOWN
    }

}
