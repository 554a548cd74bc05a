/*
 * Stores and reads app configuration through Room: four insertion adapters are built once in the
 * constructor over the shared RoomDatabase and write with INSERT OR REPLACE into seen_messages,
 * app_config, app_urls and modal_messages. Each insert method wraps one adapter call in its own
 * transaction. Each read method acquires a pooled RoomSQLiteQuery, runs it through DBUtil.query,
 * maps columns by name into new model objects, then closes the cursor and releases the statement
 * in finally. The two message tables are linked at read time: storing a SeenMessageData with a
 * message's id and version removes that message from later getModalMessages results. Every call
 * first runs assertNotSuspendingTransaction.
 */
package com.jalvetix.balance.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.config.model.ConfigAppUrlData;
import com.jalvetix.balance.config.model.ConfigData;
import com.jalvetix.balance.config.model.ModalMessageData;
import com.jalvetix.balance.config.model.SeenMessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FitStepDao over the RoomDatabase passed to the constructor; its only state is that
 * database and the four adapters, none of which change after construction.
 */
public final class AppConfigDaoImpl implements FitStepDao {
  /**
   * One database handle is shared by the adapters, which compile their INSERT statements against
   * it, and by every query and transaction in this class.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SeenMessageData> __insertionAdapterOfSeenMessageData;

  private final EntityInsertionAdapter<ConfigData> __insertionAdapterOfConfigData;

  private final EntityInsertionAdapter<ConfigAppUrlData> __insertionAdapterOfConfigAppUrlData;

  private final EntityInsertionAdapter<ModalMessageData> __insertionAdapterOfModalMessageData;

  public AppConfigDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that conflicts with a stored row on a primary or unique key
    // replaces that row instead of failing the insert.
    this.__insertionAdapterOfSeenMessageData = new EntityInsertionAdapter<SeenMessageData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `seen_messages` (`id`,`version`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SeenMessageData value) {
        // The id and version are bound with bindLong, so the int values are widened to long;
        // positions 1 and 2 follow the column order written in the query string.
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getVersion());
      }
    };
    // There are eleven placeholders, and bind fills positions 1 to 11 in the same order as the
    // column list, so adding a column means changing both places together.
    this.__insertionAdapterOfConfigData = new EntityInsertionAdapter<ConfigData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `app_config` (`id`,`defaultScreenMinutesGoal`,`defaultPickupsGoal`,`defaultMovementMinutesGoal`,`defaultActiveMinutesGoal`,`defaultMovementStepGoal`,`defaultActiveStepGoal`,`defaultGoalStepsSpinnerStep`,`maxScreenMinutesGoal`,`maxMovmentMinutesGoal`,`maxActiveMinutesGoal`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ConfigData value) {
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getDefaultScreenMinutesGoal());
        statement.bindLong(3, value.getDefaultPickupsGoal());
        statement.bindLong(4, value.getDefaultMovementMinutesGoal());
        statement.bindLong(5, value.getDefaultActiveMinutesGoal());
        statement.bindLong(6, value.getDefaultMovementStepGoal());
        statement.bindLong(7, value.getDefaultActiveStepGoal());
        statement.bindLong(8, value.getDefaultGoalStepsSpinnerStep());
        statement.bindLong(9, value.getMaxScreenMinutesGoal());
        statement.bindLong(10, value.getMaxMovmentMinutesGoal());
        statement.bindLong(11, value.getMaxActiveMinutesGoal());
      }
    };
    // The three string fields may be null and are then bound as SQL NULL; a row stored with a NULL
    // lang can never be returned by getAppUrls, because lang = ? is never true for NULL.
    this.__insertionAdapterOfConfigAppUrlData = new EntityInsertionAdapter<ConfigAppUrlData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `app_urls` (`lang`,`type`,`url`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ConfigAppUrlData value) {
        if (value.getLang() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getLang());
        }
        if (value.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getType());
        }
        if (value.getUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getUrl());
        }
      }
    };
    // Unlike the other adapters, this one binds int, string and boolean fields together; the
    // strings are null-checked one by one, and the ints and booleans are bound directly.
    this.__insertionAdapterOfModalMessageData = new EntityInsertionAdapter<ModalMessageData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `modal_messages` (`id`,`version`,`language`,`minVersion`,`maxVersion`,`permanent`,`show`,`seen`,`messageTitle`,`contentUrl`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ModalMessageData value) {
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getVersion());
        if (value.getLanguage() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getLanguage());
        }
        if (value.getMinVersion() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getMinVersion());
        }
        if (value.getMaxVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMaxVersion());
        }
        // Booleans are stored as 1 or 0; getModalMessages reads them back with != 0, so any
        // nonzero value in the table reads as true.
        final int _tmp;
        _tmp = value.getPermanent() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getShow() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSeen() ? 1 : 0;
        statement.bindLong(8, _tmp_2);
        if (value.getMessageTitle() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getMessageTitle());
        }
        if (value.getContentUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getContentUrl());
        }
      }
    };
  }

  /**
   * If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
   * the write back; the exception then reaches the caller.
   */
  @Override
  public void insertConfig(ConfigData event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigData.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The whole list is written in one transaction, so either every row is stored or, on failure,
   * none is; an empty list commits an empty transaction.
   */
  @Override
  public void insertModalMessages(List<ModalMessageData> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfModalMessageData.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Storing (id, version) here hides the modal message with that same pair from getModalMessages.
   * For example, seen (5, 2) hides message 5 version 2 but not message 5 version 3.
   */
  @Override
  public void insert(SeenMessageData session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSeenMessageData.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The list holds URL rows despite the parameter name; they are committed together in one
   * transaction, and a row that matches an existing key replaces it.
   */
  @Override
  public void insertAppUrls(List<ConfigAppUrlData> days) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigAppUrlData.insert(days);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The query has no WHERE or ORDER BY, so when the table holds several rows the result is
   * whichever row SQLite returns first; an empty table gives null.
   */
  @Override
  public ConfigData getConfig() {
    // The second argument is the number of bind arguments, here zero; the statement is taken from
    // a shared pool and returned to it by release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM app_config", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column is found by name, so a table missing any of these columns makes
      // getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDefaultScreenMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultScreenMinutesGoal");
      final int _cursorIndexOfDefaultPickupsGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultPickupsGoal");
      final int _cursorIndexOfDefaultMovementMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultMovementMinutesGoal");
      final int _cursorIndexOfDefaultActiveMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultActiveMinutesGoal");
      final int _cursorIndexOfDefaultMovementStepGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultMovementStepGoal");
      final int _cursorIndexOfDefaultActiveStepGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultActiveStepGoal");
      final int _cursorIndexOfDefaultGoalStepsSpinnerStep = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultGoalStepsSpinnerStep");
      final int _cursorIndexOfMaxScreenMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "maxScreenMinutesGoal");
      final int _cursorIndexOfMaxMovmentMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "maxMovmentMinutesGoal");
      final int _cursorIndexOfMaxActiveMinutesGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "maxActiveMinutesGoal");
      final ConfigData _result;
      if(_cursor.moveToFirst()) {
        _result = new ConfigData(_cursor.getInt(_cursorIndexOfId),_cursor.getInt(_cursorIndexOfDefaultScreenMinutesGoal),_cursor.getInt(_cursorIndexOfDefaultPickupsGoal),_cursor.getInt(_cursorIndexOfDefaultMovementMinutesGoal),_cursor.getInt(_cursorIndexOfDefaultActiveMinutesGoal),_cursor.getInt(_cursorIndexOfDefaultMovementStepGoal),_cursor.getInt(_cursorIndexOfDefaultActiveStepGoal),_cursor.getInt(_cursorIndexOfDefaultGoalStepsSpinnerStep),_cursor.getInt(_cursorIndexOfMaxScreenMinutesGoal),_cursor.getInt(_cursorIndexOfMaxMovmentMinutesGoal),_cursor.getInt(_cursorIndexOfMaxActiveMinutesGoal));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No filtering by language, version range or the show flag happens here; those fields are
   * returned raw for the caller to apply. The stored seen column is not part of the WHERE clause
   * either.
   */
  @Override
  public List<ModalMessageData> getModalMessages() {
    // Each message row is returned once, unless a seen row has the same id and version.
    final String _sql = "SELECT m.* FROM modal_messages m WHERE NOT EXISTS (SELECT 1 FROM seen_messages s WHERE s.id = m.id AND s.version = m.version)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfMinVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "minVersion");
      final int _cursorIndexOfMaxVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "maxVersion");
      final int _cursorIndexOfPermanent = CursorUtil.getColumnIndexOrThrow(_cursor, "permanent");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
      final int _cursorIndexOfMessageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "messageTitle");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUrl");
      // The list is given the cursor's row count as its starting capacity; if no message passes
      // the filter, an empty list is returned rather than null.
      final List<ModalMessageData> _result = new ArrayList<ModalMessageData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ModalMessageData _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        final String _tmpMinVersion;
        _tmpMinVersion = _cursor.getString(_cursorIndexOfMinVersion);
        final String _tmpMaxVersion;
        _tmpMaxVersion = _cursor.getString(_cursorIndexOfMaxVersion);
        final boolean _tmpPermanent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPermanent);
        _tmpPermanent = _tmp != 0;
        final boolean _tmpShow;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShow);
        _tmpShow = _tmp_1 != 0;
        final boolean _tmpSeen;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSeen);
        _tmpSeen = _tmp_2 != 0;
        final String _tmpMessageTitle;
        _tmpMessageTitle = _cursor.getString(_cursorIndexOfMessageTitle);
        final String _tmpContentUrl;
        _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        // Each row becomes a new ModalMessageData with its fields in the same order as the table's
        // columns.
        _item = new ModalMessageData(_tmpId,_tmpVersion,_tmpLanguage,_tmpMinVersion,_tmpMaxVersion,_tmpPermanent,_tmpShow,_tmpSeen,_tmpMessageTitle,_tmpContentUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Delegates to getSeenModalMessages, so both methods return the same rows.
   */
  @Override
  public List<SeenMessageData> seenMessages() {
    return getSeenModalMessages();
  }

  /**
   * Returns every stored (id, version) pair, in the order SQLite returns them, or an empty list
   * when the table is empty.
   */
  @Override
  public List<SeenMessageData> getSeenModalMessages() {
    final String _sql = "SELECT * FROM seen_messages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final List<SeenMessageData> _result = new ArrayList<SeenMessageData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SeenMessageData _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new SeenMessageData(_tmpId,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * A null lang is bound as NULL, and since lang = NULL is never true in SQL, the result is then
   * an empty list rather than the rows whose lang is null.
   */
  @Override
  public List<ConfigAppUrlData> getAppUrls(String lang) {
    final String _sql = "SELECT * FROM app_urls WHERE lang = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (lang == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, lang);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // Each matching row is copied into a new ConfigAppUrlData; string columns stored as NULL
      // come back as null.
      final List<ConfigAppUrlData> _result = new ArrayList<ConfigAppUrlData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ConfigAppUrlData _item;
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item = new ConfigAppUrlData(_tmpLang,_tmpType,_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
