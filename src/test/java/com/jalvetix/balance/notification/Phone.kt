package com.jalvetix.balance.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.service.ScreenLogService
import com.jalvetix.balance.ui.PreferencesAccessor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The phone as the notification and widget tests drive it: the screen service that the app's starter job runs, the
 * screen going off and on, and the device's clock moving on. The app and ThreeTen read Robolectric's clock because
 * the tests have their packages instrumented (see their @Config).
 */
object Phone {
    val app: JalvetixApplication get() = JalvetixApplication.instance
    val settings get() = PreferencesAccessor.getInstance()
    val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * A fixed day, so date-based figures repeat from run to run.
     */
    val day: LocalDate = LocalDate.of(2030, 3, 4)

    /** The app's day starts at 10:00 with the screen on. */
    fun start() {
        BackendStandIn.start()
        // The service is created directly instead of through the app's starter job.
        Robolectric.buildService(ScreenLogService::class.java).create()
        at(day.atTime(10, 0))
    }

    /** The screen goes off, the clock moves on to the given time and the screen comes on and is unlocked. */
    fun at(time: LocalDateTime) {
        // The screen is off while the clock jumps, so the skipped time is not counted as screen
        // time.
        send(Intent(Intent.ACTION_SCREEN_OFF))
        // The local zone is the one the app reads for the wall time.
        SystemClock.setCurrentTimeMillis(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        send(Intent(Intent.ACTION_SCREEN_ON))
        send(Intent(Intent.ACTION_USER_PRESENT))
    }

    fun send(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling delivers the broadcast to the registered receivers before returning.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Time passes with the screen on: the app's ticks run. */
    fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
}
