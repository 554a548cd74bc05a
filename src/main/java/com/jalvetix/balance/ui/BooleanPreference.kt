/*
 * Stores a boolean under the preference key and returns the constructor's default when nothing is
 * stored; writes go through apply, so they reach disk asynchronously.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class BooleanPreference(
  private val prefs: SharedPreferences,
  key: String,
  private val defaultValue: Boolean = false
) :
  Preference<Boolean>(key) {

  protected fun writeBoolean(value: Boolean) {
    prefs.edit().putBoolean(key, value).apply()
  }

  override fun writeToPrefs(value: Boolean) = writeBoolean(value)

  override fun readFromPrefs() = prefs.getBoolean(key, defaultValue)

}
