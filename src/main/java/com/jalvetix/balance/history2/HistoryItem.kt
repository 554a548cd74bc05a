package com.jalvetix.balance.history2

import l.c.a.f_2

/**
 * One day of history in minutes and step counts, keyed by an f_2 date.
 */
data class HistoryItem(
        val date:f_2,
        val activityMinutes:Int,
        val screenMinutes:Int,
        val pickups:Int,
        val movementMinutes:Int,
        val activeSteps:Int,
        val movementSteps:Int
)
