/*
 * Stateless singleton that can be passed as a dialog callback; invoke hands the dialog to
 * onDialogIgnored.
 */
package com.jalvetix.balance.view

import android.content.DialogInterface

object DialogIgnoreAction : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        onDialogIgnored(dialog)
    }

    private fun onDialogIgnored(dialog: DialogInterface) {
    }
}
