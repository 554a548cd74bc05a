/*
 * One day's screen-time totals for an upload, with the JSON keys in the annotations.
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * eventType is the only non-null field and is sent as "type".
 */
data class UploadScreenTimeDataRequest(
        @SerializedName("type") val eventType:String,
        @SerializedName("dailyDuration") val dailyTotalDuration:Int?,
        @SerializedName("dailyPickups") val dailyPickupCount:Int?,
        @SerializedName("date") val timestamp:ZonedDateTime?
)
