package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * Nullable fields let one day carry partial values; Gson omits null fields by default, so absent
 * values are not sent.
 */
data class UploadActivityTimeDataRequest(
        @SerializedName("dailyDuration") val duration:Int?,
        @SerializedName("dailyMovementDuration") val movementDuration:Int?,
        @SerializedName("movementSteps") val movementSteps:Int?,
        @SerializedName("activeSteps") val activeSteps:Int?,
        @SerializedName("date") val date:ZonedDateTime?
)
