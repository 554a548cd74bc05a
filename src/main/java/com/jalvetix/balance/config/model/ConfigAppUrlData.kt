package com.jalvetix.balance.config.model

/**
 * Mapped one to one from ConfigAppUrlDto by toConfigAppUrlData; fields are copied unchanged.
 */
data class ConfigAppUrlData(
    val lang: String,
    val type: String,
    val url: String
)

// The names the application uses for it and reads its fields under
typealias AppUrlEntity = ConfigAppUrlData

val ConfigAppUrlData.language: String get() = lang

val ConfigAppUrlData.key: String get() = type
