/*
 * Groups challenge types into the default set and two flags: ActiveTime and MovementTime are both
 * duration and positive, ScreenTime duration only, Steps positive only, Pickups neither.
 */
package com.jalvetix.balance.challenge

val defaultTypes = listOf(
    ChallengeType.Steps,
    ChallengeType.ActiveTime,
    ChallengeType.Pickups
)

val ChallengeType.isDuration: Boolean
    get() = this in listOf(
        ChallengeType.ActiveTime,
        ChallengeType.MovementTime,
        ChallengeType.ScreenTime
    )

val ChallengeType.isPositive: Boolean
    get() = this in listOf(
        ChallengeType.Steps,
        ChallengeType.ActiveTime,
        ChallengeType.MovementTime
    )

// The call forms the screens use
@JvmName("isPositiveOf")
fun ChallengeType.isPositive(): Boolean = isPositive

@JvmName("isDurationOf")
fun isDuration(category: ChallengeType): Boolean = category.isDuration
