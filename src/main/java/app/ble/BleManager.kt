/*
 * Polls a queue of tracker devices over Bluetooth LE, one at a time, running each device's list of
 * read, notify and write commands over a GATT connection. Most steps are posted as numbered
 * messages to a private handler thread, while GATT callbacks arrive on other threads and move the
 * work on by posting further messages or popping the command stack. A device with no usable
 * address is first found by a timed scan, and devices the scan misses are reported as failed. Each
 * device's result goes to the polledDevice callback, and pollingDone fires once the queue is
 * empty.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import timber.log.Timber
import java.util.UUID

/**
 * pollingDevice is called when a device becomes the head of the queue, polledDevice reports its
 * outcome (true for polled, false for failed), and pollingDone is called when pollTopDevice finds
 * the queue empty.
 */
class BleManager constructor(private val context: Context, private val pollingDevice : (TrackerDevice) ->Unit, private val polledDevice: (TrackerDevice, Boolean) -> Unit, private val pollingDone: () -> Unit){

    companion object {
        /**
         * Expands a four-hex-digit part into the Bluetooth base UUID, for example "2902" becomes
         * 00002902-0000-1000-8000-00805f9b34fb.
         */
        fun uuidFromPart(part: String): UUID {
            return UUID.fromString("0000${part}-0000-1000-8000-00805f9b34fb")
        }
    }

    /**
     * The single open connection, always for the device at the head of deviceQueue; closeGatt
     * closes it and sets it to null.
     */
    private var gatt: BluetoothGatt? = null
    private var adapter = BluetoothAdapter.getDefaultAdapter()

    private var scanner: DeviceScanner? = null
    private var scanPowerMode: Priority = Priority.MEDIUM
    /**
     * Replaced on each queueDevices call; a duration of zero or less falls back to 60000 ms.
     */
    private var scanDuration = 60000L
    private var scanHandler: Handler? = null
    /**
     * Ids still expected from the current scan; ids left here when a scan ends mark devices the
     * scan did not find.
     */
    private var scanWanted = mutableSetOf<String>()
    /**
     * Counts failed connection attempts for the head device; onGattConnected resets it to 0.
     */
    private var failureCount = 0

    /**
     * The head entry is the device being polled; nextDevice removes it only after that device is
     * finished.
     */
    private var deviceQueue = mutableListOf<PollCommand>()
    /**
     * The head device's full command list, kept so resetCommandStack can reload it after each
     * service discovery.
     */
    private val deviceCommands = mutableListOf<Command>()
    /**
     * Working copy consumed from index 0; the first entry is always the command in progress.
     */
    private val commandStack = mutableListOf<Command>()

    private var writeAcked = false
    private var writeRequested = false

    private val scanTimeout = Runnable { onScanTimeout() }
    /**
     * Created on first use with its own looper thread; codes 10 to 16 map to the scan, connect,
     * discovery, services-found, retry, write and next-device steps.
     */
    private val handler by lazy {
        val thread = HandlerThread("BleThread").apply { start() }
        Handler(thread.looper, { message ->
            when (message.what) {
                10 -> restartScan()
                11 -> doConnect()
                12 -> onGattConnected()
                13 -> onServicesFound()
                14 -> handleConnectFailure()
                15 -> writeBytes(message.obj as ByteArray)
                16 -> nextDevice()
            }
            true
        })
    }

    /**
     * High nibble of the last notification's first byte; -1 means no notification has arrived
     * since notifications were enabled.
     */
    private var messageNumber = -1

    /**
     * Replaces the whole queue and resets the scan state, so a later call drops devices that were
     * still waiting.
     */
    fun queueDevices(devices: List<PollCommand>, duration: Long = 60000L, notify: Boolean = true, priority: Priority = Priority.MEDIUM) {
        Timber.d("Adding %s items (%s) to queue ", devices.size, devices.map{it.commandId.id})
        scanDuration = if (duration <=0) 60000L else duration
        scanPowerMode = priority
        scanWanted.clear()

        // A non-empty queue means a device may be mid-poll, so its connection is closed before the
        // new list is added.
        synchronized(deviceQueue) {
            if (deviceQueue.isNotEmpty()) {
                Timber.d("queueDevices: deviceQueue was not empty. Size = %s, Contains = %s", deviceQueue.size, deviceQueue.map{it.commandId.id})
                deviceQueue.clear()
                closeGatt()
            }
            deviceQueue.addAll(devices)
        }

        // With notify, polling starts through a scan restart; otherwise the head device is polled
        // directly.
        if(notify) {
            scheduleRestart()
        } else {
            pollTopDevice()
        }
    }

    /**
     * Leaves commandStack and any running scan as they are; only the queue and the connection are
     * cleared.
     */
    fun stopAndClear() {
        Timber.d( "stopAndClear")
        synchronized(deviceQueue) {
            deviceQueue.clear()
        }
        closeGatt()
    }

    /**
     * Keeps the bytes as lastResponse so a repeated notification can resend them, then hands the
     * write to the handler thread.
     */
    fun writeCharacteristics(bytes:ByteArray) {
        lastResponse = bytes
        Timber.d( "writeCharacteristics, bytes = %s", bytes.toHexString())
        handler.sendMessage(handler.obtainMessage(15, bytes))
    }

    private var lastResponse: ByteArray? =  null

    /**
     * Writes only when the top command is a WriteCommand, to that command's service and
     * characteristic; for any other top command the bytes are only logged.
     */
    private fun writeBytes(bytes: ByteArray) {
        synchronized(commandStack) {
            Timber.d( "commandStack size = %s", commandStack.size)
            Timber.d( "commandStack.first() = %s", commandStack.firstOrNull())
            fun getFirstCommand() : Command? { return commandStack.firstOrNull() }

            getFirstCommand()?.let({
                if(it is WriteCommand) {
                    gatt?.getService(it.service)?.getCharacteristic(it.characteristic)?.also {
                        it.value = bytes
                        Timber.d("bytes = >>%s", bytes.toHexString())
                        val result = gatt?.writeCharacteristic(it)
                        Timber.d("bytes = >>> writeCharacteristics result = %s", result)
                    }
                } else {
                    Timber.w("Top of stack (with size = %s) = %s", commandStack.size, it)
                }

                // After markWriteRequested, the next write sets writeAcked and pops the top
                // command, so a NotifyCommand waiting for the reply can complete.
                if(writeRequested) {
                    writeAcked = true
                    writeRequested = false

                    popCommand()
                }
            })
        }
    }

    private fun scheduleRestart() {
        // Posts the scan restart only on API level 25 or lower; on newer levels this call posts
        // nothing.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            handler.sendEmptyMessageDelayed(10, 10L)
        }
    }

    /**
     * The 100 ms delays move each step from the GATT callback thread onto the handler thread.
     */
    private fun scheduleConnect(): Boolean { return handler.sendEmptyMessageDelayed(11, 100L) }

    private fun scheduleServiceDiscovery(): Boolean { return handler.sendEmptyMessageDelayed(12, 100L) }

    private fun scheduleServicesFound(): Boolean { return handler.sendEmptyMessageDelayed(13, 100L) }

    private fun scheduleNextDevice(): Boolean { return handler.sendEmptyMessageDelayed(16, 10L) }


    private fun restartScan() {
        startScan()
    }

    /**
     * Throws if the stack is empty; callers pop only while a command is in progress.
     */
    private fun popCommand() {
        synchronized(commandStack) {
            commandStack.removeAt(0).also { Timber.d("doNextCommand removed top element %s on commandStack", it) }
        }
        processCommandStack()
    }

    /**
     * Runs after a device finishes or fails: drops the connection and the head entry, then polls
     * whatever is next.
     */
    private fun nextDevice() {
        closeGatt()

        synchronized(deviceQueue) {
            if (deviceQueue.isNotEmpty()) {
                Timber.d("remove device %s from queue", deviceQueue.first().commandId.id)
                deviceQueue.removeAt(0)
                Timber.d("Do next device %s", deviceQueue.firstOrNull()?.commandId?.id)
            }
        }
        pollTopDevice()
    }

    /**
     * The stack is cleared before the new device's commands are loaded, so nothing from the
     * previous device runs against it.
     */
    private fun pollTopDevice() {
        synchronized(deviceQueue) {
            Timber.d("pollTopDevice deviceQueue size = %s", deviceQueue.size)
            if (deviceQueue.isNotEmpty()) {
                commandStack.clear()
                loadDeviceCommands {
                    pollingDevice(it)
                    // Only devices missing from scanWanted are connected; a device still listed
                    // there was not found by the last scan and is reported as failed at once.
                    if (isNewDevice(it)) {
                        scheduleConnect()
                    } else {
                        notifyConnectFailed()
                    }
                }
            } else {
                pollingDone()
            }
        }
    }

    /**
     * Example: a scan for A and B finds only A, then times out; scanWanted is {B}, so B counts as
     * not new and is skipped.
     */
    private fun isNewDevice(device: TrackerDevice) : Boolean {
        return !scanWanted.contains(device.id)
    }

    /**
     * Expects the caller to hold the deviceQueue lock; with an empty queue nothing is loaded and
     * the callback is not called.
     */
    private fun loadDeviceCommands(callback: ((TrackerDevice) -> Unit)?) {
        val topDevice = deviceQueue.firstOrNull()
        topDevice?.let {
            Timber.d("query device %s for characteristics", it.commandId.id)
            deviceCommands.clear()
            deviceCommands.addAll(topDevice.commands)
            callback?.invoke(it.commandId)
        }
    }

    /**
     * Starts the top command only; its GATT callback pops it, and popCommand calls back here for
     * the next one.
     */
    private fun processCommandStack() {
        synchronized(commandStack) {
            if (commandStack.isNotEmpty()) {
                val topCommand = commandStack.first()
                when (topCommand) {
                    is ReadCommand -> readCharacteristic(topCommand)
                    is NotifyCommand -> handleNotify(topCommand)
                    is WriteCommand -> doWriteCommand(topCommand)
                    else -> {}
                }
            } else {
                // An empty stack means every command succeeded, so the device is reported as
                // polled before moving on.
                Timber.d("polled currentDevice = %s", deviceQueue.firstOrNull()?.commandId?.id)
                notifyPolled()
                scheduleNextDevice()
            }
        }
    }

    private fun notifyPolled() {
        val currentDevice = deviceQueue.firstOrNull()?.commandId
        currentDevice?.let { polledDevice(currentDevice, true) }
    }

    /**
     * Reports false for the head device and moves to the next one; no retry is made.
     */
    private fun notifyConnectFailed() {
        val currentDevice = deviceQueue.firstOrNull()?.commandId
        currentDevice?.let { currentDevice?.let { polledDevice(currentDevice, false) } }
        scheduleNextDevice()
    }

    /**
     * On success the value comes back in onCharacteristicRead, which pops this command; if the
     * gatt or characteristic is missing, only an error is logged.
     */
    private fun readCharacteristic(command: ReadCommand) {
        Timber.d("gatt = %s, gatt?.getService(%s) = %s", gatt, command.service, gatt?.getService(command.service))
        val characteristic = gatt?.getService(command.service)?.getCharacteristic(command.characteristics)
        Timber.d("handle characteristics %s", characteristic)
        val currentGatt = gatt
        if (currentGatt != null && characteristic != null) {
            val result = currentGatt.readCharacteristic(characteristic)
            Timber.d("handled characteristics %s, result = %s", characteristic, result)
        }
        else
            Timber.e("gatt = %s, serviceUUID = %s, service = %s, characteristics = %s", currentGatt, command.service, gatt?.getService(command.service), characteristic)
    }

    private fun doWriteCommand(command: WriteCommand) {
        Timber.d("doWriteCommand")
        command.payload?.let { writeCharacteristics(it.data) }
    }

    /**
     * Turns on local notifications and writes the enable value to the given descriptor; replies
     * then arrive in onCharacteristicChanged.
     */
    private fun handleNotify(command: NotifyCommand) {
        gatt?.let {
            val service = it.getService(command.service)
            val characteristic = service?.getCharacteristic(command.readCharacteristics)

            val result = it.setCharacteristicNotification(characteristic, true)
            Timber.d("handled setCharacteristics %s, result = %s", characteristic, result)
            // Reset so the first notification after enabling is never taken for a repeat.
            messageNumber = -1;

            val descriptor = characteristic?.getDescriptor(command.descriptor)?.also {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            val descriptorResult = it.writeDescriptor(descriptor)
            Timber.d("handled writeDescriptor %s, result = %s", characteristic, descriptorResult)
        }
    }

    /**
     * Reads the head entry without the queue lock; an empty queue makes this a no-op.
     */
    private fun doConnect() {
        Timber.d("doConnect: currentDevice = %s", deviceQueue.firstOrNull()?.commandId?.id)
        val currentDevice = deviceQueue.firstOrNull()?.commandId
        currentDevice?.let {
            Timber.d("Connecting to device: %s, thread = %s", it.id, Thread.currentThread().name)
            if (it.address.isEmpty()) {
                Timber.d("Adress is empty for %s!", it.id)
                startScan()
            } else {
                val remoteDevice = adapter.getRemoteDevice(it.address)
                Timber.d("Remote device type for address %s is %s", remoteDevice.address, remoteDevice.type)
                // An address the adapter has no cached type for is found by scanning first instead
                // of by connecting directly.
                if (isUnknownType(remoteDevice)) {
                    Timber.d("device %s is not cached", it)
                    startScan()
                } else {
                    // On API 23 and up the LE transport is asked for explicitly; the result
                    // arrives in onConnectionStateChange.
                    gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) remoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE) else remoteDevice.connectGatt(context, false, gattCallback)
                }
            }
        }
    }

    /**
     * Callbacks run on the Bluetooth callback threads, not on the handler thread, so shared lists
     * are locked or steps are posted to the handler.
     */
    private val gattCallback: BluetoothGattCallback = object:  BluetoothGattCallback() {
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            try {
                if (deviceQueue.isEmpty()) {
                    Timber.w("for empty deviceQueue returned bytes = <%s", characteristic?.value?.toHexString())
                } else {
                    val topDevice = deviceQueue.firstOrNull()?.commandId!!
                    Timber.d("for device = %s returned bytes = <%s", topDevice.id, characteristic?.value?.toHexString())

                    characteristic?.value?.let {
                        // Example: a first byte of 0x3A gives (0x3A shr 4) and 0x0f = 3.
                        val currentMessageNumber = it[0].toInt().shr(4).and(0x0f)

                        // The same number twice in a row is taken as a repeat request, so the last
                        // written bytes are sent again and the updater is not called.
                        if(currentMessageNumber == messageNumber) {
                            // We've received the same message id again
                            Timber.w("Got the same message number again = %s, bytes = %s", it[0].toInt().shr(4).and(0x0f), it.toHexString())
                            resendLastResponse()

                        } else {
                            messageNumber = currentMessageNumber

                            synchronized(commandStack) {
                                // Throws if the stack is empty; the surrounding catch only logs
                                // it.
                                val first = commandStack.first()

                                if (first is NotifyCommand) {
                                    first.updater.onUpdate(it)
                                } else {
                                    Timber.w("onCharacteristicChanged: first command is wrong type: %s", first)
                                }
                            }
                        }
                    } ?: Timber.w("onCharacteristicChanged: with empty or null characteristic")
                }
            } catch (e: Throwable) {
                Timber.d(e, "Failed to parse or send answer")
            }
        }

        // The command is popped even when no value arrived, so a failed read does not stall the
        // stack.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            Timber.d("received read characteristic = %s, status = %s", characteristic?.uuid, status)

            val topDevice = deviceQueue.firstOrNull()
            Timber.d("onCharacteristicRead: currentDevice = %s", topDevice?.commandId?.id)

            characteristic?.value?.let {
                if (topDevice != null) {
                    synchronized(commandStack) {
                        (commandStack.first() as ReadCommand).updater.onUpdate(it)
                    }
                }

            }

            popCommand()
        }

        // A WriteCommand completes as soon as its write is acknowledged; a NotifyCommand completes
        // here only once writeAcked is set.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Timber.d("onCharacteristicWrite = %s, thread = %s", characteristic?.uuid, Thread.currentThread().name)

            val topDevice = deviceQueue.firstOrNull()
            Timber.d("onCharacteristicWrite: currentDevice = %s", topDevice?.commandId?.id)

            topDevice?.let {
                synchronized(commandStack) {
                    val first = commandStack.firstOrNull()
                    if (first is NotifyCommand) {
                        // wait for notification before we continue
                        if (writeAcked) {
                            popCommand()
                        }
                    } else if(first is WriteCommand) {
                        popCommand()
                    }
                }
            }
        }

        // Any state change cancels the scan timeout, since a connection attempt is under way.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Timber.d("onConnectionStateChange newState: %s, status = %s, thread = %s", newState, status, Thread.currentThread().name)
            cancelScanTimeout()
            // Status 19 skips the device at once, with no retry, unlike the other failure
            // statuses.
            if (status == 19) {
                Timber.w("Device disconnected, try next device")
                Timber.d("onConnectionStateChange: currentDevice = %s", deviceQueue.firstOrNull()?.commandId?.id)
                notifyConnectFailed()
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.w("Connection not success device = %s, status %s, thread = %s", deviceQueue.firstOrNull()?.commandId, status, Thread.currentThread().name)
                // Other failures are retried through handleConnectFailure after a 100 ms delay.
                retryAfterFailure()
            } else if(newState == BluetoothProfile.STATE_CONNECTED) {
                scheduleServiceDiscovery()
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.d("Disconnected from currentDevice = %s", deviceQueue.firstOrNull()?.commandId?.id)
                // A clean disconnect is reported as a successful poll of the head device.
                notifyPolled()
                scheduleNextDevice()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Timber.d("onServicesDiscovered")
            scheduleServicesFound()
        }
    }

    /**
     * Safe to call with no connection; later GATT calls see null and do nothing.
     */
    private fun closeGatt() {
        Timber.d("Closing Gatt connection")
        gatt?.close()
        gatt = null
    }

    /**
     * Arms writeBytes so its next write also completes the top command.
     */
    fun markWriteRequested() {
        writeRequested = true
    }

    private fun onServicesFound() {
        Timber.d("Service discovered, thread = %s", Thread.currentThread().name)
        resetCommandStack()
    }

    /**
     * Runs for each device the scanner reports; a device id not in the queue is still removed from
     * scanWanted.
     */
    private val deviceScanCallback = fun (device: TrackerDevice) {
        Timber.d("scannedDevice = %s(%s), thread = %s", device.id, device.address, Thread.currentThread().name)
        updateDeviceAddress(device)
        // Remove from the wanted list no matter what
        scanWanted.remove(device.id)
        Timber.d("looking for devices size = %s", scanWanted.size)
        // If we've found all we were looking for, stop
        if (scanWanted.isEmpty() && isScanning()) {
            finishScan()
            Timber.d("Got all wanted devices, start polling")
        }
    }

    /**
     * Only entries whose stored address is empty are replaced, so a known address is never
     * overwritten by a scan result.
     */
    private fun updateDeviceAddress(device: TrackerDevice) =
        // Since we've got an updated address, we merge it into the GATT queue
        deviceQueue.forEachIndexed { index, pollCommand ->
            if (pollCommand.commandId.id == device.id && pollCommand.commandId.address.isEmpty()) {
                deviceQueue[index] = PollCommand(device, pollCommand.commands)
            }
        }

    private fun isScanning() = scanHandler != null

    /**
     * Every queued id is sought, not just the head, so one scan can fill in addresses for the
     * whole queue.
     */
    private fun startScan() {
        Timber.d("Starting rescan to cache, thread = %s", Thread.currentThread().name)
        // A scan still running is stopped first, so its callback and timeout do not outlive it.
        stopScan()
        // Handler() uses the calling thread's looper; startScan is reached from messages 10 and
        // 11, so the timeout runs on the handler thread.
        scanHandler = Handler().apply { postDelayed(scanTimeout, scanDuration)}

        scanWanted.clear()
        scanWanted.addAll(deviceQueue.map{it.commandId.id})
        Timber.d("scanning for these trackers = %s", scanWanted)

        scanner = DeviceScanner().apply { start(scanPowerMode, deviceScanCallback) }
    }

    /**
     * Clears every pending callback on the scan handler, including the timeout, but leaves the
     * scanner running.
     */
    private fun cancelScanTimeout() { scanHandler?.removeCallbacksAndMessages(null) }

    /**
     * Polling resumes from the head whether the scan found all wanted devices or timed out.
     */
    private fun finishScan() {
        stopScan()
        pollTopDevice()
    }

    /**
     * The null check ignores a timeout that fires after the scan was already stopped.
     */
    private fun onScanTimeout() {
        Timber.d("scanning timed out, thread = %s", Thread.currentThread().name)
        if (scanHandler != null) {
            Timber.d("did not found %s devices, %s", scanWanted.size, scanWanted)
            finishScan()
        }
    }

    /**
     * Setting scanHandler to null is what makes isScanning false for deviceScanCallback and
     * onScanTimeout.
     */
    private fun stopScan() {
        scanHandler?.apply {
            removeCallbacks(scanTimeout)
            scanHandler = null
        }

        scanner?.stop()
        scanner = null
    }




    /**
     * Runs only while a connection object exists; a successful connection resets the retry count.
     */
    private fun onGattConnected() {
        gatt?.also {
            failureCount = 0
            Timber.d("Connected to device %s (%s), thread = %s", it.device.address, it.device.name, Thread.currentThread().name)
            it.discoverServices()
        }
    }

    /**
     * Type 0 is BluetoothDevice.DEVICE_TYPE_UNKNOWN, meaning the adapter has not seen this
     * address.
     */
    private fun isUnknownType(device: BluetoothDevice) = device.type == 0

    /**
     * Reconnects to the same head device without calling pollingDevice again or checking
     * scanWanted.
     */
    private fun retryPollTopDevice() {
        synchronized(deviceQueue) {
            Timber.d("retryPollTopDevice deviceQueue size = %s", deviceQueue.size)
            loadDeviceCommands { scheduleConnect() }
        }
    }

    /**
     * Goes through writeCharacteristics, so it is sent only while a WriteCommand is on top.
     */
    private fun resendLastResponse() {
        Timber.d("Sending last response again, bytes = %s", lastResponse?.toHexString())
        lastResponse?.let { writeCharacteristics(it) }
    }


    /**
     * writeAcked is cleared so a NotifyCommand from the new stack waits for a fresh write.
     */
    private fun resetCommandStack() {
        writeAcked = false
        synchronized(commandStack) {
            // Any commands left from an earlier connection are dropped before the full list is
            // loaded again.
            commandStack.clear()
            commandStack.addAll(deviceCommands)
        }
        Timber.d("commandStack cleared")
        processCommandStack()
    }

    /**
     * A device whose stack still holds commands is reported as polled before the retry or give-up
     * step.
     */
    private fun handleConnectFailure() {
        Timber.d("failure count = %s, thread = %s", failureCount, Thread.currentThread().name)
        closeGatt()

        if (hasCommands()) {
            notifyPolled()
        }

        // Example: the first failure raises the count to 1 and retries; the second raises it to 2,
        // so the device is reported as failed and the count goes back to 0.
        if(failureCount < 2) {
            retryPollTopDevice()
        } else {
            Timber.w("Connection failed for currentDevice = %s", deviceQueue.firstOrNull()?.commandId?.id)
            notifyConnectFailed()
            failureCount = 0
        }
    }

    /**
     * Read without the commandStack lock.
     */
    private fun hasCommands() = commandStack.isNotEmpty()

    /**
     * The count is raised on the callback thread before the retry decision is posted to the
     * handler.
     */
    private fun retryAfterFailure() {
        failureCount++
        handler.sendEmptyMessageDelayed(14, 100L)
    }

}
