package com.jalvetix.balance.util

/**
 * Callback contract for screen state changes.
 */
interface ScreenListener {
    fun onScreenOn()
    fun onScreenOff()

    // The names the application calls to start and stop a ticker
    fun start() = onScreenOn()

    fun stop() = onScreenOff()
}

typealias Ticker = ScreenListener
