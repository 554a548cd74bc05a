/*
 * Applies slide-from-bottom and slide-to-bottom animations to a fragment transaction, which must
 * happen before commit to take effect.
 */
package com.jalvetix.balance.view

import androidx.fragment.app.FragmentTransaction
import com.jalvetix.balance.R

object SlideTransitionAction : (FragmentTransaction) -> Unit {

    override fun invoke(transaction: FragmentTransaction) {
        setSlideTransition(transaction)
    }

    private fun setSlideTransition(transaction: FragmentTransaction) {
        // The arguments are enter, exit, pop-enter and pop-exit in that order, so back navigation
        // reuses the same two slides.
        transaction.setCustomAnimations(
                R.anim.activity_slide_from_bottom,
                R.anim.activity_slide_to_bottom,
                R.anim.activity_slide_from_bottom,
                R.anim.activity_slide_to_bottom
        )
    }
}
