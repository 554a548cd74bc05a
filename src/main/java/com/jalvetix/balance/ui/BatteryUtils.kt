package com.jalvetix.balance.ui

import android.content.Context
import com.jalvetix.balance.common.batteryOptimizationState

/**
 * Any state other than "optimized" counts as not optimized.
 */
object BatteryUtils {
    /**
     * True while Android's battery optimisation applies to the app (it is not exempt).
     */
    fun isBatteryOptimized(context: Context) = batteryOptimizationState(context) == "optimized"
}
