/*
 * Sends only warning and error log calls to Crashlytics, logging the message and recording the
 * throwable, or a placeholder exception when there is none.
 */
package com.jalvetix.balance.logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    if (priority == Log.ERROR || priority == Log.WARN) {
      val fc = FirebaseCrashlytics.getInstance()
      fc.log(message)
      fc.recordException(t ?: Exception("See tab 'Logs' for more info."))
    }
  }
}
