package com.jalvetix.balance.challenge.dto

import com.google.gson.annotations.SerializedName
import com.jalvetix.balance.challenge.ChallengeMode
import com.jalvetix.balance.challenge.ChallengeType
import org.threeten.bp.ZonedDateTime

/**
 * 챌린지 상세정보
 */
data class ChallengeResponse(
    @SerializedName("id") val uuid: String,
    @SerializedName("isOwner") val owner: Boolean,
    @SerializedName("category") val category: ChallengeType, // 챌린지 카테고리
    @SerializedName("type") val type: ChallengeMode, // 챌린지 유형
    @SerializedName("isTemplate") val template: Boolean, // 템플릿 여부
    @SerializedName("goal") val goal: Int, // 목표값
    @SerializedName("value") val value: Int, // 현재값
    @SerializedName("name") val name: String, // 챌린지 이름
    @SerializedName("reward") val reward: String, // 보상 명칭
    @SerializedName("challengeInfo") val challengeInfo: String?, // 챌린지 설명
    @SerializedName("joinCode") val joinCode: String, // 참여 코드
    @SerializedName("memberCount") val memberCount: Int, // 멤버 수
    @SerializedName("startTime") val startTime: ZonedDateTime, // 시작 시간
    @SerializedName("endTime") val endTime: ZonedDateTime, // 종료 시간
    @SerializedName("updatedAt") val updatedAt: ZonedDateTime, // 업데이트 시간
    @SerializedName("members") val members: List<ChallengeMemberResponse>? // 챌린지 멤버 리스트
)
