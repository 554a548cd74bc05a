/*
 * Keeps phone step counts in Room: one row of daily totals per dateString in phone_steps, and
 * finer rows in phone_step_details that carry a dayMinute. Two insertion adapters bind entities
 * and turn their LocalDateTime fields into Long through a Converters instance shared with the
 * readers, which turn them back with fromTimestamp. Totals are written with INSERT OR REPLACE and
 * details with INSERT OR IGNORE, so a conflicting detail row leaves the stored row as it was. The
 * blocking getters close their cursor and release their statement at once. The observe methods
 * return LiveData whose query runs again each time the invalidation tracker reports a change to
 * its table.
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
 * Its fields are set once in the constructor and never change afterwards.
 */
public final class PhoneStepDaoImpl implements PhoneStepDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PhoneStepsData> __insertionAdapterOfPhoneStepsData;

  /**
   * One Converters instance handles every timestamp, both when binding writes and when reading
   * rows back.
   */
  private final Converters __converters = new Converters();

  private final EntityInsertionAdapter<PhoneStepDetailsData> __insertionAdapterOfPhoneStepDetailsData;

  public PhoneStepDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhoneStepsData = new EntityInsertionAdapter<PhoneStepsData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `phone_steps` (`id`,`dateString`,`allSeconds`,`allSteps`,`activeSeconds`,`activeSteps`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhoneStepsData value) {
        statement.bindLong(1, value.getId());
        if (value.getDateString() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDateString());
        }
        statement.bindLong(3, value.getAllSeconds());
        statement.bindLong(4, value.getAllSteps());
        statement.bindLong(5, value.getActiveSeconds());
        statement.bindLong(6, value.getActiveSteps());
        // dateToTimestamp may return null, and the NULL branch then binds an SQL NULL in place of
        // a number; insertTime at position 8 is handled the same way.
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.dateToTimestamp(value.getInsertTime());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_1);
        }
      }
    };
    this.__insertionAdapterOfPhoneStepDetailsData = new EntityInsertionAdapter<PhoneStepDetailsData>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips, without error, any row that would break a primary or unique key and
        // keeps the stored row; with id 0, nullif again lets SQLite choose the key.
        return "INSERT OR IGNORE INTO `phone_step_details` (`id`,`dateString`,`dayMinute`,`steps`,`seconds`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhoneStepDetailsData value) {
        statement.bindLong(1, value.getId());
        if (value.getDateString() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDateString());
        }
        // dayMinute, steps and seconds are ints widened to long for binding, in the same order as
        // the column list.
        statement.bindLong(3, value.getDayMinute());
        statement.bindLong(4, value.getSteps());
        statement.bindLong(5, value.getSeconds());
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.dateToTimestamp(value.getInsertTime());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
      }
    };
  }

  /**
   * Runs one insert in its own transaction; if it throws, endTransaction rolls back because
   * setTransactionSuccessful was never reached.
   */
  @Override
  public void insertSteps(PhoneStepsData steps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhoneStepsData.insert(steps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The query has no ORDER BY, so if several rows share the date, the first one SQLite returns is
   * used; no match, or a null dateString, gives null.
   */
  @Override
  public PhoneStepsData getSteps(String dateString) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM phone_steps WHERE ? = dateString", 1);
    if (dateString == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, dateString);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfAllSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "allSeconds");
      final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfActiveSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSeconds");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final PhoneStepsData _result;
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
        // isNull is checked before getLong so that a stored NULL reaches fromTimestamp as null and
        // not as 0, which would be read as a real instant.
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final org.threeten.bp.LocalDateTime _tmp;
        _tmp = __converters.fromTimestamp(_tmpTimestamp);
        final Long _tmpInsertTime;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmpInsertTime = null;
        } else {
          _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        final org.threeten.bp.LocalDateTime _tmp_1;
        _tmp_1 = __converters.fromTimestamp(_tmpInsertTime);
        // The constructor takes no id, so the id is read as a long and set afterwards with setId;
        // without that step the returned object would keep its default id.
        _result = new PhoneStepsData(_tmpDateString,_tmpAllSeconds,_tmpAllSteps,_tmpActiveSeconds,_tmpActiveSteps,_tmp,_tmp_1);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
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
   * The statement is bound once here and then reused by every run of the Callable, so later
   * changes to dateString do not affect an existing LiveData.
   */
  @Override
  public LiveData<PhoneStepsData> observeTotal(String dateString) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM phone_steps WHERE ? = dateString", 1);
    if (dateString == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, dateString);
    }
    // The table array tells the invalidation tracker which writes to react to: each change to
    // phone_steps makes an active observer run call again and receive the new row, or null if none
    // matches.
    return __db.getInvalidationTracker().createLiveData(new String[] {"phone_steps"}, false, new Callable<PhoneStepsData>() {
      @Override
      public PhoneStepsData call() {
        // Only the cursor is closed after each run; the bound statement stays open because the
        // query will run again on the next invalidation.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
          final int _cursorIndexOfAllSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "allSeconds");
          final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
          final int _cursorIndexOfActiveSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSeconds");
          final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
          final PhoneStepsData _result;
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
            final Long _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final org.threeten.bp.LocalDateTime _tmp;
            _tmp = __converters.fromTimestamp(_tmpTimestamp);
            final Long _tmpInsertTime;
            if (_cursor.isNull(_cursorIndexOfInsertTime)) {
              _tmpInsertTime = null;
            } else {
              _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
            }
            final org.threeten.bp.LocalDateTime _tmp_1;
            _tmp_1 = __converters.fromTimestamp(_tmpInsertTime);
            _result = new PhoneStepsData(_tmpDateString,_tmpAllSeconds,_tmpAllSteps,_tmpActiveSeconds,_tmpActiveSteps,_tmp,_tmp_1);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is returned to the pool only when the Callable is garbage-collected, since
      // the LiveData may rerun the query for as long as it is kept.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Writes one detail row in its own transaction; a row skipped by OR IGNORE still lets the
   * transaction commit normally.
   */
  @Override
  public void insertStepDetails(PhoneStepDetailsData stepDetails) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhoneStepDetailsData.insert(stepDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every detail row whose dateString equals the argument, in no guaranteed order, because
   * the query has no ORDER BY; no match, or a null argument, gives an empty list.
   */
  @Override
  public List<PhoneStepDetailsData> getStepDetails(String dateString) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM phone_step_details WHERE ? = dateString", 1);
    if (dateString == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, dateString);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
      final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      // The row count is used as the list's starting capacity; rows are then read one by one until
      // moveToNext returns false.
      final List<PhoneStepDetailsData> _result = new ArrayList<PhoneStepDetailsData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhoneStepDetailsData _item;
        final String _tmpDateString;
        _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
        final int _tmpDayMinute;
        _tmpDayMinute = _cursor.getInt(_cursorIndexOfDayMinute);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final int _tmpSeconds;
        _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final org.threeten.bp.LocalDateTime _tmp;
        _tmp = __converters.fromTimestamp(_tmpTimestamp);
        final Long _tmpInsertTime;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmpInsertTime = null;
        } else {
          _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        final org.threeten.bp.LocalDateTime _tmp_1;
        _tmp_1 = __converters.fromTimestamp(_tmpInsertTime);
        // Both timestamps pass through the same null-aware conversion as in the totals readers
        // before the object is built, and the id is set afterwards with setId.
        _item = new PhoneStepDetailsData(_tmpDateString,_tmpDayMinute,_tmpSteps,_tmpSeconds,_tmp,_tmp_1);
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
   * Built the same way as observeTotal, but it watches phone_step_details and emits a whole list,
   * empty when no row matches.
   */
  @Override
  public LiveData<List<PhoneStepDetailsData>> observeDetails(String dateString) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM phone_step_details WHERE ? = dateString", 1);
    if (dateString == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, dateString);
    }
    // Each write to phone_step_details, even one for another date, sends active observers a
    // freshly queried list for this date.
    return __db.getInvalidationTracker().createLiveData(new String[] {"phone_step_details"}, false, new Callable<List<PhoneStepDetailsData>>() {
      @Override
      public List<PhoneStepDetailsData> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "dateString");
          final int _cursorIndexOfDayMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "dayMinute");
          final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
          final List<PhoneStepDetailsData> _result = new ArrayList<PhoneStepDetailsData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhoneStepDetailsData _item;
            final String _tmpDateString;
            _tmpDateString = _cursor.getString(_cursorIndexOfDateString);
            final int _tmpDayMinute;
            _tmpDayMinute = _cursor.getInt(_cursorIndexOfDayMinute);
            final int _tmpSteps;
            _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
            final int _tmpSeconds;
            _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            final Long _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final org.threeten.bp.LocalDateTime _tmp;
            _tmp = __converters.fromTimestamp(_tmpTimestamp);
            final Long _tmpInsertTime;
            if (_cursor.isNull(_cursorIndexOfInsertTime)) {
              _tmpInsertTime = null;
            } else {
              _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
            }
            final org.threeten.bp.LocalDateTime _tmp_1;
            _tmp_1 = __converters.fromTimestamp(_tmpInsertTime);
            _item = new PhoneStepDetailsData(_tmpDateString,_tmpDayMinute,_tmpSteps,_tmpSeconds,_tmp,_tmp_1);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement must stay usable for the next run after
          // an invalidation.
          _cursor.close();
        }
      }

      // The statement goes back to the pool when this Callable is finalized, and not after each
      // query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
