package com.jalvetix.balance.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.view.BalanceFragment
import com.jalvetix.balance.view.CircleProgressBar
import com.jalvetix.balance.view.MainActivity
import com.soundcloud.android.crop.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The settings page of the main screen: the goal and reminder-hour dialogs, sign-out and the profile image.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = BackendStandIn.start()

    private val preferences get() = PreferencesAccessor.getInstance()

    /**
     * Moves the main looper's clock forward by the given time, 100 ms by default, running whatever
     * falls due in that window.
     */
    private fun pass(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Wraps the shared waitFor with pass as its step, so each poll also advances the clock by 100
     * ms.
     */
    private fun <T : Any> waitFor(what: String, value: () -> T?) = com.jalvetix.balance.waitFor(what, { pass() }, value)

    /**
     * Every tap waits out the click limit first, so taps in a row are never dropped.
     */
    private fun Activity.tap(id: Int) {
        Thread.sleep(600) // the buttons take one click per half second
        findViewById<View>(id).performClick()
        pass()
    }

    /**
     * Three seconds of clock let the main screen's startup work run before the settings tab is
     * opened.
     */
    private fun openSettings(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pass(3000); it.tap(R.id.settings_view_button) }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.save() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass()
    }

    /** Turns the picker to the value as a finger's scroll does, telling its listener. */
    private fun NumberPicker.scrollTo(value: Int) {
        // The old value is read first so the listener gets the same old-and-new pair a scroll
        // would give.
        val old = this.value
        this.value = value
        // Setting value alone does not tell the listener, so the shadow's listener is called
        // directly.
        shadowOf(this).onValueChangeListener.onValueChange(this, old, value)
    }

    private fun AlertDialog.hours() = findViewById<NumberPicker>(R.id.goal_hour_picker)!!
    private fun AlertDialog.minutes() = findViewById<NumberPicker>(R.id.goal_minute_picker)!!
    private fun AlertDialog.box(id: Int) = findViewById<CheckBox>(id)!!

    private fun AlertDialog.pickGoal(hours: Int, minutes: String) {
        hours().scrollTo(hours)
        // The minutes picker is indexed by its displayed strings: "30" among "0" to "50" in steps
        // of ten is index 3.
        minutes().scrollTo(minutes().displayedValues.indexOf(minutes))
    }

    private fun MainActivity.signedIn(mobile: String, nick: String): MainActivity {
        JalvetixApplication.instance.onLoggedIn(BackendStandIn.signIn(mobile, nick))
        waitFor("the user") { preferences.userName.get().takeIf { it == nick } }
        return this
    }

    /**
     * 2 hours 30 is stored as 150 minutes, and the dashboard's circle takes that as its maximum.
     */
    @Test
    fun aSavedScreenGoalIsStoredAndBecomesTheDashboardsGoal() {
        val main = openSettings()
        main.tap(R.id.settings_screen_goal_button)
        dialog().pickGoal(2, "30")
        dialog().save()

        assertEquals(150, preferences.goalPreference().get())
        // single() fails unless exactly one BalanceFragment is attached.
        val dashboard = main.supportFragmentManager.fragments.filterIsInstance<BalanceFragment>().single()
        assertEquals(150, dashboard.requireView().findViewById<CircleProgressBar>(R.id.circle_progress_bar_1).maxValue)
    }

    /**
     * Each checkbox is flipped from its stored value; both new values are saved and shown again
     * when the dialog reopens.
     */
    @Test
    fun theNotificationAndHalfGoalTogglesAreKept() {
        val main = openSettings()
        main.tap(R.id.settings_screen_goal_button)
        val notification = preferences.notificationPreference().get()
        val halfGoal = preferences.halfTimePreference().get()
        dialog().box(R.id.goal_notification_checkbox).performClick()
        dialog().box(R.id.goal_half_time_checkbox).performClick()
        dialog().save()

        assertEquals(!notification, preferences.notificationPreference().get())
        assertEquals(!halfGoal, preferences.halfTimePreference().get())
        main.tap(R.id.settings_screen_goal_button)
        assertEquals(!notification, dialog().box(R.id.goal_notification_checkbox).isChecked)
        assertEquals(!halfGoal, dialog().box(R.id.goal_half_time_checkbox).isChecked)
    }

    /**
     * Hour 0 offers no "0" minutes, the limit's hour offers only "0", and other hours offer all
     * six; 1 hour 30 is 90 minutes, and half of it is 45.
     */
    @Test
    fun theGoalsMinutesFollowTheHourPickedAndItsLimit() {
        val main = openSettings()
        main.tap(R.id.settings_screen_goal_button)
        val goal = dialog()
        goal.hours().scrollTo(0)
        assertArrayEquals(arrayOf("10", "20", "30", "40", "50"), goal.minutes().displayedValues)
        // The limit in minutes divided by 60 gives its whole hour.
        goal.hours().scrollTo(preferences.maxGoalScreenMinutes.get() / 60)
        assertArrayEquals(arrayOf("0"), goal.minutes().displayedValues)
        goal.pickGoal(1, "30")
        assertArrayEquals(arrayOf("0", "10", "20", "30", "40", "50"), goal.minutes().displayedValues)
        assertEquals(main.getString(R.string.settings_goal_notification, TimeUtils.asDurationString(main, 90).toString()),
            goal.box(R.id.goal_notification_checkbox).text.toString())
        assertEquals(main.getString(R.string.settings_half_goal_notification, TimeUtils.asDurationString(main, 45).toString()),
            goal.box(R.id.goal_half_time_checkbox).text.toString())
        goal.save()
        assertEquals(90, preferences.goalPreference().get())
    }

    /**
     * Picking start hour 10 raises the end picker's minimum to 11; picking end hour 15 lowers the
     * start picker's maximum to 14.
     */
    @Test
    fun theReminderHoursKeepTheStartBeforeTheEnd() {
        val main = openSettings()
        main.tap(R.id.settings_reminder_hours_button)
        val start = dialog().findViewById<NumberPicker>(R.id.start_hour_picker)!!
        val end = dialog().findViewById<NumberPicker>(R.id.end_hour_picker)!!
        start.scrollTo(10)
        assertEquals(11, end.minValue)
        end.scrollTo(15)
        assertEquals(14, start.maxValue)
        dialog().save()

        assertEquals(10, preferences.activeStartHour.get())
        assertEquals(15, preferences.activeEndHour.get())
    }

    /**
     * Sign-out empties the stored token and opens the account screen with start_with_login set, so
     * it starts at its login step.
     */
    @Test
    fun signingOutClearsTheAccountAndOpensTheAccountScreenAtItsLogin() {
        val main = openSettings().signedIn("700000621", "Sigrid")
        main.tap(R.id.settings_sign_out_button)
        // A second and a half of clock lets the sign-out's posted work run.
        pass(1500)

        assertEquals("", preferences.authToken.get())
        val next = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == AccountActivity::class.java.name }
        assertTrue(next.getBooleanExtra("start_with_login", false))
    }

    @Test
    fun aProfileImagePickedFromTheGalleryIsUploadedAndItsUrlStored() {
        System.setProperty("balance.uploadUrl", backend.url)
        val main = openSettings().signedIn("700000622", "Ingrid")
        main.tap(R.id.settings_profile_image_button)
        dialog().listView.performItemClick(null, 1, 1) // from the gallery

        val photo = File(main.cacheDir, "photo.jpg")
        // A 64 by 48 JPEG in the cache directory serves as the gallery's photo.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // Writes EXIF orientation 1, the upright value, so the image has an orientation tag to
        // read.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "1"); saveAttributes() }
        val gallery = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // Answers the gallery pick with the photo's file uri.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // After the pick, the app starts the crop screen for a result.
        val crop = shadowOf(main).nextStartedActivityForResult
        val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The done button is tapped on each poll until the crop screen finishes.
        waitFor("the cropped image") { cropScreen.takeIf { it.tap(R.id.btn_done); it.isFinishing } }
        // The crop screen's result code and intent are passed back to the main screen.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).resultCode, shadowOf(cropScreen).resultIntent)

        val url = waitFor("the stored url") { preferences.profileImageUrl().get().takeIf { it.isNotEmpty() } }
        assertTrue(url.startsWith("${backend.url}image/"))
        assertEquals(url, AccountService.get().getUser().blockingGet().body()!!.profileImageUrl)
    }
}
