/*
 * Gson body for verifying a registration pin; the pin goes out under the JSON name key.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class ValidateAccountRequest(
        @SerializedName("key")
        val pinCode: Int,
        @SerializedName("mobile")
        val mobileNumber: String,
        @SerializedName("countryCode")
        val countryCode: String
)
