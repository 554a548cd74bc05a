package com.jalvetix.balance.service

import android.content.Intent.ACTION_SCREEN_OFF
import android.content.Intent.ACTION_SCREEN_ON
import android.content.Intent.ACTION_USER_PRESENT
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.service.Device.app
import com.jalvetix.balance.service.Device.clockAt
import com.jalvetix.balance.service.Device.locked
import com.jalvetix.balance.service.Device.millis
import com.jalvetix.balance.service.Device.screen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Screen time and pickups as the screen service hands the screen's broadcasts to the application, and the day's
 * counters at midnight. Each test has a day of its own (the database outlives a test) and starts it at 10:00 with the
 * screen on and unlocked: the day's first pickup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class ScreenTrackingTest {
    @Before
    fun startTheDevice() = Phone.start()

    private fun startOn(day: LocalDate) = day.also { Phone.at(it.atTime(10, 0)) }

    /** The screen events written from the given time to an hour later: type, the day's seconds and (but for ON) pickups. */
    private fun assertEvents(from: LocalDateTime, vararg expected: String) = assertEquals(expected.toList(), Device.rows(expected.toList()) {
        Device.select("SELECT type, dailyTotal, dailyPickups FROM log_items WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp",
            millis(from), millis(from.plusHours(1)))
            .map { (type, total, pickups) -> listOf("ON", "OFF", "HB")[type!!.toInt()] + " $total" + if (type == "0") "" else " $pickups" }
    })

    private fun history(date: String) = Device.select("SELECT screenDuration, pickups FROM history_stats WHERE date = ?", date)

    @Test
    fun theDaysScreenMinutesStayWhenTheAppStartsAgain() {
        startOn(LocalDate.of(2031, 1, 9))
        Phone.passMinutes(7)
        screen(ACTION_SCREEN_OFF)
        // This starts the app again after the screen is off. The day's minutes must survive it.
        app.onCreate()
        Phone.idle()

        assertEquals(7, app.getScreenTimeMinutes())
    }

    @Test
    fun aScreenOnUnlockAndOffGiveItsMinutesAndAPickupAndWriteTheHeartbeatAndEventRows() {
        val day = startOn(LocalDate.of(2031, 1, 6))
        screen(ACTION_SCREEN_OFF)
        clockAt(day.atTime(11, 0))
        locked(true)
        screen(ACTION_SCREEN_ON)
        locked(false)
        screen(ACTION_USER_PRESENT)
        Phone.passMinutes(7)
        screen(ACTION_SCREEN_OFF)

        assertEquals(7, app.getScreenTimeMinutes())
        assertEquals(2, app.getPickupCount())
        // The heartbeat row falls 300 s into the session, and OFF adds up to 420 s, which is 7
        // minutes. Both carry 2 pickups: the 10:00 start and this unlock.
        assertEvents(day.atTime(11, 0), "ON 0", "HB 300 2", "OFF 420 2")
    }

    @Test
    fun aWakeThatIsNotUnlockedIsNoPickupAndAnUnlockCountsOnce() {
        val day = startOn(LocalDate.of(2031, 1, 7))
        screen(ACTION_SCREEN_OFF)
        clockAt(day.atTime(10, 30))
        locked(true)
        screen(ACTION_SCREEN_ON)
        Phone.passMinutes(1)
        screen(ACTION_SCREEN_OFF)
        assertEquals(1, app.getPickupCount())
        // A wake that stays locked adds no screen time and writes no event rows.
        assertEquals(0, app.dailyScreenDurationValue())
        assertEvents(day.atTime(10, 30))

        // No secure lock: the screen comes on unlocked and the lock screen is swiped away
        clockAt(day.atTime(10, 40))
        locked(false)
        screen(ACTION_SCREEN_ON)
        screen(ACTION_USER_PRESENT)
        assertEquals(2, app.getPickupCount())
    }

    @Test
    fun theDaysCountersStartFromZeroOnTheNextDayAndYesterdaysStayInTheHistory() {
        val day = startOn(LocalDate.of(2031, 1, 8))
        Phone.passMinutes(10)
        screen(ACTION_SCREEN_OFF)
        // Starting the next day gives its first pickup, so both counters show only the new day.
        Phone.at(day.plusDays(1).atTime(8, 0))
        Phone.passMinutes(1)

        assertEquals(1, app.getPickupCount())
        assertEquals(1, app.getScreenTimeMinutes())
        // 600 s is the 10 minutes from 10:00, with that day's single pickup.
        assertEquals(listOf(listOf("600", "1")), history(day.toString()))
    }

    @Test
    fun aSessionOverMidnightCountsForTheNewDayFromMidnightOnly() {
        val day = startOn(LocalDate.of(2031, 1, 10))
        Phone.passMinutes(30)
        Phone.at(day.atTime(23, 52))
        Phone.passMinutes(12)
        screen(ACTION_SCREEN_OFF)

        assertEquals(0, app.getPickupCount())
        // 240 s is 00:00-00:04, the new day's part of the session. No pickup counts, because the
        // session began the day before.
        assertEquals(240, app.dailyScreenDurationValue())
        // The day before ends at 23:59:59.999 with its screen time (10:00-10:30 and 23:52-24:00) and pickups
        assertEvents(day.atTime(23, 58), "OFF 2280 2", "ON 0", "HB 120 0", "OFF 240 0")
    }
}
