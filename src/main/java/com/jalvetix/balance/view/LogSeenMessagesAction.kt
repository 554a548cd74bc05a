/*
 * Singleton callback that fetches the seen-message records from the app database's message DAO and
 * writes them to the debug log.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.JalvetixApplication
import timber.log.Timber

object LogSeenMessagesAction : () -> Unit {

    override fun invoke() {
        logSeenMessages()
    }

    private fun logSeenMessages() {
        Timber.d("seen messages = %s", JalvetixApplication.instance.database().messageDao().seenMessages())
    }
}
