package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class MigratingStringPreference(
  prefs: SharedPreferences,
  key: String,
  private val oldKey: String
) : StringPreference(prefs, key) {
  private val prefs2 = prefs
  // Copies the value stored under the old key when the new key is unset
  override fun readFromPrefs(): String {
    // A null default tells an unset key apart from one stored as an empty string.
    val value = prefs2.getString(key, null)
    if (value == null) {
      prefs2.getString(oldKey, "").orEmpty().also {
        // An empty string is written even when oldKey is missing, so the migration runs only once.
        writeToPrefs(it)
        return it
      }
    } else {
      return value
    }
  }
}
