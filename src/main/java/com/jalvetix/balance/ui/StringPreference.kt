/*
 * Stores a string under the key, and reads the default, empty unless given, when the key is unset
 * or getString returns null. Each emptiness helper reads the stored value afresh through getValue.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences

open class StringPreference(private val prefs: SharedPreferences, key: String, private val default: String = "") :
  Preference<String>(key) {

  fun isNotEmpty() = getValue().isNotEmpty()
  fun isEmpty() = getValue().isEmpty()
  val isEmpty: Boolean @JvmName("isEmptyValue") get() = isEmpty()
  fun valueSet() = isNotEmpty()
  fun isNotSet() = isEmpty()

  override fun writeToPrefs(value: String) {
    prefs.edit().putString(key, value).apply()
  }

  override fun readFromPrefs(): String = prefs.getString(key, default) ?: default
}
