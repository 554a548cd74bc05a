/*
 * A write command that also carries a read characteristic, a descriptor UUID and a data callback.
 */
package app.ble

import java.util.UUID

class NotifyCommand(
  service: UUID,
  val readCharacteristics: UUID,
  writeDataCharacteristics: UUID,
  val descriptor: UUID,
  val updater: DataUpdater
) : WriteCommand(service, writeDataCharacteristics)
