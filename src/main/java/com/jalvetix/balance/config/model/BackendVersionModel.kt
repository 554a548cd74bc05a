package com.jalvetix.balance.config.model

import com.google.gson.annotations.SerializedName

/**
 * 后端版本信息
 */
data class BackendVersionModel(
    @SerializedName("releaseName") val releaseName: String,
    @SerializedName("releaseVersion") val releaseVersion: String,
)

// The names the application uses for it and stores its fields under
typealias MainResponse = BackendVersionModel

val BackendVersionModel.version: String get() = releaseName

val BackendVersionModel.build: String get() = releaseVersion
