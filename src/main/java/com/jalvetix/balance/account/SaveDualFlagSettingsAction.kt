/*
 * Saves the given period and enabled flag to the dual-flag preferences, along with the values held
 * in two BooleanRef holders. The refs are shared with whoever created the action.
 */
package com.jalvetix.balance.account

import com.jalvetix.balance.ui.PreferencesAccessor
import kotlin.jvm.internal.Ref

internal class SaveDualFlagSettingsAction(
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
) : (Int, Boolean, Boolean) -> Unit {

    override fun invoke(
        periodInMinutes: Int,
        enabled: Boolean,
        vibrate: Boolean,
    ) {
        saveSettings(
            periodInMinutes,
            enabled,
            vibrate,
        )
    }

    private fun saveSettings(
        periodInMinutes: Int,
        enabled: Boolean,
        vibrate: Boolean,
    ) {

        with (PreferencesAccessor.getInstance()) {
            dualFlagPreference().set(periodInMinutes)
            dualFlagEnabledPreference().set(enabled)
            // The refs are read at save time, so any change made to them after construction is
            // what gets stored.
            firstDualFlagPreference().set(firstFlag.element)
            secondDualFlagPreference().set(secondFlag.element)
        }
    }

}
