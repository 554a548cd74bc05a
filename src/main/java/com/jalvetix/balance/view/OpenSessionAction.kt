/*
 * Session callback that passes the ScheduleNavigationAction's activity and url to submitEmailOf.
 */
package com.jalvetix.balance.view

class OpenSessionAction(private val action: ScheduleNavigationAction) : () -> Unit {

    override fun invoke() {
        openSession()
    }

    private fun openSession() {
        MainActivity.submitEmailOf(action.activity, action.url)
    }
}
