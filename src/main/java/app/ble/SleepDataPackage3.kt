/*
 * Sleep packet carrying only a package count.
 */
package app.ble

data class SleepDataPackage3(val numberOfPackages: Int) : ParsedData()
