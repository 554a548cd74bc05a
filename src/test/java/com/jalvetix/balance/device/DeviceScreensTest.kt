/*
 * Exercises the hc box screens end to end: accounts are created on BackendStandIn, the app signs
 * in as one of them, boxes and members are set up through DeviceService, and the screens are
 * driven by taps and text on their views. Each tap waits out the buttons' click guard and then
 * idles the main looper, and waitFor polls until an asynchronous result shows. Time left is
 * checked both on screen and in the backend's stored seconds while pass moves the shared clock.
 */
package com.jalvetix.balance.device

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.device.remote.DeviceService
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.balance.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The hc box screens, opened from the main screen's settings with an account, against the backend stand-in. The
 * phone's clock is Robolectric's (the app's packages are instrumented) and the stand-in reads the same one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalvetix.balance", "org.threeten.bp"])
class DeviceScreensTest {
    private val backend = BackendStandIn.start()
    /**
     * The backend's own clock, kept so it can be put back after each test.
     */
    private val backendClock = backend.clock

    /**
     * Reads System.currentTimeMillis on each call, so the backend sees the time the phone's clock
     * was set to and then moved by the looper; withZone ignores its argument.
     */
    private object PhoneClock : Clock() {
        override fun instant(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())
        override fun getZone(): ZoneId = ZoneId.systemDefault()
        override fun withZone(zone: ZoneId?) = this
    }

    @Before
    fun shareTheClock() {
        // Fixes the phone's time before each test and points the backend at PhoneClock, so both
        // start from the same instant.
        SystemClock.setCurrentTimeMillis(Instant.parse("2031-05-06T08:00:00Z").toEpochMilli())
        backend.clock = PhoneClock
    }

    @After
    fun restoreTheClock() {
        backend.clock = backendClock
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper forward by the given minutes, running tasks due in that span; the
     * shared clock moves with it.
     */
    private fun pass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    /** An account, signed in as the app does it once its code is verified; the user's id. */
    private fun signIn(mobile: String, nick: String, token: String = BackendStandIn.signIn(mobile, nick)): Int {
        JalvetixApplication.instance.onLoggedIn(token)
        val preferences = PreferencesAccessor.getInstance()
        // Polls until the stored user id is set and the stored name is this nick, so values left
        // by a previous account are not taken.
        return waitFor("the user") { preferences.userId.get().takeIf { it != 0 && preferences.userName.get() == nick } }
    }

    /** A box registered for the signed-in user, with members (mobile to minutes a day); its id. */
    private fun registerBox(mac: String, vararg members: Pair<String, Int>): Int {
        val hcs = DeviceService.of()
        // The box is registered to the user signed in last, and the response body is turned into
        // its id.
        val hcId = hcs.registerDevice(mac, "Box $mac", PreferencesAccessor.getInstance().userId.get()).blockingGet().body()!!.toInt()
        // Each invite completes before the next is sent.
        members.forEach { (mobile, minutes) -> hcs.inviteMember(hcId, mobile, minutes).blockingGet() }
        return hcId
    }

    /** The members' seconds a day as the backend keeps them. */
    private fun storedSeconds(hcId: Int) = DeviceService.of().getHc(hcId).blockingGet().body()!!.members!!.map { it.nick to it.secondsPerDay }

    private fun View.tap(id: Int = View.NO_ID) {
        Thread.sleep(600) // the buttons take one click per half second
        (if (id == View.NO_ID) this else findViewById(id)).performClick()
        idle()
    }

    private fun DeviceActivity.tap(id: Int) = window.decorView.tap(id)

    private fun DeviceActivity.enter(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun DeviceActivity.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    /** The main screen's settings, the device-time row and the screen it starts. */
    private fun openDeviceScreen(): DeviceActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.window.decorView.tap(R.id.settings_view_button)
        main.window.decorView.tap(R.id.settings_device_time_button)
        // Robolectric records started activities instead of starting them, so the test waits for
        // the recorded intent and builds the device screen from it.
        val intent = waitFor("the device screen") { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == DeviceActivity::class.java.name } }
        return Robolectric.buildActivity(DeviceActivity::class.java, intent).setup().get()
    }

    private fun DeviceActivity.timeLeft() = findViewById<TextView>(R.id.hc_time_left_counter).text.toString()

    /**
     * Only the children the RecyclerView has laid out are listed.
     */
    private fun DeviceActivity.rows(list: Int): List<View> = findViewById<RecyclerView>(list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /** The device's row and the action it offers (Start while sleeping, Stop while running). */
    private fun DeviceActivity.device(name: String) = waitFor(name) { rows(R.id.hc_device_list).firstOrNull { it.findViewById<TextView>(R.id.device_name)?.text == name } }

    private fun View.action() = findViewById<TextView>(R.id.device_state_text).text.toString()

    /** The members' rows as the box's settings show them: nick to hours a day. */
    private fun DeviceActivity.members() = rows(R.id.members_list).drop(1).map {
        it.findViewById<TextView>(R.id.hc_member_name).text.toString() to it.findViewById<TextView>(R.id.device_member_hours_per_day).text.toString()
    }

    private fun DeviceActivity.memberRow(nick: String) = waitFor(nick) { rows(R.id.members_list).drop(1).firstOrNull { it.findViewById<TextView>(R.id.hc_member_name).text == nick } }

    @Test
    fun aBoxIsRegisteredFromTheSettingsByAValidAddressAndOpensOnTheNextVisit() {
        signIn("0712000001", "Parent")
        val form = openDeviceScreen()
        form.enter(R.id.device_hc_network_name, "Living room")
        form.tap(R.id.create_hc_button)
        // Without a mac address the form stays open and shows this message.
        assertEquals(": Not a valid mac address!", form.snackbar())

        form.enter(R.id.device_hc_mac_address, "a1b2c3000001")
        form.tap(R.id.create_hc_button)
        // A valid address registers the box and the form finishes.
        waitFor("the form to close") { form.isFinishing.takeIf { it } }
        val box = DeviceService.of().api().listHcs().blockingGet().single()
        assertEquals("Living room" to true, box.name to box.isModerator)
        // Each attempt builds a new main screen and device screen until the time left is shown: a
        // whole day for this box, which has no members.
        assertEquals("24:00", waitFor("the box's time") { openDeviceScreen().takeIf { it.timeLeft().isNotEmpty() }?.timeLeft() })
    }

    @Test
    fun aMemberIsAddedByMobileNumberWithTheirMinutes() {
        BackendStandIn.signIn("0712000012", "Kid")
        signIn("0712000011", "Parent")
        val hcId = registerBox("A1B2C3000002")
        val screen = openDeviceScreen()
        screen.tap(R.id.settings_view_button)
        screen.tap(R.id.device_add_members_button)
        screen.enter(R.id.device_hc_time, "90")
        screen.tap(R.id.add_user_button)
        // Minutes without a mobile number fail with this message.
        assertEquals(screen.getString(R.string.device_hc_add_user_failed), screen.snackbar())

        screen.enter(R.id.device_hc_mobile, "0712000012")
        screen.tap(R.id.add_user_button)
        // 90 minutes show as 1 hour and are stored as 90 * 60 = 5400 seconds.
        assertEquals(listOf("Kid" to "1"), waitFor("the member") { screen.members().takeIf { it.isNotEmpty() } })
        assertEquals(listOf("Kid" to 5400), storedSeconds(hcId))
    }

    @Test
    fun aMembersMinutesAreRaisedAndLoweredByAnHour() {
        BackendStandIn.signIn("0712000022", "Kid")
        signIn("0712000021", "Parent")
        val hcId = registerBox("A1B2C3000003", "0712000022" to 90)
        val screen = openDeviceScreen()
        screen.tap(R.id.settings_view_button)

        screen.memberRow("Kid").tap(R.id.increase_button)
        // Raising adds an hour: 5400 + 3600 = 9000 seconds, shown as 2; lowering takes it back to
        // 5400.
        assertEquals(listOf("Kid" to "2"), waitFor("the raised time") { screen.members().takeIf { it == listOf("Kid" to "2") } })
        assertEquals(listOf("Kid" to 9000), storedSeconds(hcId))
        screen.memberRow("Kid").tap(R.id.decrease_button)
        assertEquals(listOf("Kid" to "1"), waitFor("the lowered time") { screen.members().takeIf { it == listOf("Kid" to "1") } })
        assertEquals(listOf("Kid" to 5400), storedSeconds(hcId))
    }

    @Test
    fun raisingStopsAtAWholeDayAndLoweringAtNone() {
        BackendStandIn.signIn("0712000032", "Early")
        BackendStandIn.signIn("0712000033", "Late")
        signIn("0712000031", "Parent")
        // Early starts at 30 minutes (1800 seconds) and Late at 1410 minutes (84600 seconds), each
        // less than an hour from its end of the range.
        val hcId = registerBox("A1B2C3000004", "0712000032" to 30, "0712000033" to 1410)
        val screen = openDeviceScreen()
        screen.tap(R.id.settings_view_button)

        screen.memberRow("Early").tap(R.id.decrease_button)
        screen.memberRow("Late").tap(R.id.increase_button)
        // Lowering 1800 by 3600 stops at 0 and raising 84600 by 3600 stops at 86400, shown as 0
        // and 24; the rows list Late before Early.
        assertEquals(listOf("Late" to "24", "Early" to "0"), waitFor("both times") { screen.members().takeIf { it.first().second == "24" } })
        // Stored seconds are compared as a set, polled until Early's 0 has reached the backend.
        assertEquals(setOf("Early" to 0, "Late" to 86400), waitFor("the stored times") { storedSeconds(hcId).toSet().takeIf { "Early" to 0 in it } })
    }

    /** A box with the kid as a member for the given minutes, its TV reported by the box; the app signed in as the kid. */
    private fun kidsScreen(n: Int, minutes: Int): Pair<Int, DeviceActivity> {
        // n makes the mobile numbers and the address differ between tests; the kid's token is kept
        // to sign in as the kid after the parent has set up the box.
        val kid = BackendStandIn.signIn("07120001${n}2", "Kid")
        signIn("07120001${n}1", "Parent")
        val hcId = registerBox("A1B2C30001${n}0", "07120001${n}2" to minutes)
        // The TV is added to the box directly on the backend.
        backend.hcs.addDevice(hcId, "TV")
        signIn("07120001${n}2", "Kid", kid)
        return hcId to openDeviceScreen()
    }

    private fun remaining(hcId: Int) = DeviceService.of().getHc(hcId).blockingGet().body()!!.remainingSeconds

    @Test
    fun aDeviceSwitchedOnRunsDownTheTimeLeftWithTheClockAndSwitchedOffKeepsIt() {
        val (hcId, screen) = kidsScreen(1, 30)
        assertEquals("Start", screen.device("TV").action())
        assertEquals("00:30", screen.timeLeft())

        screen.device("TV").tap(R.id.device_state_container)
        waitFor("the running TV") { screen.device("TV").takeIf { it.action() == "Stop" } }
        // Ten of the thirty minutes pass while the TV runs: 1800 - 600 = 1200 seconds, so the
        // backend holds 1199 or 1200.
        pass(10)
        // The box's shutdown time is sent in whole seconds, so up to a second of the start is lost.
        val left = screen.timeLeft()
        assertTrue(left, left in setOf("00:19", "00:20"))
        assertTrue(remaining(hcId) in 1199..1200)

        screen.device("TV").tap(R.id.device_state_container)
        waitFor("the sleeping TV") { screen.device("TV").takeIf { it.action() == "Start" } }
        val stopped = remaining(hcId)
        // Once stopped, ten more minutes change neither the screen nor the backend's seconds.
        pass(10)
        assertEquals(left, screen.timeLeft())
        assertEquals(stopped, remaining(hcId))
        // and when the screen comes back to the front
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(screen); callActivityOnResume(screen) }
        assertEquals(left, screen.timeLeft())
        assertEquals(stopped, remaining(hcId))
    }

    @Test
    fun whenTheTimeRunsOutTheDevicesGoOffAndNoneStartsAgain() {
        val (_, screen) = kidsScreen(2, 2)
        val notifications = shadowOf(screen.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        screen.device("TV").tap(R.id.device_state_container)
        waitFor("the running TV") { screen.device("TV").takeIf { it.action() == "Stop" } }
        // Starting the TV posts notification 46, whose text is the shutdown string formatted with
        // 2.
        assertEquals(screen.getString(R.string.notification_device_shutdown, 2L), notifications.getNotification(46)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString())

        // After the two minutes run out the TV shows Start again, no time is left and notification
        // 46 is gone.
        pass(2)
        assertEquals("Start", screen.device("TV").action())
        assertEquals("00:00", screen.timeLeft())
        assertNull(notifications.getNotification(46))
        screen.device("TV").tap(R.id.device_state_container)
        // Trying to start it again opens an alert with the cannot-activate message instead.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.device_cannot_activate_device), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
