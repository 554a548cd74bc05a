package com.jalvetix.balance.config.model

import com.jalvetix.balance.BuildFlags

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
) {
    companion object {
        /**
         * Whether the app sends its analytics events and crash reports (Firebase); the build's one switch.
         */
        const val REPORTING_ENABLED = BuildFlags.ENABLED
    }
}
