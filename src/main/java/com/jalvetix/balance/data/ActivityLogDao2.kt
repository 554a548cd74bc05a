/*
 * Room DAO for the history_log table: inserts one StatHistoryLogItem or a list, and reads rows
 * newest date first as LiveData.
 */
package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ActivityLogDao2 {
    @Query("SELECT * FROM history_log WHERE type = :type ORDER BY date DESC")
    fun getHistory(days: Int): LiveData<List<StatHistoryLogItem>>

    @Insert
    fun insert(log: StatHistoryLogItem)

    @Insert
    fun insertLogs(log: List<StatHistoryLogItem>)
}
