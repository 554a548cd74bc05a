/*
 * Session callback for a profile clear that syncs the account of the action's MainActivity.
 */
package com.jalvetix.balance.view

class ProfileClearedAction(private val action: ClearProfileImageAction) : () -> Unit {

    override fun invoke() {
        onProfileCleared()
    }

    private fun onProfileCleared() {
        MainActivity.syncAccountOf(action.activity)
    }
}
