/*
 * Lists the five states a tracker connection can take.
 */
package com.jalvetix.balance.activityband

/**
 * Tracker Connection State
 */
public enum class ConnectionState {
    Closed, Connecting, Disconnected, Synchronized, FailedToConnect
}
