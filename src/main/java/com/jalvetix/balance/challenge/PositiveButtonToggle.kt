/*
 * Lets the rename dialog's listeners enable or disable its positive button, either by calling
 * setPositiveEnabled or by invoking the object as a function.
 */
package com.jalvetix.balance.challenge

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class PositiveButtonToggle(private val dialog: AlertDialog) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        setPositiveEnabled(enabled)
    }

    fun setPositiveEnabled(enabled: Boolean) {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.isEnabled = enabled

    }
}
