package com.jalvetix.balance.ui

import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.config.model.ModalMessageData

// Moved from BalanceUtils.kt: it needs the application, which comes with the program's start.

fun ModalMessageData.hasMatchingVersion(): Boolean {
    // An empty language matches every locale; otherwise it must equal the app's current language
    // code exactly.
    if (language.isNotEmpty()) {
        // The stored language has to equal this code exactly; no partial or case-insensitive match
        // is tried.
        val appLanguageCode = JalvetixApplication.instance.languageString
        if (language != appLanguageCode) {
            return false
        }
    }
    // The app version is read from the installed package.
    val app = JalvetixApplication.instance
    // versionName can be null, and then the range is checked as if the app were 1.6.0.
    val appVersionStr = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "1.6.0"
    // Parts 0 to 2 are read below, so every version string must parse to at least three numbers.
    val appVersion = parseVersion(appVersionStr).toTypedArray()
    val appVersionCode = VersionEncoder.encode(appVersion[0], appVersion[1], appVersion[2])
    val minVersionParts =
        parseVersion(minVersion).toTypedArray()
    val minVersionCode = VersionEncoder.encode(minVersionParts[0], minVersionParts[1], minVersionParts[2])
    val maxVersionParts =
        parseVersion(maxVersion).toTypedArray()
    // A message with min 1.5.0 and max 1.6.0 packs to 1005000 and 1006000, which holds app 1.6.0
    // at 1006000.
    val maxVersionCode = VersionEncoder.encode(maxVersionParts[0], maxVersionParts[1], maxVersionParts[2])
    // The range is inclusive at both ends, so a message whose min and max both equal the app
    // version still matches.
    return !(minVersionCode > appVersionCode || maxVersionCode < appVersionCode)
}

// Packs major.minor.build into one comparable number
private object VersionEncoder {
    @JvmStatic
    fun encode(major: Int, minor: Int, build: Int): Int {
        // Each part must stay below 1000 or it spills into the next field, e.g. 1.6.0 packs to
        // 1006000.
        return (major * 1_000 + minor) * 1_000 + build
    }
}
