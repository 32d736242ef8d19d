/*
 * Shows one button per season and keeps a single selected index. Binding fills the selected button
 * with the brand color and leaves the rest transparent. A click moves the index, rebinds the old
 * and new rows so both repaint, and reports the clicked season's number to the listener.
 */
package com.dalnero.fusion.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.databinding.ItemSeasonButtonBinding;
import com.dalnero.fusion.utils.ContentOrganizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Linha horizontal de botões de temporada (item_season_button) na tela de detalhes da série.
 * A primeira temporada da lista começa selecionada; um clique marca o botão e avisa o listener.
 */
public class SeasonSelectorAdapter extends RecyclerView.Adapter<SeasonSelectorAdapter.SeasonViewHolder> {

    private final List<ContentOrganizer.Season> seasons;
    private final OnSeasonSelectedListener listener;
    /**
     * An index into seasons, not a season number. With an empty list it points at no row.
     */
    private int selectedPosition = 0;

    public interface OnSeasonSelectedListener {
        void onSeasonSelected(int seasonNumber);
    }

    public SeasonSelectorAdapter(List<ContentOrganizer.Season> seasons, OnSeasonSelectedListener listener) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.seasons = seasons != null ? seasons : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SeasonViewHolder(ItemSeasonButtonBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        ContentOrganizer.Season season = seasons.get(position);
        holder.binding.btnSeason.setText("Temporada " + season.seasonNumber);

        // Temporada atual preenchida com a cor da marca; as demais só com o contorno
        boolean selected = position == selectedPosition;
        holder.binding.btnSeason.setSelected(selected);
        holder.binding.btnSeason.setBackgroundTintList(ColorStateList.valueOf(selected
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.brand_primary)
                : Color.TRANSPARENT));

        // Set again on every bind, replacing the listener from this holder's previous bind.
        holder.binding.btnSeason.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so it stays correct
            // after rows move. NO_POSITION means the holder is unbound, and the click is dropped.
            int current = holder.getBindingAdapterPosition();
            if (current == RecyclerView.NO_POSITION) return;
            int previous = selectedPosition;
            selectedPosition = current;
            // Both rows are notified so the old one loses the fill and the new one gains it.
            // Clicking the already selected button notifies the same row twice.
            notifyItemChanged(previous);
            notifyItemChanged(current);
            if (listener != null) {
                // Sends the season number, not the position: with seasons 2, 3 and 5, a click on
                // the third button sends 5.
                listener.onSeasonSelected(seasons.get(current).seasonNumber);
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    static class SeasonViewHolder extends RecyclerView.ViewHolder {
        final ItemSeasonButtonBinding binding;

        SeasonViewHolder(@NonNull ItemSeasonButtonBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
