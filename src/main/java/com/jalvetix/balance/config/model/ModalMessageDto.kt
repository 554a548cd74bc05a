/*
 * A Gson-mapped record of one modal message, where the JSON field lang fills language and every
 * other field maps by name.
 */
package com.jalvetix.balance.config.model

import com.google.gson.annotations.SerializedName

data class ModalMessageDto(
    val id: Int,
    val version: Int,
    @SerializedName("lang")
    val language: String,
    val minVersion: String,
    val maxVersion: String,
    val permanent: Boolean,
    val show: Boolean,
    val messageTitle: String,
    val contentUrl: String
)
