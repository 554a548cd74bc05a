package com.jalvetix.balance.ui

import android.content.SharedPreferences

/**
 * Stores an Int map as a single string built by joinEntries and read back through
 * parseWidgetLayoutMap, which gets an empty string when the key is unset.
 */
open class IntMapPreference(private val prefs: SharedPreferences, key: String) : Preference<Map<Int, Int>>(key) {
  override fun writeToPrefs(value: Map<Int, Int>) {
    prefs.edit().putString(key, PreferencesAccessor.joinEntries(value)).apply()
  }

  override fun readFromPrefs(): Map<Int, Int> {
    val s = prefs.getString(key, "")!!
    return PreferencesAccessor.parseWidgetLayoutMap(s)
  }
}
