package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class ChallengeNavigation {
    object Back : ChallengeNavigation()
    /**
     * The message is exposed as a property so receivers can read and display it.
     */
    class ShowMessage(val message: String) : ChallengeNavigation()
    class OpenChallenge(val challenge: ChallengeEntity) : ChallengeNavigation()
    class OpenTemplate(val template: ChallengeEntity) : ChallengeNavigation()
}
