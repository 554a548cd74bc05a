/*
 * Holds the steps and seconds for one dayMinute of a date; insertTime defaults to the time of
 * construction.
 */
package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

data class FitStepDetailsData(
    val dateString: String,
    val dayMinute: Int,
    val steps: Int,
    val seconds: Int,
    val timestamp: LocalDateTime,
    val insertTime: LocalDateTime = LocalDateTime.now()
) {
    var id: Long = 0
}
