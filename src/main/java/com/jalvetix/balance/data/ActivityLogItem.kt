package com.jalvetix.balance.data

import java.sql.Timestamp

/**
 * One activity-recognition reading (activity_items): the detected type and its confidence, when it
 * was detected and when it was handled.
 */
data class ActivityLogItem(
    val type: Int,
    val confidence: Int,
    val timestamp: Timestamp,
    val insertTime: Timestamp
) {
    /**
     * Zero lets the database assign the id on insert.
     */
    var uid: Long = 0
}
