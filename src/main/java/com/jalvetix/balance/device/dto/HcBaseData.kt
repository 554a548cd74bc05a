/*
 * Room row in table hcs for one hc, keyed by id, holding its seconds per day, remaining seconds
 * and moderator.
 */
package com.jalvetix.balance.device.dto

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hcs")
data class HcBaseData(
    @PrimaryKey val id: Int,
    val name: String,
    val secondsPerDay: Int,
    val remainingSeconds: Int,
    val isModerator: Boolean,
    val moderatorId: Int,
    val moderatorNick: String
)
