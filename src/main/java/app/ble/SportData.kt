/*
 * Sport totals at one time, with steps, distance and calories as plain integers; toString formats
 * the time.
 */
package app.ble

/**
 * Mapped data from byte array.
 */
data class SportData(
  val time: Long,
  val steps: Int,
  val distance: Int,
  val calories: Int
) : ParsedData() {

  override fun toString(): String {
    return "SportData(time=${time.formatDateTime()}, steps=$steps, distance=$distance, calories=$calories})"
  }
}
