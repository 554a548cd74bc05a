/*
 * Builds the support link from the language code alone, using "support" for "sv" and "faq-en"
 * otherwise; values written under the key are never read.
 */
package com.jalvetix.balance.ui

import android.content.Context
import android.content.SharedPreferences

class SupportUrlPreference(
  prefs: SharedPreferences,
  key: String,
  private val context: Context
) : StringPreference(prefs, key) {
  override fun readFromPrefs(): String {
    return String.format(
      "https://www.vendor-site.example/%s.html",
      if (BalanceUtils.languageCode(context) == "sv") "support" else "faq-en"
    )
  }
}
