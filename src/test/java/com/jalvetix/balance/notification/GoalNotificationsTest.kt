/*
 * Each test starts the phone's day through Phone.start and sets a figure on the app. It lets
 * main-looper time pass so the app's ticks run, then reads the notification posted under a fixed
 * id from the shadow NotificationManager. Expected titles and texts are built from the app's own
 * string resources. A notice is dismissed before the next step, so a repeat shows up as a newly
 * posted notification and silence as null.
 */
package com.jalvetix.balance.notification

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import app.ble.DeviceData
import com.jalvetix.balance.R
import com.jalvetix.balance.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The notifications the app posts on its ticks and updates, from the figures it counts itself. A step tracker hands
 * the app today's active seconds and steps (what FitStepTracker.saveDailyActivity and the band's sync call); the
 * screen time comes from the screen being on while the clock moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class GoalNotificationsTest {
    private val app get() = Phone.app
    private val activeGoal get() = Phone.settings.activeMinuteThreshold.get()
    private val wellDone get() = app.getString(R.string.notification_message_well_done_title)
    private val brilliant get() = app.getString(R.string.notification_message_brilliant_title)

    @Before
    fun startTheDay() = Phone.start()

    /**
     * Null when nothing with that id is posted, including after dismiss.
     */
    private fun posted(id: Int): Notification? = Phone.notifications.getNotification(id)

    private fun title(id: Int) = posted(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun text(id: Int) = posted(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun minutes(count: Int) = app.getString(R.string.notification_minutes, count)

    /** The user swipes the notification away. */
    private fun dismiss(id: Int) = app.getSystemService(android.app.NotificationManager::class.java).cancel(id)

    /** A tracker reports today's active time; the app's next tick publishes it. */
    private fun activeFor(minutes: Int) {
        app.setDailyActivityDuration(minutes * 60)
        Phone.passMinutes(1)
    }

    @Test
    fun halfAndThenTheWholeActiveGoalPostOnceEachThatDayAndAgainAfterTheNextDaysReset() {
        // Integer division: for an odd goal the half rounds down.
        activeFor(activeGoal / 2)
        assertEquals(wellDone, title(ACTIVE))
        dismiss(ACTIVE)
        activeFor(activeGoal / 2 + 5)
        // Five minutes more after the half notice was dismissed posts nothing again that day.
        assertNull(posted(ACTIVE))
        activeFor(activeGoal)
        assertEquals(brilliant, title(ACTIVE))
        dismiss(ACTIVE)
        activeFor(activeGoal + 5)
        assertNull(posted(ACTIVE))

        // A new day at 9:00 starts the counts over, so the half notice comes back.
        Phone.at(Phone.day.plusDays(1).atTime(9, 0))
        activeFor(activeGoal / 2)
        assertEquals(wellDone, title(ACTIVE))
        posted(ACTIVE)!!.contentIntent.send()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSwitchedOffNotificationIsNotPosted() {
        Phone.settings.activeHalfEnabled.set(false)
        activeFor(activeGoal / 2)
        assertNull(posted(ACTIVE))
        activeFor(activeGoal)
        // Only the half notice is switched off; the whole-goal one still comes.
        assertEquals(brilliant, title(ACTIVE))
    }

    @Test
    fun screenTimeOverItsLimitPostsItsNotice() {
        Phone.settings.screenMinuteThreshold.set(20)
        Phone.passMinutes(21)
        // The text names the 20-minute limit, not the 21 minutes that passed.
        assertEquals(app.getString(R.string.notification_message_excess_usage, minutes(20)), text(USAGE))
    }

    @Test
    fun bluetoothTurnedOffWhileABandIsPairedPostsANoticeThatCanTurnItOn() {
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        bluetooth.enable()
        // The band that the pairing screen found by its code
        app.saveTracker(DeviceData("00:11:22:33:44:55", "JALVETIX-0042"))
        Phone.idle()
        // No notice while Bluetooth is on, even with a band saved.
        assertNull(posted(BLUETOOTH))
        bluetooth.disable()
        // The test broadcasts the STATE_OFF change itself rather than relying on disable() to do
        // it.
        Phone.send(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        Phone.passMinutes(1)
        val turnOn = posted(BLUETOOTH)!!.actions[0].actionIntent
        // The notice's first action carries the system request to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(turnOn).savedIntent.action)
    }

    @Test
    fun aFigureThatPassesTheWholeGoalAtOnceGetsTheHalfNoticeFirstAndTheFullOneOnItsNextChange() {
        activeFor(activeGoal / 2 - 1)
        // One minute under half posts nothing.
        assertNull(posted(ACTIVE))
        activeFor(activeGoal + 10)
        // Jumping straight past the whole goal yields the half notice first.
        assertEquals(wellDone, title(ACTIVE))
        activeFor(activeGoal + 11)
        // The next changed figure brings the whole-goal notice.
        assertEquals(brilliant, title(ACTIVE))
    }

    @Test
    fun theMovementReminderComesAfterTheSedentaryMinutesInsideTheActiveHoursOnly() {
        val sedentary = Phone.settings.sedentaryMinuteThreshold.get()
        fun steps(count: Int) {
            app.updateDailyMovementStepCounter(count)
            Phone.idle()
        }
        steps(500)
        Phone.passMinutes(sedentary - 1L)
        steps(500)
        // With the count unchanged for sedentary − 1 minutes, there is no reminder yet.
        assertNull(posted(SEDENTARY))
        Phone.passMinutes(2)
        steps(500)
        // Sedentary + 1 minutes without new steps post the reminder, whose text names the
        // sedentary threshold.
        assertEquals(app.getString(R.string.notification_message_sedentary_minutes, minutes(sedentary)), text(SEDENTARY))
        dismiss(SEDENTARY)

        // The active hours end at 21 by default
        Phone.at(Phone.day.atTime(21, 10))
        steps(900)
        Phone.passMinutes(sedentary + 1L)
        steps(900)
        // After 21:00 the same stretch without steps posts nothing.
        assertNull(posted(SEDENTARY))
    }

    private companion object {
        // NotificationHelper's ids
        const val BLUETOOTH = 43
        const val USAGE = 47
        const val ACTIVE = 49
        const val SEDENTARY = 51
    }
}
