package app.ble

data class DateData(val time: Long) : ParsedData() {
    /**
     * Prints time through formatTime instead of the raw Long.
     */
    override fun toString(): String {
        return "DateData(time=" + formatTime(time) + ")"
    }
}
