/*
 * Room DAO for a day's step totals in fit_step_table and its per-minute rows in
 * fit_step_session_table; totals are appended, and reads take the newest by insert_time.
 */
package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FitDetailsDao {
    @Insert
    fun insertDetails(details: FitStepsData)

    /**
     * Returns null when the date has no row.
     */
    @Query("SELECT * from fit_step_table WHERE date_string = :dateString ORDER BY insert_time DESC LIMIT 1")
    fun getDetails(dateString: String) :FitStepsData?

    @Query("SELECT * from fit_step_table WHERE date_string = :dateString ORDER BY insert_time DESC LIMIT 1")
    fun observeTotal(dateString: String) : LiveData<FitStepsData>

    /**
     * Returns the rowid SQLite assigns to the inserted row.
     */
    @Insert
    fun insertSession(details: FitStepDetailsData): Long

    /**
     * Newest time first; an empty list when the date has no rows.
     */
    @Query("SELECT * from fit_step_session_table WHERE date_string = :dateString ORDER BY time DESC")
    fun getSessions(dateString: String): List<FitStepDetailsData>

    /**
     * The row of the given minute of the day, or null when there is none.
     */
    @Query("SELECT * from fit_step_session_table WHERE date_string = :dateString AND dayMinute = :dayMinute ORDER BY time DESC LIMIT 1")
    fun getSession(dateString: String, dayMinute: Int): FitStepDetailsData?

    @Query("SELECT * from fit_step_session_table WHERE date_string = :dateString ORDER BY time DESC")
    fun observeDetails(dateString: String): LiveData<List<FitStepDetailsData>>
}
