package com.jalvetix.balance.service

import android.Manifest
import android.app.KeyguardManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.onboarding.OnboardingActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The device's own events as the tracking tests drive them, beside notification.Phone (the screen service, the clock,
 * broadcasts): the lock screen, the clock set to a time, the step counter, the network, the job scheduler running a job,
 * and a wait for the rows the app writes on its own threads.
 */
object Device {
    val app get() = Phone.app

    /**
     * Epoch millis of a local time in the JVM's default zone. The timestamp columns are queried
     * with this form.
     */
    fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The clock moves on to the given time (ticks that fall due run at the next idle). */
    fun clockAt(time: LocalDateTime) = SystemClock.setCurrentTimeMillis(millis(time))

    /**
     * Tests set this before SCREEN_ON. While it is true they expect no pickup until USER_PRESENT.
     */
    fun locked(locked: Boolean) = shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(locked)

    fun screen(action: String) = Phone.send(Intent(action))

    /** The phone has a step counter, and the child allows the physical activity in onboarding. */
    fun allowPhysicalActivity(): Sensor {
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(counter)
        // Granted on the shadow before the result is delivered, so later permission checks agree
        // with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            .onRequestPermissionsResult(421, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        return counter
    }

    /** The step counter's readings (its total since boot), half a minute into each minute from the given one on. */
    fun stepCounter(counter: Sensor, from: LocalDateTime, vararg totals: Float) = totals.forEachIndexed { minute, total ->
        clockAt(from.plusMinutes(minute.toLong()).plusSeconds(30))
        // Lets ticks that fell due at the new time run before the reading arrives.
        Phone.idle()
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(counter).setValues(floatArrayOf(total)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), counter)
        // The reading is stored off the main thread.
        Thread.sleep(200)
    }

    val jobs get() = app.getSystemService(JobScheduler::class.java)!!

    /** The system runs this pending job in the given job service. */
    fun runJob(job: JobInfo, service: JobService): Boolean =
        service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))

    /**
     * WorkManager is one for the process: under Robolectric it keeps the run's first application, and with it that
     * application's job scheduler and network.
     */
    private val work get() = WorkManager.getInstance(app) as WorkManagerImpl

    /** The phone's network is up and validated (from API 26 WorkManager's CONNECTED constraint asks for both). */
    fun online() {
        // Uses WorkManager's own context, not app. After the run's first test these are different
        // applications, and WorkManager would not see the current one's network.
        val network = work.applicationContext.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
    }

    /** The system runs the job that WorkManager scheduled for the enqueued work of this tag; returns once it ended. */
    fun runWork(tag: String) {
        // Fails unless exactly one work item of the tag is enqueued.
        val id = work.getWorkInfosByTag(tag).get().single { it.state == WorkInfo.State.ENQUEUED }.id
        // Searches WorkManager's scheduler, not the current app's, and matches the job by the work
        // id stored in its extras.
        val job = work.applicationContext.getSystemService(JobScheduler::class.java).allPendingJobs
            .single { it.extras.getString("EXTRA_WORK_SPEC_ID") == id.toString() }
        runJob(job, Robolectric.buildService(SystemJobService::class.java).create().bind().get())
        // Work info that no longer exists counts as finished.
        rows(true) { work.getWorkInfoById(id).get()?.state?.isFinished ?: true }
    }

    /** The rows of this query once they are what is expected (the app writes them on threads of its own). */
    fun <T> rows(expected: T, query: () -> T): T {
        // Up to 300 tries 100 ms apart, about 30 seconds in all.
        repeat(300) {
            query().let { if (it == expected) return it }
            Thread.sleep(100)
            Phone.idle()
        }
        // After the last try it returns whatever is there, so the caller's assertion shows the
        // difference.
        return query()
    }

    /** Each row of the SQL's result as a list of its columns' texts. */
    fun select(sql: String, vararg args: Any): List<List<String?>> =
        app.database.openHelper.readableDatabase.query(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }
}
