package com.jalvetix.balance.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.R
import com.jalvetix.balance.onboarding.OnboardingActivity
import com.jalvetix.balance.view.StartDriver.launch
import com.jalvetix.balance.view.StartDriver.open
import com.jalvetix.balance.view.StartDriver.openMainScreenFrom
import com.jalvetix.balance.view.StartDriver.tap
import okhttp3.OkHttpClient
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's start as a user makes it (the README's command, not one of the tests): against the backend stand-in,
 * from the launcher intent through onboarding (allowing the physical-activity permission) to the main screen and
 * each of its tabs, printing every screen it reaches with its visible text.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Hidden views contribute nothing. Groups are read in child order, text views give their text,
     * and other views give their content description.
     */
    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        // Blank texts are dropped, so empty labels print no line.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        else -> listOfNotNull(view.contentDescription?.toString())
    }

    /**
     * Prints a heading, then each visible text on its own indented line.
     */
    private fun print(activity: Activity, screen: String) =
        println("== $screen\n" + visibleText(activity.window.decorView).joinToString("\n") { "  $it" })

    companion object {
        /** The stand-in runs before Robolectric makes the application, so the start reaches it from its first request. */
        @BeforeClass @JvmStatic
        fun startTheBackend() { BackendStandIn.start() }
    }

    @Test
    fun start() {
        // Keeps the request lines out of the printout of the screens.
        Logger.getLogger(OkHttpClient::class.java.name).level = Level.WARNING // the HTTP calls' log
        val onboarding = open(OnboardingActivity::class.java, launch())
        println("== the launcher opened the splash, which opened onboarding")
        print(onboarding, "onboarding: greeting")
        onboarding.tap(R.id.onboardingNextStep)
        print(onboarding, "onboarding: physical activity")
        onboarding.tap(R.id.onboardingNextStep)
        // The permission is granted in the application as well as answered, so later checks find
        // it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        onboarding.onRequestPermissionsResult(421, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Lets onboarding handle the result before the next screen is printed.
        StartDriver.idle()
        print(onboarding, "onboarding: Google Fit")
        onboarding.tap(R.id.onboardingNextStep)
        print(onboarding, "onboarding: done")
        onboarding.tap(R.id.onboardingNextStep)

        val main = openMainScreenFrom(onboarding)
        print(main, "main screen: dashboard")
        // The tour ends on the dashboard again, as the test of the start does.
        for ((button, tab) in listOf(R.id.challenge_view_button to "challenges", R.id.group_view_button to "groups", R.id.balance_view_button to "dashboard")) {
            main.tap(button)
            print(main, "main screen: $tab")
        }
    }
}
