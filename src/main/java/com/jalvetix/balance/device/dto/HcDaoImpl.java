/*
 * Keeps a local copy of hc groups, their members and their devices in three tables. Inserts go
 * through three replacing insert adapters, batched by insertAll in a single transaction. Deletes
 * and the member seconds update go through shared statements prepared in the constructor and run
 * by execute, which binds long arguments in order. getMembers hands back LiveData that requeries
 * hc_members whenever that table changes. Each write method opens and commits its own transaction,
 * so two calls such as deleteMembers then insertMembers commit separately.
 */
package com.jalvetix.balance.device.dto;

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
 * Room data access for the hc, hc_members and hc_devices tables. Inserts replace the row of the
 * same key; each write runs in its own transaction.
 */
public final class HcDaoImpl implements DeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HcBaseData> __insertionAdapterOfHcBaseData;

  private final EntityInsertionAdapter<HcMemberData> __insertionAdapterOfHcMemberData;

  private final EntityInsertionAdapter<HcDeviceData> __insertionAdapterOfHcDeviceData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDevicesOfHc;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMembersOfHc;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHc;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDevices;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMembers;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllHcs;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMemberSeconds;

  private final Converters __converters = new Converters();

  public HcDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHcBaseData = new EntityInsertionAdapter<HcBaseData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites every column of a stored hc that has the same key.
        return "INSERT OR REPLACE INTO `hc` (`id`,`name`,`secondsPerDay`,`remainingSeconds`,`isModerator`,`moderatorId`,`moderatorNick`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HcBaseData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindLong(3, value.getSecondsPerDay());
        stmt.bindLong(4, value.getRemainingSeconds());
        // SQLite has no boolean type, so isModerator is stored as 1 or 0.
        stmt.bindLong(5, value.isModerator() ? 1 : 0);
        stmt.bindLong(6, value.getModeratorId());
        stmt.bindString(7, value.getModeratorNick());
      }
    };
    this.__insertionAdapterOfHcMemberData = new EntityInsertionAdapter<HcMemberData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hc_members` (`userId`,`hcId`,`nick`,`secondsPerDay`,`profileImageUrl`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HcMemberData value) {
        stmt.bindLong(1, value.getUserId());
        stmt.bindLong(2, value.getHcId());
        stmt.bindString(3, value.getNick());
        stmt.bindLong(4, value.getSecondsPerDay());
        // Only the profile image URL may be null here; the other text columns are bound with
        // bindString directly.
        if (value.getProfileImageUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProfileImageUrl());
        }
      }
    };
    this.__insertionAdapterOfHcDeviceData = new EntityInsertionAdapter<HcDeviceData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hc_devices` (`deviceId`,`hcId`,`name`,`state`,`shutdownAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HcDeviceData value) {
        stmt.bindLong(1, value.getDeviceId());
        stmt.bindLong(2, value.getHcId());
        stmt.bindString(3, value.getName());
        stmt.bindString(4, value.getState());
        // shutdownAt becomes epoch millis, or SQL NULL when the converter returns null.
        final Long _tmp = __converters.localDateTimeToMillis(value.getShutdownAt());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteDevicesOfHc = statement(__db, "DELETE FROM hc_devices WHERE hcId = ?");
    this.__preparedStmtOfDeleteMembersOfHc = statement(__db, "DELETE FROM hc_members WHERE hcId = ?");
    this.__preparedStmtOfDeleteHc = statement(__db, "DELETE FROM hc WHERE id = ?");
    this.__preparedStmtOfDeleteAllDevices = statement(__db, "DELETE FROM hc_devices");
    this.__preparedStmtOfDeleteAllMembers = statement(__db, "DELETE FROM hc_members");
    this.__preparedStmtOfDeleteAllHcs = statement(__db, "DELETE FROM hc");
    this.__preparedStmtOfUpdateMemberSeconds = statement(__db, "UPDATE hc_members SET secondsPerDay = ? WHERE hcId = ? AND userId = ?");
  }

  /**
   * Wraps fixed SQL in a SharedSQLiteStatement, which compiles once and is reused: acquire hands
   * out the compiled statement and release lets the next call reuse it.
   */
  private static SharedSQLiteStatement statement(RoomDatabase db, final String sql) {
    return new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
  }

  /**
   * Binds the arguments in order, runs the statement in a transaction and returns the number of
   * rows changed.
   */
  private int execute(SharedSQLiteStatement statement, long... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    // Arguments bind to the ? placeholders in order, starting at 1; the delete-all statements pass
    // none.
    for (int _i = 0; _i < args.length; _i++) {
      _stmt.bindLong(_i + 1, args[_i]);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release runs after the transaction ends, in finally, so the shared statement is returned
      // even when the update throws.
      statement.release(_stmt);
    }
  }

  /**
   * All items go in one transaction, so a failure part way rolls back the whole list; the returned
   * row ids follow the input order.
   */
  private <T> List<Long> insertAll(EntityInsertionAdapter<T> adapter, List<T> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = adapter.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertDevices(final List<HcDeviceData> devices) {
    return insertAll(__insertionAdapterOfHcDeviceData, devices);
  }

  @Override
  public List<Long> insertMembers(final List<HcMemberData> members) {
    return insertAll(__insertionAdapterOfHcMemberData, members);
  }

  @Override
  public List<Long> insertHcs(final List<HcBaseData> hcs) {
    return insertAll(__insertionAdapterOfHcBaseData, hcs);
  }

  @Override
  public long updateHcBase(final HcBaseData hcData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the replacing insert, so an hc that isn't stored yet is created rather than skipped;
      // the return is the row id of the written row.
      long _result = __insertionAdapterOfHcBaseData.insertAndReturnId(hcData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDevices(final int hcId) {
    // The int hcId widens to the long that execute binds.
    execute(__preparedStmtOfDeleteDevicesOfHc, hcId);
  }

  @Override
  public void deleteMembers(final int hcId) {
    execute(__preparedStmtOfDeleteMembersOfHc, hcId);
  }

  @Override
  public void deleteDevices() {
    // No arguments: the statement has no placeholder and empties hc_devices.
    execute(__preparedStmtOfDeleteAllDevices);
  }

  @Override
  public void deleteMembers() {
    execute(__preparedStmtOfDeleteAllMembers);
  }

  @Override
  public void deleteHc(final int id) {
    execute(__preparedStmtOfDeleteHc, id);
  }

  @Override
  public void deleteHcs() {
    execute(__preparedStmtOfDeleteAllHcs);
  }

  @Override
  public int updateMemberSeconds(final int userId, final int hcId, final int secondsPerDay) {
    // Arguments follow the placeholder order, not the parameter order: updateMemberSeconds(5, 3,
    // 1800) binds secondsPerDay = 1800, hcId = 3 and userId = 5, and returns how many rows
    // changed, 0 when that member isn't stored.
    return execute(__preparedStmtOfUpdateMemberSeconds, secondsPerDay, hcId, userId);
  }

  @Override
  public LiveData<List<HcMemberData>> getMembers(final int hcId) {
    // The statement is acquired and bound once when the LiveData is made; every rerun reuses it
    // and lists the newest userId first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hc_members WHERE hcId = ? ORDER BY userId DESC", 1);
    _statement.bindLong(1, hcId);
    // true makes Room treat the query as transactional, matching the transaction opened explicitly
    // below, and it is rerun whenever hc_members is written.
    return __db.getInvalidationTracker().createLiveData(new String[] {"hc_members"}, true, new Callable<List<HcMemberData>>() {
      @Override
      public List<HcMemberData> call() {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfHcId = CursorUtil.getColumnIndexOrThrow(_cursor, "hcId");
            final int _cursorIndexOfNick = CursorUtil.getColumnIndexOrThrow(_cursor, "nick");
            final int _cursorIndexOfSecondsPerDay = CursorUtil.getColumnIndexOrThrow(_cursor, "secondsPerDay");
            final int _cursorIndexOfProfileImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profileImageUrl");
            final List<HcMemberData> _result = new ArrayList<HcMemberData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              // getString returns null for a NULL profile image URL, matching how the insert
              // stores it.
              _result.add(new HcMemberData(_cursor.getInt(_cursorIndexOfUserId),_cursor.getInt(_cursorIndexOfHcId),_cursor.getString(_cursorIndexOfNick),_cursor.getInt(_cursorIndexOfSecondsPerDay),_cursor.getString(_cursorIndexOfProfileImageUrl)));
            }
            // The read-only transaction is marked successful so it ends without a rollback.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The statement goes back to Room's pool only when this callable is garbage-collected, since
      // the LiveData may rerun it at any time.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
