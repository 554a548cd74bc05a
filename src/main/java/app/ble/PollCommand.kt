package app.ble

/**
 * Groups the commands to run together against one tracker device.
 */
data class PollCommand(
  val id: TrackerDevice,
  val commands: List<Command>
) {
  // The name the GATT queue reads the device by
  val commandId: TrackerDevice get() = id
}
