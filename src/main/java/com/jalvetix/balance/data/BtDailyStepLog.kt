package com.jalvetix.balance.data

import java.sql.Timestamp

/**
 * A wristband's daily step count as read in one sync (bt_tracker_daily_step_items).
 */
data class BtDailyStepLog(
    val deviceId: String,
    val date: String,
    val brandAndType: String,
    val steps: Int,
    val timestamp: Timestamp,
    val insertTime: Timestamp
) {
    /**
     * Zero lets the database assign the id on insert.
     */
    var uid: Int = 0
}

/**
 * Both aliases below name the same class, stored in bt_tracker_daily_step_items.
 */
typealias BtStepLog = BtDailyStepLog

// The name the application records a tracker's step reading under
typealias TrackerStepItem = BtDailyStepLog
