/*
 * Gson-mapped request body carrying one profile image URL under the key "profileUrl".
 */
package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName

data class ProfileImageUrlRequest(
    @field:SerializedName("profileUrl")
    val profileImageUrl: String
)
