/*
 * Reports on each call whether the half-time check box is checked right now.
 */
package com.jalvetix.balance.account

import android.widget.CheckBox

internal class HalfTimeNotificationCheckedProvider(
    private val halfTimeBox: CheckBox,
) : () -> Boolean {

    override operator fun invoke(): Boolean = isHalfTimeChecked()

    private fun isHalfTimeChecked() = halfTimeBox.isChecked

}
