/*
 * Holds the settings a video player needs for one item: content id and kind, title, series
 * position, poster and stream URL, plus three behaviour flags. The content kind is a free string,
 * and the is*Content checks compare it against fixed lowercase values, so any other spelling falls
 * into none of them.
 */
package com.dalnero.fusion.models;

public class PlayerMetadata {
    private String contentId;
    private String contentType; // "live", "movie", "series_episode", "kids"
    private String title;

    // For series/episodes
    private String seriesId;
    /**
     * Season and episode are nullable wrappers, so "not set" stays separate from zero.
     */
    private Integer seasonNumber;
    private Integer episodeNumber;
    
    // For display
    private String posterUrl;

    // Streaming information
    private String videoUrl;

    // Configuration options
    private boolean showControls = true;
    /**
     * All three flags start true, so a new instance shows controls, allows seeking and records
     * progress unless one of them is turned off.
     */
    private boolean enableSeek = true;
    private boolean trackProgress = true;

    /**
     * A series episode counts only when seriesId is also set. Without it, "series_episode" content
     * still passes isVodContent but fails here.
     */
    public boolean isSeriesContent() {
        return "series_episode".equals(contentType) && seriesId != null;
    }

    /**
     * The comparison is exact and case-sensitive, so "Live" does not count.
     */
    public boolean isLiveContent() {
        return "live".equals(contentType);
    }

    /**
     * Every kind except "live" in the listed set is on demand. A null or unknown contentType gives
     * false here and in isLiveContent.
     */
    public boolean isVodContent() {
        return "movie".equals(contentType) ||
                "series_episode".equals(contentType) ||
                "kids".equals(contentType);
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Tipo de conteúdo: live, movie, series_episode, kids
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Número do episódio
     */
    public Integer getEpisodeNumber() {
        return this.episodeNumber;
    }

    /**
     * Imagem de capa/poster
     */
    public String getPosterUrl() {
        return this.posterUrl;
    }

    /**
     * Número da temporada
     */
    public Integer getSeasonNumber() {
        return this.seasonNumber;
    }

    /**
     * ID da série
     */
    public String getSeriesId() {
        return this.seriesId;
    }

    /**
     * Retorna o título do conteúdo
     */
    public String getSeriesTitle() {
        return this.title;
    }

    /**
     * URL do vídeo (HLS, MP4, etc.)
     */
    public String getVideoUrl() {
        return this.videoUrl;
    }

    /**
     * Se pode fazer seek/skip
     */
    public boolean isEnableSeek() {
        return this.enableSeek;
    }

    /**
     * Se deve mostrar controles do player
     */
    public boolean isShowControls() {
        return this.showControls;
    }

    /**
     * Se deve salvar progresso
     */
    public boolean isTrackProgress() {
        return this.trackProgress;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setEpisodeNumber(Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setSeriesTitle(String seriesTitle) {
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setEnableSeek(boolean enableSeek) {
        this.enableSeek = enableSeek;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }

    public void setTrackProgress(boolean trackProgress) {
        this.trackProgress = trackProgress;
    }
}
