/*
 * Gson-mapped registration body. birthDate is sent as a plain string in whatever format the caller
 * supplies, alongside nick, mobile and countryCode.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class RegisterUserRequest(
    @field:SerializedName("nick")
    val nickName: String,

    @field:SerializedName("birthDate")
    val birthDate: String,

    @field:SerializedName("mobile")
    val mobileNumber: String,

    @field:SerializedName("countryCode")
    val countryCode: String
)
