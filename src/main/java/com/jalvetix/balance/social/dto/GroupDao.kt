/*
 * Room access to the cached groups and their members. REPLACE overwrites any row whose primary key
 * already exists, and deleting from one table leaves the other untouched.
 */
package com.jalvetix.balance.social.dto

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGroups(groups: List<GroupData>): List<Long>

    @Query("DELETE FROM groups")
    fun clearGroups()

    @Query("DELETE FROM groups WHERE id = :id")
    fun deleteGroup(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMembers(members: List<GroupMemberData>): List<Long>

    @Query("DELETE FROM group_members")
    fun clearMembers()

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    fun deleteMembers(groupId: Int)

    /**
     * Transaction keeps the groups query and Room's follow-up members query consistent with each
     * other.
     */
    @Transaction
    @Query("SELECT * FROM groups")
    fun getGroups(): LiveData<List<GroupWithMembersData>>
}
