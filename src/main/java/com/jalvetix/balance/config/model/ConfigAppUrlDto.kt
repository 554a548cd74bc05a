package com.jalvetix.balance.config.model

/**
 * Source shape for ConfigAppUrlData; every field carries over as is, with no renaming or defaults.
 */
data class ConfigAppUrlDto(
    val lang: String,
    val type: String,
    val url: String
)

// The name the application uses for it
typealias AppUrl = ConfigAppUrlDto
