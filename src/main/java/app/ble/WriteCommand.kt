package app.ble

import java.util.UUID

/**
 * Open for subclassing; payloadProvider is optional and defaults to null.
 */
open class WriteCommand(
    override val service: UUID,
    override val characteristics: UUID,
    val payloadProvider: Payload? = null
) : Command {
    // The names the GATT queue writes through
    val characteristic: UUID get() = characteristics
    val payload: Payload? get() = payloadProvider
}
