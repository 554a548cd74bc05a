package app.ble

/**
 * parsedData may be null; messageNumber defaults to 0.
 */
data class TrackerParsedData(
    val parsedData: ParsedData?,
    val messageNumber: Int = 0
)
