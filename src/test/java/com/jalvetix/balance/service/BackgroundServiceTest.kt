/*
 * Covers two paths into the screen tracking. A boot broadcast schedules job 1742, and running that
 * job in a ServiceStarterJobService starts ScreenLogService. That service goes foreground under
 * the same id, schedules the job again and passes screen broadcasts on. The second test feeds
 * activity-recognition results through the PendingIntent the app registered and reads what the app
 * stored in activity_items.
 */
package com.jalvetix.balance.service

import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.service.Device.app
import com.jalvetix.balance.service.Device.millis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate

/** The screen service's start after a boot, and the activity-recognition results that play services send the app. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class BackgroundServiceTest {
    @Test
    fun aBootSchedulesTheStarterJobWhichStartsTheForegroundScreenService() {
        BackendStandIn.start()
        // No job exists before the boot, so the one found after it comes from the boot broadcast.
        assertNull(Device.jobs.getPendingJob(1742))
        Phone.send(Intent(Intent.ACTION_BOOT_COMPLETED))

        val job = Robolectric.buildService(ServiceStarterJobService::class.java).create().get()
        // Robolectric does not run scheduled jobs, so the test builds the job service and calls
        // onStartJob through Device.runJob.
        Device.runJob(Device.jobs.getPendingJob(1742)!!, job)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenLogService::class.java.name, started.component!!.className)
        // Robolectric only records the start, so the test creates the service with that intent and
        // delivers a start command.
        val service = Robolectric.buildService(ScreenLogService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(1742, shadowOf(service).lastForegroundNotificationId)
        // The job comes back in a minute while the screen is on
        assertEquals(60_000, Device.jobs.getPendingJob(1742)!!.minLatencyMillis)

        // The screen service passes the screen's broadcasts on
        val pickups = app.getPickupCount()
        Phone.send(Intent(Intent.ACTION_USER_PRESENT))
        // One unlock counts as exactly one pickup.
        assertEquals(pickups + 1, app.getPickupCount())
    }

    @Test
    fun anActivityRecognitionResultStoresEachMovingTypeAtMostOncePerMinute() {
        Phone.start()
        val minute = LocalDate.of(2031, 2, 3).atTime(9, 30)
        // The intent that the app handed play services when the screen service started
        val updates = PendingIntent.getBroadcast(app, 0, Intent(app, ActivityRecognizedReceiver::class.java)
            .setAction("com.jalvetix.balance.ACTION_PROCESS_ACTIVITY_RECOGNITION"), PendingIntent.FLAG_NO_CREATE)!!
        // Sends one result stamped the given seconds after 9:30 and returns the rows from 9:30 to
        // 9:32 as "type confidence", in insertion order.
        fun recognised(second: Long, vararg activities: DetectedActivity): List<String> {
            val result = ActivityRecognitionResult(activities.toList(), millis(minute.plusSeconds(second)), 1)
            updates.send(app, 0, Intent().also { SafeParcelableSerializer.serializeToIntentExtra(result, it, EXTRA) })
            Phone.idle()
            // The app may write the row on a thread of its own, so this waits before reading.
            Thread.sleep(300)
            return Device.select("SELECT type, confidence FROM activity_items WHERE timestamp >= ? AND timestamp < ? ORDER BY uid",
                millis(minute), millis(minute.plusMinutes(2))).map { "${it[0]} ${it[1]}" }
        }
        val walking = DetectedActivity.WALKING
        val running = DetectedActivity.RUNNING

        // Standing still and activities under 25 % are not stored
        assertEquals(listOf("$walking 60"), recognised(5, DetectedActivity(walking, 60), DetectedActivity(DetectedActivity.STILL, 30),
            DetectedActivity(DetectedActivity.IN_VEHICLE, 10)))
        // 9:30:40 is still the same minute and walking is already stored, so the row keeps 60 and
        // the 80 is dropped.
        assertEquals(listOf("$walking 60"), recognised(40, DetectedActivity(walking, 80)))
        // Running is a new type in that minute, so it is stored.
        assertEquals(listOf("$walking 60", "$running 50"), recognised(45, DetectedActivity(running, 50)))
        // At 65 seconds it is 9:31, a new minute, so walking is stored again.
        assertEquals(listOf("$walking 60", "$running 50", "$walking 70"), recognised(65, DetectedActivity(walking, 70)))
    }

    private companion object {
        const val EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"
    }
}
