/*
 * A no-argument callback that reads the current goal minutes from the provider and hands them on.
 */
package com.jalvetix.balance.account

internal class GoalChangeCallback(
    private val callback: (Int) -> Unit,
    private val goalMinutes: GoalMinutesProvider,
) : () -> Unit {

    override operator fun invoke() {
        callback(goalMinutes())
    }

}
