/*
 * Room row holding one group's stats. The composite key (id, date) lets a group be stored once per
 * date, and deleteGroup by id removes every date.
 */
package com.jalvetix.balance.social.dto

import androidx.room.Entity

@Entity(
    tableName = "groups", primaryKeys = ["id", "date"]
)
data class GroupData(
    val id: Int,
    val date: String,
    val name: String,
    val joinCode: String,
    val visibility: Visibility,
    val ownerId: Int,
    val isOwner: Boolean,
    val isAdmin: Boolean,
    val isOpen: Boolean,
    val screenTimeAverage: Int,
    val pickupsAverage: Int,
    val movementTimeAverage: Int,
    val activeTimeAverage: Int,
    val movementStepsAverage: Int,
    val activeStepsAverage: Int
)
