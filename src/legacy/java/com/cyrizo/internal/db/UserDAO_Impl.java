/*
 * Implements UserDAO on top of a Room database holding one `user` table. The constructor builds
 * two entity adapters and three reusable statements over the shared __db. Each write method
 * acquires what it needs, runs it inside a transaction, and marks the transaction successful
 * before ending it. Each one-shot read binds its arguments into a pooled RoomSQLiteQuery and maps
 * at most the first cursor row into a User, or returns null. The two LiveData reads hand their
 * query to the UserDAO_Impl$6 and UserDAO_Impl$7 helpers, which own the query from then on.
 */
package com.cyrizo.internal.db;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.commons.library.models.User;

/**
 * The adapter fields below are declared without a type argument, so calling them with a User would
 * otherwise raise unchecked warnings.
 */
@SuppressWarnings("unchecked")
public class UserDAO_Impl implements UserDAO {
  /**
   * Every statement, transaction and query in this class runs against this one database instance,
   * including the ones created for the LiveData helpers.
   */
  final RoomDatabase __db;
  
  /**
   * Binds all nine User columns into the INSERT OR REPLACE built below. Used only by insert().
   */
  private final EntityInsertionAdapter insertionAdapterOfUser;
  
  /**
   * Binds the nine new column values plus the current id into the UPDATE built below. Used only by
   * update().
   */
  private final EntityDeletionOrUpdateAdapter updateAdapterOfUser;
  
  /**
   * Each SharedSQLiteStatement compiles its SQL once and lends the statement out through
   * acquire(). It must be returned with release() after every use.
   */
  private final SharedSQLiteStatement preparedStmtOfDelete;
  
  private final SharedSQLiteStatement preparedStmtOfDeleteSingle;
  
  private final SharedSQLiteStatement preparedStmtOfResetAllUsers;
  
  public UserDAO_Impl(RoomDatabase db) {
    this.__db = db;
    this.insertionAdapterOfUser = new EntityInsertionAdapter<User>(db) {
      public String createQuery() {
        // OR REPLACE means a row that hits a key conflict is deleted and replaced, so inserting a
        // user whose key already exists overwrites it. The column order here fixes bind indexes 1
        // to 9 in bind() below; reordering one side without the other writes values into the wrong
        // columns.
        return "INSERT OR REPLACE INTO `user`(`deviceID`,`email`,`firstName`,`id`,`lastName`,`isVerified`,`isOptedIn`,`isActive`,`customerID`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Indexes start at 1. A nullable string field goes to bindNull instead of bindString, so a
      // missing value is stored as SQL NULL.
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getDeviceID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceID());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmail());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFirstName());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastName());
        }
        final int _tmp;
        // Booleans are stored as integers: true becomes 1 and false becomes 0. The readers turn
        // them back with getInt(...) != 0.
        _tmp = value.isVerified() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isOptedIn() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        // customerID is the last column in the statement, so it takes index 9.
        if (value.getCustomerID() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCustomerID());
        }
      }
    };
    this.updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(db) {
      public String createQuery() {
        // OR ABORT stops the statement on a constraint violation and undoes its change. The row is
        // chosen by the 10th placeholder, and the same User supplies its id to both the SET list
        // and the WHERE clause.
        return "UPDATE OR ABORT `user` SET `deviceID` = ?,`email` = ?,`firstName` = ?,`id` = ?,`lastName` = ?,`isVerified` = ?,`isOptedIn` = ?,`isActive` = ?,`customerID` = ? WHERE `id` = ?";
      }

      // Indexes 1 to 9 repeat the insert binding exactly. Index 10 is the extra WHERE key.
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getDeviceID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceID());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmail());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFirstName());
        }
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          // id is bound here as a new value and again at index 10 as the key. Both come from the
          // same object, so the id column is rewritten with the value it already has.
          stmt.bindString(4, value.getId());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastName());
        }
        final int _tmp;
        _tmp = value.isVerified() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isOptedIn() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        if (value.getCustomerID() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCustomerID());
        }
        // A null id binds NULL, and `id = NULL` is never true in SQL. In that case no row is
        // updated and no error is raised.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(db) {
      public String createQuery() {
        // Has no WHERE clause, so every user row is removed.
        final String _query = "Delete from user";
        return _query;
      }
    };
    this.preparedStmtOfDeleteSingle = new SharedSQLiteStatement(db) {
      public String createQuery() {
        // IN with a single placeholder acts as equality on one id. A null id matches nothing.
        final String _query = "Delete from user WHERE id IN (?)";
        return _query;
      }
    };
    this.preparedStmtOfResetAllUsers = new SharedSQLiteStatement(db) {
      public String createQuery() {
        // Rows stay in the table; only the active flag is cleared on each one.
        final String _query = "Update user set isActive = 0";
        return _query;
      }
    };
  }

  @Override
  public void insert(User user) {
    // endTransaction commits only if setTransactionSuccessful ran first. If insert throws, the
    // mark is skipped and the finally block rolls the work back.
    __db.beginTransaction();
    try {
      insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(User user) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE for this one user. The affected-row count is not passed back, so a user
      // with no matching row leaves no trace for the caller.
      updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    // The statement is acquired before the transaction starts. It is released in the finally block
    // so it returns for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is not handed to another caller while
      // this transaction is still open.
      preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteSingle(String id) {
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteSingle.acquire();
    __db.beginTransaction();
    try {
      // There is one placeholder, so the id always goes to position 1.
      int _argIndex = 1;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      preparedStmtOfDeleteSingle.release(_stmt);
    }
  }

  @Override
  public void resetAllUsers() {
    // After this runs, getActiveUser() returns null until some row is stored with isActive set to
    // 1 again.
    final SupportSQLiteStatement _stmt = preparedStmtOfResetAllUsers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      preparedStmtOfResetAllUsers.release(_stmt);
    }
  }

  @Override
  public LiveData<User> get() {
    // LIMIT 1 has no ORDER BY, so SQLite decides which row comes first when the table holds
    // several.
    final String _sql = "Select * from user LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The helper takes ownership of the pooled statement, so this method does not release it. When
    // a watched table changes, its observer (UserDAO_Impl$6$1) calls invalidate, which reruns the
    // query.
    return new UserDAO_Impl$6(this, _statement).getLiveData();
  }

  @Override
  public User getSingle() {
    final String _sql = "Select * from user LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs at once on the calling thread, unlike get(), which defers its work to
    // LiveData.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name. getColumnIndexOrThrow throws
      // IllegalArgumentException if the table lacks a column, for example a schema without
      // customerID.
      final int _cursorIndexOfDeviceID = _cursor.getColumnIndexOrThrow("deviceID");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
      final int _cursorIndexOfIsOptedIn = _cursor.getColumnIndexOrThrow("isOptedIn");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfCustomerID = _cursor.getColumnIndexOrThrow("customerID");
      final User _result;
      // moveToFirst returns false on an empty result, which leads to the null branch. Only the
      // first row is ever read.
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpDeviceID;
        // For a NULL column, SQLite cursors return null from getString, so nullable fields pass
        // straight through.
        _tmpDeviceID = _cursor.getString(_cursorIndexOfDeviceID);
        _result.setDeviceID(_tmpDeviceID);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final boolean _tmpIsVerified;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
        // A stored 1 gives true and 0 gives false. Any other nonzero value would also read as
        // true.
        _tmpIsVerified = _tmp != 0;
        _result.setIsVerified(_tmpIsVerified);
        final boolean _tmpIsOptedIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOptedIn);
        _tmpIsOptedIn = _tmp_1 != 0;
        _result.setOptedIn(_tmpIsOptedIn);
        final boolean _tmpIsActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_2 != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpCustomerID;
        _tmpCustomerID = _cursor.getString(_cursorIndexOfCustomerID);
        _result.setCustomerID(_tmpCustomerID);
      } else {
        // An empty table yields null rather than an empty User, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first and the query is then returned to its pool. The finally block
      // does both even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User getSingleById(String id) {
    // The row mapping below matches getSingle(); only the WHERE clause and its one bound argument
    // differ.
    final String _sql = "Select * from user WHERE id IN (?) LIMIT 1";
    // The second argument to acquire is the number of bind arguments, here the single id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL. `IN (NULL)` matches no row, so the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceID = _cursor.getColumnIndexOrThrow("deviceID");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
      final int _cursorIndexOfIsOptedIn = _cursor.getColumnIndexOrThrow("isOptedIn");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfCustomerID = _cursor.getColumnIndexOrThrow("customerID");
      final User _result;
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpDeviceID;
        _tmpDeviceID = _cursor.getString(_cursorIndexOfDeviceID);
        _result.setDeviceID(_tmpDeviceID);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final boolean _tmpIsVerified;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
        _tmpIsVerified = _tmp != 0;
        _result.setIsVerified(_tmpIsVerified);
        final boolean _tmpIsOptedIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOptedIn);
        _tmpIsOptedIn = _tmp_1 != 0;
        _result.setOptedIn(_tmpIsOptedIn);
        final boolean _tmpIsActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_2 != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpCustomerID;
        _tmpCustomerID = _cursor.getString(_cursorIndexOfCustomerID);
        _result.setCustomerID(_tmpCustomerID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User getActiveUser() {
    // Compares with 1 exactly. Every row written by this class holds 0 or 1 in isActive, so this
    // selects the rows marked true.
    final String _sql = "Select * from user WHERE isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceID = _cursor.getColumnIndexOrThrow("deviceID");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
      final int _cursorIndexOfIsOptedIn = _cursor.getColumnIndexOrThrow("isOptedIn");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfCustomerID = _cursor.getColumnIndexOrThrow("customerID");
      final User _result;
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpDeviceID;
        _tmpDeviceID = _cursor.getString(_cursorIndexOfDeviceID);
        _result.setDeviceID(_tmpDeviceID);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final boolean _tmpIsVerified;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
        _tmpIsVerified = _tmp != 0;
        _result.setIsVerified(_tmpIsVerified);
        final boolean _tmpIsOptedIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOptedIn);
        _tmpIsOptedIn = _tmp_1 != 0;
        _result.setOptedIn(_tmpIsOptedIn);
        final boolean _tmpIsActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_2 != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpCustomerID;
        _tmpCustomerID = _cursor.getString(_cursorIndexOfCustomerID);
        _result.setCustomerID(_tmpCustomerID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<User> getActive() {
    final String _sql = "Select * from user WHERE isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same deferred pattern as get(), but it watches only active users. The UserDAO_Impl$7 helper
    // takes ownership of the statement.
    return new UserDAO_Impl$7(this, _statement).getLiveData();
  }

  @Override
  public User getSingleByUserAndCustomerId(String userId, String customerID) {
    // The first placeholder is customerID and the second is id. That is the reverse of the
    // parameter order of this method.
    final String _sql = "Select * from user WHERE customerID IN (?) and id IN (?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // customerID goes to position 1 to match the first placeholder, even though it is the second
    // parameter.
    if (customerID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, customerID);
    }
    // Position 2 is the id placeholder. Swapping the two bindings would compare the user id
    // against customerID.
    _argIndex = 2;
    // If either argument is null, its condition matches nothing, and the method returns null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceID = _cursor.getColumnIndexOrThrow("deviceID");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
      final int _cursorIndexOfIsOptedIn = _cursor.getColumnIndexOrThrow("isOptedIn");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfCustomerID = _cursor.getColumnIndexOrThrow("customerID");
      final User _result;
      // A row must satisfy both conditions. For example, the right id paired with another
      // customerID returns null.
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpDeviceID;
        _tmpDeviceID = _cursor.getString(_cursorIndexOfDeviceID);
        _result.setDeviceID(_tmpDeviceID);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final boolean _tmpIsVerified;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
        _tmpIsVerified = _tmp != 0;
        _result.setIsVerified(_tmpIsVerified);
        final boolean _tmpIsOptedIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOptedIn);
        _tmpIsOptedIn = _tmp_1 != 0;
        _result.setOptedIn(_tmpIsOptedIn);
        final boolean _tmpIsActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_2 != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpCustomerID;
        _tmpCustomerID = _cursor.getString(_cursorIndexOfCustomerID);
        _result.setCustomerID(_tmpCustomerID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User getSingleByCustomerId(String customerID) {
    // More than one user may share a customerID. LIMIT 1 returns whichever row SQLite yields
    // first.
    final String _sql = "Select * from user WHERE customerID IN (?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null customerID binds NULL, matches no row, and so returns null.
    if (customerID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, customerID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceID = _cursor.getColumnIndexOrThrow("deviceID");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfIsVerified = _cursor.getColumnIndexOrThrow("isVerified");
      final int _cursorIndexOfIsOptedIn = _cursor.getColumnIndexOrThrow("isOptedIn");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfCustomerID = _cursor.getColumnIndexOrThrow("customerID");
      final User _result;
      // When there is no match, the result is null, the same as in the other one-shot lookups.
      if(_cursor.moveToFirst()) {
        _result = new User();
        final String _tmpDeviceID;
        _tmpDeviceID = _cursor.getString(_cursorIndexOfDeviceID);
        _result.setDeviceID(_tmpDeviceID);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final boolean _tmpIsVerified;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
        _tmpIsVerified = _tmp != 0;
        _result.setIsVerified(_tmpIsVerified);
        final boolean _tmpIsOptedIn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOptedIn);
        _tmpIsOptedIn = _tmp_1 != 0;
        _result.setOptedIn(_tmpIsOptedIn);
        final boolean _tmpIsActive;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_2 != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpCustomerID;
        // customerID is read last, matching its position in the insert column list, though lookup
        // by name makes the order irrelevant here.
        _tmpCustomerID = _cursor.getString(_cursorIndexOfCustomerID);
        _result.setCustomerID(_tmpCustomerID);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
