/*
 * Intent callback that stores the given message as a parcelable extra under modal_message_key, the
 * key that ModalMessageActivity reads in onCreate.
 */
package com.jalvetix.balance.view

import android.content.Intent
import com.jalvetix.balance.config.model.ModalMessageData

class ModalMessageExtraAction(private val message: ModalMessageData) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        putModalMessageExtra(intent)
    }

    fun putModalMessageExtra(intent: Intent) {
        intent.putExtra("modal_message_key", message)
    }
}
