package com.jalvetix.balance.account.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Property names differ from the JSON keys; the SerializedName values are what the server must
 * send. Only profileImageUrl may be absent.
 */
data class UserResponse(
        @SerializedName("id")
        val id: Int,
        @SerializedName("nick")
        val nickname: String,
        @SerializedName("mobile")
        val mobile: String,
        @SerializedName("countryCode")
        val countryCode: String,
        @SerializedName("birthDate")
        val birthDate: String,
        @SerializedName("createdAt")
        val createdAtDate: Date,
        @SerializedName("updatedAt")
        val updatedAt: Date,
        @SerializedName("profileUrl")
        val profileImageUrl: String?
) {
    // The names JalvetixApplication reads the user under (as User)
    val name: String get() = nickname
    val created: Date get() = createdAtDate
    val image: String? get() = profileImageUrl

    // The backend's user has no role; the application stores it as empty
    val role: String get() = ""
}
