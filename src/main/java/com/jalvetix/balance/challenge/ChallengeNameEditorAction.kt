/*
 * Handles the keyboard's Done action on the challenge-name field by saving the name and closing
 * the dialog, and consumes the event; any other action returns false so default handling goes on.
 */
package com.jalvetix.balance.challenge

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

internal class ChallengeNameEditorAction(
        private val saveAction: SaveNameAction,
        private val dialog: AlertDialog
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveAction.saveName()
            dialog.dismiss()
            true
        } else false
    }
}
