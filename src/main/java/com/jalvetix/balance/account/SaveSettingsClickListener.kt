/*
 * On a dialog click, reads the goal minutes and both check box states at that moment and passes
 * them to the injected save action. The same listener therefore works with any three-argument
 * saver.
 */
package com.jalvetix.balance.account

import android.content.DialogInterface

internal class SaveSettingsClickListener(
    private val saveSettings: (Int, Boolean, Boolean) -> Unit,
    private val goalMinutes: GoalMinutesProvider,
    private val notificationChecked: NotificationCheckedProvider,
    private val halfTimeChecked: HalfTimeNotificationCheckedProvider,
) : DialogInterface.OnClickListener {

    /**
     * Providers run in argument order: goal minutes, then notification, then half-time.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        saveSettings(
            goalMinutes(),
            notificationChecked(),
            halfTimeChecked(),
        )
    }

}
