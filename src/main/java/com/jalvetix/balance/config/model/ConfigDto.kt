package com.jalvetix.balance.config.model

import org.threeten.bp.OffsetDateTime

/**
 * 后端下发的配置文件
 *
 * [ConfigData]
 */
data class ConfigDto(
    val id: Int,
    val defaultScreenMinutesGoal: Int,
    val defaultPickupsGoal: Int,
    val defaultMovementMinutesGoal: Int,
    val defaultActiveMinutesGoal: Int,
    val defaultMovementStepGoal: Int,
    val defaultActiveStepGoal: Int,
    val defaultGoalStepsSpinnerStep: Int,
    val maxScreenMinutesGoal: Int,
    val maxMovementMinutesGoal: Int,
    val maxActiveMinutesGoal: Int,
    val modalMessages: List<ModalMessageDto>,
    val createdAt: OffsetDateTime
)

// The name the application uses for it
typealias ConfigResponse = ConfigDto
