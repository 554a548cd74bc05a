package com.jalvetix.balance.ui

import android.content.Intent

/**
 * Accepts an Intent and does nothing with it, for callers that require a block.
 */
val noOpIntentBlock: (Intent) -> Unit = {
}

// The form callers use for the block above
object NoOpIntentBlock {
    fun applyIntent(intent: Intent) = noOpIntentBlock(intent)

    operator fun invoke(intent: Intent) = noOpIntentBlock(intent)
}
