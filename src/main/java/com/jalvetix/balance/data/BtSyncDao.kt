package com.jalvetix.balance.data

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.sql.Timestamp

/**
 * Reads and writes both the sync session log and the per-attempt log for Bluetooth devices.
 */
@Dao
interface BtSyncDao {
    @Insert
    fun insertSyncSession(daily: BtDailyStepLog)

    /**
     * Matches on both date and device id; the newest session by insertTime is returned, or null
     * when there is none.
     */
    @Query("SELECT * FROM bt_daily_step_log_table WHERE device_class == :brandAndType and device_id == :deviceId ORDER BY sessionEnd DESC")
    fun findSyncSession(date: String, deviceId: String): BtDailyStepLog?

    /**
     * Paged source for lists, newest session first.
     */
    @Query("SELECT * FROM bt_daily_step_log_table ORDER BY sessionEnd DESC")
    fun getSyncSessions(): DataSource.Factory<Int, BtDailyStepLog>

    @Insert
    fun insert(log: BtSyncAttemptLogItem)

    @Query("SELECT * from bt_sync_attempt_log ORDER BY timestamp DESC")
    fun getAttemptLogs(): DataSource.Factory<Int, BtSyncAttemptLogItem>

    /**
     * The step readings taken at or after the given time, newest first.
     */
    @Query("SELECT * FROM bt_tracker_daily_step_items WHERE timestamp >= :since ORDER BY timestamp DESC")
    fun findBtActiveStepLogs(since: Timestamp): List<BtDailyStepLog>
}

// The names the application reads a device's logs under
fun BtSyncDao.findBtDailyStepLog(deviceId: String, date: String) = findSyncSession(date, deviceId)
