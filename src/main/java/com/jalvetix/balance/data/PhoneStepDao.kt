/*
 * Room DAO that appends phone step totals and per-minute details for each date; a date's current
 * total is the row with the newest insert_time, so a new row supersedes earlier ones.
 */
package com.jalvetix.balance.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PhoneStepDao {
    @Insert
    fun insertSteps(steps: PhoneStepsData)

    @Insert
    fun insertStepDetails(details: PhoneStepDetailsData)

    @Query("SELECT * FROM phone_step_table WHERE date_string == :date ORDER BY insert_time DESC LIMIT 1")
    fun getSteps(date: String): PhoneStepsData?

    @Query("SELECT * FROM phone_step_table WHERE date_string == :date ORDER BY insert_time DESC LIMIT 1")
    fun observeTotal(date: String): LiveData<PhoneStepsData>

    /**
     * Newest insert first; an empty list when the date has none.
     */
    @Query("SELECT * FROM phone_step_details_table WHERE date_string == :date ORDER BY insert_time DESC")
    fun getStepDetails(date: String): List<PhoneStepDetailsData>

    @Query("SELECT * FROM phone_step_details_table WHERE date_string == :date ORDER BY insert_time DESC")
    fun observeDetails(date: String): LiveData<List<PhoneStepDetailsData>>
}
