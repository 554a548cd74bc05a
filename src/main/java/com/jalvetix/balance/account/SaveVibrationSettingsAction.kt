/*
 * Saves a minutes value and an enabled flag to the vibration preferences. It uses the same
 * three-argument shape as the other save actions, so SaveSettingsClickListener can call it.
 */
package com.jalvetix.balance.account

import com.jalvetix.balance.ui.PreferencesAccessor

internal object SaveVibrationSettingsAction : (Int, Boolean, Boolean) -> Unit {

    override fun invoke(
        goalInMinutes: Int,
        notificationEnabled: Boolean,
        halfTimeNotificationEnabled: Boolean,
    ) {
        saveSettings(goalInMinutes, notificationEnabled, halfTimeNotificationEnabled)
    }

    private fun saveSettings(
        goalInMinutes: Int,
        notificationEnabled: Boolean,
        halfTimeNotificationEnabled: Boolean,
    ) {

        with (PreferencesAccessor.getInstance()) {
            // The goal-named minutes go to vibrationPreference and the notification flag goes to
            // vibrationEnabledPreference.
            vibrationPreference().set(goalInMinutes)
            vibrationEnabledPreference().set(notificationEnabled)
        }
    }

}
