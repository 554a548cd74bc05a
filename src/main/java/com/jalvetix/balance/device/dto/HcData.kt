/*
 * Room query result pairing one hcs row with the members and devices rows whose hcId equals its
 * id; both lists start as null.
 */
package com.jalvetix.balance.device.dto

import androidx.room.Embedded
import androidx.room.Relation

data class HcData(
    @Embedded
    val hc: HcBaseData
) {
    @Relation(
        parentColumn = "id",
        entityColumn = "hcId"
    )
    var members: List<HcMemberData>? = null

    @Relation(
        parentColumn = "id",
        entityColumn = "hcId"
    )
    var devices: List<HcDeviceData>? = null

    val base get() = hc
}
