/*
 * Step packet carrying only a package count; it is not a StepPacket.
 */
package app.ble

data class StepDataPackage3(val numberOfPackages: Int) : ParsedData()
