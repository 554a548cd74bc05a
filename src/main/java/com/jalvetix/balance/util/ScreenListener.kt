package com.jalvetix.balance.util

/**
 * Callback contract for screen state changes.
 */
interface ScreenListener {
    fun onScreenOn()
    fun onScreenOff()
}
