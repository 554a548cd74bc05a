/*
 * Holds a date's step and second totals, both all and active.
 */
package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

data class FitStepsData(
    val dateString: String,
    val allSeconds: Int,
    val allSteps: Int,
    val activeSeconds: Int,
    val activeSteps: Int,
    val timestamp: LocalDateTime,
    val insertTime: LocalDateTime = LocalDateTime.now()
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var id: Long = 0
}
