/*
 * Gson model of a history response whose JSON "dates" array fills the list.
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName

/**
 * The list is nullable, so a response without "dates" leaves it null.
 */
data class HistoricalDataModel(
        @SerializedName("dates")
        val dates:List<HistoricalDateData>?)
