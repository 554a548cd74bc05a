/*
 * Last step of sign-out: once run inside the session, it calls changeNicknameOf with the
 * originating SignOutAction's activity and nickname.
 */
package com.jalvetix.balance.view

class NavigateAfterSignOutAction(private val signOut: SignOutAction) : () -> Unit {

    override fun invoke() {
        navigateAfterSignOut()
    }

    fun navigateAfterSignOut() {
        MainActivity.changeNicknameOf(signOut.activity, signOut.nickname)
    }
}
