/*
 * Builds a diagnostics screen that shows build and configuration details, today's step and
 * activity figures and band tracker data, and offers buttons that open log viewers or reset stored
 * flags and data. onCreate wires every view once. It fills static text, attaches observers to
 * LiveData from view models, the database and PreferencesAccessor so the text views refresh as
 * data changes, and installs editor listeners that write typed values back to preferences. Today's
 * step totals from three sources arrive through DailyStepsLiveData, while the three sum helpers
 * reduce the per-period detail lists into total and active steps and seconds. One-off database
 * work and shell commands are started on background threads with thread { }.
 */
package com.jalvetix.balance.debug

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.data.FitStepDetailsData
import com.jalvetix.balance.data.FitcareStepDetails
import com.jalvetix.balance.data.LogItemViewModel
import com.jalvetix.balance.data.PhoneStepDetailsData
import com.jalvetix.balance.data.TrackerDataViewModel
import com.jalvetix.balance.fitcare.dao.PeriodStepData
import com.jalvetix.balance.fitcare.dao.StepDao
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.BatteryUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.showSnackbarMessage
import com.jalvetix.balance.util.ApiConfig
import com.jalvetix.balance.util.execCommand
import com.jalvetix.balance.util.getDiskUsage
import app.ble.ByteUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import org.threeten.bp.LocalDate
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// minimum steps per second for a period to count as active
private const val MIN_SPEED = 1.0833334f

/**
 * Has no fields of its own; every value it shows is read inside onCreate from preferences, the
 * database or view models.
 */
class DebugActivity : FragmentActivity() {

    /**
     * Folds phone detail rows into [all steps, all seconds, active steps, active seconds], where a
     * row counts as active when its steps per second is at least MIN_SPEED. For rows (120 steps,
     * 60 s) and (30 steps, 60 s), the speeds are 2.0 and 0.5, giving [150, 120, 120, 60]. A row
     * with zero seconds divides as a float: positive steps give infinity and count as active,
     * while zero steps give NaN and do not. An empty list returns [0, 0, 0, 0].
     */
    private fun sumDetails(details: List<PhoneStepDetailsData>): List<Int> {
        return details.fold(listOf(0, 0, 0, 0)) { totals, detail ->
            val speed = detail.steps / detail.seconds.toFloat()
            listOf(totals[0] + detail.steps,
                    totals[1] + detail.seconds,
                    totals[2] + if (speed >= MIN_SPEED) detail.steps else 0,
                    totals[3] + if (speed >= MIN_SPEED) detail.seconds else 0)
        }
    }
    
    /**
     * Same fold as sumDetails over fit detail rows, except that a row counts as active only when
     * its speed is strictly greater than MIN_SPEED.
     */
    private fun sumFitDetails(details: List<FitStepDetailsData>): List<Int> {
        return details.fold(listOf(0, 0, 0, 0)) { totals, detail ->
            val speed = detail.steps / detail.seconds.toFloat()
            listOf(totals[0] + detail.steps,
                    totals[1] + detail.seconds,
                    totals[2] + if (speed > MIN_SPEED) detail.steps else 0,
                    totals[3] + if (speed > MIN_SPEED) detail.seconds else 0)
        }
    }

    /**
     * Same fold for fitcare detail rows, also using a strictly greater comparison against
     * MIN_SPEED.
     */
    private fun sumFitcareDetails(details: List<FitcareStepDetails>): List<Int> {
        return details.fold(listOf(0, 0, 0, 0)) { totals, detail ->
            val speed = detail.steps / detail.seconds.toFloat()
            listOf(totals[0] + detail.steps,
                    totals[1] + detail.seconds,
                    totals[2] + if (speed > MIN_SPEED) detail.steps else 0,
                    totals[3] + if (speed > MIN_SPEED) detail.seconds else 0)
        }
    }

    // extract data from the given LiveData sources and publish
    // the step counts in triple
    // totals = phone / fitDaily / fitcare
    class DailyStepsLiveData(private val date: String) : MediatorLiveData<Triple<Int, Int, Int>>() {
        /**
         * Looks up all sources once at construction, so this instance does not pick up a band that
         * is paired later.
         */
        init {
            val db = JalvetixApplication.instance.database
            val minutes = db.minuteDao.observeTotal(date)
            val daily = db.dailyDetailDao.observeTotal(date)
            // With no paired band name there is no fitcare source, and the third value stays 0.
            val fitcare = PreferencesAccessor.instance.pairedBandName.value?.let {
                db.fitcareStepDao.observeTotal(date, it)
            }

            // Rebuilds the whole triple from the latest value of each source, using 0 for any
            // source that has not emitted yet or emitted null, so an update from one source never
            // clears the others.
            fun publish() {
                value = Triple(minutes.value?.allSteps ?: 0,
                        daily.value?.allSteps ?: 0,
                        fitcare?.value?.allSteps ?: 0)
            }

            // An emission from any one source triggers a full publish; nothing is published until
            // some source emits.
            addSource(minutes) { publish() }
            addSource(daily) { publish() }
            fitcare?.let { addSource(it) { publish() } }
        }
    }
    
    /**
     * Everything below is attached once per creation, and observers are bound to this activity's
     * lifecycle, so they stop delivering when it is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug)

        // Fills the placeholders with fixed build values, the resource label, the language tag,
        // the base URL paired with the selected resource, and the battery-optimization flag, then
        // puts the resulting string into debug_info.
        val versionString = String.format(
            "%s %s %s %s %s\nselected resource = %s\ncurrent language = %s\n%s\n\"Battery is optimized = %s",
            "1.6.0",
            254,
            "master",
            "f6f708da",
            "20210427 13:14:25",
            getText(R.string.resource_size),
            BalanceUtils.languageTag(JalvetixApplication.instance),
            ApiConfig.baseUrl + " -> " + PreferencesAccessor.instance.selectedResource.value,
            BatteryUtils.isBatteryOptimized(this)).apply {
            findViewById<AppCompatTextView>(R.id.debug_info).text = this
        }

        // This and the other viewer buttons only log and start the named activity, passing no
        // extras.
        findViewById<Button>(R.id.activity_log_button).onViewThrottledClick {
            Timber.d("Activity button clicked")
            startActivity(Intent(this, ActivityLogViewActivity::class.java))
        }

        findViewById<Button>(R.id.view_screen_event_button).onViewThrottledClick {
            Timber.d("Screen Event button clicked")
            startActivity(Intent(this, ScreenEventViewActivity::class.java))
        }

        findViewById<Button>(R.id.daily_steps_log_button).onViewThrottledClick {
            Timber.d("Daily steps button clicked")
            startActivity(Intent(this, DailyStepsViewActivity::class.java))
        }

        findViewById<Button>(R.id.tracker_activities_log_button).onViewThrottledClick {
            Timber.d("Tracker Activities button clicked")
            startActivity(Intent(this, TrackerActivityLogViewActivity::class.java))
        }

        findViewById<Button>(R.id.tracker_sync_attempts_log_button).onViewThrottledClick {
            Timber.d("Tracker Sync Attempts button clicked")
            startActivity(Intent(this, TrackerSyncAttemptLogViewActivity::class.java))
        }

        findViewById<Button>(R.id.debug_tracker_step_details_button).onViewThrottledClick {
            Timber.d("tracker step details button clicked")
            startActivity(Intent(this, TrackerStepDetailsViewActivity::class.java))
        }

        findViewById<Button>(R.id.debug_tracker_battery_history_button).onViewThrottledClick {
            Timber.d("tracker battery history button clicked")
            startActivity(Intent(this, TrackerBatteryHistoryViewActivity::class.java))
        }

        findViewById<Button>(R.id.send_notification_button).onViewThrottledClick {
            Timber.d("Send notification button clicked")
            startActivity(Intent(this, SendNotificationActivity::class.java))
        }

        findViewById<Button>(R.id.reset_onboarding_button).onViewThrottledClick {
            Timber.d("Reset onboarding button clicked")
            PreferencesAccessor.instance.onboardingShown.value = false
        }

        findViewById<Button>(R.id.reset_history_tab_button).onViewThrottledClick {
            Timber.d("Reset onboarding button clicked")
            PreferencesAccessor.instance.onboardingDone.value = true
        }

        // clearAll runs on a new thread so the database work stays off the UI thread; the click
        // returns before the work finishes.
        findViewById<Button>(R.id.reset_challenge_history_button).onViewThrottledClick {
            Timber.d("Reset challenge history button clicked")
            thread { JalvetixApplication.instance.database.challengeDao.clearAll() }
        }

        findViewById<Button>(R.id.reset_new_guid_feature_onboarding_button).onViewThrottledClick {
            Timber.d("Reset feature onboarding button clicked")
            PreferencesAccessor.instance.featureOnboardingShown.value = false
        }

        findViewById<Button>(R.id.show_history_button).onViewThrottledClick {
            Timber.d("Show history button clicked")
            startActivity(Intent(this, HistoryLogViewActivity::class.java))
        }

        findViewById<Button>(R.id.show_tracker_step_data_button).onViewThrottledClick {
            Timber.d("Log tracker data button clicked")
            startTrackerLog()
        }

        // Counters are reset only after the user confirms in the alert. The snackbar is shown
        // before resetCounters runs, and declining leaves the counters untouched.
        findViewById<Button>(R.id.reset_counters_button).onViewThrottledClick {
            Timber.d("Reset counters button clicked")
            alert(getString(R.string.debug_really_reset_counters)) {
                yesButton {
                    showSnackbarMessage(window.decorView.rootView, "Counters reset!")
                    JalvetixApplication.instance.resetCounters()
                }
                noButton { showSnackbarMessage(window.decorView.rootView, "Counters NOT reset!") }
            }.show()
        }

        // The exception propagates out of the click handler on the UI thread, which crashes the
        // app.
        findViewById<Button>(R.id.test_crash_button).onViewThrottledClick {
            throw (RuntimeException("Test App Crash"))
        }

        val model = ViewModelProvider(this).get(LogItemViewModel::class.java)

        // Shows today's screen-on count next to the stored total; a null emission leaves the text
        // unchanged.
        model.getScreenOnCount(TimeUtils.startOfToday()).observe(this, Observer {
            it?.let {
                find<AppCompatTextView>(R.id.debug_screen_on_off_count).text =
                    "$it / ${PreferencesAccessor.instance.screenOnTotal.value}"
            }
        })

        // get last band name
        val lastBandName: String? = PreferencesAccessor.instance.pairedBandName.value
        // The band name and tracker data views are filled only when a band is paired; otherwise
        // they keep their layout text.
        lastBandName?.let {
            find<AppCompatTextView>(R.id.debug_activity_tracker_paired_band_name).text = it

            // get band activity
            val dataModel = ViewModelProvider(this).get(TrackerDataViewModel::class.java)
            dataModel.getTrackerData(TimeUtils.formatNow(), lastBandName).observe(
                this,
                Observer
                {
                    // Missing data or missing fields show as 0 instead of leaving older values on
                    // screen.
                    showBandDetails(it?.activeSteps ?: 0, it?.activeMinutes ?: 0, it?.nonSedentaryMinutes ?: 0)
                })
        }

        // Read once rather than observed, so the band step text changes only when the activity is
        // created again.
        showBandSteps(PreferencesAccessor.instance.bandSteps.value)

        PreferencesAccessor.instance.birthdate.observeValue(this, Observer {
            find<AppCompatTextView>(R.id.debug_birthdate).text = it
        })

        val dataModel = ViewModelProvider(this).get(DataViewModel::class.java)
        val activityData = dataModel.observeActivityLogs(TimeUtils.startOfToday())

        // A null list skips the update; the recognition text carries a fixed "(50%)" prefix before
        // the active count.
        activityData.observe(this, Observer {
            it?.let { items ->
                find<AppCompatTextView>(R.id.activity_recognition_minutes).text =
                    "(50%) ${BalanceUtils.countActiveDays(items)}"
                find<AppCompatTextView>(R.id.activity_still_minutes).text =
                    BalanceUtils.countStillDays(items).toString()
            }
        })
        
        // daily step totals: phone / fit / fitcare
        val today = ByteUtils.toIsoDateString(LocalDate.now())
        // Phone, fit and fitcare totals are shown both as raw steps and after conversion by
        // BalanceUtils.toMinutes, in the same order.
        DailyStepsLiveData(today).observe(this, Observer { totals ->
            find<AppCompatTextView>(R.id.debug_daily_steps).text = "${totals.first} / ${totals.second} / ${totals.third}"
            find<AppCompatTextView>(R.id.debug_daily_steps_calculations).text = "${BalanceUtils.toMinutes(totals.first)} / " +
                    "${BalanceUtils.toMinutes(totals.second)} / " +
                    "${BalanceUtils.toMinutes(totals.third)}"
        })

        JalvetixApplication.instance.database.minuteDao.observeDetails(today).observe(this, Observer {
            val result = sumDetails(it as List<PhoneStepDetailsData>)
            // Displays "all steps:all minutes / active steps:active minutes", with seconds cut to
            // whole minutes by integer division, so the example in sumDetails shows "150:2 /
            // 120:1".
            find<AppCompatTextView>(R.id.debug_phone_minutes).text = "${result[0]}:${result[1] / 60} / ${result[2]}:${result[3] / 60}"
        })

        JalvetixApplication.instance.database.dailyDetailDao.observeDetails(today).observe(this, Observer {
            val result = sumFitDetails(it as List<FitStepDetailsData>)
            find<AppCompatTextView>(R.id.debug_fit_minutes).text = "${result[0]}:${result[1] / 60} / ${result[2]}:${result[3] / 60}"
        })

        // As in DailyStepsLiveData, this row is wired only if a band was paired when the activity
        // was created.
        PreferencesAccessor.instance.pairedBandName.value?.let {
            JalvetixApplication.instance.database.fitcareStepDao.observeDetails(
                today, it).observe(this, Observer {
                val result = sumFitcareDetails(it as List<FitcareStepDetails>)
                find<AppCompatTextView>(R.id.debug_fitcare_minutes).text = "${result[0]}:${result[1] / 60} / ${result[2]}:${result[3] / 60}"
            })
        }

        // Shows the stored token wrapped over two lines; the value is saved only when the
        // keyboard's Done action fires, not on every keystroke.
        find<EditText>(R.id.auth_token).apply {
            setHorizontallyScrolling(false)
            setLines(2)
            setText(PreferencesAccessor.instance.token.value, TextView.BufferType.EDITABLE)

            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PreferencesAccessor.instance.token.value = text.toString()
                    // authToken is given a fixed value only while it is empty, so an existing
                    // value is kept.
                    if (PreferencesAccessor.instance.authToken.isEmpty) {
                        PreferencesAccessor.instance.authToken.value = "01234567"
                    }
                    Timber.d("token updated")
                    // Moving focus to the top layout takes the cursor out of the field before the
                    // keyboard is hidden; returning true consumes the Done action.
                    this@DebugActivity.find<ConstraintLayout>(R.id.layout_top_lvl).requestFocus()
                    v.hideKeyboard()
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        find<AppCompatEditText>(R.id.sample_seconds).apply {
            setText(TimeUnit.MILLISECONDS.toSeconds(PreferencesAccessor.instance.timeLimitMillis.value).toString())
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Input is whole seconds converted to milliseconds, so "90" stores 90000. Text
                    // that is not a number only hides the keyboard and changes nothing.
                    val seconds = TimeUnit.SECONDS.toMillis(this.text.toString().toLongOrNull()
                            ?: run { v.hideKeyboard(); return@setOnEditorActionListener true })
                    val app = JalvetixApplication.instance
                    // The new limit is written between stopping tracker polling and calling
                    // observeBluetoothTrackers, so it is already in place when observing starts
                    // again.
                    app.stopTrackerPolling()
                    PreferencesAccessor.instance.timeLimitMillis.value = seconds
                    app.observeBluetoothTrackers()
                    v.hideKeyboard()
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        find<AppCompatEditText>(R.id.sample_interval).apply {
            setText(PreferencesAccessor.instance.trackerCount.value.toString())
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Text that does not parse as an Int leaves the stored count as it was,
                        // and the keyboard is hidden either way.
                        PreferencesAccessor.instance.trackerCount.value = this.text.toString().toInt()
                    } catch (e : Exception) {}
                    v.hideKeyboard()
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        find<AppCompatEditText>(R.id.tracker_step_limit).apply {
            setText(PreferencesAccessor.instance.trackerStepLimit.value.toString())
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Handled like the count field: text that does not parse keeps the
                        // previous limit.
                        PreferencesAccessor.instance.trackerStepLimit.value = this.text.toString().toInt()
                    } catch (e : Exception) {}
                    v.hideKeyboard()
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        // file system usage
        find<AppCompatTextView>(R.id.debug_storage_usage).text =
                with(getDiskUsage(this)) {
                    // getDiskUsage returns pairs whose second value is a size. The first entry is
                    // shown as internal and the second as external, with "N/A" for each entry the
                    // list lacks.
                    val internal = if (isNotEmpty()) (BalanceUtils.formatDataSize(this[0].second)) else "N/A"
                    val external = if (size >= 2) (BalanceUtils.formatDataSize(this[1].second)) else "N/A"

                    "$internal / $external"
                }

        // for debugging
        thread {
            // Runs on a background thread and logs each output line of the listing and size
            // commands, followed by the getDiskUsage result.
            execCommand(this, "ls -l {files/logs,databases}").forEach { Timber.d(it) }
            execCommand(this, "du -sk {files/logs,databases}").forEach { Timber.d(it) }
            Timber.d("Do 'du -s'")
            Timber.d("usage = %s", getDiskUsage(this))
        }
    }

    /**
     * Shows the raw band steps and the steps divided by 200 with integer division, so 1050 shows
     * as "1050 / 5".
     */
    private fun showBandSteps(steps: Int) {
        Timber.d("band tracker, update UI, steps = %s", steps)
        "$steps / ${(steps / 200)}".also { find<AppCompatTextView>(R.id.debug_activity_tracker_band).text = it }
    }

    /**
     * Joins the values in the order active steps / active minutes / non-sedentary minutes.
     */
    private fun showBandDetails(activeSteps: Int, activeMinutes: Int, nonSedentaryMinutes: Int) {
        Timber.d("band tracker details, update UI, activeSteps = %s, activeinutes = %s, nonSedentaryMinutes = %s",
            activeSteps, activeMinutes, nonSedentaryMinutes)
        "$activeSteps / $activeMinutes / $nonSedentaryMinutes".also { find<AppCompatTextView>(R.id.debug_activity_tracker_band_details).text = it }
    }

    /**
     * The DAO calls here return their results directly, so the whole scan runs on a new thread; it
     * only logs and changes no views.
     */
    private fun startTrackerLog() = thread {

        // Logs each detail's steps together with its position in the period's detail list.
        fun logStepValues(details: PeriodStepData) {
            details.details.map { it.steps }.forEachIndexed() { index, steps ->
                Timber.d("    %s-- step %s", index, steps)
            }
        }

        val dao: StepDao = JalvetixApplication.instance.database.fitcareStepDetailsDao
        val today = TimeUtils.formatNow()
        val days = dao.getAllDateSteps()

        // For each entry from getAllDateSteps, periods are loaded using that entry's tracker name
        // and the date from formatNow.
        days.forEach {
            Timber.d("tracker step period date = %s", it)

            val periods = dao.getPeriodStepDetails(today, it.trackerName)
            Timber.d("tracker step periods for date = %s size = %s", days, periods.size)

            periods.forEachIndexed { index, period ->
                Timber.d("  %s-- tracker step period = %s", index, period)
                // Each period's details are filled by a separate query before logging, so every
                // period costs one more query.
                period.details = dao.getStepDetailsByPeriod(period.id)
                logStepValues(period)
            }
        }
    }
}
