/*
 * Gson-mapped request body sending one nickname under the JSON key "nick".
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class NicknameRequest(
    @field:SerializedName("nick")
    val nickname: String
)
