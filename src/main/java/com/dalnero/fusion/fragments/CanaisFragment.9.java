package com.dalnero.fusion.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.AdultContentPolicy;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.ServerTimeUtils;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private ChannelAdapter adapterCategorias;
    private View channelInfoBar;
    private Runnable channelInfoHideRunnable;
    private Runnable channelInfoRefreshRunnable;
    private ContentItem currentPlaying;
    private ObjectAnimator liveDotPulseAnim;
    private PlayerView playerView;
    private ProgressBar progressChannelInfo;
    private TextView tvLiveBadge;
    private TextView tvQualityFHD;
    private TextView tvQualityHD;
    private TextView tvQualitySD;
    private TextView tvQualityUHD;
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>();
    private final Set<String> liveCategoryFetchInFlight = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> liveCategoryFetchCompleted = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean isHydratingChannels = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isChannelFullscreen = false;

    /**
     * Builds a signature of the static overlay content (channel, titles and time ranges)
     * so that unchanged overlays can be detected.
     */
    private String buildOverlayStaticSignature(ContentItem channel, XtreamCodesService.EpgEntry current,
            XtreamCodesService.EpgEntry displayEntry, XtreamCodesService.EpgEntry next) {
        // Each field is separated by "|" and missing parts become "none", so absent and empty
        // entries do not collide positionally.
        StringBuilder builder = new StringBuilder();
        builder.append(getChannelStableIdentity(channel)).append('|');
        builder.append(channel != null ? safeChannelLabel(channel) : "none").append('|');
        builder.append(current != null ? safeTitle(current.title) : "none").append('|');
        builder.append(displayEntry != null ? safeTitle(displayEntry.title) : "none").append('|');
        builder.append(displayEntry != null ? formatEpgTimeRange(displayEntry) : "none").append('|');
        builder.append(next != null ? safeTitle(next.title) : "none").append('|');
        return builder.append(next != null ? formatEpgTimeRange(next) : "none").toString();
    }

    private String safeTitle(String value) {
        return value != null ? value.trim() : "";
    }

    private void setupInfoButtonKeyHandler(View view) {
        if (view == null) return;
        view.setOnKeyListener((keyView, keyCode, event) -> {
            // Apenas processar ACTION_DOWN
            if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;

            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (channelInfoBar != null) {
                    channelInfoBar.setVisibility(View.GONE);
                }
                if (playerView != null) {
                    playerView.requestFocus();
                }
                // Back is consumed here, so it hides the overlay and returns focus to the player
                // instead of leaving the screen.
                return true;
            }
            return false;
        });
    }

    private void updateQualityBadges() {
        if (tvQualityFHD == null || tvQualityHD == null || tvQualitySD == null) return;

        if (currentPlaying == null) return;

        String name = currentPlaying.getTitle() != null ? currentPlaying.getTitle().toUpperCase() : "";
        
        // Reset selection
        if (tvQualityUHD != null) tvQualityUHD.setSelected(false);
        tvQualityFHD.setSelected(false);
        tvQualityHD.setSelected(false);
        tvQualitySD.setSelected(false);

        // Priority detection
        boolean isUHD = name.contains("UHD") || name.contains("4K") || name.contains("2160P");
        boolean isFHD = name.contains("FHD") || name.contains("FULL HD") || name.contains("1080P");
        boolean isHD  = name.contains("720P") || (name.contains("HD") && !isFHD && !isUHD);
        boolean isSD  = name.contains("SD") || name.contains("480P");

        // When there is no UHD view, a UHD title can still fall through to FHD or HD if the name
        // also matches those tiers.
        if (isUHD && tvQualityUHD != null) {
            tvQualityUHD.setSelected(true);
        } else if (isFHD) {
            tvQualityFHD.setSelected(true);
        } else if (isHD) {
            tvQualityHD.setSelected(true);
        } else if (isSD) {
            tvQualitySD.setSelected(true);
        }
        
        // Update text colors based on selection state for maximum visibility
        int activeColor = 0xFF1A1A1A; // Dark grey
        int inactiveColor = 0xFFFFD700; // Gold
        
        // A badge that is either focused or selected gets the dark text; all others get gold.
        int cUHD = (tvQualityUHD != null && (tvQualityUHD.isFocused() || tvQualityUHD.isSelected())) ? activeColor : inactiveColor;
        int cFHD = (tvQualityFHD.isFocused() || tvQualityFHD.isSelected()) ? activeColor : inactiveColor;
        int cHD  = (tvQualityHD.isFocused() || tvQualityHD.isSelected()) ? activeColor : inactiveColor;
        int cSD  = (tvQualitySD.isFocused() || tvQualitySD.isSelected()) ? activeColor : inactiveColor;

        if (tvQualityUHD != null) tvQualityUHD.setTextColor(cUHD);
        tvQualityFHD.setTextColor(cFHD);
        tvQualityHD.setTextColor(cHD);
        tvQualitySD.setTextColor(cSD);
    }

    private void updateChannelInfoProgress(XtreamCodesService.EpgEntry nowEntry) {
        if (progressChannelInfo == null) return;
        // A missing entry or one with zero or negative length hides the bar, which also avoids
        // dividing by zero below.
        if (nowEntry == null || nowEntry.endTimestamp <= nowEntry.startTimestamp) {
            progressChannelInfo.setVisibility(View.GONE);
            progressChannelInfo.setProgress(0);
            return;
        }
        // Server-corrected time is used when a context exists, so progress follows the provider's
        // clock.
        long nowMs = (getContext() != null)
                ? ServerTimeUtils.nowMs(getContext())
                : System.currentTimeMillis();
        if (nowMs < nowEntry.startTimestamp || nowMs > nowEntry.endTimestamp) {
            progressChannelInfo.setVisibility(View.GONE);
            progressChannelInfo.setProgress(0);
            return;
        }
        long total = nowEntry.endTimestamp - nowEntry.startTimestamp;
        // The value is an integer percentage of elapsed time. For example, 15 minutes into a
        // 60-minute show gives 25.
        int percent = (int) ((nowMs - nowEntry.startTimestamp) * 100L / total);
        progressChannelInfo.setProgress(Math.max(0, Math.min(100, percent)));
        progressChannelInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Inicia o auto-refresh periódico a cada 15 segundos enquanto o overlay estiver visível.
     */
    private void startChannelInfoRefresh() {
        // Refresh only runs in fullscreen. A pending runnable is never duplicated.
        if (mainHandler == null || !isChannelFullscreen) return;
        if (channelInfoRefreshRunnable != null) return; // já rodando

        channelInfoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The field is cleared before updating so that the update can schedule the next
                // tick; otherwise the guard above would block it.
                channelInfoRefreshRunnable = null;
                if (channelInfoBar != null && channelInfoBar.getVisibility() == View.VISIBLE) {
                    updateChannelInfoBar(false);
                } else {
                    stopChannelInfoRefresh();
                }
            }
        };
        // The refresh fires once after 15 s; repeating depends on the update re-arming it.
        mainHandler.postDelayed(channelInfoRefreshRunnable, 15000L);
    }

    /**
     * Cancela o auto-refresh do channel info overlay.
     */
    private void stopChannelInfoRefresh() {
        if (channelInfoRefreshRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(channelInfoRefreshRunnable);
            channelInfoRefreshRunnable = null;
        }
        if (channelInfoHideRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(channelInfoHideRunnable);
            channelInfoHideRunnable = null;
        }
    }

    private void startLiveDotPulse() {
        if (tvLiveBadge == null) return;
        // Any previous animator is cancelled first, so repeated calls never stack pulses.
        stopLiveDotPulse();
        liveDotPulseAnim = ObjectAnimator.ofFloat(tvLiveBadge, View.ALPHA, 1f, 0.4f);
        liveDotPulseAnim.setDuration(800);
        liveDotPulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        liveDotPulseAnim.setRepeatMode(ValueAnimator.REVERSE);
        liveDotPulseAnim.start();
    }

    private void stopLiveDotPulse() {
        if (liveDotPulseAnim != null) {
            liveDotPulseAnim.cancel();
            liveDotPulseAnim = null;
        }
    }


    private void startChannelInfoAutoHide(boolean force, String reason) {
        if (mainHandler == null || channelInfoBar == null || !isChannelFullscreen) return;
        // Without force, an existing hide timer is left alone. With force, it is replaced so the 7
        // s countdown restarts.
        if (!force && channelInfoHideRunnable != null) return;
        if (channelInfoHideRunnable != null) mainHandler.removeCallbacks(channelInfoHideRunnable);
        channelInfoHideRunnable = () -> {
            channelInfoHideRunnable = null;
            // The hide also stops the pulse animation and the refresh, so nothing keeps running
            // for a hidden overlay.
            if (channelInfoBar != null && isChannelFullscreen) {
                channelInfoBar.setVisibility(View.GONE);
                stopLiveDotPulse();
                stopChannelInfoRefresh();
            }
        };
        logDebug("CanaisFragment", "LIVE_OVERLAY_UPDATE_REASON reason=autohide_" + sanitizeLogReason(reason));
        mainHandler.postDelayed(channelInfoHideRunnable, 7000L);
    }

    /**
     * Images are tried in the order logo, server poster, poster, then cover. The result is null
     * when none passes validation.
     */
    private String resolveChannelLogoUrl(ContentItem channel) {
        if (channel == null) return null;
        String logo = channel.getLogo();
        if (isValidImageUrl(logo)) return logo;
        String serverPoster = channel.getServerPosterUrl();
        if (isValidImageUrl(serverPoster)) return serverPoster;
        String poster = channel.getPosterUrl();
        if (isValidImageUrl(poster)) return poster;
        String cover = channel.getCoverUrl();
        return isValidImageUrl(cover) ? cover : null;
    }

    private boolean isValidImageUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }

    private String formatEpgTimeRange(XtreamCodesService.EpgEntry entry) {
        try {
            // EPG timestamps are shifted by the server offset before being formatted in local
            // time, so the displayed times follow the server clock.
            long offset = getContext() != null ? ServerTimeUtils.getOffsetMs(getContext()) : 0;
            long startMs = entry.startTimestamp + offset;
            long endMs   = entry.endTimestamp   + offset;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return sdf.format(new Date(startMs)) + " - " + sdf.format(new Date(endMs));
        } catch (Exception e) {
            return "--:-- - --:--";
        }
    }

    private int findCategoryPosition(String categoryTitle) {
        if (categoryTitle == null || adapterCategorias == null) return -1;
        // The search is linear over adapter rows by exact title and returns -1 when the title is
        // absent.
        for (int i = 0; i < adapterCategorias.getItemCount(); i++) {
            if (categoryTitle.equals(adapterCategorias.getCategoryTitleAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean isAdultCategory(String categoryName) {
        // Validação híbrida: usar AdultContentPolicy centralizado
        return AdultContentPolicy.isAdultCategoryName(categoryName);
    }

    /**
     * Verificar se conteúdo é adulto.
     * Prioriza a categoria limpa (item.getGroup()).
     */
    private boolean isAdultContent(ContentItem item) {
        if (item == null) return false;
        
        String rawGroup = item.getGroup();
        if (rawGroup != null && !rawGroup.isEmpty()) {
            // A group in the form "Label | Category" is judged by the part after the first "|". A
            // numeric part is first mapped to its name when the id is known.
            if (rawGroup.contains("|")) {
                // Se o grupo vier no formato "Etiqueta | Categoria", extrai a categoria real
                String[] parts = rawGroup.split("\\|");
                if (parts.length > 1) {
                    String categoryToValidate = parts[1].trim();
                    // Se for numerico, tenta converter para nome
                    if (categoryToValidate.matches("\\d+") && categoryIdToNameMap.containsKey(categoryToValidate)) {
                        categoryToValidate = categoryIdToNameMap.get(categoryToValidate);
                    }
                    if (AdultContentPolicy.isAdultCategoryName(categoryToValidate)) {
                        return true;
                    }
                }
            } else if (rawGroup.matches("\\d+") && categoryIdToNameMap.containsKey(rawGroup)) {
                if (AdultContentPolicy.isAdultCategoryName(categoryIdToNameMap.get(rawGroup))) {
                    return true;
                }
            } else if (AdultContentPolicy.isAdultCategoryName(rawGroup.trim())) {
                return true;
            }
        }

        // Se não detectou pela categoria, usa a verificação do item
        return AdultContentPolicy.isAdultContent(item);
    }

    private void loadCategoryMap() {
        loadCategoryMap(null);
    }

    private void loadCategoryMap(Runnable onLoaded) {
        if (getContext() == null) return;
        XtreamCodesService xtream = XtreamDataManager.getInstance(getContext()).getXtreamService();
        if (xtream != null) {
            xtream.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                @Override
                public void onSuccess(List<XtreamCodesService.Category> categories) {
                    // The map is cleared before it is refilled, so readers may briefly see it
                    // empty. On error the previous map stays as it is.
                    categoryIdToNameMap.clear();
                    for (XtreamCodesService.Category cat : categories) {
                        categoryIdToNameMap.put(cat.id, cat.name);
                    }
                    // The callback only runs on the UI thread while the fragment is attached and
                    // its activity is not finishing.
                    if (onLoaded != null && isAdded()) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(onLoaded);
                        }
                    }
                }
                @Override
                public void onError(String error) {}
            });
        }
    }

    private String normalizeCategoryLookupKey(String value) {
        if (value == null) return "";
        // Accents are stripped after NFD decomposition, and then any non-alphanumeric run becomes
        // a single space.
        String base = CategoryGroupParser.displayName(value).trim().toLowerCase(Locale.ROOT);
        String normalized = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    private String normalizeCategoryExactKey(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Unlike the lookup key, this key keeps punctuation such as "+" and only tightens spaces
        // around it.
        try {
            normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        } catch (Exception ignored) {
        }
        return normalized
                .replaceAll("\\s+", " ")
                .replaceAll("\\s*\\+\\s*", "+")
                .trim();
    }

    private String resolveLiveCategoryId(String requestedCategory) {
        String requestedKey = normalizeCategoryExactKey(requestedCategory);
        if (requestedKey.isEmpty() || categoryIdToNameMap == null || categoryIdToNameMap.isEmpty()) return null;

        // The map is copied first so that both passes below iterate a stable view while a
        // categories callback may be clearing and refilling the shared map.
        Map<String, String> categorySnapshot = new HashMap<>(categoryIdToNameMap);
        // The first pass only accepts an exact match after trimming, lowercasing, stripping
        // accents and collapsing whitespace, so names like "Esportes + Extra" and "esportes+extra"
        // resolve to the same id.
        for (Map.Entry<String, String> entry : categorySnapshot.entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            if (requestedKey.equals(normalizeCategoryExactKey(name))) return id;
        }

        // A requested name containing "+" never falls through to the loose pass, because that pass
        // turns "+" into a space and could then match a different, shorter category by suffix.
        if (requestedKey.contains("+")) return null;

        // The loose pass compares display names reduced to lowercase ASCII letters and digits
        // separated by single spaces. It accepts equality or either key ending with the other, so
        // "br esportes" matches a category whose key is "esportes". The first such entry in map
        // order wins.
        String lookupKey = normalizeCategoryLookupKey(requestedCategory);
        if (lookupKey.isEmpty()) return null;
        for (Map.Entry<String, String> entry : categorySnapshot.entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            String candidate = normalizeCategoryLookupKey(name);
            if (candidate.isEmpty()) continue;
            if (lookupKey.equals(candidate) || lookupKey.endsWith(candidate) || candidate.endsWith(lookupKey)) {
                return id;
            }
        }
        return null;
    }

    private boolean shouldCompleteCategoryOnDemand(String categoryTitle, List<ContentItem> localItems) {
        if (categoryTitle == null || categoryTitle.trim().isEmpty()) return false;
        if (isAllChannelsCategory(categoryTitle) || "Favoritos".equals(categoryTitle)) return false;

        String categoryId = resolveLiveCategoryId(categoryTitle);
        // While a background LIVE sync runs and has already covered this category, local items are
        // enough and no on-demand fetch is asked for. This only applies when local items are
        // non-empty.
        if (CatalogSyncManager.isSyncingDomain("LIVE")
                && categoryId != null
                && CatalogSyncManager.isCategorySyncedByBackground("LIVE", categoryId)
                && localItems != null
                && !localItems.isEmpty()) {
            return false;
        }

        if (localItems != null && !localItems.isEmpty()) {
            int cachedSize = 0;
            Context prefsContext = getContext();
            if (prefsContext != null) {
                try {
                    cachedSize = prefsContext.getSharedPreferences("XtreamDataCache", Context.MODE_PRIVATE)
                            .getInt("last_channels_count", 0);
                } catch (Exception ignored) {
                }
            }
            // The loaded bucket counts as complete when it is non-empty and either no cached count
            // exists, or it holds at least max(80, 70% of the cached count). For example, a cached
            // count of 1000 needs 700 loaded channels, and a cached count of 50 still needs 80.
            int loadedBucketSize = todosCanais != null ? todosCanais.size() : 0;
            boolean bucketCoversCache = loadedBucketSize > 0
                    && (cachedSize <= 0 || loadedBucketSize >= Math.max(80, (int) (cachedSize * 0.70f)));
            // Even with enough channels loaded, an on-demand fetch is still allowed while
            // hydration is running, since the bucket may be partial.
            if (!isHydratingChannels && bucketCoversCache) {
                return false;
            }
        }

        Context context = getContext();
        boolean strictEnabled = MigrationFlags.isStrictCategoryRenderingEnabled(context);
        // When the on-demand flag is off, fetching only happens during hydration.
        if (!MigrationFlags.isStrictCategoryOnDemandEnabled(context) && !isHydratingChannels) return false;
        if (categoryId == null || categoryId.trim().isEmpty()) return false;
        // In strict rendering mode, a fetch already in flight keeps reporting true so the caller
        // keeps waiting instead of rendering a partial list. Otherwise, only categories not yet
        // completed are fetched.
        if (strictEnabled && liveCategoryFetchInFlight.contains(categoryId)) return true;
        return !liveCategoryFetchCompleted.contains(categoryId);
    }

    private void mergeOnDemandChannels(String categoryTitle, List<ContentItem> fetchedItems) {
        String requestedCategory = categoryTitle;
        String requestedCategoryId = resolveLiveCategoryId(requestedCategory);
        List<ContentItem> filtrados = filterFetchedChannelsForRequestedCategory(
                requestedCategory, requestedCategoryId, fetchedItems);
        List<ContentItem> existentes = canaisPorCategoria.get(requestedCategory);
        // A fetch that returns fewer matching items than the list already held never shrinks the
        // category. The local list is kept, and the choice is logged.
        if (existentes != null && existentes.size() > filtrados.size()) {
            MigrationFlags.log("CATEGORY_ON_DEMAND_KEEP_LOCAL domain=LIVE categoryId="
                    + requestedCategory + " localItems=" + existentes.size()
                    + " fetchedItems=" + filtrados.size());
            filtrados = existentes;
        }
        canaisPorCategoria.put(requestedCategory, filtrados);
        // The all-channels bucket is rebuilt after every merge so that it reflects the updated
        // category.
        refreshAllChannelsBucketFromCategories();
    }

    private List<ContentItem> filterFetchedChannelsForRequestedCategory(
            String requestedCategory,
            String requestedCategoryId,
            List<ContentItem> fetchedItems) {
        List<ContentItem> source = fetchedItems != null ? fetchedItems : new ArrayList<>();
        // Without a resolved id there is nothing to filter on, so every fetched item is kept as a
        // copy of the source list.
        if (source.isEmpty() || requestedCategoryId == null || requestedCategoryId.trim().isEmpty()) {
            return new ArrayList<>(source);
        }

        String requestedKey = normalizeCategoryExactKey(requestedCategory);
        List<ContentItem> matches = new ArrayList<>();
        for (ContentItem item : source) {
            if (item == null) continue;
            String rawGroup = item.getGroup() != null ? item.getGroup().trim() : "";
            // Items with no group cannot contradict the request, so they are kept.
            if (rawGroup.isEmpty()) {
                matches.add(item);
                continue;
            }
            CategoryGroupParser.Parsed parsed = CategoryGroupParser.parse(rawGroup);
            String itemCategoryId = parsed.id;
            String itemCategoryName = parsed.name;
            // An item matches by parsed id, by a raw group equal to the id, or by an
            // exact-normalized category name.
            boolean idMatch = requestedCategoryId.equals(itemCategoryId)
                    || requestedCategoryId.equals(rawGroup);
            boolean nameMatch = !requestedKey.isEmpty()
                    && requestedKey.equals(normalizeCategoryExactKey(itemCategoryName));
            if (idMatch || nameMatch) {
                matches.add(item);
            }
        }

        if (!matches.isEmpty()) {
            if (matches.size() < source.size()) {
                MigrationFlags.log("CATEGORY_ON_DEMAND_FILTERED domain=LIVE categoryId="
                        + requestedCategoryId + " fetchedItems=" + source.size()
                        + " keptItems=" + matches.size());
            }
            return matches;
        }

        // Nenhum item casou após o parse: confia no ID pedido e reescreve o grupo
        String canonicalGroup = CategoryGroupParser.toCanonical(requestedCategoryId, requestedCategory);
        for (ContentItem item : source) {
            if (item != null) item.setGroup(canonicalGroup);
        }
        MigrationFlags.log("CATEGORY_ON_DEMAND_TRUST_ID domain=LIVE categoryId="
                + requestedCategoryId + " fetchedItems=" + source.size()
                + " reason=no_category_match_after_parse");
        return new ArrayList<>(source);
    }

}
