package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName
import com.jalvetix.balance.challenge.ChallengeMode
import com.jalvetix.balance.challenge.ChallengeType
import org.threeten.bp.ZonedDateTime

/**
 * Gson writes each field under its SerializedName key, so renaming a Kotlin property keeps the
 * JSON, but editing a key string changes the payload. Gson omits a null templateId by default.
 */
data class ChallengeCreateRequest(
    @SerializedName("category") val category: ChallengeType, // 챌린지 카테고리
    @SerializedName("type") val type: ChallengeMode, // 챌린지 유형
    @SerializedName("templateId") val templateId: String?, // 템플릿 ID, 없으면 null
    @SerializedName("goal") val goal: Int, // 목표값
    @SerializedName("value") val value: Int, // 현재값
    @SerializedName("name") val name: String, // 챌린지 이름
    @SerializedName("reward") val reward: String, // 보상
    @SerializedName("startTime") val startTime: ZonedDateTime, // 시작 시간
    @SerializedName("endTime") val endTime: ZonedDateTime // 종료 시간
)
