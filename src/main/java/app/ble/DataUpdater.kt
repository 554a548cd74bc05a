/*
 * Single-method callback that is handed raw bytes; read and notify commands each hold one.
 */
package app.ble

fun interface DataUpdater {
  fun onUpdate(data: ByteArray)
}
