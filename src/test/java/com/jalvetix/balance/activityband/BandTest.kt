package com.jalvetix.balance.activityband

import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.companion.CompanionDeviceManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.band.StandInBand
import com.jalvetix.balance.band.SystemCompanionDevices
import com.jalvetix.balance.data.offMain
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.notification.Phone
import com.jalvetix.balance.poll.TrackerPollManager
import com.jalvetix.balance.service.Device
import com.jalvetix.balance.service.ScreenLogService
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.util.SystemClock2
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.tracker.DataParser
import app.ble.StepDataPackage1
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The wristband as the app's screens and its syncing reach it, with the band stand-in (other tests may reuse it).
 */
object Band {
    val app get() = JalvetixApplication.instance

    /** Noon (readings close to midnight are not stored). */
    val noon: LocalDateTime = LocalDateTime.of(2030, 3, 4, 12, 0)

    fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The phone at noon with Bluetooth on, no band stored (the database outlives a test). */
    fun phone() {
        BackendStandIn.start()
        SystemClock.setCurrentTimeMillis(millis(noon))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Runs through offMain because the DAO is called from the test's main thread; a band left
        // by an earlier test would otherwise make stored().single() fail.
        offMain { app.database.trackerDao().deleteAll() }
    }

    /** Lets the app's threads and the band's run, the clock moving on, until the value is there. */
    fun <T : Any> await(what: String, value: () -> T?): T {
        // At most 100 rounds. Each round advances the main looper by 100 ms of simulated time and
        // then sleeps 50 ms of real time for worker threads. A value must appear within about 10 s
        // simulated (5 s real), or the call fails with "no <what>".
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A non-null value returns from await at once; null means try again, which is why
            // callers turn a not-yet condition into null with takeIf.
            value()?.let { return it }
            Thread.sleep(50)
        }
        error("no $what")
    }

    /** The band screen as the tracker settings' "find a band" opens it: with Bluetooth on, the checks hand on at once. */
    fun openPairing(find: Intent = Intent()): ActivityBandActivity {
        // The permission check screen gets the intent that asked for pairing; with Bluetooth on it
        // starts the band screen, and that started intent builds the band screen below.
        val checks = Robolectric.buildActivity(ActivityBandPermissionsActivity::class.java, find).setup().get()
        return Robolectric.buildActivity(ActivityBandActivity::class.java, shadowOf(checks).nextStartedActivity).setup().get()
    }

    /** The main screen's settings, its wristbands row: the list of the paired bands, with "find a band" below them. */
    fun MainActivity.openTrackerSettings(): RecyclerView {
        findViewById<View>(R.id.settings_view_button).performClick()
        // The settings button only appears after the first click has been handled, so it is
        // awaited rather than looked up once.
        await("the settings") { findViewById<View>(R.id.settings_trackers_button) }.performClick()
        // The list counts as ready only once its "find a band" row is laid out, since the
        // RecyclerView can exist before its rows are bound.
        return await("the bands' list") { findViewById<RecyclerView>(R.id.trackers)?.takeIf { it.findViewById<View>(R.id.tracker_find_tracker) != null } }
    }

    /** The code is typed and searched for; the system's chooser answers with the band nearby. */
    fun ActivityBandActivity.search(code: String, nearby: StandInBand) {
        findViewById<EditText>(R.id.tracker_code).setText(code)
        findViewById<View>(R.id.search_button).performClick()
        nearby.offerTo(this)
    }

    /** Pairs the band by its code; the intent the band screen started once the band is stored. */
    fun pair(band: StandInBand, find: Intent = Intent()): Intent {
        val screen = openPairing(find)
        screen.search(band.code, band)
        // The success screen's intent is awaited first and the stored row separately, since
        // storing may finish after the screen has moved on; callers that use stored().single()
        // next depend on this second wait.
        val success = await("the success screen") { shadowOf(screen).nextStartedActivity }
        await("the stored band") { stored().takeIf { it.isNotEmpty() } }
        return success
    }

    /**
     * Reads on a worker through offMain; an empty list means no band is stored, which is how the
     * wrong-code test checks that nothing was paired.
     */
    fun stored(): List<FitcareTracker> = offMain { app.database.trackerDao().getAll() }

    /** Whether each sync attempt of the band succeeded, oldest first. */
    fun attempts(band: StandInBand): List<Boolean> = app.database.openHelper.readableDatabase
        .query("SELECT isSucceed FROM bt_tracker_sync_attempt_items WHERE brandAndType = ? ORDER BY uid", arrayOf(band.name))
        .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) == 1 else null }.toList() }

    /** The main screen, whose start asks for a sync of the paired bands; once the band's attempt is logged. */
    fun syncFromTheMainScreen(band: StandInBand): MainActivity {
        val main = openMainScreen()
        // The sync comes from the main screen's own start, so the wait is for the first attempt
        // row, not for any view.
        await("the sync") { attempts(band).takeIf { it.isNotEmpty() } }
        return main
    }

    /**
     * Every main screen built here is recorded so that closeMainScreens can destroy it after the
     * test.
     */
    fun openMainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { mainScreens += it }.get()

    /** The main screens opened, to be closed at the test's end (their history observes the database, which stays). */
    val mainScreens = mutableListOf<ActivityController<MainActivity>>()

    fun closeMainScreens() {
        // Takes each screen through pause, stop and destroy in lifecycle order, then clears the
        // list, as the object would otherwise carry the screens into the next test.
        mainScreens.forEach { it.pause().stop().destroy() }
        mainScreens.clear()
    }
}

/**
 * Only the app's and threeten's packages are instrumented, and the companion device manager is
 * served by the SystemCompanionDevices shadow that the forgetting test reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"], shadows = [SystemCompanionDevices::class])
class BandTest {
    private val app get() = Band.app

    /**
     * Runs before every test, so each one starts at noon with Bluetooth on and an empty band
     * table.
     */
    @Before
    fun start() = Band.phone()

    @After
    fun closeTheMainScreens() = Band.closeMainScreens()

    @Test
    fun pairingByTheBandsCodeStoresItAndOpensTheSuccessScreen() {
        val band = StandInBand("1201").switchOn()
        val main = Band.openMainScreen()
        // The settings' "find a band" row starts the permission check screen; that started intent
        // is handed to pair, so pairing follows the settings' own path.
        with(Band) { main.openTrackerSettings() }.findViewById<View>(R.id.tracker_find_tracker).performClick()
        val find = shadowOf(main).nextStartedActivity
        assertEquals(ActivityBandPermissionsActivity::class.java.name, find.component!!.className)
        val success = Band.pair(band, find)

        assertEquals(ActivityBandSuccessfullPairingActivity::class.java.name, success.component!!.className)
        assertEquals(band.name, success.getStringExtra("tracker.name.key"))
        assertEquals(listOf(listOf(band.name, band.address, true, band.battery)),
            Band.stored().map { listOf(it.name, it.address, it.isActive, it.batteryLevel) })
    }

    @Test
    fun aWrongCodeFindsNothingAndSaysSo() {
        val band = StandInBand("1202").switchOn()
        val screen = Band.openPairing()
        with(Band) { screen.search("9999", band) }

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.not_found_title).visibility)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals(emptyList<FitcareTracker>(), Band.stored())
    }

    @Test
    fun aSyncStoresTheBandsBatteryAndStepsAndTheDashboardShowsThem() {
        // Five minutes from 10:00 add up to 70 + 90 + 0 + 30 + 120 = 310 steps; the assert below
        // expects 3 of those minutes to count as active.
        val band = StandInBand("1203").walk(Band.millis(Band.noon.withHour(10)), 70, 90, 0, 30, 120).switchOn()
        Band.pair(band)
        // The battery changes after pairing, so 64 can only reach the stored row through the sync.
        band.battery = 64
        val main = Band.syncFromTheMainScreen(band)

        assertEquals(listOf(true), Band.attempts(band))
        val tracker = Band.stored().single()
        assertEquals(listOf(64, 310, 3), listOf(tracker.batteryLevel, tracker.dailySteps, tracker.activeMinutes))
        // The dashboard updates asynchronously, so its step text is awaited instead of read once.
        Band.await("the dashboard's steps") { main.findViewById<TextView>(R.id.daily_steps).text.takeIf { it == "310" } }
        assertEquals(PairingStatus.LastSyncSuccessful, app.trackerStateData.value)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tracker_status_icon).visibility)
    }

    @Test
    fun minutesOf128StepsOrMoreCountAsActive() {
        // Two minutes of 150 and 200 steps give 350 steps, and both minutes are expected to count
        // as active.
        val band = StandInBand("1210").walk(Band.millis(Band.noon.withHour(10)), 150, 200).switchOn()
        Band.pair(band)
        Band.syncFromTheMainScreen(band)

        assertEquals(listOf(350, 2), Band.stored().single().let { listOf(it.dailySteps, it.activeMinutes) })
    }

    @Test
    fun aBandThatDoesNotAnswerCountsAFailedSync() {
        val band = StandInBand("1204").switchOn()
        Band.pair(band)
        // The band stays paired but stops answering, so the sync started by the main screen logs
        // one failed attempt.
        band.answering = false
        Band.syncFromTheMainScreen(band)

        assertEquals(listOf(false), Band.attempts(band))
        // The failure count is awaited on its own, as it may be written after the attempt row that
        // syncFromTheMainScreen waited for.
        assertEquals(1, Band.await("the band's failure count") { Band.stored().single().failureCount.takeIf { it > 0 } })
        Band.await("the failed sync's state") { app.trackerStateData.value?.takeIf { it == PairingStatus.LastSyncFailed } }
    }

    @Test
    fun forgettingTheBandInTrackerSettingsRemovesIt() {
        val band = StandInBand("1205").switchOn()
        Band.pair(band)
        val main = Band.syncFromTheMainScreen(band)
        val list = with(Band) { main.openTrackerSettings() }
        // The delete button belongs to the band's row, which is bound after the list is shown.
        Band.await("the band's row") { list.findViewById<View>(R.id.tracker_delete) }

        // The phone counts the steps again: the band is no longer in use, so it may be forgotten
        main.findViewById<CheckBox>(R.id.phone_tracker_checkbox).performClick()
        // Deletion is only tried once the band's active box shows unticked.
        Band.await("the band unticked") { list.findViewById<CheckBox>(R.id.tracker_active_state).takeIf { !it.isChecked } }
        list.findViewById<View>(R.id.tracker_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Band.await("the band removed") { Band.stored().takeIf { it.isEmpty() } }
        // Forgetting also drops the band's address from the companion device associations kept by
        // the shadow.
        assertFalse(band.address in app.getSystemService(CompanionDeviceManager::class.java).associations)
        Band.await("the list emptied") { list.takeIf { it.findViewById<View>(R.id.tracker_delete) == null } }
    }

    @Test
    fun theWristbandsPageStaysOpenThroughAHeartbeatAndASyncAndBackShowsTheDashboardWithItsHistory() {
        val day = LocalDate.of(2030, 3, 6)
        // Creating the screen log service lets its heartbeat write today's history while the page
        // is open.
        Robolectric.buildService(ScreenLogService::class.java).create()
        Phone.at(day.atTime(12, 0))
        val band = StandInBand("1208").walk(Band.millis(day.atTime(11, 0)), 80).switchOn()
        Band.pair(band)
        // The main screen's start asks for the band's sync, which may end before the page is open or after; the
        // heartbeat writes today's history while the page is open
        val main = Band.openMainScreen()
        val page = with(Band) { main.openTrackerSettings() }
        Phone.passMinutes(5)
        Band.await("the sync") { Band.attempts(band).takeIf { it.isNotEmpty() } }
        // Reads today's screen time in seconds from history_stats; the value stays null until
        // there is exactly one row with one column, so the wait ends once the heartbeat has
        // written it.
        val seconds = Band.await("today's history") { Device.select("SELECT screenDuration FROM history_stats WHERE date = ?", "$day").singleOrNull()?.single()?.toInt() }
        // A real pause and a final idle let remaining background work land before the page is
        // checked to be still shown.
        Thread.sleep(500)
        Phone.idle()
        assertTrue(page.isShown)

        // Back to the settings, and back to the dashboard: its first frame shows today's row
        main.onBackPressed()
        // Two backs: the first leaves the wristbands page for the settings, the second leaves the
        // settings for the dashboard.
        main.onBackPressed()
        // Only 50 ms pass, so today's history row must be there in the first frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val list = main.findViewById<RecyclerView>(R.id.history_list)
        val today = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.history_day)?.text == main.getString(R.string.today) }
        // The row shows whole minutes, and seconds / 60 truncates, so 150 s would show as 2
        // minutes.
        assertEquals(TimeUtils.asDurationString(main, seconds / 60).toString(), today.findViewById<TextView>(R.id.screen_time_counter).text.toString())
    }

    @Test
    fun thePhonesStepsCountFromTheDaysFirstReadingAndTheBandsStepsGoToTheBandsColumn() {
        val day = LocalDate.of(2030, 3, 7)
        val counter = Device.allowPhysicalActivity()
        // The phone's counter reports cumulative readings from 10:00; the day's phone steps are
        // the last minus the first, 5350 - 5000 = 350.
        Device.stepCounter(counter, day.atTime(10, 0), 5000f, 5100f, 5130f, 5330f, 5350f)
        // The band's two minutes give 100 + 175 = 275 steps, kept apart in the fitcareSteps
        // column.
        val band = StandInBand("1209").walk(Band.millis(day.atTime(10, 0)), 100, 175).switchOn()
        Band.pair(band)
        Band.syncFromTheMainScreen(band)

        val expected = listOf(listOf("350", "275"))
        assertEquals(expected, Device.rows(expected) { Device.select("SELECT phoneSteps, fitcareSteps FROM daily_step_data WHERE date = ?", "$day") })
        assertEquals(listOf(listOf("350")), Device.select("SELECT steps FROM phone_daily_step_data WHERE date = ?", "$day"))
    }

    @Test
    fun theBandsMessagesAreReadByTheirTypeAndChecksum() {
        val parser = DataParser()
        // Message 3, type 4 (steps, first part): 2030-03-04 10:00 UTC in seconds, then two minutes (70 and 90 steps)
        val steps = byteArrayOf(0x34, 0x71, 0x2e, 0x22, 0x20, 70, 0, 90, 0)
        // The checksum byte is the sum of all bytes read as unsigned, cut to its low 8 bits by
        // toByte, and is appended after the body.
        val message = steps + steps.fold(0) { sum, b -> sum + (b.toInt() and 0xff) }.toByte()

        val parsed = parser.parse(message)
        assertEquals(3, parsed.sequence)
        val packet = parsed.payload as StepDataPackage1
        assertEquals(1_898_848_800_000L, packet.time)
        assertEquals(listOf<Byte>(70, 0, 90, 0), packet.data.toList())
        // A changed byte fails the checksum; an unknown type and a message without a body give nothing either
        assertNull(parser.parse(message.copyOf().also { it[5] = 71 }).payload)
        assertNull(parser.parse(byteArrayOf(0x3e, 0x3e)).payload)
        assertNull(parser.parse(byteArrayOf(0x34)).payload)
    }

    @Test
    fun aMinuteOf65StepsOrMoreIsAnActiveMinute() {
        val details = app.database.trackerStepDetailsDao()
        // Four minutes from 09:00 of 64, 65, 66 and 0 steps, stored directly under the band's name
        // without a sync.
        offMain { details.insert("JALVETIX-0001206", java.util.Date(Band.millis(Band.noon.withHour(9))), listOf(64, 65, 66, 0)) }

        val day = offMain { details.getDailyData("2030-03-04", "JALVETIX-0001206") }!!
        // Worked numbers: 64 + 65 + 66 + 0 = 195 steps; 65 and 66 make 2 active minutes worth 131
        // steps; the three non-zero minutes make 3 movement minutes.
        assertEquals(listOf(195, 2, 3, 131), listOf(day.steps, day.activeMinutes, day.movementMinutes, day.activeSteps))
    }

    @Test
    fun theNextPollIsAtTheUsersIntervalWhileABandIsActiveElseAQuarterHourOn() {
        val band = StandInBand("1207").switchOn()
        // Both callbacks ignore their arguments; the test only checks the alarms the manager
        // schedules.
        val manager = TrackerPollManager(app, app.database, SystemClock2()).apply { start({ _, _, _, _, _ -> }, { _, _ -> }) }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm found in the last round is remembered by identity, so the next round waits for
        // a new one.
        var previous: Any? = null
        for ((active, minutes) in listOf(true to 5L, false to 15L)) {
            manager.poll(listOf(FitcareTracker(band.name, band.address, active)))
            val alarm = Band.await("the next poll") {
                alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == "action_alarm_invocation" && it !== previous }
            }
            previous = alarm
            // Rounds the time left up to whole minutes. Adding 59_999 before dividing by 60_000
            // turns 4 min 59.9 s into 5, so an alarm set a moment before this read still counts as
            // the full interval.
            assertEquals(minutes, (alarm.triggerAtTime - ShadowSystem.currentTimeMillis() + 59_999) / 60_000)
        }
    }
}
