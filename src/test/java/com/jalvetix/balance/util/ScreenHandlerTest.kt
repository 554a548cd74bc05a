/*
 * Builds a ScreenHandler from a clock and a device status that read this test's fields, and counts
 * its pickup and screen-off callbacks in pickups and screenOffs.
 */
package com.jalvetix.balance.util

import com.jalvetix.balance.ui.AppPreferences
import com.jalvetix.balance.ui.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenHandlerTest {
    private var now = 1_600_000_000_000L
    private var unlocked = true
    private var screenOn = false
    private var pickups = 0
    private var screenOffs = 0

    private val clock = object : Clock {
        override fun now() = now
    }
    private val device = object : DeviceStatus {
        override fun isUnlocked() = unlocked
        override fun isScreenOn() = screenOn
    }

    @Before
    fun installPreferences() {
        AppPreferences.install(RuntimeEnvironment.getApplication())
    }

    /**
     * The two lambdas raise the counters, so a test reads how often each callback ran.
     */
    private fun handler() = ScreenHandler(clock, device, prefs, { pickups++ }, { screenOffs++ })

    @Test
    fun aScreenAlreadyOnAtStartCountsWithoutAnEvent() {
        // Set before construction, because the handler reads the device's state when it is built.
        screenOn = true
        val handler = handler()
        assertTrue(handler.realScreenOn)
        assertEquals(1, pickups)
        // The screen-on time stored is the clock's now at construction.
        assertEquals(now, prefs.screenOnMillis.get())
    }
}
