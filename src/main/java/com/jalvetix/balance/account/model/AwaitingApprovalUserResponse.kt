/*
 * Gson-mapped entry for a user awaiting approval. The JSON "nick" fills nickname, and Gson parses
 * "createdAt" into a Date.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class AwaitingApprovalUserResponse(
    @field:SerializedName("id")
    val id: Int,

    @field:SerializedName("nick")
    val nickname: String,

    @field:SerializedName("mobile")
    val mobile: String,

    @field:SerializedName("countryCode")
    val countryCode: String,

    @field:SerializedName("createdAt")
    val createdAtDate: Date
)
