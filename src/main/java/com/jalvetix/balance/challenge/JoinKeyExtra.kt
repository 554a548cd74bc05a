/*
 * Sets a boolean extra marking an intent as a request to join a challenge.
 */
package com.jalvetix.balance.challenge

import android.content.Intent

internal object JoinKeyExtra {
    fun putJoinKey(intent: Intent) {
        intent.putExtra("challenge_join_key", true)
    }
}
