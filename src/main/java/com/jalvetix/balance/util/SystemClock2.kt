package com.jalvetix.balance.util

/**
 * Wall-clock Clock; its value can jump when the device time is changed.
 */
class SystemClock2 : Clock {
    override fun now(): Long {
        return System.currentTimeMillis()
    }
}

// The name the application uses for it
typealias SystemClock = SystemClock2
