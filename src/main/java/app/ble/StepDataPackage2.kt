/*
 * Untimed step packet of raw bytes, also marked as a StepPacket.
 */
package app.ble

data class StepDataPackage2(val data: ByteArray) : ParsedData(), StepPacket
