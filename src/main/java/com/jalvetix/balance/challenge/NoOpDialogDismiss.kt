/*
 * Empty callback used as the leave dialog's no button; it runs no code.
 */
package com.jalvetix.balance.challenge

import android.content.DialogInterface

internal object NoOpDialogDismiss : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
