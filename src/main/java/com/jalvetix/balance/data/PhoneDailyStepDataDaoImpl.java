package com.jalvetix.balance.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for phone_daily_step_data, with one row per date holding a step count and a
 * change time.
 */
public final class PhoneDailyStepDataDaoImpl implements PhoneDailyStepDao {
  private final androidx.room.j_2 __db;

  private final androidx.room.c<PhoneDailyStepData> __insertionAdapterOfPhoneDailyStepData;

  private final Converters __converters = new Converters();

  public PhoneDailyStepDataDaoImpl(androidx.room.j_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhoneDailyStepData = new androidx.room.c<PhoneDailyStepData>(__db) {
      @Override
      public String d() {
        // INSERT OR REPLACE means a second write for a key that already exists overwrites the old
        // row instead of failing.
        return "INSERT OR REPLACE INTO `phone_daily_step_data` (`date`,`steps`,`changeTime`) VALUES (?,?,?)";
      }

      @Override
      public void g(e.t.a.f_2 stmt, PhoneDailyStepData value) {
        // A null date is bound as SQL NULL rather than throwing.
        if (value.getDate() == null) {
          stmt.D(1);
        } else {
          stmt.u(1, value.getDate());
        }
        stmt.e0(2, value.getSteps());
        final Long _tmp;
        _tmp = __converters.localDateTimeToMillis(value.getChangeTime());
        if (_tmp == null) {
          stmt.D(3);
        } else {
          stmt.e0(3, _tmp);
        }
      }
    };
  }

  @Override
  public void insertPhoneDailyStep(PhoneDailyStepData data) {
    // The write happens in a transaction that commits only if the adapter call returns normally.
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfPhoneDailyStepData.i(data);
      __db.u();
    } finally {
      __db.g();
    }
  }

  @Override
  public e.r.d_2.a<Integer, PhoneDailyStepData> getDailyStepFactory() {
    // This query has no filter and no ORDER BY, so the page order is whatever SQLite returns.
    final String _sql = "SELECT * FROM phone_daily_step_data";
    final androidx.room.m_2 _statement = androidx.room.m_2.h(_sql, 0);
    return new e.r.d_2.a<Integer, PhoneDailyStepData>() {
      @Override
      public androidx.room.t.a<PhoneDailyStepData> a() {
        return new androidx.room.t.a<PhoneDailyStepData>(__db, _statement, false, new String[] {"phone_daily_step_data"}) {
          @Override
          protected List<PhoneDailyStepData> m(Cursor cursor) {
            final int _cursorIndexOfDate = androidx.room.u.b.c(cursor, "date");
            final int _cursorIndexOfSteps = androidx.room.u.b.c(cursor, "steps");
            final int _cursorIndexOfChangeTime = androidx.room.u.b.c(cursor, "changeTime");
            final List<PhoneDailyStepData> _result = new ArrayList<PhoneDailyStepData>(cursor.getCount());
            while (cursor.moveToNext()) {
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final int _tmpSteps;
              _tmpSteps = cursor.getInt(_cursorIndexOfSteps);
              final l.c.a.g_2 _tmpChangeTime;
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfChangeTime)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfChangeTime);
              }
              // A NULL changeTime column is passed to the converter as a null Long.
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
