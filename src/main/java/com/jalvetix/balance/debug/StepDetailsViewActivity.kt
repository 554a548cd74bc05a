/*
 * Debug screen that merges one day's per-minute step counts from three sources into one row per
 * minute and counts the active minutes for each source. A background thread reads the phone, fit
 * and fitcare step lists through DataViewModel and builds the rows. It then hands them to the
 * adapter on the UI thread. The plus and minus buttons change a step threshold, and refreshTotals
 * recounts the adapter's current rows against it without reloading. The date comes from the
 * "date_string" extra, and the checkbox decides whether rows with no steps are shown.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.data.StepDetailsData
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewClick
import org.jetbrains.anko.backgroundColor
import kotlin.concurrent.thread

class StepDetailsViewActivity : AppCompatActivity() {
    /**
     * Threshold used for the totals. It only changes through decreaseLimit and increaseLimit, and
     * decreaseLimit keeps it at 1 or above.
     */
    private var stepLimit = 1
    private lateinit var fitMinutesView: TextView
    private lateinit var phoneMinutesView: TextView
    private lateinit var fitcareMinutesView: TextView

    /**
     * Created with the activity so that loadStepDetails and refreshTotals can reach the same
     * instance. Its items are replaced wholesale on each load.
     */
    private val adapter = DateStepsAdapter(emptyList())
    private val layoutManager = LinearLayoutManager(this)

    private fun refreshTotals() {
        val data = adapter.items

        findViewById<AppCompatTextView>(R.id.step_limit_value).text = stepLimit.toString()
        // Without a date extra the minute views are never looked up and there are no totals.
        if (!::phoneMinutesView.isInitialized) return
        // Indexes 0, 1 and 2 follow the phone, fit, fitcare order of the lists built in
        // loadStepDetails. Each row adds 0 or 1, so each total is the number of minutes at or
        // above the threshold. For example, the row [0, 5, 12] with a limit of 5 adds 0 to phone,
        // 1 to fit and 1 to fitcare.
        val stepMinutesPhone = data.sumBy { it.steps.countAboveLimit(0) }
        val stepMinutesFit = data.sumBy { it.steps.countAboveLimit(1) }
        val stepMinutesFitcare = data.sumBy { it.steps.countAboveLimit(2) }

        phoneMinutesView.text = stepMinutesPhone.toString()
        fitMinutesView.text = stepMinutesFit.toString()
        fitcareMinutesView.text = stepMinutesFitcare.toString()
    }

    /**
     * A list shorter than index + 1 counts as 0 instead of throwing.
     */
    private fun List<Int>.countAboveLimit(index: Int) =
        if (index >= size) 0
        else if (this[index] >= stepLimit) 1 else 0

    private fun decreaseLimit() {
        if (stepLimit > 1) {
            stepLimit--
            refreshTotals()
        }
    }

    private fun increaseLimit() {
        stepLimit++
        refreshTotals()
    }

    /**
     * Each call starts a new thread, and each checkbox toggle makes another call. Every run ends
     * by replacing the adapter's items, so the run that finishes last decides what is shown.
     */
    private fun loadStepDetails(dateString: String, showZeroRows: Boolean) {
        thread {
            val dataModel = ViewModelProvider(this)
                .get(DataViewModel::class.java)

            // Entries are keyed by dayMinute, so a later entry for the same minute overwrites an
            // earlier one.
            val phoneSteps = mutableMapOf<Int, Int>().also { map ->
                dataModel.getPhoneDailySteps(dateString).forEach {
                    map[it.dayMinute] = it.steps
                }
            }
            val fitSteps = mutableMapOf<Int, Int>().also { map ->
                dataModel.getDailyDetails(dateString).forEach {
                    map[it.dayMinute] = it.steps
                }
            }

            val fitcareDeviceId = PreferencesAccessor.getInstance().fitcareDeviceIdPref().value()

            // Without a stored device id the fitcare map is empty, so that column is 0 in every
            // row.
            val fitcare = if (fitcareDeviceId != null) {
                mutableMapOf<Int, Int>().also { map ->
                    dataModel.getFitcareStepDetails(
                        dateString,
                        fitcareDeviceId
                    ).forEach { map[it.dayMinute] = it.steps }
                }
            } else mapOf()

            fun Int?.toIntOrZero() = this ?: 0

            var maxMinute = 0

            val details = arrayListOf<StepDetailsData>()
            // Loops over every minute of the day, 0 to 1439. A minute missing from a source counts
            // as 0 for that source.
            for (minute in 0 until 24 * 60) {
                val steps = listOf(
                    phoneSteps[minute].toIntOrZero(),
                    fitSteps[minute].toIntOrZero(),
                    fitcare[minute].toIntOrZero()
                )
                if (maxMinute == 0 && steps.any { it > 0 }) maxMinute = minute
                // A row whose three values are all zero is added only when showZeroRows is true.
                if (steps.any { it > 0 } || showZeroRows) {
                    details.add(
                        StepDetailsData(minute, steps)
                    )
                }
            }

            // Position of the last row with any steps, used to scroll to the end of the day's
            // activity. It is -1 when no row has steps.
            val lastIndex = details.indexOfLast { detail -> detail.steps.any { it > 0 } }

            // The items, the totals and the scroll are changed on the UI thread.
            runOnUiThread {
                adapter.items = details
                refreshTotals()

                layoutManager.scrollToPositionWithOffset(lastIndex, 1)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_details_view)

        onViewClick(findViewById<AppCompatImageButton>(R.id.step_decrease_button)) {
            decreaseLimit()
        }

        onViewClick(findViewById<AppCompatImageButton>(R.id.step_increase_button)) {
            increaseLimit()
        }

        // Without a date extra the screen stays empty and the lateinit views stay unset, so
        // refreshTotals then only shows the limit.
        intent.getStringExtra("date_string")?.also { dateString ->
            findViewById<AppCompatCheckBox>(R.id.hide_zero_minutes).apply {
                // A checked box means hide zero rows, so the list is reloaded with the inverse
                // flag.
                setOnCheckedChangeListener { _, checked ->
                    loadStepDetails(dateString, !checked)
                }
            }

            findViewById<View>(R.id.step_details_minutes).backgroundColor = (
                ContextCompat.getColor(this, android.R.color.white)
            )

            phoneMinutesView = findViewById(R.id.phone_steps)
            fitMinutesView = findViewById(R.id.fit_steps)
            fitcareMinutesView = findViewById(R.id.fitcare_steps)
            findViewById<FastScrollRecyclerView>(R.id.step_details).apply {
                setHasFixedSize(true)
                setLayoutManager(this@StepDetailsViewActivity.layoutManager)
                adapter = this@StepDetailsViewActivity.adapter
            }

            // The first load follows the checkbox's initial state, so it matches later reloads.
            loadStepDetails(
                dateString,
                !findViewById<AppCompatCheckBox>(R.id.hide_zero_minutes).isChecked
            )
        }
    }
}
