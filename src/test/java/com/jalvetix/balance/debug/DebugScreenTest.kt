/*
 * Drives the debug screen through Robolectric: every test gets there the same way, by tapping
 * three pointers three times on MainActivity's decor view and following the intent it starts into
 * DebugActivity. From there the tests check the screen's figures, its log screens, its reset
 * buttons, its input fields and its notification sender. Step counter events, activity recognition
 * broadcasts and the created ScreenLogService feed what the screen shows. Results can land off the
 * main thread, so checks poll through await, which alternates idling the main looper with real
 * sleeps.
 */
package com.jalvetix.balance.debug

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.dto.ChallengeHistoryData
import com.jalvetix.balance.data.offMain
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.onboarding.OnboardingActivity
import com.jalvetix.balance.service.ActivityRecognizedReceiver
import com.jalvetix.balance.service.ScreenLogService
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import java.time.Duration
import java.time.LocalDate
import java.util.UUID

/**
 * The debug screen as the main screen opens it: the figures and logs of what the app stores from
 * its own tracking, its resets and its notifications.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class DebugScreenTest {
    /**
     * The application Robolectric runs the app in; broadcasts, permissions, sensors and
     * notifications all go through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test day; dates and times handed to Phone.at are built from it, and its toString is the
     * text the history and daily steps rows are matched on.
     */
    private val day = LocalDate.of(2032, 7, 8)

    /**
     * Runs before each test, so the screen service exists before any activity opens.
     */
    @Before
    fun startTheDay() {
        BackendStandIn.start()
        // The screen service, as the app's starter job runs it, hears the screen go on and off
        Robolectric.buildService(ScreenLogService::class.java).create()
        // Phone.at is handed 09:00 of the test day, before walk hands it 09:00:30, 09:01:30 and
        // 09:02:30.
        Phone.at(day.atTime(9, 0))
    }

    /**
     * Advances the main looper by 20 ms of Robolectric time and runs whatever became due, which is
     * how posted UI work and broadcasts get handled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits until the check passes (Room answers on its own threads). */
    private fun await(what: String, check: () -> Boolean) {
        // Up to 1500 rounds of 20 ms looper time plus 20 ms real sleep, so a check gets about 30
        // seconds of real time before the test fails.
        repeat(1500) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        // Fails the test with the caller's description.
        error("no $what")
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The failure text names the view's resource entry and what it showed at the moment the
     * message was built.
     */
    private fun Activity.awaitText(id: Int, expected: String) =
        await("$expected in ${resources.getResourceEntryName(id)}, it shows ${text(id)}") { text(id) == expected }

    /** The row of the list that shows all these texts, once it is there. */
    private fun Activity.row(listId: Int, vararg texts: String): View {
        val list = findViewById<RecyclerView>(listId)
        // Only rows the RecyclerView has laid out as children are searched, so a row scrolled out
        // of view is never found.
        fun found() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> texts.all { row.findViewWithText(it) } }
        await("row ${texts.toList()}") { found() != null }
        // found is run again after await has seen it succeed, to return the matching row itself.
        return found()!!
    }

    /**
     * findViewsWithText matches case-insensitively on contained text, so the equality check keeps
     * only views whose whole text is exactly the one asked for.
     */
    private fun View.findViewWithText(text: String): Boolean =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { (it as TextView).text == text }

    /** Three fingers lifted together, as the window hands MotionEvents on. */
    private fun Activity.threeFingerTap() {
        val now = SystemClock.uptimeMillis()
        // Three finger pointers with ids 0, 1 and 2, placed at x 100, 200 and 300 on the same y of
        // 500.
        val properties = Array(3) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(3) { MotionEvent.PointerCoords().apply { x = 100f + 100 * it; y = 500f } }
        // A pointer-up action for pointer index 2, the last of the three, while all three are
        // still counted as down.
        val up = MotionEvent.ACTION_POINTER_UP or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val event = MotionEvent.obtain(now, now, up, 3, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        window.decorView.dispatchTouchEvent(event)
        // The event was obtained from MotionEvent's pool, so it is handed back once dispatched.
        event.recycle()
    }

    private fun openDebugScreen(): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity starts the debug screen only after the third gesture; the intent it started
        // is returned, not an activity.
        repeat(3) { main.threeFingerTap() }
        return shadowOf(main).nextStartedActivity
    }

    private fun <T : Activity> Activity.opened(type: Class<T>): T {
        // Takes the intent this activity started last, fails if it targets another class, then
        // runs a new activity of that class through create, start and resume with it.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : Activity> Activity.open(button: Int, type: Class<T>): T {
        findViewById<View>(button).performClick()
        return opened(type)
    }

    /** A result of Play services' activity recognition, delivered as to the app's PendingIntent. */
    private fun recognize(type: Int, confidence: Int, time: Long) {
        val intent = Intent(app, ActivityRecognizedReceiver::class.java).setAction("com.jalvetix.balance.ACTION_PROCESS_ACTIVITY_RECOGNITION")
        // The elapsed realtime is the current Robolectric clock, so each result looks freshly
        // delivered.
        val result = ActivityRecognitionResult(DetectedActivity(type, confidence), time, SystemClock.elapsedRealtime())
        // Packs the result into the extra that ActivityRecognitionResult reads it back from, then
        // delivers the intent to ActivityRecognizedReceiver as a broadcast.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        app.sendBroadcast(intent)
        idle()
    }

    /** The child allows the physical activity in onboarding and walks 100 steps in a minute, then 30. */
    private fun walk() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A step counter is registered with the shadow SensorManager before onboarding, so the app
        // finds one when it starts listening.
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Onboarding is handed a granted ACTIVITY_RECOGNITION result, matching the permission just
        // granted to the application.
        Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            .onRequestPermissionsResult(421, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Counter values 5000, 5100 and 5130 half a minute into three consecutive minutes: 100
        // steps between the first two readings and 30 between the last two, 130 in all.
        for ((minute, steps) in listOf(0 to 5000f, 1 to 5100f, 2 to 5130f)) {
            Phone.at(day.atTime(9, minute, 30))
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(steps))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), counter)
            // Real time lets work off the main thread record each reading before the next one
            // comes.
            Thread.sleep(200)
        }
    }

    private fun Activity.figure(id: Int): String {
        // Waits until the figure is filled in, since the screen shows it only once it has been
        // loaded.
        await(resources.getResourceEntryName(id)) { text(id).isNotEmpty() }
        return text(id)
    }

    @Test
    fun threeFingersTappedThriceOpenTheDebugScreenWithTheFiguresOfTheAppsTracking() {
        val opened = openDebugScreen()
        assertEquals(DebugActivity::class.java.name, opened.component!!.className)
        val before = Robolectric.buildActivity(DebugActivity::class.java, opened).setup().get()
        // The on/off figure reads as "ons / pickups"; both are kept so the later check can add the
        // walk's effect to whatever the screen showed before.
        val (ons, pickups) = before.figure(R.id.debug_screen_on_off_count).split(" / ").map(String::toInt)
        // The movement figure carries a "(50%) " prefix ahead of the minute count, which is
        // stripped before parsing.
        val moving = before.figure(R.id.activity_recognition_minutes).removePrefix("(50%) ").toInt()

        walk()
        recognize(DetectedActivity.ON_BICYCLE, 80, ShadowSystem.currentTimeMillis())

        // A second DebugActivity built from the same intent reads the figures again after the walk
        // and the recognition.
        val after = Robolectric.buildActivity(DebugActivity::class.java, opened).setup().get()
        // The walk turned the screen on and off three times
        after.awaitText(R.id.debug_screen_on_off_count, "${ons + 3} / ${pickups + 3}")
        // One ON_BICYCLE result at 80 confidence adds one minute.
        after.awaitText(R.id.activity_recognition_minutes, "(50%) ${moving + 1}")
        // The 130 steps of the walk.
        after.awaitText(R.id.debug_daily_steps, "130 / 0 / 0")
        after.awaitText(R.id.debug_phone_minutes, "130:2 / 100:1")
    }

    @Test
    fun eachLogScreenListsTheRowsTheAppsJobsWrote() {
        walk()
        recognize(DetectedActivity.ON_BICYCLE, 80, ShadowSystem.currentTimeMillis())
        val debug = Robolectric.buildActivity(DebugActivity::class.java, openDebugScreen()).setup().get()

        // Each button opens its log screen, and the test waits for a row showing all the given
        // texts, values the walk and the recognition wrote.
        debug.open(R.id.view_screen_event_button, ScreenEventViewActivity::class.java).row(R.id.logitemList, "on", "0")
        debug.open(R.id.activity_log_button, ActivityLogViewActivity::class.java).row(R.id.activity_list, "bicycle", "80")
        debug.open(R.id.show_history_button, HistoryLogViewActivity::class.java).row(R.id.activity_list, day.toString())
        val days = debug.open(R.id.daily_steps_log_button, DailyStepsViewActivity::class.java)
        // Clicking the test day's row starts StepDetailsViewActivity for that day.
        days.row(R.id.stepDateList, day.toString()).performClick()
        days.opened(StepDetailsViewActivity::class.java).row(R.id.step_details, "100", "0")

        // Opened without a day, the screen stays empty and its limit buttons still count
        val empty = Robolectric.buildActivity(StepDetailsViewActivity::class.java).setup().get()
        // After two clicks on the increase button the limit value must read "3".
        repeat(2) { empty.findViewById<View>(R.id.step_increase_button).performClick() }
        assertEquals("3", empty.findViewById<TextView>(R.id.step_limit_value).text.toString())
    }

    @Test
    fun resetCountersAsksAndOnlyAYesZeroesThemAndTheOtherResetsClearTheirState() {
        val settings = PreferencesAccessor.getInstance()
        val counted = settings.dailyPickups.get()
        // Only a positive pickup count shows that zeroing changed it, so the test requires one
        // first.
        assertTrue(counted > 0)
        settings.onboardingShown.set(true)
        settings.featureOnboardingShown.set(true)
        val seen = ChallengeHistoryData(ParcelUuid(UUID.randomUUID()))
        val challenges = Phone.app.database.challengeDao
        // The seen challenge is stored off the main thread and must be reported as matching until
        // the reset clears it.
        offMain { challenges.onUuidsFound(listOf(seen)) }
        val debug = Robolectric.buildActivity(DebugActivity::class.java, openDebugScreen()).setup().get()

        debug.findViewById<View>(R.id.reset_counters_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(counted, settings.dailyPickups.get())
        Thread.sleep(600) // the button takes one click per half second
        debug.findViewById<View>(R.id.reset_counters_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, settings.dailyPickups.get())

        listOf(R.id.reset_onboarding_button, R.id.reset_new_guid_feature_onboarding_button, R.id.reset_challenge_history_button)
            .forEach { debug.findViewById<View>(it).performClick() }
        assertFalse(settings.onboardingShown.get())
        assertFalse(settings.featureOnboardingShown.get())
        // The challenge history is cleared off the main thread, so the test polls until the stored
        // UUID no longer matches.
        await("challenge history cleared") { !offMain { challenges.matchesUuid(seen.uuid) } }
    }

    @Test
    fun theFieldsStoreTheTokenThePollLimitAndTheTrackerSettingsWhenDoneAndIgnoreWhatIsNoNumber() {
        val settings = PreferencesAccessor.getInstance()
        val stepLimit = settings.trackerStepLimit.get()
        val debug = Robolectric.buildActivity(DebugActivity::class.java, openDebugScreen()).setup().get()
        // Sets the text and fires IME_ACTION_DONE on the field, which is when the screen stores
        // its value.
        fun type(field: Int, text: String) = debug.findViewById<EditText>(field).run {
            setText(text)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        type(R.id.auth_token, "a-token")
        type(R.id.sample_seconds, "30")
        type(R.id.sample_interval, "3")
        type(R.id.tracker_step_limit, "many")

        assertEquals("a-token", settings.token.get())
        // The seconds field is stored in milliseconds: 30 seconds becomes 30 000.
        assertEquals(30_000L, settings.timeLimitMillis.get())
        assertEquals(3, settings.trackerCount.get())
        // "many" is no number, so the step limit keeps the value it had before.
        assertEquals(stepLimit, settings.trackerStepLimit.get())
    }

    @Test
    fun sendNotificationPostsEachGoalNotificationAndRemovesThem() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notifications already posted are counted first, so the checks measure only what the
        // sender adds and removes.
        val shown = notifications.size()
        val debug = Robolectric.buildActivity(DebugActivity::class.java, openDebugScreen()).setup().get()
        val sender = debug.open(R.id.send_notification_button, SendNotificationActivity::class.java)
        listOf(
            R.id.send_screen_excessive_duration_notification_button, R.id.send_screen_time_notification_button,
            R.id.send_pickups_notification_button, R.id.send_movement_minutes_notification_button,
            R.id.send_active_minutes_notification_button, R.id.send_movement_steps_notification_button,
            R.id.send_sedentary_notification_button
        ).forEach { sender.findViewById<View>(it).performClick() }
        // Seven buttons, one notification each.
        assertEquals(shown + 7, notifications.size())

        sender.findViewById<View>(R.id.remove_all_notification_button).performClick()
        // Removing all brings the count back to what it was before the sender posted anything.
        assertEquals(shown, notifications.size())
    }
}
