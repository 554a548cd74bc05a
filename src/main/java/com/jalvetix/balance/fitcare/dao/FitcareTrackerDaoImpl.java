/*
 * Reads and writes rows of the fitcare_tracker table through Room, and also empties a separate
 * step-detail table. The constructor builds the entity adapters and the shared statements once,
 * and the methods below reuse them. Each write method checks that it is not inside a suspending
 * transaction, opens a transaction, runs one statement, marks it successful and ends it, so a
 * thrown exception rolls the change back. Each read runs a query and maps every cursor row to a
 * FitcareTracker by column name, turning the 0/1 active flag into a boolean and passing the two
 * time columns through Converters. The last group of methods answers further interface calls by
 * delegating to these statement methods.
 */
package com.jalvetix.balance.fitcare.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FitcareTrackerDaoImpl implements TrackerDao {
  // Every adapter and statement here is bound to this database, which also supplies the
  // transaction calls used by the write methods.
  private final RoomDatabase __db;

  // Writes a whole tracker with INSERT OR IGNORE, so a row that would break a uniqueness
  // constraint is skipped instead of raising an error.
  private final EntityInsertionAdapter<FitcareTracker> __insertionAdapterOfFitcareTracker;

  // The delete and update adapters both find their row by the pair of name and address.
  private final EntityDeletionOrUpdateAdapter<FitcareTracker> __deletionAdapterOfFitcareTracker;

  private final EntityDeletionOrUpdateAdapter<FitcareTracker> __updateAdapterOfFitcareTracker;

  // Each SharedSQLiteStatement compiles its SQL once and hands it out through acquire; every
  // caller releases it in a finally block so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeactiveAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTrackerBattery;

  private final SharedSQLiteStatement __preparedStmtOfClearAllCounters;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTrackers;

  // Turns LocalDateTime values into nullable Long columns and back; one instance serves every
  // adapter and query in this class.
  private final Converters __converters = new Converters();

  public FitcareTrackerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFitcareTracker = new EntityInsertionAdapter<FitcareTracker>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `fitcare_tracker` (`name`,`address`,`active`,`ledDailyMinuteTarget`,`batteryLevel`,`dailySteps`,`activeMinutes`,`nonSedentaryMinutes`,`activeSteps`,`failureCount`,`updatedAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareTracker value) {
        // Null strings go through bindNull; each index is the 1-based position of a ? in the SQL
        // above, so the binding order must follow the column list.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        final int _tmp;
        // SQLite has no boolean type, so active is stored as 1 for true and 0 for false.
        _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getLedDailyMinuteTarget());
        stmt.bindLong(5, value.getBatteryLevel());
        stmt.bindLong(6, value.getDailySteps());
        stmt.bindLong(7, value.getActiveMinutes());
        stmt.bindLong(8, value.getNonSedentaryMinutes());
        stmt.bindLong(9, value.getActiveSteps());
        stmt.bindLong(10, value.getFailureCount());
        // A null result from the converter is stored as SQL NULL; otherwise the Long value is
        // bound.
        final Long _tmp_1 = __converters.fromDateTime(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_1);
        }
        final Long _tmp_2 = __converters.fromDateTime(value.getCreatedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfFitcareTracker = new EntityDeletionOrUpdateAdapter<FitcareTracker>(__db) {
      @Override
      public String createQuery() {
        // A tracker whose name or address is null matches no row, because a comparison with NULL
        // is never true in SQL.
        return "DELETE FROM `fitcare_tracker` WHERE `name` = ? AND `address` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareTracker value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
      }
    };
    this.__updateAdapterOfFitcareTracker = new EntityDeletionOrUpdateAdapter<FitcareTracker>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops this statement on a constraint conflict and undoes its change.
        return "UPDATE OR ABORT `fitcare_tracker` SET `name` = ?,`address` = ?,`active` = ?,`ledDailyMinuteTarget` = ?,`batteryLevel` = ?,`dailySteps` = ?,`activeMinutes` = ?,`nonSedentaryMinutes` = ?,`activeSteps` = ?,`failureCount` = ?,`updatedAt` = ?,`createdAt` = ? WHERE `name` = ? AND `address` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareTracker value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        final int _tmp;
        _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getLedDailyMinuteTarget());
        stmt.bindLong(5, value.getBatteryLevel());
        stmt.bindLong(6, value.getDailySteps());
        stmt.bindLong(7, value.getActiveMinutes());
        stmt.bindLong(8, value.getNonSedentaryMinutes());
        stmt.bindLong(9, value.getActiveSteps());
        stmt.bindLong(10, value.getFailureCount());
        final Long _tmp_1 = __converters.fromDateTime(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_1);
        }
        final Long _tmp_2 = __converters.fromDateTime(value.getCreatedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
        // The WHERE pair takes the same name and address as the SET pair, so this overwrites every
        // other column but cannot rename a row: an object with a changed name or address targets a
        // different row, or none.
        if (value.getName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAddress());
        }
      }
    };
    this.__preparedStmtOfDeactiveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so the active flag is cleared on every row.
        final String _query = "UPDATE fitcare_tracker SET active = 0";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTrackerBattery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on name only, so every row that shares the name gets the new level.
        final String _query = "UPDATE fitcare_tracker SET batteryLevel = ? where name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllCounters = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets two counters to zero on every row; the rows and their other columns stay as they
        // are.
        final String _query = "UPDATE fitcare_tracker SET dailySteps = 0, activeMinutes = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllTrackers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the fitcare_tracker_period_step_details table and leaves fitcare_tracker
        // untouched.
        final String _query = "DELETE FROM fitcare_tracker_period_step_details";
        return _query;
      }
    };
  }

  // Runs the deactivate-all UPDATE and returns the number of rows it changed.
  @Override
  public int deactivateAllTrackers() {
    // Room's guard against running this blocking call inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeactiveAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the count of changed rows, for example 3 when three trackers
      // are stored. setTransactionSuccessful comes after it, so an exception skips the commit.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits only when the transaction was marked successful and rolls back
      // otherwise. The statement is released either way so it can be acquired again.
      __db.endTransaction();
      __preparedStmtOfDeactiveAll.release(_stmt);
    }
  }

  @Override
  public List<FitcareTracker> findTrackersByName(String trackerName) {
    final String _sql = "SELECT * FROM fitcare_tracker where name = ?";
    // Borrows a pooled query with one argument slot; the finally block releases it after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and name = NULL matches no row, so the result is then an empty list.
    if (trackerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trackerName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the column order of SELECT *; a missing column throws.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfLedDailyMinuteTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "ledDailyMinuteTarget");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfDailySteps = CursorUtil.getColumnIndexOrThrow(_cursor, "dailySteps");
      final int _cursorIndexOfActiveMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "activeMinutes");
      final int _cursorIndexOfNonSedentaryMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // The cursor's row count only sizes the list; an empty table gives an empty list, never
      // null.
      final List<FitcareTracker> _result = new ArrayList<FitcareTracker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareTracker _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // Any non-zero stored value reads as true.
        _tmpActive = _tmp != 0;
        final int _tmpLedDailyMinuteTarget;
        _tmpLedDailyMinuteTarget = _cursor.getInt(_cursorIndexOfLedDailyMinuteTarget);
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpDailySteps;
        _tmpDailySteps = _cursor.getInt(_cursorIndexOfDailySteps);
        final int _tmpActiveMinutes;
        _tmpActiveMinutes = _cursor.getInt(_cursorIndexOfActiveMinutes);
        final int _tmpNonSedentaryMinutes;
        _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
        final int _tmpActiveSteps;
        _tmpActiveSteps = _cursor.getInt(_cursorIndexOfActiveSteps);
        final int _tmpFailureCount;
        _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
        final Long _tmp_1;
        // isNull is checked first because getLong would turn NULL into 0; a NULL column reaches
        // the converter as a null Long.
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final LocalDateTime _tmpUpdatedAt;
        _tmpUpdatedAt = __converters.toDateTime(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final LocalDateTime _tmpCreatedAt;
        _tmpCreatedAt = __converters.toDateTime(_tmp_2);
        // The constructor arguments follow the column order of the table.
        _item = new FitcareTracker(_tmpName,_tmpAddress,_tmpActive,_tmpLedDailyMinuteTarget,_tmpBatteryLevel,_tmpDailySteps,_tmpActiveMinutes,_tmpNonSedentaryMinutes,_tmpActiveSteps,_tmpFailureCount,_tmpUpdatedAt,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the update adapter, so the row with this name and address is overwritten with this
  // object's fields. If no row matches, nothing changes and no error is raised.
  @Override
  public void updateTracker(FitcareTracker tracker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFitcareTracker.handle(tracker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateBatteryLevel(String name, int batteryLevel) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction opens. Index 1 takes the level and index 2 the name,
    // following the order of the ? marks in the SQL.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTrackerBattery.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, batteryLevel);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // Returns the number of rows changed, which is 0 when no tracker has that name.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTrackerBattery.release(_stmt);
    }
  }

  // Uses the deletion adapter, so the row with this name and address is removed.
  @Override
  public void deleteTracker(FitcareTracker existingTracker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFitcareTracker.handle(existingTracker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllTrackers() {
    __db.assertNotSuspendingTransaction();
    // Runs the counter-clearing statement, which zeroes dailySteps and activeMinutes on every row;
    // no rows are removed, and the changed-row count is discarded.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllCounters.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllCounters.release(_stmt);
    }
  }

  @Override
  public long insertTracker(FitcareTracker currentTracker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for this insert.
      long _result = __insertionAdapterOfFitcareTracker.insertAndReturnId(currentTracker);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void resetTrackers() {
    __db.assertNotSuspendingTransaction();
    // Runs the statement that empties fitcare_tracker_period_step_details.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTrackers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllTrackers.release(_stmt);
    }
  }

  @Override
  public List<FitcareTracker> getAllTrackers() {
    // Rows come back sorted by name, which also sets the order in which getByAddress searches and
    // deleteAll deletes.
    final String _sql = "SELECT * FROM fitcare_tracker ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfLedDailyMinuteTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "ledDailyMinuteTarget");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfDailySteps = CursorUtil.getColumnIndexOrThrow(_cursor, "dailySteps");
      final int _cursorIndexOfActiveMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "activeMinutes");
      final int _cursorIndexOfNonSedentaryMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failureCount");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<FitcareTracker> _result = new ArrayList<FitcareTracker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareTracker _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        final int _tmpLedDailyMinuteTarget;
        _tmpLedDailyMinuteTarget = _cursor.getInt(_cursorIndexOfLedDailyMinuteTarget);
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpDailySteps;
        _tmpDailySteps = _cursor.getInt(_cursorIndexOfDailySteps);
        final int _tmpActiveMinutes;
        _tmpActiveMinutes = _cursor.getInt(_cursorIndexOfActiveMinutes);
        final int _tmpNonSedentaryMinutes;
        _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
        final int _tmpActiveSteps;
        _tmpActiveSteps = _cursor.getInt(_cursorIndexOfActiveSteps);
        final int _tmpFailureCount;
        _tmpFailureCount = _cursor.getInt(_cursorIndexOfFailureCount);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final LocalDateTime _tmpUpdatedAt;
        _tmpUpdatedAt = __converters.toDateTime(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final LocalDateTime _tmpCreatedAt;
        _tmpCreatedAt = __converters.toDateTime(_tmp_2);
        _item = new FitcareTracker(_tmpName,_tmpAddress,_tmpActive,_tmpLedDailyMinuteTarget,_tmpBatteryLevel,_tmpDailySteps,_tmpActiveMinutes,_tmpNonSedentaryMinutes,_tmpActiveSteps,_tmpFailureCount,_tmpUpdatedAt,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of rows in fitcare_tracker.
  @Override
  public long getLatestUpdateTime() {
    // count(*) always yields one row, so the 0 fallback is reached only if the cursor is empty;
    // with 4 tracker rows the result is 4.
    final String _sql = "SELECT count(*) FROM fitcare_tracker";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The names the callers use, run through the statements above
  @Override
  public int countTrackers() {
    // Narrows the long count to int; a count above Integer.MAX_VALUE would wrap around.
    return (int) getLatestUpdateTime();
  }

  @Override
  public long count() {
    return getLatestUpdateTime();
  }

  @Override
  public List<FitcareTracker> getAll() {
    return getAllTrackers();
  }

  @Override
  public FitcareTracker getByAddress(String address) {
    // Loads every row and scans them in name order, returning the first whose address equals the
    // argument, or null if none does. Each stored address must be non-null, because equals is
    // called on it.
    for (FitcareTracker tracker : getAllTrackers()) {
      if (tracker.getAddress().equals(address)) {
        return tracker;
      }
    }
    return null;
  }

  @Override
  public long insert(FitcareTracker tracker) {
    return insertTracker(tracker);
  }

  @Override
  public void resetDailyValues() {
    // Delegates to the statement that zeroes the daily counters on all rows.
    deleteAllTrackers();
  }

  @Override
  public void deleteAll() {
    // Loads the full list first, then deletes each tracker in its own transaction by name and
    // address, so a failure part way through keeps the earlier deletions.
    for (FitcareTracker tracker : getAllTrackers()) {
      deleteTracker(tracker);
    }
  }
}
