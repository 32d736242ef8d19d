/*
 * Opens and describes the local catalog store: four tables for categories, items, sync state and
 * dynamic aliases, each keyed by account and domain, at schema version 4. createOpenHelper builds
 * an SQLite open helper whose callback creates the tables and indexes on a new file. On an
 * existing file it checks that the tables match the expected layout, and it forwards create, open
 * and destructive-migration events to registered callbacks. The same four table names feed the
 * invalidation tracker and the transactional wipe in clearAllTables. DAO instances are built
 * lazily, at most once per database object, and are handed out to callers from then on.
 */
package com.dalnero.fusion.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImperioCatalogDatabase_Impl extends ImperioCatalogDatabase {
  // Each DAO field is volatile so the unlocked null check in its accessor sees a fully constructed
  // instance published by another thread. It stays null until that accessor is first called.
  private volatile CategoryDao _categoryDao;

  private volatile ItemDao _itemDao;

  private volatile SyncStateDao _syncStateDao;

  private volatile DynamicAliasDao _dynamicAliasDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The first argument gives schema version 4. The two trailing strings are the identity hash
    // and legacy hash that RoomOpenHelper compares with the one stored in the file when it opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every table here uses a composite primary key, so categories are unique per accountKey,
        // domain and categoryId together. The same categoryId may repeat under another account or
        // domain.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_categories` (`accountKey` TEXT NOT NULL, `domain` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `domain`, `categoryId`))");
        // These index names and column lists must stay identical to the ones built in
        // onValidateSchema, or a freshly created file fails its own validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_categories_accountKey` ON `catalog_categories` (`accountKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_categories_domain` ON `catalog_categories` (`domain`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_categories_accountKey_domain` ON `catalog_categories` (`accountKey`, `domain`)");
        // Only the key columns and the three INTEGER columns are NOT NULL. They line up with the
        // long fields of ItemEntity, which cannot hold null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_items` (`accountKey` TEXT NOT NULL, `domain` TEXT NOT NULL, `itemId` TEXT NOT NULL, `categoryId` TEXT, `title` TEXT, `posterUrl` TEXT, `backdropUrl` TEXT, `year` TEXT, `rating` TEXT, `genre` TEXT, `contentType` TEXT, `streamUrl` TEXT, `description` TEXT, `updatedAt` INTEGER NOT NULL, `numericItemId` INTEGER NOT NULL, `addedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `domain`, `itemId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_accountKey` ON `catalog_items` (`accountKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_domain` ON `catalog_items` (`domain`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_accountKey_domain` ON `catalog_items` (`accountKey`, `domain`)");
        // These composite indexes lead with accountKey and domain, so SQLite can use them for
        // lookups confined to one account and domain, then narrowed by category, title or numeric
        // id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_accountKey_domain_categoryId` ON `catalog_items` (`accountKey`, `domain`, `categoryId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_accountKey_domain_title` ON `catalog_items` (`accountKey`, `domain`, `title`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_accountKey_domain_numericItemId` ON `catalog_items` (`accountKey`, `domain`, `numericItemId`)");
        // Holds one row per accountKey and domain pair, since the primary key has just those two
        // columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_sync_state` (`accountKey` TEXT NOT NULL, `domain` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `lastSuccessAt` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`accountKey`, `domain`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_sync_state_accountKey` ON `catalog_sync_state` (`accountKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_sync_state_domain` ON `catalog_sync_state` (`domain`)");
        // Unlike the other tables, the key order puts providerKey second and domain third.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dynamic_alias` (`accountKey` TEXT NOT NULL, `providerKey` TEXT NOT NULL, `domain` TEXT NOT NULL, `categoryId` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `providerKey`, `domain`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dynamic_alias_accountKey` ON `dynamic_alias` (`accountKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dynamic_alias_providerKey` ON `dynamic_alias` (`providerKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dynamic_alias_domain` ON `dynamic_alias` (`domain`)");
        // The identity hash sits in a single row with fixed id 42, and INSERT OR REPLACE
        // overwrites it rather than adding a second row. The value must equal the identity hash
        // passed to RoomOpenHelper below, or the next open fails the identity check.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cbd28b7b74900280c10062836a0ce991')");
      }

      // Runs when a destructive migration discards the old schema. IF EXISTS lets it succeed even
      // when some tables were never created.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `catalog_categories`");
        db.execSQL("DROP TABLE IF EXISTS `catalog_items`");
        db.execSQL("DROP TABLE IF EXISTS `catalog_sync_state`");
        db.execSQL("DROP TABLE IF EXISTS `dynamic_alias`");
        // The callback list is read once into a local. It is null when no callbacks were
        // registered, which the check below covers.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called after createAllTables on a brand-new file. It does nothing beyond notifying
      // callbacks.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is stored and invalidation tracking set up before user onOpen callbacks run.
        // A callback that queries or observes tables therefore already has a working database and
        // tracker.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Drops any Room FTS content-sync triggers before migrations touch the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs restoring after a migration, so this is left empty.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Builds the expected layout of each table, reads the actual layout from the file with
      // TableInfo.read, and compares the two. Tables are checked in a fixed order: categories,
      // items, sync state, aliases. The first mismatch returns at once, so later tables are not
      // examined. Only when all four match is the result valid.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsCatalogCategories = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, SQL type, not-null flag, position in the primary key, default
        // value and origin. Here accountKey is 1, domain 2 and categoryId 3, mirroring PRIMARY
        // KEY(accountKey, domain, categoryId); non-key columns use 0.
        _columnsCatalogCategories.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogCategories.put("domain", new TableInfo.Column("domain", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogCategories.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogCategories.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogCategories.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are declared, so an empty set is what the file must match.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatalogCategories = new HashSet<TableInfo.Index>(3);
        // Index arguments are name, unique flag (false for all of these), column list and
        // per-column sort order.
        _indicesCatalogCategories.add(new TableInfo.Index("index_catalog_categories_accountKey", false, Arrays.asList("accountKey"), Arrays.asList("ASC")));
        _indicesCatalogCategories.add(new TableInfo.Index("index_catalog_categories_domain", false, Arrays.asList("domain"), Arrays.asList("ASC")));
        _indicesCatalogCategories.add(new TableInfo.Index("index_catalog_categories_accountKey_domain", false, Arrays.asList("accountKey", "domain"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCatalogCategories = new TableInfo("catalog_categories", _columnsCatalogCategories, _foreignKeysCatalogCategories, _indicesCatalogCategories);
        final TableInfo _existingCatalogCategories = TableInfo.read(db, "catalog_categories");
        // On a mismatch the message names the table and entity class and prints both layouts,
        // which is the quickest way to see which column or index drifted. Opening then fails
        // rather than using the file.
        if (!_infoCatalogCategories.equals(_existingCatalogCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_categories(com.dalnero.fusion.data.local.CategoryEntity).\n"
                  + " Expected:\n" + _infoCatalogCategories + "\n"
                  + " Found:\n" + _existingCatalogCategories);
        }
        // The initial capacity of 16 equals the number of item columns.
        final HashMap<String, TableInfo.Column> _columnsCatalogItems = new HashMap<String, TableInfo.Column>(16);
        _columnsCatalogItems.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("domain", new TableInfo.Column("domain", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("categoryId", new TableInfo.Column("categoryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("year", new TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("rating", new TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("streamUrl", new TableInfo.Column("streamUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // These three columns are expected NOT NULL, matching the long fields updatedAt,
        // numericItemId and addedTimestamp in ItemEntity.
        _columnsCatalogItems.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("numericItemId", new TableInfo.Column("numericItemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogItems.put("addedTimestamp", new TableInfo.Column("addedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogItems = new HashSet<TableInfo.ForeignKey>(0);
        // Six indexes are expected, the same six created in createAllTables.
        final HashSet<TableInfo.Index> _indicesCatalogItems = new HashSet<TableInfo.Index>(6);
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_accountKey", false, Arrays.asList("accountKey"), Arrays.asList("ASC")));
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_domain", false, Arrays.asList("domain"), Arrays.asList("ASC")));
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_accountKey_domain", false, Arrays.asList("accountKey", "domain"), Arrays.asList("ASC", "ASC")));
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_accountKey_domain_categoryId", false, Arrays.asList("accountKey", "domain", "categoryId"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_accountKey_domain_title", false, Arrays.asList("accountKey", "domain", "title"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesCatalogItems.add(new TableInfo.Index("index_catalog_items_accountKey_domain_numericItemId", false, Arrays.asList("accountKey", "domain", "numericItemId"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoCatalogItems = new TableInfo("catalog_items", _columnsCatalogItems, _foreignKeysCatalogItems, _indicesCatalogItems);
        final TableInfo _existingCatalogItems = TableInfo.read(db, "catalog_items");
        if (!_infoCatalogItems.equals(_existingCatalogItems)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_items(com.dalnero.fusion.data.local.ItemEntity).\n"
                  + " Expected:\n" + _infoCatalogItems + "\n"
                  + " Found:\n" + _existingCatalogItems);
        }
        // The sync-state key covers only accountKey (1) and domain (2), with no per-category
        // column.
        final HashMap<String, TableInfo.Column> _columnsCatalogSyncState = new HashMap<String, TableInfo.Column>(6);
        _columnsCatalogSyncState.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogSyncState.put("domain", new TableInfo.Column("domain", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogSyncState.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogSyncState.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogSyncState.put("lastSuccessAt", new TableInfo.Column("lastSuccessAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogSyncState.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogSyncState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatalogSyncState = new HashSet<TableInfo.Index>(2);
        _indicesCatalogSyncState.add(new TableInfo.Index("index_catalog_sync_state_accountKey", false, Arrays.asList("accountKey"), Arrays.asList("ASC")));
        _indicesCatalogSyncState.add(new TableInfo.Index("index_catalog_sync_state_domain", false, Arrays.asList("domain"), Arrays.asList("ASC")));
        final TableInfo _infoCatalogSyncState = new TableInfo("catalog_sync_state", _columnsCatalogSyncState, _foreignKeysCatalogSyncState, _indicesCatalogSyncState);
        final TableInfo _existingCatalogSyncState = TableInfo.read(db, "catalog_sync_state");
        if (!_infoCatalogSyncState.equals(_existingCatalogSyncState)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_sync_state(com.dalnero.fusion.data.local.SyncStateEntity).\n"
                  + " Expected:\n" + _infoCatalogSyncState + "\n"
                  + " Found:\n" + _existingCatalogSyncState);
        }
        // Primary-key positions here run accountKey 1, providerKey 2, domain 3, matching the
        // PRIMARY KEY clause for dynamic_alias.
        final HashMap<String, TableInfo.Column> _columnsDynamicAlias = new HashMap<String, TableInfo.Column>(5);
        _columnsDynamicAlias.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDynamicAlias.put("providerKey", new TableInfo.Column("providerKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDynamicAlias.put("domain", new TableInfo.Column("domain", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDynamicAlias.put("categoryId", new TableInfo.Column("categoryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDynamicAlias.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDynamicAlias = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDynamicAlias = new HashSet<TableInfo.Index>(3);
        _indicesDynamicAlias.add(new TableInfo.Index("index_dynamic_alias_accountKey", false, Arrays.asList("accountKey"), Arrays.asList("ASC")));
        _indicesDynamicAlias.add(new TableInfo.Index("index_dynamic_alias_providerKey", false, Arrays.asList("providerKey"), Arrays.asList("ASC")));
        _indicesDynamicAlias.add(new TableInfo.Index("index_dynamic_alias_domain", false, Arrays.asList("domain"), Arrays.asList("ASC")));
        final TableInfo _infoDynamicAlias = new TableInfo("dynamic_alias", _columnsDynamicAlias, _foreignKeysDynamicAlias, _indicesDynamicAlias);
        final TableInfo _existingDynamicAlias = TableInfo.read(db, "dynamic_alias");
        if (!_infoDynamicAlias.equals(_existingDynamicAlias)) {
          return new RoomOpenHelper.ValidationResult(false, "dynamic_alias(com.dalnero.fusion.data.local.DynamicAliasEntity).\n"
                  + " Expected:\n" + _infoDynamicAlias + "\n"
                  + " Found:\n" + _existingDynamicAlias);
        }
        // Reached only after all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cbd28b7b74900280c10062836a0ce991", "5da61727762866a450cdc4f38a436ba5");
    // The file name comes from the configuration; a null name gives an in-memory database under
    // the SQLite open helper contract.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration builds the helper. The file is not opened here but on the
    // first request for a readable or writable database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches exactly the four table names created above. Renaming a table requires
    // changing it here too, or observers of that table stop being notified.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_categories","catalog_items","catalog_sync_state","dynamic_alias");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes run in one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `catalog_categories`");
      _db.execSQL("DELETE FROM `catalog_items`");
      _db.execSQL("DELETE FROM `catalog_sync_state`");
      _db.execSQL("DELETE FROM `dynamic_alias`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and VACUUM give the freed pages back.
      // VACUUM cannot run inside a transaction, so it is skipped when this call was made from
      // within an outer transaction that is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CategoryDao.class, CategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ItemDao.class, ItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncStateDao.class, SyncStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DynamicAliasDao.class, DynamicAliasDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so any version change has to come from migrations supplied
    // elsewhere or from a destructive rebuild.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked lazy creation. The fast path returns without locking once the field is
  // set. Under the lock the field is checked again, so if two threads both see null, the first
  // creates the instance and the second returns that same one. All four accessors lock on this
  // object, so their first calls run one at a time.
  @Override
  public CategoryDao categoryDao() {
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  // Same lazy, once-only creation as categoryDao.
  @Override
  public ItemDao itemDao() {
    if (_itemDao != null) {
      return _itemDao;
    } else {
      synchronized(this) {
        if(_itemDao == null) {
          _itemDao = new ItemDao_Impl(this);
        }
        return _itemDao;
      }
    }
  }

  // Same lazy, once-only creation as categoryDao.
  @Override
  public SyncStateDao syncStateDao() {
    if (_syncStateDao != null) {
      return _syncStateDao;
    } else {
      synchronized(this) {
        if(_syncStateDao == null) {
          _syncStateDao = new SyncStateDao_Impl(this);
        }
        return _syncStateDao;
      }
    }
  }

  // Same lazy, once-only creation as categoryDao.
  @Override
  public DynamicAliasDao dynamicAliasDao() {
    if (_dynamicAliasDao != null) {
      return _dynamicAliasDao;
    } else {
      synchronized(this) {
        if(_dynamicAliasDao == null) {
          _dynamicAliasDao = new DynamicAliasDao_Impl(this);
        }
        return _dynamicAliasDao;
      }
    }
  }
}
