/*
 * Runs a callback repeatedly at a fixed interval, 30000 ms by default, while the screen is on.
 * onScreenOn creates one Runnable and posts it after the interval. Each run invokes the callback
 * and then posts the same Runnable again. onScreenOff sets the stopped flag and removes the
 * pending Runnable, which ends the chain.
 */
package com.jalvetix.balance.util

import android.os.Handler
import timber.log.Timber

class TickScheduler(
    private val intervalMillis: Long = 30000L,
    private val callback: () -> Unit
) :
    ScreenListener {

    /**
     * Created on first use, so it binds to the looper of the thread that makes the first
     * onScreenOn call.
     */
    private val handler: Handler by lazy { Handler() }
    private var stopped: Boolean = false

    private var pendingTick: Runnable? = null

    private fun runTick() {
        invokeCallback()
    }

    override fun onScreenOn() {
        // A second onScreenOn without an onScreenOff in between would otherwise start a second,
        // parallel chain of ticks.
        if (pendingTick != null) { return }

        pendingTick = Runnable { runTick() }
        stopped = false
        scheduleNext()
    }

    override fun onScreenOff() {
        stopped = true
        pendingTick?.let {
            handler.removeCallbacks(it)
            pendingTick = null
        }
    }

    private fun invokeCallback() {
        if (stopped) { return }
        callback()
        // Reposting happens only after the callback returns, so if the callback throws, the chain
        // ends.
        scheduleNext()
    }

    private fun scheduleNext() {
        Timber.v("post tick invocation")
        pendingTick?.let {
            handler.postDelayed(it, intervalMillis)
        }
    }
}

// The name the application uses for it
typealias RepeatingTicker = TickScheduler
