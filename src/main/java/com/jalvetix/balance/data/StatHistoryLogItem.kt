/*
 * Holds one date's activity, screen and movement durations, its pickups and its step counts.
 */
package com.jalvetix.balance.data

data class StatHistoryLogItem(
    var date: String,
    val activityDuration: Int,
    val screenDuration: Int,
    val pickups: Int,
    val movementDuration: Int,
    val activtySteps: Int,
    val movementSteps: Int
)
