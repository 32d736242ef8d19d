package com.dalnero.fusion.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dalnero.fusion.database.daos.MoviesDao;
import com.dalnero.fusion.database.daos.SeriesDao;
import com.dalnero.fusion.database.entities.MovieEntity;
import com.dalnero.fusion.database.entities.SeriesEntity;

/**
 * Room database of the movies and series that M3UManager saves from the organized content; apart
 * from the per-account catalog in data.local.ImperioCatalogDatabase. Room's processor writes
 * ImperioDatabase_Impl and the DAOs' _Impl.
 */
@Database(
    entities = {
        MovieEntity.class,
        SeriesEntity.class
    },
    version = 1,
    exportSchema = false
)
public abstract class ImperioDatabase extends RoomDatabase {

    // volatile so the double-checked lock in getInstance never hands out a half-built instance to
    // another thread.
    private static volatile ImperioDatabase INSTANCE;

    public abstract MoviesDao moviesDao();
    public abstract SeriesDao seriesDao();

    public static ImperioDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ImperioDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the database singleton from holding an
                    // Activity. The given context is used only when the application context is
                    // null.
                    Context appContext = context.getApplicationContext() != null
                            ? context.getApplicationContext()
                            : context;
                    // When the version changes without a migration, the tables are dropped and
                    // rebuilt, so saved movies and series are lost.
                    INSTANCE = Room.databaseBuilder(appContext, ImperioDatabase.class, "imperio_db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
