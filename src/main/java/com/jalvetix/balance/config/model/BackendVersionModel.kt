package com.jalvetix.balance.config.model

import com.google.gson.annotations.SerializedName

/**
 * 后端版本信息
 */
data class BackendVersionModel(
    @SerializedName("releaseName") val releaseName: String,
    @SerializedName("releaseVersion") val releaseVersion: String,
)
