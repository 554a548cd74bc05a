package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName

/**
 * 챌린지 탈퇴 요청
 */
data class ChallengeLeaveRequest(
    @SerializedName("challengeId") val challengeUuid: String
)
