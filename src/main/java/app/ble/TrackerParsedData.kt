package app.ble

/**
 * parsedData may be null; messageNumber defaults to 0.
 */
data class TrackerParsedData(
    val parsedData: ParsedData?,
    val messageNumber: Int = 0
) {
    // The names the poll manager reads a parsed message by
    val payload: ParsedData? get() = parsedData
    val sequence: Int get() = messageNumber
}
