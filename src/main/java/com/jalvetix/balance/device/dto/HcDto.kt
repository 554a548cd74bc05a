/*
 * Hc as parsed by Gson; the JSON keys timePerDay and remainingTime fill secondsPerDay and
 * remainingSeconds, while moderator, members and devices are nullable.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class HcDto(
    val id: Int,
    val name: String,
    @SerializedName("timePerDay")
    val secondsPerDay: Int,
    @SerializedName("remainingTime")
    val remainingSeconds: Int,
    val isModerator: Boolean,
    val moderator: ModeratorDto?,
    val members: List<MemberDto>?,
    val devices: List<HcDeviceDto>?
)
