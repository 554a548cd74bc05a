package com.jalvetix.balance.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

class Device(val id: Int, val name: String) {
    /** Who switched it on; null while it is off. */
    var userId: Int? = null
}

class Hc(val id: Int, val mac: String, val name: String, val moderatorId: Int) {
    /** Member user id to their seconds a day. */
    val members = linkedMapOf<Int, Int>()
    val devices = mutableListOf<Device>()

    /** User id to when their devices were switched on. */
    val sessions = mutableMapOf<Int, Instant>()
    val spent = mutableMapOf<Pair<Int, LocalDate>, Long>()
}

/**
 * Hc boxes: a signed-in user registers a box by its MAC address and a name, naming its moderator ("userId"), who has
 * the whole day; the moderator adds registered users as members with their daily time and changes it. Devices come
 * from the box (addDevice). While a user's devices are on, their time of the day runs out; when it has run out they
 * go off.
 */
class Hcs(private val s: BackendServer) {
    private val hcs = mutableListOf<Hc>()
    private var lastDeviceId = 0

    /** The box reports a device plugged into it; its id. */
    fun addDevice(hcId: Int, name: String): Int = synchronized(s) {
        Device(++lastDeviceId, name).also { hcs.first { it.id == hcId }.devices += it }.id
    }

    private fun allowance(hc: Hc, userId: Int): Long = (if (userId == hc.moderatorId) DAY_SECONDS else hc.members[userId] ?: 0).toLong()

    private fun spentToday(hc: Hc, userId: Int): Long = hc.spent[userId to s.today()] ?: 0

    private fun shutdownAt(hc: Hc, userId: Int): Instant? = hc.sessions[userId]?.plusSeconds(allowance(hc, userId) - spentToday(hc, userId))

    private fun secondsLeft(hc: Hc, userId: Int): Long {
        val running = hc.sessions[userId]?.let { Duration.between(it, s.now()).seconds } ?: 0
        return (allowance(hc, userId) - spentToday(hc, userId) - running).coerceAtLeast(0)
    }

    private fun stop(hc: Hc, userId: Int, at: Instant) {
        val since = hc.sessions.remove(userId) ?: return
        val key = userId to s.today()
        hc.spent[key] = (hc.spent[key] ?: 0) + Duration.between(since, at).seconds.coerceAtLeast(0)
        hc.devices.filter { it.userId == userId }.forEach { it.userId = null }
    }

    private fun switchOff(hc: Hc, device: Device) {
        val userId = device.userId ?: return
        device.userId = null
        if (hc.devices.none { it.userId == userId }) stop(hc, userId, s.now())
    }

    /** Ends the sessions whose time has run out. */
    private fun settle(hc: Hc): Hc {
        for (userId in hc.sessions.keys.toList()) {
            val end = shutdownAt(hc, userId)!!
            if (!s.now().isBefore(end)) stop(hc, userId, end)
        }
        return hc
    }

    private fun hc(id: String, user: User) =
        hcs.firstOrNull { it.id.toString() == id && (user.id == it.moderatorId || user.id in it.members) }?.let { settle(it) } ?: throw Refused(404, "no such hc")

    private fun moderated(c: Call): Hc {
        val user = s.accounts.user(c)
        return hc(c.args[0], user).also { if (it.moderatorId != user.id) throw Refused(403, "only the moderator may do this") }
    }

    private fun deviceJson(hc: Hc, d: Device) = mapOf(
        "id" to d.id, "name" to d.name, "state" to if (d.userId == null) "deactivated" else "activated",
        "shutdownAt" to d.userId?.let { shutdownAt(hc, it) }?.let { s.time(it) }
    )

    private fun json(hc: Hc, user: User) = mapOf(
        "id" to hc.id, "name" to hc.name, "timePerDay" to allowance(hc, user.id), "remainingTime" to secondsLeft(hc, user.id),
        "isModerator" to (user.id == hc.moderatorId), "moderator" to mapOf("id" to hc.moderatorId, "nick" to s.accounts.byId(hc.moderatorId).nick),
        "members" to hc.members.map { (id, seconds) ->
            val member = s.accounts.byId(id)
            mapOf("id" to id, "nick" to member.nick, "timePerDay" to seconds, "profileUrl" to member.profileUrl)
        },
        "devices" to hc.devices.map { deviceJson(hc, it) }
    )

    init {
        s.route("POST", "hc") { c ->
            s.accounts.user(c)
            val moderator = runCatching { s.accounts.byId(c.int("userId")) }.getOrNull() ?: throw Refused(400, "no user has this id")
            val mac = c.string("mac").filter { it.isLetterOrDigit() }.uppercase()
            if (!mac.matches(Regex("[0-9A-F]{12}")) || c.string("name").isBlank()) throw Refused(400, "a MAC address and a name are needed")
            if (hcs.any { it.mac == mac }) throw Refused(409, "this box is registered already")
            val hc = Hc(hcs.size + 1, mac, c.string("name"), moderator.id)
            hcs += hc
            Reply(201, hc.id.toString())
        }
        s.route("GET", "hc/mine") { c ->
            val user = s.accounts.user(c)
            hcs.filter { user.id == it.moderatorId || user.id in it.members }.map { json(settle(it), user) }
        }
        s.route("GET", "hc/{}") { c ->
            val user = s.accounts.user(c)
            json(hc(c.args[0], user), user)
        }
        s.route("PUT", "hc/{}/devices/{}") { c ->
            val user = s.accounts.user(c)
            val hc = hc(c.args[0], user)
            val device = hc.devices.firstOrNull { it.id.toString() == c.args[1] } ?: throw Refused(404, "no such device")
            when (c.string("state")) {
                "activated" -> {
                    if (secondsLeft(hc, user.id) <= 0) throw Refused(403, "no time left today")
                    switchOff(hc, device)
                    hc.sessions.putIfAbsent(user.id, s.now())
                    device.userId = user.id
                }
                "deactivated" -> switchOff(hc, device)
                else -> throw Refused(400, "state is activated or deactivated")
            }
            deviceJson(hc, device)
        }
        s.route("POST", "hc/{}/member") { c ->
            val hc = moderated(c)
            val member = runCatching { s.accounts.byPhone(c.string("countryCode"), c.string("mobile")) }.getOrNull()
                ?: throw Refused(404, "no user has this number")
            if (member.id == hc.moderatorId || member.id in hc.members) throw Refused(400, "already a member")
            hc.members[member.id] = c.int("timePerDay")
            Reply(201, member.id.toString())
        }
        s.route("PUT", "hc/{}/member/{}") { c ->
            val hc = moderated(c)
            val memberId = c.args[1].toIntOrNull()?.takeIf { it in hc.members } ?: throw Refused(404, "no such member")
            hc.members[memberId] = c.int("timePerDay")
            settle(hc)
            memberId.toString()
        }
    }

    companion object {
        const val DAY_SECONDS = 24 * 60 * 60
    }
}
