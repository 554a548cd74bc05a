/*
 * Gson model for one day of historical data, with the JSON keys in the annotations.
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys ("activityMovement" fills movementDuration,
 * "activeSteps" fills activtySteps), so renaming a property keeps the key, but editing an
 * annotation changes the mapping.
 */
data class HistoricalDateData(
        @SerializedName("date")
        val date: String,
        @SerializedName("screen")
        val screenDuration:Int,
        @SerializedName("activity")
        val activityDuration:Int,
        @SerializedName("pickups")
        val pickups:Int,
        @SerializedName("activityMovement")
        val movementDuration:Int,
        @SerializedName("activeSteps")
        val activtySteps:Int,
        @SerializedName("movementSteps")
        val movementSteps:Int
)
