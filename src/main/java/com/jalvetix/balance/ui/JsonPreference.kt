package com.jalvetix.balance.ui

import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * An object stored as its JSON text; null until one is stored.
 */
open class JsonPreference<T : Any>(private val prefs: SharedPreferences, key: String, private val type: Class<T>) :
  Preference<T?>(key) {

  override fun writeToPrefs(value: T?) {
    // A null string removes the key, so after set(null) the read gives null again.
    prefs.edit().putString(key, value?.let { Gson().toJson(it) }).apply()
  }

  override fun readFromPrefs(): T? = prefs.getString(key, null)?.let { Gson().fromJson(it, type) }
}
