/*
 * Five values covering no pairing, Bluetooth off and recent sync outcomes.
 */
package com.jalvetix.balance.activityband

/**
 * Last Sync Status
 */
public enum class PairingStatus {
    NotPaired, BleOff, LastSyncSuccessful, LastSyncFailed, LastThreeSyncsFailed
}
