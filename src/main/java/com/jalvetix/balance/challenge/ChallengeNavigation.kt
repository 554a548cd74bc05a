package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class ChallengeNavigation {
    object Back : ChallengeNavigation()
    /**
     * The message is a plain constructor parameter, not a property, so receivers cannot read it.
     */
    class ShowMessage(message: String) : ChallengeNavigation()
    class OpenChallenge(val challenge: ChallengeEntity) : ChallengeNavigation()
    class OpenTemplate(val template: ChallengeEntity) : ChallengeNavigation()
}
