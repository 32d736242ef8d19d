/*
 * Shows watch-progress items as poster cards with a progress bar from 0 to 100. Details open
 * through a listener on a click, or when Enter or D-pad centre is pressed. D-pad left and right
 * first try normal focus search; on the first card of a row that cannot scroll further left, left
 * moves focus to the Activity's inicio view. Up and down go to an optional OnHomeRowDpadListener
 * together with the nearest enclosing RecyclerView, so a host can move focus between rows. The
 * adapter owns its item list and replaces it only through updateList.
 */
package com.dalnero.fusion.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.TmdbImageGate;

import java.util.ArrayList;
import java.util.List;

public class ContinueWatchingAdapter extends RecyclerView.Adapter<ContinueWatchingAdapter.VH> {

    /**
     * Return true when the host consumed the key. Returning false lets the card's key handling
     * fall through to default processing.
     */
    public interface OnHomeRowDpadListener {
        boolean onDpadVertical(RecyclerView parentRow, int keyCode);
    }

    public interface OnOpenDetailsListener {
        void onOpenDetails(WatchProgress item);
    }

    private final Context context;
    private final List<WatchProgress> items = new ArrayList<>();
    private OnOpenDetailsListener openDetailsListener;
    private OnHomeRowDpadListener homeRowDpadListener;

    public ContinueWatchingAdapter(Context context) {
        this.context = context;
    }

    public void setOnHomeRowDpadListener(OnHomeRowDpadListener homeRowDpadListener) {
        this.homeRowDpadListener = homeRowDpadListener;
    }

    /**
     * The walk starts at the view itself and climbs through its parents. A card inside a row
     * therefore yields that row's RecyclerView, not an outer one.
     */
    private static RecyclerView findAncestorRecyclerView(View view) {
        View cur = view;
        while (cur != null) {
            if (cur instanceof RecyclerView) {
                return (RecyclerView) cur;
            }
            ViewParent p = cur.getParent();
            // The top of the hierarchy has a parent that is not a View, which ends the loop with
            // null.
            cur = (p instanceof View) ? (View) p : null;
        }
        return null;
    }

    public void updateList(List<WatchProgress> newItems) {
        items.clear();
        // A null list is treated as empty, so the adapter ends up with no items.
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setOpenDetailsListener(OnOpenDetailsListener openDetailsListener) {
        this.openDetailsListener = openDetailsListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_continue_watching, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        WatchProgress item = items.get(position);
        // The percentage is clamped to the bar's range: 130 becomes 100, -5 becomes 0, and a null
        // item gives 0.
        int pct = item != null ? item.getProgressPercentage() : 0;
        int clamped = Math.max(0, Math.min(100, pct));
        h.progress.setProgress(clamped);

        String poster = item != null ? item.getPosterUrl() : null;
        if (poster == null || poster.isEmpty()) {
            // Setting the placeholder also clears a poster left on a recycled holder by an earlier
            // bind.
            h.poster.setImageResource(R.drawable.placeholderfs);
        } else {
            Glide.with(h.itemView.getContext())
                    .load(TmdbImageGate.resolveLoadUrl(poster))
                    .centerCrop()
                    .into(h.poster);
        }

        // The lambda captures this position's item. It is rebuilt on every bind, so a recycled
        // holder opens the item it currently shows.
        View.OnClickListener open = v -> {
            if (item != null && openDetailsListener != null) {
                openDetailsListener.onOpenDetails(item);
            }
        };
        h.card.setOnClickListener(open);
        // The listener is set on both the card and the root view, so a touch on either one opens
        // details.
        h.itemView.setOnClickListener(open);

        h.card.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled. The matching ACTION_UP returns false and passes on
            // unchanged.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    open.onClick(v);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    View next = v.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                    // The key is consumed only if focus actually moved to a different view.
                    // Otherwise a left press may still fall through to the row-edge check below.
                    if (next != null && next != v && next.requestFocus()) return true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        int absPos = h.getBindingAdapterPosition();
                        RecyclerView recycler = findAncestorRecyclerView(v);
                        // getBindingAdapterPosition can be NO_POSITION while an update is pending.
                        // In that case the RecyclerView's child position decides whether this is
                        // the first card.
                        if (absPos == 0 || (recycler != null && absPos == RecyclerView.NO_POSITION && recycler.getChildAdapterPosition(h.itemView) == 0)) {
                            // canScrollHorizontally(-1) is false only when the row is already
                            // scrolled fully to the left.
                            if (recycler != null && !recycler.canScrollHorizontally(-1)) {
                                Context ctx = v.getContext();
                                // The context may be wrapped several times, so the loop unwraps
                                // ContextWrapper layers until it reaches the Activity. If no
                                // Activity is found, the loop ends and the key is not consumed.
                                while (ctx instanceof ContextWrapper) {
                                    if (ctx instanceof Activity) {
                                        View inicioItem = ((Activity) ctx).findViewById(R.id.inicio);
                                        if (inicioItem != null && inicioItem.isFocusable()) {
                                            return inicioItem.requestFocus();
                                        }
                                        // The Activity was found but inicio is missing or not
                                        // focusable, so the key is left unconsumed.
                                        return false;
                                    }
                                    ctx = ((ContextWrapper) ctx).getBaseContext();
                                }
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (homeRowDpadListener != null) {
                        RecyclerView row = findAncestorRecyclerView(v);
                        if (row != null && homeRowDpadListener.onDpadVertical(row, keyCode)) {
                            return true;
                        }
                    }
                    break;
            }
            return false;
        });
    }

    static final class VH extends RecyclerView.ViewHolder {
        final View card;
        final ImageView poster;
        final ProgressBar progress;

        VH(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.layout_card_container);
            poster = itemView.findViewById(R.id.iv_movie);
            progress = itemView.findViewById(R.id.seekBar);
        }
    }
}
