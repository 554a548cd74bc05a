/*
 * Identifies a discovered tracker by address and name. Equality and hashing use both, which lets
 * DeviceScanner skip a tracker it has already listed, while ordering against a DeviceData compares
 * the name alone.
 */
package com.jalvetix.balance.fitcare.dao

import app.ble.DeviceData

class FitcareId(val address: String, val name: String): Comparable<DeviceData> {
    // The GATT queue keys a device by its name under this name
    val id: String get() = name

    override fun compareTo(other: DeviceData): Int {
        return name.compareTo(other.name)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is FitcareId -> address == other.address && name == other.name
            else -> false
        }
    }

    override fun hashCode(): Int {
        var hc = address.hashCode()
        hc = 31 * hc + name.hashCode()
        return hc
    }

    override fun toString(): String {
        return "FitcareId(address=$address, name=$name)"
    }
}
