package com.jalvetix.balance.report

import android.content.Intent.ACTION_SCREEN_OFF
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.backend.BackendServer
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import com.jalvetix.balance.network.AnalyticsClient
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.service.Device
import com.jalvetix.balance.service.Device.app
import com.jalvetix.balance.service.Device.millis
import com.jalvetix.balance.ui.PreferencesAccessor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import java.time.LocalDate

/** The upload worker sends the screen events to the backend stand-in and marks them uploaded. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class UploadTest {
    private lateinit var server: BackendServer

    @Before
    fun startTheDevice() {
        server = BackendStandIn.start()
        Phone.start()
        Device.online()
    }

    private fun signIn(mobile: String): Int {
        app.onLoggedIn(BackendStandIn.signIn(mobile, "Track$mobile"))
        return server.accounts.byPhone("SE", mobile)!!.id
    }

    /** A screen session of the given minutes from 10:00 that day: ON, a heartbeat at 10:05, OFF. */
    private fun session(day: LocalDate, minutes: Long) {
        // The session runs from 10:00 to 10:00 + minutes; 6 minutes gives ON, the 10:05 heartbeat
        // and OFF.
        Phone.at(day.atTime(10, 0))
        Phone.passMinutes(minutes)
        Device.screen(ACTION_SCREEN_OFF)
    }

    /** The upload flags of the day's screen events from 10:00 on, once they are the expected ones. */
    private fun uploaded(day: LocalDate, vararg expected: String) = Device.rows(expected.toList()) {
        // Flags come back as text, with "1" for uploaded and "0" for pending; rows are polled
        // until they match the expected values.
        Device.select("SELECT uploaded FROM log_items WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp",
            millis(day.atTime(10, 0)), millis(day.plusDays(1).atStartOfDay())).map { it[0]!! }
    }

    @Test
    fun theUploadWorkerPostsTheScreenEventsToTheBackendAndMarksThemUploaded() {
        val user = signIn("700000701")
        val day = LocalDate.of(2031, 4, 1)
        session(day, 6)

        assertEquals(listOf("1", "1", "1"), uploaded(day, "1", "1", "1"))
        // 6 minutes on screen = 360 seconds, with one pickup.
        assertEquals(360, server.reports.value(user, day, "screen"))
        assertEquals(1, server.reports.value(user, day, "pickups"))
    }

    @Test
    fun aBatchRefusedWithAConflictIsSentAgainInSmallerChunksAndTheConflictingEventStaysPending() {
        val day = LocalDate.of(2031, 4, 2)
        session(day, 6)
        // Sign-in comes after the session, so its events are still pending here.
        val user = signIn("700000702")
        // The heartbeat reached the backend already, but its answer did not reach the phone
        val heartbeat = ZonedDateTime.of(2031, 4, 2, 10, 5, 0, 0, ZoneId.systemDefault())
        // The app's own device id is used, so the backend sees the heartbeat as one already
        // received.
        AnalyticsClient.getInstance().sendScreen(PreferencesAccessor.getInstance().deviceIdPreference().get(),
            listOf(UploadScreenTimeDataRequest("HB", 300, 1, heartbeat))).execute()

        // The next screen event starts the upload
        Phone.at(day.atTime(11, 0))
        // The events run ON, HB, OFF, then the 11:00 ON. Only the heartbeat stays pending; the
        // rest went up in the smaller chunks.
        assertEquals(listOf("1", "0", "1", "1"), uploaded(day, "1", "0", "1", "1"))
        // The heartbeat is not counted twice, so the screen time stays at 360 seconds.
        assertEquals(360, server.reports.value(user, day, "screen"))
    }
}
