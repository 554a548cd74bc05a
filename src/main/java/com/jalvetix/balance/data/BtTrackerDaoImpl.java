/*
 * Keeps two kinds of rows in a Room database: daily step logs in bt_tracker_daily_step_items, and
 * sync attempt logs in bt_tracker_sync_attempt_items. Each table has its own insertion adapter,
 * which turns timestamps into Long values and booleans into 1 or 0. Each insert runs in its own
 * transaction. Reads either page a whole table through a DataSource.Factory, or run one-shot
 * queries that return the newest step log for a date and device, or all step logs since a given
 * time. The one-shot queries release their statement when they finish. Every read maps rows back
 * through the shared Converters instance.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class BtTrackerDaoImpl implements BtSyncDao {
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<BtDailyStepLog> __insertionAdapterOfBtDailyStepLogItem;

  private final androidx.room.EntityInsertionAdapter<BtSyncAttemptLogItem> __insertionAdapterOfBtSyncAttemptLogItem;

  private final Converters __converters = new Converters();

  public BtTrackerDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    // Binds a BtDailyStepLog into the seven placeholders in column order. Reordering the column
    // list in the query means renumbering every bind index below to match.
    this.__insertionAdapterOfBtDailyStepLogItem = new androidx.room.EntityInsertionAdapter<BtDailyStepLog>(__db) {
      @Override
      public String createQuery() {
        // A uid of 0 is inserted as NULL through nullif, and a constraint conflict aborts the
        // statement with an exception.
        return "INSERT OR ABORT INTO `bt_tracker_daily_step_items` (`uid`,`deviceId`,`date`,`brandAndType`,`steps`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, BtDailyStepLog value) {
        stmt.bindLong(1, value.getUid());
        // The three string columns may be null. Each is bound as SQL NULL rather than passed to
        // bindString.
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getBrandAndType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBrandAndType());
        }
        stmt.bindLong(5, value.getSteps());
        final Long _tmp;
        _tmp = __converters.timestampToMillis(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.timestampToMillis(value.getInsertTime());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
      }
    };
    // Binds a BtSyncAttemptLogItem into four placeholders. It shares the nullif and OR ABORT
    // handling of the step log adapter.
    this.__insertionAdapterOfBtSyncAttemptLogItem = new androidx.room.EntityInsertionAdapter<BtSyncAttemptLogItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `bt_tracker_sync_attempt_items` (`uid`,`brandAndType`,`isSucceed`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, BtSyncAttemptLogItem value) {
        stmt.bindLong(1, value.getUid());
        if (value.getBrandAndType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBrandAndType());
        }
        final int _tmp;
        // The flag is stored as the integer 1 or 0. getAttemptLogs reads any nonzero value back as
        // true.
        _tmp = value.isSucceed() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final Long _tmp_1;
        _tmp_1 = __converters.timestampToMillis(value.getTimestamp());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, BtDailyStepLog> getSyncSessions() {
    // The query has no ORDER BY, so page order is not fixed by the query.
    final String _sql = "SELECT * FROM bt_tracker_daily_step_items";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.paging.DataSource.Factory<Integer, BtDailyStepLog>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<BtDailyStepLog> create() {
        // Watching bt_tracker_daily_step_items means an insert through insertSyncSession
        // invalidates any live data source, and the pager then builds a new one from this factory.
        return new androidx.room.paging.LimitOffsetDataSource<BtDailyStepLog>(__db, _statement, false, new String[] {"bt_tracker_daily_step_items"}) {
          @Override
          protected List<BtDailyStepLog> convertRows(Cursor cursor) {
            final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int _cursorIndexOfDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
            final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfBrandAndType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "brandAndType");
            final int _cursorIndexOfSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "steps");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfInsertTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "insertTime");
            final List<BtDailyStepLog> _result = new ArrayList<BtDailyStepLog>(cursor.getCount());
            while (cursor.moveToNext()) {
              final String _tmpDeviceId;
              _tmpDeviceId = cursor.getString(_cursorIndexOfDeviceId);
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final String _tmpBrandAndType;
              _tmpBrandAndType = cursor.getString(_cursorIndexOfBrandAndType);
              final int _tmpSteps;
              _tmpSteps = cursor.getInt(_cursorIndexOfSteps);
              final Timestamp _tmpTimestamp;
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfTimestamp);
              }
              _tmpTimestamp = __converters.millisToTimestamp(_tmp);
              final Timestamp _tmpInsertTime;
              final Long _tmp_1;
              if (cursor.isNull(_cursorIndexOfInsertTime)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getLong(_cursorIndexOfInsertTime);
              }
              _tmpInsertTime = __converters.millisToTimestamp(_tmp_1);
              final BtDailyStepLog _item = new BtDailyStepLog(_tmpDeviceId,_tmpDate,_tmpBrandAndType,_tmpSteps,_tmpTimestamp,_tmpInsertTime);
              // The constructor takes no uid, so the key is set afterwards. It is read with getInt
              // here, unlike ActivityLogDaoImpl, which uses getLong.
              _item.setUid(cursor.getInt(_cursorIndexOfUid));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public void insertSyncSession(BtDailyStepLog item) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // the table is unchanged.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBtDailyStepLogItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public BtDailyStepLog findSyncSession(String date, String deviceId) {
    // Returns only the most recently inserted match. SQLite sorts NULLs last in DESC order, so a
    // row with a NULL insertTime is chosen only when no match has one. Ties on insertTime leave
    // the pick to SQLite.
    final String _sql = "SELECT * FROM bt_tracker_daily_step_items WHERE date = ? AND deviceId = ? ORDER BY insertTime DESC LIMIT 1";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null date or deviceId binds NULL, and date = NULL never matches, so the method returns
    // null for either one.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 2;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBrandAndType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "brandAndType");
      final int _cursorIndexOfSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfInsertTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final BtDailyStepLog _result;
      // moveToFirst is false when nothing matched; the caller then gets null rather than an
      // exception.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBrandAndType;
        _tmpBrandAndType = _cursor.getString(_cursorIndexOfBrandAndType);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final Timestamp _tmpTimestamp;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __converters.millisToTimestamp(_tmp);
        final Timestamp _tmpInsertTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfInsertTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfInsertTime);
        }
        _tmpInsertTime = __converters.millisToTimestamp(_tmp_1);
        _result = new BtDailyStepLog(_tmpDeviceId,_tmpDate,_tmpBrandAndType,_tmpSteps,_tmpTimestamp,_tmpInsertTime);
        _result.setUid(_cursor.getInt(_cursorIndexOfUid));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The statement is a one-shot query, so it is released along with the cursor, whether
      // mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, BtSyncAttemptLogItem> getAttemptLogs() {
    // Reads every attempt row without a filter or ORDER BY. It watches only
    // bt_tracker_sync_attempt_items, so step log writes do not invalidate it.
    final String _sql = "SELECT * FROM bt_tracker_sync_attempt_items";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.paging.DataSource.Factory<Integer, BtSyncAttemptLogItem>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<BtSyncAttemptLogItem> create() {
        return new androidx.room.paging.LimitOffsetDataSource<BtSyncAttemptLogItem>(__db, _statement, false, new String[] {"bt_tracker_sync_attempt_items"}) {
          @Override
          protected List<BtSyncAttemptLogItem> convertRows(Cursor cursor) {
            final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int _cursorIndexOfBrandAndType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "brandAndType");
            final int _cursorIndexOfIsSucceed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "isSucceed");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final List<BtSyncAttemptLogItem> _result = new ArrayList<BtSyncAttemptLogItem>(cursor.getCount());
            while (cursor.moveToNext()) {
              final String _tmpBrandAndType;
              _tmpBrandAndType = cursor.getString(_cursorIndexOfBrandAndType);
              final boolean _tmpIsSucceed;
              final int _tmp;
              _tmp = cursor.getInt(_cursorIndexOfIsSucceed);
              // Any nonzero stored value counts as success. For example, 1 and 2 both give true
              // and only 0 gives false.
              _tmpIsSucceed = _tmp != 0;
              final Timestamp _tmpTimestamp;
              final Long _tmp_1;
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getLong(_cursorIndexOfTimestamp);
              }
              _tmpTimestamp = __converters.millisToTimestamp(_tmp_1);
              final BtSyncAttemptLogItem _item = new BtSyncAttemptLogItem(_tmpBrandAndType,_tmpIsSucceed,_tmpTimestamp);
              _item.setUid(cursor.getInt(_cursorIndexOfUid));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public void insert(BtSyncAttemptLogItem item) {
    // The attempt row is inserted in its own transaction and is rolled back in finally if the
    // insert throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBtSyncAttemptLogItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BtDailyStepLog> findBtActiveStepLogs(Timestamp since) {
    // Unlike the strict comparison in ActivityLogDaoImpl, >= keeps a row whose timestamp equals
    // since exactly. Rows come newest first. A null since binds NULL, which matches nothing, so
    // the list is empty.
    final String _sql = "SELECT * FROM bt_tracker_daily_step_items WHERE timestamp >= ? ORDER BY timestamp DESC";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    final Long _since = __converters.timestampToMillis(since);
    if (_since == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _since);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // The cursor's row count sizes the list up front.
      final List<BtDailyStepLog> _result = new ArrayList<BtDailyStepLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Each column index is looked up by name on every row through
        // Cursor.getColumnIndexOrThrow. A missing column throws IllegalArgumentException instead
        // of being read as the wrong field.
        final BtDailyStepLog _item = new BtDailyStepLog(
            _cursor.getString(_cursor.getColumnIndexOrThrow("deviceId")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("date")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("brandAndType")),
            _cursor.getInt(_cursor.getColumnIndexOrThrow("steps")),
            __converters.millisToTimestamp(readMillis(_cursor, "timestamp")),
            __converters.millisToTimestamp(readMillis(_cursor, "insertTime")));
        _item.setUid(_cursor.getInt(_cursor.getColumnIndexOrThrow("uid")));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is used only by this call, so it is released in finally once the cursor is
      // closed.
      _statement.release();
    }
  }

  /**
   * Returns null when the column is NULL, so the converter sees null instead of a number read from
   * an empty column. Otherwise it returns the stored long.
   */
  private static Long readMillis(Cursor cursor, String column) {
    final int index = cursor.getColumnIndexOrThrow(column);
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }
}
