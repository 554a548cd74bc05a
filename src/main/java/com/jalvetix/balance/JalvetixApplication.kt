package com.jalvetix.balance

import android.app.Application
import android.content.Context
import android.text.format.DateUtils
import androidx.emoji.text.EmojiCompat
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
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.functions.Consumer
import org.threeten.bp.LocalDateTime
import timber.log.Timber
import java.sql.Timestamp
import java.util.Date
import javax.inject.Inject

open class JalvetixApplication : Application() {

  @Inject
  lateinit var database: BalanceDatabase

  @Inject
  lateinit var rxAuth: RxAuth

  @Inject
  lateinit var rxLifecycle: RxLifecycle

  private lateinit var appConfig: AppConfig

  fun getConfig() = appConfig

  private inner class UpdateAppConfigConsumer(val app: JalvetixApplication) : Consumer<AppConfig> {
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
      // Nothing is stored when the response has no data.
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
      // A null urls entry pushes null to both subjects.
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

      Timber.d("Trackers from backend found, response = %s", response)
      val tx = app.database.trackerDao
      val existingTrackerIds = tx.findAllTrackerIds()
      val preferencesAccessor = PreferencesAccessor.getInstance()

      // Resets the cached tracker figures only while no tracker id is stored. The value 300 is
      // written as the battery level.
      fun updateTrackerPreferences() {
        val trackerId = preferencesAccessor.trackerId.get()
        Timber.d("preferences currentTracker channel = ${trackerId}")
        if (trackerId == null) {
          // Whether a tracker exists is derived from any update time being greater than 0.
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
      Timber.d("Jalvetix versions received from backend: BUILD=${BuildConfig.VERSION_NAME}@${BuildConfig.VERSION_CODE} " +
          list.joinToString(",")
              { "${it.officialName}=${it.name}@${it.code}+${it.modifiedAt}" })
      val pref = PreferencesAccessor.getInstance()
      // Each version is routed to a preference by its index. Unknown indexes are ignored, and a
      // repeated index keeps the last entry in the list.
      list.forEach {
        when (it.index) {
          12 -> pref.androidDeviceApplicationVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          8 -> pref.androidDeviceApp205Version.set("${it.name}@${it.code}+${it.modifiedAt}")
          9 -> pref.androidDeviceApp206Version.set("${it.name}@${it.code}+${it.modifiedAt}")
          10 -> pref.androidDeviceFirmwareVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          11 -> pref.androidDeviceBootloaderVersion.set("${it.name}@${it.code}+${it.modifiedAt}")
          // Indexes 13 and 16 also store the official name in front of the version string.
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
      val preferencesAccessor = PreferencesAccessor.getInstance()
      // The onboarding config is cleared so that it does not trigger again once its id is recorded
      // as finished.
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
      preferencesAccessor.login.set(true)
    }
  }

  /**
   * Handle services and UI preferences after tracker change
   */
  class UpdateCurrentTracker(private val deviceName: String,
      private val app: JalvetixApplication) : () -> Unit {

    override fun invoke() = updateCurrentTracker()

    private fun updateCurrentTracker() {
      val tx = app.database.trackerDao
      val tracker = tx.findTrackersByName(deviceName).firstOrNull()
      if (tracker != null) {
        // The tracker's failureCount is used both for the notification and as the stored
        // trackerId.
        notificationManager(app, tracker.failureCount)
        PreferencesAccessor.getInstance().trackerId.set(tracker.failureCount)
      }
      // hasTracker is recomputed even when no tracker matches deviceName.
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

    /**
     * The step log is read before the transaction starts. The insert and the step deletion then
     * commit together or not at all.
     */
    private fun saveTrackerData() {
      val tsl: BtStepLog? = app.database.btStepLogDao
          .findBtDailyStepLog(deviceId, trackerName)
      app.database.runInTransaction {
        // This throws if no userId has been stored yet, which aborts the transaction before any
        // row is written.
        val userId = PreferencesAccessor.getInstance().userId.get()!!
        val battery = PreferencesAccessor.getInstance().batteryLevelPreference.get()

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
   * Runnable that turns per-minute step counts into period, detail and daily rows, then refreshes
   * the totals of every date it touched.
   */
  class StepDetailsUpdater(val app: JalvetixApplication,
      val entries: List<Pair<Date, List<Int>>>,
      val tracker: FitcareTracker, val stepDao: StepDao, val minuteOffset: Int) : Runnable {

    /**
     * Overwrites the tracker's daily totals with the recomputed values and stamps updatedAt with
     * the current time.
     */
    class TrackerUpdateTask(private val tracker: FitcareTracker,
        private val allSteps: Int,
        private val activeMinutes: Int,
        private val nonSedentaryMinutes: Int,
        private val activeSteps: Int, private val owner: StepDetailsUpdater) : Runnable {

      override fun run() {
        val tx = owner.app.database.trackerDao
        // The tracker is reloaded by name inside the transaction, so the copy is made from the
        // stored row rather than from the instance passed in.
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

        // Minutes with at least 65 steps count as active; their step counts are summed into
        // activeDuration, and their number becomes the active minute count.
        val activeSeconds = counts.filter { it >= 65 }
        val activeDuration: Int = activeSeconds.sum()
        val allSteps: Int = counts.sum()
        val nonSedentary: Int = counts.filter { it > 0 }.size
        val active: Int = activeSeconds.size

        updatedDates.add(entry.first)

        // An entry with no steps produces no period record, but its date was already added to
        // updatedDates, so that day's totals are still recomputed below.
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

        val items = TimeUtils.toLocalDateTime2(unixTime)
        val datePk = items.toLocalDate().toIsoDateString()
        val minutesDao = app.database.fitcareStepDao
        // Totals continue from the stored day row when one exists. Feeding the same entries twice
        // therefore adds their minutes and steps again.
        val base = minutesDao.findStepsByDateAndDevice(datePk, tracker.name)
        var totalItemDuration = base?.allDuration ?: 0
        var totalItemSteps = base?.allSteps ?: 0
        var totalActiveDuration = base?.activeDuration ?: 0
        var totalActiveSteps = base?.activeSteps ?: 0

        // Each value is one minute, starting at the entry time. For example, index 3 is stored at
        // start plus 3 minutes, and every minute adds 60 to totalItemDuration.
        counts.forEachIndexed { index, value ->

          Timber.d("tracker steps details updating for period = %s, period steps = %s", periodId,
              value)

          stepDao.insertStepDetail(StepDetailsData(count = value, parentId = periodId))
          // an active minute counts as 60 seconds
          val minuteStepItemDuration = if (value <= 65) 0 else 60
          val minuteActiveSteps = if (value > 65) value else 0
          val minuteTimestamp: LocalDateTime = items.plusMinutes(index.toLong())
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
        val periodSteps = FitcareSteps(tracker.name,
            date = datePk, activeDuration = totalActiveDuration,
            activeSteps = totalActiveSteps,
            allSteps = totalItemSteps, allDuration = totalItemDuration,
            timestamp = items.plusMinutes(counts.size.toLong()))
        Timber.d("Insert fitcare data = %s", periodSteps)
        app.database.fitcareStepDao.insertSteps(periodSteps)
      }

      // Totals for each touched date are summed over all stored periods of that date and tracker,
      // not just the entries handled in this run.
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

        if (allSteps > 0 || activeSteps > 0 || activeMinutes > 0 || nonSedentaryMinutes > 0) {

          Timber.d("tracker steps details for date = %s during %s minutes, steps = %s ", dateString,
              nonSedentaryMinutes, allSteps)
          // The active minute sum is passed as activeSteps and the active step sum as
          // activeDuration.
          stepDao.updateDateStep(
              DateStepData(date = dateString,
                  address = tracker.name,
                  activeSteps = activeMinutes,
                  activeDuration = activeSteps,
                  allSteps = allSteps,
                  nonSedentaryMinutes = nonSedentaryMinutes))

          // Only today's totals are copied onto the tracker row. Updates for past dates leave it
          // unchanged.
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

    private fun insertDailyActivity() {
      val record = ActivityDailyDuration(active_duration = activeSeconds,
          active_steps = dailyStep.activeSteps,
          all_duration = nonSedentarySeconds,
          all_steps = dailyStep.allSteps,
          ignored = false,
          date = Timestamp(startMillis),
          insertDate = Timestamp(currentActiveMinutes(app).millis())
      )
      val id = app.database.activityDurationDao.insert(record)
      Timber.d("updateDailyActivityDuration inserted into db with id = %s", id)
      // An upload is scheduled after every insert.
      UploadScheduler.uploadActivities(app.baseContext)
    }
  }

  class UpdateBackendUserDataConsumer(private val app: JalvetixApplication) : Consumer<UserData> {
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
    // OnErrorNotImplementedException is only logged. Any other error is passed to the current
    // thread's uncaught exception handler, which may end the process.
    override fun accept(e: Throwable) {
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
      printMessage(message)
    }

    private fun printMessage(message: String) {
      // Each message replaces the API user agent rather than printing anything.
      ApiConfig.userAgent = message
    }
  }

  class EmojiFontDownloadCallback : EmojiCompat.InitCallback() {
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
}
