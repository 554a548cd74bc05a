/*
 * Request body whose single field Gson serializes under the JSON key state.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class DeviceStateRequest(
    @SerializedName("state")
    val state: String
)
