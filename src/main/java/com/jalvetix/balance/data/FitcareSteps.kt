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

// The form JalvetixApplication.StepDetailsUpdater records a day's totals in, and the names it reads them under
fun FitcareSteps(
    deviceId: String,
    timestamp: LocalDateTime,
    date: String,
    activeDuration: Int,
    activeSteps: Int,
    allSteps: Int,
    allDuration: Int
) = FitcareSteps(deviceId, date, allDuration, allSteps, activeDuration, activeSteps, timestamp)

/**
 * The factory stores its duration arguments unchanged in the seconds fields, so these read them
 * back under the caller's names.
 */
val FitcareSteps.allDuration: Int get() = allSeconds

val FitcareSteps.activeDuration: Int get() = activeSeconds
