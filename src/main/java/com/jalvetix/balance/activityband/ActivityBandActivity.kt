/*
 * Lets the user link an activity band by typing its short code or picking from a list, then polls
 * the chosen band and, if it reports a battery level, saves it and opens the success screen. On
 * API 25 and below the activity drives the application's own BLE scan: observers on the
 * application's scanningState and foundTrackers LiveData move a STARTING/SCANNING/DONE state
 * machine and record the band whose name contains the code. On API 26 and up it asks
 * CompanionDeviceManager for a system chooser and reads the chosen device back in
 * onActivityResult. Both paths end in pollTrackers, whose pollResult observer shows either the
 * not-found UI or the success screen.
 */
package com.jalvetix.balance.activityband

import android.annotation.TargetApi
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.ble.DeviceData
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.activityband.activitybanddeviceslist.ActivityBandDevicesListActivity
import com.jalvetix.balance.fitcare.dao.FitcareId
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.addFragment
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import java.util.regex.Pattern
import timber.log.Timber

class ActivityBandActivity : AppCompatActivity() {

    /**
     * True only between showPairingHeader and resetPairingHeader, so the back stack is popped once
     * per shown pairing fragment and never when nothing was added.
     */
    private var pairingStarted = false

    /**
     * Band matched by the foundTrackers observer during a scan; cleared on each accepted search so
     * a previous code's match is not polled for a new one.
     */
    private var foundTracker: FitcareId? = null

    /**
     * Created once on first use, so every showPairingHeader call adds the same PairingFragment
     * instance.
     */
    private val fragment by lazy { PairingFragment() }

    /**
     * Stays STARTING until scanningState first reports true; observeScanState registers its
     * observers only while it is STARTING, and stopScanning never moves it out of STARTING.
     */
    private var scanState = ScanState.STARTING

    /**
     * The zero-padded four-character code of the last accepted search; empty until then, and while
     * empty, found lists are ignored and a finished scan shows nothing.
     */
    private var trackerSuffix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityband)

        val window = window
        window.statusBarColor = ContextCompat.getColor(this, R.color.activityband_background)

        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        // The keyboard is hidden through the first child of the content root; if the root is not a
        // ViewGroup or has no child, nothing is hidden.
        closeButton.setOnClickListener {
            finish()
            this@ActivityBandActivity.findViewById<View>(android.R.id.content).let { root ->
                (root as? ViewGroup)?.getChildAt(0)
            }?.let { hideKeyboard(it) }
        }

        val searchButton = findViewById<AppCompatButton>(R.id.search_button)
        searchButton.onViewThrottledClick { onSearchClicked() }

        val listDevicesLink = findViewById<AppCompatTextView>(R.id.dont_have_id_textView)
        listDevicesLink.onViewThrottledClick { startDeviceList() }

        setupEditorAction()
        // Starts with a 1-pixel border; presentNotFoundUI later widens it to 2 in the not-found
        // color and startScanning restores this one.
        setCodeBorder(R.color.activityband_tracker_code_shape_color)

        // Prepares the tracker manager on every API level, but schedules a start only on API 25
        // and below, where the in-app scan is used.
        restartScanning()
    }

    override fun onPause() {
        super.onPause()
        // On API 26 and up stopScanning does nothing, since no in-app scan runs there.
        stopScanning()
    }

    // PRIVATE

    private fun onSearchClicked() {
        val codeInput = findViewById<TextInputEditText>(R.id.tracker_code)
        val code = codeInput.text.toString()

        // Codes shorter than four are left-padded with zeros, e.g. "42" becomes "0042"; longer
        // codes stay as they are and fail the length check. The empty check is needed because
        // padding "" gives "0000".
        val paddedCode = padTrackerCode(code)
        if (paddedCode.length != 4 || code.isEmpty()) {
            codeInput.startAnimation(AnimationUtils.loadAnimation(this@ActivityBandActivity, R.anim.shake_animation))
        } else {
            // The field shows the padded form, with the cursor moved to its end.
            codeInput.setText(paddedCode)
            codeInput.setSelection(paddedCode.length)

            trackerSuffix = paddedCode
            foundTracker = null

            // Hides every not-found message from a previous attempt before the new search starts.
            val notFound = findViewById<AppCompatTextView>(R.id.not_found_title)
            notFound.visibility = View.INVISIBLE

            val howMany = findViewById<AppCompatTextView>(R.id.found_trackers_nearby_title)
            howMany.visibility = View.INVISIBLE

            val listDevices = findViewById<AppCompatTextView>(R.id.list_found_trackers_nearby_title)
            listDevices.visibility = View.INVISIBLE

            // API 25 and below run the in-app scan, which matches the code in startScanning and
            // the found-trackers observer.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                startScanning()
            } else {
                // On API 26 and later the system companion chooser replaces the in-app scan; the
                // name is "JALVETIX-000" plus the four-character code, so only that one device name
                // can match.
                startCompanionAssociation("JALVETIX-000$trackerSuffix")
            }
        }
    }

    private fun setupEditorAction() {
        val editText = findViewById<TextInputEditText>(R.id.tracker_code)

        // Done on the keyboard hides it and runs the same search as the button; other actions
        // return false so the default handling runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            when {
                actionId == EditorInfo.IME_ACTION_DONE -> {
                    this@ActivityBandActivity.findViewById<View>(android.R.id.content).let { root ->
                        (root as? ViewGroup)?.getChildAt(0)
                    }?.let { hideKeyboard(it) }
                    onSearchClicked()
                    true
                }
                else -> false
            }
        }
    }

    private fun startDeviceList() {
        // Without a code, old APIs open the list screen with an initial scan and new APIs offer
        // every JALVETIX- band in the system chooser.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            openDevicesList(true)
        } else {
            startCompanionAssociation()
        }
    }

    /**
     * Recursively prepends "0" until the length reaches four, e.g. "7" → "07" → "007" → "0007";
     * strings of four or more return unchanged.
     */
    private fun padTrackerCode(code: String): String {
        var code = code
        if (code.length < 4) {
            code = padTrackerCode("0$code")
        }

        return code
    }

    private fun showPairingHeader() {
        pairingStarted = true
        // All transition animations are set to zero so the pairing fragment appears without
        // animation.
        addFragment(fragment, R.id.main_container) { t -> t.setCustomAnimations(0, 0, 0, 0) }
        val opening = findViewById<AppCompatTextView>(R.id.header_title)
        opening.setText(getString(R.string.pairing_your_tracker))
    }

    private fun resetPairingHeader() {
        if (pairingStarted) {
            // Any exception from popping the back stack is logged and ignored so the header text
            // and flag are still reset.
            try {
                this@ActivityBandActivity.supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Timber.d(e, "Failed to popBackStack here and now, ignore for now...")
            }

            val opening = findViewById<AppCompatTextView>(R.id.header_title)
            opening.setText(getString(R.string.add_tracker_id))
            pairingStarted = false
        }
    }

    private fun presentNotFoundUI() {
        Timber.d("presentNotFoundUI")
        val notFound = findViewById<AppCompatTextView>(R.id.not_found_title)
        notFound.visibility = View.VISIBLE
        // Width 2 instead of the default 1 marks the code field as not found.
        setCodeBorder(R.color.activityband_not_found_color, 2)

        // Null when the application has no foundTrackers LiveData or it holds no value yet; then
        // the count line stays hidden as onSearchClicked left it.
        val howMany: Int? = JalvetixApplication.instance().foundTrackers?.let { liveData ->
            liveData.value?.let { trackerList -> trackerList.size }
        }

        howMany?.also {
            val howManyText = getString(R.string.found_trackers_nearby, it)
            val html = String.format(howManyText)
            val trackerHowMany = findViewById<AppCompatTextView>(R.id.found_trackers_nearby_title)
            trackerHowMany.setText(BalanceUtils.parseHtml(html))
            trackerHowMany.visibility = View.VISIBLE
        }

        val listDevices = findViewById<AppCompatTextView>(R.id.list_found_trackers_nearby_title)
        // LinkMovementMethod is required for the ClickableSpan in this text to receive taps.
        listDevices.setText(buildFoundTrackersLink())
        listDevices.visibility = View.VISIBLE
        listDevices.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setCodeBorder(color: Int, fill: Int = 1) {
        val codeText = findViewById<TextInputEditText>(R.id.tracker_code)
        // The field's background must be a GradientDrawable or this cast throws; the stroke width
        // is in pixels.
        val drawable = codeText.background as GradientDrawable
        drawable.setStroke(fill, ContextCompat.getColor(this@ActivityBandActivity, color))
    }

    private fun buildFoundTrackersLink(): CharSequence {
        val strSpanned = getString(R.string.show_found_trackers_nearby)

        val clickLink = object : ClickableSpan() {
            override fun onClick(textView: View) {
                openDevicesList()
            }
        }

        // getDimension returns pixels, which AbsoluteSizeSpan(int) also takes, so the link text
        // gets the tracker_link_text_size.
        val textSize = resources.getDimension(R.dimen.tracker_link_text_size)

        val spn = SpannableString(strSpanned)
        // Both spans cover the full string, so a tap anywhere on it opens the devices list without
        // an initial scan.
        spn.setSpan(clickLink, 0, spn.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spn.setSpan(AbsoluteSizeSpan(textSize.toInt()), 0, spn.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spn
    }

    private fun showProgress() {
        Timber.d("showPreCompanionDialogProgress")
        val progress = findViewById<ProgressBar>(R.id.tracker_spinner)
        progress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        Timber.d("hidePreCompanionDialogProgress")
        val progress = findViewById<ProgressBar>(R.id.tracker_spinner)
        progress.visibility = View.GONE
    }

    private fun restartScanning() {
        val app = JalvetixApplication.instance()
        app.initTrackerManager()

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            app.scheduleStart(20000L)
        }
    }

    private fun startScanning() {
        // Observers are registered before the scan is scheduled so the scan's state changes are
        // seen.
        observeScanState()

        setCodeBorder(R.color.activityband_tracker_code_shape_color)
        showPairingHeader()

        val app = JalvetixApplication.instance()
        // This local shadows the field of the same name; the field is left unchanged here.
        val foundTracker = app.getTrackerById(trackerSuffix)
        if (foundTracker == null) {
            Timber.d("Restart scanning")
            app.scheduleScan(20000L)
        } else {
            Timber.d("Already found tracker for suffix = %s, start polling", trackerSuffix)
            // A band already known for this suffix skips the scan: any running scan is stopped and
            // the band is polled at once.
            stopScanning()
            pollTrackers(foundTracker)
        }
    }

    private fun pollTrackers(tracker: FitcareId) {
        // An empty list is ignored and the observer keeps waiting; the first non-empty list is
        // decided, and all observers of pollResult for this activity are then removed.
        val observer = object : Observer<List<DeviceData>> {
            override fun onChanged(deviceData: List<DeviceData>) {
                Timber.d("Poll result = %s", deviceData)
                if (deviceData.isNotEmpty()) {
                    resetPairingHeader()

                    // A negative battery percentage on the first device is treated as no answer
                    // from the band, and the not-found UI is shown instead.
                    val hasBatteryInfo = deviceData.first().batteryPercentage >= 0
                    if (!hasBatteryInfo) {
                        presentNotFoundUI()
                    } else {
                        Timber.d("Polled trackers, list size = %s", deviceData.size)

                        val selectedTracker = deviceData[0]
                        // The first device is saved and its name passed to the success screen;
                        // finish() only marks this activity to close, so the startActivity below
                        // still runs.
                        this@ActivityBandActivity.finish()

                        JalvetixApplication.instance().saveTracker(selectedTracker)
                        Intent(this@ActivityBandActivity, ActivityBandSuccessfullPairingActivity::class.java).also {
                            it.putExtra("tracker.name.key", selectedTracker.name)
                            startActivity(it, null)
                        }
                        // Zero animations make the switch to the success screen instant.
                        overridePendingTransition(0, 0)
                    }

                    JalvetixApplication.instance().pollResult?.removeObservers(this@ActivityBandActivity)
                }
            }
        }

        val app = JalvetixApplication.instance()
        // The observer is attached before pollTracker is called, so it is already listening when
        // this poll reports.
        app.pollResult?.observe(this@ActivityBandActivity, observer)
        app.pollTracker(tracker)
    }

    private fun observeScanState() {
        // Guards against adding a second pair of observers: once a scan has been seen, scanState
        // never returns to STARTING.
        if (scanState === ScanState.STARTING) {
            Timber.d("startScan start scanning")

            JalvetixApplication.instance().scanningState?.observe(this@ActivityBandActivity, object : Observer<Boolean> {
                override fun onChanged(scanning: Boolean) {
                    val oldState: ScanState = scanState
                    Timber.d("scanning = %s (state = %s)", scanning, scanState)

                    // STARTING or DONE moves to SCANNING on a true value; SCANNING moves to DONE
                    // on false. Repeated values in the same state change nothing.
                    when (scanState) {
                        ScanState.STARTING, ScanState.DONE -> {
                            if (scanning) {
                                scanState = ScanState.SCANNING
                            }
                        }
                        ScanState.SCANNING -> if (!scanning) {
                            scanState = ScanState.DONE

                            Timber.d("scanning is done")
                            // Only a finished scan for a typed code is acted on: a match from the
                            // found-trackers observer is polled, otherwise the pairing header is
                            // removed and the not-found UI shown.
                            val hasSearchValue = trackerSuffix.isNotEmpty()

                            if (hasSearchValue) {
                                val trackerId = foundTracker

                                if (trackerId == null) {
                                    resetPairingHeader()
                                    presentNotFoundUI()
                                } else {
                                    pollTrackers(trackerId)
                                }
                            }
                        }

                        else -> {
                            // no op
                        }
                    }

                    Timber.d("scanning is %s, state = %s, new state = %s", scanning, oldState, scanState)
                }
            })

            // Only lists seen while SCANNING with a code set can pick the band.
            JalvetixApplication.instance().foundTrackers?.observe(this@ActivityBandActivity, object : Observer<List<FitcareId>> {
                override fun onChanged(t: List<FitcareId>) {
                    Timber.v("found trackers = %s", t)

                    if (trackerSuffix.isNotEmpty() && scanState === ScanState.SCANNING) {
                        val suffix = trackerSuffix
                        // Matches on substring, so the first band in list order whose name
                        // contains the code wins, e.g. code "0042" matches a name ending in
                        // "0042".
                        val knownTracker = t.firstOrNull {
                            it.name.contains(suffix)
                        }

                        if (knownTracker != null) {
                            foundTracker = knownTracker
                            Timber.d("found tracker = %s", knownTracker)
                            // When scanningState next reports false, the observer above polls this
                            // band.
                            JalvetixApplication.instance().stopScan()
                        }
                    }
                }
            })
        }
    }

    private fun stopScanning() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            Timber.d("Stop scanning")
            // A state still STARTING stays STARTING so observeScanState can still register its
            // observers; any other state becomes DONE.
            if (scanState !== ScanState.STARTING) scanState = ScanState.DONE
            JalvetixApplication.instance().stopScan()
        }
    }

    private fun openDevicesList(initialScan: Boolean = false) {
        Intent(this@ActivityBandActivity, ActivityBandDevicesListActivity::class.java).also {
            it.putExtra("initialScan", initialScan)
            // Request code 1 is matched in onActivityResult, where the chosen band's
            // "selectedTracker" extra is read.
            startActivityForResult(it, 1)
        }
    }

    @TargetApi(26)
    private fun startCompanionAssociation(namePattern: String = "") {
        // Match only Bluetooth devices whose name matches the pattern.
        val deviceFilter: BluetoothLeDeviceFilter
        if (namePattern.isEmpty()) {
            deviceFilter = BluetoothLeDeviceFilter.Builder().run {
                // With no code entered, every device whose name contains "JALVETIX-" is offered to
                // the user to choose from.
                setNamePattern(Pattern.compile("JALVETIX-"))
                build()
            }
        } else {
            val filter = ScanFilter.Builder()
            // setDeviceName needs an exact name, unlike the regex branch above.
            filter.setDeviceName(namePattern)
            deviceFilter = BluetoothLeDeviceFilter.Builder().run {
                setScanFilter(filter.build())
                build()
            }
        }

        // A typed code makes the request single-device and lets a failure show the not-found UI;
        // without one the chooser lists all matches and a failure only hides the progress.
        val paired = namePattern.isNotEmpty()
        val pairingRequest = AssociationRequest.Builder()
        pairingRequest.addDeviceFilter(deviceFilter)
        if (paired) {
            pairingRequest.setSingleDevice(true)
        }

        val request: AssociationRequest = pairingRequest.build()
        // The spinner stays visible until the chooser is launched, fails to launch or the
        // association fails.
        showProgress()

        (this@ActivityBandActivity.getSystemService(Context.COMPANION_DEVICE_SERVICE) as CompanionDeviceManager).also {
            it.associate(request,
                    object : CompanionDeviceManager.Callback() {
                        override fun onDeviceFound(chooserLauncher: IntentSender) {
                            try {
                                Timber.d("onDeviceFound called.")
                                // Request code 4217 routes the chooser's answer to
                                // onActivityResult.
                                startIntentSenderForResult(chooserLauncher, 4217, null, 0, 0, 0)
                                hideProgress()
                            } catch (ex: IntentSender.SendIntentException) {
                                Timber.e(ex, "Failed to start intent for BLE device selection")
                                hideProgress()
                            }
                        }

                        override fun onFailure(error: CharSequence) {
                            hideProgress()
                            // No band of the code was found: the same answer as the in-app scan's
                            if (paired) presentNotFoundUI()
                        }
                    },
                    null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("selectedTracker")?.let {
                showPairingHeader()
                // The extra is expected as "address/name", e.g. "addr/name" gives address "addr"
                // and name "name"; a value without '/' makes parts[1] throw.
                val parts = it.split('/')
                val address = parts[0]
                val name = parts[1]
                pollTrackers(FitcareId(address, name))
            }
        }

        // The companion chooser result: a cancelled or failed choice is only logged and leaves the
        // screen as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestCode == 4217) {
            hideProgress()

            when {
                // For a BLE device filter the chosen device arrives as a ScanResult; its device
                // address and name become the FitcareId to poll.
                resultCode == RESULT_OK -> data?.getParcelableExtra<ScanResult>(CompanionDeviceManager.EXTRA_DEVICE)?.let {
                    it.device?.also {
                        Timber.d("device = %s/%s", it.name, it.address)
                        showPairingHeader()
                        pollTrackers(FitcareId(it.address, it.name))
                    }
                }

                else -> Timber.w("NOT OK here!")
            }
        }
    }
}
