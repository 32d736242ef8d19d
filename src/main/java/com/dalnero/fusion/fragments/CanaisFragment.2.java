package com.dalnero.fusion.fragments;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.player.PlayerConfig;
import com.dalnero.fusion.utils.LiveProtocolPreference;
import com.dalnero.fusion.utils.LiveStreamAutoFormat;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private ContentItem currentPlaying;
    private LiveStreamAutoFormat.PlaybackPlan lastLivePlaybackPlan;
    private String lastLiveServerUrl, lastLiveStreamId;
    private LiveStreamAutoFormat liveStreamAutoFormat;
    private ExoPlayer player;
    private LiveStreamAutoFormat.Mode livePlayerFactoryMode = LiveStreamAutoFormat.Mode.AUTO;
    private int playbackRetryCount = 0;
    private volatile boolean waitingPlaybackStart = false;
    private long livePlaybackSessionId = 0L;
    private String livePlaybackSessionChannelKey = null;
    private final Map<String, Integer> liveFailureCountsBySession = new ConcurrentHashMap<>();
    private final Set<String> liveBlockedSessionKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private LiveRecoveryController liveRecovery;
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private ExecutorService backgroundExecutor;

    private enum PlaybackFailureType {
        NETWORK_TRANSIENT,
        SOURCE_TIMEOUT,
        SOURCE_EMPTY,
        AUTH_FORBIDDEN_HARD,
        URL_INVALID,
        UNKNOWN
    }

    private void handleExternalChannelFilterRequest(String query, String openPath, @Nullable View view) {
        if (query.trim().isEmpty()) {
            return;
        }
        markExternalChannelFocusPending();
        logInfo("CanaisFragment", "CHANNEL_OPEN_PATH path=" + sanitizeLogReason(openPath) + " channel=" + query.trim());
        if (view == null) {
            view = getView();
        }
        // Without a view there is nothing to post to, so the open path is recorded as pending and
        // filtering runs immediately.
        if (view == null) {
            markPendingChannelOpenPath(openPath);
            filterAndOpenChannel(query, openPath);
            return;
        }
        attemptExternalChannelFilterRequest(query, openPath, view, 0);
    }

    // Waits for the channel list to load, retrying a few times before opening anyway.
    private void attemptExternalChannelFilterRequest(String query, String openPath, View view, int attempt) {
        if (todosCanais != null && !todosCanais.isEmpty()) {
            if (attempt > 0) {
                logInfo("CanaisFragment", "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                        + " strategy=min_retry retries=" + attempt);
            }
            view.post(() -> filterAndOpenChannel(query, openPath));
            return;
        }
        if (attempt >= 4) {
            logInfo("CanaisFragment", "CHANNEL_OPEN_DELAY_REMOVED path=" + sanitizeLogReason(openPath)
                    + " strategy=fallback_direct retries=" + attempt);
            view.post(() -> filterAndOpenChannel(query, openPath));
            return;
        }
        view.postDelayed(() -> attemptExternalChannelFilterRequest(query, openPath, view, attempt + 1), 96);
    }

    @Nullable
    private XtreamCodesService getXtreamServiceSafely() {
        try {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);
            return xtreamDataManager == null ? null : xtreamDataManager.getXtreamService();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isLiveContentItem(@Nullable ContentItem item) {
        if (item == null || item.getUrl() == null) {
            return false;
        }
        try {
            return PlayerConfig.isLiveContent(item.getType(), item.getUrl());
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isProbablyLiveChannel(@Nullable ContentItem item) {
        return item != null
                && item.getType() != null
                && item.getType().equalsIgnoreCase("channel");
    }

    private boolean isValidLiveStreamUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return false;
        }
        try {
            Uri parsed = Uri.parse(trimmed);
            if (parsed == null || TextUtils.isEmpty(parsed.getScheme()) || TextUtils.isEmpty(parsed.getHost())) {
                return false;
            }
            List<String> segments = parsed.getPathSegments();
            return segments != null && segments.size() >= 3;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each call increments the session id, which invalidates failure counts and blocks recorded
     * under earlier sessions.
     */
    private void beginLivePlaybackSession(@Nullable ContentItem item) {
        if (!isProbablyLiveChannel(item)) {
            return;
        }
        livePlaybackSessionId++;
        livePlaybackSessionChannelKey = buildLiveChannelIdentity(item);
        MigrationFlags.log(
                "LIVE_PLAY_REQUEST stage=session_start channelId=" + safeLiveChannelId(item)
                        + " session=" + livePlaybackSessionId
                        + " urlReady=" + isValidLiveStreamUrl(item != null ? item.getUrl() : null)
        );
    }

    @NonNull
    private String buildLiveChannelIdentity(@Nullable ContentItem item) {
        return safeLiveChannelId(item) + "|" + (item != null && item.getUrl() != null ? item.getUrl().trim() : "")
                + "|" + (item != null && item.getTitle() != null ? item.getTitle().trim() : "");
    }

    @NonNull
    private String buildLiveFailureSessionKey(@Nullable ContentItem item) {
        String channelKey = !TextUtils.isEmpty(livePlaybackSessionChannelKey)
                ? livePlaybackSessionChannelKey
                : buildLiveChannelIdentity(item);
        return livePlaybackSessionId + "|" + channelKey;
    }

    @NonNull
    private String safeLiveChannelId(@Nullable ContentItem item) {
        if (item == null) {
            return "unknown";
        }
        if (!TextUtils.isEmpty(item.getId())) {
            return item.getId().trim();
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            return item.getTitle().trim();
        }
        return "unknown";
    }

    private boolean isLiveSessionBlocked(@Nullable ContentItem item) {
        return isProbablyLiveChannel(item)
                && liveBlockedSessionKeys.contains(buildLiveFailureSessionKey(item));
    }

    @Nullable
    private ContentItem findPlayableLiveChannelCandidate(ContentItem failedItem) {
        if (todosCanais == null || todosCanais.isEmpty()) {
            return null;
        }
        String failedId = failedItem.getId() != null
                ? failedItem.getId().trim()
                : "";
        for (ContentItem candidate : todosCanais) {
            // Matching by id runs first; an empty failed id skips this pass entirely and falls
            // through to the title match.
            if (candidate == null || failedId.isEmpty() || !failedId.equals(candidate.getId())) {
                continue;
            }
            if (isValidLiveStreamUrl(candidate.getUrl())) {
                return candidate;
            }
        }
        String failedTitle = failedItem.getTitle() != null
                ? failedItem.getTitle().trim()
                : "";
        if (!failedTitle.isEmpty()) {
            for (ContentItem candidate : todosCanais) {
                if (candidate == null || TextUtils.isEmpty(candidate.getTitle())) {
                    continue;
                }
                // Titles are compared after trimming, and a candidate is only returned if its own
                // URL is already valid.
                if (failedTitle.equals(candidate.getTitle().trim()) && isValidLiveStreamUrl(candidate.getUrl())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Returns a trimmed valid URL or null. When the stored URL is invalid it is rebuilt through
     * XtreamDataManager and written back into the item, and optionally persisted.
     */
    @Nullable
    private String resolveLiveStreamUrlSilently(@Nullable Context appContext, ContentItem item,
                                                boolean persistIfRebuilt, @NonNull String source) {
        String originalUrl = item.getUrl();
        if (isValidLiveStreamUrl(originalUrl)) {
            return originalUrl.trim();
        }
        Context resolvedContext = appContext != null
                ? appContext
                : (getContext() == null ? null : getContext().getApplicationContext());
        if (resolvedContext == null) {
            return null;
        }
        XtreamDataManager manager;
        try {
            manager = XtreamDataManager.getInstance(resolvedContext);
        } catch (Exception e) {
            Log.w("CanaisFragment", "Falha ao obter XtreamDataManager para resolver LIVE URL", e);
            return null;
        }
        if (manager == null) {
            return null;
        }
        String rebuiltUrl = manager.resolveLiveStreamUrl(item);
        if (!isValidLiveStreamUrl(rebuiltUrl)) {
            Log.w("CanaisFragment", "LIVE_STREAM_URL_MISSING_FINAL source=" + source
                    + " channelId=" + safeLiveChannelId(item));
            MigrationFlags.log("LIVE_STREAM_URL_MISSING_FINAL source=" + source
                    + " channelId=" + safeLiveChannelId(item)
                    + " session=" + livePlaybackSessionId);
            return null;
        }
        rebuiltUrl = rebuiltUrl.trim();
        // The item is mutated even when persistence is disabled, so later reads of the item see
        // the rebuilt URL.
        item.setUrl(rebuiltUrl);
        if (!TextUtils.equals(originalUrl, rebuiltUrl)) {
            logDebug("CanaisFragment", "LIVE_STREAM_URL_REBUILT source=" + source
                    + " channelId=" + safeLiveChannelId(item));
            MigrationFlags.log("LIVE_STREAM_URL_REBUILT source=" + source
                    + " channelId=" + safeLiveChannelId(item)
                    + " session=" + livePlaybackSessionId);
            if (persistIfRebuilt) {
                persistLiveStreamUrl(resolvedContext, item, rebuiltUrl, source);
            }
        }
        return rebuiltUrl;
    }

    private void persistLiveStreamUrl(@NonNull Context appContext, @NonNull ContentItem item,
                                      @NonNull String streamUrl, @NonNull String source) {
        String itemId = item.getId();
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        Runnable persistTask = () -> {
            try {
                String accountKey = resolveAccountKey(appContext);
                if (TextUtils.isEmpty(accountKey)) {
                    return;
                }
                // Assumes the application context is the TvOnlinePlusApplication; a
                // ClassCastException is caught below and only logged.
                CatalogRepository repository = ((TvOnlinePlusApplication) appContext).getCatalogRepository();
                if (repository == null) {
                    return;
                }
                repository.updateItemStreamUrl(accountKey, "LIVE", itemId, streamUrl);
            } catch (Exception e) {
                Log.w("CanaisFragment", "Falha ao persistir LIVE URL reconstruída (source=" + source + ")", e);
            }
        };
        // Repository writes are moved off the main thread; on a worker thread they run inline to
        // avoid a second hop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The executor is created lazily and recreated if it was shut down, so a persist after
            // teardown still runs.
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            backgroundExecutor.execute(persistTask);
        } else {
            persistTask.run();
        }
    }

    @Nullable
    private ContentItem resolveLiveChannelCandidate(@Nullable ContentItem item, @NonNull String source,
                                                    boolean showErrorOnFailure) {
        if (item == null) {
            return null;
        }
        if (!isProbablyLiveChannel(item)) {
            return item;
        }
        // A peer from the loaded list with a valid URL replaces the item; otherwise the original
        // item goes on to URL rebuilding.
        ContentItem candidate = item;
        if (!isValidLiveStreamUrl(candidate.getUrl())) {
            ContentItem peer = findPlayableLiveChannelCandidate(candidate);
            if (peer != null) {
                candidate = peer;
            }
        }
        String resolvedUrl = resolveLiveStreamUrlSilently(null, candidate, true, source);
        if (!isValidLiveStreamUrl(resolvedUrl)) {
            if (showErrorOnFailure) {
                markLiveChannelUnplayable(candidate, source);
            }
            return null;
        }
        candidate.setUrl(resolvedUrl);
        // The session key is updated to the resolved candidate so failure keys follow the channel
        // actually played.
        livePlaybackSessionChannelKey = buildLiveChannelIdentity(candidate);
        return candidate;
    }

    private void markLiveChannelUnplayable(@Nullable ContentItem item, @NonNull String source) {
        if (item == null) {
            return;
        }
        MigrationFlags.log("LIVE_CHANNEL_MARKED_UNPLAYABLE source=" + source
                + " channelId=" + safeLiveChannelId(item)
                + " session=" + livePlaybackSessionId);
        handleNonRecoverableLiveFailure(item, PlaybackFailureType.URL_INVALID, "stream_url_missing_" + source);
    }

    /**
     * Walks the whole cause chain and returns the first HTTP status found, or -1 when none exists.
     */
    private int extractHttpCodeFromThrowable(@Nullable Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
            current = current.getCause();
        }
        return -1;
    }

    @NonNull
    private PlaybackFailureType classifyLivePlaybackFailure(@Nullable ContentItem item, @Nullable PlaybackException error) {
        int code = extractHttpCodeFromThrowable(error);
        String url = item != null ? item.getUrl() : null;
        // Auth failures are classified before the URL check, so a 401/403 is always a hard failure
        // even when the URL is malformed.
        if (code == 401 || code == 403) {
            return PlaybackFailureType.AUTH_FORBIDDEN_HARD;
        }
        // A 404/410 on a well-formed URL means the source has nothing to serve; on a malformed URL
        // it is treated as a bad URL instead.
        if (code == 404 || code == 410) {
            return isValidLiveStreamUrl(url) ? PlaybackFailureType.SOURCE_EMPTY : PlaybackFailureType.URL_INVALID;
        }
        // Any other failure on a malformed URL is reported as URL_INVALID before transient codes
        // are considered, so it is never retried.
        if (!isValidLiveStreamUrl(url)) {
            return PlaybackFailureType.URL_INVALID;
        }
        if (code == 408 || code == 429) {
            return PlaybackFailureType.NETWORK_TRANSIENT;
        }
        // Every 5xx status, and any larger code, counts as a source timeout and stays retryable.
        if (code >= 500) {
            return PlaybackFailureType.SOURCE_TIMEOUT;
        }

        if (error != null && error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
            return PlaybackFailureType.SOURCE_TIMEOUT;
        }

        // Only reached when there is no 401/403/404/410/408/429/5xx status and no player timeout
        // code, so network causes in the chain are considered next, outermost first.
        Throwable current = error;
        while (current != null) {
            if (current instanceof SocketTimeoutException || current instanceof InterruptedIOException) {
                return PlaybackFailureType.NETWORK_TRANSIENT;
            }
            // IOException is checked after the narrower socket and host types, so any other I/O
            // failure in the cause chain is still treated as transient rather than unknown.
            if (current instanceof UnknownHostException || current instanceof ConnectException
                    || current instanceof SocketException || current instanceof IOException) {
                return PlaybackFailureType.NETWORK_TRANSIENT;
            }
            // Falls back to message text when no typed cause matches; a message containing
            // "buffer" or "network" is enough to mark the failure as retryable.
            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("timeout") || normalized.contains("timed out")
                        || normalized.contains("network") || normalized.contains("socket")
                        || normalized.contains("buffer")) {
                    return PlaybackFailureType.NETWORK_TRANSIENT;
                }
            }
            current = current.getCause();
        }
        return PlaybackFailureType.UNKNOWN;
    }

    /**
     * Only AUTH_FORBIDDEN_HARD and URL_INVALID stop retries; UNKNOWN is deliberately retryable.
     */
    private boolean isRetryAllowedForLiveFailure(@NonNull PlaybackFailureType type) {
        return type == PlaybackFailureType.NETWORK_TRANSIENT
                || type == PlaybackFailureType.SOURCE_TIMEOUT
                || type == PlaybackFailureType.SOURCE_EMPTY
                || type == PlaybackFailureType.UNKNOWN;
    }

    @NonNull
    private String buildLiveHardFailureReason(@NonNull PlaybackFailureType type, int code) {
        if (type == PlaybackFailureType.AUTH_FORBIDDEN_HARD) {
            return code == 401 ? "hard_401" : "hard_403";
        }
        if (type == PlaybackFailureType.URL_INVALID) {
            return "url_invalid";
        }
        return type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Blocks the current session for this channel, stops every recovery timer and shows an error.
     * Returns false, doing nothing, for items whose type is not "channel".
     */
    private boolean handleNonRecoverableLiveFailure(@Nullable ContentItem item, @NonNull PlaybackFailureType type,
                                                    @NonNull String reason) {
        if (!isProbablyLiveChannel(item)) {
            return false;
        }
        // A session id of 0 means no session has started yet; one is opened so the failure key is
        // not shared with the pre-session state.
        if (livePlaybackSessionId <= 0L) {
            beginLivePlaybackSession(item);
        }
        // The key combines session id and channel identity, so a new session for the same channel
        // starts unblocked.
        String sessionKey = buildLiveFailureSessionKey(item);
        Integer previousCount = liveFailureCountsBySession.get(sessionKey);
        int nextCount = previousCount != null ? previousCount + 1 : 1;
        liveFailureCountsBySession.put(sessionKey, nextCount);
        // Once added, isLiveSessionBlocked reports true for this session until
        // beginLivePlaybackSession increments the id.
        liveBlockedSessionKeys.add(sessionKey);
        // A failure while cancelling recovery must not stop the rest of the cleanup and the error
        // display.
        try {
            liveRecovery().onFatalFailure(reason);
        } catch (Exception e) {
            Log.w("CanaisFragment", "Falha ao cancelar recovery LIVE após erro duro", e);
        }
        cancelBufferingTimeout();
        cancelAutoQualityCheck();
        cancelAutoQualityReset();
        stopReadyStallWatchdog();
        cancelEndedRecovery();
        // Reset so a later session for this or another channel starts counting retries from zero.
        playbackRetryCount = 0;
        waitingPlaybackStart = false;
        showPlayerLoading(false);
        MigrationFlags.log("LIVE_RECOVERY_BLOCKED channelId=" + safeLiveChannelId(item)
                + " reason=" + reason
                + " type=" + type.name()
                + " session=" + livePlaybackSessionId
                + " attempts=" + nextCount);
        String baseTitle = type == PlaybackFailureType.AUTH_FORBIDDEN_HARD
                ? "Canal indisponível ou sem autorização."
                : type == PlaybackFailureType.URL_INVALID
                ? "Canal indisponível no momento."
                : "Canal indisponível no momento";
        String message = item != null && !TextUtils.isEmpty(item.getTitle())
                ? item.getTitle() + ": " + baseTitle
                : baseTitle;
        showError(message);
        return true;
    }

    @Nullable
    private LiveStreamAutoFormat.PlaybackPlan resolveLivePlaybackPlan(@NonNull ContentItem item) {
        if (getContext() == null || item.getUrl() == null) {
            return null;
        }

        try {
            if (!isLiveContentItem(item)) {
                return null;
            }

            XtreamCodesService xtream = getXtreamServiceSafely();

            if (xtream == null) {
                return null;
            }

            if (liveStreamAutoFormat == null) {
                liveStreamAutoFormat = new LiveStreamAutoFormat(getContext());
            }

            String serverUrl = xtream.getServerUrl();
            String username = xtream.getUsername();
            String password = xtream.getPassword();
            String streamId = item.getId();

            LiveProtocolPreference.UserChoice userChoice =
                    LiveProtocolPreference.readUserChoice(getContext());

            lastLivePlaybackPlan =
                    liveStreamAutoFormat.planForLiveChannel(
                            serverUrl,
                            username,
                            password,
                            streamId,
                            item.getUrl(),
                            userChoice
                    );

            lastLiveServerUrl = serverUrl;
            lastLiveStreamId = streamId;

            return lastLivePlaybackPlan;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A player is recreated only when the plan names a concrete mode different from the one the
     * current player was built for; AUTO never forces recreation.
     */
    private boolean shouldRecreateLivePlayerForPlan(@Nullable LiveStreamAutoFormat.PlaybackPlan plan) {
        return plan != null
                && player != null
                && plan.mode != null
                && plan.mode != LiveStreamAutoFormat.Mode.AUTO
                && plan.mode != livePlayerFactoryMode;
    }

    /**
     * Records the format that worked so later plans prefer it; only done in user auto mode, and
     * any error is ignored because this is only bookkeeping.
     */
    private void markLivePlaybackSuccessIfNeeded() {
        try {
            if (liveStreamAutoFormat == null || currentPlaying == null) {
                return;
            }

            if (getContext() != null && !LiveProtocolPreference.isUserAutoMode(requireContext())) {
                return;
            }

            if (!isLiveContentItem(currentPlaying)) {
                return;
            }

            String serverUrl = lastLiveServerUrl;
            // Prefers the stream id used when the plan was built, falling back to the current
            // item's id.
            String streamId = lastLiveStreamId != null ? lastLiveStreamId : currentPlaying.getId();

            if (serverUrl == null
                    || serverUrl.trim().isEmpty()
                    || streamId == null
                    || streamId.trim().isEmpty()) {
                return;
            }

            LiveStreamAutoFormat.Mode mode = null;

            // An explicit plan mode wins; otherwise the mode is guessed from the plan URL, HLS
            // before TS, and may stay null.
            if (lastLivePlaybackPlan != null
                    && lastLivePlaybackPlan.mode != null
                    && lastLivePlaybackPlan.mode != LiveStreamAutoFormat.Mode.AUTO) {
                mode = lastLivePlaybackPlan.mode;

            } else if (lastLivePlaybackPlan != null && lastLivePlaybackPlan.url != null) {
                // Uses the default locale for lowercasing, unlike the ROOT locale used elsewhere
                // in this class.
                String url = lastLivePlaybackPlan.url.toLowerCase();

                if (url.contains(".m3u8") || url.contains(".m3u")) {
                    mode = LiveStreamAutoFormat.Mode.HLS;
                } else if (url.endsWith(".ts") || url.contains(".ts")) {
                    mode = LiveStreamAutoFormat.Mode.TS;
                }
            }

            liveStreamAutoFormat.markSuccess(serverUrl, streamId, mode);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when a retry with the next format was scheduled; false leaves the caller
     * to handle the failure.
     */
    private boolean tryLiveAutoFormatFallback(String reason) {
        try {
            if (getContext() == null || currentPlaying == null) {
                return false;
            }

            if (!isLiveContentItem(currentPlaying)) {
                return false;
            }

            XtreamCodesService xtream = getXtreamServiceSafely();

            if (xtream == null) {
                return false;
            }

            String serverUrl = xtream.getServerUrl();
            String streamId = currentPlaying.getId();

            if (serverUrl == null
                    || serverUrl.trim().isEmpty()
                    || streamId == null
                    || streamId.trim().isEmpty()) {
                return false;
            }

            // Fallback is only allowed when the user left the protocol on automatic, so a chosen
            // protocol is never overridden.
            if (!LiveProtocolPreference.isUserAutoMode(requireContext())) {
                return false;
            }

            if (liveStreamAutoFormat == null) {
                liveStreamAutoFormat = new LiveStreamAutoFormat(getContext());
            }

            LiveProtocolPreference.UserChoice userChoice =
                    LiveProtocolPreference.readUserChoice(requireContext());

            if (!liveStreamAutoFormat.canFallback(serverUrl, streamId, userChoice)) {
                return false;
            }

            // The failure is recorded before the player is released, so the next plan built by
            // startPlayback picks the advanced format.
            liveStreamAutoFormat.markFailureAndAdvance(serverUrl, streamId);
            releasePlayer(true);
            if (getView() != null) {
                ContentItem channelToRetry = currentPlaying;
                logDelayKept(
                        "live_auto_format_retry",
                        350,
                        "aguarda_recriacao_do_player_antes_de_reiniciar_live"
                );
                // The 350 ms delay lets the released player be torn down before playback restarts;
                // the item is captured in case currentPlaying changes meanwhile.
                getView().postDelayed(() -> startPlayback(channelToRetry), 350);
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

}
