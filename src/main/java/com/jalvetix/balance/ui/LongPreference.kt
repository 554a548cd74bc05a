/*
 * Stores a long under the key through apply, and returns the constructor's default, zero unless
 * given, when nothing is stored.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class LongPreference(private val prefs: SharedPreferences, key: String, private val defaultValue: Long = 0) :
  Preference<Long>(key) {

  protected fun writeLong(value: Long) {
    prefs.edit().putLong(key, value).apply()
  }

  override fun writeToPrefs(value: Long) = writeLong(value)

  override fun readFromPrefs() = prefs.getLong(key, defaultValue)
}
