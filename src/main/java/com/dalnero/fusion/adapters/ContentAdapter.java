/*
 * Shows a list of content items as poster cards in a RecyclerView. For each item it picks one
 * image URL, loads it with Glide at a fixed decode size, and attaches focus, click, long-click and
 * D-pad handling to the card. The list lives in an AsyncListDiffer keyed by id and type (or by
 * title), and every handler looks its item up in the differ's current list at event time. The
 * layout resource given at construction drives most branches: decode size, crop mode, rounded
 * outlines, focus scale, ranking numbers and the progress strip. Each image load reports to this
 * adapter's telemetry session and to TmdbImageGate, and one shared timestamp drops activations
 * that come within 450 ms of the last handled one.
 */
package com.dalnero.fusion.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.WatchProgressManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {
    private static final String TAG = "ContentAdapter";
    /**
     * Only shouldLogSummary reads this: a summary becomes due the first time total loads reach 20
     * while the last logged summary was below 20.
     */
    private static final int GRID_TELEMETRY_SAMPLE_LIMIT = 20;
    /**
     * Loads that finish at or after this many milliseconds count in slowLoads and trigger the
     * IMAGE_GRID_BIND_SLOW warning.
     */
    private static final long GRID_TELEMETRY_SLOW_MS = 120L;
    /**
     * Shared by all adapters in the process: each constructor takes the next value with
     * getAndIncrement, so the first adapter built gets session id 1, the second gets 2, and so on.
     */
    private static final AtomicInteger GRID_SESSION_SEQUENCE = new AtomicInteger(1);
    private static volatile boolean glideOverrideLogged = false;
    /**
     * Minimum gap between two handled activations. Touch clicks and remote confirm keys both check
     * it through canHandleClickNow, so they share one window.
     */
    private static final long CLICK_DEBOUNCE_MS = 450L;

    /**
     * Holds the list on display. Items, counts, ids and handler lookups are all read from
     * getCurrentList, which changes only when a submitted diff is committed.
     */
    private final AsyncListDiffer<ContentItem> differ;
    private Context context;
    /**
     * When false, TMDB poster URLs are skipped and there is no fallback to backdrop or logo.
     */
    private boolean allowTmdb;
    private String favoritePrefix = "";
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    private OnItemFocusChangeListener focusChangeListener;
    /**
     * Only applyRoundedClipToPosterCard reads this. Home poster and channel layouts round their
     * image in a separate branch whatever its value.
     */
    private boolean useRoundedCorners = true;
    /**
     * Set once in the constructor from the layout. When true, updateList rebinds every row after
     * each diff.
     */
    private boolean isRankingLayout = false;
    /**
     * Set only by the constructor. It selects the inflated layout and almost every branch in
     * binding.
     */
    private int itemLayoutResId = R.layout.item_content;
    /**
     * Decode width and height handed to Glide's override. Channel cards use the channel dimens;
     * every other layout uses the home card dimens.
     */
    private final int targetWidthPx;
    private final int targetHeightPx;
    /**
     * One session per adapter. Every Glide listener this adapter creates records into it.
     */
    private final GridTelemetrySession gridTelemetrySession = new GridTelemetrySession();
    /**
     * When true, there is no backdrop or logo fallback, some layouts get centerCrop, the
     * card-level rounded clip is off for three layouts, and the focus scale drops to 1.04 outside
     * the home layouts.
     */
    private final boolean skipWideImageFallback;
    private final int gridSessionId;
    /**
     * Resource entry name of the item layout, or "content_grid" if that lookup throws. It only
     * appears in log lines.
     */
    private final String adapterOrigin;
    /**
     * Time of the last handled activation, in elapsedRealtime milliseconds. It starts at 0, so the
     * first activation is measured against boot time and passes.
     */
    private long lastClickHandledAtMs = 0L;

    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    public interface OnItemFocusChangeListener {
        void onItemFocusChange(ContentItem item, boolean hasFocus);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ContentItem item);
    }

    /** Navegação D-pad entre linhas da Home. */
    public interface OnHomeRowDpadListener {
        /** @return true se consumiu o evento. */
        boolean onDpadVertical(RecyclerView hostRecyclerView, int keyCode);

        /**
         * Defaults to false, so a listener that only handles vertical moves leaves horizontal keys
         * to focus search and the left-edge jump.
         */
        default boolean onDpadHorizontal(RecyclerView hostRecyclerView, int keyCode) {
            return false;
        }
    }

    /**
     * The key handlers read this field when a key arrives, so setting it after cards are bound
     * still affects them.
     */
    public void setOnHomeRowDpadListener(OnHomeRowDpadListener listener) {
        this.homeRowDpadListener = listener;
    }

    /**
     * When null, vertical keys are not consumed and horizontal keys use only focus search and the
     * left-edge jump to the nav view.
     */
    private OnHomeRowDpadListener homeRowDpadListener;

    /**
     * Walks up from the view itself, so a RecyclerView passed in is returned as-is. Returns null
     * once a parent is not a View, for example at the window root or on a detached view.
     */
    private static RecyclerView findAncestorRecyclerView(View from) {
        View v = from;
        while (v != null) {
            if (v instanceof RecyclerView) {
                return (RecyclerView) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return null;
    }

    /**
     * Identifies the home section arrow buttons by id, so horizontal focus search on a card will
     * not land on them.
     */
    private static boolean isHomeSectionNavArrow(View view) {
        if (view == null) {
            return false;
        }
        int id = view.getId();
        return id == R.id.btn_nav_lancamentos
                || id == R.id.btn_nav_series
                || id == R.id.btn_nav_destaques;
    }

    /**
     * The shorter constructors chain down to the full one with defaults: allowTmdb false, rounded
     * corners on, item_content layout, wide-image fallback allowed.
     */
    public ContentAdapter(List<ContentItem> items, Context context) {
        this(items, context, false);
    }

    public ContentAdapter(List<ContentItem> items, Context context, boolean allowTmdb) {
        this(items, context, allowTmdb, true);
    }

    public ContentAdapter(List<ContentItem> items, Context context, boolean allowTmdb, boolean useRoundedCorners) {
        this(items, context, allowTmdb, useRoundedCorners, R.layout.item_content);
    }

    public ContentAdapter(List<ContentItem> items, Context context, boolean allowTmdb, boolean useRoundedCorners, int itemLayoutResId) {
        this(items, context, allowTmdb, useRoundedCorners, itemLayoutResId, false);
    }

    /**
     * The layout-derived fields are set before the differ exists. The starting list is copied and
     * submitted only when non-empty, so a null or empty list leaves getItemCount at 0.
     */
    public ContentAdapter(List<ContentItem> items, Context context, boolean allowTmdb, boolean useRoundedCorners, int itemLayoutResId, boolean skipWideImageFallback) {
        this.context = context;
        this.allowTmdb = allowTmdb;
        this.useRoundedCorners = useRoundedCorners;
        this.itemLayoutResId = itemLayoutResId;
        this.skipWideImageFallback = skipWideImageFallback;
        this.isRankingLayout = itemLayoutResId == R.layout.item_ranking;
        this.gridSessionId = GRID_SESSION_SEQUENCE.getAndIncrement();
        this.adapterOrigin = resolveAdapterOrigin(context, itemLayoutResId);
        // Stable ids require getItemId to give the same value for the same item across
        // submissions; it is built from type and id, or title, below.
        setHasStableIds(true);
        if (itemLayoutResId == R.layout.item_home_channel) {
            this.targetWidthPx = context.getResources().getDimensionPixelSize(R.dimen.card_home_channel_width);
            this.targetHeightPx = context.getResources().getDimensionPixelSize(R.dimen.card_home_channel_height);
        } else {
            this.targetWidthPx = context.getResources().getDimensionPixelSize(R.dimen.card_home_width);
            this.targetHeightPx = context.getResources().getDimensionPixelSize(R.dimen.card_home_height);
        }
        
        // The differ computes diffs off the main thread and dispatches the updates to this
        // adapter.
        differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<ContentItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                // ✅ Comparação por ID e Type (título quando falta ID)
                String oldId = oldItem.getId();
                String newId = newItem.getId();
                // If either id is null, the titles decide alone. For example, two items with null
                // ids both titled "Matrix" count as the same item even when their types differ.
                if (oldId == null || newId == null) {
                    return safe(oldItem.getTitle()).equals(safe(newItem.getTitle()));
                }
                return oldId.equals(newId) && safe(oldItem.getType()).equals(safe(newItem.getType()));
            }

            @Override
            public boolean areContentsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                // ✅ Compara título, poster e poster do servidor
                String oldTitle = safe(oldItem.getTitle());
                String newTitle = safe(newItem.getTitle());
                String oldPoster = safe(oldItem.getPosterUrl());
                String newPoster = safe(newItem.getPosterUrl());
                String oldServerPoster = safe(oldItem.getServerPosterUrl());
                String newServerPoster = safe(newItem.getServerPosterUrl());
                // Only title, poster and server poster are compared. A change in backdrop, logo or
                // favorite state alone does not rebind the row.
                return oldTitle.equals(newTitle) && 
                       oldPoster.equals(newPoster) && 
                       oldServerPoster.equals(newServerPoster);
            }

            // Maps null to "", so a null field and an empty one compare equal.
            private String safe(String s) {
                return s == null ? "" : s;
            }
        });
        
        if (items != null && !items.isEmpty()) {
            // The copy keeps later changes to the caller's list away from the list the differ
            // diffs against.
            differ.submitList(new ArrayList<>(items));
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get NO_ID instead of throwing.
        if (position < 0 || position >= differ.getCurrentList().size()) {
            return RecyclerView.NO_ID;
        }
        ContentItem item = differ.getCurrentList().get(position);
        String id = item.getId();
        // Without an id the title's hash is used, or the position itself when the title is null.
        // For example, a title of "Up" gives "Up".hashCode(), whatever the row's position.
        if (id == null || id.isEmpty()) {
            String title = item.getTitle();
            return title != null ? title.hashCode() : position;
        }
        String type = item.getType() != null ? item.getType() : "";
        // Type and id are joined with "|" before hashing, so id "42" of type "movie" hashes
        // "movie|42" and gets a different id from the same id with another type.
        return (type + "|" + id).hashCode();
    }

    // ✅ Atualização da lista (assíncrona via DiffUtil)
    public void updateList(List<ContentItem> newItems) {
        // A null list becomes an empty one, which clears the grid once the diff commits.
        List<ContentItem> safeNewItems = newItems != null ? new ArrayList<>(newItems) : new ArrayList<>();
        // Ranking rows show their position, so every row is rebound once the new list is in.
        differ.submitList(safeNewItems, isRankingLayout ? () -> notifyItemRangeChanged(0, getItemCount()) : null);
    }

    /**
     * Returns null for out-of-range positions, and when the differ's list is null.
     */
    public ContentItem getItemAt(int position) {
        List<ContentItem> current = differ.getCurrentList();
        if (current == null || position < 0 || position >= current.size()) {
            return null;
        }
        return current.get(position);
    }

    /**
     * Localiza a posição de um item por id ou título.
     */
    public int findPositionByIdOrTitle(String id, String title) {
        // Looks at ids first over the whole list, then at titles; the first match wins and type is
        // ignored. An empty id goes straight to the title pass, and no match returns NO_POSITION.
        List<ContentItem> current = differ.getCurrentList();
        if (current == null || current.isEmpty()) return RecyclerView.NO_POSITION;
        if (id != null && !id.isEmpty()) {
            for (int i = 0; i < current.size(); i++) {
                ContentItem it = current.get(i);
                if (it != null && id.equals(it.getId())) {
                    return i;
                }
            }
        }
        if (title != null && !title.isEmpty()) {
            for (int i = 0; i < current.size(); i++) {
                ContentItem it = current.get(i);
                if (it != null && title.equals(it.getTitle())) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored: every row inflates the layout chosen at construction.
        View view = LayoutInflater.from(context).inflate(itemLayoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a position that no longer exists in the differ's current list.
        if (position < 0 || position >= differ.getCurrentList().size()) {
            return;
        }
        ContentItem item = differ.getCurrentList().get(position);

        if (holder.textTitle != null) {
            String title = item.getTitle();
            if (title != null) {
                holder.textTitle.setText(title);
            }
            // Channel cards hide the title when any of server poster, poster or logo passes
            // validation, and show it when none does.
            if (itemLayoutResId == R.layout.item_home_channel) {
                boolean hasArt = isValidUrl(item.getServerPosterUrl())
                        || isValidUrl(item.getPosterUrl())
                        || isValidUrl(item.getLogo());
                holder.textTitle.setVisibility(hasArt ? View.GONE : View.VISIBLE);
            }
        }
        if (holder.favoriteIcon != null) {
            // Looks up favorite state with the same key that setFavoritePrefix shapes.
            boolean isFav = FavoritesManager.getInstance(context).isFavorite(buildFavoriteKey(item));
            holder.favoriteIcon.setVisibility(isFav ? View.VISIBLE : View.GONE);
        }

        // Only layouts with a ranking number view enter here; the others have a null field.
        if (holder.textRankingNumber != null) {
            // Rank is 1-based and follows the adapter position; updateList rebinds every ranking
            // row, so a shifted row shows its new number.
            holder.textRankingNumber.setText(String.valueOf(position + 1));
            holder.textRankingNumber.setVisibility(View.VISIBLE);
        }

        // URL choice in order: a valid server poster; then a valid poster that is not TMDB, or any
        // valid poster when allowTmdb is set. For example, with no server poster, a TMDB poster
        // and allowTmdb false, nothing is chosen and the backdrop branch below is skipped too.
        String proxyUrl = null;
        String serverPosterUrl = item.getServerPosterUrl();
        if (isValidUrl(serverPosterUrl)) {
            proxyUrl = serverPosterUrl;
        }
        String fallbackPoster = null;
        if (proxyUrl == null) {
            String posterUrl = item.getPosterUrl();
            if (isValidUrl(posterUrl) && (!isTmdbUrl(posterUrl) || allowTmdb)) {
                fallbackPoster = posterUrl;
            }
        }
        // Fallback padrão para backdrop se poster indisponível.
        // Com skipWideImageFallback, não cai em imagem 16:9.
        if (proxyUrl == null && fallbackPoster == null && allowTmdb && !skipWideImageFallback) {
            if (isValidUrl(item.getBackdropUrl())) {
                fallbackPoster = item.getBackdropUrl();
            } else if (isValidUrl(item.getLogo())) {
                fallbackPoster = item.getLogo();
            }
        }

        String finalUrl = proxyUrl != null ? proxyUrl : fallbackPoster;
        // While TmdbImageGate reports TMDB as unreachable, each candidate passes through
        // nonTmdbOrNull and the gate picks among what is left. If it returns null, the URL chosen
        // above is kept.
        if (TmdbImageGate.isUnreachable()) {
            String nonTmdbUrl = TmdbImageGate.pickLoadUrl(null,
                    nonTmdbOrNull(item.getServerPosterUrl()),
                    nonTmdbOrNull(item.getPosterUrl()),
                    nonTmdbOrNull(item.getBackdropUrl()),
                    nonTmdbOrNull(item.getLogo()));
            if (nonTmdbUrl != null) {
                finalUrl = nonTmdbUrl;
            }
        }

        // The tag holds the URL of the last load started on this view. The same URL with a
        // drawable present skips reloading; only outline, selected state and progress are
        // refreshed. Focus, click and key listeners from the earlier full bind stay attached and
        // resolve their item by binding position.
        Object currentTag = holder.imagePoster.getTag();
        String currentLoadedUrl = currentTag instanceof String ? (String) currentTag : null;
        boolean alreadyLoaded = isValidUrl(finalUrl)
                && finalUrl.equals(currentLoadedUrl)
                && holder.imagePoster.getDrawable() != null;
        if (alreadyLoaded) {
            if ((itemLayoutResId == R.layout.item_home_poster || itemLayoutResId == R.layout.item_home_channel) && holder.imagePoster != null) {
                float radius = context.getResources().getDimension(R.dimen.home_poster_corner_radius);
                applyRoundedOutline(holder.imagePoster, radius);
            } else if (applyRoundedClipToPosterCard()) {
                float radiusPx = 22f * context.getResources().getDisplayMetrics().density;
                View outlineHost = (holder.cardContainer != null) ? holder.cardContainer : holder.itemView;
                applyRoundedOutline(outlineHost, radiusPx);
            } else {
                clearPosterRoundedOutline(holder);
            }
            View selectedHost = (holder.cardContainer != null) ? holder.cardContainer : holder.itemView;
            selectedHost.setSelected(selectedHost.hasFocus());
            bindProgressStrip(holder, item);
            return;
        }

        try {
            // Cancels any request still pending on this view before starting a new load or setting
            // the placeholder. Any exception from Glide is ignored.
            Glide.with(context).clear(holder.imagePoster);
        } catch (Exception ignored) {
        }

        if (isValidUrl(finalUrl)) {
            try {
                // Start time for the elapsed figure both telemetry callbacks report.
                long bindStartMs = SystemClock.elapsedRealtime();
                String itemSummary = summarizeItem(item);
                logGridBindStart(position, itemSummary);
                // The gate may rewrite the URL. The tag still stores finalUrl, so the skip check
                // above compares unresolved URLs.
                String resolvedUrl = TmdbImageGate.resolveLoadUrl(finalUrl);
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. The override decodes to
                // the card's target size whatever the view measures.
                RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                        .load(resolvedUrl)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .placeholder(R.drawable.placeholderfs)
                        .error(R.drawable.placeholderfs)
                        // ✅ Tamanho fixo de decode.
                        .override(targetWidthPx, targetHeightPx);

                // When the gate says so, Glide only reads from its caches, and a cache miss ends
                // in the error drawable.
                if (TmdbImageGate.shouldOnlyUseDiskCache(resolvedUrl)) {
                    requestBuilder = requestBuilder.onlyRetrieveFromCache(true);
                }

                // centerCrop applies only to continue-watching and home-poster cards with the wide
                // fallback off. Channel cards letterbox with fitCenter, and other layouts keep the
                // view's own scale type.
                if (skipWideImageFallback && (itemLayoutResId == R.layout.item_continue_watching || itemLayoutResId == R.layout.item_home_poster)) {
                    requestBuilder = requestBuilder.centerCrop();
                } else if (itemLayoutResId == R.layout.item_home_channel) {
                    requestBuilder = requestBuilder.fitCenter();
                }
                // RESOURCE caches the decoded, transformed image on disk. The listener returns
                // false in both callbacks, so Glide still sets the image or the error drawable.
                requestBuilder.dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(false)
                        .listener(createGridTelemetryListener(holder, position, itemSummary, resolvedUrl, bindStartMs))
                        .into(holder.imagePoster);
                // Tag and drawable together decide the skip above. After a failed load the error
                // placeholder is the drawable, so a rebind with the same URL also skips until
                // onViewRecycled clears the tag.
                holder.imagePoster.setTag(finalUrl);
            } catch (Exception e) {
                // Clearing the tag makes the next bind of this holder try the load again.
                Log.e(TAG, "Erro ao carregar imagem: " + e.getMessage(), e);
                holder.imagePoster.setImageResource(R.drawable.placeholderfs);
                holder.imagePoster.setTag(null);
            }
        } else {
            // No usable URL: show the placeholder, and clear the tag so no later URL matches it.
            holder.imagePoster.setImageResource(R.drawable.placeholderfs);
            holder.imagePoster.setTag(null);
        }

        // Rounded corners
        if ((itemLayoutResId == R.layout.item_home_poster || itemLayoutResId == R.layout.item_home_channel) && holder.imagePoster != null) {
            float radius = context.getResources().getDimension(R.dimen.home_poster_corner_radius);
            applyRoundedOutline(holder.imagePoster, radius);
            if (holder.cardContainer != null) {
                // Arredondamento só na imagem; o card não recorta.
                holder.cardContainer.setClipToOutline(false);
                holder.cardContainer.setOutlineProvider(null);
            }
        } else {
        if (applyRoundedClipToPosterCard()) {
            // Other layouts clip a 22 dp radius on the card container, or on the root when there
            // is none. At density 2.0 that is 44 px.
            float radiusPx = 22f * context.getResources().getDisplayMetrics().density;
            View outlineHost = (holder.cardContainer != null) ? holder.cardContainer : holder.itemView;
            applyRoundedOutline(outlineHost, radiusPx);
        } else {
            clearPosterRoundedOutline(holder);
        }
        }

        // Focus and click handling live on the card container when the layout has one, otherwise
        // on the root view.
        View cardHost = (holder.cardContainer != null) ? holder.cardContainer : holder.itemView;
        // ✅ Configura foco e clique do card.
        TouchFocusUtils.setupClickableFocus(cardHost, context);
        // Desativa o highlight de foco padrão do sistema.
        if (Build.VERSION.SDK_INT >= 26) {
            cardHost.setDefaultFocusHighlightEnabled(false);
        }
        // Sincroniza o estado selected com o foco.
        cardHost.setSelected(cardHost.hasFocus());

        // Replaced on every full bind. Home layouts raise the container to 8 dp elevation while
        // focused. Only focus gain reaches focusChangeListener; focus loss is never reported.
        cardHost.setOnFocusChangeListener((v, hasFocus) -> {
            // Atualiza o estado selected conforme o foco.
            v.setSelected(hasFocus);

            if (itemLayoutResId == R.layout.item_home_poster || itemLayoutResId == R.layout.item_home_channel) {
                if (holder.cardContainer != null) {
                    float density = context.getResources().getDisplayMetrics().density;
                    holder.cardContainer.setElevation(hasFocus ? (8f * density) : 0f);
                }
            }

            float scale = resolveFocusScale();

            if (hasFocus) {
                // Scale comes from resolveFocusScale, and the 140 ms animation runs on the root
                // view even when the listener sits on the container.
                holder.itemView.animate().scaleX(scale).scaleY(scale).setDuration(140).start();
                holder.itemView.setZ(8f);
            } else {
                holder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                holder.itemView.setZ(0f);
            }
            
            // ✅ Notifica o listener quando o item ganha foco
            int currentPosition = holder.getBindingAdapterPosition();
            if (hasFocus && focusChangeListener != null &&
                currentPosition >= 0 && currentPosition < differ.getCurrentList().size()) {
                ContentItem focusedItem = differ.getCurrentList().get(currentPosition);
                if (focusedItem != null) {
                    focusChangeListener.onItemFocusChange(focusedItem, true);
                }
            }
        });

        // Checks listener, position and item before the debounce, so a click that fails those
        // checks does not move the debounce timestamp.
        cardHost.setOnClickListener(v -> {
            int clickPosition = holder.getBindingAdapterPosition();
            Log.d(TAG, "▶️ Item clicado na posição: " + clickPosition);
            
            if (listener != null && clickPosition >= 0 && clickPosition < differ.getCurrentList().size()) {
                ContentItem clickedItem = differ.getCurrentList().get(clickPosition);
                if (clickedItem != null) {
                    if (!canHandleClickNow()) {
                        return;
                    }
                    Log.d(TAG, "▶️ Abrindo detalhes de: " + clickedItem.getTitle());
                    listener.onItemClick(clickedItem);
                } else {
                    Log.e(TAG, "❌ Item clicado é null");
                }
            } else {
                Log.e(TAG, "❌ Listener é null ou posição inválida");
            }
        });

        // Only ACTION_DOWN is handled; key-up events return false and go on to the default
        // handling.
        cardHost.setOnKeyListener((v, keyCode, event) -> {
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            boolean isChannelRow = itemLayoutResId == R.layout.item_home_channel;
            // Horizontal order: the channel-row listener first; then focus search, skipping itself
            // and the section arrows; then the left-edge jump; then the listener again for any
            // row. The first step that returns true ends it.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (isChannelRow && homeRowDpadListener != null) {
                    RecyclerView rv = findAncestorRecyclerView(v);
                    if (rv != null && homeRowDpadListener.onDpadHorizontal(rv, keyCode)) {
                        return true;
                    }
                }
                int nextFocusId = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? View.FOCUS_RIGHT
                        : View.FOCUS_LEFT;
                View nextFocus = v.focusSearch(nextFocusId);
                if (nextFocus != null && nextFocus != v
                        && !isHomeSectionNavArrow(nextFocus)
                        && nextFocus.requestFocus()) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int pos = holder.getBindingAdapterPosition();
                    RecyclerView hostRv = findAncestorRecyclerView(v);
                    // The first card is position 0, or, while the binding position is unknown
                    // during a layout change, the child the RecyclerView reports at position 0.
                    boolean firstCard = pos == 0
                            || (hostRv != null
                            && pos == RecyclerView.NO_POSITION
                            && hostRv.getChildAdapterPosition(v) == 0);
                    // Only when the row cannot scroll further left, so a left press on an
                    // off-screen first card still scrolls.
                    if (firstCard && hostRv != null && !hostRv.canScrollHorizontally(-1)) {
                        if (homeRowDpadListener != null
                                && homeRowDpadListener.onDpadHorizontal(hostRv, keyCode)) {
                            return true;
                        }
                        // Unwraps ContextWrapper layers until an Activity turns up. The result of
                        // requestFocus on the inicio view becomes the key result.
                        Context ctx = v.getContext();
                        Activity act = null;
                        while (ctx instanceof ContextWrapper) {
                            if (ctx instanceof Activity) {
                                act = (Activity) ctx;
                                break;
                            }
                            ctx = ((ContextWrapper) ctx).getBaseContext();
                        }
                        if (act != null) {
                            View nav = act.findViewById(R.id.inicio);
                            if (nav != null && nav.isFocusable()) {
                                return nav.requestFocus();
                            }
                        }
                    }
                }
                // On a channel row, one left press at the first card can reach onDpadHorizontal at
                // three points, and the first true ends the handling.
                if (homeRowDpadListener != null) {
                    RecyclerView rv = findAncestorRecyclerView(v);
                    if (rv != null && homeRowDpadListener.onDpadHorizontal(rv, keyCode)) {
                        return true;
                    }
                }
                return false;
            }
            // Up and down are passed only to the row listener, with the nearest RecyclerView;
            // otherwise they are left to the system.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (homeRowDpadListener == null) {
                    return false;
                }
                RecyclerView rv = findAncestorRecyclerView(v);
                if (rv == null) {
                    return false;
                }
                return homeRowDpadListener.onDpadVertical(rv, keyCode);
            }
            // Confirm keys mirror the click path, but a press dropped by the debounce still
            // returns true. No listener or an invalid position falls through to false.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                int clickPosition = holder.getBindingAdapterPosition();
                Log.d(TAG, "▶️ Item ativado via controle remoto na posição: " + clickPosition);
                
                if (listener != null && clickPosition >= 0 && clickPosition < differ.getCurrentList().size()) {
                    ContentItem clickedItem = differ.getCurrentList().get(clickPosition);
                    if (clickedItem != null) {
                        if (!canHandleClickNow()) {
                            return true;
                        }
                        Log.d(TAG, "▶️ Abrindo detalhes de: " + clickedItem.getTitle());
                        listener.onItemClick(clickedItem);
                        return true;
                    }
                }
            }
            return false;
        });

        // After the listener runs, the row is rebound, so its favorite icon is read from
        // FavoritesManager again.
        cardHost.setOnLongClickListener(v -> {
            int clickPosition = holder.getBindingAdapterPosition();
            if (longClickListener != null && clickPosition >= 0 && clickPosition < differ.getCurrentList().size()) {
                ContentItem longClickedItem = differ.getCurrentList().get(clickPosition);
                if (longClickedItem != null) {
                    longClickListener.onItemLongClick(longClickedItem);
                    notifyItemChanged(clickPosition);
                    return true;
                }
            }
            return false;
        });

        // Runs last on the full path; the skip path calls it too, so progress updates even without
        // an image reload.
        bindProgressStrip(holder, item);
    }

    /**
     * Only continue-watching cards show progress, looked up by item id. The value is clamped to
     * 0..100, so 130 shows full and -5 hides the strip, as does a missing id or record.
     */
    private void bindProgressStrip(@NonNull ViewHolder holder, @NonNull ContentItem item) {
        if (holder.progressStrip == null) {
            return;
        }
        if (itemLayoutResId != R.layout.item_continue_watching) {
            holder.progressStrip.setVisibility(View.GONE);
            return;
        }
        int progress = 0;
        String itemId = item.getId();
        if (itemId != null && !itemId.isEmpty()) {
            WatchProgress watchProgress = WatchProgressManager.getInstance(context).getProgress(itemId);
            if (watchProgress != null) {
                progress = watchProgress.getProgressPercentage();
            }
        }
        progress = Math.max(0, Math.min(100, progress));
        holder.progressStrip.setProgress(progress);
        holder.progressStrip.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * For example, last handled at 1000 ms and now 1300: delta 300 is under 450, so it is dropped
     * and the timestamp stays, and a press at 1460 (delta 460) passes. Only handled presses move
     * the timestamp.
     */
    private boolean canHandleClickNow() {
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastClickHandledAtMs;
        if (delta < CLICK_DEBOUNCE_MS) {
            Log.d(TAG, "CLICK_DROP reason=debounce deltaMs=" + delta + " thresholdMs=" + CLICK_DEBOUNCE_MS);
            return false;
        }
        lastClickHandledAtMs = now;
        return true;
    }

    /**
     * Cancels the load and clears the tag, so a reused holder never matches the skip check and
     * always does a full bind.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.with(context).clear(holder.imagePoster);
        holder.imagePoster.setTag(null);
    }

    private String buildFavoriteKey(ContentItem item) {
        // An empty prefix is passed as null to the key builder.
        return FavoritesManager.buildFavoriteStringKey(item, favoritePrefix.isEmpty() ? null : favoritePrefix);
    }

    public void setFavoritePrefix(String prefix) {
        // Null is stored as "", which buildFavoriteKey treats as no prefix.
        this.favoritePrefix = prefix == null ? "" : prefix;
    }

    @Override
    public int getItemCount() {
        // Reflects only committed diffs, so right after updateList it may still report the old
        // size.
        return differ.getCurrentList().size();
    }

    private boolean isTmdbUrl(String url) {
        return ImageUrlValidator.isTmdbUrl(url);
    }

    private String nonTmdbOrNull(String url) {
        // Returns the URL only when it is valid and not TMDB. It feeds the gate's pick while TMDB
        // is unreachable.
        if (isValidUrl(url) && !isTmdbUrl(url)) {
            return url;
        }
        return null;
    }

    private boolean isValidUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }

    /**
     * Card-level rounding is off for details and ranking layouts, when rounded corners are
     * disabled, and for continue-watching, home-poster and channel cards when the wide fallback is
     * skipped.
     */
    private boolean applyRoundedClipToPosterCard() {
        if (itemLayoutResId == R.layout.item_content_details) {
            return false;
        }
        if (itemLayoutResId == R.layout.item_ranking) {
            return false;
        }
        if (!useRoundedCorners) {
            return false;
        }
        if (skipWideImageFallback
                && (itemLayoutResId == R.layout.item_continue_watching
                || itemLayoutResId == R.layout.item_home_poster
                || itemLayoutResId == R.layout.item_home_channel)) {
            return false;
        }
        return true;
    }

    /** Remove o clip arredondado do card e, em detalhes/ranking, da imagem. */
    private void clearPosterRoundedOutline(ViewHolder holder) {
        holder.itemView.setClipToOutline(false);
        holder.itemView.setOutlineProvider(null);
        if (holder.cardContainer != null) {
            holder.cardContainer.setClipToOutline(false);
            holder.cardContainer.setOutlineProvider(null);
        }
        // Only details and ranking layouts also clear the image outline; other layouts leave any
        // outline on the image as it was.
        if (holder.imagePoster != null
                && (itemLayoutResId == R.layout.item_content_details
                || itemLayoutResId == R.layout.item_ranking)) {
            holder.imagePoster.setClipToOutline(false);
            holder.imagePoster.setOutlineProvider(null);
        }
    }

    private void applyRoundedOutline(View target, float radiusPx) {
        if (target == null) return;
        // Posted so it runs after layout. If the view still has zero size then, no outline is set
        // and nothing retries. The provider reads the size on each call, so later resizes stay
        // rounded.
        target.post(new Runnable() {
            @Override
            public void run() {
                if (target.getWidth() <= 0 || target.getHeight() <= 0) return;
                target.setClipToOutline(true);
                target.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                    }
                });
                target.invalidateOutline();
            }
        });
    }

    /**
     * Same posting pattern as applyRoundedOutline, with a fixed 12 dp radius, which is 24 px at
     * density 2.0.
     */
    private void applyRoundedOutlineForImage(ImageView imageView) {
        if (imageView == null) return;
        float density = context.getResources().getDisplayMetrics().density;
        float radiusPx = density * 12f;
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0) return;
                imageView.setClipToOutline(true);
                imageView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                    }
                });
                imageView.invalidateOutline();
            }
        });
    }

    /**
     * Home layouts read a percent and never go below 1.0: 108 gives 1.08 and 95 gives 1.0. Other
     * layouts use 1.04 with the wide fallback skipped, otherwise 1.10.
     */
    private float resolveFocusScale() {
        if (itemLayoutResId == R.layout.item_home_poster || itemLayoutResId == R.layout.item_home_channel) {
            int pct = context.getResources().getInteger(R.integer.home_poster_focus_scale_percent);
            return Math.max(1.0f, pct / 100f);
        }
        if (skipWideImageFallback) {
            return 1.04f;
        }
        return 1.10f;
    }

    /**
     * Each view is looked up by id and is null when the layout lacks it. Binding checks all of
     * them for null except imagePoster, so every layout must supply iv_movie.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View cardContainer;
        ImageView imagePoster;
        TextView textTitle;
        ImageView favoriteIcon;
        TextView textRankingNumber;
        final ProgressBar progressStrip;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardContainer = itemView.findViewById(R.id.layout_card_container);
            imagePoster = itemView.findViewById(R.id.iv_movie);
            textTitle = itemView.findViewById(R.id.tv_movie_title);
            favoriteIcon = itemView.findViewById(R.id.image_fav);
            textRankingNumber = itemView.findViewById(R.id.tv_ranking_number);
            progressStrip = itemView.findViewById(R.id.seekBar);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    /**
     * adapterPositionSnapshot is the position at bind time and may be stale by the time the
     * callback runs. imageUrl is the resolved URL, and it is what the gate hears about.
     */
    private RequestListener<Drawable> createGridTelemetryListener(
            ViewHolder holder,
            int adapterPositionSnapshot,
            String itemSummary,
            String imageUrl,
            long bindStartMs
    ) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(
                    GlideException e,
                    Object model,
                    Target<Drawable> target,
                    boolean isFirstResource
            ) {
                // Clamped at zero so a negative difference never lowers the totals.
                long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - bindStartMs);
                int[] targetSize = resolveTargetSize(holder.imagePoster);
                gridTelemetrySession.recordLoad(
                        false,
                        null,
                        elapsedMs,
                        false,
                        itemSummary
                );
                if (shouldLogGridEvent(false, elapsedMs)) {
                    Log.w(TAG, "IMAGE_GRID_BIND_FAIL"
                            + " sessionId=" + gridSessionId
                            + " origin=" + adapterOrigin
                            + " adapterPosition=" + adapterPositionSnapshot
                            + " item=" + itemSummary
                            + " targetWidth=" + targetSize[0]
                            + " targetHeight=" + targetSize[1]
                            + " elapsedMs=" + elapsedMs
                            + " slow=" + (elapsedMs >= GRID_TELEMETRY_SLOW_MS)
                            + " error=" + summarizeError(e));
                }
                // The failure is reported to the gate, which may change later URL choices or
                // cache-only decisions.
                TmdbImageGate.onImageFailure(imageUrl, e);
                maybeLogGridSessionSummary();
                return false;
            }

            @Override
            public boolean onResourceReady(
                    Drawable resource,
                    Object model,
                    Target<Drawable> target,
                    DataSource dataSource,
                    boolean isFirstResource
            ) {
                long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - bindStartMs);
                int[] targetSize = resolveTargetSize(holder.imagePoster);
                boolean isMemoryCache = dataSource == DataSource.MEMORY_CACHE;
                // Nonzero only for a successful remote load: how many remote loads so far share
                // this item summary.
                int repeatCount = gridTelemetrySession.recordLoad(
                        true,
                        dataSource,
                        elapsedMs,
                        isRemoteSource(dataSource),
                        itemSummary
                );
                // Success is reported to the gate before any logging.
                TmdbImageGate.onImageSuccess(imageUrl);
                if (shouldLogGridEvent(true, elapsedMs)) {
                    Log.d(TAG, "IMAGE_GRID_BIND_DONE"
                            + " sessionId=" + gridSessionId
                            + " origin=" + adapterOrigin
                            + " adapterPosition=" + adapterPositionSnapshot
                            + " item=" + itemSummary
                            + " targetWidth=" + targetSize[0]
                            + " targetHeight=" + targetSize[1]
                            + " elapsedMs=" + elapsedMs
                            + " dataSource=" + dataSource
                            + " fromMemoryCache=" + isMemoryCache
                            + " remoteRepeatCount=" + repeatCount
                            + " slow=" + (elapsedMs >= GRID_TELEMETRY_SLOW_MS));
                }
                // Not gated by shouldLogGridEvent: every load of 120 ms or more writes this
                // warning.
                if (elapsedMs >= GRID_TELEMETRY_SLOW_MS) {
                    Log.w(TAG, "IMAGE_GRID_BIND_SLOW"
                            + " sessionId=" + gridSessionId
                            + " origin=" + adapterOrigin
                            + " adapterPosition=" + adapterPositionSnapshot
                            + " item=" + itemSummary
                            + " targetWidth=" + targetSize[0]
                            + " targetHeight=" + targetSize[1]
                            + " elapsedMs=" + elapsedMs
                            + " dataSource=" + dataSource
                            + " remoteRepeatCount=" + repeatCount);
                }
                maybeLogGridSessionSummary();
                return false;
            }
        };
    }

    private void logGridBindStart(int adapterPositionSnapshot, String itemSummary) {
        if (!gridTelemetrySession.tryMarkBindStarted()) {
            return;
        }
        Log.d(TAG, "IMAGE_GRID_BIND_START"
                + " sessionId=" + gridSessionId
                + " origin=" + adapterOrigin
                + " adapterPosition=" + adapterPositionSnapshot
                + " item=" + itemSummary
                + " targetWidth=" + targetWidthPx
                + " targetHeight=" + targetHeightPx);
    }

    /**
     * An unmeasured view reports the decode target size instead of zero.
     */
    private int[] resolveTargetSize(ImageView imageView) {
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : targetWidthPx;
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : targetHeightPx;
        return new int[]{width, height};
    }

    /**
     * A trimmed id is cut to 18 characters; otherwise the title, with whitespace collapsed, is cut
     * to 24, so "  The   Long  Title " becomes "title:The Long Title". Items sharing those
     * prefixes share one remote count.
     */
    private String summarizeItem(ContentItem item) {
        if (item == null) {
            return "unknown";
        }
        String id = item.getId();
        if (id != null && !id.trim().isEmpty()) {
            String compact = id.trim();
            return "id:" + (compact.length() > 18 ? compact.substring(0, 18) : compact);
        }
        String title = item.getTitle();
        if (title != null && !title.trim().isEmpty()) {
            String compact = title.trim().replaceAll("\\s+", " ");
            return "title:" + (compact.length() > 24 ? compact.substring(0, 24) : compact);
        }
        return "unknown";
    }

    private String resolveAdapterOrigin(Context contextRef, int layoutResId) {
        try {
            // Throws for an id that is not a resource, which falls back to the fixed name.
            return contextRef.getResources().getResourceEntryName(layoutResId);
        } catch (Exception ignored) {
            return "content_grid";
        }
    }

    private boolean isRemoteSource(DataSource dataSource) {
        return dataSource == DataSource.REMOTE;
    }

    /**
     * Uses the first root cause's simple class name, else the exception's own, cut to 48
     * characters; null gives "unknown".
     */
    private String summarizeError(GlideException exception) {
        if (exception == null) {
            return "unknown";
        }
        String summary = exception.getRootCauses() != null && !exception.getRootCauses().isEmpty()
                ? exception.getRootCauses().get(0).getClass().getSimpleName()
                : exception.getClass().getSimpleName();
        if (summary.length() > 48) {
            return summary.substring(0, 48);
        }
        return summary;
    }

    private boolean shouldLogGridEvent(boolean success, long elapsedMs) {
        // Logs por evento desativados.
        return false;
    }

    private void maybeLogGridSessionSummary() {
        // Resumo de sessão desativado.
    }

    /**
     * Counters for one adapter's loads. Every access goes through a synchronized method, so
     * callbacks on any thread update them one at a time.
     */
    private static final class GridTelemetrySession {
        private int startedCount;
        private int completedCount;
        private int successCount;
        private int failCount;
        private int remoteCount;
        private int memoryCount;
        private int diskCount;
        private int slowLoads;
        private long totalElapsedMs;
        private final List<Long> completedElapsedMs = new ArrayList<>();
        private final Map<String, Integer> remoteLoadCounts = new HashMap<>();
        private int lastSummaryTotalLoads;

        synchronized boolean tryMarkBindStarted() {
            // O início de bind não é registrado.
            return false;
        }

        synchronized int getStartedCount() {
            return startedCount;
        }

        synchronized int getCompletedCount() {
            return completedCount;
        }

        /**
         * A remote success taking 150 ms adds one each to completed, slow, success and remote, and
         * returns that item's repeat count: 1 the first time, 2 the next. Memory and disk counts
         * move only on success, and failures return 0.
         */
        synchronized int recordLoad(
                boolean success,
                DataSource dataSource,
                long elapsedMs,
                boolean isRemoteSource,
                String itemSummary
        ) {
            completedCount++;
            totalElapsedMs += elapsedMs;
            completedElapsedMs.add(elapsedMs);
            if (elapsedMs >= GRID_TELEMETRY_SLOW_MS) {
                slowLoads++;
            }

            if (success) {
                successCount++;
                if (dataSource == DataSource.MEMORY_CACHE) {
                    memoryCount++;
                } else if (dataSource == DataSource.DATA_DISK_CACHE || dataSource == DataSource.RESOURCE_DISK_CACHE) {
                    diskCount++;
                }
            } else {
                failCount++;
            }

            if (success && isRemoteSource) {
                remoteCount++;
                Integer previousCount = remoteLoadCounts.get(itemSummary);
                int repeatCount = (previousCount != null ? previousCount : 0) + 1;
                remoteLoadCounts.put(itemSummary, repeatCount);
                return repeatCount;
            }
            return 0;
        }

        synchronized GridTelemetrySnapshot snapshot() {
            // The list and map are copied, so the snapshot does not change as later loads are
            // recorded.
            return new GridTelemetrySnapshot(
                    completedCount,
                    successCount,
                    failCount,
                    remoteCount,
                    memoryCount,
                    diskCount,
                    slowLoads,
                    totalElapsedMs,
                    new ArrayList<>(completedElapsedMs),
                    new HashMap<>(remoteLoadCounts),
                    lastSummaryTotalLoads
            );
        }

        synchronized void markSummaryLogged(int totalLoads) {
            lastSummaryTotalLoads = totalLoads;
        }
    }

    /**
     * An immutable view of one moment of the session, with the most repeated remote item worked
     * out when it is built.
     */
    private static final class GridTelemetrySnapshot {
        private final int totalLoads;
        private final int successCount;
        private final int failCount;
        private final int remoteCount;
        private final int memoryCount;
        private final int diskCount;
        private final int slowLoads;
        private final long totalElapsedMs;
        private final List<Long> completedElapsedMs;
        private final Map<String, Integer> remoteLoadCounts;
        private final int lastSummaryTotalLoads;
        private final String topRepeatedRemoteItem;
        private final int topRepeatedRemoteCount;

        GridTelemetrySnapshot(
                int totalLoads,
                int successCount,
                int failCount,
                int remoteCount,
                int memoryCount,
                int diskCount,
                int slowLoads,
                long totalElapsedMs,
                List<Long> completedElapsedMs,
                Map<String, Integer> remoteLoadCounts,
                int lastSummaryTotalLoads
        ) {
            this.totalLoads = totalLoads;
            this.successCount = successCount;
            this.failCount = failCount;
            this.remoteCount = remoteCount;
            this.memoryCount = memoryCount;
            this.diskCount = diskCount;
            this.slowLoads = slowLoads;
            this.totalElapsedMs = totalElapsedMs;
            this.completedElapsedMs = completedElapsedMs;
            this.remoteLoadCounts = remoteLoadCounts;
            this.lastSummaryTotalLoads = lastSummaryTotalLoads;

            // Strict greater-than keeps the first maximum met in HashMap order when counts tie. An
            // empty map leaves "none" and 0.
            String topKey = "none";
            int topCount = 0;
            for (Map.Entry<String, Integer> entry : remoteLoadCounts.entrySet()) {
                Integer value = entry.getValue();
                if (value != null && value > topCount) {
                    topKey = entry.getKey();
                    topCount = value;
                }
            }
            this.topRepeatedRemoteItem = topKey;
            this.topRepeatedRemoteCount = topCount;
        }

        long getAverageElapsedMs() {
            // Integer division: 250 ms over 3 loads gives 83.
            return totalLoads <= 0 ? 0L : totalElapsedMs / totalLoads;
        }

        long getApproxP95ElapsedMs() {
            if (completedElapsedMs.isEmpty()) {
                return 0L;
            }
            List<Long> ordered = new ArrayList<>(completedElapsedMs);
            Collections.sort(ordered);
            // Nearest rank: 10 samples give ceil(9.5)-1 = 9, the largest, and 1 sample gives index
            // 0.
            int index = Math.max(0, (int) Math.ceil(ordered.size() * 0.95) - 1);
            return ordered.get(index);
        }

        boolean shouldLogSummary() {
            // The first summary is due at 20 loads. After that, with any failure or slow load, one
            // is due every 10 loads past the last logged total: marked at 20, one failure, 29
            // loads gives false, 30 gives true.
            if (totalLoads == 0) {
                return false;
            }
            if (totalLoads >= GRID_TELEMETRY_SAMPLE_LIMIT && lastSummaryTotalLoads < GRID_TELEMETRY_SAMPLE_LIMIT) {
                return true;
            }
            return (failCount > 0 || slowLoads > 0) && totalLoads - lastSummaryTotalLoads >= 10;
        }
    }
}
