/*
 * Command naming a service and a characteristic, with a callback for the bytes read.
 */
package app.ble

import java.util.UUID

class ReadCommand(
  override val service: UUID,
  override val characteristics: UUID,
  val updater: DataUpdater
) : Command
