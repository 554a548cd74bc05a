package com.jalvetix.balance.backend

import java.time.Instant

/**
 * The app's configuration (goals and their limits, modal messages), its help URLs per language, the backend's
 * version and the experiments users take part in. Each is state that set/addModalMessage/setAppUrl/addExperiment
 * change; every change of the configuration gives it a new id and time.
 */
class Config(private val s: BackendServer) {
    var releaseName = "balance-backend-stand-in"
    var releaseVersion = "1.0"
    private val settings = linkedMapOf<String, Any>(
        "id" to 1, "defaultScreenMinutesGoal" to 120, "defaultPickupsGoal" to 50, "defaultMovementMinutesGoal" to 60,
        "defaultActiveMinutesGoal" to 30, "defaultMovementStepGoal" to 6000, "defaultActiveStepGoal" to 3000,
        "defaultGoalStepsSpinnerStep" to 500, "maxScreenMinutesGoal" to 600, "maxMovementMinutesGoal" to 300, "maxActiveMinutesGoal" to 300
    )
    private var changedAt = s.now()
    private val modalMessages = mutableListOf<Map<String, Any>>()
    private val appUrls = mutableListOf<Map<String, String>>()
    private val experiments = mutableListOf<Pair<Map<String, String>, Set<Int>>>()

    private fun changed() {
        settings["id"] = settings["id"] as Int + 1
        changedAt = s.now()
    }

    fun set(setting: String, value: Int) = synchronized(s) {
        require(setting in settings) { "no setting $setting" }
        settings[setting] = value
        changed()
    }

    fun addModalMessage(lang: String, title: String, contentUrl: String, permanent: Boolean, minVersion: String = "0.0.0", maxVersion: String = "99.0.0") =
        synchronized(s) {
            modalMessages += mapOf(
                "id" to modalMessages.size + 1, "version" to 1, "lang" to lang, "minVersion" to minVersion, "maxVersion" to maxVersion,
                "permanent" to permanent, "show" to true, "messageTitle" to title, "contentUrl" to contentUrl
            )
            changed()
        }

    fun setAppUrl(lang: String, type: String, url: String) = synchronized(s) {
        appUrls.removeAll { it["lang"] == lang && it["type"] == type }
        appUrls += mapOf("lang" to lang, "type" to type, "url" to url)
    }

    fun addExperiment(id: String, type: String, description: String, start: Instant, stop: Instant, infoUrl: String, vararg userIds: Int) =
        synchronized(s) {
            experiments += mapOf(
                "id" to id, "type" to type, "description" to description, "startTime" to s.time(start), "stopTime" to s.time(stop), "infoUrl" to infoUrl
            ) to userIds.toSet()
        }

    init {
        for (lang in listOf("sv", "en")) for (type in listOf("support", "privacy", "faq", "borrow-tracker")) {
            setAppUrl(lang, type, "${s.url}help/$type?lang=$lang")
        }
        s.route("GET", "") { mapOf("releaseName" to releaseName, "releaseVersion" to releaseVersion) }
        s.route("GET", "balance/configAndroid") { settings + mapOf("modalMessages" to modalMessages, "createdAt" to s.time(changedAt)) }
        s.route("GET", "balance/configAppUrls") { c ->
            val langs = c.param("lang").split(':')
            appUrls.filter { it["lang"] in langs }
        }
        s.route("GET", "help/{}") { c -> Reply(200, "<html><body><h1>${c.args[0]}</h1></body></html>".toByteArray(), "text/html") }
        s.route("GET", "experiments/mine") { c ->
            val user = s.accounts.user(c)
            experiments.filter { user.id in it.second }.map { it.first }
        }
    }
}
