/*
 * Stores groups and their members in the groups and group_members tables through Room, and reads
 * them back as one combined list. Insert adapters bind entity fields, in column order, into INSERT
 * OR REPLACE statements. Each delete reuses a shared statement that is acquired, run inside a
 * transaction and released. getGroups returns LiveData that re-runs its query when either table
 * changes: it reads every group row, loads all matching members in batches keyed by group id, and
 * pairs each group with its member list. A Converters instance turns Visibility into a string
 * column and back.
 */
package com.jalvetix.balance.social.dto;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvetix.balance.data.Converters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GroupDaoImpl implements GroupDao {
    /**
     * The four shared delete statements are compiled once and handed out by acquire(); each must
     * be returned with release() after use, as the delete methods do in their finally blocks.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllGroups;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllMembers;
    private final SharedSQLiteStatement __preparedStmtOfDeleteGroup;
    private final SharedSQLiteStatement __preparedStmtOfDeleteMembersFromGroup;
    private final EntityInsertionAdapter<GroupData> __insertionAdapterOfGroupData;
    private final EntityInsertionAdapter<GroupMemberData> __insertionAdapterOfGroupMemberData;
    private final RoomDatabase __db;
    /**
     * Converts Visibility to and from the text stored in the visibility column, in both the insert
     * binding and the read path of getGroups.
     */
    private final Converters __converters = new Converters();

    public GroupDaoImpl(RoomDatabase db) {
        __db = db;
        // INSERT OR REPLACE means a new row that collides with an existing row on a unique key
        // replaces that row instead of failing, so inserting a fetched group again overwrites its
        // stored copy.
        __insertionAdapterOfGroupData = new EntityInsertionAdapter<GroupData>(db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `groups` (`id`,`date`,`name`,`joinCode`,`visibility`,`ownerId`,`isOwner`,`isAdmin`,`isOpen`,`screenTimeAverage`,`pickupsAverage`,`movementTimeAverage`,`activeTimeAverage`,`movementStepsAverage`,`activeStepsAverage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupData value) {
                stmt.bindLong(1, value.getId());
                // Nullable strings are bound as SQL NULL when absent, because a null cannot be
                // passed to bindString.
                if (value.getDate() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDate());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getJoinCode() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getJoinCode());
                }
                // The converted visibility may be null, and in that case the column stores NULL.
                String _tmp = __converters.groupTypeToString(value.getVisibility());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                stmt.bindLong(6, value.getOwnerId());
                // Booleans are stored as 1 or 0; getGroups reads them back with != 0, so any
                // nonzero value counts as true.
                final int _tmp_1 = value.isOwner() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2 = value.isAdmin() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3 = value.isOpen() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                // Each average is bound as a long; getGroups reads it back with getInt, so stored
                // values are expected to fit in an int.
                stmt.bindLong(10, value.getScreenTimeAverage());
                stmt.bindLong(11, value.getPickupsAverage());
                stmt.bindLong(12, value.getMovementTimeAverage());
                stmt.bindLong(13, value.getActiveTimeAverage());
                stmt.bindLong(14, value.getMovementStepsAverage());
                stmt.bindLong(15, value.getActiveStepsAverage());
            }
        };
        // This adapter does the same for members: 13 placeholders in the order of the column list,
        // also with replace-on-conflict.
        __insertionAdapterOfGroupMemberData = new EntityInsertionAdapter<GroupMemberData>(db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_members` (`userId`,`groupId`,`date`,`name`,`isAdmin`,`isSleeping`,`profileImageUrl`,`screenTime`,`pickups`,`movementTime`,`activeTime`,`movementSteps`,`activeSteps`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupMemberData value) {
                stmt.bindLong(1, value.getUserId());
                stmt.bindLong(2, value.getGroupId());
                if (value.getDate() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDate());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                final int _tmp = value.isAdmin() ? 1 : 0;
                stmt.bindLong(5, _tmp);
                final int _tmp_1 = value.isSleeping() ? 1 : 0;
                stmt.bindLong(6, _tmp_1);
                if (value.getProfileImageUrl() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getProfileImageUrl());
                }
                stmt.bindLong(8, value.getScreenTime());
                stmt.bindLong(9, value.getPickups());
                stmt.bindLong(10, value.getMovementTime());
                stmt.bindLong(11, value.getActiveTime());
                stmt.bindLong(12, value.getMovementSteps());
                stmt.bindLong(13, value.getActiveSteps());
            }
        };
        // The groupId placeholder is bound per call in deleteMembers; the statement itself is
        // reused across calls.
        __preparedStmtOfDeleteMembersFromGroup = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM group_members where groupId == ?";
                return _query;
            }
        };
        __preparedStmtOfDeleteGroup = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM groups where id == ?";
                return _query;
            }
        };
        __preparedStmtOfDeleteAllMembers = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM group_members";
                return _query;
            }
        };
        __preparedStmtOfDeleteAllGroups = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM groups";
                return _query;
            }
        };
    }

    @Override
    public List<Long> insertGroups(final List<GroupData> groups) {
        // Fails fast if called from inside a suspending transaction, where the blocking
        // beginTransaction below would not belong.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            List<Long> _result = __insertionAdapterOfGroupData.insertAndReturnIdsList(groups);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Long> insertMembers(final List<GroupMemberData> members) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            List<Long> _result = __insertionAdapterOfGroupMemberData.insertAndReturnIdsList(members);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteMembers(final int groupId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMembersFromGroup.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction starts, at parameter index 1, the only
        // placeholder in the statement.
        _stmt.bindLong(_argIndex, groupId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction and inside finally, so the shared statement goes
            // back to its pool even when the delete throws.
            __preparedStmtOfDeleteMembersFromGroup.release(_stmt);
        }
    }

    @Override
    public void deleteGroup(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroup.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteGroup.release(_stmt);
        }
    }

    @Override
    public void clearMembers() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMembers.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllMembers.release(_stmt);
        }
    }

    @Override
    public void clearGroups() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGroups.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllGroups.release(_stmt);
        }
    }

    @Override
    public LiveData<List<GroupWithMembersData>> getGroups() {
        final String _sql = "SELECT * from groups";
        // The query has no parameters, hence the argument count of 0; the same statement object is
        // reused on each re-run until finalize releases it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"group_members", "groups"}, true, new Callable<List<GroupWithMembersData>>() {
            @Override
            public List<GroupWithMembersData> call() {
                __db.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        // getColumnIndexOrThrow fails if any of these columns is absent, unlike
                        // the member loader below, which tolerates missing columns.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                        final int _cursorIndexOfJoinCode = CursorUtil.getColumnIndexOrThrow(_cursor, "joinCode");
                        final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
                        final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
                        final int _cursorIndexOfIsOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "isOwner");
                        final int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin");
                        final int _cursorIndexOfIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpen");
                        final int _cursorIndexOfScreenTimeAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "screenTimeAverage");
                        final int _cursorIndexOfPickupsAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "pickupsAverage");
                        final int _cursorIndexOfMovementTimeAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "movementTimeAverage");
                        final int _cursorIndexOfActiveTimeAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "activeTimeAverage");
                        final int _cursorIndexOfMovementStepsAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "movementStepsAverage");
                        final int _cursorIndexOfActiveStepsAverage = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStepsAverage");
                        // Collect group ids first so all members can be loaded in one pass
                        final LongSparseArray<ArrayList<GroupMemberData>> _collectionGroupMembers = new LongSparseArray<ArrayList<GroupMemberData>>();
                        // First pass: every distinct group id gets one empty list. A repeated id
                        // finds its existing list and does not get a second one.
                        while (_cursor.moveToNext()) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            ArrayList<GroupMemberData> _tmpMembersCollection = _collectionGroupMembers.get(_tmpKey);
                            if (_tmpMembersCollection == null) {
                                _tmpMembersCollection = new ArrayList<GroupMemberData>();
                                _collectionGroupMembers.put(_tmpKey, _tmpMembersCollection);
                            }
                        }
                        // Rewinding to position -1 makes the next moveToNext land on the first
                        // row, so the second pass sees every row again.
                        _cursor.moveToPosition(-1);
                        // Fills the lists created above in place, so each entry of the map now
                        // holds that group's members.
                        __fetchRelationshipgroupMembersAsGroupMemberData(_collectionGroupMembers);
                        final List<GroupWithMembersData> _result = new ArrayList<GroupWithMembersData>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final GroupData _item;
                            // A GroupData is built when at least one column is non-null; only a
                            // row whose columns are all NULL yields a null group.
                            if (!_cursor.isNull(_cursorIndexOfId) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfName) || !_cursor.isNull(_cursorIndexOfJoinCode) || !_cursor.isNull(_cursorIndexOfVisibility) || !_cursor.isNull(_cursorIndexOfOwnerId) || !_cursor.isNull(_cursorIndexOfIsOwner) || !_cursor.isNull(_cursorIndexOfIsAdmin) || !_cursor.isNull(_cursorIndexOfIsOpen) || !_cursor.isNull(_cursorIndexOfScreenTimeAverage) || !_cursor.isNull(_cursorIndexOfPickupsAverage) || !_cursor.isNull(_cursorIndexOfMovementTimeAverage) || !_cursor.isNull(_cursorIndexOfActiveTimeAverage) || !_cursor.isNull(_cursorIndexOfMovementStepsAverage) || !_cursor.isNull(_cursorIndexOfActiveStepsAverage)) {
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final String _tmpDate;
                                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                                final String _tmpName;
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                                final String _tmpJoinCode;
                                _tmpJoinCode = _cursor.getString(_cursorIndexOfJoinCode);
                                final Visibility _tmpVisibility;
                                final String _tmp;
                                _tmp = _cursor.getString(_cursorIndexOfVisibility);
                                // The stored text goes back through the converter, which mirrors
                                // the groupTypeToString call used on insert.
                                _tmpVisibility = __converters.stringToVisibility(_tmp);
                                final int _tmpOwnerId;
                                _tmpOwnerId = _cursor.getInt(_cursorIndexOfOwnerId);
                                final boolean _tmpIsOwner;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsOwner);
                                // Any nonzero integer reads as true: 1 gives true and 0 gives
                                // false.
                                _tmpIsOwner = _tmp_1 != 0;
                                final boolean _tmpIsAdmin;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsAdmin);
                                _tmpIsAdmin = _tmp_2 != 0;
                                final boolean _tmpIsOpen;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsOpen);
                                _tmpIsOpen = _tmp_3 != 0;
                                final int _tmpScreenTimeAverage;
                                _tmpScreenTimeAverage = _cursor.getInt(_cursorIndexOfScreenTimeAverage);
                                final int _tmpPickupsAverage;
                                _tmpPickupsAverage = _cursor.getInt(_cursorIndexOfPickupsAverage);
                                final int _tmpMovementTimeAverage;
                                _tmpMovementTimeAverage = _cursor.getInt(_cursorIndexOfMovementTimeAverage);
                                final int _tmpActiveTimeAverage;
                                _tmpActiveTimeAverage = _cursor.getInt(_cursorIndexOfActiveTimeAverage);
                                final int _tmpMovementStepsAverage;
                                _tmpMovementStepsAverage = _cursor.getInt(_cursorIndexOfMovementStepsAverage);
                                final int _tmpActiveStepsAverage;
                                _tmpActiveStepsAverage = _cursor.getInt(_cursorIndexOfActiveStepsAverage);
                                _item = new GroupData(_tmpId, _tmpDate, _tmpName, _tmpJoinCode, _tmpVisibility, _tmpOwnerId, _tmpIsOwner, _tmpIsAdmin, _tmpIsOpen, _tmpScreenTimeAverage, _tmpPickupsAverage, _tmpMovementTimeAverage, _tmpActiveTimeAverage, _tmpMovementStepsAverage, _tmpActiveStepsAverage);
                            } else {
                                _item = null;
                            }
                            ArrayList<GroupMemberData> _tmpMembersCollection_1 = null;
                            // Members are looked up by the same id read as a long in the first
                            // pass, so a group and its list always match up.
                            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                            _tmpMembersCollection_1 = _collectionGroupMembers.get(_tmpKey_1);
                            // Falls back to an empty list, so a group never carries null members
                            // even if the lookup finds nothing.
                            if (_tmpMembersCollection_1 == null) {
                                _tmpMembersCollection_1 = new ArrayList<GroupMemberData>();
                            }
                            final GroupWithMembersData _item_1;
                            _item_1 = new GroupWithMembersData(_item);
                            _item_1.setMembers(_tmpMembersCollection_1);
                            _result.add(_item_1);
                        }
                        // Marking the read-only transaction successful lets endTransaction commit
                        // it instead of rolling it back.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query object once the callable is garbage collected, since
                // the LiveData may run the query many times before that.
                _statement.release();
            }
        });
    }

    private void __fetchRelationshipgroupMembersAsGroupMemberData(
            final LongSparseArray<ArrayList<GroupMemberData>> _map) {
        // An empty map would produce an invalid IN () clause, so the method returns without
        // querying.
        if (_map.isEmpty()) {
            return;
        }
        // check if the size is too big, if so divide;
        if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            LongSparseArray<ArrayList<GroupMemberData>> _tmpInnerMap = new LongSparseArray<ArrayList<GroupMemberData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipgroupMembersAsGroupMemberData(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<GroupMemberData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Sends the final partial batch, such as the 5 leftover keys in the example above; a
            // count that divides evenly leaves _tmpIndex at 0 and skips this step.
            if(_tmpIndex > 0) {
                __fetchRelationshipgroupMembersAsGroupMemberData(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        final String _query = "SELECT `userId`,`groupId`,`date`,`name`,`isAdmin`,`isSleeping`,`profileImageUrl`,`screenTime`,`pickups`,`movementTime`,`activeTime`,`movementSteps`,`activeSteps` FROM `group_members` WHERE `groupId` IN (";
        _stringBuilder.append(_query);
        final int _inputSize = _map.size();
        // Appends one comma-separated placeholder per key; for example, 3 keys give "?,?,?".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Only the IN list carries parameters, so the argument count equals the number of keys.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's key order, starting at parameter index 1 to match the
        // placeholders.
        for (int i = 0; i < _map.size(); i++) {
            long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        // When called from getGroups, this query runs inside the transaction that getGroups
        // opened.
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // getColumnIndex returns -1 for a missing column. Without groupId no row can be
            // matched to a group, so every list is left as it is.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "groupId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndex(_cursor, "userId");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndex(_cursor, "groupId");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndex(_cursor, "date");
            final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            final int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndex(_cursor, "isAdmin");
            final int _cursorIndexOfIsSleeping = CursorUtil.getColumnIndex(_cursor, "isSleeping");
            final int _cursorIndexOfProfileImageUrl = CursorUtil.getColumnIndex(_cursor, "profileImageUrl");
            final int _cursorIndexOfScreenTime = CursorUtil.getColumnIndex(_cursor, "screenTime");
            final int _cursorIndexOfPickups = CursorUtil.getColumnIndex(_cursor, "pickups");
            final int _cursorIndexOfMovementTime = CursorUtil.getColumnIndex(_cursor, "movementTime");
            final int _cursorIndexOfActiveTime = CursorUtil.getColumnIndex(_cursor, "activeTime");
            final int _cursorIndexOfMovementSteps = CursorUtil.getColumnIndex(_cursor, "movementSteps");
            final int _cursorIndexOfActiveSteps = CursorUtil.getColumnIndex(_cursor, "activeSteps");
            while(_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A row whose groupId is not a key of _map gets no list back and is skipped.
                ArrayList<GroupMemberData> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final GroupMemberData _item;
                    final int _tmpUserId;
                    // Each field falls back to a default when its column is missing from the
                    // cursor: 0 for numbers, null for strings and false for booleans.
                    if (_cursorIndexOfUserId == -1) {
                        _tmpUserId = 0;
                    } else {
                        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                    }
                    final int _tmpGroupId;
                    if (_cursorIndexOfGroupId == -1) {
                        _tmpGroupId = 0;
                    } else {
                        _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                    }
                    final String _tmpDate;
                    if (_cursorIndexOfDate == -1) {
                        _tmpDate = null;
                    } else {
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                    }
                    final String _tmpName;
                    if (_cursorIndexOfName == -1) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    final boolean _tmpIsAdmin;
                    final int _tmp;
                    if (_cursorIndexOfIsAdmin != -1) {
                        _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
                        _tmpIsAdmin = _tmp != 0;
                    } else {
                        _tmpIsAdmin = false;
                    }
                    final boolean _tmpIsSleeping;
                    final int _tmp_1;
                    if (_cursorIndexOfIsSleeping != -1) {
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSleeping);
                        _tmpIsSleeping = _tmp_1 != 0;
                    } else {
                        _tmpIsSleeping = false;
                    }
                    final String _tmpProfileImageUrl;
                    if (_cursorIndexOfProfileImageUrl == -1) {
                        _tmpProfileImageUrl = null;
                    } else {
                        _tmpProfileImageUrl = _cursor.getString(_cursorIndexOfProfileImageUrl);
                    }
                    final int _tmpScreenTime;
                    if (_cursorIndexOfScreenTime == -1) {
                        _tmpScreenTime = 0;
                    } else {
                        _tmpScreenTime = _cursor.getInt(_cursorIndexOfScreenTime);
                    }
                    final int _tmpPickups;
                    if (_cursorIndexOfPickups == -1) {
                        _tmpPickups = 0;
                    } else {
                        _tmpPickups = _cursor.getInt(_cursorIndexOfPickups);
                    }
                    final int _tmpMovementTime;
                    if (_cursorIndexOfMovementTime == -1) {
                        _tmpMovementTime = 0;
                    } else {
                        _tmpMovementTime = _cursor.getInt(_cursorIndexOfMovementTime);
                    }
                    final int _tmpActiveTime;
                    if (_cursorIndexOfActiveTime == -1) {
                        _tmpActiveTime = 0;
                    } else {
                        _tmpActiveTime = _cursor.getInt(_cursorIndexOfActiveTime);
                    }
                    final int _tmpMovementSteps;
                    if (_cursorIndexOfMovementSteps == -1) {
                        _tmpMovementSteps = 0;
                    } else {
                        _tmpMovementSteps = _cursor.getInt(_cursorIndexOfMovementSteps);
                    }
                    final int _tmpActiveSteps;
                    if (_cursorIndexOfActiveSteps == -1) {
                        _tmpActiveSteps = 0;
                    } else {
                        _tmpActiveSteps = _cursor.getInt(_cursorIndexOfActiveSteps);
                    }
                    _item = new GroupMemberData(_tmpUserId, _tmpGroupId, _tmpDate, _tmpName, _tmpIsAdmin, _tmpIsSleeping, _tmpProfileImageUrl, _tmpScreenTime, _tmpPickups, _tmpMovementTime, _tmpActiveTime, _tmpMovementSteps, _tmpActiveSteps);
                    // Members are appended in cursor order, and that order is the order the list
                    // presents them in.
                    _tmpRelation.add(_item);
                }
            }
        } finally {
            // The cursor is closed in finally, so the early return on a missing groupId also
            // closes it.
            _cursor.close();
        }
    }
}
