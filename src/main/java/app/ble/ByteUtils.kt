/*
 * Decodes unsigned values from device byte data, renders bytes as hex, and turns epoch-millisecond
 * times and dates into strings. The top-level functions do the work, and the ByteUtils object and
 * the extra names forward to them.
 */
package app.ble

import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

fun byteToHex(b: Byte) = "%02x".format(b)

/**
 * Masking with 0xff drops sign extension, so byte 0xff gives 255 rather than -1.
 */
public inline fun Byte.toUnsignedInt() = toInt() and 0xff

/**
 * Reads three bytes big-endian, so 0x01 0x02 0x03 gives 65536 + 512 + 3 = 66051, and the masks
 * keep the result within 0..16777215.
 */
public fun ByteBuffer.threeBytesToPositiveInt(index: Int): Int {
  var i = (get(index).toInt() shl 16) and 0x00ff0000
  i += (get(index + 1).toInt() shl 8) and 0x0000ff00
  i += get(index + 2).toUnsignedInt()
  return i
}

public inline fun ByteBuffer.byteToPositiveInt(index: Int): Int = get(index).toUnsignedInt()


/**
 * Adds each byte as an unsigned value, and an empty range gives 0.
 */
public inline fun ByteArray.sumRange(indices: IntRange): Int {
  var sum: Int = 0
  for (index in indices) {
    sum += this[index].toUnsignedInt()
  }
  return sum
}

public inline fun ByteArray.toHexString(): String = joinToString(" ") { byteToHex(it) }

public inline fun Long.formatDateTime(): String = formatTime(this, "yyyy-MM-dd HH:mm.ss")

public inline fun LocalDate.isoString(): String = this.format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Formats in the default time zone, and each call builds its own formatter.
 */
public fun formatTime(time: Long, format: String = "yyyy-MM-dd"): String {
  val formatter = SimpleDateFormat(format, Locale.US)
  return formatter.format(time)
}

public fun isDaylightTime(time: Long): Boolean {
  val calendar = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = time }
  return calendar[Calendar.DST_OFFSET] != 0
}

// The name the group repository uses for isoString()
fun formatLocalDate(date: LocalDate): String = date.isoString()

// The name JalvetixApplication formats a day key under
fun LocalDate.toIsoDateString(): String = isoString()

// The form callers use for the helpers above
object ByteUtils {
  fun formatTime(time: Long, format: String = "yyyy-MM-dd"): String = app.ble.formatTime(time, format)

  fun toIsoDateString(date: LocalDate): String = date.isoString()

  fun isoDateString(date: LocalDate): String = date.isoString()
}
