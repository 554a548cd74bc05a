/*
 * Lets the user into ActivityBandActivity only when Bluetooth is on and, on API 25 (Android 7.1)
 * or older, fine location is granted and location services are on. checkRequirements asks the user
 * for the first missing item by starting a system screen or a permission dialog. The answers come
 * back through onActivityResult and onRequestPermissionsResult, which retry proceedToBand.
 * proceedToBand repeats the same checks without prompting and writes the first unmet item into the
 * status text; if every check passes, it opens the band screen and finishes this one. onCreate
 * calls it once, so a device that already meets every requirement leaves straight away.
 */
package com.jalvetix.balance.activityband

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.NoOpIntentBlockB
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.alert

class ActivityBandPermissionsActivity : AppCompatActivity() {

    /**
     * A null adapter counts as not enabled, so a device without one never gets past the Bluetooth
     * check in either chain.
     */
    private fun isBluetoothEnabled(): Boolean {
        val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    /**
     * Handles one missing item per click, in the order Bluetooth, location permission, location
     * service. The early returns stop a second request from stacking on the first. Example: on API
     * 24 with Bluetooth off and no permission, a click asks only for Bluetooth, and the permission
     * is asked on a later click.
     */
    private fun checkRequirements() {
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth()
            return
        }

        // Above API 25 both location checks are skipped, and only Bluetooth is needed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (!isLocationPermissionGranted()) {
                requestLocationPermission()
                return
            }
            if (!isLocationServiceEnabled()) {
                openLocationSettings()
                return
            }
        }

        proceedToBand()
    }

    /**
     * Reached only from the permission-result path once the stored flag is true. The positive
     * button opens the app settings, and the negative button only closes the dialog.
     */
    private fun showLocationExplanation() {
        val message = getString(R.string.settings_explain_need_for_location_permission)
        alert(message) {
            positiveButton(R.string.profile_go_to_settings_view) {
                ViewUtils.openAppSettings(this@ActivityBandPermissionsActivity)
            }
            negativeButton(android.R.string.no) {}
        }.show()
    }

    private fun isLocationPermissionGranted(): Boolean {
        return JalvetixApplication.getInstance().hasLocationPermission()
    }

    private fun isLocationServiceEnabled(): Boolean {
        return JalvetixApplication.getInstance().isLocationEnabled2()
    }

    private fun requestEnableBluetooth() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // onActivityResult treats request code 42 with RESULT_OK as Bluetooth having been turned
        // on.
        startActivityForResult(intent, 42)
    }

    private fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // For request code 17, onActivityResult ignores resultCode and reads the location service
        // state again.
        startActivityForResult(intent, 17)
    }

    private fun requestLocationPermission() {
        // Code 784 must match the check in onRequestPermissionsResult, which drops results that
        // carry any other code.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            784
        )
    }

    /**
     * Runs the same checks in the same order as checkRequirements but never prompts. It only
     * updates the status text, so onCreate and each result callback can call it without opening
     * new dialogs.
     */
    private fun proceedToBand() {
        if (!isBluetoothEnabled()) {
            findViewById<AppCompatTextView>(ResourceIds.trackerStatusText).setText(R.string.activity_tracker_bluetooth_active)
            return
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (!isLocationPermissionGranted()) {
                findViewById<AppCompatTextView>(ResourceIds.trackerStatusText).setText(R.string.activity_tracker_request_location_permissions)
                return
            }
            if (!isLocationServiceEnabled()) {
                findViewById<AppCompatTextView>(ResourceIds.trackerStatusText).setText(R.string.activity_tracker_location_active)
                return
            }
        }

        val intent = Intent(this, ActivityBandActivity::class.java)
        NoOpIntentBlockB.applyIntent(intent)
        startActivity(intent, null)
        // Finishing takes this screen off the back stack, so going back from the band screen skips
        // it.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The two codes differ, so each result leads to at most one proceedToBand call.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            proceedToBand()
        }
        if (requestCode == 17 && isLocationServiceEnabled()) {
            proceedToBand()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityband_permissions)

        BalanceUtils.applyStatusBarColor(this, ContextCompat.getColor(this, R.color.activityband_background))

        val continueButton = findViewById<AppCompatButton>(ResourceIds.continueButton)
        ViewUtils.setDebouncedClick(continueButton) {
            checkRequirements()
        }

        findViewById<ImageButton>(ResourceIds.closeButton).setOnClickListener {
            finish()
        }

        proceedToBand()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 784) return

        // Reads the grant through the application object rather than grantResults, so the decision
        // follows the current permission state.
        if (isLocationPermissionGranted()) {
            proceedToBand()
        } else {
            // A rationale is still offered when the user refused without blocking further
            // requests, so a snackbar is enough here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ViewUtils.showSnackbar(
                    window.decorView.rootView,
                    R.string.tracker_cannot_connect_to_without_location_permission
                )
            } else {
                // Otherwise the stored flag decides: the first such denial only sets it, and every
                // later one shows the explanation. Example: the flag is false, so the first denial
                // sets it to true and shows nothing; the second denial reads true and opens the
                // dialog.
                if (PreferencesAccessor.getInstance().locationRationalePref().get()) {
                    showLocationExplanation()
                }
                PreferencesAccessor.getInstance().locationRationalePref().set(true)
            }
        }
    }
}
