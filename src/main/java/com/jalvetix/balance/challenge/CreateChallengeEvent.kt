package com.jalvetix.balance.challenge

/**
 * Outcome states for a create request: started, completed or failed.
 */
sealed class CreateChallengeEvent {
    object Started: CreateChallengeEvent()
    object Completed: CreateChallengeEvent()
    object Failed: CreateChallengeEvent()
}
