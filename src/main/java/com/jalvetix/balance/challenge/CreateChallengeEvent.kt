package com.jalvetix.balance.challenge

/**
 * Outcome states for a create request: started, completed or failed.
 */
sealed class CreateChallengeEvent {
    object Started: CreateChallengeEvent()
    object Completed: Close()
    object Failed: CreateChallengeEvent()

    // The names the view model and the activity use: a completed request closes the screen
    sealed class Close : CreateChallengeEvent()

    companion object {
        val Loading: CreateChallengeEvent get() = Started
        val Done: CreateChallengeEvent get() = Completed
    }
}
