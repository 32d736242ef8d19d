/*
 * Displays programme guide entries, each with a title and a time range labelled relative to today.
 * The programme airing now also gets a marker and a bar showing the elapsed percentage. Displayed
 * times are shifted by a server offset from ServerTimeUtils, while the airing-now check compares
 * raw timestamps with ServerTimeUtils.nowMs. updateEntries compares the new list with the current
 * one entry by entry and chooses the narrowest notification: none, a range insert, a range
 * removal, up to six item changes, or a full refresh. Stable ids are hashed from the same fields
 * used in that comparison.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.utils.ServerTimeUtils;
import com.dalnero.fusion.utils.XtreamCodesService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.EpgViewHolder> {

    private static final String TAG = "EpgAdapter";
    private final List<XtreamCodesService.EpgEntry> entries = new ArrayList<>();
    /**
     * Both formatters are shared across binds, and SimpleDateFormat is not thread-safe, so they
     * must be used only from binding on the UI thread. "HH:mm" is 24-hour time and "dd/MM" is day
     * then month.
     */
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());

    public EpgAdapter() {
        // With stable ids, getItemId must return the same value for the same entry across updates,
        // which buildStableId provides.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= entries.size()) {
            return RecyclerView.NO_ID;
        }
        // Entries with equal timestamps, title and description produce the same key and therefore
        // the same id.
        return buildStableId(entries.get(position));
    }

    @NonNull
    @Override
    public EpgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg, parent, false);
        return new EpgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpgViewHolder holder, int position) {
        // Verificar se a posição é válida
        if (position < 0 || position >= entries.size()) {
            Log.w(TAG, "Posição inválida: " + position + " (tamanho: " + entries.size() + ")");
            return;
        }
        
        XtreamCodesService.EpgEntry entry = entries.get(position);
        
        if (entry == null) {
            Log.w(TAG, "Entrada EPG nula na posição: " + position);
            return;
        }

        // A null, empty or whitespace-only title shows "Programação". Otherwise the title is
        // trimmed, so "  Jornal  " shows as "Jornal".
        String title = entry.title != null && !entry.title.trim().isEmpty() 
            ? entry.title.trim() 
            : "Programação";
        
        holder.title.setText(title);
        if (holder.enableFocusMarquee && holder.title != null) {
            // The selected state drives the marquee. It is synced to the current focus because a
            // recycled holder may still carry the selected state from another row.
            holder.title.setSelected(holder.itemView.hasFocus());
        }

        // Calcular horários
        Context ctx = holder.itemView.getContext();
        long nowMs = ServerTimeUtils.nowMs(ctx);
        long offsetMs = ServerTimeUtils.getOffsetMs(ctx);
        // The offset is applied only to the displayed times. The airing-now check below uses the
        // raw timestamps.
        long startTime = entry.startTimestamp + offsetMs;
        long endTime = entry.endTimestamp + offsetMs;

        try {
            Date startDate = new Date(startTime);
            Date endDate = new Date(endTime);
            String startTimeStr = hourFormat.format(startDate);
            String endTimeStr = hourFormat.format(endDate);

            // Verificar se é hoje
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(nowMs);
            Calendar entryCal = Calendar.getInstance();
            entryCal.setTimeInMillis(startTime);
            // A start counts as today when its year and day of year match those of nowMs, in the
            // device's default time zone.
            boolean isToday = now.get(Calendar.YEAR) == entryCal.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == entryCal.get(Calendar.DAY_OF_YEAR);

            // Verificar se é amanhã
            Calendar tomorrow = (Calendar) now.clone();
            // Cloning keeps now unchanged. add() rolls the year over, so on the last day of a
            // year, tomorrow falls in the next year with day of year 1.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            boolean isTomorrow = tomorrow.get(Calendar.YEAR) == entryCal.get(Calendar.YEAR)
                    && tomorrow.get(Calendar.DAY_OF_YEAR) == entryCal.get(Calendar.DAY_OF_YEAR);

            String timeText;
            // The three outputs are "20:00 - 21:00" for today, "Amanhã 20:00 - 21:00" for
            // tomorrow, and a dd/MM date followed by the same range for any other day.
            if (isToday) {
                timeText = startTimeStr + " - " + endTimeStr;
            } else if (isTomorrow) {
                timeText = "Amanhã " + startTimeStr + " - " + endTimeStr;
            } else {
                String dateStr = dateFormat.format(startDate);
                timeText = dateStr + " " + startTimeStr + " - " + endTimeStr;
            }

            holder.time.setText(timeText);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao formatar horário do EPG", e);
            // If formatting throws, the time shows a fixed placeholder while the title, marker and
            // progress bar are still set below.
            holder.time.setText("--:-- - --:--");
        }

        // Verificar se o programa atual está em andamento
        boolean isCurrent = entry.startTimestamp <= nowMs && nowMs <= entry.endTimestamp;
        holder.marker.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

        // Mostrar barra de progresso para programa atual
        if (isCurrent && entry.endTimestamp > entry.startTimestamp) {
            long duration = entry.endTimestamp - entry.startTimestamp;
            long elapsed = nowMs - entry.startTimestamp;
            // Example: with a start of 0 ms, an end of 3,600,000 ms and now at 900,000 ms, the
            // progress is 900000 * 100 / 3600000 = 25.
            int progress = (int) (elapsed * 100 / duration);
            progress = Math.max(0, Math.min(100, progress)); // Garantir que está entre 0 e 100
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // The bar is hidden for every non-current entry, including rows on recycled holders.
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void updateEntries(List<XtreamCodesService.EpgEntry> newEntries) {
        // The input is copied so later changes to the caller's list cannot alter the adapter's
        // entries. A null input becomes an empty list.
        List<XtreamCodesService.EpgEntry> safeEntries =
                newEntries != null ? new ArrayList<>(newEntries) : new ArrayList<>();

        // An identical list, compared in order on the same fields, causes no notification at all.
        if (haveSameEntries(safeEntries)) {
            return;
        }

        if (entries.isEmpty() && safeEntries.isEmpty()) {
            return;
        }

        if (entries.isEmpty()) {
            entries.clear();
            entries.addAll(safeEntries);
            // Filling an empty adapter is reported as a single range insertion.
            notifyItemRangeInserted(0, safeEntries.size());
            return;
        }

        if (safeEntries.isEmpty()) {
            // An empty new list goes through clear(), which reports a range removal.
            clear();
            return;
        }

        if (entries.size() == safeEntries.size()) {
            // Lists of the same size are compared position by position. Example: 40 entries with 3
            // differing give 3 notifyItemChanged calls, while 7 differing fall through to a full
            // refresh.
            List<Integer> changedPositions = new ArrayList<>();
            for (int i = 0; i < safeEntries.size(); i++) {
                if (!isSameEntry(entries.get(i), safeEntries.get(i))) {
                    changedPositions.add(i);
                }
            }
            entries.clear();
            entries.addAll(safeEntries);
            if (!changedPositions.isEmpty() && changedPositions.size() <= 6) {
                for (Integer position : changedPositions) {
                    notifyItemChanged(position);
                }
                return;
            }
        } else {
            entries.clear();
            // When the sizes differ, the list is replaced and the refresh below is a full
            // notifyDataSetChanged.
            entries.addAll(safeEntries);
        }

        notifyDataSetChanged();
    }

    public void clear() {
        if (entries.isEmpty()) return;
        // The size is captured before clearing, because the removal notification needs the old
        // count.
        int size = entries.size();
        entries.clear();
        notifyItemRangeRemoved(0, size);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<XtreamCodesService.EpgEntry> getEntriesCopy() {
        // Callers receive a copy, so changing it cannot alter the adapter's entries.
        return new ArrayList<>(entries);
    }

    private boolean isSw320Device(Context context) {
        if (context == null) return false;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // This is the smallest screen side in dp. Example: 720x1280 px at density 2.25 gives
        // min(320, 568.9) = 320, which is true; at density 2.0 it gives 360, which is false.
        int smallestWidthDp = (int) Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);
        return smallestWidthDp >= 320 && smallestWidthDp < 360;
    }

    private boolean haveSameEntries(List<XtreamCodesService.EpgEntry> newEntries) {
        if (entries.size() != newEntries.size()) return false;
        for (int i = 0; i < entries.size(); i++) {
            if (!isSameEntry(entries.get(i), newEntries.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same reference, including both null, counts as equal. Exactly one null counts as
     * different. Otherwise timestamps, title and description must all match.
     */
    private boolean isSameEntry(XtreamCodesService.EpgEntry left, XtreamCodesService.EpgEntry right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.startTimestamp == right.startTimestamp
                && left.endTimestamp == right.endTimestamp
                && safeEquals(left.title, right.title)
                && safeEquals(left.description, right.description);
    }

    private boolean safeEquals(String left, String right) {
        if (left == null) return right == null;
        return left.equals(right);
    }

    private long buildStableId(XtreamCodesService.EpgEntry entry) {
        if (entry == null) return RecyclerView.NO_ID;
        // Null fields are treated as "", so a null title and an empty title produce the same key.
        String title = entry.title != null ? entry.title : "";
        String description = entry.description != null ? entry.description : "";
        String uniqueKey = entry.startTimestamp + "|" + entry.endTimestamp + "|" + title + "|" + description;
        // String.hashCode returns an int that is widened to long, so every id fits in 32 bits.
        return uniqueKey.hashCode();
    }

    static class EpgViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView time;
        View marker;
        ProgressBar progressBar;
        /**
         * This is decided once, when the holder is created, from the screen's smallest width.
         */
        final boolean enableFocusMarquee;

        EpgViewHolder(@NonNull View itemView) {
            super(itemView);
            
            title = itemView.findViewById(R.id.tv_epg_title);
            time = itemView.findViewById(R.id.tv_epg_time);
            marker = itemView.findViewById(R.id.epg_now_indicator);
            progressBar = itemView.findViewById(R.id.progress_epg);
            enableFocusMarquee = isSw320Device(itemView.getContext());
            if (enableFocusMarquee) {
                // The focus listener is attached only on those devices, so the title marquee runs
                // only while the row has focus.
                itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (title != null) {
                        title.setSelected(hasFocus);
                    }
                });
            }

            // Verificar se os elementos foram encontrados
            if (title == null || time == null || marker == null || progressBar == null) {
                // A missing view is only logged. Construction continues with whichever views were
                // found.
                Log.e(TAG, "Erro: Alguma view do EPG não foi encontrada no layout");
            }
        }

        private boolean isSw320Device(Context context) {
            if (context == null) return false;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int smallestWidthDp = (int) Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);
            return smallestWidthDp >= 320 && smallestWidthDp < 360;
        }
    }
}
