package com.jalvetix.balance.util

import com.jalvetix.balance.BuildConfig

/**
 * The device and session values the application sets at start and sign-in; the token, language and
 * user agent are the ones the REST clients send (ApiConfig).
 */
object DeviceInfo {
    var clientId: String = ""
    var deviceName: String = ""

    var languageCode: String?
        get() = ApiConfig.language
        set(value) {
            // An empty code is stored as null, the same as no language.
            ApiConfig.language = value?.takeIf { it.isNotEmpty() }
        }

    /**
     * Null while nobody is signed in (the stored token is then empty).
     */
    var token: String?
        get() = ApiConfig.bearerToken
        set(value) {
            // An empty token is stored as null, so the getter then returns null.
            ApiConfig.bearerToken = value?.takeIf { it.isNotEmpty() }
        }

    var userAgent: String
        get() = ApiConfig.userAgent
        set(value) {
            ApiConfig.userAgent = value
        }

    /**
     * Read from the build, so it cannot be set.
     */
    val appVersion: String get() = BuildConfig.VERSION_NAME
}
