package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * uuid is sent as JSON key challengeId; category, type and value cannot be sent in this
 * request.
 */
data class ChallengeUpdateRequest(
    @SerializedName("challengeId") val uuid: String,
    @SerializedName("goal") val goal: Int,
    @SerializedName("name") val name: String,
    @SerializedName("reward") val reward: String,
    @SerializedName("startTime") val startTime: ZonedDateTime,
    @SerializedName("endTime") val endTime: ZonedDateTime
)
