/*
 * Row holding a tracker's battery level for a date, with its insert time.
 */
package com.jalvetix.balance.fitcare.dao

import java.sql.Timestamp

data class TrackerBatteryHistoryData (
    var date: String,
    var tracker: String,

    val level: Int,

    val insertTime: Timestamp,
)
