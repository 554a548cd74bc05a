/*
 * Stores and reads one row per date in daily_step_data, holding three separate nullable step
 * counts and a change time. saveDailySteps writes a whole row with insert-or-replace. updateSteps,
 * insertSteps and updateFitcareSteps each overwrite one count column plus changeTime on a row that
 * must already exist. Reads come back as a paged factory, a single row by date, or a LiveData list
 * of the dates found in three detail tables. Every write runs in its own transaction on the shared
 * RoomDatabase, and the one Converters instance turns LocalDateTime into the stored long and back
 * on both the write and read paths.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.LocalDateTime;

public final class DailyStepDaoImpl implements DailyStepDao {
  private final RoomDatabase __db;

  /**
   * Writes a full DailyStepData row; if it collides with an existing row on a uniqueness
   * constraint, the old row is deleted and replaced instead of failing, so saving the same key
   * twice keeps only the latest values.
   */
  private final EntityInsertionAdapter<DailyStepData> __insertionAdapterOfDailyStepData;

  /**
   * Used by every bind and read path here to turn LocalDateTime into a long column value and back,
   * so any change to its encoding must stay compatible with rows already stored.
   */
  private final Converters __converters = new Converters();

  /**
   * Each shared statement compiles its UPDATE once and hands it out through acquire; every caller
   * must release it afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePhoneSteps;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFitSteps;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFitcareSteps;

  public DailyStepDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailyStepData = new EntityInsertionAdapter<DailyStepData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `daily_step_data` (`date`,`phoneSteps`,`fitSteps`,`fitcareSteps`,`changeTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DailyStepData value) {
        // Parameters are bound by 1-based position matching the column list in createQuery; a null
        // field becomes SQL NULL rather than a number or string.
        if (value.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDate());
        }

        if (value.getPhoneSteps() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, value.getPhoneSteps());
        }

        if (value.getFitSteps() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, value.getFitSteps());
        }

        if (value.getFitcareSteps() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getFitcareSteps());
        }


        // changeTime is stored as the long the converter returns; when that is null, column 5 is
        // bound as NULL.
        Long _tmp;
        _tmp = DailyStepDaoImpl.this.__converters.localDateTimeToMillis(value.getChangeTime());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }

      }
    };
    this.__preparedStmtOfUpdatePhoneSteps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only changes a row that already exists for the date; when none matches, zero rows change
        // and nothing is inserted, so a new date needs saveDailySteps first.
        final String _query = "UPDATE daily_step_data SET phoneSteps = ?, changeTime = ? WHERE date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFitSteps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is the statement insertSteps uses: it overwrites fitSteps and changeTime on an
        // existing row and never creates a row.
        final String _query = "UPDATE daily_step_data SET fitSteps = ?, changeTime = ? WHERE date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFitcareSteps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE daily_step_data SET fitcareSteps = ?, changeTime = ?  WHERE date = ?";
        return _query;
      }
    };
  }

  @Override
  public void saveDailySteps(final DailyStepData data) {
    // Throws if called inside a suspending transaction; the blocking transaction commits only once
    // setTransactionSuccessful is reached, so an exception from insert rolls the write back in
    // endTransaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDailyStepData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSteps(final String date, final int steps, final LocalDateTime changeDateTime) {
    __db.assertNotSuspendingTransaction();
    // Binds steps at 1, changeTime millis at 2 and date at 3, the order of the placeholders in SET
    // phoneSteps = ?, changeTime = ? WHERE date = ?.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePhoneSteps.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, steps);
    _argIndex = 2;

    final Long _tmp;
    _tmp = __converters.localDateTimeToMillis(changeDateTime);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    // A null date is bound as NULL, and because date = NULL is never true in SQL, the update then
    // touches no row.
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      // The count of updated rows is discarded, so callers cannot tell whether a row for the date
      // existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release happens in finally, after the transaction ends, so the shared statement is
      // returned even when execution throws.
      __preparedStmtOfUpdatePhoneSteps.release(_stmt);
    }
  }

  @Override
  public void insertSteps(final String date, final int steps, final LocalDateTime changeDateTime) {
    __db.assertNotSuspendingTransaction();
    // Same bind-and-execute sequence as updateSteps, but on the statement that writes fitSteps.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFitSteps.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, steps);
    _argIndex = 2;
    final Long _tmp;
    _tmp = __converters.localDateTimeToMillis(changeDateTime);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFitSteps.release(_stmt);
    }
  }

  @Override
  public void updateFitcareSteps(final String date, final int steps, final LocalDateTime changeDateTime) {
    __db.assertNotSuspendingTransaction();
    // Same sequence again, this time writing fitcareSteps.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFitcareSteps.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, steps);
    _argIndex = 2;
    final Long _tmp;
    _tmp = __converters.localDateTimeToMillis(changeDateTime);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFitcareSteps.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, DailyStepData> getDailyStepsPaged() {
    final String _sql = "SELECT * FROM daily_step_data";
    // The query has no ORDER BY, so pages follow SQLite's scan order; this one acquired query is
    // reused by every data source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, DailyStepData>() {
      @Override
      public LimitOffsetDataSource<DailyStepData> create() {
        // Each data source loads pages of the query by limit and offset and is invalidated when
        // daily_step_data changes, after which the paging library asks create() for a fresh one.
        return new LimitOffsetDataSource<DailyStepData>(__db, _statement, false, "daily_step_data") {
          @Override
          protected List<DailyStepData> convertRows(final Cursor cursor) {
            // Column positions are resolved by name once per page; getColumnIndexOrThrow throws if
            // the result lacks a column, so a schema mismatch fails at once.
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfPhoneSteps = CursorUtil.getColumnIndexOrThrow(cursor, "phoneSteps");
            final int _cursorIndexOfFitSteps = CursorUtil.getColumnIndexOrThrow(cursor, "fitSteps");
            final int _cursorIndexOfFitcareSteps = CursorUtil.getColumnIndexOrThrow(cursor, "fitcareSteps");
            final int _cursorIndexOfChangeTime = CursorUtil.getColumnIndexOrThrow(cursor, "changeTime");
            final List<DailyStepData> _result = new ArrayList<DailyStepData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final DailyStepData _item;
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final Integer _tmpPhoneSteps;
              // isNull is checked first so a stored NULL count stays null instead of being read as
              // a number.
              if (cursor.isNull(_cursorIndexOfPhoneSteps)) {
                _tmpPhoneSteps = null;
              } else {
                _tmpPhoneSteps = cursor.getInt(_cursorIndexOfPhoneSteps);
              }
              final Integer _tmpFitSteps;
              if (cursor.isNull(_cursorIndexOfFitSteps)) {
                _tmpFitSteps = null;
              } else {
                _tmpFitSteps = cursor.getInt(_cursorIndexOfFitSteps);
              }
              final Integer _tmpFitcareSteps;
              if (cursor.isNull(_cursorIndexOfFitcareSteps)) {
                _tmpFitcareSteps = null;
              } else {
                _tmpFitcareSteps = cursor.getInt(_cursorIndexOfFitcareSteps);
              }
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfChangeTime)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfChangeTime);
              }
              final LocalDateTime _tmpChangeTime;
              // A NULL changeTime reaches the converter as null, and the converter's result for
              // null becomes the item's changeTime.
              _tmpChangeTime = __converters.millisToLocalDateTime(_tmp);
              _item = new DailyStepData(_tmpDate,_tmpPhoneSteps,_tmpFitSteps,_tmpFitcareSteps,_tmpChangeTime);
              _result.add(_item);
            }
            return _result;
          }
        };

      }
    };
  }

  @Override
  public DailyStepData getDailyStepsByDate(final String date) {
    final String _sql = "SELECT * FROM daily_step_data WHERE date = ?";
    // Acquires a pooled query with one argument slot; it is released in finally together with the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    DailyStepData _result = null;
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfPhoneSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneSteps");
      final int _cursorIndexOfFitSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "fitSteps");
      final int _cursorIndexOfFitcareSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "fitcareSteps");
      final int _cursorIndexOfChangeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "changeTime");
      // Only the first matching row is read; with no match the method returns null, which is also
      // the result for a null date because date = NULL matches nothing.
      if(_cursor.moveToFirst()) {
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final Integer _tmpPhoneSteps;
        if (_cursor.isNull(_cursorIndexOfPhoneSteps)) {
          _tmpPhoneSteps = null;
        } else {
          _tmpPhoneSteps = _cursor.getInt(_cursorIndexOfPhoneSteps);
        }
        final Integer _tmpFitSteps;
        if (_cursor.isNull(_cursorIndexOfFitSteps)) {
          _tmpFitSteps = null;
        } else {
          _tmpFitSteps = _cursor.getInt(_cursorIndexOfFitSteps);
        }
        final Integer _tmpFitcareSteps;
        if (_cursor.isNull(_cursorIndexOfFitcareSteps)) {
          _tmpFitcareSteps = null;
        } else {
          _tmpFitcareSteps = _cursor.getInt(_cursorIndexOfFitcareSteps);
        }
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfChangeTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfChangeTime);
        }
        final LocalDateTime _tmpChangeTime;
        _tmpChangeTime = __converters.millisToLocalDateTime(_tmp);
        _result = new DailyStepData(_tmpDate,_tmpPhoneSteps,_tmpFitSteps,_tmpFitcareSteps,_tmpChangeTime);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<String>> getDates() {
    // UNION already drops duplicate dateString values across the three tables and the outer
    // DISTINCT repeats that; there is no ORDER BY, so the list order is not fixed.
    final String _sql = "\n"
            + "        SELECT DISTINCT dateString FROM (\n"
            + "            SELECT DISTINCT dateString FROM phone_step_details UNION  \n"
            + "            SELECT DISTINCT dateString FROM fit_step_details UNION\n"
            + "            SELECT DISTINCT dateString FROM fitcare_step_details\n"
            + "        )\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData reruns the query whenever any of the three listed tables is invalidated; the
    // query is shared by all reruns and released only in finalize, when the callable is collected.
    return __db.getInvalidationTracker().createLiveData(new String[] {"phone_step_details","fit_step_details","fitcare_step_details"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // Column 0 is the only selected column, dateString.
            _item = _cursor.getString(0);
            _result.add(_item);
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
