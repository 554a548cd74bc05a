/*
 * Selection state for a challenge: cleared, empty, or selected with its ChallengeEntity.
 */
package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class ChallengeSelection {
    object Cleared : ChallengeSelection()
    class Selected(val challenge: ChallengeEntity) : ChallengeSelection()
    object Empty : ChallengeSelection()
}
