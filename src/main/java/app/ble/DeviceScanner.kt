/*
 * Scans over Bluetooth LE for devices advertising the device-information service whose name starts
 * with one of two prefixes, and hands each newly seen tracker to a callback. Scan results are
 * filtered and de-duplicated on the scanner's callback thread, then posted to a private looper
 * thread. That same queue runs the delayed stop, which unregisters the scan and drops the
 * callback. Each start clears the seen names, so a tracker is reported at most once per scan.
 */
package app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import androidx.annotation.RequiresPermission
import timber.log.Timber

class DeviceScanner {
    /**
     * Created on first use of handler, with the thread started before its looper is read. Device
     * delivery and stop both run on this one queue, so they are handled one at a time in order.
     */
    private val handlerLazy: Lazy<Handler> = lazy {
        val handlerThread = HandlerThread("BleThread")
        handlerThread.start()
        Handler(
            handlerThread.looper,
            Handler.Callback { msg ->
                when (msg.what) {
                    // msg.obj is a TrackerId here because only postDeviceMessage sends this code,
                    // and it always attaches one.
                    MESSAGE_DELIVER_DEVICE -> deliverDevice((msg.obj as TrackerId))
                    MESSAGE_STOP -> stopScan()
                }
                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not called.
                true
            }
        )
    }

    private var deviceCallback: ((TrackerId) -> Unit)? = null
    private var scanCallback: ScanResultCallback? = null
    /**
     * Names already reported in the current scan. startScan clears it and the scan callback fills
     * it, so a device that advertises repeatedly is delivered once per scan.
     */
    private var discoveredNames = mutableSetOf<String>()

    /**
     * Does not stop at once: it queues the stop DELAY ms later on the handler thread, behind any
     * device messages already queued with the same delay, so those still reach the callback.
     * Returns false if the message could not be queued.
     */
    fun scheduleStop(): Boolean {
        return handler.sendEmptyMessageDelayed(
            MESSAGE_STOP,
            DELAY
        )
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        ]
    )
    fun startScan(scanPowerMode: Priority, callback: ((TrackerId) -> Unit)?) {
        Timber.d("startScan using mode = %s", scanPowerMode)
        // The callback replaces any earlier one rather than being added to it.
        deviceCallback = callback
        val builder = ScanSettings.Builder().apply {
            // Priority's code is passed unchanged as the platform scan mode.
            setScanMode(scanPowerMode.code)
            // A zero report delay makes the platform deliver each match through onScanResult
            // instead of batching results.
            setReportDelay(0)

            // These setters exist only from API 23; older devices scan with the default match
            // count and mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            }
        }

        val scanSettings = builder.build()

        // The mask is all ones, so every bit of the service UUID must match and only advertisers
        // of deviceInfoService pass the platform filter.
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(scanServiceUuid, anyUuidMask)
            .build()

        discoveredNames.clear()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            val bluetoothLeScanner = adapter.bluetoothLeScanner
            if (bluetoothLeScanner != null) {
                scanCallback = ScanResultCallback()
                bluetoothLeScanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
            } else {
                Timber.d("bluetoothLeScanner returned null!")
                // Resets the Bluetooth adapter
                adapter.disable()
                adapter.enable()
            }
        }
    }

    private val handler: Handler
        get() = handlerLazy.value

    /**
     * Wraps the device in a message delayed by DELAY ms, so the callback runs on the handler
     * thread rather than the scan callback's thread.
     */
    private fun postDeviceMessage(device: TrackerId): Boolean {
        return handler.sendMessageDelayed(
            handler.obtainMessage(MESSAGE_DELIVER_DEVICE, device),
            DELAY
        )
    }

    private fun deliverDevice(device: TrackerId) {
        deviceCallback?.invoke(device)
    }

    // The names the GATT queue and poll/DeviceScanner start and stop a scan by
    fun start(scanPowerMode: Priority, callback: ((TrackerId) -> Unit)?) = startScan(scanPowerMode, callback)

    /**
     * Same as start: the callback replaces any previous one.
     */
    fun addScanCallback(scanPowerMode: Priority, callback: ((TrackerId) -> Unit)?) = startScan(scanPowerMode, callback)

    fun stop() = scheduleStop()

    @SuppressLint("MissingPermission")
    fun stopScan() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            val bluetoothLeScanner = adapter.bluetoothLeScanner
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback)
            }
        }
        scanCallback = null
        deviceCallback = null
    }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            for (result in results) {
                handleScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Timber.w("BLE Scan Failed with code %s", errorCode)
            // Only a registration failure disables the adapter. Other error codes are just logged,
            // and nothing here re-enables the adapter.
            if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                adapter?.disable()
            }
        }

        private fun handleScanResult(result: ScanResult) {
            // The name may be null for devices that advertise none; isTrackerName then rejects it.
            val (name, address) = (result.device.name to result.device.address)
            Timber.i("Found device = %s (%s)", name, address)

            if (!isTrackerName(name)) {
                return
            }
            // Duplicates are keyed by name, not address, so two devices sharing a name give a
            // single callback.
            if (discoveredNames.contains(name)) {
                return
            }
            Timber.e(
                "Found our device = %s (%s), on thread = %s",
                name,
                address,
                Thread.currentThread().name
            )
            discoveredNames.add(name)

            postDeviceMessage(TrackerId(address, name))
        }

        private fun isTrackerName(name: String?): Boolean {
            // Accepts only names starting with one of the two prefixes; a null name fails both
            // checks.
            return (name?.startsWith("JALVETIX-") == true) || (name?.startsWith("MOVE-") == true)
        }
    }

    companion object {
        private val scanServiceUuid: ParcelUuid = ParcelUuid(TrackerDevicePoller.deviceInfoService)

        private const val MESSAGE_STOP = 11
        private const val MESSAGE_DELIVER_DEVICE = 12
        /**
         * Delay in milliseconds for both device and stop messages. Equal delays keep the messages
         * in the order they were sent.
         */
        private const val DELAY = 10L

        private val anyUuidMask: ParcelUuid =
            ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
    }
}
