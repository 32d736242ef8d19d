package com.dalnero.fusion.fragments;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.ServerTimeUtils;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CanaisFragment extends Fragment implements FocusableFragment {

    /**
     * An entry that ended up to 10 minutes ago is still kept. This avoids the programme that just
     * finished vanishing a moment before the next one is listed.
     */
    private static final long EPG_RECENT_PAST_GRACE_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * This is added on top of the end of tomorrow, so the EPG reaches into the early hours of the
     * day after.
     */
    private static final long EPG_FUTURE_GRACE_MS = TimeUnit.HOURS.toMillis(6);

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
    
    // UI Components
    private RecyclerView recyclerViewCanais;
    private RecyclerView recyclerViewEpg;
    private LinearLayout epgContainer;
    private View epgLoadingView;
    
    // TextView de qualidade
    private TextView tvQualityUHD;
    private TextView tvQualityFHD;
    private TextView tvQualityHD;
    private TextView tvQualitySD;
    
    private TextView tvChannelNumberOsd; // OSD com número do canal
    
    // Canal Explorer Panel views
    private View menusContainer;
    
    // Variável para número do canal
    private final StringBuilder channelNumberInput = new StringBuilder();
    
    private ChannelAdapter adapterCanais;
    private EpgAdapter epgAdapter;
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> displayedChannels = new ArrayList<>();
    private ContentItem currentPlaying;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService epgExecutor;
    private final Object epgExecutorLock = new Object();
    private volatile boolean epgUiActive = false;

    private List<XtreamCodesService.EpgEntry> lastEpgEntries = new ArrayList<>();
    private XtreamCodesService.EpgEntry currentEpgEntry;
    private boolean isChannelFullscreen = false;
    private long lastFullscreenChannelChangeMs = 0L;

    // Channel explorer – focus tracking for canal explorer
    private GridLayoutManager channelLayoutManager;
    private View lastFocusedView;
    private ContentItem pendingExternalChannelFocus;

    private void goToChannelByNumber(String numberStr) {
        channelNumberInput.setLength(0);

        // Hide the channel number OSD shortly after
        mainHandler.postDelayed(() -> {
            if (tvChannelNumberOsd != null) tvChannelNumberOsd.setVisibility(View.GONE);
        }, 800);

        // The OSD hide is posted before these early returns, so the typed digits clear even when
        // the number is rejected.
        if (todosCanais == null || todosCanais.isEmpty()) return;
        int channelNumber;
        try { channelNumber = Integer.parseInt(numberStr); } catch (NumberFormatException e) { return; }
        int idx = channelNumber - 1;
        if (idx < 0 || idx >= todosCanais.size()) {
            if (tvChannelNumberOsd != null) tvChannelNumberOsd.setText("----");
            Log.w("CanaisFragment", "📺 Canal #" + channelNumber + " fora do range (max: " + todosCanais.size() + ")");
            return;
        }

        ContentItem item = todosCanais.get(idx);
        if (item == null || item.getUrl() == null || item.getUrl().trim().isEmpty()) return;
        if (tvChannelNumberOsd != null) {
            // Zero-padded to 4 digits: channel 7 shows "0007". Numbers of 10000 or more print
            // unpadded.
            tvChannelNumberOsd.setText(String.format(Locale.US, "%04d", channelNumber));
        }
        logInfo("CanaisFragment", "📺 OSD: Indo para canal #" + channelNumber + " → " + item.getTitle());
        if (adapterCanais != null) adapterCanais.setSelectedChannel(item);

        markPendingChannelOpenPath("numeric_osd");
        handleChannelSelection(item);
    }

    private String getChannelStableIdentity(ContentItem channel) {
        if (channel == null) {
            return null;
        }
        String stableIdentity = channel.getStableChannelIdentity();
        if (stableIdentity != null && !stableIdentity.trim().isEmpty()) {
            return stableIdentity;
        }
        String url = channel.getUrl();
        if (url != null && !url.trim().isEmpty()) {
            return "url:" + url.trim();
        }
        return null;
    }

    private String getChannelStableIdentitySource(ContentItem channel) {
        if (channel == null) {
            return "none";
        }
        String source = channel.getStableChannelIdentitySource();
        return source != null && !source.trim().isEmpty() ? source : "none";
    }

    private boolean isSameChannel(ContentItem first, ContentItem second) {
        if (first == null || second == null) {
            return false;
        }
        String firstStableIdentity = getChannelStableIdentity(first);
        String secondStableIdentity = getChannelStableIdentity(second);
        // Stable identities decide only when both channels have one. Otherwise the raw, untrimmed
        // URL is compared, so one side lacking an identity can still match.
        if (firstStableIdentity != null && secondStableIdentity != null) {
            return firstStableIdentity.equals(secondStableIdentity);
        }
        String firstUrl = first.getUrl();
        String secondUrl = second.getUrl();
        return firstUrl != null && firstUrl.equals(secondUrl);
    }

    private int findChannelPositionByIdentity(List<ContentItem> channels, ContentItem target) {
        if (channels == null || channels.isEmpty() || target == null) {
            return -1;
        }
        String targetStableIdentity = getChannelStableIdentity(target);
        String targetTitle = target.getTitle();
        for (int i = 0; i < channels.size(); i++) {
            ContentItem candidate = channels.get(i);
            if (candidate == null) {
                continue;
            }
            String candidateStableIdentity = getChannelStableIdentity(candidate);
            if (targetStableIdentity != null && targetStableIdentity.equals(candidateStableIdentity)) {
                return i;
            }
            // The title is used only when the target has no identity. Titles can repeat, so the
            // first channel with that title wins.
            if (targetStableIdentity == null && targetTitle != null && targetTitle.equals(candidate.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private int findGlobalChannelIndex(ContentItem item) {
        int index = findChannelPositionByIdentity(todosCanais, item);
        return index == -1 ? -1 : index;
    }

    private void requestQualityFocus() {
        if (tvQualityHD == null) return;
        mainHandler.postDelayed(() -> {
            if (currentPlaying == null || tvQualityFHD == null || tvQualityHD == null || tvQualitySD == null) return;

            String titleUpper = currentPlaying.getTitle() != null ? currentPlaying.getTitle().toUpperCase() : "";

            View finalTarget = tvQualityUHD != null ? tvQualityUHD : tvQualityFHD;

            // The checks go from most specific to least specific because "HD" is also a substring
            // of "UHD" and "FHD". Moving the HD branch up would catch those titles.
            if (titleUpper.contains("UHD") || titleUpper.contains("4K") || titleUpper.contains("2160P")) {
                finalTarget = tvQualityUHD != null ? tvQualityUHD : tvQualityFHD;
            } else if (titleUpper.contains("FHD") || titleUpper.contains("FULL HD") || titleUpper.contains("1080P")) {
                finalTarget = tvQualityFHD;
            } else if (titleUpper.contains("HD") || titleUpper.contains("720P")) {
                finalTarget = tvQualityHD;
            } else if (titleUpper.contains("SD") || titleUpper.contains("480P")) {
                finalTarget = tvQualitySD;
            }

            // Fall back to the first visible quality option
            if (finalTarget.getVisibility() != View.VISIBLE) {
                if (tvQualityUHD != null && tvQualityUHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityUHD;
                } else if (tvQualityFHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityFHD;
                } else if (tvQualityHD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualityHD;
                } else if (tvQualitySD.getVisibility() == View.VISIBLE) {
                    finalTarget = tvQualitySD;
                }
            }

            finalTarget.requestFocus();
        }, 100);
    }

    private boolean changeChannelInFullscreen(int delta) {
        // Returns true whenever fullscreen is active, even when nothing changes. The key event is
        // consumed, so it cannot fall through to other focus handling.
        if (!isChannelFullscreen) return false;
        if (displayedChannels == null || displayedChannels.isEmpty()) return true;
        if (currentPlaying == null) return true;

        long now = SystemClock.elapsedRealtime();
        // Channel changes are throttled to one every 250 ms, so a held D-pad key does not queue a
        // switch per repeat.
        if (now - lastFullscreenChannelChangeMs < 250L) {
            return true;
        }
        lastFullscreenChannelChangeMs = now;

        int currentIndex = findCurrentChannelIndex();
        if (currentIndex == -1) return true;

        int newIndex = currentIndex + delta;
        // No wraparound: moving past either end of the list does nothing.
        if (newIndex < 0 || newIndex >= displayedChannels.size()) {
            return true;
        }

        ContentItem newChannel = displayedChannels.get(newIndex);
        if (newChannel == null || newChannel.getUrl() == null || newChannel.getUrl().trim().isEmpty()) {
            return true;
        }

        if (adapterCanais != null) {
            adapterCanais.setSelectedChannel(newChannel);
        }

        handleChannelSelection(newChannel);
        return true;
    }

    private int findCurrentChannelIndex() {
        return findChannelPositionByIdentity(displayedChannels, currentPlaying);
    }

    private void focusChannelInMenuIfVisible(ContentItem target) {
        if (target == null) {
            return;
        }
        if (getChannelStableIdentity(target) == null) {
            return;
        }
        if (menusContainer == null || menusContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (recyclerViewCanais == null || channelLayoutManager == null) {
            return;
        }
        if (adapterCanais == null) {
            return;
        }

        adapterCanais.setSelectedChannel(target);

        int pos = findChannelPositionByIdentity(displayedChannels, target);
        if (pos == -1) {
            return;
        }

        // Scroll first, then focus the item in a later post.
        recyclerViewCanais.post(() -> {
            channelLayoutManager.scrollToPosition(pos);
            recyclerViewCanais.post(() -> {
                RecyclerView.ViewHolder vh = recyclerViewCanais.findViewHolderForAdapterPosition(pos);
                if (vh != null && vh.itemView != null) {
                    TouchFocusUtils.setupFocus(vh.itemView, vh.itemView.getContext());
                    if (vh.itemView.requestFocus()) {
                        lastFocusedView = vh.itemView;
                        FragmentDataCache.setFocusedChannelPosition(pos);
                        pendingExternalChannelFocus = target;
                        return;
                    }
                }
                // Fallback: look the view up through the layout manager
                View view = channelLayoutManager.findViewByPosition(pos);
                if (view != null) {
                    TouchFocusUtils.setupFocus(view, view.getContext());
                    if (view.requestFocus()) {
                        lastFocusedView = view;
                        FragmentDataCache.setFocusedChannelPosition(pos);
                        pendingExternalChannelFocus = target;
                    }
                }
            });
        });
    }
    
    /**
     * Retorna o fim do dia de amanhã em millis (end of day).
     */
    private long getEndOfTomorrowMs(long nowMs) {
        // Uses the device default time zone, so "tomorrow" follows local midnight and not the
        // server's.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);

        // Adiciona um dia completo (amanhã)
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Define para 23:59:59.999 do dia de amanhã
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    private void hideEpgPanel(boolean clearEntries) {
        setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "hide_epg_panel");
        setTrackedVisibility(recyclerViewEpg, View.GONE, "epg_list", "hide_epg_panel");
        setTrackedVisibility(epgContainer, View.GONE, "epg_container", "hide_epg_panel");
        if (clearEntries) {
            lastEpgEntries.clear();
            currentEpgEntry = null;
        }
        updateChannelInfoBar(false, "epg_hidden");
    }

    private void setTrackedVisibility(View view, int newVisibility, String viewName, String reason) {
        if (view == null) return;
        int oldVisibility = view.getVisibility();
        if (oldVisibility != newVisibility) {
            view.setVisibility(newVisibility);
        }
    }

    private boolean isEpgUiAvailable() {
        return epgUiActive && isAdded() && getActivity() != null
                && getView() != null && epgAdapter != null && epgContainer != null;
    }

    private ExecutorService getOrCreateEpgExecutor(String source) {
        // Returns null once the UI is inactive, so no work is scheduled after teardown. Callers
        // must handle null.
        synchronized (epgExecutorLock) {
            if (!epgUiActive) {
                return null;
            }
            // A shut-down executor is replaced, so the EPG work can start again after
            // shutdownEpgExecutor.
            if (epgExecutor == null || epgExecutor.isShutdown() || epgExecutor.isTerminated()) {
                epgExecutor = Executors.newSingleThreadExecutor();
            }
            return epgExecutor;
        }
    }

    private void shutdownEpgExecutor(String reason) {
        ExecutorService executorToStop;
        synchronized (epgExecutorLock) {
            // The field is swapped under the lock but shut down outside it, so shutdownNow never
            // runs while the lock is held.
            executorToStop = epgExecutor;
            epgExecutor = null;
        }
        if (executorToStop != null) {
            executorToStop.shutdownNow();
        }
    }

    private String sanitizeLogReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "none";
        }
        String normalized = reason.trim().replaceAll("\\s+", "_");
        // Whitespace runs become "_" and the result is cut to 80 characters, which keeps log
        // tokens to a single word.
        return normalized.length() > 80 ? normalized.substring(0, 80) : normalized;
    }

    private String safeChannelLabel(ContentItem channel) {
        if (channel == null) {
            return "unknown";
        }
        String title = channel.getTitle();
        if (title != null && !title.trim().isEmpty()) {
            return title.trim();
        }
        String stableIdentity = getChannelStableIdentity(channel);
        return stableIdentity != null ? stableIdentity : "unknown";
    }

    private List<XtreamCodesService.EpgEntry> buildFallbackEpgEntries(
            List<XtreamCodesService.EpgEntry> orderedEntries,
            long nowMs,
            long futureLimitMs) {
        List<XtreamCodesService.EpgEntry> fallbackEntries = new ArrayList<>();
        // The limits are 12 hours before now and 12 hours past futureLimit. At 20:00 this keeps
        // entries that ended after 08:00 today.
        long fallbackPastLimitMs = nowMs - TimeUnit.HOURS.toMillis(12L);
        long fallbackFutureLimitMs = futureLimitMs + TimeUnit.HOURS.toMillis(12L);

        for (XtreamCodesService.EpgEntry entry : orderedEntries) {
            if (entry == null) {
                continue;
            }

            // Timestamps are normalized the same way as in filterRelevantEpgEntries, so both
            // passes judge an entry by the same start and end.
            long endMs = entry.endTimestamp > 0L ? entry.endTimestamp : entry.startTimestamp;
            long startMs = entry.startTimestamp > 0L ? entry.startTimestamp : endMs;

            if (endMs < fallbackPastLimitMs) {
                continue;
            }
            if (startMs > fallbackFutureLimitMs) {
                continue;
            }

            fallbackEntries.add(entry);
            // Stops at 12 entries, which matches the cap applied by the caller.
            if (fallbackEntries.size() >= 12) {
                break;
            }
        }

        return fallbackEntries;
    }

    private EpgFilterResult filterRelevantEpgEntries(List<XtreamCodesService.EpgEntry> allEntries) {
        int rawCount = allEntries != null ? allEntries.size() : 0;
        if (allEntries == null || allEntries.isEmpty()) {
            return new EpgFilterResult(new ArrayList<>(), rawCount, 0, false, false, "raw_empty");
        }

        // Server-adjusted time is used when a context exists, so that "now" matches the EPG
        // timestamps. Without a context, such as after detach, it falls back to the device clock.
        long now = getContext() != null ? ServerTimeUtils.nowMs(getContext()) : System.currentTimeMillis();
        // The future limit is the end of tomorrow plus EPG_FUTURE_GRACE_MS. At 20:00 on day D the
        // limit is 05:59:59.999 on day D+2.
        long todayEnd = getEndOfTomorrowMs(now);
        long futureLimit = todayEnd + EPG_FUTURE_GRACE_MS;

        List<XtreamCodesService.EpgEntry> validEntries = new ArrayList<>();
        int invalidCount = 0;

        for (XtreamCodesService.EpgEntry entry : allEntries) {
            if (entry == null) {
                invalidCount++;
                continue;
            }

            long start = entry.startTimestamp;
            long end = entry.endTimestamp;

            // An entry is invalid only when both timestamps are missing or when both are present
            // and inverted. A single positive timestamp still passes.
            if (start <= 0L && end <= 0L) {
                invalidCount++;
                continue;
            }
            if (start > 0L && end > 0L && end < start) {
                invalidCount++;
                continue;
            }

            validEntries.add(entry);
        }

        // Entries without a positive start sort last, because Long.MAX_VALUE stands in for the
        // missing start. The fallback and the 12-entry cap therefore favour entries with a known
        // start time.
        validEntries.sort((a, b) -> Long.compare(
                a != null && a.startTimestamp > 0L ? a.startTimestamp : Long.MAX_VALUE,
                b != null && b.startTimestamp > 0L ? b.startTimestamp : Long.MAX_VALUE));

        List<XtreamCodesService.EpgEntry> filtered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int droppedPast = 0;
        int droppedFuture = 0;

        for (XtreamCodesService.EpgEntry entry : validEntries) {
            // An entry with only one positive timestamp uses it as both start and end. An entry
            // with end 0 and start S is treated as the instant S, so the past and future checks
            // still apply.
            long end = entry.endTimestamp > 0L ? entry.endTimestamp : entry.startTimestamp;
            long start = entry.startTimestamp > 0L ? entry.startTimestamp : end;

            if (end < now - EPG_RECENT_PAST_GRACE_MS) {
                droppedPast++;
                continue;
            }
            if (start > futureLimit) {
                droppedFuture++;
                continue;
            }

            // Entries are deduplicated on start, end and trimmed title, using the normalized times
            // from above. Two feed rows that differ only in title whitespace collapse into one,
            // and the first one in sort order is kept.
            String key = start + "|" + end + "|"
                    + (entry.title != null ? entry.title.trim() : "");
            if (seen.add(key)) {
                filtered.add(entry);
            }
        }

        String reason = "ok";
        if (filtered.isEmpty()) {
            // The fallback runs only when the strict window kept nothing. It widens the window by
            // 12 hours on each side, so the panel can still show something when the feed clock is
            // skewed.
            List<XtreamCodesService.EpgEntry> fallbackEntries = buildFallbackEpgEntries(validEntries, now, futureLimit);
            if (!fallbackEntries.isEmpty()) {
                filtered = fallbackEntries;
                reason = "fallback_valid_entries";
            } else if (!validEntries.isEmpty() && droppedPast == validEntries.size()) {
                reason = "all_entries_past";
            } else if (!validEntries.isEmpty() && droppedFuture == validEntries.size()) {
                reason = "all_entries_far_future";
            } else if (invalidCount >= rawCount) {
                reason = "all_entries_invalid";
            } else {
                reason = "no_entries_after_filter";
            }
        }

        // Cap the list at 12 entries.
        if (filtered.size() > 12) {
            filtered = new ArrayList<>(filtered.subList(0, 12));
        }

        XtreamCodesService.EpgEntry current = findCurrentEpgEntry(filtered);
        XtreamCodesService.EpgEntry next = findNextEpgEntry(filtered, current);
        EpgFilterResult result = new EpgFilterResult(
                filtered,
                rawCount,
                filtered.size(),
                current != null,
                next != null,
                reason);
        return result;
    }
}
