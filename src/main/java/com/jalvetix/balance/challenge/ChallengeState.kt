/*
 * Lists the states a challenge screen can be in; only Loaded carries the challenge.
 */
package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class ChallengeState {
  object Loading : ChallengeState()
  object Empty : ChallengeState()
  class Loaded(val challenge: ChallengeEntity) : ChallengeState()
  object Error : ChallengeState()
}
