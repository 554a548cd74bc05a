/*
 * Upload body that pairs a device id with that device's daily screen-time entries.
 */
package com.jalvetix.balance.history2

import com.google.gson.annotations.SerializedName

/**
 * The entries go under the JSON key "data".
 */
data class UploadScreenTimeRequest(@SerializedName("deviceId") val deviceId: String,
                                   @SerializedName("data") val data:List<UploadScreenTimeDataRequest> ){
}
