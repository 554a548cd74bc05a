/*
 * Stored by ordinal through Converters, so constant order must not change.
 */
package com.jalvetix.balance.data

enum class ScreenEventType {
    ON, OFF, HB;
}
