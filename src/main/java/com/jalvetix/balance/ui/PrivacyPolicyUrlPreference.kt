/*
 * Treats the stored string as a format, falling back to a built-in one when it is empty, and fills
 * its %s with "se" when the language code is "sv", else "us".
 */
package com.jalvetix.balance.ui

import android.content.Context
import android.content.SharedPreferences

class PrivacyPolicyUrlPreference(
  prefs: SharedPreferences,
  key: String,
  private val context: Context
) : StringPreference(prefs, key) {
  override fun readFromPrefs(): String {
    val format = super.readFromPrefs().ifEmpty { "https://www.vendor-site.example/privacy-policy-%s.html" }
    return String.format(format, if (BalanceUtils.languageCode(context) == "sv") "se" else "us")
  }
}
