/*
 * Persists a set of EventType as the set of their names, and maps each stored name back through
 * EventType.valueOf on read. When the key is unset, the defaults' names are read instead, so the
 * defaults come back.
 */
package com.jalvetix.balance.ui

import android.content.SharedPreferences
import com.jalvetix.balance.util.EventType

class StringSetPreference(
  private val prefs: SharedPreferences,
  key: String,
  private val defaults: Set<EventType>
  ) :
  Preference<Set<EventType>>(key) {

  override fun readFromPrefs(): Set<EventType> {
    return prefs.getStringSet(key, defaults.map { it.name }.toSet())?.map { EventType.valueOf(it) }?.toSet().orEmpty()
  }

  override fun writeToPrefs(value: Set<EventType>) {
    prefs.edit().putStringSet(key, value.map { it.name }.toSet()).apply()
  }
}
