/*
 * Commands that ChallengeActivity.handleBus turns into a share or a close/back button switch.
 */
package com.jalvetix.balance.challenge

sealed class BusCommand {
    object Share : BusCommand()
    object Close : BusCommand()
    object NavigateBack : BusCommand()
}
