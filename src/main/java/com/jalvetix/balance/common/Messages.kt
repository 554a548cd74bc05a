package com.jalvetix.balance.common

import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData
import com.jalvetix.balance.ui.hasMatchingVersion
import com.jalvetix.balance.ui.messageKey

// The names the application uses for the modal-message helpers of ui/ModalMessageUtils.kt
fun isApplicable(message: ModalMessageData): Boolean = message.hasMatchingVersion()

/**
 * Both ids come from messageKey, so the two types are keyed the same way.
 */
fun messageSeenId(message: ModalMessageData): String = message.messageKey

fun seenId(message: SeenMessageData): String = message.messageKey
