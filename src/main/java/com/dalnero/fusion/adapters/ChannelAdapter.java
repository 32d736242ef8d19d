/*
 * Backs a RecyclerView list that mixes category rows and channel rows built from ContentItem, with
 * the current list held and diffed in the background by an AsyncListDiffer. Selection and
 * "playing" marks are kept as identity strings (a stable channel identity, or the trimmed URL
 * prefixed with "url:"), and category selection as a resolved display title. Each setter finds the
 * old and new row in the current list and notifies only those rows with a payload, which routes to
 * a light rebind of selection, live and favorite marks instead of a full bind. A full bind fills
 * text, loads logos with Glide, and installs focus listeners that recolour text and start marquee
 * scrolling on small-width screens. Key listeners turn OK/Enter/A into clicks, and on category
 * rows D-pad left and right move focus to a configured menu view or to the grid view.
 */
package com.dalnero.fusion.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategorySidebarUi;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.ImageUrlValidator;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * There are two view types: a row whose type equals "category" (ignoring case) uses item_category,
 * and every other row, including one with a null type, uses item_channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    /**
     * Set as the logo view's tag when the placeholder is shown, so a later bind without a valid
     * image URL can skip clearing and reloading.
     */
    private static final String PLACEHOLDER_TAG = "channel_placeholder";
    /**
     * Payload keys are only passed to notifyItemChanged; the payload bind path checks that the
     * list is non-empty and does not branch on which key arrived.
     */
    private static final String PAYLOAD_SELECTION = "selection";
    private static final String PAYLOAD_PLAYING = "playing";
    private static final String PAYLOAD_STATUS = "status";
    private static final String PAYLOAD_COUNTS = "counts";
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_CHANNEL = 1;
    private static final String TAG = "ChannelAdapter";

    /**
     * Every position lookup reads getCurrentList(), so until a submitted list has finished
     * diffing, positions refer to the previously applied list.
     */
    private final AsyncListDiffer<ContentItem> differ;
    private Context context;
    private OnItemClickListener listener;
    private OnItemFocusListener focusListener;
    private OnItemLongClickListener longClickListener;

    private String selectedCategoryTitle;
    /**
     * An identity is either a channel's non-blank stable identity, exactly as returned, or "url:"
     * plus the trimmed URL. A null value means nothing is marked.
     */
    private String selectedItemIdentity;
    private String selectedItemIdentitySource;
    /**
     * Compared with each row through matchesChannelIdentity at bind time, which decides whether
     * the inline live icon is visible.
     */
    private String currentPlayingIdentity;
    private String currentPlayingIdentitySource;
    private String previousPlayingIdentity;

    private Map<String, Integer> categoryCounts;
    /**
     * Keys are matched against the category's resolved display title, falling back to its raw
     * title; see resolveCategoryStatusLabel.
     */
    private Map<String, String> categoryStatusLabels;
    /**
     * A value of 0 means D-pad left on a category row does not redirect focus.
     */
    private int menuLeftFocusId = 0; // id do item do menu à esquerda (opcional)
    /**
     * Compared against the movies and series drawables to strip a title prefix and to decide
     * whether category rows get a tab icon.
     */
    private int tabIconResId = 0; // 0 = sem ícone



    public void setCurrentPlayingUrl(String url) {
        setCurrentPlayingIdentity(buildUrlIdentity(url), "url");
    }

    /**
     * Uses the same resolution as the rows, so the channel's row matches whether it has a stable
     * identity or only a URL.
     */
    public void setCurrentPlayingChannel(ContentItem channel) {
        setCurrentPlayingIdentity(resolveChannelIdentity(channel), resolveChannelIdentitySource(channel));
    }

    /**
     * Stores the new identity, then refreshes only the row that was playing and the row that is
     * now playing, each with the PLAYING payload. If both resolve to the same position, that row
     * is notified once.
     */
    private void setCurrentPlayingIdentity(String identity, String source) {
        // The chained assignment saves the old identity both in a local, for the lookup below, and
        // in the previousPlayingIdentity field.
        String previousIdentity = previousPlayingIdentity = currentPlayingIdentity;
        currentPlayingIdentity = identity;
        currentPlayingIdentitySource = source;
        if (identity != null) {
            Log.i(TAG, "CHANNEL_ACTIVE_MARK_BY_STABLE_ID role=playing source=" + safeSource(source) + " identity=" + identity);
        }
        try {
            // If the previous channel is no longer in the current list, its position is -1 and it
            // is not notified.
            int prev = findPositionByIdentity(previousIdentity);
            int curr = findPositionByIdentity(identity);
            if (prev >= 0) notifyItemChanged(prev, PAYLOAD_PLAYING);
            if (curr >= 0 && curr != prev) notifyItemChanged(curr, PAYLOAD_PLAYING);
        } catch (Exception e) {
            // Any failure while locating or notifying falls back to rebinding every row.
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns the first matching row. If two rows share an identity, only the
     * first is notified, although a full bind marks both.
     */
    private int findPositionByIdentity(String identity) {
        if (identity == null) return -1;
        List<ContentItem> current = differ.getCurrentList();
        for (int i = 0; i < current.size(); i++) {
            if (matchesChannelIdentity(identity, current.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean matchesChannelIdentity(String identity, ContentItem channel) {
        if (identity == null || channel == null) return false;
        return identity.equals(resolveChannelIdentity(channel));
    }

    /**
     * A non-blank stable identity is preferred over the URL. Category items go through the same
     * path and usually resolve to their URL identity or null.
     */
    private String resolveChannelIdentity(ContentItem channel) {
        if (channel == null) return null;
        String stableId = channel.getStableChannelIdentity();
        if (stableId != null && !stableId.trim().isEmpty()) {
            return stableId;
        }
        return buildUrlIdentity(channel.getUrl());
    }

    /**
     * Used only to label log lines. It reports "url" when there is no stable source but a
     * non-blank URL exists, and "none" otherwise.
     */
    private String resolveChannelIdentitySource(ContentItem channel) {
        if (channel == null) return "none";
        String source = channel.getStableChannelIdentitySource();
        if (source != null && !source.trim().isEmpty()) {
            return source;
        }
        return channel.getUrl() != null && !channel.getUrl().trim().isEmpty() ? "url" : "none";
    }

    private String buildUrlIdentity(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        return "url:" + url.trim();
    }

    private String safeSource(String source) {
        return source == null || source.trim().isEmpty() ? "none" : source;
    }

    private boolean isValidImageUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }

    /**
     * Checks the candidates in a fixed priority (logo, server poster, poster, cover) and returns
     * the first that passes the validator. It returns null when none pass, and the bind then shows
     * the placeholder.
     */
    private String resolveChannelImageUrl(ContentItem channel) {
        if (channel == null) return null;
        if (isValidImageUrl(channel.getLogo())) return channel.getLogo();
        if (isValidImageUrl(channel.getServerPosterUrl())) return channel.getServerPosterUrl();
        if (isValidImageUrl(channel.getPosterUrl())) return channel.getPosterUrl();
        if (isValidImageUrl(channel.getCoverUrl())) return channel.getCoverUrl();
        return null;
    }

    /**
     * A null or empty list submits nothing, so the adapter starts empty until updateList is
     * called. Stable ids are enabled here, so getItemId must give the same value for the same row
     * across binds.
     */
    public ChannelAdapter(List<ContentItem> contentItems, Context context) {
        this.context = context;
        this.categoryCounts = new HashMap<>();
        this.categoryStatusLabels = new HashMap<>();
        setHasStableIds(true);

        // Diffs run on a background thread, and the results are dispatched to this adapter when
        // the differ applies them.
        differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<ContentItem>() {
            @Override
            public boolean areItemsTheSame(ContentItem oldItem, ContentItem newItem) {
                // When both ids are present, only the id decides whether two items are the same.
                // If either id is null, it falls back to comparing titles plus types
                // case-insensitively, with null treated as "".
                String oldId = oldItem.getId();
                String newId = newItem.getId();
                if (oldId != null && newId != null) return oldId.equals(newId);
                return safe(oldItem.getTitle()).equals(safe(newItem.getTitle())) && safe(oldItem.getType()).equalsIgnoreCase(safe(newItem.getType()));
            }

            @Override
            public boolean areContentsTheSame(ContentItem oldItem, ContentItem newItem) {
                // Only the listed fields count as a content change (title, logo, poster,
                // description, group, row icon, URL, server poster, cover). Changing any other
                // field, such as type or stable identity, does not trigger a rebind through the
                // diff.
                String oldTitle = safe(oldItem.getTitle());
                String newTitle = safe(newItem.getTitle());
                String oldLogo = safe(oldItem.getLogo());
                String newLogo = safe(newItem.getLogo());
                String oldPoster = safe(oldItem.getPosterUrl());
                String newPoster = safe(newItem.getPosterUrl());
                String oldDesc = safe(oldItem.getDescription());
                String newDesc = safe(newItem.getDescription());
                String oldGroup = safe(oldItem.getGroup());
                String newGroup = safe(newItem.getGroup());
                int oldIcon = oldItem.getCategoryRowIconRes();
                int newIcon = newItem.getCategoryRowIconRes();
                return oldTitle.equals(newTitle) && oldLogo.equals(newLogo) && oldPoster.equals(newPoster) && oldDesc.equals(newDesc) && oldGroup.equals(newGroup) && oldIcon == newIcon
                        && safe(oldItem.getUrl()).equals(safe(newItem.getUrl()))
                        && safe(oldItem.getServerPosterUrl()).equals(safe(newItem.getServerPosterUrl()))
                        && safe(oldItem.getCoverUrl()).equals(safe(newItem.getCoverUrl()));
            }

            // Makes null compare equal to "", so a field changing between null and empty is not
            // seen as a change.
            private String safe(String v) { return v == null ? "" : v; }
        });

        if (contentItems != null && !contentItems.isEmpty()) {
            differ.submitList(new ArrayList<>(contentItems));
        }
    }

    /**
     * Returns the id's hashCode, or, for an item without an id, the hashCode of "title|type" with
     * nulls as "". For example, title "News" with a null type hashes "News|".
     */
    @Override
    public long getItemId(int position) {
        // Positions outside the current list, and null items, report NO_ID instead of throwing.
        if (position < 0 || position >= differ.getCurrentList().size()) return RecyclerView.NO_ID;
        ContentItem item = differ.getCurrentList().get(position);
        if (item == null) return RecyclerView.NO_ID;
        String id = item.getId();
        if (id != null) return id.hashCode();
        return ((item.getTitle() != null ? item.getTitle() : "") + "|" + (item.getType() != null ? item.getType() : "")).hashCode();
    }

    /**
     * Same URL-identity rule as setCurrentPlayingUrl: a channel with a stable identity will not
     * match a URL passed here.
     */
    public void setSelectedItem(String itemUrl) {
        setSelectedItemIdentity(buildUrlIdentity(itemUrl), "url");
    }

    public void setSelectedChannel(ContentItem channel) {
        setSelectedItemIdentity(resolveChannelIdentity(channel), resolveChannelIdentitySource(channel));
    }

    /**
     * Mirrors setCurrentPlayingIdentity, but uses the SELECTION payload and does not keep a
     * previous-identity field.
     */
    private void setSelectedItemIdentity(String identity, String source) {
        String previousIdentity = selectedItemIdentity;
        selectedItemIdentity = identity;
        selectedItemIdentitySource = source;
        if (identity != null) {
            Log.i(TAG, "CHANNEL_ACTIVE_MARK_BY_STABLE_ID role=selected source=" + safeSource(source) + " identity=" + identity);
        }
        try {
            int prev = findPositionByIdentity(previousIdentity);
            int curr = findPositionByIdentity(identity);
            if (prev >= 0) notifyItemChanged(prev, PAYLOAD_SELECTION);
            if (curr >= 0 && curr != prev) notifyItemChanged(curr, PAYLOAD_SELECTION);
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches only category rows, and compares against the resolved display title, not the raw
     * title, so a numeric title such as "12" is found by its description or group.
     */
    private int findCategoryPositionByDisplayTitle(String displayTitle) {
        if (displayTitle == null) return -1;
        List<ContentItem> current = differ.getCurrentList();
        for (int i = 0; i < current.size(); i++) {
            ContentItem item = current.get(i);
            if (item != null
                    && item.getType() != null
                    && item.getType().equalsIgnoreCase("category")
                    && displayTitle.equals(resolveCategoryDisplayTitle(item))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When the title is all digits, it prefers a non-empty, non-numeric description, then a
     * non-empty, non-numeric group, and otherwise keeps the digits. For example, title "12",
     * description "" and group "Sports" gives "Sports", while title "12", description "34" and
     * group null gives "12". An empty title is not all digits and is returned unchanged.
     */
    private String resolveCategoryDisplayTitle(ContentItem item) {
        if (item == null) return null;
        String title = item.getTitle();
        if (title != null && title.matches("^\\d+$")) {
            String description = item.getDescription();
            String group = item.getGroup();
            if (description != null && !description.isEmpty() && !description.matches("^\\d+$")) {
                title = description;
            } else if (group != null && !group.isEmpty() && !group.matches("^\\d+$")) {
                title = group;
            }
        }
        return title;
    }

    /**
     * The title must be the resolved display title before the movies/series prefix is stripped and
     * before label sanitising, because that is what both the lookup and the bind compare with.
     */
    public void setSelectedCategory(String categoryTitle) {
        String previous = selectedCategoryTitle;
        selectedCategoryTitle = categoryTitle;
        try {
            int prevPos = findCategoryPositionByDisplayTitle(previous);
            int currPos = findCategoryPositionByDisplayTitle(categoryTitle);
            if (prevPos >= 0) notifyItemChanged(prevPos, PAYLOAD_SELECTION);
            if (currPos >= 0 && currPos != prevPos) notifyItemChanged(currPos, PAYLOAD_SELECTION);
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    /** Contagens por categoria; notifica as linhas de categoria para atualização. */
    public void setCategoryCounts(Map<String, Integer> counts) {
        // A null map is replaced by an empty one, and the given map is stored as is, not copied.
        // Every category row is then notified with the COUNTS payload.
        this.categoryCounts = counts == null ? new HashMap<>() : counts;
        try {
            List<ContentItem> current = differ.getCurrentList();
            for (int i = 0; i < current.size(); i++) {
                ContentItem item = current.get(i);
                if (item != null && item.getType() != null && item.getType().equalsIgnoreCase("category")) {
                    notifyItemChanged(i, PAYLOAD_COUNTS);
                }
            }
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    public void setCategoryStatusLabels(Map<String, String> statusLabels) {
        // Stored without copying, so a caller changing the map later affects the next bind without
        // a notification. Every category row is refreshed with the STATUS payload.
        this.categoryStatusLabels = statusLabels == null ? new HashMap<>() : statusLabels;
        try {
            List<ContentItem> current = differ.getCurrentList();
            for (int i = 0; i < current.size(); i++) {
                ContentItem item = current.get(i);
                if (item != null && item.getType() != null && item.getType().equalsIgnoreCase("category")) {
                    notifyItemChanged(i, PAYLOAD_STATUS);
                }
            }
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the label by display title, or by raw title when the display title is blank. For
     * example, title "7" with description "  " resolves to the blank "  ", so the lookup uses "7".
     * A label found as " 12 new " returns "12 new", and a blank label returns null.
     */
    private String resolveCategoryStatusLabel(ContentItem item) {
        if (item == null) return null;
        String title = resolveCategoryDisplayTitle(item);
        if (title == null || title.trim().isEmpty()) {
            title = item.getTitle();
        }
        if (title == null || title.trim().isEmpty()) return null;
        String label = categoryStatusLabels != null ? categoryStatusLabels.get(title) : null;
        return label != null && !label.trim().isEmpty() ? label.trim() : null;
    }

    public void updateList(List<ContentItem> newList) {
        // The list is copied so later changes by the caller cannot affect the differ, and null
        // clears all rows. The differ applies the list asynchronously, so position lookups made
        // right after this call still see the old list.
        List<ContentItem> safe = newList != null ? new ArrayList<>(newList) : new ArrayList<>();
        differ.submitList(safe);
    }

    @Override
    public int getItemViewType(int position) {
        ContentItem it = differ.getCurrentList().get(position);
        return (it != null && it.getType() != null && it.getType().equalsIgnoreCase("category")) ? TYPE_CATEGORY : TYPE_CHANNEL;
    }

    /**
     * Inflates from the adapter's context, not the parent's, so the theme comes from the context
     * passed to the constructor.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = (viewType == TYPE_CATEGORY) ? R.layout.item_category : R.layout.item_channel;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContentItem item = differ.getCurrentList().get(position);
        // Called before this method installs its own listeners, so any click, focus or key
        // listener it sets is replaced further down.
        TouchFocusUtils.setupClickableFocus(holder.itemView, context);

        boolean isCategory = item.getType() != null && item.getType().equalsIgnoreCase("category");
        String displayTitle = "";

        // This title rule is the same one resolveCategoryDisplayTitle applies. Here it is used for
        // both categories and channels when choosing the visible name.
        if (holder.textName != null) {
            String title = item.getTitle();
            if (title != null && title.matches("^\\d+$")) {
                String description = item.getDescription();
                String group = item.getGroup();
                if (description != null && !description.isEmpty() && !description.matches("^\\d+$")) {
                    title = description;
                } else if (group != null && !group.isEmpty() && !group.matches("^\\d+$")) {
                    title = group;
                }
            }

            // Remove o prefixo somente visual quando o tab icon (filmes/séries) está ativo.
            if (isCategory && title != null) {
                String resolvedTitle = title;
                // For example, with the movies icon, "Filmes Ação" shows as "Ação". If stripping
                // leaves nothing, as with "Filmes" alone, the unstripped title is kept.
                if (tabIconResId == R.drawable.icfilmes) {
                    resolvedTitle = resolvedTitle.replaceFirst("(?i)^filmes\\s*", "").trim();
                } else if (tabIconResId == R.drawable.icseries) {
                    resolvedTitle = resolvedTitle.replaceFirst("(?i)^s\u00e9ries\\s*", "").trim();
                }
                if (!resolvedTitle.isEmpty()) {
                    title = resolvedTitle;
                }
            }

            // The shown text after stripping and sanitising is also what
            // shouldShowCategoryRowTabIcon checks; a null result from the sanitiser shows as
            // empty.
            displayTitle = CategorySidebarUi.sanitizeLabelForDisplay(title != null ? title : "");
            if (displayTitle == null) {
                displayTitle = "";
            }
            holder.textName.setText(displayTitle);
        }

        // Selection is recomputed from the unstripped resolved title so it agrees with
        // findCategoryPositionByDisplayTitle, which the selection notifications use.
        if (isCategory) {
            String title = item.getTitle();
            if (title != null && title.matches("^\\d+$")) {
                String description = item.getDescription();
                String group = item.getGroup();
                if (description != null && !description.isEmpty() && !description.matches("^\\d+$")) {
                    title = description;
                } else if (group != null && !group.isEmpty() && !group.matches("^\\d+$")) {
                    title = group;
                }
            }
            boolean selected = (selectedCategoryTitle != null && selectedCategoryTitle.equals(title));
            holder.itemView.setSelected(selected);
            holder.itemView.setActivated(selected);

            String statusLabel = resolveCategoryStatusLabel(item);

            // Detaches the listener from the holder's previous bind, which refers to the item that
            // was shown there before.
            holder.itemView.setOnFocusChangeListener(null);
            final String finalStatusLabel = statusLabel;

            // The TextView's selected state is what toggles the marquee, so it starts off and is
            // only turned on while the row has focus and the text overflows.
            if (holder.textName != null) holder.textName.setSelected(false);
            // The screen width is checked once per bind, and the result is captured by the
            // runnable below.
            final boolean catMarqueeEnabled = isSmallPhoneForCategoryMarquee(context);
            // The retry counter is an array so the runnable can change it. It is created once per
            // bind, so the eight retries are shared by every focus event until the row is bound
            // again.
            final int[] retryCount = {0};
            // An anonymous class, not a lambda, so that "this" inside the posted lambda below
            // refers to the runnable and can be re-posted for a retry.
            final Runnable ensureCategoryMarquee = new Runnable() {
                @Override
                public void run() {
                    if (holder.textName == null) return;
                    if (!catMarqueeEnabled) {
                        holder.textName.setSelected(false);
                        return;
                    }
                    // Posted so that width and text are read after the pending layout pass.
                    holder.textName.post(() -> {
                        float textViewWidth = holder.textName.getWidth()
                                - holder.textName.getPaddingLeft()
                                - holder.textName.getPaddingRight();
                        boolean needs;
                        // A width above 2px counts as measured, and the text needs a marquee only
                        // if it is more than 2px wider than that. For example, with 200px
                        // available, text 201.5px wide stays still and text 203px wide scrolls.
                        if (textViewWidth > 2f) {
                            try {
                                String text = holder.textName.getText() != null ? holder.textName.getText().toString() : "";
                                float textWidth = holder.textName.getPaint().measureText(text);
                                needs = textWidth > (textViewWidth + 2f);
                            } catch (Exception ignored) {
                                String text = holder.textName.getText() != null ? holder.textName.getText().toString() : "";
                                needs = text != null && text.length() > 18;
                            }
                        } else {
                            // Largura ainda não medida: tenta de novo algumas vezes antes de usar o tamanho do texto
                            if (retryCount[0] < 8) {
                                retryCount[0]++;
                                holder.textName.postDelayed(this, 80);
                                return;
                            }
                            String text = holder.textName.getText() != null ? holder.textName.getText().toString() : "";
                            needs = text != null && text.length() > 15;
                        }
                        // Focus is checked when the measurement runs, not when it was scheduled,
                        // so a row that lost focus meanwhile does not start scrolling.
                        boolean shouldFocus = holder.itemView.hasFocus();
                        holder.textName.setSelected(shouldFocus && needs);
                    });
                }
            };

            // The focus callback reads focusListener when focus changes, so a listener set after
            // binding still receives focus events.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && focusListener != null) focusListener.onItemFocus(item);
                if (holder.textName == null) return;

                int normalColor = Color.parseColor("#D6FFFFFF");
                int focusedColor = ContextCompat.getColor(context, R.color.brand_primary);
                holder.textName.setTextColor(hasFocus ? focusedColor : normalColor);

                if (hasFocus) ensureCategoryMarquee.run();
                else holder.textName.setSelected(false);
            });

            // A row that is already focused when bound gets no focus-change callback, so the
            // marquee check is started explicitly after layout.
            holder.itemView.post(() -> {
                if (holder.itemView.hasFocus()) ensureCategoryMarquee.run();
            });

            // For category rows the subtitle view is the count label (see ViewHolder), and it
            // shows the status label or collapses when there is none.
            if (holder.textSubtitle != null) {
                if (finalStatusLabel != null) {
                    holder.textSubtitle.setText(finalStatusLabel);
                    holder.textSubtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.textSubtitle.setText("");
                    holder.textSubtitle.setVisibility(View.GONE);
                }
            }

            // The spoken description uses the text actually shown, after prefix stripping and
            // sanitising, and adds the status label when there is one.
            String finalName = holder.textName != null && holder.textName.getText() != null
                    ? holder.textName.getText().toString()
                    : (title != null ? title : "");
            if (finalStatusLabel != null && !finalStatusLabel.isEmpty()) {
                holder.itemView.setContentDescription(finalName + ", " + finalStatusLabel);
            } else {
                holder.itemView.setContentDescription(finalName);
            }

            // These channel-only views are hidden in case the category layout contains them.
            if (holder.logoView != null) holder.logoView.setVisibility(View.GONE);
            if (holder.backgroundChannel != null) holder.backgroundChannel.setVisibility(View.GONE);
            if (holder.liveIcon != null) holder.liveIcon.setVisibility(View.GONE);
            if (holder.favoriteIcon != null) holder.favoriteIcon.setVisibility(View.GONE);
            // The row's own icon is preferred over the global tab icon, and both are tinted with
            // the brand colour. The icon appears only when shouldShowCategoryRowTabIcon allows it.
            if (holder.categoryTabIcon != null) {
                if (!shouldShowCategoryRowTabIcon(item, displayTitle)) {
                    holder.categoryTabIcon.setVisibility(View.GONE);
                } else {
                    int rowIconRes = item.getCategoryRowIconRes();
                    if (rowIconRes != 0) {
                        holder.categoryTabIcon.setVisibility(View.VISIBLE);
                        holder.categoryTabIcon.setImageResource(rowIconRes);
                        holder.categoryTabIcon.setImageTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.brand_primary))
                        );
                    } else if (tabIconResId != 0) {
                        holder.categoryTabIcon.setVisibility(View.VISIBLE);
                        holder.categoryTabIcon.setImageResource(tabIconResId);
                        holder.categoryTabIcon.setImageTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.brand_primary))
                        );
                    } else {
                        holder.categoryTabIcon.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Channel rows are matched by identity, so a row stays selected across list refreshes
            // as long as its stable identity or URL is unchanged.
            boolean isSelected = matchesChannelIdentity(selectedItemIdentity, item);
            holder.itemView.setSelected(isSelected);
            holder.itemView.setActivated(isSelected);

            if (holder.logoView != null) {
                holder.logoView.setVisibility(View.VISIBLE);
                String logoUrl = resolveChannelImageUrl(item);

                // The tag records which URL was last requested. If it matches and a drawable is
                // present, which can still be the placeholder while a load is running, the load is
                // skipped.
                if (isValidImageUrl(logoUrl)) {
                    if (logoUrl.equals(holder.logoView.getTag()) && holder.logoView.getDrawable() != null) {
                        Log.d(TAG, "CHANNEL_BIND_OPTIMIZED reason=logo_reuse identity=" + resolveChannelIdentity(item));
                    } else {
                        // Any earlier request is cancelled first so that a slow load for the row's
                        // previous channel cannot land in this recycled view.
                        Glide.with(holder.logoView).clear(holder.logoView);
                        // The logo is decoded at 72x72 with a 10% thumbnail and the placeholder
                        // doubling as the error image. The tag is set after the request so the
                        // reuse check above matches on the next bind.
                        Glide.with(holder.logoView.getContext())
                                .load(logoUrl)
                                .thumbnail(0.1f)
                                .override(72, 72)
                                .dontAnimate()
                                .fitCenter()
                                .placeholder(R.drawable.live_free_placeholder)
                                .error(R.drawable.live_free_placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(false)
                                .into(holder.logoView);
                        holder.logoView.setTag(logoUrl);
                    }
                } else {
                    // Without a valid URL, it reuses the placeholder already shown, or clears
                    // Glide and sets the placeholder and its tag.
                    if (PLACEHOLDER_TAG.equals(holder.logoView.getTag()) && holder.logoView.getDrawable() != null) {
                        Log.d(TAG, "CHANNEL_BIND_OPTIMIZED reason=placeholder_reuse identity=" + resolveChannelIdentity(item));
                    } else {
                        Glide.with(holder.logoView).clear(holder.logoView);
                        holder.logoView.setImageResource(R.drawable.live_free_placeholder);
                        holder.logoView.setTag(PLACEHOLDER_TAG);
                    }
                }
            }

            // Marquee do nome do canal só é habilitado em SW320.
            final Runnable ensureTextMarquee = () -> {
                if (holder.textName == null) return;

                // SW320 here means a smallest width from 320 up to 359dp. Category rows use the
                // wider range of isSmallPhoneForCategoryMarquee.
                if (!isSw320Device(context)) {
                    holder.textName.setSelected(false);
                    return;
                }

                holder.textName.post(() -> {
                    boolean needs = false;
                    if (holder.textName.getLayout() != null) {
                        try {
                            float lineWidth = holder.textName.getLayout().getLineWidth(0);
                            needs = lineWidth > (holder.textName.getWidth()
                                    - holder.textName.getPaddingLeft()
                                    - holder.textName.getPaddingRight());
                        } catch (Exception e) {
                            try {
                                needs = holder.textName.getLayout().getEllipsisCount(0) > 0;
                            } catch (Exception ex) {
                                String text = holder.textName.getText().toString();
                                needs = text != null && text.length() > 20;
                            }
                        }
                    } else {
                        String text = holder.textName.getText().toString();
                        if (text != null && text.length() > 20) {
                            holder.textName.postDelayed(() -> {
                                if (holder.textName.getLayout() != null && holder.itemView.hasFocus() && isSw320Device(context)) {
                                    try {
                                        float lw = holder.textName.getLayout().getLineWidth(0);
                                        boolean needsL = lw > (holder.textName.getWidth()
                                                - holder.textName.getPaddingLeft()
                                                - holder.textName.getPaddingRight());
                                        holder.textName.setSelected(needsL);
                                    } catch (Exception ignored) { }
                                }
                            }, 50);
                            // Returns so the immediate selection update below does not run before
                            // the delayed check.
                            return;
                        }
                    }
                    boolean shouldFocus = holder.itemView.hasFocus();
                    holder.textName.setSelected(shouldFocus && needs);
                });
            };

            holder.itemView.setOnFocusChangeListener(null);

            final String[] backgroundUrlHolder = {null};

            // Colours and marquee follow focus. The subtitle marquee is switched on whenever a
            // focused row is on an SW320 screen, without checking its length.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && focusListener != null) focusListener.onItemFocus(item);

                if (holder.textName != null) {
                    int normalColor = Color.parseColor("#E5FFFFFF");
                    int focusedColor = ContextCompat.getColor(context, R.color.brand_primary);
                    holder.textName.setTextColor(hasFocus ? focusedColor : normalColor);
                }
                if (holder.textSubtitle != null) {
                    holder.textSubtitle.setTextColor(Color.parseColor(hasFocus ? "#FFFFFFFF" : "#B6FFFFFF"));
                }

                // Só mexe em marquee se for SW320
                if (hasFocus && isSw320Device(context)) {
                    ensureTextMarquee.run();
                    if (holder.textSubtitle != null) holder.textSubtitle.setSelected(true);
                } else {
                    if (holder.textName != null) holder.textName.setSelected(false);
                    if (holder.textSubtitle != null) holder.textSubtitle.setSelected(false);
                }

                // When focused, loads the same image chosen for the logo at 320x180 in RGB_565
                // with centre crop. It hides the view when there is no valid image or the row
                // loses focus.
                if (holder.backgroundChannel != null) {
                    if (hasFocus) {
                        String logoUrl = resolveChannelImageUrl(item);
                        if (isValidImageUrl(logoUrl)) {
                            backgroundUrlHolder[0] = logoUrl;
                            holder.backgroundChannel.setVisibility(View.VISIBLE);
                            Glide.with(context).clear(holder.backgroundChannel);
                            Glide.with(context)
                                    .load(logoUrl)
                                    .thumbnail(0.1f)
                                    .override(320, 180)
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .dontAnimate()
                                    .placeholder(R.drawable.live_free_placeholder)
                                    .error(R.drawable.live_free_placeholder)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .skipMemoryCache(false)
                                    .into(holder.backgroundChannel);
                        } else {
                            backgroundUrlHolder[0] = null;
                            holder.backgroundChannel.setVisibility(View.GONE);
                        }
                    } else {
                        holder.backgroundChannel.setVisibility(View.GONE);
                    }
                }
            });

            holder.itemView.post(() -> {
                if (holder.itemView.hasFocus() && isSw320Device(context)) {
                    ensureTextMarquee.run();
                }
            });

            // Each full bind starts with the background hidden and its request cleared, so a
            // recycled row does not show another channel's image.
            if (holder.backgroundChannel != null) {
                holder.backgroundChannel.setVisibility(View.GONE);
                Glide.with(context).clear(holder.backgroundChannel);
            }

            // Only the inline live icon shows the playing state; the other live icon is hidden on
            // channel rows.
            boolean isPlaying = matchesChannelIdentity(currentPlayingIdentity, item);

            if (holder.liveIconInline != null) {
                holder.liveIconInline.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            }
            if (holder.liveIcon != null) {
                holder.liveIcon.setVisibility(View.GONE);
            }

            // Favorite status is read from FavoritesManager at bind time; the long-click handler
            // below reads it again after a toggle.
            if (holder.favoriteIcon != null) {
                FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                if (favoritesManager.isFavorite(item)) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }
            }

            // An empty or null subtitle collapses the view instead of leaving a blank line.
            if (holder.textSubtitle != null) {
                String subtitle = resolveChannelSubtitle(item);
                if (subtitle != null && !subtitle.isEmpty()) {
                    holder.textSubtitle.setVisibility(View.VISIBLE);
                    holder.textSubtitle.setText(subtitle);
                } else {
                    holder.textSubtitle.setVisibility(View.GONE);
                }
            }
        }

        // The callbacks read listener fields when they run, not at bind time. With no click
        // listener, a click does nothing, including not marking the channel as selected.
        final boolean isCat = isCategory;

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                if (!isCat) {
                    // The channel is marked selected before the callback runs, so the payload
                    // rebinds for the old and new rows are already queued when the listener
                    // reacts.
                    setSelectedChannel(item);
                }
                listener.onItemClick(item);
            }
        });

        if (!isCat) {
            // Only the key-down of OK, Enter or gamepad A is consumed. Other keys return false so
            // the RecyclerView's default D-pad focus search still moves between rows.
            holder.itemView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
                    v.performClick();
                    return true;
                }
                return false;
            });
        } else {
            attachCategoryRowKeyHandling(holder);
        }

        // Long press is consumed only for channel rows with a listener. The favorite icon is
        // re-read right after the callback so a toggle made by the listener shows without a
        // rebind.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null && !isCat) {
                longClickListener.onItemLongClick(item);
                if (holder.favoriteIcon != null) {
                    FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                    if (favoritesManager.isFavorite(item)) {
                        holder.favoriteIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.favoriteIcon.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Any non-empty payload list, whatever its keys, takes the light path. An out-of-range
     * position or a null item falls through to the full bind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (payloads != null && !payloads.isEmpty()) {
            if (position < 0 || position >= differ.getCurrentList().size()) {
                onBindViewHolder(holder, position);
                return;
            }
            ContentItem item = differ.getCurrentList().get(position);
            if (item == null) {
                onBindViewHolder(holder, position);
                return;
            }
            boolean isCategory = item.getType() != null && item.getType().equalsIgnoreCase("category");
            bindSelectionPayload(holder, item, isCategory);
            Log.d(TAG, "CHANNEL_BIND_OPTIMIZED payloads=" + payloads + " position=" + position + " type=" + (isCategory ? "category" : "channel"));
            return;
        }
        onBindViewHolder(holder, position);
    }

    /**
     * Updates only the selection, status label and key handler for categories, and the selection,
     * playing and favorite marks for channels. Titles, logos and focus listeners from the last
     * full bind stay in place.
     */
    private void bindSelectionPayload(ViewHolder holder, ContentItem item, boolean isCategory) {
        if (isCategory) {
            String title = item.getTitle();
            if (title != null && title.matches("^\\d+$")) {
                String description = item.getDescription();
                String group = item.getGroup();
                if (description != null && !description.isEmpty() && !description.matches("^\\d+$")) {
                    title = description;
                } else if (group != null && !group.isEmpty() && !group.matches("^\\d+$")) {
                    title = group;
                }
            }
            // Uses the same digit-title resolution as the full bind so the two paths agree on
            // which category is selected.
            boolean selected = selectedCategoryTitle != null && selectedCategoryTitle.equals(title);
            holder.itemView.setSelected(selected);
            holder.itemView.setActivated(selected);
            if (holder.textSubtitle != null) {
                String statusLabel = resolveCategoryStatusLabel(item);
                if (statusLabel != null) {
                    holder.textSubtitle.setText(statusLabel);
                    holder.textSubtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.textSubtitle.setText("");
                    holder.textSubtitle.setVisibility(View.GONE);
                }
            }
            attachCategoryRowKeyHandling(holder);
            return;
        }
        boolean isSelected = matchesChannelIdentity(selectedItemIdentity, item);
        boolean isPlaying = matchesChannelIdentity(currentPlayingIdentity, item);
        holder.itemView.setSelected(isSelected);
        holder.itemView.setActivated(isSelected);
        if (holder.liveIconInline != null) {
            holder.liveIconInline.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (holder.liveIcon != null) {
            holder.liveIcon.setVisibility(View.GONE);
        }
        if (holder.favoriteIcon != null) {
            FavoritesManager fm = FavoritesManager.getInstance(context);
            holder.favoriteIcon.setVisibility(fm.isFavorite(item) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    /**
     * Both layouts share this holder. findViewById returns null for ids missing from the inflated
     * layout, which is why every field is null-checked before use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textName, textSubtitle;
        ImageView logoView, liveIcon, liveIconInline, favoriteIcon, categoryTabIcon;
        ImageView backgroundChannel;
        View overlayDark;

        ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.nomeCanal);
            textSubtitle = itemView.findViewById(R.id.tv_channel_subtitle);
            // Channel layouts provide the subtitle id, and category layouts fall back to the
            // count-label id, which then carries the status label.
            if (textSubtitle == null) {
                textSubtitle = itemView.findViewById(R.id.tv_category_count_label);
            }
            logoView = itemView.findViewById(R.id.logoCanal);
            liveIcon = itemView.findViewById(R.id.iv_aovivo);
            liveIconInline = itemView.findViewById(R.id.iv_aovivo_inline);
            favoriteIcon = itemView.findViewById(R.id.iv_favorito);
            categoryTabIcon = itemView.findViewById(R.id.iv_category_tab_icon);
            // These views are not looked up from the layout; both fields start as null.
            backgroundChannel = null;
            overlayDark = null;
        }
    }

    /**
     * Takes the group, or the description when the group is blank. Without "|", an all-digits
     * value gives null. With "|", it trims the segments, drops empty ones and any numeric segments
     * before the first kept one, upper-cases the first, and joins with " | ". For example, "12|
     * news |  | Live" becomes "NEWS | Live", and "5|7|x" becomes "X".
     */
    private String resolveChannelSubtitle(ContentItem item) {
        if (item == null) return null;

        String parts = item.getGroup();
        if (parts == null || parts.trim().isEmpty()) {
            parts = item.getDescription();
        }
        if (parts == null) return null;

        parts = parts.trim();
        if (parts.isEmpty()) return null;

        if (!parts.contains("|")) {
            return parts.matches("^\\d+$") ? null : parts;
        }

        String[] split = parts.split("\\|");
        List<String> valid = new ArrayList<>(split.length);

        for (String segment : split) {
            if (segment == null) continue;
            String clean = segment.trim();
            if (clean.isEmpty()) continue;
            if (valid.isEmpty() && clean.matches("^\\d+$")) continue;
            valid.add(clean);
        }

        if (valid.isEmpty()) return null;

        StringBuilder subtitle = new StringBuilder(valid.get(0).toUpperCase(Locale.ROOT));
        for (int i = 1; i < valid.size(); i++) {
            subtitle.append(" | ").append(valid.get(i));
        }

        return subtitle.toString();
    }

    /**
     * Uses the configured smallest width. When that is 0, it derives the value from the display
     * metrics: 720x1280px at density 2.0 is 360x640dp, giving 360. A null context gives 0, which
     * falls outside both marquee ranges.
     */
    private int getSmallestWidthDp(Context context) {
        if (context == null) return 0;
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestWidthDp > 0) return smallestWidthDp;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        return Math.min(widthDp, heightDp);
    }

    /**
     * Covers smallest widths from 320 up to 359dp; 360 and above return false.
     */
    private boolean isSw320Device(Context context) {
        int swdp = getSmallestWidthDp(context);
        return swdp >= 320 && swdp < 360;
    }

    /** SW320 até SW399 (phones pequenos). Usado para marquee só em categorias (nome). */
    private boolean isSmallPhoneForCategoryMarquee(Context context) {
        int swdp = getSmallestWidthDp(context);
        return swdp >= 320 && swdp < 400;
    }

    /**
     * Returns the raw title, not the display title, so a category titled "12" with description
     * "Sports" returns "12" here. findPositionByDisplayTitle expects "Sports" for the same row.
     */
    public String getCategoryTitleAt(int position) {
        List<ContentItem> currentList = differ.getCurrentList();
        if (position < 0 || position >= currentList.size()) return null;
        ContentItem item = currentList.get(position);
        if (item == null || !"category".equalsIgnoreCase(item.getType())) return null;
        return item.getTitle();
    }

    public int findPositionByDisplayTitle(String displayTitle) {
        return findCategoryPositionByDisplayTitle(displayTitle);
    }

    /**
     * Returns -1 when no category is selected or the selected title is not in the current list.
     */
    public int getSelectedCategoryPosition() {
        return findCategoryPositionByDisplayTitle(selectedCategoryTitle);
    }

    /**
     * Shown only when the global tab icon is the movies or series drawable, and the shown title,
     * trimmed and ignoring case, is one of the three fixed names. Other category rows get no icon.
     */
    private boolean shouldShowCategoryRowTabIcon(ContentItem item, String displayTitleShownInUi) {
        if (item.getType() == null || !item.getType().equalsIgnoreCase("category")) return false;

        // Sem ícone global: comportamento neutro (não injeta ícone em linhas de categoria).
        if (tabIconResId != R.drawable.icfilmes && tabIconResId != R.drawable.icseries) {
            return false;
        }

        if (displayTitleShownInUi == null || displayTitleShownInUi.trim().isEmpty()) return false;

        String t = displayTitleShownInUi.trim();
        return "Todos".equalsIgnoreCase(t)
                || "Recentes".equalsIgnoreCase(t)
                || "Favoritos".equalsIgnoreCase(t);
    }

    /**
     * Only key-down events are handled, and a case that cannot redirect focus returns false so
     * default focus search still applies. Both D-pad targets are looked up through the constructor
     * context, so nothing is redirected unless it is an Activity.
     */
    private void attachCategoryRowKeyHandling(ViewHolder holder) {
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            // OK / Enter / ButtonA -> dispara o clique do item normalmente
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                v.performClick();
                return true;
            }

            // DPAD LEFT -> volta pro menu (usa o id definido via setMenuLeftFocusId)
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                int leftId = menuLeftFocusId;
                // The menu view must exist and be focusable. Otherwise D-pad left falls through to
                // normal focus handling.
                if (leftId != 0 && context != null && context instanceof Activity) {
                    Activity a = (Activity) context;
                    View left = a.findViewById(leftId);
                    if (left != null && left.isFocusable()) {
                        left.requestFocus();
                        return true;
                    }
                }
            }

            // DPAD RIGHT -> entra pro grid
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (context != null && context instanceof Activity) {
                    Activity a = (Activity) context;
                    // The grid must be visible and enabled, and it only consumes the key if
                    // requestFocus actually succeeds.
                    View rv = a.findViewById(R.id.rv);
                    if (rv != null && rv.getVisibility() == View.VISIBLE && rv.isEnabled()) {
                        if (rv.requestFocus()) return true;
                    }
                }
            }

            return false;
        });
    }



    /**
     * Read on every key press, so it can be changed after rows are bound without notifying them.
     */
    public void setMenuLeftFocusId(int menuFocusId) {
        this.menuLeftFocusId = menuFocusId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemFocusListener(OnItemFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    public interface OnItemFocusListener {
        void onItemFocus(ContentItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ContentItem item);
    }

    /**
     * Clears pending Glide loads and resets the tag so that the next bind of this holder does not
     * take the logo-reuse shortcut with a stale image.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder.logoView != null) {
            Glide.with(holder.logoView).clear(holder.logoView);
            holder.logoView.setTag(null);
        }

        if (holder.backgroundChannel != null) {
            Glide.with(holder.backgroundChannel).clear(holder.backgroundChannel);
        }
    }

    /**
     * No rows are notified, so rows already bound keep their old prefix stripping and icon until
     * they are bound again.
     */
    public void setTabIconResId(int tabIconResId) {
        this.tabIconResId = tabIconResId;
    }

}
