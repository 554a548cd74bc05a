/*
 * Runnable that finds the horizontal centers of the challenge and balance nav buttons and sets the
 * view indicator offset from the distance between them.
 */
package com.jalvetix.balance.view

import android.view.View
import android.widget.ImageButton
import com.jalvetix.balance.R
import timber.log.Timber

class NavButtonLayoutRunnable(private val view: View, private val activity: MainActivity) : Runnable {

    override fun run() {
        val challengeButton: ImageButton = activity.findViewById(R.id.challenge_view_button)
        val challengeP = MainActivity.getCenterX(challengeButton)

        val balanceButton: ImageButton = activity.findViewById(R.id.balance_view_button)
        val balanceP = MainActivity.getCenterX(balanceButton)

        Timber.d("nav buttons center pos = %s, %s", challengeP, balanceP)
        // Offset equals the center distance minus 20dp in pixels: if dpToPixelsOf gives 60.0,
        // centers 200 and 600 yield 340, and toInt drops any fraction.
        MainActivity.setViewIndicatorOffsetOf(activity,
                (balanceP - challengeP) - MainActivity.dpToPixelsOf(activity, 20F).toInt()
        )
    }
}
