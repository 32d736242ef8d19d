/*
 * Defines the Room queries for the series table, in the same form as the movie queries.
 * insertSeries is overloaded: one form takes a single row and the other a list, and both replace
 * rows whose id is already stored. Every list query that filters by category, search text or
 * category-name pattern sorts rows with a year first, newest year first, then by title. Category
 * summaries give one row per categoryId with a count.
 */
package com.dalnero.fusion.database.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.dalnero.fusion.database.entities.SeriesEntity;

import java.util.List;

@Dao
public interface SeriesDao {
    /**
     * On an id conflict the stored series row is overwritten, not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSeries(SeriesEntity series);
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSeries(List<SeriesEntity> seriesList);
    
    @Update
    void updateSeries(SeriesEntity series);
    
    @Delete
    void deleteSeries(SeriesEntity series);
    
    @Query("SELECT * FROM series WHERE id = :id")
    SeriesEntity getSeriesById(String id);
    
    @Query("SELECT * FROM series ORDER BY title ASC")
    List<SeriesEntity> getAllSeries();
    
    /**
     * Rows with a NULL or empty i_anno sort last. The others sort by their year cast to an
     * integer, highest first, and then by title A to Z.
     */
    @Query("SELECT * FROM series WHERE categoryId = :categoryId ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<SeriesEntity> getSeriesByCategory(String categoryId);
    
    /**
     * Room expands the list into one bound parameter per element, so the query matches rows in any
     * of the given categories.
     */
    @Query("SELECT * FROM series WHERE categoryId IN (:categoryIds) ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<SeriesEntity> getSeriesByCategories(List<String> categoryIds);
    
    /**
     * The caller supplies the LIKE pattern, including any % wildcards. A row matches if either its
     * title or its genre fits the pattern.
     */
    @Query("SELECT * FROM series WHERE title LIKE :query OR genre LIKE :query ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC")
    List<SeriesEntity> searchSeries(String query);
    
    /**
     * Filters on the category name rather than its id. At most limit rows come back, in the shared
     * year-then-title order.
     */
    @Query("SELECT * FROM series WHERE categoryName LIKE :namePattern ORDER BY " +
           "CASE WHEN i_anno IS NULL OR i_anno = '' THEN 1 ELSE 0 END ASC, " +
           "CAST(i_anno AS INTEGER) DESC, title ASC LIMIT :limit")
    List<SeriesEntity> getSeriesByCategoryNamePattern(String namePattern, int limit);
    
    @Query("SELECT COUNT(*) FROM series")
    int countAllSeries();
    
    @Query("SELECT COUNT(*) FROM series WHERE categoryId = :categoryId")
    int countSeriesByCategory(String categoryId);
    
    /**
     * Produces one CategoryInfo per categoryId, with itemCount set to that category's number of
     * rows. The categoryName shown comes from one row of the group.
     */
    @Query("SELECT DISTINCT categoryId, categoryName, COUNT(*) as itemCount FROM series " +
           "GROUP BY categoryId ORDER BY categoryName ASC")
    List<CategoryInfo> getAllCategories();
    
    @Query("SELECT DISTINCT categoryId, categoryName, COUNT(*) as itemCount FROM series " +
           "WHERE categoryName LIKE :namePattern GROUP BY categoryId ORDER BY categoryName ASC")
    List<CategoryInfo> getCategoriesByNamePattern(String namePattern);
    
    /**
     * Uses a strict comparison, so a row stamped exactly at the threshold is kept.
     */
    @Query("DELETE FROM series WHERE timestamp < :timestampThreshold")
    void deleteOldSeries(long timestampThreshold);
    
    @Query("DELETE FROM series")
    void deleteAllSeries();
    
    @Query("DELETE FROM series WHERE categoryId = :categoryId")
    void deleteSeriesByCategory(String categoryId);
    
    /**
     * A result holder whose field names match the selected columns and the itemCount alias.
     */
    class CategoryInfo {
        public String categoryId;
        public String categoryName;
        public int itemCount;
    }
}
