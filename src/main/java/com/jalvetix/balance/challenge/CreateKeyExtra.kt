/*
 * Sets a boolean extra marking an intent as a request to create a challenge.
 */
package com.jalvetix.balance.challenge

import android.content.Intent

internal object CreateKeyExtra {
    fun putCreateKey(intent: Intent) {
        intent.putExtra("challenge_create_key", true)
    }
}
