/*
 * A group as read through Gson, with a nullable member list. Fields without annotations use their
 * property names as JSON keys.
 */
package com.jalvetix.balance.social.dto

data class GroupDto(
    val id: Int,
    val name: String,
    val isOpen: Boolean,
    val isOwner: Boolean,
    val isAdmin: Boolean,
    val ownerId: Int,
    val joinCode: String,
    val visibility: Visibility,
    val screenTimeAverage: Int,
    val activeTimeAverage: Int,
    val movementTimeAverage: Int,
    val movementStepsAverage: Int,
    val activeStepsAverage: Int,
    val pickupsAverage: Int,
    val members: List<GroupMemberDto>?
)
