/*
 * Stores an optional string. Writing null through putString removes the key, and reads then return
 * the default, which is null unless given.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class NullableStringPreference(private val prefs: SharedPreferences, key: String, private val defaultValue: String? = null) :
    Preference<String?>(key) {

  override fun writeToPrefs(value: String?) {
    prefs.edit().putString(key, value).apply()
  }

  override fun readFromPrefs(): String? = prefs.getString(key, defaultValue)
}
