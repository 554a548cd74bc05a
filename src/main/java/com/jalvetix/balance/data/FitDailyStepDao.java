/*
 * Persists FitDailyStepData rows in fit_daily_step_items and exposes them as a paged source.
 * insert writes one row with insert-or-replace inside a transaction, and getFitDailySteps maps
 * each row back, using the shared Converters to turn changeTime between LocalDateTime and a stored
 * long.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public final class FitDailyStepDao implements FitDailyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FitDailyStepData> __insertionAdapterOfFitDailyStepData;

  private final Converters __converters = new Converters();

  public FitDailyStepDao(final RoomDatabase __db) {
    this.__db = __db;
    // A row conflicting on a uniqueness constraint is replaced. steps is bound as a number with no
    // NULL branch, while date and changeTime may be bound as NULL.
    this.__insertionAdapterOfFitDailyStepData = new EntityInsertionAdapter<FitDailyStepData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `fit_daily_step_items` (`date`,`steps`,`changeTime`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FitDailyStepData value) {
        if (value.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDate());
        }
        statement.bindLong(2, value.getSteps());

        final Long _tmp;
        _tmp = __converters.localDateTimeToMillis(value.getChangeTime());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final FitDailyStepData data) {
    // The insert commits only after setTransactionSuccessful; if it throws, endTransaction rolls
    // it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFitDailyStepData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataSource.Factory<Integer, FitDailyStepData> getFitDailySteps() {
    final String _sql = "SELECT * FROM fit_daily_step_items";
    // No ORDER BY, so rows are paged in SQLite's scan order; each data source is invalidated when
    // fit_daily_step_items changes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, FitDailyStepData>() {
      @Override
      public LimitOffsetDataSource<FitDailyStepData> create() {
        return new LimitOffsetDataSource<FitDailyStepData>(__db, _statement, false, "fit_daily_step_items") {
          @Override
          protected List<FitDailyStepData> convertRows(final Cursor cursor) {
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(cursor, "steps");
            final int _cursorIndexOfChangeTime = CursorUtil.getColumnIndexOrThrow(cursor, "changeTime");
            final List<FitDailyStepData> _result = new ArrayList<FitDailyStepData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final FitDailyStepData _item;
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final int _tmpSteps;
              // steps is read as a plain int with no NULL check, matching the primitive
              // constructor argument, while changeTime keeps a stored NULL as null.
              _tmpSteps = cursor.getInt(_cursorIndexOfSteps);
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfChangeTime)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfChangeTime);
              }
              final LocalDateTime _tmpChangeTime;
              // changeTime goes back through the same converter used when binding, so both
              // directions must agree on the encoding.
              _tmpChangeTime = __converters.millisToLocalDateTime(_tmp);
              _item = new FitDailyStepData(_tmpDate,_tmpSteps,_tmpChangeTime);
              _result.add(_item);
            }
            return _result;
          }
        };

      }
    };
  }
}
