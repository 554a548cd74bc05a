package com.jalvetix.balance.history2

import org.threeten.bp.LocalDate

/**
 * One day of history in minutes and step counts, keyed by a LocalDate.
 */
data class HistoryItem(
        val date:LocalDate,
        val activityMinutes:Int,
        val screenMinutes:Int,
        val pickups:Int,
        val movementMinutes:Int,
        val activeSteps:Int,
        val movementSteps:Int
)
