/*
 * Answers lock and screen questions by asking Android's keyguard and display services on each
 * call, with nothing cached.
 */
package com.jalvetix.balance.util

import android.app.KeyguardManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

class AndroidDeviceStatus(private val context: Context) : DeviceStatus {
    override fun isUnlocked(): Boolean {
        // KeyguardManager.isDeviceLocked exists only from API 22, so older releases always report
        // the device as unlocked.
        if (Build.VERSION.SDK_INT > 21) {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return !keyguardManager.isDeviceLocked
        }
        return true
    }

    override fun isScreenOn(): Boolean {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // One display in STATE_ON is enough, so a secondary display that is on makes this true.
        for (display in displayManager.displays) {
            if (display.state == Display.STATE_ON) return true
        }
        return false
    }
}

// The name the application uses for it
typealias DisplayStateProvider = AndroidDeviceStatus
