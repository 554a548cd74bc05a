/*
 * Room DAO over daily_step_table, which holds one row per date string because that is the primary
 * key; phone steps accumulate by insert-then-update, while the wristband's count is overwritten.
 */
package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.threeten.bp.LocalDateTime

@Dao
interface DailyStepDao {
    @Insert
    fun saveDailySteps(dailySteps: DailyStepData)

    @Query("SELECT * FROM daily_step_table WHERE date_string == :date ORDER BY change_time DESC LIMIT 1")
    fun getDailyStepsByDate(date: String): DailyStepData?

    @Query("SELECT * FROM daily_step_table ORDER BY date_string DESC")
    fun getDailyStepsPaged(): DataSource.Factory<Int, DailyStepData>

    @Query("SELECT date_string FROM daily_step_table ORDER BY date_string")
    fun getDates(): LiveData<List<String>>

    /**
     * Fails on a date that already has a row, because date_string is the primary key; call it only
     * for a new date and use updateSteps afterwards.
     */
    @Query("INSERT INTO daily_step_table (date_string, phoneSteps, change_time) VALUES (:date, :steps, :changeTime)")
    fun insertSteps(date: String, steps: Int, changeTime: LocalDateTime)

    /**
     * Adds to the stored count, treating null as 0: 120 stored plus 30 gives 150; when the date
     * has no row, nothing changes.
     */
    @Query("UPDATE daily_step_table SET phoneSteps = (IFNULL(phoneSteps, 0) + :steps), change_time = :changeTime WHERE date_string == :date")
    fun updateSteps(date: String, steps: Int, changeTime: LocalDateTime)

    /**
     * Sets the wristband's steps of the date.
     */
    @Query("UPDATE daily_step_table SET fitcareSteps = :steps, change_time = :changeTime WHERE date_string == :date")
    fun updateFitcareSteps(date: String, steps: Int, changeTime: LocalDateTime)
}

// The names the application reads and writes a day's row under
fun DailyStepDao.get(date: String) = getDailyStepsByDate(date)

fun DailyStepDao.insert(dailySteps: DailyStepData) = saveDailySteps(dailySteps)
