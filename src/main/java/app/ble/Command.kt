/*
 * Contract for a BLE operation: the service UUID and characteristic UUID it targets.
 */
package app.ble

import java.util.UUID

interface Command {
    val service: UUID
    val characteristics: UUID
}
