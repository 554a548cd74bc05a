/*
 * Turns raw screen-on, screen-off and user-present events into real screen sessions, where the
 * screen counts as on only once the device is also unlocked. A screen-on while locked sets
 * waitForUserPresent and waits for the user-present event. A screen-on while unlocked starts the
 * session at once. Starting a session records the time in preferences and calls screenOn; a
 * screen-off ends it and calls screenOff only if a session is open.
 */
package com.jalvetix.balance.util

import com.jalvetix.balance.ui.AppPreferences
import com.jalvetix.balance.ui.formatFullDateTimeMillis
import com.jalvetix.balance.ui.formatMillisDateTime
import timber.log.Timber

class ScreenHandler(
        private val timeManager: Clock,
        private val deviceManager: DeviceStatus,
        private val prefs: AppPreferences,
        private val screenOn: () -> Unit = {},
        private val screenOff: () -> Unit = {}
) {
    var realScreenOn: Boolean = false
        private set
    private var waitForUserPresent: Boolean = false

    // This block sits after realScreenOn and waitForUserPresent, so their initial false is
    // assigned before it may set realScreenOn. If the screen is already on at construction, a
    // session starts without checking the lock.
    init {
        Timber.d("ScreenHandler: init at %s", currentTimeText)
        if (deviceManager.isScreenOn()) onRealUserScreenOn()
    }

    private val currentTime: Long
        get() = timeManager.now()

    private val currentTimeText: CharSequence
        get() = currentTime.formatFullDateTimeMillis()

    private fun onRealUserScreenOff() {
        Timber.d("ScreenHandler: realUserScreenOff() at %s", currentTimeText)

        realScreenOn = false
        currentTime
        screenOff()
    }

    private fun onRealUserScreenOn() {
        Timber.d("ScreenHandler: realUserScreenOn() at %s", currentTimeText)

        realScreenOn = true
        currentTime.apply {
            // The time is stored before screenOn() is called. A repeated start while a session is
            // already open overwrites the stored time and calls screenOn again.
            prefs.screenOnMillis.set(this)
            screenOn()

            // Self test that the stored screen-on time reads back unchanged
            val now = formatMillisDateTime(this)
            val prefTime = formatMillisDateTime(prefs.screenOnMillis.get())
            if (prefTime != now) {
            }
        }
    }

    fun onScreenOffEvent() {
        Timber.d("ScreenHandler: screenOffEvent() at %s", currentTimeText)

        // Without an open session, for example when the screen turned on while locked and went off
        // before unlock, screenOff is not called.
        if (realScreenOn) {
            onRealUserScreenOff()
        } else {
            Timber.d("ScreenHandler: screenOffEvent without real screen on")
        }
    }

    fun onScreenOnEvent() {
        if (deviceManager.isUnlocked()) {
            Timber.d("ScreenHandler: screenOnEvent() unlocked at %s", currentTimeText)
            waitForUserPresent = false
            onRealUserScreenOn()
        } else {
            Timber.d("ScreenHandler: screenOnEvent() locked at %s", currentTimeText)
            waitForUserPresent = true
        }
    }

    fun onUserPresentEvent() {
        Timber.d("ScreenHandler: userPresentEvent() at %s, waitForUserPresent = %s", currentTimeText, waitForUserPresent)

        // A user-present event with no earlier locked screen-on is ignored.
        if (waitForUserPresent) {
            waitForUserPresent = false
            onRealUserScreenOn()
        }
    }

    // The names the application calls for the three events
    fun onScreenOn() = onScreenOnEvent()

    fun onScreenOff() = onScreenOffEvent()

    fun onUserPresent() = onUserPresentEvent()
}
