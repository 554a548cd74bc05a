package com.jalvetix.balance

import com.jalvetix.balance.config.model.ConfigData

/*
 * The backend answers that JalvetixApplication's consumers take, with the fields they read.
 */

// The backend's app config (/config/android) under the application's name
typealias AppConfig = ConfigData

/**
 * The signed-in user's record; only onboardConfig and preferences are declared nullable.
 */
data class UserData(
    val id: Int,
    val firstName: String,
    val lastName: String,
    val email: String,
    val launchUrl: String,
    val onboardConfig: String?,
    val settingsUrl: String,
    val preferences: String?,
    val dailyGoal: Int,
    val ledDailyMinuteTarget: Int
)

/**
 * The user waiting for a guardian's approval; data is null while there is none.
 */
data class AwaitingApprovalUserInfo(val data: UserData?)

/**
 * Both the wrapper's urls and each URL inside it may be null.
 */
data class AppUrls(val urls: Urls?) {
    data class Urls(val profile: String?, val catalog: String?)
}

/**
 * The latest profile and catalog page URLs the backend gave; null until one is known.
 */
class UrlRegistry private constructor() {
    val profileUrl = Url()
    val catalogUrl = Url()

    /**
     * value holds the last URL passed to onNext, null included; nothing else writes it.
     */
    class Url {
        var value: String? = null
            private set

        fun onNext(url: String?) {
            value = url
        }
    }

    companion object {
        /**
         * Built once with the companion, so every getInstance call returns this same registry.
         */
        private val registry = UrlRegistry()

        fun getInstance() = registry
    }
}

/**
 * The backend's answer to a tracker query; the consumer only logs it.
 */
class TrackerInfo

/**
 * One released component's version: index tells which component, the rest is its version string.
 */
data class BackendVersion(
    val index: Int,
    val officialName: String,
    val name: String,
    val code: Int,
    val modifiedAt: String
)

data class OnboardConfig(val idFinished: String?)
