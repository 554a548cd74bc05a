package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.LocalDateTime;

/**
 * Reads and writes log_items. The uploaded column holds 0 or 1, and uid comes from SQLite when it
 * is inserted as 0.
 */
public final class LogItemDao implements ScreenEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScreenEventData> __insertionAdapterOfScreenEventData;

  private final Converters __converters = new Converters();

  public LogItemDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScreenEventData = new EntityInsertionAdapter<ScreenEventData>(__db) {
      // OR ABORT fails the statement on a key conflict instead of replacing the existing row.
      @Override
      public String createQuery() {
        // a uid of 0 is bound as NULL so SQLite assigns a new row id
        return "INSERT OR ABORT INTO `log_items` (`uid`,`dailyTotal`,`dailyPickups`,`type`,`uploaded`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ScreenEventData value) {
        // Position 1 is uid. Any value other than 0 is kept as given and clashes with a stored row
        // of the same uid.
        statement.bindLong(1, value.getUid());
        statement.bindLong(2, value.getDailyTotal());
        statement.bindLong(3, value.getDailyPickups());

        final Integer _tmp;
        _tmp = __converters.screenEventTypeToInt(value.getType());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }

        // Booleans are stored as 1 or 0. Readers treat any non-zero value as true.
        final int _tmp_1;
        _tmp_1 = value.getUploaded() ? 1 : 0;
        statement.bindLong(5, _tmp_1);

        final Long _tmp_2;
        _tmp_2 = __converters.timestampToMillis(value.getTimestamp());
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_2);
        }

      }
    };
  }

  @Override
  public long insertScreenEvent(final ScreenEventData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfScreenEventData.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByIds(final List<Long> ids, final boolean uploaded) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE log_items SET uploaded = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE uid in (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh and not shared, since the text changes with the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    final int _tmp;
    _tmp = uploaded ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null id binds NULL, which matches no uid.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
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
  public DataSource.Factory<Integer, ScreenEventData> getAllScreenEventsPaged() {
    // Unfiltered, with no ORDER BY. The paging source is invalidated on changes to log_items.
    final String _sql = "SELECT * FROM log_items";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, ScreenEventData>() {
      @Override
      public LimitOffsetDataSource<ScreenEventData> create() {
        return new LimitOffsetDataSource<ScreenEventData>(__db, _statement, false, "log_items") {
          @Override
          protected List<ScreenEventData> convertRows(final Cursor cursor) {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int _cursorIndexOfDailyTotal = CursorUtil.getColumnIndexOrThrow(cursor, "dailyTotal");
            final int _cursorIndexOfDailyPickups = CursorUtil.getColumnIndexOrThrow(cursor, "dailyPickups");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(cursor, "uploaded");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final List<ScreenEventData> _result = new ArrayList<ScreenEventData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final ScreenEventData _item;
              final int _tmpDailyTotal;
              _tmpDailyTotal = cursor.getInt(_cursorIndexOfDailyTotal);
              final int _tmpDailyPickups;
              _tmpDailyPickups = cursor.getInt(_cursorIndexOfDailyPickups);
              final Integer _tmp;
              if (cursor.isNull(_cursorIndexOfType)) {
                _tmp = null;
              } else {
                _tmp = cursor.getInt(_cursorIndexOfType);
              }
              final ScreenEventType _tmpType;
              _tmpType = __converters.intToScreenEventType(_tmp);
              final boolean _tmpUploaded;
              final int _tmp_1;
              _tmp_1 = cursor.getInt(_cursorIndexOfUploaded);
              _tmpUploaded = _tmp_1 != 0;
              final Long _tmp_2;
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getLong(_cursorIndexOfTimestamp);
              }
              final Timestamp _tmpTimestamp;
              _tmpTimestamp = __converters.millisToTimestamp(_tmp_2);
              _item = new ScreenEventData(_tmpDailyTotal,_tmpDailyPickups,_tmpType,_tmpUploaded,_tmpTimestamp);
              final long _tmpUid;
              // uid is not a constructor argument. It is set afterwards so that rows read back
              // keep their stored id.
              _tmpUid = cursor.getLong(_cursorIndexOfUid);
              _item.setUid(_tmpUid);
              _result.add(_item);
            }
            return _result;
          }
        };

      }
    };
  }

  @Override
  public long countItemsToUpload() {
    // count(*) always yields one row, so the 0 fallback only covers an empty cursor.
    final String _sql = "SELECT count(*) FROM log_items WHERE uploaded = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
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
  public List<ScreenEventData> getScreenEventItemsToUpload(final int limit) {
    // Newest rows with uploaded = 0 come first, capped at limit. In SQLite a negative limit means
    // no cap.
    final String _sql = "SELECT * FROM log_items WHERE uploaded = 0 ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfDailyTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyTotal");
      final int _cursorIndexOfDailyPickups = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyPickups");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<ScreenEventData> _result = new ArrayList<ScreenEventData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScreenEventData _item;
        final int _tmpDailyTotal;
        _tmpDailyTotal = _cursor.getInt(_cursorIndexOfDailyTotal);
        final int _tmpDailyPickups;
        _tmpDailyPickups = _cursor.getInt(_cursorIndexOfDailyPickups);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfType);
        }
        final ScreenEventType _tmpType;
        _tmpType = __converters.intToScreenEventType(_tmp);
        final boolean _tmpUploaded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUploaded);
        _tmpUploaded = _tmp_1 != 0;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final Timestamp _tmpTimestamp;
        _tmpTimestamp = __converters.millisToTimestamp(_tmp_2);
        _item = new ScreenEventData(_tmpDailyTotal,_tmpDailyPickups,_tmpType,_tmpUploaded,_tmpTimestamp);
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DataSource.Factory<Integer, ScreenEventData> getScreenEventsPaged() {
    // Only rows whose stored type code is 0 or 1, as written through the converter.
    final String _sql = "SELECT * FROM log_items where type in (0, 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, ScreenEventData>() {
      @Override
      public LimitOffsetDataSource<ScreenEventData> create() {
        return new LimitOffsetDataSource<ScreenEventData>(__db, _statement, false, "log_items") {
          @Override
          protected List<ScreenEventData> convertRows(final Cursor cursor) {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            final int _cursorIndexOfDailyTotal = CursorUtil.getColumnIndexOrThrow(cursor, "dailyTotal");
            final int _cursorIndexOfDailyPickups = CursorUtil.getColumnIndexOrThrow(cursor, "dailyPickups");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(cursor, "uploaded");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            final List<ScreenEventData> _result = new ArrayList<ScreenEventData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final ScreenEventData _item;
              final int _tmpDailyTotal;
              _tmpDailyTotal = cursor.getInt(_cursorIndexOfDailyTotal);
              final int _tmpDailyPickups;
              _tmpDailyPickups = cursor.getInt(_cursorIndexOfDailyPickups);
              final Integer _tmp;
              if (cursor.isNull(_cursorIndexOfType)) {
                _tmp = null;
              } else {
                _tmp = cursor.getInt(_cursorIndexOfType);
              }
              final ScreenEventType _tmpType;
              _tmpType = __converters.intToScreenEventType(_tmp);
              final boolean _tmpUploaded;
              final int _tmp_1;
              _tmp_1 = cursor.getInt(_cursorIndexOfUploaded);
              _tmpUploaded = _tmp_1 != 0;
              final Long _tmp_2;
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getLong(_cursorIndexOfTimestamp);
              }
              final Timestamp _tmpTimestamp;
              _tmpTimestamp = __converters.millisToTimestamp(_tmp_2);
              _item = new ScreenEventData(_tmpDailyTotal,_tmpDailyPickups,_tmpType,_tmpUploaded,_tmpTimestamp);
              final long _tmpUid;
              _tmpUid = cursor.getLong(_cursorIndexOfUid);
              _item.setUid(_tmpUid);
              _result.add(_item);
            }
            return _result;
          }
        };

      }
    };
  }

  @Override
  public LiveData<Integer> countScreenEventsSince(final LocalDateTime since) {
    // Counts type-0 rows strictly after since, so a timestamp equal to since is left out.
    // timestamp is written by one converter and since is bound by another. The comparison holds
    // only while both give numbers on the same scale.
    final String _sql = "SELECT count(*) FROM log_items WHERE type == 0 AND timestamp > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;

    final Long _tmp;
    _tmp = __converters.localDateTimeToMillis(since);
    // A null here binds NULL, and "timestamp > NULL" is never true, so the count is 0.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // Re-runs whenever log_items changes.
    return __db.getInvalidationTracker().createLiveData(new String[] {"log_items"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
