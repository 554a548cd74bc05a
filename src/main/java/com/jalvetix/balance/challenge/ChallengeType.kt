/*
 * Lists five challenge categories; the JSON adapter reads and writes each one by its value string.
 */
package com.jalvetix.balance.challenge

import com.google.gson.annotations.JsonAdapter
import com.jalvetix.balance.util.EnumByValueAdapter
import com.jalvetix.balance.util.HasValue

@JsonAdapter(EnumByValueAdapter::class)
enum class ChallengeType(override val value: String) : HasValue {
    Steps("STEPS"),
    ActiveTime("ACTIVE_TIME"),
    MovementTime("MOVEMENT_TIME"),
    Pickups("PICKUPS"),
    ScreenTime("SCREEN_TIME")
}
