/*
 * Keeps the one AppPreferences in the lateinit prefs that AppPreferences.install sets. Alongside
 * it are getters for that instance and helpers that turn Int maps into space-separated key:value
 * text and back.
 */
package com.jalvetix.balance.ui

lateinit var prefs: AppPreferences

fun resolveString(prefs: AppPreferences, id: Int): String {
    return prefs.context.getString(id)
}

// Parses "key:value" pairs separated by spaces.
fun String.getWidgetLayoutMap(): Map<Int, Int> {
    return if (isEmpty()) {
        emptyMap()
    } else {
        split(" ").map {
            val pair = it.split(":")
            // For example, "3:7 5:2" gives {3=7, 5=2}. If a key repeats, the later pair wins, and
            // a non-number throws NumberFormatException.
            pair.first().toInt() to pair.last().toInt()
        }.toMap()
    }
}

fun <T> joinEntries(map: Map<Int, T>): String {
    return map.entries.joinToString(" ") { (k, v) -> "$k:$v" }
}

// The forms callers reach the one store through
fun prefs(): AppPreferences = prefs

fun getPreferences(): AppPreferences = prefs

object PreferencesAccessor {
    val instance: AppPreferences @JvmName("instance") get() = prefs

    fun getInstance(): AppPreferences = prefs

    fun <T> joinEntries(map: Map<Int, T>): String = com.jalvetix.balance.ui.joinEntries(map)

    fun parseWidgetLayoutMap(value: String): Map<Int, Int> = value.getWidgetLayoutMap()
}
