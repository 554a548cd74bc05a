/*
 * Wraps an int setting in the Preference interface; the default is returned when neither the key
 * nor migrateFrom holds a value.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class IntPreference(
  private val prefs: SharedPreferences,
  key: String,
  private val defaultValue: Int = 0,
  private val migrateFrom: String? = null
) :
  Preference<Int>(key) {

  protected fun writeInt(value: Int) {
    prefs.edit().remove(key).putInt(key, value).apply()
  }

  override fun writeToPrefs(value: Int) = writeInt(value)

  // Falls back to the older key when unset; values stored as float or long are converted
  override fun readFromPrefs(): Int =
    try {
      if (prefs.contains(key)) {
        prefs.getInt(key, defaultValue)
      } else {
        prefs.getInt(migrateFrom, defaultValue).also { prefs.edit().putInt(key, it) }
      }
    } catch (ccex: ClassCastException) {
      // getInt throws ClassCastException when the stored value has another type, so a float read
      // is tried first and then a long; a stored 3.7f yields 3, because toInt truncates.
      try {
        prefs.getFloat(key, defaultValue.toFloat()).toInt()
      } catch (ccex: ClassCastException) {
        // A long outside the Int range wraps when it is narrowed by toInt.
        prefs.getLong(key, defaultValue.toLong()).toInt()
      }
    }
}
