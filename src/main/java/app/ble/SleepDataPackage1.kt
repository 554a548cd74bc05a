/*
 * Timed sleep packet whose toString prints the formatted time and the signed byte values.
 */
package app.ble

data class SleepDataPackage1(val time: Long, val data: ByteArray) : ParsedData() {

  override fun toString(): String {
    return "SleepDataPackage1(time=${time.formatDateTime()}, data=${data.toList()})"
  }
}
