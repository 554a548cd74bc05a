/*
 * Writes goal minutes and two notification flags to the alert preferences of the shared accessor.
 * Its three-argument shape lets SaveSettingsClickListener drive it like the other save actions.
 */
package com.jalvetix.balance.account

import com.jalvetix.balance.ui.PreferencesAccessor

internal object SaveAlertSettingsAction : (Int, Boolean, Boolean) -> Unit {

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

        // The accessor instance is fetched on every save, and the three values are written as
        // separate sets in the order goal, notification, half-time.
        with (PreferencesAccessor.getInstance()) {
            alertGoalPreference().set(goalInMinutes)
            alertNotificationPreference().set(notificationEnabled)
            alertHalfTimePreference().set(halfTimeNotificationEnabled)
        }
    }

}
