package com.jalvetix.tracker

import app.ble.ParsedData

/**
 * The user data the band keeps: the step rate it counts as activity, age, height, weight, sex and
 * the daily step goal. The band reports it, and the app writes its own back when the two differ.
 */
data class UserProfile(
    val activityThreshold: Int,
    val age: Int,
    val heightCm: Int,
    val weightKg: Int,
    val sex: Int,
    val stepsGoal: Int
) : ParsedData()
