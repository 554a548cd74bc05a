/*
 * Stores a wristband's daily step total in fitcare_daily_step_data. The constructor prepares one
 * insert adapter bound to the given database, and insert runs that adapter inside its own
 * transaction, replacing any row whose key conflicts.
 */
package com.jalvetix.balance.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room data access for fitcare_daily_step_data, one row per date holding the wristband's step
 * count and a change time.
 */
public final class FitcareDailyStepDaoImpl implements FitcareDailyStepDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FitcareDailyStep> __insertionAdapterOfFitcareDailyStep;

  private final Converters __converters = new Converters();

  public FitcareDailyStepDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFitcareDailyStep = new EntityInsertionAdapter<FitcareDailyStep>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes the conflicting row before inserting, so a second total for the same
        // date overwrites the first.
        return "INSERT OR REPLACE INTO `fitcare_daily_step_data` (`date`,`deviceId`,`steps`,`changeTime`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FitcareDailyStep value) {
        stmt.bindString(1, value.getDate());
        stmt.bindString(2, value.getDeviceId());
        stmt.bindLong(3, value.getSteps());
        // The change time is converted to epoch millis; a null result binds SQL NULL instead of a
        // number.
        final Long _tmp = __converters.localDateTimeToMillis(value.getChangeTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final FitcareDailyStep step) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFitcareDailyStep.insert(step);
      __db.setTransactionSuccessful();
    } finally {
      // Ending without setTransactionSuccessful, as when the insert throws, rolls the write back.
      __db.endTransaction();
    }
  }
}
