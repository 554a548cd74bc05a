/*
 * Gson body pairing a mobile number with its country code for phone validation.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class ValidatePhoneNumberRequest(
        @SerializedName("mobile")
        val mobileNumber: String,
        @SerializedName("countryCode")
        val countryCode: String
)
