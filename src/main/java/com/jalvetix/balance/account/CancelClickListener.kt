/*
 * Dialog click listener whose onClick ignores both the dialog and the pressed button.
 */
package com.jalvetix.balance.account

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // nothing to do
    }

}
