package com.jalvetix.balance.device

/**
 * This is the contract for anything that exposes a string identifier for a device.
 */
interface DeviceIdentifier {
    val identifier: String
}

// The form DevicePresenter reads it in
fun DeviceIdentifier.getIdentifier() = identifier
