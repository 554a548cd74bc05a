/*
 * Sleep packet holding one reserved integer and nothing else.
 */
package app.ble

data class SleepDataPackage2(val reserved: Int) : ParsedData()
