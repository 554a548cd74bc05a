/*
 * Runs a BLE scan for trackers for a bounded time and polls chosen trackers for device info,
 * publishing the results through LiveData. startScan feeds scanner callbacks into foundTrackers
 * and posts a delayed stop on a Handler. stopScanning, called directly or by that timeout, sets
 * scanStopped so late callbacks are dropped, then cancels the timeout and clears scanning. Lists
 * are changed in place and re-posted with notifyObserver, and the Handler and setValue calls need
 * a Looper thread, normally the main one.
 */
package com.jalvetix.balance.poll

import android.content.Context
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import app.ble.DeviceData
import app.ble.DevicePoller
import app.ble.Priority
import app.ble.TrackerId
import app.ble.TrackerScanner
import com.jalvetix.balance.fitcare.dao.FitcareId
import com.jalvetix.balance.fitcare.dao.toFitcareId
import com.jalvetix.balance.fitcare.dao.toTrackerId
import timber.log.Timber

class DeviceScanner(private val context: Context) {
    val foundTrackers = MutableLiveData<MutableList<FitcareId>>().apply { value = mutableListOf() }
    val deviceInfos = MutableLiveData<MutableList<DeviceData>>().apply { value = mutableListOf() }
    val scanning = MutableLiveData<Boolean>().apply { value = false }

    private var timeoutHandler: Handler? = null
    private var scanner: TrackerScanner? = null
    /**
     * Set by stopScanning and cleared by startScan; while it is set, scannedDevice ignores
     * results.
     */
    private var scanStopped = false

    /**
     * A failed poll still adds an entry, rebuilt from the device's address and name with
     * batteryLevel -2 and success false.
     */
    private fun infoPolledDevice(device: DeviceData, success: Boolean) {
        deviceInfos.value?.add(
            if (success) device else
                // Polling failed: keep the device with a failure marker
                DeviceData(device.address, device.name, batteryLevel = -2, success = false)
        )
        deviceInfos.notifyObserver()
    }

    private fun finishScan() {
        Timber.d("scanDone")
        cancelTimeout()
        scanning.value = false
    }

    /**
     * Adds each tracker once: contains compares FitcareId by address and name, so repeated
     * advertisements from one device do not grow the list.
     */
    private fun scannedDevice(trackerId: TrackerId) {
        if (scanStopped) {
            return
        }
        val trackers = foundTrackers.value
        trackers?.let {
            val sensor = trackerId.toFitcareId()
            if (it.contains(sensor).not()) {
                it.add(sensor)
                foundTrackers.notifyObserver()
            }
        }
    }

    private fun cancelTimeout() {
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null
    }

    fun clearResults() {
        foundTrackers.value = mutableListOf()
        cancelTimeout()
    }

    /**
     * A non-null handler means a stop is still scheduled; finishScan clears it, so this turns
     * false once a scan ends.
     */
    fun isTimeoutPending() = timeoutHandler != null

    fun findTracker(suffix:String): FitcareId? {
        foundTrackers.value?.forEach {
            if (it.name.endsWith(suffix)) {
                return it
            }
        }
        return null;
    }

    fun pollDevice(trackerId: FitcareId) {
        DevicePoller(
            context = context,
            onPollingDevice = ::infoPollingDevice,
            onDeviceInfo = ::infoPolledDevice,
            onPollingDone = ::infoPollingDone)
            .poll(listOf(trackerId.toTrackerId()))
    }


    /**
     * The new Handler binds to the calling thread's Looper, and the action posted on it calls
     * stopScanning after timeout milliseconds.
     */
    fun startScan(timeout: Long) {
        this.scanner?.stopScan()
        val scanner = TrackerScanner()
        scanner.addScanCallback(Priority.MEDIUM) { scannedDevice(it) }
        this.scanner = scanner
        val handler = Handler()
        handler.postDelayed(DelayedAction { stopScanning() }, timeout)
        timeoutHandler = handler
        scanStopped = false
        scanning.value = true
    }

    fun restartScan(timeout: Long) {
        clearResults()
        startScan(timeout)
    }

    fun stopScanning() {
        scanStopped = true
        scanner?.stopScan()
        finishScan()
    }

    private fun infoPollingDevice(trackerId: TrackerId) {
    }

    private fun infoPollingDone() {
    }

    // The names the application reaches the scanner by
    fun scanning() = scanning

    /**
     * Returns the same LiveData object; generics are erased, so the cast cannot fail at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    fun foundTrackers() = foundTrackers as MutableLiveData<List<FitcareId>>

    fun pairedTrackers() = deviceInfos

    fun pair(trackerId: FitcareId) = pollDevice(trackerId)

    fun scanFor(timeout: Long) = restartScan(timeout)

    fun stopScan() = stopScanning()

    fun isScanning() = isTimeoutPending()

    fun findBySuffix(suffix: String) = findTracker(suffix)
}
