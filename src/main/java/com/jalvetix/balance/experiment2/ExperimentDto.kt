/*
 * Gson shape of an experiment read from JSON, with three fields renamed to match the payload's
 * keys.
 */
package com.jalvetix.balance.experiment2

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * JSON startTime, stopTime and infoUrl fill startDate, endDate and infoUri.
 */
data class ExperimentDto(val id: String,
                         val type: String,
                         val description: String,
                         @SerializedName("startTime")
                         val startDate: Date,
                         @SerializedName("stopTime")
                         val endDate: Date,
                         @SerializedName("infoUrl")
                         val infoUri: String)
