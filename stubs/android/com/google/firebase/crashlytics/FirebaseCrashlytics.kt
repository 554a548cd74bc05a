// Stand-in for Firebase Crashlytics (a crash-report service, not rebuilt). The served
// firebase-crashlytics 18.4.3 needs firebase-common 20.3 and firebase-sessions at run time, which this
// build does not have (it has firebase-common 19.3), and a google-services config; this class, compiled
// into the app ahead of the served one, lets the start go on. It keeps the collection switch and
// writes what would be reported to the device log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    var isCrashlyticsCollectionEnabled = true
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }

    fun log(message: String) {
        if (isCrashlyticsCollectionEnabled) Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        if (isCrashlyticsCollectionEnabled) Log.i(TAG, "recorded exception", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
