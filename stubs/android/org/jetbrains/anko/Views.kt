// Stand-in for Anko's view and thread helpers (no registry serves org.jetbrains.anko): own code,
// written from the app's callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View

fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    set(color) = setBackgroundColor(color)

/**
 * Runs f at once on the main thread, else posts it there.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

/**
 * Anko's context for building views into an owner. The app only creates one (SplashActivity, not
 * setting the content view) and calls nothing on it, so it only holds what it is given.
 */
class AnkoContextImpl<T>(val ctx: Context, val owner: T, val setContentView: Boolean)
