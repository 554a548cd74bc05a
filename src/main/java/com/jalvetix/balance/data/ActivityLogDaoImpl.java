/*
 * Stores ActivityLogItem rows in the activity_items table of a Room database passed in by the
 * caller, and reads them back. Writes go through one insertion adapter that binds the item's
 * fields and turns both Timestamp fields into Long values through a shared Converters instance.
 * Reads map each cursor row back through the same converters. The table can be read as a paging
 * factory over a fixed filter, or as a LiveData list that Room re-queries whenever activity_items
 * changes.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ActivityLogDaoImpl implements ActivityLogDao {
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<ActivityLogItem> __insertionAdapterOfActivityLogItem;

  /**
   * The insertion adapter and every read path share this one instance, so each column is converted
   * the same way in both directions.
   */
  private final Converters __converters = new Converters();

  public ActivityLogDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActivityLogItem = new androidx.room.EntityInsertionAdapter<ActivityLogItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound uid of 0 into NULL, while any other uid is written as given. OR
        // ABORT makes a constraint conflict fail the statement with an exception rather than skip
        // or replace the row.
        return "INSERT OR ABORT INTO `activity_items` (`uid`,`type`,`confidence`,`timestamp`,`insertTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ActivityLogItem value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getType());
        stmt.bindLong(3, value.getConfidence());
        final Long _tmp;
        _tmp = __converters.timestampToMillis(value.getTimestamp());
        // When the converter returns null the column is stored as SQL NULL. The read paths check
        // isNull and pass null back to millisToTimestamp instead of a number.
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.timestampToMillis(value.getInsertTime());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
  }

  @Override
  public void add(ActivityLogItem item) {
    // The insert runs in its own transaction. If it throws, setTransactionSuccessful is skipped
    // and endTransaction in finally rolls back, so a failed add leaves the table unchanged.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfActivityLogItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, ActivityLogItem> getActivityLogFactory() {
    // Rows with type 2 or 4 are dropped, and confidence must be strictly above 50: confidence 50
    // is excluded and 51 is kept. Comparisons with NULL are never true in SQL, so rows with a NULL
    // type or confidence are excluded too.
    final String _sql = "SELECT * FROM activity_items WHERE type != 2 AND type != 4 AND confidence > 50";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // Each create() builds a fresh data source over the same prepared statement. It watches
    // activity_items, so a write there invalidates it and the paging library asks this factory for
    // a new one.
    return new androidx.paging.DataSource.Factory<Integer, ActivityLogItem>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<ActivityLogItem> create() {
        return new androidx.room.paging.LimitOffsetDataSource<ActivityLogItem>(__db, _statement, false, new String[] {"activity_items"}) {
          @Override
          protected List<ActivityLogItem> convertRows(Cursor cursor) {
            final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
            final int _cursorIndexOfConfidence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "confidence");
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final int _cursorIndexOfInsertTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "insertTime");
            final List<ActivityLogItem> _result = new ArrayList<ActivityLogItem>(cursor.getCount());
            while (cursor.moveToNext()) {
              final int _tmpType;
              _tmpType = cursor.getInt(_cursorIndexOfType);
              final int _tmpConfidence;
              _tmpConfidence = cursor.getInt(_cursorIndexOfConfidence);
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
              final ActivityLogItem _item = new ActivityLogItem(_tmpType,_tmpConfidence,_tmpTimestamp,_tmpInsertTime);
              // The constructor takes no uid, so the stored key is set afterwards; without this
              // each item would lack its row key.
              _item.setUid(cursor.getLong(_cursorIndexOfUid));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public LiveData<List<ActivityLogItem>> observeActivityLogsFrom(
      org.threeten.bp.LocalDateTime startDateTime) {
    // The comparison is strict, so a row whose timestamp equals the converted start is left out.
    // If the converter returns null, the parameter is bound as NULL, timestamp > NULL never
    // matches, and every emitted list is empty.
    final String _sql = "SELECT * FROM activity_items WHERE timestamp > ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.localDateTimeToMillis(startDateTime);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // The argument is bound once, here, and the same statement serves every run of the callable.
    // Room repeats that run each time activity_items is invalidated while the LiveData is
    // observed. false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"activity_items"}, false, new Callable<List<ActivityLogItem>>() {
      @Override
      public List<ActivityLogItem> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfConfidence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "confidence");
          final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfInsertTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
          final List<ActivityLogItem> _result = new ArrayList<ActivityLogItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpConfidence;
            _tmpConfidence = _cursor.getInt(_cursorIndexOfConfidence);
            final Timestamp _tmpTimestamp;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = __converters.millisToTimestamp(_tmp_1);
            final Timestamp _tmpInsertTime;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfInsertTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfInsertTime);
            }
            _tmpInsertTime = __converters.millisToTimestamp(_tmp_2);
            final ActivityLogItem _item = new ActivityLogItem(_tmpType,_tmpConfidence,_tmpTimestamp,_tmpInsertTime);
            _item.setUid(_cursor.getLong(_cursorIndexOfUid));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if a column lookup throws. The statement stays acquired
          // because later re-runs reuse it.
          _cursor.close();
        }
      }

      // The query is released only once the observing callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
