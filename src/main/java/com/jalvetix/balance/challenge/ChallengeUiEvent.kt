/*
 * Events sent to a challenge screen: a loaded challenge, an error message, or dismissal.
 */
package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class ChallengeUiEvent {
    class ChallengeLoaded(val challenge: ChallengeEntity) : ChallengeUiEvent()
    class ShowError(val message: String) : ChallengeUiEvent()
    object Dismissed : ChallengeUiEvent()
}
