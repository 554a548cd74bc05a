/*
 * Device as parsed by Gson within an hc; shutdownAt, which extra also returns, may be null.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime

data class HcDeviceDto(
    val id: Int,
    val name: String,
    val state: String,
    @SerializedName("shutdownAt")
    val shutdownAt: OffsetDateTime?
) {
    val extra get() = shutdownAt
}
