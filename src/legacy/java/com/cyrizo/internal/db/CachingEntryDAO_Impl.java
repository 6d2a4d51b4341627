/*
 * Reads and writes the cachingentry table, whose rows link a caching key to a content ID with an
 * ordering number, through a Room database. Writes reuse statements compiled once in the
 * constructor and each runs inside its own transaction. Reads build a pooled query per call, map
 * cursor rows to CachingEntry objects or plain ID strings, and return them ordered by sequence.
 * getLive binds its query once and re-runs it whenever the table changes. A null key is bound as
 * SQL NULL, which never equals a stored value, so it matches no rows.
 */
package com.cyrizo.internal.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.cyrizo.internal.db.models.CachingEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CachingEntryDAO_Impl implements CachingEntryDAO {
  /**
   * Database that owns every statement and transaction used here; getLive also registers with its
   * invalidation tracker.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCachingEntry;

  /**
   * Each delete statement is compiled once and lent out through acquire and release, so the same
   * statement is reused across calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByCachingKey;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCachingKeyAndValue;

  public CachingEntryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachingEntry = new EntityInsertionAdapter<CachingEntry>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that clashes with an existing row's key replace it rather than
        // fail. nullif stores a sequence of 0 as NULL, and SQLite sorts NULL first in ascending
        // order, so such rows come before all numbered ones in the ordered reads.
        return "INSERT OR REPLACE INTO `cachingentry`(`cachingkey`,`contentID`,`sequence`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachingEntry value) {
        // Nulls go through bindNull because bindString does not accept null; positions 1 to 3
        // follow the placeholder order in createQuery.
        if (value.getCachingKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCachingKey());
        }
        if (value.getContentId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContentId());
        }
        // The primitive sequence is always bound; a value of 0 becomes NULL through nullif in the
        // query.
        stmt.bindLong(3, value.getSequence());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from cachingentry";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByCachingKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from cachingentry WHERE cachingkey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByCachingKeyAndValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from cachingentry WHERE cachingkey = ? AND contentID = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(CachingEntry entry) {
    // Without setTransactionSuccessful, endTransaction rolls back, so an exception from the
    // adapter leaves the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachingEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<CachingEntry> entry) {
    // All entries are written in one transaction, so a failure partway rolls back the ones already
    // inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachingEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction and returned in the finally block after it
    // ends, so it is released even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void deleteAllByCachingKey(String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByCachingKey.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null key deletes nothing, since cachingkey = NULL is never true in SQL.
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllByCachingKey.release(_stmt);
    }
  }

  @Override
  public void deleteByCachingKeyAndValue(String key, String value) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCachingKeyAndValue.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      // Both conditions must match, so only that key and content pair is removed; the same content
      // ID under other keys is untouched.
      _argIndex = 2;
      if (value == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, value);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCachingKeyAndValue.release(_stmt);
    }
  }

  @Override
  public List<String> getIdsByCachingKey(String key) {
    final String _sql = "SELECT contentID FROM cachingentry WHERE cachingkey = ? order by sequence ASC";
    // Reads acquire a pooled query sized for one argument and release it in finally, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list is sized to the row count up front; an unmatched key returns an empty list, not
      // null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getUniqueIdsByCachingKey(String key) {
    // The inner query keeps only content IDs that occur in exactly one row across the whole table,
    // then the outer filter keeps those under the key. Example: rows (A, x), (B, x), (A, y) give
    // [y] for key A, because x is also held by B. COUNT skips NULL, so rows with a NULL contentID
    // are dropped.
    final String _sql = "SELECT contentId FROM ( SELECT contentID, sequence, cachingkey FROM cachingentry GROUP BY contentID HAVING COUNT(contentID) = 1 ) WHERE cachingkey = ? ORDER BY sequence ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CachingEntry> getByKey(String key) {
    final String _sql = "SELECT * FROM cachingentry WHERE cachingkey = ? order by sequence ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so the mapping does not depend on the column order of SELECT *;
      // a missing column throws.
      final int _cursorIndexOfCachingKey = _cursor.getColumnIndexOrThrow("cachingkey");
      final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("contentID");
      final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("sequence");
      final List<CachingEntry> _result = new ArrayList<CachingEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CachingEntry _item;
        _item = new CachingEntry();
        final String _tmpCachingKey;
        _tmpCachingKey = _cursor.getString(_cursorIndexOfCachingKey);
        _item.setCachingKey(_tmpCachingKey);
        final String _tmpContentId;
        _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
        _item.setContentId(_tmpContentId);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.setSequence(_tmpSequence);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CachingEntry> getUniqueByKey(String key) {
    // Same uniqueness rule as getUniqueIdsByCachingKey but returning whole rows; each kept group
    // holds a single row, so its key and sequence are that row's own values.
    final String _sql = "SELECT * FROM ( SELECT * FROM cachingentry GROUP BY contentID HAVING COUNT(contentID) = 1 ) WHERE cachingkey = ? ORDER BY sequence ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCachingKey = _cursor.getColumnIndexOrThrow("cachingkey");
      final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("contentID");
      final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("sequence");
      final List<CachingEntry> _result = new ArrayList<CachingEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CachingEntry _item;
        _item = new CachingEntry();
        final String _tmpCachingKey;
        _tmpCachingKey = _cursor.getString(_cursorIndexOfCachingKey);
        _item.setCachingKey(_tmpCachingKey);
        final String _tmpContentId;
        _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
        _item.setContentId(_tmpContentId);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.setSequence(_tmpSequence);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<CachingEntry>> getLive(String key) {
    // The statement is bound once here and reused by every later compute, so the key stays fixed
    // for the life of the returned LiveData.
    final String _sql = "SELECT * FROM cachingentry WHERE cachingkey = ? order by sequence ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    return new ComputableLiveData<List<CachingEntry>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<CachingEntry> compute() {
        // The observer is created on the first compute only, so recomputes do not register it
        // again; the tracker holds it weakly, and this field keeps it reachable as long as the
        // LiveData is.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("cachingentry") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // A change to cachingentry under any key marks the data stale and schedules a new
              // compute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute opens and closes its own cursor, while the statement stays open across
        // computes.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfCachingKey = _cursor.getColumnIndexOrThrow("cachingkey");
          final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("contentID");
          final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("sequence");
          final List<CachingEntry> _result = new ArrayList<CachingEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CachingEntry _item;
            _item = new CachingEntry();
            final String _tmpCachingKey;
            _tmpCachingKey = _cursor.getString(_cursorIndexOfCachingKey);
            _item.setCachingKey(_tmpCachingKey);
            final String _tmpContentId;
            _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            _item.setContentId(_tmpContentId);
            final int _tmpSequence;
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
            _item.setSequence(_tmpSequence);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this object is garbage-collected, since compute may
        // run again at any time before then.
        _statement.release();
      }
    }.getLiveData();
  }
}
