/*
 * Holds resume state for one movie or episode and derives display decisions from two millisecond
 * values, currentPosition and duration. Callers fill the fields through the three-argument
 * constructor or the setters, then ask getProgressPercentage, isAlmostComplete, hasResumeProgress
 * or getFormattedTimeRemaining. Each of these recomputes from the current fields on every call and
 * caches nothing.
 */
package com.dalnero.fusion.models;

public class WatchProgress {

    private String contentId;
    private String contentTitle;
    private String contentType; // "movie" ou "episode"
    private long currentPosition; // em milissegundos
    /**
     * A duration of zero or less counts as unknown: getProgressPercentage then returns 0, so only
     * the 30-second rule in hasResumeProgress can still mark the item resumable.
     */
    private long duration; // em milissegundos
    /**
     * Wall-clock milliseconds. Only the three-argument constructor sets it automatically; the
     * no-argument constructor leaves it at 0 until setLastWatchedTimestamp is called.
     */
    private long lastWatchedTimestamp;

    // Propriedades específicas para episódios
    private int episodeNumber;
    private int seasonNumber;
    private String seriesId;
    private String seriesTitle;

    // Propriedades adicionais
    private String posterUrl;
    private String videoUrl;

    // 🎯 THRESHOLD para provar se há progresso significativo
    public static final long MIN_SIGNIFICANT_PROGRESS_MS = 30000L; // 30 segundos

    /**
     * Construtor padrão
     */
    public WatchProgress() {
    }

    /**
     * Construtor principal com campos essenciais
     */
    public WatchProgress(String contentId, String contentTitle, String contentType) {
        this.contentId = contentId;
        this.contentTitle = contentTitle;
        this.contentType = contentType;
        this.lastWatchedTimestamp = System.currentTimeMillis();
    }

    /**
     * Calcula a porcentagem de progresso (0-100)
     */
    public int getProgressPercentage() {
        if (duration <= 0) return 0;
        // Integer division truncates, so 59_400 of 60_000 ms gives 99, and a position past the
        // duration gives values above 100.
        return (int) ((currentPosition * 100) / duration);
    }

    /**
     * Verifica se o conteúdo está quase terminado (>=95%)
     */
    public boolean isAlmostComplete() {
        return getProgressPercentage() >= 95;
    }

    /**
     * Verifica se há progresso significativo (>=1%)
     */
    public boolean hasSignificantProgress() {
        // Because of truncation, 1% needs currentPosition * 100 >= duration, for example at least
        // 72_000 ms of a 7_200_000 ms film.
        return getProgressPercentage() >= 1;
    }

    /**
     * 🎯 MÉTODO PRINCIPAL: Verifica se o progresso merece "Continuar Assistindo"
     * Mostra se: >= 1% de progresso OU >= 30 segundos assistidos
     */
    public boolean hasResumeProgress() {
        // Mostrar se tem progresso significativo OU pelo menos 30 segundos
        boolean hasTimeProgress = currentPosition >= MIN_SIGNIFICANT_PROGRESS_MS;
        boolean hasPercentageProgress = hasSignificantProgress();
        
        // The time rule matters for long content: 30_000 ms into a 7_200_000 ms film is only 0%,
        // yet it still counts as resumable. For a 20-minute episode, 1% is 12_000 ms, so the
        // percentage rule fires first.
        return hasPercentageProgress || hasTimeProgress;
    }

    /**
     * Formata o tempo restante
     */
    public String getFormattedTimeRemaining() {
        long remaining = duration - currentPosition;
        // A position at or past the duration counts as finished, and so does the case where both
        // are 0.
        if (remaining <= 0) return "Concluído";

        long hours = remaining / (1000 * 60 * 60);
        // Seconds are dropped: 5_430_000 ms gives 1h 30min, and 45_000 ms gives 0 min restantes.
        long minutes = (remaining % (1000 * 60 * 60)) / (1000 * 60);

        if (hours > 0) {
            return String.format("%dh %dmin restantes", hours, minutes);
        } else {
            return String.format("%d min restantes", minutes);
        }
    }

    // Getters
    public String getContentId() {
        return contentId;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentType() {
        return contentType;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getDuration() {
        return duration;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public long getLastWatchedTimestamp() {
        return lastWatchedTimestamp;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    // Setters
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public void setLastWatchedTimestamp(long lastWatchedTimestamp) {
        this.lastWatchedTimestamp = lastWatchedTimestamp;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setSeasonNumber(int seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
