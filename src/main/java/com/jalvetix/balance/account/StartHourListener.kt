/*
 * On each start-hour change, raises the end-hour picker's minimum to one past it, so start 8
 * forces an end of at least 9.
 */
package com.jalvetix.balance.account

import android.widget.NumberPicker
import timber.log.Timber

internal class StartHourListener(
    private val endHourPicker: NumberPicker,
) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        Timber.d("start hour = %s", newVal)

        endHourPicker.minValue = (newVal + 1)
    }

}
