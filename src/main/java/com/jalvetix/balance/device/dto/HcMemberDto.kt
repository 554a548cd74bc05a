/*
 * Gson model of a member, mapping JSON keys timePerDay and profileUrl to renamed properties.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class HcMemberDto(
    val id: Int,
    val nick: String,
    @SerializedName("timePerDay") val secondsPerDay: Int,
    @SerializedName("profileUrl") val profileImageUrl: String?
)

typealias MemberDto = HcMemberDto
