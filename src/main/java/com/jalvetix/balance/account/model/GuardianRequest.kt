/*
 * Gson-mapped request body with a nickname sent as "nick", plus a separate country code and mobile
 * number for both the child and the guardian.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class GuardianRequest(
    @field:SerializedName("nick")
    val nickname: String,

    @field:SerializedName("childCountryCode")
    val childCountryCode: String,

    @field:SerializedName("childMobile")
    val childMobile: String,

    @field:SerializedName("guardianCountryCode")
    val guardianCountryCode: String,

    @field:SerializedName("guardianMobile")
    val guardianMobile: String
)
