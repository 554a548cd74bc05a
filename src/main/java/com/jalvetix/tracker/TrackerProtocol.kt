package com.jalvetix.tracker

import app.ble.sumRange
import app.ble.toHexString as bytesToHex
import app.ble.toUnsignedInt as byteToUnsigned

// The band protocol's names for the id, the parsed messages and the byte helpers of app.ble
typealias TrackerId = app.ble.TrackerId
typealias TrackerTime = app.ble.DateData
typealias DailyTargetData = app.ble.ActivityTypeData
typealias PeriodTargetData = app.ble.ActivityTypeDataVersion38

fun Long.formatTime(format: String): String = app.ble.formatTime(this, format)

/**
 * Callers keep only the low byte of this sum as the checksum.
 */
fun sumBytes(bytes: ByteArray, indices: IntRange): Int = bytes.sumRange(indices)

fun ByteArray.toHexString(): String = bytesToHex()

/**
 * DataParser shifts this right by 4 for the message number, so it relies on a result in 0..255.
 */
fun Byte.toUnsignedInt(): Int = byteToUnsigned()
