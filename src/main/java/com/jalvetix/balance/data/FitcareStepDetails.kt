package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

/**
 * A wristband's steps in one minute of a day (fitcare_step_details): one row per device, date and
 * minute.
 */
data class FitcareStepDetails(
    val deviceId: String,
    val dateString: String,
    val dayMinute: Int,
    val steps: Int,
    val seconds: Int,
    val timestamp: LocalDateTime,
    val insertTime: LocalDateTime = LocalDateTime.now()
) {
    /**
     * Zero until storage assigns an id.
     */
    var id: Long = 0
}

// The form JalvetixApplication.StepDetailsUpdater records a minute in
fun FitcareStepDetails(deviceId: String, timestamp: LocalDateTime, date: String, minutes: Int, allDuration: Int, allSteps: Int) =
    FitcareStepDetails(deviceId, date, minutes, allSteps, allDuration, timestamp)
