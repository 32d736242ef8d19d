/*
 * Defines the Room queries for the movies table. Inserts replace any stored row with the same
 * primary key. The list, search and category-pattern queries share one ordering: rows with a year
 * come first, newest year first, then rows by title. Category summaries group rows by categoryId
 * and count them. Deletes remove rows by age, by category or all at once.
 */
package com.dalnero.fusion.database.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.dalnero.fusion.database.entities.MovieEntity;

import java.util.List;

@Dao
public interface MoviesDao {
    /**
     * REPLACE means that inserting a movie whose id is already stored overwrites that row instead
     * of failing on the key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMovie(MovieEntity movie);
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMovies(List<MovieEntity> movies);
    
    @Update
    void updateMovie(MovieEntity movie);
    
    @Delete
    void deleteMovie(MovieEntity movie);
    
    @Query("SELECT * FROM movies WHERE id = :id")
    MovieEntity getMovieById(String id);
    
    @Query("SELECT * FROM movies ORDER BY title ASC")
    List<MovieEntity> getAllMovies();
    
    /**
     * The CASE term pushes rows whose i_anno is NULL or empty to the end. The rest then sort by
     * numeric year, descending, with title breaking ties. For example, years "2021", "" and "1999"
     * come back in the order 2021, 1999, then the empty one.
     */
    @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<MovieEntity> getMoviesByCategory(String categoryId);
    
    @Query("SELECT * FROM movies WHERE categoryId IN (:categoryIds) ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<MovieEntity> getMoviesByCategories(List<String> categoryIds);
    
    /**
     * The same argument is used as the LIKE pattern against both title and genre. The caller must
     * add any wildcards, such as %term%; with no wildcards the value must match the whole field.
     */
    @Query("SELECT * FROM movies WHERE title LIKE :query OR genre LIKE :query ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<MovieEntity> searchMovies(String query);
    
    @Query("SELECT COUNT(*) FROM movies")
    int countAllMovies();
    
    @Query("SELECT COUNT(*) FROM movies WHERE categoryId = :categoryId")
    int countMoviesByCategory(String categoryId);
    
    /**
     * GROUP BY categoryId yields one row per category, and COUNT(*) counts that category's movies.
     * categoryName is not aggregated, so SQLite takes it from one row of the group.
     */
    @Query("SELECT DISTINCT categoryId, categoryName, COUNT(*) as itemCount FROM movies " +
           "GROUP BY categoryId ORDER BY categoryName ASC")
    List<CategoryInfo> getAllCategories();
    
    @Query("SELECT DISTINCT categoryId, categoryName, COUNT(*) as itemCount FROM movies " +
           "WHERE categoryName LIKE :namePattern GROUP BY categoryId ORDER BY categoryName ASC")
    List<CategoryInfo> getCategoriesByNamePattern(String namePattern);
    
    /**
     * The result keeps the usual year-then-title ordering, and LIMIT caps how many rows come back.
     */
    @Query("SELECT * FROM movies WHERE categoryName LIKE :namePattern ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC LIMIT :limit")
    List<MovieEntity> getMoviesByCategoryNamePattern(String namePattern, int limit);
    
    /**
     * Removes rows whose timestamp is strictly below the threshold. The timestamp is the time the
     * entity object was built.
     */
    @Query("DELETE FROM movies WHERE timestamp < :timestampThreshold")
    void deleteOldMovies(long timestampThreshold);
    
    @Query("DELETE FROM movies")
    void deleteAllMovies();
    
    @Query("DELETE FROM movies WHERE categoryId = :categoryId")
    void deleteMoviesByCategory(String categoryId);
    
    /**
     * Room fills these fields from the columns of the same name. That is why the count is aliased
     * as itemCount in the queries.
     */
    class CategoryInfo {
        public String categoryId;
        public String categoryName;
        public int itemCount;
    }
}
