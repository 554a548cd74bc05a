package com.jalvetix.balance.util

import android.animation.Animator

/**
 * Default no-op bodies, so implementers override only the callbacks they need.
 */
interface AnimatorEventListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator?) = Unit
    override fun onAnimationEnd(animation: Animator?) = Unit
    override fun onAnimationCancel(animation: Animator?) = Unit
    override fun onAnimationRepeat(animation: Animator?) = Unit
}
