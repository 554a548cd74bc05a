package com.jalvetix.balance.backend

import java.time.LocalDate

class Group(val id: Int, var name: String, val visibility: String, val ownerId: Int, val joinCode: String) {
    /** An open group can be found and joined by its join code. */
    var isOpen = true
    val memberIds = mutableListOf<Int>()
}

/**
 * Groups: created open, found by join code, joined while open, opened, closed, renamed and deleted by the owner,
 * left by a member. A group's day shows each member's reported figures of that day and the members' averages.
 * A user is in at most GROUP_LIMIT groups.
 */
class Groups(private val s: BackendServer) {
    private val groups = mutableListOf<Group>()
    private var lastId = 0

    fun byJoinCode(code: String) = groups.firstOrNull { it.joinCode == code }

    private fun group(id: String, user: User) = groups.firstOrNull { it.id.toString() == id && user.id in it.memberIds } ?: throw Refused(404, "no such group")

    private fun owned(c: Call): Group {
        val user = s.accounts.user(c)
        return group(c.args[0], user).also { if (it.ownerId != user.id) throw Refused(403, "only the owner may do this") }
    }

    private fun checkLimit(user: User) {
        if (groups.count { user.id in it.memberIds } >= GROUP_LIMIT) throw Refused(403, "group limit reached")
    }

    private fun json(group: Group, user: User, date: LocalDate): Map<String, Any> {
        val members = group.memberIds.map { s.accounts.byId(it) }
        val rows = members.map { m ->
            mapOf("id" to m.id, "name" to m.nick, "isAdmin" to (m.id == group.ownerId), "isSleeping" to !s.reports.hasReported(m.id, date),
                "profileUrl" to m.profileUrl) + FIELDS.mapValues { s.reports.value(m.id, date, it.value) }
        }
        return mapOf(
            "id" to group.id, "name" to group.name, "isOpen" to group.isOpen, "isOwner" to (group.ownerId == user.id),
            "isAdmin" to (group.ownerId == user.id), "ownerId" to group.ownerId, "joinCode" to group.joinCode, "visibility" to group.visibility,
            "members" to rows
        ) + FIELDS.keys.associate { key -> key + "Average" to rows.sumOf { it[key] as Int } / rows.size }
    }

    init {
        s.route("POST", "groups/create") { c ->
            val user = s.accounts.user(c)
            if (c.string("name").isBlank() || c.string("visibility") !in listOf("transparent", "incognito")) throw Refused(422, "a name and a visibility are needed")
            checkLimit(user)
            val group = Group(++lastId, c.string("name"), c.string("visibility"), user.id, s.newJoinCode())
            group.memberIds += user.id
            groups += group
            Reply(201, mapOf("id" to group.id))
        }
        s.route("PUT", "groups/{}/open") { c -> owned(c).isOpen = true; null }
        s.route("PUT", "groups/{}/close") { c -> owned(c).isOpen = false; null }
        s.route("PUT", "groups/{}/leave") { c ->
            val user = s.accounts.user(c)
            val group = group(c.args[0], user)
            if (group.ownerId == user.id) throw Refused(403, "the owner deletes the group instead")
            group.memberIds -= user.id
            null
        }
        s.route("PUT", "groups/{}/join") { c ->
            val user = s.accounts.user(c)
            val group = byJoinCode(c.args[0].uppercase()) ?: throw Refused(404, "no group has this join code")
            if (!group.isOpen) throw Refused(403, "the group is closed")
            if (user.id in group.memberIds) throw Refused(409, "already a member")
            checkLimit(user)
            group.memberIds += user.id
            mapOf("id" to group.id)
        }
        s.route("PUT", "groups/{}") { c ->
            val group = owned(c)
            group.name = c.string("groupName").takeIf { it.isNotBlank() } ?: throw Refused(422, "the name is empty")
            null
        }
        s.route("DELETE", "groups/{}") { c -> groups -= owned(c); Reply(204, null) }
        s.route("GET", "groups") { c ->
            val user = s.accounts.user(c)
            groups.filter { user.id in it.memberIds }.map { mapOf("id" to it.id) }
        }
        s.route("GET", "groups/status") { c ->
            // Any signed-in user sees an existing group's day: the app shows a group found by its join code before joining.
            val user = s.accounts.user(c)
            val group = groups.firstOrNull { it.id.toString() == c.param("groupId") } ?: throw Refused(404, "no such group")
            json(group, user, s.parseDate(c.param("date")))
        }
        s.route("GET", "groups/find") { c ->
            s.accounts.user(c)
            // A closed group is found too (the app shows it as closed); only joining it is refused.
            val group = byJoinCode(c.param("joinCode").uppercase()) ?: throw Refused(404, "no group has this join code")
            mapOf("id" to group.id)
        }
    }

    companion object {
        const val GROUP_LIMIT = 10

        /** A member's figures under the group JSON's names, and the reported figure each shows. */
        val FIELDS = mapOf("screenTime" to "screen", "pickups" to "pickups", "activeTime" to "activity", "movementTime" to "activityMovement",
            "activeSteps" to "activeSteps", "movementSteps" to "movementSteps")
    }
}
