/*
 * Three priority levels, each mapped to an integer code from 0 to 2.
 */
package app.ble

enum class Priority(val code: Int) {
  LOW(0),
  MEDIUM(1),
  HIGH(2)
}
