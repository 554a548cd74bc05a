/*
 * Room access to the hcs, members and devices tables. REPLACE inserts overwrite any row with the
 * same primary key, the deletes clear either one hc's rows or whole tables, and getMembers returns
 * an observable list. Each table is cleared by its own call.
 */
package com.jalvetix.balance.device.dto

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface DeviceDao {

    /**
     * Returns one row id per inserted item, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDevices(devices: List<HcDeviceData>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMembers(devices: List<HcMemberData>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHcs(devices: List<HcBaseData>): List<Long>

    /**
     * Despite the name, this is a REPLACE insert: a row with the same id is overwritten, otherwise
     * a new row is added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateHcBase(hcData: HcBaseData): Long

    @Transaction
    @Query("DELETE FROM devices where hcId = :hcId")
    fun deleteDevices(hcId: Int)

    @Transaction
    @Query("DELETE FROM members where hcId = :hcId")
    fun deleteMembers(hcId: Int)

    @Transaction
    @Query("DELETE FROM devices")
    fun deleteDevices()

    @Transaction
    @Query("DELETE FROM members")
    fun deleteMembers()

    @Transaction
    @Query("DELETE FROM hcs where id = :id")
    fun deleteHc(id: Int)

    @Transaction
    @Query("DELETE FROM hcs")
    fun deleteHcs()

    /**
     * Returns the number of rows changed; 0 means that hc has no member with that userId.
     */
    @Transaction
    @Query("UPDATE members set secondsPerDay = :secondsPerDay where hcId = :hcId and userId = :userId")
    fun updateMemberSeconds(userId: Int, hcId: Int, secondsPerDay: Int): Int

    /**
     * LiveData emits again when the members table changes; rows come with the highest userId
     * first.
     */
    @Transaction
    @Query("SELECT * FROM members WHERE hcId = :hcId ORDER BY userId DESC")
    fun getMembers(hcId: Int): LiveData<List<HcMemberData>>
}
