/*
 * Gson body sending only secondsPerDay, under JSON key timePerDay.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class HcMemberUpdateRequest(
    @SerializedName("timePerDay") val secondsPerDay: Int
)
