package com.jalvetix.balance.common

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * The name the user gave the device, or its maker and model where there is none.
 */
fun deviceName(context: Context): String =
    Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        ?: "${Build.MANUFACTURER} ${Build.MODEL}"

/**
 * Whether Android's battery optimisation may stop the app's background work: "ignored" when the app is exempt.
 */
fun batteryOptimizationState(context: Context): String {
    // isIgnoringBatteryOptimizations needs API 23 or later.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Only two values come back: "ignored" when the app is exempt, otherwise "optimized".
    return if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) "ignored" else "optimized"
}
