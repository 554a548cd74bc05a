/*
 * Stores and reads step data in two tables, `fit_steps` and `fit_step_details`, through Room's
 * database, statement and cursor helpers. Writes pass an entity to one of two insertion adapters,
 * which bind its fields to an INSERT OR REPLACE statement inside a transaction. Reads bind a date
 * to a pooled query, walk the cursor and rebuild entities, turning epoch-millis columns back into
 * `LocalDateTime` through the shared `Converters` instance. The two observe methods give Room's
 * invalidation tracker a `Callable`, so the returned LiveData re-runs its query whenever its table
 * changes. The blocking methods first assert they are not inside a suspending transaction.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FitStepDaoImpl implements FitDetailsDao {
  /**
   * Shared by every method: it supplies transactions, cursors and the invalidation tracker behind
   * the LiveData results.
   */
  private final RoomDatabase db;

  /**
   * Built once in the constructor and reused for every insert into `fit_steps`; it owns the SQL
   * text and the order in which entity fields are bound.
   */
  private final EntityInsertionAdapter<FitStepsData> insertionAdapterOfFitStepsData;

  /**
   * Same role for `fit_step_details`, used by `insertSession` so that the new row id can be
   * returned.
   */
  private final EntityInsertionAdapter<FitStepDetailsData> insertionAdapterOfFitStepDetailsData;

  /**
   * One instance serves writes and reads alike, so a timestamp written through
   * `localDateTimeToMillis` is read back through `millisToLocalDateTime` by the same object.
   */
  private final Converters converters = new Converters();

  public FitStepDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfFitStepsData = new EntityInsertionAdapter<FitStepsData>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so an entity that has not been given an id is
        // inserted without one and the database chooses the key. Any other id is written as given,
        // and under OR REPLACE a row that conflicts on a unique constraint is deleted and replaced
        // rather than failing.
        return "INSERT OR REPLACE INTO `fit_steps` (`id`,`dateString`,`allSeconds`,`allSteps`,`activeSeconds`,`activeSteps`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitStepsData value) {
        // Placeholder positions follow the column list in `createQuery`: 1 is id, 2 is dateString,
        // and so on up to 8 for insertTime. Reordering either side silently stores values in the
        // wrong columns.
        stmt.bindLong(1, value.getId());
        // A null date string is bound as SQL NULL rather than passed to `bindString`.
        if (value.getDateString() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDateString());
        }
        stmt.bindLong(3, value.getAllSeconds());
        stmt.bindLong(4, value.getAllSteps());
        stmt.bindLong(5, value.getActiveSeconds());
        stmt.bindLong(6, value.getActiveSteps());
        final Long _tmp;
        // Timestamps are stored as a nullable Long; when the converter yields null, the column is
        // bound as NULL instead of being unboxed.
        _tmp = converters.localDateTimeToMillis(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = converters.localDateTimeToMillis(value.getInsertTime());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
      }
    };
    this.insertionAdapterOfFitStepDetailsData = new EntityInsertionAdapter<FitStepDetailsData>(__db) {
      @Override
      public String createQuery() {
        // Uses the same id-0-to-NULL and replace-on-conflict rule as `fit_steps`, with seven
        // placeholders ending at insertTime in position 7.
        return "INSERT OR REPLACE INTO `fit_step_details` (`id`,`dateString`,`dayMinute`,`steps`,`seconds`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitStepDetailsData value) {
        // Index 1 is the id fed to `nullif`, so an unsaved entity must carry id 0 here to get a
        // database-chosen key.
        stmt.bindLong(1, value.getId());
        if (value.getDateString() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDateString());
        }
        // Positions 3 to 5 hold dayMinute, steps and seconds, matching the column order in
        // `createQuery`.
        stmt.bindLong(3, value.getDayMinute());
        stmt.bindLong(4, value.getSteps());
        stmt.bindLong(5, value.getSeconds());
        final Long _tmp;
        // Both time fields go through the shared converter; a null result becomes NULL in columns
        // 6 and 7.
        _tmp = converters.localDateTimeToMillis(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = converters.localDateTimeToMillis(value.getInsertTime());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
      }
    };
  }

  @Override
  public void insertDetails(final FitStepsData fitStepsData) {
    // Room uses this to stop a blocking call from running inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    // If `insert` throws, `setTransactionSuccessful` is skipped and `endTransaction` in the
    // finally block rolls the write back.
    db.beginTransaction();
    try {
      insertionAdapterOfFitStepsData.insert(fitStepsData);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public long insertSession(final FitStepDetailsData session) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the inserted row, so callers that passed id 0 learn
      // the key the database assigned.
      long _result = insertionAdapterOfFitStepDetailsData.insertAndReturnId(session);
      db.setTransactionSuccessful();
      // The value is returned from inside `try`, but the finally block still ends the transaction
      // first, committing it because success was already marked.
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public FitStepsData getDetails(final String date) {
    // With a null date the bound NULL makes `? = dateString` never true in SQL, so the query
    // matches no row and the method returns null.
    final String _sql = "SELECT * FROM fit_steps WHERE ? = dateString";
    // Taken from Room's statement pool with room for one argument; the finally block gives it back
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (date == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, date);
    }
    db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Each lookup throws if the table lacks the named column, so a schema change fails here
      // rather than returning wrong fields.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfAllSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "allSeconds");
      final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfActiveSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSeconds");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final FitStepsData _result;
      // Only the first matching row is read; any further rows for the same date are ignored, and
      // no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpDateString;
        _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
        final int _tmpAllSeconds;
        _tmpAllSeconds = _cursor.getInt(_cursorIndexOfAllSeconds);
        final int _tmpAllSteps;
        _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
        final int _tmpActiveSeconds;
        _tmpActiveSeconds = _cursor.getInt(_cursorIndexOfActiveSeconds);
        final int _tmpActiveSteps;
        _tmpActiveSteps = _cursor.getInt(_cursorIndexOfActiveSteps);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final org.threeten.bp.LocalDateTime _tmpTimestamp;
        _tmpTimestamp = converters.millisToLocalDateTime(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        final org.threeten.bp.LocalDateTime _tmpInsertTime;
        _tmpInsertTime = converters.millisToLocalDateTime(_tmp_1);
        // The constructor takes no id, so it is set afterwards; callers that insert this object
        // again keep the same key and replace the row.
        _result = new FitStepsData(_tmpDateString,_tmpAllSeconds,_tmpAllSteps,_tmpActiveSeconds,_tmpActiveSteps,_tmpTimestamp,_tmpInsertTime);
        _result.setId(_cursor.getLong(_cursorIndexOfId));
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
  public FitStepDetailsData getSession(final String date, final int minute) {
    // Both conditions must hold, so a row is found only when the date and the minute of the day
    // match exactly.
    final String _sql = "SELECT * FROM fit_step_details WHERE ? = dateString AND ? = dayMinute";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (date == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, date);
    }
    // The int minute is widened to a long for binding, for example 90 binds as 90.
    _statement.bindLong(2, minute);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final FitStepDetailsData _result;
      // As with `getDetails`, only the first matching row counts, and no match returns null rather
      // than an empty object.
      if(_cursor.moveToFirst()) {
        final String _tmpDateString;
        _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
        final int _tmpDayMinute;
        _tmpDayMinute = _cursor.getInt(_cursorIndexOfDayMinute);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final int _tmpSeconds;
        _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final org.threeten.bp.LocalDateTime _tmpTimestamp;
        _tmpTimestamp = converters.millisToLocalDateTime(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        final org.threeten.bp.LocalDateTime _tmpInsertTime;
        _tmpInsertTime = converters.millisToLocalDateTime(_tmp_1);
        _result = new FitStepDetailsData(_tmpDateString,_tmpDayMinute,_tmpSteps,_tmpSeconds,_tmpTimestamp,_tmpInsertTime);
        _result.setId(_cursor.getLong(_cursorIndexOfId));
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
  public List<FitStepDetailsData> getSessions(final String date) {
    final String _sql = "SELECT * FROM fit_step_details WHERE ? = dateString";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (date == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, date);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      // Sized to the row count to avoid regrowing; the loop fills it in cursor order, which the
      // query leaves unspecified.
      final List<FitStepDetailsData> _result = new ArrayList<FitStepDetailsData>(_cursor.getCount());
      // The cursor starts before the first row, so `moveToNext` visits every row, and an empty
      // result yields an empty list, never null.
      while(_cursor.moveToNext()) {
        final FitStepDetailsData _item;
        final String _tmpDateString;
        _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
        final int _tmpDayMinute;
        _tmpDayMinute = _cursor.getInt(_cursorIndexOfDayMinute);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final int _tmpSeconds;
        _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final org.threeten.bp.LocalDateTime _tmpTimestamp;
        _tmpTimestamp = converters.millisToLocalDateTime(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        final org.threeten.bp.LocalDateTime _tmpInsertTime;
        _tmpInsertTime = converters.millisToLocalDateTime(_tmp_1);
        _item = new FitStepDetailsData(_tmpDateString,_tmpDayMinute,_tmpSteps,_tmpSeconds,_tmpTimestamp,_tmpInsertTime);
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<FitStepsData> observeTotal(final String date) {
    final String _sql = "SELECT * FROM fit_steps WHERE ? = dateString";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (date == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, date);
    }
    // The tracker watches only `fit_steps`; any write to that table makes the LiveData run `call`
    // again on a background thread while it has observers. The `false` means the query is not
    // wrapped in a transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"fit_steps"}, false, new Callable<FitStepsData>() {
      @Override
      public FitStepsData call() throws Exception {
        // The same bound statement is reused on every run, so it must not be released here.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
          final int _cursorIndexOfAllSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "allSeconds");
          final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
          final int _cursorIndexOfActiveSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSeconds");
          final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
          final FitStepsData _result;
          // A date with no row gives null to observers rather than leaving the previous value.
          if(_cursor.moveToFirst()) {
            final String _tmpDateString;
            _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
            final int _tmpAllSeconds;
            _tmpAllSeconds = _cursor.getInt(_cursorIndexOfAllSeconds);
            final int _tmpAllSteps;
            _tmpAllSteps = _cursor.getInt(_cursorIndexOfAllSteps);
            final int _tmpActiveSeconds;
            _tmpActiveSeconds = _cursor.getInt(_cursorIndexOfActiveSeconds);
            final int _tmpActiveSteps;
            _tmpActiveSteps = _cursor.getInt(_cursorIndexOfActiveSteps);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final org.threeten.bp.LocalDateTime _tmpTimestamp;
            _tmpTimestamp = converters.millisToLocalDateTime(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfInsertTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
            }
            final org.threeten.bp.LocalDateTime _tmpInsertTime;
            _tmpInsertTime = converters.millisToLocalDateTime(_tmp_1);
            _result = new FitStepsData(_tmpDateString,_tmpAllSeconds,_tmpAllSteps,_tmpActiveSeconds,_tmpActiveSteps,_tmpTimestamp,_tmpInsertTime);
            _result.setId(_cursor.getLong(_cursorIndexOfId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement lives as long as this `Callable`.
          _cursor.close();
        }
      }

      // Returns the pooled statement only when the `Callable` is garbage-collected, since each
      // invalidation needs it again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FitStepDetailsData>> observeDetails(final String date) {
    final String _sql = "SELECT * FROM fit_step_details WHERE ? = dateString";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (date == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, date);
    }
    // Only writes to `fit_step_details` trigger a new run; changes to `fit_steps` do not refresh
    // this list.
    return db.getInvalidationTracker().createLiveData(new String[]{"fit_step_details"}, false, new Callable<List<FitStepDetailsData>>() {
      @Override
      public List<FitStepDetailsData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
          final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
          final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
          // Each run builds a new list from the current rows, so observers receive a fresh list on
          // every change, empty when the date has no rows.
          final List<FitStepDetailsData> _result = new ArrayList<FitStepDetailsData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FitStepDetailsData _item;
            final String _tmpDateString;
            _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
            final int _tmpDayMinute;
            _tmpDayMinute = _cursor.getInt(_cursorIndexOfDayMinute);
            final int _tmpSteps;
            _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
            final int _tmpSeconds;
            _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final org.threeten.bp.LocalDateTime _tmpTimestamp;
            _tmpTimestamp = converters.millisToLocalDateTime(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfInsertTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
            }
            final org.threeten.bp.LocalDateTime _tmpInsertTime;
            _tmpInsertTime = converters.millisToLocalDateTime(_tmp_1);
            _item = new FitStepDetailsData(_tmpDateString,_tmpDayMinute,_tmpSteps,_tmpSeconds,_tmpTimestamp,_tmpInsertTime);
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _result.add(_item);
          }
          // Returned even when empty, so observers can tell "no sessions" from a query that has
          // not run yet.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement at garbage collection for the same reason as the total query above.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
