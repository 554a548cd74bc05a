/*
 * Reads and writes the step tables: period rows with their child detail rows, and one total row
 * per tracker and day. Inserts replace on conflict, so a period insert with id 0 always adds a
 * row, while a day write overwrites the existing day.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract interface StepDao {

    /**
     * Returns the new rowid, which is the periodId to give each StepDetailsData of this period.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPeriodStep(periodData: PeriodStepData): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertStepDetail(d: StepDetailsData): Long

    /**
     * Since step_date is keyed by date and trackerName, this replaces an existing day's row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateDateStep(dateData: DateStepData)

    @Query("""
        SELECT *
        FROM period_step
        WHERE trackerName = :trackerName
        AND date = :date
    """)
    abstract fun getPeriodStepDetails(date: String, trackerName:String): List<PeriodStepData>

    @Query("""
        SELECT *
        FROM step_details
        WHERE periodId = :periodId
    """)
    abstract fun getStepDetailsByPeriod(periodId: Long): List<StepDetailsData>


    /**
     * Moves every period row of the date to the given tracker name.
     */
    @Query("""
        UPDATE period_step
        SET trackerName = :trackerName
        WHERE date = :date
    """)
    abstract fun setTrackerNameForPeriodStepDetails(date: String, trackerName: String)

    /**
     * Drops the stored period rows of the tracker; the device's id is not part of the match.
     */
    @Query("DELETE FROM period_step WHERE trackerName = :trackerName")
    abstract fun deleteStepsFor(deviceId: String, trackerName: String)

    @Query("""
        SELECT *
        FROM step_date
        WHERE  trackerName = :trackerName 
        AND date = :date
    """)
    /**
     * Returns null when the tracker has no row for that date.
     */
    abstract fun getDateStep(date: String, trackerName: String): DateStepData?

    @Query("""
        SELECT *
        FROM step_date
        WHERE  trackerName = :trackerName 
        AND date = :date
    """)
    /**
     * Room re-runs this query and emits again whenever step_date changes; the value is null while
     * no row matches.
     */
    abstract fun getTrackerData(date: String, trackerName: String): LiveData<DateStepData>


    @Query("""
        SELECT * 
        FROM step_date
        ORDER BY date ASC
    """)
    /**
     * Sorts the date column as text, so the order is chronological only if the stored format sorts
     * that way.
     */
    abstract fun getAllDateSteps(): List<DateStepData>

    @Query("""
        SELECT *
        FROM period_step
        ORDER BY date DESC, timestamp DESC
    """)
    abstract fun getPagingFactory(): DataSourceFactory<Int, PeriodStepData>
}
