/*
 * Stores goal minutes, the notification flag and the half-time flag in the goal preferences. It
 * has the same three-argument shape that SaveSettingsClickListener calls.
 */
package com.jalvetix.balance.account

import com.jalvetix.balance.ui.PreferencesAccessor

internal object SaveGoalSettingsAction : (Int, Boolean, Boolean) -> Unit {

    private fun saveSettings(
        goalInMinutes: Int,
        notificationEnabled: Boolean,
        halfTimeNotificationEnabled: Boolean,
    ) {

        with (PreferencesAccessor.getInstance()) {
            // Each value is written with its own set call, in the order goal, notification,
            // half-time.
            goalPreference().set(goalInMinutes)
            notificationPreference().set(notificationEnabled)
            halfTimePreference().set(halfTimeNotificationEnabled)
        }
    }

    override fun invoke(
        goalInMinutes: Int,
        notificationEnabled: Boolean,
        halfTimeNotificationEnabled: Boolean,
    ) {
        saveSettings(goalInMinutes, notificationEnabled, halfTimeNotificationEnabled)
    }

}
