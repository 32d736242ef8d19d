/*
 * Sorts parsed M3U playlist entries into kids, series, movie and channel buckets of an
 * OrganizedContent. organize converts each M3UItem to a ContentItem, then classifies it by keyword
 * matches on its normalized group title and its name. Series entries whose names carry a
 * season/episode code are collected into SeriesGroup objects keyed by lowercased show name. After
 * every item is read, each group gets its episodes sorted and becomes one series ContentItem,
 * which is also registered in the series map. Static helpers handle group-title cleanup, name
 * parsing and mapping of extra attributes.
 */
package com.dalnero.fusion.utils;

import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentOrganizer {
    private static final String TAG = "ContentOrganizer";
    /** Group keywords that mark kids content (also used by XtreamDataManager for the Xtream catalog). */
    static final String[] KIDS_KEYWORDS = {
        "kids", "infantil", "criança", "child", "cartoon", "desenho", "anime", "animacao", "animação", "animation", "infanto", "infantojuvenil"
    };
    
    /**
     * Result holder filled by organize. The getters hand out the live lists and map, so a caller
     * that adds to them changes the result itself. seriesMap is keyed by the generated series item
     * id (see organize), not by show name.
     */
    public static class OrganizedContent {
        private List<ContentItem> movies = new ArrayList<>();
        private List<ContentItem> series = new ArrayList<>();
        private List<ContentItem> channels = new ArrayList<>();
        private List<ContentItem> kids = new ArrayList<>();
        private Map<String, SeriesGroup> seriesMap = new HashMap<>();

        public List<ContentItem> getMovies() { return movies; }
        public List<ContentItem> getSeries() { return series; }
        public List<ContentItem> getChannels() { return channels; }
        public List<ContentItem> getKids() { return kids; }
        public Map<String, SeriesGroup> getSeriesMap() { return seriesMap; }
    }

    /**
     * One show built from many playlist entries. seasons maps a season number to its episodes,
     * kept in insertion order until organize sorts them.
     */
    public static class SeriesGroup {
        public String name;
        public String poster;
        public Map<Integer, List<Episode>> seasons = new HashMap<>();
        
        /**
         * Creates the season's list on first use, so a show only has keys for seasons that
         * actually received an episode.
         */
        public void addEpisode(int season, Episode episode) {
            if (!seasons.containsKey(season)) {
                seasons.put(season, new ArrayList<>());
            }
            seasons.get(season).add(episode);
        }
        
        /**
         * Copies the keys before sorting, so the map itself is untouched; e.g. keys {3, 1} give
         * [1, 3].
         */
        public List<Integer> getSeasonNumbers() {
            List<Integer> seasonList = new ArrayList<>(seasons.keySet());
            Collections.sort(seasonList);
            return seasonList;
        }
        
        /**
         * Sums episode counts over all seasons; a group with no seasons gives 0.
         */
        public int getTotalEpisodes() {
            int total = 0;
            for (List<Episode> episodes : seasons.values()) {
                total += episodes.size();
            }
            return total;
        }
    }

    /**
     * Plain data record. organize fills name, url, thumbnail, season and episode numbers and
     * duration, and leaves the rest at their defaults.
     */
    public static class Episode {
        public String name;
        public String url;
        public String thumbnail;
        public String contentId;
        public String synopsis;
        public int duration;
        public int seasonNumber;
        public int episodeNumber;
    }

    public static class Season {
        public int seasonNumber;
        public List<Episode> episodes;
        public Season(int seasonNumber) {
            this.seasonNumber = seasonNumber;
            this.episodes = new ArrayList<>();
        }
        public Season(int seasonNumber, List<Episode> episodes) {
            this.seasonNumber = seasonNumber;
            // A null list is replaced by an empty one, so episodes is never null after
            // construction.
            this.episodes = episodes != null ? episodes : new ArrayList<>();
        }
    }

    /**
     * Classifies every item in input order and returns a new OrganizedContent. A kids match wins
     * over every other bucket, then series, then movie, then channel, and anything unmatched
     * becomes a channel. Grouped series episodes are only turned into series items after the loop.
     */
    public static OrganizedContent organize(List<M3UParser.M3UItem> items) {
        OrganizedContent result = new OrganizedContent();
        Log.d(TAG, "[DEBUG] organize() recebeu " + (items != null ? items.size() : 0) + " itens do parser");
        Map<String, SeriesGroup> seriesMap = new HashMap<>();
        
        int totalItems = items != null ? items.size() : 0;
        // Null and empty input both end here with an empty result, so items is non-null below.
        if (totalItems == 0) {
            Log.d(TAG, "[DEBUG] Nenhum item recebido para organizar");
            return result;
        }
        final int BATCH_SIZE = 150;
        // Processar cada batch de 150 itens, um após o outro
        for (int batchStart = 0; batchStart < totalItems; batchStart += BATCH_SIZE) {
            // subList views over the original list are taken back to back, so each item is visited
            // once and in the original order; e.g. 320 items give slices 0–150, 150–300 and
            // 300–320.
            int batchEnd = Math.min(batchStart + BATCH_SIZE, totalItems);
            List<M3UParser.M3UItem> batch = items.subList(batchStart, batchEnd);
            for (M3UParser.M3UItem item : batch) {
                // Conversion happens before classification, so every bucket receives an item whose
                // id, title, url and images are already filled.
                ContentItem contentItem = convertToContentItem(item);
                String groupTitle = item.getGroup() != null ? item.getGroup().trim() : "";
                String nameLower = item.getName() != null ? item.getName().toLowerCase() : "";
                // Leading emoji or symbols are stripped before the keyword tests, so "★ Filmes"
                // matches the same way as "Filmes".
                String normalizedGroupTitle = normalizeGroupTitle(groupTitle);
                String groupTitleLower = normalizedGroupTitle.toLowerCase();
                String groupTitleOriginal = normalizedGroupTitle.toLowerCase();
                String langPart = "";
                String countryPart = "";
                if (groupTitleOriginal.contains("|")) {
                    String[] parts = groupTitleOriginal.split("\\|");
                    if (parts.length > 0) langPart = parts[0].trim().toLowerCase();
                    if (parts.length > 1) countryPart = parts[1].trim().toLowerCase();
                }
                // A name mentioning 24h keeps the item out of the series branch. With a movie
                // group it still goes to movies; otherwise it becomes a channel.
                boolean is24h = nameLower.contains("24h") || nameLower.contains("24 horas") || nameLower.contains("24horas") || nameLower.startsWith("24h") || nameLower.matches(".*24h\\s*·.*");
                boolean isSeriesType = item.isSeries();
                // Parsed once per item, but only used when both the group and item.isSeries() mark
                // the entry as a series.
                SeriesInfo seriesInfo = extractSeriesInfo(item.getName());
                // These are plain substring tests on the lowercased group, so "Filmes | Ação" is a
                // movie group and "TV Series 4K" is a series group. A group containing both words
                // is treated as series, because that branch is tested first.
                boolean isMovieByGroup = groupTitleLower.contains("filmes") || groupTitleLower.contains("movies");
                boolean isSeriesByGroup = groupTitleLower.contains("séries") || groupTitleLower.contains("series");
                boolean isChannelByGroup = groupTitleLower.contains("canais") || groupTitleLower.contains("channels");
                boolean isKids = false;
                // The first keyword found in the group sends the item to kids, with its group
                // reset to the trimmed raw title. For example, "Desenhos Animados" matches
                // "desenho" and is never considered as a movie or series.
                for (String keyword : KIDS_KEYWORDS) {
                    if (groupTitleLower.contains(keyword)) {
                        contentItem.setType("kids");
                        contentItem.setGroup(groupTitle);
                        result.getKids().add(contentItem);
                        isKids = true;
                        break;
                    }
                }
                if (isKids) continue;
                if (isSeriesByGroup && !is24h) {
                    // Série: sempre agrupar por seriesInfo se existir
                    if (isSeriesType && seriesInfo != null) {
                        // The key is lowercased and trimmed, so "Dark" and "DARK " land in the
                        // same group. The display name and poster come from the first entry seen.
                        String seriesKey = seriesInfo.seriesName.toLowerCase().trim();
                        SeriesGroup group = seriesMap.get(seriesKey);
                        if (group == null) {
                            group = new SeriesGroup();
                            group.name = seriesInfo.seriesName;
                            group.poster = item.getBestImage();
                            seriesMap.put(seriesKey, group);
                        }
                        Episode episode = new Episode();
                        // Strips the season/episode code from the name, so episode names often
                        // reduce to just the show name.
                        episode.name = cleanEpisodeName(item.getName());
                        episode.url = item.getUrl();
                        episode.thumbnail = item.getBestImage();
                        episode.seasonNumber = seriesInfo.seasonNumber;
                        episode.episodeNumber = seriesInfo.episodeNumber;
                        episode.duration = item.getDuration();
                        group.addEpisode(seriesInfo.seasonNumber, episode);
                    } else {
                        // fallback: série marcada só pelo group, adicionar como ContentItem
                        contentItem.setType("series");
                        // Series-group entries without a parsable code are kept as standalone
                        // series items alongside the grouped ones.
                        result.getSeries().add(contentItem);
                    }
                } else if (isMovieByGroup) {
                    contentItem.setType("movie");
                    result.getMovies().add(contentItem);
                } else if (isChannelByGroup || is24h) {
                    // Canal ou notícia 24h
                    contentItem.setType("channel");
                    result.getChannels().add(contentItem);
                } else {
                    // fallback: adiciona como canal
                    contentItem.setType("channel");
                    result.getChannels().add(contentItem);
                }
            }
        }
        // Organizar episódios em cada série (ordenar e juntar na ordem)
        for (SeriesGroup seriesGroup : seriesMap.values()) {
            for (List<Episode> episodes : seriesGroup.seasons.values()) {
                // Sorts each season by episode number. List.sort is stable, so entries with equal
                // numbers keep their input order.
                episodes.sort((a, b) -> Integer.compare(a.episodeNumber, b.episodeNumber));
            }
            // Criar e registrar o objeto ContentItem da série uma única vez
            ContentItem seriesContentItem = new ContentItem();
            seriesContentItem.setTitle(seriesGroup.name);
            // The poster is set only when it passes the image URL check; otherwise the series item
            // has no poster.
            if (seriesGroup.poster != null && !seriesGroup.poster.isEmpty() && isValidImageUrl(seriesGroup.poster)) {
                seriesContentItem.setServerPosterUrl(seriesGroup.poster);
                seriesContentItem.setPosterUrl(seriesGroup.poster);
            }
            seriesContentItem.setType("series");
            // The id is derived from the same lowercased, trimmed name as the grouping key, so a
            // given show name yields the same id on every run. The result map is keyed by this id.
            seriesContentItem.setId("series_" + seriesGroup.name.toLowerCase().trim().hashCode());
            seriesContentItem.setSeriesGroup(seriesGroup); // Adicionar referência ao grupo
            result.getSeriesMap().put(seriesContentItem.getId(), seriesGroup);
            result.getSeries().add(seriesContentItem);
        }
        Log.d(TAG, "[DEBUG] Resultado final: filmes=" + (result.getMovies() != null ? result.getMovies().size() : 0) + ", series=" + (result.getSeries() != null ? result.getSeries().size() : 0) + ", canais=" + (result.getChannels() != null ? result.getChannels().size() : 0) + ", kids=" + (result.getKids() != null ? result.getKids().size() : 0));
        return result;
    }
    
    private static String normalizeGroupTitle(String groupTitle) {
        // Null or empty input gives "", so callers can lowercase the result without a null check.
        if (groupTitle == null || groupTitle.isEmpty()) return "";
        
        // Remover espaços em branco no início e fim
        groupTitle = groupTitle.trim();
        
        // Remover emojis e símbolos no início
        groupTitle = groupTitle.replaceAll("^[^\\p{L}\\p{N}]+\\s*", ""); // Remove tudo que não é letra ou número no início
        
        return groupTitle.trim();
    }
    
    /**
     * True when the lowercased name contains, anywhere, an S01E01-style code, "season" or
     * "temporada" followed by a number, "episódio"/"episodio" with a number, or "ep." / "ep "
     * followed by a number.
     */
    private static boolean hasSeriesPattern(String name) {
        if (name == null || name.isEmpty()) return false;
        String nameLower = name.toLowerCase();
        return nameLower.matches(".*(s\\d{1,2}e\\d{1,2}|season\\s*\\d+|temporada\\s*\\d+|epis[oó]dio\\s*\\d+|ep\\.\\s*\\d+|ep\\s+\\d+).*");
    }
    
    /**
     * Builds a ContentItem from one playlist entry without classifying it; organize sets the type
     * afterwards.
     */
    private static ContentItem convertToContentItem(M3UParser.M3UItem item) {
        ContentItem contentItem = new ContentItem();
        
        // Usar tvgId como ID principal se disponível, senão usar hash
        if (item.getTvgId() != null && !item.getTvgId().isEmpty()) {
            contentItem.setId(item.getTvgId());
        } else {
            // Without a tvg-id, the id is the hash of name plus url as a string, so two entries
            // with the same name and url get the same id.
            String uniqueString = (item.getName() != null ? item.getName() : "") + 
                                (item.getUrl() != null ? item.getUrl() : "");
            contentItem.setId(String.valueOf(uniqueString.hashCode()));
        }
        
        // Usar tvg-name como título principal se disponível
        String title = item.getTvgName() != null && !item.getTvgName().isEmpty() ? 
                      item.getTvgName() : item.getName();
        contentItem.setTitle(title);
        
        contentItem.setUrl(item.getUrl());
        
        // Priorizar imagens dos parâmetros
        String bestImage = item.getBestImage();
        // Poster fields are set only for a URL that passes the validator, while setLogo below
        // receives bestImage unchecked, which may be null or empty.
        if (bestImage != null && !bestImage.isEmpty() && isValidImageUrl(bestImage)) {
            // Usar a melhor imagem como poster
            if (contentItem.getServerPosterUrl() == null || contentItem.getServerPosterUrl().isEmpty()) {
                contentItem.setServerPosterUrl(bestImage);
            }
            contentItem.setPosterUrl(bestImage);
        }
        
        contentItem.setLogo(bestImage);
        
        // Se tiver logo separado, usar como backdrop
        if (item.getTvgLogo() != null && !item.getTvgLogo().isEmpty()) {
            // tvg-logo becomes the backdrop whenever it is present.
            contentItem.setBackdropUrl(item.getTvgLogo());
        }
        
        contentItem.setGroup(item.getGroup());
        contentItem.setDuration(item.getDuration());
        
        // Processar atributos extras
        Map<String, String> extraAttrs = item.getExtraAttributes();
        if (extraAttrs != null && !extraAttrs.isEmpty()) {
            // Extrair informações dos atributos extras
            for (Map.Entry<String, String> entry : extraAttrs.entrySet()) {
                // Keys are matched by lowercase substring and the first matching branch wins, so
                // "release_year" sets the year rather than the release date. When two keys feed
                // the same field, the one iterated last is kept.
                String key = entry.getKey().toLowerCase();
                String value = entry.getValue();
                
                if (key.contains("year") || key.contains("ano")) {
                    contentItem.setYear(value);
                } else if (key.contains("genre") || key.contains("genero") || key.contains("category")) {
                    contentItem.setGenre(value);
                } else if (key.contains("description") || key.contains("descricao") || key.contains("plot") || key.contains("sinopse")) {
                    contentItem.setDescription(value);
                } else if (key.contains("rating") || key.contains("nota")) {
                    contentItem.setRating(value);
                } else if (key.contains("date") || key.contains("data") || key.contains("release")) {
                    contentItem.setReleaseDate(value);
                }
            }
        }
        
        return contentItem;
    }
    
    /**
     * Name parts returned by extractSeriesInfo.
     */
    private static class SeriesInfo {
        String seriesName;
        int seasonNumber;
        int episodeNumber;
    }
    
    /**
     * Tries three patterns in order and returns the first match, or null when none fits. The show
     * name is the shortest prefix before the code, trimmed.
     */
    private static SeriesInfo extractSeriesInfo(String name) {
        if (name == null || name.isEmpty()) return null;
        
        // Padrões mais específicos para série
        // Ex: "Nome da Série S01E01", "Nome da Série S01 E01", "Nome da Série Season 1 Episode 1"
        Pattern p1 = Pattern.compile("(?i)(.+?)\\s+(?:s(\\d{1,2})e(\\d{1,2}))");
        Matcher m1 = p1.matcher(name);
        if (m1.find()) {
            SeriesInfo info = new SeriesInfo();
            info.seriesName = m1.group(1).trim();
            info.seasonNumber = Integer.parseInt(m1.group(2));
            info.episodeNumber = Integer.parseInt(m1.group(3));
            return info;
        }
        // Same as the first pattern but with a space between season and episode, as in "Dark S01
        // E02".
        Pattern p2 = Pattern.compile("(?i)(.+?)\\s+(?:s(\\d{1,2})\\s+e(\\d{1,2}))");
        Matcher m2 = p2.matcher(name);
        if (m2.find()) {
            SeriesInfo info = new SeriesInfo();
            info.seriesName = m2.group(1).trim();
            info.seasonNumber = Integer.parseInt(m2.group(2));
            info.episodeNumber = Integer.parseInt(m2.group(3));
            return info;
        }
        // Spelled-out form: e.g. "Dark - Temporada 2 Episódio 5" gives ("Dark", 2, 5), because the
        // run of spaces and dashes before the keyword is absorbed.
        Pattern p3 = Pattern.compile("(?i)(.+?)\\s*[\\s-]*(?:season|temporada)\\s*(\\d{1,2})\\s*(?:episode|epis[oó]dio)\\s*(\\d{1,2})");
        Matcher m3 = p3.matcher(name);
        if (m3.find()) {
            SeriesInfo info = new SeriesInfo();
            info.seriesName = m3.group(1).trim();
            info.seasonNumber = Integer.parseInt(m3.group(2));
            info.episodeNumber = Integer.parseInt(m3.group(3));
            return info;
        }
        return null;
    }
    
    /**
     * Removes "S01E02", "Season 1" and "Episode 1" tokens in any letter case, then trims; e.g.
     * "Dark S01E02" becomes "Dark". It is only reached with non-null names.
     */
    private static String cleanEpisodeName(String name) {
        return name.replaceAll("(?i)s\\d+e\\d+", "")
                  .replaceAll("(?i)season\\s*\\d+", "")
                  .replaceAll("(?i)episode\\s*\\d+", "")
                  .trim();
    }
    
    private static boolean isValidImageUrl(String url) {
        return ImageUrlValidator.isValidImageUrl(url);
    }
}
