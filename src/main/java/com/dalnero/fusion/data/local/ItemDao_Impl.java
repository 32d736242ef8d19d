/*
 * Implements ItemDao over catalog_items, where rows are addressed by accountKey, domain and
 * itemId. Every method filters by account, and all but deleteAccount also filter by domain. The
 * SQL is assembled from the shared ITEMS prefix plus filter, ordering and paging suffixes. It then
 * runs through private helpers: __acquire and __bindArgs bind positional arguments in order,
 * __queryItems maps full rows to ItemEntity, __queryInt reads one number, and __execute runs a
 * shared write statement. Each write runs inside a transaction, and every method first asserts
 * that no suspending transaction is open.
 */
package com.dalnero.fusion.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the form of the generated DAOs, over the catalog_items table that
 * ImperioCatalogDatabase_Impl creates. Lists and pages run in numericItemId order (itemId breaks
 * ties between non-numeric ids), searches match the title anywhere and run in title order.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ItemDao_Impl implements ItemDao {
  // Takes the first two bind slots, accountKey then domain, so arguments for any suffix start at
  // index 3.
  private static final String ITEMS = "SELECT * FROM catalog_items WHERE accountKey = ? AND domain = ?";

  // Sorting on numericItemId puts id 9 before 10, which a text sort on itemId would reverse.
  private static final String BY_ID = " ORDER BY numericItemId ASC, itemId ASC";

  // SQLite concatenates the query into the pattern, so "man" matches "Batman"; any % or _ in the
  // query act as LIKE wildcards. Sorting by title then id keeps pages stable when titles repeat.
  private static final String TITLE_LIKE = " AND title LIKE '%' || ? || '%' ORDER BY title ASC, numericItemId ASC";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ItemEntity> __insertionAdapterOfItemEntity;

  // Each shared statement is compiled once and lent out through acquire and release in __execute.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDomain;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAccount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStreamUrl;

  public ItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The bind indexes 1 to 16 follow the column order in this INSERT.
    this.__insertionAdapterOfItemEntity = new EntityInsertionAdapter<ItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_items` (`accountKey`,`domain`,`itemId`,`categoryId`,`title`,`posterUrl`,`backdropUrl`,`year`,`rating`,`genre`,`contentType`,`streamUrl`,`description`,`updatedAt`,`numericItemId`,`addedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ItemEntity entity) {
        // Each value binds by its runtime type in __bindArgs: strings as text, numbers as
        // integers, null as NULL.
        __bindArgs(statement, 1, entity.accountKey, entity.domain, entity.itemId, entity.categoryId,
            entity.title, entity.posterUrl, entity.backdropUrl, entity.year, entity.rating,
            entity.genre, entity.contentType, entity.streamUrl, entity.description,
            entity.updatedAt, entity.numericItemId, entity.addedTimestamp);
      }
    };
    this.__preparedStmtOfDeleteDomain = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM catalog_items WHERE accountKey = ? AND domain = ?";
      }
    };
    this.__preparedStmtOfDeleteAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM catalog_items WHERE accountKey = ?";
      }
    };
    this.__preparedStmtOfUpdateStreamUrl = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE catalog_items SET streamUrl = ?, updatedAt = ? WHERE accountKey = ? AND domain = ? AND itemId = ?";
      }
    };
  }

  @Override
  public void upsertItems(final List<ItemEntity> items) {
    // Throws if called inside a Room coroutine transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    // One transaction for the whole list, so an exception partway leaves none of the items
    // written.
    __db.beginTransaction();
    try {
      // REPLACE on (accountKey, domain, itemId) overwrites an item that is already stored.
      __insertionAdapterOfItemEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDomain(final String accountKey, final String domain) {
    __execute(__preparedStmtOfDeleteDomain, accountKey, domain);
  }

  @Override
  public void deleteAccount(final String accountKey) {
    __execute(__preparedStmtOfDeleteAccount, accountKey);
  }

  @Override
  public void updateStreamUrl(final String accountKey, final String domain, final String itemId,
      final String streamUrl, final long updatedAt) {
    // Argument order follows the UPDATE: the two SET values first, then the three WHERE keys. An
    // itemId that is not stored changes no row and does not throw.
    __execute(__preparedStmtOfUpdateStreamUrl, streamUrl, updatedAt, accountKey, domain, itemId);
  }

  @Override
  public List<ItemEntity> itemsPageByDomain(final String accountKey, final String domain,
      final int limit, final int offset) {
    // Offset paging: limit 50 with offset 100 returns the 101st to 150th items in id order.
    return __queryItems(ITEMS + BY_ID + " LIMIT ? OFFSET ?", accountKey, domain, limit, offset);
  }

  @Override
  public List<ItemEntity> getAllByDomain(final String accountKey, final String domain) {
    return __queryItems(ITEMS + BY_ID, accountKey, domain);
  }

  @Override
  public List<ItemListProjection> getAllByDomainLightweight(final String accountKey,
      final String domain) {
    // Reads only the list columns, leaving out the keys, backdropUrl, streamUrl, description,
    // updatedAt and numericItemId, so each row is smaller for long lists.
    final RoomSQLiteQuery _statement = __acquire("SELECT itemId, categoryId, title, posterUrl, year, rating, genre, contentType, addedTimestamp FROM catalog_items WHERE accountKey = ? AND domain = ?" + BY_ID,
        accountKey, domain);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfAddedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTimestamp");
      final List<ItemListProjection> _result = new ArrayList<ItemListProjection>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ItemListProjection _item = new ItemListProjection();
        _item.itemId = __string(_cursor, _cursorIndexOfItemId);
        _item.categoryId = __string(_cursor, _cursorIndexOfCategoryId);
        _item.title = __string(_cursor, _cursorIndexOfTitle);
        _item.posterUrl = __string(_cursor, _cursorIndexOfPosterUrl);
        _item.year = __string(_cursor, _cursorIndexOfYear);
        _item.rating = __string(_cursor, _cursorIndexOfRating);
        _item.genre = __string(_cursor, _cursorIndexOfGenre);
        _item.contentType = __string(_cursor, _cursorIndexOfContentType);
        _item.addedTimestamp = _cursor.getLong(_cursorIndexOfAddedTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ItemEntity> getAllByCategory(final String accountKey, final String domain,
      final String categoryId) {
    return __queryItems(ITEMS + " AND categoryId = ?" + BY_ID, accountKey, domain, categoryId);
  }

  @Override
  public List<ItemEntity> searchTitle(final String accountKey, final String domain,
      final String query, final int limit) {
    // Results are capped at limit after sorting by title.
    return __queryItems(ITEMS + TITLE_LIKE + " LIMIT ?", accountKey, domain, query, limit);
  }

  @Override
  public List<ItemEntity> searchPageByDomain(final String accountKey, final String domain,
      final String query, final int limit, final int offset) {
    return __queryItems(ITEMS + TITLE_LIKE + " LIMIT ? OFFSET ?", accountKey, domain, query, limit,
        offset);
  }

  @Override
  public int count(final String accountKey, final String domain) {
    // Counts rows in the domain, not categories.
    return __queryInt("SELECT COUNT(*) FROM catalog_items WHERE accountKey = ? AND domain = ?",
        accountKey, domain);
  }

  @Override
  public int countByCategory(final String accountKey, final String domain,
      final String categoryId) {
    return __queryInt("SELECT COUNT(*) FROM catalog_items WHERE accountKey = ? AND domain = ? AND categoryId = ?",
        accountKey, domain, categoryId);
  }

  @Override
  public List<ItemEntity> getTopRecent(final String accountKey, final String domain,
      final int limit) {
    // Newest first by the provider's added time; equal times fall back to the higher id.
    return __queryItems(ITEMS + " ORDER BY addedTimestamp DESC, numericItemId DESC LIMIT ?",
        accountKey, domain, limit);
  }

  @Override
  public List<ItemEntity> getItemsByCategory(final String accountKey, final String domain,
      final String categoryId, final int limit, final int offset) {
    // Delegates, so both methods return the same page for the same arguments.
    return itemsPageByCategory(accountKey, domain, categoryId, limit, offset);
  }

  @Override
  public List<ItemEntity> itemsPageByCategory(final String accountKey, final String domain,
      final String categoryId, final int limit, final int offset) {
    return __queryItems(ITEMS + " AND categoryId = ?" + BY_ID + " LIMIT ? OFFSET ?", accountKey,
        domain, categoryId, limit, offset);
  }

  @Override
  public List<ItemEntity> searchPageByCategory(final String accountKey, final String domain,
      final String categoryId, final String query, final int limit, final int offset) {
    return __queryItems(ITEMS + " AND categoryId = ?" + TITLE_LIKE + " LIMIT ? OFFSET ?",
        accountKey, domain, categoryId, query, limit, offset);
  }

  @Override
  public void deleteItemsByCategoryIds(final String accountKey, final String domain,
      final List<String> categoryIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM catalog_items WHERE accountKey = ? AND domain = ? AND categoryId IN (");
    // A null list still gets one placeholder, bound to NULL below. Since categoryId IN (NULL)
    // matches no row, nothing is deleted.
    final int _inputSize = categoryIds == null ? 1 : categoryIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // Compiled on each call because the placeholder count depends on the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    // accountKey and domain fill slots 1 and 2, so the category ids start at slot 3.
    __bindArgs(_stmt, 1, accountKey, domain);
    if (categoryIds == null) {
      _stmt.bindNull(3);
    } else {
      // toArray gives an Object[] that is passed as the varargs array, so each id binds to its own
      // slot.
      __bindArgs(_stmt, 3, categoryIds.toArray());
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // With minProgress 20 and categories holding 25, 20 and 5 items, the result is 2.
  @Override
  public int countReadyCategories(final String accountKey, final String domain,
      final int minProgress) {
    // A category is ready once it holds at least minProgress items.
    return __queryInt("SELECT COUNT(*) FROM (SELECT categoryId FROM catalog_items WHERE accountKey = ? AND domain = ? GROUP BY categoryId HAVING COUNT(*) >= ?)",
        accountKey, domain, minProgress);
  }

  @Override
  public String getCategoryIdForItem(final String accountKey, final String domain,
      final String itemId) {
    final RoomSQLiteQuery _statement = __acquire("SELECT categoryId FROM catalog_items WHERE accountKey = ? AND domain = ? AND itemId = ? LIMIT 1",
        accountKey, domain, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Returns null when the item is not stored.
      return _cursor.moveToFirst() ? __string(_cursor, 0) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds columns by name, so the column order of SELECT * does not matter, but a missing column
  // throws.
  private List<ItemEntity> __queryItems(final String _sql, final Object... args) {
    final RoomSQLiteQuery _statement = __acquire(_sql, args);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
      final int _cursorIndexOfBackdropUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropUrl");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfNumericItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "numericItemId");
      final int _cursorIndexOfAddedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTimestamp");
      final List<ItemEntity> _result = new ArrayList<ItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The three keys go through the constructor; the remaining columns are plain field writes.
        final ItemEntity _item = new ItemEntity(__string(_cursor, _cursorIndexOfAccountKey),
            __string(_cursor, _cursorIndexOfDomain), __string(_cursor, _cursorIndexOfItemId));
        _item.categoryId = __string(_cursor, _cursorIndexOfCategoryId);
        _item.title = __string(_cursor, _cursorIndexOfTitle);
        _item.posterUrl = __string(_cursor, _cursorIndexOfPosterUrl);
        _item.backdropUrl = __string(_cursor, _cursorIndexOfBackdropUrl);
        _item.year = __string(_cursor, _cursorIndexOfYear);
        _item.rating = __string(_cursor, _cursorIndexOfRating);
        _item.genre = __string(_cursor, _cursorIndexOfGenre);
        _item.contentType = __string(_cursor, _cursorIndexOfContentType);
        _item.streamUrl = __string(_cursor, _cursorIndexOfStreamUrl);
        _item.description = __string(_cursor, _cursorIndexOfDescription);
        // The constructor stamps the current time and parses the id, so the stored values are
        // set again here.
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item.numericItemId = _cursor.getLong(_cursorIndexOfNumericItemId);
        _item.addedTimestamp = _cursor.getLong(_cursorIndexOfAddedTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first column of the first row, or 0 when the query yields no row.
  private int __queryInt(final String _sql, final Object... args) {
    final RoomSQLiteQuery _statement = __acquire(_sql, args);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The statement is released in the outer finally, so it returns to the shared statement even
  // when beginTransaction or the update throws.
  private void __execute(final SharedSQLiteStatement shared, final Object... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = shared.acquire();
    __bindArgs(_stmt, 1, args);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      shared.release(_stmt);
    }
  }

  // Sized to args.length, so the number of ? placeholders in _sql must equal the number of
  // arguments.
  private static RoomSQLiteQuery __acquire(final String _sql, final Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, args.length);
    __bindArgs(_statement, 1, args);
    return _statement;
  }

  /** Binds strings and numbers from index start on; a null binds SQL NULL, which "=" never matches. */
  private static void __bindArgs(final SupportSQLiteProgram program, final int start,
      final Object... args) {
    for (int _i = 0; _i < args.length; _i++) {
      final Object _arg = args[_i];
      if (_arg == null) {
        program.bindNull(start + _i);
      } else if (_arg instanceof String) {
        program.bindString(start + _i, (String) _arg);
      } else {
        // Integer limits, offsets and long timestamps all bind as 64-bit integers. Any argument
        // that is neither a String nor a Number throws ClassCastException.
        program.bindLong(start + _i, ((Number) _arg).longValue());
      }
    }
  }

  private static String __string(final Cursor _cursor, final int _index) {
    // Checks isNull first so a NULL column always comes back as Java null.
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
