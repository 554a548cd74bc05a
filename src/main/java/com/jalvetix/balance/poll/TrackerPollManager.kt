/*
 * Polls a set of Bluetooth LE fitness trackers on a repeating alarm and hands each tracker's step
 * summary, step records and battery level to a caller-supplied callback. setCallbacks registers
 * the alarm receiver; startFetching stores the trackers by address and queues one PollCommand per
 * tracker on BleManager, which calls back pollingData when a device starts, polledData with a
 * success flag, and pollingDone, which schedules the next alarm. The read and notify handlers fill
 * shared per-device fields (battery level, summary, step packets and records) that pollingData
 * resets, so they hold one device's data at a time. Each tracker notification is parsed into a
 * typed payload and answered with a reply whose last byte is a checksum from sumBytes over the
 * bytes before it.
 */
package com.jalvetix.balance.poll

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.ble.BleManager
import app.ble.Command
import com.jalvetix.tracker.DailyTargetData
import com.jalvetix.tracker.DataParser
import app.ble.DataUpdater
import app.ble.DoneData
import app.ble.NotifyCommand
import com.jalvetix.tracker.PeriodTargetData
import app.ble.PollCommand
import app.ble.ReadCommand
import app.ble.SettingsData
import app.ble.SleepDataPackage1
import app.ble.SleepDataPackage2
import app.ble.SleepDataPackage3
import app.ble.SportData
import app.ble.StepData
import app.ble.StepDataPackage1
import app.ble.StepDataPackage2
import app.ble.StepDataPackage3
import app.ble.StepPacket
import com.jalvetix.tracker.TrackerId
import com.jalvetix.tracker.TrackerTime
import com.jalvetix.tracker.UserProfile
import com.jalvetix.tracker.formatTime
import com.jalvetix.tracker.sumBytes
import com.jalvetix.tracker.toHexString
import com.jalvetix.tracker.toUnsignedInt
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.activityband.ConnectionState
import com.jalvetix.balance.data.BtSyncAttemptLogItem
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.fitcare.dao.FitcareId
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.poll.fitcare.toFitcareId
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.util.SystemClock2
import java.nio.ByteBuffer
import java.sql.Timestamp
import java.util.Date
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * timeManager supplies now() for alarm times, sync-attempt timestamps and the time passed to the
 * steps callback.
 */
internal class TrackerPollManager(
    private val context: Context,
    private val database: Database,
    private val timeManager: SystemClock2
){
    companion object {
        /**
         * The same action string is put on the alarm intent and in the receiver's filter, so both
         * must use this constant.
         */
        private const val INTENT_ALARM_INVOCATION = "action_alarm_invocation"

        /**
         * 15 minutes, 900000 ms; used when no tracker is active.
         */
        private val DEFAULT_POLL_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)

        /**
         * 180F/2a19 are the standard Battery Service and Battery Level characteristic;
         * BleManager.uuidFromPart expands the short part into a full UUID.
         */
        private val BATTERY_SERVICE_UUID = BleManager.uuidFromPart("180F")
        private val BATTERY_LEVEL_UUID = BleManager.uuidFromPart("2a19")

        /**
         * 180A/2a28 are the standard Device Information service and Software Revision String
         * characteristic.
         */
        private val DEVICE_INFO_SERVICE_UUID = BleManager.uuidFromPart("180A")
        private val SOFTWARE_VERSION_UUID = BleManager.uuidFromPart("2a28")

        private val TRACKER_SERVICE_UUID = BleManager.uuidFromPart("fc00")
        /**
         * 2902 is the standard Client Characteristic Configuration descriptor, which the notify
         * command is given for enabling notifications.
         */
        private val CLIENT_CONFIG_UUID = BleManager.uuidFromPart("2902")
        private val TRACKER_WRITE_UUID = BleManager.uuidFromPart("fc20")
        private val TRACKER_NOTIFY_UUID = BleManager.uuidFromPart("fc21")
        private val STEPS_UUID = BleManager.uuidFromPart("fd00")
        private val REALTIME_STEPS_UUID = BleManager.uuidFromPart("fd0a")

        /**
         * A profile reported by a tracker is compared with this one by equality; any difference
         * makes the manager write this profile to the tracker.
         */
        private val DEFAULT_USER_PROFILE = UserProfile(20, 700, 172, 100, 1, 12000)
    }

    /**
     * The three member functions below are passed as BleManager's callbacks and drive the whole
     * poll cycle.
     */
    private val trackerPoller = BleManager(context, ::pollingData, ::polledData, ::pollingDone)

    /**
     * Addresses queued in the current round; each is removed when its tracker succeeds or fails,
     * and insertion order is kept.
     */
    private val pendingDevices = linkedSetOf<String>()
    private var alarmIntent: PendingIntent? = null
    private var currentDevice: FitcareId? = null
    /**
     * Arguments: tracker, current time, battery level (-1 if unknown), summary step count (0 if
     * none) and the step records as (time, unsigned group values).
     */
    private var stepsCallback: ((FitcareTracker, Long, Int, Int, List<Pair<Date, List<Int>>>) -> Unit)? = null
    private var connectionCallback: ((FitcareTracker?, ConnectionState) -> Unit)? = null
    private var alarmReceiver: BroadcastReceiver? = null
    /**
     * True only while stopFetching runs; alarmInvocation and startPolling return early during that
     * window.
     */
    private var stopped: Boolean = false
    private var polling = false

    private var softwareVersion: String? = null
    /**
     * -1 means no valid reading for the current device.
     */
    private var batteryLevel = -1
    private var stepSummary: SportData? = null
    private var trackersById: Map<String, FitcareTracker> = mapOf()
    private val dataParser = DataParser()
    /**
     * Decoded step records for the current device; filled by sendStepData and cleared in
     * pollingData and after delivery in polledData.
     */
    private val stepsList = mutableListOf<StepData>()
    /**
     * Raw step packets of the batch in progress; cleared when the batch's end packet arrives.
     */
    private val stepPackets = mutableListOf<StepPacket>()

    /**
     * One shared list given to every PollCommand: read battery, read software version, then
     * subscribe to tracker notifications.
     */
    private val handlers: List<Command> = listOf(
        ReadCommand(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, BatteryLevelCallback()),
        ReadCommand(DEVICE_INFO_SERVICE_UUID, SOFTWARE_VERSION_UUID, SoftwareVersionCallback()),
        NotifyCommand(TRACKER_SERVICE_UUID, TRACKER_WRITE_UUID, TRACKER_NOTIFY_UUID, CLIENT_CONFIG_UUID, TrackerDataCallback())
    )

    private inner class BatteryLevelCallback : DataUpdater {
        override fun onUpdate(bytes: ByteArray) {
            // Only a one-byte value is accepted, read unsigned (0x64 gives 100); any other length
            // gives -1.
            batteryLevel = if (bytes.size == 1) {
                bytes[0].toUnsignedInt()
            } else {
                -1
            }
            Timber.d("battery level = %s", batteryLevel)
        }
    }

    private inner class SoftwareVersionCallback : DataUpdater {
        override fun onUpdate(bytes: ByteArray) {
            softwareVersion = bytes.toString(Charsets.UTF_8)
            Timber.d("software version = %s", softwareVersion)
        }
    }

    private inner class TrackerDataCallback : DataUpdater {
        /**
         * Sequence number of the last parsed packet; echoed in byte 1 of the ack, time and
         * user-data replies.
         */
        private var replySequence: Int = -1
        /**
         * Set when a packet fails to parse; checked and reset at DoneData.
         */
        private var parseFailed: Boolean = false

        /**
         * Merges the batch into records: a Package1 opens a record with its time and data, a
         * Package2 appends its data and closes it. Example: P1(time 100, [a,b,c,d]) then P2([e,f])
         * gives groups [a,b,c,d,e,f], kept as [a,c,e] at time 100.
         */
        private fun sendStepData() {
            val stepGroups = mutableListOf<Byte>()
            var time = 0L
            fun addSteps(time: Long, stepGroups: List<Byte>) {
                // A record whose groups are all zero is dropped, so idle periods never
                // reach stepsList.
                if (stepGroups.any { it.toInt() != 0 }) {
                    stepsList.add(StepData(time, stepGroups))
                }
            }
            for (stepData in stepPackets) {
                when(stepData) {
                    is StepDataPackage1 -> {
                        // A non-zero time means an earlier Package1 was not closed by a Package2,
                        // so it is stored on its own first.
                        if (time != 0L) {
                            addSteps(time, stepGroups.keepEvenIndexed())
                            stepGroups.clear()
                        }
                        time = stepData.time
                        stepGroups.addAll(stepData.data.toList())
                    }
                    is StepDataPackage2 -> {
                        stepGroups.addAll(stepData.data.toList())
                        addSteps(time, stepGroups.keepEvenIndexed())
                        stepGroups.clear()
                        // Reset to 0 so the next Package1 does not flush this record again; a
                        // Package2 with no open record is stored with time 0.
                        time = 0L
                    }
                }
            }
            // A final Package1 without its Package2 is still stored.
            if (stepGroups.isNotEmpty()) {
                addSteps(time, stepGroups.keepEvenIndexed())
            }
            stepPackets.clear()
        }

        /**
         * Builds 7 bytes: 0xe2, sequence, seconds as a 4-byte big-endian int (ByteBuffer's default
         * order), then the checksum of bytes 0 to 5.
         */
        private fun sendCurrentTime() {
            Timber.d("sendCurrentTime")
            val timeBuffer = ByteArray(7)
            val now = DataParser.currentTimeSeconds()
            val wrapped = ByteBuffer.wrap(timeBuffer)
            wrapped.put(0xe2.toByte())
            wrapped.put(replySequence.toByte())
            // The seconds value is truncated to Int before being written.
            wrapped.putInt(now.toInt())
            timeBuffer[6] = sumBytes(timeBuffer, 0 until 6).toByte()
            Timber.d("utc reply = %s", timeBuffer.toHexString())
            send(timeBuffer)
        }

        /**
         * Builds 6 bytes: 0xe5, steps per minute and a fixed 60 minutes as big-endian shorts, then
         * the checksum; no sequence byte is written, and nothing is sent when currentDevice is
         * null.
         */
        private fun sendDailyTarget() {
            if (currentDevice != null) {
                val reply = byteArrayOf((0xe5).toByte(), (0).toByte(), (0).toByte(), (0).toByte(), (0).toByte(), (0).toByte())
                val wrapped = ByteBuffer.wrap(reply)
                wrapped.position(1)

                // The application's value is truncated to a Short; anything above 32767 wraps.
                val stepsPerMinute = JalvetixApplication.instance().stepsPerMinute().toShort()
                val dailyTargetMinutes = 60.toShort()
                Timber.d("daily target minutes send to tracker = %s", dailyTargetMinutes)
                Timber.d("steps per minute send to tracker = %s", stepsPerMinute)
                wrapped.putShort(stepsPerMinute)
                wrapped.putShort(dailyTargetMinutes)
                reply[5] = sumBytes(reply, 0 until 5).toByte()
                send(reply)
            }
        }

        /**
         * Same opcode as the daily target but 8 bytes: steps per minute, 60 minutes, a period byte
         * of 60, a zero byte, then the checksum of bytes 0 to 6.
         */
        private fun sendPeriodTarget() {
            if (currentDevice != null) {
                val reply = byteArrayOf((0xe5).toByte(), (0).toByte(), (0).toByte(), (0).toByte(), (0).toByte(),
                                        (0).toByte(), (0).toByte(), (0).toByte())
                val wrapped = ByteBuffer.wrap(reply)
                wrapped.position(1)

                val stepsPerMinute = JalvetixApplication.instance().stepsPerMinute().toShort()
                val dailyTargetMinutes = 60.toShort()
                Timber.d("daily target minutes send to tracker = %s", dailyTargetMinutes)
                Timber.d("period length send to tracker = %s", 60)
                Timber.d("steps per period send to tracker = %s", stepsPerMinute)
                wrapped.putShort(stepsPerMinute)
                wrapped.putShort(dailyTargetMinutes)
                wrapped.put(60.toByte())
                wrapped.put(0.toByte())
                reply[7] = sumBytes(reply, 0 until 7).toByte()
                send(reply)
            }
        }

        /**
         * Ack is 0xe0, sequence, two zero bytes and the checksum of the first three bytes.
         */
        private fun sendAck() {
            val reply = byteArrayOf(((0xe0).toByte()), replySequence.toByte(), (0).toByte(), (0).toByte())
            reply[3] = sumBytes(reply, 0 until 3).toByte()
            send(reply)
        }

        private fun send(reply: ByteArray) {
            trackerPoller.writeCharacteristics(reply)
        }

        /**
         * Builds 12 bytes: 0xe1, sequence, activity threshold as a short, age, height, weight and
         * sex as single bytes, the steps goal as three big-endian bytes, then the checksum of
         * bytes 0 to 10.
         */
        private fun sendUserData() {
            Timber.d("sendUserData")
            val userProfileBuffer = ByteArray(12)
            val wrapped = ByteBuffer.wrap(userProfileBuffer)

            wrapped.put(0xe1.toByte())
            wrapped.put(replySequence.toByte())
            with (DEFAULT_USER_PROFILE) {
                wrapped.putShort(activityThreshold.toShort())
                wrapped.put(age.toByte())
                wrapped.put(heightCm.toByte())
                wrapped.put(weightKg.toByte())
                wrapped.put(sex.toByte())
                // The goal is split base 256: 12000 gives 0x00, 0x2E (12000 / 256 = 46) and 0xE0
                // (12000 % 256 = 224); goals above 16777215 lose their top bits.
                wrapped.put(((stepsGoal / (256L * 256L))).toInt().toByte())
                wrapped.put((((stepsGoal % (256L * 256L)) / 256)).toInt().toByte())
                wrapped.put((stepsGoal % 256).toInt().toByte())
            }

            userProfileBuffer[11] = sumBytes(userProfileBuffer, 0 until 11).toByte()
            Timber.d("user reply = %s", userProfileBuffer.toHexString())
            send(userProfileBuffer)
        }

        /**
         * Uses UserProfile's equals against the default profile.
         */
        private fun isUserProfileChanged(userProfile: UserProfile): Boolean {
            return userProfile != DEFAULT_USER_PROFILE
        }

        /**
         * Compares at whole seconds, treating the tracker timestamp as milliseconds: 1000500 ms
         * against a phone clock of 1001200 ms gives 1000 versus 1001, so the time is resent; it
         * reads System.currentTimeMillis rather than timeManager.
         */
        private fun isTimeStale(trackerTime: TrackerTime): Boolean {
            val returnedTimeUtc = trackerTime.timestamp / 1000
            val currentTimeUtc = System.currentTimeMillis() / 1000
            Timber.d("returned date UTC = %s", returnedTimeUtc)
            Timber.d(" current date UTC = %s", currentTimeUtc)
            return (returnedTimeUtc != currentTimeUtc)
        }

        /**
         * The sequence is stored before dispatch so every reply sent in a branch echoes this
         * packet's sequence. Step and sleep packages 1 and 2 send no reply; the target branches
         * reply with a target write instead of an ack.
         */
        override fun onUpdate(bytes: ByteArray) {
            Timber.d("bytes = %s", bytes.toHexString())
            val parsedData = dataParser.parse(bytes)
            Timber.d("parsed data = %s", parsedData.payload)
            replySequence = parsedData.sequence
            when (val data = parsedData.payload) {
                is UserProfile -> {
                    if (isUserProfileChanged(data)) {
                        sendUserData()
                    } else {
                        sendAck()
                    }
                }
                is TrackerTime -> {
                    if (isTimeStale(data)) {
                        sendCurrentTime()
                    } else {
                        sendAck()
                    }
                }
                is SportData -> {
                    stepSummary = data
                    sendAck()
                }
                is StepDataPackage1 -> {
                    stepPackets += data
                }
                is StepDataPackage2 -> {
                    stepPackets += data
                }

                is StepDataPackage3 -> {
                    // The end packet carries the expected number of step packets. On a mismatch
                    // the whole batch is thrown away and no ack is sent; records already in
                    // stepsList from earlier batches are kept.
                    if (data.numberOfPackages == stepPackets.size) {
                        sendStepData()
                        sendAck()
                    } else {
                        Timber.w("StepDataPackage received %s packages but should be %s.", stepPackets.size, data.numberOfPackages)
                    }
                    stepPackets.clear()
                }
                is SleepDataPackage1 -> {
                    // Sleep data is not processed.
                }
                is SleepDataPackage2 -> {
                    // Sleep data is not processed.
                }
                is SleepDataPackage3 -> {
                    sendAck()
                }

                is SettingsData -> {
                    sendAck()
                }

                is DailyTargetData -> {
                    Timber.d("daily target minutes read from tracker = %s", data.dailyTargetMinutes)
                    Timber.d("steps per minute read from tracker = %s", data.stepsPerMinute)
                    sendDailyTarget()
                }

                is PeriodTargetData -> {
                    Timber.d("daily target minutes read from tracker = %s", data.dailyTargetMinutes)
                    Timber.d("steps per minute read from tracker = %s", data.stepsPerMinute)
                    Timber.d("period length read from tracker = %s", data.periodLength)
                    Timber.d("steps per period read from tracker = %s", data.stepsPerPeriod)
                    sendPeriodTarget()
                }

                is DoneData -> {
                    // DoneData reports a failure for the current device when any packet since the
                    // last DoneData failed to parse, then clears the flag and acks before
                    // markWriteRequested.
                    currentDevice?.let { device ->
                        if (parseFailed) {
                            connectionFailed(device)
                        } else {
                            Timber.d("%s step data = %s", device.name, stepsList)
                        }
                    }
                    parseFailed = false
                    sendAck()
                    trackerPoller.markWriteRequested()
                }

                else -> {
                    Timber.d("Failed to parse data")
                    // parseFailed stays set until the next DoneData, which reports a failure for
                    // the current device and then resets it.
                    parseFailed = true
                }
            }
        }
    }

    /**
     * Resets all per-device state for the device about to be polled; Connecting is reported only
     * for trackers in trackersById marked active.
     */
    private fun pollingData(device: TrackerId) {
        currentDevice = device.toFitcareId()
        stepSummary = null
        batteryLevel = -1
        stepsList.clear()
        stepPackets.clear()
        Timber.d("deviceSet = %s", pendingDevices)
        trackersById[device.address]?.let { tracker ->
            if (tracker.isActive) {
                Timber.d("active = %s", tracker)
                connectionCallback?.invoke(tracker, ConnectionState.Connecting)
            }
        }
    }

    /**
     * Clears the polling flag, reports Closed with no tracker and schedules the next alarm.
     */
    private fun pollingDone() {
        polling = false
        connectionCallback?.invoke(null, ConnectionState.Closed)
        Timber.d("New alarm at last tracker")
        scheduleAlarm()
    }

    /**
     * With no trackers the next alarm is scheduled directly; otherwise every tracker is queued, in
     * the order trackersById was built from the input list.
     */
    private fun pollAllTrackers() {
        if (trackersById.isEmpty()) {
            scheduleAlarm()
        } else {
            Timber.d("Adding trackers for poll = %s", trackersById.values.map { it.name })
            pendingDevices.addAll(trackersById.values.map { it.address })
            val sorted = trackersById.values.map { PollCommand(TrackerId(it.address, it.name), handlers) }
            Timber.d("sorted = %s", sorted.map { it.commandId.name })
            trackerPoller.queueDevices(sorted, 20000L, false)
        }
    }

    /**
     * Registering twice is refused, so only one receiver is ever registered per manager.
     */
    private fun registerAlarmReceiver() {
        if (alarmReceiver != null) {
            Timber.w("registerBroadcastReceiver: already an active broadcast receiver")
            return
        }
        val alarmReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    INTENT_ALARM_INVOCATION -> alarmInvocation()
                }
            }
        }
        this.alarmReceiver = alarmReceiver
        val filter = IntentFilter()
        filter.addAction(INTENT_ALARM_INVOCATION)

        context.registerReceiver(alarmReceiver, filter)
    }

    /**
     * Any earlier alarm is cancelled first, which also clears the polling flag. From API 23 an
     * exact alarm that also fires in idle is set; older versions use an alarm clock entry. The
     * time is stored in preferences formatted as HH:mm.ss.
     */
    private fun scheduleAlarm() {
        cancelAlarm()
        val minutesIntoFuture = computePollInterval()
        Timber.d("setting alarm for %s minutes into the future",
                TimeUnit.MILLISECONDS.toMinutes(minutesIntoFuture))

        // Set the timer time.
        val next = timeManager.now() + minutesIntoFuture
        val pendingIntent = createAlarmIntent()

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent)
        } else {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(next, pendingIntent),
                                       pendingIntent)
        }
        alarmIntent = pendingIntent
        PreferencesAccessor.getInstance().nextAlarmTime().set(next.formatTime("HH:mm.ss"))
    }

    /**
     * Clears the stored next-alarm time to an empty string and the polling flag even when no alarm
     * was set.
     */
    private fun cancelAlarm() {
        Timber.d("stopping alarm")
        alarmIntent?.let {
            Timber.d("cancel alarm")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(it)
        }
        alarmIntent = null
        PreferencesAccessor.getInstance().nextAlarmTime().set("")
        polling = false
    }

    /**
     * Logs one success or failure row per tracker per round, keyed by the tracker's name.
     */
    private fun insertSyncAttempt(uid: String, succeed: Boolean) {
        val time: Timestamp = Timestamp(timeManager.now())

        val attempt = BtSyncAttemptLogItem(uid, succeed, time)
        Timber.d("Inserting sync attempt = %s, thread = %s", attempt, Thread.currentThread().name)
        database.getBtDao().insert(attempt)
    }

    private fun unregisterAlarmReceiver() {
        alarmReceiver?.let {
            context.unregisterReceiver(it)
        }
        alarmReceiver = null
    }

    /**
     * Runs on the alarm broadcast and starts a new round.
     */
    private fun alarmInvocation() {
        if (stopped) {
            return
        }
        Timber.d("alarmInvocation")
        startPolling()
    }

    /**
     * The same package, action and request code 17 with FLAG_UPDATE_CURRENT give a PendingIntent
     * that matches the stored one, so cancelAlarm can cancel it.
     */
    private fun createAlarmIntent(): PendingIntent {
        val tempIntent = Intent()
        tempIntent.setPackage("com.jalvetix.balance")
        tempIntent.action = INTENT_ALARM_INVOCATION
        return PendingIntent.getBroadcast(context,
                                          17, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Marks a round as running before queuing the trackers.
     */
    private fun startPolling() {
        if (stopped) {
            return
        }
        polling = true
        pollAllTrackers()
    }

    /**
     * The preference value is used in milliseconds when any tracker is active; otherwise the
     * 15-minute default.
     */
    private fun computePollInterval(): Long {
        return if (trackersById.values.any { it.isActive }) {
            PreferencesAccessor.getInstance().pollInterval().get()
        } else {
            DEFAULT_POLL_INTERVAL_MS
        }
    }

    /**
     * Keeps indices 0, 2, 4 and so on: [a,b,c,d,e] gives [a,c,e].
     */
    private fun List<Byte>.keepEvenIndexed() = filterIndexed { index, _ -> index % 2 == 0 }

    /**
     * On success delivers data, reports Disconnected, logs the attempt and resets failureCount; a
     * device not in trackersById throws. Any failure goes to connectionFailed.
     */
    private fun polledData(device: TrackerId, success: Boolean) {
        if (success) {
            val stepCount = stepSummary?.steps ?: 0
            // distinctBy keeps the first record for each time, and each group byte is read
            // unsigned.
            val stepList = stepsList.distinctBy { it.time }.map { Pair(Date(it.time), it.data.map { it.toUnsignedInt() }) }
            trackersById[device.address]?.let { tracker ->
                stepsCallback?.invoke(tracker, timeManager.now(), batteryLevel, stepCount, stepList)
                stepsList.clear()
                connectionCallback?.invoke(tracker, ConnectionState.Disconnected)
                pendingDevices.remove(device.address)
                insertSyncAttempt(device.name, true)
                database.runInTransaction {
                    val dao = database.getTrackerDao()
                    // failureCount is reset to 0 on success and increased by 1 in
                    // connectionFailed. In both places the copy is passed to updateTracker.
                    dao.findTrackersByName(device.name).firstOrNull()?.let { dao.updateTracker(it.copy(failureCount = 0)) }
                }
            } ?: throw IllegalStateException("Should not poll non wanted trackers")
        } else {
            connectionFailed(device.toFitcareId())
        }
    }

    /**
     * Reports FailedToConnect, logs a failed attempt and raises failureCount by 1 inside a
     * transaction; an unknown address throws.
     */
    private fun connectionFailed(device: FitcareId) {
        trackersById[device.address]?.let { tracker ->
            connectionCallback?.invoke(tracker, ConnectionState.FailedToConnect)
            pendingDevices.remove(device.address)
            insertSyncAttempt(device.name, false)
            database.runInTransaction {
                val dao = database.getTrackerDao()
                dao.findTrackersByName(device.name).firstOrNull()?.let { dao.updateTracker(it.copy(failureCount = it.failureCount + 1)) }
            }
        } ?: throw IllegalStateException("Should not poll non wanted trackers")
    }

    /**
     * Must be called before alarms can reach the manager, because it registers the alarm receiver.
     */
    fun setCallbacks(stepsCallback: (FitcareTracker, Long, Int, Int, List<Pair<Date, List<Int>>>) -> Unit,
                     onConnectionCallback: (FitcareTracker?, ConnectionState) -> Unit) {
        Timber.d("TrackerPollManager, Setup")
        this.stepsCallback = stepsCallback
        connectionCallback = onConnectionCallback
        registerAlarmReceiver()
    }

    /**
     * An empty list keeps the earlier trackers and starts nothing; otherwise the map is keyed by
     * address, a later duplicate address replacing an earlier one.
     */
    fun startFetching(trackers: List<FitcareTracker>) {
        if (trackers.isEmpty()) {
            Timber.d("start fetching called with no trackers")
        } else {
            trackersById = trackers.associateBy { it.address }
            startPolling()
        }
    }

    /**
     * Cancels the alarm and clears BleManager's queue while stopped is true, then allows polling
     * again.
     */
    fun stopFetching() {
        Timber.d("Stop Fetching")
        stopped = true
        cancelAlarm()
        trackerPoller.stopAndClear()
        stopped = false
    }

    /**
     * The receiver is unregistered before stopping, so no alarm can start a new round afterwards.
     */
    fun cleanup() {
        Timber.d("Cleanup")
        unregisterAlarmReceiver()
        stopFetching()
    }

    fun isPolling() = polling

    // The names the application drives the manager by
    fun start(stepsCallback: (FitcareTracker, Long, Int, Int, List<Pair<Date, List<Int>>>) -> Unit,
              onConnectionCallback: (FitcareTracker?, ConnectionState) -> Unit) = setCallbacks(stepsCallback, onConnectionCallback)

    fun poll(trackers: List<FitcareTracker>) = startFetching(trackers)

    /**
     * stopPolling and unpairAll both only stop fetching, the same as stopFetching.
     */
    fun stopPolling() = stopFetching()

    fun unpairAll() = stopFetching()

    fun isSyncing() = isPolling()
}
