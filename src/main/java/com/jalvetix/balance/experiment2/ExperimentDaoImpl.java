/*
 * Stores experiments in one table. The constructor builds a replacing insert adapter and a shared
 * delete-all statement. insertAll writes a list in one transaction, deleteAll empties the table,
 * and getAll returns LiveData that requeries every row whenever experiments changes. Dates pass
 * through Converters as epoch millis in both directions.
 */
package com.jalvetix.balance.experiment2;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the experiments table; start and end dates are stored as epoch millis.
 */
public final class ExperimentDaoImpl implements ExperimentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ExperimentData> __insertionAdapterOfExperimentData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final Converters __converters = new Converters();

  public ExperimentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExperimentData = new EntityInsertionAdapter<ExperimentData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE keyed on the string id: inserting an experiment whose id is already stored
        // overwrites all its columns.
        return "INSERT OR REPLACE INTO `experiments` (`id`,`type`,`description`,`startDate`,`endDate`,`infoUri`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ExperimentData value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getType());
        stmt.bindString(3, value.getDescription());
        // Start and end dates are bound as the epoch millis returned by timestampToMillis; getAll
        // turns them back with millisToTimestamp.
        stmt.bindLong(4, __converters.timestampToMillis(value.getStartDate()));
        stmt.bindLong(5, __converters.timestampToMillis(value.getEndDate()));
        stmt.bindString(6, value.getInfoUri());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM experiments";
      }
    };
  }

  @Override
  public List<Long> insertAll(final List<ExperimentData> experiments) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction; the returned row ids follow the list order.
      List<Long> _result = __insertionAdapterOfExperimentData.insertAndReturnIdsList(experiments);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, after the
    // transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded; an empty table is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ExperimentData>> getAll() {
    // A query with no arguments, acquired once and reused for every rerun of the LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM experiments", 0);
    // false means each rerun reads without a transaction; the query has no ORDER BY, so row order
    // is whatever SQLite returns.
    return __db.getInvalidationTracker().createLiveData(new String[] {"experiments"}, false, new Callable<List<ExperimentData>>() {
      @Override
      public List<ExperimentData> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfInfoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "infoUri");
          final List<ExperimentData> _result = new ArrayList<ExperimentData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Dates are read with getLong and converted back to timestamps, in the positions the
            // constructor takes them.
            _result.add(new ExperimentData(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfType),_cursor.getString(_cursorIndexOfDescription),__converters.millisToTimestamp(_cursor.getLong(_cursorIndexOfStartDate)),__converters.millisToTimestamp(_cursor.getLong(_cursorIndexOfEndDate)),_cursor.getString(_cursorIndexOfInfoUri)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool once the callable is garbage-collected.
        _statement.release();
      }
    });
  }
}
