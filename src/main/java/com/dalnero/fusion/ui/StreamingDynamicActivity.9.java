package com.dalnero.fusion.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import java.util.ArrayList;
import java.util.List;

public class StreamingDynamicActivity extends AppCompatActivity {
    private ContentAdapter recentAdapter;
    private RecyclerView recentInnerRecycler;
    private int lastFocusedRecentPosition = -1;

    // ════════════════════════════════════════════════════════════════════════
    //  ADAPTER: SECTION HEADER
    //
    //  View 100% dinamica: barra indicadora + titulo.
    //  Suporta show/hide via notifyItemInserted/Removed.
    // ════════════════════════════════════════════════════════════════════════
    private final class SectionHeaderAdapter extends RecyclerView.Adapter<SectionHeaderAdapter.Holder> {
        private String title;
        private boolean visible = true;

        SectionHeaderAdapter(String title) {
            this.title = title;
            setHasStableIds(true);
        }

        void setTitle(String title) {
            // Null is treated as an empty title, so the equals check below never runs on null and
            // a null title never reaches the view.
            if (title == null) title = "";
            // Same title skips the change notification, avoiding a redundant rebind of the header
            // row.
            if (title.equals(this.title)) return;
            this.title = title;
            // While hidden there is no row 0 to change; the new title is bound when
            // setVisible(true) inserts the row.
            if (visible) notifyItemChanged(0);
        }

        /**
         * The early return keeps insert and remove paired: notifying insert for a row that already
         * exists, or remove for one that is absent, would leave the count out of step with what
         * the RecyclerView believes.
         */
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            // Apenas insercao/remocao pontual, sem notifyDataSetChanged().
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }

        @Override
        public long getItemId(int position) {
            // Stable id is the title's hash masked to its low 24 bits (0 to 16777215) plus a fixed
            // base, so ids vary with the title but stay in a band that the fixed ids of the other
            // row adapters do not reach. A title of null yields the base alone.
            return ((title != null ? title.hashCode() : 0) & 0xFFFFFF) + 1358954496L;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Header row and its children are never focusable, so D-pad navigation skips straight
            // from filters to the carousel items.
            row.setFocusable(false);
            row.setFocusableInTouchMode(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_padding_start),
                           0, 0, 0);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_margin_bottom);
            row.setLayoutParams(rlp);

            View indicator = new View(ctx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_width),
                    res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_height));
            ip.rightMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_section_indicator_margin_end);
            indicator.setLayoutParams(ip);
            indicator.setBackgroundColor(ContextCompat.getColor(ctx, R.color.streaming_dynamic_section_indicator));
            indicator.setFocusable(false);
            indicator.setFocusableInTouchMode(false);
            indicator.setClickable(false);

            TextView tv = new TextView(ctx);
            tv.setFocusable(false);
            tv.setFocusableInTouchMode(false);
            tv.setClickable(false);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.streaming_dynamic_section_title_text_size));

            row.addView(indicator);
            row.addView(tv);

            return new Holder(row, tv);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.title.setText(title);
        }

        @Override
        public int getItemCount() {
            // Count is 0 or 1 and must match the insert and remove notifications sent by
            // setVisible.
            return visible ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Each row adapter returns its own view type (1001 to 1004) so a shared pool never
            // hands one adapter's holder to another.
            return 1001;
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            Holder(@NonNull View itemView, TextView title) {
                super(itemView);
                this.title = title;
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ADAPTER: RECENT CAROUSEL ROW
    //
    //  Unico elemento que hospeda um RecyclerView horizontal com o recentAdapter.
    // ════════════════════════════════════════════════════════════════════════
    private final class RecentCarouselRowAdapter
            extends RecyclerView.Adapter<RecentCarouselRowAdapter.Holder> {

        private boolean visible = true;

        RecentCarouselRowAdapter() {
            setHasStableIds(true);
        }

        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }

        /**
         * One row only, so a constant stable id is enough; it sits above the header adapter's band
         * (base plus 16777215), so both can share a merged list with stable ids.
         */
        @Override public long getItemId(int position) { return 1375731712L; }
        @Override public int getItemViewType(int position) { return 1002; }
        boolean isVisible() { return visible; }

        final class Holder extends RecyclerView.ViewHolder {
            final RecyclerView recycler;
            boolean dpadListenerInstalled = false;

            Holder(@NonNull View itemView) {
                super(itemView);
                recycler = (RecyclerView) itemView;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();

            RecyclerView rv = new RecyclerView(ctx);
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            rv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            // Carousel can take focus itself, but FOCUS_AFTER_DESCENDANTS hands focus to a child
            // item first when one can accept it.
            rv.setFocusable(true);
            rv.setFocusableInTouchMode(true);
            rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            rv.setPadding(res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_padding_start), 0,
                          res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_padding_end), 0);
            // Without clipping to padding, items scroll into the start and end padding instead of
            // being cut at its edge.
            rv.setClipToPadding(false);

            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    res.getDimensionPixelSize(R.dimen.recycler_recent_height));
            rlp.bottomMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_recycler_margin_bottom);
            rv.setLayoutParams(rlp);

            return new Holder(rv);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            RecyclerView rv = holder.recycler;

            // Holders can be rebound; the layout manager and adapter are set only once so
            // rebinding does not reset scroll position or reattach the adapter.
            if (rv.getLayoutManager() == null) {
                rv.setLayoutManager(new LinearLayoutManager(
                        StreamingDynamicActivity.this, LinearLayoutManager.HORIZONTAL, false));
            }

            if (rv.getAdapter() != recentAdapter) {
                rv.setAdapter(recentAdapter);
            }

            // Always points at the most recently bound carousel, so code outside the adapter
            // reaches the live inner list.
            recentInnerRecycler = rv;

            // Flag keeps a second attach listener from being added on rebind, which would stack
            // key listeners on every child.
            if (!holder.dpadListenerInstalled) {
                holder.dpadListenerInstalled = true;
                rv.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(@NonNull View child) {
                        // Key listener is put on each child as it attaches, so recycled and newly
                        // created item views both get it.
                        child.setOnKeyListener((v, keyCode, event) -> {
                            // Only key down is handled; key up is passed on so each press acts
                            // once.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Position is saved before focus leaves the carousel; it can be -1
                                // if the view is no longer bound to an adapter position.
                                lastFocusedRecentPosition = holder.recycler.getChildAdapterPosition(v);
                                focusCatalogFirstItem();
                                // Returning true consumes the key so default focus search does not
                                // also move focus.
                                return true;
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                lastFocusedRecentPosition = holder.recycler.getChildAdapterPosition(v);
                                focusFiltersFirstItemOrSearch();
                                return true;
                            }
                            return false;
                        });
                    }
                    @Override
                    public void onChildViewDetachedFromWindow(@NonNull View child) {}
                });
            }
        }

    }

    private final class InlineProgressAdapter extends RecyclerView.Adapter<InlineProgressAdapter.Holder> {
        /**
         * Progress row starts hidden (count 0) until setVisible(true) inserts it.
         */
        private boolean visible = false;
        InlineProgressAdapter() { setHasStableIds(true); }
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }
        /**
         * Constant id placed above the carousel's id and the header band so the merged list never
         * sees two rows with the same stable id.
         */
        @Override public long getItemId(int position) { return 1392508928L; }
        @Override public int getItemViewType(int position) { return 1003; }
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            FrameLayout frame = new FrameLayout(ctx);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_progress_margin_top);
            frame.setLayoutParams(rlp);
            ProgressBar pb = new ProgressBar(ctx);
            int size = res.getDimensionPixelSize(R.dimen.streaming_dynamic_progress_size);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            pb.setLayoutParams(lp);
            frame.addView(pb);
            return new Holder(frame);
        }
        /**
         * Progress and footer rows carry no data, so binding does nothing.
         */
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {}
        @Override public int getItemCount() { return visible ? 1 : 0; }
        final class Holder extends RecyclerView.ViewHolder {
            Holder(@NonNull View itemView) { super(itemView); }
        }
    }

    private final class LoadingFooterAdapter extends RecyclerView.Adapter<LoadingFooterAdapter.Holder> {
        /**
         * Footer starts hidden; toggling it only inserts or removes row 0.
         */
        private boolean visible = false;
        LoadingFooterAdapter() { setHasStableIds(true); }
        void setVisible(boolean visible) {
            if (this.visible == visible) return;
            this.visible = visible;
            if (visible) notifyItemInserted(0);
            else notifyItemRemoved(0);
        }
        /**
         * Highest of the fixed ids; keeping every adapter's id distinct avoids stable-id clashes
         * when the adapters are concatenated.
         */
        @Override public long getItemId(int position) { return 1409286144L; }
        @Override public int getItemViewType(int position) { return 1004; }
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            LinearLayout lin = new LinearLayout(ctx);
            lin.setOrientation(LinearLayout.HORIZONTAL);
            lin.setGravity(Gravity.CENTER);
            int p = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_padding);
            lin.setPadding(p, p, p, p);
            ProgressBar pb = new ProgressBar(ctx);
            int size = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_spinner_size);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(size, size);
            pb.setLayoutParams(lp1);

            TextView tv = new TextView(ctx);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.leftMargin = res.getDimensionPixelSize(R.dimen.streaming_dynamic_loading_more_text_margin_start);
            tv.setLayoutParams(lp2);
            tv.setTextColor(Color.parseColor("#B3FFFFFF"));
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.streaming_dynamic_loading_more_text_size));
            tv.setText("Carregando mais...");
            lin.addView(pb);
            lin.addView(tv);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lin.setLayoutParams(rlp);
            return new Holder(lin);
        }
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {}
        @Override public int getItemCount() { return visible ? 1 : 0; }
        final class Holder extends RecyclerView.ViewHolder {
            Holder(@NonNull View itemView) { super(itemView); }
        }
    }

    public static class FiltersAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        public interface OnClick { void onClick(String filter); }
        private final List<String> items;
        private int selectedPosition;
        private final int initialSelectedPosition;
        private final OnClick listener;

        public FiltersAdapter(List<String> items, int initialSelectedPosition, OnClick l) {
            this.items = items;
            // The starting selection is kept apart from selectedPosition, which later changes on
            // click.
            this.initialSelectedPosition = initialSelectedPosition;
            this.selectedPosition = initialSelectedPosition;
            this.listener = l;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.content.res.Resources res = ctx.getResources();
            TextView tv = new TextView(ctx);
            tv.setTextColor(0xFFFFFFFF);
            int hp = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_padding_horizontal);
            int vp = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_padding_vertical);
            tv.setPadding(hp, vp, hp, vp);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.streaming_dynamic_filter_text_size));
            tv.setBackgroundResource(R.drawable.bg_filter_chip_premium);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setClickable(true);
            com.dalnero.fusion.utils.TouchFocusUtils.setupFocus(tv);

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_item_margin_end),
                    0);
            tv.setLayoutParams(lp);
            return new FilterViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int pos) {
            // Position must lie within items; the list is held, not copied, so changes to it must
            // be followed by a notify.
            String filter = items.get(pos);
            holder.text.setText(filter);

            // Icone conforme o filtro
            int iconRes = 0;
            // Icon is picked by matching the filter text, ignoring case; any other text gets no
            // icon.
            if (filter.equalsIgnoreCase("Filmes"))      iconRes = R.drawable.ic_premium_movies;
            else if (filter.equalsIgnoreCase("Séries")) iconRes = R.drawable.ic_premium_series;
            else if (filter.equalsIgnoreCase("Favoritos")) iconRes = R.drawable.ic_premium_favs;

            if (iconRes != 0) {
                Context ctx = holder.text.getContext();
                android.content.res.Resources res = ctx.getResources();

                android.graphics.drawable.Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, iconRes);

                if (icon != null) {
                    int sz = res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_icon_size);
                    icon.setBounds(0, 0, sz, sz);

                    holder.text.setCompoundDrawables(icon, null, null, null);
                    holder.text.setCompoundDrawablePadding(
                            res.getDimensionPixelSize(R.dimen.streaming_dynamic_filter_icon_padding));
                } else {
                    // Icons are cleared in both else branches because holders are recycled and may
                    // still show an icon from an earlier filter.
                    holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            holder.text.setSelected(pos == selectedPosition);
            // Style is applied after the icon is set so the color filter in updateItemStyle
            // reaches the current drawable.
            updateItemStyle(holder.text, pos == selectedPosition, holder.text.hasFocus());

            // Focus restyles use the holder's current adapter position, not the bound pos, which
            // can be stale after moves.
            holder.text.setOnFocusChangeListener((v, hasFocus) -> {
                TextView tv = (TextView) v;
                updateItemStyle(tv, holder.getAdapterPosition() == selectedPosition, hasFocus);
            });

            View.OnClickListener clickAction = v -> {
                // The old and new rows are both notified so the old one drops its selected style
                // and the new one gains it. If prev equals the new position, one row is notified
                // twice.
                int prev = selectedPosition;
                // getAdapterPosition can return -1 (NO_POSITION) if the holder is no longer bound;
                // selectedPosition then matches no row.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(prev);
                notifyItemChanged(selectedPosition);
                listener.onClick(filter);
            };

            holder.text.setOnClickListener(clickAction);
            // In this adapter text and itemView are the same TextView, so the second call sets the
            // same listener again.
            holder.itemView.setOnClickListener(clickAction);
        }

        private void updateItemStyle(TextView tv, boolean isSelected, boolean hasFocus) {
            int color;
            // Focus wins over selection: a focused chip is black and bold, a selected chip white
            // and bold, others white at 70% alpha (0xB3 is 179 of 255) and normal weight.
            if (hasFocus) {
                color = 0xFF000000; // Preto no foco
                tv.setTypeface(null, Typeface.BOLD);
            } else if (isSelected) {
                color = 0xFFFFFFFF; // Branco selecionado
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                color = Color.parseColor("#B3FFFFFF"); // Branco 70%
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setTextColor(color);

            // Aplica filtro de cor ao icone
            android.graphics.drawable.Drawable[] drawables = tv.getCompoundDrawables();
            // Index 0 is the start/left drawable, the only one set in onBindViewHolder; SRC_IN
            // tints the icon to the same color as the text.
            if (drawables[0] != null) {
                drawables[0].setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        public FilterViewHolder(View v) {
            super(v);
            this.text = (TextView) v;
        }
    }

    private static class NetflixDomainLoadResult {
        List<ContentItem> items = new ArrayList<>();
        boolean rearmRequired;
    }
}
