package com.jalvetix.balance.ui

import android.content.Intent

/**
 * Accepts an Intent and does nothing with it, for callers that require a block.
 */
val noOpIntentBlockC: (Intent) -> Unit = {
}

// The form callers use for the block above
object NoOpIntentBlockC {
    fun applyIntent(intent: Intent) = noOpIntentBlockC(intent)
}
