package com.jalvetix.balance.config.model

/**
 * Mapped one to one from ConfigAppUrlDto by toConfigAppUrlData; fields are copied unchanged.
 */
data class ConfigAppUrlData(
    val lang: String,
    val type: String,
    val url: String
)
