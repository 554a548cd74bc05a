/*
 * Checks a MAC address and a network name typed into a form, puts the MAC into colon-separated
 * form and passes both to the host DeviceActivity's createHc. The button registered in
 * onViewCreated is what runs submitAddHc. If either check fails, a snackbar is shown and createHc
 * is not called. showProgress and hideProgress only switch the progress bar's visibility.
 */
package com.jalvetix.balance.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.ui.hideKeyboard
import java.util.regex.Pattern

class AddHcFragment : BaseDeviceFragment() {

    /**
     * requireView throws if this is called before onCreateView or after the fragment's view has
     * been destroyed.
     */
    fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    private fun submitAddHc() {
        hideKeyboard(this)

        val hcMacStr = requireView().findViewById<TextInputEditText>(R.id.device_hc_mac_address).text.toString().trim()
        val hcNameStr = requireView().findViewById<TextInputEditText>(R.id.device_hc_network_name).text.toString().trim()

        // Accepts six hex pairs joined by ':' or '-', or 12 bare hex digits; anything else, empty
        // input included, stops here.
        if (!(colonMacPattern.matcher(hcMacStr).matches() || plainMacPattern.matcher(hcMacStr).matches())) {
            ViewUtils.showSnackbarMessage(deviceActivity.window.decorView.rootView, "$hcMacStr: Not a valid mac address!")
            return
        }

        if (hcNameStr.isEmpty()) {
            ViewUtils.showSnackbarMessage(deviceActivity.window.decorView.rootView, "Network name cannot be empty!")
            return
        }

        val formattedMac = formatMacAddress(hcMacStr)
        deviceActivity.createHc(formattedMac, hcNameStr)
    }

    // A bare 12-digit address gets a colon after every byte pair
    private fun formatMacAddress(mac: String): String {
        // Dash-separated input such as "a1-b2-c3-d4-e5-f6" also matches colonMacPattern, so it
        // comes back unchanged, dashes and all.
        return if (!colonMacPattern.matcher(mac).matches()) {
            // Example: "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6"; the (?!$) lookahead keeps a
            // colon from being added after the last pair.
            mac.replace("(..)(?!$)".toRegex(), "$1:")
        } else mac
    }

    fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hc_add_hc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.onViewClickWithDelay(requireView().findViewById<AppCompatButton>(R.id.create_hc_button)) { submitAddHc() }
        ViewUtils.animateUnderConstruction(view)
    }

    companion object {
        /**
         * Both patterns are anchored with ^ and $, so the whole trimmed string must match; they
         * are compiled once and shared by every instance.
         */
        private val plainMacPattern: Pattern = Pattern.compile("^[0-9a-fA-F]{12}$")
        private val colonMacPattern: Pattern = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$")
    }
}
