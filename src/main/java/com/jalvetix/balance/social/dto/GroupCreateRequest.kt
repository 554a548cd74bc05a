/*
 * Gson request body for creating a group, with its name, visibility and a date string.
 */
package com.jalvetix.balance.social.dto

import com.google.gson.annotations.SerializedName

data class GroupCreateRequest(
    @SerializedName("name") val name: String,
    @SerializedName("visibility") val visibility: Visibility,
    @SerializedName("date") val date: String
)
