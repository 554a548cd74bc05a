/*
 * Request body whose name is sent under the JSON key "groupName".
 */
package com.jalvetix.balance.social.dto

import com.google.gson.annotations.SerializedName

data class GroupNameRequest(
    @SerializedName("groupName") val name: String
)
