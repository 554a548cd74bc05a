/*
 * Reports on each call whether the notification check box is checked at that moment.
 */
package com.jalvetix.balance.account

import android.widget.CheckBox

internal class NotificationCheckedProvider(
    private val box: CheckBox,
) : () -> Boolean {

    private fun isNotificationChecked() = box.isChecked

    override operator fun invoke(): Boolean = isNotificationChecked()

}
