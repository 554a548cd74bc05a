package com.jalvetix.balance.fitness

import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.service.Device
import com.jalvetix.balance.service.Device.app
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/** Today's steps and active and movement minutes from the phone's step counter, read by the app's alarm and uploaded. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class PhoneStepsTest {
    /** The clock of RxJava's computation scheduler, which paces the phone reads (one a minute). */
    private val rxClock = TestScheduler()

    @After
    fun releaseTheClock() = RxJavaPlugins.reset()

    @Test
    fun stepCounterReadingsGiveTodaysStepsAndMinutesAtTheNextAlarmWhichUploadsThem() {
        // The handler is set before the app starts, so the minute reads are scheduled on rxClock
        // and run only when it is advanced.
        RxJavaPlugins.setComputationSchedulerHandler { rxClock }
        val server = BackendStandIn.start()
        Phone.start()
        Device.online()
        app.onLoggedIn(BackendStandIn.signIn("700000801", "Steps"))
        val user = server.accounts.byPhone("SE", "700000801")!!.id
        val day = LocalDate.of(2031, 3, 3)
        Phone.at(day.atTime(10, 0))
        val counter = Device.allowPhysicalActivity()
        // Runs what is due at time zero, so the first read happens before any counter values
        // arrive.
        rxClock.triggerActions()
        // 100 steps in the first minute, 30 in the second
        Device.stepCounter(counter, day.atTime(10, 0), 5000f, 5100f, 5130f)
        // Two minutes after the start the alarm's work reads the phone's figures
        rxClock.advanceTimeBy(2, TimeUnit.MINUTES)
        Device.runWork("ALARM_HANDLER")
        // The work runs off the test thread, so due actions are triggered repeatedly for up to 5
        // seconds until the steps appear.
        for (wait in 1..50) {
            rxClock.triggerActions()
            if (app.getDailyMovementSteps() > 0) break
            Thread.sleep(100)
        }
        Phone.passMinutes(1)

        // 5130 − 5000 = 130 steps over two minutes: one active minute (the 100-step one) and two
        // minutes of movement.
        assertEquals(130, app.getDailyMovementSteps())
        assertEquals(1, app.getActiveMinutes())
        assertEquals(2, app.getMovementMinutes())
        // Waits until the backend holds the uploaded figures.
        assertEquals(listOf(130, 100), Device.rows(listOf(130, 100)) {
            listOf(server.reports.value(user, day, "movementSteps"), server.reports.value(user, day, "activeSteps"))
        })
    }
}
