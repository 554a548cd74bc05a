/*
 * Turns a nullable count into text and shows null as "0".
 */
package com.jalvetix.balance.debug

fun Int?.toDisplayString(): String {
    return formatOrZero(this)
}

private fun formatOrZero(integer: Int?): String {
    return integer?.toString() ?: "0"
}
