/*
 * Writes and reads a wristband's day totals and per-minute steps. Two insert adapters, built once
 * in the constructor, bind each entity's fields in column order and turn times into epoch millis
 * through Converters; bindTime and readTime carry SQL NULL in both directions. Each insert runs in
 * its own transaction. The two observe methods wrap the blocking queries in LiveData that Room
 * reruns whenever the matching table changes, so findStepsByDateAndDevice and getStepDetails serve
 * both one-time reads and observers.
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

/**
 * Room data access for fitcare_steps (a wristband's day totals) and fitcare_step_details (its
 * steps per minute). An id of 0 inserts a new row; OR REPLACE overwrites the row of the same
 * device and date (and minute), as the unique indexes define them.
 */
public final class FitcareStepsDaoImpl implements FitcareStepDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FitcareSteps> __insertionAdapterOfFitcareSteps;

  private final EntityInsertionAdapter<FitcareStepDetails> __insertionAdapterOfFitcareStepDetails;

  private final Converters __converters = new Converters();

  public FitcareStepsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFitcareSteps = new EntityInsertionAdapter<FitcareSteps>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite picks a new row id: id 0 gives
        // nullif(0, 0) = NULL and a fresh row, while id 7 gives 7 and replaces row 7.
        return "INSERT OR REPLACE INTO `fitcare_steps` (`id`,`deviceId`,`dateString`,`allSeconds`,`allSteps`,`activeSeconds`,`activeSteps`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareSteps value) {
        // Indexes 1 to 9 follow the column list in the query above; reordering one without the
        // other stores values in the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getDeviceId());
        stmt.bindString(3, value.getDateString());
        stmt.bindLong(4, value.getAllSeconds());
        stmt.bindLong(5, value.getAllSteps());
        stmt.bindLong(6, value.getActiveSeconds());
        stmt.bindLong(7, value.getActiveSteps());
        // timestamp and insertTime go through the same converter; insertTime defaults to when the
        // object was constructed, not the moment of the write.
        bindTime(stmt, 8, __converters.localDateTimeToMillis(value.getTimestamp()));
        bindTime(stmt, 9, __converters.localDateTimeToMillis(value.getInsertTime()));
      }
    };
    this.__insertionAdapterOfFitcareStepDetails = new EntityInsertionAdapter<FitcareStepDetails>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `fitcare_step_details` (`id`,`deviceId`,`dateString`,`dayMinute`,`steps`,`seconds`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareStepDetails value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getDeviceId());
        stmt.bindString(3, value.getDateString());
        stmt.bindLong(4, value.getDayMinute());
        stmt.bindLong(5, value.getSteps());
        stmt.bindLong(6, value.getSeconds());
        bindTime(stmt, 7, __converters.localDateTimeToMillis(value.getTimestamp()));
        bindTime(stmt, 8, __converters.localDateTimeToMillis(value.getInsertTime()));
      }
    };
  }

  /**
   * Shared by both adapters: a null from the converter becomes SQL NULL, otherwise the millis are
   * bound as a number.
   */
  private static void bindTime(SupportSQLiteStatement stmt, int index, Long millis) {
    if (millis == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, millis);
    }
  }

  /**
   * Mirror of bindTime: a NULL column yields null for the converter instead of being read as a
   * number.
   */
  private Long readTime(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  @Override
  public void insertSteps(final FitcareSteps steps) {
    // Room's check that this blocking write isn't called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFitcareSteps.insert(steps);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally commits only when setTransactionSuccessful was reached;
      // otherwise the insert is rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void insertDetails(final FitcareStepDetails details) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFitcareStepDetails.insert(details);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<FitcareSteps> observeTotal(final String dateString, final String deviceId) {
    // Room reruns findStepsByDateAndDevice on its query executor after any write to fitcare_steps,
    // even one for another device or date; false means the read runs without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"fitcare_steps"}, false, new Callable<FitcareSteps>() {
      @Override
      public FitcareSteps call() {
        return findStepsByDateAndDevice(dateString, deviceId);
      }
    });
  }

  @Override
  public FitcareSteps findStepsByDateAndDevice(final String dateString, final String deviceId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM fitcare_steps WHERE dateString = ? AND deviceId = ?", 2);
    _statement.bindString(1, dateString);
    _statement.bindString(2, deviceId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions of SELECT * aren't assumed: each index below is looked up by name and
      // throws if the column is missing.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfAllSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "allSeconds");
      final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfActiveSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSeconds");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final FitcareSteps _result;
      // Only the first row is read; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new FitcareSteps(_cursor.getString(_cursorIndexOfDeviceId),_cursor.getString(_cursorIndexOfDateString),_cursor.getInt(_cursorIndexOfAllSeconds),_cursor.getInt(_cursorIndexOfAllSteps),_cursor.getInt(_cursorIndexOfActiveSeconds),_cursor.getInt(_cursorIndexOfActiveSteps),__converters.millisToLocalDateTime(readTime(_cursor, _cursorIndexOfTimestamp)),__converters.millisToLocalDateTime(readTime(_cursor, _cursorIndexOfInsertTime)));
        // The id isn't a constructor parameter, so it is set afterwards; leaving this out would
        // report every row with id 0.
        _result.setId(_cursor.getLong(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and returning the statement to Room's pool happen in finally, so both
      // run even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<FitcareStepDetails>> observeDetails(final String dateString, final String deviceId) {
    // Same pattern as observeTotal, watching fitcare_step_details and rerunning getStepDetails.
    return __db.getInvalidationTracker().createLiveData(new String[] {"fitcare_step_details"}, false, new Callable<List<FitcareStepDetails>>() {
      @Override
      public List<FitcareStepDetails> call() {
        return getStepDetails(dateString, deviceId);
      }
    });
  }

  @Override
  public List<FitcareStepDetails> getStepDetails(final String dateString, final String deviceId) {
    // ORDER BY dayMinute gives the list in minute order; an unknown device or date gives an empty
    // list, never null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM fitcare_step_details WHERE dateString = ? AND deviceId = ? ORDER BY dayMinute", 2);
    _statement.bindString(1, dateString);
    _statement.bindString(2, deviceId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      // Sized from the row count up front; moveToNext starts from before the first row, so every
      // row is read.
      final List<FitcareStepDetails> _result = new ArrayList<FitcareStepDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FitcareStepDetails _item = new FitcareStepDetails(_cursor.getString(_cursorIndexOfDeviceId),_cursor.getString(_cursorIndexOfDateString),_cursor.getInt(_cursorIndexOfDayMinute),_cursor.getInt(_cursorIndexOfSteps),_cursor.getInt(_cursorIndexOfSeconds),__converters.millisToLocalDateTime(readTime(_cursor, _cursorIndexOfTimestamp)),__converters.millisToLocalDateTime(readTime(_cursor, _cursorIndexOfInsertTime)));
        // As in findStepsByDateAndDevice, the id is set after construction.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
