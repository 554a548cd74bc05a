/*
 * Parsed response holding only a private completion message string.
 */
package app.ble

data class DoneData(private val doneMessage: String) : ParsedData()
