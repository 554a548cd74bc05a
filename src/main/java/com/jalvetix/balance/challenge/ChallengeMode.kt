/*
 * Lists four challenge modes, open or closed combined with collaborate or compete, each exposing
 * its uppercase string through HasValue, and Gson uses EnumByValueAdapter for it.
 */
package com.jalvetix.balance.challenge

import com.google.gson.annotations.JsonAdapter
import com.jalvetix.balance.util.EnumByValueAdapter
import com.jalvetix.balance.util.HasValue

@JsonAdapter(EnumByValueAdapter::class)
enum class ChallengeMode(private val mode: String) : HasValue {
    OpenCollaborate("OPEN_COLLABORATE"),
    OpenCompete("OPEN_COMPETE"),
    ClosedCollaborate("CLOSED_COLLABORATE"),
    ClosedCompete("CLOSED_COMPETE");

    override val value: String get() {
        return this.mode
    }
}
