/*
 * Runs the CategoryDao operations against catalog_categories through a RoomDatabase. Writes with
 * fixed SQL use objects built once in the constructor: an insertion adapter for upserts and two
 * shared delete statements that each call acquires, binds and releases. Reads and the id-list
 * delete build their query per call, binding accountKey first and domain second. Each write runs
 * in its own transaction, so a failure leaves the table as it was.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CategoryDao_Impl implements CategoryDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and binds one entity per row.
  private final EntityInsertionAdapter<CategoryEntity> __insertionAdapterOfCategoryEntity;

  // Shared compiled statement for the account-and-domain delete; acquire and release must be
  // paired so the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDomain;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAccount;

  public CategoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategoryEntity = new EntityInsertionAdapter<CategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_categories` (`accountKey`,`domain`,`categoryId`,`name`,`sortOrder`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CategoryEntity entity) {
        // Bind positions 1 to 5 follow the column order in createQuery, and a reordered column
        // list must be matched here.
        if (entity.accountKey == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.accountKey);
        }
        if (entity.domain == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.domain);
        }
        if (entity.categoryId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.categoryId);
        }
        if (entity.name == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.name);
        }
        // sortOrder is a primitive int, so it is always bound as a number and never as NULL.
        statement.bindLong(5, entity.sortOrder);
      }
    };
    this.__preparedStmtOfDeleteDomain = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM catalog_categories WHERE accountKey = ? AND domain = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM catalog_categories WHERE accountKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsert(final List<CategoryEntity> categories) {
    // Guards against calls made from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of this call. An empty list inserts nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCategoryEntity.insert(categories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDomain(final String accountKey, final String domain) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in the outer finally, so it returns to the shared pool even when
    // the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDomain.acquire();
    int _argIndex = 1;
    if (accountKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (domain == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, domain);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteDomain.release(_stmt);
    }
  }

  @Override
  public void deleteAccount(final String accountKey) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAccount.acquire();
    int _argIndex = 1;
    if (accountKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountKey);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAccount.release(_stmt);
    }
  }

  @Override
  public List<CategoryEntity> getCategories(final String accountKey, final String domain) {
    final String _sql = "SELECT * FROM catalog_categories WHERE accountKey = ? AND domain = ? ORDER BY sortOrder ASC, name ASC";
    // Borrows a query object with two bind slots; it is released in the finally block after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (accountKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (domain == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, domain);
    }
    __db.assertNotSuspendingTransaction();
    // Queries without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and throw if a column is
      // missing.
      final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      // getCount sizes the list up front; rows arrive ordered by sortOrder, then name.
      final List<CategoryEntity> _result = new ArrayList<CategoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CategoryEntity _item;
        final String _tmpAccountKey;
        if (_cursor.isNull(_cursorIndexOfAccountKey)) {
          _tmpAccountKey = null;
        } else {
          _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
        }
        final String _tmpDomain;
        if (_cursor.isNull(_cursorIndexOfDomain)) {
          _tmpDomain = null;
        } else {
          _tmpDomain = _cursor.getString(_cursorIndexOfDomain);
        }
        final String _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpSortOrder;
        _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        // Rows are built through the five-argument constructor, and NULL text columns pass through
        // as null.
        _item = new CategoryEntity(_tmpAccountKey,_tmpDomain,_tmpCategoryId,_tmpName,_tmpSortOrder);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count(final String accountKey, final String domain) {
    final String _sql = "SELECT COUNT(*) FROM catalog_categories WHERE accountKey = ? AND domain = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (accountKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (domain == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, domain);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row; the 0 branch covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteCategoriesByIds(final String accountKey, final String domain,
      final List<String> categoryIds) {
    __db.assertNotSuspendingTransaction();
    // The SQL is rebuilt on each call because the number of placeholders depends on the list size.
    // Example: three ids give "categoryId IN (?,?,?)", bound at positions 3, 4 and 5 after
    // accountKey at 1 and domain at 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM catalog_categories WHERE accountKey = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND domain = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND categoryId IN (");
    // A null list still gets one placeholder, bound to NULL below; categoryId IN (NULL) matches no
    // row, so nothing is deleted.
    final int _inputSize = categoryIds == null ? 1 : categoryIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call rather than taken from a shared statement, since the text
    // varies.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (accountKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (domain == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, domain);
    }
    _argIndex = 3;
    if (categoryIds == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (String _item : categoryIds) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
