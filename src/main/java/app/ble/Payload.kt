package app.ble

/**
 * Supplies the bytes a WriteCommand sends.
 */
interface Payload {
    fun getBytes(): ByteArray
}
