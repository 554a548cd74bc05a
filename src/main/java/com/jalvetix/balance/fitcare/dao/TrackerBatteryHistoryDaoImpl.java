/*
 * Stores battery level readings in fitcare_tracker_battery_history and pages them back out through
 * Room. The constructor builds one insertion adapter that writes a reading's date, tracker, level
 * and insert time, with the time turned into a nullable Long by Converters. Reads go through a
 * paging DataSource.Factory; its sources fetch the table a page at a time and map each row back
 * into TrackerBatteryHistoryData with the same converter.
 */
package com.jalvetix.balance.fitcare.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackerBatteryHistoryDaoImpl implements PeriodDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TrackerBatteryHistoryData> __insertionAdapterOfTrackerBatteryHistoryData;

  private final Converters __converters = new Converters();

  public TrackerBatteryHistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerBatteryHistoryData = new EntityInsertionAdapter<TrackerBatteryHistoryData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that conflicts on a uniqueness constraint and
        // inserts this one in its place, so repeated inserts for the same key keep only the latest
        // reading.
        return "INSERT OR REPLACE INTO `fitcare_tracker_battery_history` (`date`,`tracker`,`level`,`insertTime`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerBatteryHistoryData value) {
        if (value.getDate() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDate());
        }
        if (value.getTracker() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTracker());
        }
        stmt.bindLong(3, value.getLevel());
        // A null timestamp from the converter is stored as SQL NULL.
        final Long _tmp = __converters.fromTimestamp(value.getInsertTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final TrackerBatteryHistoryData history) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs inside a transaction, so a failed insert is rolled back; no row id is returned.
      __insertionAdapterOfTrackerBatteryHistoryData.insert(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataSource.Factory<Integer, TrackerBatteryHistoryData> getPagingFactory() {
    final String _sql = "SELECT * FROM fitcare_tracker_battery_history";
    // The query is acquired once and shared by every data source this factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, TrackerBatteryHistoryData>() {
      @Override
      public LimitOffsetDataSource<TrackerBatteryHistoryData> create() {
        // LimitOffsetDataSource adds LIMIT and OFFSET for each page and watches the named table. A
        // change to that table invalidates the source, and paging then creates a fresh one. With
        // no ORDER BY, page order follows SQLite's scan order.
        return new LimitOffsetDataSource<TrackerBatteryHistoryData>(__db, _statement, false, "fitcare_tracker_battery_history") {
          @Override
          protected List<TrackerBatteryHistoryData> convertRows(Cursor cursor) {
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfTracker = CursorUtil.getColumnIndexOrThrow(cursor, "tracker");
            final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(cursor, "level");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(cursor, "insertTime");
            final List<TrackerBatteryHistoryData> _result = new ArrayList<TrackerBatteryHistoryData>(cursor.getCount());
            while(cursor.moveToNext()) {
              final String _tmpDate;
              _tmpDate = cursor.getString(_cursorIndexOfDate);
              final String _tmpTracker;
              _tmpTracker = cursor.getString(_cursorIndexOfTracker);
              final int _tmpLevel;
              _tmpLevel = cursor.getInt(_cursorIndexOfLevel);
              final Long _tmp;
              // Checked before getLong, so NULL reaches the converter as null rather than as 0.
              if (cursor.isNull(_cursorIndexOfInsertTime)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfInsertTime);
              }
              final Timestamp _tmpInsertTime;
              _tmpInsertTime = __converters.toTimestamp(_tmp);
              final TrackerBatteryHistoryData _item = new TrackerBatteryHistoryData(_tmpDate,_tmpTracker,_tmpLevel,_tmpInsertTime);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
