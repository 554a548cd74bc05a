/*
 * Pairs a timestamp with step bytes, and toString prints the bytes as unsigned 0..255 values.
 */
package app.ble

data class StepData(val time: Long, val data: List<Byte>) {

  override fun toString(): String {
    return "StepData(time=${time.formatDateTime()}, data=${data.map { it.toUnsignedInt() }}})"
  }
}
