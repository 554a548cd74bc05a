/*
 * Rebuilds a minute picker's labels for the chosen hour and then selects the given minute. The
 * limit hour gets a shortened list, and hour 0 loses its "0" entry when limitHour is positive.
 */
package com.jalvetix.balance.account

import android.widget.NumberPicker

internal class MinutePickerUpdater(
    private val minuteLabels: List<String>,
    private val limitHour: Int,
    private val limitMinute: Int,
    private val picker: NumberPicker,
) : (Int, Int) -> Unit {

    override operator fun invoke(hour: Int, minute: Int) {
        updatePicker(hour, minute)
    }

    private fun updatePicker(hour: Int, minute: Int) {
        fun minutesUpTo(index: Int): List<String> =
            if (index == 0) emptyList() else minuteLabels.take(index)

        val values: List<String> = when {
            // Only the labels before limitMinute's tens index are kept: limitMinute 30 gives "0"
            // plus the first 3 labels, and limitMinute below 10 gives just "0".
            hour == limitHour -> listOf("0") + minutesUpTo(limitMinute / 10)
            // At hour 0 with a later limit hour the list has no "0" entry, so index 0 is the first
            // label.
            hour == 0 && limitHour > 0 -> minuteLabels
            else -> listOf("0") + minuteLabels
        }
        val displayed = values.toTypedArray()

        // Collapse the range first so the new labels always fit it.
        picker.maxValue = 0
        picker.displayedValues = displayed
        picker.maxValue = (displayed.size - 1)
        // At 0:00 the first entry is forced. Otherwise the picker selects the entry whose label
        // equals the minute's text.
        picker.value = displayed.indexOf(minute.toString())
            .takeIf { hour != 0 || minute != 0 } ?: 0

        picker.invalidate()
    }

}
