package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes history_stats: per-date durations, pickups and step totals.
 */
public final class StatHistoryDao implements ActivityLogDao2 {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StatHistoryLogItem> __insertionAdapterOfStatHistoryLogItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StatHistoryDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatHistoryLogItem = new EntityInsertionAdapter<StatHistoryLogItem>(__db) {
      @Override
      public String d() {
        // The column name activtySteps must match the table as spelled. Binding positions follow
        // this column list.
        return "INSERT OR REPLACE INTO `history_stats` (`date`,`activityDuration`,`screenDuration`,`pickups`,`movementDuration`,`activtySteps`,`movementSteps`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StatHistoryLogItem value) {
        if (value.c() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.c());
        }
        // The getter letters do not follow column order. Only the position decides which column a
        // value lands in.
        statement.bindLong(2, value.a());
        statement.bindLong(3, value.g());
        statement.bindLong(4, value.f());
        statement.bindLong(5, value.d());
        statement.bindLong(6, value.b());
        statement.bindLong(7, value.e());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM history_stats";
        return _query;
      }
    };
  }

  @Override
  public void c(final StatHistoryLogItem item) {
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfStatHistoryLogItem.i(item);
      __db.u();
    } finally {
      __db.g();
    }
  }

  @Override
  public void a(final List<StatHistoryLogItem> items) {
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfStatHistoryLogItem.h(items);
      __db.u();
    } finally {
      __db.g();
    }
  }

  @Override
  public LiveData<List<StatHistoryLogItem>> b(final int limit) {
    // date is sorted as text, so newest-first holds only while date strings sort like dates, for
    // example a fixed-width year-month-day form. In SQLite a negative limit returns every row.
    final String _sql = "SELECT * FROM history_stats ORDER BY date DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Re-runs whenever history_stats changes.
    return __db.i().createLiveData(new String[] {"history_stats"}, false, new Callable<List<StatHistoryLogItem>>() {
      @Override
      public List<StatHistoryLogItem> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.c(_cursor, "date");
          final int _cursorIndexOfActivityDuration = CursorUtil.c(_cursor, "activityDuration");
          final int _cursorIndexOfScreenDuration = CursorUtil.c(_cursor, "screenDuration");
          final int _cursorIndexOfPickups = CursorUtil.c(_cursor, "pickups");
          final int _cursorIndexOfMovementDuration = CursorUtil.c(_cursor, "movementDuration");
          final int _cursorIndexOfActivtySteps = CursorUtil.c(_cursor, "activtySteps");
          final int _cursorIndexOfMovementSteps = CursorUtil.c(_cursor, "movementSteps");
          final List<StatHistoryLogItem> _result = new ArrayList<StatHistoryLogItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StatHistoryLogItem _item;
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final int _tmpActivityDuration;
            _tmpActivityDuration = _cursor.getInt(_cursorIndexOfActivityDuration);
            final int _tmpScreenDuration;
            _tmpScreenDuration = _cursor.getInt(_cursorIndexOfScreenDuration);
            final int _tmpPickups;
            _tmpPickups = _cursor.getInt(_cursorIndexOfPickups);
            final int _tmpMovementDuration;
            _tmpMovementDuration = _cursor.getInt(_cursorIndexOfMovementDuration);
            final int _tmpActivtySteps;
            _tmpActivtySteps = _cursor.getInt(_cursorIndexOfActivtySteps);
            final int _tmpMovementSteps;
            _tmpMovementSteps = _cursor.getInt(_cursorIndexOfMovementSteps);
            _item = new StatHistoryLogItem(_tmpDate,_tmpActivityDuration,_tmpScreenDuration,_tmpPickups,_tmpMovementDuration,_tmpActivtySteps,_tmpMovementSteps);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only at finalize, because the LiveData may run the query any number of times.
      @Override
      protected void finalize() {
        _statement.M();
      }
    });
  }
}
