/*
 * Runs the DynamicAliasDao operations against dynamic_alias through a RoomDatabase. The upsert
 * uses an INSERT OR REPLACE adapter, and the two deletes use shared statements built once in the
 * constructor; each write is wrapped in its own transaction. getAlias borrows a three-slot query,
 * reads at most one row and returns null when none matches.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class DynamicAliasDao_Impl implements DynamicAliasDao {
  private final RoomDatabase __db;

  // Binds accountKey, providerKey, domain, categoryId and updatedAt at positions 1 to 5, matching
  // the column list in createQuery.
  private final EntityInsertionAdapter<DynamicAliasEntity> __insertionAdapterOfDynamicAliasEntity;

  // Shared statement that deletes one alias by its full key; it is acquired and released on each
  // call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlias;

  // Removes every alias of one account, whatever the provider or domain.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAccount;

  public DynamicAliasDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDynamicAliasEntity = new EntityInsertionAdapter<DynamicAliasEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `dynamic_alias` (`accountKey`,`providerKey`,`domain`,`categoryId`,`updatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DynamicAliasEntity entity) {
        if (entity.accountKey == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.accountKey);
        }
        if (entity.providerKey == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.providerKey);
        }
        if (entity.domain == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.domain);
        }
        if (entity.categoryId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.categoryId);
        }
        // updatedAt is written exactly as the entity holds it; the insert sets no time of its own.
        statement.bindLong(5, entity.updatedAt);
      }
    };
    this.__preparedStmtOfDeleteAlias = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dynamic_alias WHERE accountKey = ? AND providerKey = ? AND domain = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dynamic_alias WHERE accountKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsert(final DynamicAliasEntity item) {
    __db.assertNotSuspendingTransaction();
    // Even a single row goes through a transaction, so a failed replace rolls back and leaves the
    // earlier row in place.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDynamicAliasEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlias(final String accountKey, final String providerKey, final String domain) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction, and the statement goes back to the pool in the outer
    // finally even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlias.acquire();
    int _argIndex = 1;
    if (accountKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (providerKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, providerKey);
    }
    _argIndex = 3;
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
      __preparedStmtOfDeleteAlias.release(_stmt);
    }
  }

  @Override
  public void deleteAccount(final String accountKey) {
    __db.assertNotSuspendingTransaction();
    // Same acquire, bind, transaction and release order as deleteAlias, with only the account key
    // bound.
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
  public DynamicAliasEntity getAlias(final String accountKey, final String providerKey,
      final String domain) {
    // The WHERE clause covers the full primary key, so at most one row can match even without
    // LIMIT 1.
    final String _sql = "SELECT * FROM dynamic_alias WHERE accountKey = ? AND providerKey = ? AND domain = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (accountKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountKey);
    }
    _argIndex = 2;
    if (providerKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, providerKey);
    }
    _argIndex = 3;
    if (domain == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, domain);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
      final int _cursorIndexOfProviderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "providerKey");
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final DynamicAliasEntity _result;
      // An empty cursor means no alias exists, and the method returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpAccountKey;
        if (_cursor.isNull(_cursorIndexOfAccountKey)) {
          _tmpAccountKey = null;
        } else {
          _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
        }
        final String _tmpProviderKey;
        if (_cursor.isNull(_cursorIndexOfProviderKey)) {
          _tmpProviderKey = null;
        } else {
          _tmpProviderKey = _cursor.getString(_cursorIndexOfProviderKey);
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
        // The constructor stamps the current time into updatedAt, so the stored value is copied
        // over it on the next line. Without that line every read would look freshly updated.
        _result = new DynamicAliasEntity(_tmpAccountKey,_tmpProviderKey,_tmpDomain,_tmpCategoryId);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are released whether or not mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
