package com.jalvetix.balance.backend

import java.time.Instant
import java.util.UUID

class Challenge(val id: String, val ownerId: Int, val category: String, val type: String, val isTemplate: Boolean, val joinCode: String) {
    var goal = 0
    var name = ""
    var reward = ""
    var start: Instant = Instant.EPOCH
    var end: Instant = Instant.EPOCH
    var updatedAt: Instant = Instant.EPOCH
    val memberIds = mutableListOf<Int>()
}

/**
 * Challenges: created by a user (a template when no templateId is given, else a challenge, from the template named
 * or from none with "0"), found and joined by their join code, renamed and deleted by the owner, left by a member.
 * A member's value is the sum of their reported figures of the challenge's category over its days; a collaborating
 * challenge's value is its members' sum, a competing one shows the caller's own.
 */
class Challenges(private val s: BackendServer) {
    private val challenges = mutableListOf<Challenge>()

    fun byJoinCode(code: String) = challenges.firstOrNull { it.joinCode == code }

    private fun find(id: String) = challenges.firstOrNull { it.id == id } ?: throw Refused(404, "no such challenge")

    private fun edit(challenge: Challenge, c: Call) {
        val start = s.parseTime(c.string("startTime")).toInstant()
        val end = s.parseTime(c.string("endTime")).toInstant()
        if (c.string("name").isBlank() || c.int("goal") < 0 || !end.isAfter(start)) throw Refused(422, "a name, a goal and an end after the start are needed")
        challenge.name = c.string("name")
        challenge.goal = c.int("goal")
        challenge.reward = c.string("reward")
        challenge.start = start
        challenge.end = end
        challenge.updatedAt = s.now()
    }

    private fun json(ch: Challenge, user: User): Map<String, Any?> {
        val members = ch.memberIds.map { s.accounts.byId(it) }
        val values = members.associate { it.id to s.reports.total(it.id, METRICS.getValue(ch.category), ch.start, ch.end) }
        return mapOf(
            "id" to ch.id, "isOwner" to (ch.ownerId == user.id), "category" to ch.category, "type" to ch.type, "isTemplate" to ch.isTemplate,
            "goal" to ch.goal, "value" to if (ch.type.endsWith("COLLABORATE")) values.values.sum() else values[user.id] ?: 0,
            "name" to ch.name, "reward" to ch.reward, "joinCode" to ch.joinCode, "memberCount" to members.size,
            "startTime" to s.time(ch.start), "endTime" to s.time(ch.end), "updatedAt" to s.time(ch.updatedAt),
            "members" to members.map {
                mapOf("isMe" to (it.id == user.id), "nick" to it.nick, "profileUrl" to it.profileUrl, "value" to values[it.id],
                    "updatedAt" to s.time(ch.updatedAt), "isAdmin" to (it.id == ch.ownerId))
            }
        )
    }

    init {
        s.route("GET", "challenge") { c ->
            val user = s.accounts.user(c)
            challenges.filter { user.id in it.memberIds && (it.isTemplate || it.end.isAfter(s.now())) }.map { json(it, user) }
        }
        s.route("GET", "challenge/history") { c ->
            val user = s.accounts.user(c)
            challenges.filter { user.id in it.memberIds && !it.isTemplate && !it.end.isAfter(s.now()) }.map { json(it, user) }
        }
        s.route("POST", "challenge") { c ->
            val user = s.accounts.user(c)
            val templateId = c.stringOrNull("templateId")
            if (templateId != null && templateId != "0" && challenges.none { it.id == templateId && it.isTemplate }) throw Refused(404, "no such template")
            if (c.string("category") !in METRICS || c.string("type") !in TYPES) throw Refused(400, "unknown category or type")
            val challenge = Challenge(UUID.randomUUID().toString(), user.id, c.string("category"), c.string("type"), templateId == null, s.newJoinCode())
            edit(challenge, c)
            challenge.memberIds += user.id
            challenges += challenge
            Reply(201, json(challenge, user))
        }
        s.route("PUT", "challenge") { c ->
            val challenge = find(c.string("challengeId"))
            if (challenge.ownerId != s.accounts.user(c).id) throw Refused(403, "only the owner may change a challenge")
            edit(challenge, c)
            null
        }
        s.route("GET", "challenge/find") { c ->
            val user = s.accounts.user(c)
            json(byJoinCode(c.param("joinCode").uppercase())?.takeIf { !it.isTemplate } ?: throw Refused(404, "no challenge has this join code"), user)
        }
        s.route("PUT", "challenge/join") { c ->
            val user = s.accounts.user(c)
            val challenge = find(c.string("challengeId")).takeIf { !it.isTemplate } ?: throw Refused(404, "a template can't be joined")
            if (user.id in challenge.memberIds) throw Refused(409, "already a member")
            challenge.memberIds += user.id
            json(challenge, user)
        }
        s.route("PUT", "challenge/leave") { c ->
            val user = s.accounts.user(c)
            val challenge = find(c.string("challengeId")).takeIf { user.id in it.memberIds } ?: throw Refused(404, "not a member")
            if (challenge.ownerId == user.id) throw Refused(403, "the owner deletes the challenge instead")
            challenge.memberIds -= user.id
            null
        }
        s.route("DELETE", "challenge/{}") { c ->
            val challenge = find(c.args[0])
            if (challenge.ownerId != s.accounts.user(c).id) throw Refused(403, "only the owner may delete a challenge")
            challenges -= challenge
            Reply(204, null)
        }
    }

    companion object {
        /** Each category and the reported figure it counts. */
        val METRICS = mapOf("STEPS" to "movementSteps", "ACTIVE_TIME" to "activity", "MOVEMENT_TIME" to "activityMovement",
            "PICKUPS" to "pickups", "SCREEN_TIME" to "screen")
        val TYPES = listOf("OPEN_COLLABORATE", "OPEN_COMPETE", "CLOSED_COLLABORATE", "CLOSED_COMPETE")
    }
}
