/*
 * Timed step packet marked as a StepPacket, whose toString shows the bytes as signed values.
 */
package app.ble

data class StepDataPackage1(val time: Long, val data: ByteArray) : ParsedData(), StepPacket {

  override fun toString(): String {
    return "StepDataPackage1(time=${time.formatDateTime()}, data=${data.toList()})"
  }
}
