/*
 * A stand-in for the wristband, a device that is not rebuilt here (test support for Robolectric's Bluetooth shadows).
 * Switched on, the band advertises "JALVETIX-000<code>" with the Device Information service (180A) as an LE device;
 * a GATT connection to it answers the reads of 180A (manufacturer, model, firmware, software, system id) and of the
 * battery level (180F/2a19) and, once notifications of fc20 (service fc00) are on, runs the band's side of the
 * step-data exchange in the app's own format (com.jalvetix.tracker.DataParser): the day's steps, the per-minute step
 * records (two messages each, then their count) and the end of the transfer, each answered by a write to fc21. The
 * records are handed over once, when the app has acknowledged the end. Out of reach, each connection ends in an
 * error. Its steps are the ones a test or a try gives it (walk). It also plays the system's companion-device chooser
 * with this band nearby (offerTo), and SystemCompanionDevices keeps the associations once for the process.
 */
package com.jalvetix.balance.band

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCompanionDeviceManager
import org.robolectric.shadows.ShadowSystem
import java.nio.ByteBuffer
import java.util.UUID

class StandInBand(val code: String) {
    val name = "JALVETIX-000$code"
    /** An address of its own for each code of four digits. */
    val address = "C0:FF:EE:00:${code.take(2)}:${code.takeLast(2)}"
    /** The battery level in percent. */
    var battery = 80
    /** False: out of reach, every connection attempt ends in an error. */
    var answering = true

    private var daySteps = 0
    /** The records not handed over yet: each one's start time and its minutes' steps. */
    private val records = mutableListOf<Pair<Long, List<Int>>>()
    private val radio = Handler(HandlerThread("band $code").apply { start() }.looper)
    private val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** The band counts these steps, one value a minute from the given time (epoch millis), in records of 10 minutes. */
    fun walk(from: Long, vararg minutes: Int) = apply {
        daySteps += minutes.sum()
        minutes.toList().chunked(10).forEachIndexed { i, chunk -> records += from + i * 600_000L to chunk }
    }

    /** What it advertises: flags, the 16-bit service 180A and its name. */
    val advertisement: ScanResult by lazy {
        val advertised = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x0a, 0x18, (name.length + 1).toByte(), 0x09) + name.toByteArray()
        ScanResult(device, ScanRecord.parseFromBytes(advertised), -60, SystemClock.elapsedRealtimeNanos())
    }

    /** The band is switched on (with the phone's Bluetooth on): it advertises and takes connections. */
    fun switchOn() = apply {
        shadowOf(device).run {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setGattConnectionInterceptor(::connected)
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(advertisement)
    }

    /**
     * The system's companion-device chooser with this band nearby answers the activity's last association request: the
     * band, when it matches the request's filter, is offered and picked (the association is kept and the chooser's
     * result goes back to the activity); else the search fails.
     */
    fun offerTo(activity: Activity) {
        val companion = shadowOf(activity.getSystemService(CompanionDeviceManager::class.java))
        val callback = companion.lastAssociationCallback
        if (companion.lastAssociationRequest.deviceFilters.none { (it as BluetoothLeDeviceFilter).matches(advertisement) }) {
            return callback.onFailure("No devices found")
        }
        callback.onDeviceFound(PendingIntent.getActivity(activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
        companion.addAssociation(address)
        shadowOf(activity).nextStartedActivity // the chooser, which has returned
        val chooser = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK,
            Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, advertisement))
    }

    private fun uuid(part: String) = UUID.fromString("0000$part-0000-1000-8000-00805f9b34fb")

    private fun readable(part: String, value: ByteArray) = BluetoothGattCharacteristic(uuid(part),
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply { this.value = value }

    private fun service(part: String, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid(part), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    private fun services() = listOf(
        service("180A", readable("2a29", "stand-in".toByteArray()), readable("2a24", "band".toByteArray()),
            readable("2a26", "1.0".toByteArray()), readable("2a28", "1.0".toByteArray()), readable("2a23", address.toByteArray())),
        service("180F", readable("2a19", byteArrayOf(battery.toByte()))),
        service("fc00",
            BluetoothGattCharacteristic(uuid("fc20"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            },
            BluetoothGattCharacteristic(uuid("fc21"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    )

    /** A new connection: the stack tells the app on the band's own thread, as it would from its binder thread. */
    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (!answering) {
            // The stack gives up on a band out of reach: GATT_ERROR (133), disconnected
            radio.post { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        services().forEach { shadow.addDiscoverableService(it) }
        var exchange: Exchange? = null
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                radio.post { app.onConnectionStateChange(g, status, state) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                radio.post { app.onServicesDiscovered(g, status) }
            }

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                radio.post { app.onCharacteristicRead(g, c, value, status) }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                radio.post {
                    app.onDescriptorWrite(g, d, status)
                    exchange = Exchange(g, app).apply { next() }
                }
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                radio.post {
                    app.onCharacteristicWrite(g, c, status)
                    exchange?.answered()
                }
            }
        })
        radio.post { shadow.notifyConnection(address) }
    }

    /** The band's side of one step-data exchange; a null in the queue waits for the app's answer. */
    private inner class Exchange(private val gatt: BluetoothGatt, private val app: BluetoothGattCallback) {
        private val notify = gatt.getService(uuid("fc00")).getCharacteristic(uuid("fc20"))
        private val handedOver = records.toList()
        private var sequence = 0
        private val queue = ArrayDeque<ByteArray?>()

        init {
            val now = ShadowSystem.currentTimeMillis()
            send(SPORT, seconds(now) + three(daySteps) + three(daySteps * 7 / 10) + three(daySteps / 20)).add(null)
            for ((time, minutes) in handedOver) {
                val bytes = minutes.flatMap { listOf(it.toByte(), 0) }.toByteArray()
                val half = (minutes.size + 1) / 2 * 2
                send(STEPS_START, seconds(time) + bytes.copyOf(half))
                send(STEPS_REST, bytes.copyOfRange(half, bytes.size))
            }
            send(STEPS_END, byteArrayOf((2 * handedOver.size).toByte())).add(null)
            send(DONE, "done".toByteArray()).add(null)
        }

        /** A message: its number (high nibble) and type (low nibble), the body and the sum of the bytes before. */
        private fun send(type: Int, body: ByteArray) = queue.apply {
            val message = byteArrayOf(((sequence++ % 16) shl 4 or type).toByte()) + body
            add(message + message.sum().toByte())
        }

        private fun ByteArray.sum() = fold(0) { sum, b -> sum + (b.toInt() and 0xff) }

        private fun seconds(millis: Long) = ByteBuffer.allocate(4).putInt((millis / 1000).toInt()).array()

        private fun three(count: Int) = byteArrayOf((count shr 16).toByte(), (count shr 8).toByte(), count.toByte())

        /** Notifies the messages up to the next that waits for an answer. */
        fun next() {
            while (true) {
                val message = queue.removeFirstOrNull() ?: return
                notify.value = message
                app.onCharacteristicChanged(gatt, notify, message)
            }
        }

        fun answered() {
            if (queue.isEmpty()) records.removeAll(handedOver) else next()
        }
    }

    companion object {
        // The message types of the band's protocol
        private const val SPORT = 3
        private const val STEPS_START = 4
        private const val STEPS_REST = 5
        private const val STEPS_END = 6
        private const val DONE = 13
    }
}

/**
 * The system's companion-device service as every screen of the app sees it: one set of associations for the process
 * (Robolectric's shadow keeps one for each manager, and each activity has a manager of its own).
 */
@Implements(CompanionDeviceManager::class)
class SystemCompanionDevices : ShadowCompanionDeviceManager() {
    @Implementation
    override fun getAssociations(): List<String> = addresses.toList()

    override fun addAssociation(address: String) {
        addresses += address
    }

    @Implementation
    override fun disassociate(address: String) = require(addresses.remove(address)) { "Association does not exist" }

    companion object {
        private val addresses = mutableSetOf<String>()
    }
}
