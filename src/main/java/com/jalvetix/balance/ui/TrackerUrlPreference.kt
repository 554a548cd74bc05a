/*
 * Uses the stored string as a format, or a built-in one when it is empty, and fills %s with
 * nothing when the language code is "sv" and with "1" otherwise.
 */
package com.jalvetix.balance.ui

import android.content.Context
import android.content.SharedPreferences

class TrackerUrlPreference(
  prefs: SharedPreferences,
  key: String,
  private val context: Context
) : StringPreference(prefs, key) {
  override fun readFromPrefs(): String {
    val format = super.readFromPrefs().ifEmpty { "https://www.vendor-site.example/trackerapp%s.html" }
    return String.format(format, if (BalanceUtils.languageCode(context) == "sv") "" else "1")
  }
}
