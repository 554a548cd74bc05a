/*
 * Launch screen that prepares the session and starts background work. After a one-second pause on
 * a worker thread, it opens onboarding and finishes itself, so pressing back does not return here.
 */
package com.jalvetix.balance.view

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.onboarding.OnboardingActivity
import kotlin.concurrent.thread
import org.jetbrains.anko.AnkoContextImpl

class SplashActivity : AppCompatActivity() {

    private fun openOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepareSession runs before startBackgroundWork, and both run on the main thread inside
        // onCreate.
        JalvetixApplication.instance.prepareSession()
        JalvetixApplication.instance.startBackgroundWork()
        thread {
            // The pause runs on the worker thread, so onCreate returns without blocking.
            Thread.sleep(1000L)
            AnkoContextImpl(this@SplashActivity, this@SplashActivity, false)
            openOnboarding()
        }
    }
}
