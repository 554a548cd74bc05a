/*
 * Holds one tracker's step totals for one day as a Room row in step_date, keyed by date and
 * tracker name, so a second write for the same pair replaces the first. Equality and hashing cover
 * all six columns. A typealias and a factory with reordered arguments let the rest of the
 * application build rows by other names and in another argument order.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Because of the composite key, StepDao.updateDateStep, which inserts with REPLACE, acts as an
 * upsert for a tracker's day.
 */
@Entity(tableName = "step_date", primaryKeys = ["date", "trackerName"])
class FitcareTrackerDateStepData(
    @ColumnInfo(name = "date")
    var date: String,

    @ColumnInfo(name = "trackerName")
    val trackerName: String,

    @ColumnInfo(name = "activeMinutes")
    val activeMinutes: Int,

    @ColumnInfo(name = "activeSteps")
    val activeSteps: Int,

    @ColumnInfo(name = "allSteps")
    val allSteps: Int,

    @ColumnInfo(name = "nonSedentaryMinutes")
    val nonSedentaryMinutes: Int
) {
    // The names the application reads a band's day by
    val steps: Int get() = allSteps
    val movementMinutes: Int get() = nonSedentaryMinutes

    /**
     * Two rows are equal only when every column matches; the same date and tracker alone is not
     * enough.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is DateStepData -> {
                date == other.date &&
                        trackerName == other.trackerName &&
                        activeMinutes == other.activeMinutes &&
                        activeSteps == other.activeSteps &&
                        allSteps == other.allSteps &&
                        nonSedentaryMinutes == other.nonSedentaryMinutes
            }
            else -> false
        }
    }

    /**
     * Folds the columns in declaration order with multiplier 31 and wraps on Int overflow; it uses
     * the same columns as equals, so equal rows hash alike.
     */
    override fun hashCode(): Int {
        var hc = date.hashCode()
        hc = 31 * hc + trackerName.hashCode()
        hc = 31 * hc + activeMinutes
        hc = 31 * hc + activeSteps
        hc = 31 * hc + allSteps
        hc = 31 * hc + nonSedentaryMinutes
        return hc
    }

    override fun toString(): String {
        return "FitcareTrackerDateStepData(date=$date, trackerName=$trackerName, activeMinutes=$activeMinutes, activeSteps=$activeSteps, allSteps=$allSteps, nonSedentaryMinutes=$nonSedentaryMinutes)"
    }

}

typealias DateStepData = FitcareTrackerDateStepData

// The form JalvetixApplication.StepDetailsUpdater records a day in: the tracker under address, and (as its
// comment says) the active minutes as activeSteps and the active steps as activeDuration
fun DateStepData(
    activeDuration: Int,
    date: String,
    address: String,
    activeSteps: Int,
    allSteps: Int,
    nonSedentaryMinutes: Int
) = DateStepData(date, address, activeSteps, activeDuration, allSteps, nonSedentaryMinutes)
