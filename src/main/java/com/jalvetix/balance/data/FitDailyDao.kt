/*
 * Room DAO that inserts per-date FitDailyStepData rows and pages them newest date string first.
 */
package com.jalvetix.balance.data

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FitDailyDao {
    @Insert
    fun insert(fitStepData: FitDailyStepData)
    @Query("SELECT * FROM fit_daily_step_table order by date desc")
    fun getFitDailySteps(): DataSource.Factory<Int, FitDailyStepData>
}
