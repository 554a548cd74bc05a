/*
 * Three scan steps, declared in order from starting to done.
 */
package com.jalvetix.balance.activityband

public enum class ScanState {
    STARTING,
    SCANNING,
    DONE
}
