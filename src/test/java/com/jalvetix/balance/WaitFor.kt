package com.jalvetix.balance

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (by default until it is idle; [step] may move its clock on instead) until the value is there:
 * the app's requests and database work run on threads of their own. Fails naming what did not come.
 */
fun <T : Any> waitFor(what: String, step: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, value: () -> T?): T {
    // 300 tries with 100 ms sleeps: about 30 seconds plus the steps before it fails.
    repeat(300) {
        step()
        // Returns at the first non-null value.
        value()?.let { return it }
        Thread.sleep(100)
    }
    error("no $what")
}
