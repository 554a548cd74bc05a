/*
 * Marks a modal message as seen by inserting its id and version as a SeenMessageData through the
 * app database's message DAO, on whichever thread invokes it.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData

class RecordModalMessageAction(private val message: ModalMessageData) : () -> Unit {

    override fun invoke() {
        recordModalMessage()
    }

    fun recordModalMessage() {
        JalvetixApplication.instance.database().messageDao().insert(SeenMessageData(message.id, message.version))
    }
}
