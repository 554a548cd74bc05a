package app.ble

data class DateData(val time: Long) : ParsedData() {
    // The name the poll manager reads the band's time by
    val timestamp: Long get() = time

    /**
     * Prints time through formatTime instead of the raw Long.
     */
    override fun toString(): String {
        return "DateData(time=" + formatTime(time) + ")"
    }
}
