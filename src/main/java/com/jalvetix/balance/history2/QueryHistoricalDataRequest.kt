/*
 * Request body that sends a list of date strings under "dates".
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName

data class QueryHistoricalDataRequest(@SerializedName("dates") val dates: List<String>)
