/*
 * Passes half the current goal minutes to the callback, with integer division (45 gives 22). Does
 * nothing when the callback is null.
 */
package com.jalvetix.balance.account

internal class HalfGoalCallback(
    private val callback: ((Int) -> Unit)?,
    private val goalMinutes: GoalMinutesProvider,
) : () -> Unit {

    override operator fun invoke() {
        callback?.invoke(goalMinutes() / 2)
    }

}
