/*
 * Lists a series' episodes as single text rows formatted like "S01 E02 - Name". Each bind attaches
 * a click handler that hands that row's episode to the listener registered with
 * setOnItemClickListener; without a listener, clicks do nothing. A null list shows no rows.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.SeriesEpisodesActivity;

import java.util.List;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.EpisodeViewHolder> {

    private List<SeriesEpisodesActivity.EpisodeItem> episodes;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(SeriesEpisodesActivity.EpisodeItem episode);
    }

    public EpisodesAdapter(List<SeriesEpisodesActivity.EpisodeItem> episodes, Context context) {
        this.episodes = episodes;
        this.context = context;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        SeriesEpisodesActivity.EpisodeItem episode = episodes.get(position);
        
        // Format: S01 E01 - Episode Name
        String title = String.format("S%02d E%02d", 
                episode.seasonNumber, episode.episodeNumber);
        
        if (episode.name != null && !episode.name.isEmpty()) {
            // The name part is added only when it is present, so an unnamed season 2 episode 3
            // shows just "S02 E03".
            title += " - " + episode.name;
        }
        
        holder.episodeTitle.setText(title);

        // Configurar clique
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(episode);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be left unset without a crash.
        return episodes != null ? episodes.size() : 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView episodeTitle;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            episodeTitle = itemView.findViewById(R.id.episode_title);
        }
    }
}
