package com.dalnero.fusion.fragments;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.ServerTimeUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CanaisFragment extends Fragment implements FocusableFragment {
    private static final long EPG_CURRENT_LOOKBACK_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long EPG_CURRENT_LOOKAHEAD_MS = TimeUnit.MINUTES.toMillis(2);

    private RecyclerView recyclerViewEpg;
    private EpgAdapter epgAdapter;
    private View epgLoadingView;
    private android.widget.LinearLayout epgContainer;
    private TextView tvEpgTitle;

    // Canal info bar (exibido quando player está em tela cheia)
    private View channelInfoBar;
    private TextView tvChannelInfoTitle, tvChannelInfoTime, tvChannelInfoProgram;

    private ImageView ivChannelInfoLogo;

    // Elementos do overlay
    private TextView tvLiveBadge;
    private TextView tvChannelNumber;
    private ImageView ivTopChannelLogo;

    private TextView tvNextTime;
    private TextView tvNextLabel;
    private TextView tvNextProgram;

    // Watching program top bar (exibido em tela cheia)
    private TextView tvWatchingProgram;

    // Referência ao canal atualmente reproduzido (para fav icon, etc)
    private ContentItem currentPlaying;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong epgRequestToken = new AtomicLong(0);
    private String lastEpgChannelId = null;
    private long lastEpgLoadTime = 0; // Timestamp da última carga
    private volatile String scheduledEpgChannelIdentity = null;
    // Cache LRU de EPG por canal (máximo de 40 entradas)
    private final LinkedHashMap<String, EpgCacheEntry> epgLruCache = new LinkedHashMap<String, EpgCacheEntry>(41, 0.75f,
            true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, EpgCacheEntry> eldest) {
            // Evicts after an insert pushes the size to 41, which keeps at most 40 channels
            // cached.
            return size() > 40;
        }
    };

    private List<XtreamCodesService.EpgEntry> lastEpgEntries = new ArrayList<>();
    private XtreamCodesService.EpgEntry currentEpgEntry; // Programa atual do EPG
    private String lastOverlayStaticSignature;

    private static final class EpgCacheEntry {
        final List<XtreamCodesService.EpgEntry> entries;
        final long timestamp;

        EpgCacheEntry(List<XtreamCodesService.EpgEntry> entries, long timestamp) {
            this.entries = entries;
            this.timestamp = timestamp;
        }

        // Expira após 5 minutos
        boolean isExpired() {
            // 300000 ms is 5 minutes. An entry exactly 5 minutes old already counts as expired.
            return System.currentTimeMillis() - timestamp >= 300000L;
        }
    }

    private static final class EpgFilterResult {
        final List<XtreamCodesService.EpgEntry> entries;
        final int rawCount;
        final int filteredCount;
        final boolean hasCurrent;
        final boolean hasNext;
        final String reason;

        EpgFilterResult(List<XtreamCodesService.EpgEntry> entries, int rawCount, int filteredCount,
                boolean hasCurrent, boolean hasNext, String reason) {
            this.entries = entries;
            this.rawCount = rawCount;
            this.filteredCount = filteredCount;
            this.hasCurrent = hasCurrent;
            this.hasNext = hasNext;
            this.reason = reason;
        }
    }

    // Estado de tela cheia
    private boolean isChannelFullscreen = false;

    private void loadEpgForChannel(ContentItem channel) {
        if (channel == null)
            return;

        String channelIdentity = getChannelStableIdentity(channel);
        if (channelIdentity != null) {
            EpgCacheEntry cacheEntry = epgLruCache.get(channelIdentity);
            // On a fresh cache hit no network request is made and the token is not incremented, so
            // a request still in flight for an earlier channel can still pass its token check and
            // overwrite this panel.
            if (cacheEntry != null && !cacheEntry.isExpired()) {
                scheduledEpgChannelIdentity = null;
                // The list is copied so later changes to lastEpgEntries do not reach the cached
                // list.
                lastEpgEntries = new ArrayList<>(cacheEntry.entries);
                currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
                lastEpgChannelId = channelIdentity;
                lastEpgLoadTime = cacheEntry.timestamp;

                if (epgAdapter != null && epgContainer != null) {
                    epgAdapter.updateEntries(cacheEntry.entries);
                    setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_cache_hit");
                    setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "epg_cache_hit");
                    if (recyclerViewEpg != null) {
                        setTrackedVisibility(recyclerViewEpg, View.VISIBLE, "epg_list", "epg_cache_hit");
                        recyclerViewEpg.post(() -> recyclerViewEpg.smoothScrollToPosition(0));
                    }
                }

                XtreamCodesService.EpgEntry current = findCurrentEpgEntry(cacheEntry.entries);
                XtreamCodesService.EpgEntry next = findNextEpgEntry(cacheEntry.entries, current);
                logEpgFetchResult(channel, "cache_hit", cacheEntry.entries.size(), cacheEntry.entries.size(),
                        current != null, next != null, "cache");
                updateChannelInfoBar(false, "epg_cache_hit");
                return;
            }

            // Only an expired entry reaches this point; it is removed so a failed reload cannot
            // serve it again.
            if (cacheEntry != null) {
                epgLruCache.remove(channelIdentity);
            }
        }

        // The view checks come after the cache lookup, so a cache hit still updates lastEpgEntries
        // and the info bar even when the EPG views are not bound.
        if (epgContainer == null) {
            return;
        }

        if (recyclerViewEpg == null)
            return;
        if (epgAdapter == null)
            return;

        setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_load_start");
        setTrackedVisibility(epgLoadingView, View.VISIBLE, "epg_loading", "epg_load_start");
        setTrackedVisibility(recyclerViewEpg, View.GONE, "epg_list", "epg_load_start");

        XtreamDataManager manager = XtreamDataManager.getInstance(getContext());
        if (manager == null) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "xtream_manager_null");
            return;
        }

        XtreamCodesService service = manager.getXtreamService();
        if (service == null) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "xtream_service_null");
            return;
        }

        String epgChannelId = channel.getEpgChannelId();
        String streamId = channel.getId();
        // A stream id or an EPG channel id is enough; only a channel with both null or empty is
        // rejected.
        boolean hasValidIdentifier = (streamId != null && !streamId.isEmpty())
                || (epgChannelId != null && !epgChannelId.isEmpty());
        if (!hasValidIdentifier) {
            scheduledEpgChannelIdentity = null;
            hideEpgPanel(true);
            logEpgFetchResult(channel, "unavailable", 0, 0, false, false, "missing_identifiers");
            return;
        }

        if (tvEpgTitle != null && channel.getTitle() != null) {
            tvEpgTitle.setText("Programação - " + channel.getTitle());
        }

        // Token para descartar respostas de requisições antigas
        long requestId = epgRequestToken.incrementAndGet();
        // Marks which channel has a pending load; every path that ends this request (success,
        // empty, error, rejection) clears it back to null.
        scheduledEpgChannelIdentity = channelIdentity;

        // 24 is passed to the service as a request parameter; what it limits is decided inside the
        // service.
        service.getEpgForChannel(streamId, epgChannelId, 24, new XtreamCodesService.EpgCallback() {
            @Override
            public void onSuccess(List<XtreamCodesService.EpgEntry> entries) {
                // The callback may arrive after a newer channel was requested; comparing against
                // the live token drops any response that is no longer the latest request.
                if (requestId != epgRequestToken.get()) {
                    logEpgFetchResult(
                            channel,
                            "stale_discarded",
                            entries != null ? entries.size() : 0,
                            0,
                            false,
                            false,
                            "token_mismatch_before_process");
                    return;
                }

                // Skips scheduling background work once the UI is gone. In this branch the pending
                // identity is left set, unlike in the main-thread check further down.
                if (!isEpgUiAvailable()) {
                    logEpgUiDestroyedSkip(channel, requestId, "network_callback");
                    return;
                }

                ExecutorService executor = getOrCreateEpgExecutor("epg_fetch_success");
                if (executor == null) {
                    scheduledEpgChannelIdentity = null;
                    logEpgFetchResult(channel, "skipped", entries != null ? entries.size() : 0, 0, false, false,
                            "executor_unavailable");
                    return;
                }

                try {
                    executor.submit(() -> {
                        // The token is checked again on the background thread because another
                        // channel may have been requested while the task waited in the executor
                        // queue.
                        if (requestId != epgRequestToken.get()) {
                            logEpgFetchResult(
                                    channel,
                                    "stale_discarded",
                                    entries != null ? entries.size() : 0,
                                    0,
                                    false,
                                    false,
                                    "token_mismatch_background");
                            return;
                        }

                        EpgFilterResult filterResult = filterRelevantEpgEntries(entries);
                        logEpgFilterSummary(channel, filterResult);

                        mainHandler.post(() -> {
                            // This is the third check of the same token, after filtering and
                            // before touching views, since a newer request can start while
                            // filtering runs.
                            if (requestId != epgRequestToken.get()) {
                                logEpgFetchResult(
                                        channel,
                                        "stale_discarded",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        "token_mismatch_after_filter");
                                return;
                            }

                            if (!isEpgUiAvailable()) {
                                scheduledEpgChannelIdentity = null;
                                logEpgUiDestroyedSkip(channel, requestId, "main_callback");
                                return;
                            }

                            scheduledEpgChannelIdentity = null;

                            // An empty filtered result hides the panel and is not cached, so the
                            // next selection of this channel fetches again.
                            if (!filterResult.entries.isEmpty()) {
                                lastEpgEntries = new ArrayList<>(filterResult.entries);
                                currentEpgEntry = findCurrentEpgEntry(lastEpgEntries);
                                epgAdapter.updateEntries(filterResult.entries);
                                setTrackedVisibility(epgContainer, View.VISIBLE, "epg_container", "epg_result_success");
                                setTrackedVisibility(epgLoadingView, View.GONE, "epg_loading", "epg_result_success");
                                setTrackedVisibility(recyclerViewEpg, View.VISIBLE, "epg_list", "epg_result_success");
                                lastEpgChannelId = channelIdentity;
                                lastEpgLoadTime = System.currentTimeMillis();
                                if (channelIdentity != null) {
                                    // A copy of the entries is stored, so the cache does not share
                                    // a list with the adapter.
                                    epgLruCache.put(
                                            channelIdentity,
                                            new EpgCacheEntry(new ArrayList<>(filterResult.entries), lastEpgLoadTime));
                                }
                                logEpgFetchResult(
                                        channel,
                                        "success",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        filterResult.reason);

                                if (recyclerViewEpg != null) {
                                    recyclerViewEpg.post(() -> recyclerViewEpg.smoothScrollToPosition(0));
                                }
                            } else {
                                hideEpgPanel(true);
                                logEpgFetchResult(
                                        channel,
                                        "empty",
                                        filterResult.rawCount,
                                        filterResult.filteredCount,
                                        filterResult.hasCurrent,
                                        filterResult.hasNext,
                                        filterResult.reason);
                            }
                            updateChannelInfoBar(false, "epg_result");
                        });
                    });
                } catch (RejectedExecutionException rejectedExecutionException) {
                    scheduledEpgChannelIdentity = null;
                    Log.w("CanaisFragment", "EPG_EXECUTOR_CANCEL_PENDING reason=submit_rejected", rejectedExecutionException);
                    logEpgFetchResult(channel, "skipped", entries != null ? entries.size() : 0, 0, false, false,
                            "executor_rejected");
                }
            }

            @Override
            public void onError(String error) {
                if (requestId != epgRequestToken.get()) {
                    return;
                }

                if (!isEpgUiAvailable()) {
                    logEpgUiDestroyedSkip(channel, requestId, "error_callback");
                    return;
                }

                // getActivity() is not checked for null here; this relies on isEpgUiAvailable()
                // having just passed.
                getActivity().runOnUiThread(() -> {
                    if (!isEpgUiAvailable()) {
                        logEpgUiDestroyedSkip(channel, requestId, "error_callback_ui");
                        return;
                    }

                    scheduledEpgChannelIdentity = null;
                    hideEpgPanel(true);
                    logEpgFetchResult(channel, "error", 0, 0, false, false, error);
                });
            }
        });
    }

    /**
     * Returns the entry that covers now, with both ends inclusive. If none does, it returns the
     * closest entry that ends no more than 5 minutes before now or starts no more than 2 minutes
     * after it. Example: at 20:00 a show from 20:01 to 21:00 is chosen, with a distance of 1
     * minute. Server time is used when a context exists.
     */
    private XtreamCodesService.EpgEntry findCurrentEpgEntry(List<XtreamCodesService.EpgEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        long nowMs;
        if (getContext() != null) {
            nowMs = ServerTimeUtils.nowMs(getContext());
        } else {
            nowMs = System.currentTimeMillis();
        }

        XtreamCodesService.EpgEntry best = null;
        long bestDistance = Long.MAX_VALUE;

        for (XtreamCodesService.EpgEntry entry : entries) {
            if (entry == null) {
                continue;
            }

            if (entry.startTimestamp <= nowMs && nowMs <= entry.endTimestamp) {
                // An exact match returns at once, even if a later entry in the list would also
                // match.
                return entry;
            }

            // Sem programa exato: escolhe o mais próximo dentro da janela de tolerância
            long start = entry.startTimestamp;
            // A missing end (0 or negative) is treated as ending at its start, so the entry is
            // judged as a single point in time.
            long end = entry.endTimestamp > 0 ? entry.endTimestamp : start;
            boolean inFallbackWindow = end >= (nowMs - EPG_CURRENT_LOOKBACK_MS)
                    && start <= (nowMs + EPG_CURRENT_LOOKAHEAD_MS);
            if (!inFallbackWindow) {
                continue;
            }

            // The distance is 0 for an entry that spans now; a later start is measured to its
            // start, and an earlier one to its end.
            long distance = start > nowMs ? (start - nowMs) : Math.max(0, nowMs - end);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }

        return best;
    }

    /**
     * An entry with the same start and end as current is skipped. The first entry in list order
     * that starts at or after current's end minus 2 minutes is returned. If no entry qualifies,
     * the earliest entry that starts after now is returned. Example: current ends at 21:00, so an
     * entry starting at 20:58 already counts as next.
     */
    private XtreamCodesService.EpgEntry findNextEpgEntry(List<XtreamCodesService.EpgEntry> entries,
            XtreamCodesService.EpgEntry current) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        long nowMs;
        if (getContext() != null) {
            nowMs = ServerTimeUtils.nowMs(getContext());
        } else {
            nowMs = System.currentTimeMillis();
        }

        XtreamCodesService.EpgEntry nextFallback = null;
        // Without a current entry or its end time, the threshold falls back to now.
        long fallbackThresholdMs = current != null && current.endTimestamp > 0
                ? current.endTimestamp - EPG_CURRENT_LOOKAHEAD_MS
                : nowMs;

        for (XtreamCodesService.EpgEntry entry : entries) {
            if (entry == null) {
                continue;
            }

            if (current != null && entry.startTimestamp == current.startTimestamp
                    && entry.endTimestamp == current.endTimestamp) {
                continue;
            }

            // This returns on list order rather than on the earliest start, so the result depends
            // on the list being sorted by start time.
            if (entry.startTimestamp >= fallbackThresholdMs) {
                return entry;
            }

            if (entry.startTimestamp > nowMs) {
                if (nextFallback == null || entry.startTimestamp < nextFallback.startTimestamp) {
                    nextFallback = entry;
                }
            }
        }

        return nextFallback;
    }

    /**
     * Atualiza e exibe a barra de informações do canal
     */
    private void updateChannelInfoBar(boolean forceShow) {
        updateChannelInfoBar(forceShow, forceShow ? "force_show" : "state_refresh");
    }

    private void updateChannelInfoBar(boolean forceShow, String reason) {
        if (channelInfoBar == null)
            return;

        // Leaving fullscreen or having no channel hides the bar, stops its timers and clears the
        // signature, so the next show redraws everything.
        if (!isChannelFullscreen || currentPlaying == null) {
            channelInfoBar.setVisibility(View.GONE);
            stopLiveDotPulse();
            stopChannelInfoRefresh();
            lastOverlayStaticSignature = null;
            return;
        }

        boolean wasVisible = channelInfoBar.getVisibility() == View.VISIBLE;
        // Without forceShow, a hidden bar stays hidden; refreshes only update a bar that is
        // already visible.
        if (!forceShow && !wasVisible) {
            return;
        }

        if (forceShow && !wasVisible) {
            channelInfoBar.setVisibility(View.VISIBLE);
            startLiveDotPulse();
            wasVisible = true;
        }

        logDebug("CanaisFragment", "LIVE_OVERLAY_UPDATE_REASON reason=" + sanitizeLogReason(reason)
                + " forceShow=" + forceShow + " visible=" + wasVisible);

        // The cached current entry is preferred; the search is a fallback when it is null.
        XtreamCodesService.EpgEntry current = currentEpgEntry != null ? currentEpgEntry
                : findCurrentEpgEntry(lastEpgEntries);
        XtreamCodesService.EpgEntry next = findNextEpgEntry(lastEpgEntries, current);
        // With no current program, the first list entry is used for the title and time text, but
        // the live badge stays hidden.
        XtreamCodesService.EpgEntry summaryEntry = (current != null)
                ? current
                : (!lastEpgEntries.isEmpty() ? lastEpgEntries.get(0) : null);

        // Evita redesenhar o overlay quando nada mudou
        String currentOverlaySignature = buildOverlayStaticSignature(currentPlaying, current, summaryEntry, next);
        // If the signature is unchanged, the static fields are skipped, but the progress bar and
        // the periodic refresh still run.
        if (!forceShow && wasVisible && currentOverlaySignature.equals(lastOverlayStaticSignature)) {
            logDebug("CanaisFragment",
                    "LIVE_OVERLAY_SKIP_REDUNDANT_UPDATE reason=" + sanitizeLogReason(reason)
                            + " channel=" + safeChannelLabel(currentPlaying));
            updateChannelInfoProgress(current);
            startChannelInfoRefresh();
            return;
        }
        lastOverlayStaticSignature = currentOverlaySignature;

        if (tvWatchingProgram != null) {
            if (current != null && current.title != null && !current.title.trim().isEmpty()) {
                tvWatchingProgram.setText(current.title.trim().toUpperCase());
            } else {
                String channelTitle = currentPlaying.getTitle();
                tvWatchingProgram.setText(channelTitle != null ? channelTitle.toUpperCase() : "AO VIVO");
            }
        }

        String logoUrl = resolveChannelLogoUrl(currentPlaying);
        if (ivTopChannelLogo != null) {
            loadLogoIntoImageView(logoUrl, ivTopChannelLogo);
        }

        // Carregar logo do canal
        if (ivChannelInfoLogo != null) {
            loadLogoIntoImageView(logoUrl, ivChannelInfoLogo);
        }

        // Título do canal (remover marcadores de qualidade como FHD, HD, etc.)
        if (tvChannelInfoTitle != null) {
            String channelTitle = currentPlaying.getTitle();
            if (channelTitle != null) {
                channelTitle = channelTitle.replaceAll("(?i)\\s*(FHD|FULL\\s*HD|HD|SD|UHD|4K|1080P|720P|480P|2160P)\\s*",
                        "").trim();
            } else {
                channelTitle = "Canal";
            }
            // If stripping quality tags leaves nothing, for example a title that is only "HD", the
            // raw title is shown instead.
            if (channelTitle.isEmpty()) {
                channelTitle = currentPlaying.getTitle() != null ? currentPlaying.getTitle() : "Canal";
            }
            tvChannelInfoTitle.setText(channelTitle);
        }

        // Número do canal
        if (tvChannelNumber != null) {
            int idx = findGlobalChannelIndex(currentPlaying);
            if (idx != -1) {
                // The number is 1-based and padded to four digits; index 4 shows as "0005".
                tvChannelNumber.setText(String.format(Locale.US, "%04d", idx + 1));
            } else {
                tvChannelNumber.setText("----");
            }
        }

        // Programa atual (EPG) na barra de informações inferior
        if (tvChannelInfoProgram != null) {
            if (current != null && current.title != null && !current.title.trim().isEmpty()) {
                tvChannelInfoProgram.setText(current.title.trim());
            } else if (summaryEntry != null && summaryEntry.title != null && !summaryEntry.title.trim().isEmpty()) {
                tvChannelInfoProgram.setText(summaryEntry.title.trim());
            } else {
                tvChannelInfoProgram.setText("Programação indisponível");
            }
        }

        // Horário do programa na barra inferior
        if (tvChannelInfoTime != null) {
            if (summaryEntry != null && summaryEntry.startTimestamp > 0 && summaryEntry.endTimestamp > 0) {
                String timeRange = formatEpgTimeRange(summaryEntry);
                tvChannelInfoTime.setText(timeRange);
            } else {
                tvChannelInfoTime.setText("");
            }
        }

        if (tvLiveBadge != null) {
            tvLiveBadge.setVisibility(current != null ? View.VISIBLE : View.GONE);
        }

        // Próximo programa
        if (tvNextTime != null && tvNextLabel != null && tvNextProgram != null) {
            if (next != null && next.title != null && !next.title.trim().isEmpty()) {
                tvNextTime.setText(formatEpgTimeRange(next));
                tvNextTime.setVisibility(View.VISIBLE);

                tvNextLabel.setVisibility(View.VISIBLE);

                tvNextProgram.setText(next.title.trim());
                tvNextProgram.setVisibility(View.VISIBLE);
            } else {
                tvNextTime.setVisibility(View.GONE);
                tvNextLabel.setVisibility(View.GONE);

                tvNextProgram.setVisibility(View.GONE);
            }
        }

        // Barra de progresso do programa atual
        updateChannelInfoProgress(current);

        // Atualizar ícone de favorito
        updateFavIcon();

        // Atualizar badges de qualidade
        updateQualityBadges();

        if (wasVisible) {
            // The auto-hide and refresh timers are restarted only after a full redraw of a visible
            // bar.
            startChannelInfoAutoHide(true, reason);
            startChannelInfoRefresh();
        }
    }

    private void loadLogoIntoImageView(String logoUrl, ImageView target) {
        if (target == null) {
            return;
        }

        // Reaproveita a imagem já carregada quando a tag corresponde
        String normalizedUrl = isValidImageUrl(logoUrl) ? logoUrl.trim() : "overlay_placeholder";
        // The image is reused only if it is already drawn; a matching tag with no drawable still
        // reloads.
        if (normalizedUrl.equals(target.getTag()) && target.getDrawable() != null) {
            logDebug("CanaisFragment", "LIVE_OVERLAY_LOGO_REUSE target=" + target.getId() + " tag=" + normalizedUrl);
            return;
        }

        if (isValidImageUrl(logoUrl)) {
            // 72 dp converted to pixels and rounded, for example 144 px at density 2.0.
            int sizePx = (int) (72 * target.getContext().getResources().getDisplayMetrics().density + 0.5f);
            Glide.with(target.getContext())
                    .load(logoUrl)
                    .override(sizePx, sizePx)
                    .placeholder(R.drawable.live_free_placeholder)
                    .error(R.drawable.live_free_placeholder)
                    .fitCenter()
                    .dontAnimate()
                    .into(target);
            // The tag is set right after starting the load, so it names the requested URL even
            // while the placeholder is still showing.
            target.setTag(normalizedUrl);
        } else {
            target.setImageResource(R.drawable.live_free_placeholder);
            target.setTag("overlay_placeholder");
        }
    }
}
