package com.jalvetix.balance.config.model

/**
 * 后端下发配置文件的目标数据
 *
 * [ConfigDto]
 */
data class ConfigData(
    val id: Int,
    val defaultScreenMinutesGoal: Int,
    val defaultPickupsGoal: Int,
    val defaultMovementMinutesGoal: Int,
    val defaultActiveMinutesGoal: Int,
    val defaultMovementStepGoal: Int,
    val defaultActiveStepGoal: Int,
    val defaultGoalStepsSpinnerStep: Int,
    val maxScreenMinutesGoal: Int,
    val maxMovmentMinutesGoal: Int,
    val maxActiveMinutesGoal: Int
)
