package com.jalvetix.balance.backend

import java.time.Instant
import java.time.LocalDate

/** One uploaded item: a day's running totals as they stood at that time. */
class Report(val userId: Int, val deviceId: String, val type: String, val at: Instant, val date: LocalDate, val values: Map<String, Int?>)

/**
 * Reports of screen time, pickups, active and movement time and steps. Each item carries the day's totals so far, so
 * a day's figure is the last one reported for it. Statistics, group figures and challenge values come from these.
 * An item that was sent already (same device, type and time) refuses its whole batch with 409.
 */
class Reports(private val s: BackendServer) {
    private val reports = mutableListOf<Report>()

    private fun last(userId: Int, date: LocalDate, field: String): Report? =
        reports.filter { it.userId == userId && it.date == date && it.values[field] != null }.maxByOrNull { it.at }

    /** The day's figure, 0 where nothing was reported. */
    fun value(userId: Int, date: LocalDate, field: String): Int = last(userId, date, field)?.values?.get(field) ?: 0

    fun hasReported(userId: Int, date: LocalDate) = reports.any { it.userId == userId && it.date == date }

    /** The sum of the days whose last figure was reported from from up to to. */
    fun total(userId: Int, field: String, from: Instant, to: Instant): Int =
        reports.filter { it.userId == userId }.map { it.date }.distinct().mapNotNull { last(userId, it, field) }
            .filter { !it.at.isBefore(from) && it.at.isBefore(to) }.sumOf { it.values.getValue(field)!! }

    private fun store(c: Call, type: String?, fields: Map<String, String>): Any {
        val user = s.accounts.user(c)
        val deviceId = c.string("deviceId")
        val items = c.array("data").map { element ->
            val item = Call(c.exchange, c.args, element.toString().toByteArray())
            val at = s.parseTime(item.string("date"))
            Report(user.id, deviceId, type ?: item.string("type"), at.toInstant(), at.toLocalDate(),
                fields.entries.associate { (key, field) -> field to item.stringOrNull(key)?.let { item.int(key) } })
        }
        if (items.any { r -> reports.any { it.userId == r.userId && it.deviceId == r.deviceId && it.type == r.type && it.at == r.at } }) {
            throw Refused(409, "an item was reported already")
        }
        reports += items
        return mapOf("stored" to items.size)
    }

    init {
        s.route("POST", "report/activity") { c ->
            store(c, "activity", mapOf("dailyDuration" to "activity", "dailyMovementDuration" to "activityMovement",
                "movementSteps" to "movementSteps", "activeSteps" to "activeSteps"))
        }
        s.route("POST", "report/screen") { c -> store(c, null, mapOf("dailyDuration" to "screen", "dailyPickups" to "pickups")) }
        s.route("POST", "stats") { c ->
            val user = s.accounts.user(c)
            mapOf("dates" to c.array("dates").map { it.asString }.map { date ->
                mapOf<String, Any>("date" to date) + FIELDS.associateWith { value(user.id, s.parseDate(date), it) }
            })
        }
    }

    companion object {
        /** The figures of a day, under the names of the statistics' JSON. */
        val FIELDS = listOf("screen", "pickups", "activity", "activityMovement", "activeSteps", "movementSteps")
    }
}
