/*
 * Request body that adds a member by mobile and countryCode, with secondsPerDay sent as
 * timePerDay.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class HcMemberAddRequest(
    @SerializedName("mobile")
    val mobile: String,
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("timePerDay")
    val secondsPerDay: Int
)
