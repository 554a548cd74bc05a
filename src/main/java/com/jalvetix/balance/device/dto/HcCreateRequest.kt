/*
 * Request body that creates an hc; Gson sends macAddress as mac and moderatorId as userId.
 */
package com.jalvetix.balance.device.dto

import com.google.gson.annotations.SerializedName

data class HcCreateRequest(
    @SerializedName("mac")
    val macAddress: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("userId")
    val moderatorId: Int
)
