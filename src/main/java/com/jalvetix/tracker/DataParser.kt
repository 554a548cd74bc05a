package com.jalvetix.tracker

import app.ble.ActivityTypeData
import app.ble.ActivityTypeDataVersion38
import app.ble.DateData
import app.ble.DoneData
import app.ble.ParsedData
import app.ble.SettingsData
import app.ble.SleepDataPackage1
import app.ble.SleepDataPackage2
import app.ble.SleepDataPackage3
import app.ble.SportData
import app.ble.StepDataPackage1
import app.ble.StepDataPackage2
import app.ble.StepDataPackage3
import app.ble.TrackerParsedData
import app.ble.byteToPositiveInt
import app.ble.threeBytesToPositiveInt
import java.nio.ByteBuffer

/**
 * Reads the messages the band notifies. The high nibble of the first byte is the message number
 * and the low nibble the message type; the body follows, and the last byte is the sum of all the
 * bytes before it, the checksum the app's replies end with too. Times are big-endian seconds since
 * the epoch and come out in milliseconds; shorts are big-endian; step, distance and calorie counts
 * take three bytes. The body layouts follow the replies: a user profile as in the 0xe1 reply, the
 * daily and period targets as in the 0xe5 ones. A wrong checksum, an unknown type or a short body
 * gives no payload.
 */
class DataParser {

    /**
     * Under two bytes there is neither a type byte nor a checksum, so not even the message number
     * is reported.
     */
    fun parse(bytes: ByteArray): TrackerParsedData {
        if (bytes.size < 2) {
            return TrackerParsedData(null)
        }
        // Taken before the checksum test, so a message that fails it still reports its number:
        // first byte 0x35 gives number 3 and type 5.
        val sequence = bytes[0].toUnsignedInt() shr 4
        // Only the low 8 bits of the sum count. For 12 05 17, 0x12 + 0x05 = 0x17 matches the last
        // byte.
        if (sumBytes(bytes, 0 until bytes.size - 1).toByte() != bytes.last()) {
            return TrackerParsedData(null, sequence)
        }
        // The body drops the first and last bytes. slice() makes body index 0 the first body byte
        // and the limit the body length, so a 10-byte message has an 8-byte body.
        val body = ByteBuffer.wrap(bytes, 1, bytes.size - 2).slice()
        // Absolute reads past the body's limit throw IndexOutOfBoundsException, so a body too
        // short for its type gives a null payload, not a crash.
        val payload = try {
            parseBody(bytes[0].toInt() and 0x0f, body)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
        return TrackerParsedData(payload, sequence)
    }

    private fun parseBody(type: Int, body: ByteBuffer): ParsedData? {
        return when (type) {
            // Body offsets: threshold 0-1, age 2, height 3, weight 4, sex 5, steps goal 6-8, so 9
            // bytes at least.
            USER_PROFILE -> UserProfile(
                body.short(0), body.byteToPositiveInt(2), body.byteToPositiveInt(3),
                body.byteToPositiveInt(4), body.byteToPositiveInt(5), body.threeBytesToPositiveInt(6)
            )
            TIME -> DateData(body.millis(0))
            // Time 0-3, then three 3-byte counts at 4, 7 and 10, so 13 bytes at least.
            SPORT -> SportData(
                body.millis(0), body.threeBytesToPositiveInt(4), body.threeBytesToPositiveInt(7),
                body.threeBytesToPositiveInt(10)
            )
            STEPS_START -> StepDataPackage1(body.millis(0), body.bytesFrom(4))
            STEPS_REST -> StepDataPackage2(body.bytesFrom(0))
            STEPS_END -> StepDataPackage3(body.byteToPositiveInt(0))
            SLEEP_START -> SleepDataPackage1(body.millis(0), body.bytesFrom(4))
            SLEEP_REST -> SleepDataPackage2(body.byteToPositiveInt(0))
            SLEEP_END -> SleepDataPackage3(body.byteToPositiveInt(0))
            SETTINGS -> SettingsData(body.bytesFrom(0))
            DAILY_TARGET -> ActivityTypeData(body.short(0), body.short(2))
            PERIOD_TARGET -> ActivityTypeDataVersion38(
                body.short(0), body.short(2), body.byteToPositiveInt(4), body.byteToPositiveInt(5)
            )
            // The whole body as UTF-8 text; an empty body gives an empty string.
            DONE -> DoneData(String(body.bytesFrom(0), Charsets.UTF_8))
            else -> null
        }
    }

    /**
     * Unsigned: bytes ff ff give 65535, not -1.
     */
    private fun ByteBuffer.short(index: Int) = getShort(index).toInt() and 0xffff

    /**
     * The mask keeps seconds unsigned before the multiply: 0x80000000 gives 2147483648 s, so
     * 2147483648000 ms, not a negative time.
     */
    private fun ByteBuffer.millis(index: Int) = (getInt(index).toLong() and 0xffffffffL) * 1000

    /**
     * Copies from the index to the body's end; at the end it gives an empty array.
     */
    private fun ByteBuffer.bytesFrom(index: Int) = ByteArray(limit() - index) { get(index + it) }

    companion object {
        // Message types, the low nibble of a message's first byte
        const val USER_PROFILE = 1
        const val TIME = 2
        const val SPORT = 3
        const val STEPS_START = 4
        const val STEPS_REST = 5
        const val STEPS_END = 6
        const val SLEEP_START = 7
        const val SLEEP_REST = 8
        const val SLEEP_END = 9
        const val SETTINGS = 10
        const val DAILY_TARGET = 11
        const val PERIOD_TARGET = 12
        const val DONE = 13

        /**
         * Whole seconds, the unit the band's times use before millis() scales them; the remainder
         * is dropped.
         */
        fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000
    }
}
