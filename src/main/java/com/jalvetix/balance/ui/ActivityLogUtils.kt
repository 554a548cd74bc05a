package com.jalvetix.balance.ui

import com.google.android.gms.location.DetectedActivity
import com.jalvetix.balance.data.ActivityLogItem

// Moved from BalanceUtils.kt: these need the activity log's entity, which comes with the database.

private val movingActivityTypes =
    listOf(DetectedActivity.ON_FOOT, DetectedActivity.ON_BICYCLE)
private val bicycleTypes = listOf(DetectedActivity.ON_BICYCLE)
private val nonMovingActivityTypes = listOf(
    DetectedActivity.STILL, DetectedActivity.IN_VEHICLE, DetectedActivity.TILTING, DetectedActivity.ON_FOOT, DetectedActivity.UNKNOWN
)

// Counts readings, taking only the first one of each formatted time slot
fun List<ActivityLogItem>.toActivityMinutes(): Int {
    var activeDays = 0
    if (isEmpty()) {
        return activeDays
    }
    var lastTime = ""
    // ON_FOOT and ON_BICYCLE at 50% confidence or more are counted.
    for (reading in filter { movingActivityTypes.contains(it.type) }
            .filter { it.confidence >= 50 }) {
        val hour = TimeUtils.formatHourMinute(reading.timestamp.time)
        // Only consecutive equal slots collapse, so readings must be in time order or a slot is
        // counted twice.
        if (hour != lastTime) {
            activeDays++
        }
        lastTime = hour
    }
    return activeDays
}

fun List<ActivityLogItem>.toStillActivityMinutes(): Int {
    var activeDays = 0
    if (isEmpty()) {
        return activeDays
    }
    var lastTime = ""
    for (reading in filter { it.type == DetectedActivity.STILL }
        .filter { it.confidence >= 50 }) {
        val hour = TimeUtils.formatHourMinute(reading.timestamp.time)
        if (hour != lastTime) {
            activeDays++
        }
        lastTime = hour
    }
    return activeDays
}
