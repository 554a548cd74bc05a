/*
 * Shows the paired trackers in a list and lets the user choose the active one, delete one, find or
 * borrow a tracker, and switch phone tracking on. onViewCreated wires the buttons and a
 * TrackerAdapter whose callbacks lead to the private handlers, and onResume then syncs the
 * checkbox, reloads the list and sets which views are shown. Each handler that changes or reads
 * the tracker table does that work on a new thread and passes the fresh list back through
 * updateTrackerList. updateTrackerList also copies the first active tracker's name, address and
 * battery level into PreferencesAccessor.
 */
package com.jalvetix.balance.account

import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.activityband.ActivityBandPermissionsActivity
import com.jalvetix.balance.poll.TrackerAdapter
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.NoOpIntentBlock
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.view.getMainActivity
import kotlin.concurrent.thread
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/**
 * TrackerSettingsFragment is used to control and change the tracker and phone tracker settings.
 */
class TrackerSettingsFragment : com.jalvetix.balance.view.TaggedFragment("device_settings") {

    /**
     * Set in onViewCreated. updateTrackerList and removeTracker skip their list update while it is
     * still null.
     */
    private var adapter: TrackerAdapter? = null
    /**
     * Stays -1 until onPause first counts the stored trackers; it is only written and logged here.
     */
    private var trackerCount = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings_trackers, container, false)
    }

    /**
     * Runs after a click has already flipped the checkbox. If the box is now unchecked, it is set
     * back to checked and nothing else happens, so a click can switch phone tracking on but not
     * off. When it is checked, tracking is enabled, every tracker in the database is deactivated
     * and the list is reloaded, so no tracker stays active alongside the phone.
     */
    private fun toggleTracking() {
        val checkbox: AppCompatCheckBox = this@TrackerSettingsFragment.requireView().findViewById(R.id.phone_tracker_checkbox)
        if (!checkbox.isChecked) {
            val checkbox: AppCompatCheckBox = this@TrackerSettingsFragment.requireView().findViewById(R.id.phone_tracker_checkbox)
            checkbox.isChecked = true
            return
        }
        JalvetixApplication.instance.setTrackingEnabled()
        thread {
            JalvetixApplication.instance.database.execute(Runnable {
                val dao = JalvetixApplication.instance.database.trackerDao
                dao.deactivateAllTrackers()
                val trackerList = dao.getAllTrackers()
                // The fragment may be detached by the time the query ends; the reload is then
                // skipped.
                val context = this@TrackerSettingsFragment.context ?: return@Runnable
                BalanceUtils.runWithContext(context) {
                    this@TrackerSettingsFragment.updateTrackerList(trackerList)
                }
            })
        }
    }

    /**
     * Callback for a tracker's check box in the list. The pairing flag is cleared, the tracker is
     * selected and the phone checkbox is synced at once; only the database work runs on the new
     * thread.
     */
    private fun trackerActiveChanged(tracker: FitcareTracker, isChecked: Boolean) {
        JalvetixApplication.instance.setPairingInProgress(false)
        JalvetixApplication.instance.setSelectedTracker(tracker)
        this@TrackerSettingsFragment.refreshTrackerCheckbox()
        thread {
            JalvetixApplication.instance.database.execute(Runnable {
                val dao = JalvetixApplication.instance.database.trackerDao
                // The tracker is looked up again by name and the first match is used. With no
                // match, nothing is changed and the list is not reloaded.
                val trackers = dao.findTrackersByName(tracker.name)
                val trackerToActivate = trackers.firstOrNull()
                if (trackerToActivate != null) {
                    // All trackers are deactivated first, so at most one is active afterwards.
                    // Example: unchecking the active tracker leaves no tracker active, since only
                    // a checked box reactivates the chosen one.
                    dao.deactivateAllTrackers()
                    if (isChecked) {
                        // copy keeps the stored row's other fields and sets only the active flag
                        // and the update time.
                        val updatedTracker = trackerToActivate.copy(
                                isActive = isChecked,
                                updatedAt = LocalDateTime.now()
                        )
                        dao.updateTracker(updatedTracker)
                    }
                    val trackerList = dao.getAllTrackers()
                    BalanceUtils.runWithContext(this@TrackerSettingsFragment.context ?: return@Runnable) {
                        this@TrackerSettingsFragment.updateTrackerList(trackerList)
                    }
                }
            })
        }
    }

    private fun loadPairedTrackers() {
        thread {
            val trackerDao = JalvetixApplication.instance.database.trackerDao
            val trackerList = trackerDao.getAllTrackers()
            Timber.d("hasPairedTracker = %s, list size = %s", PreferencesAccessor.getInstance().hasPairedTracker.value, trackerList.size)
            val context = this@TrackerSettingsFragment.context ?: return@thread
            BalanceUtils.runWithContext(context) {
                this@TrackerSettingsFragment.updateTrackerList(trackerList)
            }
        }
    }

    /**
     * Takes the first active tracker in the list as the current one. Example: [A inactive, B
     * active at 80] stores B's name, address and 80. With no active tracker, name and address
     * become null and the battery level -1. The adapter then gets the whole list and is fully
     * redrawn.
     */
    private fun updateTrackerList(trackerList: List<FitcareTracker>) {
        val activeTracker = trackerList.firstOrNull { it.isActive }
        PreferencesAccessor.getInstance().run {
            trackerName.value = activeTracker?.name
            trackerAddress.value = activeTracker?.address
            trackerBatteryLevel.value = activeTracker?.batteryLevel ?: -1
        }
        adapter?.items = trackerList
        adapter?.notifyDataSetChanged()
    }

    private fun trackerClicked(tracker: FitcareTracker) {

    }

    private fun borrowTracker() {
        val activity = this@TrackerSettingsFragment.getMainActivity()
        BalanceUtils.openUrl(activity, PreferencesAccessor.getInstance().supportUrl.value)
    }

    /**
     * An active tracker is not removed here. This dialog has only an OK button, and its listener
     * does nothing but let the dialog close.
     */
    private fun showDeleteActiveDialog(tracker: FitcareTracker) {
        AlertDialog.Builder(this@TrackerSettingsFragment.getMainActivity())
                .setMessage(this@TrackerSettingsFragment.getString(R.string.settings_tracker_delete_active_question, tracker.name))
                .setTitle(R.string.settings_tracker_delete_title)
                .setPositiveButton(R.string.global_dialog_ok_button_text, TrackerSettingsFragment.OkClickListener)
                .create()
                .show()
    }

    /**
     * Only this dialog's OK button leads to removeTracker; Cancel just closes it.
     */
    private fun showDeleteDialog(tracker: FitcareTracker) {
        AlertDialog.Builder(this@TrackerSettingsFragment.getMainActivity())
                .setMessage(this@TrackerSettingsFragment.getString(R.string.settings_tracker_delete_question, tracker.name))
                .setTitle(R.string.settings_tracker_delete_title)
                .setPositiveButton(R.string.global_dialog_ok_button_text) { dialog, which -> removeTracker(tracker) }
                .setNegativeButton(R.string.global_dialog_cancel_button_text, TrackerSettingsFragment.CancelClickListener)
                .create()
                .show()
    }

    /**
     * Entry point for the adapter's delete callback; the tracker's active flag picks which dialog
     * is shown.
     */
    private fun deleteTracker(tracker: FitcareTracker) {
        if (tracker.isActive) {
            showDeleteActiveDialog(tracker)
        } else {
            showDeleteDialog(tracker)
        }
    }

    private fun disassociateDevice(tracker: FitcareTracker) {
        // CompanionDeviceManager needs API 26 (O). On older versions no disassociation is done,
        // and only the database row is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val deviceManager = this@TrackerSettingsFragment.getMainActivity()
                    .getSystemService(Context.COMPANION_DEVICE_SERVICE) as CompanionDeviceManager
            deviceManager.disassociate(tracker.address)
        }
    }

    private fun removeTracker(tracker: FitcareTracker) {
        thread {
            val dao = JalvetixApplication.instance.database.trackerDao
            this@TrackerSettingsFragment.disassociateDevice(tracker)
            dao.deleteTracker(tracker)
            // The remaining rows are counted after the delete, so removing the last tracker sets
            // the has-trackers flag to false.
            val isPaired = dao.countTrackers() > 0L
            JalvetixApplication.instance.setHasTrackers(isPaired)
            // The list is rebuilt from the adapter's current items minus every entry with the same
            // address, instead of reading the table again.
            val currentList = adapter?.items?.filterNot { it.address == tracker.address }
            if (currentList != null) {
                BalanceUtils.runWithContext(this@TrackerSettingsFragment.context ?: return@thread) {
                    this@TrackerSettingsFragment.updateTrackerList(currentList)
                }
            }
        }
    }

    private fun findTracker() {
        val context: Context = this@TrackerSettingsFragment.requireContext()
        val intent = Intent(context, ActivityBandPermissionsActivity::class.java)
        NoOpIntentBlock.applyIntent(intent)
        context.startActivity(intent, null)
    }

    /**
     * The box is set from the phoneTrackerActive preference, so any state the view holds that
     * differs from the preference is overwritten.
     */
    private fun refreshTrackerCheckbox() {
        val checkbox: AppCompatCheckBox = this@TrackerSettingsFragment.requireView().findViewById(R.id.phone_tracker_checkbox)
        checkbox.setChecked(PreferencesAccessor.getInstance().phoneTrackerActive.value)
    }

    override fun onResume() {
        super.onResume()
        // The checkbox and view visibility are set right away, while the tracker list arrives
        // later from its background thread.
        this@TrackerSettingsFragment.refreshTrackerCheckbox()
        this@TrackerSettingsFragment.loadPairedTrackers()
        this@TrackerSettingsFragment.updateViews()
    }

    /**
     * The settings button and location text show only when a tracker is paired and location access
     * is missing; the background image and tracker list are hidden then. Example: paired with no
     * access shows the button and hides the list, and every other case does the reverse.
     */
    private fun updateViews() {
        val showSettings = PreferencesAccessor.getInstance().hasPairedTracker.value
                && !JalvetixApplication.instance.hasLocationAccess()
        val settingsButton: AppCompatButton = this@TrackerSettingsFragment.requireView().findViewById(R.id.goto_app_settings_button)
        val settingsText: AppCompatTextView = this@TrackerSettingsFragment.requireView().findViewById(R.id.need_location_permission)
        val imageBackground: AppCompatImageView = this@TrackerSettingsFragment.requireView().findViewById(R.id.borrow_background)
        val trackersView: RecyclerView = this@TrackerSettingsFragment.requireView().findViewById(R.id.trackers)
        settingsButton.visibility = if (showSettings) View.VISIBLE else View.GONE
        settingsText.visibility = if (showSettings) View.VISIBLE else View.GONE
        imageBackground.visibility = if (showSettings) View.GONE else View.VISIBLE
        trackersView.visibility = if (showSettings) View.GONE else View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        // The count is read on a new thread, so trackerCount is set some time after onPause
        // returns.
        thread {
            trackerCount = JalvetixApplication.instance.database.trackerDao.countTrackers().toInt()
            Timber.d("starting with %s trackers", trackerCount)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val backButton: AppCompatTextView = view.findViewById(R.id.navigation_back_view_button)
        ViewUtils.onViewThrottledClick(backButton) {
            this@TrackerSettingsFragment.getMainActivity().onBackPressed()
        }
        val checkbox: AppCompatCheckBox = view.findViewById(R.id.phone_tracker_checkbox)
        ViewUtils.onViewThrottledClick(checkbox) {
            this@TrackerSettingsFragment.toggleTracking()
        }
        val settingsButton: AppCompatButton = view.findViewById(R.id.goto_app_settings_button)
        ViewUtils.onViewThrottledClick(settingsButton) {
            ViewUtils.openAppSettings(this@TrackerSettingsFragment.getMainActivity())
        }
        // Starts with an empty list; onResume fills it through loadPairedTrackers.
        val adapter = TrackerAdapter(emptyList())
        adapter.setCheckListener(::trackerActiveChanged)
        adapter.setItemClickListener(::trackerClicked)
        adapter.setFindTrackerListener(::findTracker)
        adapter.setBorrowTrackerListener(::borrowTracker)
        adapter.setDeleteListener(::deleteTracker)
        this@TrackerSettingsFragment.adapter = adapter
        val recyclerView: RecyclerView = view.findViewById(R.id.trackers)
        // Item changes do not resize the RecyclerView itself, which fixed size lets it rely on.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
    }

    // No views are kept beyond the adapter, so nothing is released
    override fun onFragmentDestroyed() = Unit

    /**
     * AlertDialog closes the dialog when one of its buttons is clicked, so both listeners have
     * empty bodies.
     */
    private object OkClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) { }
    }

    private object CancelClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) { }
    }
}
