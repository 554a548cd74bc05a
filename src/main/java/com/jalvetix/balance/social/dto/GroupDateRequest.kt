/*
 * Gson request body that sends only a date, under the key "date".
 */
package com.jalvetix.balance.social.dto

import com.google.gson.annotations.SerializedName

data class GroupDateRequest(
    @SerializedName("date") val date: String
)
