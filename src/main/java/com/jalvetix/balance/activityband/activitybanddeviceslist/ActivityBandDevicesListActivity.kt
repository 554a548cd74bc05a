/*
 * Lets the user pick one tracker from the list the application collects during a scan, and returns
 * it to the caller as an "address/name" string. Two application LiveData streams drive the screen:
 * the tracker list refills the adapter, and the scanning flag covers the list, shows a progress
 * bar and hides the rescan button while a scan runs. A 100 ms handler loop advances the progress
 * bar instead of the scan itself, and the loop stops once the scanning flag turns false. onDestroy
 * removes any pending ticks.
 */
package com.jalvetix.balance.activityband.activitybanddeviceslist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.fitcare.dao.FitcareId
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.alert
import timber.log.Timber

class ActivityBandDevicesListActivity : AppCompatActivity() {
    /**
     * Set to true when scanning stops, which ends the tick loop. It starts as false so the first
     * loop keeps running.
     */
    private var listEnabled = false

    // progress is only reset for scans requested from this screen
    private var scanRequested = false
    private var progress = 0

    /**
     * Built on first use, which in onCreate is setupRecyclerView. Rows start with scanning set to
     * false, and a tap opens the confirmation dialog.
     */
    private val adapter by lazy { DeviceListAdapter(loadTrackers(), false) { showChooseDialog(it) } }

    private fun loadTrackers(): List<FitcareId> {
        // A missing LiveData or value gives an empty list; otherwise the result is a copy sorted
        // by name.
        return JalvetixApplication.instance.trackersLiveData?.value?.sortedBy { it.name } ?: emptyList()
    }

    private fun setResultAndFinish(fitcareId: FitcareId) {
        Intent().apply {
            // The caller receives the address and name joined by "/", so address "A" and name "B"
            // give "A/B".
            putExtra("selectedTracker", fitcareId.address + "/" + fitcareId.name)
        }.also {
            setResult(Activity.RESULT_OK, it)
        }

        finish()
    }

    private val handler = Handler()


    /**
     * The progress maximum is ten times this: 100 after a scan started from this screen, 200
     * otherwise. At one tick per 100 ms, 100 ticks take about 10 seconds.
     */
    private fun getScanLimit() = if (scanRequested) 10 else 20

    private fun startScan() {
        // This is set before the scan starts so the scanning observer knows to reset the bar for
        // this scan.
        scanRequested = true
        JalvetixApplication.instance.startTrackerScan(10000)
    }

    private fun showChooseDialog(fitcareId: FitcareId) {
        val message = getString(R.string.tracker_choose_this_tracker, fitcareId.name)
        alert(message) {
            positiveButton(R.string.global_dialog_ok_button_text) {
                setResultAndFinish(fitcareId)
            }

            // Cancel only dismisses the dialog.
            negativeButton(R.string.global_dialog_cancel_button_text) {

            }
        }.show()
    }

    private fun setupRecyclerView() {
        with(findViewById<RecyclerView>(ResourceIds.activitybands_devices_list)) {
            adapter = this@ActivityBandDevicesListActivity.adapter
        }
        with(findViewById<RecyclerView>(ResourceIds.activitybands_devices_list)) {
            layoutManager = LinearLayoutManager(this@ActivityBandDevicesListActivity)
        }
    }

    private fun resetScanProgress() {
        findViewById<ProgressBar>(ResourceIds.scan_progress).progress = 0
        findViewById<ProgressBar>(ResourceIds.scan_progress).max = getScanLimit() * 10
        progress = 0
        // Runs the first tick at once, and each tick schedules the next one.
        tick()
    }

    // manual progress bar advance, not bound to the actual scan.
    private fun tick() {
        // Counts one step per 100 ms, whether or not the scan finds any trackers.
        progress++
        findViewById<ProgressBar>(ResourceIds.scan_progress).progress = progress

        if (!listEnabled) {
            // Reschedules itself while the list is disabled. After scanning ends, the next tick
            // advances the bar one last step and stops.
            handler.postDelayed(::tick, 100)
        }
    }

    override fun onDestroy() {
        // Drops pending ticks so that no callback touches views after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_activityband_devices_list)

        window.statusBarColor = ContextCompat.getColor(this, R.color.activityband_background)

        findViewById<ImageButton>(ResourceIds.back_button).setOnClickListener { finish() }
        ViewUtils.onViewThrottledClick(findViewById<Button>(ResourceIds.rescan_button)) {
            startScan()
        }

        JalvetixApplication.instance.trackersLiveData?.observe(this, object : Observer<List<FitcareId>> {
            override fun onChanged(trackers: List<FitcareId>) {
                // The scanning state here comes from hasActiveTracker, not from the scanning
                // LiveData.
                val isScanning = JalvetixApplication.instance.hasActiveTracker()
                Timber.d("scanned trackers size = %s, isScanning = %s", trackers.size, isScanning)
                adapter.scanning = isScanning

                if (isScanning) {
                    adapter.items = trackers
                    // The whole list is rebound because it may have grown or shrunk.
                    adapter.notifyDataSetChanged()

                    // pin to the bottom
                    findViewById<RecyclerView>(ResourceIds.activitybands_devices_list).scrollToPosition(adapter.itemCount - 1)
                } else {
                    // final sort of the trackers
                    adapter.items = trackers.sortedBy { it.name }
                    // The whole list is rebound because its size and order can change.
                    adapter.notifyDataSetChanged()

                    // scroll to top
                    findViewById<RecyclerView>(ResourceIds.activitybands_devices_list).scrollToPosition(0)
                }
            }
        })

        JalvetixApplication.instance.scanningLiveData?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isScanning: Boolean) {
                Timber.d("is scanning = %s", isScanning)
                adapter.scanning = isScanning

                if (adapter.scanning) {
                    // Turning scanning on rebinds only the last row.
                    adapter.notifyItemChanged(adapter.itemCount - 1)

                    findViewById<View>(ResourceIds.disable_list_view).visibility = View.VISIBLE
                    findViewById<ProgressBar>(ResourceIds.scan_progress).visibility = View.VISIBLE
                    findViewById<Button>(ResourceIds.rescan_button).visibility = View.INVISIBLE
                    listEnabled = false

                    // A scan started elsewhere leaves the bar's progress and maximum unchanged.
                    if (scanRequested) {
                        // reset
                        resetScanProgress()
                    }
                } else {
                    // sort once scanning has stopped
                    adapter.items = adapter.items.sortedBy { it.name }
                    // Sorting here as well as in the tracker observer leaves the list sorted
                    // whichever of the two observers fires last.
                    adapter.notifyDataSetChanged()

                    listEnabled = true

                    findViewById<ProgressBar>(ResourceIds.scan_progress).visibility = View.INVISIBLE
                    findViewById<View>(ResourceIds.disable_list_view).visibility = View.GONE
                    findViewById<Button>(ResourceIds.rescan_button).visibility = View.VISIBLE
                }
            }
        })

        setupRecyclerView()

        // With "initialScan", the bar is reset before startScan while scanRequested is still
        // false, so its maximum is 200. When the scanning flag then turns true, the bar is reset
        // again with a maximum of 100.
        if (intent.getBooleanExtra("initialScan", false)) {
            resetScanProgress()
            startScan()
        }
    }
}
