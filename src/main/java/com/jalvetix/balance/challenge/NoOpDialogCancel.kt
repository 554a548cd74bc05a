/*
 * Empty callback used as the delete dialog's no button; it runs no code.
 */
package com.jalvetix.balance.challenge

import android.content.DialogInterface

internal object NoOpDialogCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
