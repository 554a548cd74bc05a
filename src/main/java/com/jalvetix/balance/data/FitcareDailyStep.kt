package com.jalvetix.balance.data

import org.threeten.bp.LocalDateTime

/**
 * A wristband's daily step total (fitcare_daily_step_data); the date is the key.
 */
data class FitcareDailyStep(
    val date: String,
    val deviceId: String,
    val steps: Int,
    val changeTime: LocalDateTime
)
