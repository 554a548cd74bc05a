/*
 * Sets up the app at process start and then keeps today's figures up to date. Screen time and
 * pickups come from screen on, off and unlock callbacks, steps and battery from Bluetooth
 * trackers, activity from the phone sensor and alarm-driven reads, and config, URLs and user data
 * from the backend. Daily totals live in preferences and are mirrored into LiveData,
 * notifications, widgets, a stat history table and queued screen events. Backend polls run from
 * three throttled subjects that callers fire. onCreate must set instance and preferences before
 * the repositories, and the repositories before the notification manager is first used.
 */
package com.jalvetix.balance

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.webkit.WebSettings
import androidx.core.app.NotificationCompat
import androidx.core.provider.FontRequest
import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig
import androidx.lifecycle.MutableLiveData
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import app.ble.DeviceData
import app.ble.isoString
import app.ble.toIsoDateString
import com.google.android.gms.fitness.ConfigClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.account.model.User
import com.jalvetix.balance.activityband.ConnectionState
import com.jalvetix.balance.activityband.PairingStatus
import com.jalvetix.balance.challenge.ChallengeRepositoryImpl
import com.jalvetix.balance.challenge.ChallengeService
import com.jalvetix.balance.common.Preferences
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.common.batteryOptimizationState
import com.jalvetix.balance.common.bytesForHuman
import com.jalvetix.balance.common.deviceName
import com.jalvetix.balance.common.getLanguage
import com.jalvetix.balance.common.isApplicable
import com.jalvetix.balance.common.isUsingTracker
import com.jalvetix.balance.common.logErrorResponse
import com.jalvetix.balance.common.messageSeenId
import com.jalvetix.balance.common.preferences
import com.jalvetix.balance.common.runOnMainThread
import com.jalvetix.balance.common.seenId
import com.jalvetix.balance.config.api.ConfigService
import com.jalvetix.balance.config.model.AppUrl
import com.jalvetix.balance.config.model.AppUrlEntity
import com.jalvetix.balance.config.model.ConfigData
import com.jalvetix.balance.config.model.ConfigResponse
import com.jalvetix.balance.config.model.HelpSection
import com.jalvetix.balance.config.model.MainResponse
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.toAppUrlEntities
import com.jalvetix.balance.config.model.toDatabaseModels
import com.jalvetix.balance.config.model.build
import com.jalvetix.balance.config.model.isActive
import com.jalvetix.balance.config.model.isBlocking
import com.jalvetix.balance.config.model.key
import com.jalvetix.balance.config.model.language
import com.jalvetix.balance.config.model.version
import com.jalvetix.balance.logging.getLogFileUri
import com.jalvetix.balance.data.activeDuration
import com.jalvetix.balance.data.allDuration
import com.jalvetix.balance.data.findActivities
import com.jalvetix.balance.data.findBtDailyStepLog
import com.jalvetix.balance.data.get
import com.jalvetix.balance.data.insert
import com.jalvetix.balance.fitcare.dao.copy
import com.jalvetix.balance.fitcare.dao.findAllTrackerIds
import com.jalvetix.balance.logging.prepare
import com.jalvetix.balance.ui.preferences
import com.jalvetix.balance.ui.scheduleServiceStarter
import com.jalvetix.balance.data.DailyStep
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.data.FitcareDailyStep
import com.jalvetix.balance.data.ScreenEventData
import com.jalvetix.balance.data.ScreenEventType
import com.jalvetix.balance.data.StatHistoryLogItem
import com.jalvetix.balance.data.TrackerStepItem
import com.jalvetix.balance.device.DeviceRepository
import com.jalvetix.balance.device.DeviceRepositoryImpl
import com.jalvetix.balance.device.api.DeviceService
import com.jalvetix.balance.experiment.ExperimentRepositoryImpl
import com.jalvetix.balance.experiment.ExperimentRespository
import com.jalvetix.balance.experiment.ExperimentService
import com.jalvetix.balance.fitness.AlarmHandler
import com.jalvetix.balance.fitness.StepActivityManager
import com.jalvetix.balance.history.HistoryRespository
import com.jalvetix.balance.history.api.HistoryService
import com.jalvetix.balance.logging.InAppLogTree
import com.jalvetix.balance.logging.LogFileManager
import com.jalvetix.balance.notification.NotificationFactory
import com.jalvetix.balance.notification.NotificationManager
import com.jalvetix.balance.report.ScreenEventUploader
import com.jalvetix.balance.service.ActivityRecognizedReceiver
import com.jalvetix.balance.social.GroupRepositoryImpl
import com.jalvetix.balance.social.GroupRespository
import com.jalvetix.balance.social.GroupService
import com.jalvetix.balance.tracker.TrackerManager
import com.jalvetix.balance.tracker.TrackerScanner
import com.jalvetix.balance.tracker.model.Tracker
import com.jalvetix.balance.fitcare.dao.TrackerBatteryHistoryData
import com.jalvetix.balance.tracker.model.TrackerDailyData
import com.jalvetix.balance.tracker.model.TrackerId
import com.jalvetix.balance.util.DeviceInfo
import com.jalvetix.balance.util.DisplayStateProvider
import com.jalvetix.balance.util.RepeatingTicker
import com.jalvetix.balance.util.ScreenHandler
import com.jalvetix.balance.util.SystemClock
import com.jalvetix.balance.util.Ticker
import com.jalvetix.balance.util.getDiskUsage
import com.jalvetix.balance.widget.BalanceAppWidget
import com.jalvetix.balance.widget.BalanceAppWidget1x1
import com.jalvetix.balance.widget.DailyStepsAppWidget
import com.jalvetix.balance.widget.PickupAppWidget
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.sql.Timestamp
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.jetbrains.anko.runOnUiThread
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit
import android.app.Application
import android.text.format.DateUtils
import com.jalvetix.balance.data.ActivityDailyDuration
import com.jalvetix.balance.data.BtStepLog
import com.jalvetix.balance.data.FitcareStepDetails
import com.jalvetix.balance.data.FitcareSteps
import com.jalvetix.balance.fitcare.dao.DateStepData
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.fitcare.dao.PeriodStepData
import com.jalvetix.balance.fitcare.dao.StepDao
import com.jalvetix.balance.fitcare.dao.StepDetailsData
import com.jalvetix.balance.report.UploadScheduler
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.functions.Consumer
import timber.log.Timber
import javax.inject.Inject

/**
 * The single Application object, which also hands WorkManager its configuration. Its companion
 * instance points here once onCreate has run. Most daily state is stored in preferences, so
 * counters survive process restarts, while the LiveData fields below only mirror those values for
 * observers.
 */
open class JalvetixApplication : MultiDexApplication(), Configuration.Provider {

    /**
     * Opened on first access and shared by every background thread below. The repositories reach
     * it through instance.database, which is the same object.
     */
    val database by lazy { Database.getInstance(this) }
    /**
     * Minute counters for the UI. Starting them at 0 lets the ...Value() readers return 0 before
     * the first post. They are filled with setValue at construction, which runs on the main thread
     * for an Application.
     */
    private val currentActiveMinutes = MutableLiveData<Int>().apply { setValue(0) }
    private val currentMovementMinutes = MutableLiveData<Int>().apply { setValue(0) }
    private val currentScreenTimeMinutes = MutableLiveData<Int>().apply { setValue(0) }

    /**
     * Step counts as last posted. updateDailyMovementStepCounter compares each new count against
     * dailyMovementSteps to tell when the user last moved.
     */
    private val dailyMovementSteps = MutableLiveData<Int>().apply { setValue(0) }
    private val dailyActiveSteps = MutableLiveData<Int>().apply { setValue(0) }
    /**
     * Mirror of preferences.dailyPickups. setScreenCounter writes both, and updateDurationsForDay
     * reads this one into the stat history.
     */
    private val dailyPickups = MutableLiveData<Int>().apply { setValue(0) }

    private val bluetoothEnabled = MutableLiveData<Boolean>().apply { setValue(false) }
    /**
     * Unlike its neighbours it has no starting value, so observers get nothing until
     * checkActivityPermission posts after a screen on.
     */
    private val activityPermissionNeeded = MutableLiveData<Boolean>()
    private val fitnessPermissionNeeded = MutableLiveData<Boolean>().apply { setValue(false) }
    private val locationPermissionNeeded = MutableLiveData<Boolean>().apply { setValue(false) }

    /**
     * Driven by updateTrackerStatus from the failed-sync count and the Bluetooth state. It is
     * forced back to NotPaired when trackers are unpaired or the phone tracker is chosen.
     */
    private val trackerPairingState =
        MutableLiveData<PairingStatus>().apply { setValue(PairingStatus.NotPaired) }
    /**
     * Set by animateTrackerConnecting and stopTrackerAnimation from the tracker status callback:
     * Connecting while a link is being made, Synchronized once it ends.
     */
    private val trackerConnectionState =
        MutableLiveData<ConnectionState>().apply { setValue(ConnectionState.Disconnected) }

    /**
     * One clock for this class, the tracker manager, the notification manager and the alarm
     * handler, so all of them read the time from the same source. ScreenHandler gets its own
     * instance instead.
     */
    private val clock = SystemClock()

    /**
     * Built on first use. setupCompanionDevices starts it, and the polling, busy check and
     * unpairing calls reuse that same instance.
     */
    private val trackerManager by lazy { TrackerManager(this, database, clock) }

    /**
     * Built on first use from experimentRespository, which initRespositories assigns, so nothing
     * may touch this before that call. The first-launch daily reset in onCreate is its earliest
     * use.
     */
    private val notificationManager by lazy {
        NotificationManager(
            baseContext,
            NotificationFactory(baseContext),
            experimentRespository,
            clock
        )
    }

    /**
     * Trigger subjects for the throttled polls. This one drives user data (setupConfigPolling),
     * userPresentSubject drives config and URLs (setupBackendPolling), and screenOnSubject drives
     * tracker reads. As BehaviorSubjects they replay the latest trigger to a new subscriber, so a
     * trigger fired before subscribing still starts one poll.
     */
    private val trackerSyncSubject = BehaviorSubject.create<Unit>()
    private val userPresentSubject = BehaviorSubject.create<Unit>()
    private val screenOnSubject = BehaviorSubject.create<Unit>()

    // Repositories
    lateinit var historyRespository: HistoryRespository
    /**
     * All four are assigned in initRespositories. Because they are lateinit, reading any of them
     * earlier throws.
     */
    lateinit var groupRespository: GroupRespository
    lateinit var experimentRespository: ExperimentRespository
    lateinit var deviceRespository: DeviceRepository

    lateinit var challengeRespository: ChallengeRepositoryImpl

    // Logging
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Created in setupScreenHandler. It is told about every screen on, off and user-present event
     * before this class handles that event.
     */
    private lateinit var screenHandler: ScreenHandler
    private lateinit var inAppLogTree: InAppLogTree

    // Activity
    private lateinit var stepActivityManager: StepActivityManager
    private lateinit var alarmHandler: AlarmHandler
    /**
     * Kept so setupActivityRecognitionClient can refuse a second request while the last one is
     * still pending.
     */
    private var activityRecognitionTask: Task<Void>? = null
    private var trackerScanner: TrackerScanner? = null
    /**
     * Set when the movement step count rises. clearLatestMovement drops it once the notification
     * manager reports its movement reminder check handled.
     */
    private var lastMovementTimestamp: LocalDateTime? = null
    /**
     * Set at each screen on. While it is non-null, each refresh asks for a long-session notice. It
     * is cleared once the notification manager returns true, so that check stops until the next
     * screen on.
     */
    private var lastScreenTimestamp: LocalDateTime? = null
    /**
     * Both stay null when onCreate stops early for a blocking message. Every start and stop call
     * on them is null-safe, so ticking is then simply off.
     */
    private var screenOnTick: Ticker? = null
    private var screenMinuteTick: Ticker? = null

    /**
     * One handle per backend call. Each handle is cleared when its call succeeds; on error it
     * still holds the finished subscription.
     */
    private var versionDisposable: Disposable? = null
    private var configDisposable: Disposable? = null
    private var appUrlsDisposable: Disposable? = null
    private var userDisposable: Disposable? = null
    private var awaitingDisposable: Disposable? = null
    private var userPollDisposable: Disposable? = null
    private var backendDisposable: Disposable? = null
    private var trackerPollDisposable: Disposable? = null

    /**
     * True between a screen on that found the keyguard locked and the matching unlock or screen
     * off. onScreenUserPresent then runs the deferred handleScreenOn.
     */
    private var screenWaitingForUserPresent = false
    /**
     * Marks a screen-on session that handleScreenOn has counted. handleScreenOff ignores any off
     * without it, so a screen that lit up and went dark while still locked adds no screen time.
     */
    private var screenOnFlag = false
    /**
     * True only during the ten-second wait in handleBluetoothDisabled. While it is set, a
     * Bluetooth-on event leaves the off notification for the delayed check to decide.
     */
    private var bluetoothReceiverActive = false

    /**
     * Start-up order matters. The instance must be set before initRespositories reads
     * instance.database, and preferences must be ready before logging prints them. Repositories
     * must exist before the first daily reset builds the notification manager. Everything after
     * the isBlocked check runs only when the app is not blocked.
     */
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        instance = this
        // ThreeTen must have its time-zone data loaded before the first LocalDate or LocalDateTime
        // call below.
        initDateTime()
        initPreferences()
        initLoggingAndAnalytics()
        setupScreenHandler()
        initRespositories()
        // A launch count of 0 marks the first start. Counters are zeroed first. Then an already
        // stored screen-on time is turned into screen seconds: 10:00 stored and now 10:30 adds
        // 1800 s. Otherwise counting starts from now.
        if (isFirstLaunch()) {
            incrementLaunchCount()
            resetDailyCounters()
            if (preferences.screenOnMillis.get() > 0L) {
                migrateScreenDuration()
            } else {
                val millis = clock.now()
                preferences.screenOnMillis.set(millis)
                Timber.d(
                    "screen setting screenOnMillis to %s in onCreate at first app start",
                    TimeUtils.formatDateTime(millis)
                )
            }
        } else {
            // Later launches increment the launch count as well.
            incrementLaunchCount()
        }
        // An empty run date would make isFirstRunToday trigger a full daily reset on the first
        // tick. Storing today here treats this start as already run today.
        if (preferences.latestRunDate.isEmpty()) {
            val today = TimeUtils.dateString(clock.now())
            Timber.d("latestRunDate, latest is empty. Set to %s", today)
            preferences.latestRunDate.set(today)
        }

        // The publish calls push stored counts into LiveData before any screen observes them.
        // setupTrackerPolling runs before setupActivityTracker, which may enable trackers and call
        // it again.
        storeOnboardingToken()
        initDeviceInfo()
        publishActiveSteps()
        publishMovementSteps()
        publishPickups()
        setupTrackerPolling()
        setupActivityTracker()
        setupActivityTracker2()
        initEmojiCompat()
        // Runs on a background thread. It fills the help URLs from rows saved by an earlier run.
        loadAppConfigFromDatabase()

        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // A blocking modal message stops start-up here. No tickers, alarm, backend polls or
        // challenge sync are set up.
        if (isBlocked()) {
            return
        }

        setupTickHandlers()
        setupAlarmHandler()
        setupConfigPolling()
        setupBackendPolling()
        setupChallenges()

        // If the process starts while a display is already on, that session is treated as a fresh
        // screen on. Counting restarts from now, an ON event is queued, and one pickup is added.
        if (isInteractive()) {
            screenOnFlag = true
            val lastMillis = clock.now()
            preferences.screenOnMillis.set(lastMillis)
            preferences.heartbeatMillis.set(lastMillis)
            lastScreenTimestamp = LocalDateTime.now()
            scheduleScreenOnEvent()
            Timber.d("screen setting screenOnMillis to %s in onCreate", TimeUtils.formatDateTime(lastMillis))
            Timber.d(
                "dailyActivityDuration = %s, dailyScreenDuration = %s",
                dailyActivityDurationValue() / 60,
                dailyScreenDurationValue() / 60
            )
            val today = TimeUtils.dateString(lastMillis)
            Timber.d(
                "nowDateString = %s, latestScreenDurationUpdateDate = %s",
                today,
                preferences.latestScreenDurationUpdateDate
            )
            // When the last recorded screen-duration date is not today, every daily duration and
            // the pickup count are zeroed before this start is counted. A value of 0 always passes
            // the only-increase rule of the duration setters.
            if (preferences.latestScreenDurationUpdateDate.get() != today) {
                preferences.latestScreenDurationUpdateDate.set(today)
                setScreenCounter(0)
                setDailyScreenDuration(0)
                setDailyMovementDuration(0)
                setDailyActivityDuration(0)
                Timber.d("reset daily*Durations")
            }
            // Counts this start as one pickup, on top of the count that may have just been reset.
            setScreenCounter(preferences.dailyPickups.get() + 1)
            // Durations are stored in seconds and shown in whole minutes, so 754 s posts 12.
            updateDailyScreenMinutes2(dailyScreenDurationValue() / 60)
            updateDailyMovementMinutes2(dailyMovementDurationValue() / 60)
            updateDailyActivityMinutes2(dailyActivityDurationValue() / 60)
            // Starts the per-tick refresh and the five-minute heartbeat for this already running
            // session.
            tickHandlers()
        }
        logDiskUsage()
    }

    open fun initDateTime() {
        AndroidThreeTen.init(this)
    }

    private fun initPreferences() {
        Preferences.init(baseContext)
    }

    /**
     * REPORTING_ENABLED switches the log tree's reporting and crash collection. Analytics
     * collection is always on, but the two analytics events in this class are only sent when
     * reporting is on.
     */
    private fun initLoggingAndAnalytics() {
        val reportingEnabled = AppConfig.REPORTING_ENABLED
        inAppLogTree = InAppLogTree(this, reportingEnabled)
        LogFileManager.prepare()
        Timber.plant(inAppLogTree)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(reportingEnabled)
        Timber.d("Running on %s/%s/%s", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL)
        Timber.d("App version = %s", DeviceInfo.appVersion)
        Timber.d("Device id = %s", preferences.deviceId)
        Timber.d("Battery optimization = %s", batteryOptimizationState(this))
        // Logs every stored preference, in sorted order, once per process start.
        for (entry in preferences.allAsStrings.sorted()) {
            Timber.d("Preferences: %s", entry)
        }
    }

    private fun setupScreenHandler() {
        // ScreenHandler receives its own SystemClock instance rather than the shared clock field.
        screenHandler = ScreenHandler(
            SystemClock(),
            DisplayStateProvider(baseContext),
            preferences
        )
    }

    /**
     * Each repository is given its service API and the shared database. instance.database works
     * here only because onCreate set instance just before this call.
     */
    private fun initRespositories() {
        historyRespository =
            HistoryRespository(HistoryService.getInstance().api(), instance.database.statHistoryDao())
        experimentRespository = ExperimentRepositoryImpl(
            clock,
            ExperimentService.getInstance().api(),
            instance.database
        )
        groupRespository = GroupRepositoryImpl(GroupService.getInstance().api(), instance.database)

        deviceRespository = DeviceRepositoryImpl(
            DeviceService.create().api(),
            instance.database
        )
        challengeRespository = ChallengeRepositoryImpl(
            database,
            ChallengeService.getInstance()
        )
    }

    private fun storeOnboardingToken() {
        // Writes the token from resources only when none is stored, so a stored value is never
        // overwritten.
        if (preferences.onboardingToken.isEmpty()) {
            preferences.onboardingToken.set(getString(R.string.onboarding_token))
        }
    }

    private fun initDeviceInfo() {
        // Copies the stored identity into DeviceInfo. userAgent stays unset until the background
        // thread in loadLanguageTag finishes.
        DeviceInfo.clientId = preferences.clientId.get()
        DeviceInfo.languageCode = preferences.languageCode.get()
        DeviceInfo.deviceName = deviceName(this)
        DeviceInfo.token = preferences.authToken.get()
        loadLanguageTag { userAgent -> DeviceInfo.userAgent = userAgent }
        // With this handler, RxJava errors that reach no subscriber are logged instead of going to
        // the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { error -> Timber.e(error, "Unhandled RxJava error") }
    }

    /**
     * Reads the default WebView user agent on a new thread. Any exception gives the literal N/A,
     * and the callback runs on that same thread.
     */
    private fun loadLanguageTag(callback: (String) -> Unit) = thread {
        val userAgent = try {
            WebSettings.getDefaultUserAgent(baseContext)
        } catch (exception: Exception) {
            Timber.e(exception, "Failed to call getDefaultUserAgent")
            "N/A"
        }
        Timber.d("Got user agent = %s", userAgent)
        callback(userAgent)
    }

    private fun setupTrackerPolling() {
        Timber.d("setupTrackerQuerying")
        // Nothing is subscribed while trackers are disabled. onTrackerPaired and
        // setupActivityTracker call this again once they enable them.
        if (!preferences.trackersEnabled.get()) {
            Timber.d("No trackers setup")
            return
        }
        // Disposing the old subscription first keeps a single poller, even though several paths
        // call this method.
        trackerPollDisposable?.dispose()
        // throttleFirst lets the first trigger through and drops the rest for a minute: triggers
        // at 0 s, 20 s and 70 s poll twice, at 0 s and 70 s. The poll runs on the thread that
        // fired the trigger.
        trackerPollDisposable = screenOnSubject
            .throttleFirst(1L, TimeUnit.MINUTES)
            .subscribe({
                Timber.d("reading from tracker, on thread = %s", Thread.currentThread().name)
                pollTrackerSteps()
            }, { error -> Timber.e(error, "Tracker polling failed") })
    }

    private fun setupConfigPolling() {
        // Assigned once from onCreate. This subscription loads user data, and any trigger within
        // three minutes of one that passed is dropped.
        userPollDisposable = trackerSyncSubject
            .throttleFirst(3L, TimeUnit.MINUTES)
            .subscribe({
                Timber.d(
                    "reading from backend, user data on thread = %s",
                    Thread.currentThread().name
                )
                fetchUserDataFromBackend()
            }, { error -> Timber.e(error, "User data polling failed") })
    }

    private fun setupBackendPolling() {
        // Config and app URLs are fetched together, at most once per five minutes of triggers.
        backendDisposable = userPresentSubject
            .throttleFirst(5L, TimeUnit.MINUTES)
            .subscribe({
                Timber.d(
                    "reading from backend, config data on thread = %s",
                    Thread.currentThread().name
                )
                loadAppConfiguration()
                loadAppUrls()
            }, { error -> Timber.e(error, "Config polling failed") })
    }

    open fun setupTickHandlers() {
        // The screen tick uses RepeatingTicker's own default interval. The second ticker records a
        // screen-time heartbeat every five minutes.
        screenOnTick = RepeatingTicker { onScreenTick() }
        screenMinuteTick = RepeatingTicker(TimeUnit.MINUTES.toMillis(5L)) { queueScreenTimeUpload() }
    }

    /**
     * Each alarm reads activity data, and readActivityData schedules the next alarm, so the chain
     * keeps going as long as alarms fire.
     */
    open fun setupAlarmHandler() {
        val newAlarmHandler = AlarmHandler(baseContext, clock)
        newAlarmHandler.setOnAlarm {
            Timber.d("Alarm invoked from alarm handler")
            readActivityData()
        }
        newAlarmHandler.scheduleAlarm()
        alarmHandler = newAlarmHandler
    }

    private fun setupActivityTracker2() {
        // stepActivityManager must exist before refreshDailyData calls fetchChallenges and before
        // any permission query reaches it.
        stepActivityManager = StepActivityManager(this, this, clock, database)
        startPhoneSensorIfPermitted()
    }

    private fun setupActivityTracker() {
        // A blocked app skips tracker start-up entirely.
        if (isBlocked()) {
            Timber.d("Do not intialize tracker")
            return
        }
        // After migration, only the tracker manager is started. Before migration, a stored band
        // name moves that band's daily steps into the tracker tables, turns the phone tracker off
        // and enables trackers. With no band name nothing changes, and the check repeats at the
        // next launch.
        if (preferences.trackerMigrated.get()) {
            setupCompanionDevices()
            return
        }
        val trackerName = preferences.pairedActivityBandName.get()
        if (trackerName != null) {
            preferences.usePhoneTracker.set(false)
            val today = TimeUtils.dateString(clock.now())
            // The migration runs on its own thread, and nothing below waits for it.
            thread { database.trackerStepDao().migrateDaily(trackerName, today) }
            Timber.d("setupActivityTracker, thread = %s", Thread.currentThread().name)
            preferences.trackersEnabled.set(true)
            setupTrackerPolling()
            setupCompanionDevices()
            preferences.trackerMigrated.set(true)
        }
    }

    private fun setupCompanionDevices() {
        // On Android O and later, the companion device associations are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val companionDeviceManager =
                baseContext.getSystemService(Context.COMPANION_DEVICE_SERVICE) as CompanionDeviceManager
            val associations = companionDeviceManager.associations
            Timber.d("number of paired trackers = %s", associations.size)
            associations.forEach { trackerAddress ->
                Timber.d(trackerAddress)
            }
        }
        Timber.d("setupActivityTracker, thread = %s", Thread.currentThread().name)
        // Two callbacks are passed. The first receives each tracker's steps, battery level and
        // per-minute details; the second receives connection state changes.
        trackerManager.start(
            { tracker: Tracker, time: Long, batteryLevel: Int, steps: Int, details: List<Pair<Date, List<Int>>> ->
                Timber.d("received %s steps from %s at %s", steps, tracker.name, TimeUtils.formatDateTime(time))
                Timber.d("received step details from %s: %s", tracker.name, details)
                Timber.d(
                    "received battery level = %s from %s, thread = %s",
                    batteryLevel,
                    tracker.name,
                    Thread.currentThread().name
                )
                // A negative battery level is stored neither in preferences nor in history, while
                // the steps below are still stored.
                if (batteryLevel >= 0) {
                    storeBatteryLevel(tracker, batteryLevel)
                }
                storeBleTrackerSteps(tracker, time, steps)
                storeStepDetails(tracker, batteryLevel, details)
                for ((date, minuteSteps) in details) {
                    Timber.d("received with step detail %s = %s %s", date, minuteSteps.size, minuteSteps)
                }
            },
            { tracker: Tracker?, state: ConnectionState ->
                Timber.d(
                    "status update, state = %s, tracker = %s, thread = %s",
                    state,
                    tracker?.name,
                    Thread.currentThread().name
                )
                // A null tracker together with Closed marks the end of a poll round. Status from
                // inactive trackers is ignored, so it cannot change the failed-sync count.
                if (tracker == null && state == ConnectionState.Closed) {
                    Timber.d("Finished polling trackers")
                } else if (tracker != null && !tracker.isActive) {
                    Timber.d("Inactive tracker = %s, ignored status", tracker.name)
                } else {
                    // Failed syncs: Connecting keeps the count, Disconnected resets it to 0,
                    // FailedToConnect adds one, and other states keep it. Two failures give 2
                    // (LastSyncFailed), a third gives 3 (LastThreeSyncsFailed), and the next
                    // normal disconnect gives 0.
                    val failedSyncs = preferences.trackerFailedSyncs.get()
                    val newFailedSyncs = when (state) {
                        ConnectionState.Connecting -> {
                            animateTrackerConnecting()
                            failedSyncs
                        }
                        ConnectionState.Disconnected -> {
                            stopTrackerAnimation()
                            0
                        }
                        ConnectionState.FailedToConnect -> {
                            stopTrackerAnimation()
                            failedSyncs + 1
                        }
                        else -> failedSyncs
                    }
                    updateTrackerStatus(newFailedSyncs)
                    preferences.trackerFailedSyncs.set(newFailedSyncs)
                }
            }
        )
        // With a band paired, its stored failed-sync count restores the status from a background
        // thread. If Bluetooth is off, the notification is shown right away.
        val address = preferences.pairedActivityBandAddress.get()
        if (address != null) {
            thread {
                val tracker = database.trackerDao().getByAddress(address)
                if (tracker != null) {
                    updateTrackerStatus(tracker.failedSyncCount)
                }
            }
            if (!isBluetoothEnabled()) {
                notificationManager.showBluetoothOffNotification()
                setPairingState(PairingStatus.BleOff)
            }
        }
    }

    /**
     * The listener is set before syncing so that even the first sync produces one notification per
     * synced challenge.
     */
    private fun setupChallenges() {
        challengeRespository.setResultListener { challengeEvent ->
            if (challengeEvent is ChallengeRepositoryImpl.ChallengeEvent.ChallengesSynced) {
                challengeEvent.data.forEach {
                    notificationManager.showChallengeNotification(it)
                }
            }
        }
        challengeRespository.syncChallenges()
        challengeRespository.syncChallengeResults()
    }

    private fun initEmojiCompat() {
        // Emoji fonts come from the downloadable-fonts provider, checked against the certificate
        // array resource. A failure is only logged.
        val fontRequest = FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            "Noto Color Emoji Compat",
            R.array.com_google_android_gms_fonts_certs
        )
        val config: EmojiCompat.Config = FontRequestEmojiCompatConfig(this, fontRequest)
        config.registerInitCallback(object : EmojiCompat.InitCallback() {
            override fun onInitialized() {
                Timber.d("EmojiCompat initialized")
            }

            override fun onFailed(throwable: Throwable?) {
                Timber.e(throwable, "EmojiCompat initialization failed")
            }
        })
        EmojiCompat.init(config)
    }

    private fun loadAppConfigFromDatabase() {
        // Both reads run on a new thread. The help URLs are refreshed only when getLanguage
        // returns a language.
        thread {
            val configData = database.configDao().getConfig()
            if (configData != null) {
                onConfigDataLoaded(configData)
            } else {
                Timber.d("No config in database")
            }
            val language = getLanguage(baseContext)
            if (language != null) {
                storeHelpUrls(database.configDao().getAppUrls(language))
            }
        }
    }

    private fun onConfigDataLoaded(configData: ConfigData) {
    }

    /**
     * Adds the time since the stored screen-on time to today's screen seconds, then moves
     * screen-on to now so the same span is not counted twice.
     */
    private fun migrateScreenDuration() {
        val now = clock.now()
        val seconds = TimeUnit.MILLISECONDS.toSeconds(now - preferences.screenOnMillis.get()).toInt()
        Timber.d("migrating, now = %s", TimeUtils.formatDateTime(now))
        Timber.d("migrating, last screen on = %s", TimeUtils.formatDateTime(preferences.screenOnMillis.get()))
        Timber.d("migrating, adding %s seconds to dailyScreenDuration", seconds)
        setDailyScreenDuration(dailyScreenDurationValue() + seconds)
        preferences.screenOnMillis.set(now)
    }

    private fun incrementLaunchCount() {
        val launchCount = preferences.launchCount
        launchCount.set(launchCount.get() + 1L)
    }

    open fun isFirstLaunch(): Boolean {
        // onCreate asks this before incrementing, so only the very first start sees 0.
        return preferences.launchCount.get() == 0L
    }

    private fun pollTrackerSteps() {
        // Polls only with trackers enabled, Bluetooth on and no sync running. stopTrackerPolling
        // is called before the new poll round starts.
        if (preferences.trackersEnabled.get() && isBluetoothEnabled() && !isTrackerBusy()) {
            stopTrackerPolling()
            pollTrackers()
            if (isUsingTracker()) {
                updateTrackerStatus(preferences.trackerFailedSyncs.get())
            }
        }
    }

    private fun isTrackerBusy(): Boolean {
        return trackerManager.isSyncing()
    }

    /**
     * A device without a Bluetooth adapter counts as disabled.
     */
    fun isBluetoothEnabled(): Boolean {
        val bluetoothManager =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val defaultAdapter = bluetoothManager.adapter
        return defaultAdapter != null && defaultAdapter.isEnabled
    }

    private fun isBluetoothDisabled(): Boolean {
        return !isBluetoothEnabled()
    }

    private fun handleBluetoothDisabled() {
        // Waits ten seconds before showing the Bluetooth-off notice, so a quick off and on shows
        // nothing. Handler() binds to the calling thread's Looper, so this must run on a thread
        // that has one, such as the main thread.
        bluetoothReceiverActive = true
        Handler().postDelayed({
            bluetoothReceiverActive = false
            if (isBluetoothEnabled()) {
                Timber.d("bluetooth is enabled again, don't show notification")
            } else {
                Timber.d("bluetooth is still disabled, show notification")
                setPairingState(PairingStatus.BleOff)
                notificationManager.showBluetoothOffNotification()
            }
        }, 10000L)
    }

    fun onBluetoothStateChanged(state: Int) {
        // Bluetooth changes matter only with trackers enabled. Intermediate states such as turning
        // on or turning off are ignored.
        if (!preferences.trackersEnabled.get()) {
            return
        }
        Timber.d("received state = %s, current state BLE enabled = %s", state, isBluetoothEnabled())
        if (state == BluetoothAdapter.STATE_OFF) {
            stopTrackerPolling()
            handleBluetoothDisabled()
            bluetoothEnabled.postValue(false)
        } else if (state == BluetoothAdapter.STATE_ON) {
            // Turning Bluetooth on starts a poll at once and removes the off notification. During
            // the ten-second wait the notification is left alone, and the delayed check then sees
            // Bluetooth on and skips the notice.
            pollTrackers()
            if (!bluetoothReceiverActive) {
                Timber.d("bluetooth state change, remove notification, state = %s", state)
                notificationManager.removeBluetoothNotification()
            }
            bluetoothEnabled.postValue(true)
        }
    }

    private fun setPairingState(state: PairingStatus) {
        trackerPairingState.postValue(state)
    }

    private fun updateTrackerStatus(failedSyncs: Int) {
        // Runs on the main thread. Bluetooth off overrides the count; otherwise 0 failed syncs is
        // LastSyncSuccessful, 1 or 2 is LastSyncFailed, and 3 or more is LastThreeSyncsFailed.
        runOnMainThread {
            val state = if (isBluetoothDisabled()) {
                PairingStatus.BleOff
            } else if (failedSyncs == 0) {
                PairingStatus.LastSyncSuccessful
            } else if (failedSyncs < 3) {
                PairingStatus.LastSyncFailed
            } else {
                PairingStatus.LastThreeSyncsFailed
            }
            setPairingState(state)
        }
    }

    private fun animateTrackerConnecting() {
        Timber.d("Animate tracker icon if screen is on")
        trackerConnectionState.postValue(ConnectionState.Connecting)
    }

    private fun stopTrackerAnimation() {
        Timber.d("Animate tracker icon, STOP!")
        trackerConnectionState.postValue(ConnectionState.Synchronized)
    }

    private fun storeBatteryLevel(tracker: Tracker, batteryLevel: Int) {
        // Only the paired band's battery is kept in preferences. Every tracker gets a history row
        // dated by the current time, not by the sample time.
        if (tracker.address == preferences.pairedActivityBandAddress.get()) {
            preferences.pairedActivityBandBattery.set(batteryLevel)
        }
        val now = clock.now()
        val day = TimeUtils.dateString(now)
        Timber.d(
            "storing battery level %s for date = %s for device = %s with timestamp = %s",
            batteryLevel,
            day,
            tracker.name,
            TimeUtils.formatDateTime(now)
        )
        val batteryItem = TrackerBatteryHistoryData(day, tracker.name, batteryLevel, Timestamp(now))
        Timber.d("steps: Inserting battery level item = %s", batteryItem)
        database.trackerBatteryDao().insert(batteryItem)
    }

    private fun storeStepDetails(
        tracker: Tracker,
        batteryLevel: Int,
        details: List<Pair<Date, List<Int>>>
    ) {
        Timber.d(
            "tracker steps details size = %s for device = %s, deviceAddress = %s",
            details.size,
            tracker.name,
            tracker.address
        )
        // The tracker row's battery is updated only for non-negative levels.
        if (batteryLevel >= 0) {
            database.trackerDao().updateBatteryLevel(tracker.name, batteryLevel)
        }
        // With no details there are no rows to write, but the movement reminder check still runs.
        if (details.isEmpty()) {
            clearLatestMovement()
            return
        }
        val stepDetailsDao = database.trackerStepDetailsDao()
        // All minute rows of one delivery are inserted in a single transaction, so a failure
        // leaves none of them.
        database.runInTransaction {
            for ((date, minuteSteps) in details) {
                stepDetailsDao.insert(tracker.name, date, minuteSteps)
            }
        }
        Timber.d(
            "tracker address = %s, prefs.pairedActivityBandAddress = %s",
            tracker.address,
            preferences.pairedActivityBandAddress
        )
        // Only the paired band drives today's counters. If this is the first event of a new day,
        // the daily reset runs first, and then today's aggregated tracker data is applied.
        if (tracker.address == preferences.pairedActivityBandAddress.get()) {
            val now = clock.now()
            val today = TimeUtils.dateString(now)
            val todayData = stepDetailsDao.getDailyData(today, tracker.name)
            Timber.d("todayString = %s, todayData = %s", today, todayData)
            if (todayData != null) {
                if (isFirstRunToday()) {
                    refreshDailyData()
                }
                updateDailyActivityFromTracker(todayData, now)
                Timber.d("tracker steps details update daily date = %s, step data = %s", today, todayData)
            }
        }
    }

    private fun storeBleTrackerSteps(tracker: Tracker, time: Long, steps: Int) {
        // Samples near midnight are dropped whole: no tracker, daily or history row is written for
        // them.
        if (isCloseToMidnight(time)) {
            Timber.d(
                "storeBleTrackerSteps: Time is too close to midnight. Do not store steps yet (= %s) at %s",
                steps,
                TimeUtils.formatDateTime(time)
            )
            return
        }
        val timestamp = Timestamp(time)
        val day = TimeUtils.dateString(time)
        Timber.d(
            "storeBleTrackerSteps: storing %s steps for date = %s for device = %s with timestamp = %s",
            steps,
            day,
            tracker.name,
            TimeUtils.formatTimestamp(timestamp)
        )
        // Both timestamp columns get the sample time.
        val stepItem = TrackerStepItem(tracker.address, day, tracker.name, steps, timestamp, timestamp)
        Timber.d("storeBleTrackerSteps: Inserting for %s step item = %s", tracker.name, stepItem)
        database.trackerStepDao().insert(stepItem)
        val dateTime = TimeUtils.toLocalDateTime(time)
        // day comes from the sample time, but todayKey comes from the current date, so the daily
        // step row written below is always today's.
        val todayKey = LocalDate.now().isoString()
        Timber.d("storeBleTrackerSteps: Updating fitcare daily steps for %s to %s", tracker.name, steps)
        // Per-tracker daily steps are written for every tracker, before the single-tracker check
        // below.
        database.fitcareDailyStepsDao().insert(
            FitcareDailyStep(day, tracker.name, steps, TimeUtils.toLocalDateTime(time))
        )
        // The daily step row follows this tracker only when it is the only tracker stored or it is
        // the paired one. The row is created on the first sample of the day and updated after
        // that.
        val trackerCount = database.trackerDao().count()
        val isPairedTracker = tracker.address == preferences.pairedActivityBandAddress.get()
        if (trackerCount == 1L || isPairedTracker) {
            val dailyStepDao = database.dailyStepDao()
            Timber.d("storeBleTrackerSteps: steps = %s", steps)
            if (dailyStepDao.get(todayKey) == null) {
                dailyStepDao.insert(DailyStep(todayKey, steps = steps))
            } else {
                dailyStepDao.updateFitcareSteps(todayKey, steps, dateTime)
            }
        }
    }

    // Steps stored close to midnight could end up on the wrong day
    private fun isCloseToMidnight(time: Long): Boolean {
        // Both bounds use today's date, so a sample is skipped when it falls after 23:55 or before
        // 00:05 today. A sample at 23:57 or at 00:03 is skipped; one at 12:00 is kept.
        val before = LocalDateTime.of(LocalDate.now(), LocalTime.of(23, 55))
        val after = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 5))
        val timestamp = TimeUtils.toLocalDateTime(time)
        Timber.d("store steps timestamp = %s", timestamp)
        Timber.d("store steps before = %s", before)
        Timber.d("store steps after = %s", after)
        return timestamp.isAfter(before) || timestamp.isBefore(after)
    }

    private fun updateDailyActivityFromTracker(todayData: TrackerDailyData, timestamp: Long) {
        Timber.d(
            "updateDailyActivity, all steps = %s, thread = %s",
            todayData.steps,
            Thread.currentThread().name
        )
        // The tracker's total steps go to the movement counter, and its active steps go to the
        // active counter.
        setDailyActivityCounter(todayData.steps)
        setActiveTimeCounter(todayData.activeSteps)
        // Durations only grow from tracker data. For example, 25 active minutes give 1500 s, which
        // replaces a stored 1200 s and posts 25 minutes, while a stored 1800 s stays as it is.
        val activitySeconds = todayData.activeMinutes * 60
        if (activitySeconds > dailyActivityDurationValue()) {
            setDailyActivityDuration(activitySeconds)
            // runOnUiThread is the Anko context helper, so the minute LiveData and the
            // notifications are refreshed on the main thread.
            runOnUiThread { updateDailyActivity() }
        }
        val movementSeconds = todayData.movementMinutes * 60
        if (movementSeconds > dailyMovementDurationValue()) {
            setDailyMovementDuration(movementSeconds)
            runOnUiThread { updateMovementFromLastMovement() }
        }
        // The stat history row for the sample's day is rewritten on a new thread with the current
        // screen seconds.
        thread {
            updateDurationsForDay(TimeUtils.dateString(timestamp), dailyScreenDurationValue())
        }
    }

    private fun onScreenTick() {
        Timber.d(
            "Tick!\ninvoke on thread %s, is interactive = %s, isCharging = %s",
            Thread.currentThread().name,
            (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive,
            this.isDeviceCharging()
        )
        // The first tick after midnight performs the daily reset before today's screen time is
        // computed.
        if (isFirstRunToday()) {
            refreshDailyData()
        }
        updateScreenTimeFromLastOn()
        updateWidgets()
        updateNotification()
    }

    private fun isDeviceCharging(): Boolean {
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // Intent. The result is used only for logging in onScreenTick. A plugged value of -1 means
        // no data and counts as not charging.
        val intent = baseContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val usb = plugged == BatteryManager.BATTERY_PLUGGED_USB
        val ac = plugged == BatteryManager.BATTERY_PLUGGED_AC
        val wireless = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
        val batteryLevel = if (intent != null) {
            intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        } else {
            0.0f
        }
        Timber.v("screen: usb charging = %s", usb)
        Timber.v("screen: ac charging = %s", ac)
        Timber.v("screen: wireless charging = %s", wireless)
        Timber.v("screen: battery level = %s", batteryLevel)
        return usb || ac || wireless
    }

    fun setupActivityRecognitionClient() {
        Timber.d("task = %s", activityRecognitionTask)
        Timber.d("complete = %s", activityRecognitionTask?.isComplete)
        val currentActivityRecognitionTask = activityRecognitionTask
        // A request that is still pending is left alone; a completed or missing one allows a new
        // request.
        if (currentActivityRecognitionTask != null && !currentActivityRecognitionTask.isComplete) {
            Timber.w("Already running a Task, task = %s", activityRecognitionTask)
            return
        }
        Timber.d("setupActivityRecognitionClient")
        val activityRecognitionClient = ActivityRecognition.getClient(this)
        // Updates arrive as broadcasts to ActivityRecognizedReceiver every POLL_INTERVAL_MILLIS.
        // FLAG_UPDATE_CURRENT makes repeated requests reuse the same PendingIntent with the new
        // extras.
        val intent = Intent(this, ActivityRecognizedReceiver::class.java)
        intent.action = "com.jalvetix.balance.ACTION_PROCESS_ACTIVITY_RECOGNITION"
        val task = activityRecognitionClient.requestActivityUpdates(
            POLL_INTERVAL_MILLIS,
            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        activityRecognitionTask = task
        Timber.d("task = isComplete %s", task?.isComplete)
    }

    private fun nextSyncTimestamp(): Long {
        // One millisecond after today's start: with the start at 00:00:00.000, this gives
        // 00:00:00.001 and yesterdayTimestamp gives 23:59:59.999. A session crossing midnight is
        // split into an OFF just before midnight and an ON just after.
        return TimeUtils.startOfToday() + 1L
    }

    private fun yesterdayTimestamp(): Long {
        return TimeUtils.startOfToday() - 1L
    }

    private fun resetDailyCounters() {
        Timber.d("setting daily counters to zero")
        // Yesterday's screen seconds and pickups are saved before being zeroed. The midnight
        // branches of queueScreenTimeUpload and handleScreenOffEvents read them back.
        preferences.previousScreenDuration.set(dailyScreenDurationValue())
        preferences.previousPickups.set(preferences.dailyPickups.get())
        preferences.fitMovementSteps.set(0)
        preferences.phoneMovementSteps.set(0)
        // Today's phone steps are counted from the current stored phoneStepCounter reading.
        preferences.phoneStepCounterStart.set(preferences.phoneStepCounter.get())
        setDailyActivityCounter(0)
        setActiveTimeCounter(0)
        // Passing 0 is the only way the activity and movement duration setters accept a smaller
        // value.
        setDailyActivityDuration(0)
        setDailyScreenDuration(0)
        setDailyMovementDuration(0)
        setScreenCounter(0)
        // Marks today as handled, so the date check in onCreate does not reset again.
        preferences.latestScreenDurationUpdateDate.set(TimeUtils.dateString(clock.now()))
        resetNotifications()
        updateDailyScreenMinutes2(0)
        updateDailyActivityMinutes2(0)
        updateDailyMovementMinutes2(0)
        // The daily values on the tracker rows are reset on a new thread.
        thread { database.trackerDao().resetDailyValues() }
    }

    fun resetDailyValues() {
        resetDailyCounters()
    }

    private fun refreshDailyData() {
        // Runs once per day through isFirstRunToday. It performs the reset, fires a throttled
        // config poll, and loads the backend version, disk usage and the step manager's daily
        // reset.
        resetDailyCounters()
        triggerConfigPolling()
        loadBackendVersion()
        logDiskUsage()
        fetchChallenges()
    }

    private fun fetchChallenges() {
        stepActivityManager.resetDaily()
    }

    private fun refreshChallenges() {
        challengeRespository.syncChallengeResults()
    }

    private fun resetNotifications(): NotificationManager {
        // Clears each kind of per-day notification state. It is used by the daily reset and when a
        // suspicious session is dropped.
        val manager = notificationManager
        manager.resetScreenTime()
        manager.resetPickups()
        manager.resetActivity()
        manager.resetLongScreenSession()
        manager.resetMovement()
        manager.resetMovementReminder()
        manager.resetSteps()
        return manager
    }

    private fun updateDailyActivity() {
        // Posts only when the whole minute changes: 1799 s gives 29 minutes, so nothing new is
        // posted until 1800 s.
        val seconds = dailyActivityDurationValue()
        val newValue = seconds / 60
        Timber.d("activity today on = %s s (%s m)", seconds, newValue)
        if (activeMinutesValue() != newValue) {
            Timber.d(
                "screen setting last activity time minutes to = %s",
                newValue
            )
            updateDailyActivityMinutes2(newValue)
        }
    }

    private fun updateDailyActivityMinutes2(newValue: Int) {
        Timber.d("updateDailyActivityMinutes(%s)", newValue)
        // Each of the three update...Minutes2 methods posts to its LiveData and pushes the same
        // minute value to the notification manager.
        currentActiveMinutes.postValue(newValue)
        notificationManager.updateActiveMinutes(newValue)
    }

    private fun updateMovementFromLastMovement() {
        val seconds = dailyMovementDurationValue()
        val newValue = seconds / 60
        Timber.d("movement today on = %s s (%s m)", seconds, newValue)
        if (movementMinutesValue() != newValue) {
            Timber.d(
                "screen setting last movement time minutes to = %s",
                newValue
            )
            updateDailyMovementMinutes2(newValue)
        }
    }

    private fun updateDailyMovementMinutes2(newValue: Int) {
        Timber.d("updateDailyMovementMinutes(%s)", newValue)
        currentMovementMinutes.postValue(newValue)
        notificationManager.updateMovementMinutes(newValue)
    }

    private fun updateScreenTimeFromLastOn() {
        val millis = clock.now()
        // Counting starts at the last heartbeat when the screen came on today, otherwise at
        // today's start. With 3000 s already saved, a heartbeat at 10:00 and now 10:04, today
        // totals 3240 s, or 54 minutes. Reading the heartbeat also stores now if it is 0.
        val startMillis =
            if (preferences.screenOnMillis.get() > TimeUtils.startOfToday()) getLastHeartbeatMillis() else TimeUtils.startOfToday()
        val seconds = dailyScreenDurationValue() + (millis - startMillis).millisToSeconds()
        val newValue = seconds / 60
        // Session minutes run from the screen-on time, not from the heartbeat, and feed the
        // long-session check.
        val sessionMinutes = secondsSinceScreenOn() / 60
        Timber.d("screen duration from last on = %s s (%s m)", secondsSinceScreenOn(), sessionMinutes)
        Timber.d("screen duration for today = %s s (%s m)", seconds, newValue)
        Timber.d("screen setting last screen time minutes to = %s", newValue)
        if (screenMinutesValue() != newValue) {
            updateDailyScreenMinutes2(newValue)
            Timber.d("screen duration, screen on = %s", isInteractive())
        }
        checkLongScreenSession(sessionMinutes)
        // The same refresh also updates the activity and movement minutes, so all three LiveData
        // values move together.
        updateDailyActivity()
        updateMovementFromLastMovement()
    }

    private fun updateDailyScreenMinutes2(newValue: Int) {
        Timber.d("updateDailyScreenMinutes(%s)", newValue)
        this.currentScreenTimeMinutes.postValue(newValue)
        this.notificationManager.updateScreenMinutes(newValue)
    }

    private fun checkLongScreenSession(minutes: Int) {
        if (lastScreenTimestamp == null) {
            return
        }
        if (notificationManager.checkLongScreenSession(minutes)) {
            lastScreenTimestamp = null
        }
    }

    /**
     * Five-minute heartbeat. It credits the screen seconds since the last heartbeat to the day the
     * session started on, splitting them at midnight when that day is not today.
     */
    private fun queueScreenTimeUpload() {
        Timber.d("queueScreenTimeUpload, HB")
        val now = clock.now()
        val screenOnDay = TimeUtils.dateString(preferences.screenOnMillis.get())
        // Both reads of the last heartbeat must stay before heartbeatMillis is moved to now two
        // lines below.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(now - getLastHeartbeatMillis()).toInt()
        val lastHeartbeatMillis = getLastHeartbeatMillis()
        preferences.heartbeatMillis.set(now)
        // For a same-day session, the heartbeat span is added to today's seconds. An HB event and
        // today's history row are then written off the main thread.
        if (isScreenOnToday()) {
            setDailyScreenDuration(dailyScreenDurationValue() + seconds)
            thread {
                addScreenEvent(
                    dailyScreenDurationValue(),
                    preferences.dailyPickups.get(),
                    ScreenEventType.HB,
                    now
                )
                updateDurationsForDay(screenOnDay, dailyScreenDurationValue())
            }
        } else {
            // For a session that began before today, today's seconds become the time since
            // midnight; 00:10 gives 600 s.
            val todaySeconds = (now - TimeUtils.startOfToday()).millisToSeconds()
            Timber.d(
                "queueScreenTimeUpload: setting dailyScreen duration = %ss (%sm)",
                todaySeconds,
                todaySeconds / 60
            )
            setDailyScreenDuration(todaySeconds)
            val previousSeconds = preferences.previousScreenDuration.get()
            // Yesterday's total is the saved previous duration (which holds this session's heartbeats)
            // plus the part of this session after its last heartbeat before midnight. For example, a
            // screen turned on at 23:50 with no heartbeat since adds 600 seconds to yesterday.
            val yesterdaySeconds = (TimeUtils.startOfToday() - lastHeartbeatMillis).millisToSeconds() + previousSeconds
            val yesterdayPickups = preferences.previousPickups.get()
            // Clearing the saved previous values means yesterday is credited only once, by
            // whichever midnight branch runs first.
            preferences.previousScreenDuration.set(0)
            preferences.previousPickups.set(0)
            // Writes history for today and for the screen-on day, then the OFF at 23:59:59.999,
            // the ON at 00:00:00.001 and today's HB.
            thread {
                updateDurationsForDay(TimeUtils.dateString(TimeUtils.startOfToday()), dailyScreenDurationValue())
                updateDurationsForDay(screenOnDay, yesterdaySeconds)
                addScreenEvent(yesterdaySeconds, yesterdayPickups, ScreenEventType.OFF, yesterdayTimestamp())
                addScreenEvent(0, preferences.dailyPickups.get(), ScreenEventType.ON, nextSyncTimestamp())
                addScreenEvent(todaySeconds, preferences.dailyPickups.get(), ScreenEventType.HB, now)
            }
            // Moving screen-on to just after midnight makes the next heartbeat take the same-day
            // branch.
            preferences.screenOnMillis.set(nextSyncTimestamp())
        }
        Timber.d("queueScreenTimeUpload, updated")
    }

    /**
     * Screen-off counterpart of queueScreenTimeUpload. It credits the time since the last
     * heartbeat and writes OFF events, after rejecting sessions that isScreenTimeSuspicious flags.
     */
    private fun handleScreenOffEvents() {
        val millis = clock.now()
        // These are the seconds since the last heartbeat, which is what gets added; the suspicious
        // check measures from screen-on instead.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis - getLastHeartbeatMillis()).toInt()
        // A suspicious session is not added at all. Its length is sent to analytics, notification
        // state is reset, and latestScreenDurationUpdateDate is left unchanged.
        if (isScreenTimeSuspicious(millis)) {
            Timber.d(
                "Too long duration (= %ss/%s) detected at %s and ignored",
                seconds,
                TimeUtils.formatDuration(seconds),
                TimeUtils.formatDateTime(millis)
            )
            sendLongScreenEvent(seconds, preferences.userId.get())
            resetNotifications()
            return
        }
        val screenOnDay = TimeUtils.dateString(preferences.screenOnMillis.get())
        // Uses the same split as queueScreenTimeUpload, except that the events are OFF and
        // screen-on is not moved, because handleScreenOff clears it right after.
        if (isScreenOnToday()) {
            setDailyScreenDuration(dailyScreenDurationValue() + seconds)
            Timber.d(
                "screen adding dailyScreen duration with = %ss (%sm) to %ss (%sm)",
                seconds,
                seconds / 60,
                dailyScreenDurationValue(),
                dailyScreenDurationValue() / 60
            )
            thread {
                addScreenEvent(
                    dailyScreenDurationValue(),
                    preferences.dailyPickups.get(),
                    ScreenEventType.OFF,
                    millis
                )
                updateDurationsForDay(screenOnDay, dailyScreenDurationValue())
            }
        } else {
            val todaySeconds = (millis - TimeUtils.startOfToday()).millisToSeconds()
            Timber.d("setting dailyScreen duration = %ss (%sm)", todaySeconds, todaySeconds / 60)
            setDailyScreenDuration(todaySeconds)
            val yesterdaySeconds =
                preferences.previousScreenDuration.get() + (TimeUtils.startOfToday() - getLastHeartbeatMillis()).millisToSeconds()
            val yesterdayPickups = preferences.previousPickups.get()
            preferences.previousScreenDuration.set(0)
            preferences.previousPickups.set(0)
            thread {
                updateDurationsForDay(TimeUtils.dateString(TimeUtils.startOfToday()), dailyScreenDurationValue())
                updateDurationsForDay(screenOnDay, yesterdaySeconds)
                addScreenEvent(yesterdaySeconds, yesterdayPickups, ScreenEventType.OFF, yesterdayTimestamp())
                addScreenEvent(0, preferences.dailyPickups.get(), ScreenEventType.ON, nextSyncTimestamp())
                addScreenEvent(todaySeconds, preferences.dailyPickups.get(), ScreenEventType.OFF, millis)
            }
        }
        // Records today as the last date screen time was added; onCreate compares this date to
        // decide whether to reset.
        preferences.latestScreenDurationUpdateDate.set(TimeUtils.dateString(millis))
    }

    private fun sendLongScreenEvent(seconds: Int, userId: Int) {
        // Sent only with reporting enabled. The event carries the user id, the duration in
        // seconds, the app version and the device model.
        if (AppConfig.REPORTING_ENABLED) {
            val bundle = Bundle()
            bundle.putInt("User", userId)
            bundle.putInt("Duration", seconds)
            bundle.putString("AppVersion", DeviceInfo.appVersion)
            bundle.putString("Device", String.format("%s/%s", Build.MANUFACTURER, Build.MODEL))
            firebaseAnalytics.logEvent("long_screen_mitigation", bundle)
        }
    }

    private fun handleScreenOff() {
        Timber.d(
            "screen: handleScreenOff(), isScreenOn() = %s / %s, powerManager.isInteractive = %s, userManager.isUserUnlocked = %s",
            isInteractive(),
            screenOnFlag,
            (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive,
            isUserUnlocked()
        )
        // An off without a counted on is ignored, for example when the screen lit up and went dark
        // while locked.
        if (!screenOnFlag) {
            Timber.w("screen: handleScreenOff(), screen was not on, ignore event")
            return
        }
        // Tickers are stopped first, and the session is counted before screenOnMillis and
        // heartbeatMillis are zeroed, because the count reads them. Once zeroed,
        // getLastScreenOnMillis and getLastHeartbeatMillis restart from now on their next read.
        stopTickHandlers()
        screenOnFlag = false
        handleScreenOffEvents()
        preferences.screenOnMillis.set(0L)
        preferences.heartbeatMillis.set(0L)
        preferences.screenOffMillis.set(clock.now())
    }

    private fun handleScreenOn() {
        val now = clock.now()
        Timber.d(
            "screen: handleScreenOn(), isScreenOn() = %s, powerManager.isInteractive = %s, userManager.isUserUnlocked = %s, now = %s",
            isInteractive(),
            (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive,
            isUserUnlocked(),
            TimeUtils.formatDateTime(now)
        )
        // Does not count a pickup itself; onScreenUserPresent and the API 21 branch of onScreenOn
        // do.
        screenOnFlag = true
        // A new day is reset before this session's start time is stored.
        if (isFirstRunToday()) {
            refreshDailyData()
            refreshChallenges()
        }
        preferences.screenOnMillis.set(now)
        preferences.heartbeatMillis.set(now)
        lastScreenTimestamp = LocalDateTime.now()
        tickHandlers()
        readPhoneActivityData()
        updateScreenTimeFromLastOn()
        updateWidgets()
        updateNotification()
        checkActivityPermission()
        notificationManager.updatePickups(preferences.dailyPickups.get())
        // The ON event insert and the Fit read run on a new thread, keeping the database write off
        // the caller's thread.
        thread {
            addScreenEvent(
                dailyScreenDurationValue(),
                preferences.dailyPickups.get(),
                ScreenEventType.ON,
                now
            )
            readFitActivityData()
        }
    }

    /**
     * Used by onCreate when a display is already on, because no screen-on callback arrived for
     * that session.
     */
    private fun scheduleScreenOnEvent() = thread {
        Timber.d("Adding an on event since we were not running during last screen on")
        addScreenEvent(
            dailyScreenDurationValue(),
            preferences.dailyPickups.get(),
            ScreenEventType.ON,
            clock.now()
        )
    }

    private fun addScreenEvent(
        duration: Int,
        pickups: Int,
        eventType: ScreenEventType,
        timestamp: Long
    ) {
        // Every event stores today's duration and pickups at that moment, and then the uploader is
        // scheduled. Callers run this on a background thread because it writes the database
        // directly.
        val screenEventData = ScreenEventData(
            duration, pickups, eventType, false, Timestamp(timestamp)
        )
        Timber.d(
            "addScreenEvent inserted into db with id = %s",
            database.screenEventDao().insert(screenEventData)
        )
        ScreenEventUploader.schedule(baseContext)
    }

    fun onScreenOn() {
        Timber.d("screen: screenOn()")
        // ScreenHandler hears about every screen on, whether the device is locked or not.
        screenHandler.onScreenOn()
        val sdkInt = Build.VERSION.SDK_INT
        // isDeviceLocked needs API 22, hence the check for above 21. On a locked device the
        // session waits for the unlock. On API 21 it starts now, and the pickup is counted here.
        if (sdkInt > 21) {
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (keyguardManager.isDeviceLocked) {
                Timber.d("screen: wait for user present event")
                screenWaitingForUserPresent = true
                return
            }
        }
        handleScreenOn()
        if (sdkInt == 21) {
            setScreenCounter(preferences.dailyPickups.get() + 1)
        }
        screenWaitingForUserPresent = false
    }

    fun onScreenOff() {
        screenHandler.onScreenOff()
        Timber.d("screen: screenOff(), on = %s", isInteractive())
        // Clears any pending wait, so an unlock after this off does not start a deferred session.
        screenWaitingForUserPresent = false
        handleScreenOff()
    }

    fun onScreenUserPresent() {
        Timber.d(
            "screen: screenUserPresent, wait for user present = %s",
            screenWaitingForUserPresent
        )
        screenHandler.onUserPresent()
        // Runs the deferred screen on if one is waiting. Every call then adds one pickup, so a
        // count of 4 becomes 5.
        if (screenWaitingForUserPresent) {
            screenWaitingForUserPresent = false
            handleScreenOn()
        }
        if (isFirstRunToday()) {
            refreshDailyData()
            refreshChallenges()
        }
        setScreenCounter(preferences.dailyPickups.get() + 1)
    }

    private fun isUserUnlocked(): String {
        val sdkInt = Build.VERSION.SDK_INT
        // UserManager.isUserUnlocked exists from API 24. The result is only a string for logging.
        return if (sdkInt >= 24) {
            val userManager = getSystemService(Context.USER_SERVICE) as UserManager
            userManager.isUserUnlocked.toString()
        } else {
            "N/A on SDK < 24 (current = $sdkInt"
        }
    }

    fun isLocationEnabled(): Boolean {
        // From API 28 the LocationManager flag is used. Before that, a location_mode setting of 0
        // means location is off.
        return if (Build.VERSION.SDK_INT >= 28) {
            val locationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else {
            Settings.Secure.getInt(contentResolver, "location_mode", 0) != 0
        }
    }

    fun onLocationStateChanged() {
        Timber.d("locationStateChanged, state = %s", isLocationEnabled())
    }

    fun sanityCheckScreenState() {
        // Runs the daily reset if due. Then any suspicious open session is restarted from now, so
        // its span is never added, and today's screen minutes are refreshed.
        if (isFirstRunToday()) {
            refreshDailyData()
        }
        val millis = clock.now()
        if (isScreenTimeSuspicious(millis)) {
            Timber.d("sanity sanityCheck resetting screen On to now")
            preferences.screenOnMillis.set(millis)
            preferences.heartbeatMillis.set(millis)
        }
        updateScreenTimeFromLastOn()
    }

    private fun isScreenTimeSuspicious(millis: Long): Boolean {
        // Measured from screen-on, which getLastScreenOnMillis sets to now when it is 0, so a
        // screen that is off gives 0 s and passes.
        val durationSeconds = (millis - getLastScreenOnMillis()).millisToSeconds()
        val screenOnTime = TimeUtils.toLocalDateTime(preferences.screenOnMillis.get())
        val now = TimeUtils.toLocalDateTime(millis)
        val midnight = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0))
        val earlyMorning = LocalDateTime.of(LocalDate.now(), EARLY_MORNING)
        Timber.d(
            "sanityCheck: duration = %ss/%s %s = %s, %s = %s, now = %s",
            durationSeconds,
            durationSeconds / 60,
            LATE_EVENING,
            midnight,
            EARLY_MORNING,
            earlyMorning,
            TimeUtils.toLocalDateTime(millis)
        )
        val duration = durationSeconds.toLong()
        // Under two hours always passes. On at 23:30 yesterday with now 01:40 is rejected because
        // it started before midnight. On at 05:00 with now 07:30 is rejected because it started
        // before EARLY_MORNING. On at 07:00 with now 10:00 passes, and on at 07:00 with now 13:00
        // is rejected as over five hours.
        if (duration < TimeUnit.HOURS.toSeconds(2L)) {
            Timber.d("duration < 2 hours -> OK")
            return false
        }
        if (screenOnTime.isBefore(midnight) && now.isAfter(midnight)) {
            Timber.d("duration > 2 hours, start before midnight and current time after midnight -> ignore ")
            return true
        }
        if (screenOnTime.isBefore(earlyMorning) && now.isAfter(midnight)) {
            Timber.d("duration > 2 hours, start before six o clock and current time after midnight -> ignore ")
            return true
        }
        if (duration > TimeUnit.HOURS.toSeconds(5L)) {
            Timber.d("duration > 5 hours -> ignore")
            return true
        }
        return false
    }

    private fun Long.millisToSeconds(): Int {
        // TimeUnit truncates, so 1999 ms gives 1 s.
        return TimeUnit.MILLISECONDS.toSeconds(this).toInt()
    }

    /**
     * Has a side effect: the first call on a new date stores that date and returns true, and every
     * later call that day returns false. So whichever of a tick, screen on, unlock, sanity check
     * or tracker delivery comes first does the daily reset.
     */
    private fun isFirstRunToday(): Boolean {
        val now = TimeUtils.dateString(clock.now())
        Timber.d(
            "firstRunToday, latest = %s, now = %s",
            preferences.latestRunDate,
            now
        )
        return if (now != preferences.latestRunDate.get()) {
            preferences.latestRunDate.set(now)
            true
        } else false
    }

    private fun isScreenOnToday(): Boolean {
        return getLastScreenOnMillis() >= TimeUtils.startOfToday()
    }

    private fun getLastScreenOnMillis(): Long {
        // Zero means no session is open, as stored by handleScreenOff. Reading it in that state
        // starts a session at now, so this getter writes preferences.
        if (preferences.screenOnMillis.get() == 0L) {
            preferences.screenOnMillis.set(clock.now())
        }
        return preferences.screenOnMillis.get()
    }

    private fun getLastHeartbeatMillis(): Long {
        if (preferences.heartbeatMillis.get() == 0L) {
            preferences.heartbeatMillis.set(clock.now())
        }
        return preferences.heartbeatMillis.get()
    }

    private fun secondsSinceScreenOn(): Int {
        return TimeUnit.MILLISECONDS.toSeconds(clock.now() - getLastScreenOnMillis()).toInt()
    }

    private fun updateDurationsForDay(day: String, durationSeconds: Int) {
        Timber.d("update durations for %s = %ss (%sm)", day, durationSeconds, durationSeconds / 60)
        // The screen seconds come from the caller. The activity, pickup, movement and step columns
        // hold the current values at the time of writing.
        instance.database.statHistoryDao().insert(
            StatHistoryLogItem(
                day,
                dailyActivityDurationValue(),
                durationSeconds,
                dailyPickupsValue(),
                dailyMovementDurationValue(),
                dailyActiveStepsValue(),
                dailyMovementStepsValue()
            )
        )
    }

    // Helpers

    fun dailyScreenDurationValue(): Int {
        // Durations are stored as seconds in preferences, so they survive restarts.
        return preferences.dailyScreenDuration.get()
    }

    fun dailyActivityDurationValue(): Int {
        return preferences.dailyActivityDuration.get()
    }

    fun dailyMovementDurationValue(): Int {
        return preferences.dailyMovementDuration.get()
    }

    fun dailyPickupsValue(): Int {
        // These read LiveData values, which lag behind postValue until the main thread applies
        // them, so a count just posted may not be visible here yet.
        return dailyPickups.value ?: 0
    }

    fun dailyMovementStepsValue(): Int {
        return dailyMovementSteps.value ?: 0
    }

    fun dailyActiveStepsValue(): Int {
        return dailyActiveSteps.value ?: 0
    }

    fun activeMinutesValue(): Int {
        return currentActiveMinutes.value ?: 0
    }

    fun movementMinutesValue(): Int {
        return currentMovementMinutes.value ?: 0
    }

    fun screenMinutesValue(): Int {
        return currentScreenTimeMinutes.value ?: 0
    }

    private fun setDailyScreenDuration(seconds: Int) {
        preferences.dailyScreenDuration.set(seconds)
    }

    fun setDailyActivityDuration(seconds: Int) {
        Timber.d(
            "setting updateDailyActivityDuration to %s/%s", seconds,
            seconds / 60
        )
        // Activity and movement durations only grow within a day. With 1500 s stored, 1200 is
        // ignored and 1800 is stored, while 0 always resets.
        if (seconds == 0 || seconds > dailyActivityDurationValue()) {
            preferences.dailyActivityDuration.set(seconds)
        }
    }

    fun setDailyMovementDuration(seconds: Int) {
        Timber.d(
            "setting updateDailyMovementDuration to %s/%s", seconds,
            seconds / 60
        )
        if (seconds == 0 || seconds > dailyMovementDurationValue()) {
            preferences.dailyMovementDuration.set(seconds)
        }
    }

    private fun setScreenCounter(count: Int) {
        // Pickups are stored in preferences and mirrored to LiveData in one step.
        preferences.dailyPickups.set(count)
        updateDailyPickups(count)
    }

    private fun updateDailyPickups(count: Int) {
        dailyPickups.postValue(count)
    }

    private fun publishPickups() {
        updateDailyPickups(preferences.dailyPickups.get())
    }

    private fun setActiveTimeCounter(count: Int) {
        // Active steps are stored as trackerActiveSteps; setDailyActivityCounter below stores the
        // movement steps as trackerMovementSteps.
        preferences.trackerActiveSteps.set(count)
        updateDailyActiveStepCounter(count)
    }

    private fun setDailyActivityCounter(count: Int) {
        preferences.trackerMovementSteps.set(count)
        updateDailyMovementStepCounter(count)
    }

    fun updateDailyActiveStepCounter(stepCount: Int) {
        Timber.d("updateDailyActiveStepCounter, steps = %s", stepCount)
        // Negative counts are posted as 0.
        dailyActiveSteps.postValue(stepCount.coerceAtLeast(0))
    }

    fun updateDailyMovementStepCounter(stepCount: Int) {
        Timber.d("updateDailyMovementStepCounter, steps = %s", stepCount)
        val steps = stepCount.coerceAtLeast(0)
        // A rise above the last posted count records the time of the latest movement, which the
        // movement reminder check then uses.
        if (steps > dailyMovementStepsValue()) {
            val now = LocalDateTime.now()
            Timber.d("Setting last step timestamp to = %s", now)
            lastMovementTimestamp = now
        }
        dailyMovementSteps.postValue(steps)
        clearLatestMovement()
        notificationManager.updateMovementSteps(stepCount)
    }

    private fun clearLatestMovement() {
        Timber.d("latestMovementStepTimestamp = %s", lastMovementTimestamp)
        // The timestamp stays until the notification manager reports the reminder check done, so
        // the check repeats on later updates.
        lastMovementTimestamp?.let {
            if (notificationManager.checkMovementReminder(it)) {
                lastMovementTimestamp = null
            }
        }
    }

    private fun publishActiveSteps() {
        dailyActiveSteps.setValue(activeStepsPref())
    }

    private fun activeStepsPref(): Int {
        // Source order: a tracker in use comes first, then the Fit preference, then the phone
        // sensor. publishMovementSteps uses the same order.
        return if (isUsingTracker()) {
            preferences.trackerActiveSteps.get()
        } else if (preferences.useGoogleFit.get()) {
            preferences.fitActiveSteps.get()
        } else {
            preferences.phoneActiveSteps.get()
        }
    }

    private fun publishMovementSteps() {
        dailyMovementSteps.setValue(movementStepsPref())
    }

    private fun movementStepsPref(): Int {
        return if (isUsingTracker()) {
            preferences.trackerMovementSteps.get()
        } else if (preferences.useGoogleFit.get()) {
            preferences.fitMovementSteps.get()
        } else {
            preferences.phoneMovementSteps.get()
        }
    }

    fun isFitnessAppInstalled(): Boolean {
        // Any lookup failure, such as the package not being installed, gives false.
        return try {
            packageManager.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun hasLocationPermission(): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        // Below API 23 permissions are granted at install time, and from API 26 the check is
        // skipped, so only API 23 to 25 actually ask. A result of 0 is PERMISSION_GRANTED.
        return sdkInt < 23 || sdkInt >= 26 || checkSelfPermission(
            "android.permission.ACCESS_FINE_LOCATION"
        ) == 0
    }

    fun isBlocked(): Boolean {
        // The app is blocked only while blockingMessage holds a message flagged as blocking.
        val message = blockingMessage
        return message != null && message.isBlocking
    }

    private fun checkModalMessages(messages: List<ModalMessageData>) {
        // Every applicable active message replaces blockingMessage in turn, so the last one wins.
        // Each replacement runs the blocking check.
        for (message in messages) {
            if (isApplicable(message) && message.isActive) {
                blockingMessage = message
                handleBlockingMessage()
            }
        }
    }

    private fun handleBlockingMessage() {
        // Blocking stops the tickers, unpairs all trackers and logs the user out. A non-blocking
        // message only stays in blockingMessage.
        if (isBlocked()) {
            stopTickHandlers()
            unpairTrackers()
            logout()
        }
    }

    private fun unpairTrackers() {
        // Clears the paired band from the tracker manager, the preferences and the pairing state
        // at once. The tracker rows are deleted on a new thread.
        Timber.d("User unpairs trackers, active = %s", preferences.pairedActivityBandAddress)
        trackerManager.unpairAll()
        preferences.pairedActivityBandName.set(null)
        preferences.pairedActivityBandAddress.set(null)
        setPairingState(PairingStatus.NotPaired)
        thread { database.trackerDao().deleteAll() }
    }

    fun stopTrackerPolling() {
        trackerManager.stopPolling()
    }

    fun pollTrackers() {
        // The tracker list is read on a new thread and polled from there.
        thread {
            val trackers = database.trackerDao().getAll()
            trackerManager.poll(trackers)
        }
    }

    private fun rescheduleAlarm() {
        alarmHandler.scheduleAlarm()
    }

    private fun stopTickHandlers() {
        screenOnTick?.stop()
        screenMinuteTick?.stop()
    }

    private fun tickHandlers() {
        Timber.d("Tick!: is interactive starting handler")
        screenOnTick?.start()
        screenMinuteTick?.start()
    }

    private fun checkActivityPermission() {
        if (needsActivityPermission()) {
            Timber.d("Need activity recognition permission")
            setActivityPermissionNeeded(true)
        } else {
            setActivityPermissionNeeded(false)
        }
    }

    private fun setActivityPermissionNeeded(needed: Boolean) {
        activityPermissionNeeded.postValue(needed)
    }

    private fun isInteractive(): Boolean {
        // Screen-on means any display in STATE_ON, so a second display that is on also counts.
        // PowerManager.isInteractive is only logged.
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        Timber.v("screen: displayManager Number of displays = %s", displays.size)
        displays.forEachIndexed { index, display ->
            Timber.v("screen: display %s, state = %s", index, display.state)
        }
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        Timber.v("screen: isInteractive = %s", powerManager.isInteractive)
        return displays.any { it.state == Display.STATE_ON }
    }

    private fun sendBroadcastSafely(intent: Intent) {
        // Any failure while broadcasting, whether an exception or an error, is logged, so one
        // widget cannot stop the updates to the others.
        try {
            sendBroadcast(intent)
        } catch (e: Throwable) {
            Timber.e(e, "Sending broadcast throw exception for intent = %s", intent)
        }
    }

    // Widgets

    fun updateWidgets() {
        // Each of the four widget providers gets its own update broadcast.
        Timber.d("send broadcast update to widgets")
        sendBroadcastSafely(BalanceAppWidget.createUpdateIntent(this))
        sendBroadcastSafely(BalanceAppWidget1x1.createUpdateIntent(this))
        sendBroadcastSafely(PickupAppWidget.createUpdateIntent(this))
        sendBroadcastSafely(DailyStepsAppWidget.createUpdateIntent(this))
    }

    // Backend

    fun loadAppConfiguration() {
        Timber.d("loadAppConfiguration")
        // The request runs on the IO scheduler and the result is handled on a computation thread,
        // so the database transaction in onConfigurationLoaded stays off the main thread. The
        // handle is cleared only on success.
        configDisposable = ConfigService.create()
            .getConfiguration()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({ response ->
                onConfigurationLoaded(response)
                configDisposable?.dispose()
                configDisposable = null
            }, { event -> Timber.e(event, "fetch app config failed") })
    }

    private fun loadAppUrls() {
        // Requests URLs for both listed languages at once; storeHelpUrls later picks the device
        // language.
        Timber.d("loadAppUrls")
        // This keeps its own handle, separate from loadAppConfiguration's configDisposable.
        appUrlsDisposable = ConfigService.create()
            .getAppUrls(listOf("sv", "en"))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({ appUrlResponse ->
                onAppUrlsLoaded(appUrlResponse)
                appUrlsDisposable?.dispose()
                appUrlsDisposable = null
            }, { event -> Timber.e(event, "fetch app urls failed") })
    }

    private fun onAppUrlsLoaded(appUrls: List<AppUrl>) {
        appUrls.forEach { appUrl ->
            Timber.d(
                "configuration app urls read from backend, url = %s",
                appUrl
            )
        }
        Timber.d("configuration app urls, thread = %s", Thread.currentThread().name)
        // URLs are inserted and the help preferences updated in one transaction.
        database.runInTransaction {
            val appUrlEntities = appUrls.toAppUrlEntities()
            val configDao = database.configDao()
            Timber.d("insert app urls = %s", appUrlEntities)
            configDao.insertAppUrls(appUrlEntities)
            storeHelpUrls(appUrlEntities)
        }
    }

    private fun storeHelpUrls(appUrls: List<AppUrlEntity>) {
        // Each help URL is stored only when a row matches both the device language and its section
        // key; otherwise the old preference stays.
        val supportUrl = appUrls.firstOrNull {
            it.language == getLanguage(baseContext) && it.key == HelpSection.Support.key
        }
        if (supportUrl != null) {
            preferences.supportUrl.set(supportUrl.url)
        }
        val borrowTrackerUrl = appUrls.firstOrNull {
            it.language == getLanguage(baseContext) && it.key == HelpSection.BorrowTracker.key
        }
        if (borrowTrackerUrl != null) {
            preferences.borrowTrackerUrl.set(borrowTrackerUrl.url)
        }
    }

    fun loadBackendVersion() {
        Timber.d("loadBackendVersion")
        // Observed on the main thread. The result is stored as the version and build joined by a
        // colon, so 3 and 17 give 3:17.
        versionDisposable = ConfigService.create()
            .getBackendVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ mainResponse ->
                storeBackendVersion(mainResponse)
                versionDisposable?.dispose()
                versionDisposable = null
            }, { event -> Timber.e(event, "fetch main failed") })
    }

    private fun storeBackendVersion(mainResponse: MainResponse) {
        preferences.backendVersion.set(mainResponse.version + ":" + mainResponse.build)
    }

    private fun onConfigurationLoaded(configResponse: ConfigResponse) {
        Timber.d("configuration read from backend, config = %s", configResponse)
        Timber.d("configuration read, thread = %s", Thread.currentThread().name)
        // In one transaction, this stores the config and messages, keeps only the messages whose
        // seen id is not among the stored seen messages, and runs the blocking check on those. A
        // message already seen never blocks again.
        database.runInTransaction {
            val mapToDatabaseModels = configResponse.toDatabaseModels()
            val configDao = database.configDao()
            Timber.d("insert config = %s", mapToDatabaseModels)
            val (configData, modalMessages) = mapToDatabaseModels
            configDao.insertConfig(configData)
            configDao.insertModalMessages(modalMessages)
            onConfigDataLoaded(configData)
            val seenModalMessages = configDao.getSeenModalMessages()
            val seenFilter = seenModalMessages.map { seenId(it) }
            val nonSeen = configDao.getModalMessages().filter { !seenFilter.contains(messageSeenId(it)) }
            Timber.d("number of modal messages = %d", modalMessages.size)
            Timber.d("seenModalMessages = %s", seenModalMessages)
            Timber.d("seenFilter = %s", seenFilter)
            Timber.d("nonSeen = %s", nonSeen)
            checkModalMessages(nonSeen)
        }
    }

    private fun fetchUserDataFromBackend() {
        Timber.d(
            "User: %s / %s / %s",
            preferences.userName,
            preferences.userEmail,
            preferences.userRole
        )
        val token = DeviceInfo.token
        // Without a token, as after logout, the awaiting-approval check runs instead.
        if (token == null) {
            fetchAwaitingApprovalUser()
            return
        }
        Timber.d("fetchUserDataFromBackend")
        // A success with an empty body and a 401 response both log the user out, and other error
        // responses are only logged. A transport error goes to the error consumer and leaves the
        // handle in place.
        userDisposable = AccountService.getInstance()
            .getUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    val user = response.body()
                    if (user == null) {
                        logout()
                    } else {
                        updateUserData(user)
                    }
                } else {
                    logErrorResponse(response)
                    if (response.code() == 401) {
                        logout()
                    } else {
                        Timber.w("Failed to get user info")
                    }
                }
                userDisposable?.dispose()
                userDisposable = null
            }) { event -> Timber.e(event, "fetch user failed") }
    }

    private fun updateUserData(user: User) {
        Timber.d("updating user data objects")
        preferences.userId.set(user.id)
        preferences.userName.set(user.name)
        preferences.birthDate.set(user.birthDate)
        preferences.userRole.set(user.role)
        preferences.userCreated.set(user.created.time)
        // A missing image is stored as an empty string.
        preferences.userImage.set(user.image ?: "")
    }

    private fun fetchAwaitingApprovalUser() {
        Timber.d(
            "AwaitingApprovalUser: %s / %s / %s",
            preferences.userName,
            preferences.childNumber,
            preferences.childCode
        )
        Timber.d("fetchAwaitingApprovalUserFromBackend")
        // Runs only when both the child number and the child code are stored.
        if (!preferences.childNumber.isEmpty() && !preferences.childCode.isEmpty()) {
            awaitingDisposable = AccountService.getInstance()
                .getAwaitingApprovalUser(preferences.childNumber.get(), preferences.childCode.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        val awaitingApprovalUser = response.body()
                    } else if (response.code() == 404) {
                        preferences.childNumber.set("")
                        preferences.childCode.set("")
                    } else {
                        logErrorResponse(response)
                        Timber.w("Failed to get awaiting approval user info")
                    }
                    awaitingDisposable?.dispose()
                    awaitingDisposable = null
                }) { event -> Timber.e(event, "fetch awaiting user failed") }
            return
        }
        Timber.d("No child number so no check")
    }

    private fun logDiskUsage() {
        val diskUsage = getDiskUsage(this)
        sendDiskUsageEvent(diskUsage)
        Timber.d("diskusage: %s", diskUsage)
    }

    private fun sendDiskUsageEvent(diskUsage: List<Pair<String, Int>>) {
        if (AppConfig.REPORTING_ENABLED) {
            val diskUsageBundle = Bundle()
            diskUsageBundle.putInt("User", preferences.userId.get())
            diskUsageBundle.putString(
                "AppVersion",
                DeviceInfo.appVersion
            )
            diskUsageBundle.putString(
                "Device",
                String.format("%s/%s", Build.MANUFACTURER, Build.MODEL)
            )
            diskUsage.forEach {
                // Each entry is stored twice: the number times 1024 (3 gives 3072), and a readable
                // string from bytesForHuman of the same number.
                diskUsageBundle.putInt(it.first, it.second * 1024)
                diskUsageBundle.putString(it.first + "-str", bytesForHuman(it.second))
            }
            firebaseAnalytics.logEvent("disk_usage", diskUsageBundle)
        }
    }

    // Public API

    fun triggerTrackerPolling() {
        // Fires the tracker poll, which setupTrackerPolling throttles to once a minute.
        screenOnSubject.onNext(Unit)
    }

    fun triggerConfigPolling() {
        // Fires config and URL loading, throttled to once per five minutes.
        userPresentSubject.onNext(Unit)
    }

    fun triggerUserDataPolling() {
        // Fires user data loading, throttled to once per three minutes.
        trackerSyncSubject.onNext(Unit)
    }

    fun getFitConfiguration(): ConfigClient? {
        return stepActivityManager.getFitConfiguration()
    }

    fun useTracker(tracker: Tracker) {
        // Makes this tracker the paired band in preferences and shows its stored failed-sync count
        // as the status.
        Timber.d("use tracker = %s", tracker)
        preferences.pairedActivityBandName.set(tracker.name)
        preferences.pairedActivityBandAddress.set(tracker.address)
        preferences.pairedActivityBandBattery.set(tracker.batteryLevel)
        preferences.trackerFailedSyncs.set(tracker.failedSyncCount)
        updateTrackerStatus(tracker.failedSyncCount)
    }

    fun getScanningState(): MutableLiveData<Boolean>? {
        return trackerScanner?.scanning()
    }

    fun needsActivityPermission(): Boolean {
        // Only the phone-sensor path needs activity recognition; with a tracker in use it is never
        // required.
        return !isUsingTracker() && !hasActivityPermission(baseContext)
    }

    fun useThePhoneTracker(use: Boolean = true) {
        preferences.usePhoneTracker.set(use)
        // Choosing the phone clears the paired band and shows NotPaired; passing false only stores
        // the flag.
        if (use) {
            preferences.pairedActivityBandName.set(null)
            preferences.pairedActivityBandAddress.set(null)
            setPairingState(PairingStatus.NotPaired)
        }
    }

    fun reloadChallenges() {
        challengeRespository.syncChallenges(notify = true)
    }

    fun connectFit() {
        stepActivityManager.connect()
    }

    fun hasFitPermission(activity: Activity): Boolean {
        return stepActivityManager.hasFitPermission(activity)
    }

    fun onLoggedIn(token: String) {
        // The token goes to preferences and DeviceInfo, and the child fields are cleared so the
        // awaiting-approval path no longer runs. Then every repository is refreshed, 30 days of
        // history are fetched, and user data and stored config are reloaded.
        preferences.authToken.set(token)
        preferences.childNumber.set("")
        preferences.childCode.set("")
        DeviceInfo.token = token
        groupRespository.refresh(true)
        experimentRespository.refresh(true)
        deviceRespository.refresh(true)
        challengeRespository.syncChallenges(force = true)
        challengeRespository.reload(true)
        historyRespository.fetchHistory(historyDates(historyDays()))
        fetchUserDataFromBackend()
        loadAppConfigFromDatabase()
    }

    fun shouldAskFitPermission(activity: Activity): Boolean {
        return !hasFitPermission(activity) && preferences.askFitPermission.get()
    }

    fun disconnectFit() {
        stepActivityManager.disconnect()
    }

    fun logout() {
        // Clears the token, the profile fields and DeviceInfo.token, and empties the repositories.
        // The next user poll then takes the awaiting-approval path.
        preferences.authToken.set("")
        preferences.birthDate.set("")
        preferences.userName.set("")
        preferences.userImage.set("")
        DeviceInfo.token = null
        groupRespository.clear()
        experimentRespository.clear()
        deviceRespository.clear()
        challengeRespository.clearAll()
    }

    fun setFitnessPermissionNeeded(needed: Boolean) {
        fitnessPermissionNeeded.postValue(needed)
    }

    fun setLocationPermissionNeeded(needed: Boolean) {
        locationPermissionNeeded.postValue(needed)
    }

    fun getFoundTrackers(): MutableLiveData<List<TrackerId>>? {
        return trackerScanner?.foundTrackers()
    }

    fun onPackageReplaced() {
        Timber.d("packageReplaced: set notification seen values")
        // Passes today's current minute and step values to the notification manager after an app
        // update.
        notificationManager.setSeenValues(
            screenMinutesValue(),
            movementMinutesValue(),
            activeMinutesValue(),
            dailyMovementStepsValue()
        )
    }

    fun updateDailyGoal(goal: Int) {
        notificationManager.setDailyGoal(goal)
    }

    fun getPairedTrackers(): MutableLiveData<MutableList<DeviceData>>? {
        return trackerScanner?.pairedTrackers()
    }

    fun pairTracker(trackerId: TrackerId): Unit? {
        return trackerScanner?.pair(trackerId)
    }

    fun getLogFileUri(): Uri {
        return inAppLogTree.getLogFileUri()
    }

    fun stopPhoneSensor() {
        stepActivityManager.stopPhoneSensor()
    }

    fun readActivityData() {
        // Both sources can be read in one call. The alarm is rescheduled either way, which keeps
        // the chain from setupAlarmHandler going.
        if (preferences.useGoogleFit.get()) {
            Timber.d("readFitActivityData")
            readFitActivityData()
        }
        if (preferences.usePhoneTracker.get()) {
            Timber.d("readPhoneActivityData")
            readPhoneActivityData()
        }
        rescheduleAlarm()
    }

    fun startScan(timeout: Long) {
        trackerScanner?.startScan(timeout)
    }

    fun activityPermissionRequired(): MutableLiveData<Boolean> {
        return activityPermissionNeeded
    }

    fun readFitActivityData() {
        stepActivityManager.readFitData()
    }

    fun startPhoneSensorIfPermitted() {
        if (hasActivityPermission(baseContext)) {
            stepActivityManager.startPhoneSensor()
        }
    }

    fun fitnessPermissionRequired(): MutableLiveData<Boolean> {
        return fitnessPermissionNeeded
    }

    fun readPhoneActivityData() {
        stepActivityManager.readPhoneData()
    }

    fun stepsPerMinuteForTrackerLed(): Int {
        // An experiment with an int value overrides the default of 65.
        val experiment = experimentRespository.getExperiment("numberOfStepsPerMinuteForTrackerLed")
        if (experiment != null) {
            val value = experiment.intValue
            if (value != null) {
                return value
            }
        }
        return 65
    }

    fun pairingState(): MutableLiveData<PairingStatus> {
        return trackerPairingState
    }

    fun requestFitPermission(activity: Activity) {
        stepActivityManager.requestFitPermission(activity)
    }

    fun clearNotifications() {
        notificationManager.cancelAll()
    }

    fun connectionState(): MutableLiveData<ConnectionState> {
        return trackerConnectionState
    }

    fun stopScan(): Unit? {
        return trackerScanner?.stopScan()
    }

    fun requestActivityPermission(activity: Activity) {
        stepActivityManager.requestActivityPermission(activity)
    }

    fun scanFor(time: Long): Unit? {
        return trackerScanner?.scanFor(time)
    }

    fun onTrackerPaired(item: DeviceData) {
        Timber.d("tracker paired = %s", item)
        // On a new thread, the first paired tracker (when no band is stored yet) is marked active,
        // becomes the paired band and turns the phone tracker off. Later trackers are only
        // inserted.
        thread {
            val trackerDao = database.trackerDao()
            val isFirstTracker = preferences.pairedActivityBandAddress.get() == null
            val tracker = Tracker(item.name, item.address, isFirstTracker, 65, item.batteryPercentage)
            if (isFirstTracker) {
                instance.useThePhoneTracker(false)
                instance.useTracker(tracker)
            }
            trackerDao.insert(tracker)
        }
        // Enabling trackers, resubscribing the poller and restarting the manager happen right
        // away, without waiting for the insert thread.
        preferences.trackersEnabled.set(true)
        setupTrackerPolling()
        setupCompanionDevices()
    }

    fun getUserAge(): Long {
        var age = 0L
        try {
            // Counts whole years between the stored birth date and now, so a birthday not yet
            // reached this year counts one less. An unparsable date gives 0.
            age = ChronoUnit.YEARS.between(
                TimeUtils.parseLocalDateTime(preferences.birthDate.get()),
                TimeUtils.toLocalDateTime(clock.now())
            )
        } catch (e: DateTimeParseException) {
            // an unparsable birth date leaves the age at 0
        }
        return age
    }

    fun bluetoothState(): MutableLiveData<Boolean> {
        return bluetoothEnabled
    }

    fun setTrackersEnabled(enabled: Boolean) {
        preferences.trackersEnabled.set(enabled)
        // Disabling unpairs everything in the tracker manager; the paired-band preferences are
        // left as they are.
        if (!enabled) {
            trackerManager.unpairAll()
        }
    }

    fun updateFitPermissionPref() {
        // Once activity permission is granted, the Fit prompt is no longer wanted.
        if (instance.hasActivityPermission(baseContext)) {
            preferences.askFitPermission.set(false)
        }
    }

    fun updatePermissionStates() {
        // Both permission flags follow activity permission alone.
        val hasPermission = hasActivityPermission(this)
        instance.setFitnessPermissionNeeded(!hasPermission)
        instance.setLocationPermissionNeeded(!hasPermission)
    }

    fun activeMinutes(): MutableLiveData<Int> {
        return currentActiveMinutes
    }

    fun hasActivityPermission(context: Context): Boolean {
        return stepActivityManager.hasActivityPermission(context)
    }

    fun movementMinutes(): MutableLiveData<Int> {
        return currentMovementMinutes
    }

    fun isFitEnabled(): Boolean {
        return stepActivityManager.isFitEnabled()
    }

    fun screenTimeMinutes(): MutableLiveData<Int> {
        return currentScreenTimeMinutes
    }

    fun isStepCounterAvailable(): Boolean {
        return stepActivityManager.isStepCounterAvailable()
    }

    fun movementSteps(): MutableLiveData<Int> {
        return dailyMovementSteps
    }

    fun requestHistory() {
        val days = historyDays()
        Timber.d("requesting %s days history items from backend", days)
        historyRespository.requestHistory(historyDates(days))
    }

    fun isScanning(): Boolean {
        val scanner = trackerScanner
        return scanner != null && scanner.isScanning()
    }

    fun pickups(): MutableLiveData<Int> {
        return dailyPickups
    }

    fun findTrackerId(suffix: String): TrackerId? {
        return trackerScanner?.findBySuffix(suffix)
    }

    fun updateNotification(): NotificationCompat.Builder? {
        return notificationManager.update(clock.now())
    }

    private fun createNotification(): Notification {
        val manager = notificationManager
        manager.update(clock.now())
        return manager.build()
    }

    fun getNotification(): Notification {
        return createNotification()
    }

    fun historyDates(days: Int): List<String> {
        // Starts at yesterday and walks back one day per step, so 3 gives yesterday and the two
        // days before it. Locale.US keeps the digits ASCII whatever the device locale.
        var date = LocalDate.now().minusDays(1L)
        val dates = ArrayList<String>()
        for (i in 0 until days) {
            dates.add(
                String.format(Locale.US, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)
            )
            date = date.minusDays(1L)
        }
        Timber.d("historical data, date list = %s", dates)
        return dates
    }

    fun historyDays(): Int {
        // History requests and login both use 30 days.
        return 30
    }

    fun setupTrackerScanner() {
        // The scanner stays null until this is called; before then, every scanner accessor above
        // returns null or does nothing.
        trackerScanner = TrackerScanner(baseContext)
    }


  /**
   * Set only by UpdateAppConfigConsumer; calling getConfig before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var appConfig: AppConfig

  fun getConfig() = appConfig

  private inner class UpdateAppConfigConsumer(val app: JalvetixApplication) : Consumer<AppConfig> {
    /**
     * Stores the backend config both on the app and in PreferencesAccessor.
     */
    override fun accept(appConfig: AppConfig) {
      Timber.d("App config from backend = %s", appConfig)
      app.appConfig = appConfig
      PreferencesAccessor.getInstance().appConfig.set(appConfig)
    }
  }

  private inner class UpdateAwaitingApprovalUserDataConsumer(
      private val app: JalvetixApplication) : Consumer<AwaitingApprovalUserInfo> {

    override fun accept(response: AwaitingApprovalUserInfo) {
      Timber.d("User identity updated from backend, response = %s", response)
      // Fields are copied only when the response has data; a null data part leaves the stored
      // values untouched.
      response.data?.let { data ->
        val preferencesAccessor = PreferencesAccessor.getInstance()
        preferencesAccessor.userId.set(data.id)
        preferencesAccessor.firstName.set(data.firstName)
        preferencesAccessor.lastName.set(data.lastName)
        preferencesAccessor.email.set(data.email)
        preferencesAccessor.launchUrl.set(data.launchUrl)
        preferencesAccessor.onboardConfig.set(data.onboardConfig)
        preferencesAccessor.settingsUrl.set(data.settingsUrl)
        preferencesAccessor.preferences.set(data.preferences)
        preferencesAccessor.dailyGoal.set(data.dailyGoal)
        preferencesAccessor.ledDailyMinuteTarget.set(data.ledDailyMinuteTarget)
      }
    }
  }

  object AwaitingApprovalErrorHandler : Consumer<Throwable> {
    /**
     * The error consumers below only log, at info level, except BackendVersionErrorHandler at
     * debug, so a failed call leaves stored data as it was.
     */
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to get awaiting approval user info")
    }
  }

  object AppConfigErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to load app config from backend")
    }
  }

  private inner class UpdateAppUrlsDataConsumer(
      private val app: JalvetixApplication) : Consumer<AppUrls> {

    override fun accept(response: AppUrls) {
      // Pushes the profile and catalog URLs into the UrlRegistry subjects for subscribers to pick
      // up.
      val UrlRegistry = UrlRegistry.getInstance()
      UrlRegistry.profileUrl.onNext(response?.urls?.profile)
      UrlRegistry.catalogUrl.onNext(response?.urls?.catalog)
    }
  }

  object AppUrlsErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to load app urls from backend")
    }
  }

  private inner class UpdateBackendTrackerDataConsumer(
      private val app: JalvetixApplication) : Consumer<TrackerInfo> {

    override fun accept(response: TrackerInfo) {

      // The response itself is only logged; the preferences change only when no trackerId is
      // stored.
      Timber.d("Trackers from backend found, response = %s", response)
      val tx = app.database.trackerDao
      val existingTrackerIds = tx.findAllTrackerIds()
      val preferencesAccessor = PreferencesAccessor.getInstance()

      fun updateTrackerPreferences() {
        val trackerId = preferencesAccessor.trackerId.get()
        Timber.d("preferences currentTracker channel = ${trackerId}")
        if (trackerId == null) {
          // With no current tracker, hasTracker follows whether any tracker update time is stored,
          // the active minutes are copied from the app, steps are reset to 0, and the battery
          // preference gets 300.
          preferencesAccessor.hasTracker.set(tx.getLatestUpdateTime() > 0)
          preferencesAccessor.activeMinutes.set(currentActiveMinutes(app))
          preferencesAccessor.currentSteps.set(0)
          preferencesAccessor.batteryLevelPreference.set(300)
        }
      }

      updateTrackerPreferences()
      Timber.d("All data from backend updated, starting the upload scheduler")
    }
  }

  object BackendTrackerErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to query backend for tracker data")
    }
  }

  object BackendUserErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to query backend for user data")
    }
  }

  object UserDataErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to query backend for user data")
    }
  }

  object BackendConfigErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to query backend for config data")
    }
  }

  private inner class UpdateBackendVersionsConsumer(
      private val app: JalvetixApplication) : Consumer<List<BackendVersion>> {
    override fun accept(list: List<BackendVersion>) {
      // Logs this build next to every received version string.
      Timber.d("Jalvetix versions received from backend: BUILD=${BuildConfig.VERSION_NAME}@${BuildConfig.VERSION_CODE} " +
          list.joinToString(",")
              { "${it.officialName}=${it.name}@${it.code}+${it.modifiedAt}" })
      val pref = PreferencesAccessor.getInstance()
      list.forEach {
        // Each known index writes name@code+modifiedAt to its preference, with the official name
        // added in front for indices 13 and 16. Other indices are ignored.
        when (it.index) {
          12 -> pref.androidDeviceApplicationVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          8 -> pref.androidDeviceApp205Version.set("${it.name}@${it.code}+${it.modifiedAt}")
          9 -> pref.androidDeviceApp206Version.set("${it.name}@${it.code}+${it.modifiedAt}")
          10 -> pref.androidDeviceFirmwareVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          11 -> pref.androidDeviceBootloaderVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          13 -> pref.index13Version.set("${it.officialName}=${it.name}@${it.code}+${it.modifiedAt}")
          16 -> pref.index16Version.set("${it.officialName}=${it.name}@${it.code}+${it.modifiedAt}")
        }
      }
    }
  }

  object BackendVersionErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.d(e, "Failed to read backend version strings")
    }
  }

  private inner class OnboardingFinishedConsumer(
      private val app: JalvetixApplication) : Consumer<OnboardConfig> {
    override fun accept(config: OnboardConfig) {
      // Ends onboarding: the pending onboard config is cleared and the finished id is stored.
      val preferencesAccessor = PreferencesAccessor.getInstance()
      preferencesAccessor.onboardConfig.set(null)
      preferencesAccessor.onboardingIdFinished.set(config.idFinished)
    }
  }

  private inner class FinishSignInConsumer(
      private val app: JalvetixApplication) : Consumer<String> {
    override fun accept(email: String) {
      val preferencesAccessor = PreferencesAccessor.getInstance()
      // that would be user access token
      preferencesAccessor.authKey.set(email)
      // Marks the session as logged in once the key is stored.
      preferencesAccessor.login.set(true)
    }
  }

  /**
   * Handle services and UI preferences after tracker change
   */
  class UpdateCurrentTracker(private val deviceName: String,
      private val app: JalvetixApplication) : () -> Unit {

    override fun invoke() = updateCurrentTracker()

    /**
     * Takes the first tracker with this name. When one is found, its failure count updates the
     * pairing status through the companion helper. hasTracker is updated either way before the
     * display refresh.
     */
    private fun updateCurrentTracker() {
      val tx = app.database.trackerDao
      val tracker = tx.findTrackersByName(deviceName).firstOrNull()
      if (tracker != null) {
        notificationManager(app, tracker.failureCount)
        PreferencesAccessor.getInstance().trackerId.set(tracker.failureCount)
      }
      PreferencesAccessor.getInstance().hasTracker.set(tx.getLatestUpdateTime() > 0)
      app.updateTrackerDisplay()
    }
  }

  /**
   * Insert new tracker record and drop the stored steps of the device
   */
  class SaveTrackerData(private val deviceId: String, private val trackerName: String,
      private val app: JalvetixApplication) : () -> Unit {

    override fun invoke() = saveTrackerData()

    private fun saveTrackerData() {
      // The step log is read before the transaction. Inside it, the new tracker row and the
      // deletion of that device's stored steps commit together, so a failure, such as a null
      // userId reaching !!, leaves neither.
      val tsl: BtStepLog? = app.database.btStepLogDao
          .findBtDailyStepLog(deviceId, trackerName)
      app.database.runInTransaction {
        val userId = PreferencesAccessor.getInstance().userId.get()!!
        val battery = PreferencesAccessor.getInstance().batteryLevelPreference.get()

        // The tracker row takes the step log's steps (0 when there is none) and active minutes
        // from the stored active seconds, so 1500 gives 25.
        app.database.trackerDao.insertTracker(FitcareTracker(
            address = trackerName,
            name = userId,
            isActive = true,
            batteryLevel = battery,
            allSteps = tsl?.steps ?: 0,
            activeMinutes = app.activeSeconds() / 60))
        app.database.stepDao.deleteStepsFor(deviceId, trackerName)
      }
    }
  }

  /**
   * For each reported period (its start time and one count per minute), it writes period, minute
   * and daily rows. It then re-sums every touched date and, for today, updates the tracker row.
   */
  class StepDetailsUpdater(val app: JalvetixApplication,
      val entries: List<Pair<Date, List<Int>>>,
      val tracker: FitcareTracker, val stepDao: StepDao, val minuteOffset: Int) : Runnable {

    class TrackerUpdateTask(private val tracker: FitcareTracker,
        private val allSteps: Int,
        private val activeMinutes: Int,
        private val nonSedentaryMinutes: Int,
        private val activeSteps: Int, private val owner: StepDetailsUpdater) : Runnable {

      override fun run() {
        // Applies today's re-summed totals to the stored row for this tracker name and sets
        // updatedAt to now; a missing row is skipped.
        val tx = owner.app.database.trackerDao
        val currentTracker = tx.findTrackersByName(tracker.name).firstOrNull()
        if (currentTracker != null) {
          val currentUpdatedTracker =
              currentTracker.copy(
                  activeSteps = activeSteps,
                  allSteps = allSteps,
                  activeMinutes = activeMinutes,
                  nonSedentaryMinutes = nonSedentaryMinutes,
                  batteryLevel = if (owner.minuteOffset < 0) currentTracker.batteryLevel else owner.minuteOffset,
                  updatedAt = LocalDateTime.now())
          Timber.d("current tracker %s updated = %s", owner.tracker.name, currentUpdatedTracker)
          tx.updateTracker(currentUpdatedTracker)
        }
      }
    }

    override fun run() {

      val updatedDates: ArrayList<Date> = arrayListOf()

      entries.forEach { entry: Pair<Date, List<Int>> ->

        val unixTime = entry.first.time
        val dateString = TimeUtils.formatDateString(unixTime)
        val counts = entry.second

        // Period figures: with counts 0, 40, 70 and 100, the total is 210, three minutes are
        // non-sedentary, two are active, and the active steps sum to 170.
        val activeSeconds = counts.filter { it >= 65 }
        val activeDuration: Int = activeSeconds.sum()
        val allSteps: Int = counts.sum()
        val nonSedentary: Int = counts.filter { it > 0 }.size
        val active: Int = activeSeconds.size

        // The date is kept even when the period is skipped below, so that day is still re-summed.
        updatedDates.add(entry.first)

        // A period with no steps writes no rows.
        if (allSteps == 0 && active == 0) {
          Timber.d("tracker steps details no active minutes, date = %s",
              TimeUtils.formatFullDateTimeMillis(unixTime))
          return@forEach
        }

        val record = PeriodStepData(date = dateString,
            timestamp = Timestamp(unixTime),
            address = tracker.name,
            nonSedentaryMinutes = nonSedentary,
            activeMinutes = active,
            allSteps = allSteps,
            activeSteps = activeDuration)

        val periodId = stepDao.insertPeriodStep(record)
        Timber.d("tracker steps details for %s updating periodId = %s step data = %s/%s/%s/%s/%s/%s",
            tracker.name, periodId,
            record.timestamp, TimeUtils.formatFullDateString(record.timestamp),
            record.activeMinutes, record.activeSteps, record.allSteps, record.nonSedentaryMinutes)

        val periodStart = TimeUtils.toLocalDateTime2(unixTime)
        val datePk = periodStart.toLocalDate().toIsoDateString()
        val minutesDao = app.database.fitcareStepDao
        // Daily totals continue from the stored row for this date and device, so each period adds
        // to them. A row with 1000 steps over 600 s plus the period above ends at 1210 steps over
        // 840 s.
        val base = minutesDao.findStepsByDateAndDevice(datePk, tracker.name)
        var totalItemDuration = base?.allDuration ?: 0
        var totalItemSteps = base?.allSteps ?: 0
        var totalActiveDuration = base?.activeDuration ?: 0
        var totalActiveSteps = base?.activeSteps ?: 0

        counts.forEachIndexed { index, value ->

          Timber.d("tracker steps details updating for period = %s, period steps = %s", periodId,
              value)

          // Each minute gets a detail row under the period's id and a per-minute row keyed by
          // minute of the day.
          stepDao.insertStepDetail(StepDetailsData(count = value, parentId = periodId))
          // an active minute counts as 60 seconds
          val minuteStepItemDuration = if (value <= 65) 0 else 60
          val minuteActiveSteps = if (value > 65) value else 0
          // Minute i of the period is stamped at the period start plus i minutes.
          val minuteTimestamp: LocalDateTime = periodStart.plusMinutes(index.toLong())
          val minutes: Int = TimeUtils.toDayMinutes(minuteTimestamp)
          val details = FitcareStepDetails(tracker.name,
                    date = datePk,
                    minutes = minutes,
                    allDuration = 60,
                    allSteps = value,
                    timestamp = minuteTimestamp)
          Timber.d("Insert fitcare details data = %s", details)
          minutesDao.insertDetails(details)

          totalActiveDuration += minuteStepItemDuration
          totalItemSteps += value
          totalItemDuration += 60
          totalActiveSteps += minuteActiveSteps
        }
        // The daily row's timestamp is the end of this period: the start plus the number of
        // minutes.
        val periodSteps = FitcareSteps(tracker.name,
            date = datePk, activeDuration = totalActiveDuration,
            activeSteps = totalActiveSteps,
            allSteps = totalItemSteps, allDuration = totalItemDuration,
            timestamp = periodStart.plusMinutes(counts.size.toLong()))
        Timber.d("Insert fitcare data = %s", periodSteps)
        app.database.fitcareStepDao.insertSteps(periodSteps)
      }

      // Second pass: every touched date is re-summed from all of its stored periods, not only the
      // new ones.
      updatedDates.forEach { unixDate: Date ->

        val unixTime = unixDate.time
        val dateString = TimeUtils.formatDateString(unixTime)
        val period = TimeUtils.formatFullDateTimeMillis(unixTime)

        val periods: List<PeriodStepData> = stepDao
            .getPeriodStepDetails(dateString, tracker.name)
        Timber.d("tracker steps details %s periods for date = %s and tracker = %s read",
            periods.size, period, tracker.name)
        val allSteps: Int = periods.sumOf { it.allSteps }
        val activeSteps: Int = periods.sumOf { it.activeSteps }
        val activeMinutes: Int = periods.sumOf { it.activeMinutes }
        val nonSedentaryMinutes: Int = periods.sumOf { it.nonSedentaryMinutes }

        Timber.d("tracker steps details for date = %s during %s minutes, steps = %s ", dateString,
            nonSedentaryMinutes, allSteps)

        // All-zero sums leave the daily row and the tracker unchanged.
        if (allSteps > 0 || activeSteps > 0 || activeMinutes > 0 || nonSedentaryMinutes > 0) {

          Timber.d("tracker steps details for date = %s during %s minutes, steps = %s ", dateString,
              nonSedentaryMinutes, allSteps)
          stepDao.updateDateStep(
              DateStepData(date = dateString,
                  address = tracker.name,
                  activeSteps = activeMinutes,
                  activeDuration = activeSteps,
                  allSteps = allSteps,
                  nonSedentaryMinutes = nonSedentaryMinutes))

          // Only today's totals are copied into the tracker row, inside a transaction.
          if (DateUtils.isToday(unixTime)) {
            val tx = app.database.trackerDao
            val currentTracker = tx.findTrackersByName(tracker.name).firstOrNull()
            Timber.d("current tracker %s = %s", tracker.name, currentTracker)
            if (currentTracker != null) {
              app.database.runInTransaction(
                  TrackerUpdateTask(currentTracker, allSteps, activeMinutes, nonSedentaryMinutes,
                      activeSteps, this))
            }
          }
        }
      }
    }
  }

  class InsertDailyActivity(private val dailyStep: DateStepData, private val activeSeconds: Int,
      private val nonSedentarySeconds: Int,
      private val app: JalvetixApplication, private val startMillis: Long) : () -> Unit {

    override fun invoke() = insertDailyActivity()

    /**
     * Writes one daily activity row stamped with the given start time and the insert time, then
     * schedules the activity upload.
     */
    private fun insertDailyActivity() {
      val record = ActivityDailyDuration(active_duration = activeSeconds,
          active_steps = dailyStep.activeSteps,
          all_duration = nonSedentarySeconds,
          all_steps = dailyStep.allSteps,
          ignored = false,
          date = Timestamp(startMillis),
          insertDate = Timestamp(app.clock.now())
      )
      val id = app.database.activityDurationDao.insert(record)
      Timber.d("updateDailyActivityDuration inserted into db with id = %s", id)
      UploadScheduler.uploadActivities(app.baseContext)
    }
  }

  class UpdateBackendUserDataConsumer(private val app: JalvetixApplication) : Consumer<UserData> {
    /**
     * Copies the same user fields as UpdateAwaitingApprovalUserDataConsumer, but without a null
     * check on the data part.
     */
    override fun accept(user: UserData) {
      Timber.d("Jalvetix user data received from backend = %s", user)
      val preferencesAccessor = PreferencesAccessor.getInstance()
      preferencesAccessor.userId.set(user.id)
      preferencesAccessor.firstName.set(user.firstName)
      preferencesAccessor.lastName.set(user.lastName)
      preferencesAccessor.email.set(user.email)
      preferencesAccessor.launchUrl.set(user.launchUrl)
      preferencesAccessor.onboardConfig.set(user.onboardConfig)
      preferencesAccessor.settingsUrl.set(user.settingsUrl)
      preferencesAccessor.preferences.set(user.preferences)
      preferencesAccessor.dailyGoal.set(user.dailyGoal)
      preferencesAccessor.ledDailyMinuteTarget.set(user.ledDailyMinuteTarget)
    }
  }

  /**
   * Read all activity records from room database
   */
  protected open val activitiesSource
    get() = { app: Context ->
      fun (dateAccepted: Timestamp) = BalanceDatabase.getInstance(app).activityLogDao
        .findActivities(dateAccepted)
    }

  /**
   * Read all steps records from room database
   */
  protected open val stepsSource
    get() = { app: Context ->
      fun (dateAccepted: Timestamp) = BalanceDatabase.getInstance(app).btStepLogDao
          .findBtActiveStepLogs(dateAccepted)
    }

  fun activeSeconds() = PreferencesAccessor.getInstance().activeSeconds.get()

  object RxErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      // OnErrorNotImplementedException is only logged. Any other error goes to the current
      // thread's uncaught-exception handler, and is dropped when that thread has none.
      when (e) {
        is OnErrorNotImplementedException ->
          Timber.d(e, "RxJava failed")
        else ->
          Thread.currentThread().let { thread ->
            thread.uncaughtExceptionHandler?.uncaughtException(thread, e)
          }
      }

    }
  }

  object MessagePrinter : Function1<String, Unit> {
    override fun invoke(message: String) {
      // invoke stores the received string as ApiConfig.userAgent.
      printMessage(message)
    }

    private fun printMessage(message: String) {
      ApiConfig.userAgent = message
    }
  }

  class EmojiFontDownloadCallback : EmojiCompat.InitCallback() {
    /**
     * Runs the base callback's failure handling and then logs the download failure.
     */
    override fun onFailed(e: Throwable?) {
      super.onFailed(e)
      Timber.i(e, "Failed to download emoji fonts")
    }
  }

  object UserInfoErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
      Timber.i(e, "Failed to get user info")
    }
  }

    // WorkManager (the alarm, the uploads) starts on its first use with this configuration where its manifest
    // provider has not started it
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    // view.SplashActivity: each start from the launcher checks the session with the backend (the signed-in user,
    // or the one awaiting approval, and the config) and starts the background work
    fun prepareSession() {
        // Each trigger goes through its throttle, so a start within five minutes of the last
        // config load, or three minutes of the last user load, fetches nothing new.
        triggerConfigPolling()
        triggerUserDataPolling()
    }

    // The job that keeps the screen service (service.ScreenLogService) running in the foreground
    fun startBackgroundWork() = scheduleServiceStarter(this)

    // view.UpdateTrackerStepRunnable: the main screen asks for fresh tracker steps
    fun updateTrackerSteps() = triggerTrackerPolling()

    // The tracker status as the main screen and the notification show it
    fun updateTrackerDisplay() = updateTrackerStatus(preferences.trackerFailedSyncs.get())

    // onboarding.OnboardingActivity: its permission and Fit steps; a blocking message ends it in the modal screen
    @get:JvmName("fitnessAppInstalled")
    val isFitnessAppInstalled: Boolean get() = isFitnessAppInstalled()

    fun refreshFitState() = updatePermissionStates()

    fun requestActivityRecognition(activity: Activity) = requestActivityPermission(activity)

    fun requestFitPermissions(activity: Activity) = requestFitPermission(activity)

    /**
     * Connects first, then stops the Fit prompt if activity permission is now granted.
     */
    fun onFitConnected() {
        connectFit()
        updateFitPermissionPref()
    }

    fun isTrackerSetupPending() = isBlocked()

    // ---- members that other parts call ----

    // debug: the counters' reset the debug screen asks for, and tracker polling restarted after a new poll limit
    fun resetCounters() = resetDailyValues()

    fun observeBluetoothTrackers() = pollTrackers()

    // track: the background services, the step tracker, the uploads and the device screen reach the app under these names
    val db get() = database

    val dataRepository get() = database

    fun onUserPresent() = onScreenUserPresent()

    fun onLocationProvidersChanged() = onLocationStateChanged()

    fun getForegroundNotification() = getNotification()

    fun getDailyActivityDuration() = dailyActivityDurationValue()

    fun getDailyMovementDuration() = dailyMovementDurationValue()

    fun setDailyActivitySteps(steps: Int) = updateDailyActiveStepCounter(steps)

    fun onDataPointUploaded() = refreshChallenges()

    val deviceDataSource get() = deviceRespository

    fun syncState() = notificationManager.stopUpdates()

    fun saveSelectedTab(seconds: Int) = notificationManager.scheduleScreenMinutes(seconds)

    // band: the pairing screens, the tracker settings and the poll manager reach the scanner and trackers under these names
    @get:JvmName("foundTrackersData")
    val foundTrackers get() = getFoundTrackers()

    val trackersLiveData get() = getFoundTrackers()

    @get:JvmName("scanningStateData")
    val scanningState get() = getScanningState()

    val scanningLiveData get() = getScanningState()

    val pollResult get() = getPairedTrackers()

    fun initTrackerManager() = setupTrackerScanner()

    fun scheduleStart(timeout: Long) = startScan(timeout)

    fun startTrackerScan(timeout: Long) = startScan(timeout)

    fun scheduleScan(time: Long) = scanFor(time)

    fun getTrackerById(suffix: String) = findTrackerId(suffix)

    fun pollTracker(trackerId: TrackerId) = pairTracker(trackerId)

    fun saveTracker(item: DeviceData) = onTrackerPaired(item)

    fun hasActiveTracker() = isScanning()

    fun isLocationEnabled2() = isLocationEnabled()

    /**
     * Both of these names call useThePhoneTracker, so passing true also clears the paired band.
     */
    fun setTrackingEnabled(use: Boolean = true) = useThePhoneTracker(use)

    fun setPairingInProgress(use: Boolean) = useThePhoneTracker(use)

    fun setSelectedTracker(tracker: Tracker) = useTracker(tracker)

    fun setHasTrackers(enabled: Boolean) = setTrackersEnabled(enabled)

    fun hasLocationAccess() = hasLocationPermission()

    fun stepsPerMinute() = stepsPerMinuteForTrackerLed()

    // social: the group screen's view model reads the group repository under this name
    fun getSocialService(): GroupRespository = groupRespository

    // dash: view.BalanceFragment reads today's figures and the tracker and Bluetooth states under these names
    val bluetoothStateData get() = bluetoothState()

    val screenMinutesData get() = screenTimeMinutes()

    val activityMinutesData get() = activeMinutes()

    val movementMinutesData get() = movementMinutes()

    val stepsData get() = movementSteps()

    val pickupsData get() = pickups()

    val trackerStateData get() = pairingState()

    val trackerStatusData get() = connectionState()

    fun getScreenTimeMinutes() = screenMinutesValue()

    fun getMovementMinutes() = movementMinutesValue()

    @JvmName("readActiveMinutes")
    fun getActiveMinutes() = activeMinutesValue()

    fun getDailyMovementSteps() = dailyMovementStepsValue()

    fun getPickupCount() = dailyPickupsValue()

    fun requestSync() = triggerTrackerPolling()

    fun isLocationAvailable() = isLocationEnabled()

    // dash: account.GoogleFitSettingsFragment asks whether Fit is connected for the main screen
    fun isFitConnected(activity: Activity) = hasFitPermission(activity)

    // dash: history2.HistoryViewModel reaches the database through a call
    fun database() = database

    // challenge: the tab and the view models reach the app-wide challenge cache under this name
    val challengeRepository: ChallengeRepositoryImpl get() = challengeRespository

    // notify: the figures and the experiments as the notifications and widgets read them
    val activeMinutes: Int get() = activeMinutesValue()

    val screenMinutes: Int get() = screenMinutesValue()

    val experimentRepository: ExperimentRespository get() = experimentRespository

    val experiments: ExperimentRespository get() = experimentRespository

    // account.AccountActivity: on its resume, the config and then the account (the signed-in user, or the one awaiting
    // a guardian's approval) are read again from the backend
    fun onAccountScreenVisible() = triggerConfigPolling()

    fun refreshAccountState() = triggerUserDataPolling()

    // account.AccountActivity: the nickname of the account that has just signed in
    fun saveNickname(nickname: String) = preferences.userName.set(nickname)

    /**
     * The companion holds the running instance, assigned in onCreate; reading it earlier throws
     * because it is lateinit.
     */
    companion object {

        @get:JvmName("getRunningInstance")
        lateinit var instance: JalvetixApplication
            private set

        // The forms callers reach the running application and its blocking message through
        @JvmStatic
        fun getInstance(): JalvetixApplication = instance

        fun instance(): JalvetixApplication = instance

        @JvmStatic
        fun getModalMessage(): ModalMessageData? = blockingMessage

        // The forms the backend consumers and the tracker update read the app's figures in
        private fun currentActiveMinutes(app: JalvetixApplication): Int = app.activeMinutesValue()

        // Updates the pairing status from the given failed-sync count through updateTrackerStatus.
        private fun notificationManager(app: JalvetixApplication, failedSyncs: Int) = app.updateTrackerStatus(failedSyncs)

        // Kept in memory only. It is set by checkModalMessages from the backend config and read by
        // isBlocked, so a new process starts unblocked until a config load sets it again.
        var blockingMessage: ModalMessageData? = null

        // Activity recognition update interval, one minute
        private const val POLL_INTERVAL_MILLIS = 1 * 60 * 1000L

        // LATE_EVENING is only printed in the sanity-check log; EARLY_MORNING is the 06:30 bound
        // used in isScreenTimeSuspicious.
        private val LATE_EVENING = LocalTime.of(23, 0)
        private val EARLY_MORNING = LocalTime.of(6, 30)
    }
}

// notify: read as numbers outside the class (its private LiveData of the same names stay inside)
val JalvetixApplication.currentScreenTimeMinutes: Int get() = screenMinutesValue()

/**
 * Inside the class, the private LiveData with this name takes precedence; elsewhere, this
 * extension gives the minute count.
 */
val JalvetixApplication.currentActiveMinutes: Int get() = activeMinutesValue()

val JalvetixApplication.dailyMovementSteps: Int get() = dailyMovementStepsValue()
