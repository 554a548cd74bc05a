package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * 챌린지 멤버 상세정보
 */
data class ChallengeMemberResponse(
    @SerializedName("isMe") val me: Boolean,
    @SerializedName("nick") val nick: String,
    @SerializedName("profileUrl") val profileUrl: String?,
    @SerializedName("value") val value: Int,
    @SerializedName("updatedAt") val updatedAt: ZonedDateTime,
    @SerializedName("isAdmin") val admin: Boolean
)
