package app.ble

/**
 * Data read from device to Android app. Base class for various type of responses.
 * All kind of read responses stream  should be modelled by adding appropriate class
 * that extends ParsedData.
 */
public open class ParsedData
