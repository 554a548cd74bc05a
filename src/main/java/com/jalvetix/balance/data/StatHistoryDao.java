/*
 * Keeps per-date summary stats in history_stats: durations, pickups and step counts. insert and
 * insertLogs write through one insert-or-replace adapter, each in its own transaction. getHistory
 * returns a LiveData of the newest rows that refreshes when the table changes, and a prepared
 * DELETE statement is held for clearing the whole table.
 */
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

public final class StatHistoryDao implements ActivityLogDao2 {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StatHistoryLogItem> __insertionAdapterOfStatHistoryLogItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StatHistoryDao(final RoomDatabase __db) {
    this.__db = __db;
    // A row conflicting on a uniqueness constraint is deleted and replaced, so inserting stats
    // again for the same key overwrites them; column names, activtySteps included, must match the
    // table exactly.
    this.__insertionAdapterOfStatHistoryLogItem = new EntityInsertionAdapter<StatHistoryLogItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `history_stats` (`date`,`activityDuration`,`screenDuration`,`pickups`,`movementDuration`,`activtySteps`,`movementSteps`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StatHistoryLogItem value) {
        if (value.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDate());
        }
        // The six numeric values are bound directly with bindLong, with no NULL branch.
        statement.bindLong(2, value.getActivityDuration());
        statement.bindLong(3, value.getScreenDuration());
        statement.bindLong(4, value.getPickups());
        statement.bindLong(5, value.getMovementDuration());
        statement.bindLong(6, value.getActivtySteps());
        statement.bindLong(7, value.getMovementSteps());
      }
    };
    // Compiled once and reused through acquire and release; executing it removes every row of
    // history_stats.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history_stats";
        return _query;
      }
    };
  }

  @Override
  public void insert(final StatHistoryLogItem item) {
    __db.assertNotSuspendingTransaction();
    // Commits only after setTransactionSuccessful; a failing insert is rolled back by
    // endTransaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatHistoryLogItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLogs(final List<StatHistoryLogItem> items) {
    __db.assertNotSuspendingTransaction();
    // All items go in one transaction, so if any insert throws, none of the list is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatHistoryLogItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<StatHistoryLogItem>> getHistory(final int limit) {
    // date is sorted as text, so newest-first holds only if the stored date strings sort in the
    // same order as the dates they name; limit is bound once for the life of the LiveData.
    final String _sql = "SELECT * FROM history_stats ORDER BY date DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The LiveData recomputes whenever history_stats is invalidated, for example after insert or
    // insertLogs.
    return __db.getInvalidationTracker().createLiveData(new String[] {"history_stats"}, false, new Callable<List<StatHistoryLogItem>>() {
      @Override
      public List<StatHistoryLogItem> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfActivityDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "activityDuration");
          final int _cursorIndexOfScreenDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "screenDuration");
          final int _cursorIndexOfPickups = CursorUtil.getColumnIndexOrThrow(_cursor, "pickups");
          final int _cursorIndexOfMovementDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "movementDuration");
          final int _cursorIndexOfActivtySteps = CursorUtil.getColumnIndexOrThrow(_cursor, "activtySteps");
          final int _cursorIndexOfMovementSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "movementSteps");
          // Every numeric column is read with getInt and no NULL check, matching the int
          // constructor arguments.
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

      // The bound query lives as long as the callable and is released when it is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
