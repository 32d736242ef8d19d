/*
 * A Room row for the movies table that converts to and from ContentItem. The constructor that
 * takes a ContentItem copies each field, adds the category id and name, and stamps the current
 * time. toContentItem reverses the copy and marks the item as a movie. Some fields use renamed
 * columns such as i_anno, which the movie queries sort on.
 */
package com.dalnero.fusion.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dalnero.fusion.models.ContentItem;

import java.util.UUID;

@Entity(tableName = "movies")
public class MovieEntity {
    /**
     * The primary key must be non-null, because REPLACE inserts match rows on it.
     */
    @PrimaryKey
    @NonNull
    public String id;
    
    public String title;
    public String description;
    public String posterUrl;
    public String serverPosterUrl;
    public String backdropUrl;
    public String url;
    public @ColumnInfo(name = "i_logo")String logo;
    public String group;
    public String genre;
    /**
     * The year is stored as text in column i_anno. Queries cast it to an integer only when
     * sorting.
     */
    public @ColumnInfo(name = "i_anno")String year;
    public @ColumnInfo(name = "i_durata")Integer duration;
    public String rating;
    public String releaseDate;
    public Integer tmdbId;
    public String directedBy;
    public @ColumnInfo(name = "i_cast_string")String cast;
    public String categoryId;
    
    public String categoryName;
    
    /**
     * Holds the creation time in milliseconds, which deleteOldMovies compares against.
     */
    public long timestamp;
    
    /**
     * Room uses this constructor and then sets the fields, so a loaded row's stored timestamp
     * replaces the one set here.
     */
    public MovieEntity() {
        this.timestamp = System.currentTimeMillis();
    }
    
    public MovieEntity(ContentItem item, String categoryId, String categoryName) {
        // A null or empty source id is replaced by a random UUID. So inserting the same id-less
        // item twice stores two separate rows instead of replacing one.
        this.id = item.getId() != null && !item.getId().isEmpty() ? item.getId() : UUID.randomUUID().toString();
        this.title = item.getTitle();
        this.description = item.getDescription();
        this.posterUrl = item.getPosterUrl();
        this.serverPosterUrl = item.getServerPosterUrl();
        this.backdropUrl = item.getBackdropUrl();
        this.url = item.getUrl();
        this.logo = item.getLogo();
        this.group = item.getGroup();
        this.genre = item.getGenre();
        this.year = item.getYear();
        this.duration = item.getDuration();
        this.rating = item.getRating();
        this.releaseDate = item.getReleaseDate();
        this.tmdbId = item.getTmdbId();
        this.directedBy = item.getDirectedBy();
        this.cast = item.getCast();
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        // The stamp is taken when the entity is built, so re-inserting an item refreshes its age
        // for deleteOldMovies.
        this.timestamp = System.currentTimeMillis();
    }
    
    public ContentItem toContentItem() {
        ContentItem item = new ContentItem();
        item.setId(id);
        item.setTitle(title);
        item.setDescription(description);
        item.setPosterUrl(posterUrl);
        item.setServerPosterUrl(serverPosterUrl);
        item.setBackdropUrl(backdropUrl);
        item.setUrl(url);
        item.setLogo(logo);
        item.setGroup(group);
        item.setGenre(genre);
        item.setYear(year);
        // A null duration or tmdbId becomes 0, because the setters take a number.
        item.setDuration(duration != null ? duration : 0);
        // The type is fixed here because the movies table has no type column.
        item.setType("movie");
        item.setRating(rating);
        item.setReleaseDate(releaseDate);
        item.setTmdbId(tmdbId != null ? tmdbId : 0);
        item.setDirectedBy(directedBy);
        item.setCast(cast);
        return item;
    }
}
