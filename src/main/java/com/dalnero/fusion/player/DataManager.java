/*
 * Turns the extras of an Intent that launches the player into a PlayerMetadata object, then uses
 * that object to save and restore watch progress through the shared WatchProgressManager.
 * extractFromIntent must run first: it fills the single metadata field that every other method
 * reads, and until it succeeds saveProgress does nothing and loadProgress and the getters return
 * null, false or -1. Missing content_id or video_url makes extraction fail and clears the field.
 * For live content, seek and progress tracking are forced off at extraction, and both progress
 * methods also refuse live content on their own.
 */
package com.dalnero.fusion.player;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnero.fusion.models.PlayerMetadata;
import com.dalnero.fusion.models.WatchProgress;
import com.dalnero.fusion.utils.WatchProgressManager;

/**
 * Gerenciador de dados do player
 *
 * Responsabilidades:
 * - Extrair todos os extras do Intent
 * - Validar dados recebidos
 * - Salvar progresso de visualização
 * - Carregar progresso anterior
 * - Prover getters para componentes que precisam de dados
 *
 * Conteúdo ao vivo (isLiveContent) sempre fica SEM seek e SEM progresso.
 */
public class DataManager {

    private static final String TAG = "DataManager";

    /**
     * Obtained once in the constructor and used only by saveProgress and loadProgress.
     */
    private WatchProgressManager progressManager;
    /**
     * Null before extraction and after a failed extraction; otherwise it holds the last successful
     * result.
     */
    private PlayerMetadata metadata;

    public DataManager(Context context) {
        // Passing the application context keeps the manager from holding on to an Activity
        // context.
        this.progressManager = WatchProgressManager.getInstance(context.getApplicationContext());
        this.metadata = null;
    }

    // ============================================================
    // INICIALIZAÇÃO
    // ============================================================

    /**
     * Extrai todos os dados do Intent
     */
    public PlayerMetadata extractFromIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "❌ Intent is null - não é possível extrair metadados");
            return null;
        }

        // The field is replaced before validation, so a failed call (see below) also discards
        // metadata from an earlier successful call.
        metadata = new PlayerMetadata();

        // Extras principais
        String contentType = intent.getStringExtra("content_type");
        String contentId = intent.getStringExtra("content_id");
        String videoUrl = intent.getStringExtra("video_url");
        String title = intent.getStringExtra("title");
        String posterUrl = intent.getStringExtra("poster_url");

        // Sanitizar strings
        contentType = sanitizeString(contentType);
        // After sanitizing, a value made only of spaces becomes null, so the isEmpty checks below
        // also catch input like "   ".
        contentId = sanitizeString(contentId);
        videoUrl = sanitizeString(videoUrl);
        title = sanitizeString(title);
        posterUrl = sanitizeString(posterUrl);

        // Validar dados obrigatórios
        boolean hasErrors = false;

        // Both required fields are checked before returning, so one call logs every missing field
        // rather than just the first.
        if (contentId == null || contentId.isEmpty()) {
            Log.e(TAG, "❌ CRÍTICO: content_id está vazio ou nulo!");
            hasErrors = true;
        }

        if (videoUrl == null || videoUrl.isEmpty()) {
            Log.e(TAG, "❌ CRÍTICO: video_url está vazio ou nulo!");
            hasErrors = true;
        }

        // A missing title is not fatal; it is replaced with a fixed text and extraction continues.
        if (title == null || title.isEmpty()) {
            Log.w(TAG, "⚠️ AVISO: title está vazio - usando fallback");
            title = "Sem título";
            // NÃO seta hasErrors = true
        }

        // SE hasErrors = true, descarta metadata e retorna null
        if (hasErrors) {
            Log.e(TAG, "❌ Dados críticos faltando no Intent - não é possível continuar");
            // Leaves the manager in the not-extracted state, so later saveProgress and
            // loadProgress calls quietly do nothing.
            metadata = null;  // ← Limpa metadata
            return null;
        }

        // Se chegou aqui, preenche metadata com os dados
        metadata.setContentType(contentType);
        metadata.setContentId(contentId);
        metadata.setVideoUrl(videoUrl);
        metadata.setTitle(title);
        metadata.setPosterUrl(posterUrl);

        // Extras OPCIONAIS (para séries)
        if (intent.hasExtra("series_id")) {
            // A series_id that is blank after trimming is ignored, leaving the PlayerMetadata
            // default in place.
            String seriesId = intent.getStringExtra("series_id");
            seriesId = sanitizeString(seriesId);
            if (seriesId != null && !seriesId.isEmpty()) {
                metadata.setSeriesId(seriesId);
            }
        }

        if (intent.hasExtra("season_number")) {
            // -1 is the fallback when the extra can't be read as an int; any value of 0 or below
            // is dropped, so season_number 0 leaves the season unset.
            int seasonNumber = intent.getIntExtra("season_number", -1);
            if (seasonNumber > 0) {
                metadata.setSeasonNumber(seasonNumber);
            }
        }

        if (intent.hasExtra("episode_number")) {
            int episodeNumber = intent.getIntExtra("episode_number", -1);
            if (episodeNumber > 0) {
                metadata.setEpisodeNumber(episodeNumber);
            }
        }

        // Flags de configuração
        if (intent.hasExtra("show_controls")) {
            // Each flag is applied only when its extra is present; otherwise PlayerMetadata keeps
            // its own default.
            boolean showControls = intent.getBooleanExtra("show_controls", true);
            metadata.setShowControls(showControls);
        }

        if (intent.hasExtra("enable_seek")) {
            boolean enableSeek = intent.getBooleanExtra("enable_seek", true);
            metadata.setEnableSeek(enableSeek);
        }

        if (intent.hasExtra("track_progress")) {
            boolean trackProgress = intent.getBooleanExtra("track_progress", true);
            metadata.setTrackProgress(trackProgress);
        }

        // Forçar desabilitação para conteúdo ao vivo
        if (metadata.isLiveContent()) {
            metadata.setEnableSeek(false);
            metadata.setTrackProgress(false);
            Log.d(TAG, "📺 Conteúdo ao vivo detectado - seek e progress tracking desabilitados");
        }

        Log.d(TAG, "✅ Metadata extracted: " + metadata.getContentType() + " - " + metadata.getTitle());

        if (metadata.isSeriesContent()) {
            Log.d(TAG, "📺 Series: " + metadata.getSeriesId() +
                    " S" + metadata.getSeasonNumber() + "E" + metadata.getEpisodeNumber());
        }

        return metadata;
    }

    /**
     * Remove espaços em branco e retorna null se string vazia
     */
    private String sanitizeString(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    // ============================================================
    // SALVAR E CARREGAR PROGRESSO
    // ============================================================

    /**
     * Salva o progresso atual
     */
    public void saveProgress(long currentPosition, long duration) {
        // The order of guards matters: metadata must exist before any of its getters is called.
        if (metadata == null || !metadata.isTrackProgress()) {
            Log.d(TAG, "⏭️ Progress tracking disabled - não salvando");
            return;
        }

        // Bloquear conteúdo ao vivo
        if (metadata.isLiveContent()) {
            Log.d(TAG, "⏭️ Conteúdo ao vivo - progress tracking bloqueado");
            return;
        }

        // Validar duration ANTES de usar (-9223372036854775807L = C.TIME_UNSET)
        if (duration <= 0 || duration == -9223372036854775807L) {
            Log.w(TAG, "⚠️ Duration inválida (" + duration + ") - não salvando progresso");
            return;
        }

        // Validar currentPosition
        if (currentPosition < 0) {
            Log.w(TAG, "⚠️ Position negativa (" + currentPosition + ") - ajustando para 0");
            currentPosition = 0;
        }

        // Se passar do duration, recua para 5 segundos antes do fim
        if (currentPosition > duration) {
            Log.w(TAG, "⚠️ Position (" + currentPosition + ") maior que duration (" + duration + ") - ajustando");
            currentPosition = Math.max(0, duration - 5000);
        }

        // Validar contentId
        if (metadata.getContentId() == null || metadata.getContentId().isEmpty()) {
            Log.e(TAG, "❌ ContentId vazio - não é possível salvar progresso");
            return;
        }

        // Converter para o modelo WatchProgress
        WatchProgress progress = new WatchProgress();
        progress.setContentId(metadata.getContentId());
        progress.setContentType(metadata.getContentType());
        // The stored title and poster are never null: they fall back to the placeholder title and
        // an empty string.
        progress.setContentTitle(metadata.getTitle() != null ? metadata.getTitle() : "Sem título");
        progress.setCurrentPosition(currentPosition);
        progress.setDuration(duration);
        // Stamped at save time, not taken from the Intent, so every save refreshes the
        // last-watched time.
        progress.setLastWatchedTimestamp(System.currentTimeMillis());

        // Dados de vídeo
        progress.setVideoUrl(metadata.getVideoUrl());
        progress.setPosterUrl(metadata.getPosterUrl() != null ? metadata.getPosterUrl() : "");

        // Dados para séries
        if (metadata.isSeriesContent()) {
            progress.setSeriesId(metadata.getSeriesId());
            progress.setSeasonNumber(metadata.getSeasonNumber());
            progress.setEpisodeNumber(metadata.getEpisodeNumber());
        }

        // Salva no manager centralizado
        progressManager.saveProgress(progress);

        // Used only for the log line; how "almost complete" is judged is up to WatchProgress.
        boolean isComplete = progress.isAlmostComplete();
        Log.d(TAG, "💾 Progress saved: " + currentPosition + "/" + duration +
                " (" + (isComplete ? "completed" : "in progress") + ")");
    }

    /**
     * Carrega o progresso anterior
     */
    public WatchProgress loadProgress() {
        // Applies the same guards as saveProgress, so content that is never saved is never loaded.
        if (metadata == null || !metadata.isTrackProgress()) {
            return null;
        }

        if (metadata.isLiveContent()) {
            return null;
        }

        String contentId = metadata.getContentId();
        if (contentId == null || contentId.isEmpty()) {
            Log.w(TAG, "⚠️ ContentId vazio - não é possível carregar progresso");
            return null;
        }

        // Progress is keyed by contentId alone, so it is shared by every launch with the same
        // content_id.
        WatchProgress progress = progressManager.getProgress(contentId);

        if (progress != null) {
            Log.d(TAG, "📂 Progress loaded: " + progress.getCurrentPosition() + "/" + progress.getDuration());
        }

        // Null means tracking is off, the content is live, or nothing was stored for this id.
        return progress;
    }

    // ============================================================
    // GETTERS
    // ============================================================

    public boolean isSeriesContent() {
        // These type checks return false before extraction instead of throwing.
        return metadata != null && metadata.isSeriesContent();
    }

    public boolean isLiveContent() {
        return metadata != null && metadata.isLiveContent();
    }

    public boolean isVodContent() {
        return metadata != null && metadata.isVodContent();
    }

    public String getContentId() {
        if (metadata == null) {
            Log.w(TAG, "⚠️ Metadata é null - retornando null para contentId");
            return null;
        }
        return metadata.getContentId();
    }

    public String getSeriesId() {
        if (metadata != null && metadata.isSeriesContent()) {
            String seriesId = metadata.getSeriesId();
            // A blank series id is reported as null, the same as a missing one.
            return (seriesId != null && !seriesId.isEmpty()) ? seriesId : null;
        }
        return null;
    }

    public int getSeasonNumber() {
        if (metadata != null && metadata.isSeriesContent()) {
            Integer seasonNumber = metadata.getSeasonNumber();
            // -1 marks an unknown season both before extraction and for non-series content;
            // getEpisodeNumber below follows the same rule.
            return (seasonNumber != null && seasonNumber > 0) ? seasonNumber : -1;
        }
        return -1;
    }

    public int getEpisodeNumber() {
        if (metadata != null && metadata.isSeriesContent()) {
            Integer episodeNumber = metadata.getEpisodeNumber();
            return (episodeNumber != null && episodeNumber > 0) ? episodeNumber : -1;
        }
        return -1;
    }

    public PlayerMetadata getMetadata() {
        // Only logs a warning; callers still get null and must check for it.
        if (metadata == null) {
            Log.w(TAG, "⚠️ Metadata é null - chamar extractFromIntent() primeiro");
        }
        // Returns the field itself, so changes made by a caller show up in later saves and checks.
        return metadata;
    }

    /**
     * Verifica se os metadados são válidos
     */
    public boolean isMetadataValid() {
        if (metadata == null) {
            return false;
        }

        String contentId = metadata.getContentId();
        String videoUrl = metadata.getVideoUrl();

        // Rechecks the two fields that extraction requires, so it also reflects any later change
        // made through getMetadata.
        return contentId != null && !contentId.isEmpty() &&
                videoUrl != null && !videoUrl.isEmpty();
    }
}
