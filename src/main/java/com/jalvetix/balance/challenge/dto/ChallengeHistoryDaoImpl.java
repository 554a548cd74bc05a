/*
 * Records and looks up the uuids of challenges already seen, through the UuidScanCallback methods.
 * onUuidsFound adds rows, matchesUuid checks one uuid, and clearAll empties the table. Each uuid
 * is bound in the string form that Converters.uuidToString produces.
 */
package com.jalvetix.balance.challenge.dto;

import android.database.Cursor;
import android.os.ParcelUuid;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.util.List;

/**
 * Room data access for challenge_history: the uuids of challenges already seen, one row each.
 */
public final class ChallengeHistoryDaoImpl implements UuidScanCallback {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChallengeHistoryData> __insertionAdapterOfChallengeHistoryData;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final Converters __converters = new Converters();

  public ChallengeHistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChallengeHistoryData = new EntityInsertionAdapter<ChallengeHistoryData>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a uuid that is already stored instead of failing the whole batch, so
        // reporting a uuid again adds nothing.
        return "INSERT OR IGNORE INTO `challenge_history` (`uuid`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChallengeHistoryData value) {
        stmt.bindString(1, __converters.uuidToString(value.getUuid()));
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM challenge_history";
      }
    };
  }

  @Override
  public void onUuidsFound(final List<ChallengeHistoryData> uuids) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list: either every new uuid is committed or, if an
    // exception is thrown, none is. An empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChallengeHistoryData.insert(uuids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public boolean matchesUuid(final ParcelUuid uuid) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM challenge_history WHERE uuid = ?", 1);
    _statement.bindString(1, __converters.uuidToString(uuid));
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A count above zero means the uuid was seen; a cursor with no row also counts as not seen.
      return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    // The DELETE runs in its own transaction, and the shared statement is handed back even if it
    // throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }
}
