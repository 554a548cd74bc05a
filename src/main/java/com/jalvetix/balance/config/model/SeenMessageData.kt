/*
 * Pairs a message id with a version, and equality compares both fields.
 */
package com.jalvetix.balance.config.model

data class SeenMessageData(
    val id: Int,
    val version: Int
)
