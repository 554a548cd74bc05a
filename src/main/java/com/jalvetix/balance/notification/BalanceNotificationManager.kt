/*
 * Decides when to raise or clear the app's usage notifications, and keeps one ongoing notification
 * whose custom views show screen and active minutes. Each show method for a daily counter gets its
 * threshold from a named experiment when that experiment yields an integer, and otherwise from
 * PreferencesAccessor. It then fires a half-goal alert and a full-goal alert at most once per day
 * each, with a notified-date preference per level as the shared daily state. getLatestNotification
 * must create the builder before updateNotification can refresh and post it. A Handler delays the
 * device-shutdown alert, and the short forwarding methods near the end lead into the methods
 * above.
 */
package com.jalvetix.balance.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.currentActiveMinutes
import com.jalvetix.balance.currentScreenTimeMinutes
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.experiment.ExperimentRepository
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.util.SystemClock2
import com.jalvetix.balance.view.SplashActivity
import app.ble.ByteUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Thresholds and the daily notified dates live in PreferencesAccessor.instance, so every instance
 * reads and writes the same values; only the builder and the pending runnable belong to this
 * object.
 */
class BalanceNotificationManager(
        private val context: Context,
        private val notificationSender: NotificationHelper,
        experimentRespository: ExperimentRepository,
        private val timeManager: SystemClock2
) {

    /**
     * Stays null until getLatestNotification first runs, and is then reused for every later build;
     * while it is null, updateNotification posts nothing and returns null.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * The show methods look up experiments through this repository, but WidgetTextHelper reads
     * JalvetixApplication.instance.experimentRepository instead.
     */
    private val experimentRepository: ExperimentRepository = experimentRespository
    /**
     * Created once by scheduleScreenMinutes and reused by later calls; only stopUpdates removes it
     * from the handler and clears it.
     */
    private var updateRunnable: Runnable? = null
    /**
     * The Handler takes the looper of the thread that first reads it, so the first access must
     * happen on a thread that has a looper.
     */
    // Its getter would clash on the JVM with getHandler() below
    @get:JvmName("lazyHandler")
    private val handler: Handler by lazy { Handler() }

    /**
     * Creates the high-importance "message" channel during construction; on releases before API 26
     * nothing happens.
     */
    init {
        createNotificationChannel2()
    }

    private fun createNotificationChannel2() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = context.getString(R.string.message_channel_name)
            val descriptionText = context.getString(R.string.message_channel_description)
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val mChannel = android.app.NotificationChannel("message", name, importance)
            mChannel.description = descriptionText
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Builds a RemoteViews from the given layout and fills the screen-time and active-minute text
     * views through WidgetTextHelper with the application's current counts. A timestamp of 0 or
     * less leaves the timestamp view unset; updateNotification passes a timestamp only for the big
     * view.
     */
    private fun createNotificationContent(id: Int, timestamp: Long = 0): RemoteViews {
        val content = RemoteViews(context.packageName, id)

        WidgetTextHelper.setMinuteText(context, content, R.id.appwidget_text_screen, JalvetixApplication.instance.currentScreenTimeMinutes)
        WidgetTextHelper.setMinuteText(context, content, R.id.appwidget_text_activity, JalvetixApplication.instance.currentActiveMinutes)

        if (timestamp > 0) {
            content.setTextViewText(R.id.timestamp, TimeUtils.formatEpochMillis(timestamp, "yyyy-MM-dd HH:mm"))
        }

        return content
    }

    @TargetApi(26)
    private fun createDefaultChannel() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel("default",
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Sends at most one notification per call: the half-goal alert first, and the full-goal alert
     * only on a later call once half is already recorded for today or is disabled. Example with
     * threshold 90: 50 minutes sends half (45); a later call with 95 minutes skips half and sends
     * full (90). A call that jumps straight to 95 minutes sends only half.
     */
    fun showNotificationForScreenMinutes(minutes: Int) {
        Timber.d("showNotificationForScreenMinutes: minutes = %s", minutes)

        // The !! makes this throw if the preference holds no value.
        val fullEnabled = PreferencesAccessor.instance.screenFullEnabled.value!!
        val halfEnabled = PreferencesAccessor.instance.screenHalfEnabled.value!!
        if (!fullEnabled && !halfEnabled) {
            return
        }

        // The experiment value wins only when the experiment exists and asInteger gives a number;
        // otherwise the preference threshold is used.
        val experiment = experimentRepository.findExperiment("screenMinuteNotification")
        var threshold = experiment?.asInteger()
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.screenMinuteThreshold.value!!
        // Integer division, so 90 gives 45 and 1 gives 0, which lets any minute count pass the
        // check below.
        val halfThreshold = threshold / 2

        // A threshold of 0 or less turns the alert off.
        if (threshold > 0 && minutes >= halfThreshold) {
            // The day key is compared with the stored notified date, so each level fires at most
            // once per day key.
            val todayString = TimeUtils.formatDayKey(timeManager.now())
            // 시간의 절반으로 알림 보내기
            if (todayString != PreferencesAccessor.instance.screenHalfNotifiedDate.value && (PreferencesAccessor.instance.screenHalfEnabled.value!!)) {
                PreferencesAccessor.instance.screenHalfNotifiedDate.value = todayString
                notificationSender.notifyExcessUsage(halfThreshold)
                return
            }

            // 시간을 다 채웠을 때 알림 보내기
            if (minutes < threshold) {
                return
            }

            // Same once-per-day rule as the half level, with its own stored date.
            if (todayString != PreferencesAccessor.instance.screenFullNotifiedDate.value && (PreferencesAccessor.instance.screenFullEnabled.value!!)) {
                PreferencesAccessor.instance.screenFullNotifiedDate.value = todayString
                notificationSender.notifyExcessUsage(threshold)
            }

        }
    }

    /**
     * Returns false when the alert is disabled or the goal time has not yet come. Returns true
     * outside the active hours, when the threshold is 0 or less, or after sending the alert. The
     * alert has no daily guard, so it repeats on every call once the goal time has passed.
     */
    fun showNotificationForSedentaryTime(timestamp: LocalDateTime): Boolean {
        Timber.d("showNotificationForSedentaryTime: timestamp = %s", timestamp)

        val sedentaryEnabled = PreferencesAccessor.instance.sedentaryEnabled.value!!
        if (!sedentaryEnabled) {
            return false;
        }

        // Reads the device clock directly rather than timeManager.
        val now = LocalDateTime.now()

        val currentTime = now.toLocalTime()
        val startOfDayLocalTime: LocalTime = LocalTime.of(PreferencesAccessor.instance.activeStartHour.value!!, 0)
        val endOfDayLocalTime: LocalTime = LocalTime.of(PreferencesAccessor.instance.activeEndHour.value!!, 0)

        // Hours from the preferences mark the window. With 8 and 22, 07:59 and 22:00:01 fall
        // outside, while 22:00:00 is still inside because isAfter is strict.
        if (currentTime.isBefore(startOfDayLocalTime) || currentTime.isAfter(endOfDayLocalTime)) {
            Timber.d("Current time (= %s) outside active period = %s-%s", now, startOfDayLocalTime, endOfDayLocalTime)
            return true;
        }

        val experiment = experimentRepository.findExperiment("sedentaryMinuteNotification")
        var threshold = experiment?.asInteger()
        // Same experiment-or-preference choice as the other threshold checks.
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.sedentaryMinuteThreshold.value!!

        if (threshold > 0) {
            // Example: a timestamp of 10:00 with a threshold of 60 gives 11:00, and the alert
            // fires from 11:00 on.
            val goalTime = timestamp.plusMinutes(threshold!!.toLong())

            Timber.d("now = %s, goalTime = %s", now, goalTime)

            if (!now.isBefore(goalTime)) {
                notificationSender.notifySedentary(threshold!!)
                return true
            }

            return false
        }

        return true
    }

    /**
     * Stores today's date in each half or full notified-date preference whose level the given
     * values already reach, so the show methods treat those levels as sent today. Only preference
     * thresholds are used here, never experiment values, and the pickup level reads the stored
     * pickupCount rather than a parameter.
     */
    fun resetDailyNotificationFlags(screenMinutes: Int, movementMinutes: Int, activeMinutes: Int, steps: Int) {
        // set daily flags to today's date
        val today = LocalDate.now()
        val todayIso = ByteUtils.toIsoDateString(today)
        // Example: a threshold of 120 marks half at 60 or more minutes and full at 120 or more; a
        // threshold of 0 or 1 marks half for any non-negative value.
        if (screenMinutes >= PreferencesAccessor.instance.screenMinuteThreshold.value!! / 2) PreferencesAccessor.instance.screenHalfNotifiedDate.value = todayIso
        if (screenMinutes >= PreferencesAccessor.instance.screenMinuteThreshold.value!!) PreferencesAccessor.instance.screenFullNotifiedDate.value = todayIso
        if (PreferencesAccessor.instance.pickupCount.value!! >= PreferencesAccessor.instance.pickupThreshold.value!! / 2) PreferencesAccessor.instance.pickupHalfNotifiedDate.value = todayIso
        if (PreferencesAccessor.instance.pickupCount.value!! >= PreferencesAccessor.instance.pickupThreshold.value!!) PreferencesAccessor.instance.pickupFullNotifiedDate.value = todayIso
        if (movementMinutes >= PreferencesAccessor.instance.movementMinuteThreshold.value!! / 2) PreferencesAccessor.instance.movementHalfNotifiedDate.value = todayIso
        if (movementMinutes >= PreferencesAccessor.instance.movementMinuteThreshold.value!!) PreferencesAccessor.instance.movementFullNotifiedDate.value = todayIso
        if (activeMinutes >= PreferencesAccessor.instance.activeMinuteThreshold.value!! / 2) PreferencesAccessor.instance.activeHalfNotifiedDate.value = todayIso
        if (activeMinutes >= PreferencesAccessor.instance.activeMinuteThreshold.value!!) PreferencesAccessor.instance.activeFullNotifiedDate.value = todayIso
        if (steps >= PreferencesAccessor.instance.stepsThreshold.value!! / 2) PreferencesAccessor.instance.stepsHalfNotifiedDate.value = todayIso
        if (steps >= PreferencesAccessor.instance.stepsThreshold.value!!) PreferencesAccessor.instance.stepsFullNotifiedDate.value = todayIso
    }

    /**
     * Refreshes the existing builder with new custom views and posts it under a fixed id, so each
     * call replaces the one shown before. It does nothing until getLatestNotification has created
     * the builder.
     */
    fun updateNotification(timestamp: Long): NotificationCompat.Builder? {
        val builder = notificationBuilder
        if (builder != null) {
            Timber.d("updateNotification running notication")

            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // The collapsed view has no timestamp; the expanded view shows the given epoch
            // milliseconds formatted as "yyyy-MM-dd HH:mm".
            builder.setCustomContentView(createNotificationContent(R.layout.balance_notification_view))
            builder.setCustomBigContentView(createNotificationContent(R.layout.balance_notification_big_view, timestamp))

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // build() applies the views set just above; the builder keeps them for later calls to
            // getLatestNotification.
            val notification = builder.build()

            // Send the notification.
            nm.notify(1742, notification)

            return builder;
        }

        return null;
    }

    /**
     * Creates the builder on first use with the "default" channel, a title, an icon and a tap
     * intent, and then returns a fresh build of the same builder on each call.
     */
    fun getLatestNotification(): Notification {
        // make sure some notification channel exists
        Timber.d("getLatestNotificationContent");

        if (notificationBuilder == null) {
            // Creates the channel before the builder refers to it by id; the check skips it on
            // releases without channels.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                createDefaultChannel()

            val builder = NotificationCompat.Builder(context, "default")
            builder.setContentTitle(context.getText(R.string.find_your_balance))
            builder.setShowWhen(false)
            builder.setSmallIcon(R.drawable.ic_notification)
            builder.setContentIntent(createContentIntent())
            notificationBuilder = builder
        }

        return notificationBuilder!!.build()
    }

    /**
     * Opens SplashActivity on tap; request code 0 with FLAG_UPDATE_CURRENT makes later calls
     * update the same PendingIntent rather than add another.
     */
    private fun createContentIntent(): PendingIntent? {
        return PendingIntent.getActivity(context, 0, Intent(context, SplashActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Only dismisses the active notification through notificationSender; it shows nothing.
     */
    fun showScreenNotification() {
        notificationSender.dismissActiveNotification()
    }

    /**
     * Cancels a pending delayed shutdown alert and dismisses one already shown. Clearing the field
     * makes the next scheduleScreenMinutes call create a new runnable.
     */
    fun stopUpdates() {
        if (updateRunnable != null) {
            getHandler().removeCallbacks(updateRunnable!!)
            updateRunnable = null
        }

        notificationSender.dismissDeviceShutdown()
    }

    /**
     * This method and the ones down to showNotificationForWake, except showNotificationForIdle,
     * only forward a dismiss call to notificationSender.
     */
    fun showNotificationForUnlock() {
        notificationSender.dismissExcessPickup()
    }

    fun showNotificationForLock() {
        notificationSender.dismissExcessDuration()
    }

    fun showNotificationForBoot() {
        notificationSender.dismissMovementMinutes()
    }

    fun showNotificationForShutdown() {
        notificationSender.dismissMovementSteps()
    }

    fun showNotificationForReboot() {
        notificationSender.dismissBluetooth()
    }

    fun showNotificationForSleep() {
        notificationSender.dismissExcessUsage()
    }

    fun showNotificationForWake() {
        notificationSender.dismissSedentary()
    }

    /**
     * For more than 300 seconds, the alert is delayed until 300 seconds remain. Example: 900 posts
     * the runnable after 600 s, and it then notifies with 300. For 300 or less, it notifies at
     * once with the given value.
     */
    fun scheduleScreenMinutes(seconds: Int) {
        if (seconds > updateIntervalSeconds) {
            if (updateRunnable == null) {
                updateRunnable = Runnable {
                    notificationSender.notifyDeviceShutdown(updateIntervalSeconds)
                }
            }

            // Each call posts the same runnable again, and stopUpdates clears all of its pending
            // posts. The first use of getHandler fixes the looper, so this needs a thread that has
            // one.
            updateRunnable?.let { getHandler().postDelayed(it, TimeUnit.SECONDS.toMillis(seconds - updateIntervalSeconds)) }
        } else {
            notificationSender.notifyDeviceShutdown(seconds.toLong())
        }
    }

    /**
     * The one method in this group that posts a notification rather than dismissing one.
     */
    fun showNotificationForIdle() {
        notificationSender.notifyBluetoothOff()
    }

    /**
     * Follows the same half-then-full, once-per-day flow as showNotificationForScreenMinutes,
     * using the active-minute preferences and the "activeMinuteNotification" experiment.
     */
    fun showNotificationForActiveMinutes(minutes: Int) {
        Timber.d("showNotificationForActiveMinutes: minutes = %s", minutes)

        val fullEnabled = PreferencesAccessor.instance.activeFullEnabled.value!!
        val halfEnabled = PreferencesAccessor.instance.activeHalfEnabled.value!!
        if (!fullEnabled && !halfEnabled) {
            return
        }

        val experiment = experimentRepository.findExperiment("activeMinuteNotification")
        var threshold = experiment?.asInteger()
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.activeMinuteThreshold.value!!
        val halfThreshold = threshold / 2

        if (threshold > 0 && minutes >= halfThreshold) {
            val todayString = TimeUtils.formatDayKey(timeManager.now())
            if (todayString != PreferencesAccessor.instance.activeHalfNotifiedDate.value && (PreferencesAccessor.instance.activeHalfEnabled.value!!)) {
                PreferencesAccessor.instance.activeHalfNotifiedDate.value = todayString
                notificationSender.notifyActiveHalfMinutes(halfThreshold)
                return
            }

            // 시간을 다 채웠을 때 알림 보내기
            if (minutes < threshold) {
                return
            }

            if (todayString != PreferencesAccessor.instance.activeFullNotifiedDate.value && (PreferencesAccessor.instance.activeFullEnabled.value!!)) {
                PreferencesAccessor.instance.activeFullNotifiedDate.value = todayString
                notificationSender.notifyActiveMinutes(threshold)
            }

        }
    }

    /**
     * Returns true and notifies with the actual minutes whenever they reach the threshold. There
     * is no daily guard, so every qualifying call notifies again.
     */
    fun showNotificationForExcessiveLastDurationUse(minutes: Int): Boolean {
        Timber.d("showNotificationForExcessiveLastDurationUse: minutes = %s", minutes)

        val lastDurationEnabled = PreferencesAccessor.instance.lastDurationEnabled.value!!
        if (!lastDurationEnabled) {
            return false;
        }

        val experiment = experimentRepository.findExperiment("currentDurationExceededNotificationDelays")
        var threshold = experiment?.asInteger()
        // The experiment value is divided by 60 with integer division, so 1800 gives 30 and 59
        // gives 0, which turns the alert off. The preference value is used as it is.
        threshold = if (experiment != null && threshold != null) threshold / 60 else PreferencesAccessor.instance.lastDurationThreshold.value!!

        if (threshold > 0 && minutes >= threshold) {
            notificationSender.notifyExcessDuration(minutes)
            return true
        }

        return false
    }

    /**
     * Same half-then-full, once-per-day flow as the screen-minute method, using the
     * movement-minute preferences and experiment.
     */
    fun showNotificationForMovementMinutes(minutes: Int) {
        Timber.d("showNotificationForMovementMinutes: minutes = %s", minutes)

        val fullEnabled = PreferencesAccessor.instance.movementFullEnabled.value!!
        val halfEnabled = PreferencesAccessor.instance.movementHalfEnabled.value!!
        if (!fullEnabled && !halfEnabled) {
            return
        }

        val experiment = experimentRepository.findExperiment("movementMinuteNotification")
        var threshold = experiment?.asInteger()
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.movementMinuteThreshold.value!!
        val halfThreshold = threshold / 2

        if (threshold > 0 && minutes >= halfThreshold) {
            val todayString = TimeUtils.formatDayKey(timeManager.now())
            if (todayString != PreferencesAccessor.instance.movementHalfNotifiedDate.value && (PreferencesAccessor.instance.movementHalfEnabled.value!!)) {
                PreferencesAccessor.instance.movementHalfNotifiedDate.value = todayString
                notificationSender.notifyMovementHalfMinutes(halfThreshold)
                return
            }

            // 시간을 다 채웠을 때 알림 보내기
            if (minutes < threshold) {
                return
            }

            if (todayString != PreferencesAccessor.instance.movementFullNotifiedDate.value && (PreferencesAccessor.instance.movementFullEnabled.value!!)) {
                PreferencesAccessor.instance.movementFullNotifiedDate.value = todayString
                notificationSender.notifyMovementMinutes(threshold)
            }

        }
    }

    /**
     * Same flow again for step counts; the half level for a threshold of 8000 is 4000 steps.
     */
    fun showNotificationForMovementSteps(steps: Int) {
        Timber.d("showNotificationForMovementSteps: steps = %s", steps)

        val fullEnabled = PreferencesAccessor.instance.stepsFullEnabled.value!!
        val halfEnabled = PreferencesAccessor.instance.stepsHalfEnabled.value!!
        if (!fullEnabled && !halfEnabled) {
            return
        }

        val experiment = experimentRepository.findExperiment("movementStepsNotification")
        var threshold = experiment?.asInteger()
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.stepsThreshold.value!!
        val halfThreshold = threshold / 2

        if (threshold > 0 && steps >= halfThreshold) {
            val todayString = TimeUtils.formatDayKey(timeManager.now())
            if (todayString != PreferencesAccessor.instance.stepsHalfNotifiedDate.value && (PreferencesAccessor.instance.stepsHalfEnabled.value!!)) {
                PreferencesAccessor.instance.stepsHalfNotifiedDate.value = todayString
                notificationSender.notifyMovementHalfSteps(halfThreshold)
                return
            }

            // 시간을 다 채웠을 때 알림 보내기
            if (steps < threshold) {
                return
            }

            if (todayString != PreferencesAccessor.instance.stepsFullNotifiedDate.value && (PreferencesAccessor.instance.stepsFullEnabled.value!!)) {
                PreferencesAccessor.instance.stepsFullNotifiedDate.value = todayString
                notificationSender.notifyMovementSteps(threshold)
            }

        }
    }

    /**
     * Same flow for pickups, but both levels send notifyExcessPickup, passing half the threshold
     * or the full one.
     */
    fun showNotificationForExcessivePickup(pickups: Int) {
        Timber.d("showNotificationForExcessivePickup: pickups = %s", pickups)

        val fullEnabled = PreferencesAccessor.instance.pickupFullEnabled.value!!
        val halfEnabled = PreferencesAccessor.instance.pickupHalfEnabled.value!!
        if (!fullEnabled && !halfEnabled) {
            return
        }

        val experiment = experimentRepository.findExperiment("pickupNotificationCounters")
        var threshold = experiment?.asInteger()
        threshold = if (experiment != null && threshold != null) threshold else PreferencesAccessor.instance.pickupThreshold.value!!
        val halfThreshold = threshold / 2
        if (threshold > 0 && pickups >= halfThreshold) {
            // 시간의 절반으로 알림 보내기
            val todayString = TimeUtils.formatDayKey(timeManager.now())
            if (todayString != PreferencesAccessor.instance.pickupHalfNotifiedDate.value && (PreferencesAccessor.instance.pickupHalfEnabled.value!!)) {
                PreferencesAccessor.instance.pickupHalfNotifiedDate.value = todayString
                notificationSender.notifyExcessPickup(halfThreshold)
                return
            }

            // 시간을 다 채웠을 때 알림 보내기
            if (pickups < threshold) {
                return
            }

            if (todayString != PreferencesAccessor.instance.pickupFullNotifiedDate.value && (PreferencesAccessor.instance.pickupFullEnabled.value!!)) {
                PreferencesAccessor.instance.pickupFullNotifiedDate.value = todayString
                notificationSender.notifyExcessPickup(threshold)
            }

        }
    }

    /**
     * Forwards the challenge to notificationSender without any preference or threshold check.
     */
    fun showChallengeNotification(challenge: ChallengeEntity) {
        notificationSender.notifyChallengeReached(challenge)
    }

    // The names the application calls these by
    fun update(timestamp: Long) = updateNotification(timestamp)

    /**
     * Leads to getLatestNotification, so calling this first is what makes update post anything.
     */
    fun build() = getLatestNotification()

    fun updateScreenMinutes(minutes: Int) = showNotificationForScreenMinutes(minutes)

    fun updateActiveMinutes(minutes: Int) = showNotificationForActiveMinutes(minutes)

    fun updateMovementMinutes(minutes: Int) = showNotificationForMovementMinutes(minutes)

    fun updateMovementSteps(steps: Int) = showNotificationForMovementSteps(steps)

    fun updatePickups(pickups: Int) = showNotificationForExcessivePickup(pickups)

    /**
     * Returns the Boolean from showNotificationForExcessiveLastDurationUse.
     */
    fun checkLongScreenSession(minutes: Int) = showNotificationForExcessiveLastDurationUse(minutes)

    fun checkMovementReminder(lastMovement: LocalDateTime) = showNotificationForSedentaryTime(lastMovement)

    /**
     * Stores today's date in the notified-date preferences; it changes no counter.
     */
    fun setSeenValues(screenMinutes: Int, movementMinutes: Int, activeMinutes: Int, steps: Int) =
            resetDailyNotificationFlags(screenMinutes, movementMinutes, activeMinutes, steps)

    fun showBluetoothOffNotification() = showNotificationForIdle()

    /**
     * Ends in notificationSender.dismissBluetooth().
     */
    fun removeBluetoothNotification() = showNotificationForReboot()

    /**
     * Ends in notificationSender.dismissActiveNotification().
     */
    fun resetActivity() = showScreenNotification()

    /**
     * Ends in dismissExcessPickup; resetLongScreenSession ends in dismissExcessDuration,
     * resetMovement in dismissMovementMinutes, resetSteps in dismissMovementSteps, resetScreenTime
     * in dismissExcessUsage and resetMovementReminder in dismissSedentary.
     */
    fun resetPickups() = showNotificationForUnlock()

    fun resetLongScreenSession() = showNotificationForLock()

    fun resetMovement() = showNotificationForBoot()

    fun resetSteps() = showNotificationForShutdown()

    fun resetScreenTime() = showNotificationForSleep()

    fun resetMovementReminder() = showNotificationForWake()

    /**
     * The daily goal is the screen-time goal that showNotificationForScreenMinutes checks against.
     */
    fun setDailyGoal(goal: Int) {
        // A "screenMinuteNotification" experiment with an integer value still overrides this goal
        // in the screen-minute check, while resetDailyNotificationFlags uses this value directly.
        PreferencesAccessor.instance.screenMinuteThreshold.value = goal
    }

    /**
     * Cancels every notification this app has posted, including the ongoing one, but leaves the
     * builder and any pending runnable in place.
     */
    fun cancelAll() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * The first call creates the lazy Handler on the calling thread's looper.
     */
    private fun getHandler(): Handler {
        return handler
    }

    companion object WidgetTextHelper {
        /**
         * Five minutes in seconds, held as a Long (300): the lead time for the delayed shutdown
         * alert.
         */
        private val updateIntervalSeconds = TimeUnit.MINUTES.toSeconds(5)

        /**
         * rawValue shows the plain number, and useLineBreak puts a newline instead of a space
         * between hours and minutes. Both are ignored when the "hideMinuteCounters" experiment is
         * true, and then the view shows "?".
         */
        fun setMinuteText(context: Context, views: RemoteViews, viewId: Int, minutes: Int,
                          rawValue: Boolean = false, useLineBreak: Boolean = false) {
            val counterHidingExperiment = JalvetixApplication.instance.experimentRepository.findExperiment("hideMinuteCounters")
            // An absent experiment, or a null from asBoolean, counts as false.
            val hideCounters = counterHidingExperiment?.asBoolean() ?: false
            if (hideCounters) {
                views.setTextViewText(viewId, "?")
            } else if (rawValue) {
                views.setTextViewText(viewId, minutes.toString())
            } else {
                var widgetText: String

                // Only values above 60 use the hour-minute form: 75 goes through
                // asHourMinuteString, while 60 still goes through asMinuteString.
                if (minutes > 60) {
                    widgetText = TimeUtils.asHourMinuteString(context, minutes, if (useLineBreak) "\n" else " ")
                } else {
                    widgetText = TimeUtils.asMinuteString(context, minutes)
                }

                views.setTextViewText(viewId, widgetText)
            }
        }
    }
}

// The name the application uses for it
typealias NotificationManager = BalanceNotificationManager
