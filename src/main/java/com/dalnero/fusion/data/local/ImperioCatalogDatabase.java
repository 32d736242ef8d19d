/*
 * Declares the one Room database file that holds items, categories, dynamic aliases and sync
 * state. It hands out one shared instance, from which callers get the four DAOs.
 */
package com.dalnero.fusion.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(
    entities = {
        ItemEntity.class,
        CategoryEntity.class,
        DynamicAliasEntity.class,
        SyncStateEntity.class
    },
    version = 1,
    exportSchema = false
)
public abstract class ImperioCatalogDatabase extends RoomDatabase {

    // volatile, so a thread that sees the non-null value also sees a fully built database under
    // the double-checked lock below.
    private static volatile ImperioCatalogDatabase INSTANCE;

    public abstract ItemDao itemDao();
    public abstract CategoryDao categoryDao();
    public abstract DynamicAliasDao dynamicAliasDao();
    public abstract SyncStateDao syncStateDao();

    public static ImperioCatalogDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ImperioCatalogDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding a short-lived
                    // component; context itself must be non-null.
                    Context appContext = context.getApplicationContext() != null
                            ? context.getApplicationContext()
                            : context;
                    // fallbackToDestructiveMigration drops and recreates the tables when the
                    // stored schema version differs and no migration exists, so cached data is
                    // lost rather than the open failing.
                    INSTANCE = Room.databaseBuilder(
                            appContext,
                            ImperioCatalogDatabase.class,
                            "imperio_catalog_db"
                    )
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
