package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName

/**
 * 챌린지 참가 요청
 */
data class ChallengeJoinRequest(
    @SerializedName("challengeId") val challengeUuid: String
)
