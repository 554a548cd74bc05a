/*
 * Shows the details screen for one club entity: a device list, time-spent and time-left counters,
 * a loading spinner and a swipe-to-refresh container. The entity comes from the "hc_key" argument
 * on resume or later through showHc, and the remaining time comes through setRemainingDuration.
 * Both store their state and call refreshViews, which pushes the remaining seconds to the adapter
 * and rewrites the counters. Device lists, selection and state strings go straight to the adapter,
 * which is created in onViewCreated, so adapter calls before then do nothing.
 */
package com.jalvetix.balance.device

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jalvetix.balance.R
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entities.HcDeviceEntity
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.view.CircleProgressBar
import org.threeten.bp.Duration
import timber.log.Timber

class HcDetailsFragment : BaseDeviceFragment() {

    /**
     * Set by updateHc; while null, getTimeSpent treats the daily allowance as 0.
     */
    private var hcEntity: ClubEntity? = null
    /**
     * Starts at zero and is replaced by setRemainingDuration; read as whole seconds by the adapter
     * and both counters.
     */
    private var remainingDuration = Duration.ofSeconds(0L)
    private var deviceAdapter: HcDeviceAdapter? = null
    private val progressBars: List<CircleProgressBar> by lazy {
        listOf(
            requireView().findViewById(R.id.screen_day_progress_bar_1), requireView().findViewById(R.id.screen_day_progress_bar_2),
            requireView().findViewById(R.id.screen_day_progress_bar_3), requireView().findViewById(R.id.screen_day_progress_bar_4),
            requireView().findViewById(R.id.screen_day_progress_bar_5), requireView().findViewById(R.id.screen_day_progress_bar_6)
        )
    }

    // Formats seconds as "HH:MM", counting a started minute as a full one
    private fun formatDuration(seconds: Int): String {
        // Example: 3661 seconds gives remainder 1, so minutes are 61 + 1 = 62, hours 1 and
        // remaining minutes 2, producing "01:02"; 0 gives "00:00".
        val remainingSeconds = seconds % 60
        val minutes = seconds / 60 + (if (remainingSeconds > 0) 1 else 0)
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return String.format("%02d:%02d", hours, remainingMinutes)
    }

    /**
     * Daily allowance minus remaining time, e.g. 7200 per day with 1800 left gives 5400 seconds
     * spent.
     */
    private fun getTimeSpent() = (hcEntity?.secondsPerDay ?: 0) - remainingDuration.seconds.toInt()

    private fun createItemDivider(): DeviceDividerDecoration {
        // context!! throws if the fragment is detached; it is called from onViewCreated, where a
        // context exists.
        return DeviceDividerDecoration(context, AppCompatResources.getDrawable(context!!, R.drawable.device_item_divider))
    }

    private fun deviceStateClicked(device: HcDeviceEntity) {
        // State taps go to the activity's presenter, which decides what the tap does.
        deviceActivity.presenter.onDeviceStateClicked(device)
    }

    private fun itemClicked(device: HcDeviceEntity) {
        // Name taps only show a snackbar naming the device on the activity's root view.
        ViewUtils.showSnackbarMessage(deviceActivity.window.decorView.rootView, "HC item clicked, device = ${device.name}")
    }

    private fun updateHc(hc: ClubEntity) {
        Timber.d("fragment update with hc = %s", hc)
        hcEntity = hc
        // Storing first matters because refreshViews reads hcEntity through getTimeSpent.
        refreshViews()
    }

    private fun refreshViews() {
        val recyclerView: RecyclerView = requireView().findViewById(R.id.hc_device_list)
        // Applied before the adapter is updated, so the following rebind happens under that
        // setting.
        ViewUtils.preventRecyclerViewUpdateFlicker(recyclerView)
        // Skipped while the adapter is null, i.e. before onViewCreated; the counters below still
        // update.
        deviceAdapter?.setRemainingSeconds(remainingDuration.seconds.toInt())

        updateCounters()
    }

    private fun updateCounters() {
        val timeSpentTv: AppCompatTextView = requireView().findViewById(R.id.hc_time_spend_counter)
        timeSpentTv.text = formatDuration(getTimeSpent())

        val timeLeftTv: AppCompatTextView = requireView().findViewById(R.id.hc_time_left_counter)
        // Integer division drops a partial minute here, e.g. 90 seconds passes 1, while the spent
        // counter rounds a started minute up.
        timeLeftTv.text =
            TimeUtils.formatSecondsAsMinClock(remainingDuration.seconds.toInt() / 60)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hc_details, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Lets the activity react to this screen leaving the foreground.
        deviceActivity.onHcDetailsPaused()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")

        // Runs on every resume, so hcEntity is reset to the argument's entity each time.
        val bundle = arguments
        if (bundle != null) {
            val hc = bundle.getParcelable<ClubEntity>("hc_key")
            if (hc != null) {
                // The list is revealed and the spinner hidden only when devices is non-null;
                // otherwise the spinner stays while the counters still refresh.
                if (hc.devices != null) {
                    requireView().findViewById<RecyclerView>(R.id.hc_device_list).visibility = View.VISIBLE
                    hideProgressBar()
                }
                updateHc(hc)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Until this runs, every method that goes through deviceAdapter is a no-op.
        deviceAdapter = HcDeviceAdapter().apply {
            setOnNameClickListener(::itemClicked)
            setOnStateClickListener(::deviceStateClicked)
        }

        val swiperefresh: SwipeRefreshLayout = requireView().findViewById(R.id.hc_details_swipe_container)
        // A pull asks the presenter to reload; stopRefreshing later clears the spinner.
        swiperefresh.setOnRefreshListener(RefreshListenerAdapter { deviceActivity.presenter.refresh() })

        val list: RecyclerView = requireView().findViewById(R.id.hc_device_list)
        list.addItemDecoration(createItemDivider())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = deviceAdapter
    }

    fun hideProgressBar() {
        val progressBar: ProgressBar = requireView().findViewById(R.id.device_progress_bar)
        progressBar.visibility = View.GONE
    }

    fun setRemainingDuration(duration: Duration) {
        this.remainingDuration = duration
        refreshViews()
    }

    fun showHc(hc: ClubEntity) {
        updateHc(hc)

        // Only a null device list shows the no-devices text; an empty non-null list still shows
        // the list.
        if (hc.devices == null) {
            val errorTextView: AppCompatTextView = requireView().findViewById(R.id.hc_no_devices)
            requireView().findViewById<RecyclerView>(R.id.hc_device_list).visibility = View.GONE
            errorTextView.visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.hc_device_list).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.hc_no_devices).visibility = View.GONE
        }
        // The spinner is hidden in both branches.
        hideProgressBar()
    }

    fun showDevices(active : List<HcDeviceEntity>, sleeping : List<HcDeviceEntity>) {
        deviceAdapter?.let {
            // Remaining seconds are set before the lists are handed over, so the adapter already
            // holds the current value when it gets the devices.
            it.setRemainingSeconds(remainingDuration.seconds.toInt())
            it.setDevices(active, sleeping)
        }
    }

    fun selectDevice(device: HcDeviceEntity) {
        deviceAdapter?.updateDevice(device)
    }

    fun updateDeviceState(device: HcDeviceEntity, stateString: String) {
        deviceAdapter?.setDeviceState(device, stateString)
    }

    fun stopRefreshing() {
        // isVisible is false when the fragment is not added, hidden or has no attached view, which
        // keeps requireView from being reached then.
        if (isVisible) {
            val swiperefresh: SwipeRefreshLayout = requireView().findViewById(R.id.hc_details_swipe_container)
            swiperefresh.isRefreshing = false
        }
    }

    /**
     * Draws its own divider below header and device rows only, skipping any other row type.
     */
    private class DeviceDividerDecoration(context: Context?, private val divider: Drawable?) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        /**
         * Computed once on first use from 0 dp, and set to 0 when there is no context.
         */
        private val inset = lazy {
            context?.let {
                BalanceUtils.dpToPx(0, it.resources.displayMetrics)
            } ?: 0
        }

        private fun getInset() = inset.value

        private fun isDecoratedItem(holder: RecyclerView.ViewHolder): Boolean {
            return holder is HcDeviceAdapter.HeaderViewHolder || holder is HcDeviceAdapter.DeviceViewHolder
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Without a drawable nothing is drawn.
            if (divider == null) return
            val right = parent.width - parent.paddingRight

            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index) ?: continue
                val holder = parent.getChildViewHolder(child)
                if (!isDecoratedItem(holder)) continue

                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable, e.g. bottom 300, margin 8 and height 2 give 308 to 310.
                val top = child.bottom + params.bottomMargin
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(getInset(), top, right, bottom)
                divider.draw(canvas)
            }
        }
    }
}
