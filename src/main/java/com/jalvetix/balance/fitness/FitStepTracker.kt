/*
 * Tracks the user's daily steps from two sources, the phone's step sensors and Google Fit history,
 * and turns them into per-minute rows, day totals and upload records. Sensor callbacks keep
 * running counters in plain fields and, once per new minute, write the step delta through the
 * database DAOs on background threads. Two BehaviorSubjects act as throttled triggers: the phone
 * trigger rebuilds today's phone totals, and the Fit trigger runs a chain of reading the daily
 * total, then the minute buckets, then aggregating and syncing. Both paths end in
 * saveDailyActivity, which pushes totals into the application and may queue an upload. The shared
 * preferences hold the sign-in flags, boot-counter baselines and cached totals, and both paths
 * read and write them.
 */
package com.jalvetix.balance.fitness

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.fitness.ConfigClient
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.data.ActivityDailyDuration
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.data.DailyStepData
import com.jalvetix.balance.data.FitDailyStepData
import com.jalvetix.balance.data.FitStepDetailsData
import com.jalvetix.balance.data.FitStepsData
import com.jalvetix.balance.data.PhoneDailyStepData
import com.jalvetix.balance.data.PhoneStepDetailsData
import com.jalvetix.balance.data.PhoneStepsData
import com.jalvetix.balance.report.UploadScheduler
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.prefs
import com.jalvetix.balance.util.Clock
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import lib.dates.format.DateStrings
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import timber.log.Timber
import java.sql.Timestamp
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The name the application uses for the tracker. */
typealias StepActivityManager = FitStepTracker

/**
 * Its mutable counters are plain fields with no locking, and every database write runs on a newly
 * started thread.
 */
class FitStepTracker(
	private val context: Context,
	private val application: JalvetixApplication,
	private val timeManager: Clock, private val database: Database
) {
	/**
	 * Set to -1 until the first step-counter event of this process arrives, so onStepCounterEvent
	 * takes its baseline-only branch for that first event.
	 */
	private var bootStepCounter = -1;
	/**
	 * Detector count at the start of the current minute, so detectionCount minus this value gives
	 * the steps detected in the minute so far.
	 */
	private var lastDetectionCount = 0;
	private var detectionCount = 0;
	private var lastDetectionMinute = 0;
	/**
	 * Day-minute and counter value of the last recorded counter sample; the next delta is measured
	 * from lastCounterValue.
	 */
	private var lastCounterMinute = 0;
	private var lastCounterValue = 0;
	/**
	 * Wall-clock time of the last counter sample with seconds zeroed; the background writers read
	 * it later as their timestamp.
	 */
	private var lastStepCounterMillis = 0L;
	private var fitDisposable: Disposable? = null
	private var phoneDisposable: Disposable? = null
	/**
	 * The listeners are kept so that registering again, or stopping, can unregister the exact
	 * instance that was registered.
	 */
	private var detectorListener: SensorEventListener? = null
	private var counterListener: SensorEventListener? = null

	/**
	 * A BehaviorSubject replays its latest value to a new subscriber, so a trigger fired before
	 * scheduling still reaches the subscription once it exists.
	 */
	private val phoneStepSubject: BehaviorSubject<Unit> = BehaviorSubject.create()
	private val fitStepSubject: BehaviorSubject<Unit> = BehaviorSubject.create()

	/**
	 * Only logs the result; the preference flags are already cleared before sign-out is requested.
	 */
	class LogoutSuccessListener(private val account: GoogleSignInAccount): OnSuccessListener<Void?> {
		override fun onSuccess(result: Void?) {
			Timber.d("Logged out from google: ${account.displayName}")
		}
	}

	class LogoutFailureListener(private val account: GoogleSignInAccount): OnFailureListener {
		override fun onFailure(ex: Exception) {
			Timber.d("Failed to log out ${account.displayName} from google: ${ex.message}")
		}
	}

	/**
	 * Clears both Fit flags first, so isFitReadAllowed and isFitEnabled report false at once. A
	 * Google sign-out is only requested when a cached account exists, while polling is cancelled
	 * in every case.
	 */
	fun signOutFromFit() {
		prefs().fitSignedIn.setValue(false)
		prefs().fitTrackingEnabled.setValue(false)
		val ac = GoogleSignIn.getLastSignedInAccount(context)
		if(ac != null) {
			val logoutTask = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
			logoutTask.addOnSuccessListener(LogoutSuccessListener(ac))
			logoutTask.addOnFailureListener(LogoutFailureListener(ac))
		}
		cancelFitPolling()
	}

	/**
	 * Sets both flags before subscribing, so the first throttled read that checkFitLogin makes
	 * already sees Fit as enabled.
	 */
	fun signInToFit() {
		prefs().fitSignedIn.setValue(true)
		prefs().fitTrackingEnabled.setValue(true)
		scheduleFitRead()
		triggerFitRead()
	}

	/**
	 * The next detector event brings the count to 1, and onStepDetectorEvent treats that as a
	 * fresh baseline instead of logging a delta.
	 */
	fun resetDetectionCount() {
		detectionCount = 0
	}

	fun triggerFitRead() {
		fitStepSubject.onNext(Unit)
	}

	fun triggerPhoneRead() {
		phoneStepSubject.onNext(Unit)
	}

	/**
	 * The user's answer comes back to the activity's permission-result callback with the request
	 * code passed here.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	fun requestActivityRecognition(activity: Activity) {
		ActivityCompat.requestPermissions(
			activity,
			arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
			421
		)
	}

	fun requestFitPermission(activity: Activity) {
		GoogleSignIn.requestPermissions(
			activity,
			42,
			GoogleSignIn.getLastSignedInAccount(context),
			fitOptions
		)
	}

	@TargetApi(Build.VERSION_CODES.Q)
	fun shouldShowRationale(activity: Activity): Boolean {
		// ACTIVITY_RECOGNITION is only a runtime permission above Android P, so on older versions
		// this returns false without asking the framework.
		val rationale = Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ActivityCompat.shouldShowRequestPermissionRationale(
			activity,
			Manifest.permission.ACTIVITY_RECOGNITION
		)
		return rationale
	}

	/**
	 * Requires both a cached account and grants for fitOptions, which cover read access to step
	 * deltas.
	 */
	fun hasFitPermissions(): Boolean {
		return GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), fitOptions)
	}

	fun hasGoogleAccount(): Boolean {
		val ac = GoogleSignIn.getLastSignedInAccount(context)
		return ac != null
	}

	@TargetApi(Build.VERSION_CODES.Q)
	fun hasPermissions(context: Context): Boolean {
		// Up to Android P the permission does not need a runtime grant, so it counts as held.
		return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			true
		else
			ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
	}


	/**
	 * The sensors are registered first and phone polling always starts, while Fit polling starts
	 * only when tracking was left enabled. The detector counters are then seeded from the stored
	 * phone total, with both set equal so that the first logged minute delta starts from zero.
	 */
	fun startStepTracking() {
		// Including (initial) scheduling of tracking
		startSensors()
		schedulePhoneRead()
		triggerPhoneRead()
		if(prefs().fitTrackingEnabled.value) {
			scheduleFitRead()
			triggerFitRead()
		}
		detectionCount = prefs().phoneAllSteps.value
		lastDetectionCount = detectionCount

	}

	private fun registerStepDetectorSensor() {
		val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		val stepDetectorSensor = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
		val listener = object: SensorEventListener {
			override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
				Timber.d("step detector sensor accuracy changed to $accuracy")
			}
			override fun onSensorChanged(event: SensorEvent?) {
				if(event != null) {
					// Converts the event time to wall-clock milliseconds using the offset between
					// the app clock and elapsed realtime. The event timestamp is read as
					// nanoseconds on the elapsed-realtime base. Example: now 1,000,000 ms, elapsed
					// 400,000 ms and timestamp 399,000,000,000 ns give 1,000,000 − 400,000 +
					// 399,000 = 999,000 ms.
					val time = timeManager.now() - SystemClock.elapsedRealtime() + event.timestamp / 1000000
					onStepDetectorEvent(time, event.values.toList())
				}
			}
		}
		// Unregisters any earlier listener, so calling startSensors again does not leave two
		// listeners feeding the same counters.
		if(detectorListener != null) {
			sm.unregisterListener(detectorListener)
		}
		sm.registerListener(listener, stepDetectorSensor, SensorManager.SENSOR_DELAY_GAME)
		detectorListener = listener
		Timber.d("using step detector sensor = $stepDetectorSensor")
	}

	private fun registerStepCounterSensor() {
		val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		val stepCounterSensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
		val listener = object: SensorEventListener {
			override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
				Timber.d("step counter sensor accuracy changed to $accuracy")
			}
			override fun onSensorChanged(event: SensorEvent?) {
				if(event != null) {
					// Uses the same clock conversion as the detector listener, so both sensors map
					// their events to the same day-minutes.
					val time = timeManager.now() - SystemClock.elapsedRealtime() + event.timestamp / 1000000
					onStepCounterEvent(time, event.values.toList())
				}
			}
		}
		// Re-registering replaces the old counter listener instead of adding a second one.
		if(counterListener != null) {
			sm.unregisterListener(counterListener)
		}
		sm.registerListener(listener, stepCounterSensor, SensorManager.SENSOR_DELAY_GAME)
		counterListener = listener
		Timber.d("using step counter sensor = $stepCounterSensor")
	}

	fun startSensors() {
		registerStepDetectorSensor()
		registerStepCounterSensor()
		Timber.d("has step sensor counter = ${context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)}")
		Timber.d("has step sensor detector = ${context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)}")

	}

	/**
	 * Asks the Fit history client for today's step-delta total. The callback is the next link in
	 * the chain started by checkFitLogin and fires from the completion listener, so the bucket
	 * read follows whether this read succeeds or fails.
	 */
	private fun readFitDailySteps(ac: GoogleSignInAccount, callback: () -> Unit) {
		Timber.d("Reading FIT history daily")
		fun onSuccessListener(res: DataSet) {
			Timber.d("fit daily step read call success")
			// This gives the total of the day so far
			if (!res.dataPoints.isEmpty()) {
				val item = res.dataPoints.first()
				val ts = item.getTimestamp(TimeUnit.MILLISECONDS)
				val nrSteps = item.getValue(Field.FIELD_STEPS).asInt()
				// Only a larger total is stored. Example: with 4,200 stored, a read of 4,150 or
				// 4,200 is ignored and a read of 4,310 is written.
				if (nrSteps > prefs().fitDailySteps.value) {
					prefs().fitDailySteps.setValue(nrSteps)
					// The database work moves off the callback thread. The detail record is dated
					// from the data point timestamp, while the timeline row is keyed by today's
					// local date.
					thread {
						val dateStamp = TimeUtils.toLocalDateTime2(ts)
						val dateString = DateStrings.isoDateString(LocalDate.now())
						Timber.d("Updating fit daily steps to $nrSteps")
						// Insert new record
						database.fitDailyStepDao().insert(
							FitDailyStepData(
								date = TimeUtils.formatEpochMillis(ts),
								steps = nrSteps,
								changeTime = TimeUtils.toLocalDateTime2(ts)
							)
						)
						// Update accumulated timeline
						val dd = database.dailyStepDao()
						val daily = dd.getDailyStepsByDate(dateString)
						// The first Fit total of the day creates the timeline row; later totals go
						// through insertSteps on the existing row.
						if (daily == null) {
							dd.saveDailySteps(
								DailyStepData(
									date = dateString,
									fitSteps = nrSteps
								)
							)
						} else {
							dd.insertSteps(dateString, nrSteps, dateStamp)
						}
					}
				}
				Timber.d(
					"fit daily step count read = ${prefs().fitDailySteps}, dateString = ${
						TimeUtils.formatEpochMillis(
							ts
						)
					}"
				)
			}
		}
		fun onFailureListener(ex: Exception) {
			logFailure(ex)
			callback()
		}
		val oc = Fitness.getHistoryClient(context, ac)

		// This is the query
		val res = oc.readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
		res.addOnSuccessListener(::onSuccessListener)
		res.addOnFailureListener(::onFailureListener)
		res.addOnCompleteListener(DailyReadCompleteListener(callback))
	}

	/**
	 * Only a sign-in-required API error changes state, by turning Fit tracking off; every other
	 * failure is just logged.
	 */
	private fun logFailure(ex: Exception) {
		if (ex is ApiException) {
			Timber.w(
				"Call failed, code = ${ex.statusCode}, msg = ${ex.message}"
			)
			// Stop sync when sign-in is required
			if (ex.statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
				prefs().fitTrackingEnabled.setValue(false)
			}
		} else {
			Timber.d(ex, "onFailure()")
		}
	}

	/**
	 * Runs the chained callback on completion, whether the task succeeded or failed.
	 */
	class DailyReadCompleteListener(private val callback: () -> Unit): OnCompleteListener<DataSet> {
		override fun onComplete(task: Task<DataSet>) {
			Timber.d("onComplete()")
			callback()
		}
	}

	class BucketReadCompleteListener(private val callback: () -> Unit): OnCompleteListener<DataReadResponse> {
		override fun onComplete(task: Task<DataReadResponse>) {
			Timber.d("onComplete()")
			callback()
		}
	}

	/**
	 * A minute with more than thresAppOpenStepSteps steps counts as active; the 0 in fitOptions is
	 * the read access level for step deltas.
	 */
	companion object {
		private const val thresAppOpenStepSteps = 65
		private val fitOptions =
			FitnessOptions.builder()
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, 0)
				.build()
	}

	/**
	 * Reads today's steps from midnight to now, grouped into one-minute buckets of aggregated step
	 * deltas. Successful responses are handed to processBuckets, and completion runs the callback,
	 * which performs the aggregation step of the chain.
	 */
	private fun readFitStepBuckets(
		account: GoogleSignInAccount,
		callback: () -> Unit
	) {
		// Data collected after this datetime will be reported in the next call
		// Set time-span from midnight until now
		val startTime = TimeUtils.todayStartMillis()
		val endTime = timeManager.now()

		@Suppress("DEPRECATION")
		val readRequest: DataReadRequest =
			DataReadRequest.Builder()
				.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
				.bucketByTime(1, TimeUnit.MINUTES) // Intra bucket division
				.aggregate(DataType.TYPE_STEP_COUNT_DELTA)
				.build()

		// Dispatch request
		Timber.d(
			"Reading FIT history step data between ${
				TimeUtils.formatFullDateTimeMillis(
					startTime
				)
			} and ${TimeUtils.formatFullDateTimeMillis(endTime)}"
		)

		val Client = Fitness.getHistoryClient(context, account)

		// Must wait for callback for listener to be called anyway
		Client.readData(readRequest)
			.addOnSuccessListener { response ->
				Timber.d("onSuccess(), buckets size = ${response?.buckets?.size}, thread = ${Thread.currentThread().name}")
				processBuckets(response.buckets)
			}
			.addOnFailureListener { ex: Exception ->
				// the request failed. Log the error
				logFailure(ex)
				callback()
			}
			.addOnCompleteListener(BucketReadCompleteListener(callback))
	}

	/**
	 * A single background thread inserts the buckets in order, so the callback chain continues
	 * before these inserts finish.
	 */
	private fun processBuckets(buckets: List<Bucket>) {
		Timber.d("#step buckets = ${buckets.size}")
		thread {
			for (bucket in buckets) {
				insertBucket(bucket)
			}
		}
	}

	/**
	 * Stores one Fit bucket as a per-minute detail row, keyed by date and day-minute.
	 */
	private fun insertBucket(bucket: Bucket) {
		val steps = countBucketSteps(bucket)
		// Minutes without steps produce no row, so the day's sessions list only minutes with
		// movement.
		if (steps == 0) {
			Timber.i("No steps read for bucket = ${bucket}")
			return
		}
		// The bucket span in seconds, which is normally 60 for one-minute buckets; it becomes the
		// row's seconds value.
		val seconds = bucket
			.getEndTime(TimeUnit.SECONDS)
			.minus(bucket.getStartTime(TimeUnit.SECONDS)).toInt()
		val startTime = bucket.getStartTime(TimeUnit.MILLISECONDS)
		val endTime = bucket.getEndTime(TimeUnit.MILLISECONDS)
		// Insert in 1 minute intervals, durations crossing date boundary shall be attributed to the first date
		val dayMinute = TimeUtils.dayMinutesOfMillis(startTime)

		Timber.d(
			"handle bucket: ${TimeUtils.formatFullDateTimeMillis(startTime)} to ${
				TimeUtils.formatHourMinuteSecond(
					endTime
				)
			}, steps = $steps, seconds = ${seconds}, steps/second = ${steps.toFloat() / seconds}, thread = ${Thread.currentThread().name}"
		)
		// The read and the conditional insert share one transaction, so a concurrent writer cannot
		// slip between the check and the write.
		database.runInTransaction {
			val detailDao = database.dailyDetailDao()
			val timestamp = TimeUtils.toLocalDateTime2(startTime)
			// The daily timeline item is keyed with date, but indirectly by timestamp
			val dateString = DateStrings.isoDateString(timestamp.toLocalDate())
			// Update record for this minute
			val currentItem = detailDao.getSession(dateString, dayMinute)
			// Repeated reads of the same minute never lower it. Example: with 40 steps stored, a
			// new value of 35 is skipped, while 40 or 52 is written again.
			if (currentItem != null && steps < currentItem.steps) {
				// Entry already exists with more steps, so nothing is done here.
				Timber.d("handle bucket: Not inserting item with fewer steps, current item = $currentItem")
			} else {
				val newItem = FitStepDetailsData(
					dateString = dateString,
					dayMinute = dayMinute,
					steps = steps,
					seconds = seconds,
					timestamp = timestamp
				)
				Timber.d("handle bucket: Insert detail item = $newItem")
				val nrRows = detailDao.insertSession(newItem)
				if (nrRows >= 0) {
					Timber.d("handle bucket: Inserted item = $newItem")
				}
			}
		}
	}

	/**
	 * Adds up the step field over every data set whose type carries it and skips points whose end
	 * equals their start at whole-second precision. Example: a point of 12 steps from 08:00:00 to
	 * 08:01:00 plus a zero-length point of 3 gives 12.
	 */
	private fun countBucketSteps(bucket: Bucket): Int {
		var steps = 0
		for (ds in bucket.dataSets) {
			val dt = ds.dataType
			if (dt.fields.contains(Field.FIELD_STEPS)) {
				for (dp in ds.dataPoints) {
					// Multiple data points each of 1 minute
					val dur = dp.getTimestamp(TimeUnit.SECONDS) - dp.getStartTime(TimeUnit.SECONDS)
					if (dur > 0) {
						steps = steps + dp.getValue(Field.FIELD_STEPS).asInt()
					}
				}
			}
		}
		return steps
	}

	/**
	 * Zeroes the seconds field of the local time without touching the sub-second part. Example:
	 * 08:15:42 becomes 08:15:00.
	 */
	private fun truncateToMinuteMillis(millis: Long): Long {
		return TimeUtils.toEpochMillis(TimeUtils.toLocalDateTime2(millis).withSecond(0))
	}

	/**
	 * The counter value is cumulative since boot. A delta is recorded only once per new
	 * day-minute, measured from the last recorded value. Events within the same minute only
	 * refresh the boot-counter baseline. Example: 5,000 at minute 100 and then 5,030 at minute 101
	 * record 30 steps.
	 */
	private fun onStepCounterEvent(millis: Long, values: List<Float>) {
		Timber.d(
			"${TimeUtils.formatFullDateTimeMillis(millis)} counter list = ${values.size}, boot counter = ${values.firstOrNull()?.toInt()}"
		)
		val dayMinute = TimeUtils.dayMinutesOfMillis(millis)
		// A missing first value reads as 0, which normally fails the stored-count check and takes
		// the baseline branch.
		val counter = values.firstOrNull()?.toInt() ?: 0;
		// We may be missing the boot-step, so it may start at zero instead of the boot count
		if (bootStepCounter >= 0 && counter >= prefs().phoneBootstepCount.value) {
			if (dayMinute != lastCounterMinute) {
				onPhoneStepCounter(counter)
				lastCounterValue = counter
				lastCounterMinute = dayMinute
				lastStepCounterMillis = truncateToMinuteMillis(millis)
			}
			updateBootStepCounter(counter);
			Timber.d(
				"bootStepCounter = ${bootStepCounter}, minuteSteps = ${bootStepCounter - lastCounterValue}, time = ${
					TimeUtils.formatFullDateTimeMillis(
						millis
					)
				}"
			)
		} else {
			// The baseline fields are set without any write, so the first delta is measured from
			// this sample.
			updateBootStepCounter(counter)
			lastCounterValue = counter
			lastCounterMinute = dayMinute
			lastStepCounterMillis = truncateToMinuteMillis(millis)
		}
	}

	/**
	 * Counts detector events and, at each new minute, passes the previous minute's count to
	 * logPhoneStepDetection. Nothing from this path is stored.
	 */
	private fun onStepDetectorEvent(millis: Long, values: List<Float>) {
		Timber.d("${TimeUtils.formatFullDateTimeMillis(millis)} detection list = ${values.size}")
		val dayMinute = TimeUtils.dayMinutesOfMillis(millis)
		detectionCount++;
		val stepValue = detectionCount;
		// Count 1 only happens after a reset or a zero seed. It starts a new minute baseline and
		// produces no delta.
		if (detectionCount == 1) {
			lastDetectionCount = 0;
			lastDetectionMinute = dayMinute;
			return
		}
		if (dayMinute != lastDetectionMinute) {
			// The delta includes the event that opened the new minute. Example: last count 20 and
			// the first event of the next minute makes 31, so 11 is logged for the earlier minute.
			logPhoneStepDetection(stepValue - lastDetectionCount, lastDetectionMinute)
			lastDetectionCount = detectionCount
			lastDetectionMinute = dayMinute
		}
		Timber.d(
			"dailyCounter = ${detectionCount}, minuteSteps = ${detectionCount - lastDetectionCount}, time = ${
				TimeUtils.formatFullDateTimeMillis(
					millis
				)
			}"
		)
	}

	/**
	 * throttleFirst lets the first trigger through and drops the others for 60 seconds. Example:
	 * triggers at 0 s, 20 s and 61 s run at 0 s and 61 s. Each trigger that passes starts its own
	 * thread for syncPhoneDaily, but only when isPhoneReadAllowed holds at that moment.
	 */
	private fun schedulePhoneRead() {
		phoneDisposable = phoneStepSubject
			.throttleFirst(60L, TimeUnit.SECONDS)
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.computation())
			.subscribe(Consumer<Unit> {
				if (isPhoneReadAllowed()) {
					thread {
						syncPhoneDaily()
					}
				}
			}, PhoneErrorLogger);
	}

	object PhoneErrorLogger: Consumer<Throwable> {
		override fun accept(t: Throwable) {
			Timber.e(t, "Failed to query for phone data")
		}
	}

	/**
	 * Ends the Fit subscription, so later triggers are ignored until scheduleFitRead runs again.
	 */
	private fun cancelFitPolling() {
		fitDisposable?.dispose()
		fitDisposable = null
	}

	/**
	 * Appends a daily phone record and creates or updates today's timeline row with the day
	 * counter. The timestamp is read from lastStepCounterMillis when the thread runs, not when the
	 * call is made.
	 */
	private fun updateDailyPhoneSteps(newValue: Int) {
		thread {
			val dateString = DateStrings.isoDateString(LocalDate.now())
			val dateStamp = TimeUtils.toLocalDateTime2(lastStepCounterMillis)
			// Insert new record
			database.phoneDailyStepDao().insert(
				PhoneDailyStepData(
					date = dateString,
					steps = newValue,
					changeTime = dateStamp
				)
			)
			// Update accumulated timeline
			val dd = database.dailyStepDao()
			val daily = dd.getDailyStepsByDate(dateString)
			if (daily == null) {
				dd.saveDailySteps(
					DailyStepData(
						date = dateString,
						phoneSteps = newValue,
						changeTime = dateStamp
					)
				)
			} else {
				dd.updateSteps(dateString, newValue, dateStamp)
			}
		}
	}

	/**
	 * Adds one minute's delta to today's running totals and stores a per-minute detail row. Every
	 * call adds 60 seconds to the total time. Example: 80 steps is above 65, so active gains 80
	 * steps and 60 s; with 40 steps only the overall totals grow.
	 */
	private fun recordPhoneStepDetails(minuteStepCount: Int) {
		val deltaSeconds = if (minuteStepCount > thresAppOpenStepSteps) 60 else 0
		val deltaSteps = if (minuteStepCount > thresAppOpenStepSteps) minuteStepCount else 0
		thread {
			// The read-modify-write of the day totals runs in one transaction, so two overlapping
			// minute writes do not both start from the same old totals.
			database.runInTransaction {
				val minuteDao = database.minuteDao()
				val dateString = DateStrings.isoDateString(LocalDate.now())
				val currItem = minuteDao.getSteps(dateString)
				val currAllSteps: Int = currItem?.allSteps ?: 0
				val currAllSeconds: Int = currItem?.allSeconds ?: 0
				val currActiveSteps: Int = currItem?.activeSteps ?: 0
				val currActiveSeconds: Int = currItem?.activeSeconds ?: 0
				val newActiveSteps = currActiveSteps + deltaSteps
				val newActiveSeconds = currActiveSeconds + deltaSeconds
				val newAllSteps = minuteStepCount + currAllSteps
				val newAllSeconds = currAllSeconds + 60
				val timestamp = TimeUtils.toLocalDateTime2(lastStepCounterMillis)
				// The detail row is filed one minute before the sample time, the minute whose
				// steps the delta covers.
				val minute = TimeUtils.toDayMinutes(timestamp.minusMinutes(1))
				// Updating full steps
				val phoneSteps = PhoneStepsData(
					dateString = dateString,
					allSeconds = newAllSeconds,
					allSteps = newAllSteps,
					activeSeconds = newActiveSeconds,
					activeSteps = newActiveSteps,
					timestamp = timestamp
				)
				Timber.d("Insert phone data = $phoneSteps")
				minuteDao.insertSteps(phoneSteps)
				// Minute details, multiple rows per day
				val stepDetails = PhoneStepDetailsData(
					dateString = dateString,
					dayMinute = minute,
					steps = minuteStepCount,
					seconds = 60,
					timestamp = timestamp
				)
				Timber.d("Insert phone details data = $stepDetails")
				minuteDao.insertStepDetails(stepDetails)
			}
		}

	}

	/**
	 * Resets the start-of-day baseline when the counter goes backwards or was never stored.
	 * Example: stored 8,000 and a new value of 120 after a reboot set the day start to 120, and
	 * later day counts are measured from there.
	 */
	private fun updateBootStepCounter(value: Int) {
		Timber.d(
			"updateBootStepCounter($value), prefs.phoneBootstepCount = ${prefs().phoneBootstepCount}, prefs.phoneDayStartBootstepCount = ${prefs().phoneDayStartBootstepCount}"
		)
		// Reset the start-of-day baseline when the counter went back or was never stored
		if (value < bootStepCounter || prefs().phoneBootstepCount.value == -1) {
			prefs().phoneDayStartBootstepCount.setValue(value)
		}
		// The latest value is always stored, both in the preferences and in the field, so the next
		// event compares against it.
		prefs().phoneBootstepCount.setValue(value);
		bootStepCounter = value;
	}

	/**
	 * Fit totals reach saveDailyActivity only when no session is active and Fit is signed in.
	 */
	private fun isFitReadAllowed(): Boolean {
		return !BalanceUtils.hasActiveSession() && prefs().fitSignedIn.value
	}

	private fun isPhoneReadAllowed(): Boolean {
		// Phone reads are used only when no session is active, fit is not signed in and the phone
		// is the step tracker.
		return !BalanceUtils.hasActiveSession() && !prefs().fitSignedIn.value && prefs().fitSignInPending.value
	}

	/**
	 * Disposes any earlier subscription first, so repeated sign-ins do not stack readers. With no
	 * scheduler set, checkFitLogin runs on the thread that calls triggerFitRead.
	 */
	private fun scheduleFitRead() {
		fitDisposable?.dispose()
		fitDisposable = fitStepSubject
			.throttleFirst(60L, TimeUnit.SECONDS)
			.subscribe(Consumer<Unit> {
				Timber.d("reading google FIT, on thread = ${Thread.currentThread().name}")
				checkFitLogin();
			}, FitErrorLogger);
	}

	/**
	 * Splits the counter into the minute delta and the day count. Example: value 5,030, last 5,000
	 * and day start 4,000 give 30 minute steps and a day counter of 1,030. A zero delta writes
	 * nothing.
	 */
	private fun onPhoneStepCounter(value: Int) {
		val minuteSteps = value - lastCounterValue
		if (minuteSteps == 0) {
			return;
		}
		// Don't count before the midnight, else you get pedometer increments from before midnight.
		val dayCounter = value - prefs().phoneDayStartBootstepCount.value;
		Timber.d(
			"phone steps counter = ${minuteSteps} (${lastCounterValue}), dayCounter = ${dayCounter}, minute = ${
				TimeUtils.formatSecondsAsMinClock(
					lastCounterMinute
				)
			}, at = ${TimeUtils.formatFullDateTimeMillis(timeManager.now())}"
		)
		updateDailyPhoneSteps(dayCounter)
		recordPhoneStepDetails(minuteSteps)
	}

	/**
	 * Logs the detector minute delta only; zero deltas are skipped.
	 */
	private fun logPhoneStepDetection(minuteSteps: Int, minute: Int) {
		if (minuteSteps == 0) {
			return
		}
		Timber.d(
			"phone steps detection = ${minuteSteps} (${lastDetectionCount}), minute = ${
				TimeUtils.formatSecondsAsMinClock(
					minute
				)
			}, at = ${TimeUtils.formatFullDateTimeMillis(timeManager.now())}"
		)
	}

	/**
	 * Returns the day summary written by updateFitDailyStepData, or an all-zero record stamped now
	 * when none exists yet.
	 */
	private fun getFitStepsToday(): FitStepsData {
		val dateString = DateStrings.isoDateString(LocalDate.now())
		var fh = database.dailyDetailDao().getDetails(dateString)
		if(fh == null) {
			fh = FitStepsData(
				dateString = dateString,
				allSeconds = 0,
				allSteps = 0,
				activeSeconds = 0,
				activeSteps = 0,
				timestamp = LocalDateTime.now()
			)
		}
		return fh
	}

	// Always return a value, even zeros
	private fun getPhoneStepsToday(): PhoneStepsData {
		val dateString = DateStrings.isoDateString(LocalDate.now())
		// This can change regularly due to asynchronous transactions
		var ph = database.minuteDao().getSteps(dateString)
		if(ph == null) {
			ph = PhoneStepsData(
				dateString = dateString,
				allSeconds = 0,
				allSteps = 0,
				activeSeconds = 0,
				activeSteps = 0,
				timestamp = LocalDateTime.now()
			)
		}
		return ph
	}

	/**
	 * Passes today's stored Fit summary on to saveDailyActivity, with active values as the minute
	 * arguments and overall values as the totals.
	 */
	private fun syncFitDaily() {
		val stepsToday = getFitStepsToday()
		Timber.d(
			"Update daily steps/time using fit steps, active seconds = ${stepsToday.activeSeconds}, active steps = ${stepsToday.activeSteps}, all seconds = ${stepsToday.allSeconds}, all steps = ${stepsToday.allSteps}"
		)
		saveDailyActivity(
			stepsToday.activeSeconds,
			stepsToday.activeSteps,
			stepsToday.allSeconds,
			stepsToday.allSteps,
			TimeUtils.toEpochMillis(stepsToday.timestamp)
		)
	}

	/**
	 * Mirrors today's phone totals into the preferences, where phoneAllSteps later seeds the
	 * detector count in startStepTracking, and then saves the daily activity.
	 */
	private fun syncPhoneDaily() {
		Timber.d("reading phone steps, on thread = ${Thread.currentThread().name}")
		val stepsToday = getPhoneStepsToday()
		Timber.d(
			"Update daily steps/time using phone steps, active seconds = ${stepsToday.activeSeconds}, active steps = ${stepsToday.activeSteps}, all seconds = ${stepsToday.allSeconds}, all steps = ${stepsToday.allSteps}"
		)
		prefs().phoneActiveSteps.setValue(stepsToday.activeSteps)
		prefs().phoneAllSteps.setValue(stepsToday.allSteps)
		Timber.d("Bootstep counter = ${prefs().phoneAllSteps}, all steps = ${stepsToday.allSteps}")
		saveDailyActivity(
			stepsToday.activeSeconds,
			stepsToday.activeSteps,
			stepsToday.allSeconds,
			stepsToday.allSteps,
			TimeUtils.toEpochMillis(stepsToday.timestamp)
		)
	}

	/**
	 * Queues a database row and an upload only when the active time or the total time exceeds the
	 * application's cached value. Example: cached 600 active and 1,200 total, then 600 and 1,260,
	 * is queued because the total grew. The cached values are overwritten in every case.
	 */
	private fun saveDailyActivity(
		minuteTime: Int, minuteSteps: Int,
		totalTime: Int, totalSteps: Int,
		timestampMillis: Long
	) {
		Timber.d("getDailyActivityDuration = ${application.getDailyActivityDuration()}")
		Timber.d("getDailyMovementDuration = ${application.getDailyMovementDuration()}")
		if (minuteTime > application.getDailyActivityDuration()
			|| totalTime > application.getDailyMovementDuration()
		) {
			// The insert and the upload request run on a separate thread; the cached values below
			// are updated without waiting for them.
			thread {
				database.activityDao().insert(
					ActivityDailyDuration(
						activeSeconds = minuteTime,
						activeSteps = minuteSteps,
						allSeconds = totalTime,
						allSteps = totalSteps,
						persisted = false,
						startTime = Timestamp(timestampMillis),
						eventTime = Timestamp(timeManager.now())
					)
				)
				UploadScheduler.uploadActivities(context)
				Timber.d("Update daily steps queued for upload to backend, seconds = ${minuteTime}")
			}
		}
		application.setDailyActivityDuration(minuteTime);
		application.setDailyMovementDuration(totalTime);
		application.setDailyActivitySteps(minuteSteps);
		application.updateDailyMovementStepCounter(totalSteps);
	}

	/**
	 * Rebuilds today's Fit summary from the stored minute rows, counting rows above the threshold
	 * as active. Example: rows of 80 steps and 30 steps at 60 s each give 80 active steps over 60
	 * s and 110 steps over 120 s in total.
	 */
	private fun updateFitDailyStepData() {
		thread {
			database.runInTransaction {
				var totalSteps = 0
				var totalTime = 0
				var activeSteps = 0
				var activeTime = 0
				val detailDao = database.dailyDetailDao()
				val dateString = DateStrings.isoDateString(LocalDate.now())
				for (deet in detailDao.getSessions(dateString)) {
					if (deet.steps > thresAppOpenStepSteps) {
						activeTime += deet.seconds
						activeSteps += deet.steps
					}
					totalTime += deet.seconds
					totalSteps += deet.steps
				}
				val fi = FitStepsData(
					dateString = dateString,
					allSeconds = totalTime,
					allSteps = totalSteps,
					activeSeconds = activeTime,
					activeSteps = activeSteps,
					timestamp = LocalDateTime.now(),
				)
				Timber.d("Update fitstepdata with = $fi")
				detailDao.insertDetails(
					fi
				)
				// Only the active steps are mirrored into the preferences; the summary row holds
				// the rest.
				prefs().fitActiveSteps.setValue(activeSteps)
			}
		}
	}

	/**
	 * Without Fit permissions for the cached account, tracking is turned off and nothing is read.
	 */
	private fun checkFitLogin() {
		val ac = GoogleSignIn.getLastSignedInAccount(context)
		if (!GoogleSignIn.hasPermissions(ac, fitOptions)) {
			prefs().fitTrackingEnabled.setValue(false)
			Timber.w("Not logged into Fitness anymore")
		} else if (ac != null) {
			// The chain runs in a fixed order: the daily total, then the minute buckets, then
			// aggregation on a new thread. The summary is rebuilt every time, but it is pushed
			// into the daily activity only when isFitReadAllowed holds.
			readFitDailySteps(ac, {
				readFitStepBuckets(ac, {
					thread {
						// Always store latest day bucket values in timeline cache
						updateFitDailyStepData()
						if (isFitReadAllowed()) {
							syncFitDaily()
						}
					}
				})
			})
		}
	}

	object FitErrorLogger: Consumer<Throwable> {
		override fun accept(t: Throwable) {
			Timber.e(t, "Failed to query for FIT data")
		}
	}

	/**
	 * Returns a Fit config client for the cached account, or null when no account is signed in.
	 */
	fun getFitClient(): ConfigClient? {
		val ac = GoogleSignIn.getLastSignedInAccount(context)
		if(ac != null) {
			return Fitness.getConfigClient(context, ac)
		} else {
			return null
		}
	}

	// The names the application calls these by
	fun connect() = signInToFit()
	/**
	 * Each of these names forwards to the matching method above without changing its behaviour.
	 */
	fun disconnect() = signOutFromFit()
	fun resetDaily() = resetDetectionCount()
	fun readFitData() = triggerFitRead()
	fun readPhoneData() = triggerPhoneRead()
	fun startPhoneSensor() = startStepTracking()
	fun hasFitPermission(activity: Activity) = hasFitPermissions()
	fun hasActivityPermission(context: Context) = hasPermissions(context)
	fun requestActivityPermission(activity: Activity) = requestActivityRecognition(activity)
	fun getFitConfiguration() = getFitClient()
	fun isFitEnabled() = prefs().fitTrackingEnabled.value
	/**
	 * Reports whether the device declares a hardware step counter; it does not check whether a
	 * listener is registered.
	 */
	fun isStepCounterAvailable() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)

	/**
	 * Unregisters both sensor listeners and clears the references, so a later startSensors
	 * registers fresh listeners. The polling subscriptions stay active.
	 */
	fun stopPhoneSensor() {
		val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		detectorListener?.let { sm.unregisterListener(it) }
		counterListener?.let { sm.unregisterListener(it) }
		detectorListener = null
		counterListener = null
	}
}
