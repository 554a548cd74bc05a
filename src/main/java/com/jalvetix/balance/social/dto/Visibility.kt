/*
 * Group visibility options. Gson uses EnumByValueAdapter for this enum, and each constant exposes
 * its string through HasValue's value.
 */
package com.jalvetix.balance.social.dto

import com.google.gson.annotations.JsonAdapter
import com.jalvetix.balance.util.EnumByValueAdapter
import com.jalvetix.balance.util.HasValue

@JsonAdapter(EnumByValueAdapter::class)
enum class Visibility(override val value: String) : HasValue {
    VISIBILITY_TRANSPARENT("transparent"),
    VISIBILITY_INCOGNITO("incognito")
}
