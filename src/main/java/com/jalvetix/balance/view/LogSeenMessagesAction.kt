package com.jalvetix.balance.view

import com.jalvetix.balance.JalvetixApplication
import n.a.a

object LogSeenMessagesAction : () -> Unit {

    override fun invoke() {
        logSeenMessages()
    }

    private fun logSeenMessages() {
        // Logging only; the query runs on whatever thread invokes this action.
        a.a("seen messages = %s", JalvetixApplication.instance.database().messageDao().seenMessages())
    }
}
