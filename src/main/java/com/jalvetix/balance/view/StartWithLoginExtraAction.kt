/*
 * Singleton intent callback that adds the boolean extra start_with_login with the value true.
 */
package com.jalvetix.balance.view

import android.content.Intent

object StartWithLoginExtraAction : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        putStartWithLoginExtra(intent)
    }

    private fun putStartWithLoginExtra(intent: Intent) {
        intent.putExtra("start_with_login", true)
    }
}
