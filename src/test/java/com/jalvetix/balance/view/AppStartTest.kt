/*
 * StartDriver drives the app as the launcher and the user do: it starts the splash from the
 * launcher intent, polls for the activity each screen starts next, and taps buttons past their
 * click throttle. AppStartTest uses it to walk onboarding, with the permission and Google Fit
 * steps, into the main screen and its tabs. Other tests load modal messages from a BackendServer
 * of their own and check the modal screen, then show the feature announcement and the touch
 * gesture that opens the debug screen. Each test starts BackendStandIn and clears the blocking
 * message; the stored modal messages are deleted afterwards.
 */
package com.jalvetix.balance.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.backend.BackendServer
import com.jalvetix.balance.challenge.ChallengeFragment
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.data.offMain
import com.jalvetix.balance.debug.DebugActivity
import com.jalvetix.balance.onboarding.FeatureOnboardingActivity
import com.jalvetix.balance.onboarding.OnboardingActivity
import com.jalvetix.balance.social.GroupListFragment
import com.jalvetix.balance.ui.PreferencesAccessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.jalvetix.balance.view.StartDriver.idle
import com.jalvetix.balance.view.StartDriver.launch
import com.jalvetix.balance.view.StartDriver.next
import com.jalvetix.balance.view.StartDriver.open
import com.jalvetix.balance.view.StartDriver.openMainScreenFrom
import com.jalvetix.balance.view.StartDriver.tap

/** Drives the app as the launcher and the user do (the start test and StartApp). */
internal object StartDriver {
    /**
     * Runs all tasks queued on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity the given one started next (waiting for a start made from a background thread). */
    fun next(activity: Activity): Intent {
        // Polls up to 300 times, 100 ms apart, so a start made from a background thread has about
        // 30 seconds to appear.
        repeat(300) {
            idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        error("${activity.javaClass.simpleName} started nothing")
    }

    /** Starts the app from its launcher intent; the splash hands on to onboarding. */
    fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The package's launcher intent, the same one the home screen would use; the !! fails if
        // the manifest declares none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // The splash must hand on to onboarding.
        return next(splash).also { assertEquals(OnboardingActivity::class.java.name, it.component!!.className) }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    fun Activity.tap(id: Int) {
        Thread.sleep(600) // the buttons take one click per half second
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Onboarding's next start must be the main screen, which is then opened with that intent.
     */
    fun openMainScreenFrom(onboarding: OnboardingActivity): MainActivity {
        val main = next(onboarding)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        return open(MainActivity::class.java, main)
    }
}

/**
 * The program's start as the launcher makes it: the splash, onboarding, the main screen with its
 * tabs, and the modal screen of a blocking message.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun pointAtTheBackend() {
        BackendStandIn.start()
        // A blocking message left from an earlier test would send onboarding to the modal screen,
        // so it is cleared first.
        JalvetixApplication.blockingMessage = null
    }

    @After
    fun clearTheMessages() {
        JalvetixApplication.blockingMessage = null
        // The database outlives a test (the app keeps one per process); the next start must not find these
        offMain { JalvetixApplication.instance.database.openHelper.writableDatabase.execSQL("DELETE FROM modal_messages") }
    }

    /**
     * The fragment currently shown in the main container, the tab's content.
     */
    private fun MainActivity.shownTab() = supportFragmentManager.findFragmentById(R.id.main_container)!!

    @Test
    fun theLauncherLeadsThroughEachOnboardingStepToTheDashboard() {
        val onboarding = open(OnboardingActivity::class.java, launch())
        onboarding.tap(R.id.onboardingNextStep) // greeting -> the physical-activity permission
        onboarding.tap(R.id.onboardingNextStep)
        // The second step asks for the activity recognition permission.
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(onboarding).lastRequestedPermission.requestedPermissions[0])
        // The permission result is delivered by hand as a refusal, as the system dialog does not
        // run here.
        onboarding.onRequestPermissionsResult(421, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        onboarding.tap(R.id.onboardingNextStep) // the refusal's page -> no Google Fit here
        onboarding.tap(R.id.onboardingNextStep) // -> done
        // The last step's button reads onboarding_done before it ends onboarding.
        assertEquals(onboarding.getString(R.string.onboarding_done), onboarding.findViewById<android.widget.Button>(R.id.onboardingNextStep).text)
        onboarding.tap(R.id.onboardingNextStep)

        val main = openMainScreenFrom(onboarding)
        // The main screen opens on the balance tab, and each tab button swaps the fragment in the
        // container.
        assertTrue(main.shownTab() is BalanceFragment)
        main.tap(R.id.challenge_view_button)
        assertTrue(main.shownTab() is ChallengeFragment)
        main.tap(R.id.group_view_button)
        assertTrue(main.shownTab() is GroupListFragment)
        main.tap(R.id.balance_view_button)
        assertTrue(main.shownTab() is BalanceFragment)
    }

    @Test
    fun skippingEndsOnboardingAndTheNextStartGoesStraightToTheMainScreen() {
        val onboarding = open(OnboardingActivity::class.java, launch())
        onboarding.tap(R.id.onboardingSkip)
        onboarding.tap(R.id.onboardingNextStep)
        openMainScreenFrom(onboarding)
        // Skipping marks onboarding as completed.
        assertTrue(PreferencesAccessor.getInstance().onboardingCompletedPref().get())

        // With onboarding completed, a second launch leads to onboarding, which at once starts the
        // main screen on its balance tab.
        assertTrue(openMainScreenFrom(open(OnboardingActivity::class.java, launch())).shownTab() is BalanceFragment)
    }

    /**
     * Starts the app against a backend of its own (so that its message reaches no other test) that gives one modal
     * message; an earlier message was seen (the stored messages are read through the seen ones, configDao's given
     * SQL). Returns onboarding's intent once the config is loaded.
     */
    private fun launchWithMessage(title: String, permanent: Boolean): Intent {
        // Port 0 lets the server take any free port; its url is read back.
        val server = BackendServer(0).start()
        // The system property points the app at this server and must be set before launch.
        System.setProperty("balance.baseUrl", server.url)
        // The database outlives a test: a message in another language first gives the blocking one another id than
        // the seen one of the other test
        if (permanent) server.config.addModalMessage("xx", "Other", "${server.url}other", false, minVersion = "1.0.0", maxVersion = "9.0.0")
        server.config.addModalMessage("en", title, "${server.url}message", permanent, minVersion = "1.0.0", maxVersion = "9.0.0")
        // Records an earlier message as seen before the launch.
        offMain { RecordModalMessageAction(ModalMessageData(900, 1, "en", "1.0.0", "9.0.0", false, true, false, "Earlier", "")).invoke() }
        // Waits up to 100 times 100 ms for the config's modal message to be loaded, then returns
        // the intent either way.
        return launch().also { repeat(100) { if (JalvetixApplication.getModalMessage() == null) Thread.sleep(100) } }
    }

    @Test
    fun aBlockingMessageFromTheBackendOpensTheModalScreen() {
        val onboarding = open(OnboardingActivity::class.java, launchWithMessage("Balance is closed", permanent = true))

        // With a permanent message, onboarding starts the modal screen instead of going on.
        val modal = next(onboarding)
        assertEquals(ModalMessageActivity::class.java.name, modal.component!!.className)
        val screen = open(ModalMessageActivity::class.java, modal)
        assertEquals("Balance is closed", screen.findViewById<android.widget.TextView>(R.id.message_title).text)
        // The close button is gone, so a blocking message cannot be dismissed.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.close_button).visibility)
    }

    @Test
    fun aMessageThatDoesNotBlockShowsOnceOnTheMainScreen() {
        // Completed onboarding lets onboarding hand on to the main screen, where the message is
        // shown.
        PreferencesAccessor.getInstance().onboardingCompletedPref().set(true)
        val main = openMainScreenFrom(open(OnboardingActivity::class.java, launchWithMessage("News", permanent = false)))

        assertEquals(ModalMessageActivity::class.java.name, next(main).component!!.className)
        // Once shown, the message is taken from the application.
        assertEquals(null, JalvetixApplication.getModalMessage())
        // The seen record is written in the background, so the test waits before reading it.
        Thread.sleep(500)
        assertTrue(offMain { JalvetixApplication.instance.database().messageDao().seenMessages() }.any { it.id == 1 })
    }

    @Test
    fun aRefusedGoogleFitLeavesTryAgainAndNextEndsOnboarding() {
        // With the fitness app installed, onboarding offers the Google Fit step that the first
        // test skips.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        val onboarding = open(OnboardingActivity::class.java, launch())
        onboarding.tap(R.id.onboardingNextStep)
        onboarding.tap(R.id.onboardingNextStep)
        // Granting the permission leads the next tap to the Google Fit step.
        onboarding.onRequestPermissionsResult(421, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        onboarding.tap(R.id.onboardingNextStep) // asks Google Fit for its permission
        // The sign-in is started for a result; the test checks its request code and returns it as
        // canceled.
        val signIn = shadowOf(onboarding).nextStartedActivityForResult
        assertEquals(42, signIn.requestCode)
        shadowOf(onboarding).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        idle()

        // After the refusal a try-again button appears.
        assertEquals(View.VISIBLE, onboarding.findViewById<View>(R.id.onboardingFitTryAgain).visibility)
        // Next still moves on to the last step.
        onboarding.tap(R.id.onboardingNextStep)
        assertEquals(onboarding.getString(R.string.onboarding_done), onboarding.findViewById<android.widget.Button>(R.id.onboardingNextStep).text)
    }

    @Test
    fun aSignedInChildIsShownTheGroupsAnnouncementOnceAndThreeFingersTappedThriceOpenTheDebugScreen() {
        // A completed onboarding with an account token and nickname makes the main screen start
        // the feature announcement.
        val preferences = PreferencesAccessor.getInstance()
        preferences.onboardingCompletedPref().set(true)
        preferences.accountToken.set("token")
        preferences.accountNickname.set("Kim")
        val main = openMainScreenFrom(open(OnboardingActivity::class.java, launch()))

        val announcement = open(FeatureOnboardingActivity::class.java, next(main))
        announcement.tap(R.id.new_feature_got_it_button)
        // Got it stores that the announcement was shown and closes its screen.
        assertTrue(preferences.featureOnboardingShown().get() && announcement.isFinishing)

        // Three pointers at x 100, 200 and 300 on one line.
        val fingers = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
        val places = Array(3) { MotionEvent.PointerCoords().apply { x = 100f * (it + 1); y = 300f } }
        repeat(3) {
            // Each event lifts the pointer at index 2 while 3 are down; the same lift is sent
            // three times.
            val lift = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, fingers, places, 0, 0, 1f, 1f, 0, 0, 0, 0)
            main.dispatchTouchEvent(lift)
        }
        // The third lift makes the main screen start the debug screen.
        assertEquals(DebugActivity::class.java.name, next(main).component!!.className)
    }
}
