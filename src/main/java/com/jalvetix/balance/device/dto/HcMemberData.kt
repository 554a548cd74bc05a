package com.jalvetix.balance.device.dto

import androidx.room.Entity

/**
 * userId and hcId together are the primary key, so a user who is a member of two hcs keeps a row
 * in each.
 */
@Entity(tableName = "members", primaryKeys = ["userId", "hcId"])
data class HcMemberData(
    val userId: Int,
    val hcId: Int,
    val nick: String,
    val secondsPerDay: Int,
    val profileImageUrl: String?
) {
    val id get() = userId
}
