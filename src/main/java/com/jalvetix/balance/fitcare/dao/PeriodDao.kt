/*
 * Writes battery_history rows, replacing any row that collides on a key, and pages through them
 * newest first by timestamp.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract interface PeriodDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: TrackerBatteryHistoryData)


    @Query("""
        SELECT *
        FROM battery_history
        ORDER BY timestamp DESC
    """)
    fun getPagingFactory(): DataSourceFactory<Int, TrackerBatteryHistoryData>
}
