/*
 * Signs out through the settings fragment when one exists, then updates the nickname inside a
 * session through NavigateAfterSignOutAction.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.account.SettingsFragment

class SignOutAction(val activity: MainActivity, val nickname: String) : () -> Unit {

    override fun invoke() {
        signOutAndNavigate()
    }

    fun signOutAndNavigate() {
        val settingsFragment: SettingsFragment? = MainActivity.getSettingsFragmentOf(activity)
        // A missing fragment skips only the sign-out; the nickname step still runs.
        settingsFragment?.signOut()
        MainActivity.runWithSession(activity, NavigateAfterSignOutAction(this))
    }
}
