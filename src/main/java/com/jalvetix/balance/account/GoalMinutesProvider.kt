/*
 * Computes the goal in total minutes from an hour picker and a minute picker, reading both pickers
 * afresh on every call.
 */
package com.jalvetix.balance.account

import android.widget.NumberPicker

internal class GoalMinutesProvider(
    private val settings: SettingsFragment,
    private val goalHourPicker: NumberPicker,
    private val goalMinutePicker: NumberPicker,
) : () -> Int {

    /**
     * Hour 2 plus 30 from minutesFromPicker gives 150. The minute part goes through the fragment,
     * not the picker's raw value.
     */
    private fun totalGoalMinutes() = (goalHourPicker.value * 60) + settings.minutesFromPicker(goalMinutePicker)

    override operator fun invoke(): Int = totalGoalMinutes()

}
