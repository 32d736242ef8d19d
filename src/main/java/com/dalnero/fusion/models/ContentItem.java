/*
 * Single Serializable record that carries the fields for live channels, movies and series
 * episodes, and episode items can point at their ContentOrganizer.SeriesGroup. Beyond plain
 * accessors it derives two values. The first is a prefixed, trimmed identity string for live
 * channels, taken from id, epgChannelId and url in that order. The second is a cover URL that
 * prefers serverPosterUrl over posterUrl. hasValidCoverUrl builds on getCoverUrl, and setCoverUrl
 * writes both poster fields so that later reads agree.
 */
package com.dalnero.fusion.models;

import com.dalnero.fusion.utils.ContentOrganizer;

import java.io.Serializable;

/**
 * Unified model representing a piece of content.
 * Can represent a Canal, Filme or Série.
 */
public class ContentItem implements Serializable {
    private String id;
    private String title;
    private String posterUrl;
    private String serverPosterUrl; // URL original do servidor
    private String type;
    private String url;
    private String backdropUrl;
    private String group;
    private String logo;
    private String epgChannelId; // ID do canal para buscar EPG
    private String description;
    private String genre;
    private String year;
    private String releaseDate;
    private String rating;
    private String cast;
    private String directedBy;
    private boolean isFavorite;
    private long addedTimestamp;
    private int duration; // Duração (Filmes)
    private int seasonNumber; // Número da temporada (Séries)
    private int episodeNumber; // Número do episódio (Séries)
    private ContentOrganizer.SeriesGroup seriesGroup; // Grupo de episódios de uma série
    private int categoryRowIconRes; // Resource ID do ícone do título da row
    /**
     * An int, so it reads 0 until set; no separate flag marks it as absent.
     */
    private int tmdbId; // ID do TMDB

    /**
     * Returns a stable identity for live channels.
     * Priority: stream ID -> EPG ID -> URL.
     */
    public String getStableChannelIdentity() {
        // The prefixes keep the sources apart: an id "42" and an EPG id "42" yield "stream:42" and
        // "epg:42", so they never compare equal. Values are trimmed, so an id of " 42 " also gives
        // "stream:42".
        if (id != null && !id.trim().isEmpty()) {
            return "stream:" + id.trim();
        }
        if (epgChannelId != null && !epgChannelId.trim().isEmpty()) {
            return "epg:" + epgChannelId.trim();
        }
        if (url != null && !url.trim().isEmpty()) {
            return "url:" + url.trim();
        }
        // Returned only when id, epgChannelId and url are all null or blank, so callers must
        // handle a null identity.
        return null;
    }

    /**
     * Mirrors the checks and order of getStableChannelIdentity and returns the name of the source
     * that method would use, or "none". Both methods must change together to stay consistent.
     */
    public String getStableChannelIdentitySource() {
        if (id != null && !id.trim().isEmpty()) return "streamId";
        if (epgChannelId != null && !epgChannelId.trim().isEmpty()) return "epgId";
        if (url != null && !url.trim().isEmpty()) return "url";
        return "none";
    }

    /**
     * Returns the cover URL to use, prioritizing the server poster URL.
     * 
     * @return serverPosterUrl if available, otherwise posterUrl
     */
    public String getCoverUrl() {
        // Emptiness is checked without trimming, so a whitespace-only serverPosterUrl still wins.
        // posterUrl is returned as is, possibly null or empty.
        if (serverPosterUrl != null && !serverPosterUrl.isEmpty()) {
            return serverPosterUrl;
        }
        return posterUrl;
    }

    /**
     * Checks if this item has a usable cover URL
     * @return true if the cover URL is not empty and starts with http:// or https://
     */
    public boolean hasValidCoverUrl() {
        String coverUrl = getCoverUrl();
        return coverUrl != null && !coverUrl.isEmpty() 
            && (coverUrl.startsWith("http://") || coverUrl.startsWith("https://"));
    }

    // Getters e Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getPosterUrl() { return posterUrl; }
    public void setPosterUrl(String posterUrl) { this.posterUrl = posterUrl; }
    public String getServerPosterUrl() { return serverPosterUrl; }
    public void setServerPosterUrl(String serverPosterUrl) { this.serverPosterUrl = serverPosterUrl; }
    /**
     * Overwrites both fields, so getCoverUrl returns this value afterwards whatever
     * serverPosterUrl held before. Passing null clears both fields.
     */
    public void setCoverUrl(String coverUrl) { posterUrl = coverUrl; serverPosterUrl = coverUrl; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getBackdropUrl() { return backdropUrl; }
    public void setBackdropUrl(String backdropUrl) { this.backdropUrl = backdropUrl; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getEpgChannelId() { return epgChannelId; }
    public void setEpgChannelId(String epgChannelId) { this.epgChannelId = epgChannelId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getReleaseDate() { return releaseDate; }
    public void setReleaseDate(String releaseDate) { this.releaseDate = releaseDate; }
    public String getRating() { return rating; }
    public void setRating(String rating) { this.rating = rating; }
    public String getCast() { return cast; }
    public void setCast(String cast) { this.cast = cast; }
    public String getDirectedBy() { return directedBy; }
    public void setDirectedBy(String directedBy) { this.directedBy = directedBy; }
    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }
    public long getAddedTimestamp() { return addedTimestamp; }
    public void setAddedTimestamp(long addedTimestamp) { this.addedTimestamp = addedTimestamp; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getSeasonNumber() { return seasonNumber; }
    public void setSeasonNumber(int seasonNumber) { this.seasonNumber = seasonNumber; }
    public int getEpisodeNumber() { return episodeNumber; }
    public void setEpisodeNumber(int episodeNumber) { this.episodeNumber = episodeNumber; }
    public ContentOrganizer.SeriesGroup getSeriesGroup() { return seriesGroup; }
    public void setSeriesGroup(ContentOrganizer.SeriesGroup seriesGroup) { this.seriesGroup = seriesGroup; }
    public int getCategoryRowIconRes() { return categoryRowIconRes; }
    public void setCategoryRowIconRes(int categoryRowIconRes) { this.categoryRowIconRes = categoryRowIconRes; }
    public int getTmdbId() { return tmdbId; }
    public void setTmdbId(int tmdbId) { this.tmdbId = tmdbId; }
}
