package com.jalvetix.balance.logging

import timber.log.Timber

object LoggingSetup {
  fun install() {
    // Only the Crashlytics tree is planted here; file logging needs its own tree.
    Timber.plant(CrashlyticsTree())
  }
}

// The names the application prepares the logging under
typealias LogFileManager = LoggingSetup

fun LoggingSetup.prepare() = install()
