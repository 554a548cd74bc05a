/*
 * Reads the stored device id, and while it is empty generates a random UUID, logs it and stores
 * it, so later reads return that same id.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences
import timber.log.Timber
import java.util.UUID

class DeviceIdPreference(
  prefs: SharedPreferences,
  key: String,
) : StringPreference(prefs, key) {
  override fun readFromPrefs(): String =
    super.readFromPrefs().ifEmpty {
      synchronized(this) {
        UUID.randomUUID().toString().also {
          Timber.d("Generated device id = %s", it)
          writeToPrefs(it)
        }
      }
    }
}
