/*
 * Contract for asking whether the device is unlocked and whether its screen is on.
 */
package com.jalvetix.balance.util

interface DeviceStatus {
    fun isUnlocked(): Boolean
    fun isScreenOn(): Boolean
}
