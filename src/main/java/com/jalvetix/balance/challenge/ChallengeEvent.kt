/*
 * A closed set of three singleton challenge events, so a when over them can be exhaustive.
 */
package com.jalvetix.balance.challenge

sealed class ChallengeEvent {
    object Started : ChallengeEvent()
    object Finished : ChallengeEvent()
    object Reset : ChallengeEvent()
}
