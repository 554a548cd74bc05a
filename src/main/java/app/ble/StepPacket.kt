package app.ble

/**
 * Marker interface
 * */
sealed interface StepPacket
