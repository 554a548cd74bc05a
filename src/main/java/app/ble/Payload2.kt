package app.ble

/**
 * Data read from device to Android app. Base class for various type of responses.
 * All kind of read responses stream  should be modelled by adding appropriate class
 * that extends Payload2.
 */
public open class Payload2

// The name the parsed payloads (DateData, ActivityTypeData, TrackerParsedData) use for this base
typealias ParsedData = Payload2
