/*
 * Holds the activity and url and runs OpenSessionAction inside a session; the upload handlers call
 * scheduleNavigation again on failure.
 */
package com.jalvetix.balance.view

class ScheduleNavigationAction(
        val activity: MainActivity,
        val url: String
) : () -> Unit {

    override fun invoke() {
        scheduleNavigation()
    }

    fun scheduleNavigation() {
        MainActivity.runWithSession(activity, OpenSessionAction(this))
    }
}
