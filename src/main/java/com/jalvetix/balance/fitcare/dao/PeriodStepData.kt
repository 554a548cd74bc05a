/*
 * Holds one synced period for a tracker as a period_step row with a database-assigned id, plus an
 * in-memory list of its details that Room does not store. Equality and hashing cover the stored
 * data columns but not id or details, so a row read back equals the object that was inserted.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.sql.Timestamp

@Entity(tableName = "period_step")
class FitcareTrackerPeriodStepDetailsData(
    @ColumnInfo(name = "date")
    val date: String,

    @ColumnInfo(name = "timestamp")
    val timestamp: Timestamp,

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
    /**
     * Left at 0, Room assigns the next rowid on insert; StepDao.insertPeriodStep returns that
     * value, and step_details rows must use it as periodId.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /**
     * Not persisted: a loaded row has an empty list until the caller fills it, for example from
     * StepDao.getStepDetailsByPeriod.
     */
    @Ignore
    var details: List<StepDetailsData> = listOf<StepDetailsData>()

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is PeriodStepData -> {
                date == other.date &&
                        timestamp == other.timestamp &&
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
     * Mixes the same seven columns as equals with multiplier 31, so rows that compare equal share
     * a hash.
     */
    override fun hashCode(): Int {
        var hc = date.hashCode()
        hc = 31 * hc + timestamp.hashCode()
        hc = 31 * hc + trackerName.hashCode()
        hc = 31 * hc + activeMinutes
        hc = 31 * hc + activeSteps
        hc = 31 * hc + allSteps
        hc = 31 * hc + nonSedentaryMinutes
        return hc
    }

   override fun toString(): String {
        return "FitcareTrackerPeriodStepDetailsData(date=$date, timestamp=$timestamp, trackerName=$trackerName, activeMinutes=$activeMinutes, activeSteps=$activeSteps, allSteps=$allSteps, nonSedentaryMinutes=$nonSedentaryMinutes)"
    }

}

typealias PeriodStepData = FitcareTrackerPeriodStepDetailsData

// The form JalvetixApplication.StepDetailsUpdater records a period in, the tracker under address
fun PeriodStepData(
    address: String,
    date: String,
    timestamp: Timestamp,
    nonSedentaryMinutes: Int,
    activeMinutes: Int,
    allSteps: Int,
    activeSteps: Int
) = PeriodStepData(date, timestamp, address, activeMinutes, activeSteps, allSteps, nonSedentaryMinutes)
