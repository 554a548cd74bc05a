/*
 * Immutable snapshot of one tracker, holding its steps, activity, battery, device-info strings,
 * polling and selection flags, and timestamps. The secondary constructors fill only what a poll
 * result supplies and leave the defaults elsewhere.
 */
package app.ble

import org.threeten.bp.LocalDateTime

/**
 * batteryPercentage defaults to -1 and updatedAt to createdAt, so a fresh record has equal
 * timestamps.
 */
data class DeviceData(
  val address: String,
  val name: String,
  val dailySteps: Int = 0,
  val stepDetailsDailySteps: Int = 0,
  val activeMinutes: Int = 0,
  val batteryPercentage: Int = -1,
  val softwareVersion: String = "",
  val firmwareVersion: String = "",
  val modelNumber: String = "",
  val manufacture: String = "",
  val systemId: String = "",
  val pollingInProgress: Boolean = false,
  val selected: Boolean = false,
  val createdAt: LocalDateTime = LocalDateTime.now(),
  val updatedAt: LocalDateTime = createdAt
) : Comparable<DeviceData> {
  // The shape the device-info poller builds
  constructor(
    deviceId: String,
    displayName: String,
    batteryLevel: Int,
    softwareVersion: String,
    firmwareVersion: String,
    modelNumber: String,
    manufacturer: String,
    systemId: String
  ) : this(
    deviceId, displayName, batteryPercentage = batteryLevel, softwareVersion = softwareVersion,
    firmwareVersion = firmwareVersion, modelNumber = modelNumber, manufacture = manufacturer, systemId = systemId
  )

  // The shape poll/DeviceScanner records a failed poll in; the battery level carries the failure
  constructor(address: String, name: String, batteryLevel: Int, success: Boolean) :
    this(address, name, batteryPercentage = batteryLevel)

  /**
   * Orders by name only, case-sensitively, so two devices with the same name compare as equal even
   * though equals() differs.
   */
  override fun compareTo(other: DeviceData): Int {
    return this.name.compareTo(other.name)
  }
}
