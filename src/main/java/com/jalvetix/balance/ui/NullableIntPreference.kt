package com.jalvetix.balance.ui

import android.content.SharedPreferences

/**
 * An Int that may be unset: null until a value is stored, and set(null) removes it again.
 */
open class NullableIntPreference(private val prefs: SharedPreferences, key: String) : Preference<Int?>(key) {

  override fun writeToPrefs(value: Int?) {
    if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putInt(key, value).apply()
  }

  /**
   * contains is checked first so that a stored 0 is told apart from no value.
   */
  override fun readFromPrefs(): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
}
