/*
 * Positive-button listener for the rename dialog that saves through the shared SaveNameAction,
 * whatever button index is passed.
 */
package com.jalvetix.balance.challenge

import android.content.DialogInterface

internal class SaveNameClickListener(private val saveAction: SaveNameAction) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        saveAction.saveName()
    }
}
