package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to a verified code: the account's nickname, and the token that signs it in. A 202 (a
 * guardian's approval is awaited) carries no token.
 */
data class VerifyCodeResponse(
    @field:SerializedName("nick")
    val nickname: String,

    @field:SerializedName("accessToken")
    val accessToken: String?
)
