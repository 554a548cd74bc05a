/*
 * One day's activity totals for an upload, with nullable fields sent under renamed JSON keys.
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * activeTime goes out as "dailyDuration", walkingTime as "dailyMovementDuration", walkingSteps as
 * "movementSteps", and timestamp as "date".
 */
data class UploadActivityTimeDataRequest(
        @SerializedName("dailyDuration") val activeTime:Int?,
        @SerializedName("dailyMovementDuration") val walkingTime:Int?,
        @SerializedName("movementSteps") val walkingSteps:Int?,
        @SerializedName("activeSteps") val activeSteps:Int?,
        @SerializedName("date") val timestamp:ZonedDateTime?
)
