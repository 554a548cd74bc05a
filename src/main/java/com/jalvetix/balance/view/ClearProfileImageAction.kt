/*
 * Requests a profile clear through runWithSession, passing a ProfileClearedAction that syncs this
 * activity's account.
 */
package com.jalvetix.balance.view

class ClearProfileImageAction(val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        clearProfileImage()
    }

    fun clearProfileImage() {
        MainActivity.runWithSession(activity, ProfileClearedAction(this))
    }
}
