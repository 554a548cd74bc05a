/*
 * Maps ActivityDailyDuration objects to and from activity_daily_duration rows. insert stores one
 * reading. countItemsToUpload and getActivityItemsToUpload find rows whose uploaded flag is still
 * 0, and markUploaded sets that flag for a list of uids. The uids that getActivityItemsToUpload
 * sets on each item are the keys markUploaded takes. Times are stored as the millisecond values
 * Converters produces.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

/**
 * Room data access for activity_daily_duration: the day's activity durations kept until they are
 * uploaded. activeSeconds is stored as dailyTotal, allSeconds as nonSedentarySeconds, persisted as
 * uploaded, startTime as timestamp and eventTime as insertTime.
 */
public final class ActivityDaoImpl implements ActivityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ActivityDailyDuration> __insertionAdapterOfActivityDailyDuration;

  private final Converters __converters = new Converters();

  public ActivityDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActivityDailyDuration = new EntityInsertionAdapter<ActivityDailyDuration>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an unsaved item's uid of 0 into NULL, so SQLite assigns the next
        // rowid. A non-zero uid is inserted as given, and OR ABORT fails the insert if that uid
        // already exists.
        return "INSERT OR ABORT INTO `activity_daily_duration` (`uid`,`dailyTotal`,`activeSteps`,`nonSedentarySeconds`,`allSteps`,`uploaded`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityDailyDuration value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getActiveSeconds());
        stmt.bindLong(3, value.getActiveSteps());
        stmt.bindLong(4, value.getNonSedentarySeconds());
        stmt.bindLong(5, value.getAllSteps());
        // Booleans are stored as 1 or 0; both upload queries look for uploaded = 0.
        stmt.bindLong(6, value.getPersisted() ? 1 : 0);
        final Long _tmp = __converters.timestampToMillis(value.getStartTime());
        // A time the converter turns into null is stored as NULL rather than 0.
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final Long _tmp_1 = __converters.timestampToMillis(value.getEventTime());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
      }
    };
  }

  @Override
  public long insert(final ActivityDailyDuration item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id, which is the assigned uid when the item came in with uid 0.
      long _result = __insertionAdapterOfActivityDailyDuration.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long countItemsToUpload() {
    final String _sql = "SELECT count(*) FROM activity_daily_duration WHERE uploaded = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // count(*) without GROUP BY gives one row; the 0 fallback covers a cursor with none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int markUploaded(final List<Long> ids, final boolean uploaded) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE activity_daily_duration SET uploaded = ? WHERE uid in (");
    // Builds one placeholder per id. For ids [4, 7] this gives "uid in (?,?)", with uploaded bound
    // at index 1 and the ids at 2 and 3.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    _stmt.bindLong(1, uploaded ? 1 : 0);
    int _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the update itself runs inside the transaction. The result is the number of rows
    // changed, so ids with no matching row add nothing to it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ActivityDailyDuration> getActivityItemsToUpload(final LocalDateTime since) {
    // The comparison is strict, so a row stamped exactly at since is left out; the ORDER BY
    // returns rows oldest first.
    final String _sql = "SELECT * FROM activity_daily_duration WHERE uploaded = 0 AND timestamp > ? ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    final Long _tmp = __converters.localDateTimeToMillis(since);
    // If the conversion gives null, NULL is bound, and timestamp > NULL is true for no row, so the
    // list comes back empty.
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the mapping does not depend on the table's column order; a
      // missing column throws.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfDailyTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyTotal");
      final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSteps");
      final int _cursorIndexOfNonSedentarySeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "nonSedentarySeconds");
      final int _cursorIndexOfAllSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "allSteps");
      final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      // The list is sized from the cursor's row count; no matching rows give an empty list rather
      // than null.
      final List<ActivityDailyDuration> _result = new ArrayList<ActivityDailyDuration>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Timestamp _tmpTimestamp = __converters.millisToTimestamp(_cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getLong(_cursorIndexOfTimestamp));
        final Timestamp _tmpInsertTime = __converters.millisToTimestamp(_cursor.isNull(_cursorIndexOfInsertTime) ? null : _cursor.getLong(_cursorIndexOfInsertTime));
        final ActivityDailyDuration _item = new ActivityDailyDuration(_cursor.getInt(_cursorIndexOfDailyTotal),_cursor.getInt(_cursorIndexOfActiveSteps),_cursor.getInt(_cursorIndexOfNonSedentarySeconds),_cursor.getInt(_cursorIndexOfAllSteps),_cursor.getInt(_cursorIndexOfUploaded) != 0,_tmpTimestamp,_tmpInsertTime);
        // uid is not a constructor parameter, so it is set after construction; markUploaded relies
        // on these uids.
        _item.setUid(_cursor.getLong(_cursorIndexOfUid));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
