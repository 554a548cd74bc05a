/*
 * Parsed response wrapping raw settings bytes; data-class equality compares the array by
 * reference.
 */
package app.ble

data class SettingsData(val data: ByteArray) : ParsedData()
