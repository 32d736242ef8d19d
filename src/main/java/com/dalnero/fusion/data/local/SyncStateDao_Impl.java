/*
 * Implements SyncStateDao on Room for rows keyed by accountKey plus domain. The constructor builds
 * one insertion adapter and two shared delete statements once and reuses them on every call, while
 * getState takes a fresh pooled query each time. Every write runs in its own transaction on the
 * same database. setState overwrites the row for its pair, deleteDomain removes that one pair,
 * deleteAccount removes all domains of an account, and getState reads back at most one row.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the form of the generated DAOs, over the catalog_sync_state table that
 * ImperioCatalogDatabase_Impl creates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncStateDao_Impl implements SyncStateDao {
  // Owns every statement below; all transactions begin and end on this database.
  private final RoomDatabase __db;

  // Built once and reused for every setState call; the INSERT OR REPLACE text is compiled the
  // first time it is used.
  private final EntityInsertionAdapter<SyncStateEntity> __insertionAdapterOfSyncStateEntity;

  // Room pools this statement: acquire hands out the compiled statement, and release must return
  // it, which the finally blocks below do.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDomain;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAccount;

  public SyncStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // REPLACE on the (accountKey, domain) key keeps one row per pair.
    this.__insertionAdapterOfSyncStateEntity = new EntityInsertionAdapter<SyncStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_sync_state` (`accountKey`,`domain`,`status`,`progress`,`lastSuccessAt`,`lastError`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        // The entity's fields are public and mutable despite @NonNull, so a null here binds SQL
        // NULL rather than throwing in Java.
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
        if (entity.status == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.status);
        }
        // Positions 1 to 6 follow the column list in createQuery, so reordering either side stores
        // values in the wrong columns; the int progress is widened to long for binding.
        statement.bindLong(4, entity.progress);
        statement.bindLong(5, entity.lastSuccessAt);
        if (entity.lastError == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.lastError);
        }
      }
    };
    // Deletes a single (accountKey, domain) pair, so at most one row matches.
    this.__preparedStmtOfDeleteDomain = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM catalog_sync_state WHERE accountKey = ? AND domain = ?";
        return _query;
      }
    };
    // Clears every domain row of the account with one statement.
    this.__preparedStmtOfDeleteAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM catalog_sync_state WHERE accountKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void setState(final SyncStateEntity state) {
    // Throws if called while a coroutine-suspending transaction is active, before any work is
    // done.
    __db.assertNotSuspendingTransaction();
    // With Room's nesting this single insert joins any transaction the caller already opened;
    // endTransaction in finally rolls back if insert throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncStateEntity.insert(state);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDomain(final String accountKey, final String domain) {
    __db.assertNotSuspendingTransaction();
    // The statement is returned in the outer finally after the transaction has ended, whether the
    // delete succeeded or threw.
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
        // The count of deleted rows is discarded, so deleting a pair that does not exist is not an
        // error.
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
        // Same pattern as deleteDomain: run inside a transaction, then release the statement
        // whatever the outcome.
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
  public SyncStateEntity getState(final String accountKey, final String domain) {
    // The composite key already allows at most one match, so LIMIT 1 only stops the scan early.
    final String _sql = "SELECT * FROM catalog_sync_state WHERE accountKey = ? AND domain = ? LIMIT 1";
    // Pooled query with two arguments; it is released in the finally below together with the
    // cursor.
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
    // A plain read outside any transaction, with no cancellation signal; false tells DBUtil not to
    // copy the cursor into memory.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name, so the column order of SELECT * does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfLastSuccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessAt");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      final SyncStateEntity _result;
      // Returns null when the domain was never synced for this account; callers check.
      if (_cursor.moveToFirst()) {
        final String _tmpLastError;
        // lastError is the only nullable text column, so only it is checked before reading.
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // accountKey, domain and status are NOT NULL columns.
        _result = new SyncStateEntity(_cursor.getString(_cursorIndexOfAccountKey),
            _cursor.getString(_cursorIndexOfDomain), _cursor.getString(_cursorIndexOfStatus),
            _cursor.getInt(_cursorIndexOfProgress), _cursor.getLong(_cursorIndexOfLastSuccessAt),
            _tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps to String, int or long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
