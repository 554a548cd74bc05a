/*
 * Stores one tracker's state as a row in trackers, keyed by name plus address, with counters that
 * default to zero and timestamps that default to the moment of construction. Several property
 * names differ from their column names, so SQL in TrackerDao must use the column names.
 */
package com.jalvetix.balance.fitcare.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import org.threeten.bp.LocalDateTime

@Entity(tableName = "trackers",
    primaryKeys = ["trackerName", "trackerAddress"],
    indices = [Index(value = ["trackerName", "trackerAddress"], unique = true)])
/**
 * As a data class, its generated equals, hashCode and copy cover every constructor property, both
 * timestamps included; each omitted timestamp is read from the clock when the object is built.
 */
data class FitcareTracker (
    @ColumnInfo(name = "trackerName")
    var name: String,

    @ColumnInfo(name = "trackerAddress")
    var address: String,

    @ColumnInfo(name = "isActive")
    val isActive: Boolean = false,

    @ColumnInfo(name = "dailyMinuteGoal")
    val ledDailyMinuteTarget: Int = 0,

    @ColumnInfo(name = "batteryLevel")
    val batteryLevel: Int = 0,

    @ColumnInfo(name = "dailyStepGoal")
    val dailySteps: Int = 0,

    @ColumnInfo(name = "partialActiveTime")
    val activeMinutes: Int = 0,

    @ColumnInfo(name = "activeGoal")
    val nonSedentaryMinutes: Int = 0,

    @ColumnInfo(name = "partialStepCount")
    val activeSteps: Int = 0,

    @ColumnInfo(name = "pollingFailureCount")
    val failureCount: Int = 0,

    @ColumnInfo(name = "updateDateTime")
    val updatedAt: LocalDateTime = LocalDateTime.now(),

    @ColumnInfo(name = "insertDateTime")
    val createdAt: LocalDateTime = LocalDateTime.now()
) {
    // The name the application reads the failed syncs by
    val failedSyncCount: Int get() = failureCount
}

// The forms JalvetixApplication builds and updates a tracker row in: the day's steps as allSteps
fun FitcareTracker(name: Int, address: String, isActive: Boolean, batteryLevel: Int, allSteps: Int, activeMinutes: Int) =
    FitcareTracker(name.toString(), address, isActive, batteryLevel = batteryLevel, dailySteps = allSteps, activeMinutes = activeMinutes)

/**
 * The inner call resolves to the generated member copy, which takes precedence and is the only one
 * with dailySteps, so it does not recurse. allSteps lands in dailySteps, and the columns not
 * listed keep their values.
 */
fun FitcareTracker.copy(
    activeSteps: Int,
    allSteps: Int,
    activeMinutes: Int,
    nonSedentaryMinutes: Int,
    batteryLevel: Int,
    updatedAt: LocalDateTime
) = copy(
    activeSteps = activeSteps, dailySteps = allSteps, activeMinutes = activeMinutes,
    nonSedentaryMinutes = nonSedentaryMinutes, batteryLevel = batteryLevel, updatedAt = updatedAt
)
