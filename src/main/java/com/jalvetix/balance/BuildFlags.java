/*
 * Holds a single compile-time boolean constant, ENABLED, set to true.
 */
package com.jalvetix.balance;

public final class BuildFlags {
    public static final boolean ENABLED = true;
}
