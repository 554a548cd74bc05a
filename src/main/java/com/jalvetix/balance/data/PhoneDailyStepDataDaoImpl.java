/*
 * Stores PhoneDailyStepData rows in the phone_daily_step_data table and pages through them. It
 * converts changeTime between LocalDateTime and a Long through a Converters instance. Each insert
 * runs in its own transaction, and the paging factory re-reads the table when that table changes.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class PhoneDailyStepDataDaoImpl implements PhoneDailyStepDao {
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<PhoneDailyStepData> __insertionAdapterOfPhoneDailyStepData;

  private final Converters __converters = new Converters();

  public PhoneDailyStepDataDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhoneDailyStepData = new androidx.room.EntityInsertionAdapter<PhoneDailyStepData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that breaks a uniqueness constraint deletes the existing row and
        // takes its place, rather than failing. No uid is bound, so rows are identified only by
        // the three listed columns.
        return "INSERT OR REPLACE INTO `phone_daily_step_data` (`date`,`steps`,`changeTime`) VALUES (?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PhoneDailyStepData value) {
        if (value.getDate() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDate());
        }
        stmt.bindLong(2, value.getSteps());
        final Long _tmp;
        // changeTime goes through the LocalDateTime converter rather than the Timestamp one used
        // by the other tables; a null result is stored as NULL.
        _tmp = __converters.localDateTimeToMillis(value.getChangeTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(PhoneDailyStepData data) {
    // The replace-or-insert runs in its own transaction, which rolls back in finally if it throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhoneDailyStepData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, PhoneDailyStepData> getDailyStepFactory() {
    // Every row is paged with no ORDER BY, so the query does not fix the page order.
    final String _sql = "SELECT * FROM phone_daily_step_data";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    return new androidx.paging.DataSource.Factory<Integer, PhoneDailyStepData>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<PhoneDailyStepData> create() {
        return new androidx.room.paging.LimitOffsetDataSource<PhoneDailyStepData>(__db, _statement, false, new String[] {"phone_daily_step_data"}) {
          @Override
          protected List<PhoneDailyStepData> convertRows(Cursor cursor) {
            final int _cursorIndexOfDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfSteps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "steps");
            final int _cursorIndexOfChangeTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "changeTime");
            final List<PhoneDailyStepData> _result = new ArrayList<PhoneDailyStepData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final int _tmpSteps;
              _tmpSteps = cursor.getInt(_cursorIndexOfSteps);
              final org.threeten.bp.LocalDateTime _tmpChangeTime;
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfChangeTime)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfChangeTime);
              }
              // A NULL changeTime is passed to the converter as null, not read as a number,
              // matching how it was bound on insert.
              _tmpChangeTime = __converters.millisToLocalDateTime(_tmp);
              final PhoneDailyStepData _item = new PhoneDailyStepData(_tmpDate,_tmpSteps,_tmpChangeTime);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
