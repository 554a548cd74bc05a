/*
 * Gson-mapped response holding an access token and the token type string that goes with it.
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class AuthenticateResponse(
    @field:SerializedName("accessToken")
    val accessToken: String,

    @field:SerializedName("tokenType")
    val tokenType: String
)
