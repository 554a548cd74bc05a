/*
 * Gson-mapped request body carrying a mobile number, sent as "mobile", together with its country
 * code.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class ActivateCodeRequest(
    @field:SerializedName("mobile")
    val mobileNumber: String,

    @field:SerializedName("countryCode")
    val countryCode: String
)
