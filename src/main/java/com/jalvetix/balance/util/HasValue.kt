/*
 * Gives an enum constant the string that EnumByValueAdapter reads and writes for it.
 */
package com.jalvetix.balance.util

interface HasValue {
    val value: String
}
