/*
 * States of a join request: idle, joining, joined with its challenge, or failed. Only Joined
 * carries data.
 */
package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.entity.ChallengeEntity

sealed class JoinState {
    object Idle : JoinState()
    object Joining : JoinState()
    class Joined(val challenge: ChallengeEntity) : JoinState()
    object Failed : JoinState()
}
