/*
 * Room row in table devices, keyed by deviceId and linked to its hc through hcId; shutdownAt may
 * be null.
 */
package com.jalvetix.balance.device.dto

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDateTime

@Entity(tableName = "devices")
data class HcDeviceData(
    @PrimaryKey val deviceId: Int,
    val hcId: Int,
    val name: String,
    val state: String,
    val shutdownAt: LocalDateTime?
)
