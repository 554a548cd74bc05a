package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class MigratingStringPreference(
  prefs: SharedPreferences,
  key: String,
  private val oldKey: String
) : StringPreference(prefs, key) {
  private val sharedPrefs = prefs
  // Copies the value stored under the old key when the new key is unset
  override fun readFromPrefs(): String {
    // A null default tells an unset key apart from one stored as an empty string.
    val value = sharedPrefs.getString(key, null)
    if (value == null) {
      sharedPrefs.getString(oldKey, "").orEmpty().also {
        // An empty string is written even when oldKey is missing, so the migration runs only once.
        writeToPrefs(it)
        return it
      }
    } else {
      return value
    }
  }
}
