package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

/**
 * A wristband's day totals, all versus active (fitcare_steps): one row per device and date.
 */
data class FitcareSteps(
    val deviceId: String,
    val dateString: String,
    val allSeconds: Int,
    val allSteps: Int,
    val activeSeconds: Int,
    val activeSteps: Int,
    val timestamp: LocalDateTime,
    val insertTime: LocalDateTime = LocalDateTime.now()
) {
    /**
     * Zero until storage assigns an id.
     */
    var id: Long = 0
}
