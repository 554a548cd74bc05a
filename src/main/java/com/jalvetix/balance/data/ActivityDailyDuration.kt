package com.jalvetix.balance.data

import java.sql.Timestamp

/**
 * A day's active and non-sedentary time and steps at one moment (activity_daily_duration), kept
 * until it is uploaded. startTime is stored as the row's timestamp and eventTime as its insertTime.
 */
class ActivityDailyDuration(
    private val activeSeconds: Int,
    val activeSteps: Int,
    private val allSeconds: Int,
    val allSteps: Int,
    val persisted: Boolean,
    val startTime: Timestamp,
    val eventTime: Timestamp
) {
    /**
     * Stays 0 until the row is stored: the insert binds 0 as NULL and the database assigns the id.
     */
    var uid: Long = 0

    /**
     * timestamp and startTime are the same value; the DAO stores it in the timestamp column.
     */
    val timestamp: Timestamp get() = startTime

    fun getActiveSeconds() = activeSeconds

    /**
     * The stored column is nonSedentarySeconds; the constructor calls this value allSeconds.
     */
    fun getNonSedentarySeconds() = allSeconds

    override fun toString() = "ActivityDailyDuration(uid=$uid, activeSeconds=$activeSeconds, activeSteps=$activeSteps, " +
        "allSeconds=$allSeconds, allSteps=$allSteps, persisted=$persisted, startTime=$startTime, eventTime=$eventTime)"
}

// The form JalvetixApplication.InsertDailyActivity records a day's activity in
fun ActivityDailyDuration(
    date: Timestamp,
    insertDate: Timestamp,
    active_duration: Int,
    active_steps: Int,
    all_duration: Int,
    all_steps: Int,
    ignored: Boolean
) = ActivityDailyDuration(active_duration, active_steps, all_duration, all_steps, ignored, date, insertDate)
