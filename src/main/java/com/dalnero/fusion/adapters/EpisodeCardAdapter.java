/*
 * Binds episodes to focusable TV cards showing the episode number, a cleaned-up title, a thumbnail
 * and watch progress. Progress comes from a map keyed by a season/episode code such as "S01E05",
 * which callers replace through updateProgress. The series name, poster and backdrop setters feed
 * the title cleanup and the image fallback, and take effect at the next bind. Focus changes and
 * bind both set the selected state of the image container, the title underline and the icon tint,
 * and both always hide the synopsis. A click maps the holder's adapter position back to its
 * episode and passes it to the listener.
 */
package com.dalnero.fusion.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.ContentOrganizer;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TopCropTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class EpisodeCardAdapter extends RecyclerView.Adapter<EpisodeCardAdapter.EpisodeViewHolder> {
    
    private List<ContentOrganizer.Episode> episodes;
    /**
     * Keyed by the string from generateEpisodeId; it is never null, because the constructor and
     * updateProgress put an empty map in place of null.
     */
    private Map<String, WatchProgress> progressMap;
    private OnEpisodeClickListener listener;
    private String seriesBackdropUrl;
    private String seriesPosterUrl;
    private String seriesName;

    /**
     * One transformation instance is reused by every Glide request this adapter makes, instead of
     * allocating one per bind.
     */
    private final TopCropTransformation topCropShared = new TopCropTransformation();

    public interface OnEpisodeClickListener {
        void onEpisodeClick(ContentOrganizer.Episode episode);
    }
    
    public EpisodeCardAdapter(List<ContentOrganizer.Episode> episodes, OnEpisodeClickListener listener) {
        // A null list becomes an empty list, so getItemCount returns 0 instead of throwing.
        this.episodes = episodes != null ? episodes : new ArrayList<>();
        this.progressMap = new HashMap<>();
        this.listener = listener;
    }

    public void updateProgress(Map<String, WatchProgress> progressMap) {
        // A null map clears all progress; notifyDataSetChanged rebinds every visible card so the
        // new percentages appear.
        this.progressMap = progressMap != null ? progressMap : new HashMap<>();
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode_card, parent, false);
        return new EpisodeViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        ContentOrganizer.Episode episode = episodes.get(position);
        
        // Gerar ID único para o episódio usando números
        String episodeId = generateEpisodeId(episode);
        // An episode with no entry gets null, which bind treats the same as no progress.
        WatchProgress progress = progressMap.get(episodeId);
        holder.bind(episode, progress);
    }
    
    @Override
    public int getItemCount() {
        return episodes.size();
    }

    @Override
    public void onViewRecycled(@NonNull EpisodeViewHolder holder) {
        super.onViewRecycled(holder);
        // Liberar recursos do Glide
        if (holder.ivThumbnail != null) {
            // Clearing cancels any pending load for this view, so a slow image from the previous
            // episode cannot land on a card that has been reused for another one.
            Glide.with(holder.ivThumbnail).clear(holder.ivThumbnail);
        }
    }
    
    private String generateEpisodeId(ContentOrganizer.Episode episode) {
        // For example, season 1 episode 5 gives "S01E05"; numbers above 99 simply widen, as in
        // "S01E100". Keys in the progress map must use the same format or lookups miss.
        return String.format("S%02dE%02d", episode.seasonNumber, episode.episodeNumber);
    }

    public void setSeriesBackdrop(String backdropUrl) {
        // None of these setters notify the adapter, so cards already on screen keep their old
        // title or image until they are bound again.
        this.seriesBackdropUrl = backdropUrl;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }
    
    public void setSeriesPoster(String posterUrl) {
        this.seriesPosterUrl = posterUrl;
    }
    
    class EpisodeViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvEpisodeNumber;
        TextView tvEpisodeTitle;
        TextView tvEpisodeSynopsis;
        ProgressBar progressBar;
        TextView tvProgressPercentage;
        ImageView ivWatchedIndicator;

        View progressContainer;
        View episodeImageContainer;
        View titleFocusLine;
        ImageView ivEpisodeTitleIcon;

        final int colorFocusRed;
        final int colorUnfocusedGray;
        
        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_episode_thumbnail);
            tvEpisodeNumber = itemView.findViewById(R.id.tv_episode_number);
            tvEpisodeTitle = itemView.findViewById(R.id.tv_episode_title);
            tvEpisodeSynopsis = itemView.findViewById(R.id.tv_episode_synopsis);
            progressBar = itemView.findViewById(R.id.progress_bar);
            tvProgressPercentage = itemView.findViewById(R.id.tv_progress_percentage);
            ivWatchedIndicator = itemView.findViewById(R.id.iv_watched_indicator);

            progressContainer = itemView.findViewById(R.id.progress_container);

            episodeImageContainer = itemView.findViewById(R.id.episode_image_container);

            titleFocusLine = itemView.findViewById(R.id.title_focus_line);
            ivEpisodeTitleIcon = itemView.findViewById(R.id.iv_episode_title_icon);
            colorFocusRed = ContextCompat.getColor(itemView.getContext(), R.color.start_imperio);
            // Opaque light gray in ARGB, used to tint the title icon while the card is not
            // focused.
            colorUnfocusedGray = 0xFFB0B0B0;

            // Desabilitar highlight de foco padrão do Android TV
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The method exists only from API 26, hence the version check; the card draws its
                // own focus state instead.
                itemView.setDefaultFocusHighlightEnabled(false);
            }
            
            // Focus toggles the image container's selected state, the underline and the icon tint;
            // the synopsis is hidden on both gaining and losing focus.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (episodeImageContainer != null) {
                    episodeImageContainer.setSelected(hasFocus);
                }
                if (titleFocusLine != null) {
                    titleFocusLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }
                if (ivEpisodeTitleIcon != null) {
                    ivEpisodeTitleIcon.setColorFilter(hasFocus ? colorFocusRed : colorUnfocusedGray);
                }
                if (tvEpisodeSynopsis != null) {
                    tvEpisodeSynopsis.setSelected(false);
                    tvEpisodeSynopsis.setVisibility(View.GONE);
                }
            });
            
            itemView.setOnClickListener(v -> {
                // The position is NO_POSITION while the item is being removed or laid out; the
                // guard prevents an index error in episodes.get.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onEpisodeClick(episodes.get(position));
                }
            });
        }
        
        void bind(ContentOrganizer.Episode episode, WatchProgress progress) {
            // A recycled view can still hold the focus visuals of its previous item, so they are
            // reapplied from the view's current focus before anything else.
            boolean isFocused = itemView.hasFocus();
            
            if (titleFocusLine != null) {
                titleFocusLine.setVisibility(isFocused ? View.VISIBLE : View.GONE);
            }
            if (ivEpisodeTitleIcon != null) {
                ivEpisodeTitleIcon.setColorFilter(isFocused ? colorFocusRed : colorUnfocusedGray);
            }
            if (episodeImageContainer != null) {
                episodeImageContainer.setSelected(isFocused);
            }
            if (tvEpisodeSynopsis != null) {
                tvEpisodeSynopsis.setSelected(false);
                tvEpisodeSynopsis.setText("");
                tvEpisodeSynopsis.setVisibility(View.GONE);
            }
            
            tvEpisodeNumber.setText(String.format("EPISÓDIO %d", episode.episodeNumber));
            
            String episodeName = episode.name;
            if (episodeName != null && !episodeName.isEmpty()) {
                if (seriesName != null && !seriesName.isEmpty()) {
                    String escapedSeriesName = Pattern.quote(seriesName);
                    // Removes a leading series name, matched case-insensitively, with
                    // Pattern.quote making any regex symbols in it literal. The forms with a year
                    // and dash run first: for series "Show", "Show 2020 - Pilot" becomes "Pilot".
                    // If the bare-name rule on the last of these lines ran first, it would leave
                    // "2020 - Pilot", and no later rule would match.
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s+\\d{4}\\s*-\\s*", "").trim();
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s+\\d{4}\\s*-", "").trim();
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s+\\d{4}\\s+", "").trim();
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s*-\\s*", "").trim();
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s*-", "").trim();
                    episodeName = episodeName.replaceAll("(?i)^" + escapedSeriesName + "\\s+", "").trim();
                }
                // Turns an inner code into a single separator, so "Pilot - S01E02 - Part 1"
                // becomes "Pilot - Part 1". A trailing "Pilot - S01E02" becomes "Pilot -", and the
                // trailing-dash rule below reduces it to "Pilot".
                episodeName = episodeName.replaceAll("(?i)\\s*-\\s*S\\d+\\s*E\\s*\\d+\\s*-?\\s*", " - ").trim();
                // Drops a code followed by a dash anywhere in the title; the next rule drops a
                // leading code with or without a dash, so "S01E02 Pilot" becomes "Pilot".
                episodeName = episodeName.replaceAll("(?i)S\\d+\\s*E\\s*\\d+\\s*-\\s*", "").trim();
                episodeName = episodeName.replaceAll("(?i)^S\\d+\\s*E\\s*\\d+\\s*-?\\s*", "").trim();
                episodeName = episodeName.replaceAll("(?i)\\s*-\\s*S\\d+\\s*E\\s*\\d+\\s*$", "").trim();
                // Tidies the separators left behind: a doubled dash collapses to one " - ", and a
                // dash left at either end is removed.
                episodeName = episodeName.replaceAll("\\s*-\\s*-\\s*", " - ").trim();
                episodeName = episodeName.replaceAll("^\\s*-\\s*", "").trim();
                episodeName = episodeName.replaceAll("\\s*-\\s*$", "").trim();
                
                // If the stripping consumed the whole title, for example a name that was only
                // "S01E03", the card falls back to "Episódio" plus the number.
                if (episodeName.isEmpty()) {
                    episodeName = "Episódio " + episode.episodeNumber;
                }
            } else {
                episodeName = "Episódio " + episode.episodeNumber;
            }
            
            tvEpisodeTitle.setText(episodeName);
            
            if (tvEpisodeSynopsis != null) {
                tvEpisodeSynopsis.setText("");
                tvEpisodeSynopsis.setVisibility(View.GONE);
            }
            
            String episodeImageUrl = episode.thumbnail;
            // Only absolute http or https URLs count; the literal text "null" is rejected as well.
            boolean isValidEpisodeUrl = episodeImageUrl != null && !episodeImageUrl.isEmpty() && !episodeImageUrl.equals("null") && (episodeImageUrl.startsWith("http://") || episodeImageUrl.startsWith("https://"));
            

            if (!isValidEpisodeUrl) {
                // The fallback order is the series poster, then the backdrop; with neither, the
                // URL becomes null and the placeholder drawable is shown.
                if (seriesPosterUrl != null && !seriesPosterUrl.isEmpty() && (seriesPosterUrl.startsWith("http://") || seriesPosterUrl.startsWith("https://"))) {
                    episodeImageUrl = seriesPosterUrl;
                } else if (seriesBackdropUrl != null && !seriesBackdropUrl.isEmpty() && (seriesBackdropUrl.startsWith("http://") || seriesBackdropUrl.startsWith("https://"))) {
                    episodeImageUrl = seriesBackdropUrl;
                } else {
                    episodeImageUrl = null;
                }
            }

            if (episodeImageUrl != null) {
                String loadUrl = TmdbImageGate.resolveLoadUrl(episodeImageUrl);
                // Decodes at a fixed 480x270 (16:9) with the shared top crop and caches at every
                // disk level. A 10% thumbnail is shown first, and the placeholder covers both
                // loading and failure.
                Glide.with(itemView.getContext())
                        .load(loadUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(480, 270)
                        .placeholder(R.drawable.placeholderfs)
                        .transform(topCropShared)
                        .thumbnail(0.1f)
                        .error(R.drawable.placeholderfs)
                        .into(ivThumbnail);
            } else {
                ivThumbnail.setImageResource(R.drawable.placeholderfs);
            }
            
            // Handles layouts with and without a progress container. In both cases a percentage of
            // 0 or less, or no progress at all, hides the bar and the label.
            if (progressContainer != null) {
                if (progress != null) {
                    int progressPercentage = progress.getProgressPercentage();
                    // Only a positive percentage shows the bar; for example, 42 shows a bar at 42
                    // and the label "42%". The watched indicator is hidden in this branch as well.
                    if (progressPercentage > 0) {
                        progressContainer.setVisibility(View.VISIBLE);
                        
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progressPercentage);
                        
                        tvProgressPercentage.setVisibility(View.VISIBLE);
                        tvProgressPercentage.setText(progressPercentage + "%");
                        
                        ivWatchedIndicator.setVisibility(View.GONE);
                    } else {
                        progressContainer.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        tvProgressPercentage.setVisibility(View.GONE);
                        ivWatchedIndicator.setVisibility(View.GONE);
                    }
                } else {
                    progressContainer.setVisibility(View.GONE);
                    hideProgressIndicators();
                }
            } else {
                if (progress != null && progress.getProgressPercentage() > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress.getProgressPercentage());
                    
                    tvProgressPercentage.setVisibility(View.VISIBLE);
                    tvProgressPercentage.setText(progress.getProgressPercentage() + "%");
                } else {
                    hideProgressIndicators();
                }
            }
            
            // Reapplies the focus visuals from the view's current focus at the end of binding.
            if (episodeImageContainer != null) {
                episodeImageContainer.setSelected(itemView.hasFocus());
            }
            if (titleFocusLine != null) {
                titleFocusLine.setVisibility(itemView.hasFocus() ? View.VISIBLE : View.GONE);
            }
        }
        
        /**
         * Only the container is null-checked here; the bar, the label and the watched indicator
         * are expected to exist in the layout.
         */
        private void hideProgressIndicators() {
            if (progressContainer != null) progressContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tvProgressPercentage.setVisibility(View.GONE);
            ivWatchedIndicator.setVisibility(View.GONE);
        }
    }
}
