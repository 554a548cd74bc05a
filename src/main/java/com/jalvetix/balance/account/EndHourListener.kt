/*
 * On each end-hour change, sets the start-hour picker's maximum to one below it, so end 9 allows
 * starts up to 8.
 */
package com.jalvetix.balance.account

import android.widget.NumberPicker
import timber.log.Timber

internal class EndHourListener(
    private val startHourPicker: NumberPicker,
) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        Timber.d("end hour = %s", newVal)

        startHourPicker.maxValue = (newVal - 1)
    }
}
