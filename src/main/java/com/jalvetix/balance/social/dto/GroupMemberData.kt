/*
 * Room row for one member's stats in a group. It is keyed on (userId, groupId), so a later insert
 * for another date replaces it, and groupId is indexed.
 */
package com.jalvetix.balance.social.dto

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "group_members",
    primaryKeys = ["userId", "groupId"],
    indices = [Index(value = ["groupId"])]
)
data class GroupMemberData(
    val userId: Int,
    val groupId: Int,
    val date: String,
    val name: String,
    val isAdmin: Boolean,
    val isSleeping: Boolean,
    val profileImageUrl: String?,
    val screenTime: Int,
    val pickups: Int,
    val movementTime: Int,
    val activeTime: Int,
    val movementSteps: Int,
    val activeSteps: Int
)
