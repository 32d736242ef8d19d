/*
 * Flattens a series' seasons into one list of season header strings and episode objects, and shows
 * that list in a RecyclerView with two row layouts. updateList builds the list. The view-type,
 * create and bind methods all branch on each entry's runtime type, so they must agree: a String is
 * a header and anything else is cast to an episode. Episode rows load thumbnails through Glide,
 * and onViewRecycled cancels those loads when a row is reused. Taps go to an optional listener
 * that can be set after construction.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.utils.ContentOrganizer;
import com.dalnero.fusion.utils.DebugLogger;
import com.dalnero.fusion.utils.TmdbImageGate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter para exibir episódios de uma série organizados por temporada
 */
public class SeriesEpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View type ids returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_SEASON_HEADER = 0;
    private static final int VIEW_TYPE_EPISODE = 1;
    
    /**
     * Flattened rows: for each season in ascending order, its header string followed by its
     * episodes sorted by episode number.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Used as the Glide request context when loading thumbnails.
     */
    private Context context;
    /**
     * May stay null, in which case taps on episode rows do nothing.
     */
    private OnEpisodeClickListener listener;
    
    public interface OnEpisodeClickListener {
        void onEpisodeClick(ContentOrganizer.Episode episode);
    }

    public SeriesEpisodesAdapter(Context context, ContentOrganizer.SeriesGroup seriesGroup) {
        this.context = context;
        updateList(seriesGroup);
    }

    /**
     * Replaces every row; a null group or a null seasons map leaves the list empty and still
     * refreshes the view.
     */
    public void updateList(ContentOrganizer.SeriesGroup seriesGroup) {
        items.clear();
        if (seriesGroup != null && seriesGroup.seasons != null) {
            // Usar TreeMap para garantir ordem das temporadas
            TreeMap<Integer, List<ContentOrganizer.Episode>> sortedSeasons = new TreeMap<>(seriesGroup.seasons);
            
            // Copying into a TreeMap orders seasons by ascending integer key, so keys {3, 1, 2}
            // produce headers "Temporada 1", "Temporada 2", "Temporada 3" in that order.
            for (Map.Entry<Integer, List<ContentOrganizer.Episode>> seasonEntry : sortedSeasons.entrySet()) {
                items.add("Temporada " + seasonEntry.getKey());
                
                // This is the same list object held by the group, so the sort below reorders it in
                // place for anyone else using that group too.
                List<ContentOrganizer.Episode> episodes = seasonEntry.getValue();
                // Ordenar episódios
                episodes.sort((e1, e2) -> Integer.compare(e1.episodeNumber, e2.episodeNumber));
                items.addAll(episodes);
            }
        }
        // Full refresh, since the row count and the type of every row can change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are stored as plain strings, so the runtime type alone decides the layout.
        if (items.get(position) instanceof String) {
            return VIEW_TYPE_SEASON_HEADER;
        }
        return VIEW_TYPE_EPISODE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SEASON_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_season_header, parent, false);
            return new SeasonHeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode, parent, false);
            return new EpisodeViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DebugLogger.d("SeriesEpisodesAdapter", "onBindViewHolder position=" + position);
        
        if (holder.getItemViewType() == VIEW_TYPE_SEASON_HEADER) {
            SeasonHeaderViewHolder headerHolder = (SeasonHeaderViewHolder) holder;
            headerHolder.seasonTitle.setText((String) items.get(position));
        } else {
            EpisodeViewHolder episodeHolder = (EpisodeViewHolder) holder;
            // The cast holds because getItemViewType labels every non-String row as an episode;
            // season 1, episode 5 named "Piloto" shows as "S01 E05 - Piloto".
            ContentOrganizer.Episode episode = (ContentOrganizer.Episode) items.get(position);
            
            // Configurar título do episódio
            episodeHolder.episodeTitle.setText(String.format("S%02d E%02d - %s", episode.seasonNumber, episode.episodeNumber, episode.name));
            
            // Configurar duração
            if (episodeHolder.episodeDuration != null) {
                // formatDuration returns an empty string for zero or negative durations, so the
                // field is left blank instead of showing 00:00.
                episodeHolder.episodeDuration.setText(formatDuration(episode.duration));
            }
            
            // Carregar thumbnail
            if (episodeHolder.episodeThumbnail != null) {
                // The thumbnail path is passed through TmdbImageGate.resolveLoadUrl first, and the
                // same placeholder drawable is shown while loading and on failure.
                Glide.with(context)
                        .load(TmdbImageGate.resolveLoadUrl(episode.thumbnail))
                        .placeholder(R.drawable.placeholderfs)
                        .error(R.drawable.placeholderfs)
                        .into(episodeHolder.episodeThumbnail);
            }
            
            // Click listener
            episodeHolder.itemView.setOnClickListener(v -> {
                // The lambda captures the episode bound now, so a reused row reports whichever
                // episode was bound to it most recently.
                DebugLogger.d("SeriesEpisodesAdapter", "onClick position=" + position + ", title=" + episode.name);
                if (listener != null) {
                    listener.onEpisodeClick(episode);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof EpisodeViewHolder) {
            EpisodeViewHolder episodeHolder = (EpisodeViewHolder) holder;
            if (episodeHolder.episodeThumbnail != null) {
                // Cancels any pending thumbnail request so an image loaded for the previous
                // episode cannot appear in the recycled row.
                Glide.with(episodeHolder.episodeThumbnail).clear(episodeHolder.episodeThumbnail);
            }
        }
    }

    /**
     * Splits a count of seconds: 3725 gives 1 h, 2 min, 5 s and so "01:02:05", while 125 gives
     * "02:05" because the hour part is dropped when it is zero.
     */
    private String formatDuration(int duracao) {
        if (duracao <= 0) return "";
        int hours = duracao / 3600;
        int minutes = (duracao % 3600) / 60;
        int seconds = duracao % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * The field is read when a row is clicked, not when it is bound, so setting it after rows are
     * shown still takes effect.
     */
    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    /**
     * Row for a season header, filled from the header string.
     */
    public static class SeasonHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView seasonTitle;
        
        public SeasonHeaderViewHolder(View view) {
            super(view);
            seasonTitle = view.findViewById(R.id.season_title);
        }
    }

    /**
     * Any of these lookups can be null if item_episode lacks that view, which is why
     * onBindViewHolder checks the duration and thumbnail views before using them.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        ImageView episodeThumbnail;
        TextView episodeTitle;
        TextView episodeDuration;
        
        public EpisodeViewHolder(View view) {
            super(view);
            episodeThumbnail = view.findViewById(R.id.episode_thumbnail);
            episodeTitle = view.findViewById(R.id.episode_title);
            episodeDuration = view.findViewById(R.id.episode_duration);
        }
    }
}
