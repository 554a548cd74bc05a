/*
 * Stores a reminder period and two flags in the reminder preferences, using the shared
 * three-argument save signature.
 */
package com.jalvetix.balance.account

import com.jalvetix.balance.ui.PreferencesAccessor

internal object SaveReminderSettingsAction : (Int, Boolean, Boolean) -> Unit {

    override fun invoke(
        periodInMinutes: Int,
        enabled: Boolean,
        vibrate: Boolean,
    ) {
        saveSettings(periodInMinutes, enabled, vibrate)
    }

    private fun saveSettings(
        periodInMinutes: Int,
        enabled: Boolean,
        vibrate: Boolean,
    ) {

        with (PreferencesAccessor.getInstance()) {
            // The third argument, named vibrate, is written to the reminder sound preference.
            reminderPreference().set(periodInMinutes)
            reminderEnabledPreference().set(enabled)
            reminderSoundPreference().set(vibrate)
        }
    }

}
