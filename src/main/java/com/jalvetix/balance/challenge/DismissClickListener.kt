/*
 * Negative-button listener for the rename dialog that performs no action on click.
 */
package com.jalvetix.balance.challenge

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
