/*
 * Marks any type that exposes a read-only String name.
 */
package com.jalvetix.balance.social

interface NamedItem {
    val name: String

}
