package app.ble

/**
 * Supplies the bytes a WriteCommand sends.
 */
interface Payload {
    fun getBytes(): ByteArray

    // The name the GATT queue reads the bytes by
    val data: ByteArray get() = getBytes()
}
