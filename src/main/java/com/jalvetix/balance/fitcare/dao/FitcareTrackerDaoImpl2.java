/*
 * Stores and reads step-tracking data in three tables: per-day summaries, per-period details and
 * the individual step counts that belong to a period. It does so through Room, implementing
 * StepDao over a RoomDatabase. Writes go through insertion adapters or shared update statements,
 * each run inside a database transaction. Blocking reads bind their arguments, run one query and
 * copy each cursor row into an entity, closing the cursor and releasing the statement afterwards.
 * A LiveData read and a paging factory instead keep their query and re-run it when Room reports
 * that the table has changed. Timestamps pass through a shared Converters instance in both
 * directions.
 */
package com.jalvetix.balance.fitcare.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.SharedSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FitcareTrackerDaoImpl2 implements StepDao {
  /**
   * Database that every adapter, shared statement and query in this class runs against;
   * transactions are begun and ended on it.
   */
  private final androidx.room.RoomDatabase __db;

  /**
   * Writes daily-summary rows; its bind method fills the six placeholders of its INSERT OR REPLACE
   * in column order.
   */
  private final androidx.room.EntityInsertionAdapter<FitcareTrackerDateStepData> __insertionAdapterOfFitcareTrackerDateStepData;

  /**
   * Writes period rows, including a converted timestamp, and can return the new row id.
   */
  private final androidx.room.EntityInsertionAdapter<FitcareTrackerPeriodStepDetailsData> __insertionAdapterOfFitcareTrackerPeriodStepDetailsData;

  /**
   * Writes single step-count rows linked to a period through periodId.
   */
  private final androidx.room.EntityInsertionAdapter<FitcareTrackerStepDetailsData> __insertionAdapterOfFitcareTrackerStepDetailsData;

  /**
   * One converter is shared by the period adapter, the period read and the paging rows, so
   * Timestamp values are turned to and from Long the same way on writes and reads.
   */
  private final Converters __converters = new Converters();

  /**
   * Reusable UPDATE that renames the tracker on every period row with a given date; acquire it
   * before binding and release it afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetTrackerNameForPeriodStepDetails;

  /**
   * Reusable statement that clears the whole daily-summary table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDateStepPeriods;

  /**
   * Reusable statement that clears the whole period table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllStepPeriods;

  /**
   * Builds every adapter and shared statement against the one database; none of them compiles SQL
   * until first used.
   */
  public FitcareTrackerDaoImpl2(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFitcareTrackerDateStepData = new androidx.room.EntityInsertionAdapter<FitcareTrackerDateStepData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a new row that clashes with an existing row on a unique key replaces
        // that row rather than failing.
        return "INSERT OR REPLACE INTO `fitcare_tracker_date_step_details` (`date`,`trackerName`,`dateMinutes`,`dateSteps`,`allSteps`,`nonSedentaryMinutes`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FitcareTrackerDateStepData value) {
        // Nullable strings need bindNull, since the placeholder index must still be filled; the
        // ints below are bound directly.
        if (value.getDate() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDate());
        }
        if (value.getTrackerName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrackerName());
        }
        // The entity's active-minutes and active-steps values go into the dateMinutes and
        // dateSteps columns, the same pairing the reads below use in reverse.
        stmt.bindLong(3, value.getActiveMinutes());
        stmt.bindLong(4, value.getActiveSteps());
        stmt.bindLong(5, value.getAllSteps());
        stmt.bindLong(6, value.getNonSedentaryMinutes());
      }
    };
    this.__insertionAdapterOfFitcareTrackerPeriodStepDetailsData = new androidx.room.EntityInsertionAdapter<FitcareTrackerPeriodStepDetailsData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been given an id yet
        // is inserted with an id left for the database to assign; a nonzero id is written as given
        // and can replace the row holding that id.
        return "INSERT OR REPLACE INTO `fitcare_tracker_period_step_details` (`id`,`date`,`timestamp`,`trackerName`,`periodMinutes`,`periodSteps`,`allSteps`,`nonSedentaryMinutes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FitcareTrackerPeriodStepDetailsData value) {
        // The raw id is bound even when it is 0; the nullif in the SQL, not this code, handles the
        // unsaved case.
        stmt.bindLong(1, value.getId());
        if (value.getDate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDate());
        }
        // The converter gives a nullable Long; a null result is stored as SQL NULL instead of a
        // number.
        final Long _tmp = __converters.fromTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getTrackerName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTrackerName());
        }
        stmt.bindLong(5, value.getActiveMinutes());
        stmt.bindLong(6, value.getActiveSteps());
        stmt.bindLong(7, value.getAllSteps());
        stmt.bindLong(8, value.getNonSedentaryMinutes());
      }
    };
    this.__insertionAdapterOfFitcareTrackerStepDetailsData = new androidx.room.EntityInsertionAdapter<FitcareTrackerStepDetailsData>(__db) {
      @Override
      public String createQuery() {
        // Same nullif(?, 0) rule as the period insert: a step row with id 0 is inserted with a
        // database-chosen id.
        return "INSERT OR REPLACE INTO `fitcare_tracker_detail_steps` (`id`,`steps`,`periodId`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FitcareTrackerStepDetailsData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSteps());
        stmt.bindLong(3, value.getPeriodId());
      }
    };
    // The first placeholder is the new tracker name and the second the date;
    // setTrackerNameForPeriodStepDetails binds them in that order.
    this.__preparedStmtOfSetTrackerNameForPeriodStepDetails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fitcare_tracker_period_step_details SET trackerName = ? WHERE date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDateStepPeriods = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fitcare_tracker_date_step_details";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStepPeriods = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fitcare_tracker_period_step_details";
        return _query;
      }
    };
  }

  /**
   * Inserts one step row and returns the row id that insertAndReturnId reports, which for an id of
   * 0 is the id the database chose.
   */
  @Override
  public long insertStepDetail(final FitcareTrackerStepDetailsData stepDetails) {
    // Throws if called on the main thread, so callers must run it on a background thread; the
    // transaction ends in finally, so a failed insert is rolled back rather than committed.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFitcareTrackerStepDetailsData.insertAndReturnId(stepDetails);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Despite the update name, this is an insert-or-replace of one daily summary, so it both creates
   * and overwrites rows; no id is returned.
   */
  @Override
  public void updateDateStep(final FitcareTrackerDateStepData dateStep) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFitcareTrackerDateStepData.insert(dateStep);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads the whole daily-summary table with no filter or ordering; an empty table yields an empty
   * list, not null.
   */
  @Override
  public List<FitcareTrackerDateStepData> getAllDateSteps() {
    final String _sql = "SELECT * FROM fitcare_tracker_date_step_details";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // The cursor is closed and the pooled query released in finally, so an exception while mapping
    // rows does not leak either.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTrackerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "trackerName");
      final int _cursorIndexOfDateMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateMinutes");
      final int _cursorIndexOfDateSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateSteps");
      final int _cursorIndexOfAllSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfNonSedentaryMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
      // Column indexes are looked up once by name before the loop, so the mapping follows the
      // column names rather than their order in SELECT *.
      final List<FitcareTrackerDateStepData> _result = new ArrayList<FitcareTrackerDateStepData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareTrackerDateStepData _item;
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpTrackerName;
        _tmpTrackerName = _cursor.getString(_cursorIndexOfTrackerName);
        final int _tmpDateMinutes;
        _tmpDateMinutes = _cursor.getInt(_cursorIndexOfDateMinutes);
        final int _tmpDateSteps;
        _tmpDateSteps = _cursor.getInt(_cursorIndexOfDateSteps);
        final int _tmpAllSteps;
        _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
        final int _tmpNonSedentaryMinutes;
        _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
        _item = new FitcareTrackerDateStepData(_tmpDate,_tmpTrackerName,_tmpDateMinutes,_tmpDateSteps,_tmpAllSteps,_tmpNonSedentaryMinutes);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Sets trackerName on every period row whose date equals startDate; zero matching rows is not an
   * error.
   */
  @Override
  public void setTrackerNameForPeriodStepDetails(final String startDate, final String trackerName) {
    __db.assertNotMainThread();
    // Arguments are bound on the shared statement before the transaction starts, and it is
    // released only after the transaction ends, so no other call can acquire it mid-update.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfSetTrackerNameForPeriodStepDetails.acquire();
    int _argIndex = 1;
    if (trackerName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, trackerName);
    }
    _argIndex = 2;
    if (startDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, startDate);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetTrackerNameForPeriodStepDetails.release(_stmt);
    }
  }

  /**
   * Returns the step rows with the given periodId, in the order the query returns them; an unknown
   * period gives an empty list.
   */
  @Override
  public List<FitcareTrackerStepDetailsData> getStepDetailsByPeriod(final long periodId) {
    final String _sql = "SELECT * FROM fitcare_tracker_detail_steps where periodId = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, periodId);
    __db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfPeriodId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "periodId");
      final List<FitcareTrackerStepDetailsData> _result = new ArrayList<FitcareTrackerStepDetailsData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareTrackerStepDetailsData _item;
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final long _tmpPeriodId;
        _tmpPeriodId = _cursor.getLong(_cursorIndexOfPeriodId);
        // The constructor takes only steps and periodId, so the stored id is copied in afterwards
        // with setId; without it every item would keep the entity's default id.
        _item = new FitcareTrackerStepDetailsData(_tmpSteps,_tmpPeriodId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the period rows that match both date and trackerName; null arguments are bound as SQL
   * NULL, and because = never matches NULL such a call finds nothing.
   */
  @Override
  public List<FitcareTrackerPeriodStepDetailsData> getPeriodStepDetails(final String startDate, final String trackerName) {
    final String _sql = "SELECT * FROM fitcare_tracker_period_step_details where date = ? AND trackerName = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (trackerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trackerName);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTrackerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "trackerName");
      final int _cursorIndexOfPeriodMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "periodMinutes");
      final int _cursorIndexOfPeriodSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "periodSteps");
      final int _cursorIndexOfAllSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfNonSedentaryMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
      final List<FitcareTrackerPeriodStepDetailsData> _result = new ArrayList<FitcareTrackerPeriodStepDetailsData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareTrackerPeriodStepDetailsData _item;
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final Timestamp _tmpTimestamp;
        final Long _tmp;
        // A NULL timestamp column is passed to the converter as null instead of being read with
        // getLong, so an absent time is not read as a number.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __converters.toTimestamp(_tmp);
        final String _tmpTrackerName;
        _tmpTrackerName = _cursor.getString(_cursorIndexOfTrackerName);
        final int _tmpActiveMinutes;
        _tmpActiveMinutes = _cursor.getInt(_cursorIndexOfPeriodMinutes);
        final int _tmpActiveSteps;
        _tmpActiveSteps = _cursor.getInt(_cursorIndexOfPeriodSteps);
        final int _tmpAllSteps;
        _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
        final int _tmpNonSedentaryMinutes;
        _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
        // The periodMinutes and periodSteps columns feed the constructor's active-minutes and
        // active-steps parameters; id is set separately after construction.
        _item = new FitcareTrackerPeriodStepDetailsData(_tmpDate,_tmpTimestamp,_tmpTrackerName,_tmpActiveMinutes,_tmpActiveSteps,_tmpAllSteps,_tmpNonSedentaryMinutes);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one daily summary by date and tracker name; it returns null when nothing matches and
   * only the first row if several do.
   */
  @Override
  public FitcareTrackerDateStepData getDateStep(final String startDate, final String trackerName) {
    final String _sql = "SELECT * FROM fitcare_tracker_date_step_details where date = ? AND trackerName = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (trackerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trackerName);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTrackerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "trackerName");
      final int _cursorIndexOfDateMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateMinutes");
      final int _cursorIndexOfDateSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateSteps");
      final int _cursorIndexOfAllSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfNonSedentaryMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
      final FitcareTrackerDateStepData _result;
      // moveToFirst is false on an empty result, which is what selects the null return below.
      if(_cursor.moveToFirst()) {
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpTrackerName;
        _tmpTrackerName = _cursor.getString(_cursorIndexOfTrackerName);
        final int _tmpDateMinutes;
        _tmpDateMinutes = _cursor.getInt(_cursorIndexOfDateMinutes);
        final int _tmpDateSteps;
        _tmpDateSteps = _cursor.getInt(_cursorIndexOfDateSteps);
        final int _tmpAllSteps;
        _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
        final int _tmpNonSedentaryMinutes;
        _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
        _result = new FitcareTrackerDateStepData(_tmpDate,_tmpTrackerName,_tmpDateMinutes,_tmpDateSteps,_tmpAllSteps,_tmpNonSedentaryMinutes);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts or replaces one period row in its own transaction and returns the id of the row
   * written, so a caller can then insert step rows that point at it through periodId.
   */
  @Override
  public long insertPeriodStep(final FitcareTrackerPeriodStepDetailsData periodStep) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFitcareTrackerPeriodStepDetailsData.insertAndReturnId(periodStep);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Builds a paging factory over all period rows; the query is created once here and shared by
   * every data source the factory creates.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, FitcareTrackerPeriodStepDetailsData> getPagingFactory() {
    final String _sql = "SELECT * FROM fitcare_tracker_period_step_details";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.paging.DataSource.Factory<Integer, FitcareTrackerPeriodStepDetailsData>() {

      @Override
      public androidx.room.paging.LimitOffsetDataSource<FitcareTrackerPeriodStepDetailsData> create() {
        // LimitOffsetDataSource runs the query one page at a time with LIMIT and OFFSET and
        // watches the named table, so a write to the period table invalidates the current data
        // source and the factory is asked for a new one.
        return new androidx.room.paging.LimitOffsetDataSource<FitcareTrackerPeriodStepDetailsData>(__db, _statement, false, "fitcare_tracker_period_step_details") {

          @Override
          protected List<FitcareTrackerPeriodStepDetailsData> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfTrackerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "trackerName");
            final int _cursorIndexOfPeriodMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "periodMinutes");
            final int _cursorIndexOfPeriodSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "periodSteps");
            final int _cursorIndexOfAllSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "allSteps");
            final int _cursorIndexOfNonSedentaryMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "nonSedentaryMinutes");
            final List<FitcareTrackerPeriodStepDetailsData> _result = new ArrayList<FitcareTrackerPeriodStepDetailsData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final FitcareTrackerPeriodStepDetailsData _item;
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final Timestamp _tmpTimestamp;
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfTimestamp);
              }
              _tmpTimestamp = __converters.toTimestamp(_tmp);
              final String _tmpTrackerName;
              _tmpTrackerName = cursor.getString(_cursorIndexOfTrackerName);
              final int _tmpActiveMinutes;
              _tmpActiveMinutes = cursor.getInt(_cursorIndexOfPeriodMinutes);
              final int _tmpActiveSteps;
              _tmpActiveSteps = cursor.getInt(_cursorIndexOfPeriodSteps);
              final int _tmpAllSteps;
              _tmpAllSteps = cursor.getInt(_cursorIndexOfAllSteps);
              final int _tmpNonSedentaryMinutes;
              _tmpNonSedentaryMinutes = cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
              _item = new FitcareTrackerPeriodStepDetailsData(_tmpDate,_tmpTimestamp,_tmpTrackerName,_tmpActiveMinutes,_tmpActiveSteps,_tmpAllSteps,_tmpNonSedentaryMinutes);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Unlike getDateStep, this does not query at once: it returns LiveData that runs the lookup when
   * observed and again after any change to the daily-summary table, emitting null when no row
   * matches.
   */
  @Override
  public LiveData<FitcareTrackerDateStepData> getTrackerData(final String startDate, final String trackerName) {
    final String _sql = "SELECT * FROM fitcare_tracker_date_step_details where date = ? AND trackerName = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (trackerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trackerName);
    }
    // The table-name array names what Room watches for changes; a write to any other table does
    // not refresh this LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"fitcare_tracker_date_step_details"}, false, new Callable<FitcareTrackerDateStepData>() {
      @Override
      public FitcareTrackerDateStepData call() throws Exception {
        // Only the cursor is closed after each run; the bound statement has to stay alive because
        // every later refresh re-runs it.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTrackerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "trackerName");
          final int _cursorIndexOfDateMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateMinutes");
          final int _cursorIndexOfDateSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateSteps");
          final int _cursorIndexOfAllSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
          final int _cursorIndexOfNonSedentaryMinutes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentaryMinutes");
          final FitcareTrackerDateStepData _result;
          if(_cursor.moveToFirst()) {
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final String _tmpTrackerName;
            _tmpTrackerName = _cursor.getString(_cursorIndexOfTrackerName);
            final int _tmpDateMinutes;
            _tmpDateMinutes = _cursor.getInt(_cursorIndexOfDateMinutes);
            final int _tmpDateSteps;
            _tmpDateSteps = _cursor.getInt(_cursorIndexOfDateSteps);
            final int _tmpAllSteps;
            _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
            final int _tmpNonSedentaryMinutes;
            _tmpNonSedentaryMinutes = _cursor.getInt(_cursorIndexOfNonSedentaryMinutes);
            _result = new FitcareTrackerDateStepData(_tmpDate,_tmpTrackerName,_tmpDateMinutes,_tmpDateSteps,_tmpAllSteps,_tmpNonSedentaryMinutes);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is released only when the callable is finalized, that is, once the
      // LiveData holding it has become unreachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Deletes every period row whose trackerName matches, inside a transaction; deviceId takes no
   * part in the query.
   */
  @Override
  public void deleteStepsFor(final String deviceId, final String trackerName) {
    __db.assertNotSuspendingTransaction();
    // The DELETE is compiled on each call rather than taken from a shared statement like the other
    // writes.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt =
        __db.compileStatement("DELETE FROM fitcare_tracker_period_step_details WHERE trackerName = ?");
    // trackerName must not be null: it is bound with bindString and no null check, and the Android
    // SQLite bindString rejects a null value.
    _stmt.bindString(1, trackerName);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
