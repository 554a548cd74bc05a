package com.jalvetix.balance.device.dto

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * userId alone is the primary key, so a REPLACE insert for the same user in another hc overwrites
 * the earlier row.
 */
@Entity(tableName = "members")
data class HcMemberData(
    @PrimaryKey val userId: Int,
    val hcId: Int,
    val nick: String,
    val secondsPerDay: Int,
    val profileImageUrl: String?
) {
    val id get() = userId
}
