/*
 * Stateless singleton that can be passed as a dialog callback; invoke hands the dialog to
 * onDialogClick.
 */
package com.jalvetix.balance.view

import android.content.DialogInterface

object DialogDismissAction : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        onDialogClick(dialog)
    }

    private fun onDialogClick(dialog: DialogInterface) {
    }
}
