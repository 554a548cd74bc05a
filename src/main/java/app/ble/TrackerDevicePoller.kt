/*
 * Reads the device-information strings and the battery level from each listed tracker and reports
 * them as a DeviceData. pollDevices wraps every tracker in a PollCommand carrying the same six
 * ReadCommands and queues them on a BleManager. Each read's updater stores its value in the
 * poller's fields. polledTracker, given to BleManager as its per-device callback, packages the
 * current fields with the tracker's address and name.
 */
package app.ble

import android.content.Context
import timber.log.Timber

class TrackerDevicePoller(
    context: Context,
    pollingDevice: (TrackerId) -> Unit,
    private val polledDevice: (DeviceData, Boolean) -> Unit,
    pollingDone: () -> Unit
) {
    /**
     * pollingDevice and pollingDone go straight to BleManager. Only the per-device result passes
     * through polledTracker, which adds the stored fields.
     */
    private val trackerQueue: BleManager = BleManager(context, pollingDevice, ::polledTracker, pollingDone)
    /**
     * These fields are shared by every tracker this poller handles and are not reset here, so each
     * holds the last value any read wrote.
     */
    private var manufacturer: String? = null
    private var modelNumber: String? = null
    private var firmwareVersion: String? = null
    private var softwareVersion: String? = null
    private var systemId: String? = null
    /**
     * -1 means no valid reading, both at the start and when the characteristic is not exactly one
     * byte.
     */
    private var batteryLevel = -1

    /**
     * Missing strings become empty strings; the battery level is passed as stored, so it may be
     * -1.
     */
    private fun polledTracker(device: TrackerId, notify: Boolean) {
        polledDevice(
            DeviceData(
                deviceId = device.address,
                displayName = device.name,
                batteryLevel = batteryLevel,
                softwareVersion = softwareVersion ?: "",
                firmwareVersion = firmwareVersion ?: "",
                modelNumber = modelNumber ?: "",
                manufacturer = manufacturer ?: "",
                systemId = systemId ?: ""
            ),
            notify
        )
    }

    /**
     * Built once and reused for every device in every poll. Each entry pairs a service and
     * characteristic UUID with an updater that writes one field.
     */
    private val characteristics = listOf(
        ReadCommand(
            deviceInfoService,
            manufacturerNameCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    // The whole value is decoded as UTF-8 without trimming.
                    val manufacturer = String(bytes, Charsets.UTF_8)
                    Timber.d("manufacture = %s", manufacturer)
                    this@TrackerDevicePoller.manufacturer = manufacturer
                }
            }
        ),
        ReadCommand(
            deviceInfoService,
            modelNumberCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    val modelNumber = String(bytes, Charsets.UTF_8)
                    Timber.d("model number = %s", modelNumber)
                    this@TrackerDevicePoller.modelNumber = modelNumber
                }
            }
        ),
        ReadCommand(
            deviceInfoService,
            firmwareVersionCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    val firmwareVersion = String(bytes, Charsets.UTF_8)
                    Timber.d("firmware version = %s", firmwareVersion)
                    this@TrackerDevicePoller.firmwareVersion = firmwareVersion
                }
            }
        ),
        ReadCommand(
            deviceInfoService,
            softwareVersionCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    val softwareVersion = String(bytes, Charsets.UTF_8)
                    Timber.d("software version = %s", softwareVersion)
                    this@TrackerDevicePoller.softwareVersion = softwareVersion
                }
            }
        ),
        ReadCommand(
            deviceInfoService,
            systemIdCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    // The system ID is decoded as text like the other values, not kept as raw
                    // bytes.
                    val systemId = String(bytes, Charsets.UTF_8)
                    Timber.d("system id = %s", systemId)
                    this@TrackerDevicePoller.systemId = systemId
                }
            }
        ),
        ReadCommand(
            batteryService,
            batteryLevelCharacteristic,
            object : DataUpdater {
                override fun onUpdate(bytes: ByteArray) {
                    // A single byte is read unsigned: 0x64 gives 100 and 0xC8 gives 200, not -56.
                    // An empty or longer value gives -1.
                    val batteryLevel = if (bytes.size == 1) bytes[0].toInt() and 0xFF else -1
                    Timber.d("battery level = %s", batteryLevel)
                    this@TrackerDevicePoller.batteryLevel = batteryLevel
                }
            }
        )
    )

    // The name poll/DeviceScanner polls by
    fun poll(list: List<TrackerId>) = pollDevices(list)

    /**
     * Queues one PollCommand per listed tracker with notify set to false; whatever flag
     * polledTracker later receives is forwarded unchanged to polledDevice.
     */
    fun pollDevices(list: List<TrackerId>) {
        trackerQueue.queueDevices(list.map { PollCommand(it, characteristics) }, notify = false)
    }

    companion object {
        /**
         * Public because DeviceScanner filters its scan on this service UUID; the other UUIDs are
         * used only by the reads above.
         */
        val deviceInfoService = BleManager.uuidFromPart("180A")
        /**
         * 180A and 180F are the standard Bluetooth Device Information and Battery service numbers;
         * the 2a values are characteristics within them, matching their names.
         */
        private val batteryService = BleManager.uuidFromPart("180F")
        private val manufacturerNameCharacteristic = BleManager.uuidFromPart("2a29")
        private val modelNumberCharacteristic = BleManager.uuidFromPart("2a24")
        private val firmwareVersionCharacteristic = BleManager.uuidFromPart("2a26")
        private val softwareVersionCharacteristic = BleManager.uuidFromPart("2a28")
        private val systemIdCharacteristic = BleManager.uuidFromPart("2a23")
        private val batteryLevelCharacteristic = BleManager.uuidFromPart("2a19")
    }
}

// The form poll/DeviceScanner builds the poller in
fun DevicePoller(
    context: Context,
    onPollingDevice: (TrackerId) -> Unit,
    onDeviceInfo: (DeviceData, Boolean) -> Unit,
    onPollingDone: () -> Unit
) = TrackerDevicePoller(context, onPollingDevice, onDeviceInfo, onPollingDone)
