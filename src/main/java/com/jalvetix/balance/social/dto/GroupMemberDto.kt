/*
 * Gson form of a group member. SerializedName maps keys such as screenTime and profileUrl onto
 * differently named fields, and the other fields keep their property names.
 */
package com.jalvetix.balance.social.dto

import com.google.gson.annotations.SerializedName

data class GroupMemberDto(
    val id: Int,
    val name: String,
    val isAdmin: Boolean,
    @SerializedName("screenTime") val screenSeconds: Int,
    @SerializedName("pickups") val pickups: Int,
    @SerializedName("activeTime") val activeSeconds: Int,
    @SerializedName("movementTime") val movementSeconds: Int,
    val activeSteps: Int,
    val movementSteps: Int,
    val isSleeping: Boolean,
    @SerializedName("profileUrl") val profileImageUrl: String?
)
