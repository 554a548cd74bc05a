/*
 * On a dialog click, passes the current values of the start and end pickers to onConfirm. The
 * values are read when the button is pressed, not when the listener is built.
 */
package com.jalvetix.balance.account

import android.content.DialogInterface
import android.widget.NumberPicker

internal class TimeRangeConfirmListener(
    private val onConfirm: (startHour: Int, endHour: Int) -> Unit,
    private val startHourPicker: NumberPicker,
    private val endHourPicker: NumberPicker,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        onConfirm(startHourPicker.value, endHourPicker.value)
    }

}
